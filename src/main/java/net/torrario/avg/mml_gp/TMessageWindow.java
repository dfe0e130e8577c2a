/*
 * Holds the current message and types it out over time. setString and addString set the text, and
 * render, called every frame, moves shown forward by elapsed time and drives any fade. onDraw maps
 * canvas coordinates onto the view with the shake offset and fade alpha, then draws through
 * drawWindow, which TMessage also calls to draw onto a screen picture. The window modes draw a
 * frame, an optional face and a speaker line, and the novel modes dim the whole canvas.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The message window. Modes: 0 window, 2 window2, 1 novel, 3 to 5 novel1 to novel3; the novel
 * modes cover the screen, and 1 and 4 add each message to the text already shown. A first line
 * in 【】 is the speaker, shown above the text in the window modes.
 */
public class TMessageWindow extends View {
    private static final int DefaultFontSize = 24;
    private static final int CharTime = 30;
    private static final int FadeTime = 300;
    private static final int WindowHeight = 150;
    private static final int Margin = 24;
    private Avg avg;
    private int mode;
    private int fontSize = DefaultFontSize;
    private String text = "";
    /**
     * from is where typing began and shown is how many characters are visible; shown runs from
     * from up to text.length().
     */
    private int from, shown;
    private long startTime;
    /**
     * keyWait shows the yellow marker only once the text is typed out, and keyWaitEx shows it at
     * any time.
     */
    private boolean keyWait, keyWaitEx;
    private Bitmap face;
    private int faceX, faceY;
    /**
     * When false, the face sits at the bottom left and pushes the text to the right; when true, it
     * is drawn at faceX, faceY.
     */
    private boolean facePlaced;
    private Bitmap frame;
    /**
     * Starts at -1 so the first draw in a window mode loads the frame image.
     */
    private int frameNo = -1;
    private int offsetX, offsetY;
    private boolean fading, fadeIn;
    private long fadeStart;
    private int alpha = 255;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TMessageWindow(Context context) {
        super(context);
        avg = (Avg) context;
        avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setVisibility(INVISIBLE);
    }

    public int getMode() {
        return mode;
    }

    /**
     * A new mode starts with an empty window.
     */
    public void setMode(int mode) {
        if (this.mode != mode)
            clearString();
        this.mode = mode;
    }

    public boolean isWindowMode() {
        return mode == 0 || mode == 2;
    }

    public int getWindowLineCount() {
        return isWindowMode() ? 3 : 12;
    }

    public void setFaceWindow(String name) {
        // "clear" removes the face, and a name whose image is missing also leaves no face.
        face = "clear".equals(name) ? null : avg.tstorage.loadImage(name);
        facePlaced = false;
        invalidate();
    }

    public void setFaceWindow(String name, int x, int y) {
        setFaceWindow(name);
        // Script coordinates are scaled into canvas pixels.
        faceX = (int) (x * avg.tScreenStatus.canvasScale);
        faceY = (int) (y * avg.tScreenStatus.canvasScale);
        facePlaced = true;
    }

