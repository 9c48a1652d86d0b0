package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the trade, repair and update screens. The images and selections are static, so every
 * instance shares them.
 */
public class MenuPanel {

	protected static Sprite[] menus = new Sprite[3];
	protected static Image tabIcons[] = new Image[3];
	protected static Image highlightImage = null;
	protected static Image cornerImage = DrawUtil.loadImage("/corner_new1.png");
	protected static Image messageCornerImage = DrawUtil.loadImage("/corner_new3_message.png");
	protected static Image backImage = null;
	protected static Image frameImage = DrawUtil.loadImage("/frame_2.png");
	static Image avatarRight = null;
	static Image avatarLeft = null;
	protected static Image tickImage = DrawUtil.loadImage("/tick.png");
	protected static Image badgeImage = null;
	protected static int selection[] = new int[3]; // 当前选中项
	protected int mode;
	protected int subMode;
	private short scrollPos; // 字符串滚动时的当前纵坐标值	
	boolean hasGuide = false;
	boolean hasNotice = false;
	boolean busy = false; // 画面忙时
	String dialogTitle = null;
	Queue activePanel = null;
	Queue nextPanel = null;
	byte activeTab = 0;	
		
	private void drawTradeScreen(Graphics g) {
		int y;
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Title
		drawTitle(g, "\u4ea4 \u6613");

		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g, false, 1);

		int sx, sy, ex, ey;
		String itemDescription = null;
		int x = 4, selfX1 = 20, selfX2 = 20, y1 = 30, y2 = 205;
		ex = selfX1 + 220;
		ey = y1 + DrawUtil.fontSizeFlag;
		g.setClip(selfX1, y1, ex - selfX1, ey - y1);
		g.setColor(0xffffff);
		g.setFont(DrawUtil.smallFont);
		g.drawString(GameState.player.name, selfX1, y1, 0);
		if (dialogTitle != null) {
			// The clip set above still spans x 20 to 240, so this title shows only inside that
			// band.
			g.drawString(dialogTitle, selfX1 + (GameCanvas.screenWidth >> 1), y1, 0);			
		}
		y1 = 55;

		Node tmp = null;
		Node selfNode = null;
		Node partNode = null;

		int row, col;
		// Draw current selected self items
		selfNode = activePanel.head;
		// A 2x3 grid of 16px cells on a 20px by 21px pitch, so at most six list nodes are drawn.
		// Cell index row*3+col is matched against selection[0]; cell (1,2) is index 5.
		for (row = 0; row < 2; row++) {
			for (col = 0; col < 3; col++) {
				sx = selfX1 + 20 * col;
				sy = y1 + 21 * row;
				g.setClip(sx, sy, 0x10, 0x10);
				g.drawImage(highlightImage, sx, sy, 0);
				if (selfNode != null) {
					tmp = selfNode;
					RecordData item = (RecordData) tmp.value;
					if (item.kind == 1) {
						DrawUtil.drawWeaponIcon(g, sx + 1, sy + 1, item.count);
					} else {
						DrawUtil.drawEquipIcon(g, sx + 1, sy + 1, item.count);
					}
					selfNode = tmp.next;
					// The own-item name and description show only in mode 0, or in mode 1 with
					// subMode 0.
					if (mode == 0 || (mode == 1 && subMode == 0)) {
						if (selection[0] == row * 3 + col) {
							// 绘制物品简介
							String itemName = "\u3010" + item.title + "\u3011"; 

							ex = x + 240;
							ey = y2 + DrawUtil.fontSizeFlag;
							g.setClip(x, y2, ex - x, ey - y2);
							g.setColor(0xffffff);
							g.drawString(itemName, x, y2, 0);
							if (item.text != null) {
								itemDescription = item.text;
							} else {
								// Falls back to descriptionTable keyed by item.url; partner items
								// use item.text only.
								itemDescription = (String) GameState.descriptionTable.get(item.url);
							}							
						}
					}
				}

				// 绘制当前选中格子
				if (mode == 0 || (mode == 1 && subMode == 0)) {
					if (selection[0] == row * 3 + col) {
						g.setColor(0x00ff00);
						g.setClip(sx, sy, 0x10, 0x10);
						g.drawRect(sx, sy, 0x10 - 1, 0x10 - 1);
					}
				}
			}
		}
		// Draw lock flag for self
		sx = selfX1;
		sy = 105;
		g.setClip(sx, sy, 0x11, 0x11);
		g.setColor(0xce5400);
		g.drawRect(sx, sy, 0x10, 0x10);
		if (hasGuide) {
			g.drawImage(tickImage, sx, sy + 2, 0);
			g.setColor(0xffff00);
			// Frame 0x3f (63) wide is 3px margin plus three 20px columns; 44 tall covers two 21px
			// rows plus margin.
			g.setClip(sx - 3, y1 - 3, 0x3f, 44);
			g.drawRect(sx - 3, y1 - 3, 0x3f - 1, 44 - 1);
		}
		// Clip is two character units wide, enough for the two-character label.
		g.setClip(sx + 20, sy - 1, DrawUtil.charUnit << 1, DrawUtil.fontSizeFlag);
		g.setColor(0xffffff);
		g.drawString("锁定", sx + 20, sy - 1, 0);

