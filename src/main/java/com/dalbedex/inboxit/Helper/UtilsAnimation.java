/*
 * Plays a one-shot pulse on an image: a zoom-in animation loaded from resources, then a zoom-out
 * that the listener starts when the zoom-in ends.
 */
package com.dalbedex.inboxit.Helper;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalbedex.inboxit.R;

public class UtilsAnimation {
    public static void zoomInAndOutAnimation(Context context, final ImageView image) {
        // Without a context the animations can't be loaded, so the call does nothing.
        if (context == null) {
            return;
        }

        final Animation zoomIn = AnimationUtils.loadAnimation(context, R.anim.md_styled_zoom_in);
        final Animation zoomOut = AnimationUtils.loadAnimation(context, R.anim.md_styled_zoom_out);

        zoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The zoom-out starts here rather than together with the zoom-in, so it can't replace
            // the zoom-in before it finishes. The zoom-out has no listener, so the sequence runs
            // once.
            @Override
            public void onAnimationEnd(Animation animation) {
                image.startAnimation(zoomOut);
            }
        });

        image.startAnimation(zoomIn);
    }
}
