/*
 * Stores and reads the app's settings in the default SharedPreferences, using keys resolved from
 * string resources through the saved Context. Every setter writes through apply(), so the new
 * value is visible to getters at once while the disk write happens in the background. When a key
 * is absent, getters fall back to a fixed default (false or null) or to a boolean or string
 * resource. Tested-account flags are stored under the account name itself rather than a resource
 * key. The installation time is created lazily and persisted on its first read.
 */
package com.dalbedex.inboxit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dalbedex.inboxit.Logger.Logger;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nonnull;

public class MyPreferenceManager {
    private static final String TAG = MyPreferenceManager.class.getSimpleName();

    private SharedPreferences sp;
    /**
     * Kept to resolve preference keys and resource defaults on every call, so keys are never
     * cached in fields.
     */
    private Context context;

    public MyPreferenceManager(Context context) {
        this.context = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /* Has the wizard been completed*/
    public void setWizardCompleted(boolean completed) {
        Logger.log(Log.INFO, TAG, "Setting WizardCompleted: " + completed);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_completed_wizard_key), completed);
        // apply() updates the in-memory map before returning, so an immediate isWizardCompleted
        // call already sees the new value.
        editor.apply();
    }

    public boolean isWizardCompleted() {
        String key = context.getString(R.string.pref_completed_wizard_key);
        // Defaults to false, so a fresh install reports the wizard as not completed.
        return sp.getBoolean(key, false);
    }

    public void setAccountTestedSuccessfully(String accountName) {
        Logger.d(TAG, "Setting AccountTestedSuccessfully, accountName: " + accountName);
        // The account name itself is the key, so each tested account gets its own boolean entry
        // next to the other settings; nothing here ever writes false for it.
        sp.edit().putBoolean(accountName, true).apply();
    }

    public boolean isAccountTested(String accountName) {
        // Covers the case where getAccountName has nothing selected yet and returns null, which is
        // reported as untested.
        if (accountName == null) {
            return false;
        }
        return sp.getBoolean(accountName, false);
    }


    /* The account used by the logic */
    public String getAccountName() {
        // Null until an account is chosen, and again after resetAccountName.
        return sp.getString(context.getString(R.string.pref_selected_account_key), null);
    }

    public void setAccountName(String accountName) {
        Logger.d(TAG, "Setting AccountName, accountName: " + accountName);
        sp.edit().putString(context.getString(R.string.pref_selected_account_key), accountName).apply();
    }

    void resetAccountName() {
        // Removing the key, rather than storing a value, makes getAccountName fall back to its
        // null default.
        sp.edit().remove(context.getString(R.string.pref_selected_account_key)).apply();
    }

    /* The recipient of the system */
    String getRecipient() {
        // Null when no recipient has been stored or after resetRecipient.
        return sp.getString(context.getString(R.string.pref_recipient_key), null);
    }

    void setRecipient(@Nonnull String recipient) {
        Logger.d(TAG, "Setting Recipient, recipient: " + recipient);
        sp.edit().putString(context.getString(R.string.pref_recipient_key), recipient).apply();
    }

    void resetRecipient() {
        sp.edit().remove(context.getString(R.string.pref_recipient_key)).apply();
    }

    /* Is the user opted-in for getting the URL preview info */
    void setGetUrlPreview(boolean getPreview) {
        Logger.d(TAG, "Setting GetUrlPreview, getPreview: " + getPreview);
        sp.edit().putBoolean(context.getString(R.string.pref_get_web_preview_on_url_share_key), getPreview).apply();
    }

    public boolean isGetUrlPreview() {
        // The default is read from a bool resource on each call, so the resource decides until the
        // user stores a value.
        boolean defaultValue = context.getResources().getBoolean(R.bool.pref_get_web_preview_on_url_share_default);
        return sp.getBoolean(context.getString(R.string.pref_get_web_preview_on_url_share_key), defaultValue);
    }

    /* Should we show the inboxit logo at the bottom of an email.*/
    void setShowInboxitLogoInEmails(boolean showLogo) {
        Logger.d(TAG, "Setting ShowInboxitLogoInEmails, showLogo: " + showLogo);
        sp.edit().putBoolean(context.getString(R.string.pref_show_inboxit_logo_in_mail_key), showLogo).apply();
    }

    public boolean isShowInboxitLogo() {
        // Same pattern as isGetUrlPreview: the resource default applies only while the key is
        // absent.
        boolean defaultValue = context.getResources().getBoolean(R.bool.pref_show_inboxit_logo_in_mail_default);
        return sp.getBoolean(context.getString(R.string.pref_show_inboxit_logo_in_mail_key), defaultValue);
    }

    /* Send reminders as HTML or raw text */
    void setUseHtmlEmails(boolean useHtml) {
        Logger.d(TAG, "Setting UseHtmlEmails, useHtml: " + useHtml);
        sp.edit().putBoolean(context.getString(R.string.pref_send_html_emails_indication_key), useHtml).apply();
    }

    public boolean isUseHtmlEmails() {
        // Resource default applies until setUseHtmlEmails has been called.
        boolean defaultValue = context.getResources().getBoolean(R.bool.pref_send_html_emails_default);
        return sp.getBoolean(context.getString(R.string.pref_send_html_emails_indication_key), defaultValue);
    }


    /* The subject prefix to add on every message */
    String getSubjectPrefixRaw() {
        // Returns the stored text without the separator; the string-resource default is used while
        // the key is absent.
        return sp.getString(context.getString(R.string.pref_subject_prefix_key),
                context.getString(R.string.pref_subject_prefix_default));
    }

    String getSubjectPrefix() {
        String rawPrefix = getSubjectPrefixRaw();
        if (!rawPrefix.isEmpty()) {
            rawPrefix+=": ";
        }
        return rawPrefix;
    }

    void setSubjectPrefix(String prefix) {
        Logger.d(TAG, "Setting SubjectPrefix, prefix: " + prefix);
        // Store the bare prefix; getSubjectPrefix appends the ": " separator on read, so including
        // it here would double it.
        sp.edit().putString(context.getString(R.string.pref_subject_prefix_key), prefix).apply();
    }

    /* Marking or not to support Gmail labels */
    public void setGmailLabelsEnabled(boolean enabled) {
        Logger.d(TAG, "Setting GmailLabelEnabled, enabled: " + enabled);
        sp.edit().putBoolean(context.getString(R.string.pref_labels_key), enabled).apply();
    }
    boolean areGmailLabelsEnabled() {
        sp.contains(context.getString(R.string.pref_labels_key));
        // False until labels are explicitly enabled.
        return sp.getBoolean(context.getString(R.string.pref_labels_key), false);
    }

    /* Marking or not to support optional title */
    boolean isOptionalTitleEnabled() {
        // False unless setOptionalTitleEnabled stored true.
        return sp.getBoolean(context.getString(R.string.pref_enable_optional_title_key), false);
    }
    public void setOptionalTitleEnabled(boolean enabled) {
        sp.edit().putBoolean(context.getString(R.string.pref_enable_optional_title_key), enabled).apply();
    }

    /* Is one of the labels configured */
    boolean isAnyLabelConfigured() {
        // Only presence is checked, not the value, so a label key holding any value counts; the
        // four slots are checked in order and the first one found returns true.
        if (sp.contains(context.getString(R.string.pref_label_1_key))) {
            return true;
        }
        if (sp.contains(context.getString(R.string.pref_label_2_key))) {
            return true;
        }
        if (sp.contains(context.getString(R.string.pref_label_3_key))) {
            return true;
        }
        if (sp.contains(context.getString(R.string.pref_label_4_key))) {
            return true;
        }
        // Reached only when none of the four label keys exists.
        return false;
    }

    /* Get the time of the installation */
    public Date getInstallationTime() {
        // -1 marks that no time has been recorded yet.
        long installationTime = sp.getLong(context.getString(R.string.pref_installation_time), -1);
        if (installationTime == -1) {
            // The first call stamps the current time and persists it, so later calls return that
            // same moment; the result is the time of the first read.
            installationTime = Calendar.getInstance().getTimeInMillis();
            sp.edit().putLong(context.getString(R.string.pref_installation_time), installationTime).apply();
        }
        return new Date(installationTime);
    }

    /* Early versions that have this preference may use premium without paying. */
    @Deprecated
    public boolean isEarlyVersionWithFreePremium() {
        // True only if the key was stored as true; nothing in this class writes it.
        return sp.getBoolean(context.getString(R.string.treat_as_premium_key), false);
    }
}
