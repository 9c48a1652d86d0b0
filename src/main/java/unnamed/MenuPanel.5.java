package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static menu state and images shared by the menu screens. The static block must stay above
 * titleHeight and bottomBarHeight, which read images it loads.
 */
public class MenuPanel {

	protected static Sprite[] menus;

	protected static Image[] tabIcons;

	protected static int[] slotIds;

	protected static Image figureImage;

	protected static Image highlightImage;

	protected static Image addMinusImage;

	protected static Image arrowImage;

	protected static Image arrowImage2;

	private static Image worldFrameImage;

	private static Image cachedImage;

	protected static Image titleBarImage;

	protected static Image cornerImage;

	protected static Image cornerDarkImage;

	protected static Image messageCornerImage;

	protected static Image backImage;

	protected static Image frameImage;

	protected static Image buttonImage;

	private static Image skkImage;

	protected static Image arrowImage3;

	protected static int[] itemCodes;

	private static int cameraY;

	private int[] itemIds;

	private int[] indexValues;

	private String[] descriptionLines;

	private int scrollOffset;

	private String[] armorNames;

	protected static int[] selection;

	static {
		menus = new Sprite[3];
		tabIcons = new Image[3];
		slotIds = new int[3];
		figureImage = null;
		highlightImage = null;
		addMinusImage = null;
		arrowImage = null;
		arrowImage2 = GraphicsUtil.loadImage("/arrow_new.png");
		worldFrameImage = GraphicsUtil.loadImage("/worldSelectFrame.png");
		cachedImage = null;
		titleBarImage = GraphicsUtil.loadImage("/title_bar_new.png");
		cornerImage = GraphicsUtil.loadImage("/corner_new1.png");
		cornerDarkImage = GraphicsUtil.loadImage("/corner_new3.png");
		messageCornerImage = GraphicsUtil.loadImage("/corner_new3_message.png");
		backImage = null;
		frameImage = GraphicsUtil.loadImage("/frame_2.png");
		buttonImage = GraphicsUtil.loadImage("/button_new.png");
		skkImage = GraphicsUtil.loadImage("/skk.png");
		arrowImage3 = null;
		itemCodes = new int[4];
		selection = new int[3];
	}

	protected static byte selectedSlot;

	protected byte cursorIndex;

	protected int mode;

	protected static boolean dirty2;

	protected static int padding = 3;

	protected static int padding2 = 5;

	protected static int titleHeight = MenuPanel.titleBarImage.getHeight();

	/**
	 * The button image holds two frames stacked vertically, so one bar is half its height.
	 */
	protected static int bottomBarHeight = MenuPanel.buttonImage.getHeight() >> 1;

	protected byte spacing = 5;

	protected byte cellSize = 5;

	protected byte cursorRow;

	protected byte columnCount;

	protected byte gridX;

	protected byte gridY;

	protected static byte marginLeft;

	protected static byte bottomRowMargin;

	protected String[] lines = null;

	protected static MenuItem currentMail;

	private static int cellSize2 = 14;

	private byte savedState;

	private int anchorX;

	private int anchorY;

	private int anchorIndex;

	int basePoints;

	protected short[] damage = new short[4];

	private short scrollPos;

	private String[] extraLines = null;

	/**
	 * lockImage is a sheet five cells wide, cellSize2 (14 px) per cell. For example, index 7 is
	 * column 2, row 1. scale picks which vertical half of the sheet to use.
	 */
	protected static void drawTileHighlight(Graphics graphics, int scale, int index, int x, int y, boolean full) {
		int tmp1 = 0;
		int tmp2 = 0;
		int tmp3 = 0;
		int clipHeight;
		if (full) {
			clipHeight = MainCanvas.screenHeight;
		} else {
			// Unless full is set, the clip is restored only down to the status bar, and the skk
			// frame is drawn 1 px outside the cell.
			clipHeight = MainCanvas.statusBarY;
			graphics.drawImage(skkImage, x - 1, y - 1, 0);
		}
		Fighter player = BattleController.player;
		if (Fighter.lockImage != null) {
			int col = index % 5;
			int row = index / 5;
			graphics.setClip(x, y, MenuPanel.cellSize2, MenuPanel.cellSize2);
			Fighter player1 = BattleController.player;
			Image lockImage = Fighter.lockImage;
			int px = x - col * MenuPanel.cellSize2;
			Fighter player2 = BattleController.player;
			graphics.drawImage(lockImage, px, y - scale * (Fighter.lockImage.getHeight() >> 1) - row * MenuPanel.cellSize2, 0);
			// Restores a screen-wide clip, since the cell clip above would hide later drawing.
			graphics.setClip(0, 0, MainCanvas.screenWidth, clipHeight);
		}
	}

