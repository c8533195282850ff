package mellania.data;

/**
 * The site's blog categories, for a new blog article.
 */
public class BlogCatTable extends TableDef {
	public BlogCatTable() {
		super("BlogCat", "_blogcat_id INTEGER UNIQUE, _name TEXT");
	}
}
