/*
 * Exposes rows of the sending_mms_v2 table through a content URI, for reading only. A static
 * UriMatcher tells a whole-table URI apart from one that ends in a numeric row id. query turns a
 * row id into an _id filter, and getType maps each URI kind to a MIME type. Each query gets the
 * database from DbHandler and runs through a strict SQLiteQueryBuilder. insert, update and delete
 * always throw SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zalneren.utils.Log;

/**
 * Read-only provider over the sending MMS table.
 */
public class SendingMmsContentProvider extends ContentProvider {

    /**
     * The matcher rules and CONTENT_URI are both built from this authority, so they change
     * together.
     */
    private static final String authorities = "com.zalneren.sleeping.free.sending.mms";

    private static final String contentProviderURL = "content://"
	    + authorities;

    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);

    /**
     * Codes returned by uriMatcher: ALL_ROWS for the bare authority, SINGLE_ROW for the authority
     * plus one numeric segment such as /15.
     */
    private static final int ALL_ROWS = 1;
    private static final int SINGLE_ROW = 2;
    private static final UriMatcher uriMatcher;

    static {
	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	uriMatcher.addURI(authorities, null, ALL_ROWS);
	// "#" matches only a path segment of digits, so the id that query appends into the SQL is
	// always a number.
	uriMatcher.addURI(authorities, "#", SINGLE_ROW);
    }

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
	    Log.i("SendingMmsContentProvider.query()",
		    "performing a query against the SendingMms table");
	}

	// Caller's selection, plus an _id filter for single-row URIs. For example, selection
	// "status=2" on "/15" becomes "(status=2) AND _id = 15".
	String whereClause;
	if (uriMatcher.match(uri) == SINGLE_ROW) {
	    whereClause = new StringBuilder(
		    TextUtils.isEmpty(selection) ? "" : "(" + selection + ")")
		    .append(TextUtils.isEmpty(selection) ? "" : " AND ")
		    .append(BaseColumns._ID).append(" = ")
		    .append(uri.getPathSegments().get(0)).toString();
	} else {
	    // Any URI that is not SINGLE_ROW, including one the matcher rejects, queries the whole
	    // table with the caller's selection; a null selection becomes an empty where clause.
	    whereClause = selection == null ? "" : selection;
	}

	if (TextUtils.isEmpty(sortOrder)) {
	    sortOrder = BaseColumns._ID;
	}

	SQLiteDatabase db = DbHandler.getInstance(getContext()).getDb();
	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	builder.setTables("sending_mms_v2");
	// Strict mode makes the builder validate the selection before running the query.
	builder.setStrict(true);
	Cursor cursor = builder.query(db,
		projection, whereClause, selectionArgs, null, null, sortOrder);

	// Observers of this URI are told through the cursor when a notifyChange is sent for it.
	cursor.setNotificationUri(getContext().getContentResolver(), uri);

	return cursor;
    }

    @Override
    public String getType(Uri uri) {
	String contentType = null;
	switch (uriMatcher.match(uri)) {
	case ALL_ROWS:
	    contentType = "vnd.android.cursor.dir/com.zalneren.uinbox";
	    break;
	case SINGLE_ROW:
	    contentType = "vnd.android.cursor.item/messages";
	    break;
	default:
	    // Unlike query, getType rejects URIs the matcher does not know.
	    throw new IllegalArgumentException("Unsupported URI: " + uri);
	}
	return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
	// read-only access
	throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	// read-only access
	throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
	    String[] selectionArgs) {
	// read-only access
	throw new SQLException("Read-only access is allowed");
    }
}
