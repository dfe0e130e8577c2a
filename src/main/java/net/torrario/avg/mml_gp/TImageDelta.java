/*
 * Holds one image layer as a saved status (TStatus), the values drawn this frame (TCurrent), three
 * queues of timed commands for position, scale and opacity, and a shake. Setters change the status
 * and raise renewFlag. tick(t) advances each queue, interpolates the current values and reports
 * whether a redraw is due. render(canvas) then loads the bitmap on demand, computes its bounds and
 * draws it, plain or through a mask, and clears renewFlag, so each frame calls tick before render.
 * setParam and getParam turn the status and looping animations into a comma-separated string and
 * back.
 */
package net.torrario.avg.mml_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

public class TImageDelta {
  private Avg avg;
  private String layerId;

  /**
   * Target values that persist after animations end; getParam saves these.
   */
  private TStatus tStatus;
  private class TStatus {
    TPoint origin = new TPoint();
    TPoint center = new TPoint();
    String filename;
    String maskname;
    float scale;
    int opacity;
    boolean visible;
    int level;
    int order;
    int blur;

    private TStatus() {
    }

    /**
     * Resets only position, pivot, scale, opacity and visibility; filename, mask, level, order and
     * blur keep their values.
     */
    private void initialize() {
      origin.x = 0;
      origin.y = 0;
      center.x = 0;
      center.y = 0;
      scale = 1.0f;
      opacity = 255;
      visible = false;
    }

    private void setFilename(String filename) {
      this.filename = filename;
    }

    /**
     * A trailing comma is added so the last field is closed like the others. Commas inside single
     * quotes do not split, so "'a,b',null,1" yields "a,b", "null" and "1". Quotes are stripped
     * only when a field both starts and ends with one.
     */
    private boolean setParam(String param) {
      if(param.charAt(param.length()-1) != ',')
        param += ",";

      // 按逗号分割参数，单引号内的逗号不作分隔
      List<String> args = new ArrayList<String>();
      boolean quote = false;
      int offset = 0;
      int i = 0;
      do {
        if(param.charAt(i) == '\'')
          quote = !quote;
        else if(!quote && param.charAt(i) == ',') {
          int a = offset, b = i;
          if(param.charAt(offset) == '\'' && param.charAt(i-1) == '\'') {
            a++; b--;
          }
          args.add(param.substring(a, b));
          offset = i + 1;
        }
        i++;
      } while(i < param.length());

      if(args.size() < 9)
        return false;

      // Field order is filename, mask, origin x and y, pivot x and y, scale, opacity, level,
      // order, blur and visible. Fields from index 12 on are animations.
      setFilename(args.get(0));
      maskname = "null".equals(args.get(1))?null:args.get(1);
      origin.x = Integer.parseInt(args.get(2));
      origin.y = Integer.parseInt(args.get(3));
      center.x = Integer.parseInt(args.get(4));
      center.y = Integer.parseInt(args.get(5));
      scale = Float.parseFloat(args.get(6));
      opacity = Integer.parseInt(args.get(7));
      level = Integer.parseInt(args.get(8));
      order = Integer.parseInt(args.get(9));
      blur = Integer.parseInt(args.get(10));
      visible = "true".equals(args.get(11));

      // Every restored command is queued from the current time, and TAction.add chains each later
      // one after the previous end.
      long st = avg.currentTime;
      for(int j=12; j<args.size(); j++) {
        // An animation field looks like "move:0,0,100,0,500:100,0,0,0,500". It is split on colons
        // into commands, then each command on commas. Its inner commas survived the outer split
        // because getParam wraps the whole field in quotes.
        String[] move = args.get(j).split(":");
        if("move".equals(move[0])) {
          for(int k=1; k<move.length; k++) {
            String[] line = move[k].split(",");

            tMove.add(
                new TPoint(
                  Integer.parseInt(line[0]),
                  Integer.parseInt(line[1])
                  ),
                new TPoint(
                  Integer.parseInt(line[2]),
                  Integer.parseInt(line[3])
                  ),
                Integer.parseInt(line[4]), st
                );
          }
          // Restored queues always loop, matching getParam, which writes only looping queues.
          tMove.loop = true;

        } else if("scale".equals(move[0])) {
          for(int k=1; k<move.length; k++) {
            String[] line = move[k].split(",");

            tScale.add(
                Float.parseFloat(line[0]),
                Float.parseFloat(line[1]),
                Integer.parseInt(line[2]), st
                );
          }
          tScale.loop = true;

        } else if("opacity".equals(move[0])) {
          for(int k=1; k<move.length; k++) {
            String[] line = move[k].split(",");

            tOpacity.add(
                Integer.parseInt(line[0]),
                Integer.parseInt(line[1]),
                Integer.parseInt(line[2]), st
                );
          }
          tOpacity.loop = true;

        } else if("shake".equals(move[0])) {
            tShake.set(
                Integer.parseInt(move[1]),
                Integer.parseInt(move[2]),
                Integer.parseInt(move[3]),
                Integer.parseInt(move[4]),
                0,
                st
                );
        }
      }

      return true;
    }

