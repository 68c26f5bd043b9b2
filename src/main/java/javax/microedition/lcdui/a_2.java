package javax.microedition.lcdui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Canvas as an Android View. g() paints on the calling thread into a back buffer of the View's
 * size, and onDraw shows the last painted frame. Keys arrive as MIDP codes, touches as pointer calls.
 * Nothing here locks on this: the loop thread holds the canvas monitor while the game runs.
 */
public abstract class a_2 extends View {
   // Opens a resource by its path without the leading '/', from the app's assets.
   public static AssetManager w;
   private final Object lock = new Object();
   private e buffer;
   private d graphics;
   // what onDraw shows: the buffer's pixels after the last paint
   private Bitmap shown;

   public a_2(Context context) {
      super(context);
      this.setFocusable(true);
      this.setFocusableInTouchMode(true);
   }

   // key pressed
   public abstract void a(int keyCode);

   // key released
   public abstract void handleKeyRelease(int keyCode);

   // size changed
   public abstract void a(int width, int height);

   // paint
   public abstract void a(d g);

   // pointer dragged
   public abstract void b(int x, int y);

   // pointer pressed
   public abstract void c(int x, int y);

   // pointer released
   public abstract void d(int x, int y);

   // 立即在调用线程上绘制一帧；视图尚无尺寸时不绘制
   public final void g() {
      synchronized (this.lock) {
         if (this.graphics == null) {
            return;
         }
         this.graphics.reset();
         this.a(this.graphics);
         this.shown.setPixels(this.buffer.px, 0, this.buffer.w, 0, 0, this.buffer.w, this.buffer.h);
      }
      this.postInvalidate();
   }

   // paints now, from a thread other than the loop
   public final void flushFrame() {
      this.g();
   }

   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      synchronized (this.lock) {
         this.buffer = e.createImage(w, h);
         this.graphics = this.buffer.getGraphics();
         this.shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
         this.a(w, h);
      }
   }

   protected void onDraw(Canvas canvas) {
      synchronized (this.lock) {
         if (this.shown != null) {
            canvas.drawBitmap(this.shown, 0, 0, null);
         }
      }
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      int code = midp(keyCode);
      if (code == 0) {
         return super.onKeyDown(keyCode, event);
      }
      if (event.getRepeatCount() == 0) {
         this.a(code);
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
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            this.c(x, y);
            break;
         case MotionEvent.ACTION_MOVE:
            this.b(x, y);
            break;
         case MotionEvent.ACTION_UP:
            this.d(x, y);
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
         case KeyEvent.KEYCODE_BACK:
            return -7;
         case KeyEvent.KEYCODE_STAR:
            return 42;
         case KeyEvent.KEYCODE_POUND:
            return 35;
      }
      return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? keyCode - KeyEvent.KEYCODE_0 + '0' : 0;
   }
}
