/*
 * Keeps one MainFragment, looked up by its tag, in fragment_container, and swaps other screens in
 * over it through replaceFragment. Results from the account chooser, Gmail consent, Play services
 * and permission dialogs arrive here and go to that fragment when it can be found; otherwise they
 * are logged or dropped. The overlay permission screen returns no result, so it is checked on the
 * next onResume after markWaitingForSettingsResult. Premium status from the billing base class
 * goes to whichever fragment fills the container. Test sends report back through a single
 * AsyncSendObserver, which shows each outcome as a Snackbar.
 */
package com.dalbedex.inboxit;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.dalbedex.inboxit.Billing.IBillingActivity;
import com.dalbedex.inboxit.Helper.Utils;
import com.dalbedex.inboxit.Logger.Logger;

/**
 * Hosts the settings screen (MainFragment) and the screens it opens, and routes the results of
 * the account chooser, the permission requests and the overlay settings screen back to it.
 */
public class MainActivity extends IBillingActivity
{
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Every result router finds the settings screen through this tag via getMainFragment.
     */
    private static final String MAIN_FRAGMENT_TAG = "main_fragment";

    /**
     * When true on first creation, the reminders list opens over the settings on the back stack,
     * so Back returns to the settings.
     */
    public static final String EXTRA_SHOW_SCHEDULED_REMINDERS = "extra_show_scheduled_reminders";

    /**
     * A screen hosted here whose controls depend on premium.
     */
    public interface PremiumDependentFragment
    {
        void premiumPurchaseStatusUpdated(boolean isPurchased, MainActivity activity);

        /**
         * Called right after premiumPurchaseStatusUpdated, and only when the status drops from
         * purchased to not purchased.
         */
        void premiumConsumed(MainActivity activity);
    }

    /**
     * The action of a message: its text and what a press on it does.
     */
    public static class ClickListenerBundle
    {
        final int textId;
        final View.OnClickListener listener;

        public ClickListenerBundle(int textId, View.OnClickListener listener)
        {
            this.textId = textId;
            this.listener = listener;
        }
    }

