/*
 * Robolectric tests of DB's schema, its upgrade from an older file, its cleanup methods,
 * extractText and ImageCleaner, all working on the DB singleton taken in setUp. Helpers insert raw
 * rows through the writable database and build headers, so each test seeds exactly the rows it
 * later counts. Each test calls a DB method, then checks _status values and reply and article
 * counts by row id. The upgrade test swaps the singleton by clearing its static _instance field
 * and deleting the file, so the rest of that test runs on a file created by BaseDB at version 7
 * and then reopened by DB.
 */
package mellania.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;

import mellania.TestHost;
import mellania.common.Util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
	private Context _app;
	private DB _db;

	@Before
	public void setUp() {
		_app = RuntimeEnvironment.getApplication();
		_db = DB.instance();
	}

	/**
	 * kv alternates column name and value, so an odd length throws when reading kv[i + 1]. Every
	 * value is stored through String.valueOf, and SQLite's column affinity decides how it is kept.
	 * insertOrThrow turns constraint failures into exceptions, which the duplicate-ename checks
	 * catch. The returned row id is narrowed to int.
	 */
	private int insert(TableDef t, Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		return (int) _db.getWritableDatabase().insertOrThrow(t._T, null, cv);
	}

	/**
	 * ename is pasted between quotes into the where clause, so it must not itself contain a quote.
	 */
	private int cat(String ename) {
		return _db.getInt(DB._category, "_id", "_ename='" + ename + "'");
	}

	// A header with one reply and one image article.
	private int header(int cat, int status, long time, int sticky, int hot) {
		// Math.random gives each header its own _url.
		int h = insert(DB._header, "category_id", cat, "_url", "u" + Math.random(), "_title", "T", "_source", "S",
				"_status", status, "_time", time, "_sticky", sticky, "_hot", hot);
		// The floor "zzzzz" lets a test find this reply again, as
		// extractTextOrdersTitleSourceAndText does for the news header.
		int r = insert(DB._reply, "_header_id", h, "_floor", "zzzzz", "_user", "S", "_time", time);
		// The image cleaner test takes this article's local file name as the one file that must
		// survive.
		insert(DB._article, "reply_id", r, "_sequence", 1, "_mime", 1, "_text", "http://x/a.jpg");
		return h;
	}

	private int status(int h) {
		return _db.getInt(DB._header, "_status", h);
	}

	/**
	 * Counting replies by _header_id shows whether a cleanup removed a header's replies along with
	 * marking it.
	 */
	private int replies(int h) {
		return _db.getInt(DB._reply, "count(*)", "_header_id=" + h);
	}

	@Test
	public void freshDatabaseHoldsCategoriesAndUpgradesFromOld() throws Exception {
		HashMap<String, Integer> subscribed = new HashMap<>();
		Cursor c = _db.query(DB._category, null);
		while (c.moveToNext()) subscribed.put(c.getString(c.getColumnIndex("_ename")), c.getInt(c.getColumnIndex("_subscribed")));
		c.close();
		// A fresh database has seven categories, and only news and hot are subscribed.
		assertEquals(7, subscribed.size());
		for (String e : new String[] { "news", "hot" }) assertEquals(e, 1, (int) subscribed.get(e));
		for (String e : new String[] { "world", "chat", "travel", "focus", "0" }) assertEquals(e, 0, (int) subscribed.get(e));
		// The blog category and subcategory tables are also seeded: 3 and 6 rows.
		assertEquals(3, _db.getInt(DB._blogcat, "count(*)", (String) null));
		assertEquals(6, _db.getInt(DB._blogcatsub, "count(*)", (String) null));
		try {
			// A second "news" must break a uniqueness rule on _ename, so insertOrThrow raises
			// SQLiteConstraintException.
			insert(DB._category, "_ename", "news", "_type", 1);
			fail("duplicate ename");
		} catch (SQLiteConstraintException expected) {
		}

		// A version 7 database gets DB's steps (_hot, _nid, Category_ux) on upgrade.
		_db.close();
		// Without clearing _instance, DB.instance(_app) would hand back the closed helper instead
		// of opening the new file.
		ReflectionHelpers.setStaticField(DB.class, "_instance", null);
		// Deleting the file first lets BaseDB create it fresh at version 7 rather than opening the
		// current one.
		_app.deleteDatabase("OFF.DB");
		new BaseDB(_app, "OFF.DB", 7).getWritableDatabase().close();
		_db = DB.instance(_app);
		assertEquals(7, _db.getInt(DB._category, "count(*)", (String) null));
		// Reading back _hot as 1 on a new header shows the upgrade added that column.
		assertEquals(1, _db.getInt(DB._header, "_hot", header(cat("news"), 2, 1, 0, 1)));
		try {
			insert(DB._category, "_ename", "news", "_type", 1);
			fail("duplicate ename after upgrade");
		} catch (SQLiteConstraintException expected) {
		}
	}

	@Test
	public void cleanupsRemoveWhatTheyShouldAndKeepTheRest() {
		long now = System.currentTimeMillis();
		int news = cat("news"), chat = cat("chat");
		// Every header except fresh has time 1, so by age all are candidates. reading is protected
		// by the pref, sticky by _sticky=1, marked by _status 5, and other sits in chat.
		int old = header(news, 2, 1, 0, 0), reading = header(news, 2, 1, 0, 0), sticky = header(news, 2, 1, 1, 0),
				marked = header(news, 5, 1, 0, 0), fresh = header(news, 2, now, 0, 0), other = header(chat, 2, 1, 0, 0);
		// The header id stored under PREF_READING_HEADER is what autoCleanup must leave alone.
		Util.instance().setPref("PREF_READING_HEADER", reading);
		// Only old is cleaned: its _status becomes 3 and its reply goes. The other five keep their
		// reply and a status other than 3.
		_db.autoCleanup(1);
		assertEquals(3, status(old));
		assertEquals(0, replies(old));
		for (int h : new int[] { reading, sticky, marked, fresh, other }) {
			assertEquals(1, replies(h));
			assertNotEquals(3, status(h));
		}
		// Six headers gave six articles. Five remain because old's article went with its reply.
		assertEquals(5, _db.getInt(DB._article, "count(*)", (String) null));

		// deleteHeader works on a header of any age: fresh gets status 3, its reply goes, and
		// articles drop from 5 to 4.
		_db.deleteHeader(fresh);
		assertEquals(3, status(fresh));
		assertEquals(0, replies(fresh));
		assertEquals(4, _db.getInt(DB._article, "count(*)", (String) null));

		// deleteCategory marks the news header named by the reading pref with status 3, keeps the
		// status-5 header and its reply, and does not touch the chat header.
		_db.deleteCategory(news);
		assertEquals(3, status(reading));
		assertEquals(5, status(marked));
		assertEquals(1, replies(marked));
		assertEquals(2, status(other));

		// Two new chat headers with status 1; only the first has _hot=1.
		int hot = header(chat, 1, now, 0, 1), plain = header(chat, 1, now, 0, 0);
		// Deleting the "hot" category reaches headers by their _hot flag, not their category_id:
		// the chat header with _hot=1 goes to 3 while the plain one stays at 1.
		_db.deleteCategory(cat("hot"));
		assertEquals(3, status(hot));
		assertEquals(1, status(plain));

		// resetCategory leaves no status-3 headers in news but keeps the status-5 one. The hot
		// chat header, outside news, stays at 3.
		_db.resetCategory(news);
		assertEquals(0, _db.getInt(DB._header, "count(*)", "_status=3 AND category_id=" + news));
		assertEquals(5, status(marked));
		assertEquals(3, status(hot));
		_db.resetCategory(cat("hot"));
		// After resetting the hot category, reading the hot header's title gives null.
		assertNull(_db.getString(DB._header, "_title", hot));
	}

	@Test
	public void extractTextOrdersTitleSourceAndText() {
		int bbs = header(cat("chat"), 2, 0, 0, 0);
		// Dropping every reply removes the helper's "zzzzz" reply, so the BBS text holds only the
		// replies inserted below.
		_db.getWritableDatabase().delete(DB._reply._T, null, null);
		// The reply with an empty floor carries the main body. Its articles go in with sequence 2
		// before sequence 1, yet body1 must come first, so extractText orders by _sequence.
		int main = insert(DB._reply, "_header_id", bbs, "_floor", "");
		insert(DB._article, "reply_id", main, "_sequence", 2, "_mime", 0, "_text", "body2");
		insert(DB._article, "reply_id", main, "_sequence", 1, "_mime", 0, "_text", "body1");
		int r = insert(DB._reply, "_header_id", bbs, "_floor", "01", "_user", "ann");
		insert(DB._article, "reply_id", r, "_sequence", 1, "_mime", 0, "_text", "re1");
		// Expected layout: title, then "Source: S ", then the main body lines joined by newlines
		// and followed by a blank line, then each reply under "Reply by <user>".
		assertOrder(_db.extractText(bbs, true), "T\nSource: S ", "body1\nbody2\n\n", "Reply by ann", "re1");

		int news = header(cat("news"), 2, 0, 0, 0);
		// News replies carry timestamps as floors. The expected order puts "new" before "old", so
		// the newer reply comes first.
		int first = insert(DB._reply, "_header_id", news, "_floor", "2024-01-01 10:00:00", "_user", "old");
		insert(DB._article, "reply_id", first, "_sequence", 1, "_mime", 0, "_text", "oldtext");
		int second = insert(DB._reply, "_header_id", news, "_floor", "2024-01-02 10:00:00", "_user", "new");
		insert(DB._article, "reply_id", second, "_sequence", 1, "_mime", 0, "_text", "newtext");
		// The news header keeps its helper reply ("zzzzz"), and the extra article is added to it
		// as the story text.
		int m = _db.getInt(DB._reply, "_id", "_floor='zzzzz' AND _header_id=" + news);
		insert(DB._article, "reply_id", m, "_sequence", 2, "_mime", 0, "_text", "story");
		assertOrder(_db.extractText(news, true), "T\nSource: S ", "story", "Reply by new", "newtext", "Reply by old", "oldtext");
		// With false, extractText leaves out every reply.
		assertFalse(_db.extractText(news, false).contains("Reply by"));
	}

	/**
	 * Each part is searched for from one past the previous match's start, beginning at 0. A miss
	 * gives indexOf -1, which fails i > at. For "ab" with parts "a","b": "a" is found at 0, then
	 * "b" is searched from 1 and found at 1.
	 */
	private void assertOrder(String text, String... parts) {
		int at = -1;
		for (String p : parts) {
			int i = text.indexOf(p, at + 1);
			assertTrue(p + " in order in " + text, i > at);
			at = i;
		}
	}

	@Test
	public void imageCleanerRemovesOrphanedFileAndKeepsNamedOne() throws Exception {
		// The current time keeps this header young, so nothing removes it or its article.
		header(cat("news"), 2, System.currentTimeMillis(), 0, 0);
		Cursor c = _db.query(DB._article, null);
		c.moveToFirst();
		File named = new File(ArticleTable.getLocalFileName(c));
		c.close();
		// The orphan shares the named file's folder, and no article maps to its name.
		File orphan = new File(named.getParentFile(), "99999.jpg");
		// createNewFile returns false if a file is already there, so the test fails on leftovers.
		assertTrue(named.createNewFile() && orphan.createNewFile());

		// No network, so the refresh chain the cleaner starts stops at once.
		shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new ImageCleaner().kickOff();
		// The main looper is idled for up to 10 s until the orphan is gone; the named file must
		// still exist afterwards.
		TestHost.idleUntil(() -> !orphan.exists(), 10000);
		assertTrue(named.exists());
	}
}
