/*
 * Shows the headers of one category, of the hot list, or those with status 5 (favorite mode) in a
 * RecyclerView driven by HeaderAdapter2. requery builds the filter and sort order from the fields
 * set in onCreateView and hands the resulting cursor to the adapter; onStart runs it and onStop
 * closes the cursor. Outside notifications arrive through onCategoryUpdated and onHeaderUpdated,
 * which post their work to _handler so the adapter is touched on the thread that created the
 * fragment. Swipe to delete, pull to refresh and an options dialog with refresh, clear, rescue and
 * post actions are wired up depending on preferences and category type.
 */
package mellania.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.MenuDialog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.BBSTextRefresher;
import mellania.net.BlogRefresher;
import mellania.net.NewsTextRefresher;
import mellania.ui_local.BlogPostFragment;

public class HeaderFragment extends Fragment
{
	private HeaderAdapter2 _adapter = null;
	/**
	 * Filled from the arguments in onCreateView; favorite mode leaves the category id and type at
	 * 0.
	 */
	private int  _category_id   = 0;
	private int  _category_type = 0;
	private boolean _hot   = false;
	private boolean _favorite = false;
	
	/**
	 * Bound to the looper of the thread that creates the fragment; posted runnables run there,
	 * which is how calls from worker threads such as doClean reach the adapter on that thread.
	 */
	private Handler _handler = new Handler();
	private Runnable _requeryRunnable
	= new Runnable()
	{
		@Override
		public void run()
		{
			requery(true);
		}
	};
	private ProgressDialog _progressDialog = null;
	private SwipeRefreshLayout _swipeRefresh = null;
	private Cursor _cursor = null;
	private RecyclerView _rv = null;
	
