package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;

/**
 * Story/SMS screen - handles SMS purchases, their result messages
 * and the in-game shop.
 */
public final class StorySmsScreen implements ResultListener {

    // Wait box shown while an SMS is being sent
    boolean dialogVisible;

    /** Wait box text */
    char[] hintText;
    /**
     * Loaded from text table entries 77 and 78 in loadResources, next to the wait-box text.
     */
    char[] confirmText;
    char[] cancelText;
    /** Send confirmation prompt */
    char[] sendPrompt;
    /** Left button label of the send confirmation */
    char[] smsHint;
    /** Right button label of the send confirmation */
    char[] rightText;
    /** Soft key labels of the story view. */
    char[] startKey;
    /**
     * startKey and startHint are decoded from UTF-8 byte blocks in loadResources; they are drawn
     * as the soft keys of the story view once its last page is reached.
     */
    char[] startHint;
    /** Soft key labels of the message view. */
    char[] optionKey;
    /**
     * Drawn as the right soft key while messageMode shows a result-3 message, with optionKey on
     * the left.
     */
    char[] optionHint;
    /** Notice text (notification) */
    char[] noticeText;

    /**
     * Set by showPage when a page is shown for reading before sending; in game mode 21 showPage
     * sends at once and leaves this false.
     */
    boolean messageOpen;

    // Story content area
    char[] currentLine;
    /**
     * Holds the text passed with SMS result 3, drawn wrapped at width 260 while messageMode is on.
     */
    char[] messageBody;
    /**
     * Drawn in the centre soft-key slot of the notice view.
     */
    char[] lockedHint;

    // Story state
    boolean storyView;
    /**
     * Copy of pageText taken in advanceProgress after the page's progress has been bumped.
     */
    char[] storyText;
    /**
     * Drawn alone in the third soft-key slot while more story pages remain in game mode 2.
     */
    char[] leftSoftKey;

    /** Notified when a notice or message is dismissed. */
    ResultCallback callback;

    // SMS system state
    private int shopIndex;
    /**
     * Six rows: row 0 is fixed text and rows 1 to 5 come from text table entries 65 to 69.
     */
    private char[][] shopItems;
    private boolean purchaseOpen;
    /**
     * Indexes both purchaseNames and purchaseCosts; both hold four entries, so handleKey keeps it
     * in 0..3.
     */
    private int purchaseIndex;
    private char[][] purchaseNames;
    /**
     * Soul price of each purchase row. The last row is also gated by game progress and by the
     * hero's last flag in handleKey.
     */
    private int[] purchaseCosts = new int[] {25000, 25000, 25000, 25000};

    /** True if the SMS screen is busy (shop, purchase, payment, or story dialog being shown). */
    public final boolean isBusy() {
        // confirmOpen and dialogVisible are not checked here; only the listed view flags count as
        // busy.
        if (purchaseOpen || shopOpen || messageOpen || toastOpen ||
            storyView || messageMode || errorOpen) {
            return true;
        }
        return false;
    }

    /** Close the shop and open the purchase menu. */
    public final void openPurchase() {
        shopOpen = false;
        purchaseOpen = true;
        // The cursor starts on the first row each time the list opens.
        purchaseIndex = 0;
    }

    // Apply the purchase confirmed in dialog 15.
    final void applyPurchase() {
        // Only dialog index 15 is acted on; handleKey sets that index when it shows the purchase
        // choice. Other indices do nothing.
        switch (Game.gamePanel.dialog.index) {
        case 15:
            // Price check comes first. When souls are short, nothing is granted and nothing is
            // deducted.
            if (Game.hero.souls < purchaseCosts[purchaseIndex]) {
                Game.gamePanel.showToast("魂不足");
            } else {
                // Each case matches a row of purchaseNames. For example, with 30000 souls and row
                // 0, the check 30000 < 25000 fails, the hero gains 20 skill points, and souls drop
                // to 5000.
                switch (purchaseIndex) {
                case 0:
                    Game.hero.skillPoints += 20;
                    Game.gamePanel.dialog.setText("获得20点技能点");
                    break;
                case 1:
                    Game.hero.finishBattle();
                    Game.hero.resetSkillData();
                    Game.gamePanel.dialog.setText("已重置");
                    break;
                case 2:
                    // Row 2 calls levelUp ten times in a row, matching the shown text about ten
                    // levels.
                    for (int i = 0; i < 10; i++) {
                        Game.hero.levelUp();
                    }
                    Game.gamePanel.dialog.setText("阿喀琉斯等级提升10级");
                    break;
                case 3:
                    // Row 3 sets the hero's last flag. handleKey reads this same flag to refuse
                    // buying the last row a second time.
                    Game.hero.flags[Game.hero.flags.length - 1] = true;
                    Achievements.getInstance().hits = 1;
                    Game.gamePanel.dialog.setText("获得最强力佣兵");
                    break;
                default:
                    break;
                }
                // Souls are deducted after the effect, using the same purchaseIndex. purchaseIndex
                // must not change between the two steps.
                Game.hero.souls -= purchaseCosts[purchaseIndex];
            }
            break;
        default:
            break;
        }
    }

    // Message view state
    private boolean messageMode;

    // Send confirmation state
    private boolean confirmOpen;

    private BitmapFont font;

