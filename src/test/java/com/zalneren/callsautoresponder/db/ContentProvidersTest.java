/*
 * Exercises the three content providers through the Robolectric application's ContentResolver,
 * while rows are seeded straight into the shared database from DbHandler so each result can be
 * checked against known data. setUp clears both tables before every test, send inserts one
 * sending_mms_v2 row and returns its _id, and sendRuns builds the fixed three runs that the
 * sent-list and general-log tests read. The last test checks that insert, update and delete throw
 * SQLException on every provider URI.
 */
package com.zalneren.callsautoresponder.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {

	private ContentResolver resolver;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		db = DbHandler.getInstance(context).getDb();
		// The handler outlives one test: start each from empty tables.
		db.delete("sending_mms_v2", null, null);
		db.delete("subscribers", null, null);
	}

	/**
	 * The phone number is "555" followed by the time, so each row's number is unique and the
	 * details test can rebuild it from sending_time. The name "profile N" lets the summary's
	 * profile name be checked.
	 */
	private long send(int profileId, int runId, long time, int status) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileId);
		values.put("status_name", "profile " + profileId);
		values.put("run_id", runId);
		values.put("sending_time", time);
		values.put("status", status);
		values.put("phone_number", "555" + time);
		return db.insert("sending_mms_v2", null, values);
	}

	/** Runs 1/1 (statuses 1, 1, 2, from 100 to 120), 1/2 (status 3 at 200), 2/1 (status 5 at 150). */
	private void sendRuns() {
		send(1, 1, 100, 1);
		send(1, 1, 110, 1);
		send(1, 1, 120, 2);
		send(1, 2, 200, 3);
		send(2, 1, 150, 5);
	}

	@Test
	public void sendingMmsListsRowsAndOneRow() {
		long first = send(1, 1, 100, 2);
		send(1, 1, 110, 1);
		long third = send(1, 1, 120, 2);

		// No sort order is given, so rows come in _id order: first (status 2), then third (status
		// 2), skipping the status-1 row.
		try (Cursor c = resolver.query(SendingMmsContentProvider.CONTENT_URI,
				new String[] { "_id", "sending_time" }, "status=?", new String[] { "2" }, null)) {
			assertEquals(2, c.getColumnCount());
			assertTrue(c.moveToNext());
			assertEquals(first, c.getLong(0));
			assertTrue(c.moveToNext());
			assertEquals(third, c.getLong(0));
			assertEquals(120, c.getLong(1));
			assertTrue(c.isLast());
		}
		try (Cursor c = resolver.query(SendingMmsContentProvider.CONTENT_URI,
				null, null, null, "sending_time desc")) {
			assertTrue(c.moveToFirst());
			assertEquals(third, c.getLong(c.getColumnIndexOrThrow("_id")));
		}

		Uri row = ContentUris.withAppendedId(SendingMmsContentProvider.CONTENT_URI, third);
		try (Cursor c = resolver.query(row, new String[] { "sending_time" }, null, null, null)) {
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals(120, c.getLong(0));
		}
		// The caller's selection is joined to the _id filter.
		try (Cursor c = resolver.query(row, null, "status=?", new String[] { "1" }, null)) {
			assertEquals(0, c.getCount());
		}
		// An OR in the caller's selection stays inside the _id filter.
		try (Cursor c = resolver.query(row, null, "status=? OR status=?", new String[] { "1", "2" }, null)) {
			// Row third has status 2, so one row matches. Had the OR not been grouped, _id=third
			// AND status=1 OR status=2 would also match first and give 2.
			assertEquals(1, c.getCount());
		}
		// A numeric last segment gives the item type, while the bare URI gives the directory type.
		assertEquals("vnd.android.cursor.item/messages", resolver.getType(row));
		assertEquals("vnd.android.cursor.dir/com.zalneren.uinbox",
				resolver.getType(SendingMmsContentProvider.CONTENT_URI));
	}

	@Test
	public void sendingMmsRejectsTypeOfNonNumericPath() {
		// A non-numeric segment after the list path is not taken as a row id, and getType throws
		// instead of returning a type.
		Uri uri = Uri.withAppendedPath(SendingMmsContentProvider.CONTENT_URI, "abc");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> resolver.getType(uri));
		assertTrue(e.getMessage().startsWith("Unsupported URI"));
	}

	@Test
	public void sentListSummarizesRunsNewestFirst() {
		sendRuns();

		// Expected order is newest sending time first: run 1/2 at 200, run 2/1 at 150, then run
		// 1/1, whose latest row is at 120.
		try (Cursor c = resolver.query(SentListContentProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(3, c.getCount());
			assertTrue(c.moveToNext());
			assertEquals(1, c.getInt(SentListContentProvider.INDEX_PROFILE_ID));
			assertEquals(2, c.getInt(SentListContentProvider.INDEX_RUN_ID));
			assertEquals(200, c.getLong(SentListContentProvider.INDEX_SENDING_TIME));
			assertEquals(1, c.getInt(SentListContentProvider.INDEX_ERROR_COUNT));
			assertTrue(c.moveToNext());
			assertEquals(2, c.getInt(SentListContentProvider.INDEX_PROFILE_ID));
			assertEquals(1, c.getInt(SentListContentProvider.INDEX_SENDING_PROCESS_COUNT));
			assertTrue(c.moveToNext());
			assertEquals("profile 1", c.getString(SentListContentProvider.INDEX_PROFILE_NAME));
			// Run 1/1 has two status-1 rows and one status-2 row, so its sending count is 2 and
			// its sent count 1.
			assertEquals(2, c.getInt(SentListContentProvider.INDEX_SENDING_COUNT));
			assertEquals(1, c.getInt(SentListContentProvider.INDEX_SENT_COUNT));
			// A status with no rows counts as NULL.
			assertTrue(c.isNull(SentListContentProvider.INDEX_ERROR_COUNT));
			assertTrue(c.isNull(SentListContentProvider.INDEX_CANCEL_COUNT));
		}
		// The caller's selection refers to the sending table through the alias s; only run 2/1 has
		// profile 2.
		try (Cursor c = resolver.query(SentListContentProvider.CONTENT_URI, null,
				"s.profile_id=?", new String[] { "2" }, null)) {
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals(2, c.getInt(SentListContentProvider.INDEX_PROFILE_ID));
		}
	}

	@Test
	public void sentListDetailsListOneRun() {
		sendRuns();

		// The two selection arguments pick profile 1 and run 1, with no selection string of the
		// caller's own.
		try (Cursor c = resolver.query(SentListContentProvider.CONTENT_DETAILS_URI, null, null,
				new String[] { "1", "1" }, null)) {
			assertEquals(3, c.getCount());
			int statusSum = 0;
			while (c.moveToNext()) {
				assertEquals(1, c.getInt(SentListContentProvider.INDEX_DETAILS_PROFILE_ID));
				assertEquals(1, c.getInt(SentListContentProvider.INDEX_DETAILS_RUN_ID));
				assertEquals("555" + c.getLong(SentListContentProvider.INDEX_DETAILS_SENDING_TIME),
						c.getString(SentListContentProvider.INDEX_DETAILS_CONT_NUMBER));
				statusSum += c.getInt(SentListContentProvider.INDEX_DETAILS_STATUS);
			}
			// Statuses 1 + 1 + 2 of run 1/1 sum to 4, so exactly its three rows came back.
			assertEquals(4, statusSum);
		}
		assertEquals("vnd.android.cursor.dir/com.zalneren.sentlist",
				resolver.getType(SentListContentProvider.CONTENT_URI));
		assertEquals("vnd.android.cursor.item/com.zalneren.sentlist/details",
				resolver.getType(SentListContentProvider.CONTENT_DETAILS_URI));
		// An unknown path under the sent-list authority yields null rather than an exception,
		// unlike the sending provider.
		assertNull(resolver.getType(
				Uri.withAppendedPath(SentListContentProvider.CONTENT_URI, "other")));
	}

	@Test
	public void generalLogGivesCountsAndTimesPerRun() {
		sendRuns();

		// GENERAL_LOG_SQL runs directly on the database, not through a provider; its last row here
		// is run 1/1.
		try (Cursor c = db.rawQuery(SentListContentProvider.GENERAL_LOG_SQL, null)) {
			assertEquals(3, c.getCount());
			assertTrue(c.moveToLast());
			assertEquals(1, c.getInt(SentListContentProvider.INDEX_RUN_ID));
			assertEquals(2, c.getInt(SentListContentProvider.INDEX_SENDING_COUNT));
			assertEquals(1, c.getInt(SentListContentProvider.INDEX_SENT_COUNT));
			// Start and end are the earliest and latest sending_time of the run: 100 and 120.
			assertEquals(100, c.getLong(SentListContentProvider.INDEX_START_TIME));
			assertEquals(120, c.getLong(SentListContentProvider.INDEX_END_TIME));
		}
	}

	@Test
	public void subscribersQueriesTable() {
		for (String number : new String[] { "111", "222", "333" }) {
			ContentValues values = new ContentValues();
			// 222 is the only number with another lookup, so the friend filter leaves 111 and 333,
			// listed in descending order.
			values.put("lookup", number.equals("222") ? "other" : "friend");
			values.put("phone_number", number);
			db.insert("subscribers", null, values);
		}

		try (Cursor c = resolver.query(SubscribersContentProvider.CONTENT_URI,
				new String[] { "phone_number" }, "lookup=?", new String[] { "friend" },
				"phone_number desc")) {
			assertEquals(1, c.getColumnCount());
			assertTrue(c.moveToNext());
			assertEquals("333", c.getString(0));
			assertTrue(c.moveToNext());
			assertEquals("111", c.getString(0));
			assertTrue(c.isLast());
		}
		assertEquals("vnd.android.cursor.dir/com.zalneren.sleeping.free.subscribers",
				resolver.getType(SubscribersContentProvider.CONTENT_URI));
	}

	@Test
	public void allProvidersAreReadOnly() {
		ContentValues values = new ContentValues();
		values.put("status", 1);
		for (Uri uri : new Uri[] { SendingMmsContentProvider.CONTENT_URI,
				SentListContentProvider.CONTENT_URI, SubscribersContentProvider.CONTENT_URI }) {
			// Each of insert, update and delete must throw SQLException for every one of the three
			// URIs.
			assertThrows(SQLException.class, () -> resolver.insert(uri, values));
			assertThrows(SQLException.class, () -> resolver.update(uri, values, null, null));
			assertThrows(SQLException.class, () -> resolver.delete(uri, null, null));
		}
	}
}
