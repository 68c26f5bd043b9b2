package cyraria.ares;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: launches the launcher Activity under Robolectric as a user starts the app,
 * lets the game loop run, sends the steps of -Dplay in order and saves the screen after each
 * as target/play/NN-step.png (00-start.png first). Steps, separated by spaces: an Android key
 * name without KEYCODE_ (DPAD_UP, DPAD_CENTER, SOFT_LEFT, SOFT_RIGHT, BACK, 0..9, STAR, POUND),
 * pressed for 100 ms, or held for ms as KEY*ms (DPAD_RIGHT*3000), a tap x,y in screen pixels,
 * pause (the Activity is paused and resumed, as when the user leaves the app and comes back),
 * or wait. -Dpause is the time in ms the game runs after each step.
 * Not a test (its name matches no surefire pattern):
 *   mvn -B test -Dtest=Play -Dsurefire.failIfNoSpecifiedTests=false -Dplay="wait DPAD_CENTER 240,136"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h272dp-land-mdpi")
public class Play {

   @Test
   public void play() throws Exception {
      // by name: AresDisplay is compiled only once com.game.core compiles
      ActivityController<? extends Activity> app = Robolectric.buildActivity(Class.forName("cyraria.ares.AresDisplay").asSubclass(Activity.class)).setup();
      Activity activity = app.get();
      // Default 1000 ms when -Dpause is not given.
      long pause = Long.getLong("pause", 1000);
      File dir = new File("target/play");
      dir.mkdirs();
      run(pause);
      shot(activity, new File(dir, "00-start.png"));
      int n = 0;
      for (String step : System.getProperty("play", "").trim().split("\\s+")) {
         if (step.isEmpty()) {
            continue;
         }
         // Only a tap contains a comma, for example "240,136".
         if (step.contains(",")) {
            String[] xy = step.split(",");
            touch(activity, MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            run(100);
            touch(activity, MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
         } else if (step.equals("pause")) {
            app.pause().resume();
         } else if (!step.equals("wait")) {
            // "DPAD_RIGHT*3000" splits into the name and a hold of 3000 ms. A plain name is held
            // for 100 ms.
            String[] key = step.split("\\*");
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key[0]);
            // An unknown name stops the run instead of sending KEYCODE_UNKNOWN.
            if (code == KeyEvent.KEYCODE_UNKNOWN) {
               throw new IllegalArgumentException("unknown key " + step);
            }
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            run(key.length > 1 ? Long.parseLong(key[1]) : 100);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
         }
         run(pause);
         // The step text goes into the file name, for example 02-240,136.png.
         shot(activity, new File(dir, String.format("%02d-%s.png", ++n, step)));
      }
   }

   static void touch(Activity activity, int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      // Down time equals event time, with a single pointer and no meta state.
      activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
   }

   // lets the loop thread run for ms while the main looper runs what it posts
   static void run(long ms) throws InterruptedException {
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
         // Each 10 ms slice advances the main looper's clock by 10 ms and runs what is due. The
         // sleep gives the loop thread the same 10 ms of real time. A ms of 0 or less runs no
         // slice.
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
         Thread.sleep(10);
      }
   }

   // lets the loop run until done holds; fails when that takes over ms (the job tests' wait)
   static void until(long ms, BooleanSupplier done) throws InterruptedException {
      long end = System.currentTimeMillis() + ms;
      // done is checked before any waiting, so a condition that already holds returns at once.
      while (!done.getAsBoolean()) {
         // The deadline is checked only between 20 ms slices, so a wait can run up to one slice
         // over ms.
         Assert.assertTrue("timed out", System.currentTimeMillis() < end);
         run(20);
      }
   }

   private static void shot(Activity activity, File file) throws Exception {
      View screen = activity.getWindow().getDecorView();
      // Bitmap.createBitmap throws for a zero width or height, so the window must be laid out
      // first.
      int w = screen.getWidth();
      int h = screen.getHeight();
      Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(b));
      int[] px = new int[w * h];
      b.getPixels(px, 0, w, 0, 0, w, h);
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      // Copies whole rows with stride w. Both formats hold ARGB ints.
      img.setRGB(0, 0, w, h, px, 0, w);
      ImageIO.write(img, "png", file);
   }
}
