package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import fenmeRio.FenmeRio;

/**
 * 底部快捷栏绘制、绘图辅助与菜单选项处理。
 */
public final class BattleController {
    static boolean bQuest;
    static String[] textLines;
    static int hpPct;
    static short fontSize = 1;
    static int visibleRows = 10;
    /** 状态栏上方黄色进度条的宽度 */
    static int progressWidth = 10;
    /** 公共冷却的开始时间 */
    static int cooldownStart;
    /** 动作槽的公共冷却时长 */
    static int actionCooldown = 1000;
    /** 技能槽的公共冷却时长 */
    static int skillCooldown = 1000;
    /** 快捷槽，[0]=图标 [1]=索引 [2]=0 为动作、否则为技能 [3]=冷却开始时间 */
    static int[][] slots = new int[10][4];
    /** 各动作的冷却时长 */
    static int[] actionCooldowns = new int[11];
    /** 动作是否可用 */
    static boolean[] actionReady = new boolean[10];
    static byte menuState = -1;
    static Hashtable[] carryables;
    /** 技能冷却表，key 为技能索引 */
    static Hashtable skillCooldownTable;
    static boolean hasPendingTasks;
    static String[] teamMembers;
    static Hashtable enemies = new Hashtable(16);
    /** 冷却遮罩图 */
    static Image cooldownMask = null;
    /** 自动模式下空槽显示的图 */
    static Image autoSlotImage = null;
    /** 为 2 时闪烁信封图标 */
    static byte mailFlag;
    static String regionName;
    static int blinkEpoch;
    public static byte screenState;
    static byte subState = 0;
    static Fighter player;
    static String[] fileNames;
    static String[] menuLabels;
    static MenuPanel dialog;
    static int cSetting;
    static boolean autoMode;
    /** 地图标记表，key 为 "x|y"，value[1] 为区域名 */
    static Hashtable mapFlagsTable = new Hashtable();
    /** 地图宽（格） */
    static byte gridWCells;
    /** 地图高（格） */
    static byte gridHCells;

