package com.dalbedex.inboxit;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbedex.inboxit.Logger.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/*
 * This widget is holding the overlay we present for the user. This is a front-end component.
 * */
public class OverlayLabelsLayer extends View {
    private static final String TAG = OverlayLabelsLayer.class.getSimpleName();

    //This frame layout is used as a container for all the other views
    private FrameLayout frameLayout;
    /**
     * Held weakly so the overlay does not keep the service alive. get() may return null, which the
     * click handlers and the title's focus listener check.
     */
    private WeakReference<ShareService> shareService;

    //The base view that holds all the relevant elements
    private LinearLayout overlayLayoutRoot;

    private String recipient;
    private ArrayList<String> labels;

    private WindowManager windowManager;
    private TextView countdownTextView;

    //Use for detecting double clicks
    private boolean calledLabelSelected = false;
    private EditText optionalTitle;


    //The integer we got from android that identifies this service
    private int serviceStartId;
    private LinearLayout defaultButton;

    public OverlayLabelsLayer(String recipient, ArrayList<String> labels, ShareService shareService, int serviceStartId) {
        super(shareService);
        this.recipient = recipient;
        this.labels = labels;
        this.shareService = new WeakReference<>(shareService);
        this.frameLayout = new FrameLayout(shareService);
        this.serviceStartId = serviceStartId;
    }

    public void show(int countdown) {
        addToWindowManager(countdown);
    }

