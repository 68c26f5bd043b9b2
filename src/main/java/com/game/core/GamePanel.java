package com.game.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game screen on which the player walks, talks and fights: the map and the three sprite
 * layers at the camera, the HUD, the touch controls, and the dialogs, menus and screen effects
 * that scripts ask for. Every call that makes a script wait sets scriptOwner, and the panel wakes
 * that script (onUpdate) when the player answers or the effect ends.
 */
public final class GamePanel extends Scene implements GameListener {

    /** Play clock in 100 ms steps; GameCanvas.resume pauses it while the app is hidden. */
    static final class PlayTimer {
        private long total;
        /**
         * -1 means the clock is stopped; any other value is the millisecond time it last started
         * running.
         */
        private long since = -1L;

        void start() {
            // Starting a running clock does nothing, so onShow can call start() every frame
            // without losing the running interval.
            if (since < 0L) {
                since = System.currentTimeMillis();
            }
        }

        void pause() {
            if (since >= 0L) {
                // The running interval is added to total only once; a second pause() finds since
                // at -1 and does nothing.
                total += System.currentTimeMillis() - since;
                since = -1L;
            }
        }

        int ticks() {
            long t = total;
            if (since >= 0L) {
                t += System.currentTimeMillis() - since;
            }
            // Milliseconds become 100 ms ticks, so 12 345 ms gives 123. The int cast only
            // overflows after about 6.8 years of play.
            return (int) (t / 100L);
        }
    }

    /** Black fade: step 0 is clear, FADE_FULL is black; dir moves step each tick. */
    static final class Fader {
        int step;
        int dir;
        int speed = 2;

        void clear() {
            step = 0;
            dir = 0;
        }

        void tick() {
            // With the default speed of 2, a full fade from 0 to FADE_FULL (16) takes 8 ticks.
            step += dir * speed;
            // Both ends clamp and set dir back to 0. Because of this, a finished fade reads dir 0
            // and step exactly 0 or FADE_FULL, and tickEffects depends on that exact step.
            if (step <= 0) {
                step = 0;
                dir = 0;
            } else if (step >= FADE_FULL) {
                step = FADE_FULL;
                dir = 0;
            }
        }
    }

    /** Cached HUD values: bars ease toward the hero's values; refresh() snaps them. */
    final class Hud {
        int hp;
        int maxHp = 1;
        int rage;
        int maxRage = 1;
        int charge;
        int[] skillSlots = new int[4];

        void refresh() {
            Hero h = Game.hero;
            if (h != null) {
                // A hero max of 0 or less is stored as 1, so the bars always have a positive
                // maximum.
                maxHp = h.maxHp > 0 ? h.maxHp : 1;
                maxRage = h.maxSpirit > 0 ? h.maxSpirit : 1;
                hp = h.hp;
                rage = h.spirit;
                charge = h.charge;
            }
            refreshEquipment();
        }

        void refreshEquipment() {
            Hero h = Game.hero;
            for (int i = 0; i < 4; i++) {
                // A slot reads -1 when there is no hero or no equipment; paintSkillIcons skips
                // negative slots. equippedSlots must have at least 4 entries.
                skillSlots[i] = h != null && h.equippedSlots != null ? h.equippedSlots[i] : -1;
            }
        }

        void ease() {
            Hero h = Game.hero;
            if (h == null) {
                return;
            }
            maxHp = h.maxHp > 0 ? h.maxHp : 1;
            maxRage = h.maxSpirit > 0 ? h.maxSpirit : 1;
            // hp closes half the gap plus one point each tick and never overshoots. For example,
            // easing from 100 toward 40 goes 69, 54, 46, ... and a gap of 1 or 2 closes in one
            // step. Rage and charge below are not eased; they snap.
            hp += (h.hp - hp) / 2 + Integer.signum(h.hp - hp) % 2;
            rage = h.spirit;
            charge = h.charge;
        }
    }

    private static final int FADE_FULL = 16;
    /** Frames a notice line stays on screen. */
    private static final int NOTICE_TICKS = 25;
    /** Frames before a prompt (0x3C) takes a key. */
    private static final int PROMPT_DELAY = 10;
    /** Opening script of a new game; its 0x01 makes the hero and 0x13 loads the first map. */
    private static final String OPENING_SCRIPT = "scene0";

    // ---- lifecycle ----
    public boolean paused;
    PlayTimer timer = new PlayTimer();
    public int playTime;
    private int playBase;
    private boolean started;
    public Dialog dialog;
    public ScriptInterpreter scriptOwner;
    private final BitmapFont font = BitmapFont.getInstance();

    // ---- battle / scene flow ----
    public boolean inBattle;
    public int battleStartTick;
    public boolean skipRequested;
    public boolean battleReady;
    public boolean questDone;
    public int floorLevel;
    public Hashtable clearedActors = new Hashtable(50);
    public Hashtable namedActors = new Hashtable();
    public int pickupCount;
    public int killCount;
    public int trackedCount;
    public Character spawnActor;
    public boolean flagOn;
    public int baseTick;
    public Character target;
    public int targetDirection;
    public MapScene pendingScene;
    private boolean inTrigger;
    private boolean foesSeen;

    // ---- flags other classes read ----
    public boolean overlayShown;
    public boolean dialogShown;
    public boolean aiPaused;
    public boolean achievementsLocked;
    public boolean rewardsDisabled;
    public boolean skipInvisibleA;
    public boolean skipInvisibleB;
    public boolean ready;
    public boolean isBusy;
    public boolean busy;
    public boolean menuBusy;
    public boolean transition;
    public boolean autoAim;
    public int tapCount;
    public boolean keepInput;
    public boolean showHud = true;
    private boolean shopShown;
    private int inputHold;

    // ---- status icons drawn by Role ----
    public Sprite leaderMark;
    public Sprite eliteMark;
    public Sprite burnIcon;
    public Sprite markIcon;
    public Image silenceIcon;

    // ---- camera ----
    public int viewX;
    public int viewY;
    private boolean cameraLocked;
    private ScriptInterpreter moveOwner;
    private int moveX;
    private int moveY;
    private int moveFacing;
    private boolean boundsOn;
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    private Rect area;
    private int areaRange;
    private int shakeTicks;

    // ---- effects ----
    public Fader screenFader = new Fader();
    public boolean dimScreen;
    public int dimLevel;
    private boolean shadeOn;
    private int shadeColor;
    private int toneColor;
    private int weather;
    private int[] weatherX = new int[40];
    private int[] weatherY = new int[40];
    private int flashTicks;
    private Hashtable strips = new Hashtable();
    private Sprite effectSprite;
    private Character effectActor;
    private ScriptInterpreter seqOwner;
    private int seqId;
    private int seqTicks;
    private boolean bgmPending;
    private ScriptInterpreter waitOwner;
    private int waitTicks;

    // ---- texts ----
    public char[] speakerName;
    public boolean hasSpeaker;
    public char[] message;
    public short messageId;
    public byte messageStyle;
    public boolean messageWait;
    private boolean messageOpen;
    private int messageShown;
    private int messageIdle;
    public boolean promptShown;
    public boolean blockInput;
    public boolean waitKey;
    public int promptTimer;
    public char[] pendingPrompt;
    public char[] pendingText;
    public Hashtable tips = new Hashtable();
    private char[] screenText;
    private int screenTextX;
    private int screenTextY;
    private int[] optionTargets;
    private int[] optionValues;
    private short optionVar;
    private ScriptInterpreter optionOwner;
    private Vector messages = new Vector();
    private int messageTicks;
    private char[] line;
    private int lineTicks;
    private char[] notice;
    private int noticeTicks;
    private boolean gameOver;
    private char[] toast;
    private int toastTicks;
    private char[] areaTitle;
    private int areaTicks;
    private boolean errorPending;

    // ---- shown actors and pictures ----
    private Sprite actorSprite;
    private Image actorImage;
    private boolean actorShade;
    private boolean actorWait;
    private boolean actorFree;
    private Image portrait;
    private Sprite[] emotes;
    private ScriptInterpreter emoteOwner;
    private Sprite timedActor;
    private int timedHold;
    private int timedAge;
    private int timedStartY;
    private int timedDy;

    // ---- HUD items ----
    public final Hud battleUi = new Hud();
    private int[] damageX = new int[16];
    private int[] damageY = new int[16];
    private int[] damageValue = new int[16];
    private int[] damageAge = new int[16];
    private boolean[] damageBig = new boolean[16];
    private int[] markX = new int[8];
    private int[] markY = new int[8];
    private int[] markAge = new int[8];
    private boolean[] markBlocked = new boolean[8];
    private boolean[] markFlip = new boolean[8];
    private int[] pickupType = new int[24];
    private int[] pickupX = new int[24];
    private int[] pickupY = new int[24];
    private int[] pickupAge = new int[24];
    private int pickupCountShown;
    private int skillKey;

