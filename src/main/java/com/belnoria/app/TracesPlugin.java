package com.belnoria.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Daily marks, kept in a local SQLite database. A mark is keyed by day, kind and item, so the same
 * mark offered twice is the same row.
 */
@CapacitorPlugin(name = "Traces")
public class TracesPlugin extends Plugin {

    private static final String TAG = "SunanTraces";

    /** Opened on first use. */
    private Db db;

    private Db db() {
        // Opened once and kept for the plugin's lifetime.
        if (db == null) db = new Db(getContext());
        return db;
    }

    /** The schema: day, kind, item as the row's key, and the time it was marked. */
    public static final class Db extends SQLiteOpenHelper {
        public Db(Context context) {
            // Version 1. Raising it calls onUpgrade instead of onCreate on existing installs.
            super(context, "traces.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE traces (day TEXT NOT NULL, kind TEXT NOT NULL, item TEXT NOT NULL, at INTEGER NOT NULL, PRIMARY KEY (day, kind, item))");
            db.execSQL("CREATE INDEX traces_day ON traces (day)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int from, int to) {
        }
    }

    /**
     * Inputs are checked before they reach the database: a yyyy-MM-dd date, and short lowercase words.
     */
    private static boolean validDay(String day) {
        // Checks shape only, so 2024-13-45 passes. The fixed width keeps string order equal to
        // date order, which range and days rely on.
        return day != null && day.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    private static boolean validWord(String word) {
        // Whole-string match: 1 to 40 characters, from a–z, 0–9, ':' and '-'.
        return word != null && word.matches("[a-z0-9:-]{1,40}");
    }

    /**
     * Marks an item on a day, or removes the mark when {@code done} is false. Marking again replaces
     * the row and with it the time it was marked.
     */
    @PluginMethod
    public void put(PluginCall call) {
        String day = call.getString("day");
        String kind = call.getString("kind");
        String item = call.getString("item");
        // A missing or null "done" means mark.
        boolean done = Boolean.TRUE.equals(call.getBoolean("done", true));
        if (!validDay(day) || !validWord(kind) || !validWord(item)) {
            call.reject("invalid");
            return;
        }

        SQLiteDatabase db = db().getWritableDatabase();
        if (done) {
            ContentValues row = new ContentValues();
            row.put("day", day);
            row.put("kind", kind);
            row.put("item", item);
            row.put("at", System.currentTimeMillis());
            db.insertWithOnConflict("traces", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // Removing a mark that doesn't exist changes nothing and still resolves.
            db.delete("traces", "day = ? AND kind = ? AND item = ?", new String[] { day, kind, item });
        }
        Log.i(TAG, (done ? "put " : "delete ") + day + " " + kind + ":" + item);
        call.resolve();
    }

    /** The calendar: how many marks each day holds, newest first. */
    @PluginMethod
    public void days(PluginCall call) {
        // Clamped to 1..400 and default 60, so only a bounded int is concatenated into the SQL.
        // For example, 0 becomes 1 and 1000 becomes 400.
        int limit = Math.max(1, Math.min(400, call.getInt("limit", 60)));

        JSArray days = new JSArray();
        Cursor cursor = db().getReadableDatabase().rawQuery(
                "SELECT day, COUNT(*) FROM traces GROUP BY day ORDER BY day DESC LIMIT " + limit, null);
        try {
            while (cursor.moveToNext()) {
                JSObject into = new JSObject();
                into.put("day", cursor.getString(0));
                into.put("count", cursor.getInt(1));
                days.put(into);
            }
        } finally {
            cursor.close();
        }
        JSObject out = new JSObject();
        out.put("days", days);
        call.resolve(out);
    }

    /** All marks from one day to another, both inclusive, ordered by day and then by time. */
    @PluginMethod
    public void range(PluginCall call) {
        String from = call.getString("from");
        String to = call.getString("to");
        if (!validDay(from) || !validDay(to)) {
            call.reject("invalid");
            return;
        }

        JSArray rows = new JSArray();
        Cursor cursor = db().getReadableDatabase().query("traces",
                new String[] { "day", "kind", "item", "at" },
                "day >= ? AND day <= ?", new String[] { from, to }, null, null, "day ASC, at ASC");
        try {
            while (cursor.moveToNext()) {
                JSObject row = new JSObject();
                row.put("day", cursor.getString(0));
                row.put("kind", cursor.getString(1));
                row.put("item", cursor.getString(2));
                row.put("at", cursor.getLong(3));
                rows.put(row);
            }
        } finally {
            cursor.close();
        }
        JSObject out = new JSObject();
        out.put("rows", rows);
        call.resolve(out);
    }
}
