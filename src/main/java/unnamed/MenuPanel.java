package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Most state here is static and shared across instances. Only the fields without static belong to
 * one panel.
 */
public class MenuPanel
{
  protected static Sprite[] menus = new Sprite[3];
  protected static Image[] tabIcons = new Image[3];
  protected static int[] menuIndexes = new int[3];
  protected static int[] slotIds = new int[3];
  protected static String[] itemLabels = new String[3];
  protected static int currentTab;
  protected static Vector itemList = new Vector();
  protected static Image figureImage = null;
  protected static Image equipmentBoxImage = null;
  protected static Image highlightImage = null;
  protected static Image addMinusImage = null;
  protected static Image arrowImage = null;
  /**
   * Loaded once at class initialization, before any instance exists. The null fields are left for
   * other code to fill.
   */
  protected static Image arrowImage2 = GraphicsUtil.loadImage("/arrow_new.png");
  private static Image worldFrameImage = GraphicsUtil.loadImage("/worldSelectFrame.png");
  private static Image cachedImage = null;
  protected static Image titleBarImage = GraphicsUtil.loadImage("/title_bar_new.png");
  protected static Image cornerImage = GraphicsUtil.loadImage("/corner_new1.png");
  protected static Image cornerAltImage = GraphicsUtil.loadImage("/corner_new2.png");
  protected static Image cornerFrame2Orange = GraphicsUtil.loadImage("/corner_new2_orange.png");
  protected static Image cornerDarkImage = GraphicsUtil.loadImage("/corner_new3.png");
  protected static Image messageCornerImage = GraphicsUtil.loadImage("/corner_new3_message.png");
  protected static Image backImage = null;
  protected static Image frameImage = GraphicsUtil.loadImage("/frame_2.png");
  protected static Image buttonImage = GraphicsUtil.loadImage("/button_new.png");
  private static Image bagImage = GraphicsUtil.loadImage("/bag.png");
  static Image avatarRight = null;
  static Image avatarLeft = null;
  private static Image skkImage = GraphicsUtil.loadImage("/skk.png");
  protected static Image tickImage = GraphicsUtil.loadImage("/tick.png");
  protected static Image badgeImage = null;
  protected static Image guideCornerImage = GraphicsUtil.loadImage("/corner_new_guide.png");
  protected static Image arrowImage3 = null;
  protected static int[] itemCodes = new int[4];
  protected static String[] labels;
  protected static boolean hasPending;
  protected static boolean paused;
  protected static boolean comboEnabled;
  private boolean[] flags = new boolean[5];
  private byte alignment;
  private byte aiLevel;
  private byte pageIndex;
  
  private boolean pkEnabled;
  private byte direction;
  private byte playerCount;
  private static int cameraX;
  private static int cameraY;
  private static int contentX;
  private static int contentY;
  private static int listX;
  private static int listY;
  private static int lineHeight;
  private int[] itemIds;
  private int[] indexValues;
  private String[] titles;
  private String[] descriptionLines;
  private int scrollOffset;
  private String[] armorNames;
  private String[] buttonLabels;
  private String[] messageLines;
  protected String[] keys;
  protected static int[] selection = new int[3];
  protected static byte selectedSlot;
  private int[] pageStart = new int[3];
  protected static Image headerImage;
  protected static boolean compactMode;
  protected static String playerName;
  private int visibleRows;
  protected int commandType;
  protected byte cursorIndex;
  
  protected static boolean isListMode;
  protected static boolean refreshNeeded;
  protected static boolean dirty;
  private static int scrollOffset2;
  protected int mode;
  protected int subMode;
  /**
   * Starts at -1, which is outside every array index.
   */
  protected static int selectedIndex = -1;
  protected static boolean dirty2;
  protected static boolean pendingDrop;
  protected static int padding = 3;
  protected static int padding2 = 5;
  /**
   * Static initializers run in textual order. These four read images loaded above, and moving them
   * before those loads would read null.
   */
  protected static int titleHeight = titleBarImage.getHeight();
  /**
   * Uses half the button image height.
   */
  protected static int bottomBarHeight = buttonImage.getHeight() >> 1;
  protected static int buttonWidth = buttonImage.getWidth();
  protected static int bagHeight = bagImage.getHeight();
  protected static int rowHeight = 25;
  protected static int step = 1;
  protected static int columns = 3;
  
  protected short coins;
  protected boolean canOpenMenu;
  protected static byte maxVisibleRows;
  protected static byte marginBottom;
  protected static byte marginLeft;
  protected static byte bottomRowMargin;
  protected byte spacing = 5;
  protected byte cellSize = 5;
  protected byte cursorRow;
  protected byte columnCount;
  protected byte gridX;
  protected byte gridY;
  protected String message = null;
  protected String[] lines = null;
  protected static Queue nameSource = new Queue();
  
  protected static Queue dialogPanel = new Queue();
  
  protected static Queue dataBlock = new Queue();
  protected static String selectedName;
  protected static String subtitleText;
  protected static Mail currentMail;
  private static int cellSize2 = 14;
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
  private int anchorX;
  private int anchorY;
  private int anchorIndex;
  int basePoints;
  
  protected short[] damage = new short[4];
  private short combo = 0;
  private short scrollPos;
  private String[] extraLines = null;
  
  protected boolean showOverlay;
  protected static short idleTimer;
  protected String[] choices;
  protected boolean confirmed;
  protected static String[] hintKeys = new String[4];
  protected static String[] hintValues = new String[4];
  protected static int[] equipCodes = new int[4];
  
  protected String givenName;
  protected String guideText = "新手指导对于一个新人玩家来说非常有用，您确定不再需要新手指导了吗？一旦点击“关闭”后，从此不再弹出对话框进行新手相关指导。";
  protected short guideStep;
  protected String guideTitle;
  boolean hasGuide = false;
  boolean hasNotice = false;
  boolean busy = false;
  String dialogTitle = null;
  String dialogText = null;
  Queue activePanel = null;
  Queue nextPanel = null;
  byte activeTab = 0;

  public MenuPanel()
  {
    // These are static fields, so every new instance rewrites the layout metrics shared by all
    // panels.
    try
    {
      // derive layout metrics from the font height and screen size
      lineHeight = GraphicsUtil.fontHeight;
      // Byte cast truncates the row count. Example: height 320, bottom bar 20, title 30, padding 5
      // and line 16 give (320-20-30-15-48)/16 = 207/16 = 12. A zero font height throws here and
      // lands in the empty catch.
      maxVisibleRows = (byte) ((Screen.height - bottomBarHeight - titleHeight - padding2 * 3 - lineHeight * 3) / lineHeight);
      // For a non-negative width this is width / 16, so 240 gives 15.
      bottomRowMargin = (byte) (Screen.width >> 4);
      // Subtraction binds tighter than the shift, so this is (height - 50) >> 4. For example, 320
      // gives 270 >> 4 = 16.
      marginLeft = (byte) (Screen.height - 50 >> 4);
    }
    catch (Exception e1) {}
    initialize();
  }

}
