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
 * The navigation drawer: the subscribed categories, then one row per command. Labels and actions
 * are parallel lists, rebuilt by refreshView.
 */
public class DrawerFragment extends Fragment {
    public final static String TAG = "WXC.Drawer";

    private DrawerLayout _drawerLayout;
    private View _drawerView;
    private ListView _list;
    private ArrayAdapter<String> _adapter;
    private final ArrayList<String> _labels = new ArrayList<>();
    private final ArrayList<Runnable> _actions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _list = (ListView) inflater.inflate(R.layout.f_drawer, container, false);
        _adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, _labels);
        _list.setAdapter(_adapter);
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (_drawerLayout != null) _drawerLayout.closeDrawer(_drawerView);
                LogDog.i(TAG, "Chosen:" + _labels.get(position));
                _actions.get(position).run();
            }
        });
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
        _actions.clear();

        final MainActivity main = (MainActivity) getActivity();
        String user = Util.instance().getPref("USERNAME", "");
        Cursor c = DB.instance().query(DB._category, "_subscribed=1", "_type, _id");
        while (c.moveToNext()) {
            final int id = c.getInt(c.getColumnIndex("_id"));
            String name = c.getString(c.getColumnIndex("_name"));
            // The user's own blog is named as HeaderFragment titles it.
            if (c.getInt(c.getColumnIndex("_type")) == 3 && name.equals(user))
                name = getString(R.string.category_my_blog);
            add(name, () -> main.replaceFragment(HeaderFragment.newInstance(id, false)));
        }
        c.close();

        add(getString(R.string.header_favorite),
                () -> main.replaceFragment(HeaderFragment.newInstance(0, true)));
        add(getString(R.string.drawer_refresh_all),
                () -> new NewsTextRefresher(true, -1).kickOff());
        add(getString(R.string.drawer_subscriptions),
                () -> new CategorySelectDialog(main).show());
        add(getString(R.string.subscribe_title), () -> new SubscribeDialog(main).show());
        add(getString(R.string.drawer_login), () -> new LoginDialog(main, new NetProcessListener() {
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
        }).show());
        add(getString(R.string.drawer_settings),
                () -> main.addFragment(ConfigFragment.newInstance()));
        add(getString(R.string.drawer_cleanup_all), () -> DB.instance().manualCleanupAll());

        final int theme = Util.instance().getPref("PREF_THEME", 0);
        add(getString(theme == 1 ? R.string.drawer_theme_light : R.string.drawer_theme_dark), () -> {
            Util.instance().setPref("PREF_THEME", 1 - theme);
            main.recreate();
        });
        add(getString(R.string.drawer_font_larger), () -> changeFont(2));
        add(getString(R.string.drawer_font_smaller), () -> changeFont(-2));

        add(getString(R.string.drawer_ad_remove), () -> new AdRemoveDialog(main).show());
        add(getString(R.string.drawer_privacy), () -> new PrivacyDialog(main).show());

        _adapter.notifyDataSetChanged();
    }

    private void add(String label, Runnable action) {
        _labels.add(label);
        _actions.add(action);
    }

    private void changeFont(int step) {
        Util.instance().setPref("FONT_SIZE", Util.instance().getPref("FONT_SIZE", 14) + step);
        Fragment f = ((MainActivity) getActivity()).getCurrentFragment();
        if (f instanceof HeaderFragment) ((HeaderFragment) f).fontChanged();
    }
}
