/*
 * Robolectric tests of the game screen, opened the way a player opens it: from a MenuActivity
 * button. They drive BBView by tapping cell centres and by sending clock messages to its handler.
 * They then check its level, score and mode fields, the board, sounds, vibration, the ad area and
 * the game-over dialog. Tests that reopen a game first leave it through Back and destroy the
 * activity.
 */
package com.talrivik.android.bubble.smile;

import static com.talrivik.android.bubble.smile.MenuActivityTest.effects;
import static com.talrivik.android.bubble.smile.MenuActivityTest.music;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.scoreloop.android.coreui.HighscoresActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
    private ActivityController<Bubble> controller;
    private Bubble game;
    private BBView view;

    @Before
    public void setUp() {
        // ShadowMediaPlayer needs media info for each source it plays. Here every source gets
        // 86,400,000 ms and no preparation delay, so the music can prepare and won't run out
        // during a test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
    }

    @After
    public void tearDown() {
        // Tests that already destroyed the game skip this, so no activity is destroyed twice.
        if (game != null && !game.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Presses a menu button and opens the game screen that it starts. */
    private void startFromMenu(int buttonId) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(buttonId).performClick();
        // Building from the intent that the menu started carries its extras, such as the resume
        // flag, into the game.
        controller = Robolectric.buildActivity(Bubble.class, shadowOf(menu).getNextStartedActivity()).setup();
        game = controller.get();
        view = game.findViewById(R.id.bbview);
        // The game clock runs on wall-clock time; the tests send its ticks themselves.
        view.mTimerJob.cancel();
    }

    private void leaveGame() {
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MenuActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // The destroy step runs Bubble.onDestroy, so the game is saved before the next
        // startFromMenu.
        controller.pause().stop().destroy();
    }

    /** A board with no two neighbours alike, and three bubbles of type 5 along the bottom row. */
    private void setBoard() {
        BBMatrix m = view.mBBMatrix;
        for (int i = 0; i < m.mXBubbleCount; i++) {
            for (int j = 0; j < m.mYBubbleCount; j++) {
                // (i + 2j) % 4 differs by 1 between side neighbours and by 2 between vertical
                // ones, so no pair matches. For example, column 0 reads 0, 2, 0, 2 downwards and
                // row 0 reads 0, 1, 2, 3 across.
                m.mBubbleGrid[i][j] = (i + 2 * j) % 4;
            }
        }
        for (int i = 0; i < 3; i++) {
            // The row above holds only types 0 to 3, so the three 5s form the board's only group.
            m.mBubbleGrid[i][m.mYBubbleCount - 1] = 5;
        }
    }

    private void tap(int x, int y) {
        // Only an ACTION_UP is sent. Cell (x,y) spans 40 px from the offsets, so adding 20 lands
        // in its middle.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                BBView.mXOffset + 40 * x + 20, BBView.mYOffset + 40 * y + 20, 0));
    }

    private boolean full(BBMatrix m) {
        for (int[] column : m.mBubbleGrid) {
            for (int type : column) {
                if (type == -1) return false;
            }
        }
        return true;
    }

    @Test
    public void startOpensANewGame() {
        startFromMenu(R.id.start_game);
        assertEquals(1, view.mLevel);
        assertEquals(0, view.mScore);
        assertEquals(0, view.mTotalScore);
        assertEquals(2, view.mMode);
        assertTrue(full(view.mBBMatrix));
        assertEquals(View.GONE, game.findViewById(R.id.ad).getVisibility());
        assertTrue(music(game.mSoundEffect).isPlaying());
    }

    @Test
    public void tapsMarkAndRemoveAGroup() {
        startFromMenu(R.id.start_game);
        setBoard();
        int bottom = view.mBBMatrix.mYBubbleCount - 1;
        // Copying (7,1) into (7,0) leaves one matching pair after the 5s are gone, so removing
        // them doesn't end the level and the mode stays 2.
        view.mBBMatrix.mBubbleGrid[7][0] = view.mBBMatrix.mBubbleGrid[7][1];
        // After the drop, cell (1,bottom) must hold this value.
        int above = view.mBBMatrix.mBubbleGrid[1][bottom - 1];

        // (7,5) has no neighbour of its type, so it is a group of one, and no vibration follows.
        tap(7, 5);
        assertEquals(1, view.mBBMatrix.mSameBubbleCount);
        assertFalse(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        tap(1, bottom);
        assertEquals(3, view.mBBMatrix.mSameBubbleCount);
        assertTrue(view.mBBMatrix.isMarked(0, bottom));
        assertTrue(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // A tap inside the group that is already marked removes it. Three bubbles scored 3 here,
        // and column 1 moves down one row, which leaves its top cell empty.
        tap(2, bottom);
        assertTrue(effects(game.mSoundEffect).wasResourcePlayed(R.raw.press));
        assertEquals(3, view.mScore);
        assertEquals(3, view.mTotalScore);
        assertEquals(above, view.mBBMatrix.mBubbleGrid[1][bottom]);
        assertEquals(-1, view.mBBMatrix.mBubbleGrid[1][0]);
        assertEquals(2, view.mMode);
    }

    @Test
    public void clearingTheLastGroupCompletesTheLevel() {
        startFromMenu(R.id.start_game);
        setBoard();
        int bottom = view.mBBMatrix.mYBubbleCount - 1;
        // The first tap marks the 5s and the second removes them. With no pair left, the level
        // ends in mode 4 and the ad shows.
        tap(0, bottom);
        tap(0, bottom);
        assertEquals(4, view.mMode);
        assertEquals(View.VISIBLE, game.findViewById(R.id.ad).getVisibility());
        assertTrue(effects(game.mSoundEffect).wasResourcePlayed(R.raw.well_done));

        // In mode 4 any tap starts the next level, with score 0 and a full board.
        tap(0, 0);
        assertEquals(2, view.mLevel);
        assertEquals(0, view.mScore);
        assertEquals(2, view.mMode);
        assertTrue(full(view.mBBMatrix));
    }

    @Test
    public void timeRunningOutEndsTheGameYesSubmitsTheTotalAndResumeStartsOver() {
        startFromMenu(R.id.start_game);
        setBoard();
        // A recognisable total to look for in the dialog and in the high score list.
        view.mTotalScore = 4321;
        for (int i = 0; i < 92; i++) {
            // Each message with what set to 1 is one clock tick; after these 92 the game is in
            // mode 5.
            view.handler.sendEmptyMessage(1);
        }
        // The messages wait on the main looper until idle runs them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, view.mMode);
        assertTrue(effects(game.mSoundEffect).wasResourcePlayed(R.raw.game_over));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("4321"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // The high score list is built from the scores submitted so far, so 4321 appears in it.
        ListAdapter rows = Robolectric.buildActivity(HighscoresActivity.class).setup().get().getListAdapter();
        assertTrue(MenuActivityTest.scores(rows).contains(4321));

        controller.pause().stop().destroy();
        // A game that ended is not brought back: Resume opens level 1 with a total of 0.
        startFromMenu(R.id.resume);
        assertEquals(1, view.mLevel);
        assertEquals(0, view.mTotalScore);
    }

    @Test
    public void aTimerKeepsTickingWhenAnotherIsMadeAndStopsOnItsOwnCall() {
        int[] ticks = {0};
        // The first timer counts its ticks. The second is made but never started, and making it
        // must not stop the first.
        MyTimer timer = new MyTimer(30, () -> ticks[0]++);
        timer.startTimer();
        new MyTimer(30, () -> { });
        // idleFor moves the main looper's clock 100 ms ahead and runs whatever falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ticks[0] > 1);

        timer.stopTimer();
        // The tick count at the moment of stopping; no more ticks may arrive after it.
        int stopped = ticks[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(stopped, ticks[0]);
    }

    @Test
    public void leavingSavesTheGameAndResumeBringsItBack() {
        startFromMenu(R.id.start_game);
        setBoard();
        view.mLevel = 3;
        view.mScore = 20;
        view.mTotalScore = 50;
        // Keeps the old view's grid. assertArrayEquals compares nested arrays element by element,
        // so the resumed grid must match it cell by cell.
        int[][] board = view.mBBMatrix.mBubbleGrid;
        leaveGame();

        startFromMenu(R.id.resume);
        assertEquals(3, view.mLevel);
        assertEquals(20, view.mScore);
        assertEquals(50, view.mTotalScore);
        assertArrayEquals(board, view.mBBMatrix.mBubbleGrid);
    }

    @Test
    public void aClearedBoardResumesAsTheNextLevel() {
        // With nothing saved in this test, Resume still opens a game at level 1.
        startFromMenu(R.id.resume);
        assertEquals(1, view.mLevel);
        setBoard();
        // A 6 between the 5s splits them, so no two neighbours match: the board is stuck but not
        // empty.
        view.mBBMatrix.mBubbleGrid[1][view.mBBMatrix.mYBubbleCount - 1] = 6;
        view.mTotalScore = 50;
        leaveGame();

        startFromMenu(R.id.resume);
        // The stuck board comes back as the next level, with the total kept, the level score reset
        // and a new full board.
        assertEquals(2, view.mLevel);
        assertEquals(0, view.mScore);
        assertEquals(50, view.mTotalScore);
        assertTrue(full(view.mBBMatrix));
    }
}
