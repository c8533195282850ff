package mellania.data;

/**
 * The posts of each category, one row per url. _status: 1 new, 2 done, 3 deleted, 4 failed,
 * 5 bookmarked.
 */
public class HeaderTable extends TableDef {
	public HeaderTable() {
		super("Header", "category_id INTEGER, _url TEXT UNIQUE, _title TEXT, _source TEXT, _time INTEGER, "
				+ "_status INTEGER DEFAULT 1, _sticky INTEGER DEFAULT 0, _read INTEGER DEFAULT 0, "
				+ "_imagepending INTEGER DEFAULT 0, _imagegood INTEGER DEFAULT 0, _imagebad INTEGER DEFAULT 0");
	}

	/**
	 * DB.onUpgrade adds _hot and _nid to databases older than version 8.
	 */
	@Override
	String columns(int version) {
		return super.columns(version) + (version >= 8 ? ", _hot INTEGER DEFAULT 0, _nid INTEGER" : "");
	}

	/**
	 * The post id the news comment page takes: the name of the article's page, so
	 * ".../news/2019/05/01/8294312.html" gives "8294312". The ename is not part of it.
	 */
	public static String getPostId(String ename, String url) {
		int dot = url.lastIndexOf(".");
		int slash = url.lastIndexOf("/", dot);
		return url.substring(slash + 1, dot);
	}
}
