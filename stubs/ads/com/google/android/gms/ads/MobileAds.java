// Plain stand-in for the ad library, which can't be had here. It never has an ad loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
