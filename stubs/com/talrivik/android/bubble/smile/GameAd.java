/*
 * Stand-in for the ad service that MenuActivity sets up: no ad service is linked in.
 */
package com.talrivik.android.bubble.smile;

public class GameAd {
    public static void init(int mode) {
    }

    /**
     * The market search for the maker's other games.
     */
    public static String getMoreGameUrl() {
        return "market://search?q=pub:talrivik";
    }
}
