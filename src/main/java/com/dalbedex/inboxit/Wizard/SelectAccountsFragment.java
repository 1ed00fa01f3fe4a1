/*
 * Wizard page where the user picks a Google account and verifies it by sending a test email.
 * onCreateView loads the preference keys and any stored account; the button either offers to
 * resolve Play Services or starts the account picker, whose result reaches the activity under
 * REQUEST_ACCOUNT_PICKER, and accountSelected takes the chosen account. accountSelected stores the
 * choice and then either sends the test through AsyncSendEmailTask, with the hosting
 * WelcomeActivity as listener, or offers a verify button. sendSucceeded and stopProgressBar are
 * public so the page can be updated after the send. The step counts as done once Play Services is
 * present and the stored account is marked tested.
 */
package com.dalbedex.inboxit.Wizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.dalbedex.inboxit.AsyncSendEmailTask;
import com.dalbedex.inboxit.Constants;
import com.dalbedex.inboxit.EmailData;
import com.dalbedex.inboxit.Helper.ShareMetadata;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.MyPreferenceManager;
import com.dalbedex.inboxit.R;

import java.util.Arrays;
import java.util.Calendar;

public class SelectAccountsFragment extends Fragment {
    private static final String TAG = SelectAccountsFragment.class.getSimpleName();

    /**
     * Filled in onCreateView and null until then; accountSelected writes under these keys, so
     * onCreateView must have run first.
     */
    private String selectedAccountPrefKey;
    private String recipientPrefKey;
    /**
     * Read by sendTest and sendSucceeded; only accountSelected sets it, so a send before any
     * selection passes null.
     */
    private String selectedAccount;

    /**
     * Overlay shown while the test email is sent; null until onCreateView finds it.
     */
    private FrameLayout progressBarHolder;

