/*
 * Robolectric tests of the main menu. They cover its buttons and logo animation, and the menu
 * music across pause and resume. They also cover the sound setting written through Prefs, the high
 * score list, and the AdSplash that Exit and Back open and that closes itself. The static helpers
 * read SoundEffect's players by reflection, and BubbleTest uses them too.
 */
package com.talrivik.android.bubble.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import com.scoreloop.android.coreui.HighscoresActivity;
import com.scoreloop.android.coreui.ScoreloopManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;

    @Before
    public void setUp() {
        // The same media info as in BubbleTest: each source lasts one day, so the music can
        // prepare and keep playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        // setup runs the activity through create, start and resume, so each test begins with the
        // menu already running.
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = controller.get();
    }

    /** The menu's or the game's music player, null when none is playing or paused. */
    static MediaPlayer music(SoundEffect sound) {
        // The field is looked up by name at run time, so renaming it in SoundEffect breaks these
        // tests only when they run, not when they compile.
        return ReflectionHelpers.getField(sound, "mMusicMP");
    }

    static ShadowSoundPool effects(SoundEffect sound) {
        // The shadow records which sound resources the pool played, which is what
        // wasResourcePlayed checks.
        return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(sound, "mSoundPool"));
    }

    /** The scores of the high score list's rows ("1. 900"), in the order shown. */
    static List<Integer> scores(ListAdapter rows) {
        List<Integer> scores = new ArrayList<Integer>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Takes the text after the first space, so each row must hold a space followed by a
            // whole number.
            scores.add(Integer.valueOf(((String) rows.getItem(i)).split(" ")[1]));
        }
        return scores;
    }

    private SoundEffect menuSound() {
        return ReflectionHelpers.getField(menu, "mSoundEffect");
    }

    private Intent click(int id) {
        menu.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each call gives the next one
        // started.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void launchShowsButtonsMovesLogoAndPlaysMenuTrack() {
        for (int id : new int[]{R.id.start_game, R.id.resume, R.id.setting, R.id.score_board, R.id.exit}) {
            // isShown needs the view and all its parents to be visible and attached.
            assertTrue(menu.findViewById(id).isShown());
        }
        assertNotNull(menu.findViewById(R.id.game_logo).getAnimation());
        assertTrue(music(menuSound()).isPlaying());
    }

    @Test
    public void pauseAndResumeTheMusic() {
        controller.pause();
        assertFalse(music(menuSound()).isPlaying());
        controller.resume();
        assertTrue(music(menuSound()).isPlaying());
    }

    @Test
    public void soundSwitchedOffInSettingsSilencesTheMenu() {
        Intent intent = click(R.id.setting);
        assertEquals(Prefs.class.getName(), intent.getComponent().getClassName());
        // The menu is paused while Prefs is open, as on a device, so the resume at the end is
        // where it meets the changed setting.
        controller.pause();

        // Prefs writes to the same preferences file that the menu reads, so unchecking this box
        // turns sound off for the menu.
        Prefs prefs = Robolectric.buildActivity(Prefs.class, intent).setup().get();
        ((CheckBoxPreference) prefs.findPreference("com.monkeyfly.game.bubble.smile.sound")).setChecked(false);
        controller.resume();

        // With sound off, no music player exists at all, so music gives null rather than a stopped
        // player.
        assertNull(music(menuSound()));
        // Earlier clicks may have played sounds; clearing them makes the check cover only the
        // score board click.
        effects(menuSound()).clearPlayed();
        click(R.id.score_board);
        assertFalse(effects(menuSound()).wasResourcePlayed(R.raw.press_btn));
    }

    @Test
    public void scoreBoardListsSubmittedScoresBestFirst() {
        // 700 is submitted first, so the list must reorder to put 900 ahead of it.
        ScoreloopManager.submitScore(700);
        ScoreloopManager.submitScore(900);
        Intent intent = click(R.id.score_board);
        assertTrue(effects(menuSound()).wasResourcePlayed(R.raw.press_btn));

        ListAdapter rows = Robolectric.buildActivity(HighscoresActivity.class, intent).setup().get().getListAdapter();
        List<Integer> scores = scores(rows);
        // indexOf gives -1 for a missing score, so the first check makes sure 900 is listed at
        // all.
        assertTrue(scores.indexOf(900) >= 0 && scores.indexOf(900) < scores.indexOf(700));
        List<Integer> sorted = new ArrayList<Integer>(scores);
        // The whole list, not only these two scores, must run from best to worst.
        sorted.sort(Collections.reverseOrder());
        assertEquals(sorted, scores);
    }

    @Test
    public void exitAndBackShowAdSplashWhichClosesItself() {
        Intent intent = click(R.id.exit);
        assertTrue(menu.isFinishing());
        assertEquals(AdSplash.class.getName(), intent.getComponent().getClassName());

        // A second menu is needed because the first is already finishing; it checks that Back does
        // what Exit does.
        MenuActivity other = Robolectric.buildActivity(MenuActivity.class).setup().get();
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
        assertEquals(AdSplash.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        AdSplash splash = Robolectric.buildActivity(AdSplash.class, intent).setup().get();
        assertFalse(splash.isFinishing());
        // Moving the main looper's clock on by three seconds runs the finish that AdSplash posted
        // with a 3000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
    }
}