		// Draw current trade items of partner
		int partX = (GameCanvas.screenWidth >> 1) + selfX2;

		partNode = nextPanel.head;
		for (row = 0; row < 2; row++) {
			for (col = 0; col < 3; col++) {
				sx = partX + 20 * col;
				sy = y1 + 21 * row;				
				g.setClip(sx, sy, 0x10, 0x10);
				g.drawImage(highlightImage, sx, sy, 0);
				if (partNode != null) {
					tmp = partNode;
					RecordData item = (RecordData) tmp.value;
					if (item.kind == 1) {
						DrawUtil.drawWeaponIcon(g, sx + 1, sy + 1, item.count);
					} else {
						DrawUtil.drawEquipIcon(g, sx + 1, sy + 1, item.count);
					}
					partNode = tmp.next;
					if (mode == 3) {
						if (activeTab == row * 3 + col) {
							// 绘制物品简介
							String itemName = "\u3010" + item.title + "\u3011";

							ex = x + 240;
							ey = y2 + DrawUtil.fontSizeFlag;
							g.setClip(x, y2, ex - x, ey - y2);
							g.setColor(0xffffff);
							g.drawString(itemName, x, y2, 0);
							itemDescription = item.text;
						}
					}
				}
				// 绘制当前选中格子
				if (mode == 3) {
					if (activeTab == row * 3 + col) {
						g.setColor(0x00ff00);
						g.setClip(sx, sy, 0x10, 0x10);
						g.drawRect(sx, sy, 0x10 - 1, 0x10 - 1);
					}
				}
			}
		}		
		// Draw lock flag for partner		
		sx = partX;
		sy = 105;
		g.setClip(sx, sy, 0x11, 0x11);
		g.setColor(0xce5400);
		g.drawRect(sx, sy, 0x10, 0x10);
		if (hasNotice) {
			g.drawImage(tickImage, sx, sy + 2, 0);
			g.setColor(0xffff00);
			g.setClip(sx - 3, y1 - 3, 0x3f, 44);
			g.drawRect(sx - 3, y1 - 3, 0x3f - 1, 44 - 1);
		}
		g.setClip(sx + 20, sy - 1, DrawUtil.charUnit << 1, DrawUtil.fontSizeFlag);
		g.setColor(0xffffff);
		g.drawString("锁定", sx + 20, sy - 1, 0);
		
