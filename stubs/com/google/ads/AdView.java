// Stand-in for the ad service's AdView: an empty view that requests and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always measures as zero by zero, whereas the SDK's view measures to its ad size.
        setMeasuredDimension(0, 0);
    }
}