    public void setVisible(boolean visible) {
        // Cancels any fade under way and shows the window fully opaque.
        fading = false;
        alpha = 255;
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Fades the window in or out over FadeTime.
     */
    public void fadeVisible(boolean visible) {
        setVisibility(VISIBLE);
        fading = true;
        fadeIn = visible;
        fadeStart = avg.currentTime;
    }

    public void clearString() {
        text = "";
        from = shown = 0;
        invalidate();
    }

    public void setCR() {
        text += "\n";
        // The newline is shown at once, and typing of the next text starts after it.
        from = shown = text.length();
    }

    public void setString(String message) {
        // In the appending modes, with text "AB" and message "CD", this calls addString("ABCD",
        // 2), so only "CD" is typed out.
        if (mode == 1 || mode == 4)
            addString(text + message, text.length());
        else
            addString(message, 0);
    }

    /**
     * Shows message, typing it out from index from.
     */
    public void addString(String message, int from) {
        text = message;
        // A from beyond the message is clamped, so the message counts as already typed.
        this.from = shown = Math.min(from, message.length());
        startTime = avg.currentTime;
        setVisible(true);
    }

    public String getText() {
        return text;
    }

    public boolean isTyped() {
        return shown >= text.length();
    }

    public void finishTyping() {
        shown = text.length();
        invalidate();
    }

    public void setKeyWait(boolean keyWait) {
        this.keyWait = keyWait;
        invalidate();
    }

    public void setKeyWaitEx(boolean keyWaitEx) {
        this.keyWaitEx = keyWaitEx;
        invalidate();
    }

    /**
     * 0 is the default size.
     */
    public void setFontSize(int size) {
        fontSize = size == 0 ? DefaultFontSize : size;
        invalidate();
    }

    /**
     * Runs every frame: moves the typing on and draws at the given shake offset.
     */
    public void render(int x, int y) {
        // The view is redrawn only while something changes: the shake offset, the typing, or a
        // fade.
        if (x != offsetX || y != offsetY || !isTyped() || fading)
            invalidate();
        offsetX = x;
        offsetY = y;
        if (!isTyped())
            shown = Math.min(text.length(), from + (int) ((avg.currentTime - startTime) / CharTime));
        if (fading) {
            // Halfway through, at 150 ms, a is 127, so the alpha is 127 on a fade in and 128 on a
            // fade out.
            int a = (int) Math.min(255, 255 * (avg.currentTime - fadeStart) / FadeTime);
            alpha = fadeIn ? a : 255 - a;
            if (a == 255) {
                fading = false;
                // At the end of a fade out the window is hidden; at the end of a fade in it stays
                // visible.
                setVisibility(fadeIn ? VISIBLE : INVISIBLE);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TScreenStatus s = avg.tScreenStatus;
        canvas.save();
        // The shake offset is in canvas units, so it is scaled by magnification like the rest of
        // the window.
        canvas.translate(s.left + offsetX * s.magnification, s.top + offsetY * s.magnification);
        canvas.scale(s.magnification, s.magnification);
        // Everything in drawWindow is composited with the fade alpha. The two restore calls match
        // this layer and the earlier save.
        canvas.saveLayerAlpha(0, 0, s.canvasWidth, s.canvasHeight, alpha);
        drawWindow(canvas);
        canvas.restore();
        canvas.restore();
    }

    /**
     * Draws the window in canvas coordinates.
     */
    public void drawWindow(Canvas canvas) {
        int width = avg.tScreenStatus.canvasWidth;
        int height = avg.tScreenStatus.canvasHeight;
        // Only the typed part of the text is drawn.
        String body = text.substring(0, shown);
        int x = Margin, y = Margin;
        paint.setTypeface(avg.typeface);
        paint.setTextSize(fontSize);
        if (isWindowMode()) {
            int top = height - WindowHeight;
            // The frame bitmap is reloaded only when the script's frame number differs from the
            // one last loaded.
            if (frameNo != avg.localdata.script.getFrameImage()) {
                frameNo = avg.localdata.script.getFrameImage();
                frame = avg.tstorage.loadImage("frame" + frameNo);
            }
            if (frame != null)
                canvas.drawBitmap(frame, null, new Rect(0, top, width, height), null);
            if (face != null) {
                if (facePlaced)
                    canvas.drawBitmap(face, faceX, faceY, null);
                else {
                    canvas.drawBitmap(face, Margin, height - face.getHeight(), null);
                    x += face.getWidth() + Margin;
                }
            }
            y = top + Margin;
            // The speaker line is found in the full text, so the name shows in yellow even before
            // it has been typed.
            if (text.startsWith("\u3010")) {
                int end = text.indexOf('\n');
                String speaker = end < 0 ? text : text.substring(0, end);
                paint.setColor(Color.YELLOW);
                canvas.drawText(speaker, x, y + fontSize, paint);
                // Removes the speaker and its newline from the typed part. With text "【A】\nHi" and
                // shown 5, body becomes "H"; before the newline is typed it is empty.
                body = body.length() > speaker.length() ? body.substring(speaker.length() + 1) : "";
                y += fontSize + 6;
            }
        } else
            canvas.drawColor(0x99000000);
        paint.setColor(Color.WHITE);
        drawLines(canvas, body, x, y, width - Margin);
        if ((keyWait && isTyped()) || keyWaitEx) {
            paint.setColor(Color.YELLOW);
            canvas.drawRect(width - Margin - 12, height - Margin - 12, width - Margin, height - Margin, paint);
        }
    }

    /**
     * Draws text from x, y, breaking lines at '\n' and at right.
     */
    private void drawLines(Canvas canvas, String body, int x, int y, int right) {
        // The limit -1 keeps trailing empty strings, so a text ending in "\n", as after setCR,
        // still moves down a line.
        for (String line : body.split("\n", -1)) {
            int start = 0;
            do {
                // breakText counts how many characters from start fit into the width right - x.
                int end = start + paint.breakText(line, start, line.length(), true, right - x, null);
                // If not even one character fits, one is taken anyway so the loop always moves
                // forward.
                if (end == start && end < line.length())
                    end++;
                // Every drawn line, including an empty one, moves the baseline down by fontSize +
                // 6.
                y += fontSize + 6;
                canvas.drawText(line, start, end, x, y, paint);
                start = end;
            } while (start < line.length());
        }
    }
}
