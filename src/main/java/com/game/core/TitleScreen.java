/*
 * Runs the game's title scene. It loads its resources in stages across successive onShow calls,
 * plays a short intro counted in paint calls, then shows a main menu whose entry is cycled left
 * and right. Confirming an entry opens a sliding panel (save slots, volume, scrolling text, exit
 * prompt), a Dialog, or a slideshow of pages read from a resource. Key codes arrive through
 * onKeyDown, and through pendingKey during onShow. Pointer presses are stored by onPointerPressed
 * and turned into the same key codes on the next onShow. The Dialog reports back through onAccept
 * and onDecline, which check the dialog.index value set before it was shown.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import share.ShareButton;
import javax.microedition.midlet.MIDlet;

public final class TitleScreen extends Scene implements GameListener {
	private boolean introPlaying;
	/**
	 * Counts paint calls while the intro plays. Values 1 to 21 each select a fixed drawing, and
	 * any later value ends the intro.
	 */
	private int introFrame;
	private Image titleImage;
	Sprite mainMenu;
	Sprite loadMenu;
	Sprite optionMenu;
	private Image iconImage1;
	private Image iconImage2;
	private Image iconImage3;
	private Image logoImage;
	private Sprite menuListA;
	private Sprite menuListB;
	private Image selectionFrameImage;
	private Sprite mapSprites;
	private Image bigMapImage;
	private Image tileImage;
	private Image bottomTileImage;
	private int pointerX;
	private int pointerY;
	private int menuX;
	private int menuY;
	private int pendingKey;
	/**
	 * Set to 2 by handlePageKey and cleared after the next page-mode paint, so the matching arrow
	 * image is shifted by 2 pixels for a single frame.
	 */
	private int leftSlideOffset;
	private int rightSlideOffset;
	/**
	 * Set when the menu selection moves. Paint draws the arrow animation once from leftSlideFrame
	 * or rightSlideFrame and then clears the flag.
	 */
	boolean slideLeftPending;
	boolean slideRightPending;
	/**
	 * Selected main-menu entry. Paint uses it as the row of itemImage to show, and when
	 * exitPending is set it selects which panel to draw and which branch of handleKey runs.
	 */
	int menuIndex;
	int pageIndex;
	boolean pageMode;
	/**
	 * In page mode, makes key -7 stop GameCanvas instead of returning to the menu, and changes the
	 * bottom-right label.
	 */
	boolean quitMode;
	/**
	 * Set true only when loadLinkData read at least one page and its image table. It gates page
	 * mode and the bottom-right corner button.
	 */
	boolean hasSaveData;
	String[] pageNames;
	String[] pageTexts;
	char[] softKeyLeft;
	char[] softKeyRight;
	char[] extraText;
	/**
	 * True while a confirmed entry's panel is open. Keys then go to handleKey, and paint draws the
	 * panel for menuIndex.
	 */
	boolean exitPending;
	Image itemImage;
	Image cursorImage;
	/**
	 * Plain numerals that the panel, message and soft-key layout arithmetic adds and subtracts.
	 */
	final int ZERO;
	final int ONE;
	final int TWO;
	final int THREE;
	final int FOUR;
	final int FIVE;
	final int SIX;
	/**
	 * Number of equal rows itemImage is cut into. Load step 3 sets rowHeight to itemImage height
	 * divided by this value.
	 */
	int rowDivisor;
	final int SIX_ALT;
	final int SEVEN;
	final int EIGHT;
	/**
	 * The panel height starts at 10 and grows by PANEL_STEP per paint up to this cap. 10, 40, ...,
	 * 190, then 220 is clamped to 200, so growth takes 7 paints and content appears from the next
	 * paint on.
	 */
	final int SLIDE_LIMIT;
	final int PANEL_STEP;
	int panelHeight;
	boolean loading;
	/**
	 * Index of the next staged loading step run by onShow. The value 4 completes loading.
	 */
	int loadStep;
	final int BUTTON_Y;
	final int STEP;
	int menuWidth;
	int menuHeight;
	int pendingTicks;
	/**
	 * Pixels the message text is shifted upward in drawMessage. handleScroll keeps it between 0
	 * and textHeight - 32.
	 */
	int scrollOffset;
	/**
	 * Height returned by the last drawWrappedText call. handleScroll uses it to decide whether
	 * scrolling is allowed and where to clamp.
	 */
	int textHeight;
	int rowHeight;
	/**
	 * Highlighted save slot, 0 to 3. Slot 3 is listed first, with its own label, above slots 0 to
	 * 2.
	 */
	int saveSlot;
	private boolean desktopLink;
	private char[] titleChars;
	private String unusedText;
	private Image pageTitleImage;
	private final int buttonSizeFinal;
	int leftSlideFrame;
	int rightSlideFrame;
	private int scrollPos;
	/**
	 * Shared modal dialog. While it is active it takes keys and presses before any other input
	 * path.
	 */
	Dialog dialog;
	Image[] pageImages;
	Image scrollBarImage;
	Image dotImage;
	Image dotSelectedImage;
	Image cornerButtonImage;
	GameEngine soundManager;
	BitmapFont textRenderer;

	/**
	 * Fills in placeholder layout values that load step 1 later replaces with sizes taken from the
	 * frame image.
	 */
	public TitleScreen() {
		this.ZERO = 0;
		this.ONE = 1;
		this.TWO = 2;
		this.THREE = 3;
		this.FOUR = 4;
		this.FIVE = 5;
		this.SIX = 6;
		this.rowDivisor = 6;
		this.SIX_ALT = 6;
		this.SEVEN = 7;
		this.EIGHT = 8;
		this.SLIDE_LIMIT = 200;
		this.PANEL_STEP = 30;
		this.panelHeight = 10;
		this.loading = true;
		this.loadStep = 0;
		this.BUTTON_Y = 250;
		this.STEP = 1;
		this.menuWidth = 118;
		this.menuHeight = 20;
		// Shift binds looser than subtraction, so this is (screenWidth - menuWidth) / 2. For
		// example, a 240-wide screen gives (240 - 118) >> 1 = 61.
		this.menuX = screenWidth - menuWidth >> 1;
		this.menuY = 203;
		this.pendingTicks = 0;
		this.desktopLink = false;
		this.titleChars = null;
		this.unusedText = null;
		this.pageTitleImage = null;
		this.buttonSizeFinal = 40;
		this.leftSlideOffset = 0;
		this.rightSlideOffset = 0;
        this.textRenderer = BitmapFont.getInstance();
        this.pendingRedraw = true;
		this.dialog = new Dialog();
		// Registering as listener routes the dialog's onAccept and onDecline calls back to this
		// scene.
		this.dialog.listener = this;
		this.soundManager = GameEngine.getInstance();
	}
	
	/**
	 * Draws a 41x18 soft-key box at y 250: a fill and then an outline in a second color. onShow
	 * hit-tests the same x positions as 41x20 areas.
	 */
	private static void drawSoftKeyBox(Graphics graphics, int x) {
		graphics.setColor(1376851);
		graphics.fillRect(x, 250, 41, 18);
		graphics.setColor(10663140);
		graphics.drawRect(x, 250, 41, 18);
	}
	
	/**
	 * Draws a 160x30 slot box, then a one-pixel line along its top and left edges just outside it.
	 */
	private static void drawSelectionBox(Graphics graphics, int x, int y) {
		graphics.setColor(15984589);
		graphics.fillRect(x, y, 160, 30);
		graphics.setColor(13744020);
		graphics.fillRect(x, y - 1, 160, 1);
		graphics.fillRect(x - 1, y, 1, 30);
	}

	/**
	 * Grows the panel on each call until it reaches SLIDE_LIMIT. Only once it is already full does
	 * a later call draw the message, clipped to the panel, with a scrollbar and the right soft
	 * key. A null message shows just the soft key.
	 */
	private void drawMessage(Graphics graphics, String message) {
		drawPanel(graphics);
		if (this.panelHeight < SLIDE_LIMIT) {
			this.panelHeight += PANEL_STEP;
			if (this.panelHeight >= SLIDE_LIMIT) {
				this.panelHeight = SLIDE_LIMIT;
			}
		} else if (message == null) {
			drawSoftKeys(graphics, null, softKeyRight);
		} else {
			// Despite its name, x holds a vertical position: the panel top plus 15. For example,
			// screenHeight 320 with the full 200-pixel panel gives (320 - 2 - 200) >> 1 = 59, then
			// 74. y holds screenWidth - 50 and is passed as the clip width.
			int x = (screenHeight - TWO - this.panelHeight >> 1) + SEVEN + EIGHT;
			int y = screenWidth - 50;
			graphics.setClip(30, x, y, 160);
			graphics.setColor(0);
			int lineHeight = BitmapFont.FONT_METRICS.getHeight();
			// Stores the drawn text height so that handleScroll can limit the offset on later key
			// presses.
			this.textHeight = this.textRenderer.drawWrappedText(graphics, message, x - this.scrollOffset, y);
			// Restores the full-screen clip so that the scrollbar and soft keys drawn next are not
			// cut off by the text clip.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			this.textRenderer.drawScrollbar(graphics, y + 30 + EIGHT + TWO, x, 160, this.scrollOffset, this.textHeight - (lineHeight * 2));
			drawSoftKeys(graphics, null, softKeyRight);
		}
	}

	/**
	 * Draws the left box at x 7 and the right box flush with the right edge less 7. Each label is
	 * inset 6 pixels into its box, and a null side is not drawn.
	 */
	private static void drawSoftKeys(Graphics graphics, char[] left, char[] right) {
		if (left != null) {
			drawSoftKeyBox(graphics, 7);
			BitmapFont.getInstance().drawOutlinedChars(graphics, left, 13, 255, 16777215, 0);
		}
		if (right != null) {
			drawSoftKeyBox(graphics, screenWidth - 41 - 7);
			BitmapFont.getInstance().drawOutlinedChars(graphics, right, screenWidth - 41 - 7 + 6, 255, 16777215, 0);
		}
	}

	private void drawCornerButton(Graphics graphics) {
		// Anchor 17 is Graphics.HCENTER | TOP, so the image is centred 10 pixels right of the
		// screen middle, starting 5 pixels above the top.
		graphics.drawImage(this.titleImage, (screenWidth >> 1) + 10, -5, 17);
	}

	/**
	 * Handles keys while a panel is open. A visible dialog takes them first; otherwise menuIndex
	 * selects the save list (1), volume (2), scrolling text (3 and 4) or the exit prompt (6). Key
	 * -7 closes any of these panels.
	 */
	private void handleKey(int key) {
		int maxPage = 3;
		if (this.dialog.isActive()) {
			this.dialog.onKey(key);
		} else {
			switch (this.menuIndex) {
			case 1:
				switch (key) {
				case -7:
					this.exitPending = false;
					break;
				case -6:
				case -5:
				case 53:
					// An empty slot only shows a message. A filled slot asks for confirmation with
					// index 6, which onAccept treats as a load.
					if (Game.saveNames[this.saveSlot] == null) {
						this.dialog.setText("空存档无法读取");
					} else {
						this.dialog.showChoice("是否读取这个进度？".toCharArray());
						this.dialog.index = 6;
					}
					break;
				case -2:
				case 56:
					// The full version cycles slots 0 to 3. Otherwise the limit is 2: from slot 2,
					// 2 < 2 fails and the selection wraps to 0, so slot 3 is never reached.
					int limit = !MIDlet.isFullVersion ? 2 : maxPage;
					if (this.saveSlot < limit) {
						this.saveSlot++;
					} else {
						this.saveSlot = 0;
					}
					break;
				case -1:
				case 50:
					// Moving up from slot 0 wraps to slot 3 only in the full version. Otherwise
					// the selection stays at 0.
					if (this.saveSlot > 0) {
						this.saveSlot--;
					} else if (MIDlet.isFullVersion) {
						this.saveSlot = maxPage;
					}
					break;
				}
				break;
			case 2:
				switch (key) {
				case -7:
					this.exitPending = false;
					break;
				case -4:
				case 54:
					this.soundManager.increaseVolume();
					break;
				case -3:
				case 52:
					this.soundManager.decreaseVolume();
					break;
				}
				break;
			case 3:
				handleScroll(key);
				break;
			case 4:
				handleScroll(key);
				break;
			// Key -6 confirms exit by clearing GameCanvas.running. When desktopLink is set, it
			// also calls BattleScreen.open.
			case 6:
				switch (key) {
				case -7:
					this.exitPending = false;
					break;
				case -6:
					try {
						if (this.desktopLink) {
							GameCanvas.running = false;
							BattleScreen.open();
						} else {
							GameCanvas.running = false;
						}
					} catch (Exception ex) {
						break;
					}
					break;
				}
				break;
			}
		}
	}

	/**
	 * Draws a full-width band vertically centred by (screenHeight - 2 - panelHeight) >> 1, so
	 * increasing panelHeight grows it both up and down. The band has three nested outlines inset
	 * by 0, 1 and 2 pixels and a fill inset by 3.
	 */
	private void drawPanel(Graphics graphics) {
		int y = screenHeight - TWO - this.panelHeight >> 1;
		graphics.setColor(0);
		graphics.drawRect(0, y, screenWidth, this.panelHeight);
		graphics.setColor(9395514);
		graphics.drawRect(ONE, y + ONE, screenWidth - TWO, this.panelHeight - TWO);
		graphics.setColor(2103569);
		graphics.drawRect(TWO, y + TWO, screenWidth - FOUR, this.panelHeight - FOUR);
		graphics.setColor(11261628);
		graphics.fillRect(THREE, y + THREE, screenWidth - FIVE, this.panelHeight - FIVE);
	}

	/**
	 * Scrolls the message text in 16-pixel steps, but only when the text is taller than the
	 * 160-pixel clip.
	 */
	private void handleScroll(int key) {
		switch (key) {
		case -7:
			this.exitPending = false;
			this.scrollOffset = 0;
			break;
		case -2:
		case 56:
			// For example, with textHeight 300 the limit is 268: offsets go 240, 256, then 272 is
			// clamped to 268.
			if (this.textHeight > 160) {
				this.scrollOffset += 16;
				if (this.scrollOffset >= this.textHeight - 32) {
					this.scrollOffset = this.textHeight - 32;
				}
			}
			break;
		case -1:
		case 50:
			if (this.textHeight > 160) {
				this.scrollOffset -= 16;
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}
			}
			break;
		}
	}

	private void drawMainBackground(Graphics graphics) {
		graphics.drawImage(this.bigMapImage, screenWidth >> 1, screenHeight, 33);
		// Adding one tile covers the remainder. For example, a 240-wide screen and a 50-wide strip
		// give 240 / 50 + 1 = 5 tiles, reaching 250.
		int tileCount = screenWidth / this.tileImage.getWidth() + 1;
		for (int i = 0; i < tileCount; ++i) {
			graphics.drawImage(this.tileImage, this.tileImage.getWidth() * i, 0, 0);
		}
        graphics.drawImage(this.bottomTileImage, 0, screenHeight, 36);
        // The bottom strip is drawn twice, anchored at the bottom-left and the bottom-right, the
        // second time with transform code 2.
        ResourceUtil.drawImageClipped(graphics, this.bottomTileImage, 0, 0, this.bottomTileImage.getWidth(), this.bottomTileImage.getHeight(), 2, screenWidth, screenHeight, 40);
		final int imageWidth = this.cursorImage.getWidth();
		final int imageHeight = this.cursorImage.getHeight();
        graphics.drawImage(this.cursorImage, 1, 1, 0);
        ResourceUtil.drawImageClipped(graphics, this.cursorImage, 0, 0, imageWidth, imageHeight, 2, screenWidth - 1, 1, 24);
        ResourceUtil.drawImageClipped(graphics, this.cursorImage, 0, 0, imageWidth, imageHeight, 3, screenWidth - 1, screenHeight - 1, 40);
        ResourceUtil.drawImageClipped(graphics, this.cursorImage, 0, 0, imageWidth, imageHeight, 1, 1, screenHeight - 1, 36);
		// The two paints place mapSprites at offsets mirrored around the screen centre, 153 pixels
		// to either side. tick runs once per frame, after both paints.
		final int x1 = -((screenWidth >> 1) - 153);
		final int x2 = -((screenWidth >> 1) + 153);
		final int y2 = -(screenHeight - 32);
		this.mapSprites.paint(graphics, x1, y2);
		this.mapSprites.paint(graphics, x2, y2);
		this.mapSprites.tick();
	}

	/**
	 * Handles keys in page mode. Left and right wrap through pageImages and restart the
	 * auto-advance bar. Key -7 either leaves page mode or, when quitMode is set, stops GameCanvas.
	 */
	private void handlePageKey(int key) {
		switch (key) {
		case -7:
			if (this.quitMode) {
				GameCanvas.running = false;
				break;
			}
			this.pageMode = false;
			break;
		case -6:
		case -5:
		case 53:
			break;
		case -4:
		case 54:
			if (this.pageIndex < this.pageImages.length - 1) {
				++this.pageIndex;
			} else {
				this.pageIndex = 0;
			}
			// Resetting scrollPos makes the auto-advance progress bar in paint start again for the
			// newly chosen page.
			this.scrollPos = 0;
			this.rightSlideOffset = 2;
			break;
		case -3:
		case 52:
			if (this.pageIndex > 0) {
				--this.pageIndex;
			} else {
				this.pageIndex = this.pageImages.length - 1;
			}
			this.scrollPos = 0;
			this.leftSlideOffset = 2;
			break;
		}
	}

	/**
	 * Pushes a LoadingScreen over this scene and sets loading, so the following onShow calls
	 * continue the staged loading from loadStep.
	 */
	public final void showLoadingScreen() {
		LoadingScreen loadingScreen = new LoadingScreen();
		GameCanvas.pushScene(loadingScreen);
        loadingScreen.startLoading();
		this.loading = true;
	}

	/**
	 * Drops this scene's image and sprite references and clears its ImageBank slots before
	 * gameplay starts. It also puts a fresh GamePanel into Game.gamePanel, which startNewGame then
	 * reads.
	 */
	private void releaseResources() {
		ImageBank imageCache = ImageBank.getInstance();
		Game.gamePanel = new GamePanel();
		this.pageImages = null;
		this.cornerButtonImage = null;
		this.dotSelectedImage = null;
		this.dotImage = null;
		this.scrollBarImage = null;
		itemImage = null;
		this.pageTitleImage = null;
		titleImage = null;
		this.iconImage1 = null;
		this.iconImage2 = null;
		this.iconImage3 = null;
		this.logoImage = null;
		imageCache.images[184] = null;
		imageCache.images[185] = null;
		imageCache.images[186] = null;
		imageCache.images[187] = null;
		imageCache.images[188] = null;
		imageCache.images[113] = null;
		imageCache.images[133] = null;
		imageCache.images[132] = null;
		imageCache.images[134] = null;
		this.menuListA.releaseResources();
		this.mainMenu.releaseResources();
		this.loadMenu.releaseResources();
		this.optionMenu.releaseResources();
		this.mapSprites.releaseResources();
	}

	/**
	 * Order matters: resources are released (creating the GamePanel) before the title scene is
	 * popped, and the panel is pushed before startNew and start are called on it.
	 */
	private void startNewGame() {
		Game.progress = 0;
		releaseResources();
		LevelRepository.getInstance().reset();
        GameEngine.getInstance().stop();
		// Removes the title scene from the stack, so the GamePanel pushed next becomes the active
		// scene.
		GameCanvas.popScene();
		GamePanel gamePanel = Game.gamePanel;
		GameCanvas.pushScene(Game.gamePanel);
		gamePanel.startNew();
		gamePanel.start();
	}

	/**
	 * Acts on the confirmed entry. Most entries set exitPending to open their panel; others show a
	 * Dialog whose index tells onAccept or onDecline what to do.
	 */
	private void confirmSelection() {
		switch (this.menuIndex) {
		case 0:
			// An existing save triggers an overwrite confirmation with index 16. onAccept then
			// starts the game, and onDecline only clears exitPending.
			if (Game.hasSave()) {
				this.exitPending = true;
				this.dialog.showChoice("开始新游戏将会覆盖原有数据。是否重新开始?".toCharArray());
				this.dialog.index = 16;
			} else {
				startNewGame();
			}
			break;
		case 1:
			if (!Game.hasSave()) {
				this.dialog.showText("您没有存档".toCharArray());
			} else {
				this.exitPending = true;
			}
			break;
		case 2:
			this.exitPending = true;
			break;
		case 3:
			this.textRenderer.clearText();
			this.exitPending = true;
			break;
		case 4:
			this.textRenderer.clearText();
			this.exitPending = true;
			break;
		case 5:
			if (this.hasSaveData) {
				this.pageMode = true;
				this.quitMode = true;
				this.pageIndex = 0;
			} else if (Game.playerName == null || Game.playerName.equals("null")) {
				this.dialog.showConfirm("是否退出?".toCharArray());
				this.dialog.index = 26;
			} else {
				this.menuIndex = 6;
				this.exitPending = true;
			}
			break;
		case 6:
			this.menuIndex = 6;
			this.exitPending = true;
			break;
		}
	}

	/**
	 * Reads the page resource: an unsigned-byte page count, then per page an unsigned-short
	 * length, that many image bytes, a UTF name and a UTF text. A table of named images follows.
	 * Any exception leaves hasSaveData false.
	 */
	private void loadLinkData() {
		try {
			byte[] decryptedData = ResourceUtil.decryptResource(
					ResourceUtil.loadResourceBytes("/1.link"));
			DataInputStream dataInput = new DataInputStream(
					new ByteArrayInputStream(decryptedData));
			// Masking with 255 reads the count as 0 to 255, so a high byte is never negative.
			int pageCount = dataInput.readByte() & 255;
			this.pageImages = new Image[pageCount];
			this.pageNames = new String[pageCount];
			this.pageTexts = new String[pageCount];
			for ( int i = 0 ; i < pageCount ; ++i ) {
				byte[] imageData = new byte[dataInput.readShort() & 65535];
				dataInput.read(imageData);
				this.pageImages[i] = Image.createImage(imageData, imageData.length);
				this.pageNames[i] = dataInput.readUTF();
				this.pageTexts[i] = dataInput.readUTF();
				// On platform 2, the application property "Term" is appended to every page text.
				if (Game.platform == 2) {
					this.pageTexts[i] += MIDlet.getAppProperty("Term");
				}
			}
			// With zero pages the image table is not read and page mode stays disabled. Otherwise
			// a short is skipped before the table count.
			if (pageCount <= 0) {
				this.hasSaveData = false;
			} else {
				Hashtable table = new Hashtable();
				dataInput.readShort();
				int imageCount = dataInput.readByte() & 255;
				for ( int j = 0 ; j < imageCount ; ++j ) {
					String imageName = dataInput.readUTF();
					byte[] imageData = new byte[dataInput.readShort() & 65535];
					dataInput.read(imageData);
					table.put(imageName,
							Image.createImage(imageData, imageData.length));
				}
				this.cornerButtonImage = (Image) table.get("0.png");
				this.scrollBarImage = (Image) table.get("1.png");
				this.dotSelectedImage = (Image) table.get("3.png");
				this.dotImage = (Image) table.get("2.png");
				this.hasSaveData = true;
			}
		} catch (Exception ex) {
			// Any read or image-creation failure disables page mode. Arrays already created stay
			// as they are.
			this.hasSaveData = false;
		}
	}

	/**
	 * Turns the stored pointer position into page-mode key codes, using the regions that paint
	 * draws. The corner-button hit test that follows runs in every mode and opens the pages with
	 * quitMode off.
	 */
	private void handleTouch() {
		if (this.pageMode) {
			// The two 40x40 squares at y 160, near the left and right edges, match the arrow
			// images and act as keys -3 and -4. The bottom corners and bottom centre act as -7, -6
			// and -5.
			if (Game.hitTest(this.pointerX, this.pointerY, 10, 160, 40, 40)) {
				onKeyDown(-3);
				return;
			}
			if (Game.hitTest(this.pointerX, this.pointerY,
					screenWidth - 10 - 40, 160, 40, 40)) {
				onKeyDown(-4);
				return;
			}
			if (Game.hitTest(this.pointerX, this.pointerY,
					screenWidth - 40, screenHeight - 20, 40, 20)) {
				onKeyDown(-7);
				return;
			}
			if (Game.hitTest(this.pointerX, this.pointerY, 0,
					screenHeight - 20, 40, 20)) {
				onKeyDown(-6);
				return;
			}
			if (Game.hitTest(this.pointerX, this.pointerY,
					(screenWidth >> 1) - 20, screenHeight - 20, 40, 20)) {
				onKeyDown(-5);
				return;
			}
		}
		// Uses cornerButtonImage's size for a bottom-right hit area, matching where paint draws it
		// with anchor RIGHT | BOTTOM.
		if (Game.hitTest(this.pointerX, this.pointerY,
				screenWidth - this.cornerButtonImage.getWidth(),
				screenHeight - this.cornerButtonImage.getHeight(),
				this.cornerButtonImage.getWidth(), this.cornerButtonImage.getHeight())) {
			this.pageMode = true;
			this.quitMode = false;
			this.pageIndex = 0;
		}
	}

	/**
	 * Carries out the confirmed Dialog choice: index 16 starts a new game, and index 6 loads the
	 * highlighted save slot and hands control to a new GamePanel.
	 */
	@Override
	public final void onAccept() {
		if (this.dialog.index == 16) {
			this.exitPending = false;
			this.startNewGame();
		} else if (this.dialog.index == 6) {
			this.releaseResources();
			Game.loadSave(this.saveSlot);
            GameCanvas.popScene();
            GamePanel panel = new GamePanel();
            // The engine is prepared and then stopped before the panel is pushed and resumed.
            GameEngine.getInstance().prepare();
            GameEngine.getInstance().stop();
			GameCanvas.pushScene(panel);
			Game.gamePanel = panel;
            panel.resume();
		}
	}

	/**
	 * Applies input in priority order: intro skip, dialog, page mode, open panel, then main-menu
	 * navigation. Only the first matching layer sees the key.
	 */
	@Override
	public final void onKeyDown(int n) {
		if (this.introPlaying) {
			this.introPlaying = false;
		} else if (this.dialog.isActive()) {
			this.dialog.onKey(n);
		} else if (this.pageMode) {
			handlePageKey(n);
		} else if (this.exitPending) {
			this.handleKey(n);
		} else {
			switch (n) {
			case -7:
				if (this.hasSaveData) {
					this.pageMode = true;
					this.quitMode = false;
					this.pageIndex = 0;
				}
				break;
			case -5:
			case 53:
				// Resetting the height restarts the panel's grow animation before confirmSelection
				// may open the panel.
				this.panelHeight = 10;
				this.confirmSelection();
				break;
			case -4:
			case 54:
				++this.menuIndex;
				System.out.println("isDesktopLink=" + this.desktopLink);
				System.out.println("itemIdx=" + this.menuIndex);
				// Without desktopLink, right cycles 0 to 5 (5 becomes 6, then 0). With desktopLink
				// the order is 0, 1, 2, 3, 4, 6, 5, 0: 4 becomes 5 and then 6, and 6 becomes 7 and
				// then 5.
				if (this.desktopLink && this.menuIndex == 5) {
					this.menuIndex = 6;
				} else if (this.desktopLink && this.menuIndex == 7) {
					this.menuIndex = 5;
				} else if (this.menuIndex >= 6) {
					this.menuIndex = 0;
				}
				this.slideRightPending = true;
				this.rightSlideFrame = 0;
				break;
			case -3:
			case 52:
				// The left-moving mirror of the right rules: without desktopLink, -1 wraps to 5.
				// With desktopLink, 5 goes to 4 and then 6, and 6 goes to 5 and then 4.
				--this.menuIndex;
				if (this.desktopLink && this.menuIndex == 4) {
					this.menuIndex = 6;
				} else if (this.desktopLink && this.menuIndex == 5) {
					this.menuIndex = 4;
				} else if (this.menuIndex < 0) {
					this.menuIndex = 5;
				}
				this.slideLeftPending = true;
				this.leftSlideFrame = 0;
				break;
			}
		}
	}

	/**
	 * Draws one of three views: the intro frame selected by introFrame, the page slideshow, or the
	 * main menu with any open panel, dialog and overlay.
	 */
	@Override
	public final void paint(Graphics graphics) {
		if (this.introPlaying) {
			++this.introFrame;
			if (this.introFrame == 1) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			} else if (this.introFrame >= 2 && this.introFrame <= 6) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(16736520);
				graphics.fillRect(screenWidth >> 1, 0, 1,
						(this.introFrame - 1) * (screenHeight / 5));
			} else if (this.introFrame == 7) {
				drawMainBackground(graphics);
			} else if (this.introFrame == 8) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			} else if (this.introFrame == 9) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, -137, 0);
			} else if (this.introFrame == 10) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, 15, 0);
			} else if (this.introFrame == 11) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, 13, 0);
			} else if (this.introFrame == 12) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, 15, 0);
				graphics.drawImage(this.logoImage, 197, 150, 0);
			} else if (this.introFrame == 13) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, 15, 0);
				graphics.drawImage(this.logoImage, 176, 150, 0);
			} else if (this.introFrame == 14) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, 15, 0);
				graphics.drawImage(this.logoImage, 178, 150, 0);
			} else if (this.introFrame == 15) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, 13, 0);
				graphics.drawImage(this.logoImage, 178, 150, 0);
				graphics.drawImage(this.iconImage2, 159, 11, 36);
			} else if (this.introFrame == 16) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, 13, 0);
				graphics.drawImage(this.logoImage, 178, 150, 0);
				graphics.drawImage(this.iconImage2, 159, 152, 36);
			} else if (this.introFrame == 17) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, 13, 0);
				graphics.drawImage(this.logoImage, 178, 150, 0);
				graphics.drawImage(this.iconImage2, 159, 150, 36);
			} else if (this.introFrame == 18) {
				drawMainBackground(graphics);
				graphics.drawImage(this.titleImage, 137, 13, 0);
				graphics.drawImage(this.logoImage, 178, 150, 0);
				graphics.drawImage(this.iconImage2, 159, 150, 36);
				graphics.drawImage(this.iconImage3, 192, 145, 36);
			} else if (this.introFrame >= 19 && this.introFrame <= 21) {
				drawMainBackground(graphics);
				drawCornerButton(graphics);
				this.menuListB.paint(graphics, -226, -179);
				this.menuListB.tick();
			} else {
				drawMainBackground(graphics);
				drawCornerButton(graphics);
				this.introPlaying = false;
			}
		} else if (this.pageMode) {
			int dotWidth = this.dotImage.getWidth();
			// dotImage holds two equal halves stacked vertically. The top half is drawn for the
			// current page and the bottom half for the others.
			int dotHeight = this.dotImage.getHeight() >> 1;
			int pageX = (screenWidth >> 1) - (this.pageImages[this.pageIndex].getWidth() >> 1);
			// Spreads the dots over the page width. For example, a 200-wide page, 16-wide dots and
			// 5 pages give 184 / 4 = 46. Math.max prevents division by zero when there is only one
			// page.
			int dotSpacing = (this.pageImages[this.pageIndex].getWidth() - dotWidth)
					/ Math.max(1, this.pageImages.length - 1);
			// Cuts dotSelectedImage into equal columns, one per page, each drawn under its dot.
			int dotStep = this.dotSelectedImage.getWidth() / this.pageImages.length;
			int dotBarH = this.dotSelectedImage.getHeight();
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(this.pageImages[this.pageIndex], screenWidth >> 1,
					screenHeight >> 4, 17);
			graphics.setColor(16777215);
			this.textRenderer.drawWrappedChars(graphics, this.pageNames[this.pageIndex]
					.toCharArray(), pageX, (screenHeight >> 4)
					+ this.pageImages[this.pageIndex].getHeight() + 10,
					screenWidth - (pageX << 1));
            graphics.drawImage(this.scrollBarImage, 10 - this.leftSlideOffset, 160, 0);
            ResourceUtil.drawImageClipped(graphics, this.scrollBarImage, 0, 0, this.scrollBarImage.getWidth(), this.scrollBarImage.getHeight(), 2, screenWidth - 10 + this.rightSlideOffset, 160, 24);
			// Clearing the offsets here limits each arrow nudge to a single frame.
			this.leftSlideOffset = 0;
			this.rightSlideOffset = 0;
			graphics.setColor(14423575);
			int barWidth = screenWidth - 60;
			int barStep = (barWidth - 2) / 40;
			graphics.drawRect(29, 209, barWidth + 2, 13);
			graphics.setColor(10921638);
			graphics.fillRect(31, 211, this.scrollPos, 9);
			// Advances the bar by barStep per paint. On a 240-wide screen barWidth is 180 and
			// barStep is 178 / 40 = 4, so the page turns on the 45th paint, when 180 >= 178.
			this.scrollPos += barStep;
			if (this.scrollPos >= barWidth - 2) {
				this.scrollPos = 0;
				++this.pageIndex;
				if (this.pageIndex >= this.pageImages.length) {
					this.pageIndex = 0;
				}
			}
			for (int i = 0, length = this.pageImages.length; i < length; ++i) {
				ResourceUtil.drawImagePart(graphics, this.dotSelectedImage, pageX + 6
						+ dotSpacing * i, 162, i * dotStep, 0,
						dotStep, dotBarH);
				if (this.pageIndex == i) {
					ResourceUtil.drawImagePart(graphics, this.dotImage,
							pageX + dotSpacing * i, 158, 0, 0,
							dotWidth, dotHeight);
				} else {
					ResourceUtil
							.drawImagePart(graphics, this.dotImage,
									pageX + dotSpacing * i, 158, 0,
									dotHeight, dotWidth, dotHeight);
				}
			}
			graphics.setColor(16777215);
			// The bottom-right label depends on quitMode, matching what key -7 does in
			// handlePageKey.
			if (this.quitMode) {
				this.textRenderer.drawAlignedText(graphics, "退出", screenWidth, screenHeight, 40);
			} else {
				this.textRenderer.drawAlignedText(graphics, "返回", screenWidth, screenHeight, 40);
			}
			this.textRenderer.drawAlignedText(graphics, "免费下载", 0, screenHeight, 36);
		} else {
			drawMainBackground(graphics);
			drawCornerButton(graphics);
			// Anchor 17 centres the selection frame horizontally with its top at menuY.
			graphics.drawImage(this.selectionFrameImage, screenWidth >> 1, this.menuY, 17);
			if (this.slideLeftPending) {
				int x = this.menuX - 20;
                int y = this.menuY + 30;
				this.mainMenu.seq.drawFrame(graphics, 6, this.leftSlideFrame, x, y,
						this.mainMenu);
				++this.leftSlideFrame;
				if (this.leftSlideFrame > 0) {
					this.leftSlideFrame = 0;
					this.slideLeftPending = false;
				}
			} else {
				int x = this.menuX - 20;
                int y = this.menuY + 30;
				this.mainMenu.seq.drawFrame(graphics, 6, 0, x, y, this.mainMenu);
			}
			if (this.slideRightPending) {
				int x = this.menuX + this.menuWidth + 20;
                int y = this.menuY + 30;
				this.mainMenu.seq.drawFrame(graphics, 5, this.rightSlideFrame, x, y,
						this.mainMenu);
				++this.rightSlideFrame;
				if (this.rightSlideFrame > 0) {
					this.rightSlideFrame = 0;
					this.slideRightPending = false;
				}
			} else {
				int x = this.menuX + this.menuWidth + 20;
                int y = this.menuY + 30;
				this.mainMenu.seq.drawFrame(graphics, 5, 0, x, y, this.mainMenu);
			}
			// Unless pageTitleImage exists and entry 6 is selected, shows row menuIndex of
			// itemImage, rowHeight pixels tall, inside the frame, followed by the share button.
			if (this.pageTitleImage == null || this.menuIndex != 6) {
				int n2 = this.menuIndex;
				ResourceUtil.drawImagePart(graphics, this.itemImage, this.menuX + 20,
						this.menuY + 8, 0, this.rowHeight * n2,
						this.itemImage.getWidth(), this.rowHeight);
				ShareButton share = Game.share;
				share.paint(graphics);
			} else {
				graphics.drawImage(this.pageTitleImage,
						screenWidth - this.pageTitleImage.getWidth() >> 1,
						this.menuY
								+ (this.menuHeight - this.pageTitleImage.getHeight() >> 1), 0);
			}
			// Each panel grows on the paint after a selection and draws its content only once it
			// has reached SLIDE_LIMIT.
			if (this.exitPending) {
				switch (this.menuIndex) {
				case 1:
					drawPanel(graphics);
					if (this.panelHeight < SLIDE_LIMIT) {
						this.panelHeight += PANEL_STEP;
						if (this.panelHeight >= SLIDE_LIMIT) {
							this.panelHeight = SLIDE_LIMIT;
						}
					} else {
						// Slots are 40 pixels apart starting at y 80, or 60 on a 240-high screen:
						// slot 3 at 80, then slots 0, 1 and 2 at 120, 160 and 200.
						int y = 80;
						if (screenHeight == 240) {
							y = 60;
						}
						int x = screenWidth - 160 >> 1;
						drawSelectionBox(graphics, x, y);
						// The highlighted slot is drawn in one text color and the others in a
						// second.
						if (3 == this.saveSlot) {
							graphics.setColor(12491370);
						} else {
							graphics.setColor(6637634);
						}
						this.textRenderer.drawAlignedText(graphics, "自动存档", x, y, 36);
						if (Game.saveNames[3] == null) {
							this.textRenderer.drawAlignedText(graphics, "空", screenWidth >> 1,
									y + 10, 17);
						} else {
							this.textRenderer.drawWrappedChars(graphics,
									Game.saveNames[3].toCharArray(), x + 3,
									y + 3, 154);
						}
						y += 40;
						for (int i = 0; i < 3; ++i) {
							drawSelectionBox(graphics, x, y);
							if (i == this.saveSlot) {
								graphics.setColor(12491370);
							} else {
								graphics.setColor(6637634);
							}
							if (Game.saveNames[i] == null) {
								this.textRenderer.drawAlignedText(graphics, "空",
										screenWidth >> 1, y + 10, 17);
							} else {
								this.textRenderer.drawWrappedChars(graphics,
										Game.saveNames[i].toCharArray(), x + 3,
										y + 3, 154);
							}
							y += 40;
						}
						drawSoftKeys(graphics, null, this.softKeyRight);
					}
					break;
				case 2:
					drawPanel(graphics);
					if (this.panelHeight < SLIDE_LIMIT) {
						this.panelHeight += PANEL_STEP;
						if (this.panelHeight >= SLIDE_LIMIT) {
							this.panelHeight = SLIDE_LIMIT;
						}
					} else {
						this.dialog.drawStats(graphics);
						drawSoftKeys(graphics, null, this.softKeyRight);
					}
					break;
				case 3:
					drawMessage(graphics, Game.configHead);
					break;
				case 4:
					drawMessage(graphics, Game.configTail);
					break;
				case 6:
					drawPanel(graphics);
					if (this.panelHeight < SLIDE_LIMIT) {
						this.panelHeight += PANEL_STEP;
						if (this.panelHeight >= SLIDE_LIMIT) {
							this.panelHeight = SLIDE_LIMIT;
						}
					} else {
						graphics.setColor(0);
						BitmapFont.drawTextWrapped(graphics, this.titleChars, 20, 40, 280);
						if (this.desktopLink) {
							drawSoftKeys(graphics, this.softKeyLeft,
									this.softKeyRight);
						} else {
							drawSoftKeys(graphics, this.softKeyLeft,
									"取消".toCharArray());
						}
					}
					break;
				}
			}
			// An active dialog is painted over any panel. The overlay and corner button follow, so
			// they stay on top.
			if (this.dialog.isActive()) {
				this.dialog.paint(graphics);
				if (this.hasSaveData && !this.exitPending) {
					graphics.drawImage(this.cornerButtonImage, screenWidth,
							screenHeight, 40);
				}
			}
			Game.overlay.paint(graphics);
			// The corner button appears only when pages were loaded and no panel is open, matching
			// the states in which handleTouch is reached.
			if (this.hasSaveData && !this.exitPending) {
				graphics.drawImage(this.cornerButtonImage, screenWidth,
						screenHeight, 40);
			}
		}
	}

	/**
	 * Declining the overwrite prompt (index 16) closes its panel state. Declining the exit prompt
	 * (index 26) stops GameCanvas.
	 */
	@Override
	public final void onDecline() {
		if (this.dialog.index == 16) {
			this.exitPending = false;
		}
		if (this.dialog.index == 26) {
			GameCanvas.running = false;
		}
	}

	/**
	 * Stores the press for processing on the next onShow unless the overlay consumes it, or the
	 * share button is finished and accepts it. Position (0, 0) is treated as no pending press.
	 */
	@Override
	public final void onPointerPressed(int x, int y) {
		if (!Game.overlay.consumesPress(x, y)) {
			if (Game.share.isDone()) {
				if (Game.share.accepts(x, y)) {
					return;
				}
			}
			this.pointerX = x;
			this.pointerY = y;
		}
	}

	/**
	 * This scene has no script, so it returns null.
	 */
	@Override
	public final ScriptInterpreter getScript() {
		return null;
	}
	
	@Override
    public final void onPointerDragged(int x, int y) {
    	Game.overlay.onDrag(x, y);
    }

	/**
	 * Runs once per frame. While loading it performs one step per call; afterwards it turns stored
	 * presses and pendingKey into key handling, then lets an active dialog poll its keys.
	 */
	@Override
	public final void onShow() {
		if (this.loading) {
			try {
				if (Game.share == null) {
					Game.share = new ShareButton(Game.gameData, Game.canvas);
				}
				LoadingScreen.running = false;
				// Step 0 prepares the engine. Step 1 creates the story and battle screens and
				// loads images, sprites, texts and menu geometry. Step 2 reads the pages. Step 3
				// hides the overlay, prepares saves and sets rowHeight. The call with loadStep 4
				// finishes loading.
				switch (this.loadStep) {
				case 0:
                    GameEngine.getInstance().prepare();
					break;
				case 1:
					if (MIDlet.isFullVersion) {
						if (Game.story == null) {
							Game.story = new StorySmsScreen();
						}
						if (Game.battleScreen == null) {
							BattleScreen battleScreen = new BattleScreen();
							battleScreen.init(Game.appDescriptor, Game.gameData, Game.story,
									Game.canvas);
							Game.battleScreen = battleScreen;
						}
					} else if (Game.story == null) {
						Game.story = new StorySmsScreen();
					}
					Game.pendingDialog = null;
					if (Game.activeSub != null) {
						Game.activeSub.close();
					}
					// The Game.story and Game.battleScreen checks mean that repeating this step
					// does not create them twice.
					ImageBank imageCache = ImageBank.getInstance();
					this.bigMapImage = ResourceUtil.loadImage("/bigmap.png");
					this.bottomTileImage = ResourceUtil
							.loadImage("/xiafangtiao.png");
					this.tileImage = ResourceUtil.loadImage("/jianbian.png");
					if (GameCanvas.useAltScene) {
						this.titleImage = ResourceUtil
								.loadImage("/zhubiaoti1.png");
					} else {
						byte[] titleData = ResourceUtil
								.loadEncryptedResource("/zhubiaoti.fs");
						this.titleImage = Image.createImage(titleData, titleData.length);
					}
					this.selectionFrameImage = ResourceUtil
							.loadImage("/xuanxiangkuang.png");
					// repeat every pixel row of the gradient strip ten times side by side
					int[] pixelData = new int[this.tileImage.getWidth()
							* this.tileImage.getHeight()];
					this.tileImage.getRGB(pixelData, this.tileImage.getWidth(), this.tileImage.getWidth(),
							this.tileImage.getHeight());
					int[] scaledPixelData = new int[this.tileImage.getHeight()
							* this.tileImage.getWidth() * 10];
					int tileWidth = this.tileImage.getWidth();
					int scaledWidth = this.tileImage.getWidth() * 10;
					int totalSize = this.tileImage.getHeight() * this.tileImage.getWidth();
					int destPos = 0;
					// For example, a strip 4 wide and 3 high copies each 4-pixel row 10 times,
					// giving three 40-pixel rows.
					for (int n4 = 0; n4 < totalSize; n4 += tileWidth) {
						for (int i = 0; i < 10; ++i) {
							System.arraycopy(pixelData, n4, scaledPixelData,
									destPos, tileWidth);
							destPos += tileWidth;
						}
					}
					// The widened image replaces tileImage, so drawMainBackground tiles a strip
					// ten times wider.
					this.tileImage = Image.createRGBImage(scaledPixelData,
							scaledWidth, this.tileImage.getHeight());
					this.mapSprites = new Sprite((short) 99);
					Game.prepareResources();
					LevelRepository.getInstance().reset();
					this.menuListA = new Sprite((short) 97);
					this.menuListA.initAnimation();
					this.menuListB = new Sprite((short) 98);
					this.menuListB.initAnimation();
					Game.gamePanel = new GamePanel();
					this.itemImage = imageCache.getImage(132);
					cursorImage = imageCache.getImage(134);
					this.mainMenu = new Sprite((short) 36);
					this.loadMenu = new Sprite((short) 42);
					this.optionMenu = new Sprite((short) 40);
					this.iconImage1 = imageCache.getImage(185);
					this.iconImage2 = imageCache.getImage(186);
					this.iconImage3 = imageCache.getImage(187);
					this.logoImage = imageCache.getImage(188);
					try {
						this.logoImage = Image
								.createImage(new ByteArrayInputStream(
										ResourceUtil
												.loadEncryptedResource("/chuanqi.fs")));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					MapScene.loadMapData();
                    this.softKeyLeft = TextTable.getInstance().getChars((short) 74);
                    this.softKeyRight = TextTable.getInstance().getChars((short) 30);
					this.extraText = TextTable.getInstance().getChars((short) 103);
					// Recomputes the menu geometry from the loaded frame image, replacing the
					// constructor's placeholders. The menu sits 70 pixels above the bottom.
					this.menuWidth = this.selectionFrameImage.getWidth();
					this.menuHeight = this.selectionFrameImage.getHeight();
					this.menuX = screenWidth - this.menuWidth >> 1;
					this.menuY = screenHeight - 70;
					break;
				case 2:
					loadLinkData();
					break;
				case 3:
					Game.overlay.setVisible(false);
					Game.prepareSaves();
					// Depends on itemImage, which step 1 loaded.
					this.rowHeight = this.itemImage.getHeight()
							/ this.rowDivisor;
					break;
				}
				// Steps 0 to 3 only advance the counter. The next call selects the load entry when
				// a save exists, starts the music, clears loading and pops the LoadingScreen.
				if (this.loadStep < 4) {
					++this.loadStep;
				} else {
					// Selects entry 1 before the menu first appears.
					if (Game.hasSave()) {
						this.menuIndex = 1;
					}
					this.loading = false;
					GameEngine.getInstance().play("main.mid");
					GameCanvas.popScene();
				}
			} catch (Exception ex) {
				// An exception skips the increment, so the same step runs again on the next call.
				System.out.println("loadingCnt=" + this.loadStep);
				ex.printStackTrace();
			}
		} else if (this.pageMode) {
			handleTouch();
			this.pointerX = 0;
			this.pointerY = 0;
		} else {
			// A dialog receives the press first and the position is cleared, so the checks below
			// see no press.
			if (this.dialog.isActive()) {
				this.dialog.handlePress(this.pointerX, this.pointerY);
				this.pointerX = 0;
				this.pointerY = 0;
			}
			if (this.exitPending) {
				if (this.pointerX != 0 || this.pointerY != 0) {
					// Matches the left and right soft-key boxes, acting as keys -6 and -7.
					if (Game.hitTest(this.pointerX, this.pointerY, 7, 250, 41, 20)) {
						onKeyDown(-6);
						this.pointerX = 0;
						this.pointerY = 0;
					} else if (Game.hitTest(this.pointerX, this.pointerY,
							screenWidth - 41 - SEVEN, 250, 41, 20)) {
						onKeyDown(-7);
						this.pointerX = 0;
						this.pointerY = 0;
					}
				}
			} else if (this.pointerX != 0 || this.pointerY != 0) {
				// A tap on the frame confirms. Item-sized areas 10 pixels outside the frame on
				// each side act as keys -3 and -4. Any other press goes to handleTouch when pages
				// exist.
				if (Game.hitTest(this.pointerX, this.pointerY, this.menuX,
						this.menuY, this.menuWidth, this.menuHeight)) {
					onKeyDown(-5);
					this.pointerX = 0;
					this.pointerY = 0;
				} else if (Game.hitTest(this.pointerX, this.pointerY, this.menuX
						- this.itemImage.getWidth() - 10,
						this.menuY, this.itemImage.getWidth(), this.rowHeight)) {
					onKeyDown(-3);
					this.pointerX = 0;
					this.pointerY = 0;
				} else if (Game.hitTest(this.pointerX, this.pointerY, this.menuX
						+ this.menuWidth + 10,
						this.menuY, this.itemImage.getWidth(), this.rowHeight)) {
					onKeyDown(-4);
					this.pointerX = 0;
					this.pointerY = 0;
				} else if (this.hasSaveData) {
					handleTouch();
					this.pointerX = 0;
					this.pointerY = 0;
				}
			}
			// pendingKey goes through the same priority order as onKeyDown.
			int key = this.pendingKey;
			if (key != 0) {
				if (this.introPlaying) {
					this.introPlaying = false;
				} else if (this.dialog.isActive()) {
					this.dialog.onKey(key);
				} else if (this.pageMode) {
					handlePageKey(key);
				} else if (this.exitPending) {
					this.handleKey(key);
				} else {
					switch (key) {
					case -7:
						if (this.hasSaveData) {
							this.pageMode = true;
							this.quitMode = false;
							this.pageIndex = 0;
						}
						break;
					case -5:
					case 53:
						this.panelHeight = 10;
						this.confirmSelection();
						break;
					case -4:
					case 54:
						++this.menuIndex;
						System.out.println("isDesktopLink=" + this.desktopLink);
						System.out.println("itemIdx=" + this.menuIndex);
						if (this.desktopLink && this.menuIndex == 5) {
							this.menuIndex = 6;
						} else if (this.desktopLink
								&& this.menuIndex == 7) {
							this.menuIndex = 5;
						} else if (this.menuIndex >= 6) {
							this.menuIndex = 0;
						}
						this.slideRightPending = true;
						this.rightSlideFrame = 0;
						break;
					case -3:
					case 52:
						--this.menuIndex;
						if (this.desktopLink && this.menuIndex == 4) {
							this.menuIndex = 6;
						} else if (this.desktopLink && this.menuIndex == 5) {
							this.menuIndex = 4;
						} else if (this.menuIndex < 0) {
							this.menuIndex = 5;
						}
						this.slideLeftPending = true;
						this.leftSlideFrame = 0;
						break;
					}
				}
			}
			// Runs after the other input handling so that an active dialog can poll its keys every
			// frame.
			if (this.dialog.isActive()) {
				this.dialog.handleKeys();
			}
		}
	}
}