    /**
     * The filename is quoted but the mask is not. A null mask concatenates as the text null, which
     * setParam reads back as null. Durations are written as endTime minus startTime.
     */
    private String getParam() {
      String param = "'"+filename+"'," + maskname + "," +
            origin.x+","+origin.y + "," +
            center.x+","+center.y + "," +
            scale+","+opacity + "," +
            level+","+order+"," +
            blur+","+visible+",";

      // Each animation section is wrapped in single quotes so setParam keeps its commas together.
      if(tMove.isAction() && tMove.loop) {
        param += "'move";
        for(TAction<TPoint>.Command command : tMove.command) {
          param += ":" +
                  command.start.x+","+command.start.y + "," +
                  command.end.x+","+command.end.y + "," +
                  (command.endTime-command.startTime);
        }
        param += "',";
      }

      if(tScale.isAction() && tScale.loop) {
        param += "'scale";
        for(TAction.Command command : tScale.command) {
          param += ":" +
                  command.start+","+command.end + "," +
                  (command.endTime-command.startTime);
        }
        param += "',";
      }

      if(tOpacity.isAction() && tOpacity.loop) {
        param += "'opacity";
        for(TAction.Command command : tOpacity.command) {
          param += ":" +
                  command.start+","+command.end + "," +
                  (command.endTime-command.startTime);
        }
        param += "',";
      }

      // The shake is written only while active and when its start and end times are equal.
      // setParam restores it with a repeat of 0.
      if(tShake.isAction() && tShake.startTime == tShake.endTime) {
        param += "'shake:"+tShake.vertical+":"+tShake.horizontal+
                  ":"+tShake.vinterval+":"+tShake.hinterval+"',";
      }

      return param;
    }
  }

  private TCurrent tCurrent;
  /**
   * Per-frame values written by tick and read by render; the origin is a float so interpolation
   * can land between whole units.
   */
  private class TCurrent {
    TFPoint origin = new TFPoint();
    float scale;
    int opacity;
    boolean visible;

    private void initialize() {
      origin.x = 0;
      origin.y = 0;
      scale = 1.0f;
      opacity = 255;
      visible = false;
    }
  }

  /**
   * Queues whose first command is the one playing; render clears them all when the layer is not
   * visible.
   */
  private TAction<TPoint> tMove;
  private TAction<Float> tScale;
  private TAction<Integer> tOpacity;
  private TShake tShake;

  private Bitmap image;
  private Bitmap maskimage;
  private BitmapDrawable drawable;
  private BitmapDrawable maskdrawable;
  private Rect maskBounds;
  private boolean ischrimage;

  /**
   * Raised by any change that alters the picture; cleared only by render and initialize.
   */
  private boolean renewFlag;

