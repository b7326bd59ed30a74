/*
 * Runs one bubble-matching game screen: a tap marks the connected group of same-type bubbles under
 * the finger, a second tap on that group removes it, scores it and gives back time, and a grid
 * that is no longer solvable ends the level. Two clocks drive it: a MyTimer callback redraws the
 * playground or the level-done picture into an off-screen bitmap that onDraw copies to the screen,
 * and a one-second java.util.Timer task, relayed through a Handler, advances the level clock and
 * switches to game over when time runs out. mMode is the state every path checks: 2 while playing,
 * 4 after a level is cleared, 5 after time runs out. setMain must be called before initBBView,
 * which loads images, restores or resets level and score from SharedPreferences, and starts the
 * timers and the first game; exitView stops the timers, saves the grid and progress for resume,
 * and recycles the bitmaps.
 */
package com.talrivik.android.bubble.smile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class BBView extends View implements MyTimer.CallBack
{
    /**
     * Score earned in the current level only; newGame(false) resets it, while mTotalScore keeps
     * adding up across levels.
     */
    public int mScore;
    public int mLevel;
    public Bitmap mSelectmp;
    /**
     * Starts at 1, which no branch handles, so nothing is drawn and the level clock does not run
     * until newGame switches to 2.
     */
    public int mMode = 1;
    public Paint mpt;
    public int longhit;
    public int hitOkSfx;
    public Bubble mRefMain;
    public BBMatrix mBBMatrix;
    /**
     * Level length in ticks of the one-second job timer, and the divisor that scales the time bar.
     */
    private final static int MAX_GAME_TIME = 90;
    /**
     * Static, so every instance shares the display size read in the constructor; the grid and
     * background sizes are all derived from these.
     */
    public static int mViewWidth, mViewHeight;
    public static int mXOffset, mYOffset;

    /**
     * Set by loadLevelData from the saved "IsNewLevel" flag; when true, initBBView builds a fresh
     * grid instead of restoring the saved one.
     */
    private boolean mIsResumeNewLevel = false;

    /**
     * Four animation frames for the level-done screen, cycled by drawTvWave.
     */
    public Bitmap mBmpTvWave[];
    private Bitmap mBmpMask;
    private Bitmap mBmpWellDone;
    /**
     * Three images per bubble type, indexed by the type id stored in the grid: the plain image
     * plus two alternate frames shown in turn while a group is marked.
     */
    public Bitmap mBubbleArray[], mBubble2Array[], mBubble3Array[];
    //score bubble
    private ScoreBubble mScoreBubble;

    // ad area and score board heights
    public static final int mAdsHeight = 60;
    public static final int mScoreBoardHeight = 43;

    /**
     * Time of the last wave frame change; 0 tells drawTvWave to restart the animation at frame 0.
     */
    private long mWaveChangeTime = 0;
    private int mWaveImgIdx = 0;
    /**
     * Cleared by exitView so that queued timer callbacks, handler messages and onDraw calls do
     * nothing after teardown.
     */
    private boolean mAlive = true;

    //set the font
    private Typeface fontGame;
    private Typeface fontDefault;

    /**
     * mBitmap is the full-screen frame that all drawing goes into and onDraw shows, mBitmap1 is
     * the pre-rendered score board strip, and mBitmap2 is the current level's background, which is
     * one of the mBmpBG entries.
     */
    public Bitmap mBitmap, mBitmap1, mBitmap2;
    public View mOverView;
    public Canvas mCanvas;
    public final Paint mPaint = new Paint();

    /**
     * Static; reset by newGame and read by RefeshDrawTime to show the elapsed seconds.
     */
    public static long mStartTime;

    public BBView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mAlive = true;
        //temp only for avoiding NullPoint exception
        mCanvas = new Canvas();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mViewWidth = display.getWidth();
        mViewHeight = display.getHeight();
    }

    /**
     * Runs mTask once a second after a one-second delay; cancelled in exitView.
     */
    Timer mTimerJob = new Timer();
    /**
     * A Handler built with no Looper argument binds to the thread that creates the view, so doJob
     * runs there and not on the Timer's background thread.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                if (mAlive)
                    doJob();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Does no game work itself; it only posts message 1 so that the level clock is updated on the
     * handler's thread.
     */
    TimerTask mTask = new TimerTask()
    {
        @Override
        public void run()
        {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    /**
     * Level clock in one-second ticks, counting up from 0 toward MAX_GAME_TIME; removals push it
     * back down and it is saved as "Time" for resume.
     */
    private int mTaskPassTime;

    /**
     * The check uses the value before the increment. Starting from 0, the counter passes 0 to 90
     * without firing; on the next tick it reads 91, so it is clamped to 90 (an empty time bar) and
     * the game switches to game over. Once mMode is 5 no further ticks count.
     */
    private void doJob()
    {
        if (mMode == 2)
        {
            if (mTaskPassTime++ > MAX_GAME_TIME)
            {
                mTaskPassTime = MAX_GAME_TIME;
                setMode(5);
            }
        }
    }

    public MyTimer mTimerDraw = null;

    /**
     * Called repeatedly by mTimerDraw. While playing it rebuilds the whole frame so the
     * marked-group animation and score bubbles stay current; in mode 4 it paints the level-done
     * picture over the same frame. invalidate then makes onDraw copy mBitmap to the screen.
     */
    public void timerCallBack()
    {
        if (mAlive)
        {
            if (mMode == 2)
            {
                refreshPlayground();
            }
            else if (mMode == 4)
            {
                drawUpgradeImg(mCanvas);
            }
            this.invalidate();
        }
    }

    /**
     * Draws the pre-rendered board strip at the top and then writes the total score at the left
     * and the level at the right, both on baseline 37 inside the 43-pixel board.
     */
    public void RefeshScoreAndLevel(Canvas canvastemp)
    {
        canvastemp.drawBitmap(mBitmap1, 0, 0, mPaint);
        mpt.setColor(Color.WHITE);
        mpt.setTextSize(14);
        canvastemp.drawText(mTotalScore + "", 17, 37, mpt);
        canvastemp.drawText(Integer.toString(mLevel), 278, 37, mpt);
    }

    public void RefeshDrawTime()
    {
        // Only acts while playing, and points mCanvas at a new board-sized bitmap before writing
        // the elapsed seconds since mStartTime.
        if (2 == mMode)
        {
            mBitmap1 = Bitmap.createBitmap(mViewWidth, mScoreBoardHeight, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap1);
            if (mBitmap1 != null)
            {
                mCanvas.drawBitmap(mBitmap1, 0, 0, null);
            }

            Paint tempptr = new Paint();
            tempptr.setColor(Color.RED);
            tempptr.setTextSize(14);
            mCanvas.drawText("Time:" + ((System.currentTimeMillis() - mStartTime) / 1000) + " second", 5, 40, tempptr);

            invalidate();
        }
    }

    /**
     * Fills a translucent band (alpha 0x4D of 255) over the bottom ad area, starting 10 pixels
     * below its top: on a 480-pixel-high view that is y 430 to 480.
     */
    public void RefeshDrawPush(Canvas canvastemp)
    {
        mpt.setARGB(0x4D, 0x4D, 0x80, 0xB3);
        canvastemp.drawRect(1, (mViewHeight - mAdsHeight + 10), mViewWidth, mViewHeight, mpt);
    }

    public int mTotalScore;

    /**
     * The frame spans x 70 to 250. The fill spans from 71 to 70 + 180 × (90 − elapsed) / 90, so it
     * shrinks as time passes: with 45 ticks elapsed it ends at 160, and with 0 it reaches 250.
     */
    private void drawTimeBar(Canvas canvas)
    {
        int left = 70;
        int top = 12;
        BitmapDrawable bd = new BitmapDrawable(mBmpTimebar);
        bd.setBounds(left, top, 250, top + 11);
        bd.draw(canvas);

        bd = new BitmapDrawable(mBmpTimebarFill);
        float fillToWidth = 180;
        fillToWidth = left + fillToWidth * (MAX_GAME_TIME - mTaskPassTime) / MAX_GAME_TIME;
        bd.setBounds(left + 1, top + 1, (int) fillToWidth, top + 10);
        bd.draw(canvas);
    }

    /**
     * Must run after setMain, because loadLevelData and newGame both use mRefMain. loadResImage
     * has to come first, since newGame picks its background from mBmpBG.
     */
    public void initBBView(boolean isResume)
    {
        this.setFocusable(true);
        loadResImage();

        snd = null;
        mpt = new Paint();
        mpt.setFlags(Paint.ANTI_ALIAS_FLAG);
        mpt.setTextSize(20);
        mpt.setColor(Color.GREEN);

        // The draw timer calls back into timerCallBack, and the job timer drives doJob once a
        // second.
        mTimerDraw = new MyTimer(30, this);
        mTimerDraw.startTimer();
        mTimerJob.schedule(mTask, 1000, 1000);

        mXOffset = 1;
        // The grid starts one pixel in from the left and one pixel below the score board, so the
        // bubble at column 0, row 0 is drawn at (1, 44).
        mYOffset = mScoreBoardHeight + 1;

        mBitmap = null;
        mBitmap1 = null;
        mBitmap2 = null;

        fontGame = Typeface.createFromAsset(getContext().getAssets(), "fonts/ARCENA.ttf");
        mScoreBubble = new ScoreBubble(320, 480);
        mScoreBubble.setFont(fontGame);

        //init the level and score
        boolean isLoadData = false;
        // A saved grid is restored only when resuming, the saved data is complete, and the saved
        // level is not one that was already cleared; any other case starts a fresh grid at the
        // loaded or reset level.
        if (false == isResume)
        {
            mTotalScore = 0;
            mLevel = 1;
        }
        else
        {
            if (!loadLevelData())
            {
                mTotalScore = 0;
                mLevel = 1;
            }
            else
            {
                if (!mIsResumeNewLevel)
                {
                    isLoadData = true;
                }
            }
        }

        //init the bubble matrix
        mBBMatrix = new BBMatrix(mViewWidth, (mViewHeight - mScoreBoardHeight - mAdsHeight));

        // The matrix must exist before loadBBMatrixData fills it. newGame(true) keeps the restored
        // grid, score and clock, and only rebuilds the frame and restarts play.
        if (isLoadData)
        {
            loadBBMatrixData();
            newGame(true);
        }
        else
        {
            newGame(false);
        }
    }

    public SoundPool snd = null;
    public boolean bSound = true;
    public int streamVolume;

    /**
     * Releases the SoundPool, if there is one, and drops the reference so that a second call does
     * nothing.
     */
    public void clearsound()
    {
        if (snd != null)
        {
            snd.release();
            snd = null;
        }
    }

    private void updateLevel()
    {
        mLevel++;
    }

    /**
     * Entering mode 2 from any other mode only hides the ad and returns, skipping the switch;
     * setting 2 again while already in 2 falls through to the default case. Mode 4 shows the ad
     * and plays the level-done effect; mode 5 plays the game-over effect and asks whether to
     * submit the total score.
     */
    public void setMode(int newMode)
    {
        int oldMode = mMode;
        mMode = newMode;

        if ((newMode == 2) && (oldMode != 2))
        {
            //hide ads while running
            mRefMain.showAd(false);
            Log.v("BBView", "setMode():newMode = RUNNING");
            return;
        }

        switch (newMode)
        {
            case 4:
                //show advertise when next level begin
                mRefMain.showAd(true);

                // play sound
                mRefMain.mSoundEffect.musicStop();
                mRefMain.mSoundEffect.play(8);
                break;
            case 5:
                //play game over sound
                mRefMain.mSoundEffect.musicStop();
                mRefMain.mSoundEffect.play(7);
                //Submit Score to highscore list
                String sMsg = "Do you want to submit your score (" + mTotalScore + ") to the global high scores list?";
                mRefMain.showSubmitScoreDlg("Game Over", sMsg);
                break;
            default:
                break;
        }
    }

    /**
     * mBitmap2 is one of the mBmpBG entries, so it is recycled first and the loop below then skips
     * that entry because isRecycled is already true. System.gc only suggests a collection to the
     * runtime.
     */
    private void freeAlloc()
    {
        if (!mBitmap2.isRecycled())
        {
            mBitmap2.recycle();
            mBitmap2 = null;
        }

        if (!mBitmap.isRecycled())
        {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (!mBitmap1.isRecycled())
        {
            mBitmap1.recycle();
            mBitmap1 = null;
        }

        if (!mBmpWellDone.isRecycled())
        {
            mBmpWellDone.recycle();
            mBmpWellDone = null;
        }

        if (mBmpBG != null)
        {
            for (int i = 0; i < mBmpBG.length; i++)
            {
                if (!mBmpBG[i].isRecycled())
                {
                    mBmpBG[i].recycle();
                    mBmpBG[i] = null;
                }
            }
        }
        System.gc();
    }

    private Bitmap mBmpTimebar, mBmpTimebarFill;
    public Bitmap mBmpBG[];

    /**
     * With isResume false it resets the level score and clock and refills the grid for mLevel;
     * with true it keeps what resume loading restored. Either way it picks the background, builds
     * any missing frame or board bitmaps, points mCanvas at the frame, draws once, starts the
     * music and enters play mode.
     */
    public void newGame(boolean isResume)
    {
        mStartTime = System.currentTimeMillis();

        if (false == isResume)
        {
            //init the score
            mScore = 0;
            gameTimeInit(mLevel);

            mBBMatrix.clearBubbles();
            mBBMatrix.setTypeCountByLevel(mLevel);
            mBBMatrix.fillBBMatrix();
        }
        // Backgrounds rotate with the level: level 4 uses (4 − 1) % 3 = 0, the same as level 1.
        // Java's remainder keeps the sign, so a level of 0 gives −1, which the check below turns
        // into 0.
        int idx = (mLevel - 1) % mBmpBG.length;
        if (idx < 0 || idx >= mBmpBG.length)
        {
            idx = 0;
        }
        mBitmap2 = mBmpBG[idx];

        if (null == mBitmap)
        {
            mBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        }
        if (null == mBitmap1)
        {
            // The board strip is rendered once from the "top" drawable at screen width × 43, and
            // is then reused by every call to RefeshScoreAndLevel.
            Drawable dr = getContext().getResources().getDrawable(R.drawable.top);
            Bitmap bi = Bitmap.createBitmap(mViewWidth, mScoreBoardHeight, Bitmap.Config.ARGB_8888);
            Canvas cas = new Canvas(bi);
            dr.setBounds(0, 0, mViewWidth, mScoreBoardHeight);
            dr.draw(cas);

            mBitmap1 = bi;
        }

        mCanvas.setBitmap(mBitmap);
        refreshPlayground();

        //play the main music
        mRefMain.mSoundEffect.playMusic(2);

        mWaveChangeTime = 0;
        setMode(2);
    }

    /**
     * Called on the tap that dismisses the level-done screen; newGame(false) resets the level
     * score and clock for the new level.
     */
    private void gameUpgrade()
    {
        mLevel++;
        newGame(false);
    }

    private void gameTimeInit(int level)
    {
        mTaskPassTime = 0;
    }

    /**
     * Each removed bubble gives back 5 ticks, clamped at 0: with 30 ticks elapsed, removing 4
     * bubbles leaves 30 − 20 = 10.
     */
    private void gameTimeAdd(int sameCount)
    {
        mTaskPassTime -= 5 * sameCount;
        if (mTaskPassTime < 0)
        {
            mTaskPassTime = 0;
        }
    }

    /**
     * Time of the last animation frame step, or −1 before the first step.
     */
    private long mScaleLastTime = -1;
    /**
     * −1 means no group is marked; 0 restarts the animation when a group of two or more is marked.
     */
    private int mScaleIdx = -1;

    /**
     * Selects which image set a marked bubble is drawn with: 0 the plain set, 1 mBubble2Array, 2
     * mBubble3Array.
     */
    private int bubbleShowIdx = 0;

    /**
     * Returns 1.0 while no group is marked. With change true, each call advances the index, giving
     * 0.9, 0.8, 0.7, 0.5, 0.7, 0.8, 0.9 and then 1.1, at which point it wraps to 0, where no case
     * matches and 1.0 is returned.
     */
    private float getScaleSize(boolean change)
    {
        float scaleSize = 1.0f;

        if (mScaleIdx == -1)
            return scaleSize;

        if (change)
        {
            mScaleIdx++;
        }

        switch (mScaleIdx)
        {
            case 1:
            case 7:
                scaleSize = 0.9f;
                break;
            case 2:
            case 6:
                scaleSize = 0.8f;
                break;
            case 3:
            case 5:
                scaleSize = 0.7f;
                break;
            case 4:
                scaleSize = 0.5f;
                break;
            case 8:
                scaleSize = 1.1f;
                mScaleIdx = 0;
                break;
        }

        return scaleSize;
    }

    /**
     * Only ACTION_UP counts, and the method returns true so the view keeps receiving touch events.
     * In game over, taps are ignored. On the level-done screen any tap starts the next level.
     * While playing, the first tap marks a group and a second tap on a marked group of two or more
     * removes it.
     */
    public boolean onTouchEvent(MotionEvent me)
    {
        int action = me.getAction();
        if (action == MotionEvent.ACTION_UP)
        {
            if (mMode != 5)
            {
                if (mMode == 4)
                {
                    gameUpgrade();
                }
                else
                {
                    //get stylus coors according to mXBubbleCount matrix
                    int curX = (int) Math.floor(me.getX());
                    int curY = (int) Math.floor(me.getY());
                    // The pixel position minus the grid offset, divided by the cell size, gives
                    // the column and row that BBMatrix uses.
                    int bubbleX = (curX - mXOffset) / BBMatrix.CELL_SIZE;
                    int bubbleY = (curY - mYOffset) / BBMatrix.CELL_SIZE;
                    //removing bubble
                    if (mBBMatrix.isMarked(bubbleX, bubbleY) && mBBMatrix.mSameBubbleCount > 1)
                    {
                        //Remove Bubbles
                        mRefMain.mSoundEffect.play(9);

                        // Read before removeMarkedBubbles, which empties the group; the same count
                        // feeds the score, the score bubble and the time refund.
                        int hitCount = mBBMatrix.mSameBubbleCount;
                        //show current Score
                        int nowScore = calculateScore(hitCount);
                        mScoreBubble.Add(curX, curY, hitCount, nowScore);
                        Log.v("BBView", "Add Score Bubble");

                        gameTimeAdd(hitCount);

                        mScore += nowScore;
                        mTotalScore += nowScore;

                        //check finish
                        mBBMatrix.removeMarkedBubbles();
                        // The frame is redrawn before removeMark, and mSameBubbleCount is read
                        // after it, so the order of these calls decides what the next frame shows.
                        refreshPlayground();
                        mBBMatrix.removeMark();
                        invalidate();

                        if (mBBMatrix.isBBMatrixSolvable() == false)
                        {
                            Log.v("BBView", "isBBMatrixSolvable() is false, Next Level now");
                            setMode(4);
                        }
                    }
                    else
                    {
                        //clear any mark before marking contiguous non-background bubbles
                        mBBMatrix.removeMark();
                        //mark the new contiguous bubbles (the same - 1 or more)
                        mBBMatrix.mSameBubbleCount = 0;
                        mBBMatrix.findSameBubble(bubbleX, bubbleY);
                        if (mBBMatrix.mSameBubbleCount > 1)
                        {
                            mScaleIdx = 0;
                            mRefMain.mSoundEffect.play(1);
                            mRefMain.playVibrate();
                        }
                        else
                        {
                            mScaleIdx = -1;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (!mAlive)
        {
            return;
        }

        // Only copies the off-screen frame; all game drawing happens in refreshPlayground and
        // drawUpgradeImg.
        if (mBitmap != null)
        {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    /**
     * The first call after mWaveChangeTime is reset shows frame 0. After that, the frame advances
     * by one whenever at least 200 ms have passed and wraps after frame 3; a longer gap still
     * advances only one frame.
     */
    private void drawTvWave(Canvas canvas)
    {
        long diffTime = 0;
        if (mWaveChangeTime == 0)
        {
            mWaveImgIdx = 0;
            mWaveChangeTime = System.currentTimeMillis();
        }
        else
        {
            diffTime = System.currentTimeMillis() - mWaveChangeTime;
            if (diffTime >= 200)
            {
                mWaveImgIdx++;
                if (mWaveImgIdx >= 4)
                {
                    mWaveImgIdx = 0;
                }
                mWaveChangeTime = System.currentTimeMillis();
            }
        }
        canvas.drawBitmap(mBmpTvWave[mWaveImgIdx], 120, 40, null);
    }

    /**
     * Level and level score are centred in a 320-pixel-wide area shifted 20 pixels right: text 20
     * pixels wide starts at 20 + (320 − 20) / 2 = 170. They sit on baselines 219 and 260 over the
     * well-done picture.
     */
    private void drawUpgradeImg(Canvas canvas)
    {
        canvas.drawBitmap(mBmpWellDone, 0, 0, null);

        drawTvWave(canvas);
        mpt.setColor(Color.WHITE);
        mpt.setTextSize(18);
        float md = 20f;
        String s = Integer.toString(mLevel);

        float left = md + (320 - mpt.measureText(s)) / 2;
        canvas.drawText(s, left, 219, mpt);

        s = Integer.toString(mScore);
        left = md + (320 - mpt.measureText(s)) / 2;
        canvas.drawText(s, left, 260, mpt);
    }

    /**
     * Scales both axes by the same factor with filtering, and returns a new bitmap without
     * changing the input.
     */
    private Bitmap getScaleBmp(Bitmap bm, float scale)
    {
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scale, scale);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        return resizedBitmap;
    }

    /**
     * Any scaleIdx other than 1 or 2 gives the plain image, so bubbleShowIdx 0 draws the marked
     * bubble as normal.
     */
    private Bitmap getCurBmp(int idx, int scaleIdx)
    {
        Bitmap bmp = mBubbleArray[idx];

        if (scaleIdx == 1)
        {
            bmp = mBubble2Array[idx];
        }
        else if (scaleIdx == 2)
        {
            bmp = mBubble3Array[idx];
        }

        return bmp;
    }

    /**
     * Repaints the whole frame in layers: background, score board, the mask below the board, the
     * bubbles, the floating score bubbles, and last the time bar, so that later layers cover
     * earlier ones. The result goes into mCanvas, which newGame points at mBitmap.
     */
    public void refreshPlayground()
    {
        mCanvas.drawBitmap(mBitmap2, 0, 0, mPaint);
        RefeshScoreAndLevel(mCanvas);
        mCanvas.drawBitmap(mBmpMask, 0, mScoreBoardHeight, mPaint);

        if (mBBMatrix.mSameBubbleCount > 1)
        {
            // While a group is marked, its frame steps 0 → 1 → 2 → 0 at most once every 130 ms,
            // however often the draw timer fires; once no group is marked, the frame resets to 0.
            if ((mScaleLastTime != -1L) && ((System.currentTimeMillis() - mScaleLastTime) < 130L))
            {
                //do nothing
            }
            else
            {
                mScaleLastTime = System.currentTimeMillis();
                if (bubbleShowIdx == 0)
                {
                    bubbleShowIdx = 1;
                }
                else if (bubbleShowIdx == 1)
                {
                    bubbleShowIdx = 2;
                }
                else
                {
                    bubbleShowIdx = 0;
                }
            }
        }
        else
        {
            bubbleShowIdx = 0;
        }

        Bitmap bmp = null;
        int size = BBMatrix.CELL_SIZE;

        for (int i = 0; i < mBBMatrix.mXBubbleCount; i++)
        {
            for (int j = 0; j < mBBMatrix.mYBubbleCount; j++)
            {
                // The grid is indexed [column][row], and −1 marks an empty cell, which is left
                // showing the background. For example, cell [2][3] is drawn at (1 + 2 × size, 44 +
                // 3 × size).
                if (mBBMatrix.mBubbleGrid[i][j] != -1)
                {
                    float left = mXOffset + i * size;
                    float top = mYOffset + j * size;

                    bmp = mBubbleArray[mBBMatrix.mBubbleGrid[i][j]];
                    if (mBBMatrix.isMarked(i, j) && (mBBMatrix.mSameBubbleCount > 1))
                    {
                        bmp = getCurBmp(mBBMatrix.mBubbleGrid[i][j], bubbleShowIdx);
                    }

                    mCanvas.drawBitmap(bmp, left, top, mPaint);
                }
            }
        }

        mScoreBubble.show(mCanvas, mPaint);
        drawTimeBar(mCanvas);
    }

    /**
     * Level 1 gives 1 point per bubble; from level 2 on it gives 5 × (level − 1), so level 3 gives
     * 10.
     */
    private int getBonus()
    {
        if (mLevel == 1)
        {
            return 1;
        }
        return (mLevel - 1) * 5;
    }

    /**
     * A group must have at least two bubbles to score. At level 3, removing 4 bubbles gives 10 × 4
     * = 40; at level 1 it gives 4.
     */
    public int calculateScore(int pSameBubbleCount)
    {
        int result = 0;

        if (pSameBubbleCount <= 1)
        {
            result = 0;
        }
        else
        {
            result = getBonus() * pSameBubbleCount;
        }
        return result;
    }

    public void setMain(Bubble ref)
    {
        mRefMain = ref;
    }

    /**
     * The timers are stopped and mAlive cleared first, so no callback draws into bitmaps that
     * freeAlloc is about to recycle. saveResumeData reads only the grid and counters, so it can
     * run before the images are freed.
     */
    public void exitView()
    {
        mAlive = false;
        mTimerDraw.stopTimer();
        mTimerJob.cancel();

        saveResumeData();
        clearsound();
        freeAlloc();
    }

    private void loadResImage()
    {
        // Arrays are sized by MAX_TYPE_COUNT, but only indexes 0 to 6 are filled below, and all
        // bubble images are scaled to 38 × 38.
        mBubbleArray = new Bitmap[BBMatrix.MAX_TYPE_COUNT];

        mBubble2Array = new Bitmap[BBMatrix.MAX_TYPE_COUNT];
        mBubble3Array = new Bitmap[BBMatrix.MAX_TYPE_COUNT];

        final Resources res = getContext().getResources();

        Log.v("BBView", "initResImg(): init....");

        mBmpWellDone = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.bg_welldone));

        mBubbleArray[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a1), 38, 38, true);
        mBubbleArray[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a2), 38, 38, true);
        mBubbleArray[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a3), 38, 38, true);
        mBubbleArray[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a4), 38, 38, true);
        mBubbleArray[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a5), 38, 38, true);
        mBubbleArray[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a6), 38, 38, true);
        mBubbleArray[6] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a7), 38, 38, true);

        mBubble2Array[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a1_1), 38, 38, true);
        mBubble2Array[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a2_1), 38, 38, true);
        mBubble2Array[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a3_1), 38, 38, true);
        mBubble2Array[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a4_1), 38, 38, true);
        mBubble2Array[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a5_1), 38, 38, true);
        mBubble2Array[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a6_1), 38, 38, true);
        mBubble2Array[6] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a7_1), 38, 38, true);

        mBubble3Array[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a1_2), 38, 38, true);
        mBubble3Array[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a2_2), 38, 38, true);
        mBubble3Array[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a3_2), 38, 38, true);
        mBubble3Array[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a4_2), 38, 38, true);
        mBubble3Array[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a5_2), 38, 38, true);
        mBubble3Array[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a6_2), 38, 38, true);
        mBubble3Array[6] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.a7_2), 38, 38, true);

        mBmpTimebar = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.timebar));
        mBmpTimebarFill = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.timebar_fill));

        mBmpBG = new Bitmap[3];
        mBmpBG[0] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.bg1));
        mBmpBG[1] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.bg2));
        mBmpBG[2] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.bg3));

        mBmpTvWave = new Bitmap[4];
        mBmpTvWave[0] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.tv_wave_1));
        mBmpTvWave[1] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.tv_wave_2));
        mBmpTvWave[2] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.tv_wave_3));
        mBmpTvWave[3] = Bitmap.createBitmap(BitmapFactory.decodeResource(res, R.drawable.tv_wave_4));

        // Views taller than 480 pixels use the second mask image.
        int resMaskId = R.drawable.bg_mask;
        if (mViewHeight > 480)
        {
            resMaskId = R.drawable.bg_mask2;
        }
        mBmpMask = Bitmap.createBitmap(BitmapFactory.decodeResource(res, resMaskId));
    }

    /**
     * Does nothing if no grid was ever built. The total score and every grid cell are always
     * written; the level keys depend on the state.
     */
    private void saveResumeData()
    {
        if (null == mBBMatrix)
        {
            return;
        }
        int screenCode = Context.MODE_PRIVATE; //MODE_APPEND, MODE_WORLD_READABLE, MODE_WORLD_WRITEABLE
        SharedPreferences configPrefs = mRefMain.getSharedPreferences("com.monkeyfly.game.bubble.smile", screenCode);
        SharedPreferences.Editor configEditor = configPrefs.edit();

        //save total score
        configEditor.putInt("TotalScore", mTotalScore);

        //devide to three case : game over, level new or level continue
        if (5 == mMode)
        {
            // An ended game leaves nothing to resume: without a time, Resume starts at level 1.
            configEditor.remove("Time");
        }
        else if (false == mBBMatrix.isBBMatrixSolvable())
        {
            configEditor.putBoolean("IsNewLevel", true);
            configEditor.putInt("Level", mLevel + 1);
            configEditor.putInt("CurScore", 0);
            configEditor.putInt("Time", 0);
        }
        else
        {
            configEditor.putBoolean("IsNewLevel", false);
            configEditor.putInt("Level", mLevel);

            configEditor.putInt("CurScore", mScore);
            configEditor.putInt("Time", mTaskPassTime);
        }

        int bId = -1;
        String keyName = "";

        // One int key per cell, such as "matrix_2_5" for column 2, row 5, storing the type id or
        // −1 for empty; loadBBMatrixData reads back the same key names.
        for (int i = 0; i < mBBMatrix.mXBubbleCount; i++)
        {
            for (int j = 0; j < mBBMatrix.mYBubbleCount; j++)
            {
                bId = mBBMatrix.mBubbleGrid[i][j];
                keyName = "matrix_" + i + "_" + j;
                configEditor.putInt(keyName, bId);
            }
        }

        // commit writes synchronously, which keeps the data in place when the view is being torn
        // down.
        configEditor.commit();
        Log.v("BBView", "saveResumeData(): save finish.");
    }

    /**
     * Succeeds only if all four int keys are present, since −1 is the missing-value default. On
     * failure no field is changed. IsNewLevel defaults to true, so a missing flag leads to a fresh
     * grid rather than a restored one.
     */
    public boolean loadLevelData()
    {
        int screenCode = Context.MODE_PRIVATE; //MODE_APPEND, MODE_WORLD_READABLE, MODE_WORLD_WRITEABLE
        SharedPreferences configPrefs = mRefMain.getSharedPreferences("com.monkeyfly.game.bubble.smile", screenCode);

        int tScore = configPrefs.getInt("TotalScore", -1);
        int CurScore = configPrefs.getInt("CurScore", -1);
        int Level = configPrefs.getInt("Level", -1);

        boolean isNewLevel = configPrefs.getBoolean("IsNewLevel", true);
        int time = configPrefs.getInt("Time", -1);

        boolean ret = true;

        if (tScore != -1 && CurScore != -1 && Level != -1 && time != -1)
        {
            mTotalScore = tScore;
            mScore = CurScore;
            mLevel = Level;
            mIsResumeNewLevel = isNewLevel;
            mTaskPassTime = time;
            Log.v("BBView", "loadLevelData(): passTime=" + mTaskPassTime);
        }
        else
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Needs mBBMatrix to exist already, so that its column and row counts decide which keys are
     * read. A missing key, or an id below −1 or at or above MAX_TYPE_COUNT, becomes −1, an empty
     * cell, so refreshPlayground never indexes past the image arrays.
     */
    public boolean loadBBMatrixData()
    {
        if (null == mBBMatrix)
        {
            return false;
        }

        Log.v("BBView", "loadBBMatrixData()....");
        int screenCode = Context.MODE_PRIVATE; //MODE_APPEND, MODE_WORLD_READABLE, MODE_WORLD_WRITEABLE
        SharedPreferences configPrefs = mRefMain.getSharedPreferences("com.monkeyfly.game.bubble.smile", screenCode);

        int bId = -1;
        String keyName = "";

        for (int i = 0; i < mBBMatrix.mXBubbleCount; i++)
        {
            for (int j = 0; j < mBBMatrix.mYBubbleCount; j++)
            {
                keyName = "matrix_" + i + "_" + j;
                bId = configPrefs.getInt(keyName, -1);
                if (bId < -1 || bId >= BBMatrix.MAX_TYPE_COUNT)
                {
                    bId = -1;
                }
                mBBMatrix.mBubbleGrid[i][j] = bId;
            }
        }
        return true;
    }
}
