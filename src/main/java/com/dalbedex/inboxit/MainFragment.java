/*
 * Builds the main settings screen from an XML preference resource and attaches listeners whose
 * behavior depends on whether premium is purchased. The premium state is read when the screen is
 * created, and MainActivity can push later changes through premiumPurchaseStatusUpdated and
 * premiumConsumed. When premium is missing, the premium-only controls start a purchase through
 * MainActivity and veto their own change. purchaseInitiator remembers which switch started the
 * purchase so the next premium refresh can turn that switch on. Switches that need the
 * draw-over-other-apps permission open a system settings screen, and
 * drawOverLayersPermissionResult later checks the switch that asked; the read-storage and
 * get-accounts switches are removed once granted, and the permissions category hides when both are
 * gone. The chosen account and recipient are cached in fields, shown as summaries and saved
 * through MyPreferenceManager; sendTest uses them to send a test email in the background.
 */
package com.dalbedex.inboxit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.dalbedex.inboxit.Billing.PremiumBillingHelper;
import com.dalbedex.inboxit.Helper.ShareMetadata;
import com.dalbedex.inboxit.Helper.Utils;
import com.dalbedex.inboxit.Logger.Logger;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Implements MainActivity.PremiumDependentFragment so the activity can push premium status changes
 * and premium consumption into this fragment after it has been created.
 */
