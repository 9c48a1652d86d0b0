package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel {

	/**
	 * This array is static, so every MenuPanel shares it. The same goes for selectedIndex, whose
	 * entry 1 is the highlighted row on every menu drawn here.
	 */
	protected static Widget[] widgets = new Widget[3];
	/**
	 * These images load once when the class initializes and are shared by every instance.
	 */
	protected static Image arrowImage2 = GraphicsUtil.loadImage("/arrow_new.png");
	protected static Image cornerImage = GraphicsUtil.loadImage("/corner_new1.png");
	protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");
	private static Image skkImage = GraphicsUtil.loadImage("/skk.png");
	protected static Image tickImage = GraphicsUtil.loadImage("/tick.png");
	// 各选项的勾选状态
	private boolean[] flags = new boolean[5];
	private byte localIndex7;
	private byte localIndex3;
	private byte localIndex6;
	// 是否打开PK
	private boolean isPKEnabled;
	private byte localIndex5;
	private byte localIndex4;
	private String[] description;
	// 当前选中项索引
	protected static int[] selectedIndex = new int[3];
	private int visibleRows;
	private static int frameMargin = 10;
	private static int frameInset = 5;
	private int anchorX;
	private int anchorY;
	private int anchorIndex;
	private short scrollPos;

	/**
	 * 绘制设置界面
	 */
	private void drawSettingsMenu(Graphics graphics) {
		// 1. 全屏裁剪
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// 2. 标题与背景
		drawTitle(graphics, "设  置");
		fillBackground(graphics, 1);

		// 3. 按钮绘制
		drawButton(graphics, true, 0);
		drawButton(graphics, false, 1);

		// 4. 外框绘制
		drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, cornerImage, 13521920, false, 0);

		// 5. 选项高亮与文本绘制
		int lineHeight = 32, startY = 55;
		// Fonts above 40 get fixed 42-pixel rows. Fonts from 31 to 40 get rows two pixels taller
		// than the font. Otherwise rows are 32. For example, fontSizeFlag 36 gives rows of 38
		// starting at 38, so the fifth box ends at 38 + 4*38 + 32 = 222, inside the frame that
		// ends at 255.
		if (GraphicsUtil.fontSizeFlag > 40) {
			lineHeight = 42;
			startY = 37;
		} else if (GraphicsUtil.fontSizeFlag > 30) {
			lineHeight = GraphicsUtil.fontSizeFlag + 2;
			startY = 38;
		}
		graphics.setFont(GraphicsUtil.smallFont);
		for (int i = 0; i < 5; i++) {
			if (selectedIndex[1] == i) {
				graphics.setColor(0x290202);
				// The highlight box is always at x = 25 and 190 wide, whatever the screen width.
				// Only the text is centered on the screen.
				graphics.fillRect(25, startY + i * lineHeight, 190, lineHeight - 6);
				graphics.setColor(0xFFFF00);
			} else {
				graphics.setColor(0xCE5400);
			}
			graphics.drawRect(25, startY + i * lineHeight, 190, lineHeight - 6);
		}
		// 绘制选项文本（居中）
		graphics.setColor(0xBDBDBD);
		// Only the first option is drawn in grey; the color is set to white before the rest.
		String text0 = "0.资源模式设置";
		int textX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(text0)) >> 1;
		// This centers the text inside a row box of height lineHeight - 6. For example, lineHeight
		// 32 and fontSizeFlag 16 give 5, so the text sits 5 pixels below the row top. A font
		// taller than the box gives a negative offset and the text rises above the box.
		int textY = startY + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1);
		graphics.drawString(text0, textX, textY, 0);

		graphics.setColor(0xFFFFFF);
		String text1 = "1.系统显示设置";
		textX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(text1)) >> 1;
		textY = startY + lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1);
		graphics.drawString(text1, textX, textY, 0);

		String text2 = "2.游戏环境设定";
		textX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(text2)) >> 1;
		textY = startY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1);
		graphics.drawString(text2, textX, textY, 0);

		String text3 = "3.游戏功能设定";
		textX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(text3)) >> 1;
		textY = startY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1);
		graphics.drawString(text3, textX, textY, 0);

		String text4 = "4.网络连接修复";
		textX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(text4)) >> 1;
		textY = startY + 4 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1);
		graphics.drawString(text4, textX, textY, 0);

	}

	/**
	 * 绘制画质选择界面
	 */
	private void drawQualityMenu(Graphics graphics) {
		// 1. 全屏裁剪
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// 2. 标题与背景
		drawTitle(graphics, "资  源  模  式  设  置");
		fillBackground(graphics, 1);

		// 3. 按钮绘制
		drawButton(graphics, true, 0);
		drawButton(graphics, false, 1);

		// 4. 外框绘制
		drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, cornerImage, 0xCE5400, false, 0);

		// 5. 画质选项文本绘制
		int firstTextY = 87, lineHeight = 32, textX = 30;
		if (GraphicsUtil.fontSizeFlag > 40) {
			lineHeight = 42;
			firstTextY = 79;
		} else if (GraphicsUtil.fontSizeFlag > 30) {
			lineHeight = GraphicsUtil.fontSizeFlag + 2;
			firstTextY = GraphicsUtil.fontSizeFlag + 40;
		}
		graphics.setFont(GraphicsUtil.smallFont);

		int stringWidth = GraphicsUtil.smallFont.stringWidth("最佳画质模式");
		if (stringWidth < MainCanvas.screenWidth - 80) {
			// The shift binds looser than the minus, so this is (screenWidth - 20 - stringWidth) /
			// 2. For example, a width of 240 and a label of 72 gives 74. It applies only when the
			// label is narrower than screenWidth - 80; otherwise textX stays 30.
			textX = MainCanvas.screenWidth - 20 - stringWidth >> 1;
		}
		for (int i = 0; i < 3; i++) {
			if (selectedIndex[1] == i) {
				graphics.setColor(0x290202);
				graphics.fillRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
				graphics.setColor(0xFFFF00);
			} else {
				graphics.setColor(0xCE5400);
			}
			graphics.drawRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
			graphics.setColor(0xFFAF00);
			graphics.drawRect(textX - 20, firstTextY + i * lineHeight + 3, 16, 16);
			// This works like a radio choice: only the row equal to localIndex7 gets the tick. The
			// tick is offset 1 pixel right and 2 pixels down from the 16x16 box.
			if (localIndex7 == i) {
				graphics.drawImage(tickImage, textX - 19, firstTextY + i * lineHeight + 5, 0);
			}
		}
		// 绘制画质选项显示信息
		graphics.setColor(0xFFFFFF);
		graphics.drawString("最佳画质模式", textX, firstTextY + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		graphics.drawString("优化画质模式", textX, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		graphics.drawString("最低画质模式", textX, firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
	}

	/**
	 * 绘制显示选项界面
	 */
	private void drawDisplayMenu(Graphics graphics) {
		// 1. 全屏裁剪
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// 2. 标题与背景
		drawTitle(graphics, "系  统  显  示  设  置");
		fillBackground(graphics, 1);

		// 3. 按钮绘制
		drawButton(graphics, true, 0);
		drawButton(graphics, false, 1);

		// 4. 外框绘制
		drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, cornerImage, 13521920, false, 0);

		// 5. 显示设置文本绘制
		int firstTextY = 55, lineHeight = 32, textX = 45;
		if (GraphicsUtil.fontSizeFlag > 40) {
			lineHeight = 42;
			firstTextY = 37;
		} else if (GraphicsUtil.fontSizeFlag > 30) {
			lineHeight = GraphicsUtil.fontSizeFlag + 2;
			firstTextY = 38;
		}
		graphics.setFont(GraphicsUtil.smallFont);
		String longText = "显示其他玩家姓名";
		int stringWidth = GraphicsUtil.smallFont.stringWidth(longText);
		if (stringWidth < MainCanvas.screenWidth - 90) {
			// The shift binds looser than the minus, so this centers the longest label on the
			// screen: (screenWidth - stringWidth) / 2. The checkboxes at textX - 20 move with it.
			textX = MainCanvas.screenWidth - stringWidth >> 1;
		}
		for (int i = 0; i < 5; i++) {
			if (selectedIndex[1] == i) {
				graphics.setColor(0x290202);
				graphics.fillRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
				graphics.setColor(0xFFFF00);
			} else {
				graphics.setColor(0xCE5400);
			}
			graphics.drawRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
			graphics.setColor(0xFFAF00);
			graphics.drawRect(textX - 20, firstTextY + i * lineHeight + 3, 16, 16);
		}
		// The rows tick independently, one flags entry per row, matching the five labels drawn
		// below in the same order.
		if (flags[0]) {
			graphics.drawImage(tickImage, textX - 19, firstTextY + 5, 0);
		}
		if (flags[1]) {
			graphics.drawImage(tickImage, textX - 19, firstTextY + lineHeight + 5, 0);
		}
		if (flags[2]) {
			graphics.drawImage(tickImage, textX - 19, firstTextY + 2 * lineHeight + 5, 0);
		}
		if (flags[3]) {
			graphics.drawImage(tickImage, textX - 19, firstTextY + 3 * lineHeight + 5, 0);
		}
		if (flags[4]) {
			graphics.drawImage(tickImage, textX - 19, firstTextY + 4 * lineHeight + 5, 0);
		}
		// 绘制选项文本
		graphics.setColor(0xFFFFFF);
		graphics.drawString("显示自己姓名", textX, firstTextY + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		graphics.drawString(longText, textX, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		graphics.drawString("显示聊天信息", textX, firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		graphics.drawString("显示小地图", textX, firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		graphics.drawString("显示新手指导", textX, firstTextY + 4 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);

	}

	/**
	 * 绘制环境选择界面
	 */
	private void drawEnvironmentMenu(Graphics graphics) {
		// 1. 全屏裁剪
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// 2. 标题与背景
		drawTitle(graphics, "游  戏  环  境  设  定");
		fillBackground(graphics, 1);

		// 3. 按钮绘制
		drawButton(graphics, true, 0);
		drawButton(graphics, false, 1);

		// 4. 外框绘制
		drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, cornerImage, 13521920, false, 0);

		// 5. 环境设置文本绘制
		int firstTextY = 87, lineHeight = 32, textX = 45;
		if (GraphicsUtil.fontSizeFlag > 40) {
			lineHeight = 42;
			firstTextY = 79;
		} else if (GraphicsUtil.fontSizeFlag > 30) {
			lineHeight = GraphicsUtil.fontSizeFlag + 2;
			firstTextY = GraphicsUtil.fontSizeFlag + 40;
		}
		graphics.setFont(GraphicsUtil.smallFont);
		String longText = "使用2468为方向键";
		int stringWidth = GraphicsUtil.smallFont.stringWidth(longText);
		if (stringWidth < MainCanvas.screenWidth - 90) {
			textX = MainCanvas.screenWidth - stringWidth >> 1;
		}
		for (int i = 0; i < 3; i++) {
			if (selectedIndex[1] == i) {
				graphics.setColor(0x290202);
				graphics.fillRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
				graphics.setColor(0xFFFF00);
			} else {
				graphics.setColor(0xCE5400);
			}
			graphics.drawRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
			graphics.setColor(0xFFAF00);
			graphics.drawRect(textX - 20, firstTextY + i * lineHeight + 3, 16, 16);
		}
		// This screen reads only flags[0..2], the same array the display screen uses for its first
		// three rows.
		if (flags[0]) {
			graphics.drawImage(tickImage, textX - 19, firstTextY + 5, 0);
		}
		if (flags[1]) {
			graphics.drawImage(tickImage, textX - 19, firstTextY + lineHeight + 5, 0);
		}
		if (flags[2]) {
			graphics.drawImage(tickImage, textX - 19, firstTextY + 2 * lineHeight + 5, 0);
		}
		// 绘制选项文本
		graphics.setColor(0xFFFFFF);
		graphics.drawString("音效", textX, firstTextY + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		graphics.drawString("音乐", textX, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		graphics.drawString(longText, textX, firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
	}

	/**
	 * 绘制游戏功能设定界面
	 */
	private void drawFunctionMenu(Graphics graphics) {
		// 1. 全屏裁剪
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// 2. 标题与背景
		drawTitle(graphics, "游  戏  功  能  设  定");
		fillBackground(graphics, 1);

		// 3. 按钮绘制
		drawButton(graphics, true, 0);
		drawButton(graphics, false, 1);

		// 4. 外框绘制
		drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, cornerImage, 13521920, false, 0);

		// 5. 功能设置文本绘制，取值列从最长的标签之后开始
		int firstTextY = 55, lineHeight = 32;
		String longText = "接受赠送物品";
		// The value column starts 5 pixels after the widest label, which begins at x = 30. The
		// width comes from smallFont itself, so it does not depend on the font currently set on
		// graphics.
		int textX = 30 + GraphicsUtil.smallFont.stringWidth(longText) + 5;
		if (GraphicsUtil.fontSizeFlag > 40) {
			lineHeight = 42;
			firstTextY = 37;
		} else if (GraphicsUtil.fontSizeFlag > 30) {
			lineHeight = GraphicsUtil.fontSizeFlag + 2;
			firstTextY = 38;
		}
		graphics.setFont(GraphicsUtil.smallFont);
		for (int i = 0; i < 5; i++) {
			if (selectedIndex[1] == i) {
				graphics.setColor(0x290202);
				graphics.fillRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
				graphics.setColor(0xFFFF00);
			} else {
				graphics.setColor(0xCE5400);
			}
			graphics.drawRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
			// The last row (player count) has no arrows; only its number is drawn.
			if (i != 4) {
				// The arrow is centered in the row box: (lineHeight - 6 - arrow height) / 2 pixels
				// below the row top. The left arrow goes through ImageUtil.drawTransformed; the
				// right one is drawn plain.
				ImageUtil.drawTransformed(graphics, arrowImage2, textX, firstTextY + i * lineHeight + (lineHeight - 6 - arrowImage2.getHeight() >> 1), 4);
				// The right arrow sits three charUnits plus one arrow width plus 6 pixels past
				// textX. That leaves a slot wide enough for a three-character value such as 全接受.
				graphics.drawImage(arrowImage2, textX + GraphicsUtil.charUnit * 3 + arrowImage2.getWidth() + 6, firstTextY + i * lineHeight + (lineHeight - 6 - arrowImage2.getHeight() >> 1), 0);
			}
		}
		// 绘制选项文本
		graphics.setColor(0xFFFFFF);
		graphics.drawString(longText, 30, firstTextY + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		// Values outside 0..3 leave the value slot empty.
		switch (this.localIndex3) {
		case 0:
			graphics.drawString("全接受", textX + arrowImage2.getWidth() + 3, firstTextY + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 1:
			graphics.drawString("仅好友", textX + arrowImage2.getWidth() + 3, firstTextY + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 2:
			graphics.drawString("仅队友", textX + arrowImage2.getWidth() + 3, firstTextY + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 3:
			graphics.drawString("全不接", textX + arrowImage2.getWidth() + 3, firstTextY + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		}
		graphics.drawString("接受组队邀请", 30, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		switch (this.localIndex6) {
		case 0:
			graphics.drawString("全接受", textX + arrowImage2.getWidth() + 3, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 1:
			graphics.drawString("仅好友", textX + arrowImage2.getWidth() + 3, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 2:
			graphics.drawString("全不接", textX + arrowImage2.getWidth() + 3, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		}
		graphics.drawString("PK开关", 30, firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		if (this.isPKEnabled) {
			// Two-character values are pushed right by half a charUnit so they sit centered in the
			// three-character slot between the arrows.
			graphics.drawString("开启", textX + 3 + arrowImage2.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		} else {
			graphics.drawString("关闭", textX + 3 + arrowImage2.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		}
		graphics.drawString("文字滚动速度", 30, firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		// Only 1..6 have labels; 0 or anything larger leaves the slot empty.
		switch (this.localIndex5) {
		case 1:
			graphics.drawString("最慢", textX + 3 + arrowImage2.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 2:
			graphics.drawString("缓慢", textX + 3 + arrowImage2.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 3:
			graphics.drawString("普通", textX + 3 + arrowImage2.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 4:
			graphics.drawString("稍快", textX + 3 + arrowImage2.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 5:
			graphics.drawString("快速", textX + 3 + arrowImage2.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
			break;
		case 6:
			graphics.drawString("最快", textX + 3 + arrowImage2.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		}
		graphics.drawString("显示玩家数目", 30, firstTextY + 4 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
		// The count is printed as a plain number with no range check.
		graphics.drawString(String.valueOf(this.localIndex4), textX + 3 + arrowImage2.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 4 * lineHeight + ((lineHeight - 6 - GraphicsUtil.fontSizeFlag) >> 1), 0);
	}

	/**
	 * 绘制指南界面
	 */
	private void drawGuideScreen(Graphics graphics) {
		// 1. 全屏裁剪
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// 2. 标题与背景
		drawTitle(graphics, "指  路");
		fillBackground(graphics, 1);

		// 3. 按钮绘制
		drawButton(graphics, true, 0);
		drawButton(graphics, false, 1);

		// 4. 字体设置
		graphics.setFont(GraphicsUtil.smallFont);

		// 5. 外框绘制
		drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 255, cornerImage, 13521920, false, 0);

		// 6. 描述文本绘制（超出可见行数时滚动）
		graphics.setColor(0xFFFFFF);
		int clipY = 40, clipW = 220, clipH = 240;
		graphics.setClip(10, clipY, clipW, clipH);
		// With no description, only the frame, title and buttons are drawn.
		if (description != null) {
			// Text that fits in visibleRows is drawn still, with a 3-pixel gap between lines.
			// Longer text scrolls from scrollPos instead.
			if (visibleRows >= description.length) {
				for (int i = 0; i < description.length; i++) {
					// Each still line gets its own clip one font height tall, so a line cannot
					// bleed into the next.
					graphics.setClip(10, clipY + i * (GraphicsUtil.fontSizeFlag + 3), clipW, GraphicsUtil.fontSizeFlag);
					GraphicsUtil.drawFormattedString(graphics, -1, description[i], 10, clipY + i * (GraphicsUtil.fontSizeFlag + 3));
				}
			} else {
				for (int i = 0; i < description.length; i++) {
					// Scrolling lines are spaced by the font height alone, without the 3-pixel gap
					// used for still text.
					GraphicsUtil.drawFormattedString(graphics, -1, description[i], 10, scrollPos + i * GraphicsUtil.fontSizeFlag);
				}
				// This moves one pixel per draw call, so the scroll speed follows the repaint
				// rate.
				scrollPos = (short) (scrollPos - 1);
				// The text restarts once it has scrolled fully above the clip top. For example, 10
				// lines with fontSizeFlag 16 restart below 40 - 10*19 = -150. The value 285 lies
				// just past the clip bottom (40 + 240 = 280), so the text re-enters from below.
				if (scrollPos < clipY - description.length * (GraphicsUtil.fontSizeFlag + 3)) {
					scrollPos = 285;
				}
			}
		}

		// The line clips above narrowed the clip, so it is reset to full screen for whatever draws
		// after this screen.
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * 绘制公告界面
	 */
	private void drawNoticeScreen(Graphics graphics) {
		// 1. 全屏裁剪
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// 2. 标题与背景
		drawTitle(graphics, "公  告");
		fillBackground(graphics, 1);

		// 3. 按钮绘制
		drawButton(graphics, true, 0);
		drawButton(graphics, false, 1);

		// 4. 字体设置
		graphics.setFont(GraphicsUtil.smallFont);

		// 5. 外框绘制
		drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 255, cornerImage, 13521920, false, 0);

		// 6. 描述文本绘制（超出可见行数时滚动）
		graphics.setColor(0xFFFFFF);
		int clipY = 40, clipW = 220, clipH = 240;
		graphics.setClip(10, clipY, clipW, clipH);
		if (description != null) {
			if (visibleRows >= description.length) {
				for (int i = 0; i < description.length; i++) {
					GraphicsUtil.drawFormattedString(graphics, -1, description[i], 10, clipY + i * (GraphicsUtil.fontSizeFlag + 3));
				}
			} else {
				for (int i = 0; i < description.length; i++) {
					GraphicsUtil.drawFormattedString(graphics, -1, description[i], 10, scrollPos + i * GraphicsUtil.fontSizeFlag);
				}
				scrollPos = (short) (scrollPos - 1);
				// This uses the same wrap rule as the guide screen: restart at 285, just below the
				// clip bottom, after the last line has left the top.
				if (scrollPos < clipY - description.length * (GraphicsUtil.fontSizeFlag + 3)) {
					scrollPos = 285;
				}
			}
		}

		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

}
