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
						BattleController.player.skillName,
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
			DialogForm.ignore("ErrMsg:" + reader.getField(1) + ex.toString());
			ex.printStackTrace();
			clearBuffers();
		}
	}

	private static void handleMapSetup() {
		int fieldCount = reader.fieldCount();
		String key, value;
		BattleController.rewardExp = 0;
		BattleController.rewardSilver = 0;

		if (mapNames == null) {
			mapNames = new StringBuffer();
		}

		mapNames.setLength(0);
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("M")) {
				mapNames.append(value);
				BattleController.taskTitle = mapNames.toString();
				mapNames.delete(0, mapNames.length());
				mapNames = null;
			} else if (key.equals("J")) {
				BattleController.rewardExp = Integer.parseInt(value);
			} else if (key.equals("G")) {
				BattleController.rewardSilver = Integer.parseInt(value);
			} else if (key.equals("NM")) {
				if (Integer.parseInt(value) > 0) {
					BattleController.hasItemReward = true;
					MenuPanel.rewardPicked = false;
				} else
					BattleController.hasItemReward = false;

			} else if (key.equals("N")) {
				BattleController.rewardItemNames = GraphicsUtil.splitToStrings(value,
						'|');

			} else if (key.equals("I")) {
				BattleController.rewardItemIcons = null;
				BattleController.rewardItemKinds = null;
				BattleController.rewardItemCounts = null;

				// each entry packs code (high 16 bits), level and count
				int[] itemz = GraphicsUtil.splitToInts(value, '|');

				int size = itemz.length;

				BattleController.rewardItemIcons = new short[size];
				BattleController.rewardItemKinds = new byte[size];
				BattleController.rewardItemCounts = new byte[size];

				for (int i2 = 0; i2 < size; i2++) {
					BattleController.rewardItemIcons[i2] = (short) ((itemz[i2] >> 16) & 0xffff);
					BattleController.rewardItemKinds[i2] = (byte) ((itemz[i2] >> 8) & 0xff);
					BattleController.rewardItemCounts[i2] = (byte) (itemz[i2] & 0xff);
				}

			} else if (key.equals("S")) {
				BattleController.rewardItemDescriptions = GraphicsUtil.splitToStrings(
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
				for (int m = 0; m < BattleController.creatureCount; m++) {
					if (Integer.parseInt(value) == BattleController.monsters[m].id) {
						if (BattleController.monsters[m].state == 1) {
							BattleController.canInteract = false;
							BattleController.cursorZ = -1;
							BattleController.monsters[m].state = -1;
							BattleController.player.active = false;
							BattleController.player.targetIndex = -1;
							BattleController.targetLocked = false;
							BattleController.currentCombatant = null;
						}
						BattleController.monsters[m].active = false;
						BattleController.monsters[m].id = 0;
						BattleController.monsters[m].locked = false;
						BattleController.monsters[m].hasTarget = true;
						BattleController.monsters[m].moveTimer = MainCanvas.frameTime;
						if (BattleController.monsters[m].caption.actionCount() < 3)
							BattleController.monsters[m].caption.setAction(0);
						else
							BattleController.monsters[m].caption.setAction(3);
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
				int key1 = BattleController.skillIds.length;
				key_index = (skill_id % 100) - 1;
				BattleController.skillIds[key_index] = skill_id;
				BattleController.skillReady[key_index] = true;
			} else if (key.equals("LV")) {
				BattleController.skillLevels[key_index] = Byte
						.parseByte(value);
			} else if (key.equals("P")) {
				short arr[] = GraphicsUtil.splitToShorts(value, '|');
				BattleController.skillFlags[key_index] &= 3;
				BattleController.skillFlags[key_index] |= (arr[0] << 9);
				BattleController.skillFlags[key_index] |= (arr[1] << 2);
			} else if (key.equals("M")) {
				BattleController.skillNames[key_index] = value;
			} else if (key.equals("DS")) {
				BattleController.skillDetails[key_index] = value;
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
				BattleController.skillChantTimes[key_index] = Short
						.parseShort(value);

			} else if (key.equals("AR")) {
				BattleController.skillRange[key_index] = Short.parseShort(value);

			} else if (key.equals("AH")) {
				BattleController.skillExtraDamage[key_index] = Short
						.parseShort(value);

			} else if (key.equals("AN")) {
				BattleController.pageData[key_index] = Byte.parseByte(value);
			} else if (key.equals("AP")) {
				BattleController.skillUpgradeCosts[key_index] = Byte.parseByte(value);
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
				sms_result = BattleController.player.skillName.equals(reader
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
			BattleController.bagTables[itemTypeInBin == 2 ? 2 : 0].put(item_name, new Integer(
					((qty & 0xffff) << 16) | (assambly & 0xffff)));
			int pos1 = item_data.indexOf(' ');
			String prefix = item_data.substring(0, pos1);
			BattleController.itemNames.put(item_name, prefix);
			if (time_default > 0) {
				BattleController.cooldownTable.put(item_name,
						String.valueOf(time_default));
			}
			String item_code = null;
			if (BattleController.listLabels != null) {
				int l = -1;
				for (int u = 0; u < BattleController.listLabels.length; u++) {
					if (BattleController.listLabels[u].startsWith(prefix)) {
						l = u;
						break;
					}
				}
				if (l != -1) {
					// skip the first two space-separated words of the menu entry
					String entry = BattleController.listLabels[l];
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
			// the pack's tab (menu 18) shows the pack, every other view the bag
			if (BattleController.menuState == 18) {
				if (itemTypeInBin == 2) BattleController.loadMenuItems(2);
			} else
			BattleController.loadShopItems(0);
			break;
		}

		case 2: {
			if (itemTypeInBin == 0 || itemTypeInBin == 2) {
				BattleController.itemNames.remove(item_name);
				BattleController.descriptionTable.remove(item_name);
				BattleController.bagTables[itemTypeInBin].remove(item_name);
				BattleController.cooldownTable.remove(item_name);
				if (BattleController.menuState == 18) {
					if (itemTypeInBin == 2) BattleController.loadMenuItems(2);
				} else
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
						BattleController.dialog.updateDescription(0);
					} else {
						int pos = item_data.indexOf(' ');
						BattleController.pendingTexts.put(item_name,
								item_data.substring(pos + 1));
						BattleController.dialog.updateDescription(8);
					}
				} else if ((itemTypeMode == 0) || (itemTypeMode == 3)) {
					if (BattleController.bagTables[0].containsKey(item_name)) {
						int pos = item_data.indexOf(' ');
						BattleController.descriptionTable.put(item_name,
								item_data.substring(pos + 1));
						BattleController.dialog.updateDescription(0);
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
						BattleController.dialog.updateDescription(8);
					}
				}
			}
				break;
			case 1:
			{
				int pos = item_data.indexOf(' ');
				BattleController.descriptionTable.put(item_name,
						item_data.substring(pos + 1));
				BattleController.dialog.updateDescription(1);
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
				if (BattleController.equippedIds[slot] != 0) {
					swapId = BattleController.equippedIds[slot];
					swapData = BattleController.equipCodes[slot];
				}
				BattleController.equipCodes[slot] = new_id;
				BattleController.equippedIds[slot] = Short.parseShort(item_name);
				BattleController.bagTables[0].remove(item_name);
				BattleController.loadShopItems(0);
			} else if (itemTypeInBin == 0 && itemTypeZero == 1) {
				if (Short.parseShort(item_name) == swapId) {
					BattleController.bagTables[0].put(item_name, new Integer(0x00010000 | swapData));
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
					String id = String.valueOf(BattleController.equippedIds[slot]);
					if (id.equals(item_name)) {
						Integer keys = new Integer(0x00010000
								| BattleController.equipCodes[slot]);

						if (BattleController.equipCodes[slot] != 0)
							BattleController.bagTables[0].put(id, keys);
						BattleController.equipCodes[slot] = 0;
						BattleController.equippedIds[slot] = 0;
						BattleController.loadShopItems(0);
					}
				}
			}
		}
			break;

		case 5: {
			BattleController.itemNames.put(item_name, item_data);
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

				BattleController.equipCodes[slot] = (short) (assambly & 0xffff);
				BattleController.equippedIds[slot] = Short.parseShort(item_name);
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
					for (int i3 = 0; i3 < BattleController.npcCount; i3++) {
						if (BattleController.npcUnits[i3].cooldown == xx
								|| BattleController.npcUnits[i3].cooldown == -xx) {
							npc_index = i3;
							break;
						} else if (BattleController.npcUnits[i3].cooldown == 0) {
							npc_index = i3;
							break;
						}
					}
					if (npc_index != -1) {
						if (npcSpriteId.length > 1) {
							if (npcSpriteId[1] > 1) {
								BattleController.npcUnits[npc_index].cooldown = -xx;
							} else {
								BattleController.npcUnits[npc_index].cooldown = xx;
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
					BattleController.npcUnits[npc_index].iconName = value;
					BattleController.npcUnits[npc_index].iconOffsetX = (byte) GraphicsUtil.smallFont
							.stringWidth(value);
					if (value.indexOf('@') != -1)
						BattleController.npcUnits[npc_index].iconOffsetX -= GraphicsUtil.charUnit;
				}

			} else if (key.equals("XY")) {
				short arrXY[] = GraphicsUtil.splitToShorts(value, '|');
				if (!creature_hide) {
					BattleController.npcUnits[npc_index].posX = arrXY[0];
					BattleController.npcUnits[npc_index].posY = arrXY[1];
				}
			} else if (key.equals("CW")) {
				if (value.length() > 4) {
					short[] arrCW = GraphicsUtil.splitToShorts(value, '|');
					if (!creature_hide) {
						BattleController.npcUnits[npc_index].halfWidth = (byte) arrCW[0];
						BattleController.npcUnits[npc_index].padding = (byte) arrCW[1];
						BattleController.npcUnits[npc_index].iconOffsetX = (byte) (BattleController.npcUnits[npc_index].halfWidth
								- BattleController.npcUnits[npc_index].iconOffsetX >> 1);
						BattleController.npcUnits[npc_index].iconOffsetY = (byte) arrCW[2];
					}
				}
			} else if (key.equals("NP")) {
				String fieldDress[] = GraphicsUtil.splitToStrings(value, '|');

				if (fieldDress[0].equals("s0")) {

				} else if (!creature_hide
						&& (BattleController.npcUnits[npc_index].animator == null)) {

					if (slotLookup.containsKey(fieldDress[0])) {

						BattleController.npcUnits[npc_index].animator = new TileMap();
						BattleController.npcUnits[npc_index].animator.copyFrom(
								findSlotAction(fieldDress[0]), null);

					} else {
						BattleController.npcUnits[npc_index].setAnimation(fieldDress[0],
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
				BattleController.npcUnits[npc_index].color = Integer.parseInt(value,
						16);

			} else if (key.equals("TS")) {
			} else if (key.equals("M")) {

				BattleController.npcUnits[npc_index].labels = null;
				if (value.length() > 2) {
					BattleController.npcUnits[npc_index].labels = GraphicsUtil.wrapText(value,
							88);
				}

			} else if (key.equals("s")) {
				BattleController.npcUnits[npc_index].dialogLines = null;
				BattleController.npcUnits[npc_index].textLines = null;
				BattleController.npcUnits[npc_index].missionFlags = null;

				if (value.length() > 3) {
					// triples of dialog line, text line and mission flag
					String[] sArray = GraphicsUtil.splitToStrings(value, '|');
					if (sArray != null) {
						if (sArray.length > 1) {
							int mLoop = (sArray.length / 3);
							BattleController.npcUnits[npc_index].dialogLines = new String[mLoop];
							BattleController.npcUnits[npc_index].textLines = new String[mLoop];
							BattleController.npcUnits[npc_index].missionFlags = new byte[mLoop];
							for (int xxx = 0; xxx < mLoop; xxx++) {
								BattleController.npcUnits[npc_index].dialogLines[xxx] = sArray[xxx
										* 3];
								BattleController.npcUnits[npc_index].textLines[xxx] = sArray[xxx
										* 3 + 1];
								BattleController.npcUnits[npc_index].missionFlags[xxx] = Byte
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
				BattleController.npcUnits[npc_index].animator.releaseImages();
				BattleController.npcUnits[npc_index].posX = BattleController.npcUnits[npc_index].posY = BattleController.npcUnits[npc_index].level = 0;
			} else if (key.equals("call")) {
				String[] switchCases = GraphicsUtil.splitToStrings(value, '&');
				for (int i4 = switchCases.length - 1; i4 >= 0; i4--) {
					BattleController.eventQueue.insertElementAt(
							GraphicsUtil.splitToStrings(switchCases[i4], '|'), 0);
				}
				BattleController.screenState = 18;
				BattleController.subState = 0;
			} else if (key.equals("H")) {
				if (!(Integer.parseInt(value) == 1)) {
					BattleController.npcUnits[npc_index].level = -1;
				}
			} else if (key.equals("ACT")) {
				BattleController.npcUnits[npc_index].animator.setLayer(Integer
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
				for (int i2 = 0; i2 < BattleController.creatureCount; i2++) {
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
				BattleController.monsters[npc_index].priority = (byte) (GraphicsUtil.smallFont
						.stringWidth(value) >> 1);
				if (BattleController.monsters[npc_index].caption == null) {
				}
				if (BattleController.sprites == null)
					BattleController.sprites = new Sprite[BattleController.creatureCount];
				continue;
			} else if (key.equals("HP")) {
				BattleController.monsters[npc_index].maxHp = BattleController.monsters[npc_index].frame = Integer
						.parseInt(value);
				if (BattleController.monsters[npc_index].frame > 0)
					number_reg = 1;

			} else if (key.equals("V")) {
				BattleController.monsters[npc_index].level = Byte.parseByte(value);

			} else if (key.equals("VR")) {
				BattleController.monsters[npc_index].defense = Short.parseShort(value);

			} else if (key.equals("AR")) {
				BattleController.monsters[npc_index].attackPower = Short.parseShort(value);

			} else if (key.equals("AH")) {
				BattleController.monsters[npc_index].level2 = Short.parseShort(value);

			} else if (key.equals("AP")) {
				BattleController.monsters[npc_index].dropChance = Short.parseShort(value);

			} else if (key.equals("J")) {
				BattleController.monsters[npc_index].stepSize = Byte.parseByte(value);

			} else if (key.equals("EX")) {
				int mc[] = GraphicsUtil.splitToInts(value, '|');
				BattleController.expCurrent = mc[0];
				BattleController.expRemain = mc[1];
				BattleController.progressWidth = (mc[0] * MainCanvas.screenWidth)
						/ (mc[0] + mc[1]);
			} else if (key.equals("C")) {
				BattleController.monsters[npc_index].color = Integer.parseInt(value, 16);

			} else if (key.equals("CW")) {
				if (value.length() > 4) {
					short[] arrCW = GraphicsUtil.splitToShorts(value, '|');
					BattleController.monsters[npc_index].bodySize = (byte) arrCW[0];
					BattleController.monsters[npc_index].hpBarOffset = (byte) arrCW[1];
					BattleController.monsters[npc_index].overlayOffsetY = (byte) (arrCW[2] + GraphicsUtil.fontSizeFlag);
				}
			} else if (key.equals("CA")) {
				BattleController.monsters[npc_index].passive = (Integer.parseInt(value) == 0);
			} else if (key.equals("FN")) {
				String sprite[] = GraphicsUtil.splitToStrings(value, '|');

				// sprites already loaded for another monster are shared via cacheIndex
				if (BattleController.monsters[npc_index].caption == null) {
					if (cacheIndex.containsKey(sprite[0]) == false) {
						BattleController.monsters[npc_index].setLabel(sprite[0],
								Integer.parseInt(sprite[1]));
						for (int i3 = 0; i3 < BattleController.creatureCount; i3++) {
							if (BattleController.sprites[i3] == null) {
								BattleController.sprites[i3] = new Sprite(
										BattleController.monsters[npc_index].caption);
								cacheIndex.put(sprite[0], new Integer(i3));
								break;
							}
						}
					} else {
						int id_monster = ((Integer) cacheIndex.get(sprite[0]))
								.intValue();
						BattleController.monsters[npc_index].caption = new Sprite(
								BattleController.sprites[id_monster]);
						BattleController.monsters[npc_index].caption.setAction((BattleController.sprites[id_monster]).getState());
					}
				} else if ((BattleController.monsters[npc_index].caption.getName() == null) || (sprite[0].endsWith(BattleController.monsters[npc_index].caption.getName()) == false)) {
					if (cacheIndex.containsKey(sprite[0]) == false) {
						BattleController.monsters[npc_index].setLabel(sprite[0],
								Integer.parseInt(sprite[1]));
						for (int i3 = 0; i3 < BattleController.creatureCount; i3++) {
							if (BattleController.sprites[i3] == null) {
								BattleController.sprites[i3] = new Sprite(
										BattleController.monsters[npc_index].caption);
								cacheIndex.put(sprite[0], new Integer(i3));
								break;
							}
						}
					} else {
						int id_monster = ((Integer) cacheIndex.get(sprite[0]))
								.intValue();
						BattleController.monsters[npc_index].caption = new Sprite(
								BattleController.sprites[id_monster]);
						BattleController.monsters[npc_index].caption.setAction((BattleController.sprites[id_monster]).getState());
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
		if (number_reg != 0) BattleController.resetSprite(npc_index);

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
			BattleController.returnToGame(true);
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
				if (playerName.equals(BattleController.getSelectedTargetId())) {
					BattleController.chargeLevel = (byte) ((((currentHP * 32) / 100) * 3) >> 1);
				}
			} else if (key.equals("AN")) {
				direction = Integer.parseInt(reader.getField(i));
			} else if (key.equals("DIE")) {
				boolean dead = (1 == 1);
			} else if (key.equals("PKM")) {
				for (int i2 = 0; i2 < BattleController.actorCount; i2++) {
					if (BattleController.actors[i2] != null
							&& playerName.equals(BattleController.actors[i2].skillName)) {
						if (reader.getField(i).equals("0")) {
							BattleController.actors[i2].seed &= 0xffff00;
						} else {
							BattleController.actors[i2].seed |= 0x12;
						}
					}
				}
			} else if (key.equals("ID")) {
				String[] arrID = GraphicsUtil.splitToStrings(reader.getField(i), '|');
				playerName = arrID[0];
				if (arrID.length > 1) {
					BattleController.selectTarget(playerName,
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

		if (playerName.equals(BattleController.player.skillName)) {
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
			if (BattleController.actors[v] != null
					&& BattleController.actors[v].skillName.equals(String.valueOf(playerId))) {

				if (BattleController.actors[v].packedPos == 0) {
					BattleController.actors[v].posX = posX;
					BattleController.actors[v].posY = posY;
				}
				if (posX != 0 && posY != 0) {
					BattleController.actors[v].packedPos = posX;
					BattleController.actors[v].packedPos |= posY << 15;
				}

				if (hpuser > 0 && hpuser <= 3) {
					BattleController.actors[v].frame = 1;
				} else if (hpuser != -1) {
					BattleController.actors[v].frame = (hpuser * 32) / 100;
				}

				BattleController.actors[v].scale = (maxhp * 32) / 100;
				if (String.valueOf(playerId).equals(
						BattleController.getSelectedTargetId()))
					BattleController.chargeLevel = (byte) ((hpuser * 32) / maxhp);
				if (pkFlag == 1) {
					BattleController.actors[v].seed |= 0x12;
				} else {
					BattleController.actors[v].seed &= 0xffff00;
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

		for (int i = 0; i < BattleController.creatureCount; i++) {
			if (BattleController.monsters[i] == null || newPK != BattleController.monsters[i].id) continue;
			BattleController.monsters[i].posX = newPX;
			BattleController.monsters[i].posY = newPY;
			BattleController.monsters[i].targetX = newCX;
			BattleController.monsters[i].targetY = newCY;
			BattleController.monsters[i].released = true;
			BattleController.monsters[i].state2 = 1;
			BattleController.monsters[i].frame = secPos;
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
					if (BattleController.actors[x2] == null
							|| (slot_ids == null || !BattleController.actors[x2].name.equals(slot_ids[m]))
							&& (slot_names == null || !BattleController.actors[x2].skillName.equals(slot_names[m]))) continue;
					BattleController.actorVisible[x2] = false;
					if (BattleController.actors[x2].name.equals(BattleController.targetName)) {
						BattleController.canInteract = false;
						if ((BattleController.cursorZ > 0) && (BattleController.cursorZ < BattleController.targetMarks.length)) {
							BattleController.targetMarks[BattleController.cursorZ] = 0;
							BattleController.cursorZ = -1;
						}
						BattleController.targetName = null;
						BattleController.player.targetIndex = -1;
						BattleController.targetLocked = false;
						BattleController.currentCombatant = null;
					}
					resetSlot(x2);
					if (BattleController.actors[x2].caption != null) {
						BattleController.actors[x2].caption.image = null;
						Sprite.setCached(String.valueOf(BattleController.actors[x2].roleId), false);
						BattleController.actors[x2].caption = null;
					}
					BattleController.actors[x2] = null;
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
				if ((BattleController.actors[m1] == null) || (!(BattleController.actors[m1].name.equals(slot_ids[m0])) && !(BattleController.actors[m1].skillName.equals(slot_names[m0])))) continue;
				if (slot_names != null) {
					BattleController.actors[m1].skillName = null;
					BattleController.actors[m1].skillName = slot_names[m0];
				}
				check_on_old[m0] = true;
				check_on_old2[m1] = true;
				BattleController.actors[m1].hasTarget = false;
				BattleController.actors[m1].label = null;
				if (slot_bt != null && slot_bt[m0] != null && (!slot_bt[m0].equals("0"))) {
					BattleController.actors[m1].hasTarget = true;
					BattleController.actors[m1].label = slot_bt[m0];
				}
				BattleController.actors[m1].level = (byte) level_slot[m0];
				BattleController.actors[m1].color = Integer.parseInt(slot_lvl[m0].trim(), 16);
				my_add++;
				BattleController.setActorAvatar(m1, slot_sprite[m0]);
				if (my_add > BattleController.actorCount) {
					BattleController.actors[m1].spriteReady = false;
				} else if (BattleController.actors[m1].caption == null) {
					BattleController.actors[m1].spriteReady = false;
				} else if (BattleController.actors[m1].caption.image == null) {
					BattleController.actors[m1].spriteReady = false;
				} else BattleController.actors[m1].spriteReady = true;
				break;
			}
		}

		if (my_add >= num_new) return;

		for (int found = 0; found < BattleController.actorCount && my_add < num_new; found++) {
			if (BattleController.actors[found] == null) {
				int num_slot = 0;
				for (int m3 = 0; m3 < num_new; m3++) {
					if (!check_on_old[m3]) {
						num_slot = m3;
						check_on_old[num_slot] = true;
						break;
					}
				}
				int lvl_icon = (Integer.parseInt(slot_sprite[num_slot]));
				BattleController.actors[found] = new Fighter(0, lvl_icon);
				BattleController.actors[found].name = slot_ids[num_slot];
				BattleController.actors[found].level = (byte) level_slot[num_slot];
				BattleController.actors[found].priority = (byte) ((GraphicsUtil.smallFont.stringWidth(slot_ids[num_slot]) - 11) >> 1);
				BattleController.actors[found].hasTarget = false;
				BattleController.actors[found].label = null;
				if (slot_bt != null && num_slot < slot_bt.length
						&& slot_bt[num_slot] != null && (!slot_bt[num_slot].equals("0"))) {
					BattleController.actors[found].hasTarget = true;
					BattleController.actors[found].label = slot_bt[num_slot];
				}
				BattleController.actors[found].skillName = slot_names[num_slot];
				if (BattleController.memberRoles != null) {
					for (int m4 = 0; m4 < BattleController.memberRoles.length; m4++) {
						if (BattleController.memberRoles[m4].equals(slot_names[num_slot])) {
							BattleController.actors[found].teamFlag = 1;
							break;
						}
					}
				}

				BattleController.actors[found].color = Integer.parseInt(slot_lvl[num_slot].trim(), 16);
				check_on_old2[found] = true;
				my_add++;
				if (my_add > BattleController.actorCount) {
					BattleController.actors[found].spriteReady = false;
				} else if (BattleController.actors[found].caption == null) {
					BattleController.actors[found].spriteReady = false;
				} else if (BattleController.actors[found].caption.image == null) {
					BattleController.actors[found].spriteReady = false;
				} else BattleController.actors[found].spriteReady = true;
				found = 0;
			}
		}

		// no free slots left: compact unused actors towards the front and reuse the last one
		while (my_add < num_new) {
			int found2;
			for (found2 = 0; found2 < BattleController.actorCount - 1 && my_add < num_new; found2++) {
				if (!check_on_old2[found2]) {
					BattleController.actorVisible[found2] = false;
					BattleController.actors[found2].name = null;
					BattleController.actors[found2].name = BattleController.actors[found2 + 1].name;
					BattleController.actors[found2].hasTarget = BattleController.actors[found2 + 1].hasTarget;
					BattleController.actors[found2].label = null;
					BattleController.actors[found2].label = BattleController.actors[found2 + 1].label;

					BattleController.actors[found2].priority = BattleController.actors[found2 + 1].priority;
					BattleController.actors[found2].color = BattleController.actors[found2 + 1].color;

					BattleController.actors[found2].skillName = null;
					BattleController.actors[found2].skillName = BattleController.actors[found2 + 1].skillName;
					BattleController.actors[found2].packedPos = BattleController.actors[found2 + 1].packedPos;

					BattleController.actors[found2].level = BattleController.actors[found2 + 1].level;
					BattleController.actors[found2].posX = BattleController.actors[found2 + 1].posX;
					BattleController.actors[found2].posY = BattleController.actors[found2 + 1].posY;
					BattleController.actors[found2].direction = BattleController.actors[found2 + 1].direction;
					BattleController.actors[found2].teamFlag = BattleController.actors[found2 + 1].teamFlag;
					BattleController.actors[found2].active = BattleController.actors[found2 + 1].active;
					BattleController.actors[found2].state3 = BattleController.actors[found2 + 1].state3;
					BattleController.actors[found2].caption = BattleController.actors[found2 + 1].caption;

					BattleController.actors[found2 + 1].active = false;
					BattleController.actors[found2 + 1].teamFlag = 0;
					BattleController.actors[found2 + 1].name = "";
					BattleController.actors[found2 + 1].state3 = 0;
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
			BattleController.actors[found2].name = null;
			BattleController.actors[found2].name = slot_ids[num_slot];

			BattleController.actors[found2].hasTarget = false;
			BattleController.actors[found2].label = null;
			if (slot_bt != null && slot_bt[num_slot] != null && (!slot_bt[num_slot].equals("0"))) {
				BattleController.actors[found2].hasTarget = true;
				BattleController.actors[found2].label = slot_bt[num_slot];
			}
			BattleController.actors[found2].level = (byte) level_slot[num_slot];

			resetSlot(found2);

			if (slot_names != null) {
				BattleController.actors[found2].skillName = slot_names[num_slot];
			}
			short arrPos[] = GraphicsUtil.splitToShorts(slot_sprite[num_slot], '|');

			handleSlotData(found2, arrPos);

			BattleController.actors[found2].color = Integer.parseInt(slot_lvl[num_slot], 16);
			BattleController.actors[found2].teamFlag = 0;
			check_on_old2[found2] = true;
			my_add++;
			if (my_add > BattleController.actorCount) {
				BattleController.actors[found2].spriteReady = false;
			} else if (BattleController.actors[found2].caption == null) {
				BattleController.actors[found2].spriteReady = false;
			} else if (BattleController.actors[found2].caption.image == null) {
				BattleController.actors[found2].spriteReady = false;
			} else
				BattleController.actors[found2].spriteReady = true;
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
				BattleController.heroStats = GraphicsUtil.splitToStrings(value, '|');
			}
			value = null;
		}
		MenuPanel.headerImage = GraphicsUtil.loadImage("/role_icon" + BattleController.heroStats[2] + ".png");
		if (BattleController.heroStats[2].equals("1") || BattleController.heroStats[2].equals("101")) {
			BattleController.heroStats[2] = "Thi\u1ebfu L\u00e2m";
		} else if (BattleController.heroStats[2].equals("201") || BattleController.heroStats[2].equals("301")) {
			BattleController.heroStats[2] = "v\u00f5 \u0111ang";
		} else if (BattleController.heroStats[2].equals("401") || BattleController.heroStats[2].equals("501")) {
			BattleController.heroStats[2] = "T\u1ea5t c\u1ea3 s\u1ef1 th\u1eadt";
		} else if (BattleController.heroStats[2].equals("1001") || BattleController.heroStats[2].equals("1101")) {
			BattleController.heroStats[2] = "minh gi\u00e1o";
		} else if (BattleController.heroStats[2].equals("1201") || BattleController.heroStats[2].equals("1301")) {
			BattleController.heroStats[2] = "White Lotus";
		} else if (BattleController.heroStats[2].equals("1401") || BattleController.heroStats[2].equals("1501")) {
			BattleController.heroStats[2] = "Happy";
		}
		MenuPanel.profileShown = true;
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
				MenuPanel.roleList.addElement(
						new RoleIcon(GraphicsUtil.splitToStrings(value, '|')));
			} else if (key.equals("A")) {

				titleBuffer.append(value).append('|');
			} else if (key.equals("T")) {
				MainCanvas.inputMode = Integer.parseInt(value);
			} else if (key.equals("RN")) {
				MenuPanel.roleCount = Integer.parseInt(value);
				chatMenu = new String[MenuPanel.roleCount];
			} else if (key.equals("P")) {
				if (posBuffer == null) posBuffer = new StringBuffer();
				posBuffer.append(value).append('|');
			} else if (key.equals("E")) {
				if (MenuPanel.roleList.size() > 0) {
					for (int z = 0; z < MenuPanel.roleList.size(); z++)
						chatMenu[z] = ((RoleIcon) MenuPanel.roleList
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
				BattleController.listLabels = GraphicsUtil
						.splitToStrings(nameBuffer.toString(), '|');

				BattleController.listKeys = GraphicsUtil.splitToStrings(idBuffer.toString(), '|');
				clearBuffers();
				BattleController.dialog.reset();
				if (MainCanvas.inputMode == 1) {
					MenuPanel.roleSprites = new Sprite[3];
					BattleController.dialog.setupMenu(9, null, null);
					BattleController.dialog.setLabels(BattleController.listLabels, BattleController.listKeys);
					NetworkThread.running = true;
					MainCanvas.setState((byte) 7);
					continue;
				}

				// three role slots, unused ones get the empty-role label
				BattleController.menuTitles = new String[3];

				if (chatMenu != null) {
					int leg = chatMenu.length;
					if (leg == 1) {
						BattleController.menuTitles[0] = chatMenu[0];
						BattleController.menuTitles[1] = "Vai tr\u00f2 h\u00f2a";
						BattleController.menuTitles[2] = "Vai tr\u00f2 h\u00f2a";

					} else if (leg == 2) {
						BattleController.menuTitles[0] = chatMenu[0];
						BattleController.menuTitles[1] = chatMenu[1];
						BattleController.menuTitles[2] = "Vai tr\u00f2 h\u00f2a";

					} else if (leg == 3) {
						BattleController.menuTitles = chatMenu;

					}
				} else {
					BattleController.menuTitles[0] = "Vai tr\u00f2 h\u00f2a";
					BattleController.menuTitles[1] = "Vai tr\u00f2 h\u00f2a";
					BattleController.menuTitles[2] = "Vai tr\u00f2 h\u00f2a";
				}
				MainCanvas.returnToMenu();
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
				test_map = Byte.parseByte(reader.getField(i));
			} else if (key.equals("S")) {
				switch (Byte.parseByte(reader.getField(i))) {
				case 1:
					BattleController.questCategories.put(img_id, "Ch\u00ednh");
					break;
				case 2:
					BattleController.questCategories.put(img_id, "Chung");
					break;
				case 3:
					BattleController.questCategories.put(img_id, "H\u1ed7 tr\u1ee3");
					break;
				case 4:
					BattleController.questCategories.put(img_id, "H\u1ec7 th\u1ed1ng");
					break;
				case 5:
					BattleController.questCategories.put(img_id, "\u0110\u0103\u0323c bi\u00ea\u0323t");
					break;
				case 6:
					BattleController.questCategories.put(img_id, "Boss");
					break;
				case 7:
					BattleController.questCategories.put(img_id, "PvP");
					break;
				case 8:
					BattleController.questCategories.put(img_id, "Tr\u1ee3 gi\u00fap");
					break;
				default:
					break;
				}
			} else if (key.equals("M")) {

				BattleController.questTexts.put(img_id, reader.getField(i));
				if (BattleController.screenState == 11
						&& BattleController.subState == 70) {
					BattleController.handleCommand(6, false);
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
						BattleController.startX = newX;
						BattleController.startY = newY;
						isD = true;

					} else {
						if (newX != 0 && newY != 0)
							BattleController.spawnPoints.put(reV[xc], new short[] { newX,
									newY });
					}
				}
				if (!isD) {
					BattleController.startX = 0;
					BattleController.startY = 0;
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
				BattleController.questTitles.put(img_id, key_id);
				if (BattleController.screenState == 11
						&& BattleController.subState == 70) {
					BattleController.handleCommand(6, true);
				}
			} else {
				BattleController.enemyIds.put(key_id, img_id);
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
			BattleController.questTexts.remove(img_id);
			BattleController.questTitles.remove(img_id);
			BattleController.questCategories.remove(img_id);
			if (BattleController.screenState == 11
					&& BattleController.subState == 70) {
				BattleController.refreshMenu();
			}

		} else {
			BattleController.enemyIds.remove(key_id);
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
				nameBuffer.append(value).append('&');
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

				BattleController.listLabels = null;
				BattleController.listKeys = null;
				BattleController.menuState = chatType;

				boolean shop_list = ((chatType == 2) || (chatType == 4)
						|| (chatType == 88) || (chatType == 5));
				boolean atr_list = ((chatType == 80) || (chatType == 81) || (chatType == 82));

				if ((chatType == 1) || (shop_list) || (atr_list)) {
					MenuPanel.itemCodes = null;
					String[] arrOS = GraphicsUtil.splitToStrings(nameBuffer
							.toString(), '&');
					int len = arrOS.length;
					if ((len > 0) && (nameBuffer.length() > 2)) {
						BattleController.listLabels = new String[len];
						BattleController.listKeys = new String[len];
						MenuPanel.itemCodes = new int[len];
						MenuPanel.itemTypes = GraphicsUtil.splitToStrings(itemBuffer
								.toString(), '&');
						short pos_item_code = 0;
						int arrQty;
						for (int m = 0; m < len; m++) {
							// id|item code|amount|label
							String[] fields = GraphicsUtil.splitToStrings(arrOS[m], '|');
							BattleController.listKeys[m] = fields[0];
							pos_item_code = Short.parseShort(fields[1]);
							arrQty = Integer.parseInt(fields[2]);
							if (atr_list) {
								MenuPanel.itemCodes[m] = pos_item_code;
								fields[3] = fields[3] + "Gi\u00e1:" + fields[2];
							} else
								MenuPanel.itemCodes[m] = pos_item_code
										| ((arrQty) << 16);
							if (fields[3].length() > 2)
								BattleController.listLabels[m] = fields[3];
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
							MenuPanel.equipNames[ppp] = null;
							MenuPanel.equipDescriptions[ppp] = null;
							MenuPanel.equipCodes[ppp] = 0;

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
							MenuPanel.equipNames[xTemp] = sc1[ppp];
							MenuPanel.equipDescriptions[xTemp] = sc2[ppp];
							MenuPanel.equipCodes[xTemp] = Integer.parseInt(sc3[ppp]);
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
					boolean dataK = BattleController.following;
					BattleController.clearCaches();
					if (nameBuffer.length() > 1) {
						BattleController.following = dataK;
						BattleController.memberNames = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						String my_ids = idBuffer.toString();
						BattleController.memberRoles = GraphicsUtil.splitToStrings(my_ids, '&');
						int length = BattleController.memberRoles.length;
						BattleController.memberClasses = new byte[length];
						BattleController.memberRooms = new short[length];
						String my_lvl = (levelBuffer.toString());
						if (my_lvl.length() > 0) {
							int[] pomLvl = GraphicsUtil.splitToInts(my_lvl.substring(0, my_lvl
									.length() - 1), '&');
							for (int k = 0; k < length; k++) {
								BattleController.memberClasses[k] = (byte) pomLvl[k];
							}
						}
						boolean ecH = false;
						for (int v0 = 0; v0 < length; v0++) {
							if (BattleController.memberNames[v0].indexOf("@+") != -1) {
								ecH = true;
								break;
							}
						}
						if (!ecH) BattleController.player.seed |= 0x1400;

						// read the map number that follows '/' in each member entry
						for (int v3 = 0; v3 < length; v3++) {
							int start_scan;
							if ((start_scan = BattleController.memberNames[v3]
									.indexOf('/')) != -1) {
								int end_scan = start_scan + 1;
								while (true) {
									char temp = BattleController.memberNames[v3]
											.charAt(end_scan);
									if (temp >= '0' && temp <= '9') {
										end_scan++;
										if (end_scan != BattleController.memberNames[v3].length()) {
											continue;
										}
									}
									if (end_scan > start_scan + 1) {
										BattleController.memberRooms[v3] = Short
												.parseShort(BattleController.memberNames[v3]
														.substring(start_scan + 1, end_scan));
									}
									break;
								}
							}

						}

						for (int v2 = 0; v2 < BattleController.actorCount; v2++) {
							if (BattleController.actors[v2] != null
									&& my_ids.indexOf(BattleController.actors[v2].skillName) != -1) {
								BattleController.actors[v2].teamFlag = 1;
							}
						}
					}

				} else if ((chatType < 16) || (chatType > 18)) {
					if (chatType == 6) {
						// online entries first, offline ones at the end
						String[] arrGN = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						String[] arrID = GraphicsUtil.splitToStrings(idBuffer.toString(), '&');
						BattleController.listLabels = null;
						BattleController.listKeys = null;
						BattleController.listLabels = new String[arrGN.length];
						BattleController.listKeys = new String[arrGN.length];
						int on_lst = 0;
						int of_lst = 0;
						for (int lstX = arrGN.length - 1; lstX >= 0; lstX--) {
							if (arrGN[lstX].endsWith("(Offline)")) {
								BattleController.listLabels[arrGN.length - 1 - of_lst] = arrGN[lstX];
								BattleController.listKeys[arrGN.length - 1 - of_lst] = arrID[lstX];
								of_lst++;
							} else {
								BattleController.listLabels[on_lst] = arrGN[lstX];
								BattleController.listKeys[on_lst] = arrID[lstX];
								on_lst++;
							}
						}
					} else {
						BattleController.listLabels = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						BattleController.listKeys = GraphicsUtil.splitToStrings(idBuffer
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
				&& BattleController.dialog.commandType == 8) {
			BattleController.saveMenuPosition();
			BattleController.showChatList(true);
		}
	}

	static void appendChatMessage(String sendLogin, String message, int type) {
		for( int i = 2; i < 10; i++ ) {
			if( message.startsWith( DialogForm.strings[ i ], 1) ) {
				message = "@" + ( i - 1 ) + message;
			}
		}
		if (BattleController.subState != 15 || BattleController.dialog.commandType != 8) {
			if(type>0)
			{
				wrappedLines = null;
				wrappedLines = GraphicsUtil.wrapText(message,
						MainCanvas.screenWidth);
				BattleController.indicatorState = (byte) (type+1);
			}
			else
			{
				pendingText.append( message ).append( " " );
				BattleController.hintPending = true;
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
		BattleController.showHint("B\u1ea1n c\u00f3 m\u1ed9t cu\u1ed1n s\u00e1ch m\u1edbi v\u01b0\u1ee3t qua!");
		MenuItem user = new MenuItem();
		user.setText(title);
		user.setIcon(tip);
		MenuPanel.mailQueue.add(user);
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
					BattleController.player.setLabel(Integer.parseInt(value, 16));
				}
			} else if (key.equals("ID")) {
				BattleController.player.name = value;
				BattleController.player.priority = (byte) ((GraphicsUtil.smallFont.stringWidth(value) - 11) >> 1);
				if (MainCanvas.isLoading) {
					MainCanvas.playerName = value;
				}
			} else if (key.equals("I")) {
				BattleController.intelligence = Integer.parseInt(value);
			} else if (key.equals("D")) {
				BattleController.agility = Integer.parseInt(value);
			} else if (key.equals("S")) {
				BattleController.strength = Integer.parseInt(value);
			} else if (key.equals("P")) {
				BattleController.statPoints = Integer.parseInt(value);
			} else if (key.equals("OB")) {
				BattleController.player.skillName = value;
				NetworkThread.pollServer();
				BattleController.clearVector(BattleController.player.effects);
			} else if (key.equals("PA")) {
				Fighter.tick = Integer.parseInt(value);
			} else if (key.equals("AD")) {
				Fighter.hitRange = Short.parseShort(value);
			} else if (key.equals("PD")) {
				Fighter.phase = Integer.parseInt(value);
			} else if (key.equals("MA")) {
				Fighter.timeCounter = Integer.parseInt(value);
			} else if (key.equals("MF")) {
				Fighter.score = Integer.parseInt(value);
			} else if (key.equals("JZ")) {
				BattleController.accuracy = Short.parseShort(value);
			} else if (key.equals("SF")) {
				BattleController.dodge = Short.parseShort(value);
			} else if (key.equals("CRI")) {
				BattleController.critical = Short.parseShort(value);
			} else if (key.equals("NQ")) {
				BattleController.energyBar = (short) (Integer.parseInt(value) * 20 / 100);
			} else if (key.equals("HP")) {
				BattleController.player.frame = Integer.parseInt(value);
				if (BattleController.player.frame > BattleController.player.scale) {
					BattleController.player.scale = BattleController.player.frame;
				}
				if (BattleController.screenState == 6) {
					BattleController.returnToGame(true);
					int respawnTime = MainCanvas.frameTime + 5000;
					if (BattleController.player.frame == BattleController.player.scale) {
						respawnTime += 5000;
					}
					for (int m = 0; m < BattleController.creatureCount; m++) {
						if (BattleController.monsters[m].passive) {
							BattleController.monsters[m].moveTimer = respawnTime;
						}
					}
				}
			} else if (key.equals("MHP")) {
				BattleController.player.scale = Integer.parseInt(value);
			} else if (key.equals("MP")) {
				Fighter.frame2 = Integer.parseInt(value);
				if (Fighter.frame2 > Fighter.maxHp) {
					Fighter.maxHp = Fighter.frame2;
				}
			} else if (key.equals("MMP")) {
				Fighter.maxHp = Integer.parseInt(value);
			} else if (key.equals("EX")) {
				int mc[] = GraphicsUtil.splitToInts(value, '|');
				BattleController.expCurrent = mc[0];
				BattleController.expRemain = mc[1];
				BattleController.progressWidth = (mc[0] * MainCanvas.screenWidth)
						/ (mc[0] + mc[1]);
			} else if (key.equals("LV")) {
				if (MainCanvas.screenState == 3 && Short.parseShort(value) > BattleController.playerLevel) {
					BattleController.playLevelUpSound();
				}
				BattleController.playerLevel = Short.parseShort(value);
			} else if (key.equals("RMB")) {
				BattleController.gold = Integer.parseInt(value);
			} else if (key.equals("JB")) {
				BattleController.silver = Integer.parseInt(value);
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
					BattleController.loadSkillBindings(GraphicsUtil.splitToStrings(value, '|'));
				}
			} else if (key.equals("CS")) {
				serverStatus = Integer.parseInt(value);
			} else if (key.equals("RS")) {
				BattleController.rankList = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("DW")) {
				// pairs of member id and hp percent
				String[] ss = GraphicsUtil.splitToStrings(value, '|');
				if (ss.length > 1 && BattleController.memberRoles != null) {
					if (BattleController.teammateHpPercent == null) {
						BattleController.teammateHpPercent = new byte[ss.length];
					}
					int length = BattleController.memberRoles.length;
					for (int k = ss.length - 1; k >= 0; k -= 2) {
						for (int l = 0; l < length; l++) {
							if (ss[k - 1].equals(BattleController.memberRoles[l])) {
								int hpBar = Integer.parseInt(ss[k]) * 48 / 100;
								BattleController.teammateHpPercent[l] = (byte) hpBar;
							}
						}
					}
				}
			} else if (key.equals("Err")) {
				NetworkThread.flushQueue(true);
				BattleController.resetWaiting();
				clearBuffers();
				if (value.equals("H\u1ee7y b\u1ecf vai tr\u00f2 c\u1ee7a th\u00e0nh c\u00f4ng")) {
					FenmeRio.showAlert(value, 6000);
					int selected = BattleController.dialog.getCursor(0);
					MenuPanel.roleList.removeElementAt(selected);
					MenuPanel.roleList.trimToSize();
					int filled = 0;
					for (int k = 0; k < 3; k++) {
						if (BattleController.menuTitles[k] != "Vai tr\u00f2 h\u00f2a") {
							filled++;
						}
					}
					// shift the remaining roles forward over the deleted one
					if (filled == 1) {
						BattleController.menuTitles[selected] = "Vai tr\u00f2 h\u00f2a";
					} else if (filled == 2) {
						if (selected == 0) {
							BattleController.menuTitles[0] = BattleController.menuTitles[1];
							BattleController.menuTitles[1] = "Vai tr\u00f2 h\u00f2a";
						} else {
							BattleController.menuTitles[selected] = "Vai tr\u00f2 h\u00f2a";
						}
					} else if (selected == 0) {
						BattleController.menuTitles[0] = BattleController.menuTitles[1];
						BattleController.menuTitles[1] = BattleController.menuTitles[2];
						BattleController.menuTitles[2] = "Vai tr\u00f2 h\u00f2a";
					} else if (selected == 1) {
						BattleController.menuTitles[1] = BattleController.menuTitles[2];
						BattleController.menuTitles[2] = "Vai tr\u00f2 h\u00f2a";
					} else {
						BattleController.menuTitles[selected] = "Vai tr\u00f2 h\u00f2a";
					}
					if (MenuPanel.roleSprites.length > selected && MenuPanel.roleSprites[selected] != null) {
						MenuPanel.roleSprites[selected] = null;
					}
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					MainCanvas.showCharacterMenu(0, BattleController.dialog.getCursor(0), BattleController.dialog.getCursor(1));
					MainCanvas.returnToMenu();
					GraphicsUtil.deleteUserStores();
					MainCanvas.playerName = "0";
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
					BattleController.player.state3 = 4;
				} else {
					BattleController.player.state3 = 1;
				}
			} else if (key.equals("HL")) {
				BattleController.player.mountId = (byte) Integer.parseInt(value);
			} else if (key.equals("DS")) {
				if (value.equals("1")) {
					BattleController.player.state3 = 5;
					BattleController.player.savedMountId = BattleController.player.mountId;
					BattleController.player.mountId = 0;
				} else if (BattleController.player.savedMountId != 0) {
					BattleController.player.state3 = 1;
					BattleController.player.mountId = BattleController.player.savedMountId;
					BattleController.player.savedMountId = 0;
				}
			} else if (key.equals("PKM")) {
				if (value.equals("1")) {
					BattleController.player.seed |= 0x12;
				} else {
					BattleController.player.seed &= 0xffff00;
				}
			} else if (key.equals("WX")) {
				BattleController.elementType = Byte.parseByte(value);
			}
		}
		BattleController.updateBarLayout();
		if (loginState == 1) {
			MainCanvas.clearResources();
			BattleController.returnToGame(true);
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
				BattleController.regionTable.put(entryKey, entry);
			} else if (key.equals("DS")) {
				String[] details = GraphicsUtil.splitToStrings(value, '*');
				BattleController.roomMap.put(BattleController.roomInfo[2], details);
				BattleController.currentRoomId = BattleController.roomInfo[2];
				BattleController.dialog.lines = details;
				BattleController.roomMembers = details;
				BattleController.dialog.commandType = 22;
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
				if (BattleController.player.skillName.equals(value)) {
					target = BattleController.player;
				} else {
					for (int k = 0; k < BattleController.actorCount; k++) {
						if (BattleController.actors[k] != null && BattleController.actors[k].skillName.equals(value)) {
							target = BattleController.actors[k];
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
							target.effectLevel1 = 0;
							break;
						}
						target.effectLevel1 = 3;
						target.effectTimer1 = remaining;
						break;
					case 2:
						if (remaining == 0) {
							target.effectLevel2 = 0;
							break;
						}
						target.effectLevel2 = 3;
						target.effectTimer2 = remaining;
						break;
					case 3:
						if (remaining == 0) {
							target.effectLevel3 = 0;
							break;
						}
						target.effectLevel3 = 3;
						target.effectTimer3 = remaining;
						break;
					case 4:
						if (remaining == 0) {
							target.effectLevel4 = 0;
							break;
						}
						target.effectLevel4 = 3;
						target.effectTimer4 = remaining;
						break;
					case 5:
						if (remaining == 0) {
							target.effectLevel5 = 0;
							break;
						}
						target.effectLevel5 = 3;
						target.effectTimer5 = remaining;
						break;
					case 6:
						if (remaining == 0) {
							target.effectLevel6 = 0;
							break;
						}
						target.effectLevel6 = 3;
						target.effectTimer6 = remaining;
						break;
					case 7:
						if (remaining == 0) {
							target.effectLevel7 = 0;
							break;
						}
						target.effectLevel7 = 3;
						target.effectTimer7 = remaining;
						break;
					case 8:
						if (remaining == 0) {
							target.effectLevel8 = 0;
							break;
						}
						target.effectLevel8 = 3;
						target.effectTimer8 = remaining;
						break;
					case 9:
						if (remaining == 0) {
							target.effectLevel9 = 0;
							break;
						}
						target.effectLevel9 = 3;
						target.effectTimer9 = remaining;
						break;
					case 10:
						if (remaining == 0) {
							target.effectLevel10 = 0;
							break;
						}
						target.effectLevel10 = 3;
						target.effectTimer10 = remaining;
						break;
					case 11:
						if (remaining == 0) {
							target.effectLevel11 = 0;
							break;
						}
						target.effectLevel11 = 3;
						target.effectTimer11 = remaining;
						break;
					case 12:
						if (remaining == 0) {
							target.effectLevel12 = 0;
							break;
						}
						target.effectLevel12 = 3;
						target.effectTimer12 = remaining;
						break;
					case 13:
						if (remaining == 0) {
							target.effectLevel13 = 0;
							break;
						}
						target.effectLevel13 = 3;
						target.effectTimer13 = remaining;
						break;
					case 14:
						if (remaining == 0) {
							target.effectLevel14 = 0;
							break;
						}
						target.effectLevel14 = 3;
						target.effectTimer14 = remaining;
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
					MenuPanel.helpMessages.add(message);
					if (BattleController.screenState != 23 && BattleController.screenState != 24) {
						BattleController.screenState = 23;
						BattleController.dialog.guidePanelY = 324;
						BattleController.dialog.setupMenu(51, null, new String[]{"Hu\u1ef7", "\u0110\u00f3ng l\u1ea1i"});
					}
				} else if (value.equals("0")) {
					MenuPanel.noticeMessages.add(message);
					if (BattleController.screenState != 23 && BattleController.screenState != 24) {
						BattleController.screenState = 24;
						BattleController.dialog.guidePanelY = 324;
						BattleController.dialog.setupMenu(52, null, null);
					}
				}
			}
		}
	}

	private static void handleBookAction() {
		int fieldCount = reader.fieldCount();

		RecordData player = null;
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
				for (cursor = BattleController.repairList.head; cursor != null; cursor = cursor.next) {
					player = (RecordData) cursor.value;
					if (player != null && player.url.equals(value)) {
						found = true;
						break;
					}
					playerPrev = cursor;
				}
				if (!found) {
					player = new RecordData();
					player.url = value;
					player.title = (String) BattleController.itemNames.get(value);
					Integer item = (Integer)BattleController.bagTables[0].get(value);
					if (item != null) {
						player.kind = (byte) ( ( (item).intValue() >> 12 ) & 0x0000000f );
						if (player.kind == 1) {
							player.kind = 3;
						}
						player.level = (short) ((item).intValue() & 0x00000fff);
					} else {
						for (int i2 = 0; i2 < 4; i2++) {
							if (value.equals(String
									.valueOf(BattleController.equippedIds[i2]))) {
								if (i2 == 2) {
									player.kind = 3;
								} else
									player.kind = 1;
								player.level = (short)(BattleController.equipCodes[i2] & 0x00000fff);
								break;
							}
						}
					}
				}
			} else if (key.equals("D")) {
				int[] pos = GraphicsUtil.splitToInts(value, '|');
				player.flag = (byte)(pos[0]);
				player.status = (byte)(pos[1]);
			} else if (key.equals("M")) {
				player.serial = Integer.parseInt(value);
				if (!found) {
					BattleController.repairList.add(player);
					BattleController.itemCache.put(player.url, player);
				}

				if (BattleController.screenState != 27) {
					BattleController.screenState = 27;
					BattleController.dialog.setupMenu(56, null,null);
				}
			} else if (key.equals("E") && player != null) {
				// unlink the entry from the list
				BattleController.itemCache.remove(player.url);
				if (playerPrev == null) {
					BattleController.repairList.discard();
				} else {
					playerPrev.next = cursor.next;
					if (cursor.next == null) {
						BattleController.repairList.tail = playerPrev;
					}
					BattleController.repairList.size--;
					cursor.value = null;
					cursor.next = null;
				}
			}
		}
	}

	private static void handleBookInfo() {
		int fieldCount = reader.fieldCount();
		MenuItem user = new MenuItem();
		boolean found = false;
		for (int i = 2; i < fieldCount; i++) {
			String key = reader.getField(i++);
			String value = reader.getField(i);
			if (key.equals("ID")) {
				user.caption = value;
				Node prev = MenuPanel.mailQueue.head;
				MenuItem mac = null;
				while (prev != null) {
					mac = (MenuItem) prev.value;
					if (mac.caption.equals(value)) {
						found = true;
						break;
					}
					prev = prev.next;
				}
				if (found) {
					user = mac;
				}
			} else if (key.equals("NA")) {
				user.hint = value;
			} else if (key.equals("TI")) {
				user.text = value;
			} else if (key.equals("MS")) {
				if (!value.equals("null"))
					user.icon = value;
			} else if (key.equals("FJ")) {
				if (value.equals("0")) {
					user.enabled = false;
				} else {
					// item id|name|icon|type|description|amount, or "coin" as id
					String[] pos = GraphicsUtil.splitToStrings(value, '|');
					user.enabled = true;
					user.slot = Integer.parseInt(pos[5]);
					if (pos[0].equals("coin")) {
						user.height = 0;
					} else {
						user.height = Integer.parseInt(pos[0]);
						BattleController.itemNames.put(pos[0], pos[1]);
						user.cost = Short.parseShort(pos[2]);
						user.level = Byte.parseByte(pos[3]);
						BattleController.descriptionTable.put(pos[0], pos[4]);
					}
				}
			} else if (key.equals("SF")) {
				user.width = Integer.parseInt(value);
				if (user.width > 0)
					user.focused = true;
			} else if (key.equals("FL")) {
				if (value.equals("1")) {
					user.selected = false;
				} else if (value.equals("2")) {
					user.selected = true;
				} else if (value.equals("3")) {
					user.visible = true;
				}
			} else if (key.equals("TM")) {
				user.sound = value;
			}
		}
		// The letter being read gets its text when the answer to "open" arrives.
		if (user == MenuPanel.currentMail && BattleController.dialog.commandType == 59) BattleController.dialog.updateDescription(14);
		if (user.caption != null && !found && !user.selected) {
			BattleController.showHint("B\u1ea1n c\u00f3 m\u1ed9t cu\u1ed1n s\u00e1ch m\u1edbi v\u01b0\u1ee3t qua!");
			MenuPanel.mailQueue.add(user);
			if (BattleController.dialog.commandType == 53) {
				if (MenuPanel.mailQueue.size > 0) {
					BattleController.dialog.setupMenu(53, null, new String[]{"New", "\u0110\u1ecdc", "Tr\u1ea3 l\u1eddi...", "X\u00f3a", "L\u00e0m m\u1edbi"});
				} else {
					BattleController.dialog.setupMenu(53, null, new String[]{"New", "L\u00e0m m\u1edbi"});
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
				BattleController.messageScroll = 0;
				BattleController.noticeVisible = true;
				BattleController.messageLines = null;
				BattleController.messageLines = GraphicsUtil.wrapText(value, 100);
				if (value.startsWith("PK chuy\u1ec3n \u0111\u1ed5i kh\u00f4ng b\u1eadt nhau")) {
					BattleController.targetLocked = false;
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
				if (MainCanvas.screenState != 3) {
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
					for (int m = BattleController.creatureCount - 1; m >= 0; m--) {
						BattleController.monsters[m].frame = BattleController.monsters[m].maxHp;
					}
				} else if (max_index == 1) {
					isReturnLobby = true;
				} else if (max_index == 3) {
					NetworkThread.running = true;
					NetworkThread.flushQueue(true);
					NetworkThread.closeStreams();
					if (BattleController.bagTables != null) {
						for (int x = 0; x < 2; x++) {
							BattleController.clearTable(BattleController.bagTables[x]);
						}
					}
					MainCanvas.sendLogin(10);
				} else if (max_index == 5) {
					MainCanvas.isLoading = false;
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
				if ((!(Integer.parseInt(Rp[1]) == 0)) && (!(BattleController.player.roleId == Integer.parseInt(Rp[1])))) {
					BattleController.player.roleId = Integer.parseInt(Rp[1]);
					BattleController.avatarChanged = true;
				}
			} else if (key.equals("Y")) {
				String[] arrXY = GraphicsUtil.splitToStrings(value, '|');
				BattleController.regionName = arrXY[0];
				BattleController.mapLimit = Short.parseShort(arrXY[1]);
				BattleController.mapBottom = Short.parseShort(arrXY[2]);
			} else if (key.equals("F")) {
				BattleController.clearTable(slotLookup);
				String[] fieldDress = GraphicsUtil.splitToStrings(value, '|');
				BattleController.mapReady = false;
				rmsOk = true;
				if (BattleController.mapName != null) {
					if (!value.equals(BattleController.mapName))
						BattleController.releaseMapRes();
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
					BattleController.startX = randPos[0];
					BattleController.startY = randPos[1];
				} else {
					BattleController.startX = 0;
					BattleController.startY = 0;
				}

				BattleController.lastActionTime = MainCanvas.frameTime;
				rect_mp = 1;
				if (MainCanvas.sceneId != 5) {
					MainCanvas.sceneId = 6;
				} else MainCanvas.sceneId = 8;
				NetworkThread.flushQueue(true);
				BattleController.subState = -100;

				if (BattleController.screenState != 2) {
					BattleController.screenState = 2;
					Thread.yield();
					Thread.sleep(400L);
				}
				NetworkThread.running = true;

			} else if (key.equals("RD")) {
				BattleController.mapReady = false;
				String[] tRH = GraphicsUtil.splitToStrings(value, ',');

				BattleController.targetNames = new String[tRH.length];
				BattleController.targetX = new short[tRH.length];
				BattleController.targetY = new short[tRH.length];
				BattleController.targetRoomIds = new short[tRH.length];
				String[] dta = null;
				for (int iA = 0; iA < tRH.length; iA++) {
					dta = GraphicsUtil.splitToStrings(tRH[iA], '|');
					BattleController.targetNames[iA] = dta[0];
					BattleController.targetX[iA] = Short.parseShort(dta[1]);

					BattleController.targetY[iA] = (short) (Short
							.parseShort(dta[2]) - 15);

					BattleController.targetRoomIds[iA] = Short.parseShort(dta[3]);

				}
				BattleController.mapReady = true;
			} else if (key.equals("SJ")) {
				BattleController.mapReady = false;
				BattleController.targetNames = GraphicsUtil.splitToStrings(value, '|');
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

						BattleController.sendCommand("clearrms", BattleController.player.skillName, "0", null,
								null, null, true);
						GraphicsUtil.resourceCache.clear();
						GraphicsUtil.deleteUserStores();

						return;
					}
				}
			} else if (key.equals("VI")) {
				MenuPanel.playerName = value;
			} else if (key.equals("NM")) {
				BattleController.npcCount = Byte.parseByte(value);
				if (BattleController.maxEntityCount < BattleController.npcCount) {
					BattleController.maxEntityCount = BattleController.npcCount;
				}
				BattleController.npcUnits = null;
				BattleController.npcUnits = new Unit[BattleController.npcCount];
				for (int m = 0; m < BattleController.npcCount; m++) {
					BattleController.npcUnits[m] = new Unit();
				}
			} else if (key.equals("MM")) {
				BattleController.creatureCount = Byte.parseByte(value);
				if (BattleController.maxEntityCount < BattleController.creatureCount) {
					BattleController.maxEntityCount = BattleController.creatureCount;
				}
				BattleController.monsters = null;
				// the monsters' sprite cache follows the map's monsters, as releaseLevel empties both
				BattleController.sprites = null;
				BattleController.clearTable(cacheIndex);
				BattleController.monsters = new Creature[BattleController.creatureCount];
				for (int m = 0; m < BattleController.creatureCount; m++) {
					BattleController.monsters[m] = new Creature();
				}

			} else if (key.equals("BM")) {

				BattleController.bagCapacity = Byte.parseByte(value);
				if (BattleController.maxEntityCount < BattleController.bagCapacity) {
					BattleController.maxEntityCount = BattleController.bagCapacity;
				}

			} else if (key.equals("MSC")) {
				if (value.equals("0")) {
					SoundPlayer.cachedKey = null;
					BattleController.musicChanged = true;
				} else {
					if (("msc" + value).equals(SoundPlayer.cachedKey) == false) {
						SoundPlayer.cachedKey = "msc" + value;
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
				BattleController.player.frame = Integer.parseInt(value);
				if (BattleController.player.frame > BattleController.player.scale) {
					BattleController.player.scale = BattleController.player.frame;
				}
				if (BattleController.screenState == 6) {
					BattleController.returnToGame(true);
				}

			}
		}

		if( nameBuffer.length() > 0 ) {
			nameBuffer.deleteCharAt( 0 );
			BattleController.buffIds = GraphicsUtil.splitToInts( nameBuffer.toString(), '|');
			nameBuffer.setLength( 0 );
		}

		if (!(NetworkThread.headerParsed) && rect_mp == 1) {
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
			BattleController.pendingMessageCount = 0;
			BattleController.messagesShowing = false;
			BattleController.hasChoices = false;
			if (BattleController.screenState == 7) BattleController.returnToGame(true);
			playerNames.setLength( 0 );
			mapNames.setLength( 0 );

			idBuffer.setLength( 0 );
			if( BattleController.messageTitles != null ) {
				BattleController.choiceLabels = null;
				BattleController.choiceCommands = null;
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
					BattleController.pendingMessageCount++;
					BattleController.messagesShowing = true;
				}
			} else if( key.equals( "s" ) ) {
				BattleController.optionIndex = -1;
				BattleController.hasChoices = true;
				nameBuffer.append( value ).append( "|" );

			} else if( key.equals( "c" ) ) {
				idBuffer.append( value ).append( "|" );
				if( value.startsWith( "swap" ) ) {
					// the second word of a swap command is the target id
					int pos = value.indexOf( ' ' );
					int pos2 = value.indexOf( ' ', pos + 1 );
					BattleController.dialog.tradePartnerId = value.substring( pos + 1, pos2 );

					if( BattleController.dialog.tradePartnerId != null && BattleController.dialog.tradePartnerId != "" ) {
						for( int uv0 = 0; uv0 < BattleController.actorCount; uv0++ ) {
							if( BattleController.actors[ uv0 ] != null && BattleController.actors[ uv0 ].skillName.equals( BattleController.dialog.tradePartnerId ) ) {
								BattleController.dialog.tradePartnerName = BattleController.actors[ uv0 ].name;
								break;
							}
						}
					}
				}
			} else if (key.equals("MT")) {
				isMT = true;
			} else if (key.equals( "E" ) ) {
				if( isMT ) {
					MenuPanel.hideSpeaker =  true;
				}
				else MenuPanel.hideSpeaker = false;
				needsReset = true;
				if( BattleController.messagesShowing ) {
					if( playerNames.length() > 0 ) playerNames = playerNames.deleteCharAt( playerNames.length() - 1 );
					mapNames = mapNames.deleteCharAt( mapNames.length() - 1 );
					BattleController.messageTitles = null;
					BattleController.messageQueue = null;
					if( !isMT && playerNames.length() > 0 ) {
						BattleController.messageTitles = GraphicsUtil.splitToStrings( playerNames.toString(), '|');
					}
					BattleController.messageQueue = GraphicsUtil.splitToStrings( mapNames.toString(), '|');
					playerNames = null;
					mapNames = null;
					BattleController.screenState =  7;
					BattleController.subState =  1;

				}
				if( BattleController.hasChoices ) {
					trimBuffers();
					BattleController.choiceLabels = null;
					BattleController.choiceCommands = null;
					BattleController.choiceLabels = GraphicsUtil.splitToStrings( nameBuffer.toString(), '|');
					BattleController.choiceCommands = GraphicsUtil.splitToStrings( idBuffer.toString(), '|');
					if( BattleController.pendingMessageCount == 0 ) {
						BattleController.messagesShowing = false;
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
					BattleController.showItemMenu(1);
					break;
				case 2:
				case 4:
				case 5:
					BattleController.screenState = 1;
					BattleController.tradeOpen = false;
					if (BattleController.dialog.ownTradeItems != null) {
						BattleController.dialog.ownTradeItems.clear();
					}
					if (BattleController.dialog.partnerTradeItems != null) {
						BattleController.dialog.partnerTradeItems.clear();
					}
					BattleController.dialog.tradePartnerId = null;
					BattleController.dialog.tradePartnerName = null;
					break;
				case 11:
					BattleController.clearMapSprites();
					break;
				default:
					break;
				}
			} else if (key.equals("LK")) {
				if (value.equals("0")) {
					BattleController.dialog.selfLocked = false;
				} else {
					BattleController.dialog.selfLocked = true;
				}
				BattleController.handleCommand(7, true);
			} else if (key.equals("N")) {
				if (value.equals("-1")) {
					BattleController.dialog.partnerLocked = false;
				} else {
					BattleController.dialog.partnerTradeItems.clear();
					BattleController.dialog.partnerLocked = true;

				}

				BattleController.handleCommand(7, true);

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
						RecordData slot = new RecordData();
						slot.url = ec[x];
						slot.title = key_name[x];
						slot.text = caption[x];
						slot.level = (short) number_slot[x];
						slot.kind = (byte) level_slot[x];
						slot.count = (short) number[x];
						BattleController.dialog.partnerTradeItems.add(slot);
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
				return BattleController.npcUnits[p2].animator;
			}
		}
		return null;
	}

	private static void registerSlot(String key, int slot, int type) {
		slotLookup.put(key, new Short((short) (slot | (type << 3))));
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
					return;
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

		for (i = 0; i < BattleController.creatureCount; i++) {
			if (BattleController.monsters[i] == null || newPK != BattleController.monsters[i].id) continue;
			BattleController.monsters[i].targetX = newPX;
			BattleController.monsters[i].targetY = newPY;
			BattleController.monsters[i].released = true;
			BattleController.monsters[i].state2 = 1;
			BattleController.monsters[i].frame = secPos;
			break;
		}
	}

}
