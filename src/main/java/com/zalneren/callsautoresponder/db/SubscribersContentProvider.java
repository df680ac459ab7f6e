/*
 * Exposes the subscribers table for reading only. Every query, whatever its URI, runs the caller's
 * projection, selection, arguments and sort order against that one table through a strict
 * SQLiteQueryBuilder, using the database from DbHandler. getType gives one directory MIME type for
 * any URI, and insert, update and delete always throw SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.zalneren.utils.Log;

/**
 * Read-only provider over the subscribers table.
 */
public class SubscribersContentProvider extends ContentProvider {

    private static final String authorities = "com.zalneren.sleeping.free.subscribers";

    private static final String contentProviderURL = "content://" + authorities;

    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);

    @Override
    public boolean onCreate() {
	// Obtains the DbHandler instance when the provider starts; query calls getInstance again to
	// reach the database.
	DbHandler.getInstance(getContext());
	return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
	    String[] selectionArgs, String sortOrder) {
	if (Log.IS_LOG) {
	    Log.i("SubscribersContentProvider",
		    "start query uri=" + uri.toString());
	}

	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	builder.setTables("subscribers");
	builder.setStrict(true);
	// With no URI matching, a row id or other path on the URI does not narrow the result; strict
	// mode makes the builder validate the selection first.
	Cursor cursor = builder.query(DbHandler.getInstance(getContext()).getDb(),
		projection, selection, selectionArgs, null, null, sortOrder);

	// configure to watch for content changes
	cursor.setNotificationUri(getContext().getContentResolver(), uri);
	return cursor;
    }

    @Override
    public String getType(Uri url) {
	return "vnd.android.cursor.dir/com.zalneren.sleeping.free.subscribers";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
	// read-only access
	throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

	throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
	    String[] selectionArgs) {
	// read-only access
	throw new SQLException("Read-only access is allowed");
    }

}
