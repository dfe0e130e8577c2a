/*
 * Shows the choices of a #select as centred buttons. makeSelect stores the options and shows the
 * view. onDraw and onTouchEvent both place each button with the same canvas layout from top(i),
 * mapping between view and canvas through the letterbox offset and magnification. A tap on an
 * enabled button hides the view and passes its index to the script.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The options of a #select, drawn over the scene as a column of buttons; disabled ones are grey
 * and take no tap.
 */
public class TSelect extends View {
    /**
     * Sizes are in canvas pixels and are scaled by magnification when drawn.
     */
    private static final int ButtonWidth = 560, ButtonHeight = 48, Gap = 16;
    private Avg avg;
    private TScript.Select[] select;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TSelect(Context context) {
        super(context);
        avg = (Avg) context;
        avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setVisibility(INVISIBLE);
    }

    public void makeSelect(TScript.Select[] select) {
        this.select = select;
        setVisibility(VISIBLE);
        invalidate();
    }

    public boolean getVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * The top of option i in canvas coordinates.
     */
    private int top(int i) {
        // The column is centred vertically: with 3 options the column is 3 * 64 - 16 = 176 high,
        // so on a 480-high canvas the tops are 152, 216 and 280.
        int height = select.length * (ButtonHeight + Gap) - Gap;
        return (avg.tScreenStatus.canvasHeight - height) / 2 + i * (ButtonHeight + Gap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (select == null)
            return;
        TScreenStatus s = avg.tScreenStatus;
        canvas.save();
        // Maps canvas coordinates onto the letterboxed surface, the same transform onTouchEvent
        // undoes.
        canvas.translate(s.left, s.top);
        canvas.scale(s.magnification, s.magnification);
        int left = (s.canvasWidth - ButtonWidth) / 2;
        paint.setTypeface(avg.typeface);
        paint.setTextSize(24);
        for (int i = 0; i < select.length; i++) {
            paint.setColor(select[i].enabled ? 0xcc203080 : 0xcc505050);
            canvas.drawRect(left, top(i), left + ButtonWidth, top(i) + ButtonHeight, paint);
            paint.setColor(select[i].enabled ? Color.WHITE : Color.LTGRAY);
            // The 33-pixel offset puts the 24-pixel text's baseline inside the 48-pixel button.
            canvas.drawText(select[i].caption, left + 16, top(i) + 33, paint);
        }
        canvas.restore();
    }

    /**
     * A tap on an enabled option hides the options and chooses it; while the window is hidden, the
     * tap goes on to bring it back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first touch-down is handled; moves and releases are not.
        if (!getVisible() || avg.isMesOffFlag() || event.getAction() != MotionEvent.ACTION_DOWN)
            return false;
        TScreenStatus s = avg.tScreenStatus;
        // Reverses the transform in onDraw to turn view pixels into canvas coordinates.
        float x = (event.getX() - s.left) / s.magnification;
        float y = (event.getY() - s.top) / s.magnification;
        for (int i = 0; i < select.length; i++) {
            // Matches the horizontal centring in onDraw: x must be within ButtonWidth / 2 of the
            // canvas centre.
            if (select[i].enabled && Math.abs(x - s.canvasWidth / 2) <= ButtonWidth / 2
                    && y >= top(i) && y < top(i) + ButtonHeight) {
                // The view is hidden before the choice is passed on, so it does not take a second
                // tap.
                setVisibility(INVISIBLE);
                avg.tScript.decidedSelectMenu(i);
                return true;
            }
        }
        // Returning false leaves the touch to other handlers.
        return false;
    }
}
