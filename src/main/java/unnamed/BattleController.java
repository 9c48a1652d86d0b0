package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static holder for map, battle and menu state; every member is static and the private constructor
 * keeps it from being instantiated.
 */
public final class BattleController {
    static boolean loadComplete;
    static Vector effectList = new Vector<>();
    static int screenWidth = 240;
    static int screenHeight = 295;
    static int objectYOffset = 120;
    static boolean menuVisible;
    static Hashtable menuTable = new Hashtable<>(6);
    static short menuIndex;
    static short menuTop;
    static boolean menuEnabled = true;
    static Vector messageQueue = new Vector<>();
    static Vector eventQueue = new Vector<>(8);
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
    static int timer;
    static byte fpsTarget = 30;
    static byte[] keyCodeMap = new byte[9];
    static Image pressImage = null;
    static Image bottomImage = null;
    static byte screenMode;
    static boolean isConfirming;
    static boolean isPaused;
    static String hintText;
    static byte lineHeight = 32;
    static int messagePos;
    static int attackRecoveryTime = 1000;
    static int displayDuration = 1000;
    static boolean isWaiting;
    static Sprite2 currentCombatant;
    static Hashtable resultCache = new Hashtable<>(11);
    /**
     * Each row is one skill slot. Column 1 holds the skill index into skillFlags, skillRange and
     * skillReady, and columns 2 and 3 gate the range check in updateCollisionFlags.
     */
    static int[][] skillSlots = new int[10][4];
    static byte[] skillType = new byte[10];
    static short[] skillIds = new short[10];
    static short[] skillFlags = new short[10];
    static String[] skillNames = new String[10];
    static byte[] skillLevels = new byte[10];
    static short[] skillCosts = new short[10];
    static int[] skillCooldownMs = new int[11];
    static short[] skillTimers = new short[11];
    static short[] skillRange = new short[10];
    static short[] skillDamage = new short[10];
    static byte[] skillTargets = new byte[10];
    static byte[] skillAreas = new byte[10];
    static byte[] skillEffects = new byte[10];
    static boolean[] skillReady = new boolean[10];
    static byte selectedSkill = -1;
    static Hashtable[] cacheA;
    static Hashtable[] cacheB;
    static Hashtable cacheC;
    static Hashtable[] bagTables;
    static Hashtable keyNames;
    static Hashtable descriptionTable;
    static Hashtable regionCache;
    static Hashtable cooldownTable;
    static short[] activeStates;
    static short[] hotkeys;
    static GameData gameData = new GameData();
    static Hashtable itemCache = new Hashtable<>();
    static int itemCount;
    static boolean hasSubPanel;
    static boolean hasPendingTasks;
    static short hintDisplayTime = 10;
    static short hintTimer = 10;
    static String[] roleNames;
    static String[] attrNames;
    static byte[] tileTypes;
    static byte[] tileFlags;
    static short[] itemIds;
    static Hashtable questFlags = new Hashtable<>(8);
    static Hashtable roomMap = new Hashtable<>(8);
    static Hashtable itemMap = new Hashtable<>(8);
    static Hashtable dialogTable = new Hashtable<>(10);
    static Hashtable roomData = new Hashtable<>(10);
    static Hashtable resourceIndex = new Hashtable<>(16);
    static String[] leftLabels = new String[10];
    static String[] rightLabels = new String[10];
    private static int selectedOption;
    static boolean isPaging;
    static String[] pageTexts;
    static boolean isRepaint;
    static boolean needsRefresh = true;
    static boolean needPaint = true;
    /**
     * Loaded while the class initializes, on its first use, as are the loading images further
     * down.
     */
    static Image handImage = GraphicsUtil.loadImage("/hand_new.png");
    static Image hpBarImage = null;
    static Image expBarImage = null;
    static Image badgeImage;
    static Image lockImage = null;
    static Image iconFrameImage = null;
    static Image emptySlotIcon = null;
    static Image hpMpBarImage = null;
    static Image teammateHpBarImage = null;
    static Image teammateClassImage = null;
    static Image expIndicatorImage = null;
    static Image healthBarImage = null;
    static Image statusBarImage = null;
    static Image missionSignImage = null;
    static Image defaultImage = null;
    static Image prevImage = null;
    static Image trackImage = null;
    static Image baseImage = null;
    static Image extraImage = null;
    static byte menuState;
    static boolean showHelp;
    static String[] targetNames;
    static short[] itemIds2;
    static short[] targetX;
    static short[] targetY;
    static String selectedName;
    static String[] choiceOptions;
    static boolean isDirty;
    static byte pageCursor;
    static short currentPage;
    static byte pageLines = 4;
    static short selectedItem;
    static boolean ignoreInput;
    static byte mapMode = 0;
    static byte mapSubMode = 0;
    static byte defaultMode = 1;
    static int loadTimer;
    static int lastActionTime;
    static boolean attackPending;
    static int selectedActor = -1;
    public static boolean loadMonitor = true;
    static byte chargeLevel;
    static short viewWidth;
    static int mapLimit;
    static String mapName;
    static String currentRoom;
    static String lastMapName;
    static boolean flagS;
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
    static byte effectCount = 0;
    static byte areaCount = 0;
    static byte monsterCount = 0;
    static byte actorCount = 9;
    static byte attackRange = 4;
    /**
     * Static initializers run in textual order, so actorCount must stay declared above this line,
     * or this reads 0.
     */
    static byte slotCount = BattleController.actorCount;
    static boolean actorsLocked = true;
    static Fighter[] npcs;
    static Monster[] monsters;
    static Sprite[] sprites;
    static Unit[] npcs2;
    static boolean[] actorVisible;
    static boolean autoFightEnabled;
    static String[] guildNames;
    static String[] memberNames;
    static String[] eventNames;
    static String[] menuLabels;
    static String[] dialogTitles;
    static String[] keyList;
    static byte teamId = -1;
    static boolean showLabels;
    static boolean isCycling;
    static byte optionCount;
    static MenuPanel dialog;
    static boolean cycleDone;
    static int cycleStart;
    static int cycleEnd;
    static byte menuAlpha = 0;
    static boolean choiceFirst = true;
    static boolean choiceSecond = true;
    static boolean choiceThird = true;
    static boolean choiceFourth = true;
    static String floorText;
    static InfoPanel infoPanel;
    static String[] messageLines;
    static String[] messageText;
    static String[] debugInfo;
    static String[] debugTexts;
    static String[] optionKeys = new String[10];
    static String[] optionTexts = new String[10];
    static String pendingSkillName;
    static int currentValue;
    static Random rng = new Random();
    static MapCell[] objectSprites;
    static Image backdrop;
    static int tickB;
    static int frameCounter;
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
    static Image backgroundImage = null;
    static boolean autoLogin;
    static String handshakeString;
    static String hostName;
    static String serverTimeStr;
    static int selectedRow;
    static int selectedColumn;
    static String[] fileNames;
    static short[] rowIndexes;
    static byte[] dataBuffer;
    static byte[] hourlyTaskIds;
    static String[] buttonLabels;
    static boolean hasExtraPanel;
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
    static byte scrollStep = 21;
    static Hashtable roomInfoTable = new Hashtable<>();
    static Hashtable mapTileCache = new Hashtable<>();
    static String inputText = new String();
    static String[] pageLabels;
    static String[] optionLabels = null;
    static String alertMessage = null;
    static byte layerCount = 2;
    static byte mapOrientation;
    static byte mapLevel;
    static byte tileSize;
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
    static TextLayout textLayout = new TextLayout();
    static StringBuffer textBuffer = new StringBuffer(16);
    static StringBuffer numberBuffer = new StringBuffer(16);
    static boolean pendingSwap = false;
    static boolean isSelecting;
    static boolean isScrolling;
    static int mapYScroll = 0;
    static int mapXScroll = 0;
    protected static boolean needsLayout = true;
    static String[] tipTexts = null;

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
            if (cacheA == null) {
                cacheA = new Hashtable[4];
                cacheB = new Hashtable[4];
                cacheC = new Hashtable<>();
                for (int idx = 3; idx >= 0; idx--) {
                    cacheA[idx] = new Hashtable<>();
                    cacheB[idx] = new Hashtable<>();
                }
            }

