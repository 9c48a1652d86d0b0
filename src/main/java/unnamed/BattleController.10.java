package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;

// Target search, combat resolution, and shop menu loading.
public final class BattleController {

    static int screenWidth = 240;

    static short nextEventId;
    static int frameCount;
    static int timer;
    static int frameCounter2;
    static int visibleRows = 10;
    static int cursorPosition;
    // selected target: npc index + 1, or monster index + 100; -1 when none
    static byte battleResult;
    static boolean facingRight;
    static String activeTitle;

    static byte chargeLevel = 32;
    static boolean attackPending;

    static Sprite2 currentCombatant;

    static byte menuState = -1;
    static Hashtable[] cacheA;
    static Hashtable[] cacheB;

    static Hashtable[] bagTables;
    static String mapName;

    static int boundLeft, boundTop;

    public static byte screenState;

    static Fighter player;

    /**
     * This is the monster count used by the scans, which read monsters[0..effectCount).
     */
    static byte effectCount = 0;
    /**
     * Npc scans run over this many slots, so npcs needs at least 9 entries.
     */
    static byte actorCount = 9;

    static Fighter[] npcs;
    static Creature[] monsters;
    static String[] itemNames;
    static String[] labels;

    static MenuPanel dialog;
    static String[] itemIds3;
    static String[] itemCounts;
    static int counter;

    static byte attackRange = 21;

