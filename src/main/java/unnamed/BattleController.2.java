package unnamed;
import java.util.Hashtable;
import java.util.Vector;

public final class BattleController {

    static int baseOffset = 295;
    static boolean dirty;
    static Vector eventQueue = new Vector<>();
    static String[] stringTable;
    static int timer;
    static int cursorPosition;
    static int visibleRows = 10;
    static int visibleCols = 10;
    static int frameCounter;
    static byte menuState = -1;

    static Hashtable[] cacheA;
    static Hashtable[] cacheB;
    static Hashtable[] bagTables;

    static String[] memberNames;
    static String[] memberRoles;

    static byte[] dataBuffer;
    static short[] shortBuffer;

    static int lastActionTime;
    static boolean isWaiting;
    static int selectedActor = -1;
    public static boolean needsRefresh = true;
    static int mapLimit;
    static boolean flagS;
    static int[] tileIds;
    static int blinkTick;
    static int boundLeft;
    static int viewRight;
    static int boundTop;
    static int viewBottom;
    public static byte screenState = 0;
    static byte prevMode;
    static byte subState = 0;
    static Fighter player;

    static byte areaCount = 0;
    static byte actorCount = 9;

    static Fighter[] npcs;
    static Creature[] monsters;
    static Unit[] npcs2;
    static boolean[] actorVisible;
    static boolean actorMenuOpen;

    static String[] guildNames;
    static String[] fileNames;
    static String[] menuLabels;
    static String[] leftLabels;
    static String[] rightLabels;

    static byte currentLine = -1;
    static boolean busy;
    static MenuPanel dialog;
    static int stepCount;

    static boolean autoFightEnabled = false;
    static boolean choiceFirst;
    static boolean choiceThird;
    static boolean choiceFourth;
    static boolean choiceSecond;

    static byte attackRange = 21;
    static byte gridCols;
    static byte gridRows;
    static byte moveCount;
    static TokenReader messageBuilder = new TokenReader();