            if (bagTables == null) {
                bagTables = new Hashtable[2];
                for (int i = 0; i < 2; i++) {
                    bagTables[i] = new Hashtable<>();
                }
                keyNames = new Hashtable<>();
                descriptionTable = new Hashtable<>();
                regionCache = new Hashtable<>();
                cooldownTable = new Hashtable<>();
                activeStates = new short[4];
                hotkeys = new short[4];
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
     * Monsters are walked up to effectCount and npcs2 up to areaCount, so both arrays must be at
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
        itemIds2 = null;
        for (int idx = 0; idx < effectCount; idx++) {
            if (monsters[idx] != null && monsters[idx].unit != null) {
                monsters[idx].unit.animator = null;
                monsters[idx].unit.dialogLines = null;
                monsters[idx].unit = null;
            }
            monsters[idx] = null;
        }
        monsters = null;
        sprites = null;
        // Runs after monsters and sprites are nulled but before effectCount is reset. For state 1
        // this reloads the level from mapName.
        setGameState(GameMessageHandler.cacheIndex);
        effectCount = 0;

        for (int idx = 0; idx < areaCount; idx++) {
            if (npcs2[idx] != null && npcs2[idx].animator != null) {
                npcs2[idx].animator.release();
                npcs2[idx].animator = null;
            }
            npcs2[idx] = null;
        }
        npcs2 = null;
        areaCount = 0;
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
    static void applyRoomImage() {
        isLoading = false;
        player.unit.animator = null;
        Image image = null;
        if (Sprite.imageCache.containsKey(String.valueOf(player.roleId))) {
            image = (Image) Sprite.imageCache.get(String.valueOf(player.roleId));
        } else {
            image = GraphicsUtil.loadImageByMode(null, ("r" + player.roleId), 1);
            Sprite.imageCache.put(String.valueOf(player.roleId), image);
        }
        player.unit.setImage(image);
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
     * The backdrop's width and height go into tickB and frameCounter. Any failure, such as a
     * missing backdrop, skips the table allocation without notice.
     */
    public static void loadSpriteTable() {
        try {
            backdrop = null;
            backdrop = GraphicsUtil.loadImageByMode(null, String.valueOf(imageId), 1);
            tickB = backdrop.getWidth();
            frameCounter = backdrop.getHeight();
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
            Image image = null;

            // The level bytes must already be in resourceCache under this name. A missing entry
            // throws here, which is caught below.
            ByteArrayInputStream byteStream = new ByteArrayInputStream((byte[]) (byte[]) GraphicsUtil.resourceCache.get(name));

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
            flagS = false;
            tileOrder = null;
            MainCanvas.sceneId = 12;
            resetSlots(true);
            isConfirming = false;
            if (MainCanvas.pendingReset == false) MainCanvas.pendingReset = true;

            hasPendingTasks = true;

            NetworkThread.pollServer();
            player.reset(startX, startY);
            player.setLabel(player.startLabel);
            updateView();
            MainCanvas.setState((byte) 3);
            dialog.reset();
            showMainMenu(true);

            loadPhase = 1;

            GameMessageHandler.rmsOk = true;

            if (showStatus) {
                MainCanvas.settingsScreen.sendSetpoint();
                MainCanvas.settingsScreen.setScroll(0, -1);
                MainCanvas.settingsScreen.setTips(null);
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
    protected static void updateCollisionFlags() {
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
                int prev = index - 1;
                if (objectSprites[prev].kind == 1) {
                    objectSprites[prev].tileImage = GraphicsUtil.loadImageByMode(null, String.valueOf(id), 1);
                } else if (objectSprites[prev].kind == 2) {
                    objectSprites[prev].tileImage = GraphicsUtil.loadImageByMode(null, String.valueOf(id), 1);
                    Sprite sprite = new Sprite(("s" + String.valueOf(id)), 1);
                    sprite.setFlag(true);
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
        TileMap.clearCache();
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
     * or negative, npcs and actorVisible stay null.
     */
    static void allocateTables() {
        npcs = null;
        actorVisible = null;
        objectSprites = null;
        if (actorCount > 0) {
            npcs = new Fighter[actorCount];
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
     * npcs2 render first, underneath. The other actors are then painted in the order sortByKey
     * leaves them. Everything added to drawList must be a Sprite2 for the cast below.
     */
    private static final void paintAll(Graphics graphics) {
        for (int i = 0; i < areaCount; i++) {
            npcs2[i].render(graphics);
        }
        clearVector(drawList);
        // While actorsLocked is false, the list is cleared and left empty, so no actors are drawn.
        if (actorsLocked) {
            actorsLocked = false;
            for (int idx = 0; idx < actorCount; idx++) {
                // npcs and actorVisible share indices. Both must be allocated by allocateTables
                // when actorCount is positive.
                if (actorVisible[idx]) drawList.addElement(npcs[idx]);
            }

            for (int idx = 0; idx < effectCount; idx++) {
                if (monsters[idx].hasTarget) drawList.addElement(monsters[idx]);
            }
            drawList.addElement(player);
            int index = 0;
            int first = 0;
            int last = drawList.size() - 1;
            // Sorts the whole list; both bounds are inclusive. The player is always included.
            sortByKey(drawList, first, last);
            actorsLocked = true;
        }
        for (int idx = 0; idx < drawList.size(); idx++) {
            ((Sprite2) drawList.elementAt(idx)).paint(graphics);
        }
    }
}
