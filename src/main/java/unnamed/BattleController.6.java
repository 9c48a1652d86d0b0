package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fenmeRio.FenmeRio;

/**
 * Holds all battle and map screen state in static fields, paints the current screen and resets
 * state at session end.
 */
public final class BattleController {

    static Vector effectList = new Vector();
    static int baseHeight = 295;
    static int objectYOffset = 120;
    static Hashtable cachedImages = new Hashtable(6);
    static short scrollOffset;
    static boolean isRunning = true;
    static Vector actionQueue = new Vector(8);
    static String[] mainMenuItems;
    static String[] subMenuItems;
    static String[] itemNames;
    static boolean isLoading;
    static int currentScene;
    static int spawnDelay;
    static int lastSpawn;
    static int mapOffsetX;
    static int mapOffsetY;
    static short cursorX;
    static short cursorY;
    static short cursorZ;
    static int visibleRows = 10;
    static int visibleCols = 10;
    static int cursorPosition;
    static byte battleResult;
    static Sprite2 currentCombatant;
    static Hashtable bindingTable = new Hashtable(11);
    static int[][] skillSlots = new int[10][4];
    static byte[] skillCooldownTurns = new byte[10];
    static short[] itemIds = new short[10];
    static short[] skillFlags = new short[10];
    static short[] skillManaCost = new short[10];
    /**
     * This array has 11 entries while the other skill arrays have 10.
     */
    static int[] skillCooldownMs = new int[11];
    static short[] skillRange = new short[10];
    static short[] skillDamage2 = new short[10];
    static byte menuState = -1;
    static Hashtable[] cacheA;
    static Hashtable[] cacheB;
    static Hashtable guideTable;
    static Hashtable[] bagTables;
    static Hashtable keyNames;
    static Hashtable descriptionTable;
    static Hashtable stateTable;
    static Hashtable cooldownTable;
    static short[] rowOffsets;
    static short[] hotkeys;
    static boolean isRepairing;
    static Hashtable imageCache = new Hashtable(8);
    static Hashtable itemMap = new Hashtable(10);
    static Hashtable cacheMap = new Hashtable(16);
    static boolean flagOverlay;
    static boolean isDirty;
    static boolean showLabels = true;
    static Image pressImage = null;
    static Image keyInfoImage = null;
    static Image defaultImage = null;
    static boolean canInteract;
    static short[] targetX;
    static short[] targetY;
    static String hintText;
    static String[] messageLines;
    static byte indicatorState;
    static byte labelMode = 0;
    static int nextDialogState;
    static boolean isWaiting;
    static int mapLimit;
    static String mapName;
    static int blinkTick;
    static int boundLeft;
    static int boundTop;
    static int viewBottom;
    public static byte screenState;
    static byte subState = 0;
    static Fighter player;
    static byte effectCount = 0;
    static byte areaCount = 0;
    static byte pendingSpawn = 0;
    static byte actorCount = 9;
    static Fighter[] npcs;
    static Creature[] monsters;
    static Unit[] npcs2;
    static boolean[] actorVisible;
    static byte currentLine = -1;
    static MenuPanel dialog;
    static int chatTarget;
    static boolean showMinimap = true;
    static LoginForm chatPanel;
    static String[] slotNames = new String[10];
    static MapCell[] objectSprites;
    static Image backdrop;
    static int stepX;
    static int stepY;
    static int cellWidth;
    static int cellHeight;
    static int gridRows;
    static int[] mapObjects;
    static int[] objectFrames;
    static Image[] objectImages;
    static boolean hasSubPanel;
    static byte genderOffsetX;
    static byte genderOffsetY;
    /**
     * 21 or more means the red border is not flashing.
     */
    static byte attackRange = 21;
    static boolean isCycling;
    static boolean cycleDone;
    static int cycleStepA = 0;
    static int cycleStepB = 0;

/**
 * Mode 0 tears down the whole session and returns to idle. Any other mode clears the shared state
 * and only marks FenmeRio as not initialized.
 */
static void resetState(int mode) {
        try {
            MainCanvas.settingsScreen.clear();
            SoundPlayer.cachedKey = null;
            GameMessageHandler.pageIds = null;
            NetworkThread.pendingMode = 0;
            genderOffsetY = (byte) 0;
            genderOffsetX = (byte) 0;
            screenState = (byte) -10;
            NetworkThread.shutdown();
            clearScreen();
            clearTable(GraphicsUtil.resourceCache);
            GraphicsUtil.deleteUserStores();
            Sprite.clearAll();
            Sprite.init();
            clearTable(cachedImages);
            MainCanvas.saveSettings(2);
            clearTable(itemMap);
            clearTable(imageCache);
            clearTable(cacheMap);
            clearCaches();
            clearMapSprites();
            hintText = null;
            messageLines = null;
            // dialog must already exist. A null here ends the reset through the catch.
            dialog.givenName = null;
            dialog.guideTitle = null;
            MenuPanel.nameSource.clear();
            MenuPanel.dialogPanel.clear();
            MenuPanel.dataBlock.clear();
            MenuPanel.selectedName = null;
            MenuPanel.subtitleText = null;
            MenuPanel.currentMail = null;
            indicatorState = (byte) 0;
            attackRange = (byte) 21;
            releaseHudImages();
            // The loop length comes from itemIds, which has 10 entries. skillCooldownMs has 11, so
            // its last entry is left untouched.
            for (int idx = itemIds.length - 1; idx >= 0; idx--) {
                itemIds[idx] = (short) 0;
                skillCooldownTurns[idx] = (byte) 0;
                skillFlags[idx] = (short) 0;
                slotNames[idx] = null;
                skillManaCost[idx] = (short) 0;
                skillCooldownMs[idx] = 0;
                skillRange[idx] = (short) 0;
                skillDamage2[idx] = (short) 0;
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
                if (MenuPanel.itemList.size() > 0) {
                    clearVector(MenuPanel.itemList);
                }
                releaseLevel();
                backdrop = null;
                if (player != null) {
                    player.skillSprite = null;
                    player.unit = null;
                    player = null;
                }
                effectCount = (byte) 0;
                areaCount = (byte) 0;
                pendingSpawn = (byte) 0;
                if (monsters != null) {
                    // Every monster entry and its unit must be non-null here.
                    for (int idx = 0; idx < monsters.length; idx++) {
                        monsters[idx].unit.animator = null;
                        monsters[idx].unit = null;
                    }
                }
                monsters = null;
                npcs2 = null;
                if (cacheA != null) {
                    // When cacheA is set, cacheA and cacheB must both hold at least four tables.
                    for (int idx = 3; idx >= 0; idx--) {
                        clearTable(cacheA[idx]);
                        clearTable(cacheB[idx]);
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
                if (keyNames != null) {
                    clearTable(keyNames);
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
                    // hotkeys must be non-null whenever rowOffsets is, and both need at least four
                    // entries.
                    for (int idx = 0; idx < 4; idx++) {
                        rowOffsets[idx] = (short) 0;
                        hotkeys[idx] = (short) 0;
                    }
                }
                // npcs must be non-null, and actorVisible must be at least as long as npcs.
                for (byte idx = (byte) 0; idx < npcs.length; idx++) {
                    if (!(npcs[idx] == null || npcs[idx].unit == null)) {
                        npcs[idx].unit.animator = null;
                        npcs[idx].unit = null;
                    }
                    npcs[idx] = null;
                    actorVisible[idx] = false;
                }
                MainCanvas.loadGame();
                if (FenmeRio.initialized && MainCanvas.mainMenu != null) {
                    MainCanvas.mainMenu.timeout = 45;
                    MainCanvas.mainMenu.stage = 1;
                    MainCanvas.mainMenu.visible = true;
                    MainCanvas.mainMenu.refresh();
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
            nextDialogState = 2;
            screenState = (byte) 12;
            return;
        }
        dialog.setupMenu(55, null, new String[]{"\u653e\u5165", "Hu\u1ef7..."});
        // bagTables must be loaded here. The dialog switches to mode 2 only when the first bag is
        // non-empty.
        if (bagTables[0].size() > 0) {
            dialog.mode = 2;
        }
        loadShopItems(0);
        screenState = (byte) 26;
        dialog.activeTab = 0;
        // Both panels are created on first use and emptied every time, so the menu always opens
        // with empty queues.
        if (dialog.activePanel == null) {
            dialog.activePanel = new Queue();
        }
        dialog.activePanel.clear();
        if (dialog.nextPanel == null) {
            dialog.nextPanel = new Queue();
        }
        dialog.nextPanel.clear();
        dialog.busy = false;
        dialog.hasGuide = false;
        dialog.hasNotice = false;
        dialog.updateDescription(13);
    }

    static void showMainMenu(boolean isSub) {
        screenState = (byte) 3;
        currentLine = (byte) -1;
        if (isSub) {
            subState = (byte) 2;
            dialog.setupMenu(0, null, subMenuItems);
            // Only a player unit in state 20 is changed. It becomes state 4 when flipped or when
            // moveState is 3, otherwise state 0.
            if (player.unit.getState() != 20) {
                return;
            }
            if (Fighter.flipped || player.moveState == 3) {
                player.unit.setState(4);
            } else {
                player.unit.setState(0);
            }
            return;
        }
        subState = (byte) 1;
        dialog.setupMenu(4, new String[]{"\u83dc\u5355"}, mainMenuItems);
        if (player.unit.getState() != 20) {
            return;
        }
        if (Fighter.flipped || player.moveState == 3) {
            player.unit.setState(4);
        } else {
            player.unit.setState(0);
        }
    }

    /**
     * With fromScroll false, the tab menu is rebuilt and the current channel is selected. A scroll
     * refresh keeps the existing menu.
     */
    static final void showChatList(boolean fromScroll) {
        indicatorState = (byte) 0;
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
        if (!fromScroll) {
            dialog.setupMenu(8, new String[]{"\u7cfb\u7edf", "c\u1ed5ng chat", "\u79c1\u804a", "\u961f\u804a", "Tr\u1ee3 gi\u00fap chat"}, new String[]{"\u79c1\u804a", "\u67e5\u770b", "\u7ed3\u4ea4", "\u8d60\u7269", "\u8d60\u94b1"});
            MenuPanel.selection[0] = GameMessageHandler.chatChannel;
        }
        menuState = (byte) 30;
        screenState = (byte) 11;
        subState = (byte) 15;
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
                if (fromScroll && savedCount == length) {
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
                if (isCycling) {
                    graphics.translate(cycleStepA, cycleStepB);
                }
                // Clips world drawing above the status bar. The clip is widened to the full screen
                // later, only for background sprites.
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
                drawTargetLabels(graphics);
                paintAll(graphics);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
                if (hasSubPanel) {
                    drawUpgradeEffect(graphics, player.posX - boundLeft, player.posY - boundTop);
                }
                if (!(player == null || player.skillSprite == null || !player.hitFlag)) {
                    player.skillSprite.paintAt(graphics, player.pendingDamage, player.pendingHeal);
                }
                // npcs must have at least actorCount entries. A damage sprite is drawn only while
                // its owner's hitFlag is set.
                for (int idx = 0; idx < actorCount; idx++) {
                    if (!(npcs[idx] == null || npcs[idx].skillSprite == null || !npcs[idx].hitFlag)) {
                        npcs[idx].skillSprite.paintAt(graphics, npcs[idx].pendingDamage, npcs[idx].pendingHeal);
                    }
                }
                if (isCycling) {
                    graphics.translate(-cycleStepA, -cycleStepB);
                }
                if (showMinimap) {
                    drawMinimap(graphics);
                }
                if (canInteract && player.attackTimer > 0) {
                    for (int idx = targetX.length - 1; idx >= 0; idx--) {
                        // Each target's hit box is 24 by 24 and sits 28 right and 8 down from its
                        // stored point. isDirty is only set here, never cleared, and targetY must
                        // be at least as long as targetX.
                        if (isWithin(player.posX, player.posY, targetX[idx] + 28, targetY[idx] + 8, 24, 24)) {
                            isDirty = true;
                        }
                    }
                }
                if (isDirty && battleResult == -1) {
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
                if (isCycling) {
                    graphics.translate(cycleStepA, cycleStepB);
                }
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                drawBackgroundSprites(graphics);
                if (isCycling) {
                    graphics.translate(-cycleStepA, -cycleStepB);
                    // Shaking ends only once both offsets are back at zero and cycleDone is set.
                    if (cycleStepA == 0 && cycleStepB == 0 && cycleDone) {
                        isCycling = false;
                        cycleDone = false;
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
                if (screenState != (byte) 3 || (subState != (byte) 16 && subState != (byte) 21)) {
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
                    // The HUD is not redrawn over the dialog in subState 11 or while combo is
                    // enabled.
                    if (subState != (byte) 11 && !MenuPanel.comboEnabled) {
                        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        paintHud(graphics);
                    }
                } else {
                    dialog.paintByState(graphics);
                }
                if (isWaiting) {
                    drawStartup(graphics);
                }
                drawMessages(graphics);
                break;
            case 4:
            case 7:
                dialog.paintByState(graphics);
                if (isWaiting) {
                    drawStartup(graphics);
                }
                drawMessages(graphics);
                if (isRepairing) {
                    MainCanvas.drawDialog(graphics, 6);
                    break;
                }
                break;
            case 8:
                if (chatPanel != null) {
                    chatPanel.drawDialog(graphics);
                    break;
                }
                break;
            case 11:
            case 12:
            case 13:
            case 16:
                // Screen 12, and screen 11 in the listed sub or menu states, draws only the dialog
                // with no scene behind it.
                if (screenState == (byte) 11 && (subState == (byte) 2 || subState == (byte) 11 || subState == (byte) 12 || subState == (byte) 14 || subState == (byte) 15 || subState == (byte) 100 || subState == (byte) 70 || menuState == (byte) 88 || menuState == (byte) 1 || menuState == (byte) 2 || dialog.commandType == 18) || screenState == (byte) 12) {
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
                    drawStartup(graphics);
                }
                drawMessages(graphics);
                break;
            case 14:
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
                dialog.paintByState(graphics);
                if (isWaiting) {
                    drawStartup(graphics);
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
                if (subState == (byte) 0) {
                    dialog.paintByState(graphics);
                    break;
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
                    drawStartup(graphics);
                }
                drawMessages(graphics);
                break;
            case 23:
            case 24:
                // Each paint with guideStep at 44 or more draws the scene behind the guide and
                // lowers guideStep by 20. For example, 64 becomes 44 and then 24, so the scene is
                // drawn on two paints.
                if (dialog.guideStep >= 44) {
                    drawTargetLabels(graphics);
                    paintAll(graphics);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    drawBackgroundSprites(graphics);
                    drawStatusIcons(graphics);
                    drawHud(graphics);
                    paintHud(graphics);
                    dialog.guideStep -= 20;
                }
                dialog.paintByState(graphics);
                if (isWaiting) {
                    drawStartup(graphics);
                }
                drawMessages(graphics);
                break;
            case 126:
                drawLoading(graphics, 2);
                break;
            default:
                break;
        }
        // attackRange counts up to 21 once per paint, except on screens 126 and 2. Any value of 21
        // or more means no flash, which is why the reset restores 21.
        if (!(screenState == (byte) 126 || screenState == (byte) 2 || attackRange > 20)) {
            attackRange = (byte) (attackRange + 1);
            // Draws a three-pixel red border on four paints out of every eight, so it blinks until
            // the counter reaches 21. Starting from 0, that gives 21 paints of blinking.
            if ((attackRange & 7) <= 3) {
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(16711680);
                graphics.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
                graphics.drawRect(1, 1, MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3);
                graphics.drawRect(2, 2, MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 5);
            }
        }
        if (screenState != (byte) 2 && flagOverlay) {
            drawNameList(graphics);
        }
    }

    // Draws the tiled backdrop and the map objects on top of it
    public static void drawSprites(Graphics graphics) {
        try {
            // stepX and stepY must be positive, or the tiling loops never end. The backdrop covers
            // mapLimit by gridRows * cellHeight, starting at objectYOffset.
            for (int col = 0; col < mapLimit; col += stepX) {
                for (int row = objectYOffset; row < (gridRows * cellHeight) + objectYOffset; row += stepY) {
                    graphics.drawImage(backdrop, col - boundLeft, row - boundTop, 20);
                }
            }
            int count = mapObjects.length;
            for (int idx = 0; idx < count; idx++) {
                int screenX = (getLowField(mapObjects[idx]) * cellWidth) - boundLeft;
                int screenY = (getMidField(mapObjects[idx]) * cellHeight) - boundTop;
                int kind = getByteField(mapObjects[idx]);
                int flag = getBit18(mapObjects[idx]);
                int[] offsets = getRangeOffsets(mapObjects[idx]);
                int iconIndex = getByte21(mapObjects[idx]);
                getBit29(mapObjects[idx]);
                int[] iconOffsets = getHighOffsets(mapObjects[idx]);
                // Width is read from objectSprites[kind], while drawing below uses
                // objectSprites[kind - 1].
                int width = objectSprites[kind].tileImage.getWidth();
                // kind is 1-based, and 0 means the cell has only an icon.
                if (kind != 0) {
                    // Only horizontal culling is done. An object skipped here also skips its icon,
                    // because continue bypasses the icon step.
                    if (screenX + offsets[0] < -width || screenX + offsets[0] > MainCanvas.screenWidth) {
                        continue;
                    }
                    if (objectSprites[kind - 1].kind == 3) {
                        if (objectImages != null) {
                            graphics.drawImage(objectImages[objectFrames[idx]], screenX + offsets[0], objectYOffset + screenY + offsets[1], 20);
                        }
                    } else if (objectSprites[kind - 1].kind == 1) {
                        if (flag == 1) {
                            paintTransformed(graphics, objectSprites[--kind].tileImage, screenX + offsets[0], (objectYOffset + screenY) + offsets[1] - objectSprites[kind].tileImage.getHeight(), 4);
                        } else {
                            // Anchor 20 is TOP | LEFT. Subtracting the image height puts the
                            // image's bottom edge on the cell's position.
                            graphics.drawImage(objectSprites[--kind].tileImage, screenX + offsets[0], (objectYOffset + screenY) + offsets[1] - objectSprites[kind].tileImage.getHeight(), 20);
                        }
                    } else if (objectSprites[kind - 1].kind == 2) {
                        // Every kind-2 object draws all effect sprites at its own position and
                        // advances them. With two such objects on the map, effects advance twice
                        // per frame.
                        for (int k = 0; k < effectList.size(); k++) {
                            Sprite sprite = (Sprite) effectList.elementAt(k);
                            sprite.setPosition(screenX, screenY + objectYOffset);
                            sprite.paint(graphics);
                            sprite.advance();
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
        // The first icon shows when seed bits 0 to 6 are set, and the second when bits 8 to 14 are
        // set. The third shows whenever labelMode is not 3. None of them are drawn while seed is
        // 0.
        if (player.seed != 0) {
            if ((player.seed & 127) != 0) {
                // keyInfoImage is a strip of three icons, each one third of its width wide.
                GraphicsUtil.drawImageStrip(graphics, 0, MainCanvas.statusBarY - keyInfoImage.getHeight(), 0, keyInfoImage);
            }
            if (((player.seed >> 8) & 127) != 0) {
                GraphicsUtil.drawImageStrip(graphics, keyInfoImage.getWidth() / 3, MainCanvas.statusBarY - keyInfoImage.getHeight(), 1, keyInfoImage);
            }
            if (labelMode != (byte) 3) {
                GraphicsUtil.drawImageStrip(graphics, (keyInfoImage.getWidth() / 3) << 1, MainCanvas.statusBarY - keyInfoImage.getHeight(), 2, keyInfoImage);
            }
        }
    }

}
