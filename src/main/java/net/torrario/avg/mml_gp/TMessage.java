package net.torrario.avg.mml_gp;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Runs the message phase: the window types the text out, then a tap, skip or auto moves on.
 */
public class TMessage {
    private static final long AutoWait = 2000;
    public TMessageWindow meswin;
    private Avg avg;
    private boolean wait;
    private long typedTime;

    public TMessage(Context context) {
        avg = (Avg) context;
        meswin = new TMessageWindow(context);
    }

    /**
     * Shows the text just set in the window. With wait, it holds for a tap once typed out;
     * without, the script goes on once it is typed out.
     */
    public void startMessage(boolean wait) {
        this.wait = wait;
        typedTime = -1;
        avg.setPhase(11);
    }

    /**
     * Runs every frame of the message phase.
     */
    public void tick(long t) {
        if (avg.isSkip())
            meswin.finishTyping();
        if (!meswin.isTyped())
            return;
        if (!wait) {
            avg.setPhase(10);
            return;
        }
        if (typedTime < 0)
            typedTime = t;
        if (avg.isSkip() || (avg.isAuto() && t - typedTime >= AutoWait))
            next();
    }

    /**
     * A tap shows the whole text at once, or, once it is shown, moves on.
     */
    public void tap() {
        if (!meswin.isTyped())
            meswin.finishTyping();
        else if (wait)
            next();
    }

    private void next() {
        meswin.setKeyWait(false);
        avg.tScript.flashDelay();
        avg.setPhase(10);
    }

    /**
     * Draws the message window onto a picture of the screen, scaled to its width.
     */
    public void renderMessageView(Canvas canvas) {
        if (meswin.getVisibility() != View.VISIBLE)
            return;
        float scale = (float) canvas.getWidth() / avg.tScreenStatus.canvasWidth;
        canvas.save();
        canvas.scale(scale, scale);
        meswin.drawWindow(canvas);
        canvas.restore();
    }
}
