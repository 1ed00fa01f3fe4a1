/*
 * Drives the labels screen through the UI with premium already bought: setUp completes the app
 * setup and adds a purchase to the billing store, and tearDown resets billing. openLabels reaches
 * the screen as a user would, by tapping the labels row found by its title. rowWithText and
 * findText find rows by their visible text, and enter fills in and confirms the label dialog.
 * Labels are stored in default shared preferences under numbered keys, which label() reads back.
 */
package com.dalbedex.inboxit;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.PremiumTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The labels screen, opened from the settings' labels row with premium bought (by test code).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelsTest
{
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestMail.completeSetup(app);
        // The purchase is added before any activity opens, so the billing client's first answer
        // finds it.
        PremiumTest.addPurchase("all_features", "labels-test-purchase");
    }

    @After
    public void tearDown() throws Exception
    {
        // Empties the store and drops the billing singleton so the next test class starts unpaid.
        PremiumTest.resetBilling();
    }

    static void idle()
    {
        // Advancing the clock by 500 ms, instead of only idling, also runs tasks posted with a
        // delay up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the settings and taps the labels row; returns the activity showing the labels screen. */
    static MainActivity openLabels()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MainFragment settings = MainActivityTest.settings(activity);
        // The row is found among the list's laid-out children by its title, so it must be on
        // screen.
        View row = rowWithText(settings.getListView(), activity.getString(R.string.pref_labels_title));
        row.performClick();
        idle();
        return activity;
    }

    /** The direct child of the list that shows the text. */
    static View rowWithText(ViewGroup list, String text)
    {
        // Returns the direct child of the list, so the click goes to the row itself rather than to
        // the TextView inside it.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            if (findText(list.getChildAt(i), text) != null)
            {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    static TextView findText(View view, String text)
    {
        // contentEquals accepts any CharSequence, so styled text still matches when its characters
        // are equal.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        {
            return (TextView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the open label dialog and presses OK; returns the dialog. */
    static MaterialDialog enter(String label)
    {
        // Only the most recently shown dialog is used.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.editLabel)).setText(label);
        // Idling after OK lets the dialog's result reach the preferences before the caller checks
        // them.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        return dialog;
    }

    private String label(int keyId)
    {
        // Returns null when the key has no value, which is how a freed slot is checked.
        return prefs.getString(app.getString(keyId), null);
    }

    @Test
    public void labelsAreAddedEditedDeletedAndAnInvalidOneIsRefused() throws Exception
    {
        MainActivity activity = openLabels();
        View fab = activity.findViewById(R.id.fab);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Labels are switched on first; the fab and the rows' controls depend on the switch.
        activity.findViewById(R.id.labels_fragment_labels_enabled_switch).performClick();
        idle();
        assertTrue(new MyPreferenceManager(app).areGmailLabelsEnabled());

        // The three labels take keys 1, 2 and 3 in order.
        for (String name : new String[]{"home", "work", "errands"})
        {
            fab.performClick();
            enter(name);
        }
        assertEquals("home", label(R.string.pref_label_1_key));
        assertEquals("errands", label(R.string.pref_label_3_key));
        // Saves the filled list as a screenshot.
        AppStart.savePng(activity, new File("target/labels.png"));

        // Tapping a row opens the dialog filled with that row's label, and OK overwrites the same
        // key.
        rowWithText(list, "errands").performClick();
        assertEquals("errands", ((EditText) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.editLabel)).getText().toString());
        enter("shopping");
        assertEquals("shopping", label(R.string.pref_label_3_key));

        // A second tap on the row or its delete before the removal is laid out does nothing.
        View home = rowWithText(list, "home");
        home.findViewById(R.id.delete).performClick();
        home.findViewById(R.id.delete).performClick();
        home.performClick();
        // Idling lets the single removal run: only key 1 is cleared and two items remain.
        idle();
        assertNull(label(R.string.pref_label_1_key));
        assertEquals(2, list.getAdapter().getItemCount());

        fab.performClick();
        // A space makes the label invalid: a toast appears, the dialog stays open and key 1 stays
        // free.
        MaterialDialog dialog = enter("my label");
        assertEquals(app.getString(R.string.illegal_characters), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(label(R.string.pref_label_1_key));
    }

    @Test
    public void onlyLettersDigitsHyphensAndUnderscoresMakeALabel()
    {
        LabelsFragment fragment = new LabelsFragment();
        assertTrue(fragment.isLabelValid("work-2"));
        assertTrue(fragment.isLabelValid("To_Do"));
        // Empty, null, punctuation, a space and a non-ASCII letter are all rejected.
        for (String invalid : new String[]{"my label", "a.b", "#x", "\u00fcber", "", null})
        {
            assertFalse(invalid, fragment.isLabelValid(invalid));
        }
    }

    @Test
    public void newLabelsTakeTheLowestFreeKeyAndTheFabFollowsRoomAndTheSwitch()
    {
        // Keys 1 and 3 are taken and key 2 is free before the screen opens.
        prefs.edit().putString(app.getString(R.string.pref_label_1_key), "one")
                .putString(app.getString(R.string.pref_label_3_key), "three").apply();
        MainActivity activity = openLabels();
        View fab = activity.findViewById(R.id.fab);
        SwitchCompat enabled = activity.findViewById(R.id.labels_fragment_labels_enabled_switch);
        enabled.performClick();
        idle();
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        // The new label fills the gap at key 2, and the next one goes to key 4.
        enter("two");
        assertEquals("two", label(R.string.pref_label_2_key));
        fab.performClick();
        enter("four");
        assertEquals("four", label(R.string.pref_label_4_key));
        // With keys 1 to 4 all in use, the fab is hidden.
        assertFalse(fab.getVisibility() == View.VISIBLE);

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Deleting "three" frees key 3, and the fab comes back.
        rowWithText(list, "three").findViewById(R.id.delete).performClick();
        idle();
        assertEquals(View.VISIBLE, fab.getVisibility());

        // Switching labels off hides the fab and makes the delete buttons INVISIBLE, so they keep
        // their space.
        enabled.performClick();
        idle();
        assertFalse(fab.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, rowWithText(list, "one").findViewById(R.id.delete).getVisibility());
        // Switching labels back on restores the fab, because there is still a free key.
        enabled.performClick();
        idle();
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
