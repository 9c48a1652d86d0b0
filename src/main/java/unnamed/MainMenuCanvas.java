/*
 * Shows the game's start screen on an MIDP canvas: a logo splash, then an animated scroll-style
 * main menu over a particle background, plus a set of settings screens. A thread started by
 * startThread runs run(), which every 60 ms draws the background into an off-screen buffer through
 * drawFrame, advances counters in updateAnimation and forces a repaint; paint then picks what to
 * draw from the state field. keyPressed is the other writer of that shared state: it moves
 * selectedItem and firstItem, sets animState to start a scroll that updateAnimation ends after a
 * fixed number of frames, and either changes state or hands control to MainCanvas and FenmeRio.
 * Settings screens edit a working copy in checkboxes, speedLevel or playerCount and write it to
 * BattleController or SoundPlayer setters only on confirm. The constructor's steps must run in
 * order, since the integrity checks read bytes written by fillResourceChars and buildTexts, and
 * their result decides whether startThread lets the loop run.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import fenmeRio.FenmeRio;

/**
 * Implements Runnable so the same object is both the canvas and the body of its animation thread;
 * its fields are read and written by the system's event calls (keyPressed, paint) and by that
 * thread with no locking.
 */
public class MainMenuCanvas extends Canvas implements Runnable
{
    /**
     * Screen selector shared by keyPressed, paint and updateAnimation: 0 main menu, 1 settings
     * list, 2 resource mode, 3 display options, 4 game environment, 5 game functions.
     */
    int state;
    Display display;
    /**
     * Canvas size after the constructor clamps it to at most 240 by 320; it sizes the buffer,
     * bounds particle positions and sets the particle count.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * Off-screen image that drawFrame repaints every frame in state 0; paint copies it to the
     * screen once the splash is over.
     */
    Image bufferImage;
    Graphics bufferGraphics;
    Image fpImage;
    Image logoImage;
    static Random random = new Random();
    /**
     * Loop flag for run(); set by startThread from integrityOk, and set to true by the help and
     * about entries before their forms take the display.
     */
    boolean stopped;
    /**
     * Starts true in the constructor and is cleared by verifyIntegrity or verifyChecksum;
     * startThread turns a false value into stopped = true, so run returns at once.
     */
    boolean integrityOk;
    Thread thread;
    boolean colorDisplay = false;
    /**
     * True when the display reports more than two colours; only then does drawFrame draw fpImage,
     * otherwise it uses a flat fill.
     */
    boolean manyColors = false;
    int offsetX;
    int centerX;
    int centerY;
    int tick;
    String textOne = new String();
    /**
     * One of two 17-byte buffers whose slots are written by fillResourceChars and buildTexts; any
     * slot neither method writes stays zero.
     */
    byte[] charsOne;
    String textTwo = new String();
    byte[] charsTwo;
    int fpWidth;
    int fpHeight;
    /**
     * Number of particle indices allowed to show; drawParticles raises it by particleSpeed each
     * frame up to particleCount.
     */
    int visibleCount;
    int particleCount;
    int particleSpeed;
    int[] particleX;
    int[] particleY;
    int[] particleVelocity;
    int[] particleColor;
    boolean[] particleVisible;
    int randomStep;
    /**
     * Set when the scroll has finished unrolling or a key cut it short; until then keyPressed
     * ignores menu keys.
     */
    boolean introDone;
    int rowSpacing = 23;
    int panelHeight = 175;
    /**
     * Menu item shown in the top row of the three-row window; the window wraps, so firstItem 6
     * shows items 6, 0 and 1.
     */
    int firstItem = 0;
    /**
     * Highlighted row; its range depends on state: 0 to 6 on the main menu, 0 to 3 in states 1 and
     * 3, 0 to 2 in states 2 and 4, 0 to 1 in state 5.
     */
    int selectedItem = 0;
    /**
     * Frames counted by updateAnimation in state 0; while below 45 paint shows the splash, and
     * only above 45 do the menu animation and keys start.
     */
    int introFrames = 0;
    /**
     * These constants match the positions in menuItems and are compared with selectedItem when
     * FIRE is pressed on the main menu.
     */
    static byte ITEM_LOGIN = 0;
    static byte ITEM_QUICK_LOGIN = 1;
    static byte ITEM_REGISTER = 2;
    static byte ITEM_SETTINGS = 3;
    static byte ITEM_HELP = 4;
    static byte ITEM_ABOUT = 5;
    static byte ITEM_EXIT = 6;
    /**
     * Working copy of on/off options for states 3 and 4, loaded from the live values when a screen
     * opens and written back only when -6 confirms.
     */
    private boolean[] checkboxes;
    /**
     * Row of the resource screen that gets the tick mark.
     */
    private byte qualityMode;
    /**
     * Pending scroll speed, 1 to 6, changed with LEFT and RIGHT in state 5 and copied to
     * BattleController.scrollStep on confirm.
     */
    private byte speedLevel;
    private byte playerCount;
    /**
     * Menu background and roller images built by loadBanners at a width that fits four character
     * units of the small font.
     */
    Image scrollBoxImage;
    Image scrollBarImage;
    String[] menuItems;
    /**
     * Menu animation phase read by drawMainMenu and updateAnimation: 0 unrolling, 1 still, 2
     * scrolling to a later item, 3 scrolling to an earlier one.
     */
    protected byte animState;
    /**
     * Selects which 9-pixel band of scrollBarImage the rollers show; updateAnimation keeps it in 0
     * to 7 by masking.
     */
    private byte animOffset;
    /**
     * Frame counter of the current animation phase; set to -1 when a phase starts so the first
     * update makes it 0, and masked to 0 to 127 as it counts.
     */
    byte animFrame;
    