  /**
   * The context is cast to Avg, so the layer must be created with that activity.
   */
  public TImageDelta(Context context, String layerId) {
    avg = (Avg) context;
    this.layerId = layerId;

    // 初始化
    tStatus = new TStatus();
    tCurrent = new TCurrent();
    tMove = new TAction<TPoint>();
    tScale = new TAction<Float>();
    tOpacity = new TAction<Integer>();
    tShake = new TShake();
    initialize();
  }

  /**
   * Frees the bitmaps first, then resets status, current values and every animation.
   */
  private void initialize() {
    imageRecycle();
    tStatus.initialize();
    tCurrent.initialize();
    tMove.clear();
    tScale.clear();
    tOpacity.clear();
    tShake.clear();

    renewFlag = false;
  }

  public void setVisible(boolean visible) {
    if(tStatus.visible != visible)
      renewFlag = true;
    tStatus.visible = tCurrent.visible = visible;
  }

  /**
   * Only the saved visibility is cleared. tCurrent.visible stays set, so render keeps drawing
   * until tick sees opacity reach 0, which lets a fade-out finish.
   */
  public void setHide() {
    if(tStatus.visible)
      renewFlag = true;
    tStatus.visible = false;
  }

  /**
   * For each queue, finished commands are dropped until one is still running, and that one is
   * interpolated linearly. For a move from x 0 to 100 over 1000–1500, t = 1250 gives t2 = 250 of
   * 500, so x = 50.
   */
  public boolean tick(long t) {
    // 移动的处理
    while(tMove.isAction()) {
      TAction<TPoint>.Command command = tMove.get();
      if(t >= command.endTime) {
        tMove.next();
        // After a looping step, if the new head started more than 10 seconds before t, the whole
        // queue is shifted so the head starts at t. This avoids replaying each missed cycle in
        // this loop.
        if(tMove.loop && tMove.get().startTime + 10*1000 < t)
          tMove.refresh(t);
        renewFlag = true;
        continue;
      }
      else {
        float time = command.endTime - command.startTime;
        float t2 = t - command.startTime;
        tCurrent.origin.x = Math.round(command.start.x + (command.end.x - command.start.x)*t2/time);
        tCurrent.origin.y = Math.round(command.start.y + (command.end.y - command.start.y)*t2/time);
        renewFlag = true;
        break;
      }
    }
    // With no move left the position snaps to the status origin. A move queued without forceset
    // therefore jumps back to the old origin when it ends.
    if(!tMove.isAction()) {
      tCurrent.origin.x = tStatus.origin.x;
      tCurrent.origin.y = tStatus.origin.y;
    }
    // 震动的处理
    TPoint vector = tShake.get(t);
    if(vector != null) {
      tCurrent.origin.x += vector.x;
      tCurrent.origin.y += vector.y;
      renewFlag = true;
    }

    // 缩放的处理
    while(tScale.isAction()) {
      TAction<Float>.Command command = tScale.get();
      if(t >= command.endTime) {
        tScale.next();
        if(tScale.loop && tScale.get().startTime + 10*1000 < t)
          tScale.refresh(t);
        renewFlag = true;
        continue;
      }
      else {
        float time = command.endTime - command.startTime;
        float t2 = t - command.startTime;
        tCurrent.scale = command.start + (command.end - command.start)*t2/time;
        renewFlag = true;
        break;
      }
    }
    if(!tScale.isAction())
      tCurrent.scale = tStatus.scale;

    // 透明度的处理
    while(tOpacity.isAction()) {
      TAction<Integer>.Command command = tOpacity.get();
      if(t >= command.endTime) {
        tOpacity.next();
        if(tOpacity.loop && tOpacity.get().startTime + 10*1000 < t)
          tOpacity.refresh(t);
        renewFlag = true;
        continue;
      }
      else {
        float time = command.endTime - command.startTime;
        float t2 = t - command.startTime;
        tCurrent.opacity = Math.round(command.start + (command.end - command.start)*t2/time);
        renewFlag = true;
        break;
      }
    }
    if(!tOpacity.isAction())
      tCurrent.opacity = tStatus.opacity;

    // Current visibility drops only once opacity is 0 and the status is hidden, as with setHide
    // followed by a fade.
    if(tCurrent.opacity == 0 && !tStatus.visible)
      tCurrent.visible = false;
    // Also true when a setter raised the flag since the last render, even if no animation ran.
    return renewFlag;
  }

