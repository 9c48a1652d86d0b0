package unnamed;
import javax.microedition.lcdui.Image;

public class MenuPanel 
{

	protected static Sprite[] menus = new Sprite[3];
	protected static Image[] tabIcons = new Image[3];
	protected static int[] itemCodes2 = new int[3]; 
	protected static int[] menuIndexes = new int[3]; 
	protected static String[] itemLabels = new String[3];
	protected static Image equipmentBoxImage = null;
	protected static Image highlightImage = null;
	protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");  
	protected static int[] itemCodes = new int[4];	
	protected static String[] labels;
    protected static boolean hasPending = false;    
	protected static boolean paused;      
    protected static boolean comboEnabled = false;      
	private boolean[] flags = new boolean[5];
	private byte alignment;
	private byte aiLevel;
	private byte pageIndex;
	private boolean pkEnabled;
	private byte direction;
	private byte playerCount;
     
	private static int cameraX;//细节窗口的X偏移量
	private static int cameraY;//细节窗口的Y偏移量
	private static int contentX;//菜单选项显示起始位置，跟随选择数量有变化
	private static int contentY;//菜单选项显示起始位置，跟随选择数量有变化
	private static int listX;//细节显示起始X位置，跟随标题规格有变化
	private static int listY;//细节显示起始Y位置，跟随标题规格有变化
    private static int lineHeight;//一个选项栏位的高度	
	
	private int[] itemIds;
	private int[] indexValues;	
    private String[] titles;//层级0内容，可以单独设置标题
    private String[] descriptionLines;//信息对话框使用
    private int scrollOffset;//滚动屏幕说明文字偏移量
	private String[] armorNames;//层级1内容，菜单选择文字内容
    private String[] buttonLabels;//类型23菜单设定的选项文字
	private String[] messageLines;//层级2内容，细节说明
	protected String[] keys;
	/**
	 * Indexed by level (0 title, 1 option, 2 detail). It is static, so every MenuPanel shares one
	 * cursor, while pageStart belongs to each instance.
	 */
	protected static int[] selection = new int[3];	
	private int[] pageStart = new int[3];//滚屏时用到	
	protected static boolean compactMode;
    private int visibleRows;//菜单一次显示的选项行数
    // 菜单窗口使用者指令类型
	protected int commandType;	
	protected static boolean isListMode;
	private  static int scrollOffset2;
	// 菜单窗口目前操作的层级  0是标题，1是选项，2是细节
	protected int mode;
	
	protected static int padding = 3;	
	protected static int padding2 = 5;	
	protected static int titleHeight = titleBarImage.getHeight();
	protected static int bottomBarHeight = buttonImage.getHeight() >> 1;
	protected short coins;
	protected boolean canOpenMenu;
	protected static Queue nameSource = new Queue();
	protected static Queue dialogPanel = new Queue();
	protected String givenName;  
   	protected String guideTitle;

	
	/**
	 * With delta 0, one point moves from the selected stat back to the pool itemCodes[3], but only
	 * while the stat is above its BattleController baseline. Any other delta moves one point from
	 * the pool into the stat while hasPending is set. For example, pool 2 and stat 6 over baseline
	 * 5 become pool 3 and stat 5. hasPending is then recomputed as pool > 0.
	 */
	protected void adjustCounters(int delta) { int index = selection[2]; if (delta == 0) { if (index == 0) {  if (itemCodes[index] > BattleController.frameCount) { itemCodes[index]--; itemCodes[3] = (itemCodes[3] + 1); }} else if (index == 1) { if (itemCodes[index] > BattleController.pendingAction) { itemCodes[index]--; itemCodes[3] = itemCodes[3] + 1;}} else if (index == 2 ) { if (itemCodes[index] > BattleController.currentScene) { itemCodes[index]--; itemCodes[3] = itemCodes[3] + 1; }}}else if (hasPending) { itemCodes[index]++; itemCodes[3]--; } if (itemCodes[3] > 0) hasPending = true; else hasPending = false; }
	