    /**
     * Builds the buffer, images, banners and particles in a fixed order; an exception at any step
     * leaves the try block, so the fields set by later steps keep their defaults and nothing is
     * reported.
     */
    public MainMenuCanvas(final Display display) {
        this.checkboxes = new boolean[4];
        this.menuItems = new String[] { "\u6b63\u5e38\u767b\u5f55", "\u5feb\u901f\u767b\u5f55", "\u6ce8\u518c\u8d26\u53f7", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6211\u4eec", "\u9000\u51fa\u6e38\u620f" };
        try {
            this.setFullScreenMode(true);
            this.display = display;
            this.canvasWidth = super.getWidth();
            this.canvasHeight = super.getHeight();
            // Larger screens still get a 240 by 320 buffer, and the centre point and particle area
            // use the clamped size.
            if (this.canvasWidth > 240) {
                this.canvasWidth = 240;
            }
            if (this.canvasHeight > 320) {
                this.canvasHeight = 320;
            }
            this.bufferImage = Image.createImage(this.canvasWidth, this.canvasHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
            this.integrityOk = true;
            // Both buffers must exist before fillResourceChars and buildTexts write into them.
            this.charsOne = new byte[17];
            this.charsTwo = new byte[17];
            this.fillResourceChars();
            if (display.isColor()) {
                this.colorDisplay = true;
            }
            if (display.numColors() > 2) {
                this.manyColors = true;
            }
            if (this.fpImage == null) {
                this.fpImage = Image.createImage("/fp.png");
            }
            if (this.logoImage == null) {
                this.logoImage = GraphicsUtil.loadImage("/logo.png");
            }
            // The fp image size decides in drawFrame whether a background fill is needed behind
            // it.
            this.fpWidth = this.fpImage.getWidth();
            this.fpHeight = this.fpImage.getHeight();
            this.buildTexts();
            // Centre used as the anchor point for the fp image; for a 240 by 320 canvas it is
            // (120, 160).
            this.centerX = this.canvasWidth >> 1;
            this.centerY = this.canvasHeight >> 1;
            this.offsetX = 0;
            this.tick = 0;
            // loadBanners also resets animState, animOffset and animFrame, so the menu starts in
            // the unrolling phase.
            this.loadBanners();
            // Both checks run after both byte-filling methods, since verifyChecksum tests slots
            // that buildTexts writes.
            this.verifyIntegrity();
            this.initParticles();
            this.verifyChecksum();
            this.state = 0;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops the references to the images, texts and particle arrays; run, paint and drawMainMenu
     * read these fields, so this call belongs after the animation thread has stopped.
     */
    void releaseResources() {
        this.display = null;
        this.bufferGraphics = null;
        this.logoImage = null;
        this.fpImage = null;
        this.scrollBoxImage = null;
        this.scrollBarImage = null;
        this.bufferImage = null;
        this.menuItems = null;
        this.textOne = null;
        this.textTwo = null;
        this.charsOne = null;
        this.charsTwo = null;
        this.particleX = null;
        this.particleY = null;
        this.particleVelocity = null;
        this.particleColor = null;
        this.particleVisible = null;
    }
    
    void verifyIntegrity() {
        // Compares four slots set by fillResourceChars with the values written there; a mismatch
        // only clears integrityOk, which takes effect in startThread.
        if (this.charsOne[5] != 115 || this.charsTwo[11] != 99 || this.charsOne[15] != 111 || this.charsTwo[12] != 105) {
            this.integrityOk = false;
        }
    }
    
    // Even particles are drawn as single pixels, odd ones as 2x2 squares.
    void drawParticles() {
        // With particleSpeed 2 and 120 particles, every index becomes eligible after 60 frames.
        this.visibleCount += this.particleSpeed;
        if (this.visibleCount > this.particleCount) {
            this.visibleCount = this.particleCount;
        }
        for (int i = 0; i < this.particleCount; i += 2) {
            // nextInt() % 4 keeps the sign of nextInt(), so the step is -3 to 3 and the drift
            // wanders both ways before being clamped to plus or minus particleSpeed.
            this.randomStep = MainMenuCanvas.random.nextInt() % 4;
            this.particleVelocity[i] += this.randomStep;
            if (this.particleVelocity[i] > this.particleSpeed) {
                this.particleVelocity[i] = this.particleSpeed;
            }
            else if (this.particleVelocity[i] < -this.particleSpeed) {
                this.particleVelocity[i] = -this.particleSpeed;
            }
            if (this.particleX != null) {
                this.particleX[i] += this.particleVelocity[i];
            }
            // Wraps horizontally; adding canvasWidth first keeps a small negative x in range, e.g.
            // x = -2 on a 240-wide canvas becomes 238.
            this.particleX[i] = (this.particleX[i] + this.canvasWidth) % this.canvasWidth;
            // abs(nextInt() % 2) is 0 or 1, so each particle falls 1 or 2 pixels per frame.
            this.particleY[i] += 1 + Math.abs(MainMenuCanvas.random.nextInt() % this.particleSpeed);
            // Visibility changes only when a particle passes the bottom, so hidden particles
            // appear one by one as they wrap and never pop in mid-screen; the drift is reversed on
            // each wrap.
            if (this.particleY[i] >= this.canvasHeight) {
                if (i < this.visibleCount) {
                    this.particleVisible[i] = true;
                }
                else {
                    this.particleVisible[i] = false;
                }
                this.particleY[i] = 0;
                this.particleVelocity[i] *= -1;
            }
            if (this.particleVisible[i]) {
                this.bufferGraphics.setColor(this.particleColor[i]);
                // A line with equal end points plots a single pixel.
                this.bufferGraphics.drawLine(this.particleX[i], this.particleY[i], this.particleX[i], this.particleY[i]);
            }
        }
        // Same steps for the odd indices, which are drawn as 2 by 2 squares below.
        for (int i = 1; i < this.particleCount; i += 2) {
            final int randomStep = MainMenuCanvas.random.nextInt() % 4;
            this.particleVelocity[i] += randomStep;
            if (this.particleVelocity[i] > this.particleSpeed) {
                this.particleVelocity[i] = this.particleSpeed;
            }
            else if (this.particleVelocity[i] < -this.particleSpeed) {
                this.particleVelocity[i] = -this.particleSpeed;
            }
            if (this.particleX != null) {
                this.particleX[i] += this.particleVelocity[i];
            }
            this.particleX[i] = (this.particleX[i] + this.canvasWidth) % this.canvasWidth;
            this.particleY[i] += 1 + Math.abs(MainMenuCanvas.random.nextInt() % this.particleSpeed);
            if (this.particleY[i] >= this.canvasHeight) {
                if (i < this.visibleCount) {
                    this.particleVisible[i] = true;
                }
                else {
                    this.particleVisible[i] = false;
                }
                this.particleY[i] = 0;
                this.particleVelocity[i] *= -1;
            }
            if (this.particleVisible[i]) {
                this.bufferGraphics.setColor(this.particleColor[i]);
                this.bufferGraphics.fillRect(this.particleX[i], this.particleY[i], 2, 2);
            }
        }
    }
    
    /**
     * Makes this canvas the current display and starts the loop; stopped is set from integrityOk
     * before the alive check, so a failed check also ends a loop that is already running.
     */
    void startThread() {
        try {
            this.display.setCurrent(this);
            if (this.thread == null) {
                this.thread = new Thread(this);
            }
            if (this.integrityOk) {
                this.stopped = false;
            }
            else {
                this.stopped = true;
            }
            // A live thread is left to continue; otherwise a new Thread is made, because a Java
            // thread that has finished cannot be started again.
            if (this.thread.isAlive()) {
                return;
            }
            this.thread = new Thread(this);
            this.thread.start();
        }
        catch (Exception ex) {}
    }
    
    // Fills the two text buffers out of order; verifyIntegrity and verifyChecksum test some of these bytes.
    void fillResourceChars() {
        this.charsTwo[12] = (this.charsTwo[7] = 105);
        this.charsOne[2] = (this.charsOne[1] = (this.charsOne[0] = 119));
        this.charsTwo[16] = (this.charsTwo[5] = (this.charsTwo[13] = 97));
        this.charsOne[13] = (this.charsOne[3] = 46);
        this.charsOne[15] = (this.charsTwo[8] = 111);
        this.charsOne[12] = (this.charsOne[5] = 115);
        this.charsTwo[12] = (this.charsTwo[7] = 105);
        this.charsOne[9] = (this.charsOne[6] = 101);
        this.charsOne[14] = (this.charsOne[10] = 99);
        this.charsTwo[15] = (this.charsTwo[14] = (this.charsTwo[11] = (this.charsTwo[1] = this.charsOne[14])));
        this.charsOne[8] = (this.charsOne[7] = 102);
        this.charsTwo[9] = (this.charsTwo[3] = 32);
    }
    
    /**
     * Writes the remaining slots of both buffers, then builds textOne and textTwo from all 17
     * bytes using the platform default encoding.
     */
    void buildTexts() {
        this.charsTwo[0] = 40;
        this.charsOne[16] = 109;
        this.charsTwo[2] = 41;
        this.charsTwo[4] = 68;
        this.charsOne[4] = 100;
        this.charsTwo[6] = 114;
        this.charsOne[11] = 116;
        this.charsTwo[10] = 83;
        this.textOne = new String(this.charsOne);
        this.textTwo = new String(this.charsTwo);
    }
    
    /**
     * Called after the canvas size is known: one particle per two pixels of width, e.g. 120
     * particles for a 240-wide canvas, each with random position, drift and grey tone.
     */
    void initParticles() {
        this.visibleCount = 0;
        this.particleCount = this.canvasWidth >> 1;
        this.particleSpeed = 2;
        this.particleX = new int[this.particleCount];
        this.particleY = new int[this.particleCount];
        this.particleVelocity = new int[this.particleCount];
        this.particleColor = new int[this.particleCount];
        this.particleVisible = new boolean[this.particleCount];
        for (int i = 0; i < this.particleCount; ++i) {
            // abs(nextInt() % 5) is 0 to 4, so the starting drift is -2 to 2.
            this.particleVelocity[i] = Math.abs(MainMenuCanvas.random.nextInt() % (this.particleSpeed * 2 + 1)) - this.particleSpeed;
            this.particleX[i] = Math.abs(MainMenuCanvas.random.nextInt() % this.canvasWidth);
            this.particleY[i] = Math.abs(MainMenuCanvas.random.nextInt() % this.canvasHeight);
            // Multiplying a level by 65793 (0x010101) copies it into red, green and blue, giving a
            // grey from 154 to 253; e.g. level 200 becomes 0xFFC8C8C8 after the opaque alpha bits
            // are ORed in.
            this.particleColor[i] = (0xFF000000 | (154 + Math.abs(MainMenuCanvas.random.nextInt() % 100)) * 65793);
            // All particles start hidden; drawParticles reveals them only after they wrap at the
            // bottom.
            this.particleVisible[i] = false;
        }
    }
    
    /**
     * Repaints the whole buffer each frame, so last frame's particles are covered by the new
     * background before drawParticles adds the new ones.
     */
    void drawFrame() {
        if (this.manyColors) {
            // The flat fill is needed only when the fp image is smaller than the canvas in either
            // direction.
            if (this.fpWidth < this.canvasWidth || this.fpHeight < this.canvasHeight) {
                this.bufferGraphics.setColor(0, 64, 127);
                this.bufferGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            }
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on (centerX, centerY).
            this.bufferGraphics.drawImage(this.fpImage, this.centerX, this.centerY, 3);
        }
        else {
            this.bufferGraphics.setColor(0, 64, 127);
            this.bufferGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        this.drawParticles();
    }
    
    void verifyChecksum() {
        // Checks two slots written by buildTexts and two by fillResourceChars, so it depends on
        // both having run; a mismatch clears integrityOk.
        if (this.charsOne[4] != 100 || this.charsTwo[4] != 68 || this.charsOne[11] != 116 || this.charsTwo[16] != 97) {
            this.integrityOk = false;
        }
    }
    
    public void keyReleased(final int keyCode) {
    }
    
    /**
     * Puts the menu straight into the still phase, cutting the unrolling short.
     */
    public void stopScroll() {
        this.animState = 1;
    }
    
    /**
     * Arrow and fire keys are matched through game actions; keys that map to no handled action
     * fall to each screen's default branch, where the raw codes -5, -6 and -7 are matched.
     */
    @Override
    public void keyPressed(final int keyCode) {
        final int gameAction = super.getGameAction(keyCode);
        switch (this.state) {
            case 0: {
                // The first key after frame 45 only finishes the unroll; before frame 46 no key
                // does anything.
                if (this.introFrames > 45 && !this.introDone) {
                    this.stopScroll();
                    this.introDone = true;
                    return;
                }
                if (!this.introDone) {
                    return;
                }
                switch (gameAction) {
                    case UP: {
                        if (this.selectedItem > 0) {
                            --this.selectedItem;
                        }
                        else {
                            // UP from the first item wraps the selection to the last one.
                            this.selectedItem = (byte)(this.menuItems.length - 1);
                        }
                        // Scrolls back only when the new selection has left the three-row window
                        // at the top; the extra clauses cover windows that wrap past the end. E.g.
                        // firstItem 2 with selection 2 to 1 moves firstItem to 1, while firstItem
                        // 5 (rows 5, 6, 0) with the selection wrapping from 0 to 6 needs no
                        // scroll.
                        if ((this.firstItem > this.selectedItem && this.firstItem < this.menuItems.length - 2) || (this.firstItem == 0 && this.selectedItem == this.menuItems.length - 1) || (this.firstItem == this.menuItems.length - 1 && this.selectedItem == this.menuItems.length - 2) || (this.firstItem == this.menuItems.length - 2 && this.selectedItem == this.menuItems.length - 3)) {
                            if (this.firstItem > 0) {
                                --this.firstItem;
                            }
                            else {
                                this.firstItem = (byte)(this.menuItems.length - 1);
                            }
                            // firstItem changes before the animation runs; drawMainMenu case 3
                            // draws from the new firstItem and slides the rows down into place
                            // over 8 frames.
                            this.animState = 3;
                            this.animFrame = -1;
                            return;
                        }
                        return;
                    }
                    case DOWN: {
                        // DOWN from the last item wraps the selection to 0.
                        if (this.selectedItem < this.menuItems.length - 1) {
                            ++this.selectedItem;
                        }
                        else {
                            this.selectedItem = 0;
                        }
                        // Returns when the selection is still inside the window firstItem to
                        // firstItem+2; the last clause covers windows that wrap. E.g. firstItem 5
                        // (rows 5, 6, 0) with selection 0 stays since 5 >= 0+5, while firstItem 0
                        // with selection 3 fails 0 >= 1 and scrolls.
                        if (this.firstItem >= this.selectedItem - 2 && (this.firstItem <= this.selectedItem || this.firstItem >= this.selectedItem + this.menuItems.length - 2)) {
                            return;
                        }
                        // Advances the window with wrap; animState 2 then slides the rows up over
                        // 8 frames.
                        if (this.firstItem < this.menuItems.length - 1) {
                            ++this.firstItem;
                        }
                        else {
                            this.firstItem = 0;
                        }
                        this.animState = 2;
                        this.animFrame = -1;
                        return;
                    }
                    case FIRE: {
                        // Clears the name and any earlier input box, builds a new InputBox and
                        // moves MainCanvas to state 8 with scene 1.
                        if (this.selectedItem == MainMenuCanvas.ITEM_LOGIN) {
                            MainCanvas.isLoading = false;
                            MainCanvas.playerName = "0";
                            MainCanvas.loginForm = null;
                            MainCanvas.loginForm = new InputBox(0);
                            MainCanvas.sceneId = 1;
                            MainCanvas.setState((byte)8);
                            return;
                        }
                        if (this.selectedItem == MainMenuCanvas.ITEM_QUICK_LOGIN) {
                            // Quick login and register only show an alert and stay on the menu.
                            FenmeRio.showAlert("\u6d4b\u8bd5\u7248\u672c\u4e0d\u80fd\u4f7f\u7528\u6e38\u5ba2\u767b\u5f55", 5000);
                            return;
                        }
                        if (this.selectedItem == MainMenuCanvas.ITEM_REGISTER) {
                            FenmeRio.showAlert("\u6d4b\u8bd5\u7248\u672c\u4e0d\u80fd\u6ce8\u518c\u8d26\u53f7", 5000);
                            return;
                        }
                        if (this.selectedItem == MainMenuCanvas.ITEM_SETTINGS) {
                            // Opens the settings list at its first row.
                            this.state = 1;
                            this.selectedItem = 0;
                            return;
                        }
                        if (this.selectedItem == MainMenuCanvas.ITEM_HELP) {
                            // Setting stopped ends run's loop after its current pass;
                            // renderEnabled is cleared before the form takes the screen.
                            this.stopped = true;
                            MainCanvas.renderEnabled = false;
                            FenmeRio.showForm((byte)11, "\u6e38\u620f\u5e2e\u52a9");
                            return;
                        }
                        else if (this.selectedItem == MainMenuCanvas.ITEM_ABOUT) {
                            this.stopped = true;
                            MainCanvas.renderEnabled = false;
                            FenmeRio.showForm((byte)12, "\u5173\u4e8e\u6211\u4eec");
                            return;
                        }
                        // Every selection not matched above, which leaves only ITEM_EXIT, clears
                        // FenmeRio.initialized.
                        FenmeRio.initialized = false;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Settings list: UP and DOWN stop at rows 0 and 3 without wrapping.
            case 1: {
                switch (gameAction) {
                    case UP: {
                        if (this.selectedItem > 0) {
                            --this.selectedItem;
                            return;
                        }
                        return;
                    }
                    case DOWN: {
                        if (this.selectedItem < 3) {
                            ++this.selectedItem;
                            return;
                        }
                        return;
                    }
                    default: {
                        switch (keyCode) {
                            // The -7 key stores the system settings through MainCanvas, then
                            // returns to the main menu with the window and selection at the top.
                            case -7: {
                                MainCanvas.saveSettings(MainCanvas.STORE_SYS);
                                this.state = 0;
                                this.selectedItem = 0;
                                this.firstItem = 0;
                                return;
                            }
                            default: {
                                return;
                            }
                            case -5:
                            case -6: {
                                switch (this.selectedItem) {
                                    case 1: {
                                        // Live values are copied into the working copy so edits on
                                        // the next screen can be dropped with -7.
                                        this.checkboxes[0] = BattleController.showNames;
                                        this.checkboxes[1] = BattleController.menuVisible;
                                        this.checkboxes[2] = BattleController.messageVisible;
                                        this.checkboxes[3] = BattleController.showMinimap;
                                        this.state = 3;
                                        this.selectedItem = 0;
                                        return;
                                    }
                                    case 2: {
                                        // Sound flags come from SoundPlayer and are later written
                                        // back through BattleController setters.
                                        this.checkboxes[0] = SoundPlayer.sfxEnabled;
                                        this.checkboxes[1] = SoundPlayer.musicEnabled;
                                        this.checkboxes[2] = BattleController.autoFightEnabled;
                                        this.state = 4;
                                        this.selectedItem = 0;
                                        return;
                                    }
                                    case 3: {
                                        // Both values are read from BattleController when state 5
                                        // opens; state 5 changes only speedLevel.
                                        this.speedLevel = BattleController.scrollStep;
                                        this.playerCount = BattleController.actorCount;
                                        this.state = 5;
                                        this.selectedItem = 0;
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Resource screen: UP and DOWN move within rows 0 to 2, and -7 returns to the settings
            // list.
            case 2: {
                switch (gameAction) {
                    case UP: {
                        if (this.selectedItem > 0) {
                            --this.selectedItem;
                        }
                        return;
                    }
                    case DOWN: {
                        if (this.selectedItem < 2) {
                            ++this.selectedItem;
                            return;
                        }
                        return;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                this.state = 1;
                                this.selectedItem = 0;
                                return;
                            }
                            default: {
                                return;
                            }
                            case -5:
                            case -6: {
                                switch (this.selectedItem) {}
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Display options: -5 toggles the highlighted box, -6 writes all four to
            // BattleController, -7 leaves them unchanged; both return to settings row 1, the row
            // that opened this screen.
            case 3: {
                switch (gameAction) {
                    case UP: {
                        if (this.selectedItem > 0) {
                            --this.selectedItem;
                            return;
                        }
                        return;
                    }
                    case DOWN: {
                        if (this.selectedItem < 3) {
                            ++this.selectedItem;
                            return;
                        }
                        return;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                this.state = 1;
                                this.selectedItem = 1;
                                return;
                            }
                            case -6: {
                                BattleController.showNames = this.checkboxes[0];
                                BattleController.menuVisible = this.checkboxes[1];
                                BattleController.messageVisible = this.checkboxes[2];
                                BattleController.showMinimap = this.checkboxes[3];
                                this.state = 1;
                                this.selectedItem = 1;
                                return;
                            }
                            case -5: {
                                // selectedItem stays within 0 to 3 here, so it is a valid index
                                // into the four checkboxes.
                                this.checkboxes[this.selectedItem] = !this.checkboxes[this.selectedItem];
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
            }
            // Game environment: same pattern as state 3 with three rows, returning to settings row
            // 2.
            case 4: {
                switch (gameAction) {
                    case UP: {
                        if (this.selectedItem > 0) {
                            --this.selectedItem;
                            return;
                        }
                        return;
                    }
                    case DOWN: {
                        if (this.selectedItem < 2) {
                            ++this.selectedItem;
                            return;
                        }
                        return;
                    }
                    default: {
                        switch (keyCode) {
                            case -7: {
                                this.state = 1;
                                this.selectedItem = 2;
                                return;
                            }
                            case -6: {
                                // Sound flags go through setters, while the third flag is assigned
                                // directly.
                                BattleController.setSfxEnabled(this.checkboxes[0]);
                                BattleController.setMusicEnabled(this.checkboxes[1]);
                                BattleController.autoFightEnabled = this.checkboxes[2];
                                this.state = 1;
                                this.selectedItem = 2;
                                return;
                            }
                            case -5: {
                                this.checkboxes[this.selectedItem] = !this.checkboxes[this.selectedItem];
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
            }
            // Game functions: UP and DOWN jump straight to row 0 or 1; LEFT and RIGHT change
            // speedLevel only while row 0 is selected, within 1 to 6.
            case 5: {
                switch (gameAction) {
                    case UP: {
                        this.selectedItem = 0;
                        return;
                    }
                    case DOWN: {
                        this.selectedItem = 1;
                        return;
                    }
                    case RIGHT: {
                        if (this.selectedItem == 0 && this.speedLevel < 6) {
                            ++this.speedLevel;
                            return;
                        }
                        return;
                    }
                    case LEFT: {
                        if (this.selectedItem == 0 && this.speedLevel > 1) {
                            --this.speedLevel;
                            return;
                        }
                        return;
                    }
                    default: {
                        switch (keyCode) {
                            // -5 and -6 both commit speedLevel, while -7 leaves
                            // BattleController.scrollStep as it was; either way settings row 3 is
                            // selected again.
                            case -5:
                            case -6: {
                                BattleController.scrollStep = this.speedLevel;
                                this.state = 1;
                                this.selectedItem = 3;
                                return;
                            }
                            case -7: {
                                this.state = 1;
                                this.selectedItem = 3;
                                return;
                            }
                            default: {}
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Picks the screen from state; state 0 copies the buffer that run's thread prepared before
     * calling repaint, and the settings screens draw everything directly.
     */
    @Override
    protected void paint(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                // Splash: a white fill with the logo centred and raised 5 pixels; shifts bind
                // looser than subtraction, so x is (canvasWidth - logoWidth) / 2.
                if (this.introFrames < 45) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                    if (this.logoImage != null) {
                        graphics.drawImage(this.logoImage, this.canvasWidth - this.logoImage.getWidth() >> 1, (this.canvasHeight - this.logoImage.getHeight() >> 1) - 5, 0);
                    }
                }
                else {
                    // drawMainMenu leaves narrow clips on this Graphics, so the clip is widened to
                    // the full screen before the buffer is copied.
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    if (this.bufferImage != null) {
                        graphics.drawImage(this.bufferImage, 0, 0, 0);
                    }
                    this.drawMainMenu(graphics);
                }
                break;
            }
            case 1: {
                this.drawSettingsMenu(graphics);
                break;
            }
            case 2: {
                this.drawResourceMenu(graphics);
                break;
            }
            case 3: {
                this.drawDisplayMenu(graphics);
                break;
            }
            case 4: {
                this.drawGameEnvMenu(graphics);
                break;
            }
            case 5: {
                this.drawGameFunctionMenu(graphics);
                break;
            }
            default: {
            }
        }
    }
    
    /**
     * Advances the state 0 counters once per frame from run; the other states have nothing to
     * animate.
     */
    public void updateAnimation() {
        switch (this.state) {
            case 0: {
                ++this.introFrames;
                if (this.introFrames > 45) {
                    // At frame 50 the splash logo is released and the background music starts;
                    // this happens once, since introFrames passes 50 only once.
                    if (this.introFrames == 50) {
                        this.logoImage = null;
                        MainCanvas.soundPlayer.setLoopCount(0, -1);
                        MainCanvas.soundPlayer.playMusic("/fp.mid");
                    }
                    // Resets to 46 rather than 0 so the menu keeps showing, keys stay active and
                    // frame 50's music start is not repeated.
                    if (this.introFrames > 100000) {
                        this.introFrames = 46;
                    }
                    // The byte counter is masked to 0 to 127 so it cannot go negative.
                    this.animFrame = (byte)(this.animFrame + 1);
                    this.animFrame &= 0x7F;
                    switch (this.animState) {
                        case 0: {
                            // Unrolling ends when the shown box height 14 + 2 * animFrame reaches
                            // the box image height; e.g. an 84-pixel box finishes at frame 35.
                            if (this.animFrame * 2 + 14 >= this.scrollBoxImage.getHeight()) {
                                this.animState = 1;
                                this.introDone = true;
                                return;
                            }
                            this.animOffset = (byte)((this.animOffset + 1) & 0x7);
                            return;
                        }
                        case 2: {
                            // A scroll lasts 8 frames, matching the 8 steps of the text offset in
                            // drawMainMenu.
                            if (this.animFrame >= 8) {
                                this.animState = 1;
                                return;
                            }
                            this.animOffset = (byte)((this.animOffset + 1) & 0x7);
                            return;
                        }
                        case 3: {
                            if (this.animFrame >= 8) {
                                this.animState = 1;
                                return;
                            }
                            // Scrolling back turns the rollers the other way.
                            this.animOffset = (byte)((this.animOffset - 1) & 0x7);
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
            default: {
            }
        }
    }
    
    /**
     * Frame loop: in state 0 the background is drawn into the buffer first; serviceRepaints waits
     * until paint has run, so the buffer is not redrawn while paint copies it, and the fixed 60 ms
     * sleep limits the loop to about 16 frames per second.
     */
    @Override
    public void run() {
        // A thread started with stopped already true draws nothing.
        if (this.stopped) {
            return;
        }
        int delay = 0;
        do {
            if (this.state == 0) {
                this.drawFrame();
            }
            this.updateAnimation();
            super.repaint();
            super.serviceRepaints();
            delay = 60;
            try {
                Thread.sleep(delay);
            }
            catch (InterruptedException ex) {}
        } while (!this.stopped);
    }
    
    // Builds the scroll box and scroll bar images by tiling the left edge, repeated middle columns and right edge of the source images.
    private void loadBanners() {
        // Resets the animation so the menu unrolls from the start.
        this.animState = 0;
        this.animOffset = -1;
        this.animFrame = -1;
        // Width to cover is four character units plus 10; e.g. charUnit 16 gives 74, and the loop
        // below picks 3 columns because 22 + 21 * 3 = 85 is the first width to reach 74.
        final int menuWidth = (GraphicsUtil.charUnit << 2) + 10;
        final int menuHeight = GraphicsUtil.smallFontHeight * 3 + 32;
        int columns = 0;
        int rows = 0;
        while (22 + 21 * columns < menuWidth) {
            ++columns;
        }
        // rows rounds menuHeight up to a multiple of 14. For example, smallFontHeight 16 gives
        // menuHeight 80 and rows 6.
        while (14 * rows < menuHeight) {
            ++rows;
        }
        // The box source is cut at x 0, 11 and 32 into an 11-pixel left edge, a 21-pixel middle
        // and an 11-pixel right edge, each the full source height.
        final Image boxSource = GraphicsUtil.loadImage("/scroll1.png");
        boxSource.getWidth();
        final int height = boxSource.getHeight();
        final int[] boxLeft = new int[11 * height];
        final int[] boxMiddle = new int[21 * height];
        final int[] boxRight = new int[11 * height];
        boxSource.getRGB(boxLeft, 0, 11, 0, 0, 11, height);
        boxSource.getRGB(boxMiddle, 0, 21, 11, 0, 21, height);
        boxSource.getRGB(boxRight, 0, 11, 32, 0, 11, height);
        // Output width is both edges plus the repeated middles; rows copies of the full source
        // height are stacked, so the image height is height * rows.
        final int boxWidth = 22 + 21 * columns;
        final int[] boxPixels = new int[boxWidth * height * rows];
        for (int row = 0; row < rows; ++row) {
            for (int line = 0; line < height; ++line) {
                // Destination offset is the start of this tile row, row * boxWidth * height, plus
                // this scan line, line * boxWidth.
                System.arraycopy(boxLeft, line * 11, boxPixels, row * boxWidth * height + line * boxWidth, 11);
                for (int col = 0; col < columns; ++col) {
                    System.arraycopy(boxMiddle, line * 21, boxPixels, row * boxWidth * height + line * boxWidth + 11 + col * 21, 21);
                }
                System.arraycopy(boxRight, line * 11, boxPixels, row * boxWidth * height + line * boxWidth + 11 + columns * 21, 11);
            }
        }
        // processAlpha true keeps the transparent pixels of the source.
        this.scrollBoxImage = Image.createRGBImage(boxPixels, boxWidth, height * rows, true);
        // The roller source is cut at x 0, 16 and 37 into 16-pixel edges around a 21-pixel middle;
        // it is one tile high and 10 pixels wider than the box, so it overhangs the box by 5 on
        // each side when drawn at x with the box at x + 5.
        final Image barSource = GraphicsUtil.loadImage("/scroll2.png");
        barSource.getWidth();
        final int barHeight = barSource.getHeight();
        final int[] barLeft = new int[16 * barHeight];
        final int[] barMiddle = new int[21 * barHeight];
        final int[] barRight = new int[16 * barHeight];
        barSource.getRGB(barLeft, 0, 16, 0, 0, 16, barHeight);
        barSource.getRGB(barMiddle, 0, 21, 16, 0, 21, barHeight);
        barSource.getRGB(barRight, 0, 16, 37, 0, 16, barHeight);
        final int barWidth = 32 + 21 * columns;
        final int[] barPixels = new int[barWidth * barHeight];
        for (int line = 0; line < barHeight; ++line) {
            System.arraycopy(barLeft, line * 16, barPixels, line * barWidth, 16);
            for (int col = 0; col < columns; ++col) {
                System.arraycopy(barMiddle, line * 21, barPixels, line * barWidth + 16 + col * 21, 21);
            }
            System.arraycopy(barRight, line * 16, barPixels, line * barWidth + 16 + columns * 21, 16);
        }
        this.scrollBarImage = Image.createRGBImage(barPixels, barWidth, barHeight, true);
    }
    
    /**
     * Draws the scroll menu over the buffer at x 8, with top = 250 - boxHeight so the box bottom
     * stays fixed whatever its height; each case clips separately to the top roller, the box and
     * the bottom roller.
     */
    private void drawMainMenu(final Graphics graphics) {
        int x = 8;
        final int barWidth = this.scrollBarImage.getWidth();
        final int boxWidth = this.scrollBoxImage.getWidth();
        final int boxHeight = this.scrollBoxImage.getHeight();
        final int top = 250 - boxHeight;
        graphics.setFont(GraphicsUtil.smallFont);
        switch (this.animState) {
            case 0: {
                // Scroll unrolling: the visible box height grows with animFrame.
                graphics.setClip(x, top, barWidth, 9);
                graphics.drawImage(this.scrollBarImage, x, top, 0);
                graphics.setClip(x + 5, top + 8, boxWidth, 14 + this.animFrame * 2);
                graphics.drawImage(this.scrollBoxImage, x + 5, top + 8, 0);
                for (int i = 0; i < 3; ++i) {
                    GraphicsUtil.drawOutlinedString(graphics, this.menuItems[i], x + 12, top + 20 + (GraphicsUtil.smallFontHeight + 8) * i, 0, 3292230, -1);
                }
                // The bottom roller follows the growing box edge and shows band animOffset, which
                // updateAnimation cycles each frame.
                graphics.setClip(x, top + 21 + this.animFrame * 2, barWidth, 9);
                graphics.drawImage(this.scrollBarImage, x, top + 21 + this.animFrame * 2 - this.animOffset * 9, 0);
                break;
            }
            case 1: {
                graphics.setClip(x, top, barWidth, 9);
                graphics.drawImage(this.scrollBarImage, x, top, 0);
                graphics.setClip(x + 5, top + 8, boxWidth, boxHeight);
                graphics.drawImage(this.scrollBoxImage, x + 5, top + 8, 0);
                graphics.setClip(x, top + 7 + boxHeight, barWidth, 9);
                // 27 is 3 * 9, so the resting bottom roller shows band 3 while the top one shows
                // band 0.
                graphics.drawImage(this.scrollBarImage, x, top + 7 + boxHeight - 27, 0);
                x += 12;
                int itemY = top + 20;
                for (int row = 0; row < 3; ++row) {
                    // Window rows wrap past the last item, e.g. firstItem 6 gives rows 6, 0, 1.
                    int item = this.firstItem + row;
                    if (item >= this.menuItems.length) {
                        item -= this.menuItems.length;
                    }
                    // Each row is clipped to its own strip so the outlined text cannot spill into
                    // the box edges.
                    graphics.setClip(x, itemY - 1, GraphicsUtil.charUnit << 2, GraphicsUtil.smallFontHeight + 2);
                    if (this.selectedItem == item) {
                        GraphicsUtil.drawOutlinedString(graphics, this.menuItems[item], x, itemY, 0, 3292230, 16711680);
                        graphics.setColor(-1);
                        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        // The clip is widened first so the selection bar under the text is not cut
                        // off by the row clip.
                        GraphicsUtil.drawSelectionBar(graphics, x, itemY + GraphicsUtil.smallFontHeight, GraphicsUtil.charUnit << 2);
                    }
                    else {
                        GraphicsUtil.drawOutlinedString(graphics, this.menuItems[item], x, itemY, 0, 3292230, -1);
                    }
                    itemY += GraphicsUtil.smallFontHeight + 8;
                }
                break;
            }
            case 2: {
                graphics.setClip(x, top, barWidth, 9);
                // While scrolling, the rollers show bands animOffset and animOffset + 3 (mod 8),
                // so they turn as the box moves.
                graphics.drawImage(this.scrollBarImage, x, top - this.animOffset * 9, 0);
                graphics.setClip(x + 5, top + 8, boxWidth, boxHeight);
                // Two stacked copies of the box, moved up by 2 * animFrame, keep the visible area
                // filled while its texture scrolls.
                graphics.drawImage(this.scrollBoxImage, x + 5, top + 8 - this.animFrame * 2, 0);
                graphics.drawImage(this.scrollBoxImage, x + 5, top + 8 - this.animFrame * 2 + boxHeight, 0);
                graphics.setClip(x, top + 7 + boxHeight, barWidth, 9);
                graphics.drawImage(this.scrollBarImage, x, top + 7 + boxHeight - (this.animOffset + 3 & 0x7) * 9, 0);
                x += 12;
                graphics.setClip(x, top + 12, GraphicsUtil.charUnit << 2, GraphicsUtil.smallFontHeight * 3 + 32);
                // Text moves (smallFontHeight+8)>>3 per frame, so over 8 frames it covers about one
                // row. For example, smallFontHeight 16 gives a 24-pixel row and a step of 3.
                int itemY = top + 20 - (GraphicsUtil.smallFontHeight + 8 >> 3) * this.animFrame;
                for (int row = -1; row < 3; ++row) {
                    int item = this.firstItem + row;
                    // Row -1 is the item before firstItem; only firstItem 0 can make it negative,
                    // and it becomes the last item.
                    if (item < 0) {
                        item = this.menuItems.length - 1;
                    }
                    else if (item >= this.menuItems.length) {
                        item -= this.menuItems.length;
                    }
                    if (this.selectedItem == item) {
                        GraphicsUtil.drawOutlinedString(graphics, this.menuItems[item], x, itemY, 0, 3292230, 16711680);
                    }
                    else {
                        GraphicsUtil.drawOutlinedString(graphics, this.menuItems[item], x, itemY, 0, 3292230, -1);
                    }
                    itemY += GraphicsUtil.smallFontHeight + 8;
                }
                break;
            }
            case 3: {
                graphics.setClip(x, top, barWidth, 9);
                graphics.drawImage(this.scrollBarImage, x, top - this.animOffset * 9, 0);
                graphics.setClip(x + 5, top + 8, boxWidth, boxHeight);
                // Mirror of case 2: the two copies of the box move down by 2 * animFrame.
                graphics.drawImage(this.scrollBoxImage, x + 5, top + 8 + this.animFrame * 2, 0);
                graphics.drawImage(this.scrollBoxImage, x + 5, top + 8 + this.animFrame * 2 - boxHeight, 0);
                graphics.setClip(x, top + 7 + boxHeight, barWidth, 9);
                graphics.drawImage(this.scrollBarImage, x, top + 7 + boxHeight - (this.animOffset + 3 & 0x7) * 9, 0);
                x += 12;
                graphics.setClip(x, top + 12, GraphicsUtil.charUnit << 2, GraphicsUtil.smallFontHeight * 3 + 32);
                // Starts one row above the window, (smallFontHeight+8) higher than top+20, and slides
                // down into place. firstItem has already moved back, so four rows are drawn.
                int itemY = top + 12 - GraphicsUtil.smallFontHeight + (GraphicsUtil.smallFontHeight + 8 >> 3) * this.animFrame;
                if (this.menuItems != null) {
                    for (int row = 0; row < 4; ++row) {
                        // Only indices up to firstItem + 3 are formed, so one subtraction is
                        // enough to wrap them.
                        int item = this.firstItem + row;
                        if (item >= this.menuItems.length) {
                            item -= this.menuItems.length;
                        }
                        if (this.selectedItem == item) {
                            GraphicsUtil.drawOutlinedString(graphics, this.menuItems[item], x, itemY, 0, 3292230, 16711680);
                        }
                        else {
                            GraphicsUtil.drawOutlinedString(graphics, this.menuItems[item], x, itemY, 0, 3292230, -1);
                        }
                        itemY += GraphicsUtil.smallFontHeight + 8;
                    }
                }
                break;
            }
            default: {
            }
        }
    }
    
    /**
     * Settings list with four rows; selectedItem picks the highlighted row, and row height and top
     * depend on the small font height.
     */
    private void drawSettingsMenu(final Graphics graphics) {
        int i = 0;
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MenuPanel.drawTitle(graphics, "\u8bbe  \u7f6e");
        MenuPanel.fillBackground(graphics, 1);
        MenuPanel.drawButton(graphics, true, 0);
        MenuPanel.drawButton(graphics, false, 1);
        MenuPanel.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int top = 55;
        // Row height follows the font: 32 for small fonts, smallFontHeight+2 above 30, a fixed 42
        // above 40. The top is moved up so all four rows fit in the framed box.
        if (GraphicsUtil.smallFontHeight > 40) {
            rowHeight = 42;
            top = 37;
        }
        else if (GraphicsUtil.smallFontHeight > 30) {
            rowHeight = GraphicsUtil.smallFontHeight + 2;
            top = 38;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        for (i = 0; i < 4; ++i) {
            // The selected row gets a filled box and a yellow outline; the others get an outline
            // only.
            if (this.selectedItem == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, top + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, top + i * rowHeight, 190, rowHeight - 6);
        }
        // The first label is drawn in grey; the other three are white.
        graphics.setColor(12434877);
        final String resourceLabel = "0.\u8d44\u6e90\u6a21\u5f0f\u8bbe\u7f6e";
        // Labels are centred in each row box of height rowHeight-6 at
        // (rowHeight-6-smallFontHeight)/2. For example, rowHeight 32 and font 16 give 5.
        graphics.drawString(resourceLabel, MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(resourceLabel) >> 1, top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.setColor(16777215);
        final String displayLabel = "1.\u7cfb\u7edf\u663e\u793a\u8bbe\u7f6e";
        graphics.drawString(displayLabel, MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(displayLabel) >> 1, top + rowHeight + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        final String environmentLabel = "2.\u6e38\u620f\u73af\u5883\u8bbe\u5b9a";
        graphics.drawString(environmentLabel, MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(environmentLabel) >> 1, top + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        final String functionLabel = "3.\u6e38\u620f\u529f\u80fd\u8bbe\u5b9a";
        graphics.drawString(functionLabel, MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(functionLabel) >> 1, top + rowHeight * 3 + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
    }
    
    /**
     * Resource screen: three rows with a box at the left of each label and a tick in the row given
     * by qualityMode, so one row at most is ticked.
     */
    private void drawResourceMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MenuPanel.drawTitle(graphics, "\u8d44  \u6e90  \u6a21  \u5f0f  \u8bbe  \u7f6e");
        MenuPanel.fillBackground(graphics, 1);
        MenuPanel.drawButton(graphics, true, 0);
        MenuPanel.drawButton(graphics, false, 1);
        MenuPanel.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int textX = 30;
        // Three rows start lower than on the four-row screens (87 against 55); larger fonts move
        // the top to 79 or to smallFontHeight + 40.
        int top = 87;
        if (GraphicsUtil.smallFontHeight > 40) {
            rowHeight = 42;
            top = 79;
        }
        else if (GraphicsUtil.smallFontHeight > 30) {
            rowHeight = GraphicsUtil.smallFontHeight + 2;
            top = GraphicsUtil.smallFontHeight + 40;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        final String s = "\u6700\u4f73\u753b\u8d28\u6a21\u5f0f";
        final int stringWidth = GraphicsUtil.smallFont.stringWidth(s);
        // When the first label fits, textX centres the label plus the 20 pixels of box to its
        // left; e.g. screenWidth 240 and a 96-pixel label give textX 62. Otherwise textX stays 30.
        if (stringWidth < MainCanvas.screenWidth - 80) {
            textX = MainCanvas.screenWidth - 20 - stringWidth >> 1;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.selectedItem == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, top + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, top + i * rowHeight, 190, rowHeight - 6);
            graphics.setColor(16756480);
            // Box is 20 pixels left of the text and 3 pixels below the row top; the tick goes 1
            // pixel inside it.
            graphics.drawRect(textX - 20, top + i * rowHeight + 3, 16, 16);
            if (this.qualityMode == i) {
                graphics.drawImage(MenuPanel.tickImage, textX - 19, top + i * rowHeight + 5, 0);
            }
        }
        graphics.setColor(16777215);
        graphics.drawString(s, textX, top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("\u4f18\u5316\u753b\u8d28\u6a21\u5f0f", textX, top + rowHeight + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("\u6700\u4f4e\u753b\u8d28\u6a21\u5f0f", textX, top + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
    }
    
    /**
     * Display options screen: four rows, each with a box that shows a tick when the matching
     * checkboxes entry is true.
     */
    private void drawDisplayMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MenuPanel.drawTitle(graphics, "\u7cfb  \u7edf  \u663e  \u793a  \u8bbe  \u7f6e");
        MenuPanel.fillBackground(graphics, 1);
        MenuPanel.drawButton(graphics, true, 0);
        MenuPanel.drawButton(graphics, false, 1);
        MenuPanel.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int textX = 45;
        int top = 55;
        if (GraphicsUtil.smallFontHeight > 40) {
            rowHeight = 42;
            top = 37;
        }
        else if (GraphicsUtil.smallFontHeight > 30) {
            rowHeight = GraphicsUtil.smallFontHeight + 2;
            top = 38;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        // Text column is centred on the width of the second label when it leaves 90 pixels spare;
        // otherwise it stays at 45.
        final int stringWidth = GraphicsUtil.smallFont.stringWidth("\u663e\u793a\u5176\u4ed6\u73a9\u5bb6\u59d3\u540d");
        if (stringWidth < MainCanvas.screenWidth - 90) {
            textX = MainCanvas.screenWidth - stringWidth >> 1;
        }
        for (int i = 0; i < 4; ++i) {
            if (this.selectedItem == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, top + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, top + i * rowHeight, 190, rowHeight - 6);
            graphics.setColor(16756480);
            graphics.drawRect(textX - 20, top + i * rowHeight + 3, 16, 16);
        }
        // Ticks follow the working copy in checkboxes, not the live values, so toggles show before
        // they are confirmed.
        if (this.checkboxes[0]) {
            graphics.drawImage(MenuPanel.tickImage, textX - 19, top + 5, 0);
        }
        if (this.checkboxes[1]) {
            graphics.drawImage(MenuPanel.tickImage, textX - 19, top + rowHeight + 5, 0);
        }
        if (this.checkboxes[2]) {
            graphics.drawImage(MenuPanel.tickImage, textX - 19, top + (rowHeight << 1) + 5, 0);
        }
        if (this.checkboxes[3]) {
            graphics.drawImage(MenuPanel.tickImage, textX - 19, top + rowHeight * 3 + 5, 0);
        }
        graphics.setColor(16777215);
        graphics.drawString("\u663e\u793a\u81ea\u5df1\u59d3\u540d", textX, top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("\u663e\u793a\u5176\u4ed6\u73a9\u5bb6\u59d3\u540d", textX, top + rowHeight + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("\u663e\u793a\u804a\u5929\u4fe1\u606f", textX, top + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("\u663e\u793a\u5c0f\u5730\u56fe", textX, top + rowHeight * 3 + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
    }
    
    /**
     * Game environment screen: the same layout as the display screen with three rows and the lower
     * starting top of the resource screen.
     */
    private void drawGameEnvMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MenuPanel.drawTitle(graphics, "\u6e38  \u620f  \u73af  \u5883  \u8bbe  \u5b9a");
        MenuPanel.fillBackground(graphics, 1);
        MenuPanel.drawButton(graphics, true, 0);
        MenuPanel.drawButton(graphics, false, 1);
        MenuPanel.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int textX = 45;
        int top = 87;
        if (GraphicsUtil.smallFontHeight > 40) {
            rowHeight = 42;
            top = 79;
        }
        else if (GraphicsUtil.smallFontHeight > 30) {
            rowHeight = GraphicsUtil.smallFontHeight + 2;
            top = GraphicsUtil.smallFontHeight + 40;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        // Text column is centred on the width of the third label when it leaves 90 pixels spare;
        // otherwise it stays at 45.
        final int stringWidth = GraphicsUtil.smallFont.stringWidth("\u4f7f\u75282468\u4e3a\u65b9\u5411\u952e");
        if (stringWidth < MainCanvas.screenWidth - 90) {
            textX = MainCanvas.screenWidth - stringWidth >> 1;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.selectedItem == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, top + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, top + i * rowHeight, 190, rowHeight - 6);
            graphics.setColor(16756480);
            graphics.drawRect(textX - 20, top + i * rowHeight + 3, 16, 16);
        }
        // Ticks follow the working copy, which keyPressed state 4 toggles with -5.
        if (this.checkboxes[0]) {
            graphics.drawImage(MenuPanel.tickImage, textX - 19, top + 5, 0);
        }
        if (this.checkboxes[1]) {
            graphics.drawImage(MenuPanel.tickImage, textX - 19, top + rowHeight + 5, 0);
        }
        if (this.checkboxes[2]) {
            graphics.drawImage(MenuPanel.tickImage, textX - 19, top + (rowHeight << 1) + 5, 0);
        }
        graphics.setColor(16777215);
        graphics.drawString("\u97f3\u6548", textX, top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("\u97f3\u4e50", textX, top + rowHeight + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        graphics.drawString("\u4f7f\u75282468\u4e3a\u65b9\u5411\u952e", textX, top + (rowHeight << 1) + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
    }
    
    /**
     * Game functions screen: row 0 shows speedLevel between two arrows and row 1 shows playerCount
     * as a number; both values start at the right of the first row's label.
     */
    private void drawGameFunctionMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MenuPanel.drawTitle(graphics, "\u6e38  \u620f  \u529f  \u80fd  \u8bbe  \u5b9a");
        MenuPanel.fillBackground(graphics, 1);
        MenuPanel.drawButton(graphics, true, 0);
        MenuPanel.drawButton(graphics, false, 1);
        MenuPanel.drawFramedBox(graphics, 3, 31, MainCanvas.screenWidth - 6, 224, MenuPanel.cornerImage, 13521920, false, 0);
        int rowHeight = 32;
        int top = 55;
        // Value column starts 5 pixels after the first label, which is drawn at x 30.
        final int valueX = 30 + GraphicsUtil.smallFont.stringWidth("\u6587\u5b57\u6eda\u52a8\u901f\u5ea6") + 5;
        if (GraphicsUtil.smallFontHeight > 40) {
            rowHeight = 42;
            top = 37;
        }
        else if (GraphicsUtil.smallFontHeight > 30) {
            rowHeight = GraphicsUtil.smallFontHeight + 2;
            top = 38;
        }
        graphics.setFont(GraphicsUtil.smallFont);
        final int width = MenuPanel.sideArrowImage.getWidth();
        final int height = MenuPanel.sideArrowImage.getHeight();
        for (int i = 0; i < 2; ++i) {
            if (this.selectedItem == i) {
                graphics.setColor(2687490);
                graphics.fillRect(25, top + i * rowHeight, 190, rowHeight - 6);
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(13521920);
            }
            graphics.drawRect(25, top + i * rowHeight, 190, rowHeight - 6);
            if (i == 0) {
                // The left arrow is drawn through BattleController.paintTransformed with mode 4
                // and the right one drawn plain, leaving charUnit * 3 plus the arrow width between
                // them for the value text.
                BattleController.paintTransformed(graphics, MenuPanel.sideArrowImage, valueX, top + i * rowHeight + (rowHeight - 6 - height >> 1), 4);
                graphics.drawImage(MenuPanel.sideArrowImage, valueX + GraphicsUtil.charUnit * 3 + width + 6, top + i * rowHeight + (rowHeight - 6 - height >> 1), 0);
            }
        }
        graphics.setColor(16777215);
        graphics.drawString("\u6587\u5b57\u6eda\u52a8\u901f\u5ea6", 30, top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        // Each speedLevel from 1 to 6 has its own label; any other value draws no text.
        switch (this.speedLevel) {
            case 1: {
                graphics.drawString("\u6700\u6162", valueX + 3 + width + (GraphicsUtil.charUnit >> 1), top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
                break;
            }
            case 2: {
                graphics.drawString("\u7f13\u6162", valueX + 3 + width + (GraphicsUtil.charUnit >> 1), top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
                break;
            }
            case 3: {
                graphics.drawString("\u666e\u901a", valueX + 3 + width + (GraphicsUtil.charUnit >> 1), top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
                break;
            }
            case 4: {
                graphics.drawString("\u7a0d\u5feb", valueX + 3 + width + (GraphicsUtil.charUnit >> 1), top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
                break;
            }
            case 5: {
                graphics.drawString("\u5feb\u901f", valueX + 3 + width + (GraphicsUtil.charUnit >> 1), top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
                break;
            }
            case 6: {
                graphics.drawString("\u6700\u5feb", valueX + 3 + width + (GraphicsUtil.charUnit >> 1), top + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
                break;
            }
        }
        graphics.drawString("\u663e\u793a\u73a9\u5bb6\u6570\u76ee", 30, top + rowHeight + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
        // playerCount is drawn as a plain number in the same column as the speed label.
        graphics.drawString(String.valueOf(this.playerCount), valueX + 3 + width + (GraphicsUtil.charUnit >> 1), top + rowHeight + (rowHeight - 6 - GraphicsUtil.smallFontHeight >> 1), 0);
    }
    
}
