/*
 * Draws debug text over the whole activity. The constructor stacks the view above the views added
 * before it, and onDraw prints debugString, then debugStatusText, one line for each newline. A
 * change to the strings shows only when the view is next drawn.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the last wipe note and the layer list; created only in debug.
 */
public class TDebug extends View {
    public String debugString = "";
    public String debugStatusText = "";
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TDebug(Context context) {
        super(context);
        ((Avg) context).addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        paint.setColor(Color.YELLOW);
        paint.setTextSize(12);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first baseline sits at 12, the text size, so the top line is not cut off. Each later
        // line is 14 lower: three lines land at 12, 26 and 40.
        int y = 12;
        for (String line : (debugString + "\n" + debugStatusText).split("\n")) {
            canvas.drawText(line, 0, y, paint);
            y += 14;
        }
    }
}
