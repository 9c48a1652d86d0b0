package unnamed;
import java.util.Hashtable;

import fenmeRio.FenmeRio;

public final class BattleController {
    static int baseHeight = 295;
    static boolean dirty;
    static int tempIndex;
    static int frameCounter2;
    static int visibleRows = 10;
    static int currentValue;
    static int altMax = 1000;
    static int[][] skillSlots = new int[10][4];
    static short[] itemIds = new short[10];
    static byte menuState = -1;
    static Hashtable[] cacheA;
    static Hashtable cooldownTable;
    static short[] hotkeys;
    static int sequenceNo;
    static Hashtable imageCache = new Hashtable(8);
    static Hashtable questFlags = new Hashtable(8);
    static Hashtable itemMap = new Hashtable(10);
    static Hashtable indexTable = new Hashtable(10);
    static boolean fileOpenFailed;
    static int nextDialogState;
    static int selectedActor = -1;
    static String[] choiceOptions;
    public static byte screenState;
    static byte subState = 0;
    static Character player;
    static byte actorCount = 9;
    static Character[] npcs;
    static Unit[] npcs2;
    static boolean actorMenuOpen;
    static String[] guildNames;
    static String[] fileNames;
    static byte currentLine = -1;
    static MenuPanel menuPanel;
    static boolean cancelled;
    static int panelX;
    static int chatTarget;
    static String selectedName;
    static Page chatPanel;
    static String[] mailBodies = null;

