package mellania.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * One table: its name and the columns that follow the _id key, with the table's unique
 * constraint.
 */
public class TableDef {
	public final String _T;

	private final String _columns;

	TableDef(String name, String columns) {
		_T = name;
		_columns = columns;
	}

	/**
	 * The columns a database of this version holds.
	 */
	String columns(int version) {
		return _columns;
	}

	/**
	 * Creates the table, when missing, as a database of this version holds it.
	 */
	void create(SQLiteDatabase sq, int version) {
		sq.execSQL("CREATE TABLE IF NOT EXISTS " + _T + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ columns(version) + ")");
	}
}
