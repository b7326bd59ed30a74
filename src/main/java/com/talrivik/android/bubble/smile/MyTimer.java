package com.talrivik.android.bubble.smile;

import android.os.Handler;
import android.os.Message;

/**
 * Repeats a callback every mInterval ms on the thread that owns this Handler. Each tick re-posts
 * the next one before the callback runs.
 */
public class MyTimer extends Handler {
    /**
     * This counter is shared by all instances and read at each use, so the message code always
     * matches the most recently constructed timer.
     */
    private static int TIMERID = 0;
    private final int mInterval;
    private CallBack mCallBack;

    public MyTimer(int msec, CallBack callback) {
        mInterval = msec;
        mCallBack = callback;

        TIMERID++;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (msg.what == TIMERID) {
            Message m = obtainMessage(TIMERID);
            sendMessageDelayed(m, mInterval);

            mCallBack.timerCallBack();
        }
    }

    public void startTimer() {
        Message m = obtainMessage(TIMERID);
        sendMessage(m);
    }

    public void stopTimer() {
        // This removes only pending ticks, not a callback that is already running.
        removeMessages(TIMERID);
    }

    public interface CallBack {
        void timerCallBack();
    }
}
