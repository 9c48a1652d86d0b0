package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

import fenmeRio.FenmeRio;

/**
 * Shared game state and the per-frame input state machine for menus, dialogs,
 * shops, mail, swaps and battle targeting.
 */
public final class BattleController {
    static Vector objectQueue = new Vector();
    static int viewWidth = 240;
    static int viewHeight = 295;
    static boolean viewChanged;
    static Hashtable smallCache = new Hashtable(6);
    static short sceneCode;
    static boolean optionEnabled = true;
    static Vector eventQueue = new Vector();
    static Vector effectQueue = new Vector(8);
    static String[] menuLabels;
    static String[] menuCommands;
    static boolean menuVisible;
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
    static short fontSize = 1;
    static short stepSize = 10;
    static String inputText = "";
    static short mapId;
    static int gridWidth = 10;
    static int gridHeight = 10;
    static int scrollOffset;
    /**
     * Indexed by key digit 0..8. See the target handling in state 1.
     */
    static byte[] keyCodeMap = new byte[9];
    static Image backgroundImage = null;
    static byte battleResult;
    static boolean isConfirming;
    static boolean facingRight;
    static String activeTitle;
    static boolean attackPending;
    static Combatant currentCombatant;
    static int[][] slotRects = new int[10][4];
    static short[] slotIds = new short[10];
    static String[] boundSkillNames = new String[10];
    static byte[] slotTypes = new byte[10];
    static byte[] slotStates = new byte[10];
    static byte menuState = -1;
    static Hashtable[] bagTables;
    static Hashtable itemNames;
    static Hashtable itemDescriptions;
    static NodeList cameraState = new NodeList();
    static Hashtable itemCache = new Hashtable();
    static int sequenceNo;
    static boolean isRepairing;
    static Hashtable iconCache = new Hashtable(8);
    static Hashtable taskHelpCache = new Hashtable(10);
    static String[] nearbyLabels = new String[10];
    static String[] nearbyKeys = new String[10];
    static boolean flagOverlay;
    static String[] errorMessage;
    static boolean isDirty;
    static boolean showHelp = true;
    static Image panelImage = null;
    static Image iconImage = null;
    static Image overlayImage = null;
    static short[] doorTargets;
    static int inputType;
    static int lastActionTime;
    static boolean isWaiting;
    static int selectedNpcIndex = -1;
    public static boolean needsRefresh = true;
    static int waitTicks;
    static boolean flagS;
    static String[] swapItems;
    static int blinkTick;
    public static byte screenState;
    static byte prevMode;
    static byte subState = 0;
    static Actor player;
    static byte actionStep = 0;
    static Actor[] npcs;
    static Monster[] monsters;
    static Npc[] npcs2;
    static boolean actorMenuOpen;
    static String[] messageTitles;
    static String[] choiceLabels;
    static String[] choiceCommands;
    static String[] messageQueue;
    static byte currentLine = -1;
    static boolean hasChoices;
    static boolean messagesShowing;
    static byte pendingMessageCount;
    static MenuPanel dialog;
    static boolean cancelled;
    /**
     * Holds a cursor row in dialogs, but packed 4-bit event options while screen 18 runs.
     */
    static int cursorX;
    static int counter;
    static byte cycleA = 0;
    static String selectedName;
    static InputBox inputBox;
    static int targetX;
    static int targetY;
    static int targetRange;
    static boolean hasPendingTask;
    static String petSuffix;
    static String selectedTarget;
    static boolean hasExtraPanel;
    static boolean hasSubPanel;
    static Hashtable regionTable = new Hashtable();
    static Hashtable roomMap = new Hashtable();
    static String currentRoomId = new String();
    static String[] roomMembers;
    static String[] roomInfo = null;
    static String roomLabel = null;
    static boolean isCycling;
    static boolean cycleDone;
    static int cycleStepA = 0;
    static int cycleStepB = 0;

