/*
 * Draws floating score popups such as "3 HIT +30" that rise and grow for 1200 ms and then
 * disappear. Add records a popup at a clamped position along with its creation time. show, called
 * once per frame, draws every live popup, advances its size and height, and drops expired ones,
 * then restores the caller's Paint.
 */
package com.talrivik.android.bubble.smile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Vector;

public class ScoreBubble {
    private final int CONST_SHOW_TIME = 1200;

    private final int MIN_TEXT_SIZE = 22;
    private final int MAX_TEXT_SIZE = 30;
    private final int FRONT_FONT_COLOR = Color.rgb(34, 138, 34);
    private final int FONT_COLOR = Color.rgb(255, 255, 255);

    private Typeface mFont;
    private Typeface mOldFont;

    private Vector<Point> vector;
    private int width, height;

    public ScoreBubble(int scrw, int scrh) {
        vector = new Vector<Point>();

        width = scrw;
        height = scrh;
    }

    public void setFont(Typeface f) {
        mFont = f;
    }

    public void Add(int x, int y, int count, int score) {
        long now = System.currentTimeMillis();

        // Keeps the text near the screen edges: with width 480, x 400 becomes 270 and x 10 becomes
        // 25, and a y within 10 px of the bottom moves up 10.
        if (x > width - 100)
            x = x - 130;

        if (x < 20)
            x = x + 15;

        if (y > height - 10)
            y = y - 10;

        vector.addElement(new Point(x, y, count, score, now));
    }

    public void show(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.clipRect(0, 0, width, height);

        mOldFont = paint.getTypeface();
        int oldColor = paint.getColor();
        float oldTextSize = paint.getTextSize();
        int oldFlags = paint.getFlags();

        if (mFont != null) {
            paint.setTypeface(mFont);
        }

        // Walking the list backwards lets vector.remove(i) drop expired popups without skipping
        // the next entry.
        for (int i = vector.size() - 1; i >= 0; i--) {
            Point p = vector.get(i);

            String s = p.count + " HIT +" + p.score;

            if ((System.currentTimeMillis() - p.t) <= CONST_SHOW_TIME) {
                // Size grows by 1 each frame from 22 up to a cap of 30, and y moves up 7 px each
                // frame, so the motion depends on frame rate rather than elapsed time.
                if (p.curTextSize < MAX_TEXT_SIZE)
                    p.curTextSize += 1;

                float tsize = p.curTextSize;

                p.x += 0;
                p.y -= 7;

                int x = p.x;
                int y = p.y;

                // A green outline is drawn at four one-pixel offsets with text one size larger,
                // and then the white text is drawn on top.
                paint.setColor(FRONT_FONT_COLOR);
                paint.setTextSize(1 + tsize);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);

                canvas.drawText(s, x-1, y-1, paint);
                canvas.drawText(s, x, y-1, paint);
                canvas.drawText(s, x+1, y, paint);
                canvas.drawText(s, x, y+1, paint);

                paint.setColor(FONT_COLOR);
                paint.setTextSize(tsize);
                canvas.drawText(s, x, y, paint);
            } else {
                vector.remove(i);
            }
        }

        canvas.restore();

        // Restores the colour, size, flags and typeface saved above, so other drawing with this
        // Paint is unchanged.
        paint.setColor(oldColor);
        paint.setTextSize(oldTextSize);
        paint.setFlags(oldFlags);
        paint.setTypeface(mOldFont);
    }

    class Point {
        int x, y, count, score, curTextSize;
        long t;

        Point(int x, int y, int count, int score, long t) {
            this.x = x;
            this.y = y;
            this.t = t;
            this.count = count;
            this.score = score;
            this.curTextSize = MIN_TEXT_SIZE;
        }
    }
}