	protected static void drawIconAt(Graphics graphics, int index, int x, int y) {
		byte value = BattleController.skillCooldownTurns[index];
		// Only 10 gets the 5 px left shift; every other value is drawn at the narrower offset.
		if (value == 10) {
			GraphicsUtil.drawNumber(graphics, value, x + 5, y + 8, 4);
		} else {
			GraphicsUtil.drawNumber(graphics, value, x + 10, y + 8, 4);
		}
	}

	/**
	 * Draws the visible window of both map layers at 16 px per tile. The first array index maps to
	 * Y and the second to X. The window covers spacing..spacing+marginLeft and
	 * cellSize..cellSize+bottomRowMargin.
	 */
	protected void drawMap(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if (BattleController.roomInfo == null) {
			drawTitle(graphics, "\u4e16  \u754c");
		} else if (BattleController.roomInfo[1] != null) {
			drawTitle(graphics, BattleController.roomLabel);
		}
		fillBackground(graphics, 1);
		drawButton(graphics, true, 0);
		drawButton(graphics, false, 1);
		// Map rows start 33 px down, below the title bar.
		MenuPanel.cameraY = 0x21;
		int endCol = spacing + MenuPanel.marginLeft;
		int endRow = cellSize + MenuPanel.bottomRowMargin;
		int sumA = 0;
		int sumB = 0;
		int sumC = 0;
		int sumD = 0;
		if (BattleController.mapLayers[0] != null) {
			for (int col = spacing; col < endCol; col++) {
				int pixelY = (col - spacing << 4) + MenuPanel.cameraY;
				for (int row = cellSize; row < endRow; row++) {
					int pixelX = row - cellSize << 4;
					// Tile ids are 1-based and 0 means empty. For example, with tilesPerRow0 = 8,
					// id 10 is sheet column 1, row 1.
					if (BattleController.mapLayers[0][col][row] > 0) {
						int tileCol = (BattleController.mapLayers[0][col][row] - 1) % BattleController.tilesPerRow0;
						int tileRow = (BattleController.mapLayers[0][col][row] - 1) / BattleController.tilesPerRow0;
						graphics.setClip(pixelX, pixelY, 16, 16);
						graphics.drawImage(BattleController.tileSheet0, pixelX - (tileCol << 4), pixelY - (tileRow << 4), 0);
					}
				}
			}
		}
		// The second layer is drawn after the first, so it paints over it.
		if (BattleController.mapLayers[1] != null) {
			for (int col = spacing; col < endCol; col++) {
				int pixelY = (col - spacing << 4) + MenuPanel.cameraY;
				for (int row = cellSize; row < endRow; row++) {
					int pixelX = row - cellSize << 4;
					if (BattleController.mapLayers[1][col][row] > 0) {
						int tileCol = (BattleController.mapLayers[1][col][row] - 1) % BattleController.tilesPerRow1;
						int tileRow = (BattleController.mapLayers[1][col][row] - 1) / BattleController.tilesPerRow1;
						graphics.setClip(pixelX, pixelY, 16, 16);
						graphics.drawImage(BattleController.tileSheet1, pixelX - (tileCol << 4), pixelY - (tileRow << 4), 0);
					}
				}
			}
		}
		// The cursor frame uses columnCount as its X cell and cursorRow as its Y cell.
		int cursorPx = columnCount - cellSize << 4;
		int cursorPy = (cursorRow - spacing << 4) + MenuPanel.cameraY;
		graphics.setClip(cursorPx, cursorPy, 16, 16);
		graphics.drawImage(MenuPanel.worldFrameImage, cursorPx, cursorPy, 0);
		graphics.setFont(GraphicsUtil.smallFont);
		// Only gridX is checked against the visible window before the location effect is drawn.
		if (gridX >= spacing && gridX - spacing < MenuPanel.marginLeft) {
			int pixelX = gridY - cellSize << 4;
			int pixelY = (gridX - spacing << 4) + MenuPanel.cameraY;
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			BattleController.drawLocationEffect(graphics, pixelX + 8, pixelY + 8);
		}
		// Mode 1 overlays the item list on top of the map.
		if (mode == 1) {
			drawItemList(graphics);
		}
	}

