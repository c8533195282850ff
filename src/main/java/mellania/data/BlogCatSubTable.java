package mellania.data;

/**
 * The sub-categories of each blog category.
 */
public class BlogCatSubTable extends TableDef {
	public BlogCatSubTable() {
		super("BlogCatSub", "_blogcat_id INTEGER, _blogcatsub_id INTEGER, _name TEXT, "
				+ "UNIQUE (_blogcat_id, _blogcatsub_id)");
	}
}
