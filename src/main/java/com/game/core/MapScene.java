package com.game.core;

import java.io.DataInputStream;

/**
 * The world map and stage select. The stages come from /mapscene.dat: the picture's image id,
 * then per stage its name, scene number, marker position on the picture and the script variable
 * (with its minimum value) that opens it. Choosing an open stage runs its "scene<N>" script, the
 * same kind of script Hero.loadSavedScene runs for a checkpoint.
 */
public final class MapScene extends Scene {

    /** The world map is on the scene stack. */
    static boolean active;

    /**
     * -1 means no picture: drawMap then only fills the background, and marker positions count from
     * the screen's top-left corner.
     */
    private static short imageId = -1;
    /**
     * Starts empty so openStages, the map and stageOfScene work with no stages before loadMapData
     * or after it fails.
     */
    private static String[] names = new String[0];
    private static short[] scenes;
    private static short[] markX;
    private static short[] markY;
    private static String[] vars;
    private static short[] minValues;

    /** Indexes of the stages open when the map was entered, and the one under the cursor. */
    private int[] open;
    private int selected;
    /**
     * Stage chosen by a key or tap; its script starts on the loop thread in onShow. LEAVE leaves
     * a map that has no open stage.
     */
    private int chosen = -1;
    private static final int LEAVE = -2;
    /** The script that may wait on the map (GamePanel.startMapScene), and its entry then. */
    private ScriptInterpreter owner;
    private int ownerPc;

    /**
     * Reads the stage table once. A missing or short file leaves the stages read so far out, so
     * the map is then empty.
     */
    static void loadMapData() {
        try {
            DataInputStream in = ResourceUtil.openDataStream("/mapscene.dat");
            short picture = in.readShort();
            // Count is s16; a negative value throws NegativeArraySizeException, caught below, and
            // the old table stays.
            int count = in.readShort();
            String[] n = new String[count];
            short[] s = new short[count];
            short[] x = new short[count];
            short[] y = new short[count];
            String[] v = new String[count];
            short[] m = new short[count];
            for (int i = 0; i < count; i++) {
                n[i] = in.readUTF();
                s[i] = in.readShort();
                x[i] = in.readShort();
                y[i] = in.readShort();
                v[i] = in.readUTF();
                m[i] = in.readShort();
            }
            in.close();
            // The fields change only after the whole file is read, and names last, so names.length
            // never exceeds the other arrays.
            imageId = picture;
            scenes = s;
            markX = x;
            markY = y;
            vars = v;
            minValues = m;
            names = n;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A stage is open when it names no variable, or the variable has reached its minimum. */
    static int[] openStages() {
        int[] found = new int[names.length];
        int count = 0;
        for (int i = 0; i < names.length; i++) {
            // An empty variable name leaves the stage open whatever the script variables hold.
            if (vars[i].length() == 0 || Game.getVar(vars[i]) >= minValues[i]) {
                found[count++] = i;
            }
        }
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * Names of the open stages, in table order.
     */
    static String[] loadSceneNames() {
        int[] list = openStages();
        String[] result = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = names[list[i]];
        }
        return result;
    }

    /** Index of the stage whose scene number is the given map number, or -1. */
    static int stageOfScene(int scene) {
        // When two stages share a scene number the first one wins.
        for (int i = 0; i < names.length; i++) {
            if (scenes[i] == scene) {
                return i;
            }
        }
        return -1;
    }

    static String stageName(int stage) {
        return names[stage];
    }

    /**
     * Makes the script of the stage with this name the current script; the engine runs it from
     * the next frame, on the loop thread.
     */
    static void runScene(String name) {
        // Matched by name, first match; an unknown name leaves the current script unchanged.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                ScriptInterpreter script = new ScriptInterpreter("scene" + scenes[i]);
                // Rewound so the script starts from its entry rather than where an earlier run
                // stopped.
                script.rewind();
                Game.currentScript = script;
                return;
            }
        }
    }

    /**
     * Draws the picture centred on the screen (a plain fill when there is none) and a marker with
     * its name for each listed stage; the marked stage gets the menu cursor.
     */
    static void drawMap(javax.microedition.lcdui.Graphics g, int[] list, int mark) {
        int left = 0;
        int top = 0;
        g.setColor(0x1F3A2A);
        g.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
        if (imageId >= 0) {
            javax.microedition.lcdui.Image picture = ImageBank.getInstance().getImage(imageId);
            // Subtraction binds before the shift, so this centres the picture: screen 240, picture
            // 200 wide gives left 20; a wider picture gives a negative offset.
            left = Scene.screenWidth - picture.getWidth() >> 1;
            top = Scene.screenHeight - picture.getHeight() >> 1;
            g.drawImage(picture, left, top, 0);
        }
        BitmapFont font = BitmapFont.getInstance();
        for (int k = 0; k < list.length; k++) {
            int i = list[k];
            int x = left + markX[i];
            int y = top + markY[i];
            g.setColor(0x000000);
            g.fillRect(x - 5, y - 5, 10, 10);
            g.setColor(i == mark ? 0xFFD040 : 0xC03020);
            g.fillRect(x - 4, y - 4, 8, 8);
            g.setColor(i == mark ? 0xFFFF80 : 0xFFFFFF);
            // The label sits 7 px below the marker centre.
            font.drawAlignedText(g, names[i], x, y + 7, 0x11);
            if (i == mark) {
                // The menu's shared cursor is moved onto the marked stage; tick advances its
                // animation once per paint.
                Sprite cursor = Game.menu.cursor;
                cursor.worldX = x;
                cursor.worldY = y;
                cursor.paint(g, 0, 0);
                cursor.tick();
            }
        }
    }

