/*
 * Runs the game's single logic thread and a small stack of scenes on a canvas. The constructor
 * starts run(), and each frame calls onShow on scenes not yet initialized, updates the GameEngine,
 * requests a repaint and sleeps out the rest of frameInterval. paint draws from the highest scene
 * flagged pendingRedraw up to the top, and key and pointer input goes only to the top scene.
 * pauseState is shared by the thread, paint and the input callbacks: resume() sets it to 1, the
 * next paint shows the pause screen and raises it, and a release then clears it and restarts the
 * engine. initGame must fill the shared Game state and push the first scene.
 */
package com.game.core;

import android.content.Context;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Raised once per logic frame in run() and once per processPending() call, so it can run ahead
     * of frameCount.
     */
    static int tickCount;
    /**
     * Raised only by the logic loop in run(), once per unpaused frame.
     */
    static int frameCount;
    public static Rect viewport;
    public static boolean running;
    public static boolean useAltScene;
    /**
     * Target frame length in milliseconds; run() sleeps whatever is left of it after each frame,
     * so 100 caps the loop at 10 frames a second and 80 at 12.5.
     */
    private static int frameInterval;
    /**
     * Capacity is five, set in the static block; index sceneCount - 1 is the top scene, the only
     * one that receives input.
     */
    static Scene[] sceneStack;
    static int sceneCount;
    static GameEngine gameEngine;
    static long lastUpdateTime;
    static String infoText;
    static String statusText;
    public String hintText;
    static long[] frameTimes;
    /**
     * 0 while the loop runs, 1 when paused but the pause screen not yet painted, 2 or more once it
     * has been painted; only values above 1 let a release unpause.
     */
    int pauseState;
    private final int startState = 1;
    static long frameStartTime;
    long lastFrameDuration;
    long lastDrawTime;
    long lastUpdateDuration;
    String debugInfo;
    private String errorMessage;

    public static void setFastFrameRate() {
        frameInterval = 80;
    }

    public static void setNormalFrameRate() {
        frameInterval = 100;
    }

    /**
     * Builds the shared game state in a fixed order before any scene exists. A second call reuses
     * the three SpriteLayers objects by clearing them instead of replacing them. It ends by
     * pushing the first scene, which the logic thread shows on its next frame.
     */
    public static void initGame() {
        ImageBank.getInstance();
        Resources.init();
        if (gameEngine == null) {
            gameEngine = GameEngine.getInstance();
        }
        LevelRepository.init();
        Game.initState();
        Game.initData();
        if (Game.sceneLayers == null) {
            Game.sceneLayers = new SpriteLayers();
        } else {
            Game.sceneLayers.clear();
        }
        if (Game.overlayLayers == null) {
            Game.overlayLayers = new SpriteLayers();
        } else {
            Game.overlayLayers.clear();
        }
        if (Game.backLayers == null) {
            Game.backLayers = new SpriteLayers();
        } else {
            Game.backLayers.clear();
        }
        SpriteLayers.reset();
        ImageBank.getInstance().clearCache();
        BitmapFont.getInstance();
        Game.initRecords();
        Game.initAssets();
        Game.initLevel();
        if (Game.currentLevel != null) {
            Game.currentLevel.active = false;
        }
        if (Game.battleControls == null) {
            Game.battleControls = new BattleControls();
        }
        // useAltScene is false unless set before this call; it picks SoundPrompt instead of
        // SplashScreen as the first scene.
        if (useAltScene) {
            pushScene(new SoundPrompt());
        } else {
            pushScene(new SplashScreen());
        }
    }

    /**
     * There is no bounds check: the array holds five scenes, so a sixth push without a pop throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void pushScene(Scene newScene) {
        sceneStack[sceneCount] = newScene;
        sceneCount++;
    }

    public static void popScene() {
        if (sceneCount > 0) {
            // Nulls the slot so the popped scene is no longer held by the stack; popping an empty
            // stack does nothing.
            sceneStack[sceneCount - 1] = null;
            sceneCount--;
        }
    }

    /**
     * Counts the frame that the loading thread draws while the loop is busy: the paint clock
     * (tickCount) and the frame time move on.
     */
    static void processPending() {
        tickCount++;
        lastUpdateTime = System.currentTimeMillis();
    }

    private static void sleepBriefly() {
        try {
            // Sleeps for 100 ms between paused passes of run() and ignores any interruption.
            Thread.sleep(100L);
        } catch (Exception e) {
        }

    }

    @Override
    public final void keyPressed(int keyCode) {
        // Key presses are dropped when no scene is on the stack and once the pause screen is up
        // (state 2 or more); state 1 still passes them through.
        if (pauseState > 1 || sceneCount == 0) {
            return;
        }
        sceneStack[sceneCount - 1].onKeyDown(keyCode);
    }

    @Override
    public final void sizeChanged(int width, int height) {
        // Stores the new size in Scene, rebuilds the viewport from it and lays out the battle
        // controls again, creating them first if they do not exist yet.
        Scene.screenWidth = width;
        Scene.screenHeight = height;
        viewport = new Rect(0, 0, Scene.screenWidth, Scene.screenHeight);
        if (Game.battleControls == null) {
            Game.battleControls = new BattleControls();
        }
        Game.battleControls.resetLayout();
    }

    @Override
    public final void paint(Graphics graphics) {
        long startTime = System.currentTimeMillis();
        graphics.setFont(BitmapFont.FONT_METRICS);
        // In any paused state the screen is filled black with white text, and pauseState goes up
        // by one per paint; this step moves it from 1 to 2 and lets a release unpause.
        if (pauseState > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
            graphics.setColor(0xffffff);
            if (hintText == null) {
                hintText = new String(TextTable.getInstance().getChars((short) 107));
            }
            // The text is placed at the middle of the screen, using half the width and half the
            // height.
            graphics.drawString("点击继续", Scene.screenWidth >> 1, Scene.screenHeight >> 1, 17);
            pauseState++;
        } else if (pauseState == 0) {
            // The clock is restarted here so that lastDrawTime measures only the scene drawing
            // below.
            startTime = System.currentTimeMillis();
            // paint from the topmost scene flagged pendingRedraw up to the top of the stack
            int i;
            for (i = sceneCount - 1; i >= 0; i--) {
                if (sceneStack[i].pendingRedraw) {
                    break;
                }
            }
            // With three scenes: if only scene 0 is flagged, scenes 0, 1 and 2 are painted in that
            // order; if scene 2 is flagged, it is painted alone; with no flag, i ends at -1 and
            // nothing is drawn.
            if (i >= 0) {
                for (; i < sceneCount; i++) {
                    sceneStack[i].paint(graphics);
                }
            }
            lastDrawTime = System.currentTimeMillis() - startTime;
        }
    }

    /**
     * Follows the same rule as pointerReleased: while the pause screen is shown, the first release
     * only unpauses and restarts the engine, and the scene never sees it.
     */
    public final void handleKeyRelease(int keyCode) {
        if (pauseState > 1) {
            pauseState = 0;
            GameEngine.getInstance().resume();
            return;
        }
        if (sceneCount == 0) {
            return;
        }
        sceneStack[sceneCount - 1].onKeyUp(keyCode);
    }

    @Override
    public final void pointerDragged(int x, int y) {
        // Drags go only to the battle controls, never to scenes, and pauseState does not filter
        // them.
        if (Game.battleControls != null) {
            Game.battleControls.onTouchDragged(x, y);
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        if (pauseState > 1 || sceneCount == 0) {
            return;
        }
        sceneStack[sceneCount - 1].onPointerPressed(x, y);
    }

    @Override
    public final void pointerReleased(int x, int y) {
        if (pauseState > 1) {
            pauseState = 0;
            GameEngine.getInstance().resume();
            return;
        }
        if (sceneCount == 0) {
            return;
        }
        // The release coordinates go to the top scene's onPointerDragged handler.
        sceneStack[sceneCount - 1].onPointerDragged(x, y);
    }

    /**
     * Sets up the host window, reads the major version and starts the logic thread, which begins
     * run() at once; that loop works on the static state that initGame fills.
     */
    public GameCanvas(Context context) {
        super(context);
        lastFrameDuration = 0L;
        lastDrawTime = 0L;
        lastUpdateDuration = 0L;
        debugInfo = "";
        errorMessage = "";
        Game.activity.requestWindowFeature(1);
        Game.activity.getWindow().setFlags(1024, 1024);
        String ver = javax.microedition.midlet.MIDlet.getAppProperty("MIDlet-Version");
        // Keeps the text before the first dot, so "2.1.0" gives 2; the property must contain a dot
        // with digits before it, or substring or parseInt throws here.
        Game.appVersion = Integer.parseInt(ver.substring(0, ver.indexOf(".")));
        Thread logicThread = new Thread(this);
        logicThread.start();
    }

    /**
     * Enters the paused state: it moves pauseState from 0 or 2 to 1 so the next paint shows the
     * pause screen, leaves higher values alone, and stops the panel timer and the engine.
     */
    public final void resume() {
        if (pauseState == 0 || pauseState == 2) {
            pauseState = 1;
        }
        GamePanel gp = Game.gamePanel;
        if (gp != null && gp.timer != null) {
            gp.timer.pause();
        }
        GameEngine.getInstance().paused = true;
        GameEngine.getInstance().pause();
    }

    @Override
    public final synchronized void run() {
        while (running) {
            try {
                while (running && pauseState == 0) {
                    frameStartTime = System.currentTimeMillis();
                    try {
                        tickCount++;
                        frameCount++;
                        lastUpdateDuration = 0L;
                        if (sceneCount != 0) {
                            long updateStart = lastUpdateTime = System.currentTimeMillis();
                            for (int i = 0; i < sceneCount; i++) {
                                // onShow is called on every frame for each scene whose initialized
                                // flag is still false; this loop never sets the flag itself.
                                if (!sceneStack[i].initialized) {
                                    sceneStack[i].onShow();
                                }
                            }
                            // The engine update is skipped while a game panel exists and is
                            // paused, but scenes still get onShow and repaints.
                            if (gameEngine != null && (Game.gamePanel == null || !Game.gamePanel.paused)) {
                                gameEngine.update();
                            }
                            lastUpdateDuration = System.currentTimeMillis() - updateStart;
                        }
                    } catch (Exception exc) {
                        // An exception from scene setup or the engine update is recorded in
                        // errorMessage, and the frame still goes on to repaint and sleep.
                        errorMessage = "\u903b\u8f91\u5f02\u5e38";
                    }
                    serviceRepaints();
                    lastFrameDuration = System.currentTimeMillis() - frameStartTime;
                    // Example: with frameInterval 100 and a 30 ms frame, the thread sleeps 70 ms;
                    // a frame of 100 ms or more gets no sleep, and the lost time is not made up.
                    if (lastFrameDuration < frameInterval) {
                        long sleepTime = frameInterval - lastFrameDuration;
                        try {
                            Thread.sleep(sleepTime);
                        } catch (Exception ex) {
                        }
                    }
                }
                // a non-zero pageState shows the "tap to continue" screen
                if (pauseState == 1) {
                    // serviceRepaints runs paint, which raises pauseState from 1 to 2, so the pass
                    // after this one takes the path below.
                    serviceRepaints();
                    sleepBriefly();
                    continue;
                }
                serviceRepaints();
                sleepBriefly();
            } catch (Exception e) {
            }
        }
        // Reached only once running is false: it releases the engine, drops the shared Game
        // references and the scene count, then tells the app it is destroyed and exits the
        // process.
        GameEngine.getInstance().release();
        sceneCount = 0;
        Game.pendingScene = null;
        Game.loadedScene = null;
        Game.activity = null;
        Game.sceneLayers = null;
        Game.overlayLayers = null;
        Game.uiData = null;
        Game.mapData = null;
        Game.gamePanel = null;
        Game.saveData = null;
        Game.backLayers = null;
        running = true;
        Game.appDescriptor.notifyDestroyed();
        System.exit(0);
    }

    static {
        useAltScene = false;
        // running starts true, so the thread started by the constructor enters its loop.
        running = true;
        infoText = "";
        statusText = "";
        // Built from the screen size known at class load; sizeChanged(width, height) replaces it on resize.
        viewport = new Rect(0, 0, Scene.screenWidth, Scene.screenHeight);
        frameInterval = 100;
        frameTimes = new long[10];
        sceneStack = new Scene[5];
        sceneCount = 0;
        gameEngine = null;
    }
}
