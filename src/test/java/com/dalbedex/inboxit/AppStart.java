/*
 * Resolves the launcher intent through the package manager and opens that activity with open(). If
 * that activity at once starts another, it follows that one hop only, then prints the visible
 * texts and saves a 1080×1920 screenshot. printTexts and savePng are package-visible so other
 * tests, such as LabelsTest, can use them to dump a screen.
 */
package com.dalbedex.inboxit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part under Robolectric. MyApplication starts, the launcher activity
 * opens (and whatever it goes on to), the main looper idles, and the texts on the screen are
 * printed and the screen saved as target/start.png.
 * Run: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and open
        // would then fail with a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = open(intent);
        // Only the first activity started is followed; any activity started after that is not.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
        {
            activity = open(next);
        }
        System.out.println("Showing " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        savePng(activity, new File("target/start.png"));
    }

    /** Opens the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException
    {
        // The component's class must load from the test classpath, or ClassNotFoundException is
        // thrown. The unchecked cast assumes the intent names an Activity.
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start, resume and visible. Idling afterwards runs any work those
        // steps posted.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void printTexts(View view)
    {
        // Views that are invisible or gone are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // TextViews with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                printTexts(group.getChildAt(i));
            }
        }
    }

    static void savePng(Activity activity, File file) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        // Forces an exact 1080×1920 size whatever the emulated display is. Layout has to follow
        // measure before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Because the class uses NATIVE graphics mode, draw renders real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