		// All items
		sx = 22;
		y = 135;		
		if (mode == 2) {
			// In mode 2 the grid's sub label supplies the description, replacing any chosen above.
			paintItemGrid(g, sx, y, true, x, y2);
			itemDescription = (String) GameState.descriptionTable.get(getSubLabel());
		} else {
			paintItemGrid(g, sx, y, false, 0, 0);
		}
		// Item Description	
		if (itemDescription != null) {
			g.setColor(0xffffff);
			// Description starts one font height plus 4px below the item name row at y2.
			y2 += DrawUtil.fontSizeFlag + 4;
			y1 = y2;
			ey = 290 - y1;
			int width = 220;
			int th = DrawUtil.fontSizeFlag + 3;

			g.setClip(10, y1, width, ey);
			String[] strs = DrawUtil.wrapText(itemDescription, width);
			// Text that fits in the 290 - y1 band is drawn in place. Otherwise scrollPos offsets
			// every line, dropping by one per paint; when it reaches y1 minus the total text
			// height it restarts at 290.
			if (strs.length * th <= ey) {
				for (int i = 0; i < strs.length; i++) {
					g.drawString(strs[i], 10, y1 + th * i, 0);
				}
			} else {
				// Scrolling text
				for (int i = 0; i < strs.length; i++) {
					g.drawString(strs[i], 10, y1 + th * i + scrollPos, 0);
				}
				// scrollPos is an instance field, so the scroll advances once per repaint and
				// survives between frames.
				if (scrollPos > y1 - strs.length * th) {
					scrollPos--;
				} else {
					scrollPos = 290;
				}
			}
		}
		if (mode == 1) {
			drawItemList(g);
		}
		if (busy) {
			GameCanvas.drawDialog(g, 4);
		}
	}

	private void drawRepairScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Title
		drawTitle(g, "\u4fee \u7406");

		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g, false, 1);

		int row, col, sx, sy;
		String itemDescription = null;

		g.setFont(DrawUtil.smallFont);
		drawFramedBox(g, 3, 35, GameCanvas.screenWidth - 6, 68, cornerImage, 0xce5400, false, 0);
		// Item cell backgrounds
		for (row = 0; row < 3; row++) {
			for (col = 0; col < 10; col++) {
				sx = 22 + 20 * col;
				sy = 35 + 5 + 21 * row;
				g.setClip(sx, sy, 0x10, 0x10);
				g.drawImage(highlightImage, sx, sy, 0);
			}
		}

		drawFramedBox(g, 3, 120, GameCanvas.screenWidth - 6, 100, cornerImage, 0xce5400, false, 0);

		// Draw the listed items
		if (GameState.cameraState != null && GameState.cameraState.size > 0) {
			Node tmp = GameState.cameraState.head;
			RecordData item;
			int i = 0;
			while (tmp != null) {
				item = (RecordData) tmp.value;
				// Index i goes to column i % 10 and row i / 10; i = 13 gives x 82, y 61. Nothing
				// caps i at 30, so a 31st item lands at y 103.
				sx = 22 + i % 10 * 20;
				sy = 35 + 5 + i / 10 * 21;
				// Here kind 3 selects the weapon icon, while the trade screen uses kind 1.
				if (item.kind == 3) {
					DrawUtil.drawWeaponIcon(g, sx + 1, sy + 1, item.count);
				} else {
					DrawUtil.drawEquipIcon(g, sx + 1, sy + 1, item.count);
				}
				tmp = tmp.next;
				
				// Item description
				if (selection[0] == i) {
					g.setColor(0x00ff00);
					g.setClip(sx, sy, 0x10, 0x10);
					g.drawRect(sx, sy, 0x10 - 1, 0x10 - 1);

					g.setClip(3, 120, GameCanvas.screenWidth - 6, 100);
					g.setColor(0xffffff);
					itemDescription = item.title + "   耐久："
							+ item.flag + "/" + item.status;
					g.drawString(itemDescription, 20, 140, 0);
					g.drawString("修理价格: " + item.serial, 20, 145 + DrawUtil.fontSizeFlag, 0);
				}
				i++;				
			}			
		}	
		
		sx = 32;
		sy = 250;
		// avatarLeft and avatarRight start null and must be loaded before this screen paints.
		g.setClip(sx, sy + 2, avatarLeft.getWidth(), avatarLeft.getHeight());
		g.drawImage(avatarLeft, sx, sy + 2, 0);
		g.setClip(sx + 115, sy, avatarRight.getWidth(), avatarRight.getHeight());
		g.drawImage(avatarRight, sx + 115, sy, 0);

		DrawUtil.drawNumber(g, GameState.currentPage, sx + avatarLeft.getWidth() + 4, sy + 1, 2);
		DrawUtil.drawNumber(g, GameState.frameCounter2, sx + 115 + 4 + avatarRight.getWidth(), sy + 1, 2);

		if (mode == 1) {
			GameCanvas.drawDialog(g, 5);
		}
	}

	protected void drawUpdateScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Title
		drawTitle(g, "\u5ba2 \u6237 \u7aef \u66f4 \u65b0");		
		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g, false, 1);

		int x, y;
		String str1 = "有新版本客户端。";
		String str2 = "请按确认键更新。";

		int m;
		m = DrawUtil.largeFont.stringWidth(str1);
		// Both lines share str1's x, so str2 is left-aligned with it rather than centred on its
		// own width.
		x = (GameCanvas.screenWidth - m) >> 1; 
		// Centres two lines, each fontStyleFlag + 5 tall, vertically on screen.
		y = (GameCanvas.screenHeight - ((DrawUtil.fontStyleFlag + 5) << 1)) >> 1; 
		g.setFont(DrawUtil.largeFont);
		g.setColor(0xffffff);
		g.setClip(0, y, GameCanvas.screenWidth, (DrawUtil.fontStyleFlag + 5) << 1);
		g.drawString(str1, x, y, 0);
		g.drawString(str2, x, y + DrawUtil.fontStyleFlag + 5, 0);
	}	
}
