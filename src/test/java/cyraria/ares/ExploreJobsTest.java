package cyraria.ares;

import static cyraria.ares.Fields.get;
import static cyraria.ares.Fields.top;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import com.game.core.Dialog;
import com.game.core.Game;
import com.game.core.GameCanvas;
import com.game.core.GameEngine;
import com.game.core.LevelRepository;
import com.game.core.MapScene;
import com.game.core.SoundPrompt;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The jobs on the first map as a user plays them from the title: new game, walking, talking,
 * the quest, save and continue, the world map, the tutorial and the demo's end. The program
 * starts from its launcher Activity, keys and taps go through the Activity while the game loop
 * runs (its frames shortened to 20 ms), and the test reads the state the job changes. Map 1
 * (tools/DataGen.java): walls round the edge, rocks on tiles 12-13 x 4-7, the hero starts at
 * (64,160), 向导 stands at (96,80), 村长 at (128,120), the pickup lies at (32,64), the herb's tile
 * is (14,2), the exit is the right edge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h272dp-land-mdpi")
public class ExploreJobsTest {
   /**
    * Built anew by each title(). The game's static state (Game, the scene stack, the frame
    * interval) outlives both this Activity and the test.
    */
   private ActivityController<AresDisplay> app;

   @After
   public void leave() throws Exception {
      // title() also pauses the previous Activity before it builds the next.
      app.pause();
      frameInterval(100);   // the loop's own pace, for the tests that start after these
   }

   @Test
   public void newGameReachesTheFirstMapWithTheHeroAlive() throws Exception {
      title();
      press(KEYCODE_DPAD_CENTER);
      until(() -> top() == Game.gamePanel && (boolean) get(Game.gamePanel, "messageOpen"));   // the greeting
      assertEquals((short) 1, get(Game.map, "mapNumber"));
      assertEquals(64, x());
      assertEquals(160, y());
      assertTrue((int) get(Game.hero, "hp") > 0);
      assertEquals(get(Game.hero, "maxHp"), get(Game.hero, "hp"));   // full life
      assertNotNull(Game.companion);
      // Half a second of play, enough for a failed frame or a revive question to show.
      Play.run(500);
      assertFalse(panelDialog().isActive());   // no revive question
      assertEquals("", get(Game.canvas, "errorMessage"));   // no frame failed on the way
   }

   @Test
   public void newGameOverASaveAsksFirst() throws Exception {
      newGame();
      saveInSlot0();
      title();
      assertEquals(1, get(Game.titleScreen, "menuIndex"));   // a save: the menu opens on continue
      press(KEYCODE_DPAD_LEFT);
      press(KEYCODE_DPAD_CENTER);
      Dialog ask = (Dialog) get(Game.titleScreen, "dialog");
      assertTrue(ask.isActive());
      assertEquals(16, get(ask, "index"));
      press(KEYCODE_DPAD_UP);   // 否
      press(KEYCODE_DPAD_CENTER);
      assertFalse(ask.isActive());
      assertSame(Game.titleScreen, top());
      // The menu still stands on New game, so the question comes again, this time with 是
      // preselected.
      press(KEYCODE_DPAD_CENTER);
      assertEquals(true, get(ask, "yesSelected"));
      press(KEYCODE_DPAD_CENTER);   // 是
      // These are two waits because x() and y() read Game.hero, and Fields.get throws on a null
      // owner.
      until(() -> top() == Game.gamePanel && Game.hero != null && Game.map != null);
      until(() -> x() == 64 && y() == 160);
      assertEquals(0, Game.getVar("progess"));
   }