    /**
     * One observer serves every test send. Its account name, set through setAccountName, is what
     * sendSucceeded records.
     */
    private final AsyncSendObserver asyncSendObserver = new AsyncSendObserver();
    /**
     * Request code of the overlay settings screen the user was sent to, 0 when none.
     */
    private int waitingForSettingsResult = 0;
    /**
     * Null until the first status report, so a first report of false is never taken as a
     * consumption.
     */
    private Boolean premiumPurchased;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity be started from a context that is not an activity,
     * such as a service.
     */
    public static void startActivity(String message, boolean isLong, Context context)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.EXTRA_MESSAGE, message);
        intent.putExtra(Constants.EXTRA_MESSAGE_LONG, isLong);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A replaced screen may set its own title (LabelsFragment does); back on the settings the
        // app's title returns.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    setTitle(R.string.app_name);
                }
            }
        });

        // This runs only on the first creation. After recreation the fragment manager restores the
        // fragments, and adding again would put a second MainFragment in the container and show
        // the message twice.
        if (savedInstanceState == null)
        {
            // commitNow attaches MainFragment at once, so it is in place before the reminders
            // screen is queued on top of it.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MainFragment(), MAIN_FRAGMENT_TAG)
                    .commitNow();

            Intent intent = getIntent();
            if (intent.getBooleanExtra(EXTRA_SHOW_SCHEDULED_REMINDERS, false))
            {
                replaceFragment(ScheduledRemindersFragment.class, true);
            }

            String message = intent.getStringExtra(Constants.EXTRA_MESSAGE);
            if (message != null)
            {
                boolean isLong = intent.getBooleanExtra(Constants.EXTRA_MESSAGE_LONG, false);
                // A long message stays until OK is pressed; the press only dismisses it.
                showMessage(message, isLong ? new ClickListenerBundle(android.R.string.ok, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                    }
                }) : null);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The request code is read and cleared so the result is delivered once; onResume also runs
        // for unrelated reasons. For example, a stored 5 sends (permission, 5) to the fragment and
        // leaves 0.
        if (waitingForSettingsResult != 0)
        {
            int requestCode = waitingForSettingsResult;
            waitingForSettingsResult = 0;
            MainFragment mainFragment = getMainFragment();
            if (mainFragment != null)
            {
                mainFragment.drawOverLayersPermissionResult(Utils.checkDrawOverLayersPermission(this), this, requestCode);
            }
        }

        // Shortcuts follow the account: a null or empty name removes them, any other name creates
        // them.
        String accountName = new MyPreferenceManager(this).getAccountName();
        if (accountName == null || accountName.isEmpty())
        {
            MyShortcutManager.removeShortcuts(this);
        }
        else
        {
            MyShortcutManager.createShortcut(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_send_test)
        {
            sendTest();
            // Returning true marks the menu event as handled.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendTest()
    {
        MainFragment mainFragment = getMainFragment();
        if (mainFragment != null)
        {
            mainFragment.sendTest(this, asyncSendObserver);
        }
    }

    /**
     * Returns null when no fragment carries the tag; every caller then skips its work.
     */
    private MainFragment getMainFragment()
    {
        return (MainFragment) getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
    }

    /**
     * The fragment is created from its class when the transaction runs, which is after commit
     * returns. Without the back stack, Back does not bring the previous screen back.
     */
    public void replaceFragment(Class<? extends Fragment> fragmentClass, boolean addToBackStack)
    {
        Logger.log(Log.INFO, TAG, "Showing " + fragmentClass.getSimpleName());
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragmentClass, null);
        if (addToBackStack)
        {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * The overlay settings screen returns no result, so its answer is read when the user comes
     * back to this activity.
     */
    public void markWaitingForSettingsResult(int requestCode)
    {
        waitingForSettingsResult = requestCode;
    }

    /**
     * Without a bundle the message disappears by itself; with one it stays until its action is
     * pressed.
     */
    public void showMessage(String message, ClickListenerBundle clickListenerBundle)
    {
        int duration = clickListenerBundle == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE;
        // The Snackbar is anchored to main_root, so the layout must contain that view.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main_root), message, duration);
        if (clickListenerBundle != null)
        {
            snackbar.setAction(clickListenerBundle.textId, clickListenerBundle.listener);
        }
        snackbar.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case Constants.REQUEST_ACCOUNT_PICKER:
                // data is null when the chooser is cancelled; a missing name, a non-OK result or
                // an absent MainFragment is only logged.
                String accountName = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                MainFragment mainFragment = getMainFragment();
                if (resultCode == RESULT_OK && accountName != null && mainFragment != null)
                {
                    mainFragment.accountSelected(accountName, this);
                }
                else
                {
                    Logger.log(Log.WARN, TAG, "Account chooser result not valid, resultCode=" + resultCode);
                }
                break;
            case Constants.REQUEST_AUTHORIZATION:
                // The user has granted Gmail consent, so the test send is repeated.
                if (resultCode == RESULT_OK)
                {
                    sendTest();
                }
                break;
            case Constants.REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK)
                {
                    showMessage(getString(R.string.missing_play_services), null);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainFragment mainFragment = getMainFragment();
        if (mainFragment == null)
        {
            return;
        }
        // Only the first grant result is read. An empty array, as from an interrupted request,
        // counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode)
        {
            case Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
                if (granted)
                {
                    mainFragment.readStoragePermissionGranted();
                }
                else
                {
                    mainFragment.readStoragePermissionNotGranted();
                }
                break;
            case Constants.REQUEST_PERMISSION_GET_ACCOUNTS:
                if (granted)
                {
                    mainFragment.getAccountsPermissionGranted();
                }
                else
                {
                    mainFragment.getAccountsPermissionNotGranted();
                }
                break;
        }
    }

    /**
     * Goes to the screen shown now; a drop from premium to no premium also resets it.
     */
    @Override
    protected void premiumPurchaseStatusUpdated(boolean isPremiumPurchased)
    {
        // Examples: true then false is a consumption; null then false or true then true is not.
        boolean consumed = premiumPurchased != null && premiumPurchased && !isPremiumPurchased;
        premiumPurchased = isPremiumPurchased;

        // Only the fragment now in the container is told; screens sitting on the back stack are
        // not.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof PremiumDependentFragment)
        {
            PremiumDependentFragment premiumDependentFragment = (PremiumDependentFragment) fragment;
            premiumDependentFragment.premiumPurchaseStatusUpdated(isPremiumPurchased, this);
            if (consumed)
            {
                premiumDependentFragment.premiumConsumed(this);
            }
        }
    }

    @Override
    protected void purchaseFailed()
    {
        showMessage(getString(R.string.string_error_purchasing), null);
    }

    @Override
    protected void setWaitScreen(boolean show)
    {
        // The progress view is shown or hidden in place of a separate waiting screen.
        findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports the test email's outcome; a success marks the account as tested.
     */
    public class AsyncSendObserver implements AsyncSendEmailTask.Observer
    {
        private String accountName;

        void setAccountName(String accountName)
        {
            this.accountName = accountName;
        }

        @Override
        public void sendSucceeded()
        {
            // Records that this account has sent a test successfully.
            new MyPreferenceManager(MainActivity.this).setAccountTestedSuccessfully(accountName);
            showMessage(getString(R.string.inboxed), null);
        }

        @Override
        public void handleUserRecoverableAuthIoException(UserRecoverableAuthIOException e)
        {
            // Opens the consent screen; its result comes back as REQUEST_AUTHORIZATION, which
            // repeats the test send.
            startActivityForResult(e.getIntent(), Constants.REQUEST_AUTHORIZATION);
        }

        @Override
        public void reselectAccount()
        {
            showMessage(getString(R.string.error_please_reselect_account), null);
        }

        @Override
        public void noInternet()
        {
            showMessage(getString(R.string.no_internet), null);
        }

        @Override
        public void generalError()
        {
            showMessage(getString(R.string.failed_verifying), null);
        }

        @Override
        public void googlePlayServicesUnavailable()
        {
            showMessage(getString(R.string.missing_play_services), null);
        }

        @Override
        public void tryAgainLater()
        {
            showMessage(getString(R.string.error_please_retry), null);
        }

        @Override
        public void nonGmailAccount()
        {
            showMessage(getString(R.string.error_non_gmail_account_select_another), null);
        }

        @Override
        public void fileNotFound()
        {
            // A missing file shows the same message as a general error.
            generalError();
        }

        @Override
        public void powerSavingOn()
        {
            showMessage(getString(R.string.error_power_saving_on), null);
        }
    }
}
