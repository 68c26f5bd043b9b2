package cyraria.ares;

import static cyraria.ares.Fields.get;
import static cyraria.ares.Fields.set;
import static cyraria.ares.Fields.top;
import static android.view.KeyEvent.KEYCODE_1;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_POUND;
import static android.view.KeyEvent.KEYCODE_SOFT_LEFT;
import static android.view.KeyEvent.KEYCODE_SOFT_RIGHT;
import static android.view.KeyEvent.KEYCODE_STAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import com.game.core.ByteReader;
import com.game.core.Game;
import com.game.core.GameCanvas;
import com.game.core.GameEngine;
import com.game.core.Hero;
import com.game.core.Role;
import com.game.core.ScriptRunner;
import com.game.core.SpriteManager;
import com.game.core.SoundPrompt;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The fight's jobs as a user plays them: New game from the title, then keys and taps through the
 * Activity while the game loop runs; the test reads the state each job changes (HP, rage,
 * cooldowns, level, souls, weapon type, drops). Where a job needs a state that takes long to
 * reach (the hero beside a bandit, low HP, owned weapons), the test sets it between two frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h272dp-land-mdpi")
public class FightJobsTest {
   private ActivityController<AresDisplay> app;
   /**
    * This is Game.hero as newGame() found it. The jobs read and set its fields directly.
    */
   private Hero hero;

   @After
   public void leave() {
      app.pause();
   }

   @Test
   public void attacksCostStaminaAndChainIntoACombo() throws Exception {
      newGame();
      between(() -> set(hero, "stamina", 0));
      press(KEYCODE_DPAD_CENTER);
      // stepPhase 2 is the phase the hurt and the cast end in, so 2 after the key means no attack
      // began.
      assertEquals(2, get(hero, "stepPhase"));   // below 3 stamina the attack is refused
      Role bandit = nextToBandit(40);
      between(() -> set(hero, "stamina", 100));
      hold(KEYCODE_DPAD_CENTER, () -> (int) get(hero, "combo") >= 2);
      // The checks here take 80 as the bandit's full HP.
      assertTrue((int) get(bandit, "hp") < 80);
      assertTrue((int) get(hero, "stamina") < 100);   // 3 a step, back by 1 a frame
      until(() -> (int) get(hero, "combo") == 0);   // 1.5 s without a hit ends the combo
   }

   @Test
   public void aBlowHurtsAboveTheDefenceAndTakesOnePointBelowIt() throws Exception {
      newGame();
      Role bandit = nextToBandit(40);
      // Phase 4 is the hero's hurt, so the bandit's first blow has landed.
      until(() -> (int) get(hero, "stepPhase") == 4);
      int lost = 200 - (int) get(hero, "hp");
      // That is 14 a blow, so the loss from 200 HP is 14, 28, 42, and so on.
      assertTrue(lost > 0 && lost % (12 + 3 - 1) == 0);   // attack 12 + 3 a level, less the defence of 1
      until(() -> (int) get(hero, "stepPhase") == 2);   // the hurt ends with its animation, no key needed
      between(() -> {
         hero.baseDefense = 100;
         set(bandit, "defense", 100);
      });
      int hp = (int) get(hero, "hp");
      until(() -> (int) get(hero, "hp") < hp);
      // Up to 3 lets a few hits land within one wait.
      assertTrue(hp - (int) get(hero, "hp") <= 3);   // 1 a hit
      hold(KEYCODE_DPAD_CENTER, () -> (int) get(bandit, "hp") < 80);
      assertTrue(80 - (int) get(bandit, "hp") <= 3);
   }

   @Test
   public void aKilledBanditPaysSoulsAndExperienceAndDropsOrbsAndInHardModeAnItem() throws Exception {
      newGame();
      nextToBandit(40);
      int items = (int) get(Game.map, "pickupCount");
      ByteReader[] tables = (ByteReader[]) get(SpriteManager.getInstance(), "roleItems");
      // The drop tables are shared singleton state. The original goes back in the finally, even if
      // the kill times out.
      ByteReader bandits = tables[1];
      between(() -> {
         hero.hardMode = true;   // hard mode, which nothing in the game turns on
         // role 1, levels 1-99: item 318 at a chance above any roll
         tables[1] = new ByteReader(new byte[] {0, 1, 0, 99, 1, 127, 1, 62});
      });
      try {
         hold(KEYCODE_DPAD_CENTER, () -> (int) get(hero, "souls") > 0);
      } finally {
         tables[1] = bandits;
      }
      // The drop must show before the pickups are counted.
      until(() -> (int) get(Game.gamePanel, "pickupCountShown") > 0);
      assertEquals(30 + 5, get(hero, "souls"));   // souls of stat row 0 at level 1
      assertEquals(10 + 5, get(hero, "xpProgress"));
      assertNull(SpriteManager.getInstance().findSprite("山贼1"));
      assertEquals(items + 1, get(Game.map, "pickupCount"));
      // The drop is appended after the pickups counted before.
      Object dropped = ((Object[]) get(Game.map, "pickups"))[items];
      assertEquals((short) 318, get(get(dropped, "data"), "id"));
   }

