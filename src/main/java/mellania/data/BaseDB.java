/*
 * An SQLiteOpenHelper whose schema comes from the static _tables array: onCreate builds each table
 * at the current version, and onUpgrade builds each at the old version. The getters fetch one
 * column of the first matching row through first, then close the cursor before returning. copy is
 * shared with ArticleTable for copying image files.
 */
package mellania.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mellania.common.LogDog;

/**
 * Creates the tables that DB.instance puts in _tables and reads single values from them. The
 * getters give 0 or null when no row matches.
 */
public class BaseDB extends SQLiteOpenHelper {
	private static final String TAG = "WXC.BaseDB";

	/**
	 * Static and set by DB.instance, which must happen before the first database open, as onCreate
	 * and onUpgrade iterate it.
	 */
	protected static TableDef[] _tables;

	private int _version;

	protected BaseDB(Context c, String name, int version) {
		super(c, name, null, version);
		_version = version;
	}

	@Override
	public void onCreate(SQLiteDatabase sq) {
		for (TableDef t : _tables) {
			// Passing the current version lets each TableDef add the columns and indexes that
			// version has.
			t.create(sq, _version);
		}
	}

	/**
	 * A table the old database lacks is made as that version held it, so that DB's own steps then
	 * bring every table up to date.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sq, int oldVer, int newVer) {
		LogDog.i(TAG, "Upgrade from " + oldVer + " to " + newVer);
		for (TableDef t : _tables) {
			t.create(sq, oldVer);
		}
	}

	public Cursor query(TableDef t, String where) {
		return query(t, where, null);
	}

	public Cursor query(TableDef t, String where, String order) {
		return getReadableDatabase().query(t._T, null, where, null, null, null, order);
	}

	public Cursor query(SQLiteDatabase sq, TableDef t, String where) {
		return sq.query(t._T, null, where, null, null, null, null);
	}

	private Cursor first(TableDef t, String column, String where, String[] args) {
		// The limit "1" fetches at most one row; with no ORDER BY, which row comes first is up to
		// SQLite.
		Cursor cur = getReadableDatabase().query(t._T, new String[] { column }, where, args, null, null, null, "1");
		// On an empty result the cursor is after the last row, which the getters test with
		// isAfterLast.
		cur.moveToFirst();
		return cur;
	}

	/**
	 * The id is bound as a query argument rather than written into the SQL.
	 */
	private static String[] id(int id) {
		return new String[] { String.valueOf(id) };
	}

	public int getInt(TableDef t, String column, int id) {
		return getInt(t, column, "_id=?", id(id));
	}

	public int getInt(TableDef t, String column, String where) {
		return getInt(t, column, where, null);
	}

	private int getInt(TableDef t, String column, String where, String[] args) {
		Cursor cur = first(t, column, where, args);
		// A missing row and a stored 0 both give 0, so the result alone cannot tell them apart.
		int value = cur.isAfterLast() ? 0 : cur.getInt(0);
		cur.close();
		return value;
	}

	public String getString(TableDef t, String column, int id) {
		return getString(t, column, "_id=?", id(id));
	}

	public String getString(TableDef t, String column, String where) {
		return getString(t, column, where, null);
	}

	private String getString(TableDef t, String column, String where, String[] args) {
		Cursor cur = first(t, column, where, args);
		// null for a missing row, and also for a row whose column is NULL.
		String value = cur.isAfterLast() ? null : cur.getString(0);
		cur.close();
		return value;
	}

	public long getLong(TableDef t, String column, int id) {
		// Only an _id lookup exists for longs; it returns 0 when no row has that _id.
		Cursor cur = first(t, column, "_id=?", id(id));
		long value = cur.isAfterLast() ? 0 : cur.getLong(0);
		cur.close();
		return value;
	}

	/**
	 * Debug copy of the database file to the root of external storage.
	 */
	public void copyOut(Context c, String name) {
		File dst = new File(Environment.getExternalStorageDirectory(), name);
		try {
			// getDatabasePath is the file this helper opens under that name; an existing file at
			// dst is overwritten.
			copy(c.getDatabasePath(name), dst);
			LogDog.i(TAG, "Copied database to " + dst.getPath());
		} catch (IOException e) {
			LogDog.e(TAG, "Failed to copy database: " + e.getMessage());
		}
	}

	static void copy(File src, File dst) throws IOException {
		// Both streams are closed even when a read or write throws, and the IOException goes to
		// the caller.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read signals the end with -1.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}
}
