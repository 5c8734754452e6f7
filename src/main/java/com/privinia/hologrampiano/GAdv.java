/*
 * Loads an interstitial and a banner ad for the activity given to the constructor, and shows the
 * interstitial later on request. One request, marking each id in the devices_id array as a test
 * device, loads the interstitial and reloads it whenever it is closed, so another is ready for the
 * next showAD. The banner is looked up in the activity's layout, so setContentView must come
 * before construction.
 */
package com.privinia.hologrampiano;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GAdv extends Application{
    private static String TAG = "GAdv";
    private Context myActivity;
    Activity activity;
    public InterstitialAd interstitial;
    public GAdv(Context mContext) {
        myActivity = mContext;
        // The context must be an Activity, or this cast throws.
        activity = (Activity) mContext;

        interstitial = new InterstitialAd(myActivity);
        interstitial.setAdUnitId(myActivity.getString(R.string.adv_inter));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        final String[] testdeviceids = myActivity.getResources().getStringArray(R.array.devices_id);
        for (int i=0;i<testdeviceids.length;i++){
            adRequestBuilder.addTestDevice(testdeviceids[i]);
        }
        final AdRequest adRequest = adRequestBuilder.build();

        interstitial.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                interstitial.loadAd(adRequest);
            }
            @Override
            public void onAdLoaded(){

            }
        });

        interstitial.loadAd(adRequest);

        AdView mAdView = activity.findViewById(R.id.adv_bottom);
        AdRequest.Builder adRequestBannerBuilder = new AdRequest.Builder();
        for (int i=0;i<testdeviceids.length;i++){
            adRequestBannerBuilder.addTestDevice(testdeviceids[i]);
        }
        AdRequest adRequest_banner = adRequestBannerBuilder.build();
        mAdView.loadAd(adRequest_banner);
    }

    public void showAD(int delay){
        // The Handler posts to the calling thread's looper. After the delay the ad is shown only
        // if loaded; otherwise the request is dropped.
        new Handler().postDelayed(new Runnable(){
            public void run(){
                if(interstitial!=null){
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }
            }
        }, delay);
    }
}