	/**
	 * Needs lines to be non-null and roomInfo to be non-null, since roomInfo[1] is read without a
	 * null check.
	 */
	protected void drawDescriptionList(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		if (BattleController.roomInfo[1] != null) {
			drawTitle(graphics, BattleController.roomLabel);
		}
		fillBackground(graphics, 1);
		drawButton(graphics, false, 1);
		int listY = MenuPanel.titleHeight + MenuPanel.padding2;
		int listHeight = MainCanvas.screenHeight - MenuPanel.bottomBarHeight - MenuPanel.titleHeight - MenuPanel.padding2 * 2;
		drawFramedBox(graphics, 3, listY, MainCanvas.screenWidth - 6, listHeight, MenuPanel.cornerImage, 13521920, false, 0);
		// Rows that fit in the framed box, after 6 px of inner padding.
		int visibleLines = (listHeight - 6) / GraphicsUtil.fontSizeFlag;
		String[][] wrapped = new String[lines.length][];
		for (int r = 0; r < lines.length; r++) {
			wrapped[r] = GraphicsUtil.wrapText(lines[r], MainCanvas.screenWidth - 20);
		}
		int total = 0;
		for (int s = 0; s < lines.length; s++) {
			total += wrapped[s].length;
		}
		String[] flat = new String[total];
		int flatIdx = 0;
		for (int r = 0; r < lines.length; r++) {
			for (int c = 0; c < wrapped[r].length; c++) {
				flat[flatIdx++] = wrapped[r][c];
			}
		}
		// Clamps the scroll offset so the last page stays full. For example, with 12 lines and 5
		// visible, offset 9 becomes 7. With fewer lines than fit, it is 0.
		if (flat.length < visibleLines) {
			scrollOffset = 0;
		} else if (scrollOffset + visibleLines >= flat.length) {
			scrollOffset = flat.length - visibleLines;
		}
		graphics.setColor(-1);
		graphics.setFont(GraphicsUtil.smallFont);
		for (int idx = 0; idx < visibleLines && scrollOffset + idx < flat.length; idx++) {
			graphics.drawString(flat[scrollOffset + idx], 10, listY + 5 + GraphicsUtil.fontSizeFlag * idx, 0);
		}
	}

	/**
	 * Area 1 is below the title bar, 2 is the full screen, and 3 is a fixed 176x208 box. Any other
	 * value sets the colour but fills nothing.
	 */
	protected static void fillBackground(Graphics graphics, int area) {
		graphics.setColor(4195589);
		switch (area) {
		case 1: {
			int barHeight = MenuPanel.titleBarImage.getHeight();
			int areaHeight = MainCanvas.screenHeight - MenuPanel.titleBarImage.getHeight();
			graphics.setClip(0, barHeight, MainCanvas.screenWidth, areaHeight);
			graphics.fillRect(0, barHeight, MainCanvas.screenWidth, areaHeight);
			break;
		}
		case 2: {
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			break;
		}
		case 3: {
			graphics.setClip(32, 44, 176, 208);
			graphics.fillRect(32, 44, 176, 208);
			break;
		}
		default:
			break;
		}
	}

