/*
 * Robolectric tests of Util. They check that the site's date formats parse to the same instant in
 * the site's zone, that networkOk follows network type and the mobile settings, and that the
 * keep-days limits follow their preferences and defaults.
 */
package mellania.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;


import mellania.app.PApp;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Expected epoch millis for that time on the test date at UTC-7.
     */
    private static long siteTime(int h, int m, int s) {
        // PApp sets the site's zone to GMT-7
        return LocalDateTime.of(2016, 3, 1, h, m, s).toInstant(ZoneOffset.ofHours(-7)).toEpochMilli();
    }

    @Test
    public void timestampsOfTheSiteDateFormats() {
        Util u = Util.instance();
        // news article and reply times, BBS hot list
        assertEquals(siteTime(12, 34, 56), u.getTimestamp("2016-03-01 12:34:56"));
        // BBS lists and threads
        assertEquals(siteTime(12, 34, 56), u.getTimestamp("2016/03/01 12:34:56"));
        // news list: a date joined with " 00:00:00"
        assertEquals(siteTime(0, 0, 0), u.getTimestamp("2016-03-01" + " 00:00:00"));
        // blog article: "(time)" cut to 18 characters loses the last digit of the seconds
        long blog = u.getTimestamp("(2016-03-01 12:34:56)".substring(1, 19));
        // The parsed value is only checked to fall within the minute 12:34.
        assertTrue(blog >= siteTime(12, 34, 0) && blog < siteTime(12, 35, 0));
    }

    @Test
    public void networkOkByNetworkTypeAndSettings() {
        Util u = Util.instance();
        // The shadow lets the test set which network is active.
        ShadowConnectivityManager cm = Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));

        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        // defaults: text yes, images no
        assertTrue(u.hasNetwork());
        assertTrue(u.networkOk(1));
        assertFalse(u.networkOk(2));
        u.setPref("PREF_MOBILE_TEXT", false);
        u.setPref("PREF_MOBILE_IMAGE", true);
        assertFalse(u.networkOk(1));
        assertTrue(u.networkOk(2));

        u.setPref("PREF_MOBILE_IMAGE", false);
        // PREF_MOBILE_TEXT is still false here, so Wi-Fi passing both checks shows the mobile
        // settings do not apply to it.
        cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertTrue(u.networkOk(1));
        assertTrue(u.networkOk(2));

        // With no active network both kinds of traffic are refused.
        cm.setActiveNetworkInfo(null);
        assertFalse(u.hasNetwork());
        assertFalse(u.networkOk(1));
        assertFalse(u.networkOk(2));
    }

    private static NetworkInfo network(int type) {
        // A connected network of the given type, subtype 0, marked available.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    @Test
    public void keepDaysLimits() {
        Util u = Util.instance();
        assertDaysAgo(1, u.timeStampLimit());
        assertDaysAgo(2, u.timeStampLimitBBS());
        assertDaysAgo(5, u.timeStampLimitBlog());
        u.setPref("KEEP_DAYS", 3);
        u.setPref("KEEP_DAYS_BBS", 10);
        u.setPref("KEEP_DAYS_BLOG", 30);
        assertDaysAgo(3, u.timeStampLimit());
        assertDaysAgo(10, u.timeStampLimitBBS());
        assertDaysAgo(30, u.timeStampLimitBlog());
    }

    private static void assertDaysAgo(int days, long limit) {
        // days times DAY_IN_MILLIS is a long product, so 30 days does not overflow; the limit must
        // fall within the second before that point.
        long ago = System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS;
        assertTrue(limit <= ago && limit > ago - 1000);
    }
}
