/*
 * Shows a full-screen map picture: start loads it and switches the game to phase 20, and end drops
 * it and returns to phase 10.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * #map0 and #map1: shows img/mapN.img until a tap.
 */
public class TMap {
    private Avg avg;
    private Bitmap image;

    public TMap(Context context) {
        avg = (Avg) context;
    }

    public void start(int no) {
        image = avg.tstorage.loadImage("map" + no);
        avg.setPhase(20);
    }

    public void end() {
        image = null;
        avg.setPhase(10);
    }

    public void render(Canvas canvas) {
        // Draws nothing before start, after end, or when loadImage found no picture; otherwise it
        // stretches the picture over the whole canvas.
        if (image != null)
            canvas.drawBitmap(image, null, new Rect(0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight), null);
    }
}
