/*
 * Stand-in for the mobile-ads SDK (not served): only the members this app calls. No ad network is
 * behind it; a loaded banner is a plain placeholder of the requested size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;

/** Takes no room until an ad is loaded, then draws a grey placeholder banner of its size. */
public class AdView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize adSize;
    private AdRequest loadedRequest;

    public AdView(Context context) {
        super(context);
    }

    /** No ad network is asked, so the unit id is not used. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    /**
     * Loading without a size or unit id does not throw here, unlike the SDK.
     */
    public void loadAd(AdRequest adRequest) {
        loadedRequest = adRequest;
        requestLayout();
        invalidate();
    }

    /** The placeholder has no refresh timer to stop or restart. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        loadedRequest = null;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null || loadedRequest == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loadedRequest == null) {
            return;
        }
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getHeight() / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Bundle extras = loadedRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        boolean nonPersonalized = extras != null && "1".equals(extras.getString("npa"));
        String label = nonPersonalized ? "Ad (non-personalized)" : "Ad (personalized)";
        canvas.drawText(label, getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
    }
}
