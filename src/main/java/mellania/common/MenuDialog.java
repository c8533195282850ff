/*
 * Dialog that shows a menu of icon and label rows built from parallel arrays of resource ids, and
 * reports which row was chosen. The constructor inflates the given layout, fills _data with one
 * map per icon and binds the rows through a SimpleAdapter whose ViewBinder applies the ids as
 * resources. A click dismisses the dialog and then, if a listener is set, passes the position
 * together with that row's icon and label ids.
 */
package mellania.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener {

    private List<HashMap<String, Object>> _data = new ArrayList<HashMap<String, Object>>();

    private static final String RESOURCE_ID = "RESOURCE_ID";
    private static final String LABEL = "LABEL";

    public static final String TAG = "mellania.MenuDialog";

    public interface MenuListener {
        public void menuSelectd(int position, int iconId, int label);
    }

    private MenuListener _listener = null;

    public void setListener(MenuListener listener) {
        _listener = listener;
    }

    /**
     * labels must be at least as long as icons. The layout must contain a ListView with id
     * android.R.id.list.
     */
    public MenuDialog(Context context, int layoutId, int[] icons, int[] labels, int itemId, int iconId, int labelId) {
        super(context);
        setContentView(layoutId);
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setOnItemClickListener(this);

        // The icon count sets the row count, and labels beyond icons.length are ignored.
        for (int i = 0; i < icons.length; i++) {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put(RESOURCE_ID, icons[i]);
            m.put(LABEL, labels[i]);
            _data.add(m);
        }

        lv.setAdapter(new MenuAdapter(context, itemId, iconId, labelId));
    }

    private class MenuAdapter extends SimpleAdapter {
        public MenuAdapter(Context context, int layout, int icon, int label) {
            // RESOURCE_ID binds to the view with id icon and LABEL binds to the view with id
            // label, both inside each row layout.
            super(context, _data, layout, new String[] { RESOURCE_ID, LABEL }, new int[] { icon, label });
            this.setViewBinder(new ViewBinder() {
                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageResource((Integer) data);
                    } else if (view instanceof TextView) {
                        ((TextView) view).setText((Integer) data);
                    }
                    // Returning true skips SimpleAdapter's default binding, which would treat the
                    // Integer values as text or image URIs instead of resource ids.
                    return true;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog closes even when no listener is set.
        dismiss();
        if (_listener != null) {
            _listener.menuSelectd(position, (Integer) _data.get(position).get(RESOURCE_ID), (Integer) _data.get(position).get(LABEL));
        }
    }

}
