package mellania.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * News, BBS and blog categories. _type is 1, 2 or 3; _ename names the category on the site.
 */
public class CategoryTable extends TableDef {
	public CategoryTable() {
		super("Category", "_type INTEGER, _name TEXT, _ename TEXT, _subscribed INTEGER DEFAULT 0");
	}

	/**
	 * From version 8 the unique index on _ename rejects a category stored twice; DB.onUpgrade
	 * makes it for older databases.
	 */
	@Override
	void create(SQLiteDatabase sq, int version) {
		super.create(sq, version);
		if (version >= 8) {
			sq.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS Category_ux ON " + _T + " (_ename)");
		}
	}
}