    /**
     * In checkOnly mode this validates the current selection in battleResult and aims the player
     * at it, showing a hint on failure. Otherwise it keeps a pending lock while the combatant
     * stays in front and in range, or scans monsters and then npcs for a new target. It returns
     * true when a target is set.
     */
    private static boolean findTarget(int maxRange, boolean checkOnly) {
        int bestHp = 0;
        int idx = 0;
        int idx2 = -1;
        int maxRange2 = 200;
        if (checkOnly) {
            if (facingRight) {
                // battleResult is a byte, so monster selections reach 127 at most, i.e. only
                // indexes 0..27 can be encoded.
                if (battleResult > 99) {
                    int x1 = monsters[battleResult - 100].posX;
                    int y1 = monsters[battleResult - 100].posY;
                    // In this class pendingDamage and pendingHeal hold the aim point in screen
                    // coordinates: world position minus boundLeft/boundTop.
                    player.pendingDamage = (short) x1 - boundLeft;
                    player.pendingHeal = (short) y1 - (monsters[battleResult - 100].hpBarOffset >> 1) - boundTop;
                    // flipped is true when the target is left of the player. animState 3 pairs
                    // with flipped and 5 with unflipped.
                    if (x1 < player.posX) {
                        Fighter.flipped = true;
                        player.animState = 3;
                    } else {
                        Fighter.flipped = false;
                        player.animState = 5;
                    }
                    return true;
                } else if (battleResult >= 1 && (mapName.equals("lu_leitai")
                        || !npcs[battleResult - 1].sect.equals(player.sect))) {
                    // The player's seed low byte must be 18 even on lu_leitai. The target's seed
                    // is checked only on other maps.
                    if ((player.seed & 0xFF) != 18) {
                        showHint("Xin vui lòng bật công tắc PK (bấm phím * để chuyển đổi các vn switch)");
                        return false;
                    } else if (mapName.equals("lu_leitai") || (npcs[battleResult - 1].seed & 0xFF) == 18) {
                        int x1 = npcs[battleResult - 1].posX;
                        int y1 = npcs[battleResult - 1].posY;
                        player.pendingDamage = (short) x1 - boundLeft;
                        // Npcs are aimed at a fixed 20 px above posY.
                        player.pendingHeal = (short) y1 - 20 - boundTop;
                        if (x1 < player.posX) {
                            Fighter.flipped = true;
                            player.animState = 3;
                        } else {
                            Fighter.flipped = false;
                            player.animState = 5;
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
            int bottom = 36;
            if (attackPending) {
                if (currentCombatant == null) {
                    return false;
                }
                // tmp is positive when the combatant is to the left. The lock uses a fixed
                // half-width of 12 rather than the sprite width. Example: player 100, combatant 40
                // gives 60 - 12 = 48, which must not exceed maxRange.
                int tmp = player.posX - currentCombatant.posX;
                if (Fighter.flipped) {
                    if ((currentCombatant.posX <= player.posX)
                            && tmp - (24 >> 1) <= maxRange
                            && currentCombatant.posY >= player.posY - bottom
                            && currentCombatant.posY <= player.posY + bottom) {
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
                            && -(tmp + (24 >> 1)) <= maxRange
                            && currentCombatant.posY >= player.posY - bottom
                            && currentCombatant.posY <= player.posY + bottom) {
                        return true;
                    } else {
                        attackPending = false;
                        currentCombatant = null;
                        return false;
                    }
                }
            }

            int tmp;
            for (int i = 0; i < effectCount; i++) {
                if (!monsters[i].active || !monsters[i].hasTarget || !monsters[i].locked) {
                    continue;
                }
                tmp = player.posX - monsters[i].posX;
                if (Fighter.flipped) {
                    // This is the distance to the monster's near edge. Example: player at 100 and
                    // a monster at 60 with width 20 give 40 - 10 = 30. It must be strictly below
                    // maxRange, while the pending-lock check uses <=.
                    int tmp2 = tmp - (monsters[i].width >> 1);
                    if ((monsters[i].posX <= player.posX)
                            && tmp2 < maxRange
                            && monsters[i].posY >= player.posY - bottom
                            && monsters[i].posY <= player.posY + bottom
                            && maxRange2 > tmp2) {
                        maxRange2 = tmp2;
                        resetSlots(true);
                        facingRight = true;
                        battleResult = (byte) (100 + i);
                        monsters[i].targeted = (byte) 1;
                        player.targeted = (byte) 1;
                        idx2 = i;
                    }
                } else {
                    int tmp2 = -(tmp + (monsters[i].width >> 1));
                    if ((monsters[i].posX >= player.posX)
                            && tmp2 < maxRange
                            && monsters[i].posY >= player.posY - bottom
                            && monsters[i].posY <= player.posY + bottom
                            && maxRange2 > tmp2) {
                        maxRange2 = tmp2;
                        resetSlots(true);
                        facingRight = true;
                        battleResult = (byte) (100 + i);
                        monsters[i].targeted = (byte) 1;
                        player.targeted = (byte) 1;
                        idx2 = i;
                    }
                }
            }

            // Monsters take priority, and npcs are searched only when no monster qualified. Here
            // the aim point is the full hpBarOffset above the monster, while the checkOnly path
            // uses half of it.
            if (idx2 != -1) {
                int x1 = (short) monsters[idx2].posX;
                int y1 = (short) monsters[idx2].posY;
                player.pendingDamage = x1 - boundLeft;
                player.pendingHeal = (short) y1 - monsters[idx2].hpBarOffset - boundTop;
                currentCombatant = monsters[idx2];
                return true;
            }
            // Unlike the monster scan, no distance is kept here, so the last qualifying npc in
            // array order wins. Distance is measured to posX with no half-width, and maxRange
            // itself is excluded.
            for (int i = 0; i < actorCount; i++) {
                if ((npcs[i] != null)
                        && (mapName.equals("lu_leitai")
                        || (!npcs[i].sect.equals(player.sect) && (npcs[i].seed & 0xFF) == 18 && (player.seed & 0xFF) == 18))) {
                    if (Fighter.flipped) {
                        if (npcs[i].posX > player.posX || npcs[i].posX <= player.posX - maxRange
                                || npcs[i].posY < player.posY - bottom
                                || npcs[i].posY > player.posY + bottom) {
                            continue;
                        }
                        resetSlots(true);
                        facingRight = true;
                        battleResult = (byte) (i + 1);
                        npcs[i].targeted = (byte) 1;
                        player.targeted = (byte) 1;
                        idx2 = i;
                        currentCombatant = npcs[i];
                        activeTitle = npcs[i].name;
                    } else {
                        if (npcs[i].posX < player.posX || npcs[i].posX >= player.posX + maxRange
                                || npcs[i].posY < player.posY - bottom
                                || npcs[i].posY > player.posY + bottom) {
                            continue;
                        }
                        resetSlots(true);
                        facingRight = true;
                        battleResult = (byte) (i + 1);
                        npcs[i].targeted = (byte) 1;
                        player.targeted = (byte) 1;
                        idx2 = i;
                        currentCombatant = npcs[i];
                        activeTitle = npcs[i].name;
                    }
                }
            }
            if (idx2 != -1) {
                int x1 = (short) npcs[idx2].posX;
                int y1 = (short) npcs[idx2].posY;
                player.pendingDamage = x1 - boundLeft;
                // This aim point has no vertical offset, unlike the checkOnly npc path.
                player.pendingHeal = (short) y1 - boundTop;
                currentCombatant = npcs[idx2];
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Npcs match when skillName equals the decimal id string, and monsters match on the numeric
     * id. Returns -1 when nothing matches. Npc slots may be null, but monster slots below
     * effectCount are read without a null check.
     */
    protected static int findIndexById(int id, boolean isNpc) {
        int idx = -1;
        if (isNpc) {
            String idStr = String.valueOf(id);
            for (int i = 0; i < actorCount; i++) {
                if (npcs[i] != null && idStr.equals(npcs[i].skillName)) {
                    idx = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < effectCount; i++) {
                if (monsters[i].id == id) {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }

    /**
     * sourceInfo holds [0] id, [1] 1 for an npc and optionally [3] a skill id. targetInfo holds
     * [0] id, [1] npc flag, [2] a value for values[0] and [3] hp. isFinal marks the target as hit
     * or dying instead of updating hp.
     */
    protected static void applyPacket(
            int[] sourceInfo, int[] targetInfo, int[] extraData, boolean isAttack, boolean isFinal) {
        int i = -1;
        int j = -1;
        boolean isNpc = false;
        boolean isNpc2 = false;
        boolean isSelf = false;
        int flag1 = 0;
        boolean dealerIsPlayer = false;

        if (sourceInfo != null) {
            isNpc = (sourceInfo[1] == 1);
            i = findIndexById(sourceInfo[0], isNpc);
        }
        if (targetInfo != null) {
            isNpc2 = (targetInfo[1] == 1);
            j = findIndexById(targetInfo[0], isNpc2);
            String tempTarget = String.valueOf(targetInfo[0]);
            if (tempTarget.equals(getSelectedLabel())) {
                isSelf = true;
            }
            // Despite its name, dealerIsPlayer is true when the player is the target.
            if (tempTarget.equals(player.skillName)) {
                dealerIsPlayer = true;
            }
        }

        boolean flag6 = false;
        int xBeforeAttack = 0;
        int xAfterAttack = 0;
        int yAfterAttack = 0;

        // flag1 marks packets whose source is the player.
        if (String.valueOf(sourceInfo[0]).equals(player.skillName)) {
            flag1 = 1;
            xBeforeAttack = player.posX;
        } else if (i >= 0) {
            if (isNpc) {
                xBeforeAttack = npcs[i].posX;
            } else {
                xBeforeAttack = monsters[i].posX;
                monsters[i].refresh = true;
            }
        }
        if (dealerIsPlayer) {
            xAfterAttack = player.posX;
            yAfterAttack = player.posY - 20;
            if (isAttack) {
                if (isNpc) {
                    playLevelCompare(npcs[i], player);
                } else {
                    playLevelCompare(monsters[i], player);
                }
            }
        } else if (j >= 0) {
            if (isNpc2) {
                xAfterAttack = npcs[j].posX;
                yAfterAttack = npcs[j].posY - 20;
                if (isFinal) {
                    if (flag1 != 0) {
                        npcs[j].hit = true;
                        npcs[j].hitType = 8;
                    }
                } else if (isAttack && flag1 != 0) {
                    playLevelCompare(player, npcs[j]);
                }
            } else {
                xAfterAttack = monsters[j].posX;
                yAfterAttack = monsters[j].posY - monsters[j].hpBarOffset;
                if (isFinal) {
                    if (flag1 != 0) {
                        monsters[j].hit = true;
                        monsters[j].hitType = 8;
                    }
                } else if (isAttack && flag1 != 0) {
                    playLevelCompare(player, monsters[j]);
                }
            }
        }
        // True when the attacker is right of the target, so its attack animation faces left.
        if ( xBeforeAttack > xAfterAttack) {
            flag6 = true;
        }
        if (flag1 != 0) {
            updateBarLayout();
        } else if (i >= 0) {
            String mpstr = null;
            boolean mp = false;

            if (sourceInfo.length > 3) {
                mpstr = String.valueOf(sourceInfo[3]);
                mp = true;
            } else {
                mp = false;
            }

            if (isNpc) {
                // A sprite is borrowed from another npc of the same faction before a new one is
                // created. An npc of the player's faction reuses the player's sprite. An unlisted
                // faction leaves skillSprite null.
                if (npcs[i].skillSprite == null) {
                    if (!npcs[i].faction.equals(player.faction)) {
                        boolean loaded = false;
                        for (int k = 0; k < actorCount; k++) {
                            if (npcs[k] != null && i != k) {
                                if (npcs[i].faction.equals(npcs[k].faction) && npcs[k].skillSprite != null) {
                                    npcs[i].skillSprite = npcs[k].skillSprite;
                                    loaded = true;
                                    break;
                                }
                            }
                        }
                        if (!loaded) {
                            if (npcs[i].faction.equals("Thiếu Lâm")) {
                                npcs[i].skillSprite = new Sprite(String.valueOf(1), 0);
                            } else if (npcs[i].faction.equals("武当")) {
                                npcs[i].skillSprite = new Sprite(String.valueOf(2), 0);
                            } else if (npcs[i].faction.equals("Tất cả sự thật...")) {
                                npcs[i].skillSprite = new Sprite(String.valueOf(3), 0);
                            } else if (npcs[i].faction.equals("明教")) {
                                npcs[i].skillSprite = new Sprite(String.valueOf(11), 0);
                            } else if (npcs[i].faction.equals("白莲")) {
                                npcs[i].skillSprite = new Sprite(String.valueOf(12), 0);
                            } else if (npcs[i].faction.equals("逍遥")) {
                                npcs[i].skillSprite = new Sprite(String.valueOf(13), 0);
                            }
                        }
                    } else {
                        npcs[i].skillSprite = player.skillSprite;
                    }
                }
                if (flag6) {
                    npcs[i].sprite.setAction(6);
                    npcs[i].animState = 3;
                } else {
                    npcs[i].sprite.setAction(2);
                    npcs[i].animState = 4;
                }
                if (mp) {
                    int tempSkillId = Integer.parseInt(mpstr);
                    // The frame comes from the last two digits of the skill id minus 2, e.g. skill
                    // 1305 gives 5 - 2 = 3.
                    npcs[i].skillSprite.setFrame((tempSkillId % 100) - 2);
                    npcs[i].skillSprite.setDirection(0);
                    npcs[i].pendingDamage = (short) (xAfterAttack - boundLeft);
                    npcs[i].pendingHeal = (short) (yAfterAttack - boundTop);
                } else {
                    npcs[i].skillSprite.setFrame(0);
                    npcs[i].skillSprite.setDirection(0);
                    npcs[i].pendingDamage = (short) (xAfterAttack - boundLeft);
                    npcs[i].pendingHeal = (short) (yAfterAttack - boundTop);
                }
            } else {
                if (flag6) {
                    monsters[i].sprite.setAction(5);
                    monsters[i].animState = 3;
                } else {
                    monsters[i].sprite.setAction(2);
                    monsters[i].animState = 4;
                }
                monsters[i].refresh = true;
                monsters[i].messageLines = false;
            }
        }
        // Only a resolved target or the player gets damage or hp updates.
        if (j < 0 && !dealerIsPlayer) {
            return;
        }
        int len = targetInfo.length;
        if (!dealerIsPlayer) {
            if (isNpc2) {
                if (!isFinal) {
                    // With extraData, the target keeps a reference to that array and gets update
                    // kind 12. Otherwise only values[0] is set, with kind 8.
                    if (len > 2 && extraData != null && extraData[1] != 0) {
                        npcs[j].values = extraData;
                        npcs[j].updateKind = 12;
                        if (isAttack && flag1 != 0) {
                            npcs[j].highlighted = true;
                        } else {
                            npcs[j].highlighted = false;
                        }
                    } else if (len > 2 && targetInfo[2] != 0) {
                        npcs[j].values[0] = (short) targetInfo[2];
                        npcs[j].updateKind = 8;
                        if (isAttack && flag1 != 0) {
                            npcs[j].highlighted = true;
                        } else {
                            npcs[j].highlighted = false;
                        }
                    }
                    if (len > 3) {
                        // Target hp arrives as a percentage and is scaled to 0..32, e.g. 50
                        // becomes 16. A small nonzero value such as 3 gives 96 / 100 = 0, so it is
                        // raised to 1 and a living target is never shown empty.
                        npcs[j].hp = (targetInfo[3] * 32) / 100;
                        if (targetInfo[3] > 0 && npcs[j].hp <= 0) {
                            npcs[j].hp = 1;
                        }
                        if (isSelf) {
                            // Charge is hp times 1.5, so a full 32 gives 48, which still fits in a
                            // byte.
                            chargeLevel = (byte) (npcs[j].hp * 3 >> 1);
                        }
                    }
                }
            } else if (!isFinal) {
                // Every monster with this id is updated, across the whole array rather than only
                // index j. Monster hp is stored unscaled.
                for (i = 0; i < monsters.length; i++) {
                    if (targetInfo[0] == monsters[i].id) {
                        if (extraData != null && extraData[1] != 0) {
                            monsters[i].values = extraData;
                            monsters[i].updateKind = 12;
                            if (isAttack && flag1 != 0) {
                                monsters[i].highlighted = true;
                            } else {
                                monsters[i].highlighted = false;
                            }
                        } else {
                            monsters[i].values[0] = (short) targetInfo[2];
                            monsters[i].updateKind = 8;
                            if (isAttack && flag1 != 0) {
                                monsters[i].highlighted = true;
                            } else {
                                monsters[i].highlighted = false;
                            }
                        }
                        monsters[i].hp = targetInfo[3];
                        monsters[i].refresh = true;
                    }
                }
            }
        } else {
            // When the player is hit with nothing selected, the attacker is auto-selected,
            // monsters first and then npcs.
            attackRange = 0;
            if (battleResult == -1) {
                int m;
                for (i = 0; i < effectCount; i++) {
                    m = i;
                    if (i < effectCount && monsters[m] != null && monsters[m].id == sourceInfo[0]) {
                        resetSlots(true);
                        facingRight = true;
                        battleResult = (byte) (100 + m);
                        monsters[m].targeted = (byte) 1;
                        player.targeted = (byte) 1;
                        currentCombatant = monsters[m];
                        break;
                    }
                }
                if (battleResult == -1) {
                    for (m = 0; m < actorCount; m++) {
                        if (npcs[m] != null && npcs[m].skillName.equals(String.valueOf(sourceInfo[0]))) {
                            resetSlots(true);
                            facingRight = true;
                            battleResult = (byte) (m + 1);
                            npcs[m].targeted = (byte) 1;
                            player.targeted = (byte) 1;
                            activeTitle = npcs[m].name;
                            currentCombatant = npcs[m];
                            break;
                        }
                    }
                }
            }
            // A final packet only marks the player dying. hp is not touched.
            if (isFinal) {
                player.dying = true;
                player.hitType = 8;
                return;
            }
            if (extraData != null) {
                player.values = extraData;
                player.updateKind = 12;
                if (isAttack) {
                    player.highlighted = true;
                } else {
                    player.highlighted = false;
                }
                player.hp = targetInfo[3];
                updateBarLayout();
            } else {
                // takeDamage subtracts player.damage. The value passed is only stored in
                // values[0].
                takeDamage(targetInfo[2]);
                return;
            }
        }
    }

    static void takeDamage(int dmg) {
        player.values[0] = (short) dmg;
        player.updateKind = 8;
        player.hp -= player.damage;
        updateBarLayout();
        // At zero or below, the player switches to action 3 and the death message is shown.
        if (player.hp <= 0) {
            player.sprite.setAction(3);
            showDeathMessage();
        }
    }

    static void showItemMenu() {
        if (menuState == 2) {
            dialog.setupMenu(7, labels, new String[]{"Hủy bỏ", "说明"});
        } else {
            dialog.setupMenu(7, labels, new String[]{"购买", "说明"});
        }
        if (itemNames != null && itemNames[0] != null) {
            dialog.setTips(GraphicsUtil.wrapText(itemNames[0], Screen.screenWidth << 10));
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
        if (!cacheA[tab].isEmpty()) {
            // Keys and values are paired by position, so both enumerations must walk the table in
            // the same order, and the table must not change between them.
            Enumeration keys = cacheA[tab].keys();
            Enumeration vals = cacheA[tab].elements();
            len = cacheA[tab].size();
            String[] constraintNames = new String[len];
            int[] constraintValues = null;

            if (tab == 3) {
                constraintValues = new int[4];
                int temp;
                for (int i = 0; i < len; i++) {
                    constraintNames[i] = (String) keys.nextElement();
                    if (constraintNames[i] == null) {
                        break;
                    }
                    int packed = ((Integer) vals.nextElement()).intValue();
                    // swap the two 16-bit halves; slot 2 carries an extra flag bit
                    temp = packed >> 16 & 0xffff;
                    int slot = Integer.parseInt(constraintNames[i]);
                    if (slot == 2) {
                        temp |= 0x1000;
                    }
                    temp = temp | (packed & 0xffff) << 16;
                    if (slot < constraintValues.length) {
                        constraintValues[slot] = temp;
                    }
                }
                dialog.setIndexes(constraintValues);
                return;
            }
            constraintValues = new int[len];
            for (int i = 0; i < len; i++) {
                constraintNames[i] = (String) keys.nextElement();
                constraintValues[i] = ((Integer) vals.nextElement()).intValue();
            }
            // Outside menu states 16–18 the arrays are built and then discarded.
            if (menuState != 16 && menuState != 17 && menuState != 18) {
                return;
            }
            dialog.setLabels(null, constraintNames);
            MenuPanel menuPanel = dialog;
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
            dialog.setValues(constraintValues);
            // cacheB[tab] must hold an entry for the first key, or null is passed for wrapping.
            dialog.setTips(GraphicsUtil.wrapText((String) cacheB[tab].get(constraintNames[0]), Screen.screenWidth << 10));
        } else {
            dialog.setLabels((String[]) null, (String[]) null);
            if (tab == 3) {
                // An empty tab 3 falls back to fixed indexes.
                dialog.setIndexes(new int[]{301, 302, 303});
            } else {
                MenuPanel menuPanel = dialog;
                MenuPanel.selection[0] = tab;
                if (tab == 2) {
                    dialog.setValues((int[]) null);
                    // An empty tab 2 is requested with sendCommand, and beginWait runs first.
                    beginWait();
                    sendCommand(
                            "downitemlist", player.skillName,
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
                    MenuPanel menuPanel = dialog;
                    MenuPanel.selection[2] = 0;
                    if (dialog.commandType == 7 && screenState == 11) {
                        dialog.setOptions(new String[]{"购买", "说明"});
                    }
                } else {
                    MenuPanel menuPanel = dialog;
                    // If the list shrank below the saved selection, the selection returns to the
                    // first row.
                    if (MenuPanel.selection[2] >= len) {
                        menuPanel = dialog;
                        MenuPanel.selection[2] = 0;
                    }
                }
                break;
        }
    }
}
