package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fenmeRio.FenmeRio;

/**
 * Static holder for map, battle and menu state; every member is static and the private constructor
 * keeps it from being instantiated.
 */
public final class BattleController {
    static boolean loadComplete;
    static Vector effectList = new Vector();
    static int screenWidth = 240;
    static int screenHeight = 295;
    static int objectYOffset = 120;
    static boolean menuVisible;
    static Hashtable menuTable = new Hashtable<>(6);
    static short menuIndex;
    static short menuTop;
    static boolean menuEnabled = true;
    static String[] messageQueue;
    static Vector eventQueue = new Vector();
    static String[] labels;
    static String[] mainMenuItems;
    static String[] subMenuItems;
    static String[] helpTexts;
    static boolean isLoading;
    static int[] minValues = {32767, 32767, 32767, 32767};
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    /**
     * Holds a cursor row in dialogs, but packed 4-bit event options while screen 18 runs.
     */
    static int cursorX;
    static int cursorY;
    static int selectedIndex;
    static short pageCount = 1;
    static short pageSize = 10;
    static String statusText = "";
    static short scrollOffset;
    static short listTop;
    static short listHeight;
    static int marginLeft = 10;
    static int marginTop = 10;
    static int marginRight = 10;
    static int frameTick;
    static int statPoints;
    static byte fpsTarget = 30;
    /**
     * Indexed by key digit 0..8. See the target handling in state 1.
     * Entries use the same codes as targetCode, with 0 for an empty entry. assignSlotOrder fills
     * them from the highest index down.
     */
    static byte[] keyTargets = new byte[9];
    static Image pressImage = null;
    static byte screenMode;
    static boolean isConfirming;
    static boolean isPaused;
    static String hintText;
    static byte lineHeight = 32;
    static int messagePos;
    static int attackRecoveryTime = 1000;
    static int displayDuration = 1000;
    static boolean isWaiting;
    static Combatant currentCombatant;             // Currently selected target
    static Hashtable resultCache = new Hashtable<>(11);
    /** 快捷槽，[0]=图标 [1]=索引 [2]=0 为动作、否则为技能 [3]=冷却开始时间 */
    // skillSlots[i][1] = skill ID or item template ID
    // skillSlots[i][2] = type: 0=skill, 1=item
    // skillSlots[i][3] = last use time (ms); 2 = ready
    /**
     * Each row is one shortcut slot. [0] is the id or index, and 0 counts as empty. [1] is the
     * lookup value. [2] is the type: 0 for a skillIds index, 1 for a bag key. [3] is the status: 0
     * when cleared, 1 when pending, 2 once refreshBindings has taken it.
     */
    /**
     * Each row is one skill slot. Column 1 holds the skill index into skillFlags, skillRange and
     * skillReady, and columns 2 and 3 gate the range check in updateSkillsInRange.
     */
    static int[][] skillSlots = new int[10][4];
    static byte[] skillType = new byte[10];
    static short[] skillIds = new short[10];
    /**
     * Bit 1 marks an unlocked skill, bits 2 to 8 hold its place in the skill panel, and bits 9 and up its skill number. For
     * example, 0x234 gives position 13, skill number 1, and the skill locked.
     */
    static short[] skillFlags = new short[10];
    static String[] skillNames = new String[10];
    static byte[] skillLevels = new byte[10];
    static short[] skillCosts = new short[10];
    /**
     * This array has 11 entries while the other skill arrays have 10.
     */
    /** 各动作的冷却时长 */
    /**
     * Indexed by skill ID, not by slot.
     */
    static int[] skillCooldownMs = new int[11];
    static short[] skillTimers = new short[11];
    static short[] skillRange = new short[10];
    static short[] skillChantTimes = new short[11];
    static byte[] skillTargets = new byte[10];
    static byte[] skillAreas = new byte[10];
    static byte[] skillEffects = new byte[10];
    /** 动作是否可用 */
    static boolean[] skillReady = new boolean[10];
    static byte selectedSkill = -1;
    static Hashtable[] tipTables;
    static Hashtable cacheC;
    static Hashtable[] bagTables;
    static Hashtable itemNames;
    static Hashtable descriptionTable;
    static Hashtable regionCache;
    /** 技能冷却表，key 为技能索引 */
    static Hashtable cooldownTable;
    static short[] activeStates;
    static short[] equippedIds;
    static Hashtable itemCache = new Hashtable();
    static int itemCount;
    static boolean taskHelpStale;
    static short hintDisplayTime = 10;
    static short hintScroll = 10;
    static String[] roleNames;
    static String[] attrNames;
    static byte[] tileTypes;
    static byte[] tileFlags;
    static Hashtable questFlags = new Hashtable(8);
    static Hashtable roomMap = new Hashtable();
    static Hashtable questTexts = new Hashtable(10);
    static Hashtable dialogTable = new Hashtable<>(10);
    static Hashtable roomData = new Hashtable<>(10);
    static Hashtable resourceIndex = new Hashtable<>(16);
    static String[] leftLabels = new String[10];
    static String[] rightLabels = new String[10];
    private static int selectedOption;
    static boolean isPaging;
    static String[] pageTexts;
    static boolean isRepaint;
    public static boolean needsRefresh = true;
    static boolean needPaint = true;
    /**
     * Loaded while the class initializes, on its first use, as are the loading images further
     * down.
     */
    static Image handImage = GraphicsUtil.loadImage("/hand_new.png");
    static Image hpBarImage = null;
    static Image badgeImage;
    static Image lockImage = null;
    static Image iconFrameImage = null;
    static Image emptySlotIcon = null;
    static Image hpMpBarImage = null;
    static Image teammateHpBarImage = null;
    static Image teammateClassImage = null;
    static Image expIndicatorImage = null;
    static Image statusBarImage = null;
    static Image missionSignImage = null;
    static Image prevImage = null;
    static Image trackImage = null;
    static Image baseImage = null;
    static Image mailStatusImage = null;
    static byte menuState = -1;
    static boolean showHelp = true;
    static String[] targetNames;
    static short[] targetRoomIds;
    static short[] targetX;
    static short[] targetY;
    static String selectedName;
    static String[] choiceOptions;
    static boolean nearDoor;
    static byte pageCursor;
    static byte pageLines = 4;
    static short selectedItem;
    protected static boolean ignoreInput = true;
    static byte mapMode = 0;
    static byte mapSubMode = 0;
    static byte defaultMode = 1;
    static int loadTimer;
    static int lastActionTime;
    static boolean attackPending;          // Basic attack is repeated on keys without their own action
    static int selectedActor = -1;
    public static boolean loadMonitor = true;
    static byte chargeLevel = 32;
    static short viewWidth;
    static int mapLimit;
    static String mapName;
    static String currentRoom;
    static String lastMapName;
    static boolean enteringGame;
    static String[] debugLabels;
    static int[] tileOrder;
    static int[] tileIds;
    static int[] dataRecord = new int[30];
    static int boundLeft;
    static int boundTop;
    static int boundRight;
    static int boundBottom;
    static int stepCount;
    public static byte loadPhase;
    static byte regionId;
    static byte raceId = 0;
    static Fighter player;
    static short startX;
    static short startY;
    /**
     * This is the monster count used by the scans, which read monsters[0..creatureCount).
     */
    static byte creatureCount = 0;
    static byte npcCount = 0;
    static byte monsterCount = 0;
    /**
     * Actor scans run over this many slots, so actors needs at least 9 entries.
     */
    static byte actorCount = 9;
    /**
     * 21 or more means the red border is not flashing.
     */
    static byte damageFlashTick = 21;
    /**
     * Copied from actorCount once, at class initialisation. Later changes to actorCount do not
     * carry over.
     */
    /**
     * Static initializers run in textual order, so actorCount must stay declared above this line,
     * or this reads 0.
     */
    static byte slotCount = BattleController.actorCount;
    static boolean actorsLocked = true;
    static Fighter[] actors;
    static Creature[] monsters;
    static Sprite[] sprites;
    static Unit[] npcUnits;
    static boolean[] actorVisible;
    static boolean autoFightEnabled;
    static String[] menuTitles;
    static String[] memberNames;
    static String[] eventNames;
    static String[] listKeys;
    static String[] dialogTitles;
    static String[] keyList;
    static byte teamId = -1;
    static boolean showLabels = true;
    static boolean shaking;
    static byte optionCount;
    static MenuPanel dialog;
    static boolean shakeStarted;
    static int cycleStart;
    static int cycleEnd;
    static byte menuAlpha = 0;
    static boolean upPressed;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    static String floorText;
    static String[] messageLines;
    static String[] messageText;
    static String[] debugInfo;
    static String[] debugTexts;
    static String[] optionKeys = new String[10];
    static String[] optionTexts = new String[10];
    static String pendingSkillName;
    /** 公共冷却的开始时间 */
    static int lastUseTime;              // Time of the last attack, skill or item use (ms)
    static Random rng = new Random();
    static MapCell[] objectSprites;
    static Image backdrop;
    static int backdropWidth;
    static int backdropHeight;
    static int mapWidth;
    static int mapHeight;
    static int tileWidth;
    static int tileHeight;
    static int flagCount;
    static int imageId;
    static int sectionKind;
    static int spriteCount;
    static int pointCount;
    static int[] mapObjects;
    static short[] spriteIds;
    static int[] mapObjectTypes;
    static Image[] spriteImages;
    static int listCount;
    static int[] foregroundIds;
    static int[] backgroundIds;
    static byte sortAscending = 1;
    static byte sortDescending = 2;
    static byte alignLeft = 0;
    static byte alignCenter = 1;
    static byte alignRight = 2;
    static byte alignFill = 3;
    static byte sideSelf = 1;
    static byte sideEnemy = 2;
    static byte rankLow = 1;
    static byte rankMiddle = 2;
    static byte rankHigh = 3;
    static byte actionMove = 11;
    static byte actionAttack = 12;
    static byte actionSkill = 13;
	// 加载图像资源
    static Image loadingFrame1 = GraphicsUtil.loadImage("/loading1.png");
    static Image loadingFrame2 = GraphicsUtil.loadImage("/loading2.png");
    static Image loadingBox = GraphicsUtil.loadImage("/loading3.png");
    static Image progressBar = GraphicsUtil.loadImage("/loading4.png");
    /**
     * Capacity comes from actorCount as it is at class init (9 + 1 = 10). A Vector grows on
     * demand, so later counts still fit.
     */
    static Vector drawList = new Vector<>(BattleController.actorCount + 1);
    static String userName;
    static boolean isLogin;
    static Image targetLockImage = null;
    static boolean autoLogin;
    static String handshakeString;
    static String hostName;
    static String serverTimeStr;
    static int selectedRow;
    static int selectedColumn;
    static String[] listLabels;
    static short[] rowIndexes;
    static byte[] memberClasses;
    static byte[] hourlyTaskIds;
    static String[] buttonLabels;
    static boolean showMainFlag;
    static boolean mapReady;
    static boolean isPicture;
    static boolean isSendInput;
    static boolean isEnsureRendered;
    static boolean showStatus = true;
    static boolean fixKey;
    static Sprite locationSprite;
    static boolean clientMode;
    static Sprite selectionSprite;
    static Sprite upgradeSprite;
    static Sprite cursorSprite;
    static byte errorColor;
    static byte optionColor;
	static byte scrollStep = 4;
    static Hashtable roomInfoTable = new Hashtable<>();
    static Hashtable mapTileCache = new Hashtable<>();
    static String inputText = "";
    static String[] pageLabels;
    static String[] skillDetails = new String[10];
    static String alertMessage = null;
    static byte layerCount = 2;
    static byte mapOrientation;
    static byte mapLevel;
    static byte tileSize = 16;
    static byte mapInfoType;
    /**
     * layerCount must be initialized above this line for the outer length to be 2.
     */
    static short[][][] mapLayers = new short[BattleController.layerCount][][];
    static Image mapSource1 = null;
    static byte mapSource1Tiles;
    static Image mapSource2 = null;
    static byte mapSource2Tiles;
    static byte regionState;
    static StringBuffer textBuffer = new StringBuffer(16);
    static StringBuffer numberBuffer = new StringBuffer(16);
    static boolean pendingSwap = false;
    static boolean isSelecting;
    static boolean isScrolling;
    static int mapYScroll = 0;
    static int mapXScroll = 0;
    protected static boolean needsLayout = true;
    static String[] tipTexts = null;

    // Read or written by GameMessageHandler, MainCanvas, MainMenuCanvas, MenuPanel, Fighter, Creature
    // and Unit, under these names.
    static short accuracy;
    static short dodge;
    static short critical;
    static short energyBar;
    static byte actionPoints;
    static byte combatMode;
    static byte elementType;
    static int expCurrent;
    static int expRemain;
    static int skillPoints;
    static int bodyStat;
    static int skillStat;
    static byte giftAcceptMode;
    static byte teamInviteMode;
    static boolean avatarChanged;
    static boolean musicChanged;
    static boolean simpleMode;
    static boolean tradeOpen;
    static boolean timerActive;
    static int timerValue;
    static String currentRegion;
    static byte mapLayer;
    static byte bagCapacity;
    static byte maxEntityCount;
    static String[] bagNames;
    static int[] buffIds;
    static String[] rankList;
    static String[] heroStats;
    static String[] noticeLines;
    static boolean noticeVisible;
    static int optionIndex;
    static int[] targetMarks;
    static byte[] pageData = new byte[10];
    static byte[] skillUpgradeCosts = new byte[10];
    static short[] equipCodes = new short[10];
    static Hashtable pendingTexts = new Hashtable();
    static Hashtable spawnPoints = new Hashtable();
    // Quest reward (screen 19)
    static String taskTitle;
    static boolean hasItemReward;
    static int rewardExp;
    static int rewardSilver;
    static String[] rewardItemNames;
    static String[] rewardItemDescriptions;
    static short[] rewardItemIcons;
    static byte[] rewardItemKinds;
    static byte[] rewardItemCounts;
    // Role-creation codes sendLogin sends: the gender's id base (Fighter's id bands, +100 female),
    // the school's class (MenuPanel.getRankTitle's three; warriorClass for the role id bands 1 and 1001,
    // knightClass for 201 and 1201, taoistClass for 401 and 1401) and the school's skill sprite (the ids
    // applyPacket loads per school).
    static int maleId = 1;
    static int femaleId = 101;
    static int warriorClass = 1;
    static int knightClass = 2;
    static int taoistClass = 3;
    static int shaolinSkill = 1;
    static int wudangSkill = 2;
    static int quanzhenSkill = 3;
    static int mingjiaoSkill = 11;
    static int bailianSkill = 12;
    static int xiaoyaoSkill = 13;
    static boolean showNames = true;
    static Image missImage;
    static Image dodgeImage;
    static Image deathImage;
    static Sprite chantSprite;
    static int renderMode;
    static int scaleUnit;
    static int scaleDivisor;

    private BattleController() {}

    static void loadMapRes() {
        try {
            // A failed open is only printed, and the two images below are still loaded.
            ResourceTable.open("map");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mapSource1 = GraphicsUtil.loadImage("/mapSource1.png");
        mapSource2 = GraphicsUtil.loadImage("/mapSource2.png");
        // Tiles per row of the source image. For example, a 160-pixel width with tileSize 16 gives
        // 10. tileSize 0 throws ArithmeticException, and results above 127 wrap in the byte cast.
        mapSource1Tiles = (byte) (mapSource1.getWidth() / tileSize);
        mapSource2Tiles = (byte) (mapSource2.getWidth() / tileSize);
    }

    static void releaseMapRes() {
        // Only layer 0 is dropped; other layers keep their arrays.
        mapLayers[0] = (short[][]) null;
        mapSource1 = null;
        mapSource2 = null;
        clearTable(mapTileCache);
    }

    static void setBadgeImage(Image image) {
        badgeImage = image;
    }

    /**
     * Tables are created on the first call only, and later calls reuse them. The menu resource
     * file is reopened on every call. Any exception is reported through DialogForm.ignore and not
     * rethrown.
     */
    public static void loadMenuRes() {
        try {
            if (tipTables == null) {
                tipTables = new Hashtable[4];
                cacheC = new Hashtable<>();
                for (int idx = 3; idx >= 0; idx--) {
                    tipTables[idx] = new Hashtable<>();
                }
            }

            if (bagTables == null) {
                bagTables = new Hashtable[4];
                for (int i = 0; i < 4; i++) {
                    bagTables[i] = new Hashtable<>();
                }
                itemNames = new Hashtable<>();
                descriptionTable = new Hashtable<>();
                regionCache = new Hashtable<>();
                cooldownTable = new Hashtable<>();
                activeStates = new short[4];
                equippedIds = new short[4];
            }

            MainCanvas.resourceFile = ResourceTable.open("menu");
            // mainMenuItems acts as the guard for all four string sets, which are read together.
            if (mainMenuItems == null) {
                mainMenuItems = GraphicsUtil.splitToStrings(MainCanvas.resourceFile.getString(4), '|');
                subMenuItems = GraphicsUtil.splitToStrings(MainCanvas.resourceFile.getString(5), '|');
                DialogForm.loadStrings(MainCanvas.resourceFile.getString(7));
                labels = GraphicsUtil.splitToStrings(MainCanvas.resourceFile.getString(6), '|');
            }
        } catch (Exception ex) {
            DialogForm.ignore("loadMenuRes:" + ex.toString());
        }
    }

    /**
     * Monsters are walked up to creatureCount and npcUnits up to npcCount, so both arrays must be at
     * least that long. Every objectSprites entry must be non-null.
     */
    static void releaseLevel() {
        if (objectSprites != null) {
            for (int idx = 0; idx < objectSprites.length; idx++) {
                objectSprites[idx].tileImage = null;
            }
        }
        clearSlots(true);
        targetNames = null;
        targetY = null;
        targetX = null;
        targetRoomIds = null;
        for (int idx = 0; idx < creatureCount; idx++) {
            if (monsters[idx] != null && monsters[idx].sprite != null) {
                monsters[idx].sprite.image = null;
                monsters[idx].sprite.frames = null;
                monsters[idx].sprite = null;
            }
            monsters[idx] = null;
        }
        monsters = null;
        sprites = null;
        // Runs after monsters and sprites are nulled but before creatureCount is reset. The
        // index of the sprites the monsters shared is emptied with them.
        clearTable(GameMessageHandler.cacheIndex);
        creatureCount = 0;

        for (int idx = 0; idx < npcCount; idx++) {
            if (npcUnits[idx] != null && npcUnits[idx].animator != null) {
                npcUnits[idx].animator.releaseImages();
                npcUnits[idx].animator = null;
            }
            npcUnits[idx] = null;
        }
        npcUnits = null;
        npcCount = 0;
        monsterCount = 0;
        // Restores slotCount to its initial value.
        slotCount = actorCount;

        {
            // Drop cached sprite resources, whose keys start with "s"
            Enumeration enumeration = GraphicsUtil.resourceCache.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                if (key.startsWith("s")) {
                    GraphicsUtil.resourceCache.remove(key);
                }
            }
        }
    }

    /**
     * Role images are cached in Sprite.imageCache under the roleId string. The "r"-prefixed
     * resource is loaded only on a cache miss.
     */
    static void applyRoleImage() {
        isLoading = false;
        player.sprite.image = null;
        Image image = null;
        if (Sprite.imageCache.containsKey(String.valueOf(player.roleId))) {
            image = (Image) Sprite.imageCache.get(String.valueOf(player.roleId));
        } else {
            image = GraphicsUtil.loadImageByMode(null, ("r" + player.roleId), 1);
            Sprite.imageCache.put(String.valueOf(player.roleId), image);
        }
        player.sprite.setImage(image);
        image = null;
    }

    /**
     * A null table makes this a no-op. An out-of-range index or missing entry is dropped silently
     * by the empty catch.
     */
    static void setSpriteInfo(int index, short x, short y, byte kind) {
        try {
            if (objectSprites != null) {
                objectSprites[index].tileX = x;
                objectSprites[index].tileY = y;
                objectSprites[index].kind = kind;
            }
        } catch (Exception ex) {}
    }