    // SMS data arrays
    char[][] smsAddresses;  // Addresses per SMS entry
    char[][] smsTexts;      // SMS text per entry

    // Progress tracking
    int[] pageProgress;    // Progress per page
    int sentCount;          // Total progress of all sent SMS

    // Payment state
    boolean errorOpen;
    /**
     * Current SMS page. showPage sets it, and both startSms and advanceProgress read it, so it
     * must not change between showing a page and getting its send result.
     */
    int pageIndex;
    /**
     * Reset to 0 each time showPage opens a page.
     */
    int textOffset;
    private int fixedStep;  // Fixed step (0 = use the page's step height)
    /**
     * Filled by setPageText. showPage and advanceProgress read it right after calling showSmsText,
     * so that call is expected to have delivered the page text.
     */
    private String pageText;

    // Story content
    int pageCount;
    /**
     * Set by onMenuSelected. It chooses the reward in onSmsResult, and the value 7 routes failures
     * to gamePanel.showError.
     */
    int selectedOption;    // Selected menu item index
    /**
     * Read from the sms.fs header and passed on unchanged to showSmsDialog.
     */
    int chapterCount;
    int[] stepWidths;      // Step width per SMS entry
    int[] stepHeights;     // Step height per SMS entry
    /**
     * For example, if page 0 has two entries and page 1 has one, stepSlots is {0x10000, 2}, and
     * masking with 0xFFFF gives entry indices 0 and 2.
     */
    int[] stepSlots;       // Page-to-entry index mapping; 0x10000 marks a second entry
    boolean shopOpen;
    boolean toastOpen;
    char[][] pageNames;    // Story page subjects

    /**
     * Same colour value render uses for the message-mode text.
     */
    final int panelColor = 11103574;
    /**
     * Matches the store name written literally in saveSettings and loadResources.
     */
    final String saveStoreName = "hengbanRms";

    /**
     * Reset to 0 by setPageText and added to the vertical offset that startSms computes.
     */
    private int baseY;
    int lastKeyCode = -1;
    /**
     * Number of extra trailing hint characters drawn by drawWaitBox; it cycles 0, 1, 2.
     */
    int animFrame = 0;

    final int maxOptions = 6;
    /**
     * Centres a 320x240 layout; for example, a 352-wide screen gives (352-320)>>1 = 16.
     * loadResources recomputes both origins.
     */
    private int originX = (Scene.screenWidth - 320) >> 1;
    private int originY = (Scene.screenHeight - 240) >> 1;

    /** Text rendering position X */
    final int textX = 40;
    /** Text rendering position Y */
    final int textY = 40;
    /** Text rendering width */
    final int textWidth = 270;

    /** Text base Y for paged text */
    final int textBaseY = Scene.screenHeight - 60;

    /** Scroll position in lines */
    int scrollOffset = 0;
    final int scrollLimit = 0;

    /**
     * Equals the highest option number that onMenuSelected and onSmsResult handle.
     */
    final int lastOption = 7;

    // Story unlock flag
    static boolean storyUnlocked;

    // Message shown when all stories are unlocked
    public static String allStoriesTitle = "全部剧情";

    final int kindNone = 0;
    final int kindFirst = 1;
    final int kindSecond = 2;
    final int kindThird = 3;

    static {
        // storyUnlocked starts true only outside demo mode and the alternate scene; loadResources
        // may then overwrite it from the saved record.
        if (!MIDlet.demoMode && !GameCanvas.useAltScene) {
            storyUnlocked = true;
        }
    }

    /**
     * Constructor: load all resources.
     */
    public StorySmsScreen() {
        // All texts, SMS pages and saved state are read here, so the text table, font and resource
        // files must be ready before construction.
        loadResources();
    }

    /**
     * Draw the highlight bar of a menu row.
     *
     * @param g Graphics context
     * @param y Vertical position of the row
     */
    private static void drawHighlight(javax.microedition.lcdui.Graphics g, int y) {
        // The outer 237x14 bar at (45,y) is covered by a 236x13 bar shifted one pixel right and
        // down, leaving a one-pixel edge of the first colour on the top and left.
        g.setColor(13744020);
        g.fillRect(45, y, 237, 14);
        g.setColor(6637634);
        g.fillRect(46, y + 1, 236, 13);
    }

    /**
     * Clearing font.pageCount and scrollOffset restarts at the top; the scroll keys in handleKey
     * do nothing while pageCount is 0.
     */
    private void showNotice(char[] text) {
        noticeText = text;
        toastOpen = true;
        font.pageCount = 0;
        scrollOffset = 0;
    }

    /**
     * Draw "please wait" overlay box with animated dots.
     */
    private void drawWaitBox(javax.microedition.lcdui.Graphics g) {
        if (dialogVisible) {
            g.setColor(0xFFFFFF);
            // Because - binds tighter than >>, this is (width-100)>>1; the white rectangle extends
            // 2 pixels beyond the 100x11 dark box on every side, which forms a frame.
            g.fillRect((Scene.screenWidth - 100 >> 1) - 2, (Scene.screenHeight >> 1) - 2, 104, 15);
            g.setColor(3943975); // dark background
            g.fillRect(Scene.screenWidth - 100 >> 1, Scene.screenHeight >> 1, 100, 11);
            g.setColor(0xFFFFFF);

            // Draw animated dots
            font.drawCharsCentered(g, hintText, hintText.length - 3 + animFrame,
                        Scene.screenWidth >> 1, Scene.screenHeight >> 1);
            // The hint is drawn without its last three characters plus animFrame of them. For a
            // 7-character hint this draws 4, 5, then 6 characters on successive calls, then starts
            // over.
            animFrame++;
            if (animFrame >= 3) {
                animFrame = 0;
            }
        }
    }

