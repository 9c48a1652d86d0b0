package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fenmeRio.FenmeRio;

/**
 * Most state here is static and shared across instances. Only the fields without static belong to
 * one panel.
 */
public class MenuPanel
{
  /**
   * roleSprites, roleBackImages, roleColors and roleTitles run in parallel, one entry each, indexed by
   * selection[0].
   * This array is static, so every MenuPanel shares it. The same goes for selection, whose
   * entry 1 is the highlighted row on every menu drawn here.
   * One sprite slot per list, indexed like selection and pageStart.
   */
  protected static Sprite[] roleSprites = new Sprite[3];
  protected static Image[] roleBackImages = new Image[3];
  protected static int[] menuIndexes = new int[3];
  protected static int[] roleColors = new int[3];
  protected static String[] roleTitles = new String[3];
  protected static int currentTab;
  protected static Vector roleList = new Vector();
  protected static Image figureImage = null;
  protected static Image equipmentBoxImage = null;
  protected static Image itemBoxImage = null;
  protected static Image addMinusImage = null;
  protected static Image arrowImage = null;
  /**
   * Loaded once at class initialization, before any instance exists. The null fields are left for
   * other code to fill.
   * These images load once when the class initializes and are shared by every instance.
   */
  protected static Image sideArrowImage = GraphicsUtil.loadImage("/arrow_new.png");
  // world select frame image
  private static Image worldFrameImage = GraphicsUtil.loadImage("/worldSelectFrame.png");
  private static Image cachedImage = null;
  // title bar image
  protected static Image titleBarImage = GraphicsUtil.loadImage("/title_bar_new.png");
  protected static Image cornerImage = GraphicsUtil.loadImage("/corner_new1.png");
  protected static Image cornerAltImage = GraphicsUtil.loadImage("/corner_new2.png");
  protected static Image cornerAltOrangeImage = GraphicsUtil.loadImage("/corner_new2_orange.png");
  protected static Image cornerDarkImage = GraphicsUtil.loadImage("/corner_new3.png");
  // message box corner image
  protected static Image messageCornerImage = GraphicsUtil.loadImage("/corner_new3_message.png");
  protected static Image backImage = null;
  protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");
  // button image
  protected static Image buttonImage = GraphicsUtil.loadImage("/button_new.png");
  // bag icon image
  private static Image bagImage = GraphicsUtil.loadImage("/bag.png");
  static Image goldImage = null;
  static Image silverImage = null;
  private static Image skkImage = GraphicsUtil.loadImage("/skk.png");
  // tick image
  protected static Image tickImage = GraphicsUtil.loadImage("/tick.png");
  protected static Image guideTitleBarImage = null;
  protected static Image guideCornerImage = GraphicsUtil.loadImage("/corner_new_guide.png");
  protected static Image guideButtonImage = null;
  protected static int[] itemCodes = new int[4];
  protected static String[] itemTypes;
  protected static boolean pointsLeft;
  protected static boolean paused;
  protected static boolean profileShown;
  /**
   * Five toggles edited by the settings panels and copied out only on confirm.
   */
  // 各选项的勾选状态
  private boolean[] flags = new boolean[5];
  private byte qualityMode;
  private byte giftAcceptMode;
  private byte teamInviteMode;
  
  // 是否打开PK
  private boolean pkEnabled;
  private byte scrollSpeed;
  private byte playerCount;
  // 细节窗口的X偏移量
  private static int detailX;
  // 细节窗口的Y偏移量
  private static int detailY;
  // 菜单选项显示起始位置，跟随选择数量有变化
  private static int contentX;
  private static int contentY;
  // 细节显示起始X位置，跟随标题规格有变化
  // list origin x
  private static int listX;
  // 细节显示起始Y位置，跟随标题规格有变化
  // list origin y
  private static int listY;
  // 一个选项栏位的高度
  // line spacing
  private static int lineHeight;
  private int[] itemIds;
  private int[] indexValues;
  // 层级0内容，可以单独设置标题
  // header labels
  private String[] titles;
  /**
   * Wrapped lines for the guide panel outside mode 1, and for the notice panel.
   */
  // 信息对话框使用
  // description lines
  private String[] descriptionLines;
  // 滚动屏幕说明文字偏移量
  // scroll offset
  private int scrollOffset;
  // 层级1内容，菜单选择文字内容
  private String[] optionLabels;
  // 类型23菜单设定的选项文字
  // button labels
  private String[] buttonLabels;
  // 层级2内容，细节说明
  // message lines
  private String[] messageLines;
  protected String[] keys;
  /**
   * Cursor per mode. Most handlers index it with the current mode, 0 to 2.
   * Indexed by level (0 title, 1 option, 2 detail). It is static, so every MenuPanel shares one
   * cursor, while pageStart belongs to each instance.
   * Index 0 is the tab for the three per-tab arrays, index 1 the item-list row, and index 2 the
   * sub-list or message row.
   */
  // cursor indices per page
  // 当前选中项索引
  // Selected index for each list
  // 当前选中项
  protected static int[] selection = new int[3];
  protected static byte selectedSlot;
  /**
   * First visible row per mode, indexed the same way as selection.
   * Index 1 scrolls the item list and index 2 the description and message lists.
   */
  // 滚屏时用到
  // scroll positions per page
  // First visible index for each list
  private int[] pageStart = new int[3];
  // header image
  protected static Image headerImage;
  protected static boolean showHeaderImage;
  protected static String playerName;
  /**
   * Number of text rows the target list may fill before it stops drawing entries.
   * Number of mail entries drawn on one page.
   */
  // 菜单一次显示的选项行数
  // rows per screen
  private int visibleRows;
  // 菜单窗口使用者指令类型
  // Command type, selects how the list text is drawn
  protected int commandType;
  /**
   * Picks the topic shown by the help pages. Combat help handles 0–6 and misc help handles 0–3.
   */
  protected byte cursorIndex;
  
  protected static boolean isListMode;
  protected static boolean confirmPressed;
  protected static boolean backPressed;
  /**
   * Shared by the marquee in drawListBox and the line timer in drawScrollingLines.
   */
  private static int scrollTick;
  // 菜单窗口目前操作的层级  0是标题，1是选项，2是细节
  // Panel sub-state: 1 draws the overlay list, 2 draws a dialog
  protected int mode;
  protected int subMode;
  /**
   * Starts at -1, which is outside every array index.
   */
  protected static int selectedIndex = -1;
  protected static boolean secondPageShown;
  protected static boolean rewardPicked;
  /**
   * Framed boxes start padding*2 left of and verticalPadding*2 above the list origin.
   */
  // horizontal inset
  // Padding
  protected static int padding = 3;
  // vertical inset
  protected static int verticalPadding = 5;
  /**
   * Static initializers run in textual order. These four read images loaded above, and moving them
   * before those loads would read null.
   */
  // Computed layout dimensions
  protected static int titleHeight = titleBarImage.getHeight();
  /**
   * Uses half the button image height.
   * The button image holds two frames stacked vertically, so one bar is half its height.
   */
  protected static int bottomBarHeight = buttonImage.getHeight() >> 1;
  protected static int buttonWidth = buttonImage.getWidth();
  protected static int bagHeight = bagImage.getHeight();
  protected static int rowHeight = 25;
  protected static int step = 1;
  protected static int columns = 3;
  
  // Scroll counter for marquee animation
  protected short mailScrollX;
  protected boolean taskAvailable;
  protected static byte maxVisibleRows;
  protected static byte descriptionRows;
  protected static byte mapVisibleRows;
  protected static byte mapVisibleColumns;
  protected byte mapTopRow = 5;
  protected byte mapLeftColumn = 5;
  protected byte cursorRow;
  protected byte cursorColumn;
  protected byte locationRow;
  protected byte locationColumn;
  protected String message = null;
  protected String[] lines = null;
  protected static Queue noticeMessages = new Queue();
  
  protected static Queue helpMessages = new Queue();
  
  // Queue of mail entries
  protected static Queue mailQueue = new Queue();
  protected static String selectedName;
  protected static String mailTitle;
  protected static Mail currentMail;
  private static int iconCellSize = 14;
  private static int frameMargin = 10;
  private static int frameInset = 5;
  /**
   * Six rows of ten codes each, so the first index must be 0 to 5.
   */
  protected static int[][] skillTable = {
    { 1, 2, 11, 12, 13, 14, 15, 16, 101, 102 }, 
    { 1, 2, 11, 12, 13, 14, 15, 101, 102, 103 }, 
    { 1, 2, 11, 12, 13, 14, 15, 16, 101, 102 }, 
    { 1, 2, 11, 12, 13, 14, 15, 16, 101, 102 }, 
    { 1, 2, 11, 12, 13, 14, 15, 101, 102, 103 }, 
    { 1, 2, 11, 12, 13, 14, 15, 16, 101, 102 } };
  /**
   * Six entries, the same count as the rows of skillTable.
   */
  private static String[] sceneCodes = { "qz", "sl", "bl", "mj", "wd", "xy" };
  private byte savedState;
  private int baseStrength;
  private int baseDexterity;
  private int baseIntelligence;
  int basePoints;
  
  /**
   * Entries 0..2 are the stat values and entry 3 is the pool of points left to assign.
   */
  protected short[] pointDeltas = new short[4];
  /**
   * Index of the first bag item shown. The bag grid shows 30 items from here, and the cursor at
   * selection[2] is drawn relative to it.
   */
  private short bagTopIndex = 0;
  /**
   * Y of the first line of text that is too tall for the description box. The item description
   * and extraLines share it.
   * One scroll offset serves every scrolling panel, so its value carries over when switching
   * panels.
   */
  // vertical position of auto-scrolling text
  // Scroll position of text that does not fit its box
  // 字符串滚动时的当前纵坐标值
  private short scrollPos;
  /**
   * Wrapped body lines for the mail and insert-item panels; null means there is no body to draw.
   */
  private String[] extraLines = null;
  
  protected boolean showOverlay;
  // horizontal scroll offset of the selected over-long list entry
  protected static short messageScrollX;
  protected String[] goalLines;
  protected boolean confirmed;
  protected static String[] equipNames = new String[4];
  protected static String[] equipDescriptions = new String[4];
  // Equipment codes per slot
  protected static int[] equipCodes = new int[4];
  
  protected String helpMessage;
  protected String guideText = "新手指导对于一个新人玩家来说非常有用，您确定不再需要新手指导了吗？一旦点击“关闭”后，从此不再弹出对话框进行新手相关指导。";
  /**
   * Top y of the sliding guide or notice panel.
   */
  protected short guidePanelY;
  protected String noticeMessage;
  boolean selfLocked = false;
  boolean partnerLocked = false;
  // 画面忙时
  boolean cancelPending = false;
  String tradePartnerName = null;
  String tradePartnerId = null;
  Queue ownTradeItems = null;
  Queue partnerTradeItems = null;
  byte partnerItemCursor = 0;
  // Set by GameMessageHandler from the role list and role info replies, and by NPC talk (MT).
  protected static int roleCount;
  protected static Image roleIcon;
  protected static boolean roleInfoReady, hideSpeaker;

  public MenuPanel()
  {
    // These are static fields, so every new instance rewrites the layout metrics shared by all
    // panels.
    try
    {
      // derive layout metrics from the font height and screen size
      lineHeight = GraphicsUtil.smallFontHeight;
      // Byte cast truncates the row count. Example: height 320, bottom bar 20, title 30, padding 5
      // and line 16 give (320-20-30-15-48)/16 = 207/16 = 12. A zero font height throws here and
      // lands in the empty catch.
      maxVisibleRows = (byte) ((MainCanvas.screenHeight - bottomBarHeight - titleHeight - verticalPadding * 3 - lineHeight * 3) / lineHeight);
      // For a non-negative width this is width / 16, so 240 gives 15.
      mapVisibleColumns = (byte) (MainCanvas.screenWidth >> 4);
      // Subtraction binds tighter than the shift, so this is (height - 50) >> 4. For example, 320
      // gives 270 >> 4 = 16.
      mapVisibleRows = (byte) (MainCanvas.screenHeight - 50 >> 4);
    }
    catch (Exception e1) {}
    reset();
  }


  /*
   * Menu panel whose cursor and page state are kept mostly in static fields. Every instance
   * therefore shares selection, selectedSlot and the listed images.
   */

