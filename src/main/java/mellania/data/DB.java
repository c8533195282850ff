/*
 * Keeps a single SQLite helper for the app, which seeds category tables from string-array
 * resources and manages the lifecycle of headers, replies and articles. `instance(Context)` must
 * run once before `instance()` is usable; it builds the table list and opens the database, so
 * `onCreate` or `onUpgrade` runs `populate`. Removal always goes in three steps: mark headers
 * `_status=3`, delete the replies of status-3 headers, then `clearArticles` drops articles, and
 * their local files, whose reply no longer exists. `vacuum` later removes old status-3 header rows
 * for good, and the `extract*` methods render a header's replies and text articles as plain text.
 */
package mellania.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import java.io.File;

import mellania.app.R;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;

public class DB extends BaseDB {
	private static final String TAG = "WXC.DB1";

	/**
	 * Set once by `instance(Context)` and never reset, so later calls with any Context return the
	 * first instance.
	 */
	private static DB _instance;

	private Resources _resources;

	/**
	 * Throws until `instance(Context)` has run at least once.
	 */
	public static DB instance() {
		if (_instance == null) {
			throw new RuntimeException("DB1 instance not created");
		}

		return _instance;
	}

	/**
	 * `onUpgrade` applies its steps by comparing the stored old version against thresholds below
	 * this value.
	 */
	private static final int _dbVersion = 12;
	private static final String DB_NAME = "OFF.DB";

	public static final CategoryTable _category = new CategoryTable();
	public static final HeaderTable _header = new HeaderTable();
	public static final ReplyTable _reply = new ReplyTable();
	public static final ArticleTable _article = new ArticleTable();
	public static final BlogCatTable _blogcat = new BlogCatTable();
	public static final BlogCatSubTable _blogcatsub = new BlogCatSubTable();

	/**
	 * `_resources` is assigned in the constructor before `getReadableDatabase` is called, and that
	 * matters because the create and upgrade callbacks call `populate`, which reads it.
	 */
	public static DB instance(Context c) {
		if (_instance == null) {
			_tables = new TableDef[] { _category, _header, _article, _reply, _blogcat, _blogcatsub };

			_instance = new DB(c);

			// This will force database creation.
			_instance.getReadableDatabase();
		}

		return _instance;
	}

	protected DB(Context c) {
		super(c, DB_NAME, _dbVersion);
		_resources = c.getResources();
	}

	@Override
	public void onUpgrade(SQLiteDatabase sq, int oldVer, int newVer) {
		super.onUpgrade(sq, oldVer, newVer);

		// Only databases older than version 8 get the new header columns and the unique index on
		// category `_ename`. Those same databases also fall through to the version-12 step.
		if (oldVer < 8) {
			sq.execSQL("ALTER TABLE Header ADD _hot INTEGER");
			sq.execSQL("ALTER TABLE Header ADD _nid INTEGER ");
			sq.execSQL("CREATE UNIQUE INDEX Category_ux ON Category (_ename)");
		}
		if (oldVer < 12) {
			// Clamps any `_read` value above 1 down to 1.
			sq.execSQL("UPDATE "+_header._T+" SET _read=1  WHERE _read>1");
		}


		// Seeding runs after every upgrade. Inserts that break a constraint are caught, so rows
		// that collide are skipped rather than aborting the upgrade.
		populate(sq);
	}

	@Override
	public void onCreate(SQLiteDatabase sq) {
		super.onCreate(sq);
		populate(sq);
	}

	private void populate(SQLiteDatabase sq) {
		populateCategory(sq, 1, _resources.getStringArray(R.array.news_category));
		populateCategory(sq, 2, _resources.getStringArray(R.array.bbs_category));
		populateCategory(sq, 3, _resources.getStringArray(R.array.blog_category));
		populateBlogCat(sq, _resources.getStringArray(R.array.blogcat));
		populateBlogCatSub(sq, _resources.getStringArray(R.array.blogcatsub));
	}