    /**
     * Show the SMS page for the given index.
     *
     * @param stepIdx Page index
     */
    private void showPage(int stepIdx) {
        // pageIndex is set before showSmsText and startSms because both read it.
        textOffset = 0;
        pageIndex = stepIdx;

        StringBuffer sb = new StringBuffer();
        sb.append(pageNames[stepIdx]);
        // Passes the page name, the page's capacity (step height times step width), its saved
        // progress and its step height.
        Game.battleScreen.showSmsText(sb,
                getStepHeight(stepIdx) * getStepWidth(stepIdx),
                pageProgress[stepIdx], getStepHeight(stepIdx));

        // Taken straight after showSmsText, so it is the text built for this page.
        currentLine = pageText.toCharArray();

        // In mode 21 the SMS is sent directly
        if (Game.gameMode == 21) {
            startSms();
            return;
        }

        // Opens the reading view at the top; a later -6 key leads to the send confirmation.
        messageOpen = true;
        font.pageCount = 0;
        scrollOffset = 0;
    }

    /**
     * Draw background for SMS/story screen.
     */
    private static void drawBackground(javax.microedition.lcdui.Graphics g) {
        Game.menu.drawBackground(g);
        // Draws the shared menu background and then a 280x190 panel frame used by every view of
        // this screen.
        Game.menu.drawPanelFrame(g, 27, 280, 190);
    }

    /**
     * Get the step height of the SMS entry for a given page.
     */
    private int getStepHeight(int stepIdx) {
        // Masking off the 0x10000 bit leaves the index of the page's first entry, so the size of a
        // page's second entry is never read here.
        return stepHeights[stepSlots[stepIdx] & 0xFFFF];
    }

