/*
 * Represents one combatant on the battle screen, either the local player (mode -126) or another
 * fighter, and loads its sprite, steers and animates it, ages its status effects and paints it.
 * The constructor picks a role id and sprite sheet. updateRole then does the per-update work in
 * order: it steers toward packedPos, calls updateEffects, handles the down pose or the chant
 * countdown and cast, moves by direction, and finally calls updateAnimation to choose the sprite
 * action. paint draws from the state those leave behind, including motionState, chanting,
 * popupFrames, hitNumberTicks and the effect lists, and calls drawEffectIcons. Much of the state
 * lives in static fields of BattleController and MainCanvas, and the static flipped and image
 * fields here are shared by every Fighter.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter extends Combatant {
    String playerId;
    /**
     * Set to 1 for the player in the constructor. After that, updateRole and updateAnimation keep
     * it in step with the sprite action.
     */
    byte motionState;
    int statusFlags = 1441810;
    /**
     * Steering target read by updateRole. Both constructor branches set it to 0, which decodes to
     * the point (0, 0) until something else stores a target.
     */
    int packedPos;
    /**
     * Set true when the skill sprite is flipped at cast time because the player faces the flipped
     * way.
     */
    boolean skillFlipped;
    boolean chantFlipped;
    /**
     * Static, so one value is shared by all instances. Player movement sets it from lastDir (3
     * gives true, 4 gives false). It selects the mirrored player actions, cast action 11 versus 9,
     * the skill sprite flip and the side the chant art is drawn on.
     */
    static boolean flipped;
    /**
     * Display level for status ids 1 to 14, read by drawEffectIcons: 1 blinks on every other tick,
     * 2 hides one tick in four, 3 is drawn steadily, and 0 draws nothing. updateEffects only ever
     * lowers a level to 2 or 1 as its timer runs down.
     */
    protected byte effectLevel2;
    protected byte effectLevel3;
    protected byte effectLevel4;
    protected byte effectLevel5;
    protected byte effectLevel6;
    protected byte effectLevel7;
    protected byte effectLevel8;
    protected byte effectLevel9;
    protected byte effectLevel10;
    protected byte effectLevel11;
    protected byte effectLevel12;
    protected byte effectLevel13;
    protected byte effectLevel14;
    protected byte effectLevel1;

    /**
     * Loaded on the first icon draw and then shared by all fighters.
     */
    static Image specialStatusImage = null;

    /**
     * Holds Byte status ids. Each id N pairs with effectTimerN and effectLevelN, so the list
     * decides which timers are aged and which icons are drawn.
     */
    Vector effects = new Vector();
    /**
     * Remaining time for status N. updateEffects subtracts MainCanvas.frameDelta from it each
     * update and clamps it to 0 when the status expires.
     */
    protected int effectTimer1;
    protected int effectTimer2;
    protected int effectTimer3;
    protected int effectTimer4;
    protected int effectTimer5;
    protected int effectTimer6;
    protected int effectTimer7;
    protected int effectTimer8;
    protected int effectTimer9;
    protected int effectTimer10;
    protected int effectTimer11;
    protected int effectTimer12;
    protected int effectTimer13;
    protected int effectTimer14;

    /**
     * Static thresholds shared by every fighter. With these values, a timer of 3000 gives level 2
     * and 1500 gives level 1, while 6000 leaves the level as it was.
     */
    static int longDuration = 5000;
    static int shortDuration = 2000;

    int skillX;
    int skillY;
    int targetIndex = -1;
    /**
     * The skill sprite must be set before a chant completes, because the cast step calls setAction
     * on it without a check.
     */
    Sprite skillSprite = null;
    static Image skillIcon = null;
    /**
     * Set when an attack or cast action reaches frame 1 in updateAnimation.
     */
    boolean hitFlag = false;
    /**
     * True only when the role image loaded. Update and paint skip all sprite work while it is
     * false.
     */
    boolean spriteReady;

    /**
     * Stays -1 for other fighters; the player branch of the constructor fills it from id or from
     * the menu role list.
     */
    int roleId = -1;
    String faction;
    String camp;
    String gender;
    byte rank;
    long idleDelay = 40L;

    static int maxMp = 10;
    static int magicDefense;

    short power;
    static short hitRange = 40;

    static int attackPower;

    byte chantTicks;

    static int defense;

    int maxHp = 1;

    static int mp;
    static int magicAttack;
    /**
     * Compared with 100 times chantTicks, so its units are chantTicks multiplied by 100.
     */
    int chantDuration;

    /**
     * Drawn as a number 24 px above the feet. Other fighters show it only when it is positive; the
     * player shows it only while BattleController.isConfirming is set.
     */
    byte targetKey;
    String label;
    /**
     * popupFrames counts down the miss and dodge popups, one step per painted frame.
     */
    byte popupFrames, teamFlag;
    boolean attacking;
    int attackTimer, followId;
    byte mountId, savedMountId;

    /**
     * type -126 builds the player and anything else builds another fighter. id is used directly
     * for other fighters, and for the player only in scene 13. Other scenes take the player's role
     * from the MenuPanel selection instead.
     */
    public Fighter(int type, int id) {
        // Starting at -1 means the player's lock marker is drawn from the first paint, and a
        // non-player shows no lock2 marker until lockState becomes 1.
        super.lockState = -1;
        mode = type;
        if (type == -126) {
            motionState = 1;
            stepSize = 8;
            // In scene 13 the player is set up from id like any other fighter, so gender stays
            // unset and the role image key is id itself.
            if (MainCanvas.sceneId == 13) {
                this.roleId = id;
                int baseId = -1;
                this.stepSize = 8;
                this.packedPos = 0;
                // Bounds are exclusive, so multiples of 100 and ids 600..1000 match no band and
                // leave faction and camp unset.
                if (id > 0 && id < 100) {
                    baseId = 1;
                    this.faction = "少林";
                    this.camp = "正派";
                } else if (id > 100 && id < 200) {
                    baseId = 101;
                    this.faction = "少林";
                    this.camp = "正派";
                } else if (id > 200 && id < 300) {
                    baseId = 201;
                    this.faction = "武当";
                    this.camp = "正派";
                } else if (id > 300 && id < 400) {
                    baseId = 301;
                    this.faction = "武当";
                    this.camp = "正派";
                } else if (id > 400 && id < 500) {
                    baseId = 401;
                    this.faction = "全真";
                    this.camp = "正派";
                } else if (id > 500 && id < 600) {
                    baseId = 501;
                    this.faction = "全真";
                    this.camp = "正派";
                } else if (id > 1000 && id < 1100) {
                    baseId = 1001;
                    this.faction = "明教";
                    this.camp = "魔教";
                } else if (id > 1100 && id < 1200) {
                    baseId = 1101;
                    this.faction = "明教";
                    this.camp = "魔教";
                } else if (id > 1200 && id < 1300) {
                    baseId = 1201;
                    this.faction = "白莲";
                    this.camp = "魔教";
                } else if (id > 1300 && id < 1400) {
                    baseId = 1301;
                    this.faction = "白莲";
                    this.camp = "魔教";
                } else if (id > 1400 && id < 1500) {
                    baseId = 1401;
                    this.faction = "逍遥";
                    this.camp = "魔教";
                } else if (id > 1500 && id < 1600) {
                    baseId = 1501;
                    this.faction = "逍遥";
                    this.camp = "魔教";
                }
            } else if (MainCanvas.sceneId != 21) {
                this.roleId = ((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).iconId;
                this.faction = ((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).faction;
                this.camp = ((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).camp;
                this.gender = ((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).gender;
            } else {
                this.roleId = ((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).iconId;
                this.faction = ((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).faction;
                this.camp = ((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).camp;
                this.gender = ((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).gender;
            }

            Image image;
            // Lookup order: the shared Sprite.imageCache keyed by the role id, then the "r" + id
            // entry of GraphicsUtil.resourceCache, then the bundled /role_base<id>.png. adjustRef
            // is called only on the resource-cache path.
            if (!Sprite.imageCache.containsKey(String.valueOf(this.roleId))) {
                if (GraphicsUtil.resourceCache.containsKey("r" + this.roleId)) {
                    image = GraphicsUtil.loadImageByMode(null, "r" + this.roleId, 1);
                    Sprite.adjustRef(String.valueOf(this.roleId), true);
                } else {
                    image = GraphicsUtil.loadImage("/role_base" + this.roleId + ".png");
                }

                // Only a loaded image is cached, as for the other fighters.
                if (image != null) {
                    Sprite.imageCache.put(String.valueOf(this.roleId), image);
                }
            } else {
                image = (Image) Sprite.imageCache.get(String.valueOf(this.roleId));
            }

            // The player's sprite is set only when an image was found. Otherwise spriteReady keeps
            // its default false and no sprite is attached.
            if (image != null) {
                this.spriteReady = true;
                this.setSprite("/role_base" + this.roleId + ".sprite", image);
            }
        } else {
            // Role ids come in bands of 100; each band maps to a faction and its camp
            int baseId = -1;
            this.stepSize = 8;
            this.packedPos = 0;
            if (id > 0 && id < 100) {
                baseId = 1;
                this.faction = "少林";
                this.camp = "正派";
            } else if (id > 100 && id < 200) {
                baseId = 101;
                this.faction = "少林";
                this.camp = "正派";
            } else if (id > 200 && id < 300) {
                baseId = 201;
                this.faction = "武当";
                this.camp = "正派";
            } else if (id > 300 && id < 400) {
                baseId = 301;
                this.faction = "武当";
                this.camp = "正派";
            } else if (id > 400 && id < 500) {
                baseId = 401;
                this.faction = "全真";
                this.camp = "正派";
            } else if (id > 500 && id < 600) {
                baseId = 501;
                this.faction = "全真";
                this.camp = "正派";
            } else if (id > 1000 && id < 1100) {
                baseId = 1001;
                this.faction = "明教";
                this.camp = "魔教";
            } else if (id > 1100 && id < 1200) {
                baseId = 1101;
                this.faction = "明教";
                this.camp = "魔教";
            } else if (id > 1200 && id < 1300) {
                baseId = 1201;
                this.faction = "白莲";
                this.camp = "魔教";
            } else if (id > 1300 && id < 1400) {
                baseId = 1301;
                this.faction = "白莲";
                this.camp = "魔教";
            } else if (id > 1400 && id < 1500) {
                baseId = 1401;
                this.faction = "逍遥";
                this.camp = "魔教";
            } else if (id > 1500 && id < 1600) {
                baseId = 1501;
                this.faction = "逍遥";
                this.camp = "魔教";
            }

            Image image;
            // Same three-step image lookup as the player branch, keyed directly by id.
            if (!Sprite.imageCache.containsKey(String.valueOf(id))) {
                if (GraphicsUtil.resourceCache.containsKey("r" + id)) {
                    image = GraphicsUtil.loadImageByMode(null, "r" + id, 1);
                    Sprite.adjustRef(String.valueOf(id), true);
                } else {
                    image = GraphicsUtil.loadImage("/role_base" + id + ".png");
                }

                if (image != null) {
                    Sprite.imageCache.put(String.valueOf(id), image);
                }
            } else {
                image = (Image) Sprite.imageCache.get(String.valueOf(id));
            }

            // Other fighters take the sprite layout of their band's first id but the image of
            // their own id. For example, id 215 loads /role_base201.sprite with the image cached
            // under "215". An id outside every band keeps baseId -1 and asks for
            // /role_base-1.sprite. setSprite runs even with a null image, and spriteReady records
            // whether one loaded.
            this.setSprite("/role_base" + baseId + ".sprite", image);
            if (image != null) {
                this.spriteReady = true;
            } else {
                this.spriteReady = false;
            }
        }

    }

    /**
     * Places the fighter at (x, y) standing idle. Direction 0 means no step is taken, and lastDir
     * 4 makes the player's next move set flipped to false.
     */
    public void reset(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.lastDir = 4;
        this.direction = 0;
        this.inCombat = false;
        this.state = 0;
    }

    /**
     * Takes the name from MainCanvas.playerName for whichever fighter it is called on. paint draws
     * that name in color.
     */
    final void setLabel(int color) {
        this.color = color;
        this.name = MainCanvas.playerName;
        // nameHalfWidth is half the name's pixel width, used to centre text and icons. A 40 px name
        // gives 20. The byte cast wraps for names wider than 255 px.
        this.nameHalfWidth = (byte) (GraphicsUtil.smallFont.stringWidth(this.name) >> 1);
    }

    final void updateRole() {
        // Only monsters that are both active and chanting keep their lockState; the rest drop to -1,
        // which hides their lock marker in paint. The loop runs to creatureCount, not to the array
        // length.
        boolean playerMode = this.mode == -126;
        if (playerMode) {
            // Only the first creatureCount entries of BattleController.monsters are visited.
            for (int index = 0; index < BattleController.creatureCount; ++index) {
                if (!BattleController.monsters[index].active || !BattleController.monsters[index].chanting) {
                    BattleController.monsters[index].lockState = -1;
                }
            }
        }

        // Non-player fighters steer toward packedPos on every update; the player does so only
        // while BattleController.following is set.
        if (!playerMode || playerMode && BattleController.following) {
            // Target position is packed as x | y << 15
            int x = this.packedPos & 32767;
            int y = this.packedPos >> 15 & 32767;
            // When isWithin reports the target close, within a 12 by 12 tolerance, stepsLeft is
            // zeroed. The direction switch below then treats that as the end of the walk, because
            // stepsLeft <= 0 resets direction to 0.
            if (!BattleController.isWithin(x, y, this.posX, this.posY, 12, 12)) {
                // The first argument to setDirectionTo is false when the two x positions lie
                // within 8 px of each other, and true otherwise. Example: target x 100 and posX 95
                // gives 100 >= 95 and 100 < 103, so false. Target x 120 with posX 95 gives true.
                if (x >= this.posX && x < this.posX + 8 || this.posX >= x && this.posX < x + 8) {
                    this.setDirectionTo(false, x, y);
                } else {
                    this.setDirectionTo(true, x, y);
                }
            } else {
                this.stepsLeft = 0;
            }
        }

        // Runs before both early returns, so status timers keep ageing during the cooldown skip
        // and the chant hold.
        this.updateEffects();
        // While the player stands idle in direction 5 and attackCooldown has not passed since
        // lastUseTime, the rest of the update is skipped. This includes the death and chant
        // handling below.
        if (playerMode && (this.sprite.getAction() == 0 || this.sprite.getAction() == 4) && MainCanvas.frameTime - BattleController.lastUseTime < BattleController.attackCooldown && this.direction == 5) {
            return;
        }

        // Animations come in facing pairs 4 apart (0/4 idle, 1/5 walk, 2/6 attack), so 3 and 7 are
        // the down poses (hp 0) for each facing. An animation already at 3 or 7 and above is left
        // alone.
        if (this.hp <= 0 && this.spriteReady) {
            if (this.sprite.getAction() < 3) {
                this.sprite.setAction(3);
            } else if (this.sprite.getAction() > 3 && this.sprite.getAction() < 7) {
                this.sprite.setAction(7);
            }

            // A downed fighter still steps its down animation each update.
            this.sprite.nextFrame();
            // Emptying the list each update while down means no status icons are drawn for a
            // downed fighter.
            BattleController.clearVector(this.effects);
            // A fighter at hp zero that is the active target releases all targeting state. The
            // targetCode slot is cleared only when it is a valid index above 0.
            if (this.name.equals(BattleController.targetName)) {
                BattleController.targetLocked = false;
                if (BattleController.targetCode > 0 && BattleController.targetCode < BattleController.keyTargets.length) {
                    BattleController.keyTargets[BattleController.targetCode] = 0;
                    BattleController.targetCode = -1;
                }

                BattleController.targetName = null;
                BattleController.player.lockState = -1;
                BattleController.attackPending = false;
                BattleController.currentCombatant = null;
            }

        } else {
            if (this.chanting && this.spriteReady) {
                // Each update adds 100 toward chantDuration, and the test uses the value before
                // the increment. With chantDuration 1500 the chant holds for 15 updates and casts
                // on the 16th. chantTicks is a byte, so it can only count up to 12700 before it
                // wraps negative.
                if (100 * this.chantTicks++ < this.chantDuration) {
                    // chantFlipped is toggled on every flip made here, so it records which way the
                    // shared chant sprite currently faces. On the first chant update the sprite is
                    // flipped only when that facing disagrees with flipped.
                    if (this.chantTicks == 1 && (flipped && !this.chantFlipped || !flipped && this.chantFlipped)) {
                        // The shared chant sprite is created here or in paint, whichever needs it
                        // first.
                        if (BattleController.chantSprite == null) {
                            BattleController.chantSprite = new Sprite("/chant.sprite", "/chant.png");
                        }

                        BattleController.chantSprite.flip();
                        this.chantFlipped = !this.chantFlipped;
                    }

                    // Returning here skips movement and updateAnimation, so the fighter's own
                    // sprite keeps its current frame for the whole chant.
                    return;
                } else {
                    // The cast action is 11 when facing flipped and 9 otherwise. The motionState
                    // switch below treats 9 and 11 like attacks, setting motionState 3.
                    if (flipped) {
                        this.sprite.setAction(11);
                    } else {
                        this.sprite.setAction(9);
                    }

                    this.chanting = false;
                    // The cast command carries this fighter's playerId, the pending target and the
                    // skill id looked up through column 1 of the castSlot row. castSlot must index
                    // a filled slot at this point.
                    BattleController.sendCommand("cast", this.playerId, BattleController.pendingSkillTarget, String.valueOf(BattleController.skillIds[BattleController.skillSlots[BattleController.castSlot][1]]), null, null, false);
                    MainCanvas.soundPlayer.playSfx("/magicHint.wav");
                    // The skill sprite's action is the slot's skill index minus one. A
                    // skillSlots[castSlot][1] of 1 selects action 0.
                    this.skillSprite.setAction(BattleController.skillSlots[BattleController.castSlot][1] - 1);
                    if (flipped) {
                        this.skillSprite.flip();
                        this.skillFlipped = true;
                    }

                    // lastUseTime is the reference time for the cooldown test at the top of
                    // updateRole, so it must be set together with the slot's time.
                    BattleController.lastUseTime = BattleController.skillSlots[BattleController.castSlot][3] = MainCanvas.frameTime;

                    // Put every slot holding the same skill on cooldown too
                    for (int slot = 0 + 8; slot >= 0; --slot) {
                        if (BattleController.skillSlots[slot][1] == BattleController.skillSlots[BattleController.castSlot][1] && BattleController.skillSlots[slot][3] != 0) {
                            BattleController.skillSlots[slot][3] = BattleController.lastUseTime;
                        }
                    }

                    // Starts the cast action on the main sprite before the motion switch runs.
                    this.sprite.nextFrame();
                }
            }

            // motionState values as used here: 1 idle, 2 walking, 3 attack or cast playing. At 4 the
            // direction switch is skipped, and 5 keeps direction changes from overwriting it.
            if (this.motionState != 4) {
                // Direction 0 derives motionState from the current action. Directions 1 to 4 walk
                // one step. Direction 5 only forces motionState 3, and only while
                // BattleController.ignoreInput is set.
                switch (this.direction) {
                    case 0:
                        if (this.spriteReady && this.sprite != null) {
                            int animState = this.sprite.getAction();
                            // Actions 2, 6, 9 and 11 count as attack or cast playing. For example,
                            // action 6 sets motionState 3. Walk actions 1 and 5 give 2, and
                            // anything else gives 1, unless motionState is 5.
                            if (animState == 2 || animState == 6 || animState == 9 || animState == 11) {
                                this.motionState = 3;
                            } else if (this.motionState != 5) {
                                if (animState == 5 || animState == 1) {
                                    this.motionState = 2;
                                } else {
                                    this.motionState = 1;
                                }
                            }
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if (this.motionState != 5) {
                            this.motionState = 2;
                            // Running out of steps switches to idle, but the step calls below
                            // still run in this same update.
                            if (this.stepsLeft <= 0) {
                                this.direction = 0;
                                this.motionState = 1;
                            }

                            if (this.mode == -126) {
                                if (this.lastDir == 3) {
                                    flipped = true;
                                } else if (this.lastDir == 4) {
                                    flipped = false;
                                }

                                // A failed step with stepsLeft -1 means the player is blocked.
                                // Facing 1 scrolls boundTop up by 2, floored at 0 (5 becomes 3, 1
                                // becomes 0), and returns. Facings 2, 3 and 4 turn to 3, 2 and 1
                                // respectively and try one step that way.
                                if (!this.step() && this.stepsLeft == -1) {
                                    if (this.lastDir == 1) {
                                        if (BattleController.boundTop > 2) {
                                            BattleController.boundTop -= 2;
                                        } else {
                                            BattleController.boundTop = 0;
                                        }

                                        return;
                                    }

                                    if (this.lastDir == 2) {
                                        this.direction = 3;
                                        this.lastDir = 3;
                                        this.step();
                                    } else if (this.lastDir == 3) {
                                        this.direction = 2;
                                        this.lastDir = 2;
                                        this.step();
                                    } else if (this.lastDir == 4) {
                                        this.direction = 1;
                                        this.lastDir = 1;
                                        this.step();
                                    }
                                }

                                // Checked again because the turn above may have changed lastDir.
                                if (this.lastDir == 3) {
                                    flipped = true;
                                    break;
                                }

                                if (this.lastDir == 4) {
                                    flipped = false;
                                }
                            } else {
                                // Other fighters simply step, with no handling for a blocked move.
                                this.step();
                            }
                        }
                        break;
                    case 5:
                        if (BattleController.ignoreInput) {
                            this.motionState = 3;
                        }
                        break;
                    default:
                        break;
                }
            }

            if (this.spriteReady && this.sprite != null) {
                this.updateAnimation();
            }

        }
    }

    /**
     * Sets the sprite action from motionState and advances one frame. When a walk or attack ends,
     * it switches to idle and calls itself once more, so the idle action is set and stepped in the
     * same update. The idle path never recurses, so it stops there.
     */
    final void updateAnimation() {
        int animState;
        if (this.motionState == 2) {
            if (this.mode == -126) {
                // Flipped or lastDir 3 selects the mirrored walk, action 5.
                if (this.mode == -126 && flipped || this.lastDir == 3) {
                    this.sprite.setAction(5);
                } else {
                    this.sprite.setAction(1);
                }

                if (this.sprite.isFinished()) {
                    // The player keeps walking only while one of keyHeld[0] to keyHeld[3] is down.
                    // On release the walk goes idle whether or not the walk cycle had finished.
                    if (!MainCanvas.keyHeld[2] && !MainCanvas.keyHeld[3] && !MainCanvas.keyHeld[0] && !MainCanvas.keyHeld[1]) {
                        this.direction = 0;
                        this.motionState = 1;
                        this.updateAnimation();
                        return;
                    }

                    this.sprite.nextFrame();
                    return;
                }

                if (!MainCanvas.keyHeld[2] && !MainCanvas.keyHeld[3] && !MainCanvas.keyHeld[0] && !MainCanvas.keyHeld[1]) {
                    this.direction = 0;
                    this.motionState = 1;
                    this.updateAnimation();
                    return;
                }

                this.sprite.nextFrame();
                return;
            } else {
                // Other fighters keep walking until stepsLeft reaches -1, then go idle. The
                // finished and unfinished cases take the same decision.
                if (this.lastDir == 3) {
                    this.sprite.setAction(5);
                } else {
                    this.sprite.setAction(1);
                }

                if (this.sprite.isFinished()) {
                    if (this.stepsLeft != -1) {
                        this.sprite.nextFrame();
                        return;
                    } else {
                        this.direction = 0;
                        this.motionState = 1;
                        this.updateAnimation();
                        return;
                    }
                } else if (this.stepsLeft != -1) {
                    this.sprite.nextFrame();
                    return;
                } else {
                    this.direction = 0;
                    this.motionState = 1;
                    this.updateAnimation();
                    return;
                }
            }
        } else {
            if (this.motionState == 1) {
                // Mirrored idle is action 4; the plain idle is 0.
                if (this.mode == -126 && flipped || this.lastDir == 3) {
                    this.sprite.setAction(4);
                } else {
                    this.sprite.setAction(0);
                }
            } else if (this.motionState == 3) {
                animState = this.sprite.getAction();
                if (animState == 2 || animState == 6 || animState == 9 || animState == 11) {
                    // A finished attack or cast clears inCombat and returns to idle.
                    if (this.sprite.isFinished()) {
                        if (this.inCombat) {
                            this.inCombat = false;
                        }

                        this.direction = 0;
                        this.motionState = 1;
                        this.updateAnimation();
                        return;
                    }

                    // animState is reused here to hold the frame index, not the action.
                    animState = this.sprite.getFrame();
                    if (animState == 1) {
                        this.hitFlag = true;
                    }
                }
            }

            // Idle, attack and the other motion states all advance one frame here.
            this.sprite.nextFrame();
        }
    }

    protected final void paint(Graphics g) {
        // Any exception during drawing is printed and swallowed, so it does not escape paint.
        try {
            // Screen coordinates are world coordinates minus the battle view's top-left corner,
            // boundLeft and boundTop.
            int screenX = this.posX - BattleController.boundLeft;
            int screenY = this.posY - BattleController.boundTop;
            if (BattleController.showLabels) {
                BattleController.paintDotRing(g, screenX, screenY - 3, 12, 10);
            }

            int frame;
            // lockImage is treated as a strip of 36 px frames. The 36 by 14 clip at screenX - 18
            // shows one frame, and shifting the image by 36 or 72 px more shows the second or
            // third. For example, blinkTick 13 gives 13 % 9 = 4, the second frame.
            if (this.spriteReady && this.mode == -126 && super.lockState == -1) {
                g.setClip(screenX - 18, screenY - 9, 36, 14);
                // Three-frame marker strip, advanced every 3 ticks
                frame = BattleController.blinkTick % 9;
                if (frame < 3) {
                    g.drawImage(BattleController.lockImage, screenX - 18, screenY - 9, 0);
                } else if (frame < 6) {
                    g.drawImage(BattleController.lockImage, screenX - 54, screenY - 9, 0);
                } else {
                    g.drawImage(BattleController.lockImage, screenX - 90, screenY - 9, 0);
                }

                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }

            // The player's name is shown when showNames is set; other fighters' names only while
            // menuVisible is set.
            if (this.mode == -126) {
                if (BattleController.showNames) {
                    // The name is centred by nameHalfWidth and drawn 65 px above the feet.
                    GraphicsUtil.drawShadowString(g, this.color, 0, this.name, screenX - this.nameHalfWidth, screenY - 65);
                }
            } else if (BattleController.menuVisible) {
                GraphicsUtil.drawShadowString(g, this.color, 0, this.name, screenX - this.nameHalfWidth, screenY - 65);
            }

            if (this.spriteReady && this.mode != -126) {
                if (super.lockState == 1) {
                    // Non-player fighters show the lock2.png marker only while lockState is 1. It uses
                    // the same three-frame strip as the player's marker.
                    g.setClip(screenX - 18, screenY - 9, 36, 14);
                    if (!BattleController.mapName.equals("lu_leitai") && this.camp.equals(BattleController.player.camp)) {
                        frame = BattleController.blinkTick % 9;
                        if (BattleController.targetLockImage == null) {
                            BattleController.targetLockImage = GraphicsUtil.loadImage("/lock2.png");
                        }

                        if (frame < 3) {
                            g.drawImage(BattleController.targetLockImage, screenX - 18, screenY - 9, 0);
                        } else if (frame < 6) {
                            g.drawImage(BattleController.targetLockImage, screenX - 54, screenY - 9, 0);
                        } else {
                            g.drawImage(BattleController.targetLockImage, screenX - 90, screenY - 9, 0);
                        }
                    } else {
                        frame = BattleController.blinkTick % 9;
                        if (BattleController.targetLockImage == null) {
                            BattleController.targetLockImage = GraphicsUtil.loadImage("/lock2.png");
                        }

                        if (frame < 3) {
                            g.drawImage(BattleController.targetLockImage, screenX - 18, screenY - 9, 0);
                        } else if (frame < 6) {
                            g.drawImage(BattleController.targetLockImage, screenX - 54, screenY - 9, 0);
                        } else {
                            g.drawImage(BattleController.targetLockImage, screenX - 90, screenY - 9, 0);
                        }
                    }

                    // The clip afterwards reaches only down to statusBarY, and it stays in force
                    // for the draws that follow until the next setClip.
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
                }
            }

            if (this.spriteReady && this.sprite != null) {
                this.sprite.draw(g, screenX, screenY);
            }

            // Only the player draws the chant art. The chant sprite's frame is advanced here once
            // per paint, while updateRole only flips it.
            if (this.mode == -126 && this.chanting) {
                if (BattleController.chantSprite == null) {
                    BattleController.chantSprite = new Sprite("/chant.sprite", "/chant.png");
                }

                if (flipped) {
                    // The chant art sits chantOffsetX to the side the fighter faces.
                    BattleController.chantSprite.draw(g, screenX - BattleController.chantOffsetX, screenY + BattleController.chantOffsetY);
                } else {
                    BattleController.chantSprite.draw(g, screenX + BattleController.chantOffsetX, screenY + BattleController.chantOffsetY);
                }

                BattleController.chantSprite.nextFrame();
            }

            int hintX;
            int hintY;
            // A miss takes priority over a dodge when both are set. The popup rises 4 px per
            // painted frame: from popupFrames 3 it is drawn at screenY - 36, then - 40, then - 44,
            // and the flag is cleared on that last frame.
            if (this.missed) {
                if (BattleController.missImage == null) {
                    BattleController.missImage = GraphicsUtil.loadImage("/miss.png");
                }

                if (this.popupFrames == 1) {
                    this.missed = false;
                }

                hintX = screenX - 22;
                hintY = screenY - 48 + (this.popupFrames << 2);
                g.setClip(hintX, hintY, 45, 15);
                g.drawImage(BattleController.missImage, hintX, hintY, 0);
                --this.popupFrames;
            } else if (this.dodged) {
                if (BattleController.dodgeImage == null) {
                    BattleController.dodgeImage = GraphicsUtil.loadImage("/dodge.png");
                }

                if (this.popupFrames == 1) {
                    this.dodged = false;
                }

                // The dodge art starts 8 px further right than the miss art but uses the same
                // rise.
                hintX = screenX - 14;
                hintY = screenY - 48 + (this.popupFrames << 2);
                g.setClip(hintX, hintY, 45, 15);
                g.drawImage(BattleController.dodgeImage, hintX, hintY, 0);
                --this.popupFrames;
            }

            int slot;
            // hitNumberTicks serves here as a countdown that paint decrements once per painted frame, so
            // it only advances while this fighter is drawn. Above 8 it shows hitNumbers[2], above 4 it
            // shows hitNumbers[1], and otherwise hitNumbers[0].
            if (this.spriteReady && this.hitNumberTicks > 0) {
                if (this.saEffect) {
                    if (this.hitNumberTicks > 8 && this.hitNumbers[2] > 0) {
                        // The shift binds after the subtraction: hitNumberTicks 10 gives (10 - 8) << 2 =
                        // 8, so the number is drawn at screenY - 40.
                        GraphicsUtil.drawNumber(g, this.hitNumbers[2], screenX - 12, screenY - 48 + (this.hitNumberTicks - 8 << 2), 7);
                    } else if (this.hitNumberTicks > 4 && this.hitNumbers[1] > 0) {
                        GraphicsUtil.drawNumber(g, this.hitNumbers[1], screenX - 12, screenY - 48 + (this.hitNumberTicks - 4 << 2), 7);
                    } else if (this.hitNumberTicks > 3) {
                        GraphicsUtil.drawNumber(g, this.hitNumbers[0], screenX - 12, screenY - 48 + (this.hitNumberTicks << 2), 7);
                    } else {
                        // At hitNumberTicks 3 or less the rise slows to 2 px per frame. At hitNumberTicks 1 all
                        // three numbers are zeroed so they do not show again.
                        GraphicsUtil.drawNumber(g, this.hitNumbers[0], screenX - 12, screenY - 48 + (this.hitNumberTicks << 1), 7);
                        if (this.hitNumberTicks == 1) {
                            for (slot = 0; slot < 3; ++slot) {
                                this.hitNumbers[slot] = 0;
                            }

                            this.saEffect = false;
                        }
                    }
                } else if (this.hitNumberTicks > 8 && this.hitNumbers[2] > 0) {
                    GraphicsUtil.drawNumber(g, this.hitNumbers[2], screenX - 12, screenY - 48 + (this.hitNumberTicks - 8 << 2), 1);
                } else if (this.hitNumberTicks > 4 && this.hitNumbers[1] > 0) {
                    GraphicsUtil.drawNumber(g, this.hitNumbers[1], screenX - 12, screenY - 48 + (this.hitNumberTicks - 4 << 2), 1);
                } else if (this.hitNumberTicks > 3) {
                    GraphicsUtil.drawNumber(g, this.hitNumbers[0], screenX - 12, screenY - 48 + (this.hitNumberTicks << 2), 1);
                } else {
                    GraphicsUtil.drawNumber(g, this.hitNumbers[0], screenX - 12, screenY - 48 + (this.hitNumberTicks << 1), 1);
                    if (this.hitNumberTicks == 1) {
                        for (slot = 0; slot < 3; ++slot) {
                            this.hitNumbers[slot] = 0;
                        }
                    }
                }

                // Decremented after drawing, so a count of 1 still draws once before reaching 0.
                --this.hitNumberTicks;
            }

            if (this.spriteReady) {
                if (this.mode == -126) {
                    if (BattleController.isConfirming) {
                        // The player's targetKey is shown only while confirming; other fighters
                        // show it whenever it is positive.
                        GraphicsUtil.drawNumber(g, this.targetKey, screenX - 4, screenY - 24, 6);
                    }
                } else {
                    if (this.targetKey > 0) {
                        GraphicsUtil.drawNumber(g, this.targetKey, screenX - 4, screenY - 24, 6);
                    }

                    if (this.statusFlags != 0) {
                    }
                }

                // Icons are drawn with their own clips, and the full-screen clip is restored
                // afterwards.
                this.drawEffectIcons(g);
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }

            // saEffect also selects colour 7 for the numbers above, and it ends when the number
            // countdown reaches 1.
            if (this.saEffect) {
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // The effect is drawn at the fighter's screen position, recomputed from posX and
                // posY.
                BattleController.drawSaEffect(g, this.posX - BattleController.boundLeft, this.posY - BattleController.boundTop);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Counts down each active status; its level drops to 2 below longDuration and to 1 below shortDuration
    protected void updateEffects() {
        // Walk backwards so expired entries can be removed while iterating
        for (int index = this.effects.size() - 1; index >= 0; --index) {
            // Each entry is unboxed from Byte, so a non-Byte element would throw
            // ClassCastException.
            byte effect = (Byte) this.effects.elementAt(index);
            switch (effect) {
                // Trace with shortDuration 2000 and longDuration 5000: timer 5200 minus a delta of
                // 300 gives 4900, so level 2. Later, 1900 gives level 1. Reaching 0 or below
                // zeroes the timer and removes the id. While the timer is still at or above
                // longDuration, the level keeps whatever value it held when the status was added.
                case 1:
                    this.effectTimer1 -= MainCanvas.frameDelta;
                    if (this.effectTimer1 <= 0) {
                        this.effectTimer1 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer1 < shortDuration) {
                        this.effectLevel1 = 1;
                    } else if (this.effectTimer1 < longDuration) {
                        this.effectLevel1 = 2;
                    }
                    break;
                case 2:
                    this.effectTimer2 -= MainCanvas.frameDelta;
                    if (this.effectTimer2 <= 0) {
                        this.effectTimer2 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer2 < shortDuration) {
                        this.effectLevel2 = 1;
                    } else if (this.effectTimer2 < longDuration) {
                        this.effectLevel2 = 2;
                    }
                    break;
                case 3:
                    this.effectTimer3 -= MainCanvas.frameDelta;
                    if (this.effectTimer3 <= 0) {
                        this.effectTimer3 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer3 < shortDuration) {
                        this.effectLevel3 = 1;
                    } else if (this.effectTimer3 < longDuration) {
                        this.effectLevel3 = 2;
                    }
                    break;
                case 4:
                    this.effectTimer4 -= MainCanvas.frameDelta;
                    if (this.effectTimer4 <= 0) {
                        this.effectTimer4 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer4 < shortDuration) {
                        this.effectLevel4 = 1;
                    } else if (this.effectTimer4 < longDuration) {
                        this.effectLevel4 = 2;
                    }
                    break;
                case 5:
                    this.effectTimer5 -= MainCanvas.frameDelta;
                    if (this.effectTimer5 <= 0) {
                        this.effectTimer5 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer5 < shortDuration) {
                        this.effectLevel5 = 1;
                    } else if (this.effectTimer5 < longDuration) {
                        this.effectLevel5 = 2;
                    }
                    break;
                case 6:
                    this.effectTimer6 -= MainCanvas.frameDelta;
                    if (this.effectTimer6 <= 0) {
                        this.effectTimer6 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer6 < shortDuration) {
                        this.effectLevel6 = 1;
                    } else if (this.effectTimer6 < longDuration) {
                        this.effectLevel6 = 2;
                    }
                    break;
                case 7:
                    this.effectTimer7 -= MainCanvas.frameDelta;
                    if (this.effectTimer7 <= 0) {
                        this.effectTimer7 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer7 < shortDuration) {
                        this.effectLevel7 = 1;
                    } else if (this.effectTimer7 < longDuration) {
                        this.effectLevel7 = 2;
                    }
                    break;
                case 8:
                    this.effectTimer8 -= MainCanvas.frameDelta;
                    if (this.effectTimer8 <= 0) {
                        this.effectTimer8 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer8 < shortDuration) {
                        this.effectLevel8 = 1;
                    } else if (this.effectTimer8 < longDuration) {
                        this.effectLevel8 = 2;
                    }
                    break;
                case 9:
                    this.effectTimer9 -= MainCanvas.frameDelta;
                    if (this.effectTimer9 <= 0) {
                        this.effectTimer9 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer9 < shortDuration) {
                        this.effectLevel9 = 1;
                    } else if (this.effectTimer9 < longDuration) {
                        this.effectLevel9 = 2;
                    }
                    break;
                case 10:
                    this.effectTimer10 -= MainCanvas.frameDelta;
                    if (this.effectTimer10 <= 0) {
                        this.effectTimer10 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer10 < shortDuration) {
                        this.effectLevel10 = 1;
                    } else if (this.effectTimer10 < longDuration) {
                        this.effectLevel10 = 2;
                    }
                    break;
                case 11:
                    this.effectTimer11 -= MainCanvas.frameDelta;
                    if (this.effectTimer11 <= 0) {
                        this.effectTimer11 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer11 < shortDuration) {
                        this.effectLevel11 = 1;
                    } else if (this.effectTimer11 < longDuration) {
                        this.effectLevel11 = 2;
                    }
                    break;
                case 12:
                    this.effectTimer12 -= MainCanvas.frameDelta;
                    if (this.effectTimer12 <= 0) {
                        this.effectTimer12 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer12 < shortDuration) {
                        this.effectLevel12 = 1;
                    } else if (this.effectTimer12 < longDuration) {
                        this.effectLevel12 = 2;
                    }
                    break;
                case 13:
                    this.effectTimer13 -= MainCanvas.frameDelta;
                    if (this.effectTimer13 <= 0) {
                        this.effectTimer13 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer13 < shortDuration) {
                        this.effectLevel13 = 1;
                    } else if (this.effectTimer13 < longDuration) {
                        this.effectLevel13 = 2;
                    }
                    break;
                case 14:
                    this.effectTimer14 -= MainCanvas.frameDelta;
                    if (this.effectTimer14 <= 0) {
                        this.effectTimer14 = 0;
                        this.effects.removeElement(new Byte(effect));
                    } else if (this.effectTimer14 < shortDuration) {
                        this.effectLevel14 = 1;
                    } else if (this.effectTimer14 < longDuration) {
                        this.effectLevel14 = 2;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    protected void drawEffectIcons(Graphics g) {

        // The size is read once before the loop; nothing in the loop changes the list.
        int count = this.effects.size();
        byte status = -1;
        int iconX = 0;
        int iconY = 0;
        int iconOffset = 0;

        // The player's icons sit in a row above the status bar starting at x 60, 15 px apart:
        // index 2 goes to x 90 at statusBarY - 15. Other fighters draw each icon at the same spot,
        // 80 px above the feet and nameHalfWidth left of centre, so their icons overlap.
        for (int index = 0; index < count; ++index) {
            if (this.mode == -126) {
                iconX = 60 + index * 15;
                iconY = MainCanvas.statusBarY - 15;
            } else {
                iconX = this.posX - BattleController.boundLeft - this.nameHalfWidth;
                iconY = this.posY - BattleController.boundTop - 80;
            }

            // Each status has a 14px wide cell in specialStatus.png
            switch ((Byte) this.effects.elementAt(index)) {
                case 1:
                    status = this.effectLevel1;
                    iconOffset = 0;
                    break;
                case 2:
                    status = this.effectLevel2;
                    iconOffset = 14;
                    break;
                case 3:
                    status = this.effectLevel3;
                    iconOffset = 28;
                    break;
                case 4:
                    status = this.effectLevel4;
                    iconOffset = 42;
                    break;
                case 5:
                    status = this.effectLevel5;
                    iconOffset = 56;
                    break;
                case 6:
                    status = this.effectLevel6;
                    iconOffset = 70;
                    break;
                case 7:
                    status = this.effectLevel7;
                    iconOffset = 84;
                    break;
                case 8:
                    status = this.effectLevel8;
                    iconOffset = 98;
                    break;
                case 9:
                    status = this.effectLevel9;
                    iconOffset = 112;
                    break;
                case 10:
                    status = this.effectLevel10;
                    iconOffset = 126;
                    break;
                case 11:
                    status = this.effectLevel11;
                    iconOffset = 140;
                    break;
                case 12:
                    status = this.effectLevel12;
                    iconOffset = 154;
                    break;
                case 13:
                    status = this.effectLevel13;
                    iconOffset = 168;
                    break;
                case 14:
                    status = this.effectLevel14;
                    iconOffset = 182;
                    break;
                default:
                    break;
            }

            // status and iconOffset carry over from the previous entry when an id outside 1 to 14
            // appears, and are -1 and 0 for a first entry.
            switch (status) {
                case 0:
                default:
                    break;
                case 1:
                    // Level 1 draws only on even ticks. Level 2 skips ticks where blinkTick & 3 is
                    // 0, so it shows on three ticks in four.
                    if ((BattleController.blinkTick & 1) == 0) {
                        g.setClip(iconX, iconY, 14, 14);
                        if (specialStatusImage == null) {
                            specialStatusImage = GraphicsUtil.loadImage("/specialStatus.png");
                        }

                        // Shifting the sheet left by iconOffset inside the 14 by 14 clip shows one
                        // cell. Status 5 uses offset 56, which shows the sheet's columns 56 to 69.
                        g.drawImage(specialStatusImage, iconX - iconOffset, iconY, 0);
                    }
                    break;
                case 2:
                    if ((BattleController.blinkTick & 3) != 0) {
                        g.setClip(iconX, iconY, 14, 14);
                        if (specialStatusImage == null) {
                            specialStatusImage = GraphicsUtil.loadImage("/specialStatus.png");
                        }

                        g.drawImage(specialStatusImage, iconX - iconOffset, iconY, 0);
                    }
                    break;
                case 3:
                    g.setClip(iconX, iconY, 14, 14);
                    if (specialStatusImage == null) {
                        specialStatusImage = GraphicsUtil.loadImage("/specialStatus.png");
                    }

                    // Level 3 always draws and has no break, which is harmless because it is the
                    // last case.
                    g.drawImage(specialStatusImage, iconX - iconOffset, iconY, 0);
            }

            // The clip is reset after every icon, so the next icon's setClip starts from the full
            // screen.
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }

    }

}