	/**
	 * Each entry reads as "id/name" and is split at the first slash, so "5/Travel" stores id 5
	 * with name "Travel". An entry with no slash makes `substring(0, -1)` throw, and that
	 * exception is not caught.
	 */
	private void populateBlogCat(SQLiteDatabase sq, String[] cats) {
		ContentValues cv = new ContentValues();

		for (String cat : cats) {
			int slash = cat.indexOf("/");
			cv.clear();
			cv.put("_blogcat_id", Integer.parseInt(cat.substring(0, slash)));
			cv.put("_name", cat.substring(slash + 1));
			try {
				sq.insertOrThrow(_blogcat._T, null, cv);
			} catch (SQLiteConstraintException e) {
				LogDog.e(TAG, "Error BlogCat:" + e.getMessage());
			}
		}
	}

	/**
	 * Each entry reads as "catId/subId/name" and is split at the first two slashes, so "2/7/Food"
	 * stores 2, 7 and "Food". Anything after the second slash, further slashes included, becomes
	 * the name.
	 */
	private void populateBlogCatSub(SQLiteDatabase sq, String[] cats) {
		ContentValues cv = new ContentValues();

		for (String cat : cats) {
			int slash1 = cat.indexOf("/");
			int slash2 = cat.indexOf("/", slash1 + 1);
			cv.clear();
			cv.put("_blogcat_id", Integer.parseInt(cat.substring(0, slash1)));
			cv.put("_blogcatsub_id", Integer.parseInt(cat.substring(slash1 + 1, slash2)));
			cv.put("_name", cat.substring(slash2 + 1));
			try {
				sq.insertOrThrow(_blogcatsub._T, null, cv);
			} catch (SQLiteConstraintException e) {
				LogDog.e(TAG, "Error BlogCatSub " + e.getMessage());
			}
		}
	}

	/**
	 * Each entry is split at its first colon into display name and `_ename`, so "Top:hot" stores
	 * name "Top" and ename "hot". Only the four enames tested below start out subscribed.
	 */
	private void populateCategory(SQLiteDatabase sq, int type, String[] cats) {
		ContentValues cv = new ContentValues();

		for (String cat : cats) {
			cv.clear();
			cv.put("_type", type);

			int colon = cat.indexOf(":");
			String name = cat.substring(0, colon);
			String ename = cat.substring(colon + 1);
			cv.put("_name", name);
			cv.put("_ename", ename);

			int subscribed = (ename.equals("hot") || ename.equals("news") || ename.equals("/breaking/index.html")
					|| ename.equals("/bolun/")) ? 1 : 0;
			cv.put("_subscribed", subscribed);

			try {
				// A constraint violation is swallowed without logging.
				sq.insertOrThrow(_category._T, null, cv);
			} catch (SQLiteConstraintException e) {
				// Ignore...
			}
		}
	}

	/**
	 * Replies go before `clearArticles`, because that method picks articles by a `reply_id` that
	 * is no longer present. The header row stays, set to status 3, so `vacuum` or `resetCategory`
	 * can remove it later.
	 */
	public void deleteHeader(int headerId) {
		LogDog.i(TAG, "Delete header " + headerId);
		// Delete all replies
		getWritableDatabase().delete(_reply._T, "_header_id=" + headerId, null);

		// Mark the header as status 3
		ContentValues cv = new ContentValues();
		cv.put("_status", 3);
		getWritableDatabase().update(_header._T, cv, "_id=" + headerId, null);

		// Delete articles whose reply is gone
		clearArticles(getWritableDatabase());
	}

	// Mark the category's headers as deleted and remove their replies and articles
	public void deleteCategory(int categoryID) {
		LogDog.i(TAG, "Clear cateogry " + categoryID);

		// Only headers in these statuses are marked. Headers already at 3 are left as they are.
		String cond = "_status IN (1,2,6,4)";

		String ename = getString(_category, "_ename", categoryID);
		// The "hot" category has no headers of its own; it selects every header flagged `_hot=1`,
		// whatever its `category_id`.
		if (ename.equals("hot")) {
			cond = cond + " AND " + "_hot=1";
		} else {
			cond = cond + " AND " + "category_id=" + categoryID;
		}

		ContentValues cv = new ContentValues();
		cv.put("_status", 3);
		getWritableDatabase().update(_header._T, cv, cond, null);

		// This deletes the replies of every status-3 header in the table, including ones marked
		// earlier for other categories.
		getWritableDatabase().delete(_reply._T, "_header_id IN (SELECT _id FROM " + _header._T + " WHERE "
				+ "_status=3) ", null);

		// Delete articles whose reply is gone
		clearArticles(getWritableDatabase());
	}