    /**
     * Save purchase and story unlock state to RMS.
     */
    public static void saveSettings() {
        // Writes three booleans in the order purchased, extraUnlocked, storyUnlocked;
        // loadResources reads them back in the same order.
        try {
            RecordStore rs = RecordStore.openRecordStore("hengbanRms");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(Hero.purchased);
            dos.writeBoolean(Hero.extraUnlocked);
            dos.writeBoolean(storyUnlocked);

            byte[] data = baos.toByteArray();
            // In a new store the first addRecord gets record ID 1, which is the ID later saves
            // overwrite and loadResources reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data);
            } else {
                rs.setRecord(1, data);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Get the step width of the SMS entry for a given page.
     */
    private int getStepWidth(int stepIdx) {
        // Uses the same masked first-entry index as getStepHeight.
        return stepWidths[stepSlots[stepIdx] & 0xFFFF];
    }

    /**
     * Load texts, SMS data and saved state.
     */
    private void loadResources() {
        // loadPages runs before loadProgress, so saved progress replaces the zeroed array that
        // loadPages creates.
        TextTable tt = TextTable.getInstance();

        // Load shop items
        shopItems = new char[6][];
        shopItems[0] = "随身商店".toCharArray();
        for (int i = 1; i < 6; i++) {
            // Text table IDs 65 to 69 fill shop rows 1 to 5.
            shopItems[i] = tt.getChars((short)(64 + i));
        }

        // Load purchase items
        purchaseNames = new char[4][];
        for (int i = 0; i < 4; i++) {
            // Text table IDs 84 to 87 fill the four purchase rows, in the same order as
            // purchaseCosts.
            purchaseNames[i] = tt.getChars((short)(84 + i));
        }

        // Load common text
        lockedHint = tt.getChars((short)74);
        leftSoftKey = tt.getChars((short)30);
        font = BitmapFont.getInstance();

        hintText = tt.getChars((short)76);
        confirmText = tt.getChars((short)77);
        cancelText = tt.getChars((short)78);
        sendPrompt = "是否发送".toCharArray();
        smsHint = tt.getChars((short)79);
        rightText = tt.getChars((short)81);

        // Decode soft key labels from UTF-8 bytes.
        try {
            startKey = new String(ResultListener.textBlockA, "UTF-8").toCharArray();
            startHint = new String(ResultListener.textBlockB, "UTF-8").toCharArray();
            optionKey = new String(ResultListener.textBlockC, "UTF-8").toCharArray();
            optionHint = new String(ResultListener.textBlockD, "UTF-8").toCharArray();
        } catch (Exception e) {
        }

        // Load SMS data
        loadPages();

        // Load saved settings
        try {
            // An empty store leaves the static defaults, including the storyUnlocked value set by
            // the static block.
            RecordStore rs = RecordStore.openRecordStore("hengbanRms");
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
            } else {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                Hero.purchased = dis.readBoolean();
                Hero.extraUnlocked = dis.readBoolean();
                storyUnlocked = dis.readBoolean();
                dis.close();
                bais.close();
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // Load SMS progress
        loadProgress();

        // Recomputed here after loading, using the same formula as the field initialisers.
        originX = (Scene.screenWidth - 320) >> 1;
        originY = (Scene.screenHeight - 240) >> 1;
    }

    /**
     * Load SMS progress from RMS.
     */
    private void loadProgress() {
        // Record 1 holds a short count, then that many short page values, then sentCount. The
        // array length comes from the record, so it can differ from pageCount.
        try {
            RecordStore rs = RecordStore.openRecordStore("smsCount");
            if (rs.getNumRecords() != 0) {
                byte[] data = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                pageProgress = new int[dis.readShort()];
                for (int i = 0; i < pageProgress.length; i++) {
                    pageProgress[i] = dis.readShort();
                }
                sentCount = dis.readShort();
            }
            // When the store is empty nothing is read, and pageProgress keeps the zeroed array
            // from loadPages.
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Load SMS page data from sms.fs.
     */
    private void loadPages() {
        // sms.fs starts with short pageCount and short chapterCount. Each page then holds UTF
        // name, UTF address, UTF text, short width and short height, followed by a boolean that
        // announces an optional second address/text/width/height block.
        try {
            byte[] data = ResourceUtil.loadResourceBytes("/sms.fs");
            data = ResourceUtil.decryptResource(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            pageCount = dis.readShort();
            chapterCount = dis.readShort();

            // At most two entries per page, so the temporary arrays cannot overflow. For 3 pages
            // where only page 1 has a second entry, entryCount ends at 4 and stepSlots is {0,
            // 1|0x10000, 3}.
            int maxEntries = pageCount * 2;
            pageNames = new char[pageCount][];
            stepSlots = new int[pageCount];

            char[][] tempAddrs = new char[maxEntries][];
            char[][] tempTexts = new char[maxEntries][];
            int[] tempWidths = new int[maxEntries];
            int[] tempHeights = new int[maxEntries];

            int entryCount = 0;
            for (int i = 0; i < pageCount; i++) {
                // First sub-page
                pageNames[i] = dis.readUTF().toCharArray();
                tempAddrs[entryCount] = dis.readUTF().toCharArray();
                tempTexts[entryCount] = dis.readUTF().toCharArray();
                tempWidths[entryCount] = dis.readShort();
                tempHeights[entryCount] = dis.readShort();
                stepSlots[i] = entryCount;
                entryCount++;

                // Optional second sub-page
                if (dis.readBoolean()) {
                    tempAddrs[entryCount] = dis.readUTF().toCharArray();
                    tempTexts[entryCount] = dis.readUTF().toCharArray();
                    tempWidths[entryCount] = dis.readShort();
                    tempHeights[entryCount] = dis.readShort();
                    // Marks that a second entry follows; the low 16 bits still point at the first
                    // entry.
                    stepSlots[i] |= 0x10000;
                    entryCount++;
                }
            }

            // Progress starts at zero for every page until loadProgress reads saved values.
            pageProgress = new int[pageCount];
            smsAddresses = new char[entryCount][];
            System.arraycopy(tempAddrs, 0, smsAddresses, 0, entryCount);
            smsTexts = new char[entryCount][];
            System.arraycopy(tempTexts, 0, smsTexts, 0, entryCount);
            stepWidths = new int[entryCount];
            System.arraycopy(tempWidths, 0, stepWidths, 0, entryCount);
            stepHeights = new int[entryCount];
            System.arraycopy(tempHeights, 0, stepHeights, 0, entryCount);
        } catch (Exception e) {}
    }

    /**
     * Start the SMS dialog for the current page.
     */
    private void startSms() {
        // While dialogVisible is true, handleKey ignores all keys until a result clears it.
        dialogVisible = true;
        animFrame = 0;

        int height = getStepHeight(pageIndex);
        if (fixedStep != 0) {
            height = fixedStep;
        }

        // Capacity always uses the page's own height even when fixedStep replaces the divisor. For
        // example, with width 4, height 5 and progress 10, capacity is 20 and the offset is baseY
        // + (20-10)/5 = baseY + 2.
        int maxTextLen = getStepHeight(pageIndex) * getStepWidth(pageIndex);
        int textY = baseY + (maxTextLen - pageProgress[pageIndex]) / height;

        Game.battleScreen.showSmsDialog(height, textY, pageIndex, sentCount,
                chapterCount, new String(smsTexts[stepSlots[pageIndex] & 0xFFFF]),
                new StringBuffer().append("sms://").append(smsAddresses[stepSlots[pageIndex] & 0xFFFF]).toString());
    }

    /**
     * Save SMS progress to RMS.
     */
    private void saveProgress() {
        // Adds a 2-byte placeholder when the store is empty so that record 1 exists for setRecord.
        try {
            RecordStore rs = RecordStore.openRecordStore("smsCount");
            if (rs.getNumRecords() == 0) {
                rs.addRecord(new byte[2]);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // writeShort keeps only the low 16 bits and readShort sign-extends them, so for
            // example a sentCount of 40000 reads back as -25536.
            dos.writeShort(pageProgress.length);
            for (int i = 0; i < pageProgress.length; i++) {
                dos.writeShort(pageProgress[i]);
            }
            dos.writeShort(sentCount);
            rs.setRecord(1, baos.toByteArray());
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    @Override
    public final void advanceProgress() {
        // The page's progress grows by its step height, or by fixedStep when that is set, and
        // wraps to 0 on reaching capacity. With width 4 and height 5, capacity is 20, so 15 + 5 =
        // 20 resets to 0. sentCount grows by the same step but never wraps.
        int pi = this.pageIndex;
        this.pageProgress[pi] += (this.fixedStep == 0 ? this.getStepHeight(pi) : this.fixedStep);
        if (this.pageProgress[pi] >= this.getStepWidth(pi) * this.getStepHeight(pi)) {
            this.pageProgress[pi] = 0;
        }

        this.sentCount += (this.fixedStep == 0 ? this.getStepHeight(pi) : this.fixedStep);
        this.saveProgress();

        StringBuffer sb = new StringBuffer();
        sb.append(this.pageNames[this.pageIndex]);
        // Rebuilds the page text with the new progress so that storyText shows the updated state.
        Game.battleScreen.showSmsText(sb, this.getStepHeight(this.pageIndex) * this.getStepWidth(this.pageIndex), this.pageProgress[this.pageIndex], this.getStepHeight(this.pageIndex));

        this.storyText = this.pageText.toCharArray();
        this.dialogVisible = false;
        this.messageOpen = false;
        this.messageMode = false;
        // Switches from the reading view to the story view with its scroll reset.
        this.storyView = true;
        this.font.pageCount = 0;
        this.scrollOffset = 0;
    }


    /**
     * The checks run in the order dialogVisible, storyView, errorOpen, toastOpen, messageOpen,
     * messageMode, purchaseOpen, shopOpen; the first active view takes the key. Codes 50 and 56
     * are the 2 and 8 number keys, paired with -1 and -2 for up and down.
     */
    public final void handleKey(int keyCode) {
        if (dialogVisible) return;

        if (this.storyView) {
            switch (keyCode) {
            case -2:
            case 56:
                // Scrolling stays within 0..pageCount-1 and is disabled while pageCount is 0.
                if (this.font.pageCount != 0 && this.scrollOffset < this.font.pageCount - 1) {
                    ++this.scrollOffset;
                }
                break;
            case -1:
            case 50:
                if (this.font.pageCount != 0 && this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
                break;
            case -6:
                // In game mode 2 this key only works on the last page, or when no pages have been
                // counted; it then reactivates battleScreen and shows the wait box.
                if (Game.gameMode != 2 || this.font.pageCount == 0 || this.scrollOffset >= this.font.pageCount - 1) {
                    Game.battleScreen.setActive(true);
                    this.dialogVisible = true;
                }
                return;
            case -7:
                Game.battleScreen.setActive(false);
                break;
            }
            return;
        }
        if (errorOpen) {
            switch (keyCode) {
            case -6:
            case -5:
            case 53:
                this.errorOpen = false;
                // Option 7 reports through showError with the stored code instead of the callback.
                if (this.selectedOption == 7) {
                    Game.gamePanel.showError(Hero.smsErrorCode);
                } else if (this.callback != null) {
                    this.callback.onResult(0, 0);
                    this.callback = null;
                }
                return;
            default:
                return;
            }
        }
        if (this.toastOpen) {
            switch (keyCode) {
            case -6:
            case -5:
            case 53:
                this.toastOpen = false;
                if (this.callback != null) {
                    this.callback.onResult(0, 0);
                    this.callback = null;
                }
                return;
            default:
                return;
            }
        }
        if (this.messageOpen) {
            if (!dialogVisible) {
                // In the confirm box, -6 starts the send for options 0 to 7 and -7 cancels; both
                // close the box.
                if (this.confirmOpen) {
                    switch (keyCode) {
                    case -7:
                        this.confirmOpen = false;
                        break;
                    case -6:
                        switch (this.selectedOption) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            this.startSms();
                            break;
                        }
                        this.confirmOpen = false;
                        break;
                    }
                    return;
                }
                switch (keyCode) {
                case -6:
                    // Uses the same last-page rule as the story view; scroll is reset before the
                    // confirm box opens.
                    if (Game.gameMode != 2 || this.font.pageCount == 0 || this.scrollOffset >= this.font.pageCount - 1) {
                        this.confirmOpen = true;
                        this.font.pageCount = 0;
                        this.scrollOffset = 0;
                    }
                    return;
                case -7:
                    // A pending callback takes priority; option 7 reaches showError only when
                    // there is no callback.
                    this.messageOpen = false;
                    if (this.callback != null) {
                        this.callback.onResult(0, 0);
                        this.callback = null;
                    } else if (this.selectedOption == 7) {
                        Game.gamePanel.showError(Hero.smsErrorCode);
                    }
                    return;
                case -2:
                case 56:
                    if (this.font.pageCount != 0 && this.scrollOffset < this.font.pageCount - 1) {
                        ++this.scrollOffset;
                    }
                    return;
                case -1:
                case 50:
                    if (this.font.pageCount != 0 && this.scrollOffset > 0) {
                        --this.scrollOffset;
                    }
                    return;
                default:
                    return;
                }
            }
        } else {
            // In the message view, -6 closes battleScreen, while -7 reactivates it and shows the
            // wait box.
            if (this.messageMode) {
                switch (keyCode) {
                case -6:
                    Game.battleScreen.close();
                    break;
                case -7:
                    Game.battleScreen.setActive(true);
                    this.dialogVisible = true;
                    break;
                }
                return;
            }
            if (this.purchaseOpen) {
                switch (keyCode) {
                case -7:
                    this.purchaseOpen = false;
                    // shopOpen is cleared only outside demo mode.
                    if (!MIDlet.demoMode) {
                        this.shopOpen = false;
                    }
                    break;
                case 56:
                case -2:
                    if (this.purchaseIndex < this.purchaseNames.length - 1) {
                        ++this.purchaseIndex;
                    }
                    break;
                case 50:
                case -1:
                    if (this.purchaseIndex > 0) {
                        --this.purchaseIndex;
                    }
                    break;
                case -5:
                case -6:
                    // The last row is refused before progress 155 or once the hero's last flag is
                    // set. Otherwise a choice shows the price and name and is tagged with index
                    // 15, which applyPurchase checks.
                    if (Game.getVar("progess") < 155 && this.purchaseIndex == this.purchaseCosts.length - 1) {
                        Game.gamePanel.dialog.setText("还不能购买此项功能");
                    } else if (Game.hero.flags[Game.hero.flags.length - 1] && this.purchaseIndex == this.purchaseCosts.length - 1) {
                        Game.gamePanel.dialog.showText("已经购买过了".toCharArray());
                    } else {
                        StringBuffer sb = new StringBuffer();
                        sb.append("是否花费").append(this.purchaseCosts[this.purchaseIndex]).append("魂").append(this.purchaseNames[this.purchaseIndex]).append("?");
                        Game.gamePanel.dialog.showChoice(sb.toString().toCharArray());
                        Game.gamePanel.dialog.index = 15;
                    }
                    break;
                }
                return;
            }
            if (this.shopOpen) {
                switch (keyCode) {
                case -7:
                    this.shopOpen = false;
                    // The game is paused when the shop closes and unpaused again by openShop.
                    Game.gamePanel.setPaused(true);
                    return;
                case 56:
                case -2:
                    if (this.shopIndex < this.shopItems.length - 1) {
                        ++this.shopIndex;
                    }
                    return;
                case 50:
                case -1:
                    if (this.shopIndex > 0) {
                        --this.shopIndex;
                    }
                    return;
                // Row 0 opens the item shop once progress reaches 115, row 1 opens the purchase
                // list, and row 2 is refused once Hero.purchased is set. The remaining rows fall
                // through to onMenuSelected with the row number as the option.
                case -6: {
                    GamePanel gp = Game.gamePanel;
                    switch (this.shopIndex) {
                    case 0:
                        if (Game.getVar("progess") < 115) {
                            Game.gamePanel.dialog.setText("还不能使用.");
                        } else {
                            this.purchaseOpen = false;
                            this.shopOpen = false;
                            Game.menu.startShop(new short[] {316, 317, 318, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106});
                        }
                        return;
                    case 1:
                        this.openPurchase();
                        return;
                    case 2:
                        if (Hero.purchased) {
                            Game.gamePanel.dialog.setText("已经购买了");
                            return;
                        }
                        break;
                    case 6:
                        if (Game.getVar("progess") < 155) {
                            Game.gamePanel.dialog.setText("还不能购买此项功能");
                            return;
                        }
                        break;
                    }
                    this.onMenuSelected(this.shopIndex);
                    return;
                }
                }
            }
        }
    }


    public final void handlePointer(int x, int y) {
        // A press at (0,0) is ignored, and Game.menu gets the first chance at every other press.
        if ((x != y || x != 0) && !Game.menu.handlePointer(x, y)) {
            if (this.messageOpen) {
                if (this.confirmOpen) {
                    // These hit boxes match where render draws the confirm buttons: y is dialogY +
                    // 25, x is 3 and screenWidth - 27. A hit is forwarded to gamePanel as soft key
                    // -6 or -7.
                    int boxY = (Scene.screenHeight - 50 >> 1) + 25;
                    int rightX = Scene.screenWidth - 27;
                    if (Game.hitTest(x, y, 3, boxY, 25, 15)) {
                        Game.gamePanel.handleKey(-6);
                    } else if (Game.hitTest(x, y, rightX, boxY, 25, 15)) {
                        Game.gamePanel.handleKey(-7);
                    }
                }
            }
        }
    }

    /**
     * Handles the result of an SMS send.
     */
    @Override
    public final void onSmsResult(int result, String smsAddr) {
        // Result 0 grants the reward, results 1, 2 and 4 take the failure path, and result 3 shows
        // smsAddr as a message body.
        switch (result) {
        case 0: {
            Game.showMessage("短代成功", 1);
            Hero hero = Game.hero;
            GamePanel gp = Game.gamePanel;

            // Apply purchase effects based on selected option
            switch (this.selectedOption) {
            // Option 0 unlocks the story and also adds 6000 gold and 15 of item 318.
            case 0: // ALL STORIES
                Game.showMessage(allStoriesTitle, 1);
                storyUnlocked = true;
                Game.hero.gold += 6000;
                Game.hero.addItemCount(new ScriptRunner(Game.getItem((short)318)), 15);
                break;
            case 1:
                break;
            case 2:
                Hero.purchased = true;
                Hero.extraUnlocked = true;
                break;
            case 3:
                Game.hero.resetSkillData();
                Game.hero.finishBattle();
                break;
            case 4:
                for (int i = 0; i < 10; i++) {
                    Game.hero.levelUp();
                }
                break;
            case 5:
                Game.hero.gold += 20000;
                break;
            case 6:
                Game.hero.flags[Game.hero.flags.length - 1] = true;
                Achievements.getInstance().hits = 1;
                break;
            case 7:
                Game.hero.hp = Game.hero.maxHp;
                Game.hero.setRemoved(false);
                Game.hero.startInvincible();
                Game.hero.gold += 3000;
                Game.hero.addItemCount(new ScriptRunner(Game.getItem((short)318)), 10);
                break;
            }

            try {
                // Option 0 skips the pending text; any exception from reading it is swallowed so
                // the rest of the success path still runs.
                if (this.selectedOption != 0) {
                    Game.showMessage(Game.gamePanel.getPendingText(), 3);
                }
            } catch (Exception e) {
            }

            // Both stores are written before the views are cleared, so the reward and progress are
            // persisted.
            StorySmsScreen.saveSettings();
            this.saveProgress();
            this.dialogVisible = false;
            this.storyView = false;
            this.messageOpen = false;
            this.messageMode = false;

            TextTable tt = TextTable.getInstance();
            char[] successText = tt.getChars((short)82);
            // Every option except 0 shows text table entry 82; option 0 uses its own text.
            if (this.selectedOption != 0) {
                this.showNotice(successText);
            } else {
                this.showNotice("开启剧情成功".toCharArray());
            }
            break;
        }
        case 1:
        case 2:
        case 4: {
            // The second argument is stored as the error code. Option 7 clears every view and
            // reports through showError; option 0 only notifies the callback and leaves it set;
            // other options show that text as a notice.
            Hero.smsErrorCode = smsAddr;
            if (this.selectedOption == 7) {
                this.dialogVisible = false;
                this.shopOpen = false;
                this.messageOpen = false;
                this.toastOpen = false;
                this.errorOpen = false;
                this.storyView = false;
                this.messageMode = false;
                Game.gamePanel.showError("短信发送失败" + Hero.smsErrorCode);
            } else if (this.selectedOption == 0) {
                this.dialogVisible = false;
                this.storyView = false;
                this.messageOpen = false;
                this.messageMode = false;
                if (this.callback != null) {
                    this.callback.onResult(0, 0);
                }
            } else {
                this.dialogVisible = false;
                this.storyView = false;
                this.messageOpen = false;
                this.messageMode = false;
                char[] failText = smsAddr.toCharArray();
                this.dialogVisible = false;
                this.messageOpen = false;
                this.showNotice(failText);
            }
            break;
        }
        case 3: {
            this.dialogVisible = false;
            this.storyView = false;
            this.messageOpen = false;
            // Only result 3 turns messageMode on, which leads render to the message view.
            this.messageMode = true;
            this.messageBody = smsAddr.toCharArray();
            this.font.pageCount = 0;
            this.scrollOffset = 0;
            break;
        }
        }
    }

    /**
     * Receives the text of the current SMS page.
     */
    @Override
    public final void setPageText(String text) {
        // Each new page text starts from baseY 0 and the page's own step height.
        this.baseY = 0;
        this.pageText = text;
        this.fixedStep = 0;
    }

    /**
     * Render the SMS/story screen.
     */
    public final void render(javax.microedition.lcdui.Graphics g) {
        // All layout coordinates are relative to a centred 320x240 area. Each branch removes the
        // translation and resets the clip to the full screen before drawing soft keys.
        g.translate(originX, originY);

        if (purchaseOpen) {
            // Purchase menu
            drawBackground(g);
            for (int i = 0, y = 52; i < purchaseNames.length; i++, y += 30) {
                drawHighlight(g, y);
                if (purchaseIndex == i) {
                    g.setColor(16776959);
                } else {
                    g.setColor(12687468);
                }
                // Screen centre minus the translation gives the centre in translated coordinates;
                // 17 is Graphics.HCENTER | TOP.
                font.drawCharsAligned(g, purchaseNames[i], (Scene.screenWidth >> 1) - g.getTranslateX(), y + 2, 17);
            }
            g.translate(-originX, -originY);
            g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
            if (!messageOpen && !toastOpen && !errorOpen && !messageMode && !storyView) {
                Game.menu.drawSoftKeys(g, "购买", null, "返回");
            }
            // The translation is restored so that the branches below still draw relative to the
            // origin.
            g.translate(originX, originY);
        }

        if (messageMode) {
            // Message view
            drawBackground(g);
            g.setColor(11103574);
            font.drawTextWrapped(g, messageBody, textX, textY, 260);
            g.translate(-originX, -originY);
            g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
            Game.menu.drawSoftKeysChars(g, optionKey, null, optionHint);
            if (dialogVisible) {
                drawWaitBox(g);
            }
        } else if (!messageOpen && !toastOpen && !errorOpen) {
            if (storyView) {
                // Story view (full screen text)
                drawBackground(g);
                font.drawPagedText(g, storyText, textBaseY - 55,
                        textY - scrollOffset * BitmapFont.FONT_METRICS.getHeight());
                g.translate(-originX, -originY);
                g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                // This condition comes down to game mode 2 with pages counted and the last page
                // not yet reached, which is the same gate handleKey uses.
                if (Game.gameMode == 2 && font.pageCount != 0 &&
                        (font.pageCount == 0 || scrollOffset < font.pageCount - 1)) {
                    Game.menu.drawSoftKeysChars(g, null, null, leftSoftKey);
                } else {
                    Game.menu.drawSoftKeysChars(g, startKey, null, startHint);
                }
                if (dialogVisible) {
                    drawWaitBox(g);
                }
            } else {
                // Shop menu
                if (shopOpen) {
                    drawBackground(g);
                    g.setColor(8809567);
                    g.drawRect(44, 45, 240, 165);
                    for (int i = 0, y = 62; i < shopItems.length; i++, y += 25) {
                        drawHighlight(g, y);
                        if (shopIndex == i) {
                            g.setColor(16776959);
                        } else {
                            g.setColor(12687468);
                        }
                        font.drawCharsAligned(g, shopItems[i], (Scene.screenWidth >> 1) - g.getTranslateX(), y + 2, 17);
                    }
                    g.translate(-originX, -originY);
                    g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                    Game.menu.drawSoftKeys(g, "确定", null, "返回");
                }
                // The shop branch has already removed the translation, so it is undone here only
                // if it is still in place.
                if (g.getTranslateX() == originX && g.getTranslateY() == originY) {
                    g.translate(-originX, -originY);
                }
            }
        } else {
            // SMS content view
            drawBackground(g);
            if (!toastOpen && !errorOpen) {
                font.drawPagedText(g, currentLine, textBaseY - 55,
                        textY - scrollOffset * BitmapFont.FONT_METRICS.getHeight());
                g.translate(-originX, -originY);
                g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                if (Game.gameMode == 2 && font.pageCount != 0 &&
                        (font.pageCount == 0 || scrollOffset < font.pageCount - 1)) {
                    Game.menu.drawSoftKeys(g, null, null, "返回");
                } else {
                    Game.menu.drawSoftKeys(g, "发送", null, "返回");
                }

                if (confirmOpen) {
                    // Confirm dialog
                    int textW = font.charsWidth(sendPrompt);
                    // Centres a 50-pixel-high box vertically; the button row is placed at dialogY
                    // + 25, which matches handlePointer.
                    int dialogY = Scene.screenHeight - 50 >> 1;
                    Game.menu.drawFilledBox(g, 0, dialogY, Scene.screenWidth, 50, 2,
                            5127994, 7758685);

                    g.setColor(0xFFFFFF);
                    int promptX = Scene.screenWidth - textW >> 1;
                    font.drawChars(g, sendPrompt, promptX, dialogY + 13);

                    // Confirm/Cancel buttons
                    int btnY = dialogY + 25;
                    int btnRightX = Scene.screenWidth - 27;
                    font.drawChars(g, smsHint, 3, btnY);
                    font.drawChars(g, rightText, btnRightX, btnY);
                }
            } else {
                // Notice view
                g.setColor(6970711);
                font.drawPagedText(g, noticeText, textBaseY - 55,
                        textY - scrollOffset * BitmapFont.FONT_METRICS.getHeight());
                g.translate(-originX, -originY);
                g.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
                // Only the centre soft key is labelled; in handleKey, -6, -5 or 53 close the
                // notice.
                Game.menu.drawSoftKeysChars(g, null, lockedHint, null);
            }

            if (dialogVisible) {
                drawWaitBox(g);
            }
        }
    }

    /**
     * Start the purchase for the selected option.
     */
    public final void onMenuSelected(int index) {
        // Option mapping to pages: 0 to 0 (unless the story is already unlocked), 2 to 3, 3 to 4,
        // 4 to 5, 5 to 1, 6 to 6, 7 to 2. Any other value, including 1, goes to page 0.
        selectedOption = index;
        Game.battleScreen.clearState();

        switch (index) {
        case 0:
            // When the story is already unlocked, nothing is sent; the callback is notified but
            // not cleared.
            if (storyUnlocked) {
                Game.showMessage("短代成功", 1);
                if (this.callback != null) {
                    this.callback.onResult(0, 0);
                }
            } else {
                this.pageIndex = 0;
                this.showPage(this.pageIndex);
            }
            break;
        case 2:
            this.pageIndex = 3;
            this.showPage(this.pageIndex);
            break;
        case 3:
            this.pageIndex = 4;
            this.showPage(this.pageIndex);
            break;
        case 4:
            this.pageIndex = 5;
            this.showPage(this.pageIndex);
            break;
        case 5:
            this.pageIndex = 1;
            this.showPage(this.pageIndex);
            break;
        case 6:
            this.pageIndex = 6;
            this.showPage(this.pageIndex);
            break;
        case 7:
            this.pageIndex = 2;
            this.showPage(this.pageIndex);
            break;
        default:
            this.pageIndex = 0;
            this.showPage(this.pageIndex);
            break;
        }
    }

    /**
     * Open the shop menu.
     */
    public final void openShop() {
        Game.gamePanel.setPaused(false);
        this.shopOpen = true;
        // The cursor always starts on row 0, the row that opens the item shop.
        this.shopIndex = 0;
    }

}
