package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import fenmeRio.FenmeRio;

public class GameMessageHandler {

	static Hashtable slotLookup = new Hashtable(16);
	static Hashtable cacheIndex = new Hashtable(16);
	static byte chatType;
	static byte pendingMapId;
	private static StringBuffer nameBuffer = new StringBuffer();
	private static StringBuffer levelBuffer = new StringBuffer();
	private static StringBuffer idBuffer = new StringBuffer();
	private static StringBuffer titleBuffer = new StringBuffer();
	private static StringBuffer itemBuffer = new StringBuffer();
	private static StringBuffer priceBuffer = new StringBuffer();
	static int[] pageIds;
	private static StringBuffer posBuffer;
	static int serverStatus;

	static String[][] chatMessages = new String[5][20];
	static String[][] chatSenders = new String[5][20];
	static byte chatChannel = 0;

	static StringBuffer pendingText = new StringBuffer();
	static String[] wrappedLines;

	static TokenReader reader = new TokenReader();
	private static StringBuffer playerNames;
	private static StringBuffer mapNames;

	static boolean needsReset;

	private static short swapId;
	private static short swapData;

	private static int[] rosterIds = null;

	protected static boolean rmsOk = true;

	static void handleCommand() {
		try {
			switch (Integer.parseInt(reader.getField(1))) {
			case 14:
				handleItemUpdate();
				break;

			case 16:
				handleMonsterData();
				break;

			case 17:
				handleMonsterUpdate();
				break;

			case 18:
				handleUserUpdate();
				break;

			case 20:
				handleMessageCommand();
				break;

			case 28:
				handleMessageBatch();
				break;

			case 30:
				handleSessionEvent();
				break;

			case 34:
				if (BattleController.screenState != 2) handleMapPlacement();
				break;

			case 37:
				handleGameData();
				break;

			case 40:
				handleChatMessage();
				break;

			case 41:
				handleSpriteUpdate();
				break;

			case 43:
				handleItemList();
				break;

			case 59:
				handleShopList();
				break;

			case 60:
				BattleController.sendCommand("mv",
						BattleController.player.objectId,
						String.valueOf(BattleController.player.posX),
						String.valueOf(BattleController.player.posY), null, null,
						false);
				break;

			case 62:
				if (BattleController.screenState == 2) break;
				while (!BattleController.actorsLocked) {
					Thread.sleep(10L);
				}
				BattleController.actorsLocked = false;
				try {
					handleMonsterList();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				BattleController.actorsLocked = true;
				break;

			case 63:
				handleMenuData();
				break;

			case 65:
				checkMapSwitch();
				break;

			case 66:
				handleItemRemove();
				break;

			case 69:
				handleSmsResult();
				break;

			case 77:
				handleUrlConfig();
				break;

			case 80:
				handleRoleInfo();
				resetObjects();
				break;

			case 81:
				resetObjects();
				break;

			case 82:
				handleMapSetup();
				break;

			case 85:
				handleCatalogData();
				break;

			case 86:
				handleStatusEffect();
				break;

			case 87:
				handleNoticeMessage();
				break;

			case 88:
				handleBookAction();
				break;

			case 89:
				handleBookInfo();
				break;

			case 100:
				BattleController.resetState(0);
				break;

			default:
				break;
			}
		} catch (Exception ex) {
			ChatState.showError("ErrMsg:" + reader.getField(1) + ex.toString());
			ex.printStackTrace();
			clearBuffers();
		}
	}

	private static void handleMapSetup() {
		int fieldCount = reader.fieldCount();
		String key, value;
		BattleController.statusR = 0;
		BattleController.statusS = 0;

		if (mapNames == null) {
			mapNames = new StringBuffer();
		}

		mapNames.setLength(0);
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("M")) {
				mapNames.append(value);
				BattleController.mapText = mapNames.toString();
				mapNames.delete(0, mapNames.length());
				mapNames = null;
			} else if (key.equals("J")) {
				BattleController.statusR = Integer.parseInt(value);
			} else if (key.equals("G")) {
				BattleController.statusS = Integer.parseInt(value);
			} else if (key.equals("NM")) {
				if (Integer.parseInt(value) > 0) {
					BattleController.hasNames = true;
					DialogBox.pendingDrop = false;
				} else
					BattleController.hasNames = false;

			} else if (key.equals("N")) {
				BattleController.nameList = GraphicsUtil.splitToStrings(value,
						'|');

			} else if (key.equals("I")) {
				BattleController.itemCodes = null;
				BattleController.itemLevels = null;
				BattleController.itemCounts = null;

				// each entry packs code (high 16 bits), level and count
				int[] itemz = GraphicsUtil.splitToInts(value, '|');

				int size = itemz.length;

				BattleController.itemCodes = new short[size];
				BattleController.itemLevels = new byte[size];
				BattleController.itemCounts = new byte[size];

				for (int i2 = 0; i2 < size; i2++) {
					BattleController.itemCodes[i2] = (short) ((itemz[i2] >> 16) & 0xffff);
					BattleController.itemLevels[i2] = (byte) ((itemz[i2] >> 8) & 0xff);
					BattleController.itemCounts[i2] = (byte) (itemz[i2] & 0xff);
				}

			} else if (key.equals("S")) {
				BattleController.skillNames = GraphicsUtil.splitToStrings(
						value, '|');

			} else if (key.equals("T")) {
				BattleController.menuState = Byte.parseByte(value);

			} else if (key.equals("E")) {
				BattleController.refreshMenu();
				BattleController.screenState = 19;
				BattleController.resetWaiting();
			}
		}
	}

	private static void resetObjects() {
		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("O")) {
				for (int m = 0; m < BattleController.effectCount; m++) {
					if (Integer.parseInt(value) == BattleController.monsters[m].id) {
						if (BattleController.monsters[m].state == 1) {
							BattleController.canInteract = false;
							BattleController.cursorZ = -1;
							BattleController.monsters[m].state = -1;
							BattleController.player.active = false;
							BattleController.player.targetId = -1;
							BattleController.targetedFlag = false;
							BattleController.currentCombatant = null;
						}
						BattleController.monsters[m].active = false;
						BattleController.monsters[m].id = 0;
						BattleController.monsters[m].locked = false;
						BattleController.monsters[m].hasTarget = true;
						BattleController.monsters[m].moveTimer = MainCanvas.frameTime;
						if (BattleController.monsters[m].sprite.actionCount() < 3)
							BattleController.monsters[m].sprite.setAction(0);
						else
							BattleController.monsters[m].sprite.setAction(3);
					}
				}
			}
		}
	}

	private static void handleMonsterData() {
		int key_index = 0;
		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("ID")) {
				short skill_id = Short.parseShort(value);
				int key1 = BattleController.itemIds.length;
				key_index = (skill_id % 100) - 1;
				BattleController.itemIds[key_index] = skill_id;
				BattleController.skillReady[key_index] = true;
			} else if (key.equals("LV")) {
				BattleController.skillCooldownTurns[key_index] = Byte
						.parseByte(value);
			} else if (key.equals("P")) {
				short arr[] = GraphicsUtil.splitToShorts(value, '|');
				BattleController.skillFlags[key_index] &= 3;
				BattleController.skillFlags[key_index] |= (arr[0] << 9);
				BattleController.skillFlags[key_index] |= (arr[1] << 2);
			} else if (key.equals("M")) {
				BattleController.skillTitles[key_index] = value;
			} else if (key.equals("DS")) {
				BattleController.skillCaption[key_index] = value;
			} else if (key.equals("MP")) {
				BattleController.skillManaCost[key_index] = Short
						.parseShort(value);
			} else if (key.equals("KX")) {
				BattleController.skillFlags[key_index] &= 0xfffd;
				BattleController.skillFlags[key_index] |= (Short
						.parseShort(value) & 1) << 1;
			} else if (key.equals("A")) {
				BattleController.skillFlags[key_index] &= 0xfffe;
				BattleController.skillFlags[key_index] |= Short
						.parseShort(value) & 1;
			} else if (key.equals("T1")) {
				BattleController.skillCooldownMs[key_index] = Integer
						.parseInt(value);

			} else if (key.equals("T2")) {
				BattleController.skillDamage[key_index] = Short
						.parseShort(value);

			} else if (key.equals("AR")) {
				BattleController.skillRange[key_index] = Short.parseShort(value);

			} else if (key.equals("AH")) {
				BattleController.skillDamage2[key_index] = Short
						.parseShort(value);

			} else if (key.equals("AN")) {
				BattleController.pageData[key_index] = Byte.parseByte(value);
			} else if (key.equals("AP")) {
				BattleController.pageFlags[key_index] = Byte.parseByte(value);
				BattleController.buildSkillDescription(key_index);
			} else if (key.equals("ST")) {
				BattleController.skillType[key_index] = Byte.parseByte(value);
			} else if (key.equals("AT")) {
				BattleController.skillAttackKind[key_index] = Byte
						.parseByte(value);
			} else if (key.equals("CT")) {
				for (int i1 = 0; i1 < 9; i1++) {
					if (BattleController.skillSlots[i1][2] == 0
							&& BattleController.skillSlots[i1][1] == key_index) {
						BattleController.skillSlots[i1][3] = MainCanvas.frameTime
								- BattleController.skillCooldownMs[BattleController.skillSlots[i1][1]]
								+ Integer.parseInt(value);
					}
				}
			}
		}
	}


	private static void handleSmsResult() {
		String sms_port = null, sms_des = null;
		boolean sms_result = false;
		int fieldCount = reader.fieldCount();

		for (int i = 2; i < fieldCount; i++) {
			String key = reader.getField(i++);
			if (key.equals("O"))
			{
				sms_result = BattleController.player.objectId.equals(reader
						.getField(i));
			} else if (key.equals("D"))
			{
				sms_port = reader.getField(i);
			} else if (key.equals("S"))
			{
				sms_des = reader.getField(i);
			}
		}

		if (sms_result) {
			if (sms_port != null && sms_des != null) {
				if (NetworkThread.sendSms(sms_port, sms_des)) {
					appendChatMessage("-2", "N\u1ea1p ti\u1ec1n tin nh\u1eafn \u0111\u00e3 \u0111\u01b0\u1ee3c g\u1eedi...",
							0);
				} else {
					appendChatMessage("-2", "N\u1ea1p ti\u1ec1n g\u1eedi tin nh\u1eafn SMS th\u1ea5t b\u1ea1i",
							0);
				}
			}
		}
	}

	private static void handleItemUpdate() {
		int fieldCount = reader.fieldCount();
		byte msg_type = 0;

		String item_name = null;
		String item_data = null;
		int assambly = 0;
		short qty = 0;

		byte itemTypeMode = 0;
		byte itemTypeZero = -1;
		byte itemTypeInBin = -1;
		int time_default = 0;

		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);

			if (key.equals("N")) {
				qty = Short.parseShort(value);
			} else if (key.equals("O")) {
				item_name = value;
			} else if (key.equals("P")) {
				assambly = Short.parseShort(value);
			} else if (key.equals("M")) {
				item_data = value;
			} else if (key.equals("T")) {
				itemTypeInBin = Byte.parseByte(value);
				switch (itemTypeInBin) {
				case 12:
					itemTypeInBin = 1;
					break;
				case 16:
					itemTypeInBin = 0;
					break;
				case 17:
					itemTypeInBin = 2;
					break;
				default:
					break;
				}
			} else if (key.equals("T0")) {
				itemTypeZero = Byte.parseByte(value);
				switch (itemTypeZero) {
				case 12:
					itemTypeZero = 1;
					break;
				case 16:
					itemTypeZero = 0;
					break;
				default:
					break;
				}
			} else if (key.equals("IT")) {
				itemTypeMode = Byte.parseByte(value);
				assambly = (assambly & 0x0fff) | ((itemTypeMode & 0x0f) << 12);
			} else if (key.equals("CD")) {
				value = value + "000";
				time_default = Integer.parseInt(value);
			} else if (key.equals("E")) {
				msg_type = Byte.parseByte(value);
			}
		}
		switch (msg_type)
		{
		case 1:
		{
			BattleController.bagTables[0].put(item_name, new Integer(
					((qty & 0xffff) << 16) | (assambly & 0xffff)));
			int pos1 = item_data.indexOf(' ');
			String prefix = item_data.substring(0, pos1);
			BattleController.keyNames.put(item_name, prefix);
			if (time_default > 0) {
				BattleController.cooldownTable.put(item_name,
						String.valueOf(time_default));
			}
			String item_code = null;
			if (BattleController.menuNames != null) {
				int l = -1;
				for (int u = 0; u < BattleController.menuNames.length; u++) {
					if (BattleController.menuNames[u].startsWith(prefix)) {
						l = u;
						break;
					}
				}
				if (l != -1) {
					// skip the first two space-separated words of the menu entry
					String entry = BattleController.menuNames[l];
					String rest = entry.substring(entry.indexOf(' ') + 1);
					item_code = rest.substring(rest.indexOf(' ') + 1);
				}
			}
			String description;
			if (item_code != null) {
				description = item_code + "\u3002" + item_data.substring(pos1 + 1);
			} else
				description = item_data.substring(pos1 + 1);
			BattleController.descriptionTable.put(item_name, description);
			BattleController.loadShopItems(0);
			break;
		}

		case 2: {
			if (itemTypeInBin == 0) {
				BattleController.keyNames.remove(item_name);
				BattleController.descriptionTable.remove(item_name);
				BattleController.bagTables[0].remove(item_name);
				BattleController.cooldownTable.remove(item_name);
				BattleController.loadShopItems(0);
				BattleController.clearBindingsFor(Integer.parseInt(item_name));
			}
		}
			break;

		case 3: {
			switch (itemTypeInBin) {
			case 0:
			{
				if (itemTypeMode == 1 || itemTypeMode == 2) {
					if (BattleController.bagTables[0].containsKey(item_name)) {
						int pos = item_data.indexOf(' ');
						BattleController.descriptionTable.put(item_name,
								item_data.substring(pos + 1));
						BattleController.panel.refreshTab(0);
					} else {
						int pos = item_data.indexOf(' ');
						BattleController.pendingTexts.put(item_name,
								item_data.substring(pos + 1));
						BattleController.panel.refreshTab(8);
					}
				} else if ((itemTypeMode == 0) || (itemTypeMode == 3)) {
					if (BattleController.bagTables[0].containsKey(item_name)) {
						int pos = item_data.indexOf(' ');
						BattleController.descriptionTable.put(item_name,
								item_data.substring(pos + 1));
						BattleController.panel.refreshTab(0);
						BattleController.bagTables[0].put(
								item_name,
								new Integer(((qty & 0xffff) << 16)
										| (assambly & 0xffff)));
						BattleController.loadShopItems(0);
					} else
					{
						int pos = item_data.indexOf(' ');
						BattleController.pendingTexts.put(item_name,
								item_data.substring(pos + 1));
						BattleController.panel.refreshTab(8);
					}
				}
			}
				break;
			case 1:
			{
				int pos = item_data.indexOf(' ');
				BattleController.descriptionTable.put(item_name,
						item_data.substring(pos + 1));
				BattleController.panel.refreshTab(1);
			}
				break;
			default:
			}
		}
			break;

		case 4: {
			if (itemTypeInBin == 1 && itemTypeZero == 0) {
				int slot = -1;
				switch (qty)
				{
				case 1:
					slot = 2;
					break;

				case 3:
					slot = 0;
					break;

				case 4:
					slot = 1;
					break;

				case 6:
					slot = 3;
					break;
				default:
				}
				if (slot == -1)
					break;

				short new_id = ((Integer) BattleController.bagTables[0].get(item_name))
						.shortValue();
				if (BattleController.skillCodes[slot] != 0) {
					swapId = BattleController.skillCodes[slot];
					swapData = BattleController.skillCodes2[slot];
				}
				BattleController.skillCodes2[slot] = new_id;
				BattleController.skillCodes[slot] = Short.parseShort(item_name);
				BattleController.bagTables[0].remove(item_name);
				BattleController.loadShopItems(0);
			} else if (itemTypeInBin == 0 && itemTypeZero == 1) {
				if (Short.parseShort(item_name) == swapId) {
					Integer keys = new Integer(0x00010000 | swapData);
					BattleController.bagTables[0].put(item_name, keys);
					BattleController.loadShopItems(0);
					swapData = 0;
					swapId = 0;
				} else {
					int slot = -1;
					switch (qty) {
					case 1:
						slot = 2;
						break;

					case 3:
						slot = 0;
						break;

					case 4:
						slot = 1;
						break;

					case 6:
						slot = 3;
						break;
					default:
					}
					if (slot == -1)
						break;
					String id = String.valueOf(BattleController.skillCodes[slot]);
					if (id.equals(item_name)) {
						Integer keys = new Integer(0x00010000
								| BattleController.skillCodes2[slot]);

						if (BattleController.skillCodes2[slot] != 0)
							BattleController.bagTables[0].put(id, keys);
						BattleController.skillCodes2[slot] = 0;
						BattleController.skillCodes[slot] = 0;
					}
				}
			}
		}
			break;

		case 5: {
			BattleController.keyNames.put(item_name, item_data);
			switch (itemTypeInBin) {
			case 0:
			{
				if (itemTypeMode == 1 || itemTypeMode == 2) {
					BattleController.bagTables[0].put(item_name, new Integer(
							0x00010000 | (assambly & 0xffff)));
				} else if (itemTypeMode == 3) {
					BattleController.bagTables[0].put(
							item_name,
							new Integer(((qty & 0xffff) << 16)
									| (assambly & 0xffff)));
					if (time_default > 0) {
						BattleController.cooldownTable.put(item_name,
								String.valueOf(time_default));
					}
				} else {
					BattleController.bagTables[0].put(
							item_name,
							new Integer(((qty & 0xffff) << 16)
									| (assambly & 0xffff)));
				}
			}
				break;

			case 1:
			{
				int slot = -1;
				switch (qty) {
				case 1:
					slot = 2;
					break;

				case 3:
					slot = 0;
					break;

				case 4:
					slot = 1;
					break;

				case 6:
					slot = 3;
					break;
				default:
				}
				if (slot == -1)
					break;

				BattleController.skillCodes2[slot] = (short) (assambly & 0xffff);
				BattleController.skillCodes[slot] = Short.parseShort(item_name);
			}
				break;
			default:
			}
		}
			break;
		default:
		}
	}

	private static void handleSpriteUpdate() {
		int fieldCount = reader.fieldCount();
		String key, value;
		int npc_index = -1;
		boolean creature_hide = false;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("RM") && !value.equals(BattleController.currentRegion)) {
				return;
			}

			if (key.equals("ID") || key.equals("I")) {

				int[] npcSpriteId = GraphicsUtil.splitToInts(value, '|');
				int xx = npcSpriteId[0];
				if (npcSpriteId.length > 1)
					creature_hide = (npcSpriteId[1] == 1);
				if (!creature_hide) {
					for (int i3 = 0; i3 < BattleController.areaCount; i3++) {
						if (BattleController.npcs2[i3].unitId == xx
								|| BattleController.npcs2[i3].unitId == -xx) {
							npc_index = i3;
							break;
						} else if (BattleController.npcs2[i3].unitId == 0) {
							npc_index = i3;
							break;
						}
					}
					if (npc_index != -1) {
						if (npcSpriteId.length > 1) {
							if (npcSpriteId[1] > 1) {
								BattleController.npcs2[npc_index].unitId = -xx;
							} else {
								BattleController.npcs2[npc_index].unitId = xx;
							}
						}
					}
				}
				continue;
			}
			if (npc_index == -1) {
				continue;
			}

			if (key.equals("N")) {
				if ((value.length() > 1) && (!creature_hide)) {
					BattleController.npcs2[npc_index].caption = value;
					BattleController.npcs2[npc_index].iconOffsetX = (byte) GraphicsUtil.smallFont
							.stringWidth(value);
					if (value.indexOf('@') != -1)
						BattleController.npcs2[npc_index].iconOffsetX -= GraphicsUtil.charUnit;
				}

			} else if (key.equals("XY")) {
				short arrXY[] = GraphicsUtil.splitToShorts(value, '|');
				if (!creature_hide) {
					BattleController.npcs2[npc_index].posX = arrXY[0];
					BattleController.npcs2[npc_index].posY = arrXY[1];
				}
			} else if (key.equals("CW")) {
				if (value.length() > 4) {
					short[] arrCW = GraphicsUtil.splitToShorts(value, '|');
					if (!creature_hide) {
						BattleController.npcs2[npc_index].halfWidth = (byte) arrCW[0];
						BattleController.npcs2[npc_index].padding = (byte) arrCW[1];
						BattleController.npcs2[npc_index].iconOffsetX = (byte) (BattleController.npcs2[npc_index].halfWidth
								- BattleController.npcs2[npc_index].iconOffsetX >> 1);
						BattleController.npcs2[npc_index].iconOffsetY = (byte) arrCW[2];
					}
				}
			} else if (key.equals("NP")) {
				String fieldDress[] = GraphicsUtil.splitToStrings(value, '|');

				if (fieldDress[0].equals("s0")) {

				} else if (!creature_hide
						&& (BattleController.npcs2[npc_index].animator == null)) {

					if (slotLookup.containsKey(fieldDress[0])) {

						BattleController.npcs2[npc_index].animator = new TileMap();
						BattleController.npcs2[npc_index].animator.copyFrom(
								findSlotAction(fieldDress[0]), null);

					} else {
						BattleController.npcs2[npc_index].setAnimation(fieldDress[0],
								Integer.parseInt(fieldDress[1]));
						registerSlot(fieldDress[0], 2, npc_index);
					}
				}
				fieldDress = null;

			} else if (key.equals("AN")) {

			} else if (key.equals("HP")) {
				int hppppp = Integer.parseInt(reader.getField(i));
				if (((hppppp * 32) / 100) <= 0 && hppppp > 0) {
					int FatalError = 1;
				}
			} else if (key.equals("KP") || key.equals("CA")) {

			} else if (key.equals("C")) {
				BattleController.npcs2[npc_index].color = Integer.parseInt(value,
						16);

			} else if (key.equals("TS")) {
			} else if (key.equals("M")) {

				BattleController.npcs2[npc_index].labels = null;
				if (value.length() > 2) {
					BattleController.npcs2[npc_index].labels = GraphicsUtil.wrapText(value,
							88);
				}

			} else if (key.equals("s")) {
				BattleController.npcs2[npc_index].dialogLines = null;
				BattleController.npcs2[npc_index].textLines = null;
				BattleController.npcs2[npc_index].missionFlags = null;

				if (value.length() > 3) {
					// triples of dialog line, text line and mission flag
					String[] sArray = GraphicsUtil.splitToStrings(value, '|');
					if (sArray != null) {
						if (sArray.length > 1) {
							int mLoop = (sArray.length / 3);
							BattleController.npcs2[npc_index].dialogLines = new String[mLoop];
							BattleController.npcs2[npc_index].textLines = new String[mLoop];
							BattleController.npcs2[npc_index].missionFlags = new byte[mLoop];
							for (int xxx = 0; xxx < mLoop; xxx++) {
								BattleController.npcs2[npc_index].dialogLines[xxx] = sArray[xxx
										* 3];
								BattleController.npcs2[npc_index].textLines[xxx] = sArray[xxx
										* 3 + 1];
								BattleController.npcs2[npc_index].missionFlags[xxx] = Byte
										.parseByte(sArray[xxx * 3 + 2]);
							}
						}
					}
				}

			} else if (key.equals("MOVE")) {

				String[] str = GraphicsUtil.splitToStrings(value, '|');
				int len_pos = str.length;
				short x;
				short y;
				short w;
				short c_now;
				short linex;
				boolean check_run;
				for (int kX = 0; kX < len_pos; kX = kX + 5) {
					x = Short.parseShort(str[kX]);
					y = Short.parseShort(str[kX + 1]);
					w = Short.parseShort(str[kX + 2]);
					c_now = Short.parseShort(str[kX + 3]);
					linex = 0;
					check_run = false;
					if (str[kX + 4].length() > 2) {
						check_run = true;
						linex = 1;
					}
					BattleController.actionQueue
							.addElement(new short[] { (short) npc_index, x, y, w,
									c_now, linex });
					if (check_run)
						BattleController.actionQueue.addElement(str[kX + 4]);
				}

				str = null;

			} else if (key.equals("DEL")) {
				BattleController.npcs2[npc_index].animator.releaseImages();
				BattleController.npcs2[npc_index].posX = BattleController.npcs2[npc_index].posY = BattleController.npcs2[npc_index].level = 0;
			} else if (key.equals("call")) {
				String[] switchCases = GraphicsUtil.splitToStrings(value, '&');
				for (int i4 = switchCases.length - 1; i4 >= 0; i4--) {
					BattleController.subMenuItems.insertElementAt(
							GraphicsUtil.splitToStrings(switchCases[i4], '|'), 0);
				}
				BattleController.screenState = 18;
				BattleController.subState = 0;
			} else if (key.equals("H")) {
				if (!(Integer.parseInt(value) == 1)) {
					BattleController.npcs2[npc_index].level = -1;
				}
			} else if (key.equals("ACT")) {
				BattleController.npcs2[npc_index].animator.setLayer(Integer
						.parseInt(value));
			}

			value = null;
		}
	}

	private static void handleMonsterUpdate() {

		int npc_index = 0;
		int number_reg = 0;
		int more_reg = reader.fieldCount();
		String key, value;

		for (int i = 2; i < more_reg; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("ID")) {
				int sroM = Integer.parseInt(value);
				for (int i2 = 0; i2 < BattleController.effectCount; i2++) {
					if (BattleController.monsters[i2].id == sroM) {
						npc_index = i2;
						break;
					} else if (BattleController.monsters[i2].id == 0) {
						npc_index = i2;
						break;
					}
				}
				BattleController.monsters[npc_index].id = sroM;

			} else if (key.equals("N")) {
				BattleController.monsters[npc_index].name = value;
				BattleController.monsters[npc_index].halfNameWidth = (byte) (GraphicsUtil.smallFont
						.stringWidth(value) >> 1);
				if (BattleController.monsters[npc_index].sprite == null) {
				}
				if (BattleController.spriteCache == null)
					BattleController.spriteCache = new Sprite[BattleController.effectCount];
				continue;
			} else if (key.equals("HP")) {
				BattleController.monsters[npc_index].maxHp = BattleController.monsters[npc_index].hp = Integer
						.parseInt(value);
				if (BattleController.monsters[npc_index].hp > 0)
					number_reg = 1;

			} else if (key.equals("V")) {
				BattleController.monsters[npc_index].level = Byte.parseByte(value);

			} else if (key.equals("VR")) {
				BattleController.monsters[npc_index].defense = Short.parseShort(value);

			} else if (key.equals("AR")) {
				BattleController.monsters[npc_index].attackPower = Short.parseShort(value);

			} else if (key.equals("AH")) {
				BattleController.monsters[npc_index].hitRate = Short.parseShort(value);

			} else if (key.equals("AP")) {
				BattleController.monsters[npc_index].dropChance = Short.parseShort(value);

			} else if (key.equals("J")) {
				BattleController.monsters[npc_index].speed = Short.parseShort(value);

			} else if (key.equals("EX")) {
				int mc[] = GraphicsUtil.splitToInts(value, '|');
				BattleController.expCurrent = mc[0];
				BattleController.expRemain = mc[1];
				BattleController.expWidth = (mc[0] * MainCanvas.screenWidth)
						/ (mc[0] + mc[1]);
			} else if (key.equals("C")) {
				BattleController.monsters[npc_index].color = Integer.parseInt(value, 16);

			} else if (key.equals("CW")) {
				if (value.length() > 4) {
					short[] arrCW = GraphicsUtil.splitToShorts(value, '|');
					BattleController.monsters[npc_index].boxWidth = (byte) arrCW[0];
					BattleController.monsters[npc_index].boxHeight = (byte) arrCW[1];
					BattleController.monsters[npc_index].labelOffset = (byte) (arrCW[2] + GraphicsUtil.fontSizeFlag);
				}
			} else if (key.equals("CA")) {
				BattleController.monsters[npc_index].passive = (Integer.parseInt(value) == 0);
			} else if (key.equals("FN")) {
				String sprite[] = GraphicsUtil.splitToStrings(value, '|');

				// sprites already loaded for another monster are shared via cacheIndex
				if (BattleController.monsters[npc_index].sprite == null) {
					if (cacheIndex.containsKey(sprite[0]) == false) {
						BattleController.monsters[npc_index].loadSprite(sprite[0],
								Integer.parseInt(sprite[1]));
						for (int i3 = 0; i3 < BattleController.effectCount; i3++) {
							if (BattleController.spriteCache[i3] == null) {
								BattleController.spriteCache[i3] = new Sprite(
										BattleController.monsters[npc_index].sprite);
								cacheIndex.put(sprite[0], new Integer(i3));
								break;
							}
						}
					} else {
						int id_monster = ((Integer) cacheIndex.get(sprite[0]))
								.intValue();
						BattleController.monsters[npc_index].sprite = new Sprite(
								(Sprite) (BattleController.spriteCache[id_monster]));
						BattleController.monsters[npc_index].sprite.setAction((BattleController.spriteCache[id_monster]).getState());
					}
				} else if ((BattleController.monsters[npc_index].sprite.getName() == null) || (sprite[0].endsWith(BattleController.monsters[npc_index].sprite.getName()) == false)) {
					if (cacheIndex.containsKey(sprite[0]) == false) {
						BattleController.monsters[npc_index].loadSprite(sprite[0],
								Integer.parseInt(sprite[1]));
						for (int i3 = 0; i3 < BattleController.effectCount; i3++) {
							if (BattleController.spriteCache[i3] == null) {
								BattleController.spriteCache[i3] = new Sprite(
										BattleController.monsters[npc_index].sprite);
								cacheIndex.put(sprite[0], new Integer(i3));
								break;
							}
						}
					} else {
						int id_monster = ((Integer) cacheIndex.get(sprite[0]))
								.intValue();
						BattleController.monsters[npc_index].sprite = new Sprite(
								(Sprite) (BattleController.spriteCache[id_monster]));
						BattleController.monsters[npc_index].sprite.setAction((BattleController.spriteCache[id_monster]).getState());
					}
				}
			} else if (key.equals("MT")) {
				BattleController.monsters[npc_index].visible2 = Integer.parseInt(value) == 1;

			} else if (key.equals("XY")) {
				String arrXY[] = GraphicsUtil.splitToStrings(value, '|');
				BattleController.monsters[npc_index].posX = Integer.parseInt(arrXY[0]);
				BattleController.monsters[npc_index].targetX = Integer.parseInt(arrXY[0]);
				BattleController.monsters[npc_index].posY = Integer.parseInt(arrXY[1]);
				BattleController.monsters[npc_index].targetY = Integer.parseInt(arrXY[1]);
				BattleController.monsters[npc_index].state2 = 0;
			} else if (key.equals("RM")) {
				if (!value.equals(BattleController.currentRegion)) {
					return;
				}
			}
			value = null;
		}
		if (number_reg != 0) BattleController.setGameState(npc_index);

	}

	private static void trimBuffers() {
		int lengthName = nameBuffer.length();
		int lengthId = idBuffer.length();
		int lengthPrice = priceBuffer.length();

		if (lengthName > 0) nameBuffer.deleteCharAt(lengthName - 1);
		if (lengthId > 0) idBuffer.deleteCharAt(lengthId - 1);
		if (lengthPrice > 0) priceBuffer.deleteCharAt(lengthPrice - 1);
	}

	static void clearBuffers() {
		nameBuffer.setLength(0);
		idBuffer.setLength(0);
		itemBuffer.setLength(0);
		levelBuffer.setLength(0);
	}

	private static void checkMapSwitch() {
		int fieldCount = reader.fieldCount();
		int fixed = Integer.parseInt(reader.getField(fieldCount - 1));
		int mupID = 0;
		if (fixed == 1) {
			BattleController.startGame(true);
			BattleController.resetWaiting();
		}
		mupID = Integer.parseInt(reader.getField(fieldCount - 3));
		if (pendingMapId == mupID) {
			BattleController.resetWaiting();
		}
	}

	private static void resetSlot(int key) {
	}

	private static void handleMapPlacement() {
		int fieldCount = reader.fieldCount();

		int currentHP = 0;
		String key, playerName = "";
		int posX = 0;
		int posY = 0;
		int trunkPositionX = -1;
		int trunkPositionY = -1;
		int direction = 0;
		boolean autoJoin = false;
		int[] member = null;
		int[] party = null;

		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);

			if (key.equals("O")) {
				playerName = reader.getField(i);
			} else if (key.equals("X")) {
				posX = Integer.parseInt(reader.getField(i));
			} else if (key.equals("Y")) {
				posY = Integer.parseInt(reader.getField(i));
			} else if (key.equals("TX")) {
				trunkPositionX = Integer.parseInt(reader.getField(i));
			} else if (key.equals("TY")) {
				trunkPositionY = Integer.parseInt(reader.getField(i));
			} else if (key.equals("HP")) {
				currentHP = Integer.parseInt(reader.getField(i));
				if (playerName.equals(BattleController.getSelectedLabel())) {
					BattleController.chargeLevel = (byte) ((((currentHP * 32) / 100) * 3) >> 1);
				}
			} else if (key.equals("AN")) {
				direction = Integer.parseInt(reader.getField(i));
			} else if (key.equals("DIE")) {
				boolean dead = (1 == 1);
			} else if (key.equals("PKM")) {
				for (int i2 = 0; i2 < BattleController.actorCount; i2++) {
					if (BattleController.npcs[i2] != null
							&& playerName.equals(BattleController.npcs[i2].objectId)) {
						if (reader.getField(i).equals("0")) {
							BattleController.npcs[i2].stateFlags &= 0xffff00;
						} else {
							BattleController.npcs[i2].stateFlags |= 0x12;
						}
					}
				}
			} else if (key.equals("ID")) {
				String[] arrID = GraphicsUtil.splitToStrings(reader.getField(i), '|');
				playerName = arrID[0];
				if (arrID.length > 1) {
					BattleController.selectItem(playerName,
							Integer.parseInt(arrID[1]) == 1);
				}
			}

			else if (key.equals("ID1")) {

				member = GraphicsUtil.splitToInts(reader.getField(i), '|');
			} else if (key.equals("ID2")) {

				party = GraphicsUtil.splitToInts(reader.getField(i), '|');
			} else if (key.equals("E")) {
				autoJoin = true;

			} else if (key.equals("T")) {
			}
		}


		if (party != null) {
			if (rosterIds == null) {
				rosterIds = new int[] { 0, 0, 0 };
			}
			for (int i = 0; i < 3; i++) {
				if (rosterIds[i] == 0) {
					rosterIds[i] = party[2];
					break;
				}
			}

		}

		if ((autoJoin) && ((member != null) || (party != null))) {
			rosterIds = null;
			return;
		}

		if (playerName.equals(BattleController.player.objectId)) {
			// x in the low 15 bits, y above
			BattleController.player.packedPos = posX;
			BattleController.player.packedPos |= posY << 15;
			return;
		}

	}

	protected static void parseMonsterStatus(byte[] temp) {
		short playerId = (short) ((temp[0] & 0xFF) << 8 | (temp[1] & 0xFF));
		short posX = (short) ((temp[2] & 0xFF) << 8 | (temp[3] & 0xFF));
		short posY = (short) ((temp[4] & 0xFF) << 8 | (temp[5] & 0xFF));
		int hpuser = (temp[6] & 0xFF) << 24 | (temp[7] & 0xFF) << 16
				| (temp[8] & 0xFF) << 8 | (temp[9] & 0xFF);
		int maxhp = (temp[10] & 0xFF) << 24 | (temp[11] & 0xFF) << 16
				| (temp[12] & 0xFF) << 8 | (temp[13] & 0xFF);
		byte pkFlag = temp[14];

		for (int v = 0; v < BattleController.actorCount; v++) {
			if (BattleController.npcs[v] != null
					&& BattleController.npcs[v].objectId.equals(String.valueOf(playerId))) {

				if (BattleController.npcs[v].packedPos == 0) {
					BattleController.npcs[v].posX = posX;
					BattleController.npcs[v].posY = posY;
				}
				if (posX != 0 && posY != 0) {
					BattleController.npcs[v].packedPos = posX;
					BattleController.npcs[v].packedPos |= posY << 15;
				}

				if (hpuser > 0 && hpuser <= 3) {
					BattleController.npcs[v].hp = 1;
				} else if (hpuser != -1) {
					BattleController.npcs[v].hp = (hpuser * 32) / 100;
				}

				BattleController.npcs[v].maxHp = (maxhp * 32) / 100;
				if (String.valueOf(playerId).equals(
						BattleController.getSelectedLabel()))
					BattleController.chargeLevel = (byte) ((hpuser * 32) / maxhp);
				if (pkFlag == 1) {
					BattleController.npcs[v].stateFlags |= 0x12;
				} else {
					BattleController.npcs[v].stateFlags &= 0xffff00;
				}
			}
		}
	}

	protected static void parseMonsterPosition(byte[] temp) {
		short newPK = (short) ((temp[0] & 0xFF) << 8 | (temp[1] & 0xFF));
		short newPX = (short) ((temp[2] & 0xFF) << 8 | (temp[3] & 0xFF));
		short newPY = (short) ((temp[4] & 0xFF) << 8 | (temp[5] & 0xFF));
		short newCX = (short) ((temp[6] & 0xFF) << 8 | (temp[7] & 0xFF));
		short newCY = (short) ((temp[8] & 0xFF) << 8 | (temp[9] & 0xFF));
		int secPos = (temp[10] & 0xFF) << 24 | (temp[11] & 0xFF) << 16
				| (temp[12] & 0xFF) << 8 | (temp[13] & 0xFF);

		for (int i = 0; i < BattleController.effectCount; i++) {
			if (BattleController.monsters[i] == null || newPK != BattleController.monsters[i].id) continue;
			BattleController.monsters[i].posX = newPX;
			BattleController.monsters[i].posY = newPY;
			BattleController.monsters[i].targetX = newCX;
			BattleController.monsters[i].targetY = newCY;
			BattleController.monsters[i].released = true;
			BattleController.monsters[i].state2 = 1;
			BattleController.monsters[i].hp = secPos;
			break;
		}
	}

	protected static void parseRoomPacket(byte[] temp) {
		int[] newRs = new int[3];
		int[] newMem = new int[4];

		newRs[0] = (temp[0] & 0xFF) << 8 | (temp[1] & 0xFF);
		newRs[1] = (temp[2] & 0xFF);

		newRs[2] = (temp[3] & 0xFF) << 8 | (temp[4] & 0xFF);

		newMem[0] = (temp[5] & 0xFF) << 8 | (temp[6] & 0xFF);
		newMem[1] = (temp[7] & 0xFF);
		newMem[2] = (temp[9] & 0xFF) << 8 | (temp[10] & 0xFF);
		newMem[3] = (temp[11] & 0xFF) << 24 | (temp[12] & 0xFF) << 16
				| (temp[13] & 0xFF) << 8 | (temp[14] & 0xFF);

		int typeOrim = (temp[8] & 0xFF);

		boolean active = ((temp[15] & 0x01) == 0x01);
		boolean plus = ((temp[15] & 0x02) == 0x02);
		boolean parry = ((temp[15] & 0x04) == 0x04);

		if (rosterIds == null) {
			rosterIds = new int[] { 0, 0, 0 };
		}

		for (int i = 0; i < 3; i++) {
			if (rosterIds[i] == 0) {
				rosterIds[i] = newMem[2];
				break;
			}
		}
		if (active) {
			BattleController.applyPacket(newRs, newMem, rosterIds, plus, parry);
			rosterIds = null;
		}

	}

	private static void handleMonsterList() {

		String[] slot_ids = null;
		String[] slot_names = null;
		String[] slot_lvl = null;
		String[] slot_bt = null;
		String[] slot_sprite = null;
		int[] level_slot = null;
		int remove_sprite = -100;

		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("O")) {
				slot_names = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("BT")) {
				slot_bt = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("N")) {
				slot_ids = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("CR")) {
				slot_lvl = GraphicsUtil.splitToStrings(value.trim(), '|');
			} else if (key.equals("I")) {
				slot_sprite = GraphicsUtil.splitToStrings(value.trim(), ',');
			} else if (key.equals("H")) {
				remove_sprite = Integer.parseInt(value);
			} else if (key.equals("D")) {
				slot_ids = GraphicsUtil.splitToStrings(value.trim(), '|');
			} else if (key.equals("SHI")) {
				if (value.equals("0")) BattleController.simpleMode = true;
				else BattleController.simpleMode = false;

			} else if (key.equals("LV")) {
				level_slot = GraphicsUtil.splitToInts(value, '|');
			}
		}
		if (slot_ids == null) return;

		// "H" present: the listed players leave the map
		if (remove_sprite != -100) {
			for (int m = 0; m < slot_ids.length; m++) {
				for (int x2 = 0; x2 < BattleController.actorCount; x2++) {
					if (BattleController.npcs[x2] == null
							|| (slot_ids == null || !BattleController.npcs[x2].name.equals(slot_ids[m]))
							&& (slot_names == null || !BattleController.npcs[x2].objectId.equals(slot_names[m]))) continue;
					BattleController.actorVisible[x2] = false;
					if (BattleController.npcs[x2].name.equals(BattleController.targetName)) {
						BattleController.canInteract = false;
						if ((BattleController.cursorZ > 0) && (BattleController.cursorZ < BattleController.targetMarks.length)) {
							BattleController.targetMarks[BattleController.cursorZ] = 0;
							BattleController.cursorZ = -1;
						}
						BattleController.targetName = null;
						BattleController.player.targetId = -1;
						BattleController.targetedFlag = false;
						BattleController.currentCombatant = null;
					}
					resetSlot(x2);
					if (BattleController.npcs[x2].avatar != null) {
						BattleController.npcs[x2].avatar.animator = null;
						Sprite.setCached(String.valueOf(BattleController.npcs[x2].avatarId), false);
						BattleController.npcs[x2].avatar = null;
					}
					BattleController.npcs[x2] = null;
					break;
				}
			}
			return;
		}

		// drop cached avatar resources that no listed player uses any more
		Enumeration key2 = GraphicsUtil.resourceCache.keys();
		String element2 = null;
		while (key2.hasMoreElements()) {
			element2 = (String) key2.nextElement();
			boolean del_test = false;
			if (element2.startsWith("r")) {
				for (int m = 0; m < slot_sprite.length; m++) {
					if (element2.endsWith(slot_sprite[m])) {
						del_test = true;
						break;
					}
				}
				if (!del_test) {
					GraphicsUtil.resourceCache.remove(element2);
				}
			}
		}

		int num_new = slot_ids.length;
		boolean[] check_on_old = new boolean[num_new];
		boolean[] check_on_old2 = new boolean[BattleController.actorCount];
		int my_add = 0;
		for (int m0 = 0; m0 < num_new; m0++) {
			for (int m1 = 0; m1 < BattleController.actorCount; m1++) {
				if ((BattleController.npcs[m1] == null) || (!(BattleController.npcs[m1].name.equals(slot_ids[m0])) && !(BattleController.npcs[m1].objectId.equals(slot_names[m0])))) continue;
				if (slot_names != null) {
					BattleController.npcs[m1].objectId = null;
					BattleController.npcs[m1].objectId = slot_names[m0];
				}
				check_on_old[m0] = true;
				check_on_old2[m1] = true;
				BattleController.npcs[m1].hasTarget = false;
				BattleController.npcs[m1].badge = null;
				if (slot_bt != null && slot_bt[m0] != null && (!slot_bt[m0].equals("0"))) {
					BattleController.npcs[m1].hasTarget = true;
					BattleController.npcs[m1].badge = slot_bt[m0];
				}
				BattleController.npcs[m1].level = (short) level_slot[m0];
				BattleController.npcs[m1].color = Integer.parseInt(slot_lvl[m0].trim(), 16);
				my_add++;
				BattleController.setActorAvatar(m1, slot_sprite[m0]);
				if (my_add > BattleController.maxVisible) {
					BattleController.npcs[m1].drawn = false;
				} else if (BattleController.npcs[m1].avatar == null) {
					BattleController.npcs[m1].drawn = false;
				} else if (BattleController.npcs[m1].avatar.animator == null) {
					BattleController.npcs[m1].drawn = false;
				} else BattleController.npcs[m1].drawn = true;
				break;
			}
		}

		if (my_add >= num_new) return;

		for (int found = 0; found < BattleController.actorCount && my_add < num_new; found++) {
			if (BattleController.npcs[found] == null) {
				int num_slot = 0;
				for (int m3 = 0; m3 < num_new; m3++) {
					if (!check_on_old[m3]) {
						num_slot = m3;
						check_on_old[num_slot] = true;
						break;
					}
				}
				int lvl_icon = (Integer.parseInt(slot_sprite[num_slot]));
				BattleController.npcs[found] = new Fighter(0, lvl_icon);
				BattleController.npcs[found].name = slot_ids[num_slot];
				BattleController.npcs[found].level = (short) level_slot[num_slot];
				BattleController.npcs[found].halfNameWidth = (byte) ((GraphicsUtil.smallFont.stringWidth(slot_ids[num_slot]) - 11) >> 1);
				BattleController.npcs[found].hasTarget = false;
				BattleController.npcs[found].badge = null;
				if (slot_bt != null && num_slot < slot_bt.length
						&& slot_bt[num_slot] != null && (!slot_bt[num_slot].equals("0"))) {
					BattleController.npcs[found].hasTarget = true;
					BattleController.npcs[found].badge = slot_bt[num_slot];
				}
				BattleController.npcs[found].objectId = slot_names[num_slot];
				if (BattleController.memberRoles != null) {
					for (int m4 = 0; m4 < BattleController.memberRoles.length; m4++) {
						if (BattleController.memberRoles[m4].equals(slot_names[num_slot])) {
							BattleController.npcs[found].teamFlag = 1;
							break;
						}
					}
				}

				BattleController.npcs[found].color = Integer.parseInt(slot_lvl[num_slot].trim(), 16);
				check_on_old2[found] = true;
				my_add++;
				if (my_add > BattleController.maxVisible) {
					BattleController.npcs[found].drawn = false;
				} else if (BattleController.npcs[found].avatar == null) {
					BattleController.npcs[found].drawn = false;
				} else if (BattleController.npcs[found].avatar.animator == null) {
					BattleController.npcs[found].drawn = false;
				} else BattleController.npcs[found].drawn = true;
				found = 0;
			}
		}

		// no free slots left: compact unused actors towards the front and reuse the last one
		while (my_add < num_new) {
			int found2;
			for (found2 = 0; found2 < BattleController.actorCount - 1 && my_add < num_new; found2++) {
				if (!check_on_old2[found2]) {
					BattleController.actorVisible[found2] = false;
					BattleController.npcs[found2].name = null;
					BattleController.npcs[found2].name = BattleController.npcs[found2 + 1].name;
					BattleController.npcs[found2].hasTarget = BattleController.npcs[found2 + 1].hasTarget;
					BattleController.npcs[found2].badge = null;
					BattleController.npcs[found2].badge = BattleController.npcs[found2 + 1].badge;

					BattleController.npcs[found2].halfNameWidth = BattleController.npcs[found2 + 1].halfNameWidth;
					BattleController.npcs[found2].color = BattleController.npcs[found2 + 1].color;

					BattleController.npcs[found2].objectId = null;
					BattleController.npcs[found2].objectId = BattleController.npcs[found2 + 1].objectId;
					BattleController.npcs[found2].motion = BattleController.npcs[found2 + 1].motion;

					BattleController.npcs[found2].level = BattleController.npcs[found2 + 1].level;
					BattleController.npcs[found2].posX = BattleController.npcs[found2 + 1].posX;
					BattleController.npcs[found2].posY = BattleController.npcs[found2 + 1].posY;
					BattleController.npcs[found2].direction = BattleController.npcs[found2 + 1].direction;
					BattleController.npcs[found2].teamFlag = BattleController.npcs[found2 + 1].teamFlag;
					BattleController.npcs[found2].active = BattleController.npcs[found2 + 1].active;
					BattleController.npcs[found2].moveMode = BattleController.npcs[found2 + 1].moveMode;
					BattleController.npcs[found2].avatar = BattleController.npcs[found2 + 1].avatar;

					BattleController.npcs[found2 + 1].active = false;
					BattleController.npcs[found2 + 1].teamFlag = 0;
					BattleController.npcs[found2 + 1].name = "";
					BattleController.npcs[found2 + 1].moveMode = 0;
					check_on_old2[found2] = check_on_old2[found2 + 1];
					check_on_old2[found2 + 1] = false;
				}
			}

			int num_slot = -1;
			for (int m22 = num_new - 1; m22 >= 0; m22--) {
				if (!check_on_old[m22]) {
					num_slot = m22;
					check_on_old[num_slot] = true;
					break;
				}
			}

			BattleController.actorVisible[found2] = false;
			BattleController.npcs[found2].name = null;
			BattleController.npcs[found2].name = slot_ids[num_slot];

			BattleController.npcs[found2].hasTarget = false;
			BattleController.npcs[found2].badge = null;
			if (slot_bt != null && slot_bt[num_slot] != null && (!slot_bt[num_slot].equals("0"))) {
				BattleController.npcs[found2].hasTarget = true;
				BattleController.npcs[found2].badge = slot_bt[num_slot];
			}
			BattleController.npcs[found2].level = (short) level_slot[num_slot];

			resetSlot(found2);

			if (slot_names != null) {
				BattleController.npcs[found2].objectId = slot_names[num_slot];
			}
			short arrPos[] = GraphicsUtil.splitToShorts(slot_sprite[num_slot], '|');

			handleSlotData(found2, arrPos);

			BattleController.npcs[found2].color = Integer.parseInt(slot_lvl[num_slot], 16);
			BattleController.npcs[found2].teamFlag = 0;
			check_on_old2[found2] = true;
			my_add++;
			if (my_add > BattleController.maxVisible) {
				BattleController.npcs[found2].drawn = false;
			} else if (BattleController.npcs[found2].avatar == null) {
				BattleController.npcs[found2].drawn = false;
			} else if (BattleController.npcs[found2].avatar.animator == null) {
				BattleController.npcs[found2].drawn = false;
			} else
				BattleController.npcs[found2].drawn = true;
		}
	}

	private static void handleSlotData(int found2, short[] arrByte) {
	}

	private static void handleRoleInfo() {

		int max_index = reader.fieldCount();
		String key, value;
		for (int i = 2; i < max_index; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("LS")) {
				BattleController.loginSlots = GraphicsUtil.splitToStrings(value, '|');
			}
			value = null;
		}
		DialogBox.roleIcon = GraphicsUtil.loadImage("/role_icon" + BattleController.loginSlots[2] + ".png");
		if (BattleController.loginSlots[2].equals("1") || BattleController.loginSlots[2].equals("101")) {
			BattleController.loginSlots[2] = "Thi\u1ebfu L\u00e2m";
		} else if (BattleController.loginSlots[2].equals("201") || BattleController.loginSlots[2].equals("301")) {
			BattleController.loginSlots[2] = "v\u00f5 \u0111ang";
		} else if (BattleController.loginSlots[2].equals("401") || BattleController.loginSlots[2].equals("501")) {
			BattleController.loginSlots[2] = "T\u1ea5t c\u1ea3 s\u1ef1 th\u1eadt";
		} else if (BattleController.loginSlots[2].equals("1001") || BattleController.loginSlots[2].equals("1101")) {
			BattleController.loginSlots[2] = "minh gi\u00e1o";
		} else if (BattleController.loginSlots[2].equals("1201") || BattleController.loginSlots[2].equals("1301")) {
			BattleController.loginSlots[2] = "White Lotus";
		} else if (BattleController.loginSlots[2].equals("1401") || BattleController.loginSlots[2].equals("1501")) {
			BattleController.loginSlots[2] = "Happy";
		}
		DialogBox.roleInfoReady = true;
		BattleController.initialized = false;

	}

	private static void handleUrlConfig() {
		int fieldCount = reader.fieldCount();

		boolean doRegister = false;
		String key = null;
		String value = null;

		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			if (key.equals("T")) {
				doRegister = (Integer.parseInt(reader.getField(i)) == 1);
			} else if (key.equals("X")) {
				value = reader.getField(i);

			} else if (key.equals("U")) {
				value = reader.getField(i);
				if (!value.startsWith("http://")) {
					FenmeRio.pendingUrl = "http://" + value;
				} else
					FenmeRio.pendingUrl = value;
			}
			value = null;
		}

		if (doRegister) {
			MainCanvas.openLobby();
		}
	}

	private static void handleMenuData() {

		try {
		String[] chatMenu = null;
		int fieldCount = reader.fieldCount();
		for (int i = 2; i < fieldCount; i++) {
			String key = reader.getField(i++);
			String value = reader.getField(i);

			if (key.equals("I")) {
				idBuffer.append(value).append("|");
			} else if (key.equals("N")) {
				nameBuffer.append(value).append("|");
			} else if (key.equals("PI")) {
				DialogBox.itemList.addElement(
						new RoleIcon(GraphicsUtil.splitToStrings(value, '|')));
			} else if (key.equals("A")) {

				titleBuffer.append(value).append('|');
			} else if (key.equals("T")) {
				MainCanvas.inputMode = Integer.parseInt(value);
			} else if (key.equals("RN")) {
				DialogBox.roleCount = Integer.parseInt(value);
				chatMenu = new String[DialogBox.roleCount];
			} else if (key.equals("P")) {
				if (posBuffer == null) posBuffer = new StringBuffer();
				posBuffer.append(value).append('|');
			} else if (key.equals("E")) {
				if (DialogBox.itemList.size() > 0) {
					for (int z = 0; z < DialogBox.itemList.size(); z++)
						chatMenu[z] = ((RoleIcon) DialogBox.itemList
								.elementAt(z)).title;
				}
				if (titleBuffer.length() > 0) titleBuffer.deleteCharAt(titleBuffer.length() - 1);
				if (posBuffer != null && posBuffer.length() > 0) {
					posBuffer.deleteCharAt(posBuffer.length() - 1);
					pageIds = GraphicsUtil.splitToInts(posBuffer.toString(), '|');
					posBuffer = null;
				}
				nameBuffer.append("Quay l\u1ea1i menu ch\u00ednh...");
				idBuffer.append("exit");
				MainCanvas.inputBuffer.setLength(0);
				MainCanvas.inputBuffer.append(titleBuffer.toString());
				titleBuffer.setLength(0);
				BattleController.menuNames = GraphicsUtil
						.splitToStrings(nameBuffer.toString(), '|');

				BattleController.menuIds = GraphicsUtil.splitToStrings(idBuffer.toString(), '|');
				clearBuffers();
				BattleController.panel.reset();
				if (MainCanvas.inputMode == 1) {
					DialogBox.roleViews = null;
					BattleController.panel.open(9, null, null);
					BattleController.panel.setItems(BattleController.menuNames, BattleController.menuIds);
					NetworkThread.resume();
					MainCanvas.setState((byte) 7);
					continue;
				}

				// three role slots, unused ones get the empty-role label
				BattleController.menuLabels = new String[3];

				if (chatMenu != null) {
					int leg = chatMenu.length;
					if (leg == 1) {
						BattleController.menuLabels[0] = chatMenu[0];
						BattleController.menuLabels[1] = "Vai tr\u00f2 h\u00f2a";
						BattleController.menuLabels[2] = "Vai tr\u00f2 h\u00f2a";

					} else if (leg == 2) {
						BattleController.menuLabels[0] = chatMenu[0];
						BattleController.menuLabels[1] = chatMenu[1];
						BattleController.menuLabels[2] = "Vai tr\u00f2 h\u00f2a";

					} else if (leg == 3) {
						BattleController.menuLabels = chatMenu;

					}
				} else {
					BattleController.menuLabels[0] = "Vai tr\u00f2 h\u00f2a";
					BattleController.menuLabels[1] = "Vai tr\u00f2 h\u00f2a";
					BattleController.menuLabels[2] = "Vai tr\u00f2 h\u00f2a";
				}
				MainCanvas.showMainMenu();
				continue;
			}
		}
		} catch( Throwable ex ) {
			throw ex;
		}

	}

	private static void handleItemList() {
		String key_id = null;
		String img_id = null;
		byte test_map = 1;
		int fieldCount = reader.fieldCount();
		String key;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			if (key.equals("L")) {
				key_id = reader.getField(i);
			} else if (key.equals("O")) {
				img_id = reader.getField(i);
			} else if (key.equals("T")) {
			} else if (key.equals("S")) {
				switch (Byte.parseByte(reader.getField(i))) {
				case 1:
					BattleController.regionName.put(img_id, "Ch\u00ednh");
					break;
				case 2:
					BattleController.regionName.put(img_id, "Chung");
					break;
				case 3:
					BattleController.regionName.put(img_id, "H\u1ed7 tr\u1ee3");
					break;
				case 4:
					BattleController.regionName.put(img_id, "H\u1ec7 th\u1ed1ng");
					break;
				case 5:
					BattleController.regionName.put(img_id, "\u0110\u0103\u0323c bi\u00ea\u0323t");
					break;
				case 6:
					BattleController.regionName.put(img_id, "Boss");
					break;
				case 7:
					BattleController.regionName.put(img_id, "PvP");
					break;
				case 8:
					BattleController.regionName.put(img_id, "Tr\u1ee3 gi\u00fap");
					break;
				default:
					break;
				}
			} else if (key.equals("M")) {

				BattleController.roomMap.put(img_id, reader.getField(i));
				if (BattleController.screenState == 11
						&& BattleController.subState == 70) {
					BattleController.updatePanel(6, false);
				}

			} else if (key.equals("AP")) {
				// triples of map name, x and y
				String[] reV = GraphicsUtil.splitToStrings(reader.getField(i), '|');

				int my_m = (reV.length / 3);
				boolean isD = false;
				int xc = 0;

				for (int m2 = 0; m2 < my_m; m2++) {
					xc = (m2 * 3);
					short newX = Short.parseShort(reV[xc + 1]);
					short newY = Short.parseShort(reV[xc + 2]);
					if ((reV[xc].equals(BattleController.mapName))) {
						BattleController.spawnX = newX;
						BattleController.spawnY = newY;
						isD = true;

					} else {
						if (newX != 0 && newY != 0)
							BattleController.spawnPoints.put(reV[xc], new short[] { newX,
									newY });
					}
				}
				if (!isD) {
					BattleController.spawnX = 0;
					BattleController.spawnY = 0;
				}
				reV = null;
			} else if (key.equals("K")) {
				BattleController.questFlags.put(img_id, reader.getField(i));
			} else if (key.equals("KM")) {
				if (!reader.getField(i).equals("0")) BattleController.indexTable.put(img_id, reader.getField(i));
				else BattleController.indexTable.remove(img_id);

			}
		}

		if (test_map != -1) {
			if (test_map == 1) {
				BattleController.imageCache.put(img_id, key_id);
				if (BattleController.screenState == 11
						&& BattleController.subState == 70) {
					BattleController.updatePanel(6, true);
				}
			} else {
				BattleController.cacheMap.put(key_id, img_id);
			}
		}

	}

	private static void handleItemRemove() {
		String key_id = null;
		String img_id = null;
		boolean test_map = false;
		int fieldCount = reader.fieldCount();
		String key;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			if (key.equals("L")) {
				key_id = reader.getField(i);
			} else if (key.equals("O")) {
				img_id = reader.getField(i);
			} else if (key.equals("T")) {
				test_map = reader.getField(i).equals("1");
			}

		}

		if (test_map) {
			BattleController.roomMap.remove(img_id);
			BattleController.imageCache.remove(img_id);
			BattleController.regionName.remove(img_id);
			if (BattleController.screenState == 11
					&& BattleController.subState == 70) {
				BattleController.refreshMenu();
			}

		} else {
			BattleController.cacheMap.remove(key_id);
			if (BattleController.screenState == 11
					&& BattleController.subState == 71) {
				BattleController.refreshMenu();
			}
		}

	}

	private static void handleChatMessage() {
		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("N")) {
				String temp = value;
				nameBuffer.append(temp).append('&');
			} else if (key.equals("ZY")) {
				levelBuffer.append(value).append('&');
			} else if (key.equals("O")) {
				idBuffer.append(value).append('&');

			} else if (key.equals("P")) {
				priceBuffer.append(value).append('&');
				int P2 = Integer.parseInt(value);
			} else if (key.equals("T")) {
				chatType = Byte.parseByte(value);

			} else if (key.equals("IT")) {
				itemBuffer.append(value).append('&');

			} else if (key.equals("OL")) {
				if (value.equals("0")) nameBuffer.insert(nameBuffer.length() - 1, "(Offline)");
				else nameBuffer.insert(nameBuffer.length() - 1, "(Online)...");
			} else if (key.equals("NT")) {
				titleBuffer.append(value).append('&');
			} else if (key.equals("E")) {
				trimBuffers();

				BattleController.menuNames = null;
				BattleController.menuIds = null;
				BattleController.menuState = chatType;

				boolean shop_list = ((chatType == 2) || (chatType == 4)
						|| (chatType == 88) || (chatType == 5));
				boolean atr_list = ((chatType == 80) || (chatType == 81) || (chatType == 82));

				if ((chatType == 1) || (shop_list) || (atr_list)) {
					DialogBox.itemCodes = null;
					String[] arrOS = GraphicsUtil.splitToStrings(nameBuffer
							.toString(), '&');
					int len = arrOS.length;
					if ((len > 0) && (nameBuffer.length() > 2)) {
						BattleController.menuNames = new String[len];
						BattleController.menuIds = new String[len];
						DialogBox.itemCodes = new int[len];
						DialogBox.labels = GraphicsUtil.splitToStrings(itemBuffer
								.toString(), '&');
						short pos_item_code = 0;
						int arrQty;
						for (int m = 0; m < len; m++) {
							// id|item code|amount|label
							String[] fields = GraphicsUtil.splitToStrings(arrOS[m], '|');
							BattleController.menuIds[m] = fields[0];
							pos_item_code = Short.parseShort(fields[1]);
							arrQty = Integer.parseInt(fields[2]);
							if (atr_list) {
								DialogBox.itemCodes[m] = pos_item_code;
								fields[3] = fields[3] + "Gi\u00e1:" + fields[2];
							} else
								DialogBox.itemCodes[m] = pos_item_code
										| ((arrQty) << 16);
							if (fields[3].length() > 2)
								BattleController.menuNames[m] = fields[3];
						}
					}

					if (BattleController.screenState == 11) {
						BattleController.screenState = 20;
					} else {
						BattleController.screenState = 10;
					}

				} else if (chatType == 12) {
					if (nameBuffer != null && nameBuffer.length() > 0) {

						String[] sc1 = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						String[] sc2 = GraphicsUtil.splitToStrings(titleBuffer.toString(), '&');
						String[] sc3 = GraphicsUtil.splitToStrings(priceBuffer.toString(), '&');
						String[] sc4 = GraphicsUtil.splitToStrings(itemBuffer.toString(), '&');
						int xTemp = 0;
						for (int ppp = 0; ppp < 4; ppp++) {
							DialogBox.hintKeys[ppp] = null;
							DialogBox.hintValues[ppp] = null;
							DialogBox.equipCodes[ppp] = 0;

						}
						for (int ppp = 0; ppp < sc1.length; ppp++) {
							if (sc1[ppp] == null) continue;
							if (sc4[ppp].equals("1")) {
								xTemp = 2;
							} else {
								xTemp = Integer.parseInt(sc3[ppp]);
								if (xTemp >= 300) {
									xTemp = 3;
								} else if (xTemp >= 200) {
									xTemp = 1;
								} else {
									xTemp = 0;
								}
							}
							DialogBox.hintKeys[xTemp] = sc1[ppp];
							DialogBox.hintValues[xTemp] = sc2[ppp];
							DialogBox.equipCodes[xTemp] = Integer.parseInt(sc3[ppp]);
						}

					}

					nameBuffer = null;
					nameBuffer = new StringBuffer();
					if (BattleController.bagNames != null) {
						for (int p1 = 0; p1 < BattleController.bagNames.length; p1++) {
							nameBuffer.append(BattleController.bagNames[p1])
									.append('&');
						}
					}
					if (BattleController.screenState == 5 || BattleController.screenState == 11) {
						BattleController.refreshMenu();
					}

				} else if (chatType == 10) {
					boolean dataK = BattleController.dirty;
					BattleController.clearMapSprites();
					if (nameBuffer.length() > 1) {
						BattleController.dirty = dataK;
						BattleController.teamNames = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						String my_ids = idBuffer.toString();
						BattleController.memberRoles = GraphicsUtil.splitToStrings(my_ids, '&');
						int length = BattleController.memberRoles.length;
						BattleController.teamLevels = new byte[length];
						BattleController.teamMapIds = new short[length];
						String my_lvl = (levelBuffer.toString());
						if (my_lvl.length() > 0) {
							int[] pomLvl = GraphicsUtil.splitToInts(my_lvl.substring(0, my_lvl
									.length() - 1), '&');
							for (int k = 0; k < length; k++) {
								BattleController.teamLevels[k] = (byte) pomLvl[k];
							}
						}
						boolean ecH = false;
						for (int v0 = 0; v0 < length; v0++) {
							if (BattleController.teamNames[v0].indexOf("@+") != -1) {
								ecH = true;
								break;
							}
						}
						if (!ecH) BattleController.player.stateFlags |= 0x1400;

						// read the map number that follows '/' in each member entry
						for (int v3 = 0; v3 < length; v3++) {
							int start_scan;
							if ((start_scan = BattleController.teamNames[v3]
									.indexOf('/')) != -1) {
								int end_scan = start_scan + 1;
								while (true) {
									char temp = BattleController.teamNames[v3]
											.charAt(end_scan);
									if (temp >= '0' && temp <= '9') {
										end_scan++;
										if (end_scan != BattleController.teamNames[v3].length()) {
											continue;
										}
									}
									if (end_scan > start_scan + 1) {
										BattleController.teamMapIds[v3] = Short
												.parseShort(BattleController.teamNames[v3]
														.substring(start_scan + 1, end_scan));
									}
									break;
								}
							}

						}

						for (int v2 = 0; v2 < BattleController.actorCount; v2++) {
							if (BattleController.npcs[v2] != null
									&& my_ids.indexOf(BattleController.npcs[v2].objectId) != -1) {
								BattleController.npcs[v2].teamFlag = 1;
							}
						}
					}

				} else if ((chatType < 16) || (chatType > 18)) {
					if (chatType == 6) {
						// online entries first, offline ones at the end
						String[] arrGN = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						String[] arrID = GraphicsUtil.splitToStrings(idBuffer.toString(), '&');
						BattleController.menuNames = null;
						BattleController.menuIds = null;
						BattleController.menuNames = new String[arrGN.length];
						BattleController.menuIds = new String[arrGN.length];
						int on_lst = 0;
						int of_lst = 0;
						for (int lstX = arrGN.length - 1; lstX >= 0; lstX--) {
							if (arrGN[lstX].endsWith("(Offline)")) {
								BattleController.menuNames[arrGN.length - 1 - of_lst] = arrGN[lstX];
								BattleController.menuIds[arrGN.length - 1 - of_lst] = arrID[lstX];
								of_lst++;
							} else {
								BattleController.menuNames[on_lst] = arrGN[lstX];
								BattleController.menuIds[on_lst] = arrID[lstX];
								on_lst++;
							}
						}
					} else {
						BattleController.menuNames = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						BattleController.menuIds = GraphicsUtil.splitToStrings(idBuffer
								.toString(), '&');
					}
					BattleController.menuState = chatType;
					if (BattleController.screenState == 11) {
						BattleController.screenState = 20;
					} else {
						BattleController.screenState = 10;
					}
				}

				clearBuffers();
				titleBuffer.setLength(0);
				priceBuffer.setLength(0);
			} else if (value.equals("E")) {
				clearBuffers();
			}
		}
	}

	static void handleMessageCommand() {
		String sender = null;
		String content = null;
		int fieldCount = reader.fieldCount();
		int channel = 0;
		byte valueIndex;
		for (byte keyIndex = 2; keyIndex < fieldCount; keyIndex = (byte) (valueIndex + 1)) {
			valueIndex = (byte) (keyIndex + 1);
			String key = reader.getField(keyIndex);
			String value = reader.getField(valueIndex);
			if (key.equals("N")) {
				sender = value;
			} else if (key.equals("CT")) {
				content = value;
			} else if (key.equals("T")) {
				channel = Integer.parseInt(value);
			}
		}
		if (channel == 5) {
			showBookReward(sender, content);
		} else {
			appendChatMessage(sender, content, channel);
		}
	}

	private static void refreshChatIfActive() {
		if (BattleController.screenState != 1
				&& BattleController.screenState != 12 && BattleController.screenState != 8 && BattleController.subState == 15
				&& BattleController.panel.mode == 8) {
			BattleController.readTargetFlags();
			BattleController.showChatList(true);
		}
	}

	static void appendChatMessage(String sendLogin, String message, int type) {
		for( int i = 2; i < 10; i++ ) {
			if( message.startsWith( ChatState.channelTags[ i ], 1) ) {
				message = "@" + ( i - 1 ) + message;
			}
		}
		if (BattleController.subState != 15 || BattleController.panel.mode != 8) {
			if(type>0)
			{
				wrappedLines = null;
				wrappedLines = GraphicsUtil.wrapText(message,
						MainCanvas.screenWidth);
				BattleController.bannerType = (byte) (type+1);
			}
			else
			{
				pendingText.append( message ).append( " " );
				BattleController.hasNewText = true;
			}
		}

		// keep the newest messages per channel, dropping the oldest when full
		int line = chatMessages[ chatChannel ].length;
		for( int i = 0; i < line; i++ ) {
			if( chatMessages[ type ][ i ] == null ) {
				chatMessages[ type ][ i ] = message;
				chatSenders[ type ][ i ] = sendLogin;
				if( type == chatChannel ) refreshChatIfActive();
				return;
			}
		}
		System.arraycopy( chatMessages[ type ], 1, chatMessages[ type ], 0, line - 1);
		System.arraycopy( chatSenders[ type ], 1, chatSenders[ type ], 0, line - 1);
		chatMessages[ type ][ line - 1 ] = null;
		chatSenders[ type ][ line - 1 ] = null;
		chatMessages[ type ][ line - 1 ] = message;
		chatSenders[ type ][ line - 1 ] = sendLogin;
		if( type == chatChannel ) refreshChatIfActive();
	}

	static void showBookReward(String title, String tip)
	{
		BattleController.appendChatMessage("B\u1ea1n c\u00f3 m\u1ed9t cu\u1ed1n s\u00e1ch m\u1edbi v\u01b0\u1ee3t qua!");
		Letter user = new Letter(title, tip);
		DialogBox.letters.add(user);
	}

	private static void handleUserUpdate() {
		int fieldCount = reader.fieldCount();
		int loginState = -1;
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("L")) {
				loginState = Integer.parseInt(value);
			} else if (key.equals("NC")) {
				if (BattleController.player != null) {
					BattleController.player.setColor(Integer.parseInt(value, 16));
				}
			} else if (key.equals("ID")) {
				BattleController.player.name = value;
				BattleController.player.halfNameWidth = (byte) ((GraphicsUtil.smallFont.stringWidth(value) - 11) >> 1);
				if (MainCanvas.guestLogin) {
					MainCanvas.savedName = value;
				}
			} else if (key.equals("I")) {
				BattleController.intStat = Integer.parseInt(value);
			} else if (key.equals("D")) {
				BattleController.dexStat = Integer.parseInt(value);
			} else if (key.equals("S")) {
				BattleController.strStat = Integer.parseInt(value);
			} else if (key.equals("P")) {
				BattleController.powerStat = Integer.parseInt(value);
			} else if (key.equals("OB")) {
				BattleController.player.objectId = value;
				NetworkThread.bindPlayer();
				BattleController.applyEffects(BattleController.player.effects);
			} else if (key.equals("PA")) {
				Fighter.physicalAttack = Integer.parseInt(value);
			} else if (key.equals("AD")) {
				Fighter.attackDelay = Short.parseShort(value);
			} else if (key.equals("PD")) {
				Fighter.physicalDefense = Integer.parseInt(value);
			} else if (key.equals("MA")) {
				Fighter.magicAttack = Integer.parseInt(value);
			} else if (key.equals("MF")) {
				Fighter.magicDefense = Integer.parseInt(value);
			} else if (key.equals("JZ")) {
				BattleController.accuracy = Short.parseShort(value);
			} else if (key.equals("SF")) {
				BattleController.dodge = Short.parseShort(value);
			} else if (key.equals("CRI")) {
				BattleController.critical = Short.parseShort(value);
			} else if (key.equals("NQ")) {
				BattleController.energyBar = (short) (Integer.parseInt(value) * 20 / 100);
			} else if (key.equals("HP")) {
				BattleController.player.hp = Integer.parseInt(value);
				if (BattleController.player.hp > BattleController.player.maxHp) {
					BattleController.player.maxHp = BattleController.player.hp;
				}
				if (BattleController.screenState == 6) {
					BattleController.startGame(true);
					int respawnTime = MainCanvas.frameTime + 5000;
					if (BattleController.player.hp == BattleController.player.maxHp) {
						respawnTime += 5000;
					}
					for (int m = 0; m < BattleController.effectCount; m++) {
						if (BattleController.monsters[m].passive) {
							BattleController.monsters[m].moveTimer = respawnTime;
						}
					}
				}
			} else if (key.equals("MHP")) {
				BattleController.player.maxHp = Integer.parseInt(value);
			} else if (key.equals("MP")) {
				Fighter.mana = Integer.parseInt(value);
				if (Fighter.mana > Fighter.maxMana) {
					Fighter.maxMana = Fighter.mana;
				}
			} else if (key.equals("MMP")) {
				Fighter.maxMana = Integer.parseInt(value);
			} else if (key.equals("EX")) {
				int mc[] = GraphicsUtil.splitToInts(value, '|');
				BattleController.expCurrent = mc[0];
				BattleController.expRemain = mc[1];
				BattleController.expWidth = (mc[0] * MainCanvas.screenWidth)
						/ (mc[0] + mc[1]);
			} else if (key.equals("LV")) {
				BattleController.level = Short.parseShort(value);
			} else if (key.equals("RMB")) {
				BattleController.cash = Integer.parseInt(value);
			} else if (key.equals("JB")) {
				BattleController.coins = Integer.parseInt(value);
			} else if (key.equals("SK")) {
				BattleController.skillPoints = Integer.parseInt(value);
			} else if (key.equals("AC")) {
				BattleController.actionPoints = Byte.parseByte(value);
			} else if (key.equals("BPN")) {
				BattleController.guildName = value;
			} else if (key.equals("WPE")) {
			} else if (key.equals("ZD")) {
				BattleController.combatMode = Byte.parseByte(value);
			} else if (key.equals("CUT")) {
				if (value.length() > 3) {
					BattleController.setShortcuts(GraphicsUtil.splitToStrings(value, '|'));
				}
			} else if (key.equals("CS")) {
				serverStatus = Integer.parseInt(value);
			} else if (key.equals("RS")) {
				BattleController.rankList = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("DW")) {
				// pairs of member id and hp percent
				String[] ss = GraphicsUtil.splitToStrings(value, '|');
				if (ss.length > 1 && BattleController.memberRoles != null) {
					if (BattleController.teamHp == null) {
						BattleController.teamHp = new byte[ss.length];
					}
					int length = BattleController.memberRoles.length;
					for (int k = ss.length - 1; k >= 0; k -= 2) {
						for (int l = 0; l < length; l++) {
							if (ss[k - 1].equals(BattleController.memberRoles[l])) {
								int hpBar = Integer.parseInt(ss[k]) * 48 / 100;
								BattleController.teamHp[l] = (byte) hpBar;
							}
						}
					}
				}
			} else if (key.equals("Err")) {
				NetworkThread.clearQueue();
				BattleController.closeDialogs();
				clearBuffers();
				if (value.equals("H\u1ee7y b\u1ecf vai tr\u00f2 c\u1ee7a th\u00e0nh c\u00f4ng")) {
					FenmeRio.showAlert(value, 6000);
					int selected = BattleController.panel.getSelection(0);
					DialogBox.itemList.removeElementAt(selected);
					DialogBox.itemList.trimToSize();
					int filled = 0;
					for (int k = 0; k < 3; k++) {
						if (BattleController.menuLabels[k] != "Vai tr\u00f2 h\u00f2a") {
							filled++;
						}
					}
					// shift the remaining roles forward over the deleted one
					if (filled == 1) {
						BattleController.menuLabels[selected] = "Vai tr\u00f2 h\u00f2a";
					} else if (filled == 2) {
						if (selected == 0) {
							BattleController.menuLabels[0] = BattleController.menuLabels[1];
							BattleController.menuLabels[1] = "Vai tr\u00f2 h\u00f2a";
						} else {
							BattleController.menuLabels[selected] = "Vai tr\u00f2 h\u00f2a";
						}
					} else if (selected == 0) {
						BattleController.menuLabels[0] = BattleController.menuLabels[1];
						BattleController.menuLabels[1] = BattleController.menuLabels[2];
						BattleController.menuLabels[2] = "Vai tr\u00f2 h\u00f2a";
					} else if (selected == 1) {
						BattleController.menuLabels[1] = BattleController.menuLabels[2];
						BattleController.menuLabels[2] = "Vai tr\u00f2 h\u00f2a";
					} else {
						BattleController.menuLabels[selected] = "Vai tr\u00f2 h\u00f2a";
					}
					if (DialogBox.roleViews.length > selected && DialogBox.roleViews[selected] != null) {
						DialogBox.roleViews[selected] = null;
					}
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					MainCanvas.requestRoleList(0, BattleController.panel.getSelection(0), BattleController.panel.getSelection(1));
					MainCanvas.showMainMenu();
					GraphicsUtil.deleteUserStores();
					MainCanvas.savedName = "0";
				} else {
					FenmeRio.showAlert(value, 10000);
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					BattleController.resetState(0);
				}
				return;
			} else if (key.equals("MB")) {
				new Byte((byte) 3);
				if (value.equals("1")) {
					BattleController.player.moveMode = 4;
				} else {
					BattleController.player.moveMode = 1;
				}
			} else if (key.equals("HL")) {
				BattleController.player.mountId = (byte) Integer.parseInt(value);
			} else if (key.equals("DS")) {
				if (value.equals("1")) {
					BattleController.player.moveMode = 5;
					BattleController.player.savedMountId = BattleController.player.mountId;
					BattleController.player.mountId = 0;
				} else if (BattleController.player.savedMountId != 0) {
					BattleController.player.moveMode = 1;
					BattleController.player.mountId = BattleController.player.savedMountId;
					BattleController.player.savedMountId = 0;
				}
			} else if (key.equals("PKM")) {
				if (value.equals("1")) {
					BattleController.player.stateFlags |= 0x12;
				} else {
					BattleController.player.stateFlags &= 0xffff00;
				}
			} else if (key.equals("WX")) {
				BattleController.elementType = Byte.parseByte(value);
			}
		}
		BattleController.updateStats();
		if (loginState == 1) {
			MainCanvas.enterGame();
			BattleController.closeMenu();
			MainCanvas.setState((byte) 3);
		}
	}

	private static void handleCatalogData() {
		boolean loadAll = false;
		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("CO")) {
				if (value.equals("ALL")) {
					loadAll = true;
				}
			} else if (loadAll) {
				String[] entry = new String[5];
				String[] parts = GraphicsUtil.splitToStrings(value, '|');
				entry[0] = key;
				entry[1] = parts[4];
				entry[2] = parts[5];
				entry[3] = parts[2];
				entry[4] = parts[3];
				String entryKey = parts[0] + '|' + parts[1];
				BattleController.catalogTable.put(entryKey, entry);
			} else if (key.equals("DS")) {
				String[] details = GraphicsUtil.splitToStrings(value, '*');
				BattleController.detailTable.put(BattleController.selectedEntry[2], details);
				BattleController.selectedKey = BattleController.selectedEntry[2];
				BattleController.panel.details = details;
				BattleController.currentDetails = details;
				BattleController.panel.mode = 22;
			}
		}
	}

	private static void handleStatusEffect() {
		byte effectType = -1;
		Fighter target = null;
		Byte effectKey = null;
		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("ID")) {
				if (BattleController.player.objectId.equals(value)) {
					target = BattleController.player;
				} else {
					for (int k = 0; k < BattleController.actorCount; k++) {
						if (BattleController.npcs[k] != null && BattleController.npcs[k].objectId.equals(value)) {
							target = BattleController.npcs[k];
						}
					}
				}
			} else if (key.equals("IC")) {
				effectType = Byte.parseByte(value);
				effectKey = new Byte(effectType);
			} else if (key.equals("TM")) {
				int remaining = Integer.parseInt(value);
				if (target != null) {
					if (remaining == 0) {
						target.effects.removeElement(effectKey);
					} else if (!target.effects.contains(effectKey)) {
						target.effects.addElement(effectKey);
					}
					// state 3 marks an active effect, 0 clears it
					switch (effectType) {
					case 1:
						if (remaining == 0) {
							target.effect1State = 0;
							break;
						}
						target.effect1State = 3;
						target.effect1Time = remaining;
						break;
					case 2:
						if (remaining == 0) {
							target.effect2State = 0;
							break;
						}
						target.effect2State = 3;
						target.effect2Time = remaining;
						break;
					case 3:
						if (remaining == 0) {
							target.effect3State = 0;
							break;
						}
						target.effect3State = 3;
						target.effect3Time = remaining;
						break;
					case 4:
						if (remaining == 0) {
							target.effect4State = 0;
							break;
						}
						target.effect4State = 3;
						target.effect4Time = remaining;
						break;
					case 5:
						if (remaining == 0) {
							target.effect5State = 0;
							break;
						}
						target.effect5State = 3;
						target.effect5Time = remaining;
						break;
					case 6:
						if (remaining == 0) {
							target.effect6State = 0;
							break;
						}
						target.effect6State = 3;
						target.effect6Time = remaining;
						break;
					case 7:
						if (remaining == 0) {
							target.effect7State = 0;
							break;
						}
						target.effect7State = 3;
						target.effect7Time = remaining;
						break;
					case 8:
						if (remaining == 0) {
							target.effect8State = 0;
							break;
						}
						target.effect8State = 3;
						target.effect8Time = remaining;
						break;
					case 9:
						if (remaining == 0) {
							target.effect9State = 0;
							break;
						}
						target.effect9State = 3;
						target.effect9Time = remaining;
						break;
					case 10:
						if (remaining == 0) {
							target.effect10State = 0;
							break;
						}
						target.effect10State = 3;
						target.effect10Time = remaining;
						break;
					case 11:
						if (remaining == 0) {
							target.effect11State = 0;
							break;
						}
						target.effect11State = 3;
						target.effect11Time = remaining;
						break;
					case 12:
						if (remaining == 0) {
							target.effect12State = 0;
							break;
						}
						target.effect12State = 3;
						target.effect12Time = remaining;
						break;
					case 13:
						if (remaining == 0) {
							target.effect13State = 0;
							break;
						}
						target.effect13State = 3;
						target.effect13Time = remaining;
						break;
					case 14:
						if (remaining == 0) {
							target.effect14State = 0;
							break;
						}
						target.effect14State = 3;
						target.effect14Time = remaining;
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private static void handleNoticeMessage() {
		String message = null;
		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("M")) {
				message = value;
			} else if (key.equals("T")) {
				if (value.equals("1")) {
					DialogBox.confirmBox.setText(message);
					if (BattleController.screenState != 23 && BattleController.screenState != 24) {
						BattleController.screenState = 23;
						BattleController.panel.boxHeight = 324;
						BattleController.panel.open(51, null, new String[]{"Hu\u1ef7", "\u0110\u00f3ng l\u1ea1i"});
					}
				} else if (value.equals("0")) {
					DialogBox.noticeBox.setText(message);
					if (BattleController.screenState != 23 && BattleController.screenState != 24) {
						BattleController.screenState = 24;
						BattleController.panel.boxHeight = 324;
						BattleController.panel.open(52, null, null);
					}
				}
			}
		}
	}

	private static void handleBookAction() {
		int fieldCount = reader.fieldCount();

		ItemEntry player = null;
		Node playerPrev = null;

		Node cursor = null;
		boolean found = false;

		for (int i = 2; i < fieldCount; i++) {
			String key = reader.getField(i++);
			String value = reader.getField(i);
			if (key.equals("TM")) {
				BattleController.timerValue = Integer.parseInt(value);
				BattleController.timerActive = true;
			} else if (key.equals("O")) {
				for (cursor = BattleController.saleList.head; cursor != null; cursor = cursor.next) {
					player = (ItemEntry) cursor.data;
					if (player != null && player.id.equals(value)) {
						found = true;
						break;
					}
					playerPrev = cursor;
				}
				if (!found) {
					player = new ItemEntry();
					player.id = value;
					player.name = (String) BattleController.keyNames.get(value);
					Integer item = (Integer)BattleController.bagTables[0].get(value);
					if (item != null) {
						player.type = (byte) ( ( (item).intValue() >> 12 ) & 0x0000000f );
						if (player.type == 1) {
							player.type = 3;
						}
						player.iconId = (short) ((item).intValue() & 0x00000fff);
					} else {
						for (int i2 = 0; i2 < 4; i2++) {
							if (value.equals(String
									.valueOf(BattleController.skillCodes[i2]))) {
								if (i2 == 2) {
									player.type = 3;
								} else
									player.type = 1;
								player.iconId = (short)(BattleController.skillCodes2[i2] & 0x00000fff);
								break;
							}
						}
					}
				}
			} else if (key.equals("D")) {
				int[] pos = GraphicsUtil.splitToInts(value, '|');
				player.durability = (byte)(pos[0]);
				player.maxDurability = (byte)(pos[1]);
			} else if (key.equals("M")) {
				player.price = Integer.parseInt(value);
				if (!found) {
					BattleController.saleList.add(player);
					BattleController.saleTable.put(player.id, player);
				}

				if (BattleController.screenState != 27) {
					BattleController.screenState = 27;
					BattleController.panel.open(56, null,null);
				}
			} else if (key.equals("E") && player != null) {
				// unlink the entry from the list
				BattleController.saleTable.remove(player.id);
				if (playerPrev == null) {
					BattleController.saleList.removeFirst();
				} else {
					playerPrev.next = cursor.next;
					if (cursor.next == null) {
						BattleController.saleList.tail = playerPrev;
					}
					cursor.data = null;
					cursor.next = null;
				}
			}
		}
	}

	private static void handleBookInfo() {
		int fieldCount = reader.fieldCount();
		Letter user = new Letter();
		boolean found = false;
		for (int i = 2; i < fieldCount; i++) {
			String key = reader.getField(i++);
			String value = reader.getField(i);
			if (key.equals("ID")) {
				user.id = value;
				Node prev = DialogBox.letters.head;
				Letter mac = null;
				while (prev != null) {
					mac = (Letter) prev.data;
					if (mac.id.equals(value)) {
						found = true;
						break;
					}
					prev = prev.next;
				}
				if (found) {
					user = mac;
				}
			} else if (key.equals("NA")) {
				user.sender = value;
			} else if (key.equals("TI")) {
				user.title = value;
			} else if (key.equals("MS")) {
				if (!value.equals("null"))
					user.message = value;
			} else if (key.equals("FJ")) {
				if (value.equals("0")) {
					user.hasAttachment = false;
				} else {
					// item id|name|icon|type|description|amount, or "coin" as id
					String[] pos = GraphicsUtil.splitToStrings(value, '|');
					user.hasAttachment = true;
					user.attachmentAmount = Integer.parseInt(pos[5]);
					if (pos[0].equals("coin")) {
						user.attachmentItem = 0;
					} else {
						user.attachmentItem = Integer.parseInt(pos[0]);
						BattleController.keyNames.put(pos[0], pos[1]);
						user.attachmentIcon = Short.parseShort(pos[2]);
						user.attachmentType = Byte.parseByte(pos[3]);
						BattleController.descriptionTable.put(pos[0], pos[4]);
					}
				}
			} else if (key.equals("SF")) {
				user.fee = Integer.parseInt(value);
				if (user.fee > 0)
					user.hasFee = true;
			} else if (key.equals("FL")) {
				if (value.equals("1")) {
					user.read = false;
				} else if (value.equals("2")) {
					user.read = true;
				} else if (value.equals("3")) {
					user.replied = true;
				}
			} else if (key.equals("TM")) {
				user.time = value;
			}
		}
		if (user.id != null && !found && !user.read) {
			BattleController.appendChatMessage("B\u1ea1n c\u00f3 m\u1ed9t cu\u1ed1n s\u00e1ch m\u1edbi v\u01b0\u1ee3t qua!");
			DialogBox.letters.add(user);
			if (BattleController.panel.mode == 53) {
				if (DialogBox.letters.size > 0) {
					BattleController.panel.open(53, null, new String[]{"New", "\u0110\u1ecdc", "Tr\u1ea3 l\u1eddi...", "X\u00f3a", "L\u00e0m m\u1edbi"});
				} else {
					BattleController.panel.open(53, null, new String[]{"New", "L\u00e0m m\u1edbi"});
				}

			}
		}

	}

	private static void handleSessionEvent() {
		boolean isReturnLobby = false;
		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("SH")) {
				BattleController.scrollOffset = 0;
				BattleController.noticeVisible = true;
				BattleController.noticeLines = null;
				BattleController.noticeLines = GraphicsUtil.wrapText(value, 100);
				if (value.startsWith("PK chuy\u1ec3n \u0111\u1ed5i kh\u00f4ng b\u1eadt nhau")) {
					BattleController.targetedFlag = false;
					BattleController.currentCombatant = null;
				}
				BattleController.resetWaiting();
			} else if (key.equals("LG")) {
				if (value.indexOf('*') == -1) {
					BattleController.showDialogLines(GraphicsUtil.wrapText(value, 110));
				} else {
					BattleController.showDialogLines(GraphicsUtil.splitToStrings(value, '*'));
				}
			} else if (key.equals("UP")) {
				BattleController.lastActionTime = MainCanvas.frameTime;
				BattleController.updateBarLayout();
				appendChatMessage("-2", value,0);
			} else if (key.equals("Err")) {
				if (MainCanvas.state != 3) {
					FenmeRio.showAlert(value, 5000);
					BattleController.resetState(0);
					return;
				} else {
					if ((!isReturnLobby)&&(!value.trim().equals("C1"))) {
						if ((BattleController.hintText == null) || ((BattleController.hintText != null)&&(!BattleController.hintText.equals(value)))) {
							appendChatMessage("-2", value, 0);
						}
					}
				}
			}
			else if (key.equals("L")) {
				int max_index = Integer.parseInt(value);
				if (max_index == 2) {
					BattleController.screenState = 1;
					for (int m = BattleController.effectCount - 1; m >= 0; m--) {
						BattleController.monsters[m].hp = BattleController.monsters[m].maxHp;
					}
				} else if (max_index == 1) {
					isReturnLobby = true;
				} else if (max_index == 3) {
					NetworkThread.setReady(true);
					NetworkThread.clearQueue();
					NetworkThread.close();
					if (BattleController.bagTables != null) {
						for (int x = 0; x < 2; x++) {
							BattleController.clearTable(BattleController.bagTables[x]);
						}
					}
					MainCanvas.showScreen(10);
				} else if (max_index == 5) {
					MainCanvas.guestLogin = false;
					GraphicsUtil.deleteRecordStore("VISTOR");
					MainCanvas.password = "";
					MainCanvas.saveSettings(0);
				}
			}
			value = null;
		}
	}


	private static void handleGameData() {
		try {
		int fieldCount = reader.fieldCount();
		int rect_mp = 0;
		String key, value;
		nameBuffer.setLength(0);
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("PY")) {
				String[] Rp = GraphicsUtil.splitToStrings(value, '|');
				if ((!(Integer.parseInt(Rp[1]) == 0)) && (!(BattleController.player.avatarId == Integer.parseInt(Rp[1])))) {
					BattleController.player.avatarId = Integer.parseInt(Rp[1]);
					BattleController.avatarChanged = true;
				}
			} else if (key.equals("Y")) {
				String[] arrXY = GraphicsUtil.splitToStrings(value, '|');
				BattleController.mapTitle = arrXY[0];
				BattleController.mapCols = BattleController.viewCols = Short.parseShort(arrXY[1]);
				BattleController.mapRows = BattleController.viewRows = Short.parseShort(arrXY[2]);
			} else if (key.equals("F")) {
				BattleController.clearTable(slotLookup);
				String[] fieldDress = GraphicsUtil.splitToStrings(value, '|');
				BattleController.mapReady = false;
				if (BattleController.mapName != null) {
					if (!value.equals(BattleController.mapName))
						BattleController.leaveMap();
				}
				BattleController.mapName = fieldDress[0];
				BattleController.mapLayer = 1;
				if (fieldDress.length > 1) {
					BattleController.mapLayer = Byte
							.parseByte(fieldDress[1]);
				}

				if (BattleController.spawnPoints.containsKey(fieldDress[0])) {
					short[] randPos = (short[])BattleController.spawnPoints
							.remove(fieldDress[0]);
					BattleController.spawnX = randPos[0];
					BattleController.spawnY = randPos[1];
				} else {
					BattleController.spawnX = 0;
					BattleController.spawnY = 0;
				}

				BattleController.lastActionTime = MainCanvas.frameTime;
				rect_mp = 1;
				if (MainCanvas.sceneId != 5) {
					MainCanvas.sceneId = 6;
				} else MainCanvas.sceneId = 8;
				NetworkThread.clearQueue();
				BattleController.subState = -100;

				if (BattleController.screenState != 2) {
					BattleController.screenState = 2;
					Thread.yield();
					Thread.sleep(400L);
				}
				NetworkThread.setReady(true);

			} else if (key.equals("RD")) {
				BattleController.mapReady = false;
				String[] tRH = GraphicsUtil.splitToStrings(value, ',');

				BattleController.portalNames = new String[tRH.length];
				BattleController.portalX = new short[tRH.length];
				BattleController.portalY = new short[tRH.length];
				BattleController.portalTarget = new short[tRH.length];
				String[] dta = null;
				for (int iA = 0; iA < tRH.length; iA++) {
					dta = GraphicsUtil.splitToStrings(tRH[iA], '|');
					BattleController.portalNames[iA] = dta[0];
					BattleController.portalX[iA] = Short.parseShort(dta[1]);

					BattleController.portalY[iA] = (short) (Short
							.parseShort(dta[2]) - 15);

					BattleController.portalTarget[iA] = Short.parseShort(dta[3]);

				}
				BattleController.mapReady = true;
			} else if (key.equals("SJ")) {
				BattleController.mapReady = false;
				BattleController.portalNames = GraphicsUtil.splitToStrings(value, '|');
			}
			else if (key.equals("B") || key.equals("PB")) {
				nameBuffer.append('|').append(value);
			} else if (key.equals("G")) {
				// a missing record invalidates the whole local store
				String[] loadGImg = GraphicsUtil.splitToStrings(value, '|');
				byte[] loadDImg = null;
				for (int i2 = 0; i2 < loadGImg.length; i2++) {
					loadDImg = GraphicsUtil.readRecord(loadGImg[i2]);
					if (loadDImg != null) {
						GraphicsUtil.resourceCache.put(loadGImg[i2], loadDImg);
					} else {
						rmsOk = false;

						BattleController.sendCommand("clearrms", BattleController.player.objectId, "0", null,
								null, null, true);
						GraphicsUtil.resourceCache.clear();
						GraphicsUtil.deleteUserStores();

						return;
					}
				}
			} else if (key.equals("VI")) {
				DialogBox.playerName = value;
			} else if (key.equals("NM")) {
				BattleController.areaCount = Byte.parseByte(value);
				if (BattleController.maxEntityCount < BattleController.areaCount) {
					BattleController.maxEntityCount = BattleController.areaCount;
				}
				BattleController.npcs2 = null;
				BattleController.npcs2 = new Unit[BattleController.areaCount];
				for (int m = 0; m < BattleController.areaCount; m++) {
					BattleController.npcs2[m] = new Unit();
				}
			} else if (key.equals("MM")) {
				BattleController.effectCount = Byte.parseByte(value);
				if (BattleController.maxEntityCount < BattleController.effectCount) {
					BattleController.maxEntityCount = BattleController.effectCount;
				}
				BattleController.monsters = null;
				BattleController.monsters = new Creature[BattleController.effectCount];
				for (int m = 0; m < BattleController.effectCount; m++) {
					BattleController.monsters[m] = new Creature();
				}

			} else if (key.equals("BM")) {

				BattleController.bagMax = Byte.parseByte(value);
				if (BattleController.maxEntityCount < BattleController.bagMax) {
					BattleController.maxEntityCount = BattleController.bagMax;
				}

			} else if (key.equals("MSC")) {
				if (value.equals("0")) {
					DisplaySettings.currentMusic = null;
					BattleController.musicChanged = true;
				} else {
					if (("msc" + value).equals(DisplaySettings.currentMusic) == false) {
						DisplaySettings.currentMusic = "msc" + value;
						BattleController.musicChanged = true;
					} else {
						BattleController.musicChanged = false;
					}
				}

			} else if (key.equals("N")) {
				String[] GRD = GraphicsUtil.splitToStrings(value, '|');
				for (int da = 0; da < GRD.length; da++) {
					GraphicsUtil.resourceCache.remove(GRD[da]);
				}

			} else if (key.equals("R")) {
				String[] GRD = GraphicsUtil.splitToStrings(value, '|');
				for (int da = 0; da < GRD.length; da++) {
					GraphicsUtil.deleteRecordStore(GRD[da]);
				}
			}
			else if (key.equals("D")) {
				String[] GRD = GraphicsUtil.splitToStrings(value, '|');
				for (int da = 0; da < GRD.length; da++) {
					GraphicsUtil.resourceCache.remove(GRD[da]);
				}

			}
			else if (key.equals("O")) {
				BattleController.currentRegion = value;
			}
			else if (key.equals("HP")) {
				BattleController.player.hp = Integer.parseInt(value);
				if (BattleController.player.hp > BattleController.player.maxHp) {
					BattleController.player.maxHp = BattleController.player.hp;
				}
				if (BattleController.screenState == 6) {
					BattleController.startGame(true);
				}

			}
		}

		if( nameBuffer.length() > 0 ) {
			nameBuffer.deleteCharAt( 0 );
			BattleController.buffIds = GraphicsUtil.splitToInts( nameBuffer.toString(), '|');
			nameBuffer.setLength( 0 );
		}

		if (!(NetworkThread.pending) && rect_mp == 1) {
			MainCanvas.sceneId = 7;
		}
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
	}

	private static void handleMessageBatch() {
		if( playerNames == null ) playerNames = new StringBuffer();
		if (mapNames == null) mapNames = new StringBuffer();
		if( needsReset ) {
			BattleController.messageCount = 0;
			BattleController.hasMessages = false;
			BattleController.hasOptions = false;
			if (BattleController.screenState == 7) BattleController.closeMenu();
			playerNames.setLength( 0 );
			mapNames.setLength( 0 );

			idBuffer.setLength( 0 );
			if( BattleController.menuLabels != null ) {
				BattleController.optionLabels = null;
				BattleController.optionCommands = null;
			}

			needsReset = false;
		}
		boolean isMT = false;
		int fieldCount = reader.fieldCount();
		String key, value;
		for( int i = 2; i < fieldCount; i++ ) {
			key = reader.getField( i++ );
			value = reader.getField( i );
			if( key.equals( "N" ) ) {
				playerNames.append( value ).append( "|" );
			} else if( key.equals( "M" ) ) {
				if( value.length() > 1 ) {
					mapNames.append( value ).append( "|" );
					BattleController.messageCount++;
					BattleController.hasMessages = true;
				}
			} else if( key.equals( "s" ) ) {
				BattleController.optionIndex = -1;
				BattleController.hasOptions = true;
				nameBuffer.append( value ).append( "|" );

			} else if( key.equals( "c" ) ) {
				idBuffer.append( value ).append( "|" );
				if( value.startsWith( "swap" ) ) {
					// the second word of a swap command is the target id
					int pos = value.indexOf( ' ' );
					int pos2 = value.indexOf( ' ', pos + 1 );
					BattleController.panel.swapTargetId = value.substring( pos + 1, pos2 );

					if( BattleController.panel.swapTargetId != null && BattleController.panel.swapTargetId != "" ) {
						for( int uv0 = 0; uv0 < BattleController.actorCount; uv0++ ) {
							if( BattleController.npcs[ uv0 ] != null && BattleController.npcs[ uv0 ].objectId.equals( BattleController.panel.swapTargetId ) ) {
								BattleController.panel.swapTargetName = BattleController.npcs[ uv0 ].name;
								break;
							}
						}
					}
				}
			} else if (key.equals("MT")) {
				isMT = true;
			} else if (key.equals( "E" ) ) {
				if( isMT ) {
					DialogBox.hideSpeaker =  true;
				}
				else DialogBox.hideSpeaker = false;
				needsReset = true;
				if( BattleController.hasMessages ) {
					playerNames = playerNames.deleteCharAt( playerNames.length() - 1 );
					mapNames = mapNames.deleteCharAt( mapNames.length() - 1 );
					BattleController.menuLabels = null;
					BattleController.messageLines = null;
					if( !isMT ) {
						BattleController.menuLabels = GraphicsUtil.splitToStrings( playerNames.toString(), '|');
					}
					BattleController.messageLines = GraphicsUtil.splitToStrings( mapNames.toString(), '|');
					playerNames = null;
					mapNames = null;
					BattleController.screenState =  7;
					BattleController.subState =  1;

				}
				if( BattleController.hasOptions ) {
					trimBuffers();
					BattleController.optionLabels = null;
					BattleController.optionCommands = null;
					BattleController.optionLabels = GraphicsUtil.splitToStrings( nameBuffer.toString(), '|');
					BattleController.optionCommands = GraphicsUtil.splitToStrings( idBuffer.toString(), '|');
					if( BattleController.messageCount == 0 ) {
						BattleController.hasMessages = false;
						BattleController.screenState =  7;
						BattleController.subState =  1;
					}
				}
				clearBuffers();
				BattleController.resetWaiting();
			}
		}
	}

	private static void handleShopList() {
		String[] ec = null;
		String[] key_name = null;
		String[] caption = null;
		int[] level_slot = null;
		int[] number_slot = null;
		int num_slot = 0;

		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("SC")) {
				num_slot = Integer.parseInt(value.trim());
				switch (num_slot) {
				case 1:
				case 3:
					BattleController.openTrade(1);
					break;
				case 2:
				case 4:
				case 5:
					BattleController.screenState = 1;
					BattleController.tradeOpen = false;
					if (BattleController.panel.myOffer != null) {
						BattleController.panel.myOffer.clear();
					}
					if (BattleController.panel.theirOffer != null) {
						BattleController.panel.theirOffer.clear();
					}
					BattleController.panel.swapTargetId = null;
					BattleController.panel.swapTargetName = null;
					break;
				case 11:
					BattleController.clearMapSprites();
					break;
				default:
					break;
				}
			} else if (key.equals("LK")) {
				if (value.equals("0")) {
					BattleController.panel.locked = false;
				} else {
					BattleController.panel.locked = true;
				}
				BattleController.updatePanel(7, true);
			} else if (key.equals("N")) {
				if (value.equals("-1")) {
					BattleController.panel.confirmed = false;
				} else {
					BattleController.panel.theirOffer.clear();
					BattleController.panel.confirmed = true;

				}

				BattleController.updatePanel(7, true);

			} else if (key.equals("O")) {
				ec = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("M")) {
				key_name = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("IT")) {
				level_slot = GraphicsUtil.splitToInts(value, '|');
			} else if (key.equals("P")) {
				number_slot = GraphicsUtil.splitToInts(value, '|');
			} else if (key.equals("DS")) {
				caption = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("S")) {
					int[] number = GraphicsUtil.splitToInts(value, '|');
					for (int x = 0; x < number.length; x++) {
						ItemEntry slot = new ItemEntry();
						slot.id = ec[x];
						slot.name = key_name[x];
						slot.description = caption[x];
						slot.iconId = (short) number_slot[x];
						slot.type = (byte) level_slot[x];
						slot.count = (short) number[x];
						BattleController.panel.theirOffer.add(slot);
					}
			}
		}
	}


	private static TileMap findSlotAction(String key) {
		short data = 0;
		if (slotLookup.containsKey(key)) {
			// low 3 bits: slot kind, next 7 bits: index
			data = ((Short)slotLookup.get(key)).shortValue();
			int p1 = data & 0x00000007;
			int p2 = (data >> 3) & 0x0000007f;
			switch (p1) {
			case 0:
			case 1:
				break;
			case 2:
				return BattleController.npcs2[p2].animator;
			}
		}
		return null;
	}

	private static void registerSlot(String key, int slot, int type) {
		Short data = new Short((short) (slot | (type << 3)));
		slotLookup.put(key, data);
	}

	// binary update stream: 'C' status/position/room records, 'T' monster moves, 'U' map grid
	static void parsePacketStream(byte data[]) {
		int len = data.length;
		int i = 0;
		byte[] temp;
		if (len < 13) {
			return;
		}
		while (i < len) {

			switch (data[i]) {
			case 67:
				switch (data[i + 2]) {
				case 53:
					temp = new byte[15];
					System.arraycopy(data, i + 4, temp, 0, temp.length);
					parseMonsterStatus(temp);
					i += 19;
					continue;
				case 54:
					temp = new byte[14];
					System.arraycopy(data, i + 4, temp, 0, temp.length);
					parseMonsterPosition(temp);
					i += 18;
					continue;
				case 55:
					temp = new byte[16];
					System.arraycopy(data, i + 4, temp, 0, temp.length);
					parseRoomPacket(temp);
					i += 20;
					continue;
				default:
					continue;
				}

			case 84:
				temp = new byte[12];
				System.arraycopy(data, i + 1, temp, 0, temp.length);
				parseMonsterCoords(temp);
				i += 13;
				continue;

			case 85:
				int w = 35;
				int h = 35;
				BattleController.mapLayers[1] = new short[w][h];
				temp = new byte[w * h];
				System.arraycopy(data, i + 3, temp, 0, temp.length);
				parseMapGrid(temp);
				i += w * h + 3;
				continue;

			default:
				return;
			}
		}
	}

	private static void parseMapGrid(byte[] temp) {
		int index = 0;
		for (int iv = 0; iv < BattleController.mapLayers[1].length; iv++) {
			for (int iv2 = 0; iv2 < BattleController.mapLayers[1][0].length; iv2++) {
				BattleController.mapLayers[1][iv][iv2] = (short) (temp[index++] & 0x0000ff);
			}
		}
	}

	private static void parseMonsterCoords(byte[] temp) {
		int i;
		int newPK;
		int newPX;
		int newPY;
		int secPos;

		// little-endian: id (4), x (2), y (2), hp (4)
		i = 0;
		newPK = 0 | (temp[i++] & 0xff);
		newPK |= (temp[i++] & 0xff) << 8;
		newPK |= (temp[i++] & 0xff) << 16;
		newPK |= (temp[i++] & 0xff) << 24;

		newPX = 0 | (temp[i++] & 0xff);
		newPX |= (temp[i++] & 0xff) << 8;

		newPY = 0 | (temp[i++] & 0xff);
		newPY |= (temp[i++] & 0xff) << 8;

		secPos = 0 | (temp[i++] & 0xff);
		secPos |= (temp[i++] & 0xff) << 8;
		secPos |= (temp[i++] & 0xff) << 16;
		secPos |= (temp[i] & 0xff) << 24;

		for (i = 0; i < BattleController.effectCount; i++) {
			if (BattleController.monsters[i] == null || newPK != BattleController.monsters[i].id) continue;
			BattleController.monsters[i].targetX = newPX;
			BattleController.monsters[i].targetY = newPY;
			BattleController.monsters[i].released = true;
			BattleController.monsters[i].state2 = 1;
			BattleController.monsters[i].hp = secPos;
			break;
		}
	}

}