    /** Shows the map on top of the scene stack, unless one is already there. */
    void enter() {
        // Only one map may be on the stack; a second enter does nothing, not even reset the
        // selection.
        for (int i = 0; i < GameCanvas.sceneCount; i++) {
            if (GameCanvas.sceneStack[i] instanceof MapScene) {
                return;
            }
        }
        active = true;
        // The waiting script and its pc are kept so wakeOwner can resume it at that entry after
        // the map closes.
        owner = Game.gamePanel.scriptOwner;
        ownerPc = owner == null ? 0 : owner.pc;
        open = openStages();
        // selected indexes open, not the stage table.
        selected = 0;
        pendingRedraw = true;
        GameCanvas.pushScene(this);
    }

    @Override
    public void paint(javax.microedition.lcdui.Graphics g) {
        // The mark passed is a stage index, compared in drawMap against the entries of open; -1
        // marks none.
        drawMap(g, open, open.length == 0 ? -1 : open[selected]);
        if (open.length == 0) {
            g.setColor(0xFFFFFF);
            BitmapFont.getInstance().drawAlignedText(g, "无可去的地方", Scene.screenWidth >> 1,
                    Scene.screenHeight >> 1, 0x11);
            Game.menu.drawSoftKeys(g, null, null, "返回");
        } else {
            Game.menu.drawSoftKeys(g, "进入", null, null);
        }
    }

    @Override
    public void onKeyDown(int key) {
        // Once a stage is chosen, keys are ignored until onShow handles the choice, so it is taken
        // only once.
        if (chosen != -1) {
            return;
        }
        if (open.length == 0) {
            // On an empty map key -7 is the only way out; on a map with stages no key sets LEAVE.
            if (key == -7) {
                chosen = LEAVE;
            }
            return;
        }
        switch (key) {
            case -1:
            case -3:
            case 50:
            case 52:
                // Adding open.length keeps the sum non-negative before the modulo: 0 with 3 stages
                // moves to 2.
                selected = (selected + open.length - 1) % open.length;
                break;
            case -2:
            case -4:
            case 56:
            case 54:
                selected = (selected + 1) % open.length;
                break;
            case -5:
            case -6:
            case 53:
                // chosen holds the stage index, not the position in open.
                chosen = open[selected];
                break;
        }
    }

    /** A tap on a marker selects it; a second tap on the selected one enters it. */
    @Override
    public void onPointerPressed(int x, int y) {
        // The soft key areas are tested before the markers and take the tap even over a marker.
        int softKey = GameMenu.softKeyAt(x, y);
        if (softKey != 0) {
            onKeyDown(softKey);
            return;
        }
        // The same offset as drawMap, so the hit boxes line up with the drawn markers.
        int left = 0;
        int top = 0;
        if (imageId >= 0) {
            javax.microedition.lcdui.Image picture = ImageBank.getInstance().getImage(imageId);
            left = Scene.screenWidth - picture.getWidth() >> 1;
            top = Scene.screenHeight - picture.getHeight() >> 1;
        }
        for (int k = 0; k < open.length; k++) {
            // A 20 by 20 box centred on the marker.
            if (Game.hitTest(x, y, left + markX[open[k]] - 10, top + markY[open[k]] - 10, 20, 20)) {
                if (k == selected) {
                    // Going through onKeyDown keeps the guard that takes a choice only once.
                    onKeyDown(-6);
                } else {
                    selected = k;
                }
                return;
            }
        }
    }

    /** Leaves the map, wakes a script that waited on it and starts the chosen stage's scene script. */
    @Override
    public void onShow() {
        // Runs on the loop thread, where the scripts run, rather than in the key handler.
        if (chosen != -1) {
            // The name is read and chosen cleared before the scene is popped, so a later onShow
            // does not run the choice again.
            String name = chosen == LEAVE ? null : names[chosen];
            chosen = -1;
            GameCanvas.popScene();
            active = false;
            // The waiting script is woken before runScene makes the stage script current.
            GameMenu.wakeOwner(owner, ownerPc);
            owner = null;
            if (name != null) {
                runScene(name);
            }
        }
    }
}