   @Test
   public void keysAndTheJoystickWalkTheHeroAndTheCameraFollows() throws Exception {
      newGame();
      hold(KEYCODE_DPAD_DOWN, () -> y() >= 220);
      int y = y();
      hold(KEYCODE_DPAD_RIGHT, () -> x() >= 360);
      // Walking right leaves y as it was.
      assertEquals(y, y());
      until(() -> (int) get(Game.gamePanel, "viewX") > 100);   // the camera follows to the right
      int x = x();
      // the joystick: the wheel's centre is (70, 182); a touch above it presses "up"
      Play.touch(app.get(), MotionEvent.ACTION_DOWN, 70, 142);
      until(() -> y() <= 180);
      Play.touch(app.get(), MotionEvent.ACTION_UP, 70, 142);
      // The first 200 ms let the hero come to rest after the release. Only the second span must
      // show no movement.
      Play.run(200);
      y = y();
      Play.run(200);
      assertEquals(y, y());   // released: it stands
      assertEquals(x, x());
   }

   @Test
   public void wallsAndRocksStopTheHeroWhichSlipsRoundTheirCorners() throws Exception {
      newGame();
      hold(KEYCODE_DPAD_RIGHT, () -> x() >= 170);
      // Rock tiles are 16 px: tile 12 starts at x 192 and row 4 at y 64. At y 70 the way right
      // meets the rock's top corner.
      hold(KEYCODE_DPAD_UP, () -> y() <= 70);
      // a rock's corner ahead (tile 12,4): the hero slips up past it
      hold(KEYCODE_DPAD_RIGHT, () -> x() >= 236);
      // This is above row 4's top edge at y 64, so the hero was moved up round the corner.
      assertTrue(y() < 64);
      hold(KEYCODE_DPAD_DOWN, () -> y() >= 100);
      // 232 is 8 px right of that side. The value returned is where the hero came to rest.
      assertEquals(232, stopsAt(KEYCODE_DPAD_LEFT, true));   // the rock's right side is x 224
      assertEquals(20, stopsAt(KEYCODE_DPAD_UP, false));   // the top wall, row 0
   }

   @Test
   public void thePickupAndTheHerbTileGiveTheirItems() throws Exception {
      newGame();
      assertNull(Game.hero.findItem(316));
      hold(KEYCODE_DPAD_LEFT, () -> x() <= 32);
      hold(KEYCODE_DPAD_UP, () -> Game.hero.findItem(316) != null);
      assertTrue(panelDialog().isActive());   // 获得小血瓶
      // The item's message is closed before the walk goes on.
      confirm();
      hold(KEYCODE_DPAD_DOWN, () -> y() >= 160);
      hold(KEYCODE_DPAD_RIGHT, () -> x() >= 172);   // left of the rocks (x 192)
      hold(KEYCODE_DPAD_UP, () -> y() <= 40);
      assertNull(Game.hero.findItem(200));
      hold(KEYCODE_DPAD_RIGHT, () -> x() >= 232);   // onto the herb's tile
      // The herb may come some frames after the hero reaches its tile, hence the wait.
      until(() -> Game.hero.findItem(200) != null);
      assertEquals(1, Game.getVar("草药"));
   }

   @Test
   public void talkingToTheChiefOpensHisMenuWhoseChoiceRuns() throws Exception {
      newGame();
      hold(KEYCODE_DPAD_RIGHT, () -> x() >= 170);
      hold(KEYCODE_DPAD_UP, () -> y() <= 136);
      // 128 + 15 + 8 = 151. The hero stops at least that far right of the chief's x.
      assertTrue(stopsAt(KEYCODE_DPAD_LEFT, true) >= 128 + 15 + 8);   // 村长 stands in the way
      // One step right turns the hero away from the chief.
      press(KEYCODE_DPAD_RIGHT);
      press(KEYCODE_DPAD_CENTER);
      assertFalse(scriptRunning());   // he is behind the hero
      stopsAt(KEYCODE_DPAD_LEFT, true);   // turned to him
      press(KEYCODE_DPAD_CENTER);
      // State 4 is the open choice menu.
      until(() -> (int) get(panelDialog(), "state") == 4);
      assertTrue(scriptRunning());
      assertEquals(6, ((int[]) get(panelDialog(), "lineLengths")).length);
      choose(5);   // 离开
      until(() -> !scriptRunning());
      // 选择 keeps the index of the option taken.
      assertEquals(5, Game.getVar("选择"));
      assertFalse(panelDialog().isActive());
   }

