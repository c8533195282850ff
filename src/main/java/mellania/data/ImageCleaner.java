package mellania.data;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;

import mellania.common.LogDog;
import mellania.net.NewsTextRefresher;

/**
 * The periodic refresh: in the background, vacuums the database and deletes the image files that
 * no article row names any more, then starts the text refresh chain without toasts.
 */
public class ImageCleaner {
	private static final String TAG = "WXC.ImageCleaner";

	public void kickOff() {
		new Thread() {
			@Override
			public void run() {
				DB.instance().vacuum();
				clean();
				// An AsyncTask is started on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						new NewsTextRefresher(false, -1).kickOff();
					}
				});
			}
		}.start();
	}

	void clean() {
		HashSet<String> names = new HashSet<>();
		Cursor cur = DB.instance().query(DB._article, "_mime IN (1,2,3,5)");
		while (cur.moveToNext()) {
			names.add(new File(ArticleTable.getLocalFileName(cur)).getName());
		}
		cur.close();

		// Both folders, as SAVE_TO_SD may have changed since an image was saved.
		clean(ArticleTable.getImageDir(false), names);
		if (ArticleTable.isMounted()) {
			clean(ArticleTable.getImageDir(true), names);
		}
	}

	private void clean(File dir, HashSet<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (!names.contains(f.getName())) {
				if (f.delete()) {
					LogDog.i(TAG, "Delete file " + f.getName());
				} else {
					LogDog.e(TAG, "Failed to delete " + f.getName());
				}
			}
		}
	}
}