    // Sorts the sprites in place by their y position.
    static void sortByKey(Vector vector, int low, int high) {
        int i = low;
        int j = high;
        // Every element in low..high must be a Sprite2. The indices must be valid, since the pivot
        // is read before any range check. Equal keys may change order.
        int pivot = ((Sprite2) vector.elementAt((low + high) / 2)).posY;
        while (i < j) {
            while (((Sprite2) vector.elementAt(i)).posY < pivot) i++;
            while (((Sprite2) vector.elementAt(j)).posY > pivot) j--;
            if (i <= j) {
                Object temp = vector.elementAt(i);
                vector.setElementAt(vector.elementAt(j), i);
                vector.setElementAt(temp, j);
                i++;
                j--;
            }
        }
        // When the scans meet on one element, i steps past it, giving the ranges low..j and
        // j+1..high.
        if (i == j) i++;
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
            // Input is ignored while the unit is in stage 2 or 6 and not idle.
            if ((player.unit.getStage() == 2 || player.unit.getStage() == 6) && !player.unit.isIdle()) {
                return;
            }
            // Each recognised digit sets exactly one choice flag and clears the other three. The
            // flags stay set across calls until another recognised digit arrives.
            switch (MainCanvas.getPressedDigit()) {
                case 2:
                    choiceFirst = true;
                    choiceSecond = false;
                    choiceThird = false;
                    choiceFourth = false;
                    break;
                case 4:
                    choiceThird = true;
                    choiceFirst = false;
                    choiceSecond = false;
                    choiceFourth = false;
                    break;
                case 6:
                    choiceFourth = true;
                    choiceFirst = false;
                    choiceThird = false;
                    choiceSecond = false;
                    break;
                case 56:
                    choiceSecond = true;
                    choiceFirst = false;
                    choiceThird = false;
                    choiceFourth = false;
                    break;
                default:
                    break;
            }
            if (autoFightEnabled) {
                if (choiceFirst) {
                    player.action = 1;
                    player.stage = 2;
                    MainCanvas.keyHeld[0] = true;
                    return;
                } else if (choiceSecond) {
                    player.action = 2;
                    player.stage = 2;
                    MainCanvas.keyHeld[1] = true;
                    return;
                } else if (choiceThird) {
                    player.action = 3;
                    player.stage = 2;
                    MainCanvas.keyHeld[2] = true;
                    return;
                } else if (choiceFourth) {
                    player.action = 4;
                    player.stage = 2;
                    MainCanvas.keyHeld[3] = true;
                    return;
                }
            } else if (choiceFirst || choiceThird || choiceFourth || choiceSecond) return;
            switch (key) {
                case 1:
                    player.action = 1;
                    player.stage = 2;
                    break;
                case 2:
                    player.action = 3;
                    player.stage = 2;
                    break;
                case 5:
                    player.action = 4;
                    player.stage = 2;
                    break;
                case 6:
                    player.action = 2;
                    player.stage = 2;
                    break;
                case 8:
                    // Key 8 sets action 5 but leaves stage unchanged. Any unmapped key resets
                    // action to 0.
                    player.action = 5;
                    break;
                default:
                    player.action = 0;
                    break;
            }
        } else if (screenState == 3 && dialog.commandType == 14) {
            switch (key) {
                case 2:
                    // The first 12 presses only advance moveCount; adjustments start after that.
                    // Nothing in this method resets moveCount.
                    if (moveCount < 12) {
                        moveCount = (byte) (moveCount + 1);
                    } else if (dialog.mode == 2) {
                        short[] damage = dialog.damage;
                        MenuPanel menu = dialog;
                        // A point moves from the selected slot into the pool at damage[3], so the
                        // total across the slot and the pool stays the same.
                        if (damage[MenuPanel.selection[2]] > 0) {
                            short[] damage2 = dialog.damage;
                            MenuPanel menu2 = dialog;
                            damage2[MenuPanel.selection[2]] = (short) (damage2[MenuPanel.selection[2]] - 1);
                            dialog.damage[3] = (short) (dialog.damage[3] + 1);
                        }
                    }
                    break;
                case 5:
                    if (moveCount < 12) {
                        moveCount = (byte) (moveCount + 1);
                    } else if (dialog.mode == 2 && dialog.basePoints + dialog.damage[3] > 0) {
                        short[] damage = dialog.damage;
                        MenuPanel menu = dialog;
                        damage[MenuPanel.selection[2]] = (short) (damage[MenuPanel.selection[2]] + 1);
                        dialog.damage[3] = (short) (dialog.damage[3] - 1);
                    }
                    break;
                default:
                    break;
            }
        } else if (screenState == 21 && dialog.commandType == 21) {
            switch (key) {
                case 2:
                    if (dialog.mode == 0 && dialog.columnCount > 0) {
                        // Grid moves wait for 6 presses. columnCount stays within 0..gridRows - 1,
                        // and cellSize is the first visible index.
                        if (moveCount < 6) {
                            moveCount = (byte) (moveCount + 1);
                        } else {
                            // When the cursor is at the top of the window, the window scrolls up
                            // with it.
                            if (dialog.columnCount == dialog.cellSize && dialog.cellSize > 0) {
                                dialog.cellSize = (byte) (dialog.cellSize - 1);
                            }
                            dialog.columnCount = (byte) (dialog.columnCount - 1);
                        }
                    }
                    break;
                case 5:
                    if (dialog.mode == 0 && dialog.columnCount < gridRows - 1) {
                        if (moveCount < 6) {
                            moveCount = (byte) (moveCount + 1);
                        } else {
                            dialog.columnCount = (byte) (dialog.columnCount + 1);
                            byte columnCount1 = dialog.columnCount;
                            byte cellSize1 = dialog.cellSize;
                            MenuPanel menu = dialog;
                            // When the cursor reaches bottomRowMargin past the window start, the
                            // window scrolls down, but never beyond gridRows - bottomRowMargin.
                            if (columnCount1 == cellSize1 + MenuPanel.bottomRowMargin) {
                                byte cellSize2 = dialog.cellSize;
                                byte rows = gridRows;
                                MenuPanel menu2 = dialog;
                                if (cellSize2 < rows - MenuPanel.bottomRowMargin) {
                                    dialog.cellSize = (byte) (dialog.cellSize + 1);
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    if (dialog.mode == 0 && dialog.cursorRow > 0) {
                        if (moveCount < 6) {
                            moveCount = (byte) (moveCount + 1);
                        } else {
                            // When cursorRow is at the window start, spacing scrolls back with it.
                            if (dialog.cursorRow == dialog.spacing && dialog.spacing > 0) {
                                dialog.spacing = (byte) (dialog.spacing - 1);
                            }
                            dialog.cursorRow = (byte) (dialog.cursorRow - 1);
                        }
                    }
                    break;
                case 6:
                    if (dialog.mode == 0 && dialog.cursorRow < gridCols - 1) {
                        if (moveCount < 6) {
                            moveCount = (byte) (moveCount + 1);
                        } else {
                            dialog.cursorRow = (byte) (dialog.cursorRow + 1);
                            byte cursorRow1 = dialog.cursorRow;
                            byte spacing1 = dialog.spacing;
                            MenuPanel menu = dialog;
                            // spacing follows cursorRow once it is marginLeft past the window
                            // start, capped at gridCols - marginLeft.
                            if (cursorRow1 == spacing1 + MenuPanel.marginLeft) {
                                byte spacing2 = dialog.spacing;
                                byte cols = gridCols;
                                MenuPanel menu2 = dialog;
                                if (spacing2 < cols - MenuPanel.marginLeft) {
                                    dialog.spacing = (byte) (dialog.spacing + 1);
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

    static void sendCommand(String part1, String part2, String part3, String part4, String part5, String part6, boolean flag) {
        messageBuilder.reset();
        String string_temp = null;
        // The last non-null part among part2..part6 becomes the buildCommand argument, and the
        // parts before it are appended in order. Parts after the first null are ignored.
        if (part6 != null) {
            messageBuilder.append2(part1);
            messageBuilder.append2(part2);
            messageBuilder.append2(part3);
            messageBuilder.append2(part4);
            messageBuilder.append2(part5);
            string_temp = messageBuilder.buildCommand(part6);
        } else if (part5 != null) {
            messageBuilder.append2(part1);
            messageBuilder.append2(part2);
            messageBuilder.append2(part3);
            messageBuilder.append2(part4);
            string_temp = messageBuilder.buildCommand(part5);
        } else if (part4 != null) {
            messageBuilder.append2(part1);
            messageBuilder.append2(part2);
            messageBuilder.append2(part3);
            string_temp = messageBuilder.buildCommand(part4);
        } else if (part3 != null) {
            messageBuilder.append2(part1);
            messageBuilder.append2(part2);
            string_temp = messageBuilder.buildCommand(part3);
        } else if (part2 != null) {
            messageBuilder.append2(part1);
            string_temp = messageBuilder.buildCommand(part2);
        }
        if (MainCanvas.connectionA == null) return;
        // While waiting, the built command is sent behind a "comm_wait" header. The header's last
        // field is "1" in screenState 19 and "0" otherwise.
        if (isWaiting) {
            messageBuilder.reset();
            messageBuilder.append2("comm_wait");
            messageBuilder.append2(player.skillName);
            messageBuilder.append2("0");
            // The wait sequence number wraps within 0..63; for example, 63 becomes 64 & 0x3f = 0.
            // It only advances when a connection exists, because the method returns above when
            // there is none.
            GameMessageHandler.pendingMapId = (byte) (++GameMessageHandler.pendingMapId & 0x3f);
            messageBuilder.append2(String.valueOf(GameMessageHandler.pendingMapId));
            if (screenState == 19) {
                MainCanvas.connectionA.enqueue(new StringBuffer().append(messageBuilder.buildCommand("1")).append(string_temp).toString(), true);
            } else {
                MainCanvas.connectionA.enqueue(new StringBuffer().append(messageBuilder.buildCommand("0")).append(string_temp).toString(), true);
            }
        } else {
            MainCanvas.connectionA.enqueue(string_temp, false);
        }
        Object temp = null;
        messageBuilder.reset();
        // When flag is set, the calling thread is blocked for 500 ms after queuing.
        if (flag) {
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
        dialog.dirty = false;
        MenuPanel menu = dialog;
        MenuPanel.refreshNeeded = false;
        blinkTick = 0;
    }

    static void startGame(boolean flag) {
        busy = false;
        leftLabels = null;
        rightLabels = null;
        guildNames = null;
        // The label arrays are cleared even when this path only refreshes the menu.
        if (!flag && prevMode == 11) {
            refreshMenu();
        } else {
            if (dirty) {
                // Position is packed as two 15-bit coordinates.
                player.posX = player.packedPos & 0x7fff;
                // For example, packedPos (3 << 15) | 5 gives posX 5 and posY 3.
                player.posY = player.packedPos >> 15 & 0x7fff;
                updateView();
            }
            player.action = 0;
            screenState = 1;
            prevMode = 1;

            selectedActor = 0;
            subState = 0;
            menuState = 0;
            actorMenuOpen = false;
            MenuPanel menu = dialog;
            MenuPanel.comboEnabled = false;
            clearScreen();
            // Pending events override the state-1 assignment above.
            if (eventQueue.size() > 0) screenState = 18;
        }
    }

    static void resetSprite(int index) {
        // The sprite is locked and its hp restored to maxHp.
        monsters[index].locked = true;
        monsters[index].hp = monsters[index].maxHp;
    }

    final static void clearScreen() {
        MenuPanel menu = dialog;
        MenuPanel.compactMode = false;
        MenuPanel menu2 = dialog;
        MenuPanel.headerImage = null;
        MenuPanel menu3 = dialog;
        MenuPanel.playerName = null;
        fileNames = null;
        menuLabels = null;
        guildNames = null;
        dialog.commandType = 0;
        MenuPanel menu4 = dialog;
        MenuPanel.itemCodes = null;
        dialog.reset();
        MenuPanel menu5 = dialog;
        MenuPanel.paused = false;
    }

    static void clearCaches() {
        memberNames = null;
        memberRoles = null;
        dirty = false;
        dataBuffer = null;
        shortBuffer = null;
        // This keeps bits 0-7 and 16-23 of seed and clears every other bit.
        if (player != null) player.seed &= 0xff00ff;
        // npcs must hold at least actorCount entries.
        for (int i = 0; i < actorCount; i++) if (npcs[i] != null) npcs[i].flags = 0;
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
        if (cacheA != null) {
            // cacheB is read whenever cacheA is present, and both need at least 3 entries.
            // bagTables needs at least 2.
            for (int i = 2; i >= 0; i--) {
                clearTable(cacheA[i]);
                clearTable(cacheB[i]);
            }
        }
        if (bagTables != null) for (int i = 0; i < 2; i++) clearTable(bagTables[i]);
        releaseLevel();
        tileIds = null;
        clearCaches();
        MainCanvas.sendLogin(11);
    }

    static void clearSlots(boolean flag) {
        // With flag set, the slots and their unit references are dropped. Otherwise the slots are
        // only hidden. actorVisible must be at least as long as npcs.
        for (int i = npcs.length - 1; i >= 0; i--) {
            if (flag) {
                if (npcs[i] != null && npcs[i].unit != null) {
                    npcs[i].unit.animator = null;
                    npcs[i].unit.dialogLines = null;
                    npcs[i].unit = null;
                }
                npcs[i] = null;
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
        player.action = 0;
        player.state3 = 1;
        subState = 0;
        screenState = 2;
        attackRange = 21;
        MainCanvas.sceneId = 5;
        resetSlots(true);
        flagS = false;
        blinkTick = 0;
        NetworkThread.flushQueue(true);
        int activeCount = 0;
        // Only the first areaCount entries are counted. Each entry with a nonzero cooldown adds
        // one to the count sent with the command.
        for (int i = 0; i < areaCount; i++)
            if (npcs2[i] != null && npcs2[i].cooldown != 0) activeCount++;
        // beginWait must run before sendCommand so that the room change goes out wrapped in the
        // comm_wait header.
        beginWait();
        sendCommand("changeroom", player.skillName, String.valueOf(activeCount), String.valueOf(roomId), null, null, true);
        // This is stamped again after sendCommand, because sendCommand sleeps 500 ms.
        lastActionTime = MainCanvas.frameTime;
    }

    static void loadLine(byte line) {
        dialog.mode = 0;
        dialog.reset();
        screenState = 4;
        MenuPanel menu = dialog;
        MenuPanel.paused = true;
        dialog.setupMenu(2, null, null);
        // The tips come from the entry at currentLine before currentLine is replaced by line
        // below.
        if (npcs2[currentLine].labels != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < npcs2[currentLine].labels.length; i++) {
                buffer.append(npcs2[currentLine].labels[i]);
            }
            // Text wraps to the screen width less 24.
            dialog.setTips(GraphicsUtil.wrapText(buffer.toString(), MainCanvas.screenWidth - 24));
            dialog.updateDescription(2);
            MenuPanel menu2 = dialog;
            MenuPanel menu3 = dialog;
            // With tips shown, the bottom margin equals listLimit; without them it is 5.
            MenuPanel.marginBottom = MenuPanel.listLimit;
        } else {
            MenuPanel menu2 = dialog;
            MenuPanel.marginBottom = 5;
        }
        if (npcs2[line].dialogLines != null) {
            dialog.setLabels(npcs2[line].dialogLines, npcs2[line].textLines);
        }
        currentLine = line;
        subState = 0;
    }
}
