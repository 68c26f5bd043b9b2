package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The static hub: the platform objects, the scenes, the world (map, the three sprite layers, the
 * hero and the actors bound to it), the running script and the script variables, the item table,
 * the saves, and the helpers every file shares.
 */
public final class Game {

    // ---- platform, set by the app's start (AresDisplay) ----
    public static android.app.Activity activity;
    public static GameCanvas canvas;
    public static javax.microedition.midlet.MIDlet appDescriptor;
    /**
     * Major number of MIDlet-Version, written by the GameCanvas constructor.
     */
    public static int appVersion;
    /**
     * Operator platform id; on 2 the "Term" property is added to the link pages.
     */
    public static int platform;
    /**
     * Billing mode of the SMS pages: 21 sends at once, 2 asks to read the text to its end first.
     */
    public static int gameMode;
    /**
     * The game's identity for the share button and the billing bridge.
     */
    public static com.game.data.GameInfo gameData;
    public static String playerName;
    /**
     * A sprite shown by the loading screen while it needs reloading.
     */
    public static Sprite session;
    public static Object uiData;
    public static Object mapData;
    /**
     * The last save written or read, as the bytes of its body.
     */
    public static byte[] saveData;
    public static Scene pendingScene;
    public static Scene loadedScene;
    public static Object pendingDialog;

    // ---- scenes ----
    public static GamePanel gamePanel;
    public static TitleScreen titleScreen;
    public static GameMenu menu;
    public static BattleScreen battleScreen;
    public static StorySmsScreen story;
    public static share.ShareButton share;
    public static FloatButton overlay;
    /**
     * The billing window open over the title, closed when the title loads.
     */
    public static BattleScreen activeSub;
    public static RouletteScreen roulette;
    public static BattleControls battleControls;
    /**
     * The virtual key state: the touch controls press and release keys here, the hero and the
     * dialogs read them.
     */
    public static KeyState keys = new KeyState();

    // ---- world ----
    public static TileMap map;
    public static SpriteLayers sceneLayers;
    public static SpriteLayers overlayLayers;
    public static SpriteLayers backLayers;
    public static MapScene currentLevel;
    public static String stageName;
    /**
     * Per-map stage data keyed by "" + map revision: chunks of (short length, bytes), one per
     * story stage.
     */
    public static Hashtable savedStates;
    public static int maxStage;
    public static String configHead;
    public static String configTail;

    // ---- hero and the actors bound to it ----
    public static Hero hero;
    public static Mercenary companion;
    public static Character partner;
    public static Character followActor;
    public static Role scriptOwner;
    public static Role attacker;
    /**
     * Weapon form 0 to 2; a role with a team id can only be hit with the matching form.
     */
    public static int weaponType;

    // ---- scripts ----
    public static ScriptInterpreter currentScript;
    /**
     * The script variable "progess" (story progress), kept here so a new game can reset it.
     */
    public static int progress;
    private static Hashtable vars = new Hashtable();

    // ---- items, saves, helpers ----
    private static ArrayUtil items = new ArrayUtil();
    public static String[] saveNames = new String[4];
    private static DataOutputStream saveOut;
    private static DataInputStream saveIn;
    /**
     * Body chunk size, kept under the record limit. For example, a 70000-byte body goes into
     * records 2, 3 and 4 as 30000, 30000 and 10000 bytes.
     */
    private static final int CHUNK = 30000;
    private static final Random random = new Random();

    private Game() {
    }

    // ---- start ----

    /**
     * Resets the hub to a fresh start; GameCanvas.initGame runs it before anything else.
     */
    public static void initState() {
        clearWorld();
        keys.reset();
        gameData = new com.game.data.GameInfo();
        gameData.version = String.valueOf(appVersion);
    }

    /**
     * Drops the running game's hub state: the hero and the actors bound to it, the script, the
     * map and the script variables. A new game (GamePanel.startNew) and a load start from here.
     */
    static void clearWorld() {
        hero = null;
        companion = null;
        partner = null;
        followActor = null;
        scriptOwner = null;
        attacker = null;
        currentScript = null;
        map = null;
        stageName = "";
        weaponType = 0;
        progress = 0;
        // Both the integer variables and the script's text variables are dropped.
        vars.clear();
        ScriptInterpreter.variables.clear();
    }