	/**
	 * Sends only the differences from the baselines, and only if at least one stat changed. A stat
	 * of 7 over a baseline of 5 is sent as "2".
	 */
	protected void sendSetpoint() { if (itemCodes[0] != BattleController.frameCount || itemCodes[1] != BattleController.pendingAction || itemCodes[2] != BattleController.currentScene) { BattleController.beginWait(); BattleController.sendCommand("setpoint", BattleController.player.playerId, "0", String.valueOf(itemCodes[0] - BattleController.frameCount), String.valueOf(itemCodes[1] - BattleController.pendingAction), String.valueOf(itemCodes[2] - BattleController.currentScene), true); }}

	// 强制设置窗口选择位置 
	protected void setCursor(int mode, int cursorRow, int cursorCol) {	
		this.mode = mode;		
		selection[0] = cursorRow;
        selection[1] = cursorCol;
        pageStart[0] = 0;
        pageStart[1] = 0;
        pageStart[2] = 0;
	}
	
	
    // 设定菜单窗口状态
	protected  void setupMenu(int commandType, String[] titles, String[] options) {	
		mode = 0;
		scrollOffset2 = 0;
		this.commandType = commandType;		
		
        if (commandType == 23) {        	
        	isListMode = true;        	
        } else {
        	reset();
        } 
        
		this.titles = titles;
		setOptions(options);        
		cameraX = 0; cameraY = 0;	
			  		
		if (this.commandType == 0) {			
			mode = 1;
			visibleRows = 9;
		  	int len = options.length;		  	
		  	int w = 0;
		  	for (int i = 0; i < len; i++) {
		  		int j = GraphicsUtil.smallFont.stringWidth(armorNames[i]);
		  		w = w > j ? w : j;
		  	}
		  	// With more rows than fit, the block shifts 3 pixels right. On a 240-wide screen with
		  	// w = 100, contentX is 73 instead of 70.
		  	if(len >visibleRows)  // 需要滚动 宽度留出来
		  	contentX = (MainCanvas.screenWidth - w+6)>> 1;
		  	else contentX = (MainCanvas.screenWidth - w)>> 1;
		  	contentY =  80;
		}
		else if (this.commandType == 1) {
			cameraX = 1;
			cameraY = MainCanvas.screenHeight - lineHeight;
			visibleRows = 5;
			pageStart[0] = 1;
			selection[0] = 3;
		}
		else if (this.commandType == 2 || this.commandType==54) {
	    	cameraX = 32;
			cameraY = 20;
			listX = 35;
		  	if (titles != null && titles[0] != null)
		  		contentX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(titles[0])) >> 1;
		  	else contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit<<1)) >> 1;
		  	listY = cameraY + lineHeight;
		  	visibleRows  = 7;
		  	if(compactMode) visibleRows = 5;
		  	// When paused, the row count follows the screen height and font size instead of the
		  	// fixed 7 or 5.
		  	if (paused) visibleRows = (MainCanvas.screenHeight-92) / (GraphicsUtil.fontStyleFlag+ 2) - 3;
		  	mode = 2;
		  	updateDescription(2);
		}
		else if (this.commandType == 4) {			
			mode = 1;	
			selection[1] = 1;
			contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit * 9)) >> 1;
			contentY = 100;
			visibleRows = 12;
		}
		else if (this.commandType == 5) {
			contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit << 2)) >> 1;
			contentY = 30;
			listX = 6;
			listY = lineHeight;
			cameraX = 10;
			cameraY = 7;
			visibleRows = 32;
			} else if (this.commandType == 6) {
				cameraX = 4;
				cameraY = 2;
				contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit << 2)) >> 1;
				contentY = 30;
				listX = 8;
				listY = 4;
				visibleRows = 10;
				mode = 2;								
		  	  } else if (this.commandType == 7) {
				listX = 1;
				cameraY = 1;
				cameraX =1;
				contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit << 2)) >> 1;
				contentY = 30;
				 listY = 60;
				 visibleRows = 32;
				 updateDescription(8);
	  		  } else if (this.commandType == 8) {
				contentX = (MainCanvas.screenWidth >> 1) - 20;
				contentY = 30;
				listX = 3;
				listY =  74;
				mode = 0;			
				visibleRows = 220 / lineHeight;
	  		  }
	  		  else if (this.commandType == 10) {
	  			  contentX = (MainCanvas.screenWidth - 60) >> 1;
	  			  contentY = (MainCanvas.screenHeight - lineHeight * options.length) >> 1;
	  		  }
	  		  else if (this.commandType == 11) {
	  			  contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit << 2)) >> 1;
	  			  cameraX = 6;
	  			  cameraY = 25;
	  			  listX = 9;
	  			  // The option start and the detail start share the same Y here.
	  			  contentY = (listY = cameraY + lineHeight + 6);
	  		  }
	  		  else if (this.commandType == 9 || this.commandType == 12) { //对话
			    visibleRows =  8;
                mode=2;
                cameraX = (MainCanvas.screenWidth - 130) >> 1;               
	  		  }
	  		  else if (this.commandType == 13) {
				cameraY = 3;
				cameraX = 3;
				contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit << 2)) >> 1;
				contentY = 30;
				listX = 6;
				listY = 21;
				visibleRows =  12;
	  		  } else if (this.commandType == 14) {
				cameraY = 2;
				cameraX = 2;
				listX = 6;
				listY = 38;
				visibleRows = (MainCanvas.viewHeight - listY) / lineHeight;
				mode = 2;
	  		  }
		else if (this.commandType == 15) {
				selection[2] = 0;
				contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit << 2)) >> 1;
				contentY = (MainCanvas.screenHeight - (GraphicsUtil.fontSizeFlag << 2)) >> 1;
				listX = padding;
				cameraY = 7;
				listY = cameraY + lineHeight + 28;
				cameraX = 5;
				// As many rows as fit between the title bar, the bottom bar, four paddings and one
				// header line.
				visibleRows = (MainCanvas.screenHeight - bottomBarHeight - titleHeight - padding2 * 4 - lineHeight - 2) / lineHeight;
		}else if (this.commandType == 16) {
					updateDescription(9);
		}else if (this.commandType == 17) {
				mode = 1;
				contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit * 9)) >> 1;
				contentY = 50;
				visibleRows = 12;
}else if (this.commandType == 18) {
			cameraX = 32;
			cameraY = 20;
			listX = 3;
			if(titles!=null && titles[0]!=null )
			  	contentX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(titles[0])) >> 1;
			  	else contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit<<1)) >> 1;
			  	listY =   cameraY + lineHeight ;
			  		visibleRows = (MainCanvas.screenHeight - bottomBarHeight - titleHeight  -padding2 * 6) / lineHeight;
					mode = 2;		
			}else if (this.commandType == 20) {
				if(canOpenMenu)updateDescription(3);else updateDescription(5);
				cameraX = 5;
}else if (this.commandType == 21) {
					// 类型21不需要额外设置
		}else if (this.commandType == 24 || this.commandType==50) {
			mode = 1;
		}else if (this.commandType == 25) {
					mode = 1;			
					alignment = MainCanvas.clientVersion;						
		}else if (this.commandType == 26) {
					mode = 1;					
					flags[0] = (BattleController.titleVisible); 
					flags[1] = (BattleController.menuVisible);
					flags[2] = (BattleController.messageVisible); 					
					flags[3] = (BattleController.timerRunning); 
					flags[4] = (BattleController.showHelp); 					
		} else if (this.commandType == 27) {
					mode = 1;	
					flags[0] = (SoundPlayer.sfxEnabled);
					flags[1] = (SoundPlayer.musicEnabled); 
					flags[2] = (BattleController.autoFightEnabled);			
		} else if (this.commandType == 28) {
					mode = 1;	
					aiLevel = BattleController.baseLevel;
					pageIndex = BattleController.baseRange;             
					pkEnabled =  (BattleController.player.classCode  & 0xff) == 18;
					direction = BattleController.scrollStep;
					playerCount = BattleController.actorCount;
		} else if (this.commandType == 31) {
			setTips(GraphicsUtil.wrapText(givenName, 220));
			updateDescription(12);
			mode = 0;
			visibleRows = (MainCanvas.screenHeight - 80)/(GraphicsUtil.fontSizeFlag + 3);
		 }else if (this.commandType == 32) {
			setTips(GraphicsUtil.wrapText( guideTitle,220));
			updateDescription(12);
			mode = 0;
			visibleRows = (MainCanvas.screenHeight - 80)/(GraphicsUtil.fontSizeFlag + 3);
		} else if (this.commandType >=33 && this.commandType <=38) {
			mode = 1;			
			visibleRows = (MainCanvas.screenHeight - 50)/GraphicsUtil.fontSizeFlag;
			pageStart[1]=0;
		}else if (this.commandType == 51) {
			// Types 51 and 52 take the next queued text and wrap it at width 170, while types 31
			// and 32 wrap their stored text at 220.
			givenName = (String)dialogPanel.poll();
			setTips(GraphicsUtil.wrapText(givenName, 170));
			mode = 0;
			updateDescription(11);
      }else if (this.commandType == 52) {
			 guideTitle = (String)nameSource.poll();
			setTips(GraphicsUtil.wrapText( guideTitle, 170));
			mode = 0;
			updateDescription(11);
		}else if (this.commandType == 53) {
			selection[0] = 0;
			selection[1] = 0;
			pageStart[0] = 0;
			coins = 0;
			visibleRows = (245) / (GraphicsUtil.fontSizeFlag + 3);
		} else if(commandType==56||commandType==57	
				||commandType==59
				) {
			// 这些类型保持默认设置
		} else {
			// Any type not listed above opens at the detail level, using the full screen height
			// less two rows.
			mode = 2;
			visibleRows = MainCanvas.screenHeight / lineHeight - 2;
		}
	}
	
	/**
	 * Returns null for any job name not listed.
	 */
	protected static String getRankTitle(String chname) {
		String ret = null;
		if (BattleController.player.jobName.equals("少林") || BattleController.player.jobName.equals("明教")) {						
			ret = "力士";
		} else if (BattleController.player.jobName.equals("武当") || BattleController.player.jobName.equals("白莲")) {
	        ret = "侠客";
	    } else if (BattleController.player.jobName.equals("全真") || BattleController.player.jobName.equals("逍遥")) {
	        ret = "道士";
	    }
		return ret;
	}
	
	/**
	 * Any dname other than "男性" uses the second table. An unknown rname gives -1, and a null dname
	 * throws.
	 */
	protected static int getAvatarId(String rname, String dname) {
		if (dname.equals("男性")) {
			if (rname.equals("少林"))  return 1;
			if (rname.equals("武当"))  return 201;
			if (rname.equals("全真"))  return 401;
			if (rname.equals("明教"))  return 1001;
		    if (rname.equals("白莲"))  return 1201;
		    if (rname.equals("逍遥"))  return 1401;
		} else {
			if (rname.equals("少林"))  return 101;
			if (rname.equals("武当"))  return 301;
			if (rname.equals("全真"))  return 501;
			if (rname.equals("明教"))  return 1101;
		    if (rname.equals("白莲"))  return 1301;
		    if (rname.equals("逍遥"))  return 1501;
		}
		return -1;
	}
	
	protected void reset() {
		pageStart[2] = 0;
		selection[2] = 0;
		// While screenState is 12, itemIds and descriptionLines survive a reset.
		if (BattleController.screenState != 12) itemIds = null;
		armorNames = null;
		if (BattleController.screenState != 12) descriptionLines = null;
		messageLines = null;
		keys = null;

		// Titles and the first two cursors are cleared only when resetting from the title level.
		if (mode == 0) {
			pageStart[1] = 0;
			selection[0] = 0;
			selection[1] = 0;
			titles = null;
		}
		
		if (BattleController.itemMap != null) {
			BattleController.clearTable(BattleController.itemMap);
		}
	}
	

	protected final String getSubLabel() {
		// 没有对应的键值时返回"-1"
		if (keys != null && selection[2] < keys.length && selection[2] >= 0 && keys[selection[2]] != null) 
			return keys[selection[2]];
		return "-1";
	}
	protected void setValues(int[] values) {
		this.itemIds = values;
	}
	protected void setIndexes(int[] indexes) {
		this.indexValues  = indexes;
	}


	// 设定选项以及名称
	protected void setOptions(String[] options) { 
		if (options != null) {
			int len = options.length;	
			if (!options[0].startsWith("0")) {
				if (!options[0].equals("")) options[0] = 0 + options[0];
				for (int j = 1; j < len && j < 10; j++) {
					options[j] = j + options[j];
				}
				if (len > 10) options[10] = "*" + options[10];
			}
		}
		if (commandType == 23) {			
			buttonLabels = options;	
			commandType = 0;//类型23之后按类型0处理
		} else armorNames = options;
	}
	
	// 设定说明内容
	protected void setLabels(String[] messages, String[] keyNames) {
			// Most types switch to the detail level when their details arrive. The listed types
			// keep the level they were on.
			if ( commandType == 2 && (BattleController.menuState == 4
					|| BattleController.menuState == 7)) 
					mode = 2;								
			else if( commandType != 8 && commandType != 5&& commandType != 7 && commandType != 11 &&commandType != 53&&commandType != 57&&commandType != 59)
			mode = 2;				
			if (commandType == 2 && messages != null) {
				int len = messages.length;
				// Type 2 details are numbered like setOptions, except that an empty first entry
				// still gets its "0".
				if (!messages[0].startsWith("0")) {
					for (int j = 0; j < len && j < 10; j++) messages[j] = j + messages[j];
					if (len > 10) messages[10] = "*" + messages[10];
				}
			}
			messageLines =  messages;
			keys = keyNames;					
			if (commandType == 9|| commandType == 12) {
				int max = visibleRows > messageLines.length ? messageLines.length - 1 : visibleRows - 1;
				// Subtraction binds tighter than >>, so this is (screenHeight - 24 * rows) / 2 -
				// 10. With height 320 and 3 rows, that gives 124 - 10 = 114. The row count is the
				// smaller of visibleRows and the message count.
				cameraY =  (MainCanvas.screenHeight - 24 * (max + 1) >> 1) -10;
				// Centres the first message between the two cameraX margins. messages must be
				// non-null and non-empty here.
				listX = (MainCanvas.screenWidth - cameraX - cameraX - GraphicsUtil.smallFont.stringWidth(messages[0])>> 1) + cameraX;
				
				if (messages[0].indexOf('@') != -1) listX += GraphicsUtil.smallFont.stringWidth("@") - 2;			
			}		
 
		}
	/**
	 * New tips always start scrolled to the top.
	 */
	protected void setTips(String[] tips) {
		descriptionLines = tips;		
		pageStart[2] = 0;
		scrollOffset = 0;
		scrollOffset2 = 0;
	}
	
	// 移动游标
	void moveCursor(int delta){    
		if(commandType == 11)
			scrollOffset2 = 0;
			
		if (commandType == 7|| (commandType == 2&&comboEnabled)) {
			BattleController.hintTimer = 0;
		}
	
		int limit = 0;
		if(mode == 2){
			scrollOffset2 = 4;//单排 文字水平偏移
		}
		if (mode == 0) {			
			limit = titles.length;
		} else if (mode == 1) {
			if(commandType==2 && descriptionLines!=null && (BattleController.menuState == 7||BattleController.menuState == 4))
				limit = descriptionLines.length;
			else if (armorNames == null) BattleController.startGame(true);
			else limit = armorNames.length;
		} else {
			if (commandType == 5 && mode == 3)
                limit = 3;
          else if (commandType == 3||(commandType == 2&&mode == 2&&descriptionLines!=null&& 
          		BattleController.menuState != 7
          		&&BattleController.menuState != 4) 
                )
                limit = descriptionLines.length;
			else if (commandType == 14) limit = 3;
			else if (commandType == 13) limit = 10;
			else if (messageLines != null) limit = messageLines.length;
			else if (keys != null) {
				limit = keys.length;
    		}		
            else if (itemIds != null) limit = itemIds.length;
		}
		// 多页列表按整页移动
		if ((commandType == 3 || commandType == 14||(commandType == 2  &&  descriptionLines!=null &&BattleController.menuState != 4&&BattleController.menuState != 7)) && limit > visibleRows) {
			delta *= visibleRows;
		}
		int position = 0;
		// Type 16 cycles through exactly three choices, 0 to 2, without regard to limit.
		if(commandType == 16 ) { // 三个选项循环选择
			  BattleController.hintTimer =0; 
			  position = selection[mode] + delta;
			if(position<0){    
				selection[mode] = 2; return;}
	       else if(position >2) {
	          selection[mode] = 0; return;}
		}
		else position = selection[mode] + delta;
		if (position < 0) {
            selection[mode] = 0;
            if (commandType == 14) { pageStart[mode] = 0; return;}
			else if (limit > 0 && (commandType == 1 || mode == 2)) {
				    // Pressing up once from the top wraps to the last item. A paged step instead
				    // lands on the start of the last page: with 12 items and 5 rows, selection
				    // becomes 7.
				    if(delta != -1)//直接移到上頁尾
				       selection[mode] = limit - visibleRows;
			          else if (limit > 0) 
				    	   selection[mode] = limit - 1;
			}
			// If the new selection lies past the first page, the window scrolls so the last page
			// is shown.
			if (selection[mode] >= visibleRows) {
				pageStart[mode] = (limit - visibleRows);
            } return;
		} else if (position >= limit) {			
			// Moving past the end wraps to the top for type 1 and for detail lists.
			if (commandType == 1 || mode == 2 ) {
				pageStart[mode] = 0;
				selection[mode] = 0; return;
			} else if (commandType == 7 && mode == 0) {
				// For type 7, moving past the last title switches to the detail level and
				// dispatches command 3.
				mode = 2;
				BattleController.handleCommand(3,true);
			} else if (commandType == 5 && mode == 3) { 
				selection[mode] = 0;
			} else {
				if(selection[mode] > limit) selection[mode] = limit - visibleRows;
			}
		} else {//在limit范围内，加了delta
			selection[mode] = position;
			// The window follows the cursor by delta once it leaves the first page. With 5 rows,
			// moving from 4 to 5 raises pageStart by 1.
			if (selection[mode] >= visibleRows) {
				            pageStart[mode] += delta;
			}
			else pageStart[mode] = 0;
		}
	}

	protected int getCursor(int index) {
		return selection[index];
	}

	protected void setScroll(int delta, int adjust) {
	    // Applies only once the detail cursor is past the first page. A negative result is
	    // ignored.
	    if (selection[2] >= visibleRows) {
	        int scroll = delta + adjust;
		    if (scroll >= 0)
		        pageStart[2] = scroll;
	    }
	}

	protected int getScroll(int index) {
		return pageStart[index];
	}

	protected int getCount(int index) {
		// Returns -1 for a missing array, so callers can tell it apart from an empty one (0).
		if (index == 0) return titles == null ? -1 : titles.length;
		if (index == 1) return armorNames != null ? armorNames.length : -1;
		return keys == null ? -1 : keys.length;
	}

	/**
	 * Returns "" for a negative cursor, a missing array or an index past the end, never null.
	 */
	protected String getLabel(int index) { 
		if (selection[index] >= 0) {
			if (index == 0) {
				if (titles == null) return "";
					if (selection[index] < titles.length) 
						return titles[selection[index]];
			} else if (index == 1) {
				if (armorNames == null) return "";
				if (selection[index] >= 0 && selection[index] < (armorNames.length ))
						return armorNames[selection[index]];
			}else if (index == 2) {
				 if (messageLines == null) return "";
				 if (selection[index] >= messageLines.length) return "";
                  return messageLines[selection[index] ];
			} 
		}
		return "";
	}
	
	protected String getLabelBase(int index) {
		String line = getLabel(index);
		// Drops everything from the first '(', so "Sword(3)" gives "Sword". Text without '(' is
		// returned whole.
		int pivot = line.indexOf('(');
		if (pivot != -1) line = line.substring(0, pivot);
		return line;
	}

}
