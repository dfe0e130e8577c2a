/*
 * Runs a tap-to-choose map. Setup goes through initialize, setBG, setItem and the enable, disable
 * and window setters, then start, which puts Avg in phase 21. While active, render draws the
 * background stretched to the canvas and each item at its point. Avg sends taps in phase 21 to
 * tap, which picks the first enabled item in index order whose rectangle holds the point.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Map;
import java.util.TreeMap;

/**
 * A map of items over a background. A tap on an enabled item keeps its index in local flag 0,
 * jumps to its label when it has one, and the script goes on.
 */
public class TGeneralMap {
    private Avg avg;
    private Bitmap bg;
    /**
     * The TreeMap keeps ascending index order for both drawing and hit testing. Where items
     * overlap, the highest index is drawn on top but the lowest index wins the tap.
     */
    private Map<Integer, Item> items = new TreeMap<Integer, Item>();
    private boolean active;
    private Paint disabledPaint = new Paint();

    private class Item {
        Bitmap image;
        int x, y, width, height;
        String label;
        boolean enabled = true;
    }

    public TGeneralMap(Context context) {
        avg = (Avg) context;
        // Alpha 80 out of 255 draws disabled items faint.
        disabledPaint.setAlpha(80);
    }

    /**
     * Clears the items and deactivates the map, so a new map starts empty. If setBG is not called,
     * bg stays null and no background is drawn.
     */
    public void initialize() {
        bg = null;
        items.clear();
        active = false;
    }

    public void setBG(String file) {
        bg = avg.tstorage.loadImage(file);
    }

    /**
     * The tap area is the image's size until setWindow.
     */
    public void setItem(int index, String file, int x, int y, String label) {
        Item item = new Item();
        item.image = avg.tstorage.loadImage(file);
        item.x = x;
        item.y = y;
        // If the image fails to load, width and height stay 0. The empty Rect then contains no
        // point, so the item cannot be tapped until setWindow gives it a size.
        if (item.image != null) {
            item.width = item.image.getWidth();
            item.height = item.image.getHeight();
        }
        item.label = label;
        // Reusing an index replaces the earlier item, which comes back enabled.
        items.put(index, item);
    }

    public void setDisabled(int index) {
        if (items.containsKey(index))
            items.get(index).enabled = false;
    }

    public void setEnabled(int index) {
        if (items.containsKey(index))
            items.get(index).enabled = true;
    }

    public void setWindow(int index, int width, int height) {
        if (items.containsKey(index)) {
            items.get(index).width = width;
            items.get(index).height = height;
        }
    }

    public void start() {
        active = true;
        avg.setPhase(21);
    }

    /**
     * A tap at canvas point x, y; one beside every enabled item does nothing.
     */
    public void tap(int x, int y) {
        for (Map.Entry<Integer, Item> e : items.entrySet()) {
            Item item = e.getValue();
            // Rect excludes its right and bottom edges: an item at x 100 with width 50 takes taps
            // from 100 to 149. Avg.tap has already turned x and y into canvas coordinates.
            if (item.enabled && new Rect(item.x, item.y, item.x + item.width, item.y + item.height).contains(x, y)) {
                active = false;
                // A tap on item 3 sets local flag 0 to 3.
                avg.localdata.flags.setLocalFlag(0, e.getKey());
                if (item.label != null)
                    avg.tScript.gotoLabelorFile(item.label);
                // The script resumes at the label when the item has one, otherwise where it
                // stopped.
                avg.setPhase(10);
                return;
            }
        }
    }

    public void render(Canvas canvas) {
        // Draws nothing before start or after a tap has ended the map.
        if (!active)
            return;
        if (bg != null)
            canvas.drawBitmap(bg, null, new Rect(0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight), null);
        for (Item item : items.values())
            if (item.image != null)
                canvas.drawBitmap(item.image, item.x, item.y, item.enabled ? null : disabledPaint);
    }
}
