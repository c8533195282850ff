/*
 * Fills the navigation drawer with the subscribed categories followed by a fixed list of commands,
 * both read into parallel label and id lists by refreshView. A click closes the drawer, once setUp
 * has supplied it, and passes the row's id to choose, which matches command string ids and treats
 * any other id as a category to open. refreshView runs when the view is created and again after a
 * successful login.
 */
package mellania.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.NetProcessListener;
import mellania.net.NewsTextRefresher;
import mellania.ui_local.SubscribeDialog;

/**
 * The navigation drawer: the subscribed categories, then one row per command. Labels and ids are
 * parallel lists, rebuilt by refreshView: a category row holds its category id, a command row the
 * string id of its label.
 */
public class DrawerFragment extends Fragment {
    public final static String TAG = "WXC.Drawer";

    private DrawerLayout _drawerLayout;
    private View _drawerView;
    private ListView _list;
    private ArrayAdapter<String> _adapter;
    private final ArrayList<String> _labels = new ArrayList<>();
    private final ArrayList<Integer> _ids = new ArrayList<>();

    /**
     * A successful login rebuilds the list, since the label of the user's own blog depends on
     * USERNAME.
     */
    private NetProcessListener _loginListener = new NetProcessListener() {
        @Override
        public void onSuccess() {
            refreshView();
        }

        @Override
        public void onStep(String message) {
        }

        @Override
        public void onFailure(String message) {
            Util.instance().showToast(message);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _list = (ListView) inflater.inflate(R.layout.f_drawer, container, false);
        // The adapter is backed by _labels itself, so clearing, refilling and notifying is enough
        // to redraw it.
        _adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, _labels);
        _list.setAdapter(_adapter);
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Before setUp the layout is null; the choice still runs, but nothing closes the
                // drawer.
                if (_drawerLayout != null) _drawerLayout.closeDrawer(_drawerView);
                LogDog.i(TAG, "Chosen:" + _labels.get(position));
                choose(_ids.get(position));
            }
        });
        // This must follow the adapter's creation, because refreshView ends by notifying it.
        refreshView();
        return _list;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        _drawerView = getActivity().findViewById(fragmentId);
        _drawerLayout = drawerLayout;
    }

    /** Re-reads the subscribed categories; the commands follow them. */
    public void refreshView() {
        _labels.clear();
        _ids.clear();

        String user = Util.instance().getPref("USERNAME", "");
        // Categories come sorted by type, then by id.
        Cursor c = DB.instance().query(DB._category, "_subscribed=1", "_type, _id");
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex("_name"));
            // The user's own blog is named as HeaderFragment titles it.
            if (c.getInt(c.getColumnIndex("_type")) == 3 && name.equals(user))
                name = getString(R.string.category_my_blog);
            _labels.add(name);
            _ids.add(c.getInt(c.getColumnIndex("_id")));
        }
        c.close();

        // The theme row offers the other theme: with theme 1 it reads light, otherwise dark.
        int theme = Util.instance().getPref("PREF_THEME", 0);
        int[] commands = { R.string.header_favorite, R.string.drawer_refresh_all,
                R.string.drawer_subscriptions, R.string.subscribe_title, R.string.drawer_login,
                R.string.drawer_settings, R.string.drawer_cleanup_all,
                (theme == 1) ? R.string.drawer_theme_light : R.string.drawer_theme_dark,
                R.string.drawer_font_larger, R.string.drawer_font_smaller,
                R.string.drawer_ad_remove, R.string.drawer_privacy };
        for (int command : commands) {
            _labels.add(getString(command));
            _ids.add(command);
        }

        _adapter.notifyDataSetChanged();
    }

    private void choose(int id) {
        MainActivity main = (MainActivity) getActivity();
        switch (id) {
            case R.string.header_favorite:
                main.replaceFragment(HeaderFragment.newInstance(0, true));
                break;
            case R.string.drawer_refresh_all:
                // An id of -1 refreshes every category rather than one.
                new NewsTextRefresher(true, -1).kickOff();
                break;
            case R.string.drawer_subscriptions:
                new CategorySelectDialog(main).show();
                break;
            case R.string.subscribe_title:
                new SubscribeDialog(main).show();
                break;
            case R.string.drawer_login:
                new LoginDialog(main, _loginListener).show();
                break;
            case R.string.drawer_settings:
                main.addFragment(ConfigFragment.newInstance());
                break;
            case R.string.drawer_cleanup_all:
                DB.instance().manualCleanupAll();
                Fragment shown = main.getCurrentFragment();
                // After a cleanup, a header list on screen is told with id -1 so it can reload.
                if (shown instanceof HeaderFragment) ((HeaderFragment) shown).onCategoryUpdated(-1, false);
                break;
            case R.string.drawer_theme_dark:
            case R.string.drawer_theme_light:
                // 1 minus the value toggles 0 and 1; recreating the activity applies the new
                // theme.
                Util.instance().setPref("PREF_THEME", 1 - Util.instance().getPref("PREF_THEME", 0));
                main.recreate();
                break;
            case R.string.drawer_font_larger:
                changeFont(2);
                break;
            case R.string.drawer_font_smaller:
                changeFont(-2);
                break;
            case R.string.drawer_ad_remove:
                new AdRemoveDialog(main).show();
                break;
            case R.string.drawer_privacy:
                new PrivacyDialog(main).show();
                break;
            default:
                // A category row holds the category's id.
                main.replaceFragment(HeaderFragment.newInstance(id, false));
        }
    }

    private void changeFont(int step) {
        // From the default 14, one step gives 16 or 12; only a header list on screen is told at
        // once.
        Util.instance().setPref("FONT_SIZE", Util.instance().getPref("FONT_SIZE", 14) + step);
        Fragment f = ((MainActivity) getActivity()).getCurrentFragment();
        if (f instanceof HeaderFragment) ((HeaderFragment) f).fontChanged();
    }
}
