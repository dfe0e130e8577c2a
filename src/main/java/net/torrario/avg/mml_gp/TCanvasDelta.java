/*
 * Maintains the game's full-screen layered picture: named image layers in layerMap are sorted by
 * their order value and composited in onDraw into an off-screen bitmap of canvas size, which is
 * then scaled onto the surface rectangle of the screen. tick() is the per-frame driver: it
 * advances layer animations, steps any active screen transition and redraws the message window at
 * its shake offset. A transition started by setWipe snapshots the last composited frame into an
 * overlay view above this one and fades it out, either as a whole or pixel by pixel following a
 * grayscale rule image. The class also builds JPEG screenshots and thumbnails from the composited
 * frame plus the message and tSelect views, and owns an overlay for skip and auto icons.
 * initialize() must run before tick, onDraw or any layer call, because it creates the bitmaps, the
 * layer map and the transition state.
 */
package net.torrario.avg.mml_gp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class TCanvasDelta extends View {
    /**
     * Off-screen frame at canvas resolution. Every onDraw erases it to opaque black and redraws
     * all layers into it, so it always holds the last composited frame; setWipe and the screenshot
     * methods read it.
     */
    public Bitmap backImage;

    private Canvas backCanvas;
    /**
     * Wraps backImage with bounds set to the surface rectangle, so drawing it scales the
     * canvas-size frame onto the screen area.
     */
    private BitmapDrawable backDrawable = null;

    /**
     * Layers by name. In the animation and delete methods the name "allchar" selects every layer
     * flagged as a character instead of a layer of that name.
     */
    public Map<String, TImageDelta> layerMap;
    /**
     * Layer names sorted by ascending order value, so lower values are drawn first and end up
     * behind. Null means stale: each method that adds, removes or reorders a layer sets it to
     * null, and onDraw rebuilds it.
     */
    public List<String> layerOrder;

    private static final int LayerLevelBG = 0;
    private static final int LayerLevelEV = 6;
    private static final int LayerLevelCount = 8;

    /**
     * Base thumbnail height in pixels before magnification; see makeThumbnail.
     */
    private static final int ThumbnailHeight = 72;

    /**
     * Number of steps in a mask wipe. Mask values run from 0 to 127, and a cell is fully cleared
     * once the step count exceeds its value by 16, so 127 + 16 = 143 steps clear every cell by the
     * end.
     */
    private static final int WipeMaskCountMax = 143;
    /**
     * Alpha drop per step past a cell's threshold: 15 steps past leave alpha 15, and the 16th step
     * clears the cell.
     */
    private static final int WipeMaskCountPitch = 16;

    private TWipe tWipe;

    private WipeView wipeView;

    /**
     * Offset source for the message window; tick asks it for the current displacement while it is
     * active.
     */
    private TShake tShakeMessage = new TShake();

    private Avg avg;

    /**
     * Adds itself to the activity as a full-screen view before creating the WipeView, so the wipe
     * overlay, added later, is drawn on top of the composited frame. The context must be the Avg
     * activity.
     */
    @SuppressLint("ClickableViewAccessibility")
    public TCanvasDelta(Context context) {
        super(context);
        avg = (Avg)context;

        avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this.setVisibility(View.VISIBLE);

        wipeView = new WipeView(avg);
    }

    /**
     * Sizes everything from avg.tScreenStatus, so that object must already hold the final canvas
     * and surface dimensions. layerMap has to exist before clearLayers, which iterates it, and the
     * wipe overlay allocates its snapshot bitmap at the same canvas size.
     */
    @SuppressWarnings("deprecation")
	public void initialize(){
        backImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
        backCanvas = new Canvas(backImage);
        backDrawable = new BitmapDrawable(backImage);
        backDrawable.setAntiAlias(true);
        backDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top,
                avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
                avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
        // A wipe started before the first onDraw snapshots this black frame.
        backImage.eraseColor(0xFF000000);

        layerMap = new HashMap<>();
        clearLayers();

        tWipe = new TWipe();
        tWipe.initialize();

        wipeView.initialize();

        debugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        debugTextPaint.setTextSize(debugFontSize);
        debugTextPaint.setColor(Color.WHITE);
        debugTextPaint.setTypeface(avg.typeface);

        debugTextPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        debugTextPaint2.setTextSize(debugFontSize);
        debugTextPaint2.setColor(Color.BLACK);
        debugTextPaint2.setAntiAlias(true);
        debugTextPaint2.setStrokeWidth(5);
        debugTextPaint2.setAlpha(160);
        debugTextPaint2.setTypeface(avg.typeface);
        debugTextPaint2.setStyle(Paint.Style.STROKE);

    }

    /**
     * Called once per frame, with avg.currentTime as the clock. This view is invalidated only when
     * a layer reports a change, so a static scene is not recomposited; the wipe overlay and the
     * message window are refreshed separately.
     */
    public void tick(){
        long t = avg.currentTime;

        Set<String> keys = layerMap.keySet();
        for(String key : keys){
            TImageDelta dc = layerMap.get(key);
            if(dc.tick(t)){
                invalidate();
            }
        }
        // Fade: the snapshot's opacity falls linearly from 255 to 0 over the wipe time. For a 1000
        // ms wipe at 250 ms in, 255 - 255*250/1000 = 255 - 63 = 192, using integer division. A
        // wipe of length 0 never satisfies t < endTime, so it ends on the first tick that isTime
        // passes and never divides by zero.
        if(tWipe.mode == TWipe.WipeFade) {
            if(tWipe.isTime()) {
                if(t < tWipe.endTime) {
                    long totalTime = (tWipe.endTime-tWipe.startTime);
                    int opacity = Math.round(255 - 255 * (t - tWipe.startTime) / totalTime);
                    wipeView.setOpacity(opacity);
                } else {
                    // Ending drops the pixel buffers and hides the overlay but keeps its bitmap
                    // for the next wipe.
                    wipeView.destroy();
                    tWipe.mode = TWipe.WipeNone;
                }
                wipeView.invalidate();
            }
        } else if(tWipe.mode == TWipe.WipeMask) {
            // Mask: the step count grows from 0 to WipeMaskCountMax over the wipe, so 500 ms into
            // a 1000 ms wipe gives 143*500/1000 = 71. renderMask skips cells that earlier steps
            // already cleared.
            if(tWipe.isTime()) {
                if(t < tWipe.endTime) {
                    long totalTime = (tWipe.endTime-tWipe.startTime);
                    int maskCount = Math.round(WipeMaskCountMax * (t - tWipe.startTime) / totalTime);
                    wipeView.renderMask(maskCount);
                } else {
                    wipeView.destroy();
                    tWipe.mode = TWipe.WipeNone;
                }
                wipeView.invalidate();
            }
        }

        // Unless messages are turned off, the message window is redrawn every frame, at the shake
        // offset while a shake runs and at the origin otherwise. The tSelect view is also redrawn
        // while it is visible.
        if(!avg.isMesOffFlag()) {
            int x = 0;
            int y = 0;
            if(tShakeMessage.isAction()) {
                TPoint pt = tShakeMessage.get(t);
                x = pt.x;
                y = pt.y;
            } else {
                x = 0;
                y = 0;
            }
            avg.tMessage.meswin.render(x, y);
            if(avg.tSelect.getVisible()) {
                avg.tSelect.invalidate();
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // backImage is null until initialize runs, so a draw that arrives earlier is skipped.
        try {
            backImage.eraseColor(0xFF000000);
        } catch(NullPointerException e) {
            return;
        }
        // Rebuilds the draw order after any change. Keys are collected and exchange-sorted by
        // ascending getOrder(), so orders 5, 0 and 3 draw as 0, 3, 5. Layers with equal order have
        // no fixed relative position, since HashMap iteration order is unspecified.
        if(layerOrder == null) {
            layerOrder = new ArrayList<String>();

            Set<String> keys = layerMap.keySet();
            for(String key : keys) {
                layerOrder.add(key);
            }

            for(int i=0;i<layerOrder.size()-1;i++){
                for(int j=i+1;j<layerOrder.size();j++){
                    String keyi = layerOrder.get(i);
                    String keyj = layerOrder.get(j);
                    if(layerMap.get(keyi).getOrder() > layerMap.get(keyj).getOrder()) {
                        layerOrder.set(i,keyj);
                        layerOrder.set(j,keyi);
                    }
                }
            }
        }

        // Collects one line per layer, the name followed by the layer's debug text, for the debug
        // overlay.
        String dstr = "";
        for(String key : layerOrder) {
            dstr += key + ":";
            TImageDelta dc = layerMap.get(key);
            if(dc!=null) {
                dc.render(backCanvas);
                dstr += dc.getDebugString();
            }
            dstr += "\n";
        }

        // ネガ
        if(avg.localdata.script.getNegative()) {
            // Inverts each color channel in place and keeps alpha. For 0xFF204060: red
            // 0xFF0000-0x200000 = 0xDF0000, green 0xFF00-0x4000 = 0xBF00, blue 0xFF-0x60 = 0x9F,
            // giving 0xFFDFBF9F. Subtracting each masked field separately avoids carries between
            // channels.
            int[] pixels;
            int width = backImage.getWidth();
            int height = backImage.getHeight();
            int pixel;
            int r,g,b;
            pixels = new int[width * height];
            backImage.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int n = 0; n < width * height; n++) {
                pixel = pixels[n];
                r = 0xFF0000 - (pixel & 0xFF0000);
                g = 0x00FF00 - (pixel & 0x00FF00);
                b = 0x0000FF - (pixel & 0x0000FF);
                pixel = pixel & 0xFF000000;
                pixel |= r | g | b;
                pixels[n] = pixel;
            }
            backImage.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        // The title menu, maps and staff roll are drawn over the layers in this order, after the
        // inversion, so they are never shown inverted.
        avg.ttitlemenu.render(backCanvas);

        avg.tMap.render(backCanvas);
        avg.tGeneralMap.render(backCanvas);
        avg.tStaffRoll.render(backCanvas);

        // Scales the canvas-size frame to the surface rectangle set in initialize.
        backDrawable.draw(canvas);

        //以下デバッグ用？
        if(avg.tDebug != null) {
            avg.tDebug.debugStatusText = dstr;
        }
    }

    private static final int debugFontSize = 12;
    private Paint debugTextPaint;
    private Paint debugTextPaint2;

    /**
     * Stored in the script's local data, which onDraw reads every frame. Nothing here invalidates
     * the view, so the change appears on the next redraw.
     */
    public void setNegative(boolean neg) {
        avg.localdata.script.setNegative(neg);
    }

    /**
     * The arguments go straight to TShake.set with t as the start time; tick later queries it with
     * avg.currentTime.
     */
    public void startMessageWindowShake(int vertical, int horizontal, int vinterval, int hinterval, int repeat, long t) {
        tShakeMessage.set(vertical, horizontal, vinterval, hinterval, repeat, t);
    }

    public void stopMessageWindowShake() {
        tShakeMessage.clear();
    }

    public boolean isMessageWindowShake() {
        return tShakeMessage.isAction();
    }

    /**
     * Snapshots the last composited frame into the overlay at full opacity, so the screen keeps
     * showing it while callers change layers underneath; the overlay then reveals the new frame
     * over time ms. Because onDraw erases backImage to opaque black, the snapshot fully covers
     * pixels left transparent by an earlier mask wipe. With effects off or while skipping, the
     * wipe becomes a fade of length 0, which ends on the second tick.
     */
    public void setWipe(String maskName, int time) {
        wipeView.setImage(backImage);
        wipeView.setOpacity(255);
        wipeView.setVisibility(View.VISIBLE);
        if (avg.globaldata.environment.getEffectMode() && !avg.getSkipFlag()) {
            if ("fade".equals(maskName)) {
                tWipe.mode = TWipe.WipeFade;
            } else {
                tWipe.mode = TWipe.WipeMask;
                // Any name other than "fade" is loaded as a rule image. makePixels must come after
                // setImage so that it copies the new snapshot.
                wipeView.setMask(maskName);
                wipeView.makePixels();
            }
        } else {
            time = 0;
            tWipe.mode = TWipe.WipeFade;
        }
        // This only arms the timing; TWipe.isTime takes the real start time on a later tick.
        tWipe.setTime(time);
        invalidate();
        wipeView.invalidate();
    }
    /**
     * True from setWipe until tick ends the transition, including the held tick before it starts.
     */
    public boolean isWipe() {
        return tWipe.mode != TWipe.WipeNone;
    }

    /**
     * Frees each layer's image before dropping all layers; layerMap must already exist.
     */
    public void clearLayers() {
        Set<String> keys = layerMap.keySet();
        for(String key : keys){
            TImageDelta dc = layerMap.get(key);
            dc.imageRecycle();
        }
        layerMap.clear();
        layerOrder = null;
    }

    /**
     * Places a layer that is not flagged as a character.
     */
    public void setLayer(String layerName, String fileName, int x, int y, float scale, int opacity, int order) {
        setLayer(layerName, fileName, x, y, scale, opacity, order, false);
    }
    /**
     * Creates the layer on first use, otherwise reuses it and overwrites all its properties, so a
     * repeated call replaces the image and position rather than adding a second layer. The layer
     * is always made visible, and the draw order is marked stale.
     */
    public void setLayer(String layerName, String fileName, int x, int y, float scale, int opacity, int order, boolean isCharacter) {
        TImageDelta dc;
        if (layerMap.containsKey(layerName)) {
            dc = layerMap.get(layerName);
        } else {
            dc = new TImageDelta(avg, layerName);
            layerMap.put(layerName, dc);
        }
        dc.setFilename(fileName);
        dc.setXY(x, y);
        dc.setScale(scale);
        dc.setOpacity(opacity);
        dc.setOrder(order);
        dc.setIsCharacter(isCharacter);
        dc.setVisible(true);

        layerOrder = null;
    }
    public void setLayerXY(String layerName, int x, int y){
        setLayerXY(layerName, x, y, false);
    }
    /**
     * With calcu set, x and y are offsets added to the layer's current position; otherwise they
     * are absolute. An unknown layer name is ignored, as in the other per-layer setters.
     */
    public void setLayerXY(String layerName, int x, int y, boolean calcu) {
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            if(calcu) {
                TPoint p = dc.getXY();
                x += p.x;
                y += p.y;
            }
            dc.setXY(x,y);
        }
    }

    public void setLayerScale(String layer, float scale) {
        if(layerMap.containsKey(layer)) {
            TImageDelta dc = layerMap.get(layer);
            dc.setScale(scale);
        }
    }
    public void setLayerOpacity(String layer, int opacity) {
        if(layerMap.containsKey(layer)) {
            TImageDelta dc = layerMap.get(layer);
            dc.setOpacity(opacity);
        }
    }
    /**
     * Only a change of order requires the sorted list to be rebuilt; the position, scale and
     * opacity setters leave it as it is.
     */
    public void setLayerOrder(String layer, int order) {
        if(layerMap.containsKey(layer)) {
            TImageDelta dc = layerMap.get(layer);
            dc.setOrder(order);
            layerOrder = null;
        }
    }
    public void setLayerMask(String layer, String maskName) {
        if(layerMap.containsKey(layer)) {
            TImageDelta dc = layerMap.get(layer);
            dc.setMask(maskName);
        }
    }
    public void setBlur(String layer, int value) {
        if(layerMap.containsKey(layer)) {
            TImageDelta dc = layerMap.get(layer);
            dc.setBlur(value);
        }
    }
    public void setFilename(String layerName, String fileName) {
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.setFilename(fileName);
        }
    }

    public void captureLayer(String layerName){
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.capture();
        }

    }

    /**
     * Hides every layer except the one named "0". With a nonzero time, each layer fades its
     * opacity to 0 over time ms from currentTime and is marked by setHide; with 0, it becomes
     * invisible at once. The layers stay in the map.
     */
    public void hideLayerAll(int time, long currentTime){
        Set<String> keys = layerMap.keySet();
        for(String key : keys) {
            if(!"0".equals(key)) {
                TImageDelta dc = layerMap.get(key);
                if (time != 0) {
                    dc.setOpacity(0, time, currentTime, true);
                    dc.setHide();
                } else {
                    dc.setVisible(false);
                }
            }
        }
    }

    /**
     * Works like hideLayerAll but covers only layers flagged as characters, and no name is exempt.
     */
    public void hideLayerAllChar(int time, long currentTime){
        Set<String> keys = layerMap.keySet();
        for(String key : keys) {
            TImageDelta dc = layerMap.get(key);
            if(dc.isCharacter()) {
                if (time != 0) {
                    dc.setOpacity(0, time, currentTime, true);
                    dc.setHide();
                } else {
                    dc.setVisible(false);
                }
            }
        }
    }

    /**
     * Only marks the layer through setHide; no fade starts here.
     */
    public void hideLayer(String layerName) {
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.setHide();
        }
    }
    public void setLayerVisible(String layerName, boolean b) {
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.setVisible(b);
        }
    }
    /**
     * Removes a layer and frees its image; "allchar" removes every character layer.
     */
    public void deleteLayer(String layerName){
        if("allchar".equals(layerName)) {
            // Removal goes through the iterator, because removing from layerMap directly inside
            // the loop would throw ConcurrentModificationException.
            Iterator<String> it = layerMap.keySet().iterator();
            while(it.hasNext()) {
                TImageDelta dc = layerMap.get(it.next());
                if (dc.isCharacter()) {
                    dc.imageRecycle();
                    it.remove();
                    layerOrder = null;
                }
            }
        } else if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.imageRecycle();
            layerMap.remove(layerName);
            layerOrder = null;
        }
    }

    /**
     * Dispatches to the absolute or the relative form, depending on offset.
     */
    public void setLayerAnimationMove(String layerName, int nx, int ny, int span, long currentTime, boolean loop, boolean offset){
        if(offset) setLayerAnimationMoveOffset(layerName, nx, ny, span, currentTime, loop);
        else setLayerAnimationMove(layerName, nx, ny, span, currentTime, loop);
    }
    /**
     * Moves the layer to (nx, ny) over span ms from currentTime, or jumps there when span is 0.
     * "allchar" applies the move to every character layer; an unknown name does nothing.
     */
    public void setLayerAnimationMove(String layerName, int nx, int ny, int span, long currentTime, boolean loop){
        if("allchar".equals(layerName)) {
            Set<String> keys = layerMap.keySet();
            for(String key : keys) {
                TImageDelta dc = layerMap.get(key);
                if (dc.isCharacter()) {
                    if (span != 0) {
                        dc.setMove(nx, ny, span, currentTime, loop);
                    } else {
                        dc.setXY(nx, ny);
                    }
                }
            }
        } else if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            if(span != 0) {
                dc.setMove(nx, ny, span, currentTime, loop);
            } else {
                dc.setXY(nx, ny);
            }
        }
    }
    /**
     * Like setLayerAnimationMove, but (ox, oy) is a displacement. With span 0 it is added at once:
     * a layer at (100, 50) with offset (20, -10) lands at (120, 40).
     */
    public void setLayerAnimationMoveOffset(String layerName, int ox, int oy, int span, long currentTime, boolean loop){
        if("allchar".equals(layerName)) {
            Set<String> keys = layerMap.keySet();
            for(String key : keys) {
                TImageDelta dc = layerMap.get(key);
                if (dc.isCharacter()) {
                    if (span != 0) {
                        dc.setMoveOffset(ox, oy, span, currentTime, loop);
                    } else {
                        TPoint p = dc.getXY();
                        dc.setXY(p.x + ox, p.y + oy);
                    }
                }
            }
        } else if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            if(span != 0) {
                dc.setMoveOffset(ox, oy, span, currentTime, loop);
            } else {
                TPoint p = dc.getXY();
                dc.setXY(p.x + ox, p.y + oy);
            }
        }
    }
    /**
     * Same pattern for scale: animated over span ms, or set directly when span is 0.
     */
    public void setLayerAnimationScale(String layerName, float nr, int span, long currentTime, boolean loop) {
        if ("allchar".equals(layerName)) {
            Set<String> keys = layerMap.keySet();
            for (String key : keys) {
                TImageDelta dc = layerMap.get(key);
                if (dc.isCharacter()) {
                    if (span != 0) {
                        dc.setScale(nr, span, currentTime, loop);
                    } else {
                        dc.setScale(nr);
                    }
                }
            }
        } else if (layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            if (span != 0) {
                dc.setScale(nr, span, currentTime, loop);
            } else {
                dc.setScale(nr);
            }
        }
    }

    /**
     * Same pattern for opacity: animated over span ms, or set directly when span is 0.
     */
    public void setLayerAnimationOpacity(String layerName, int no, int span, long currentTime, boolean loop){
        if("allchar".equals(layerName)) {
            Set<String> keys = layerMap.keySet();
            for(String key : keys) {
                TImageDelta dc = layerMap.get(key);
                if (dc.isCharacter()) {
                    if (span != 0) {
                        dc.setOpacity(no, span, currentTime, loop);
                    } else {
                        dc.setOpacity(no);
                    }
                }
            }
        } else if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            if(span != 0) {
                dc.setOpacity(no, span, currentTime, loop);
            } else {
                dc.setOpacity(no);
            }
        }
    }
    /**
     * Changes only the loop flag of the layer's move; unknown names are ignored.
     */
    public void setLayerAnimationMoveLoop(String layerName, boolean loop) {
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.setMoveLoop(loop);
        }
    }
    public void setLayerAnimationScaleLoop(String layerName, boolean loop) {
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.setScaleLoop(loop);
        }
    }
    public void setLayerAnimationOpacityLoop(String layerName, boolean loop) {
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.setOpacityLoop(loop);
        }
    }

    /**
     * Takes the same arguments as startMessageWindowShake but applies them to one layer.
     */
    public void setLayerShake(String layerName, int vertical, int horizontal, int vinterval, int hinterval, int repeat, long t) {
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.setShake(vertical, horizontal, vinterval, hinterval, repeat, t);
        }
    }

    public void stopLayerShake(String layerName) {
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.stopShake();
        }
    }

    public void stopLayerAnimationMove(String layerName){
        stopLayerAnimationMove(layerName,false);
    }
    /**
     * fastEnd is passed unchanged to the layer's stop call; each one-argument form passes false.
     */
    public void stopLayerAnimationMove(String layerName, boolean fastEnd){
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.stopMove(fastEnd);
        }
    }
    public void stopLayerAnimationScale(String layerName){
        stopLayerAnimationScale(layerName,false);
    }
    public void stopLayerAnimationScale(String layerName, boolean fastEnd){
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.stopScale(fastEnd);
        }
    }
    public void stopLayerAnimationOpacity(String layerName){
        stopLayerAnimationOpacity(layerName,false);
    }
    public void stopLayerAnimationOpacity(String layerName, boolean fastEnd){
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.stopOpacity(fastEnd);
        }
    }
    public void stopLayerAnimationAll(String layerName){
        stopLayerAnimationAll(layerName, false);
    }
    public void stopLayerAnimationAll(String layerName, boolean fastEnd){
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            dc.stopAnimation(fastEnd);
        }
    }
    /**
     * True if any layer other than the one named "jikan" reports isAnimation. An empty map gives
     * false.
     */
    public boolean isLayerAction() {
        Set<String> keys = layerMap.keySet();
        for(String key : keys){
            if(!"jikan".equals(key)) {
                TImageDelta dc = layerMap.get(key);
                if(dc.isAnimation()) return true;
            }
        }
        return false;
    }
    /**
     * An unknown name gives false, as in the other per-layer queries below.
     */
    public boolean isLayerAction(String layerName){
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            return dc.isAnimation();
        }
        return false;
    }
    public boolean isLayerMove(String layerName){
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            return dc.isMove();
        }
        return false;
    }
    public boolean isLayerScale(String layerName){
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            return dc.isScale();
        }
        return false;
    }
    public boolean isLayerOpacity(String layerName){
        if(layerMap.containsKey(layerName)) {
            TImageDelta dc = layerMap.get(layerName);
            return dc.isOpacity();
        }
        return false;
    }

    /**
     * Builds a canvas-size image from the last composited frame, then the message view, then the
     * tSelect view. Turning the drawing cache off and on discards the old cache, so
     * getDrawingCache rebuilds it from the view's current state. That cache covers the whole view,
     * so only its surface rectangle is cropped and scaled back to canvas size. The bitmap is
     * recycled right after storing.
     */
    public void makeScreenShot(String filename) {
        int width = avg.tScreenStatus.canvasWidth;
        int height = avg.tScreenStatus.canvasHeight;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
        avg.tMessage.renderMessageView(canvas);
        avg.tSelect.setDrawingCacheEnabled(false);
        avg.tSelect.setDrawingCacheEnabled(true);
        canvas.drawBitmap(avg.tSelect.getDrawingCache(),
                new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top,
                        avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
                        avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
                new Rect(0, 0, width, height), null);
        avg.tstorage.putStorageJpeg(filename,bmp);
        bmp.recycle();
    }
    /**
     * Composes the same image as makeScreenShot, writes it as a JPEG of quality 86 into a
     * screenshots folder under the app's cache directory, and returns that file.
     */
    public File makeScreenShot2() {
        int width = avg.tScreenStatus.canvasWidth;
        int height = avg.tScreenStatus.canvasHeight;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
        avg.tMessage.renderMessageView(canvas);
        avg.tSelect.setDrawingCacheEnabled(false);
        avg.tSelect.setDrawingCacheEnabled(true);
        canvas.drawBitmap(avg.tSelect.getDrawingCache(),
                new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top,
                        avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
                        avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
                new Rect(0, 0, width, height), null);
        File dir = new File(avg.getCacheDir(), "screenshots");
        if (!dir.exists()) dir.mkdirs();

        // The file name has one-second resolution, so two captures within the same second write
        // the same file. A capture that cannot be written gives null.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        File file = new File(dir, "img" + now + ".jpg");
        try {
            FileOutputStream os = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 86, os);
            os.close();
        } catch (IOException e){
            LogUtil.log("IOException:" + e);
            file = null;
        }

        bmp.recycle();
        return file;
    }

    /**
     * Scales the same composition down to a thumbnail whose height is 72 times the magnification
     * and whose width keeps the surface's aspect ratio. For a 1280 x 720 surface at magnification
     * 1.5: 1280*72/720 = 128 by integer division, times 1.5 gives 192 wide and 108 high. backImage
     * and the tSelect crop are both scaled to fit that rectangle.
     */
    public void makeThumbnail(String filename) {
        int width = (int) (avg.tScreenStatus.surfaceWidth * ThumbnailHeight / avg.tScreenStatus.surfaceHeight * avg.tScreenStatus.magnification);
        int height = (int) (avg.tScreenStatus.magnification * ThumbnailHeight);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawBitmap(backImage, null, new Rect(0, 0, width, height), null);
        avg.tMessage.renderMessageView(canvas);
        avg.tSelect.setDrawingCacheEnabled(false);
        avg.tSelect.setDrawingCacheEnabled(true);
        canvas.drawBitmap(avg.tSelect.getDrawingCache(),
                new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top,
                        avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
                        avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight),
                new Rect(0, 0, width, height), null);
        avg.tstorage.putStorageJpeg(filename,bmp);
        bmp.recycle();
    }

    /**
     * Created by initializeIconView, which must run before setIconMode. It is added to the
     * activity after this view and the wipe overlay, so it is drawn above both.
     */
    private IconView iconView;
    public void initializeIconView() {
        iconView = new IconView(avg);
    }

    public void setIconMode(int mode) {
        iconView.setMode(mode);
    }

    /**
     * Shows a skip or auto icon at the bottom-right corner of the surface.
     */
    private class IconView extends View {
        private Avg avg;
        private int mode;
        private Bitmap imageAuto;
        private Bitmap imageSkip;

        public IconView(Context context) {
            super(context);
            avg = (Avg)context;
            avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Both icons are loaded once, at construction.
            imageAuto = avg.tstorage.loadImage("icon_auto");
            imageSkip = avg.tstorage.loadImage("icon_skip");
            mode = 0;
            this.setVisibility(INVISIBLE);
        }

        /**
         * Mode 0 hides the view and any other value shows it, although onDraw draws an icon only
         * for 1 and 2.
         */
        private void setMode(int mode) {
            this.mode = mode;
            if(mode == 0) {
                this.setVisibility(INVISIBLE);
            } else {
                this.setVisibility(VISIBLE);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            BitmapDrawable drawable = null;
            Bitmap bitmap = null;
            // 1: skip, 2: auto
            if(mode == 1) {
                bitmap = imageSkip;
                drawable = new BitmapDrawable(bitmap);
            } else if(mode == 2) {
                bitmap = imageAuto;
                drawable = new BitmapDrawable(bitmap);
            }

            // The icon is scaled by magnification and placed so its right and bottom edges meet
            // those of the surface. With the surface at left 0 and 1280 wide, a 64-pixel icon at
            // magnification 1.5 is 96 wide and starts at x = 1280 - 96 = 1184.
            if(drawable != null) {
                drawable.setAntiAlias(true);
                int width = (int) (bitmap.getWidth() * avg.tScreenStatus.magnification);
                int height = (int) (bitmap.getHeight() * avg.tScreenStatus.magnification);
                int x = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - (int) (bitmap.getWidth() * avg.tScreenStatus.magnification);
                int y = avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight - (int) (bitmap.getHeight() * avg.tScreenStatus.magnification);
                drawable.setBounds(x, y,
                        width + x,
                        height + y);
                drawable.draw(canvas);
            }
        }
    }

    /**
     * Overlay that holds a snapshot of the previous frame during a transition. A fade lowers the
     * alpha of the whole drawable, while a mask wipe edits the per-pixel alpha of the snapshot
     * through currentPixels.
     */
    private class WipeView extends View {
        private Bitmap currentImage;
        private Canvas currentCanvas;
        private BitmapDrawable currentDrawable;

        private Paint paint;

        private int opacity;
        /**
         * Rule values at half canvas resolution, 0 to 127 while pending. A cell set to (byte)255,
         * which reads as -1, is fully cleared and is skipped.
         */
        private byte[] maskPixels;
        /**
         * Copy of the snapshot's pixels that renderMask edits and writes back.
         */
        private int[] currentPixels;

        private Avg avg;

        /**
         * Added to the activity right after TCanvasDelta so it overlays that view, and it starts
         * hidden. The paint is transparent.
         */
        private WipeView(Context context) {
            super(context);
            currentImage = null;
            currentCanvas = null;
            currentDrawable = null;
            currentPixels = null;
            maskPixels = null;

            avg = (Avg)context;
            avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            this.setVisibility(INVISIBLE);
            paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
        }
        /**
         * Allocates the snapshot bitmap once at canvas size; later wipes draw over it instead of
         * allocating again.
         */
        private void initialize() {
            currentImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
            currentCanvas = new Canvas(currentImage);
            currentDrawable = new BitmapDrawable(currentImage);
            currentDrawable.setAntiAlias(true);
            currentDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top,
                    avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth,
                    avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
        }
        /**
         * Drops the per-wipe buffers so the next mask wipe starts with fresh ones; the snapshot
         * bitmap stays for reuse.
         */
        private void destroy() {
            currentPixels = null;
            maskPixels = null;
            setVisibility(INVISIBLE);
        }

        /**
         * Releases the snapshot bitmap; initialize must run again before another wipe.
         */
        public void recycle() {
            if(currentImage!=null) {
                currentImage.recycle();
                currentImage = null;
            }
            if(currentDrawable!=null) {
                if(currentDrawable.getBitmap()!=null) {
                    currentDrawable.getBitmap().recycle();
                }
                currentDrawable = null;
            }
        }

        private void create() {
        }

        private void setOpacity(int no) {
            opacity = no;
        }
        /**
         * Draws the frame at 0,0 without scaling, so the image must have canvas size, as backImage
         * does.
         */
        private void setImage(Bitmap image) {
            create();
            currentCanvas.drawBitmap(image, 0, 0,null);
        }
        /**
         * Must follow setImage, since it copies whatever the snapshot bitmap holds at that moment.
         */
        private void makePixels() {
            if(currentPixels == null) {
                currentPixels = new int[avg.tScreenStatus.canvasWidth * avg.tScreenStatus.canvasHeight];
            }
            currentImage.getPixels(currentPixels, 0, avg.tScreenStatus.canvasWidth, 0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight);
        }

        /**
         * Samples the rule image at half resolution and keeps only the low byte of each pixel, the
         * blue channel, halved to 0 to 127 so that it fits a signed byte. A blue value of 200
         * becomes 100, and a higher value makes the pixel clear later.
         */
        private void setMask(String maskName) {
            Bitmap maskImage = avg.tstorage.loadImage(maskName);
            int width = avg.tScreenStatus.canvasWidth/2;
            int height = avg.tScreenStatus.canvasHeight/2;
            int[] pixels = new int[width * height];
            // The mask image must be at least half the canvas size in both directions, otherwise
            // getPixels throws. A rule that fails to load leaves every value 0, so the whole
            // snapshot fades at once.
            if(maskImage != null)
                maskImage.getPixels(pixels, 0, width, 0, 0, width, height);
            // Reused across wipes until destroy drops it.
            if(maskPixels == null) {
                maskPixels = new byte[width * height];
            }
            for(int y=0; y<height; y++) {
                int yp = y * width;
                for (int x = 0; x < width; x++) {
                    int i = yp + x;
                    maskPixels[i] = (byte)((pixels[i]&0xFF)>>1);
                }
            }
            if(maskImage != null)
                maskImage.recycle();
        }

        /**
         * Each mask cell controls the 2x2 block of snapshot pixels that starts at j: j advances by
         * 2 per cell and skips one extra row of width per mask row. A cell starts fading once
         * maskCount reaches its value v, with alpha = 255 - (maskCount - v) * 16. For v = 40,
         * alpha is 255 - 160 = 95 at maskCount 50; at 56 it reaches -1, so the block turns
         * transparent and the cell is marked -1. The alpha is set rather than multiplied, and the
         * color channels are kept.
         */
        private void renderMask(int maskCount) {
            int width = avg.tScreenStatus.canvasWidth;
            int width2 = avg.tScreenStatus.canvasWidth/2;
            int height2 = avg.tScreenStatus.canvasHeight/2;
            int i=0, j=0;
            for(int y=0; y<height2; y++) {
                for(int x=0; x<width2; x++) {
                    int v = maskPixels[i];
                    // When v equals maskCount, the alpha is 255 and the block is left untouched.
                    if(v >= 0 && v <= maskCount) {
                        int alpha = 255 - (maskCount - v) * WipeMaskCountPitch;
                        if(alpha <= 0) {
                            maskPixels[i] = (byte) 255;
                            currentPixels[j] = Color.TRANSPARENT;
                            currentPixels[j + 1] = Color.TRANSPARENT;
                            currentPixels[j + width] = Color.TRANSPARENT;
                            currentPixels[j + width + 1] = Color.TRANSPARENT;
                        } else if(alpha < 255) {
                            currentPixels[j]         = (alpha << 24) | ((currentPixels[j]) & 0x00FFFFFF);
                            currentPixels[j+ 1]       = (alpha << 24) | ((currentPixels[j + 1]) & 0x00FFFFFF);
                            currentPixels[j + width]     = (alpha << 24) | ((currentPixels[j + width]) & 0x00FFFFFF);
                            currentPixels[j + width + 1] = (alpha << 24) | ((currentPixels[j + width + 1]) & 0x00FFFFFF);
                        }
                    }
                    i++;
                    j+=2;
                }
                j += width;
            }

            // Writes the edited pixels back into the snapshot bitmap that the drawable shows.
            currentImage.setPixels(currentPixels, 0, avg.tScreenStatus.canvasWidth, 0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight);
            currentCanvas.drawPoint(0,0,paint);
        }
        /**
         * Opacity stays 255 during a mask wipe, so only the per-pixel alpha shows; during a fade
         * it dims the whole snapshot.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if(currentDrawable!=null) {
                currentDrawable.setAlpha(opacity);
                currentDrawable.draw(canvas);
            }
        }
    }

    /**
     * Timing state of the current transition.
     */
    private class TWipe {
        private static final byte WipeNone = 0;
        private static final byte WipeFade = 1;
        private static final byte WipeMask = 2;

        /**
         * WipeNone between transitions; tick sets it back to WipeNone when a transition ends.
         */
        private byte mode;

        /**
         * Counts down ticks before the start time is taken.
         */
        private int delay;
        private long startTime;
        private long endTime;
        private void initialize() {
            mode = WipeNone;
            delay = 0;
        }
        /**
         * Stores the duration in endTime with startTime 0; isTime later shifts both onto the real
         * clock.
         */
        private void setTime(int timeover) {
            startTime = 0;
            endTime = timeover;
            delay = 1;
        }
        /**
         * Holds the transition back by one tick. After setTime, delay is 1: the first call lowers
         * it to 0 and returns false. The second call lowers it to -1, sets startTime to
         * avg.currentTime and turns endTime from a duration into an absolute time, so a 500 ms
         * wipe starting at 10000 ends at 10500. Every later call returns true at once, and the
         * snapshot stays fully opaque during the held tick.
         */
        private boolean isTime() {
            if(delay < 0) return true;
            delay--;
            if(delay < 0) {
                startTime = avg.currentTime;
                endTime += startTime;
                return true;
            }
            return false;
        }
    }
}
