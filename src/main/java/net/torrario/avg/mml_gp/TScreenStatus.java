package net.torrario.avg.mml_gp;

/**
 * Screen sizes. The canvas is the game's drawing size and canvasScale its pixels per script unit.
 * The surface is where the canvas shows in the view, letterboxed at left/top, and magnification
 * is surface pixels per canvas pixel.
 */
public class TScreenStatus {
    public int canvasWidth, canvasHeight;
    public int left, top;
    public int surfaceWidth, surfaceHeight;
    public float canvasScale;
    public float magnification;

    public void setSize(Settings settings, int viewWidth, int viewHeight) {
        canvasWidth = settings.canvasWidth;
        canvasHeight = settings.canvasHeight;
        canvasScale = (float) canvasWidth / settings.scriptWidth;
        magnification = Math.min((float) viewWidth / canvasWidth, (float) viewHeight / canvasHeight);
        surfaceWidth = (int) (canvasWidth * magnification);
        surfaceHeight = (int) (canvasHeight * magnification);
        left = (viewWidth - surfaceWidth) / 2;
        top = (viewHeight - surfaceHeight) / 2;
    }
}
