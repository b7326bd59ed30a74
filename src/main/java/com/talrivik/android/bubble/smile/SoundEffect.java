/*
 * Plays short effects through a SoundPool and looping background music through one MediaPlayer,
 * and a sound-on flag gates both. The constructor loads effect types 1 to 10 and maps each type to
 * its pool sample id, which play then looks up. Music type 1 is the menu track, and any other type
 * picks the next of five game tracks in turn. Callers pause and resume the music along with the
 * activity lifecycle and call free when done, which releases the pool and the player.
 */
package com.talrivik.android.bubble.smile;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Random;

/**
 * 游戏声音 效果类
 */
class SoundEffect {
    /**
     * Game tracks that musicPlay uses in rotation for any type other than 1.
     */
    private int[] MUSIC_RID = new int[]{
            R.raw.bg_g1,
            R.raw.bg_g2,
            R.raw.bg_g3,
            R.raw.bg_g4,
            R.raw.bg_g5,
    };

    private Random mRand = new Random();

    private Context mContext;
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundMap;
    private MediaPlayer mMusicMP;
    private int mCurMusicIdx;

    private boolean mSoundOn = false;

    public SoundEffect(Context context) {
        mContext = context;
        mCurMusicIdx = 0;

        init();
    }

    private void init() {
        // Up to 30 effects can play at once on the music stream.
        mSoundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 100);
        mSoundMap = new HashMap<Integer, Integer>();

        int i, resid, id;
        // Types 1 to 10 are loaded once; the map key is the type and the value is the id that
        // SoundPool returned.
        for (i = 1; i < 11; i++) {
            resid = getSoundResIdByType(i);
            id = mSoundPool.load(mContext, resid, 0);
            mSoundMap.put(i, id);
        }
    }

    public void play(int soundType) {
        // Types outside 1 to 10, or a false sound flag, play nothing. Types 1 to 6 all pick one of
        // the six drip sounds at random, so type 3 may play drip5, while types 7 to 10 always play
        // their own sound.
        if (soundType > 0 && soundType < 11 && mSoundOn) {
            int soundId, resId;
            if (soundType > 6) {
                soundId = mSoundMap.get(soundType);

            } else {
                resId = mRand.nextInt(6) + 1;
                soundId = mSoundMap.get(resId);
            }

            int frequency = 1, volume = 1;

            // Plays at full volume on both channels, with priority 0, no loop and normal rate.
            mSoundPool.play(soundId, volume, volume, 0, 0, frequency);
        }
    }

    public void free() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        if (mSoundMap != null) {
            mSoundMap.clear();
            mSoundMap = null;
        }

        musicStop();
    }

    private int getSoundResIdByType(int soundType) {
        int resId = -1;

        switch (soundType) {

            case 1:
                resId = R.raw.drip1;
                break;

            case 2:
                resId = R.raw.drip2;
                break;

            case 3:
                resId = R.raw.drip3;
                break;

            case 4:
                resId = R.raw.drip4;
                break;

            case 5:
                resId = R.raw.drip5;
                break;

            case 6:
                resId = R.raw.drip6;
                break;

            case 7:
                resId = R.raw.game_over;
                break;

            case 8:
                resId = R.raw.well_done;
                break;

            case 9:
                resId = R.raw.press;
                break;

            case 10:
                resId = R.raw.press_btn;
                break;

            default:
                break;
        }

        return resId;
    }

    public void setSoundOn(boolean b) {
        mSoundOn = b;
    }

    public void playMusic(int type) {
        if (mSoundOn) {
            musicPlay(type);
        }
    }

    public void pauseMusic() {
        if (mMusicMP != null) {
            mMusicMP.pause();
        }
    }

    public void resumeMusic(int type) {
        // With sound off the player is stopped and released, so a later resume with sound on
        // builds a fresh player through musicPlay.
        if (!mSoundOn) {
            Log.v("SoundEffect", "resumeMusic(), mSoundOn = false");
            musicStop();
        } else {
            Log.v("SoundEffect", "resumeMusic(), mSoundOn = true");
            if (mMusicMP != null) {
                mMusicMP.start();
            } else {
                musicPlay(type);
            }
        }
    }

    private void musicPlay(int type) {
        // musicStop clears mMusicMP, so the create below runs on every call and the previous track
        // never carries over.
        musicStop();

        int resid = 0;
        if (type == 1) {
            resid = R.raw.bg_menu;
        } else {
            // Wraps the rotation: after the fifth game track, index 5 resets to 0 and bg_g1 plays
            // again.
            if (mCurMusicIdx >= MUSIC_RID.length) {
                mCurMusicIdx = 0;
            }

            resid = MUSIC_RID[mCurMusicIdx];

            mCurMusicIdx++;
        }

        if (mMusicMP == null) {
            mMusicMP = MediaPlayer.create(mContext, resid);
        }

        mMusicMP.start();
        mMusicMP.setLooping(true);
    }

    public void musicStop() {
        if (mMusicMP != null) {
            if (mMusicMP.isPlaying()) {
                mMusicMP.stop();
            }

            mMusicMP.release();
            mMusicMP = null;
        }
    }
}
