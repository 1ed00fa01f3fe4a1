/*
 * Backs a RecyclerView list of scheduled reminders with swipe-to-reveal delete and an undoable
 * delayed deletion. The constructor sorts the list in place, and binding fills each row and wires
 * a delete click and an edit click. Delete drops the item from the list at once and posts a
 * main-thread runnable that removes it from the database and cancels it after the Remote Config
 * undo timeout. It also notifies the listener so the undo UI can appear. undoDeletion cancels that
 * runnable and reinserts the item; two id-keyed maps track what is still pending.
 */
package com.dalbedex.inboxit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.dalbedex.inboxit.Database.Database;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Models.ScheduledReminder;

import java.util.Collections;
import java.util.List;

public class ScheduledReminderRecyclerViewAdapter
    extends RecyclerView.Adapter<ScheduledReminderRecyclerViewAdapter.ViewHolder> {

  private static final String TAG = ScheduledReminderRecyclerViewAdapter.class.getSimpleName();

  /**
   * Bound to the main looper, so the deletion runnables run on the UI thread alongside list
   * changes.
   */
  private final Handler handler;
  /**
   * The caller's own list object, sorted and mutated in place by delete and undo.
   */
  private final List<ScheduledReminder> values;
  private final boolean deletionEnabled;
  private final Database database;
  private final Context context;
  private final ReminderDeletedListener listener;
  /**
   * Reminders already removed from the list whose database deletion has not run yet.
   */
  private final LongSparseArray<ScheduledReminder> pendingDeletionReminders = new LongSparseArray<>();
  private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
  /**
   * The queued deletion runnable per reminder id, kept so undo can pull it from the handler.
   */
  private final LongSparseArray<Runnable> pendingRunnables = new LongSparseArray<>();

  public static class ViewHolder extends RecyclerView.ViewHolder {
    SwipeRevealLayout swipeLayout;
    final FrameLayout layout;
    final TextView dueTime;
    final TextView summary;
    final View deleteButton;
    final View failedNotion;
    final ImageView attachmentIcon;
    ScheduledReminder scheduledReminder;

    ViewHolder(View view) {
      super(view);
      this.swipeLayout = view.findViewById(R.id.reminder_item_swipe_layout);
      this.layout = view.findViewById(R.id.reminder_item_layout);
      this.dueTime = view.findViewById(R.id.reminder_item_due_time);
      this.summary = view.findViewById(R.id.reminder_item_summary);
      this.deleteButton = view.findViewById(R.id.reminder_item_delete);
      this.failedNotion = view.findViewById(R.id.reminder_item_failed_notion);
      this.attachmentIcon = view.findViewById(R.id.reminder_item_attachment);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + summary.getText() + "'";
    }
  }

  ScheduledReminderRecyclerViewAdapter(List<ScheduledReminder> items,
                                       final boolean deletionEnabled,
                                       final Database database,
                                       final ReminderDeletedListener listener,
                                       final Context context) {
    // Opening one row's swipe layout closes any other open row.
    viewBinderHelper.setOpenOnlyOne(true);

    values = items;
    Collections.sort(values);
    this.deletionEnabled = deletionEnabled;
    this.database = database;
    this.context = context;
    this.listener = listener;
    this.handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.scheduled_reminder_list_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    final ScheduledReminder scheduledReminder = values.get(position);
    holder.scheduledReminder = scheduledReminder;
    // Swipe open/closed state is tracked by the reminder's toString, which serves as the row key.
    viewBinderHelper.bind(holder.swipeLayout, holder.scheduledReminder.toString());

    // Pattern gives two-digit day, month and year, then 24-hour time.
    final String dueString =
        DateFormat.format("dd/MM/yy | HH:mm", holder.scheduledReminder.getScheduledDue().getTime()).toString();
    holder.dueTime.setText(dueString);

    String summaryString = holder.scheduledReminder.getTitle();
    // An empty or null title falls back to the body.
    if (TextUtils.isEmpty(summaryString)) {
      summaryString = holder.scheduledReminder.getBody();
    }
    holder.summary.setText(summaryString);

    // Recycled holders may still be open from an earlier row, so each bind closes them without
    // animation.
    holder.swipeLayout.close(false);
    // With deletion disabled, dragging is locked so the delete button can never be revealed.
    holder.swipeLayout.setLockDrag(!deletionEnabled);
    holder.failedNotion.setVisibility(scheduledReminder.isSendFailed() ? View.VISIBLE : View.GONE);
    holder.attachmentIcon.setVisibility(scheduledReminder.hasAttachment() ? View.VISIBLE : View.GONE);

    if (deletionEnabled) {
      holder.deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Runs after the undo window unless undoDeletion removes it first: deletes the row,
          // clears both pending maps and cancels the reminder.
          Runnable removeNowRunnable = new Runnable() {
            @Override
            public void run() {
              database.removeScheduledReminder(scheduledReminder.getId(), context);
              pendingRunnables.remove(scheduledReminder.getId());
              pendingDeletionReminders.remove(scheduledReminder.getId());
              scheduledReminder.cancel(context);
            }
          };

          // With the 3000 ms default, the runnable fires at 3000 ms and the listener is given 2500
          // ms, so the undo UI ends half a second early.
          int undoWindowMs = RemoteConfig.getReminderDeletionUndoTimeoutMs();
          pendingRunnables.append(scheduledReminder.getId(), removeNowRunnable);

          handler.postDelayed(removeNowRunnable, undoWindowMs);
          Logger.log(Log.INFO, TAG, "Posting handler for reminder deletion, timeoutMs: " + undoWindowMs
              + ", id: " + scheduledReminder.getId());

          // Show undo UI a bit before actual removal
          listener.reminderDeleted(scheduledReminder, undoWindowMs - 500, values.size() - 1);

          holder.swipeLayout.close(false);

          pendingDeletionReminders.append(scheduledReminder.getId(), scheduledReminder);
          // position is the one captured at bind; notifyDataSetChanged rebinds every row so later
          // clicks capture fresh positions. The lastIndex sent to the listener was computed before
          // this removal.
          values.remove(position);
          notifyDataSetChanged();
        }
      });
    }

    holder.layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        final Intent editIntent = new Intent(context, NewReminderActivity.class);
        holder.scheduledReminder.fillIntent(editIntent);
        context.startActivity(editIntent);
      }
    });
  }

  /**
   * Clears this id from both maps and cancels its runnable if still queued, then re-adds the
   * reminder and re-sorts so it lands in its ordered place.
   */
  void undoDeletion(final ScheduledReminder scheduledReminder) {
    final long id = scheduledReminder.getId();
    Logger.log(Log.INFO, TAG, "Undo deletion, removing pending runnable, id: " + id);

    pendingDeletionReminders.remove(scheduledReminder.getId());

    final Runnable removeNowRunnable = pendingRunnables.get(id);
    if (removeNowRunnable != null) {
      pendingRunnables.remove(id);
      handler.removeCallbacks(removeNowRunnable);
    }

    values.add(scheduledReminder);
    Collections.sort(values);
    notifyDataSetChanged();
  }

  LongSparseArray<ScheduledReminder> getRemindersPendingDeletion() {
    // Passing null drops every queued runnable on this handler, so none of the pending deletions
    // will run here; the live map is returned for the caller to handle.
    handler.removeCallbacksAndMessages(null);
    return pendingDeletionReminders;
  }

  @Override
  public int getItemCount() {
    return values.size();
  }

  /**
   * Saves and restores only the swipe layouts' open/closed state.
   */
  public void saveStates(Bundle outState) {
    viewBinderHelper.saveStates(outState);
  }

  public void restoreStates(Bundle inState) {
    viewBinderHelper.restoreStates(inState);
  }

  /**
   * Receives the deleted reminder, how long to show undo in ms, and the list's last index before
   * removal.
   */
  interface ReminderDeletedListener {
    void reminderDeleted(final ScheduledReminder scheduledReminder, final int undoWindowMs, final int lastIndex);
  }
}
