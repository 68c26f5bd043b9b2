package cyraria.ares;

import static cyraria.ares.Fields.get;
import static cyraria.ares.Fields.set;
import static cyraria.ares.Fields.top;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_SOFT_LEFT;
import static android.view.KeyEvent.KEYCODE_SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.game.core.Achievements;
import com.game.core.BattleScreen;
import com.game.core.Game;
import com.game.core.GameCanvas;
import com.game.core.GameEngine;
import com.game.core.Hero;
import com.game.core.ScriptRunner;
import com.game.core.SpriteManager;
import com.game.core.SoundPrompt;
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
 * The in-game menus as a user plays them: New game from the title, then the bag, skills, shops,
 * SMS purchases, roulette and achievements opened from the talk scripts of 向导 (talk2) and 村长
 * (talk1) on map 1. The test reads the state each job changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h272dp-land-mdpi")
public class MenuJobsTest {
   // talk2's and talk1's menu rows
   private static final int BAG = 0, SKILLS = 1, RECORD = 6;
   private static final int PORTABLE_SHOP = 2, ROULETTE = 3;
   private ActivityController<AresDisplay> app;

   @After
   public void leave() {
      // paid is static and outlives the Activity. Without this reset, a test after smsPurchases…
      // would find SMS purchases already paid.
      BattleScreen.paid = false;
      // Pauses this start before the next test builds a new Activity over the same game statics.
      app.pause();
   }

   /**
    * The shop rows belong to 村长; BAG, SKILLS and RECORD belong to 向导.
    */
   @Test
   public void theBagEquipsAndRefusesAnItemAboveTheHerosLevel() throws Exception {
      newGame();
      Hero hero = Game.hero;
      give(95);   // 铁双刀, level 1
      give(97);   // 神兵双刀, level 30
      int attack = hero.getAttackPower();
      talk("向导", BAG);
      // The two items just given sit last in the bag, so 95 is two rows from the end. The cursor
      // starts on row 0.
      int sword = (int) get(hero, "inventorySize") - 2;
      down(sword);
      key(KEYCODE_DPAD_CENTER);
      assertEquals(95, itemId(hero.getEquippedAt(1)));
      // Equipping 95 into slot 1 adds exactly 10 to attack.
      assertEquals(attack + 10, hero.getAttackPower());
      // Moves from 95 to 97, the last row.
      down(1);
      key(KEYCODE_DPAD_CENTER);
      assertTrue(dialogText().endsWith("等级不够无法装备。"));
      // The refusal keeps 95 in slot 1 and the attack from before.
      assertEquals(95, itemId(hero.getEquippedAt(1)));
      assertEquals(attack + 10, hero.getAttackPower());
   }

   @Test
   public void skillsRiseWithPointsUpToTheirTopLevel() throws Exception {
      newGame();
      Hero hero = Game.hero;
      // The array is taken before any key is pressed. The later asserts see new levels only if the
      // hero changes this array in place.
      int[] levels = (int[]) get(hero, "weaponCounts");
      assertEquals(1, get(hero, "skillPoints"));
      talk("向导", SKILLS);
      // The first press spends the single point.
      key(KEYCODE_DPAD_CENTER);
      key(KEYCODE_DPAD_CENTER);   // no point left
      assertEquals(1, levels[0]);
      assertEquals(0, get(hero, "skillPoints"));
      set(hero, "skillPoints", 5);
      for (int i = 0; i < 4; i++) {
         key(KEYCODE_DPAD_CENTER);
      }
      assertEquals(3, levels[0]);   // its top level
      assertEquals(3, get(hero, "skillPoints"));
   }

   @Test
   public void aFullSetUnlocksItsAchievement() throws Exception {
      newGame();
      Achievements a = Achievements.getInstance();
      give(104);
      // One piece of the set leaves achievement 21 open.
      assertFalse(a.done[21]);
      give(105);   // the second piece of set 1
      // The test waits on the loop here instead of asserting right after give().
      until(() -> a.done[21]);
      assertEquals(1500, Game.hero.souls);   // its reward in souls
      assertEquals(10, a.score);
      talk("向导", RECORD);
      // Row 6 opens the menu on page 4.
      assertEquals(4, get(Game.menu, "page"));
   }

