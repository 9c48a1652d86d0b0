/*
 * Runs the client's main screen loop: a thread calls run(), which about every 100 ms updates and
 * then paints the state numbered by screenState, and then flushes the frame. setState changes that
 * state and dispatchState starts or closes the main menu to match, while key events store the last
 * key in lastKey, which each update reads once and then clears. The login and character screens
 * collect the account, server and role choices into shared static fields, and sendLogin turns
 * these into one command that it queues on a network thread. Settings and account fields are read
 * from and written to three named records ("USER", "SYS", "VISTOR") through loadSettings and
 * saveSettings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import fenmeRio.FenmeRio;

public class MainCanvas extends GameCanvas implements Runnable
{

	/**
	 * Sent as the last-but-one login token and written to and read back from the SYS record, so a
	 * stored value overrides this initial 1.
	 */
	static byte clientVersion = 1;

	/**
	 * frameTime is the wall clock masked to 31 bits; frameDelta is the time since the previous
	 * frame; lastFrameTime carries the value between frames.
	 */
	static int frameTime, lastFrameTime, frameDelta;

	static boolean isLoading;

	static Image images[];

	static String wrappedLines[], infoText, helpText, menuItems[];

	static InputBox loginForm;

	static byte serverType;

	/**
	 * screenWidth stays fixed at 240, and only screenHeight is read from the canvas. statusBarY is
	 * computed once at class load from the initial 320, giving 295, and is not recomputed when the
	 * constructor changes screenHeight.
	 */
	static int screenWidth = 240, screenHeight = 320, statusBarY = MainCanvas.screenHeight - 25;

	static boolean pendingReset = false;

	static NetworkThread sender, receiver;

	/**
	 * Selects what updateState and paintState run: 0 loading, 1 main menu, 3 game, 4 connecting, 7
	 * login and character list, 8 login form, 9 input screen, 10 dialog scene, 100 server menu; 2,
	 * 5 and 6 paint nothing.
	 */
	public static byte screenState;

	/**
	 * Account and character fields that sendLogin reads as login tokens; "0" in charCode and
	 * levelText marks a value not yet entered.
	 */
	static String playerName = "0", password = "0", userName = "0", camp = "Upright...", gender = "Nam", charCode = "0", levelText = "0";

	static byte sceneId;

	static Graphics screenGraphics;

	public static MainCanvas instance;

	/**
	 * 1 means the confirmed list entry is stored in charCode, 2 means it is stored in levelText
	 * and also picks the server type.
	 */
	static int inputMode = 0;

	/**
	 * Holds a '|'-separated list of addresses; the cursor row chosen on the login list indexes
	 * this list to build the request URL.
	 */
	static StringBuffer inputBuffer = new StringBuffer();

	/**
	 * Game action of the key held down, reset to 0 on release; updateGame uses it in place of
	 * lastKey whenever it is non-zero.
	 */
	public static volatile int gameAction;

	/**
	 * Written by key events and cleared to -1 after each update, so a press is seen by only one
	 * frame's checks.
	 */
	static volatile int lastKey = -1;

	public static boolean renderEnabled = true;

	static ResourceTable resourceFile;

	static String labelTable[], buttonLabels[], roleNames[];

	protected static MainMenuCanvas mainMenu;

	protected static SoundPlayer soundPlayer;


	/**
	 * Set true only after loadGame completes every step; state 0 waits on it before moving to the
	 * main menu.
	 */
	static boolean ready = false;

	long frameDuration;

	static int menuSelection = 0;

	protected static int subState;

	static String avatarId, roleLevel, skillCode;

	int tickCount = 0;

	/**
	 * One flag per arrow key code -1, -2, -3, -4 in that order, set on press and all cleared on
	 * any release.
	 */
	static boolean[] keyHeld =
		{ false, false, false, false };

	static String optionLabels[];

	static String promptLabels[];

	static String warningLabels[];

	static String dialogLabels[];

	static String statusLabels[];

	static String tipLabels[];


	/**
	 * Sets up full-screen drawing and the shared fonts and sizes that the drawing helpers use.
	 * charUnit is screenWidth / 10, which is 24 for 240 pixels.
	 */
	public MainCanvas()
	{
		super(false);
		setFullScreenMode(true);
		screenGraphics = getGraphics();
		screenHeight = getHeight();
		BattleController.paintEmpty(screenGraphics);

		// Taller screens are capped at 320, so layout and flushGraphics never go past 320 pixels.
		if (screenHeight > 320)
		{
			screenHeight = 320;
		}
		GraphicsUtil.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		screenGraphics.setFont(GraphicsUtil.smallFont);

		GraphicsUtil.smallFontHeight = (byte) GraphicsUtil.smallFont.getHeight();
		GraphicsUtil.charUnit = (byte) (screenWidth / 10);

		GraphicsUtil.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		GraphicsUtil.largeFontHeight = (byte) GraphicsUtil.largeFont.getHeight();
		GraphicsUtil.timeLabelWidth = (byte) GraphicsUtil.largeFont.stringWidth("Thời gian");

		// instance must be set before any setState call, because setState calls dispatchState on
		// it.
		instance = this;
		subState = 1;
	}

	protected void hideNotify()
	{
	}

	protected void showNotify()
	{
	}

	/**
	 * Drops cached images, label arrays and role sprites so they can be freed, stops the network
	 * flag, then reloads the menu resources. An exception part way through is passed to
	 * DialogForm.ignore, so the fields after that point keep their old values.
	 */
	static void clearResources()
	{
		try
		{
			InputBox.logoImage = null;
			InputBox.bgImage = null;
			wrappedLines = null;
			images = null;
			resourceFile = null;
			labelTable = null;
			buttonLabels = null;
			if (MenuPanel.roleSprites != null)
			{
				for (int j = MenuPanel.roleSprites.length - 1; j >= 0; j--)
				{
					if (MenuPanel.roleSprites[j] != null)
					{
						MenuPanel.roleSprites[j] = null;
					}
				}

			}
			TileAnimation.clearCache();
			NetworkThread.running = false;
			BattleController.listLabels = null;
			BattleController.listKeys = null;
			BattleController.mainMenuItems = null;
			BattleController.subMenuItems = null;
			BattleController.loadingFrame1 = null;
			BattleController.loadingFrame2 = null;
			BattleController.loadMenuRes();
		}
		catch (Exception e)
		{
			DialogForm.ignore("clearErr:" + e.toString());
		}
	}

	/**
	 * Loads resources and stored system settings and builds the menu, dialog, background tile and
	 * sound player only where each is still null, so a repeat call reuses them. ready goes false
	 * first and true only at the end, so an exception leaves state 0 showing the loading screen.
	 */
	public static void loadGame()
	{
		try
		{
			isLoading = false;
			ready = false;
			loadResources(screenWidth - 8);
			loadSettings(STORE_SYS);
			BattleController.allocateTables();
			if (mainMenu == null)
			{
				mainMenu = new MainMenuCanvas(FenmeRio.display);
			}
			if (BattleController.dialog == null)
			{
				BattleController.dialog = new MenuPanel();
			}
			if (InputBox.backgroundTile == null)
			{
				InputBox.backgroundTile = GraphicsUtil.loadImage("/bg.png");
			}

			if (soundPlayer == null)
			{
				soundPlayer = new SoundPlayer();
			}

			ready = true;

		}
		catch (Exception e)
		{
			DialogForm.ignore("loading err");
		}
	}

	/**
	 * Each frame updates, paints, advances the player's skill animation and flushes the screen,
	 * then sleeps for the rest of a 100 ms period. If a frame takes 30 ms it sleeps 70 ms, and if
	 * it takes 100 ms or more it does not sleep at all. The loop ends when FenmeRio.initialized
	 * turns false, and the app is then destroyed.
	 */
	public final void run()
	{
		while (FenmeRio.initialized)
		{
			long capturedTime = System.currentTimeMillis();
			frameTime = (int) (capturedTime & 0x7fffffff);
			frameDelta = frameTime - lastFrameTime;
			lastFrameTime = frameTime;

			updateState();
			if (renderEnabled)
			{
				paintState();
				// The skill sprite advances only while hitFlag is set. When it finishes, a flipped
				// sprite is rewound for its next use and hitFlag is cleared, which stops the
				// animation.
				if (BattleController.player != null && BattleController.player.skillSprite != null)
				{
					if (BattleController.player.hitFlag)
					{
						BattleController.player.skillSprite.nextFrame();
					}
					if (BattleController.player.skillSprite.isFinished())
					{
						if (BattleController.player.skillFlipped && BattleController.player.hitFlag)
						{
							BattleController.player.skillFlipped = false;
							BattleController.player.skillSprite.resetFrame();
						}
						BattleController.player.hitFlag = false;
					}
				}
				flushGraphics(0, 0, screenWidth, screenHeight);
			}

			frameDuration = System.currentTimeMillis() - capturedTime;
			// If the clock moves backwards this value can go above 100, so the sleep below is
			// capped at 100 ms.
			long sleepTime = 100L + capturedTime - System.currentTimeMillis();

			if (sleepTime > 0L)
			{
				try
				{
					if (sleepTime < 100L)
					{
						Thread.sleep(sleepTime);
					}
					else
					{
						Thread.sleep(100L);
					}
				}
				catch (InterruptedException e)
				{
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return;
				}
			}
			// Under 100000 bytes of free heap starts a collection, checked once per frame.
			if (java.lang.Runtime.getRuntime().freeMemory() < 100000L)
			{
				GarbageCollector.collect();
			}

		}

		FenmeRio.app.destroyApp(true);
	}

	/**
	 * Stops the menu canvas and makes this canvas the displayed screen again.
	 */
	protected void closeMainMenu()
	{
		mainMenu.stopped = true;
		FenmeRio.display.setCurrent(this);
	}

	/**
	 * Called by setState after screenState changes. State 1 starts the main menu thread, state 3
	 * starts the game, and every other listed state closes the main menu. An unknown state becomes
	 * 1, but without starting the menu thread.
	 */
	protected void dispatchState()
	{
		switch (screenState)
		{
			case 0:
				break;

			case 1: // show main menu
				mainMenu.startThread();
				subState = 1;
				return;

			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 100:
			case 10:
				closeMainMenu();
				subState = 1;
				return;

			case 3:
				BattleController.setGameState(3);
				return;

			default:
				screenState = 1;
				subState = 1;
				return;
		}
	}

	/**
	 * Runs one tick of the current state. Exceptions are logged so that the loop keeps running,
	 * and lastKey is cleared at the end even when an exception was thrown.
	 */
	private void updateState()
	{
		try
		{
			switch (screenState)
			{
				case 0:
					if (MainCanvas.ready)
					{
						MainCanvas.setState((byte) 1);
					}
					break;

				case 1:
					break;

				case 2:
					break;

				case 3:
					updateGame();
					break;

				case 4:
					updateConnecting();
					break;

				case 5:
				case 6:
					break;

				case 7:
					handleLoginInput();
					break;

				case 8:
					// Once the form reports ready, the network mode and line modes are reset, the
					// URL is rebuilt from the stored address, the account record (0) and the SYS
					// record are saved, and the state moves to connecting; a confirmed form
					// returns to the main menu instead.
					loginForm.processInput();

					if (loginForm.ready)
					{
						NetworkThread.pendingMode = 0;
						GameMessageHandler.lineModes = null;
						NetworkThread.buildUrl(NetworkThread.serverAddress);

						MainCanvas.inputBuffer.setLength(0);
						MainCanvas.charCode = "0";
						MainCanvas.levelText = "0";
						MainCanvas.isLoading = false;
						MainCanvas.saveSettings(0);
						MainCanvas.saveSettings(MainCanvas.STORE_SYS);
						MainCanvas.setState((byte) 4);
						BattleController.blinkTick = 0;
					}
					else if (loginForm.confirmed)
					{
						MainCanvas.setState((byte) 1);
					}
					break;

				case 9:
					updateInputScreen();
					break;

				case 10:
					updateDialog();
					break;
			}
		}
		catch (Exception e)
		{
			DialogForm.ignore("hbErr:" + e.toString());
			e.printStackTrace();
		}

		lastKey = -1;
	}

	/**
	 * Handles the screen for state 9. subState 0 returns to the menu on any confirm or back.
	 * subState 1 reads the chosen row: column 2 returns to the menu, column 0 exits to the row's
	 * label, and any other column opens it as a link.
	 */
	private void updateInputScreen()
	{
		switch (subState)
		{
			case 0:
				if (BattleController.dialog.backPressed || isKeyPressed(-6) || BattleController.dialog.confirmPressed)
				{
					setState((byte) 1);
					return;
				}
				break;
			case 1:
				BattleController.dialog.handleInput();
				if (BattleController.dialog.confirmPressed || isKeyPressed(-6))
				{
					String label = BattleController.dialog.getSubLabel();
					int cursorPos = BattleController.dialog.getCursor(2);
					if (cursorPos == 2)
					{
						setState((byte) 1);

					}
					else if (cursorPos == 0)
					{
						FenmeRio.app.exitToUrl(label);
					}
					else
					{
						FenmeRio.app.openLink(label);
					}

				}
				else if (BattleController.dialog.backPressed)
				{
					setState((byte) 1);
				}

				break;
		}

	}

	/**
	 * Draws three server choices centered on black, with the row at menuSelection in red. With a
	 * font height of 14 each row takes 24 pixels, so on a 320-pixel screen the list starts at (320
	 * - 72) / 2 = 124.
	 */
	protected static void drawServerMenu(Graphics drawTarget)
	{
		String items[] =
			{ "Extranet kiểm tra máy chủ", "Kiểm tra máy chủ mạng nội bộ", "Tran Binh gỡ lỗi máy chủ" };
		int startY = (screenHeight - (GraphicsUtil.smallFont.getHeight() + 10) * 3) >> 1;

		drawTarget.setColor(0);
		drawTarget.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		drawTarget.setColor(255, 255, 255);

		for (int i = 0; i < items.length; i++)
		{
			if (menuSelection == i)
			{
				drawTarget.setColor(255, 0, 0);
			}
			else
			{
				drawTarget.setColor(255, 255, 255);
			}
			drawTarget.drawString(items[i], (MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(items[i])) >> 1, startY + i * (GraphicsUtil.smallFont.getHeight() + 10), 0);
		}

	}

	/**
	 * Paints the state chosen by screenState. An exception in game painting is only logged, so a
	 * bad frame does not stop the loop.
	 */
	protected void paintState()
	{
		switch (screenState)
		{
			case 0:
				BattleController.drawLoading(screenGraphics, 1);
				return;

			case 1: // show main menu
				if (mainMenu != null)
				{
					mainMenu.paint(screenGraphics);
				}
				return;

			case 2:
			case 5:
			case 6:
				paintNothing(screenGraphics);
				return;

			case 3:
				try
				{
					BattleController.paint(screenGraphics);
				}
				catch (Exception e)
				{
					DialogForm.ignore("pErr" + e.toString());
					e.printStackTrace();
				}

				return;

			case 4:
				drawConnecting(screenGraphics);
				return;

			case 7:
				drawGameScreen(screenGraphics);
				return;

			case 8:
				loginForm.drawScreen(screenGraphics);
				return;

			case 9:
				BattleController.dialog.paintByState(screenGraphics);
				return;

			case 10:
				drawScene(screenGraphics);
				return;

			case 100:
				drawServerMenu(screenGraphics);
				return;
		}

	}

	/**
	 * The dialog scene uses the shared dialog's own input handling.
	 */
	private void updateDialog()
	{
		BattleController.dialog.handleInput();

	}

	// Handles input on the login and character selection screens
	private void handleLoginInput()
	{
		switch (subState)
		{
			// The confirmed row's label goes into charCode or levelText according to inputMode.
			// Network streams are then closed and the URL rebuilt from the address in inputBuffer
			// at the cursor row; a row past the end of that list throws, and updateState catches
			// the exception.
			case 1: // process form navigation and syncing login fields
				BattleController.dialog.handleInput();
				if (BattleController.dialog.confirmPressed || isKeyPressed(-6))
				{
					if (BattleController.dialog.getSubLabel().startsWith("exit"))
					{
						BattleController.clearVector(MenuPanel.roleList);
						setState((byte) 1);
						return;
					}
					// Scene 4 is forced unless the scene is 0 or 9 or a load is in progress.
					if (sceneId != 0 && sceneId != 9 && !isLoading)
					{
						sceneId = 4;
					}
					int cursorPos = BattleController.dialog.getCursor(2);
					// sync cursor values to state variables
					if (inputMode == 1)
					{
						charCode = BattleController.dialog.getSubLabel();
						subState = 3;

					}
					else if (inputMode == 2)
					{
						levelText = BattleController.dialog.getSubLabel();
						try
						{
							// Level sets the server type: 200 and up gives 2, 100 to 199 gives 0
							// or 4 depending on serverType, and 10 to 99 gives 6. A level under
							// 10, or text that is not a number, leaves it unchanged. For example
							// "150" with serverType 1 gives 4.
							int level = Integer.parseInt(levelText.trim());
							if (level >= 200)
							{
								NetworkThread.serverType = 2;
							}
							else if (level >= 100)
							{
								if (serverType == 0)
								{
									NetworkThread.serverType = 0;
								}
								else
								{
									NetworkThread.serverType = 4;
								}
							}
							else if (level >= 10)
							{
								NetworkThread.serverType = 6;
							}
						}
						catch (Exception e)
						{
						}
						if (MainCanvas.isLoading)
						{
							subState = 3;
						}
						else
						{
							showCharacterMenu(0, 0, 0);
						}

					}

					// The line mode is copied only when a mode table exists and has an entry for
					// the cursor row.
					if (GameMessageHandler.lineModes != null && cursorPos < GameMessageHandler.lineModes.length)
					{
						NetworkThread.pendingMode = (byte) GameMessageHandler.lineModes[cursorPos];
					}

					NetworkThread.closeStreams();
					NetworkThread.buildUrl(GraphicsUtil.splitToStrings(inputBuffer.toString(), '|')[cursorPos].trim());
				}

				break;

			// Left soft opens the character action menu unless it is already open. Right soft
			// closes that menu, or else leaves the list. Confirm rebuilds the list at the current
			// cursor and acts on the chosen action label by its ending.
			case 2: // character list
				BattleController.dialog.handleInput();

				if (isKeyPressed(-6) && BattleController.dialog.mode != 1)
				{
					showCharacterMenu(1, BattleController.dialog.getCursor(0), 0);
				}
				else if (isKeyPressed(-7))
				{
					if (BattleController.dialog.mode == 1)
					{
						BattleController.dialog.mode = 0;
						MenuPanel.selection[1] = 0;
					}
					else
					{
						returnToMenu();
					}
				}
				else
				{

					if (BattleController.dialog.confirmPressed)
					{
						showCharacterMenu(0, BattleController.dialog.getCursor(0), BattleController.dialog.getCursor(1));
						String str = BattleController.dialog.getLabelBase(1);
						if (str.endsWith("Nhập"))
						{
							BattleController.blinkTick = 0;
							subState = 3;

							// In inputMode 2 the row label becomes playerName, which sendLogin
							// sends as a token.
							if (inputMode == 2)
							{
								playerName = BattleController.dialog.getLabelBase(0);
							}
							if (sceneId != 0 && sceneId != 9)
							{
								sceneId = 4;
							}

						}
						else if (str.endsWith("Xóa"))
						{
							subState = 4;
						}
						else if (str.endsWith("Tạo..."))
						{
							sceneId = 21;
							FenmeRio.showForm((byte) 1, "Tạo ký tự");
						}
						else if (str.endsWith("Bỏ thuốc lá"))
						{
							BattleController.dialog.setCursor(0, 0, 0);
							BattleController.clearVector(MenuPanel.roleList);
							setState((byte) 1);
							return;
						}

					}
				}

				break;

			// subState is cleared before sending, so the login goes out once and the screen then
			// falls to the default timeout case.
			case 3: // send login request
				subState = 0;
				sendLogin(sceneId);
				break;

			// Deletion is sent as scene 3 for the highlighted character; cancelling rebuilds the
			// list at the same row.
			case 4: // confirm character deletion
				if (isKeyPressed(-6))
				{
					sceneId = 3;
					subState = 3;

					playerName = BattleController.dialog.getLabelBase(0);
				}
				else if (isKeyPressed(-7))
				{
					showCharacterMenu(0, BattleController.dialog.getCursor(0), 0);

				}
				break;

			case 9: // connection lost notice
				if (isKeyPressed(-7) || isKeyPressed(-6) || isKeyPressed(KEY_NUM0))
				{
					subState = 1;
				}
				break;

			// After 120000 ms without a server action, buffers and streams are dropped and the
			// main menu is shown.
			default:
				if (frameTime - BattleController.lastActionTime > 120000)
				{
					GameMessageHandler.clearBuffers();
					NetworkThread.clearPollCommand();
					NetworkThread.closeStreams();
					setState((byte) 1);
				}
				break;
		}

		// Masking keeps the counter non-negative when it wraps.
		BattleController.blinkTick = ++BattleController.blinkTick & 0x7fffffff;
	}

	protected void drawScene(Graphics g)
	{
		drawBackground(g);
		BattleController.dialog.paintByState(g);
	}

	/**
	 * subStates 1, 2 and 5 show the dialog, 4 adds the delete confirmation, 9 shows the
	 * lost-connection notice, and any other shows the loading image. subState 5 also sleeps 60 ms
	 * inside paint, which lengthens each of its frames.
	 */
	protected final void drawGameScreen(Graphics g)
	{
		drawBackground(g);

		if (subState == 1 || subState == 2 || subState == 5)
		{
			BattleController.dialog.paintByState(g);

			if (subState == 5)
			{
				try
				{
					Thread.sleep(60L);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		else if (subState == 4)
		{
			BattleController.dialog.paintByState(g);

			drawDialog(g, 0);
		}
		else if (subState == 9)
		{
			drawDialog(g, 1);
		}
		else
		{
			g.setColor(0xffffff);
			BattleController.drawLoading(g, 1);
		}
	}

	/**
	 * Draws a framed box centered across the screen with fixed prompt text chosen by state. The
	 * box is 130 by 50 except in state 6, which uses charUnit * 14 by 80; with a 240-pixel screen
	 * and width 130, boxX is (240 - 130) / 2 = 55. Two-choice prompts put the first label at the
	 * left edge of the box and the second right-aligned.
	 */
	protected static void drawDialog(Graphics g, int state)
	{
		int contentH = 50;
		int contentW = 130;
		if (state == 6)
		{
			contentW = GraphicsUtil.charUnit * 14;
			contentH = 80;
		}

		int offsetY = 30;
		int boxX = (screenWidth - contentW) >> 1;
		byte charUnit = GraphicsUtil.charUnit;
		int offsetX = (93 - ((charUnit << 2) + (charUnit << 1))) >> 1;

		GraphicsUtil.drawPanel(boxX, offsetY + 4, contentW, contentH - 3, g);

		MenuPanel.drawFramedBox(g, boxX - 1, offsetY + 3, contentW + 3, contentH, MenuPanel.cornerDarkImage, 0xce5400, false, 0);

		g.setColor(0xffffff);

		if (state == 0)
		{
			g.drawString(buttonLabels[5], boxX + ((contentW - GraphicsUtil.smallFont.stringWidth(buttonLabels[5])) >> 1), offsetY + 12, 0);
			g.drawString(buttonLabels[4], boxX + 3, offsetY + 30, 0);
			g.drawString(buttonLabels[6], boxX + contentW - 3 - GraphicsUtil.smallFont.stringWidth(buttonLabels[6]), offsetY + 30, 0);
		}
		else if (state == 1)
		{
			g.drawString("Kết nối mạng bị mất", boxX + ((contentW - GraphicsUtil.smallFont.stringWidth("Kết nối mạng bị mất")) >> 1), offsetY + 10, 0);
			g.drawString("0 Khóa để thoát khỏi trò chơi", boxX + ((contentW - GraphicsUtil.smallFont.stringWidth("0 Khóa để thoát khỏi trò chơi")) >> 1), offsetY + 10 + GraphicsUtil.smallFontHeight, 0);
		}
		else if (state == 2)
		{
			g.drawString("Không cần một phiên bản cập nhật", boxX + ((contentW - GraphicsUtil.smallFont.stringWidth("Không cần một phiên bản cập nhật")) >> 1), offsetY + 18, 0);
		}
		else if (state == 3)
		{
			g.drawString("Nhấp vào điểm phân phối tiềm năng?", boxX + ((contentW - GraphicsUtil.smallFont.stringWidth("Nhấp vào điểm phân phối tiềm năng?")) >> 1), offsetY + 12, 0);
			g.drawString("Xác định", boxX + 3, offsetY + 30, 0);
			g.drawString("Huỷ...", boxX + contentW - 3 - GraphicsUtil.smallFont.stringWidth("Huỷ..."), offsetY + 30, 0);

		}
		else if (state == 4)
		{
			g.drawString("Huỷ bỏ giao dịch?", boxX + ((contentW - GraphicsUtil.smallFont.stringWidth("Huỷ bỏ giao dịch?")) >> 1), offsetY + 12, 0);
			g.drawString("Xác định", boxX + 3, offsetY + 30, 0);
			g.drawString("Tiếp tục", boxX + contentW - 3 - GraphicsUtil.smallFont.stringWidth("Tiếp tục"), offsetY + 30, 0);
		}
		else if (state == 5)
		{
			g.drawString("Xác định sửa chữa thiết bị không?", boxX + ((contentW - GraphicsUtil.smallFont.stringWidth("Xác định sửa chữa thiết bị không?")) >> 1), offsetY + 12, 0);
			g.drawString("Xác định", boxX + 3, offsetY + 30, 0);
			g.drawString("Huỷ...", boxX + contentW - 3 - GraphicsUtil.smallFont.stringWidth("Huỷ..."), offsetY + 30, 0);
		}
		else if (state == 6)
		{
			String buffer = "Chi phí sửa chữa tất cả các thiết bị" + BattleController.repairCost + ",";
			int startX = boxX + ((contentW - GraphicsUtil.smallFont.stringWidth(buffer)) >> 1);
			g.drawString(buffer, startX, offsetY + 12, 0);
			g.drawString("Bạn có chắc là sửa chữa tất cả các thiết bị?", startX, offsetY + 15 + GraphicsUtil.smallFontHeight, 0);
			g.drawString("Xác định", boxX + 3, offsetY + 35 + GraphicsUtil.smallFontHeight, 0);
			g.drawString("Huỷ...", boxX + contentW - 3 - GraphicsUtil.smallFont.stringWidth("Huỷ..."), offsetY + 35 + GraphicsUtil.smallFontHeight, 0);
		}
		else if (state == 7)
		{
			g.drawString("OK để xóa các tin nhắn?", boxX + ((contentW - GraphicsUtil.smallFont.stringWidth("OK để xóa các tin nhắn?")) >> 1), offsetY + 12, 0);
			g.drawString("Xác định", boxX + 3, offsetY + 30, 0);
			g.drawString("Huỷ...", boxX + contentW - 3 - GraphicsUtil.smallFont.stringWidth("Huỷ..."), offsetY + 30, 0);
		}
		else if (state == 8)
		{
			g.drawString("OK để thả các mục?", boxX + ((contentW - GraphicsUtil.smallFont.stringWidth("OK để thả các mục?")) >> 1), offsetY + 12, 0);
			g.drawString("Xác định", boxX + 3, offsetY + 30, 0);
			g.drawString("Huỷ...", boxX + contentW - 3 - GraphicsUtil.smallFont.stringWidth("Huỷ..."), offsetY + 30, 0);
		}

	}

	private static final void paintNothing(Graphics drawTarget)
	{
	}

	/**
	 * Fills the screen with a dark color and then tiles the background image with 5-pixel and
	 * 3-pixel gaps. The two extra columns and rows cover partial tiles and the half-tile left
	 * shift of odd rows. If the tile is null, the exception is caught and only the fill remains.
	 */
	public static void drawBackground(Graphics g)
	{
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(23, 6, 7);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		try
		{
			int tw = InputBox.backgroundTile.getWidth();
			int th = InputBox.backgroundTile.getHeight();
			int tx = 0;
			int ty = 0;
			int colCount = screenWidth / tw + 2;
			int rowCount = screenHeight / th + 2;
			int tileGapX = 5;
			int tileGapY = 3;

			for (int row = 0; row < rowCount; row++)
			{
				for (int col = 0; col < colCount; col++)
				{
					if (row % 2 == 0)
					{
						g.drawImage(InputBox.backgroundTile, tx + col * (tw + tileGapX), ty + row * (th + tileGapY), 0);
					}
					else
					{
						// Offset every second row by half the tile width for brick pattern
						g.drawImage(InputBox.backgroundTile, tx + col * (tw + tileGapX) - (tw >> 1), ty + row * (th + tileGapY), 0);
					}
				}
			}
		}
		catch (Exception e)
		{
			DialogForm.ignore("lpErr" + e.toString());
		}
	}

	/**
	 * subState 1 waits one frame, so the loading screen is painted before sendLogin (which sleeps)
	 * runs on the next tick. subState 9 waits for a soft key or 0 and then shuts the network down.
	 * Any other subState counts toward the 120 s timeout that shows the notice.
	 */
	private static void updateConnecting()
	{
		switch (subState)
		{
			case 1:
				subState = 2;
				break;
			case 2:
				subState = 0;
				sendLogin(sceneId);
				GraphicsUtil.deleteUserStores();
				BattleController.screenState = 2;
				break;
			case 9:
				if (isKeyPressed(-7) || isKeyPressed(-6) || isKeyPressed(KEY_NUM0))
				{
					GameMessageHandler.clearBuffers();
					NetworkThread.shutdown();
					MainCanvas.setState((byte) 2);

				}
				break;
			default:
				BattleController.blinkTick = ++BattleController.blinkTick & 0x7fffffff;

				if (frameTime - BattleController.lastActionTime > 120000)
				{
					subState = 9;
				}
				break;
		}
	}

	private static void drawConnecting(Graphics g)
	{
		drawBackground(g);
		if (subState == 9)
		{
			drawDialog(g, 1); // connection lost notice
		}
		if (subState == 3)
		{
			BattleController.dialog.paintByState(g);
			if (BattleController.isWaiting)
			{
				BattleController.drawLoading(g, 1);
			}
		}
		else
		{
			BattleController.drawLoading(g, 1);
		}

	}

	/**
	 * A held game action takes priority over the single key press.
	 */
	private static void updateGame()
	{
		if (gameAction == 0)
		{
			BattleController.handleKey(lastKey);
		}
		else
		{
			BattleController.handleKey(gameAction);
		}

		BattleController.updateState();
	}

	// Builds the login command from the current fields and sends it
	protected static void sendLogin(int savedSceneId)
	{
		TokenReader tr = new TokenReader();

		tr.appendToken("login");
		tr.appendToken(userName);
		tr.appendToken(password);

		// Scene 13 is a guest login. With levelText "0" it uses fixed ids; otherwise it picks
		// gender from a random bit and a class and skill from the low 4 bits of frameTime.
		if (savedSceneId == 13)
		{
			playerName = "Du lịch";
			if (levelText.equals("0"))
			{
				avatarId = "1";
				roleLevel = "1";
				skillCode = "0";
			}
			else
			{
				int roleId = 1;
				if ((MainMenuCanvas.random.nextInt() & 1) == 0)
				{
					avatarId = String.valueOf(BattleController.maleId);
				}
				else
				{
					avatarId = String.valueOf(BattleController.femaleId);
					roleId += 100;
				}
				// Values 0–1, 2–4, 5–7, 8–9, 10–12 and 13–15 select the six class and skill pairs,
				// each adding its own offset to roleId. For example, a female with roll 6 gets 1 +
				// 100 + 400 = 501.
				int roll = frameTime & 0xf;
				if (roll <= 1)
				{
					roleLevel = String.valueOf(BattleController.warriorClass);
					skillCode = String.valueOf(BattleController.shaolinSkill);
				}
				else if (roll <= 4)
				{
					roleLevel = String.valueOf(BattleController.knightClass);
					skillCode = String.valueOf(BattleController.wudangSkill);
					roleId += 200;
				}
				else if (roll <= 7)
				{
					roleLevel = String.valueOf(BattleController.taoistClass);
					skillCode = String.valueOf(BattleController.quanzhenSkill);
					roleId += 400;
				}
				else if (roll <= 9)
				{
					roleLevel = String.valueOf(BattleController.warriorClass);
					skillCode = String.valueOf(BattleController.mingjiaoSkill);
					roleId += 1000;
				}
				else if (roll <= 12)
				{
					roleLevel = String.valueOf(BattleController.knightClass);
					skillCode = String.valueOf(BattleController.bailianSkill);
					roleId += 1200;
				}
				else
				{
					roleLevel = String.valueOf(BattleController.taoistClass);
					skillCode = String.valueOf(BattleController.xiaoyaoSkill);
					roleId += 1400;
				}
				BattleController.player = new Fighter(-126, roleId);
				if (avatarId.equals(String.valueOf(BattleController.maleId)))
				{
					BattleController.player.gender = "Nam";
				}
				else
				{
					BattleController.player.gender = "Nữ";
				}
				BattleController.setBadgeImage(GraphicsUtil.loadImage("/role_icon" + MenuPanel.getAvatarId(BattleController.player.faction, BattleController.player.gender) + ".png"));
				BattleController.player.skillIcon = GraphicsUtil.loadImage("/skill_icon" + skillCode + ".png");
				BattleController.player.skillSprite = new Sprite("/skill" + skillCode + ".sprite", "/skill" + skillCode + ".png");
			}
		}
		// playerName is appended before the scene-0 block below, so the "*" reset there changes
		// only later state and not this token.
		tr.appendToken(playerName);

		if (savedSceneId == 0)
		{
			playerName = "*";
			password = "*";

			gender = "Nam";
			avatarId = "1";
			roleLevel = "1";
			skillCode = "0";
		}
		else if (savedSceneId != 10 && savedSceneId != 11 || BattleController.player == null)
		{
			if (savedSceneId != 21)
			{
				if (MenuPanel.roleList.size() > 0)
				{
					if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).gender).equals("男性"))
					{
						avatarId = String.valueOf(BattleController.maleId);

					}
					else
					{
						avatarId = String.valueOf(BattleController.femaleId);

					}

					// The faction string is compared against six fixed values to pick the class
					// and skill ids; an unmatched faction keeps the previous values.
					if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).faction).equals("少林"))
					{
						roleLevel = String.valueOf(BattleController.warriorClass);
						skillCode = String.valueOf(BattleController.shaolinSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).faction).equals("武当"))
					{
						roleLevel = String.valueOf(BattleController.knightClass);
						skillCode = String.valueOf(BattleController.wudangSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).faction).equals("全真"))
					{
						roleLevel = String.valueOf(BattleController.taoistClass);
						skillCode = String.valueOf(BattleController.quanzhenSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).faction).equals("明教"))
					{
						roleLevel = String.valueOf(BattleController.warriorClass);
						skillCode = String.valueOf(BattleController.mingjiaoSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).faction).equals("白莲"))
					{
						roleLevel = String.valueOf(BattleController.knightClass);
						skillCode = String.valueOf(BattleController.bailianSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).faction).equals("逍遥"))
					{
						roleLevel = String.valueOf(BattleController.taoistClass);
						skillCode = String.valueOf(BattleController.xiaoyaoSkill);
					}
					BattleController.player = new Fighter(-126, 0);
					// Skill codes under 10 become the target index directly, and larger codes are
					// reduced by 7, so skill 12 gives index 5.
					if (Integer.parseInt(skillCode) < 10)
					{
						BattleController.player.targetIndex = Integer.parseInt(skillCode);
					}
					else
					{
						BattleController.player.targetIndex = Integer.parseInt(skillCode) - 7;
					}
					BattleController.player.skillIcon = GraphicsUtil.loadImage("/skill_icon" + skillCode + ".png");
					BattleController.player.skillSprite = new Sprite("/skill" + skillCode + ".sprite", "/skill" + skillCode + ".png");
					BattleController.setBadgeImage(((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selection[0])).getIcon());
					// A delete request (scene 3) keeps the role list; the other scenes clear it.
					if (savedSceneId != 3)
					{
						BattleController.clearVector(MenuPanel.roleList);
					}
				}
				else if (savedSceneId != 13)
				{
					avatarId = "1";
					roleLevel = "1";
					skillCode = "0";
				}
			}
			else
			{
				// Scene 21 reads the role at selectedIndex instead of the list selection, and is
				// then sent as scene 2.
				if (MenuPanel.roleList.size() > 0)
				{
					if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).gender).equals("男性"))
					{
						avatarId = String.valueOf(BattleController.maleId);

					}
					else
					{
						avatarId = String.valueOf(BattleController.femaleId);

					}

					if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).faction).equals("少林"))
					{
						roleLevel = String.valueOf(BattleController.warriorClass);
						skillCode = String.valueOf(BattleController.shaolinSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).faction).equals("武当"))
					{
						roleLevel = String.valueOf(BattleController.knightClass);
						skillCode = String.valueOf(BattleController.wudangSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).faction).equals("全真"))
					{
						roleLevel = String.valueOf(BattleController.taoistClass);
						skillCode = String.valueOf(BattleController.quanzhenSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).faction).equals("明教"))
					{
						roleLevel = String.valueOf(BattleController.warriorClass);
						skillCode = String.valueOf(BattleController.mingjiaoSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).faction).equals("白莲"))
					{
						roleLevel = String.valueOf(BattleController.knightClass);
						skillCode = String.valueOf(BattleController.bailianSkill);
					}
					else if ((((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).faction).equals("逍遥"))
					{
						roleLevel = String.valueOf(BattleController.taoistClass);
						skillCode = String.valueOf(BattleController.xiaoyaoSkill);
					}
					BattleController.player = new Fighter(-126, 0);
					if (Integer.parseInt(skillCode) < 10)
					{
						BattleController.player.targetIndex = Integer.parseInt(skillCode);
					}
					else
					{
						BattleController.player.targetIndex = Integer.parseInt(skillCode) - 7;
					}
					BattleController.player.skillIcon = GraphicsUtil.loadImage("/skill_icon" + skillCode + ".png");
					BattleController.player.skillSprite = new Sprite("/skill" + skillCode + ".sprite", "/skill" + skillCode + ".png");
					BattleController.setBadgeImage(((RoleSummary) MenuPanel.roleList.elementAt(MenuPanel.selectedIndex)).getIcon());
					if (savedSceneId != 3)
					{
						BattleController.clearVector(MenuPanel.roleList);
					}
				}
				savedSceneId = 2;
			}
		}
		else
		{
			if (BattleController.player.gender.equals("男性"))
			{
				avatarId = String.valueOf(BattleController.maleId);
			}
			else
			{
				avatarId = String.valueOf(BattleController.femaleId);
			}

			if (BattleController.player.faction.equals("少林"))
			{
				roleLevel = String.valueOf(BattleController.warriorClass);
				skillCode = String.valueOf(BattleController.shaolinSkill);
			}
			else if (BattleController.player.faction.equals("武当"))
			{
				roleLevel = String.valueOf(BattleController.knightClass);
				skillCode = String.valueOf(BattleController.wudangSkill);
			}
			else if (BattleController.player.faction.equals("全真"))
			{
				roleLevel = String.valueOf(BattleController.taoistClass);
				skillCode = String.valueOf(BattleController.quanzhenSkill);
			}
			else if (BattleController.player.faction.equals("明教"))
			{
				roleLevel = String.valueOf(BattleController.warriorClass);
				skillCode = String.valueOf(BattleController.mingjiaoSkill);
			}
			else if (BattleController.player.faction.equals("白莲"))
			{
				roleLevel = String.valueOf(BattleController.knightClass);
				skillCode = String.valueOf(BattleController.bailianSkill);
			}
			else if (BattleController.player.faction.equals("逍遥"))
			{
				roleLevel = String.valueOf(BattleController.taoistClass);
				skillCode = String.valueOf(BattleController.xiaoyaoSkill);
			}
		}

		tr.appendToken(avatarId);
		tr.appendToken(roleLevel);
		tr.appendToken(skillCode);
		tr.appendToken(String.valueOf(savedSceneId));

		// The server marker is "2", "3" or "0" by server type, followed by the mode digits when
		// the mode is non-zero; server type 4 with mode 5 gives "35".
		String label = "";
		if (NetworkThread.mode != 0)
		{
			label = String.valueOf(NetworkThread.mode);
		}

		if (NetworkThread.serverType == 3)
		{
			tr.appendToken("2" + label);
		}
		else if (NetworkThread.serverType == 4 || NetworkThread.serverType == 6)
		{
			tr.appendToken("3" + label);
		}
		else
		{
			tr.appendToken("0" + label);
		}

		tr.appendToken("NOKIA");

		tr.appendToken(FenmeRio.serialId);
		tr.appendToken(charCode);
		tr.appendToken(levelText);

		tr.appendToken(FenmeRio.spreaderCode);
		tr.appendToken(String.valueOf(clientVersion));
		tr.appendToken(String.valueOf(BattleController.actorCount));
		String token = tr.buildCommand("fenmeRio");

		// Scene 1 skips loading HUD images and gender offsets.
		if (savedSceneId != 1)
		{
			BattleController.loadHudImages();
			BattleController.applyHeroGenderOffsets();
		}
		BattleController.subState = 0;
		// The first login starts the network threads: server type 3 needs reconnect() to succeed,
		// then starts both a sender and a receiver and waits 1 s before queueing, and a failed
		// reconnect shows the lost-connection notice. Other types start only a sender. Later
		// logins reuse the existing sender.
		if (sender == null)
		{
			if (NetworkThread.serverType == 3)
			{
				if (NetworkThread.reconnect())
				{
					sender = new NetworkThread(true);
					sender.start();
					receiver = new NetworkThread(false);
					receiver.start();
					try
					{
						Thread.sleep(1000L);
					}
					catch (InterruptedException e)
					{
					}
					sender.enqueue(token, false);
				}
				else
				{
					subState = 9;
				}
			}
			else
			{
				sender = new NetworkThread(true);
				sender.start();
				sender.enqueue(token, false);
			}
		}
		else
		{
			sender.enqueue(token, false);
		}

		token = null;
		try
		{
			Thread.sleep(100L);
		}
		catch (InterruptedException e)
		{
		}

		// Stamps the send time that the 120 s timeout checks in both connecting and login screens
		// measure from.
		BattleController.lastActionTime = frameTime;
		BattleController.blinkTick = 0;

	}

	/**
	 * Normalizes device key codes: three soft-key variants each collapse to -6 or -7, arrow codes
	 * -1 to -4 become 1 to 4 and set keyHeld, select -5 becomes 8, and other codes are stored as
	 * they are. Star toggles the second page in one dialog mode, or switches PK status in game
	 * state 1, based on the player's low status byte being 18.
	 */
	protected void keyPressed(int keyCode)
	{
		if (BattleController.attackPending)
		{
			BattleController.attackPending = false;
		}
		if (keyCode == -7 || keyCode == -22 || keyCode == 22)
		{
			lastKey = -7;
		}
		else if (keyCode == -6 || keyCode == -21 || keyCode == 21)
		{
			lastKey = -6;
		}
		else if (keyCode == -1)
		{
			lastKey = 1;
			keyHeld[0] = true;
		}
		else if (keyCode == -2)
		{
			lastKey = 2;
			keyHeld[1] = true;
		}
		else if (keyCode == -5)
		{
			lastKey = 8;
		}
		else if (keyCode == -3)
		{
			lastKey = 3;
			keyHeld[2] = true;
		}
		else if (keyCode == -4)
		{
			lastKey = 4;
			keyHeld[3] = true;
		}
		else
		{
			lastKey = keyCode;

			if (keyCode == KEY_STAR)
			{
				if (BattleController.dialog.commandType == 14 && BattleController.dialog.mode == 2)
				{
					MenuPanel.secondPageShown = !MenuPanel.secondPageShown;
				}
				else if (BattleController.screenState == 1)
				{
					if ((BattleController.player.statusFlags & 0xff) != 18)
					{
						BattleController.sendCommand("switch_pk", BattleController.player.playerId, "1", null, null, null, false);
					}
					else if ((BattleController.player.statusFlags & 0xff) == 18)
					{
						BattleController.sendCommand("switch_pk", BattleController.player.playerId, "0", null, null, null, false);
					}
				}
			}
		}
		gameAction = getGameAction(keyCode);

		// On the server menu, up and down wrap within rows 0 to 2 (up from 0 goes to 2), and
		// confirm stores the chosen address and restarts from the loading state.
		if (screenState == 100)
		{
			if (gameAction == UP)
			{
				if (menuSelection == 0)
				{
					menuSelection = 2;
				}
				else
				{
					menuSelection--;
				}
			}
			else if (gameAction == DOWN)
			{
				if (menuSelection == 2)
				{
					menuSelection = 0;
				}
				else
				{
					menuSelection++;
				}
			}
			else if (gameAction == -6 || gameAction == FIRE)
			{
				switch (menuSelection)
				{
					case 0:
						NetworkThread.serverAddress = "login.gamehost.example:8338";

						break;
					case 1:
						NetworkThread.serverAddress = "192.168.0.2:8338";

						break;
					case 2:
						NetworkThread.serverAddress = "192.168.0.54:8338";

						break;
					default:
						break;
				}
				NetworkThread.pendingMode = 0;
				GameMessageHandler.lineModes = null;
				MainCanvas.setState((byte) 0);

			}
		}

	}

	/**
	 * Any release clears all direction flags and the game action, not just those of the released
	 * key.
	 */
	protected void keyReleased(int keyCode)
	{
		BattleController.upPressed = false;
		BattleController.leftPressed = false;
		BattleController.rightPressed = false;
		BattleController.downPressed = false;

		gameAction = 0;
		for (int i = 0; i < keyHeld.length; i++)
		{
			keyHeld[i] = false;
		}
		BattleController.moveCount = 0;
	}

	/**
	 * Clears the pending key only when leaving a state above 0, then switches and dispatches.
	 * Exceptions are logged, so a failed dispatch leaves screenState already changed.
	 */
	public static void setState(byte stateCode)
	{
		try
		{
			if (MainCanvas.screenState > 0)
			{
				clearKey();
			}
			MainCanvas.screenState = stateCode;
			instance.dispatchState();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected static void clearKey()
	{
		lastKey = -1;
	}

	/**
	 * Only true during the update tick after the press, since updateState clears lastKey.
	 */
	protected static final boolean isKeyPressed(int keyCode)
	{
		return lastKey == keyCode;
	}

	/**
	 * Maps the current press to digits 0–9, star to 10, pound to 11, and passes soft keys (-6, -7)
	 * and select (8) through; no press gives -1.
	 */
	protected static final int getPressedDigit()
	{
		if (isKeyPressed(KEY_NUM0))
		{
			return 0;
		}
		else if (isKeyPressed(KEY_NUM1))
		{
			return 1;
		}
		else if (isKeyPressed(KEY_NUM2))
		{
			return 2;
		}
		else if (isKeyPressed(KEY_NUM3))
		{
			return 3;
		}
		else if (isKeyPressed(KEY_NUM4))
		{
			return 4;
		}
		else if (isKeyPressed(KEY_NUM5))
		{
			return 5;
		}
		else if (isKeyPressed(KEY_NUM6))
		{
			return 6;
		}
		else if (isKeyPressed(KEY_NUM7))
		{
			return 7;
		}
		else if (isKeyPressed(KEY_NUM8))
		{
			return KEY_NUM8;
		}
		else if (isKeyPressed(KEY_NUM9))
		{
			return 9;
		}
		else if (isKeyPressed(KEY_STAR))
		{
			return 10;
		}
		else if (isKeyPressed(KEY_POUND))
		{
			return 11;
		}
		else if (isKeyPressed(-6))
		{
			return -6;
		}
		else if (isKeyPressed(-7))
		{
			return -7;
		}
		else if (isKeyPressed(8))
		{
			return 8;
		}
		else
		{
			return -1;
		}
	}

	/**
	 * recordType 0 reads the "USER" record, 1 "VISTOR" and 2 "SYS". SYS fields must be read in the
	 * same order saveSettings writes them. The visitor type sets fixed guest values without
	 * reading the record, and a missing record falls back to defaults for each type.
	 */
	protected static void loadSettings(int recordType)
	{
		DataInputStream stream = null;
		if (recordType == STORE_VISITOR)
		{
			stream = GraphicsUtil.openDataInput("VISTOR", true);
		}
		else if (recordType == STORE_SYS)
		{
			stream = GraphicsUtil.openDataInput("SYS", true);
		}
		else
		{
			stream = GraphicsUtil.openDataInput("USER", true);
		}
		if (stream != null)
		{
			try
			{
				if (recordType == 0)
				{
					userName = stream.readUTF();
					password = stream.readUTF();
				}
				else if (recordType == STORE_VISITOR)
				{
					charCode = "0";
					levelText = "0";
					playerName = "Du lịch";
					sceneId = 13;
					userName = "*";
					password = "*";

				}
				else
				{
					serverType = (byte) stream.readInt();
					BattleController.scrollStep = (byte) stream.readInt();
					BattleController.actorCount = (byte) stream.readInt();
					BattleController.autoFightEnabled = stream.readBoolean();
					SoundPlayer.musicEnabled = stream.readBoolean();
					SoundPlayer.sfxEnabled = stream.readBoolean();
					BattleController.menuVisible = stream.readBoolean();
					BattleController.showNames = stream.readBoolean();
					BattleController.showMinimap = stream.readBoolean();
					BattleController.messageVisible = stream.readBoolean();
					BattleController.showHelp = stream.readBoolean();
					clientVersion = (byte) stream.readInt();
					// Any stored server type above 1 is stored back as 1 before being copied to
					// the network thread.
					if (serverType > 1)
					{
						serverType = 1;
					}
					NetworkThread.serverType = serverType;
					NetworkThread.mode = stream.readByte();

				}
			}
			catch (IOException e)
			{
				// A truncated or unreadable record leaves the fields read so far and sets the
				// guest name only while loading.
				if (isLoading)
				{
					playerName = "Du lịch";
				}
			}
			finally
			{
				try
				{
					stream.close();
					stream = null;
				}
				catch (IOException e)
				{
				}
			}
		}
		else if (recordType == 0)
		{
			userName = "";
			password = "";
		}
		else if (recordType == STORE_SYS)
		{
			BattleController.actorCount = 9;
			if (serverType > 1)
			{
				serverType = 1;
			}
			NetworkThread.serverType = serverType;
		}
		else
		{
			charCode = "0";
			levelText = "0";
			playerName = "Du lịch";
			sceneId = 13;
			userName = "*";
			password = "*";

		}
	}

	/**
	 * Serializes the fields of the chosen record type into a byte buffer and writes it as one
	 * record, under the same names as loadSettings. Any change to the SYS field order must be made
	 * in loadSettings too.
	 */
	protected static void saveSettings(int recordType)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		try
		{
			if (recordType == 0)
			{
				stream.writeUTF(userName);
				stream.writeUTF(password);
			}
			else if (recordType == STORE_VISITOR)
			{
				stream.writeUTF(userName);
				stream.writeUTF(password);
				stream.writeUTF(playerName);
				stream.writeUTF(charCode);
				stream.writeUTF(levelText);
				stream.writeUTF(NetworkThread.requestUrl);
				stream.writeByte(NetworkThread.serverType);
			}
			else
			{
				stream.writeInt(serverType);
				stream.writeInt(BattleController.scrollStep);
				stream.writeInt(BattleController.actorCount);
				stream.writeBoolean(BattleController.autoFightEnabled);
				stream.writeBoolean(SoundPlayer.musicEnabled);
				stream.writeBoolean(SoundPlayer.sfxEnabled);
				stream.writeBoolean(BattleController.menuVisible);
				stream.writeBoolean(BattleController.showNames);
				stream.writeBoolean(BattleController.showMinimap);
				stream.writeBoolean(BattleController.messageVisible);
				stream.writeBoolean(BattleController.showHelp);
				stream.writeInt(clientVersion);
				stream.writeByte(NetworkThread.mode);
			}
			stream.flush();
			if (recordType == STORE_VISITOR)
			{
				GraphicsUtil.saveRecord("VISTOR", buffer.toByteArray());
			}
			else if (recordType == STORE_SYS)
			{
				GraphicsUtil.saveRecord("SYS", buffer.toByteArray());
			}
			else
			{
				GraphicsUtil.saveRecord("USER", buffer.toByteArray());
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
				buffer.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Opens the state 9 screen with menu 60 and stops the network. The running flag is set back to
	 * true so that threads can run again later.
	 */
	protected static void openLobby()
	{
		setState((byte) 9);
		BattleController.dialog.setupMenu(60, null, null);
		NetworkThread.shutdown();
		NetworkThread.running = true;
	}

	/**
	 * Rebuilds the login list from the stored labels and keys, returns to state 7 and stops the
	 * network, with the running flag set back to true as in openLobby.
	 */
	protected static void returnToMenu()
	{
		BattleController.dialog.setupMenu(9, null, null);
		BattleController.dialog.setLabels(BattleController.listLabels, BattleController.listKeys);
		setState((byte) 7);
		NetworkThread.shutdown();
		NetworkThread.running = true;
	}

	/**
	 * Shows the character list at the given cursor. A row whose title equals buttonLabels[0] gets
	 * two action buttons, and every other row gets three.
	 */
	protected static void showCharacterMenu(int mode, int row, int col)
	{

		subState = 2;
		String button[];
		if (BattleController.menuTitles[row].equals(buttonLabels[0]))
		{
			button = new String[]
			{ buttonLabels[2], buttonLabels[3] };
		}
		else
		{
			button = new String[]
			{ buttonLabels[1], buttonLabels[3], buttonLabels[4] };

		}
		BattleController.dialog.setupMenu(10, BattleController.menuTitles, button);
		BattleController.dialog.setCursor(mode, row, col);

	}

	protected static void resetToIdle()
	{
		BattleController.blinkTick = 0;
		setState((byte) 1);

	}

	/**
	 * Loads the "game" resource table and splits its indexed strings into the label arrays, most
	 * of them on '|'. The table is cleared first, so a failed open leaves it null and returns
	 * before any array is replaced.
	 */
	protected static void loadResources(int width)
	{
		try
		{
			resourceFile = null;
			resourceFile = ResourceTable.open("game");
		}
		catch (Exception e)
		{
			DialogForm.ignore("load 'game.res' error:" + e.toString());
			return;
		}

		wrappedLines = GraphicsUtil.wrapText(resourceFile.getString(3), screenWidth - 20);
		labelTable = GraphicsUtil.splitToStrings(resourceFile.getString(4), '|');
		buttonLabels = GraphicsUtil.splitToStrings(resourceFile.getString(5), '|');
		infoText = resourceFile.getString(1);
		helpText = resourceFile.getString(2);
		roleNames = GraphicsUtil.splitToStrings(resourceFile.getString(10), '|');
		menuItems = GraphicsUtil.splitToStrings(resourceFile.getString(11), '|');
		optionLabels = GraphicsUtil.splitToStrings(resourceFile.getString(12), '|');
		promptLabels = GraphicsUtil.splitToStrings(resourceFile.getString(13), '|');
		warningLabels = GraphicsUtil.splitToStrings(resourceFile.getString(14), '|');
		dialogLabels = GraphicsUtil.splitToStrings(resourceFile.getString(15), '|');
		statusLabels = GraphicsUtil.splitToStrings(resourceFile.getString(16), '|');
		tipLabels = GraphicsUtil.splitToStrings(resourceFile.getString(17), '|');

		DialogForm.loadStrings(resourceFile.getString(9));
	}

	/**
	 * Record type codes shared by loadSettings and saveSettings; type 0, the account record, has
	 * no named constant.
	 */
	static final int STORE_VISITOR = 1;

	static final int STORE_SYS = 2;

}
