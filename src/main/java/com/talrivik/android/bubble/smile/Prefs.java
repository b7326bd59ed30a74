package com.talrivik.android.bubble.smile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its sound box is stored in the file and under the key that MenuActivity
 * and Bubble read.
 */
public class Prefs extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this name the settings go to the default preferences file, which MenuActivity
        // and Bubble don't read.
        getPreferenceManager().setSharedPreferencesName("com.monkeyfly.game.bubble.smile");
        addPreferencesFromResource(R.xml.prefs);
    }
}