   @Test
   public void theHerbQuestStartsAndFinishes() throws Exception {
      newGame();
      talkToTheChief();
      choose(0);   // 任务
      closeMessage();   // "山上有草药..."
      until(() -> LevelRepository.getInstance().getLevels(false).length == 1);   // 获得任务：采集草药
      confirm();
      hold(KEYCODE_DPAD_RIGHT, () -> x() >= 172);   // left of the rocks (x 192)
      hold(KEYCODE_DPAD_UP, () -> y() <= 40);
      hold(KEYCODE_DPAD_RIGHT, () -> x() >= 232);
      until(() -> Game.hero.findItem(200) != null);
      // The way back to 村长: left to x 180 or less, down to y 124, then left until he blocks.
      hold(KEYCODE_DPAD_LEFT, () -> x() <= 180);
      hold(KEYCODE_DPAD_DOWN, () -> y() >= 124);
      stopsAt(KEYCODE_DPAD_LEFT, true);
      press(KEYCODE_DPAD_CENTER);
      // 任务 again, now with the herb in the bag, so the quest is handed in.
      choose(0);
      until(() -> LevelRepository.getInstance().getLevels(false).length == 0);   // 任务：采集草药完成
      assertEquals(true, get(LevelRepository.getInstance().getQuest((short) 1), "completed"));
      assertNull(Game.hero.findItem(200));
      confirm();
      until(() -> Game.hero.souls == 500);   // 获得500魂
      assertEquals(120, Game.getVar("progess"));
      confirm();
      until(() -> !scriptRunning());
   }

   @Test
   public void saveThenContinueLoadsTheSameGame() throws Exception {
      newGame();
      // 130 is saved. The walk away and the 0 set afterwards let the load prove that both the
      // place and the value came from the slot.
      Game.setVar("progess", 130);
      saveInSlot0();
      int x = x();
      int y = y();
      hold(KEYCODE_DPAD_DOWN, () -> y() >= 200);
      Game.setVar("progess", 0);
      title();
      press(KEYCODE_DPAD_CENTER);   // continue: the slot panel
      assertEquals(true, get(Game.titleScreen, "exitPending"));
      press(KEYCODE_DPAD_CENTER);   // slot 1
      Dialog ask = (Dialog) get(Game.titleScreen, "dialog");
      assertEquals(6, get(ask, "index"));   // 是否读取这个进度？
      // As in choose(), the answer is given only once the text has stopped scrolling.
      until(() -> !(boolean) get(ask, "scrolling"));
      press(KEYCODE_DPAD_CENTER);
      until(() -> top() == Game.gamePanel && Game.hero != null);
      assertEquals((short) 1, get(Game.map, "mapNumber"));
      assertEquals(x, x());
      assertEquals(y, y());
      assertEquals(130, Game.getVar("progess"));
   }

   @Test
   public void theWorldMapOpensItsStagesByProgressAndTheExitLeadsThere() throws Exception {
      newGame();
      saveInSlot0();   // a save leaves the way to the world map as it was
      talkToTheGuide();
      choose(7);   // 世界地图
      until(() -> top() instanceof MapScene);
      assertEquals(1, ((int[]) get(top(), "open")).length);   // 村东空地 opens at progess 100
      press(KEYCODE_DPAD_CENTER);   // 新手村: scene2
      // 新手村 puts the hero back at the start (64,160), where talkToTheGuide() begins.
      until(() -> top() == Game.gamePanel && x() == 64 && y() == 160);
      // At 120 the second stage, 村东空地, opens as well.
      Game.setVar("progess", 120);
      talkToTheGuide();
      choose(7);
      until(() -> top() instanceof MapScene);
      assertEquals(2, ((int[]) get(top(), "open")).length);
      press(KEYCODE_DPAD_RIGHT);
      press(KEYCODE_DPAD_CENTER);   // 村东空地: scene3
      until(() -> top() == Game.gamePanel && x() == 560 && y() == 160);
      hold(KEYCODE_DPAD_RIGHT, () -> top() instanceof MapScene);   // the exit on the right edge
      // At 608 or more, the hero was at the right edge when the world map came up.
      assertTrue(x() >= 608);
   }

