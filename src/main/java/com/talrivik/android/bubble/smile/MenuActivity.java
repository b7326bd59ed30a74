/*
 * Shows the full-screen main menu with an animated logo and menu music, and sends each button
 * press to its screen. onCreate wires the five buttons to the single onClick handler, sets up
 * Scoreloop, reads the sound flag from shared preferences and starts the menu music through
 * SoundEffect. The lifecycle methods keep that SoundEffect in step: onPause pauses the music,
 * onResume rereads the flag and then resumes or stops it, and onDestroy releases it. The back key
 * and the exit button both start AdSplash and finish this activity.
 */
package com.talrivik.android.bubble.smile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.scoreloop.android.coreui.HighscoresActivity;
import com.scoreloop.android.coreui.ScoreloopManager;

public class MenuActivity extends Activity implements View.OnClickListener {
    private SoundEffect mSoundEffect;
    /**
     * Sound flag filled by loadGameSetting; it is true when no value has been stored.
     */
    private boolean mIsSoundOn;

    private Window window;

    private ImageView mImgGameLogo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameAd.init(0);
        // Title removal must be requested before setContentView, and the fullscreen flag hides the
        // status bar, so both come before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        // All five buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        Button bt_start = findViewById(R.id.start_game);
        bt_start.setOnClickListener(this);
        Button bt_scoreboard = findViewById(R.id.score_board);
        bt_scoreboard.setOnClickListener(this);
        Button bt_resume = findViewById(R.id.resume);
        bt_resume.setOnClickListener(this);
        Button bt_setting = findViewById(R.id.setting);
        bt_setting.setOnClickListener(this);
        Button bt_exit = findViewById(R.id.exit);
        bt_exit.setOnClickListener(this);

        initScoreLoop();
        // Settings are read before SoundEffect is built so the stored flag applies before
        // playMusic(1); with sound off the menu music never starts.
        loadGameSetting();
        mSoundEffect = new SoundEffect(getBaseContext());
        mSoundEffect.setSoundOn(mIsSoundOn);
        mSoundEffect.playMusic(1);

        mImgGameLogo = findViewById(R.id.game_logo);
        startGameLogoMove();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSoundEffect.free();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSoundEffect.pauseMusic();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reread on each return, so a change made while the activity was hidden
        // decides whether resumeMusic restarts the music or stops it.
        loadGameSetting();
        mSoundEffect.setSoundOn(mIsSoundOn);
        mSoundEffect.resumeMusic(1);
    }

    private void startGameLogoMove() {
        // The field is null only if the layout has no game_logo view, and then no animation runs.
        if (mImgGameLogo != null) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.logo_move);
            mImgGameLogo.startAnimation(anim);
        }
    }

    private void showMore() {
        Uri uri = Uri.parse(GameAd.getMoreGameUrl());

        // Launch the Browser
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Builds a two-button dialog: the positive button opens the more-games page through showMore,
     * and the neutral one finishes the activity.
     */
    private void exitConfirm() {
        new AlertDialog.Builder(this)
                .setMessage("Do you want to exit now?")
                .setTitle("Exit")
                .setIcon(R.drawable.icon)
                .setPositiveButton("More Game", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showMore();
                    }
                })
                .setNeutralButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Back does not just close the menu: it opens AdSplash and finishes, and returning true
        // stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, AdSplash.class);
            startActivity(intent);
            finish();

            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        // Stays null for the exit case, which starts its own activity, and for unknown ids, so the
        // final startActivity is skipped for both.
        Intent intent = null;

        int id = v.getId();
        switch (id) {
            // Every known button plays sound type 10 first; this is silent when the sound flag is
            // off.
            case R.id.start_game:
                mSoundEffect.play(10);
                intent = new Intent(this, Bubble.class);
                // Both game buttons start Bubble and finish the menu, and they differ only in the
                // resume extra; calling finish before startActivity still lets the new activity
                // launch.
                intent.putExtra("resume", false);
                finish();
                break;

            case R.id.resume:
                mSoundEffect.play(10);
                intent = new Intent(this, Bubble.class);
                intent.putExtra("resume", true);
                finish();
                break;

            // Settings and scoreboard leave the menu running so Back returns to it, and onResume
            // then rereads the sound flag.
            case R.id.setting:
                mSoundEffect.play(10);
                intent = new Intent(this, Prefs.class);
                break;

            case R.id.score_board:
                mSoundEffect.play(10);
                intent = new Intent(this, HighscoresActivity.class);
                break;

            case R.id.exit:
                mSoundEffect.play(10);
                startActivity(new Intent(this, AdSplash.class));
                finish();
                break;

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    private void initScoreLoop() {
        String gameID = "YOUR_SCORELOOP_GAME_ID";
        String gameSecret = "YOUR_SCORELOOP_GAME_SECRET";
        ScoreloopManager.init(this, gameID, gameSecret);
        ScoreloopManager.setNumberOfModes(1);
    }

    private void loadGameSetting() {
        // The sound key is the preferences name plus the suffix .sound, and a missing key defaults
        // to sound on.
        SharedPreferences prefs = getSharedPreferences("com.monkeyfly.game.bubble.smile", Context.MODE_PRIVATE);
        mIsSoundOn = prefs.getBoolean("com.monkeyfly.game.bubble.smile" + ".sound", true);
    }
}