    /**
     * The backdrop's width and height go into backdropWidth and backdropHeight. Any failure, such as a
     * missing backdrop, skips the table allocation without notice.
     */
    public static void loadSpriteTable() {
        try {
            backdrop = null;
            backdrop = GraphicsUtil.loadImageByMode(null, String.valueOf(imageId), 1);
            backdropWidth = backdrop.getWidth();
            backdropHeight = backdrop.getHeight();
            // The table only grows. A larger existing array is kept with its old MapCell objects,
            // so its length can exceed spriteCount.
            if (objectSprites == null || objectSprites != null && spriteCount > objectSprites.length) {
                objectSprites = null;
                objectSprites = new MapCell[spriteCount];
                for (int idx = objectSprites.length - 1; idx >= 0; idx--) {
                    objectSprites[idx] = new MapCell();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Layout after the 4-byte signature: five unsigned bytes (width, height, tile width, tile
     * height, flags), an unsigned short image id, then unsigned bytes for the Y offset and for the
     * first section's kind and count. Each section starts with a kind byte and a count byte.
     * Sections 1, 2, 3 and 5 read their entries only when the kind matches, so a file must carry
     * no entries under any other kind. The foreground section reads its entries whatever its kind.
     */
    public static void loadLevel(String name) {
        try {

            // The level bytes must already be in resourceCache under this name. A missing entry
            // throws here, which is caught below.
            ByteArrayInputStream byteStream = new ByteArrayInputStream((byte[]) GraphicsUtil.resourceCache.get(name));

            DataInputStream dataIn = new DataInputStream(byteStream);

            // 4-byte file signature, read and not checked
            String header = "HCQ ";
            StringBuffer buffer = new StringBuffer();
            for (int idx = 0; idx < 4; idx++) {
                buffer.append((char) dataIn.readUnsignedByte());
            }

            // Stays false while parsing. The finally block sets it true on every path, including
            // failure.
            loadComplete = false;
            mapWidth = dataIn.readUnsignedByte();
            mapHeight = dataIn.readUnsignedByte();
            tileWidth = dataIn.readUnsignedByte();
            tileHeight = dataIn.readUnsignedByte();
            flagCount = dataIn.readUnsignedByte();
            imageId = dataIn.readUnsignedShort();
            // Map width in pixels. For example, 30 tiles of width 16 give 480.
            mapLimit = mapWidth * tileWidth;
            viewWidth = 295;
            objectYOffset = dataIn.readUnsignedByte();
            sectionKind = dataIn.readUnsignedByte();
            spriteCount = dataIn.readUnsignedByte();

            if (sectionKind == 1) {
                loadSpriteTable();

                // Each entry is 4 bytes: an unsigned byte, a signed short and an unsigned byte
                // kind.
                for (int idx = 0; idx < spriteCount; idx++) {
                    int id = dataIn.readUnsignedByte();
                    short value = dataIn.readShort();
                    setSpriteInfo(idx, (short) id, value, (byte) dataIn.readUnsignedByte());
                    loadSpriteImage(id, value, 1);
                }
            }
            sectionKind = dataIn.readUnsignedByte();
            listCount = dataIn.readUnsignedByte();
            // The arrays are replaced only when the count is non-zero, so a non-null spriteImages
            // always has length 1 or more. This keeps the modulo in the next section from dividing
            // by zero.
            if (listCount != 0) {
                spriteIds = null;
                spriteIds = new short[listCount];

                spriteImages = null;
                spriteImages = new Image[listCount];
                if (sectionKind == 2) {
                    for (int idx = 0; idx < listCount; idx++) {
                        spriteIds[idx] = dataIn.readShort();
                        loadSpriteImage(idx, spriteIds[idx], 2);
                    }
                }
            }

            sectionKind = dataIn.readUnsignedByte();
            pointCount = dataIn.readUnsignedByte();
            mapObjects = null;
            mapObjects = new int[pointCount];
            mapObjectTypes = null;
            mapObjectTypes = new int[pointCount];
            if (sectionKind == 3) {
                for (int idx = 0; idx < pointCount; idx++) {
                    mapObjects[idx] = dataIn.readInt();
                    if (spriteImages != null) {
                        // Picks a random decoration image per point. The remainder of a negative
                        // int is negative, so it is negated. For example, -7 % 3 = -1 becomes 1,
                        // keeping the result in 0..length-1. With no images, the types stay 0.
                        mapObjectTypes[idx] = rng.nextInt() % spriteImages.length;
                        if (mapObjectTypes[idx] < 0) {
                            mapObjectTypes[idx] = -mapObjectTypes[idx];
                        }
                    }
                }
            }

            sectionKind = dataIn.readUnsignedByte();
            listCount = dataIn.readUnsignedByte();
            foregroundIds = null;
            foregroundIds = new int[listCount];
            // Read whatever sectionKind is.
            for (int idx = 0; idx < listCount; idx++) {
                foregroundIds[idx] = dataIn.readInt();
            }

            sectionKind = dataIn.readUnsignedByte();
            listCount = dataIn.readUnsignedByte();
            backgroundIds = null;
            backgroundIds = new int[listCount];
            if (sectionKind == 5) {
                for (int idx = 0; idx < listCount; idx++) {
                    backgroundIds[idx] = dataIn.readInt();
                }
            }

            NetworkThread.flushQueue(true);
            enteringGame = false;
            tileOrder = null;
            MainCanvas.sceneId = 12;
            resetSlots(true);
            isConfirming = false;
            if (MainCanvas.pendingReset == false) MainCanvas.pendingReset = true;

            taskHelpStale = true;

            NetworkThread.pollServer();
            player.reset(startX, startY);
            player.setLabel(player.color);
            updateView();
            MainCanvas.setState((byte) 3);
            dialog.reset();
            showMainMenu(true);

            loadPhase = 1;

            GameMessageHandler.rmsOk = true;

            if (showStatus) {
                MainCanvas.soundPlayer.reset();
                MainCanvas.soundPlayer.setLoopCount(0, -1);
                MainCanvas.soundPlayer.playMusic(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            if (MainCanvas.mainMenu != null) {
                MainCanvas.mainMenu.releaseResources();
                MainCanvas.mainMenu = null;
            }
            loadComplete = true;
        }
    }

    /**
     * For each of the first 9 slots whose column 3 is non-zero and column 2 is zero, a skill whose
     * flag bit 0 is clear is always ready. Otherwise the player must be within skillRange of the
     * target on both axes. For example, with range 3, dx = -3 passes and dx = 4 fails. Slots that
     * fail the column test keep their previous value.
     */
    protected static void updateSkillsInRange() {
        if (currentCombatant == null) {
            // With no target, the first 9 skillReady entries are set by slot position, not by
            // skill index.
            for (int idx = 0; idx < 9; idx++) {
                skillReady[idx] = true;
            }
            return;
        }
        for (int idx = 0; idx < 9; idx++) {
            if (skillSlots[idx][3] != 0 && skillSlots[idx][2] == 0) {
                if ((skillFlags[skillSlots[idx][1]] & 1) == 0) {
                    skillReady[skillSlots[idx][1]] = true;
                } else {
                    if (currentCombatant instanceof Fighter) {
                        // Position is packed as two 15-bit values: x low, y high
                        int px = ((Fighter) currentCombatant).packedPos & 0x7fff;
                        int py = ((Fighter) currentCombatant).packedPos >> 15 & 0x7fff;
                        int dx = player.posX - px;
                        if (dx <= skillRange[skillSlots[idx][1]] && dx >= -skillRange[skillSlots[idx][1]]) {
                            int dy = player.posY - py;
                            if (dy <= skillRange[skillSlots[idx][1]] && dy >= -skillRange[skillSlots[idx][1]]) {
                                skillReady[skillSlots[idx][1]] = true;
                            } else {
                                skillReady[skillSlots[idx][1]] = false;
                            }
                        } else {
                            skillReady[skillSlots[idx][1]] = false;
                        }
                    } else {
                        int dx = player.posX - currentCombatant.posX;
                        if (dx <= skillRange[skillSlots[idx][1]] && dx >= -skillRange[skillSlots[idx][1]]) {
                            int dy = player.posY - currentCombatant.posY;
                            if (dy <= skillRange[skillSlots[idx][1]] && dy >= -skillRange[skillSlots[idx][1]]) {
                                skillReady[skillSlots[idx][1]] = true;
                            } else {
                                skillReady[skillSlots[idx][1]] = false;
                            }
                        } else {
                            skillReady[skillSlots[idx][1]] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * For type 1 the index is 1-based and writes slot index - 1. Index 0 throws, which is caught
     * and printed. Kinds other than 1 and 2 leave the slot unchanged. Type 2 uses a 0-based index
     * into spriteImages. Kind 2 also adds an animated "s"-prefixed sprite to effectList.
     */
    public static void loadSpriteImage(int index, short id, int type) {
        try {
            if (type == 1) {
                int slot = index - 1;
                if (objectSprites[slot].kind == 1) {
                    objectSprites[slot].tileImage = GraphicsUtil.loadImageByMode(null, String.valueOf(id), 1);
                } else if (objectSprites[slot].kind == 2) {
                    objectSprites[slot].tileImage = GraphicsUtil.loadImageByMode(null, String.valueOf(id), 1);
                    Sprite sprite = new Sprite(("s" + String.valueOf(id)), 1);
                    sprite.setVisible(true);
                    sprite.setFrame(0);
                    effectList.addElement(sprite);
                    sprite = null;
                }
            } else if (type == 2) {
                spriteImages[index] = GraphicsUtil.loadImageByMode(null, String.valueOf(id), 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the images are dropped. The MapCell objects stay so loadSpriteTable can reuse the
     * array.
     */
    static void clearMapSprites() {
        TileAnimation.clearCache();
        GameMessageHandler.pendingText.delete(0, GameMessageHandler.pendingText.length());
        tileIds = null;
        if (objectSprites != null) {
            for (int idx = objectSprites.length - 1; idx >= 0; idx--) {
                if (objectSprites[idx] != null) {
                    if (objectSprites[idx].tileImage != null) {
                        objectSprites[idx].tileImage = null;
                    }
                }
            }
        }
    }

    /**
     * objectSprites is dropped so the next loadSpriteTable allocates it afresh. If actorCount is 0
     * or negative, actors and actorVisible stay null.
     */
    static void allocateTables() {
        actors = null;
        actorVisible = null;
        objectSprites = null;
        if (actorCount > 0) {
            actors = new Fighter[actorCount];
            actorVisible = new boolean[actorCount];
        }
    }

    /**
     * The dialog is reset for every state. Values other than 1 to 3 do nothing else.
     */
    static void setGameState(int state) {
        dialog.reset();
        dialog.commandType = 0;
        switch (state) {
            case 1:
                try {
                    // loadLevel catches its own Exceptions, so only one raised from its finally
                    // block reaches this handler.
                    loadLevel(mapName);
                } catch (Exception ex) {
                    DialogForm.ignore("loadMissEX:" + ex.toString());
                    logout();
                }
                break;
            case 2:
                loadPhase = 2;
                lastActionTime = MainCanvas.frameTime;
                break;
            case 3:
                // An active phase 2 is not downgraded.
                if (loadPhase != 2) {
                    loadPhase = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * npcUnits render first, underneath. The other actors are then painted in the order sortByKey
     * leaves them. Everything added to drawList must be a Combatant for the cast below.
     */
    private static final void paintAll(Graphics graphics) {
        for (int i = 0; i < npcCount; i++) {
            npcUnits[i].render(graphics);
        }
        clearVector(drawList);
        // While actorsLocked is false, the list is cleared and left empty, so no actors are drawn.
        if (actorsLocked) {
            actorsLocked = false;
            // The finally restores the flag even if a slot is null (the network thread replacing
            // the map's monsters), or case 62 waits for it forever.
            try {
                for (int idx = 0; idx < actorCount; idx++) {
                    // actors and actorVisible share indices. Both must be allocated by allocateTables
                    // when actorCount is positive.
                    if (actorVisible[idx]) drawList.addElement(actors[idx]);
                }

                for (int idx = 0; idx < creatureCount; idx++) {
                    if (monsters[idx].shown) drawList.addElement(monsters[idx]);
                }
                drawList.addElement(player);
                int first = 0;
                int last = drawList.size() - 1;
                // Sorts the whole list; both bounds are inclusive. The player is always included.
                sortByKey(drawList, first, last);
            } finally {
                actorsLocked = true;
            }
        }
        for (int idx = 0; idx < drawList.size(); idx++) {
            ((Combatant) drawList.elementAt(idx)).paint(graphics);
        }
    }


    static int baseOffset = 295;
    static boolean following;
    static String[] stringTable;
    static int cursorPosition;
    static int visibleRows = 10;
    static int visibleCols = 10;


    static String[] memberRoles;

    static short[] memberRooms;

	// 当前区域名称
    static int blinkTick;
    public static byte screenState = 0;
    static byte prevMode;
    static byte subState = 0;


    static boolean actorMenuOpen;


    static byte currentNpc = -1;
    static boolean busy;


    /** 地图高（格） */
    static byte worldMapRows;
    /** 地图宽（格） */
    static byte worldMapColumns;
    static byte moveCount;
    static TokenReader messageBuilder = new TokenReader();

    // Sorts the sprites in place by their y position.
    static void sortByKey(Vector vector, int low, int high) {
        int i = low;
        int j = high;
        // Every element in low..high must be a Combatant. The indices must be valid, since the pivot
        // is read before any range check. Equal keys may change order.
        int pivot = ((Combatant) vector.elementAt((low + high) / 2)).posY;
        while (i < j) {
            while (((Combatant) vector.elementAt(i)).posY < pivot) i++;
            while (((Combatant) vector.elementAt(j)).posY > pivot) j--;
            if (i <= j) {
                Object temp = vector.elementAt(i);
                vector.setElementAt(vector.elementAt(j), i);
                vector.setElementAt(temp, j);
                i++;
                j--;
            }
        }
        // When the scans meet on one element after a swap, it was never compared with the pivot:
        // a larger one starts the right range (low..j-1, j..high), another ends the left (low..j,
        // j+1..high).
        if (i == j && ((Combatant) vector.elementAt(j)).posY > pivot) j--;
        else if (i == j) i++;
        if (low < j) sortByKey(vector, low, i - 1);
        if (i < high) sortByKey(vector, j + 1, high);
    }

    static void updateView() {
        boundLeft = player.posX - (MainCanvas.screenWidth >> 1);
        if (boundLeft + MainCanvas.screenWidth > mapLimit) {
            boundLeft = mapLimit - MainCanvas.screenWidth;
        }
        // This check runs after the right-edge clamp, so the left edge wins on maps narrower than
        // the screen. Any offset below 8, including a negative one, snaps to 0. For example, with
        // screenWidth 240 and posX 100: 100 - 120 = -20, which becomes 0.
        if (boundLeft < 8) {
            boundLeft = 0;
        }
        // boundTop is not changed here, so viewBottom follows whatever value it already holds.
        viewBottom = boundTop + MainCanvas.statusBarY;
        viewRight = boundLeft + MainCanvas.screenWidth;
    }

    static void handleKey(int key) {
        if (screenState == 1) {
            // Input is ignored while the player's action 2 or 6 has not finished.
            if ((player.sprite.getAction() == 2 || player.sprite.getAction() == 6) && !player.sprite.isFinished()) {
                return;
            }
            // Each recognised digit sets exactly one choice flag and clears the other three. The
            // flags stay set across calls until another recognised digit arrives.
            switch (MainCanvas.getPressedDigit()) {
                case 2:
                    upPressed = true;
                    downPressed = false;
                    leftPressed = false;
                    rightPressed = false;
                    break;
                case 4:
                    leftPressed = true;
                    upPressed = false;
                    downPressed = false;
                    rightPressed = false;
                    break;
                case 6:
                    rightPressed = true;
                    upPressed = false;
                    leftPressed = false;
                    downPressed = false;
                    break;
                case Canvas.KEY_NUM8:
                    downPressed = true;
                    upPressed = false;
                    leftPressed = false;
                    rightPressed = false;
                    break;
                default:
                    break;
            }
            if (autoFightEnabled) {
                if (upPressed) {
                    player.direction = 1;
                    player.stepsLeft = 2;
                    MainCanvas.keyHeld[0] = true;
                    return;
                } else if (downPressed) {
                    player.direction = 2;
                    player.stepsLeft = 2;
                    MainCanvas.keyHeld[1] = true;
                    return;
                } else if (leftPressed) {
                    player.direction = 3;
                    player.stepsLeft = 2;
                    MainCanvas.keyHeld[2] = true;
                    return;
                } else if (rightPressed) {
                    player.direction = 4;
                    player.stepsLeft = 2;
                    MainCanvas.keyHeld[3] = true;
                    return;
                }
            } else if (upPressed || leftPressed || rightPressed || downPressed) return;
            switch (key) {
                case Canvas.UP:
                    player.direction = 1;
                    player.stepsLeft = 2;
                    break;
                case Canvas.LEFT:
                    player.direction = 3;
                    player.stepsLeft = 2;
                    break;
                case Canvas.RIGHT:
                    player.direction = 4;
                    player.stepsLeft = 2;
                    break;
                case Canvas.DOWN:
                    player.direction = 2;
                    player.stepsLeft = 2;
                    break;
                case Canvas.FIRE:
                    // Key 8 sets action 5 but leaves stage unchanged. Any unmapped key resets
                    // action to 0.
                    player.direction = 5;
                    break;
                default:
                    player.direction = 0;
                    break;
            }
        } else if (screenState == 3 && dialog.commandType == 14) {
            switch (key) {
                case Canvas.LEFT:
                    // The first 12 presses only advance moveCount; adjustments start after that.
                    // Nothing in this method resets moveCount.
                    if (moveCount < 12) {
                        moveCount = (byte) (moveCount + 1);
                    } else if (dialog.mode == 2) {
                        // A point moves from the selected slot into the pool at pointDeltas[3], so the
                        // total across the slot and the pool stays the same.
                        if (dialog.pointDeltas[MenuPanel.selection[2]] > 0) {
                            short[] pointDeltas = dialog.pointDeltas;
                            pointDeltas[MenuPanel.selection[2]] = (short) (pointDeltas[MenuPanel.selection[2]] - 1);
                            dialog.pointDeltas[3] = (short) (dialog.pointDeltas[3] + 1);
                        }
                    }
                    break;
                case Canvas.RIGHT:
                    if (moveCount < 12) {
                        moveCount = (byte) (moveCount + 1);
                    } else if (dialog.mode == 2 && dialog.basePoints + dialog.pointDeltas[3] > 0) {
                        short[] pointDeltas = dialog.pointDeltas;
                        pointDeltas[MenuPanel.selection[2]] = (short) (pointDeltas[MenuPanel.selection[2]] + 1);
                        dialog.pointDeltas[3] = (short) (dialog.pointDeltas[3] - 1);
                    }
                    break;
                default:
                    break;
            }
        } else if (screenState == 21 && dialog.commandType == 21) {
            switch (key) {
                case Canvas.LEFT:
                    if (dialog.mode == 0 && dialog.cursorColumn > 0) {
                        // Grid moves wait for 6 presses. cursorColumn stays within 0..worldMapColumns - 1,
                        // and mapLeftColumn is the first visible column.
                        if (moveCount < 6) {
                            moveCount = (byte) (moveCount + 1);
                        } else {
                            // When the cursor is at the top of the window, the window scrolls up
                            // with it.
                            if (dialog.cursorColumn == dialog.mapLeftColumn && dialog.mapLeftColumn > 0) {
                                dialog.mapLeftColumn = (byte) (dialog.mapLeftColumn - 1);
                            }
                            dialog.cursorColumn = (byte) (dialog.cursorColumn - 1);
                        }
                    }
                    break;
                case Canvas.RIGHT:
                    if (dialog.mode == 0 && dialog.cursorColumn < worldMapColumns - 1) {
                        if (moveCount < 6) {
                            moveCount = (byte) (moveCount + 1);
                        } else {
                            dialog.cursorColumn = (byte) (dialog.cursorColumn + 1);
                            // When the cursor reaches mapVisibleColumns past the window start, the
                            // window scrolls right, but never beyond worldMapColumns - mapVisibleColumns.
                            if (dialog.cursorColumn == dialog.mapLeftColumn + MenuPanel.mapVisibleColumns) {
                                if (dialog.mapLeftColumn < worldMapColumns - MenuPanel.mapVisibleColumns) {
                                    dialog.mapLeftColumn = (byte) (dialog.mapLeftColumn + 1);
                                }
                            }
                        }
                    }
                    break;
                case Canvas.UP:
                    if (dialog.mode == 0 && dialog.cursorRow > 0) {
                        if (moveCount < 6) {
                            moveCount = (byte) (moveCount + 1);
                        } else {
                            // When cursorRow is at the window start, mapTopRow scrolls back with it.
                            if (dialog.cursorRow == dialog.mapTopRow && dialog.mapTopRow > 0) {
                                dialog.mapTopRow = (byte) (dialog.mapTopRow - 1);
                            }
                            dialog.cursorRow = (byte) (dialog.cursorRow - 1);
                        }
                    }
                    break;
                case Canvas.DOWN:
                    if (dialog.mode == 0 && dialog.cursorRow < worldMapRows - 1) {
                        if (moveCount < 6) {
                            moveCount = (byte) (moveCount + 1);
                        } else {
                            dialog.cursorRow = (byte) (dialog.cursorRow + 1);
                            // mapTopRow follows cursorRow once it is mapVisibleRows past the window
                            // start, capped at worldMapRows - mapVisibleRows.
                            if (dialog.cursorRow == dialog.mapTopRow + MenuPanel.mapVisibleRows) {
                                if (dialog.mapTopRow < worldMapRows - MenuPanel.mapVisibleRows) {
                                    dialog.mapTopRow = (byte) (dialog.mapTopRow + 1);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    static void sendCommand(String part1, String part2, String part3, String part4, String part5, String part6, boolean pauseAfter) {
        messageBuilder.reset();
        String command = null;
        // The last non-null part among part2..part6 becomes the buildCommand argument, and the
        // parts before it are appended in order. Parts after the first null are ignored.
        if (part6 != null) {
            messageBuilder.appendToken(part1);
            messageBuilder.appendToken(part2);
            messageBuilder.appendToken(part3);
            messageBuilder.appendToken(part4);
            messageBuilder.appendToken(part5);
            command = messageBuilder.buildCommand(part6);
        } else if (part5 != null) {
            messageBuilder.appendToken(part1);
            messageBuilder.appendToken(part2);
            messageBuilder.appendToken(part3);
            messageBuilder.appendToken(part4);
            command = messageBuilder.buildCommand(part5);
        } else if (part4 != null) {
            messageBuilder.appendToken(part1);
            messageBuilder.appendToken(part2);
            messageBuilder.appendToken(part3);
            command = messageBuilder.buildCommand(part4);
        } else if (part3 != null) {
            messageBuilder.appendToken(part1);
            messageBuilder.appendToken(part2);
            command = messageBuilder.buildCommand(part3);
        } else if (part2 != null) {
            messageBuilder.appendToken(part1);
            command = messageBuilder.buildCommand(part2);
        }
        if (MainCanvas.sender == null) return;
        // While waiting, the built command is sent behind a "comm_wait" header. The header's last
        // field is "1" in screenState 19 and "0" otherwise.
        if (isWaiting) {
            messageBuilder.reset();
            messageBuilder.appendToken("comm_wait");
            messageBuilder.appendToken(player.playerId);
            messageBuilder.appendToken("0");
            // The wait sequence number wraps within 0..63; for example, 63 becomes 64 & 0x3f = 0.
            // It only advances when a connection exists, because the method returns above when
            // there is none.
            GameMessageHandler.waitSequence = (byte) (++GameMessageHandler.waitSequence & 0x3f);
            messageBuilder.appendToken(String.valueOf(GameMessageHandler.waitSequence));
            if (screenState == 19) {
                MainCanvas.sender.enqueue(new StringBuffer().append(messageBuilder.buildCommand("1")).append(command).toString(), true);
            } else {
                MainCanvas.sender.enqueue(new StringBuffer().append(messageBuilder.buildCommand("0")).append(command).toString(), true);
            }
        } else {
            MainCanvas.sender.enqueue(command, false);
        }
        messageBuilder.reset();
        // When pauseAfter is set, the calling thread is blocked for 500 ms after queuing.
        if (pauseAfter) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
    }

    static void resetWaiting() {
        isWaiting = false;
        needsRefresh = true;
    }

    /**
     * This records when waiting began and suppresses refresh until resetWaiting restores it.
     */
    static void beginWait() {
        lastActionTime = MainCanvas.frameTime;
        needsRefresh = false;
        isWaiting = true;
        dialog.backPressed = false;
        MenuPanel.confirmPressed = false;
        blinkTick = 0;
    }

    static void returnToGame(boolean flag) {
        messagesShowing = false;
        leftLabels = null;
        rightLabels = null;
        menuTitles = null;
        // The label arrays are cleared even when this path only refreshes the menu.
        if (!flag && prevMode == 11) {
            refreshMenu();
        } else {
            if (following) {
                // Position is packed as two 15-bit coordinates.
                player.posX = player.packedPos & 0x7fff;
                // For example, packedPos (3 << 15) | 5 gives posX 5 and posY 3.
                player.posY = player.packedPos >> 15 & 0x7fff;
                updateView();
            }
            player.direction = 0;
            screenState = 1;
            prevMode = 1;

            selectedActor = 0;
            subState = 0;
            menuState = 0;
            actorMenuOpen = false;
            MenuPanel.profileShown = false;
            clearScreen();
            // Pending events override the state-1 assignment above.
            if (eventQueue.size() > 0) screenState = 18;
        }
    }

    static void resetSprite(int index) {
        // The monster is living, shown and its hp restored to maxHp.
        monsters[index].living = true;
        monsters[index].shown = true;
        monsters[index].hp = monsters[index].maxHp;
    }

    final static void clearScreen() {
        MenuPanel.showHeaderImage = false;
        MenuPanel.headerImage = null;
        MenuPanel.playerName = null;
        listLabels = null;
        listKeys = null;
        menuTitles = null;
        dialog.commandType = 0;
        MenuPanel.itemCodes = null;
        dialog.reset();
        MenuPanel.paused = false;
    }

    static void clearCaches() {
        memberNames = null;
        memberRoles = null;
        following = false;
        memberClasses = null;
        memberRooms = null;
        // This keeps bits 0-7 and 16-23 of statusFlags and clears every other bit.
        if (player != null) player.statusFlags &= 0xff00ff;
        // actors must hold at least actorCount entries.
        for (int i = 0; i < actorCount; i++) if (actors[i] != null) actors[i].teamFlag = 0;
    }

    final static void logout() {
        NetworkThread.shutdown();
        screenState = 2;
        try {
            // The calling thread blocks for 15 s after the network is shut down.
            Thread.sleep(15000L);
        } catch (InterruptedException e) {
        }
        MainCanvas.sceneId = 5;
        lastActionTime = MainCanvas.frameTime;
        if (bagTables != null) {
            // tipTables is read whenever bagTables is present, and both need at least 3 entries.
            // bagTables needs at least 2.
            for (int i = 2; i >= 0; i--) {
                clearTable(bagTables[i]);
                clearTable(tipTables[i]);
            }
        }
        if (bagTables != null) for (int i = 0; i < 2; i++) clearTable(bagTables[i]);
        releaseLevel();
        tileIds = null;
        clearCaches();
        MainCanvas.sendLogin(11);
    }

    static void clearSlots(boolean release) {
        // With release set, the slots and their unit references are dropped. Otherwise the slots are
        // only hidden. actorVisible must be at least as long as actors.
        for (int i = actors.length - 1; i >= 0; i--) {
            if (release) {
                if (actors[i] != null && actors[i].sprite != null) {
                    actors[i].sprite.image = null;
                    actors[i].sprite.frames = null;
                    actors[i].sprite = null;
                }
                actors[i] = null;
            }
            actorVisible[i] = false;
        }
    }

    private static void showDeathMessage() {
        dialog.setupMenu(54, new String[]{"\u6b7b\u4ea1"}, null);
        needsRefresh = true;
        dialog.setLabels(new String[]{"Shun s\u1ed1 ph\u1eadn", "Seven ti\u1ebfp t\u1ee5c cu\u1ed9c s\u1ed1ng"}, null);
        screenState = 6;
    }

    private static void changeRoom(int roomId) {
        player.direction = 0;
        player.motionState = 1;
        subState = 0;
        screenState = 2;
        damageFlashTick = 21;
        MainCanvas.sceneId = 5;
        resetSlots(true);
        enteringGame = false;
        blinkTick = 0;
        NetworkThread.flushQueue(true);
        int activeCount = 0;
        // Only the first npcCount entries are counted. Each entry with a nonzero id adds
        // one to the count sent with the command.
        for (int i = 0; i < npcCount; i++)
            if (npcUnits[i] != null && npcUnits[i].id != 0) activeCount++;
        // beginWait must run before sendCommand so that the room change goes out wrapped in the
        // comm_wait header.
        beginWait();
        sendCommand("changeroom", player.playerId, String.valueOf(activeCount), String.valueOf(roomId), null, null, true);
        // This is stamped again after sendCommand, because sendCommand sleeps 500 ms.
        lastActionTime = MainCanvas.frameTime;
    }

    static void openNpcDialog(byte npcIndex) {
        dialog.mode = 0;
        dialog.reset();
        screenState = 4;
        MenuPanel.paused = true;
        dialog.setupMenu(2, null, null);
        // The tips come from the entry at currentNpc before currentNpc is replaced by npcIndex
        // below.
        if (npcUnits[currentNpc].labels != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < npcUnits[currentNpc].labels.length; i++) {
                buffer.append(npcUnits[currentNpc].labels[i]);
            }
            // Text wraps to the screen width less 24.
            dialog.setTips(GraphicsUtil.wrapText(buffer.toString(), MainCanvas.screenWidth - 24));
            dialog.updateDescription(2);
            // With tips shown, the bottom margin equals maxVisibleRows; without them it is 5.
            MenuPanel.descriptionRows = MenuPanel.maxVisibleRows;
        } else {
            MenuPanel.descriptionRows = 5;
        }
        if (npcUnits[npcIndex].dialogLines != null) {
            dialog.setLabels(npcUnits[npcIndex].dialogLines, npcUnits[npcIndex].textLines);
        }
        currentNpc = npcIndex;
        subState = 0;
    }

    /*
     * Shared game state and the per-frame input state machine for menus, dialogs,
     * shops, mail, swaps and battle targeting.
     */

    static Vector objectQueue = new Vector();
    static int viewHeight = 295;
    static boolean viewChanged;
    static Hashtable smallCache = new Hashtable(6);
    static short sceneCode;
    static boolean optionEnabled = true;
    static Vector effectQueue = new Vector(8);
    static String[] menuCommands;
    /**
     * 32767 is Short.MAX_VALUE, used for all four bounds.
     */
    static int[] clipBounds = {32767, 32767, 32767, 32767};
    static int offsetX;
    static int offsetY;
    static int originX;
    static int originY;
    static int tickCount;
    static int silver;
    static short playerLevel = 1;
    static short stepSize = 10;
    static short mapId;
    static int gridWidth = 10;
    static int gridHeight = 10;
    // selected target: actor index + 1, or monster index + 100; -1 when none
    /**
     * Selection code: below 1 means nothing is selected, i+1 means actors[i], and 100+i means
     * monsters[i]. For example, monster 3 is 103. Because this is a byte, monster codes above 127
     * wrap to negative values and read as no selection.
     */
    static byte targetCode;
    static boolean targetLocked;
    static String targetName;
    static int[][] slotRects = new int[10][4];
    static short[] slotIds = new short[10];
    static String[] boundSkillNames = new String[10];
    static byte[] slotTypes = new byte[10];
    static byte[] slotStates = new byte[10];
    static Queue repairList = new Queue();
    static int repairCost;
    static boolean isRepairing;
    static Hashtable iconCache = new Hashtable(8);
    static Hashtable taskHelpCache = new Hashtable(10);
    static boolean errorVisible;
    static String[] errorMessage;
    static Image panelImage = null;
    static Image iconImage = null;
    static Image overlayImage = null;
    static int inputType;
    static int waitTicks;
    static String[] swapItems;
    static byte actionStep = 0;
    static String[] messageTitles;
    static String[] choiceLabels;
    static String[] choiceCommands;
    static boolean hasChoices;
    static boolean messagesShowing;
    static byte pendingMessageCount;
    static boolean cancelled;
    static int castSlot;                // Skill slot index for cooldown update after cast
    static byte cycleA = 0;
    static InputBox inputBox;
    static int targetRange;
    static boolean hasPendingTask;
    static String missionTitle;
    static String selectedTarget;
    /** 地图标记表，key 为 "x|y"，value[1] 为区域名 */
    static Hashtable regionTable = new Hashtable();
    static String currentRoomId = new String();
    static String[] roomMembers;
    static String[] roomInfo = null;
    static String roomLabel = null;
    static int shakeX = 0;
    static int shakeY = 0;

    /**
     * Runs once per frame. It advances the shake offsets and panel effects, lets a pending error
     * message swallow the frame, then dispatches on screenState. blinkTick is advanced last. The
     * dispatch can change screenState, so one frame never runs two states' handlers.
     */
    static final void updateState() {
        // Step the cycle offsets through their fixed sequence until back at rest
        if (shaking) {
            // Shake sequence for (shakeX, shakeY): (0,0) → (2,2) → (0,2) → (2,-2) → (-2,0)
            // → (2,0) → (-2,-2) → (-2,2) → (0,-2) → (0,0). That is nine moves back to rest.
            // shakeStarted is set only when leaving (0,0). A pair outside this list is left
            // unchanged.
            if (shakeX == 0 && shakeY == 0) {
                shakeY = 2;
                shakeX = 2;
                shakeStarted = true;
            } else if (shakeX == 2 && shakeY == 2) {
                shakeX = 0;
            } else if (shakeX == 0 && shakeY == 2) {
                shakeX = 2;
                shakeY = -2;
            } else if (shakeX == 2 && shakeY == -2) {
                shakeX = -2;
                shakeY = 0;
            } else if (shakeX == -2 && shakeY == 0) {
                shakeX = 2;
                shakeY = 0;
            } else if (shakeX == 2 && shakeY == 0) {
                shakeX = -2;
                shakeY = -2;
            } else if (shakeX == -2 && shakeY == -2) {
                shakeX = -2;
                shakeY = 2;
            } else if (shakeX == -2 && shakeY == 2) {
                shakeX = 0;
                shakeY = -2;
            } else if (shakeX == 0 && shakeY == -2) {
                shakeX = 0;
                shakeY = 0;
            }
        }
        if (upgradeEffectActive) {
            updateUpgradeEffect();
        }
        if (saEffectActive) {
            updateSaEffect();
        }
        // Display error message
        if (errorVisible && screenState != 2) {
            // A key press or a timeout clears the blocking message
            if (MainCanvas.isKeyPressed(-7) || MainCanvas.isKeyPressed(8) || MainCanvas.isKeyPressed(-6)
                    || MainCanvas.isKeyPressed(Canvas.KEY_NUM5) || blinkTick > 50) {
                errorVisible = false;
                errorMessage = null;
                // Returning here skips the whole screen dispatch for this frame, and blinkTick
                // does not advance either.
                return;
            }
            // An error arriving while waiting on the server ends the wait. State 1 then takes
            // over, so the message can be dismissed from the normal screen.
            if (screenState == 126) {
                screenState = 1;
            }
        }
        switch (screenState) {
            case 0:
                if (MainCanvas.isKeyPressed(Canvas.KEY_NUM0)) {
                    resetState(0);
                    return;
                }
                // The opening screen waits 6000 ms from lastActionTime unless key -7 skips it.
                // Then subState 0 goes to screen 2 and any other value goes to screen 1.
                if (MainCanvas.frameTime - lastActionTime <= 6000 && !MainCanvas.isKeyPressed(-7)) {
                    break;
                }
                if (subState == 0) {
                    screenState = 2;
                    break;
                }
                screenState = 1;
                break;
            case 1:
                needsRefresh = true;
                nearDoor = false;
                if (updateInteractions()) {
                    int keyCode = MainCanvas.getPressedDigit();
                    // A 0 from getPressedDigit outside target selection closes the actor menu,
                    // compact mode and the chat list. The key is still passed on below.
                    if (keyCode == 0 && !isConfirming) {
                        castSlot = 0;
                        actorMenuOpen = false;
                        MenuPanel.showHeaderImage = false;
                        showChatList(false);
                    }
                    // Death is checked before collision flags and key handling, so a dead player's
                    // keys are ignored this frame.
                    if (player.hp <= 0) {
                        showDeathMessage();
                        return;
                    }
                    updateSkillsInRange();
                    // Key -7 either cancels target selection or, when targetLocked is set, sends
                    // "locked" with "0" and clears it. It does nothing when neither is set.
                    if (keyCode == -7) {
                        if (isConfirming) {
                            isConfirming = false;
                            resetSlots(true);
                        } else if (targetLocked) {
                            sendCommand("locked", player.playerId, "0", null, null, null, false);
                            targetLocked = false;
                            resetSlots(true);
                        }
                    } else if (keyCode == -6) {
                        showMainMenu(false);
                    } else if (keyCode != 8) {
                        if (keyCode == 10) {
                            // Toggles cycleA between 0 and 1. The mask keeps it from going past 1.
                            cycleA = (byte) (++cycleA & 1);
                        } else if (keyCode == 11 && player.motionState != 4) {
                            assignSlotOrder();
                        }
                    }
                    if (isConfirming) {
                        if (player.motionState != 4 && (keyCode >= 0 && keyCode < 8 || keyCode == Canvas.KEY_NUM8)) {
                            // The 8 key arrives as 56
                            if (keyCode == Canvas.KEY_NUM8) {
                                keyCode = 8;
                            }
                            // Key 0 while choosing a target leaves target selection and resets the
                            // slots. targetLocked is still set to true.
                            if (keyCode == 0) {
                                isConfirming = false;
                                resetSlots(true);
                                targetLocked = true;
                                break;
                            }
                            // keyTargets holds one entry per key 0..8, which is why 56 must be
                            // folded to 8 first. An entry of 0 means no target on that key. 1..99
                            // is an actor index plus one, and 100 and up is a monster index plus
                            // 100.
                            byte keyTarget = keyTargets[keyCode];
                            if (keyTarget > 0) {
                                targetCode = keyTarget;
                                isConfirming = false;
                                resetSlots(false);
                                // Values above 99 select a monster, the rest an actor
                                if (targetCode > 99) {
                                    // targetCode is a byte, so monster targets run from 100 to
                                    // 127, covering monsters[0] to monsters[27]. Actor targets
                                    // start at actors[0] for value 1.
                                    monsters[targetCode - 100].level = 0;
                                    monsters[targetCode - 100].active = true;
                                    player.active = true;
                                    targetLocked = true;
                                    currentCombatant = monsters[targetCode - 100];
                                    break;
                                }
                                targetName = actors[targetCode - 1].name;
                                actors[targetCode - 1].targetKey = 0;
                                actors[targetCode - 1].active = true;
                                player.active = true;
                                targetLocked = true;
                                currentCombatant = actors[targetCode - 1];
                            }
                        }
                        break;
                    }
                    handleSkillKey(keyCode);
                }
                break;
            case 2:
                if (enteringGame) {
                    // enteringGame defers entering the game by one frame after scene 7 resets the dialog.
                    // lastActionTime is restarted there so the idle logout below starts fresh.
                    setGameState(1);
                    enteringGame = false;
                    lastActionTime = MainCanvas.frameTime;
                    attackPending = false;
                } else if (MainCanvas.sceneId == 7) {
                    enteringGame = true;
                    dialog.reset();
                } else if (MainCanvas.sceneId == 12) {
                    screenState = 1;
                    MainCanvas.sceneId = 5;
                } else if (MainCanvas.sceneId != 6) {
                    // Sleeping 100 ms slows this loop while the scene is not ready. It blocks the
                    // thread that calls updateState.
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                    }
                }
                // Screen 2 logs out after 90000 ms without progress, except on the frame where
                // enteringGame has just been set.
                if (!enteringGame && MainCanvas.frameTime - lastActionTime > 90000) {
                    logout();
                }
                break;
            case 3:
                {
                    actorMenuOpen = false;
                    updateActors();
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    if (MenuPanel.backPressed) {
                        returnToGame(true);
                        break;
                    }
                    if (MenuPanel.confirmPressed) {
                        // subState 24 goes back to the game without handling the menu action.
                        // subState 11 goes back to the game and then still handles it.
                        if (subState == 24) {
                            returnToGame(true);
                            break;
                        }
                        if (subState == 11) {
                            returnToGame(true);
                        }
                        handleMenuAction(dialog.getCursor(1));
                    }
                    break;
                }
            case 4:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    if (MenuPanel.confirmPressed) {
                        // Labels ending in either of these two texts go to the numeric input box
                        // with inputType 5. Its result is sent as a "talk" to the same npc.
                        if (!dialog.getLabelBase(2).endsWith("Ti\u1ec1n \u0111\u1eb7t c\u1ecdc")
                                && !dialog.getLabelBase(2).endsWith("Thu h\u1ed3i")) {
                            if (dialog.getLabelBase(2).equals("Jian Gang")) {
                                FenmeRio.showForm((byte) 8, "Jian Gang");
                                break;
                            }
                            if (dialog.getLabelBase(2).equals("Duijiang")) {
                                FenmeRio.showForm((byte) 10, "Duijiang");
                                break;
                            }
                            if (dialog.getLabelBase(2).startsWith("N\u1ea1p ti\u1ec1n WAP")
                                    && !dialog.getSubLabel().startsWith("pay")) {
                                // Open the recharge page; show its address when the platform cannot
                                try {
                                    // Any exception from platformRequest, not just an unsupported
                                    // one, shows the address wrapped to width 100 as a blocking
                                    // message.
                                    FenmeRio.app.platformRequest(dialog.getSubLabel());
                                } catch (Exception e) {
                                    errorVisible = true;
                                    errorMessage = null;
                                    errorMessage = GraphicsUtil.wrapText(new StringBuffer()
                                            .append("WAP n\u1ea1p ti\u1ec1n \u0110\u1ecba ch\u1ec9:")
                                            .append(dialog.getSubLabel()).toString(), 100);
                                }
                                break;
                            }
                            if (isRepairing) {
                                beginWait();
                                selectedTarget = dialog.getSubLabel();
                                sendCommand("repair ", player.playerId, "0", String.valueOf(repairCost), null, null,
                                        true);
                                isRepairing = false;
                                break;
                            }
                            String subLabel = dialog.getSubLabel();
                            if (subLabel != null && !subLabel.equals("-1")) {
                                // The chosen entry's index is stored as the npc's missionIndex. The menu
                                // can open only when that entry's missionFlags value is 0.
                                npcUnits[currentNpc].missionIndex = (byte) MenuPanel.selection[2];
                                String label = dialog.getLabel(2);
                                // Skip the leading digits of the label
                                int textStart = 0;
                                int sLen = label.length();
                                for (int idx = 0; idx < sLen; idx++) {
                                    char c = label.charAt(idx);
                                    if (c < '0' || c > '9') {
                                        textStart = idx;
                                        break;
                                    }
                                }
                                missionTitle = label.substring(textStart);
                                if (npcUnits[currentNpc].missionFlags[MenuPanel.selection[2]] == 0) {
                                    dialog.taskAvailable = true;
                                } else {
                                    dialog.taskAvailable = false;
                                }
                                // While a task completion is pending, picking an entry only
                                // updates the state above and sends nothing.
                                if (!hasPendingTask) {
                                    beginWait();
                                    selectedTarget = dialog.getSubLabel();
                                    sendCommand("talk", player.playerId, String.valueOf(npcUnits[currentNpc].id),
                                            selectedTarget, null, null, true);
                                }
                                break;
                            }
                            returnToGame(true);
                            break;
                        }
                        inputType = 5;
                        screenState = 8;
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        if (isRepairing) {
                            isRepairing = false;
                            return;
                        }
                        returnToGame(true);
                    }
                    break;
                }
            case 5:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    if (MenuPanel.confirmPressed) {
                        handleCommand(dialog.getLabelBase(1));
                        // handleCommand may start a wait or move to another screen. The game is
                        // resumed only when it did neither.
                        if (!isWaiting && screenState == 5) {
                            returnToGame(true);
                        }
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        returnToGame(true);
                    }
                    break;
                }
            case 6:
                {
                    // Death
                    updateInteractions();
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    if (MenuPanel.backPressed) {
                        returnToGame(true);
                        break;
                    }
                    if (MenuPanel.confirmPressed) {
                        // Row 0 sends "dead", and any other row sends "relive" with "2". Both wait
                        // for the server.
                        if (dialog.getCursor(2) == 0) {
                            beginWait();
                            sendCommand("dead", player.playerId, null, null, null, null, false);
                        } else {
                            beginWait();
                            sendCommand("relive", player.playerId, "2", null, null, null, false);
                        }
                        resetSlots(true);
                    }
                    break;
                }
            case 7:
                switch (subState) {
                    case 1:
                        {
                            boolean hasText = false;
                            String[] lines = null;
                            if (pendingMessageCount > 0) {
                                hasText = true;
                                // Messages are read from the end of the array. With length 5 and 3
                                // pending, they show index 2, then 3, then 4. Titles are lined up
                                // the same way from the end of messageTitles. pendingMessageCount
                                // is first capped at the array length.
                                int length = messageQueue.length;
                                if (pendingMessageCount > length) {
                                    pendingMessageCount = (byte) length;
                                }
                                // Messages containing '*' are already split into lines
                                if (messageQueue[length - pendingMessageCount] != null
                                        && messageQueue[length - pendingMessageCount].indexOf(42) == -1) {
                                    // Wrap width: screenWidth - 20 when paused, 180 when there are
                                    // no choices, otherwise 220. Text that has '*' skips wrapping
                                    // and is split on '*'.
                                    int wrapWidth = 220;
                                    if (MenuPanel.paused) {
                                        wrapWidth = MainCanvas.screenWidth - 20;
                                    } else if (!hasChoices) {
                                        wrapWidth = 180;
                                    }
                                    lines = GraphicsUtil.wrapText(messageQueue[length - pendingMessageCount], wrapWidth);
                                } else {
                                    lines = GraphicsUtil.splitToStrings(messageQueue[length - pendingMessageCount], '*');
                                }
                                subState = 2;
                                if (!MenuPanel.paused && messageTitles != null
                                        && messageTitles.length >= pendingMessageCount) {
                                    dialog.setupMenu(2, new String[]{messageTitles[messageTitles.length - pendingMessageCount]},
                                            null);
                                } else {
                                    dialog.setupMenu(2, null, null);
                                }
                                dialog.setTips(lines);
                                dialog.mode = 1;
                            } else if (currentNpc >= 0 && npcUnits[currentNpc].dialogLines != null) {
                                hasText = true;
                                lines = npcUnits[currentNpc].dialogLines;
                                dialog.setTips(lines);
                            }
                            // Choices replace the title with messageTitles[0], adding a default
                            // when there is none. The state jumps straight to choice handling (3),
                            // so the text prepared above shows as tips above the choices.
                            if (hasChoices) {
                                if (messageTitles == null) {
                                    messageTitles = new String[]{"\u83dc\u5355"};
                                }
                                dialog.setupMenu(2, new String[]{messageTitles[0]}, null);
                                if (hasText) {
                                    dialog.setTips(lines);
                                }
                                needsRefresh = true;
                                subState = 3;
                                dialog.setLabels(choiceLabels, choiceCommands);
                            }
                            // Nothing to show and no choices ends the dialog at once.
                            if (!hasChoices && !hasText) {
                                returnToGame(false);
                            }
                            break;
                        }
                    case 2:
                        {
                            if (needsRefresh) {
                                dialog.handleInput();
                                isWaiting = false;
                            }
                            if (MenuPanel.confirmPressed) {
                                cursorX = dialog.getCursor(0);
                                // Each confirm uses up one message. At zero the queue is dropped
                                // and the dialog goes to choices, a wait when cancelled is set, or
                                // back to the game. Otherwise state 1 builds the next message.
                                if (pendingMessageCount > 0) {
                                    pendingMessageCount--;
                                }
                                if (pendingMessageCount == 0) {
                                    messagesShowing = false;
                                    messageQueue = null;
                                    if (hasChoices) {
                                        needsRefresh = true;
                                        subState = 3;
                                        dialog.reset();
                                        dialog.setLabels(choiceLabels, choiceCommands);
                                        break;
                                    }
                                    if (cancelled) {
                                        beginWait();
                                        break;
                                    }
                                    returnToGame(false);
                                    break;
                                }
                                subState = 1;
                                break;
                            }
                            if (!MenuPanel.backPressed && !MainCanvas.isKeyPressed(-7)) {
                                break;
                            }
                            returnToGame(false);
                            break;
                        }
                    case 3:
                        if (needsRefresh) {
                            dialog.handleInput();
                            isWaiting = false;
                            if (MenuPanel.confirmPressed) {
                                cursorX = dialog.getCursor(2);
                                hasChoices = false;
                                if (dialog.getSubLabel().equals("no_show")) {
                                    returnToGame(true);
                                } else if (dialog.getLabelBase(2).startsWith("Tr\u01b0\u1edbc")) {
                                    sendCommand("page_up", player.playerId, null, null, null, null, true);
                                } else if (dialog.getLabelBase(2).startsWith("Ti\u1ebfp theo...")) {
                                    sendCommand("page_down", player.playerId, null, null, null, null, true);
                                } else if (cancelled && !dialog.getSubLabel().equals("none")) {
                                    beginWait();
                                    sendCommand("talk", player.playerId, "0", choiceCommands[cursorX], null, null, true);
                                } else {
                                    // "nc_" choices are sent and the method returns without
                                    // resetting the dialog, so it stays open while the reply is
                                    // awaited.
                                    if (dialog.getSubLabel().startsWith("nc_")) {
                                        beginWait();
                                        sendCommand("talk", player.playerId, "0", choiceCommands[cursorX], null, null,
                                                true);
                                        return;
                                    }
                                    if (!dialog.getSubLabel().equals("none") && !dialog.getLabelBase(2).startsWith("*")) {
                                        if (messageTitles != null) {
                                            selectedName = messageTitles[0];
                                        }
                                        String npcId;
                                        if (currentNpc == -1) {
                                            npcId = "0";
                                        } else {
                                            npcId = String.valueOf(npcUnits[currentNpc].id);
                                        }
                                        // npcId and the command are read before returnToGame(true).
                                        // screenState is set to 126 after it, so the wait state
                                        // replaces whatever returnToGame chose.
                                        String command = choiceCommands[cursorX];
                                        returnToGame(true);
                                        screenState = 126;
                                        beginWait();
                                        sendCommand("talk", player.playerId, npcId, command, null, null, true);
                                    } else {
                                        returnToGame(true);
                                    }
                                }
                            } else if (MenuPanel.backPressed) {
                                hasChoices = false;
                                if (cancelled) {
                                    // Backing out of a swap dialog tells the server the swap is
                                    // cancelled. cancelled is cleared only after returnToGame(true)
                                    // has run.
                                    sendCommand("talk", player.playerId, "0", "swap", player.playerId, "cancel", false);
                                    returnToGame(true);
                                    cancelled = false;
                                } else {
                                    returnToGame(false);
                                }
                            }
                        }
                        break;
                    default:
                        returnToGame(true);
                        break;
                }
                break;
            case 8:
                // Numeric input box; its caption depends on the input type
                if (inputBox == null) {
                    if (inputType == 0) {
                        inputBox = new InputBox("Gi\u00e1", 2);
                    } else if (inputType == 6) {
                        inputBox = new InputBox("L\u00f4 h\u00e0ng \u0111\u01a1n gi\u00e1, s\u1ed1 l\u01b0\u1ee3ng", 3);
                    } else if (inputType == 9) {
                        inputBox = new InputBox("Mang bi\u1ebft gi\u00e1", 2);
                    } else if (inputType == 11) {
                        inputBox = new InputBox("Nh\u1eadp s\u1ed1 c\u1ee7a ph\u00e2n h\u1ee7y", 2);
                    } else if (inputType == 3) {
                        inputBox = new InputBox("\u8d2d\u4e70\u6570\u91cf", 2);
                        // Purchase quantity starts at 1 in both the buffer and the shown text.
                        inputBox.inputBuffer.append(1);
                        inputBox.currentText = "1";
                    } else if (inputType == 12) {
                        inputBox = new InputBox("Ph\u1ee5 l\u1ee5c ph\u00ed", 2);
                    } else if (inputType == 13) {
                        inputBox = new InputBox("Xin vui l\u00f2ng nh\u1eadp s\u1ed1 ti\u1ec1n cho", 2);
                    } else {
                        inputBox = new InputBox("\u6570\u91cf", 2);
                    }
                }
                inputBox.processInput();
                if (inputBox.ready) {
                    inputBox.ready = false;
                    switch (inputType) {
                        case 0:
                            sendCommand("value", player.playerId, dialog.getSubLabel(), inputBox.currentText, null, null, false);
                            menuState = 16;
                            refreshMenu();
                            break;
                        case 1:
                            // Amounts must be non-empty text other than "0" that parses as a
                            // positive number. Otherwise a hint is shown and the player is sent
                            // back without sending anything.
                            if (inputBox.currentText != null && !inputBox.currentText.equals("0") && !inputBox.currentText.equals("")
                                    && Integer.parseInt(inputBox.currentText) > 0) {
                                // From the actor menu the money goes to actors[selectedActor] and
                                // the game resumes. Otherwise it goes to selectedName and the list
                                // screen (11) stays open.
                                if (actorMenuOpen) {
                                    sendCommand("givemoney", player.playerId, actors[selectedActor].playerId,
                                            actors[selectedActor].name, inputBox.currentText, null, false);
                                    returnToGame(true);
                                    break;
                                }
                                sendCommand("givemoney", player.playerId, "0", selectedName, inputBox.currentText, null, false);
                                screenState = 11;
                                break;
                            }
                            showHint("Xin vui l\u00f2ng nh\u1eadp s\u1ed1");
                            if (actorMenuOpen) {
                                returnToGame(true);
                                break;
                            }
                            screenState = 11;
                            break;
                        case 2:
                            if (inputBox.currentText != null && !inputBox.currentText.equals("0") && !inputBox.currentText.equals("")
                                    && Integer.parseInt(inputBox.currentText) > 0) {
                                if (actorMenuOpen) {
                                    sendCommand("give", player.playerId, dialog.getSubLabel(), actors[selectedActor].name,
                                            inputBox.currentText, null, false);
                                } else {
                                    sendCommand("give", player.playerId, dialog.getSubLabel(), selectedName, inputBox.currentText,
                                            null, false);
                                }
                                screenState = 12;
                                break;
                            }
                            showHint("Xin vui l\u00f2ng nh\u1eadp s\u1ed1");
                            screenState = 12;
                            break;
                        case 3:
                            if (inputBox.currentText != null && !inputBox.currentText.equals("0") && !inputBox.currentText.equals("")
                                    && Integer.parseInt(inputBox.currentText) > 0) {
                                beginWait();
                                sendCommand("talk", player.playerId, String.valueOf(npcUnits[currentNpc].id), "buy",
                                        dialog.getLabel(0), inputBox.currentText, false);
                                screenState = 11;
                                break;
                            }
                            showHint("Xin vui l\u00f2ng nh\u1eadp s\u1ed1 l\u01b0\u1ee3ng mua");
                            screenState = 11;
                            break;
                        case 4:
                            // For a swap, the typed amount goes into slot 0 of swapItems. Item ids
                            // fill slots 1 and up.
                            swapItems[0] = inputBox.currentText;
                            screenState = 12;
                            break;
                        case 5:
                            sendCommand("talk", player.playerId, String.valueOf(npcUnits[currentNpc].id),
                                    dialog.getSubLabel(), inputBox.currentText, null, false);
                            screenState = 4;
                            break;
                        case 6:
                            // Only type 6 reads secondText, which must not be more than
                            // getItemCount(..., 0). On failure screenState stays 8, so a new
                            // empty box appears next frame. text and secondText are sent joined by
                            // one space.
                            if (Integer.parseInt(inputBox.secondText) <= getItemCount(dialog.getSubLabel(), 0)) {
                                screenState = 11;
                                beginWait();
                                sendCommand("sell", player.playerId, dialog.getSubLabel(), "3",
                                        String.valueOf(npcUnits[currentNpc].id),
                                        new StringBuffer().append(inputBox.currentText).append(" ").append(inputBox.secondText)
                                                .toString(),
                                        true);
                                break;
                            }
                            showHint("Kh\u00f4ng qu\u00e1 nhi\u1ec1u");
                            break;
                        case 7:
                            if (inputBox.currentText != null && !inputBox.currentText.equals("0") && !inputBox.currentText.equals("")
                                    && Integer.parseInt(inputBox.currentText) > 0) {
                                screenState = 11;
                                beginWait();
                                sendCommand("sell", player.playerId, dialog.getSubLabel(), "0",
                                        String.valueOf(npcUnits[currentNpc].id), inputBox.currentText, true);
                                break;
                            }
                            showHint("Xin vui l\u00f2ng nh\u1eadp s\u1ed1");
                            screenState = 11;
                            break;
                        case 8:
                        case 10:
                            beginWait();
                            sendCommand("shop", player.playerId, String.valueOf(cursorX), "buy", dialog.getSubLabel(),
                                    inputBox.currentText, false);
                            screenState = 11;
                            break;
                        case 9:
                            sendCommand("lookValue", player.playerId, "0", inputBox.currentText, null, null, false);
                            screenState = 3;
                            subState = 2;
                            break;
                        case 11:
                            {
                                // Decompose needs a positive amount no larger than what
                                // getItemCount reports for the selected entry.
                                int available = getItemCount(dialog.getSubLabel(), dialog.getCursor(0));
                                int amount = Integer.parseInt(inputBox.currentText);
                                if (amount > 0 && available >= amount) {
                                    beginWait();
                                    sendCommand("decompose", player.playerId, dialog.getSubLabel(), inputBox.currentText, null,
                                            null, true);
                                } else {
                                    showHint("B\u1ea5t h\u1ee3p ph\u00e1p s\u1ed1 kh\u00f4ng decomposable");
                                }
                                screenState = 11;
                                break;
                            }
                        case 12:
                            {
                                // A positive amount sets the mail's hasFee and stores the
                                // amount in fee. 0 or less clears both. A mail with a fee later
                                // needs at least fee silver to extract.
                                int amount = Integer.parseInt(inputBox.currentText);
                                if (amount > 0) {
                                    MenuPanel.currentMail.hasFee = true;
                                    MenuPanel.currentMail.fee = amount;
                                } else {
                                    MenuPanel.currentMail.hasFee = false;
                                    MenuPanel.currentMail.fee = 0;
                                }
                                screenState = 28;
                                break;
                            }
                        case 13:
                            {
                                // A positive amount makes this a coin attachment: hasAttachment, attachmentId
                                // 0, and the amount in attachmentCount. A non-positive amount leaves the mail
                                // as it was.
                                int amount = Integer.parseInt(inputBox.currentText);
                                if (amount > 0) {
                                    MenuPanel.currentMail.hasAttachment = true;
                                    MenuPanel.currentMail.hasFee = false;
                                    MenuPanel.currentMail.attachmentId = 0;
                                    MenuPanel.currentMail.attachmentCount = amount;
                                }
                                screenState = 28;
                                break;
                            }
                        default:
                            break;
                    }
                    // Cleared after every confirm, including the type 6 failure that stays on
                    // screen 8.
                    inputBox = null;
                    break;
                }
                // Abort routing: cancelled → 10; types 3 and 11 → 11; 2 and 4 → 12; 5 → 4; 12 and
                // 13 → mail compose (28) with mode 0; anything else resumes the game.
                if (inputBox.confirmed) {
                    inputBox.confirmed = false;
                    inputBox = null;
                    if (cancelled) {
                        screenState = 10;
                        break;
                    }
                    if (inputType != 3 && inputType != 11) {
                        if (inputType != 4 && inputType != 2) {
                            if (inputType == 5) {
                                screenState = 4;
                                break;
                            }
                            if (inputType != 12 && inputType != 13) {
                                returnToGame(false);
                                break;
                            }
                            screenState = 28;
                            dialog.mode = 0;
                            break;
                        }
                        screenState = 12;
                        break;
                    }
                    screenState = 11;
                }
                break;
            case 9:
                {
                    dialog.handleInput();
                    if (!MenuPanel.backPressed && !MenuPanel.confirmPressed) {
                        break;
                    }
                    returnToGame(true);
                    break;
                }
            case 10:
            case 20:
                {
                    // Read before refreshMenu(), which may change screenState. Only state 20
                    // applies the key state.
                    boolean applyKeys = screenState == 20;
                    refreshMenu();
                    if (applyKeys) {
                        restoreMenuPosition();
                    }
                    if (subState == 1 && MenuPanel.backPressed) {
                        returnToGame(true);
                    }
                    break;
                }
            case 11:
                {
                    if (needsRefresh) {
                        isWaiting = false;
                        dialog.handleInput();
                        if (subState == 15) {
                            // In the chat channel list, 0 opens the chat form directly
                            if (MainCanvas.isKeyPressed(Canvas.KEY_NUM0)) {
                                selectedName = null;
                                // The 0 key opens the chat form. Channel list rows above 1 map to
                                // channelIndex row - 1, and rows 0 and 1 both map to 0.
                                if (MenuPanel.selection[0] > 1) {
                                    DialogForm.channelIndex = MenuPanel.selection[0] - 1;
                                } else {
                                    DialogForm.channelIndex = 0;
                                }
                                FenmeRio.showForm((byte) 3, "\u804a\u5929");
                            } else if (dialog.mode != 1 && dialog.getCursor(0) != GameMessageHandler.chatChannel) {
                                castSlot = 0;
                                GameMessageHandler.chatChannel = (byte) dialog.getCursor(0);
                                showChatList(true);
                            }
                        } else if (menuState == 16 && dialog.mode == 2) {
                            assignShortcut(false);
                        } else if (menuState == 8 && dialog.mode == 2) {
                            assignShortcut(true);
                        }
                    }
                    if (MenuPanel.backPressed) {
                        // Closing from subState 14 or menuState 8 refreshes bindings and clears
                        // every bound skill name. menuState 16 only refreshes bindings.
                        if (subState != 14 && menuState != 8) {
                            if (menuState == 16) {
                                refreshBindings(0, true);
                            }
                        } else {
                            refreshBindings(0, true);
                            for (int i = 0; i < boundSkillNames.length; i++) {
                                boundSkillNames[i] = null;
                            }
                        }
                        returnToGame(true);
                    } else if (MenuPanel.confirmPressed) {
                        if (menuState == 90) {
                            // Nearby list: keys are D (door), N (npc) or P (player) followed by an index
                            int index = dialog.getCursor(1);
                            if (listItems[index] != null) {
                                int targetIndex = Integer.parseInt(optionKeys[index].substring(1));
                                if (optionKeys[index].startsWith("D")) {
                                    changeRoom(targetRoomIds[targetIndex]);
                                } else if (optionKeys[index].startsWith("N")) {
                                    currentNpc = (byte) targetIndex;
                                    // An npc with local dialog lines (cb) is shown directly.
                                    // Otherwise it is asked over the network using the absolute
                                    // value of its id.
                                    if (npcUnits[targetIndex].dialogLines != null && npcUnits[targetIndex].dialogLines.length > 0) {
                                        openNpcDialog((byte) targetIndex);
                                    } else {
                                        beginWait();
                                        screenState = 126;
                                        sendCommand("talk", player.playerId,
                                                String.valueOf(npcUnits[targetIndex].id > 0 ? npcUnits[targetIndex].id
                                                        : -npcUnits[targetIndex].id),
                                                "ask", null, null, false);
                                    }
                                } else if (optionKeys[index].startsWith("P")) {
                                    openActorMenu(targetIndex);
                                }
                            }
                        } else if (dialog.mode == 1) {
                            handleCommand(dialog.getLabelBase(1));
                            MenuPanel.selection[1] = 0;
                            // After a mode 1 command the dialog mode follows commandType. 5 goes
                            // to mode 3 or 2 by subMode, 8 and 13 go to mode 2, 7 to subMode, and
                            // 11 to mode 0. Coins reset only for 5, 8 and 13.
                            if (dialog.commandType == 5) {
                                if (dialog.subMode == 3) {
                                    dialog.mode = 3;
                                } else {
                                    dialog.mode = 2;
                                }
                                dialog.mailScrollX = 0;
                            } else if (dialog.commandType != 8 && dialog.commandType != 13) {
                                if (dialog.commandType == 7) {
                                    dialog.mode = dialog.subMode;
                                } else if (dialog.commandType == 11) {
                                    dialog.mode = 0;
                                }
                            } else {
                                dialog.mode = 2;
                                dialog.mailScrollX = 0;
                            }
                        } else if (menuState == 50) {
                            // Task help is asked for once per key. After that, taskHelpCache
                            // answers it.
                            if (!taskHelpCache.containsKey(dialog.getSubLabel())) {
                                beginWait();
                                sendCommand("taskHelp", player.playerId, "1", dialog.getSubLabel(), null, null, true);
                            }
                        } else if (menuState > 1 && dialog.mode == 2) {
                            if (dialog.commandType == 19) {
                                returnToGame(true);
                            } else if (dialog.commandType == 8) {
                                // For command type 8 the first row (selection 0) does nothing.
                                if (MenuPanel.selection[0] != 0) {
                                    handleCommand(dialog.getLabelBase(2));
                                }
                            } else {
                                handleCommand(dialog.getLabelBase(2));
                            }
                        }
                    }
                    // The nearby list always sets prevMode to 1, whatever happened this frame.
                    if (menuState == 90) {
                        prevMode = 1;
                    }
                    break;
                }
            case 12:
                {
                    // Swap item selection
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    if (MenuPanel.confirmPressed) {
                        if (cancelled) {
                            if (dialog.mode == 1) {
                                switch (dialog.getCursor(1)) {
                                    case 0:
                                        {
                                            // Confirming sends swapItems[0], then each non-null
                                            // item id, joined by '|'. Example: amount "100" with
                                            // items a and b sends "100|a|b".
                                            if (dialog.getLabel(1).equals("\u786e\u5b9a")) {
                                                beginWait();
                                                StringBuffer buffer = new StringBuffer(swapItems[0]);
                                                for (int i = 1; i < swapItems.length; i++) {
                                                    if (swapItems[i] != null) {
                                                        buffer.append('|').append(swapItems[i]);
                                                    }
                                                }
                                                sendCommand("talk", player.playerId, "0 swap", selectedName, "ok",
                                                        buffer.toString(), true);
                                                break;
                                            }
                                            // Items take the first free slot from index 1. When
                                            // all slots are full, a hint is shown and nothing
                                            // changes.
                                            boolean added = false;
                                            for (int i = 1; i < swapItems.length; i++) {
                                                if (swapItems[i] == null) {
                                                    swapItems[i] = dialog.getSubLabel();
                                                    added = true;
                                                    break;
                                                }
                                            }
                                            if (!added) {
                                                showHint("To\u00e0n v\u00e0 kh\u00f4ng th\u1ec3 tham gia");
                                            }
                                            break;
                                        }
                                    case 1:
                                        if (dialog.getLabel(1).equals("X\u00f3a")) {
                                            int index = dialog.getCursor(0);
                                            // Clearing row 0 resets the amount to "0" instead of
                                            // null, because the joined swap text always starts
                                            // with it.
                                            if (index == 0) {
                                                swapItems[0] = "0";
                                                break;
                                            }
                                            swapItems[index] = null;
                                            break;
                                        }
                                        screenState = 8;
                                        break;
                                    case 2:
                                        if (dialog.getLabel(1).equals("\u91cd\u9009")) {
                                            swapItems[0] = "0";
                                            for (int i = 1; i < swapItems.length; i++) {
                                                swapItems[i] = null;
                                            }
                                            break;
                                        }
                                        cancelSwap();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (dialog.mode == 1) {
                            screenState = 8;
                            break;
                        }
                        if (dialog.mode == 0) {
                            returnToGame(true);
                        }
                        break;
                    }
                    // With cancelled set, the swap is cancelled on the server before returning to
                    // screen 10.
                    if (MenuPanel.backPressed) {
                        if (cancelled) {
                            cancelSwap();
                        }
                        screenState = 10;
                        MenuPanel.backPressed = false;
                    }
                    break;
                }
            case 14:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.confirmPressed) {
                        returnToGame(true);
                    } else if (MenuPanel.backPressed || MainCanvas.isKeyPressed(-7)) {
                        returnToGame(true);
                    }
                    if (subState == 65) {
                        // Return to the login screen
                        NetworkThread.shutdown();
                        try {
                            // Sleeps 6 s on the calling thread after stopping the network, before
                            // clearing both bag tables and logging in again.
                            Thread.sleep(6000L);
                        } catch (InterruptedException ex) {
                        }
                        if (bagTables != null) {
                            // bagTables must have at least two tables when it is not null.
                            for (int i = 0; i < 2; i++) {
                                clearTable(bagTables[i]);
                            }
                        }
                        // Back in the game before the login goes out: a reply that comes while sendLogin
                        // waits would otherwise have its map load undone by returnToGame.
                        returnToGame(true);
                        MainCanvas.sendLogin(10);
                    }
                    break;
                }
            case 16:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    if (MenuPanel.confirmPressed) {
                        int choice = dialog.getCursor(2);
                        if (choice == 0) {
                            // Choice 0 changes to the room stored in currentNpc, choice 1 resumes
                            // the game, and any other choice changes to room 1000.
                            changeRoom(currentNpc);
                            break;
                        }
                        if (choice == 1) {
                            returnToGame(true);
                            break;
                        }
                        changeRoom(1000);
                        break;
                    }
                    if (!MenuPanel.backPressed && !MainCanvas.isKeyPressed(-7)) {
                        break;
                    }
                    returnToGame(true);
                    break;
                }
            case 17:
                if (subState == 0) {
                    dialog.handleInput();
                    if (MenuPanel.confirmPressed && dialog.mode == 1) {
                        FenmeRio.showForm((byte) 6, "S\u1eeda \u0111\u1ed5i C\u00f4ng \u01b0\u1edbc");
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        returnToGame(true);
                    }
                    break;
                }
                if (subState == 1) {
                    // In these confirm states -6 carries out the action, and -7 goes back to
                    // screen 11 without sending anything.
                    if (MainCanvas.isKeyPressed(-6)) {
                        screenState = 11;
                        sendCommand("rescind", player.playerId, dialog.getSubLabel(), null, null, null, true);
                        break;
                    }
                    if (MainCanvas.isKeyPressed(-7)) {
                        screenState = 11;
                    }
                    break;
                }
                if (subState == 2) {
                    // Here inputBox must already exist on entry. Screen 17 never creates it.
                    inputBox.processInput();
                    if (inputBox.ready) {
                        inputBox.ready = false;
                        screenState = 11;
                        sendCommand("contribute", player.playerId, "0", inputBox.currentText, null, null, true);
                        inputBox = null;
                        break;
                    }
                    if (inputBox.confirmed) {
                        inputBox.confirmed = false;
                        inputBox = null;
                        screenState = 11;
                    }
                    break;
                }
                if (subState == 3) {
                    if (MainCanvas.isKeyPressed(-6)) {
                        returnToGame(true);
                        sendCommand("secede", player.playerId, "0", null, null, null, true);
                        break;
                    }
                    if (MainCanvas.isKeyPressed(-7)) {
                        screenState = 11;
                    }
                    break;
                }
                if (subState == 5) {
                    if (MainCanvas.isKeyPressed(-6)) {
                        sendCommand("expel", player.playerId, dialog.getSubLabel(), null, null, null, true);
                        returnToGame(true);
                        break;
                    }
                    if (MainCanvas.isKeyPressed(-7)) {
                        screenState = 11;
                    }
                }
                break;
            case 18:
                {
                    // Server events: options are packed four bits each into cursorX, 15 meaning "return"
                    int option = cursorX & 0xf;
                    switch (subState) {
                        case -21:
                        case -2:
                            {
                                int keyCode = MainCanvas.getPressedDigit();
                                if (keyCode == Canvas.KEY_NUM8) {
                                    keyCode = 8;
                                }
                                if (option == 0) {
                                    subState = 0;
                                    return;
                                }
                                if (option == 12) {
                                    // In an event, options 12 and 13 stand for the key codes -6
                                    // and -7. Digits are compared with the pressed digit
                                    // unchanged.
                                    option = -6;
                                } else if (option == 13) {
                                    option = -7;
                                }
                                // Option 15, stored for an event value of "0", is taken by the 0
                                // key. It closes the event: the chat list for the key-driven kind,
                                // or handleMenuAction(0) for the -21 follow-up.
                                if (option == 15 && keyCode == 0) {
                                    if (subState == -2) {
                                        showChatList(false);
                                    } else {
                                        subState = 1;
                                        handleMenuAction(0);
                                    }
                                    cursorX >>= 4;
                                    break;
                                }
                                // A matching key on a -2 event opens the main menu and parks in
                                // -21. The next option in cursorX is then matched against menu
                                // keys rather than event keys.
                                if (keyCode == option) {
                                    if (subState == -2) {
                                        showMainMenu(false);
                                        screenState = 18;
                                        subState = -21;
                                        cursorX >>= 4;
                                    } else {
                                        subState = 1;
                                        if (option == -7) {
                                            subState = 2;
                                        }
                                        handleMenuAction(option);
                                    }
                                }
                                break;
                            }
                        case -11:
                        case -10:
                            // Timed events fire without a key once 2000 ms have passed since
                            // lastActionTime. Writing the test as frameTime - 2000 >
                            // lastActionTime means the same as "elapsed > 2000".
                            if (MainCanvas.frameTime - 2000 > lastActionTime) {
                                cursorX >>= 4;
                                if (option == 15) {
                                    subState = 1;
                                    handleMenuAction(0);
                                    lastActionTime = MainCanvas.frameTime;
                                } else if (option != 0) {
                                    subState = 1;
                                    handleMenuAction(option);
                                } else {
                                    subState = 0;
                                }
                            }
                            break;
                        case -1:
                            // The -1 kind waits 3000 ms and then consumes one option with no key
                            // press. A non-zero option opens the main menu and continues as a -11
                            // timed step.
                            if (MainCanvas.frameTime - 3000 > lastActionTime) {
                                cursorX >>= 4;
                                if (option == 15) {
                                    showChatList(false);
                                } else if (option != 0) {
                                    lastActionTime = MainCanvas.frameTime;
                                    showMainMenu(false);
                                    subState = -11;
                                    screenState = 18;
                                } else {
                                    subState = 0;
                                }
                            }
                            break;
                        default:
                            if (eventQueue.size() > 0) {
                                String[] event = (String[]) eventQueue.firstElement();
                                eventQueue.removeElementAt(0);
                                cursorX = 0;
                                int length = event.length;
                                for (int idx = 2; idx < length; idx++) {
                                    int key = Integer.parseInt(event[idx]);
                                    if (key == 0) {
                                        key = 15;
                                    }
                                    // Each option after event[1] takes one 4-bit slot, first
                                    // option lowest: (idx - 2) << 2 is 0, 4, 8 and so on. A "0"
                                    // option is stored as 15, so a zero slot always means "no more
                                    // options". Example: event {"text", "1", "3", "0"} gives
                                    // cursorX = 3 | 15 << 4 = 0xF3. That is option 3, then option
                                    // 15. Values must fit in four bits or they spill into the next
                                    // slot.
                                    cursorX |= key << (idx - 2 << 2);
                                }
                                // An event with no options and text shorter than two characters is
                                // dropped. It is already removed from the queue, so nothing is
                                // shown and no substate changes.
                                if (cursorX == 0 && event[0].length() < 2) {
                                    return;
                                }
                                // event[1] chooses the kind: "0" makes a timed event (-1),
                                // anything else a key-driven one (-2).
                                if (Integer.parseInt(event[1]) == 0) {
                                    subState = -1;
                                } else {
                                    subState = -2;
                                }
                                MenuPanel.paused = true;
                                dialog.setupMenu(2, null, null);
                                dialog.setTips(GraphicsUtil.wrapText(event[0], MainCanvas.screenWidth - 6));
                                lastActionTime = MainCanvas.frameTime;
                                break;
                            }
                            if (MainCanvas.isKeyPressed(-7)) {
                                returnToGame(true);
                            }
                            break;
                    }
                    break;
                }
            case 19:
                {
                    // Task completion
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    if (MenuPanel.confirmPressed) {
                        // Completion is sent once. The chosen entry is sent one-based (selection +
                        // 1).
                        if (hasPendingTask) {
                            beginWait();
                            sendCommand("talk", player.playerId, String.valueOf(npcUnits[currentNpc].id), "complete",
                                    selectedTarget, String.valueOf(MenuPanel.selection[2] + 1), true);
                            hasPendingTask = false;
                        }
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        returnToGame(true);
                    }
                    break;
                }
            case 21:
                {
                    // Room map
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    boolean roomFound = false;
                    if (dialog.commandType == 21 && dialog.mode == 0) {
                        // Regions are keyed "x|y" as the world map item places the cursor: column
                        // count, then cursor row, for example "3|5". roomInfo then holds [0] the id
                        // sent to "roominfo", [1] the name, [2] the room key, and [3] and [4] the
                        // level bounds.
                        String key = new StringBuffer().append(String.valueOf(dialog.cursorColumn)).append('|')
                                .append(String.valueOf(dialog.cursorRow)).toString();
                        if ((roomInfo = (String[]) regionTable.get(key)) != null) {
                            roomFound = true;
                            // Label the room by how the player's level compares with its range
                            if (roomInfo != null && roomInfo.length > 3) {
                                int minLevel = Integer.parseInt(roomInfo[3]);
                                int maxLevel = Integer.parseInt(roomInfo[4]);
                                // playerLevel is compared with roomInfo[3] and [4]. Example: bounds
                                // 10..20 give the first suffix for 9, the second for 10 through
                                // 20, and the third for 21. When maxLevel is 0 and playerLevel is
                                // above it, the plain name is used.
                                if (playerLevel < minLevel) {
                                    roomLabel = new StringBuffer().append(roomInfo[1]).append("(Nguy hi\u1ec3m)").toString();
                                } else if (playerLevel <= maxLevel) {
                                    roomLabel = new StringBuffer().append(roomInfo[1]).append("(Ph\u00f9 h\u1ee3p)").toString();
                                } else if (maxLevel != 0) {
                                    roomLabel = new StringBuffer().append(roomInfo[1]).append("(Low)").toString();
                                } else {
                                    roomLabel = roomInfo[1];
                                }
                            }
                        }
                    }
                    if (MenuPanel.confirmPressed) {
                        if (dialog.mode == 0) {
                            if (roomFound) {
                                dialog.mode = 1;
                            }
                            break;
                        }
                        if (dialog.mode == 1) {
                            String label = dialog.getLabel(1);
                            if (label.endsWith("\u67e5\u770b")) {
                                // Members are taken from roomMembers for the current room, then
                                // from roomMap, and are asked of the server only when neither has
                                // them.
                                if (currentRoomId.equals(roomInfo[2])) {
                                    dialog.commandType = 22;
                                    dialog.lines = roomMembers;
                                    break;
                                }
                                if (roomMap.containsKey(roomInfo[2])) {
                                    dialog.lines = (String[]) roomMap.get(roomInfo[2]);
                                    dialog.commandType = 22;
                                    break;
                                }
                                beginWait();
                                sendCommand("roominfo", player.playerId, "0", roomInfo[0], null, null, true);
                                break;
                            }
                            if (label.endsWith("Hu\u1ef7...")) {
                                dialog.mode = 0;
                            }
                        }
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        if (dialog.commandType == 21) {
                            // Back from the region list returns to the game. Back from its menu
                            // returns to the list. Back from a member list (22) goes back to the
                            // region list.
                            if (dialog.mode == 0) {
                                returnToGame(true);
                                releaseMapRes();
                                break;
                            }
                            if (dialog.mode == 1) {
                                dialog.mode = 0;
                            }
                            break;
                        }
                        dialog.commandType = 21;
                        dialog.mode = 0;
                    }
                    break;
                }
            case 22:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.confirmPressed) {
                        // 35 and 41 open each other, as do 38 and 44. The cursor row is kept in
                        // cursorIndex before opening 41 or 44.
                        switch (dialog.commandType) {
                            case 35:
                                dialog.cursorIndex = (byte) dialog.getCursor(1);
                                dialog.setupMenu(41, null, null);
                                break;
                            case 37:
                                break;
                            case 38:
                                dialog.cursorIndex = (byte) dialog.getCursor(1);
                                dialog.setupMenu(44, null, null);
                                break;
                            case 41:
                                dialog.setupMenu(35, null, new String[]{"1", "2", "3", "4", "5", "4", "5"});
                                break;
                            case 44:
                                dialog.setupMenu(38, null, new String[]{"1", "2", "3", "4"});
                                break;
                            default:
                                returnToGame(true);
                                break;
                        }
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        switch (dialog.commandType) {
                            case 41:
                                dialog.setupMenu(35, null, new String[]{"1", "2", "3", "4", "5", "4", "5"});
                                break;
                            case 44:
                                dialog.setupMenu(38, null, new String[]{"1", "2", "3", "4"});
                                break;
                            default:
                                returnToGame(true);
                                break;
                        }
                    }
                    break;
                }
            case 23:
                {
                    // Help
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.confirmPressed) {
                        // The second option of the help menu turns help off on the server, then
                        // clears helpMessages.
                        if (dialog.mode == 1 && MenuPanel.selection[1] == 1) {
                            sendCommand("switchHelp", player.playerId, "1", null, null, null, false);
                            showHelp = false;
                            returnToGame(true);
                            MenuPanel.helpMessages.clear();
                            break;
                        }
                        // Help checks helpMessages before noticeMessages, and screen 24 checks them the
                        // other way round. Each goes back to the game when both are empty.
                        if (MenuPanel.helpMessages.size > 0) {
                            dialog.setupMenu(51, null, new String[]{"Hu\u1ef7...", "\u0110\u00f3ng l\u1ea1i"});
                            break;
                        }
                        if (MenuPanel.noticeMessages.size > 0) {
                            dialog.setupMenu(52, null, null);
                            break;
                        }
                        returnToGame(true);
                        break;
                    }
                    if (MenuPanel.backPressed && dialog.mode == 1) {
                        returnToGame(true);
                    }
                    break;
                }
            case 24:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.confirmPressed) {
                        if (MenuPanel.noticeMessages.size > 0) {
                            dialog.setupMenu(52, null, null);
                            break;
                        }
                        if (MenuPanel.helpMessages.size > 0) {
                            dialog.setupMenu(51, null, new String[]{"Hu\u1ef7...", "\u0110\u00f3ng l\u1ea1i"});
                            break;
                        }
                        returnToGame(true);
                    }
                    break;
                }
            case 25:
                {
                    // Mail box
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.confirmPressed) {
                        if (MenuPanel.mailQueue.size > 0) {
                            if (dialog.mode == 2) {
                                // Delete the selected mail
                                Node node = MenuPanel.mailQueue.head;
                                // Walks selection[0] nodes from the head, so row 0 is the head.
                                // The same walk picks the mail to read and the mail to reply to.
                                for (int k = MenuPanel.selection[0]; k > 0; k--) {
                                    node = node.next;
                                }
                                Mail mail = (Mail) node.value;
                                sendCommand("mail", player.playerId, "0 del", mail.id, null, null, false);
                                MenuPanel.mailQueue.remove(mail);
                                dialog.mode = 0;
                                MenuPanel.selection[0] = 0;
                                break;
                            }
                            if (MenuPanel.selection[1] == 0) {
                                FenmeRio.showForm((byte) 13, "S\u00e1ch ti\u1ec3u s\u1eed");
                                break;
                            }
                            if (MenuPanel.selection[1] == 1) {
                                // Read the selected mail
                                Node node = MenuPanel.mailQueue.head;
                                for (int k = MenuPanel.selection[0]; k > 0; k--) {
                                    node = node.next;
                                }
                                MenuPanel.currentMail = (Mail) node.value;
                                screenState = 29;
                                dialog.setupMenu(59, null, new String[]{"\u63d0\u53d6"});
                                dialog.updateDescription(14);
                                // A mail is reported opened only the first time. opened marks it
                                // as already reported.
                                if (!MenuPanel.currentMail.opened) {
                                    sendCommand("mail", player.playerId, "0 open", MenuPanel.currentMail.id, null,
                                            null, false);
                                    MenuPanel.currentMail.opened = true;
                                }
                                break;
                            }
                            if (MenuPanel.selection[1] == 2) {
                                // Reply to the selected mail
                                Node node = MenuPanel.mailQueue.head;
                                for (int k = MenuPanel.selection[0]; k > 0; k--) {
                                    node = node.next;
                                }
                                MenuPanel.currentMail = (Mail) node.value;
                                MenuPanel.mailTitle = MenuPanel.currentMail.title;
                                FenmeRio.showForm((byte) 14, "S\u00e1ch ti\u1ec3u s\u1eed");
                                break;
                            }
                            if (MenuPanel.selection[1] == 3) {
                                if (dialog.mode != 2) {
                                    dialog.mode = 2;
                                }
                                break;
                            }
                            break;
                        }
                        if (MenuPanel.selection[1] == 0) {
                            FenmeRio.showForm((byte) 13, "S\u00e1ch ti\u1ec3u s\u1eed");
                        }
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        returnToGame(true);
                    }
                    break;
                }
            case 26:
                {
                    // Item swap with another player
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.confirmPressed) {
                        if (dialog.cancelPending) {
                            cancelSwap();
                            returnToGame(true);
                            break;
                        }
                        if (dialog.mode == 1) {
                            String label = dialog.getLabel(1);
                            if (dialog.subMode == 2) {
                                if (label.endsWith("\u653e\u5165")) {
                                    // At most six entries can be offered. An entry whose itemKey is
                                    // already listed is not added again.
                                    if (dialog.ownTradeItems.size >= 6) {
                                        showHint("T\u1ed1i \u0111a l\u00e0 s\u00e1u b\u00e0i b\u00e1o kinh doanh");
                                        return;
                                    }
                                    String key = dialog.getSubLabel();
                                    boolean exists = false;
                                    for (Node node = dialog.ownTradeItems.head; node != null; node = node.next) {
                                        if (((ItemEntry) node.value).itemKey.equals(key)) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        ItemEntry record = new ItemEntry();
                                        record.itemKey = dialog.getSubLabel();
                                        record.title = (String) itemNames.get(record.itemKey);
                                        record.description = (String) descriptionTable.get(record.itemKey);
                                        // Packed as count << 16 | type << 12 | icon id
                                        int packed = ((Integer) bagTables[0].get(record.itemKey)).intValue();
                                        // Example: packed 0x00031005 gives count 3, type 1 and
                                        // icon id 5. The icon id has 12 bits (0..4095) and type has 4.
                                        record.count = (short) (packed >> 16 & 0xffff);
                                        record.iconId = (short) (packed & 0xfff);
                                        record.kind = (byte) (packed >> 12 & 0xf);
                                        dialog.ownTradeItems.add(record);
                                    }
                                    dialog.mode = 2;
                                    break;
                                }
                                if (label.endsWith("Giao d\u1ecbch")) {
                                    beginWait();
                                    sendCommand("swap", player.playerId, dialog.tradePartnerId, "trade", null, null, true);
                                    dialog.mode = 2;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("Hu\u1ef7...")) {
                                    dialog.cancelPending = true;
                                    dialog.mode = 2;
                                    break;
                                }
                                if (label.endsWith("\u8bf4\u660e")) {
                                    beginWait();
                                    sendCommand("downloadobject", player.playerId, dialog.getSubLabel(), null, null, null,
                                            true);
                                    dialog.mode = 2;
                                }
                                break;
                            }
                            if (dialog.subMode == 0) {
                                if (label.endsWith("H\u1ee7y b\u1ecf")) {
                                    // Removal: a single record clears the list and row 0 uses
                                    // discard(). Any other row is unlinked by hand. Because of
                                    // that, tail and size are fixed here when the last node goes.
                                    if (dialog.ownTradeItems.size == 1) {
                                        dialog.ownTradeItems.clear();
                                    } else if (MenuPanel.selection[0] != 0) {
                                        // Unlink the selected node
                                        Node node = dialog.ownTradeItems.head;
                                        Node previous = null;
                                        for (int idx = 0; idx < MenuPanel.selection[0]; idx++) {
                                            previous = node;
                                            node = node.next;
                                        }
                                        previous.next = node.next;
                                        if (node.next == null) {
                                            dialog.ownTradeItems.tail = previous;
                                        }
                                        node.value = null;
                                        node.next = null;
                                        dialog.ownTradeItems.size--;
                                    } else {
                                        dialog.ownTradeItems.discard();
                                    }
                                    dialog.mode = dialog.subMode;
                                    MenuPanel.selection[0] = 0;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("\u6e05\u7a7a")) {
                                    dialog.ownTradeItems.clear();
                                    dialog.mode = 2;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("\u9501\u5b9a")) {
                                    // The lock sends every offered itemKey joined by '|', in list
                                    // order.
                                    StringBuffer buffer = new StringBuffer();
                                    Node node = dialog.ownTradeItems.head;
                                    while (true) {
                                        buffer.append(((ItemEntry) node.value).itemKey);
                                        node = node.next;
                                        if (node == null) {
                                            break;
                                        }
                                        buffer.append('|');
                                    }
                                    beginWait();
                                    sendCommand("swap", player.playerId, dialog.tradePartnerId, "lock", "on", buffer.toString(),
                                            true);
                                    dialog.mode = 2;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("\u89e3\u9501")) {
                                    beginWait();
                                    sendCommand("swap", player.playerId, dialog.tradePartnerId, "lock", "off", null, true);
                                    dialog.mode = 2;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("Hu\u1ef7...")) {
                                    dialog.cancelPending = true;
                                    dialog.mode = 0;
                                    break;
                                }
                                if (label.endsWith("\u8bf4\u660e")) {
                                    Node node = dialog.ownTradeItems.head;
                                    int idx = 0;
                                    while (idx < MenuPanel.selection[0]) {
                                        node = node.next;
                                        idx++;
                                    }
                                    beginWait();
                                    sendCommand("downloadobject", player.playerId, ((ItemEntry) node.value).itemKey, null, null,
                                            null, true);
                                    dialog.mode = 0;
                                }
                            }
                        }
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        // Backing out only sets cancelPending. The next confirm then cancels the
                        // swap and resumes the game.
                        dialog.cancelPending = true;
                    }
                    break;
                }
            case 27:
                {
                    // Equipment repair selection
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.confirmPressed) {
                        // Repair picks the selection[0]-th entry of repairList. Closing empties
                        // both itemCache and repairList.
                        Node node = repairList.head;
                        int idx = 0;
                        while (idx < MenuPanel.selection[0]) {
                            node = node.next;
                            idx++;
                        }
                        if (node != null) {
                            beginWait();
                            sendCommand("repair", player.playerId, ((ItemEntry) node.value).itemKey, null, null, null, true);
                            dialog.mode = 0;
                        }
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        itemCache.clear();
                        repairList.clear();
                        isRepairing = false;
                        returnToGame(true);
                    }
                    break;
                }
            case 28:
                {
                    // Compose and send mail
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.confirmPressed) {
                        // In list mode, option 0 opens the item list (58), option 1 asks for a
                        // coin amount (type 13), and option 2 only shows a hint. List mode ends
                        // after any choice.
                        if (MenuPanel.isListMode) {
                            if (MenuPanel.selection[1] == 0) {
                                dialog.commandType = 58;
                                dialog.mode = 2;
                                loadShopItems(0);
                                dialog.updateDescription(0);
                            } else if (MenuPanel.selection[1] == 1) {
                                inputType = 13;
                                screenState = 8;
                                dialog.mode = 0;
                                MenuPanel.selection[1] = 0;
                            } else if (MenuPanel.selection[1] == 2) {
                                showHint("\u6682\u4e0d\u5f00\u653e");
                                dialog.mode = 0;
                                MenuPanel.selection[1] = 0;
                            }
                            MenuPanel.isListMode = false;
                            break;
                        }
                        if (MenuPanel.selection[1] == 0) {
                            // Send format: a coin attachment sends "correspondent coin attachmentCount" with "0", an
                            // item attachment "correspondent attachmentId attachmentCount" with fee, and no attachment
                            // "correspondent 0 0" with "0". The last argument is always title and body
                            // joined by a space.
                            if (MenuPanel.currentMail.hasAttachment) {
                                if (MenuPanel.currentMail.attachmentId == 0) {
                                    sendCommand("mail", player.playerId, "0 send",
                                            new StringBuffer().append(MenuPanel.currentMail.correspondent).append(" coin ")
                                                    .append(String.valueOf(MenuPanel.currentMail.attachmentCount)).toString(),
                                            "0",
                                            new StringBuffer().append(MenuPanel.currentMail.title).append(" ")
                                                    .append(MenuPanel.currentMail.body).toString(),
                                            false);
                                } else {
                                    sendCommand("mail", player.playerId, "0 send",
                                            new StringBuffer().append(MenuPanel.currentMail.correspondent).append(" ")
                                                    .append(String.valueOf(MenuPanel.currentMail.attachmentId)).append(" ")
                                                    .append(String.valueOf(MenuPanel.currentMail.attachmentCount)).toString(),
                                            String.valueOf(MenuPanel.currentMail.fee),
                                            new StringBuffer().append(MenuPanel.currentMail.title).append(" ")
                                                    .append(MenuPanel.currentMail.body).toString(),
                                            false);
                                }
                            } else {
                                sendCommand("mail", player.playerId, "0 send",
                                        new StringBuffer().append(MenuPanel.currentMail.correspondent).append(" 0 0").toString(), "0",
                                        new StringBuffer().append(MenuPanel.currentMail.title).append(" ")
                                                .append(MenuPanel.currentMail.body).toString(),
                                        false);
                            }
                            // After sending, the mail box is rebuilt. It shows five options when
                            // mail exists and two when the box is empty.
                            screenState = 25;
                            if (MenuPanel.mailQueue.size > 0) {
                                dialog.setupMenu(53, null,
                                        new String[]{"\u65b0\u5efa", "\u9605\u8bfb", "Tr\u1ea3 l\u1eddi", "X\u00f3a",
                                        "L\u00e0m m\u1edbi"});
                                break;
                            }
                            dialog.setupMenu(53, null, new String[]{"\u65b0\u5efa", "L\u00e0m m\u1edbi"});
                            break;
                        }
                        if (MenuPanel.selection[1] == 1) {
                            FenmeRio.showForm((byte) 15, "S\u00e1ch ti\u1ec3u s\u1eed");
                            break;
                        }
                        if (MenuPanel.selection[1] == 2) {
                            MenuPanel.isListMode = true;
                            dialog.setOptions(new String[]{"\u9001\u7269", "\u9001\u94b1", "\u9080\u8bf7"});
                            MenuPanel.selection[1] = 0;
                            break;
                        }
                        if (MenuPanel.selection[1] == 3) {
                            // Remove the attachment
                            if (MenuPanel.currentMail.hasAttachment) {
                                MenuPanel.currentMail.hasAttachment = false;
                                MenuPanel.currentMail.attachmentId = 0;
                                MenuPanel.currentMail.hasFee = false;
                            }
                            dialog.mode = 0;
                            MenuPanel.selection[1] = 0;
                            break;
                        }
                        if (MenuPanel.selection[1] == 4) {
                            // A fee can be set only on an item attachment (attachmentId non-zero). A
                            // coin attachment or no attachment gets a hint.
                            if (MenuPanel.currentMail.hasAttachment) {
                                if (MenuPanel.currentMail.attachmentId != 0) {
                                    inputType = 12;
                                    screenState = 8;
                                    dialog.mode = 0;
                                    MenuPanel.selection[1] = 0;
                                    break;
                                }
                                showHint("Cho ti\u1ec1n Shihai ph\u00ed kh\u00f4ng ph\u00f9 h\u1ee3p v\u1edbi \u0111\u1ea1o \u0111\u1ee9c v\u00e0 s\u00f4ng h\u1ed3, kh\u00f4ng th\u1ec3 th\u1ef1c hi\u1ec7n!");
                                break;
                            }
                            showHint("Xin \u0111\u00ednh k\u00e8m");
                        }
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        screenState = 25;
                        if (MenuPanel.mailQueue.size > 0) {
                            dialog.setupMenu(53, null,
                                    new String[]{"\u65b0\u5efa", "\u9605\u8bfb", "Tr\u1ea3 l\u1eddi", "X\u00f3a",
                                    "L\u00e0m m\u1edbi"});
                            break;
                        }
                        dialog.setupMenu(53, null, new String[]{"\u65b0\u5efa", "L\u00e0m m\u1edbi"});
                    }
                    break;
                }
            case 29:
                {
                    // Mail attachment
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.confirmPressed) {
                        if (dialog.mode == 1 && MenuPanel.selection[1] == 0) {
                            // A paid attachment needs enough silver
                            if (MenuPanel.currentMail.hasFee && silver < MenuPanel.currentMail.fee) {
                                showHint("C\u00f3 l\u00e0 kh\u00f4ng \u0111\u1ee7 \u0111\u1ec3 tr\u00edch xu\u1ea5t c\u00e1c ph\u1ee5 ki\u1ec7n b\u1ea1c!");
                                break;
                            }
                            dialog.mode = 0;
                            sendCommand("mail", player.playerId, "0 get", MenuPanel.currentMail.id,
                                    (String) itemNames.get(String.valueOf(MenuPanel.currentMail.attachmentId)),
                                    new StringBuffer().append(String.valueOf(MenuPanel.currentMail.attachmentCount)).append(" ")
                                            .append(String.valueOf(MenuPanel.currentMail.fee)).toString(),
                                    false);
                            break;
                        }
                        screenState = 25;
                        if (MenuPanel.mailQueue.size > 0) {
                            dialog.setupMenu(53, null,
                                    new String[]{"\u65b0\u5efa", "\u9605\u8bfb", "Tr\u1ea3 l\u1eddi", "X\u00f3a",
                                    "L\u00e0m m\u1edbi"});
                            break;
                        }
                        dialog.setupMenu(53, null, new String[]{"\u65b0\u5efa", "L\u00e0m m\u1edbi"});
                        break;
                    }
                    if (MenuPanel.backPressed) {
                        screenState = 25;
                        if (MenuPanel.mailQueue.size > 0) {
                            dialog.setupMenu(53, null,
                                    new String[]{"\u65b0\u5efa", "\u9605\u8bfb", "Tr\u1ea3 l\u1eddi", "X\u00f3a",
                                    "L\u00e0m m\u1edbi"});
                            break;
                        }
                        dialog.setupMenu(53, null, new String[]{"\u65b0\u5efa", "L\u00e0m m\u1edbi"});
                    }
                    break;
                }
            case 126:
                // Waiting for the server, with a timeout
                if (isWaiting && MainCanvas.frameTime - lastActionTime <= 30000) {
                    break;
                }
                // Reached when the server answered (isWaiting cleared) or 30000 ms passed since
                // lastActionTime. Either way control goes back to the main screen.
                screenState = 1;
                break;
            default:
                break;
        }
        if (screenState != 2 && !isWaiting) {
            // Outside the waiting screens blinkTick wraps in 0..127; for example 127 becomes 0.
            // While on screen 2 or while waiting it counts without wrapping. The error overlay
            // clears once blinkTick passes 50.
            blinkTick = ++blinkTick & 0x7f;
        } else {
            blinkTick++;
        }
    }

    static String[] texts;
    static int index;
    static String guildName = "";
    static Hashtable lookupMap = new Hashtable<>(8);
    static Hashtable enemyIds = new Hashtable(16);
    static String[] listItems = new String[10];
    static int amount;
    static boolean initialized;

    static void refreshMenu() {
		resetWaiting();
		actorMenuOpen = false;
		// Every value not listed below, and the group just below, returns through returnToGame
		// without updating screenState or prevMode.
		switch (menuState) {
		case 1:
		case 2:
		case 88:
			showItemMenu();
			break;
		case 3:
		case 4:
		case 9:
		case 11:
		case 15:
		case 24:
		default:
			returnToGame(true);
			return;
		case 5:
			dialog.setupMenu(11, new String[]{selectedName + "- Booth"}, new String[]{"购买", "说明"});
			if (listLabels != null && listLabels[0] != null) {
				// The width is shifted left by 10, so a width of 240 passes 245760.
				dialog.setTips(GraphicsUtil.wrapText(listLabels[0], MainCanvas.screenWidth << 10));
			}

			loadShopItems(0);
			dialog.setLabels((String[]) null, listKeys);
			break;
		case 6:
			dialog.setupMenu(18, new String[]{"Bạn bè của tôi"}, new String[]{"私聊", "Xóa", "查看"});
			dialog.setLabels(listLabels, listKeys);
			break;
		case 7:
			dialog.setupMenu(18, new String[]{"Xung quanh các cầu thủ"}, new String[]{"Shield", "结交", "组队", "私聊"});
			dialog.setLabels(listLabels, listKeys);
			break;
		case 8:
			subState = 14;
			dialog.setupMenu(13, (String[]) null, new String[]{"Nâng cấp...", "详情"});
			int length = skillIds.length;
			String[] labels = new String[length];

			for (int i = 0; i < length; ++i) {
				labels[i] = String.valueOf(skillIds[i]);
			}

			dialog.setLabels((String[]) null, labels);
			MenuPanel.selection[2] = 0;

			// Fixed at 10 to match the size of skillIds.
			for (int i = 0; i < 10; ++i) {
				buildSkillDescription(i);
			}

			dialog.updateDescription(7);
			dialog.mailScrollX = 0;
			showSkillTip();
			break;
		case 10:
			dialog.setupMenu(18, new String[]{"队伍"}, new String[]{"踢出", "Go\u0323i", "离队", "私聊", "结交", "查看"});
			dialog.setLabels(memberNames, memberRoles);
			break;
		case 12:
			// The guild list is loaded and subState set only while initialized is false.
			if (!initialized) {
				loadMenuItems(4);
				dialog.setupMenu(2, menuTitles, (String[]) null);
				subState = 11;
			}

			dialog.updateDescription(10);
			break;
		case 13:
			dialog.setupMenu(2, new String[]{guildName}, new String[]{"盟约", "Đối thoại", "Bổ nhiệm", "职位", "Bãi nhiệm...", "驱逐", "贡献", "退帮"});
			dialog.setLabels(listLabels, listKeys);
			break;
		case 14:
			dialog.setupMenu(18, new String[]{"CIA"}, new String[]{"探寻", "Xóa", "档案", "Mang...", "Khen thưởng", "猎人"});
			// listLabels is emptied even when enemyIds is empty and no labels are set.
			listLabels = new String[0];
			if (!enemyIds.isEmpty()) {
				Enumeration keys = enemyIds.keys();
				Enumeration values = enemyIds.elements();

				int size = enemyIds.size();
				String[] names = new String[size];
				String[] entries = new String[size];
				int pos = 0;

				// Pairs each key with a value by position, which relies on keys() and elements()
				// walking the table in the same order while the map is unchanged.
				while (keys.hasMoreElements()) {
					names[pos] = (String) keys.nextElement();
					entries[pos] = (String) values.nextElement();
					++pos;
				}

				dialog.setLabels(names, entries);
			}

			subState = 71;
			break;
		case 16:
		case 17:
		case 18:
			subState = 12;
			int tab = 0;
			// Always true in these cases, so tab is menuState minus 16: 16 gives tab 0, 18 gives
			// tab 2.
			if (menuState != 0) {
				tab = menuState - MENU_BAG;
			}

			dialog.setupMenu(5, new String[]{"背包", "Nhiệm vụ...", "行囊"}, (String[]) null);
			loadShopItems(tab);
			break;
		case 29:
			dialog.setupMenu(2, new String[]{"Gang công việc"}, new String[]{"S\u01b0\u0309a \u0111\u00f4\u0309i"});
			dialog.setLabels(listLabels, listKeys);
			break;
		case 30:
			showChatList(false);
			break;
		case 40:
		case 50:
			dialog.setupMenu(15, new String[]{"Hiện nhiệm vụ", "Nhiệm vụ mà có thể được truy cập"}, (String[]) null);
			showTasks();
			subState = 70;
			break;
		case 60:
			dialog.setupMenu(20, new String[]{"说明", "Giải thưởng"}, (String[]) null);
			break;
		case 80:
		case 81:
		case 82:
			if (menuState == 82) {
				dialog.setupMenu(5, new String[]{"Tôi đang bán trên chuyến"}, new String[]{"Hủy chuyến", "说明", "Trước", "Tiếp theo..."});
			} else {
				String title;
				if (menuState == 80) {
					title = "Thông tin Game";
				} else {
					title = "Cửa hàng ký gửi";
				}

				dialog.setupMenu(5, new String[]{title}, new String[]{"购买", "说明", "Trước", "Tiếp theo..."});
			}

			int codeCount = MenuPanel.itemCodes.length;
			int[] codes = new int[codeCount];

			for (int i = 0; i < codeCount; ++i) {
				// The short cast keeps only the low 16 bits, sign-extended into the int.
				codes[i] = (short) MenuPanel.itemCodes[i];
			}

			dialog.setLabels((String[]) null, listKeys);
			dialog.setValues(codes);
			dialog.setCursor(2, 0, 0);
			// Here listLabels must hold at least one entry.
			dialog.setTips(GraphicsUtil.wrapText(listLabels[0], MainCanvas.screenWidth << 10));
			break;
		case 90:
			int count = 0;

			// Counts only the leading run of non-null entries, so anything after the first null is
			// left out; a null first entry gives an empty menu.
			for (int i = 0; i < listItems.length && listItems[i] != null; ++i) {
				++count;
			}

			String[] items = new String[count];
			System.arraycopy(listItems, 0, items, 0, count);
			dialog.setupMenu(0, (String[]) null, items);
		}

		// Reached by every case except the default group.
		screenState = 11;
		prevMode = 11;
	}

    static int baseHeight = 295;
    static int tempIndex;
    static int gold;
    static int itemCooldown = 1000;              // Minimum gap between item uses in ms
    static Hashtable questTitles = new Hashtable(8);
    static Hashtable indexTable = new Hashtable(10);
    static boolean hintPending;
    static int panelX;
    static int chatTarget;
    static String[] mailBodies = null;

    /**
     * Dispatches a chosen menu label by its ending, and the first
     * matching branch wins. A label ending in a suffix tested earlier is taken by that earlier
     * branch, so keep the order when adding labels. Most branches send one request through
     * sendCommand using the player's name and either the selected actor or the menu's sub label.
     */
    static void handleCommand(String text) {
        if (text.endsWith("详情")) {
            beginWait();
            saveMenuPosition();
            // The column-2 cursor indexes skillIds, so it must stay below 10.
            sendCommand("downloadskill", player.playerId, "0", String.valueOf(skillIds[dialog.getCursor(2)]), null, null, true);
        } else if (text.endsWith("探寻")) {
            sendCommand("mouse", player.playerId, dialog.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Khen thưởng")) {
            sendCommand("offer", player.playerId, dialog.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("猎人")) {
            sendCommand("hunter", player.playerId, dialog.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("离队")) {
            // The dismiss request goes out first, then returnToGame(true) resets the screen.
            sendCommand("team", player.playerId, "0", "dismiss", null, null, false);
            returnToGame(true);
        } else if (text.endsWith("组队")) {
            beginWait();
            String name = null;
            if (actorMenuOpen) {
                // While actorMenuOpen is set, selectedActor must index a non-null entry of actors.
                // It starts at -1.
                name = actors[selectedActor].playerId;
            } else {
                name = dialog.getSubLabel();
            }
            sendCommand("team", player.playerId, name, "with", null, null, true);
        } else if (text.endsWith("Go\u0323i")) {
            beginWait();
            following = true;
            // pack the player's position into one int: x in the low bits, y from bit 15
            player.packedPos = player.posX;
            // y must be shifted past x, so x has to stay below 32768. For example, posX 10 and
            // posY 3 give 3 << 15 = 98304, plus 10, which is 98314.
            player.packedPos |= player.posY << 15;
            String name = null;
            if (actorMenuOpen) {
                name = actors[selectedActor].playerId;
            } else {
                name = dialog.getSubLabel();
            }
            sendCommand("team", player.playerId, name, "follow", null, null, true);
        } else if (text.endsWith("禅让")) {
            beginWait();
            String name = null;
            if (actorMenuOpen) {
                name = actors[selectedActor].playerId;
            } else {
                name = dialog.getSubLabel();
            }
            sendCommand("team", player.playerId, name, "demise", null, null, true);
        } else if (text.endsWith("踢出")) {
            beginWait();
            String name = null;
            if (actorMenuOpen) {
                name = actors[selectedActor].playerId;
            } else {
                name = dialog.getSubLabel();
            }
            sendCommand("team", player.playerId, name, "out", null, null, false);
        } else if (text.endsWith("Mang...")) {
            beginWait();
            saveMenuPosition();
            sendCommand("equipinfo", player.playerId, dialog.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Xóa")) {
            if (menuState == 14) {
                sendCommand("delenemy", player.playerId, dialog.getSubLabel(), null, null, null, true);
            } else if (menuState == 6) {
                sendCommand("remfriend", player.playerId, dialog.getSubLabel(), null, null, null, true);
            } else {
                beginWait();
                saveMenuPosition();
                sendCommand("del", player.playerId, "0", dialog.getSubLabel(), null, null, true);
            }
        } else if (text.endsWith("说明")) {
            beginWait();
            saveMenuPosition();
            // MenuStates 88, 1 and 2 send label 0. In the equipment view a slot holding 0 sends
            // nothing.
            if (menuState != 88 && menuState != 1 && menuState != 2) {
                if (dialog.commandType == 5 && dialog.subMode == 3) {
                    if (equippedIds[MenuPanel.selectedSlot] != 0) {
                        sendCommand("downloadobject", player.playerId, String.valueOf(equippedIds[MenuPanel.selectedSlot]), null, null, null, true);
                    }
                } else if (dialog.commandType == 11) {
                    sendCommand("downloadobject", player.playerId, dialog.keys[dialog.selection[0]], null, null, null, true);
                } else {
                    sendCommand("downloadobject", player.playerId, dialog.getSubLabel(), null, null, null, true);
                }
            } else {
                sendCommand("downloadobject", player.playerId, dialog.getLabel(0), null, null, null, true);
            }
        } else if (text.endsWith("确定")) {
            // The menu position is recorded before switching to screen state 8 with dialog 3.
            saveMenuPosition();
            panelX = dialog.getCursor(2);
            inputType = 3;
            screenState = 8;
        } else if (text.endsWith("Người mua tiềm năng")) {
            beginWait();
            if (actorMenuOpen) {
                selectedName = actors[selectedActor].name;
                sendCommand("listgoods", player.playerId, actors[selectedActor].playerId, null, null, null, true);
            } else {
                selectedName = dialog.getLabelBase(2);
                menuTitles = null;
                // menuTitles is replaced by a one-element array holding the seller.
                menuTitles = new String[]{dialog.getSubLabel()};
                sendCommand("listgoods", player.playerId, dialog.getSubLabel(), null, null, null, true);
            }
        } else if (text.endsWith("购买")) {
            if (menuState != 88 && menuState != 1) {
                if (menuState == 80) {
                    saveMenuPosition();
                    inputType = 8;
                    screenState = 8;
                } else {
                    // With the actor menu open, the goods list is requested before the buy.
                    if (actorMenuOpen) {
                        sendCommand("listgoods", player.playerId, actors[selectedActor].playerId, null, null, null, false);
                    }
                    beginWait();
                    sendCommand("buy", player.playerId, dialog.keys[dialog.selection[0]], null, null, null, true);
                }
            } else {
                saveMenuPosition();
                inputType = 3;
                screenState = 8;
            }
        } else if (text.endsWith("Bán")) {
            saveMenuPosition();
            inputType = 7;
            screenState = 8;
        } else if (text.endsWith("Gửi hàng")) {
            inputType = 6;
            screenState = 8;
            saveMenuPosition();
        } else if (text.endsWith("Hủy bỏ")) {
            beginWait();
            saveMenuPosition();
            String key = null;
            // menuState 2 takes the key from label 0 instead of the sub label.
            if (menuState == 2) {
                key = dialog.getLabel(0);
            } else {
                key = dialog.getSubLabel();
            }
            // currentNpc starts at -1 and must index npcUnits before this runs.
            sendCommand("talk", player.playerId, String.valueOf(npcUnits[currentNpc].id), "take_item", key, null, true);
        } else if (text.endsWith("Gỡ bỏ...")) {
            beginWait();
            // the item worn in the selected equipment slot
            int itemId = equippedIds[MenuPanel.selectedSlot];
            sendCommand("unwield", player.playerId, String.valueOf(itemId), null, null, null, true);
        } else if (text.endsWith("Nâng cấp...")) {
            beginWait();
            sendCommand("ugr_sk", player.playerId, dialog.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Đối với gói")) {
            saveMenuPosition();
            // An empty bagTables[2] first triggers a request for the item list, then the exchange.
            if (bagTables[2].isEmpty()) {
                sendCommand("downitemlist", player.playerId, "0", "18", null, null, false);
            }
            sendCommand("exchange", player.playerId, dialog.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Phân hủy")) {
            saveMenuPosition();
            // When getItemCount returns more than 1, this goes to state 8 / dialog 11 and sends
            // nothing yet. Otherwise it decomposes with a count of "1" at once.
            if (getItemCount(dialog.getSubLabel(), dialog.getCursor(0)) > 1) {
                screenState = 8;
                inputType = 11;
            } else {
                beginWait();
                sendCommand("decompose", player.playerId, dialog.getSubLabel(), "1", null, null, true);
            }
        } else if (text.endsWith("镶嵌")) {
            saveMenuPosition();
            sendCommand("ugr_attr", player.playerId, dialog.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Sửa đổi, đề")) {
            beginWait();
            sendCommand("repair_item", player.playerId, dialog.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Mặc định...")) {
            beginWait();
            saveMenuPosition();
            String key = dialog.getSubLabel();
            if (cooldownTable.containsKey(key)) {
                // The table holds the cooldown as a decimal string. Any other text makes parseInt
                // throw before anything is sent.
                int cooldown = Integer.parseInt((String) cooldownTable.get(key));
                int used = 0;
                // Only slots 0 to 8 are scanned. Every matching slot that is ready gets its
                // timestamp reset to now, but "use" goes out at most once from the loop.
                for (int slot = 0; slot < 9; slot++) {
                    // cooldown elapsed, also when the frame time has wrapped around
                    if (skillSlots[slot][2] == 1 && key.equals(String.valueOf(skillSlots[slot][1])) && (
                            MainCanvas.frameTime - skillSlots[slot][3] >= cooldown || (MainCanvas.frameTime < skillSlots[slot][3] && (skillSlots[slot][3] - MainCanvas.frameTime) > Integer.MAX_VALUE - cooldown)
                    )) {
                        if (used == 0) {
                            sendCommand("use", player.playerId, key, player.playerId, String.valueOf(player.posX), String.valueOf(player.posY), true);
                            used = 1;
                        }
                        lastUseTime = skillSlots[slot][3] = MainCanvas.frameTime;
                    }
                }
                // If no slot was ready or matched, "use" is still sent. So this branch always
                // sends exactly one "use".
                if (used == 0) {
                    sendCommand("use", player.playerId, key, player.playerId, String.valueOf(player.posX), String.valueOf(player.posY), true);
                }
            } else {
                sendCommand("use", player.playerId, dialog.getSubLabel(), player.playerId, String.valueOf(player.posX), String.valueOf(player.posY), true);
            }
        } else if (text.endsWith("摆摊")) {
            screenState = 8;
            inputType = 0;
        } else if (text.endsWith("Bán")) {
            saveMenuPosition();
            sendCommand("value", player.playerId, dialog.getSubLabel(), "0", null, null, true);
        } else if (text.endsWith("Huỷ")) {
            // This restores the mode saved in subMode and shows the overlay again.
            dialog.showOverlay = true;
            dialog.mode = dialog.subMode;
        } else if (text.endsWith("Lưu trữ")) {
            beginWait();
            saveMenuPosition();
            sendCommand("sell", player.playerId, dialog.getSubLabel(), "2", null, null, true);
        } else if (text.endsWith("私聊")) {
            if (subState == 15) {
                selectedName = dialog.getSubLabel();
                saveMenuPosition();
                // "-1" leaves private chat by clearing the name and setting chatMode 0. Any other
                // name opens a channel on label 1.
                if (selectedName.equals("-1")) {
                    selectedName = null;
                    DialogForm.channelIndex = 0;
                } else {
                    DialogForm.parseChannel(dialog.getLabel(1));
                }
            } else {
                if (actorMenuOpen) {
                    selectedName = actors[selectedActor].name;
                } else {
                    selectedName = dialog.getLabel(2);
                    // The name is cut before the first '/', e.g. "Name/12" becomes "Name".
                    int slashIndex = selectedName.indexOf('/');
                    if (slashIndex != -1) {
                        selectedName = selectedName.substring(0, slashIndex);
                    }
                }
                DialogForm.channelIndex = 1;
            }
            FenmeRio.showForm((byte) 3, "聊天");
        } else if (!text.endsWith("查看") && !text.endsWith("档案")) {
            if (text.endsWith("赠物")) {
                saveMenuPosition();
                if (actorMenuOpen) {
                    selectedName = actors[selectedActor].name;
                } else if (subState == 15) {
                    selectedName = dialog.getSubLabel();
                    if (selectedName.equals("-1")) {
                        showHint("Không thể cho rằng người gratuities");
                        return;
                    }
                } else {
                    selectedName = dialog.getSubLabel();
                    panelX = dialog.getCursor(2);
                }
                showItemMenu(0);
                screenState = 12;
                inputType = 2;
            } else if (text.endsWith("赠钱")) {
                if (actorMenuOpen) {
                    selectedName = actors[selectedActor].name;
                } else if (subState == 15) {
                    selectedName = dialog.getSubLabel();
                    if (selectedName.equals("-1")) {
                        showHint("Cấp tiền không thể cung cấp cho người này...");
                        return;
                    }
                    saveMenuPosition();
                } else {
                    selectedName = dialog.getLabelBase(2);
                    panelX = dialog.getCursor(2);
                }
                screenState = 8;
                inputType = 1;
            } else if (text.endsWith("Giao dịch")) {
                if (actorMenuOpen) {
                    selectedName = actors[selectedActor].playerId;
                } else {
                    selectedName = dialog.getSubLabel();
                    if (subState == 15) {
                        if (selectedName.equals("-1")) {
                            showHint("Không kinh doanh");
                            return;
                        }
                        saveMenuPosition();
                    }
                }
                beginWait();
                sendCommand("swap", player.playerId, selectedName, "ask", null, null, true);
                dialog.tradePartnerId = selectedName;
                if (selectedName == null || selectedName == "") {
                    return;
                }
                // This looks up the display name of the partner among the first actorCount
                // entries. Null slots are skipped, and the first match ends the method.
                for (int index = 0; index < actorCount; ++index) {
                    if (actors[index] == null || !actors[index].playerId.equals(selectedName)) {
                        continue;
                    }
                    dialog.tradePartnerName = actors[index].name;
                    return;
                }
            } else if (text.endsWith("结交")) {
                if (subState == 15) {
                    if (dialog.getSubLabel().equals("-1")) {
                        showHint("Có thể không được tuyên thệ nhậm chức");
                        return;
                    }
                    saveMenuPosition();
                    sendCommand("addfriend", player.playerId, "0", dialog.getSubLabel(), null, null, false);
                } else if (actorMenuOpen) {
                    beginWait();
                    sendCommand("addfriend", player.playerId, actors[selectedActor].playerId, null, null, null, true);
                } else {
                    beginWait();
                    sendCommand("addfriend", player.playerId, dialog.getSubLabel(), null, null, null, true);
                }
            } else if (text.endsWith("Bổ nhiệm")) {
                beginWait();
                sendCommand("appoint", player.playerId, dialog.getSubLabel(), null, null, null, true);
            } else if (text.endsWith("Bãi nhiệm...")) {
                screenState = 17;
                subState = 1;
            } else if (text.endsWith("贡献")) {
                screenState = 17;
                subState = 2;
                if (inputBox == null) {
                    inputBox = new InputBox("", 2);
                }
            } else if (text.endsWith("盟约")) {
                beginWait();
                sendCommand("league", player.playerId, "0", null, null, null, true);
            } else if (text.endsWith("退帮")) {
                screenState = 17;
                subState = 3;
            } else if (text.endsWith("Tuyển dụng")) {
                if (actorMenuOpen) {
                    sendCommand("recruit", player.playerId, actors[selectedActor].playerId, null, null, null, true);
                } else {
                    sendCommand("recruit", player.playerId, dialog.getSubLabel(), null, null, null, true);
                }
            } else if (text.endsWith("驱逐")) {
                screenState = 17;
                subState = 5;
            } else if (text.endsWith("职位")) {
                beginWait();
                sendCommand("partyrank", player.playerId, "0", null, null, null, true);
            } else if (text.endsWith("S\u01b0\u0309a \u0111\u00f4\u0309i")) {
                selectedName = dialog.getSubLabel();
                FenmeRio.showForm((byte) 7, "Sửa đổi, đề...");
            } else if (text.endsWith("Trước")) {
                sendCommand("page_up", player.playerId, null, null, null, null, true);
            } else if (text.endsWith("Tiếp theo...")) {
                sendCommand("page_down", player.playerId, null, null, null, null, true);
            } else if (text.endsWith("援救")) {
                beginWait();
                // These three read actors[selectedActor] without checking actorMenuOpen, so an actor
                // must already be selected.
                sendCommand("rescue", player.playerId, actors[selectedActor].playerId, null, null, null, true);
            } else if (text.endsWith("掠夺")) {
                beginWait();
                sendCommand("rob", player.playerId, actors[selectedActor].playerId, null, null, null, true);
            } else if (text.endsWith("鞭尸")) {
                beginWait();
                sendCommand("flog", player.playerId, actors[selectedActor].playerId, null, null, null, true);
            } else if (text.endsWith("查看")) {
                if (!questTexts.containsKey(dialog.getSubLabel())) {
                    beginWait();
                    sendCommand("taskrec", player.playerId, "0", dialog.getSubLabel(), null, null, true);
                }
            } else if (text.endsWith("放弃")) {
                beginWait();
                sendCommand("taskrec", player.playerId, "2", dialog.getSubLabel(), null, null, true);
            } else if (text.endsWith("比武")) {
                beginWait();
                String name = null;
                if (actorMenuOpen) {
                    name = actors[selectedActor].playerId;
                } else {
                    name = dialog.getSubLabel();
                }
                sendCommand("duel", player.playerId, name, null, null, null, true);
            } else if (text.endsWith("Sách tiểu sử")) {
            } else {
                showHint("暂不开放");
            }
        } else if (menuState != 40 && menuState != 41) {
            menuTitles = null;
            if (actorMenuOpen) {
                menuTitles = new String[]{actors[selectedActor].name};
                beginWait();
                sendCommand("look", player.playerId, actors[selectedActor].playerId, null, null, null, true);
            } else {
                saveMenuPosition();
                if (subState == 15) {
                    menuTitles = new String[]{dialog.getSubLabel()};
                    // In subState 15, a sub label of "-1" marks an entry with no target. Opening
                    // it only appends a message and sets hintPending.
                    if (menuTitles[0].equals("-1")) {
                        GameMessageHandler.pendingText.append("Không thể xem tập tin này");
                        hintPending = true;
                        return;
                    }
                } else {
                    menuTitles = new String[]{dialog.getLabel(2)};
                }
                beginWait();
                sendCommand("look", player.playerId, dialog.getSubLabel(), dialog.getSubLabel(), null, null, true);
            }
        } else if (menuState == 40 && questTexts.containsKey(dialog.getSubLabel())) {
            String key = dialog.getSubLabel();
            dialog.setupMenu(19, new String[]{(String) questTitles.get(key)}, new String[]{"查看", "放弃"});
            // The wrap width leaves four paddings of margin, e.g. screenWidth 240 and padding 5
            // give 220.
            dialog.setTips(GraphicsUtil.wrapText((String) questTexts.get(key), MainCanvas.screenWidth - dialog.padding * 4));
            dialog.goalLines = GraphicsUtil.wrapText((String) indexTable.get(key), 220);
            dialog.confirmed = false;
            // confirmed is true only when the stored flag is exactly "1". A missing key leaves it
            // false.
            if ("1".equals((String) questFlags.get(key))) {
                dialog.confirmed = true;
            }
        } else if (menuState == 41) {
            String key = dialog.getSubLabel();
            // The sub label here must be a decimal index that is valid in both listLabels and
            // mailBodies. Otherwise it throws.
            dialog.setupMenu(19, new String[]{listLabels[Integer.parseInt(key)]}, new String[]{"查看", "放弃"});
            String body = mailBodies[Integer.parseInt(key)];
            dialog.setTips(GraphicsUtil.wrapText(body, MainCanvas.screenWidth - dialog.padding * 4));
        }
    }

    // packs the menu's cursor (bits 0-6), count (bits 7-16) and scroll (from bit 17) of column 2
    static void saveMenuPosition() {
        // Each field must fit its width: cursor below 128 and count below 1024, or it bleeds into
        // the next field. For example, cursor 5, count 20 and scroll 3 give 5 | 2560 | 393216 =
        // 395781.
        chatTarget = dialog.getCursor(2);
        chatTarget |= dialog.getCount(2) << 7;
        chatTarget |= dialog.getScroll(2) << 17;
    }

    /**
     * In screen state 26 this cancels the swap with the partner in tradePartnerId, clears both panels
     * and the names, and returns to state 1. Otherwise it cancels through a talk request for
     * selectedName and goes back with returnToGame(true).
     */
    static void cancelSwap() {
        if (screenState == 26) {
            sendCommand("swap", player.playerId, dialog.tradePartnerId, "cancel", null, null, true);
            dialog.ownTradeItems.clear();
            dialog.partnerTradeItems.clear();
            dialog.tradePartnerId = null;
            dialog.tradePartnerName = null;
            screenState = 1;
        } else {
            sendCommand("talk", player.playerId, "0", "swap", selectedName, "cancel", false);
            returnToGame(true);
            cancelled = false;
            choiceOptions = null;
        }
    }

    /*
     * Holds all battle and map screen state in static fields, paints the current screen and resets
     * state at session end.
     */


    static Hashtable cachedImages = new Hashtable(6);
    static boolean isRunning = true;
    static Vector actionQueue = new Vector(8);                 // Pending NPC moves (short[] entries, some followed by a dialog string)
    static int intelligence;
    static int spawnDelay;
    static int lastSpawn;
    static int mapOffsetX;
    static int mapOffsetY;
    static short cursorZ;
    static Hashtable bindingTable = new Hashtable(11);
    static short[] skillManaCost = new short[10];
    static short[] skillExtraDamage = new short[10];
    static Hashtable guideTable;
    static Hashtable stateTable;
    static short[] rowOffsets;
    static Image keyInfoImage = null;
    static boolean canInteract;
    static byte indicatorState;
    static byte labelMode = 0;
    static byte pendingSpawn = 0;
    static boolean showMinimap = true;
    static int cellWidth;
    static int cellHeight;
    static int[] objectFrames;
    static Image[] objectImages;
    static byte chantOffsetX;
    static byte chantOffsetY;

/**
 * Mode 0 tears down the whole session and returns to idle. Any other mode clears the shared state
 * and only marks FenmeRio as not initialized.
 */
static void resetState(int mode) {
        try {
            MainCanvas.soundPlayer.reset();
            SoundPlayer.cachedKey = null;
            GameMessageHandler.lineModes = null;
            NetworkThread.pendingMode = 0;
            chantOffsetY = 0;
            chantOffsetX = 0;
            screenState = -10;
            NetworkThread.shutdown();
            clearScreen();
            clearTable(GraphicsUtil.resourceCache);
            GraphicsUtil.deleteUserStores();
            Sprite.clearAll();
            Sprite.init();
            clearTable(cachedImages);
            MainCanvas.saveSettings(2);
            clearTable(questTexts);
            clearTable(questTitles);
            clearTable(enemyIds);
            clearCaches();
            clearMapSprites();
            hintText = null;
            messageLines = null;
            // dialog must already exist. A null here ends the reset through the catch.
            dialog.helpMessage = null;
            dialog.noticeMessage = null;
            MenuPanel.noticeMessages.clear();
            MenuPanel.helpMessages.clear();
            MenuPanel.mailQueue.clear();
            MenuPanel.selectedName = null;
            MenuPanel.mailTitle = null;
            MenuPanel.currentMail = null;
            indicatorState = 0;
            damageFlashTick = 21;
            releaseHudImages();
            // The loop length comes from skillIds, which has 10 entries. skillCooldownMs has 11, so
            // its last entry is left untouched.
            for (int idx = skillIds.length - 1; idx >= 0; idx--) {
                skillIds[idx] = 0;
                skillLevels[idx] = 0;
                skillFlags[idx] = 0;
                skillNames[idx] = null;
                skillManaCost[idx] = 0;
                skillCooldownMs[idx] = 0;
                skillRange[idx] = 0;
                skillExtraDamage[idx] = 0;
            }
            for (int idx = 0; idx < skillSlots.length; idx++) {
                int[] slot = skillSlots[idx];
                slot[3] = 0;
                slot[2] = 0;
                slot[1] = 0;
                slot[0] = 0;
            }
            clearTable(bindingTable);
            if (mode == 0) {
                dialog.reset();
                for (int idx = GameMessageHandler.chatMessages.length - 1; idx >= 0; idx--) {
                    for (int col = GameMessageHandler.chatMessages[idx].length - 1; col >= 0; col--) {
                        GameMessageHandler.chatMessages[idx][col] = null;
                        GameMessageHandler.chatSenders[idx][col] = null;
                    }
                }
                if (MenuPanel.roleList.size() > 0) {
                    clearVector(MenuPanel.roleList);
                }
                releaseLevel();
                backdrop = null;
                if (player != null) {
                    player.skillSprite = null;
                    player.sprite = null;
                    player = null;
                }
                creatureCount = 0;
                npcCount = 0;
                pendingSpawn = 0;
                if (monsters != null) {
                    // Every monster entry and its unit must be non-null here.
                    for (int idx = 0; idx < monsters.length; idx++) {
                        monsters[idx].sprite.image = null;
                        monsters[idx].sprite = null;
                    }
                }
                monsters = null;
                npcUnits = null;
                if (bagTables != null) {
                    // When bagTables is set, bagTables and tipTables must both hold at least four tables.
                    for (int idx = 3; idx >= 0; idx--) {
                        clearTable(bagTables[idx]);
                        clearTable(tipTables[idx]);
                    }
                }
                if (guideTable != null) {
                    clearTable(guideTable);
                }
                if (bagTables != null) {
                    for (int idx = 0; idx < 2; idx++) {
                        clearTable(bagTables[idx]);
                    }
                }
                if (itemNames != null) {
                    clearTable(itemNames);
                }
                if (cooldownTable != null) {
                    clearTable(cooldownTable);
                }
                if (descriptionTable != null) {
                    clearTable(descriptionTable);
                }
                if (stateTable != null) {
                    clearTable(stateTable);
                }
                if (rowOffsets != null) {
                    // equippedIds must be non-null whenever rowOffsets is, and both need at least four
                    // entries.
                    for (int idx = 0; idx < 4; idx++) {
                        rowOffsets[idx] = 0;
                        equippedIds[idx] = 0;
                    }
                }
                // actors must be non-null, and actorVisible must be at least as long as actors.
                for (byte idx = 0; idx < actors.length; idx++) {
                    if (!(actors[idx] == null || actors[idx].sprite == null)) {
                        actors[idx].sprite.image = null;
                        actors[idx].sprite = null;
                    }
                    actors[idx] = null;
                    actorVisible[idx] = false;
                }
                MainCanvas.loadGame();
                if (FenmeRio.initialized && MainCanvas.mainMenu != null) {
                    MainCanvas.mainMenu.introFrames = 45;
                    MainCanvas.mainMenu.animState = 1;
                    MainCanvas.mainMenu.introDone = true;
                    MainCanvas.mainMenu.repaint();
                }
                if (MainCanvas.screenState == 4) {
                    // Blocks the calling thread for five seconds before going idle while
                    // MainCanvas is in screen state 4.
                    Thread.sleep(5000L);
                }
                MainCanvas.resetToIdle();
            } else {
                FenmeRio.initialized = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties a non-null table. Only table.clear() changes the table.
     */
    static void clearTable(Hashtable table) {
        Enumeration enumeration = table.keys();
        while (enumeration.hasMoreElements()) {
            Object object = table.get(enumeration.nextElement());
            object = null;
        }
        table.clear();
    }

    /**
     * Empties a non-null vector. Only removeAllElements() changes the vector.
     */
    static void clearVector(Vector vector) {
        Enumeration enumeration = vector.elements();
        while (enumeration.hasMoreElements()) {
            Object object = enumeration.nextElement();
            object = null;
        }
        vector.removeAllElements();
    }

    /**
     * Mode 0 opens the gift view on screen 12 and queues dialog state 2. Other modes open screen
     * 26.
     */
    static void showItemMenu(int mode) {
        if (mode == 0) {
            dialog.setupMenu(5, new String[]{"\u80cc\u5305"}, new String[]{"\u8d60\u9001"});
            loadShopItems(0);
            inputType = 2;
            screenState = 12;
            return;
        }
        dialog.setupMenu(55, null, new String[]{"\u653e\u5165", "Hu\u1ef7..."});
        // bagTables must be loaded here. The dialog switches to mode 2 only when the first bag is
        // non-empty.
        if (bagTables[0].size() > 0) {
            dialog.mode = 2;
        }
        loadShopItems(0);
        screenState = 26;
        dialog.partnerItemCursor = 0;
        // Both panels are created on first use and emptied every time, so the menu always opens
        // with empty queues.
        if (dialog.ownTradeItems == null) {
            dialog.ownTradeItems = new Queue();
        }
        dialog.ownTradeItems.clear();
        if (dialog.partnerTradeItems == null) {
            dialog.partnerTradeItems = new Queue();
        }
        dialog.partnerTradeItems.clear();
        dialog.cancelPending = false;
        dialog.selfLocked = false;
        dialog.partnerLocked = false;
        dialog.updateDescription(13);
    }

    static void showMainMenu(boolean isSub) {
        screenState = 3;
        currentNpc = -1;
        if (isSub) {
            subState = 2;
            dialog.setupMenu(0, null, subMenuItems);
            // Only a player unit in state 20 is changed. It becomes state 4 when flipped or when
            // lastDir is 3, otherwise state 0.
            if (player.sprite.getAction() != 20) {
                return;
            }
            if (Fighter.flipped || player.lastDir == 3) {
                player.sprite.setAction(4);
            } else {
                player.sprite.setAction(0);
            }
            return;
        }
        subState = 1;
        dialog.setupMenu(4, new String[]{"\u83dc\u5355"}, mainMenuItems);
        if (player.sprite.getAction() != 20) {
            return;
        }
        if (Fighter.flipped || player.lastDir == 3) {
            player.sprite.setAction(4);
        } else {
            player.sprite.setAction(0);
        }
    }

    /**
     * With keepMenu false, the tab menu is rebuilt and the current channel is selected. A refresh
     * (a new message, another channel tab) keeps the existing menu.
     */
    static final void showChatList(boolean keepMenu) {
        indicatorState = 0;
        int count = 0;
        // length is the channel's capacity, not its message count.
        int length = GameMessageHandler.chatMessages[GameMessageHandler.chatChannel].length;
        int idx = 0;
        while (idx < length) {
            if (GameMessageHandler.chatMessages[GameMessageHandler.chatChannel][idx] != null) {
                count++;
            }
            idx++;
        }
        // chatTarget packs three 7-bit values: index, count and scroll position
        int savedIndex = chatTarget & 127;
        int savedCount = chatTarget >> 7;
        savedCount &= 127;
        // The scroll field starts at bit 17, so bits 14 to 16 of chatTarget are never read here.
        // For example, (3 << 17) | (5 << 7) | 2 unpacks to index 2, count 5 and scroll 3.
        int savedScroll = chatTarget >> 17;
        savedScroll &= 127;
        if (!keepMenu) {
            dialog.setupMenu(8, new String[]{"\u7cfb\u7edf", "c\u1ed5ng chat", "\u79c1\u804a", "\u961f\u804a", "Tr\u1ee3 gi\u00fap chat"}, new String[]{"\u79c1\u804a", "\u67e5\u770b", "\u7ed3\u4ea4", "\u8d60\u7269", "\u8d60\u94b1"});
            MenuPanel.selection[0] = GameMessageHandler.chatChannel;
        }
        menuState = 30;
        screenState = 11;
        subState = 15;
        if (count > 0) {
            int src;
            String[] texts = new String[count];
            String[] senders = new String[count];
            // Copies slots count-1 down to 0 so the newest message comes first. This assumes the
            // non-null messages fill the lowest slots of the channel.
            src = count - 1;
            int dst = 0;
            while (dst < count) {
                texts[dst] = GameMessageHandler.chatMessages[GameMessageHandler.chatChannel][src];
                senders[dst] = GameMessageHandler.chatSenders[GameMessageHandler.chatChannel][src];
                src--;
                dst++;
            }
            dialog.setLabels(texts, senders);
            if (savedCount != 0) {
                // Shifts the saved selection by the number of messages added since it was saved,
                // so the same message stays selected in the newest-first list. For example, index
                // 2 saved at 5 messages becomes index 4 at 7 messages.
                MenuPanel.selection[2] = savedIndex + count - savedCount;
                dialog.setScroll(savedScroll, count - savedCount);
                // When the saved count already equals the channel capacity, the count cannot grow,
                // so the shift above is zero. The selection then moves down one row instead,
                // unless it is already on the last row.
                if (keepMenu && savedCount == length) {
                    if (MenuPanel.selection[2] < length - 1) {
                        MenuPanel.selection[2]++;
                        dialog.setScroll(savedScroll, 1);
                    }
                }
            }
        } else {
            // With no messages, a placeholder row is shown and the saved selection is not
            // restored.
            dialog.setLabels(new String[]{"\u6ca1\u6709\u6d88\u606f"}, null);
        }
    }

    /**
     * Dispatches on screenState. Most screens draw the world, the HUD, the dialog and then
     * messages, in that order, so later layers cover earlier ones.
     */
    static final void paint(Graphics graphics) {
        graphics.setFont(GraphicsUtil.smallFont);
        switch (screenState) {
            case 0:
                MainCanvas.drawDialog(graphics, 1);
                break;
            case 1:
                // The shake offset applies only to the world layers. It is undone before the
                // minimap and the prompt, and again before the HUD, so those stay still.
                if (shaking) {
                    graphics.translate(shakeX, shakeY);
                }
                // Clips world drawing above the status bar. The clip is widened to the full screen
                // later, only for background sprites.
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
                drawTargetLabels(graphics);
                paintAll(graphics);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
                if (upgradeEffectActive) {
                    drawUpgradeEffect(graphics, player.posX - boundLeft, player.posY - boundTop);
                }
                if (!(player == null || player.skillSprite == null || !player.hitFlag)) {
                    player.skillSprite.draw(graphics, player.skillX, player.skillY);
                }
                // actors must have at least actorCount entries. A damage sprite is drawn only while
                // its owner's hitFlag is set.
                for (int idx = 0; idx < actorCount; idx++) {
                    if (!(actors[idx] == null || actors[idx].skillSprite == null || !actors[idx].hitFlag)) {
                        actors[idx].skillSprite.draw(graphics, actors[idx].skillX, actors[idx].skillY);
                    }
                }
                if (shaking) {
                    graphics.translate(-shakeX, -shakeY);
                }
                if (showMinimap) {
                    drawMinimap(graphics);
                }
                if (mapReady && player.attackTimer > 0) {
                    for (int idx = targetX.length - 1; idx >= 0; idx--) {
                        // Each target's hit box is 24 by 24 and sits 28 right and 8 down from its
                        // stored point. nearDoor is set only here (screen 1 clears it each frame), and targetY must
                        // be at least as long as targetX.
                        if (isWithin(player.posX, player.posY, targetX[idx] + 28, targetY[idx] + 8, 24, 24)) {
                            nearDoor = true;
                        }
                    }
                }
                if (nearDoor && targetCode == -1) {
                    // Centres one half-width frame horizontally. With a 240-wide screen and an
                    // 80-wide image, left is (240 - 40) / 2 = 100.
                    int left = MainCanvas.screenWidth - (pressImage.getWidth() >> 1);
                    left >>= 1;
                    int top = MainCanvas.statusBarY >> 1;
                    graphics.setClip(left, top, pressImage.getWidth() >> 1, pressImage.getHeight());
                    // pressImage holds two frames side by side, and the clip shows one half-width
                    // frame. The image shifts left by one frame while (blinkTick & 7) < 4, so the
                    // frame alternates every four ticks.
                    graphics.drawImage(pressImage, left - ((blinkTick & 7) < 4 ? 1 : 0) * (pressImage.getWidth() >> 1), top, 0);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
                }
                if (shaking) {
                    graphics.translate(shakeX, shakeY);
                }
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                drawBackgroundSprites(graphics);
                if (shaking) {
                    graphics.translate(-shakeX, -shakeY);
                    // Shaking ends only once both offsets are back at zero and shakeStarted is set.
                    if (shakeX == 0 && shakeY == 0 && shakeStarted) {
                        shaking = false;
                        shakeStarted = false;
                    }
                }
                drawTeammateList(graphics);
                drawStatusIcons(graphics);
                drawHud(graphics);
                paintHud(graphics);
                drawMessages(graphics);
                // mapName must be non-null on screen 1. The "lu_leitai" map shows the party panel
                // instead of the hero panel.
                if (mapName.equals("lu_leitai")) {
                    drawPartyPanel(graphics);
                    break;
                } else {
                    if (currentCombatant != null) {
                        drawHeroPanel(graphics);
                        break;
                    }
                    break;
                }
            case 2:
                if (MainCanvas.sceneId != 5 && MainCanvas.sceneId != 8) {
                    if (MainCanvas.sceneId == 12) {
                        drawTargetLabels(graphics);
                        paintAll(graphics);
                        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        drawBackgroundSprites(graphics);
                        drawStatusIcons(graphics);
                        drawHud(graphics);
                        paintHud(graphics);
                        break;
                    }
                    if (MainCanvas.sceneId == 6) {
                        drawLoading(graphics, 2);
                    }
                    break;
                }
                drawLoading(graphics, 2);
                break;
            case 3:
            case 5:
            case 6:
            case 9:
            case 18:
                // Screen 3 in subState 16 or 21 also draws the dialog alone.
                if (screenState != 3 || (subState != 16 && subState != 21)) {
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
                    drawTargetLabels(graphics);
                    paintAll(graphics);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    drawBackgroundSprites(graphics);
                    drawTeammateList(graphics);
                    drawStatusIcons(graphics);
                    drawHud(graphics);
                    if (showMinimap) {
                        drawMinimap(graphics);
                    }
                    dialog.paintByState(graphics);
                    // The HUD is not redrawn over the dialog in subState 11 or while profileShown is
                    // set.
                    if (subState != 11 && !MenuPanel.profileShown) {
                        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        paintHud(graphics);
                    }
                } else {
                    dialog.paintByState(graphics);
                }
                if (isWaiting) {
                    drawWaiting(graphics);
                }
                drawMessages(graphics);
                break;
            case 4:
            case 7:
                dialog.paintByState(graphics);
                if (isWaiting) {
                    drawWaiting(graphics);
                }
                drawMessages(graphics);
                if (isRepairing) {
                    MainCanvas.drawDialog(graphics, 6);
                    break;
                }
                break;
            case 8:
                if (inputBox != null) {
                    inputBox.drawDialog(graphics);
                    break;
                }
                break;
            case 11:
            case 12:
            case 13:
            case 16:
                // Screen 12, and screen 11 in the listed sub or menu states, draws only the dialog
                // with no scene behind it.
                if (screenState == 11 && (subState == 2 || subState == 11 || subState == 12 || subState == 14 || subState == 15 || subState == 100 || subState == 70 || menuState == 88 || menuState == 1 || menuState == 2 || dialog.commandType == 18) || screenState == 12) {
                    dialog.paintByState(graphics);
                } else {
                    drawTargetLabels(graphics);
                    paintAll(graphics);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    drawBackgroundSprites(graphics);
                    drawStatusIcons(graphics);
                    drawHud(graphics);
                    paintHud(graphics);
                    dialog.paintByState(graphics);
                    if (showMinimap) {
                        drawMinimap(graphics);
                    }
                }
                if (isWaiting) {
                    drawWaiting(graphics);
                }
                drawMessages(graphics);
                break;
            case 14:
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
                dialog.paintByState(graphics);
                if (isWaiting) {
                    drawWaiting(graphics);
                }
                drawMessages(graphics);
                break;
            case 17:
                drawTargetLabels(graphics);
                paintAll(graphics);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                drawBackgroundSprites(graphics);
                drawStatusIcons(graphics);
                drawHud(graphics);
                paintHud(graphics);
                if (subState == 0) {
                    dialog.paintByState(graphics);
                    break;
                }
                if (subState == 2 && inputBox != null) {
                    inputBox.drawDialog(graphics);
                }
                break;
            case 19:
            case 21:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                dialog.paintByState(graphics);
                if (isWaiting) {
                    drawWaiting(graphics);
                }
                drawMessages(graphics);
                break;
            case 23:
            case 24:
                // Each paint with guidePanelY at 44 or more draws the scene behind the guide and
                // lowers guidePanelY by 20. For example, 64 becomes 44 and then 24, so the scene is
                // drawn on two paints.
                if (dialog.guidePanelY >= 44) {
                    drawTargetLabels(graphics);
                    paintAll(graphics);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    drawBackgroundSprites(graphics);
                    drawStatusIcons(graphics);
                    drawHud(graphics);
                    paintHud(graphics);
                    dialog.guidePanelY -= 20;
                }
                dialog.paintByState(graphics);
                if (isWaiting) {
                    drawWaiting(graphics);
                }
                drawMessages(graphics);
                break;
            case 126:
                drawLoading(graphics, 2);
                break;
            default:
                break;
        }
        // damageFlashTick counts up to 21 once per paint, except on screens 126 and 2. Any value of 21
        // or more means no flash, which is why the reset restores 21.
        if (!(screenState == 126 || screenState == 2 || damageFlashTick > 20)) {
            damageFlashTick = (byte) (damageFlashTick + 1);
            // Draws a three-pixel red border on four paints out of every eight, so it blinks until
            // the counter reaches 21. Starting from 0, that gives 21 paints of blinking.
            if ((damageFlashTick & 7) <= 3) {
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(16711680);
                graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
                graphics.drawRect(1, 1, MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3);
                graphics.drawRect(2, 2, MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5);
            }
        }
        if (screenState != 2 && errorVisible) {
            drawErrorMessage(graphics);
        }
    }

    // Draws the tiled backdrop and the map objects on top of it
    public static void drawSprites(Graphics graphics) {
        try {
            // backdropWidth and backdropHeight must be positive, or the tiling loops never end. The backdrop covers
            // mapLimit by mapHeight * tileHeight, starting at objectYOffset.
            for (int col = 0; col < mapLimit; col += backdropWidth) {
                for (int row = objectYOffset; row < (mapHeight * tileHeight) + objectYOffset; row += backdropHeight) {
                    graphics.drawImage(backdrop, col - boundLeft, row - boundTop, 20);
                }
            }
            int count = mapObjects.length;
            for (int idx = 0; idx < count; idx++) {
                int screenX = (getObjectColumn(mapObjects[idx]) * tileWidth) - boundLeft;
                int screenY = (getObjectRow(mapObjects[idx]) * tileHeight) - boundTop;
                int spriteNumber = getObjectSprite(mapObjects[idx]);
                int mirrored = getObjectMirror(mapObjects[idx]);
                int[] offsets = getObjectOffsets(mapObjects[idx]);
                int iconIndex = getIconSprite(mapObjects[idx]);
                getBit29(mapObjects[idx]);
                int[] iconOffsets = getIconOffsets(mapObjects[idx]);
                // spriteNumber is 1-based, and 0 means the cell has only an icon.
                if (spriteNumber != 0) {
                    int width = objectSprites[spriteNumber - 1].tileImage.getWidth();
                    // Only horizontal culling is done. An object skipped here also skips its icon,
                    // because continue bypasses the icon step.
                    if (screenX + offsets[0] < -width || screenX + offsets[0] > MainCanvas.screenWidth) {
                        continue;
                    }
                    if (objectSprites[spriteNumber - 1].kind == 3) {
                        if (objectImages != null) {
                            graphics.drawImage(objectImages[objectFrames[idx]], screenX + offsets[0], objectYOffset + screenY + offsets[1], 20);
                        }
                    } else if (objectSprites[spriteNumber - 1].kind == 1) {
                        if (mirrored == 1) {
                            paintTransformed(graphics, objectSprites[--spriteNumber].tileImage, screenX + offsets[0], (objectYOffset + screenY) + offsets[1] - objectSprites[spriteNumber].tileImage.getHeight(), 4);
                        } else {
                            // Anchor 20 is TOP | LEFT. Subtracting the image height puts the
                            // image's bottom edge on the cell's position.
                            graphics.drawImage(objectSprites[--spriteNumber].tileImage, screenX + offsets[0], (objectYOffset + screenY) + offsets[1] - objectSprites[spriteNumber].tileImage.getHeight(), 20);
                        }
                    } else if (objectSprites[spriteNumber - 1].kind == 2) {
                        // Every kind-2 object draws all effect sprites at its own position and
                        // advances them. With two such objects on the map, effects advance twice
                        // per frame.
                        for (int k = 0; k < effectList.size(); k++) {
                            Sprite sprite = (Sprite) effectList.elementAt(k);
                            sprite.draw(graphics, screenX, screenY + objectYOffset);
                            sprite.nextFrame();
                        }
                    }
                }
                if (iconIndex != 0) {
                    if (showLabels) {
                        // The dot ring radius is half the icon width, capped at 15.
                        int radius = objectSprites[iconIndex - 1].tileImage.getWidth() >> 1;
                        if (radius > 15) {
                            radius = 15;
                        }
                        paintDotRing(graphics, (screenX + iconOffsets[0]) + (objectSprites[iconIndex - 1].tileImage.getWidth() >> 1), (objectYOffset + screenY) + iconOffsets[1] - 3, radius, 10);
                    }
                    // The pre-decrement turns the 1-based icon index into an array index.
                    graphics.drawImage(objectSprites[--iconIndex].tileImage, screenX + iconOffsets[0], (objectYOffset + screenY) + iconOffsets[1] - objectSprites[iconIndex].tileImage.getHeight(), 20);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void drawStatusIcons(Graphics graphics) {
        // The first icon shows when statusFlags bits 0 to 6 are set, and the second when bits 8 to 14 are
        // set. The third shows whenever labelMode is not 3. None of them are drawn while statusFlags is
        // 0.
        if (player.statusFlags != 0) {
            if ((player.statusFlags & 127) != 0) {
                // keyInfoImage is a strip of three icons, each one third of its width wide.
                GraphicsUtil.drawImageStrip(graphics, 0, MainCanvas.statusBarY - keyInfoImage.getHeight(), 0, keyInfoImage);
            }
            if (((player.statusFlags >> 8) & 127) != 0) {
                GraphicsUtil.drawImageStrip(graphics, keyInfoImage.getWidth() / 3, MainCanvas.statusBarY - keyInfoImage.getHeight(), 1, keyInfoImage);
            }
            if (labelMode != 3) {
                GraphicsUtil.drawImageStrip(graphics, (keyInfoImage.getWidth() / 3) << 1, MainCanvas.statusBarY - keyInfoImage.getHeight(), 2, keyInfoImage);
            }
        }
    }

    // 场景绘制：地图物件、目标标签、HUD、小地图、加载画面与滚动消息

	static String[] textTable;
	static String[] auxTextTable;
	static int agility;
	static int strength;
	static int targetSelectMode;
	static short mpBarWidth = 10;
	static short expBarWidth = 10;
	private static int cachedTextWidth;
	static short messageScroll;
	static boolean hintVisible;
	static short mapBottom;
	static String regionName;
	static boolean messageVisible = true;
	// 背景图像ID数组

	// 任务标记图像

	public static void drawBackgroundSprites(Graphics graphics) {
		try {
			int length = backgroundIds.length;
			// 循环绘制背景元素
			for (int idx = 0; idx < length; idx++) {
				// The packed id stores the sprite index plus one, while objectSprites starts at 0.
				int spriteIndex = getLayerSprite(backgroundIds[idx]) - 1;

				int repeats = getLayerRepeats(backgroundIds[idx]);

				getBit12(backgroundIds[idx]);

				int drawMode = getLayerMirror(backgroundIds[idx]);

				// Background y is counted upward from mapBottom, so the screen y below is
				// mapBottom - baseY - boundTop.
				int startX = getLayerX(backgroundIds[idx]) - boundLeft;

				int baseY = getLayerY(backgroundIds[idx]);

				if (objectSprites[spriteIndex].tileImage == null) {

				}

				int width = objectSprites[spriteIndex].tileImage.getWidth();

				// An object that starts past the right screen edge is skipped whole, because its
				// tiles only extend further right.
				if (startX < MainCanvas.screenWidth) {
					// 处理普通精灵图像
					if (objectSprites[spriteIndex].kind == 1) {
						for (int tile = 0; tile <= repeats; tile++) {
							// Each object draws repeats + 1 copies side by side; copies wholly off
							// either screen edge are skipped.
							if (startX + (tile + 1) * width >= 0
									&& startX + tile * width < MainCanvas.screenWidth) {

								int height = objectSprites[spriteIndex].tileImage.getHeight();
								// 如果显示标签
								if (showLabels) {

									// The label ring is half the tile width, capped at 15, and
									// sits 3 pixels above the tile's bottom.
									int radius = width >> 1;

									// 确保半径不超过15
									if (radius > 15) {
										radius = 15;
									}

									paintDotRing(graphics, startX + tile * width + (width >> 1),
											mapBottom - baseY - boundTop + height - 3, radius, 10);
								}

								if (drawMode == 0) {
									// 绘制图像
									graphics.drawImage(objectSprites[spriteIndex].tileImage, startX + tile * width,
											mapBottom - baseY - boundTop, Graphics.LEFT | Graphics.TOP);
								} else {
									// 绘制变换后的图像
									paintTransformed(graphics, objectSprites[spriteIndex].tileImage, startX + tile * width,
											mapBottom - baseY - boundTop, 4);
								}
							}
						}
					} else if (objectSprites[spriteIndex].kind == 2) {
						// 绘制背景效果精灵
						for (int tile = 0; tile < effectList.size(); tile++) {
							// Every sprite in effectList is moved to this object and advanced one
							// frame, so each kind-2 entry advances all of them once per draw.
							Sprite sprite = (Sprite) effectList.elementAt(tile);
														// 绘制精灵
							sprite.draw(graphics, startX, baseY + objectYOffset);
							// 设置精灵帧
							sprite.nextFrame();
						}
					}
				}
			}
		} catch (Exception ex) {
			// 处理异常
			ex.printStackTrace();
		}
	}

	public static void drawForegroundSprites(Graphics graphics) {
		// The backdrop is tiled across the map width every backdropWidth pixels, so backdropWidth must be positive
		// or this loop never ends.
		try {

			// 填充背景
			for (int idx = 0; idx < mapLimit; idx += backdropWidth) {
				graphics.drawImage(backdrop, idx - boundLeft, 96 - boundTop,
						Graphics.LEFT | Graphics.TOP);
			}
			// 循环绘制前景元素
			int length = foregroundIds.length;
			// Foreground entries take their y straight from the packed field minus boundTop,
			// unlike background entries, which measure y up from mapBottom.
			for (int idx = 0; idx < length; idx++) {

				int spriteIndex = getLayerSprite(foregroundIds[idx]) - 1;

				int repeats = getLayerRepeats(foregroundIds[idx]);

				getBit12(foregroundIds[idx]);

				int drawMode = getLayerMirror(foregroundIds[idx]);

				int startX = getLayerX(foregroundIds[idx]) - boundLeft;

				int startY = getLayerY(foregroundIds[idx]) - boundTop;

				int width = objectSprites[spriteIndex].tileImage.getWidth();
				// 处理普通精灵图像
				if (objectSprites[spriteIndex].kind == 1) {
					// 绘制普通精灵图像
					for (int tile = 0; tile <= repeats; tile++) {
						if (startX + (tile + 1) * width >= 0
								&& startX + tile * width < MainCanvas.screenWidth) {
							if (drawMode == 0) {
								// 绘制图像
								graphics.drawImage(objectSprites[spriteIndex].tileImage, startX + tile * width,
										startY, Graphics.LEFT | Graphics.TOP);
							} else {
								// 绘制变换后的图像
								paintTransformed(graphics, objectSprites[spriteIndex].tileImage, startX + tile * width,
										startY, 4);
							}
						}
					}
				} else if (objectSprites[spriteIndex].kind == 2) {

				}
			}
		} catch (Exception ex) {
			// 处理异常
			ex.printStackTrace();
		}
	}

	/**
	 * Foreground and sprites are drawn first so target icons and names end up on top of them.
	 */
	private final static void drawTargetLabels(Graphics graphics) {
		drawForegroundSprites(graphics);
		drawSprites(graphics);
		// 遍历目标列表
		if (mapReady) {
			int countA = 0;
			int countB = 0;

			// Targets are visited from last to first, so lower indices paint over higher ones
			// where they overlap.
			for (int idx = targetX.length - 1; idx >= 0; idx--) {

				if (targetX[idx] > boundLeft && targetX[idx] < (viewRight)
						&& targetY[idx] > boundTop
						&& targetY[idx] < (viewBottom)) {
					int screenX = targetX[idx] - boundLeft;
					int screenY = targetY[idx] - boundTop;

					// The clip shows one 55x30 cell of roomImage; the image is shifted up by 30
					// pixels per frame, and blinkTick >> 1 & 7 picks one of 8 frames, changing
					// every 2 ticks.
					graphics.setClip(screenX, screenY, 55, 30);
					// 绘制目标图标
					graphics.drawImage(roomImage, screenX,
							screenY - 30 * (blinkTick >> 1 & 7), 0);
					// 设置剪裁区域
					graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
					// 绘制文本标签
					graphics.setColor(0);

					// Names are centred on screenX + 28, the middle of the 55-pixel icon; near the
					// map edges they are pinned left or right instead. Each name is drawn black,
					// then yellow one pixel up and right, as a shadow.
					int halfTextWidth =
							GraphicsUtil.smallFont.stringWidth(targetNames[idx]) >> 1;
					// 如果文本位置在屏幕左侧
					if (targetX[idx] + 28 - halfTextWidth < 0) {

						graphics.drawString(targetNames[idx], screenX, screenY - 21, 0);

						graphics.setColor(0x00ffff00);

						graphics.drawString(targetNames[idx], screenX + 1, screenY - 22, 0);
					} else if (targetX[idx] + 28 + halfTextWidth > mapLimit) {
						graphics.drawString(targetNames[idx], mapLimit - 1 - boundLeft,
								screenY - 21, Graphics.RIGHT | Graphics.TOP);

						graphics.setColor(0x00ffff00);

						graphics.drawString(targetNames[idx], mapLimit - boundLeft,
								screenY - 22, Graphics.RIGHT | Graphics.TOP);
					} else {
						// 绘制居中文本标签
						graphics.drawString(targetNames[idx], screenX + 28, screenY - 21, Graphics.HCENTER | Graphics.TOP);

						graphics.setColor(0x00ffff00);

						graphics.drawString(targetNames[idx], screenX + 28, screenY - 22, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
		}
	}

	protected static void drawHud(Graphics graphics) {
		int originX = 20;

		// 绘制顶部边框
		graphics.drawImage(iconFrameImage, originX, 0, 0);

		if (badgeImage != null) {
			graphics.drawImage(badgeImage, originX + 2, 2, 0);
		}

		graphics.drawImage(hpMpBarImage, originX + iconFrameImage.getWidth(), 0, 0);

		// The clip reveals only expBarWidth pixels (0 to 47) of the full hp bar image.
		graphics.setClip(originX + iconFrameImage.getWidth() + 2, 2, expBarWidth,
				hpImage.getHeight());

		// 绘制经验条
		graphics.drawImage(hpImage, originX + iconFrameImage.getWidth() + 2, 2, 0);

		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
		// 绘制HP MP条
		graphics.drawImage(hpMpBarImage, originX + iconFrameImage.getWidth(),
				hpMpBarImage.getHeight() - 1, 0);

		// 设置剪裁区域
		graphics.setClip(originX + iconFrameImage.getWidth() + 2, 9,
				mpBarWidth, mpImage.getHeight());

		// 绘制MP条
		graphics.drawImage(mpImage, originX + iconFrameImage.getWidth() + 2, 9, 0);

		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
		graphics.drawImage(levelFrameImage, originX + iconFrameImage.getWidth(),
				(hpMpBarImage.getHeight() << 1) - 2, 0);

		GraphicsUtil.drawNumber(graphics, playerLevel,
				originX + iconFrameImage.getWidth() + 2, hpMpBarImage.getHeight() << 1,
				2);
	}

	static void drawMinimap(Graphics graphics) {
		try {
			int mapViewWidth = 320;
			int mapViewHeight = 280;
			// The 320x280 view is centred on the player and then clamped. The lower bounds (0, 20)
			// are applied last, so they win when the map is smaller than the view.
			int viewX = player.posX - (mapViewWidth >> 1);
			int viewY = player.posY - (mapViewHeight >> 1);

			// 限制视图不超出地图下边界
			if (viewY + mapViewHeight > mapBottom) {
				viewY = mapBottom - mapViewHeight;
			}
			// 限制视图不超出地图右边界
			if (viewX + mapViewWidth > mapLimit) {
				viewX = mapLimit - mapViewWidth;
			}

			if (viewX < 0) {
				viewX = 0;
			}
			// 确保地图Y坐标不低于20
			if (viewY < 20) {
				viewY = 20;
			}
			// 绘制小地图背景
			int mapX = MainCanvas.screenWidth - 82;
			GraphicsUtil.drawPanel(mapX, 0, 80, 80, graphics);
			MenuPanel.drawFramedBox(graphics, mapX - 1, 0, 83, 81, MenuPanel.cornerDarkImage, 13521920, false, 0);

			// 绘制玩家位置
			graphics.setColor(16711680);
			// World offsets are divided by 4, so the 320x280 view becomes 80x70 pixels; a player
			// 160 pixels right of viewX is drawn 40 pixels into the panel.
			graphics.fillRect(mapX + ((player.posX - viewX) >> 2), (player.posY - viewY) >> 2, 4, 4);

			int colorIndex = 0;
			// 绘制其他角色位置
			graphics.setColor(16514920); // 设置颜色
			// NPC dots are only drawn while actorCount is positive.
			if (actorCount > 0) {
				for (int actorIdx = actors.length - 1; actorIdx >= 0; actorIdx--) {
					if (actors[actorIdx] != null) {
						// 位于可视范围内
						if (actors[actorIdx].posX > viewX && actors[actorIdx].posX < viewX + mapViewWidth
								&& actors[actorIdx].posY > viewY && actors[actorIdx].posY < viewY + mapViewHeight) {
							graphics.fillRect(mapX + ((actors[actorIdx].posX - viewX) >> 2),
									(actors[actorIdx].posY - viewY) >> 2, 4, 4);
						}
					}
				}
			}
			// 绘制怪物位置
			graphics.setColor(11141120);
			// 遍历怪物列表
			for (int monsterIdx = creatureCount - 1; monsterIdx >= 0; monsterIdx--) {
				// Only monsters with living set appear, and only the first creatureCount slots are
				// checked.
				if (monsters[monsterIdx] != null && monsters[monsterIdx].living) {
					// 位于可视范围内
					if (monsters[monsterIdx].posX > viewX && monsters[monsterIdx].posX < viewX + mapViewWidth
							&& monsters[monsterIdx].posY > viewY && monsters[monsterIdx].posY < viewY + mapViewHeight) {
						graphics.fillRect(mapX + ((monsters[monsterIdx].posX - viewX) >> 2),
								(monsters[monsterIdx].posY - viewY) >> 2, 4, 4);
					}
				}
			}
			// 绘制NPC位置及任务标记
			int blinkPhase = (blinkTick & 7) < 4 ? 0 : 1;

			graphics.setColor(65280);

			for (int areaIdx = 0; areaIdx < npcCount; areaIdx++) {

				if (npcUnits[areaIdx] != null) {
					// 位于可视范围内
					if (npcUnits[areaIdx].posX > viewX && npcUnits[areaIdx].posX < viewX + mapViewWidth
							&& npcUnits[areaIdx].posY > viewY && npcUnits[areaIdx].posY <= viewY + mapViewHeight) {
						int px = (npcUnits[areaIdx].posX - viewX) >> 2;
						int py = (npcUnits[areaIdx].posY - viewY) >> 2;
						graphics.fillRect(mapX + px, py, 4, 4);

						if (npcUnits[areaIdx].missionFlags != null) {
							if (missionSignImage == null) {
								missionSignImage = GraphicsUtil.loadImage("/missionSign.png");
							}

							// missionSignImage is a strip of 6 equal frames.
							int iconW = missionSignImage.getWidth() / 6;
							int height = missionSignImage.getHeight();

							byte priority = -1;

							// States above 2 are ignored, a state of 2 wins at once, and otherwise
							// the highest state found is kept. priority stays -1 when the array is
							// empty or holds no state of 2 or less.
							for (int idx2 = 0; idx2 < npcUnits[areaIdx].missionFlags.length; idx2++) {
								if (npcUnits[areaIdx].missionFlags[idx2] > 2) {
									continue;
								}

								if (npcUnits[areaIdx].missionFlags[idx2] == 2) {
									priority = 2;

									break;
								}

								if (priority < npcUnits[areaIdx].missionFlags[idx2]) {
									priority = npcUnits[areaIdx].missionFlags[idx2];
								}
							}

							if (priority <= 2) {
								int iconLeft = mapX + px + 2 - (iconW >> 1);
								int iconTop = py - height;

								int clipW = iconW;
								int clipH = height;

								// The icon's clip is narrowed so it never spills past the 80-pixel
								// minimap edges or above its top.
								if (iconLeft <= mapX) {
									clipW = iconW - (mapX - iconLeft);

									iconLeft = mapX + 1;
								} else if (iconLeft >= mapX + 80 - iconW) {
									clipW = mapX + 80 - iconLeft;
								}

								if (iconTop <= 0) {
									iconTop = 1;
								}
								// 设置剪裁区域
								graphics.setClip(iconLeft, iconTop, clipW, clipH);
								
								// Each priority owns two frames and blinkPhase picks one: 2 uses
								// frames 0-1, 1 uses 2-3, 0 uses 4-5. For priority 1 with
								// blinkPhase 1, the strip shifts left by 3 * iconW.
								graphics.drawImage(missionSignImage, mapX + px + 2 - (iconW >> 1) - ((2 - priority << 1) + blinkPhase) * iconW, py - height, 0);

								graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
							}
						}
					}
				}
			}

			graphics.setColor(0x00ff0000);

			graphics.setColor(255);
			// 绘制交互目标位置
			if (mapReady) {
				// 遍历交互目标列表
				for (int targetIdx = targetX.length - 1; targetIdx >= 0; targetIdx--) {
					if (targetX[targetIdx] > viewX && targetX[targetIdx] < viewX + mapViewWidth
							&& targetY[targetIdx] > viewY && targetY[targetIdx] < viewY + mapViewHeight) {
						graphics.fillRect(mapX + ((targetX[targetIdx] - viewX) >> 2),
								targetY[targetIdx] - viewY >> 2, 4, 4);
					}
				}
			}

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
			// 绘制地图名
			GraphicsUtil.drawShadowString(graphics, 16711680, 0, regionName,
					MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(regionName), 82);
			// 绘制玩家坐标位置
			GraphicsUtil.drawShadowString(
					graphics, 16711680, 0,
					new StringBuffer().append("(").append(player.posX).append(",").append(player.posY)
							.append(")").toString(),
					MainCanvas.screenWidth - GraphicsUtil.smallFont
							.stringWidth(new StringBuffer().append("(")
									.append(player.posX).append(",").append(player.posY).append(")")
									.toString()),
					82 + GraphicsUtil.smallFont.getHeight());

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
		} catch (Exception ex) {
		}
	}

	static void drawWaiting(Graphics graphics) {
		// 等待超过15秒则重置，否则绘制加载画面
		if (lastActionTime > 0 && (MainCanvas.frameTime - lastActionTime) > 15000) {

			resetWaiting();

			NetworkThread.flushQueue(true);

			NetworkThread.closeStreams();
		} else {
			drawLoading(graphics, 2);
		}
	}

	static void drawLoading(Graphics graphics, int stage) {

		if (stage == 1) {
			// 加载图像资源
			if (BattleController.loadingFrame1 == null) {
				// 加载启动画面图像
				BattleController.loadingFrame1 = GraphicsUtil.loadImage("/loading1.png");
				BattleController.loadingFrame2 = GraphicsUtil.loadImage("/loading2.png");
			}
			// 绘制启动画面
			// 设置剪裁区域
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			int boxX = (MainCanvas.screenWidth - 155) >> 1;
			int topY = 10;
			int barX = (MainCanvas.screenWidth - 92) >> 1;
			int barW = 280;
			int barH = 31;
			int textY = 50 + BattleController.loadingFrame1.getHeight()
					+ BattleController.loadingFrame2.getHeight();
			// 设置剪裁区域
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			// 设置颜色
			graphics.setColor(0);
			// 填充背景
			graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			graphics.drawImage(BattleController.loadingFrame1, 0, 20, 0);

			graphics.drawImage(BattleController.loadingFrame2, 0,
					35 + BattleController.loadingFrame1.getHeight(), 0);

			byte charUnitValue = GraphicsUtil.charUnit;

			int slotY = 96 - ((charUnitValue << 2) + charUnitValue) >> 1;
			// 绘制启动画面文本
			if (blinkTick % 2 == 0) {
				// 设置字体
				graphics.setFont(GraphicsUtil.largeFont);
				// 启动画面文本
				String label = "\u8bfb\u53d6\u4e2d...";
				// 设置文本颜色
				graphics.setColor(16711680);
				// 绘制启动画面文本
				graphics.drawString(label, (MainCanvas.screenWidth
						- GraphicsUtil.largeFont.stringWidth(label)) >> 1, textY, 0);
				// 恢复字体
				graphics.setFont(GraphicsUtil.smallFont);

				graphics.setColor(-1);
			}
		} else {

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);

			int x = (MainCanvas.screenWidth - loadingBox.getWidth()) >> 1;
			int y = (MainCanvas.screenHeight - 40) >> 1;

			graphics.drawImage(loadingBox, x, y, 0);

			// The bar is fully shown when blinkTick reaches 64; with a 100-pixel bar and blinkTick
			// 32, 50 pixels show.
			graphics.setClip(x + 22, y + 3,
					(blinkTick * progressBar.getWidth()) >> 6, progressBar.getHeight());

			graphics.drawImage(progressBar, x + 22, y + 3, 0);
		}

		try {

			// Every loading draw blocks the calling thread for 200 ms, which slows the loading
			// animation.
			Thread.sleep(200L);
		} catch (InterruptedException ex) {
			// 处理中断异常
		}
	}

	protected static void drawMessages(Graphics graphics) {
		// 绘制消息
		if (messageLines == null) {
			if (indicatorState > 0) {

				// Lines are taken over from GameMessageHandler and cleared there, so the same text
				// is not shown twice.
				messageLines = GameMessageHandler.wrappedLines;
				// 获取消息文本
				GameMessageHandler.wrappedLines = null;

				indicatorState = 0;
			}
		} else if (messageVisible) {

			int length = messageLines.length;
			// 绘制消息框
			if (messageScroll < ((scrollStep << 4) + 1) * length) {

				int totalHeight = GraphicsUtil.smallFontHeight * length;

				// The panel grows by scrollStep pixels per frame until it is tall enough for all
				// lines.
				int panelHeight = messageScroll > totalHeight
					? totalHeight : messageScroll + 1;

				int panelY = MainCanvas.screenHeight - panelHeight - 27;

				GraphicsUtil.drawPanel(0, panelY, MainCanvas.screenWidth, panelHeight, graphics);
				// 设置剪裁区域
				graphics.setClip(0, panelY, MainCanvas.screenWidth, panelHeight);

				graphics.setColor(0x00ffffff);

				int lineIdx = 0;
				// 绘制消息文本
				while (lineIdx < length) {
					GraphicsUtil.drawFormattedString(graphics,
							0x00ffffff, messageLines[lineIdx], 0, panelY);
					lineIdx++;

					panelY += GraphicsUtil.smallFontHeight;
				}

				messageScroll += scrollStep;
			} else {

				// Once the limit is passed, the box is dropped and the next pending lines can be
				// taken.
				messageScroll = 0;
				messageLines = null;
			}
		}
		// 绘制提示文本
		if (hintText == null) {
			// Text queued in pendingText is shown as a hint and then emptied, so it is shown once.
			if (hintPending) {

				hintPending = false;

				showHint(GameMessageHandler.pendingText.toString());

				GameMessageHandler.pendingText.delete(0, GameMessageHandler.pendingText.length());
			}

			return;
		}
		// 计算提示文本的横坐标
		int textX = MainCanvas.screenWidth + hintScroll - 30;

		if (textX > -cachedTextWidth) {

			graphics.setClip(0, 20, MainCanvas.screenWidth, GraphicsUtil.smallFontHeight);

			GraphicsUtil.drawPanel(0, 20, MainCanvas.screenWidth, GraphicsUtil.smallFontHeight, graphics);

			graphics.setColor(0x00ffffff);

			GraphicsUtil.drawFormattedString(graphics,
					0x00ffffff, hintText, textX, 20);

			hintScroll -= (scrollStep + 1) << 1;
		} else {
			// 绘制提示文本完成
			hintVisible = true;

			hintText = null;

			hintScroll = 0;
		}
		// 设置剪裁区域
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	static void updateBarLayout() {

		// Both bars are 47 pixels wide when full, so expCurrent + expRemain and Fighter.maxMp must not be zero. For
		// example, 30 of 60 exp gives 23 pixels, because the division truncates.
		expBarWidth = (short) (47 * expCurrent / (expCurrent + expRemain));
		// MP 条宽度
		mpBarWidth = (short) (47 * Fighter.mp / Fighter.maxMp);
	}

    /*
     * 底部快捷栏绘制、绘图辅助与菜单选项处理。
     */

    static boolean bQuest;
    static String[] textLines;
    static int hpPct;
    /** 状态栏上方黄色进度条的宽度 */
    static int progressWidth = 10;
    /** 动作槽的公共冷却时长 */
    static int actionCooldown = 1000;
    /** 技能槽的公共冷却时长 */
    static int skillCooldown = 1000;
    /** 为 2 时闪烁信封图标 */
    static byte mailFlag;
    static int cSetting;

    protected static final void paintHud(Graphics g) {
        int cellW = 16;
        // The nine 16-pixel slots use 144 of the width, and the rest is spread as gaps. On a
        // 240-wide screen gap = 80/9 = 8, on a 176-wide one it is 1.
        int gap = (MainCanvas.screenWidth - 160) / 9;
        int slotBaseX = 16;
        int slotBaseY = MainCanvas.statusBarY + 6;

        // 闪烁的信封图标
        if (mailFlag == 2 && (blinkTick & 7) < 4) {
            // Blinks by showing the envelope in only 4 of every 8 values of blinkTick.
            int mailX = MainCanvas.screenWidth - 13;
            int mailY = MainCanvas.statusBarY - 10;
            g.setColor(15066855);
            g.fillRect(mailX, mailY, 12, 8);
            g.setColor(7105902);
            g.drawRect(mailX, mailY, 12, 8);
            g.drawLine(mailX, mailY, mailX + 6, mailY + 4);
            g.drawLine(mailX + 6, mailY + 4, mailX + 12, mailY);
        }

        // 进度条
        int barX = 0;
        int barY = MainCanvas.statusBarY - 1;
        g.setColor(0);
        g.drawLine(0, barY, MainCanvas.screenWidth, barY);
        g.setColor(10131608);
        g.fillRect(barX, barY + 1, MainCanvas.screenWidth, 2);
        g.setColor(0);
        g.drawLine(barX, barY + 3, MainCanvas.screenWidth, barY + 3);
        g.setColor(16776960);
        g.fillRect(barX, barY + 1, progressWidth, 2);
        // 刻度线
        g.setColor(0);
        int k = 10;
        // Draws 10 tick marks every 24 pixels, at x = 0, 24, ..., 216.
        while (k > 0) {
            g.drawLine(barX, barY + 1, barX, barY + 3);
            k--;
            barX += 24;
        }

        MenuPanel.drawFramedBox(g, 0, barY + 4, MainCanvas.screenWidth, 22, MenuPanel.cornerDarkImage,
                13521920, true, 4195589);
        // Confines the slot drawing that follows to the 22-pixel bar.
        g.setClip(0, barY + 4, MainCanvas.screenWidth, 22);

        // 快捷槽底图
        for (int slot = 0; slot < 9; slot++) {
            // Background tiles start at x = 16, one pixel left of the icons drawn below.
            g.drawImage(MenuPanel.itemBoxImage, slotBaseX + (cellW + gap) * slot, slotBaseY, 0);
        }
        // 槽内图标与数字键
        int iconX = 17;
        int j = 0;
        int n = 1;
        for (int i = j; i < j + 9; i++) {
            if (skillSlots[i][0] != 0) {
                // Bits 12 to 15 equal to 3 mark an equipment icon, whose id is the low 12 bits.
                // Any other non-zero value is passed whole as a tile.
                if (((skillSlots[i][0] >> 12) & 15) == 3) {
                    GraphicsUtil.drawEquipIcon(g, iconX + i * gap, MainCanvas.statusBarY + 7, skillSlots[i][0] & 4095);
                } else {
                    MenuPanel.drawTileHighlight(g, 0, skillSlots[i][0], iconX + i * gap, MainCanvas.statusBarY + 7, true);
                }
            } else if (autoFightEnabled) {
                // controlImage is a horizontal strip of 14-pixel frames, and the 14x14 clip picks
                // one frame. Slot 1 shows frame 0, slot 7 frame 1, slot 3 frame 2, slot 5 frame 3
                // and slot 4 frame 4.
                if (i == 1) {
                    g.setClip(iconX + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(controlImage, iconX + i * gap, MainCanvas.statusBarY + 8, 0);
                } else if (i == 7) {
                    g.setClip(iconX + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(controlImage, iconX + i * gap - 14, MainCanvas.statusBarY + 8, 0);
                } else if (i == 3) {
                    g.setClip(iconX + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(controlImage, iconX + i * gap - 28, MainCanvas.statusBarY + 8, 0);
                } else if (i == 5) {
                    g.setClip(iconX + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(controlImage, iconX + i * gap - 42, MainCanvas.statusBarY + 8, 0);
                } else if (i == 4) {
                    g.setClip(iconX + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(controlImage, iconX + i * gap - 56, MainCanvas.statusBarY + 8, 0);
                }
            }
            int digit;
            // With j at 0 this is always i + 1, the keypad digit 1 to 9 shown on the slot.
            if (i == j) {
                digit = 1;
            } else if (i == j + 1) {
                digit = 2;
            } else if (i == j + 2) {
                digit = 3;
            } else if (i == j + 3) {
                digit = 4;
            } else if (i == j + 4) {
                digit = 5;
            } else if (i == j + 5) {
                digit = 6;
            } else if (i == j + 6) {
                digit = 7;
            } else if (i == j + 7) {
                digit = 8;
            } else {
                digit = 9;
            }
            // iconX has already moved 16 per slot, so the digit lands at 27 + i*(16 + gap), 10
            // pixels right of the icon at 17 + i*(16 + gap).
            GraphicsUtil.drawNumber(g, digit, iconX + 10 + (digit - n) * gap, MainCanvas.statusBarY + 15, 4);
            iconX = iconX + 16;
        }
        // 冷却遮罩
        int maskY = MainCanvas.statusBarY + 8;
        int p = 0;
        int maskX = 18;
        for (int slot = p; slot < p + 9; slot++) {
            // In auto mode, slots 1, 3, 5 and 7 never get a cooldown mask.
            if (!autoFightEnabled || (slot != 1 && slot != 3 && slot != 5 && slot != 7)) {
                int sharedCooldown;
                int slotCooldown;
                // Action slots read their cooldown from skillCooldownMs by index. Skill slots look
                // it up in cooldownTable under the index as a decimal string, and count as 0
                // (no per-slot mask) unless both bagTables[0] and the table hold that key.
                if (skillSlots[slot][2] == 0) {
                    sharedCooldown = actionCooldown;
                    slotCooldown = skillCooldownMs[skillSlots[slot][1]];
                } else {
                    sharedCooldown = skillCooldown;
                    String sk = String.valueOf(skillSlots[slot][1]);
                    if (bagTables[0].containsKey(sk) && cooldownTable.containsKey(sk)) {
                        // The table value must be a decimal string, or parseInt throws
                        // NumberFormatException and the HUD paint aborts.
                        slotCooldown = Integer.parseInt((String) cooldownTable.get(sk));
                    } else {
                        slotCooldown = 0;
                    }
                }
                // These masks are exclusive and checked in a fixed order: an action marked not
                // ready gets the full 14x14 mask, then the slot's own cooldown, and only then the
                // shared cooldown. Reordering them changes which mask shows when several apply.
                if (skillSlots[slot][2] == 0 && !skillReady[skillSlots[slot][1]]) {
                    // 动作不可用：整格遮罩
                    g.setClip(maskX, maskY, 14, 14);
                    g.drawImage(grayImage, maskX, maskY, 0);
                } else if (skillSlots[slot][3] > 2 && slotCooldown > 0
                        && (MainCanvas.frameTime <= skillSlots[slot][3] + slotCooldown
                                || MainCanvas.frameTime < skillSlots[slot][3]
                                        && MainCanvas.frameTime <= skillSlots[slot][3] - Integer.MAX_VALUE + slotCooldown)) {
                    // 本槽冷却中（含时间回绕）
                    int x1 = 14 * (MainCanvas.frameTime - skillSlots[slot][3]) / slotCooldown;
                    // Covers the case where the clock has not yet passed the stored start, which
                    // is treated as a wrap-around. Elapsed time is then measured from start minus
                    // Integer.MAX_VALUE.
                    if (MainCanvas.frameTime <= skillSlots[slot][3]) {
                        x1 = 14 * (MainCanvas.frameTime - (skillSlots[slot][3] - Integer.MAX_VALUE)) / slotCooldown;
                    }
                    // x1 is 14 times the elapsed fraction. With a cooldown of 1000 and 500
                    // elapsed, x1 = 7, so only the lower 7 rows stay masked and the mask shrinks
                    // toward the bottom as time passes.
                    g.setClip(maskX, maskY + x1, 14, 14 - x1);
                    g.drawImage(grayImage, maskX, maskY, 0);
                } else if (lastUseTime > 0 && sharedCooldown > 0
                        && (MainCanvas.frameTime <= lastUseTime + sharedCooldown
                                || MainCanvas.frameTime < lastUseTime
                                        && MainCanvas.frameTime <= lastUseTime - Integer.MAX_VALUE + sharedCooldown)) {
                    // 公共冷却中（含时间回绕）
                    int x1 = 14 - 14 * (MainCanvas.frameTime - lastUseTime) / sharedCooldown;
                    // Same wrap rule as the per-slot branch, measured from lastUseTime minus
                    // Integer.MAX_VALUE.
                    if (MainCanvas.frameTime <= lastUseTime) {
                        x1 = 14 * (MainCanvas.frameTime - (lastUseTime - Integer.MAX_VALUE)) / sharedCooldown;
                    }
                    // Here x1 is 14 minus the elapsed fraction. With a maximum of 1000 and 250
                    // elapsed, 14*250/1000 = 3, so x1 = 11 and the bottom 3 rows are masked.
                    g.setClip(maskX, maskY + x1, 14, 14 - x1);
                    g.drawImage(grayImage, maskX, maskY, 0);
                }
            }
            maskX += 16 + gap;
        }
    }

    /**
     * 以 (x1, y1) 为中心向四个象限绘制逐行收窄的点阵图案
     *
     * @param g  供绘制用
     * @param x1 中心 x
     * @param y1 中心 y
     * @param w0 水平半宽
     * @param h  垂直半高
     */
    static void paintDotRing(Graphics g, int x1, int y1, int w0, int h) {
        g.setClip(x1 - w0, y1 - h, w0 << 1, h << 1);
        g.setColor(0);
        for (int s = -1; s <= 1; s += 2) {
            for (int t = -1; t <= 1; t += 2) {
                int w = w0;
                // The row width shrinks by 1 for the first 3 rows, by 2 for the next 3, then by 3,
                // and drawing stops once it is 3 or less. With w0 = 20 the rows are 20, 19, 18,
                // 17, 15, 13, 11, 8 and 5 wide, so 9 rows when h allows.
                for (int j = 0; j < h && w > 3; j++) {
                    for (int i = 0; i < w; i += 2) {
                        // Dots are every second pixel, and odd rows shift by one, giving a
                        // checkerboard. Row 0 and column 0 are drawn by both signs.
                        g.fillRect(x1 + s * i + (j & 1), y1 + t * j, 1, 1);
                    }
                    if (j < 3) {
                        w--;
                    } else if (j < 6) {
                        w -= 2;
                    } else {
                        w -= 3;
                    }
                }
            }
        }
        // Leaves the clip set to the play area above the status bar, not to whatever it was before
        // the call.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
    }

    /**
     * 判断两点在水平和垂直方向上的距离是否都小于给定范围
     *
     * @param x1     第一点 X
     * @param y1     第一点 Y
     * @param x2     第二点 X
     * @param y2     第二点 Y
     * @param rangeX 水平范围
     * @param rangeY 垂直范围
     */
    static boolean isWithin(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int dx = ((x1 > x2) ? x1 - x2 : x2 - x1);
        int dy = ((y1 > y2) ? y1 - y2 : y2 - y1);
        // The comparison is strict, so a distance equal to the range is outside. The area is a
        // box, not a circle.
        return dx < rangeX && dy < rangeY;
    }

    /**
     * 按变换编号绘制图像
     *
     * @param g      绘制用
     * @param img    图像源，为 null 时不绘制
     * @param x1     x
     * @param y1     y
     * @param transform 变换编号 0~7，其他值不绘制
     */
    final static void paintTransformed(Graphics g, Image img, int x1, int y1, int transform) {
        if (img == null) {
            return;
        }
        // These codes are this method's own numbering, not the numeric values of the
        // Sprite.TRANS_* constants, so those constants must not be passed in directly.
        switch (transform) {
        case 0:
            g.drawImage(img, x1, y1, 0);
            break;
        case 1:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT90, x1, y1, 0);
            break;
        case 2:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x1, y1, 0);
            break;
        case 3:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT270, x1, y1, 0);
            break;
        case 4:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x1, y1, 0);
            break;
        case 5:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90, x1, y1, 0);
            break;
        case 6:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x1, y1, 0);
            break;
        case 7:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270, x1, y1, 0);
            break;
        default:
            break;
        }
    }

    static void paintEmpty(Graphics g) {
    }

    // 按当前子状态处理菜单选项
    private static void handleMenuAction(int choice) {
        switch (subState) {
        case 1:
            switch (choice) {
            case 0:
                dialog.setupMenu(4, new String[] { "系统" },
                        new String[] { "", "设置", "Hướng dẫn", "推荐", "退出" });
                subState = 19;
                break;
            case 1:
                subState = 11;
                dialog.commandType = 14;
                dialog.beginEdit();
                break;
            case 2:
                // Players whose name starts with this prefix cannot open the social menu.
                if (player.name.startsWith("游客")) {
                    showHint("Số lượt truy cập không thể sử dụng.");
                    return;
                }
                dialog.setupMenu(4, new String[] { "Hận thù" },
                        new String[] { "", "Xung quanh", "Bạn bè", "Enemy", "黑名", "Sách tiểu sử", "Phái" });
                subState = 100;
                break;
            case 3:
                if (memberNames != null) {
                    menuState = 10;
                    refreshMenu();
                    break;
                }
                showHint("没有队友");
                break;
            case 4:
                // The shortcut hint is shown only while playerLevel is below 10. The menu opens
                // either way.
                if (playerLevel < 10) {
                    showHint("Bấm các phím số 1-9 để thiết lập phím tắt");
                }
                menuState = 8;
                refreshMenu();
                break;
            case 5:
                menuState = MENU_BAG;
                if (playerLevel < 10) {
                    showHint("Bấm các phím số 1-9 để thiết lập phím tắt");
                }
                refreshMenu();
                break;
            case 6:
                menuState = MENU_TASKS;
                taskHelpStale = true;
                listLabels = null;
                listKeys = null;
                refreshMenu();
                break;
            case 7: {
                // 定位到当前区域在地图上的格子
                loadMapRes();
                regionTable.elements();
                Enumeration mapKeys = regionTable.keys();
                int length = regionTable.size();
                boolean exactOnly = false;
                // Regions ending in these suffixes must match exactly. Others also match an entry
                // ending in "Trong" that starts with the region name.
                if (regionName.endsWith("Đông") || regionName.endsWith("西")) {
                    exactOnly = true;
                }
                // Hashtable keys come in no defined order, so when several entries match, which
                // one is used is not fixed. If none matches, the previous marks and scroll stay in
                // place.
                for (int i = 0; i < length; i++) {
                    if (mapKeys.hasMoreElements()) {
                        // key: "x|y"
                        String cellKey = (String) mapKeys.nextElement();
                        String[] matches = (String[]) regionTable.get(cellKey);
                        if (matches[1].equals(regionName)
                                || !exactOnly && matches[1].endsWith("Trong") && matches[1].startsWith(regionName)) {
                            int[] coords = GraphicsUtil.splitToInts(cellKey, '|');
                            // Coordinates are cast to byte, so they must fit in -128 to 127.
                            dialog.locationColumn = dialog.cursorColumn = (byte) coords[0];
                            dialog.locationRow = dialog.cursorRow = (byte) coords[1];
                            // Centres the view on the cursor and then clamps it to the map. For
                            // example, with mapVisibleRows 8 and cursorRow 3, 3 - 4 = -1 is clamped to 0.
                            dialog.mapTopRow = (byte) (dialog.cursorRow - (MenuPanel.mapVisibleRows >> 1));
                            dialog.mapLeftColumn = (byte) (dialog.cursorColumn - (MenuPanel.mapVisibleColumns >> 1));
                            if (dialog.mapTopRow < 0) {
                                dialog.mapTopRow = 0;
                            } else if (dialog.mapTopRow >= worldMapRows - MenuPanel.mapVisibleRows) {
                                dialog.mapTopRow = (byte) (worldMapRows - MenuPanel.mapVisibleRows);
                            }
                            if (dialog.mapLeftColumn < 0) {
                                dialog.mapLeftColumn = 0;
                            } else if (dialog.mapLeftColumn >= worldMapColumns - MenuPanel.mapVisibleColumns) {
                                dialog.mapLeftColumn = (byte) (worldMapColumns - MenuPanel.mapVisibleColumns);
                            }
                            break;
                        }
                    }
                }
                // The map opens whether or not the region was found.
                dialog.setupMenu(21, null, new String[] { "查看", "Huỷ..." });
                screenState = 21;
                subState = 23;
                break;
            }
            case 8:
                // 排行榜
                beginWait();
                sendCommand("ranklist", player.playerId, null, null, null, null, true);
                break;
            case 9:
                cSetting = 0;
                showChatList(false);
                break;
            case 10:
                subState = 21;
                dialog.setupMenu(50, null, new String[] { "1", "1", "1", "1", "1", "1", "1", "1", "1" });
                break;
            default:
                break;
            }
            break;
        case 2:
            switch (choice) {
            case 1:
                subState = 21;
                dialog.setupMenu(0, null, new String[] { "Pin sạc lại tiền xu", "Dollar tiền xu", "武器店", "防具店",
                        "饰品店", "药品店", "道具店", "材料店", "other\r\n" });
                break;
            case 2:
                subState = 22;
                dialog.setupMenu(0, null, new String[] { "武器店", "防具店", "饰品店", "药品店", "道具店", "材料店", "other\r\n" });
                break;
            case 3:
                // 取消跟随
                beginWait();
                bQuest = false;
                // Following is cleared locally before the server answers.
                following = false;
                sendCommand("team", player.playerId, "0", "unfollow", null, null, true);
                break;
            case 4:
                FenmeRio.app.openLink(null);
                returnToGame(true);
                break;
            case 5:
                beginWait();
                subState = 30;
                sendCommand("rangelist", player.playerId, "0", null, null, null, true);
                break;
            case 6:
                FenmeRio.showForm((byte) 9, "推荐");
                returnToGame(true);
                break;
            case 7:
                beginWait();
                sendCommand("quit", player.playerId, null, null, null, null, true);
                break;
            default:
                break;
            }
            break;
        case 16:
            if (choice == 0) {
                return;
            }
            screenState = 14;
            // The choice maps to state 61 + choice, so choice 1 gives 62 and menu 26.
            subState = (byte) (61 + choice);
            switch (subState) {
            case 61:
                showHint("[Tài nguyên mô hình thiết lập] chức năng chưa được mở.");
                break;
            case 62:
                dialog.setupMenu(26, null, new String[] { "1", "2", "3", "4", "5" });
                break;
            case 63:
                dialog.setupMenu(27, null, new String[] { "1", "2", "3" });
                break;
            case 64:
                dialog.setupMenu(28, null, new String[] { "1", "2", "3", "4", "5" });
                break;
            case 65:
                beginWait();
                break;
            default:
                break;
            }
            break;
        case 19:
            switch (choice) {
            case 1:
                subState = 16;
                dialog.setupMenu(24, null, new String[] { "1", "2", "3", "4", "5" });
                break;
            case 2:
                subState = 71;
                dialog.setupMenu(4, new String[] { "Hướng dẫn" },
                        new String[] { "", "Ha\u0309i tiêu", "Bulletin", "NPC", "活动", "Chiến đấu", "Phái", "装备",
                        "other\r\n" });
                break;
            case 3:
                FenmeRio.showForm((byte) 9, "推荐");
                returnToGame(true);
                break;
            case 4:
                beginWait();
                sendCommand("quit", player.playerId, null, null, null, null, true);
                break;
            default:
                break;
            }
            break;
        case 21:
            showHint("暂不开放。");
            break;
        case 22:
            beginWait();
            // The chosen index is sent as the agent argument.
            sendCommand("agent", player.playerId, "0", String.valueOf(choice), null, null, true);
            break;
        case 71:
            switch (choice) {
            case 1:
                screenState = 22;
                dialog.setupMenu(31, null, null);
                break;
            case 2:
                screenState = 22;
                dialog.setupMenu(32, null, null);
                break;
            case 3:
                screenState = 22;
                dialog.setupMenu(33, null, null);
                break;
            case 4:
                showHint("[Hoạt động] tính năng chưa được mở.");
                break;
            case 5:
                screenState = 22;
                dialog.setupMenu(35, null, new String[] { "1", "2", "3", "4", "5", "4", "5" });
                break;
            case 6:
                showHint("[Gang] chức năng chưa được mở.");
                break;
            case 7:
                showHint("[Thiết bị các chức năng] chưa được mở.");
                break;
            case 8:
                screenState = 22;
                dialog.setupMenu(38, null, new String[] { "1", "2", "3", "4" });
                break;
            default:
                break;
            }
            break;
        case 100:
            switch (choice) {
            case 1:
                beginWait();
                sendCommand("who", player.playerId, "0", "1", null, null, true);
                break;
            case 2:
                beginWait();
                sendCommand("who", player.playerId, "0", "2", null, null, true);
                break;
            case 3:
                if (enemyIds.size() > 0) {
                    menuState = 14;
                    refreshMenu();
                    break;
                }
                showHint("Bạn không có CIA");
                break;
            case 4:
                showHint("[Danh sách đen] chức năng chưa mở");
                break;
            case 5:
                screenState = 25;
                // Reading, replying and deleting are offered only when mailQueue holds entries.
                if (MenuPanel.mailQueue.size > 0) {
                    dialog.setupMenu(53, null, new String[] { "新建", "阅读", "Trả lời", "Xóa", "Làm mới" });
                    break;
                }
                dialog.setupMenu(53, null, new String[] { "新建", "Làm mới" });
                break;
            case 6:
                showHint("[Gang] chức năng chưa mở");
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }


    static short nextEventId;

    // ==================== Auto-attack state ====================

    static int attackCooldown = 1000;          // Minimum gap between attacks and skills in ms


    static String pendingSkillTarget;   // Skill target name pending cast
    static String lastNpcName;


    private static final void drawErrorMessage(Graphics graphics) {
        final int desiredWidth = 100;
        final int borderPadding = 2;
        final int topPadding = 2;

        if (errorMessage != null) {
            int visibleItems = errorMessage.length;
            int itemHeight = GraphicsUtil.smallFontHeight;
            // Example: three lines of 16 on a 320-high screen give boxHeight 54 and boxY ((320 -
            // 54 - 25) >> 1) + 50 = 170.
            int boxHeight = itemHeight * visibleItems + 6;
            int boxX = (MainCanvas.screenWidth - desiredWidth) >> 1;
            int boxY = ((MainCanvas.screenHeight - boxHeight - 25) >> 1) + 50;

            // Resets any clip left by earlier drawing so the whole box is visible.
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            MenuPanel.drawFramedBox(graphics, boxX - borderPadding, boxY - borderPadding, 106, boxHeight + borderPadding + borderPadding, MenuPanel.cornerDarkImage, 13521920, true, 2687490);

            // The hand shows on two of every four ticks, which makes it blink.
            if ((blinkTick & 3) <= 1) {
                paintTransformed(graphics, handImage, boxX + 44, boxY + boxHeight - 5, 3);
            }

            int lineY = boxY + topPadding;
            boxX = boxX + borderPadding;
            graphics.setColor(16777215);
            for (int line = 0; line < visibleItems; line = line + 1) {
                GraphicsUtil.drawFormattedString(graphics, 16777215, errorMessage[line], boxX, lineY);
                lineY = lineY + itemHeight;
            }
        }
    }

    static void showDialogLines(String[] strings) {
        // A null array leaves the screen state unchanged.
        if (strings != null) {
            screenState = 17;
            subState = 0;
            // Create alliance dialog
            dialog.setupMenu(4, new String[]{"\u76df\u7ea6"}, new String[]{"S\u01b0\u0309a \u0111\u00f4\u0309i"});
            dialog.setTips(strings);
        }
    }

    /**
     * Updates nearby NPCs, players and monsters and handles the action key.
     *
     * @return false when an interaction opened a menu or dialog, true otherwise
     */
    private static final boolean updateInteractions() {
        int hitCount = 0;            // Count of interactable objects near player
        int itemHit = -1;  // Which drop item is near player (-1 = none)
        int unitHit = -1;             // Which NPC is near player (-1 = none)
        int playerHit = -1;           // Which other player is near player (-1 = none)
        boolean pressed = MainCanvas.isKeyPressed(8);
        int idx = 0;

        // Clicked target is another player -> open its menu directly
        if (pressed && currentCombatant != null && currentCombatant instanceof Fighter
                && !mapName.equals("lu_leitai")) {
            Fighter clicked = (Fighter) currentCombatant;
            // The menu opens when both share a camp, or when either one lacks both bits of mask
            // 18.
            if (clicked.camp.equals(player.camp)
                    || (clicked.statusFlags & 18) != 18
                    || (player.statusFlags & 18) != 18) {
                for (idx = actors.length - 1; idx >= 0; idx = idx - 1) {
                    if (clicked == actors[idx]) {
                        openActorMenu(idx);
                        return false;
                    }
                }
            }
        }

        // Check dropped items near the player
        if (mapReady && player.hp > 0 && pressed) {
            for (idx = targetX.length - 1; idx >= 0; idx = idx - 1) {
                if (isWithin(player.posX, player.posY, targetX[idx] + 28, targetY[idx] + 8, 24, 24)) {
                    // listItems and optionKeys hold 10 entries each, so at most 10 candidates fit
                    // in one press. The key prefix tells the chooser the kind: D drop, N NPC, P
                    // other player, followed by the array index.
                    listItems[hitCount] = targetNames[idx];
                    optionKeys[hitCount++] = new StringBuffer().append("D").append(idx).toString();
                    itemHit = idx;
                }
            }
        }

        // Check all NPCs
        int unitsHit = 0;
        idx = 0;
        // One loop walks three arrays by the same index, each with its own bound (npcCount,
        // actorCount, creatureCount). slotCount must be at least the largest of them, or the higher
        // entries are never updated.
        while (idx < slotCount) {
            if (idx < npcCount && npcUnits[idx] != null) {
                // NPC movement update
                if (actionQueue.size() > 0) {
                    // Only the head of actionQueue runs, so queued moves play strictly one after
                    // another. Layout of each short[]: [0] NPC index, [1] action to set (0 keeps
                    // the current one), [2] and [3] target position, [4] 1 for the blocking move,
                    // [5] 1 when a String follows as the next element.
                    short[] move = (short[]) actionQueue.firstElement();
                    if (move[0] == idx && npcUnits[idx].animator != null) {
                        if (move[1] != 0) {
                            npcUnits[idx].animator.setAction(move[1]);
                        }
                        boolean blocking = move[4] == 1;
                        boolean arrived = npcUnits[idx].moveTowards(move[2], move[3], blocking);
                        if (arrived) {
                            // The short[] must be removed before the following String can be read
                            // from the head. That String is consumed even when the player is too
                            // far away to see it.
                            actionQueue.removeElementAt(0);
                            npcUnits[idx].animator.setAction(0);
                            updateView();
                            if (move[5] == 1) {
                                String moveText = (String) actionQueue.firstElement();
                                actionQueue.removeElementAt(0);
                                if (isWithin(player.posX, player.posY, npcUnits[idx].posX, npcUnits[idx].posY, 64, 64)) {
                                    MenuPanel.paused = true;
                                    dialog.setupMenu(2, null, null);
                                    dialog.setTips(GraphicsUtil.wrapText(moveText, MainCanvas.screenWidth - 6));
                                    screenState = 9;
                                    return false;
                                }
                            }
                        } else if (blocking) {
                            player.sprite.resetFrame();
                            updateView();
                            return false;
                        }
                    }
                }
                if (player.hp > 0 && isWithin(player.posX, player.posY, npcUnits[idx].posX + (npcUnits[idx].width >> 1), npcUnits[idx].posY, 40, 40)) {
                    npcUnits[idx].visible = true;
                    if (npcUnits[idx].id >= 0) {
                        if (npcUnits[idx].animator != null) {
                            npcUnits[idx].animator.setAction(1);
                        }
                        nearDoor = true;
                        if (pressed) {
                            listItems[hitCount] = npcUnits[idx].name;
                            optionKeys[hitCount++] = new StringBuffer().append("N").append(idx).toString();
                            unitHit = idx;
                            // Character 45 is '-'. A dash at position 0 does not count. For "A-B"
                            // the name kept is "B".
                            if (npcUnits[idx].name.indexOf(45) > 0) {
                                lastNpcName = GraphicsUtil.splitToStrings(npcUnits[idx].name, '-')[1];
                            } else {
                                lastNpcName = null;
                            }
                        }
                    }
                } else {
                    if (npcUnits[idx].animator != null && npcUnits[idx].id >= 0) {
                        npcUnits[idx].animator.setAction(0);
                    }
                    npcUnits[idx].visible = false;
                }
            }
            // Update other players
            if (actorsLocked) {
                actorsLocked = false;
                // While actorsLocked is false, a nested pass of either loop skips this block. The
                // finally restores the flag even if updateRole throws.
                try {
                    // Check all other RoleS
                    if (idx < actorCount) {
                        if (actors[idx] == null) {
                            actorVisible[idx] = false;
                        } else {
                            actors[idx].updateRole();

                            if (actors[idx].skillSprite == null) {
                                // Nothing
                            } else {
                                if (actors[idx].hitFlag) {
                                    actors[idx].skillSprite.nextFrame();
                                }
                                if (actors[idx].skillSprite.isFinished()) {
                                    actors[idx].hitFlag = false;
                                    if (actors[idx].skillFlipped) {
                                        actors[idx].skillFlipped = false;
                                        actors[idx].skillSprite.resetFrame();
                                    }
                                }
                            }

                            // Strict comparisons: a player standing exactly on a view edge counts
                            // as off-screen. The monster check below treats the edge as inside.
                            if (actors[idx].posY < viewBottom && actors[idx].posY > boundTop && actors[idx].posX < viewRight && actors[idx].posX > boundLeft) {
                                if (actors[idx].hp <= 0 && actors[idx].state == 1) {
                                    resetSlots(true);
                                    // Setting state to -1 makes the slot reset happen only once
                                    // per downed or departed actor.
                                    actors[idx].state = -1;
                                }
                                actorVisible[idx] = true;
                                if (player.hp > 0 && actors[idx].hp > 0 && isWithin(actors[idx].posX, actors[idx].posY, player.posX, player.posY, 24, 24) && !mapName.equals("lu_leitai")) {
                                    // Unlike the direct-click path, this compares the low byte
                                    // with 18 exactly.
                                    if (pressed && ((player.statusFlags & 255) != 18 || (actors[idx].statusFlags & 255) != 18 || player.camp.equals(actors[idx].camp))) {
                                        listItems[hitCount] = actors[idx].name;
                                        optionKeys[hitCount++] = new StringBuffer().append("P").append(idx).toString();
                                        playerHit = idx;
                                    }
                                }
                            } else {
                                actorVisible[idx] = false;
                                if (actors[idx].state == 1) {
                                    resetSlots(true);
                                    actors[idx].state = -1;
                                }
                            }
                        }
                    }
                } finally {
                    actorsLocked = true;
                }
            }
            if (idx < creatureCount) {
                if (monsters[idx].living) {
                    if (monsters[idx].posX > viewRight || monsters[idx].posX < boundLeft || monsters[idx].posY > viewBottom || monsters[idx].posY < boundTop) {
                        monsters[idx].enabled = false;
                        monsters[idx].active = false;
                        if (monsters[idx].state == 1) {
                            resetSlots(true);
                        }
                    } else {
                        monsters[idx].active = true;
                    }
                    monsters[idx].updateState();
                    monsters[idx].tick();
                } else if (MainCanvas.frameTime - monsters[idx].moveTimer > 1500) {
                    monsters[idx].active = false;
                }
            }
            idx = idx + 1;
        }
        player.updateRole();
        // A decided battle result returns before any nearby candidate is acted on.
        if (targetCode != -1) {
            return true;
        }
        // Exactly one interactable near the player
        if (hitCount == 1) {
            if (itemHit >= 0) {
                changeRoom(targetRoomIds[itemHit]);
            } else if (unitHit >= 0) {
                currentNpc = (byte) unitHit;
                if (npcUnits[unitHit].dialogLines != null && npcUnits[unitHit].dialogLines.length > 0) {
                    openNpcDialog((byte) unitHit);
                } else {
                    beginWait();
                    screenState = 126;

                    // unitHit is only set when id >= 0, so the number sent is the id
                    // as is, e.g. 12 gives "12".
                    int cooldownVal = npcUnits[unitHit].id;
                    String questNum;
                    if (cooldownVal > 0) {
                        questNum = String.valueOf(cooldownVal);
                    } else {
                        questNum = String.valueOf(-cooldownVal);
                    }

                    sendCommand("talk", player.playerId, questNum, "ask", null, null, false);
                }
            } else if (playerHit >= 0) {
                openActorMenu(playerHit);
            }
            return false;
        }
        // Several interactables: let the player choose
        if (hitCount > 1) {
            // Clears entries left over from an earlier, longer list so the chooser shows only this
            // press's candidates.
            for (idx = hitCount; idx < listItems.length; idx = idx + 1) {
                listItems[idx] = null;
                optionKeys[idx] = null;
            }
            menuState = 90;
            refreshMenu();
            return false;
        }
        // Player is dead: play the death action
        if (player.hp <= 0) {
            player.sprite.setAction(3);
            player.sprite.resetFrame();
            return true;
        }
        return true;
    }

    /**
     * Same per-frame refresh of NPC moves, highlights, other players and monsters as
     * updateInteractions, but it never reads the action key or opens a menu.
     */
    private static void updateActors() {
        int idx = 0;
        while (idx < slotCount) {
            if (idx < npcCount && npcUnits[idx] != null) {
                // NPC movement update
                if (actionQueue.size() > 0) {
                    short[] move = (short[]) (short[]) actionQueue.firstElement();
                    if (move[0] == idx && npcUnits[idx].animator != null) {
                        if (move[1] != 0) {
                            npcUnits[idx].animator.setAction(move[1]);
                        }
                        boolean blocking = move[4] == 1;
                        boolean arrived = npcUnits[idx].moveTowards(move[2], move[3], blocking);
                        if (arrived) {
                            actionQueue.removeElementAt(0);
                            npcUnits[idx].animator.setAction(0);
                            // This refresh opens no dialog: the string that follows the move is
                            // dropped, as updateInteractions drops one out of the player's sight.
                            if (move[5] == 1) {
                                actionQueue.removeElementAt(0);
                            }
                        }
                    }
                }
                // Highlight the NPC while the player stands next to it
                int halfW = npcUnits[idx].width >> 1;
                if (player.hp > 0 && isWithin(player.posX - (24 >> 1), player.posY, npcUnits[idx].posX - halfW, npcUnits[idx].posY, 40, 40)) {
                    npcUnits[idx].visible = true;
                    if (npcUnits[idx].id >= 0 && npcUnits[idx].animator != null) {
                        npcUnits[idx].animator.setAction(1);
                    }
                } else {
                    if (npcUnits[idx].animator != null && npcUnits[idx].id >= 0) {
                        npcUnits[idx].animator.setAction(0);
                    }
                    npcUnits[idx].visible = false;
                }
            }

            if (actorsLocked) {
                actorsLocked = false;
                try {
                    if (idx < actorCount) {
                        if (actors[idx] != null) {
                            actors[idx].updateRole();
                            if (actors[idx].posY < viewBottom && actors[idx].posY > boundTop && actors[idx].posX < viewRight && actors[idx].posX > boundLeft) {
                                actorVisible[idx] = true;
                            } else {
                                actorVisible[idx] = false;
                            }
                        } else {
                            actorVisible[idx] = false;
                        }
                    }
                } finally {
                    actorsLocked = true;
                }
            }
            if (idx < creatureCount) {
                if (monsters[idx].living) {
                    if (monsters[idx].posX > viewRight || monsters[idx].posX < boundLeft || monsters[idx].posY > viewBottom || monsters[idx].posY < boundTop) {
                        monsters[idx].enabled = false;
                        monsters[idx].active = false;
                        if (monsters[idx].state == 1) {
                            resetSlots(true);
                        }
                    } else {
                        monsters[idx].active = true;
                    }
                    monsters[idx].updateState();
                    monsters[idx].tick();
                } else if (MainCanvas.frameTime - monsters[idx].moveTimer > 1500) {
                    monsters[idx].active = false;
                }
            }
            idx = idx + 1;
        }
    }

    /**
     * Open the actor menu for a clicked actor.
     *
     * @param actorIndex index in actors[] of the clicked actor
     */
    private static void openActorMenu(int actorIndex) {
        // An out-of-range index leaves every menu field unchanged.
        if (actorIndex < 0 || actorIndex >= actors.length) {
            return;
        }
        actorMenuOpen = true;
        selectedActor = actorIndex;
        menuState = -1;
        screenState = 5;
        subState = 2;
        menuTitles = new String[]{actors[actorIndex].name};
        // The order of checks matters: a downed actor gets the three-entry menu whatever its kind
        // or camp.
        if (actors[actorIndex].hp <= 0) {
            dialog.setupMenu(0, menuTitles, new String[]{"\u63f4\u6551", "\u63a0\u593a", "\u97ad\u5c38"});
        } else if (actors[actorIndex].teamFlag == 1) {
            dialog.setupMenu(4, menuTitles, new String[]{"\u0110\u1ed1i tho\u1ea1i", "\u7ed3\u4ea4", "\u6863\u6848", "Mang...", "\u8d60\u94b1", "\u8d60\u7269", "\u7985\u8ba9", "\u79bb\u961f", "\u8e22\u51fa", "Giao d\u1ecbch", "Ng\u01b0\u1eddi mua ti\u1ec1m n\u0103ng"});
        } else if (!actors[actorIndex].camp.equals(player.camp)) {
            dialog.setupMenu(4, menuTitles, new String[]{"", "\u7ed3\u4ea4", "\u67e5\u770b", "\u79c1\u804a", "\u6bd4\u6b66", "Giao d\u1ecbch", "Ng\u01b0\u1eddi mua ti\u1ec1m n\u0103ng"});
        } else {
            dialog.setupMenu(17, menuTitles, new String[]{"", "\u7ed3\u4ea4", "\u67e5\u770b", "\u8d60\u94b1", "\u8d60\u7269", "\u79c1\u804a", "\u7ec4\u961f", "\u6bd4\u6b66", "Giao d\u1ecbch", "Ng\u01b0\u1eddi mua ti\u1ec1m n\u0103ng"});
        }
    }

    protected static void showHint(String hint) {
        hintText = hint;
        // The width is measured once here with smallFont, and the scroll restarts for the new text.
        cachedTextWidth = GraphicsUtil.smallFont.stringWidth(hintText);
        hintScroll = 0;
        hintVisible = false;
    }

    /**
     * Restores the menu selection and scroll packed in chatTarget: bits 0-6 selection, bits 7-13 item count, bits 17-23 scroll.
     */
    static void restoreMenuPosition() {
        // Example: chatTarget = 3 | (5 << 7) | (2 << 17) gives savedIndex 3, savedCount 5, savedScroll 2. With five
        // entries that means selection 3 and scroll 2; with any other count, selection 2 and
        // scroll 1. Bits 14-16 are ignored.
        int savedIndex = chatTarget & 0x7F;
        int savedCount = (chatTarget >> 7) & 0x7F;
        int savedScroll = (chatTarget >> 17) & 0x7F;
        // A zero count or a non-positive selection leaves the menu untouched.
        if (savedCount == 0 || savedIndex <= 0) {
            return;
        }
        int count = dialog.getCount(2);
        if (savedCount == count) {
            MenuPanel.selection[2] = savedIndex;
            dialog.setScroll(savedScroll, 0);
        } else {
            MenuPanel.selection[2] = savedIndex - 1;
            dialog.setScroll(savedScroll - 1, 0);
        }
        // An out-of-range result falls back to the first entry and no scroll.
        if (MenuPanel.selection[2] >= count || MenuPanel.selection[2] < 0) {
            MenuPanel.selection[2] = 0;
            dialog.setScroll(0, 0);
        }
    }

    /**
     * Set avatar for an actor slot. Uses the cached image if available, then the resource cache, otherwise loads from classpath. Clears the sprite image if none is found.
     */
    static void setActorAvatar(int index, String roleId) {
        Object image = null;
        if (actors[index].sprite == null) {
            return;
        }
        // parseInt throws NumberFormatException for a non-numeric roleId. An unchanged role keeps
        // its current image.
        if (actors[index].roleId == Integer.parseInt(roleId)) {
            return;
        }
        if (Sprite.imageCache.containsKey(roleId)) {
            image = (Image) Sprite.imageCache.get(roleId);
        } else if (GraphicsUtil.resourceCache.containsKey(new StringBuffer().append("r").append(roleId).toString())) {
            image = GraphicsUtil.loadImageByMode(null, new StringBuffer().append("r").append(roleId).toString(), 1);
        } else {
            image = GraphicsUtil.loadImage(new StringBuffer().append("/role_base").append(roleId).append(".png").toString());
        }
        if (image != null) {
            actors[index].sprite.setImage((Image) image);
            actors[index].spriteReady = true;
        } else {
            actors[index].sprite.image = null;
            actors[index].spriteReady = false;
        }
        image = null;
    }

    /**
     * Maps a pressed key to an action-bar slot. Key 8 is the basic attack (slot 10); some slots are skipped while autoFightEnabled is set.
     *
     * @param key pressed key ID
     */
    private static final void handleSkillKey(int key) {
        if (key == 8) {
            performSkill(10, false);
        } else if (key == 1) {
            performSkill(0, false);
        } else if (key == 2) {
            // Keys 2, 4, 5, 6 and 56 act only while autoFightEnabled is clear and slot 1's
            // last-use field is nonzero. With the flag set, key 5 becomes the basic attack.
            if (!autoFightEnabled && skillSlots[1][3] != 0) {
                performSkill(1, false);
            }
        } else if (key == 3) {
            performSkill(2, false);
        } else if (key == 4) {
            if (!autoFightEnabled && skillSlots[1][3] != 0) {
                performSkill(3, false);
            }
        } else if (key == 5) {
            if (!autoFightEnabled) {
                if (skillSlots[1][3] != 0) {
                    performSkill(4, false);
                }
            } else {
                performSkill(10, false);
            }
        } else if (key == 6) {
            if (!autoFightEnabled && skillSlots[1][3] != 0) {
                performSkill(5, false);
            }
        } else if (key == 7) {
            performSkill(6, false);
        } else if (key == Canvas.KEY_NUM8) {
            if (!autoFightEnabled && skillSlots[1][3] != 0) {
                performSkill(7, false);
            }
        } else if (key == 9) {
            performSkill(8, false);
        } else if (attackPending) {
            performSkill(10, true);
        }
    }

    /**
     * Uses an action-bar slot; slot 10 is the basic attack. Slot type 0 casts a skill, type 1 uses an item; both respect their cooldowns.
     *
     * @param slot slot index (10 for the basic attack)
     * @param repeated true when the pending basic attack is repeated (not read here)
     */
    private static void performSkill(int slot, boolean repeated) {
        // Using any other slot ends the repeating basic attack.
        if (attackPending && slot != 10) {
            attackPending = false;
        }
        if (player.motionState == 4) {
            return;
        }
        // skillSlots has only 10 rows, so this branch must return before any skillSlots[slot]
        // access.
        if (slot == 10) {
            // Wrap-safe gap check. It refuses only when the gap since the last use is under
            // attackCooldown. Example with a cooldown of 1000: last use 4000, now 4600 gives a gap
            // of 600, so the attack is refused. If lastUseTime lies ahead of frameTime without
            // wrapping, for example last use 500 and now 0, the added Integer.MAX_VALUE makes the
            // sum large and the attack goes through. If frameTime has wrapped just past
            // Integer.MAX_VALUE, the int subtraction still yields the real small gap and keeps
            // blocking.
            if (MainCanvas.frameTime - lastUseTime < attackCooldown && (MainCanvas.frameTime >= lastUseTime || MainCanvas.frameTime - lastUseTime + Integer.MAX_VALUE < attackCooldown)) {
                ignoreInput = false;
                return;
            }
            boolean hit = findTarget(Fighter.hitRange, false);
            if (hit) {
                player.attacking = true;
                attackPending = true;
                ignoreInput = true;
                player.skillSprite.setAction(0);
                MainCanvas.soundPlayer.playSfx("/hint.wav");
                lastUseTime = MainCanvas.frameTime;
                sendCommand("attack", player.playerId, getSelectedTargetId(), null, null, null, false);
                boolean behind = autoFightEnabled && player.posX > getSelectedTargetX();
                if (player.sprite.getAction() != 20) {
                    if (!Fighter.flipped && !behind) {
                        player.sprite.setAction(2);
                    } else {
                        player.sprite.setAction(6);
                    }
                }
            }
            if (!hit) {
                player.attacking = false;
                player.hitFlag = false;
                return;
            }
            return;
        }
        if (skillSlots[slot][2] == 0) {
            if (MainCanvas.frameTime - lastUseTime < attackCooldown && (MainCanvas.frameTime >= lastUseTime || MainCanvas.frameTime - lastUseTime + Integer.MAX_VALUE < attackCooldown)) {
                ignoreInput = false;
                return;
            }
            player.attacking = true;
            // Template ID 0 marks an empty slot.
            if (skillSlots[slot][1] == 0) {
                player.attacking = false;
                player.hitFlag = false;
                return;
            }
            // Ready when the stored time is the value 2, when at least skillCooldownMs[id] has
            // passed, or when the stored time is ahead of frameTime by more than Integer.MAX_VALUE
            // minus the cooldown. The skill ID indexes skillCooldownMs (11 entries), skillReady,
            // skillManaCost, skillFlags and skillChantTimes (10 or 11 entries), so IDs above 9 throw.
            boolean cooldownReady = skillSlots[slot][3] == 2 || MainCanvas.frameTime - skillSlots[slot][3] >= skillCooldownMs[skillSlots[slot][1]] || MainCanvas.frameTime < skillSlots[slot][3] && skillSlots[slot][3] - MainCanvas.frameTime > Integer.MAX_VALUE - skillCooldownMs[skillSlots[slot][1]];
            if (!cooldownReady || !skillReady[skillSlots[slot][1]]) {
                return;
            }
            byte skillId = (byte) skillSlots[slot][1];
            if (Fighter.mp < skillManaCost[skillId]) {
                showHint("MP kh\u00f4ng \u0111\u1ea7y \u0111\u1ee7");
                return;
            }
            // Skills with flag bit 0 clear are cast without looking for a target
            boolean noTarget = (skillFlags[skillId] & 1) == 0;
            if (noTarget) {
                pendingSkillTarget = String.valueOf(player.playerId);
                castSlot = slot;
                player.skillX = (short) (player.posX - boundLeft);
                player.skillY = (short) (player.posY - 20 - boundTop);
                player.chantDuration = skillChantTimes[skillSlots[slot][1]];
                player.chanting = true;
                player.chantTicks = 0;
                if (Fighter.flipped) {
                    player.sprite.setAction(10);
                } else {
                    player.sprite.setAction(8);
                }
                return;
            }
            boolean targetFound = findTarget(0, true);
            if (!targetFound) {
                player.attacking = false;
                player.hitFlag = false;
                return;
            }
            ignoreInput = true;
            player.attacking = true;
            pendingSkillTarget = getSelectedTargetId();
            castSlot = slot;
            player.chantDuration = skillChantTimes[skillSlots[slot][1]];
            player.chanting = true;
            player.chantTicks = 0;
            if (Fighter.flipped) {
                player.sprite.setAction(10);
                return;
            } else {
                player.sprite.setAction(8);
                return;
            }
        }
        if (skillSlots[slot][2] == 1) {
            // Attacks and items both write lastUseTime, so each one delays the other. Example: an
            // attack at 4000 keeps items refused until frameTime reaches 5000 with the default
            // itemCooldown.
            if (MainCanvas.frameTime - lastUseTime < itemCooldown) {
                ignoreInput = false;
                return;
            }
            String itemKey = String.valueOf(skillSlots[slot][1]);
            // The item must be in bagTables[0] and have a cooldownTable entry. The entry must be a
            // decimal string, or parseInt throws NumberFormatException.
            if (bagTables[0].containsKey(itemKey) && cooldownTable.containsKey(itemKey)) {
                int itemCooldownMs = Integer.parseInt((String) cooldownTable.get(itemKey));
                boolean itemReady = MainCanvas.frameTime - skillSlots[slot][3] >= itemCooldownMs || MainCanvas.frameTime < skillSlots[slot][3] && skillSlots[slot][3] - MainCanvas.frameTime > Integer.MAX_VALUE - itemCooldownMs;
                if (!itemReady) {
                    return;
                }
                sendCommand("use", player.playerId, String.valueOf(skillSlots[slot][1]), player.playerId, String.valueOf(player.posX), String.valueOf(player.posY), true);
                skillSlots[slot][3] = MainCanvas.frameTime;
                // Item use also moves lastUseTime, so the next attack or skill waits
                // attackCooldown from this moment.
                lastUseTime = skillSlots[slot][3];
                // Items of the same kind share the cooldown
                int other = 0;
                // Every other item slot holding the same template ID gets this timestamp, so all
                // of them show the same remaining cooldown. The scan covers slots 0 to 8.
                while (other < 9) {
                    if (other != slot && skillSlots[other][2] == 1 && itemKey.equals(String.valueOf(skillSlots[other][1]))) {
                        skillSlots[other][3] = skillSlots[slot][3];
                    }
                    other = other + 1;
                }
                return;
            }
        }
    }

    // Target search, combat resolution, and shop menu loading.













    static String[] itemIds3;
    static String[] itemCounts;


    /**
     * In checkOnly mode this validates the current selection in targetCode and aims the player
     * at it, showing a hint on failure. Otherwise it keeps a pending lock while the combatant
     * stays in front and in range, or scans monsters and then actors for a new target. It returns
     * true when a target is set.
     */
    private static boolean findTarget(int maxRange, boolean checkOnly) {
        int bestHp = 0;
        int idx = 0;
        int foundIdx = -1;
        int bestDistance = 200;
        if (checkOnly) {
            if (targetLocked) {
                // targetCode is a byte, so monster selections reach 127 at most, i.e. only
                // indexes 0..27 can be encoded.
                if (targetCode > 99) {
                    int x1 = monsters[targetCode - 100].posX;
                    int y1 = monsters[targetCode - 100].posY;
                    // In this class skillX and skillY hold the aim point in screen
                    // coordinates: world position minus boundLeft/boundTop.
                    player.skillX = (short) x1 - boundLeft;
                    player.skillY = (short) y1 - (monsters[targetCode - 100].bodyHeight >> 1) - boundTop;
                    // flipped is true when the target is left of the player. lastDir 3 pairs
                    // with flipped and 5 with unflipped.
                    if (x1 < player.posX) {
                        Fighter.flipped = true;
                        player.lastDir = 3;
                    } else {
                        Fighter.flipped = false;
                        player.lastDir = 5;
                    }
                    return true;
                } else if (targetCode >= 1 && (mapName.equals("lu_leitai")
                        || !actors[targetCode - 1].camp.equals(player.camp))) {
                    // The player's statusFlags low byte must be 18 even on lu_leitai. The target's statusFlags
                    // is checked only on other maps.
                    if ((player.statusFlags & 0xFF) != 18) {
                        showHint("Xin vui lòng bật công tắc PK (bấm phím * để chuyển đổi các vn switch)");
                        return false;
                    } else if (mapName.equals("lu_leitai") || (actors[targetCode - 1].statusFlags & 0xFF) == 18) {
                        int x1 = actors[targetCode - 1].posX;
                        int y1 = actors[targetCode - 1].posY;
                        player.skillX = (short) x1 - boundLeft;
                        // Actors are aimed at a fixed 20 px above posY.
                        player.skillY = (short) y1 - 20 - boundTop;
                        if (x1 < player.posX) {
                            Fighter.flipped = true;
                            player.lastDir = 3;
                        } else {
                            Fighter.flipped = false;
                            player.lastDir = 5;
                        }
                        return true;
                    } else {
                        showHint("PK mục tiêu không phải là để mở công tắc");
                        return false;
                    }
                } else {
                    showHint("Mục tiêu lỗi");
                    return false;
                }
            } else {
                showHint("Mục tiêu lỗi");
                return false;
            }
        } else {
            // Candidates must lie within player.posY ± 36 inclusive, a band 73 px tall.
            int reachY = 36;
            if (attackPending) {
                if (currentCombatant == null) {
                    return false;
                }
                // dx is positive when the combatant is to the left. The lock uses a fixed
                // half-width of 12 rather than the sprite width. Example: player 100, combatant 40
                // gives 60 - 12 = 48, which must not exceed maxRange.
                int dx = player.posX - currentCombatant.posX;
                if (Fighter.flipped) {
                    if ((currentCombatant.posX <= player.posX)
                            && dx - (24 >> 1) <= maxRange
                            && currentCombatant.posY >= player.posY - reachY
                            && currentCombatant.posY <= player.posY + reachY) {
                        return true;
                    } else {
                        // Leaving the facing side or the range drops the lock, so the next call
                        // rescans.
                        attackPending = false;
                        currentCombatant = null;
                        return false;
                    }
                } else {
                    if ((currentCombatant.posX >= player.posX)
                            && -(dx + (24 >> 1)) <= maxRange
                            && currentCombatant.posY >= player.posY - reachY
                            && currentCombatant.posY <= player.posY + reachY) {
                        return true;
                    } else {
                        attackPending = false;
                        currentCombatant = null;
                        return false;
                    }
                }
            }

            int dx;
            for (int i = 0; i < creatureCount; i++) {
                if (!monsters[i].active || !monsters[i].shown || !monsters[i].living) {
                    continue;
                }
                dx = player.posX - monsters[i].posX;
                if (Fighter.flipped) {
                    // This is the distance to the monster's near edge. Example: player at 100 and
                    // a monster at 60 with width 20 give 40 - 10 = 30. It must be strictly below
                    // maxRange, while the pending-lock check uses <=.
                    int edgeDistance = dx - (monsters[i].bodySize >> 1);
                    if ((monsters[i].posX <= player.posX)
                            && edgeDistance < maxRange
                            && monsters[i].posY >= player.posY - reachY
                            && monsters[i].posY <= player.posY + reachY
                            && bestDistance > edgeDistance) {
                        bestDistance = edgeDistance;
                        resetSlots(true);
                        targetLocked = true;
                        targetCode = (byte) (100 + i);
                        monsters[i].lockState = 1;
                        player.lockState = 1;
                        foundIdx = i;
                    }
                } else {
                    int edgeDistance = -(dx + (monsters[i].bodySize >> 1));
                    if ((monsters[i].posX >= player.posX)
                            && edgeDistance < maxRange
                            && monsters[i].posY >= player.posY - reachY
                            && monsters[i].posY <= player.posY + reachY
                            && bestDistance > edgeDistance) {
                        bestDistance = edgeDistance;
                        resetSlots(true);
                        targetLocked = true;
                        targetCode = (byte) (100 + i);
                        monsters[i].lockState = 1;
                        player.lockState = 1;
                        foundIdx = i;
                    }
                }
            }

            // Monsters take priority, and actors are searched only when no monster qualified. Here
            // the aim point is the full bodyHeight above the monster, while the checkOnly path
            // uses half of it.
            if (foundIdx != -1) {
                int x1 = (short) monsters[foundIdx].posX;
                int y1 = (short) monsters[foundIdx].posY;
                player.skillX = x1 - boundLeft;
                player.skillY = (short) y1 - monsters[foundIdx].bodyHeight - boundTop;
                currentCombatant = monsters[foundIdx];
                return true;
            }
            // Unlike the monster scan, no distance is kept here, so the last qualifying actor in
            // array order wins. Distance is measured to posX with no half-width, and maxRange
            // itself is excluded.
            for (int i = 0; i < actorCount; i++) {
                if ((actors[i] != null)
                        && (mapName.equals("lu_leitai")
                        || (!actors[i].camp.equals(player.camp) && (actors[i].statusFlags & 0xFF) == 18 && (player.statusFlags & 0xFF) == 18))) {
                    if (Fighter.flipped) {
                        if (actors[i].posX > player.posX || actors[i].posX <= player.posX - maxRange
                                || actors[i].posY < player.posY - reachY
                                || actors[i].posY > player.posY + reachY) {
                            continue;
                        }
                        resetSlots(true);
                        targetLocked = true;
                        targetCode = (byte) (i + 1);
                        actors[i].lockState = 1;
                        player.lockState = 1;
                        foundIdx = i;
                        currentCombatant = actors[i];
                        targetName = actors[i].name;
                    } else {
                        if (actors[i].posX < player.posX || actors[i].posX >= player.posX + maxRange
                                || actors[i].posY < player.posY - reachY
                                || actors[i].posY > player.posY + reachY) {
                            continue;
                        }
                        resetSlots(true);
                        targetLocked = true;
                        targetCode = (byte) (i + 1);
                        actors[i].lockState = 1;
                        player.lockState = 1;
                        foundIdx = i;
                        currentCombatant = actors[i];
                        targetName = actors[i].name;
                    }
                }
            }
            if (foundIdx != -1) {
                int x1 = (short) actors[foundIdx].posX;
                int y1 = (short) actors[foundIdx].posY;
                player.skillX = x1 - boundLeft;
                // This aim point has no vertical offset, unlike the checkOnly actor path.
                player.skillY = (short) y1 - boundTop;
                currentCombatant = actors[foundIdx];
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Actors match when playerId equals the decimal id string, and monsters match on the numeric
     * id. Returns -1 when nothing matches. Actor slots may be null, but monster slots below
     * creatureCount are read without a null check.
     */
    protected static int findIndexById(int id, boolean isActor) {
        int idx = -1;
        if (isActor) {
            String idStr = String.valueOf(id);
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null && idStr.equals(actors[i].playerId)) {
                    idx = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < creatureCount; i++) {
                if (monsters[i].id == id) {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }

    /**
     * sourceInfo holds [0] id, [1] 1 for an actor and optionally [3] a skill id. targetInfo holds
     * [0] id, [1] actor flag, [2] a value for values[0] and [3] hp. isFinal marks the target as missed
     * or the player as dodged instead of updating hp.
     */
    protected static void applyPacket(
            int[] sourceInfo, int[] targetInfo, int[] extraData, boolean isAttack, boolean isFinal) {
        int i = -1;
        int j = -1;
        boolean sourceIsActor = false;
        boolean targetIsActor = false;
        boolean targetSelected = false;
        int fromPlayer = 0;
        boolean playerIsTarget = false;

        if (sourceInfo != null) {
            sourceIsActor = (sourceInfo[1] == 1);
            i = findIndexById(sourceInfo[0], sourceIsActor);
        }
        if (targetInfo != null) {
            targetIsActor = (targetInfo[1] == 1);
            j = findIndexById(targetInfo[0], targetIsActor);
            String targetId = String.valueOf(targetInfo[0]);
            if (targetId.equals(getSelectedTargetId())) {
                targetSelected = true;
            }
            // playerIsTarget is true when the player is the target.
            if (targetId.equals(player.playerId)) {
                playerIsTarget = true;
            }
        }

        boolean facesLeft = false;
        int attackerX = 0;
        int hitX = 0;
        int hitY = 0;

        // fromPlayer marks packets whose source is the player.
        if (sourceInfo != null && String.valueOf(sourceInfo[0]).equals(player.playerId)) {
            fromPlayer = 1;
            attackerX = player.posX;
        } else if (i >= 0) {
            if (sourceIsActor) {
                attackerX = actors[i].posX;
            } else {
                attackerX = monsters[i].posX;
                monsters[i].inCombat = true;
            }
        }
        if (playerIsTarget) {
            hitX = player.posX;
            hitY = player.posY - 20;
            if (isAttack && i >= 0) {
                if (sourceIsActor) {
                    startSaEffect(actors[i], player);
                } else {
                    startSaEffect(monsters[i], player);
                }
            }
        } else if (j >= 0) {
            if (targetIsActor) {
                hitX = actors[j].posX;
                hitY = actors[j].posY - 20;
                if (isFinal) {
                    if (fromPlayer != 0) {
                        actors[j].missed = true;
                        actors[j].popupFrames = 8;
                    }
                } else if (isAttack && fromPlayer != 0) {
                    startSaEffect(player, actors[j]);
                }
            } else {
                hitX = monsters[j].posX;
                hitY = monsters[j].posY - monsters[j].bodyHeight;
                if (isFinal) {
                    if (fromPlayer != 0) {
                        monsters[j].missed = true;
                        monsters[j].level = 8;
                    }
                } else if (isAttack && fromPlayer != 0) {
                    startSaEffect(player, monsters[j]);
                }
            }
        }
        // True when the attacker is right of the target, so its attack animation faces left.
        if ( attackerX > hitX) {
            facesLeft = true;
        }
        if (fromPlayer != 0) {
            updateBarLayout();
        } else if (i >= 0) {
            String skillIdText = null;
            boolean hasSkillId = false;

            if (sourceInfo.length > 3) {
                skillIdText = String.valueOf(sourceInfo[3]);
                hasSkillId = true;
            } else {
                hasSkillId = false;
            }

            if (sourceIsActor) {
                // A sprite is borrowed from another actor of the same faction before a new one is
                // created. An actor of the player's faction reuses the player's sprite. An unlisted
                // faction leaves skillSprite null.
                if (actors[i].skillSprite == null) {
                    if (!actors[i].faction.equals(player.faction)) {
                        boolean loaded = false;
                        for (int k = 0; k < actorCount; k++) {
                            if (actors[k] != null && i != k) {
                                if (actors[i].faction.equals(actors[k].faction) && actors[k].skillSprite != null) {
                                    actors[i].skillSprite = actors[k].skillSprite;
                                    loaded = true;
                                    break;
                                }
                            }
                        }
                        if (!loaded) {
                            if (actors[i].faction.equals("少林")) {
                                actors[i].skillSprite = new Sprite(String.valueOf(1), 0);
                            } else if (actors[i].faction.equals("武当")) {
                                actors[i].skillSprite = new Sprite(String.valueOf(2), 0);
                            } else if (actors[i].faction.equals("全真")) {
                                actors[i].skillSprite = new Sprite(String.valueOf(3), 0);
                            } else if (actors[i].faction.equals("明教")) {
                                actors[i].skillSprite = new Sprite(String.valueOf(11), 0);
                            } else if (actors[i].faction.equals("白莲")) {
                                actors[i].skillSprite = new Sprite(String.valueOf(12), 0);
                            } else if (actors[i].faction.equals("逍遥")) {
                                actors[i].skillSprite = new Sprite(String.valueOf(13), 0);
                            }
                        }
                    } else {
                        actors[i].skillSprite = player.skillSprite;
                    }
                }
                if (facesLeft) {
                    actors[i].sprite.setAction(6);
                    actors[i].lastDir = 3;
                } else {
                    actors[i].sprite.setAction(2);
                    actors[i].lastDir = 4;
                }
                if (hasSkillId) {
                    int skillId = Integer.parseInt(skillIdText);
                    // The frame comes from the last two digits of the skill id minus 2, e.g. skill
                    // 1305 gives 5 - 2 = 3.
                    actors[i].skillSprite.setFrame((skillId % 100) - 2);
                    actors[i].skillSprite.setDirection(0);
                    actors[i].skillX = (short) (hitX - boundLeft);
                    actors[i].skillY = (short) (hitY - boundTop);
                } else {
                    actors[i].skillSprite.setFrame(0);
                    actors[i].skillSprite.setDirection(0);
                    actors[i].skillX = (short) (hitX - boundLeft);
                    actors[i].skillY = (short) (hitY - boundTop);
                }
            } else {
                if (facesLeft) {
                    monsters[i].sprite.setAction(5);
                    monsters[i].lastDir = 3;
                } else {
                    monsters[i].sprite.setAction(2);
                    monsters[i].lastDir = 4;
                }
                monsters[i].inCombat = true;
                monsters[i].messageLines = false;
            }
        }
        // Only a resolved target or the player gets damage or hp updates.
        if (j < 0 && !playerIsTarget) {
            return;
        }
        int len = targetInfo.length;
        if (!playerIsTarget) {
            if (targetIsActor) {
                if (!isFinal) {
                    // With extraData, the target keeps a reference to that array and gets update
                    // kind 12. Otherwise only hitNumbers[0] is set, with kind 8.
                    if (len > 2 && extraData != null && extraData[1] != 0) {
                        actors[j].hitNumbers = extraData;
                        actors[j].hitNumberTicks = 12;
                        if (isAttack && fromPlayer != 0) {
                            actors[j].saEffect = true;
                        } else {
                            actors[j].saEffect = false;
                        }
                    } else if (len > 2 && targetInfo[2] != 0) {
                        actors[j].hitNumbers[0] = (short) targetInfo[2];
                        actors[j].hitNumberTicks = 8;
                        if (isAttack && fromPlayer != 0) {
                            actors[j].saEffect = true;
                        } else {
                            actors[j].saEffect = false;
                        }
                    }
                    if (len > 3) {
                        // Target hp arrives as a percentage and is scaled to 0..32, e.g. 50
                        // becomes 16. A small nonzero value such as 3 gives 96 / 100 = 0, so it is
                        // raised to 1 and a living target is never shown empty.
                        actors[j].hp = (targetInfo[3] * 32) / 100;
                        if (targetInfo[3] > 0 && actors[j].hp <= 0) {
                            actors[j].hp = 1;
                        }
                        if (targetSelected) {
                            // Charge is hp times 1.5, so a full 32 gives 48, which still fits in a
                            // byte.
                            chargeLevel = (byte) (actors[j].hp * 3 >> 1);
                        }
                    }
                }
            } else if (!isFinal) {
                // Every monster with this id is updated, across the whole array rather than only
                // index j. Monster hp is stored unscaled.
                for (i = 0; i < monsters.length; i++) {
                    if (targetInfo[0] == monsters[i].id) {
                        if (extraData != null && extraData[1] != 0) {
                            monsters[i].hitNumbers = extraData;
                            monsters[i].hitNumberTicks = 12;
                            if (isAttack && fromPlayer != 0) {
                                monsters[i].saEffect = true;
                            } else {
                                monsters[i].saEffect = false;
                            }
                        } else {
                            monsters[i].hitNumbers[0] = (short) targetInfo[2];
                            monsters[i].hitNumberTicks = 8;
                            if (isAttack && fromPlayer != 0) {
                                monsters[i].saEffect = true;
                            } else {
                                monsters[i].saEffect = false;
                            }
                        }
                        monsters[i].hp = targetInfo[3];
                        monsters[i].inCombat = true;
                    }
                }
            }
        } else {
            // When the player is hit with nothing selected, the attacker is auto-selected,
            // monsters first and then actors.
            damageFlashTick = 0;
            if (targetCode == -1 && sourceInfo != null) {
                int m;
                for (i = 0; i < creatureCount; i++) {
                    m = i;
                    if (i < creatureCount && monsters[m] != null && monsters[m].id == sourceInfo[0]) {
                        resetSlots(true);
                        targetLocked = true;
                        targetCode = (byte) (100 + m);
                        monsters[m].lockState = 1;
                        player.lockState = 1;
                        currentCombatant = monsters[m];
                        break;
                    }
                }
                if (targetCode == -1) {
                    for (m = 0; m < actorCount; m++) {
                        if (actors[m] != null && actors[m].playerId.equals(String.valueOf(sourceInfo[0]))) {
                            resetSlots(true);
                            targetLocked = true;
                            targetCode = (byte) (m + 1);
                            actors[m].lockState = 1;
                            player.lockState = 1;
                            targetName = actors[m].name;
                            currentCombatant = actors[m];
                            break;
                        }
                    }
                }
            }
            // A final packet only marks the player as dodged. hp is not touched.
            if (isFinal) {
                player.dodged = true;
                player.popupFrames = 8;
                return;
            }
            if (extraData != null) {
                player.hitNumbers = extraData;
                player.hitNumberTicks = 12;
                if (isAttack) {
                    player.saEffect = true;
                } else {
                    player.saEffect = false;
                }
                player.hp = targetInfo[3];
                updateBarLayout();
            } else {
                // takeDamage stores the value in hitNumbers[0] and subtracts it from hp.
                takeDamage(targetInfo[2]);
                return;
            }
        }
    }

    static void takeDamage(int dmg) {
        player.hitNumbers[0] = (short) dmg;
        player.hitNumberTicks = 8;
        player.hp -= player.hitNumbers[0];
        updateBarLayout();
        // At zero or below, the player switches to action 3 and the death message is shown.
        if (player.hp <= 0) {
            player.sprite.setAction(3);
            showDeathMessage();
        }
    }

    static void showItemMenu() {
        if (menuState == 2) {
            dialog.setupMenu(7, listKeys, new String[]{"Hủy bỏ", "说明"});
        } else {
            dialog.setupMenu(7, listKeys, new String[]{"购买", "说明"});
        }
        if (listLabels != null && listLabels[0] != null) {
            dialog.setTips(GraphicsUtil.wrapText(listLabels[0], MainCanvas.screenWidth << 10));
        }
        loadShopItems(0);
        dialog.setCursor(0, 0, 0);
    }

    static void loadMenuItems(int tab) {
        int len;
        if (tab == 4) {
            int[] values = null;
            if (itemIds3 != null) {
                values = new int[itemIds3.length];
                for (int i = 0; i < itemIds3.length; i++) {
                    if (itemIds3[i] != null) {
                        // The item id goes in the low 12 bits and the count above them, e.g. id 5
                        // with count 3 gives 5 | 12288 = 12293. Ids must stay within 0..4095 or
                        // they run into the count bits. Null entries stay 0.
                        values[i] = Integer.parseInt(itemIds3[i]) | (Integer.parseInt(itemCounts[i]) << 12);
                    }
                }
            }
            dialog.setValues(values);
            return;
        }
        if (!bagTables[tab].isEmpty()) {
            // Keys and values are paired by position, so both enumerations must walk the table in
            // the same order, and the table must not change between them.
            Enumeration keys = bagTables[tab].keys();
            Enumeration vals = bagTables[tab].elements();
            len = bagTables[tab].size();
            String[] itemKeys = new String[len];
            int[] itemValues = null;

            if (tab == 3) {
                itemValues = new int[4];
                int temp;
                for (int i = 0; i < len; i++) {
                    itemKeys[i] = (String) keys.nextElement();
                    if (itemKeys[i] == null) {
                        break;
                    }
                    int packed = ((Integer) vals.nextElement()).intValue();
                    // swap the two 16-bit halves; slot 2 carries an extra flag bit
                    temp = packed >> 16 & 0xffff;
                    int slot = Integer.parseInt(itemKeys[i]);
                    if (slot == 2) {
                        temp |= 0x1000;
                    }
                    temp = temp | (packed & 0xffff) << 16;
                    if (slot < itemValues.length) {
                        itemValues[slot] = temp;
                    }
                }
                dialog.setIndexes(itemValues);
                return;
            }
            itemValues = new int[len];
            for (int i = 0; i < len; i++) {
                itemKeys[i] = (String) keys.nextElement();
                itemValues[i] = ((Integer) vals.nextElement()).intValue();
            }
            // Outside menu states 16–18 the arrays are built and then discarded.
            if (menuState != 16 && menuState != 17 && menuState != 18) {
                return;
            }
            dialog.setLabels(null, itemKeys);
            MenuPanel.selection[0] = tab;
            if (tab == 0) {
                if (screenState == 12) {
                    dialog.setOptions(new String[]{"赠送"});
                } else {
                    dialog.setOptions(new String[]{"Mặc định...", "说明", "摆摊", "Bán", "Huỷ"});
                }
            } else if (tab == 1) {
                dialog.setOptions(new String[]{"Mặc định...", "说明"});
            } else {
                dialog.setOptions(new String[]{"说明", "Đối với gói"});
            }
            dialog.setValues(itemValues);
            // descriptionTable must hold an entry for the first key, or null is passed for wrapping.
            dialog.setTips(GraphicsUtil.wrapText((String) descriptionTable.get(itemKeys[0]), MainCanvas.screenWidth << 10));
        } else {
            dialog.setLabels((String[]) null, (String[]) null);
            if (tab == 3) {
                // An empty tab 3 falls back to fixed indexes.
                dialog.setIndexes(new int[]{301, 302, 303});
            } else {
                MenuPanel.selection[0] = tab;
                if (tab == 2) {
                    dialog.setValues((int[]) null);
                    // An empty tab 2 is requested with sendCommand, and beginWait runs first.
                    beginWait();
                    sendCommand(
                            "downitemlist", player.playerId,
                            "0", "18", null, null, true);
                } else {
                    dialog.setValues((int[]) null);
                }
            }
            dialog.setTips((String[]) null);
        }
    }

    /**
     * Only kind 0 is handled, and any other kind leaves the panel unchanged.
     */
    static void loadShopItems(int kind) {
		int len;
        switch (kind) {
            case 0:
                Enumeration keys = bagTables[0].keys();
                Enumeration vals = bagTables[0].elements();
                len = bagTables[0].size();
                int[] values = new int[len];
                String[] names = new String[len];
                for (int i = 0; i < len; i++) {
                    names[i] = (String) keys.nextElement();
                    values[i] = ((Integer) vals.nextElement()).intValue();
                }
                dialog.setLabels(null, names);
                dialog.setValues(values);
                if (len == 0) {
                    dialog.mode = 0;
                    MenuPanel.selection[2] = 0;
                    if (dialog.commandType == 7 && screenState == 11) {
                        dialog.setOptions(new String[]{"购买", "说明"});
                    }
                } else {
                    // If the list shrank below the saved selection, the selection returns to the
                    // first row.
                    if (MenuPanel.selection[2] >= len) {
                        MenuPanel.selection[2] = 0;
                    }
                }
                break;
        }
    }

    /*
     * All battle and menu state is static, so only one battle and one dialog context exist at a time.
     */

    private static final String CANCEL_TEXT = "X\u00f3a";
    private static final byte MENU_BAG = 16;
    private static final byte MENU_TASKS = 40;
    private static final String CMD_TASK_HELP = "taskHelp";

    static Hashtable questCategories = new Hashtable(8);

    protected static void selectTarget(String id, boolean isActor) {
        int i;

        // When isActor is true, actors are matched by playerId. Otherwise id must parse as a monster id, or
        // it throws. The loop has no break, and each match calls resetSlots, so the last match
        // wins.
        if (isActor) {
            for (i = 0; i < actorCount; i++)
                if (actors[i] != null && id.equals(actors[i].playerId)) {
                    resetSlots(true);
                    targetCode = (byte) (i + 1);
                    targetName = actors[i].name;
                    targetLocked = true;

                    actors[i].state = 1;
                    player.state = 1;
                    currentCombatant = actors[i];
                }
        } else {
            int monsterId = Integer.parseInt(id);

            for (i = 0; i < creatureCount; i++)
                if (monsters[i] != null && (monsterId == monsters[i].id)) {
                    resetSlots(true);
                    targetCode = (byte) (100 + i);
                    targetName = monsters[i].name;
                    targetLocked = true;

                    monsters[i].state = 1;
                    player.state = 1;
                    currentCombatant = monsters[i];
                }
        }
    }

    /**
     * The command is chosen by cmd 0 to 7, and 4 does nothing. updateOptions controls whether the
     * option list is rebuilt.
     */
    static void handleCommand(int cmd, boolean updateOptions) {
        if (cmd == 0) {
             if (menuState == 80) {
                int cursor = dialog.getCursor(2);
                if (cursor < listLabels.length) {
                    dialog.setTips(GraphicsUtil.wrapText(listLabels[cursor], MainCanvas.screenWidth << 10));
                }
            } else {
                if (dialog.mode == 0) {
                    // The menu code is 16 plus the cursor, so loadMenuItems receives the cursor
                    // back.
                    menuState = (byte) (MENU_BAG + dialog.getCursor(0));
                    loadMenuItems(menuState - MENU_BAG);
                } else if (dialog.mode == 2) {
                    // A sub label of "-1" marks an empty row, which gets neither a description nor
                    // options.
                    if (!dialog.getSubLabel().equals("-1")) {
                        dialog.updateDescription(0);
                        if (updateOptions) {
                            if (screenState == 12) {
                                dialog.setOptions(new String[]{"\u8d60\u9001"});
                            } else if (dialog.getCursor(0) == 0) {
                                dialog.setOptions(new String[]{"M\u1eb7c \u0111\u1ecbnh...", "\u8bf4\u660e", "\u6446\u644a", "B\u00e1n", "Hu\u1ef7", "X\u00f3a", "Ph\u00e2n h\u1ee7y", "\u0110\u1ed1i v\u1edbi g\u00f3i"});
                            }
                        }
                    }
                } else if (dialog.mode == 3) {
                    dialog.updateDescription(1);
                    if (updateOptions) {
                        dialog.setOptions(new String[]{"\u8bf4\u660e", "G\u1ee1 b\u1ecf..."});
                    }
                }
            }
        } else if (cmd == 1) {
            showSkillTip();
        } else if (cmd == 2) {
            String desc = (String) tipTables[3].get(String.valueOf(dialog.getCursor(2)));
            if (desc != null)
                dialog.setTips(GraphicsUtil.wrapText(desc, MainCanvas.screenWidth << 10));
            else
                dialog.setTips(new String[]{"\u672a\u88c5\u5907"});
        } else if (cmd == 3) {
            if (cancelled) {
                if (dialog.mode == 0) {
                    if (updateOptions) {
                        dialog.setOptions(new String[]{"\u786e\u5b9a", CANCEL_TEXT, "\u91cd\u9009"});
                    }

                    // cmd is reused here as the cursor index.
                    cmd = dialog.getCursor(0);
                    if (cmd < choiceOptions.length && choiceOptions[cmd] != null)
                        dialog.setTips(GraphicsUtil.wrapText((String) tipTables[0].get(choiceOptions[cmd]), MainCanvas.screenWidth << 10));
                    else
                        dialog.setTips((String[]) null);
                } else {
                    if (updateOptions) {
                        dialog.setOptions(new String[]{"Tham gia v\u1ec1 v\u1ea5n \u0111\u1ec1 n\u00e0y", "Nh\u1eadp ti\u1ec1n", "H\u1ee7y b\u1ecf th\u1ecfa thu\u1eadn"});
                    }

                    dialog.setTips(GraphicsUtil.wrapText((String) tipTables[0].get(dialog.getSubLabel()), MainCanvas.screenWidth << 10));
                }
            } else {
                if (dialog.mode == 0) {
                    if (updateOptions) {
                        if (menuState == 2)
                            dialog.setOptions(new String[]{"H\u1ee7y b\u1ecf", "\u8bf4\u660e"});
                        else
                            dialog.setOptions(new String[]{"\u8d2d\u4e70", "\u8bf4\u660e"});
                    }

                    dialog.setTips(GraphicsUtil.wrapText(listLabels[dialog.getCursor(0)], MainCanvas.screenWidth << 10));
                    dialog.updateDescription(8);
                } else {
                    if (updateOptions) {
                        if (menuState == 88)
                            dialog.setOptions(new String[]{"B\u00e1n", "G\u1eedi h\u00e0ng"});
                        else if (menuState == 1)
                            dialog.setOptions(new String[]{"B\u00e1n"});
                        else
                            dialog.setOptions(new String[]{"L\u01b0u tr\u1eef"});
                    }

                    dialog.updateDescription(0);
                }
            }
        } else if (cmd == 5) {
            dialog.setTips(GraphicsUtil.wrapText(listLabels[dialog.getCursor(0)], MainCanvas.screenWidth << 10));
        } else if (cmd == 6) {
            if (updateOptions) {
                // The code is 40 plus ten times the cursor: 40 the accepted quests, 50 the ones
                // to take (the state the server's list sets). showTasks lists accepted quests
                // only when the code is exactly 40.
                menuState = (byte) (MENU_TASKS + dialog.getCursor(0) * 10);
                showTasks();
            } else if (!dialog.getSubLabel().equals("-1")) {
                dialog.setTips(GraphicsUtil.wrapText((String) questTexts.get(dialog.getSubLabel()), MainCanvas.screenWidth << 10));
            }
        } else if (cmd == 7) {
            if (dialog.mode == 2) {
                loadShopItems(0);
                if (updateOptions) {
                    if (dialog.selfLocked) {
                        if (dialog.partnerLocked) {
                            dialog.setOptions(new String[]{"Giao d\u1ecbch", "\u8bf4\u660e", "Hu\u1ef7..."});
                        } else {
                            dialog.setOptions(new String[]{"\u8bf4\u660e", "Hu\u1ef7..."});
                        }
                    } else {
                        dialog.setOptions(new String[]{"\u653e\u5165", "\u8bf4\u660e", "Hu\u1ef7..."});
                    }
                }
            } else if (dialog.mode == 0 && updateOptions) {
                if (dialog.selfLocked) {
                    dialog.setOptions(new String[]{"\u89e3\u9501", "\u8bf4\u660e", "Hu\u1ef7..."});
                } else if (dialog.ownTradeItems.size > 0) {
                    dialog.setOptions(new String[]{"H\u1ee7y b\u1ecf", "\u6e05\u7a7a", "\u9501\u5b9a", "\u8bf4\u660e", "Hu\u1ef7..."});
                } else {
                    dialog.setOptions(new String[]{"Hu\u1ef7..."});
                }
            }
        }
    }

    /**
     * Queue markers are always cleared: targetKey for the player, actors and monsters.
     * With clearSelection set, the selection and every state are cleared too. assignSlotOrder depends on all
     * markers being 0.
     */
    private static void resetSlots(boolean clearSelection) {
        if (clearSelection) {
            currentCombatant = null;
            targetCode = -1;

            if (player != null)
                player.state = -1;

            if (monsters != null)
                for (short i = 0; i < creatureCount; i++) {
                    if (monsters[i] != null)
                        monsters[i].state = -1;
                }

            // actors are only touched while actorsLocked is set.
            if (actorsLocked && actors != null)
                for (short i = 0; i < actorCount; i++) {
                    if (actors[i] != null)
                        actors[i].state = -1;
                }
        }

        short i = 0;
        short max = (short) (keyTargets.length - 1);

        if (player != null)
            player.targetKey = 0;

        if (monsters != null)
            for (i = 0; i < creatureCount; i++) {
                if (monsters[i] != null)
                    monsters[i].targetKey = 0;
            }

        if (actorsLocked && actors != null)
            for (i = 0; i < actorCount; i++) {
                if (actors[i] != null)
                    actors[i].targetKey = 0;
            }

        while (max >= 0) {
            keyTargets[max] = 0;
            --max;
        }
    }

    // Fills the attack queue with nearby targets, widening the search range once.
    private static void assignSlotOrder() {
        int id = 0;

        isConfirming = true;
        player.targetKey = 0;
        player.state = -1;

        int range = Fighter.hitRange + 48;

        resetSlots(true);

        // Priorities start at 8 and end at 1, one for each target key. Each queued target stores its
        // priority as its marker, so the wider pass skips it.
        byte prio = (byte) (keyTargets.length - 1);

        while (prio > 0) {
            Creature c;

            for (short i = 0; i < creatureCount; i++) {
                c = monsters[i];
                // Shown monsters are queued at any distance. A monster with posX or posY
                // of 0 is queued only when shown.
                if (prio > 0 && c != null && c.targetKey == 0 && (
                        c.shown
                                || c.posX != 0 && c.posY != 0 && isWithin(c.posX, c.posY, player.posX, player.posY, range, range)
                )) {
                    keyTargets[prio] = (byte) (100 + i);
                    monsters[i].targetKey = prio--;
                }
            }

            // actors are scanned after monsters in each pass, so monsters get the higher indices.
            if (actorsLocked) {
                for (int i = 0; i < actorCount; i++) {
                    if (prio > 0 && actorVisible[i] && actors[i].spriteReady && actors[i].hp > 0 && actors[i].targetKey == 0) {
                        if (isWithin(actors[i].posX, actors[i].posY, player.posX, player.posY, range, range)) {
                            keyTargets[prio] = (byte) (i + 1);
                            actors[i].targetKey = prio--;
                        }
                    }
                }
            }

            // A second pass runs only when the first range is below 84, that is, when hitRange is
            // below 36.
            if (prio < 0 || range >= 84)
                return;
            range += 80;
        }
    }

    static String getSelectedTargetId() {
        // Below 1 covers both -1 from resetSlots and 0.
        if (targetCode < 1L) {
            attackPending = false;
            return "0";
        } else if (targetCode > 99L)
            return String.valueOf(monsters[targetCode - 100].id);
        else
            return actors[targetCode - 1].playerId;
    }

    private static int getSelectedTargetX() {
        if (targetCode < 1L) {
            // With nothing selected, the player's position is used.
            return player.posX;
        } else if (targetCode > 99L)
            return monsters[targetCode - 100].posX;
        else
            return actors[targetCode - 1].posX;
    }

    /**
     * parts holds triples of slot index, type and value, so its length must be a multiple of 3.
     */
    static void loadSkillBindings(String[] parts) {
        boolean hasAuto = false;

        if (parts != null && parts.length >= 3) {
            int j;

            for (int i = 0; i < parts.length; i += 3) {
                int index = Integer.parseInt(parts[i]);

                // Under auto fight, slots 1, 3, 4, 5 and 7 are not loaded. These are the same
                // slots assignShortcut refuses. Skipping any of them forces a resend.
                if (autoFightEnabled &&
                        (index == 1 || index >= 3 && index <= 5 || index == 7)
                ) {
                    hasAuto = true;
                    continue;
                }

                boolean found = false;

                // Type "0" means the value is an item id, and the slot stores its index in
                // skillIds. A match at index 0 looks the same as an empty slot.
                if (parts[i + 1].equals("0")) {
                    for (j = skillIds.length - 1; j >= 0; j--) {
                        if (skillIds[j] == Integer.parseInt(parts[i + 2])) {
                            skillSlots[index][0] = j;
                            skillSlots[index][1] = j;
                            skillSlots[index][2] = 0;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        skillSlots[index][0] = 0;
                        skillSlots[index][1] = 0;
                        skillSlots[index][2] = 0;
                    }
                } else {
                    // This is a reverse lookup: it finds the itemNames key whose value equals the
                    // sent value.
                    Enumeration en = itemNames.keys();
                    int size = itemNames.size();
                    String key = null;

                    for (j = 0; j < size; j++) {
                        key = (String) en.nextElement();
                        if (((String) itemNames.get(key)).equals(parts[i + 2])) {
                            break;
                        }
                    }
                    // No match leaves no key, not the last one enumerated.
                    if (j == size) {
                        key = null;
                    }

                    if (key != null && bagTables[0].containsKey(key)) {
                        // Only the low 16 bits of the bag entry are kept.
                        j = ((Integer) bagTables[0].get(key)).intValue() & 0xffff;

                        skillSlots[index][0] = j;
                        skillSlots[index][1] = Integer.parseInt(key);
                        skillSlots[index][2] = 1;
                    }
                }

                // The slot is marked pending even when nothing matched, so refreshBindings still
                // processes it.
                skillSlots[index][3] = 1;
            }

            if (hasAuto)
                refreshBindings(0, true);
            else
                refreshBindings(0, false);
        }
    }

    static void refreshBindings(int slotIndex, boolean sendToServer) {
        int length;
        boolean dirty = false;

        // This covers nine rows, slotIndex through slotIndex+8. With 10 rows, slotIndex must be 0
        // or 1. With 0, row 9 is left alone.
        for (short i = (short) (slotIndex + 8); i >= slotIndex; i--) {
            if (skillSlots[i][3] == 1 || skillSlots[i][3] == 0) {
                skillSlots[i][3] = 2;
                dirty = true;
            }
        }

        // Data is sent only when requested and at least one row changed status.
        if (sendToServer && dirty) {
            StringBuffer sbOut = new StringBuffer();

            for (int i = 0; i < skillSlots.length; i++) {
                if (skillSlots[i][0] != 0) {
                    if (skillSlots[i][2] == 0) {
                        // Each entry is written as slot|type|value|. For example, slot 2 with
                        // skillIds[5]=301 gives "2|0|301|".
                        sbOut.append(i).append('|').append(skillSlots[i][2]).append('|').append(skillIds[skillSlots[i][1]]).append('|');
                    } else if (skillSlots[i][2] == 1) {
                        sbOut.append(i).append('|').append(skillSlots[i][2]).append('|').append(itemNames.get(String.valueOf(skillSlots[i][1]))).append('|');
                    }
                }
            }

            length = sbOut.length();
            if (length > 0) {
                // The trailing '|' is dropped, so entries are separated, not terminated.
                sbOut.deleteCharAt(length - 1);
                sendCommand("savekey", player.playerId, "0", sbOut.toString(), null, null, false);
            }
        }
    }

    static void clearBindingsFor(int itemId) {
        // [1] holds an skillIds index for type 0 and a bag key for type 1, so itemId can match rows
        // of either type.
        for (short i = (short) (skillSlots.length - 1); i >= 0; i--) {
            if (skillSlots[i][1] == itemId)
                setBinding(i, 0, 0, 0, 0);
        }
        // Cleared rows have status 0, so they make the refresh send if they fall in rows 0 to 8.
        refreshBindings(0, true);
    }

    protected static void setBinding(int slot, int idOrIndex, int cursor, int type, int status) {
        skillSlots[slot][0] = idOrIndex;
        skillSlots[slot][1] = cursor;
        skillSlots[slot][2] = type;
        skillSlots[slot][3] = status;
    }

    private static void assignShortcut(boolean isSkillView) {
        boolean validSlot = false;
        int slot = 0;
        // Digit d selects slot d-1, and 56 selects slot 7. Keys 2, 4, 5, 6 and 56 are refused
        // under auto fight, as in loadSkillBindings.
        int key = MainCanvas.getPressedDigit();

        if (key == 1) {
            validSlot = true;
        } else if (key == 2) {
            if (!autoFightEnabled) {
                validSlot = true;
                slot += 1;
            }
        } else if (key == 3) {
            validSlot = true;
            slot += 2;
        } else if (key == 4) {
            if (!autoFightEnabled) {
                validSlot = true;
                slot += 3;
            }
        } else if (key == 5) {
            if (!autoFightEnabled) {
                validSlot = true;
                slot += 4;
            }
        } else if (key == 6) {
            if (!autoFightEnabled) {
                validSlot = true;
                slot += 5;
            }
        } else if (key == 7) {
            validSlot = true;
            slot += 6;
        } else if (key == Canvas.KEY_NUM8) {
            if (!autoFightEnabled) {
                validSlot = true;
                slot += 7;
            }
        } else if (key == 9) {
            validSlot = true;
            slot += 8;
        }

        if (validSlot) {
            if (isSkillView) {
                key = dialog.getCursor(2);
                // A skill needs a panel position above 10 (the second or third row) and a skillLevels entry above 0.
                if (getSkillPosition(key) > 10) {
                    if (skillLevels[key] > 0) {
                        showHint("C\u00f3 c\u00e1c k\u1ef9 n\u0103ng \u0111\u1ec3 thi\u1ebft l\u1eadp Shortcut Keys "
                                + (slot + 1) + "'On.");
                        // A skill binding is type 0, with the skill index in both [0] and [1].
                        setBinding(slot, key, key, 0, 1);
                    } else {
                        showHint("Kh\u00f4ng ph\u1ea3i h\u1ecdc c\u00e1c k\u1ef9 n\u0103ng, kh\u00f4ng ph\u1ea3i l\u00e0 ph\u00edm t\u1eaft");
                    }
                } else {
                    showHint("C\u00e1c k\u1ef9 n\u0103ng \u0111\u01b0\u1ee3c c\u00e1c k\u1ef9 n\u0103ng th\u1ee5 \u0111\u1ed9ng, kh\u00f4ng c\u1ea7n ph\u1ea3i s\u1eed d\u1ee5ng c\u00e1c ph\u00edm t\u1eaft, t\u1ef1 \u0111\u1ed9ng k\u00edch ho\u1ea1t.");
                }
            } else if (validSlot && !bagTables[0].isEmpty()) {
                String cursor = dialog.getSubLabel();
                key = bagTables[0].containsKey(cursor) ? ((Integer) bagTables[0].get(cursor)).intValue() & 0xffff : 0;

                // Bits 12 to 15 of the low 16 bits must equal 3.
                if (((key >> 12) & 15) == 3 && key > 46) {
                    setBinding(slot, key, Integer.parseInt(cursor), 1, 1);
                    showHint("C\u00e1c m\u1eb7t h\u00e0ng \u0111\u00e3 \u0111\u01b0\u1ee3c thi\u1ebft l\u1eadp \u0111\u1ec3 c\u00e1c ph\u00edm t\u1eaft " + (slot + 1) + "'" + "On.");
                } else {
                    showHint("M\u1eb7t h\u00e0ng n\u00e0y kh\u00f4ng th\u1ec3 thi\u1ebft l\u1eadp ph\u00edm t\u1eaft");
                }
            }
        } else if (key == 2 || key == 4 || key == 5 || key == 6 || key == Canvas.KEY_NUM8) {
            showHint("Con s\u1ed1 n\u00e0y kh\u00f4ng th\u1ec3 l\u00e0 m\u1ed9t ph\u00edm t\u1eaft.");
        }
    }

    public static boolean isSkillUnlocked(int index) {
        return (skillFlags[index] & 0x2) != 0;
    }

    public static int getSkillPosition(int index) {
        int position = (skillFlags[index] >> 2) & 0x7f;

        return (position == 0 && skillFlags[index] < 40) ? 0 : position;
    }

    public static int getSkillNumber(int index) {
        // This is an arithmetic shift, so a negative flags value gives a negative count.
        return skillFlags[index] >> 9;
    }

    public static int getItemCount(String key, int type) {
        // The bag table packs the count into the high 16 bits. A missing key gives 0.
        if (bagTables[type].containsKey(key))
            return (((Integer) bagTables[type].get(key)).intValue() >> 16) & 0xffff;
        else
            return 0;
    }

    public static void showTasks() {
        dialog.setLabels((String[]) null, (String[]) null);

        if (menuState == MENU_TASKS) {
            int size = questTitles.size();

            if (size > 0) {
                MenuPanel.selection[0] = 0;
                dialog.setOptions(new String[]{"\u67e5\u770b", "\u653e\u5f03"});

                Enumeration keys = questTitles.keys();
                // Keys and values are paired by position. This relies on both enumerations
                // visiting entries in the same order, with questTitles not changed in between.
                Enumeration values = questTitles.elements();
                String[] descs = new String[size];
                String[] ids = new String[size];

                int i = 0;
                while (keys.hasMoreElements()) {
                    ids[i] = (String) keys.nextElement();
                    descs[i] = new StringBuffer().append("\u3010").append(questCategories.get(ids[i])).append("\u3011").append((String) values.nextElement()).toString();
                    // The value "1" in questFlags marks the quest as completed.
                    if ("1".equals(questFlags.get(ids[i])))
                        descs[i] = new StringBuffer().append(descs[i]).append("(\u0110\u00e3 ho\u00e0n th\u00e0nh)").toString();
                    else
                        descs[i] = new StringBuffer().append(descs[i]).append("(Ch\u01b0a ho\u00e0n th\u00e0nh)").toString();

                    i++;
                }

                dialog.setLabels(descs, ids);
                String desc = (String) questTexts.get(dialog.getSubLabel());
                dialog.setTips(GraphicsUtil.wrapText(desc, MainCanvas.screenWidth - 20));
                dialog.updateDescription(6);
                keys = null;
                values = null;
                descs = null;
                ids = null;
                desc = null;
            } else {
                dialog.setTips(new String[]{"B\u1ea1n kh\u00f4ng nh\u1eadn \u0111\u01b0\u1ee3c nhi\u1ec7m v\u1ee5"});
            }
        } else {
            MenuPanel.selection[0] = 1;

            if (listLabels == null) {
                // The flag is cleared before sending, so reopening this view while waiting does
                // not request again.
                if (taskHelpStale) {
                    taskHelpStale = false;
                    dialog.setLabels((String[]) null, (String[]) null);
                    beginWait();
                    sendCommand(CMD_TASK_HELP, player.playerId, "1", null, null, null, true);
                }

                dialog.setTips(new String[]{"\u65e0\u53ef\u63a5\u4efb\u52a1"});
            } else {
                dialog.setOptions(new String[]{"\u67e5\u770b"});
                dialog.setLabels(listLabels, listKeys);

                String desc = (String) questTexts.get(dialog.getSubLabel());
                dialog.setTips(GraphicsUtil.wrapText(desc, MainCanvas.screenWidth << 10));
            }
        }
    }

    /**
     * Codes 0 to 3 map to offsets of 0 or 12 on each axis, and anything else returns null.
     * The packed accessors mask to two bits, so they never get null.
     */
    public static int[] getPositionOffsets(int quadrant) {
        switch (quadrant) {
            case 0x00:
                return new int[]{0, 0};
            case 0x01:
                return new int[]{12, 0};
            case 0x02:
                return new int[]{0, 12};
            case 0x03:
                return new int[]{12, 12};
            default:
                return null;
        }
    }

    // Accessors for bit fields packed into an int.
    public static int getObjectColumn(int packed) {
        return packed & 0x3f;
    }

    public static int getObjectRow(int packed) {
        return (packed >> 6) & 0xf;
    }

    public static int getObjectSprite(int packed) {
        return (packed >> 10) & 0xff;
    }

    public static int getObjectMirror(int packed) {
        return (packed >> 18) & 1;
    }

    public static int[] getObjectOffsets(int packed) {
        return getPositionOffsets((packed >> 19) & 0x3);
    }

    public static int getIconSprite(int packed) {
        return (packed >> 21) & 0xff;
    }

    public static int getBit29(int packed) {
        return (packed >> 29) & 1;
    }

    /**
     * The shift by 30 keeps the sign, but masking with 3 still gives 0 to 3.
     */
    public static int[] getIconOffsets(int packed) {
        return getPositionOffsets((packed >> 30) & 0x3);
    }

    /**
     * This is a second layout: bits 0-7, 8-11 and bit 12.
     */
    public static int getLayerSprite(int packed) {
        return packed & 0xff;
    }

    public static int getLayerRepeats(int packed) {
        return (packed >> 8) & 0xf;
    }

    public static int getBit12(int packed) {
        return (packed >> 12) & 1;
    }

    static int panelWidth = 295;
    static int scrollX;
    static int scrollY;
    static String tipText = "";
    static int visibleColumns = 10;
    static byte[] skillAttackKind = new byte[10];
    static byte[] teammateHpPercent;
    static Hashtable nameTable = new Hashtable(10);
    static Hashtable itemTable = new Hashtable(10);
    static Hashtable resourceTable = new Hashtable(16);
    /** 冷却遮罩图 */
    static Image grayImage = null;
    static Image hpImage = null;
    static Image mpImage = null;
    static Image levelFrameImage = null;
    static Image captainImage = null;
    static Image frameImage = null;
    static Image borderImage = null;
    static Image shadowImage = null;
    static Image controlImage = null;
    static Image roomImage = null;
    static int mapX;
    static int mapY;
    static String[] skillDescriptions = new String[10];
    static Image avatarImage = null;
    static boolean saEffectActive;
    static Sprite saAnim;
    static boolean upgradeEffectActive;
    static Sprite upgradeAnim;
    static Sprite subPortrait;

    // Packed value: bit 13
    public static int getLayerMirror(int packed) {
        // Shifting right by 13 and masking with 1 gives 0 or 1, e.g. 0x2000 gives 1 and 0x1FFF
        // gives 0.
        return (packed >> 13) & 0x1;
    }

    // Packed value: 11 bits starting at bit 14
    public static int getLayerX(int packed) {
        // The result is 0..2047; the mask keeps the sign bit of packed out of the field.
        return (packed >> 14) & 0x7FF;
    }

    // Packed value: 7 bits starting at bit 25
    public static int getLayerY(int packed) {
        // The mask strips the sign copies an arithmetic shift brings in, so bit 31 becomes the
        // field's top bit: 0x80000000 >> 25 is -64, and -64 & 0x7F is 64.
        return (packed >> 25) & 0x7F;
    }

    /**
     * Builds the tip for the skill whose getSkillPosition value equals the panel cursor and hands it
     * to dialog. With no match or no label it returns and the old tip stays. Any exception is
     * swallowed, so a failure also leaves the old tip in place.
     */
    public static void showSkillTip() {
        try {
            int cursor = dialog.getCursor(2);
            int l = skillIds.length;
            int index = -1;
            // Every slot is checked, so if two slots match the cursor the last one wins.
            for (int i = 0; i < l; ++i) {
                int position = getSkillPosition(i);
                if (cursor == position) {
                    index = i;
                }
            }
            if (index == -1 || BattleController.skillDetails[index] == null) {
                return;
            }
            StringBuffer ret = new StringBuffer(BattleController.skillDetails[index]);
            if (skillLevels[index] > 0) {
                ret.append("@ 2 Cấp:").append(skillLevels[index]);
            } else {
                ret.append("@ 2 không học tập");
            }
            if (skillExtraDamage[index] > 0) {
                ret.append("@ 1 thêm thiệt hại:").append(skillExtraDamage[index]);
            }
            if (skillRange[index] > 0) {
                ret.append("@ 7 Range:").append(skillRange[index]);
            }
            if (skillManaCost[index] > 0) {
                ret.append("@ 5 MP tiêu thụ:").append(skillManaCost[index]);
            }
            if (skillCooldownMs[index] > 0) {
                // Milliseconds are shown as seconds with one truncated decimal, e.g. 2550 gives
                // "2.5s" and 2050 gives "2.0s".
                ret.append("@ 3 bằng cách sử dụng khoảng:").append(skillCooldownMs[index] / 1000).append('.').append(skillCooldownMs[index] % 1000 / 100).append('s');
            }
            if (skillChantTimes[index] > 0) {
                ret.append("@ Thời gian 8 phát hành:").append(skillChantTimes[index] / 1000).append('.').append(skillChantTimes[index] % 1000 / 100).append('s');
            }
            // The width passed is screenWidth times 1024, e.g. 240 gives 245760.
            dialog.setTips(GraphicsUtil.wrapText(ret.toString(), MainCanvas.screenWidth << 10));
        } catch (Exception ex) {
        }
    }

    /**
     * The SA animation faces one way when attacker is right of target, else the other way. Equal posX takes
     * animation 1. It also sets shaking, which nothing here clears.
     */
    protected static void startSaEffect(Combatant attacker, Combatant target) {
        if (saAnim == null) {
            saAnim = new Sprite("/SA.sprite", "/SA.png");
        }
        saEffectActive = true;
        shaking=true;
        if (attacker.posX > target.posX) {
            saAnim.setAction(0);
        } else {
            saAnim.setAction(1);
        }

    }

    protected static void playLevelUpSound() {
        MainCanvas.soundPlayer.playSfx("/levelup.wav");
        upgradeEffectActive = true;
    }

    /**
     * Switches music only. On, it starts music unless a player exists and
     * is already in state 400. Off, it stops the player only when in that state, so other states
     * leave the player as it is.
     */
    protected static void setMusicEnabled(boolean on) {
        if (on) {
            SoundPlayer.musicEnabled = true;
            if (MainCanvas.soundPlayer.player == null || MainCanvas.soundPlayer.getState() != 400) {
                MainCanvas.soundPlayer.startMusic();
            }
        } else {
            SoundPlayer.musicEnabled = false;
            if (MainCanvas.soundPlayer.player != null && MainCanvas.soundPlayer.getState() == 400) {
                MainCanvas.soundPlayer.stopPlayer();
            }
        }
    }

    /**
     * Sets the sound-effect flag, and nothing else.
     */
    protected static void setSfxEnabled(boolean on) {
        if (on) {
            SoundPlayer.sfxEnabled = true;
        } else {
            SoundPlayer.sfxEnabled = false;
        }
    }

    /**
     * Turning the mode on clears bindings 1, 3, 4, 5 and 7 and then refreshes from 0. Turning it
     * off only clears the flag and leaves bindings as they are.
     */
    protected static void setAutoFightEnabled(boolean on) {
        autoFightEnabled = on;
        if (on) {
            setBinding(1, 0, 0, 0, 0);
            setBinding(3, 0, 0, 0, 0);
            setBinding(4, 0, 0, 0, 0);
            setBinding(5, 0, 0, 0, 0);
            setBinding(7, 0, 0, 0, 0);
            refreshBindings(0, true);
        }
    }

    /**
     * Builds the text in a fixed order: type, cooldown, cast time, attack kind, MP cost. Type 0
     * and type 1 have their own labels, and any other value uses the third label.
     */
    protected static void buildSkillDescription(int slot) {
        skillDescriptions[slot] = null;
        if (skillType[slot] == 0) {
            skillDescriptions[slot] = "Kỹ năng hoạt động";
        } else if (skillType[slot] == 1) {
            skillDescriptions[slot] = "被动技能";
        } else {
            skillDescriptions[slot] = "辅助技能";
        }
        // Whole seconds only, truncated, e.g. 2500 ms adds 2. The skill tip shows one decimal
        // instead.
        if (skillCooldownMs[slot] > 0) {
            skillDescriptions[slot] = new StringBuffer().append(skillDescriptions[slot]).append(",").append(skillCooldownMs[slot] / 1000).append("秒冷却").toString();
        }
        if (skillChantTimes[slot] > 0) {
            skillDescriptions[slot] = new StringBuffer().append(skillDescriptions[slot]).append(",").append(skillChantTimes[slot] / 1000).append("秒吟唱").toString();
        }
        if (skillAttackKind[slot] == 1) {
            skillDescriptions[slot] = new StringBuffer().append(skillDescriptions[slot]).append("Tấn công vật lý").toString();
        } else if (skillAttackKind[slot] > 1) {
            skillDescriptions[slot] = new StringBuffer().append(skillDescriptions[slot]).append("Đạo giáo tấn công").toString();
        }
        if (skillManaCost[slot] > 0) {
            skillDescriptions[slot] = new StringBuffer().append(skillDescriptions[slot]).append("Tiêu thụ của nội lực").append(skillManaCost[slot]).append("。  ").toString();
        }
    }

    /**
     * Draws one 20-pixel row per entry of memberRoles, starting at y = 70. memberNames, memberClasses
     * and memberRooms must be at least as long as memberRoles.
     */
    protected static void drawTeammateList(Graphics g) {
        int originY = 70;
        int originX = 0;
        if (memberRoles != null && memberRoles.length > 0) {
            if (teammateClassImage == null) {
                teammateClassImage = GraphicsUtil.loadImage("/teammateClass.png");
            }
            for (int i = 0; i < memberRoles.length; ++i) {
                int y = (originY + (i * 20));
                int x = originX;
                int m = 0;
                g.setClip((x + 0), (y + m), (15 + 1), (15 + 1));
                // The class image is a strip of 16-pixel cells and memberClasses values start at 1: a
                // value of 3 shifts the image left by 32 to show the third cell inside the 16x16
                // clip.
                g.drawImage(teammateClassImage, -((memberClasses[i] - 1) << 4) + (x + 0), y + m, 0);
                g.setClip((x + 0) + (18 - 2), (y + m), (23 + 3), (15 + 1));
                g.drawImage(teammateHpBarImage, (x + 0) + (18 - 1), y + m, 0);
                GraphicsUtil.drawNumber(g, memberRooms[i], (x + 0) + (18 - 1), (y + m) + 6, 4);
                if (teammateHpPercent != null) {
                    g.setColor(10262937);
                    g.fillRect((x + 0) + 20 - 1, (y + m) + 3 - 1, (19 + 2), (1 + 1));
                    // A value of 48 fills the full 21-pixel bar and 24 gives 10 pixels. Values
                    // above 48 draw past the background.
                    int hpWidth = teammateHpPercent[i] * (19 + 2) / 48;
                    g.setColor(16712032);
                    g.fillRect((x + 0) + 20 - 1, (y + m) + 3 - 1, hpWidth, (1 + 1));
                }
                if (memberNames[i].indexOf("@+") != -1) {
                    GraphicsUtil.drawImageStrip(g, (x + 0) + 42, (y + m), 1, keyInfoImage);
                }
            }
        }
        // Restores the full-screen clip so later drawing is not cut to the last row's bar.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Every NPC is drawn at the same spot (110, 0), so each one paints over the one before.
     */
    protected static void drawPartyPanel(Graphics g) {
        int originY = 0;
        int originX = 110;
        if (teammateClassImage == null) {
            teammateClassImage = GraphicsUtil.loadImage("/teammateClass.png");
        }
        int classCell = 0;
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                if (actors[i] != null) {
                    if (actors[i].faction.equals("武当") || actors[i].faction.equals("白莲")) {
                        classCell = 1;
                    } else if (actors[i].faction.equals("全真") || actors[i].faction.equals("逍遥")) {
                        classCell = 2;
                    }
                    g.setClip((originX + 0), (originY + 0), (15 + 1), (15 + 1));
                    g.drawImage(teammateClassImage, -(classCell << 4) + (originX + 0), originY + 0, 0);
                    g.setClip((originX + 0) + (18 - 2), (originY + 0), (23 + 3), (15 + 1));
                    g.drawImage(teammateHpBarImage, (originX + 0) + (18 - 1), originY + 0, 0);
                    GraphicsUtil.drawNumber(g, actors[i].power, (originX + 0) + (18 - 1), (originY + 0) + 6, 4);
                    g.setColor(10262937);
                    g.fillRect((originX + 0) + 20 - 1, (originY + 0) + 3 - 1, (19 + 2), (1 + 1));
                    // Bar width is hp scaled to 21 pixels; maxHp must be non-zero or this throws.
                    int hpWidth = actors[i].hp * (19 + 2) / actors[i].maxHp;
                    g.setColor(16712032);
                    g.fillRect((originX + 0) + 20 - 1, (originY + 0) + 3 - 1, hpWidth, (1 + 1));
                }
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Draws only when currentCombatant is a Fighter. Otherwise it just resets the clip.
     */
    protected static void drawHeroPanel(Graphics g) {
        int originY = 0;
        int originX = 110;
        if (teammateClassImage == null) {
            teammateClassImage = GraphicsUtil.loadImage("/teammateClass.png");
        }
        int classCell = 0;
        if (currentCombatant instanceof Fighter) {
            if (((Fighter) currentCombatant).faction.equals("武当") || ((Fighter) currentCombatant).faction.equals("白莲")) {
                classCell = 1;
            } else if (((Fighter) currentCombatant).faction.equals("全真") || ((Fighter) currentCombatant).faction.equals("逍遥")) {
                classCell = 2;
            }
            g.setClip((originX + 0), (originY + 0), (15 + 1), (15 + 1));
            g.drawImage(teammateClassImage, -(classCell << 4) + (originX + 0), originY + 0, 0);
            g.setClip((originX + 0) + (18 - 2), (originY + 0), (23 + 3), (15 + 1));
            g.drawImage(teammateHpBarImage, (originX + 0) + (18 - 1), originY + 0, 0);
            GraphicsUtil.drawNumber(g, ((Fighter) currentCombatant).power, (originX + 0) + (18 - 1), (originY + 0) + 6, 4);
            g.setColor(10262937);
            g.fillRect((originX + 0) + 20 - 1, (originY + 0) + 3 - 1, (19 + 2), (1 + 1));
            // For example, hp 50 with maxHp 100 gives a bar 10 pixels wide.
            int hpWidth = ((Fighter) currentCombatant).hp * (19 + 2) / ((Fighter) currentCombatant).maxHp;
            g.setColor(16712032);
            g.fillRect((originX + 0) + 20 - 1, (originY + 0) + 3 - 1, hpWidth, (1 + 1));
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Sets the portrait offset from player's faction and gender. A faction not listed here
     * keeps whatever offsets were set before. Any gender that does not equal the compared string
     * takes the second branch.
     */
    protected static void applyHeroGenderOffsets() {
        if (player == null) {
            return;
        }
        if (player.faction.equals("少林")) {
            if (player.gender.equals("男性")) {
                chantOffsetX = -4;
                chantOffsetY = -18;
            } else {
                chantOffsetX = 0;
                chantOffsetY = -18;
            }
        } else if (player.faction.equals("武当")) {
            if (player.gender.equals("男性")) {
                chantOffsetX = 9 - 1;
                chantOffsetY = -17;
            } else {
                chantOffsetX = 9;
                chantOffsetY = -24;
            }
        } else if (player.faction.equals("全真")) {
            if (player.gender.equals("男性")) {
                chantOffsetX = 0;
                chantOffsetY = -27;
            } else {
                chantOffsetX = -16;
                chantOffsetY = -23;
            }
        } else if (player.faction.equals("明教")) {
            if (player.gender.equals("男性")) {
                chantOffsetX = -5;
                chantOffsetY = -16;
            } else {
                chantOffsetX = -22;
                chantOffsetY = -16;
            }
        } else if (player.faction.equals("白莲")) {
            if (player.gender.equals("男性")) {
                chantOffsetX = -8;
                chantOffsetY = -13;
            } else {
                chantOffsetX = -13;
                chantOffsetY = -15;
            }
        } else if (player.faction.equals("逍遥")) {
            if (player.gender.equals("男性")) {
                chantOffsetX = -8;
                chantOffsetY = -40;
            } else {
                chantOffsetX = -14;
                chantOffsetY = -22;
            }
        }
    }

    /**
     * Drops three InputBox images first, then loads each HUD image only if it is null. Repeated
     * calls load nothing new.
     */
    protected static void loadHudImages() {
        if (InputBox.cornerImage != null) {
            InputBox.cornerImage = null;
        }
        if (InputBox.choiceImage != null) {
            InputBox.choiceImage = null;
        }
        if (InputBox.swordImage != null) {
            InputBox.swordImage = null;
        }
        if (MenuPanel.itemBoxImage == null) {
            MenuPanel.itemBoxImage = GraphicsUtil.loadImage("/itemBox_new.png");
        }
        if (MenuPanel.goldImage == null) {
            MenuPanel.goldImage = GraphicsUtil.loadImage("/gold_new.png");
        }
        if (MenuPanel.silverImage == null) {
            MenuPanel.silverImage = GraphicsUtil.loadImage("/silver_new.png");
        }
        if (MenuPanel.backImage == null) {
            MenuPanel.backImage = GraphicsUtil.loadImage("/selectCursor_new.png");
        }
        if (MenuPanel.guideButtonImage == null) {
            MenuPanel.guideButtonImage = GraphicsUtil.loadImage("/button_new_guide.png");
        }
        if (MenuPanel.guideTitleBarImage == null) {
            MenuPanel.guideTitleBarImage = GraphicsUtil.loadImage("/title_bar_new_guide.png");
        }
        if (lockImage == null) {
            lockImage = GraphicsUtil.loadImage("/lock1.png");
        }
        if (grayImage == null) {
            grayImage = GraphicsUtil.loadImage("/huise.png");
        }
        if (pressImage == null) {
            pressImage = GraphicsUtil.loadImage("/press.png");
        }
        if (roomImage == null) {
            roomImage = GraphicsUtil.loadImage("/room.png");
        }
        if (controlImage == null) {
            controlImage = GraphicsUtil.loadImage("/control.png");
        }
        if (keyInfoImage == null) {
            keyInfoImage = GraphicsUtil.loadImage("/keyInfo.png");
        }
        if (teammateHpBarImage == null) {
            teammateHpBarImage = GraphicsUtil.loadImage("/teammateHpBar.png");
        }
        if (captainImage == null) {
            captainImage = GraphicsUtil.loadImage("/captain.png");
        }
        if (hpImage == null) {
            hpImage = GraphicsUtil.loadImage("/hpImg.png");
        }
        if (mpImage == null) {
            mpImage = GraphicsUtil.loadImage("/mpImg.png");
        }
        if (iconFrameImage == null) {
            iconFrameImage = GraphicsUtil.loadImage("/icon_frame.png");
        }
        if (levelFrameImage == null) {
            levelFrameImage = GraphicsUtil.loadImage("/level_frame.png");
        }
        if (hpMpBarImage == null) {
            hpMpBarImage = GraphicsUtil.loadImage("/hp_mp_bar.png");
        }
    }

    /**
     * Clears every shared HUD image reference. Images loaded lazily in draw methods, such as the
     * class strip and the effect sprites, are built again on their next use. Images loaded only by
     * loadHudImages stay null until it runs again.
     */
    protected static void releaseHudImages() {
        MenuPanel.itemBoxImage = null;
        MenuPanel.arrowImage = null;
        MenuPanel.goldImage = null;
        MenuPanel.silverImage = null;
        Unit.missionIcon = null;

        avatarImage = null;
        lockImage = null;
        overlayImage = null;
        grayImage = null;
        pressImage = null;
        panelImage = null;
        roomImage = null;
        controlImage = null;
        keyInfoImage = null;
        teammateHpBarImage = null;
        teammateClassImage = null;
        captainImage = null;
        frameImage = null;
        borderImage = null;
        shadowImage = null;

        GraphicsUtil.chatFaceImage = null;
        GraphicsUtil.weaponImage = null;
        GraphicsUtil.equipImage = null;

        hpImage = null;
        mpImage = null;
        iconFrameImage = null;
        levelFrameImage = null;
        hpMpBarImage = null;

        GraphicsUtil.number0Image = null;
        GraphicsUtil.number1Image = null;
        GraphicsUtil.number2Image = null;
        GraphicsUtil.number4Image = null;
        GraphicsUtil.number5Image = null;
        GraphicsUtil.number1YellowImage = null;
        GraphicsUtil.saNumImage = null;
        Fighter.skillIcon = null;
        Fighter.specialStatusImage = null;
        MenuPanel.equipmentBoxImage = null;
        MenuPanel.figureImage = null;
        MenuPanel.addMinusImage = null;
        MenuPanel.backImage = null;
        MenuPanel.guideButtonImage = null;
        MenuPanel.guideTitleBarImage = null;
        // The sprite's image is cleared before the sprite itself is dropped. Code still holding
        // the old Sprite then no longer keeps its image alive.
        if (saAnim != null) {
            saAnim.image = null;
            saAnim = null;
        }
        if (upgradeAnim != null) {
            upgradeAnim.image = null;
            upgradeAnim = null;
        }
        if (locationSprite != null) {
            locationSprite.image = null;
            locationSprite = null;
        }
        if (subPortrait != null) {
            subPortrait.image = null;
            subPortrait = null;
        }
    }

    /**
     * Draws only while the effect is active and never advances it. updateSaEffect moves the frames
     * and ends it.
     */
    protected static void drawSaEffect(Graphics g, int x, int y) {
        if (!saEffectActive) {
            return;
        }
        if (saAnim == null) {
            saAnim = new Sprite("/SA.sprite", "/SA.png");
        }
        saAnim.draw(g, x, y);
    }

    /**
     * Unlike the SA effect, this draws whether or not upgradeEffectActive is set.
     */
    protected static void drawUpgradeEffect(Graphics g, int x, int y) {
        if (upgradeAnim == null) {
            upgradeAnim = new Sprite("/upgrade.sprite", "/upgrade.png");
        }
        upgradeAnim.draw(g, x, y);
    }

    /**
     * Draws and advances in the same call, with no end state, so each call moves it one step.
     */
    protected static void drawLocationEffect(Graphics g, int x, int y) {
        if (locationSprite == null) {
            locationSprite = new Sprite("/location.sprite", "/location.png");
        }
        locationSprite.draw(g, x, y);
        locationSprite.nextFrame();
    }

    protected static void updateSaEffect() {
        if (saEffectActive) {
            if (saAnim == null) {
                saAnim = new Sprite("/SA.sprite", "/SA.png");
            }
            saAnim.nextFrame();
            // Once the animation finishes the flag drops, so drawSaEffect stops drawing it. The
            // sprite stays loaded until released.
            if (saAnim.isFinished()) {
                saEffectActive = false;
            }
        }

    }

    protected static void updateUpgradeEffect() {
        if (upgradeEffectActive) {
            if (upgradeAnim == null) {
                upgradeAnim = new Sprite("/upgrade.sprite", "/upgrade.png");
            }
            upgradeAnim.nextFrame();
            if (upgradeAnim.isFinished()) {
                upgradeEffectActive = false;
            }
        }
    }
}
