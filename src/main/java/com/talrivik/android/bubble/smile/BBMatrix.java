package com.talrivik.android.bubble.smile;

import java.util.Arrays;
import java.util.Random;

/**
 * The board: one cell per 40 px, indexed [x][y] with y growing downwards. -1 is an empty cell,
 * 0 to 6 a bubble type.
 */
public class BBMatrix {
    static final int CELL_SIZE = 40;
    static final int MAX_TYPE_COUNT = 7;

    public int mXBubbleCount, mYBubbleCount;
    /**
     * removeMarkedBubbles swaps in new column arrays, so a saved reference to one column goes
     * stale; the outer array is kept.
     */
    public int[][] mBubbleGrid;
    /**
     * findSameBubble only adds to this count and removeMark leaves it alone, so callers zero it
     * before a new search.
     */
    public int mSameBubbleCount;

    private boolean[][] mMarked;
    /**
     * Bubble types run 0 to mTypeCount - 1; 3 is the level 1 count.
     */
    private int mTypeCount = 3;
    private Random mRand = new Random();

    public BBMatrix(int width, int height) {
        // Partial cells are dropped: a width of 470 px gives 11 columns and leaves 30 px unused.
        mXBubbleCount = width / CELL_SIZE;
        mYBubbleCount = height / CELL_SIZE;
        mBubbleGrid = new int[mXBubbleCount][mYBubbleCount];
        mMarked = new boolean[mXBubbleCount][mYBubbleCount];
        clearBubbles();
    }

    public void clearBubbles() {
        for (int i = 0; i < mXBubbleCount; i++) {
            for (int j = 0; j < mYBubbleCount; j++) {
                mBubbleGrid[i][j] = -1;
            }
        }
        removeMark();
    }

    /**
     * Level 1 uses 3 bubble types, each level one more, up to all 7.
     */
    public void setTypeCountByLevel(int level) {
        // Level 1 gives 3 types, level 5 gives 7, and level 9 is held at 7. Level 0 or below gives
        // 2 or fewer, and a count of 0 or less makes nextInt throw.
        mTypeCount = Math.min(MAX_TYPE_COUNT, level + 2);
    }

    public void fillBBMatrix() {
        for (int i = 0; i < mXBubbleCount; i++) {
            for (int j = 0; j < mYBubbleCount; j++) {
                mBubbleGrid[i][j] = mRand.nextInt(mTypeCount);
            }
        }
    }

    private boolean isInside(int x, int y) {
        return x >= 0 && x < mXBubbleCount && y >= 0 && y < mYBubbleCount;
    }

    /**
     * Marks the cell and every cell joined to it up, down, left or right through bubbles of its
     * type, adding each one to mSameBubbleCount. An empty cell or one outside the board marks
     * nothing.
     */
    public void findSameBubble(int x, int y) {
        // The mark check keeps the recursion from revisiting cells; one large group can recurse as
        // deep as the cell count.
        if (!isInside(x, y) || mBubbleGrid[x][y] == -1 || mMarked[x][y]) {
            return;
        }
        mMarked[x][y] = true;
        mSameBubbleCount++;

        int type = mBubbleGrid[x][y];
        if (isInside(x - 1, y) && mBubbleGrid[x - 1][y] == type) findSameBubble(x - 1, y);
        if (isInside(x + 1, y) && mBubbleGrid[x + 1][y] == type) findSameBubble(x + 1, y);
        if (isInside(x, y - 1) && mBubbleGrid[x][y - 1] == type) findSameBubble(x, y - 1);
        if (isInside(x, y + 1) && mBubbleGrid[x][y + 1] == type) findSameBubble(x, y + 1);
    }

    public boolean isMarked(int x, int y) {
        return isInside(x, y) && mMarked[x][y];
    }

    public void removeMark() {
        for (int i = 0; i < mXBubbleCount; i++) {
            for (int j = 0; j < mYBubbleCount; j++) {
                mMarked[i][j] = false;
            }
        }
    }

    /**
     * Empties the marked cells, lets the bubbles above each gap fall down, then closes up every
     * empty column by moving the columns to its right one place left.
     */
    public void removeMarkedBubbles() {
        // col is the next slot for a column that still holds a bubble; it never passes i, so
        // columns only move left or stay.
        int col = 0;
        for (int i = 0; i < mXBubbleCount; i++) {
            int[] column = new int[mYBubbleCount];
            Arrays.fill(column, -1);
            int bottom = mYBubbleCount;
            // Walking bottom up and filling from the end keeps the survivors in order and lets
            // them fall to the bottom.
            for (int j = mYBubbleCount - 1; j >= 0; j--) {
                if (mBubbleGrid[i][j] != -1 && !mMarked[i][j]) {
                    column[--bottom] = mBubbleGrid[i][j];
                }
            }
            // A column left without bubbles is dropped, and later columns take its place.
            if (bottom < mYBubbleCount) {
                mBubbleGrid[col++] = column;
            }
        }
        // The columns freed at the right end are filled with empty cells.
        for (; col < mXBubbleCount; col++) {
            mBubbleGrid[col] = new int[mYBubbleCount];
            Arrays.fill(mBubbleGrid[col], -1);
        }
        // Marks refer to the old positions, so they are cleared after the move.
        removeMark();
    }

    /**
     * True while two neighbouring cells hold the same bubble, that is while a group of two or
     * more can still be removed.
     */
    public boolean isBBMatrixSolvable() {
        for (int i = 0; i < mXBubbleCount; i++) {
            for (int j = 0; j < mYBubbleCount; j++) {
                int type = mBubbleGrid[i][j];
                if (type == -1) {
                    continue;
                }
                // Checking only the right and lower neighbours still sees every pair, each once.
                if ((i + 1 < mXBubbleCount && mBubbleGrid[i + 1][j] == type)
                        || (j + 1 < mYBubbleCount && mBubbleGrid[i][j + 1] == type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