  /**
   * The layer draws while either visibility flag is set. Otherwise its bitmaps are freed and all
   * animations dropped.
   */
  public void render(Canvas canvas) {
    if(tStatus.visible || tCurrent.visible) {
      loadImage();
      if(image != null) {
        float offset = 0.0f;
        // The position is in layout units scaled by canvasScale, while the width and height are
        // the bitmap's own pixels.
        float x = tCurrent.origin.x * avg.tScreenStatus.canvasScale;
        float y = tCurrent.origin.y * avg.tScreenStatus.canvasScale;
        float width = image.getWidth();
        float height = image.getHeight();

        // A character image is centred horizontally on the canvas and aligned to its bottom edge,
        // with the origin added as an offset.
        if(ischrimage) {
          offset = (avg.tScreenStatus.canvasWidth - width) / 2;
          y += avg.tScreenStatus.canvasHeight - height;
        }
        x += offset;

        float left = x;
        float top = y;
        float right = x + width;
        float bottom = y + height;
        // The box grows around a pivot measured from the image's left and top: the scaled pivot
        // offset plus half the size. With width 200, pivot 0 and scale 1.5, the growth is 100 and
        // the pivot is 100, so left moves out by 50 and right by 50.
        if(tCurrent.scale != 1.0f) {
          float scaleWidth = width * tCurrent.scale - width;
          float scaleHeight = height * tCurrent.scale - height;

          float xx = (int)(tStatus.center.x * avg.tScreenStatus.canvasScale) + width/2;
          float yy = (int)(tStatus.center.y * avg.tScreenStatus.canvasScale) + height/2;
          left -= xx / width * scaleWidth;
          right += (width - xx) / width * scaleWidth;
          top -= yy / height * scaleHeight;
          bottom += (height - yy) / height * scaleHeight;
        }

        if(tStatus.maskname != null && !tStatus.maskname.equals("")) {
          // The masked bitmap is reused while the image is drawn at the same bounds, so a move
          // or scale rebuilds it. imageRecycle clears it, so setMask, setFilename and setBlur force
          // a rebuild.
          Rect bounds = new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
          if(maskimage == null || !bounds.equals(maskBounds)) {
            maskBounds = bounds;
            maskimage = null;
            Bitmap mask = avg.tstorage.loadImage(tStatus.maskname);
            // A mask that fails to load is dropped, as loadImage drops a missing file, and the
            // image is drawn without it from the next frame.
            if(mask == null) {
              tStatus.maskname = null;
              return;
            }
            // The masked bitmap takes the mask's size and is later drawn at the canvas origin, so
            // the image bounds computed above place the image directly inside it.
            width = mask.getWidth();
            height = mask.getHeight();
            // 生成遮罩图片
            Canvas canvas2 = null;
            // Tries ARGB_8888, then collects garbage and tries ARGB_4444. If both fail, maskimage
            // stays null, nothing is drawn, and the null check above retries on the next frame.
            try {
              maskimage = Bitmap.createBitmap(
                  (int)width, (int)height,
                  Bitmap.Config.ARGB_8888);
              canvas2 = new Canvas(maskimage);
              maskdrawable = new BitmapDrawable(maskimage);
            } catch(OutOfMemoryError e) {
              System.gc();
              try {
                maskimage = Bitmap.createBitmap(
                    (int)width, (int)height,
                    Bitmap.Config.ARGB_4444);
                canvas2 = new Canvas(maskimage);
                maskdrawable = new BitmapDrawable(maskimage);
              } catch(OutOfMemoryError e2) {
              }
            }
            if(maskimage != null) {
              drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
              drawable.setAntiAlias(false);
              drawable.setAlpha(255);
              drawable.draw(canvas2);

              // 用遮罩的亮度乘以图片的透明度
              int[] pixel1 = new int[(int)width];
              int[] pixel2 = new int[(int)width];
              for(int y2=0; y2<height; y2++) {
                mask.getPixels(pixel1, 0, (int)width, 0, y2, (int)width, 1);
                maskimage.getPixels(pixel2, 0, (int)width, 0, y2, (int)width, 1);

                for(int x2=0; x2<width; x2++) {
                  pixel2[x2] = (pixel2[x2] & 0x00ffffff) |
                        (((pixel2[x2]>>24) & 0xff) *
                        (pixel1[x2] & 0xff)
                        << 16 & 0xff000000);
                }
                maskimage.setPixels(pixel2, 0, (int)width, 0, y2, (int)width, 1);
              }
            }
            // Only the combined masked bitmap is kept; the loaded mask source is freed.
            mask.recycle();
          }

          // The masked bitmap already holds the positioned image, so it is drawn at 0,0 with only
          // the current opacity applied.
          if(tCurrent.opacity != 0 && maskimage != null) {
            maskdrawable.setBounds(0, 0, maskimage.getWidth(), maskimage.getHeight());
            maskdrawable.setAntiAlias(false);
            maskdrawable.setAlpha(tCurrent.opacity);
            maskdrawable.draw(canvas);
          }
        }
        else {
          // Opacity 0 skips drawing entirely.
          if(tCurrent.opacity != 0) {
            drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
            drawable.setAntiAlias(false);
            drawable.setAlpha(tCurrent.opacity);
            drawable.draw(canvas);
          }
        }
      }
    }
    else {
      imageRecycle();
      tMove.clear();
      tScale.clear();
      tOpacity.clear();
      tShake.clear();
    }

    // Cleared after every render, whether or not anything was drawn.
    renewFlag = false;
  }

