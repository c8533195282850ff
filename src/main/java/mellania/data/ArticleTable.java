package mellania.data;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import mellania.app.PApp;
import mellania.common.LogDog;
import mellania.common.Util;

/**
 * The pieces of a reply in order of _sequence. _mime is 0 text, 1 jpg, 2 png, 3 gif, 4 link
 * ("text*****url") or 5 an image of unknown type; _text holds an image's url.
 */
public class ArticleTable extends TableDef {
	private static final String TAG = "WXC.ArticleTable";

	private static final String[] EXTENSION = { "", ".jpg", ".png", ".gif", "", ".pic" };

	public ArticleTable() {
		super("Article", "reply_id INTEGER, _sequence INTEGER, _mime INTEGER, _text TEXT, "
				+ "_imagestatus INTEGER DEFAULT 0, UNIQUE (reply_id, _sequence)");
	}

	/**
	 * The image folder on external storage, or in the app's files folder.
	 */
	static File getImageDir(boolean external) {
		File dir = external ? PApp.instance().getExternalFilesDir("images")
				: new File(PApp.instance().getFilesDir(), "images");
		dir.mkdirs();
		return dir;
	}

	static boolean isMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The file of the row's image, named by its _id and _mime, e.g. "12.jpg": on external storage
	 * when SAVE_TO_SD is on and storage is mounted, else in the app's files folder.
	 */
	public static String getLocalFileName(Cursor cur) {
		boolean external = Util.instance().getPref("SAVE_TO_SD", true) && isMounted();
		int id = cur.getInt(cur.getColumnIndex("_id"));
		int mime = cur.getInt(cur.getColumnIndex("_mime"));
		return new File(getImageDir(external), id + EXTENSION[mime]).getPath();
	}

	/**
	 * Copies the image to the public pictures folder and returns the copy's path, or "" when it
	 * could not.
	 */
	public static String getExternalFileName(String fileName) {
		File src = new File(fileName);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File dst = new File(dir, src.getName());
		try {
			BaseDB.copy(src, dst);
		} catch (IOException e) {
			LogDog.e(TAG, "Failed to copy " + fileName + ": " + e.getMessage());
			return "";
		}
		return dst.getPath();
	}
}