	protected static void drawTitle(Graphics graphics, String title) {
		// The bar is drawn twice: once as is, and once more at x 120 through paintTransformed.
		graphics.drawImage(MenuPanel.titleBarImage, 0, 0, 0);
		BattleController.paintTransformed(graphics, MenuPanel.titleBarImage, 120, 0, 4);
		if (title != null) {
			graphics.setFont(GraphicsUtil.largeFont);
			// Centres the title. The shifts apply to the whole difference, i.e. (a - b) >> 1.
			GraphicsUtil.drawOutlinedString(graphics, title, MainCanvas.screenWidth - GraphicsUtil.largeFont.stringWidth(title) >> 1, MenuPanel.titleBarImage.getHeight() - GraphicsUtil.fontStyleFlag >> 1, 0, 4195589, -1);
		}
	}

	/**
	 * Kinds 0 and 1 are the bottom soft buttons, left or right, with kind choosing the 22 px
	 * frame. Kind 4 is a fixed single button. All other kinds use arrowImage3, which starts null
	 * and must be loaded before it is drawn.
	 */
	protected static void drawButton(Graphics graphics, boolean left, int kind) {
		if (kind < 2) {
			int y = 296;
			int x = 3;
			if (!left) {
				x = 188;
			}
			graphics.setClip(x, y, 49, 22);
			graphics.drawImage(MenuPanel.buttonImage, x, y - kind * 22, 0);
		} else if (kind == 4) {
			int y = 229;
			int x = 34;
			graphics.setClip(x, y, 49, 22);
			graphics.drawImage(MenuPanel.buttonImage, x, y, 0);
		} else {
			int y = 231;
			int x = 34;
			if (!left) {
				x = 144;
			}
			graphics.setClip(x, y, 64, 20);
			graphics.drawImage(MenuPanel.arrowImage3, x, y - (kind & 0x1) * 20, 0);
		}
	}

	/**
	 * Snapshots the four editable values into the anchors and zeroes the deltas in damage. endEdit
	 * adds the deltas back. It also resets the page flag and the selected row.
	 */
	protected void beginEdit() {
		MenuPanel.dirty2 = false;
		savedState = (byte) BattleController.player.unit.getIndex();
		BattleController.player.unit.setIndex(0);
		anchorX = BattleController.frameCount;
		anchorY = BattleController.pendingAction;
		anchorIndex = BattleController.currentScene;
		basePoints = BattleController.timer;
		for (int idx = 0; idx < 4; idx++) {
			damage[idx] = 0;
		}
		mode = 2;
		MenuPanel.selection[2] = 0;
	}

	protected void endEdit(boolean apply) {
		// The unit index is restored whether or not the edit is applied. Only apply writes the
		// anchor plus delta values back.
		BattleController.player.unit.setIndex(savedState);
		if (apply) {
			BattleController.frameCount = anchorX + damage[0];
			BattleController.pendingAction = anchorY + damage[1];
			BattleController.currentScene = anchorIndex + damage[2];
			BattleController.timer = basePoints + damage[3];
		}
	}

