package mellania.data;

/**
 * The main post and the replies of a header, one row per floor. The main post is at floor "" on
 * BBS and "zzzzz" elsewhere. News replies are stored with their text, so they start done (2).
 */
public class ReplyTable extends TableDef {
	public ReplyTable() {
		super("Reply", "_header_id INTEGER, _floor TEXT, _url TEXT, _user TEXT, _time INTEGER, "
				+ "_status INTEGER DEFAULT 2, _imagepending INTEGER DEFAULT 0, _imagegood INTEGER DEFAULT 0, "
				+ "_imagebad INTEGER DEFAULT 0, UNIQUE (_header_id, _floor)");
	}
}
