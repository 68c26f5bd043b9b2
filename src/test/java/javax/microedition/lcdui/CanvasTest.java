/*
 * Checks that the MIDP Canvas turns Android key and touch events into MIDP callbacks. Recorder
 * logs each callback as a string, and the test compares the log in order. It then paints through
 * serviceRepaints() and reads the View's drawn bitmap.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Keys and touches reach the canvas callbacks as MIDP calls; serviceRepaints() paints what the View shows. */
@RunWith(RobolectricTestRunner.class)
public class CanvasTest {

   /**
    * Logs each input and size callback; paint draws one red pixel at (0,0).
    */
   static class Recorder extends Canvas {
      final List<String> calls = new ArrayList<>();

      Recorder() {
         super(RuntimeEnvironment.getApplication());
      }

      public void keyPressed(int keyCode) { calls.add("down " + keyCode); }
      public void handleKeyRelease(int keyCode) { calls.add("up " + keyCode); }
      public void sizeChanged(int w, int h) { calls.add("size " + w + "x" + h); }
      public void paint(Graphics g) { g.setColor(0xFF0000); g.fillRect(0, 0, 1, 1); }
      public void pointerDragged(int x, int y) { calls.add("drag " + x + "," + y); }
      public void pointerPressed(int x, int y) { calls.add("press " + x + "," + y); }
      public void pointerReleased(int x, int y) { calls.add("release " + x + "," + y); }
   }

   private static void touch(Canvas view, int action, int x, int y) {
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
   }

   @Test
   public void inputAndPaintReachTheGame() {
      Recorder view = new Recorder();
      // Before layout there is no size, and the call must not throw.
      view.serviceRepaints();   // before layout: nothing to paint into
      // Layout to 4x3 produces the first entry, size 4x3.
      view.layout(0, 0, 4, 3);
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
      // A repeat count of 1 logs nothing, so held-key repeats are dropped.
      view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1));
      // Releasing 5 logs 53, its character code.
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
      // Back maps to -7 and volume-up logs nothing.
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
      // Down, move and up map to press, drag and release with their coordinates.
      touch(view, MotionEvent.ACTION_DOWN, 1, 2);
      touch(view, MotionEvent.ACTION_MOVE, 2, 2);
      touch(view, MotionEvent.ACTION_UP, 3, 1);
      assertEquals("[size 4x3, down -1, up 53, down -7, press 1,2, drag 2,2, release 3,1]", view.calls.toString());

      // Paints into the canvas buffer that draw then copies. (1,0) stays white because paint
      // touched only (0,0).
      view.serviceRepaints();
      Bitmap screen = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
      view.draw(new android.graphics.Canvas(screen));
      assertEquals(0xFFFF0000, screen.getPixel(0, 0));
      assertEquals(0xFFFFFFFF, screen.getPixel(1, 0));
   }
}
