package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All battle and menu state is static, so only one battle and one dialog context exist at a time.
 */
public final class BattleController {
    private static final String CANCEL_TEXT = "X\u00f3a";
    private static final byte MENU_MAIN_QUEST = 16;
    private static final byte MENU_DIALOG_INPUT = 40;
    private static final String CMD_TASK_HELP = "taskHelp";

    static Vector effectList = new Vector();
    static int screenWidth = 240;
    static int baseHeight = 295;
    static boolean dirty = false;
    static Hashtable cachedImages = new Hashtable(6);
    static short nextEventId = 0;
    static short scrollOffset = 0;
    static boolean isRunning = true;
    static Vector actionQueue = new Vector(8);
    static String[] labels = null;
    static boolean isLoading = false;
    static int[] minValues = {0x7fff, 0x7fff, 0x7fff, 0x7fff};
    static int timer = 0;
    static int frameCounter2 = 0;
    static String statusText = "";
    static short cursorX = 0;
    static short cursorY = 0;
    static short cursorZ = 0;
    static int visibleRows = 10;
    static byte lineHeight = 30;
    /**
     * Entries use the same codes as battleResult, with 0 for an empty entry. assignSlotOrder fills
     * them from the highest index down.
     */
    static byte[] attackQueues = new byte[9];
    /**
     * Selection code: below 1 means nothing is selected, i+1 means npcs[i], and 100+i means
     * monsters[i]. For example, monster 3 is 103. Because this is a byte, monster codes above 127
     * wrap to negative values and read as no selection.
     */
    static byte battleResult;
    static boolean isConfirming = false;
    static boolean facingRight = false;
    static String activeTitle = null;
    static boolean attackPending = false;
    static Target currentCombatant = null;
    /**
     * Each row is one shortcut slot. [0] is the id or index, and 0 counts as empty. [1] is the
     * lookup value. [2] is the type: 0 for an itemIds index, 1 for a bag key. [3] is the status: 0
     * when cleared, 1 when pending, 2 once refreshBindings has taken it.
     */
    static int[][] skillSlots = new int[10][4];
    static byte[] skillCooldownTurns = new byte[10];
    static short[] itemIds = new short[10];
    /**
     * Bit 1 is a flag, bits 2 to 8 hold the level, and bits 9 and up hold the upgrade count. For
     * example, 0x234 gives level 13, upgrade count 1, and the flag clear.
     */
    static short[] skillFlags = new short[10];
    static byte menuState = -1;
    static Hashtable[] cacheA;
    static Hashtable[] cacheB;
    static Hashtable[] bagTables;
    static Hashtable keyNames;
    static short[] hotkeys;
    static boolean hasPendingTasks = false;
    static Hashtable imageCache = new Hashtable(8);
    static Hashtable cache = new Hashtable(8);
    static Hashtable questFlags = new Hashtable(8);
    static Hashtable itemMap = new Hashtable(10);
    static int mapLimit = 0;
    static String[] choiceOptions = null;
    public static byte screenState;
    static Character player = null;
    static byte effectCount = 0;
    static byte actorCount = 9;
    static boolean actorsLocked = true;
    static Character[] npcs = null;
    static Creature[] monsters = null;
    static boolean[] actorVisible;
    static String[] fileNames;
    static String[] menuLabels;
    static DialogBox dialog;
    static boolean cancelled;
    static int frameCounter = 0;
    static boolean autoFightEnabled = false;

    protected static void selectItem(String str, boolean monId) {
        int i;

        // When true, npcs are matched by skillName. Otherwise str must parse as a monster id, or
        // it throws. The loop has no break, and each match calls resetSlots, so the last match
        // wins.
        if (monId) {
            for (i = 0; i < actorCount; i++)
                if (npcs[i] != null && str.equals(npcs[i].skillName)) {
                    resetSlots(true);
                    battleResult = (byte) (i + 1);
                    activeTitle = npcs[i].name;
                    facingRight = true;

                    npcs[i].state = 1;
                    player.state = 1;
                    currentCombatant = npcs[i];
                }
        } else {
            int data = Integer.parseInt(str);

            for (i = 0; i < effectCount; i++)
                if (monsters[i] != null && (data == monsters[i].id)) {
                    resetSlots(true);
                    battleResult = (byte) (100 + i);
                    activeTitle = monsters[i].name;
                    facingRight = true;

                    monsters[i].state = 1;
                    player.state = 1;
                    currentCombatant = monsters[i];
                }
        }
    }