    /**
     * Loads the item table (/item.dat: short count, then count Item records, each keyed by its
     * id), the role stat rows (/stat.dat: short rows, short stride, then rows * stride ints) and
     * the stage data (/stage.dat: short count, then count entries of UTF key, short length and
     * the bytes).
     */
    public static void initData() {
        items.clear();
        // Each file has its own try block, so a missing or broken file leaves only that table
        // empty or unchanged.
        try {
            DataInputStream in = ResourceUtil.openDataStream("/item.dat");
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                Item item = new Item();
                item.readFrom(in);
                items.put(item.id, item);
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            DataInputStream in = ResourceUtil.openDataStream("/stat.dat");
            int rows = in.readShort();
            int stride = in.readShort();
            int[] table = new int[rows * stride];
            for (int i = 0; i < table.length; i++) {
                table[i] = in.readInt();
            }
            in.close();
            // The stat table is only replaced once the whole file has been read, so a short file
            // keeps the previous table.
            Role.statTable = table;
            Role.statStride = stride;
            Role.statCount = rows;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A fresh table is made even if stage.dat then fails to load.
        savedStates = new Hashtable();
        maxStage = 0;
        try {
            DataInputStream in = ResourceUtil.openDataStream("/stage.dat");
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                String key = in.readUTF();
                byte[] data = new byte[in.readShort()];
                in.readFully(data);
                savedStates.put(key, data);
                // Counts the chunks to find the highest stage index any map has.
                DataInputStream chunks = new DataInputStream(new ByteArrayInputStream(data));
                // Starting at -1 makes the count of chunks a highest index. For example, 3 chunks
                // give stage 2. maxStage starts at 0, so a map without chunks never lowers it.
                int stage = -1;
                // At least two bytes are needed for the next chunk's length short.
                while (chunks.available() >= 2) {
                    chunks.skipBytes(chunks.readShort());
                    stage++;
                }
                if (stage > maxStage) {
                    maxStage = stage;
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the record stores and reads the settings (the volume level).
     */
    public static void initRecords() {
        byte[] settings = RecordStore.openRecordStore("settings").getRecord(1);
        if (settings != null && settings.length > 0) {
            GameEngine.getInstance().volume = settings[0];
        }
        prepareSaves();
    }

    static void saveSettings() {
        RecordStore store = RecordStore.openRecordStore("settings");
        // The volume is stored as one byte, and initRecords reads back only that first byte.
        store.setRecord(1, new byte[] { (byte) GameEngine.getInstance().volume });
        store.closeRecordStore();
    }

    /**
     * Loads the item icon sheet that every Item.draw needs.
     */
    public static void initAssets() {
        Item.loadCurrentIcon();
    }

    /**
     * Makes the world-map holder; initGame then marks the world map as not showing.
     */
    public static void initLevel() {
        currentLevel = new MapScene();
    }

    /**
     * Title loading step 1: the SDK's floating button, the in-game menu and the roulette, which
     * need the images and the item table loaded by then.
     */
    public static void prepareResources() {
        overlay = new FloatButton();
        menu = new GameMenu();
        roulette = new RouletteScreen();
    }

    // ---- script variables ----

    /**
     * An unset variable reads 0.
     */
    public static int getVar(String name) {
        // Only the exact name "progess" is routed to the progress field. Every other name goes to
        // the table.
        if ("progess".equals(name)) {
            return progress;
        }
        Integer v = (Integer) vars.get(name);
        return v == null ? 0 : v.intValue();
    }

    public static void setVar(String name, int value) {
        if ("progess".equals(name)) {
            progress = value;
        } else {
            vars.put(name, Integer.valueOf(value));
        }
    }

    public static void addVar(String name, int value) {
        // An unset variable counts as 0, so adding to it just sets the value.
        setVar(name, getVar(name) + value);
    }

    // ---- items ----

    /**
     * The item definition with this id, or null.
     */
    public static Item getItem(short id) {
        return (Item) items.get(id);
    }

    // ---- helpers ----

    /**
     * A random int from min to max, both included; min when max is not above min.
     */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        // The span is inclusive. For example, 3 to 5 uses nextInt(3), which gives 0 to 2, so the
        // result is 3 to 5.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * True when (px, py) lies in the rectangle at (x, y) of size w by h.
     */
    public static boolean hitTest(int px, int py, int x, int y, int w, int h) {
        // The right and bottom edges are excluded. With x 0 and w 10, px 0 to 9 hits.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * A message on the game panel's dialog: kind 1 closes by itself after two seconds, other kinds
     * wait for a key.
     */
    public static void showMessage(String text, int kind) {
        if (kind == 1) {
            gamePanel.dialog.showAutoClose(text.toCharArray());
        } else {
            gamePanel.dialog.showText(text.toCharArray());
        }
    }

    // ---- saves: store "save<slot>", record 1 = UTF name and body length, records 2.. = body ----

    /**
     * Reads the name of every slot; null marks an empty slot.
     */
    public static void prepareSaves() {
        for (int slot = 0; slot < saveNames.length; slot++) {
            // The name is cleared first, so a slot whose head record is gone reads as empty.
            saveNames[slot] = null;
            byte[] head = RecordStore.openRecordStore("save" + slot).getRecord(1);
            if (head != null) {
                try {
                    // Only the name is read here. The body length that follows is used only when
                    // loading.
                    saveNames[slot] = new DataInputStream(new ByteArrayInputStream(head)).readUTF();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static boolean hasSave() {
        for (int slot = 0; slot < saveNames.length; slot++) {
            if (saveNames[slot] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the running game into a slot (0 to 2, 3 is the autosave) and names the slot after
     * the stage and the hero's level. The hero's checkpoint becomes the current map's scene, which
     * GamePanel.resume runs again after a load.
     */
    public static void saveGame(int slot) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            // This must be set before hero.write, because Hero.write calls writeVariables, which
            // writes through saveOut.
            saveOut = out;
            // The write order here is the read order in loadSave, and both must change together.
            out.writeInt(weaponType);
            writePanel(out);
            LevelRepository.getInstance().save(out);
            map.writeMap(out);
            SpriteManager.getInstance().save(out);
            hero.write(out);
            Achievements.getInstance().save(out);
            out.close();
            saveData = body.toByteArray();
            String name = (stageName == null ? "" : stageName) + " Lv" + hero.level;
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            DataOutputStream headOut = new DataOutputStream(head);
            headOut.writeUTF(name);
            // The head stores the body length so that loadSave knows how many chunk records to
            // read.
            headOut.writeInt(saveData.length);
            RecordStore store = RecordStore.openRecordStore("save" + slot);
            store.setRecord(1, head.toByteArray());
            // Records hold at most 32767 bytes, so the body is split over records 2, 3, ...
            for (int pos = 0, id = 2; pos < saveData.length; pos += CHUNK, id++) {
                int len = Math.min(CHUNK, saveData.length - pos);
                byte[] part = new byte[len];
                System.arraycopy(saveData, pos, part, 0, len);
                store.setRecord(id, part);
            }
            store.closeRecordStore();
            // The slot's name only changes once every record has been written.
            saveNames[slot] = name;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            saveOut = null;
        }
    }

    /**
     * Rebuilds the world from a slot: the quests, the map, the actors with the companion, the
     * hero with the script variables, and the achievements. The title then shows a new game
     * panel.
     */
    public static void loadSave(int slot) {
        RecordStore store = RecordStore.openRecordStore("save" + slot);
        byte[] head = store.getRecord(1);
        // An empty slot returns before anything is cleared, so the running world stays as it was.
        if (head == null) {
            return;
        }
        try {
            DataInputStream headIn = new DataInputStream(new ByteArrayInputStream(head));
            headIn.readUTF();
            int length = headIn.readInt();
            byte[] body = new byte[length];
            // This reads ceil(length / CHUNK) records from id 2 upward. A zero length reads none.
            for (int pos = 0, id = 2; pos < length; pos += CHUNK, id++) {
                byte[] part = store.getRecord(id);
                System.arraycopy(part, 0, body, pos, part.length);
            }
            saveData = body;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            // This must be set before h.load, because readVariables reads the script variables
            // through saveIn.
            saveIn = in;
            // The world is only cleared once the whole body is in memory.
            clearWorld();
            sceneLayers.clear();
            overlayLayers.clear();
            backLayers.clear();
            SpriteManager.getInstance().clearAll();
            weaponType = in.readInt();
            readPanel(in);
            LevelRepository.getInstance().load(in);
            map = new TileMap();
            map.readMap(in);
            SpriteManager.getInstance().load(in);
            Hero h = new Hero();
            hero = h;
            h.init();
            h.restartMotion();
            h.load(in);
            Achievements.getInstance().load(in);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            saveIn = null;
        }
    }

    /**
     * The play time, the floor and the defeated actors of the game panel. Loading writes them into
     * the current panel, and the panel the title makes next takes them over.
     */
    private static void writePanel(DataOutputStream out) throws IOException {
        GamePanel panel = gamePanel;
        out.writeInt(panel.playTime);
        out.writeInt(panel.floorLevel);
        out.writeShort(panel.clearedActors.size());
        for (Enumeration e = panel.clearedActors.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) panel.clearedActors.get(key));
        }
    }

    private static void readPanel(DataInputStream in) throws IOException {
        GamePanel panel = gamePanel;
        panel.playTime = in.readInt();
        panel.floorLevel = in.readInt();
        // The panel gets a new table, so defeated actors from the game before the load are not
        // kept.
        Hashtable cleared = new Hashtable(50);
        for (int n = in.readShort(); n > 0; n--) {
            String key = in.readUTF();
            cleared.put(key, in.readUTF());
        }
        panel.clearedActors = cleared;
    }

    /**
     * Hero.write calls this after the hired flags: the script variables and the story progress go
     * into the save at that point.
     */
    static void writeVariables() throws IOException {
        DataOutputStream out = saveOut;
        // The order is progress, then the integer variables, then the text variables.
        // readVariables reads them back in the same order.
        out.writeInt(progress);
        out.writeShort(vars.size());
        for (Enumeration e = vars.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeInt(((Integer) vars.get(key)).intValue());
        }
        Hashtable texts = ScriptInterpreter.variables;
        out.writeShort(texts.size());
        for (Enumeration e = texts.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) texts.get(key));
        }
    }

    /**
     * Hero.load calls this after the hired flags: reads back what writeVariables wrote.
     */
    static void readVariables() throws IOException {
        DataInputStream in = saveIn;
        progress = in.readInt();
        // The tables are emptied first, so variables that are absent from the save do not survive
        // the load.
        vars.clear();
        for (int n = in.readShort(); n > 0; n--) {
            String key = in.readUTF();
            vars.put(key, Integer.valueOf(in.readInt()));
        }
        ScriptInterpreter.variables.clear();
        for (int n = in.readShort(); n > 0; n--) {
            String key = in.readUTF();
            ScriptInterpreter.variables.put(key, in.readUTF());
        }
    }
}