   @Test
   public void theTutorialScrollsAndCloses() throws Exception {
      newGame();
      talkToTheGuide();
      choose(4);   // 教程
      until(() -> Game.menu.isOpen());
      assertEquals(11, get(Game.menu, "page"));
      press(KEYCODE_DPAD_DOWN);
      assertEquals(1, get(Game.menu, "top"));
      press(KEYCODE_SOFT_RIGHT);
      assertFalse(Game.menu.isOpen());
      until(() -> !scriptRunning());   // the guide's script goes on to its end
   }

   @Test
   public void inTheDemoTheStoryStopsAtThePurchasePrompt() throws Exception {
      newGame();   // javax.microedition.midlet.MIDlet.demoMode is on
      talkToTheChief();
      choose(4);   // 剧情
      until(() -> ((Vector<?>) get(Game.gamePanel, "messages")).size() == 1);
      assertEquals("demo试玩结束", new String((char[]) ((Vector<?>) get(Game.gamePanel, "messages")).get(0)));
      Object script = Game.currentScript;
      // 1.5 s without a key, time enough for a purchase menu to open if one would.
      Play.run(1500);
      assertFalse(panelDialog().isActive());   // no purchase menu
      press(KEYCODE_DPAD_CENTER);
      assertSame(script, Game.currentScript);   // it stays waiting: no more talk
      assertTrue(scriptRunning());
   }

   // ---- the start and the user's moves ----

   /** Starts the program to its title menu (sound off), the loop's frames shortened. */
   private void title() throws Exception {
      if (app != null) {
         app.pause();
      }
      // The scene stack is static, so it still holds what the last test's start put there.
      for (int i = 0; i < 5; i++) {
         GameCanvas.popScene();   // what the last start left on the stack
      }
      // The engine is shared, and a pause from the previous run may still be set.
      GameEngine.getInstance().paused = false;
      // This is set before setup(), so the loop runs at 20 ms a frame from its first frame on.
      frameInterval(20);
      app = Robolectric.buildActivity(AresDisplay.class).setup();
      until(() -> top() instanceof SoundPrompt);
      press(KEYCODE_SOFT_RIGHT);
      // Keys are sent only after the title is on top and its menu width is set.
      until(() -> top() == Game.titleScreen && (int) get(Game.titleScreen, "menuWidth") > 0);
   }

   /**
    * The field is static, so the value holds for every later test until set again. This is why
    * leave() sets 100.
    */
   private static void frameInterval(int ms) throws Exception {
      Field f = GameCanvas.class.getDeclaredField("frameInterval");
      f.setAccessible(true);
      f.set(null, ms);
   }

   /** New game from the title, the greeting read. */
   private void newGame() throws Exception {
      title();
      press(KEYCODE_DPAD_CENTER);
      // The greeting is awaited too, so closeMessage() has a message to close.
      until(() -> top() == Game.gamePanel && Game.hero != null && (boolean) get(Game.gamePanel, "messageOpen"));
      closeMessage();
   }

   private void talkToTheGuide() throws Exception {
      // This works only from the start column, x 64: walking straight up ends with 向导 at x 96 on
      // the right.
      hold(KEYCODE_DPAD_UP, () -> y() <= 80);   // 向导 (96,80) on the right, the hero faces right
      press(KEYCODE_DPAD_CENTER);
      until(() -> (int) get(panelDialog(), "state") == 4);
   }

   private void talkToTheChief() throws Exception {
      // From the start: right to x 170, up to the chief's row, then left until he blocks.
      hold(KEYCODE_DPAD_RIGHT, () -> x() >= 170);
      hold(KEYCODE_DPAD_UP, () -> y() <= 136);
      stopsAt(KEYCODE_DPAD_LEFT, true);   // against 村长 (128,120), facing him
      press(KEYCODE_DPAD_CENTER);
      until(() -> (int) get(panelDialog(), "state") == 4);
   }

