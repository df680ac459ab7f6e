/*
 * Serves a read-only view of the sending_mms_v2 table in two shapes: a summary with one row per
 * profile_id and run_id pair, and the detailed rows of one such pair. query picks the SQL by URI.
 * The details URI runs DETAILS_SQL with two positional arguments, and every other URI builds the
 * grouped summary from GENERAL_SQL's column list through SQLiteQueryBuilder. The public INDEX_
 * constants give the cursor column positions for both shapes, so they must stay in step with the
 * SQL strings. insert, update and delete always throw SQLException.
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
import android.text.TextUtils;

import com.zalneren.utils.Log;

public class SentListContentProvider extends ContentProvider {

	private static final String authorities = "com.zalneren.sleeping.free.sentlist";

	private static final String contentProviderURL = "content://"
			+ authorities;
	private static final String contentDetailsProviderURL = "content://"
			+ authorities + "/details";

	private static final UriMatcher sUriMatcher;

	/**
	 * Selects, for each row s, its _id, profile_id, status_name, run_id and sending_time. It adds
	 * count_1 to count_5, each a correlated subquery that counts rows with that status (1 to 5)
	 * and the same profile_id and run_id. Because each subquery groups, a status with no matching
	 * rows yields no row and so gives NULL rather than 0. For example, a run with two status-1
	 * rows and no status-3 rows gets count_1 = 2 and count_3 = NULL.
	 */
	public static final String GENERAL_SQL = "select s."
			+ "_id"
			+ " as _id, "
			+ "s."
			+ "profile_id"
			+ ", "
			+ "s."
			+ "status_name"
			+ ", "
			+ "s."
			+ "run_id"
			+ ", "
			+ "s."
			+ "sending_time"
			+ ", "
			+ "( "
			+ "select count(s1."
			+ "status"
			+ ")"
			+ " from "
			+ "sending_mms_v2"
			+ " s1 "
			+ "where s1."
			+ "status"
			+ "="
			+ "1"
			+ " and s1."
			+ "profile_id"
			+ " = s."
			+ "profile_id"
			+ " and s1."
			+ "run_id"
			+ " = s."
			+ "run_id"
			+ " "
			+ "group by s1."
			+ "profile_id"
			+ ", s1."
			+ "run_id"
			+ ", s1."
			+ "status"
			+ " "
			+ ") as count_1, "
			+ "( "
			+ "select count(s2."
			+ "status"
			+ ")"
			+ " from "
			+ "sending_mms_v2"
			+ " s2 "
			+ "where s2."
			+ "status"
			+ "="
			+ "2"
			+ " and s2."
			+ "profile_id"
			+ " = s."
			+ "profile_id"
			+ " and s2."
			+ "run_id"
			+ " = s."
			+ "run_id"
			+ " "
			+ "group by s2."
			+ "profile_id"
			+ ", s2."
			+ "run_id"
			+ ", s2."
			+ "status"
			+ " "
			+ ") as count_2, "
			+ "( "
			+ "select count(s3."
			+ "status"
			+ ")"
			+ " from "
			+ "sending_mms_v2"
			+ " s3 "
			+ "where s3."
			+ "status"
			+ "="
			+ "3"
			+ " and s3."
			+ "profile_id"
			+ " = s."
			+ "profile_id"
			+ " and s3."
			+ "run_id"
			+ " = s."
			+ "run_id"
			+ " "
			+ "group by s3."
			+ "profile_id"
			+ ", s3."
			+ "run_id"
			+ ", s3."
			+ "status"
			+ " "
			+ ") as count_3, "
			+ "( "
			+ "select count(s4."
			+ "status"
			+ ")"
			+ " from "
			+ "sending_mms_v2"
			+ " s4 "
			+ "where s4."
			+ "status"
			+ "="
			+ "4"
			+ " and s4."
			+ "profile_id"
			+ " = s."
			+ "profile_id"
			+ " and s4."
			+ "run_id"
			+ " = s."
			+ "run_id"
			+ " "
			+ "group by s4."
			+ "profile_id"
			+ ", s4."
			+ "run_id"
			+ ", s4."
			+ "status"
			+ " "
			+ ") as count_4, "
			+ "( "
			+ "select count(s5."
			+ "status"
			+ ")"
			+ " from "
			+ "sending_mms_v2"
			+ " s5 "
			+ "where s5."
			+ "status"
			+ "="
			+ "5"
			+ " and s5."
			+ "profile_id"
			+ " = s."
			+ "profile_id"
			+ " and s5."
			+ "run_id"
			+ " = s."
			+ "run_id"
			+ " "
			+ "group by s5."
			+ "profile_id"
			+ ", s5."
			+ "run_id"
			+ ", s5."
			+ "status" + " ) as count_5 "
			+ "from "
			+ "sending_mms_v2" + " s ";

	/**
	 * Goes after GENERAL_SQL and any where clause. It collapses each profile_id and run_id pair
	 * into one row and puts the newest sending_time first; SQLite fills the non-aggregated columns
	 * from one row of each group.
	 */
	public static final String GENERAL_SQL2 = " group by s."
			+ "profile_id" + ", s."
			+ "run_id" + " order by s."
			+ "sending_time" + " desc";
	
	/**
	 * GENERAL_SQL with its grouping and ordering built in, plus two more columns: the min and max
	 * sending_time of each group, as start_time and end_time, read at INDEX_START_TIME and
	 * INDEX_END_TIME.
	 */
	public static final String GENERAL_LOG_SQL = "select s."
		+ "_id"
		+ " as _id, "
		+ "s."
		+ "profile_id"
		+ ", "
		+ "s."
		+ "status_name"
		+ ", "
		+ "s."
		+ "run_id"
		+ ", "
		+ "s."
		+ "sending_time"
		+ ", "
		+ "( "
		+ "select count(s1."
		+ "status"
		+ ")"
		+ " from "
		+ "sending_mms_v2"
		+ " s1 "
		+ "where s1."
		+ "status"
		+ "="
		+ "1"
		+ " and s1."
		+ "profile_id"
		+ " = s."
		+ "profile_id"
		+ " and s1."
		+ "run_id"
		+ " = s."
		+ "run_id"
		+ " "
		+ "group by s1."
		+ "profile_id"
		+ ", s1."
		+ "run_id"
		+ ", s1."
		+ "status"
		+ " "
		+ ") as count_1, "
		+ "( "
		+ "select count(s2."
		+ "status"
		+ ")"
		+ " from "
		+ "sending_mms_v2"
		+ " s2 "
		+ "where s2."
		+ "status"
		+ "="
		+ "2"
		+ " and s2."
		+ "profile_id"
		+ " = s."
		+ "profile_id"
		+ " and s2."
		+ "run_id"
		+ " = s."
		+ "run_id"
		+ " "
		+ "group by s2."
		+ "profile_id"
		+ ", s2."
		+ "run_id"
		+ ", s2."
		+ "status"
		+ " "
		+ ") as count_2, "
		+ "( "
		+ "select count(s3."
		+ "status"
		+ ")"
		+ " from "
		+ "sending_mms_v2"
		+ " s3 "
		+ "where s3."
		+ "status"
		+ "="
		+ "3"
		+ " and s3."
		+ "profile_id"
		+ " = s."
		+ "profile_id"
		+ " and s3."
		+ "run_id"
		+ " = s."
		+ "run_id"
		+ " "
		+ "group by s3."
		+ "profile_id"
		+ ", s3."
		+ "run_id"
		+ ", s3."
		+ "status"
		+ " "
		+ ") as count_3, "
		+ "( "
		+ "select count(s4."
		+ "status"
		+ ")"
		+ " from "
		+ "sending_mms_v2"
		+ " s4 "
		+ "where s4."
		+ "status"
		+ "="
		+ "4"
		+ " and s4."
		+ "profile_id"
		+ " = s."
		+ "profile_id"
		+ " and s4."
		+ "run_id"
		+ " = s."
		+ "run_id"
		+ " "
		+ "group by s4."
		+ "profile_id"
		+ ", s4."
		+ "run_id"
		+ ", s4."
		+ "status"
		+ " "
		+ ") as count_4, "
		+ "( "
		+ "select count(s5."
		+ "status"
		+ ")"
		+ " from "
		+ "sending_mms_v2"
		+ " s5 "
		+ "where s5."
		+ "status"
		+ "="
		+ "5"
		+ " and s5."
		+ "profile_id"
		+ " = s."
		+ "profile_id"
		+ " and s5."
		+ "run_id"
		+ " = s."
		+ "run_id"
		+ " "
		+ "group by s5."
		+ "profile_id"
		+ ", s5."
		+ "run_id"
		+ ", s5."
		+ "status" + " ) as count_5, "
		+ "min(s."
		+ "sending_time"
		+ ") as start_time, "
		+ "max(s."
		+ "sending_time"
		+ ") as end_time "
		+ "from "
		+ "sending_mms_v2"
		+ " s "
		+ " group by s."
		+ "profile_id" + ", s."
		+ "run_id" + " order by s."
		+ "sending_time" + " desc";

	/**
	 * Codes returned by sUriMatcher: CODE_GENERAL for the bare authority, CODE_DETAILS for its
	 * /details path.
	 */
	public static final int CODE_GENERAL = 1;
	public static final int CODE_DETAILS = 2;

	/**
	 * Column positions in the summary cursor, in GENERAL_SQL's select order; index 2 holds
	 * status_name, and indexes 5 to 9 hold count_1 to count_5.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_PROFILE_ID = 1;
	public static final int INDEX_PROFILE_NAME = 2;
	public static final int INDEX_RUN_ID = 3;
	public static final int INDEX_SENDING_TIME = 4;
	public static final int INDEX_SENDING_COUNT = 5;
	public static final int INDEX_SENT_COUNT = 6;
	public static final int INDEX_ERROR_COUNT = 7;
	public static final int INDEX_CANCEL_COUNT = 8;
	public static final int INDEX_SENDING_PROCESS_COUNT = 9;
	
	/**
	 * Positions 10 and 11 exist only in GENERAL_LOG_SQL, which appends start_time and end_time
	 * after count_5.
	 */
	public static final int INDEX_START_TIME = INDEX_SENDING_PROCESS_COUNT + 1;
	public static final int INDEX_END_TIME = INDEX_START_TIME + 1;

	/**
	 * Returns every stored row of one run; the two placeholders take profile_id and then run_id
	 * from the caller's selectionArgs.
	 */
	public static final String DETAILS_SQL = "select "
			+ "_id" + ", "
			+ "profile_id" + ", "
			+ "run_id" + ", "
			+ "sending_time" + ", "
			+ "status" + ", "
			+ "lookup" + ", "
			+ "phone_number" + ", "
			+ "message" + ", "
			+ "keywords" + " from "
			+ "sending_mms_v2" + " where "
			+ "profile_id" + "=? AND "
			+ "run_id" + "=?";

	/**
	 * Positions in the DETAILS_SQL cursor, matching its nine selected columns in order.
	 */
	public static final int INDEX_DETAILS_ID = 0;
	public static final int INDEX_DETAILS_PROFILE_ID = 1;
	public static final int INDEX_DETAILS_RUN_ID = 2;
	public static final int INDEX_DETAILS_SENDING_TIME = 3;
	public static final int INDEX_DETAILS_STATUS = 4;
	public static final int INDEX_DETAILS_CONT_LOOKUP = 5;
	public static final int INDEX_DETAILS_CONT_NUMBER = 6;
	public static final int INDEX_DETAILS_MESSAGE_ID = 7;
	public static final int INDEX_DETAILS_KEYWORDS = 8;

	public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);
	public static final Uri CONTENT_DETAILS_URI = Uri
			.parse(contentDetailsProviderURL);

	private static final String TAG = "SentListContentProvider";

	/**
	 * The text between "select " and the last "from " of GENERAL_SQL, which is the whole column
	 * list with its subqueries, passed as one projection item. lastIndexOf works because the outer
	 * from is the last one in the string, so any "from " added later to GENERAL_SQL would cut the
	 * list short.
	 */
	private static final String GENERAL_COLUMNS = GENERAL_SQL.substring(
			"select ".length(), GENERAL_SQL.lastIndexOf("from "));

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(authorities, null, CODE_GENERAL);
		sUriMatcher.addURI(authorities, "details", CODE_DETAILS);
	}

	@Override
	public boolean onCreate() {
		DbHandler.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (Log.IS_LOG) {
			Log.i(TAG, "start query uri=" + uri.toString());
		}

		SQLiteDatabase db = DbHandler.getInstance(getContext()).getDb();
		Cursor cursor;
		switch (sUriMatcher.match(uri)) {
		case CODE_DETAILS:
			if (Log.IS_LOG) {
				Log.i(TAG, "start DETAILS_SQL query SQL=" + DETAILS_SQL);
			}
			// Ignores projection, selection and sortOrder. selectionArgs must hold exactly the two
			// values DETAILS_SQL binds; for example, {"3", "7"} returns the rows of profile 3, run
			// 7.
			cursor = db.rawQuery(DETAILS_SQL, selectionArgs);
			break;
		// Any other URI, whether it matches or not, gets the summary, and the caller's projection
		// and sortOrder are ignored.
		default:
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			// GENERAL_COLUMNS and the group and order clauses below refer to this alias s.
			builder.setTables("sending_mms_v2 s");
			builder.setStrict(true);
			// An empty selection becomes null so the builder adds no WHERE.
			String where = TextUtils.isEmpty(selection) ? null : selection;
			if (Log.IS_LOG) {
				// Used only for logging: it is the same text the builder assembles below from
				// GENERAL_COLUMNS, the where clause, the grouping and the ordering.
				Log.i(TAG, "start CODE_GENERAL query SQL=" + GENERAL_SQL
						+ (where == null ? "" : "where " + where) + GENERAL_SQL2);
			}
			// The group and order arguments reproduce GENERAL_SQL2, so the cursor has the columns
			// at INDEX_ID through INDEX_SENDING_PROCESS_COUNT.
			cursor = builder.query(db, new String[] { GENERAL_COLUMNS },
					where, selectionArgs, "s.profile_id, s.run_id", null,
					"s.sending_time desc");
		}

		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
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

	@Override
	public String getType(Uri url) {
		String contentType = null;
		switch (sUriMatcher.match(url)) {
		case CODE_GENERAL:
			contentType = "vnd.android.cursor.dir/com.zalneren.sentlist";
			break;
		case CODE_DETAILS:
			contentType = "vnd.android.cursor.item/com.zalneren.sentlist/details";
			break;

		// Unmatched URIs give null here rather than an exception.
		default:
			break;
		}

		return contentType;
	}

}
