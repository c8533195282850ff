/*
 * Checks the start-up notices. On a first start with an empty database, the list is empty and a
 * notice opens whose OK refreshes headers and sets LAST_UPDATE. A second start shows a different
 * notice, and its OK adds no headers.
 */
package mellania.ui;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mellania.TestHost;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * With no dialog at all, d is null and isShowing throws NullPointerException before the
     * assert.
     */
    private static Dialog notice() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void firstStartRefreshesOnTheNoticeAndTheNextStartShowsTheNextNotice() {
        TestHost.startSite();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv);
        assertEquals(0, rv.getAdapter().getItemCount());
        Dialog first = notice();
        first.findViewById(R.id.btn_ok).performClick();
        // The refresh fetches from the site, so both the list and LAST_UPDATE must be filled
        // before the second start.
        TestHost.idleUntil(() -> rv.getAdapter().getItemCount() > 0
                && !Util.instance().getPref("LAST_UPDATE", "").isEmpty(), 60000);

        // One notice a start, and on a filled database its OK starts no refresh.
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog second = notice();
        assertTrue(second != first);
        // After the second start, AD_V56_TTS is false and AD_V63_SHARE_MORE is still true, which
        // the test reads as one notice per start, in turn.
        assertFalse(Util.instance().getPref("AD_V56_TTS", true));
        assertTrue(Util.instance().getPref("AD_V63_SHARE_MORE", true));
        int headers = DB.instance().query(DB._header, null).getCount();
        second.findViewById(R.id.btn_ok).performClick();
        TestHost.idleUntil(() -> true, 0);
        assertEquals(headers, DB.instance().query(DB._header, null).getCount());
    }
}
