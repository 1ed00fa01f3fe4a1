/*
 * Lets the user keep labels, one per slot, in default SharedPreferences under four fixed
 * preference keys, behind a premium check. onCreateView reads the purchase state, wires the
 * floating button and the enable switch for that state, and loads the stored labels into
 * ListAdapter. MainActivity later calls premiumPurchaseStatusUpdated or premiumConsumed to rewire
 * both controls. The edit dialog's OK callbacks and the adapter's delete button write the
 * preferences and update the adapter's list, so the two stay in step. The adapter also owns the
 * button's visibility: it hides the button when labels are disabled or the list has reached
 * maxLabels.
 */
package com.dalbedex.inboxit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalbedex.inboxit.Billing.PremiumBillingHelper;
import com.dalbedex.inboxit.Helper.Utils;
import com.dalbedex.inboxit.Logger.Logger;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class LabelsFragment extends Fragment implements MainActivity.PremiumDependentFragment {

    private static String TAG = "LabelsFragment";
    private ListAdapter listAdapter;
    private FloatingActionButton fab;
    private SwitchCompat labelsEnabledSwitch;
    /**
     * Read from resources in onCreateView; ListAdapter compares the list size against it to decide
     * whether the add button shows.
     */
    private int maxLabels;
    private MyPreferenceManager mpm;
    /**
     * Records that a purchase was started from the switch, so a completed purchase can turn the
     * switch on; it is reset to NONE once that has been done.
     */
    private PurchaseInitiator purchaseInitiator = PurchaseInitiator.NONE;

    /**
     * The listeners are rewired before the switch is checked, so the setChecked(true) below goes
     * through the listener that matches isPurchased. For a purchased user that listener stores the
     * preference and updates the adapter.
     */
    @Override
    public void premiumPurchaseStatusUpdated (boolean isPurchased, MainActivity activity) {
        setupGmailLabelsEnabledSwitch(isPurchased, activity);
        setupFab(isPurchased, activity);
        if (purchaseInitiator == PurchaseInitiator.LABELS_SWITCH) {
            purchaseInitiator = PurchaseInitiator.NONE;
            labelsEnabledSwitch.setChecked(true);
            setLabelsEnabled(true);
        }
    }

    /**
     * Returns both controls to the unpurchased wiring. This unchecks the switch and disables the
     * rows without writing the stored preference, because the switch listener is removed before it
     * is unchecked.
     */
    @Override
    public void premiumConsumed (MainActivity activity) {
        setupGmailLabelsEnabledSwitch(false, activity);
        setupFab(false, activity);
    }

    /**
     * Order matters. fab and the switch are looked up before anything uses them. setupFab and the
     * switch setup run before the adapter exists, so the setLabelsEnabled(false) in the
     * unpurchased branch does nothing at this point. The adapter constructor then shows or hides
     * fab itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_labels, container, false);
        maxLabels = getResources().getInteger(R.integer.max_labels);
        View moreInfo = view.findViewById(R.id.more_info);
        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(Constants.LABELS_MORE_INFO_URL);
                intent.setData(data);
                startActivity(intent);
            }
        });
        fab = view.findViewById(R.id.fab);
        labelsEnabledSwitch = view.findViewById(R.id.labels_fragment_labels_enabled_switch);
        MainActivity activity = (MainActivity)getActivity();
        mpm = new MyPreferenceManager(activity);
        PremiumBillingHelper pbh = new PremiumBillingHelper(activity);
        boolean isPurchased = pbh.isPremiumPurchased();
        setupFab(isPurchased, activity);
        setupGmailLabelsEnabledSwitch(isPurchased, activity);
        setupLabelsRecyclerView(view);
        if (isPurchased) {
            // The constructor shows the fab whenever there is room; it follows the switch here.
            setLabelsEnabled(mpm.areGmailLabelsEnabled());
        }
        return view;
    }

    /**
     * Keys are read in slot order and empty slots are skipped, so list positions need not match
     * slot numbers. For example, with only slots 2 and 4 stored, the list is those two labels at
     * positions 0 and 1. Each item therefore carries its own key.
     */
    private void setupLabelsRecyclerView(View view)
    {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        ArrayList<ListItem> labels = new ArrayList<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        addLabelFromPreferences(sp, labels, R.string.pref_label_1_key);
        addLabelFromPreferences(sp, labels, R.string.pref_label_2_key);
        addLabelFromPreferences(sp, labels, R.string.pref_label_3_key);
        addLabelFromPreferences(sp, labels, R.string.pref_label_4_key);

        boolean areLabelsEnabled = mpm.areGmailLabelsEnabled();

        // The adapter gets the same preferences object, so its delete button removes entries from
        // the same store this method read.
        listAdapter = new ListAdapter(labels, areLabelsEnabled, sp);
        recyclerView.setAdapter(listAdapter);
    }

    /**
     * Each call replaces the previous listener. For a purchased user the free slot is looked up at
     * tap time, so slots freed since the screen opened are reused. Otherwise the tap starts the
     * purchase with a source string naming this button.
     */
    private void setupFab(boolean isPurchased, MainActivity activity) {
        if (isPurchased) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String key = getNextLabelPreferenceKey();
                    showEditLabelDialog(null, getNewLabelOkButtonCallback(key));
                }
            });
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.purchasePremium("labels_screen_new_label");
                }
            });
        }
    }

    /**
     * A purchased user's switch writes the preference and updates the rows on every change. An
     * unpurchased user's switch is forced off and any attempt to turn it on starts a purchase
     * instead.
     */
    private void setupGmailLabelsEnabledSwitch(boolean isPurchased, MainActivity activity) {
        if (isPurchased) {
            labelsEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    mpm.setGmailLabelsEnabled(isChecked);
                    setLabelsEnabled(isChecked);
                }
            });
        } else {
            // The listener is cleared first so that setChecked(false) does not run the previous
            // listener, which could store a preference or start a purchase.
            labelsEnabledSwitch.setOnCheckedChangeListener(null);
            labelsEnabledSwitch.setChecked(false);
            labelsEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    compoundButton.setChecked(false);
                    purchaseInitiator = PurchaseInitiator.LABELS_SWITCH;
                    activity.purchasePremium("labels_screen_labels_enabled_switch");
                }
            });
            // Hides the delete buttons, disables row taps and hides the add button, once the
            // adapter exists.
            setLabelsEnabled(false);
        }
    }

    /**
     * setChecked runs only when the stored value and the switch differ, and it goes through the
     * current listener; for a purchased user that writes the same value back and updates the
     * adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Keeps the switch in sync with the stored preference.
        boolean areLabelsEnabledInPrefs = mpm.areGmailLabelsEnabled();
        if (areLabelsEnabledInPrefs != labelsEnabledSwitch.isChecked()) {
            labelsEnabledSwitch.setChecked(areLabelsEnabledInPrefs);
        }
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(R.string.labels));
        }
    }

    /**
     * The null check covers calls made from onCreateView before setupLabelsRecyclerView has
     * created the adapter.
     */
    private void setLabelsEnabled(boolean isEnabled) {
        if (listAdapter == null) {
            return;
        }
        listAdapter.setLabelsEnabled(isEnabled);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(Log.INFO, TAG, "Showing " + MainFragment.class.getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(Log.INFO, TAG, "Stopping " + MainFragment.class.getSimpleName());
    }

    //
    // Returns the key of the label preference to use for the current edit operation. If a key cannot
    // be found, returns null.
    //
    private String getNextLabelPreferenceKey() {
        // The first slot with no stored entry wins, so a deleted slot is reused: with slots 1 and
        // 3 stored, this returns the slot 2 key.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!preferences.contains(getString(R.string.pref_label_1_key))) {
            return getString(R.string.pref_label_1_key);
        }

        if (!preferences.contains(getString(R.string.pref_label_2_key))) {
            return getString(R.string.pref_label_2_key);
        }

        if (!preferences.contains(getString(R.string.pref_label_3_key))) {
            return getString(R.string.pref_label_3_key);
        }

        if (!preferences.contains(getString(R.string.pref_label_4_key))) {
            return getString(R.string.pref_label_4_key);
        }

        return null;
    }

    /**
     * label is null when adding a new label and the current text when editing. okListener decides
     * whether the dialog closes, so a rejected entry leaves the dialog open for correction.
     */
    private void showEditLabelDialog(String label, MaterialDialog.SingleButtonCallback okListener) {
        final Activity activity = getActivity();
        if (activity == null) {
            Logger.log(Log.WARN, TAG, "null activity while trying to edit label");
            return;
        }

        // Because autoDismiss is off, neither button closes the dialog by itself, which is why the
        // cancel callback dismisses it explicitly.
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.fragment_edit_label, false)
                .autoDismiss(false)
                .onPositive(okListener)
                .positiveText(android.R.string.ok)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .negativeText(android.R.string.cancel)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Runs once the dialog is on screen, so the edit field can take focus and
                        // the soft keyboard can open for it.
                        MaterialDialog dialog = (MaterialDialog) dialogInterface;
                        EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.editLabel);
                        editText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                })
                .canceledOnTouchOutside(false)
                .build();
        // The text is filled in after build and before show, so the field already holds the label
        // when it appears.
        EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.editLabel);
        editText.setText(label);
        dialog.show();
    }

    //
    // A valid label consists of alphanumeric characters as well as a small set of special
    // characters.
    //
    @VisibleForTesting
    boolean isLabelValid(String label) {
        // Null and empty input return before the regex. matches() must cover the whole string, so
        // "work2" passes and "my label" fails on the space.
        if (label == null || label.isEmpty()) {
            return false;
        }

        final Pattern pattern = Pattern.compile("[a-zA-Z0-9-_]+");
        return pattern.matcher(label).matches();
    }

    //
    // Adds one label that's stored in SharedPreferences to the list of labels.
    //
    private void addLabelFromPreferences(SharedPreferences sp, ArrayList<ListItem> labels, int labelKeyId) {
        // A slot with no stored label is skipped, so the list grows only by slots that hold a
        // label.
        String labelKey = getString(labelKeyId);
        String label = sp.getString(labelKey, null);
        if (label != null) {
            labels.add(new ListItem(label, labelKey));
        }
    }

    /**
     * Records which control, if any, started the current purchase.
     */
    enum PurchaseInitiator {
        NONE,
        LABELS_SWITCH
    }

    /**
     * label is changed in place by updateLabel after an edit, while preferenceKey stays fixed for
     * the item's lifetime and decides which preference a delete removes.
     */
    private class ListItem {
        String label;
        String preferenceKey;

        ListItem(String label, String preferenceKey) {
            this.label = label;
            this.preferenceKey = preferenceKey;
        }

        String getLabel() {
            return label;
        }
    }

    /**
     * index is captured when the dialog opens and names the row to refresh. On invalid text a
     * toast is shown and the dialog stays open; otherwise the label is written under key, the row
     * is updated and the dialog closes.
     */
    private MaterialDialog.SingleButtonCallback getEditLabelOkButtonCallback(final String key, final int index) {
        return new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.editLabel);
                String text = Utils.getString(editText);
                if (!isLabelValid(text)) {
                    Toast.makeText(getActivity(), R.string.illegal_characters, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                preferences.edit()
                        .putString(key, text)
                        .apply();
                listAdapter.updateLabel(text, index);
                dialog.dismiss();
            }
        };
    }

    /**
     * Same validation as an edit, but the valid label is appended to the end of the list together
     * with its key, which may also hide the add button.
     */
    private MaterialDialog.SingleButtonCallback getNewLabelOkButtonCallback(final String key) {
        return new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.editLabel);
                String text = Utils.getString(editText);
                if (!isLabelValid(text)) {
                    Toast.makeText(getActivity(), R.string.illegal_characters, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                preferences.edit()
                        .putString(key, text)
                        .apply();
                listAdapter.addLabel(text, key);
                dialog.dismiss();
            }
        };
    }

    /**
     * Wraps the ArrayList built in setupLabelsRecyclerView, without a copy, and controls the
     * fragment's add button as labels are added, removed, enabled or disabled.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        private ArrayList<ListItem> list;
        private SharedPreferences sp;
        private boolean areLabelsEnabled;

        /**
         * The constructor already shows or hides fab by count, even when labels are disabled, so
         * fab must be assigned before the adapter is created.
         */
        ListAdapter(ArrayList<ListItem> labels, boolean areLabelsEnabled, SharedPreferences sp) {
            list = labels;
            this.sp = sp;
            this.areLabelsEnabled = areLabelsEnabled;
            updateFabVisibility();
        }

        /**
         * Disabling always hides the add button. Enabling shows it only if the list has room.
         * notifyDataSetChanged rebinds every row so the delete buttons and row taps match the new
         * state.
         */
        void setLabelsEnabled(boolean areLabelsEnabledLocal) {
            areLabelsEnabled = areLabelsEnabledLocal;
            if (!areLabelsEnabledLocal) {
                fab.hide();
            } else {
                updateFabVisibility();
            }
            notifyDataSetChanged();
        }

        /**
         * With maxLabels 4, three labels show the button and four hide it.
         */
        private void updateFabVisibility () {
            if (list.size() < maxLabels) {
                fab.show();
            } else {
                fab.hide();
            }
        }

        /**
         * The new item is appended, so with two labels it is inserted at position 2 before
         * visibility is rechecked.
         */
        void addLabel(String label, String preferenceKey) {
            ListItem item = new ListItem(label, preferenceKey);
            list.add(item);
            notifyItemInserted(list.size() - 1);
            updateFabVisibility();
        }

        /**
         * Changes only the in-memory item and redraws that row; the preference has already been
         * written by the caller.
         */
        void updateLabel(String label, int position) {
            ListItem item = list.get(position);
            item.label = label;
            notifyItemChanged(position);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textViewText;
            Button deleteButton;

            ViewHolder(View itemView) {
                super(itemView);
                textViewText = itemView.findViewById(R.id.text);
                deleteButton = itemView.findViewById(R.id.delete);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.labels_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        /**
         * Listeners are set again on each bind, and the disabled branch removes the row click
         * listener, so a recycled view never keeps the previous row's behaviour.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.textViewText.setText(list.get(position).getLabel());
            if (areLabelsEnabled) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = holder.getAdapterPosition();
                        // A second tap while the row's removal is still pending has no position.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The preference is removed first, then the list entry, then visibility is
                        // rechecked and the row removal is announced with the position read at tap
                        // time.
                        ListItem item = list.get(position);
                        sp.edit().remove(item.preferenceKey)
                                .apply();
                        list.remove(position);
                        updateFabVisibility();
                        notifyItemRemoved(position);
                    }
                });
                holder.itemView.setEnabled(true);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at tap time rather than at bind time, because
                        // earlier deletions shift rows after they were bound.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        ListItem item = list.get(position);
                        showEditLabelDialog(item.label, getEditLabelOkButtonCallback(item.preferenceKey, position));
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so row layout does not
                // shift when labels are toggled.
                holder.deleteButton.setVisibility(View.INVISIBLE);
                holder.itemView.setEnabled(false);
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
