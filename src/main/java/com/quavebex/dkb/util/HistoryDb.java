/*
 * Stores search keywords in one SQLite table ordered by an autoincrement id. addHistory deletes
 * any row with the same name before inserting, so each keyword appears once and adding it again
 * makes it the newest. showHistory reads names by descending id, newest first.
 */
package com.quavebex.dkb.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史
 */
public class HistoryDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "history.db";
    private static final String TABLE = "history";

    public HistoryDb(Context context) {
        // Schema version 1; onUpgrade is empty, so raising the version without adding code there
        // leaves the table untouched.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 历史关键词,最近的在前
     */
    public List<String> showHistory() {
        List<String> list = new ArrayList<String>();
        SQLiteDatabase db = getReadableDatabase();
        // AUTOINCREMENT ids only grow, so descending id puts the most recent keyword first.
        Cursor cursor = db.query(TABLE, new String[]{"name"}, null, null, null, null, "id DESC");
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    /**
     * 保存关键词,重复的移到最前
     */
    public void addHistory(String name) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting then inserting gives a new, larger id: with a(1) and b(2), adding a leaves b(2)
        // and a(3), which shows as a, b.
        db.delete(TABLE, "name = ?", new String[]{name});
        ContentValues values = new ContentValues();
        values.put("name", name);
        // No row limit is applied, so the table grows with every new keyword.
        db.insert(TABLE, null, values);
    }
}
