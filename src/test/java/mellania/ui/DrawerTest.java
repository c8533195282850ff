/*
 * Drives MainActivity's navigation drawer under Robolectric. Each test starts the activity with
 * start, clicks drawer rows found by their label text, and checks fragments, preferences, dialogs,
 * toasts and the scheduled alarm. The helpers idle the main looper after each start and click, so
 * posted work is done before the asserts run. drawer() reads whatever activity _controller holds,
 * so a second start within a test moves every later helper to the new activity.
 */
package mellania.ui;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.io.File;

import mellania.TestHost;
import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Kept instead of the activity, so the theme test can ask the controller again for the
     * activity after the theme switch.
     */
    private ActivityController<MainActivity> _controller;

    @Before
    public void setUp() {
        // Every test begins with the site running; the blogger refresh in
        // subscriptionsAddToTheDrawer reads its list from it.
        TestHost.startSite();
    }

    private MainActivity start() {
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks the activity posted while starting, before the test reads any view.
        idle();
        return _controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView drawer() {
        // The cast needs the drawer's root view to be a ListView.
        return (ListView) _controller.get().getDrawer().getView();
    }

    /**
     * Items are compared with equals, so a row matches only when its adapter item is a string
     * equal to the label.
     */
    private boolean drawerHas(String label) {
        ListView list = drawer();
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(list.getItemAtPosition(i))) return true;
        return false;
    }

    /** Taps the drawer row with this label, as a user does. */
    private void tap(String label) {
        ListView list = drawer();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                // getChildAt(i) is the row's view only while the first row is child 0. Past the
                // laid-out rows it gives null, and the click goes ahead with a null view.
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    private static String str(int id) {
        return PApp.instance().getString(id);
    }

    private static TextView firstTitle(MainActivity a) {
        RecyclerView rv = a.getCurrentFragment().getView().findViewById(R.id.rv);
        // Needs at least one laid-out child; child 0 is the top row.
        return rv.getChildAt(0).findViewById(R.id.tv_title);
    }

    /** Clicks the checkbox of the row named name in the dialog's category list. */
    private static void check(Dialog d, String name) {
        ListView list = d.findViewById(R.id.list_category);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView tv = row.findViewById(R.id.tv_cname);
            if (tv != null && name.contentEquals(tv.getText())) {
                row.findViewById(R.id.cb_subscribed).performClick();
                return;
            }
        }
        throw new AssertionError("no category " + name);
    }

    @Test
    public void categoryListFollowsFontAndTheme() {
        // Seeds one header in the "hot" category with _hot 1; its _time is in seconds.
        ContentValues cv = new ContentValues();
        cv.put("category_id", DB.instance().getInt(DB._category, "_id", "_ename='hot'"));
        cv.put("_url", "http://bbs.wenxuecity.com/chat/1.html");
        cv.put("_title", "Hot one");
        cv.put("_time", System.currentTimeMillis() / 1000);
        cv.put("_status", 1);
        cv.put("_hot", 1);
        DB.instance().getWritableDatabase().insert(DB._header._T, null, cv);

        MainActivity a = start();
        tap("Hot topics");
        assertTrue(a.getCurrentFragment() instanceof HeaderFragment);
        assertEquals("Hot topics", a.getSupportActionBar().getTitle());
        TextView title = firstTitle(a);
        assertEquals("Hot one", title.getText().toString());
        float size = title.getTextSize();

        // FONT_SIZE goes from the default 14 to 16, and the title's size scales by 16/14, so a
        // 28px title becomes 32px, checked within 0.01.
        tap(str(R.string.drawer_font_larger));
        assertEquals(16, Util.instance().getPref("FONT_SIZE", 14));
        assertEquals(size * 16 / 14, firstTitle(a).getTextSize(), 0.01);

        // The theme switch gives a new activity, so the test idles again and takes the activity
        // from the controller before checking the drawer and colors.
        tap(str(R.string.drawer_theme_dark));
        idle();
        a = _controller.get();
        assertTrue(Util.instance().isDarkTheme());
        assertTrue(drawerHas(str(R.string.drawer_theme_light)));
        assertFalse(drawerHas(str(R.string.drawer_theme_dark)));
        // The header was never opened, so its title is expected in the dk_unread color.
        assertEquals(a.getResources().getColor(R.color.dk_unread), firstTitle(a).getCurrentTextColor());
    }

    @Test
    public void cleanupAllEmptiesTheShownListButKeepsBookmarks() {
        int cat = DB.instance().getInt(DB._category, "_id", "_ename='news'");
        // One header with status 2 and one with status 5, shown as the opening list through
        // PREF_LAST_CATEGORY.
        for (int status : new int[] { 2, 5 }) {
            ContentValues cv = new ContentValues();
            cv.put("category_id", cat);
            cv.put("_title", "Status " + status);
            cv.put("_time", System.currentTimeMillis() / 1000);
            cv.put("_status", status);
            DB.instance().getWritableDatabase().insert(DB._header._T, null, cv);
        }
        Util.instance().setPref("PREF_LAST_CATEGORY", cat);
        MainActivity a = start();
        RecyclerView rv = a.getCurrentFragment().getView().findViewById(R.id.rv);
        assertEquals(2, rv.getAdapter().getItemCount());

        tap(str(R.string.drawer_cleanup_all));
        // The same RecyclerView is read again, so the cleanup must update the adapter on screen.
        // The status-5 header must stay in the database with its status unchanged.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(5, DB.instance().getInt(DB._header, "_status", "_title='Status 5'"));
    }

    @Test
    public void subscriptionsAddToTheDrawer() {
        start();
        assertFalse(drawerHas("Chat"));
        tap(str(R.string.drawer_subscriptions));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CategorySelectDialog);
        // The BBS radio button fills the category list with boards, so "Chat" can be checked.
        d.findViewById(R.id.radio_bbs).performClick();
        check(d, "Chat");

        // Bloggers come from the site's list, then one is subscribed.
        d.findViewById(R.id.radio_blog).performClick();
        d.findViewById(R.id.tv_blogger_refresh).performClick();
        // The refresh adds blogger categories. The wait ends once blog id 1001 exists, which the
        // site's user table gives to alice; idle then lets the dialog's list show it.
        TestHost.idleUntil(() -> DB.instance().getInt(DB._category, "_id", "_ename='1001'") > 0, 10000);
        idle();
        check(d, "alice");

        // Only the checked blogger, alice, joins the drawer after OK; bob stays out.
        d.findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(d.isShowing());
        assertTrue(drawerHas("Chat"));
        assertTrue(drawerHas("alice"));
        assertFalse(drawerHas("bob"));
    }

    @Test
    public void settingsSaveOnLeavingAndBackPressRules() {
        MainActivity a = start();
        tap(str(R.string.drawer_settings));
        assertTrue(a.getCurrentFragment() instanceof ConfigFragment);
        View v = a.getCurrentFragment().getView();
        ((EditText) v.findViewById(R.id.edit_keep_days_news)).setText("9");
        ((EditText) v.findViewById(R.id.edit_interval)).setText("3");

        // The 10th toggle of retry-picture turns the file log on, the 20th copies the DB out.
        CheckBox retry = v.findViewById(R.id.cb_retry_picture);
        // Of twenty clicks, the 10th must show the file-log toast and the 20th must write the
        // database file to external storage. An even count leaves the box as it started.
        for (int i = 1; i <= 20; i++) {
            retry.performClick();
            idle();
            if (i == 10) assertEquals("LogDog to file", ShadowToast.getTextOfLatestToast());
        }
        String name = DB.instance().getDatabaseName();
        assertTrue(new File(Environment.getExternalStorageDirectory(), name).exists());

        // Leaving settings saves the fields: KEEP_DAYS 9, and INTERVAL 3 × 3,600,000 = 10,800,000
        // ms, which the repeating alarm must also use.
        a.onBackPressed();
        idle();
        assertTrue(a.getCurrentFragment() instanceof HeaderFragment);
        assertEquals(9, Util.instance().getPref("KEEP_DAYS", 1));
        assertEquals(3 * 3600000L, Util.instance().getPref("INTERVAL", 0L));
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3 * 3600000L, shadowOf(am).peekNextScheduledAlarm().getIntervalMs());

        // On the list, the first back press only hints; a second one leaves.
        a.onBackPressed();
        idle();
        assertEquals(str(R.string.action_back), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Called right after the hint, with no idle, and must finish the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void adRemoveChecksItsInput() {
        start();
        tap(str(R.string.drawer_ad_remove));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rb_adremove_3).performClick();
        ((EditText) d.findViewById(R.id.et_3_email)).setText("nobody.example.com");
        ((EditText) d.findViewById(R.id.et_3_amount)).setText("5");
        // The email is checked first: "nobody.example.com" has no "@", so the email error shows
        // even though the amount 5 is valid.
        d.findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(d.isShowing());
        assertEquals(str(R.string.adremove_e_email), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et_3_email)).setText("a@example.com");
        ((EditText) d.findViewById(R.id.et_3_amount)).setText("five");
        d.findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(d.isShowing());
        assertEquals(str(R.string.adremove_e_amount), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.et_3_amount)).setText("5");
        // Read without idling, so valid input must close the dialog within the click. The getPref
        // default of 2 means that only the dialog can produce the stored 3.
        d.findViewById(R.id.btn_ok).performClick();
        assertFalse(d.isShowing());
        assertEquals(3, Util.instance().getPref("PREF_ADREMOVE_CHOICE1", 2));

        // Started with the ads removed, then taken back: screens still open and close.
        MainActivity a = start();
        // This second start replaced _controller, so tap now works on the new activity. Choice 1
        // is stored, and settings still opens and returns to the list.
        tap(str(R.string.drawer_ad_remove));
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rb_adremove_1).performClick();
        d.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, Util.instance().getPref("PREF_ADREMOVE_CHOICE1", 2));
        tap(str(R.string.drawer_settings));
        a.onBackPressed();
        idle();
        assertTrue(a.getCurrentFragment() instanceof HeaderFragment);
    }
}