	/**
	 * Unlike `deleteCategory`, this removes the header rows themselves, those with status 3 or 4,
	 * in the category or, for "hot", those flagged `_hot=1`.
	 */
	public void resetCategory(int categoryID) {
		LogDog.i(TAG, "Reset cateogry " + categoryID);

		String ename = getString(_category, "_ename", categoryID);

		String cond = "_status IN (3,4)";
		if (ename.equals("hot")) {
			cond = cond + " AND " + "_hot=1";
		} else {
			cond = cond + " AND " + "category_id=" + categoryID;
		}

		getWritableDatabase().delete(_header._T, cond, null);
	}

	/**
	 * Must run after replies are deleted. Pass one removes the files of orphaned articles whose
	 * `_mime` is neither 0 nor 4. Pass two deletes all orphaned article rows, whatever their
	 * `_mime`.
	 */
	private void clearArticles(SQLiteDatabase sq) {
		String query = "SELECT _id FROM " + _reply._T;
		// Delete the local files of articles whose reply is gone
		Cursor cur = query(sq, _article, "reply_id NOT IN ( " + query + " ) AND _mime<>0"
				+ " AND _mime<>4");

		while (cur.moveToNext()) {
			String localFile = ArticleTable.getLocalFileName(cur);
			File image = new File(localFile);

			if (image.exists()) {
				if (image.delete()) {
					LogDog.i(TAG, "Delete file " + image.getName());
				} else {
					LogDog.e(TAG, "Failed to delete " + image.getName());
				}
			}
		}
		// The cursor is closed before the delete that removes the rows it read.
		cur.close();

		// Delete articles whose reply is gone

		sq.delete(_article._T, "reply_id NOT IN (" + query + ")", null);

	}

	/**
	 * Marks every header with status 1, 2 or 4, with no age, sticky or reading-header exception,
	 * then runs the usual cascade.
	 */
	public void manualCleanupAll() {
		String cond = "_status IN ( 1,2,4) ";
		doCleanup(getWritableDatabase(), cond);
	}

	public void autoCleanup(int type) {
		autoCleanup(getWritableDatabase(), type);
	}

	/**
	 * For type 2 the condition becomes "_status IN ( 2,6,4) AND _id<>R AND ifnull(_sticky,0)=0 AND
	 * _time<T AND category_id IN (SELECT _id FROM <category> WHERE _type=2) ". R is the header
	 * held in PREF_READING_HEADER and T is the BBS time limit. Any type other than 1 or 2 uses the
	 * blog limit.
	 */
	private void autoCleanup(SQLiteDatabase sq, int type) {
		String cond = "_status IN ( 2,6,4) AND _id<>"
				+ Util.instance().getPref("PREF_READING_HEADER", 0) + " AND ifnull(_sticky,0)=0 ";

		long olderThanTimestamp = (type == 1) ? Util.instance().timeStampLimit()
				: (type == 2) ? Util.instance().timeStampLimitBBS() : Util.instance().timeStampLimitBlog();

		cond = cond + " AND _time<" + olderThanTimestamp;

		// category type
		cond += " AND category_id IN (SELECT _id FROM " + _category._T + " WHERE "
				+ "_type=" + type;

		// Blog cleanup is limited to the category whose `_ename` is 'focus'.
		if (type == 3) {
			cond += " AND _ename='focus'";

		}
		// Closes the subquery opened by the category clause.
		cond += ") ";

		LogDog.i(TAG, "cleanup: " + cond);
		doCleanup(sq, cond);
	}

	private void doCleanup(SQLiteDatabase sq, String cond) {
		// Mark the matching headers as deleted
		ContentValues cv = new ContentValues();
		cv.put("_status", 3);
		sq.update(_header._T, cv, cond, null);

		sq.delete(_reply._T, "_header_id IN (SELECT _id FROM " + _header._T + " WHERE _status=3) ", null);

		clearArticles(sq);
	}

