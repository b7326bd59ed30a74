/*
 * Stand-in for the Scoreloop high score list: the scores submitted through ScoreloopManager,
 * best first.
 */
package com.scoreloop.android.coreui;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HighscoresActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Integer> scores = new ArrayList<Integer>(ScoreloopManager.sScores);
        Collections.sort(scores, Collections.reverseOrder());

        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < scores.size(); i++) {
            rows.add((i + 1) + ". " + scores.get(i));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
