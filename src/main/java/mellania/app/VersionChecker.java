/*
 * Shows at most one announcement dialog per call. It takes the first dialog, in a fixed order,
 * whose preference flag is still true. Flags default to true, so on a fresh install the first call
 * shows the AD_V57 dialog. Each flag is cleared right after its dialog is shown, so repeated calls
 * step through the list one dialog at a time. Once every flag is false, the method does nothing.
 */
package mellania.app;

import android.content.Context;

import mellania.common.Util;
import mellania.ui.AdvertiseDialog;

public class VersionChecker {
    // each preference is set to false once its dialog has been shown

    private static final String AD_V140 = "AD_V140_SWIPE_DELETE4";
    private static final String AD_V65 = "AD_V65_LONG_IMAGE";
    private static final String AD_V63 = "AD_V63_SHARE_MORE";
    private static final String AD_V56 = "AD_V56_TTS";
    private static final String AD_V57 = "AD_V57_NETWORK";

    public static void checkVersion(Context context, AdvertiseDialog.OkListener listener) {
        // The order of these checks decides which announcement appears first, not the version
        // numbers in the keys.
        if (Util.instance().getPref(AD_V57, true)) {
            new AdvertiseDialog(context, R.layout.d_ad_57, listener).show();
            Util.instance().setPref(AD_V57, false);
        } else if (Util.instance().getPref(AD_V56, true)) {
            new AdvertiseDialog(context, R.layout.d_ad_56, listener).show();
            Util.instance().setPref(AD_V56, false);
        } else if (Util.instance().getPref(AD_V63, true)) {
            new AdvertiseDialog(context, R.layout.d_ad_63, listener).show();
            Util.instance().setPref(AD_V63, false);
        } else if (Util.instance().getPref(AD_V65, true)) {
            new AdvertiseDialog(context, R.layout.d_ad_65, listener).show();
            Util.instance().setPref(AD_V65, false);
        } else if (Util.instance().getPref(AD_V140, true)) {
            new AdvertiseDialog(context, R.layout.d_ad_140_swipe_delete, listener).show();
            Util.instance().setPref(AD_V140, false);
        }
    }
}
