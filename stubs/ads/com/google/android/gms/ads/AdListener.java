// Plain stand-in for the ad library, which can't be had here. It never has an ad loaded, so no
// callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
