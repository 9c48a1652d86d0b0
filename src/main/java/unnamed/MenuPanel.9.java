package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel {

    // === Panel arrays ===
    protected static Sprite[] menus = new Sprite[3];
    protected static int[] slotIds = new int[3];

    // === UI images ===
    protected static Image figureImage = null;
    protected static Image equipmentBoxImage = null;
    protected static Image highlightImage = null;
    protected static Image arrowImage2 = GraphicsUtil.loadImage("/arrow_new.png");
    protected static Image titleBarImage = GraphicsUtil.loadImage("/title_bar_new.png");
    protected static Image cornerImage = GraphicsUtil.loadImage("/corner_new1.png");
    protected static Image messageCornerImage = GraphicsUtil.loadImage("/corner_new3_message.png");
    protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");

    // === Shop/inventory state ===
    protected static int[] itemCodes = new int[4];
    protected static String[] labels;
    private static int listX;
    private static int listY;
    private static int lineHeight ;

    private int[] itemIds ;
    private String[] titles;
    private String[] descriptionLines;
    private String[] messageLines;
    protected String[] keys;
    protected static int[] selection = new int[3];
    protected static byte selectedSlot = 0;

    // === Pagination ===
    private int[] pageStart = new int[3];

    // === Layout ===
    protected static Image headerImage;
    protected static boolean compactMode;
    private int visibleRows;

    // Command type, selects how the list text is drawn
    protected int commandType;

    private static int scrollOffset2 = 0;

    protected int mode;
    protected int subMode;

    // Padding
    protected static int padding = 3;
    protected static int padding2 = 5;

    // Computed layout dimensions
    protected static int titleHeight;
    protected static int bottomBarHeight;
    
    static{
    	// titleBarImage is declared above this block, so it is already loaded when this block
    	// runs.
    	titleHeight = MenuPanel.titleBarImage.getHeight();
    	bottomBarHeight = MenuPanel.buttonImage.getHeight() >> 1;
    }

    // Scroll position of text that does not fit its box
    private short scrollPos = 0;

    // === ITEM PANEL SYSTEM ===
    private String[] extraLines = null;
    protected static String[] hintKeys = new String[4];
    protected static String[] hintValues = new String[4];

    // Equipment codes per slot
    protected static int[] equipCodes = new int[4];
    
    private static Image bagImage = GraphicsUtil.loadImage("/bag.png");
    
    static Image avatarRight = null;
    static Image avatarLeft = null;

    // === DRAW: Item List with Scrolling ===
    protected void paintItemList(Graphics g)
    {
    	 int firstLine = 0;
         
    	 int lines = 0;
         int headerHeight = 0;
         int scrollY = listY;
        
         int listW = MainCanvas.screenWidth - MenuPanel.padding * 2;
         int listH = MainCanvas.screenHeight - MenuPanel.padding2 * 2 - titleHeight - bottomBarHeight;
      
        g.setColor(0x000000);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(g, this.titles[0]);
        this.fillBackground(g, 1);
       drawButton(g, true, 0);
       drawButton(g, false, 1);
        g.setFont(GraphicsUtil.smallFont);
        
        if (this.compactMode && this.headerImage != null)
        {
        	headerHeight = headerImage.getHeight();
            // The list starts below the header image, and the list height drawn is reduced by the
            // same amount.
            scrollY += headerHeight;
            g.setClip(0, 0, 240, 320);
            
            // The shift binds after the subtraction, so the header is centred in the list width
            // and in a 37-pixel band.
            g.drawImage(this.headerImage, listX + (listW - headerImage.getWidth() >> 1), listY + (37 - headerHeight >> 1), 0);
            g.drawImage(this.headerImage, MainCanvas.screenWidth + headerImage.getWidth() >> 1, (titleHeight + padding2 * 3), 0);
        }
        
        g.setClip(listX, titleHeight + padding2, listW, listH);
        
        // commandType 15 skips the description lines and falls through to the message lines.
        if (this.descriptionLines != null && this.commandType != 15)
        {
        	// lastLine is exclusive. Rows pageStart[2] up to lastLine-1 are drawn, and never
        	// beyond the array length.
        	int lastLine = pageStart[2] + visibleRows;
        	
            if (this.commandType !=  2 && this.commandType != 14)
            {
            	drawScrollList(g, listX, scrollY, listW, listH - headerHeight);
            }
            else
            {
            	firstLine = descriptionLines.length;
                g.setColor(16777215);
                int firstLine1 = pageStart[2];
                while (firstLine1 < lastLine && firstLine1 < firstLine)
                {
                	GraphicsUtil.drawFormattedString(g, 16777215, descriptionLines[firstLine1], listX, scrollY);
                    ++firstLine1;
                    scrollY += lineHeight;
                }
            }
        }
        else if(messageLines != null){
        	int lastLine = pageStart[2] + visibleRows;
            firstLine = messageLines.length;
            drawFramedBox(g, listX, titleHeight + padding2, listW, listH, cornerImage, 0xce5400, false, 0);
            
            int i = pageStart[2];
           
            while (i < lastLine && i < firstLine)
            {
            	// A null entry ends the method at once. Later rows, the page arrows and the clip
            	// reset are then not drawn this frame.
            	if(messageLines[i] == null){
            		return;
            	}
                String[] seperatelines = null;
                 // A line of the form name/level is split in two. A '/' at index 0 does not count,
                 // so that line is drawn whole.
                 if (messageLines[i].indexOf('/') > 0)
                 {
                	 seperatelines = GraphicsUtil.splitToStrings(messageLines[i], '/');
                	 
                	 if(seperatelines[1].indexOf('(') != -1){
                		 // If the part holds no '/', indexOf gives -1 and the start becomes 0, so
                		 // this keeps only the text before '('.
                		 seperatelines[1] = seperatelines[1].substring(seperatelines[1].indexOf('/') + 1, seperatelines[1].indexOf('('));
                	 }
                 }
                 else
                 {
                	 seperatelines = new String[]{messageLines[i]};
                }
                
                if (this.selection[2] == i)
                {
                	// The width is measured on the whole raw line, including any "/level" part,
                	// not only on the name that is drawn.
                	int stringWidtha = GraphicsUtil.smallFont.stringWidth(messageLines[i]);
                    int minusLen = 0;
                   
                    if (stringWidtha > listW)
                    {
                       // scrollOffset2 is static, so one marquee position is shared by every
                       // panel. It advances one step per paint, only for the selected row and only
                       // when the text is wider than the list.
                       scrollOffset2 += 1;
                       // Each step moves the text 2*scrollStep+1 pixels.
                       minusLen = scrollOffset2 * ((BattleController.scrollStep <<1) + 1);
                        
                        if (stringWidtha < minusLen)
                        {
                            // Once the text has scrolled fully out, the offset restarts negative
                            // so the text re-enters from the right. With listW 234 and scrollStep
                            // 1, the offset becomes -78 and the text shifts right by 234.
                            scrollOffset2 = -(listW / ((BattleController.scrollStep << 1) + 1));
                        }
                    }
                    
                    fillBar(g, listX + 1, scrollY , listW - 2);
                    
                    g.setColor(16768822);
                    
                    GraphicsUtil.drawFormattedString(g, 13760255, seperatelines[0], listX + MenuPanel.padding * 3 - minusLen, scrollY);
                   
                }
                else
                {
                	g.setColor(16777215);
                	GraphicsUtil.drawFormattedString(g, 16777215, seperatelines[0], listX + MenuPanel.padding * 3, scrollY);
                }
                
                if (seperatelines.length > 1)
                {
                	// The level label and number are right-aligned with a margin of 8*padding,
                	// which is 24 px when padding is 3.
                	int levelIndex = MainCanvas.screenWidth - MenuPanel.padding * 8 - GraphicsUtil.smallFont.stringWidth("等级" + seperatelines[1]);
                	g.setColor(0xffffff);

                	g.drawString("等级", levelIndex, scrollY, 0);
                	
                    // The level part must be a plain decimal integer. Otherwise parseInt throws
                    // NumberFormatException.
                    int level = Integer.parseInt(seperatelines[1]);
                   
                    GraphicsUtil.drawNumber(g, level, levelIndex + padding + GraphicsUtil.smallFont.stringWidth("等级"), scrollY + 4, 2);
                }
                
                ++i;
                scrollY += lineHeight;
            }
        }

        // firstLine holds the total line count only in the two branches that set it. Otherwise it
        // stays 0 and no page arrows appear.
        if (firstLine > visibleRows)
        {
            // The down arrow shows while rows remain below the window. The up arrow shows while
            // the window does not start at row 0.
            if (pageStart[2] + visibleRows < firstLine)
            {
               drawArrowIcon(g, (MainCanvas.screenWidth >> 1) - 4, MainCanvas.screenHeight - bottomBarHeight - MenuPanel.padding2 - 9, 2, 1);
            }
            
            if (pageStart[2] > 0)
            {
            	drawArrowIcon(g, (MainCanvas.screenWidth >> 1) - 4, titleHeight + MenuPanel.padding2 + 1, 2, 0);
            }
        }
        
        // Restores the full-screen clip for whatever paints next.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
   

    // === DRAW: Character Panel ===
    protected void paintCharacterPanel(Graphics g, int bgColor, int x, int y, Sprite sprite, Image img, String str1, String str2)
    {
       g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int panelHeight = 130;
        int panelTop = titleBarImage.getHeight() + 3;
        int boxHeight;
        
        g.setColor(16777215);
        drawTitle(g, "创  建  人  物");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        
        g.setColor(bgColor);
        g.setClip(0, panelTop, MainCanvas.screenWidth, panelHeight);
        g.fillRect(0,panelTop, MainCanvas.screenWidth, panelHeight);

        boxHeight = panelHeight;
        drawFramedBox(g, 0, panelTop, MainCanvas.screenWidth, boxHeight, cornerImage, 0xce5400, false, 0);
        g.drawImage(img, 0, panelTop+5, 0);
        boxHeight = MainCanvas.screenHeight - panelTop - panelHeight - bottomBarHeight - 12;
        g.setColor(bgColor);
        g.setClip(0, panelTop + boxHeight + 8, MainCanvas.screenWidth, boxHeight);
        g.fillRect(0, panelTop + boxHeight + 8, MainCanvas.screenWidth, boxHeight);
        drawFramedBox(g, 0, panelTop + boxHeight + 8, MainCanvas.screenWidth, boxHeight, cornerImage, 0xce5400, false, 0);
        
        if (sprite != null)
        {
           sprite.update();
           sprite.paint(g, MainCanvas.screenWidth / 2 + 67 , panelTop + 115);
        }
        
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.drawImage(arrowImage2, MainCanvas.screenWidth / 2 + 100, panelTop + 95, 0);
        BattleController.paintTransformed(g, arrowImage2, MainCanvas.screenWidth / 2 + 10, panelTop + 95, 4);
        g.setColor(0x400505);
        g.drawString(str1, MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(str1) - 35, panelTop + 15, 0);
        // Eight leading spaces indent the first wrapped line.
        String[] wrappedText = GraphicsUtil.wrapText("        " + str2, MainCanvas.screenWidth -20);
        g.setClip(0,165,MainCanvas.screenWidth, 110);
        g.setFont(GraphicsUtil.smallFont);
        int totalHeight = wrappedText.length * GraphicsUtil.fontSizeFlag;
        
        // Text that fits the 110 px box is drawn still. Longer text scrolls up one pixel per
        // paint.
        if(totalHeight <= 110){
	        for (int i = 0; i < wrappedText.length; i++)
	        {
	           
	            g.drawString(wrappedText[i], 10, 167 + (i + 1) * GraphicsUtil.fontSizeFlag, 0);
	        }
        }else{
        	for (int i = 0; i < wrappedText.length; i++){
        		g.drawString(wrappedText[i], 10, scrollPos + i * GraphicsUtil.fontSizeFlag, 0);
        	}
        	scrollPos--;
        	// When the last line passes the box top, the text restarts just below the box at 280
        	// (166+110+4). With a 12 px font and 15 lines (180 px) this happens at scrollPos 2.
        	if(scrollPos <= (170 + GraphicsUtil.fontSizeFlag - totalHeight)){
        		scrollPos = 166 + 110 + 4;
        	}
        	
        }        
    }
    
    
    // === DRAW: Inventory/Equipment Screen ===
    private void paintInventory(Graphics g)
    {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        
        if (titles != null)
        {

            this.drawTitle(g, titles[0]);
        }
        
        this.fillBackground(g, 1);
        this.drawButton(g, true, 0);
        this.drawButton(g, false, 1);

        //draw frame
        int startX = 3, startY = 30;
        int width = (MainCanvas.screenWidth - 6), height = 76;
        
        drawFramedBox(g, startX, startY, width, height, cornerImage, 0xce5400, false, 0);
        
        startY += height + 3;
        height = 28;
        
        drawFramedBox(g, startX, startY, width, height, cornerImage, 0xce5400, false, 0);
        
        startY += height + 3;
        height = 72;
        
        drawFramedBox(g, startX, startY, width, height, cornerImage, 0xce5400, false, 0);
        
        startY += height + 3;
        height = 79;
        
        drawFramedBox(g, startX, startY, width, height, cornerImage, 0xce5400, false, 0);

        //-- draw highlight item box
        int x = 17;
        int y = 40;
        int boxWidth = 21;
        int boxHeight = 20;
        int itemWidth = 16;
        int itemHeight = 16;

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 10; j++)
            {
                int itemX = x + j * boxWidth;
                int itemY = y + i * boxHeight;
                
                g.setClip(itemX, itemY, itemWidth, itemHeight);
                g.drawImage(highlightImage, itemX, itemY, 0);
            }
        }
        
        int pageOffset = 0;
        if (itemCodes.length > 30)
        {
        	// The pack shows 3 rows of 10, so the window starts at the selected item's row. It is
        	// clamped so the last window begins at (length/10)*10 - 20. With 45 items that is 20,
        	// so selections 20 to 44 all show rows 20 to 49, and the break below stops at 45.
        	pageOffset = (selection[0] / 10) * 10;
            if(selection[0] >= (itemCodes.length / 10)*10 - 20){
            	pageOffset = (itemCodes.length / 10)*10 - 20;
            } 
        }
        
        //draw pack items
        if (labels != null)
        {
            for (int i = 0; i < 3; i++)
            {
                for (int j = 0; j < 10; j++)
                {
                    if (j + i * 10 + pageOffset >= itemCodes.length)
                    {
                        break;
                    }

                    int itemX = x + j * boxWidth;
                    int itemY = y + i * boxHeight;
                    int count = 0;

                    int index = i * 10 + j + pageOffset;

                    // The high 16 bits of each item code hold the stack count and the low 16 bits
                    // hold the icon code. Shift binds tighter than the mask, so 0x00050012 gives a
                    // count of 5 and an icon code of 0x12.
                    count = itemCodes[index] >> 16 & 0xffff;
                    g.setClip(itemX, itemY, itemWidth, itemHeight);                
                    // labels must have an entry for every item code. "1" selects the weapon icon
                    // set, and anything else the equipment set.
                    if(labels[index].equals("1")){
                    	GraphicsUtil.drawWeaponIcon(g, itemX + 1, itemY + 1, itemCodes[index] & 0xffff);
                    }else{
                    	GraphicsUtil.drawEquipIcon(g, itemX + 1, itemY + 1, itemCodes[index] & 0xffff);
                    }
                    // Single-digit counts start 5 px further right so they end where two-digit
                    // counts end.
                    if (count < 10)
                    {
                    	GraphicsUtil.drawNumber(g, count, itemX + 10, itemY + 8, 4);
                    }
                    else
                    {
                    	GraphicsUtil.drawNumber(g, count, itemX + 5, itemY + 8, 4);
                    }
                }
            }
        }

        // The cursor and item description show only in mode 0, or in mode 1 with subMode 0.
        if ((this.mode == 0 || (this.subMode == 0 && this.mode == 1)))
        {
        	// The cursor position is relative to the current window. The column and row step by 21
        	// and 20, which must stay equal to boxWidth and boxHeight above or the cursor drifts
        	// off the slots.
        	int slot = (int)selection[0] - pageOffset;
            int cursorX = x + slot % 10 * 21;
            int cursorY = y + slot / 10 * 20;
            
            g.setColor(0xff00);
            g.setClip(cursorX, cursorY, 16, 16);
            g.drawRect(cursorX, cursorY, 15, 15);
            int v = -1;
            String str = null;
            
            if(descriptionLines != null){
            	// The first description line starts with the item name up to the first space. v
            	// keeps that index so the body search starts after the name.
            	int index = descriptionLines[0].indexOf(" ");
            	
	            if(index != -1){
	            	str = descriptionLines[0].substring(0, index);
	            	v = index;
	            }
            }

            if(str != null){

                
                String laststr = '【' + str + '】';
                g.setFont(GraphicsUtil.smallFont);
                g.setColor(16777215);
                g.setClip(x, 220, GraphicsUtil.smallFont.stringWidth(laststr), GraphicsUtil.fontSizeFlag);
                g.drawString(laststr, x, 220, 0);
                
                // The part from "售价" to the end is drawn right-aligned, 10 px from the edge.
                int index = descriptionLines[0].indexOf("售价");
                
                if(index != -1){
                	laststr = descriptionLines[0].substring(index);
                
                	g.setColor(16761088);
                	index = MainCanvas.screenWidth - 10 - GraphicsUtil.smallFont.stringWidth(laststr);
                	g.setClip(index, 220, GraphicsUtil.smallFont.stringWidth(laststr), GraphicsUtil.fontSizeFlag);
                    g.drawString(laststr, index, 220, 0);                    
                }
                
               index = -1;
               int index1 = -1;
               String descrip;
               // The body runs from the first ',' after the name, or from the name's end if there
               // is none, up to an optional '@'.
               index = descriptionLines[0].indexOf(",", v);
               index1 = descriptionLines[0].indexOf("@");
               
               if(index != -1){

            	   if(index1 == -1)
            		   descrip = descriptionLines[0].substring(index + 1);
            	   else
            		   descrip = descriptionLines[0].substring(index + 1, index1);
            	   
            	   descrip ="       " + descrip;
               }else{
            	   
                   if(index1 == -1)
            		   descrip = descriptionLines[0].substring(v);
                   else           
                       descrip = descriptionLines[0].substring(v, index1);
            	   
                   descrip ="       " + descrip;
               }
               
               // keys is indexed by the absolute selection, not by the position inside the visible
               // window.
               String key = keys[selection[0]];
               String tipStr = null;
               
               if (BattleController.keyDescriptions.containsKey(key)) {

            	   tipStr =  (String)BattleController.keyDescriptions.get(key);

               }
               
               if(tipStr != null){
            	   descrip += "。" + tipStr;
               }
               
               String[] wrappedText = GraphicsUtil.wrapText(descrip, MainCanvas.screenWidth - 20);
             
               g.setClip(0, 220 + GraphicsUtil.fontSizeFlag, MainCanvas.screenWidth, 71 - GraphicsUtil.fontSizeFlag);
               g.setFont(GraphicsUtil.smallFont);
               g.setColor(16777215);
               
               int totalHeight = wrappedText.length * GraphicsUtil.fontSizeFlag;
            
               // The body box is 71 px minus one text row. When scrolling, the text restarts at y
               // 289.
               if(totalHeight <= 71 - GraphicsUtil.fontSizeFlag){
            	   for (int i = 0; i < wrappedText.length; i++)
            	   {
                
            		   g.drawString(wrappedText[i], 10, 220 + (i + 1) * GraphicsUtil.fontSizeFlag, 0);
            	   }
               }else{
               	   for (int i = 0; i < wrappedText.length; i++){
               		  g.drawString(wrappedText[i], 10, scrollPos + i * GraphicsUtil.fontSizeFlag, 0);
               	   }
               	   scrollPos--;
               	   if(scrollPos <= (220 + GraphicsUtil.fontSizeFlag - totalHeight)){          		   
               		scrollPos = 289;
               	   }           	
               }        
            }        	
        }
        
        //draw select hero
        x = 32;
        y = 115;
        
        // Both avatars start null and are read here unconditionally, so they must be assigned
        // before this screen paints.
        g.setClip(x, y + 2, avatarLeft.getWidth(), avatarLeft.getHeight());
        g.drawImage(avatarLeft, x, y + 2, 0);
        g.setClip(x + 115, y, avatarRight.getWidth(), avatarRight.getHeight());
        g.drawImage(avatarRight, x + 115, y, 0);
        
        GraphicsUtil.drawNumber(g, BattleController.currentPage, x + avatarLeft.getWidth() + 4, y + 1, 2);
        GraphicsUtil.drawNumber(g, BattleController.frameCounter2, x + 115 + 4 + avatarRight.getWidth(), y + 1, 2);
        x = 17;
        y = 147;
        paintItemGrid(g, x, y, true, x, 220);
        
        int index0 = 0;
        
        // The extra lines use the same text box and scroll rules as the item description, in mode
        // 2 or in mode 1 with subMode 2.
        if(mode == 2 || (mode == 1 && subMode == 2)){
        	if(extraLines != null){
        		 if (itemIds.length > 30)
                 {
        			 index0 = (selection[2] / 10) * 10;
                     if(selection[2] >= (itemIds.length / 10)*10 - 20){
                     		index0 = (itemIds.length / 10)*10 - 20;
                     } 
                 }
        		 
                g.setClip(0, 220 + GraphicsUtil.fontSizeFlag, MainCanvas.screenWidth, 71 - GraphicsUtil.fontSizeFlag);
                g.setFont(GraphicsUtil.smallFont);
                g.setColor(16777215);
                 
                int totalHeight = extraLines.length * GraphicsUtil.fontSizeFlag;
             
                if(totalHeight <= 71 - GraphicsUtil.fontSizeFlag){
                	for (int i = 0; i < extraLines.length; i++)
                    {
                        g.drawString(extraLines[i], 10, 220 + (i + 1) * GraphicsUtil.fontSizeFlag, 0);
                    }
                }else{
                	for (int i = 0; i < extraLines.length; i++){
                		g.drawString(extraLines[i], 10, scrollPos + i * GraphicsUtil.fontSizeFlag, 0);
                 	}
                 	scrollPos--;
                 	if(scrollPos <= (220 + GraphicsUtil.fontSizeFlag - totalHeight)){ 
                 		scrollPos = 289;
                	}        		
        		}				
        	} 
        }

        g.setFont(GraphicsUtil.smallFont);
        
        if (mode == 1)
        {	
        	// The item list is drawn after the panels so it lies on top of them in mode 1.
        	drawItemList(g);
        }
        
        // Messages are drawn last so they overlay the whole screen.
        BattleController.drawMessages(g);
    }

    // === DRAW: Character View Panel ===
    private void paintViewPanel(Graphics g)
    {
    	g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        
        this.drawTitle(g, "查  看");
        this.fillBackground(g, 1);
        this.drawButton(g, false, 1);

        // Both view images are loaded together on first use, so checking figureImage alone is
        // enough.
        if(figureImage == null){
        	 figureImage = GraphicsUtil.loadImage("/figure_new.png");
             equipmentBoxImage= GraphicsUtil.loadImage("/equipmentBox_new.png");         
        }
        
        //frame 1
        int x = 3, y = 35;
        // The frame fits four text rows of fontSizeFlag+4 plus 43 px, or the figure plus 20 px if
        // that is taller. With a 12 px font the text needs 107 px.
        int height = (GraphicsUtil.fontSizeFlag + 4) * 4 + 40 + 3;
        
        if( height < (figureImage.getHeight() + 20))
        	height = figureImage.getHeight() + 20;
        
        drawFramedBox(g, x, y,  MainCanvas.screenWidth - 6, height, cornerImage, 0xce5400, false, 0);
        
        //draw hero data
        g.setFont(GraphicsUtil.smallFont);
        g.setColor(16777215);        
        g.drawImage(headerImage, 20, 43, 0);
        
        int index = 0;
        index = this.titles[0].indexOf('/');
        
        if(index != -1){
        	g.drawString(this.titles[0].substring(0, index), 20 + 4 + headerImage.getWidth(), 43 + ((headerImage.getHeight() - GraphicsUtil.fontSizeFlag) >> 1), 0);
    	}else{
    		g.drawString(this.titles[0], 20 + 4 + headerImage.getWidth(), 43 + ((headerImage.getHeight() - GraphicsUtil.fontSizeFlag) >> 1), 0);
    	}        
        
		g.drawString("等级：" + BattleController.heroStats[0], 20, 50 + headerImage.getHeight(), 0);		
    	g.drawString("门派：" + BattleController.heroStats[2], 20, 50 + headerImage.getHeight() + 4 + GraphicsUtil.fontSizeFlag , 0);		
    	g.drawString("帮派：" + BattleController.heroStats[4], 20, 50 + headerImage.getHeight() + ((4 + GraphicsUtil.fontSizeFlag) << 1), 0);		
    	g.drawString("头衔：" + BattleController.heroStats[3], 20, 50 + headerImage.getHeight() + (4 + GraphicsUtil.fontSizeFlag) * 3, 0);		
        //draw person
        x = 120 + (120 - figureImage.getWidth() >> 1);
        y = 55;
        
        g.setClip(x, y, figureImage.getWidth(), figureImage.getHeight());
        g.drawImage(figureImage, x, y, 0);
        
        //draw equipment box
        //--armor
        g.setClip(x - 26, y + 16, equipmentBoxImage.getWidth() >> 1, equipmentBoxImage.getHeight() >> 1);
        g.drawImage(equipmentBoxImage, x - 26, y + 16, 0);
        if(equipCodes[0] != 0){
        	g.setClip(x - 24, y + 18, 12, 12);
        	g.setColor(0);
        	g.fillRect(x - 24, y + 18, 12, 12);
            // Only the low 12 bits of the equipment code are passed as the icon.
            GraphicsUtil.drawEquipIcon(g, x - 25, y + 17, equipCodes[0] & 0xfff);
        }
        
        //--shoes
        g.setClip(x - 26, y + 32 + 16, equipmentBoxImage.getWidth() >> 1, equipmentBoxImage.getHeight() >> 1);
        g.drawImage(equipmentBoxImage, x - 26, y + 32, 0);
        if(equipCodes[1] != 0){
        	g.setClip(x - 24, y + 32 + 18, 12, 12);
        	g.setColor(0);      
        	g.fillRect(x - 24, y + 32 + 18, 12, 12);
            GraphicsUtil.drawEquipIcon(g, x - 25, y + 32 + 17, equipCodes[1] & 0xfff);
        }

        //--weapon
        g.setClip(x + 37 + 16, y + 16, equipmentBoxImage.getWidth() >> 1, equipmentBoxImage.getHeight() >> 1);
        g.drawImage(equipmentBoxImage, x + 37, y + 16, 0);
        if(equipCodes[2] != 0){
        	g.setClip(x + 37 + 17, y + 18, 12, 12); 
        	g.setColor(0);
        	g.fillRect(x + 37+17, y + 18, 123, 12);
            GraphicsUtil.drawWeaponIcon(g, x + 37 + 17, y + 17, equipCodes[2] & 0xfff);
        }
        
        //--medicine
         g.setClip(x + 37 + 16, y + 32 + 16, equipmentBoxImage.getWidth() >> 1, equipmentBoxImage.getHeight() >> 1);
         g.drawImage(equipmentBoxImage, x + 37, y + 32 , 0);
         if(equipCodes[3] != 0){
        	g.setClip(x + 37 + 17, y + 32 + 18, 12, 12); 
        	g.setColor(0);
        	g.fillRect(x + 37 + 17, y + 32 + 18, 12, 12);
            GraphicsUtil.drawEquipIcon(g, x + 37+ 17, y + 32 + 17, equipCodes[3] & 0xfff);
         }
        
        int boxX = 0;
        int boxY = 0;
        
        // selectedSlot 0 to 3 maps to armor, shoes, weapon and medicine. Any other value leaves
        // the cursor at (0, 0), and the array lookup below would then throw.
        switch(selectedSlot)
        {
       	case 0:
       		boxX = x - 26;
       		boxY = y + 16;
       		break;
       	case 1:
       		boxX = x - 26;
       		boxY = y + 32 + 16;
       		break;
       	case 2:
       		boxX = x + 37 + 16;
       		boxY = y + 16;
       		break;
       	case 3:
       		boxX = x + 37 + 16;
       		boxY = y + 32 + 16;
       		break;
       	default:
       		break;
       }
       g.setClip(boxX, boxY, 16, 16);
       g.setColor(65280);
       g.drawRect(boxX, boxY, 15, 15);

       x = 3;
       // The description frame fills the space from below the first frame down to y = 290.
       y = 40 + height;
       height = 290 - y;
       
       drawFramedBox(g, x, y,  MainCanvas.screenWidth - 6, height, cornerImage, 0xce5400, false, 0);
       	
       if(equipCodes[selectedSlot] != 0){
		   String str = "【" + hintKeys[selectedSlot] + "】";
		   g.setClip(10, y + 8, GraphicsUtil.smallFont.stringWidth(str), GraphicsUtil.fontSizeFlag);
		   g.setFont(GraphicsUtil.smallFont);
		   g.setColor(16777215);
		   g.drawString(str, 10, y + 8, 0);
		   //descript
		   g.setClip(10, y + 8 + GraphicsUtil.fontSizeFlag, MainCanvas.screenWidth - 20, height - 10);
           String[] wrappedText = GraphicsUtil.wrapText(hintValues[selectedSlot], MainCanvas.screenWidth - 20);
           int totalHeight = wrappedText.length * GraphicsUtil.fontSizeFlag;
           
           // Long hint text scrolls like the other panels and restarts at y 212 once its last line
           // passes the box top.
           if(totalHeight <= height - 10){
        	   for (int i = 0; i < wrappedText.length; i++)
               {
                   GraphicsUtil.drawFormattedString(g, -1, wrappedText[i], 10, y + 8 + (i + 1) * GraphicsUtil.fontSizeFlag);
               }
           }else{
        	   for (int i = 0; i < wrappedText.length; i++){
        		   GraphicsUtil.drawFormattedString(g, -1, wrappedText[i], 10, scrollPos + i * GraphicsUtil.fontSizeFlag);
               }
        	   
        	   scrollPos--;
        	   if(scrollPos <= (y + 8 - totalHeight)){          		   
          		   scrollPos = 212;
        	   }                     
           }           
       }     
    }
}
