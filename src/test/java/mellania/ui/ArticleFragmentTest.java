/*
 * Runs the article screen end to end under Robolectric. Each test first seeds the database through
 * addHeader with one header: a main post with four articles (text, a stored picture, a link and a
 * picture not yet fetched) and one reply by "amy". open then starts MainActivity on that header's
 * category and clicks the first row, which leaves an ArticleFragment in _activity. The tests read
 * rows through the list adapter and check what clicks, long presses and menu choices start or
 * store. addHeader must run before the activity starts, because it sets the last-category
 * preference and writes the picture file that the rows point to.
 */
package mellania.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import mellania.TestHost;
import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.ArticleTable;
import mellania.data.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleFragmentTest {
    /**
     * Set by open and read by list and rowText, so neither helper works before open has run.
     */
    private MainActivity _activity;
    /**
     * Local path that ArticleTable gives the sequence-2 picture. Tests compare the viewer's intent
     * extra and the exported copy's length with this file.
     */
    private String _imageFile;

    /**
     * kv alternates column names and values, so an odd length throws
     * ArrayIndexOutOfBoundsException on the last value. Each value is stored as its String.valueOf
     * text; for example, "_status", 2 puts "2". insertOrThrow returns the new row id and throws on
     * a failed insert, so a bad seed stops the test at once.
     */
    private static long insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2)
            cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        return DB.instance().getWritableDatabase().insertOrThrow(table, null, cv);
    }

    /** A header in the category with the main post at mainFloor and one reply by "amy". */
    private int addHeader(String ename, String mainFloor) throws Exception {
        // The name is pasted into the where clause inside quotes, so it must contain no quote.
        // Tests pass "news" and "chat".
        int cat = DB.instance().getInt(DB._category, "_id", "_ename='" + ename + "'");
        long now = System.currentTimeMillis();
        // The row id is narrowed to int because the header id travels as an int fragment argument,
        // which the first test compares with this value.
        int hid = (int) insert(DB._header._T, "category_id", cat, "_title", "Big news", "_source", "Reuters",
                "_time", now, "_url", "http://www.wenxuecity.com/news/1.html", "_status", 2, "_read", 0,
                "_sticky", 0, "_hot", 0, "_imagepending", 0, "_imagegood", 1, "_imagebad", 0);
        // The main post's floor is the only thing that differs between the news setup ("zzzzz")
        // and the BBS setup (""). In both setups the tests expect the main post's rows before the
        // reply at floor "00001".
        long main = insert(DB._reply._T, "_header_id", hid, "_floor", mainFloor, "_user", "", "_time", now, "_status", 2);
        long reply = insert(DB._reply._T, "_header_id", hid, "_floor", "00001", "_user", "amy", "_time", now, "_status", 2);
        insert(DB._article._T, "reply_id", main, "_sequence", 1, "_mime", 0, "_text", "Body text", "_imagestatus", 0);
        long img = insert(DB._article._T, "reply_id", main, "_sequence", 2, "_mime", 2, "_text", "http://x/a.png", "_imagestatus", 1);
        // The row shows the part before "*****" ("Site"), and a click opens the part after it, as
        // the first test asserts.
        insert(DB._article._T, "reply_id", main, "_sequence", 3, "_mime", 4, "_text", "Site*****http://example.com/x", "_imagestatus", 0);
        // This picture starts with _imagestatus 4. The placeholder test expects that value to
        // survive a click on a mobile network, and to become 3 after a failed fetch or 1 after a
        // good one.
        insert(DB._article._T, "reply_id", main, "_sequence", 4, "_mime", 2, "_text", "http://www.wenxuecity.com/img/chart.png", "_imagestatus", 4);
        // The reply's only article, which is the last row of the list; the BBS test long-presses
        // it.
        insert(DB._article._T, "reply_id", reply, "_sequence", 1, "_mime", 0, "_text", "Quoted words", "_imagestatus", 0);

        // The picture's row is read back so that ArticleTable derives the local file name from the
        // stored row.
        Cursor c = DB.instance().query(DB._article, "_id=" + img);
        c.moveToFirst();
        _imageFile = ArticleTable.getLocalFileName(c);
        c.close();
        // The folder is created first, because ImageIO.write fails when the parent folder is
        // missing.
        new File(_imageFile).getParentFile().mkdirs();
        // A 40 by 30 image: the long-image test checks for width 40 on its single slice.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(_imageFile));
        // Makes this the category MainActivity opens with, so the first row that open clicks is
        // this header.
        Util.instance().setPref("PREF_LAST_CATEGORY", cat);
        return hid;
    }

    /** Starts the app on the header's category and taps its row. */
    private ArticleFragment open(String ename, String mainFloor) throws Exception {
        addHeader(ename, mainFloor);
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = ac.get();
        // The header list appears after the activity is up, so the test polls for HeaderFragment
        // before looking for its RecyclerView.
        TestHost.idleUntil(() -> _activity.getCurrentFragment() instanceof HeaderFragment, 5000);
        RecyclerView rv = _activity.findViewById(R.id.rv);
        // A view holder exists only once the RecyclerView has laid out its rows; waiting for
        // position 0 makes the click land on a real row.
        TestHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null, 5000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The cast needs the click to have replaced the fragment already; otherwise it throws
        // ClassCastException.
        return (ArticleFragment) _activity.getCurrentFragment();
    }

    private ListView list() {
        return _activity.findViewById(android.R.id.list);
    }

    /**
     * Builds a fresh view from the adapter (no convertView) instead of reading on-screen children,
     * so any position can be checked. A row without the given id throws NullPointerException.
     */
    private String rowText(int position, int id) {
        ListView lv = list();
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    /** Opens the options menu dialog and picks the entry titled titleId. */
    private static void choose(Runnable openMenu, int titleId) {
        openMenu.run();
        ListView lv = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Map<?, ?>) lv.getAdapter().getItem(i)).get("LABEL").equals(titleId)) {
                lv.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no menu entry " + titleId);
    }

    @Test
    public void articleShowsRowsAndMarksHeaderRead() throws Exception {
        ArticleFragment f = open("news", "zzzzz");
        int hid = f.getArguments().getInt(PApp.ARG_HEADER_ID);
        // Showing the article sets the header's _read to 1 and stores its id as
        // PREF_READING_HEADER.
        assertEquals(1, DB.instance().getInt(DB._header, "_read", hid));
        assertEquals(hid, Util.instance().getPref("PREF_READING_HEADER", 0));

        // News: main post first, its text, image, link and placeholder, then the reply.
        ListView lv = list();
        assertEquals(7, lv.getAdapter().getCount());
        assertEquals("Big news", rowText(0, R.id.tv_title));
        assertEquals("Body text", rowText(1, R.id.tv_text));
        assertEquals("Site", rowText(3, R.id.tv_link));
        assertEquals("amy", rowText(5, R.id.tv_user));
        assertEquals("Quoted words", rowText(6, R.id.tv_text));

        lv.performItemClick(null, 3, 3);
        // getNextStartedActivity takes the oldest intent off Robolectric's queue, so each check
        // reads the intent started by the click just before it.
        Intent link = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://example.com/x", link.getDataString());

        // The picture row starts ViewImageActivity with the local file that addHeader wrote, not
        // with the picture's URL.
        lv.performItemClick(null, 2, 2);
        Intent image = shadowOf(_activity).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(_imageFile, image.getStringExtra(PApp.ARG_LOCAL_FILE));
    }

    @Test
    public void bookmarkShowsInFavourites() throws Exception {
        ArticleFragment f = open("news", "zzzzz");
        // The fragment answers a RoboMenuItem with the default id by showing its menu dialog, and
        // choose picks the bookmark entry from it.
        choose(() -> f.onOptionsItemSelected(new RoboMenuItem()), R.string.article_bookmark);

        // The list built by HeaderFragment.newInstance(0, true) must then hold exactly this
        // header, with a drawable on its bookmark icon.
        _activity.replaceFragment(HeaderFragment.newInstance(0, true));
        TestHost.idleUntil(() -> _activity.getCurrentFragment() instanceof HeaderFragment, 5000);
        RecyclerView rv = _activity.findViewById(R.id.rv);
        TestHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null, 5000);
        assertEquals(1, rv.getAdapter().getItemCount());
        HeaderAdapter2.VHHeader vh = (HeaderAdapter2.VHHeader) rv.findViewHolderForAdapterPosition(0);
        assertEquals("Big news", vh._tv_title.getText().toString());
        assertNotNull(vh._iv_bookmark.getDrawable());
    }

    @Test
    public void longPressOnBbsReplyOpensReplyFormQuotingIt() throws Exception {
        open("chat", "");
        ListView lv = list();
        // BBS: main post at floor "" first, so the reply's text is the last row.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 6, 6);
        assertTrue(_activity.getCurrentFragment() instanceof BBSPostFragment);
        assertEquals("amy", ((TextView) _activity.findViewById(R.id.tv_uname)).getText().toString());
        assertEquals("Quoted words", ((TextView) _activity.findViewById(R.id.tv_re_title)).getText().toString());
    }

    @Test
    public void placeholderDownloadsOnlyWhenOnDemandIsOnForTheNetwork() throws Exception {
        TestHost.startSite();
        open("news", "zzzzz");
        // With this preference off and a mobile network active, the click must not fetch, so
        // _imagestatus is read right away and must still be 4.
        Util.instance().setPref("PREF_MOBILE_IMAGE_ON_DEMAND", false);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        list().performItemClick(null, 4, 4);
        assertEquals(4, DB.instance().getInt(DB._article, "_imagestatus", "_sequence=4"));

        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A picture the site does not have, and a link the client cannot fetch, count as bad.
        String[] bad = {"http://www.wenxuecity.com/img/gone.png", "ftp://www.wenxuecity.com/img/chart.png"};
        for (int i = 0; i < bad.length; i++) {
            // Only the main post has a fourth article, so this UPDATE changes just the
            // placeholder's URL.
            DB.instance().getWritableDatabase().execSQL("UPDATE Article SET _text=? WHERE _sequence=4", new Object[]{bad[i]});
            list().performItemClick(null, 4, 4);
            // The lambda needs an effectively final value, so i + 1 is copied into count. Since
            // _imagebad was seeded 0, the first bad URL must raise it to 1 and the second to 2.
            int count = i + 1;
            // The database holds one header, so this reads that header's counter.
            TestHost.idleUntil(() -> DB.instance().getInt(DB._header, "_imagebad", "1") == count, 10000);
            assertEquals(3, DB.instance().getInt(DB._article, "_imagestatus", "_sequence=4"));
        }
        // Still the seeded 1, because failed fetches raise only _imagebad.
        assertEquals(1, DB.instance().getInt(DB._header, "_imagegood", "1"));
        DB.instance().getWritableDatabase().execSQL("UPDATE Article SET _text=? WHERE _sequence=4",
                new Object[]{"http://www.wenxuecity.com/img/chart.png"});
        list().performItemClick(null, 4, 4);
        TestHost.idleUntil(() -> DB.instance().getInt(DB._article, "_imagestatus", "_sequence=4") == 1, 10000);
        // Then the row is redrawn as the picture, and a tap opens it (no network: no new download).
        cm.setActiveNetworkInfo(null);
        // The click is repeated inside the poll because the row becomes a picture only after the
        // list is redrawn. An intent on the queue shows that the click opened the viewer.
        TestHost.idleUntil(() -> {
            list().performItemClick(null, 4, 4);
            return shadowOf(_activity).getNextStartedActivity() != null;
        }, 10000);
    }

    /**
     * NATIVE graphics make Robolectric decode real bitmaps, so the slice's width can be checked
     * against the 40 pixels written.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageViewerOpensTappedImageSavesACopyAndShowsItLong() throws Exception {
        open("news", "zzzzz");
        list().performItemClick(null, 2, 2);
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
        // Runs the work the viewer posted while starting, before its menu is opened.
        shadowOf(Looper.getMainLooper()).idle();

        choose(() -> viewer.findViewById(R.id.tiv).performClick(), R.string.image_save);
        // String.valueOf turns a missing toast into "null", so the poll keeps waiting instead of
        // throwing NullPointerException.
        TestHost.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exported as "), 5000);
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast text after "Exported as " is the copy's path. An equal length shows that the
        // whole file was copied.
        File copy = new File(toast.substring("Exported as ".length()));
        assertTrue(copy.exists());
        assertEquals(new File(_imageFile).length(), copy.length());

        choose(() -> viewer.findViewById(R.id.tiv).performClick(), R.string.image_long);
        intent = shadowOf(viewer).getNextStartedActivity();
        LongImageActivity longView = Robolectric.buildActivity(LongImageActivity.class, intent).setup().get();
        ListView slices = longView.findViewById(android.R.id.list);
        // A picture only 30 pixels high fits in one slice.
        assertEquals(1, slices.getAdapter().getCount());
        ImageView slice = slices.getAdapter().getView(0, null, slices).findViewById(R.id.iv_image);
        assertEquals(40, ((BitmapDrawable) slice.getDrawable()).getBitmap().getWidth());
    }
}
