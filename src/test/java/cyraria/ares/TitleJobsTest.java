/*
 * Runs the title screen's jobs the way a user does. Each test pops the scenes the last start left,
 * builds the launcher Activity under Robolectric, answers the sound prompt and then sends keys and
 * taps through the Activity. It reads the game's private fields through Fields.get to see what
 * each job changed. key() and tap() dispatch without running the loop, so an assert right after a
 * key relies on the handler changing the state during dispatch. Waits go through until, which runs
 * the loop thread and the main looper via Play.until for at most 10 s.
 */
package cyraria.ares;

import static cyraria.ares.Fields.get;
import static cyraria.ares.Fields.top;
import static android.view.KeyEvent.KEYCODE_6;
import static android.view.KeyEvent.KEYCODE_8;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_SOFT_LEFT;
import static android.view.KeyEvent.KEYCODE_SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.game.core.Dialog;
import com.game.core.Game;
import com.game.core.GameCanvas;
import com.game.core.GameEngine;
import com.game.core.SplashScreen;
import com.game.core.TitleScreen;
import com.game.core.SoundPrompt;
import java.security.Permission;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The title's jobs as a user runs them: the program starts from its launcher Activity (as Play
 * does), keys and taps go through the Activity, the game loop runs, and the test reads the state
 * the job changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h272dp-land-mdpi")
public class TitleJobsTest {
   /**
    * The controller of the current start; key(), tap() and leave() all act on it, and open()
    * replaces it in every test.
    */
   private ActivityController<AresDisplay> app;

   @After
   public void leave() {
      // the loop thread of this start parks on its pause screen; the game's statics outlive it
      app.pause();
   }

   @Test
   public void theStartShowsTheSplashThenTheSoundPromptThenTheMenu() throws Exception {
      open();
      // open() returns right after setup, so the splash is still on top before the loop has moved
      // on.
      assertTrue(top() instanceof SplashScreen);
      assertEquals(1, ((Vector<?>) get(top(), "logos")).size());
      until(() -> top() instanceof SoundPrompt);
      key(KEYCODE_SOFT_LEFT);
      until(() -> top() == Game.titleScreen);
      // A count of 1 shows the splash and the prompt were popped rather than left beneath the
      // title.
      assertEquals(1, get(GameCanvas.class, "sceneCount"));
      assertEquals(0, get(title(), "menuIndex"));
      assertTrue((int) get(title(), "rowHeight") > 0);   // the label strip holds the six items
   }

   @Test
   public void aSplashConfigThatCannotBeReadLeadsStraightToThePrompt() throws Exception {
      open();
      until(() -> top() instanceof SoundPrompt);
      // Empties the stack, so the count of 1 checked at the end is the prompt alone, with no
      // splash left under it.
      GameCanvas.popScene();
      AssetManager assets = Canvas.assets;
      // The system AssetManager holds none of the game's files, so reading the splash config
      // during pushScene fails; the finally puts the game's assets back even if the push throws,
      // since Canvas.assets is a static that later tests use.
      Canvas.assets = Resources.getSystem().getAssets();   // holds none of the game's files
      try {
         GameCanvas.pushScene(new SplashScreen());
      } finally {
         Canvas.assets = assets;
      }
      until(() -> top() instanceof SoundPrompt);
      assertEquals(1, get(GameCanvas.class, "sceneCount"));
   }

   @Test
   public void keysWalkTheMenuRound() throws Exception {
      // Trace: right and 6 each step right, 0 to 1 to 2; three lefts go 1, 0, then wrap to 5, the
      // last of the six items; one right from 5 wraps back to 0.
      start(KEYCODE_SOFT_LEFT);
      key(KEYCODE_DPAD_RIGHT);
      key(KEYCODE_6);
      assertEquals(2, get(title(), "menuIndex"));
      key(KEYCODE_DPAD_LEFT);
      key(KEYCODE_DPAD_LEFT);
      key(KEYCODE_DPAD_LEFT);
      assertEquals(5, get(title(), "menuIndex"));
      key(KEYCODE_DPAD_RIGHT);
      assertEquals(0, get(title(), "menuIndex"));
   }