	/**
	 * Hard-deletes status-3 headers older than each type's limit plus a margin: 1 day for type 1,
	 * 30 days for type 2, and 1 day for the type-3 'focus' category only. Their replies and
	 * articles were already removed when they were marked.
	 */
	public void vacuum() {
		LogDog.i(TAG, "VACUUM database");

		long olderThanTimestamp = Util.instance().timeStampLimit() - DateUtils.DAY_IN_MILLIS;
		getWritableDatabase().execSQL(
				"DELETE FROM " + _header._T + " WHERE _status=3 AND _time"
						+ "<" + olderThanTimestamp + " AND category_id IN (SELECT _id FROM "
						+ _category._T + " WHERE _type=1)");

		olderThanTimestamp = Util.instance().timeStampLimitBBS() - 30 * DateUtils.DAY_IN_MILLIS;
		getWritableDatabase().execSQL(
				"DELETE FROM " + _header._T + " WHERE _status=3 AND _time"
						+ "<" + olderThanTimestamp + " AND category_id IN (SELECT _id FROM "
						+ _category._T + " WHERE _type=2)");
		olderThanTimestamp = Util.instance().timeStampLimitBlog() - 1 * DateUtils.DAY_IN_MILLIS;
		int category_id = instance().getInt(_category, "_id", "_ename='focus' AND _type=3");

		getWritableDatabase().execSQL(
				"DELETE FROM " + _header._T + " WHERE _status=3 AND _time"
						+ "<" + olderThanTimestamp + " AND category_id=" + category_id);

		// This is necessary for SQLite to reclaim the unused space.
		getWritableDatabase().execSQL("VACUUM");
	}

	/**
	 * Non-BBS replies are read by `_floor` descending and BBS replies ascending. With `all` false,
	 * only the first reply in that order is rendered.
	 */
	public String extractText(int headerId, boolean all) {
		int category = getInt(_header, "category_id", headerId);
		boolean isBBS = (getInt(_category, "_type", category) == 2);

		StringBuilder b = new StringBuilder();

		// The column is compared as text, so an empty `_floor` sorts before any other value in
		// ascending order.
		String order = (!isBBS) ? ("_floor" + " DESC ") : "_floor";
		Cursor cur = instance().query(_reply, "_header_id=" + headerId, order);
		int reply = cur.getColumnIndex("_id");
		int floor = cur.getColumnIndex("_floor");

		while (cur.moveToNext()) {
			extractReply(headerId, cur.getString(floor), cur.getInt(reply), b, isBBS);

			if (!all) {
				break;
			}
		}

		cur.close();

		return b.toString();
	}

	public void extractReply(int headerId, String floor, int reply, StringBuilder b, boolean isBBS) {
		// The reply with an empty floor (BBS), or with floor "zzzzz" (other types), gets the
		// header title, source and time. Every other reply gets the reply author and time.
		if ((isBBS && floor.equals("")) || (!isBBS && floor.equals("zzzzz"))) {
			extractTextTitle(headerId, b);
		} else {
			extractCommentTitle(reply, b);
		}
		Cursor cur = instance().query(_article, "reply_id=" + reply, "_sequence");
		int mime = cur.getColumnIndex("_mime");
		int text = cur.getColumnIndex("_text");
		// Articles follow `_sequence` order, and only text-mime ones are kept, one per line. A
		// blank line ends each reply.
		while (cur.moveToNext()) {
			if (cur.getInt(mime) == HtmlElementParser.MIME_TYPE_TEXT) {
				b.append(cur.getString(text));
				b.append("\n");
			}
		}

		cur.close();

		b.append("\n");
	}

	/**
	 * Appends the title line, then the source label, source and formatted `_time` on a second
	 * line.
	 */
	public void extractTextTitle(int headerId, StringBuilder b) {
		b.append(instance().getString(_header, "_title", headerId));
		b.append("\n");
		b.append(_resources.getString(R.string.article_source));
		b.append(instance().getString(_header, "_source", headerId));
		b.append(" ");
		b.append(Util.instance().getTimeString(instance().getLong(_header, "_time", headerId)));
		b.append("\n");
	}

	/**
	 * Appends one line with the reply label, user name and formatted reply time.
	 */
	public void extractCommentTitle(int replyId, StringBuilder b) {
		b.append(_resources.getString(R.string.article_reply));
		b.append(instance().getString(_reply, "_user", replyId));
		b.append(" ");
		b.append(Util.instance().getTimeString(instance().getLong(_reply, "_time", replyId)));
		b.append("\n");

	}

}
