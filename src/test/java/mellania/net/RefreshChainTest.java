/*
 * End-to-end tests of the refresh chain against the site that TestHost.startSite serves.
 * Refreshers are kicked off, the main looper is idled until a pref or wake-lock condition holds,
 * and the Header, Reply and Article rows written are counted with raw SQL joined through Category.
 * setUp subscribes chat and focus besides the defaults. Connectivity is set through Robolectric's
 * ConnectivityManager shadow, and the wake lock, alarms and toasts are read through shadows. The
 * LAST_UPDATE pref, which the tests expect only a full run to write, is the usual finish signal.
 */
package mellania.net;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mellania.TestHost;
import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.ArticleTable;
import mellania.data.DB;
import mellania.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshChainTest {
    private Context _context;

    @Before
    public void setUp() {
        TestHost.startSite();
        _context = RuntimeEnvironment.getApplication();
        // the chat board and the blog focus list subscribed besides the defaults
        DB.instance().getWritableDatabase().execSQL(
                "UPDATE Category SET _subscribed=1 WHERE _ename IN ('chat','focus')");
    }

    /**
     * Returns column 0 of the first row. It expects a row, so a query that finds nothing fails on
     * getInt. categoryId relies on it to read an _id.
     */
    private static int count(String sql, String... args) {
        Cursor c = DB.instance().getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * where is pasted after WHERE and may use the aliases h and c. headers("1") counts every
     * header that has a category.
     */
    private static int headers(String where) {
        return count("SELECT COUNT(*) FROM Header h JOIN Category c ON h.category_id=c._id WHERE " + where);
    }

    private static int categoryId(String ename) {
        return count("SELECT _id FROM Category WHERE _ename=?", ename);
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network; any other value installs a connected network
        // of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static boolean wakeLockHeld() {
        // This reads the latest wake lock created, so some lock must have been made before it is
        // called.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private static String lastUpdate() {
        return Util.instance().getPref("LAST_UPDATE", "");
    }

    @Test
    public void fullRunFillsNewsBbsAndBlogsThenImagesOnWifi() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // -1 is passed where the single-category test passes a category id.
        new NewsTextRefresher(true, -1).kickOff();
        // The wake lock is already held when kickOff returns, before the looper has run anything.
        assertTrue(wakeLockHeld());
        // The run is over once LAST_UPDATE is written and the wake lock is released; up to 90 s of
        // idling is allowed.
        TestHost.idleUntil(() -> !lastUpdate().isEmpty() && !wakeLockHeld(), 90000);

        // Types 1 to 3 each need headers with none left at status 1, more replies than headers (so
        // some header has two or more), and at least one article.
        for (int type = 1; type <= 3; type++) {
            String t = "c._type=" + type;
            assertTrue("headers of type " + type, headers(t) > 0);
            assertEquals("headers of type " + type + " not refreshed", 0, headers(t + " AND h._status=1"));
            assertTrue(count("SELECT COUNT(*) FROM Reply r JOIN Header h ON r._header_id=h._id"
                    + " JOIN Category c ON h.category_id=c._id WHERE " + t) > headers(t));
            assertTrue(count("SELECT COUNT(*) FROM Article a JOIN Reply r ON a.reply_id=r._id"
                    + " JOIN Header h ON r._header_id=h._id JOIN Category c ON h.category_id=c._id WHERE " + t) > 0);
        }
        // the blog article with two comments: the article and its comments
        assertEquals(3, count("SELECT COUNT(*) FROM Reply r JOIN Header h ON r._header_id=h._id WHERE h._title=?",
                "Why I walk to work"));

        // every picture is on disk
        Cursor c = DB.instance().getReadableDatabase().rawQuery("SELECT * FROM Article WHERE _mime IN (1,2,3,5)", null);
        // Rows with _mime in (1,2,3,5) must exist, so the loop below checks something.
        assertTrue(c.getCount() > 0);
        while (c.moveToNext()) {
            // Each such article is marked with _imagestatus 1 and has a non-empty local file.
            assertEquals(1, c.getInt(c.getColumnIndex("_imagestatus")));
            assertTrue(new File(ArticleTable.getLocalFileName(c)).length() > 0);
        }
        c.close();
    }

    @Test
    public void singleCategoryRunsLeaveTheOthersAlone() {
        int chat = categoryId("chat");
        new BBSTextRefresher(true, chat).kickOff();
        // The refresher's static _instance turning null marks the end of this single-category run.
        TestHost.idleUntil(() -> BBSTextRefresher._instance == null, 60000);
        int chatHeaders = headers("c._id=" + chat);
        assertTrue(chatHeaders > 0);
        assertEquals(0, headers("c._id=" + chat + " AND h._status=1"));
        // The total across all categories equals the chat count, so no other category was fetched.
        assertEquals(chatHeaders, headers("1"));

        int focus = categoryId("focus");
        new BlogRefresher(true, focus).kickOff();
        TestHost.idleUntil(() -> BlogRefresher._instance == null, 60000);
        assertTrue(headers("c._id=" + focus) > 0);
        assertEquals(0, headers("c._id=" + focus + " AND h._status=1"));
        // After the blog run, the total is exactly chat plus focus.
        assertEquals(chatHeaders + headers("c._id=" + focus), headers("1"));
        assertEquals(_context.getString(R.string.refresh_blog_end_text), ShadowToast.getTextOfLatestToast());
        // only a full run records the last update
        assertEquals("", lastUpdate());
    }

    @Test
    public void alarmStartsRefreshOnceWithinHalfTheInterval() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) _context.getSystemService(Context.ALARM_SERVICE));
        // An hourly alarm (3600000 ms) is already scheduled once the app has started.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(3600000L, alarm.interval);

        alarms.fireAlarm(alarm);
        TestHost.idleUntil(() -> !lastUpdate().isEmpty() && !wakeLockHeld(), 90000);
        // The alarm-started run records PREF_LAST_AUTO_UPDATE, read here with 0 as the default.
        long first = Util.instance().getPref(PApp.PREF_LAST_AUTO_UPDATE, 0L);
        assertTrue(first > 0);
        assertTrue(headers("c._type=1") > 0);

        // the next alarm, within half the interval, is skipped
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // One pass of the main looper: a skipped alarm leaves the stored time unchanged and takes
        // no wake lock.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(first, Util.instance().getPref(PApp.PREF_LAST_AUTO_UPDATE, 0L));
        assertFalse(wakeLockHeld());
    }

    @Test
    public void lostNetworkStopsTheChainAndMainActivityTellsOnNextStart() {
        new NewsTextRefresher(false, -1).kickOff();
        // The network drops after kickOff returns, so the chain stops at a later network check.
        setNetwork(-1);
        // The default false means the flag must have been written true. The wait also needs the
        // wake lock released.
        TestHost.idleUntil(() -> Util.instance().getPref("PREF_TERMINATED_ON_NET", false) && !wakeLockHeld(), 60000);
        assertEquals(0, headers("c._type=3"));
        assertEquals("", lastUpdate());

        // A new MainActivity shows the termination toast. Reading with default true and getting
        // false shows it wrote the flag back as false.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(_context.getString(R.string.e_terminate_on_network)));
        assertFalse(Util.instance().getPref("PREF_TERMINATED_ON_NET", true));
    }

    @Test
    public void imagesThatFailCountAsBadAndReleaseTheWakeLock() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        SQLiteDatabase db = DB.instance().getWritableDatabase();
        // The header and its main reply each start with _imagepending 2, matching the two pictures
        // added below.
        db.execSQL("INSERT INTO Header (category_id, _url, _status, _imagepending) VALUES (?, ?, 2, 2)",
                new Object[]{categoryId("news"), "http://www.wenxuecity.com/news/1.html"});
        db.execSQL("INSERT INTO Reply (_header_id, _floor, _imagepending) VALUES ((SELECT MAX(_id) FROM Header), '', 2)");
        // a picture the site does not have, and one whose file name a folder holds
        String[] urls = {"http://www.wenxuecity.com/img/gone.png", "http://www.wenxuecity.com/img/river.jpg"};
        for (int i = 0; i < urls.length; i++)
            db.execSQL("INSERT INTO Article (reply_id, _sequence, _mime, _text, _imagestatus)"
                    + " VALUES ((SELECT MAX(_id) FROM Reply), ?, 2, ?, 2)", new Object[]{i, urls[i]});
        Cursor c = db.rawQuery("SELECT * FROM Article WHERE _text=?", new String[]{urls[1]});
        c.moveToFirst();
        // mkdirs must create a folder at the second picture's local path. It returns false if the
        // path already exists.
        assertTrue(new File(ArticleTable.getLocalFileName(c)).mkdirs());
        c.close();

        // The lock is taken by hand, so its release is the sign that ImageDownloader has finished.
        Util.instance().acquireWakeLock();
        new ImageDownloader(false).kickOff();
        TestHost.idleUntil(() -> !wakeLockHeld(), 20000);
        // Both pictures end with _imagestatus 3. The header's _imagebad becomes 2, and _imagegood
        // plus _imagepending becomes 0. count reads the single header row's value.
        assertEquals(2, count("SELECT COUNT(*) FROM Article WHERE _imagestatus=3"));
        assertEquals(2, count("SELECT _imagebad FROM Header"));
        assertEquals(0, count("SELECT _imagegood + _imagepending FROM Header"));
    }
}
