package com.game.core;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu system (Game.menu): the screens that scripts and the game panel open (bag,
 * main menu, skills, status, achievements, rank, world map, item shop, save slots, help,
 * mercenary result, scene list), the cut-scene, transition and intro plays, and the drawing
 * helpers StorySmsScreen and RouletteScreen share. It also hosts the roulette and the SMS
 * screen's views. GamePanel shows it while isOpen(): render() after the world and before the
 * panel's dialog, key presses to handleKey(), taps to onPointer().
 */
public final class GameMenu {

    /**
     * The order of these numbers is load-bearing. handleKey treats pages up to MAP as lists that
     * step, handlePointer treats pages up to SCENES as tappable lists, and render gives them the
     * detail column. Every page from CUTSCENE on is a play that ignores keys and runs a timer. A
     * new page must be numbered into the right band.
     */
    private static final int NONE = 0;
    // Lists, up to SCENES.
    private static final int BAG = 1;
    private static final int MAIN = 2;
    private static final int SKILLS = 3;
    private static final int RECORD = 4;
    private static final int SHOP = 5;
    private static final int SAVE = 6;
    private static final int SCENES = 7;
    private static final int MAP = 8;
    // Sheets of figures or text.
    private static final int STATUS = 9;
    private static final int RANK = 10;
    private static final int TUTORIAL = 11;
    private static final int RESULT = 12;
    private static final int SMS = 13;
    // Plays, from CUTSCENE on.
    private static final int CUTSCENE = 14;
    private static final int TRANSITION = 15;
    private static final int INTRO = 16;

    /**
     * Indexed by page number. Index 0 is for NONE, and the list ends at RESULT.
     */
    private static final String[] TITLES = {null, "物品", "菜单", "技能", "成就", "商店", "存档", "场景", "地图",
            "状态", "排行", "说明", "雇佣兵"};
    private static final String[] MAIN_ROWS = {"物品", "技能", "状态", "成就", "排行", "地图"};
    /**
     * Parallel to MAIN_ROWS: row i of the main menu opens MAIN_PAGES[i].
     */
    private static final int[] MAIN_PAGES = {BAG, SKILLS, STATUS, RECORD, RANK, MAP};
    /** Digit keys that cast the skills on slots 0 to 3 (Hero reads keys 1, 3, 7 and 9). */
    private static final int[] SLOT_KEYS = {1, 3, 7, 9};
    private static final int ROWS = 9;
    private static final int ROW_HEIGHT = 18;
    private static final int LIST_WIDTH = 152;
    /** Frames a transition takes to close and open again, and an intro card stays. */
    private static final int TRANSITION_TICKS = 20;
    private static final int INTRO_TICKS = 30;

    /** A full-screen menu or play is up: the world is frozen. Scripts set it too. */
    boolean active;
    /** Half frame drawn around a learned skill's icon (SkillInfo.drawIcon). */
    javax.microedition.lcdui.Image lockImage;
    /** Selection cursor of the lists, the world map and the roulette. */
    Sprite cursor;

    private final BitmapFont font = BitmapFont.getInstance();
    private int page;
    private int index;
    private int top;
    private int timer;
    /** One-line answer to the last action, shown at the bottom of the screen. */
    private String note;
    /** The screen was opened from the main menu, so closing it goes back there. */
    private boolean fromMain;
    private int mainIndex;
    /** The script that may wait on the screen, and its entry when the screen opened. */
    private ScriptInterpreter owner;
    private int ownerPc;
    private Item[] shopItems;
    private boolean shopSouls;
    private String[] sceneNames;
    private int[] mapStages;
    private int resultSlot;
    /** Height of the help text last drawn, which bounds its scrolling. */
    private int sheetHeight;

    public GameMenu() {
        lockImage = ImageBank.getInstance().getImage(203);
        cursor = new Sprite((short) 120);
    }

    // ---------------------------------------------------------------------------------------
    // Item sets
    // ---------------------------------------------------------------------------------------

