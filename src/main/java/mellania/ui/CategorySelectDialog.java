/*
 * A dialog for picking which categories of one type are subscribed. The type starts at 1 and the
 * three radio buttons switch it between 1, 2 and 3. Every change goes through refreshList, which
 * queries the category table for that type and feeds the cursor to one CursorAdapter. Ticking a
 * row's checkbox writes _subscribed to the database and requeries. For type 3 a footer row starts
 * a BloggerRefresher, and its listener requeries and closes the progress dialog. OK closes the
 * cursor, refreshes MainActivity's drawer and dismisses the dialog.
 */
package mellania.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.NetProcessListener;
import mellania.net_local.BloggerRefresher;

class CategorySelectDialog extends Dialog {

	private static final String TAG = "CategorySelectDialog";
	
	private View 			_refreshView;
	private ListView 		_list;
	/**
	 * Starts at 1 so that the refreshList call at the end of the constructor lists the news type
	 * before any radio is clicked.
	 */
	private int				_ctype = 1;

	private CategoryAdapter	_adapter = null;
	
	CategorySelectDialog(Context context) {

		super(context);
		setContentView(R.layout.d_category_select);
		setTitle(R.string.app_name);
		
		View.OnClickListener radioListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Stays 0 only for a view that is none of the three radios, and then the click is
				// ignored without a requery.
				int ctype = 0;
				int id = v.getId();
				if (id == R.id.radio_news) {
					ctype = 1;
				} else if (id == R.id.radio_bbs) {
					ctype = 2;
				} else if (id == R.id.radio_blog) {
					ctype = 3;
				}
				if (ctype == 0) {
					return;
				}
				_ctype = ctype;
				LogDog.i(TAG, "Radio clicked:" + _ctype);	
				refreshList();
			}
		};	
		
		this.findViewById(R.id.radio_news).setOnClickListener(radioListener);
		this.findViewById(R.id.radio_bbs).setOnClickListener(radioListener);
		this.findViewById(R.id.radio_blog).setOnClickListener(radioListener);
		
		_list = (ListView)this.findViewById(R.id.list_category);
		
		View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_adapter != null) {
					// changeCursor(null) closes the adapter's current cursor before the drawer is
					// rebuilt from the subscriptions written while the dialog was open.
					_adapter.changeCursor(null);
				}
				MainActivity._instance.getDrawer().refreshView();
				dismiss();
			}
		};
		this.findViewById(R.id.btn_ok).setOnClickListener(okListener);
		
		// Inflated once against _list for layout params but not attached, so the same footer
		// instance can be removed and re-added by refreshList.
		_refreshView = this.getLayoutInflater().inflate(
				R.layout.r_blogger_refresh, _list, false);
		_refreshView.findViewById(R.id.iv_blogger_refresh).setOnClickListener(
				_bloggerRefreshListener);
		_refreshView.findViewById(R.id.tv_blogger_refresh).setOnClickListener(
				_bloggerRefreshListener);
		
		refreshList();
	}
	
	@Override
	protected void onStop() {
		// Back or a touch outside dismisses too; the adapter's cursor is closed either way.
		if (_adapter != null) {
			_adapter.changeCursor(null);
		}
		super.onStop();
	}

	/**
	 * Called from the constructor, radio clicks, each checkbox toggle and a successful blogger
	 * refresh. The first call creates the adapter, and later calls swap in the new cursor with
	 * changeCursor, which closes the old one.
	 */
	private void refreshList() {
		Cursor cursor = DB.instance().query(DB._category, "_type=" +  _ctype);
		if (_adapter == null) {
			_adapter = new CategoryAdapter(cursor);
			_list.setAdapter(_adapter);
		} else {
			_adapter.changeCursor(cursor);
		}
		try {
			// Removing first keeps repeated refreshes of type 3 from stacking several copies of
			// the footer, and any exception from the removal is ignored.
			_list.removeFooterView(_refreshView);
		} catch (Exception e) {
		}
	
		// the blogger refresh footer is only shown for blogs
		if (_ctype == 3) {
			_list.addFooterView(_refreshView);
		}
	}
	
	private class CategoryAdapter extends CursorAdapter {

		
		CategoryAdapter(Cursor cursor) {
			// autoRequery is false, so the list changes only when refreshList passes in a new
			// cursor.
			super(CategorySelectDialog.this.getOwnerActivity(), cursor, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			
			View view = getLayoutInflater().inflate(
					R.layout.r_category_select, _list, false);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView)view.findViewById(R.id.tv_cname);	
			// A category whose _name equals the stored USERNAME preference is labelled with the
			// "my blog" string instead of its name.
			String name = cursor.getString(cursor.getColumnIndex("_name"));
			String blogUser = Util.instance().getPref("USERNAME", "");
			if (name.equals(blogUser)) {
				tv.setText(R.string.category_my_blog);
			} else {
				tv.setText(name);
			}
			
			CheckBox cb = (CheckBox)view.findViewById(R.id.cb_subscribed);
			// The row _id goes in the tag before setChecked because a recycled row still has
			// _checked attached, and if that listener fires it must read this row's id.
			cb.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
			cb.setChecked(cursor.getInt(cursor.getColumnIndex("_subscribed")) == 1);
			cb.setOnCheckedChangeListener(_checked);
		}
		
	}
	
	private View.OnClickListener _bloggerRefreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LogDog.i(TAG, "Refreshing blogger list");
			
			// Kept in _progress so that either callback of _bloggerListener can dismiss it.
			_progress = ProgressDialog.show(MainActivity._instance,
					PApp.instance().getString(R.string.app_name),
					PApp.instance().getString(R.string.action_refresh));
			
			BloggerRefresher r = new BloggerRefresher(_bloggerListener);
			r.kickOff();
		}
	};
	
	private ProgressDialog	_progress = null;
	
	/**
	 * On success the list is requeried so that newly fetched blogger categories appear. Both
	 * outcomes dismiss and clear _progress, and step messages are ignored.
	 */
	private NetProcessListener _bloggerListener = new NetProcessListener() {
		@Override
		public void onSuccess() {
			refreshList();
			_progress.dismiss();
			_progress = null;
		}

		@Override
		public void onFailure(String message) {
			Util.instance().showToast(message);
			_progress.dismiss();
			_progress = null;
		}

		@Override
		public void onStep(String message) {
		}
	};
	
	private CompoundButton.OnCheckedChangeListener _checked = 
			new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag holds the row _id set in bindView, and the log line looks up that row's
			// _ename.
			int cid = (Integer)buttonView.getTag();
			LogDog.i(TAG, DB.instance().getString(DB._category, "_ename", cid) + 
					" becomes " + isChecked);
			
			ContentValues values = new ContentValues();
			values.put("_subscribed", isChecked ? 1 : 0);
			
			DB.instance().getWritableDatabase().update(
		   			DB._category._T, 
					values, 
					"_id=" + cid, 
					null);
			
			// Requery so that the rebuilt rows show the value now stored in the database.
			refreshList();
		}
	};
}
