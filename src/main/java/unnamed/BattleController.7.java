package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 场景绘制：地图物件、目标标签、HUD、小地图、加载画面与滚动消息
public final class BattleController {
	static Vector effectList = new Vector();
	static int baseHeight = 295;
	static int objectYOffset = 120;
	static String[] textTable;
	static String[] auxTextTable;
	static int[] minValues = new int[] { 32767, 32767, 32767, 32767 };
	static int pendingAction;
	static int frameCount;
	static int timer;
	static int targetSelectMode;
	static short fontSize = 1;
	static boolean hasPendingTasks;
	static short healthBarWidth = 10;
	static short expBarWidth = 10;
	static Hashtable questFlags = new Hashtable(8);
	static Hashtable itemMap = new Hashtable(10);
	static Hashtable indexTable = new Hashtable(10);
	static Hashtable cacheMap = new Hashtable(16);
	private static int cachedTextWidth;
	static boolean showLabels = true;
	static Image badgeImage;
	static Image expBarImage = null;
	static Image healthBarImage = null;
	static Image iconFrameImage = null;
	static Image bottomImage = null;
	static Image hpMpBarImage = null;
	static Image defaultImage = null;
	static boolean canInteract;
	static String[] targetNames;
	static short[] targetX;
	static short[] targetY;
	static String hintText;
	static String[] messageLines;
	static boolean fileOpenFailed;
	static byte indicatorState;
	static short messageScroll;
	static byte scrollStep = 4;
	static short hintTimer;
	static boolean hintVisible;
	static int lastActionTime;
	static short mapBottom;
	static int mapLimit;
	static String regionName;
	// 当前区域名称
	static int blinkTick;
	static int boundLeft;
	static int viewRight;
	static int boundTop;
	static int viewBottom;
	static Actor player;
	static byte effectCount = 0;
	static byte areaCount = 0;
	static byte actorCount = 9;
	static Actor[] npcs;
	static Monster[] monsters;
	static Npc[] npcs2;
	static boolean messageVisible = true;
	static MapObject[] objectSprites;
	static Image backdrop;
	static int tickB;
	static int[] foregroundIds;
	static int[] backgroundIds;
	// 背景图像ID数组

	// 加载图像资源
	static Image loadingFrame1 = GraphicsUtil.loadImage("/loading1.png");
	static Image loadingFrame2 = GraphicsUtil.loadImage("/loading2.png");
	static Image loadingBox = GraphicsUtil.loadImage("/loading3.png");
	static Image progressBar = GraphicsUtil.loadImage("/loading4.png");
	static Image missionSignImage = null;
	// 任务标记图像

	public static void drawBackgroundSprites(Graphics graphics) {
		try {
			int length = backgroundIds.length;
			// 循环绘制背景元素
			for (int idx = 0; idx < length; idx++) {
				// The packed id stores the sprite index plus one, while objectSprites starts at 0.
				int spriteIndex = getLowByte(backgroundIds[idx]) - 1;

				int repeats = getNibble8(backgroundIds[idx]);

				getBit12(backgroundIds[idx]);

				int drawMode = getFlagBit13(backgroundIds[idx]);

				// Background y is counted upward from mapBottom, so the screen y below is
				// mapBottom - baseY - boundTop.
				int startX = getFieldBits14(backgroundIds[idx]) - boundLeft;

				int baseY = getFieldBits25(backgroundIds[idx]);

				if (objectSprites[spriteIndex].tileImage == null) {

				}

				int width = objectSprites[spriteIndex].tileImage.getWidth();

				// An object that starts past the right screen edge is skipped whole, because its
				// tiles only extend further right.
				if (startX < MainCanvas.screenWidth) {
					// 处理普通精灵图像
					if (objectSprites[spriteIndex].kind == 1) {
						for (int tile = 0; tile <= repeats; tile++) {
							// Each object draws repeats + 1 copies side by side; copies wholly off
							// either screen edge are skipped.
							if (startX + (tile + 1) * width >= 0
									&& startX + tile * width < MainCanvas.screenWidth) {

								int height = objectSprites[spriteIndex].tileImage.getHeight();
								// 如果显示标签
								if (showLabels) {

									// The label ring is half the tile width, capped at 15, and
									// sits 3 pixels above the tile's bottom.
									int barWidth = width >> 1;

									// 确保条不宽于15
									if (barWidth > 15) {
										barWidth = 15;
									}

									paintDotRing(graphics, startX + tile * width + (width >> 1),
											mapBottom - baseY - boundTop + height - 3, barWidth, 10);
								}

								if (drawMode == 0) {
									// 绘制图像
									graphics.drawImage(objectSprites[spriteIndex].tileImage, startX + tile * width,
											mapBottom - baseY - boundTop, Graphics.LEFT | Graphics.TOP);
								} else {
									// 绘制变换后的图像
									paintTransformed(graphics, objectSprites[spriteIndex].tileImage, startX + tile * width,
											mapBottom - baseY - boundTop, Graphics.LEFT);
								}
							}
						}
					} else if (objectSprites[spriteIndex].kind == 2) {
						// 绘制背景效果精灵
						for (int tile = 0; tile < effectList.size(); tile++) {
							// Every sprite in effectList is moved to this object and advanced one
							// frame, so each kind-2 entry advances all of them once per draw.
							Sprite sprite = (Sprite) effectList.elementAt(tile);
							// 设置精灵位置
							sprite.setPosition(startX, baseY + objectYOffset);
							// 绘制精灵
							sprite.paint(graphics);
							// 设置精灵帧
							sprite.nextFrame();
						}
					}
				}
			}
		} catch (Exception ex) {
			// 处理异常
			ex.printStackTrace();
		}
	}