    /**
     * Handles the last key press for the menu that is currently shown.
     */
    protected void handleInput()
    {
        // Any exception while handling a key is logged with an "mhEx" prefix and swallowed. State
        // changed before the throw is kept.
        try
        {
            // Both flags are cleared on every call, so a caller sees only what this key press
            // caused. confirmPressed follows a confirm and backPressed follows a back.
            backPressed = false;
            confirmPressed = false;
            // Types 1 and 16 are forced to mode 0, and 3, 9 and 12 to mode 2, on every key. A mode
            // set for them during this call does not survive to the next call.
            if (this.commandType == 1 || this.commandType == 16) {
                this.mode = 0;
            }
            if (this.commandType == 3 || this.commandType == 9 || this.commandType == 12) {
                this.mode = 2;
            }
            switch (MainCanvas.lastKey) {
                case -7:
                    if (this.commandType == 6) {
                        if (this.mode == 0) {
                            this.mode = 2;
                            return;
                        }
                    } else {
                        if (this.commandType == 10) {
                            return;
                        }
                        if (this.commandType != 1 && this.commandType != 9) {
                            if (this.commandType == 14) {
                                if (this.mode == 0) {
                                    this.mode = 2;
                                    return;
                                }
                                if (this.mode == 2) {
                                    endEdit(false);
                                }
                            } else if (this.commandType == 16) {
                                for (int i = 0; i < 3; i++) {
                                    roleSprites[i] = null;
                                }
                                MainCanvas.setState((byte) 7);
                                MainCanvas.showCharacterMenu(0, 0, 0);
                            } else if (this.commandType != 2
                                    || BattleController.screenState != 4 && BattleController.screenState != 7) {
                                if ((this.commandType == 2 || this.commandType == 18) && this.mode == 1) {
                                    this.mode = 2;
                                    selection[1] = 0;
                                    return;
                                }
                                if (this.commandType != 6 && this.commandType != 15) {
                                    if (this.commandType == 11) {
                                        if (this.mode == 1) {
                                            selection[1] = 0;
                                            this.mode = this.subMode;
                                            return;
                                        }
                                    } else {
                                        if (this.commandType == 7 && this.mode == 1) {
                                            this.mode = this.subMode;
                                            selection[1] = 0;
                                            return;
                                        }
                                        if (this.commandType == 5) {
                                            // Back first closes the overlay, then leaves the
                                            // option menu. Only from the main view does it request
                                            // a refresh and drop extraLines.
                                            if (this.showOverlay) {
                                                this.showOverlay = false;
                                                return;
                                            }
                                            if (this.mode == 1) {
                                                this.mode = this.subMode;
                                                selection[1] = 0;
                                                return;
                                            }
                                            backPressed = true;
                                            this.extraLines = null;
                                            return;
                                        }
                                        if (this.commandType == 6 || this.commandType == 8 || this.commandType == 13) {
                                            if (this.mode == 1) {
                                                selection[1] = 0;
                                                this.mode = 2;
                                                return;
                                            }
                                            backPressed = true;
                                            return;
                                        }
                                        if (this.commandType == 2 && this.mode == 2 && this.descriptionLines != null) {
                                            // For type 2 in mode 2, back scrolls the description
                                            // one row while lines remain below the visible page.
                                            // Only at the end does it fall through to leave.
                                            if (this.pageStart[2] + this.visibleRows < this.descriptionLines.length) {
                                                moveCursor(1);
                                                return;
                                            }
                                        } else if (this.commandType == 20) {
                                            // Leaving type 20 clears mailScrollX, rewardPicked and
                                            // scrollOffset, so the next opening starts fresh.
                                            this.mailScrollX = 0;
                                            rewardPicked = false;
                                            this.scrollOffset = 0;
                                        } else if (this.commandType == 11) {
                                            if (this.mode == 1) {
                                                this.mode = 0;
                                                return;
                                            }
                                        } else if (this.commandType != 25 && this.commandType != 26
                                                && this.commandType != 27 && this.commandType != 28) {
                                            if (this.commandType == 0 && isListMode) {
                                                isListMode = false;
                                            } else if (this.commandType == 51) {
                                                if (this.mode != 1) {
                                                    this.mode = 1;
                                                    return;
                                                }
                                            } else if (this.commandType == 53) {
                                                if (this.mode == 1 || this.mode == 2) {
                                                    this.mode = 0;
                                                    return;
                                                }
                                            } else if (this.commandType == 55) {
                                                // While a cancel is pending, back only clears cancelPending, and no
                                                // refresh is requested.
                                                if (this.cancelPending) {
                                                    this.cancelPending = false;
                                                    return;
                                                }
                                                if (this.mode == 1) {
                                                    this.mode = this.subMode;
                                                    return;
                                                }
                                            } else if (this.commandType == 56) {
                                                if (this.mode == 1) {
                                                    this.mode = 0;
                                                    return;
                                                }
                                            } else if (this.commandType == 57) {
                                                if (isListMode || this.mode == 1) {
                                                    isListMode = false;
                                                    this.mode = 0;
                                                    return;
                                                }
                                            } else {
                                                if (this.commandType == 58) {
                                                    // Back from type 58 also returns to type 57 mode 0,
                                                    // but without setting any mail fields.
                                                    this.mode = 0;
                                                    this.commandType = 57;
                                                    isListMode = false;
                                                    updateDescription(14);
                                                    return;
                                                }
                                                if (this.commandType == 59 && this.mode == 1) {
                                                    this.mode = 0;
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                } else if (this.mode == 1) {
                                    selection[1] = 0;
                                    this.mode = 2;
                                    return;
                                }
                            }
                        } else {
                            // Type 9 clears roleList before leaving to state 1. Type 1 leaves
                            // without clearing it.
                            if (this.commandType == 9) {
                                BattleController.clearVector(roleList);
                            }
                            MainCanvas.setState((byte) 1);
                        }
                    }
                    // Back paths that fall through here, rather than returning, set backPressed.
                    // The early returns above change only the panel's mode.
                    backPressed = true;
                    break;
                case -6:
                case 8:
                    // Key 8 shares this case with -6. For types 25 to 27, key 8 only records the
                    // choice and returns. Only -6 goes on to apply the settings below.
                    if (MainCanvas.lastKey == 8) {
                        switch (this.commandType) {
                            case 25:
                                // Type 25 stores the choice only in qualityMode. The apply block
                                // below does nothing for type 25.
                                this.qualityMode = (byte) selection[1];
                                return;
                            case 26:
                            case 27:
                                // A toggle flips only this panel's copy in flags. Nothing reaches
                                // BattleController until confirm is pressed with -6.
                                this.flags[selection[1]] = !this.flags[selection[1]];
                                return;
                            default:
                                break;
                        }
                    }
                    if (this.commandType != 25) {
                        if (this.commandType == 26) {
                            BattleController.showNames = this.flags[0];
                            BattleController.menuVisible = this.flags[1];
                            BattleController.messageVisible = this.flags[2];
                            BattleController.showMinimap = this.flags[3];
                            if (this.flags[4] != BattleController.showHelp) {
                                if (this.flags[4]) {
                                    // The argument sent is "0" when the new help flag is on and
                                    // "1" when it is off. The request goes out only when flags[4]
                                    // differs from the current showHelp, and showHelp is updated
                                    // right after sending.
                                    BattleController.sendCommand("switchHelp", BattleController.player.playerId, "0", null, null, null, true);
                                } else {
                                    BattleController.sendCommand("switchHelp", BattleController.player.playerId, "1", null, null, null, true);
                                }
                                BattleController.showHelp = this.flags[4];
                            }
                        } else if (this.commandType == 27) {
                            // Each of the first two setters is called only when its flag differs
                            // from the SoundPlayer value compared here. setAutoFightEnabled is
                            // applied every time.
                            if (SoundPlayer.sfxEnabled != this.flags[0]) {
                                BattleController.setSfxEnabled(this.flags[0]);
                            }
                            if (SoundPlayer.musicEnabled != this.flags[1]) {
                                BattleController.setMusicEnabled(this.flags[1]);
                            }
                            BattleController.setAutoFightEnabled(this.flags[2]);
                        } else if (this.commandType == 28) {
                            // The ai request is sent only on a change, and beginWait is called
                            // before it. The team switch below is sent without that call.
                            if (BattleController.giftAcceptMode != this.giftAcceptMode) {
                                BattleController.giftAcceptMode = this.giftAcceptMode;
                                BattleController.beginWait();
                                BattleController.sendCommand("ai", BattleController.player.playerId, String.valueOf(BattleController.giftAcceptMode), null, null, null, true);
                            }
                            if (BattleController.teamInviteMode != this.teamInviteMode) {
                                BattleController.teamInviteMode = this.teamInviteMode;
                                BattleController.sendCommand("switchTeam", BattleController.player.playerId, String.valueOf(BattleController.teamInviteMode), null, null, null, true);
                            }
                            // switch_pk is sent only when pkEnabled disagrees with whether the low
                            // byte of statusFlags equals 18. No request goes out when they already
                            // agree.
                            if (this.pkEnabled && (BattleController.player.statusFlags & 0xFF) != 18) {
                                BattleController.sendCommand("switch_pk", BattleController.player.playerId, "1", null, null, null, false);
                            } else if (!this.pkEnabled && (BattleController.player.statusFlags & 0xFF) == 18) {
                                BattleController.sendCommand("switch_pk", BattleController.player.playerId, "0", null, null, null, false);
                            }
                            // scrollSpeed is kept in 1..6 by the left/right handlers, and giftAcceptMode
                            // and teamInviteMode in 0..3 and 0..2. These values are copied out only
                            // here, on confirm.
                            BattleController.scrollStep = this.scrollSpeed;
                        }
                    }
                    if (this.commandType == 6) {
                        if (this.mode == 2) {
                            this.mode = 0;
                            return;
                        }
                        if (this.mode == 0) {
                            sendSetpoint();
                            this.mode = 2;
                        }
                        return;
                    }
                    if (this.commandType == 10) {
                        confirmPressed = true;
                        return;
                    }
                    if (this.commandType == 14) {
                        if (secondPageShown) {
                            endEdit(false);
                        } else {
                            if (this.mode == 2) {
                                this.mode = 0;
                                return;
                            }
                            if (this.mode == 0) {
                                applyPoints();
                                endEdit(true);
                                this.mode = 2;
                            }
                        }
                    } else if (this.commandType != 2 || this.mode != 2 || selection[2] != 1
                            || !getLabelBase(2).endsWith("寄存")) {
                        if (this.commandType == 16) {
                            // selectedIndex is taken before addElement, so it is the index the new
                            // entry will have.
                            selectedIndex = roleList.size();
                            // Each entry holds name, "0", a school label, gender and a place
                            // label. The school depends on selection[0] and the upright label. A
                            // selection[0] outside 0..2 adds nothing, yet the state still changes
                            // to 4.
                            if (MainCanvas.camp.equals("正派")) {
                                if (selection[0] == 0) {
                                    roleList.addElement(new RoleSummary(new String[] { MainCanvas.playerName, "0", "少林", MainCanvas.gender, "浩气村" }));
                                } else if (selection[0] == 1) {
                                    roleList.addElement(new RoleSummary(new String[] { MainCanvas.playerName, "0", "武当", MainCanvas.gender, "浩气村" }));
                                } else if (selection[0] == 2) {
                                    roleList.addElement(new RoleSummary(new String[] { MainCanvas.playerName, "0", "全真", MainCanvas.gender, "浩气村" }));
                                }
                            } else if (selection[0] == 0) {
                                roleList.addElement(new RoleSummary(new String[] { MainCanvas.playerName, "0", "明教", MainCanvas.gender, "星月谷" }));
                            } else if (selection[0] == 1) {
                                roleList.addElement(new RoleSummary(new String[] { MainCanvas.playerName, "0", "白莲", MainCanvas.gender, "星月谷" }));
                            } else if (selection[0] == 2) {
                                roleList.addElement(new RoleSummary(new String[] { MainCanvas.playerName, "0", "逍遥", MainCanvas.gender, "星月谷" }));
                            }
                            MainCanvas.sceneId = 21;
                            MainCanvas.setState((byte) 4);
                            // The role back images are released after the state switch. Back from type 16
                            // instead releases the three role sprites.
                            for (int i = 0; i < 3; i++) {
                                roleBackImages[i] = null;
                            }
                            return;
                        }
                        if (this.commandType == 7) {
                            // Type 7 opens the option menu only for a real title whose code is
                            // non-zero. subMode remembers which list to return to when back is
                            // pressed.
                            if (this.mode == 0 && this.titles != null && selection[0] < this.titles.length
                                    && itemCodes[selection[0]] != 0) {
                                this.mode = 1;
                                this.subMode = 0;
                                return;
                            }
                            if (this.mode == 2 && this.keys != null && selection[2] < this.keys.length) {
                                this.mode = 1;
                                this.subMode = 2;
                                return;
                            }
                        } else if (this.commandType == 20) {
                            // Confirm sets hasPendingTask only when the current NPC's chosen
                            // mission flag is not 1. With more than one reward item to choose
                            // from, it also needs rewardPicked to be set.
                            if (BattleController.npcUnits[BattleController.currentNpc].missionFlags[BattleController.npcUnits[BattleController.currentNpc].missionIndex] != 1) {
                                if (BattleController.hasItemReward && BattleController.rewardItemNames.length > 1) {
                                    if (rewardPicked) {
                                        BattleController.hasPendingTask = true;
                                    }
                                } else {
                                    BattleController.hasPendingTask = true;
                                }
                            }
                        } else if (this.commandType != 21) {
                            if (this.commandType == 11) {
                                if (this.mode == 0) {
                                    this.subMode = 0;
                                    this.mode = 1;
                                    return;
                                }
                                if (this.mode == 2) {
                                    return;
                                }
                            } else if (this.commandType == 55) {
                                if (!this.cancelPending && (this.mode == 2 && BattleController.bagTables[0].size() > 0
                                        || this.mode == 0 && this.ownTradeItems.size > 0)) {
                                    // subMode keeps the list the option menu came from, so back in
                                    // mode 1 returns there. Options open only when that list has
                                    // entries and no cancel is pending.
                                    this.subMode = this.mode;
                                    this.mode = 1;
                                    selection[1] = 0;
                                    return;
                                }
                            } else if (this.commandType == 56) {
                                if (this.mode == 0) {
                                    // Walks selection[0] links from the head of repairList. A
                                    // null node means no entry is at that position and the key
                                    // does nothing.
                                    Node node = BattleController.repairList.head;
                                    for (int i = 0; i < selection[0]; i++) {
                                        node = node.next;
                                    }
                                    if (node != null) {
                                        // The repair is refused with a hint when the entry's price
                                        // exceeds BattleController.silver, and the panel
                                        // stays in mode 0.
                                        if (((ItemEntry) node.value).repairPrice > BattleController.silver) {
                                            BattleController.showHint("金钱不足支付维修费用。");
                                            return;
                                        }
                                        this.mode = 1;
                                        return;
                                    }
                                }
                            } else if (this.commandType == 57) {
                                if (this.mode == 0) {
                                    this.mode = 1;
                                    isListMode = false;
                                    setOptions(new String[] { "发送", "编辑", "附件", "移除", "收费" });
                                    selection[1] = 0;
                                    return;
                                }
                            } else if (this.commandType == 58) {
                                String label = getSubLabel();
                                if (label != null) {
                                    currentMail.hasAttachment = true;
                                    // parseInt throws on a non-numeric label. The catch at the end
                                    // of this method then logs the error and the key is dropped,
                                    // with currentMail.hasAttachment already set.
                                    currentMail.attachmentId = Integer.parseInt(label);
                                    // The upper 16 bits of the selected id are the sender. For
                                    // example, 0x00030007 gives attachmentCount 3.
                                    currentMail.attachmentCount = this.itemIds[selection[2]] >> 16 & 0xFFFF;
                                    // Confirming in type 58 turns the panel back into the type 57
                                    // compose view, with its option list rebuilt and the cursor
                                    // reset.
                                    this.commandType = 57;
                                    isListMode = false;
                                    setOptions(new String[] { "发送", "编辑", "附件", "移除", "收费" });
                                    selection[1] = 0;
                                    this.mode = 0;
                                    updateDescription(14);
                                    return;
                                }
                            } else if (this.commandType == 59) {
                                if (this.mode == 0 && currentMail.hasAttachment) {
                                    this.mode = 1;
                                    return;
                                }
                            } else if (this.commandType == 60) {
                                if (FenmeRio.pendingUrl != null) {
                                    FenmeRio.app.exitToUrl(FenmeRio.pendingUrl);
                                }
                            } else if (this.mode == 2) {
                                if (this.commandType == 5 && this.keys == null) {
                                    return;
                                }
                                if (this.commandType == 11 && itemCodes[selection[0]] == 0) {
                                    return;
                                }
                                // The first confirm opens options for the selected key. With the
                                // overlay showing, confirm instead sends a drop with the dialog
                                // text and returns without setting confirmPressed.
                                // In the quests to take (menuState 50) it asks for the quest's help.
                                if ((this.commandType == 5 || this.commandType == 11 || this.commandType == 15)
                                        && this.keys != null && selection[2] < this.keys.length && BattleController.menuState != 50) {
                                    if (this.showOverlay) {
                                        this.showOverlay = false;
                                        BattleController.beginWait();
                                        BattleController.sendCommand("drop", BattleController.player.playerId, BattleController.dialog.getSubLabel(), null, null, null, true);
                                        return;
                                    }
                                    this.subMode = this.mode;
                                    this.mode = 1;
                                    return;
                                }
                                if (this.commandType == 8 && selection[0] > 0) {
                                    // Options open only when there is at least one real message
                                    // and its sub-label is not "-1". The key is consumed either
                                    // way.
                                    if (this.messageLines != null && !this.messageLines[0].equals("没有消息")
                                            && !getSubLabel().equals("-1")) {
                                        this.mode = 1;
                                    }
                                    return;
                                }
                                if (this.commandType == 13) {
                                    this.mode = 1;
                                    return;
                                }
                                if ((this.commandType == 2 || this.commandType == 54 || this.commandType == 18)
                                        && this.optionLabels != null) {
                                    this.mode = 1;
                                    return;
                                }
                            } else {
                                // Type 5 mode 3 opens options only for a slot whose equipped id is
                                // non-zero. A zero slot swallows the key.
                                if (this.commandType == 5 && this.mode == 3) {
                                    if (BattleController.equippedIds[selectedSlot] != 0) {
                                        this.subMode = this.mode;
                                        this.mode = 1;
                                    }
                                    return;
                                }
                                if (this.commandType == 53 && this.mode == 0) {
                                    this.mode = 1;
                                    return;
                                }
                            }
                        }
                    }
                    // Confirm paths that reach here set confirmPressed. Branches that return or
                    // fully handle the key skip this.
                    confirmPressed = true;
                    break;
                case 1:
                    if (this.commandType == 5) {
                        if (BattleController.screenState == 11) {
                            if (this.mode == 2) {
                                // In the first ten rows, the up key leaves the list and returns to
                                // mode 0 instead of paging.
                                if (selection[this.mode] < 10) {
                                    this.mode = 0;
                                    break;
                                }
                                moveCursor(-10);
                                // Moving above bagTopIndex rewrites it as selection[2] / 10. For
                                // example, selection 25 under bagTopIndex 30 gives 2.
                                if (selection[2] < this.bagTopIndex) {
                                    this.bagTopIndex = (short) (selection[2] / 10);
                                }
                                updateDescription(0);
                                break;
                            }
                            if (this.mode == 1) {
                                moveCursor(-1);
                                break;
                            }
                            if (this.mode == 0) {
                                this.mode = 3;
                                selectedSlot = 0;
                                selection[1] = 0;
                                // Entering the slot row (mode 3) on screen 11 resets the slot and
                                // the option cursor.
                                BattleController.handleCommand(0, true);
                            }
                            break;
                        }
                        if (this.mode == 2) {
                            if (selection[this.mode] < 10) {
                                this.mode = 0;
                                break;
                            }
                            moveCursor(-10);
                            if (selection[2] < this.bagTopIndex) {
                                this.bagTopIndex = (short) (selection[2] / 10);
                            }
                            updateDescription(0);
                        }
                        break;
                    }
                    if (this.commandType != 2 && this.commandType != 54) {
                        if (this.commandType == 6) {
                            moveCursor(-1);
                            break;
                        }
                        if (this.commandType == 7) {
                            if (this.mode == 0) {
                                if (selection[0] >= 10) {
                                    selection[0] -= 10;
                                    BattleController.handleCommand(3, false);
                                }
                                break;
                            }
                            if (this.mode == 2) {
                                if (selection[2] >= 10) {
                                    selection[2] -= 10;
                                    BattleController.handleCommand(3, false);
                                    break;
                                }
                                this.mode = 0;
                                BattleController.handleCommand(3, true);
                                break;
                            }
                            moveCursor(-1);
                            break;
                        }
                        if (this.commandType == 8) {
                            if (this.mode == 1) {
                                moveCursor(-1);
                                break;
                            }
                            if (this.mode == 2) {
                                if (this.pageStart[2] == 0) {
                                    if (selection[2] == 0) {
                                        this.mode = 0;
                                        break;
                                    }
                                    selection[2]--;
                                    break;
                                }
                                // In the type 8 message list, moving up from the first visible row
                                // scrolls pageStart[2] up with it. Up from row 0 of the first page
                                // returns to mode 0.
                                if (selection[2] == this.pageStart[2]) {
                                    this.pageStart[2]--;
                                    selection[2]--;
                                    break;
                                }
                                selection[2]--;
                            }
                            break;
                        }
                        if (this.commandType == 11) {
                            if (this.mode == 0) {
                                if (selection[0] >= 10) {
                                    selection[0] -= 10;
                                    BattleController.handleCommand(5, false);
                                }
                                break;
                            }
                            if (this.mode == 2) {
                                if (selection[2] >= 10) {
                                    selection[2] -= 10;
                                    BattleController.handleCommand(3, false);
                                    break;
                                }
                                this.mode = 0;
                                BattleController.handleCommand(3, true);
                                break;
                            }
                            moveCursor(-1);
                            break;
                        }
                        if (this.commandType == 13) {
                            if (this.mode != 1) {
                                updateDescription(7);
                            }
                            if (this.mode != 1 && selection[2] > 0) {
                                moveCursor(-1);
                                BattleController.handleCommand(1, false);
                                break;
                            }
                            moveCursor(-1);
                            break;
                        }
                        if (this.commandType == 14) {
                            if (!secondPageShown && this.mode == 2 && selection[2] > 0) {
                                selection[2]--;
                            }
                            break;
                        }
                        if (this.commandType == 15) {
                            if (this.mode == 0) {
                                // Any arrow key in mode 0 of type 15 restarts messageScrollX.
                                messageScrollX = 0;
                            }
                            moveCursor(-1);
                            break;
                        }
                        if (this.commandType == 18) {
                            moveCursor(-1);
                            break;
                        }
                        if (this.commandType == 20) {
                            if (this.mode == 2) {
                                this.mode = 0;
                            }
                            break;
                        }
                        if (this.commandType == 21) {
                            if (this.mode == 1) {
                                moveCursor(-1);
                                break;
                            }
                            if (this.mode == 0 && this.cursorRow > 0) {
                                // Moving onto the window's first column slides the window left by
                                // one while it is not already at 0.
                                if (this.cursorRow == this.mapTopRow && this.mapTopRow > 0) {
                                    this.mapTopRow--;
                                }
                                this.cursorRow--;
                            }
                            break;
                        }
                        if (this.commandType == 22) {
                            if (this.scrollOffset > 0) {
                                this.scrollOffset--;
                            }
                            break;
                        }
                        if (this.commandType != 24 && this.commandType != 25 && this.commandType != 26
                                && this.commandType != 27 && this.commandType != 28) {
                            if (this.commandType != 35 && this.commandType != 37 && this.commandType != 38) {
                                if (this.commandType == 4) {
                                    if (selection[1] > 3) {
                                        selection[1] -= 3;
                                        break;
                                    }
                                    // With 7 names, up from 0 jumps to 4, the first entry of the
                                    // last row of three. Up from 1, 2 or 3 stays put, because only
                                    // values above 3 step back.
                                    if (selection[1] == 0 && this.optionLabels.length > 3) {
                                        selection[1] = this.optionLabels.length - 3;
                                    }
                                    break;
                                }
                                if (this.commandType == 0 && isListMode) {
                                    if (selection[2] > 0) {
                                        selection[2]--;
                                    }
                                    break;
                                }
                                if (this.commandType == 50) {
                                    if (selection[1] > 0) {
                                        selection[1]--;
                                    }
                                    break;
                                }
                                if (this.commandType == 55) {
                                    if (this.cancelPending) {
                                        return;
                                    }
                                    if (this.mode == 2) {
                                        if (selection[2] >= 10) {
                                            selection[2] -= 10;
                                            BattleController.handleCommand(7, false);
                                            break;
                                        }
                                        this.mode = 0;
                                        selection[0] = 0;
                                        BattleController.handleCommand(7, true);
                                        break;
                                    }
                                    if (this.mode == 0) {
                                        if (selection[0] >= 3) {
                                            selection[0] -= 3;
                                        }
                                        break;
                                    }
                                    if (this.mode == 3) {
                                        if (this.partnerItemCursor >= 3) {
                                            this.partnerItemCursor -= 3;
                                        }
                                        break;
                                    }
                                    if (this.mode == 1) {
                                        if (selection[1] > 0) {
                                            selection[1]--;
                                            break;
                                        }
                                        // Up from the top of the option list wraps to the last
                                        // option. The matching down key wraps back to 0.
                                        selection[1] = this.optionLabels.length - 1;
                                    }
                                    break;
                                }
                                if (this.commandType == 56) {
                                    if (this.mode == 0 && selection[0] >= 10) {
                                        selection[0] -= 10;
                                    }
                                    break;
                                }
                                if (this.commandType == 58) {
                                    moveCursor(-1);
                                    updateDescription(0);
                                    break;
                                }
                                if (this.commandType == 59) {
                                    break;
                                }
                                if (this.mode == 0 && this.commandType != 1) {
                                    if (this.commandType == 10) {
                                        if (this.mode == 1) {
                                            moveCursor(1);
                                            break;
                                        }
                                        moveCursor(-1);
                                        break;
                                    }
                                    if (this.commandType == 51) {
                                        if (this.mode == 1) {
                                            selection[1] = 0;
                                        }
                                        break;
                                    }
                                    if (this.commandType == 53) {
                                        if (this.mode == 0) {
                                            if (selection[0] > 0) {
                                                selection[0]--;
                                                // Moving above the page start pulls pageStart[0] up
                                                // to the cursor. mailScrollX is cleared on every real
                                                // move.
                                                if (this.pageStart[0] > selection[0]) {
                                                    this.pageStart[0] = selection[0];
                                                }
                                                this.mailScrollX = 0;
                                            }
                                            break;
                                        }
                                        if (this.mode == 1 && selection[1] > 0) {
                                            selection[1]--;
                                        }
                                    }
                                    break;
                                }
                                moveCursor(-1);
                                break;
                            }
                            if (selection[1] > 0) {
                                selection[1]--;
                            }
                            break;
                        }
                        if (selection[1] > 0) {
                            selection[1]--;
                        }
                        break;
                    }
                    if (profileShown) {
                        if (selectedSlot > 0) {
                            selectedSlot--;
                            updateDescription(10);
                        }
                        break;
                    }
                    if (BattleController.screenState != 7 && BattleController.screenState != 4) {
                        moveCursor(-1);
                        break;
                    }
                    if (this.mode == 2) {
                        // At the top of the list, up returns to the description (mode 1) only when
                        // the description is longer than maxVisibleRows rows.
                        if (selection[2] == 0 && this.descriptionLines != null
                                && this.descriptionLines.length > maxVisibleRows) {
                            this.mode = 1;
                            break;
                        }
                        moveCursor(-1);
                        break;
                    }
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                    break;
                case 2:
                    if (this.commandType == 6) {
                        moveCursor(1);
                        break;
                    }
                    if (this.commandType == 7) {
                        if (this.mode == 0 && itemCodes != null) {
                            // (itemCodes.length - 1) / 10 * 10 is the first index of the last page
                            // of ten. For example, with 23 codes that is 20. From there, down
                            // moves to the mode 2 list, but only if bagTables[0] has rows.
                            if (selection[0] >= (itemCodes.length - 1) / 10 * 10
                                    && BattleController.bagTables[0].size() > 0) {
                                this.mode = 2;
                                BattleController.handleCommand(3, true);
                                break;
                            }
                            // When the step of ten would pass the end, the cursor lands on the
                            // last code instead. For example, with 23 codes, 15 goes to 22.
                            if (selection[0] >= itemCodes.length - 10) {
                                selection[0] = itemCodes.length - 1;
                                BattleController.handleCommand(3, false);
                                break;
                            }
                            selection[0] += 10;
                            BattleController.handleCommand(3, false);
                            break;
                        }
                        if (this.mode == 2 && this.itemIds != null) {
                            // In mode 2 the cursor jumps ten while that leaves a full page after
                            // it. Otherwise it lands on the last id. With 23 ids, 12 goes to 22,
                            // and 21 or 22 stay put.
                            if (selection[2] < this.itemIds.length - 10) {
                                selection[2] += 10;
                                BattleController.handleCommand(3, false);
                                break;
                            }
                            if (selection[2] < this.itemIds.length / 10 * 10) {
                                selection[2] = this.itemIds.length - 1;
                                BattleController.handleCommand(3, false);
                            }
                            break;
                        }
                        moveCursor(1);
                        break;
                    }
                    if (this.commandType == 8) {
                        if (this.mode == 0) {
                            this.mode = 2;
                            // Entering the list clamps a negative index to 0, so selection[2] can
                            // be used as an index right away.
                            if (selection[2] < 0) {
                                selection[2] = 0;
                            }
                            break;
                        }
                        moveCursor(1);
                        break;
                    }
                    if (this.commandType == 10) {
                        if (this.mode == 1) {
                            moveCursor(1);
                            break;
                        }
                        moveCursor(1);
                        break;
                    }
                    if (this.commandType == 11) {
                        if (this.mode == 0 && itemCodes != null) {
                            // From the last row of ten, (itemCodes.length - 1) / 10 * 10 on, down
                            // moves to the mode 2 list, as in type 7.
                            if (selection[0] >= (itemCodes.length - 1) / 10 * 10) {
                                this.mode = 2;
                                BattleController.handleCommand(5, true);
                                break;
                            }
                            if (selection[0] >= itemCodes.length - 10) {
                                selection[0] = itemCodes.length - 1;
                                BattleController.handleCommand(5, false);
                                break;
                            }
                            selection[0] += 10;
                            BattleController.handleCommand(5, false);
                            break;
                        }
                        if (this.mode == 2 && this.itemIds != null) {
                            if (selection[2] < this.itemIds.length - 10) {
                                selection[2] += 10;
                                BattleController.handleCommand(3, false);
                                break;
                            }
                            if (selection[2] < this.itemIds.length / 10 * 10) {
                                selection[2] = this.itemIds.length - 1;
                                BattleController.handleCommand(3, false);
                            }
                            break;
                        }
                        if (this.mode == 1) {
                            moveCursor(1);
                        }
                        break;
                    }
                    if (this.commandType == 13) {
                        if (this.mode != 1) {
                            updateDescription(7);
                        }
                        moveCursor(1);
                        BattleController.handleCommand(1, false);
                        break;
                    }
                    if (this.commandType == 14) {
                        // selection[2] is capped at 2 here, so it only indexes the three stat
                        // entries and never the pool slot pointDeltas[3].
                        if (!secondPageShown && this.mode == 2 && selection[2] < 2) {
                            selection[2]++;
                        }
                        break;
                    }
                    if (this.commandType == 5) {
                        if (BattleController.screenState == 11) {
                            // On screen 11, mode 0 has three tabs. Down from tab 1 returns without
                            // setting backPressed or confirmPressed.
                            if (this.mode == 0 && selection[0] == 1) {
                                return;
                            }
                            if (this.mode == 0 && BattleController.bagTables[selection[0]].size() > 0) {
                                this.mode = 2;
                                BattleController.handleCommand(0, true);
                                break;
                            }
                            if (this.mode == 1) {
                                moveCursor(1);
                                break;
                            }
                            if (this.mode == 3) {
                                this.mode = 0;
                                selection[0] = 0;
                                break;
                            }
                            // The page jump runs only if the row ten ahead exists. At the end of
                            // the list, down does nothing.
                            if (selection[2] + 10 < BattleController.bagTables[0].size()) {
                                moveCursor(10);
                                // bagTopIndex is updated only once the cursor reaches row 30. For
                                // example, selection[2] = 34 gives (34 - 20) / 10 * 10 = 10.
                                if (selection[2] >= 30) {
                                    this.bagTopIndex = (short) ((selection[2] - 20) / 10 * 10);
                                }
                                updateDescription(0);
                            }
                            break;
                        }
                        if (this.mode == 0 && BattleController.bagTables[0].size() > 0) {
                            this.mode = 2;
                            BattleController.handleCommand(0, true);
                            break;
                        }
                        if (selection[2] + 10 < BattleController.bagTables[0].size()) {
                            moveCursor(10);
                            if (selection[2] >= 30) {
                                this.bagTopIndex = (short) ((selection[2] - 20) / 10 * 10);
                            }
                            updateDescription(0);
                        }
                        break;
                    }
                    if (this.commandType == 15) {
                        moveCursor(1);
                        if (this.mode == 0) {
                            messageScrollX = 0;
                        }
                        break;
                    }
                    if (this.commandType == 16) {
                        break;
                    }
                    if (this.commandType == 18) {
                        moveCursor(1);
                        break;
                    }
                    if (this.commandType == 20) {
                        // The reward picker opens only in mode 0 with selection[0] == 1,
                        // taskAvailable set, and more than one reward item. It sets rewardPicked,
                        // which confirm then needs.
                        if (this.taskAvailable && selection[0] == 1 && this.mode == 0 && BattleController.hasItemReward
                                && BattleController.rewardItemNames.length > 1) {
                            this.mode = 2;
                            updateDescription(4);
                            selection[this.mode] = 0;
                            rewardPicked = true;
                        }
                        break;
                    }
                    if (this.commandType == 21) {
                        if (this.mode == 1) {
                            moveCursor(1);
                            break;
                        }
                        if (this.mode == 0 && this.cursorRow < BattleController.worldMapRows - 1) {
                            this.cursorRow++;
                            // mapTopRow is the first visible row of a window mapVisibleRows high.
                            // When the cursor hits the bottom edge, the window slides one row,
                            // but never past worldMapRows - mapVisibleRows.
                            if (this.cursorRow == this.mapTopRow + mapVisibleRows
                                    && this.mapTopRow < BattleController.worldMapRows - mapVisibleRows) {
                                this.mapTopRow++;
                            }
                        }
                        break;
                    }
                    if (this.commandType == 22) {
                        this.scrollOffset++;
                        break;
                    }
                    if (this.commandType != 24 && this.commandType != 25 && this.commandType != 26
                            && this.commandType != 27 && this.commandType != 28) {
                        if (this.commandType != 35 && this.commandType != 37 && this.commandType != 38) {
                            if (this.commandType == 37) {
                                this.scrollOffset++;
                                break;
                            }
                            if (this.commandType == 38) {
                                this.scrollOffset++;
                                break;
                            }
                            if (this.commandType == 0 && isListMode) {
                                if (selection[2] < this.buttonLabels.length - 1) {
                                    selection[2]++;
                                }
                                break;
                            }
                            // Type 2 and 54 in screen states 7 and 4 skip this block and use the
                            // description scroll below. In other screen states, with profileShown,
                            // down walks the slots instead.
                            if (this.commandType != 2 && this.commandType != 54
                                    || BattleController.screenState != 7 && BattleController.screenState != 4) {
                                if (this.commandType == 2 && profileShown) {
                                    // selectedSlot stays within 0..3. These slot moves return
                                    // without setting backPressed or confirmPressed.
                                    if (selectedSlot < 3) {
                                        selectedSlot++;
                                        updateDescription(10);
                                    }
                                    return;
                                }
                                if (this.commandType == 4) {
                                    // Type 4 moves by rows of three over entries 1 and up. Entry 0
                                    // is reached only by wrapping, and only when its name is
                                    // non-empty. For example, with 7 names, down from 4 (4 + 3 ==
                                    // 7) wraps to 0. From 0, down never moves, because the += 3
                                    // branch requires selection[1] != 0.
                                    if (selection[1] + 3 == this.optionLabels.length && !this.optionLabels[0].equals("")) {
                                        selection[1] = 0;
                                        break;
                                    }
                                    if (selection[1] + 3 < this.optionLabels.length && selection[1] != 0) {
                                        selection[1] += 3;
                                    }
                                    break;
                                }
                                if (this.commandType == 50) {
                                    if (selection[1] < 8) {
                                        selection[1]++;
                                    }
                                    break;
                                }
                                if (this.commandType == 51) {
                                    if (this.mode == 1) {
                                        selection[1] = 1;
                                    }
                                    break;
                                }
                                if (this.commandType == 52) {
                                    break;
                                }
                                if (this.commandType == 53) {
                                    if (this.mode == 0) {
                                        // selection[0] is the letter's own index. When the cursor
                                        // reaches visibleRows, pageStart[0] becomes selection[0] -
                                        // visibleRows + 1. For example, with 5 visible rows,
                                        // selection 5 gives a page start of 1.
                                        if (selection[0] < mailQueue.size - 1) {
                                            selection[0]++;
                                            if (selection[0] >= this.visibleRows) {
                                                this.pageStart[0] = selection[0] - this.visibleRows + 1;
                                            }
                                            this.mailScrollX = 0;
                                        }
                                        break;
                                    }
                                    if (selection[1] < this.optionLabels.length - 1) {
                                        selection[1]++;
                                    }
                                    break;
                                }
                                if (this.commandType == 55) {
                                    if (this.cancelPending) {
                                        return;
                                    }
                                    if (this.mode == 2) {
                                        if (selection[2] + 10 < BattleController.bagTables[0].size()) {
                                            moveCursor(10);
                                        }
                                        break;
                                    }
                                    if (this.mode == 0) {
                                        if (selection[0] + 3 < this.ownTradeItems.size) {
                                            selection[0] += 3;
                                            break;
                                        }
                                        if (BattleController.bagTables[0].size() > 0) {
                                            this.mode = 2;
                                            selection[2] = 0;
                                            BattleController.handleCommand(7, true);
                                        }
                                        break;
                                    }
                                    if (this.mode == 3) {
                                        // In mode 3, down moves three cells while partnerTradeItems has
                                        // them. Past that, focus drops to the mode 2 list if
                                        // bagTables[0] has rows.
                                        if (this.partnerItemCursor + 3 < this.partnerTradeItems.size) {
                                            this.partnerItemCursor += 3;
                                            break;
                                        }
                                        if (BattleController.bagTables[0].size() > 0) {
                                            this.mode = 2;
                                            selection[2] = 0;
                                            BattleController.handleCommand(7, true);
                                        }
                                        break;
                                    }
                                    if (this.mode == 1) {
                                        if (selection[1] < this.optionLabels.length - 1) {
                                            selection[1]++;
                                            break;
                                        }
                                        selection[1] = 0;
                                    }
                                    break;
                                }
                                if (this.commandType == 56) {
                                    if (this.mode == 0 && selection[0] < BattleController.repairList.size - 10) {
                                        selection[0] += 10;
                                    }
                                    break;
                                }
                                if (this.commandType == 58) {
                                    moveCursor(1);
                                    updateDescription(0);
                                    break;
                                }
                                if (this.commandType == 59) {
                                    break;
                                }
                                moveCursor(1);
                                break;
                            }
                            if (this.mode == 1 && this.descriptionLines != null) {
                                // Down first scrolls the description. When it ends, focus moves to
                                // the mode 2 list, but only if messageLines has entries.
                                if (descriptionRows == maxVisibleRows
                                        && this.scrollOffset + descriptionRows < this.descriptionLines.length) {
                                    this.scrollOffset++;
                                    break;
                                }
                                if (this.descriptionLines.length > maxVisibleRows
                                        && this.scrollOffset + descriptionRows < this.descriptionLines.length
                                        || this.messageLines == null || this.messageLines.length <= 0) {
                                    break;
                                }
                                this.mode = 2;
                                break;
                            }
                            moveCursor(1);
                            break;
                        }
                        if (selection[1] < this.optionLabels.length - 1) {
                            selection[1]++;
                        }
                        break;
                    }
                    if (selection[1] < this.optionLabels.length - 1) {
                        selection[1]++;
                    }
                    break;
                case 3:
                    if (this.commandType != 2 && this.commandType != 3 && this.commandType != 9
                            && this.commandType != 54 && this.commandType != 12) {
                        if (this.commandType == 5) {
                            if (BattleController.screenState == 11) {
                                if (this.mode == 3) {
                                    // Left and right on the slot row keep selectedSlot in 0..3 and
                                    // refresh the description after each move.
                                    if (selectedSlot > 0) {
                                        selectedSlot--;
                                        updateDescription(1);
                                    }
                                    break;
                                }
                                if (this.mode == 0) {
                                    if (selection[0] > 0) {
                                        selection[0]--;
                                        BattleController.handleCommand(0, false);
                                    }
                                    break;
                                }
                                if (this.mode == 2) {
                                    moveCursor(-1);
                                    if (selection[2] < this.bagTopIndex) {
                                        this.bagTopIndex = (short) (selection[2] / 10);
                                    }
                                    updateDescription(0);
                                }
                                break;
                            }
                            if (this.mode == 2) {
                                moveCursor(-1);
                                if (selection[2] < this.bagTopIndex) {
                                    this.bagTopIndex = (short) (selection[2] / 10);
                                }
                                updateDescription(0);
                            }
                            break;
                        }
                        if (this.commandType == 6) {
                            adjustCounters(0);
                            break;
                        }
                        if (this.commandType == 11) {
                            if (this.mode == 0) {
                                if (selection[this.mode] > 0) {
                                    selection[this.mode]--;
                                    BattleController.handleCommand(5, false);
                                }
                                break;
                            }
                            if (this.mode == 2 && selection[this.mode] > 0) {
                                selection[this.mode]--;
                                BattleController.handleCommand(3, false);
                            }
                            break;
                        }
                        if (this.commandType == 13) {
                            if (this.mode != 1) {
                                moveCursor(-1);
                                BattleController.handleCommand(1, false);
                                this.mailScrollX = 0;
                                updateDescription(7);
                            }
                            break;
                        }
                        if (this.commandType == 14) {
                            // Type 14 keeps pointDeltas[0..2] plus the pool pointDeltas[3] constant. Each
                            // step moves one point between the selected stat and the pool. For
                            // example, stats {3,2,0} with pool 1 become {2,2,0} with pool 2.
                            if (!secondPageShown && this.mode == 2 && this.pointDeltas[selection[2]] > 0) {
                                this.pointDeltas[selection[2]]--;
                                this.pointDeltas[3]++;
                            }
                            break;
                        }
                        if (this.commandType == 15) {
                            if (this.mode == 0) {
                                messageScrollX = 0;
                            }
                            if (this.mode != 1 && selection[0] > 0) {
                                selection[0]--;
                                BattleController.handleCommand(6, true);
                            }
                            break;
                        }
                        if (this.commandType == 8 && this.mode != 1 && selection[0] > 0) {
                            this.mode = 0;
                            selection[0]--;
                            break;
                        }
                        if (this.commandType != 10 && this.commandType != 18) {
                            if (this.commandType == 20) {
                                if (this.taskAvailable) {
                                    if (this.mode == 0) {
                                        updateDescription(3);
                                        selection[0] = 0;
                                        break;
                                    }
                                    if (this.mode == 2) {
                                        // Left and right cycle through the reward items with
                                        // wrap-around. updateDescription(4) only restarts the
                                        // scroll; the painter reads the item under the cursor,
                                        // so either order shows the new item's text.
                                        selection[this.mode]--;
                                        if (selection[this.mode] < 0) {
                                            selection[this.mode] = BattleController.rewardItemNames.length - 1;
                                        }
                                        updateDescription(4);
                                    }
                                }
                                break;
                            }
                            if (this.commandType == 21) {
                                if (this.mode == 0 && this.cursorColumn > 0) {
                                    // Same sliding window for columns. mapLeftColumn is the first visible
                                    // column, and the window width is mapVisibleColumns.
                                    if (this.cursorColumn == this.mapLeftColumn && this.mapLeftColumn > 0) {
                                        this.mapLeftColumn--;
                                    }
                                    this.cursorColumn--;
                                }
                                break;
                            }
                            if (this.commandType == 4) {
                                // Type 4 left stops at 1 rather than 0. Only from entry 0 does it
                                // wrap to the last name.
                                if (selection[1] > 1) {
                                    selection[1]--;
                                    break;
                                }
                                if (selection[1] == 0) {
                                    selection[1] = this.optionLabels.length - 1;
                                }
                                break;
                            }
                            if (this.commandType == 7) {
                                if (this.mode == 0) {
                                    if (selection[this.mode] > 0) {
                                        selection[this.mode]--;
                                        BattleController.handleCommand(3, false);
                                    }
                                    break;
                                }
                                if (this.mode == 2 && selection[this.mode] > 0) {
                                    selection[this.mode]--;
                                    BattleController.handleCommand(3, false);
                                }
                                break;
                            }
                            if (this.commandType == 0 && isListMode) {
                                if (selection[2] > 0) {
                                    selection[2]--;
                                }
                                break;
                            }
                            if (this.commandType == 24) {
                                break;
                            }
                            if (this.commandType == 28) {
                                switch (selection[1]) {
                                    case 0:
                                        if (this.giftAcceptMode > 0) {
                                            this.giftAcceptMode--;
                                        }
                                        break;
                                    case 1:
                                        if (this.teamInviteMode > 0) {
                                            this.teamInviteMode--;
                                        }
                                        break;
                                    case 2:
                                        this.pkEnabled = !this.pkEnabled;
                                        break;
                                    case 3:
                                        if (this.scrollSpeed > 1) {
                                            this.scrollSpeed--;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (this.commandType == 51 || this.commandType == 52 || this.commandType == 53) {
                                break;
                            }
                            if (this.commandType == 55) {
                                if (this.cancelPending) {
                                    return;
                                }
                                if (this.mode == 2) {
                                    if (selection[2] > 0) {
                                        selection[2]--;
                                        BattleController.handleCommand(7, false);
                                    }
                                    break;
                                }
                                if (this.mode == 0) {
                                    if (selection[0] > 0) {
                                        selection[0]--;
                                        BattleController.handleCommand(7, false);
                                    }
                                    break;
                                }
                                // Left from the first tab of mode 3 returns to mode 0 at entry 0.
                                if (this.mode == 3) {
                                    if (this.partnerItemCursor > 0) {
                                        this.partnerItemCursor--;
                                        break;
                                    }
                                    this.mode = 0;
                                    selection[0] = 0;
                                    BattleController.handleCommand(7, true);
                                }
                                break;
                            }
                            if (this.commandType == 56) {
                                if (this.mode == 0 && selection[0] > 0) {
                                    selection[0]--;
                                }
                                break;
                            }
                            if (this.commandType == 58) {
                                moveCursor(-1);
                                updateDescription(0);
                                break;
                            }
                            if (this.commandType == 59) {
                                break;
                            }
                            moveCursor(-1);
                        }
                        break;
                    }
                    // For types 2, 3, 9, 54 and 12, left and right only move the slot when combos
                    // are on. The return skips the digit shortcuts.
                    if (profileShown && selectedSlot > 0) {
                        selectedSlot--;
                        updateDescription(10);
                    }
                    // Returning here also skips the digit shortcut handling at the end of this
                    // method.
                    return;
                case 4:
                    if (this.commandType != 2 && this.commandType != 3 && this.commandType != 9
                            && this.commandType != 54 && this.commandType != 12) {
                        if (this.commandType == 6) {
                            adjustCounters(1);
                            break;
                        }
                        if (this.commandType == 11) {
                            if (this.mode == 0) {
                                if (selection[0] < itemCodes.length - 1) {
                                    selection[0]++;
                                    BattleController.handleCommand(5, false);
                                }
                                break;
                            }
                            if (this.mode == 2 && selection[2] < this.itemIds.length - 1) {
                                selection[2]++;
                                BattleController.handleCommand(3, false);
                            }
                            break;
                        }
                        if (this.commandType == 13) {
                            if (this.mode != 1) {
                                moveCursor(1);
                                BattleController.handleCommand(1, false);
                                updateDescription(7);
                            }
                            break;
                        }
                        if (this.commandType == 14) {
                            // Adding to a stat is allowed while basePoints + pointDeltas[3] is
                            // positive. The pool can therefore go negative down to -basePoints.
                            // For example, basePoints 2 and pool 0 allow two more points, leaving
                            // the pool at -2.
                            if (!secondPageShown && this.mode == 2 && this.basePoints + this.pointDeltas[3] > 0) {
                                this.pointDeltas[selection[2]]++;
                                this.pointDeltas[3]--;
                            }
                            break;
                        }
                        if (this.commandType == 5) {
                            if (BattleController.screenState == 11) {
                                if (this.mode == 3) {
                                    if (selectedSlot < 3) {
                                        selectedSlot++;
                                        updateDescription(1);
                                    }
                                    break;
                                }
                                if (this.mode == 0) {
                                    // Right goes on to the next tab, up to 2. handleCommand is given true
                                    // only here.
                                    if (selection[0] < 2) {
                                        selection[0]++;
                                        BattleController.handleCommand(0, true);
                                    }
                                    break;
                                }
                                if (this.mode == 2) {
                                    moveCursor(1);
                                    updateDescription(0);
                                }
                                break;
                            }
                            if (this.mode == 2) {
                                moveCursor(1);
                                updateDescription(0);
                            }
                            break;
                        }
                        if (this.commandType == 8 && this.mode != 1 && selection[0] < this.titles.length - 1) {
                            this.mode = 0;
                            selection[0]++;
                            break;
                        }
                        if (this.commandType == 15) {
                            if (this.mode == 0) {
                                messageScrollX = 0;
                            }
                            if (this.mode != 1 && selection[0] < this.titles.length - 1) {
                                selection[0]++;
                                BattleController.handleCommand(6, true);
                            }
                            break;
                        }
                        if (this.commandType != 10 && this.commandType != 18) {
                            if (this.commandType == 20) {
                                if (this.taskAvailable) {
                                    if (this.mode == 0) {
                                        moveCursor(1);
                                        break;
                                    }
                                    if (this.mode == 2) {
                                        updateDescription(4);
                                        selection[this.mode]++;
                                        if (selection[this.mode] >= BattleController.rewardItemNames.length) {
                                            selection[this.mode] = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            if (this.commandType == 21) {
                                if (this.mode == 0 && this.cursorColumn < BattleController.worldMapColumns - 1) {
                                    this.cursorColumn++;
                                    // The column window slides right when the cursor reaches mapLeftColumn
                                    // + mapVisibleColumns, and stops at worldMapColumns - mapVisibleColumns.
                                    if (this.cursorColumn == this.mapLeftColumn + mapVisibleColumns
                                            && this.mapLeftColumn < BattleController.worldMapColumns - mapVisibleColumns) {
                                        this.mapLeftColumn++;
                                    }
                                }
                                break;
                            }
                            if (this.commandType == 4) {
                                // Right wraps from the last name to 0 only when optionLabels[0] is
                                // non-empty. From 0 it never moves forward, matching the down key.
                                if (selection[1] == this.optionLabels.length - 1 && !this.optionLabels[0].equals("")) {
                                    selection[1] = 0;
                                    break;
                                }
                                if (selection[1] < this.optionLabels.length - 1 && selection[1] != 0) {
                                    selection[1]++;
                                }
                                break;
                            }
                            if (this.commandType == 7) {
                                if (this.mode == 0) {
                                    if (selection[0] < itemCodes.length - 1) {
                                        selection[0]++;
                                        BattleController.handleCommand(3, false);
                                    }
                                    break;
                                }
                                if (this.mode == 2 && selection[2] < this.itemIds.length - 1) {
                                    selection[2]++;
                                    BattleController.handleCommand(3, false);
                                }
                                break;
                            }
                            if (this.commandType == 0 && isListMode) {
                                if (selection[2] < this.buttonLabels.length - 1) {
                                    selection[2]++;
                                }
                                break;
                            }
                            if (this.commandType == 24) {
                                break;
                            }
                            if (this.commandType == 28) {
                                switch (selection[1]) {
                                    case 0:
                                        if (this.giftAcceptMode < 3) {
                                            this.giftAcceptMode++;
                                        }
                                        break;
                                    case 1:
                                        if (this.teamInviteMode < 2) {
                                            this.teamInviteMode++;
                                        }
                                        break;
                                    case 2:
                                        this.pkEnabled = !this.pkEnabled;
                                        break;
                                    case 3:
                                        if (this.scrollSpeed < 6) {
                                            this.scrollSpeed++;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            if (this.commandType == 51 || this.commandType == 52 || this.commandType == 53) {
                                break;
                            }
                            if (this.commandType == 55) {
                                if (this.cancelPending) {
                                    return;
                                }
                                if (this.mode == 2) {
                                    moveCursor(1);
                                    break;
                                }
                                if (this.mode == 0) {
                                    // At the last entry of ownTradeItems, or when it is empty, right
                                    // moves focus to the partner's grid (mode 3) and starts at its
                                    // first cell.
                                    if (this.ownTradeItems.size != 0 && selection[0] != this.ownTradeItems.size - 1) {
                                        selection[0]++;
                                        break;
                                    }
                                    this.mode = 3;
                                    this.partnerItemCursor = 0;
                                    break;
                                }
                                if (this.mode == 3 && this.partnerItemCursor < this.partnerTradeItems.size - 1) {
                                    this.partnerItemCursor++;
                                }
                                break;
                            }
                            if (this.commandType == 56) {
                                if (this.mode == 0 && selection[0] < BattleController.repairList.size - 1) {
                                    selection[0]++;
                                }
                                break;
                            }
                            if (this.commandType == 58) {
                                moveCursor(1);
                                updateDescription(0);
                                break;
                            }
                            if (this.commandType == 59) {
                                break;
                            }
                            moveCursor(1);
                            if (this.commandType == 7) {
                                BattleController.handleCommand(3, false);
                            }
                        }
                        break;
                    }
                    if (profileShown && selectedSlot < 3) {
                        selectedSlot++;
                        updateDescription(10);
                    }
                    return;
                default:
                    break;
            }
            // In list mode of type 0, a digit picks that button and acts as a confirm. All other
            // keys stop here.
            if (this.commandType == 0 && isListMode && this.buttonLabels != null) {
                int digit = MainCanvas.getPressedDigit();
                // A result of 56 is treated as digit 8.
                if (digit == Canvas.KEY_NUM8) {
                    digit = 8;
                }
                if (digit >= 0 && this.buttonLabels.length > digit) {
                    selection[2] = digit;
                    confirmPressed = true;
                    return;
                }
                return;
            }
            // Digit shortcuts in the option menu apply only to the command types listed.
            if (this.mode == 1 && this.optionLabels != null && (this.commandType <= 24 || this.commandType == 35
                    || this.commandType == 38 || this.commandType == 50 || this.commandType == 51
                    || this.commandType == 53 || this.commandType == 55 || this.commandType == 57
                    || this.commandType == 59)) {
                int digit = MainCanvas.getPressedDigit();
                if (digit == 8) {
                    return;
                }
                // A raw 8 returns just above, before 56 is remapped, so in this option list only a
                // result of 56 can select index 8. This differs from the other two digit blocks,
                // which accept 8 as well.
                if (digit == Canvas.KEY_NUM8) {
                    digit = 8;
                }
                if (digit >= 0 && this.optionLabels.length > digit) {
                    // A digit past the visible page of options is ignored. The second clause can
                    // only hold when commandType is not 0, so type 0 accepts any digit below
                    // optionLabels.length, even off the page.
                    if (this.pageStart[1] + this.visibleRows <= digit
                            && (this.commandType != 0 || this.optionLabels.length <= digit)) {
                        return;
                    }
                    // A digit both moves the option cursor and sets confirmPressed, so the caller treats it
                    // like a confirm on that row.
                    selection[1] = digit;
                    confirmPressed = true;
                    return;
                }
                return;
            }
            // Only types 2 and 54 with messages reach this final digit shortcut.
            if (this.commandType != 2 && this.commandType != 54 || this.messageLines == null) {
                return;
            }
            int digit = MainCanvas.getPressedDigit();
            if (digit == Canvas.KEY_NUM8) {
                digit = 8;
            }
            if (digit >= 0 && this.messageLines.length > digit) {
                // A digit selects a message only when that row is on the visible page. Otherwise
                // the digit is ignored.
                if (this.pageStart[2] + this.visibleRows > digit) {
                    selection[2] = digit;
                    confirmPressed = true;
                }
                return;
            }
            return;
        }
        catch (Exception ex)
        {
            DialogForm.ignore("mhEx" + ex.toString());
            ex.printStackTrace();
            return;
        }
    }

	protected static int[] itemCodes2 = new int[3]; 

	
	/**
	 * With increase 0, one point moves from the selected stat back to the pool itemCodes[3], but only
	 * while the stat is above its BattleController baseline. Any other increase moves one point from
	 * the pool into the stat while pointsLeft is set. For example, pool 2 and stat 6 over baseline
	 * 5 become pool 3 and stat 5. pointsLeft is then recomputed as pool > 0.
	 */
	protected void adjustCounters(int increase) { int index = selection[2]; if (increase == 0) { if (index == 0) {  if (itemCodes[index] > BattleController.strength) { itemCodes[index]--; itemCodes[3] = (itemCodes[3] + 1); }} else if (index == 1) { if (itemCodes[index] > BattleController.agility) { itemCodes[index]--; itemCodes[3] = itemCodes[3] + 1;}} else if (index == 2 ) { if (itemCodes[index] > BattleController.intelligence) { itemCodes[index]--; itemCodes[3] = itemCodes[3] + 1; }}}else if (pointsLeft) { itemCodes[index]++; itemCodes[3]--; } if (itemCodes[3] > 0) pointsLeft = true; else pointsLeft = false; }
	
	/**
	 * Sends only the differences from the baselines, and only if at least one stat changed. A stat
	 * of 7 over a baseline of 5 is sent as "2".
	 */
	protected void sendSetpoint() { if (itemCodes[0] != BattleController.strength || itemCodes[1] != BattleController.agility || itemCodes[2] != BattleController.intelligence) { BattleController.beginWait(); BattleController.sendCommand("setpoint", BattleController.player.playerId, "0", String.valueOf(itemCodes[0] - BattleController.strength), String.valueOf(itemCodes[1] - BattleController.agility), String.valueOf(itemCodes[2] - BattleController.intelligence), true); }}

	// 强制设置窗口选择位置 
	protected void setCursor(int mode, int titleIndex, int optionIndex) {	
		this.mode = mode;		
		selection[0] = titleIndex;
        selection[1] = optionIndex;
        pageStart[0] = 0;
        pageStart[1] = 0;
        pageStart[2] = 0;
	}
	
	
    // 设定菜单窗口状态
	protected  void setupMenu(int commandType, String[] titles, String[] options) {	
		mode = 0;
		scrollTick = 0;
		this.commandType = commandType;		
		
        if (commandType == 23) {        	
        	isListMode = true;        	
        } else {
        	reset();
        } 
        
		this.titles = titles;
		setOptions(options);        
		detailX = 0; detailY = 0;	
			  		
		if (this.commandType == 0) {			
			mode = 1;
			visibleRows = 9;
		  	// Type 23 keeps the list below its sub list, so the list's own entries are measured.
		  	int len = optionLabels.length;		  	
		  	int maxWidth = 0;
		  	for (int i = 0; i < len; i++) {
		  		int width = GraphicsUtil.smallFont.stringWidth(optionLabels[i]);
		  		maxWidth = maxWidth > width ? maxWidth : width;
		  	}
		  	// With more rows than fit, the block shifts 3 pixels right. On a 240-wide screen with
		  	// w = 100, contentX is 73 instead of 70.
		  	if(len >visibleRows)  // 需要滚动 宽度留出来
		  	contentX = (MainCanvas.screenWidth - maxWidth+6)>> 1;
		  	else contentX = (MainCanvas.screenWidth - maxWidth)>> 1;
		  	contentY =  80;
		}
		else if (this.commandType == 1) {
			detailX = 1;
			detailY = MainCanvas.screenHeight - lineHeight;
			visibleRows = 5;
			pageStart[0] = 1;
			selection[0] = 3;
		}
		else if (this.commandType == 2 || this.commandType==54) {
	    	detailX = 32;
			detailY = 20;
			listX = 35;
		  	if (titles != null && titles[0] != null)
		  		contentX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(titles[0])) >> 1;
		  	else contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit<<1)) >> 1;
		  	listY = detailY + lineHeight;
		  	visibleRows  = 7;
		  	if(showHeaderImage) visibleRows = 5;
		  	// When paused, the row count follows the screen height and font size instead of the
		  	// fixed 7 or 5.
		  	if (paused) visibleRows = (MainCanvas.screenHeight-92) / (GraphicsUtil.largeFontHeight+ 2) - 3;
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
			detailX = 10;
			detailY = 7;
			visibleRows = 32;
			} else if (this.commandType == 6) {
				detailX = 4;
				detailY = 2;
				contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit << 2)) >> 1;
				contentY = 30;
				listX = 8;
				listY = 4;
				visibleRows = 10;
				mode = 2;								
		  	  } else if (this.commandType == 7) {
				listX = 1;
				detailY = 1;
				detailX =1;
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
	  			  detailX = 6;
	  			  detailY = 25;
	  			  listX = 9;
	  			  // The option start and the detail start share the same Y here.
	  			  contentY = (listY = detailY + lineHeight + 6);
	  		  }
	  		  else if (this.commandType == 9 || this.commandType == 12) { //对话
			    visibleRows =  8;
                mode=2;
                detailX = (MainCanvas.screenWidth - 130) >> 1;               
	  		  }
	  		  else if (this.commandType == 13) {
				detailY = 3;
				detailX = 3;
				contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit << 2)) >> 1;
				contentY = 30;
				listX = 6;
				listY = 21;
				visibleRows =  12;
	  		  } else if (this.commandType == 14) {
				detailY = 2;
				detailX = 2;
				listX = 6;
				listY = 38;
				visibleRows = (MainCanvas.screenHeight - listY) / lineHeight;
				mode = 2;
	  		  }
		else if (this.commandType == 15) {
				selection[2] = 0;
				contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit << 2)) >> 1;
				contentY = (MainCanvas.screenHeight - (GraphicsUtil.smallFontHeight << 2)) >> 1;
				listX = padding;
				detailY = 7;
				listY = detailY + lineHeight + 28;
				detailX = 5;
				// As many rows as fit between the title bar, the bottom bar, four paddings and one
				// header line.
				visibleRows = (MainCanvas.screenHeight - bottomBarHeight - titleHeight - verticalPadding * 4 - lineHeight - 2) / lineHeight;
		}else if (this.commandType == 16) {
					updateDescription(9);
		}else if (this.commandType == 17) {
				mode = 1;
				contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit * 9)) >> 1;
				contentY = 50;
				visibleRows = 12;
}else if (this.commandType == 18) {
			detailX = 32;
			detailY = 20;
			listX = 3;
			if(titles!=null && titles[0]!=null )
			  	contentX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(titles[0])) >> 1;
			  	else contentX = (MainCanvas.screenWidth - (GraphicsUtil.charUnit<<1)) >> 1;
			  	listY =   detailY + lineHeight ;
			  		visibleRows = (MainCanvas.screenHeight - bottomBarHeight - titleHeight  -verticalPadding * 6) / lineHeight;
					mode = 2;		
			}else if (this.commandType == 20) {
				if(taskAvailable)updateDescription(3);else updateDescription(5);
				detailX = 5;
}else if (this.commandType == 21) {
					// 类型21不需要额外设置
		}else if (this.commandType == 24 || this.commandType==50) {
			mode = 1;
		}else if (this.commandType == 25) {
					mode = 1;			
					qualityMode = MainCanvas.clientVersion;						
		}else if (this.commandType == 26) {
					mode = 1;					
					flags[0] = (BattleController.showNames); 
					flags[1] = (BattleController.menuVisible);
					flags[2] = (BattleController.messageVisible); 					
					flags[3] = (BattleController.showMinimap); 
					flags[4] = (BattleController.showHelp); 					
		} else if (this.commandType == 27) {
					mode = 1;	
					flags[0] = (SoundPlayer.sfxEnabled);
					flags[1] = (SoundPlayer.musicEnabled); 
					flags[2] = (BattleController.autoFightEnabled);			
		} else if (this.commandType == 28) {
					mode = 1;	
					giftAcceptMode = BattleController.giftAcceptMode;
					teamInviteMode = BattleController.teamInviteMode;             
					pkEnabled =  (BattleController.player.statusFlags  & 0xff) == 18;
					scrollSpeed = BattleController.scrollStep;
					playerCount = BattleController.actorCount;
		} else if (this.commandType == 31) {
			setTips(GraphicsUtil.wrapText(helpMessage, 220));
			updateDescription(12);
			mode = 0;
			visibleRows = (MainCanvas.screenHeight - 80)/(GraphicsUtil.smallFontHeight + 3);
		 }else if (this.commandType == 32) {
			setTips(GraphicsUtil.wrapText( noticeMessage,220));
			updateDescription(12);
			mode = 0;
			visibleRows = (MainCanvas.screenHeight - 80)/(GraphicsUtil.smallFontHeight + 3);
		} else if (this.commandType >=33 && this.commandType <=38) {
			mode = 1;			
			visibleRows = (MainCanvas.screenHeight - 50)/GraphicsUtil.smallFontHeight;
			pageStart[1]=0;
		}else if (this.commandType == 51) {
			// Types 51 and 52 take the next queued text and wrap it at width 170, while types 31
			// and 32 wrap their stored text at 220.
			helpMessage = (String)helpMessages.poll();
			setTips(GraphicsUtil.wrapText(helpMessage, 170));
			mode = 0;
			updateDescription(11);
      }else if (this.commandType == 52) {
			 noticeMessage = (String)noticeMessages.poll();
			setTips(GraphicsUtil.wrapText( noticeMessage, 170));
			mode = 0;
			updateDescription(11);
		}else if (this.commandType == 53) {
			selection[0] = 0;
			selection[1] = 0;
			pageStart[0] = 0;
			mailScrollX = 0;
			visibleRows = (245) / (GraphicsUtil.smallFontHeight + 3);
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
	protected static String getRankTitle(String school) {
		String ret = null;
		if (BattleController.player.faction.equals("少林") || BattleController.player.faction.equals("明教")) {						
			ret = "力士";
		} else if (BattleController.player.faction.equals("武当") || BattleController.player.faction.equals("白莲")) {
	        ret = "侠客";
	    } else if (BattleController.player.faction.equals("全真") || BattleController.player.faction.equals("逍遥")) {
	        ret = "道士";
	    }
		return ret;
	}
	
	/**
	 * Any gender other than "男性" uses the second table. An unknown school gives -1, and a null gender
	 * throws.
	 */
	protected static int getAvatarId(String school, String gender) {
		if (gender.equals("男性")) {
			if (school.equals("少林"))  return 1;
			if (school.equals("武当"))  return 201;
			if (school.equals("全真"))  return 401;
			if (school.equals("明教"))  return 1001;
		    if (school.equals("白莲"))  return 1201;
		    if (school.equals("逍遥"))  return 1401;
		} else {
			if (school.equals("少林"))  return 101;
			if (school.equals("武当"))  return 301;
			if (school.equals("全真"))  return 501;
			if (school.equals("明教"))  return 1101;
		    if (school.equals("白莲"))  return 1301;
		    if (school.equals("逍遥"))  return 1501;
		}
		return -1;
	}
	
	protected void reset() {
		pageStart[2] = 0;
		selection[2] = 0;
		// While screenState is 12, itemIds and descriptionLines survive a reset.
		if (BattleController.screenState != 12) itemIds = null;
		optionLabels = null;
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
		} else optionLabels = options;
	}
	
	// 设定说明内容
	protected void setLabels(String[] messages, String[] keyNames) {
			// Most types switch to the detail level when their details arrive. The listed types
			// keep the level they were on.
			if ( commandType == 2 && (BattleController.screenState == 4
					|| BattleController.screenState == 7)) 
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
				detailY =  (MainCanvas.screenHeight - 24 * (max + 1) >> 1) -10;
				// Centres the first message between the two detailX margins. messages must be
				// non-null and non-empty here.
				listX = (MainCanvas.screenWidth - detailX - detailX - GraphicsUtil.smallFont.stringWidth(messages[0])>> 1) + detailX;
				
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
		scrollTick = 0;
	}
	
	// 移动游标
	void moveCursor(int delta){    
		if(commandType == 11)
			scrollTick = 0;
			
		if (commandType == 7|| (commandType == 2&&profileShown)) {
			BattleController.hintScroll = 0;
		}
	
		int limit = 0;
		if(mode == 2){
			scrollTick = 4;//单排 文字水平偏移
		}
		if (mode == 0) {			
			limit = titles.length;
		} else if (mode == 1) {
			if(commandType==2 && descriptionLines!=null && (BattleController.screenState == 7||BattleController.screenState == 4))
				limit = descriptionLines.length;
			else if (optionLabels == null) BattleController.returnToGame(true);
			else limit = optionLabels.length;
		} else {
			if (commandType == 5 && mode == 3)
                limit = 3;
          else if (commandType == 3||(commandType == 2&&mode == 2&&descriptionLines!=null&& 
          		BattleController.screenState != 7
          		&&BattleController.screenState != 4) 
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
		if ((commandType == 3 || commandType == 14||(commandType == 2  &&  descriptionLines!=null &&BattleController.screenState != 4&&BattleController.screenState != 7)) && limit > visibleRows) {
			delta *= visibleRows;
		}
		int position = 0;
		// Type 16 cycles through exactly three choices, 0 to 2, without regard to limit.
		if(commandType == 16 ) { // 三个选项循环选择
			  BattleController.hintScroll =0; 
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

	protected void setScroll(int start, int adjust) {
	    // Applies only once the detail cursor is past the first page. A negative result is
	    // ignored.
	    if (selection[2] >= visibleRows) {
	        int scroll = start + adjust;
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
		if (index == 1) return optionLabels != null ? optionLabels.length : -1;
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
				if (optionLabels == null) return "";
				if (selection[index] >= 0 && selection[index] < (optionLabels.length ))
						return optionLabels[selection[index]];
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
                if (paused || BattleController.messagesShowing) {
                    drawTextDialog(g);
                } else if (profileShown) {
                    paintViewPanel(g);
                }
                if (mode == 1) {
                    drawItemList(g);
                }
            } else if (commandType == 54) {
                g.setColor(0);
                // Width leaves a detailX margin on both sides. Height works out to 7*lineHeight+4,
                // for example 88 with lineHeight 12.
                drawListBox(g, MainCanvas.screenWidth - detailX - detailX, (lineHeight << 3) + 6 - lineHeight - 2);
                if (mode == 1) {
                    drawItemList(g);
                }
                GraphicsUtil.drawShadowString(g, 0x0ffaf884, 0, titles[0], contentX, detailY - 3);
            } else if (commandType == 3 || commandType == 4 && descriptionLines != null) {
                // Only rows pageStart[2] up to pageStart[2]+visibleRows are drawn. The first text
                // row sits two line heights below the title area. Type 4 comes here when it has
                // text: screen 17's (the alliance text); its keys stay type 4's, and its options are
                // drawn over the text.
                int endIndex = pageStart[2] + visibleRows;
               
                drawFrame(detailX, detailY + 3, MainCanvas.screenWidth - 2,
                        MainCanvas.screenHeight - 6, frameImage, 0x00be6e54, false, g);
                if (descriptionLines != null) {
                    int total = descriptionLines.length;
                    int width = GraphicsUtil.smallFont.stringWidth(titles[0]);
                    // The title is centred within screenWidth-10.
                    int x = ((MainCanvas.screenWidth - 10) - width) >> 1;
                    GraphicsUtil.drawShadowString(g, 0x0ffaf884, 0, titles[0], detailX + x, detailY + 8);
                    
                    int line = 2;
                    for (int i = pageStart[2]; i < endIndex && i < total; i++) {
                        GraphicsUtil.drawShadowString(g, 0x0ffaf884, 0, descriptionLines[i]
                                , detailX + 6, 
                                detailY - 2 + lineHeight * line++
                        );
                    }
                   
                }
                if (commandType == 4) {
                    drawOptionList(g);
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
                
                drawTaskMenu(g);
            } else if (commandType == 16) {
                
               
                // selection[0] must be 0..2; it picks one entry from each per-tab array and entry
                // 6..8 of menuItems.
                paintCharacterPanel(g, 0x00efcdb9,
                        roleColors[selection[0]], 0x00170607, roleSprites[selection[0]],
                        roleBackImages[selection[0]], roleTitles[selection[0]], MainCanvas.menuItems[6 + selection[0]]);
               
            } else if (commandType == 17) {
                
                byte unit = GraphicsUtil.charUnit;
                // Box width is 9*charUnit: with charUnit 6 it is 54 pixels and each cell is 18.
                int width = unit + (unit << 3);

                int total = optionLabels.length;
                int height = lineHeight * 3 + 4;
                drawFramedBox(g, contentX, contentY - lineHeight, width, lineHeight + height, cornerAltImage, 0x00ce5400, true, 0x00290202);
                g.setColor(0x00ce5400);
                g.drawLine(contentX, contentY, contentX + width, contentY);
                int x1 = contentX + (width - GraphicsUtil.smallFont.stringWidth(titles[0]) >> 1);
                GraphicsUtil.drawShadowString(g, 0x0ffaf884, 0, titles[0], x1, contentY - lineHeight);
                g.setColor(0x00ffffff);
                g.setClip(contentX, contentY, width, height);
                int cell = GraphicsUtil.charUnit + GraphicsUtil.charUnit + GraphicsUtil.charUnit;

                int entry = 1;
                int sy =  contentY + 2;
                // Three-column grid of cell width 3*charUnit, starting at entry 1, so entry 0 is
                // never drawn here. If there are fewer than two entries, nothing is drawn.
                while (entry < total) {
                    int cx = contentX + 3;
                    for (int col = 0; col < 3 && entry < total; col++, entry++) {
                        g.drawString(optionLabels[entry], cx, sy, 0);
                        cx += cell;
                    }
                    sy += lineHeight;
                }
            } else if (commandType == 18) {
                paintItemList(g);

                if (mode == 1) {
                    drawItemList(g);
                }
            } else if (commandType == 19) {
                
                drawTaskGuide(g);
            } else if (commandType == 20) {
                
                if (taskAvailable) {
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
                drawGuide(g);
            } else if (commandType == 52) {
                drawNotice(g);
            } else if (commandType == 53) {
                drawMailList(g);
            } else if (commandType == 55) {
                drawTradeScreen(g);
            } else if (commandType == 56) {
                drawRepairScreen(g);
            } else if (commandType == 57) {
                drawNewMail(g);
            } else if (commandType == 58) {
                drawInsertItem(g);
            } else if (commandType == 59) {
                drawOpenedMail(g);
            } else if (commandType == 60) {
                drawUpdateScreen(g);
            }
        } catch (Exception ex) {
            DialogForm.ignore(" pex=" + ex.toString());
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
        // BattleController.hintScroll is a shared static that only goes down. Each call with wide text moves it
        // (speed+1)*2 pixels, for example 4 at speed 1. Several wide lines in one frame therefore
        // move it several times.
        int offsetX = MainCanvas.screenWidth + BattleController.hintScroll;
        int width = GraphicsUtil.smallFont.stringWidth(text);
        if (width >= MainCanvas.screenWidth) {
            if (offsetX > -width) {
                g.setColor(0x00ffffff);
                GraphicsUtil.drawFormattedString(g, 0x00ffffff, text, offsetX, y);
                BattleController.hintScroll -= (speed + 1) << 1;
            } else {
                // Once the text is fully off the left edge, restart it at the right screen edge.
                BattleController.hintScroll = 0;
            }
        } else {
            g.setColor(0x00ffffff);
            GraphicsUtil.drawFormattedString(g, 0x00ffffff, text, (MainCanvas.screenWidth - width) >> 1, y);
        }
    }

    // draw the list box with optional header image and scroll markers
    protected void drawListBox(Graphics g, int width, int height) {
        int totalCount = 0;
        int y = listY + 3;
        int headerHeight = 0;
        if (showHeaderImage) {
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
                drawFramedBox(g, listX-padding*2, y-verticalPadding*2, width + padding*2,
                        lineHeight * totalCount + verticalPadding*4, cornerAltImage, 0x00ce5400, true, 0x00290202);
             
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
                drawFramedBox(g, listX-padding*2, y-verticalPadding*2, width + padding*2,
                        lineHeight * totalCount + verticalPadding*4, cornerAltImage, 0x00ce5400, true, 0x00290202);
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
                        scrollTick++;
                        offset = scrollTick * ((BattleController.scrollStep << 1) + 1);
                        if (textWidth < offset) {
                            scrollTick = -(width / ((BattleController.scrollStep << 1) + 1));
                        }
                    }
                    
                    // The highlight bar is drawn for the selected row only when mode is not 0.
                    if (mode != 0) {
                        fillBar(g, listX + 1, y, width - 2);
                    }
                    g.setClip(listX + padding, y - verticalPadding*2, width - padding*2, 
                    		lineHeight * totalCount + verticalPadding*4);
                    g.setColor(0x00d1f6ff);
                    GraphicsUtil.drawFormattedString(g, 0x00d1f6ff, messageLines[i], listX + padding - offset, y);
                 
                } else {
                	g.setClip(listX + padding, y - verticalPadding*2, width - padding*2, 
                    		lineHeight * totalCount + verticalPadding*4);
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

    // resolve faction by school and gender

    protected static String resolveFaction(String school, String gender) {
        // Both branches map the same six names identically, so the result depends only on school.
        // gender must not be null. Any other school returns the fallback string.
        if (gender.equals("男性")) {
            if (school.equals("少林")) {
                return "正派";
            }
            if (school.equals("武当")) {
                return "正派";
            }
            if (school.equals("全真")) {
                return "正派";
            }
            if (school.equals("明教")) {
                return "魔教";
            }
            if (school.equals("白莲")) {
                return "魔教";
            }
            if (school.equals("逍遥")) {
                return "魔教";
            }
        } else {
            if (school.equals("少林")) {
                return "正派";
            }
            if (school.equals("武当")) {
                return "正派";
            }
            if (school.equals("全真")) {
                return "正派";
            }
            if (school.equals("明教")) {
                return "魔教";
            }
            if (school.equals("白莲")) {
                return "魔教";
            }
            if (school.equals("逍遥")) {
                return "魔教";
            }
        }
        return "阵营有误";
    }

    private void drawTitle(Graphics g) {
        int width = GraphicsUtil.smallFont.stringWidth(titles[selection[0]]);
        int x = (MainCanvas.screenWidth - width) >> 1;
        // Raised by half of smallFontHeight so the title sits above detailY.
        GraphicsUtil.drawShadowString(g, 0x00ffffff, 0, titles[selection[0]], detailX + x, detailY - (GraphicsUtil.smallFontHeight >> 1));
    }

    private void drawItemList(Graphics g) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (optionLabels != null) {
            int endIndex = pageStart[1] + visibleRows;
            int totalCount = optionLabels.length;
            if (endIndex > totalCount) {
                endIndex = totalCount;
            }
            int maxWidth = 0;
            // The width is measured over all entries, not just the visible page, so the box keeps
            // its size while scrolling.
            for (int i = 0; i < totalCount; i++) {
                int width = GraphicsUtil.smallFont.stringWidth(optionLabels[i]);
                maxWidth = maxWidth > width ? maxWidth : width;
            }

            int offsetY = 0;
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
	            for (int i = 0; i < totalCount; offsetY += lineHeight, i++) {
	                // Start the second column one box width to the right, back at the top row.
	                if (i == endIndex) {
	                    x = contentX + 3 + boxWidth;
	                    offsetY = 0;
	                }
	                if (selection[1] == i) {
	                    GraphicsUtil.drawShadowString(g, 0x00ffd200, 0, optionLabels[i], x, contentY + offsetY);
	                } else {
	                    GraphicsUtil.drawShadowString(g, 0x00ffffff, 0, optionLabels[i], x, contentY + offsetY);
	                }
	            }
            } else {
            	// Non-command-0 lists show one page from pageStart[1], each entry centred in the
            	// box.
            	for (int i = pageStart[1]; i < endIndex; offsetY += lineHeight, i++) {
                    if (selection[1] == i) {
                        GraphicsUtil.drawShadowString(g, 0x00ffd200, 0, optionLabels[i], 
                        		x + ((boxWidth - GraphicsUtil.smallFont.stringWidth(optionLabels[i])) >> 1) - padding, contentY + offsetY);
                    } else {
                        GraphicsUtil.drawShadowString(g, 0x00ffffff, 0, optionLabels[i], 
                        		x + ((boxWidth - GraphicsUtil.smallFont.stringWidth(optionLabels[i])) >> 1) - padding, contentY + offsetY);
                    }
                }
            	if (pageStart[1] + visibleRows < optionLabels.length) {
                    GraphicsUtil.drawMarker(g, 2, contentX + boxWidth - 8, contentY + offsetY - 10);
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

        int offsetY = 0;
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

        for (int i = 0; i < totalCount; offsetY += lineHeight, i++) {
            if (selection[2] == i) {
                GraphicsUtil.drawShadowString(g, 0x00ffd200, 0, buttonLabels[i], x, y + offsetY);
            } else {
                GraphicsUtil.drawShadowString(g, 0x00ffffff, 0, buttonLabels[i], x, y + offsetY);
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
            scrollTick = ++scrollTick & 0x1f;
            if (scrollTick > 20) {
                shift = scrollTick - 18;
            }
            // On the last count, scroll one line, or return to the top once the last line is
            // already visible.
            if (scrollTick == 31) {
                if (scrollOffset + visible < totalCount) {
                    scrollOffset++;
                } else {
                    scrollOffset = 0;
                }
                shift = 0;
                scrollTick = shift;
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


	/**
	 * lockImage is a sheet five cells wide, iconCellSize (14 px) per cell. For example, index 7 is
	 * column 2, row 1. half picks which vertical half of the sheet to use.
	 */
	protected static void drawTileHighlight(Graphics graphics, int half, int index, int x, int y, boolean full) {
		int clipHeight;
		if (full) {
			clipHeight = MainCanvas.screenHeight;
		} else {
			// Unless full is set, the clip is restored only down to the status bar, and the skk
			// frame is drawn 1 px outside the cell.
			clipHeight = MainCanvas.statusBarY;
			graphics.drawImage(skkImage, x - 1, y - 1, 0);
		}
		if (Fighter.skillIcon != null) {
			int col = index % 5;
			int row = index / 5;
			graphics.setClip(x, y, MenuPanel.iconCellSize, MenuPanel.iconCellSize);
			int px = x - col * MenuPanel.iconCellSize;
			graphics.drawImage(Fighter.skillIcon, px, y - half * (Fighter.skillIcon.getHeight() >> 1) - row * MenuPanel.iconCellSize, 0);
			// Restores a screen-wide clip, since the cell clip above would hide later drawing.
			graphics.setClip(0, 0, MainCanvas.screenWidth, clipHeight);
		}
	}

	protected static void drawSkillLevel(Graphics graphics, int index, int x, int y) {
		byte value = BattleController.skillLevels[index];
		// Only 10 gets the 5 px left shift; every other value is drawn at the narrower offset.
		if (value == 10) {
			GraphicsUtil.drawNumber(graphics, value, x + 5, y + 8, 4);
		} else {
			GraphicsUtil.drawNumber(graphics, value, x + 10, y + 8, 4);
		}
	}

	/**
	 * Draws the visible window of both map layers at 16 px per tile. The first array index maps to
	 * Y and the second to X. The window covers mapTopRow..mapTopRow+mapVisibleRows and
	 * mapLeftColumn..mapLeftColumn+mapVisibleColumns.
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
		MenuPanel.detailY = 0x21;
		int endCol = mapTopRow + MenuPanel.mapVisibleRows;
		int endRow = mapLeftColumn + MenuPanel.mapVisibleColumns;
		if (BattleController.mapLayers[0] != null) {
			for (int col = mapTopRow; col < endCol; col++) {
				int pixelY = (col - mapTopRow << 4) + MenuPanel.detailY;
				for (int row = mapLeftColumn; row < endRow; row++) {
					int pixelX = row - mapLeftColumn << 4;
					// Tile ids are 1-based and 0 means empty. For example, with tilesPerRow0 = 8,
					// id 10 is sheet column 1, row 1.
					if (BattleController.mapLayers[0][col][row] > 0) {
						int tileCol = (BattleController.mapLayers[0][col][row] - 1) % BattleController.mapSource1Tiles;
						int tileRow = (BattleController.mapLayers[0][col][row] - 1) / BattleController.mapSource1Tiles;
						graphics.setClip(pixelX, pixelY, 16, 16);
						graphics.drawImage(BattleController.mapSource1, pixelX - (tileCol << 4), pixelY - (tileRow << 4), 0);
					}
				}
			}
		}
		// The second layer is drawn after the first, so it paints over it.
		if (BattleController.mapLayers[1] != null) {
			for (int col = mapTopRow; col < endCol; col++) {
				int pixelY = (col - mapTopRow << 4) + MenuPanel.detailY;
				for (int row = mapLeftColumn; row < endRow; row++) {
					int pixelX = row - mapLeftColumn << 4;
					if (BattleController.mapLayers[1][col][row] > 0) {
						int tileCol = (BattleController.mapLayers[1][col][row] - 1) % BattleController.mapSource2Tiles;
						int tileRow = (BattleController.mapLayers[1][col][row] - 1) / BattleController.mapSource2Tiles;
						graphics.setClip(pixelX, pixelY, 16, 16);
						graphics.drawImage(BattleController.mapSource2, pixelX - (tileCol << 4), pixelY - (tileRow << 4), 0);
					}
				}
			}
		}
		// The cursor frame uses cursorColumn as its X cell and cursorRow as its Y cell.
		int cursorPx = cursorColumn - mapLeftColumn << 4;
		int cursorPy = (cursorRow - mapTopRow << 4) + MenuPanel.detailY;
		graphics.setClip(cursorPx, cursorPy, 16, 16);
		graphics.drawImage(MenuPanel.worldFrameImage, cursorPx, cursorPy, 0);
		graphics.setFont(GraphicsUtil.smallFont);
		// Only locationRow is checked against the visible window before the location effect is drawn.
		if (locationRow >= mapTopRow && locationRow - mapTopRow < MenuPanel.mapVisibleRows) {
			int pixelX = locationColumn - mapLeftColumn << 4;
			int pixelY = (locationRow - mapTopRow << 4) + MenuPanel.detailY;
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
		int listY = MenuPanel.titleHeight + MenuPanel.verticalPadding;
		int listHeight = MainCanvas.screenHeight - MenuPanel.bottomBarHeight - MenuPanel.titleHeight - MenuPanel.verticalPadding * 2;
		drawFramedBox(graphics, 3, listY, MainCanvas.screenWidth - 6, listHeight, MenuPanel.cornerImage, 13521920, false, 0);
		// Rows that fit in the framed box, after 6 px of inner padding.
		int visibleLines = (listHeight - 6) / GraphicsUtil.smallFontHeight;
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
			graphics.drawString(flat[scrollOffset + idx], 10, listY + 5 + GraphicsUtil.smallFontHeight * idx, 0);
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
			GraphicsUtil.drawOutlinedString(graphics, title, MainCanvas.screenWidth - GraphicsUtil.largeFont.stringWidth(title) >> 1, MenuPanel.titleBarImage.getHeight() - GraphicsUtil.largeFontHeight >> 1, 0, 4195589, -1);
		}
	}

	/**
	 * Kinds 0 and 1 are the bottom soft buttons, left or right, with kind choosing the 22 px
	 * frame. Kind 4 is a fixed single button. All other kinds use guideButtonImage, which starts null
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
			graphics.drawImage(MenuPanel.guideButtonImage, x, y - (kind & 0x1) * 20, 0);
		}
	}

	/**
	 * Snapshots the four editable values into the base fields and zeroes the deltas in pointDeltas. endEdit
	 * adds the deltas back. It also resets the page flag and the selected row.
	 */
	protected void beginEdit() {
		MenuPanel.secondPageShown = false;
		savedState = (byte) BattleController.player.sprite.getAction();
		BattleController.player.sprite.setAction(0);
		baseStrength = BattleController.strength;
		baseDexterity = BattleController.agility;
		baseIntelligence = BattleController.intelligence;
		basePoints = BattleController.statPoints;
		for (int idx = 0; idx < 4; idx++) {
			pointDeltas[idx] = 0;
		}
		mode = 2;
		MenuPanel.selection[2] = 0;
	}

	protected void endEdit(boolean apply) {
		// The unit index is restored whether or not the edit is applied. Only apply writes the
		// anchor plus delta values back.
		BattleController.player.sprite.setAction(savedState);
		if (apply) {
			BattleController.strength = baseStrength + pointDeltas[0];
			BattleController.agility = baseDexterity + pointDeltas[1];
			BattleController.intelligence = baseIntelligence + pointDeltas[2];
			BattleController.statPoints = basePoints + pointDeltas[3];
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
		// This equals secondPageShown || mode != 0.
		if (MenuPanel.secondPageShown || (!MenuPanel.secondPageShown && mode != 0)) {
			String hint = "\u70b9\u51fb*\u7ffb\u9875";
			int stringWidth = GraphicsUtil.smallFont.stringWidth(hint);
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			graphics.setColor(-1);
			graphics.setFont(GraphicsUtil.smallFont);
			graphics.drawString(hint, MainCanvas.screenWidth - stringWidth >> 1, MainCanvas.screenHeight - GraphicsUtil.smallFontHeight - 2, 0);
		}
		// secondPageShown selects the second page, which returns early without the stat boxes.
		if (MenuPanel.secondPageShown) {
			// Second page: a single framed box with the body and skill entries.
			drawFramedBox(graphics, 3, topY - 5, MainCanvas.screenWidth - 6, MainCanvas.screenHeight - topY - 25, MenuPanel.cornerImage, 13521920, false, 0);
			graphics.setColor(-1);
			graphics.setFont(GraphicsUtil.smallFont);
			graphics.drawString("\u8eab\uff1a" + BattleController.bodyStat, 15, 40, 0);
			graphics.drawString("\u6280\uff1a" + BattleController.skillStat, MainCanvas.screenWidth - 80, 40, 0);
			return;
		}
		graphics.setClip(leftX, topY - 5, 50, 80);
		BattleController.player.sprite.draw(graphics, leftX + 20, topY + 55);
		int textX = 70;
		drawFramedBox(graphics, 3, topY - 5, MainCanvas.screenWidth - 6, lineHeight * 3 + 14, MenuPanel.cornerImage, 13521920, false, 0);
		graphics.setColor(-1);
		graphics.setFont(GraphicsUtil.smallFont);
		graphics.drawString(BattleController.player.name, textX, topY, 0);
		graphics.drawString("\u7b49\u7ea7\uff1a" + BattleController.playerLevel, textX, topY + lineHeight, 0);
		graphics.drawString("\u804c\u4e1a\uff1a" + getRankTitle(BattleController.player.faction), textX + 80, topY + lineHeight, 0);
		graphics.drawString("\u95e8\u6d3e\uff1a" + BattleController.player.faction, textX, topY + (lineHeight << 1), 0);
		graphics.drawString("\u9635\u8425\uff1a" + BattleController.player.camp, textX + 80, topY + (lineHeight << 1), 0);
		int col1X = 15;
		int row1Y = topY + (lineHeight * 3 + 17);
		drawFramedBox(graphics, 3, row1Y - 5, MainCanvas.screenWidth - 6, (lineHeight << 2) + 10, MenuPanel.cornerImage, 13521920, false, 0);
		graphics.setColor(-1);
		graphics.drawString("\u4f53\u529b\uff1a" + BattleController.player.hp + '/' + BattleController.player.maxHp, col1X, row1Y, 0);
		StringBuffer innerText = new StringBuffer().append("\u5185\u529b\uff1a").append(Fighter.mp).append('/');
		graphics.drawString(innerText.append(Fighter.maxMp).toString(), col1X, row1Y + lineHeight, 0);
		graphics.drawString("\u7ecf\u9a8c\uff1a" + BattleController.expCurrent, col1X, row1Y + (lineHeight << 1), 0);
		graphics.drawString("\u5347\u7ea7\u6240\u9700\uff1a" + BattleController.expRemain, col1X, row1Y + lineHeight * 3, 0);
		int col2X = MainCanvas.screenWidth - 80;
		StringBuffer attackText = new StringBuffer().append("\u653b\uff1a");
		graphics.drawString(attackText.append(Fighter.attackPower).toString(), col2X, row1Y, 0);
		StringBuffer defenseText = new StringBuffer().append("\u9632\uff1a");
		graphics.drawString(defenseText.append(Fighter.defense).toString(), col2X, row1Y + lineHeight, 0);
		StringBuffer dodgeText = new StringBuffer().append("\u9053\uff1a");
		graphics.drawString(dodgeText.append(Fighter.magicAttack).toString(), col2X, row1Y + (lineHeight << 1), 0);
		StringBuffer protectText = new StringBuffer().append("\u62a4\uff1a");
		graphics.drawString(protectText.append(Fighter.magicDefense).toString(), col2X, row1Y + lineHeight * 3, 0);
		int valueX = 40;
		int valueRowY = row1Y + ((lineHeight << 2) + 13);
		drawFramedBox(graphics, 3, valueRowY - 5, MainCanvas.screenWidth - 6, (lineHeight << 2) + 10, MenuPanel.cornerImage, 13521920, false, 0);
		graphics.setColor(-1);
		// Shows pending totals, anchor plus delta, before they are applied.
		graphics.drawString("\u529b\uff1a" + (baseStrength + pointDeltas[0]), valueX, valueRowY, 0);
		graphics.drawString("\u654f\uff1a" + (baseDexterity + pointDeltas[1]), valueX, valueRowY + lineHeight, 0);
		graphics.drawString("\u667a\uff1a" + (baseIntelligence + pointDeltas[2]), valueX, valueRowY + (lineHeight << 1), 0);
		String pointsLabel = "\u5269\u4f59\u6f5c\u80fd\u70b9\uff1a" + (basePoints + pointDeltas[3]);
		graphics.drawString(pointsLabel, MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(pointsLabel) - 10, valueRowY + lineHeight * 3, 0);
		int barX = 15;
		int barOffset = GraphicsUtil.charUnit * 6;
		// The selection box appears only while points remain. It blinks orange for 3 of every 8
		// ticks and yellow otherwise.
		if (BattleController.statPoints > 0) {
			if ((BattleController.blinkTick & 0x7) < 3) {
				graphics.setColor(16744192);
			} else {
				graphics.setColor(16776960);
			}
			graphics.drawRect(barX - 2, valueRowY + MenuPanel.selection[2] * lineHeight, barOffset + (MenuPanel.sideArrowImage.getWidth() + (MenuPanel.addMinusImage.getWidth() >> 1) << 1) + 12, 0x12);
		}
		int iconY = valueRowY + (lineHeight - (MenuPanel.addMinusImage.getHeight() >> 1) >> 1);
		for (int row = 0; row < 3; row++) {
			int plusX = barX + MenuPanel.sideArrowImage.getWidth() + 4;
			int rowY = iconY + lineHeight * row;
			graphics.setClip(barX, rowY, MenuPanel.sideArrowImage.getWidth(), MenuPanel.sideArrowImage.getHeight());
			BattleController.paintTransformed(graphics, MenuPanel.sideArrowImage, barX, rowY, 4);
			graphics.setClip(barX + barOffset + MenuPanel.sideArrowImage.getWidth() + MenuPanel.addMinusImage.getWidth() + 8, rowY, MenuPanel.sideArrowImage.getWidth(), MenuPanel.sideArrowImage.getHeight());
			graphics.drawImage(MenuPanel.sideArrowImage, barX + barOffset + MenuPanel.sideArrowImage.getWidth() + MenuPanel.addMinusImage.getWidth() + 8, rowY, 0);
			// addMinusImage is a 2x2 sheet. The left icon shows its lower frame while that stat
			// has a positive delta. The right icon shows its lower frame while unspent points
			// remain.
			graphics.setClip(plusX, rowY, MenuPanel.addMinusImage.getWidth() >> 1, MenuPanel.addMinusImage.getHeight() >> 1);
			if (pointDeltas[row] > 0) {
				graphics.drawImage(MenuPanel.addMinusImage, plusX, rowY - (MenuPanel.addMinusImage.getHeight() >> 1), 0);
			} else {
				graphics.drawImage(MenuPanel.addMinusImage, plusX, rowY, 0);
			}
			int minusX = barX + barOffset + MenuPanel.sideArrowImage.getWidth() + (MenuPanel.addMinusImage.getWidth() >> 1) + 4;
			graphics.setClip(minusX, rowY, MenuPanel.addMinusImage.getWidth() >> 1, MenuPanel.addMinusImage.getHeight() >> 1);
			if (basePoints + pointDeltas[3] > 0) {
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
		for (int point = 0; point < 3 && pointDeltas[point] <= 0; point++) {
			if (point == 2) {
				return;
			}
		}
		// Sends the three stat deltas. The remaining-points delta in pointDeltas[3] is not sent.
		BattleController.sendCommand("setpoint", BattleController.player.playerId, "0", String.valueOf(pointDeltas[0]), String.valueOf(pointDeltas[1]), String.valueOf(pointDeltas[2]), true);
	}

	/**
	 * Indices outside 0..14 change nothing. Cases 0 and 1 only look up the text. The wrap and the
	 * 260 scroll position for them are set after the switch.
	 */
	protected void updateDescription(int index) {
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
			if (BattleController.equippedIds[MenuPanel.selectedSlot] != 0) {
				desc = (String) BattleController.descriptionTable.get(String.valueOf(BattleController.equippedIds[MenuPanel.selectedSlot]));
				break;
			}
			desc = null;
			break;
		}
		case 2: {
			scrollPos = (short) (37 + GraphicsUtil.smallFontHeight);
			break;
		}
		case 3: {
			scrollPos = 80;
			// Cases 3 and 5 wrap the same tip text to different widths.
			setTips(GraphicsUtil.wrapText(BattleController.tipText, MainCanvas.screenWidth - 24));
			break;
		}
		case 4: {
			scrollPos = (short) (175 + GraphicsUtil.largeFontHeight);
			break;
		}
		case 5: {
			scrollPos = (short) (37 + GraphicsUtil.smallFontHeight);
			setTips(GraphicsUtil.wrapText(BattleController.tipText, MainCanvas.screenWidth - 2 * MenuPanel.padding - 13));
			break;
		}
		case 6: {
			scrollPos = (short) (58 + GraphicsUtil.largeFontHeight);
			break;
		}
		case 7: {
			scrollPos = (short) (185 + GraphicsUtil.smallFontHeight);
			break;
		}
		case 8: {
			// the text the server gave for a row that is not in the bag (a list's 说明)
			desc = (String) BattleController.pendingTexts.get(getSubLabel());
			scrollPos = 260;
			break;
		}
		case 9: {
			scrollPos = 110;
			break;
		}
		case 10: {
			scrollPos = (short) (95 + (GraphicsUtil.smallFontHeight + 4 << 2));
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
			scrollPos = (short) (210 + GraphicsUtil.smallFontHeight);
			break;
		}
		case 14: {
			scrollPos = (short) (38 + (GraphicsUtil.smallFontHeight + 3 << 2));
			// currentMail must be set before index 14 is used.
			if (MenuPanel.currentMail.body != null) {
				extraLines = GraphicsUtil.wrapText("        " + MenuPanel.currentMail.body, MainCanvas.screenWidth - 20);
				break;
			}
			extraLines = null;
			break;
		}
		}
		if (index == 0 || index == 1 || index == 8) {
			if (desc != null) {
				extraLines = GraphicsUtil.wrapText("        " + desc, MainCanvas.screenWidth - 20);
				scrollPos = 260;
			} else {
				extraLines = null;
			}
		}
	}

	
	/**
	 * Draws the bag screen. backImage, silverImage and goldImage are never loaded here, so they
	 * must be set before this runs or the tab and page-arrow drawing fails.
	 */
	private void drawEquipment(Graphics g) {

		g.setColor(0x000000);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		drawTitle(g, "行  囊");
		//装备图
		if(MenuPanel.figureImage==null){
			MenuPanel.figureImage=GraphicsUtil.loadImage("/figure_new.png");
			MenuPanel.equipmentBoxImage=GraphicsUtil.loadImage("/equipmentBox_new.png");
		}		
		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g,false,1);
		//figure
		final int x=(MainCanvas.screenWidth-MenuPanel.figureImage.getWidth())>>1;
		int y=35;
		g.setClip(x,y,MenuPanel.figureImage.getWidth(),figureImage.getHeight());
		g.drawImage(MenuPanel.figureImage,x,y, 0);
		final int centerX=MainCanvas.screenWidth>>1;
		//装备槽0
		g.setClip(centerX-66,y+16,equipmentBoxImage.getWidth()>>1,equipmentBoxImage.getHeight()>>1);
		g.drawImage(MenuPanel.equipmentBoxImage,centerX-66,y+16, 0);
		if(BattleController.equipCodes[0]!=0){
			g.setClip(centerX-64, y+18, 12, 12);
			g.setColor(0x000000);
			g.fillRect(centerX-64, y+18, 12, 12);
			// Only the low 12 bits are the icon index; the top 4 bits of an equipped value are
			// stripped before drawing.
			GraphicsUtil.drawEquipIcon(g, centerX-65,y+17,BattleController.equipCodes[0]&0x0FFF);
		}
		//装备槽1
		g.setClip(centerX-66,y+48,equipmentBoxImage.getWidth()>>1,equipmentBoxImage.getHeight()>>1);
		g.drawImage(MenuPanel.equipmentBoxImage,centerX-66,y+32, 0);
		if(BattleController.equipCodes[1]!=0){
			g.setClip(centerX-64, y+50, 12, 12);
			g.setColor(0x000000);
			g.fillRect(centerX-64, y+50, 12, 12);
			GraphicsUtil.drawEquipIcon(g, centerX-65,y+49,BattleController.equipCodes[1]&0x0FFF);
		}
		//装备槽2
		g.setClip(centerX+50,y+16,equipmentBoxImage.getWidth()>>1,equipmentBoxImage.getHeight()>>1);
		g.drawImage(MenuPanel.equipmentBoxImage,centerX+34,y+16, 0);
		if(BattleController.equipCodes[2]!=0){
			g.setClip(centerX+51, y+18, 12, 12);
			g.setColor(0x000000);
			g.fillRect(centerX+51, y+18, 123, 12);
			GraphicsUtil.drawWeaponIcon(g, centerX+51,y+17, BattleController.equipCodes[2]&0xFFF);
		}
		//装备槽3
		g.setClip(centerX+50,y+48,equipmentBoxImage.getWidth()>>1,equipmentBoxImage.getHeight()>>1);
		g.drawImage(MenuPanel.equipmentBoxImage,centerX+34,y+32, 0);
		if(BattleController.equipCodes[3]!=0){
			g.setClip(centerX+51, y+50, 12, 12);
			g.setColor(0x000000);
			g.fillRect(centerX+51, y+50, 12, 12);
			GraphicsUtil.drawEquipIcon(g, centerX+51,y+49,BattleController.equipCodes[3]&0xFFF);
		}
		// The slot highlight and item label show only in mode 3, or in mode 1 with subMode 3.
		if(mode==3||(mode==1&&subMode==3)){
			int cursorX=0,cursorY=0;
			switch (selectedSlot) {
			case 0:
				cursorX=centerX-66;cursorY=y+16;
				break;
			case 1:
				cursorX=centerX-66;cursorY=y+48;
				break;
			case 2:
				cursorX=centerX+50;cursorY=y+16;
				break;
			case 3:
				cursorX=centerX+50;cursorY=y+48;
				break;
			// A selectedSlot outside 0..3 leaves cursorX and cursorY at 0, so the green frame is drawn at
			// the screen origin.
			default:
				break;
			}
			g.setClip(cursorX, cursorY, 16, 16);
			g.setColor(0x00FF00);
			g.drawRect(cursorX, cursorY, 15,15);
			if(BattleController.equipCodes[selectedSlot]!=0){
				// itemNames is keyed by the equipped item id as a string, not by the int.
				final String str=(String)BattleController.itemNames.get(String.valueOf(BattleController.equippedIds[selectedSlot]));
				if(str!=null){
					String label = "【"+str+"】";
					g.setClip(4, 243, GraphicsUtil.smallFont.stringWidth(label), GraphicsUtil.smallFontHeight);
					g.setFont(GraphicsUtil.smallFont);
					g.setColor(0xFFFFFF);
					g.drawString(label, 4, 243, 0);
				}
			}
		}
		g.setClip(0,y-5,MainCanvas.screenWidth,90);
		drawFramedBox(g, 3, y-5, MainCanvas.screenWidth-6, 90, cornerImage, 0xCE5400, false, 0);
		g.setColor(0xFFFFFF);
		g.setFont(GraphicsUtil.smallFont);

		y+=90+2;

		final String bagLabel="行  囊";
		final String taskLabel="任  务";
		if(selection[0]==0){
			final int x1=(MainCanvas.screenWidth>>1)-30-GraphicsUtil.smallFont.stringWidth(bagLabel);
			// Centres the tab image on the label by shifting it half the width difference: an
			// image 60 wide behind text 40 wide starts 10 px left of the text.
			drawTabImage(g, x1-((backImage.getWidth()-GraphicsUtil.smallFont.stringWidth(bagLabel))>>1), y-((backImage.getHeight()-GraphicsUtil.smallFontHeight)>>1));
			g.setClip(x1,y,GraphicsUtil.smallFont.stringWidth(bagLabel),GraphicsUtil.smallFontHeight);
			g.drawString(bagLabel, x1, y, 0);
			final int x2=(MainCanvas.screenWidth>>1)+30;
			g.setClip(x2,y,GraphicsUtil.smallFont.stringWidth(bagLabel),GraphicsUtil.smallFontHeight);
			g.setColor(0xBDBDBD);
			g.drawString(taskLabel, x2, y, 0);
		}else if(selection[0]==1){
			final int x1=(MainCanvas.screenWidth>>1)-30-GraphicsUtil.smallFont.stringWidth(bagLabel);
			g.setColor(0xBDBDBD);
			g.setClip(x1,y,GraphicsUtil.smallFont.stringWidth(bagLabel),GraphicsUtil.smallFontHeight);
			g.drawString(bagLabel, x1, y, 0);
			final int x2=(MainCanvas.screenWidth>>1)+30;
			g.setClip(x2,y,GraphicsUtil.smallFont.stringWidth(taskLabel),GraphicsUtil.smallFontHeight);
			g.setColor(0xFFFFFF);
			drawTabImage(g, x2-((backImage.getWidth()-GraphicsUtil.smallFont.stringWidth(taskLabel))>>1), y-((backImage.getHeight()-GraphicsUtil.smallFontHeight)>>1));
			g.drawString(taskLabel, x2, y, 0);
		}

		

		g.setClip(0,y-2,MainCanvas.screenWidth,110);
		drawFramedBox(g, 3, y-4, MainCanvas.screenWidth-6, 110, cornerImage, 0xCE5400, false, 0);
		int x1=22;
		y+=21;
		
		if(selection[0]!=1){
			paintItemGrid(g, x1, y, true, 4, 243);
		}
		//显示页数...ui
		x1+=8;
		y+=66;
		g.setClip(x1, y+2, silverImage.getWidth(), silverImage.getHeight());
		g.drawImage(silverImage, x1, y+2, 0);
		
		g.setClip(x1+115, y, goldImage.getWidth(), goldImage.getHeight());
		g.drawImage(goldImage, x1+115, y, 0);
		

		GraphicsUtil.drawNumber(g, BattleController.silver, x1+silverImage.getWidth()+4, y+1, 2);
		GraphicsUtil.drawNumber(g, BattleController.gold, x1+119+goldImage.getWidth(), y+1, 2);
		
		drawFramedBox(g, 3, 236, MainCanvas.screenWidth-6, 55, cornerImage, 0xCE5400, false, 0);
		if(mode==1)drawItemList(g);
		if(mode!=0&&mode!=1&&extraLines!=null){
			g.setClip(0, 243+GraphicsUtil.smallFontHeight, MainCanvas.screenWidth, 42-GraphicsUtil.smallFontHeight);
			g.setFont(GraphicsUtil.smallFont);
			g.setColor(0xFFFFFF);
			// textHeight is the total text height. 42 - smallFontHeight is the room left under the first
			// line of the 55-high bottom box.
			final int textHeight=extraLines.length*GraphicsUtil.smallFontHeight;
			if(textHeight<=42-GraphicsUtil.smallFontHeight)
			for(int i=0;i<extraLines.length;i++){
				GraphicsUtil.drawFormattedString(g,-1,extraLines[i],10,260+i*GraphicsUtil.smallFontHeight);
			}
			else
			{
				//放不下时向上滚动
				for(int i=0;i<extraLines.length;i++){
					// scrollPos is an absolute y that drops 1 px per frame. With smallFontHeight 12
					// and 5 lines, textHeight is 60 and it wraps back to 279 once it reaches 243+12-60
					// = 195.
					GraphicsUtil.drawFormattedString(g,-1,extraLines[i],10,scrollPos+i*GraphicsUtil.smallFontHeight);
				}
				scrollPos--;
				if(scrollPos <=243+GraphicsUtil.smallFontHeight- textHeight)
					scrollPos =279;
			}
		}
		if(showOverlay)MainCanvas.drawDialog(g, 8);
		BattleController.drawMessages(g);
	}
	protected void drawTabImage(Graphics g,int x,int y){
		g.setClip(x,y,backImage.getWidth(),backImage.getHeight());
		g.drawImage(backImage, x,y, 0);
	}
	protected void drawOptionList(Graphics g){
		final int w=GraphicsUtil.charUnit*10;
		if(optionLabels==null)return;
		// An empty optionLabels[0] means there is no trailing entry, so it is left out of the count.
		final int len=optionLabels.length-(optionLabels[0].equals("")?1:0);
		// Rows round up: 7 entries give 2 full rows plus 1, so 3 rows.
		final int h=(len/3+(len%3==0?0:1))*lineHeight+4;
		final int x=(MainCanvas.screenWidth-w)>>1;
		final int y=(MainCanvas.screenHeight-h-GraphicsUtil.largeFontHeight-2)>>1;
		g.setColor(0x400505);
		g.fillRect(x,y,w,h+GraphicsUtil.largeFontHeight+1);
		g.setColor(0xCE5400);
		g.drawLine(x+1, y+GraphicsUtil.largeFontHeight+1, x+w-2, y+GraphicsUtil.largeFontHeight+1);
		drawFramedBox(g, x+1, y+1, w-2, h+GraphicsUtil.largeFontHeight-1,cornerAltImage, 0xCE5400, false, 0);
		g.setColor(0xFFFFFF);
		g.setFont(GraphicsUtil.largeFont);
		g.drawString(titles[0],x+((w-GraphicsUtil.largeFont.stringWidth(titles[0]))>>1),y+1, 0);
		g.setFont(GraphicsUtil.smallFont);
		//每行三项
		for(int i=0;i<optionLabels.length-1;i++){
			if(MenuPanel.selection[1]==i+1)g.setColor(0xFFEF5F);else g.setColor(0xFFFFFF);
			final int x1=x+(GraphicsUtil.charUnit>>1)+(i%3)*GraphicsUtil.charUnit*3;
			final int y1=y+1+GraphicsUtil.largeFontHeight+(i/3)*GraphicsUtil.smallFontHeight;
			g.drawString(optionLabels[i+1], x1, y1, 0);
		}
		//第0项放在最后
		final int x1=x+(GraphicsUtil.charUnit>>1)+((optionLabels.length-1)%3)*GraphicsUtil.charUnit*3;
		final int y1=y+1+GraphicsUtil.largeFontHeight+((optionLabels.length-1)/3)*GraphicsUtil.smallFontHeight;
		if(!optionLabels[0].equals("")){
			if(MenuPanel.selection[1]==0)g.setColor(0xFFEF5F);else g.setColor(0xFFFFFF);
			g.drawString(optionLabels[0], x1, y1, 0);
		}
	}
	private void drawTextDialog(Graphics g) {

		g.setColor(0x000000);
		g.setClip(0, 0, MainCanvas.screenWidth,MainCanvas.screenHeight);

		if(BattleController.currentNpc>=0){
			drawTitle(g,BattleController.npcUnits[BattleController.currentNpc].name);
		}else if(titles!=null){
			drawTitle(g,titles[0]);
		}else{
			drawTitle(g,null);
		}
		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g,false,1);
		int x=12;
		int y=70+GraphicsUtil.smallFontHeight*3;
		drawFramedBox(g, 3, y-8, MainCanvas.screenWidth-6, MainCanvas.screenHeight-y-22,cornerImage, 0xCE5400, false, 0);
		// The row pitch is largeFontHeight+2, matching the y step at the end of the loop.
		visibleRows=(MainCanvas.screenHeight-y-22)/(GraphicsUtil.largeFontHeight+2);
		if(messageLines!=null){
			g.setFont(GraphicsUtil.largeFont);
			final int length=pageStart[2]+visibleRows;
			final int length2=messageLines.length;
			// Only the window from pageStart[2] is drawn, and it stops early at the end of
			// messageLines.
			for(int i=pageStart[2];i<length&&i<length2;i++){
				String str2="";
				if(BattleController.currentNpc>=0&&paused){
					// missionFlags values 0, 1 and 2 map to the three status suffixes; any other
					// value adds no suffix. They belong to the NPC's own line menu (paused); the
					// options of a dialog the server sends get none.
					if((BattleController.npcUnits[BattleController.currentNpc].missionFlags[i])==0)str2=" (可接任务)";
					else if((BattleController.npcUnits[BattleController.currentNpc].missionFlags[i])==1)str2=" (未完成)";
					else if((BattleController.npcUnits[BattleController.currentNpc].missionFlags[i])==2)str2=" (已完成)";
				}
				// charAt(0) throws on an empty line, so every messageLines entry must be
				// non-empty. A "." is inserted after the first character.
				final String str=messageLines[i].charAt(0)+"."+messageLines[i].substring(1)+str2;

				if(MenuPanel.selection[2]==i&&mode==2){
					//选中项过长时横向滚动
					int scrollX=0;
					final int w=GraphicsUtil.largeFont.stringWidth(str);
					if(w>MainCanvas.screenWidth-20){
						scrollTick++;
						// The step 2*scrollStep+1 is always odd and at least 1 for a non-negative
						// scrollStep. The reset makes the offset about -screenWidth, so the text
						// slides back in from the right.
						scrollX=scrollTick*((BattleController.scrollStep<<1)+1);
						
						if(w<scrollX){
							scrollTick=-(MainCanvas.screenWidth/((BattleController.scrollStep<<1)+1));
						}
					}
			        g.setColor(0xffff00);
					g.setClip(x,y,MainCanvas.screenWidth-20,GraphicsUtil.largeFontHeight);
					g.drawString(str, x-scrollX, y, 0);
				}else{
					g.setColor(0xFFFFFF);
					g.setClip(x,y,MainCanvas.screenWidth-20,GraphicsUtil.largeFontHeight);
					if(GraphicsUtil.smallFont.stringWidth(str)>MainCanvas.screenWidth-25){
						int num=1;
						// The loop always ends before the full length, because the whole string is
						// already wider than the bound it checks.
						while(GraphicsUtil.smallFont.stringWidth(str.substring(0, num))<MainCanvas.screenWidth-25-GraphicsUtil.timeLabelWidth){
							num++;
						}
						g.drawString(str.substring(0, num), x, y, 0);
					}else{
						g.drawString(str, x, y, 0);
					}
				}
				y += GraphicsUtil.largeFontHeight+2;
			}
		}
		int y3=37;
		drawFramedBox(g, 3,y3-7, MainCanvas.screenWidth-6, GraphicsUtil.smallFontHeight*3+26, cornerImage,0xCE5400, false, 0);
		if(descriptionLines!=null){
			for(int i=0;i<descriptionLines.length;i++){
				g.setFont(GraphicsUtil.smallFont);
			}
			g.setColor(0xFFFFFF);
			g.setClip(0,y3,MainCanvas.screenWidth,GraphicsUtil.smallFontHeight*3+6);
			final int rollheight=descriptionLines.length*(GraphicsUtil.smallFontHeight+4);
			// Up to three lines fit the top box and stay still; more lines scroll using the shared
			// scrollPos field.
			if(descriptionLines.length<=3){
				for(int i=0;i<descriptionLines.length;i++){
					g.drawString(descriptionLines[i], x, y3+i*(GraphicsUtil.smallFontHeight+4), 0);
				}
			}else{
				for(int i=0;i<descriptionLines.length;i++){
					g.drawString(descriptionLines[i], x, scrollPos+i*(GraphicsUtil.smallFontHeight+4), 0);
				}
				scrollPos--;
				if(scrollPos<=y3-rollheight)
					scrollPos =(short)(y3+GraphicsUtil.smallFontHeight*3);
			}
		}
	}
	/**
	 * Draws the task detail page. selection[0] picks the description tab (0) or the reward tab
	 * (1).
	 */
	protected void drawTaskDetail(Graphics g) {
		g.setColor(0x000000);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		drawTitle(g, BattleController.taskTitle);
		fillBackground(g, 1);
		// Confirm is hidden only when there are several reward items and rewardPicked is not set.
		if(!BattleController.hasItemReward||
				(BattleController.hasItemReward&&(rewardPicked||BattleController.rewardItemNames.length==1)))
			drawButton(g, true, 0);
		drawButton(g,false,1);
		final String descLabel="任务说明";
		final String rewardLabel="任务奖励";
		int y2=40;
		g.setFont(GraphicsUtil.largeFont);
		if(selection[0]==0){
			final int x2=(MainCanvas.screenWidth>>1)-15-GraphicsUtil.largeFont.stringWidth(descLabel);
			if(mode==0)
				drawTabImage(g, x2+((GraphicsUtil.largeFont.stringWidth(descLabel)-backImage.getWidth())>>1), y2-((backImage.getHeight()-GraphicsUtil.largeFontHeight)>>1));
			g.setColor(0xFFFFFF);
			g.setClip(x2,y2,MainCanvas.screenWidth,GraphicsUtil.largeFontHeight);
			g.drawString(descLabel, x2, y2, 0);
			g.setColor(0xBDBDBD);
			g.drawString(rewardLabel, (MainCanvas.screenWidth>>1)+15, y2, 0);
		}else{
			final int x2=(MainCanvas.screenWidth>>1)+15;
			if(mode==0)
				drawTabImage(g, x2+((GraphicsUtil.largeFont.stringWidth(rewardLabel)-backImage.getWidth())>>1), y2-((backImage.getHeight()-GraphicsUtil.largeFontHeight)>>1));
			g.setClip((MainCanvas.screenWidth>>1)-15-GraphicsUtil.largeFont.stringWidth(descLabel),y2,MainCanvas.screenWidth,GraphicsUtil.largeFontHeight);
			g.setColor(0xBDBDBD);
			g.drawString(descLabel, (MainCanvas.screenWidth>>1)-15-GraphicsUtil.largeFont.stringWidth(descLabel), y2, 0);
			g.setColor(0xFFFFFF);
			g.drawString(rewardLabel, x2, y2, 0);
		}
		g.setFont(GraphicsUtil.smallFont);
		int x1=12;
		if(selection[0]==0){

			g.setClip(0, y2+GraphicsUtil.smallFontHeight+5, MainCanvas.screenWidth, 224);
			drawFramedBox(g, 3, y2+GraphicsUtil.largeFontHeight+3, MainCanvas.screenWidth-6, 224,cornerImage, 0xCE5400, false, 0);
			y2=80;
			// visibleLines is how many lines at a (smallFontHeight+6) pitch fit in the 190 px text area.
			int visibleLines=190/(GraphicsUtil.smallFontHeight+6);
			g.setColor(0xFFFFFF);
			g.setClip(0, y2, MainCanvas.screenWidth, 190);
			if(descriptionLines.length<=visibleLines){
				for(int i=0;i<descriptionLines.length;i++){
					g.drawString(descriptionLines[i], x1, y2+(GraphicsUtil.smallFontHeight+6)*i, 0);
				}
			}else{
				//超出一屏时向上滚动，只画可见的行
				for(int i=0;i<descriptionLines.length;i++){
					final int lineY=scrollPos+i*(GraphicsUtil.smallFontHeight+6);
					// Lines outside the visible band are skipped rather than left to the clip.
					if(lineY>y2-GraphicsUtil.smallFontHeight-6&&lineY<270){
						g.drawString(descriptionLines[i], x1, lineY, 0);
					}
				}
				scrollPos--;
				if(scrollPos<=y2-descriptionLines.length*(GraphicsUtil.smallFontHeight+6))
					scrollPos =(short)(y2+190-GraphicsUtil.smallFontHeight);
			}
		}else{
			g.setClip(0, y2+GraphicsUtil.smallFontHeight+5, MainCanvas.screenWidth, 224);
			drawFramedBox(g, 3, y2+GraphicsUtil.largeFontHeight+3, MainCanvas.screenWidth-6, 120+0,cornerImage, 0xCE5400, false, 0);
			drawFramedBox(g, 3, y2+GraphicsUtil.largeFontHeight+128, MainCanvas.screenWidth-6,100, cornerImage, 0xCE5400, false, 0);
			g.setClip(0, y2, MainCanvas.screenWidth, 210);
			y2+=GraphicsUtil.largeFontHeight+135;
			int num=0;
			final int rewardY=60+GraphicsUtil.smallFontHeight;
			// num numbers the reward lines one after another, so a zero exp or silver reward moves
			// the later lines up instead of leaving a gap.
			if(!BattleController.hasItemReward){
				g.setColor(0xffffff);
				if(BattleController.rewardExp!=0){
					num++;
					g.drawString(num+".  经验"+BattleController.rewardExp, x1, rewardY,0);
				}
				if(BattleController.rewardSilver!=0){
					num++;
					g.drawString(num+".  银两"+BattleController.rewardSilver, x1, rewardY+(GraphicsUtil.smallFontHeight+2)*(num-1),0);
				}
			}else{

				num++;
				g.setColor(0xFFFFFF);
				g.drawString(num+".", x1, rewardY,0);
				if(BattleController.rewardItemNames.length>1)
					g.drawString("（任选其一）", x1+BattleController.rewardItemNames.length*20+GraphicsUtil.charUnit*2, rewardY, 0);
				
				for(int i=0;i<BattleController.rewardItemNames.length;i++){
					final int cellX=x1+GraphicsUtil.charUnit*2+i*20;
					g.setClip(cellX, rewardY, 16, 16);
					g.setColor(0x000000);
					g.fillRect(cellX+1, rewardY+1, 14, 14);
					g.setColor(0x6A4D35);
					g.drawRect(cellX, rewardY, 15,15);
					if(BattleController.rewardItemKinds[i]==1)
						GraphicsUtil.drawWeaponIcon(g, cellX+1,rewardY+1, BattleController.rewardItemIcons[i]);
					else 
						GraphicsUtil.drawEquipIcon(g, cellX+1,rewardY+1, BattleController.rewardItemIcons[i]);
					// While rewardPicked is set, selection[2] marks the highlighted reward, and its
					// description is shown below.
					if(rewardPicked&&MenuPanel.selection[2]==i){
						g.setColor(0xCBFA3B);
						g.drawRect(cellX, rewardY, 15,15);
						//描述中'@'之后的部分不显示
						int atIndex = BattleController.rewardItemDescriptions[i].indexOf('@');
						String itemDescription=null;
						if(atIndex==-1)
						itemDescription=BattleController.rewardItemNames[i]+"，数量"+BattleController.rewardItemCounts[i]+"。 "+BattleController.rewardItemDescriptions[i];
						else
						itemDescription=BattleController.rewardItemNames[i]+"，数量"+BattleController.rewardItemCounts[i]+"。 "+BattleController.rewardItemDescriptions[i].substring(0,atIndex);
						String[] strs=GraphicsUtil.wrapText(itemDescription, MainCanvas.screenWidth-20);
						g.setColor(0xffffff);
						g.setClip(x1, y2, MainCanvas.screenWidth-20, (GraphicsUtil.smallFontHeight+4)*3);
						if(strs.length<=4){
							for(int j=0;j<strs.length;j++){
								g.drawString(strs[j], x1, y2+j*(GraphicsUtil.smallFontHeight+4), 0);
							}
						}else{
							for(int j=0;j<strs.length;j++){
								g.drawString(strs[j], x1, scrollPos+j*(GraphicsUtil.smallFontHeight+4), 0);
							}
							scrollPos--;
							if(scrollPos<=y2-strs.length*(GraphicsUtil.smallFontHeight+4))
								scrollPos =(short)(y2+(GraphicsUtil.smallFontHeight+4)*4);
						}
					}
				}
				g.setColor(0xffffff);
				if(BattleController.rewardExp!=0){
					num++;
					g.setClip(x1, rewardY+(GraphicsUtil.smallFontHeight+2)*(num-1), MainCanvas.screenWidth, GraphicsUtil.smallFontHeight);
					g.drawString(num+".  经验"+BattleController.rewardExp, x1, rewardY+(GraphicsUtil.smallFontHeight+2)*(num-1),0);
				}
				if(BattleController.rewardSilver!=0){
					num++;
					g.setClip(x1, rewardY+(GraphicsUtil.smallFontHeight+2)*(num-1), MainCanvas.screenWidth, GraphicsUtil.smallFontHeight);
					g.drawString(num+".  银两"+BattleController.rewardSilver, x1, rewardY+(GraphicsUtil.smallFontHeight+2)*(num-1),0);
				}
			}
		}
		// The prompt shows only in mode 0 on the reward tab, when there are several items to
		// choose from and rewardPicked is not set.
		if(BattleController.hasItemReward&&BattleController.rewardItemNames.length>1&&mode==0&&selection[0]==1&&!rewardPicked){
			g.setColor(0xffffff);
			g.setClip(x1, y2, MainCanvas.screenWidth-20, GraphicsUtil.smallFontHeight);
			g.drawString("    请选择奖励物品。", x1, y2, 0);
		}

	}


    protected void drawRewards(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        drawTitle(g, BattleController.missionTitle);
        fillBackground(g, 1);

        // The first button is drawn only while the current NPC's mission flag equals 2. The second
        // button is always drawn.
        if (BattleController.npcUnits[BattleController.currentNpc].missionFlags[BattleController.npcUnits[BattleController.currentNpc].missionIndex] == 2) {
            drawButton(g, true, 0);
        }
        drawButton(g, false, 1);

        int textX = 12;

        int textTop = 40;

        int rowCount = 5;

        g.setClip(0,
                textTop - 5,
                MainCanvas.screenWidth,
                ((GraphicsUtil.smallFontHeight + 2) * rowCount) + 10);

        drawFramedBox(g, 3, textTop - 5, MainCanvas.screenWidth - 6, (GraphicsUtil.smallFontHeight + 2)
                * rowCount + 10, cornerImage, 0xce5400, false, 0);

        g.setFont(GraphicsUtil.smallFont);
        g.setColor(0xffffff);

        if (descriptionLines.length <= rowCount) {
            for (int i = 0; i < descriptionLines.length; i++) {
                int y = textTop + i * (GraphicsUtil.smallFontHeight + 2);

                g.setClip(textX, y, MainCanvas.screenWidth - 20, GraphicsUtil.smallFontHeight);

                g.drawString(descriptionLines[i], textX, y, 0);
            }
        } else {
            g.setClip(textX, textTop, MainCanvas.screenWidth - 20, (GraphicsUtil.smallFontHeight + 2)
                    * rowCount);

            for (int i = 0; i < descriptionLines.length; i++) {
                int y = scrollPos + i * (GraphicsUtil.smallFontHeight + 2);

                // "+ 2" applies after the subtraction. A line is drawn while its top is below textTop
                // - smallFontHeight + 2, so partly visible lines at the top edge still show and the
                // clip trims them.
                if (y > textTop - GraphicsUtil.smallFontHeight + 2
                        && y < textTop + (GraphicsUtil.smallFontHeight + 2) * rowCount) {
                    g.drawString(descriptionLines[i], textX, y, 0);
                }
            }

            // Text moves up one pixel per frame. Once the last line has passed the top, it
            // restarts just below the window. Example: smallFontHeight 12, 8 lines, textTop 40 gives a
            // reset at -72 back to 110.
            scrollPos--;

            if (scrollPos <= textTop - descriptionLines.length * (GraphicsUtil.smallFontHeight + 2)) {
                scrollPos = (short)(textTop + (GraphicsUtil.smallFontHeight + 2) * rowCount);
            }
        }

        int rewardY = textTop + (((GraphicsUtil.smallFontHeight + 2) * rowCount) + 22);

        g.setClip(0, rewardY - 10, MainCanvas.screenWidth,
                ((GraphicsUtil.smallFontHeight + 2) * rowCount) + 10);

        drawFramedBox(g, 3, rewardY - 10, MainCanvas.screenWidth - 6, MainCanvas.screenHeight
                - rewardY - 18, cornerImage, 0xce5400, false, 0);

        String rewardStr = "任务奖励";

        // The "- ... >> 1" halves the whole difference because "-" binds tighter than ">>". This
        // centres the tab image on the label text. backImage must already be loaded here, because
        // its width and height are read directly.
        drawTabImage(g, textX + 4 - (backImage.getWidth() - GraphicsUtil.largeFont.stringWidth(rewardStr) >> 1), rewardY
                - (backImage.getHeight() - GraphicsUtil.largeFontHeight >> 1));

        g.setClip(textX, rewardY, MainCanvas.screenWidth, GraphicsUtil.largeFontHeight);

        g.setFont(GraphicsUtil.largeFont);
        g.setColor(0xffffff);
        g.drawString(rewardStr, textX + 4, rewardY, 0);

        g.setColor(0xffffff);

        if (BattleController.rewardExp != 0) {
            String rewardStr1 = "1.  经验" + BattleController.rewardExp;

            g.setClip(textX, rewardY + GraphicsUtil.largeFontHeight + 2, GraphicsUtil.largeFont
                    .stringWidth(rewardStr1), GraphicsUtil.largeFontHeight);

            g.drawString(rewardStr1, textX, rewardY + GraphicsUtil.largeFontHeight + 2, 0);
        }

        if (BattleController.rewardSilver != 0) {
            if (BattleController.rewardExp == 0) {
                String rewardStr2 = "1.  银两" + BattleController.rewardSilver;

                g.setClip(textX, rewardY + GraphicsUtil.largeFontHeight + 2, GraphicsUtil.largeFont
                        .stringWidth(rewardStr2), GraphicsUtil.largeFontHeight);

                g.drawString(rewardStr2, textX, rewardY + GraphicsUtil.largeFontHeight + 2, 0);
            } else {
                String rewardStr3 = "2.  银两" + BattleController.rewardSilver;

                // Parsed as (largeFontHeight + 2) * 2, the second reward row. Silver moves up to the
                // first row and takes the number 1 when there is no experience reward.
                g.setClip(textX, rewardY + (GraphicsUtil.largeFontHeight + 2 << 1),
                        GraphicsUtil.largeFont.stringWidth(rewardStr3), GraphicsUtil.largeFontHeight);

                g.drawString(rewardStr3, textX, rewardY + (GraphicsUtil.largeFontHeight + 2 << 1), 0);
            }
        }

        g.setFont(GraphicsUtil.smallFont);
    }

    private void drawTaskMenu(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        drawTitle(g, "任务");

        fillBackground(g, 1);

        drawButton(g, true, 0);
        drawButton(g, false, 1);

        // The static detail fields serve as the draw cursor. detailY moves down one font row per
        // entry, so it must be reset at the start of each frame.
        detailX = 10;
        detailY = 50;

        g.setClip(0, detailY - 10, MainCanvas.screenWidth,
                MainCanvas.screenHeight - detailY - 25);

        drawFramedBox(g, 3, detailY - 10, MainCanvas.screenWidth - 6, MainCanvas.screenHeight
                - detailY - 20, cornerImage, 0xce5400, false, 0);

        g.setFont(GraphicsUtil.smallFont);

        if (messageLines != null) {
            int rowCount = (MainCanvas.screenHeight - detailY - 40) / GraphicsUtil.smallFontHeight;

            int firstLine = 0;

            // Keeps the selected entry on the last visible row once it passes the first page.
            // Example: rowCount 10, selection 12 gives firstLine 3, so entries 3 to 12 are shown.
            if (messageLines.length > rowCount && selection[2] >= rowCount) {
                firstLine = selection[2] - rowCount + 1;
            }

            for (int i = firstLine; i < firstLine + rowCount && i < messageLines.length; i++) {
                if (selection[2] == i) {
                    g.setColor(0xffef5f);
                } else {
                    g.setColor(0xffffff);
                }

                String message = new StringBuffer().append(String.valueOf(i + 1)).append(".")
                        .append(messageLines[i]).toString();

                int stringWidth = GraphicsUtil.smallFont.stringWidth(message);

                if (stringWidth >= MainCanvas.screenWidth - 20 && selection[2] == i) {
                    // An over-long selected entry scrolls in from the right edge. Each frame
                    // messageScrollX shrinks by (scrollStep + 1) * 2, because "+" binds before "<<".
                    int x = MainCanvas.screenWidth - 10 + messageScrollX;

                    // The entry is skipped for the one frame in which its right end has left the
                    // screen, and the offset then restarts from the right edge. messageScrollX is
                    // static, so every panel shares this offset.
                    if (x > -stringWidth + 10) {
                        g.drawString(message, x, detailY, 0);

                        messageScrollX -= BattleController.scrollStep + 1 << 1;
                    } else {
                        messageScrollX = 0;
                    }
                } else {
                    g.drawString(message, detailX, detailY, 0);
                }

                detailY += GraphicsUtil.smallFontHeight;
            }
        }

        if (mode == 1) {
            drawItemList(g);
        }
    }

    private void drawTaskGuide(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // Drops everything up to and including "】". If there is no "】", indexOf gives -1 and the
        // whole title is kept.
        drawTitle(g, this.titles[0].substring(this.titles[0].indexOf("】") + 1,
                this.titles[0].length()));
        fillBackground(g, 1);

        drawButton(g, true, 0);
        drawButton(g, false, 1);

        g.setFont(GraphicsUtil.largeFont);
        g.setColor(0xffffff);

        String guideStr = "任务指引";

        drawTabImage(g, 12 - (backImage.getWidth() - GraphicsUtil.largeFont
                .stringWidth(guideStr) >> 1), 40 - (backImage.getHeight() - GraphicsUtil.largeFontHeight >> 1));

        g.setClip(12, 40, GraphicsUtil.largeFont.stringWidth(guideStr), GraphicsUtil.largeFontHeight);
        g.drawString(guideStr, 12, 40, 0);

        int lineY = 53 + GraphicsUtil.largeFontHeight;

        int textX = 10;

        g.setClip(0, lineY - 8, MainCanvas.screenWidth,
                MainCanvas.screenHeight - lineY - 22);

        drawFramedBox(g, 3, lineY - 10, MainCanvas.screenWidth - 6, MainCanvas.screenHeight
                - lineY - 22, cornerImage, 0xce5400, false, 0);

        // The goal box sits at a fixed distance from the bottom of the screen. The description row
        // count below subtracts 132 so the text stays above it.
        if (goalLines != null) {
            g.setColor(0xffaf00);
            g.drawString("完成目标", 10, MainCanvas.screenHeight - 125 + GraphicsUtil.largeFontHeight, 0);

            g.setColor(0xce5400);
            g.drawRect(8, MainCanvas.screenHeight - 125 + GraphicsUtil.largeFontHeight * 2,
                    MainCanvas.screenWidth - 16, GraphicsUtil.largeFontHeight * goalLines.length);

            g.setColor(0xffaf00);

            for (int i = 0; i < goalLines.length; i++) {
                g.drawString(goalLines[i], 10, MainCanvas.screenHeight - 123 + GraphicsUtil.largeFontHeight
                        * (i + 2), 0);
            }
        }

        // With no description, the panel ends after the goal list, and scrollPos is left
        // unchanged.
        if (descriptionLines == null) {
            return;
        }

        g.setFont(GraphicsUtil.smallFont);

        int rowCount = (MainCanvas.screenHeight - lineY - 132) / (GraphicsUtil.smallFontHeight + 2);

        g.setColor(0xffffff);

        if (descriptionLines.length <= rowCount) {
            for (int i = 0; i < descriptionLines.length; i++) {
                GraphicsUtil.drawFormattedString(g, 16777215, descriptionLines[i], textX, lineY + i
                        * (GraphicsUtil.smallFontHeight + 2));
            }
        } else {
            g.setClip(textX, lineY, MainCanvas.screenWidth - 20, (GraphicsUtil.smallFontHeight + 2)
                    * rowCount);

            // Every line is drawn without a visibility test, and the clip set above hides the
            // lines outside the window.
            for (int i = 0; i < descriptionLines.length; i++) {
                g.drawString(descriptionLines[i], textX, scrollPos + i
                        * (GraphicsUtil.smallFontHeight + 2), 0);
            }

            scrollPos--;

            if (scrollPos <= lineY - descriptionLines.length * (GraphicsUtil.smallFontHeight + 2)) {
                scrollPos = (short)(lineY + (GraphicsUtil.smallFontHeight + 2) * rowCount);
            }
        }
    }

    /**
     * Draws four corner images and the edge lines between them. It always ends with the clip reset
     * to the full screen, so callers must set their own clip again afterwards.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int width, int height, Image corner,
                                     int frameColor, boolean fillBackground, int fillColor) {
        g.setClip(x, y, width + 2, height + 2);

        if (fillBackground) {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }

        int cw = corner.getWidth();
        int ch = corner.getHeight();

        g.drawImage(corner, x, y, 0);

        BattleController.paintTransformed(g, corner, x, y + height - ch, 3);
        BattleController.paintTransformed(g, corner, x + width - cw, y, 1);
        BattleController.paintTransformed(g, corner, x + width - cw, y + height - ch, 2);

        // Shifted one pixel up and left so the edge lines at x + width - 1 and y + height - 1 are
        // not cut off.
        g.setClip(x - 1, y - 1, width + 2, height + 2);

        // Each edge runs only between the corners, for example width 100 with 8 px corners gives a
        // 84 px line.
        drawLine(x + cw, y, width - (cw << 1), false, frameColor, g);
        drawLine(x + cw, y + height - 1, width - (cw << 1), false, frameColor, g);
        drawLine(x, y + cw, height - (ch << 1), true, frameColor, g);
        drawLine(x + width - 1, y + ch, height - (ch << 1), true, frameColor, g);

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    private void drawSkillPanel(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        drawTitle(g, "绝  技");
        fillBackground(g, 1);

        drawButton(g, true, 0);
        drawButton(g, false, 1);

        int padding = 3;

        int topY = titleBarImage.getHeight() + padding;

        drawFramedBox(g, padding, topY, MainCanvas.screenWidth - 6, 137, cornerImage,
                0xce5400, false, 0);
        drawFramedBox(g, padding, topY + 143, MainCanvas.screenWidth - 6, 111,
                cornerImage, 0xce5400, false, 0);

        // 绘制技能槽
        drawSkillGrid(g, 26, 55, BattleController.selectedSkill);

        g.setFont(GraphicsUtil.smallFont);

        String skillPointStr = new StringBuffer().append("技能点：").append(BattleController.skillPoints).toString();

        int skillPointXPos = MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(skillPointStr) - 10;
        int skillPointYPos = 146;

        g.setColor(0xffffff);
        g.setClip(skillPointXPos, skillPointYPos, GraphicsUtil.smallFont.stringWidth(skillPointStr),
                GraphicsUtil.smallFontHeight);

        g.drawString(skillPointStr, skillPointXPos, skillPointYPos, 0);

        String requiredPointsStr = new StringBuffer().append("升级所需点：").append(
                BattleController.skillUpgradeCosts[getCursor(2)]).toString();

        int requiredPointsXPos = MainCanvas.screenWidth
                - GraphicsUtil.smallFont.stringWidth(requiredPointsStr) - 10;

        int requiredPointsYPos = 183;

        g.setColor(0xffc100);

        g.setClip(requiredPointsXPos, requiredPointsYPos,
                GraphicsUtil.smallFont.stringWidth(requiredPointsStr), GraphicsUtil.smallFontHeight);

        g.drawString(requiredPointsStr, requiredPointsXPos, requiredPointsYPos, 0);

        int leftPadding = 10;

        int skillNameIndex = 0;

        // Looks for the first skill whose grid slot matches the cursor. If none matches, it falls
        // back to skill 0.
        for (int i = 0; i < BattleController.skillDetails.length; i++) {
            if (BattleController.getSkillNumber(i) - 1 == getCursor(2)) {
                skillNameIndex = i;

                break;
            }
        }

        if (BattleController.skillNames[skillNameIndex] != null) {
            String skillNameDisplayStr = new StringBuffer().append('【').append(
                    BattleController.skillNames[skillNameIndex]).append('】').toString();

            g.setClip(leftPadding, requiredPointsYPos,
                    GraphicsUtil.smallFont.stringWidth(skillNameDisplayStr),
                    GraphicsUtil.smallFontHeight);

            g.drawString(skillNameDisplayStr, leftPadding, requiredPointsYPos, 0);
        }

        topY = 185 + GraphicsUtil.smallFontHeight;

        g.setColor(0xffffff);

        String[] descriptionLines;

        if (BattleController.skillDetails[skillNameIndex] != null) {
            int descriptionRows = (MainCanvas.screenHeight - topY - 37) / (GraphicsUtil.smallFontHeight + 2);

            int spaceIndex = 0;

            // When the label repeats the skill name, the text up to the first space is dropped.
            // Only a space beyond index 1 counts. Otherwise, and when there is no space, the whole
            // label is appended.
            if (BattleController.skillDetails[skillNameIndex].startsWith(BattleController.skillNames[skillNameIndex])) {
                spaceIndex = BattleController.skillDetails[skillNameIndex].indexOf(" ");
            }

            if (spaceIndex > 1) {
                descriptionLines = GraphicsUtil.wrapText(new StringBuffer().append(BattleController.skillDescriptions[skillNameIndex]).append(
                        BattleController.skillDetails[skillNameIndex].substring(spaceIndex)).toString(),
                        MainCanvas.screenWidth - 20);
            } else {
                descriptionLines = GraphicsUtil.wrapText(new StringBuffer().append(BattleController.skillDescriptions[skillNameIndex]).append(
                        BattleController.skillDetails[skillNameIndex]).toString(), MainCanvas.screenWidth - 20);
            }
        } else {
            descriptionLines = GraphicsUtil.wrapText(BattleController.skillDescriptions[skillNameIndex], MainCanvas.screenWidth - 20);
        }

        if (descriptionLines != null) {
            if (descriptionLines.length <= visibleRows) {
                for (int i = 0; i < descriptionLines.length; i++) {
                    g.setClip(leftPadding, topY + i * (GraphicsUtil.smallFontHeight + 2),
                            MainCanvas.screenWidth - 20, GraphicsUtil.smallFontHeight);

                    g.drawString(descriptionLines[i], leftPadding,
                            topY + i * (GraphicsUtil.smallFontHeight + 2), 0);
                }
            } else {
                g.setClip(leftPadding, topY, MainCanvas.screenWidth - 20, GraphicsUtil.smallFontHeight
                        * visibleRows);

                for (int i = 0; i < descriptionLines.length; i++) {
                    g.drawString(descriptionLines[i], leftPadding, scrollPos
                            + i * (GraphicsUtil.smallFontHeight + 2), 0);
                }

                scrollPos--;

                if (scrollPos <= topY - descriptionLines.length * (GraphicsUtil.smallFontHeight + 2)) {
                    scrollPos = (short)(topY + (GraphicsUtil.smallFontHeight + 2) * visibleRows);
                }
            }
        }

        if (mode == 1) {
            drawItemList(g);
        }

        BattleController.drawMessages(g);
    }

    /**
     * Each skill level encodes a grid cell. Levels 1-9 are row 0, 11-19 are row 1 and 101-109 are
     * row 2, and the last digit minus one gives the column. Example: level 13 is row 1, column 2,
     * at (xPos + 68, yPos + 34).
     */
    private static void drawSkillGrid(Graphics g, int xPos, int yPos, int selectedIndex) {
        drawSkillLinks(xPos, yPos, 0xffaf00, g);

        int cellWidth = 34;
        int cellHeight = 34;

        int skillX = xPos;
        int skillY = yPos;

        for (int i = 0; i < 10; i++) {
            int skillLevel = BattleController.getSkillPosition(i);

            // Positions outside these three ranges keep the previous skill's place.
            if (skillLevel < 10) {
                skillX = xPos + (skillLevel - 1) * cellWidth;
                skillY = yPos;
            } else if (skillLevel > 10 && skillLevel < 20) {
                skillX = xPos + (skillLevel % 10 - 1) * cellWidth;
                skillY = yPos + cellHeight;
            } else if (skillLevel > 100 && skillLevel < 110) {
                skillX = xPos + (skillLevel % 100 - 1) * cellWidth;
                skillY = yPos + cellHeight * 2;
            }

            int skillSlot = BattleController.getSkillNumber(i) - 1;

            // Unlocked skills get highlight variant 0 plus their icon. Locked ones get variant 1
            // only.
            if (BattleController.isSkillUnlocked(i)) {
                drawTileHighlight(g, 0, skillSlot, skillX, skillY, false);
                drawSkillLevel(g, skillSlot, skillX, skillY);
            } else {
                drawTileHighlight(g, 1, skillSlot, skillX, skillY, false);
            }

            if (selection[2] == skillSlot) {
                g.setColor(65280);
                // Frames the 14 px tile one pixel outside on every side.
                g.drawRect(skillX - 1, skillY - 1, 15, 15);
            }
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Finds the leftmost and rightmost column used in each row, then draws a line through tile
     * centres. Row 0 drops a connector 34 px down from one column left of its first skill, and row
     * 2 raises one 34 px up, joining the rows through the middle row.
     */
    private static void drawSkillLinks(int startX, int startY, int lineColor, Graphics g) {
        int cellWidth = 34;
        int cellHeight = 34;

        // A row with no skills keeps min 9 and max 0.
        int[] minColumns = {9, 9, 9};
        int[] maxColumns = {0, 0, 0};

        // Rows are bucketed here as below 10, below 100 and the rest, and only the last digit is
        // used as the column.
        for (int i = 0; i < BattleController.skillFlags.length; i++) {
            int skillLevel = BattleController.getSkillPosition(i);

            if (skillLevel < 10) {
                int column = skillLevel % 10;

                if (column < minColumns[0]) {
                    minColumns[0] = column;
                }

                if (column > maxColumns[0]) {
                    maxColumns[0] = column;
                }
            } else if (skillLevel < 100) {
                int column = skillLevel % 10;

                if (column < minColumns[1]) {
                    minColumns[1] = column;
                }

                if (column > maxColumns[1]) {
                    maxColumns[1] = column;
                }
            } else {
                int column = skillLevel % 10;

                if (column < minColumns[2]) {
                    minColumns[2] = column;
                }

                if (column > maxColumns[2]) {
                    maxColumns[2] = column;
                }
            }
        }

        g.setColor(lineColor);

        for (int row = 0; row < 3; row++) {
            // iconCellSize >> 1 is 7, the centre of a 14 px tile.
            int yPos = startY + (iconCellSize >> 1) + row * cellHeight;
            int startXPos = startX + (iconCellSize >> 1) + (minColumns[row] - 1) * cellWidth;
            int endXPos = startX + (iconCellSize >> 1) + (maxColumns[row] - 1) * cellWidth;

            g.drawLine(startXPos, yPos, endXPos, yPos);

            if (row == 0) {
                g.drawLine(startXPos - cellWidth, yPos, startXPos - cellWidth, yPos + 34);
                g.drawLine(startXPos - cellWidth, yPos, startXPos, yPos);
            } else if (row == 2) {
                g.drawLine(startXPos - cellWidth, yPos, startXPos - cellWidth, yPos - 34);
                g.drawLine(startXPos - cellWidth, yPos, startXPos, yPos);
            }
        }
    }

  /*
   * Draws the trade, role-select, chat and server-select panels. Images and selection are static and
   * shared by every instance; item lists, text and modes belong to the instance. selection[0] drives
   * the upper grid, role slot or chat tab, and selection[2] drives the bag grid or server row.
   */

   /**
    * Layout, top to bottom: the itemCodes grid, the avatar strip, the bag grid, then the name,
    * price and description box from y 220.
    */
   private void paintTradePanel(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      // The title comes from the first match: menuState 2, menuState 88, the last NPC name, then
      // titles[0].
      if (BattleController.menuState == 2) {
         this.drawTitle(graphics, "仓  库");
      } else if (BattleController.menuState == 88) {
         this.drawTitle(graphics, "寄  卖");
      } else if (BattleController.lastNpcName != null) {
         this.drawTitle(graphics, BattleController.lastNpcName);
      } else if (this.titles != null) {
         this.drawTitle(graphics, this.titles[0]);
      }

      fillBackground(graphics, 1);
      drawButton(graphics, true, 0);
      drawButton(graphics, false, 1);
      drawFramedBox(graphics, 3, 30, MainCanvas.screenWidth - 6, 76, cornerImage, 13521920, false, 0);
      drawFramedBox(graphics, 3, 109, MainCanvas.screenWidth - 6, 28, cornerImage, 13521920, false, 0);
      drawFramedBox(graphics, 3, 140, MainCanvas.screenWidth - 6, 72, cornerImage, 13521920, false, 0);
      drawFramedBox(graphics, 3, 215, MainCanvas.screenWidth - 6, 79, cornerImage, 13521920, false, 0);
      int gridX = 17;
      int gridY = 40;
      int cellWidth = 21;
      int cellHeight = 20;

      // Empty cell frames are drawn for all 30 cells first, so slots with no item still show.
      for (int row = 0; row < 3; row++) {
         for (int col = 0; col < 10; col++) {
            int cellX = gridX + col * cellWidth;
            int cellY = gridY + row * cellHeight;
            graphics.setClip(cellX, cellY, 16, 16);
            graphics.drawImage(itemBoxImage, cellX, cellY, 0);
         }
      }

      // first visible item, scrolled by whole rows of ten
      int firstItem = 0;
      // With 30 or fewer codes, the first row is not scrolled. With more, the grid starts at the
      // selected row but never past the last full three rows. With 45 codes and selection 37, it
      // starts at 30, which is clamped to 40 - 20 = 20.
      if (itemCodes.length > 30) {
         firstItem = selection[0] / 10 * 10;
         if (selection[0] >= itemCodes.length / 10 * 10 - 20) {
            firstItem = itemCodes.length / 10 * 10 - 20;
         }
      }

      // Items from this shop use weapon icons. Every other source uses equip icons.
      if ("武器店".equals(BattleController.lastNpcName)) {
         for (int row = 0; row < 3; row++) {
            // This stops at the end of itemCodes, so a partly filled last row leaves the remaining
            // cells empty.
            for (int col = 0; col < 10 && row * 10 + col + firstItem < itemCodes.length; col++) {
               int cellX = gridX + col * cellWidth;
               int cellY = gridY + row * cellHeight;
               graphics.setClip(cellX, cellY, 16, 16);
               GraphicsUtil.drawWeaponIcon(graphics, cellX + 1, cellY + 1, itemCodes[row * 10 + col + firstItem] & 0xffff);
            }
         }
      } else {
         for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 10 && row * 10 + col + firstItem < itemCodes.length; col++) {
               int cellX = gridX + col * cellWidth;
               int cellY = gridY + row * cellHeight;
               graphics.setClip(cellX, cellY, 16, 16);
               GraphicsUtil.drawEquipIcon(graphics, cellX + 1, cellY + 1, itemCodes[row * 10 + col + firstItem] & 0xffff);
            }
         }
      }

      // The upper-grid cursor and description show in mode 0, or in mode 1 with subMode 0.
      if (this.mode == 0 || this.subMode == 0 && this.mode == 1) {
         int cell = selection[0] - firstItem;
         int cursorX = gridX + cell % 10 * cellWidth;
         int cursorY = gridY + cell / 10 * cellHeight;
         graphics.setColor(65280);
         graphics.setClip(cursorX, cursorY, 16, 16);
         graphics.drawRect(cursorX, cursorY, 15, 15);
         int nameEnd = -1;
         String name = null;
         if (this.descriptionLines != null) {
            // descriptionLines[0] is read as the name up to the first space, then an optional "价格"
            // and the price up to the next space, then the text up to an optional "@".
            nameEnd = this.descriptionLines[0].indexOf(" ");
            if (nameEnd != -1) {
               name = this.descriptionLines[0].substring(0, nameEnd);
            }
         }

         if (name != null) {
            String title = '【' + name + '】';
            graphics.setFont(GraphicsUtil.smallFont);
            graphics.setColor(-1);
            graphics.setClip(gridX, 220, GraphicsUtil.smallFont.stringWidth(title), GraphicsUtil.smallFontHeight);
            graphics.drawString(title, gridX, 220, 0);
            int priceStart = this.descriptionLines[0].indexOf("价格");
            int priceEnd = -1;
            if (priceStart != -1) {
               priceEnd = this.descriptionLines[0].indexOf(" ", priceStart);
               if (priceEnd != -1) {
                  // This splits the price label from its value. "价格100 ..." is shown as "价格：100".
                  String price = this.descriptionLines[0].substring(priceStart, priceStart + 2) + "：" + this.descriptionLines[0].substring(priceStart + 2, priceEnd);
                  graphics.setColor(16761088);
                  int priceX = MainCanvas.screenWidth - 10 - GraphicsUtil.smallFont.stringWidth(price);
                  graphics.setClip(priceX, 220, GraphicsUtil.smallFont.stringWidth(price), GraphicsUtil.smallFontHeight);
                  graphics.drawString(price, priceX, 220, 0);
               }
            }

            int unusedEnd = -1;
            int atIndex = this.descriptionLines[0].indexOf("@");
            String description;
            if (priceEnd != -1) {
               if (atIndex != -1) {
                  description = "       " + this.descriptionLines[0].substring(priceEnd + 1, atIndex);
               } else {
                  description = "       " + this.descriptionLines[0].substring(priceEnd + 1);
               }
            } else if (atIndex != -1) {
               // Without a price, the text starts at the space after the name, so that space is
               // kept.
               description = "       " + this.descriptionLines[0].substring(nameEnd, atIndex);
            } else {
               description = "       " + this.descriptionLines[0].substring(nameEnd);
            }

            // Extra text stored under this item's label is appended after a "。".
            String key = this.getLabel(0);
            String extra;
            if (BattleController.pendingTexts.containsKey(key)) {
               extra = (String)BattleController.pendingTexts.get(key);
            } else {
               extra = null;
            }

            if (extra != null) {
               description = description + "。" + extra;
            }

            String[] lines = GraphicsUtil.wrapText(description, MainCanvas.screenWidth - 20);
            // The clip keeps text inside the box below the title line, from 220 + smallFontHeight
            // down to 291.
            graphics.setClip(0, 220 + GraphicsUtil.smallFontHeight, MainCanvas.screenWidth, 71 - GraphicsUtil.smallFontHeight);
            graphics.setFont(GraphicsUtil.smallFont);
            graphics.setColor(-1);
            int textHeight = lines.length * GraphicsUtil.smallFontHeight;
            if (textHeight <= 71 - GraphicsUtil.smallFontHeight) {
               for (int line = 0; line < lines.length; line++) {
                  graphics.drawString(lines[line], 10, 220 + (line + 1) * GraphicsUtil.smallFontHeight, 0);
               }
            } else {
               // text taller than the box scrolls upwards and wraps around
               for (int line = 0; line < lines.length; line++) {
                  // Each paint moves the text up one pixel. Once the last line has left the top of
                  // the box, it restarts at y 289.
                  graphics.drawString(lines[line], 10, this.scrollPos + line * GraphicsUtil.smallFontHeight, 0);
               }

               this.scrollPos--;
               if (this.scrollPos <= 220 + GraphicsUtil.smallFontHeight - textHeight) {
                  this.scrollPos = 289;
               }
            }
         }
      }

      int iconX = 32;
      int iconY = 115;
      // Both avatar images are used without a null check, so they must be loaded before this panel
      // paints.
      graphics.setClip(iconX, iconY + 2, silverImage.getWidth(), silverImage.getHeight());
      graphics.drawImage(silverImage, iconX, iconY + 2, 0);
      graphics.setClip(iconX + 115, iconY, goldImage.getWidth(), goldImage.getHeight());
      graphics.drawImage(goldImage, iconX + 115, iconY, 0);
      GraphicsUtil.drawNumber(graphics, BattleController.silver, iconX + silverImage.getWidth() + 4, iconY + 1, 2);
      GraphicsUtil.drawNumber(graphics, BattleController.gold, iconX + 119 + goldImage.getWidth(), iconY + 1, 2);
      int bagX = 17;
      // The bag grid's item label goes at (17, 220), the same place as the upper item's title.
      // Only one of the two cursors is active at a time.
      this.paintItemGrid(graphics, bagX, 147, true, bagX, 220);
      // The upper-grid and bag conditions exclude each other, so scrollPos moves at most once per
      // paint.
      if ((this.mode == 2 || this.subMode == 2 && this.mode == 1) && this.extraLines != null) {
         int firstBagItem;
         if (this.itemIds.length <= 30) {
            firstBagItem = 0;
         } else {
            firstBagItem = selection[2] / 10 * 10;
            if (selection[2] >= this.itemIds.length / 10 * 10 - 20) {
               firstBagItem = this.itemIds.length / 10 * 10 - 20;
            }
         }

         graphics.setClip(0, 220 + GraphicsUtil.smallFontHeight, MainCanvas.screenWidth, 71 - GraphicsUtil.smallFontHeight);
         graphics.setFont(GraphicsUtil.smallFont);
         graphics.setColor(-1);
         int textHeight = this.extraLines.length * GraphicsUtil.smallFontHeight;
         if (textHeight <= 71 - GraphicsUtil.smallFontHeight) {
            for (int line = 0; line < this.extraLines.length; line++) {
               GraphicsUtil.drawFormattedString(graphics, -1, this.extraLines[line], 10, 220 + (line + 1) * GraphicsUtil.smallFontHeight);
            }
         } else {
            for (int line = 0; line < this.extraLines.length; line++) {
               GraphicsUtil.drawFormattedString(graphics, -1, this.extraLines[line], 10, this.scrollPos + line * GraphicsUtil.smallFontHeight);
            }

            this.scrollPos--;
            if (this.scrollPos <= 220 + GraphicsUtil.smallFontHeight - textHeight) {
               this.scrollPos = 289;
            }
         }
      }

      graphics.setFont(GraphicsUtil.smallFont);
      // In mode 1, the item list is drawn last so it sits over the panel.
      if (this.mode == 1) {
         this.drawItemList(graphics);
      }

      BattleController.drawMessages(graphics);
   }

   private void paintItemGrid(Graphics graphics, int x, int y, boolean drawLabel, int labelX, int labelY) {
      for (int row = 0; row < 3; row++) {
         for (int col = 0; col < 10; col++) {
            int cellX = x + 20 * col;
            int cellY = y + 21 * row;
            graphics.setClip(cellX, cellY, 16, 16);
            graphics.drawImage(itemBoxImage, cellX, cellY, 0);
            // slots beyond the bag capacity are crossed out
            if (row * 10 + col >= BattleController.bagCapacity) {
               graphics.setColor(6966581);
               graphics.drawLine(cellX + 1, cellY + 1, cellX + 14, cellY + 14);
               graphics.drawLine(cellX + 14, cellY + 1, cellX + 1, cellY + 14);
            }
         }
      }

      if (this.itemIds != null) {
         int count = this.itemIds.length;

         for (int index = this.bagTopIndex; index < count && index < this.bagTopIndex + 30; index++) {
            int cell = index - this.bagTopIndex;
            int cellX = x + cell % 10 * 20;
            int cellY = y + cell / 10 * 21;
            // low 16 bits: icon id (12 bits) and icon kind (4 bits); high 16 bits: amount
            int item = this.itemIds[index] & 0xffff;
            int iconId = item & 0xfff;
            // Icon kind 1 uses the weapon icon set, and any other kind uses the equip set.
            if ((item >> 12 & 0xf) == 1) {
               GraphicsUtil.drawWeaponIcon(graphics, cellX + 1, cellY + 1, iconId);
            } else {
               GraphicsUtil.drawEquipIcon(graphics, cellX + 1, cellY + 1, iconId);
            }

            // Masking after the shift keeps the amount in 0..65535 even when the sign bit is set.
            int amount = this.itemIds[index] >> 16 & 0xffff;
            // The amount is right-aligned by digit count: 3 digits at +1, 2 at +6, 1 at +11. An
            // amount of 0 is not drawn.
            if (amount > 99) {
               GraphicsUtil.drawNumber(graphics, amount, cellX + 1, cellY + 9, 5);
            } else if (amount > 9) {
               GraphicsUtil.drawNumber(graphics, amount, cellX + 6, cellY + 9, 5);
            } else if (amount > 0) {
               GraphicsUtil.drawNumber(graphics, amount, cellX + 11, cellY + 9, 5);
            }
         }

         if (this.mode == 2 || this.mode == 1 && this.subMode == 2) {
            // This assumes selection[2] lies between bagTopIndex and bagTopIndex + 29. Otherwise the cursor
            // lands outside the grid.
            int cursorX = x + (selection[2] - this.bagTopIndex) % 10 * 20;
            int cursorY = y + (selection[2] - this.bagTopIndex) / 10 * 21;
            graphics.setColor(65280);
            graphics.setClip(cursorX, cursorY, 16, 16);
            graphics.drawRect(cursorX, cursorY, 15, 15);
            // Only one arrow is drawn: up above the grid when scrolled, otherwise down below it
            // once count reaches bagTopIndex + 30.
            if (this.bagTopIndex > 0) {
               // The arrow blinks, showing for 4 of every 8 ticks.
               if ((BattleController.blinkTick & 7) <= 3) {
                  // The clip is one 8-pixel frame. Drawing the image at the clip's left edge shows
                  // its first frame.
                  graphics.setClip((MainCanvas.screenWidth >> 1) - 4, y - 7, 8, 8);
                  if (arrowImage == null) {
                     arrowImage = GraphicsUtil.loadImage("/arrow.png");
                  }

                  graphics.drawImage(arrowImage, (MainCanvas.screenWidth >> 1) - 4, y - 7, 0);
               }
            } else if (this.bagTopIndex + 30 <= count && (BattleController.blinkTick & 7) <= 3) {
               graphics.setClip((MainCanvas.screenWidth >> 1) - 4, y + 59, 8, 8);
               if (arrowImage == null) {
                  arrowImage = GraphicsUtil.loadImage("/arrow.png");
               }

               // the second frame of the arrow strip points down
               graphics.drawImage(arrowImage, (MainCanvas.screenWidth >> 1) - 12, y + 59, 0);
            }

            // An item value of 0 is an empty slot and gets no name label.
            if (this.itemIds[selection[2]] != 0 && drawLabel) {
               String name = (String)BattleController.itemNames.get(this.getSubLabel());
               if (name != null) {
                  String label = "【" + name + "】";
                  graphics.setClip(labelX, labelY, GraphicsUtil.smallFont.stringWidth(label), GraphicsUtil.smallFontHeight);
                  graphics.setFont(GraphicsUtil.smallFont);
                  graphics.setColor(-1);
                  graphics.drawString(label, labelX, labelY, 0);
               }
            }
         }
      }

   }

   /**
    * Three fixed role slots, 85 pixels apart. Listed roles fill them first, and the rest are drawn
    * as empty.
    */
   private void paintRoleSelect(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      this.drawTitle(graphics, "角  色  选  择");
      fillBackground(graphics, 1);
      drawButton(graphics, true, 0);
      drawButton(graphics, false, 1);
      int boxY = 46;
      int iconX = 13;
      int iconY = 65;
      int rowStep = 85;
      graphics.setFont(GraphicsUtil.smallFont);
      int roleCount = 0;
      if (roleList != null) {
         roleCount = roleList.size();
      }

      int slot;
      for (slot = 0; slot < roleCount; slot++) {
         // The selected slot gets the orange frame, a highlighted icon and white text. The others
         // get the plain frame and grey text.
         if (selection[0] == slot) {
            drawFramedBox(graphics, 0, boxY + slot * rowStep, MainCanvas.screenWidth, 69, cornerAltOrangeImage, 16756480, true, 984839);
            graphics.setClip(iconX, iconY + slot * rowStep, 25, 25);
            ((RoleSummary)roleList.elementAt(slot)).draw(graphics, iconX, iconY + slot * rowStep, true);
            graphics.setColor(-1);
         } else {
            drawFramedBox(graphics, 0, boxY + slot * rowStep, MainCanvas.screenWidth, 69, cornerAltImage, 13521920, false, 0);
            graphics.setClip(iconX, iconY + slot * rowStep, 25, 25);
            ((RoleSummary)roleList.elementAt(slot)).draw(graphics, iconX, iconY + slot * rowStep, false);
            graphics.setColor(12434877);
         }

         graphics.setClip(50, 52 + slot * rowStep, MainCanvas.screenWidth - 50, 69);
         graphics.drawString(((RoleSummary)roleList.elementAt(slot)).name, 50, 52 + slot * rowStep, 0);
         graphics.drawString(MainCanvas.roleNames[9] + ((RoleSummary)roleList.elementAt(slot)).level, 150, 52 + slot * rowStep, 0);
         graphics.drawString(MainCanvas.roleNames[11] + ((RoleSummary)roleList.elementAt(slot)).gender, 50, 52 + GraphicsUtil.smallFontHeight + 2 + slot * rowStep, 0);
         graphics.drawString(MainCanvas.roleNames[10] + ((RoleSummary)roleList.elementAt(slot)).faction, 150, 52 + GraphicsUtil.smallFontHeight + 2 + slot * rowStep, 0);
         // Since + binds tighter than <<, this is two line steps. With smallFontHeight 12, that is
         // (12 + 2) << 1 = 28.
         graphics.drawString(MainCanvas.roleNames[12] + ((RoleSummary)roleList.elementAt(slot)).description, 50, 52 + (GraphicsUtil.smallFontHeight + 2 << 1) + slot * rowStep, 0);
      }

      // remaining slots are empty
      for (; slot < 3; slot++) {
         if (selection[0] == slot) {
            drawFramedBox(graphics, 0, boxY + slot * rowStep, MainCanvas.screenWidth, 69, cornerAltOrangeImage, 16756480, true, 984839);
            graphics.setColor(-1);
         } else {
            drawFramedBox(graphics, 0, boxY + slot * rowStep, MainCanvas.screenWidth, 69, cornerAltImage, 13521920, false, 0);
            graphics.setColor(12434877);
         }

         graphics.setFont(GraphicsUtil.largeFont);
         graphics.setClip(115, iconY + slot * rowStep, GraphicsUtil.timeLabelWidth, GraphicsUtil.largeFontHeight);
         graphics.drawString("空", 115, iconY + slot * rowStep, 0);
      }

      graphics.setFont(GraphicsUtil.smallFont);
      if (this.mode == 1) {
         this.drawItemList(graphics);
      }

   }

   /**
    * A 48-pixel tab for each title (five fill the screen), over one list box.
    */
   private void paintChatPanel(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      this.drawTitle(graphics, "聊    天");
      fillBackground(graphics, 1);
      drawButton(graphics, true, 0);
      drawButton(graphics, false, 1);
      String hint = "按0输入";
      int hintWidth = GraphicsUtil.smallFont.stringWidth(hint);
      graphics.setFont(GraphicsUtil.smallFont);
      graphics.setColor(-1);
      // The shift applies to the difference, which centres the hint. For width 240 and hint 60, x
      // = 90.
      graphics.setClip(MainCanvas.screenWidth - hintWidth >> 1, MainCanvas.screenHeight - GraphicsUtil.smallFontHeight, hintWidth, GraphicsUtil.smallFontHeight);
      graphics.drawString(hint, MainCanvas.screenWidth - hintWidth >> 1, MainCanvas.screenHeight - GraphicsUtil.smallFontHeight, 0);
      drawFramedBox(graphics, 3, 62, MainCanvas.screenWidth - 6, 230, cornerImage, 13521920, false, 0);
      if (this.titles != null && this.titles.length >= 4) {
         graphics.setFont(GraphicsUtil.largeFont);
         int tabLeft = 0;
         int tabY = 38;

         for (int tab = 0; tab < this.titles.length; tab++) {
            int tabX = tabLeft + tab * 48;
            if (selection[0] == tab) {
               // The tab background is centred on the 48-pixel tab. A 56-wide image starts 4
               // pixels left of tabX.
               drawTabImage(graphics, tabX - (backImage.getWidth() - 48 >> 1), tabY - (backImage.getHeight() - GraphicsUtil.largeFontHeight >> 1));
               graphics.setColor(-1);
            } else {
               graphics.setColor(12434877);
            }

            graphics.setClip(tabX + (48 - GraphicsUtil.largeFont.stringWidth(this.titles[tab]) >> 1), tabY, GraphicsUtil.largeFont.stringWidth(this.titles[tab]), GraphicsUtil.largeFontHeight);
            graphics.drawString(this.titles[tab], tabX + (48 - GraphicsUtil.largeFont.stringWidth(this.titles[tab]) >> 1), tabY, 0);
         }
      }

      graphics.setColor(0);
      graphics.setFont(GraphicsUtil.smallFont);
      // The list box fills from listY to the bottom of the screen.
      drawListBox(graphics, MainCanvas.screenWidth - 6, MainCanvas.screenHeight - listY);
      if (this.mode == 1) {
         this.drawItemList(graphics);
      }

   }

   /**
    * With no server lines, only the title, background and buttons are drawn.
    */
   private void paintServerSelect(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      this.drawTitle(graphics, "服  务  器  选  择");
      fillBackground(graphics, 1);
      drawButton(graphics, true, 0);
      drawButton(graphics, false, 1);
      if (this.messageLines == null) {
         return;
      }

      graphics.setFont(GraphicsUtil.smallFont);
      // Rows are 5 pixels taller than the font. With smallFontHeight 12, rows are 17 high and 260 /
      // 17 = 15 fit.
      int rowHeight = GraphicsUtil.smallFontHeight + 5;
      int boxWidth = 0;
      int visibleRows = 260 / rowHeight;
      int count = this.messageLines.length;
      int boxX = 0;
      int listTop = 30;

      for (int row = 0; row < count; row++) {
         if (boxWidth < GraphicsUtil.smallFont.stringWidth(this.messageLines[row])) {
            boxWidth = GraphicsUtil.smallFont.stringWidth(this.messageLines[row]);
         }
      }

      // The box gets 60 pixels of padding and is centred only if the widest name still fits.
      // Otherwise it keeps the text width at x 0.
      if (boxWidth <= MainCanvas.screenWidth - 60) {
         boxWidth += 60;
         boxX = MainCanvas.screenWidth - boxWidth >> 1;
      }

      // A short list is centred in the 260-pixel area below y 30. Four rows of 17 start at 30 +
      // (260 - 68) / 2 = 126.
      if (count <= visibleRows) {
         listTop = 30 + (260 - count * rowHeight >> 1);
      }

      // scroll so the selected server stays on the last visible row
      int firstRow = 0;
      // With 15 visible rows and selection 20, rows 6 to 20 are shown.
      if (count > visibleRows && selection[2] >= visibleRows) {
         firstRow = selection[2] - visibleRows + 1;
      }

      for (int row = firstRow; row < count && row < visibleRows + firstRow; row++) {
         // Each box is one pixel taller than the row step, so neighbouring frames overlap by a
         // line.
         drawFramedBox(graphics, boxX, listTop + (row - firstRow) * rowHeight, boxWidth, rowHeight + 1, cornerDarkImage, 13521920, false, 0);
      }

      // The selected row is redrawn after the others so its frame and the hand sit on top.
      drawFramedBox(graphics, boxX, listTop + (selection[2] - firstRow) * rowHeight, boxWidth, rowHeight + 1, messageCornerImage, 16756480, false, 0);
      graphics.drawImage(BattleController.handImage, boxX + 13, listTop + (selection[2] - firstRow) * rowHeight + 8, 0);

      for (int row = firstRow; row < count && row < visibleRows + firstRow; row++) {
         if (row == selection[2]) {
            graphics.setColor(-1);
         } else {
            graphics.setColor(12434877);
         }

         // Text starts 40 pixels in, to clear the hand drawn at +13.
         graphics.setClip(boxX + 40, listTop + (row - firstRow) * rowHeight + 3, GraphicsUtil.smallFont.stringWidth(this.messageLines[row]), GraphicsUtil.smallFontHeight);
         graphics.drawString(this.messageLines[row], boxX + 40, listTop + (row - firstRow) * rowHeight + 3, 0);
      }

   }


    // === DRAW: Item List with Scrolling ===
    protected void paintItemList(Graphics g)
    {
    	 int lineCount = 0;
         
    	 int lines = 0;
         int headerHeight = 0;
         int scrollY = listY;
        
         int listW = MainCanvas.screenWidth - MenuPanel.padding * 2;
         int listH = MainCanvas.screenHeight - MenuPanel.verticalPadding * 2 - titleHeight - bottomBarHeight;
      
        g.setColor(0x000000);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(g, this.titles[0]);
        this.fillBackground(g, 1);
       drawButton(g, true, 0);
       drawButton(g, false, 1);
        g.setFont(GraphicsUtil.smallFont);
        
        if (this.showHeaderImage && this.headerImage != null)
        {
        	headerHeight = headerImage.getHeight();
            // The list starts below the header image, and the list height drawn is reduced by the
            // same amount.
            scrollY += headerHeight;
            g.setClip(0, 0, 240, 320);
            
            // The shift binds after the subtraction, so the header is centred in the list width
            // and in a 37-pixel band.
            g.drawImage(this.headerImage, listX + (listW - headerImage.getWidth() >> 1), listY + (37 - headerHeight >> 1), 0);
            g.drawImage(this.headerImage, MainCanvas.screenWidth + headerImage.getWidth() >> 1, (titleHeight + verticalPadding * 3), 0);
        }
        
        g.setClip(listX, titleHeight + verticalPadding, listW, listH);
        
        // commandType 15 skips the description lines and falls through to the message lines.
        if (this.descriptionLines != null && this.commandType != 15)
        {
        	// lastLine is exclusive. Rows pageStart[2] up to lastLine-1 are drawn, and never
        	// beyond the array length.
        	int lastLine = pageStart[2] + visibleRows;
        	
            if (this.commandType !=  2 && this.commandType != 14)
            {
            	drawScrollingLines(g, listX, scrollY, listW, listH - headerHeight);
            }
            else
            {
            	lineCount = descriptionLines.length;
                g.setColor(16777215);
                int row = pageStart[2];
                while (row < lastLine && row < lineCount)
                {
                	GraphicsUtil.drawFormattedString(g, 16777215, descriptionLines[row], listX, scrollY);
                    ++row;
                    scrollY += lineHeight;
                }
            }
        }
        else if(messageLines != null){
        	int lastLine = pageStart[2] + visibleRows;
            lineCount = messageLines.length;
            drawFramedBox(g, listX, titleHeight + verticalPadding, listW, listH, cornerImage, 0xce5400, false, 0);
            
            int i = pageStart[2];
           
            while (i < lastLine && i < lineCount)
            {
            	// A null entry ends the method at once. Later rows, the page arrows and the clip
            	// reset are then not drawn this frame.
            	if(messageLines[i] == null){
            		return;
            	}
                String[] parts = null;
                 // A line of the form name/level is split in two. A '/' at index 0 does not count,
                 // so that line is drawn whole.
                 if (messageLines[i].indexOf('/') > 0)
                 {
                	 parts = GraphicsUtil.splitToStrings(messageLines[i], '/');
                	 
                	 if(parts[1].indexOf('(') != -1){
                		 // If the part holds no '/', indexOf gives -1 and the start becomes 0, so
                		 // this keeps only the text before '('.
                		 parts[1] = parts[1].substring(parts[1].indexOf('/') + 1, parts[1].indexOf('('));
                	 }
                 }
                 else
                 {
                	 parts = new String[]{messageLines[i]};
                }
                
                if (this.selection[2] == i)
                {
                	// The width is measured on the whole raw line, including any "/level" part,
                	// not only on the name that is drawn.
                	int lineWidth = GraphicsUtil.smallFont.stringWidth(messageLines[i]);
                    int shiftX = 0;
                   
                    if (lineWidth > listW)
                    {
                       // scrollTick is static, so one marquee position is shared by every
                       // panel. It advances one step per paint, only for the selected row and only
                       // when the text is wider than the list.
                       scrollTick += 1;
                       // Each step moves the text 2*scrollStep+1 pixels.
                       shiftX = scrollTick * ((BattleController.scrollStep <<1) + 1);
                        
                        if (lineWidth < shiftX)
                        {
                            // Once the text has scrolled fully out, the offset restarts negative
                            // so the text re-enters from the right. With listW 234 and scrollStep
                            // 1, the offset becomes -78 and the text shifts right by 234.
                            scrollTick = -(listW / ((BattleController.scrollStep << 1) + 1));
                        }
                    }
                    
                    fillBar(g, listX + 1, scrollY , listW - 2);
                    
                    g.setColor(16768822);
                    
                    GraphicsUtil.drawFormattedString(g, 13760255, parts[0], listX + MenuPanel.padding * 3 - shiftX, scrollY);
                   
                }
                else
                {
                	g.setColor(16777215);
                	GraphicsUtil.drawFormattedString(g, 16777215, parts[0], listX + MenuPanel.padding * 3, scrollY);
                }
                
                if (parts.length > 1)
                {
                	// The level label and number are right-aligned with a margin of 8*padding,
                	// which is 24 px when padding is 3.
                	int levelX = MainCanvas.screenWidth - MenuPanel.padding * 8 - GraphicsUtil.smallFont.stringWidth("等级" + parts[1]);
                	g.setColor(0xffffff);

                	g.drawString("等级", levelX, scrollY, 0);
                	
                    // The level part must be a plain decimal integer. Otherwise parseInt throws
                    // NumberFormatException.
                    int level = Integer.parseInt(parts[1]);
                   
                    GraphicsUtil.drawNumber(g, level, levelX + padding + GraphicsUtil.smallFont.stringWidth("等级"), scrollY + 4, 2);
                }
                
                ++i;
                scrollY += lineHeight;
            }
        }

        // firstLine holds the total line count only in the two branches that set it. Otherwise it
        // stays 0 and no page arrows appear.
        if (lineCount > visibleRows)
        {
            // The down arrow shows while rows remain below the window. The up arrow shows while
            // the window does not start at row 0.
            if (pageStart[2] + visibleRows < lineCount)
            {
               drawArrowIcon(g, (MainCanvas.screenWidth >> 1) - 4, MainCanvas.screenHeight - bottomBarHeight - MenuPanel.verticalPadding - 9, 2, 1);
            }
            
            if (pageStart[2] > 0)
            {
            	drawArrowIcon(g, (MainCanvas.screenWidth >> 1) - 4, titleHeight + MenuPanel.verticalPadding + 1, 2, 0);
            }
        }
        
        // Restores the full-screen clip for whatever paints next.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
   

    // === DRAW: Character Panel ===
    protected void paintCharacterPanel(Graphics g, int bgColor, int slotColor, int darkColor, Sprite sprite, Image img, String title, String description)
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
        g.setClip(0, panelTop + panelHeight + 8, MainCanvas.screenWidth, boxHeight);
        g.fillRect(0, panelTop + panelHeight + 8, MainCanvas.screenWidth, boxHeight);
        drawFramedBox(g, 0, panelTop + panelHeight + 8, MainCanvas.screenWidth, boxHeight, cornerImage, 0xce5400, false, 0);
        
        if (sprite != null)
        {
           sprite.nextFrame();
           sprite.draw(g, MainCanvas.screenWidth / 2 + 67 , panelTop + 115);
        }
        
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.drawImage(sideArrowImage, MainCanvas.screenWidth / 2 + 100, panelTop + 95, 0);
        BattleController.paintTransformed(g, sideArrowImage, MainCanvas.screenWidth / 2 + 10, panelTop + 95, 4);
        g.setColor(0x400505);
        g.drawString(title, MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(title) - 35, panelTop + 15, 0);
        // Eight leading spaces indent the first wrapped line.
        String[] wrappedText = GraphicsUtil.wrapText("        " + description, MainCanvas.screenWidth -20);
        g.setClip(0,165,MainCanvas.screenWidth, 110);
        g.setFont(GraphicsUtil.smallFont);
        int totalHeight = wrappedText.length * GraphicsUtil.smallFontHeight;
        
        // Text that fits the 110 px box is drawn still. Longer text scrolls up one pixel per
        // paint.
        if(totalHeight <= 110){
	        for (int i = 0; i < wrappedText.length; i++)
	        {
	           
	            g.drawString(wrappedText[i], 10, 167 + (i + 1) * GraphicsUtil.smallFontHeight, 0);
	        }
        }else{
        	for (int i = 0; i < wrappedText.length; i++){
        		g.drawString(wrappedText[i], 10, scrollPos + i * GraphicsUtil.smallFontHeight, 0);
        	}
        	scrollPos--;
        	// When the last line passes the box top, the text restarts just below the box at 280
        	// (166+110+4). With a 12 px font and 15 lines (180 px) this happens at scrollPos 2.
        	if(scrollPos <= (170 + GraphicsUtil.smallFontHeight - totalHeight)){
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
                g.drawImage(itemBoxImage, itemX, itemY, 0);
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
        if (itemTypes != null)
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
                    // itemTypes must have an entry for every item code. "1" selects the weapon icon
                    // set, and anything else the equipment set.
                    if(itemTypes[index].equals("1")){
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
        	int slot = selection[0] - pageOffset;
            int cursorX = x + slot % 10 * 21;
            int cursorY = y + slot / 10 * 20;
            
            g.setColor(0xff00);
            g.setClip(cursorX, cursorY, 16, 16);
            g.drawRect(cursorX, cursorY, 15, 15);
            int nameEnd = -1;
            String name = null;
            
            if(descriptionLines != null){
            	// The first description line starts with the item name up to the first space. nameEnd
            	// keeps that index so the body search starts after the name.
            	int index = descriptionLines[0].indexOf(" ");
            	
	            if(index != -1){
	            	name = descriptionLines[0].substring(0, index);
	            	nameEnd = index;
	            }
            }

            if(name != null){

                
                String label = '【' + name + '】';
                g.setFont(GraphicsUtil.smallFont);
                g.setColor(16777215);
                g.setClip(x, 220, GraphicsUtil.smallFont.stringWidth(label), GraphicsUtil.smallFontHeight);
                g.drawString(label, x, 220, 0);
                
                // The part from "售价" to the end is drawn right-aligned, 10 px from the edge.
                int index = descriptionLines[0].indexOf("售价");
                
                if(index != -1){
                	label = descriptionLines[0].substring(index);
                
                	g.setColor(16761088);
                	index = MainCanvas.screenWidth - 10 - GraphicsUtil.smallFont.stringWidth(label);
                	g.setClip(index, 220, GraphicsUtil.smallFont.stringWidth(label), GraphicsUtil.smallFontHeight);
                    g.drawString(label, index, 220, 0);                    
                }
                
               index = -1;
               int atIndex = -1;
               String description;
               // The body runs from the first ',' after the name, or from the name's end if there
               // is none, up to an optional '@'.
               index = descriptionLines[0].indexOf(",", nameEnd);
               atIndex = descriptionLines[0].indexOf("@");
               
               if(index != -1){

            	   if(atIndex == -1)
            		   description = descriptionLines[0].substring(index + 1);
            	   else
            		   description = descriptionLines[0].substring(index + 1, atIndex);
            	   
            	   description ="       " + description;
               }else{
            	   
                   if(atIndex == -1)
            		   description = descriptionLines[0].substring(nameEnd);
                   else           
                       description = descriptionLines[0].substring(nameEnd, atIndex);
            	   
                   description ="       " + description;
               }
               
               // keys is indexed by the absolute selection, not by the position inside the visible
               // window.
               String key = keys[selection[0]];
               String tipStr = null;
               
               if (BattleController.pendingTexts.containsKey(key)) {

            	   tipStr =  (String)BattleController.pendingTexts.get(key);

               }
               
               if(tipStr != null){
            	   description += "。" + tipStr;
               }
               
               String[] wrappedText = GraphicsUtil.wrapText(description, MainCanvas.screenWidth - 20);
             
               g.setClip(0, 220 + GraphicsUtil.smallFontHeight, MainCanvas.screenWidth, 71 - GraphicsUtil.smallFontHeight);
               g.setFont(GraphicsUtil.smallFont);
               g.setColor(16777215);
               
               int totalHeight = wrappedText.length * GraphicsUtil.smallFontHeight;
            
               // The body box is 71 px minus one text row. When scrolling, the text restarts at y
               // 289.
               if(totalHeight <= 71 - GraphicsUtil.smallFontHeight){
            	   for (int i = 0; i < wrappedText.length; i++)
            	   {
                
            		   g.drawString(wrappedText[i], 10, 220 + (i + 1) * GraphicsUtil.smallFontHeight, 0);
            	   }
               }else{
               	   for (int i = 0; i < wrappedText.length; i++){
               		  g.drawString(wrappedText[i], 10, scrollPos + i * GraphicsUtil.smallFontHeight, 0);
               	   }
               	   scrollPos--;
               	   if(scrollPos <= (220 + GraphicsUtil.smallFontHeight - totalHeight)){          		   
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
        g.setClip(x, y + 2, silverImage.getWidth(), silverImage.getHeight());
        g.drawImage(silverImage, x, y + 2, 0);
        g.setClip(x + 115, y, goldImage.getWidth(), goldImage.getHeight());
        g.drawImage(goldImage, x + 115, y, 0);
        
        GraphicsUtil.drawNumber(g, BattleController.silver, x + silverImage.getWidth() + 4, y + 1, 2);
        GraphicsUtil.drawNumber(g, BattleController.gold, x + 115 + 4 + goldImage.getWidth(), y + 1, 2);
        x = 17;
        y = 147;
        paintItemGrid(g, x, y, true, x, 220);
        
        int firstBagItem = 0;
        
        // The extra lines use the same text box and scroll rules as the item description, in mode
        // 2 or in mode 1 with subMode 2.
        if(mode == 2 || (mode == 1 && subMode == 2)){
        	if(extraLines != null){
        		 if (itemIds.length > 30)
                 {
        			 firstBagItem = (selection[2] / 10) * 10;
                     if(selection[2] >= (itemIds.length / 10)*10 - 20){
                     		firstBagItem = (itemIds.length / 10)*10 - 20;
                     } 
                 }
        		 
                g.setClip(0, 220 + GraphicsUtil.smallFontHeight, MainCanvas.screenWidth, 71 - GraphicsUtil.smallFontHeight);
                g.setFont(GraphicsUtil.smallFont);
                g.setColor(16777215);
                 
                int totalHeight = extraLines.length * GraphicsUtil.smallFontHeight;
             
                if(totalHeight <= 71 - GraphicsUtil.smallFontHeight){
                	for (int i = 0; i < extraLines.length; i++)
                    {
                        g.drawString(extraLines[i], 10, 220 + (i + 1) * GraphicsUtil.smallFontHeight, 0);
                    }
                }else{
                	for (int i = 0; i < extraLines.length; i++){
                		g.drawString(extraLines[i], 10, scrollPos + i * GraphicsUtil.smallFontHeight, 0);
                 	}
                 	scrollPos--;
                 	if(scrollPos <= (220 + GraphicsUtil.smallFontHeight - totalHeight)){ 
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
        // The frame fits four text rows of smallFontHeight+4 plus 43 px, or the figure plus 20 px if
        // that is taller. With a 12 px font the text needs 107 px.
        int height = (GraphicsUtil.smallFontHeight + 4) * 4 + 40 + 3;
        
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
        	g.drawString(this.titles[0].substring(0, index), 20 + 4 + headerImage.getWidth(), 43 + ((headerImage.getHeight() - GraphicsUtil.smallFontHeight) >> 1), 0);
    	}else{
    		g.drawString(this.titles[0], 20 + 4 + headerImage.getWidth(), 43 + ((headerImage.getHeight() - GraphicsUtil.smallFontHeight) >> 1), 0);
    	}        
        
		g.drawString("等级：" + BattleController.heroStats[0], 20, 50 + headerImage.getHeight(), 0);		
    	g.drawString("门派：" + BattleController.heroStats[2], 20, 50 + headerImage.getHeight() + 4 + GraphicsUtil.smallFontHeight , 0);		
    	g.drawString("帮派：" + BattleController.heroStats[4], 20, 50 + headerImage.getHeight() + ((4 + GraphicsUtil.smallFontHeight) << 1), 0);		
    	g.drawString("头衔：" + BattleController.heroStats[3], 20, 50 + headerImage.getHeight() + (4 + GraphicsUtil.smallFontHeight) * 3, 0);		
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
		   String str = "【" + equipNames[selectedSlot] + "】";
		   g.setClip(10, y + 8, GraphicsUtil.smallFont.stringWidth(str), GraphicsUtil.smallFontHeight);
		   g.setFont(GraphicsUtil.smallFont);
		   g.setColor(16777215);
		   g.drawString(str, 10, y + 8, 0);
		   //descript
		   g.setClip(10, y + 8 + GraphicsUtil.smallFontHeight, MainCanvas.screenWidth - 20, height - 10);
           String[] wrappedText = GraphicsUtil.wrapText(equipDescriptions[selectedSlot], MainCanvas.screenWidth - 20);
           int totalHeight = wrappedText.length * GraphicsUtil.smallFontHeight;
           
           // Long hint text scrolls like the other panels and restarts at y 212 once its last line
           // passes the box top.
           if(totalHeight <= height - 10){
        	   for (int i = 0; i < wrappedText.length; i++)
               {
                   GraphicsUtil.drawFormattedString(g, -1, wrappedText[i], 10, y + 8 + (i + 1) * GraphicsUtil.smallFontHeight);
               }
           }else{
        	   for (int i = 0; i < wrappedText.length; i++){
        		   GraphicsUtil.drawFormattedString(g, -1, wrappedText[i], 10, scrollPos + i * GraphicsUtil.smallFontHeight);
               }
        	   
        	   scrollPos--;
        	   if(scrollPos <= (y + 8 - totalHeight)){          		   
          		   scrollPos = 212;
        	   }                     
           }           
       }     
    }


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
		// than the font. Otherwise rows are 32. For example, smallFontHeight 36 gives rows of 38
		// starting at 38, so the fifth box ends at 38 + 4*38 + 32 = 222, inside the frame that
		// ends at 255.
		if (GraphicsUtil.smallFontHeight > 40) {
			lineHeight = 42;
			startY = 37;
		} else if (GraphicsUtil.smallFontHeight > 30) {
			lineHeight = GraphicsUtil.smallFontHeight + 2;
			startY = 38;
		}
		graphics.setFont(GraphicsUtil.smallFont);
		for (int i = 0; i < 5; i++) {
			if (selection[1] == i) {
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
		// 32 and smallFontHeight 16 give 5, so the text sits 5 pixels below the row top. A font
		// taller than the box gives a negative offset and the text rises above the box.
		int textY = startY + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1);
		graphics.drawString(text0, textX, textY, 0);

		graphics.setColor(0xFFFFFF);
		String text1 = "1.系统显示设置";
		textX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(text1)) >> 1;
		textY = startY + lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1);
		graphics.drawString(text1, textX, textY, 0);

		String text2 = "2.游戏环境设定";
		textX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(text2)) >> 1;
		textY = startY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1);
		graphics.drawString(text2, textX, textY, 0);

		String text3 = "3.游戏功能设定";
		textX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(text3)) >> 1;
		textY = startY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1);
		graphics.drawString(text3, textX, textY, 0);

		String text4 = "4.网络连接修复";
		textX = (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(text4)) >> 1;
		textY = startY + 4 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1);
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
		if (GraphicsUtil.smallFontHeight > 40) {
			lineHeight = 42;
			firstTextY = 79;
		} else if (GraphicsUtil.smallFontHeight > 30) {
			lineHeight = GraphicsUtil.smallFontHeight + 2;
			firstTextY = GraphicsUtil.smallFontHeight + 40;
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
			if (selection[1] == i) {
				graphics.setColor(0x290202);
				graphics.fillRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
				graphics.setColor(0xFFFF00);
			} else {
				graphics.setColor(0xCE5400);
			}
			graphics.drawRect(25, firstTextY + i * lineHeight, 190, lineHeight - 6);
			graphics.setColor(0xFFAF00);
			graphics.drawRect(textX - 20, firstTextY + i * lineHeight + 3, 16, 16);
			// This works like a radio choice: only the row equal to qualityMode gets the tick. The
			// tick is offset 1 pixel right and 2 pixels down from the 16x16 box.
			if (qualityMode == i) {
				graphics.drawImage(tickImage, textX - 19, firstTextY + i * lineHeight + 5, 0);
			}
		}
		// 绘制画质选项显示信息
		graphics.setColor(0xFFFFFF);
		graphics.drawString("最佳画质模式", textX, firstTextY + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		graphics.drawString("优化画质模式", textX, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		graphics.drawString("最低画质模式", textX, firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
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
		if (GraphicsUtil.smallFontHeight > 40) {
			lineHeight = 42;
			firstTextY = 37;
		} else if (GraphicsUtil.smallFontHeight > 30) {
			lineHeight = GraphicsUtil.smallFontHeight + 2;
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
			if (selection[1] == i) {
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
		graphics.drawString("显示自己姓名", textX, firstTextY + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		graphics.drawString(longText, textX, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		graphics.drawString("显示聊天信息", textX, firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		graphics.drawString("显示小地图", textX, firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		graphics.drawString("显示新手指导", textX, firstTextY + 4 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);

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
		if (GraphicsUtil.smallFontHeight > 40) {
			lineHeight = 42;
			firstTextY = 79;
		} else if (GraphicsUtil.smallFontHeight > 30) {
			lineHeight = GraphicsUtil.smallFontHeight + 2;
			firstTextY = GraphicsUtil.smallFontHeight + 40;
		}
		graphics.setFont(GraphicsUtil.smallFont);
		String longText = "使用2468为方向键";
		int stringWidth = GraphicsUtil.smallFont.stringWidth(longText);
		if (stringWidth < MainCanvas.screenWidth - 90) {
			textX = MainCanvas.screenWidth - stringWidth >> 1;
		}
		for (int i = 0; i < 3; i++) {
			if (selection[1] == i) {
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
		graphics.drawString("音效", textX, firstTextY + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		graphics.drawString("音乐", textX, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		graphics.drawString(longText, textX, firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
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
		if (GraphicsUtil.smallFontHeight > 40) {
			lineHeight = 42;
			firstTextY = 37;
		} else if (GraphicsUtil.smallFontHeight > 30) {
			lineHeight = GraphicsUtil.smallFontHeight + 2;
			firstTextY = 38;
		}
		graphics.setFont(GraphicsUtil.smallFont);
		for (int i = 0; i < 5; i++) {
			if (selection[1] == i) {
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
				// below the row top. The left arrow goes through BattleController.paintTransformed; the
				// right one is drawn plain.
				BattleController.paintTransformed(graphics, sideArrowImage, textX, firstTextY + i * lineHeight + (lineHeight - 6 - sideArrowImage.getHeight() >> 1), 4);
				// The right arrow sits three charUnits plus one arrow width plus 6 pixels past
				// textX. That leaves a slot wide enough for a three-character value such as 全接受.
				graphics.drawImage(sideArrowImage, textX + GraphicsUtil.charUnit * 3 + sideArrowImage.getWidth() + 6, firstTextY + i * lineHeight + (lineHeight - 6 - sideArrowImage.getHeight() >> 1), 0);
			}
		}
		// 绘制选项文本
		graphics.setColor(0xFFFFFF);
		graphics.drawString(longText, 30, firstTextY + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		// Values outside 0..3 leave the value slot empty.
		switch (this.giftAcceptMode) {
		case 0:
			graphics.drawString("全接受", textX + sideArrowImage.getWidth() + 3, firstTextY + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 1:
			graphics.drawString("仅好友", textX + sideArrowImage.getWidth() + 3, firstTextY + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 2:
			graphics.drawString("仅队友", textX + sideArrowImage.getWidth() + 3, firstTextY + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 3:
			graphics.drawString("全不接", textX + sideArrowImage.getWidth() + 3, firstTextY + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		}
		graphics.drawString("接受组队邀请", 30, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		switch (this.teamInviteMode) {
		case 0:
			graphics.drawString("全接受", textX + sideArrowImage.getWidth() + 3, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 1:
			graphics.drawString("仅好友", textX + sideArrowImage.getWidth() + 3, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 2:
			graphics.drawString("全不接", textX + sideArrowImage.getWidth() + 3, firstTextY + lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		}
		graphics.drawString("PK开关", 30, firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		if (this.pkEnabled) {
			// Two-character values are pushed right by half a charUnit so they sit centered in the
			// three-character slot between the arrows.
			graphics.drawString("开启", textX + 3 + sideArrowImage.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		} else {
			graphics.drawString("关闭", textX + 3 + sideArrowImage.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 2 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		}
		graphics.drawString("文字滚动速度", 30, firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		// Only 1..6 have labels; 0 or anything larger leaves the slot empty.
		switch (this.scrollSpeed) {
		case 1:
			graphics.drawString("最慢", textX + 3 + sideArrowImage.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 2:
			graphics.drawString("缓慢", textX + 3 + sideArrowImage.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 3:
			graphics.drawString("普通", textX + 3 + sideArrowImage.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 4:
			graphics.drawString("稍快", textX + 3 + sideArrowImage.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 5:
			graphics.drawString("快速", textX + 3 + sideArrowImage.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
			break;
		case 6:
			graphics.drawString("最快", textX + 3 + sideArrowImage.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 3 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		}
		graphics.drawString("显示玩家数目", 30, firstTextY + 4 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
		// The count is printed as a plain number with no range check.
		graphics.drawString(String.valueOf(this.playerCount), textX + 3 + sideArrowImage.getWidth() + (GraphicsUtil.charUnit >> 1), firstTextY + 4 * lineHeight + ((lineHeight - 6 - GraphicsUtil.smallFontHeight) >> 1), 0);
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
		// With no descriptionLines, only the frame, title and buttons are drawn.
		if (descriptionLines != null) {
			// Text that fits in visibleRows is drawn still, with a 3-pixel gap between lines.
			// Longer text scrolls from scrollPos instead.
			if (visibleRows >= descriptionLines.length) {
				for (int i = 0; i < descriptionLines.length; i++) {
					// Each still line gets its own clip one font height tall, so a line cannot
					// bleed into the next.
					graphics.setClip(10, clipY + i * (GraphicsUtil.smallFontHeight + 3), clipW, GraphicsUtil.smallFontHeight);
					GraphicsUtil.drawFormattedString(graphics, -1, descriptionLines[i], 10, clipY + i * (GraphicsUtil.smallFontHeight + 3));
				}
			} else {
				for (int i = 0; i < descriptionLines.length; i++) {
					// Scrolling lines are spaced by the font height alone, without the 3-pixel gap
					// used for still text.
					GraphicsUtil.drawFormattedString(graphics, -1, descriptionLines[i], 10, scrollPos + i * GraphicsUtil.smallFontHeight);
				}
				// This moves one pixel per draw call, so the scroll speed follows the repaint
				// rate.
				scrollPos = (short) (scrollPos - 1);
				// The text restarts once it has scrolled fully above the clip top. For example, 10
				// lines with smallFontHeight 16 restart below 40 - 10*19 = -150. The value 285 lies
				// just past the clip bottom (40 + 240 = 280), so the text re-enters from below.
				if (scrollPos < clipY - descriptionLines.length * (GraphicsUtil.smallFontHeight + 3)) {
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
		if (descriptionLines != null) {
			if (visibleRows >= descriptionLines.length) {
				for (int i = 0; i < descriptionLines.length; i++) {
					GraphicsUtil.drawFormattedString(graphics, -1, descriptionLines[i], 10, clipY + i * (GraphicsUtil.smallFontHeight + 3));
				}
			} else {
				for (int i = 0; i < descriptionLines.length; i++) {
					GraphicsUtil.drawFormattedString(graphics, -1, descriptionLines[i], 10, scrollPos + i * GraphicsUtil.smallFontHeight);
				}
				scrollPos = (short) (scrollPos - 1);
				// This uses the same wrap rule as the guide screen: restart at 285, just below the
				// clip bottom, after the last line has left the top.
				if (scrollPos < clipY - descriptionLines.length * (GraphicsUtil.smallFontHeight + 3)) {
					scrollPos = 285;
				}
			}
		}

		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

  /*
   * Draws the in-game menu and help screens. State lives in static fields shared by every instance.
   * The two images load once, when the class initializes. selection[1] is the highlighted row in the
   * list menus.
   */

    /**
     * Lists active NPCs (yellow names) and then active monsters (red names), each with its "(x,
     * y)" position right-aligned. GraphicsUtil.smallFontHeight serves as the row height.
     */
    private void drawTargetList(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "NPC(" + BattleController.regionName + ")");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setColor(-1);
        // An NPC counts only when its slot is non-null with nonzero id, and a monster only
        // when non-null with nonzero state. The totals decide whether the bounded branch is
        // needed.
        int npcCount = 0;
        int monsterCount = 0;
        for (int i = 0; i < BattleController.npcCount; ++i) {
            if (BattleController.npcUnits[i] != null && BattleController.npcUnits[i].id != 0) {
                ++npcCount;
            }
        }
        for (int i = 0; i < BattleController.creatureCount; ++i) {
            if (BattleController.monsters[i] != null && BattleController.monsters[i].state != 0) {
                ++monsterCount;
            }
        }
        int top = 30;
        int rightColumnX = MainCanvas.screenWidth - (GraphicsUtil.charUnit << 3) - 20;
        // Everything fits, so both arrays are walked in full.
        if (npcCount + monsterCount <= this.visibleRows) {
            for (int i2 = 0; i2 < BattleController.npcCount; ++i2) {
                if (BattleController.npcUnits[i2] != null && BattleController.npcUnits[i2].id != 0) {
                    int dashIndex = -1;
                    String iconName = BattleController.npcUnits[i2].name;
                    // only the part before the first '-' is shown
                    if ((dashIndex = iconName.indexOf(45)) != -1) {
                        iconName = iconName.substring(0, dashIndex);
                    }
                    // The row is placed by slot index i2, not by how many rows were drawn, so a
                    // null or inactive slot leaves a blank row. With top 30 and smallFontHeight 16,
                    // slot 2 lands at y = 62.
                    GraphicsUtil.drawFormattedString(graphics, 16776960, iconName, 20, top + i2 * GraphicsUtil.smallFontHeight);
                    graphics.setColor(-1);
                    // Anchor 24 is TOP | RIGHT, so the position text ends 10 px from the right
                    // edge.
                    graphics.drawString("(" + BattleController.npcUnits[i2].posX + ", " + BattleController.npcUnits[i2].posY + ')', MainCanvas.screenWidth - 10, top + i2 * GraphicsUtil.smallFontHeight, 24);
                }
            }
            // Monsters start below npcCount rows. With 3 NPCs and smallFontHeight 16 that is 30 + 48
            // = 78.
            int monsterTop = top + npcCount * GraphicsUtil.smallFontHeight;
            for (int j = 0; j < BattleController.creatureCount; ++j) {
                if (BattleController.monsters[j] != null && BattleController.monsters[j].state != 0) {
                    GraphicsUtil.drawFormattedString(graphics, 16711680, BattleController.monsters[j].name, 20, monsterTop + j * GraphicsUtil.smallFontHeight);
                    graphics.setColor(-1);
                    graphics.drawString("(" + BattleController.monsters[j].posX + ", " + BattleController.monsters[j].posY + ')', MainCanvas.screenWidth - 10, monsterTop + j * GraphicsUtil.smallFontHeight, 24);
                }
            }
        }
        else {
            // Too many entries: only the first visibleRows NPC slots are examined.
            for (int k = 0; k < BattleController.npcCount && k < this.visibleRows; ++k) {
                if (BattleController.npcUnits[k] != null && BattleController.npcUnits[k].id != 0) {
                    int dashIndex2 = -1;
                    String iconName2 = BattleController.npcUnits[k].name;
                    if ((dashIndex2 = iconName2.indexOf(45)) != -1) {
                        iconName2 = iconName2.substring(0, dashIndex2);
                    }
                    GraphicsUtil.drawFormattedString(graphics, 16776960, iconName2, 20, top + k * GraphicsUtil.smallFontHeight);
                    graphics.setColor(-1);
                    graphics.drawString("(" + BattleController.npcUnits[k].posX + ", " + BattleController.npcUnits[k].posY + ')', MainCanvas.screenWidth - 10, top + k * GraphicsUtil.smallFontHeight, 24);
                }
            }
            int monsterTop2 = top + npcCount * GraphicsUtil.smallFontHeight;
            // Monsters get the rows left after the NPCs. If npcCount >= visibleRows the bound is
            // zero or negative, and no monster is drawn.
            for (int l = 0; l < BattleController.creatureCount && l < this.visibleRows - npcCount; ++l) {
                if (BattleController.monsters[l] != null && BattleController.monsters[l].state != 0) {
                    GraphicsUtil.drawFormattedString(graphics, 16711680, BattleController.monsters[l].name, 20, monsterTop2 + l * GraphicsUtil.smallFontHeight);
                    graphics.setColor(-1);
                    graphics.drawString("(" + BattleController.monsters[l].posX + ", " + BattleController.monsters[l].posY + ')', MainCanvas.screenWidth - 10, monsterTop2 + l * GraphicsUtil.smallFontHeight, 24);
                }
            }
        }
    }

    /**
     * Draws only the frame of the activity screen: title, background and both buttons.
     */
    private void drawActivityMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u6d3b  \u52a8");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Seven-entry combat list. Each entry is a boxed row with the row equal to selection[1]
     * highlighted.
     */
    private void drawCombatMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u6218  \u6597");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        final String firstLabel = "0.\u653b\u51fb\u654c\u4eba";
        // Subtraction binds tighter than >>, so this is (screenWidth - labelWidth) / 2. With width
        // 240 and label 80, x = 80. Every label reuses this x, so all left-align with the centered
        // first label.
        final int textX = MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(firstLabel) >> 1;
        // Outer frame from y 31 to 271, inset 3 px from each side.
        this.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 240, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int listTop = 39;
        // Larger fonts get taller rows and a higher start. Seven rows then end at 32 + 6*34 + 28 =
        // 264, still inside the frame; the default ends at 39 + 6*32 + 26 = 257.
        if (GraphicsUtil.smallFontHeight > 40) {
            rowHeight = 34;
            listTop = 32;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        // The loop count must match the number of labels drawn below.
        for (int i = 0; i < 7; ++i) {
            // Selected row: 0x290202 fill with 0xFFFF00 border. Other rows get a 0xCE5400 border
            // only. A selection outside 0–6 highlights nothing.
            if (MenuPanel.selection[1] == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
        }
        graphics.setColor(-1);
        // Centers text in the rowHeight-6 box: (32 - 6 - 16) >> 1 = 5 px down. If smallFontHeight
        // exceeds the box the offset goes negative, e.g. (28 - 41) >> 1 = -7, and text rises above
        // the box.
        graphics.drawString(firstLabel, textX, listTop + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("1.\u5b66\u4e60\u6280\u80fd", textX, listTop + rowHeight + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("2.\u6280\u80fd\u5feb\u6377\u952e", textX, listTop + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("3.\u4f7f\u7528\u6280\u80fd", textX, listTop + rowHeight * 3 + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("4.\u9501\u5b9a\u76ee\u6807", textX, listTop + (rowHeight << 2) + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("5.\u6bd4\u6b66\u7ade\u6280", textX, listTop + rowHeight * 5 + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("6.\u63d0\u5347\u5b9e\u529b", textX, listTop + rowHeight * 6 + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
    }

    /**
     * Shows the help page for the combat entry chosen by cursorIndex, word-wrapped below the
     * title.
     */
    private void drawCombatHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        String title = null;
        String text = null;
        // For cursorIndex outside 0–6 both strings stay null. Concatenation below then yields the
        // literal "    null".
        switch (this.cursorIndex) {
            case 0: {
                title = "\u653b\u51fb\u654c\u4eba";
                text = "\u60a8\u5728\u6e38\u620f\u4e2d\u9047\u5230\u6709\u654c\u610f\u7684\u73a9\u5bb6\u6216\u602a\u7269NPC\uff0c\u60a8\u53ef\u4ee5\u70b9\u51fb\u4e2d\u95f4\u952e\u6765\u4f7f\u7528\u653b\u51fb\u6307\u4ee4\u6765\u653b\u51fb\u8fd9\u4e9b\u6709\u654c\u610f\u73a9\u5bb6\u6216\u602a\u7269NPC\u3002";
                break;
            }
            case 1: {
                title = "\u5b66\u4e60\u6280\u80fd";
                text = "\u300a\u4ed7\u5251\u6c5f\u6e56OL\u300b\u4e2d\u6bcf\u4e2a\u95e8\u6d3e\u6709\u4e0d\u540c\u7edd\u6280\uff0c\u60a8\u53ea\u8981\u5230\u8fbe\u6280\u80fd\u8981\u6c42\u76f8\u5e94\u7684\u7ea7\u522b\u5c31\u53ef\u4ee5\u5728\u5de6\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u7edd\u6280\u627e\u5230\u672c\u95e8\u6d3e\u7684\u6280\u80fd\u6811\u3002\u60a8\u53ea\u8981\u6709\u5269\u4f59\u7684\u6280\u80fd\u70b9\u5c31\u53ef\u4ee5\u5728\u8be5\u6280\u80fd\u56fe\u6807\u4e0a\u70b9\u51fb\u4e2d\u95f4\u952e\u5b66\u4e60\u8be5\u6280\u80fd\u3002";
                break;
            }
            case 2: {
                title = "\u6280\u80fd\u5feb\u6377\u952e";
                text = "\u5982\u4f55\u6b63\u786e\u5408\u7406\u4f7f\u7528\u6280\u80fd\u662f\u514b\u654c\u5236\u80dc\u7684\u5173\u952e\uff0c\u4f60\u53ef\u4ee5\u5728\u5de6\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u7edd\u6280\u5728\u76f8\u5e94\u6280\u80fd\u56fe\u6807\u4e0a\u70b9\u51fb\u6570\u5b57\u952e1~9\uff0c\u53ef\u4ee5\u8bbe\u7f6e\u8be5\u6280\u80fd\u5728\u6570\u5b57\u952e\u76d8\u5bf9\u5e94\u952e\u4f4d\u3002";
                break;
            }
            case 3: {
                title = "\u4f7f\u7528\u6280\u80fd";
                text = "\u5f53\u60a8\u8bbe\u7f6e\u5b8c\u6280\u80fd\u5feb\u6377\u952e\u540e\uff0c\u53ef\u4ee5\u5728\u6e38\u620f\u4e2d\u6309\u4e0b\u76f8\u5e94\u7684\u6570\u5b57\u952e\u5c31\u53ef\u4ee5\u4f7f\u7528\u8be5\u6280\u80fd\u4e86\u3002";
                break;
            }
            case 4: {
                title = "\u9501\u5b9a\u76ee\u6807";
                text = "\u5f53\u4f60\u8eab\u8fb9\u6709\u4e00\u7fa4\u6709\u654c\u610f\u7684\u73a9\u5bb6\u6216\u602a\u7269NPC\uff0c\u5982\u4f55\u6b63\u786e\u9009\u62e9\u76ee\u6807\u8fdb\u884c\u6253\u51fb\u662f\u4e00\u4e2a\u91cd\u8981\u95ee\u9898\uff0c\u60a8\u53ea\u9700\u70b9\u51fb\u201c*\u952e\u201d\u5e76\u6309\u7167\u5c4f\u5e55\u6807\u793a\u7684\u6570\u5b57\u5c31\u53ef\u4ee5\u6210\u529f\u9501\u5b9a\u60a8\u60f3\u9501\u5b9a\u7684\u76ee\u6807\u3002";
                break;
            }
            case 5: {
                title = "\u6bd4\u6b66\u7ade\u6280";
                text = "\u5f53\u4f60\u60f3\u4e0e\u8eab\u8fb9\u7684\u670b\u53cb\u8fdb\u884c\u6bd4\u6b66\u5207\u78cb\uff0c\u4f60\u53ef\u4ee5\u5148\u9501\u5b9a\u4ed6\u518d\u70b9\u51fb\u4e2d\u95f4\u952e\u9009\u62e9\u6bd4\u6b66\u4e00\u9879\u5c31\u53ef\u4ee5\u4e0e\u4ed6\u6216\u5979\u4eab\u53d7\u540c\u53f0\u7ade\u6280\u7684\u7545\u5feb\u4e86\u3002";
                break;
            }
            case 6: {
                title = "\u63d0\u5347\u5b9e\u529b";
                text = "\u6bcf\u5f53\u4f60\u6218\u6597\u79ef\u7d2f\u4e00\u5b9a\u7684\u7ecf\u9a8c\u540e\u53ef\u4ee5\u63d0\u5347\u4f60\u7684\u7b49\u7ea7\uff0c\u4f60\u53ef\u4ee5\u70b9\u51fb\u5de6\u8f6f\u952e\u9009\u62e9\u6863\u6848\u5c31\u53ef\u4ee5\u67e5\u770b\u81ea\u5df1\u7684\u8d44\u6599\uff0c\u540c\u65f6\u53ef\u4ee5\u5206\u914d\u5269\u4f59\u7684\u6f5c\u80fd\u70b9\u6765\u63d0\u5347\u81ea\u8eab\u7684\u5b9e\u529b\u4e86\u3002";
                break;
            }
        }
        // Reset to the full screen so the following title and text are drawn regardless of any
        // clip left by the calls above.
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, title);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setColor(-1);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The four leading spaces indent the first line like a paragraph. Wrapping at screenWidth
        // - 20 matches the 10 px margin on both sides.
        final String[] wrapText = GraphicsUtil.wrapText("    " + text, MainCanvas.screenWidth - 20);
        for (int i = 0; i < wrapText.length; ++i) {
            // Lines are spaced smallFontHeight apart from y 35. Ten lines at 16 px reach y 179.
            graphics.drawString(wrapText[i], 10, 35 + i * GraphicsUtil.smallFontHeight, 0);
        }
    }

    private void drawGuildMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u5e2e  \u6d3e");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Six-entry equipment list with the same layout and highlight rules as the combat list.
     */
    private void drawEquipMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u88c5  \u5907");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        final String firstLabel = "0.\u88c5\u5907\u9576\u5d4c";
        final int textX = MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(firstLabel) >> 1;
        this.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 240, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int listTop = 39;
        if (GraphicsUtil.smallFontHeight > 40) {
            rowHeight = 34;
            listTop = 32;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        // Six boxes, one per label below.
        for (int i = 0; i < 6; ++i) {
            if (MenuPanel.selection[1] == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
        }
        // Labels here are grey (0xBDBDBD) rather than white.
        graphics.setColor(12434877);
        graphics.drawString(firstLabel, textX, listTop + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("1.\u6b66\u5668\u953b\u9020", textX, listTop + rowHeight + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("2.\u88c5\u5907\u7cbe\u7ec3", textX, listTop + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("3.\u8d2d\u4e70\u88c5\u5907", textX, listTop + rowHeight * 3 + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("4.\u51fa\u552e\u88c5\u5907", textX, listTop + (rowHeight << 2) + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("5.\u88c5\u5907\u7ed1\u5b9a", textX, listTop + rowHeight * 5 + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
    }

    /**
     * Four-entry list of general topics, same layout as the combat list.
     */
    private void drawMiscMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, "\u5176  \u4ed6");
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        final String firstLabel = "0.\u5982\u4f55\u7ec4\u961f";
        final int textX = MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(firstLabel) >> 1;
        this.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 240, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int listTop = 39;
        if (GraphicsUtil.smallFontHeight > 40) {
            rowHeight = 34;
            listTop = 32;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        // Four boxes, one per label below.
        for (int i = 0; i < 4; ++i) {
            if (MenuPanel.selection[1] == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, listTop + i * rowHeight, 190, rowHeight - 6);
        }
        graphics.setColor(-1);
        graphics.drawString(firstLabel, textX, listTop + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("1.\u5982\u4f55\u804a\u5929", textX, listTop + rowHeight + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("2.\u5982\u4f55\u4ea4\u6613", textX, listTop + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("3.\u5982\u4f55\u5145\u503c", textX, listTop + rowHeight * 3 + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
    }

    /**
     * Shows the help page for the general topic chosen by cursorIndex, laid out like the combat
     * help.
     */
    private void drawMiscHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.fillBackground(graphics, 1);
        this.drawButton(graphics, true, 0);
        this.drawButton(graphics, false, 1);
        String title = null;
        String text = null;
        // Only 0–3 are handled. Any other value leaves title and text null, giving "    null" as
        // the body.
        switch (this.cursorIndex) {
            case 0: {
                title = "\u5982\u4f55\u7ec4\u961f";
                text = "\u60a8\u53ef\u4ee5\u5148\u9501\u5b9a\u5176\u4ed6\u73a9\u5bb6\uff0c\u7136\u540e\u70b9\u51fb\u4e2d\u95f4\u952e\uff0c\u7cfb\u7edf\u5f39\u51fa\u4ea4\u4e92\u83dc\u5355\uff0c\u60a8\u70b9\u51fb\u6570\u5b57\u952e6\u6216\u8005\u9009\u62e9\u201c\u7ec4\u961f\u201d\u5c31\u53ef\u4ee5\u53d1\u51fa\u7ec4\u961f\u9080\u8bf7\u4e86\u3002";
                break;
            }
            case 1: {
                title = "\u5982\u4f55\u804a\u5929";
                text = "\u60a8\u53ea\u9700\u5728\u6e38\u620f\u4e2d\u70b9\u6570\u5b57\u952e0\u5c31\u5f39\u51fa\u4e86\u804a\u5929\u754c\u9762,\u7cfb\u7edf\u5c06\u4f1a\u81ea\u52a8\u8df3\u8f6c\u81f3\u804a\u5929\u754c\u9762,\u5728\u804a\u5929\u6846\u5185\u8f93\u5165\u60a8\u9700\u8981\u7684\u804a\u5929\u5185\u5bb9\uff0c\u6309\u786e\u8ba4\u952e\u53d1\u9001\uff0c\u5373\u53ef\u4ee5\u5728\u6e38\u620f\u4e2d\u770b\u89c1\u60a8\u6240\u7f16\u8f91\u7684\u804a\u5929\u5185\u5bb9\u3002";
                break;
            }
            case 2: {
                title = "\u5982\u4f55\u4ea4\u6613";
                text = "\u60a8\u5148\u70b9\u51fb#\u952e\u9501\u5b9a\u5176\u4ed6\u73a9\u5bb6\uff0c\u7136\u540e\u70b9\u51fb\u4e2d\u95f4\u952e\u5f39\u51fa\u4ea4\u4e92\u83dc\u5355\uff0c\u6700\u540e\u70b9\u51fb\u6570\u5b57\u952e9\u6216\u9009\u62e9\u4ea4\u6613\u5c31\u53ef\u4ee5\u5411\u5176\u4ed6\u73a9\u5bb6\u53d1\u51fa\u4ea4\u6613\u9080\u8bf7\u4e86\uff0c\u53ea\u8981\u7b49\u5f85\u5176\u4ed6\u73a9\u5bb6\u540c\u610f,\u60a8\u5c31\u53ef\u4ee5\u548c\u4ed6\u5f00\u59cb\u4ea4\u6613\u4e86\u3002";
                break;
            }
            case 3: {
                title = "\u5982\u4f55\u5145\u503c";
                text = "\u60a8\u5728\u6e38\u620f\u4e2d\u5145\u503c\u5c31\u53ef\u4ee5\u5728\u5de6\u8f6f\u952e\u7684\u5546\u5e97\u4e2d\u8d2d\u4e70\u5f3a\u529b\u88c5\u5907\u548c\u7279\u6b8a\u9053\u5177\u6765\u589e\u5f3a\u60a8\u603b\u4f53\u5b9e\u529b\u4e86\u3002\u60a8\u53ef\u4ee5\u70b9\u51fb\u5de6\u8f6f\u952e\u7136\u540e\u70b9\u51fb\u6570\u5b57\u952e0\u6216\u8005\u9009\u62e9\u5546\u5e97\u4e00\u9879\uff0c\u5176\u6b21\u70b9\u51fb\u6570\u5b57\u952e1\u6216\u9009\u62e9\u5145\u503c\u5c31\u53ef\u4ee5\u6309\u7167\u6d41\u7a0b\u6b65\u9aa4\u53bb\u5145\u503c\u4e86\u3002";
                break;
            }
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        this.drawTitle(graphics, title);
        graphics.setFont(GraphicsUtil.smallFont);
        graphics.setColor(-1);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        final String[] wrapText = GraphicsUtil.wrapText("    " + text, MainCanvas.screenWidth - 20);
        for (int i = 0; i < wrapText.length; ++i) {
            graphics.drawString(wrapText[i], 10, 35 + i * GraphicsUtil.smallFontHeight, 0);
        }
    }


    protected void drawGuide(Graphics g) {
        int frameX = 32;
        int frameY = 44;
        // guidePanelY is the panel's current top edge. Below 44 the panel has arrived and the full
        // layout is drawn at y = 44; otherwise only the frame, title and arrows are drawn at
        // guidePanelY.
        if (guidePanelY < 44) {
            fillBackground(g, 3);
            g.drawImage(guideTitleBarImage, frameX, frameY, 0);
            BattleController.paintTransformed(g, guideTitleBarImage, frameX + guideTitleBarImage.getWidth(), frameY, 4);
            g.setClip(frameX, frameY, 176, 208);
            String title = "指  路";
            g.setFont(GraphicsUtil.largeFont);
            int textW = GraphicsUtil.largeFont.stringWidth(title);
            // Shift binds looser than minus, so this is (screenWidth - textW) / 2, and the y term
            // centres the title inside the badge height.
            GraphicsUtil.drawOutlinedString(g, title, MainCanvas.screenWidth - textW >> 1, (guideTitleBarImage.getHeight() - GraphicsUtil.largeFontHeight >> 1) + frameY, 0, 4195589, -1);
            drawButton(g, true, 2);
            drawButton(g, false, 3);
            frameY += 30;
            drawFramedBox(g, frameX + 1, frameY, 174, 155, guideCornerImage, 13521920, false, 0);
            g.setFont(GraphicsUtil.smallFont);
            g.setColor(-1);
            int textX = 35;
            String[] lines = null;
            if (mode != 1) {
                lines = descriptionLines;
            } else {
                // In mode 1 guideText is wrapped to 170px again on every frame.
                lines = GraphicsUtil.wrapText(guideText, 170);
            }
            // A null line set ends the frame here, so in mode 1 the overlay list is not drawn
            // either.
            if (lines == null) {
                return;
            }
            // Rows are smallFontHeight + 3 apart; with smallFontHeight 16 that is 150 / 19 = 7 lines.
            // Text that fits is drawn still, each line clipped to its own row.
            int maxVisibleLines = 150 / (GraphicsUtil.smallFontHeight + 3);
            if (lines.length <= maxVisibleLines) {
                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    g.setClip(textX, 90 + lineIdx * (GraphicsUtil.smallFontHeight + 3), 170, GraphicsUtil.smallFontHeight);
                    GraphicsUtil.drawFormattedString(g, -1, lines[lineIdx], textX, 90 + lineIdx * (GraphicsUtil.smallFontHeight + 3));
                }
            } else {
                g.setClip(textX, 90, 170, 125);
                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    int lineY = scrollPos + lineIdx * (GraphicsUtil.smallFontHeight + 3);
                    // The window spans y 90 to 215, matching the clip above; lines wholly outside
                    // it are skipped.
                    if (lineY > 90 - (GraphicsUtil.smallFontHeight + 3) && lineY < 215) {
                        GraphicsUtil.drawFormattedString(g, -1, lines[lineIdx], textX, lineY);
                    }
                }
                // Moves the text up one pixel per frame. Once the last line has passed above y 90
                // it restarts at 222, below the window; with 10 lines of 19px the reset happens
                // when scrollPos drops below -100.
                scrollPos--;
                if (scrollPos < 90 - lines.length * (GraphicsUtil.smallFontHeight + 3)) {
                    scrollPos = 222;
                }
            }
            if (mode == 1) {
                drawItemList(g);
            }
            return;
        }
        // Panel is still sliding into place
        g.setColor(4195589);
        g.setClip(frameX, guidePanelY, 176, 208);
        g.fillRect(frameX, guidePanelY + guideTitleBarImage.getHeight(), 176, 208);
        g.drawImage(guideTitleBarImage, frameX, guidePanelY, 0);
        BattleController.paintTransformed(g, guideTitleBarImage, frameX + guideTitleBarImage.getWidth(), guidePanelY, 4);
        g.setClip(frameX, guidePanelY, 176, 208);
        String animTitle = "指  路";
        g.setFont(GraphicsUtil.largeFont);
        int animW = GraphicsUtil.largeFont.stringWidth(animTitle);
        GraphicsUtil.drawOutlinedString(g, animTitle, MainCanvas.screenWidth - animW >> 1, (guideTitleBarImage.getHeight() - GraphicsUtil.largeFontHeight >> 1) + guidePanelY, 0, 4195589, -1);
        int animArrowY = guidePanelY + 187;
        int arrowRightX = 144;
        g.setClip(frameX + 2, animArrowY, 64, 20);
        g.drawImage(guideButtonImage, 34, animArrowY, 0);
        g.setClip(arrowRightX, animArrowY, 64, 20);
        // Drawn 20px higher inside a 20px-tall clip, so the right arrow shows the second row of
        // guideButtonImage.
        g.drawImage(guideButtonImage, arrowRightX, animArrowY - 20, 0);
        drawFramedBox(g, frameX + 1, guidePanelY + 30, 174, 155, guideCornerImage, 13521920, false, 0);
        g.setFont(GraphicsUtil.smallFont);
    }

    protected void drawNotice(Graphics g) {
        int frameX = 32;
        int frameY = 44;
        if (guidePanelY < 44) {
            fillBackground(g, 3);
            g.drawImage(guideTitleBarImage, frameX, frameY, 0);
            BattleController.paintTransformed(g, guideTitleBarImage, frameX + 88, frameY, 4);
            g.setClip(frameX, frameY, 176, 208);
            String title = "公  告";
            g.setFont(GraphicsUtil.largeFont);
            int textW = GraphicsUtil.largeFont.stringWidth(title);
            GraphicsUtil.drawOutlinedString(g, title, MainCanvas.screenWidth - textW >> 1, (28 - GraphicsUtil.largeFontHeight >> 1) + frameY, 0, 4195589, -1);
            drawButton(g, true, 4);
            frameY += 30;
            drawFramedBox(g, frameX + 1, frameY, 174, 153, guideCornerImage, 13521920, false, 0);
            g.setFont(GraphicsUtil.smallFont);
            g.setColor(-1);
            int textX = 35;
            String[] lines = descriptionLines;
            if (lines == null) {
                return;
            }
            // Same scrolling scheme as the guide, with rows smallFontHeight + 5 apart: with
            // smallFontHeight 16 that gives 150 / 21 = 7 lines.
            int maxVisibleLines = 150 / (GraphicsUtil.smallFontHeight + 5);
            if (lines.length <= maxVisibleLines) {
                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    g.setClip(textX, 90 + lineIdx * (GraphicsUtil.smallFontHeight + 5), 170, GraphicsUtil.smallFontHeight);
                    GraphicsUtil.drawFormattedString(g, -1, lines[lineIdx], textX, 90 + lineIdx * (GraphicsUtil.smallFontHeight + 5));
                }
            } else {
                g.setClip(textX, 90, 170, 125);
                for (int lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                    int lineY = scrollPos + lineIdx * (GraphicsUtil.smallFontHeight + 5);
                    if (lineY > 90 - (GraphicsUtil.smallFontHeight + 5) && lineY < 215) {
                        GraphicsUtil.drawFormattedString(g, -1, lines[lineIdx], textX, lineY);
                    }
                }
                scrollPos--;
                if (scrollPos < 90 - lines.length * (GraphicsUtil.smallFontHeight + 5)) {
                    scrollPos = 222;
                }
            }
            return;
        }
        // Panel is still sliding into place
        g.setColor(4195589);
        g.setClip(frameX, guidePanelY, 176, 208);
        g.fillRect(frameX, guidePanelY + guideTitleBarImage.getHeight(), 176, 208);
        g.drawImage(guideTitleBarImage, frameX, guidePanelY, 0);
        BattleController.paintTransformed(g, guideTitleBarImage, frameX + guideTitleBarImage.getWidth(), guidePanelY, 4);
        g.setClip(frameX, guidePanelY, 176, 208);
        String animTitle = "公  告";
        g.setFont(GraphicsUtil.largeFont);
        int animW = GraphicsUtil.largeFont.stringWidth(animTitle);
        GraphicsUtil.drawOutlinedString(g, animTitle, MainCanvas.screenWidth - animW >> 1, (guideTitleBarImage.getHeight() - GraphicsUtil.largeFontHeight >> 1) + guidePanelY, 0, 4195589, -1);
        int animButtonY = guidePanelY + 187;
        int buttonX = 34;
        // The 44x29 clip shows only the top-left cell of buttonImage.
        g.setClip(buttonX, animButtonY, 44, 29);
        g.drawImage(buttonImage, buttonX, animButtonY, 0);
        drawFramedBox(g, frameX + 1, guidePanelY + 30, 174, 155, guideCornerImage, 13521920, false, 0);
        g.setFont(GraphicsUtil.smallFont);
    }

    private void drawShopMenu(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u5546  \u5e97");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        String[] categories = new String[] {
            "0.\u5145\u503c\u91d1\u5e01",
            "1.\u5151\u6362\u94f6\u5e01",
            "2.\u6b66\u5668\u5e97",
            "3.\u9632\u5177\u5e97",
            "4.\u9970\u54c1\u5e97",
            "5.\u836f\u54c1\u5e97",
            "6.\u9053\u5177\u5e97",
            "7.\u6750\u6599\u5e97",
            "8.\u5176\u4ed6"
        };
        int textX = 25;
        int textStartY = 36;
        drawFramedBox(g, 3, 31, MainCanvas.screenWidth - 6, 260, cornerImage, 13521920, false, 0);
        int lineHeight = 26;
        boolean largeFont = false;
        // Rows are 26px unless the font is taller; only the 26px layout is drawn here.
        if (GraphicsUtil.smallFontHeight > 26) {
            lineHeight = GraphicsUtil.smallFontHeight + 3;
            largeFont = true;
        }
        g.setFont(GraphicsUtil.smallFont);
        if (!largeFont) {
            // The nine categories are fixed, and selection[1] marks the highlighted one.
            for (int idx = 0; idx < 9; idx++) {
                if (selection[1] == idx) {
                    g.setColor(16776960);
                } else {
                    g.setColor(12434877);
                }
                g.drawString(categories[idx], textX, textStartY + lineHeight * idx, 0);
            }
        }
    }

    private void drawMailList(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u4f20 \u4e66");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        g.setFont(GraphicsUtil.smallFont);
        drawFramedBox(g, 3, 31, MainCanvas.screenWidth - 6, 260, cornerImage, 13521920, false, 0);
        int iconX = 10;
        int listY = 38;
        int itemIdx = 0;
        Node current = mailQueue.head;
        // Walks to the first visible entry; pageStart[0] must not exceed the queue length, or
        // current becomes null and the next step throws.
        for (int skip = 0; skip < pageStart[0]; skip++) {
            current = current.next;
        }
        if (BattleController.mailStatusImage == null) {
            BattleController.mailStatusImage = GraphicsUtil.loadImage("/mailStatus.png");
        }
        while (itemIdx < visibleRows && current != null) {
            String entry = ((Mail)current.value).title;
            int entryWidth = GraphicsUtil.smallFont.stringWidth(entry) + 13;
            int textY = listY + (GraphicsUtil.smallFontHeight + 3) * itemIdx;
            // The status icons share one strip; the clip shows a single 12px cell
            g.setClip(iconX, textY + 4, 12, 9);
            if (((Mail)current.value).visible) {
                g.drawImage(BattleController.mailStatusImage, iconX - 36, textY + 4, 0);
            } else if (((Mail)current.value).hasAttachment) {
                g.drawImage(BattleController.mailStatusImage, iconX - 24, textY + 4, 0);
            } else if (((Mail)current.value).opened) {
                g.drawImage(BattleController.mailStatusImage, iconX - 12, textY + 4, 0);
            } else {
                g.drawImage(BattleController.mailStatusImage, iconX, textY + 4, 0);
            }
            g.setClip(iconX, textY, 220, GraphicsUtil.smallFontHeight);
            int drawX = iconX + 14;
            // Painting the selected row also stores its correspondent (sender) in selectedName, so
            // selectedName only follows selection[0] once a frame has been drawn.
            if (itemIdx + pageStart[0] == selection[0]) {
                g.setColor(16776960);
                selectedName = ((Mail)current.value).correspondent;
            } else {
                g.setColor(-1);
            }
            // Only the selected row scrolls, and only when it is too wide for the 220px clip.
            // mailScrollX grows by one per frame; past entryWidth it jumps to -220, so the text starts
            // again at iconX + 220, the right edge. With a 250px entry, x runs from 10 + 220
            // down to 10 - 250.
            if (itemIdx + pageStart[0] == selection[0] && entryWidth >= 220) {
                g.drawString(entry, iconX - mailScrollX, textY, 0);
                mailScrollX = (short)(mailScrollX + 1);
                if (mailScrollX > entryWidth) {
                    mailScrollX = -220;
                }
            } else {
                g.drawString(entry, drawX, textY, 0);
            }
            current = current.next;
            itemIdx++;
        }
        if (mode == 1) {
            drawItemList(g);
        }
        if (mode == 2) {
            MainCanvas.drawDialog(g, 7);
        }
    }

    private void drawNewMail(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u4e66\u4fe1\u5185\u5bb9");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        g.setFont(GraphicsUtil.smallFont);
        drawFramedBox(g, 3, 31, MainCanvas.screenWidth - 6, 260, cornerImage, 13521920, false, 0);
        g.setColor(-1);
        int fieldX = 10;
        int fieldY = 38;
        int contentIdx = 0;
        int lineH = GraphicsUtil.smallFontHeight + 3;
        String recipientLabel = "\u6536\u4ef6\u4eba";
        int labelW = GraphicsUtil.smallFont.stringWidth(recipientLabel);
        g.setColor(16756480);
        g.drawString(recipientLabel, fieldX, fieldY, 0);
        g.setColor(-1);
        g.drawString(currentMail.correspondent, fieldX + labelW + GraphicsUtil.charUnit, fieldY, 0);
        fieldY += lineH;
        labelW = GraphicsUtil.smallFont.stringWidth("\u6807\u9898");
        g.setColor(16756480);
        g.drawString("\u6807\u9898", fieldX, fieldY, 0);
        g.setColor(-1);
        g.drawString(currentMail.title, fieldX + labelW + GraphicsUtil.charUnit, fieldY, 0);
        fieldY += lineH;
        String contentLabel = "\u5185\u5bb9";
        labelW = GraphicsUtil.smallFont.stringWidth(contentLabel);
        g.setColor(16756480);
        g.drawString(contentLabel, fieldX, fieldY, 0);
        g.setColor(-1);
        fieldY += lineH;
        // The body area runs from fieldY down to y 220. Rows here are smallFontHeight apart, with no
        // extra spacing.
        int remainH = 220 - fieldY;
        if (extraLines != null) {
            g.setClip(0, fieldY, MainCanvas.screenWidth, 220 - fieldY);
            int totalH = extraLines.length * GraphicsUtil.smallFontHeight;
            if (totalH <= remainH) {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    g.drawString(extraLines[idx], 10, fieldY + idx * GraphicsUtil.smallFontHeight, 0);
                }
            } else {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    g.drawString(extraLines[idx], 10, scrollPos + idx * GraphicsUtil.smallFontHeight, 0);
                }
                // After the last line passes above fieldY the body restarts at y 250.
                scrollPos--;
                if (scrollPos <= fieldY - totalH) {
                    scrollPos = 250;
                }
            }
        }
        if (currentMail.hasAttachment) {
            fieldY = 238;
            String attachLabel = "\u9644\u4ef6";
            labelW = GraphicsUtil.smallFont.stringWidth(attachLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW, GraphicsUtil.smallFontHeight);
            g.drawString(attachLabel, fieldX, fieldY, 0);
            int iconX = fieldX + labelW + 6;
            // Centres the 16px icon on the text row: smallFontHeight 20 moves it down by 2.
            int iconY = fieldY + (GraphicsUtil.smallFontHeight - 16 >> 1);
            // attachmentId 0 means no item: attachmentCount is drawn beside silverImage instead of
            // an icon and name.
            if (currentMail.attachmentId != 0) {
                // The table value must exist for this key, or the Integer cast or unboxing throws.
                // Bits 12 to 15 hold the kind (1 draws a weapon icon, anything else an equip icon)
                // and the low 12 bits the icon index; 0x1005 gives kind 1, icon 5.
                int itemData = ((Integer)BattleController.bagTables[0].get(String.valueOf(currentMail.attachmentId))).intValue();
                int itemType = itemData >> 12 & 0xF;
                g.setClip(iconX, iconY, 16, 16);
                g.drawImage(itemBoxImage, iconX, iconY, 0);
                if (itemType == 1) {
                    GraphicsUtil.drawWeaponIcon(g, iconX + 1, iconY + 1, itemData & 0xFFF);
                } else {
                    GraphicsUtil.drawEquipIcon(g, iconX + 1, iconY + 1, itemData & 0xFFF);
                }
                iconX += 20;
                String itemLabel = new StringBuffer().append(BattleController.itemNames.get(String.valueOf(currentMail.attachmentId))).append(" X ").append(String.valueOf(currentMail.attachmentCount)).toString();
                g.setColor(-1);
                g.setClip(iconX, fieldY, GraphicsUtil.smallFont.stringWidth(itemLabel), GraphicsUtil.smallFontHeight);
                g.drawString(itemLabel, iconX, fieldY, 0);
            } else {
                String silverLabel = String.valueOf(currentMail.attachmentCount);
                int silverWidth = GraphicsUtil.smallFont.stringWidth(silverLabel);
                g.setClip(iconX, iconY, silverImage.getWidth(), silverImage.getHeight());
                g.drawImage(silverImage, iconX, iconY, 0);
                iconX += silverImage.getWidth() + GraphicsUtil.charUnit;
                g.setClip(iconX, fieldY, silverWidth, GraphicsUtil.smallFontHeight);
                g.setColor(-1);
                g.drawString(silverLabel, iconX, fieldY, 0);
            }
        }
        if (currentMail.hasFee) {
            // Placed one font height below fieldY, which is 238 when an attachment row was drawn
            // and the body's top otherwise.
            fieldY += GraphicsUtil.smallFontHeight;
            String chargeLabel = "\u5bf9\u65b9\u4ed8\u8d39";
            labelW = GraphicsUtil.smallFont.stringWidth(chargeLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW, GraphicsUtil.smallFontHeight);
            g.drawString(chargeLabel, fieldX, fieldY, 0);
            g.setColor(-1);
            String costLabel = String.valueOf(currentMail.fee);
            g.setClip(fieldX + labelW, fieldY, GraphicsUtil.smallFont.stringWidth(costLabel), GraphicsUtil.smallFontHeight);
            g.drawString(costLabel, fieldX + labelW, fieldY, 0);
        }
        if (mode == 1) {
            drawItemList(g);
        }
    }

    private void drawOpenedMail(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u4e66\u4fe1\u5185\u5bb9");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        g.setFont(GraphicsUtil.smallFont);
        drawFramedBox(g, 3, 31, MainCanvas.screenWidth - 6, 260, cornerImage, 13521920, false, 0);
        g.setColor(-1);
        int fieldX = 10;
        int fieldY = 38;
        int contentIdx = 0;
        int lineH = GraphicsUtil.smallFontHeight + 3;
        String senderLabel = "\u53d1\u4fe1\u4eba";
        int labelW = GraphicsUtil.smallFont.stringWidth(senderLabel);
        g.setColor(16756480);
        g.drawString(senderLabel, fieldX, fieldY, 0);
        g.setColor(-1);
        g.drawString(currentMail.correspondent, fieldX + labelW + GraphicsUtil.charUnit, fieldY, 0);
        fieldY += lineH;
        labelW = GraphicsUtil.smallFont.stringWidth("\u6807\u9898");
        g.setColor(16756480);
        g.drawString("\u6807\u9898", fieldX, fieldY, 0);
        g.setColor(-1);
        g.drawString(currentMail.title, fieldX + labelW + GraphicsUtil.charUnit, fieldY, 0);
        fieldY += lineH;
        String contentLabel = "\u5185\u5bb9";
        labelW = GraphicsUtil.smallFont.stringWidth(contentLabel);
        g.setColor(16756480);
        g.drawString(contentLabel, fieldX, fieldY, 0);
        g.setColor(-1);
        fieldY += lineH;
        // The body area is one font height shorter than in a new mail, leaving room for the
        // time row at 238 - smallFontHeight.
        int remainH = 220 - fieldY - GraphicsUtil.smallFontHeight;
        if (extraLines != null) {
            g.setClip(0, fieldY, MainCanvas.screenWidth, 220 - fieldY - GraphicsUtil.smallFontHeight);
            int totalH = extraLines.length * GraphicsUtil.smallFontHeight;
            if (totalH <= remainH) {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    g.drawString(extraLines[idx], 10, fieldY + idx * GraphicsUtil.smallFontHeight, 0);
                }
            } else {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    g.drawString(extraLines[idx], 10, scrollPos + idx * GraphicsUtil.smallFontHeight, 0);
                }
                // Restarts at y 230 once the last line has passed above fieldY.
                scrollPos--;
                if (scrollPos <= fieldY - totalH) {
                    scrollPos = 230;
                }
            }
        }
        if (currentMail.time != null) {
            fieldY = 238 - GraphicsUtil.smallFontHeight;
            String timeLabel = "\u65f6\u95f4";
            labelW = GraphicsUtil.smallFont.stringWidth(timeLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW + GraphicsUtil.smallFont.stringWidth(currentMail.time), GraphicsUtil.smallFontHeight);
            g.drawString(timeLabel, fieldX, fieldY, 0);
            g.setColor(-1);
            g.drawString(currentMail.time, fieldX + labelW, fieldY, 0);
        }
        if (currentMail.hasAttachment) {
            fieldY = 238;
            String attachLabel = "\u53ef\u63d0\u53d6\u9644\u4ef6";
            labelW = GraphicsUtil.smallFont.stringWidth(attachLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW, GraphicsUtil.smallFontHeight);
            g.drawString(attachLabel, fieldX, fieldY, 0);
            int iconX = fieldX + labelW + 6;
            int iconY = fieldY + (GraphicsUtil.smallFontHeight - 16 >> 1);
            if (currentMail.attachmentId != 0) {
                g.setClip(iconX, iconY, 16, 16);
                g.drawImage(itemBoxImage, iconX, iconY, 0);
                // An opened mail takes kind and icon index from attachmentKind and attachmentIcon
                // rather than from the bag table.
                if (currentMail.attachmentKind == 1) {
                    GraphicsUtil.drawWeaponIcon(g, iconX + 1, iconY + 1, currentMail.attachmentIcon);
                } else {
                    GraphicsUtil.drawEquipIcon(g, iconX + 1, iconY + 1, currentMail.attachmentIcon);
                }
                iconX += 20;
                String itemLabel = new StringBuffer().append(BattleController.itemNames.get(String.valueOf(currentMail.attachmentId))).append(" X ").append(String.valueOf(currentMail.attachmentCount)).toString();
                g.setColor(-1);
                g.setClip(iconX, fieldY, GraphicsUtil.smallFont.stringWidth(itemLabel), GraphicsUtil.smallFontHeight);
                g.drawString(itemLabel, iconX, fieldY, 0);
            } else {
                String silverLabel = String.valueOf(currentMail.attachmentCount);
                int silverWidth = GraphicsUtil.smallFont.stringWidth(silverLabel);
                g.setClip(iconX, iconY, silverImage.getWidth(), silverImage.getHeight());
                g.drawImage(silverImage, iconX, iconY, 0);
                iconX += silverImage.getWidth() + GraphicsUtil.charUnit;
                g.setClip(iconX, fieldY, silverWidth, GraphicsUtil.smallFontHeight);
                g.setColor(-1);
                g.drawString(silverLabel, iconX, fieldY, 0);
            }
        }
        if (currentMail.hasFee) {
            fieldY += GraphicsUtil.smallFontHeight;
            String chargeLabel = "\u9700\u8981\u6536\u8d39";
            labelW = GraphicsUtil.smallFont.stringWidth(chargeLabel);
            g.setColor(16756480);
            g.setClip(fieldX, fieldY, labelW, GraphicsUtil.smallFontHeight);
            g.drawString(chargeLabel, fieldX, fieldY, 0);
            g.setClip(fieldX + labelW, fieldY + 2, silverImage.getWidth(), silverImage.getHeight());
            g.drawImage(silverImage, fieldX + labelW + 2, fieldY + 4, 0);
            g.setColor(-1);
            String costLabel = String.valueOf(currentMail.fee);
            g.setClip(fieldX + labelW + 16, fieldY, GraphicsUtil.smallFont.stringWidth(costLabel), GraphicsUtil.smallFontHeight);
            g.drawString(costLabel, fieldX + labelW + 16, fieldY, 0);
        }
        if (mode == 1) {
            drawItemList(g);
        }
    }

    private void drawInsertItem(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawTitle(g, "\u63d2\u5165\u7269\u54c1");
        fillBackground(g, 1);
        drawButton(g, true, 0);
        drawButton(g, false, 1);
        // These use detailY from the previous call; it is set to 40 below, so from the second
        // frame on the box starts at y 36.
        g.setClip(0, detailY - 2, MainCanvas.screenWidth, 110);
        drawFramedBox(g, 3, detailY - 4, MainCanvas.screenWidth - 6, 110, cornerImage, 13521920, false, 0);
        detailX = 22;
        detailY = 40;
        // The item grid is painted only while selection[0] is 0.
        if (selection[0] == 0) {
            paintItemGrid(g, detailX, detailY, true, 4, 243);
        }
        drawFramedBox(g, 3, 236, MainCanvas.screenWidth - 6, 55, cornerImage, 13521920, false, 0);
        // Description text is shown only in modes other than 0 and 1; its clip starts one font
        // height below y 243.
        if (mode != 0 && mode != 1 && extraLines != null) {
            g.setClip(0, 243 + GraphicsUtil.smallFontHeight, MainCanvas.screenWidth, 42 - GraphicsUtil.smallFontHeight);
            g.setFont(GraphicsUtil.smallFont);
            g.setColor(-1);
            int totalH = extraLines.length * GraphicsUtil.smallFontHeight;
            if (totalH <= 42 - GraphicsUtil.smallFontHeight) {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    GraphicsUtil.drawFormattedString(g, -1, extraLines[idx], 10, 260 + idx * GraphicsUtil.smallFontHeight);
                }
            } else {
                for (int idx = 0; idx < extraLines.length; idx++) {
                    GraphicsUtil.drawFormattedString(g, -1, extraLines[idx], 10, scrollPos + idx * GraphicsUtil.smallFontHeight);
                }
                // Scrolls up one pixel per frame and restarts at y 279, near the bottom of the
                // lower box.
                scrollPos--;
                if (scrollPos <= 243 + GraphicsUtil.smallFontHeight - totalH) {
                    scrollPos = 279;
                }
            }
        }
    }

  /*
   * Draws the trade, repair and update screens. The images and selections are static, so every
   * instance shares them.
   */
		
	private void drawTradeScreen(Graphics g) {
		int y;
		g.setColor(0);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// Title
		drawTitle(g, "\u4ea4 \u6613");

		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g, false, 1);

		int sx, sy, ex, ey;
		String itemDescription = null;
		int x = 4, selfX = 20, partInset = 20, y1 = 30, y2 = 205;
		ex = selfX + 220;
		ey = y1 + GraphicsUtil.smallFontHeight;
		g.setClip(selfX, y1, ex - selfX, ey - y1);
		g.setColor(0xffffff);
		g.setFont(GraphicsUtil.smallFont);
		g.drawString(BattleController.player.name, selfX, y1, 0);
		if (tradePartnerName != null) {
			// The clip set above still spans x 20 to 240, so this title shows only inside that
			// band.
			g.drawString(tradePartnerName, selfX + (MainCanvas.screenWidth >> 1), y1, 0);			
		}
		y1 = 55;

		Node tmp = null;
		Node selfNode = null;
		Node partNode = null;

		int row, col;
		// Draw current selected self items
		selfNode = ownTradeItems.head;
		// A 2x3 grid of 16px cells on a 20px by 21px pitch, so at most six list nodes are drawn.
		// Cell index row*3+col is matched against selection[0]; cell (1,2) is index 5.
		for (row = 0; row < 2; row++) {
			for (col = 0; col < 3; col++) {
				sx = selfX + 20 * col;
				sy = y1 + 21 * row;
				g.setClip(sx, sy, 0x10, 0x10);
				g.drawImage(itemBoxImage, sx, sy, 0);
				if (selfNode != null) {
					tmp = selfNode;
					ItemEntry item = (ItemEntry) tmp.value;
					if (item.kind == 1) {
						GraphicsUtil.drawWeaponIcon(g, sx + 1, sy + 1, item.iconId);
					} else {
						GraphicsUtil.drawEquipIcon(g, sx + 1, sy + 1, item.iconId);
					}
					selfNode = tmp.next;
					// The own-item name and description show only in mode 0, or in mode 1 with
					// subMode 0.
					if (mode == 0 || (mode == 1 && subMode == 0)) {
						if (selection[0] == row * 3 + col) {
							// 绘制物品简介
							String itemName = "\u3010" + item.title + "\u3011"; 

							ex = x + 240;
							ey = y2 + GraphicsUtil.smallFontHeight;
							g.setClip(x, y2, ex - x, ey - y2);
							g.setColor(0xffffff);
							g.drawString(itemName, x, y2, 0);
							if (item.description != null) {
								itemDescription = item.description;
							} else {
								// Falls back to descriptionTable keyed by item.itemKey; partner items
								// use item.description only.
								itemDescription = (String) BattleController.descriptionTable.get(item.itemKey);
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
		sx = selfX;
		sy = 105;
		g.setClip(sx, sy, 0x11, 0x11);
		g.setColor(0xce5400);
		g.drawRect(sx, sy, 0x10, 0x10);
		if (selfLocked) {
			g.drawImage(tickImage, sx, sy + 2, 0);
			g.setColor(0xffff00);
			// Frame 0x3f (63) wide is 3px margin plus three 20px columns; 44 tall covers two 21px
			// rows plus margin.
			g.setClip(sx - 3, y1 - 3, 0x3f, 44);
			g.drawRect(sx - 3, y1 - 3, 0x3f - 1, 44 - 1);
		}
		// Clip is two character units wide, enough for the two-character label.
		g.setClip(sx + 20, sy - 1, GraphicsUtil.charUnit << 1, GraphicsUtil.smallFontHeight);
		g.setColor(0xffffff);
		g.drawString("锁定", sx + 20, sy - 1, 0);

		// Draw current trade items of partner
		int partX = (MainCanvas.screenWidth >> 1) + partInset;

		partNode = partnerTradeItems.head;
		for (row = 0; row < 2; row++) {
			for (col = 0; col < 3; col++) {
				sx = partX + 20 * col;
				sy = y1 + 21 * row;				
				g.setClip(sx, sy, 0x10, 0x10);
				g.drawImage(itemBoxImage, sx, sy, 0);
				if (partNode != null) {
					tmp = partNode;
					ItemEntry item = (ItemEntry) tmp.value;
					if (item.kind == 1) {
						GraphicsUtil.drawWeaponIcon(g, sx + 1, sy + 1, item.iconId);
					} else {
						GraphicsUtil.drawEquipIcon(g, sx + 1, sy + 1, item.iconId);
					}
					partNode = tmp.next;
					if (mode == 3) {
						if (partnerItemCursor == row * 3 + col) {
							// 绘制物品简介
							String itemName = "\u3010" + item.title + "\u3011";

							ex = x + 240;
							ey = y2 + GraphicsUtil.smallFontHeight;
							g.setClip(x, y2, ex - x, ey - y2);
							g.setColor(0xffffff);
							g.drawString(itemName, x, y2, 0);
							itemDescription = item.description;
						}
					}
				}
				// 绘制当前选中格子
				if (mode == 3) {
					if (partnerItemCursor == row * 3 + col) {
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
		if (partnerLocked) {
			g.drawImage(tickImage, sx, sy + 2, 0);
			g.setColor(0xffff00);
			g.setClip(sx - 3, y1 - 3, 0x3f, 44);
			g.drawRect(sx - 3, y1 - 3, 0x3f - 1, 44 - 1);
		}
		g.setClip(sx + 20, sy - 1, GraphicsUtil.charUnit << 1, GraphicsUtil.smallFontHeight);
		g.setColor(0xffffff);
		g.drawString("锁定", sx + 20, sy - 1, 0);
		
		// All items
		sx = 22;
		y = 135;		
		if (mode == 2) {
			// In mode 2 the grid's sub label supplies the description, replacing any chosen above.
			paintItemGrid(g, sx, y, true, x, y2);
			itemDescription = (String) BattleController.descriptionTable.get(getSubLabel());
		} else {
			paintItemGrid(g, sx, y, false, 0, 0);
		}
		// Item Description	
		if (itemDescription != null) {
			g.setColor(0xffffff);
			// Description starts one font height plus 4px below the item name row at y2.
			y2 += GraphicsUtil.smallFontHeight + 4;
			y1 = y2;
			ey = 290 - y1;
			int width = 220;
			int lineH = GraphicsUtil.smallFontHeight + 3;

			g.setClip(10, y1, width, ey);
			String[] strs = GraphicsUtil.wrapText(itemDescription, width);
			// Text that fits in the 290 - y1 band is drawn in place. Otherwise the lines start at
			// scrollPos, a y that drops by one per paint; when it reaches y1 minus the total text
			// height it restarts at 290.
			if (strs.length * lineH <= ey) {
				for (int i = 0; i < strs.length; i++) {
					g.drawString(strs[i], 10, y1 + lineH * i, 0);
				}
			} else {
				// Scrolling text
				for (int i = 0; i < strs.length; i++) {
					g.drawString(strs[i], 10, lineH * i + scrollPos, 0);
				}
				// scrollPos is an instance field, so the scroll advances once per repaint and
				// survives between frames.
				if (scrollPos > y1 - strs.length * lineH) {
					scrollPos--;
				} else {
					scrollPos = 290;
				}
			}
		}
		if (mode == 1) {
			drawItemList(g);
		}
		if (cancelPending) {
			MainCanvas.drawDialog(g, 4);
		}
	}

	private void drawRepairScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// Title
		drawTitle(g, "\u4fee \u7406");

		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g, false, 1);

		int row, col, sx, sy;
		String itemDescription = null;

		g.setFont(GraphicsUtil.smallFont);
		drawFramedBox(g, 3, 35, MainCanvas.screenWidth - 6, 68, cornerImage, 0xce5400, false, 0);
		// Item cell backgrounds
		for (row = 0; row < 3; row++) {
			for (col = 0; col < 10; col++) {
				sx = 22 + 20 * col;
				sy = 35 + 5 + 21 * row;
				g.setClip(sx, sy, 0x10, 0x10);
				g.drawImage(itemBoxImage, sx, sy, 0);
			}
		}

		drawFramedBox(g, 3, 120, MainCanvas.screenWidth - 6, 100, cornerImage, 0xce5400, false, 0);

		// Draw the listed items
		if (BattleController.repairList != null && BattleController.repairList.size > 0) {
			Node tmp = BattleController.repairList.head;
			ItemEntry item;
			int i = 0;
			while (tmp != null) {
				item = (ItemEntry) tmp.value;
				// Index i goes to column i % 10 and row i / 10; i = 13 gives x 82, y 61. Nothing
				// caps i at 30, so a 31st item lands at y 103.
				sx = 22 + i % 10 * 20;
				sy = 35 + 5 + i / 10 * 21;
				// Here kind 3 selects the weapon icon, while the trade screen uses kind 1.
				if (item.kind == 3) {
					GraphicsUtil.drawWeaponIcon(g, sx + 1, sy + 1, item.iconId);
				} else {
					GraphicsUtil.drawEquipIcon(g, sx + 1, sy + 1, item.iconId);
				}
				tmp = tmp.next;
				
				// Item description
				if (selection[0] == i) {
					g.setColor(0x00ff00);
					g.setClip(sx, sy, 0x10, 0x10);
					g.drawRect(sx, sy, 0x10 - 1, 0x10 - 1);

					g.setClip(3, 120, MainCanvas.screenWidth - 6, 100);
					g.setColor(0xffffff);
					itemDescription = item.title + "   耐久："
							+ item.durability + "/" + item.maxDurability;
					g.drawString(itemDescription, 20, 140, 0);
					g.drawString("修理价格: " + item.repairPrice, 20, 145 + GraphicsUtil.smallFontHeight, 0);
				}
				i++;				
			}			
		}	
		
		sx = 32;
		sy = 250;
		// silverImage and goldImage start null and must be loaded before this screen paints.
		g.setClip(sx, sy + 2, silverImage.getWidth(), silverImage.getHeight());
		g.drawImage(silverImage, sx, sy + 2, 0);
		g.setClip(sx + 115, sy, goldImage.getWidth(), goldImage.getHeight());
		g.drawImage(goldImage, sx + 115, sy, 0);

		GraphicsUtil.drawNumber(g, BattleController.silver, sx + silverImage.getWidth() + 4, sy + 1, 2);
		GraphicsUtil.drawNumber(g, BattleController.gold, sx + 115 + 4 + goldImage.getWidth(), sy + 1, 2);

		if (mode == 1) {
			MainCanvas.drawDialog(g, 5);
		}
	}

	protected void drawUpdateScreen(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// Title
		drawTitle(g, "\u5ba2 \u6237 \u7aef \u66f4 \u65b0");		
		fillBackground(g, 1);
		drawButton(g, true, 0);
		drawButton(g, false, 1);

		int x, y;
		String firstLine = "有新版本客户端。";
		String secondLine = "请按确认键更新。";

		// Both lines share firstLine's x, so secondLine is left-aligned with it rather than centred on its
		// own width.
		x = (MainCanvas.screenWidth - GraphicsUtil.largeFont.stringWidth(firstLine)) >> 1; 
		// Centres two lines, each largeFontHeight + 5 tall, vertically on screen.
		y = (MainCanvas.screenHeight - ((GraphicsUtil.largeFontHeight + 5) << 1)) >> 1; 
		g.setFont(GraphicsUtil.largeFont);
		g.setColor(0xffffff);
		g.setClip(0, y, MainCanvas.screenWidth, (GraphicsUtil.largeFontHeight + 5) << 1);
		g.drawString(firstLine, x, y, 0);
		g.drawString(secondLine, x, y + GraphicsUtil.largeFontHeight + 5, 0);
	}	
}
