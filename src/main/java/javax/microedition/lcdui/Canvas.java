package javax.microedition.lcdui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Canvas as an Android View. serviceRepaints() paints on the calling thread into a back buffer of
 * the View's size, and onDraw shows the last painted frame. Keys arrive as MIDP codes, touches as
 * pointer calls.
 * Nothing here locks on this: the loop thread holds the canvas monitor while the game runs.
 */
public abstract class Canvas extends View {
   // Opens a resource by its path without the leading '/', from the app's assets.
   public static AssetManager assets;
   /**
    * A private monitor for buffer, graphics and shown, shared by the painting thread and the UI
    * thread.
    */
   private final Object lock = new Object();
   private Image buffer;
   private Graphics graphics;
   // what onDraw shows: the buffer's pixels after the last paint
   private Bitmap shown;

   public Canvas(Context context) {
      super(context);
      this.setFocusable(true);
      this.setFocusableInTouchMode(true);
   }

   public abstract void keyPressed(int keyCode);

   public abstract void handleKeyRelease(int keyCode);

   public abstract void sizeChanged(int width, int height);

   public abstract void paint(Graphics g);

   public abstract void pointerDragged(int x, int y);

   public abstract void pointerPressed(int x, int y);

   public abstract void pointerReleased(int x, int y);

   // 立即在调用线程上绘制一帧；视图尚无尺寸时不绘制
   public final void serviceRepaints() {
      synchronized (this.lock) {
         if (this.graphics == null) {
            return;
         }
         this.graphics.reset();
         this.paint(this.graphics);
         // The finished frame is copied into shown under the lock, so onDraw never shows a
         // half-painted frame.
         this.shown.setPixels(this.buffer.px, 0, this.buffer.w, 0, 0, this.buffer.w, this.buffer.h);
      }
      // postInvalidate works off the UI thread. It is outside the lock so the redraw it schedules
      // does not wait on this thread.
      this.postInvalidate();
   }

   // paints now, from a thread other than the loop
   public final void flushFrame() {
      this.serviceRepaints();
   }

   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      synchronized (this.lock) {
         // Buffers are rebuilt at the new size, and sizeChanged runs under the same lock, so no
         // paint sees a half-updated set.
         this.buffer = Image.createImage(w, h);
         this.graphics = this.buffer.getGraphics();
         this.shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
         this.sizeChanged(w, h);
      }
   }

   protected void onDraw(android.graphics.Canvas canvas) {
      synchronized (this.lock) {
         // shown is null until the first size change.
         if (this.shown != null) {
            canvas.drawBitmap(this.shown, 0, 0, null);
         }
      }
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      int code = midp(keyCode);
      if (code == 0) {
         // Unmapped keys go to View so the system keeps its default handling of them.
         return super.onKeyDown(keyCode, event);
      }
      // Held keys repeat on Android. Only the first press reaches keyPressed, while the release
      // still arrives once.
      if (event.getRepeatCount() == 0) {
         this.keyPressed(code);
      }
      return true;
   }

   public boolean onKeyUp(int keyCode, KeyEvent event) {
      int code = midp(keyCode);
      if (code == 0) {
         return super.onKeyUp(keyCode, event);
      }
      this.handleKeyRelease(code);
      return true;
   }

   public boolean onTouchEvent(MotionEvent event) {
      int x = (int) event.getX();
      int y = (int) event.getY();
      // Coordinates are the first pointer's. Other action kinds are ignored, and the event is
      // always consumed.
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            this.pointerPressed(x, y);
            break;
         case MotionEvent.ACTION_MOVE:
            this.pointerDragged(x, y);
            break;
         case MotionEvent.ACTION_UP:
            this.pointerReleased(x, y);
            break;
      }
      return true;
   }

   // Android key code -> MIDP key code, 0 if the game has no such key
   private static int midp(int keyCode) {
      switch (keyCode) {
         case KeyEvent.KEYCODE_DPAD_UP:
            return -1;
         case KeyEvent.KEYCODE_DPAD_DOWN:
            return -2;
         case KeyEvent.KEYCODE_DPAD_LEFT:
            return -3;
         case KeyEvent.KEYCODE_DPAD_RIGHT:
            return -4;
         case KeyEvent.KEYCODE_DPAD_CENTER:
         case KeyEvent.KEYCODE_ENTER:
            return -5;
         case KeyEvent.KEYCODE_SOFT_LEFT:
         case KeyEvent.KEYCODE_MENU:
            return -6;
         case KeyEvent.KEYCODE_SOFT_RIGHT:
         // BACK is consumed as -7, so the system back action does not run while this View handles
         // keys.
         case KeyEvent.KEYCODE_BACK:
            return -7;
         case KeyEvent.KEYCODE_STAR:
            return 42;
         case KeyEvent.KEYCODE_POUND:
            return 35;
      }
      // Digits map to their character codes, so KEYCODE_5 gives '5', which is 53.
      return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? keyCode - KeyEvent.KEYCODE_0 + '0' : 0;
   }
}