	public static void drawForegroundSprites(Graphics graphics) {
		// The backdrop is tiled across the map width every tickB pixels, so tickB must be positive
		// or this loop never ends.
		try {

			// 填充背景
			for (int idx = 0; idx < mapLimit; idx += tickB) {
				graphics.drawImage(backdrop, idx - boundLeft, 96 - boundTop,
						Graphics.LEFT | Graphics.TOP);
			}
			// 循环绘制前景元素
			int length = foregroundIds.length;
			// Foreground entries take their y straight from the packed field minus boundTop,
			// unlike background entries, which measure y up from mapBottom.
			for (int idx = 0; idx < length; idx++) {

				int spriteIndex = getLowByte(foregroundIds[idx]) - 1;

				int repeats = getNibble8(foregroundIds[idx]);

				getBit12(foregroundIds[idx]);

				int drawMode = getFlagBit13(foregroundIds[idx]);

				int startX = getFieldBits14(foregroundIds[idx]) - boundLeft;

				int startY = getFieldBits25(foregroundIds[idx]) - boundTop;

				int width = objectSprites[spriteIndex].tileImage.getWidth();
				// 处理普通精灵图像
				if (objectSprites[spriteIndex].kind == 1) {
					// 绘制普通精灵图像
					for (int tile = 0; tile <= repeats; tile++) {
						if (startX + (tile + 1) * width >= 0
								&& startX + tile * width < MainCanvas.screenWidth) {
							if (drawMode == 0) {
								// 绘制图像
								graphics.drawImage(objectSprites[spriteIndex].tileImage, startX + tile * width,
										startY, Graphics.LEFT | Graphics.TOP);
							} else {
								// 绘制变换后的图像
								paintTransformed(graphics, objectSprites[spriteIndex].tileImage, startX + tile * width,
										startY, Graphics.LEFT);
							}
						}
					}
				} else if (objectSprites[spriteIndex].kind == 2) {

				}
			}
		} catch (Exception ex) {
			// 处理异常
			ex.printStackTrace();
		}
	}