    /**
     * The command is chosen by cmd 0 to 7, and 4 does nothing. runForGames controls whether the
     * option list is rebuilt.
     */
    static void handleCommand(int cmd, boolean runForGames) {
        if (cmd == 0) {
             if (menuState == 80) {
                int wid = dialog.getCursor(2);
                if (wid < fileNames.length) {
                    dialog.setTips(TextUtil.wrapText(fileNames[wid], Screen.width << 10));
                }
            } else {
                if (dialog.mode == 0) {
                    // The menu code is 16 plus the cursor, so showMenuPage receives the cursor
                    // back.
                    menuState = (byte) (MENU_MAIN_QUEST + dialog.getCursor(0));
                    showMenuPage(menuState - MENU_MAIN_QUEST);
                } else if (dialog.mode == 2) {
                    // A sub label of "-1" marks an empty row, which gets neither a description nor
                    // options.
                    if (!dialog.getSubLabel().equals("-1")) {
                        dialog.updateDescription(0);
                        if (runForGames) {
                            if (screenState == 12) {
                                dialog.setOptions(new String[]{"\u8d60\u9001"});
                            } else {
                                dialog.setOptions(new String[]{"M\u1eb7c \u0111\u1ecbnh...", "\u8bf4\u660e", "\u6446\u644a", "B\u00e1n", "Hu\u1ef7"});
                            }
                        }
                    }
                } else if (dialog.mode == 3) {
                    dialog.updateDescription(1);
                    if (runForGames) {
                        dialog.setOptions(new String[]{"\u8bf4\u660e"});
                    }
                }
            }
        } else if (cmd == 1) {
            showSkillTip();
        } else if (cmd == 2) {
            String desc = (String) cacheB[3].get(String.valueOf(dialog.getCursor(2)));
            if (desc != null)
                dialog.setTips(TextUtil.wrapText(desc, Screen.width << 10));
            else
                dialog.setTips(new String[]{"\u672a\u88c5\u5907"});
        } else if (cmd == 3) {
            if (cancelled) {
                if (dialog.mode == 0) {
                    if (runForGames) {
                        dialog.setOptions(new String[]{"\u786e\u5b9a", CANCEL_TEXT, "\u91cd\u9009"});
                    }

                    // cmd is reused here as the cursor index.
                    cmd = dialog.getCursor(0);
                    if (cmd < choiceOptions.length && choiceOptions[cmd] != null)
                        dialog.setTips(TextUtil.wrapText((String) cacheB[0].get(choiceOptions[cmd]), Screen.width << 10));
                    else
                        dialog.setTips((String[]) null);
                } else {
                    if (runForGames) {
                        dialog.setOptions(new String[]{"Tham gia v\u1ec1 v\u1ea5n \u0111\u1ec1 n\u00e0y", "Nh\u1eadp ti\u1ec1n", "H\u1ee7y b\u1ecf th\u1ecfa thu\u1eadn"});
                    }

                    dialog.setTips(TextUtil.wrapText((String) cacheB[0].get(dialog.getSubLabel()), Screen.width << 10));
                }
            } else {
                if (dialog.mode == 0) {
                    if (runForGames) {
                        if (menuState == 2)
                            dialog.setOptions(new String[]{"H\u1ee7y b\u1ecf", "\u8bf4\u660e"});
                        else
                            dialog.setOptions(new String[]{"\u8d2d\u4e70", "\u8bf4\u660e"});
                    }

                    dialog.setTips(TextUtil.wrapText(fileNames[dialog.getCursor(0)], Screen.width << 10));
                    dialog.updateDescription(8);
                } else {
                    if (runForGames) {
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
            dialog.setTips(TextUtil.wrapText(fileNames[dialog.getCursor(0)], Screen.width << 10));
        } else if (cmd == 6) {
            if (runForGames) {
                // The code is 40 plus the cursor. showTasks lists accepted quests only when the
                // code is exactly 40.
                menuState = (byte) (MENU_DIALOG_INPUT + dialog.getCursor(0));
                showTasks();
            } else if (!dialog.getSubLabel().equals("-1")) {
                dialog.setTips(TextUtil.wrapText((String) itemMap.get(dialog.getSubLabel()), Screen.width << 10));
            }
        } else if (cmd == 7) {
            if (dialog.mode == 2) {
                showMenuPage(0);
                if (runForGames) {
                    if (dialog.locked) {
                        if (dialog.hasPartner) {
                            dialog.setOptions(new String[]{"Giao d\u1ecbch", "\u8bf4\u660e", "Hu\u1ef7..."});
                        } else {
                            dialog.setOptions(new String[]{"\u8bf4\u660e", "Hu\u1ef7..."});
                        }
                    } else {
                        dialog.setOptions(new String[]{"\u653e\u5165", "\u8bf4\u660e", "Hu\u1ef7..."});
                    }
                }
            } else if (dialog.mode == 0 && runForGames) {
                if (dialog.locked) {
                    dialog.setOptions(new String[]{"\u89e3\u9501", "\u8bf4\u660e", "Hu\u1ef7..."});
                } else if (dialog.selected.count > 0) {
                    dialog.setOptions(new String[]{"H\u1ee7y b\u1ecf", "\u6e05\u7a7a", "\u9501\u5b9a", "\u8bf4\u660e", "Hu\u1ef7..."});
                } else {
                    dialog.setOptions(new String[]{"Hu\u1ef7..."});
                }
            }
        }
    }

    /**
     * Queue markers are always cleared: effectId for the player and npcs, hitDamage for monsters.
     * With b set, the selection and every state are cleared too. assignSlotOrder depends on all
     * markers being 0.
     */
    private static void resetSlots(boolean b) {
        if (b) {
            currentCombatant = null;
            battleResult = -1;

            if (player != null)
                player.state = -1;

            if (monsters != null)
                for (short i = 0; i < effectCount; i++) {
                    if (monsters[i] != null)
                        monsters[i].state = -1;
                }

            // npcs are only touched while actorsLocked is set.
            if (actorsLocked && npcs != null)
                for (short i = 0; i < actorCount; i++) {
                    if (npcs[i] != null)
                        npcs[i].state = -1;
                }
        }

        short i = 0;
        short max = (short) (attackQueues.length - 1);

        if (player != null)
            player.effectId = 0;

        if (monsters != null)
            for (i = 0; i < effectCount; i++) {
                if (monsters[i] != null)
                    monsters[i].hitDamage = 0;
            }

        if (actorsLocked && npcs != null)
            for (i = 0; i < actorCount; i++) {
                if (npcs[i] != null)
                    npcs[i].effectId = 0;
            }

        while (max >= 0) {
            attackQueues[max] = 0;
            --max;
        }
    }

    // Fills the attack queue with nearby targets, widening the search range once.
    private static void assignSlotOrder() {
        int id = 0;

        isConfirming = true;
        player.effectId = 0;
        player.state = -1;

        int range = Character.hitRange + 48;

        resetSlots(true);

        // Priorities start at 8. Each queued target stores its priority as its marker, so the
        // wider pass skips it.
        byte prio = (byte) (attackQueues.length - 1);

        while (prio > 0) {
            Creature c;

            for (short i = 0; i < effectCount; i++) {
                c = monsters[i];
                // Monsters with hasTarget are queued at any distance. A monster with posX or posY
                // of 0 is queued only through hasTarget.
                if (c != null && c.hitDamage == 0 && (
                        c.hasTarget
                                || c.posX != 0 && c.posY != 0 && isWithin(c.posX, c.posY, player.posX, player.posY, range, range)
                )) {
                    attackQueues[prio] = (byte) (100 + i);
                    monsters[i].hitDamage = prio--;
                }
            }

            // npcs are scanned after monsters in each pass, so monsters get the higher indices.
            if (actorsLocked) {
                for (int i = 0; i < actorCount; i++) {
                    if (actorVisible[i] && npcs[i].bgReady && npcs[i].transTimes > 0 && npcs[i].effectId == 0) {
                        if (isWithin(npcs[i].posX, npcs[i].posY, player.posX, player.posY, range, range)) {
                            attackQueues[prio] = (byte) (i + 1);
                            npcs[i].effectId = prio--;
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

    static String getSelectedLabel() {
        // Below 1 covers both -1 from resetSlots and 0.
        if (battleResult < 1L) {
            attackPending = false;
            return "0";
        } else if (battleResult > 99L)
            return String.valueOf(monsters[battleResult - 100].id);
        else
            return npcs[battleResult - 1].skillName;
    }

    private static int getSelectedId() {
        if (battleResult < 1L) {
            // With nothing selected, the player's position is used.
            return player.posX;
        } else if (battleResult > 99L)
            return monsters[battleResult - 100].posX;
        else
            return npcs[battleResult - 1].posX;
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
                // itemIds. A match at index 0 looks the same as an empty slot.
                if (parts[i + 1].equals("0")) {
                    for (j = itemIds.length - 1; j >= 0; j--) {
                        if (itemIds[j] == Integer.parseInt(parts[i + 2])) {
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
                    // This is a reverse lookup: it finds the keyNames key whose value equals the
                    // sent value.
                    Enumeration en = keyNames.keys();
                    int size = keyNames.size();
                    String key = null;

                    for (j = 0; j < size; j++) {
                        key = (String) en.nextElement();
                        if (((String) keyNames.get(key)).equals(parts[i + 2])) {
                            break;
                        }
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
                        // itemIds[5]=301 gives "2|0|301|".
                        sbOut.append(i).append('|').append(skillSlots[i][2]).append('|').append(itemIds[skillSlots[i][1]]).append('|');
                    } else if (skillSlots[i][2] == 1) {
                        sbOut.append(i).append('|').append(skillSlots[i][2]).append('|').append(keyNames.get(String.valueOf(skillSlots[i][1]))).append('|');
                    }
                }
            }

            length = sbOut.length();
            if (length > 0) {
                // The trailing '|' is dropped, so entries are separated, not terminated.
                sbOut.deleteCharAt(length - 1);
                sendCommand("savekey", player.skillName, "0", sbOut.toString(), null, null, false);
            }
        }
    }

    static void clearBindingsFor(int itemId) {
        // [1] holds an itemIds index for type 0 and a bag key for type 1, so itemId can match rows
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
        int key = Screen.getPressedDigit();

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
        } else if (key == 56) {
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
                // A skill needs a level above 10 and a skillCooldownTurns entry above 0.
                if (getSkillLevel(key) > 10) {
                    if (skillCooldownTurns[key] > 0) {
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
                key = ((Integer) bagTables[0].get(cursor)).intValue() & 0xffff;

                // Bits 12 to 15 of the low 16 bits must equal 3.
                if (((key >> 12) & 15) == 3 && key > 46) {
                    setBinding(slot, key, Integer.parseInt(cursor), 1, 1);
                    showHint("C\u00e1c m\u1eb7t h\u00e0ng \u0111\u00e3 \u0111\u01b0\u1ee3c thi\u1ebft l\u1eadp \u0111\u1ec3 c\u00e1c ph\u00edm t\u1eaft " + (slot + 1) + "'" + "On.");
                } else {
                    showHint("M\u1eb7t h\u00e0ng n\u00e0y kh\u00f4ng th\u1ec3 thi\u1ebft l\u1eadp ph\u00edm t\u1eaft");
                }
            }
        } else if (key == 2 || key == 4 || key == 5 || key == 6 || key == 56) {
            showHint("Con s\u1ed1 n\u00e0y kh\u00f4ng th\u1ec3 l\u00e0 m\u1ed9t ph\u00edm t\u1eaft.");
        }
    }

    public static boolean isFlagSet(int index) {
        return (skillFlags[index] & 0x2) != 0;
    }

    public static int getSkillLevel(int index) {
        int level = (skillFlags[index] >> 2) & 0x7f;

        return (level == 0 && skillFlags[index] < 40) ? 0 : level;
    }

    public static int getUpgradeTimes(int index) {
        // This is an arithmetic shift, so a negative flags value gives a negative count.
        return skillFlags[index] >> 9;
    }

    public static int lookupShortcut(String key, int type) {
        // The Short is sign-extended, and shifting it right by 16 leaves 0 or -1. So the result is
        // 0xffff for a negative stored value and 0 otherwise. A missing key also gives 0.
        if (cacheA[type].containsKey(key))
            return (((Short) cacheA[type].get(key)).shortValue() >> 16) & 0xffff;
        else
            return 0;
    }

    public static void showTasks() {
        dialog.setLabels((String[]) null, (String[]) null);

        if (menuState == 40) {
            int size = imageCache.size();

            if (size > 0) {
                DialogBox.selection[0] = 0;
                dialog.setOptions(new String[]{"\u67e5\u770b", "\u653e\u5f03"});

                Enumeration keys = imageCache.keys();
                // Keys and values are paired by position. This relies on both enumerations
                // visiting entries in the same order, with imageCache not changed in between.
                Enumeration values = imageCache.elements();
                String[] descs = new String[size];
                String[] ids = new String[size];

                int i = 0;
                while (keys.hasMoreElements()) {
                    ids[i] = (String) keys.nextElement();
                    descs[i] = new StringBuffer().append("\u3010").append(cache.get(ids[i])).append("\u3011").append((String) values.nextElement()).toString();
                    // The value "1" in questFlags marks the quest as completed.
                    if ("1".equals(questFlags.get(ids[i])))
                        descs[i] = new StringBuffer().append(descs[i]).append("(\u0110\u00e3 ho\u00e0n th\u00e0nh)").toString();
                    else
                        descs[i] = new StringBuffer().append(descs[i]).append("(Ch\u01b0a ho\u00e0n th\u00e0nh)").toString();

                    i++;
                }

                dialog.setLabels(descs, ids);
                String desc = (String) itemMap.get(dialog.getSubLabel());
                dialog.setTips(TextUtil.wrapText(desc, Screen.width - 20));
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
            DialogBox.selection[0] = 1;

            if (fileNames == null) {
                // The flag is cleared before sending, so reopening this view while waiting does
                // not request again.
                if (hasPendingTasks) {
                    hasPendingTasks = false;
                    dialog.setLabels((String[]) null, (String[]) null);
                    beginWait();
                    sendCommand(CMD_TASK_HELP, player.skillName, "1", null, null, null, true);
                }

                dialog.setTips(new String[]{"\u65e0\u53ef\u63a5\u4efb\u52a1"});
            } else {
                dialog.setOptions(new String[]{"\u67e5\u770b"});
                dialog.setLabels(fileNames, menuLabels);

                String desc = (String) itemMap.get(dialog.getSubLabel());
                dialog.setTips(TextUtil.wrapText(desc, Screen.width << 10));
            }
        }
    }

    /**
     * Directions 0 to 3 map to offsets of 0 or 12 on each axis, and anything else returns null.
     * The packed accessors mask to two bits, so they never get null.
     */
    public static int[] getPositionOffsets(int direction) {
        switch (direction) {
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
    public static int getLowField(int packed) {
        return packed & 0x3f;
    }

    public static int getMidField(int packed) {
        return (packed >> 6) & 0xf;
    }

    public static int getByteField(int packed) {
        return (packed >> 10) & 0xff;
    }

    public static int getBit18(int packed) {
        return (packed >> 18) & 1;
    }

    public static int[] getRangeOffsets(int packed) {
        return getPositionOffsets((packed >> 19) & 0x3);
    }

    public static int getByte21(int packed) {
        return (packed >> 21) & 0xff;
    }

    public static int getBit29(int packed) {
        return (packed >> 29) & 1;
    }

    /**
     * The shift by 30 keeps the sign, but masking with 3 still gives 0 to 3.
     */
    public static int[] getHighOffsets(int packed) {
        return getPositionOffsets((packed >> 30) & 0x3);
    }

    /**
     * This is a second layout: bits 0-7, 8-11 and bit 12.
     */
    public static int getLowByte(int packed) {
        return packed & 0xff;
    }

    public static int getNibble8(int packed) {
        return (packed >> 8) & 0xf;
    }

    public static int getBit12(int packed) {
        return (packed >> 12) & 1;
    }

}
