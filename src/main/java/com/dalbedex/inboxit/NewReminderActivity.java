/*
 * Runs a screen for writing a reminder and either sending it at once or scheduling it for later.
 * The activity hosts a fragment that holds the form. When the activity is asked to create a
 * shortcut, it only returns a shortcut result and closes. Otherwise it reads the premium status
 * and adds the fragment under the tag "reminder_fragment", which getFragment later uses to route
 * purchase updates, back presses and permission results to it. The fragment fills the form from
 * its arguments when they describe a ScheduledReminder, and locks the schedule, label and
 * attachment controls behind a purchase for non-premium users. On save it either stores and
 * schedules the reminder or passes it to ShareService to send now.
 */
package com.dalbedex.inboxit;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.dalbedex.inboxit.Billing.IBillingActivity;
import com.dalbedex.inboxit.Billing.PremiumBillingHelper;
import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Helper.RestrictedAccessChecker;
import com.dalbedex.inboxit.Helper.Utils;
import com.dalbedex.inboxit.Helper.UtilsUri;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Models.Reminder;
import com.dalbedex.inboxit.Models.ScheduledReminder;
import com.dalbedex.inboxit.Wizard.WelcomeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Overrides setWaitScreen, premiumPurchaseStatusUpdated and purchaseFailed from IBillingActivity.
 * The purchasePremium calls made by the fragment are not declared here, so they are inherited.
 */
