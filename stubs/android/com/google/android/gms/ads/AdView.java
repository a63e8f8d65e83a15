// Stand-in for Google Mobile Ads' AdView (play-services-ads is not served here): an ad banner
// that shows nothing. No ad is ever requested or loaded, so onAdLoaded never fires.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        // Hidden at once; the real AdView starts visible.
        setVisibility(GONE);
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    /** There is no ad network here: the request is dropped and no listener call follows. */
    public void loadAd(AdRequest request) { }

    public void pause() { }

    public void resume() { }

    public void destroy() { adListener = null; }

    public void removeAllViews() { }
}