   @Test
   public void tapsBesideTheFrameWalkTheMenuAndOnItConfirm() throws Exception {
      start(KEYCODE_SOFT_LEFT);
      int x = (int) get(title(), "menuX");
      // 4 px below menuY falls inside the first row, so x alone decides what a tap does.
      int y = (int) get(title(), "menuY") + 4;
      int right = x + (int) get(title(), "menuWidth") + 20;
      tap(right, y);
      until(() -> get(title(), "menuIndex").equals(1));
      tap(right, y);
      until(() -> get(title(), "menuIndex").equals(2));
      tap(x - 20, y);
      until(() -> get(title(), "menuIndex").equals(1));
      // A tap inside the frame confirms the current item; at index 1 with no save, that opens the
      // dialog.
      tap(x + 10, y);
      until(() -> dialog().isActive());
   }

   @Test
   public void continueWithNoSaveSaysSo() throws Exception {
      start(KEYCODE_SOFT_LEFT);
      key(KEYCODE_DPAD_RIGHT);
      key(KEYCODE_DPAD_CENTER);
      assertEquals("您没有存档", new String((char[]) get(dialog(), "text")));
      assertEquals(false, get(title(), "exitPending"));   // no slot panel
      // Waits for the dialog's tick to pass 5 before the press that closes it.
      until(() -> (int) get(dialog(), "tick") > 5);
      key(KEYCODE_DPAD_CENTER);
      assertFalse(dialog().isActive());
   }

   @Test
   public void soundOffAtThePromptThenVolumeUpAndDown() throws Exception {
      // Soft right at the prompt turns the sound off, hence volume 0.
      start(KEYCODE_SOFT_RIGHT);
      GameEngine sound = GameEngine.getInstance();
      assertEquals(0, sound.volume);
      // Two rights reach index 2, and centre opens its volume control.
      key(KEYCODE_DPAD_RIGHT);
      key(KEYCODE_DPAD_RIGHT);
      key(KEYCODE_DPAD_CENTER);
      // Left at 0 leaves the volume at 0, the floor.
      key(KEYCODE_DPAD_LEFT);
      assertEquals(0, sound.volume);
      // Six rights from 0 stop at 5, so the top is 5.
      for (int i = 0; i < 6; i++) {
         key(KEYCODE_DPAD_RIGHT);
      }
      assertEquals(5, sound.volume);
      key(KEYCODE_DPAD_LEFT);
      assertEquals(4, sound.volume);
      // Soft right leaves the control and returns to the menu still on index 2.
      key(KEYCODE_SOFT_RIGHT);
      assertEquals(false, get(title(), "exitPending"));
      assertEquals(2, get(title(), "menuIndex"));
   }

   @Test
   public void helpAndAboutScroll() throws Exception {
      start(KEYCODE_SOFT_LEFT);
      for (int item = 3; item <= 4; item++) {
         while (!get(title(), "menuIndex").equals(item)) {
            key(KEYCODE_DPAD_RIGHT);
         }
         key(KEYCODE_DPAD_CENTER);
         // The size check waits until the panel has grown to show the text, before any scroll key.
         until(() -> (int) get(title(), "textHeight") > 160);   // the panel has grown and shows the text
         key(KEYCODE_DPAD_DOWN);
         key(KEYCODE_8);
         // Down and 8 each scroll one step, so a step is 16 px and two make 32.
         assertEquals(32, get(title(), "scrollOffset"));
         // Three ups from 32 stop at 0, so scrolling never goes above the top.
         key(KEYCODE_DPAD_UP);
         key(KEYCODE_DPAD_UP);
         key(KEYCODE_DPAD_UP);
         assertEquals(0, get(title(), "scrollOffset"));
         key(KEYCODE_DPAD_DOWN);
         // Leaving resets scrollOffset, so the next item starts at the top.
         key(KEYCODE_SOFT_RIGHT);
         assertEquals(false, get(title(), "exitPending"));
         assertEquals(0, get(title(), "scrollOffset"));
      }
   }

   @Test
   public void moreGamesPagesTurnWithKeysAndTaps() throws Exception {
      start(KEYCODE_SOFT_LEFT);
      // Soft right on the menu opens the pages.
      key(KEYCODE_SOFT_RIGHT);
      assertEquals(true, get(title(), "pageMode"));
      key(KEYCODE_DPAD_RIGHT);
      assertEquals(1, get(title(), "pageIndex"));
      // The second right wraps from page 1 back to 0, so there are two pages.
      key(KEYCODE_DPAD_RIGHT);
      assertEquals(0, get(title(), "pageIndex"));
      tap(25, 175);   // the left arrow
      until(() -> get(title(), "pageIndex").equals(1));
      // The same corner point both closes the pages and, on the menu, reopens them; reopening
      // starts again at page 0.
      tap(470, 265);   // the bottom right corner: back
      until(() -> get(title(), "pageMode").equals(false));
      tap(470, 265);   // the corner button on the menu opens them again
      until(() -> get(title(), "pageMode").equals(true));
      assertEquals(0, get(title(), "pageIndex"));
   }

