/*
 * Draws the title screen in phase 1 and hit-tests its buttons, laying them out in canvas
 * coordinates from the same button method in both cases. Whether Continue appears depends on slot
 * 0's save file and is checked on every call, so a save made later shows up without any refresh.
 * The purchase dialog holds the game in phase 25 until it closes, and then returns to phase 10.
 */
package net.torrario.avg.mml_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The title screen, with Start and, when slot 0 holds a save, Continue; and the purchase dialog.
 */
public class TTitleMenu {
    /**
     * Sizes and positions are in canvas pixels.
     */
    private static final int ButtonWidth = 240, ButtonHeight = 50, ButtonTop = 280, Gap = 20;
    private static final String[] Captions = {"Start", "Continue"};
    private Avg avg;
    private Bitmap image;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TTitleMenu(Context context) {
        avg = (Avg) context;
        image = avg.tstorage.loadImage("title");
    }

    private int buttonCount() {
        // Continue appears only while a save file exists for slot 0.
        return avg.tSaveLoad.exists(0) ? 2 : 1;
    }

    private Rect button(int i) {
        int left = (avg.tScreenStatus.canvasWidth - ButtonWidth) / 2;
        // Buttons stack downwards from ButtonTop: button 1 starts at 280 + 70 = 350 and ends at
        // 400.
        int top = ButtonTop + i * (ButtonHeight + Gap);
        return new Rect(left, top, left + ButtonWidth, top + ButtonHeight);
    }

    /**
     * The button at canvas point x, y: 0 Start, 1 Continue, -1 none.
     */
    public int getButton(int x, int y) {
        // x and y must already be in canvas coordinates; a point on a Continue button that is not
        // shown returns -1.
        for (int i = 0; i < buttonCount(); i++)
            if (button(i).contains(x, y))
                return i;
        return -1;
    }

    public void render(Canvas canvas) {
        // Outside phase 1 nothing is drawn, so the caller can call this every frame.
        if (avg.getPhase() != 1)
            return;
        if (image != null)
            canvas.drawBitmap(image, null, new Rect(0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight), null);
        paint.setTypeface(avg.typeface);
        paint.setTextSize(28);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < buttonCount(); i++) {
            Rect r = button(i);
            paint.setColor(0xff203080);
            canvas.drawRect(r, paint);
            paint.setColor(Color.WHITE);
            // The 10-pixel offset moves the baseline down so the 28-pixel caption sits roughly
            // centred in the button.
            canvas.drawText(Captions[i], r.centerX(), r.centerY() + 10, paint);
        }
    }

    /**
     * Offers the purchase; Buy asks the store again. The script waits until the dialog closes.
     */
    public void showPurchaseDialog() {
        // The phase is set before the dialog shows, so the script stays paused while it is open.
        avg.setPhase(25);
        new AlertDialog.Builder(avg)
                .setMessage("Buy the full game?")
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the purchase call, the game runs its authentication again.
                        StoreBilling.purchase();
                        avg.avgAuthentication();
                    }
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss listener runs however the dialog closes, with Buy, with
                        // Cancel or with back, so the script always resumes in phase 10.
                        avg.setPhase(10);
                    }
                })
                .show();
    }
}
