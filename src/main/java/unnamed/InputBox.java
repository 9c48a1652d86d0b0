/*
 * Runs a digit-only text entry box in four layouts chosen by the constructor's state. Mode 0 is a
 * login screen with name, password and two server choices. Mode 1 is a registration screen with a
 * name and two server choices. Modes 2 and 3 are captioned dialogs with one or two fields. Each
 * frame, processInput reads keys through MainCanvas, edits inputBuffer, moves focusIndex, and
 * writes the accepted name, password and server type into MainCanvas (the server type also into
 * NetworkThread). drawScreen paints modes 0 and 1 and drawDialog the captioned modes, both from
 * the same currentText, secondText and focusIndex. Results are reported only through the ready and
 * confirmed flags, which this class sets but never clears.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InputBox {

    static Image logoImage;
    public static Image bgImage;
    public static Image backgroundTile;
    /**
     * Static images shared by every box, loaded on first construction in mode 0 or 1 and kept
     * afterwards. drawScreen draws cornerImage at the frame corners, choiceImage as a two-state
     * toggle and swordImage as a decoration, so it depends on one such box having been built.
     */
    protected static Image cornerImage;
    protected static Image choiceImage;
    protected static Image swordImage;
    /**
     * Editable text of the field that has focus. processInput caps it at 11 characters and reloads
     * it from the stored name, password or other field whenever focus moves between text fields.
     */
    protected StringBuffer inputBuffer = new StringBuffer();

    private String title;
    /**
     * Display copy of inputBuffer for the focused field (the first field in mode 3), refreshed
     * after every edit; drawDialog and drawCursorText draw it.
     */
    public String currentText = "";
    /**
     * Text of the second field, used only in mode 3, where it is swapped in and out of inputBuffer
     * as focus changes.
     */
    public String secondText = "";
    /**
     * Set when entry is accepted: a non-empty field in mode 2, both fields non-empty in mode 3, or
     * valid stored values at the submit position in modes 0 and 1.
     */
    public boolean ready;
    /**
     * Set by key -7 in modes 0 to 3, whatever the fields hold.
     */
    public boolean confirmed;
    /**
     * Selects the hint drawScreen shows: a roleNames entry in mode 0, or the fixed prompt instead
     * of the scrolling notice in mode 1.
     */
    public boolean hintActive;
    /**
     * Frames left before a mode 0 validation hint clears; set to 50 on a failed submit and
     * decremented only while focus is 0 or 1.
     */
    public int countdown;
    /**
     * Position in the form. Mode 0: 0 name, 1 password, 2 and 3 the server choices, 4 submit. Mode
     * 1: 0 name, 1 and 2 server choices, 3 submit. Mode 3: 0 or 1 for the two fields.
     */
    public byte focusIndex;
    /**
     * Layout chosen at construction; nothing in this class changes it afterwards.
     */
    private byte mode;
    /**
     * Blink counter shared by drawDialog and drawCursorText, cycling 0 to 6. The cursor bar shows
     * only on 0, so once every seven draws.
     */
    private byte cursorTick;

    /**
     * Builds a captioned box. It is the only constructor that sets title, which drawDialog
     * measures and draws, and it loads no images.
     */
    public InputBox(String caption, int state) {
        this.title = caption;
        this.focusIndex = 0;
        MainCanvas.clearKey();
        this.mode = (byte) state;
    }

    public InputBox(int state) {
        // Title stays null here, and drawDialog passes title to stringWidth, so boxes from this
        // constructor are painted with drawScreen.
        this.title = null;
        this.focusIndex = 0;
        this.mode = (byte) state;
        MainCanvas.clearKey();

        if (this.mode == 0) {
            // Each image is loaded only if an earlier box has not already loaded it, because the
            // fields are static.
            if (cornerImage == null) {
                cornerImage = GraphicsUtil.loadImage("/corner_new4.png");
            }
            if (choiceImage == null) {
                choiceImage = GraphicsUtil.loadImage("/choice_new.png");
            }
            if (swordImage == null) {
                swordImage = GraphicsUtil.loadImage("/sword_new.png");
            }
            // The password is cleared before loadSettings(0) runs, so the login form starts with
            // an empty password unless that call sets one.
            MainCanvas.password = "";
            MainCanvas.loadSettings(0);
            // A stored name longer than 10 characters, for example an 11-digit one, starts focus
            // at index 3, the second server choice, rather than at the name field.
            if (MainCanvas.userName.length() > 10) {
                this.focusIndex = 3;
            }
            // Seeding the buffer with the stored name makes it editable at once at focus 0.
            this.inputBuffer.append(MainCanvas.userName);
            this.currentText = MainCanvas.userName;
        } else if (this.mode == 1) {
            if (cornerImage == null) {
                cornerImage = GraphicsUtil.loadImage("/corner_new4.png");
            }
            if (choiceImage == null) {
                choiceImage = GraphicsUtil.loadImage("/choice_new.png");
            }
            if (swordImage == null) {
                swordImage = GraphicsUtil.loadImage("/sword_new.png");
            }
        }
    }

    // Handles digit key input and focus navigation
    public void processInput() {
        // Hint state is updated before any key is read. In mode 0, a failed submit's hint lasts 51
        // calls (countdown 50 down to -1) while editing name or password, and is forced on at
        // submit. In mode 1 it is on only at submit.
        if (this.mode == 0) {
            if (this.focusIndex == 0 || this.focusIndex == 1) {
                this.countdown--;
                if (this.countdown < 0) {
                    this.hintActive = false;
                }
            } else if (this.focusIndex == 4) {
                this.hintActive = true;
            }
        } else if (this.mode == 1) {
            if (this.focusIndex == 3) {
                this.hintActive = true;
            } else {
                this.hintActive = false;
            }
        }

        // The buffer is capped at 11 characters, which is also the minimum user-name length
        // checked on submit, so a valid name is exactly 11 digits. A raw 8 is not accepted. The
        // digit 8 is appended only when the call returns Canvas.KEY_NUM8, the 8 key's code.
        if (this.inputBuffer.length() < 11) {
            // At most one digit is appended per call, since getPressedDigit is read once; values
            // outside the accepted set append nothing.
            int digit = MainCanvas.getPressedDigit();
            if (digit >= 0 && digit < 8 || digit > 8 && digit < 10 || digit == Canvas.KEY_NUM8) {
                if (digit == Canvas.KEY_NUM8) {
                    digit = 8;
                }
                this.inputBuffer.append(digit);
                // Mode 3 mirrors the buffer into whichever field has focus; every other mode
                // mirrors it into currentText.
                if (this.mode == 3) {
                    if (this.focusIndex == 0) {
                        this.currentText = this.inputBuffer.toString();
                    } else {
                        this.secondText = this.inputBuffer.toString();
                    }
                } else {
                    this.currentText = this.inputBuffer.toString();
                }
            }
        }

        // Key 3 is read once because it has two roles. In the text-field states listed below, it
        // or key -8 deletes the last character. Elsewhere in modes 0 and 1 it moves focus back
        // like key 1.
        boolean leftPressed = MainCanvas.isKeyPressed(3);
        if ((leftPressed || MainCanvas.isKeyPressed(-8))
                && (this.mode == 2 || this.mode == 3
                || (this.mode == 0 && this.focusIndex < 2)
                || (this.mode == 1 && this.focusIndex == 0))) {
            // The branch returns even when the buffer is empty, so in these states a pressed
            // delete key stops the select and -7 checks below from running that frame.
            int len = this.inputBuffer.length();
            if (len > 0) {
                this.inputBuffer.deleteCharAt(len - 1);
                if (this.mode == 3) {
                    if (this.focusIndex == 0) {
                        this.currentText = this.inputBuffer.toString();
                    } else {
                        this.secondText = this.inputBuffer.toString();
                    }
                } else {
                    this.currentText = this.inputBuffer.toString();
                }
            }
            // a deletion ends this frame's input handling
            return;
        } else if (this.mode == 3) {
            // Keys 1 and 2 pick the first or second field. The buffer is saved into the field
            // being left and reloaded from the one gaining focus, but only when focus really
            // changes, so pressing the key for the focused field keeps its text.
            if (MainCanvas.isKeyPressed(1)) {
                if (this.focusIndex != 0) {
                    this.secondText = this.inputBuffer.toString();
                    this.inputBuffer.setLength(0);
                    this.inputBuffer.append(this.currentText);
                }
                this.focusIndex = 0;
            } else if (MainCanvas.isKeyPressed(2)) {
                if (this.focusIndex != 1) {
                    this.currentText = this.inputBuffer.toString();
                    this.inputBuffer.setLength(0);
                    this.inputBuffer.append(this.secondText);
                }
                this.focusIndex = 1;
            }
        } else if (this.mode != 2) {
            // Modes 0 and 1 navigate: key 1 or leftPressed moves up, key 2 or 4 moves down. Mode 2
            // has one field and no navigation.
            if (MainCanvas.isKeyPressed(1) || leftPressed) {
                if (this.focusIndex > 0) {
                    this.focusIndex--;
                    // Moving up from the password to the name in mode 0 saves the typed password
                    // before the buffer is replaced.
                    if (this.mode == 0 && this.focusIndex == 0) {
                        MainCanvas.password = this.currentText;
                    }
                }

                // Mode 0 then reloads the buffer for the new position: the name at 0, the password
                // at 1, and empty at the server choices and submit.
                if (this.mode == 0) {
                    this.inputBuffer.setLength(0);
                    if (this.focusIndex == 0) {
                        this.inputBuffer.append(MainCanvas.userName);
                        this.currentText = this.inputBuffer.toString();
                    }
                    if (this.focusIndex == 1) {
                        this.inputBuffer.append(MainCanvas.password);
                        this.currentText = this.inputBuffer.toString();
                    }
                }
            }

            if (MainCanvas.isKeyPressed(2) || MainCanvas.isKeyPressed(4)) {
                // Moving down in mode 0 commits the field being left. From the name it stores
                // userName and loads the password; from the password it stores it and empties the
                // buffer. Focus stops at 4.
                if (this.mode == 0) {
                    if (this.focusIndex == 0) {
                        MainCanvas.userName = this.currentText;
                        this.inputBuffer.setLength(0);
                        this.inputBuffer.append(MainCanvas.password);
                        this.currentText = MainCanvas.password;
                    }
                    if (this.focusIndex == 1) {
                        MainCanvas.password = this.currentText;
                        this.inputBuffer.setLength(0);
                    }
                    if (this.focusIndex < 4) {
                        this.focusIndex++;
                    }
                } else {
                    // Mode 1 stores the name only when leaving index 0 and leaves the buffer as it
                    // is; focus stops at 3.
                    if (this.focusIndex == 0) {
                        MainCanvas.userName = this.currentText;
                    }
                    if (this.focusIndex < 3) {
                        this.focusIndex++;
                    }
                }
            }
        }

        // Key -6 or 8 is the select action, handled in the else branch. Only when neither is
        // pressed is -7 checked, and it sets confirmed alike in modes 0 to 3.
        if (!MainCanvas.isKeyPressed(-6) && !MainCanvas.isKeyPressed(8)) {
            if (MainCanvas.isKeyPressed(-7)) {
                if (this.mode != 2 && this.mode != 3) {
                    if (this.mode == 0) {
                        this.confirmed = true;
                    }
                    if (this.mode == 1) {
                        this.confirmed = true;
                    }
                } else {
                    this.confirmed = true;
                }
            }
        } else {
            // len is read before any branch changes the buffer, and it decides below whether the
            // focused field counts as filled.
            int len = this.inputBuffer.length();
            // Selecting a server choice records it in both MainCanvas and NetworkThread and jumps
            // to submit. In mode 0, index 2 gives serverType 0 and index 3 gives 1.
            if (this.mode == 0 && (this.focusIndex == 2 || this.focusIndex == 3)) {
                MainCanvas.serverType = NetworkThread.serverType = (byte) (this.focusIndex - 2);
                this.focusIndex = 4;
                return;
            }
            // Same rule for mode 1, shifted by one because its choices sit at 1 and 2: index 1
            // gives 0, index 2 gives 1.
            if (this.mode == 1 && (this.focusIndex == 1 || this.focusIndex == 2)) {
                MainCanvas.serverType = NetworkThread.serverType = (byte) (this.focusIndex - 1);
                this.focusIndex = 3;
                return;
            }
            // In mode 1, when MainCanvas.userName holds at least 11 characters, focus moves to the
            // first server choice; the typed text is stored into userName just below.
            if (this.mode == 1 && this.focusIndex == 0) {
                boolean userOk = MainCanvas.userName != null && MainCanvas.userName.length() >= 11;
                if (userOk) {
                    this.focusIndex = 1;
                }
            }
            if (len > 0) {
                // In mode 3 the buffer holds the field that has focus: the second one at focus 1.
                if (this.mode == 3 && this.focusIndex == 1) this.secondText = this.inputBuffer.toString(); else this.currentText = this.inputBuffer.toString();
                // In mode 0 the committed text goes to userName or password according to focus; in
                // mode 1 only index 0 is a text field.
                if (this.mode == 0) {
                    if (this.focusIndex == 0) {
                        MainCanvas.userName = this.currentText;
                    } else if (this.focusIndex == 1) {
                        MainCanvas.password = this.currentText;
                    }
                } else if (this.mode == 1 && this.focusIndex == 0) {
                    MainCanvas.userName = this.currentText;
                }
            } else {
                // An empty buffer clears the shown text of the field that has focus but does not
                // clear the stored name or password.
                if (this.mode == 3 && this.focusIndex == 1) this.secondText = ""; else this.currentText = "";
            }
            // Readiness differs by mode. Mode 2 needs a non-empty buffer. Mode 3 needs both fields
            // non-empty, checked after the line above stored the focused one.
            if (this.mode == 2) {
                if (len > 0) {
                    this.ready = true;
                }
            } else if (this.mode == 3) {
                if (this.currentText.length() > 0 && this.secondText.length() > 0) {
                    this.ready = true;
                }
            } else {
                // Submit in mode 0 checks the stored values: a name of at least 11 and a password
                // of at least 6 characters. For example, an 11-digit name with a 5-digit password
                // fails only the password check, so focus returns to 1 with the password reloaded.
                if (this.mode == 0 && this.focusIndex == 4) {
                    boolean userValid = MainCanvas.userName != null && MainCanvas.userName.length() >= 11;
                    int userPassLen = (MainCanvas.password != null && MainCanvas.password.length() >= 6) ? 1 : 0;
                    if (userValid && userPassLen == 1) {
                        // The chosen server type is copied to NetworkThread again before ready is
                        // set.
                        NetworkThread.serverType = MainCanvas.serverType;
                        this.ready = true;
                    } else {
                        // On failure the buffer is refilled from the first invalid value, the name
                        // taking precedence. countdown 50 with hintActive starts the hint that the
                        // top of processInput counts down.
                        this.inputBuffer.setLength(0);
                        if (!userValid) {
                            this.inputBuffer.append(MainCanvas.userName);
                            this.currentText = MainCanvas.userName;
                            this.focusIndex = 0;
                        } else {
                            this.inputBuffer.append(MainCanvas.password);
                            this.currentText = MainCanvas.password;
                            this.focusIndex = 1;
                        }
                        this.countdown = 50;
                        this.hintActive = true;
                    }
                } else if (this.mode == 0) {
                    if (this.focusIndex == 0) {
                        MainCanvas.userName = this.currentText;
                    } else if (this.focusIndex == 1) {
                        MainCanvas.password = this.currentText;
                    }
                    this.inputBuffer.setLength(0);
                    this.focusIndex = 4;
                }

                // Mode 1 submit stores the current text as the name. It sets ready if the name has
                // at least 11 characters and otherwise sends focus back to the name field.
                if (this.mode == 1 && this.focusIndex == 3) {
                    MainCanvas.userName = this.currentText;
                    boolean accountValid = MainCanvas.userName != null && MainCanvas.userName.length() >= 11;
                    if (accountValid) {
                        NetworkThread.serverType = MainCanvas.serverType;
                        this.ready = true;
                    } else {
                        this.focusIndex = 0;
                    }
                } else if (this.mode == 1) {
                    MainCanvas.userName = this.currentText;
                }
            }
        }
    }

    // Renders the dialog overlay (OK/Cancel with text fields)
    public void drawDialog(Graphics g) {
        // Centers a 140-wide box. On a 240-wide screen this gives x = (240 - 140) >> 1 = 50. With
        // smallFontHeight 16 the height is 8 + 16*4 = 72, and 20 more in mode 3 for the second field.
        int dialogX = (MainCanvas.screenWidth - 140) >> 1;
        // dialogY is fixed at 55, so only the horizontal position follows the screen width.
        int dialogY = 55;
        int dialogW = 140;
        int dialogH = 8 + (GraphicsUtil.smallFontHeight << 2);
        if (this.mode == 3) dialogH += GraphicsUtil.smallFontHeight + 4;
        MenuPanel.drawFramedBox(g, dialogX, dialogY, dialogW, dialogH, MenuPanel.cornerAltOrangeImage, 16756480, true, 2687490);
        g.setColor(16777215);

        // The title is centred in the 140-pixel box using the small font's measured width, with
        // anchor 20 (TOP|LEFT).
        g.drawString(this.title,
                dialogX + ((dialogW - GraphicsUtil.smallFont.stringWidth(this.title)) >> 1),
                dialogY + 3, 20);

        String ok = "\u786e\u5b9a"; // 确定
        // The two button labels sit on the bottom line: one 10 pixels in from the left, the other
        // right-aligned 10 pixels from the right edge using its measured width.
        g.drawString(ok, dialogX + 10, dialogY + dialogH - GraphicsUtil.smallFontHeight - 4, 0);
        String cancel = "\u53d6\u6d88"; // 取消
        g.drawString(cancel,
                dialogX + dialogW - GraphicsUtil.smallFont.stringWidth(cancel) - 10,
                dialogY + dialogH - GraphicsUtil.smallFontHeight - 4, 0);

        g.setColor(16756480);
        // dialogX and dialogY move to the first input rectangle, 16 pixels in and one text line
        // plus 7 down. The 108-wide rectangle then leaves 16 pixels on each side of the 140-wide
        // box.
        dialogX += 16;
        dialogY += GraphicsUtil.smallFontHeight + 7;
        g.drawRect(dialogX, dialogY, 108, GraphicsUtil.smallFontHeight);

        // The blink counter advances once per drawDialog call.
        this.cursorTick++;
        if (this.cursorTick > 6) {
            this.cursorTick = 0;
        }

        g.setColor(14856524);
        // Only the focused field gets the bar; in mode 2 focusIndex stays 0, so its single field
        // blinks.
        if (this.cursorTick == 0 && this.focusIndex == 0) {
            g.drawString(this.currentText + "|", dialogX + 10, dialogY, 0);
        } else {
            g.drawString(this.currentText, dialogX + 10, dialogY, 0);
        }

        if (this.mode == 3) {
            // The second field sits one field height and 4 px below the first.
            dialogY += GraphicsUtil.smallFontHeight + 4;
            g.setColor(13473091);
            g.drawRect(dialogX, dialogY, 108, GraphicsUtil.smallFontHeight);
            g.setColor(14856524);
            if (this.cursorTick == 0 && this.focusIndex == 1) {
                g.drawString(this.secondText + "|", dialogX + 10, dialogY, 0);
            } else {
                g.drawString(this.secondText, dialogX + 10, dialogY, 0);
            }
        }
    }

    // Full screen rendering for online login/register
    public void drawScreen(Graphics g) {
        g.setColor(0);
        // The background is filled across the whole screen, then two button frames are clipped out
        // of buttonImage.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MenuPanel.fillBackground(g, 2);
        // Each button clip is 49 by 22. The first shows the image's top 22 rows. The second draws
        // the image 22 pixels above its clip (265 against 287), so rows 22 to 43 show instead.
        g.setClip(14, 287, 49, 22);
        g.drawImage(MenuPanel.buttonImage, 14, 287, 0);
        g.setClip(175, 287, 49, 22);
        g.drawImage(MenuPanel.buttonImage, 175, 265, 0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(11883520);
        // Two nested one-pixel rectangles form the screen border.
        g.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
        g.drawRect(1, 1, MainCanvas.screenWidth - 3, MainCanvas.screenHeight - 3);
        g.drawImage(swordImage, 2, 17, 0);

        g.setColor(16777215);
        g.setFont(GraphicsUtil.largeFont);
        g.drawString("online", 135, 72, 0);

        // formX is 15 and the frame is 210 wide, so its right edge sits at 225, the constant the
        // horizontal border lines end at.
        int formX = 15;
        // The shift binds after the subtraction. With largeFontHeight 16, formH = 23*3 + 16 + 20 =
        // 105, formY = ((190 - 105) >> 1) + 90 = 132, and hintY = 132 + 105 + 5 = 242.
        int formY = (190 - ((GraphicsUtil.largeFontHeight + 7) * 3 + GraphicsUtil.largeFontHeight + 20) >> 1) + 90;
        int formH = (GraphicsUtil.largeFontHeight + 7) * 3 + GraphicsUtil.largeFontHeight + 20;
        int hintY = formY + (GraphicsUtil.largeFontHeight + 7) * 3 + GraphicsUtil.largeFontHeight + 20 + 5;
        int cornerW = cornerImage.getWidth();
        int cornerH = cornerImage.getHeight();

        // The corner image is drawn once plain and three times transformed, one per frame corner;
        // the straight edges are then filled in between them.
        g.drawImage(cornerImage, formX, formY, 0);
        BattleController.paintTransformed(g, cornerImage, formX, formY + formH - cornerH, 3);
        BattleController.paintTransformed(g, cornerImage, formX + 210 - cornerW, formY, 1);
        BattleController.paintTransformed(g, cornerImage, formX + 210 - cornerW, formY + formH - cornerH, 2);

        // The clip is set to the frame plus one pixel on each side so the border lines below stay
        // visible.
        g.setClip(formX - 1, formY - 1, 212, formH + 2);
        g.setColor(2031616);
        // Each edge is a band of lines at offsets 0, 1, 3 and 4 from the outside, the outer pair
        // in one colour and the inner pair in another. Lines stop cornerW or cornerH short of each
        // end so the corner images are not overdrawn.
        g.drawLine(formX + cornerW, formY, 225 - cornerW, formY);
        g.drawLine(formX + cornerW, formY + 4, 225 - cornerW, formY + 4);
        g.drawLine(formX + cornerW, formY + formH - 5, 225 - cornerW, formY + formH - 5);
        g.drawLine(formX + cornerW, formY + formH - 1, 225 - cornerW, formY + formH - 1);
        g.drawLine(formX, formY + cornerH, formX, formY + formH - cornerH);
        g.drawLine(formX + 4, formY + cornerH, formX + 4, formY + formH - cornerH);
        g.drawLine(formX + 205, formY + cornerH, formX + 205, formY + formH - cornerH);
        g.drawLine(formX + 209, formY + cornerH, formX + 209, formY + formH - cornerH);
        g.setColor(11883520);
        g.drawLine(formX + cornerW, formY + 1, 225 - cornerW, formY + 1);
        g.drawLine(formX + cornerW, formY + 3, 225 - cornerW, formY + 3);
        g.drawLine(formX + cornerW, formY + formH - 4, 225 - cornerW, formY + formH - 4);
        g.drawLine(formX + cornerW, formY + formH - 2, 225 - cornerW, formY + formH - 2);
        g.drawLine(formX + 1, formY + cornerH, formX + 1, formY + formH - cornerH);
        g.drawLine(formX + 3, formY + cornerH, formX + 3, formY + formH - cornerH);
        g.drawLine(formX + 206, formY + cornerH, formX + 206, formY + formH - cornerH);
        g.drawLine(formX + 208, formY + cornerH, formX + 208, formY + formH - cornerH);
        // A two-line separator under the title row, largeFontHeight + 10 and + 11 below the frame
        // top.
        g.drawLine(formX + 4, formY + GraphicsUtil.largeFontHeight + 10, formX + 205, formY + GraphicsUtil.largeFontHeight + 10);
        g.setColor(2031616);
        g.drawLine(formX + 4, formY + GraphicsUtil.largeFontHeight + 11, formX + 205, formY + GraphicsUtil.largeFontHeight + 11);

        int fieldY;
        if (this.mode == 0) {
            String loginTitle = "\u767b  \u5f55"; // 登  录
            g.setFont(GraphicsUtil.largeFont);
            // The clip and text x use (screenWidth - width) >> 1, since >> binds after the
            // subtraction. A 40-pixel title on a 240-pixel screen starts at 100, and the clip at
            // 98, 4 pixels wider than the text.
            g.setClip((MainCanvas.screenWidth - GraphicsUtil.largeFont.stringWidth(loginTitle) >> 1) - 2, formY + 8,
                    GraphicsUtil.largeFont.stringWidth(loginTitle) + 4, GraphicsUtil.largeFontHeight);
            GraphicsUtil.drawOutlinedString(g, loginTitle,
                    MainCanvas.screenWidth - GraphicsUtil.largeFont.stringWidth(loginTitle) >> 1,
                    formY + 8, 0, 4195589, -1);
            // Row positions: name at formY + largeFontHeight + 17, password largeFontHeight + 7
            // lower, server choices largeFontHeight + 10 lower again. With largeFontHeight 16 and
            // formY 132 these are 165, 188 and 214.
            fieldY = formY + (GraphicsUtil.largeFontHeight + 17);
            g.setColor(16777215);
            String accountLabel = "\u8d26\u53f7\uff1a"; // 账号：
            int labelX = 40;
            g.setClip(labelX, fieldY, GraphicsUtil.largeFont.stringWidth(accountLabel), GraphicsUtil.largeFontHeight);
            g.drawString(accountLabel, labelX, fieldY, 0);
            // Each text field is drawn as top and left edge lines plus a 115-wide fill starting
            // one pixel inside, all clipped to the field.
            g.setClip(labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY, 115, GraphicsUtil.smallFontHeight + 2 + 1);
            g.setColor(65536);
            g.drawLine(labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY,
                    114 + labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY);
            g.drawLine(labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY,
                    labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY + GraphicsUtil.smallFontHeight + 2);
            g.setColor(15234843);
            g.fillRect(labelX + GraphicsUtil.largeFont.stringWidth(accountLabel) + 1, fieldY + 1, 115, GraphicsUtil.smallFontHeight + 2);
            g.setFont(GraphicsUtil.smallFont);
            g.setFont(GraphicsUtil.largeFont);
            fieldY += GraphicsUtil.largeFontHeight + 7;
            String passwordLabel = "\u5bc6\u7801\uff1a"; // 密码：
            labelX = 40;
            g.setColor(16777215);
            g.setClip(labelX, fieldY, GraphicsUtil.largeFont.stringWidth(passwordLabel), GraphicsUtil.largeFontHeight);
            g.drawString(passwordLabel, labelX, fieldY, 0);
            g.setClip(labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel), fieldY, 115, GraphicsUtil.smallFontHeight + 2 + 1);
            g.setColor(65536);
            g.drawLine(labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel), fieldY,
                    114 + labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel), fieldY);
            g.drawLine(labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel), fieldY,
                    labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel), fieldY + GraphicsUtil.smallFontHeight + 2);
            g.setColor(15234843);
            g.fillRect(labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel) + 1, fieldY + 1, 115, GraphicsUtil.smallFontHeight + 2);
            g.setFont(GraphicsUtil.smallFont);
            g.setColor(0);
            // This clip covers both text rows for the text drawn below. Its height is
            // (smallFontHeight + 7) << 1, the shift applying to the sum, so 46 with a 16-pixel
            // small font.
            g.setClip(labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel), fieldY - GraphicsUtil.largeFontHeight - 5,
                    MainCanvas.screenWidth, GraphicsUtil.smallFontHeight + 7 << 1);

            // The focused text field is drawn from currentText with the cursor, the other from
            // MainCanvas. At focus 1 the password therefore shows as typed digits; away from it,
            // it is masked.
            if (this.focusIndex == 0) {
                // fieldY has advanced by largeFontHeight + 7 since the name row. Subtracting
                // largeFontHeight + 5 lands on the name row plus 2, matching the offset used for the
                // password text.
                drawCursorText(g, labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel) + 1, fieldY - GraphicsUtil.largeFontHeight - 5);
                // Only the first password.length() of the 12 asterisks are drawn; entry through
                // the buffer keeps a typed password at 11 characters or fewer.
                if (!MainCanvas.password.equals("")) {
                    g.drawSubstring("************", 0, MainCanvas.password.length(),
                            labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel) + 2, fieldY + 2, 0);
                }
            } else if (this.focusIndex == 1) {
                if (MainCanvas.userName != null) {
                    g.drawString(MainCanvas.userName,
                            labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel) + 3, fieldY - GraphicsUtil.largeFontHeight - 5, 0);
                }
                drawCursorText(g, labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel) + 1, fieldY + 2);
            } else {
                // At the server choices and submit, both fields come from the stored MainCanvas
                // values.
                if (MainCanvas.userName != null) {
                    g.drawString(MainCanvas.userName,
                            labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel) + 3, fieldY - GraphicsUtil.largeFontHeight - 5, 0);
                }
                if (!MainCanvas.password.equals("")) {
                    g.drawSubstring("************", 0, MainCanvas.password.length(),
                            labelX + GraphicsUtil.largeFont.stringWidth(passwordLabel) + 2, fieldY + 2, 0);
                }
            }

            g.setColor(16777215);
            // The hint line is clipped to one small-font row and right-aligned at x 220 (anchor 24
            // is TOP|RIGHT). With hintActive off, roleNames[4] shows; with it on, entries 5, 6 or
            // 7 follow focus 0, 1 or 4, and nothing shows at the server choices.
            g.setClip(0, hintY, MainCanvas.screenWidth, GraphicsUtil.smallFontHeight);
            if (!this.hintActive) {
                g.drawString(MainCanvas.roleNames[4], 220, hintY, 24);
            } else if (this.focusIndex == 0) {
                g.drawString(MainCanvas.roleNames[5], 220, hintY, 24);
            } else if (this.focusIndex == 1) {
                g.drawString(MainCanvas.roleNames[6], 220, hintY, 24);
            } else if (this.focusIndex == 4) {
                g.drawString(MainCanvas.roleNames[7], 220, hintY, 24);
            }

            // Each server toggle shows half of choiceImage through a clip half its width. When
            // serverType matches the option, the image is shifted left by half its width to expose
            // its right half; otherwise the left half shows. For a 20-wide image at x 45, the
            // selected state draws at 35 and shows columns 10 to 19.
            int serverX = 45;
            fieldY += GraphicsUtil.largeFontHeight + 10;
            g.setFont(GraphicsUtil.smallFont);
            String wapStr = "CMWAP";
            String netStr = "CMNET";
            g.setClip(serverX, fieldY + 4, choiceImage.getWidth() >> 1, choiceImage.getHeight());
            if (MainCanvas.serverType == 0) {
                g.drawImage(choiceImage, serverX - (choiceImage.getWidth() >> 1), fieldY + 4, 0);
            } else {
                g.drawImage(choiceImage, serverX, fieldY + 4, 0);
            }
            g.setColor(16777215);
            g.setClip(serverX + (choiceImage.getWidth() >> 1) + 5, fieldY, GraphicsUtil.smallFont.stringWidth(wapStr), GraphicsUtil.smallFontHeight);
            g.drawString(wapStr, serverX + (choiceImage.getWidth() >> 1) + 5, fieldY, 0);

            // The second option, at x 130, counts as selected when serverType is 1.
            int netServerX = 130;
            g.setClip(netServerX, fieldY + 4, choiceImage.getWidth() >> 1, choiceImage.getHeight());
            if (MainCanvas.serverType == 1) {
                g.drawImage(choiceImage, netServerX - (choiceImage.getWidth() >> 1), fieldY + 4, 0);
            } else {
                g.drawImage(choiceImage, netServerX, fieldY + 4, 0);
            }
            g.setClip(netServerX + (choiceImage.getWidth() >> 1) + 5, fieldY, GraphicsUtil.smallFont.stringWidth(netStr), GraphicsUtil.smallFontHeight);
            g.drawString(netStr, netServerX + (choiceImage.getWidth() >> 1) + 5, fieldY, 0);

            g.setColor(16761088);
            // A highlight rectangle two pixels larger than the toggle marks the focused choice:
            // index 2 for the first, 3 for the second.
            if (this.focusIndex == 2) {
                g.setClip(serverX - 1, fieldY + 3, (choiceImage.getWidth() >> 1) + 3, choiceImage.getHeight() + 3);
                g.drawRect(serverX - 1, fieldY + 3, (choiceImage.getWidth() >> 1) + 2, choiceImage.getHeight() + 2);
            } else if (this.focusIndex == 3) {
                g.setClip(netServerX - 1, fieldY + 3, (choiceImage.getWidth() >> 1) + 3, choiceImage.getHeight() + 3);
                g.drawRect(netServerX - 1, fieldY + 3, (choiceImage.getWidth() >> 1) + 2, choiceImage.getHeight() + 2);
            }

        } else if (this.mode == 1) {
            // Registration reuses the frame and title drawing, with one text row at formY +
            // largeFontHeight + 27 and the server row largeFontHeight + 10 below it. With the
            // sample numbers above these are 175 and 201.
            String title = "\u6ce8  \u518c"; // 注  册
            g.setFont(GraphicsUtil.largeFont);
            g.setClip((MainCanvas.screenWidth - GraphicsUtil.largeFont.stringWidth(title) >> 1) - 2, formY + 8,
                    GraphicsUtil.largeFont.stringWidth(title) + 4, GraphicsUtil.largeFontHeight);
            GraphicsUtil.drawOutlinedString(g, title,
                    MainCanvas.screenWidth - GraphicsUtil.largeFont.stringWidth(title) >> 1,
                    formY + 8, 0, 4195589, -1);
            fieldY = formY + (GraphicsUtil.largeFontHeight + 27);
            g.setColor(16777215);
            g.setFont(GraphicsUtil.largeFont);
            String accountLabel = "\u8d26\u53f7\uff1a"; // 账号：
            int labelX = 40;
            g.setClip(labelX, fieldY, GraphicsUtil.largeFont.stringWidth(accountLabel), GraphicsUtil.largeFontHeight);
            g.drawString(accountLabel, labelX, fieldY, 0);
            g.setClip(labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY, 115, GraphicsUtil.smallFontHeight + 2 + 1);
            g.setColor(65536);
            g.drawLine(labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY,
                    114 + labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY);
            g.drawLine(labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY,
                    labelX + GraphicsUtil.largeFont.stringWidth(accountLabel), fieldY + GraphicsUtil.smallFontHeight + 2);
            g.setColor(15234843);
            g.fillRect(labelX + GraphicsUtil.largeFont.stringWidth(accountLabel) + 1, fieldY + 1, 115, GraphicsUtil.smallFontHeight + 2);
            g.setColor(0);
            // The name shows with a cursor from currentText while focused, and from
            // MainCanvas.userName otherwise.
            if (this.focusIndex == 0) {
                drawCursorText(g, labelX + GraphicsUtil.largeFont.stringWidth(accountLabel) + 1, fieldY + 2);
            } else if (MainCanvas.userName != null) {
                g.drawString(MainCanvas.userName, labelX + GraphicsUtil.largeFont.stringWidth(accountLabel) + 3, fieldY + 2, 0);
            }

            String quote = "Xin vui l\u00f2ng nh\u1eadp m\u1ed9t s\u1ed1 \u0111i\u1ec7n tho\u1ea1i th\u1ef1c s\u1ef1 v\u00e0 hi\u1ec7u qu\u1ea3 \u0111i\u1ec7n tho\u1ea1i di \u0111\u1ed9ng, t\u00e0i kho\u1ea3n \u0111\u0103ng k\u00fd l\u00e0 mi\u1ec5n ph\u00ed, \u0111\u00e3 h\u1ee9a s\u1ebd kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng cho m\u1ee5c \u0111\u00edch n\u00e0o kh\u00e1c."; // Vietnamese: Please enter a real phone number, registration is free...
            String pressOk = "\u6309\u786e\u5b9a\u952e\u9a8c\u8bc1\u53f7\u7801"; // 按确定键验证号码 (Press OK to verify number)
            g.setColor(16777215);
            g.setFont(GraphicsUtil.smallFont);
            g.setClip(3, hintY, MainCanvas.screenWidth - 6, GraphicsUtil.smallFontHeight);
            if (!this.hintActive) {
                // The text starts at the right screen edge and moves left by (scrollStep + 1) * 2
                // pixels per frame, so scrollStep 1 gives 4 pixels. It restarts once the whole
                // string has left the screen. BattleController.hintScroll is a shared static, so other users of it
                // move this text too.
                int hintScroll = MainCanvas.screenWidth + BattleController.hintScroll;
                if (hintScroll > -GraphicsUtil.smallFont.stringWidth(quote)) {
                    g.setColor(16777215);
                    g.drawString(quote, hintScroll, hintY, 0);
                    BattleController.hintScroll -= BattleController.scrollStep + 1 << 1;
                } else {
                    BattleController.hintScroll = 0;
                }
            } else {
                // hintActive is on only at submit (index 3) in mode 1, and then the fixed prompt
                // replaces the scrolling text, right-aligned at x 220.
                g.drawString(pressOk, 220, hintY, 24);
            }

            // The server toggles are drawn exactly as in mode 0.
            int serverX = 45;
            fieldY += GraphicsUtil.largeFontHeight + 10;
            g.setFont(GraphicsUtil.smallFont);
            String wapStr = "CMWAP";
            String netStr = "CMNET";
            g.setClip(serverX, fieldY + 4, choiceImage.getWidth() >> 1, choiceImage.getHeight());
            if (MainCanvas.serverType == 0) {
                g.drawImage(choiceImage, serverX - (choiceImage.getWidth() >> 1), fieldY + 4, 0);
            } else {
                g.drawImage(choiceImage, serverX, fieldY + 4, 0);
            }
            g.setColor(16777215);
            g.setClip(serverX + (choiceImage.getWidth() >> 1) + 5, fieldY, GraphicsUtil.smallFont.stringWidth(wapStr), GraphicsUtil.smallFontHeight);
            g.drawString(wapStr, serverX + (choiceImage.getWidth() >> 1) + 5, fieldY, 0);

            int netServerX = 130;
            g.setClip(netServerX, fieldY + 4, choiceImage.getWidth() >> 1, choiceImage.getHeight());
            if (MainCanvas.serverType == 1) {
                g.drawImage(choiceImage, netServerX - (choiceImage.getWidth() >> 1), fieldY + 4, 0);
            } else {
                g.drawImage(choiceImage, netServerX, fieldY + 4, 0);
            }
            g.setClip(netServerX + (choiceImage.getWidth() >> 1) + 5, fieldY, GraphicsUtil.smallFont.stringWidth(netStr), GraphicsUtil.smallFontHeight);
            g.drawString(netStr, netServerX + (choiceImage.getWidth() >> 1) + 5, fieldY, 0);
            g.setColor(16761088);
            // Here the highlight follows focus 1 for the first choice and 2 for the second.
            if (this.focusIndex == 1) {
                g.setClip(serverX - 1, fieldY + 3, (choiceImage.getWidth() >> 1) + 3, choiceImage.getHeight() + 3);
                g.drawRect(serverX - 1, fieldY + 3, (choiceImage.getWidth() >> 1) + 2, choiceImage.getHeight() + 2);
            } else if (this.focusIndex == 2) {
                g.setClip(netServerX - 1, fieldY + 3, (choiceImage.getWidth() >> 1) + 3, choiceImage.getHeight() + 3);
                g.drawRect(netServerX - 1, fieldY + 3, (choiceImage.getWidth() >> 1) + 2, choiceImage.getHeight() + 2);
            }
        }
    }

    // Renders the text input field with blinking cursor
    public void drawCursorText(Graphics g, int x, int y) {
        // Advances the same cursorTick as drawDialog, so the bar appears once every seven calls.
        // drawScreen calls this once per frame, for the focused text field only.
        this.cursorTick++;
        if (this.cursorTick > 6) {
            this.cursorTick = 0;
        }
        if (this.cursorTick == 0) {
            // currentText is drawn at x + 2 with anchor 20 (TOP|LEFT), with a bar appended on tick
            // 0.
            g.drawString(this.currentText + "|", x + 2, y, 20);
        } else {
            g.drawString(this.currentText, x + 2, y, 20);
        }
    }
}
