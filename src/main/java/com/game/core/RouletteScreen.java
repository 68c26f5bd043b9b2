package com.game.core;

public final class RouletteScreen implements GameListener {
	private int m_currentCell;
	
	private int m_stageTimer;
	
	private int m_moveTimer;
	
	private int m_currentStage;
	
	private int[] m_waitTimes;
	
	private boolean m_active;

	/** The script waiting on this roulette (opcode 0x38); woken when the screen is left. */
	ScriptInterpreter owner;

	/** Spins left (opcode 0x38 gives the count). */
	private int m_count;
	
	private final int m_originX = 38;
	
	private final int m_originY = 72;
	
	private Dialog m_dialog;
	
	private boolean m_clockwise;
	
	private boolean m_spinning;
	
	private int[][] m_cellPositions;
	
	private Item[] m_items;
	
	private int[] m_moveIntervals;

	public RouletteScreen() {
		// Sixteen cells going clockwise around the border of a square, starting top-left.
		m_cellPositions = new int[][] { { 3, 6 }, { 35, 6 }, { 67, 6 },
				{ 99, 6 }, { 131, 6 }, { 131, 39 }, { 131, 73 }, { 131, 105 },
				{ 131, 138 }, { 99, 138 }, { 67, 138 }, { 35, 138 }, { 3, 138 },
				{ 3, 105 }, { 3, 73 }, { 3, 39 } };
		m_items = new Item[m_cellPositions.length];
		// One entry per spin stage; negative values move that many cells per tick, positive ones
		// move one cell each that many ticks.
		m_moveIntervals = new int[] { -2, 1, 2, 4 };
		buildCells();
	}

	private void buildCells() {
		m_dialog = new Dialog();
		m_dialog.listener = this;
		final int n = m_items.length;
		for (int i = 0; i < n; i++) {
			// Cell i always shows item id i.
			m_items[i] = Game.getItem((short) i);
		}
	}

	private void advanceCursor() {
		if (m_clockwise) {
			m_currentCell++;
		} else {
			m_currentCell--;
		}
		if (m_currentCell < 0) {
			m_currentCell = m_cellPositions.length - 1;
		}
		if (m_currentCell >= m_cellPositions.length) {
			m_currentCell = 0;
		}
	}

	@Override
	public final void onAccept() {
	}

	public final void handleKey(final int key) {
		if (m_dialog.isActive()) {
			m_dialog.onKey(key);
		} else if (!m_spinning) {
			// Soft key -7 leaves the screen, answering any pending listener once; -5 or 53 spins.
			if (key == -7) {
				if (owner != null) {
					owner.onUpdate(0, 0);
					owner = null;
				}
				m_active = false;
			} else if (!m_spinning && m_count > 0 && (key == -5 || key == 53)) {
				m_count--;
				m_spinning = true;
				m_clockwise = Game.randomInt(0, 100) >= 50;
				m_moveTimer = 0;
				m_stageTimer = 0;
				m_currentStage = 0;
			}
		}
	}

	public final void paint(final javax.microedition.lcdui.Graphics canvas) {
		Game.menu.paint(canvas);
		final int count = m_cellPositions.length;
		for (int i = 0; i < count; i++) {
			m_items[i].draw(canvas, m_cellPositions[i][0] + m_originX,
					m_cellPositions[i][1] + m_originY);
			if (i == m_currentCell) {
				Game.menu.cursor.worldX = m_cellPositions[i][0] + m_originX
						+ (Item.cellWidth >> 1);
				Game.menu.cursor.worldY = m_cellPositions[i][1] + m_originY
						+ (Item.cellHeight >> 1);
				Game.menu.cursor.paint(canvas, 0, 0);
				// The cursor animates only while drawn on the current cell.
				Game.menu.cursor.tick();
			}
		}
		if (m_dialog.isActive()) {
			m_dialog.paint(canvas);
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
		m_count = count;
		begin();
	}

	public final void begin() {
		m_active = true;
		// Each stage lasts a random 10 to 30 ticks; begin must run before spinning.
		m_waitTimes = new int[m_moveIntervals.length];
		for (int i = 0; i < m_waitTimes.length; i++) {
			m_waitTimes[i] = Game.randomInt(10, 30);
		}
	}

	public final void update() {
		if (m_spinning) {
			m_moveTimer++;
			final int currentInterval = m_moveIntervals[m_currentStage];
			if (m_moveTimer >= currentInterval) {
				// A negative interval moves several cells per tick.
				if (currentInterval > 0) {
					advanceCursor();
				} else {
					for (int steps = 0; steps < -currentInterval; steps++) {
						advanceCursor();
					}
				}
				m_moveTimer = 0;
			}
			m_stageTimer++;
			final int currentWait = m_waitTimes[m_currentStage];
			if (m_stageTimer >= currentWait) {
				// After the last stage the item under the cursor is the prize.
				if (m_currentStage == m_waitTimes.length - 1) {
					final StringBuffer buf = new StringBuffer();
					final ScriptRunner result = new ScriptRunner(
							m_items[m_currentCell]);
					buf.append("获得:").append(result.data.name);
					m_spinning = false;
					m_dialog.setText(buf.toString());
					Game.hero.addItemToInventory(result);
				} else {
					m_currentStage++;
					m_stageTimer = 0;
					m_moveTimer = 0;
				}
			}
		}
	}

	public final boolean isActive() {
		return m_active;
	}
}
