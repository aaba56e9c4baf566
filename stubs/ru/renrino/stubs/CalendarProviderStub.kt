/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps calendars, events and reminders in SQLite under the CalendarContract column
 * names, and answers instances/when/{begin}/{end} with one row per event that overlaps the range
 * (no recurrence rules: nothing here writes or reads them). Every caller is treated as a sync
 * adapter, so deletes remove rows.
 */
package ru.renrino.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CalendarProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        listOf(
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, name TEXT, " +
                "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, " +
                "visible INTEGER, sync_events INTEGER, calendar_timezone TEXT, allowedReminders TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, " +
                "eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, eventTimezone TEXT, " +
                "eventStatus INTEGER, availability INTEGER, hasAlarm INTEGER, _sync_id TEXT, sync_data1 TEXT, " +
                "customAppPackage TEXT, customAppUri TEXT, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)",
            "CREATE VIEW instances AS SELECT _id AS event_id, dtstart AS begin, dtend AS end, * FROM events WHERE deleted=0",
        ).forEach(db::execSQL)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val path = uri.pathSegments
        if (path[0] != "instances") return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
        // path is instances/when/{begin}/{end}.
        val where = "begin<=CAST(? AS INTEGER) AND end>=CAST(? AS INTEGER)" + (selection?.let { " AND ($it)" } ?: "")
        return db.query("instances", projection, where, arrayOf(path[3], path[2]) + selectionArgs.orEmpty(), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insertOrThrow(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update(table(uri), values, "_id=?", arrayOf(ContentUris.parseId(uri).toString()))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        db.delete(table(uri), selection, selectionArgs)

    override fun getType(uri: Uri): String? = null

    private fun table(uri: Uri): String =
        uri.pathSegments[0].also { require(it in listOf("calendars", "events", "reminders")) { "Unknown URI $uri" } }
}