    /**
     * True when the hero holds, for some set, as many different pieces as the set's highest bonus
     * tier asks for. Op 16 of an item's effect data names its set, op 11 holds the two tiers.
     */
    static boolean hasAllPieces() {
        Hero hero = Game.hero;
        for (int i = 0; i < hero.inventorySize; i++) {
            Item item = hero.inventory[i].data;
            int set = readOp(item, 16);
            int full = readOp(item, 11);
            // Items outside any set, or with no tier count, are skipped.
            if (set != 0 && full > 0 && countPieces(hero, set) >= full) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks an item's op stream (each op with one operand; 9 has none): the operand of op 16, or
     * for op 11 the larger of its two tier counts. 0 when absent.
     */
    private static int readOp(Item item, int wanted) {
        ByteReader r = new ByteReader(item.attributeData);
        while (!r.isAtEnd()) {
            int op = r.readShort();
            if (op == 10 || op == 11) {
                // A levelled block or the set tiers own the rest of the data.
                if (op != wanted) {
                    return 0;
                }
                int first = r.readShort();
                // After the first tier count, value pairs follow until a negative marker, then the
                // second count comes. For example, 11, 2, 5, 30, -1, 4 gives max(2, 4) = 4.
                while (r.readShort() >= 0) {
                    r.readShort();
                }
                return Math.max(first, r.readShort());
            }
            // Op 9 carries no operand, so nothing is read for it. Reading one would shift every
            // later op by one short.
            int value = op == 9 ? 0 : r.readShort();
            if (op == wanted) {
                return value;
            }
        }
        return 0;
    }

    /** Different items of the set in the hero's bag. */
    private static int countPieces(Hero hero, int set) {
        int count = 0;
        for (int i = 0; i < hero.inventorySize; i++) {
            Item item = hero.inventory[i].data;
            boolean seen = false;
            // Only the first copy of an id is counted, so duplicates of one piece add 1. The check
            // is quadratic in the bag size.
            for (int j = 0; j < i; j++) {
                seen |= hero.inventory[j].data.id == item.id;
            }
            if (!seen && readOp(item, 16) == set) {
                count++;
            }
        }
        return count;
    }

    // ---------------------------------------------------------------------------------------
    // Opening and closing
    // ---------------------------------------------------------------------------------------

    private void open(int screen) {
        // The owner is taken only when nothing was open. Switching screens, for example from the
        // main menu to the bag, keeps the script that opened the first one, and that script is
        // woken only when everything closes.
        if (page == NONE) {
            owner = Game.gamePanel.scriptOwner;
            ownerPc = owner == null ? 0 : owner.pc;
        }
        page = screen;
        index = 0;
        top = 0;
        timer = 0;
        note = null;
        active = true;
    }

    /**
     * Wakes the script that opened a screen if it still waits on that entry. The interpreter steps
     * past an entry right after running it, so a waiting script sits one entry further; one that
     * went on at once (0x3A) has moved past that. A dialog closed meanwhile may have taken it off
     * the panel already (its wake does not end a 0x49 sub 0 wait), so it is woken directly then.
     */
    static void wakeOwner(ScriptInterpreter script, int pcAtOpen) {
        // The interpreter steps one entry past the one that opened the screen. So a script opened
        // at entry 40 is still waiting only while its pc is 41. Any other pc means it already went
        // on, and it is left alone.
        if (script != null && script.pc == pcAtOpen + 1) {
            if (Game.gamePanel.scriptOwner == script) {
                Game.gamePanel.wakeScript(0, 0x49);
            } else {
                script.onUpdate(0, 0x49);
            }
        }
    }

    /** Closes the screen: back to the main menu when it was opened from there, else all of it. */
    private void close() {
        // Going back to the main menu wakes no script. Only the final close does.
        if (fromMain) {
            fromMain = false;
            page = MAIN;
            index = mainIndex;
            top = 0;
            note = null;
            return;
        }
        // The owner is cleared before the wake, and page is already NONE. So a woken script that
        // opens a screen again at once is recorded as a fresh owner by open().
        page = NONE;
        active = false;
        ScriptInterpreter waiting = owner;
        owner = null;
        wakeOwner(waiting, ownerPc);
    }

    /** Drops every screen without waking anyone (a restored game starts clean). */
    void clear() {
        page = NONE;
        active = false;
        fromMain = false;
        owner = null;
    }

    /** Closes whatever screen or play is up (script 0x49 sub 9). */
    void closeMenu() {
        // Cleared first so that close() goes all the way down and does not fall back to the main
        // menu.
        fromMain = false;
        if (page != NONE) {
            close();
        }
    }

    /** A menu screen, a play, the roulette or an SMS view is up. */
    public boolean isOpen() {
        // The SMS shop closes by itself; the screen that hosts it ends with it.
        if (page == SMS && !Game.story.isBusy()) {
            // Because of this, calling isOpen() has a side effect. It may close the SMS page and
            // wake the script that opened it.
            close();
        }
        return page != NONE || rouletteShown() || smsShown();
    }

    private static boolean rouletteShown() {
        return Game.roulette != null && Game.roulette.isActive();
    }

    private static boolean smsShown() {
        return Game.story != null && Game.story.isBusy();
    }

    public void openInventory() {
        open(BAG);
    }

    public void openMenu() {
        open(MAIN);
    }

    public void openSkills() {
        open(SKILLS);
    }

    public void openStatus() {
        open(STATUS);
    }

    public void openRecord() {
        open(RECORD);
    }

    public void openRank() {
        open(RANK);
    }

    /** The world map, the stage of the current map under the cursor. */
    public void openMap() {
        // open() resets index to 0, so the cursor is placed afterwards. If the current map's stage
        // is not in the list, the cursor stays on the first stage. If a stage appears more than
        // once, the last match wins.
        open(MAP);
        mapStages = MapScene.openStages();
        int here = MapScene.stageOfScene(Game.map.mapNumber);
        for (int i = 0; i < mapStages.length; i++) {
            if (mapStages[i] == here) {
                index = i;
            }
        }
    }

    /** StorySmsScreen's shop and purchase menu. */
    public void openShop() {
        Game.story.openShop();
        open(SMS);
    }

    /**
     * Item shop of the given ids at their item prices. Opened from the SMS shop it charges gold,
     * which its SMS purchases fill; opened by a script (0x4A) it charges souls.
     */
    public void startShop(short[] itemIds) {
        // This must be read before open(SHOP) changes page. It is true unless the shop is opened
        // from the SMS view.
        shopSouls = page != SMS;
        Item[] found = new Item[itemIds.length];
        int count = 0;
        for (int i = 0; i < itemIds.length; i++) {
            Item item = Game.getItem(itemIds[i]);
            if (item != null) {
                found[count++] = item;
            }
        }
        shopItems = new Item[count];
        System.arraycopy(found, 0, shopItems, 0, count);
        open(SHOP);
    }

    public void openSave() {
        open(SAVE);
    }

    public void openTutorial() {
        open(TUTORIAL);
    }

    /** The mercenary just hired is put to use and shown. */
    public void openResult(int mercIndex) {
        // The slot is chosen before the page opens, so the first frame already shows the hired
        // mercenary's figures.
        Game.companion.selectSlot(mercIndex);
        resultSlot = mercIndex;
        open(RESULT);
    }

    public void showSceneList(String[] names) {
        sceneNames = names;
        open(SCENES);
    }

    /** Letterbox bars while the script plays a scene; they stay until closeMenu. */
    public void playCutscene() {
        open(CUTSCENE);
    }

    /** The screen closes to black and opens again, then the play ends by itself. */
    public void playTransition() {
        open(TRANSITION);
    }

    /** The stage name on black for a moment, then the play ends by itself. */
    public void playIntro() {
        open(INTRO);
    }

    // ---------------------------------------------------------------------------------------
    // Drawing helpers
    // ---------------------------------------------------------------------------------------

    private static int originX() {
        // Centres a 320 by 240 layout. The subtraction binds before the shift, so a width of 360
        // gives 20. A screen smaller than 320 gives a negative origin.
        return Scene.screenWidth - 320 >> 1;
    }

    private static int originY() {
        return Scene.screenHeight - 240 >> 1;
    }

    /** Fills the whole screen, whatever the translation. */
    public void drawBackground(Graphics g) {
        g.setColor(0x1A1410);
        // Undoes the current translation, so the fill starts at the screen's corner.
        g.fillRect(-g.getTranslateX(), -g.getTranslateY(), Scene.screenWidth, Scene.screenHeight);
    }

    /** The menu frame, w by h at y, centred on the screen. */
    public void drawPanelFrame(Graphics g, int y, int w, int h) {
        // The horizontal centre is taken in screen space and then moved into the translated space.
        Dialog.drawFrame(g, (Scene.screenWidth - w >> 1) - g.getTranslateX(), y, w, h);
    }

    /** The menu's backdrop: background and a frame over the screen above the soft keys. */
    public void paint(Graphics g) {
        drawBackground(g);
        drawPanelFrame(g, 4 - g.getTranslateY(), Scene.screenWidth - 8, Scene.screenHeight - 26);
    }

    public void drawSoftKeys(Graphics g, String left, String middle, String right) {
        drawSoftKeysChars(g, left == null ? null : left.toCharArray(),
                middle == null ? null : middle.toCharArray(), right == null ? null : right.toCharArray());
    }

    /** Soft key labels along the bottom of the screen: left, centre, right; null leaves one out. */
    public void drawSoftKeysChars(Graphics g, char[] left, char[] middle, char[] right) {
        int y = Scene.screenHeight - 16;
        if (left != null) {
            softKey(g, left, 2 + (font.charsWidth(left) >> 1), y);
        }
        if (middle != null) {
            softKey(g, middle, Scene.screenWidth >> 1, y);
        }
        if (right != null) {
            softKey(g, right, Scene.screenWidth - 2 - (font.charsWidth(right) >> 1), y);
        }
    }

    private void softKey(Graphics g, char[] label, int cx, int y) {
        int w = font.charsWidth(label) + 6;
        drawFilledBox(g, cx - (w >> 1), y - 2, w, 16, 1, 0xF4E46C, 0x2F262D);
        g.setColor(0xFFFFFF);
        font.drawCentered(g, label, cx, y);
    }

    /** A box filled with fillColor inside a border of the given width and colour. */
    public void drawFilledBox(Graphics g, int x, int y, int w, int h, int border, int borderColor, int fillColor) {
        g.setColor(borderColor);
        g.fillRect(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x + border, y + border, w - 2 * border, h - 2 * border);
    }

    /** The soft key under a tap along the bottom edge: -6 left, -7 right, 0 none. */
    static int softKeyAt(int x, int y) {
        // Only the bottom 20 pixels hold soft keys. The outer 64 pixels on each side map to left
        // and right. On a screen narrower than 128, the left key wins where the two overlap.
        if (y < Scene.screenHeight - 20) {
            return 0;
        }
        if (x < 64) {
            return -6;
        }
        return x >= Scene.screenWidth - 64 ? -7 : 0;
    }

    // ---------------------------------------------------------------------------------------
    // Input
    // ---------------------------------------------------------------------------------------

    /** A tap while the menu is open: the SMS views take their own taps, the rest go here. */
    public void onPointer(int x, int y) {
        if (smsShown()) {
            Game.story.handlePointer(x, y);
        } else {
            handlePointer(x, y);
        }
    }

    /**
     * Taps on the soft keys act as those keys; a tap on a list row selects it, and a tap on the
     * selected row acts like the fire key. True when the tap was taken.
     */
    public boolean handlePointer(int x, int y) {
        int key = softKeyAt(x, y);
        if (key != 0) {
            handleKey(key);
            return true;
        }
        int ox = originX() + 12;
        int oy = originY() + 34;
        // Soft keys were handled above, even with no page up. Here only pages BAG to SCENES take
        // row taps. The map, the sheets, the plays and any page under the roulette or an SMS view
        // do not.
        if (page == NONE || page > SCENES || smsShown() || rouletteShown()
                || !Game.hitTest(x, y, ox, oy, LIST_WIDTH, ROWS * ROW_HEIGHT)) {
            return false;
        }
        // Rows below the last item fall through without changing the selection, but the tap still
        // counts as taken.
        int row = top + (y - oy) / ROW_HEIGHT;
        if (row < rowCount()) {
            if (row == index) {
                handleKey(-5);
            } else {
                index = row;
            }
        }
        return true;
    }

    /** A key press while the menu is open. */
    public void handleKey(int key) {
        if (rouletteShown()) {
            // The left soft key, labelled as the draw in render, acts as fire on the roulette.
            Game.roulette.handleKey(key == -6 ? -5 : key);
            return;
        }
        if (smsShown()) {
            Game.story.handleKey(key);
            return;
        }
        boolean fire = key == -5 || key == -6 || key == 53;
        // -1 and -3 step back, and -2 and -4 step forward. So do digits 2 and 4 (codes 50 and 52)
        // and digits 8 and 6 (codes 56 and 54).
        int step = key == -1 || key == -3 || key == 50 || key == 52 ? -1
                : key == -2 || key == -4 || key == 56 || key == 54 ? 1 : 0;
        // This comes before the -7 check, so the back soft key cannot end a play either.
        if (page >= CUTSCENE) {
            // A play takes no keys; the script ends it.
            return;
        }
        if (key == -7) {
            close();
        } else if (page == TUTORIAL && step != 0) {
            // Scrolls the help text one 16-pixel line per key. sheetHeight is 0 until the sheet
            // has been drawn once, which keeps top at 0.
            top = Math.max(0, Math.min(top + step, sheetHeight / 16 - 1));
        } else if (page <= MAP && step != 0) {
            int count = rowCount();
            if (count > 0) {
                // Wraps at both ends. For example, index 0, step -1 and 5 rows give 4.
                index = (index + step + count) % count;
                note = null;
            }
        } else if (page == SKILLS && slotOfKey(key) >= 0) {
            putOnSlot(slotOfKey(key));
        } else if (fire) {
            act();
        }
    }

    private static int slotOfKey(int key) {
        for (int i = 0; i < SLOT_KEYS.length; i++) {
            // Digit key codes are the character codes, so slots 0 to 3 answer codes 49, 51, 55 and
            // 57. These do not overlap the stepping digits 50, 52, 54 and 56 or the fire digit 53.
            if (key == '0' + SLOT_KEYS[i]) {
                return i;
            }
        }
        return -1;
    }

    private int rowCount() {
        switch (page) {
            case BAG:
                return Game.hero.inventorySize;
            case MAIN:
                return MAIN_ROWS.length;
            case SKILLS:
                return Game.hero.weapons.length;
            case RECORD:
                return Achievements.getInstance().titles.length;
            case SHOP:
                return shopItems.length;
            case SAVE:
                // The last slot is the autosave's.
                return Game.saveNames.length - 1;
            case SCENES:
                return sceneNames.length;
            case MAP:
                return mapStages.length;
            default:
                return 0;
        }
    }

    /** The fire key on the selected row. */
    private void act() {
        Hero hero = Game.hero;
        switch (page) {
            case BAG:
                if (index < hero.inventorySize) {
                    useItem(hero, hero.inventory[index]);
                }
                break;
            case MAIN:
                mainIndex = index;
                int next = MAIN_PAGES[index];
                if (next == MAP) {
                    openMap();
                } else {
                    open(next);
                }
                fromMain = true;
                break;
            case SKILLS:
                upgradeSkill(hero);
                break;
            case SHOP:
                if (shopItems.length > 0) {
                    buy(hero, shopItems[index]);
                }
                break;
            case SAVE:
                Game.saveGame(index);
                note = "已保存";
                break;
            case SCENES: {
                // The name is read before close(), and close() runs before the scene starts. So
                // the scene runs with the menu already shut and its opener already woken.
                String name = sceneNames.length > 0 ? sceneNames[index] : null;
                close();
                if (name != null) {
                    MapScene.runScene(name);
                }
                break;
            }
            // Pages without a row action close on fire. This covers the record list, the map and
            // the sheets, which is why render shows no confirm label for them.
            default:
                close();
                break;
        }
    }

    /** Equips a piece of equipment or uses a consumable; quest items and kind 5 stay in the bag. */
    private void useItem(Hero hero, ScriptRunner item) {
        int kind = item.getKind();
        if (kind == 0) {
            item.applyHeal();
            note = "使用了" + item.data.name;
            // Removing the item can shorten the bag. index is pulled back so that it stays on a
            // row, but only while it is above 0.
            hero.removeItem(item);
            hero.selectFirstConsumable();
            if (index >= hero.inventorySize && index > 0) {
                index--;
            }
        } else if (kind == 10 || kind == 5) {
            note = "无法使用";
        } else if (hero.getEquippedAt(kind) == item) {
            note = "已经装备";
        } else if (hero.equipItem(item)) {
            // A refusal is told by equipItem itself on the panel's dialog.
            note = item.data.name + "已装备";
        }
    }

    /** One skill point raises the selected skill by a level, up to its maximum. */
    private void upgradeSkill(Hero hero) {
        SkillInfo skill = hero.weapons[index];
        // data[1] is the skill's top level. The full level counts as "at maximum" here and in
        // countFullSkills.
        if (hero.weaponCounts[index] >= skill.data[1]) {
            note = "已是最高等级";
        } else if (hero.skillPoints <= 0) {
            note = "技能点不足";
        } else {
            // The level rises before the stats are recalculated and the flags are recounted. That
            // way both see the new level.
            hero.upgradeSkill(index);
            hero.skillPoints--;
            hero.recalcStats();
            note = skill.name + "升到" + hero.weaponCounts[index] + "级";
            countFullSkills(hero);
        }
    }

    /**
     * Feeds the skill achievements: one passive skill at its top level, one active skill, all
     * passive skills, all active skills (Achievements.checkUnlocks reads these four fields).
     */
    private static void countFullSkills(Hero hero) {
        int passive = 0;
        int passiveFull = 0;
        int activeCount = 0;
        int activeFull = 0;
        for (int i = 0; i < hero.weapons.length; i++) {
            SkillInfo skill = hero.weapons[i];
            boolean full = hero.weaponCounts[i] >= skill.data[1];
            if (skill.data[0] == 1) {
                passive++;
                passiveFull += full ? 1 : 0;
            } else {
                activeCount++;
                activeFull += full ? 1 : 0;
            }
        }
        Achievements a = Achievements.getInstance();
        // Each field is rebuilt from the current levels as 0 or 1, in this order: any passive
        // skill at its top level, any active skill at its top level, every passive skill, every
        // active skill. A kind with no skills never sets its "all" flag.
        a.fullSkillCount = passiveFull > 0 ? 1 : 0;
        a.rankLevel = activeFull > 0 ? 1 : 0;
        a.activeSkillCount = passive > 0 && passiveFull == passive ? 1 : 0;
        a.tierLevel = activeCount > 0 && activeFull == activeCount ? 1 : 0;
    }

    /** Keys 1, 3, 7 and 9 cast the skills on the four slots; a learned, non-passive skill goes there. */
    private void putOnSlot(int slot) {
        Hero hero = Game.hero;
        if (hero.weaponCounts[index] == 0) {
            note = "还未学习";
        } else if (hero.weapons[index].data[0] == 1) {
            note = "被动技能无需装备";
        } else {
            // The skill is first taken off any other slot, so it sits on at most one slot. Putting
            // it on the slot it already holds leaves it there.
            for (int i = 0; i < hero.equippedSlots.length; i++) {
                if (hero.equippedSlots[i] == index) {
                    hero.equippedSlots[i] = -1;
                }
            }
            hero.equippedSlots[slot] = index;
            hero.recalcStats();
            note = hero.weapons[index].name + "放在" + SLOT_KEYS[slot] + "键";
        }
    }

    private void buy(Hero hero, Item item) {
        int have = shopSouls ? hero.souls : hero.gold;
        // The balance is checked before anything is taken, so a refused purchase changes nothing.
        if (have < item.price) {
            note = shopSouls ? "魂不足" : "金不足";
            return;
        }
        if (shopSouls) {
            hero.souls -= item.price;
        } else {
            hero.gold -= item.price;
        }
        // Every purchase adds a new ScriptRunner wrapping the item.
        hero.addItemToInventory(new ScriptRunner(item));
        note = "购买了" + item.name;
    }

    /** Once per frame (GameEngine.update): the plays run their course; transition and intro end by themselves. */
    public void update() {
        if (page >= CUTSCENE) {
            // The cut-scene's timer also runs, but only to grow its bars. It ends only through
            // closeMenu.
            timer++;
            if (page == TRANSITION && timer >= TRANSITION_TICKS || page == INTRO && timer >= INTRO_TICKS) {
                close();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Painting
    // ---------------------------------------------------------------------------------------

    /** Draws what is open: the roulette, an SMS view, a play or a screen. */
    public void render(Graphics g) {
        if (rouletteShown()) {
            Game.roulette.paint(g);
            drawSoftKeys(g, "抽奖", null, "返回");
            return;
        }
        if (smsShown()) {
            Game.story.render(g);
            return;
        }
        int w = Scene.screenWidth;
        int h = Scene.screenHeight;
        switch (page) {
            case CUTSCENE: {
                // The bars grow 4 pixels a frame for 8 frames, then hold at 32 pixels.
                int bar = Math.min(timer, 8) * 4;
                g.setColor(0);
                g.fillRect(0, 0, w, bar);
                g.fillRect(0, h - bar, w, bar);
                return;
            }
            case TRANSITION: {
                // Black closes in from top and bottom, then opens again.
                int t = timer < TRANSITION_TICKS / 2 ? timer : TRANSITION_TICKS - timer;
                int band = (h >> 1) * t / (TRANSITION_TICKS / 2);
                g.setColor(0);
                g.fillRect(0, 0, w, band);
                g.fillRect(0, h - band, w, band);
                return;
            }
            case INTRO: {
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                // The world map's name for this map, else the stage name the map was saved with.
                int stage = MapScene.stageOfScene(Game.map.mapNumber);
                // A negative stage means the map has no place on the world map.
                String title = stage >= 0 ? MapScene.stageName(stage) : Game.stageName;
                if (title != null) {
                    g.setColor(0xFFFFFF);
                    font.drawAlignedText(g, title, w >> 1, (h >> 1) - 8, 0x11);
                }
                return;
            }
            case MAP:
                // An empty stage list passes -1, so no stage is marked.
                MapScene.drawMap(g, mapStages, mapStages.length == 0 ? -1 : mapStages[index]);
                if (mapStages.length > 0) {
                    g.setColor(0xFFFFFF);
                    font.drawAlignedText(g, MapScene.stageName(mapStages[index]), w >> 1, 6, 0x11);
                }
                drawSoftKeys(g, null, null, "返回");
                return;
            case SMS:
                return;
            default:
                break;
        }
        paint(g);
        int ox = originX();
        int oy = originY();
        g.setColor(0xF4E46C);
        // TITLES covers pages 1 to 12. SMS and the plays returned above, so they never index it.
        font.drawAlignedText(g, TITLES[page], w >> 1, oy + 14, 0x11);
        if (page <= SCENES) {
            drawRows(g, ox + 12, oy + 34);
            drawDetail(g, ox + 172, oy + 36, 132);
        } else {
            drawSheet(g, ox + 24, oy + 40);
        }
        if (note != null) {
            g.setColor(0xFFFF80);
            font.drawAlignedText(g, note, w >> 1, oy + 198, 0x11);
        }
        drawSoftKeys(g, page <= SCENES && page != RECORD ? "确定" : null, null, "返回");
    }

    private void drawRows(Graphics g, int x, int y) {
        int count = rowCount();
        // Items may have left the bag since the last frame.
        if (index >= count) {
            index = Math.max(0, count - 1);
        }
        if (index < top) {
            top = index;
        } else if (index >= top + ROWS) {
            top = index - ROWS + 1;
        }
        for (int r = 0; r < ROWS && top + r < count; r++) {
            int i = top + r;
            int rowY = y + r * ROW_HEIGHT;
            if (i == index) {
                g.setColor(0x8A6A3A);
                g.fillRect(x, rowY, LIST_WIDTH, ROW_HEIGHT - 1);
                cursor.worldX = x + LIST_WIDTH - 8;
                cursor.worldY = rowY + (ROW_HEIGHT >> 1);
            }
            drawRow(g, i, x + 2, rowY + 1);
        }
        // The cursor was placed on the selected row in the loop above. With no rows it is neither
        // drawn nor animated.
        if (count > 0) {
            cursor.paint(g, 0, 0);
            cursor.tick();
        }
    }

    private void drawRow(Graphics g, int i, int x, int y) {
        Hero hero = Game.hero;
        String text;
        switch (page) {
            case BAG: {
                ScriptRunner item = hero.inventory[i];
                item.data.draw(g, x, y);
                text = item.data.name;
                if (item.data.isConsumable()) {
                    text += " x" + item.quantity;
                }
                if (hero.getEquippedAt(item.getKind()) == item) {
                    text += " E";
                }
                // The quality colour marks the item beside its name.
                g.setColor(Item.qualityColor(item.data));
                g.fillRect(x + 18, y + 4, 4, 8);
                // Pushes the name past the icon and the 4-pixel quality mark. The text then starts
                // at x + 26.
                x += 6;
                break;
            }
            case SKILLS: {
                SkillInfo skill = hero.weapons[i];
                int level = hero.weaponCounts[i];
                skill.drawIcon(g, x, y, level > 0 && i != index, level == 0);
                text = skill.name + " " + level + "/" + skill.data[1];
                break;
            }
            case RECORD: {
                Achievements a = Achievements.getInstance();
                g.setColor(a.done[i] ? 0xFFD040 : 0x707070);
                g.fillRect(x, y + 4, 8, 8);
                text = a.titles[i];
                break;
            }
            case SHOP:
                shopItems[i].draw(g, x, y);
                text = shopItems[i].name + " " + shopItems[i].price;
                break;
            case SAVE:
                text = (i + 1) + ". " + (Game.saveNames[i] == null ? "空" : Game.saveNames[i]);
                // Rows without an icon cancel the 20-pixel icon space added when the text is
                // drawn.
                x -= 20;
                break;
            case SCENES:
                text = sceneNames[i];
                x -= 20;
                break;
            default:
                text = MAIN_ROWS[i];
                x -= 20;
                break;
        }
        g.setColor(0xFFFFFF);
        font.drawAlignedText(g, text, x + 20, y, 0);
    }

    /** The right column: what the selected row is. */
    private void drawDetail(Graphics g, int x, int y, int width) {
        // This guard keeps the cases below from indexing an empty list.
        if (rowCount() == 0) {
            g.setColor(0xC0C0C0);
            font.drawAlignedText(g, "空", x, y, 0);
            return;
        }
        Hero hero = Game.hero;
        g.setColor(0xFFFFFF);
        switch (page) {
            case BAG: {
                ScriptRunner item = hero.inventory[index];
                y += font.drawWrappedChars(g, item.data.description.toCharArray(), x, y, width);
                if (item.data.requiredLevel > 0) {
                    g.setColor(item.data.requiredLevel > hero.level ? 0xFF6060 : 0xFFFFFF);
                    y += font.drawWrappedChars(g, ("需要等级" + item.data.requiredLevel).toCharArray(), x, y, width);
                }
                font.drawMarkupChars(g, item.getText().toCharArray(), x, y, width, 0xFFFFFF);
                break;
            }
            case SKILLS: {
                SkillInfo skill = hero.weapons[index];
                y += 16 + font.drawColoredText(g, skill.describeLevel(hero.weaponCounts[index]).toCharArray(),
                        width, x, y, 0xFFFFFF, 0xFFD040, -1);
                g.setColor(0xFFFFFF);
                y += font.drawWrappedChars(g, ("技能点: " + hero.skillPoints).toCharArray(), x, y, width);
                StringBuffer keys = new StringBuffer("技能键");
                for (int i = 0; i < hero.equippedSlots.length; i++) {
                    int s = hero.equippedSlots[i];
                    keys.append('&').append(SLOT_KEYS[i]).append(": ").append(s < 0 ? "-" : hero.weapons[s].name);
                }
                font.drawWrappedChars(g, keys.toString().toCharArray(), x, y, width);
                break;
            }
            case RECORD: {
                Achievements a = Achievements.getInstance();
                y += font.drawWrappedChars(g, a.descriptions[index].toCharArray(), x, y, width);
                font.drawWrappedChars(g, ((a.done[index] ? "已完成 " : "未完成 ") + a.pointValues[index] + "点")
                        .toCharArray(), x, y, width);
                break;
            }
            case SHOP: {
                Item item = shopItems[index];
                y += font.drawWrappedChars(g, item.description.toCharArray(), x, y, width);
                String money = shopSouls ? "魂" : "金";
                y += font.drawWrappedChars(g, ("价格 " + item.price + money).toCharArray(), x, y, width);
                font.drawWrappedChars(g, ("持有 " + (shopSouls ? hero.souls : hero.gold) + money).toCharArray(),
                        x, y, width);
                break;
            }
            case MAIN:
                font.drawWrappedChars(g, ("等级 " + hero.level + "&技能点 " + hero.skillPoints).toCharArray(),
                        x, y, width);
                break;
            default:
                font.drawWrappedChars(g, (page == SAVE ? "选择存档位置" : "选择要去的场景").toCharArray(), x, y, width);
                break;
        }
    }

    /** The screens that are a page of figures or text. */
    private void drawSheet(Graphics g, int x, int y) {
        Hero hero = Game.hero;
        g.setColor(0xFFFFFF);
        StringBuffer sb = new StringBuffer();
        switch (page) {
            case STATUS: {
                sb.append("等级 ").append(hero.level).append("  经验 ").append(hero.xpProgress).append('/')
                        .append(hero.xpNeeded).append("&生命 ").append(hero.hp).append('/').append(hero.maxHp)
                        .append("&攻击 ").append(hero.getAttackPower()).append("  防御 ").append(hero.getDefensePower())
                        .append("&魂 ").append(hero.souls).append("  金 ").append(hero.gold)
                        .append("&技能点 ").append(hero.skillPoints).append("&装备:");
                ScriptRunner[] worn = hero.getEquipment();
                for (int i = 0; i < worn.length; i++) {
                    if (worn[i] != null) {
                        sb.append(' ').append(worn[i].data.name);
                    }
                }
                break;
            }
            case RANK: {
                Achievements a = Achievements.getInstance();
                int done = 0;
                for (int i = 0; i < a.titles.length; i++) {
                    done += a.done[i] ? 1 : 0;
                }
                sb.append("成就点数 ").append(a.score).append("&完成成就 ").append(done).append('/')
                        .append(a.titles.length).append("&击杀总数 ").append(a.totalKills).append("&最高连击 ")
                        .append(hero.bestCombo).append("&游戏时间 ").append(Game.gamePanel.playTime / 600).append("分钟");
                // Integer.MAX_VALUE stands for "no clear yet", so the line is left out.
                if (a.minTime != Integer.MAX_VALUE) {
                    sb.append("&最快通关 ").append(a.minTime).append("秒");
                }
                break;
            }
            case RESULT: {
                Mercenary merc = Game.companion;
                sb.append("佣兵").append(resultSlot + 1).append("加入战斗&等级 ").append(merc.level)
                        .append("&攻击 ").append(merc.attack).append("&经验 ")
                        .append(Mercenary.experienceBySlot[resultSlot]);
                break;
            }
            default:
                // The help text scrolls inside the frame, one line per key.
                if (Game.configHead != null) {
                    // The help text is clipped to the frame and shifted up 16 pixels per line of
                    // top. Its full height is kept to bound the scrolling in handleKey.
                    g.setClip(x, y, 272, 150);
                    sheetHeight = font.drawWrappedChars(g, Game.configHead.toCharArray(), x, y - top * 16, 272);
                    g.resetClip();
                }
                return;
        }
        font.drawWrappedChars(g, sb.toString().toCharArray(), x, y, 272);
    }
}
