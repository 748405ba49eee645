/*
 * Stand-in for the desk clock's alarm provider, which belongs to another app and is not here.
 * It serves content://com.android.deskclock/alarm from an in-memory table with the columns that
 * AlarmHandler reads, and notifies observers of the URI on every change, as the desk clock does
 * when a user edits an alarm. Register it under the authority com.android.deskclock.
 */
package com.android.deskclock;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class AlarmProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.android.deskclock/alarm");
    private static final String TABLE = "alarms";

    private SQLiteDatabase mDatabase;

    /** Sets an alarm as a user would in the desk clock. */
    public static Uri addAlarm(ContentResolver resolver, int hour, int minutes, int daysOfWeek,
            boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("daysofweek", daysOfWeek);
        values.put("enabled", enabled ? 1 : 0);
        return resolver.insert(CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, hour INTEGER,"
                + " minutes INTEGER, daysofweek INTEGER, enabled INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mDatabase.query(TABLE, projection, selection, selectionArgs, null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.insert(TABLE, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDatabase.update(TABLE, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabase.delete(TABLE, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
