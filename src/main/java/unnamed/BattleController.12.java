package unnamed;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleController {
    static int panelWidth = 295;
    static int scrollX;
    static int scrollY;
    static int selectedIndex;
    static String tipText = "";
    static int visibleRows = 10;
    static int visibleColumns = 10;
    static int frameCounter;
    static Image lockImage = null;
    static Image overlayImage = null;
    static Sprite2 selectedUnit;
    static byte[] skillLevels = new byte[10];
    static short[] skillIds = new short[10];
    static String[] optionLabels = new String[10];
    static short[] skillMpCosts = new short[10];
    static int[] skillCooldowns = new int[11];
    static short[] skillCastTimes = new short[11];
    static short[] skillRanges = new short[10];
    static short[] skillBonusDamage = new short[10];
    static byte[] skillTypes = new byte[10];
    static byte[] skillAttackTypes = new byte[10];
    static String[] memberNames;
    static String[] memberRoles;
    static byte[] teammateHpPercent;
    static byte[] dataBuffer;
    static short[] shortBuffer;
    static Hashtable iconCache = new Hashtable(8);
    static Hashtable nameTable = new Hashtable(10);
    static Hashtable itemTable = new Hashtable(10);
    static Hashtable resourceTable = new Hashtable(16);
    static Image grayImage = null;
    static Image pressImage = null;
    static Image hpImage = null;
    static Image mpImage = null;
    static Image iconFrameImage = null;
    static Image levelFrameImage = null;
    static Image hpMpBarImage = null;
    static Image keyInfoImage = null;
    static Image panelImage = null;
    static Image teammateHpBarImage = null;
    static Image teammateClassImage = null;
    static Image captainImage = null;
    static Image frameImage = null;
    static Image borderImage = null;
    static Image shadowImage = null;
    static Image controlImage = null;
    static Image roomImage = null;
    static int mapX;
    static int mapY;
    static int mapId;
    static Fighter missionNpc;
    static Fighter[] npcs;
    static MenuPanel panel2;
    static int panelX;
    static int chatTarget;
    static String[] skillDescriptions = new String[10];
    static Image avatarImage = null;
    static boolean skillModeEnabled;
    static boolean saEffectActive;
    static Sprite saAnim;
    static boolean upgradeEffectActive;
    static Sprite upgradeAnim;
    static Sprite locationSprite;
    static Sprite subPortrait;
    static byte genderOffsetX;
    static byte genderOffsetY;
    static boolean isCycling;

    // Packed value: bit 13
    public static int getFlagBit13(int d) {
        // Shifting right by 13 and masking with 1 gives 0 or 1, e.g. 0x2000 gives 1 and 0x1FFF
        // gives 0.
        return (d >> 13) & 0x1;
    }

    // Packed value: 11 bits starting at bit 14
    public static int getFieldBits14(int d) {
        // The result is 0..2047; the mask keeps the sign bit of d out of the field.
        return (d >> 14) & 0x7FF;
    }

    // Packed value: 7 bits starting at bit 25
    public static int getFieldBits25(int d) {
        // The mask strips the sign copies an arithmetic shift brings in, so bit 31 becomes the
        // field's top bit: 0x80000000 >> 25 is -64, and -64 & 0x7F is 64.
        return (d >> 25) & 0x7F;
    }

    /**
     * Builds the tip for the skill whose getSkillLevel value equals the panel cursor and hands it
     * to panel2. With no match or no label it returns and the old tip stays. Any exception is
     * swallowed, so a failure also leaves the old tip in place.
     */
    public static void showSkillTip() {
        try {
            int mi = panel2.getCursor(2);
            int l = skillIds.length;
            int index = -1;
            // Every slot is checked, so if two slots match the cursor the last one wins.
            for (int i = 0; i < l; ++i) {
                int lv = getSkillLevel(i);
                if (mi == lv) {
                    index = i;
                }
            }
            if (index == -1 || BattleController.optionLabels[index] == null) {
                return;
            }
            StringBuffer ret = new StringBuffer(BattleController.optionLabels[index]);
            if (skillLevels[index] > 0) {
                ret.append("@ 2 Cấp:").append(skillLevels[index]);
            } else {
                ret.append("@ 2 không học tập");
            }
            if (skillBonusDamage[index] > 0) {
                ret.append("@ 1 thêm thiệt hại:").append(skillBonusDamage[index]);
            }
            if (skillRanges[index] > 0) {
                ret.append("@ 7 Range:").append(skillRanges[index]);
            }
            if (skillMpCosts[index] > 0) {
                ret.append("@ 5 MP tiêu thụ:").append(skillMpCosts[index]);
            }
            if (skillCooldowns[index] > 0) {
                // Milliseconds are shown as seconds with one truncated decimal, e.g. 2550 gives
                // "2.5s" and 2050 gives "2.0s".
                ret.append("@ 3 bằng cách sử dụng khoảng:").append(skillCooldowns[index] / 1000).append('.').append(skillCooldowns[index] % 1000 / 100).append('s');
            }
            if (skillCastTimes[index] > 0) {
                ret.append("@ Thời gian 8 phát hành:").append(skillCastTimes[index] / 1000).append('.').append(skillCastTimes[index] % 1000 / 100).append('s');
            }
            // The width passed is screenWidth times 1024, e.g. 240 gives 245760.
            panel2.setTips(GraphicsUtil.wrapText(ret.toString(), MainCanvas.screenWidth << 10));
        } catch (Exception ex) {
        }
    }

    /**
     * The SA animation faces one way when sb is right of tb, else the other way. Equal posX takes
     * animation 1. It also sets isCycling, which nothing here clears.
     */
    protected static void playLevelCompare(Sprite2 sb, Sprite2 tb) {
        if (saAnim == null) {
            saAnim = new Sprite("/SA.sprite", "/SA.png");
        }
        saEffectActive = true;
        isCycling=true;
        if (sb.posX > tb.posX) {
            saAnim.setAnimation(0);
        } else {
            saAnim.setAnimation(1);
        }

    }

    protected static void playLevelUpSound() {
        MainCanvas.settingsScreen.playSfx("/levelup.wav");
        upgradeEffectActive = true;
    }

    /**
     * Despite the name, this only switches music. On, it starts music unless a player exists and
     * is already in state 400. Off, it stops the player only when in that state, so other states
     * leave the player as it is.
     */
    protected static void setAutoFight(boolean on) {
        if (on) {
            SoundPlayer.musicEnabled = true;
            if (MainCanvas.settingsScreen.player == null || MainCanvas.settingsScreen.getState() != 400) {
                MainCanvas.settingsScreen.startMusic();
            }
        } else {
            SoundPlayer.musicEnabled = false;
            if (MainCanvas.settingsScreen.player != null && MainCanvas.settingsScreen.getState() == 400) {
                MainCanvas.settingsScreen.stopPlayer();
            }
        }
    }

    /**
     * Despite the name, this only sets the sound-effect flag.
     */
    protected static void setAutoMove(boolean on) {
        if (on) {
            SoundPlayer.sfxEnabled = true;
        } else {
            SoundPlayer.sfxEnabled = false;
        }
    }

    /**
     * Turning the mode on clears bindings 1, 3, 4, 5 and 7 and then refreshes from 0. Turning it
     * off only clears the flag and leaves bindings as they are.
     */
    protected static void setSkillMode(boolean on) {
        skillModeEnabled = on;
        if (on) {
            setBinding(1, 0, 0, 0, 0);
            setBinding(3, 0, 0, 0, 0);
            setBinding(4, 0, 0, 0, 0);
            setBinding(5, 0, 0, 0, 0);
            setBinding(7, 0, 0, 0, 0);
            refreshBindings(0, true);
        }
    }

    /**
     * Builds the text in a fixed order: type, cooldown, cast time, attack kind, MP cost. Type 0
     * and type 1 have their own labels, and any other value uses the third label.
     */
    protected static void buildSkillDescription(int slot) {
        skillDescriptions[slot] = null;
        if (skillTypes[slot] == 0) {
            skillDescriptions[slot] = "Kỹ năng hoạt động";
        } else if (skillTypes[slot] == 1) {
            skillDescriptions[slot] = "被动技能";
        } else {
            skillDescriptions[slot] = "辅助技能";
        }
        // Whole seconds only, truncated, e.g. 2500 ms adds 2. The skill tip shows one decimal
        // instead.
        if (skillCooldowns[slot] > 0) {
            StringBuffer dur = new StringBuffer();
            skillDescriptions[slot] = dur.append(skillDescriptions[slot]).append(",").append(skillCooldowns[slot] / 1000).append("秒冷却").toString();
        }
        if (skillCastTimes[slot] > 0) {
            StringBuffer dur = new StringBuffer();
            skillDescriptions[slot] = dur.append(skillDescriptions[slot]).append(",").append(skillCastTimes[slot] / 1000).append("秒吟唱").toString();
        }
        if (skillAttackTypes[slot] == 1) {
            StringBuffer rng = new StringBuffer();
            skillDescriptions[slot] = rng.append(skillDescriptions[slot]).append("Tấn công vật lý").toString();
        } else if (skillAttackTypes[slot] > 1) {
            StringBuffer rng = new StringBuffer();
            skillDescriptions[slot] = rng.append(skillDescriptions[slot]).append("Đạo giáo tấn công").toString();
        }
        if (skillMpCosts[slot] > 0) {
            StringBuffer txt = new StringBuffer();
            skillDescriptions[slot] = txt.append(skillDescriptions[slot]).append("Tiêu thụ của nội lực").append(skillMpCosts[slot]).append("。  ").toString();
        }
    }

    /**
     * Draws one 20-pixel row per entry of memberRoles, starting at y = 70. memberNames, dataBuffer
     * and shortBuffer must be at least as long as memberRoles.
     */
    protected static void drawTeammateList(Graphics g) {
        int t_y = 70;
        int t_x = 0;
        if (memberRoles != null && memberRoles.length > 0) {
            if (teammateClassImage == null) {
                teammateClassImage = GraphicsUtil.loadImage("/teammateClass.png");
            }
            for (int i = 0; i < memberRoles.length; ++i) {
                int y = (t_y + (i * 20));
                int x = t_x;
                int m = 0;
                g.setClip((x + 0), (y + m), (15 + 1), (15 + 1));
                // The class image is a strip of 16-pixel cells and dataBuffer values start at 1: a
                // value of 3 shifts the image left by 32 to show the third cell inside the 16x16
                // clip.
                g.drawImage(teammateClassImage, -((dataBuffer[i] - 1) << 4) + (x + 0), y + m, 0);
                g.setClip((x + 0) + (18 - 2), (y + m), (23 + 3), (15 + 1));
                g.drawImage(teammateHpBarImage, (x + 0) + (18 - 1), y + m, 0);
                GraphicsUtil.drawNumber(g, shortBuffer[i], (x + 0) + (18 - 1), (y + m) + 6, 4);
                if (teammateHpPercent != null) {
                    g.setColor(10262937);
                    g.fillRect((x + 0) + 20 - 1, (y + m) + 3 - 1, (19 + 2), (1 + 1));
                    // A value of 48 fills the full 21-pixel bar and 24 gives 10 pixels. Values
                    // above 48 draw past the background.
                    int c = teammateHpPercent[i] * (19 + 2) / 48;
                    g.setColor(16712032);
                    g.fillRect((x + 0) + 20 - 1, (y + m) + 3 - 1, c, (1 + 1));
                }
                if (memberNames[i].indexOf("@+") != -1) {
                    GraphicsUtil.drawImageStrip(g, (x + 0) + 42, (y + m), 1, keyInfoImage);
                }
            }
        }
        // Restores the full-screen clip so later drawing is not cut to the last row's bar.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Every NPC is drawn at the same spot (110, 0), so each one paints over the one before.
     */
    protected static void drawPartyPanel(Graphics g) {
        int t_y = 0;
        int t_x = 110;
        if (teammateClassImage == null) {
            teammateClassImage = GraphicsUtil.loadImage("/teammateClass.png");
        }
        int w = 0;
        if (npcs != null) {
            for (int i = 0; i < npcs.length; ++i) {
                if (npcs[i] != null) {
                    if (npcs[i].faction.equals("武当") || npcs[i].faction.equals("白莲")) {
                        w = 1;
                    } else if (npcs[i].faction.equals("Tất cả sự thật...") || npcs[i].faction.equals("逍遥")) {
                        w = 2;
                    }
                    g.setClip((t_x + 0), (t_y + 0), (15 + 1), (15 + 1));
                    g.drawImage(teammateClassImage, -(w << 4) + (t_x + 0), t_y + 0, 0);
                    g.setClip((t_x + 0) + (18 - 2), (t_y + 0), (23 + 3), (15 + 1));
                    g.drawImage(teammateHpBarImage, (t_x + 0) + (18 - 1), t_y + 0, 0);
                    GraphicsUtil.drawNumber(g, npcs[i].power, (t_x + 0) + (18 - 1), (t_y + 0) + 6, 4);
                    g.setColor(10262937);
                    g.fillRect((t_x + 0) + 20 - 1, (t_y + 0) + 3 - 1, (19 + 2), (1 + 1));
                    // Bar width is hp scaled to 21 pixels; scale must be non-zero or this throws.
                    int c = npcs[i].hp * (19 + 2) / npcs[i].scale;
                    g.setColor(16712032);
                    g.fillRect((t_x + 0) + 20 - 1, (t_y + 0) + 3 - 1, c, (1 + 1));
                }
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Draws only when selectedUnit is a Fighter. Otherwise it just resets the clip.
     */
    protected static void drawHeroPanel(Graphics g) {
        int t_y = 0;
        int t_x = 110;
        if (teammateClassImage == null) {
            teammateClassImage = GraphicsUtil.loadImage("/teammateClass.png");
        }
        int w = 0;
        if (selectedUnit instanceof Fighter) {
            if (((Fighter) selectedUnit).faction.equals("武当") || ((Fighter) selectedUnit).faction.equals("白莲")) {
                w = 1;
            } else if (((Fighter) selectedUnit).faction.equals("Tất cả sự thật...") || ((Fighter) selectedUnit).faction.equals("逍遥")) {
                w = 2;
            }
            g.setClip((t_x + 0), (t_y + 0), (15 + 1), (15 + 1));
            g.drawImage(teammateClassImage, -(w << 4) + (t_x + 0), t_y + 0, 0);
            g.setClip((t_x + 0) + (18 - 2), (t_y + 0), (23 + 3), (15 + 1));
            g.drawImage(teammateHpBarImage, (t_x + 0) + (18 - 1), t_y + 0, 0);
            GraphicsUtil.drawNumber(g, ((Fighter) selectedUnit).power, (t_x + 0) + (18 - 1), (t_y + 0) + 6, 4);
            g.setColor(10262937);
            g.fillRect((t_x + 0) + 20 - 1, (t_y + 0) + 3 - 1, (19 + 2), (1 + 1));
            // For example, hp 50 with scale 100 gives a bar 10 pixels wide.
            int c = ((Fighter) selectedUnit).hp * (19 + 2) / ((Fighter) selectedUnit).scale;
            g.setColor(16712032);
            g.fillRect((t_x + 0) + 20 - 1, (t_y + 0) + 3 - 1, c, (1 + 1));
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Sets the portrait offset from missionNpc's faction and title. A faction not listed here
     * keeps whatever offsets were set before. Any title that does not equal the compared string
     * takes the second branch.
     */
    protected static void applyHeroGenderOffsets() {
        if (missionNpc == null) {
            return;
        }
        if (missionNpc.faction.equals("Thiếu Lâm")) {
            if (missionNpc.title.equals("男性")) {
                genderOffsetX = -4;
                genderOffsetY = (byte) -18;
            } else {
                genderOffsetX = 0;
                genderOffsetY = (byte) -18;
            }
        } else if (missionNpc.faction.equals("武当")) {
            if (missionNpc.title.equals("男性")) {
                genderOffsetX = 9 - 1;
                genderOffsetY = (byte) -17;
            } else {
                genderOffsetX = 9;
                genderOffsetY = (byte) -24;
            }
        } else if (missionNpc.faction.equals("Tất cả sự thật...")) {
            if (missionNpc.title.equals("男性")) {
                genderOffsetX = 0;
                genderOffsetY = (byte) -27;
            } else {
                genderOffsetX = -16;
                genderOffsetY = (byte) -23;
            }
        } else if (missionNpc.faction.equals("明教")) {
            if (missionNpc.title.equals("男性")) {
                genderOffsetX = -5;
                genderOffsetY = (byte) -16;
            } else {
                genderOffsetX = -22;
                genderOffsetY = (byte) -16;
            }
        } else if (missionNpc.faction.equals("白莲")) {
            if (missionNpc.title.equals("男性")) {
                genderOffsetX = -8;
                genderOffsetY = (byte) -13;
            } else {
                genderOffsetX = -13;
                genderOffsetY = (byte) -15;
            }
        } else if (missionNpc.faction.equals("逍遥")) {
            if (missionNpc.title.equals("男性")) {
                genderOffsetX = -8;
                genderOffsetY = (byte) -40;
            } else {
                genderOffsetX = -14;
                genderOffsetY = (byte) -22;
            }
        }
    }

    /**
     * Drops three LoginForm images first, then loads each HUD image only if it is null. Repeated
     * calls load nothing new.
     */
    protected static void loadHudImages() {
        if (LoginForm.cornerImage != null) {
            LoginForm.cornerImage = null;
        }
        if (LoginForm.choiceImage != null) {
            LoginForm.choiceImage = null;
        }
        if (LoginForm.swordImage != null) {
            LoginForm.swordImage = null;
        }
        if (MenuPanel.highlightImage == null) {
            MenuPanel.highlightImage = GraphicsUtil.loadImage("/itemBox_new.png");
        }
        if (MenuPanel.avatarRight == null) {
            MenuPanel.avatarRight = GraphicsUtil.loadImage("/gold_new.png");
        }
        if (MenuPanel.avatarLeft == null) {
            MenuPanel.avatarLeft = GraphicsUtil.loadImage("/silver_new.png");
        }
        if (MenuPanel.backImage == null) {
            MenuPanel.backImage = GraphicsUtil.loadImage("/selectCursor_new.png");
        }
        if (MenuPanel.arrowImage3 == null) {
            MenuPanel.arrowImage3 = GraphicsUtil.loadImage("/button_new_guide.png");
        }
        if (MenuPanel.badgeImage == null) {
            MenuPanel.badgeImage = GraphicsUtil.loadImage("/title_bar_new_guide.png");
        }
        if (lockImage == null) {
            lockImage = GraphicsUtil.loadImage("/lock1.png");
        }
        if (grayImage == null) {
            grayImage = GraphicsUtil.loadImage("/huise.png");
        }
        if (pressImage == null) {
            pressImage = GraphicsUtil.loadImage("/press.png");
        }
        if (roomImage == null) {
            roomImage = GraphicsUtil.loadImage("/room.png");
        }
        if (controlImage == null) {
            controlImage = GraphicsUtil.loadImage("/control.png");
        }
        if (keyInfoImage == null) {
            keyInfoImage = GraphicsUtil.loadImage("/keyInfo.png");
        }
        if (teammateHpBarImage == null) {
            teammateHpBarImage = GraphicsUtil.loadImage("/teammateHpBar.png");
        }
        if (captainImage == null) {
            captainImage = GraphicsUtil.loadImage("/captain.png");
        }
        if (hpImage == null) {
            hpImage = GraphicsUtil.loadImage("/hpImg.png");
        }
        if (mpImage == null) {
            mpImage = GraphicsUtil.loadImage("/mpImg.png");
        }
        if (iconFrameImage == null) {
            iconFrameImage = GraphicsUtil.loadImage("/icon_frame.png");
        }
        if (levelFrameImage == null) {
            levelFrameImage = GraphicsUtil.loadImage("/level_frame.png");
        }
        if (hpMpBarImage == null) {
            hpMpBarImage = GraphicsUtil.loadImage("/hp_mp_bar.png");
        }
    }

    /**
     * Clears every shared HUD image reference. Images loaded lazily in draw methods, such as the
     * class strip and the effect sprites, are built again on their next use. Images loaded only by
     * loadHudImages stay null until it runs again.
     */
    protected static void releaseHudImages() {
        MenuPanel.highlightImage = null;
        MenuPanel.arrowImage = null;
        MenuPanel.avatarRight = null;
        MenuPanel.avatarLeft = null;
        Unit.missionIcon = null;

        avatarImage = null;
        lockImage = null;
        overlayImage = null;
        grayImage = null;
        pressImage = null;
        panelImage = null;
        roomImage = null;
        controlImage = null;
        keyInfoImage = null;
        teammateHpBarImage = null;
        teammateClassImage = null;
        captainImage = null;
        frameImage = null;
        borderImage = null;
        shadowImage = null;

        GraphicsUtil.bitmapPatch = null;
        GraphicsUtil.weaponImage = null;
        GraphicsUtil.equipImage = null;

        hpImage = null;
        mpImage = null;
        iconFrameImage = null;
        levelFrameImage = null;
        hpMpBarImage = null;

        GraphicsUtil.bitmapBase = null;
        GraphicsUtil.bitmapDigit = null;
        GraphicsUtil.bitmapNumber = null;
        GraphicsUtil.bitmapPct = null;
        GraphicsUtil.bitmapSep = null;
        GraphicsUtil.bitmapSkull = null;
        GraphicsUtil.bitmapSymbol = null;
        Fighter.lockImage = null;
        Fighter.specialStatusImage = null;
        MenuPanel.equipmentBoxImage = null;
        MenuPanel.figureImage = null;
        MenuPanel.addMinusImage = null;
        MenuPanel.backImage = null;
        MenuPanel.arrowImage3 = null;
        MenuPanel.badgeImage = null;
        // The sprite's image is cleared before the sprite itself is dropped. Code still holding
        // the old Sprite then no longer keeps its image alive.
        if (saAnim != null) {
            saAnim.image = null;
            saAnim = null;
        }
        if (upgradeAnim != null) {
            upgradeAnim.image = null;
            upgradeAnim = null;
        }
        if (locationSprite != null) {
            locationSprite.image = null;
            locationSprite = null;
        }
        if (subPortrait != null) {
            subPortrait.image = null;
            subPortrait = null;
        }
    }

    /**
     * Draws only while the effect is active and never advances it. updateSaEffect moves the frames
     * and ends it.
     */
    protected static void drawSaEffect(Graphics g, int x, int y) {
        if (!saEffectActive) {
            return;
        }
        if (saAnim == null) {
            saAnim = new Sprite("/SA.sprite", "/SA.png");
        }
        saAnim.draw(g, x, y);
    }

    /**
     * Unlike the SA effect, this draws whether or not upgradeEffectActive is set.
     */
    protected static void drawUpgradeEffect(Graphics g, int x, int y) {
        if (upgradeAnim == null) {
            upgradeAnim = new Sprite("/upgrade.sprite", "/upgrade.png");
        }
        upgradeAnim.draw(g, x, y);
    }

    /**
     * Draws and advances in the same call, with no end state, so each call moves it one step.
     */
    protected static void drawLocationEffect(Graphics g, int x, int y) {
        if (locationSprite == null) {
            locationSprite = new Sprite("/location.sprite", "/location.png");
        }
        locationSprite.draw(g, x, y);
        locationSprite.update();
    }

    protected static void updateSaEffect() {
        if (saEffectActive) {
            if (saAnim == null) {
                saAnim = new Sprite("/SA.sprite", "/SA.png");
            }
            saAnim.update();
            // Once the animation finishes the flag drops, so drawSaEffect stops drawing it. The
            // sprite stays loaded until released.
            if (saAnim.isFinished()) {
                saEffectActive = false;
            }
        }

    }

    protected static void updateUpgradeEffect() {
        if (upgradeEffectActive) {
            if (upgradeAnim == null) {
                upgradeAnim = new Sprite("/upgrade.sprite", "/upgrade.png");
            }
            upgradeAnim.update();
            if (upgradeAnim.isFinished()) {
                upgradeEffectActive = false;
            }
        }
    }
}