    public GamePanel() {
        // pendingRedraw is inherited from Scene.
        pendingRedraw = true;
        dialog = new Dialog();
        dialog.listener = this;
        // Status marks over actors, all from the emote set: seq 8 leader, 9 elite; burnIcon and
        // markIcon are drawn by Role with their own sequences (7, and 1/2).
        leaderMark = new Sprite((short) 34);
        leaderMark.seqId = 8;
        leaderMark.initAnimation();
        eliteMark = new Sprite((short) 34);
        eliteMark.seqId = 9;
        eliteMark.initAnimation();
        burnIcon = new Sprite((short) 34);
        markIcon = new Sprite((short) 34);
        silenceIcon = makeSilenceIcon();
        // A panel that replaces another keeps the play state a save load wrote into it.
        GamePanel previous = Game.gamePanel;
        if (previous != null) {
            playBase = previous.playTime;
            playTime = previous.playTime;
            floorLevel = previous.floorLevel;
            clearedActors = previous.clearedActors;
        }
    }

    /** A 16x16 purple cross on a dark disc; Role draws its left half and the mirror of it. */
    private static Image makeSilenceIcon() {
        int[] px = new int[256];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Coordinates are doubled and centred so that dx and dy run from -15 to 15. The
                // disc radius of 15 in these units (225 = 15²) is 7.5 pixels.
                int dx = x * 2 - 15;
                int dy = y * 2 - 15;
                int c = 0;
                if (dx * dx + dy * dy <= 225) {
                    c = 0xC0301040;
                    // Each diagonal is matched on two neighbouring pixels, which makes the strokes
                    // 2 pixels thick. Pixels outside the disc stay 0, which is fully transparent.
                    if (x == y || x == 15 - y || x == y + 1 || x + 1 == 15 - y) {
                        c = 0xFFE060FF;
                    }
                }
                px[y * 16 + x] = c;
            }
        }
        return Image.createRGBImage(px, 16, 16);
    }

    // =========================================================================================
    // lifecycle
    // =========================================================================================

    /** New game: empty world, then the opening script builds the hero and the first map. */
    public void startNew() {
        // The world is emptied before resetState runs. The static resets work on Game.gamePanel,
        // so this panel must already be registered there.
        Game.clearWorld();
        SpriteManager.getInstance().clearAll();
        Game.sceneLayers.clear();
        Game.overlayLayers.clear();
        Game.backLayers.clear();
        playBase = 0;
        playTime = 0;
        floorLevel = 0;
        clearedActors = new Hashtable(50);
        resetState();
        ScriptInterpreter opening = new ScriptInterpreter(OPENING_SCRIPT);
        opening.rewind();
        Game.currentScript = opening;
    }

    /** Starts the play clock and the panel's frames (effects, HUD, camera). */
    public void start() {
        started = true;
        timer.start();
        battleUi.refresh();
        updateCamera();
    }

    /** Continues a loaded game: actors back in their layers, camera, the checkpoint scene or the map's own. */
    public void resume() {
        Hero hero = Game.hero;
        if (hero != null) {
            hero.moveTo(hero.worldX, hero.worldY);
            if (Game.companion != null && Game.companion.enabled) {
                Game.companion.moveTo(Game.companion.worldX, Game.companion.worldY);
            }
        }
        baseTick = GameCanvas.frameCount;
        refreshMap();
        // loadSavedScene is only tried when no script is running. The map's own scene script is
        // used only when there is no checkpoint scene either.
        if (hero != null && (Game.currentScript == null || Game.currentScript.isDone()) && !hero.loadSavedScene()) {
            // no checkpoint: the loaded map's own scene (actors' scripts, music, battle mode) runs from the loop
            Game.currentScript = new ScriptInterpreter("scene" + Game.map.mapNumber);
        }
        start();
    }

    public void flushFrame() {
        Game.canvas.flushFrame();
    }

    /** Closes the menu screens and the panel's own choice list. */
    public static void closeMenu() {
        GamePanel p = Game.gamePanel;
        if (Game.menu != null && Game.menu.isOpen()) {
            Game.menu.closeMenu();
        }
        if (p != null && p.optionTargets != null) {
            // The pending choice is dropped without waking its owner, and state 0 closes the
            // dialog's list.
            p.optionTargets = null;
            p.optionOwner = null;
            p.dialog.state = 0;
        }
    }

    /** Clears what a battle leaves behind before the next one starts. */
    public static void prepareScene() {
        // The static resets dereference Game.gamePanel without a null check.
        GamePanel p = Game.gamePanel;
        p.pickupCountShown = 0;
        for (int i = 0; i < p.damageAge.length; i++) {
            p.damageAge[i] = 0;
        }
        for (int i = 0; i < p.markAge.length; i++) {
            p.markAge[i] = 0;
        }
        p.killCount = 0;
        p.trackedCount = 0;
        p.namedActors.clear();
        p.baseTick = GameCanvas.frameCount;
        p.shopShown = false;
    }

    /** Resets the camera limits, the area wait and the per-scene tips. */
    public static void resetScene() {
        GamePanel p = Game.gamePanel;
        p.boundsOn = false;
        p.area = null;
        p.cameraLocked = false;
        p.moveOwner = null;
        p.tips.clear();
        p.inTrigger = false;
    }

    /** Drops every screen effect and every picture, text and prompt a script left up. */
    public static void clearAllStates() {
        GamePanel p = Game.gamePanel;
        p.screenFader.clear();
        p.shadeOn = false;
        p.toneColor = 0;
        p.weather = 0;
        p.flashTicks = 0;
        p.shakeTicks = 0;
        p.dimScreen = false;
        p.dimLevel = 0;
        p.hideActor();
        p.portrait = null;
        p.timedActor = null;
        p.effectSprite = null;
        p.screenText = null;
        p.promptShown = false;
        p.blockInput = false;
        p.messageOpen = false;
        p.areaTicks = 0;
    }

    /** Everything back to a fresh scene. */
    public static void resetState() {
        clearAllStates();
        prepareScene();
        resetScene();
        GamePanel p = Game.gamePanel;
        p.inBattle = false;
        p.battleReady = false;
        p.flagOn = false;
        p.skipInvisibleA = false;
        p.skipInvisibleB = false;
        p.showHud = true;
        p.messages.removeAllElements();
        p.noticeTicks = 0;
        p.lineTicks = 0;
        p.toastTicks = 0;
    }

    // =========================================================================================
    // per frame
    // =========================================================================================

    public void onShow() {
        // This restarts the clock after GameCanvas paused it. If the clock is already running, the
        // call does nothing.
        timer.start();
        // playBase comes from the save, so loading at 36 000 ticks and playing 5 s gives a
        // playTime of 36 050.
        playTime = playBase + timer.ticks();
        if (!started) {
            return;
        }
        if (paused) {
            // GameCanvas skips GameEngine.update while paused, so the script and the dialog keys
            // run here until the script unpauses.
            ScriptInterpreter script = Game.currentScript;
            if (script != null) {
                script.execute();
                // currentScript is cleared only if execute() did not replace it with another
                // script.
                if (script.isDone() && Game.currentScript == script) {
                    Game.currentScript = null;
                }
            }
            if (dialog.isActive()) {
                dialog.handleKeys();
            }
        }
        tickEffects();
        tickTexts();
        tickActors();
        tickCamera();
        tickBattle();
        updateFlags();
        // inputHold counts frames in which the hero ignores keys and taps. setScene sets it.
        if (inputHold > 0) {
            inputHold--;
        }
    }

    private boolean scriptRunning() {
        return Game.currentScript != null && !Game.currentScript.isDone();
    }

    /** A menu screen, a play, the roulette or the SMS shop is up (GameMenu hosts all four). */
    private boolean menuOpen() {
        return Game.menu != null && Game.menu.isOpen();
    }

    private void updateFlags() {
        // Any open text or dialog counts as talking. Talking keeps actors' AI paused and hides the
        // touch controls.
        boolean talking = messageOpen || promptShown || screenText != null || dialog.isActive();
        menuBusy = menuOpen();
        busy = talking || menuBusy || moveOwner != null;
        aiPaused = talking || menuBusy || transition;
        overlayShown = actorSprite != null || actorImage != null;
        dialogShown = messageOpen && portrait != null;
        keepInput = promptShown;
        achievementsLocked = skipRequested;
        rewardsDisabled = flagOn;
        // Hits are taken while the world plays freely, and during a battle even under a script.
        ready = scriptRunning();
        isBusy = inBattle;
        // No quest is left active and unfinished.
        questDone = LevelRepository.getInstance().getLevels(false).length == 0;
        // spawnActor keeps the talked-to actor. Its old facing is restored only after both the
        // script and the talk have ended.
        if (target != null) {
            spawnActor = target;
            if (!scriptRunning() && !talking) {
                // The actor talked to turns back the way it faced before.
                target.setDirection(targetDirection);
                target.applyBehavior();
                target = null;
            }
        }
    }

    private void tickEffects() {
        // The direction must be read before tick(), because tick() zeroes dir when the fade
        // reaches black. Without this, a finished fade-out could not be told apart from a stopped
        // fader.
        boolean fadingOut = screenFader.dir > 0;
        screenFader.tick();
        if (fadingOut && screenFader.step == FADE_FULL && pendingScene != null) {
            leaveStage();
        }
        // transition stays true from the moment the exit is entered until leaveStage takes the
        // pending scene.
        transition = pendingScene != null;
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        // The dim rises one level per tick, to 8 levels at alpha 20 each (160 at full). A script
        // waiting on 0x3E wakes once, on the tick the dim reaches 8.
        if (dimScreen && dimLevel < 8) {
            dimLevel++;
            if (dimLevel == 8) {
                wakeIf(0x3E);
            }
        }
        if (weather != 0) {
            int w = Scene.screenWidth;
            int h = Scene.screenHeight;
            for (int i = 0; i < weatherX.length; i++) {
                // Rain falls 12 px and drifts 3 px left per tick. Snow falls 2 px and sways 1 px,
                // left or right by index parity.
                weatherY[i] += weather == 1 ? 12 : 2;
                weatherX[i] += weather == 1 ? -3 : (i & 1) * 2 - 1;
                if (weatherY[i] > h) {
                    // A drop that leaves the bottom comes back up to 40 px above the top. Its x
                    // spans the screen width plus 40, because rain drifts left.
                    weatherY[i] = -Game.randomInt(0, 40);
                    weatherX[i] = Game.randomInt(0, w + 40);
                }
            }
        }
        if (effectSprite != null) {
            // The effect plays once; it is dropped when it is on its last frame instead of
            // advancing.
            if (effectSprite.isLastFrame()) {
                effectSprite = null;
            } else {
                effectSprite.advanceTick();
            }
        }
        if (seqOwner != null) {
            seqTicks--;
            // In sequence 0, the first 8 of its 16 ticks fade to black at speed 2. At 8 ticks left
            // the fade turns back, and the screen is clear again as the count reaches 0.
            if (seqId == 0 && seqTicks == 8) {
                screenFader.dir = -1;
            }
            if (seqTicks <= 0) {
                ScriptInterpreter s = seqOwner;
                // The owner is cleared before the wake, so the woken script can start a new
                // sequence right away.
                seqOwner = null;
                s.onUpdate(0, 0);
            }
        }
        if (bgmPending) {
            bgmPending = false;
            // The wake comes on the tick after playBgm was called. It is lost if the waiting
            // script is not on 0x3D at that moment.
            wakeIf(0x3D);
        }
        // 0x44 waits the number of ticks its argument gives, which is the byte it just read.
        ScriptInterpreter owner = scriptOwner;
        if (owner != null && owner.opcode == 0x44) {
            // waitOwner is cleared on wake, so the same script's next 0x44 loads a fresh count.
            if (waitOwner != owner) {
                waitOwner = owner;
                waitTicks = owner.reader.data[owner.reader.pos - 1];
            }
            // A count of 0 or 1 wakes on the first tick.
            if (--waitTicks <= 0) {
                waitOwner = null;
                wakeScript(0, 0);
            }
        }
    }

    private void wakeIf(int opcode) {
        // An event meant for another opcode is dropped, not kept for later.
        if (scriptOwner != null && scriptOwner.opcode == opcode) {
            wakeScript(0, 0);
        }
    }

    private void tickTexts() {
        // The head notice shows for NOTICE_TICKS frames, then is removed, and the next one gets a
        // full count. showMessage starts the count only for a notice that finds the queue empty.
        if (messageTicks > 0) {
            messageTicks--;
        } else if (!messages.isEmpty()) {
            messages.removeElementAt(0);
            messageTicks = messages.isEmpty() ? 0 : NOTICE_TICKS;
        }
        if (lineTicks > 0) {
            lineTicks--;
        }
        if (toastTicks > 0) {
            toastTicks--;
        }
        if (areaTicks > 0) {
            areaTicks--;
        }
        if (noticeTicks > 0) {
            noticeTicks--;
            // After the hero's death, the notice shows for 50 frames and then the game goes back
            // to the title.
            if (noticeTicks == 0 && gameOver) {
                backToTitle();
            }
        }
        // The death waits until the error dialog is closed and no menu is open.
        if (errorPending && !dialog.isActive() && !menuOpen()) {
            // A failed revive purchase ends in the death it was meant to prevent.
            errorPending = false;
            die();
        }
        if (messageOpen) {
            // The text is revealed 2 characters per frame, so a 40-character line is fully shown
            // in 20 frames. messageShown may end 1 past the length, so readers test with < length.
            if (messageShown < message.length) {
                messageShown += 2;
            } else if (!messageWait && ++messageIdle > NOTICE_TICKS) {
                closeMessage();
            }
        }
        if (promptShown) {
            promptTimer++;
            // Keys are ignored for the first PROMPT_DELAY (10) frames of a prompt.
            if (promptTimer >= PROMPT_DELAY) {
                waitKey = true;
            }
        }
    }

    private void tickActors() {
        if (actorSprite != null) {
            // Without actorWait, the animation goes on ticking until a script hides it.
            if (actorWait && actorSprite.isLastFrame()) {
                hideActor();
                wakeScript(0, 0);
            } else {
                actorSprite.tick();
            }
        }
        if (emotes != null) {
            boolean done = true;
            // The owner wakes only when every bubble is on its last frame. emoteOwner must not be
            // null.
            for (int i = 0; i < emotes.length; i++) {
                if (!emotes[i].isLastFrame()) {
                    emotes[i].advanceTick();
                    done = false;
                }
            }
            if (done) {
                // The bubbles and owner are cleared before the wake, so the woken script can show
                // new bubbles.
                ScriptInterpreter s = emoteOwner;
                emotes = null;
                emoteOwner = null;
                s.onUpdate(0, 0);
            }
        }
        if (timedActor != null && timedHold > 0) {
            timedAge++;
            // The movement is linear with integer division. For example, start 100, dy -30 and
            // hold 10 give y 85 at age 5, and 70 at age 10.
            timedActor.worldY = timedStartY + timedDy * timedAge / timedHold;
            timedActor.tick();
            if (timedAge >= timedHold) {
                // timedHold 0 stops the motion and the wake, but the actor stays drawn until
                // hidden. A hold of 0 or less shows it still, with no wake.
                timedHold = 0;
                wakeScript(0, 0);
            }
        }
        for (int i = 0; i < damageAge.length; i++) {
            if (damageAge[i] > 0) {
                damageAge[i]--;
                // Damage numbers rise 1 px per frame over their 10-frame life.
                damageY[i]--;
            }
        }
        for (int i = 0; i < markAge.length; i++) {
            if (markAge[i] > 0) {
                markAge[i]--;
            }
        }
        tickPickups();
        battleUi.ease();
    }

    /** Orbs drift to the hero and are taken on touch: 0 life, 1 rage, others special charge. */
    private void tickPickups() {
        Hero hero = Game.hero;
        for (int i = 0; i < pickupCountShown; i++) {
            pickupAge[i]++;
            if (hero == null) {
                continue;
            }
            int dx = hero.worldX - pickupX[i];
            // Orbs home on a point 16 px above the hero's feet.
            int dy = hero.worldY - 16 - pickupY[i];
            // For the first 8 ticks orbs stay where they fell. After that each tick closes a third
            // of the gap plus 1 px, so a 60 px gap becomes 39.
            if (pickupAge[i] > 8) {
                pickupX[i] += dx / 3 + Integer.signum(dx);
                pickupY[i] += dy / 3 + Integer.signum(dy);
            }
            if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                switch (pickupType[i]) {
                    case 0:
                        // Life restores 5% of max HP plus 1, so a max of 300 heals 16.
                        hero.heal(hero.maxHp / 20 + 1);
                        break;
                    case 1:
                        // Hero keeps its rage (spirit) and stamina summing to 200.
                        hero.spirit = Math.min(hero.spirit + 5, hero.maxSpirit);
                        // spirit is clamped to maxSpirit before stamina is derived from it.
                        hero.stamina = 200 - hero.spirit;
                        break;
                    default:
                        hero.addCharge(5);
                        break;
                }
                // Removal swaps the last orb into slot i, and i-- makes the loop process that
                // moved orb in the same pass. Orb order is not kept.
                pickupCountShown--;
                pickupType[i] = pickupType[pickupCountShown];
                pickupX[i] = pickupX[pickupCountShown];
                pickupY[i] = pickupY[pickupCountShown];
                pickupAge[i] = pickupAge[pickupCountShown];
                i--;
            }
        }
    }

    private void tickCamera() {
        if (moveOwner != null) {
            int oldX = viewX;
            int oldY = viewY;
            // The camera moves at most 8 px per axis per frame toward centring on the target.
            viewX += clampStep(moveX - (Scene.screenWidth >> 1) - viewX, 8);
            viewY += clampStep(moveY - (Scene.screenHeight >> 1) - viewY, 8);
            updateScroll();
            // The move ends on the target, or where the map edge or the bounds stop the camera.
            if (viewX == oldX && viewY == oldY) {
                ScriptInterpreter s = moveOwner;
                // finishTransition runs before the wake, because it clears moveOwner and compares
                // moveX and moveY with the hero.
                finishTransition();
                // A facing outside 0..3 leaves the hero as it is.
                if (moveFacing >= 0 && moveFacing <= 3 && Game.hero != null) {
                    Game.hero.setDirection(moveFacing);
                    Game.hero.restartMotion();
                }
                s.onUpdate(0, 0);
            }
        }
    }

    private static int clampStep(int delta, int max) {
        return delta > max ? max : delta < -max ? -max : delta;
    }

    private void tickBattle() {
        // A battle is never ended while the hero is dead or missing.
        if (!(inBattle || battleReady) || Game.hero == null || Game.hero.hp <= 0) {
            return;
        }
        // The battle is over once the fighting actors it had are all gone from the map.
        SpriteManager sm = SpriteManager.getInstance();
        int n = sm.spriteMap.size();
        // Only the first spriteMap.size() entries of allSprites are scanned.
        for (int i = 0; i < n; i++) {
            Character c = sm.allSprites[i];
            // Type 3 actors and removed, disabled or non-hostile actors do not keep a battle
            // going.
            if (c != null && c.hostile && c.enabled && c.typeId != 3 && !c.isRemoved()) {
                foesSeen = true;
                return;
            }
        }
        // foesSeen makes the battle end only after at least one foe was present, so a battle whose
        // foes have not spawned yet does not end at once.
        if (foesSeen) {
            endBattle();
        }
    }

    /** Called at the end of Hero.onUpdate: camera follow, the map trigger and the area wait. */
    public void update() {
        Hero hero = Game.hero;
        if (hero == null || Game.map == null) {
            return;
        }
        if (!cameraLocked) {
            int tx = hero.worldX - (Scene.screenWidth >> 1);
            // The view aims 16 px above the feet and closes a third of the gap per call. Integer
            // division can leave the camera up to 2 px behind.
            int ty = hero.worldY - (Scene.screenHeight >> 1) - 16;
            viewX += (tx - viewX) / 3;
            viewY += (ty - viewY) / 3;
            updateScroll();
        }
        boolean in = Game.map.isTriggerOnEnter(hero.worldX, hero.worldY) || Game.map.isTriggerOnExit(hero.worldX, hero.worldY);
        // The trigger fires only on the call the hero enters it, not while standing inside. It is
        // skipped while a transition is pending or a script runs.
        if (in && !inTrigger && pendingScene == null && !scriptRunning()) {
            // Walking into the map's exit: fade out, then the checkpoint scene or the world map.
            pendingScene = new MapScene();
            screenFader.dir = 1;
        }
        inTrigger = in;
        if (area != null) {
            Rect r = area;
            // The area counts as reached once the hero is within areaRange of its box on every
            // side.
            if (hero.worldX >= r.left - areaRange && hero.worldX <= r.right + areaRange
                    && hero.worldY >= r.top - areaRange && hero.worldY <= r.bottom + areaRange) {
                area = null;
                wakeScript(0, 0);
            }
        }
        int n = SpriteManager.getInstance().spriteMap.size();
        for (int i = 0; i < n; i++) {
            Character c = SpriteManager.getInstance().allSprites[i];
            // A boss bar is added once per label, for labelled, blocked, hostile, enabled actors
            // within one screen width of the hero. The list is only emptied by prepareScene and
            // closeBattle.
            if (c != null && c.blocked && c.hostile && c.enabled && c.label != null && !namedActors.containsKey(c.label)
                    && Math.abs(c.worldX - hero.worldX) < Scene.screenWidth) {
                namedActors.put(c.label, c);
            }
        }
    }

    private void leaveStage() {
        MapScene scene = pendingScene;
        // pendingScene is cleared and the fade reversed first. The screen then fades back in over
        // whichever scene takes over.
        pendingScene = null;
        screenFader.dir = -1;
        // Game.hero must not be null here. A checkpoint scene, when there is one, replaces the map
        // scene and the battle is not closed.
        if (!Game.hero.loadSavedScene()) {
            closeBattle();
            scene.enter();
        }
    }

    // =========================================================================================
    // battle and scene flow
    // =========================================================================================

    public void startBattle() {
        inBattle = true;
        foesSeen = false;
        killCount = 0;
        Game.battleControls.setEnabled(true);
        battleUi.refresh();
    }

    public void endBattle() {
        inBattle = false;
        battleReady = false;
        foesSeen = false;
    }

    /** Leaves the battle screen: the fight's marks, orbs, camera limits and area are dropped. */
    public void closeBattle() {
        endBattle();
        pickupCountShown = 0;
        for (int i = 0; i < damageAge.length; i++) {
            damageAge[i] = 0;
        }
        boundsOn = false;
        area = null;
        namedActors.clear();
    }

    /** Stage cleared: achievements are checked with the clear time, and the game is autosaved. */
    public void recordClear() {
        Achievements.getInstance().checkUnlocks();
        StringBuffer sb = new StringBuffer("通关时间");
        // The elapsed GameCanvas ticks are divided by 10 for the seconds figure. The kill figure
        // sums killCount, pickupCount and trackedCount.
        sb.append((GameCanvas.tickCount - battleStartTick) / 10).append("秒 击杀").append(killCount + pickupCount + trackedCount);
        showMessage(sb.toString());
        // The counters are reset before the save, so save slot 3 holds them already cleared.
        Game.hero.resetCounters();
        Game.saveGame(3);
    }

    /** The world map, entered from a battle restore; the waiting script is woken by MapScene. */
    public void startMapScene() {
        // The wait is given to the innermost running sub-script, which is the one MapScene wakes.
        scriptOwner = deepestScript();
        new MapScene().enter();
    }

    private static ScriptInterpreter deepestScript() {
        ScriptInterpreter s = Game.currentScript;
        while (s != null && s.getSubScript() != null) {
            s = s.getSubScript();
        }
        return s;
    }

    /** A new map or map revision: the camera jumps onto the hero inside the new map. */
    public void refreshMap() {
        cameraLocked = false;
        moveOwner = null;
        boundsOn = false;
        inTrigger = false;
        updateCamera();
    }

    /** Kind 0 holds the hero's input for the given ticks (prompts, stage changes, stuns). */
    public void setScene(int kind, int ticks) {
        // Other kinds are ignored. Keys held at that moment are reset so they do not carry over
        // the hold.
        if (kind == 0) {
            inputHold = ticks;
            Game.keys.reset();
        }
    }

    /** Script command 11: the companion fights as the mercenary of `slot`, shown or hidden. */
    public void setRole(int slot, int shown) {
        Mercenary m = Game.companion;
        if (m != null) {
            m.selectSlot(slot);
            m.setEnabled(shown != 0);
        }
    }

    /** Script command 12: every panel window, text and picture closes. */
    public void closeAll() {
        closeMenu();
        clearDialog();
        screenText = null;
        promptShown = false;
        blockInput = false;
        hideActor();
        portrait = null;
        timedActor = null;
        emotes = null;
    }

    /** Commands 2 and 3: kind 0 and kind 1 make invisible sprites stay undrawn. */
    public void setFlag(boolean on, int kind, short value) {
        if (kind == 0) {
            skipInvisibleA = on;
        } else {
            skipInvisibleB = on;
        }
    }

    // =========================================================================================
    // camera
    // =========================================================================================

    public void setCameraPos(int x, int y) {
        cameraLocked = true;
        // moveX and moveY record the centre, which lets finishTransition tell when the camera was
        // put back onto the hero.
        viewX = x - (Scene.screenWidth >> 1);
        viewY = y - (Scene.screenHeight >> 1);
        updateScroll();
        moveX = x;
        moveY = y;
    }

    /** Ends a camera move; a camera brought back onto the hero follows the hero again. */
    public void finishTransition() {
        moveOwner = null;
        Hero hero = Game.hero;
        // The camera is unlocked only when its target equals the hero's position exactly.
        if (hero != null && moveX == hero.worldX && moveY == hero.worldY) {
            cameraLocked = false;
        }
    }

    public void startMove(ScriptInterpreter owner, int x, int y, int facing) {
        cameraLocked = true;
        moveOwner = owner;
        moveX = x;
        moveY = y;
        moveFacing = facing;
    }

    /** Centres the camera on the hero at once. */
    public void updateCamera() {
        Hero hero = Game.hero;
        if (hero != null && !cameraLocked) {
            viewX = hero.worldX - (Scene.screenWidth >> 1);
            viewY = hero.worldY - (Scene.screenHeight >> 1) - 16;
        }
        // The clamp also runs while the camera is locked.
        updateScroll();
    }

    /** Keeps the view inside the map and the script's camera bounds; small maps are centred. */
    public void updateScroll() {
        TileMap m = Game.map;
        if (m == null) {
            return;
        }
        int w = Scene.screenWidth;
        int h = Scene.screenHeight;
        int minX = 0;
        // For example, with an 800 px wide map on a 240 px screen, viewX runs 0..560. Bounds of
        // 100..500 narrow this to 100..260.
        int maxX = m.widthPixels - w;
        int minY = 0;
        int maxY = m.heightPixels - h;
        if (boundsOn) {
            minX = Math.max(minX, boundLeft);
            maxX = Math.min(maxX, boundRight - w);
            minY = Math.max(minY, boundTop);
            maxY = Math.min(maxY, boundBottom - h);
        }
        // A map smaller than the screen uses its own fixed offset, and the bounds are ignored for
        // that axis.
        if (m.widthPixels < w) {
            viewX = m.cameraOffsetX;
        } else {
            // When bounds are narrower than the screen, maxX falls below minX, and Math.max pins
            // the view to minX.
            viewX = viewX < minX ? minX : viewX > maxX ? Math.max(minX, maxX) : viewX;
        }
        if (m.heightPixels < h) {
            viewY = m.cameraOffsetY;
        } else {
            viewY = viewY < minY ? minY : viewY > maxY ? Math.max(minY, maxY) : viewY;
        }
    }

    /** 0x50: the camera stays inside these world bounds; an empty box lifts them. */
    public void setBounds(short left, short top, short right, short bottom) {
        // An empty or inverted box turns bounds off, but the values are still stored.
        boundsOn = right > left && bottom > top;
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;
        updateScroll();
    }

    /** 0x4F: the script waits until the hero comes within range of the area. */
    public void setArea(int range, Rect r) {
        areaRange = range;
        // A null rectangle lifts the wait without waking the script.
        area = r;
    }

    // =========================================================================================
    // effects
    // =========================================================================================

    /** 0x30: fade from black (reverse false) or to black; the byte is the fade speed. */
    public void setFadeIn(boolean reverse, byte speed) {
        // A speed of 0 or less becomes 2.
        screenFader.speed = speed > 0 ? speed : 2;
        if (reverse) {
            // Fading to black starts from the current step rather than from clear.
            screenFader.dir = 1;
        } else {
            screenFader.step = FADE_FULL;
            screenFader.dir = -1;
        }
    }

    /** 0x31: a coloured layer over the scene (ARGB; no alpha given means half). */
    public void setShade(boolean on, int color) {
        shadeOn = on;
        // Only a colour with zero alpha gets half alpha: 0x00FF0000 becomes 0x80FF0000. Because of
        // this, a fully transparent shade cannot be asked for.
        shadeColor = (color >>> 24) == 0 ? color | 0x80000000 : color;
    }

    /** 0x4D: screen tint, name = RRGGBB in hex, mode = strength 0..10; anything else clears it. */
    public void setTone(String name, byte mode) {
        try {
            // A null or non-hex name throws NumberFormatException and clears the tint.
            int rgb = Integer.parseInt(name, 16) & 0xFFFFFF;
            // Each strength step adds 20 alpha, so "FF8000" at strength 5 gives 0x64FF8000.
            // Strength is capped at 10 (alpha 200), and 0 or less clears the tint.
            int alpha = Math.min(mode, 10) * 20;
            toneColor = alpha > 0 ? alpha << 24 | rgb : 0;
        } catch (NumberFormatException ex) {
            toneColor = 0;
        }
    }

    /** 0x4E: plays animation set `anim` once on the named actor (the hero if none matches). */
    public void playEffectAt(String actor, int anim) {
        Character c = SpriteManager.getInstance().findSprite(actor);
        effectActor = c != null ? c : Game.hero;
        // paintWorldMarks moves the effect onto the actor on every frame, so it follows a moving
        // actor.
        effectSprite = new Sprite((short) anim);
    }

    /** 0x57: 0 clear, 1 rain, other values snow. */
    public void setWeather(int kind) {
        weather = kind;
        for (int i = 0; i < weatherX.length; i++) {
            // Drops start spread over the screen, with x running 40 px past the right edge.
            weatherX[i] = Game.randomInt(0, Scene.screenWidth + 40);
            weatherY[i] = Game.randomInt(0, Scene.screenHeight);
        }
    }

    public void flash() {
        flashTicks = 4;
    }

    /** A short screen shake. */
    public void pulse() {
        shakeTicks = 8;
    }

    /** 0x3D: background track n ("bgm<n>.mid"); the waiting script goes on once it plays. */
    public void playBgm(int n) {
        GameEngine.getInstance().play("bgm" + n + ".mid");
        bgmPending = true;
    }

    public void playSound(int index, int priority) {
        GameEngine.getInstance().playSound(index);
    }

    /**
     * 0x32, numbered built-in sequences: 0 fade out and in, 1 flash, 2 shake; a higher number
     * waits that many ticks. The owner is woken when it is over.
     */
    public void runScript(ScriptInterpreter owner, short id) {
        seqOwner = owner;
        seqId = id;
        // Only one sequence runs at a time. A new call replaces the owner, and the old owner is
        // never woken.
        switch (id) {
            case 0:
                screenFader.speed = 2;
                screenFader.dir = 1;
                seqTicks = 16;
                break;
            case 1:
                flash();
                seqTicks = 4;
                break;
            case 2:
                pulse();
                seqTicks = 8;
                break;
            default:
                // A higher id waits id ticks. A negative id wakes on the next tick.
                seqTicks = id;
                break;
        }
    }

    // =========================================================================================
    // texts and dialogs
    // =========================================================================================

    /** Hands the wait back to the script: scriptOwner is cleared, then woken. */
    public void wakeScript(int type, int code) {
        ScriptInterpreter s = scriptOwner;
        if (s != null) {
            // The field is cleared before onUpdate, so a woken script that starts a new wait is
            // not cleared afterwards.
            scriptOwner = null;
            s.onUpdate(type, code);
        }
    }

    public void onAccept() {
        switch (dialog.index) {
            // Dialogs 15 and 109 do not wake a script. Elsewhere accept wakes with type 200 and
            // decline with type 400.
            case 15:
                Game.story.applyPurchase();
                break;
            case 109:
                // Revive is the purchase of option 7; its result revives or ends in showError.
                Game.story.onMenuSelected(7);
                break;
            default:
                wakeScript(200, 0);
                break;
        }
    }

    public void onDecline() {
        switch (dialog.index) {
            case 15:
                break;
            case 109:
                die();
                break;
            default:
                wakeScript(400, 0);
                break;
        }
    }

    /** Dialog takes the waiting script here when it closes, and wakes it. */
    public ScriptInterpreter getScript() {
        ScriptInterpreter s = scriptOwner;
        scriptOwner = null;
        if (optionTargets != null) {
            // A 0x35 choice: the script jumps to the chosen branch and keeps its value.
            int i = dialog.selected;
            s = optionOwner;
            s.pc = optionTargets[i];
            // The condition stack is emptied because the jump leaves the current branch.
            s.conditionTop = -1;
            // The variable is addressed by its number written as a string.
            Game.setVar(String.valueOf(optionVar), optionValues[i]);
            optionTargets = null;
            optionOwner = null;
        }
        return s;
    }

    /** 0x0E: the talk box with the fields the script just set. */
    public void openMessage() {
        messageOpen = true;
        messageShown = 0;
        messageIdle = 0;
        // A messageId of 0 or less keeps the previous portrait.
        portrait = messageId > 0 ? ImageBank.getInstance().getImage(messageId) : portrait;
    }

    private void closeMessage() {
        messageOpen = false;
        wakeScript(0, 0);
    }

    /** 0x3B: text at (x, y) on the screen until a key or a tap. */
    public void showText(char[] text, int x, int y) {
        screenText = text;
        // x is also the left margin of the wrap: the text wraps at the screen width minus x minus
        // 8.
        screenTextX = x;
        screenTextY = y;
    }

    /**
     * 0x35: a choice between branches. The option names are the script's own labels of the
     * branch targets; the chosen value goes into variable number controlVar.
     */
    public void showOptions(short count, int[] targets, int[] values, short controlVar) {
        ScriptInterpreter owner = deepestScript();
        if (owner == null || count <= 0) {
            return;
        }
        StringBuffer all = new StringBuffer();
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            // An unlabelled target is shown as its 1-based number. When several labels point at
            // one target, whichever the Hashtable enumerates last wins.
            String name = String.valueOf(i + 1);
            Enumeration keys = owner.labels.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (((Integer) owner.labels.get(key)).intValue() == targets[i]) {
                    name = key;
                }
            }
            all.append(name);
            // The names are concatenated and their lengths tell Dialog where each one ends, so
            // "yes" and "no" become "yesno" with lengths {3, 2}. count must not exceed the lengths
            // of targets or values.
            lengths[i] = name.length();
        }
        optionOwner = owner;
        optionTargets = targets;
        optionValues = values;
        optionVar = controlVar;
        dialog.showMenu(all.toString().toCharArray(), new char[0], lengths);
    }

    /** 0x36: emote bubbles over actors; the owner wakes when all have played. */
    public void showSprites(Sprite[] sprites, ScriptInterpreter owner) {
        emotes = sprites;
        emoteOwner = owner;
    }

    /**
     * 0x33 / 0x34. With a sprite: a picture (image name, "null" for none) and an animation shown
     * over the scene, optionally shaded behind, waiting until the animation ends when asked.
     * Without a sprite: the portrait next to the talk box ("null" hides it).
     */
    public void showActor(Sprite sprite, String imageName, boolean shade, boolean wait, boolean free) {
        Image image = loadPicture(imageName);
        if (sprite == null) {
            portrait = image;
            return;
        }
        // The previous sprite is released only if it was marked free.
        hideActor();
        actorSprite = sprite;
        actorImage = image;
        actorShade = shade;
        actorWait = wait;
        actorFree = free;
    }

    private static Image loadPicture(String name) {
        if (name == null || name.length() == 0 || name.equals("null")) {
            return null;
        }
        // "npc1" loads "/npc1.png", while "a.jpg" loads "/a.jpg" unchanged.
        return ResourceUtil.loadImage("/" + (name.indexOf('.') < 0 ? name + ".png" : name));
    }

    private void hideActor() {
        if (actorSprite != null && actorFree) {
            actorSprite.releaseResources();
        }
        actorSprite = null;
        actorImage = null;
    }

    /** 0x53 / 0x54: an animation held for `hold` ticks while it moves dy pixels, then the wake. */
    public void showActorTimed(Sprite sprite, boolean show, int hold, int dy) {
        if (!show || sprite == null) {
            timedActor = null;
            timedHold = 0;
            return;
        }
        timedActor = sprite;
        timedHold = hold;
        timedAge = 0;
        timedStartY = sprite.worldY;
        timedDy = dy;
    }

    /** 0x27: the place name shown at the top for a while (show false hides it). */
    public void setSpeaker(boolean show, String name) {
        // name must not be null, even when hiding. A shown title lasts 75 frames.
        areaTitle = name.toCharArray();
        areaTicks = show ? NOTICE_TICKS * 3 : 0;
    }

    public void clearDialog() {
        dialog.state = 0;
        messageOpen = false;
        screenText = null;
    }

    /** Queued notice lines at the top of the screen. */
    public void showMessage(char[] text) {
        messages.addElement(text);
        // A notice that arrives while another is showing waits its turn in the queue.
        if (messages.size() == 1) {
            messageTicks = NOTICE_TICKS;
        }
    }

    public void showMessage(String text) {
        showMessage(text.toCharArray());
    }

    /** One line at the bottom that replaces the previous one. */
    public void showLine(char[] text) {
        line = text;
        lineTicks = NOTICE_TICKS;
    }

    /** A large centred notice; after the hero's death it ends the game. */
    public void showNotice(String text) {
        notice = text.toCharArray();
        noticeTicks = NOTICE_TICKS * 2;
        // Whether the notice ends the game is decided when it is shown, not when it expires.
        gameOver = Game.hero != null && Game.hero.hp <= 0;
    }

    public void showToast(String text) {
        toast = text.toCharArray();
        toastTicks = NOTICE_TICKS;
    }

    /** A failed revive purchase: the message, then the death. */
    public void showError(String text) {
        dialog.showText(text.toCharArray());
        // The death is shown from tickTexts once the error dialog is closed.
        errorPending = true;
    }

    public String getPendingText() {
        return pendingText != null ? new String(pendingText) : null;
    }

    private void die() {
        showNotice(Hero.deathText);
    }

    private void backToTitle() {
        gameOver = false;
        started = false;
        // The engine stops before this scene is popped and the new title screen is pushed.
        GameEngine.getInstance().stop();
        GameCanvas.popScene();
        Game.titleScreen = new TitleScreen();
        GameCanvas.pushScene(Game.titleScreen);
        Game.titleScreen.showLoadingScreen();
    }

    // =========================================================================================
    // menus
    // =========================================================================================

    public void openShop() {
        Game.menu.openShop();
    }

    public void openSave() {
        Game.menu.openSave();
    }

    public void openStatus() {
        Game.menu.openStatus();
    }

    public void openMap() {
        Game.menu.openMap();
    }

    public void openBag() {
        Game.menu.openInventory();
    }

    public void openTutorial() {
        Game.menu.openTutorial();
    }

    /** The SMS shop: false while it is open (the world holds), true when it closes. */
    public void setPaused(boolean closed) {
        shopShown = !closed;
        if (closed) {
            // A script waiting on 0x3A wakes when the shop closes.
            wakeIf(0x3A);
        }
    }

    /** The world holds under the script's pause and under the shop. */
    public boolean isPaused() {
        return paused || shopShown;
    }

    // =========================================================================================
    // HUD feeds
    // =========================================================================================

    public void refreshHud() {
        battleUi.refresh();
    }

    public void refreshEquipment() {
        battleUi.refreshEquipment();
    }

    /** A number over the hit actor; doubled hits are larger and red. */
    public void showDamage(Role role, int damage, boolean doubled) {
        int slot = 0;
        // The slot with the least life left is taken: a free slot (age 0) first, otherwise the
        // oldest number. Ties take the lowest index.
        for (int i = 1; i < damageAge.length; i++) {
            if (damageAge[i] < damageAge[slot]) {
                slot = i;
            }
        }
        Rect r = new Rect();
        role.fillFrameRect(r);
        damageX[slot] = role.worldX;
        // The number starts at the top of the actor's current frame.
        damageY[slot] = role.worldY - r.height();
        damageValue[slot] = damage;
        damageBig[slot] = doubled;
        damageAge[slot] = 10;
    }

    /**
     * Sparks at the hit points: x in the high 16 bits, y in the low 16, the top bit set for a hit
     * that did no damage (which also shows the actor's tip, if any).
     */
    public void showHitMarks(int[] values, boolean[] flips, int count) {
        for (int k = 0; k < count && k < values.length; k++) {
            if (values[k] == 0) {
                continue;
            }
            // Marks reuse slots k % 8, so a batch of more than 8 overwrites its earlier marks.
            // flips must have at least count entries.
            int slot = k % markAge.length;
            // For example, (100 << 16) | 50 gives x 100 and y 50. The same value with the top bit
            // set also marks a blocked hit. x keeps 15 bits, and y is the signed low 16 bits.
            markX[slot] = values[k] >> 16 & 0x7FFF;
            markY[slot] = (short) values[k];
            markBlocked[slot] = values[k] < 0;
            markFlip[slot] = flips[k];
            markAge[slot] = 4;
            if (markBlocked[slot]) {
                showTipAt(markX[slot]);
            }
        }
    }

    private void showTipAt(int x) {
        SpriteManager sm = SpriteManager.getInstance();
        int n = sm.spriteMap.size();
        for (int i = 0; i < n; i++) {
            Character c = sm.allSprites[i];
            // The tip belongs to the first labelled actor at exactly that x.
            if (c != null && c.worldX == x && c.label != null && tips.containsKey(c.label)) {
                showLine((char[]) tips.get(c.label));
                return;
            }
        }
    }

    public void spawnPickup(int type, int x, int y) {
        // Orbs beyond 24 on screen are dropped.
        if (pickupCountShown < pickupType.length) {
            pickupType[pickupCountShown] = type;
            pickupX[pickupCountShown] = x + Game.randomInt(-12, 13);
            pickupY[pickupCountShown] = y - 16 + Game.randomInt(-8, 9);
            pickupAge[pickupCountShown] = 0;
            pickupCountShown++;
        }
    }

    // =========================================================================================
    // input
    // =========================================================================================

    public void onKeyDown(int key) {
        handleKey(key);
    }

    public void onKeyUp(int key) {
        Game.keys.release(key);
    }

    /** One key press, to whatever is open on top first, else to the hero. */
    public void handleKey(int key) {
        // Key code -5 or 53 (KEY_NUM5) counts as fire.
        boolean fire = key == -5 || key == 53;
        // Keys go to the topmost open thing only: dialog, menu, talk box, prompt, screen text,
        // then the hero.
        if (dialog.isActive()) {
            Game.keys.press(key);
        } else if (menuOpen()) {
            Game.menu.handleKey(key);
        } else if (messageOpen) {
            if (fire) {
                if (messageShown < message.length) {
                    messageShown = message.length;
                } else {
                    closeMessage();
                }
            }
        } else if (promptShown) {
            if (waitKey) {
                promptShown = false;
                blockInput = false;
                wakeScript(0, 0);
            }
        } else if (screenText != null) {
            if (fire) {
                screenText = null;
                wakeScript(0, 0);
            }
        } else if (!blockInput && inputHold == 0 && Game.hero != null) {
            // The soft keys open the menu only while no script runs.
            if ((key == -6 || key == -7) && !scriptRunning()) {
                Game.menu.openMenu();
                return;
            }
            Game.keys.press(key);
            if (fire) {
                Game.hero.handleSoftKey(key);
            }
        }
    }

    public void onPointerPressed(int x, int y) {
        if (dialog.isActive()) {
            dialog.handlePress(x, y);
        } else if (menuOpen()) {
            Game.menu.onPointer(x, y);
        } else if (messageOpen || promptShown || screenText != null) {
            handleKey(-5);
        } else if (!blockInput && inputHold == 0 && Game.hero != null) {
            BattleControls bc = Game.battleControls;
            // The top-left 150x40 area is the HUD frame, and tapping it opens the menu.
            if (Game.hitTest(x, y, 0, 0, 150, 40) && !scriptRunning()) {
                Game.menu.openMenu();
            } else if (bc.tryPickWeapon(x, y)) {
                battleUi.refreshEquipment();
            } else if ((skillKey = skillKeyAt(x, y)) != 0) {
                Game.keys.press(skillKey);
            } else if (bc.onAttackTouch(x, y)) {
                if (Game.keys.isPressed(14)) {
                    Game.hero.handleSoftKey(-5);
                }
            } else if (autoAim) {
                // With auto-aim, a tap on empty screen counts as a fire press.
                tapCount++;
                Game.keys.press(-5);
            }
        }
    }

    /** Skill slots of the skill bar answer as the keys 1, 3, 7 and 9. */
    private static int skillKeyAt(int x, int y) {
        // The minus binds before the shift, so a 480 px screen gives left 116. The slots sit at
        // 116, 178, 240 and 302. paintSkillIcons uses the same geometry, and the two must stay in
        // step.
        int left = Scene.screenWidth - 248 >> 1;
        int top = Scene.screenHeight - 60;
        for (int i = 0; i < 4; i++) {
            if (Game.hitTest(x, y, left + i * 62, top, 24, 24)) {
                // These are KEY_NUM1, KEY_NUM3, KEY_NUM7 and KEY_NUM9.
                return i == 0 ? 49 : i == 1 ? 51 : i == 2 ? 55 : 57;
            }
        }
        return 0;
    }

    /** The pointer is lifted (GameCanvas routes the release here). */
    public void onPointerDragged(int x, int y) {
        Game.battleControls.onTouchReleased(x, y);
        if (skillKey != 0) {
            Game.keys.release(skillKey);
            skillKey = 0;
        }
    }

    // =========================================================================================
    // paint
    // =========================================================================================

    public void paint(Graphics g) {
        int w = Scene.screenWidth;
        int h = Scene.screenHeight;
        TileMap map = Game.map;
        // Before start, or with no map, only the black screen and the top layers are drawn.
        if (!started || map == null) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            paintTop(g);
            return;
        }
        int camX = viewX;
        int camY = viewY;
        if (shakeTicks > 0) {
            // The shake offsets change with the low bits of the remaining ticks, so x and y jitter
            // out of step with each other.
            camX += (shakeTicks & 1) == 0 ? 3 : -3;
            camY += (shakeTicks & 2) == 0 ? 2 : -2;
        }
        map.draw(g, camX, camY);
        Game.backLayers.drawAll(g, camX, camY);
        Game.sceneLayers.drawAll(g, camX, camY);
        map.updateSprites(g, camX, camY);
        map.drawTriggers(g, camX, camY);
        Game.overlayLayers.drawAll(g, camX, camY);
        map.drawDecor(g);
        // The clip is reset after the map layers, which may have narrowed it.
        g.setClip(0, 0, w, h);
        paintWorldMarks(g, camX, camY);
        if (weather != 0) {
            paintWeather(g);
        }
        if (toneColor != 0) {
            shadeRect(g, toneColor, 0, h);
        }
        if (shadeOn) {
            shadeRect(g, shadeColor, 0, h);
        }
        if (dimScreen) {
            shadeRect(g, dimLevel * 20 << 24, 0, h);
        }
        paintActors(g);
        if (showHud && Game.hero != null) {
            paintHud(g);
            // The touch controls are hidden while anything is talking, a menu is open or the
            // camera is moving.
            if (!busy) {
                BattleControls bc = Game.battleControls;
                bc.drawJoystick(g);
                bc.drawWeapons(g);
                bc.drawSkillBar(g);
                paintSkillIcons(g);
            }
        }
        paintTexts(g);
        paintTop(g);
    }

    /** Dialog, menus, shop, roulette and the fades: the layers above everything else. */
    private void paintTop(Graphics g) {
        int h = Scene.screenHeight;
        if (menuOpen()) {
            Game.menu.render(g);
        }
        if (toastTicks > 0) {
            // The shop's toasts show over the menu.
            int w = Scene.screenWidth;
            int tw = font.charsWidth(toast) + 20;
            Dialog.drawFrame(g, w - tw >> 1, (h >> 1) - 14, tw, 28);
            g.setColor(0xFFFFFF);
            font.drawCentered(g, toast, w >> 1, (h >> 1) - 6);
        }
        if (dialog.isActive()) {
            dialog.paint(g);
        }
        if (screenFader.step > 0) {
            // Fade alpha is step * 255 / 16, so step 8 gives 127 and step 16 gives 255.
            shadeRect(g, (screenFader.step * 255 / FADE_FULL) << 24, 0, h);
        }
        if (flashTicks > 0) {
            // The flash fades over its 4 ticks at white alpha 240, 180, 120, then 60.
            shadeRect(g, (flashTicks * 60) << 24 | 0xFFFFFF, 0, h);
        }
        if (noticeTicks > 0) {
            shadeRect(g, 0xA0000000, (h >> 1) - 16, 32);
            g.setColor(0xFFFFFF);
            font.drawCentered(g, notice, Scene.screenWidth >> 1, (h >> 1) - 8);
        }
    }

    private void paintWorldMarks(Graphics g, int camX, int camY) {
        for (int i = 0; i < pickupCountShown; i++) {
            int color = pickupType[i] == 0 ? 0xFF3030 : pickupType[i] == 1 ? 0x3080FF : 0xFFD020;
            int x = pickupX[i] - camX;
            int y = pickupY[i] - camY;
            g.setColor(color);
            g.fillRect(x - 3, y - 2, 7, 5);
            g.fillRect(x - 2, y - 3, 5, 7);
            g.setColor(0xFFFFFF);
            g.fillRect(x - 1, y - 1, 2, 2);
        }
        for (int i = 0; i < markAge.length; i++) {
            if (markAge[i] > 0) {
                int x = markX[i] - camX;
                int y = markY[i] - camY;
                // A spark grows from radius 4 to 7 as its age runs down from 4 to 1.
                int r = 8 - markAge[i];
                int s = markFlip[i] ? -1 : 1;
                g.setColor(markBlocked[i] ? 0xA0A0A0 : 0xFFF0A0);
                g.fillRect(x - r, y - 1, r * 2, 3);
                g.fillRect(x - 1, y - r, 3, r * 2);
                g.fillRect(x + s * (r >> 1) - 1, y - (r >> 1) - 1, 3, 3);
                g.fillRect(x - s * (r >> 1) - 1, y + (r >> 1) - 1, 3, 3);
            }
        }
        for (int i = 0; i < damageAge.length; i++) {
            if (damageAge[i] > 0) {
                char[] digits = String.valueOf(damageValue[i]).toCharArray();
                g.setColor(damageBig[i] ? 0xFF3020 : 0xFFE040);
                font.drawCentered(g, digits, damageX[i] - camX, damageY[i] - camY);
            }
        }
        if (emotes != null) {
            for (int i = 0; i < emotes.length; i++) {
                emotes[i].paint(g, camX, camY);
            }
        }
        if (effectSprite != null && effectActor != null) {
            effectSprite.worldX = effectActor.worldX;
            effectSprite.worldY = effectActor.worldY;
            effectSprite.paint(g, camX, camY);
        }
    }

    private void paintWeather(Graphics g) {
        g.setColor(weather == 1 ? 0xA0B0E0 : 0xFFFFFF);
        for (int i = 0; i < weatherX.length; i++) {
            if (weather == 1) {
                g.fillRect(weatherX[i], weatherY[i], 1, 8);
            } else {
                g.fillRect(weatherX[i], weatherY[i], 2, 2);
            }
        }
    }

    /** Pictures and animations that scripts place on the screen (screen coordinates). */
    private void paintActors(Graphics g) {
        int w = Scene.screenWidth;
        int h = Scene.screenHeight;
        if (actorShade) {
            shadeRect(g, 0xA0000000, 0, h);
        }
        if (actorImage != null) {
            // Anchor 3 is HCENTER | VCENTER, which centres the picture on the screen.
            g.drawImage(actorImage, w >> 1, h >> 1, 3);
        }
        if (actorSprite != null) {
            // Sprites are painted with a camera of 0,0, so their coordinates are screen
            // coordinates.
            actorSprite.paint(g, 0, 0);
        }
        if (timedActor != null) {
            timedActor.paint(g, 0, 0);
        }
    }

    private void paintHud(Graphics g) {
        Hero hero = Game.hero;
        Hud hud = battleUi;
        Dialog.drawPlainFrame(g, 2, 2, 146, 38);
        bar(g, 8, 8, 100, 6, hud.hp, hud.maxHp, 0xE02020);
        bar(g, 8, 17, 100, 4, hud.rage, hud.maxRage, 0x2070F0);
        bar(g, 8, 24, 100, 3, hud.charge, 100, 0xF0C020);
        g.setColor(0xFFFFFF);
        font.drawChars(g, ("Lv" + hero.level).toCharArray(), 112, 6);
        font.drawChars(g, ("金" + hero.gold + " 魂" + hero.souls).toCharArray(), 8, 28);
        if (inBattle) {
            font.drawChars(g, ("击杀" + killCount).toCharArray(), 8, 44);
        }
        // The combo count shows for 1.5 s after the last hit.
        if (hero.combo > 1 && GameCanvas.lastUpdateTime - hero.lastHitTime < 1500L) {
            g.setColor(0xFFB020);
            char[] combo = (hero.combo + "连击").toCharArray();
            font.drawChars(g, combo, Scene.screenWidth - font.charsWidth(combo) - 8, 48);
        }
        if (autoAim) {
            g.setColor(0x60FF60);
            font.drawChars(g, "自动瞄准".toCharArray(), 8, 60);
        }
        int y = 44;
        Enumeration bosses = namedActors.elements();
        // At most two boss bars fit, at y 44 and 66.
        while (bosses.hasMoreElements() && y < 80) {
            Character boss = (Character) bosses.nextElement();
            int x = (Scene.screenWidth >> 1) - 60;
            g.setColor(0xFFFFFF);
            font.drawChars(g, boss.label.toCharArray(), x, y);
            bar(g, x, y + 14, 120, 4, boss.hp, boss.maxHp > 0 ? boss.maxHp : 1, 0xC02060);
            y += 22;
        }
    }

    private static void bar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        // For example, 30 out of 120 over 100 px fills 25 px. Values at or above max fill the
        // whole bar, and 0 or less fills none of it.
        int fill = value <= 0 ? 0 : value >= max ? w : value * w / max;
        g.setColor(0x201818);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, fill, h);
        g.setColor(0xF4E46C);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    private void paintSkillIcons(Graphics g) {
        Hero hero = Game.hero;
        int left = Scene.screenWidth - 248 >> 1;
        int top = Scene.screenHeight - 60;
        for (int i = 0; i < 4; i++) {
            int slot = battleUi.skillSlots[i];
            if (slot >= 0 && hero.weapons != null && slot < hero.weapons.length && hero.weapons[slot] != null) {
                hero.weapons[slot].drawIcon(g, left + i * 62 + 3, top + 3, true, false);
            }
        }
    }

    private void paintTexts(Graphics g) {
        int w = Scene.screenWidth;
        int h = Scene.screenHeight;
        if (areaTicks > 0 && areaTitle != null) {
            g.setColor(0xFFF0C0);
            font.drawCentered(g, areaTitle, w >> 1, 48);
        }
        if (messageTicks > 0 && !messages.isEmpty()) {
            char[] text = (char[]) messages.elementAt(0);
            shadeRect(g, 0x80000000, 64, 18);
            g.setColor(0xFFFFFF);
            font.drawCentered(g, text, w >> 1, 66);
        }
        if (lineTicks > 0) {
            shadeRect(g, 0x80000000, h - 98, 18);
            g.setColor(0xFFFFFF);
            font.drawCentered(g, line, w >> 1, h - 96);
        }
        if (messageOpen) {
            paintMessage(g);
        }
        if (promptShown && pendingPrompt != null) {
            int boxH = font.wrappedHeight(pendingPrompt, w - 60) + 16;
            Dialog.drawFrame(g, 20, (h - boxH) >> 1, w - 40, boxH);
            font.drawColoredText(g, pendingPrompt, w - 60, 30, ((h - boxH) >> 1) + 8, 0xFFFFFF, 0xF8382F, 0);
            // The ready mark blinks 4 frames on and 4 frames off.
            if (waitKey && (promptTimer & 4) == 0) {
                g.setColor(0xF8DB35);
                g.fillRect(w - 34, ((h + boxH) >> 1) - 10, 6, 4);
            }
        }
        if (screenText != null) {
            font.drawColoredText(g, screenText, w - screenTextX - 8, screenTextX, screenTextY, 0xFFFFFF, 0xF8382F, 0);
        }
    }

    /** The talk box: at the bottom (style 0) or the top, speaker above it, portrait at its left. */
    private void paintMessage(Graphics g) {
        int w = Scene.screenWidth;
        int h = Scene.screenHeight;
        int boxH = 70;
        int boxY = messageStyle == 0 ? h - boxH - 4 : 4;
        int textX = 14;
        if (portrait != null) {
            // Anchor 36 (BOTTOM | LEFT) puts the portrait on top of a bottom box. Anchor 20 (TOP |
            // LEFT) hangs it under a top box. The text then moves right by half the portrait's
            // width.
            g.drawImage(portrait, 8, boxY + (messageStyle == 0 ? 0 : boxH), messageStyle == 0 ? 36 : 20);
            textX = 14 + (portrait.getWidth() >> 1);
        }
        Dialog.drawFrame(g, 4, boxY, w - 8, boxH);
        if (hasSpeaker && speakerName != null) {
            int sw = font.charsWidth(speakerName) + 16;
            int sy = messageStyle == 0 ? boxY - 22 : boxY + boxH + 2;
            Dialog.drawPlainFrame(g, textX - 4, sy, sw, 20);
            g.setColor(0xF8DB35);
            font.drawChars(g, speakerName, textX + 4, sy + 3);
        }
        char[] shown = message;
        // Only the revealed part is copied, so the full message is drawn once messageShown reaches
        // its length.
        if (messageShown < message.length) {
            shown = new char[messageShown];
            System.arraycopy(message, 0, shown, 0, messageShown);
        }
        font.drawColoredText(g, shown, w - textX - 16, textX, boxY + 8, 0xFFFFFF, 0xF8382F, 0);
    }

    /** A translucent ARGB band over the whole width, from cached 16-pixel strips. */
    private void shadeRect(Graphics g, int argb, int y, int height) {
        int w = Scene.screenWidth;
        // The key includes the screen width, so a size change builds new strips. The cache is
        // emptied once it holds more than 40.
        String key = argb + "/" + w;
        Image strip = (Image) strips.get(key);
        if (strip == null) {
            if (strips.size() > 40) {
                strips.clear();
            }
            int[] px = new int[w * 16];
            for (int i = 0; i < px.length; i++) {
                px[i] = argb;
            }
            strip = Image.createRGBImage(px, w, 16);
            strips.put(key, strip);
        }
        g.setClip(0, y, w, height);
        // The clip cuts the last 16 px strip to the band height. The clip is then reset to the
        // full screen.
        for (int sy = y; sy < y + height; sy += 16) {
            g.drawImage(strip, 0, sy, 0);
        }
        g.setClip(0, 0, w, Scene.screenHeight);
    }
}
