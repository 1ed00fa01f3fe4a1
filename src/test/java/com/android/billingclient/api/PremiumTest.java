/*
 * Checks how the app gates premium features, using the billing client classes in this package,
 * whose purchase flow ends unpaid unless a test first puts a purchase into PurchaseStore.
 * resetBilling runs before and after each test: it empties the store and clears the
 * BillingClientLifecycle singleton by reflection. Results are read from three places: the
 * analytics events parsed by purchaseFlows, the isPremium helper and the views on screen. Clicks
 * post their billing work to the main looper, so idle() must run before any assertion that depends
 * on it.
 */
package com.android.billingclient.api;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.dalbedex.inboxit.LabelsFragment;
import com.dalbedex.inboxit.MainActivity;
import com.dalbedex.inboxit.MyApplication;
import com.dalbedex.inboxit.NewReminderActivity;
import com.dalbedex.inboxit.R;
import com.dalbedex.inboxit.Billing.BillingClientLifecycle;
import com.dalbedex.inboxit.Billing.BillingInitializer;
import com.dalbedex.inboxit.Billing.PremiumBillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.dalbedex.inboxit.MainActivityTest.openSettings;
import static com.dalbedex.inboxit.MainActivityTest.pref;
import static com.dalbedex.inboxit.MainActivityTest.row;
import static com.dalbedex.inboxit.MainActivityTest.selectAccount;
import static com.dalbedex.inboxit.MainActivityTest.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium against the billing stand-in, which answers unpaid. Tests put purchases into its store
 * from this package (PurchaseStore is package-private).
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest
{
    /**
     * The running application, used to reach default shared preferences and the shared billing
     * client.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The billing client is a process-wide singleton and the store a static: both outlive a test
     * under Robolectric, so each test starts, and leaves, them as a fresh unpaid process has them.
     */
    public static void resetBilling() throws Exception
    {
        // Clearing the store first means that a purchase added by an earlier test, or by another
        // class through addPurchase, leaves no paid state behind.
        PurchaseStore.purchasesByToken.clear();
        // The field is looked up by its name through reflection, so renaming INSTANCE in
        // BillingClientLifecycle makes every test here fail with NoSuchFieldException.
        Field instance = BillingClientLifecycle.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // Setting the static field to null drops the client the previous test used, together with
        // its connection and any purchases it has seen.
        instance.set(null, null);
    }

    /** For tests in other packages: the store holds a completed, not yet acknowledged purchase. */
    public static void addPurchase(String sku, String token)
    {
        // Entries are keyed by token, so calling this twice with the same token replaces the
        // earlier purchase. The false flag is the acknowledged state, which later tests expect
        // processing to set to true.
        PurchaseStore.purchasesByToken.put(token, new Purchase(sku, token, false));
    }

    /**
     * Running the reset both before and after each test keeps the static state clean for whichever
     * test class runs next.
     */
    @Before
    @After
    public void reset() throws Exception
    {
        resetBilling();
    }

    private static void idle()
    {
        // Runs every task already queued on the main looper, such as billing callbacks and
        // fragment transactions posted by a click, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The purchase flow events logged since the last ShadowLog.clear(), as origin[:error]. */
    private static List<String> purchaseFlows()
    {
        List<String> flows = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
        {
            if (item.msg.startsWith("Event premium_purchase_flow"))
            {
                // Captures everything after "origin=" up to the next comma or closing brace. For
                // example, a message holding "{origin=early, error=No SKU details yet}" gives
                // "early".
                String origin = item.msg.replaceAll(".*origin=([^,}]*).*", "$1");
                // The lazy error capture stops at the next ", key=" whose key is lowercase letters
                // or underscores, or at "}". An error such as "Failed to purchase, responseCode:
                // -1" is therefore kept whole, because "responseCode" contains a capital letter
                // and is followed by a colon.
                flows.add(item.msg.contains("error=") ? origin + ":" + item.msg.replaceAll(".*error=(.*?)(, [a-z_]+=|}).*", "$1") : origin);
            }
        }
        return flows;
    }

    private static boolean isPremium()
    {
        // Reads the premium state the same way app code does, from the running MyApplication.
        return PremiumBillingHelper.isPremiumPurchased((MyApplication) RuntimeEnvironment.getApplication());
    }

    private static void touchUp(View view)
    {
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (1,1), with no preceding down event, reaches the controls that react
        // on touch-up: the schedule switch and the labels spinner.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void unpaidPurchaseFlowFromTheRecipientRow()
    {
        MainActivity activity = openSettings().get();
        // Clearing the log after setup keeps any events from opening the settings out of
        // purchaseFlows.
        ShadowLog.clear();

        // Tapping the recipient row without premium starts the purchase flow, which ends in a user
        // cancel.
        pref(activity, R.string.pref_recipient_key).performClick();
        idle();

        assertEquals(Collections.singletonList("main_screen_custom_recipient_button"), purchaseFlows());
        assertTrue(ShadowLog.getLogsForTag("BillingClientLifecycle").toString().contains("User canceled the purchase"));
        assertTrue(PurchaseStore.purchases().isEmpty());
        assertFalse(isPremium());
        // No editor opened, the row stays in its non-premium state, the wait screen is gone.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(activity.getString(R.string.pref_recipient_title_no_premium),
                pref(activity, R.string.pref_recipient_key).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // A cancel does not count as a purchase error, so no error message is shown.
        assertFalse(shownTexts(activity).contains(activity.getString(R.string.string_error_purchasing)));
    }

    @Test
    public void everyGatedControlStartsTheFlowWithItsOriginAndStaysNonPremium()
    {
        ActivityController<MainActivity> controller = openSettings();
        MainActivity activity = controller.get();
        selectAccount(activity, "me@example.com");
        ShadowLog.clear();

        // Each tap on a gated control should log exactly one flow with its own origin. The labels
        // row is tapped twice, once on its switch widget and once on the row, so its origin
        // appears twice.
        pref(activity, R.string.pref_subject_prefix_key).performClick();
        row(activity, R.string.pref_labels_key).findViewById(androidx.preference.R.id.switchWidget).performClick();
        row(activity, R.string.pref_labels_key).performClick();
        pref(activity, R.string.pref_enable_optional_title_key).performClick();
        pref(activity, R.string.pref_show_inboxit_logo_in_mail_key).performClick();
        idle();
        // Every switch ends as it started: the optional title stays off and the logo stays on, so
        // the gated change is refused rather than applied.
        assertFalse(((SwitchPreference) pref(activity, R.string.pref_enable_optional_title_key)).isChecked());
        assertTrue(((SwitchPreference) pref(activity, R.string.pref_show_inboxit_logo_in_mail_key)).isChecked());
        assertFalse(((CompoundButton) row(activity, R.string.pref_labels_key).findViewById(androidx.preference.R.id.switchWidget)).isChecked());

        // Opens the labels screen directly, skipping the gated row, to reach the labels screen's
        // own gated controls.
        activity.replaceFragment(LabelsFragment.class, true);
        idle();
        activity.findViewById(R.id.fab).performClick();
        CompoundButton labelsSwitch = activity.findViewById(R.id.labels_fragment_labels_enabled_switch);
        labelsSwitch.performClick();
        idle();
        assertFalse(labelsSwitch.isChecked());

        // The reminder screen is built as its own activity, and its six taps add to the same log.
        NewReminderActivity reminder = Robolectric.buildActivity(NewReminderActivity.class).setup().get();
        idle();
        reminder.findViewById(R.id.reminderScheduleTitle).performClick();
        touchUp(reminder.findViewById(R.id.reminderScheduleSwitch));
        reminder.findViewById(R.id.reminderScheduleDate).performClick();
        reminder.findViewById(R.id.reminderScheduleTime).performClick();
        touchUp(reminder.findViewById(R.id.reminderLabelSpinner));
        reminder.findViewById(R.id.reminderSelectFile).performClick();
        idle();
        assertFalse(((CompoundButton) reminder.findViewById(R.id.reminderScheduleSwitch)).isChecked());
        assertEquals(reminder.getString(R.string.attachment_premium_feature),
                ((TextView) reminder.findViewById(R.id.reminderSelectFile)).getText().toString());

        // Thirteen taps across three screens give thirteen entries, in tap order.
        assertEquals(Arrays.asList("main_screen_custom_prefix_button", "main_screen_labels_button",
                "main_screen_labels_button", "main_screen_title_button", "main_screen_inboxit_logo_button",
                "labels_screen_new_label", "labels_screen_labels_enabled_switch",
                "new_reminder_schedule_title", "new_reminder_schedule_switch", "new_reminder_schedule_date",
                "new_reminder_schedule_time", "new_reminder_labels_spinner", "new_reminder_attachment_button"),
                purchaseFlows());
        assertFalse(isPremium());
    }

    @Test
    public void purchasePremiumFailsWithoutSkuDetailsOrConnection()
    {
        // Created, but the client has not answered yet: no SKU details.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        ShadowLog.clear();
        // Called after create but before start, so the client has not yet delivered its SKU
        // details.
        activity.purchasePremium("early");
        // The activity is made visible after the early attempt, so shownTexts can find the error
        // message that attempt produced.
        controller.start().resume().visible();
        assertTrue(shownTexts(activity).contains(activity.getString(R.string.string_error_purchasing)));

        // The client answered (the failed attempt also asked for the details again): the flow
        // launches, ends unpaid, and nothing failed.
        activity.purchasePremium("ready");
        idle();

        // The connection ended (what an activity's destroy does to the shared client).
        BillingInitializer.getInstance(app).destroy();
        activity.purchasePremium("disconnected");
        idle();

        // A failed attempt is logged as origin:error, and a launched flow as its origin alone.
        assertEquals(Arrays.asList("early:No SKU details yet", "ready",
                "disconnected:Failed to purchase, responseCode: -1"), purchaseFlows());
    }

    @Test
    public void premiumBillingHelperUsesTheCacheUntilTheClientAnswers()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // A cached premium flag counts as premium while no billing client has answered yet.
        preferences.edit().putBoolean("all_features", true).commit();
        BillingClientLifecycle billing = BillingInitializer.getInstance(app);
        assertTrue(isPremium());

        // Once created and idled, the client answers from an empty store. That answer overrides
        // the cache and writes false back into it.
        billing.create();
        idle();
        assertFalse(isPremium());
        // The default here is true, so reading false proves the value was written and is not
        // simply missing.
        assertFalse(preferences.getBoolean("all_features", true));
    }

    @Test
    public void processPurchasesCountsPurchasedOnesAcknowledgesThemAndIgnoresUnchangedLists()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        BillingClientLifecycle billing = BillingInitializer.getInstance(app);
        billing.create();
        idle();
        AtomicInteger updates = new AtomicInteger();
        // observeForever needs no lifecycle owner, so every change notification increments the
        // counter.
        billing.purchases.observeForever(purchases -> updates.incrementAndGet());
        // Resets the counter to discard any value delivered at the moment of subscribing, so only
        // changes caused by the queries below are counted.
        updates.set(0);

        addPurchase("all_features", "token");
        // The call returns true. The purchase only counts once processing finishes on the looper.
        assertTrue(billing.queryPurchases());
        idle();
        assertTrue(isPremium());
        assertTrue(preferences.getBoolean("all_features", false));
        // Processing acknowledges the purchase in the store itself.
        assertTrue(PurchaseStore.purchases().get(0).isAcknowledged());
        assertEquals(1, updates.get());

        // The acknowledged purchase is a changed list once; asked again, nothing new.
        billing.queryPurchases();
        idle();
        billing.queryPurchases();
        idle();
        // The count is 2: one for the first query and one for the acknowledged change. The
        // repeated query adds nothing.
        assertEquals(2, updates.get());

        // A purchase that is not completed does not count.
        Purchase pending = new Purchase("all_features", "pending", false)
        {
            @Override
            public int getPurchaseState()
            {
                return 2;
            }
        };
        // The list arrives through the purchases-updated callback with an OK result, not through a
        // query.
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(pending));
        idle();
        assertFalse(isPremium());
        // The default is true, so reading false proves the cache was overwritten by the
        // pending-only list.
        assertFalse(preferences.getBoolean("all_features", true));
        // A different list still notifies observers, making a third update, while premium turns
        // off.
        assertEquals(3, updates.get());
    }

    @Test
    public void paidStoreShowsPremiumOnEveryScreen()
    {
        // The purchase is stored before the activity opens, so the client's first answer already
        // finds it.
        addPurchase("all_features", "token");
        MainActivity activity = openSettings().get();
        selectAccount(activity, "me@example.com");
        // With premium, each gated row shows its normal title instead of the non-premium variant.
        assertEquals(activity.getString(R.string.pref_recipient_title), pref(activity, R.string.pref_recipient_key).getTitle());
        assertEquals(activity.getString(R.string.pref_subject_prefix_title), pref(activity, R.string.pref_subject_prefix_key).getTitle());
        assertEquals(activity.getString(R.string.pref_labels_title), pref(activity, R.string.pref_labels_key).getTitle());
        assertEquals(activity.getString(R.string.pref_enable_optional_title_title), pref(activity, R.string.pref_enable_optional_title_key).getTitle());
        assertEquals(activity.getString(R.string.pref_show_inboxit_logo_in_mail_title), pref(activity, R.string.pref_show_inboxit_logo_in_mail_key).getTitle());
        assertTrue(PurchaseStore.purchases().get(0).isAcknowledged());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("all_features", false));

        // Clearing the log here means the empty list at the end proves that none of the taps below
        // started a purchase.
        ShadowLog.clear();
        row(activity, R.string.pref_labels_key).performClick();
        idle();
        // With premium, the labels row opens the labels screen instead of the purchase flow.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LabelsFragment);
        CompoundButton labelsSwitch = activity.findViewById(R.id.labels_fragment_labels_enabled_switch);
        labelsSwitch.performClick();
        assertTrue(labelsSwitch.isChecked());

        NewReminderActivity reminder = Robolectric.buildActivity(NewReminderActivity.class).setup().get();
        idle();
        assertEquals(reminder.getString(R.string.schedule), ((TextView) reminder.findViewById(R.id.reminderScheduleTitle)).getText().toString());
        assertEquals(reminder.getString(R.string.attachment), ((TextView) reminder.findViewById(R.id.reminderSelectFile)).getText().toString());
        // With premium, the schedule switch toggles directly.
        reminder.findViewById(R.id.reminderScheduleSwitch).performClick();
        assertTrue(((CompoundButton) reminder.findViewById(R.id.reminderScheduleSwitch)).isChecked());
        assertEquals(Collections.emptyList(), purchaseFlows());
    }
}
