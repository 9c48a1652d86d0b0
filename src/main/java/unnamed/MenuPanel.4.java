package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel {
    /**
     * menus, tabIcons, slotIds and itemLabels run in parallel, one entry per tab, indexed by
     * selection[0].
     */
    protected static AnimSprite[] menus = new AnimSprite[3];
    protected static Image[] tabIcons = new Image[3];
    protected static int[] slotIds = new int[3];
    protected static String[] itemLabels = new String[3];

    protected static int currentTab;
    protected static Image highlightImage = null;
    protected static Image addMinusImage = null;
    protected static Image arrowImage = null;
    protected static Image arrowImage2 = GraphicsUtil.loadImage("/arrow_new.png");
    private static Image worldFrameImage = GraphicsUtil.loadImage("/worldSelectFrame.png"); // world select frame image
    private static Image cachedImage = null;
    protected static Image titleBarImage = GraphicsUtil.loadImage("/title_bar_new.png"); // title bar image
    protected static Image cornerImage = GraphicsUtil.loadImage("/corner_new1.png");
    protected static Image cornerAltImage = GraphicsUtil.loadImage("/corner_new2.png");
    protected static Image cornerDarkImage = GraphicsUtil.loadImage("/corner_new3.png");
    protected static Image messageCornerImage = GraphicsUtil.loadImage("/corner_new3_message.png"); // message box corner image
    protected static Image backImage = null;
    protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");
    protected static Image buttonImage = GraphicsUtil.loadImage("/button_new.png"); // button image
    private static Image bagImage = GraphicsUtil.loadImage("/bag.png"); // bag icon image
    static Image avatarRight = null;
    private static Image skkImage = GraphicsUtil.loadImage("/skk.png");
    protected static Image tickImage = GraphicsUtil.loadImage("/tick.png"); // tick image
    protected static Image badgeImage = null;
    protected static Image arrowImage3 = null;
    protected static String[] labels;

    protected static boolean paused;
    protected static boolean comboEnabled;

    private static int cameraX;
    private static int cameraY;
    private static int contentX;
    private static int contentY;
    private static int listX;              // list origin x
    private static int listY;              // list origin y
    private static int lineHeight;         // line spacing

    private String[] titles;     // header labels
    private String[] descriptionLines;     // description lines
    private int scrollOffset;      // scroll offset

    private String[] armorNames;
    private String[] buttonLabels;  // button labels
    private String[] messageLines;  // message lines
    /**
     * Index 0 is the tab for the three per-tab arrays, index 1 the item-list row, and index 2 the
     * sub-list or message row.
     */
    protected static int[] selection = new int[3];        // cursor indices per page
    /**
     * Index 1 scrolls the item list and index 2 the description and message lists.
     */
    private int[] pageStart = new int[3];       // scroll positions per page
    protected static Image headerImage;    // header image
    protected static boolean compactMode;
    private int visibleRows;       // rows per screen
    protected int commandType;

    protected static boolean isListMode;
    /**
     * Shared by the marquee in drawListBox and the line timer in drawScrollingLines.
     */
    private static int scrollOffset2;
    protected int mode;

    /**
     * Framed boxes start padding*2 left of and padding2*2 above the list origin.
     */
    protected static int padding = 3;   // horizontal inset
    protected static int padding2 = 5;   // vertical inset

    protected boolean canOpenMenu;
    private static int frameMargin = 10;
    private static int frameInset = 5;

    private int anchorX;
    private int anchorY;
    private int anchorIndex;

    // paints the panel for the current command type

    protected final void paintByState(Graphics g) {
        // Every exception while painting is logged and swallowed, so a failed branch leaves a
        // partly drawn frame instead of stopping the paint loop. Types 6 and 12, and any type not
        // listed, draw nothing.
        try {
            if (commandType == 0) {
                drawItemList(g);
                if (isListMode) {
                    drawSubList(g);
                }
            } else if (commandType == 1) {
                drawTitle(g);
            } else if (commandType == 2) {
                if (paused || BattleController.busy) {
                    drawTaskList(g);
                } else if (comboEnabled) {
                    paintViewPanel(g);
                }
            } else if (commandType == 54) {
                g.setColor(0);
                // Width leaves a cameraX margin on both sides. Height works out to 7*lineHeight+4,
                // for example 88 with lineHeight 12.
                drawListBox(g, MainCanvas.screenWidth - cameraX - cameraX, (lineHeight << 3) + 6 - lineHeight - 2);
                if (mode == 1) {
                    drawItemList(g);
                }
                GraphicsUtil.drawShadowString(g, 0x0ffaf884, 0, titles[0], contentX, cameraY - 3);
            } else if (commandType == 3) {
                // Only rows pageStart[2] up to pageStart[2]+visibleRows are drawn. The first text
                // row sits two line heights below the title area.
                int rows = pageStart[2] + visibleRows;
               
                drawFrame(cameraX, cameraY + 3, MainCanvas.screenWidth - 2,
                        MainCanvas.screenHeight - 6, frameImage, 0x00be6e54, false, g);
                if (descriptionLines != null) {
                    int total = descriptionLines.length;
                    int width = GraphicsUtil.smallFont.stringWidth(titles[0]);
                    // The title is centred within screenWidth-10.
                    int x = ((MainCanvas.screenWidth - 10) - width) >> 1;
                    GraphicsUtil.drawShadowString(g, 0x0ffaf884, 0, titles[0], cameraX + x, cameraY + 8);
                    
                    int line = 2;
                    for (int i = pageStart[2]; i < rows && i < total; i++) {
                        GraphicsUtil.drawShadowString(g, 0x0ffaf884, 0, descriptionLines[i]
                                , cameraX + 6, 
                                cameraY - 2 + lineHeight * line++
                        );
                    }
                   
                }
            } else if (commandType == 4) {
                drawOptionList(g);
            } else if (commandType == 5) {
                drawEquipment(g);
            } else if (commandType == 6) {
            } else if (commandType == 7) {
                paintTradePanel(g);
            } else if (commandType == 8) {
                paintChatPanel(g);
            } else if (commandType == 12) {
                
               
            } else if (commandType == 9) {
               
                paintServerSelect(g);
            } else if (commandType == 10) {
                
                paintRoleSelect(g);
            } else if (commandType == 11) {
                
                paintInventory(g);
            } else if (commandType == 13) {
              
                drawSkillPanel(g);
            } else if (commandType == 14) {
                drawCharacterScreen(g);
            } else if (commandType == 15) {
                
                drawTaskList2(g);
            } else if (commandType == 16) {
                
               
                // selection[0] must be 0..2; it picks one entry from each per-tab array and entry
                // 6..8 of menuItems.
                drawCharacterPanelAt(g, 0x00efcdb9,
                        slotIds[selection[0]], 0x00170607, menus[selection[0]],
                        tabIcons[selection[0]], itemLabels[selection[0]], MainCanvas.menuItems[6 + selection[0]]);
               
            } else if (commandType == 17) {
                
                byte unit = GraphicsUtil.charUnit;
                // Box width is 9*charUnit: with charUnit 6 it is 54 pixels and each cell is 18.
                int width = unit + (unit << 3);

                int total = armorNames.length;
                int height = lineHeight * 3 + 4;
                drawFramedBox(g, contentX, contentY - lineHeight, width, lineHeight + height, cornerAltImage, 0x00ce5400, true, 0x00290202);
                g.setColor(0x00ce5400);
                g.drawLine(contentX, contentY, contentX + width, contentY);
                int x1 = contentX + (width - GraphicsUtil.smallFont.stringWidth(titles[0]) >> 1);
                GraphicsUtil.drawShadowString(g, 0x0ffaf884, 0, titles[0], x1, contentY - lineHeight);
                g.setColor(0x00ffffff);
                g.setClip(contentX, contentY, width, height);
                int cell = GraphicsUtil.charUnit + GraphicsUtil.charUnit + GraphicsUtil.charUnit;

                int sx =  contentX + 3;
                int row = 1;
                int sy =  contentY + 2;
                // Three-column grid of cell width 3*charUnit, starting at entry 1, so entry 0 is
                // never drawn here. If there are fewer than two entries, nothing is drawn.
                while (row < total) {
                    int cx = contentX + 3;
                    for (int col = 0; col < 3 && row < total; col++, row++) {
                        g.drawString(armorNames[row], cx, sy, 0);
                        cx += cell;
                    }
                    sy += lineHeight;
                }
            } else if (commandType == 18) {
                drawGuide(g);

                if (mode == 1) {
                    drawItemList(g);
                }
            } else if (commandType == 19) {
                
                drawTaskGuide(g);
            } else if (commandType == 20) {
                
                if (canOpenMenu) {
                    drawTaskDetail(g);
                } else {
                    drawRewards(g);
                }
            } else if (commandType == 21) {
                drawMap(g);
            } else if (commandType == 22) {
                drawDescriptionList(g);
            } else if (commandType == 24) {
                drawSettingsMenu(g);
            } else if (commandType == 25) {
                drawQualityMenu(g);
            } else if (commandType == 26) {
                drawDisplayMenu(g);
            } else if (commandType == 27) {
                drawEnvironmentMenu(g);
            } else if (commandType == 28) {
                drawFunctionMenu(g);
            } else if (commandType == 31) {
                drawGuideScreen(g);
            } else if (commandType == 32) {
                drawNoticeScreen(g);
            } else if (commandType == 33) {
                drawTargetList(g);
            } else if (commandType == 34) {
                drawActivityMenu(g);
            } else if (commandType == 35) {
                drawCombatMenu(g);
            } else if (commandType == 36) {
                drawGuildMenu(g);
            } else if (commandType == 37) {
                drawEquipMenu(g);
            } else if (commandType == 38) {
                drawMiscMenu(g);
            } else if (commandType == 41) {
                drawCombatHelp(g);
            } else if (commandType == 44) {
                drawMiscHelp(g);
            } else if (commandType == 50) {
                drawShopMenu(g);
            } else if (commandType == 51) {
                drawInfoPanel(g);
            } else if (commandType == 52) {
                drawNotice(g);
            } else if (commandType == 53) {
                drawTaskListPanel(g);
            } else if (commandType == 55) {
                drawLoadingScreen(g);
            } else if (commandType == 56) {
                drawReturnScreen(g);
            } else if (commandType == 57) {
                drawReceivedMail(g);
            } else if (commandType == 58) {
                drawInsertItem(g);
            } else if (commandType == 59) {
                drawMailList(g);
            } else if (commandType == 60) {
                drawUpdateScreen(g);
            }
        } catch (Exception ex) {
            Logger.log(" pex=" + ex.toString());
            ex.printStackTrace();
        }
    }


    // fill one row highlight

    private void fillBar(Graphics g, int x, int y, int width) {
        g.setColor(0x0019325D);
        g.fillRect(x, y, width, lineHeight);
    }

    // scrolling text when wider than screen
    protected void drawScrollingText(int y, String text, int speed, Graphics g) {
        // hintTimer is a shared static that only goes down. Each call with wide text moves it
        // (speed+1)*2 pixels, for example 4 at speed 1. Several wide lines in one frame therefore
        // move it several times.
        int offsetX = MainCanvas.screenWidth + BattleController.hintTimer;
        int width = GraphicsUtil.smallFont.stringWidth(text);
        if (width >= MainCanvas.screenWidth) {
            if (offsetX > -width) {
                g.setColor(0x00ffffff);
                GraphicsUtil.drawFormattedString(g, 0x00ffffff, text, offsetX, y);
                BattleController.hintTimer -= (speed + 1) << 1;
            } else {
                // Once the text is fully off the left edge, restart it at the right screen edge.
                BattleController.hintTimer = 0;
            }
        } else {
            g.setColor(0x00ffffff);
            GraphicsUtil.drawFormattedString(g, 0x00ffffff, text, (MainCanvas.screenWidth - width) >> 1, y);
        }
    }

    // draw the list box with optional header image and scroll markers
    protected void drawListBox(Graphics g, int width, int height) {
        int visibleCount = 0;
        int totalCount = 0;
        int y = listY + 3;
        int headerHeight = 0;
        if (compactMode) {
            if (headerImage != null) {
                 headerHeight = headerImage.getHeight(); 
                y += headerHeight;
                int x = (width - headerImage.getWidth()) >> 1;
                // centre the header image vertically within 37 pixels
                int imgY = listY + ((37 - headerHeight) >> 1);
                g.drawImage(headerImage, listX + x, imgY, 0);
                y += 6; // padding after header
            }
        }
        g.setClip(listX, listY, width, height);
        
        // Types 15, 8 and 54 skip description lines and fall through to messageLines only when
        // descriptionLines is null.
        if (descriptionLines != null && commandType != 15 && commandType != 8 && 
        		commandType != 54) {
        	
            int endIndex = pageStart[2] + visibleRows;
            
            // For these two types the frame is sized for all lines, not just the visible page.
            if (commandType == 2 || commandType == 14) {
            	totalCount = descriptionLines.length;
                drawFramedBox(g, listX-padding*2, y-padding2*2, width + padding*2,
                        lineHeight * totalCount + padding2*4, cornerAltImage, 0x00ce5400, true, 0x00290202);
             
                g.setColor(0x00ffffff);
                 for (int i = pageStart[2]; i < endIndex && i < totalCount; i++) {
                     GraphicsUtil.drawFormattedString(g, 0x00ffffff, descriptionLines[i], listX, y);
                     y += lineHeight;
                 }
            	
            } else {
                drawScrollingLines(g, listX, y, width, height - headerHeight);
            }
        } else if (messageLines != null) {
            int endIndex = pageStart[2] + visibleRows;
            totalCount = messageLines.length;
            if (commandType != 15 && commandType != 8) {
                drawFramedBox(g, listX-padding*2, y-padding2*2, width + padding*2,
                        lineHeight * totalCount + padding2*4, cornerAltImage, 0x00ce5400, true, 0x00290202);
            }
            for (int i = pageStart[2]; i < endIndex && i < totalCount; i++) {
                // A null entry ends the list. This return also skips the scroll markers and the
                // clip resets below, so the row clip stays in place.
                if (messageLines[i] == null) {
                    return;
                }
                if (selection[2] == i) {
                    int textWidth = GraphicsUtil.smallFont.stringWidth(messageLines[i]);
                    
                    int offset = 0;
                   
                    if (textWidth > width) {
                        // Marquee for the selected row. The offset grows by 2*scrollStep+1 pixels
                        // per paint. Once the text has moved fully past the left edge, the counter
                        // is set negative so the text comes back in from the right. With
                        // scrollStep 1 and width 90 the counter becomes -30, which is an offset of
                        // -90.
                        scrollOffset2++;
                        offset = scrollOffset2 * ((BattleController.scrollStep << 1) + 1);
                        if (textWidth < offset) {
                            scrollOffset2 = -(width / ((BattleController.scrollStep << 1) + 1));
                        }
                    }
                    
                    // The highlight bar is drawn for the selected row only when mode is not 0.
                    if (mode != 0) {
                        fillBar(g, listX + 1, y, width - 2);
                    }
                    g.setClip(listX + padding, y - padding2*2, width - padding*2, 
                    		lineHeight * totalCount + padding2*4);
                    g.setColor(0x00d1f6ff);
                    GraphicsUtil.drawFormattedString(g, 0x00d1f6ff, messageLines[i], listX + padding - offset, y);
                 
                } else {
                	g.setClip(listX + padding, y - padding2*2, width - padding*2, 
                    		lineHeight * totalCount + padding2*4);
                    g.setColor(0x00ffffff);
                    GraphicsUtil.drawFormattedString(g, 0x00ffffff, messageLines[i], listX + padding, y);
                   
                }
                
                y += lineHeight;
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        // totalCount stays 0 in the scrolling-lines branch, so markers appear only for types 2, 14
        // and the message list.
        if (totalCount > visibleRows) {
            if (pageStart[2] + visibleRows < totalCount) {
                GraphicsUtil.drawMarker(g, 2, listX + (width >> 1) - 4, listY + height - 24);
            }
            if (pageStart[2] > 0) {
                GraphicsUtil.drawMarker(g, 3, listX + (width >> 1) - 4, listY - 2);
            }
        }
        
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    // helper: horizontal or vertical line

    protected static void drawLine(int x, int y, int length, boolean vertical, int color, Graphics g) {
        g.setColor(color);
        if (vertical) {
            g.drawLine(x, y, x, y + length);
        } else {
            g.drawLine(x, y, x + length, y);
        }
    }
    // draw a frame with image corners

    public static void drawFrame(int x, int y, int width, int height, Image image, int color, boolean fill, Graphics g) {
        // The fill colour is fixed; color only affects the edge lines.
        if (fill) {
            g.setColor(14, 56, 50);
            g.setClip(x, y, width, height);
            g.fillRect(x, y, width, height);
        }
        int borderSize = image.getWidth();
        int cornerHeight = image.getHeight();
        // One corner image is reused for all four corners: drawn untransformed at bottom left and
        // through paintTransformed modes 1, 2 and 3 for the rest.
        BattleController.paintTransformed(g, image, x, y, 1);
        g.drawImage(image, x, y + height - cornerHeight, 0);
        BattleController.paintTransformed(g, image, x + width - borderSize, y, 2);
        BattleController.paintTransformed(g, image, x + width - borderSize, y + height - cornerHeight, 3);
        // The clip is widened by one pixel so the edges drawn at width-1 and height-1 are not cut
        // off.
        g.setClip(x - 1, y - 1, width + 2, height + 2);
        drawLine(x + borderSize, y, width - borderSize * 2, false, color, g);
        drawLine(x + borderSize, y + height - 1, width - borderSize * 2, false, color, g);
        drawLine(x, y + borderSize, height - cornerHeight * 2, true, color, g);
        drawLine(x + width - 1, y + cornerHeight, height - cornerHeight * 2, true, color, g);
        // Ends with a full-screen clip, so any clip the caller had set is lost.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    // draw a small icon or arrow

    protected static void drawArrowIcon(Graphics g, int x, int y, int type, int direction) {
        if (type == 3) {
            if (direction == 0) {
                g.setClip(x, y, 18, 18);
                g.drawImage(bagImage, x, y, 0);
            } else {
                // Loaded on first use and then kept.
                if (cachedImage == null) {
                    cachedImage = GraphicsUtil.loadImage("/ui3.png");
                }
                g.setClip(x, y, 16, 16);
                // The 16x16 clip shows the sheet region that starts 18 pixels in.
                g.drawImage(cachedImage, x - 18, y, 0);
            }
        } else if (type == 4) {
        } else if (type == 1) {
        } else if (type == 2) {
            g.setClip(x, y, 8, 8);
            if (arrowImage == null) {
                arrowImage = GraphicsUtil.loadImage("/arrow.png");
            }
            // arrow.png is a strip of 8x8 frames; direction picks the frame, for example 2 shifts
            // the strip 16 pixels left.
            g.drawImage(arrowImage, x - (direction << 3), y, 0);
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    // resolve faction by name and gender

    protected static String resolveFaction(String name, String faction) {
        // Both branches map the same six names identically, so the result depends only on name.
        // faction must not be null. Any other name returns the fallback string.
        if (faction.equals("男性")) {
            if (name.equals("少林")) {
                return "正派";
            }
            if (name.equals("武当")) {
                return "正派";
            }
            if (name.equals("全真")) {
                return "正派";
            }
            if (name.equals("明教")) {
                return "魔教";
            }
            if (name.equals("白莲")) {
                return "魔教";
            }
            if (name.equals("逍遥")) {
                return "魔教";
            }
        } else {
            if (name.equals("少林")) {
                return "正派";
            }
            if (name.equals("武当")) {
                return "正派";
            }
            if (name.equals("全真")) {
                return "正派";
            }
            if (name.equals("明教")) {
                return "魔教";
            }
            if (name.equals("白莲")) {
                return "魔教";
            }
            if (name.equals("逍遥")) {
                return "魔教";
            }
        }
        return "阵营有误";
    }

    private void drawTitle(Graphics g) {
        int width = GraphicsUtil.smallFont.stringWidth(titles[selection[0]]);
        int x = (MainCanvas.screenWidth - width) >> 1;
        // Raised by half of fontSizeFlag so the title sits above cameraY.
        GraphicsUtil.drawShadowString(g, 0x00ffffff, 0, titles[selection[0]], cameraX + x, cameraY - (GraphicsUtil.fontSizeFlag >> 1));
    }

    private void drawItemList(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (armorNames != null) {
            int endIndex = pageStart[1] + visibleRows;
            int totalCount = armorNames.length;
            if (endIndex > totalCount) {
                endIndex = totalCount;
            }
            int maxWidth = 0;
            // The width is measured over all entries, not just the visible page, so the box keeps
            // its size while scrolling.
            for (int i = 0; i < totalCount; i++) {
                int width = GraphicsUtil.smallFont.stringWidth(armorNames[i]);
                maxWidth = maxWidth > width ? maxWidth : width;
            }

            int startX = 0;
            int boxWidth = maxWidth + 6;
            int x = contentX + 3;
                
            // In this screen state the list is pinned to a fixed spot. The static contentY keeps
            // the value 200 for every later panel.
            if (BattleController.screenState == 23) {
                x = 105;
                contentY = 200;
            }
            
            if (totalCount > visibleRows) {
            	if (commandType == 0) {
            		// command 0 lays the entries out in two columns
            		endIndex = (totalCount >> 1) + (totalCount & 1);
            		drawFramedBox(g, x-3, contentY-5, boxWidth+boxWidth, lineHeight * endIndex + 10, cornerAltImage, 0x00ce5400, true, 0x00290202);
            	} else {
            		drawFramedBox(g, x-3, contentY-5, boxWidth, lineHeight * visibleRows + 10, cornerAltImage, 0x00ce5400, true, 0x00290202);
            	}
            } else {
            	drawFramedBox(g, x-3, contentY-6, boxWidth, lineHeight * totalCount + 12, cornerAltImage, 0x00ce5400, true, 0x00290202);
            }

            if (commandType == 0) {
	            for (int i = 0; i < totalCount; startX += lineHeight, i++) {
	                // Start the second column one box width to the right, back at the top row.
	                if (i == endIndex) {
	                    x = contentX + 3 + boxWidth;
	                    startX = 0;
	                }
	                if (selection[1] == i) {
	                    GraphicsUtil.drawShadowString(g, 0x00ffd200, 0, armorNames[i], x, contentY + startX);
	                } else {
	                    GraphicsUtil.drawShadowString(g, 0x00ffffff, 0, armorNames[i], x, contentY + startX);
	                }
	            }
            } else {
            	// Non-command-0 lists show one page from pageStart[1], each entry centred in the
            	// box.
            	for (int i = pageStart[1]; i < endIndex; startX += lineHeight, i++) {
                    if (selection[1] == i) {
                        GraphicsUtil.drawShadowString(g, 0x00ffd200, 0, armorNames[i], 
                        		x + ((boxWidth - GraphicsUtil.smallFont.stringWidth(armorNames[i])) >> 1) - padding, contentY + startX);
                    } else {
                        GraphicsUtil.drawShadowString(g, 0x00ffffff, 0, armorNames[i], 
                        		x + ((boxWidth - GraphicsUtil.smallFont.stringWidth(armorNames[i])) >> 1) - padding, contentY + startX);
                    }
                }
            	if (pageStart[1] + visibleRows < armorNames.length) {
                    GraphicsUtil.drawMarker(g, 2, contentX + boxWidth - 8, contentY + startX - 10);
                }
                if (pageStart[1] > 0) {
                    GraphicsUtil.drawMarker(g, 3, contentX + boxWidth - 8, contentY + 2);
                }
            }
        }
    }

    private void drawSubList(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int totalCount = buttonLabels.length;
        int maxWidth = 0;
        for (int i = 0; i < totalCount; i++) {
            int width = GraphicsUtil.smallFont.stringWidth(buttonLabels[i]);
            maxWidth = maxWidth > width ? maxWidth : width;
        }

        int startX = 0;
        int boxWidth = maxWidth + 6;
        int x = contentX + 3;
        int y = contentY;
        switch (BattleController.subState){
        case 61:
        		x = contentX + 60;
        		break;
        case 67:
        		x = contentX + 60;
        		y = contentY + lineHeight*6;
        		break;
        case 68:
    			// In this state the box is right-aligned using the width of the first label only.
    			x = MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(buttonLabels[0]) - 10;
        		y = contentY + lineHeight*7;
        		break;
        case 69:
        		x = contentX + 60;
        		y = contentY + lineHeight*8;
        		break;
        }
        drawFramedBox(g, x-3, y-5, boxWidth, lineHeight * totalCount + 10, cornerAltImage, 0x00ce5400, true, 0x00290202);

        for (int i = 0; i < totalCount; startX += lineHeight, i++) {
            if (selection[2] == i) {
                GraphicsUtil.drawShadowString(g, 0x00ffd200, 0, buttonLabels[i], x, y + startX);
            } else {
                GraphicsUtil.drawShadowString(g, 0x00ffffff, 0, buttonLabels[i], x, y + startX);
            }
        }
    }
    
    protected void drawScrollingLines(Graphics g, int x, int y, int width, int height) {
        if (descriptionLines == null) {
            return;
        }
        x += 3;
        int totalCount = descriptionLines.length;
        g.setClip(x, y, width, height);
        int visible = visibleRows;
        int shift = 0;
        // These types take their row count from the given height; lineHeight must not be zero.
        // Height 100 with lineHeight 12 gives 8 rows.
        if (commandType == 5 || commandType == 7 || commandType == 13 || commandType == 15) {
            visible = height / lineHeight;
        }
        if (totalCount > visible) {
            // The counter wraps through 0..31, so the list advances one line every 32 paints. It
            // is shared with the marquee in drawListBox, and the mask also turns a negative value
            // left there back into this range.
            scrollOffset2 = ++scrollOffset2 & 0x1f;
            if (scrollOffset2 > 20) {
                shift = scrollOffset2 - 18;
            }
            // On the last count, scroll one line, or return to the top once the last line is
            // already visible.
            if (scrollOffset2 == 31) {
                if (scrollOffset + visible < totalCount) {
                    scrollOffset++;
                } else {
                    scrollOffset = 0;
                }
                shift = 0;
                scrollOffset2 = shift;
            }
        } else {
            scrollOffset = 0;
        }
        int endIndex = visible + scrollOffset;
        g.setColor(0x00ffffff);
        
        for (int i = scrollOffset; i < endIndex && i < totalCount; i++) {
            drawScrollingText(y, descriptionLines[i], 1, g);
            y += lineHeight;
        }
    }

    private static void doNothing() {
    }

    private void resetState() {
        doNothing();
    }
}
