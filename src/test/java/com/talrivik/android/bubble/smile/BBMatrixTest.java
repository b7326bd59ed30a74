/*
 * Checks BBMatrix on small boards built column by column: flood marking and its count, removal
 * with falling bubbles and closing columns, the solvable check, and the number of types per level.
 */
package com.talrivik.android.bubble.smile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BBMatrixTest {
    /** A board from its columns, each listed top to bottom. */
    private BBMatrix board(int[]... columns) {
        // At 40 px per cell the size gives exactly one cell per listed entry; clone keeps the
        // literal arrays apart from the board the test changes.
        BBMatrix m = new BBMatrix(40 * columns.length, 40 * columns[0].length);
        for (int i = 0; i < columns.length; i++) {
            m.mBubbleGrid[i] = columns[i].clone();
        }
        return m;
    }

    @Test
    public void aGroupJoinsSameTypeNeighboursOnly() {
        BBMatrix m = board(
                new int[]{0, 1, 0},
                new int[]{0, 0, 1},
                new int[]{1, 0, 0});
        // Type 0 from (0,0) reaches (1,0), (1,1), (2,1) and (2,2), which makes five cells.
        m.findSameBubble(0, 0);
        assertEquals(5, m.mSameBubbleCount);
        assertTrue(m.isMarked(2, 2));
        assertFalse(m.isMarked(0, 2));  // joined only diagonally
        assertFalse(m.isMarked(0, 1));  // another type

        m.removeMark();
        // removeMark leaves the count alone, so it is zeroed by hand before the next searches.
        m.mSameBubbleCount = 0;
        m.mBubbleGrid[1][1] = -1;
        m.findSameBubble(1, 1);
        m.findSameBubble(5, 1);
        m.findSameBubble(1, -1);
        assertEquals(0, m.mSameBubbleCount);
        assertFalse(m.isMarked(1, 1));
        assertFalse(m.isMarked(5, 1));
    }

    @Test
    public void removedBubblesLetTheOnesAboveFallAndCloseEmptyColumns() {
        BBMatrix m = board(
                new int[]{1, 4, 3},
                new int[]{4, 4, 4},
                new int[]{5, 6, 0});
        // The group of 4 is all of column 1 plus (0,1), so column 0 keeps 1 and 3 at its bottom,
        // column 1 closes and column 2 moves left.
        m.findSameBubble(1, 0);
        m.removeMarkedBubbles();
        assertArrayEquals(new int[]{-1, 1, 3}, m.mBubbleGrid[0]);
        assertArrayEquals(new int[]{5, 6, 0}, m.mBubbleGrid[1]);
        assertArrayEquals(new int[]{-1, -1, -1}, m.mBubbleGrid[2]);
        assertFalse(m.isMarked(1, 0));
    }

    @Test
    public void solvableWhileTwoNeighboursMatch() {
        BBMatrix m = board(
                new int[]{-1, 1},
                new int[]{-1, 2},
                new int[]{1, 2});
        // (1,1) and (2,1) both hold 2; the two empty cells side by side in row 0 don't count as a
        // pair.
        assertTrue(m.isBBMatrixSolvable());
        m.mBubbleGrid[2][1] = 3;
        assertFalse(m.isBBMatrixSolvable());
    }

    @Test
    public void levelsAddOneBubbleTypeUpToSeven() {
        BBMatrix m = new BBMatrix(400, 400);
        m.setTypeCountByLevel(1);
        // 10 by 10 cells. With 100 random cells each allowed type almost surely appears, so the
        // maximum is the highest type.
        m.fillBBMatrix();
        assertEquals(2, max(m));
        m.setTypeCountByLevel(9);
        m.fillBBMatrix();
        assertEquals(6, max(m));
    }

    private int max(BBMatrix m) {
        int max = -1;
        for (int[] column : m.mBubbleGrid) {
            for (int type : column) {
                max = Math.max(max, type);
            }
        }
        return max;
    }
}