   @Test
   public void enoughExperienceLevelsUp() throws Exception {
      newGame();
      nextToBandit(40);
      // level L needs 2L^2 + 50L: 52 to level 2, 108 more to level 3
      between(() -> set(hero, "xpProgress", 52 + 108 - 10));
      hold(KEYCODE_DPAD_CENTER, () -> (int) get(hero, "souls") > 0);
      assertEquals(3, get(hero, "level"));   // the kill's 15 is enough for both
      assertEquals(5, get(hero, "xpProgress"));
      // 2 x 9 + 150 = 168 for level 4.
      assertEquals(2 * 3 * 3 + 50 * 3, get(hero, "xpNeeded"));
      assertEquals(12, get(hero, "baseStrength"));
      assertEquals(3, get(hero, "skillPoints"));
      // 200 + 2 x 20.
      assertEquals(240, get(hero, "maxHp"));   // +20 vitality a level
      assertEquals(240, get(hero, "hp"));   // and HP refilled
   }

   @Test
   public void aSkillOnKey1CostsRageAndCoolsDown() throws Exception {
      newGame();
      press(KEYCODE_SOFT_LEFT);   // the menu: bag, skills, ...
      press(KEYCODE_DPAD_DOWN);
      press(KEYCODE_DPAD_CENTER);
      press(KEYCODE_DPAD_CENTER);   // the skill point buys level 1 of skill 1
      press(KEYCODE_1);   // which goes on key 1
      press(KEYCODE_SOFT_RIGHT);
      press(KEYCODE_SOFT_RIGHT);
      assertFalse(Game.menu.isOpen());
      // Slot 0, key 1, holds skill index 0.
      assertEquals(0, ((int[]) get(hero, "equippedSlots"))[0]);
      Object skill = ((Object[]) get(hero, "weapons"))[0];
      between(() -> set(hero, "spirit", 100));
      press(KEYCODE_1);
      until(() -> (boolean) get(hero, "casting"));
      // 100 - 55 = 45. The extra 5 allows a few frames of refill before the check.
      assertTrue((int) get(hero, "spirit") < 100 - 55 + 5);   // level 1 costs 55, and 1 a frame comes back
      assertTrue((int) get(skill, "cooldown") > 0);
      until(() -> (int) get(hero, "stepPhase") == 2 && !(boolean) get(hero, "casting"));
      int rage = (int) get(hero, "spirit");
      // The key is refused while the cooldown runs, and the rage keeps refilling.
      press(KEYCODE_1);   // still cooling down
      assertFalse((boolean) get(hero, "casting"));
      assertTrue((int) get(hero, "spirit") > rage);
      until(() -> (int) get(skill, "cooldown") == 0);
      // 20 is below the 55 the skill costs.
      between(() -> set(hero, "spirit", 20));
      press(KEYCODE_1);
      until(() -> "精神力不足，无法发动技能".equals(text(Game.gamePanel.dialog)));
      assertFalse((boolean) get(hero, "casting"));
   }

   @Test
   public void starStartsRageModeThatTriplesTheHit() throws Exception {
      newGame();
      assertTrue(hero.rageUnlocked);   // the opening unlocks it
      between(() -> set(hero, "charge", 100));
      press(KEYCODE_STAR);
      until(hero::isBuffed);
      // Starting rage mode spends the whole charge.
      assertEquals(0, get(hero, "charge"));
      nextToBandit(20);   // in rage mode the hero's reach is halved
      int power = (int) get(hero, "attack");
      // the damage numbers shown: the hero's hit takes 3 x power, without the spread of +-10 %
      hold(KEYCODE_DPAD_CENTER, () -> IntStream.of((int[]) get(Game.gamePanel, "damageValue")).anyMatch(d -> d == 3 * power));
      assertTrue(hero.isBuffed());
   }

