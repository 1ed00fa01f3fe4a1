/*
 * Keeps a list that is shared by reference with the adapter. onStart refills that list in place
 * from the database, sorts it and notifies the adapter, and the empty view follows the adapter's
 * whole-list changes. Deletions stay pending in the adapter, which calls reminderDeleted to show
 * an Undo Snackbar lasting the undo window. onStop removes the pending reminders from the database
 * and cancels them.
 */
package com.dalbedex.inboxit;

import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Models.ScheduledReminder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the stored reminders by due time, read again each time the screen starts. A deleted row can
 * be brought back with Undo until its deletion runs; leaving the screen carries out the deletions
 * still pending and drops the Undo message.
 */
public class ScheduledRemindersFragment extends Fragment
        implements ScheduledReminderRecyclerViewAdapter.ReminderDeletedListener
{
    private ScheduledReminderRecyclerViewAdapter adapter;
    private Database database;
    private TextView emptyView;
    /**
     * The adapter holds this same list, so it is cleared and refilled, never replaced.
     */
    private final List<ScheduledReminder> reminders = new ArrayList<>();
    private Snackbar undoSnackbar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_scheduled_reminders, container, false);
        database = new Database(getContext());
        adapter = new ScheduledReminderRecyclerViewAdapter(reminders,
                RemoteConfig.isRemindersDeletionEnabled(), database, this, getContext());
        if (savedInstanceState != null)
        {
            // Restores the adapter's saved states before the list is filled in onStart.
            adapter.restoreStates(savedInstanceState);
        }
        // Only onChanged is overridden, so only whole-list notifications refresh the empty view;
        // item-range notifications do not reach it.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                updateEmptyView();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.scheduled_reminders_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.scheduled_reminders_empty);
        // Called once here, because onChanged fires only on a later notification.
        updateEmptyView();
        return view;
    }

    private void updateEmptyView()
    {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void reminderDeleted(final ScheduledReminder scheduledReminder, int undoWindowMs, int lastIndex)
    {
        // The Snackbar stays for undoWindowMs, the same time the adapter allows for undo. A later
        // deletion replaces the stored reference.
        undoSnackbar = Snackbar.make(requireView(), R.string.reminder_deleted, undoWindowMs)
                .setAction(R.string.undo, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        adapter.undoDeletion(scheduledReminder);
                    }
                });
        undoSnackbar.show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (adapter != null)
        {
            // The adapter exists only once onCreateView has run.
            adapter.saveStates(outState);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        reminders.clear();
        reminders.addAll(database.getAllReminders(getContext()));
        // Sorted by ScheduledReminder's own ordering.
        Collections.sort(reminders);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (undoSnackbar != null)
        {
            // Dismissed first, so Undo can no longer be pressed once the pending deletions are
            // carried out.
            undoSnackbar.dismiss();
        }
        LongSparseArray<ScheduledReminder> pending = adapter.getRemindersPendingDeletion();
        for (int i = 0; i < pending.size(); i++)
        {
            ScheduledReminder scheduledReminder = pending.valueAt(i);
            // Each pending reminder is deleted from the database and its scheduling cancelled.
            database.removeScheduledReminder(scheduledReminder.getId(), getContext());
            scheduledReminder.cancel(getContext());
        }
        // Cleared after the loop so the entries handled here are not removed again on a later
        // stop.
        pending.clear();
    }
}