    private int getWindowFlag() {
        // TYPE_APPLICATION_OVERLAY is required from API 26 (O). Older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    private void addToWindowManager(int countdown) {
        // FLAG_NOT_TOUCH_MODAL passes touches outside the overlay to the windows behind it. The
        // window stays focusable, so the title field can take keyboard input.
        WindowManager.LayoutParams topLeftParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getWindowFlag(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        topLeftParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        windowManager = (WindowManager) shareService.get().getSystemService(Context.WINDOW_SERVICE);
        // The frame is attached first, and the layout is then inflated straight into it.
        windowManager.addView(frameLayout, topLeftParams);

        LayoutInflater inflater = (LayoutInflater) shareService.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Add the layout using the window manager - this will allow us to add view to the
        //system-wise layer instead of inside the context of some activity
        View overlayListLayout = inflater.inflate(R.layout.overlay_labels_list_layout, frameLayout);

        //The root layout for all the views
        overlayLayoutRoot = overlayListLayout.findViewById(R.id.overlay_labels_layout);
        // Hidden while its children are added. show() fades it in.
        overlayLayoutRoot.setVisibility(View.GONE);

        // Order sets the layout: title field on top, then the recipient header, then the labels.
        // The title's focus listener reads countdownTextView, which is only set by
        // addHeaderToView, so the title must not gain focus before that call.
        addOptionalTitleToView(inflater, overlayLayoutRoot, countdown);

        addHeaderToView(inflater, overlayLayoutRoot, countdown);
        addLabelsToView(inflater, overlayLayoutRoot);

        show();
    }

    public void show() {
        Animation bottomUp = AnimationUtils.loadAnimation(shareService.get(), android.R.anim.fade_in);
        // Fade in takes 500 ms. The fade out in hide() takes 300 ms.
        bottomUp.setDuration(500);

        overlayLayoutRoot.setVisibility(View.VISIBLE);
        overlayLayoutRoot.startAnimation(bottomUp);
    }

    public void hide() {
        Animation bottomUp = AnimationUtils.loadAnimation(shareService.get(), android.R.anim.fade_out);
        bottomUp.setDuration(300);

        bottomUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlayLayoutRoot.setVisibility(View.GONE);

                // The frame is removed only after the fade out ends. The parent check and the
                // swallowed exception let a repeated hide() pass when the frame is already
                // detached.
                if (frameLayout.getParent() != null) {
                    try {
                        windowManager.removeView(frameLayout);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        overlayLayoutRoot.startAnimation(bottomUp);
    }

    /* Called when the user clicked a label. Returns true only if performing the select-op.
     * */
    private synchronized boolean shouldCallLabelSelected() {
        // synchronized makes check-and-set atomic, so the first click wins. The flag is never
        // reset, so each overlay selects at most once.
        if (calledLabelSelected) {
            return false;
        }
        calledLabelSelected = true;
        return true;
    }

    /* Add the header-item view to the top  */
    private void addHeaderToView(LayoutInflater inflater, LinearLayout root, int countdown) {
        LinearLayout listItem = (LinearLayout) inflater.inflate(R.layout.overlay_labels_list_item_button_top, null);
        defaultButton = listItem.findViewById(R.id.list_item_button_layout);
        TextView labelTextView = defaultButton.findViewById(R.id.label);
        labelTextView.setText(recipient);

        root.addView(listItem);

        //Setup countdown.
        countdownTextView = defaultButton.findViewById(R.id.countdown);
        // countdown is in milliseconds and truncated to whole seconds, e.g. 4500 shows "4".
        countdownTextView.setText(String.valueOf(countdown / 1000));

        //Setup rest of the view
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareService.get() == null)   {
                    Logger.e(TAG, "Can't perform defaultButton click, no shareService");
                    return;
                }
                //In case that the user clicked on two elements or more at the
                //same time. We don't allow to schedule a reminder twice
                if (shouldCallLabelSelected()) {
                    //noinspection ConstantConditions => check if null
                    shareService.get().labelSelected(serviceStartId, null, getOptionalTitle());
                } else {
                    Logger.log(Log.WARN, TAG, "Tried to call LabelSelected twice after header click, serviceStartId: " + serviceStartId);
                }
            }
        });
    }

    private void addOptionalTitleToView(LayoutInflater inflater, LinearLayout root, int countdown) {
        LinearLayout optionalTitleItem = (LinearLayout) inflater.inflate(R.layout.overlay_labels_list_item_freetext, null);

        optionalTitle = optionalTitleItem.findViewById(R.id.optional_title);
        optionalTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only gaining focus reacts. Losing focus never resumes the countdown.
                if (!hasFocus) {
                    return;
                }
                if (shareService.get() == null) {
                    Logger.e(TAG, "Can't pause countdown on title focus, no shareService");
                    return;
                }
                shareService.get().pauseCountdown(serviceStartId);
                countdownTextView.setVisibility(INVISIBLE);
            }
        });


        root.addView(optionalTitleItem);
    }

    /* Add each google label to the view */
    private void addLabelsToView(LayoutInflater inflater, LinearLayout root) {
        for (int i = 0; i < labels.size(); i++) {
            LinearLayout listItem = (LinearLayout) inflater.inflate(R.layout.overlay_labels_list_item_button, null);
            LinearLayout listItemBackground = listItem.findViewById(R.id.list_item_button_layout);

            // The last row gets the bottom background and every other row the middle one. An empty
            // list adds no label rows.
            if (i == labels.size() - 1) {   //End of list
                listItemBackground.setBackgroundResource(R.drawable.labels_list_bottom);
            } else {
                listItemBackground.setBackgroundResource(R.drawable.labels_list_middle);
            }

            // Captured per row by the click listener below.
            final String label = labels.get(i);
            listItemBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (shareService.get() == null) {
                        Logger.e(TAG, "Can't perform label click, no shareService");
                        return;
                    }
                    //In case that the user clicked on two elements or more at the
                    //same time. We don't allow to schedule a reminder twice
                    if (shouldCallLabelSelected()) {
                        //noinspection ConstantConditions => check if null
                        shareService.get().labelSelected(serviceStartId, label, getOptionalTitle());
                    } else {
                        Logger.log(Log.WARN, TAG, "Tried to call LabelSelected twice after label click, serviceStartId=" + serviceStartId);
                    }
                }
            });

            TextView labelTextView = listItem.findViewById(R.id.label);
            labelTextView.setText(labels.get(i));

            root.addView(listItem);
        }
    }

    String getOptionalTitle() {
        // Null until the overlay has been built.
        return optionalTitle == null ? null : optionalTitle.getText().toString();
    }

    /* Remove the overlay by calling the default selection or hiding the view */
    public void destroy(boolean callDefaultSelection) {
        if (callDefaultSelection && defaultButton != null) {
            // performClick() goes through the same once-only guard, so a default selection cannot
            // follow an earlier label click.
            defaultButton.performClick();
        } else {
            hide();
        }
    }

    void updateCountdown(long timeInMillis) {
        //If at most 1 second left - do nothing
        if (timeInMillis <= 1000) {
            return;
        }

        countdownTextView.setText(String.valueOf(timeInMillis / 1000));
    }
}
