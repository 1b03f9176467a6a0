/*
 * Builds a splash view by inflating the game_splash layout and wrapping it in a WGFAbsoluteLayout,
 * which getView returns for the caller to attach. The image area and the progress area inside it
 * are looked up by resource name on each call. The background loaders decode a bitmap from a
 * resource or an asset and swap it in, recycling the previous bitmap first, while unloadBackground
 * only recycles the current one.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;

import java.io.IOException;
import java.io.InputStream;

public class GameSplashScreen {

    private Activity activity;
    private ViewGroup baseView;
    private View splashView;

    public GameSplashScreen(Activity activity, ViewGroup.LayoutParams params) {
        this.activity = activity;
        loadView(params);
    }

    public View getView() {
        return baseView;
    }

    public void loadBackground(int resId) {
        setBitmapBackground(BitmapFactory.decodeResource(activity.getResources(), resId));
    }

    public void loadBackground(String assetPath) {
        try {
            final AssetManager assets = activity.getResources().getAssets();
            // If open fails, the IOException is printed and the current background stays as it
            // was; the stream is closed only on the path where decoding returns.
            final InputStream imageStream = assets.open(assetPath);
            setBitmapBackground(BitmapFactory.decodeStream(imageStream));
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void unloadBackground() {
        disposeBitmapBackground();
    }

    public void showProgressView() {
        getProgressView().setVisibility(View.VISIBLE);
    }

    public void hideProgressView() {
        // INVISIBLE hides the progress area but keeps its space in the layout.
        getProgressView().setVisibility(View.INVISIBLE);
    }

    private void loadView(ViewGroup.LayoutParams params) {
        baseView = new WGFAbsoluteLayout(activity);
        int viewId = activity.getResources().getIdentifier("game_splash", "layout", activity.getPackageName());
        splashView = activity.getLayoutInflater().inflate(viewId, null);
        splashView.setLayoutParams(params);
        baseView.addView(splashView);
    }

    private View getSplashImageView() {
        int viewId = activity.getResources().getIdentifier("gamesplashbg", "id", activity.getPackageName());
        return splashView.findViewById(viewId);
    }

    private View getProgressView() {
        int viewId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());
        return splashView.findViewById(viewId);
    }

    @SuppressWarnings("deprecation")
    private void setBitmapBackground(Bitmap bitmap) {
        // The old bitmap is recycled before the new one is set, so only one splash bitmap is held
        // at a time.
        disposeBitmapBackground();
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        getSplashImageView().setBackgroundDrawable(drawable);
    }

    @SuppressWarnings("deprecation")
    private void disposeBitmapBackground() {
        View target = getSplashImageView();
        // The cast requires the image view's background to be a BitmapDrawable or null, and null
        // means there is nothing to release.
        BitmapDrawable background = (BitmapDrawable) target.getBackground();
        if (background == null)
            return;
        // The drawable is detached before the recycle, so the view is not left holding a recycled
        // bitmap.
        target.setBackgroundDrawable(null);
        if (background.getBitmap() != null) background.getBitmap().recycle();
    }

}