  /**
   * Runs only when no bitmap is held and a filename is set. A failed load clears the filename, so
   * the file is not retried each frame.
   */
  private void loadImage() {
    if(image == null && tStatus.filename != null) {
      BitmapDrawable drawable2 = null;

      imageRecycle();

      image = avg.tstorage.loadImage(tStatus.filename);
      if(image == null) {
        tStatus.setFilename(null);
        return;
      }
      drawable = new BitmapDrawable(image);
      renewFlag = true;

      // 处理模糊的情况
      if(tStatus.blur != 0) {
        Bitmap mainimage = null;
        Bitmap subimage = null;
        int width = image.getWidth() *75/100;
        int height = image.getHeight() *75/100;

        try {
          mainimage = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        } catch(OutOfMemoryError e) {
          System.gc();
          try {
            mainimage = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_4444);
          } catch(OutOfMemoryError e2) {
          }
        }
        try {
          subimage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch(OutOfMemoryError e) {
          System.gc();
          try {
            subimage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
          } catch(OutOfMemoryError e2) {
          }
        }

        if(mainimage != null && subimage != null) {
          Canvas canvas2 = new Canvas(mainimage);
          Canvas canvas3 = new Canvas(subimage);
          BitmapDrawable drawable3 = new BitmapDrawable(mainimage);
          drawable2 = new BitmapDrawable(subimage);

          drawable.setBounds(0, 0, width, height);
          drawable.setAntiAlias(true);
          drawable.setAlpha(255);
          drawable.draw(canvas3);
          drawable2.setBounds(0, 0, image.getWidth(), image.getHeight());
          drawable2.setAntiAlias(true);
          drawable2.setAlpha(255);
          drawable2.draw(canvas2);

          if(tStatus.blur >= 2) {
            drawable3.setBounds(0, 0, width, height);
            drawable3.setAntiAlias(true);
            drawable3.setAlpha(255);
            drawable3.draw(canvas3);
            drawable2.setBounds(0, 0, image.getWidth(), image.getHeight());
            drawable2.setAntiAlias(true);
            drawable2.setAlpha(255);
            drawable2.draw(canvas2);
          }

          // 释放内存
          imageRecycle();
          if(subimage != null) {
            subimage.recycle();
          }
          if(drawable2.getBitmap() != null)
            drawable2.getBitmap().recycle();

          // 替换为模糊后的图片
          image = mainimage;
          drawable = drawable3;
        }
      }
    }
  }

