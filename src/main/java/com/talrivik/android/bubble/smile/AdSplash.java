package com.talrivik.android.bubble.smile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

/**
 * The screen shown as the game is left: an ad placeholder that closes itself after three seconds.
 */
public class AdSplash extends Activity {
    /**
     * In milliseconds. MenuActivityTest advances the looper exactly three seconds and expects the
     * screen to be finishing, so a longer time fails that test.
     */
    private static final int SHOW_TIME = 3000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ad_splash);

        // The Handler binds to the calling thread's looper, here the main one, so finish runs on
        // the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, SHOW_TIME);
    }
}
