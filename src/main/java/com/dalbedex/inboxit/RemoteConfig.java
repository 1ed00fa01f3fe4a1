/*
 * Loads feature flags from Firebase Remote Config through a chain of asynchronous steps: apply
 * fetch settings, then load defaults from an XML resource, then fetch and activate. Each step
 * starts only from the previous step's successful completion listener. The values end up in static
 * fields that are read through the getters, and until applyRemoteConfig runs those fields hold
 * their initializers. If the settings or defaults step fails, the chain stops and the initializers
 * stay in place. If the fetch fails or is cancelled, the values that are already active are still
 * applied.
 */
package com.dalbedex.inboxit;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dalbedex.inboxit.Logger.Logger;

public class RemoteConfig {

  private static final String TAG = RemoteConfig.class.getSimpleName();

  /**
   * 60 * 60 = 3600 seconds, so fetches within an hour of the last successful one are served from
   * Firebase's cache instead of the network.
   */
  private static final long minimumFetchIntervalSeconds = 60 * 60;
  private static final long fetchTimeoutSeconds = 30;

  /**
   * The other flags start false and the undo timeout starts at 3000 ms until applyRemoteConfig
   * overwrites them.
   */
  private static boolean scheduledReminders = true; // by default it's enabled
  private static boolean wakeFromDeepDoze;
  private static boolean isRemindersDeletionEnabled;
  /**
   * Boxed, but only ever assigned from a primitive long; the getter narrows it to int.
   */
  private static Long reminderDeletionUndoTimeoutMs = 3000L;

  public static void initializeAsync(final Context context) {
    final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    firebaseRemoteConfig.setConfigSettingsAsync(
        new FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(minimumFetchIntervalSeconds)
            .setFetchTimeoutInSeconds(fetchTimeoutSeconds)
            .build())
        .addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(@NonNull Task<Void> task) {
            // Returning here ends the chain: no defaults are loaded, no fetch happens, and every
            // field keeps its initializer.
            if (!task.isSuccessful()) {
              Logger.logAsNonFatalException(context, TAG, "Failed to set RemoteConfig config settings");
              return;
            }

            Log.d(TAG, "RemoteConfig config settings were set, setting default async");
            setDefault(firebaseRemoteConfig, context);
          }
        });
  }

  private static void setDefault(final FirebaseRemoteConfig firebaseRemoteConfig, final Context context) {
    firebaseRemoteConfig.setDefaultsAsync(R.xml.feature_flights_defaults)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
      @Override
      public void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
          Logger.logAsNonFatalException(context, TAG, "Failed to set RemoteConfig defaults");
          return;
        }

        Log.d(TAG, "RemoteConfig defaults were set successfully, fetching remote config and activating");
        fetchAndActivate(firebaseRemoteConfig, context);
      }
    });
  }

  private static void fetchAndActivate(final FirebaseRemoteConfig firebaseRemoteConfig, final Context context) {
    firebaseRemoteConfig.fetchAndActivate().addOnSuccessListener(new OnSuccessListener<Boolean>() {
      @Override
      public void onSuccess(Boolean activated) {
        // activated is false when the fetched values were already active; they still need copying
        // into the static fields, so both branches fall through to applyRemoteConfig.
        if (activated) {
          Log.i(TAG, "Remote config fetch succeeded and activate");
        } else {
          Log.i(TAG, "No need to re-apply remote config");
        }

        applyRemoteConfig(firebaseRemoteConfig);
      }
    }).addOnCanceledListener(new OnCanceledListener() {
      @Override
      public void onCanceled() {
        Logger.logAsNonFatalException(context, TAG, "Fetching RemoteConfig was cancelled, using defaults");
        // Cancellation and failure both apply whatever is currently active, which is the XML
        // defaults or previously activated values.
        applyRemoteConfig(firebaseRemoteConfig);
      }
    }).addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        Logger.logNonFatalException(context, TAG, "Failed to fetch RemoteConfig, using defaults", e);
        applyRemoteConfig(firebaseRemoteConfig);
      }
    });
  }

  /**
   * For a key missing from both the remote values and the XML defaults, Firebase returns false or
   * 0, so a missing timeout key would set the undo window to 0 ms.
   */
  static void applyRemoteConfig(final FirebaseRemoteConfig firebaseRemoteConfig) {
    setScheduledReminders(firebaseRemoteConfig.getBoolean("scheduled_reminders"));
    setWakeFromDeepDoze(firebaseRemoteConfig.getBoolean("wake_from_deep_doze"));
    setIsRemindersDeletionEnabled(firebaseRemoteConfig.getBoolean("reminder_deletion_enabled"));
    setReminderDeletionUndoTimeout(firebaseRemoteConfig.getLong("reminder_deletion_undo_timeout_ms"));
  }

  static void setScheduledReminders(final boolean scheduledReminders) {
    Logger.log(Log.DEBUG, TAG, "Setting scheduledReminders: " + scheduledReminders);
    RemoteConfig.scheduledReminders = scheduledReminders;
  }

  static boolean areScheduledRemindersEnabled() {
    return scheduledReminders;
  }

  static void setWakeFromDeepDoze(final boolean wakeUpFromDeepDoze) {
    Logger.log(Log.DEBUG, TAG, "Setting wakeFromDeepDoze: " + wakeUpFromDeepDoze);
    RemoteConfig.wakeFromDeepDoze = wakeUpFromDeepDoze;
  }

  public static boolean isWakeFromDeepDoze() {
    return wakeFromDeepDoze;
  }

  static void setIsRemindersDeletionEnabled(final boolean isRemindersDeletionEnabled) {
    Logger.log(Log.DEBUG, TAG, "Setting isRemindersDeletionEnabled: "  + isRemindersDeletionEnabled);
    RemoteConfig.isRemindersDeletionEnabled = isRemindersDeletionEnabled;
  }

  static boolean isRemindersDeletionEnabled() {
    return isRemindersDeletionEnabled;
  }

  static void setReminderDeletionUndoTimeout(final long undoTimeoutMs) {
    Logger.log(Log.DEBUG, TAG, "Setting reminderDeletionUndoTimeoutMs: " + undoTimeoutMs);
    RemoteConfig.reminderDeletionUndoTimeoutMs = undoTimeoutMs;
  }

  /**
   * intValue keeps only the low 32 bits: 3000 stays 3000, but a value above Integer.MAX_VALUE
   * would wrap.
   */
  static int getReminderDeletionUndoTimeoutMs() {
    return reminderDeletionUndoTimeoutMs.intValue();
  }
}