    /**
     * Runs once per frame. It advances the shake offsets and panel effects, lets a pending error
     * message swallow the frame, then dispatches on screenState. blinkTick is advanced last. The
     * dispatch can change screenState, so one frame never runs two states' handlers.
     */
    static final void updateState() {
        // Step the cycle offsets through their fixed sequence until back at rest
        if (isCycling) {
            // Shake sequence for (cycleStepA, cycleStepB): (0,0) → (2,2) → (0,2) → (2,-2) → (-2,0)
            // → (2,0) → (-2,-2) → (-2,2) → (0,-2) → (0,0). That is nine moves back to rest.
            // cycleDone is set only when leaving (0,0). A pair outside this list is left
            // unchanged.
            if (cycleStepA == 0 && cycleStepB == 0) {
                cycleStepB = 2;
                cycleStepA = 2;
                cycleDone = true;
            } else if (cycleStepA == 2 && cycleStepB == 2) {
                cycleStepA = 0;
            } else if (cycleStepA == 0 && cycleStepB == 2) {
                cycleStepA = 2;
                cycleStepB = -2;
            } else if (cycleStepA == 2 && cycleStepB == -2) {
                cycleStepA = -2;
                cycleStepB = 0;
            } else if (cycleStepA == -2 && cycleStepB == 0) {
                cycleStepA = 2;
                cycleStepB = 0;
            } else if (cycleStepA == 2 && cycleStepB == 0) {
                cycleStepA = -2;
                cycleStepB = -2;
            } else if (cycleStepA == -2 && cycleStepB == -2) {
                cycleStepA = -2;
                cycleStepB = 2;
            } else if (cycleStepA == -2 && cycleStepB == 2) {
                cycleStepA = 0;
                cycleStepB = -2;
            } else if (cycleStepA == 0 && cycleStepB == -2) {
                cycleStepA = 0;
                cycleStepB = 0;
            }
        }
        if (hasSubPanel) {
            updateUpgradeEffect();
        }
        if (hasExtraPanel) {
            updateSaEffect();
        }
        // Display error message
        if (flagOverlay && screenState != 2) {
            // A key press or a timeout clears the blocking message
            if (MainCanvas.isKeyPressed(-7) || MainCanvas.isKeyPressed(8) || MainCanvas.isKeyPressed(-6)
                    || MainCanvas.isKeyPressed(53) || blinkTick > 50) {
                flagOverlay = false;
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
                // 48 is the MIDP key code of the '0' key.
                if (MainCanvas.isKeyPressed(48)) {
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
                isDirty = false;
                if (updateInteractions()) {
                    int keyCode = MainCanvas.getPressedDigit();
                    // A 0 from getPressedDigit outside target selection closes the actor menu,
                    // compact mode and the chat list. The key is still passed on below.
                    if (keyCode == 0 && !isConfirming) {
                        counter = 0;
                        actorMenuOpen = false;
                        MenuPanel.compactMode = false;
                        showChatList(false);
                    }
                    // Death is checked before collision flags and key handling, so a dead player's
                    // keys are ignored this frame.
                    if (player.hp <= 0) {
                        showDeathMessage();
                        return;
                    }
                    updateCollisionFlags();
                    // Key -7 either cancels target selection or, when facingRight is set, sends
                    // "locked" with "0" and clears it. It does nothing when neither is set.
                    if (keyCode == -7) {
                        if (isConfirming) {
                            isConfirming = false;
                            resetSlots(true);
                        } else if (facingRight) {
                            sendCommand("locked", player.skillName, "0", null, null, null, false);
                            facingRight = false;
                            resetSlots(true);
                        }
                    } else if (keyCode == -6) {
                        showMainMenu(false);
                    } else if (keyCode != 8) {
                        if (keyCode == 10) {
                            // Toggles cycleA between 0 and 1. The mask keeps it from going past 1.
                            cycleA = (byte) (++cycleA & 1);
                        } else if (keyCode == 11 && player.state3 != 4) {
                            assignSlotOrder();
                        }
                    }
                    if (isConfirming) {
                        if (player.state3 != 4 && (keyCode >= 0 && keyCode < 8 || keyCode == 56)) {
                            // The 8 key arrives as 56
                            if (keyCode == 56) {
                                keyCode = 8;
                            }
                            // Key 0 while choosing a target leaves target selection and resets the
                            // slots. facingRight is still set to true.
                            if (keyCode == 0) {
                                isConfirming = false;
                                resetSlots(true);
                                facingRight = true;
                                break;
                            }
                            // keyCodeMap holds one entry per key 0..8, which is why 56 must be
                            // folded to 8 first. An entry of 0 means no target on that key. 1..99
                            // is an actor index plus one, and 100 and up is a monster index plus
                            // 100.
                            byte slot = keyCodeMap[keyCode];
                            if (slot > 0) {
                                battleResult = slot;
                                isConfirming = false;
                                resetSlots(false);
                                // Values above 99 select a monster, the rest an actor
                                if (battleResult > 99) {
                                    // battleResult is a byte, so monster targets run from 100 to
                                    // 127, covering monsters[0] to monsters[27]. Actor targets
                                    // start at npcs[0] for value 1.
                                    monsters[battleResult - 100].level = 0;
                                    monsters[battleResult - 100].active = 1;
                                    player.active = 1;
                                    facingRight = true;
                                    currentCombatant = monsters[battleResult - 100];
                                    break;
                                }
                                activeTitle = npcs[battleResult - 1].name;
                                npcs[battleResult - 1].effectId = 0;
                                npcs[battleResult - 1].active = 1;
                                player.active = 1;
                                facingRight = true;
                                currentCombatant = npcs[battleResult - 1];
                            }
                        }
                        break;
                    }
                    handleSkillKey(keyCode);
                }
                break;
            case 2:
                if (flagS) {
                    // flagS defers entering the game by one frame after scene 7 resets the dialog.
                    // lastActionTime is restarted there so the idle logout below starts fresh.
                    setGameState(1);
                    flagS = false;
                    lastActionTime = MainCanvas.frameTime;
                    attackPending = false;
                } else if (MainCanvas.sceneId == 7) {
                    flagS = true;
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
                // flagS has just been set.
                if (!flagS && MainCanvas.frameTime - lastActionTime > 90000) {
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
                    if (MenuPanel.dirty) {
                        startGame(true);
                        break;
                    }
                    if (MenuPanel.refreshNeeded) {
                        // subState 24 goes back to the game without handling the menu action.
                        // subState 11 goes back to the game and then still handles it.
                        if (subState == 24) {
                            startGame(true);
                            break;
                        }
                        if (subState == 11) {
                            startGame(true);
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
                    if (MenuPanel.refreshNeeded) {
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
                                    flagOverlay = true;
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
                                sendCommand("repair ", player.skillName, "0", String.valueOf(sequenceNo), null, null,
                                        true);
                                isRepairing = false;
                                break;
                            }
                            String url = dialog.getSubLabel();
                            if (url != null && !url.equals("-1")) {
                                // The chosen entry's index is stored as the npc's flag. The menu
                                // can open only when that entry's missionFlags value is 0.
                                npcs2[currentLine].flag = (byte) MenuPanel.selection[2];
                                String label = dialog.getLabel(2);
                                // Skip the leading digits of the label
                                int styleStartIdx = 0;
                                int sLen = label.length();
                                for (int idx = 0; idx < sLen; idx++) {
                                    char c = label.charAt(idx);
                                    if (c < '0' || c > '9') {
                                        styleStartIdx = idx;
                                        break;
                                    }
                                }
                                petSuffix = label.substring(styleStartIdx);
                                if (npcs2[currentLine].missionFlags[MenuPanel.selection[2]] == 0) {
                                    dialog.canOpenMenu = true;
                                } else {
                                    dialog.canOpenMenu = false;
                                }
                                // While a task completion is pending, picking an entry only
                                // updates the state above and sends nothing.
                                if (!hasPendingTask) {
                                    beginWait();
                                    selectedTarget = dialog.getSubLabel();
                                    sendCommand("talk", player.skillName, String.valueOf(npcs2[currentLine].cooldown),
                                            selectedTarget, null, null, true);
                                }
                                break;
                            }
                            startGame(true);
                            break;
                        }
                        inputType = 5;
                        screenState = 8;
                        break;
                    }
                    if (MenuPanel.dirty) {
                        if (isRepairing) {
                            isRepairing = false;
                            return;
                        }
                        startGame(true);
                    }
                    break;
                }
            case 5:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    if (MenuPanel.refreshNeeded) {
                        handleCommand(dialog.getLabelBase(1));
                        // handleCommand may start a wait or move to another screen. The game is
                        // resumed only when it did neither.
                        if (!isWaiting && screenState == 5) {
                            startGame(true);
                        }
                        break;
                    }
                    if (MenuPanel.dirty) {
                        startGame(true);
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
                    if (MenuPanel.dirty) {
                        startGame(true);
                        break;
                    }
                    if (MenuPanel.refreshNeeded) {
                        // Row 0 sends "dead", and any other row sends "relive" with "2". Both wait
                        // for the server.
                        if (dialog.getCursor(2) == 0) {
                            beginWait();
                            sendCommand("dead", player.skillName, null, null, null, null, false);
                        } else {
                            beginWait();
                            sendCommand("relive", player.skillName, "2", null, null, null, false);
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
                                    lines = GraphicsUtil.split(messageQueue[length - pendingMessageCount], '*');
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
                            } else if (currentLine >= 0 && npcs2[currentLine].dialogLines != null) {
                                hasText = true;
                                dialog.setTips(npcs2[currentLine].dialogLines);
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
                                dialog.setChoices(choiceLabels, choiceCommands);
                            }
                            // Nothing to show and no choices ends the dialog at once.
                            if (!hasChoices && !hasText) {
                                startGame(false);
                            }
                            break;
                        }
                    case 2:
                        {
                            if (needsRefresh) {
                                dialog.handleInput();
                                isWaiting = false;
                            }
                            if (MenuPanel.refreshNeeded) {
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
                                        dialog.setChoices(choiceLabels, choiceCommands);
                                        break;
                                    }
                                    if (cancelled) {
                                        beginWait();
                                        break;
                                    }
                                    startGame(false);
                                    break;
                                }
                                subState = 1;
                                break;
                            }
                            if (!MenuPanel.dirty && !MainCanvas.isKeyPressed(-7)) {
                                break;
                            }
                            startGame(false);
                            break;
                        }
                    case 3:
                        if (needsRefresh) {
                            dialog.handleInput();
                            isWaiting = false;
                            if (MenuPanel.refreshNeeded) {
                                cursorX = dialog.getCursor(2);
                                hasChoices = false;
                                if (dialog.getSubLabel().equals("no_show")) {
                                    startGame(true);
                                } else if (dialog.getLabelBase(2).startsWith("Tr\u01b0\u1edbc")) {
                                    sendCommand("page_up", player.skillName, null, null, null, null, true);
                                } else if (dialog.getLabelBase(2).startsWith("Ti\u1ebfp theo...")) {
                                    sendCommand("page_down", player.skillName, null, null, null, null, true);
                                } else if (cancelled && !dialog.getSubLabel().equals("none")) {
                                    beginWait();
                                    sendCommand("talk", player.skillName, "0", choiceCommands[cursorX], null, null, true);
                                } else {
                                    // "nc_" choices are sent and the method returns without
                                    // resetting the dialog, so it stays open while the reply is
                                    // awaited.
                                    if (dialog.getSubLabel().startsWith("nc_")) {
                                        beginWait();
                                        sendCommand("talk", player.skillName, "0", choiceCommands[cursorX], null, null,
                                                true);
                                        return;
                                    }
                                    if (!dialog.getSubLabel().equals("none") && !dialog.getLabelBase(2).startsWith("*")) {
                                        if (messageTitles != null) {
                                            selectedName = messageTitles[0];
                                        }
                                        String npcId;
                                        if (currentLine == -1) {
                                            npcId = "0";
                                        } else {
                                            npcId = String.valueOf(npcs2[currentLine].cooldown);
                                        }
                                        // npcId and the command are read before startGame(true).
                                        // screenState is set to 126 after it, so the wait state
                                        // replaces whatever startGame chose.
                                        String command = choiceCommands[cursorX];
                                        startGame(true);
                                        screenState = 126;
                                        beginWait();
                                        sendCommand("talk", player.skillName, npcId, command, null, null, true);
                                    } else {
                                        startGame(true);
                                    }
                                }
                            } else if (MenuPanel.dirty) {
                                hasChoices = false;
                                if (cancelled) {
                                    // Backing out of a swap dialog tells the server the swap is
                                    // cancelled. cancelled is cleared only after startGame(true)
                                    // has run.
                                    sendCommand("talk", player.skillName, "0", "swap", player.skillName, "cancel", false);
                                    startGame(true);
                                    cancelled = false;
                                } else {
                                    startGame(false);
                                }
                            }
                        }
                        break;
                    default:
                        startGame(true);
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
                        inputBox.buffer.append(1);
                        inputBox.text = "1";
                    } else if (inputType == 12) {
                        inputBox = new InputBox("Ph\u1ee5 l\u1ee5c ph\u00ed", 2);
                    } else if (inputType == 13) {
                        inputBox = new InputBox("Xin vui l\u00f2ng nh\u1eadp s\u1ed1 ti\u1ec1n cho", 2);
                    } else {
                        inputBox = new InputBox("\u6570\u91cf", 2);
                    }
                }
                inputBox.update();
                if (inputBox.confirmed) {
                    inputBox.confirmed = false;
                    switch (inputType) {
                        case 0:
                            sendCommand("value", player.skillName, dialog.getSubLabel(), inputBox.text, null, null, false);
                            menuState = 16;
                            refreshMenu();
                            break;
                        case 1:
                            // Amounts must be non-empty text other than "0" that parses as a
                            // positive number. Otherwise a hint is shown and the player is sent
                            // back without sending anything.
                            if (inputBox.text != null && !inputBox.text.equals("0") && !inputBox.text.equals("")
                                    && Integer.parseInt(inputBox.text) > 0) {
                                // From the actor menu the money goes to npcs[selectedNpcIndex] and
                                // the game resumes. Otherwise it goes to selectedName and the list
                                // screen (11) stays open.
                                if (actorMenuOpen) {
                                    sendCommand("givemoney", player.skillName, npcs[selectedNpcIndex].skillName,
                                            npcs[selectedNpcIndex].name, inputBox.text, null, false);
                                    startGame(true);
                                    break;
                                }
                                sendCommand("givemoney", player.skillName, "0", selectedName, inputBox.text, null, false);
                                screenState = 11;
                                break;
                            }
                            showHint("Xin vui l\u00f2ng nh\u1eadp s\u1ed1");
                            if (actorMenuOpen) {
                                startGame(true);
                                break;
                            }
                            screenState = 11;
                            break;
                        case 2:
                            if (inputBox.text != null && !inputBox.text.equals("0") && !inputBox.text.equals("")
                                    && Integer.parseInt(inputBox.text) > 0) {
                                if (actorMenuOpen) {
                                    sendCommand("give", player.skillName, dialog.getSubLabel(), npcs[selectedNpcIndex].name,
                                            inputBox.text, null, false);
                                } else {
                                    sendCommand("give", player.skillName, dialog.getSubLabel(), selectedName, inputBox.text,
                                            null, false);
                                }
                                screenState = 12;
                                break;
                            }
                            showHint("Xin vui l\u00f2ng nh\u1eadp s\u1ed1");
                            screenState = 12;
                            break;
                        case 3:
                            if (inputBox.text != null && !inputBox.text.equals("0") && !inputBox.text.equals("")
                                    && Integer.parseInt(inputBox.text) > 0) {
                                beginWait();
                                sendCommand("talk", player.skillName, String.valueOf(npcs2[currentLine].cooldown), "buy",
                                        dialog.getLabel(0), inputBox.text, false);
                                screenState = 11;
                                break;
                            }
                            showHint("Xin vui l\u00f2ng nh\u1eadp s\u1ed1 l\u01b0\u1ee3ng mua");
                            screenState = 11;
                            break;
                        case 4:
                            // For a swap, the typed amount goes into slot 0 of swapItems. Item ids
                            // fill slots 1 and up.
                            swapItems[0] = inputBox.text;
                            screenState = 12;
                            break;
                        case 5:
                            sendCommand("talk", player.skillName, String.valueOf(npcs2[currentLine].cooldown),
                                    dialog.getSubLabel(), inputBox.text, null, false);
                            screenState = 4;
                            break;
                        case 6:
                            // Only type 6 reads secondText, which must not be more than
                            // lookupShortcut(..., 0). On failure screenState stays 8, so a new
                            // empty box appears next frame. text and secondText are sent joined by
                            // one space.
                            if (Integer.parseInt(inputBox.secondText) <= lookupShortcut(dialog.getSubLabel(), 0)) {
                                screenState = 11;
                                beginWait();
                                sendCommand("sell", player.skillName, dialog.getSubLabel(), "3",
                                        String.valueOf(npcs2[currentLine].cooldown),
                                        new StringBuffer().append(inputBox.text).append(" ").append(inputBox.secondText)
                                                .toString(),
                                        true);
                                break;
                            }
                            showHint("Kh\u00f4ng qu\u00e1 nhi\u1ec1u");
                            break;
                        case 7:
                            if (inputBox.text != null && !inputBox.text.equals("0") && !inputBox.text.equals("")
                                    && Integer.parseInt(inputBox.text) > 0) {
                                screenState = 11;
                                beginWait();
                                sendCommand("sell", player.skillName, dialog.getSubLabel(), "0",
                                        String.valueOf(npcs2[currentLine].cooldown), inputBox.text, true);
                                break;
                            }
                            showHint("Xin vui l\u00f2ng nh\u1eadp s\u1ed1");
                            screenState = 11;
                            break;
                        case 8:
                        case 10:
                            beginWait();
                            sendCommand("shop", player.skillName, String.valueOf(cursorX), "buy", dialog.getSubLabel(),
                                    inputBox.text, false);
                            screenState = 11;
                            break;
                        case 9:
                            sendCommand("lookValue", player.skillName, "0", inputBox.text, null, null, false);
                            screenState = 3;
                            subState = 2;
                            break;
                        case 11:
                            {
                                // Decompose needs a positive amount no larger than what
                                // lookupShortcut reports for the selected entry.
                                int available = lookupShortcut(dialog.getSubLabel(), dialog.getCursor(0));
                                int amount = Integer.parseInt(inputBox.text);
                                if (amount > 0 && available >= amount) {
                                    beginWait();
                                    sendCommand("decompose", player.skillName, dialog.getSubLabel(), inputBox.text, null,
                                            null, true);
                                } else {
                                    showHint("B\u1ea5t h\u1ee3p ph\u00e1p s\u1ed1 kh\u00f4ng decomposable");
                                }
                                screenState = 11;
                                break;
                            }
                        case 12:
                            {
                                // A positive amount marks the mail as focused and stores the
                                // amount in width. 0 or less clears both. A focused mail later
                                // needs at least width silver to extract.
                                int amount = Integer.parseInt(inputBox.text);
                                if (amount > 0) {
                                    MenuPanel.currentMail.focused = true;
                                    MenuPanel.currentMail.width = amount;
                                } else {
                                    MenuPanel.currentMail.focused = false;
                                    MenuPanel.currentMail.width = 0;
                                }
                                screenState = 28;
                                break;
                            }
                        case 13:
                            {
                                // A positive amount makes this a coin attachment: enabled, height
                                // 0, and the amount in slot. A non-positive amount leaves the mail
                                // as it was.
                                int amount = Integer.parseInt(inputBox.text);
                                if (amount > 0) {
                                    MenuPanel.currentMail.enabled = true;
                                    MenuPanel.currentMail.focused = false;
                                    MenuPanel.currentMail.height = 0;
                                    MenuPanel.currentMail.slot = amount;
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
                if (inputBox.aborted) {
                    inputBox.aborted = false;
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
                                startGame(false);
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
                    if (!MenuPanel.dirty && !MenuPanel.refreshNeeded) {
                        break;
                    }
                    startGame(true);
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
                        applyKeyState();
                    }
                    if (subState == 1 && MenuPanel.dirty) {
                        startGame(true);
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
                            if (MainCanvas.isKeyPressed(48)) {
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
                                counter = 0;
                                GameMessageHandler.chatChannel = (byte) dialog.getCursor(0);
                                showChatList(true);
                            }
                        } else if (menuState == 16 && dialog.mode == 2) {
                            assignShortcut(false);
                        } else if (menuState == 8 && dialog.mode == 2) {
                            assignShortcut(true);
                        }
                    }
                    if (MenuPanel.dirty) {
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
                        startGame(true);
                    } else if (MenuPanel.refreshNeeded) {
                        if (menuState == 90) {
                            // Nearby list: keys are D (door), N (npc) or P (player) followed by an index
                            int index = dialog.getCursor(1);
                            if (nearbyLabels[index] != null) {
                                int targetIndex = Integer.parseInt(nearbyKeys[index].substring(1));
                                if (nearbyKeys[index].startsWith("D")) {
                                    changeRoom(doorTargets[targetIndex]);
                                } else if (nearbyKeys[index].startsWith("N")) {
                                    currentLine = (byte) targetIndex;
                                    // An npc with local dialog lines (cb) is shown directly.
                                    // Otherwise it is asked over the network using the absolute
                                    // value of its cooldown.
                                    if (npcs2[targetIndex].cb != null && npcs2[targetIndex].cb.length > 0) {
                                        loadLine((byte) targetIndex);
                                    } else {
                                        beginWait();
                                        screenState = 126;
                                        sendCommand("talk", player.skillName,
                                                String.valueOf(npcs2[targetIndex].cooldown > 0 ? npcs2[targetIndex].cooldown
                                                        : -npcs2[targetIndex].cooldown),
                                                "ask", null, null, false);
                                    }
                                } else if (nearbyKeys[index].startsWith("P")) {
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
                                dialog.coins = 0;
                            } else if (dialog.commandType != 8 && dialog.commandType != 13) {
                                if (dialog.commandType == 7) {
                                    dialog.mode = dialog.subMode;
                                } else if (dialog.commandType == 11) {
                                    dialog.mode = 0;
                                }
                            } else {
                                dialog.mode = 2;
                                dialog.coins = 0;
                            }
                        } else if (menuState == 50) {
                            // Task help is asked for once per key. After that, taskHelpCache
                            // answers it.
                            if (!taskHelpCache.containsKey(dialog.getSubLabel())) {
                                beginWait();
                                sendCommand("taskHelp", player.skillName, "1", dialog.getSubLabel(), null, null, true);
                            }
                        } else if (menuState > 1 && dialog.mode == 2) {
                            if (dialog.commandType == 19) {
                                startGame(true);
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
                    if (MenuPanel.refreshNeeded) {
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
                                                sendCommand("talk", player.skillName, "0 swap", selectedName, "ok",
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
                            startGame(true);
                        }
                        break;
                    }
                    // With cancelled set, the swap is cancelled on the server before returning to
                    // screen 10.
                    if (MenuPanel.dirty) {
                        if (cancelled) {
                            cancelSwap();
                        }
                        screenState = 10;
                        MenuPanel.dirty = false;
                    }
                    break;
                }
            case 14:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.refreshNeeded) {
                        startGame(true);
                    } else if (MenuPanel.dirty || MainCanvas.isKeyPressed(-7)) {
                        startGame(true);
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
                        MainCanvas.sendLogin(10);
                        startGame(true);
                    }
                    break;
                }
            case 16:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                        isWaiting = false;
                    }
                    if (MenuPanel.refreshNeeded) {
                        int choice = dialog.getCursor(2);
                        if (choice == 0) {
                            // Choice 0 changes to the room stored in currentLine, choice 1 resumes
                            // the game, and any other choice changes to room 1000.
                            changeRoom(currentLine);
                            break;
                        }
                        if (choice == 1) {
                            startGame(true);
                            break;
                        }
                        changeRoom(1000);
                        break;
                    }
                    if (!MenuPanel.dirty && !MainCanvas.isKeyPressed(-7)) {
                        break;
                    }
                    startGame(true);
                    break;
                }
            case 17:
                if (subState == 0) {
                    dialog.handleInput();
                    if (MenuPanel.refreshNeeded && dialog.mode == 1) {
                        FenmeRio.showForm((byte) 6, "S\u1eeda \u0111\u1ed5i C\u00f4ng \u01b0\u1edbc");
                        break;
                    }
                    if (MenuPanel.dirty) {
                        startGame(true);
                    }
                    break;
                }
                if (subState == 1) {
                    // In these confirm states -6 carries out the action, and -7 goes back to
                    // screen 11 without sending anything.
                    if (MainCanvas.isKeyPressed(-6)) {
                        screenState = 11;
                        sendCommand("rescind", player.skillName, dialog.getSubLabel(), null, null, null, true);
                        break;
                    }
                    if (MainCanvas.isKeyPressed(-7)) {
                        screenState = 11;
                    }
                    break;
                }
                if (subState == 2) {
                    // Here inputBox must already exist on entry. Screen 17 never creates it.
                    inputBox.update();
                    if (inputBox.confirmed) {
                        inputBox.confirmed = false;
                        screenState = 11;
                        sendCommand("contribute", player.skillName, "0", inputBox.text, null, null, true);
                        inputBox = null;
                        break;
                    }
                    if (inputBox.aborted) {
                        inputBox.aborted = false;
                        inputBox = null;
                        screenState = 11;
                    }
                    break;
                }
                if (subState == 3) {
                    if (MainCanvas.isKeyPressed(-6)) {
                        startGame(true);
                        sendCommand("secede", player.skillName, "0", null, null, null, true);
                        break;
                    }
                    if (MainCanvas.isKeyPressed(-7)) {
                        screenState = 11;
                    }
                    break;
                }
                if (subState == 5) {
                    if (MainCanvas.isKeyPressed(-6)) {
                        startGame(true);
                        sendCommand("expel", player.skillName, dialog.getSubLabel(), null, null, null, true);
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
                                if (keyCode == 56) {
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
                                startGame(true);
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
                    if (MenuPanel.refreshNeeded) {
                        // Completion is sent once. The chosen entry is sent one-based (selection +
                        // 1).
                        if (hasPendingTask) {
                            beginWait();
                            sendCommand("talk", player.skillName, String.valueOf(npcs2[currentLine].cooldown), "complete",
                                    selectedTarget, String.valueOf(MenuPanel.selection[2] + 1), true);
                            hasPendingTask = false;
                        }
                        break;
                    }
                    if (MenuPanel.dirty) {
                        startGame(true);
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
                        // Regions are keyed by cursor row and column count, for example "3|5".
                        // roomInfo then holds [0] the id sent to "roominfo", [1] the name, [2] the
                        // room key, and [3] and [4] the level bounds.
                        String key = new StringBuffer().append(String.valueOf(dialog.cursorRow)).append('|')
                                .append(String.valueOf(dialog.columnCount)).toString();
                        if ((roomInfo = (String[]) regionTable.get(key)) != null) {
                            roomFound = true;
                            // Label the room by how the player's level compares with its range
                            if (roomInfo != null && roomInfo.length > 3) {
                                int minLevel = Integer.parseInt(roomInfo[3]);
                                int maxLevel = Integer.parseInt(roomInfo[4]);
                                // fontSize is compared with roomInfo[3] and [4]. Example: bounds
                                // 10..20 give the first suffix for 9, the second for 10 through
                                // 20, and the third for 21. When maxLevel is 0 and fontSize is
                                // above it, the plain name is used.
                                if (fontSize < minLevel) {
                                    roomLabel = new StringBuffer().append(roomInfo[1]).append("(Nguy hi\u1ec3m)").toString();
                                } else if (fontSize <= maxLevel) {
                                    roomLabel = new StringBuffer().append(roomInfo[1]).append("(Ph\u00f9 h\u1ee3p)").toString();
                                } else if (maxLevel != 0) {
                                    roomLabel = new StringBuffer().append(roomInfo[1]).append("(Low)").toString();
                                } else {
                                    roomLabel = roomInfo[1];
                                }
                            }
                        }
                    }
                    if (MenuPanel.refreshNeeded) {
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
                                sendCommand("roominfo", player.skillName, "0", roomInfo[0], null, null, true);
                                break;
                            }
                            if (label.endsWith("Hu\u1ef7...")) {
                                dialog.mode = 0;
                            }
                        }
                        break;
                    }
                    if (MenuPanel.dirty) {
                        if (dialog.commandType == 21) {
                            // Back from the region list returns to the game. Back from its menu
                            // returns to the list. Back from a member list (22) goes back to the
                            // region list.
                            if (dialog.mode == 0) {
                                startGame(true);
                                updateChannelPlaceholder();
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
                    if (MenuPanel.refreshNeeded) {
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
                                startGame(true);
                                break;
                        }
                        break;
                    }
                    if (MenuPanel.dirty) {
                        switch (dialog.commandType) {
                            case 41:
                                dialog.setupMenu(35, null, new String[]{"1", "2", "3", "4", "5", "4", "5"});
                                break;
                            case 44:
                                dialog.setupMenu(38, null, new String[]{"1", "2", "3", "4"});
                                break;
                            default:
                                startGame(true);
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
                    if (MenuPanel.refreshNeeded) {
                        // The second option of the help menu turns help off on the server, then
                        // clears dialogPanel.
                        if (dialog.mode == 1 && MenuPanel.selection[1] == 1) {
                            sendCommand("switchHelp", player.skillName, "1", null, null, null, false);
                            showHelp = false;
                            startGame(true);
                            MenuPanel.dialogPanel.clear();
                            break;
                        }
                        // Help checks dialogPanel before nameSource, and screen 24 checks them the
                        // other way round. Each goes back to the game when both are empty.
                        if (MenuPanel.dialogPanel.size > 0) {
                            dialog.setupMenu(51, null, new String[]{"Hu\u1ef7...", "\u0110\u00f3ng l\u1ea1i"});
                            break;
                        }
                        if (MenuPanel.nameSource.size > 0) {
                            dialog.setupMenu(52, null, null);
                            break;
                        }
                        startGame(true);
                        break;
                    }
                    if (MenuPanel.dirty && dialog.mode == 1) {
                        startGame(true);
                    }
                    break;
                }
            case 24:
                {
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.refreshNeeded) {
                        if (MenuPanel.nameSource.size > 0) {
                            dialog.setupMenu(52, null, null);
                            break;
                        }
                        if (MenuPanel.dialogPanel.size > 0) {
                            dialog.setupMenu(51, null, new String[]{"Hu\u1ef7...", "\u0110\u00f3ng l\u1ea1i"});
                            break;
                        }
                        startGame(true);
                    }
                    break;
                }
            case 25:
                {
                    // Mail box
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.refreshNeeded) {
                        if (MenuPanel.dataBlock.size > 0) {
                            if (dialog.mode == 2) {
                                // Delete the selected mail
                                Node node = MenuPanel.dataBlock.head;
                                // Walks selection[0] nodes from the head, so row 0 is the head.
                                // The same walk picks the mail to read and the mail to reply to.
                                for (int k = MenuPanel.selection[0]; k > 0; k--) {
                                    node = node.next;
                                }
                                MenuItem mail = (MenuItem) node.value;
                                sendCommand("mail", player.skillName, "0 del", mail.caption, null, null, false);
                                MenuPanel.dataBlock.remove(mail);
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
                                Node node = MenuPanel.dataBlock.head;
                                for (int k = MenuPanel.selection[0]; k > 0; k--) {
                                    node = node.next;
                                }
                                MenuPanel.currentMail = (MenuItem) node.value;
                                screenState = 29;
                                dialog.setupMenu(59, null, new String[]{"\u63d0\u53d6"});
                                dialog.updateDescription(14);
                                // A mail is reported opened only the first time. selected marks it
                                // as already opened.
                                if (!MenuPanel.currentMail.selected) {
                                    sendCommand("mail", player.skillName, "0 open", MenuPanel.currentMail.caption, null,
                                            null, false);
                                    MenuPanel.currentMail.selected = true;
                                }
                                break;
                            }
                            if (MenuPanel.selection[1] == 2) {
                                // Reply to the selected mail
                                Node node = MenuPanel.dataBlock.head;
                                for (int k = MenuPanel.selection[0]; k > 0; k--) {
                                    node = node.next;
                                }
                                MenuPanel.currentMail = (MenuItem) node.value;
                                MenuPanel.replyTarget = MenuPanel.currentMail.text;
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
                    if (MenuPanel.dirty) {
                        startGame(true);
                    }
                    break;
                }
            case 26:
                {
                    // Item swap with another player
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.refreshNeeded) {
                        if (dialog.observerMode) {
                            cancelSwap();
                            startGame(true);
                            break;
                        }
                        if (dialog.mode == 1) {
                            String label = dialog.getLabel(1);
                            if (dialog.subMode == 2) {
                                if (label.endsWith("\u653e\u5165")) {
                                    // At most six records can be offered. A record whose url is
                                    // already listed is not added again.
                                    if (dialog.activePanel.size >= 6) {
                                        showHint("T\u1ed1i \u0111a l\u00e0 s\u00e1u b\u00e0i b\u00e1o kinh doanh");
                                        return;
                                    }
                                    String key = dialog.getSubLabel();
                                    boolean exists = false;
                                    for (Node node = dialog.activePanel.head; node != null; node = node.next) {
                                        if (((RecordData) node.value).url.equals(key)) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        RecordData record = new RecordData();
                                        record.url = dialog.getSubLabel();
                                        record.title = (String) itemNames.get(record.url);
                                        record.text = (String) itemDescriptions.get(record.url);
                                        // Packed as count << 16 | type << 12 | level
                                        int packed = ((Integer) bagTables[0].get(record.url)).intValue();
                                        // Example: packed 0x00031005 gives count 3, type 1 and
                                        // level 5. level has 12 bits (0..4095) and type has 4.
                                        record.count = (short) (packed >> 16 & 0xffff);
                                        record.level = (short) (packed & 0xfff);
                                        record.type = (byte) (packed >> 12 & 0xf);
                                        dialog.activePanel.add(record);
                                    }
                                    dialog.mode = 2;
                                    break;
                                }
                                if (label.endsWith("Giao d\u1ecbch")) {
                                    beginWait();
                                    sendCommand("swap", player.skillName, dialog.dialogText, "trade", null, null, true);
                                    dialog.mode = 2;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("Hu\u1ef7...")) {
                                    dialog.observerMode = true;
                                    dialog.mode = 2;
                                    break;
                                }
                                if (label.endsWith("\u8bf4\u660e")) {
                                    beginWait();
                                    sendCommand("downloadobject", player.skillName, dialog.getSubLabel(), null, null, null,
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
                                    if (dialog.activePanel.size == 1) {
                                        dialog.activePanel.clear();
                                    } else if (MenuPanel.selection[0] != 0) {
                                        // Unlink the selected node
                                        Node node = dialog.activePanel.head;
                                        Node previous = null;
                                        for (int idx = 0; idx < MenuPanel.selection[0]; idx++) {
                                            previous = node;
                                            node = node.next;
                                        }
                                        previous.next = node.next;
                                        if (node.next == null) {
                                            dialog.activePanel.tail = previous;
                                        }
                                        node.value = null;
                                        node.next = null;
                                        dialog.activePanel.size--;
                                    } else {
                                        dialog.activePanel.discard();
                                    }
                                    dialog.mode = dialog.subMode;
                                    MenuPanel.selection[0] = 0;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("\u6e05\u7a7a")) {
                                    dialog.activePanel.clear();
                                    dialog.mode = 2;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("\u9501\u5b9a")) {
                                    // The lock sends every offered url joined by '|', in list
                                    // order.
                                    StringBuffer buffer = new StringBuffer();
                                    Node node = dialog.activePanel.head;
                                    while (true) {
                                        buffer.append(((RecordData) node.value).url);
                                        node = node.next;
                                        if (node == null) {
                                            break;
                                        }
                                        buffer.append('|');
                                    }
                                    beginWait();
                                    sendCommand("swap", player.skillName, dialog.dialogText, "lock", "on", buffer.toString(),
                                            true);
                                    dialog.mode = 2;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("\u89e3\u9501")) {
                                    beginWait();
                                    sendCommand("swap", player.skillName, dialog.dialogText, "lock", "off", null, true);
                                    dialog.mode = 2;
                                    handleCommand(7, true);
                                    break;
                                }
                                if (label.endsWith("Hu\u1ef7...")) {
                                    dialog.observerMode = true;
                                    dialog.mode = 0;
                                    break;
                                }
                                if (label.endsWith("\u8bf4\u660e")) {
                                    Node node = dialog.activePanel.head;
                                    int idx = 0;
                                    while (idx < MenuPanel.selection[0]) {
                                        node = node.next;
                                        idx++;
                                    }
                                    beginWait();
                                    sendCommand("downloadobject", player.skillName, ((RecordData) node.value).url, null, null,
                                            null, true);
                                    dialog.mode = 0;
                                }
                            }
                        }
                        break;
                    }
                    if (MenuPanel.dirty) {
                        // Backing out only sets observerMode. The next confirm then cancels the
                        // swap and resumes the game.
                        dialog.observerMode = true;
                    }
                    break;
                }
            case 27:
                {
                    // Equipment repair selection
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.refreshNeeded) {
                        // Repair picks the selection[0]-th entry of cameraState. Closing empties
                        // both itemCache and cameraState.
                        Node node = cameraState.head;
                        int idx = 0;
                        while (idx < MenuPanel.selection[0]) {
                            node = node.next;
                            idx++;
                        }
                        if (node != null) {
                            beginWait();
                            sendCommand("repair", player.skillName, ((RecordData) node.value).url, null, null, null, true);
                            dialog.mode = 0;
                        }
                        break;
                    }
                    if (MenuPanel.dirty) {
                        itemCache.clear();
                        cameraState.clear();
                        isRepairing = false;
                        startGame(true);
                    }
                    break;
                }
            case 28:
                {
                    // Compose and send mail
                    if (needsRefresh) {
                        dialog.handleInput();
                    }
                    if (MenuPanel.refreshNeeded) {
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
                            // Send format: a coin attachment sends "hint coin slot" with "0". An
                            // item attachment sends "hint height slot" with width. No attachment
                            // sends "hint 0 0" with "0". The last argument is always text and icon
                            // joined by a space.
                            if (MenuPanel.currentMail.enabled) {
                                if (MenuPanel.currentMail.height == 0) {
                                    sendCommand("mail", player.skillName, "0 send",
                                            new StringBuffer().append(MenuPanel.currentMail.hint).append(" coin ")
                                                    .append(String.valueOf(MenuPanel.currentMail.slot)).toString(),
                                            "0",
                                            new StringBuffer().append(MenuPanel.currentMail.text).append(" ")
                                                    .append(MenuPanel.currentMail.icon).toString(),
                                            false);
                                } else {
                                    sendCommand("mail", player.skillName, "0 send",
                                            new StringBuffer().append(MenuPanel.currentMail.hint).append(" ")
                                                    .append(String.valueOf(MenuPanel.currentMail.height)).append(" ")
                                                    .append(String.valueOf(MenuPanel.currentMail.slot)).toString(),
                                            String.valueOf(MenuPanel.currentMail.width),
                                            new StringBuffer().append(MenuPanel.currentMail.text).append(" ")
                                                    .append(MenuPanel.currentMail.icon).toString(),
                                            false);
                                }
                            } else {
                                sendCommand("mail", player.skillName, "0 send",
                                        new StringBuffer().append(MenuPanel.currentMail.hint).append(" 0 0").toString(), "0",
                                        new StringBuffer().append(MenuPanel.currentMail.text).append(" ")
                                                .append(MenuPanel.currentMail.icon).toString(),
                                        false);
                            }
                            // After sending, the mail box is rebuilt. It shows five options when
                            // mail exists and two when the box is empty.
                            screenState = 25;
                            if (MenuPanel.dataBlock.size > 0) {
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
                            if (MenuPanel.currentMail.enabled) {
                                MenuPanel.currentMail.enabled = false;
                                MenuPanel.currentMail.height = 0;
                                MenuPanel.currentMail.focused = false;
                            }
                            dialog.mode = 0;
                            MenuPanel.selection[1] = 0;
                            break;
                        }
                        if (MenuPanel.selection[1] == 4) {
                            // A fee can be set only on an item attachment (height non-zero). A
                            // coin attachment or no attachment gets a hint.
                            if (MenuPanel.currentMail.enabled) {
                                if (MenuPanel.currentMail.height != 0) {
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
                    if (MenuPanel.dirty) {
                        screenState = 25;
                        if (MenuPanel.dataBlock.size > 0) {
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
                    if (MenuPanel.refreshNeeded) {
                        if (dialog.mode == 1 && MenuPanel.selection[1] == 0) {
                            // A paid attachment needs enough silver
                            if (MenuPanel.currentMail.focused && silver < MenuPanel.currentMail.width) {
                                showHint("C\u00f3 l\u00e0 kh\u00f4ng \u0111\u1ee7 \u0111\u1ec3 tr\u00edch xu\u1ea5t c\u00e1c ph\u1ee5 ki\u1ec7n b\u1ea1c!");
                                break;
                            }
                            dialog.mode = 0;
                            sendCommand("mail", player.skillName, "0 get", MenuPanel.currentMail.caption,
                                    (String) itemNames.get(String.valueOf(MenuPanel.currentMail.height)),
                                    new StringBuffer().append(String.valueOf(MenuPanel.currentMail.slot)).append(" ")
                                            .append(String.valueOf(MenuPanel.currentMail.width)).toString(),
                                    false);
                            break;
                        }
                        screenState = 25;
                        if (MenuPanel.dataBlock.size > 0) {
                            dialog.setupMenu(53, null,
                                    new String[]{"\u65b0\u5efa", "\u9605\u8bfb", "Tr\u1ea3 l\u1eddi", "X\u00f3a",
                                    "L\u00e0m m\u1edbi"});
                            break;
                        }
                        dialog.setupMenu(53, null, new String[]{"\u65b0\u5efa", "L\u00e0m m\u1edbi"});
                        break;
                    }
                    if (MenuPanel.dirty) {
                        screenState = 25;
                        if (MenuPanel.dataBlock.size > 0) {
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
}
