/*
 * Keeps one lazily built SQLiteOpenHelper for the whole process and hands out its writable
 * database. The sending_mms_v2 and subscribers tables are created only when the database file is
 * first made.
 */
package com.zalneren.callsautoresponder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the app's one database, shared by the providers.
 */
public class DbHandler {

	private static final String DB_NAME = "callsautoresponder.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing file instead of
	 * onCreate.
	 */
	private static final int DB_VERSION = 1;

	private static DbHandler instance;

	private final SQLiteOpenHelper helper;

	private DbHandler(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table sending_mms_v2 ("
						+ "_id integer primary key autoincrement, "
						+ "profile_id integer, status_name text, run_id integer, "
						+ "sending_time integer, status integer, lookup text, "
						+ "phone_number text, message text, keywords text)");
				db.execSQL("create table subscribers ("
						+ "_id integer primary key autoincrement, "
						+ "lookup text, phone_number text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper. The application context
	 * is stored so that the static field holds no Activity.
	 */
	public static synchronized DbHandler getInstance(Context context) {
		if (instance == null) {
			instance = new DbHandler(context.getApplicationContext());
		}
		return instance;
	}

	public SQLiteDatabase getDb() {
		return helper.getWritableDatabase();
	}
}
