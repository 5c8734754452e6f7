// Stand-in for the Google Mobile Ads SDK, which is not served here: a listener with the callbacks
// that the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
