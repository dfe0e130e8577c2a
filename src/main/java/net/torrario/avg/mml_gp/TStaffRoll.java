/*
 * Runs the staff roll. start loads the lines, sets the colour and the duration, and switches to
 * phase 22. render draws the lines over black at a height that follows elapsed time, and isEnd
 * reports and records when the time has passed.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolls the staff text (staff.txt) up the screen over the given time.
 */
public class TStaffRoll {
    private static final int LineHeight = 36;
    private Avg avg;
    private List<String> lines = new ArrayList<String>();
    private long startTime;
    private int time;
    private boolean running;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TStaffRoll(Context context) {
        avg = (Avg) context;
    }

    public void start(int color, int time) {
        List<String> staff = avg.tstorage.loadScript("staff.txt");
        // A missing staff.txt gives an empty roll that still lasts the given time.
        lines = staff == null ? new ArrayList<String>() : staff;
        paint.setColor(color);
        this.time = time;
        startTime = avg.currentTime;
        running = true;
        avg.setPhase(22);
    }

    /**
     * True, and the roll stops, once its time is over.
     */
    public boolean isEnd() {
        if (running && avg.currentTime - startTime >= time)
            running = false;
        return !running;
    }

    public void render(Canvas canvas) {
        if (!running)
            return;
        int height = avg.tScreenStatus.canvasHeight;
        // Progress is clamped at 1, so the roll holds its final position if render is still called
        // after the time is over.
        float progress = Math.min(1f, (float) (avg.currentTime - startTime) / time);
        // The text travels the screen height plus its own height. With a height of 480 and 10
        // lines, the first baseline starts at 516, just below the bottom, and the last ends at
        // -324 + 9 * 36 = 0, the top edge.
        float y = height - progress * (height + lines.size() * LineHeight) + LineHeight;
        canvas.drawColor(Color.BLACK);
        paint.setTypeface(avg.typeface);
        paint.setTextSize(24);
        paint.setTextAlign(Paint.Align.CENTER);
        for (String line : lines) {
            canvas.drawText(line, avg.tScreenStatus.canvasWidth / 2, y, paint);
            y += LineHeight;
        }
    }
}