	private void drawCharacterScreen(Graphics graphics) {
		int leftX = 15;
		int topY = 35;
		int lineHeight = 20;
		graphics.setColor(0);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		drawTitle(graphics, "\u6863  \u6848");
		// Loaded on first use and kept afterwards.
		if (MenuPanel.addMinusImage == null) {
			MenuPanel.addMinusImage = GraphicsUtil.loadImage("/addMinus_new.png");
		}
		fillBackground(graphics, 1);
		drawButton(graphics, true, 0);
		drawButton(graphics, false, 1);
		// This equals dirty2 || mode != 0.
		if (MenuPanel.dirty2 || (!MenuPanel.dirty2 && mode != 0)) {
			String hint = "\u70b9\u51fb*\u7ffb\u9875";
			int stringWidth = GraphicsUtil.smallFont.stringWidth(hint);
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			graphics.setColor(-1);
			graphics.setFont(GraphicsUtil.smallFont);
			graphics.drawString(hint, MainCanvas.screenWidth - stringWidth >> 1, MainCanvas.screenHeight - GraphicsUtil.fontSizeFlag - 2, 0);
		}
		// dirty2 selects the second page, which returns early without the stat boxes.
		if (MenuPanel.dirty2) {
			// Second page: a single framed box with the body and skill entries.
			drawFramedBox(graphics, 3, topY - 5, MainCanvas.screenWidth - 6, MainCanvas.screenHeight - topY - 25, MenuPanel.cornerImage, 13521920, false, 0);
			graphics.setColor(-1);
			graphics.setFont(GraphicsUtil.smallFont);
			graphics.drawString("\u8eab\uff1a" + BattleController.bodyStat, 15, 40, 0);
			graphics.drawString("\u6280\uff1a" + BattleController.skillStat, MainCanvas.screenWidth - 80, 40, 0);
			return;
		}
		graphics.setClip(leftX, topY - 5, 50, 80);
		BattleController.player.unit.renderAt(graphics, leftX + 20, topY + 55);
		int textX = 70;
		drawFramedBox(graphics, 3, topY - 5, MainCanvas.screenWidth - 6, lineHeight * 3 + 14, MenuPanel.cornerImage, 13521920, false, 0);
		graphics.setColor(-1);
		graphics.setFont(GraphicsUtil.smallFont);
		graphics.drawString(BattleController.player.name, textX, topY, 0);
		graphics.drawString("\u7b49\u7ea7\uff1a" + BattleController.fontSize, textX, topY + lineHeight, 0);
		graphics.drawString("\u804c\u4e1a\uff1a" + getRankTitle(BattleController.player.faction), textX + 80, topY + lineHeight, 0);
		graphics.drawString("\u95e8\u6d3e\uff1a" + BattleController.player.faction, textX, topY + (lineHeight << 1), 0);
		graphics.drawString("\u9635\u8425\uff1a" + BattleController.player.sect, textX + 80, topY + (lineHeight << 1), 0);
		int col1X = 15;
		int row1Y = topY + (lineHeight * 3 + 17);
		drawFramedBox(graphics, 3, row1Y - 5, MainCanvas.screenWidth - 6, (lineHeight << 2) + 10, MenuPanel.cornerImage, 13521920, false, 0);
		graphics.setColor(-1);
		graphics.drawString("\u4f53\u529b\uff1a" + BattleController.player.hp + '/' + BattleController.player.scale, col1X, row1Y, 0);
		StringBuffer innerBuf = new StringBuffer().append("\u5185\u529b\uff1a");
		Fighter player = BattleController.player;
		StringBuffer innerText = innerBuf.append(Fighter.frame2).append('/');
		Fighter player1 = BattleController.player;
		graphics.drawString(innerText.append(Fighter.maxHp).toString(), col1X, row1Y + lineHeight, 0);
		graphics.drawString("\u7ecf\u9a8c\uff1a" + BattleController.exp, col1X, row1Y + (lineHeight << 1), 0);
		graphics.drawString("\u5347\u7ea7\u6240\u9700\uff1a" + BattleController.levelUpCost, col1X, row1Y + lineHeight * 3, 0);
		int col2X = MainCanvas.screenWidth - 80;
		StringBuffer attackText = new StringBuffer().append("\u653b\uff1a");
		Fighter player2 = BattleController.player;
		graphics.drawString(attackText.append(Fighter.tick).toString(), col2X, row1Y, 0);
		StringBuffer defenseText = new StringBuffer().append("\u9632\uff1a");
		Fighter player3 = BattleController.player;
		graphics.drawString(defenseText.append(Fighter.phase).toString(), col2X, row1Y + lineHeight, 0);
		StringBuffer dodgeText = new StringBuffer().append("\u9053\uff1a");
		Fighter player4 = BattleController.player;
		graphics.drawString(dodgeText.append(Fighter.timeCounter).toString(), col2X, row1Y + (lineHeight << 1), 0);
		StringBuffer protectText = new StringBuffer().append("\u62a4\uff1a");
		Fighter player5 = BattleController.player;
		graphics.drawString(protectText.append(Fighter.score).toString(), col2X, row1Y + lineHeight * 3, 0);
		int valueX = 40;
		int valueRowY = row1Y + ((lineHeight << 2) + 13);
		drawFramedBox(graphics, 3, valueRowY - 5, MainCanvas.screenWidth - 6, (lineHeight << 2) + 10, MenuPanel.cornerImage, 13521920, false, 0);
		graphics.setColor(-1);
		// Shows pending totals, anchor plus delta, before they are applied.
		graphics.drawString("\u529b\uff1a" + (anchorX + damage[0]), valueX, valueRowY, 0);
		graphics.drawString("\u654f\uff1a" + (anchorY + damage[1]), valueX, valueRowY + lineHeight, 0);
		graphics.drawString("\u667a\uff1a" + (anchorIndex + damage[2]), valueX, valueRowY + (lineHeight << 1), 0);
		String pointsLabel = "\u5269\u4f59\u6f5c\u80fd\u70b9\uff1a" + (basePoints + damage[3]);
		graphics.drawString(pointsLabel, MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(pointsLabel) - 10, valueRowY + lineHeight * 3, 0);
		int barX = 15;
		int barOffset = GraphicsUtil.charUnit * 6;
		// The selection box appears only while points remain. It blinks orange for 3 of every 8
		// ticks and yellow otherwise.
		if (BattleController.timer > 0) {
			if ((BattleController.blinkTick & 0x7) < 3) {
				graphics.setColor(16744192);
			} else {
				graphics.setColor(16776960);
			}
			graphics.drawRect(barX - 2, valueRowY + MenuPanel.selection[2] * lineHeight, barOffset + (MenuPanel.arrowImage2.getWidth() + (MenuPanel.addMinusImage.getWidth() >> 1) << 1) + 12, 0x12);
		}
		int iconY = valueRowY + (lineHeight - (MenuPanel.addMinusImage.getHeight() >> 1) >> 1);
		for (int row = 0; row < 3; row++) {
			int plusX = barX + MenuPanel.arrowImage2.getWidth() + 4;
			int rowY = iconY + lineHeight * row;
			graphics.setClip(barX, rowY, MenuPanel.arrowImage2.getWidth(), MenuPanel.arrowImage2.getHeight());
			BattleController.paintTransformed(graphics, MenuPanel.arrowImage2, barX, rowY, 4);
			graphics.setClip(barX + barOffset + MenuPanel.arrowImage2.getWidth() + MenuPanel.addMinusImage.getWidth() + 8, rowY, MenuPanel.arrowImage2.getWidth(), MenuPanel.arrowImage2.getHeight());
			graphics.drawImage(MenuPanel.arrowImage2, barX + barOffset + MenuPanel.arrowImage2.getWidth() + MenuPanel.addMinusImage.getWidth() + 8, rowY, 0);
			// addMinusImage is a 2x2 sheet. The left icon shows its lower frame while that stat
			// has a positive delta. The right icon shows its lower frame while unspent points
			// remain.
			graphics.setClip(plusX, rowY, MenuPanel.addMinusImage.getWidth() >> 1, MenuPanel.addMinusImage.getHeight() >> 1);
			if (damage[row] > 0) {
				graphics.drawImage(MenuPanel.addMinusImage, plusX, rowY - (MenuPanel.addMinusImage.getHeight() >> 1), 0);
			} else {
				graphics.drawImage(MenuPanel.addMinusImage, plusX, rowY, 0);
			}
			int minusX = barX + barOffset + MenuPanel.arrowImage2.getWidth() + (MenuPanel.addMinusImage.getWidth() >> 1) + 4;
			graphics.setClip(minusX, rowY, MenuPanel.addMinusImage.getWidth() >> 1, MenuPanel.addMinusImage.getHeight() >> 1);
			if (basePoints + damage[3] > 0) {
				graphics.drawImage(MenuPanel.addMinusImage, minusX - (MenuPanel.addMinusImage.getWidth() >> 1), rowY - (MenuPanel.addMinusImage.getHeight() >> 1), 0);
			} else {
				graphics.drawImage(MenuPanel.addMinusImage, minusX - (MenuPanel.addMinusImage.getWidth() >> 1), rowY, 0);
			}
		}
		if (mode == 0) {
			MainCanvas.drawDialog(graphics, 3);
		}
	}

