/*
 * Turns a Handler into a repeating timer that calls CallBack.timerCallBack every given number of
 * milliseconds on the handler's thread, tagging its messages with a per-instance code. startTimer
 * posts the first message at once, and stopTimer removes any pending ones.
 */
package com.talrivik.android.bubble.smile;

import android.os.Handler;
import android.os.Message;

public class MyTimer extends Handler {
    /**
     * This counter is shared by all instances; each timer keeps the value it got as its own
     * message code.
     */
    private static int TIMERID = 0;
    private final int mTimerId;
    private final int mInterval;
    private CallBack mCallBack;

    public MyTimer(int msec, CallBack callback) {
        mInterval = msec;
        mCallBack = callback;

        mTimerId = ++TIMERID;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // The next tick is queued before the callback runs, so a stopTimer call made inside the
        // callback removes it and ends the cycle.
        if (msg.what == mTimerId) {
            Message m = obtainMessage(mTimerId);
            sendMessageDelayed(m, mInterval);

            mCallBack.timerCallBack();
        }
    }

    public void startTimer() {
        Message m = obtainMessage(mTimerId);
        sendMessage(m);
    }

    public void stopTimer() {
        removeMessages(mTimerId);
    }

    public interface CallBack {
        void timerCallBack();
    }
}
