package com.game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saves through Game.saveGame and loads through Game.loadSave, as the title's "continue" does. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

   /** The start and the title's "new game": the opening script makes the hero and map 1. */
   @Before
   public void newGame() {
      // RecordStore takes its files directory from NativeGame.context.
      NativeGame.context = RuntimeEnvironment.getApplication();
      javax.microedition.lcdui.Canvas.assets = NativeGame.context.getAssets();
      // GameCanvas.initGame's steps before its first scene (the splash needs the view on screen)
      Resources.init();
      LevelRepository.init();
      Game.initState();
      Game.initData();
      Game.sceneLayers = new SpriteLayers();
      Game.overlayLayers = new SpriteLayers();
      Game.backLayers = new SpriteLayers();
      Game.initRecords();
      GameEngine.getInstance().volume = 0; // sound off: no music player under the test
      GameCanvas.sceneCount = 0;
      Game.prepareResources();
      Game.progress = 0;
      LevelRepository.getInstance().reset();
      Game.gamePanel = new GamePanel();
      GameCanvas.pushScene(Game.gamePanel);
      Game.gamePanel.startNew();
      Game.gamePanel.start();
      // Ten engine ticks. The hero must exist after them.
      for (int i = 0; i < 10; i++) {
         GameEngine.getInstance().update();
      }
      assertNotNull(Game.hero);
   }

   /** TitleScreen.onAccept for a chosen slot. */
   private static void continueFrom(int slot) {
      Game.loadSave(slot);
      GameCanvas.popScene();
      GamePanel panel = new GamePanel();
      GameCanvas.pushScene(panel);
      Game.gamePanel = panel;
      panel.resume();
   }

   @Test
   public void aSavedGameReadBackIsTheSameGame() {
      Hero hero = Game.hero;
      hero.addExperience(500);
      hero.hp -= 7;   // hurt: the save keeps the HP, not the maximum
      int hp = hero.hp;
      hero.gold = 321;
      hero.worldX += 48;
      Game.gamePanel.playTime = 77;
      Game.saveGame(0);
      // Kept to compare with a second save after loading.
      byte[] saved = Game.saveData;
      int level = hero.level;
      // A new game starts at a lower level, which shows the next load really restores.
      newGame();
      assertNotEquals(level, Game.hero.level);
      Game.prepareSaves();
      // The slot's name ends with "Lv" and the saved level. Slot 1 was never written.
      assertEquals("Lv" + level, Game.saveNames[0].substring(Game.saveNames[0].indexOf("Lv")));
      assertNull(Game.saveNames[1]);
      continueFrom(0);
      assertEquals(level, Game.hero.level);
      assertEquals(321, Game.hero.gold);
      assertEquals(hp, Game.hero.hp);
      // the map, the actors with the companion, the hero, the achievements: all read back as written
      Game.saveGame(1);
      // A byte-for-byte match shows the load changed nothing, play time included.
      assertArrayEquals(saved, Game.saveData);
   }

   @Test
   public void scriptVariablesAreReadAsSetAndSurviveASave() {
      Game.setVar("yongbing1", 2);
      Game.addVar("yongbing1", 3);
      // "progess" is the variable name scripts use. Setting it also sets Game.progress.
      Game.setVar("progess", 115);
      assertEquals(5, Game.getVar("yongbing1"));
      assertEquals(115, Game.progress);
      // An unset variable reads 0.
      assertEquals(0, Game.getVar("unset"));
      Game.saveGame(2);
      newGame();
      // A new game clears variables; only the load brings them back.
      assertEquals(0, Game.getVar("yongbing1"));
      continueFrom(2);
      assertEquals(5, Game.getVar("yongbing1"));
      assertEquals(115, Game.getVar("progess"));
   }

   /** IF quest 1 started (type 3) / completed (type 5), as scripts ask it. */
   private static int questIs(int type) {
      Condition c = new Condition();
      // Op 0, the condition type, then quest id 1 in two bytes.
      c.readFrom(new ByteReader(new byte[] {0, (byte) type, 0, 1}));
      return c.evaluate();
   }

   @Test
   public void aQuestsProgressSurvivesASave() {
      // what script command 0x48 does to take quest 1
      LevelInfo quest = LevelRepository.getInstance().getQuest((short) 1);
      quest.activate();
      // Both activate() and the active flag are set.
      quest.active = true;
      Game.saveGame(0);
      newGame();
      assertEquals(0, questIs(3));
      continueFrom(0);
      assertEquals(1, questIs(3));
      assertEquals(0, questIs(5));
      // After the load, getLevels(false) holds exactly one entry.
      assertEquals(1, LevelRepository.getInstance().getLevels(false).length);
   }
}
