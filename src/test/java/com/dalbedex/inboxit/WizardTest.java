/*
 * Drives the launcher's setup wizard in WelcomeActivity under Robolectric and checks the pages it
 * builds, the pager position, the saved preferences and the mail the rule records. Each test calls
 * launch, which builds the activity from the launcher intent and lets the main looper settle; the
 * page lists come from pages, which reads the adapter past its visible count. Account choices
 * reach the activity either through pickAccount, which presses the button and answers the chooser
 * it starts, or through chooseAccount, which delivers the same result directly. The prefs field
 * reads the same application the activity writes to, so what the wizard saves can be checked here.
 */
package com.dalbedex.inboxit;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalbedex.inboxit.Wizard.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup wizard from the launcher, with TestMail.ACCOUNT on the device and hosted by the Gmail
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WizardTest
{
    /**
     * STORAGE and GRANTED are parallel arrays, one permission with one result, in the shape
     * onRequestPermissionsResult expects.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    /**
     * The rule's messages() list is how the tests count the test sends that went out.
     */
    @Rule
    public final TestMail mail = new TestMail();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application as the activity, so values the wizard saves are visible
     * through it.
     */
    private final MyPreferenceManager prefs = new MyPreferenceManager(app);

    @Test
    public void freshStartGoesThroughTheWizardToTheSettingsScreen() throws Exception
    {
        // No storage permission has been granted yet, so the storage page is among the pages.
        WelcomeActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        LinearLayout dots = activity.findViewById(R.id.layoutDots);
        assertEquals(Arrays.asList("WelcomeFragment", "ReadStorageFragment", "SelectAccountsFragment",
                "AllCompletedFragment"), pages(activity));
        // Three dots for four pages: the dots follow the adapter's count, which leaves the
        // completed page out until a test send succeeds (see the wait for a count of 4 below).
        assertEquals(3, dots.getChildCount());
        AppStart.savePng(activity, new File("target/wizard-welcome.png"));

        activity.findViewById(R.id.btn_next).performClick();
        activity.findViewById(R.id.wizardReadStorageGivePermissions).performClick();
        // The press only records the request in the shadow activity; the grant and the result are
        // delivered by hand on the next two lines.
        assertEquals(Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission is granted in the shadow before the result arrives, so any check the
        // activity makes against the application agrees with the result.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, STORAGE, GRANTED);
        // Lets the pager's scroll finish before its current item is read.
        settle();
        assertEquals(2, pager.getCurrentItem());
        AppStart.savePng(activity, new File("target/wizard-select-account.png"));

        pickAccount(activity, TestMail.ACCOUNT);
        // A count of 4 is the sign that the test send succeeded and the completed page was
        // exposed.
        TestMail.waitFor(() -> pager.getAdapter().getCount() == 4, 10000);
        settle();

        assertEquals(3, pager.getCurrentItem());
        assertEquals(4, dots.getChildCount());
        assertEquals(TestMail.ACCOUNT, prefs.getAccountName());
        assertEquals(TestMail.ACCOUNT, prefs.getRecipient());
        assertTrue(prefs.isAccountTested(TestMail.ACCOUNT));
        assertTrue(prefs.isWizardCompleted());
        // Exactly one message, sent from the chosen account.
        assertEquals(1, mail.messages().size());
        assertEquals(TestMail.ACCOUNT, mail.messages().get(0).getFrom()[0].toString());
        Button next = activity.findViewById(R.id.btn_next);
        assertEquals(app.getString(R.string.finish), next.getText().toString());
        next.performClick();
        // Finish opens MainActivity and finishes the wizard.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // With the wizard completed, a second launch goes straight on to MainActivity.
        WelcomeActivity again = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void failedTestSendShowsItsMessageAndSkipOpensSettingsLeavingTheWizardIncomplete() throws Exception
    {
        String other = "other@example.com";
        // A second account on the device; the test expects a send from it to fail with the
        // non-Gmail account message.
        shadowOf(AccountManager.get(app)).addAccount(new Account(other, "com.google"));
        // Granted before launch, so there is no storage page and Next leads straight to the
        // account page.
        shadowOf(app).grantPermissions(STORAGE);
        WelcomeActivity activity = launch();
        Button skip = activity.findViewById(R.id.btn_skip);
        // Skip stays hidden until a test send fails.
        assertEquals(View.GONE, skip.getVisibility());

        activity.findViewById(R.id.btn_next).performClick();
        pickAccount(activity, other);
        // Skip turning visible is the sign the failure has reached the screen.
        TestMail.waitFor(() -> skip.getVisibility() == View.VISIBLE, 10000);
        settle();

        assertTrue(SendTest.shows(activity.getWindow().getDecorView(),
                app.getString(R.string.error_non_gmail_account_select_another)));
        Button verify = activity.findViewById(R.id.wizardSelectAccount);
        assertEquals(app.getString(R.string.verify), verify.getText().toString());
        assertTrue(verify.isEnabled());
        // The failed send recorded no message.
        assertEquals(0, mail.messages().size());
        skip.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Skipping opens MainActivity but leaves the wizard incomplete and the account untested.
        assertFalse(prefs.isWizardCompleted());
        assertFalse(prefs.isAccountTested(other));
    }

    @Test
    public void pagesAndStartingProgressFollowTheDoneStepsAndProgressOnlyGrows() throws Exception
    {
        shadowOf(app).grantPermissions(STORAGE);
        WelcomeActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(Arrays.asList("WelcomeFragment", "SelectAccountsFragment", "AllCompletedFragment"), pages(activity));
        // Three pages exist but only two are exposed: the completed page waits for a successful
        // send.
        assertEquals(2, pager.getAdapter().getCount());

        // A success exposes and shows the completed page; a second one from an earlier page keeps
        // the count and the page.
        pager.setCurrentItem(1);
        // Delivers the chooser's answer without pressing the button.
        chooseAccount(activity, TestMail.ACCOUNT);
        TestMail.waitFor(() -> pager.getAdapter().getCount() == 3, 10000);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        // Clearing the flag lets the wait below tell when the second success has reached the
        // activity.
        prefs.setWizardCompleted(false);
        chooseAccount(activity, TestMail.ACCOUNT);
        // Done once the success has reached the activity (it marks the wizard completed).
        TestMail.waitFor(() -> mail.messages().size() == 2 && prefs.isWizardCompleted(), 10000);
        settle();
        // The repeated success neither adds a page nor moves the pager off page 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // A tested account (wizard not finished) leaves out the account page.
        prefs.setWizardCompleted(false);
        // The account is still tested from the sends above and storage is granted, so only the
        // welcome and completed pages remain.
        assertEquals(Arrays.asList("WelcomeFragment", "AllCompletedFragment"), pages(launch()));
        shadowOf(app).denyPermissions(STORAGE);
        activity = launch();
        assertEquals(Arrays.asList("WelcomeFragment", "ReadStorageFragment", "AllCompletedFragment"), pages(activity));
        // Here all three pages are exposed at once, since the account has already been tested.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void permissionResultsReachTheStoragePageOnlyWhenGranted()
    {
        WelcomeActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        activity.findViewById(R.id.btn_next).performClick();
        Button grant = activity.findViewById(R.id.wizardReadStorageGivePermissions);

        // An empty result, a denial, the accounts code and the picker code carrying a storage
        // grant all leave the pager on page 1 with the button unchanged, as the asserts below
        // check.
        activity.onRequestPermissionsResult(Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, new String[0], new int[0]);
        activity.onRequestPermissionsResult(Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // No accounts page on API 26+: its result finds the welcome page and is only logged.
        activity.onRequestPermissionsResult(Constants.REQUEST_PERMISSION_GET_ACCOUNTS, new String[]{Manifest.permission.GET_ACCOUNTS}, GRANTED);
        activity.onRequestPermissionsResult(Constants.REQUEST_ACCOUNT_PICKER, STORAGE, GRANTED);
        settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.grant_permission), grant.getText().toString());
        assertTrue(grant.isEnabled());

        // Only the storage request code with a grant moves on to page 2 and marks the button done
        // and disabled.
        activity.onRequestPermissionsResult(Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE, STORAGE, GRANTED);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(app.getString(R.string.done), grant.getText().toString());
        assertFalse(grant.isEnabled());
    }

    private static WelcomeActivity launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through creation, start and resume before the looper settles.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        settle();
        return activity;
    }

    /** Lets the pager's scrolling and the snackbar's animation end. */
    private static void settle()
    {
        // The main looper is paused in Robolectric, so this advances its clock two seconds and
        // runs the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Presses Select account and answers the account chooser it starts. */
    private static void pickAccount(Activity activity, String account)
    {
        activity.findViewById(R.id.wizardSelectAccount).performClick();
        // The chooser intent is taken from the shadow so receiveResult can match the answer to the
        // request code it was started with.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    /** The account chooser's answer (REQUEST_ACCOUNT_PICKER), as if delivered again. */
    private static void chooseAccount(Activity activity, String account)
    {
        // Calls onActivityResult directly, so no started activity is needed.
        shadowOf(activity).callOnActivityResult(Constants.REQUEST_ACCOUNT_PICKER, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    /** All pages the wizard made, shown or not yet. */
    private static List<String> pages(WelcomeActivity activity)
    {
        // getCount hides pages that are not yet exposed, so the pages are read through getItem
        // instead.
        FragmentStatePagerAdapter adapter =
                (FragmentStatePagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
        List<String> pages = new ArrayList<>();
        try
        {
            // The loop has no bound; it ends only when getItem throws IndexOutOfBoundsException
            // past the last page.
            for (int i = 0; ; i++)
            {
                pages.add(adapter.getItem(i).getClass().getSimpleName());
            }
        }
        catch (IndexOutOfBoundsException end)
        {
            return pages;
        }
    }
}
