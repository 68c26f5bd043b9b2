/*
 * Runs a roulette screen: sixteen cells around a ring each show an item, and a cursor runs around
 * them. setCount stores the spins allowed and calls begin, which marks the screen active and draws
 * stage lengths. handleKey starts a spin; update moves the cursor through four slowing stages and,
 * at the end, adds the item under the cursor to the hero's inventory and shows a dialog. Leaving
 * wakes the owning script and clears active.
 */
package com.game.core;

public final class RouletteScreen implements GameListener {
	/**
	 * Index into cellPositions and items of the highlighted cell.
	 */
	private int currentCell;
	
	private int stageTimer;
	
	private int moveTimer;
	
	private int currentStage;
	
	/**
	 * Ticks each stage lasts; begin redraws them, so spins between begin calls reuse them.
	 */
	private int[] waitTimes;
	
	private boolean active;

	/** The script waiting on this roulette (opcode 0x38); woken when the screen is left. */
	ScriptInterpreter owner;

	/** Spins left (opcode 0x38 gives the count). */
	private int spinsLeft;
	
	private final int originX = 38;
	
	private final int originY = 72;
	
	private Dialog dialog;
	
	private boolean clockwise;
	
	private boolean spinning;
	
	private int[][] cellPositions;
	
	private Item[] items;
	
	private int[] moveIntervals;

	public RouletteScreen() {
		// Listed in ring order: top row rightwards, right column down, bottom row leftwards, left
		// column up, so advancing by one moves clockwise on screen.
		cellPositions = new int[][] { { 3, 6 }, { 35, 6 }, { 67, 6 },
				{ 99, 6 }, { 131, 6 }, { 131, 39 }, { 131, 73 }, { 131, 105 },
				{ 131, 138 }, { 99, 138 }, { 67, 138 }, { 35, 138 }, { 3, 138 },
				{ 3, 105 }, { 3, 73 }, { 3, 39 } };
		items = new Item[cellPositions.length];
		// Ticks per move for each stage in order; -2 moves two cells every tick, then one cell
		// every 1, 2 and 4 ticks.
		moveIntervals = new int[] { -2, 1, 2, 4 };
		buildCells();
	}

	private void buildCells() {
		dialog = new Dialog();
		dialog.listener = this;
		final int n = items.length;
		for (int i = 0; i < n; i++) {
			// Cell i shows the item with id i.
			items[i] = Game.getItem((short) i);
		}
	}

	private void advanceCursor() {
		if (clockwise) {
			currentCell++;
		} else {
			currentCell--;
		}
		// Wraps both ways: 15 goes to 0 clockwise and 0 to 15 counterclockwise.
		if (currentCell < 0) {
			currentCell = cellPositions.length - 1;
		}
		if (currentCell >= cellPositions.length) {
			currentCell = 0;
		}
	}

	@Override
	public final void onAccept() {
	}

	public final void handleKey(final int key) {
		// An open dialog takes every key; while spinning all other keys are ignored.
		if (dialog.isActive()) {
			dialog.onKey(key);
		} else if (!spinning) {
			if (key == -7) {
				if (owner != null) {
					owner.onUpdate(0, 0);
					owner = null;
				}
				active = false;
			} else if (!spinning && spinsLeft > 0 && (key == -5 || key == 53)) {
				spinsLeft--;
				spinning = true;
				// Clockwise when randomInt(0, 100) returns 50 or more.
				clockwise = Game.randomInt(0, 100) >= 50;
				moveTimer = 0;
				stageTimer = 0;
				currentStage = 0;
			}
		}
	}

	public final void paint(final javax.microedition.lcdui.Graphics canvas) {
		Game.menu.paint(canvas);
		final int count = cellPositions.length;
		for (int i = 0; i < count; i++) {
			items[i].draw(canvas, cellPositions[i][0] + originX,
					cellPositions[i][1] + originY);
			if (i == currentCell) {
				Game.menu.cursor.worldX = cellPositions[i][0] + originX
						+ (Item.cellWidth >> 1);
				Game.menu.cursor.worldY = cellPositions[i][1] + originY
						+ (Item.cellHeight >> 1);
				Game.menu.cursor.paint(canvas, 0, 0);
				Game.menu.cursor.tick();
			}
		}
		if (dialog.isActive()) {
			dialog.paint(canvas);
		}
	}

	@Override
	public final void onDecline() {
	}

	@Override
	public final ScriptInterpreter getScript() {
		return null;
	}

	public final void setCount(int count) {
		spinsLeft = count;
		begin();
	}

	public final void begin() {
		active = true;
		// Each stage lasts a random 10 to 30 ticks; begin must run before spinning.
		waitTimes = new int[moveIntervals.length];
		for (int i = 0; i < waitTimes.length; i++) {
			waitTimes[i] = Game.randomInt(10, 30);
		}
	}

	public final void update() {
		if (spinning) {
			moveTimer++;
			final int currentInterval = moveIntervals[currentStage];
			// moveTimer is at least 1 here, so a negative interval passes this test on every tick.
			if (moveTimer >= currentInterval) {
				// A negative interval moves several cells per tick.
				if (currentInterval > 0) {
					advanceCursor();
				} else {
					for (int steps = 0; steps < -currentInterval; steps++) {
						advanceCursor();
					}
				}
				moveTimer = 0;
			}
			stageTimer++;
			final int currentWait = waitTimes[currentStage];
			if (stageTimer >= currentWait) {
				// The last stage's end stops the spin on the current cell and awards that item.
				if (currentStage == waitTimes.length - 1) {
					final StringBuffer buf = new StringBuffer();
					final ScriptRunner result = new ScriptRunner(
							items[currentCell]);
					buf.append("获得:").append(result.data.name);
					spinning = false;
					dialog.setText(buf.toString());
					Game.hero.addItemToInventory(result);
				} else {
					currentStage++;
					stageTimer = 0;
					moveTimer = 0;
				}
			}
		}
	}

	public final boolean isActive() {
		return active;
	}
}