  /**
   * Copies the canvas back image into this layer at full size, falling back to ARGB_4444 when
   * memory is short. The setters then reset position, scale and opacity, clearing their
   * animations.
   */
  public void capture() {
    imageRecycle();

    // 复制图片
    try {
      image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(), avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_8888);
    } catch(OutOfMemoryError e) {
      System.gc();
      try {
        image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(), avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_4444);
      } catch(OutOfMemoryError e2) {
      }
    }
    if(image == null)
      return;

    Canvas canvas = new Canvas(image);
    canvas.drawBitmap(avg.tCanvasDelta.backImage, 0, 0, null);
    drawable = new BitmapDrawable(image);
    renewFlag = true;

    tStatus.filename = "capture";
    setXY(0, 0);
    setScale(1.0f);
    setOpacity(255);
  }

  public void destroyImage() {
    imageRecycle();
    initialize();
  }

  /**
   * Recycles every bitmap held and nulls the references, so the next render reloads the image and
   * rebuilds the mask.
   */
  public void imageRecycle() {
    if(image != null) {
      image.recycle();
      image = null;
    }
    if(drawable != null) {
      if(drawable.getBitmap() != null)
        drawable.getBitmap().recycle();
      drawable = null;
    }
    if(maskimage != null) {
      maskimage.recycle();
      maskimage = null;
    }
    if(maskdrawable != null) {
      if(maskdrawable.getBitmap() != null)
        maskdrawable.getBitmap().recycle();
      maskdrawable = null;
    }
  }

  /**
   * Changing the file also resets blur to 0 and frees the old bitmaps.
   */
  public void setFilename(String filename) {
    if(!filename.equals(tStatus.filename))
      renewFlag = true;
    tStatus.setFilename(filename);
    tStatus.blur = 0;
    imageRecycle();
  }

  /**
   * Raises no redraw flag, but freeing the bitmaps makes the next render reload the image and
   * rebuild the mask.
   */
  public void setMask(String filename) {
    tStatus.maskname = filename;
    imageRecycle();
  }
  
  public void setBlur(int blur) {
    if(tStatus.blur != blur)
      imageRecycle();
    tStatus.blur = blur;
  }

  /**
   * Cancels any queued move, so the layer rests at the new position.
   */
  public void setXY(int x, int y) {
    if(tStatus.origin.x != x || tStatus.origin.y != y)
      renewFlag = true;
    tStatus.origin.x = x;
    tCurrent.origin.x = x;
    tStatus.origin.y = y;
    tCurrent.origin.y = y;
    tMove.clear();
  }

  /**
   * Returns the stored status point itself, so changing it changes the layer's origin.
   */
  public TPoint getXY() {
    return tStatus.origin;
  }

  public void setScale(float scale) {
    if(tStatus.scale != scale)
      renewFlag = true;
    tStatus.scale = tCurrent.scale = scale;
    tScale.clear();
  }

  public void setOpacity(int opacity) {
    if(tStatus.opacity != opacity)
      renewFlag = true;
    tStatus.opacity = tCurrent.opacity = opacity;
    tOpacity.clear();
  }

  /**
   * The pivot for scaling, as an offset from the image centre in layout units. No redraw is
   * flagged.
   */
  public void setCenter(int x, int y) {
    tStatus.center.x = x;
    tStatus.center.y = y;
  }

  /**
   * A new move starts from the last queued end, or from the status origin when the queue is empty.
   * forceset makes the target the status origin, so the layer stays there once the queue ends
   * instead of snapping back.
   */
  public void setMove(int x, int y, int time, long t, boolean forceset) {
    TAction<TPoint>.Command command = tMove.getLast();
    if(command == null)
      tMove.add(
          new TPoint(tStatus.origin.x, tStatus.origin.y),
          new TPoint(x, y),
          time, t
          );
    else
      tMove.add(command.end, new TPoint(x, y), time, t);
    if(forceset) {
      tStatus.origin.x = x;
      tCurrent.origin.x = x;
      tStatus.origin.y = y;
      tCurrent.origin.y = y;
    }
  }

  /**
   * Same as setMove but relative: moveX and moveY are added to the last queued end. forceset
   * updates only the status origin.
   */
  public void setMoveOffset(int moveX, int moveY, int time, long t, boolean forceset) {
    TAction<TPoint>.Command command = tMove.getLast();
    if(command == null)
      tMove.add(
          new TPoint(tStatus.origin.x, tStatus.origin.y),
          new TPoint(tStatus.origin.x+moveX, tStatus.origin.y+moveY),
          time, t
          );
    else
      tMove.add(command.end,
          new TPoint(command.end.x+moveX, command.end.y+moveY),
          time, t);
    if(forceset) {
      tStatus.origin.x += moveX;
      tStatus.origin.y += moveY;
    }
  }

  /**
   * Chains from the last queued scale or the status scale. forceset keeps the final scale after
   * the queue ends.
   */
  public void setScale(float scale, int time, long t, boolean forceset) {
    TAction<Float>.Command command = tScale.getLast();
    if(command == null)
      tScale.add(tStatus.scale, scale, time, t);
    else
      tScale.add(command.end, scale, time, t);
    if(forceset)
      tStatus.scale = scale;
  }

  /**
   * Chains from the last queued opacity or the status opacity. forceset keeps the final opacity
   * after the queue ends.
   */
  public void setOpacity(int opacity, int time, long t, boolean forceset) {
    TAction<Integer>.Command command = tOpacity.getLast();
    if(command == null)
      tOpacity.add(tStatus.opacity, opacity, time, t);
    else
      tOpacity.add(command.end, opacity, time, t);
    if(forceset)
      tStatus.opacity = opacity;
  }

  public void setShake(int vertical, int horizontal, int vinterval, int hinterval,
      int repeat, long t) {
    tShake.set(vertical, horizontal, vinterval, hinterval, repeat, t);
  }

  /**
   * With istime the position reached so far becomes the status origin, cut to whole units (12.7
   * becomes 12). Without it, the next tick snaps the layer back to the status origin.
   */
  public void stopMove(boolean istime) {
    if(tMove.isAction())
      renewFlag = true;
    tMove.clear();
    if(istime) setXY((int)tCurrent.origin.x, (int)tCurrent.origin.y);
  }

  public void stopScale(boolean istime) {
    if(tScale.isAction())
      renewFlag = true;
    tScale.clear();
    if(istime) setScale(tCurrent.scale);
  }

  public void stopOpacity(boolean istime) {
    if(tOpacity.isAction())
      renewFlag = true;
    tOpacity.clear();
    if(istime) setOpacity(tCurrent.opacity);
  }

  public void stopShake() {
    if(tShake.isAction())
      renewFlag = true;
    tShake.clear();
  }

  /**
   * Stops the shake as well, though isAnimation does not count it.
   */
  public void stopAnimation(boolean istime) {
    stopMove(istime);
    stopScale(istime);
    stopOpacity(istime);
    stopShake();
  }

  /**
   * Read by TAction.next when a command finishes; clear turns it off again.
   */
  public void setMoveLoop(boolean loop) {
    tMove.loop = loop;
  }

  public void setScaleLoop(boolean loop) {
    tScale.loop = loop;
  }

  public void setOpacityLoop(boolean loop) {
    tOpacity.loop = loop;
  }

  public boolean isMove() {
    return tMove.isAction();
  }

  public boolean isScale() {
    return tScale.isAction();
  }

  public boolean isOpacity() {
    return tOpacity.isAction();
  }

  /**
   * Shake is not included.
   */
  public boolean isAnimation() {
    return isMove() || isScale() || isOpacity();
  }

  public void setLevel(int level) {
    if(tStatus.level != level)
      renewFlag = true;
    tStatus.level = level;
  }

  public int getLevel() {
    return tStatus.level;
  }

  public void setOrder(int order) {
    if(tStatus.order != order)
      renewFlag = true;
    tStatus.order = order;
  }

  public int getOrder() {
    return tStatus.order;
  }

  /**
   * Queue of timed transitions; the first command is the one playing, and later ones are chained
   * end to start.
   */
  private class TAction<T> {
    private boolean loop;
    private List<Command> command;

    private TAction() {
      command = new ArrayList<Command>();
    }

    /**
     * The given t is used only for an empty queue. Otherwise the command starts at the previous
     * end, so with an end of 1500 and time 300 it runs 1500–1800.
     */
    private void add(T start, T end, int time, long t) {
      if(command.size() != 0)
        t = command.get(command.size()-1).endTime;
      command.add(new Command(start, end, t, t+time));
    }

    private Command get() {
      if(command.size() == 0)
        return null;
      return command.get(0);
    }

    private Command getLast() {
      if(command.size() == 0)
        return null;
      return command.get(command.size() - 1);
    }

    /**
     * Removes the finished head command.
     */
    private void next() {
      if(command.size() != 0) {
        Command command2 = command.get(0);
        command.remove(0);
        // In a looping queue the finished command is moved to the back, shifted by the span from
        // its own start to the queue's last end. For example, [0-100] and [100-300] turn the first
        // into [300-400]. A lone command is shifted by its own duration, and a loop that takes no
        // time ends.
        if(loop) {
          long start, end;
          if(command.size() !=0) {
            start = command2.startTime;
            end = command.get(command.size()-1).endTime;
          }
          else {
            start = command2.startTime;
            end = command2.endTime;
          }
          long time = end - start;

          command2.startTime += time;
          command2.endTime += time;
          if(time > 0)
            command.add(command2);
          else
            loop = false;
        }
      }
    }

    /**
     * Shifts every command by the same amount so the head starts at t, keeping their spacing. The
     * queue must not be empty.
     */
    private void refresh(long t) {
      long time = t - command.get(0).startTime;
      for(Command command2 : command) {
        command2.startTime += time;
        command2.endTime += time;
      }
    }

    /**
     * Also turns looping off, so a later queue loops only if set again.
     */
    private void clear() {
      command.clear();
      loop = false;
    }

    private boolean isAction() {
      return command.size() != 0;
    }

    private class Command {
      T start;
      T end;
      long startTime;
      long endTime;

      Command(T start, T end, long startTime, long endTime) {
        this.start = start;
        this.end = end;
        this.startTime = startTime;
        this.endTime = endTime;
      }
    }
  }

  public void setIsCharacter(boolean flag) {
    ischrimage = flag;
  }

  public boolean isCharacter() {
    return ischrimage;
  }

  public void clearImage() {
    setVisible(false);
  }

  /**
   * A layer id whose first character code is 128 or more marks a character image, which render
   * centres and aligns to the bottom.
   */
  public boolean setParam(String param) {
    if(layerId.charAt(0) < 128)
      ischrimage = false;
    else
      ischrimage = true;
    renewFlag = true;
    return tStatus.setParam(param);
  }

  public String getParam() {
    return tStatus.getParam();
  }

  /**
   * Shows only status values, not the interpolated current ones.
   */
  public String getDebugString() {
    return "'"+tStatus.filename+"'"+" ("+tStatus.origin.x+","+tStatus.origin.y+")" +
            " scale="+tStatus.scale+" alpha="+tStatus.opacity+" order="+tStatus.order+
            (tStatus.visible?" visible":"") ;
  }
}
