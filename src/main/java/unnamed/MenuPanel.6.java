package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel {
	protected static AnimSprite[] menus = new AnimSprite[3];
	protected static int[] slotIds = new int[3];
	protected static Image figureImage = null, equipmentBoxImage=null,addMinusImage=null, arrowImage=null;
	protected static Image cornerImage =TextUtil.loadImage("/corner_new1.png"), cornerAltImage = TextUtil.loadImage("/corner_new2.png"), messageCornerImage=TextUtil.loadImage("/corner_new3_message.png");
	protected static Image backImage=null,frameImage=TextUtil.loadImage("/frame_2.png"),buttonImage=TextUtil.loadImage("/button_new.png");
	static Image avatarRight = null;
	static Image  avatarLeft=null;
	private static int lineHeight;
	private String[] titles, descriptionLines, armorNames, messageLines;
	protected static int[] selection=new int[3];

	protected static byte selectedSlot;
	private int[] pageStart = new int[3];
	private int visibleRows;
	private static int scrollOffset2;
	private short scrollPos;
	
	
	
	private String[] extraLines = null;
	protected boolean showOverlay;
	protected static boolean pendingDrop;
	protected int mode, subMode;
	
	/**
	 * Draws the bag screen. backImage, avatarLeft and avatarRight are never loaded here, so they
	 * must be set before this runs or the tab and page-arrow drawing fails.
	 */
	private void drawEquipment(Graphics g) {

		g.setColor(0x000000);
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		drawTitle(g, "行  囊");
		//装备图
		if(MenuPanel.figureImage==null){
			MenuPanel.figureImage=TextUtil.loadImage("/figure_new.png");
			MenuPanel.equipmentBoxImage=TextUtil.loadImage("/equipmentBox_new.png");
		}		
		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g,false,1);
		//figure
		final int x=(Screen.screenWidth-MenuPanel.figureImage.getWidth())>>1;
		int y=35;
		g.setClip(x,y,MenuPanel.figureImage.getWidth(),figureImage.getHeight());
		g.drawImage(MenuPanel.figureImage,x,y, 0);
		final int x_off=Screen.screenWidth>>1;
		//装备槽0
		g.setClip(x_off-66,y+16,equipmentBoxImage.getWidth()>>1,equipmentBoxImage.getHeight()>>1);
		g.drawImage(MenuPanel.equipmentBoxImage,x_off-66,y+16, 0);
		if(GameState.equippedItems[0]!=0){
			g.setClip(x_off-64, y+18, 12, 12);
			g.setColor(0x000000);
			g.fillRect(x_off-64, y+18, 12, 12);
			// Only the low 12 bits are the icon index; the top 4 bits of an equipped value are
			// stripped before drawing.
			TextUtil.drawEquipIcon(g, x_off-65,y+17,GameState.equippedItems[0]&0x0FFF);
		}
		//装备槽1
		g.setClip(x_off-66,y+48,equipmentBoxImage.getWidth()>>1,equipmentBoxImage.getHeight()>>1);
		g.drawImage(MenuPanel.equipmentBoxImage,x_off-66,y+32, 0);
		if(GameState.equippedItems[1]!=0){
			g.setClip(x_off-64, y+50, 12, 12);
			g.setColor(0x000000);
			g.fillRect(x_off-64, y+50, 12, 12);
			TextUtil.drawEquipIcon(g, x_off-65,y+49,GameState.equippedItems[1]&0x0FFF);
		}
		//装备槽2
		g.setClip(x_off+50,y+16,equipmentBoxImage.getWidth()>>1,equipmentBoxImage.getHeight()>>1);
		g.drawImage(MenuPanel.equipmentBoxImage,x_off+34,y+16, 0);
		if(GameState.equippedItems[2]!=0){
			g.setClip(x_off+51, y+18, 12, 12);
			g.setColor(0x000000);
			g.fillRect(x_off+51, y+18, 123, 12);
			TextUtil.drawWeaponIcon(g, x_off+51,y+17, GameState.equippedItems[2]&0xFFF);
		}
		//装备槽3
		g.setClip(x_off+50,y+48,equipmentBoxImage.getWidth()>>1,equipmentBoxImage.getHeight()>>1);
		g.drawImage(MenuPanel.equipmentBoxImage,x_off+34,y+32, 0);
		if(GameState.equippedItems[3]!=0){
			g.setClip(x_off+51, y+50, 12, 12);
			g.setColor(0x000000);
			g.fillRect(x_off+51, y+50, 12, 12);
			TextUtil.drawEquipIcon(g, x_off+51,y+49,GameState.equippedItems[3]&0xFFF);
		}
		// The slot highlight and hotkey label show only in mode 3, or in mode 1 with subMode 3.
		if(mode==3||(mode==1&&subMode==3)){
			int x3=0,y3=0;
			switch (selectedSlot) {
			case 0:
				x3=x_off-66;y3=y+16;
				break;
			case 1:
				x3=x_off-66;y3=y+48;
				break;
			case 2:
				x3=x_off+50;y3=y+16;
				break;
			case 3:
				x3=x_off+50;y3=y+48;
				break;
			// A selectedSlot outside 0..3 leaves x3 and y3 at 0, so the green frame is drawn at
			// the screen origin.
			default:
				break;
			}
			g.setClip(x3, y3, 16, 16);
			g.setColor(0x00FF00);
			g.drawRect(x3, y3, 15,15);
			if(GameState.equippedItems[selectedSlot]!=0){
				// keyNames is keyed by the hotkey number as a string, not by the int.
				final String str=(String)GameState.keyNames.get(String.valueOf(GameState.hotkeys[selectedSlot]));
				if(str!=null){
					String snum = "【"+str+"】";
					g.setClip(4, 243, TextUtil.smallFont.stringWidth(snum), TextUtil.fontSizeFlag);
					g.setFont(TextUtil.smallFont);
					g.setColor(0xFFFFFF);
					g.drawString(snum, 4, 243, 0);
				}
			}
		}
		g.setClip(0,y-5,Screen.screenWidth,90);
		drawFramedBox(g, 3, y-5, Screen.screenWidth-6, 90, cornerImage, 0xCE5400, false, 0);
		g.setColor(0xFFFFFF);
		g.setFont(TextUtil.smallFont);

		y+=90+2;

		final String str0="行  囊";
		final String str1="任  务";
		if(selection[0]==0){
			final int x1=(Screen.screenWidth>>1)-30-TextUtil.smallFont.stringWidth(str0);
			// Centres the tab image on the label by shifting it half the width difference: an
			// image 60 wide behind text 40 wide starts 10 px left of the text.
			drawTabImage(g, x1-((backImage.getWidth()-TextUtil.smallFont.stringWidth(str0))>>1), y-((backImage.getHeight()-TextUtil.fontSizeFlag)>>1));
			g.setClip(x1,y,TextUtil.smallFont.stringWidth(str0),TextUtil.fontSizeFlag);
			g.drawString(str0, x1, y, 0);
			final int x2=(Screen.screenWidth>>1)+30;
			g.setClip(x2,y,TextUtil.smallFont.stringWidth(str0),TextUtil.fontSizeFlag);
			g.setColor(0xBDBDBD);
			g.drawString(str1, x2, y, 0);
		}else if(selection[0]==1){
			final int x1=(Screen.screenWidth>>1)-30-TextUtil.smallFont.stringWidth(str0);
			g.setColor(0xBDBDBD);
			g.setClip(x1,y,TextUtil.smallFont.stringWidth(str0),TextUtil.fontSizeFlag);
			g.drawString(str0, x1, y, 0);
			final int x2=(Screen.screenWidth>>1)+30;
			g.setClip(x2,y,TextUtil.smallFont.stringWidth(str1),TextUtil.fontSizeFlag);
			g.setColor(0xFFFFFF);
			drawTabImage(g, x2-((backImage.getWidth()-TextUtil.smallFont.stringWidth(str1))>>1), y-((backImage.getHeight()-TextUtil.fontSizeFlag)>>1));
			g.drawString(str1, x2, y, 0);
		}

		

		g.setClip(0,y-2,Screen.screenWidth,110);
		drawFramedBox(g, 3, y-4, Screen.screenWidth-6, 110, cornerImage, 0xCE5400, false, 0);
		int x1=22;
		y+=21;
		
		if(selection[0]==0){
			paintItemGrid(g, x1, y, true, 4, 243);
		}
		//显示页数...ui
		x1+=8;
		y+=66;
		g.setClip(x1, y+2, avatarLeft.getWidth(), avatarLeft.getHeight());
		g.drawImage(avatarLeft, x1, y+2, 0);
		
		g.setClip(x1+115, y, avatarRight.getWidth(), avatarRight.getHeight());
		g.drawImage(avatarRight, x1+115, y, 0);
		

		TextUtil.drawNumber(g, GameState.currentPage, x1+avatarLeft.getWidth()+4, y+1, 2);
		TextUtil.drawNumber(g, GameState.frameCounter2, x1+119+avatarRight.getWidth(), y+1, 2);
		
		drawFramedBox(g, 3, 236, Screen.screenWidth-6, 55, cornerImage, 0xCE5400, false, 0);
		if(mode==1)drawItemList(g);
		if(mode!=0&&mode!=1&&extraLines!=null){
			g.setClip(0, 243+TextUtil.fontSizeFlag, Screen.screenWidth, 42-TextUtil.fontSizeFlag);
			g.setFont(TextUtil.smallFont);
			g.setColor(0xFFFFFF);
			// steps is the total text height. 42 - fontSizeFlag is the room left under the first
			// line of the 55-high bottom box.
			final int steps=extraLines.length*TextUtil.fontSizeFlag;
			if(steps<=42-TextUtil.fontSizeFlag)
			for(int i=0;i<extraLines.length;i++){
				TextUtil.drawFormattedString(g,-1,extraLines[i],10,260+i*TextUtil.fontSizeFlag);
			}
			else
			{
				//放不下时向上滚动
				for(int i=0;i<extraLines.length;i++){
					// scrollPos is an absolute y that drops 1 px per frame. With fontSizeFlag 12
					// and 5 lines, steps is 60 and it wraps back to 279 once it reaches 243+12-60
					// = 195.
					TextUtil.drawFormattedString(g,-1,extraLines[i],10,scrollPos+i*TextUtil.fontSizeFlag);
				}
				scrollPos--;
				if(scrollPos <=243+TextUtil.fontSizeFlag- steps)
					scrollPos =279;
			}
		}
		if(showOverlay)Screen.drawDialog(g, 8);
		GameState.drawMessages(g);
	}
	protected void drawTabImage(Graphics g,int x,int y){
		g.setClip(x,y,backImage.getWidth(),backImage.getHeight());
		g.drawImage(backImage, x,y, 0);
	}
	protected void drawOptionList(Graphics g){
		final int w=TextUtil.charUnit*10;
		if(armorNames==null)return;
		// An empty armorNames[0] means there is no trailing entry, so it is left out of the count.
		final int len=armorNames.length-(armorNames[0].equals("")?1:0);
		// Rows round up: 7 entries give 2 full rows plus 1, so 3 rows.
		final int h=(len/3+(len%3==0?0:1))*lineHeight+4;
		final int x=(Screen.screenWidth-w)>>1;
		final int y=(Screen.screenHeight-h-TextUtil.fontStyleFlag-2)>>1;
		g.setColor(0x400505);
		g.fillRect(x,y,w,h+TextUtil.fontStyleFlag+1);
		g.setColor(0xCE5400);
		g.drawLine(x+1, y+TextUtil.fontStyleFlag+1, x+w-2, y+TextUtil.fontStyleFlag+1);
		drawFramedBox(g, x+1, y+1, w-2, h+TextUtil.fontStyleFlag-1,cornerAltImage, 0xCE5400, false, 0);
		g.setColor(0xFFFFFF);
		g.setFont(TextUtil.largeFont);
		g.drawString(titles[0],x+((w-TextUtil.largeFont.stringWidth(titles[0]))>>1),y+1, 0);
		g.setFont(TextUtil.smallFont);
		//每行三项
		for(int i=0;i<armorNames.length-1;i++){
			if(MenuPanel.selection[1]==i+1)g.setColor(0xFFEF5F);else g.setColor(0xFFFFFF);
			final int x1=x+(TextUtil.charUnit>>1)+(i%3)*TextUtil.charUnit*3;
			final int y1=y+1+TextUtil.fontStyleFlag+(i/3)*TextUtil.fontSizeFlag;
			g.drawString(armorNames[i+1], x1, y1, 0);
		}
		//第0项放在最后
		final int x1=x+(TextUtil.charUnit>>1)+((armorNames.length-1)%3)*TextUtil.charUnit*3;
		final int y1=y+1+TextUtil.fontStyleFlag+((armorNames.length-1)/3)*TextUtil.fontSizeFlag;
		if(!armorNames[0].equals("")){
			if(MenuPanel.selection[1]==0)g.setColor(0xFFEF5F);else g.setColor(0xFFFFFF);
			g.drawString(armorNames[0], x1, y1, 0);
		}
	}
	private void drawTaskList(Graphics g) {

		g.setColor(0x000000);
		g.setClip(0, 0, Screen.screenWidth,Screen.screenHeight);

		if(GameState.currentLine>=0){
			drawTitle(g,GameState.npcs2[GameState.currentLine].iconName);
		}else if(titles!=null){
			drawTitle(g,titles[0]);
		}else{
			drawTitle(g,null);
		}
		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g,false,1);
		int x=12;
		int y=70+TextUtil.fontSizeFlag*3;
		drawFramedBox(g, 3, y-8, Screen.screenWidth-6, Screen.screenHeight-y-22,cornerImage, 0xCE5400, false, 0);
		// The row pitch is fontStyleFlag+2, matching the y step at the end of the loop.
		visibleRows=(Screen.screenHeight-y-22)/(TextUtil.fontStyleFlag+2);
		if(messageLines!=null){
			g.setFont(TextUtil.largeFont);
			final int length=pageStart[2]+visibleRows;
			final int length2=messageLines.length;
			// Only the window from pageStart[2] is drawn, and it stops early at the end of
			// messageLines.
			for(int i=pageStart[2];i<length&&i<length2;i++){
				String str2="";
				if(GameState.currentLine>=0){
					// missionFlags values 0, 1 and 2 map to the three status suffixes; any other
					// value adds no suffix.
					if((GameState.npcs2[GameState.currentLine].missionFlags[i])==0)str2=" (可接任务)";
					else if((GameState.npcs2[GameState.currentLine].missionFlags[i])==1)str2=" (未完成)";
					else if((GameState.npcs2[GameState.currentLine].missionFlags[i])==2)str2=" (已完成)";
				}
				// charAt(0) throws on an empty line, so every messageLines entry must be
				// non-empty. A "." is inserted after the first character.
				final String str=messageLines[i].charAt(0)+"."+messageLines[i].substring(1)+str2;

				if(MenuPanel.selection[2]==i&&mode==2){
					//选中项过长时横向滚动
					int scrollPos=0;
					final int w=TextUtil.largeFont.stringWidth(str);
					if(w>Screen.screenWidth-20){
						scrollOffset2++;
						// The step 2*scrollStep+1 is always odd and at least 1 for a non-negative
						// scrollStep. The reset makes the offset about -screenWidth, so the text
						// slides back in from the right.
						scrollPos=scrollOffset2*((GameState.scrollStep<<1)+1);
						
						if(w<scrollPos){
							scrollOffset2=-(Screen.screenWidth/((GameState.scrollStep<<1)+1));
						}
					}
			        g.setColor(0xffff00);
					g.setClip(x,y,Screen.screenWidth-20,TextUtil.fontStyleFlag);
					g.drawString(str, x-scrollPos, y, 0);
				}else{
					g.setColor(0xFFFFFF);
					g.setClip(x,y,Screen.screenWidth-20,TextUtil.fontStyleFlag);
					if(TextUtil.smallFont.stringWidth(str)>Screen.screenWidth-25){
						int num=1;
						// The loop always ends before the full length, because the whole string is
						// already wider than the bound it checks.
						while(TextUtil.smallFont.stringWidth(str.substring(0, num))<Screen.screenWidth-25-TextUtil.lineUnit){
							num++;
						}
						g.drawString(str.substring(0, num), x, y, 0);
					}else{
						g.drawString(str, x, y, 0);
					}
				}
				y += TextUtil.fontStyleFlag+2;
			}
		}
		int y3=37;
		drawFramedBox(g, 3,y3-7, Screen.screenWidth-6, TextUtil.fontSizeFlag*3+26, cornerImage,0xCE5400, false, 0);
		if(descriptionLines!=null){
			for(int i=0;i<descriptionLines.length;i++){
				g.setFont(TextUtil.smallFont);
			}
			g.setColor(0xFFFFFF);
			g.setClip(0,y3,Screen.screenWidth,TextUtil.fontSizeFlag*3+6);
			final int rollheight=descriptionLines.length*(TextUtil.fontSizeFlag+4);
			// Up to three lines fit the top box and stay still; more lines scroll using the shared
			// scrollPos field.
			if(descriptionLines.length<=3){
				for(int i=0;i<descriptionLines.length;i++){
					g.drawString(descriptionLines[i], x, y3+i*(TextUtil.fontSizeFlag+4), 0);
				}
			}else{
				for(int i=0;i<descriptionLines.length;i++){
					g.drawString(descriptionLines[i], x, scrollPos+i*(TextUtil.fontSizeFlag+4), 0);
				}
				scrollPos--;
				if(scrollPos<=y3-rollheight)
					scrollPos =(short)(y3+TextUtil.fontSizeFlag*3);
			}
		}
	}
	/**
	 * Draws the task detail page. selection[0] picks the description tab (0) or the reward tab
	 * (1).
	 */
	protected void drawTaskDetail(Graphics g) {
		g.setColor(0x000000);
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		drawTitle(g, GameState.taskTitle);
		fillBackground(g, 1);
		// Confirm is hidden only when there are several reward items and pendingDrop is not set.
		if(!GameState.hasItemReward||
				(GameState.hasItemReward&&(pendingDrop||GameState.rewardItemNames.length==1)))
			drawButton(g, true, 0);
		drawButton(g,false,1);
		final String str0="任务说明";
		final String str2="任务奖励";
		int y2=40;
		g.setFont(TextUtil.largeFont);
		if(selection[0]==0){
			final int x2=(Screen.screenWidth>>1)-15-TextUtil.largeFont.stringWidth(str0);
			if(mode==0)
				drawTabImage(g, x2+((TextUtil.largeFont.stringWidth(str0)-backImage.getWidth())>>1), y2-((backImage.getHeight()-TextUtil.fontStyleFlag)>>1));
			g.setColor(0xFFFFFF);
			g.setClip(x2,y2,Screen.screenWidth,TextUtil.fontStyleFlag);
			g.drawString(str0, x2, y2, 0);
			g.setColor(0xBDBDBD);
			g.drawString(str2, (Screen.screenWidth>>1)+15, y2, 0);
		}else{
			final int x2=(Screen.screenWidth>>1)+15;
			if(mode==0)
				drawTabImage(g, x2+((TextUtil.largeFont.stringWidth(str2)-backImage.getWidth())>>1), y2-((backImage.getHeight()-TextUtil.fontStyleFlag)>>1));
			g.setClip((Screen.screenWidth>>1)-15-TextUtil.largeFont.stringWidth(str0),y2,Screen.screenWidth,TextUtil.fontStyleFlag);
			g.setColor(0xBDBDBD);
			g.drawString(str0, (Screen.screenWidth>>1)-15-TextUtil.largeFont.stringWidth(str0), y2, 0);
			g.setColor(0xFFFFFF);
			g.drawString(str2, x2, y2, 0);
		}
		g.setFont(TextUtil.smallFont);
		int x1=12;
		if(selection[0]==0){

			g.setClip(0, y2+TextUtil.fontSizeFlag+5, Screen.screenWidth, 224);
			drawFramedBox(g, 3, y2+TextUtil.fontStyleFlag+3, Screen.screenWidth-6, 224,cornerImage, 0xCE5400, false, 0);
			y2=80;
			// n_step is how many lines at a (fontSizeFlag+6) pitch fit in the 190 px text area.
			int n_step=190/(TextUtil.fontSizeFlag+6);
			g.setColor(0xFFFFFF);
			g.setClip(0, y2, Screen.screenWidth, 190);
			if(descriptionLines.length<=n_step){
				for(int i=0;i<descriptionLines.length;i++){
					g.drawString(descriptionLines[i], x1, y2+(TextUtil.fontSizeFlag+6)*i, 0);
				}
			}else{
				//超出一屏时向上滚动，只画可见的行
				for(int i=0;i<descriptionLines.length;i++){
					final int n1=scrollPos+i*(TextUtil.fontSizeFlag+6);
					// Lines outside the visible band are skipped rather than left to the clip.
					if(n1>y2-TextUtil.fontSizeFlag-6&&n1<270){
						g.drawString(descriptionLines[i], x1, n1, 0);
					}
				}
				scrollPos--;
				if(scrollPos<=y2-descriptionLines.length*(TextUtil.fontSizeFlag+6))
					scrollPos =(short)(y2+190-TextUtil.fontSizeFlag);
			}
		}else{
			g.setClip(0, y2+TextUtil.fontSizeFlag+5, Screen.screenWidth, 224);
			drawFramedBox(g, 3, y2+TextUtil.fontStyleFlag+3, Screen.screenWidth-6, 120+0,cornerImage, 0xCE5400, false, 0);
			drawFramedBox(g, 3, y2+TextUtil.fontStyleFlag+128, Screen.screenWidth-6,100, cornerImage, 0xCE5400, false, 0);
			g.setClip(0, y2, Screen.screenWidth, 210);
			y2+=TextUtil.fontStyleFlag+135;
			int num=0;
			final int y3=60+TextUtil.fontSizeFlag;
			// num numbers the reward lines one after another, so a zero exp or silver reward moves
			// the later lines up instead of leaving a gap.
			if(!GameState.hasItemReward){
				g.setColor(0xffffff);
				if(GameState.rewardExp!=0){
					num++;
					g.drawString(num+".  经验"+GameState.rewardExp, x1, y3,0);
				}
				if(GameState.rewardSilver!=0){
					num++;
					g.drawString(num+".  银两"+GameState.rewardSilver, x1, y3+(TextUtil.fontSizeFlag+2)*(num-1),0);
				}
			}else{

				num++;
				g.setColor(0xFFFFFF);
				g.drawString(num+".", x1, y3,0);
				if(GameState.rewardItemNames.length>1)
					g.drawString("（任选其一）", x1+GameState.rewardItemNames.length*20+TextUtil.charUnit*2, y3, 0);
				
				for(int i=0;i<GameState.rewardItemNames.length;i++){
					final int x3=x1+TextUtil.charUnit*2+i*20;
					g.setClip(x3, y3, 16, 16);
					g.setColor(0x000000);
					g.fillRect(x3+1, y3+1, 14, 14);
					g.setColor(0x6A4D35);
					g.drawRect(x3, y3, 15,15);
					if(GameState.rewardItemKinds[i]==1)
						TextUtil.drawWeaponIcon(g, x3+1,y3+1, GameState.rewardItemIcons[i]);
					else 
						TextUtil.drawEquipIcon(g, x3+1,y3+1, GameState.rewardItemIcons[i]);
					// While pendingDrop is set, selection[2] marks the highlighted reward, and its
					// description is shown below.
					if(pendingDrop&&MenuPanel.selection[2]==i){
						g.setColor(0xCBFA3B);
						g.drawRect(x3, y3, 15,15);
						//描述中'@'之后的部分不显示
						int temp2 = GameState.rewardItemDescriptions[i].indexOf('@');
						String itemDescription=null;
						if(temp2==-1)
						itemDescription=GameState.rewardItemNames[i]+"，数量"+GameState.rewardItemCounts[i]+"。 "+GameState.rewardItemDescriptions[i];
						else
						itemDescription=GameState.rewardItemNames[i]+"，数量"+GameState.rewardItemCounts[i]+"。 "+GameState.rewardItemDescriptions[i].substring(0,temp2);
						String[] strs=TextUtil.wrapText(itemDescription, Screen.screenWidth-20);
						g.setColor(0xffffff);
						g.setClip(x1, y2, Screen.screenWidth-20, (TextUtil.fontSizeFlag+4)*3);
						if(strs.length<=4){
							for(int j=0;j<strs.length;j++){
								g.drawString(strs[j], x1, y2+j*(TextUtil.fontSizeFlag+4), 0);
							}
						}else{
							for(int j=0;j<strs.length;j++){
								g.drawString(strs[j], x1, scrollPos+j*(TextUtil.fontSizeFlag+4), 0);
							}
							scrollPos--;
							if(scrollPos<=y2-strs.length*(TextUtil.fontSizeFlag+4))
								scrollPos =(short)(y2+(TextUtil.fontSizeFlag+4)*4);
						}
					}
				}
				g.setColor(0xffffff);
				if(GameState.rewardExp!=0){
					num++;
					g.setClip(x1, y3+(TextUtil.fontSizeFlag+2)*(num-1), Screen.screenWidth, TextUtil.fontSizeFlag);
					g.drawString(num+".  经验"+GameState.rewardExp, x1, y3+(TextUtil.fontSizeFlag+2)*(num-1),0);
				}
				if(GameState.rewardSilver!=0){
					num++;
					g.setClip(x1, y3+(TextUtil.fontSizeFlag+2)*(num-1), Screen.screenWidth, TextUtil.fontSizeFlag);
					g.drawString(num+".  银两"+GameState.rewardSilver, x1, y3+(TextUtil.fontSizeFlag+2)*(num-1),0);
				}
			}
		}
		// The prompt shows only in mode 0 on the reward tab, when there are several items to
		// choose from and pendingDrop is not set.
		if(GameState.hasItemReward&&GameState.rewardItemNames.length>1&&mode==0&&selection[0]==1&&!pendingDrop){
			g.setColor(0xffffff);
			g.setClip(x1, y2, Screen.screenWidth-20, TextUtil.fontSizeFlag);
			g.drawString("    请选择奖励物品。", x1, y2, 0);
		}

	}
}