   @Test
   public void poundAndTheWeaponButtonsSwitchTheWeaponType() throws Exception {
      newGame();
      between(() -> {
         for (int id : new int[] {95, 98, 100, 97}) {
            // 95, 98 and 100 are the weapons the switches below equip. 97 is owned but never
            // equipped.
            hero.addItemToInventory(new ScriptRunner(Game.getItem((short) id)));
         }
         hero.equipItem(hero.findItem(95));
      });
      assertEquals(0, Game.weaponType);
      press(KEYCODE_POUND);
      until(() -> Game.weaponType == 1);   // 双刀 -> 拳刃
      assertSame(hero.findItem(98), hero.getEquippedAt(1));
      assertSame(((Object[]) get(hero, "weaponData"))[7], ((Object[]) get(hero, "weapons"))[0]);
      // The buttons start at x 360 and stand 30 px apart, so 12 px into the third is x 432.
      tap(360 + 2 * 30 + 12, 20);   // the third button: 长矛
      until(() -> Game.weaponType == 2);
      assertSame(hero.findItem(100), hero.getEquippedAt(1));
      press(KEYCODE_POUND);
      until(() -> Game.weaponType == 0);
      assertSame(hero.findItem(95), hero.getEquippedAt(1));   // not 97, which needs level 30
   }

   @Test
   public void belowFortyPercentAPotionIsUsedByItself() throws Exception {
      newGame();
      // Two potions, so using one leaves one.
      between(() -> hero.addItemCount(new ScriptRunner(Game.getItem((short) 316)), 2));
      // 81 is above 40 % of 200.
      between(() -> set(hero, "hp", 81));
      Play.run(300);
      assertEquals(81, get(hero, "hp"));   // 40 % of 200 is 80
      between(() -> set(hero, "hp", 79));
      // One potion raises 79 by 100.
      until(() -> (int) get(hero, "hp") == 179);
      assertEquals(1, get(hero.findItem(316), "quantity"));
   }

   @Test
   public void deathAsksToReviveAndNoEndsTheGame() throws Exception {
      newGame();
      nextToBandit(40);
      // Beside the bandit at 1 HP, its next blow kills.
      between(() -> set(hero, "hp", 1));
      until(() -> Game.gamePanel.dialog.isActive());
      assertEquals(0, get(hero, "hp"));
      assertEquals(109, get(Game.gamePanel.dialog, "index"));
      assertEquals("是否原地复活？", text(Game.gamePanel.dialog));
      // The question gets 700 ms before a key, as every question in this class does.
      Play.run(700);
      press(KEYCODE_DPAD_DOWN);   // 否
      press(KEYCODE_DPAD_CENTER);
      until(() -> (boolean) get(Game.gamePanel, "gameOver"));
      assertEquals("你死亡了!", new String((char[]) get(Game.gamePanel, "notice")));
   }

   @Test
   public void anUnpaidReviveEndsTheGameAndLeavesTheShopsKeysWorking() throws Exception {
      newGame();
      between(() -> set(hero, "hp", 0));   // away from the bandits, whose blows would ask again
      until(() -> Game.gamePanel.dialog.isActive());
      Play.run(700);
      press(KEYCODE_DPAD_CENTER);   // 是: the revive's purchase page
      press(KEYCODE_SOFT_LEFT);   // send
      press(KEYCODE_SOFT_LEFT);   // confirm, answered unpaid
      until(() -> (boolean) get(Game.gamePanel, "errorPending"));
      assertFalse((boolean) get(Game.story, "dialogVisible"));   // the wait box went with the send
      Play.run(700);
      press(KEYCODE_DPAD_CENTER);   // the error read
      until(() -> (boolean) get(Game.gamePanel, "gameOver"));
   }

   @Test
   public void aMercenaryIsHiredForSoulsAndRefusedWithout() throws Exception {
      newGame();
      place(230, 160);   // beside 佣兵1
      talkAndHire();
      assertEquals("您的魂不足以雇佣此雇佣兵。", text(Game.gamePanel.dialog));
      Play.run(700);
      press(KEYCODE_DPAD_CENTER);
      until(() -> !scriptRunning());
      assertEquals(0, Game.getVar("yongbing1"));
      assertEquals(0, get(hero, "souls"));
      // 300 is the price the mercenary names.
      between(() -> set(hero, "souls", 300));
      talkAndHire();
      assertEquals("获得新雇佣兵是否立刻使用？", text(Game.gamePanel.dialog));
      // The 300 souls are spent in full.
      assertEquals(0, get(hero, "souls"));
      assertEquals(1, Game.getVar("yongbing1"));
      assertNull(SpriteManager.getInstance().findSprite("佣兵1"));
   }

