/*
 * Shares text through ShareTest with Gmail labels "work" and "home" enabled and overlay drawing
 * allowed, then finds the overlay among the WindowManager views whose type is
 * TYPE_APPLICATION_OVERLAY. Tests advance the main-looper clock with pass to drive the countdown.
 * They then check which address the single message goes to, what its subject is, and that the
 * overlay is removed afterwards. One test covers the case without overlay permission, where a
 * toast is shown and the share is sent directly to the recipient.
 */
package com.dalbedex.inboxit;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The labels overlay that ShareService shows over other apps on a share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest
{
    @Rule
    public TestMail mail = new TestMail();

    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        TestMail.completeSetup(app);
        MyPreferenceManager preferences = new MyPreferenceManager(app);
        preferences.setGmailLabelsEnabled(true);
        // Two labels give the overlay rows for "work" and "home" besides the recipient's own row.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_label_1_key), "work")
                .putString(app.getString(R.string.pref_label_2_key), "home").apply();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The windows drawn over other apps (the overlay's frame that ShareService added). */
    private List<View> overlays()
    {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        return windowManager.getViews().stream()
                .filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
                        == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .collect(Collectors.toList());
    }

    private View overlay()
    {
        // Requires exactly one overlay, so a duplicate or missing one fails here.
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    private static void pass(long seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void savePng(View view, File file) throws Exception
    {
        // AT_MOST lets the view take its own size, capped at 1080 by 1920.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        // A view has to be laid out before it can draw at its measured size.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aSharedTextShowsTheOverlayAndATapOnALabelSendsThere() throws Exception
    {
        ShareTest.share(app, ShareTest.sendText("Buy milk"));
        View overlay = overlay();
        TextView countdown = overlay.findViewById(R.id.countdown);
        // The countdown starts at 7 and drops as the clock advances.
        assertEquals("7", countdown.getText().toString());
        pass(2);
        assertTrue(Integer.parseInt(countdown.getText().toString()) < 7);
        savePng(overlay, new File("target/overlay.png"));

        // A label's text sits inside its clickable row, so the parent receives the click.
        View work = (View) LabelsTest.findText(overlay, "work").getParent();
        work.performClick();
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);
        assertEquals("me+work@example.com", mail.messages().get(0).getAllRecipients()[0].toString());
        assertEquals("InboxIt: Buy milk", mail.messages().get(0).getSubject());

        // A second tap (here on the recipient's row), or the countdown's end, chooses nothing more.
        ((View) LabelsTest.findText(overlay, TestMail.ACCOUNT).getParent()).performClick();
        // After a second tap and ten more seconds there is still one message, and the overlay has
        // gone.
        pass(10);
        assertEquals(1, mail.messages().size());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void whenTheCountdownEndsTheRecipientsOwnRowIsChosen() throws Exception
    {
        ShareTest.share(app, ShareTest.sendText("Call back"));
        overlay();
        // Eight seconds outlasts the countdown of 7, so the recipient's own row is chosen.
        pass(8);
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);
        assertEquals(TestMail.ACCOUNT, mail.messages().get(0).getAllRecipients()[0].toString());
        // One more second passes before the overlay is checked as removed.
        pass(1);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void focusingTheTitlePausesTheCountdownAndTheTitleBecomesTheSubject() throws Exception
    {
        ShareTest.share(app, ShareTest.sendText("An article to read\nwith details"));
        View overlay = overlay();
        EditText title = overlay.findViewById(R.id.optional_title);
        title.requestFocus();
        // While the title has focus, the countdown is hidden and thirty seconds pass without a
        // send.
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.countdown).getVisibility());
        pass(30);
        assertEquals(0, mail.messages().size());

        title.setText("Read later");
        ((View) LabelsTest.findText(overlay, "home").getParent()).performClick();
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);
        assertEquals("me+home@example.com", mail.messages().get(0).getAllRecipients()[0].toString());
        // The typed title replaces the shared text as the subject.
        assertEquals("InboxIt: Read later", mail.messages().get(0).getSubject());
    }

    @Test
    public void withoutTheOverlayPermissionTheShareGoesStraightOut() throws Exception
    {
        ShadowSettings.setCanDrawOverlays(false);
        ShareTest.share(app, ShareTest.sendText("No overlay"));
        // Without the permission, a toast is shown and the share is sent to the recipient with no
        // overlay.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_draw_over_layers_permission)));
        assertTrue(overlays().isEmpty());
        TestMail.waitFor(() -> mail.messages().size() == 1, 20000);
        assertEquals(TestMail.ACCOUNT, mail.messages().get(0).getAllRecipients()[0].toString());
    }
}
