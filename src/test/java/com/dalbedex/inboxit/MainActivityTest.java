/*
 * Drives the settings screen under Robolectric. openSettings goes through WelcomeActivity to
 * MainActivity, and the static helpers reach into its MainFragment to find preferences, bind their
 * rows, type into editors and read every visible text. Tests use these helpers to cover several
 * areas: the account chooser and the recipient that follows it, the send-test action, permission
 * rows, the overlay-permission return, and how premium settings are reset. Billing state is reset
 * before and after each test, because it outlives a single test. Many helpers idle the main
 * looper, because clicks, fragment transactions and messages only take effect once queued
 * main-thread work runs.
 */
package com.dalbedex.inboxit;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.dalbedex.inboxit.Wizard.WelcomeActivity;

import com.android.billingclient.api.PremiumTest;
import com.dalbedex.inboxit.Billing.BillingInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen (MainActivity hosting MainFragment), opened from the launcher with setup
 * completed. The helpers here are shared with PremiumTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    /**
     * The tests read this rule's messages() to check what mail actually went out.
     */
    @Rule
    public TestMail mail = new TestMail();

    /**
     * Runs both before and after each test, so a purchase added in one test never reaches the
     * next, whichever class ran first.
     */
    @Before
    @After
    public void resetBilling() throws Exception
    {
        PremiumTest.resetBilling();
    }

    /** Opens the app from the launcher with setup completed; the wizard goes on to MainActivity. */
    public static ActivityController<MainActivity> openSettings()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Must be set before WelcomeActivity is built, because its setup decides where the launch
        // intent leads.
        new MyPreferenceManager(app).setWizardCompleted(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // Robolectric records the started activity without launching it. Its intent is then used
        // to build MainActivity by hand.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Drains queued main-looper work, such as fragment commits, so MainFragment is attached
        // before callers look it up.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static MainFragment settings(MainActivity activity)
    {
        // Assumes the container currently holds MainFragment. While another screen such as
        // ScheduledRemindersFragment is shown, this cast throws ClassCastException.
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static Preference pref(MainActivity activity, int keyId)
    {
        // Returns null when no preference has that key, for example a permission row that has
        // already been removed.
        return settings(activity).findPreference(activity.getString(keyId));
    }

    /** As the account chooser's answer does: sets the account, and the recipient with it. */
    public static void selectAccount(MainActivity activity, String account)
    {
        // Calls the fragment directly and skips the chooser intent that settingsFromLauncher goes
        // through.
        settings(activity).accountSelected(account, activity);
    }

    /** The row of a preference in the settings list, laid out and bound. */
    public static View row(MainActivity activity, int keyId)
    {
        RecyclerView list = settings(activity).getListView();
        // The preference adapter implements PreferencePositionCallback, which maps a preference to
        // its position in the list.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(pref(activity, keyId));
        // A RecyclerView only binds rows near the viewport. Scrolling and then idling lays out the
        // target row, so the view holder lookup below does not come back null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * All texts shown on the screen, messages included. A second passes first: a message waits
     * for the one before it (Snackbar's queue is process-wide) to slide out.
     */
    public static String shownTexts(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StringBuilder texts = new StringBuilder();
        // Walks the activity window's view tree from its decor view.
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts)
    {
        // A hidden or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            // Buttons and EditTexts are TextViews, so their labels and contents are collected as
            // well. Callers only use contains, so order does not matter.
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void idle()
    {
        // Runs only the tasks that are due now. Unlike idleFor, it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a text row's editor, types the text and presses OK. */
    private static void edit(MainActivity activity, int keyId, String text)
    {
        pref(activity, keyId).performClick();
        idle();
        // The latest dialog is the editor that the click just opened. It is expected to be an
        // AlertDialog whose text field has the id android.R.id.edit.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Fragment shown(MainActivity activity)
    {
        // Idles first, so a pending fragment transaction from a click or back press is committed
        // before the container is read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void back(MainActivity activity)
    {
        // Goes through the dispatcher, so registered callbacks such as the fragment back stack's
        // run just as they would for a system back press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    @Test
    public void settingsFromLauncher() throws Exception
    {
        ActivityController<MainActivity> controller = openSettings();
        MainActivity activity = controller.get();
        MyPreferenceManager preferences = new MyPreferenceManager(activity);
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);

        // With no account chosen, sending a test only shows a request for an account, and no
        // dynamic shortcut exists yet.
        shadowOf(activity).clickMenuItem(R.id.action_send_test);
        assertTrue(shownTexts(activity).contains(activity.getString(R.string.please_select_account)));
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());

        // Twice through the account chooser: the recipient, unset and then equal to the old
        // account, follows the account.
        for (String account : new String[]{"other@example.com", TestMail.ACCOUNT})
        {
            pref(activity, R.string.pref_selected_account_key).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            // The account row must start the chooser with this request code, because the result is
            // routed back by that code.
            assertEquals(Constants.REQUEST_ACCOUNT_PICKER, chooser.requestCode);
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
            assertEquals(account, pref(activity, R.string.pref_selected_account_key).getSummary());
            assertEquals(account, pref(activity, R.string.pref_recipient_key).getSummary());
            assertEquals(account, preferences.getRecipient());
        }
        // The shortcut count is only checked after a pause and resume cycle with the account set.
        controller.pause().resume();
        assertEquals(1, shortcuts.getDynamicShortcuts().size());

        // Each click flips a switch that starts on (the default read below is true), so all three
        // end up off.
        pref(activity, R.string.pref_send_html_emails_indication_key).performClick();
        pref(activity, R.string.pref_get_web_preview_on_url_share_key).performClick();
        pref(activity, R.string.pref_show_sending_indication_key).performClick();
        assertFalse(preferences.isUseHtmlEmails());
        assertFalse(preferences.isGetUrlPreview());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_show_sending_indication_key), true));

        shadowOf(activity).clickMenuItem(R.id.action_send_test);
        // The test send runs asynchronously, so this waits, with a limit of 10000, until the
        // account is marked as tested.
        TestMail.waitFor(() -> preferences.isAccountTested(TestMail.ACCOUNT), 10000);
        assertTrue(shownTexts(activity).contains(activity.getString(R.string.inboxed)));
        assertEquals(1, mail.messages().size());
        // Exactly one message went out, and it was sent from the chosen account.
        assertEquals(TestMail.ACCOUNT, mail.messages().get(0).getFrom()[0].toString());
        // Saves a screenshot of the settings screen to target/settings.png.
        AppStart.savePng(activity, new File("target/settings.png"));

        // The reminders row replaces the settings fragment, and back pops to MainFragment again.
        pref(activity, R.string.pref_scheduled_reminders_key).performClick();
        assertTrue(shown(activity) instanceof ScheduledRemindersFragment);
        back(activity);
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void intentExtrasShowAMessageOrTheReminders()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Started from the application context, the intent must carry FLAG_ACTIVITY_NEW_TASK.
        MainActivity.startActivity("Sent later", true, app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String texts = shownTexts(activity);
        assertTrue(texts.contains("Sent later"));
        // The message appears along with an OK button.
        assertTrue(texts.contains(activity.getString(android.R.string.ok)));

        // This extra opens the reminders list straight away, with settings beneath it on back.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_SCHEDULED_REMINDERS, true)).setup().get();
        assertTrue(shown(activity) instanceof ScheduledRemindersFragment);
        back(activity);
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void sendTestNeedsARecipient() throws Exception
    {
        // The account is set before the screen opens, so the recipient stays unset and sending
        // stops at asking for one.
        new MyPreferenceManager(RuntimeEnvironment.getApplication()).setAccountName(TestMail.ACCOUNT);
        MainActivity activity = openSettings().get();
        shadowOf(activity).clickMenuItem(R.id.action_send_test);
        assertTrue(shownTexts(activity).contains(activity.getString(R.string.please_select_recipient)));
        assertTrue(mail.messages().isEmpty());
    }

    @Test
    public void permissionRowsRequestAndLeaveOnceGranted()
    {
        MainActivity activity = openSettings().get();
        PreferenceCategory category = (PreferenceCategory) pref(activity, R.string.pref_category_permissions_key);
        SwitchPreference storage = (SwitchPreference) pref(activity, R.string.pref_read_storage_permission_key);
        // Accounts are readable without asking from Android 8 on: that row is gone at once.
        assertNull(pref(activity, R.string.pref_get_accounts_permission_key));
        assertTrue(category.isVisible());

        storage.performClick();
        // Clicking the switch requests the permission under the code that
        // onRequestPermissionsResult is later matched against.
        assertEquals(Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // A denial leaves the switch off and the category still visible.
        activity.onRequestPermissionsResult(Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(storage.isChecked());
        assertTrue(category.isVisible());

        // The permission is granted in the shadow as well as reported as granted, so any check of
        // the real state agrees with the result.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once granted, the row is removed, and the category hides because it is now empty.
        assertNull(pref(activity, R.string.pref_read_storage_permission_key));
        assertFalse(category.isVisible());
    }

    @Test
    public void overlayPermissionResultReachesItsSwitchOnceOnReturn()
    {
        ActivityController<MainActivity> controller = openSettings();
        MainActivity activity = controller.get();
        SwitchPreference title = (SwitchPreference) pref(activity, R.string.pref_enable_optional_title_key);
        TwoStatePreference labels = (TwoStatePreference) pref(activity, R.string.pref_labels_key);

        activity.markWaitingForSettingsResult(Constants.REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_OPTIONAL_TITLE);
        // Resuming without the overlay permission leaves the switch off.
        controller.pause().resume();
        assertFalse(title.isChecked());
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted but no mark is pending, so the switch stays off. This shows
        // the first resume used up the mark.
        controller.pause().resume();
        assertFalse(title.isChecked());
        activity.markWaitingForSettingsResult(Constants.REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_OPTIONAL_TITLE);
        controller.pause().resume();
        // A fresh mark plus the permission turns the switch on.
        assertTrue(title.isChecked());

        // Labels: with no label yet the labels screen opens, with one the switch only turns on.
        activity.markWaitingForSettingsResult(Constants.REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_LABELS);
        controller.pause().resume();
        assertTrue(labels.isChecked());
        assertTrue(shown(activity) instanceof LabelsFragment);
        // The labels screen sets the activity title, and back restores the app name.
        assertEquals(activity.getString(R.string.labels), activity.getTitle().toString());
        back(activity);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // With the switch off and label 1 filled in, the next return should only turn the switch
        // on.
        labels.setChecked(false);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_label_1_key), "Work").apply();
        activity.markWaitingForSettingsResult(Constants.REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_LABELS);
        controller.pause().resume();
        assertTrue(labels.isChecked());
        assertTrue(shown(activity) instanceof MainFragment);
    }

    @Test
    public void premiumRecipientIsValidatedKeptAndEveryPremiumSettingResetWhenConsumed() throws Exception
    {
        // The purchase is added before the screen opens, so the screen starts with premium
        // settings available.
        PremiumTest.addPurchase("all_features", "token");
        MainActivity activity = openSettings().get();
        MyPreferenceManager preferences = new MyPreferenceManager(activity);
        selectAccount(activity, TestMail.ACCOUNT);

        // An invalid address shows an error and leaves the recipient as the account.
        edit(activity, R.string.pref_recipient_key, "not an address");
        assertTrue(shownTexts(activity).contains(activity.getString(R.string.invalid_email_address)));
        assertEquals(TestMail.ACCOUNT, preferences.getRecipient());
        edit(activity, R.string.pref_recipient_key, "inbox@example.org");
        assertEquals("inbox@example.org", pref(activity, R.string.pref_recipient_key).getSummary());
        // A recipient of one's own is kept when the account changes.
        selectAccount(activity, "other@example.com");
        assertEquals("inbox@example.org", preferences.getRecipient());

        edit(activity, R.string.pref_subject_prefix_key, "Todo");
        // The labels switch and the title switch need the overlay permission, as the previous test
        // shows.
        ShadowSettings.setCanDrawOverlays(true);
        // Clicks the switch widget inside the bound row, as a user would, rather than the
        // preference itself.
        row(activity, R.string.pref_labels_key).findViewById(androidx.preference.R.id.switchWidget).performClick();
        pref(activity, R.string.pref_enable_optional_title_key).performClick();
        pref(activity, R.string.pref_show_inboxit_logo_in_mail_key).performClick();
        assertEquals("Todo", preferences.getSubjectPrefixRaw());
        assertTrue(preferences.areGmailLabelsEnabled());
        assertTrue(preferences.isOptionalTitleEnabled());
        assertFalse(preferences.isShowInboxitLogo());

        BillingInitializer.getInstance(activity.getApplication()).consumePurchase("all_features");
        idle();
        assertEquals("other@example.com", preferences.getRecipient());
        assertEquals(activity.getString(R.string.pref_subject_prefix_default), preferences.getSubjectPrefixRaw());
        assertFalse(preferences.areGmailLabelsEnabled());
        assertFalse(preferences.isOptionalTitleEnabled());
        assertTrue(preferences.isShowInboxitLogo());
        assertEquals(activity.getString(R.string.pref_recipient_title_no_premium), pref(activity, R.string.pref_recipient_key).getTitle());
        assertEquals(activity.getString(R.string.pref_labels_title_no_premium), pref(activity, R.string.pref_labels_key).getTitle());
    }
}