	/**
	 * Ids collected between posts; one run of _updateHeaderRunnable forwards all of them and
	 * empties the list, so several quick updates are handled in a single pass.
	 */
	private ArrayList<Integer> _updatedHeaders = new ArrayList<Integer>();
	private Runnable _updateHeaderRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			for(int i = 0; i < _updatedHeaders.size(); i++)
				_adapter.onHeaderUpdate(_updatedHeaders.get(i));
			_updatedHeaders.clear();
		}
	};
	private ItemTouchHelper.Callback _swipeDeleteCallback = new ItemTouchHelper.SimpleCallback(
			0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
		@Override
		public boolean onMove(RecyclerView recyclerView,
		                      RecyclerView.ViewHolder viewHolder,
		                      RecyclerView.ViewHolder target)
		{
			return false;
		}
		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
		{
			HeaderAdapter2.VHHeader vh = (HeaderAdapter2.VHHeader) viewHolder;
			// Promo rows carry no header and cannot be deleted; the swiped row is drawn again.
			if(vh._layout != R.layout.r_header)
			{
				_adapter.notifyItemChanged(vh.getAdapterPosition());
				return;
			}
			long headerId = vh._headerId;
			DB.instance().deleteHeader((int)headerId);
			
			Util.instance().showToast(R.string.e_deleted);
			
			// requery(false) swaps in a fresh cursor without calling setAdapter, and the removal
			// is then announced so the row animates out.
			requery(false);
			_adapter.notifyItemRemoved(vh.getAdapterPosition());
		}
	};
    private SwipeRefreshLayout.OnRefreshListener _swipeListener = new SwipeRefreshLayout.OnRefreshListener()
	{
		@Override
		public void onRefresh()
		{
			if(_swipeRefresh != null)
				_swipeRefresh.setRefreshing(true);
			
			if(_category_type  == 1)
				new NewsTextRefresher(true, _category_id).kickOff();
			else if(_category_type  == 2)
				new BBSTextRefresher(true, _category_id).kickOff();
			else if(_category_type == 3)
				new BlogRefresher(true, _category_id).kickOff();
			
			if(_swipeRefresh != null)
				_swipeRefresh.setRefreshing(false);
		}
	};
	/**
	 * Records the category as the last one viewed only outside favorite mode.
	 */
	static Fragment newInstance(int categoryId, boolean favorite)
	{
		Fragment f = new HeaderFragment();
		Bundle args = new Bundle();
		args.putInt(PApp.ARG_CATEGORY_ID, categoryId);
		args.putBoolean(PApp.ARG_FAVORITE, favorite);
		
		f.setArguments(args);
		
		if(!favorite)
			Util.instance().setPref(PApp.PREF_LAST_CATEGORY, categoryId);
		
		return f;
	}
	@Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container,
		               Bundle savedInstanceState)
	{
		_favorite = getArguments().getBoolean(PApp.ARG_FAVORITE);
		
		if(_favorite)
			((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.header_favorite);
		else
		{
			// _hot becomes true when the category's ename is one of two fixed values. For a type 3
			// category whose name equals the stored USERNAME, the title becomes the my-blog
			// string.
			_category_id = getArguments().getInt(PApp.ARG_CATEGORY_ID);
			_category_type = DB.instance().getInt(DB._category, "_type", _category_id);
			String ename = DB.instance().getString(DB._category, "_ename", _category_id);
			_hot =ename.equals("hot") ||
					ename.equals("/newspark/index.php?act=gold");
			
			String title = DB.instance().getString(DB._category, "_name", "_id=" + _category_id);
			if(_category_type == 3
					&& title.equals(Util.instance().getPref("USERNAME", "")))
				title = PApp.instance().getString(R.string.category_my_blog);
			((MainActivity)getActivity()).getSupportActionBar().setTitle(title);
		}
		
		// The pull refresh layout is inflated only when the pref is on; otherwise _swipeRefresh
		// stays null.
		boolean pullRefresh = Util.instance().getPref("PREF_PULL_REFRESH", true);
		View v = (pullRefresh)?
				inflater.inflate(R.layout.f_header2_pull_refresh, container, false):
				inflater.inflate(R.layout.f_header2, container, false);
		
		if(pullRefresh)
		{
			_swipeRefresh =  (SwipeRefreshLayout)v.findViewById(R.id.swiperefresh);
			_swipeRefresh.setOnRefreshListener (_swipeListener);
		}
		
		_rv = (RecyclerView)v.findViewById(R.id.rv);
		_rv.setLayoutManager(new LinearLayoutManager(getActivity()));
		_rv.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		
		boolean swipeDelete = Util.instance().getPref("PREF_SWIPE_DELETE", true);
		if(swipeDelete)
			new ItemTouchHelper(_swipeDeleteCallback).attachToRecyclerView(_rv);		

		return v;
	}
	public void onStart()
	{
		super.onStart();
		// Every start builds a new cursor and sets the adapter on the list again, pairing with
		// onStop, which closes that cursor.
		requery(true);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		Util.instance().setPref("PREF_READING_HEADER", 0);
	}
	@Override
	public void onStop()
	{
		super.onStop();
	
		// Releases the cursor while the fragment is hidden; onStart requeries before the list is
		// shown again.
		_cursor.close();
		_cursor = null;
	}

	@SuppressWarnings("unused")
	public void onCategoryUpdated(int category_id, boolean hot)
	{
		// Requeries when the update is for this category, for every category (-1), or for the hot
		// list while this fragment shows it.
		if(_category_id  == category_id	||
				category_id == -1 ||
				(hot && _hot))
			_handler.post(_requeryRunnable);
	}
	public void onHeaderUpdated(int header_id)
	{
		// Queued rather than forwarded directly, so the adapter is updated on the handler's
		// thread.
		_updatedHeaders.add(header_id);
		_handler.post(_updateHeaderRunnable);
	}
	@SuppressWarnings("unused")
	private void requery(boolean setAdapter)
	{
		// For category 7 outside favorite and hot mode, the filter is category_id=7 AND _status IN
		// (1,2,6,5 ). Favorite mode replaces the first term with _status=5 and hot mode with
		// _hot=1. Type 2 lists sticky rows first, type 3 sorts by time, and types 1 and favorites
		// sort by id.
		String where =
				 ((_favorite)? "_status=5": (_hot)? "_hot=1":"category_id=" + _category_id ) +
						" AND " +
				"_status IN (1,2,6,5 ) ";
		
		String order  = (_favorite)? "_id" :
							(_category_type == 1)? "_id DESC " :
							(_category_type == 2)? "_sticky DESC, _id DESC " :    
							(_category_type == 3)? "_time DESC" : "";
	
		_cursor  = DB.instance().query(DB._header, where, order);
		// The adapter is created once and kept; later queries only swap its cursor, which also
		// closes the previous one.
		if(_adapter == null)
			_adapter = new HeaderAdapter2(getActivity(), _cursor);
		else
			_adapter.setCursor(_cursor);
		
		if(setAdapter)
			_rv.setAdapter(_adapter);
	}
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	
		setHasOptionsMenu(true);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	/**
	 * Deletes the category's data on a worker thread while a progress dialog is shown, then calls
	 * onCategoryUpdated, which posts the requery back to _handler.
	 */
	private void doClean()
	{
		String app_name    = getResources().getString(R.string.app_name);
		String toast_clean = getResources().getString(R.string.action_cleaning);

		_progressDialog = ProgressDialog.show(getActivity(), app_name, toast_clean);
		
		new Thread(
	            new Runnable() {
	              public void run() 
	              {
	                  DB.instance().deleteCategory(_category_id);
	              
	                  if(_progressDialog != null)
	                  {
	                  	_progressDialog.dismiss();
	                      _progressDialog = null;
	                  }
	                  onCategoryUpdated(_category_id, _hot);
	              }
	            }
	        ).start();
	}
	  private MenuDialog.MenuListener _menuListener = new MenuDialog.MenuListener()
	  {
	  	// Dispatches on the title resource id that onOptionsItemSelected put into the dialog.
	  	public void menuSelectd(int position, int icon, int id)
	  	{
		  	switch(id)
		  	{
		  	case R.string.header_refresh:
		  		_swipeListener.onRefresh();
		  		break;
		  	case R.string.header_clear_category:
		  		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		  		builder.setMessage(R.string.header_clear_alert)
					   .setCancelable(true)
					   .setPositiveButton("YES", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
						       doClean();
						   }
					   })
					   .setNegativeButton("NO", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
						        dialog.cancel();
						   }
					   });
		  		AlertDialog alert = builder.create();
		  		alert.show();
		  		break;
		  	case R.string.header_rescue:
		  		// Resets the category in the database and then refreshes it as the refresh entry
		  		// does.
		  		DB.instance().resetCategory(_category_id);
		  		_swipeListener.onRefresh();
		  		break;
		  	case R.string.header_post:
		  		String username = Util.instance().getPref("USERNAME", "");
		  		// Posting needs a stored username; type 2 categories open BBSPostFragment, and any
		  		// other type that reaches here opens BlogPostFragment.
		  		if(username.isEmpty())
		  			Util.instance().showToast(R.string.e_not_login);
		  		else
		  		{
		  			Fragment f = (_category_type == 2)?
		  					BBSPostFragment.newInstance(_category_id, 0):
		  					BlogPostFragment.newInstance(_category_id);
		  			
		  			MainActivity._instance.addFragment(f);
		  		}
		  		
		  		break;
		  	}
	  	}
	  };
	 @Override
	  public boolean onOptionsItemSelected(MenuItem item)
	  {
		// No dialog is shown in favorite mode. Otherwise, any item opens a MenuDialog with
		// refresh, clear and rescue, plus post for a type 2 category outside hot mode or a type 3
		// category named after the stored USERNAME.
		if(_favorite) 
			return super.onOptionsItemSelected(item);
		
		ArrayList<Integer> icons  = new ArrayList<Integer>();
		ArrayList<Integer> titles = new ArrayList<Integer>();
		icons.add(android.R.drawable.ic_menu_rotate);
		titles.add(R.string.header_refresh);
		icons.add(android.R.drawable.ic_menu_delete);
		titles.add(R.string.header_clear_category);
		icons.add(android.R.drawable.ic_menu_more);
		titles.add(R.string.header_rescue);
		
		if(	(_category_type == 2 && !_hot) ||
			(_category_type == 3 && 
					DB.instance().getString(DB._category, "_name", _category_id).equals(Util.instance().getPref("USERNAME", ""))))
		{
			icons.add(android.R.drawable.sym_action_chat);
			titles.add(R.string.header_post);
		}
        
        MenuDialog dlg = new MenuDialog(getActivity(),
        		R.layout.d_list,
        		Util.instance().list2IntArray(icons),
        		Util.instance().list2IntArray(titles),
        		R.layout.r_op_menu, R.id.iv_item, R.id.tv_item);
        dlg.setTitle(R.string.op_title);
        dlg.setListener(_menuListener);
        dlg.show();
		                
		return super.onOptionsItemSelected(item);
	  }
	 void fontChanged()
	 {
		 // The adapter rebinds its tracked rows so the new size takes effect without a requery.
		 _adapter.onFontSizeChange();
	 }
}
