package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleController {

    static Vector effectList = new Vector();
    static short nextEventId;
    static Vector actionQueue = new Vector(8);                 // Pending NPC moves (short[] entries, some followed by a dialog string)
    static String[] labels;
    static int timer;
    static int frameCounter2;
    static int visibleRows = 10;
    static int visibleCols = 10;
    static byte battleResult;
    static boolean autoFightEnabled;

    // ==================== Auto-attack state ====================

    static int currentValue;              // Time of the last attack, skill or item use (ms)
    static int attackCooldown = 1000;          // Minimum gap between attacks and skills in ms
    static int altMax = 1000;              // Minimum gap between item uses in ms
    static boolean attackPending;          // Basic attack is repeated on keys without their own action

    static Sprite2 currentCombatant;             // Currently selected target
    static int[][] skillSlots = new int[10][4];
    // skillSlots[i][1] = skill ID or item template ID
    // skillSlots[i][2] = type: 0=skill, 1=item
    // skillSlots[i][3] = last use time (ms); 2 = ready
    static short[] skillFlags = new short[10];
    static short[] skillManaCost = new short[10];
    /**
     * Indexed by skill ID, not by slot.
     */
    static int[] skillCooldownMs = new int[11];
    static short[] skillDamage = new short[11];
    static boolean[] skillReady = new boolean[10];

    static byte menuState = -1;
    static Hashtable[] bagTables;
    static Hashtable cooldownTable;
    static String[] listItems = new String[10];
    static String[] optionKeys = new String[10];
    private static int cachedTextWidth;
    static String[] errorMessage;
    static boolean isDirty;
    static Image handImage = GraphicsUtil.loadImage("/hand_new.png");
    static Image defaultImage = null;
    static boolean canInteract;
    static String[] targetNames;
    static short[] itemIds2;
    static short[] targetX;
    static short[] targetY;
    static String hintText;
    static short hintTimer;
    static boolean hintVisible;
    static int selectedActor = -1;
    static String mapName;
    static int blinkTick;
    static int boundLeft;
    static int viewRight;
    static int boundTop;
    static int viewBottom;
    public static byte screenState;
    static byte subState = 0;
    static Fighter player;
    static byte effectCount = 0;
    static byte areaCount = 0;
    static byte actorCount = 9;
    /**
     * Copied from actorCount once, at class initialisation. Later changes to actorCount do not
     * carry over.
     */
    static byte slotCount = BattleController.actorCount;
    static boolean actorsLocked = true;
    static Fighter[] npcs;
    static Creature[] monsters;
    static Unit[] npcs2;
    static boolean[] actorVisible;
    static boolean actorMenuOpen;
    static String[] guildNames;
    static byte currentLine = -1;
    static MenuPanel dialog;
    static int chatTarget;
    static String pendingSkillOwner;   // Skill target name pending cast
    static int counter;                // Skill slot index for cooldown update after cast
    static int tickB;
    static String lastNpcName;
    static boolean autoFightEnabledFlag;

    protected static boolean ignoreInput = true;

    private static final void drawNameList(Graphics graphics) {
        final int desiredWidth = 100;
        final int borderPadding = 2;
        final int topPadding = 2;

        if (errorMessage != null) {
            int visibleItems = errorMessage.length;
            int itemHeight = GraphicsUtil.fontSizeFlag;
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

            int readYOffset = boxY + topPadding;
            boxX = boxX + borderPadding;
            graphics.setColor(16777215);
            for (int counter2 = 0; counter2 < visibleItems; counter2 = counter2 + 1) {
                GraphicsUtil.drawFormattedString(graphics, 16777215, errorMessage[counter2], boxX, readYOffset);
                readYOffset = readYOffset + itemHeight;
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
        int monsterHit = -1;           // Which other player is near player (-1 = none)
        boolean pressed = MainCanvas.isKeyPressed(8);
        int counter2 = 0;

        // Clicked target is another player -> open its menu directly
        if (pressed && currentCombatant != null && currentCombatant instanceof Fighter
                && !mapName.equals("lu_leitai")) {
            Fighter descriptor = (Fighter) currentCombatant;
            // The menu opens when both share a sect, or when either one lacks both bits of mask
            // 18.
            if (descriptor.sect.equals(player.sect)
                    || (descriptor.seed & 18) != 18
                    || (player.seed & 18) != 18) {
                for (counter2 = npcs.length - 1; counter2 >= 0; counter2 = counter2 - 1) {
                    if (descriptor == npcs[counter2]) {
                        openActorMenu(counter2);
                        return false;
                    }
                }
            }
        }

        // Check dropped items near the player
        if (canInteract && player.hp > 0 && pressed) {
            for (counter2 = targetX.length - 1; counter2 >= 0; counter2 = counter2 - 1) {
                if (isWithin(player.posX, player.posY, targetX[counter2] + 28, targetY[counter2] + 8, 24, 24)) {
                    // listItems and optionKeys hold 10 entries each, so at most 10 candidates fit
                    // in one press. The key prefix tells the chooser the kind: D drop, N NPC, P
                    // other player, followed by the array index.
                    listItems[hitCount] = targetNames[counter2];
                    int optionIdx2 = hitCount++;
                    optionKeys[optionIdx2] = new StringBuffer().append("D").append(counter2).toString();
                    itemHit = counter2;
                }
            }
        }

        // Check all NPCs
        int unitsHit = 0;
        counter2 = 0;
        // One loop walks three arrays by the same index, each with its own bound (areaCount,
        // actorCount, effectCount). slotCount must be at least the largest of them, or the higher
        // entries are never updated.
        while (counter2 < slotCount) {
            if (counter2 < areaCount && npcs2[counter2] != null) {
                // NPC movement update
                if (actionQueue.size() > 0) {
                    // Only the head of actionQueue runs, so queued moves play strictly one after
                    // another. Layout of each short[]: [0] NPC index, [1] action to set (0 keeps
                    // the current one), [2] and [3] target position, [4] 1 for the blocking move,
                    // [5] 1 when a String follows as the next element.
                    short[] cachedNullable = (short[]) (short[]) actionQueue.firstElement();
                    if (cachedNullable[0] == counter2 && npcs2[counter2].animator != null) {
                        if (cachedNullable[1] != 0) {
                            npcs2[counter2].animator.setAction(cachedNullable[1]);
                        }
                        boolean halfT2 = cachedNullable[4] == 1;
                        boolean atTarget2 = npcs2[counter2].moveTowards(cachedNullable[2], cachedNullable[3], halfT2);
                        if (atTarget2) {
                            // The short[] must be removed before the following String can be read
                            // from the head. That String is consumed even when the player is too
                            // far away to see it.
                            actionQueue.removeElementAt(0);
                            npcs2[counter2].animator.setAction(0);
                            updateView();
                            if (cachedNullable[5] == 1) {
                                String dialogLabel3 = (String) actionQueue.firstElement();
                                actionQueue.removeElementAt(0);
                                if (isWithin(player.posX, player.posY, npcs2[counter2].posX, npcs2[counter2].posY, 64, 64)) {
                                    MenuPanel.paused = true;
                                    dialog.setupMenu(2, null, null);
                                    dialog.setTips(GraphicsUtil.wrapText(dialogLabel3, MainCanvas.screenWidth - 6));
                                    screenState = 9;
                                    return false;
                                }
                            }
                        } else if (halfT2) {
                            player.sprite.resetFrame();
                            updateView();
                            return false;
                        }
                    }
                }
                if (player.hp > 0 && isWithin(player.posX, player.posY, npcs2[counter2].posX + (npcs2[counter2].halfWidth >> 1), npcs2[counter2].posY, 40, 40)) {
                    npcs2[counter2].visible = true;
                    if (npcs2[counter2].cooldown >= 0) {
                        if (npcs2[counter2].animator != null) {
                            npcs2[counter2].animator.setAction(1);
                        }
                        isDirty = true;
                        if (pressed) {
                            listItems[hitCount] = npcs2[counter2].iconName;
                            int optionIdx2 = hitCount++;
                            optionKeys[optionIdx2] = new StringBuffer().append("N").append(counter2).toString();
                            unitHit = counter2;
                            // Character 45 is '-'. A dash at position 0 does not count. For "A-B"
                            // the name kept is "B".
                            if (npcs2[counter2].iconName.indexOf(45) > 0) {
                                lastNpcName = GraphicsUtil.splitToStrings(npcs2[counter2].iconName, '-')[1];
                            } else {
                                lastNpcName = null;
                            }
                        }
                    }
                } else {
                    if (npcs2[counter2].animator != null && npcs2[counter2].cooldown >= 0) {
                        npcs2[counter2].animator.setAction(0);
                    }
                    npcs2[counter2].visible = false;
                }
            }
            // Update other players
            if (actorsLocked) {
                actorsLocked = false;
                // While actorsLocked is false, a nested pass of either loop skips this block. The
                // finally restores the flag even if updateRole throws.
                try {
                    // Check all other RoleS
                    if (counter2 < actorCount) {
                        if (npcs[counter2] == null) {
                            actorVisible[counter2] = false;
                        } else {
                            npcs[counter2].updateRole();

                            if (npcs[counter2].skillSprite == null) {
                                // Nothing
                            } else {
                                if (npcs[counter2].hitFlag) {
                                    npcs[counter2].skillSprite.advance();
                                }
                                if (npcs[counter2].skillSprite.isFinished()) {
                                    npcs[counter2].hitFlag = false;
                                    if (npcs[counter2].shouted) {
                                        npcs[counter2].shouted = false;
                                        npcs[counter2].skillSprite.reset();
                                    }
                                }
                            }

                            // Strict comparisons: a player standing exactly on a view edge counts
                            // as off-screen. The monster check below treats the edge as inside.
                            if (npcs[counter2].posY < viewBottom && npcs[counter2].posY > boundTop && npcs[counter2].posX < viewRight && npcs[counter2].posX > boundLeft) {
                                if (npcs[counter2].hp <= 0 && npcs[counter2].alert == 1) {
                                    resetSlots(true);
                                    // Setting alert to -1 makes the slot reset happen only once
                                    // per downed or departed actor.
                                    npcs[counter2].alert = -1;
                                }
                                actorVisible[counter2] = true;
                                if (player.hp > 0 && npcs[counter2].hp > 0 && isWithin(npcs[counter2].posX, npcs[counter2].posY, player.posX, player.posY, 24, 24) && !mapName.equals("lu_leitai")) {
                                    // Unlike the direct-click path, this compares the low byte
                                    // with 18 exactly.
                                    if (pressed && ((player.seed & 255) != 18 || (npcs[counter2].seed & 255) != 18 || player.sect.equals(npcs[counter2].sect))) {
                                        listItems[hitCount] = npcs[counter2].name;
                                        int optionIdx2 = hitCount++;
                                        optionKeys[optionIdx2] = new StringBuffer().append("P").append(counter2).toString();
                                        monsterHit = counter2;
                                    }
                                }
                            } else {
                                actorVisible[counter2] = false;
                                if (npcs[counter2].alert == 1) {
                                    resetSlots(true);
                                    npcs[counter2].alert = -1;
                                }
                            }
                        }
                    }
                } finally {
                    actorsLocked = true;
                }
            }
            if (counter2 < effectCount) {
                if (monsters[counter2].locked) {
                    if (monsters[counter2].posX > viewRight || monsters[counter2].posX < boundLeft || monsters[counter2].posY > viewBottom || monsters[counter2].posY < boundTop) {
                        monsters[counter2].enabled = false;
                        monsters[counter2].active = false;
                        if (monsters[counter2].alert == 1) {
                            resetSlots(true);
                        }
                    } else {
                        monsters[counter2].active = true;
                    }
                    monsters[counter2].updateState();
                    monsters[counter2].tick();
                } else if (MainCanvas.frameTime - monsters[counter2].moveTimer > 1500) {
                    monsters[counter2].active = false;
                }
            }
            counter2 = counter2 + 1;
        }
        player.updateRole();
        // A decided battle result returns before any nearby candidate is acted on.
        if (battleResult != -1) {
            return true;
        }
        // Exactly one interactable near the player
        if (hitCount == 1) {
            if (itemHit >= 0) {
                changeRoom(itemIds2[itemHit]);
            } else if (unitHit >= 0) {
                currentLine = (byte) unitHit;
                if (npcs2[unitHit].dialogLines != null && npcs2[unitHit].dialogLines.length > 0) {
                    loadLine((byte) unitHit);
                } else {
                    beginWait();
                    screenState = 126;

                    // unitHit is only set when cooldown >= 0, so the number sent is the cooldown
                    // as is, e.g. 12 gives "12".
                    int cooldownVal = npcs2[unitHit].cooldown;
                    String questNum;
                    if (cooldownVal > 0) {
                        questNum = String.valueOf(cooldownVal);
                    } else {
                        questNum = String.valueOf(-cooldownVal);
                    }

                    sendCommand("talk", player.skillName, questNum, "ask", null, null, false);
                }
            } else if (monsterHit >= 0) {
                openActorMenu(monsterHit);
            }
            return false;
        }
        // Several interactables: let the player choose
        if (hitCount > 1) {
            // Clears entries left over from an earlier, longer list so the chooser shows only this
            // press's candidates.
            for (counter2 = hitCount; counter2 < listItems.length; counter2 = counter2 + 1) {
                listItems[counter2] = null;
                optionKeys[counter2] = null;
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
        int counter2 = 0;
        while (counter2 < slotCount) {
            if (counter2 < areaCount && npcs2[counter2] != null) {
                // NPC movement update
                if (actionQueue.size() > 0) {
                    short[] cachedNullable = (short[]) (short[]) actionQueue.firstElement();
                    if (cachedNullable[0] == counter2 && npcs2[counter2].animator != null) {
                        if (cachedNullable[1] != 0) {
                            npcs2[counter2].animator.setAction(cachedNullable[1]);
                        }
                        boolean halfT2 = cachedNullable[4] == 1;
                        boolean atTarget2 = npcs2[counter2].moveTowards(cachedNullable[2], cachedNullable[3], halfT2);
                        if (atTarget2) {
                            actionQueue.removeElementAt(0);
                            npcs2[counter2].animator.setAction(0);
                        }
                    }
                }
                // Highlight the NPC while the player stands next to it
                int halfW = npcs2[counter2].halfWidth >> 1;
                if (player.hp > 0 && isWithin(player.posX - (24 >> 1), player.posY, npcs2[counter2].posX - halfW, npcs2[counter2].posY, 40, 40)) {
                    npcs2[counter2].visible = true;
                    if (npcs2[counter2].cooldown >= 0 && npcs2[counter2].animator != null) {
                        npcs2[counter2].animator.setAction(1);
                    }
                } else {
                    if (npcs2[counter2].animator != null && npcs2[counter2].cooldown >= 0) {
                        npcs2[counter2].animator.setAction(0);
                    }
                    npcs2[counter2].visible = false;
                }
            }

            if (actorsLocked) {
                actorsLocked = false;
                try {
                    if (counter2 < actorCount) {
                        if (npcs[counter2] != null) {
                            npcs[counter2].updateRole();
                            if (npcs[counter2].posY < viewBottom && npcs[counter2].posY > boundTop && npcs[counter2].posX < viewRight && npcs[counter2].posX > boundLeft) {
                                actorVisible[counter2] = true;
                            } else {
                                actorVisible[counter2] = false;
                            }
                        } else {
                            actorVisible[counter2] = false;
                        }
                    }
                } finally {
                    actorsLocked = true;
                }
            }
            if (counter2 < effectCount) {
                if (monsters[counter2].locked) {
                    if (monsters[counter2].posX > viewRight || monsters[counter2].posX < boundLeft || monsters[counter2].posY > viewBottom || monsters[counter2].posY < boundTop) {
                        monsters[counter2].enabled = false;
                        monsters[counter2].active = false;
                        if (monsters[counter2].alert == 1) {
                            resetSlots(true);
                        }
                    } else {
                        monsters[counter2].active = true;
                    }
                    monsters[counter2].updateState();
                    monsters[counter2].tick();
                } else if (MainCanvas.frameTime - monsters[counter2].moveTimer > 1500) {
                    monsters[counter2].active = false;
                }
            }
            counter2 = counter2 + 1;
        }
    }

    /**
     * Open the actor menu for a clicked actor.
     *
     * @param actorIndex index in npcs[] of the clicked actor
     */
    private static void openActorMenu(int actorIndex) {
        // An out-of-range index leaves every menu field unchanged.
        if (actorIndex < 0 || actorIndex >= npcs.length) {
            return;
        }
        actorMenuOpen = true;
        selectedActor = actorIndex;
        menuState = -1;
        screenState = 5;
        subState = 2;
        guildNames = new String[]{npcs[actorIndex].name};
        // The order of checks matters: a downed actor gets the three-entry menu whatever its kind
        // or sect.
        if (npcs[actorIndex].hp <= 0) {
            dialog.setupMenu(0, guildNames, new String[]{"\u63f4\u6551", "\u63a0\u593a", "\u97ad\u5c38"});
        } else if (npcs[actorIndex].kind == 1) {
            dialog.setupMenu(4, guildNames, new String[]{"\u0110\u1ed1i tho\u1ea1i", "\u7ed3\u4ea4", "\u6863\u6848", "Mang...", "\u8d60\u94b1", "\u8d60\u7269", "\u7985\u8ba9", "\u79bb\u961f", "\u8e22\u51fa", "Giao d\u1ecbch", "Ng\u01b0\u1eddi mua ti\u1ec1m n\u0103ng"});
        } else if (!npcs[actorIndex].sect.equals(player.sect)) {
            dialog.setupMenu(4, guildNames, new String[]{"", "\u7ed3\u4ea4", "\u67e5\u770b", "\u79c1\u804a", "\u6bd4\u6b66", "Giao d\u1ecbch", "Ng\u01b0\u1eddi mua ti\u1ec1m n\u0103ng"});
        } else {
            dialog.setupMenu(17, guildNames, new String[]{"", "\u7ed3\u4ea4", "\u67e5\u770b", "\u8d60\u94b1", "\u8d60\u7269", "\u79c1\u804a", "\u7ec4\u961f", "\u6bd4\u6b66", "Giao d\u1ecbch", "Ng\u01b0\u1eddi mua ti\u1ec1m n\u0103ng"});
        }
    }

    protected static void showHint(String hint) {
        hintText = hint;
        // The width is measured once here with smallFont, and the timer restarts for the new text.
        cachedTextWidth = GraphicsUtil.smallFont.stringWidth(hintText);
        hintTimer = 0;
        hintVisible = false;
    }

    /**
     * Restores the menu selection and scroll packed in chatTarget: bits 0-6 selection, bits 7-13 item count, bits 17-23 scroll.
     */
    static void applyKeyState() {
        // Example: chatTarget = 3 | (5 << 7) | (2 << 17) gives lo 3, hi 5, mid 2. With five
        // entries that means selection 3 and scroll 2; with any other count, selection 2 and
        // scroll 1. Bits 14-16 are ignored.
        int lo = chatTarget & 0x7F;
        int hi = (chatTarget >> 7) & 0x7F;
        int mid = (chatTarget >> 17) & 0x7F;
        // A zero count or a non-positive selection leaves the menu untouched.
        if (hi == 0 || lo <= 0) {
            return;
        }
        int width = dialog.getCount(2);
        if (hi == width) {
            MenuPanel.selection[2] = lo;
            dialog.setScroll(mid, 0);
        } else {
            MenuPanel.selection[2] = lo - 1;
            dialog.setScroll(mid - 1, 0);
        }
        // An out-of-range result falls back to the first entry and no scroll.
        if (MenuPanel.selection[2] >= width || MenuPanel.selection[2] < 0) {
            MenuPanel.selection[2] = 0;
            dialog.setScroll(0, 0);
        }
    }

    /**
     * Set avatar for an actor slot. Uses the cached image if available, then the resource cache, otherwise loads from classpath. Clears the sprite image if none is found.
     */
    static void setActorAvatar(int index, String roleId) {
        Object image = null;
        if (npcs[index].sprite == null) {
            return;
        }
        // parseInt throws NumberFormatException for a non-numeric roleId. An unchanged role keeps
        // its current image.
        if (npcs[index].roleId == Integer.parseInt(roleId)) {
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
            npcs[index].sprite.setImage((Image) image);
            npcs[index].spriteReady = true;
        } else {
            npcs[index].sprite.image = null;
            npcs[index].spriteReady = false;
        }
        image = null;
    }

    /**
     * Maps a pressed key to an action-bar slot. Key 8 is the basic attack (slot 10); some slots are skipped while autoFightEnabledFlag is set.
     *
     * @param key pressed key ID
     */
    private static final void handleSkillKey(int key) {
        if (key == 8) {
            performSkill(10, false);
        } else if (key == 1) {
            performSkill(0, false);
        } else if (key == 2) {
            // Keys 2, 4, 5, 6 and 56 act only while autoFightEnabledFlag is clear and slot 1's
            // last-use field is nonzero. With the flag set, key 5 becomes the basic attack.
            if (!autoFightEnabledFlag && skillSlots[1][3] != 0) {
                performSkill(1, false);
            }
        } else if (key == 3) {
            performSkill(2, false);
        } else if (key == 4) {
            if (!autoFightEnabledFlag && skillSlots[1][3] != 0) {
                performSkill(3, false);
            }
        } else if (key == 5) {
            if (!autoFightEnabledFlag) {
                if (skillSlots[1][3] != 0) {
                    performSkill(4, false);
                }
            } else {
                performSkill(10, false);
            }
        } else if (key == 6) {
            if (!autoFightEnabledFlag && skillSlots[1][3] != 0) {
                performSkill(5, false);
            }
        } else if (key == 7) {
            performSkill(6, false);
        } else if (key == 56) {
            if (!autoFightEnabledFlag && skillSlots[1][3] != 0) {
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
     * @param key slot index (10 for the basic attack)
     * @param repeated true when the pending basic attack is repeated (not read here)
     */
    private static void performSkill(int key, boolean repeated) {
        // Using any other slot ends the repeating basic attack.
        if (attackPending && key != 10) {
            attackPending = false;
        }
        if (player.state3 == 4) {
            return;
        }
        // skillSlots has only 10 rows, so this branch must return before any skillSlots[key]
        // access.
        if (key == 10) {
            // Wrap-safe gap check. It refuses only when the gap since the last use is under
            // attackCooldown. Example with a cooldown of 1000: last use 4000, now 4600 gives a gap
            // of 600, so the attack is refused. If currentValue lies ahead of frameTime without
            // wrapping, for example last use 500 and now 0, the added Integer.MAX_VALUE makes the
            // sum large and the attack goes through. If frameTime has wrapped just past
            // Integer.MAX_VALUE, the int subtraction still yields the real small gap and keeps
            // blocking.
            if (MainCanvas.frameTime - currentValue < attackCooldown && (MainCanvas.frameTime >= currentValue || MainCanvas.frameTime - currentValue + Integer.MAX_VALUE < attackCooldown)) {
                ignoreInput = false;
                return;
            }
            boolean hit = findTarget(Fighter.hitRange, false);
            if (hit) {
                player.attacking = true;
                attackPending = true;
                ignoreInput = true;
                player.skillSprite.setAction(0);
                MainCanvas.settingsScreen.playSound("/hint.wav");
                currentValue = MainCanvas.frameTime;
                sendCommand("attack", player.skillName, getSelectedLabel(), null, null, null, false);
                boolean behind = autoFightEnabled && player.posX > getSelectedId();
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
        if (skillSlots[key][2] == 0) {
            if (MainCanvas.frameTime - currentValue < attackCooldown && (MainCanvas.frameTime >= currentValue || MainCanvas.frameTime - currentValue + Integer.MAX_VALUE < attackCooldown)) {
                ignoreInput = false;
                return;
            }
            player.attacking = true;
            // Template ID 0 marks an empty slot.
            if (skillSlots[key][1] == 0) {
                player.attacking = false;
                player.hitFlag = false;
                return;
            }
            // Ready when the stored time is the value 2, when at least skillCooldownMs[id] has
            // passed, or when the stored time is ahead of frameTime by more than Integer.MAX_VALUE
            // minus the cooldown. The skill ID indexes skillCooldownMs (11 entries), skillReady,
            // skillManaCost, skillFlags and skillDamage (10 or 11 entries), so IDs above 9 throw.
            boolean cooldownReady = skillSlots[key][3] == 2 || MainCanvas.frameTime - skillSlots[key][3] >= skillCooldownMs[skillSlots[key][1]] || MainCanvas.frameTime < skillSlots[key][3] && skillSlots[key][3] - MainCanvas.frameTime > Integer.MAX_VALUE - skillCooldownMs[skillSlots[key][1]];
            if (!cooldownReady || !skillReady[skillSlots[key][1]]) {
                return;
            }
            byte skillId = (byte) skillSlots[key][1];
            if (Fighter.frame2 < skillManaCost[skillId]) {
                showHint("MP kh\u00f4ng \u0111\u1ea7y \u0111\u1ee7");
                return;
            }
            // Skills with flag bit 0 clear are cast without looking for a target
            boolean noTarget = (skillFlags[skillId] & 1) == 0;
            if (noTarget) {
                pendingSkillOwner = String.valueOf(player.skillName);
                counter = key;
                player.pendingDamage = (short) (player.posX - boundLeft);
                player.pendingHeal = (short) (player.posY - 20 - boundTop);
                player.chantDuration = skillDamage[skillSlots[key][1]];
                player.chanting = true;
                player.chantFrames = 0;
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
            pendingSkillOwner = getSelectedLabel();
            counter = key;
            player.chantDuration = skillDamage[skillSlots[key][1]];
            player.chanting = true;
            player.chantFrames = 0;
            if (Fighter.flipped) {
                player.sprite.setAction(10);
                return;
            } else {
                player.sprite.setAction(8);
                return;
            }
        }
        if (skillSlots[key][2] == 1) {
            // Attacks and items both write currentValue, so each one delays the other. Example: an
            // attack at 4000 keeps items refused until frameTime reaches 5000 with the default
            // altMax.
            if (MainCanvas.frameTime - currentValue < altMax) {
                ignoreInput = false;
                return;
            }
            String itemBase = String.valueOf(skillSlots[key][1]);
            // The item must be in bagTables[0] and have a cooldownTable entry. The entry must be a
            // decimal string, or parseInt throws NumberFormatException.
            if (bagTables[0].containsKey(itemBase) && cooldownTable.containsKey(itemBase)) {
                int itemCooldownMs = Integer.parseInt((String) cooldownTable.get(itemBase));
                boolean itemReady = MainCanvas.frameTime - skillSlots[key][3] >= itemCooldownMs || MainCanvas.frameTime < skillSlots[key][3] && skillSlots[key][3] - MainCanvas.frameTime > Integer.MAX_VALUE - itemCooldownMs;
                if (!itemReady) {
                    return;
                }
                sendCommand("use", player.skillName, String.valueOf(skillSlots[key][1]), player.skillName, String.valueOf(player.posX), String.valueOf(player.posY), true);
                skillSlots[key][3] = MainCanvas.frameTime;
                // Item use also moves currentValue, so the next attack or skill waits
                // attackCooldown from this moment.
                currentValue = skillSlots[key][3];
                // Items of the same kind share the cooldown
                int scan2 = 0;
                // Every other item slot holding the same template ID gets this timestamp, so all
                // of them show the same remaining cooldown. The scan covers slots 0 to 8.
                while (scan2 < 9) {
                    if (scan2 != key && skillSlots[scan2][2] == 1 && itemBase.equals(String.valueOf(skillSlots[scan2][1]))) {
                        skillSlots[scan2][3] = skillSlots[key][3];
                    }
                    scan2 = scan2 + 1;
                }
                return;
            }
        }
    }
}