   @Test
   public void thePortableShopSellsItemsForGoldAndPurchasesForSouls() throws Exception {
      newGame();
      Hero hero = Game.hero;
      // 120 clears the progress-115 gate on 随身商店 that theShopHoldsItsProgressAndSoulGates checks.
      Game.setVar("progess", 120);
      set(hero, "gold", 60);
      talk("村长", PORTABLE_SHOP);
      key(KEYCODE_SOFT_LEFT);   // 随身商店: the item list
      key(KEYCODE_DPAD_CENTER);   // 小血瓶, 50
      assertEquals(10, get(hero, "gold"));
      // The bought item is appended as the bag's last entry.
      assertEquals(316, itemId(last(hero)));
      key(KEYCODE_SOFT_RIGHT);
      // The menu must be shut before talk() can open it again.
      until(() -> !Game.menu.isOpen());
      // Worked numbers: 30000 − 25000 leaves 5000 souls, and 1 + 20 gives 21 skill points.
      hero.souls = 30000;
      talk("村长", PORTABLE_SHOP);
      down(1);
      key(KEYCODE_SOFT_LEFT);   // 魂购买
      key(KEYCODE_SOFT_LEFT);   // 技能点+20
      confirm();
      assertEquals(21, get(hero, "skillPoints"));
      assertEquals(5000, hero.souls);
      // A soul purchase takes no gold.
      assertEquals(10, get(hero, "gold"));
   }

   @Test
   public void theShopHoldsItsProgressAndSoulGates() throws Exception {
      newGame();
      Hero hero = Game.hero;
      talk("村长", PORTABLE_SHOP);
      // No progress is set here, so a new game stands below 115.
      key(KEYCODE_SOFT_LEFT);   // 随身商店 before progress 115
      assertEquals("还不能使用.", dialogText());
      // shopOpen is set even when the item list is refused.
      assertTrue((boolean) get(Game.story, "shopOpen"));
      closeDialog();
      // Back in the shop menu, row 1 is 魂购买.
      down(1);
      key(KEYCODE_SOFT_LEFT);
      // One soul short of the 25000 price.
      hero.souls = 24999;
      key(KEYCODE_SOFT_LEFT);   // 技能点+20 for 25000 souls
      confirm();
      // The refusal changes neither the points nor the souls.
      assertEquals(1, get(hero, "skillPoints"));
      assertEquals(24999, hero.souls);
      // Enough souls now. Only the progress gate can refuse the next row.
      hero.souls = 25000;
      down(3);
      key(KEYCODE_SOFT_LEFT);   // 最强佣兵 before progress 155
      assertEquals("还不能购买此项功能", dialogText());
      closeDialog();
      // The refused 最强佣兵 leaves the hero's last flag unset.
      assertFalse(hero.flags[hero.flags.length - 1]);
      assertEquals(25000, hero.souls);
   }

   @Test
   public void smsPurchasesAreAnsweredUnpaidAndApplyOnlyWhenPaid() throws Exception {
      newGame();
      Hero hero = Game.hero;
      talk("村长", PORTABLE_SHOP);
      down(5);   // 获得20000金币
      for (int i = 0; i < 3; i++) {
         key(KEYCODE_SOFT_LEFT);   // its page, send, confirm
      }
      // The unpaid answer comes back through the loop as a toast.
      until(() -> (boolean) get(Game.story, "toastOpen"));
      assertEquals("(未付费)", Hero.smsErrorCode);
      // A new game starts with 0 gold, and an unpaid purchase adds none.
      assertEquals(0, get(hero, "gold"));
      // Dismisses the toast before the paid attempt.
      key(KEYCODE_DPAD_CENTER);
      // leave() resets this flag after the test.
      BattleScreen.paid = true;
      for (int i = 0; i < 3; i++) {
         key(KEYCODE_SOFT_LEFT);
      }
      // Paid gold is applied through the loop, not during the key press.
      until(() -> get(hero, "gold").equals(20000));
   }

   @Test
   public void theRouletteSpinsAndGivesItsPrize() throws Exception {
      newGame();
      Hero hero = Game.hero;
      int before = (int) get(hero, "inventorySize");
      talk("村长", ROULETTE);
      assertTrue(Game.roulette.isActive());
      key(KEYCODE_DPAD_CENTER);
      // The press takes one spin; 2 remain.
      assertEquals(2, get(Game.roulette, "spinsLeft"));
      until(() -> (int) get(hero, "inventorySize") > before);
      // Every prize id here is below 16.
      assertTrue(itemId(last(hero)) < 16);
      // Same wait as closeDialog(): the press is sent only after the dialog's tick passes 5.
      until(() -> (int) get(get(Game.roulette, "dialog"), "tick") > 5);
      key(KEYCODE_DPAD_CENTER);
      key(KEYCODE_SOFT_RIGHT);
      assertFalse(Game.roulette.isActive());
      // The talk script must end before the test leaves.
      until(() -> Game.currentScript == null);
   }