	/**
	 * Foreground and sprites are drawn first so target icons and names end up on top of them.
	 */
	private final static void drawTargetLabels(Graphics graphics) {
		drawForegroundSprites(graphics);
		drawSprites(graphics);
		// 遍历目标列表
		if (canInteract) {
			int countA = 0;
			int countB = 0;

			// Targets are visited from last to first, so lower indices paint over higher ones
			// where they overlap.
			for (int idx = targetX.length - 1; idx >= 0; idx--) {

				if (targetX[idx] > boundLeft && targetX[idx] < (viewRight)
						&& targetY[idx] > boundTop
						&& targetY[idx] < (viewBottom)) {
					int screenX = targetX[idx] - boundLeft;
					int screenY = targetY[idx] - boundTop;

					// The clip shows one 55x30 cell of defaultImage; the image is shifted up by 30
					// pixels per frame, and blinkTick >> 1 & 7 picks one of 8 frames, changing
					// every 2 ticks.
					graphics.setClip(screenX, screenY, 55, 30);
					// 绘制目标图标
					graphics.drawImage(defaultImage, screenX,
							screenY - 30 * (blinkTick >> 1 & 7), 0);
					// 设置剪裁区域
					graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
					// 绘制文本标签
					graphics.setColor(0);

					// Names are centred on screenX + 28, the middle of the 55-pixel icon; near the
					// map edges they are pinned left or right instead. Each name is drawn black,
					// then yellow one pixel up and right, as a shadow.
					int halfTextWidth =
							GraphicsUtil.smallFont.stringWidth(targetNames[idx]) >> 1;
					// 如果文本位置在屏幕左侧
					if (targetX[idx] + 28 - halfTextWidth < 0) {

						graphics.drawString(targetNames[idx], screenX, screenY - 21, 0);

						graphics.setColor(0x00ffff00);

						graphics.drawString(targetNames[idx], screenX + 1, screenY - 22, 0);
					} else if (targetX[idx] + 28 + halfTextWidth > mapLimit) {
						graphics.drawString(targetNames[idx], mapLimit - 1 - boundLeft,
								screenY - 21, Graphics.RIGHT | Graphics.TOP);

						graphics.setColor(0x00ffff00);

						graphics.drawString(targetNames[idx], mapLimit - boundLeft,
								screenY - 22, Graphics.RIGHT | Graphics.TOP);
					} else {
						// 绘制居中文本标签
						graphics.drawString(targetNames[idx], screenX + 28, screenY - 21, Graphics.HCENTER | Graphics.TOP);

						graphics.setColor(0x00ffff00);

						graphics.drawString(targetNames[idx], screenX + 28, screenY - 22, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
		}
	}

	protected static void drawHud(Graphics graphics) {
		int originX = 20;

		// 绘制顶部边框
		graphics.drawImage(iconFrameImage, originX, 0, 0);

		if (badgeImage != null) {
			graphics.drawImage(badgeImage, originX + 2, 2, 0);
		}

		graphics.drawImage(hpMpBarImage, originX + iconFrameImage.getWidth(), 0, 0);

		// The clip reveals only expBarWidth pixels (0 to 47) of the full experience bar image.
		graphics.setClip(originX + iconFrameImage.getWidth() + 2, 2, expBarWidth,
				expBarImage.getHeight());

		// 绘制经验条
		graphics.drawImage(expBarImage, originX + iconFrameImage.getWidth() + 2, 2, 0);

		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
		// 绘制HP MP条
		graphics.drawImage(hpMpBarImage, originX + iconFrameImage.getWidth(),
				hpMpBarImage.getHeight() - 1, 0);

		// 设置剪裁区域
		graphics.setClip(originX + iconFrameImage.getWidth() + 2, 9,
				healthBarWidth, healthBarImage.getHeight());

		// 绘制血条
		graphics.drawImage(healthBarImage, originX + iconFrameImage.getWidth() + 2, 9, 0);

		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
		graphics.drawImage(bottomImage, originX + iconFrameImage.getWidth(),
				(hpMpBarImage.getHeight() << 1) - 2, 0);

		GraphicsUtil.drawNumber(graphics, fontSize,
				originX + iconFrameImage.getWidth() + 2, hpMpBarImage.getHeight() << 1,
				2);
	}

	static void drawMinimap(Graphics graphics) {
		try {
			int mapViewWidth = 320;
			int mapViewHeight = 280;
			// The 320x280 view is centred on the player and then clamped. The lower bounds (0, 20)
			// are applied last, so they win when the map is smaller than the view.
			int viewX = player.x - (mapViewWidth >> 1);
			int viewY = player.y - (mapViewHeight >> 1);

			// 限制视图不超出地图下边界
			if (viewY + mapViewHeight > mapBottom) {
				viewY = mapBottom - mapViewHeight;
			}
			// 限制视图不超出地图右边界
			if (viewX + mapViewWidth > mapLimit) {
				viewX = mapLimit - mapViewWidth;
			}

			if (viewX < 0) {
				viewX = 0;
			}
			// 确保地图Y坐标不低于20
			if (viewY < 20) {
				viewY = 20;
			}
			// 绘制小地图背景
			int mapX = MainCanvas.screenWidth - 82;
			GraphicsUtil.drawPanel(mapX, 0, 80, 80, graphics);
			MenuPanel.drawFramedBox(graphics, mapX - 1, 0, 83, 81, MenuPanel.cornerDarkImage, 13521920, false, 0);

			// 绘制玩家位置
			graphics.setColor(16711680);
			// World offsets are divided by 4, so the 320x280 view becomes 80x70 pixels; a player
			// 160 pixels right of viewX is drawn 40 pixels into the panel.
			graphics.fillRect(mapX + ((player.x - viewX) >> 2), (player.y - viewY) >> 2, 4, 4);

			int colorIndex = 0;
			// 绘制其他角色位置
			graphics.setColor(16514920); // 设置颜色
			// NPC dots are only drawn while actorCount is positive.
			if (actorCount > 0) {
				for (int npcIdx = npcs.length - 1; npcIdx >= 0; npcIdx--) {
					if (npcs[npcIdx] != null) {
						// 位于可视范围内
						if (npcs[npcIdx].x > viewX && npcs[npcIdx].x < viewX + mapViewWidth
								&& npcs[npcIdx].y > viewY && npcs[npcIdx].y < viewY + mapViewHeight) {
							graphics.fillRect(mapX + ((npcs[npcIdx].x - viewX) >> 2),
									(npcs[npcIdx].y - viewY) >> 2, 4, 4);
						}
					}
				}
			}
			// 绘制怪物位置
			graphics.setColor(11141120);
			// 遍历怪物列表
			for (int monsterIdx = effectCount - 1; monsterIdx >= 0; monsterIdx--) {
				// Only monsters with locked set appear, and only the first effectCount slots are
				// checked.
				if (monsters[monsterIdx] != null && monsters[monsterIdx].locked) {
					// 位于可视范围内
					if (monsters[monsterIdx].x > viewX && monsters[monsterIdx].x < viewX + mapViewWidth
							&& monsters[monsterIdx].y > viewY && monsters[monsterIdx].y < viewY + mapViewHeight) {
						graphics.fillRect(mapX + ((monsters[monsterIdx].x - viewX) >> 2),
								(monsters[monsterIdx].y - viewY) >> 2, 4, 4);
					}
				}
			}
			// 绘制NPC位置及任务标记
			int blinkPhase = (blinkTick & 7) < 4 ? 0 : 1;

			graphics.setColor(65280);

			for (int areaIdx = 0; areaIdx < areaCount; areaIdx++) {

				if (npcs2[areaIdx] != null) {
					// 位于可视范围内
					if (npcs2[areaIdx].x > viewX && npcs2[areaIdx].x < viewX + mapViewWidth
							&& npcs2[areaIdx].y > viewY && npcs2[areaIdx].y <= viewY + mapViewHeight) {
						int px = (npcs2[areaIdx].x - viewX) >> 2;
						int py = (npcs2[areaIdx].y - viewY) >> 2;
						graphics.fillRect(mapX + px, py, 4, 4);

						if (npcs2[areaIdx].missionStates != null) {
							if (missionSignImage == null) {
								missionSignImage = GraphicsUtil.loadImage("/missionSign.png");
							}

							// missionSignImage is a strip of 6 equal frames.
							int iconW = missionSignImage.getWidth() / 6;
							int height = missionSignImage.getHeight();

							byte priority = -1;

							// States above 2 are ignored, a state of 2 wins at once, and otherwise
							// the highest state found is kept. priority stays -1 when the array is
							// empty or holds no state of 2 or less.
							for (int idx2 = 0; idx2 < npcs2[areaIdx].missionStates.length; idx2++) {
								if (npcs2[areaIdx].missionStates[idx2] > 2) {
									continue;
								}

								if (npcs2[areaIdx].missionStates[idx2] == 2) {
									priority = 2;

									break;
								}

								if (priority < npcs2[areaIdx].missionStates[idx2]) {
									priority = npcs2[areaIdx].missionStates[idx2];
								}
							}

							if (priority <= 2) {
								int iconLeft = mapX + px + 2 - (iconW >> 1);
								int iconTop = py - height;

								int clipW = iconW;
								int clipH = height;

								// The icon's clip is narrowed so it never spills past the 80-pixel
								// minimap edges or above its top.
								if (iconLeft <= mapX) {
									clipW = iconW - (mapX - iconLeft);

									iconLeft = mapX + 1;
								} else if (iconLeft >= mapX + 80 - iconW) {
									clipW = mapX + 80 - iconLeft;
								}

								if (iconTop <= 0) {
									iconTop = 1;
								}
								// 设置剪裁区域
								graphics.setClip(iconLeft, iconTop, clipW, clipH);
								
								// Each priority owns two frames and blinkPhase picks one: 2 uses
								// frames 0-1, 1 uses 2-3, 0 uses 4-5. For priority 1 with
								// blinkPhase 1, the strip shifts left by 3 * iconW.
								graphics.drawImage(missionSignImage, mapX + px + 2 - (iconW >> 1) - ((2 - priority << 1) + blinkPhase) * iconW, py - height, 0);

								graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
							}
						}
					}
				}
			}

			graphics.setColor(0x00ff0000);

			graphics.setColor(255);
			// 绘制交互目标位置
			if (canInteract) {
				// 遍历交互目标列表
				for (int targetIdx = targetX.length - 1; targetIdx >= 0; targetIdx--) {
					if (targetX[targetIdx] > viewX && targetX[targetIdx] < viewX + mapViewWidth
							&& targetY[targetIdx] > viewY && targetY[targetIdx] < viewY + mapViewHeight) {
						graphics.fillRect(mapX + ((targetX[targetIdx] - viewX) >> 2),
								targetY[targetIdx] - viewY >> 2, 4, 4);
					}
				}
			}

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
			// 绘制地图名
			GraphicsUtil.drawShadowString(graphics, 16711680, 0, regionName,
					MainCanvas.screenWidth - GraphicsUtil.smallFont.stringWidth(regionName), 82);
			// 绘制玩家坐标位置
			GraphicsUtil.drawShadowString(
					graphics, 16711680, 0,
					new StringBuffer().append("(").append(player.x).append(",").append(player.y)
							.append(")").toString(),
					MainCanvas.screenWidth - GraphicsUtil.smallFont
							.stringWidth(new StringBuffer().append("(")
									.append(player.x).append(",").append(player.y).append(")")
									.toString()),
					82 + GraphicsUtil.smallFont.getHeight());

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
		} catch (Exception ex) {
		}
	}

	static void drawStartup(Graphics graphics) {
		// 等待超过15秒则重置，否则绘制加载画面
		if (lastActionTime > 0 && (MainCanvas.frameTime - lastActionTime) > 15000) {

			resetWaiting();

			NetworkThread.flushQueue(true);

			NetworkThread.closeStreams();
		} else {
			drawLoading(graphics, 2);
		}
	}

	static void drawLoading(Graphics graphics, int stage) {

		if (stage == 1) {
			// 加载图像资源
			if (BattleController.loadingFrame1 == null) {
				// 加载启动画面图像
				BattleController.loadingFrame1 = GraphicsUtil.loadImage("/loading1.png");
				BattleController.loadingFrame2 = GraphicsUtil.loadImage("/loading2.png");
			}
			// 绘制启动画面
			// 设置剪裁区域
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			int boxX = (MainCanvas.screenWidth - 155) >> 1;
			int topY = 10;
			int barX = (MainCanvas.screenWidth - 92) >> 1;
			int barW = 280;
			int barH = 31;
			int textY = 50 + BattleController.loadingFrame1.getHeight()
					+ BattleController.loadingFrame2.getHeight();
			// 设置剪裁区域
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			// 设置颜色
			graphics.setColor(0);
			// 填充背景
			graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			graphics.drawImage(BattleController.loadingFrame1, 0, 20, 0);

			graphics.drawImage(BattleController.loadingFrame2, 0,
					35 + BattleController.loadingFrame1.getHeight(), 0);

			byte charUnitValue = GraphicsUtil.charUnit;

			int slotY = 96 - ((charUnitValue << 2) + charUnitValue) >> 1;
			// 绘制启动画面文本
			if (blinkTick % 2 == 0) {
				// 设置字体
				graphics.setFont(GraphicsUtil.largeFont);
				// 启动画面文本
				String label = "\u8bfb\u53d6\u4e2d...";
				// 设置文本颜色
				graphics.setColor(16711680);
				// 绘制启动画面文本
				graphics.drawString(label, (MainCanvas.screenWidth
						- GraphicsUtil.largeFont.stringWidth(label)) >> 1, textY, 0);
				// 恢复字体
				graphics.setFont(GraphicsUtil.smallFont);

				graphics.setColor(-1);
			}
		} else {

			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);

			int x = (MainCanvas.screenWidth - loadingBox.getWidth()) >> 1;
			int y = (MainCanvas.screenHeight - 40) >> 1;

			graphics.drawImage(loadingBox, x, y, 0);

			// The bar is fully shown when blinkTick reaches 64; with a 100-pixel bar and blinkTick
			// 32, 50 pixels show.
			graphics.setClip(x + 22, y + 3,
					(blinkTick * progressBar.getWidth()) >> 6, progressBar.getHeight());

			graphics.drawImage(progressBar, x + 22, y + 3, 0);
		}

		try {

			// Every loading draw blocks the calling thread for 200 ms, which slows the loading
			// animation.
			Thread.sleep(200L);
		} catch (InterruptedException ex) {
			// 处理中断异常
		}
	}

	protected static void drawMessages(Graphics graphics) {
		// 绘制消息
		if (messageLines == null) {
			if (indicatorState > 0) {

				// Lines are taken over from GameMessageHandler and cleared there, so the same text
				// is not shown twice.
				messageLines = GameMessageHandler.wrappedLines;
				// 获取消息文本
				GameMessageHandler.wrappedLines = null;

				indicatorState = 0;
			}
		} else if (messageVisible) {

			int length = messageLines.length;
			// 绘制消息框
			if (messageScroll < ((scrollStep << 4) + 1) << length) {

				int totalHeight = GraphicsUtil.fontSizeFlag * length;

				// The panel grows by scrollStep pixels per frame until it is tall enough for all
				// lines.
				int panelHeight = messageScroll > totalHeight
					? totalHeight : messageScroll + 1;

				int panelY = MainCanvas.screenHeight - panelHeight - 27;

				GraphicsUtil.drawPanel(0, panelY, MainCanvas.screenWidth, panelHeight, graphics);
				// 设置剪裁区域
				graphics.setClip(0, panelY, MainCanvas.screenWidth, panelHeight);

				graphics.setColor(0x00ffffff);

				int lineIdx = 0;
				// 绘制消息文本
				while (lineIdx < length) {
					GraphicsUtil.drawFormattedString(graphics,
							0x00ffffff, messageLines[lineIdx], 0, panelY);
					lineIdx++;

					panelY += GraphicsUtil.fontSizeFlag;
				}

				messageScroll += scrollStep;
			} else {

				// Once the limit is passed, the box is dropped and the next pending lines can be
				// taken.
				messageScroll = 0;
				messageLines = null;
			}
		}
		// 绘制提示文本
		if (hintText == null) {
			// Text queued in pendingText is shown as a hint and then emptied, so it is shown once.
			if (fileOpenFailed) {

				fileOpenFailed = false;

				showHint(GameMessageHandler.pendingText.toString());

				GameMessageHandler.pendingText.delete(0, GameMessageHandler.pendingText.length());
			}

			return;
		}
		// 计算提示文本的横坐标
		int textX = MainCanvas.screenWidth + hintTimer - 30;

		if (textX > -cachedTextWidth) {

			graphics.setClip(0, 20, MainCanvas.screenWidth, GraphicsUtil.fontSizeFlag);

			GraphicsUtil.drawPanel(0, 20, MainCanvas.screenWidth, GraphicsUtil.fontSizeFlag, graphics);

			graphics.setColor(0x00ffffff);

			GraphicsUtil.drawFormattedString(graphics,
					0x00ffffff, hintText, textX, 20);

			hintTimer -= (scrollStep + 1) << 1;
		} else {
			// 绘制提示文本完成
			hintVisible = true;

			hintText = null;

			hintTimer = 0;
		}
		// 设置剪裁区域
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	static void updateBarLayout() {

		// Both bars are 47 pixels wide when full, so maxExp and Actor.maxHp must not be zero. For
		// example, 30 of 60 exp gives 23 pixels, because the division truncates.
		expBarWidth = (short) (47 * player.exp / player.maxExp);
		// 生命条宽度
		healthBarWidth = (short) (47 * Actor.frame2 / Actor.maxHp);
	}
}
