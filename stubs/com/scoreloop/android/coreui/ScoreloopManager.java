/*
 * Stand-in for the Scoreloop leaderboard SDK, which no registry here serves and whose server
 * can't be reached: it keeps the submitted scores in memory for HighscoresActivity.
 */
package com.scoreloop.android.coreui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ScoreloopManager {
    static final List<Integer> sScores = new ArrayList<Integer>();

    public static void init(Context context, String gameId, String gameSecret) {
    }

    public static void setNumberOfModes(int modes) {
    }

    public static void submitScore(int score) {
        sScores.add(score);
    }
}