   @Test
   public void theShareButtonTakesItsTap() throws Exception {
      start(KEYCODE_SOFT_LEFT);
      // Waits until the share is done before the touch is sent.
      until(() -> Game.share.isDone());
      // Only ACTION_DOWN is sent, and pointerX staying 0 shows the title did not take it.
      Play.touch(app.get(), MotionEvent.ACTION_DOWN, 450, 12);
      assertEquals(0, get(title(), "pointerX"));   // not stored for the menu
   }

   @Test
   public void pauseShowsItsScreenUntilATap() throws Exception {
      start(KEYCODE_SOFT_LEFT);
      // Pausing and resuming the Activity is what a user does by leaving the app and coming back.
      app.pause().resume();
      until(() -> (int) get(Game.canvas, "pauseState") > 1);
      assertTrue(GameEngine.getInstance().paused);
      // Only a down is sent; the menu index staying 0 shows keys are not taken while the pause
      // screen is up.
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_DPAD_RIGHT));
      assertEquals(0, get(title(), "menuIndex"));   // keys wait for the tap
      // The asserts right after the tap show it clears pauseState and the engine's paused flag
      // during dispatch.
      tap(240, 136);
      assertEquals(0, get(Game.canvas, "pauseState"));
      assertFalse(GameEngine.getInstance().paused);
      key(KEYCODE_DPAD_RIGHT);
      assertEquals(1, get(title(), "menuIndex"));
   }

   @Test
   public void exitEndsTheProgram() throws Exception {
      start(KEYCODE_SOFT_LEFT);
      int[] exit = {-1};
      SecurityManager before = System.getSecurityManager();
      // Makes System.exit throw instead of ending the test JVM, recording its status. The empty
      // checkPermission lets every other call through, including restoring the old manager in the
      // finally.
      System.setSecurityManager(new SecurityManager() {
         public void checkPermission(Permission perm) {
         }

         public void checkExit(int status) {
            exit[0] = status;
            throw new SecurityException("the test goes on");
         }
      });
      try {
         // Left from item 0 wraps to 5, the exit item.
         key(KEYCODE_DPAD_LEFT);
         key(KEYCODE_DPAD_CENTER);   // with "more games" pages, exit shows them with "退出"
         assertEquals(true, get(title(), "quitMode"));
         key(KEYCODE_SOFT_RIGHT);
         // Status 0 and a finishing Activity together show the exit job ended the program.
         until(() -> exit[0] == 0 && app.get().isFinishing());
      } finally {
         System.setSecurityManager(before);
      }
   }

   private void open() {
      // Up to five pops clear what the last start left on the shared scene stack.
      for (int i = 0; i < 5; i++) {
         GameCanvas.popScene();   // what the last start left on the stack
      }
      // A paused flag left by a prior start would otherwise keep the new game loop parked.
      GameEngine.getInstance().paused = false;
      app = Robolectric.buildActivity(AresDisplay.class).setup();
   }

   /** The start to the title menu, the sound prompt answered with the given soft key. */
   private void start(int answer) throws Exception {
      open();
      until(() -> top() instanceof SoundPrompt);
      key(answer);
      until(() -> top() == Game.titleScreen);
   }

   /**
    * Down and up go out back to back with no loop run between them.
    */
   private void key(int code) {
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
   }

   /**
    * A tap is a down and an up at the same point, with no loop run between them.
    */
   private void tap(int x, int y) {
      Play.touch(app.get(), MotionEvent.ACTION_DOWN, x, y);
      Play.touch(app.get(), MotionEvent.ACTION_UP, x, y);
   }

   /** Lets the game loop run until done holds (10 s at most). */
   private static void until(BooleanSupplier done) throws InterruptedException {
      // Fails with "timed out" after 10 s.
      Play.until(10000, done);
   }

   private static TitleScreen title() {
      return Game.titleScreen;
   }

   private static Dialog dialog() {
      // Reads the title's private dialog field.
      return (Dialog) get(title(), "dialog");
   }
}