   /** 存档 on the guide's menu, slot 1, back to the map. */
   private void saveInSlot0() throws Exception {
      talkToTheGuide();
      // Option 3 of the guide's menu is 存档.
      choose(3);
      until(() -> Game.menu.isOpen());
      assertEquals(6, get(Game.menu, "page"));
      press(KEYCODE_DPAD_CENTER);
      // Slot 1 on screen is index 0 of saveNames.
      assertNotNull(Game.saveNames[0]);
      // This closes the save page, and the guide's script then runs to its end.
      press(KEYCODE_SOFT_RIGHT);
      until(() -> !scriptRunning());
   }

   /** Picks option n of the open menu (dialog state 4). */
   private void choose(int n) throws Exception {
      // n must be an option the menu has, at or below the preselected one, since the loop only
      // moves down.
      until(() -> (int) get(panelDialog(), "state") == 4 && !(boolean) get(panelDialog(), "scrolling"));
      while ((int) get(panelDialog(), "selected") < n) {
         press(KEYCODE_DPAD_DOWN);
      }
      press(KEYCODE_DPAD_CENTER);
      // The menu has left state 4, so the choice has been taken when this returns.
      until(() -> (int) get(panelDialog(), "state") != 4);
   }

   /** Closes the open text dialog once it takes keys. */
   private void confirm() throws Exception {
      Dialog d = panelDialog();
      // The dialog ignores keys until its tick passes 5.
      until(() -> d.isActive() && (int) get(d, "tick") > 5);
      press(KEYCODE_DPAD_CENTER);
      // Either the dialog closed, or the same Dialog reopened for the next text, which restarts
      // its tick at 5 or less.
      until(() -> !d.isActive() || (int) get(d, "tick") <= 5);
   }

   private void closeMessage() throws Exception {
      until(() -> (boolean) get(Game.gamePanel, "messageOpen"));
      // A long message takes several presses.
      while ((boolean) get(Game.gamePanel, "messageOpen")) {
         press(KEYCODE_DPAD_CENTER);
      }
   }

   /** Walks with the key held until it blocks; returns where the hero stands. */
   private int stopsAt(int key, boolean across) throws Exception {
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      int last = -1;
      // The position is sampled every 200 ms. Two equal samples in a row mean the hero is blocked.
      for (int now = across ? x() : y(); now != last; now = across ? x() : y()) {
         last = now;
         Play.run(200);
      }
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
      // 60 ms for the loop to read the release before the next move.
      Play.run(60);
      return last;
   }

   private void hold(int key, BooleanSupplier done) throws Exception {
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      until(done);
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
      Play.run(60);
   }

   /** A key held for a few frames, as the game reads keys once a frame. */
   private void press(int key) throws Exception {
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
      // Three frames down and three up: the game sees the key held, then released, so two presses
      // in a row count as two.
      frames(3);
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
      frames(3);
   }

   /** Lets the game loop run n frames, however long they take. */
   private static void frames(int n) throws InterruptedException {
      // This counts frames, not ms, so it holds at both 20 and 100 ms a frame.
      int end = (int) get(GameCanvas.class, "frameCount") + n;
      until(() -> (int) get(GameCanvas.class, "frameCount") >= end);
   }

   /** Lets the game loop run until done holds (10 s at most). */
   private static void until(BooleanSupplier done) throws InterruptedException {
      Play.until(10000, done);
   }

   // ---- the state the jobs change ----

   private static int x() {
      return (int) get(Game.hero, "worldX");
   }

   private static int y() {
      return (int) get(Game.hero, "worldY");
   }

   private static Dialog panelDialog() {
      return Game.gamePanel.dialog;
   }

   private static boolean scriptRunning() {
      try {
         // getDeclaredMethod finds isDone only if the script's own class declares it, not a
         // superclass. No script counts as not running.
         Method done = Game.currentScript == null ? null : Game.currentScript.getClass().getDeclaredMethod("isDone");
         if (done == null) {
            return false;
         }
         done.setAccessible(true);
         return !(boolean) done.invoke(Game.currentScript);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

}