    public SelectAccountsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.wizard_select_account, container, false);

        // When the fragment is not attached, the bare layout is returned without keys or a click
        // handler, so the button does nothing.
        final FragmentActivity activity = getActivity();
        if (activity == null){
            Logger.logAsNonFatalException(getContext(),TAG,"null activity in onCreateView()");
            return view;
        }

        selectedAccountPrefKey = getString(R.string.pref_selected_account_key);
        recipientPrefKey = getString(R.string.pref_recipient_key);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Local variable that shadows the field; the field is filled only when accountSelected
        // runs below.
        String selectedAccount = sharedPreferences.getString(selectedAccountPrefKey, null);

        progressBarHolder = view.findViewById(R.id.progressBarHolder);

        Button selectAccountButton = view.findViewById(R.id.wizardSelectAccount);
        selectAccountButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            Logger.logAsNonFatalException(getContext(), TAG, "null activity on create selectAccountFragment");
                            return;
                        }
                        if (!isGooglePlayServicesAvailable(activity)) {
                            acquireGooglePlayServices(activity);
                        }
                        else {
                            GoogleAccountCredential googleAccountCredential = getGoogleAccountCredential(activity);
                            // Started from the activity, not the fragment, so the picked account
                            // comes back to the activity's onActivityResult under
                            // REQUEST_ACCOUNT_PICKER.
                            activity.startActivityForResult(googleAccountCredential.newChooseAccountIntent(), Constants.REQUEST_ACCOUNT_PICKER);
                        }
                    }
                });

        // A stored account restores the selected state; passing the freshly inflated view marks
        // this as a restore, so no test is sent automatically.
        if (selectedAccount != null) {
            accountSelected(selectedAccount, activity,view);
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Logger.log(Log.INFO,TAG, "fragment shown");
        }
        else {
            Logger.log(Log.INFO,TAG, "fragment hidden");
        }
    }

    private GoogleAccountCredential getGoogleAccountCredential(Context context) {
        // Only the Gmail compose scope is requested, and the credential is given an exponential
        // back-off.
        String scopes[] = { "https://www.googleapis.com/auth/gmail.compose" };
        return GoogleAccountCredential.usingOAuth2(context.getApplicationContext(), Arrays.asList(scopes))
                .setBackOff(new ExponentialBackOff());
    }

    /**
     * Checks run in order and stop at the first failure: with Play Services present and an account
     * stored but never tested, the result is false. It becomes true once sendSucceeded records
     * that account.
     */
    public static boolean isDone(Context context) {
        if (!isGooglePlayServicesAvailable(context)) { return false; }

        String selectedAccount = getSelectedAccount(context);
        if(selectedAccount == null) { return false; }

        return isTestSentSuccessfully(selectedAccount, context);
    }

    public static String getSelectedAccount(Context context) {
        String selectedAccountPrefKey = context.getString(R.string.pref_selected_account_key);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(selectedAccountPrefKey, null);
    }

    public static boolean isTestSentSuccessfully(String selectedAccount, Context context) {
        MyPreferenceManager prefs = new MyPreferenceManager(context);
        return prefs.isAccountTested(selectedAccount);
    }

    /**
     * prevView tells the two callers apart: null for a fresh pick, the new view for a restore from
     * onCreateView.
     */
    public void accountSelected(String selectedAccount, Context context, View prevView) {
        Logger.setUserId(selectedAccount);
        Logger.log(Log.INFO,TAG,"Account selected, account=" + selectedAccount);
        this.selectedAccount = selectedAccount;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Saved before the view check, so the choice persists even when the page has no view.
        editor.putString(selectedAccountPrefKey, selectedAccount);
        // On a fresh selection the recipient defaults to the sender, so the test mail lands in the
        // selected account's own inbox. A restored selection keeps the recipient the user set.
        if (prevView == null) { editor.putString(recipientPrefKey,selectedAccount); }
        editor.apply();

        // Captured before prevView is replaced by getView(), because after that the two paths
        // could no longer be told apart.
        boolean hasPrevView = prevView != null;

        if(prevView == null) { prevView = getView(); }
        if(prevView == null){
            Logger.logAsNonFatalException(context, TAG, "accountSelected | view is null");
            return;
        }

        Button selectAccountButton = prevView.findViewById(R.id.wizardSelectAccount);
        // Disabled on both paths; on a restore, enableVerifyButton enables it again with a new
        // label and handler.
        selectAccountButton.setEnabled(false);

        TextView resultText = prevView.findViewById(R.id.wizardSelectAccountDesc);
        resultText.setText(selectedAccount);

        // A fresh selection is verified right away; a restored one only offers the verify button
        if (!hasPrevView){
            sendTest();
        }
        else {
            enableVerifyButton(prevView);
        }
    }

    /**
     * Saves the tested flag first, so isDone() holds for this account even when the view is gone
     * and the button cannot be updated.
     */
    public void sendSucceeded( Context context) {
        MyPreferenceManager prefs = new MyPreferenceManager(context);
        prefs.setAccountTestedSuccessfully(selectedAccount);

        View view = getView();

        if(view == null) {
            Logger.logAsNonFatalException(context, TAG, "sendSucceeded | view is null");
            return;
        }

        Button selectAccountButton = view.findViewById(R.id.wizardSelectAccount);
        // The done label and disabled state close the step on screen.
        selectAccountButton.setText(R.string.done);
        selectAccountButton.setEnabled(false);
    }

    public void stopProgressBar() {
        // Does nothing before onCreateView has found the overlay.
        if(progressBarHolder != null) progressBarHolder.setVisibility(View.GONE);
    }

    /**
     * Turns the picker button into a verify button: its click handler is replaced, so a click
     * sends another test instead of opening the picker.
     */
    public void enableVerifyButton(View currentView) {
        if(currentView == null) { currentView = getView(); }
        if(currentView == null) {
            Logger.logAsNonFatalException(getContext(), TAG, "enableVerifyButton | view is null");
            return;
        }

        Button selectAccountButton = currentView.findViewById(R.id.wizardSelectAccount);
        selectAccountButton.setText(R.string.verify);
        selectAccountButton.setVisibility(View.VISIBLE);
        selectAccountButton.setEnabled(true);
        selectAccountButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        sendTest();
                    }
                });
    }

    /**
     * Any status other than SUCCESS, including ones the user could fix, counts as unavailable.
     */
    private static boolean isGooglePlayServicesAvailable(Context context) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Statuses the user cannot resolve show no dialog, so the click has no visible effect.
     */
    private void acquireGooglePlayServices(Activity activity) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (googleApiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode, activity);
        }
    }

    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode, Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // The dialog reports its outcome to the activity under REQUEST_GOOGLE_PLAY_SERVICES.
        final Dialog dialog = googleApiAvailability.getErrorDialog(activity, connectionStatusCode, Constants.REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Requires a WelcomeActivity host, because that activity is also the listener for the send;
     * any other host gets a retry toast and no send.
     */
    void sendTest() {
        // Records in the logger which screen started the send.
        Logger.setCustomKey("trigger",TAG);
        FragmentActivity activity = getActivity();
        if (!(activity instanceof WelcomeActivity)){
            if (activity != null) {
                Logger.logAsNonFatalException(getContext(), TAG, "expected WelcomeActivity, activity=" + activity.toString());
                Toast.makeText(activity, R.string.error_please_retry, Toast.LENGTH_SHORT).show();

            }
            else {
                Logger.logAsNonFatalException(getContext(), TAG, "null activity on selectAccountsFragment.sendTest");
            }
            return;
        }
        Toast.makeText(activity,R.string.verifying,Toast.LENGTH_SHORT).show();

        EmailData emailData = EmailData.genTestEmailData(selectedAccount, activity);
        Logger.log(Log.INFO,TAG,"Sending test from wizard, account=" + selectedAccount);

        MyPreferenceManager prefManager = new MyPreferenceManager(activity);
        boolean useHtml = prefManager.isUseHtmlEmails();
        boolean getPreview = prefManager.isGetUrlPreview();
        boolean showLogo = prefManager.isShowInboxitLogo();
        // The selected account goes in both of the first two positions, along with the current
        // time in milliseconds and the user's HTML, preview and logo settings.
        ShareMetadata metadata = new ShareMetadata(selectedAccount, selectedAccount,null, Calendar.getInstance().getTimeInMillis(),useHtml, getPreview, showLogo, Constants.INVALID_START_ID);

        WelcomeActivity listener = (WelcomeActivity)activity;
        // Shown before the task starts, so the overlay covers the whole send; this relies on
        // onCreateView having set progressBarHolder.
        progressBarHolder.setVisibility(View.VISIBLE);
        AsyncSendEmailTask task = new AsyncSendEmailTask(activity, emailData, metadata, listener, null);
        task.execute();
    }
}