   // ---- the start and the keys ----

   /** The start, the sound prompt, New game, and map 1 once the opening's greeting is read. */
   private void newGame() throws Exception {
      // Five pops are taken to empty whatever the previous test left on the scene stack.
      for (int i = 0; i < 5; i++) {
         GameCanvas.popScene();   // what the last start left on the stack
      }
      // made once a process: the shop's views and the achievements the last start left
      Game.story = null;
      Game.battleScreen = null;
      set(Achievements.class, "instance", null);
      // A paused Activity leaves the engine's static paused flag set, as
      // pauseShowsItsScreenUntilATap shows.
      GameEngine.getInstance().paused = false;
      app = Robolectric.buildActivity(AresDisplay.class).setup();
      until(() -> top() instanceof SoundPrompt);
      // SOFT_LEFT answers the prompt with sound on. SOFT_RIGHT would turn it off.
      key(KEYCODE_SOFT_LEFT);
      until(() -> top() == Game.titleScreen);
      // The title menu starts on item 0, which is New game.
      key(KEYCODE_DPAD_CENTER);
      until(() -> (boolean) get(Game.gamePanel, "messageOpen"));
      // The greeting is read one press at a time. A script still running after 20 presses fails
      // the test.
      for (int i = 0; Game.currentScript != null; i++) {
         assertTrue("the greeting stays", i < 20);
         key(KEYCODE_DPAD_CENTER);
      }
   }

   /** Stands the hero left of the actor, facing it, talks and picks the menu row. */
   private void talk(String actor, int row) throws Exception {
      Object npc = SpriteManager.getInstance().findSprite(actor);
      set(Game.hero, "worldX", (int) get(npc, "worldX") - 16);
      set(Game.hero, "worldY", get(npc, "worldY"));
      set(Game.hero, "forward", true);
      // The talk press is held back until inputHold has run down to 0.
      until(() -> (int) get(Game.gamePanel, "inputHold") == 0);
      key(KEYCODE_DPAD_CENTER);
      // Rows are picked only once the question has stopped scrolling.
      until(() -> Game.gamePanel.dialog.isActive() && !(boolean) get(Game.gamePanel.dialog, "scrolling"));
      down(row);
      key(KEYCODE_DPAD_CENTER);
      until(() -> Game.menu.isOpen());
   }

   /** "是" on the panel's yes/no question. */
   private void confirm() throws Exception {
      until(() -> !(boolean) get(Game.gamePanel.dialog, "scrolling"));
      key(KEYCODE_DPAD_CENTER);
   }

   /** Reads the panel's message to its end. */
   private void closeDialog() throws Exception {
      until(() -> (int) get(Game.gamePanel.dialog, "tick") > 5);
      key(KEYCODE_DPAD_CENTER);
      assertFalse(Game.gamePanel.dialog.isActive());
   }

   private void down(int n) throws Exception {
      for (int i = 0; i < n; i++) {
         key(KEYCODE_DPAD_DOWN);
      }
   }

   /** A press; the panel's dialog polls its keys in the loop, so the key is held till it is taken. */
   private void key(int code) throws Exception {
      // Checked before the press, because the press itself can close the dialog.
      boolean polled = Game.gamePanel != null && Game.gamePanel.dialog.isActive();
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      Play.run(30);
      if (polled) {
         // keyMask returns to 0 once the loop has taken the key. An earlier release could be lost.
         until(() -> (int) get(Game.keys, "keyMask") == 0);
      }
      app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      Play.run(30);
   }

   /** Lets the game loop run until done holds (20 s at most). */
   private static void until(BooleanSupplier done) throws InterruptedException {
      Play.until(20000, done);
   }

   // ---- the game's state ----

   private static void give(int id) {
      Game.hero.addItemToInventory(new ScriptRunner(Game.getItem((short) id)));
   }

   private static Object last(Hero hero) {
      // Reads the last used slot. An empty bag would index −1 and throw.
      return ((Object[]) get(hero, "inventory"))[(int) get(hero, "inventorySize") - 1];
   }

   private static int itemId(Object runner) {
      // id is a short and widens to int here.
      return (short) get(get(runner, "data"), "id");
   }

   private static String dialogText() {
      return new String((char[]) get(Game.gamePanel.dialog, "text"));
   }
}