    protected static final void paintHud(Graphics g) {
        int cellW = 16;
        // The nine 16-pixel slots use 144 of the width, and the rest is spread as gaps. On a
        // 240-wide screen gap = 80/9 = 8, on a 176-wide one it is 1.
        int gap = (MainCanvas.screenWidth - 160) / 9;
        int slotBaseX = 16;
        int slotBaseY = MainCanvas.statusBarY + 6;

        // 闪烁的信封图标
        if (mailFlag == 2 && (blinkEpoch & 7) < 4) {
            // Blinks by showing the envelope in only 4 of every 8 values of blinkEpoch.
            int a = MainCanvas.screenWidth - 13;
            int b = MainCanvas.statusBarY - 10;
            g.setColor(15066855);
            g.fillRect(a, b, 12, 8);
            g.setColor(7105902);
            g.drawRect(a, b, 12, 8);
            g.drawLine(a, b, a + 6, b + 4);
            g.drawLine(a + 6, b + 4, a + 12, b);
        }

        // 进度条
        int typeBoxX = 0;
        int typeBoxY = MainCanvas.statusBarY - 1;
        g.setColor(0);
        g.drawLine(0, typeBoxY, MainCanvas.screenWidth, typeBoxY);
        g.setColor(10131608);
        g.fillRect(typeBoxX, typeBoxY + 1, MainCanvas.screenWidth, 2);
        g.setColor(0);
        g.drawLine(typeBoxX, typeBoxY + 3, MainCanvas.screenWidth, typeBoxY + 3);
        g.setColor(16776960);
        g.fillRect(typeBoxX, typeBoxY + 1, progressWidth, 2);
        // 刻度线
        g.setColor(0);
        int k = 10;
        // Draws 10 tick marks every 24 pixels, at x = 0, 24, ..., 216.
        while (k > 0) {
            g.drawLine(typeBoxX, typeBoxY + 1, typeBoxX, typeBoxY + 3);
            k--;
            typeBoxX += 24;
        }

        MenuPanel.drawFramedBox(g, 0, typeBoxY + 4, MainCanvas.screenWidth, 22, MenuPanel.cornerDarkImage,
                13521920, true, 4195589);
        // Confines the slot drawing that follows to the 22-pixel bar.
        g.setClip(0, typeBoxY + 4, MainCanvas.screenWidth, 22);

        // 快捷槽底图
        for (int k2 = 0; k2 < 9; k2++) {
            // Background tiles start at x = 16, one pixel left of the icons drawn below.
            g.drawImage(MenuPanel.highlightImage, slotBaseX + (cellW + gap) * k2, slotBaseY, 0);
        }
        // 槽内图标与数字键
        int gap2 = 17;
        int j = 0;
        int n = 1;
        for (int i = j; i < j + 9; i++) {
            if (slots[i][0] != 0) {
                // Bits 12 to 15 equal to 3 mark an equipment icon, whose id is the low 12 bits.
                // Any other non-zero value is passed whole as a tile.
                if (((slots[i][0] >> 12) & 15) == 3) {
                    GraphicsUtil.drawEquipIcon(g, gap2 + i * gap, MainCanvas.statusBarY + 7, slots[i][0] & 4095);
                } else {
                    MenuPanel.drawTileHighlight(g, 0, slots[i][0], gap2 + i * gap, MainCanvas.statusBarY + 7, true);
                }
            } else if (autoMode) {
                // autoSlotImage is a horizontal strip of 14-pixel frames, and the 14x14 clip picks
                // one frame. Slot 1 shows frame 0, slot 7 frame 1, slot 3 frame 2, slot 5 frame 3
                // and slot 4 frame 4.
                if (i == 1) {
                    g.setClip(gap2 + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(autoSlotImage, gap2 + i * gap, MainCanvas.statusBarY + 8, 0);
                } else if (i == 7) {
                    g.setClip(gap2 + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(autoSlotImage, gap2 + i * gap - 14, MainCanvas.statusBarY + 8, 0);
                } else if (i == 3) {
                    g.setClip(gap2 + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(autoSlotImage, gap2 + i * gap - 28, MainCanvas.statusBarY + 8, 0);
                } else if (i == 5) {
                    g.setClip(gap2 + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(autoSlotImage, gap2 + i * gap - 42, MainCanvas.statusBarY + 8, 0);
                } else if (i == 4) {
                    g.setClip(gap2 + i * gap, MainCanvas.statusBarY + 8, 14, 14);
                    g.drawImage(autoSlotImage, gap2 + i * gap - 56, MainCanvas.statusBarY + 8, 0);
                }
            }
            int gap3;
            // With j at 0 this is always i + 1, the keypad digit 1 to 9 shown on the slot.
            if (i == j) {
                gap3 = 1;
            } else if (i == j + 1) {
                gap3 = 2;
            } else if (i == j + 2) {
                gap3 = 3;
            } else if (i == j + 3) {
                gap3 = 4;
            } else if (i == j + 4) {
                gap3 = 5;
            } else if (i == j + 5) {
                gap3 = 6;
            } else if (i == j + 6) {
                gap3 = 7;
            } else if (i == j + 7) {
                gap3 = 8;
            } else {
                gap3 = 9;
            }
            // gap2 has already moved 16 per slot, so the digit lands at 27 + i*(16 + gap), 10
            // pixels right of the icon at 17 + i*(16 + gap).
            GraphicsUtil.drawNumber(g, gap3, gap2 + 10 + (gap3 - n) * gap, MainCanvas.statusBarY + 15, 4);
            gap2 = gap2 + 16;
        }
        // 冷却遮罩
        int h = MainCanvas.statusBarY + 8;
        int p = 0;
        int x2 = 18;
        for (int k2 = p; k2 < p + 9; k2++) {
            // In auto mode, slots 1, 3, 5 and 7 never get a cooldown mask.
            if (!autoMode || (k2 != 1 && k2 != 3 && k2 != 5 && k2 != 7)) {
                int maxCooldown1;
                int currentCooldown1;
                // Action slots read their cooldown from actionCooldowns by index. Skill slots look
                // it up in skillCooldownTable under the index as a decimal string, and count as 0
                // (no per-slot mask) unless both carryables[0] and the table hold that key.
                if (slots[k2][2] == 0) {
                    maxCooldown1 = actionCooldown;
                    currentCooldown1 = actionCooldowns[slots[k2][1]];
                } else {
                    maxCooldown1 = skillCooldown;
                    String sk = String.valueOf(slots[k2][1]);
                    if (carryables[0].containsKey(sk) && skillCooldownTable.containsKey(sk)) {
                        // The table value must be a decimal string, or parseInt throws
                        // NumberFormatException and the HUD paint aborts.
                        currentCooldown1 = Integer.parseInt((String) skillCooldownTable.get(sk));
                    } else {
                        currentCooldown1 = 0;
                    }
                }
                // These masks are exclusive and checked in a fixed order: an action marked not
                // ready gets the full 14x14 mask, then the slot's own cooldown, and only then the
                // shared cooldown. Reordering them changes which mask shows when several apply.
                if (slots[k2][2] == 0 && !actionReady[slots[k2][1]]) {
                    // 动作不可用：整格遮罩
                    g.setClip(x2, h, 14, 14);
                    g.drawImage(cooldownMask, x2, h, 0);
                } else if (slots[k2][3] > 2 && currentCooldown1 > 0
                        && (MainCanvas.frameTime <= slots[k2][3] + currentCooldown1
                                || MainCanvas.frameTime < slots[k2][3]
                                        && MainCanvas.frameTime <= slots[k2][3] - Integer.MAX_VALUE + currentCooldown1)) {
                    // 本槽冷却中（含时间回绕）
                    int x1 = 14 * (MainCanvas.frameTime - slots[k2][3]) / currentCooldown1;
                    // Covers the case where the clock has not yet passed the stored start, which
                    // is treated as a wrap-around. Elapsed time is then measured from start minus
                    // Integer.MAX_VALUE.
                    if (MainCanvas.frameTime <= slots[k2][3]) {
                        x1 = 14 * (MainCanvas.frameTime - (slots[k2][3] - Integer.MAX_VALUE)) / currentCooldown1;
                    }
                    // x1 is 14 times the elapsed fraction. With a cooldown of 1000 and 500
                    // elapsed, x1 = 7, so only the lower 7 rows stay masked and the mask shrinks
                    // toward the bottom as time passes.
                    g.setClip(x2, h + x1, 14, 14 - x1);
                    g.drawImage(cooldownMask, x2, h, 0);
                } else if (cooldownStart > 0 && maxCooldown1 > 0
                        && (MainCanvas.frameTime <= cooldownStart + maxCooldown1
                                || MainCanvas.frameTime < cooldownStart
                                        && MainCanvas.frameTime <= cooldownStart - Integer.MAX_VALUE + maxCooldown1)) {
                    // 公共冷却中（含时间回绕）
                    int x1 = 14 - 14 * (MainCanvas.frameTime - cooldownStart) / maxCooldown1;
                    // Same wrap rule as the per-slot branch, measured from cooldownStart minus
                    // Integer.MAX_VALUE.
                    if (MainCanvas.frameTime <= cooldownStart) {
                        x1 = 14 * (MainCanvas.frameTime - (cooldownStart - Integer.MAX_VALUE)) / maxCooldown1;
                    }
                    // Here x1 is 14 minus the elapsed fraction. With a maximum of 1000 and 250
                    // elapsed, 14*250/1000 = 3, so x1 = 11 and the bottom 3 rows are masked.
                    g.setClip(x2, h + x1, 14, 14 - x1);
                    g.drawImage(cooldownMask, x2, h, 0);
                }
            }
            x2 += 16 + gap;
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
     * @param transX 变换编号 0~7，其他值不绘制
     */
    final static void paintTransformed(Graphics g, Image img, int x1, int y1, int transX) {
        if (img == null) {
            return;
        }
        // These codes are this method's own numbering, not the numeric values of the
        // Sprite.TRANS_* constants, so those constants must not be passed in directly.
        switch (transX) {
        case 0:
            g.drawImage(img, x1, y1, 0);
            break;
        case 1:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT90, x1, y1, 0);
            break;
        case 2:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, x1, y1, 0);
            break;
        case 3:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT270, x1, y1, 0);
            break;
        case 4:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x1, y1, 0);
            break;
        case 5:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT90, x1, y1, 0);
            break;
        case 6:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x1, y1, 0);
            break;
        case 7:
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT270, x1, y1, 0);
            break;
        default:
            break;
        }
    }

    static void paintEmpty(Graphics g) {
    }

    // 按当前子状态处理菜单选项
    private static void handleMenuAction(int p) {
        switch (subState) {
        case 1:
            switch (p) {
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
                if (teamMembers != null) {
                    menuState = 10;
                    refreshMenu();
                    break;
                }
                showHint("没有队友");
                break;
            case 4:
                // The shortcut hint is shown only while fontSize is below 10. The menu opens
                // either way.
                if (fontSize < 10) {
                    showHint("Bấm các phím số 1-9 để thiết lập phím tắt");
                }
                menuState = 8;
                refreshMenu();
                break;
            case 5:
                menuState = 16;
                if (fontSize < 10) {
                    showHint("Bấm các phím số 1-9 để thiết lập phím tắt");
                }
                refreshMenu();
                break;
            case 6:
                menuState = 40;
                hasPendingTasks = true;
                fileNames = null;
                menuLabels = null;
                refreshMenu();
                break;
            case 7: {
                // 定位到当前区域在地图上的格子
                loadMapRes();
                mapFlagsTable.elements();
                Enumeration mapKeys = mapFlagsTable.keys();
                int length = mapFlagsTable.size();
                boolean isOverlap = false;
                // Regions ending in these suffixes must match exactly. Others also match an entry
                // ending in "Trong" that starts with the region name.
                if (regionName.endsWith("Đông") || regionName.endsWith("西")) {
                    isOverlap = true;
                }
                // Hashtable keys come in no defined order, so when several entries match, which
                // one is used is not fixed. If none matches, the previous marks and scroll stay in
                // place.
                for (int i = 0; i < length; i++) {
                    if (mapKeys.hasMoreElements()) {
                        // key: "x|y"
                        String matchEnum = (String) mapKeys.nextElement();
                        String[] matches = (String[]) mapFlagsTable.get(matchEnum);
                        if (matches[1].equals(regionName)
                                || !isOverlap && matches[1].endsWith("Trong") && matches[1].startsWith(regionName)) {
                            int[] coords = GraphicsUtil.splitToInts(matchEnum, '|');
                            // Coordinates are cast to byte, so they must fit in -128 to 127.
                            dialog.markX = dialog.cursorX = (byte) coords[0];
                            dialog.markY = dialog.cursorY = (byte) coords[1];
                            // Centres the view on the cursor and then clamps it to the map. For
                            // example, with viewRows 8 and cursorY 3, 3 - 4 = -1 is clamped to 0.
                            dialog.scrollY = (byte) (dialog.cursorY - (MenuPanel.viewRows >> 1));
                            dialog.scrollX = (byte) (dialog.cursorX - (MenuPanel.viewCols >> 1));
                            if (dialog.scrollY < 0) {
                                dialog.scrollY = 0;
                            } else if (dialog.scrollY >= gridHCells - MenuPanel.viewRows) {
                                dialog.scrollY = (byte) (gridHCells - MenuPanel.viewRows);
                            }
                            if (dialog.scrollX < 0) {
                                dialog.scrollX = 0;
                            } else if (dialog.scrollX >= gridWCells - MenuPanel.viewCols) {
                                dialog.scrollX = (byte) (gridWCells - MenuPanel.viewCols);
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
                sendCommand("ranklist", player.skillName, null, null, null, null, true);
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
            switch (p) {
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
                player.followId = 0;
                sendCommand("team", player.skillName, "0", "unfollow", null, null, true);
                break;
            case 4:
                FenmeRio.app.disconnect(null);
                startGame(true);
                break;
            case 5:
                beginWait();
                subState = 30;
                sendCommand("rangelist", player.skillName, "0", null, null, null, true);
                break;
            case 6:
                FenmeRio.showForm((byte) 9, "推荐");
                startGame(true);
                break;
            case 7:
                beginWait();
                sendCommand("quit", player.skillName, null, null, null, null, true);
                break;
            default:
                break;
            }
            break;
        case 16:
            if (p == 0) {
                return;
            }
            screenState = 14;
            // The choice p maps to state 61 + p, so p = 1 gives 62 and menu 26.
            subState = (byte) (61 + p);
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
            switch (p) {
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
                startGame(true);
                break;
            case 4:
                beginWait();
                sendCommand("quit", player.skillName, null, null, null, null, true);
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
            sendCommand("agent", player.skillName, "0", String.valueOf(p), null, null, true);
            break;
        case 71:
            switch (p) {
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
            switch (p) {
            case 1:
                beginWait();
                sendCommand("who", player.skillName, "0", "1", null, null, true);
                break;
            case 2:
                beginWait();
                sendCommand("who", player.skillName, "0", "2", null, null, true);
                break;
            case 3:
                if (enemies.size() > 0) {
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
                // Reading, replying and deleting are offered only when dataBlock holds entries.
                if (MenuPanel.dataBlock.count > 0) {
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
}