   /** Fire beside 佣兵1: its words, then the choice 雇佣 / 算了 answered 雇佣. */
   private void talkAndHire() throws Exception {
      press(KEYCODE_DPAD_CENTER);
      until(() -> (boolean) get(Game.gamePanel, "messageOpen"));   // "雇佣我需要300魂。"
      closeMessages();
      until(() -> Game.gamePanel.dialog.isActive());
      Play.run(700);
      press(KEYCODE_DPAD_CENTER);
      // Any text other than 雇佣 is the answer to the hire.
      until(() -> Game.gamePanel.dialog.isActive() && !"雇佣".equals(text(Game.gamePanel.dialog)));
   }

   /** Fire until the message box of the running script is closed. */
   private void closeMessages() throws Exception {
      while ((boolean) get(Game.gamePanel, "messageOpen")) {
         // 300 ms before each key, so the message takes it.
         Play.run(300);
         press(KEYCODE_DPAD_CENTER);
      }
   }

   // ---- the start and the drive ----

   /** From the launcher through the sound prompt and New game to the first map, the greeting closed. */
   private void newGame() throws Exception {
      for (int i = 0; i < 5; i++) {
         GameCanvas.popScene();   // what the last start left on the stack
      }
      GameEngine.getInstance().paused = false;
      app = Robolectric.buildActivity(AresDisplay.class).setup();
      until(() -> top() instanceof SoundPrompt);
      press(KEYCODE_SOFT_LEFT);
      until(() -> top() == Game.titleScreen);
      press(KEYCODE_DPAD_CENTER);
      // The greeting is open, so closeMessages() has it to close.
      until(() -> Game.hero != null && Game.map != null && (boolean) get(Game.gamePanel, "messageOpen"));
      hero = Game.hero;
      closeMessages();
   }

   /** The hero dx px left of the first bandit, facing it. */
   private Role nextToBandit(int dx) throws Exception {
      Role bandit = (Role) SpriteManager.getInstance().findSprite("山贼1");
      // Same row as the bandit, dx px to its left.
      place((int) get(bandit, "worldX") - dx, (int) get(bandit, "worldY"));
      return bandit;
   }

   private void place(int x, int y) throws Exception {
      between(() -> {
         hero.moveTo(x, y);
         hero.setDirection(3);
      });
   }

   /** Changes the game between two frames: the loop skips the game's update while the panel is paused. */
   private static void between(Runnable change) throws Exception {
      // The panel's own pause state is restored afterwards, not simply cleared.
      boolean paused = Game.gamePanel.paused;
      Game.gamePanel.paused = true;
      int frame = (int) get(GameCanvas.class, "frameCount");
      // This waits two frames on, for example from 10 to 12, so any frame under way when the flag
      // was set has ended and the change lands between updates.
      until(() -> (int) get(GameCanvas.class, "frameCount") > frame + 1);
      try {
         change.run();
      } finally {
         Game.gamePanel.paused = paused;
      }
   }

   /** A key held for two frames. */
   private void press(int code) throws Exception {
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      Play.run(250);
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      Play.run(100);
   }

   /** A key held until done. */
   private void hold(int code, BooleanSupplier done) throws Exception {
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      try {
         until(done);
      } finally {
         // The key is released even when the wait times out.
         app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      }
   }

   private void tap(int x, int y) throws Exception {
      Play.touch(app.get(), MotionEvent.ACTION_DOWN, x, y);
      Play.run(250);
      Play.touch(app.get(), MotionEvent.ACTION_UP, x, y);
      Play.run(100);
   }

   /** Lets the game loop run until done holds (20 s at most). */
   private static void until(BooleanSupplier done) throws InterruptedException {
      Play.until(20000, done);
   }

   private static boolean scriptRunning() {
      return (boolean) call(Game.gamePanel, "scriptRunning");
   }

   private static String text(Object dialog) {
      char[] text = (char[]) get(dialog, "text");
      // A missing text counts as "".
      return text == null ? "" : new String(text);
   }

   private static Object call(Object owner, String name) {
      try {
         // getDeclaredMethod sees only methods declared by the owner's own class, none inherited.
         Method m = owner.getClass().getDeclaredMethod(name);
         m.setAccessible(true);
         return m.invoke(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }
}
