/*
 * Adds a subscribed row of type 3 to the local category table, either from a blog id typed into
 * the dialog or from a stored header's URL, then refreshes the drawer. Both paths insert with
 * insertOrThrow and show the exception's message in a toast when the insert fails.
 */
package mellania.ui_local;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.ui.MainActivity;

public class SubscribeDialog extends Dialog implements View.OnClickListener {
	public static final String TAG = "Subscribe";

	public SubscribeDialog(Context context) {
		super(context);
		this.setTitle(R.string.subscribe_title);
		this.setContentView(R.layout.d_blog_subscribe);
		this.findViewById(R.id.btn_ok).setOnClickListener(this);
		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel: {
				this.dismiss();
				break;
			}
			case R.id.btn_ok: {
				String id = ((EditText) this.findViewById(R.id.edit_blogid)).getText().toString();
				try {
					// Parsing and reformatting normalizes the id, so "007" becomes "7";
					// non-numeric input throws NumberFormatException, which is caught below and
					// keeps the dialog open.
					id = Integer.toString(Integer.parseInt(id));
					ContentValues cv = new ContentValues();
					cv.put("_ename", id);
					cv.put("_name", PApp.instance().getString(R.string.subscribe_unknown) + "-" + id);
					cv.put("_subscribed", 1);
					cv.put("_type", 3);
					// If the insert fails, the exception is caught below and the dialog stays
					// open.
					DB.instance().getWritableDatabase().insertOrThrow(DB._category._T, null, cv);
					Util.instance().showToast(R.string.op_subscribed);
					MainActivity._instance.getDrawer().refreshView();
					this.dismiss();
				} catch (Exception e) {
					Util.instance().showToast(e.getMessage());
				}
				break;
			}
		}
	}

	/**
	 * Takes the path segment that comes two before the last one: ".../blog/alice/post/123.html"
	 * yields "alice". The URL needs at least two slashes, or substring throws before the try block
	 * is reached.
	 */
	public static void subscribeFromHeader(int headerId) {
		ContentValues cv = new ContentValues();
		String url = DB.instance().getString(DB._header, "_url", headerId);
		int pos = url.lastIndexOf("/");
		pos = url.lastIndexOf("/", pos - 1);
		url = url.substring(0, pos);
		pos = url.lastIndexOf("/");
		url = url.substring(pos + 1);
		cv.put("_ename", url);
		cv.put("_name", DB.instance().getString(DB._header, "_source", headerId));
		cv.put("_subscribed", 1);
		cv.put("_type", 3);
		try {
			DB.instance().getWritableDatabase().insertOrThrow(DB._category._T, null, cv);
			Util.instance().showToast(R.string.op_subscribed);
			MainActivity._instance.getDrawer().refreshView();
		} catch (Exception e) {
			LogDog.e(TAG, "Failed subscribe:" + e.getMessage());
			Util.instance().showToast("Failure:" + e.getMessage());
		}
	}
}