public class NewReminderActivity extends IBillingActivity
{
    private static final String TAG = NewReminderActivity.class.getSimpleName();
    /**
     * Set in onCreate after the fragment transaction is committed. It is the view that
     * activity-level Snackbar messages in showMessage attach to.
     */
    View mRootView;
    /**
     * Starts from PremiumBillingHelper in onCreate. The fragment reads it once in onCreateView to
     * decide whether to build locked or unlocked controls, and premiumPurchaseStatusUpdated
     * changes it later.
     */
    boolean mIsPremium = false;
    /**
     * The fragment sets this to true when its arguments held a ScheduledReminder. onBackPressed
     * uses it to choose between "discard changes" and "delete reminder" wording.
     */
    boolean loadedExistingReminder = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_reminder);
        Intent intent = getIntent();
        //Case of creating shortcut
        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction()))
        {
            // In the shortcut case the activity only hands its result back and finishes.
            // Preferences and billing are never touched, and no fragment is created, so
            // getFragment returns null for the rest of this instance's life.
            setupShortcut();
            finish();
            return;
        }
        MyPreferenceManager prefMan = new MyPreferenceManager(this);
        PremiumBillingHelper helper = new PremiumBillingHelper(this);
        // This must be read before the fragment is committed, because the fragment's onCreateView
        // reads activity.mIsPremium to build its controls.
        mIsPremium = helper.isPremiumPurchased();
        Logger.log(Log.DEBUG, TAG, "Creating newReminderActivity, isPremium: " + mIsPremium);

        //Create new ReminderDialogFragment, unless a recreated activity got its fragment back
        if (savedInstanceState == null)
        {
            // The launching intent's extras become the fragment's arguments. onCreateView passes
            // them to ScheduledReminder.fromIntent to decide between a blank form and editing an
            // existing reminder.
            NewReminderDialogFragment newReminderDialogFragment = NewReminderDialogFragment.newInstance(intent.getExtras());
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The tag must match the one getFragment searches for. Otherwise purchase updates,
            // back handling and permission results could not find the fragment.
            fragmentTransaction.replace(R.id.fragment_container, newReminderDialogFragment, "reminder_fragment");
            fragmentTransaction.commit();
        }
        // Looked up after the transaction is committed. Only showMessage on the activity uses it.
        mRootView = findViewById(R.id.newReminderRoot);
    }

    @Override
    protected void setWaitScreen(boolean set)
    {

    }

    /**
     * A repeat of the known status is ignored. A change to premium with a fragment present makes
     * the fragment rebuild its locked controls. For example, if mIsPremium is false and isPremium
     * is true, premiumPurchased runs. A change to non-premium only updates the flag and leaves the
     * controls already on screen as they are.
     */
    @Override
    protected void premiumPurchaseStatusUpdated(boolean isPremium)
    {
        if (mIsPremium == isPremium)
        {
            Logger.log(Log.INFO, TAG, "Updated purchaseStatus already set, isPremium=" + isPremium);
            return;
        }
        Logger.log(Log.INFO, TAG, "New purchase status, isPremium=" + isPremium);
        mIsPremium = isPremium;
        NewReminderDialogFragment fragment = getFragment();
        if (fragment == null)
        {
            Logger.log(Log.WARN, TAG, "Premium update but can't find fragment, isPremium=" + isPremium);
            // Without a fragment the controls cannot be rebuilt, so the user is asked to restart.
            // The message differs depending on whether the new status is premium.
            showMessage(isPremium ? R.string.string_purchased_please_restart : R.string.string_error_please_restart);
            return;
        }
        if (isPremium)
        {
            fragment.premiumPurchased(this);
        }
    }

    @Override
    protected void purchaseFailed()
    {
        // Shown on the activity root, not on the fragment's view.
        showMessage(R.string.string_error_purchasing);
    }

    /**
     * Implements both picker listeners itself, so the date and time dialogs opened from the
     * schedule views report back through onDateSet and onTimeSet. The form's choices live in
     * selectedSchedule, selectedFile and the label spinner until save reads them.
     */
    public static class NewReminderDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener
    {
        private final String TAG = NewReminderDialogFragment.class.getSimpleName();
        View rootView;
        EditText mSubject, mBody;
        private Spinner mLabelsSpinner;
        Button mFileSelector;
        /**
         * Null means no attachment. fileSelected sets it, the delete icon's touch listener clears
         * it, and save reads it for both the scheduled path and the immediate path.
         */
        Uri selectedFile;
        /**
         * Starts at the moment the fragment is created. dateSelected and timeSelected each
         * overwrite only their own fields, and timeSelected also zeroes the seconds. save compares
         * the result against now plus one minute.
         */
        Calendar selectedSchedule = Calendar.getInstance();
        TextView scheduleTitle;
        Switch scheduleSwitch;
        TextView scheduleDate;
        TextView scheduleTIme;
        /**
         * Stays -1 for a new reminder. For a loaded reminder it holds that reminder's id, which
         * addScheduledReminderToDb passes to the ScheduledReminder constructor so the saved entry
         * keeps the same id.
         */
        long loadedReminderId = -1;

        /**
         * With null extras no arguments are set, so getArguments returns null in onCreateView and
         * ScheduledReminder.fromIntent receives null.
         */
        static NewReminderDialogFragment newInstance(Bundle extras)
        {
            NewReminderDialogFragment f = new NewReminderDialogFragment();
            if (extras != null)
                f.setArguments(extras);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // The cast ties this fragment to NewReminderActivity, since it reads mIsPremium and
            // loadedExistingReminder and calls purchasePremium on it.
            final NewReminderActivity activity = (NewReminderActivity) getActivity();
            if (activity == null)
            {
                Logger.log(Log.WARN, TAG, "null activity in onCreateView()");
                return null;
            }
            // verifySetupCompleted has already started another screen when it returns false.
            // Finishing here and returning null means the form is never inflated.
            if (!verifySetupCompleted(activity))
            {
                activity.finish();
                return null;
            }
            rootView = inflater.inflate(R.layout.dialog_new_reminder, container, false);
            mSubject = rootView.findViewById(R.id.reminderSubjectEditText);
            mSubject.requestFocus();
            mBody = rootView.findViewById(R.id.reminderBodyEditText);
            // Returning false leaves the touch to the EditText, so cursor placement and selection
            // still work while the parent is kept from taking over the scroll.
            mBody.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // this will disallow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (MotionEvent.ACTION_UP == event.getAction())
                    {
                        // this will again allow the touch request for parent scroll on touch of child view
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }
            });
            // The toolbar comes from the fragment's own layout and becomes the activity's action
            // bar. Its home button shows a close icon and is handled in onOptionsItemSelected.
            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.new_reminder);
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_24dp);
            }
            // Without this call, the fragment's onOptionsItemSelected is never called for the home
            // button.
            setHasOptionsMenu(true);
            ExtendedFloatingActionButton fab = rootView.findViewById(R.id.save_reminder_fab);
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    save();
                }
            });

            MyPreferenceManager prefMan = new MyPreferenceManager(activity);
            boolean isPremium = activity.mIsPremium;
            Log.d(TAG, "Starting NewReminderFragment, isPremium: " + isPremium);
            // The order matters. setupScheduleSwitch also calls setupScheduleDateAndTimeViews,
            // which binds scheduleDate and scheduleTIme, and the spinner and file button are bound
            // here too. populateReminderInViews below writes to all of these views, so they must
            // exist first.
            setupScheduleLayout(activity);
            setupScheduleTitle(isPremium, activity);
            setupScheduleSwitch(isPremium, activity);
            setupLabelsSpinner(isPremium, activity);
            setupFileSelector(isPremium, activity);

            // The explanation is shown whenever the form is built, even when setupScheduleLayout
            // hid the schedule section. Its dialog cannot be dismissed by touching outside it;
            // only the OK button closes it.
            View delayExplanation = rootView.findViewById(R.id.reminder_time_delay_explanation);
            delayExplanation.setVisibility(View.VISIBLE);
            delayExplanation.setOnClickListener(new View.OnClickListener()
            {
                /**
                 * Called when a view has been clicked.
                 *
                 * @param v The view that was clicked.
                 */
                @Override
                public void onClick(View v)
                {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                            .title(R.string.scheduled_delay)
                            .content(R.string.reminder_delay_explanation)
                            .positiveColorRes(R.color.colorPrimary)
                            .positiveText(android.R.string.ok)
                            .canceledOnTouchOutside(false);
                    builder.show();
                }
            });

            // A non-null result puts the form in edit mode: the id is kept for saving and the
            // fields are filled from the reminder.
            ScheduledReminder reminder = ScheduledReminder.fromIntent(getArguments());
            if (reminder != null)
            {
                loadedReminderId = reminder.getId();
                populateReminderInViews(reminder, activity);
                activity.loadedExistingReminder = true;
            }
            return rootView;
        }

        /**
         * Turns the switch on first, then copies the due date and time into the views and into
         * selectedSchedule. The attachment goes through fileSelected, which ignores null. The
         * label is matched by exact text against the spinner items. If no item matches, the
         * spinner stays on the placeholder at index 0, and save then stores no label.
         */
        private void populateReminderInViews(ScheduledReminder reminder, Context context)
        {
            mSubject.setText(reminder.getTitle());
            mBody.setText(reminder.getBody());
            // For a premium user this fires the checked-change listener set in
            // setupScheduleSwitch, which recolors the date and time views.
            scheduleSwitch.setChecked(true);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(reminder.getScheduledDue());
            dateSelected(calendar);
            timeSelected(calendar, context);
            fileSelected(reminder.getAttachmentUri());
            String label = reminder.getLabel();
            if (label != null)
            {
                int count = mLabelsSpinner.getCount();
                for (int i = 0; i < count; i++)
                {
                    // Index 0 is the placeholder text, which never matches a saved label unless
                    // the texts happen to be equal.
                    if (label.equals(mLabelsSpinner.getItemAtPosition(i).toString()))
                    {
                        mLabelsSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        private void setupScheduleLayout(NewReminderActivity activity)
        {
            // When the remote flag is on, nothing changes. When it is off, the section is only
            // hidden, so the code that fills scheduleSwitch and the date and time views still
            // finds them.
            if (RemoteConfig.areScheduledRemindersEnabled())
                return;
            Logger.log(Log.INFO, TAG, "Reminders schedule flights is OFF, hiding");
            rootView.findViewById(R.id.reminderScheduleLayout).setVisibility(View.GONE);
            rootView.findViewById(R.id.reminderScheduleSeparator).setVisibility(View.GONE);
        }

        /**
         * The lookup happens only on the first call, so premiumPurchased can run this again. For a
         * premium user it restores the plain title and removes the purchase click listener.
         */
        private void setupScheduleTitle(boolean isPremium, final NewReminderActivity activity)
        {
            if (scheduleTitle == null)
                scheduleTitle = rootView.findViewById(R.id.reminderScheduleTitle);
            if (isPremium)
            {
                scheduleTitle.setText(R.string.schedule);
                scheduleTitle.setOnClickListener(null);
            }
            else
            {
                scheduleTitle.setText(R.string.schedule_premium);
                scheduleTitle.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        activity.purchasePremium("new_reminder_schedule_title");
                    }
                });
            }
        }

        /**
         * For a non-premium user the touch listener returns true for every touch, so the switch
         * never toggles. Only a finger lift starts the purchase flow. Once premium, that listener
         * is removed and a checked-change listener recolors the date and time views.
         */
        private void setupScheduleSwitch(boolean isPremium, NewReminderActivity activity)
        {
            if (scheduleSwitch == null)
                scheduleSwitch = rootView.findViewById(R.id.reminderScheduleSwitch);
            if (isPremium == true)
            {
                scheduleSwitch.setOnTouchListener(null);
                scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                    {
                        setupScheduleDateAndTimeViews(checked, true, activity);
                    }
                });
            }
            else //User is not premium
            {
                scheduleSwitch.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                        {
                            activity.purchasePremium("new_reminder_schedule_switch");
                        }
                        return true;
                    }
                });
            }
            // Runs on every call so the date and time views match the switch's current state,
            // including after premiumPurchased.
            setupScheduleDateAndTimeViews(scheduleSwitch.isChecked(), isPremium, activity);
        }

        /**
         * Only the date text is written here, from selectedSchedule. The time text changes only in
         * timeSelected. The views are looked up once and reused when premiumPurchased calls this
         * again.
         */
        private void setupScheduleDateAndTimeViews(boolean checked, boolean isPremium, NewReminderActivity activity)
        {
            if (scheduleDate == null)
                scheduleDate = rootView.findViewById(R.id.reminderScheduleDate);
            String date = DateFormat.format(getString(R.string.reminder_schedule_date_format), selectedSchedule).toString();
            scheduleDate.setText(date);
            if (scheduleTIme == null)
                scheduleTIme = rootView.findViewById(R.id.reminderScheduleTime);

            if (isPremium)
            {
                // secondaryText when the switch is on, light gray when it is off. The pickers open
                // either way. Choosing a time turns the switch on through timeSelected; choosing a
                // date does not.
                scheduleDate.setTextColor(getTextColor(activity, checked));
                scheduleTIme.setTextColor(getTextColor(activity, checked));

                scheduleDate.setClickable(true);
                scheduleDate.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Context context = view.getContext();
                        int year = selectedSchedule.get(Calendar.YEAR);
                        int month = selectedSchedule.get(Calendar.MONTH);
                        int day = selectedSchedule.get(Calendar.DAY_OF_MONTH);
                        DatePickerDialog datePickerDialog = new DatePickerDialog(context, NewReminderDialogFragment.this,
                                year, month, day);
                        // Setting the minimum to the current instant blocks past days. Whether the
                        // time of day is in the future is checked later, in save.
                        datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
                        datePickerDialog.show();
                    }
                });
                scheduleTIme.setClickable(true);
                scheduleTIme.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Context context = view.getContext();
                        int hourOfDay = selectedSchedule.get(Calendar.HOUR_OF_DAY);
                        int minutes = selectedSchedule.get(Calendar.MINUTE);
                        // The picker follows the device's 24-hour setting, as timeSelected does
                        // when it formats the chosen time.
                        boolean is24hourFormat = DateFormat.is24HourFormat(activity);
                        TimePickerDialog timePickerDialog = new TimePickerDialog(context, NewReminderDialogFragment.this,
                                hourOfDay, minutes, is24hourFormat);
                        timePickerDialog.show();
                    }
                });
            }
            else
            {
                // For a non-premium user both views are grayed out, and a click starts the
                // purchase flow with its own source string in place of opening a picker.
                scheduleDate.setTextColor(ContextCompat.getColor(activity, R.color.light_gray));
                scheduleDate.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activity.purchasePremium("new_reminder_schedule_date");
                    }
                });
                scheduleTIme.setTextColor(ContextCompat.getColor(activity, R.color.light_gray));
                scheduleTIme.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activity.purchasePremium("new_reminder_schedule_time");
                    }
                });
            }
        }

        /**
         * Gray marks the schedule as inactive whatever the current theme is, because both colors
         * come from fixed resources.
         */
        private static int getTextColor(Context context, boolean checked)
        {
            return checked ? ContextCompat.getColor(context, R.color.secondaryText) : ContextCompat.getColor(context, R.color.light_gray);
        }

        /**
         * Delegates to Utils with the application context, so the check does not depend on this
         * activity instance.
         */
        private boolean isReadStoragePermissionGranted(Activity activity)
        {
            Context context = activity.getApplicationContext();
            return Utils.checkReadStoragePermission(context);
        }

        /**
         * The first call binds the button and sets the "add" icon. Later calls from
         * premiumPurchased change only the text and click listener. When the permission is already
         * reported as granted, the picker opens directly. Otherwise the request goes through the
         * activity, so the answer arrives in NewReminderActivity.onRequestPermissionsResult, which
         * calls readStoragePermissionGranted on this fragment.
         */
        private void setupFileSelector(boolean isPremium, final NewReminderActivity activity)
        {
            if (mFileSelector == null)
            {
                mFileSelector = rootView.findViewById(R.id.reminderSelectFile);
                mFileSelector.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add_primary_color_12dp, 0);
            }
            if (isPremium == true)
            {
                mFileSelector.setText(R.string.attachment);
                mFileSelector.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        boolean permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
                        if (permissionCheck && isReadStoragePermissionGranted(activity))
                        {
                            readStoragePermissionGranted(activity);
                        }
                        else
                        {
                            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                            ActivityCompat.requestPermissions(activity, permissions, Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                        }
                    }
                });
            }
            else
            {
                mFileSelector.setText(R.string.attachment_premium_feature);
                mFileSelector.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activity.purchasePremium("new_reminder_attachment_button");
                    }
                });
            }

        }

        /**
         * The picker is started with the fragment's own startActivityForResult, so its result
         * comes back here. Only the file-browser and battery-saver request codes are handled; any
         * other code only reaches super.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode)
            {
                /* This case is for returned file from file browser */
                case Constants.REQUEST_FILE_BROWSER:
                    // A cancelled picker leaves any earlier attachment as it was.
                    if (resultCode != Activity.RESULT_OK) /* RESULT_CANCELLED */
                        return;
                    Activity activity = getActivity();
                    if (activity == null)
                    {
                        Logger.log(Log.ERROR, TAG, "null activity in fragment onActivityResult");
                        return;
                    }
                    if (data.getData() == null) //This shouldn't happen
                    {
                        Exception exception = new Exception("null uri returned from file browser");
                        Logger.logNonFatalException(activity, TAG, exception.getMessage(), exception);
                        showMessage(R.string.error_getting_file, activity);
                        return;
                    }
                    // The picked file is checked again against SUPPORTED_MIME_TYPES after being
                    // reduced to its generic type. Below API 19 no MIME filter is sent to the
                    // picker at all. An unsupported file is rejected with a message, and
                    // selectedFile is not changed.
                    String mimeType = UtilsUri.getMimeType(data.getData(), activity.getContentResolver());
                    String genericMimeType = UtilsUri.getGenericMimeType(mimeType);
                    if (!Constants.SUPPORTED_MIME_TYPES.contains(genericMimeType))
                    {
                        showMessage(R.string.error_unsupported_mime_type, activity);
                        Logger.log(Log.WARN, TAG, "Selected unsupported file type, mime=" + mimeType);
                        return;
                    }
                    fileSelected(data.getData());
                    return;
                /* Return from MIUI battery saver settings */
                case Constants.REQUEST_MIUI_BATTERY_SAVER:
                    Logger.log(Log.INFO, TAG, "ActivityResult of MIUI battery save, resultCode: " + resultCode);
                    return;
            }
        }

        /**
         * Opens a chooser for GET_CONTENT over any type, narrowed by EXTRA_MIME_TYPES on API 19
         * and up. CATEGORY_OPENABLE limits results to content that can be opened as a stream. If
         * no app can handle the intent, a message asks the user to install a file manager.
         */
        private void readStoragePermissionGranted(Activity activity)
        {
            Intent intent;
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                intent.putExtra(Intent.EXTRA_MIME_TYPES, Constants.SUPPORTED_MIME_TYPES.toArray(new String[0]));
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try
            {
                startActivityForResult(
                        Intent.createChooser(intent, getString(R.string.select_file_to_attach)),
                        Constants.REQUEST_FILE_BROWSER);
            }
            catch (ActivityNotFoundException ex)
            {
                showMessage(R.string.install_file_manager, activity);
            }
        }

        /**
         * Position 0 is always a placeholder whose text depends on premium status, so real labels
         * start at index 1 and save treats position 0 as no label. For example, if only label keys
         * 1 and 3 are set, the list is the placeholder, label 1, label 3. A new adapter is built
         * on every call, which is how premiumPurchased swaps the placeholder text.
         */
        private void setupLabelsSpinner(boolean isPremiumFeature, final NewReminderActivity activity)
        {
            List<String> labelsList = getLabels(activity);
            labelsList.add(0, isPremiumFeature ? getString(R.string.label) : getString(R.string.label_premium_feature));
            if (mLabelsSpinner == null)
            {
                mLabelsSpinner = rootView.findViewById(R.id.reminderLabelSpinner);
            }
            ArrayAdapter<String> labelsAdapter = new ArrayAdapter<>(activity, R.layout.labels_spinner_item, labelsList);
            labelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLabelsSpinner.setAdapter(labelsAdapter);
            if (isPremiumFeature == true)
            {
                mLabelsSpinner.setOnTouchListener(null);
            }
            else
            {
                mLabelsSpinner.setOnTouchListener(new View.OnTouchListener()
                {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        // Returning true for every touch keeps the dropdown from opening for a
                        // non-premium user. The purchase flow starts only when the finger lifts.
                        if (MotionEvent.ACTION_UP == motionEvent.getAction())
                        {
                            activity.purchasePremium("new_reminder_labels_spinner");
                        }
                        return true;
                    }
                });
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Removes the title bar from the dialog window, since the fragment's layout has its
            // own toolbar.
            Dialog dlg = super.onCreateDialog(savedInstanceState);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dlg;
        }

        /**
         * Only the subject and body text count. A form where just the attachment, label or
         * schedule changed is left by back without a prompt. A loaded reminder whose subject or
         * body text is not empty always prompts.
         */
        boolean hasChanged()
        {
            return !Utils.getString(mSubject).isEmpty() || !Utils.getString(mBody).isEmpty();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            // The close icon finishes the activity directly, skipping the discard prompt that
            // onBackPressed shows.
            if (id == android.R.id.home)
            {
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.finish();
                }
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Checks run in this order: text present, schedule in the future, one-time
         * restricted-vendor notice, default subject, label, sender and recipient data. After that,
         * the reminder is either scheduled or handed to ShareService. Each failure shows a message
         * and returns, and all except the buildEmailData failure leave the form open.
         */
        private void save()
        {
            Activity activity = getActivity();
            if (activity == null)
            {
                Logger.log(Log.WARN, TAG, "Activity not attached (null activity)");
                showMessage(R.string.error_occurred_contact_dev, null);
                return;
            }
            String subject = Utils.getString(mSubject);
            String body = Utils.getString(mBody);
            // Either field on its own is enough. A reminder with only a body gets the default
            // subject further down.
            if (subject.isEmpty() && body.isEmpty())
            {
                showMessage(R.string.new_reminder_missing_subject, activity);
                return;
            }
            if (scheduleSwitch.isChecked())
            {
                //Verify that the date is in the future
                Calendar minimumSchedule = Calendar.getInstance();
                // Example: at 10:00:30 the minimum is 10:01:30. A selected 10:01:00 (seconds are
                // zeroed by timeSelected) is before it and is rejected, while 10:02:00 passes.
                minimumSchedule.add(Calendar.MINUTE, 1);
                if (selectedSchedule.before(minimumSchedule))
                {
                    showMessage(R.string.reminder_please_set_future_date, activity);
                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                //Case of 1st scheduled reminder
                final String isFirstKey = getString(R.string.pref_is_first_scheduled_reminder);
                if (prefs.getBoolean(isFirstKey, true))
                {
                    // The flag is cleared before the vendor check, so the notice appears at most
                    // once. On a restricting vendor this save stops at the dialog, and the next
                    // tap on save goes through.
                    prefs.edit().putBoolean(isFirstKey, false).apply();
                    //If we are a restricted vendor, may need to white-list the app.
                    if (RestrictedAccessChecker.isRestrictingVendor())
                    {
                        showRestrictedAppDialog(activity);
                        return;
                    }
                }
            }
            if (subject.isEmpty())
            {
                subject = getString(R.string.reminder);
            }
            String label = null;
            // Position 0 is the placeholder, so the label stays null unless a real label is
            // chosen.
            if (mLabelsSpinner.getSelectedItemPosition() > 0)
            {
                label = mLabelsSpinner.getSelectedItem().toString();
            }
            EmailData emailData = buildEmailData(subject, body, activity);
            if (emailData == null)
            {
                //assumes buildEmailData showed some alert
                activity.finish();
                return;
            }
            //Check if this is a scheduled reminder
            if (scheduleSwitch.isChecked())
            {
                // The database write and the scheduling both happen inside scheduleReminder. If it
                // returns false, the form stays open so the user can try again.
                boolean scheduled = scheduleReminder(emailData, label, activity);
                if (!scheduled)
                {
                    showMessage(R.string.error_scheduling, activity);
                    return;
                }
                Toast.makeText(getContext(), R.string.scheduled, Toast.LENGTH_SHORT).show();
                activity.finish();
                return;
            }

            MyPreferenceManager prefMan = new MyPreferenceManager(activity);
            boolean useHtmlEmails = prefMan.isUseHtmlEmails();
            boolean getUrlPreview = prefMan.isGetUrlPreview();
            // The immediate path packs the reminder into the ShareService intent along with the
            // sender and recipient. The attachment URI is set as the intent data, with a read
            // grant on the intent, so the service can open content it did not pick itself.
            Reminder newReminder = new Reminder(emailData.getSubject(), emailData.getBody(), label, selectedFile);
            Intent shareServiceIntent = new Intent(activity, ShareService.class);
            newReminder.fillIntent(shareServiceIntent);
            shareServiceIntent.putExtra(Constants.EXTRA_ACCOUNT_NAME, emailData.getFrom());
            shareServiceIntent.putExtra(Constants.EXTRA_RECIPIENT, emailData.getTo());
            shareServiceIntent.setData(selectedFile);
            shareServiceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The file is sent a second time as a one-item list under EXTRA_SHARE_FILES, but only
            // when there is an attachment.
            if (selectedFile != null)
            {
                ArrayList<Uri> imageUris = new ArrayList<>(Collections.singletonList(selectedFile));
                shareServiceIntent.putParcelableArrayListExtra(Constants.EXTRA_SHARE_FILES, imageUris);
            }

            activity.startService(shareServiceIntent);
            activity.finish();
        }

        private void showRestrictedAppDialog(final Activity activity)
        {
            // The dialog can only be closed with OK, which opens the auto-start permission screen
            // through AutoStartPermissionHelper for the current device.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .iconRes(R.drawable.ic_clock_alert)
                    .maxIconSize(300)
                    .title(R.string.notice)
                    .content(R.string.restricted_app_rationale)
                    .positiveText(android.R.string.ok)
                    .positiveColorRes(R.color.colorPrimary)
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            AutoStartPermissionHelper.getInstance().getAutoStartPermission(activity);
                        }
                    })
                    .canceledOnTouchOutside(false);
            builder.show();
        }

        /**
         * Returns false when the database write gives back null. Otherwise the result of
         * ScheduledReminder.schedule with the sender and recipient is passed straight back to
         * save.
         */
        private boolean scheduleReminder(EmailData emailData, String label, Activity activity)
        {
            ScheduledReminder scheduledReminder = addScheduledReminderToDb(emailData, label, activity);
            if (scheduledReminder == null) //assumes already logged error
                return false;
            return scheduledReminder.schedule(emailData.getFrom(), emailData.getTo(), activity);
        }

        /**
         * The reminder is built with the selected moment, label and attachment. For an edited
         * reminder, loadedReminderId carries the existing id. addOrUpdate returns the object that
         * scheduleReminder then schedules.
         */
        private ScheduledReminder addScheduledReminderToDb(EmailData emailData, String label, Activity activity)
        {
            ScheduledReminder scheduledReminder = new ScheduledReminder(loadedReminderId, emailData.getSubject(),
                    emailData.getBody(), selectedSchedule.getTime(), label, selectedFile, false);
            Database database = new Database(activity);
            return database.addOrUpdate(scheduledReminder, activity);
        }

        /**
         * Checks, in order, that the wizard is done, that an account exists and that a recipient
         * exists, returning null on the first failure. The text direction is detected from the
         * body alone, and the URL-preview and signature preferences are passed through as they
         * are.
         */
        EmailData buildEmailData(String subject, String body, Activity activity)
        {
            MyPreferenceManager prefMan = new MyPreferenceManager(activity);
            if (!prefMan.isWizardCompleted())
            {
                Logger.log(Log.WARN, TAG, "wizard not completed, asking user to open app and complete setup");
                showMessage(R.string.complete_app_setup, activity);
                return null;
            }

            String account = prefMan.getAccountName();
            Logger.log(Log.INFO, TAG, "Got account name from preferences: " + account);
            // Both null and empty count as missing. The message extra lets MainActivity explain
            // why it was opened.
            if (account == null || account.isEmpty())
            {
                Logger.log(Log.ERROR, TAG, "No account name, starting main activity");
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra(Constants.EXTRA_MESSAGE, getString(R.string.please_select_account));
                startActivity(intent);
                return null;
            }

            String recipient = prefMan.getRecipient();
            Logger.log(Log.INFO, TAG, "Got selectedRecipient from preferences: " + recipient);
            if (recipient == null || recipient.isEmpty())
            {
                Logger.log(Log.ERROR, TAG, "No selectedRecipient, starting main activity");
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra(Constants.EXTRA_MESSAGE, getString(R.string.please_select_recipient));
                startActivity(intent);
                return null;
            }

            boolean getUrlPreview = prefMan.isGetUrlPreview();
            boolean useInboxitSignature = prefMan.isShowInboxitLogo();
            boolean isRtlMessage = StringUtils.isRtl(body);
            return new EmailData(account, recipient, subject, body, isRtlMessage, null, getUrlPreview, useInboxitSignature, null);
        }

        void showMessage(int stringId, @Nullable Activity activity)
        {
            // Resolves the string resource and hands it to the String overload below.
            showMessage(getString(stringId), activity);
        }

        /*If NULL is passed then context won't be used to hide keyboard*/
        void showMessage(String message, @Nullable Activity activity)
        {
            // The keyboard is hidden first so it does not cover the Snackbar. Because the Snackbar
            // attaches to rootView, this only works after onCreateView has inflated it.
            if (activity != null)
                hideKeyboard(activity);
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
        }

        private void hideKeyboard(Activity activity)
        {
            // Uses the decor view's window token, so the keyboard closes whichever field has
            // focus.
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager == null)
                return;
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }

        /**
         * Runs before rootView is inflated, so problems are reported with a Toast or by starting
         * another screen, not with a Snackbar. Returning false always follows starting
         * WelcomeActivity or MainActivity, and onCreateView then finishes this activity.
         */
        private boolean verifySetupCompleted(Activity activity)
        {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (!prefs.getBoolean(getString(R.string.pref_completed_wizard_key), false))
            {
                Logger.log(Log.WARN, TAG, "wizard not completed, starting launch activity");
                startActivity(new Intent(activity, WelcomeActivity.class));
                Toast.makeText(activity, R.string.complete_app_setup, Toast.LENGTH_SHORT).show();
                return false;
            }
            String account = prefs.getString(getString(R.string.pref_selected_account_key), null);
            Logger.log(Log.INFO, TAG, "Got account name from preferences: " + account);
            if (account == null || account.isEmpty())
            {
                Logger.log(Log.ERROR, TAG, "No account name, starting main activity");
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra(Constants.EXTRA_MESSAGE, getString(R.string.please_select_account));
                startActivity(intent);
                return false;
            }

            String recipient = prefs.getString(getString(R.string.pref_recipient_key), null);
            Logger.log(Log.INFO, TAG, "Got selectedRecipient from preferences: " + recipient);
            if (recipient == null || recipient.isEmpty())
            {
                Logger.log(Log.ERROR, TAG, "No selectedRecipient, starting main activity");
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra(Constants.EXTRA_MESSAGE, getString(R.string.please_select_recipient));
                startActivity(intent);
                return false;
            }
            return true;
        }

        /**
         * Reads four fixed preference keys in order, skipping unset ones. It returns a mutable
         * list because setupLabelsSpinner inserts the placeholder at index 0. The log line notes
         * when none of the four keys is set.
         */
        private ArrayList<String> getLabels(Context context)
        {
            SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            ArrayList<String> labels = new ArrayList<>();
            appendLabel(R.string.pref_label_1_key, labels, prefs);
            appendLabel(R.string.pref_label_2_key, labels, prefs);
            appendLabel(R.string.pref_label_3_key, labels, prefs);
            appendLabel(R.string.pref_label_4_key, labels, prefs);
            if (labels.isEmpty())
                Logger.log(Log.INFO, TAG, "Labels enabled but no label defined");
            return labels;
        }

        /**
         * Only a missing value is skipped. An empty string is added as a label.
         */
        private void appendLabel(int labelKeyId, ArrayList<String> labels, SharedPreferences prefs)
        {
            String label = prefs.getString(getString(labelKeyId), null);
            if (label == null)
                return;
            labels.add(label);
        }

        /**
         * A null URI is ignored, which lets populateReminderInViews pass a reminder with no
         * attachment. Otherwise the button shows the file name and a delete icon, and the touch
         * listener below lets that icon remove the attachment.
         */
        void fileSelected(Uri uri)
        {
            if (uri == null)
                return;
            Context context = getContext();
            if (context == null)
            {
                Logger.log(Log.WARN, TAG, "Reminder attachment selected but context is null");
                return;
            }
            String filename = UtilsUri.getUriFileName(uri, context.getContentResolver());
            selectedFile = uri;
            mFileSelector.setText(filename);
            mFileSelector.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_delete_white_12dp, 0);

            // Touching the right-hand delete icon removes the attachment
            mFileSelector.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // The touch counts as a delete only when its x lies within the width of
                        // the right-hand compound drawable (index 2), measured back from the
                        // button's right edge. For example, with getWidth() at 600 and a 36 px
                        // icon, any x from 564 up removes the file. Returning true there consumes
                        // the tap; every other touch returns false so the normal click listener
                        // still opens the picker.
                        if (event.getX() >= (mFileSelector.getWidth() - mFileSelector.getCompoundDrawables()[2].getBounds().width()))
                        {
                            selectedFile = null;
                            mFileSelector.setText(getString(R.string.attachment));
                            mFileSelector.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_add_primary_color_12dp, 0);
                            return true;
                        }
                    }

                    return false;
                }
            });
        }

        /**
         * Reruns the four gated setups with premium on. setupScheduleLayout is not rerun, because
         * it depends only on the remote flag.
         */
        void premiumPurchased(NewReminderActivity activity)
        {
            setupLabelsSpinner(true, activity);
            setupFileSelector(true, activity);
            setupScheduleTitle(true, activity);
            setupScheduleSwitch(true, activity);
        }

        /**
         * month is zero-based, as DatePicker reports it. The fresh Calendar keeps the current time
         * of day, but dateSelected copies only year, month and day, so the time chosen earlier
         * stays.
         */
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, dayOfMonth);
            dateSelected(calendar);
        }

        /**
         * Formats the date for the view and copies only the year, month and day into
         * selectedSchedule. The hour and minute are left alone.
         */
        private void dateSelected(Calendar calendar)
        {
            String date = DateFormat.format(getString(R.string.reminder_schedule_date_format), calendar.getTime()).toString();
            scheduleDate.setText(date);
            selectedSchedule.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            selectedSchedule.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            selectedSchedule.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        }

        /**
         * The date part of the new Calendar is today, but timeSelected copies only the hour and
         * minute, so the chosen date stays.
         */
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            timeSelected(calendar, timePicker.getContext());
        }

        /**
         * Formats the time with the 12-hour or 24-hour pattern depending on the device setting,
         * then copies the hour and minute and zeroes the seconds. For example, picking 18:05
         * leaves 18:05:00 in selectedSchedule. Turning the switch on means picking a time also
         * enables scheduling.
         */
        private void timeSelected(Calendar calendar, Context context)
        {
            String format;
            if (DateFormat.is24HourFormat(context))
                format = getString(R.string.reminder_schedule_time_24h_format);
            else
                format = getString(R.string.reminder_schedule_time_12h_format);
            String timeStr = DateFormat.format(format, calendar.getTime()).toString();

            scheduleTIme.setText(timeStr);
            selectedSchedule.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            selectedSchedule.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            selectedSchedule.set(Calendar.SECOND, 0);
            scheduleSwitch.setChecked(true);
        }
    }

    /**
     * Asks for confirmation only when hasChanged is true. The negative button discards the form
     * and runs the default back handling; the positive button only closes the dialog. Tapping
     * outside also just closes it, because the dialog is cancelable.
     */
    @Override
    public void onBackPressed() {
        NewReminderDialogFragment fragment = getFragment();
        if (fragment != null && fragment.hasChanged()) {
            String title, content, negativeString;
            if (loadedExistingReminder) {
                title = getString(R.string.discard_changes);
                content = getString(R.string.reminder_changes_wont_be_saved);
                negativeString = getString(R.string.yes_discard);
            }
            else {
                title = getString(R.string.delete_reminder);
                content = getString(R.string.reminder_wont_be_saved);
                negativeString = getString(R.string.yes_delete);
            }

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(title)
                    .content(content)
                    .cancelable(true)
                    .negativeText(negativeString)
                    .onNegative(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            dialog.cancel();
                            onSuperBackPressed();
                        }
                    })
                    .positiveText(R.string.no_go_back)
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
        else
        {
            onSuperBackPressed();
        }
    }

    /**
     * Gives the dialog callback a named way to reach the default back handling, which closes the
     * activity.
     */
    private void onSuperBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns null when no fragment with the tag exists, for example after the shortcut path, or
     * when the tag belongs to another type. Every caller checks for null.
     */
    NewReminderDialogFragment getFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frg = fragmentManager.findFragmentByTag("reminder_fragment");
        if (frg instanceof NewReminderDialogFragment)
            return (NewReminderDialogFragment) frg;
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array, as when the request is interrupted, is logged and ignored.
        if (grantResults.length == 0)
        {
            Logger.log(Log.WARN, TAG, "onRequestPermissionsResult grantResult len is 0");
            return;
        }
        NewReminderDialogFragment fragment = getFragment();
        // Only the first result is read, since the storage request asks for a single permission.
        final int grantResult = grantResults[0];
        if (fragment == null)
        {
            Logger.log(Log.WARN, TAG, "Activity detached after requestPermissionResult, reqCode=" + requestCode);
            return;
        }
        switch (requestCode)
        {
            case Constants.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
                // A denial does nothing, and the form stays as it was. A grant opens the file
                // chooser right away.
                if (grantResult == PackageManager.PERMISSION_GRANTED)
                {
                    fragment.readStoragePermissionGranted(this);
                }
                break;
            default:
                Logger.log(Log.WARN, TAG, "Unexpected requestCode in onRequestPermissionsResult, reqCode=" + requestCode);
        }
    }

    void showMessage(int stringId)
    {
        showMessage(getString(stringId));
    }

    /**
     * Attaches to the activity root, so it still works when the fragment's view is missing, as in
     * premiumPurchaseStatusUpdated.
     */
    void showMessage(String message)
    {
        hideKeyboard();
        Snackbar.make(mRootView, message, Snackbar.LENGTH_SHORT).show();
    }

    private void hideKeyboard()
    {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null)
            return;
        inputMethodManager.hideSoftInputFromWindow(
                getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    private void setupShortcut()
    {
        // The shortcut relaunches this class with ACTION_MAIN and no extras, so it always opens a
        // blank form, never an edit.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, getClass().getName());
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.new_reminder));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this,
                        R.drawable.ic_post_it));
        // The shortcut description goes back to the caller as this activity's result, and onCreate
        // finishes right after this returns.
        setResult(RESULT_OK, addIntent);
        return;
    }
}