	protected void applyPoints() {
		// Nothing is sent unless at least one of the three stats was raised.
		for (int point = 0; point < 3 && damage[point] <= 0; point++) {
			if (point == 2) {
				return;
			}
		}
		// Sends the three stat deltas. The remaining-points delta in damage[3] is not sent.
		BattleController.sendCommand("setpoint", BattleController.player.skillName, "0", String.valueOf(damage[0]), String.valueOf(damage[1]), String.valueOf(damage[2]), true);
	}

	/**
	 * Indices outside 0..14 change nothing. Cases 0 and 1 only look up the text. The wrap and the
	 * 260 scroll position for them are set after the switch.
	 */
	protected void updateDescription(int index) {
		Object placeholder = null;
		String desc = null;
		switch (index) {
		case 0: {
			String subLabel = getSubLabel();
			if (subLabel != "-1") {
				desc = (String) BattleController.descriptionTable.get(subLabel);
				break;
			}
			desc = null;
			break;
		}
		case 1: {
			if (BattleController.hotkeys[MenuPanel.selectedSlot] != 0) {
				desc = (String) BattleController.descriptionTable.get(String.valueOf(BattleController.hotkeys[MenuPanel.selectedSlot]));
				break;
			}
			desc = null;
			break;
		}
		case 2: {
			scrollPos = (short) (37 + GraphicsUtil.fontSizeFlag);
			break;
		}
		case 3: {
			scrollPos = 80;
			// Cases 3 and 5 wrap the same tip text to different widths.
			setTips(GraphicsUtil.wrapText(BattleController.tipText, MainCanvas.screenWidth - 24));
			break;
		}
		case 4: {
			scrollPos = (short) (175 + GraphicsUtil.fontStyleFlag);
			break;
		}
		case 5: {
			scrollPos = (short) (37 + GraphicsUtil.fontSizeFlag);
			setTips(GraphicsUtil.wrapText(BattleController.tipText, MainCanvas.screenWidth - 2 * MenuPanel.padding - 13));
			break;
		}
		case 6: {
			scrollPos = (short) (58 + GraphicsUtil.fontStyleFlag);
			break;
		}
		case 7: {
			scrollPos = (short) (185 + GraphicsUtil.fontSizeFlag);
			break;
		}
		case 8: {
			scrollPos = 260;
			break;
		}
		case 9: {
			scrollPos = 110;
			break;
		}
		case 10: {
			scrollPos = (short) (95 + (GraphicsUtil.fontSizeFlag + 4 << 2));
			break;
		}
		case 11: {
			scrollPos = 94;
			break;
		}
		case 12: {
			scrollPos = 55;
			break;
		}
		case 13: {
			scrollPos = (short) (210 + GraphicsUtil.fontSizeFlag);
			break;
		}
		case 14: {
			scrollPos = (short) (38 + (GraphicsUtil.fontSizeFlag + 3 << 2));
			// currentMail must be set before index 14 is used.
			if (MenuPanel.currentMail.icon != null) {
				extraLines = GraphicsUtil.wrapText("        " + MenuPanel.currentMail.icon, MainCanvas.screenWidth - 20);
				break;
			}
			extraLines = null;
			break;
		}
		}
		if (index == 0 || index == 1) {
			if (desc != null) {
				extraLines = GraphicsUtil.wrapText("        " + desc, MainCanvas.screenWidth - 20);
				scrollPos = 260;
			} else {
				extraLines = null;
			}
		}
	}

}