public class MainFragment extends PreferenceFragmentCompat
        implements MainActivity.PremiumDependentFragment
{
    private static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Records which premium control started the purchase flow, so that a later premium refresh can
     * enable that control as the user asked; NONE means nothing is pending.
     */
    enum PurchaseInitiator
    {
        NONE,
        LABELS_SWITCH,
        OPTIONAL_TITLE,
    }

    /**
     * Cached account name; when it is null or empty, sendTest stops and asks the user to select an
     * account.
     */
    private String selectedAccount;
    /**
     * Cached recipient; accountSelected replaces it when it is null or equal to the previous
     * account, so it follows the account until a custom address is set.
     */
    private String selectedRecipient;
    /**
     * Assigned only in onCreatePreferences; the methods below build their own local
     * MyPreferenceManager instances instead of reading this field.
     */
    MyPreferenceManager preferenceManager;
    /**
     * Starts as null rather than NONE; the comparisons against LABELS_SWITCH and OPTIONAL_TITLE
     * simply fail until a purchase flow sets it.
     */
    private PurchaseInitiator purchaseInitiator;
    /**
     * Both flags start true and turn false as each permission switch is removed;
     * shouldShowPermissionPreferenceCategory keeps the category visible while either is still
     * true.
     */
    private boolean preferenceReadStorageShown = true;
    private boolean preferenceGetAccountsShown = true;

    @Override
    public void premiumPurchaseStatusUpdated(boolean premiumPurchased, MainActivity activity)
    {
        // Re-runs every premium-dependent initializer so that titles, edit dialogs and listeners
        // all switch between purchase mode and normal mode together.
        initPremiumDependentPreferences(premiumPurchased, activity);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Must run first, because every findPreference lookup below depends on the inflated
        // preference hierarchy.
        setPreferencesFromResource(R.xml.pref_general, rootKey);
        setHasOptionsMenu(true);

        FragmentActivity activity = getActivity();

        // The instanceof test is also false when the activity is null; in that case the screen is
        // left without listeners and preferenceManager stays null.
        if (!(activity instanceof MainActivity))
        {
            Logger.logAsNonFatalException(getContext(), TAG, "null activity, MainFragment::onCreatePreferences");
            return;
        }

        MainActivity mainActivity = ((MainActivity)activity);


        // Premium state is read only once here; later changes arrive through
        // premiumPurchaseStatusUpdated.
        boolean premiumPurchased = new PremiumBillingHelper(mainActivity).isPremiumPurchased();

        preferenceManager = new MyPreferenceManager(mainActivity);

        // Must run before the summary and premium initializers, since they read selectedAccount
        // and selectedRecipient.
        initMembersFromPreferenceManager(preferenceManager);
        initSelectedAccountPreference(preferenceManager);
        initScheduledRemindersPreference(mainActivity);
        initReadPermissionsPreference(mainActivity);
        initGetAccountsPermissionPreference(mainActivity);
        initPremiumDependentPreferences(premiumPurchased, mainActivity);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Logger.log(Log.INFO, TAG, "Showing " + MainFragment.class.getSimpleName());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Logger.log(Log.INFO, TAG, "Stopping " + MainFragment.class.getSimpleName());
    }

    private void initMembersFromPreferenceManager(MyPreferenceManager preferenceManager)
    {
        selectedAccount = preferenceManager.getAccountName();
        selectedRecipient = preferenceManager.getRecipient();
    }

    private void initScheduledRemindersPreference(final MainActivity activity)
    {
        // Clicking this row swaps in ScheduledRemindersFragment through the activity; returning
        // true marks the click as handled.
        Preference scheduledRemindersOption = findPreference(getString(R.string.pref_scheduled_reminders_key));
        scheduledRemindersOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                activity.replaceFragment(ScheduledRemindersFragment.class, true);
                return true;
            }
        });
    }

    /**
     * The labels row is a SwitchPlusClickPreference, so toggling the switch and clicking the rest
     * of the row are separate callbacks. With premium, turning the switch on requires the draw
     * permission and a row click opens the labels screen; without premium, both actions start a
     * purchase and the switch stays off.
     */
    private void initLabelsPreference(final MainActivity activity, boolean isPurchased)
    {
        final SwitchPlusClickPreference labelPreference = (SwitchPlusClickPreference) findPreference(getString(R.string.pref_labels_key));

        if (isPurchased)
        {
            MyPreferenceManager preferenceManager = new MyPreferenceManager(activity);

            labelPreference.setTitle(R.string.pref_labels_title);
            labelPreference.setSwitchClickListener(new SwitchPlusClickPreference.SwitchPlusClickListener()
            {
                @Override
                public boolean onCheckedChanged(SwitchCompat switchCompat, boolean isChecked)
                {
                    // Turning labels off is always accepted and needs no permission.
                    if (!isChecked)
                    {
                        // switch off
                        return true;
                    }

                    // Label is not enabled, get draw overlays permission
                    if (!checkAndAskForDrawingPermissions(activity, Constants.REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_LABELS))
                    {
                        // Returning false keeps the switch off; if the permission is granted
                        // later, drawOverLayersPermissionResult turns it on.
                        Logger.d(TAG, "Gmail labels enabled but no drawing permissions, disabling");
                        return false;
                    }

                    // Opens the labels screen only while a purchase started from this switch is
                    // still pending; an ordinary toggle just enables the switch.
                    if (purchaseInitiator == PurchaseInitiator.LABELS_SWITCH)
                    {
                        // Switch was pressed, open labels fragment
                        activity.replaceFragment(LabelsFragment.class, true);
                    }
                    return true;
                }

                @Override
                public void onClick(View view)
                {
                    // Summary is selected, open labels fragment
                    activity.replaceFragment(LabelsFragment.class, true);
                }
            });

            // After a purchase that was started from the labels switch, this refresh turns the
            // switch on and clears the pending marker so that it happens only once.
            if (purchaseInitiator == PurchaseInitiator.LABELS_SWITCH)
            {
                labelPreference.setChecked(true);
                purchaseInitiator = PurchaseInitiator.NONE;
            }
        }
        else
        {
            labelPreference.setTitle(R.string.pref_labels_title_no_premium);
            // Without premium the switch is forced off, whatever value was stored before.
            labelPreference.setChecked(false);

            labelPreference.setSwitchClickListener(new SwitchPlusClickPreference.SwitchPlusClickListener()
            {
                @Override
                public boolean onCheckedChanged(SwitchCompat switchCompat, boolean isChecked)
                {
                    // Unchecking changes nothing, so it is passed through.
                    if (!isChecked)
                    {
                        // Not checked, unchanged
                        return true;
                    }

                    // User checked, start purchase flow
                    purchaseInitiator = PurchaseInitiator.LABELS_SWITCH;
                    startPurchaseFlow("main_screen_labels_button", activity);
                    // Returning false vetoes the check, so the switch stays off until a premium
                    // refresh turns it on through purchaseInitiator.
                    return false;
                }

                @Override
                public void onClick(View view)
                {
                    // Summary is clicked, start purchase flow
                    purchaseInitiator = PurchaseInitiator.LABELS_SWITCH;
                    // A row click also marks the labels switch as the initiator, so the switch
                    // ends up checked once the purchase completes.
                    startPurchaseFlow("main_screen_labels_button", activity);
                }
            });
        }
    }

    /**
     * Returns the current grant state. When the permission is missing, it tells MainActivity which
     * request code it is waiting for, starts the system permission screen for a result from this
     * fragment, shows a toast, and returns false so the caller vetoes its switch. The request code
     * tells drawOverLayersPermissionResult which switch to check afterwards.
     */
    private boolean checkAndAskForDrawingPermissions(MainActivity activity, int requestCode)
    {
        boolean isDrawOverLayerPermissionGranted = Utils.checkDrawOverLayersPermission(activity);

        if (!isDrawOverLayerPermissionGranted)
        {
            // Draw permission is not granted, ask for permissions
            Intent drawPermissionIntent = Utils.createDrawOverLayersPermissionIntent(activity);
            activity.markWaitingForSettingsResult(requestCode);
            startActivityForResult(drawPermissionIntent, requestCode);

            String message = activity.getString(R.string.grant_permission);
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }

        return isDrawOverLayerPermissionGranted;
    }

    /**
     * When the permission is refused, it only logs and the switch stays off. When it is granted,
     * it checks the switch matching the request code; unknown codes match no case and do nothing.
     */
    void drawOverLayersPermissionResult(boolean isGranted, MainActivity activity, int requestCode)
    {
        if (!isGranted)
        {
            Logger.log(Log.WARN, TAG, "User didn't grant draw permission");
            return;
        }

        switch (requestCode)
        {
            case Constants.REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_LABELS:
            {
                SwitchPlusClickPreference labelPreference = (SwitchPlusClickPreference) findPreference(getString(R.string.pref_labels_key));
                labelPreference.setChecked(true);

                MyPreferenceManager preferenceManager = new MyPreferenceManager(activity);
                // Opens the labels screen only when no label is configured yet, so that enabling
                // labels leads straight to setting one up.
                if (!preferenceManager.isAnyLabelConfigured())
                {
                    activity.replaceFragment(LabelsFragment.class, true);
                }
                break;
            }
            case Constants.REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_OPTIONAL_TITLE:
            {
                SwitchPreference optionalTitlePreference = (SwitchPreference) findPreference(getString(R.string.pref_enable_optional_title_key));
                optionalTitlePreference.setChecked(true);
                break;
            }
        }

    }

    /**
     * The source string tells MainActivity.purchasePremium which control started the purchase, for
     * example "main_screen_labels_button".
     */
    private void startPurchaseFlow(String source, MainActivity activity)
    {
        activity.purchasePremium(source);
    }

    private void updateRecipientSummary(String recipient)
    {
        // A null or empty recipient leaves the current summary untouched, so a default description
        // stays in place.
        if (recipient != null && !recipient.isEmpty())
        {
            Preference recipientPrefernce = findPreference(getString(R.string.pref_recipient_key));
            recipientPrefernce.setSummary(recipient);
        }
    }

    private void updateAccountNameSummary(String accountName)
    {
        // Same rule as the recipient summary: a null or empty name leaves the summary unchanged.
        if (accountName != null && !accountName.isEmpty())
        {
            Preference selectedAccountPreference = findPreference(getString(R.string.pref_selected_account_key));
            selectedAccountPreference.setSummary(accountName);
        }
    }

    /**
     * If the permission is already granted, the switch is removed immediately. Otherwise each
     * change request asks for READ_EXTERNAL_STORAGE and returns false, so the switch never flips
     * by itself; readStoragePermissionGranted or readStoragePermissionNotGranted settles it once
     * the result is handled.
     */
    private void initReadPermissionsPreference(final Activity activity)
    {
        if (isReadStoragePermissionGranted(activity))
        {
            readStoragePermissionGranted();
        }
        else
        {
            SwitchPreference readStoragePermissionPref = (SwitchPreference) findPreference(getString(R.string.pref_read_storage_permission_key));
            readStoragePermissionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // Ask for READ_EXTERNAL_STORAGE permission
                    FragmentActivity activity = getActivity();
                    if (activity == null)
                    {
                        Logger.logAsNonFatalException(getContext(), TAG, "null activity, MainFragment::initReadPermissionsPreference");
                        return false;
                    }

                    // The permission result is delivered to the activity's
                    // onRequestPermissionsResult under REQUEST_PERMISSION_READ_EXTERNAL_STORAGE.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                    return false;
                }
            });
        }
    }

    /**
     * Removes the read-storage switch, clears its flag, and hides the permissions category if the
     * get-accounts switch is also gone.
     */
    void readStoragePermissionGranted()
    {
        // Remove preference
        Preference readStoragePermissionPref = findPreference(getString(R.string.pref_read_storage_permission_key));
        PreferenceCategory permissionsCategory = (PreferenceCategory) findPreference(getString(R.string.pref_category_permissions_key));

        permissionsCategory.removePreference(readStoragePermissionPref);
        preferenceReadStorageShown = false;
        permissionsCategory.setVisible(shouldShowPermissionPreferenceCategory());
    }

    /**
     * Resets the switch to off after a refusal, since it may have been toggled on visually.
     */
    void readStoragePermissionNotGranted()
    {
        SwitchPreference readStoragePermissionPref = (SwitchPreference) findPreference(getString(R.string.pref_read_storage_permission_key));
        readStoragePermissionPref.setChecked(false);
    }

    /**
     * When GET_ACCOUNTS is missing, a message appears as soon as the screen is built, and its OK
     * button requests the permission; the switch offers the same request later. When the
     * permission is granted, the switch is removed right away.
     */
    private void initGetAccountsPermissionPreference(final Activity activity)
    {
        if (isGetAccountsPermissionGranted(activity))
        {
            getAccountsPermissionGranted();
        }
        else
        {
            String permissionRequestDialogMessage = getString(R.string.missing_get_accounts_permission);
            int dialogButtonTextId = android.R.string.ok;
            MainActivity.ClickListenerBundle positiveButtonClickListenerBundle =
                    new MainActivity.ClickListenerBundle(dialogButtonTextId, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Handle the positive button click, do permissions request
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, Constants.REQUEST_PERMISSION_GET_ACCOUNTS);
                        }
                    });

            // showMessage shows this through MainActivity's dialog with the OK button, or falls
            // back to a toast that has no button.
            showMessage(permissionRequestDialogMessage, positiveButtonClickListenerBundle);

            SwitchPreference getAccountsPermissionPref = (SwitchPreference) findPreference(getString(R.string.pref_get_accounts_permission_key));
            getAccountsPermissionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    FragmentActivity activity = getActivity();
                    if (activity == null)
                    {
                        Logger.logAsNonFatalException(getContext(), TAG, "null activity, MainFragment::initGetAccountsPermissionPreference");
                        return false;
                    }

                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, Constants.REQUEST_PERMISSION_GET_ACCOUNTS);
                    // Returns false so the switch only changes through
                    // getAccountsPermissionGranted or getAccountsPermissionNotGranted.
                    return false;
                }
            });
        }
    }

    /**
     * Returns without touching the flag if the category can't be found. A missing switch, for
     * example one already removed, is skipped, but the flag is still cleared and the category
     * visibility is recomputed.
     */
    void getAccountsPermissionGranted()
    {
        Preference getAccountsPermissionPref = findPreference(getString(R.string.pref_get_accounts_permission_key));
        PreferenceCategory permissionsCategory = (PreferenceCategory) findPreference(getString(R.string.pref_category_permissions_key));

        if (permissionsCategory == null)
        {
            return;
        }

        if (getAccountsPermissionPref != null)
        {
            permissionsCategory.removePreference(getAccountsPermissionPref);
        }

        preferenceGetAccountsShown = false;
        permissionsCategory.setVisible(shouldShowPermissionPreferenceCategory());
    }

    /**
     * Example: read storage granted but get-accounts still shown gives false || true, so the
     * category stays visible; it hides only when both are false.
     */
    private boolean shouldShowPermissionPreferenceCategory()
    {
        return preferenceReadStorageShown || preferenceGetAccountsShown;
    }

    void getAccountsPermissionNotGranted()
    {
        SwitchPreference getAccountsPermissionPref = (SwitchPreference) findPreference(getString(R.string.pref_get_accounts_permission_key));
        getAccountsPermissionPref.setChecked(false);
    }

    private boolean isReadStoragePermissionGranted(Activity activity)
    {
        // Both checks use the application context, so they do not depend on the activity instance.
        return Utils.checkReadStoragePermission(activity.getApplicationContext());
    }

    private boolean isGetAccountsPermissionGranted(Activity activity)
    {
        return Utils.checkGetAccountsPermission(activity.getApplicationContext());
    }

    /**
     * Saves the new account, updates its summary, and sets it as the logger user id. The recipient
     * follows the account when it was null or equal to the old account. Example: account and
     * recipient a@x, new account b@x, so the recipient becomes b@x; a custom recipient c@y is kept
     * as is.
     */
    void accountSelected(String accountName, Context context)
    {
        // Captured before selectedAccount is overwritten, because the recipient comparison below
        // needs the old value.
        String previousAccountName = selectedAccount;
        Logger.setUserId(accountName);
        Logger.log(Log.INFO, TAG, "Account selected");
        selectedAccount = accountName;
        updateAccountNameSummary(accountName);
        MyPreferenceManager preferenceManager = new MyPreferenceManager(context);
        preferenceManager.setAccountName(accountName);

        // set recipient to new account name if it's the same as the old account name
        if (selectedRecipient == null || selectedRecipient.equals(previousAccountName))
        {
            selectedRecipient = selectedAccount;
            updateRecipientSummary(selectedRecipient);
            preferenceManager.setRecipient(selectedRecipient);
            Logger.log(Log.INFO, TAG, "Set recipient to same as account=" + selectedRecipient);
        }
        else
        {
            Logger.log(Log.INFO, TAG, "Recipient is different, not changing, recipient=" + selectedRecipient);
        }
    }


    /**
     * A click either offers the Play Services resolution dialog or launches the account chooser;
     * the chooser result goes to the activity under REQUEST_ACCOUNT_PICKER.
     */
    private void initSelectedAccountPreference(MyPreferenceManager preferenceManager)
    {
        updateAccountNameSummary(selectedAccount);
        Preference accountOption = findPreference(getString(R.string.pref_selected_account_key));
        accountOption.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Activity activity = getActivity();
                if (activity == null)
                {
                    Logger.logAsNonFatalException(getContext(), TAG, "null activity, MainFragment::initSelectedAccountPreference");
                    return true;
                }

                if (!isGooglePlayServicesAvailable(activity))
                {
                    // If Play Services is missing or unusable, a dialog appears only for errors
                    // the user can resolve; otherwise the click has no visible effect.
                    acquireGooglePlayServices(activity);
                }
                else
                {
                    // The credential asks for the Gmail compose OAuth scope with exponential
                    // backoff; here it only builds the chooser intent.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity,
                            Arrays.asList(new String[]{"https://www.googleapis.com/auth/gmail.compose"}))
                            .setBackOff(new ExponentialBackOff());

                    // Preselects the current account in the chooser; this is null when no account
                    // has been chosen yet.
                    credential.setSelectedAccountName(selectedAccount);

                    // Started from the activity rather than the fragment, so the result arrives in
                    // the activity's onActivityResult.
                    activity.startActivityForResult(credential.newChooseAccountIntent(), Constants.REQUEST_ACCOUNT_PICKER);
                }
                return true;
            }
        });
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other status, such as missing, outdated or
     * disabled, gives false.
     */
    private boolean isGooglePlayServicesAvailable(Context context)
    {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(context);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void acquireGooglePlayServices(Activity activity)
    {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(activity);
        // Errors the user cannot resolve are ignored without any message.
        if (apiAvailability.isUserResolvableError(connectionStatusCode))
        {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode, activity);
        }
    }

    private void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode, Activity activity)
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog's resolution result comes back to the activity under
        // REQUEST_GOOGLE_PLAY_SERVICES.
        Dialog dialog = apiAvailability.getErrorDialog(
                activity,
                connectionStatusCode,
                Constants.REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Checks the account first and then the recipient; if either is empty, it shows a message and
     * stops. Otherwise it builds metadata from the saved email settings and the current time,
     * creates test email data for the account, shows a toast, and runs AsyncSendEmailTask, which
     * reports to asyncSendObserver.
     */
    void sendTest(MainActivity activity, MainActivity.AsyncSendObserver asyncSendObserver)
    {
        // Tags crash reports with this fragment as the trigger of the send.
        Logger.setCustomKey("trigger", TAG);

        if (TextUtils.isEmpty(selectedAccount))
        {
            String message = getString(R.string.please_select_account);
            showMessage(message, null);
            return;
        }

        if (TextUtils.isEmpty(selectedRecipient))
        {
            String message = getString(R.string.please_select_recipient);
            showMessage(message, null);
            return;
        }

        MyPreferenceManager preferenceManager = new MyPreferenceManager(activity);
        // The HTML, URL preview and logo flags come from the saved settings, so the test email
        // matches what a real share would send.
        boolean isHtml = preferenceManager.isUseHtmlEmails();
        boolean isUsePreview = preferenceManager.isGetUrlPreview();
        boolean isShowLogoInEmail = preferenceManager.isShowInboxitLogo();

        ShareMetadata metadata = new ShareMetadata(selectedAccount, selectedRecipient,
                null,
                Calendar.getInstance().getTimeInMillis(), isHtml, isUsePreview, isShowLogoInEmail, Constants.INVALID_START_ID);
        EmailData emailData = EmailData.genTestEmailData(selectedAccount, activity);

        String message = activity.getString(R.string.validating);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

        // The observer is given the account before the task starts, so it is already set when
        // results arrive.
        asyncSendObserver.setAccountName(selectedAccount);

        new AsyncSendEmailTask(activity, emailData, metadata, asyncSendObserver, null).execute();
    }

    /**
     * Each initializer sets titles and replaces listeners, so calling this again with the opposite
     * state fully switches modes. It runs at creation, on premium status updates, and after
     * premium is consumed.
     */
    private void initPremiumDependentPreferences(boolean isPremiumPurchased, MainActivity activity)
    {
        initLabelsPreference(activity, isPremiumPurchased);
        initCustomRecipientPreference(activity, isPremiumPurchased);
        initPrefixPreference(activity, isPremiumPurchased);
        initOptionalTitlePreference(activity, isPremiumPurchased);
        initShowInboxitLogoPreference(activity, isPremiumPurchased);
    }

    /**
     * The summary shows the recipient, or the description text when none is set. With premium, the
     * edit dialog is enabled and new values are checked as email addresses; without premium, the
     * dialog is suppressed through MyEditTextPreference.setShowDialog(false) and a click starts a
     * purchase.
     */
    private void initCustomRecipientPreference(final MainActivity activity, boolean isPremiumPurchased)
    {
        final MyEditTextPreference customRecipientPreference = (MyEditTextPreference) findPreference(getString(R.string.pref_recipient_key));
        String summary;
        if (selectedRecipient == null || selectedRecipient.isEmpty())
        {
            summary = activity.getString(R.string.pref_recipient_desc);
        }
        else
        {
            summary = selectedRecipient;
        }

        customRecipientPreference.setSummary(summary);

        if (isPremiumPurchased)
        {
            customRecipientPreference.setShowDialog(true);
            customRecipientPreference.setTitle(R.string.pref_recipient_title);

            // Clears a purchase click listener that non-premium mode may have installed earlier.
            customRecipientPreference.setOnPreferenceClickListener(null);

            customRecipientPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    String newRecipient = ((String)newValue);
                    boolean isEmailValid = Utils.isEmailValid(newRecipient);
                    if (!isEmailValid)
                    {
                        /*
                            Email isn't valid, reject it and show a message.
                         */
                        Logger.log(Log.INFO, TAG, "Illegal recipient set by user, rejecting=" + newRecipient);
                        String invalidEmailMessage = getString(R.string.invalid_email_address);
                        showMessage(invalidEmailMessage, null);
                        // Returning false rejects the value, so the stored recipient keeps its
                        // previous value.
                        return false;
                    }

                    Logger.setCustomKey("recipient_name", newRecipient);
                    Logger.log(Log.INFO, TAG, "Recipient set by user=" + newRecipient);
                    // Only the field and the summary are updated here; returning true lets the
                    // preference framework save the new value.
                    selectedRecipient = newRecipient;
                    customRecipientPreference.setSummary(selectedRecipient);
                    return true;
                }
            });
        }
        else
        {
            customRecipientPreference.setTitle(R.string.pref_recipient_title_no_premium);
            customRecipientPreference.setShowDialog(false);

            customRecipientPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    startPurchaseFlow("main_screen_custom_recipient_button", activity);
                    return true;
                }
            });
        }
    }

    private void initPrefixPreference(final MainActivity activity, boolean isPremiumPurchased)
    {
        final MyEditTextPreference prefixPreference = (MyEditTextPreference) findPreference(getString(R.string.pref_subject_prefix_key));

        // This listener is set in both modes, but the edit dialog that produces changes only opens
        // with premium.
        prefixPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                prefixPreference.setSummary((String)newValue);
                return true;
            }
        });

        MyPreferenceManager preferenceManager = new MyPreferenceManager(activity);
        // The summary starts from the raw stored prefix.
        String prefix = preferenceManager.getSubjectPrefixRaw();
        prefixPreference.setSummary(prefix);

        if (isPremiumPurchased)
        {
            prefixPreference.setShowDialog(true);
            prefixPreference.setTitle(R.string.pref_subject_prefix_title);

            prefixPreference.setOnPreferenceClickListener(null);
        }
        else
        {
            prefixPreference.setTitle(R.string.pref_subject_prefix_title_no_premium);
            // Suppressing the dialog leaves the click listener below as the only reaction to a
            // click.
            prefixPreference.setShowDialog(false);

            prefixPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    startPurchaseFlow("main_screen_custom_prefix_button", activity);
                    return true;
                }
            });
        }
    }

    /**
     * With premium, turning the switch on needs the draw permission; if the permission is missing,
     * the change is vetoed and drawOverLayersPermissionResult checks the switch once the
     * permission is granted. Without premium, the switch is forced off, and turning it on starts a
     * purchase and is vetoed.
     */
    private void initOptionalTitlePreference(final MainActivity activity, boolean isPremiumPurchased)
    {
        final SwitchPreference optionalTitlePreference = (SwitchPreference) findPreference(getString(R.string.pref_enable_optional_title_key));

        if (isPremiumPurchased)
        {
            optionalTitlePreference.setTitle(R.string.pref_enable_optional_title_title);
            optionalTitlePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    if (!((boolean)newValue))
                    {
                        // Not checking, do nothing
                        return true;
                    }

                    // Need to get draw over layers permission, ask for it/
                    return checkAndAskForDrawingPermissions(activity, Constants.REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_OPTIONAL_TITLE);
                }
            });

            // After a purchase started from this switch, the switch is turned on once and the
            // pending marker is cleared.
            if (purchaseInitiator == PurchaseInitiator.OPTIONAL_TITLE)
            {
                purchaseInitiator = PurchaseInitiator.NONE;
                optionalTitlePreference.setChecked(true);
            }
        }
        else
        {
            optionalTitlePreference.setTitle(R.string.pref_enable_optional_title_title_no_premium);
            optionalTitlePreference.setChecked(false);

            optionalTitlePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    if (!((boolean)newValue))
                    {
                        // Not checked, do nothing
                        return true;
                    }

                    purchaseInitiator = PurchaseInitiator.OPTIONAL_TITLE;
                    startPurchaseFlow("main_screen_title_button", activity);
                    // Returning false keeps the switch off until a premium refresh checks it
                    // through purchaseInitiator.
                    return false;
                }
            });
        }
    }

    /**
     * With premium, the logo switch toggles freely. Without premium, it is forced on, and any
     * change starts a purchase and is vetoed, so the logo stays in emails.
     */
    private void initShowInboxitLogoPreference(final MainActivity activity, boolean isPremiumPurchased)
    {
        final SwitchPreference showInboxitLogoPreference = (SwitchPreference) findPreference(getString(R.string.pref_show_inboxit_logo_in_mail_key));
        if (isPremiumPurchased)
        {
            showInboxitLogoPreference.setTitle(R.string.pref_show_inboxit_logo_in_mail_title);
            // Clears the purchase change listener left over from the non-premium state.
            showInboxitLogoPreference.setOnPreferenceChangeListener(null);
        }
        else
        {
            showInboxitLogoPreference.setTitle(R.string.pref_show_inboxit_logo_in_mail_title_no_premium);
            showInboxitLogoPreference.setChecked(true);

            showInboxitLogoPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    startPurchaseFlow("main_screen_inboxit_logo_button", activity);
                    return false;
                }
            });
        }
    }

    /**
     * Resets the stored premium settings: the recipient becomes the account, the default subject
     * prefix is restored, labels and the optional title are turned off, and the logo is turned on.
     * It then rebuilds the controls in non-premium mode so the visible switches and summaries
     * match these values.
     */
    @Override
    public void premiumConsumed(MainActivity contextActivity)
    {
        // Premium was used, reset preferences
        selectedRecipient = selectedAccount;
        // MyPreferenceManager writes the stored values, while the re-initialization below updates
        // the widgets on screen.
        MyPreferenceManager preferenceManager = new MyPreferenceManager(contextActivity);
        preferenceManager.setRecipient(selectedRecipient);
        preferenceManager.setSubjectPrefix(getString(R.string.pref_subject_prefix_default));
        preferenceManager.setGmailLabelsEnabled(false);
        preferenceManager.setShowInboxitLogoInEmails(true);
        preferenceManager.setOptionalTitleEnabled(false);

        // Non-premium initialization also forces labels off, the optional title off and the logo
        // on, matching the values just saved.
        initPremiumDependentPreferences(false, contextActivity);

        initScheduledRemindersPreference(contextActivity);
    }

    /**
     * Inside MainActivity, the message appears in its dialog with the optional button; any other
     * activity shows a long toast and drops the button bundle.
     */
    private void showMessage(String message, MainActivity.ClickListenerBundle positiveButtonClickListenerBundle)
    {
        Activity activity = getActivity();
        if (activity instanceof MainActivity)
        {
            MainActivity mainActivity = ((MainActivity)activity);
            mainActivity.showMessage(message, positiveButtonClickListenerBundle);
        }
        else
        {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
