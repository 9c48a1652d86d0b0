package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;

import fenmeRio.FenmeRio;

/**
 * Menu panel whose cursor and page state are kept mostly in static fields. Every instance
 * therefore shares selection, selectedSlot and the listed images.
 */
public class MenuPanel {
    protected static AnimSprite[] menus = new AnimSprite[3];
    protected static Image[] tabIcons = new Image[3];
    protected static int[] slotIds = new int[3];
    protected static Vector itemList = new Vector();
    protected static Image arrowImage = null;
    protected static Image cornerImage = TextUtil.loadImage("/corner_new1.png");
    protected static Image backImage = null;
    protected static Image frameImage = TextUtil.loadImage("/frame_2.png");
    protected static Image badgeImage = null;
    protected static int[] itemCodes = new int[4];
    protected static String[] labels;
    protected static boolean comboEnabled;
    /**
     * Five toggles edited by the settings panels and copied out only on confirm.
     */
    private boolean[] flags = new boolean[5];
    private byte alignment;
    private byte aiLevel;
    private byte pageIndex;
    private boolean pkEnabled;
    private byte direction;
    private int[] itemIds;
    private String[] titles;
    private String[] descriptionLines;
    private int scrollOffset;
    private String[] armorNames;
    private String[] buttonLabels;
    private String[] messageLines;
    protected String[] keys;
    /**
     * Cursor per mode. Most handlers index it with the current mode, 0 to 2.
     */
    protected static int[] selection = new int[3];
    protected static byte selectedSlot;
    /**
     * First visible row per mode, indexed the same way as selection.
     */
    private int[] pageStart = new int[3];
    private int visibleRows;
    protected int commandType;
    protected static boolean isListMode;
    protected static boolean refreshNeeded;
    protected static boolean dirty;
    protected int mode;
    protected int subMode;
    protected static int selectedIndex = -1;
    protected static boolean dirty2;
    protected static boolean pendingDrop;
    protected short coins;
    protected boolean canOpenMenu;
    protected static byte listLimit;
    protected static byte marginBottom;
    protected static byte marginLeft;
    protected static byte bottomRowMargin;
    protected byte spacing = 5;
    protected byte cellSize = 5;
    protected byte cursorRow;
    protected byte columnCount;
    protected static ItemList dataBlock = new ItemList();
    protected static Book currentMail;
    int basePoints;
    /**
     * Entries 0..2 are the stat values and entry 3 is the pool of points left to assign.
     */
    protected short[] damage = new short[4];
    private short combo = 0;
    private String[] extraLines = null;
    protected boolean showOverlay;
    protected static short idleTimer;
    boolean busy = false;
    ItemList activePanel = null;
    ItemList nextPanel = null;
    byte activeTab = 0;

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
            // caused. dirty follows a confirm and refreshNeeded follows a back.
            dirty = false;
            refreshNeeded = false;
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
                                    menus[i] = null;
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
                                            refreshNeeded = true;
                                            this.extraLines = null;
                                            return;
                                        }
                                        if (this.commandType == 6 || this.commandType == 8 || this.commandType == 13) {
                                            if (this.mode == 1) {
                                                selection[1] = 0;
                                                this.mode = 2;
                                                return;
                                            }
                                            refreshNeeded = true;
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
                                            // Leaving type 20 clears coins, pendingDrop and
                                            // scrollOffset, so the next opening starts fresh.
                                            this.coins = 0;
                                            pendingDrop = false;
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
                                                // While busy, back only clears the busy flag, and no
                                                // refresh is requested.
                                                if (this.busy) {
                                                    this.busy = false;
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
                            // Type 9 clears itemList before leaving to state 1. Type 1 leaves
                            // without clearing it.
                            if (this.commandType == 9) {
                                BattleController.clearVector(itemList);
                            }
                            MainCanvas.setState((byte) 1);
                        }
                    }
                    // Back paths that fall through here, rather than returning, ask for a refresh.
                    // The early returns above change only the panel's mode.
                    refreshNeeded = true;
                    break;
                case -6:
                case 8:
                    // Key 8 shares this case with -6. For types 25 to 27, key 8 only records the
                    // choice and returns. Only -6 goes on to apply the settings below.
                    if (MainCanvas.lastKey == 8) {
                        switch (this.commandType) {
                            case 25:
                                // Type 25 stores the choice only in alignment. The apply block
                                // below does nothing for type 25.
                                this.alignment = (byte) selection[1];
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
                            BattleController.showHints = this.flags[1];
                            BattleController.showMessages = this.flags[2];
                            BattleController.showLabels = this.flags[3];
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
                            // from the DisplaySettings value compared here. setSkillMode is
                            // applied every time.
                            if (DisplaySettings.fullScreen != this.flags[0]) {
                                BattleController.setAutoMove(this.flags[0]);
                            }
                            if (DisplaySettings.antiAlias != this.flags[1]) {
                                BattleController.setAutoFight(this.flags[1]);
                            }
                            BattleController.setSkillMode(this.flags[2]);
                        } else if (this.commandType == 28) {
                            // The ai request is sent only on a change, and beginWait is called
                            // before it. The team switch below is sent without that call.
                            if (BattleController.aiMode != this.aiLevel) {
                                BattleController.aiMode = this.aiLevel;
                                BattleController.beginWait();
                                BattleController.sendCommand("ai", BattleController.player.playerId, String.valueOf(BattleController.aiMode), null, null, null, true);
                            }
                            if (BattleController.teamMode != this.pageIndex) {
                                BattleController.teamMode = this.pageIndex;
                                BattleController.sendCommand("switchTeam", BattleController.player.playerId, String.valueOf(BattleController.teamMode), null, null, null, true);
                            }
                            // switch_pk is sent only when pkEnabled disagrees with whether the low
                            // byte of stateFlags equals 18. No request goes out when they already
                            // agree.
                            if (this.pkEnabled && (BattleController.player.stateFlags & 0xFF) != 18) {
                                BattleController.sendCommand("switch_pk", BattleController.player.playerId, "1", null, null, null, false);
                            } else if (!this.pkEnabled && (BattleController.player.stateFlags & 0xFF) == 18) {
                                BattleController.sendCommand("switch_pk", BattleController.player.playerId, "0", null, null, null, false);
                            }
                            // direction is kept in 1..6 by the left/right handlers, and aiLevel
                            // and pageIndex in 0..3 and 0..2. These values are copied out only
                            // here, on confirm.
                            BattleController.scrollStep = this.direction;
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
                        dirty = true;
                        return;
                    }
                    if (this.commandType == 14) {
                        if (dirty2) {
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
                            selectedIndex = itemList.size();
                            // Each entry holds name, "0", a school label, gender and a place
                            // label. The school depends on selection[0] and the upright label. A
                            // selection[0] outside 0..2 adds nothing, yet the state still changes
                            // to 4.
                            if (MainCanvas.uprightLabel.equals("正派")) {
                                if (selection[0] == 0) {
                                    itemList.addElement(new LineEntry(new String[] { MainCanvas.playerName, "0", "少林", MainCanvas.gender, "浩气村" }));
                                } else if (selection[0] == 1) {
                                    itemList.addElement(new LineEntry(new String[] { MainCanvas.playerName, "0", "武当", MainCanvas.gender, "浩气村" }));
                                } else if (selection[0] == 2) {
                                    itemList.addElement(new LineEntry(new String[] { MainCanvas.playerName, "0", "全真", MainCanvas.gender, "浩气村" }));
                                }
                            } else if (selection[0] == 0) {
                                itemList.addElement(new LineEntry(new String[] { MainCanvas.playerName, "0", "明教", MainCanvas.gender, "星月谷" }));
                            } else if (selection[0] == 1) {
                                itemList.addElement(new LineEntry(new String[] { MainCanvas.playerName, "0", "白莲", MainCanvas.gender, "星月谷" }));
                            } else if (selection[0] == 2) {
                                itemList.addElement(new LineEntry(new String[] { MainCanvas.playerName, "0", "逍遥", MainCanvas.gender, "星月谷" }));
                            }
                            MainCanvas.sceneId = 21;
                            MainCanvas.setState((byte) 4);
                            // The tab icons are released after the state switch. Back from type 16
                            // instead releases the three menus.
                            for (int i = 0; i < 3; i++) {
                                tabIcons[i] = null;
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
                            // Confirm sets confirmRequested only when the current unit's current
                            // action state is not 1. In a team with more than one member, it also
                            // needs pendingDrop to be set.
                            if (BattleController.units[BattleController.unitIndex].actionStates[BattleController.units[BattleController.unitIndex].actionIndex] != 1) {
                                if (BattleController.teamActive && BattleController.teammates.length > 1) {
                                    if (pendingDrop) {
                                        BattleController.confirmRequested = true;
                                    }
                                } else {
                                    BattleController.confirmRequested = true;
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
                                if (!this.busy && (this.mode == 2 && BattleController.bagTables[0].size() > 0
                                        || this.mode == 0 && this.activePanel.size > 0)) {
                                    // subMode keeps the list the option menu came from, so back in
                                    // mode 1 returns there. Options open only when that list has
                                    // entries and no request is busy.
                                    this.subMode = this.mode;
                                    this.mode = 1;
                                    selection[1] = 0;
                                    return;
                                }
                            } else if (this.commandType == 56) {
                                if (this.mode == 0) {
                                    // Walks selection[0] links from the head of cameraState. A
                                    // null node means no entry is at that position and the key
                                    // does nothing.
                                    ItemNode node = BattleController.cameraState.head;
                                    for (int i = 0; i < selection[0]; i++) {
                                        node = node.next;
                                    }
                                    if (node != null) {
                                        // The repair is refused with a hint when the entry's price
                                        // exceeds BattleController.currentPage, and the panel
                                        // stays in mode 0.
                                        if (((Item) node.value).price > BattleController.currentPage) {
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
                                    currentMail.unread = true;
                                    // parseInt throws on a non-numeric label. The catch at the end
                                    // of this method then logs the error and the key is dropped,
                                    // with currentMail.unread already set.
                                    currentMail.mailId = Integer.parseInt(label);
                                    // The upper 16 bits of the selected id are the sender. For
                                    // example, 0x00030007 gives senderId 3.
                                    currentMail.senderId = this.itemIds[selection[2]] >> 16 & 0xFFFF;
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
                                if (this.mode == 0 && currentMail.unread) {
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
                                // text and returns without setting dirty.
                                if ((this.commandType == 5 || this.commandType == 11 || this.commandType == 15)
                                        && this.keys != null && selection[2] < this.keys.length) {
                                    if (this.showOverlay) {
                                        this.showOverlay = false;
                                        BattleController.beginWait();
                                        BattleController.sendCommand("drop", BattleController.player.playerId, BattleController.dialog.getText(), null, null, null, true);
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
                                        && this.armorNames != null) {
                                    this.mode = 1;
                                    return;
                                }
                            } else {
                                // Type 5 mode 3 opens options only for a slot whose hotkey is
                                // non-zero. A zero slot swallows the key.
                                if (this.commandType == 5 && this.mode == 3) {
                                    if (BattleController.hotkeys[selectedSlot] != 0) {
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
                    // Confirm paths that reach here mark the panel dirty. Branches that return or
                    // fully handle the key skip this.
                    dirty = true;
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
                                // Moving above combo rewrites it as selection[2] / 10. For
                                // example, selection 25 under combo 30 gives 2.
                                if (selection[2] < this.combo) {
                                    this.combo = (short) (selection[2] / 10);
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
                            if (selection[2] < this.combo) {
                                this.combo = (short) (selection[2] / 10);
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
                            if (!dirty2 && this.mode == 2 && selection[2] > 0) {
                                selection[2]--;
                            }
                            break;
                        }
                        if (this.commandType == 15) {
                            if (this.mode == 0) {
                                // Any arrow key in mode 0 of type 15 restarts idleTimer.
                                idleTimer = 0;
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
                                if (this.cursorRow == this.spacing && this.spacing > 0) {
                                    this.spacing--;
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
                                    if (selection[1] == 0 && this.armorNames.length > 3) {
                                        selection[1] = this.armorNames.length - 3;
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
                                    if (this.busy) {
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
                                        if (this.activeTab >= 3) {
                                            this.activeTab -= 3;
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
                                        selection[1] = this.armorNames.length - 1;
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
                                                // to the cursor. coins is cleared on every real
                                                // move.
                                                if (this.pageStart[0] > selection[0]) {
                                                    this.pageStart[0] = selection[0];
                                                }
                                                this.coins = 0;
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
                    if (comboEnabled) {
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
                        // the description is longer than listLimit rows.
                        if (selection[2] == 0 && this.descriptionLines != null
                                && this.descriptionLines.length > listLimit) {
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
                            // Type 11 uses itemCodes.length / 10 * 10, not length - 1. With
                            // exactly 20 codes that is 20, so the cursor reaches mode 2 only
                            // through the clamp below.
                            if (selection[0] >= itemCodes.length / 10 * 10) {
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
                        // entries and never the pool slot damage[3].
                        if (!dirty2 && this.mode == 2 && selection[2] < 2) {
                            selection[2]++;
                        }
                        break;
                    }
                    if (this.commandType == 5) {
                        if (BattleController.screenState == 11) {
                            // On screen 11, mode 0 has two tabs. Down from tab 1 returns without
                            // marking anything dirty.
                            if (this.mode == 0 && selection[0] == 1) {
                                return;
                            }
                            if (this.mode == 0 && BattleController.bagTables[0].size() > 0) {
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
                                // combo is updated only once the cursor reaches row 30. For
                                // example, selection[2] = 34 gives (34 - 20) / 10 * 10 = 10.
                                if (selection[2] >= 30) {
                                    this.combo = (short) ((selection[2] - 20) / 10 * 10);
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
                                this.combo = (short) ((selection[2] - 20) / 10 * 10);
                            }
                            updateDescription(0);
                        }
                        break;
                    }
                    if (this.commandType == 15) {
                        moveCursor(1);
                        if (this.mode == 0) {
                            idleTimer = 0;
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
                        // The teammate picker opens only in mode 0 with selection[0] == 1,
                        // canOpenMenu set, and more than one teammate. It sets pendingDrop, which
                        // confirm then needs.
                        if (this.canOpenMenu && selection[0] == 1 && this.mode == 0 && BattleController.teamActive
                                && BattleController.teammates.length > 1) {
                            this.mode = 2;
                            updateDescription(4);
                            selection[this.mode] = 0;
                            pendingDrop = true;
                        }
                        break;
                    }
                    if (this.commandType == 21) {
                        if (this.mode == 1) {
                            moveCursor(1);
                            break;
                        }
                        if (this.mode == 0 && this.cursorRow < BattleController.gridCols - 1) {
                            this.cursorRow++;
                            // spacing is the first visible column of a window marginLeft wide.
                            // When the cursor hits the right edge, the window slides one column,
                            // but never past gridCols - marginLeft.
                            if (this.cursorRow == this.spacing + marginLeft
                                    && this.spacing < BattleController.gridCols - marginLeft) {
                                this.spacing++;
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
                            // description scroll below. In other screen states, with comboEnabled,
                            // down walks the slots instead.
                            if (this.commandType != 2 && this.commandType != 54
                                    || BattleController.screenState != 7 && BattleController.screenState != 4) {
                                if (this.commandType == 2 && comboEnabled) {
                                    // selectedSlot stays within 0..3. These slot moves return
                                    // without setting dirty or refreshNeeded.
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
                                    if (selection[1] + 3 == this.armorNames.length && !this.armorNames[0].equals("")) {
                                        selection[1] = 0;
                                        break;
                                    }
                                    if (selection[1] + 3 < this.armorNames.length && selection[1] != 0) {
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
                                        // Type 53 tests selection[0] + pageStart[0] against the
                                        // last row. When the cursor reaches visibleRows,
                                        // pageStart[0] becomes selection[0] - visibleRows + 1. For
                                        // example, with 5 visible rows, selection 5 gives a page
                                        // start of 1.
                                        if (selection[0] + this.pageStart[0] < dataBlock.size - 1) {
                                            selection[0]++;
                                            if (selection[0] >= this.visibleRows) {
                                                this.pageStart[0] = selection[0] - this.visibleRows + 1;
                                            }
                                            this.coins = 0;
                                        }
                                        break;
                                    }
                                    if (selection[1] < this.armorNames.length - 1) {
                                        selection[1]++;
                                    }
                                    break;
                                }
                                if (this.commandType == 55) {
                                    if (this.busy) {
                                        return;
                                    }
                                    if (this.mode == 2) {
                                        if (selection[2] + 10 < BattleController.bagTables[0].size()) {
                                            moveCursor(10);
                                        }
                                        break;
                                    }
                                    if (this.mode == 0) {
                                        if (selection[0] + 3 < this.activePanel.size) {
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
                                        // In mode 3, down moves three tabs while nextPanel has
                                        // them. Past that, focus drops to the mode 2 list if
                                        // bagTables[0] has rows.
                                        if (this.activeTab + 3 < this.nextPanel.size) {
                                            this.activeTab += 3;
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
                                        if (selection[1] < this.armorNames.length - 1) {
                                            selection[1]++;
                                            break;
                                        }
                                        selection[1] = 0;
                                    }
                                    break;
                                }
                                if (this.commandType == 56) {
                                    if (this.mode == 0 && selection[0] < BattleController.cameraState.size - 10) {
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
                                if (marginBottom == listLimit
                                        && this.scrollOffset + marginBottom < this.descriptionLines.length) {
                                    this.scrollOffset++;
                                    break;
                                }
                                if (this.descriptionLines.length > listLimit
                                        && this.scrollOffset + marginBottom < this.descriptionLines.length
                                        || this.messageLines == null || this.messageLines.length <= 0) {
                                    break;
                                }
                                this.mode = 2;
                                break;
                            }
                            moveCursor(1);
                            break;
                        }
                        if (selection[1] < this.armorNames.length - 1) {
                            selection[1]++;
                        }
                        break;
                    }
                    if (selection[1] < this.armorNames.length - 1) {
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
                                    if (selection[2] < this.combo) {
                                        this.combo = (short) (selection[2] / 10);
                                    }
                                    updateDescription(0);
                                }
                                break;
                            }
                            if (this.mode == 2) {
                                moveCursor(-1);
                                if (selection[2] < this.combo) {
                                    this.combo = (short) (selection[2] / 10);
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
                                this.coins = 0;
                                updateDescription(7);
                            }
                            break;
                        }
                        if (this.commandType == 14) {
                            // Type 14 keeps damage[0..2] plus the pool damage[3] constant. Each
                            // step moves one point between the selected stat and the pool. For
                            // example, stats {3,2,0} with pool 1 become {2,2,0} with pool 2.
                            if (!dirty2 && this.mode == 2 && this.damage[selection[2]] > 0) {
                                this.damage[selection[2]]--;
                                this.damage[3]++;
                            }
                            break;
                        }
                        if (this.commandType == 15) {
                            if (this.mode == 0) {
                                idleTimer = 0;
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
                                if (this.canOpenMenu) {
                                    if (this.mode == 0) {
                                        updateDescription(3);
                                        selection[0] = 0;
                                        break;
                                    }
                                    if (this.mode == 2) {
                                        // Left and right cycle through the teammates with
                                        // wrap-around. Left refreshes the description after
                                        // stepping and right before, so right shows the previous
                                        // teammate's text.
                                        selection[this.mode]--;
                                        if (selection[this.mode] < 0) {
                                            selection[this.mode] = BattleController.teammates.length - 1;
                                        }
                                        updateDescription(4);
                                    }
                                }
                                break;
                            }
                            if (this.commandType == 21) {
                                if (this.mode == 0 && this.columnCount > 0) {
                                    // Same sliding window for rows. cellSize is the first visible
                                    // row, and the window height is bottomRowMargin.
                                    if (this.columnCount == this.cellSize && this.cellSize > 0) {
                                        this.cellSize--;
                                    }
                                    this.columnCount--;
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
                                    selection[1] = this.armorNames.length - 1;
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
                                        if (this.aiLevel > 0) {
                                            this.aiLevel--;
                                        }
                                        break;
                                    case 1:
                                        if (this.pageIndex > 0) {
                                            this.pageIndex--;
                                        }
                                        break;
                                    case 2:
                                        this.pkEnabled = !this.pkEnabled;
                                        break;
                                    case 3:
                                        if (this.direction > 1) {
                                            this.direction--;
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
                                if (this.busy) {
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
                                    if (this.activeTab > 0) {
                                        this.activeTab--;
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
                    if (comboEnabled && selectedSlot > 0) {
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
                            // Adding to a stat is allowed while basePoints + damage[3] is
                            // positive. The pool can therefore go negative down to -basePoints.
                            // For example, basePoints 2 and pool 0 allow two more points, leaving
                            // the pool at -2.
                            if (!dirty2 && this.mode == 2 && this.basePoints + this.damage[3] > 0) {
                                this.damage[selection[2]]++;
                                this.damage[3]--;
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
                                    // Right from tab 0 goes to tab 1. handleCommand is given true
                                    // only here.
                                    if (selection[0] == 0) {
                                        selection[0] = 1;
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
                                idleTimer = 0;
                            }
                            break;
                        }
                        if (this.commandType != 10 && this.commandType != 18) {
                            if (this.commandType == 20) {
                                if (this.canOpenMenu) {
                                    if (this.mode == 0) {
                                        moveCursor(1);
                                        break;
                                    }
                                    if (this.mode == 2) {
                                        updateDescription(4);
                                        selection[this.mode]++;
                                        if (selection[this.mode] >= BattleController.teammates.length) {
                                            selection[this.mode] = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            if (this.commandType == 21) {
                                if (this.mode == 0 && this.columnCount < BattleController.gridRows - 1) {
                                    this.columnCount++;
                                    // The row window slides down when the cursor reaches cellSize
                                    // + bottomRowMargin, and stops at gridRows - bottomRowMargin.
                                    if (this.columnCount == this.cellSize + bottomRowMargin
                                            && this.cellSize < BattleController.gridRows - bottomRowMargin) {
                                        this.cellSize++;
                                    }
                                }
                                break;
                            }
                            if (this.commandType == 4) {
                                // Right wraps from the last name to 0 only when armorNames[0] is
                                // non-empty. From 0 it never moves forward, matching the down key.
                                if (selection[1] == this.armorNames.length - 1 && !this.armorNames[0].equals("")) {
                                    selection[1] = 0;
                                    break;
                                }
                                if (selection[1] < this.armorNames.length - 1 && selection[1] != 0) {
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
                                        if (this.aiLevel < 3) {
                                            this.aiLevel++;
                                        }
                                        break;
                                    case 1:
                                        if (this.pageIndex < 2) {
                                            this.pageIndex++;
                                        }
                                        break;
                                    case 2:
                                        this.pkEnabled = !this.pkEnabled;
                                        break;
                                    case 3:
                                        if (this.direction < 6) {
                                            this.direction++;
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
                                if (this.busy) {
                                    return;
                                }
                                if (this.mode == 2) {
                                    moveCursor(1);
                                    break;
                                }
                                if (this.mode == 0) {
                                    // At the last entry of activePanel, or when it is empty, right
                                    // moves focus to the second panel (mode 3) and starts at its
                                    // first tab.
                                    if (this.activePanel.size != 0 && selection[0] != this.activePanel.size - 1) {
                                        selection[0]++;
                                        break;
                                    }
                                    this.mode = 3;
                                    this.activeTab = 0;
                                    break;
                                }
                                if (this.mode == 3 && this.activeTab < this.nextPanel.size - 1) {
                                    this.activeTab++;
                                }
                                break;
                            }
                            if (this.commandType == 56) {
                                if (this.mode == 0 && selection[0] < BattleController.cameraState.size - 1) {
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
                    if (comboEnabled && selectedSlot < 3) {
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
                if (digit == 56) {
                    digit = 8;
                }
                if (digit >= 0 && this.buttonLabels.length > digit) {
                    selection[2] = digit;
                    dirty = true;
                    return;
                }
                return;
            }
            // Digit shortcuts in the option menu apply only to the command types listed.
            if (this.mode == 1 && this.armorNames != null && (this.commandType <= 24 || this.commandType == 35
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
                if (digit == 56) {
                    digit = 8;
                }
                if (digit >= 0 && this.armorNames.length > digit) {
                    // A digit past the visible page of options is ignored. The second clause can
                    // only hold when commandType is not 0, so type 0 accepts any digit below
                    // armorNames.length, even off the page.
                    if (this.pageStart[1] + this.visibleRows <= digit
                            && (this.commandType != 0 || this.armorNames.length <= digit)) {
                        return;
                    }
                    // A digit both moves the option cursor and sets dirty, so the caller treats it
                    // like a confirm on that row.
                    selection[1] = digit;
                    dirty = true;
                    return;
                }
                return;
            }
            // Only types 2 and 54 with messages reach this final digit shortcut.
            if (this.commandType != 2 && this.commandType != 54 || this.messageLines == null) {
                return;
            }
            int digit = MainCanvas.getPressedDigit();
            if (digit == 56) {
                digit = 8;
            }
            if (digit >= 0 && this.messageLines.length > digit) {
                // A digit selects a message only when that row is on the visible page. Otherwise
                // the digit is ignored.
                if (this.pageStart[2] + this.visibleRows > digit) {
                    selection[2] = digit;
                    dirty = true;
                }
                return;
            }
            return;
        }
        catch (Exception ex)
        {
            ChatState.logError("mhEx" + ex.toString());
            ex.printStackTrace();
            return;
        }
    }
}
