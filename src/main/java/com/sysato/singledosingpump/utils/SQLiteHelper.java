package com.sysato.singledosingpump.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device table: one row per added pump, with its mac, name, snKey and group text.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    public static String table_name = "device_info";

    public SQLiteHelper(Context context) {
        super(context, "device.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + table_name + " (mac text, name text, snKey text, groups text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
