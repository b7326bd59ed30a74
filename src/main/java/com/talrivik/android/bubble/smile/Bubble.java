package com.talrivik.android.bubble.smile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.scoreloop.android.coreui.ScoreloopManager;

/**
 * The game screen: BBView plays on it, and calls back here for sound, vibration, the ad area and
 * the game-over dialog.
 */
public class Bubble extends Activity {
    public SoundEffect mSoundEffect;

    private BBView mBBView;
    private View mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.game);
        mAdView = findViewById(R.id.ad);

        // The same setting that MenuActivity reads; BBView starts the music in initBBView.
        SharedPreferences prefs = getSharedPreferences("com.monkeyfly.game.bubble.smile", Context.MODE_PRIVATE);
        mSoundEffect = new SoundEffect(getBaseContext());
        // The key is the file name plus ".sound", which is the key Prefs writes; sound stays on
        // until the box is unchecked.
        mSoundEffect.setSoundOn(prefs.getBoolean("com.monkeyfly.game.bubble.smile" + ".sound", true));

        mBBView = findViewById(R.id.bbview);
        mBBView.setMain(this);
        mBBView.initBBView(getIntent().getBooleanExtra("resume", false));
    }

    @Override
    public void onPause() {
        super.onPause();
        mSoundEffect.pauseMusic();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Type 2 is an in-game track; type 1 would be the menu's.
        mSoundEffect.resumeMusic(2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // exitView saves the game for Resume and stops the view's timers.
        mBBView.exitView();
        mSoundEffect.free();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToMenu();
            // Consuming back stops the default finish; the menu is opened instead, and finish then
            // leads to onDestroy, which saves.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backToMenu() {
        // A fresh menu is started, and finish removes the game screen so that onDestroy saves the
        // game.
        startActivity(new Intent(this, MenuActivity.class));
        finish();
    }

    public void showAd(boolean show) {
        // GONE, not INVISIBLE, so the hidden ad takes no layout space.
        mAdView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void playVibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // A 50 ms buzz; without the VIBRATE permission Android throws a SecurityException here.
        vibrator.vibrate(50);
    }

    /**
     * Yes submits the total score to the high score list; either answer leaves the game.
     */
    public void showSubmitScoreDlg(String title, String msg) {
        // Dismissing with back runs neither listener, so the game screen stays open.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.icon)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Submits the running total over all levels, not the level's mScore.
                        ScoreloopManager.submitScore(mBBView.mTotalScore);
                        backToMenu();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        backToMenu();
                    }
                })
                .create()
                .show();
    }
}