    /**
     * Dispatches a chosen menu label by its ending (one test uses its start), and the first
     * matching branch wins. A label ending in a suffix tested earlier is taken by that earlier
     * branch, so keep the order when adding labels. Most branches send one request through
     * sendCommand using the player's name and either the selected actor or the menu's sub label.
     */
    static void handleCommand(String text) {
        if (text.endsWith("详情")) {
            beginWait();
            readTargetFlags();
            // The column-2 cursor indexes itemIds, so it must stay below 10.
            sendCommand("downloadskill", player.name, "0", String.valueOf(itemIds[menuPanel.getCursor(2)]), null, null, true);
        } else if (text.endsWith("探寻")) {
            sendCommand("mouse", player.name, menuPanel.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Khen thưởng")) {
            sendCommand("offer", player.name, menuPanel.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("猎人")) {
            sendCommand("hunter", player.name, menuPanel.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("离队")) {
            // The dismiss request goes out first, then startGame(true) resets the screen.
            sendCommand("team", player.name, "0", "dismiss", null, null, false);
            startGame(true);
        } else if (text.endsWith("组队")) {
            beginWait();
            String name = null;
            if (actorMenuOpen) {
                // While actorMenuOpen is set, selectedActor must index a non-null entry of npcs.
                // It starts at -1.
                name = npcs[selectedActor].name;
            } else {
                name = menuPanel.getSubLabel();
            }
            sendCommand("team", player.name, name, "with", null, null, true);
        } else if (text.endsWith("跟随")) {
            beginWait();
            dirty = true;
            // pack the player's position into one int: x in the low bits, y from bit 15
            player.packedPos = player.tileX;
            // y must be shifted past x, so x has to stay below 32768. For example, tileX 10 and
            // tileY 3 give 3 << 15 = 98304, plus 10, which is 98314.
            player.packedPos |= player.tileY << 15;
            String name = null;
            if (actorMenuOpen) {
                name = npcs[selectedActor].name;
            } else {
                name = menuPanel.getSubLabel();
            }
            sendCommand("team", player.name, name, "follow", null, null, true);
        } else if (text.endsWith("禅让")) {
            beginWait();
            String name = null;
            if (actorMenuOpen) {
                name = npcs[selectedActor].name;
            } else {
                name = menuPanel.getSubLabel();
            }
            sendCommand("team", player.name, name, "demise", null, null, true);
        } else if (text.endsWith("踢出")) {
            beginWait();
            String name = null;
            if (actorMenuOpen) {
                name = npcs[selectedActor].name;
            } else {
                name = menuPanel.getSubLabel();
            }
            sendCommand("team", player.name, name, "out", null, null, false);
        } else if (text.endsWith("Mang...")) {
            beginWait();
            readTargetFlags();
            sendCommand("equipinfo", player.name, menuPanel.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Xóa")) {
            if (menuState == 14) {
                sendCommand("delenemy", player.name, menuPanel.getSubLabel(), null, null, null, true);
            } else if (menuState == 6) {
                sendCommand("remfriend", player.name, menuPanel.getSubLabel(), null, null, null, true);
            } else {
                beginWait();
                readTargetFlags();
                sendCommand("del", player.name, "0", menuPanel.getSubLabel(), null, null, true);
            }
        } else if (text.endsWith("说明")) {
            beginWait();
            readTargetFlags();
            // MenuStates 88, 1 and 2 send label 0. In the hotkey view a slot holding 0 sends
            // nothing.
            if (menuState != 88 && menuState != 1 && menuState != 2) {
                if (menuPanel.commandType == 5 && menuPanel.subMode == 3) {
                    if (hotkeys[MenuPanel.selectedSlot] != 0) {
                        sendCommand("downloadobject", player.name, String.valueOf(hotkeys[MenuPanel.selectedSlot]), null, null, null, true);
                    }
                } else if (menuPanel.commandType == 11) {
                    sendCommand("downloadobject", player.name, menuPanel.keys[menuPanel.selection[0]], null, null, null, true);
                } else {
                    sendCommand("downloadobject", player.name, menuPanel.getSubLabel(), null, null, null, true);
                }
            } else {
                sendCommand("downloadobject", player.name, menuPanel.getLabel(0), null, null, null, true);
            }
        } else if (text.endsWith("确定")) {
            // The menu position is recorded before switching to screen state 8 with dialog 3.
            readTargetFlags();
            panelX = menuPanel.getCursor(2);
            nextDialogState = 3;
            screenState = 8;
        } else if (text.endsWith("Người mua tiềm năng")) {
            beginWait();
            if (actorMenuOpen) {
                selectedName = npcs[selectedActor].visible;
                sendCommand("listgoods", player.name, npcs[selectedActor].name, null, null, null, true);
            } else {
                selectedName = menuPanel.getLabelBase(2);
                guildNames = null;
                // guildNames is replaced by a one-element array holding the seller.
                guildNames = new String[]{menuPanel.getSubLabel()};
                sendCommand("listgoods", player.name, menuPanel.getSubLabel(), null, null, null, true);
            }
        } else if (text.endsWith("购买")) {
            if (menuState != 88 && menuState != 1) {
                if (menuState == 80) {
                    readTargetFlags();
                    nextDialogState = 8;
                    screenState = 8;
                } else {
                    // With the actor menu open, the goods list is requested before the buy.
                    if (actorMenuOpen) {
                        sendCommand("listgoods", player.name, npcs[selectedActor].name, null, null, null, false);
                    }
                    beginWait();
                    sendCommand("buy", player.name, menuPanel.keys[menuPanel.selection[0]], null, null, null, true);
                }
            } else {
                readTargetFlags();
                nextDialogState = 3;
                screenState = 8;
            }
        } else if (text.endsWith("Bán")) {
            readTargetFlags();
            nextDialogState = 7;
            screenState = 8;
        } else if (text.endsWith("Gửi hàng")) {
            nextDialogState = 6;
            screenState = 8;
            readTargetFlags();
        } else if (text.endsWith("Hủy bỏ")) {
            beginWait();
            readTargetFlags();
            String key = null;
            // menuState 2 takes the key from label 0 instead of the sub label.
            if (menuState == 2) {
                key = menuPanel.getLabel(0);
            } else {
                key = menuPanel.getSubLabel();
            }
            // currentLine starts at -1 and must index npcs2 before this runs.
            sendCommand("talk", player.name, String.valueOf(npcs2[currentLine].id), "take_item", key, null, true);
        } else if (text.endsWith("Gỡ bỏ...")) {
            beginWait();
            // The Integer stored under the cursor's string is cut to its low 16 bits, e.g. 0x12345
            // becomes 0x2345. A missing key makes the unboxing throw.
            int itemId = ((Integer) cacheA[3].get(String.valueOf(menuPanel.getCursor(2)))).intValue() & 0xFFFF;
            sendCommand("unwield", player.name, String.valueOf(itemId), null, null, null, true);
        } else if (text.endsWith("Nâng cấp...")) {
            beginWait();
            sendCommand("ugr_sk", player.name, menuPanel.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Đối với gói")) {
            readTargetFlags();
            // An empty cacheA[2] first triggers a request for the item list, then the exchange.
            if (cacheA[2].isEmpty()) {
                sendCommand("downitemlist", player.name, "0", "18", null, null, false);
            }
            sendCommand("exchange", player.name, menuPanel.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Phân hủy")) {
            readTargetFlags();
            // When lookupShortcut returns more than 1, this goes to state 8 / dialog 11 and sends
            // nothing yet. Otherwise it decomposes with a count of "1" at once.
            if (lookupShortcut(menuPanel.getSubLabel(), menuPanel.getCursor(0)) > 1) {
                screenState = 8;
                nextDialogState = 11;
            } else {
                beginWait();
                sendCommand("decompose", player.name, menuPanel.getSubLabel(), "1", null, null, true);
            }
        } else if (text.endsWith("镶嵌")) {
            readTargetFlags();
            sendCommand("ugr_attr", player.name, menuPanel.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Sửa đổi, đề")) {
            beginWait();
            sendCommand("repair_item", player.name, menuPanel.getSubLabel(), null, null, null, true);
        } else if (text.endsWith("Mặc định...")) {
            beginWait();
            readTargetFlags();
            String key = menuPanel.getSubLabel();
            if (cooldownTable.containsKey(key)) {
                // The table holds the cooldown as a decimal string. Any other text makes parseInt
                // throw before anything is sent.
                int parsed = Integer.parseInt((String) cooldownTable.get(key));
                int used = 0;
                // Only slots 0 to 8 are scanned. Every matching slot that is ready gets its
                // timestamp reset to now, but "use" goes out at most once from the loop.
                for (int slot = 0; slot < 9; slot++) {
                    // cooldown elapsed, also when the frame time has wrapped around
                    if (skillSlots[slot][2] == 1 && key.equals(String.valueOf(skillSlots[slot][1])) && (
                            MainCanvas.frameTime - skillSlots[slot][3] >= parsed || (MainCanvas.frameTime < skillSlots[slot][3] && (skillSlots[slot][3] - MainCanvas.frameTime) > Integer.MAX_VALUE - parsed)
                    )) {
                        if (used == 0) {
                            sendCommand("use", player.name, key, player.name, String.valueOf(player.tileX), String.valueOf(player.tileY), true);
                            used = 1;
                        }
                        currentValue = skillSlots[slot][3] = MainCanvas.frameTime;
                    }
                }
                // If no slot was ready or matched, "use" is still sent. So this branch always
                // sends exactly one "use".
                if (used == 0) {
                    sendCommand("use", player.name, key, player.name, String.valueOf(player.tileX), String.valueOf(player.tileY), true);
                }
            } else {
                sendCommand("use", player.name, menuPanel.getSubLabel(), player.name, String.valueOf(player.tileX), String.valueOf(player.tileY), true);
            }
        } else if (text.endsWith("摆摊")) {
            screenState = 8;
            nextDialogState = 0;
        } else if (text.endsWith("Bán")) {
            readTargetFlags();
            sendCommand("value", player.name, menuPanel.getSubLabel(), "0", null, null, true);
        } else if (text.endsWith("Huỷ")) {
            // This restores the mode saved in subMode and shows the overlay again.
            menuPanel.showOverlay = true;
            menuPanel.mode = menuPanel.subMode;
        } else if (text.endsWith("Lưu trữ")) {
            beginWait();
            readTargetFlags();
            sendCommand("sell", player.name, menuPanel.getSubLabel(), "2", null, null, true);
        } else if (text.endsWith("私聊")) {
            if (subState == 15) {
                selectedName = menuPanel.getSubLabel();
                readTargetFlags();
                // "-1" leaves private chat by clearing the name and setting chatMode 0. Any other
                // name opens a channel on label 1.
                if (selectedName.equals("-1")) {
                    selectedName = null;
                    ChatState.chatMode = 0;
                } else {
                    ChatState.openChannel(menuPanel.getLabel(1));
                }
            } else {
                if (actorMenuOpen) {
                    selectedName = npcs[selectedActor].visible;
                } else {
                    selectedName = menuPanel.getLabel(2);
                    // The name is cut before the first '/', e.g. "Name/12" becomes "Name".
                    int slashIndex = selectedName.indexOf('/');
                    if (slashIndex != -1) {
                        selectedName = selectedName.substring(0, slashIndex);
                    }
                }
                ChatState.chatMode = 1;
            }
            FenmeRio.showForm((byte) 3, "聊天");
        } else if (!text.endsWith("查看") && !text.endsWith("档案")) {
            if (text.endsWith("赠物")) {
                readTargetFlags();
                if (actorMenuOpen) {
                    selectedName = npcs[selectedActor].visible;
                } else if (subState == 15) {
                    selectedName = menuPanel.getSubLabel();
                    if (selectedName.equals("-1")) {
                        showHint("Không thể cho rằng người gratuities");
                        return;
                    }
                } else {
                    selectedName = menuPanel.getSubLabel();
                    panelX = menuPanel.getCursor(2);
                }
                showItemMenu(0);
                screenState = 12;
                nextDialogState = 2;
            } else if (text.endsWith("赠钱")) {
                if (actorMenuOpen) {
                    selectedName = npcs[selectedActor].visible;
                } else if (subState == 15) {
                    selectedName = menuPanel.getSubLabel();
                    if (selectedName.equals("-1")) {
                        showHint("Cấp tiền không thể cung cấp cho người này...");
                        return;
                    }
                    readTargetFlags();
                } else {
                    selectedName = menuPanel.getLabelBase(2);
                    panelX = menuPanel.getCursor(2);
                }
                screenState = 8;
                nextDialogState = 1;
            } else if (text.endsWith("Giao dịch")) {
                if (actorMenuOpen) {
                    selectedName = npcs[selectedActor].name;
                } else {
                    selectedName = menuPanel.getSubLabel();
                    if (subState == 15) {
                        if (selectedName.equals("-1")) {
                            showHint("Không kinh doanh");
                            return;
                        }
                        readTargetFlags();
                    }
                }
                beginWait();
                sendCommand("swap", player.name, selectedName, "ask", null, null, true);
                menuPanel.dialogText = selectedName;
                if (selectedName == null || selectedName == "") {
                    return;
                }
                // This looks up the display name of the partner among the first actorCount
                // entries. Null slots are skipped, and the first match ends the method.
                for (int index = 0; index < actorCount; ++index) {
                    if (npcs[index] == null || !npcs[index].name.equals(selectedName)) {
                        continue;
                    }
                    menuPanel.dialogTitle = npcs[index].visible;
                    return;
                }
            } else if (text.endsWith("结交")) {
                if (subState == 15) {
                    if (menuPanel.getSubLabel().equals("-1")) {
                        showHint("Có thể không được tuyên thệ nhậm chức");
                        return;
                    }
                    readTargetFlags();
                    sendCommand("addfriend", player.name, "0", menuPanel.getSubLabel(), null, null, false);
                } else if (actorMenuOpen) {
                    beginWait();
                    sendCommand("addfriend", player.name, npcs[selectedActor].name, null, null, null, true);
                } else {
                    beginWait();
                    sendCommand("addfriend", player.name, menuPanel.getSubLabel(), null, null, null, true);
                }
            } else if (text.endsWith("Bổ nhiệm")) {
                beginWait();
                sendCommand("appoint", player.name, menuPanel.getSubLabel(), null, null, null, true);
            } else if (text.endsWith("Gỡ bỏ...")) {
                screenState = 17;
                subState = 1;
            } else if (text.startsWith("贡献")) {
                screenState = 17;
                subState = 2;
                if (chatPanel == null) {
                    chatPanel = new Page("", 2);
                }
            } else if (text.endsWith("盟约")) {
                beginWait();
                sendCommand("league", player.name, "0", null, null, null, true);
            } else if (text.endsWith("退帮")) {
                screenState = 17;
                subState = 3;
            } else if (text.endsWith("Tuyển dụng")) {
                if (actorMenuOpen) {
                    sendCommand("recruit", player.name, npcs[selectedActor].name, null, null, null, true);
                } else {
                    sendCommand("recruit", player.name, menuPanel.getSubLabel(), null, null, null, true);
                }
            } else if (text.endsWith("驱逐")) {
                screenState = 17;
                subState = 5;
            } else if (text.endsWith("职位")) {
                beginWait();
                sendCommand("partyrank", player.name, "0", null, null, null, true);
            } else if (text.endsWith("S\u01b0\u0309a \u0111\u00f4\u0309i")) {
                selectedName = menuPanel.getSubLabel();
                FenmeRio.showForm((byte) 7, "Sửa đổi, đề...");
            } else if (text.endsWith("Trước")) {
                sendCommand("page_up", player.name, null, null, null, null, true);
            } else if (text.endsWith("Tiếp theo...")) {
                sendCommand("page_down", player.name, null, null, null, null, true);
            } else if (text.endsWith("援救")) {
                beginWait();
                // These three read npcs[selectedActor] without checking actorMenuOpen, so an actor
                // must already be selected.
                sendCommand("rescue", player.name, npcs[selectedActor].name, null, null, null, true);
            } else if (text.endsWith("掠夺")) {
                beginWait();
                sendCommand("rob", player.name, npcs[selectedActor].name, null, null, null, true);
            } else if (text.endsWith("鞭尸")) {
                beginWait();
                sendCommand("flog", player.name, npcs[selectedActor].name, null, null, null, true);
            } else if (text.endsWith("查看")) {
                if (!itemMap.containsKey(menuPanel.getSubLabel())) {
                    beginWait();
                    sendCommand("taskrec", player.name, "0", menuPanel.getSubLabel(), null, null, true);
                }
            } else if (text.endsWith("放弃")) {
                beginWait();
                sendCommand("taskrec", player.name, "2", menuPanel.getSubLabel(), null, null, true);
            } else if (text.endsWith("比武")) {
                beginWait();
                String name = null;
                if (actorMenuOpen) {
                    name = npcs[selectedActor].name;
                } else {
                    name = menuPanel.getSubLabel();
                }
                sendCommand("duel", player.name, name, null, null, null, true);
            } else if (text.endsWith("Sách tiểu sử")) {
            } else {
                showHint("暂不开放");
            }
        } else if (menuState != 40 && menuState != 41) {
            guildNames = null;
            if (actorMenuOpen) {
                guildNames = new String[]{npcs[selectedActor].visible};
                beginWait();
                sendCommand("look", player.name, npcs[selectedActor].name, null, null, null, true);
            } else {
                readTargetFlags();
                if (subState == 15) {
                    guildNames = new String[]{menuPanel.getSubLabel()};
                    // In subState 15, a sub label of "-1" marks an entry with no target. Opening
                    // it only appends a message and sets fileOpenFailed.
                    if (guildNames[0].equals("-1")) {
                        MessageBox.content.append("Không thể xem tập tin này");
                        fileOpenFailed = true;
                        return;
                    }
                } else {
                    guildNames = new String[]{menuPanel.getLabel(2)};
                }
                beginWait();
                sendCommand("look", player.name, menuPanel.getSubLabel(), menuPanel.getSubLabel(), null, null, true);
            }
        } else if (menuState == 40 && itemMap.containsKey(menuPanel.getSubLabel())) {
            String key = menuPanel.getSubLabel();
            menuPanel.setupMenu(19, new String[]{(String) imageCache.get(key)}, new String[]{"查看", "放弃"});
            // The wrap width leaves four paddings of margin, e.g. screenWidth 240 and padding 5
            // give 220.
            menuPanel.setTips(TextUtil.wrapText((String) itemMap.get(key), MainCanvas.screenWidth - menuPanel.padding * 4));
            menuPanel.choices = TextUtil.wrapText((String) indexTable.get(key), 220);
            menuPanel.confirmed = false;
            // confirmed is true only when the stored flag is exactly "1". A missing key leaves it
            // false.
            if ("1".equals((String) questFlags.get(key))) {
                menuPanel.confirmed = true;
            }
        } else if (menuState == 41) {
            String key = menuPanel.getSubLabel();
            // The sub label here must be a decimal index that is valid in both fileNames and
            // mailBodies. Otherwise it throws.
            menuPanel.setupMenu(19, new String[]{fileNames[Integer.parseInt(key)]}, new String[]{"查看", "放弃"});
            String title = mailBodies[Integer.parseInt(key)];
            menuPanel.setTips(TextUtil.wrapText(title, MainCanvas.screenWidth - menuPanel.padding * 4));
        }
    }

    // packs the menu's cursor (bits 0-6), count (bits 7-16) and scroll (from bit 17) of column 2
    static void readTargetFlags() {
        // Each field must fit its width: cursor below 128 and count below 1024, or it bleeds into
        // the next field. For example, cursor 5, count 20 and scroll 3 give 5 | 2560 | 393216 =
        // 395781.
        chatTarget = menuPanel.getCursor(2);
        chatTarget |= menuPanel.getCount(2) << 7;
        chatTarget |= menuPanel.getScroll(2) << 17;
    }

    /**
     * In screen state 26 this cancels the swap with the partner in dialogText, clears both panels
     * and the names, and returns to state 1. Otherwise it cancels through a talk request for
     * selectedName and restarts with startGame(true).
     */
    static void cancelSwap() {
        if (screenState == 26) {
            sendCommand("swap", player.name, menuPanel.dialogText, "cancel", null, null, true);
            menuPanel.activePanel.reset();
            menuPanel.nextPanel.reset();
            menuPanel.dialogText = null;
            menuPanel.dialogTitle = null;
            screenState = 1;
        } else {
            sendCommand("talk", player.name, "0", "swap", selectedName, "cancel", false);
            startGame(true);
            cancelled = false;
            choiceOptions = null;
        }
    }
}
