/*
 * Stores scheduled reminders in one SQLite table through SQLiteOpenHelper, turning
 * ScheduledReminder objects into rows and rows back into objects. Each public operation gets a
 * connection from the helper, runs one insert, update, delete or query, logs the outcome and
 * closes the connection in a finally block, so no handle outlives a call. SQLite errors are caught
 * and logged as non-fatal exceptions, and callers get null, an empty list or nothing instead of an
 * exception. Due dates are stored as epoch milliseconds, with 0 meaning no date, and attachment
 * URIs are stored as strings.
 */
package com.dalbedex.inboxit.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Models.ScheduledReminder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Database extends SQLiteOpenHelper {
    private static final String TAG = Database.class.getCanonicalName();
    private static final String DATABASE_NAME = "Inboxit";
    /**
     * Raising this number makes the helper call onUpgrade on existing installs, which drops the
     * table and so deletes every stored reminder.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Written to the due column when a reminder has no date. On read, 0 maps back to null, so a
     * date at exactly epoch millisecond 0 also reads back as null.
     */
    private static final Long NOT_DATED = 0L;
    /**
     * SQLite has no boolean type, so the send-failed flag is stored as 1 or 0. On read it is true
     * only when the value equals 1.
     */
    private static final int TRUE_VALUE = 1;
    private static final int FALSE_VALUE = 0;

    // ********************************************
    // Table Scheduled reminders - allows scheduling reminders for future times
    private static final String REMINDERS_TABLE_NAME = "scheduled_reminders_table";
    /**
     * Declared as INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns ids that keep increasing
     * and never reuses the id of a deleted row.
     */
    private static final String REMINDERS_COLUMN_ID = "_id"; // Column type: Long
    private static final String REMINDERS_COLUMN_TITLE = "reminder_title"; // Column type: String
    private static final String REMINDERS_COLUMN_BODY = "reminder_body"; // Column type: String
    private static final String REMINDERS_COLUMN_DUE = "reminder_due"; // Column type: Long
    private static final String REMINDERS_COLUMN_LABEL = "reminder_label"; // Column type: String
    private static final String REMINDERS_COLUMN_ATTACHMENT_URI = "reminder_attachment_uri"; // Column type: String
    private static final String REMINDERS_COLUMN_SEND_FAILED = "reminder_send_failed"; // Column type: Integer

    // Database creation sql statement
    private static final String CREATE_TABLE_SCHEDULED_REMINDERS =
            "CREATE TABLE " + REMINDERS_TABLE_NAME +
                    "(" +
                    REMINDERS_COLUMN_ID            + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    REMINDERS_COLUMN_TITLE         + " TEXT, " +
                    REMINDERS_COLUMN_BODY          + " TEXT, " +
                    REMINDERS_COLUMN_DUE           + " INTEGER, " +
                    REMINDERS_COLUMN_LABEL         + " TEXT, " +
                    REMINDERS_COLUMN_ATTACHMENT_URI + " TEXT, " +
                    REMINDERS_COLUMN_SEND_FAILED   + " INTEGER" +
                    ")";

    /**
     * Only records the name and version. The file is created or upgraded later, on the first
     * getWritableDatabase or getReadableDatabase call, which runs onCreate or onUpgrade as needed.
     */
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
     }

    /**
     * The existence check lets onCreate and onUpgrade both call this without getting a "table
     * already exists" error.
     */
    private void createTables(SQLiteDatabase db) {
        if (!isTableExists(db, REMINDERS_TABLE_NAME)) {
            db.execSQL(CREATE_TABLE_SCHEDULED_REMINDERS);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log(Log.WARN, TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        // Drop the old table and recreate it
        db.execSQL("DROP TABLE IF EXISTS " + REMINDERS_TABLE_NAME);
        // After the drop, the table is rebuilt with the current schema and is empty.
        createTables(db);

        Logger.log(Log.WARN, TAG, "Finished upgrading DB, " + "newVersion: " + newVersion);
    }

    // Scheduled Reminders methods
    public ScheduledReminder addScheduledReminder(ScheduledReminder reminder, Context context) {
        // A null reminder is logged and reported to the caller as null, the same result as a
        // failed insert.
        if (reminder == null) {
            Logger.logAsNonFatalException(context, TAG, "Tried to add null ScheduledReminder");
            return null;
        }

        SQLiteDatabase db = null;
        try {
            ContentValues values = reminderToContentValues(reminder);

            db = this.getWritableDatabase();
            // The row id that SQLite assigns is written back into the caller's own object, so the
            // returned reminder is the same instance, now carrying its id.
            reminder.setId(db.insertOrThrow(REMINDERS_TABLE_NAME, null, values));

            Logger.log(Log.INFO, TAG, "Added new scheduled reminder to DB, reminder: " + reminder);
        } catch (SQLiteException e) {
            Logger.logNonFatalException(context, TAG, "Exception while adding ScheduledReminder", e);
            // Returning null is how callers tell a failed insert from a successful one.
            reminder = null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return reminder;
    }

    /**
     * The id is left out. An insert therefore lets SQLite assign one, and an update never rewrites
     * the key. Dates and URIs pass through the converters below.
     */
    private ContentValues reminderToContentValues(ScheduledReminder reminder) {
        ContentValues values = new ContentValues();
        values.put(REMINDERS_COLUMN_TITLE, reminder.getTitle());
        values.put(REMINDERS_COLUMN_BODY, reminder.getBody());
        values.put(REMINDERS_COLUMN_DUE, dateTimeToLong(reminder.getScheduledDue()));
        values.put(REMINDERS_COLUMN_LABEL, reminder.getLabel());
        values.put(REMINDERS_COLUMN_ATTACHMENT_URI, uriToString(reminder.getAttachmentUri()));
        values.put(REMINDERS_COLUMN_SEND_FAILED, reminder.isSendFailed() ? TRUE_VALUE : FALSE_VALUE);
        return values;
    }

    public ScheduledReminder addOrUpdate(ScheduledReminder reminder, Context context) {
        // A reminder still holding INVALID_ID has never been saved, so it is inserted. Any other
        // id is treated as an existing row and updated in place.
        if (reminder.getId() == ScheduledReminder.INVALID_ID) {
            return addScheduledReminder(reminder, context);
        }

        SQLiteDatabase db = null;
        try {
            ContentValues values = reminderToContentValues(reminder);

            db = this.getWritableDatabase();
            // The id is matched through a bound parameter. Every column except _id is overwritten
            // with the reminder's current values.
            db.update(REMINDERS_TABLE_NAME, values, REMINDERS_COLUMN_ID + "=?", new String[] {String.valueOf(reminder.getId())});

            Logger.log(Log.INFO, TAG, "Updated scheduled reminder in DB, reminder: " + reminder);
        } catch (SQLiteException e) {
            Logger.logNonFatalException(context, TAG, "Exception while adding ScheduledReminder", e);
            reminder = null;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return reminder;
    }

    public void removeScheduledReminder(long id, Context context) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            long numRemoved = db.delete(REMINDERS_TABLE_NAME, REMINDERS_COLUMN_ID + "=?", new String[]{Long.toString(id)});
            Logger.log(Log.INFO, TAG, "Removed scheduled reminder from DB, id: " + id + ", numRemoved: " + numRemoved);
        } catch (SQLiteException e) {
            // Failures are reported only when a context is given. With a null context, the
            // exception is caught and dropped.
            if (context != null) {
                Logger.logNonFatalException(context, TAG, "Exception while trying to remove scheduled reminder, id: " + id, e);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void removeScheduledReminders(List<Long> ids, Context context) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // One placeholder per id
            String whereArgs[] = new String[ids.size()];
            for (int i = 0; i < whereArgs.length; i++) {
                whereArgs[i] = String.valueOf(ids.get(i));
            }
            // For ids [3, 7, 9], this builds "_id IN (?,?,?)" with arguments {"3","7","9"}, so a
            // single delete removes them all.
            String whereClause = REMINDERS_COLUMN_ID + " IN ("
                    + TextUtils.join(",", Collections.nCopies(whereArgs.length, "?")) + ")";
            long deleted = db.delete(REMINDERS_TABLE_NAME, whereClause, whereArgs);
            // The log shows both the requested ids and the number of rows actually deleted, so ids
            // with no matching row can be spotted.
            Logger.log(Log.INFO, TAG, "Removed reminders, ids: " + TextUtils.join(",", ids) + ", deleted: " + deleted);
        } catch (SQLiteException e) {
            Logger.logNonFatalException(context, TAG, "Exception while trying to remove scheduled reminders, ids: "
                    + TextUtils.join(",", ids), e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public ScheduledReminder getScheduledReminder(long id, Context context) {
        ScheduledReminder scheduledReminder = null;

        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            // If the table is missing, a warning is logged and null is returned instead of letting
            // the query throw.
            if (isTableExists(db, REMINDERS_TABLE_NAME)) {
                // The limit of "1" matches the fact that _id is the primary key, so at most one
                // row can match.
                Cursor cursor = db.query(REMINDERS_TABLE_NAME, null, REMINDERS_COLUMN_ID + "=?",
                        new String[]{Long.toString(id)}, null, null, null, "1");
                if (cursor != null && cursor.moveToFirst()) {
                    scheduledReminder = cursorToScheduledReminder(cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                Logger.log(Log.WARN, TAG, "ScheduledReminders table doesn't exist");
            }
        } catch (SQLiteException e) {
            Logger.logNonFatalException(context, TAG, "Exception while trying to get reminders", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return scheduledReminder;
    }

    public List<ScheduledReminder> getAllReminders(Context context) {
        // The list is created up front, so the caller receives an empty list, never null, when the
        // table is missing or the query fails.
        List<ScheduledReminder> list = new ArrayList<>();

        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            if (isTableExists(db, REMINDERS_TABLE_NAME)) {
                // No ORDER BY is given, so rows come back in whatever order SQLite chooses.
                Cursor cursor = db.query(REMINDERS_TABLE_NAME, null, null, null,
                        null, null, null);
                // The do/while loop runs only after moveToFirst succeeds, so an empty table skips
                // the loop.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ScheduledReminder reminder = cursorToScheduledReminder(cursor);
                        list.add(reminder);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                Logger.log(Log.WARN, TAG, "ScheduledReminders table doesn't exist");
            }
        } catch (SQLiteException e) {
            Logger.logNonFatalException(context, TAG, "Exception while trying to get reminders", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    public void removeAll(Context context) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            if (isTableExists(db, REMINDERS_TABLE_NAME)) {
                // Passing "1" as the where clause, rather than null, makes delete return the
                // number of rows removed. The log depends on that count.
                long numDeleted = db.delete(REMINDERS_TABLE_NAME,"1", null);
                Logger.log(Log.INFO, TAG, "Deleted all reminders, num deleted: " + numDeleted);
            }
        } catch (SQLiteException e) {
            Logger.logNonFatalException(context, TAG, "Exception while trying to remove all reminders", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Only the send-failed column is updated, so the other fields of the stored reminder stay as
     * they were.
     */
    public void setScheduledReminderSendFailed(long id, Context context) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put(REMINDERS_COLUMN_SEND_FAILED, TRUE_VALUE);
            db = this.getWritableDatabase();
            db.update(REMINDERS_TABLE_NAME, values, REMINDERS_COLUMN_ID + "=?",
                    new String[]{Long.toString(id)});

            Logger.log(Log.INFO, TAG, "Set scheduled reminder as failed to sent, id: " + id);
        } catch (SQLiteException e) {
            Logger.logNonFatalException(context, TAG, "Exception while trying to set shceduled reminder as send failed", e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    // *****************************************************************************
    // Helper methods
    private ScheduledReminder cursorToScheduledReminder(Cursor cursor) {
        // Column indexes are looked up by name for every row, so the physical column order in the
        // table does not matter. The order of the arguments must still match the ScheduledReminder
        // constructor.
        return new ScheduledReminder(
                cursor.getLong(cursor.getColumnIndex(REMINDERS_COLUMN_ID)),
                cursor.getString(cursor.getColumnIndex(REMINDERS_COLUMN_TITLE)),
                cursor.getString(cursor.getColumnIndex(REMINDERS_COLUMN_BODY)),
                longToDateTime(cursor.getLong(cursor.getColumnIndex(REMINDERS_COLUMN_DUE))),
                cursor.getString(cursor.getColumnIndex(REMINDERS_COLUMN_LABEL)),
                stringToUri(cursor.getString(cursor.getColumnIndex(REMINDERS_COLUMN_ATTACHMENT_URI))),
                cursor.getInt(cursor.getColumnIndex(REMINDERS_COLUMN_SEND_FAILED)) == TRUE_VALUE);
    }

    // Essentials helper functions for Date and Uri handling
    private static Uri stringToUri(String uriStr) {
        // Keeps null as null in both directions, so a reminder with no attachment is stored as
        // NULL and read back as null.
        return uriStr == null ? null : Uri.parse(uriStr);
    }

    private static String uriToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    private static Long dateTimeToLong(Date dateTime) {
        // A missing date becomes NOT_DATED (0). A present date becomes its epoch milliseconds, for
        // example 1500000000000.
        return dateTime != null ? dateTime.getTime() : NOT_DATED;
    }

    private static Date longToDateTime(Long timeMillis) {
        // Both null and 0 read back as no date. Any other value, such as 1500000000000, becomes a
        // Date holding those milliseconds.
        return (timeMillis == null || timeMillis.equals(NOT_DATED)) ? null : new Date(timeMillis);
    }

    /**
     * Returns false when the name is null or the database is null or closed, without running any
     * query.
     */
    private static boolean isTableExists(SQLiteDatabase db, String tableName) {
        boolean result = false;
        if (tableName != null && db != null && db.isOpen()) {
            // Counts the sqlite_master entries of type "table" with the given name, passing both
            // values as bound arguments. A count above zero means the table exists.
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName});
            if (!cursor.moveToFirst()) {
                return result;
            }
            int count = cursor.getInt(0);
            cursor.close();
            result = count > 0;
        }
        return result;
    }
}
