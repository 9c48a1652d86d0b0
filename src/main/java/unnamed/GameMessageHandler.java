/*
 * Decodes server messages for a game client and applies them to shared static state, mostly in
 * BattleController, MenuPanel and MainCanvas. Text commands arrive through the shared TokenReader.
 * Field 1 holds a numeric code that handleCommand dispatches on, and the fields from index 2
 * onward are read in order as key/value pairs by one handler per code. Several handlers share the
 * static StringBuffers here to gather list, menu and dialog entries across messages until an "E"
 * key closes the batch. Binary update streams take a separate path through parsePacketStream,
 * which cuts fixed-size records and hands each one to a byte-level parser for players, monsters,
 * party data or the map grid.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import fenmeRio.FenmeRio;

public class GameMessageHandler {

	/**
	 * Maps an NPC animation name to a packed Short built by registerSlot, so NPCs that use the
	 * same animation copy an animator that is already loaded. handleGameData empties it when a new
	 * map arrives with key "F".
	 */
	static Hashtable slotLookup = new Hashtable(16);
	/**
	 * Maps a monster sprite name to its index in BattleController.sprites, which holds the
	 * template that later monsters with the same sprite copy. It is cleared together with that
	 * array when key "MM" resets the monster list.
	 */
	static Hashtable cacheIndex = new Hashtable(16);
	/**
	 * Kind of list being collected by handleListData. Key "T" sets it, and it is copied into
	 * BattleController.menuState when the list closes with "E".
	 */
	static byte listType;
	/**
	 * Compared with the sequence number found in a wait reply (code 65); a match ends the waiting
	 * state.
	 */
	static byte waitSequence;
	/**
	 * Accumulates names across several messages. handleListData joins them with '&', while
	 * handleMenuData and handleMessageBatch join them with '|'. handleGameData reuses it for buff
	 * ids after clearing it. clearBuffers or trimBuffers finish each use.
	 */
	private static StringBuffer nameBuffer = new StringBuffer();
	private static StringBuffer levelBuffer = new StringBuffer();
	/**
	 * Runs parallel to nameBuffer and holds the id or command that pairs with each collected name,
	 * in the same order.
	 */
	private static StringBuffer idBuffer = new StringBuffer();
	/**
	 * Gathers menu title text joined with '|' in handleMenuData and list titles joined with '&' in
	 * handleListData. clearBuffers leaves it alone, so both handlers clear it themselves.
	 */
	private static StringBuffer titleBuffer = new StringBuffer();
	private static StringBuffer itemBuffer = new StringBuffer();
	private static StringBuffer priceBuffer = new StringBuffer();
	/**
	 * Integers parsed from the "P" values of a menu batch. lineModeBuffer exists only while a
	 * batch is being gathered and is dropped once these are parsed.
	 */
	static int[] lineModes;
	private static StringBuffer lineModeBuffer;
	static int channelFlags;

	/**
	 * Chat history for five channels of 20 lines each; chatSenders holds the sender for the same
	 * cell. appendChatMessage keeps each row filled from the front, with the newest line last.
	 */
	static String[][] chatMessages = new String[5][20];
	static String[][] chatSenders = new String[5][20];
	/**
	 * Channel whose history is on screen; only messages for this channel trigger a chat list
	 * refresh.
	 */
	static byte chatChannel = 0;

	/**
	 * Channel-0 messages that arrive while the chat list is closed, each followed by a space,
	 * waiting to be shown as a hint.
	 */
	static StringBuffer pendingText = new StringBuffer();
	static String[] wrappedLines;

	/**
	 * Tokenized form of the current text command, read by every handler. Field 1 is the command
	 * code, and pairs of key and value follow from field 2.
	 */
	static TokenReader reader = new TokenReader();
	/**
	 * speakerBuffer and messageBuffer gather the speaker names and lines of a dialog batch. Both
	 * are set to null once the batch is shown and are created again on the next call.
	 * messageBuffer is also borrowed by handleQuestReward.
	 */
	private static StringBuffer speakerBuffer;
	private static StringBuffer messageBuffer;

	/**
	 * Set when a dialog batch closes, so the next handleMessageBatch call first clears the
	 * previous dialog state before adding new lines.
	 */
	static boolean needsReset;

	/**
	 * Item id and packed code of the equipment replaced by the last equip. The matching unequip
	 * message uses them to put the old item back into the bag with its icon code.
	 */
	private static short swapId;
	private static short swapData;

	/**
	 * Up to three roster ids collected from map placements and room packets. Each is stored in
	 * arrival order in the first zero slot, and the array is discarded once used or when an
	 * auto-join arrives.
	 */
	private static int[] rosterIds = null;

	/**
	 * Cleared when a resource record named in a "G" key is missing from the local store; every map
	 * change with key "F" sets it back to true.
	 */
	protected static boolean rmsOk = true;

	/**
	 * Dispatches the current command by the integer in field 1; unknown codes are ignored. Any
	 * exception, including a non-numeric code, lands in the catch below. That catch reports the
	 * code and the error and clears the shared list buffers, so a half-gathered list does not leak
	 * into the next batch.
	 */
	static void handleCommand() {
		try {
			switch (Integer.parseInt(reader.getField(1))) {
			case 14:
				handleItemUpdate();
				break;

			case 16:
				handleSkillData();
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
				// Map placements are dropped while screenState is 2, the state handleGameData sets
				// while a new map loads.
				if (BattleController.screenState != 2) handleMapPlacement();
				break;

			case 37:
				handleGameData();
				break;

			case 40:
				handleListData();
				break;

			case 41:
				handleNpcUpdate();
				break;

			case 43:
				handleQuestOrEnemy();
				break;

			case 59:
				handleTradeUpdate();
				break;

			case 60:
				// Echoes the player's own id and position back to the server as an "mv" command.
				BattleController.sendCommand("mv",
						BattleController.player.playerId,
						String.valueOf(BattleController.player.posX),
						String.valueOf(BattleController.player.posY), null, null,
						false);
				break;

			case 62:
				if (BattleController.screenState == 2) break;
				// actorsLocked works as a hand-off flag with whatever else uses the actor array.
				// This code waits until the flag turns true, takes it by setting it false,
				// rebuilds the actors, then sets it true again. The inner try keeps an exception
				// in handlePlayerList from leaving the flag false, which would make every later
				// code 62 message spin here.
				while (!BattleController.actorsLocked) {
					Thread.sleep(10L);
				}
				BattleController.actorsLocked = false;
				try {
					handlePlayerList();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				BattleController.actorsLocked = true;
				break;

			case 63:
				handleMenuData();
				break;

			case 65:
				handleWaitReply();
				break;

			case 66:
				removeQuestOrEnemy();
				break;

			case 69:
				handleSmsResult();
				break;

			case 77:
				handleUrlConfig();
				break;

			case 80:
				// Role info and the object reset read the same fields: handleRoleInfo uses "LS"
				// and resetObjects uses "O", so one message can carry both.
				handleRoleInfo();
				resetObjects();
				break;

			case 81:
				resetObjects();
				break;

			case 82:
				handleQuestReward();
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
				handleRepairList();
				break;

			case 89:
				handleMailInfo();
				break;

			case 100:
				// Code 100 carries no fields and resets the game state with mode 0.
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

	/**
	 * Fills the quest reward panel from key/value pairs processed in arrival order. "E" opens the
	 * panel, so it has to come after the other keys. Experience and silver start at 0, so a reward
	 * without "J" or "G" shows none. Key "M" sets the task title and then drops messageBuffer;
	 * handleMessageBatch and this method create it again when they find it null.
	 */
	private static void handleQuestReward() {
		int fieldCount = reader.fieldCount();
		String key, value;
		BattleController.rewardExp = 0;
		BattleController.rewardSilver = 0;

		if (messageBuffer == null) {
			messageBuffer = new StringBuffer();
		}

		messageBuffer.setLength(0);
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("M")) {
				messageBuffer.append(value);
				BattleController.taskTitle = messageBuffer.toString();
				messageBuffer.delete(0, messageBuffer.length());
				messageBuffer = null;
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
				int[] items = GraphicsUtil.splitToInts(value, '|');

				int size = items.length;

				BattleController.rewardItemIcons = new short[size];
				BattleController.rewardItemKinds = new byte[size];
				BattleController.rewardItemCounts = new byte[size];

				// Example: the value 0x00120305 gives icon 0x12 = 18, kind 3 and count 5. The byte
				// casts mean that kinds and counts above 127 read back as negative numbers.
				for (int i2 = 0; i2 < size; i2++) {
					BattleController.rewardItemIcons[i2] = (short) ((items[i2] >> 16) & 0xffff);
					BattleController.rewardItemKinds[i2] = (byte) ((items[i2] >> 8) & 0xff);
					BattleController.rewardItemCounts[i2] = (byte) (items[i2] & 0xff);
				}

			} else if (key.equals("S")) {
				BattleController.rewardItemDescriptions = GraphicsUtil.splitToStrings(
						value, '|');

			} else if (key.equals("T")) {
				// The menu state is stored as given; "E" later refreshes the menu using it.
				BattleController.menuState = Byte.parseByte(value);

			} else if (key.equals("E")) {
				BattleController.refreshMenu();
				BattleController.screenState = 19;
				BattleController.resetWaiting();
			}
		}
	}

	/**
	 * For each "O" value, frees the monster slot with that id. Setting the id to 0 lets
	 * handleMonsterUpdate reuse the slot for the next new monster. When the monster's state is 1,
	 * the player's targeting, the interaction flag, the cursor and the current combatant are
	 * cleared too, and the state becomes -1. The value is parsed again for every slot.
	 */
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
						BattleController.monsters[m].living = false;
						BattleController.monsters[m].shown = true;
						// moveTimer gets the current frame time. The sprite takes action 3 when it
						// has three or more actions, otherwise action 0.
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

	/**
	 * Stores one or more skills. Every skill's fields follow its "ID" key, which picks the array
	 * slot from the last two digits of the id: 1203 gives 1203 % 100 - 1 = 2. Fields that come
	 * before the first "ID" write to slot 0. Each key writes into a parallel array in
	 * BattleController at that slot, so an id ending in 00 gives index -1 and throws.
	 */
	private static void handleSkillData() {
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
				// skillFlags packs several values. Bit 0 comes from "A", bit 1 from "KX", the bits
				// from 2 upward from the second "P" value, and the bits from 9 upward from the
				// first. With "P" = 5|10, the low two bits are kept and 5<<9 = 2560 and 10<<2 = 40
				// are added.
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
				// The mask clears bit 1 before the lowest bit of the new value is placed there;
				// "A" below does the same for bit 0.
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
				// The skill description is built as soon as "AP" arrives, so it sees only fields
				// that came earlier in the message.
				BattleController.skillUpgradeCosts[key_index] = Byte.parseByte(value);
				BattleController.buildSkillDescription(key_index);
			} else if (key.equals("ST")) {
				BattleController.skillType[key_index] = Byte.parseByte(value);
			} else if (key.equals("AT")) {
				BattleController.skillAttackKind[key_index] = Byte
						.parseByte(value);
			} else if (key.equals("CT")) {
				// Covers the nine shortcut slots. Each slot whose column 2 is 0 and whose column 1
				// is this skill gets column 3 = frameTime - cooldown + value. With frameTime
				// 100000, "T1" 5000 and value 2000, that gives 97000. "T1" must come before "CT"
				// for the current cooldown to be used.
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


	/**
	 * Sends an SMS only when "O" names this player and both "D" and "S" are present. Key order
	 * does not matter, because the work happens after the loop. The outcome, success or failure,
	 * is posted to chat channel 0 under the sender "-2".
	 */
	private static void handleSmsResult() {
		String sms_port = null, sms_des = null;
		boolean sms_result = false;
		int fieldCount = reader.fieldCount();

		for (int i = 2; i < fieldCount; i++) {
			String key = reader.getField(i++);
			if (key.equals("O"))
			{
				sms_result = BattleController.player.playerId.equals(reader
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

	/**
	 * Applies an item change whose kind comes from "E" and is handled after every field is read.
	 * Kind 1 adds an item, 2 removes it, 3 updates its description, 4 moves it between bag and
	 * equipment, and 5 stores it in full. Bag entries are Integers with the count in the upper 16
	 * bits and the icon code in the lower 16: count 3 with icon 0x2123 is 0x00032123.
	 */
	private static void handleItemUpdate() {
		int fieldCount = reader.fieldCount();
		byte msg_type = 0;

		String itemKey = null;
		String item_data = null;
		int iconCode = 0;
		short qty = 0;

		byte itemTypeMode = 0;
		byte itemTypeZero = -1;
		byte itemTypeInBin = -1;
		int cooldownMs = 0;

		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);

			if (key.equals("N")) {
				qty = Short.parseShort(value);
			} else if (key.equals("O")) {
				itemKey = value;
			} else if (key.equals("P")) {
				iconCode = Short.parseShort(value);
			} else if (key.equals("M")) {
				item_data = value;
			} else if (key.equals("T")) {
				// "T" chooses the container. 16 becomes 0, which selects bagTables[0]; 12 becomes
				// 1, the equipment slots; 17 becomes 2, which selects bagTables[2]. Other values
				// pass through unchanged.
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
				// "T0" gives the item's former container and is mapped the same way, except that
				// 17 is not translated.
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
				// "IT" rewrites the top four bits of the code set by "P": "P" = 0x0123 followed by
				// "IT" = 2 gives 0x2123. A later "P" would overwrite these mode bits again.
				iconCode = (iconCode & 0x0fff) | ((itemTypeMode & 0x0f) << 12);
			} else if (key.equals("CD")) {
				// Appending three zeros turns seconds into milliseconds, so "15" becomes 15000
				// without a multiplication.
				value = value + "000";
				cooldownMs = Integer.parseInt(value);
			} else if (key.equals("E")) {
				msg_type = Byte.parseByte(value);
			}
		}
		switch (msg_type)
		{
		case 1:
		{
			// Added items go to bagTables[2] only for container 2; every other container lands in
			// bagTables[0]. item_data must hold a space. The text before it is the name and the
			// rest is the description; without a space, indexOf gives -1 and substring throws.
			BattleController.bagTables[itemTypeInBin == 2 ? 2 : 0].put(itemKey, new Integer(
					((qty & 0xffff) << 16) | (iconCode & 0xffff)));
			int pos1 = item_data.indexOf(' ');
			String prefix = item_data.substring(0, pos1);
			BattleController.itemNames.put(itemKey, prefix);
			if (cooldownMs > 0) {
				BattleController.cooldownTable.put(itemKey,
						String.valueOf(cooldownMs));
			}
			String item_code = null;
			// If a list row starts with this item's name, the row's text after its second space
			// goes in front of the description with a separator character. For example, a row
			// "Sword 12 fine blade" contributes "fine blade".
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
			BattleController.descriptionTable.put(itemKey, description);
			// the pack's tab (menu 18) shows the pack, every other view the bag
			if (BattleController.menuState == 18) {
				if (itemTypeInBin == 2) BattleController.loadMenuItems(2);
			} else
			BattleController.loadShopItems(0);
			break;
		}

		case 2: {
			// Only containers 0 and 2 are removed. Removal also drops shortcut bindings, which
			// needs itemKey to be numeric for clearBindingsFor.
			if (itemTypeInBin == 0 || itemTypeInBin == 2) {
				BattleController.itemNames.remove(itemKey);
				BattleController.descriptionTable.remove(itemKey);
				BattleController.bagTables[itemTypeInBin].remove(itemKey);
				BattleController.cooldownTable.remove(itemKey);
				if (BattleController.menuState == 18) {
					if (itemTypeInBin == 2) BattleController.loadMenuItems(2);
				} else
				BattleController.loadShopItems(0);
				BattleController.clearBindingsFor(Integer.parseInt(itemKey));
			}
		}
			break;

		case 3: {
			switch (itemTypeInBin) {
			case 0:
			{
				// Modes 1 and 2 change only the description, while modes 0 and 3 also rewrite the
				// count and icon. An item not yet in bagTables[0] parks its text in pendingTexts
				// and refreshes dialog view 8 instead of view 0.
				if (itemTypeMode == 1 || itemTypeMode == 2) {
					if (BattleController.bagTables[0].containsKey(itemKey)) {
						int pos = item_data.indexOf(' ');
						BattleController.descriptionTable.put(itemKey,
								item_data.substring(pos + 1));
						BattleController.dialog.updateDescription(0);
					} else {
						int pos = item_data.indexOf(' ');
						BattleController.pendingTexts.put(itemKey,
								item_data.substring(pos + 1));
						BattleController.dialog.updateDescription(8);
					}
				} else if ((itemTypeMode == 0) || (itemTypeMode == 3)) {
					if (BattleController.bagTables[0].containsKey(itemKey)) {
						int pos = item_data.indexOf(' ');
						BattleController.descriptionTable.put(itemKey,
								item_data.substring(pos + 1));
						BattleController.dialog.updateDescription(0);
						BattleController.bagTables[0].put(
								itemKey,
								new Integer(((qty & 0xffff) << 16)
										| (iconCode & 0xffff)));
						BattleController.loadShopItems(0);
					} else
					{
						int pos = item_data.indexOf(' ');
						BattleController.pendingTexts.put(itemKey,
								item_data.substring(pos + 1));
						BattleController.dialog.updateDescription(8);
					}
				}
			}
				break;
			case 1:
			{
				int pos = item_data.indexOf(' ');
				BattleController.descriptionTable.put(itemKey,
						item_data.substring(pos + 1));
				BattleController.dialog.updateDescription(1);
			}
				break;
			default:
			}
		}
			break;

		case 4: {
			// Equipping uses qty as the equipment slot code: 1, 3, 4 and 6 map to slots 2, 0, 1
			// and 3, and other codes stop the update. The new item's code is the low 16 bits of
			// its bag entry, and the item leaves the bag. Any item already in the slot is
			// remembered in swapId and swapData for a later unequip message.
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

				short new_id = ((Integer) BattleController.bagTables[0].get(itemKey))
						.shortValue();
				if (BattleController.equippedIds[slot] != 0) {
					swapId = BattleController.equippedIds[slot];
					swapData = BattleController.equipCodes[slot];
				}
				BattleController.equipCodes[slot] = new_id;
				BattleController.equippedIds[slot] = Short.parseShort(itemKey);
				BattleController.bagTables[0].remove(itemKey);
				BattleController.loadShopItems(0);
			} else if (itemTypeInBin == 0 && itemTypeZero == 1) {
				if (Short.parseShort(itemKey) == swapId) {
					BattleController.bagTables[0].put(itemKey, new Integer(0x00010000 | swapData));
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
					if (id.equals(itemKey)) {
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
			// Kind 5 stores the whole "M" text as the name, with no split into name and
			// description. In bagTables[0], modes 1 and 2 force the count to 1, mode 3 also keeps
			// a cooldown, and other modes take the count from "N". Container 1 places the item
			// straight into its equipment slot.
			BattleController.itemNames.put(itemKey, item_data);
			switch (itemTypeInBin) {
			case 0:
			{
				if (itemTypeMode == 1 || itemTypeMode == 2) {
					BattleController.bagTables[0].put(itemKey, new Integer(
							0x00010000 | (iconCode & 0xffff)));
				} else if (itemTypeMode == 3) {
					BattleController.bagTables[0].put(
							itemKey,
							new Integer(((qty & 0xffff) << 16)
									| (iconCode & 0xffff)));
					if (cooldownMs > 0) {
						BattleController.cooldownTable.put(itemKey,
								String.valueOf(cooldownMs));
					}
				} else {
					BattleController.bagTables[0].put(
							itemKey,
							new Integer(((qty & 0xffff) << 16)
									| (iconCode & 0xffff)));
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

				BattleController.equipCodes[slot] = (short) (iconCode & 0xffff);
				BattleController.equippedIds[slot] = Short.parseShort(itemKey);
			}
				break;
			default:
			}
		}
			break;
		default:
		}
	}

	/**
	 * Updates one or more NPCs on the current map. An "RM" key naming another region abandons the
	 * rest of the message, though fields before it stay applied. Each "ID" or "I" picks the NPC
	 * slot that later keys write to, and keys before the first usable id are skipped.
	 */
	private static void handleNpcUpdate() {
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

				// The id may carry a flag after '|'. A flag of 1 hides the NPC, so its display
				// keys are ignored; a flag above 1 stores the id negated. The scan stops at the
				// first slot whose id matches in either sign or is 0.
				int[] npcSpriteId = GraphicsUtil.splitToInts(value, '|');
				int npcId = npcSpriteId[0];
				if (npcSpriteId.length > 1)
					creature_hide = (npcSpriteId[1] == 1);
				if (!creature_hide) {
					for (int i3 = 0; i3 < BattleController.npcCount; i3++) {
						if (BattleController.npcUnits[i3].id == npcId
								|| BattleController.npcUnits[i3].id == -npcId) {
							npc_index = i3;
							break;
						} else if (BattleController.npcUnits[i3].id == 0) {
							npc_index = i3;
							break;
						}
					}
					if (npc_index != -1) {
						if (npcSpriteId.length > 1) {
							if (npcSpriteId[1] > 1) {
								BattleController.npcUnits[npc_index].id = -npcId;
							} else {
								BattleController.npcUnits[npc_index].id = npcId;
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
					BattleController.npcUnits[npc_index].name = value;
					// nameOffsetX first holds the text width, reduced by charUnit when the name
					// contains '@'. A later "CW" turns it into a centring offset, so "N" must come
					// before "CW".
					BattleController.npcUnits[npc_index].nameOffsetX = (byte) GraphicsUtil.smallFont
							.stringWidth(value);
					if (value.indexOf('@') != -1)
						BattleController.npcUnits[npc_index].nameOffsetX -= GraphicsUtil.charUnit;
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
						BattleController.npcUnits[npc_index].width = (byte) arrCW[0];
						BattleController.npcUnits[npc_index].height = (byte) arrCW[1];
						// Shift binds looser than minus, so this is (width - textWidth) >> 1: a
						// 40-wide NPC with a 24-wide name gives 8.
						BattleController.npcUnits[npc_index].nameOffsetX = (byte) (BattleController.npcUnits[npc_index].width
								- BattleController.npcUnits[npc_index].nameOffsetX >> 1);
						BattleController.npcUnits[npc_index].nameOffsetY = (byte) arrCW[2];
					}
				}
			} else if (key.equals("NP")) {
				String fieldDress[] = GraphicsUtil.splitToStrings(value, '|');

				// "s0" means no animation, and only NPCs without an animator are touched. An
				// animation already loaded by another NPC is copied through slotLookup. Otherwise
				// a new one is loaded and registered under kind 2 with this NPC's index, so later
				// NPCs can share it.
				if (fieldDress[0].equals("s0")) {

				} else if (!creature_hide
						&& (BattleController.npcUnits[npc_index].animator == null)) {

					if (slotLookup.containsKey(fieldDress[0])) {

						BattleController.npcUnits[npc_index].animator = new TileAnimation();
						BattleController.npcUnits[npc_index].animator.copyFrom(
								findSharedAnimator(fieldDress[0]), null);

					} else {
						BattleController.npcUnits[npc_index].setAnimation(fieldDress[0],
								Integer.parseInt(fieldDress[1]));
						registerSlot(fieldDress[0], 2, npc_index);
					}
				}
				fieldDress = null;

			} else if (key.equals("AN")) {

			} else if (key.equals("HP")) {
				int hp = Integer.parseInt(reader.getField(i));
				if (((hp * 32) / 100) <= 0 && hp > 0) {
					int FatalError = 1;
				}
			} else if (key.equals("KP") || key.equals("CA")) {

			} else if (key.equals("C")) {
				// The colour is parsed as hexadecimal, so "ff0000" gives 16711680.
				BattleController.npcUnits[npc_index].color = Integer.parseInt(value,
						16);

			} else if (key.equals("TS")) {
			} else if (key.equals("M")) {

				BattleController.npcUnits[npc_index].labels = null;
				// Texts of two characters or fewer leave labels null; longer ones are wrapped to
				// width 88.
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
							// Pieces are taken in threes, and a trailing remainder is ignored, so
							// 7 pieces give 2 lines. The third piece of each triple must be a byte
							// number.
							int lineCount = (sArray.length / 3);
							BattleController.npcUnits[npc_index].dialogLines = new String[lineCount];
							BattleController.npcUnits[npc_index].textLines = new String[lineCount];
							BattleController.npcUnits[npc_index].missionFlags = new byte[lineCount];
							for (int line = 0; line < lineCount; line++) {
								BattleController.npcUnits[npc_index].dialogLines[line] = sArray[line
										* 3];
								BattleController.npcUnits[npc_index].textLines[line] = sArray[line
										* 3 + 1];
								BattleController.npcUnits[npc_index].missionFlags[line] = Byte
										.parseByte(sArray[line * 3 + 2]);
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
				short scriptFlag;
				boolean hasScript;
				// Each step uses five pieces: x, y, w, c and a script. The queue gets a short[]
				// holding the NPC index, the four numbers and a flag. When the script is longer
				// than two characters, the flag is 1 and the script string is queued right after
				// the array, so readers must take the next element after a flagged entry.
				for (int kX = 0; kX < len_pos; kX = kX + 5) {
					x = Short.parseShort(str[kX]);
					y = Short.parseShort(str[kX + 1]);
					w = Short.parseShort(str[kX + 2]);
					c_now = Short.parseShort(str[kX + 3]);
					scriptFlag = 0;
					hasScript = false;
					if (str[kX + 4].length() > 2) {
						hasScript = true;
						scriptFlag = 1;
					}
					BattleController.actionQueue
							.addElement(new short[] { (short) npc_index, x, y, w,
									c_now, scriptFlag });
					if (hasScript)
						BattleController.actionQueue.addElement(str[kX + 4]);
				}

				str = null;

			} else if (key.equals("DEL")) {
				BattleController.npcUnits[npc_index].animator.releaseImages();
				BattleController.npcUnits[npc_index].posX = BattleController.npcUnits[npc_index].posY = BattleController.npcUnits[npc_index].level = 0;
			} else if (key.equals("call")) {
				String[] switchCases = GraphicsUtil.splitToStrings(value, '&');
				// The '&'-separated groups are inserted at the front in reverse order, so they end
				// up ahead of older events and keep their original order.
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
				BattleController.npcUnits[npc_index].animator.setAction(Integer
						.parseInt(value));
			}

			value = null;
		}
	}

	/**
	 * Updates monsters field by field. "ID" selects the slot as for NPCs: the first slot with a
	 * matching id or with id 0. If no slot qualifies, monsterIndex keeps its last value, which is
	 * 0 at the start. When any "HP" in the message is positive, the sprite of the last selected
	 * monster is reset after the loop; an "RM" for another region returns before that.
	 */
	private static void handleMonsterUpdate() {

		int monsterIndex = 0;
		int hasHp = 0;
		int fieldCount = reader.fieldCount();
		String key, value;

		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("ID")) {
				int monsterId = Integer.parseInt(value);
				for (int i2 = 0; i2 < BattleController.creatureCount; i2++) {
					if (BattleController.monsters[i2].id == monsterId) {
						monsterIndex = i2;
						break;
					} else if (BattleController.monsters[i2].id == 0) {
						monsterIndex = i2;
						break;
					}
				}
				BattleController.monsters[monsterIndex].id = monsterId;

			} else if (key.equals("N")) {
				BattleController.monsters[monsterIndex].name = value;
				BattleController.monsters[monsterIndex].nameHalfWidth = (byte) (GraphicsUtil.smallFont
						.stringWidth(value) >> 1);
				if (BattleController.monsters[monsterIndex].sprite == null) {
				}
				if (BattleController.sprites == null)
					BattleController.sprites = new Sprite[BattleController.creatureCount];
				continue;
			} else if (key.equals("HP")) {
				// Each "HP" sets both current and maximum hp to the same value.
				BattleController.monsters[monsterIndex].maxHp = BattleController.monsters[monsterIndex].hp = Integer
						.parseInt(value);
				if (BattleController.monsters[monsterIndex].hp > 0)
					hasHp = 1;

			} else if (key.equals("V")) {
				BattleController.monsters[monsterIndex].level = Byte.parseByte(value);

			} else if (key.equals("VR")) {
				BattleController.monsters[monsterIndex].defense = Short.parseShort(value);

			} else if (key.equals("AR")) {
				BattleController.monsters[monsterIndex].attackPower = Short.parseShort(value);

			} else if (key.equals("AH")) {
				BattleController.monsters[monsterIndex].level2 = Short.parseShort(value);

			} else if (key.equals("AP")) {
				BattleController.monsters[monsterIndex].dropChance = Short.parseShort(value);

			} else if (key.equals("J")) {
				BattleController.monsters[monsterIndex].stepSize = Byte.parseByte(value);

			} else if (key.equals("EX")) {
				int mc[] = GraphicsUtil.splitToInts(value, '|');
				BattleController.expCurrent = mc[0];
				BattleController.expRemain = mc[1];
				// The experience bar width is current / (current + remaining) of the screen width:
				// 300 and 700 on a 240-wide screen give 72.
				BattleController.progressWidth = (mc[0] * MainCanvas.screenWidth)
						/ (mc[0] + mc[1]);
			} else if (key.equals("C")) {
				BattleController.monsters[monsterIndex].color = Integer.parseInt(value, 16);

			} else if (key.equals("CW")) {
				if (value.length() > 4) {
					short[] arrCW = GraphicsUtil.splitToShorts(value, '|');
					BattleController.monsters[monsterIndex].bodySize = (byte) arrCW[0];
					BattleController.monsters[monsterIndex].bodyHeight = (byte) arrCW[1];
					BattleController.monsters[monsterIndex].overlayOffsetY = (byte) (arrCW[2] + GraphicsUtil.smallFontHeight);
				}
			} else if (key.equals("CA")) {
				BattleController.monsters[monsterIndex].passive = (Integer.parseInt(value) == 0);
			} else if (key.equals("FN")) {
				String sprite[] = GraphicsUtil.splitToStrings(value, '|');

				// sprites already loaded for another monster are shared via cacheIndex
				if (BattleController.monsters[monsterIndex].sprite == null) {
					// The first monster with a given sprite name loads the sprite, copies it into
					// the first free entry of BattleController.sprites and records that index.
					// Later monsters copy the template and take over its current action. The
					// second branch applies the same rule to a monster that already has a sprite
					// whose name the new one does not end with.
					if (cacheIndex.containsKey(sprite[0]) == false) {
						BattleController.monsters[monsterIndex].setSprite(sprite[0],
								Integer.parseInt(sprite[1]));
						for (int i3 = 0; i3 < BattleController.creatureCount; i3++) {
							if (BattleController.sprites[i3] == null) {
								BattleController.sprites[i3] = new Sprite(
										BattleController.monsters[monsterIndex].sprite);
								cacheIndex.put(sprite[0], new Integer(i3));
								break;
							}
						}
					} else {
						int spriteIndex = ((Integer) cacheIndex.get(sprite[0]))
								.intValue();
						BattleController.monsters[monsterIndex].sprite = new Sprite(
								BattleController.sprites[spriteIndex]);
						BattleController.monsters[monsterIndex].sprite.setAction((BattleController.sprites[spriteIndex]).getAction());
					}
				} else if ((BattleController.monsters[monsterIndex].sprite.getName() == null) || (sprite[0].endsWith(BattleController.monsters[monsterIndex].sprite.getName()) == false)) {
					if (cacheIndex.containsKey(sprite[0]) == false) {
						BattleController.monsters[monsterIndex].setSprite(sprite[0],
								Integer.parseInt(sprite[1]));
						for (int i3 = 0; i3 < BattleController.creatureCount; i3++) {
							if (BattleController.sprites[i3] == null) {
								BattleController.sprites[i3] = new Sprite(
										BattleController.monsters[monsterIndex].sprite);
								cacheIndex.put(sprite[0], new Integer(i3));
								break;
							}
						}
					} else {
						int spriteIndex = ((Integer) cacheIndex.get(sprite[0]))
								.intValue();
						BattleController.monsters[monsterIndex].sprite = new Sprite(
								BattleController.sprites[spriteIndex]);
						BattleController.monsters[monsterIndex].sprite.setAction((BattleController.sprites[spriteIndex]).getAction());
					}
				}
			} else if (key.equals("MT")) {
				BattleController.monsters[monsterIndex].visible2 = Integer.parseInt(value) == 1;

			} else if (key.equals("XY")) {
				String arrXY[] = GraphicsUtil.splitToStrings(value, '|');
				BattleController.monsters[monsterIndex].posX = Integer.parseInt(arrXY[0]);
				BattleController.monsters[monsterIndex].targetX = Integer.parseInt(arrXY[0]);
				BattleController.monsters[monsterIndex].posY = Integer.parseInt(arrXY[1]);
				BattleController.monsters[monsterIndex].targetY = Integer.parseInt(arrXY[1]);
				// The new position becomes both current and target, with walkState 0, so the
				// monster is placed rather than sent walking.
				BattleController.monsters[monsterIndex].walkState = 0;
			} else if (key.equals("RM")) {
				if (!value.equals(BattleController.currentRegion)) {
					return;
				}
			}
			value = null;
		}
		if (hasHp != 0) BattleController.resetSprite(monsterIndex);

	}

	/**
	 * Removes the trailing separator left by the last append to the name, id and price buffers,
	 * and leaves empty buffers alone. The level, item and title buffers are not trimmed;
	 * handleListData strips the level buffer's separator itself.
	 */
	private static void trimBuffers() {
		int lengthName = nameBuffer.length();
		int lengthId = idBuffer.length();
		int lengthPrice = priceBuffer.length();

		if (lengthName > 0) nameBuffer.deleteCharAt(lengthName - 1);
		if (lengthId > 0) idBuffer.deleteCharAt(lengthId - 1);
		if (lengthPrice > 0) priceBuffer.deleteCharAt(lengthPrice - 1);
	}

	/**
	 * Clears the name, id, item and level buffers. The title and price buffers are cleared
	 * separately by the callers that use them.
	 */
	static void clearBuffers() {
		nameBuffer.setLength(0);
		idBuffer.setLength(0);
		itemBuffer.setLength(0);
		levelBuffer.setLength(0);
	}

	/**
	 * Reads its values by position from the end rather than by key. The last field, when it is 1,
	 * returns to the game. The third field from the end is a sequence number that ends the wait
	 * only when it equals waitSequence.
	 */
	private static void handleWaitReply() {
		int fieldCount = reader.fieldCount();
		int resume = Integer.parseInt(reader.getField(fieldCount - 1));
		int sequence = 0;
		if (resume == 1) {
			BattleController.returnToGame(true);
			BattleController.resetWaiting();
		}
		sequence = Integer.parseInt(reader.getField(fieldCount - 3));
		if (waitSequence == sequence) {
			BattleController.resetWaiting();
		}
	}

	private static void resetSlot(int key) {
	}

	/**
	 * Reads a placement of some player. Only the local player's own position is stored, packed
	 * into packedPos. Party ids collect into rosterIds, and an "E" together with "ID1" or "ID2"
	 * discards them. Other keys update the selected target's charge level, the PK flags of
	 * matching actors, or the selection itself.
	 */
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
					// Applies only when "O" or "ID" named the selected target earlier in the
					// message. With hp 50: 50*32/100 = 16, times 3 is 48, and shifting right once
					// gives 24.
					BattleController.chargeLevel = (byte) ((((currentHP * 32) / 100) * 3) >> 1);
				}
			} else if (key.equals("AN")) {
				direction = Integer.parseInt(reader.getField(i));
			} else if (key.equals("DIE")) {
				boolean dead = (1 == 1);
			} else if (key.equals("PKM")) {
				for (int i2 = 0; i2 < BattleController.actorCount; i2++) {
					if (BattleController.actors[i2] != null
							&& playerName.equals(BattleController.actors[i2].playerId)) {
						if (reader.getField(i).equals("0")) {
							// "0" keeps bits 8 to 23 and clears the low byte, including the 0x12
							// bits that any other value sets.
							BattleController.actors[i2].statusFlags &= 0xffff00;
						} else {
							BattleController.actors[i2].statusFlags |= 0x12;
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


		// Only the third number of "ID2" is kept and added to the first empty of the three roster
		// slots; when all three are full it is dropped.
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

		if (playerName.equals(BattleController.player.playerId)) {
			// x in the low 15 bits, y above
			BattleController.player.packedPos = posX;
			// Example: x 100 and y 200 give 100 + 200 * 32768 = 6553700. An x of 32768 or more
			// would spill into y's bits.
			BattleController.player.packedPos |= posY << 15;
			return;
		}

	}

	/**
	 * Applies a 15-byte big-endian player record: id, x and y as 2-byte shorts, hp and maximum hp
	 * as 4-byte ints, then a PK flag byte. Actors are found by comparing their playerId with the
	 * id written in decimal, and every matching actor is updated.
	 */
	protected static void parsePlayerStatus(byte[] temp) {
		short playerId = (short) ((temp[0] & 0xFF) << 8 | (temp[1] & 0xFF));
		short posX = (short) ((temp[2] & 0xFF) << 8 | (temp[3] & 0xFF));
		short posY = (short) ((temp[4] & 0xFF) << 8 | (temp[5] & 0xFF));
		int hp = (temp[6] & 0xFF) << 24 | (temp[7] & 0xFF) << 16
				| (temp[8] & 0xFF) << 8 | (temp[9] & 0xFF);
		int maxhp = (temp[10] & 0xFF) << 24 | (temp[11] & 0xFF) << 16
				| (temp[12] & 0xFF) << 8 | (temp[13] & 0xFF);
		byte pkFlag = temp[14];

		for (int v = 0; v < BattleController.actorCount; v++) {
			if (BattleController.actors[v] != null
					&& BattleController.actors[v].playerId.equals(String.valueOf(playerId))) {

				// An actor with packedPos 0 has no position yet, so it snaps to the new
				// coordinates. After that only the packed target changes, and a 0 in x or y leaves
				// it alone.
				if (BattleController.actors[v].packedPos == 0) {
					BattleController.actors[v].posX = posX;
					BattleController.actors[v].posY = posY;
				}
				if (posX != 0 && posY != 0) {
					BattleController.actors[v].packedPos = posX;
					BattleController.actors[v].packedPos |= posY << 15;
				}

				// Hp values are scaled by 32/100. Values from 1 to 3 would scale to 0, so they are
				// shown as 1 instead. A value of -1 leaves the hp as it was.
				if (hp > 0 && hp <= 3) {
					BattleController.actors[v].hp = 1;
				} else if (hp != -1) {
					BattleController.actors[v].hp = (hp * 32) / 100;
				}

				// chargeLevel for the selected player uses the raw values, hp * 32 / maxhp, so 500
				// of 1000 gives 16.
				BattleController.actors[v].maxHp = (maxhp * 32) / 100;
				if (String.valueOf(playerId).equals(
						BattleController.getSelectedTargetId()))
					BattleController.chargeLevel = (byte) ((hp * 32) / maxhp);
				if (pkFlag == 1) {
					BattleController.actors[v].statusFlags |= 0x12;
				} else {
					BattleController.actors[v].statusFlags &= 0xffff00;
				}
			}
		}
	}

	/**
	 * Applies a 14-byte big-endian monster record: id, current x and y and target x and y as
	 * 2-byte shorts, then a 4-byte hp. Only the first monster with that id is updated, and
	 * walkState 1 with targetChanged makes it head for the target.
	 */
	protected static void parseMonsterPosition(byte[] temp) {
		short monsterId = (short) ((temp[0] & 0xFF) << 8 | (temp[1] & 0xFF));
		short newPX = (short) ((temp[2] & 0xFF) << 8 | (temp[3] & 0xFF));
		short newPY = (short) ((temp[4] & 0xFF) << 8 | (temp[5] & 0xFF));
		short newCX = (short) ((temp[6] & 0xFF) << 8 | (temp[7] & 0xFF));
		short newCY = (short) ((temp[8] & 0xFF) << 8 | (temp[9] & 0xFF));
		int hp = (temp[10] & 0xFF) << 24 | (temp[11] & 0xFF) << 16
				| (temp[12] & 0xFF) << 8 | (temp[13] & 0xFF);

		for (int i = 0; i < BattleController.creatureCount; i++) {
			if (BattleController.monsters[i] == null || monsterId != BattleController.monsters[i].id) continue;
			BattleController.monsters[i].posX = newPX;
			BattleController.monsters[i].posY = newPY;
			BattleController.monsters[i].targetX = newCX;
			BattleController.monsters[i].targetY = newCY;
			BattleController.monsters[i].targetChanged = true;
			BattleController.monsters[i].walkState = 1;
			BattleController.monsters[i].hp = hp;
			break;
		}
	}

	/**
	 * Unpacks a 16-byte big-endian party record. Bytes 0-1, 2 and 3-4 form newRs; bytes 5-6, 7,
	 * 9-10 and 11-14 form newMem; bits 0, 1 and 2 of byte 15 are the active, plus and parry flags.
	 * Each packet adds newMem[2] to the first empty roster slot. Only a packet with the active bit
	 * passes everything to applyPacket and starts a new roster.
	 */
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

	/**
	 * Rebuilds the list of other players on the map from parallel arrays with one entry per
	 * player. Names come from "N" or "D", player ids from "O", labels from "BT", colours from
	 * "CR", avatars from "I" (split on ',') and levels from "LV". With "H" present, the listed
	 * players are removed instead. Otherwise existing actors are updated, new ones fill empty
	 * slots, and when the array is full, unused slots are compacted to make room. The arrays must
	 * line up by index.
	 */
	private static void handlePlayerList() {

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
			// An actor matches by display name or by player id. Its slot is emptied and, if it was
			// the target, all targeting state is cleared. Its sprite image is dropped and
			// adjustRef is called with false for its role id.
			for (int m = 0; m < slot_ids.length; m++) {
				for (int x2 = 0; x2 < BattleController.actorCount; x2++) {
					if (BattleController.actors[x2] == null
							|| (slot_ids == null || !BattleController.actors[x2].name.equals(slot_ids[m]))
							&& (slot_names == null || !BattleController.actors[x2].playerId.equals(slot_names[m]))) continue;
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
					if (BattleController.actors[x2].sprite != null) {
						BattleController.actors[x2].sprite.image = null;
						Sprite.adjustRef(String.valueOf(BattleController.actors[x2].roleId), false);
						BattleController.actors[x2].sprite = null;
					}
					BattleController.actors[x2] = null;
					break;
				}
			}
			return;
		}

		// drop cached avatar resources that no listed player uses any more
		Enumeration resourceKeys = GraphicsUtil.resourceCache.keys();
		String resourceKey = null;
		while (resourceKeys.hasMoreElements()) {
			resourceKey = (String) resourceKeys.nextElement();
			boolean inUse = false;
			// Only keys starting with "r" are checked. Such a key stays while it ends with any
			// listed avatar id, so "r12" is kept when "12" is listed. "I" must be present here,
			// because slot_sprite is read without a null check.
			if (resourceKey.startsWith("r")) {
				for (int m = 0; m < slot_sprite.length; m++) {
					if (resourceKey.endsWith(slot_sprite[m])) {
						inUse = true;
						break;
					}
				}
				if (!inUse) {
					GraphicsUtil.resourceCache.remove(resourceKey);
				}
			}
		}

		int newCount = slot_ids.length;
		boolean[] placed = new boolean[newCount];
		boolean[] slotTaken = new boolean[BattleController.actorCount];
		int added = 0;
		// In the first pass, each entry takes the actor already showing that name or player id,
		// and placed and slotTaken record which entries and slots are used. spriteReady is true
		// only when the actor has a sprite with an image.
		for (int m0 = 0; m0 < newCount; m0++) {
			for (int m1 = 0; m1 < BattleController.actorCount; m1++) {
				if ((BattleController.actors[m1] == null) || (!(BattleController.actors[m1].name.equals(slot_ids[m0])) && !(BattleController.actors[m1].playerId.equals(slot_names[m0])))) continue;
				if (slot_names != null) {
					BattleController.actors[m1].playerId = null;
					BattleController.actors[m1].playerId = slot_names[m0];
				}
				placed[m0] = true;
				slotTaken[m1] = true;
				BattleController.actors[m1].shown = false;
				BattleController.actors[m1].label = null;
				if (slot_bt != null && slot_bt[m0] != null && (!slot_bt[m0].equals("0"))) {
					BattleController.actors[m1].shown = true;
					BattleController.actors[m1].label = slot_bt[m0];
				}
				BattleController.actors[m1].level = (byte) level_slot[m0];
				BattleController.actors[m1].color = Integer.parseInt(slot_lvl[m0].trim(), 16);
				added++;
				BattleController.setActorAvatar(m1, slot_sprite[m0]);
				if (added > BattleController.actorCount) {
					BattleController.actors[m1].spriteReady = false;
				} else if (BattleController.actors[m1].sprite == null) {
					BattleController.actors[m1].spriteReady = false;
				} else if (BattleController.actors[m1].sprite.image == null) {
					BattleController.actors[m1].spriteReady = false;
				} else BattleController.actors[m1].spriteReady = true;
				break;
			}
		}

		if (added >= newCount) return;

		// In the second pass, each empty actor slot gets the first unplaced entry as a new Fighter
		// built from its avatar number. The team flag is set when its player id is in memberRoles.
		// Resetting found to 0 restarts the scan near the front after each fill.
		for (int found = 0; found < BattleController.actorCount && added < newCount; found++) {
			if (BattleController.actors[found] == null) {
				int num_slot = 0;
				for (int m3 = 0; m3 < newCount; m3++) {
					if (!placed[m3]) {
						num_slot = m3;
						placed[num_slot] = true;
						break;
					}
				}
				int roleId = (Integer.parseInt(slot_sprite[num_slot]));
				BattleController.actors[found] = new Fighter(0, roleId);
				BattleController.actors[found].name = slot_ids[num_slot];
				BattleController.actors[found].level = (byte) level_slot[num_slot];
				// The name offset is half of its width minus 11, so a 51-wide name gives 20.
				BattleController.actors[found].nameHalfWidth = (byte) ((GraphicsUtil.smallFont.stringWidth(slot_ids[num_slot]) - 11) >> 1);
				BattleController.actors[found].shown = false;
				BattleController.actors[found].label = null;
				if (slot_bt != null && num_slot < slot_bt.length
						&& slot_bt[num_slot] != null && (!slot_bt[num_slot].equals("0"))) {
					BattleController.actors[found].shown = true;
					BattleController.actors[found].label = slot_bt[num_slot];
				}
				BattleController.actors[found].playerId = slot_names[num_slot];
				if (BattleController.memberRoles != null) {
					for (int m4 = 0; m4 < BattleController.memberRoles.length; m4++) {
						if (BattleController.memberRoles[m4].equals(slot_names[num_slot])) {
							BattleController.actors[found].teamFlag = 1;
							break;
						}
					}
				}

				BattleController.actors[found].color = Integer.parseInt(slot_lvl[num_slot].trim(), 16);
				slotTaken[found] = true;
				added++;
				if (added > BattleController.actorCount) {
					BattleController.actors[found].spriteReady = false;
				} else if (BattleController.actors[found].sprite == null) {
					BattleController.actors[found].spriteReady = false;
				} else if (BattleController.actors[found].sprite.image == null) {
					BattleController.actors[found].spriteReady = false;
				} else BattleController.actors[found].spriteReady = true;
				found = 0;
			}
		}

		// no free slots left: compact unused actors towards the front and reuse the last one
		while (added < newCount) {
			int found2;
			// Each unused slot takes the data of the next slot, and that next slot is cleared,
			// moving free space toward the end. The loop stops before the last slot, so found2
			// ends on it, and it receives the last unplaced entry.
			for (found2 = 0; found2 < BattleController.actorCount - 1 && added < newCount; found2++) {
				if (!slotTaken[found2]) {
					BattleController.actorVisible[found2] = false;
					BattleController.actors[found2].name = null;
					BattleController.actors[found2].name = BattleController.actors[found2 + 1].name;
					BattleController.actors[found2].shown = BattleController.actors[found2 + 1].shown;
					BattleController.actors[found2].label = null;
					BattleController.actors[found2].label = BattleController.actors[found2 + 1].label;

					BattleController.actors[found2].nameHalfWidth = BattleController.actors[found2 + 1].nameHalfWidth;
					BattleController.actors[found2].color = BattleController.actors[found2 + 1].color;

					BattleController.actors[found2].playerId = null;
					BattleController.actors[found2].playerId = BattleController.actors[found2 + 1].playerId;
					BattleController.actors[found2].packedPos = BattleController.actors[found2 + 1].packedPos;

					BattleController.actors[found2].level = BattleController.actors[found2 + 1].level;
					BattleController.actors[found2].posX = BattleController.actors[found2 + 1].posX;
					BattleController.actors[found2].posY = BattleController.actors[found2 + 1].posY;
					BattleController.actors[found2].direction = BattleController.actors[found2 + 1].direction;
					BattleController.actors[found2].teamFlag = BattleController.actors[found2 + 1].teamFlag;
					BattleController.actors[found2].active = BattleController.actors[found2 + 1].active;
					BattleController.actors[found2].motionState = BattleController.actors[found2 + 1].motionState;
					BattleController.actors[found2].sprite = BattleController.actors[found2 + 1].sprite;

					BattleController.actors[found2 + 1].active = false;
					BattleController.actors[found2 + 1].teamFlag = 0;
					BattleController.actors[found2 + 1].name = "";
					BattleController.actors[found2 + 1].motionState = 0;
					slotTaken[found2] = slotTaken[found2 + 1];
					slotTaken[found2 + 1] = false;
				}
			}

			int num_slot = -1;
			for (int m22 = newCount - 1; m22 >= 0; m22--) {
				if (!placed[m22]) {
					num_slot = m22;
					placed[num_slot] = true;
					break;
				}
			}

			BattleController.actorVisible[found2] = false;
			BattleController.actors[found2].name = null;
			BattleController.actors[found2].name = slot_ids[num_slot];

			BattleController.actors[found2].shown = false;
			BattleController.actors[found2].label = null;
			if (slot_bt != null && slot_bt[num_slot] != null && (!slot_bt[num_slot].equals("0"))) {
				BattleController.actors[found2].shown = true;
				BattleController.actors[found2].label = slot_bt[num_slot];
			}
			BattleController.actors[found2].level = (byte) level_slot[num_slot];

			resetSlot(found2);

			if (slot_names != null) {
				BattleController.actors[found2].playerId = slot_names[num_slot];
			}
			short arrPos[] = GraphicsUtil.splitToShorts(slot_sprite[num_slot], '|');

			handleSlotData(found2, arrPos);

			BattleController.actors[found2].color = Integer.parseInt(slot_lvl[num_slot], 16);
			BattleController.actors[found2].teamFlag = 0;
			slotTaken[found2] = true;
			added++;
			if (added > BattleController.actorCount) {
				BattleController.actors[found2].spriteReady = false;
			} else if (BattleController.actors[found2].sprite == null) {
				BattleController.actors[found2].spriteReady = false;
			} else if (BattleController.actors[found2].sprite.image == null) {
				BattleController.actors[found2].spriteReady = false;
			} else
				BattleController.actors[found2].spriteReady = true;
		}
	}

	private static void handleSlotData(int found2, short[] arrByte) {
	}

	/**
	 * Reads the role summary from "LS". Element 2 is a class code that first picks the header icon
	 * file, for example "/role_icon201.png", and is then replaced by a display name shared by each
	 * pair of codes. Unknown codes stay numeric. The profile panel is then marked shown and the
	 * controller as not initialized.
	 */
	private static void handleRoleInfo() {

		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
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

	/**
	 * Collects the role selection menu over one or more messages until "E". Ids ("I") and names
	 * ("N") go into '|'-joined buffers, role summaries ("PI") into roleList, title text ("A") and
	 * line modes ("P") into their buffers. "RN" must come before "E", since it sizes roleNames,
	 * and roleList may hold no more entries than that count. On "E" the buffers become listLabels
	 * and listKeys.
	 */
	private static void handleMenuData() {

		try {
		String[] roleNames = null;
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
						new RoleSummary(GraphicsUtil.splitToStrings(value, '|')));
			} else if (key.equals("A")) {

				titleBuffer.append(value).append('|');
			} else if (key.equals("T")) {
				MainCanvas.inputMode = Integer.parseInt(value);
			} else if (key.equals("RN")) {
				MenuPanel.roleCount = Integer.parseInt(value);
				roleNames = new String[MenuPanel.roleCount];
			} else if (key.equals("P")) {
				if (lineModeBuffer == null) lineModeBuffer = new StringBuffer();
				lineModeBuffer.append(value).append('|');
			} else if (key.equals("E")) {
				if (MenuPanel.roleList.size() > 0) {
					for (int z = 0; z < MenuPanel.roleList.size(); z++)
						roleNames[z] = ((RoleSummary) MenuPanel.roleList
								.elementAt(z)).name;
				}
				if (titleBuffer.length() > 0) titleBuffer.deleteCharAt(titleBuffer.length() - 1);
				if (lineModeBuffer != null && lineModeBuffer.length() > 0) {
					lineModeBuffer.deleteCharAt(lineModeBuffer.length() - 1);
					lineModes = GraphicsUtil.splitToInts(lineModeBuffer.toString(), '|');
					lineModeBuffer = null;
				}
				// The name and id buffers each end with '|', so the fixed label and "exit" become
				// the last entry of both lists.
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
				// Input mode 1 shows the lists in menu 9 and moves straight to state 7; otherwise
				// the three role slots are filled below.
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

				// Every missing role gets the placeholder label from the same literal. The role
				// deletion code in handleUserUpdate compares titles with that literal by
				// reference, which works because Java interns string literals. With three roles,
				// the menu array becomes roleNames itself.
				if (roleNames != null) {
					int count = roleNames.length;
					if (count == 1) {
						BattleController.menuTitles[0] = roleNames[0];
						BattleController.menuTitles[1] = "Vai tr\u00f2 h\u00f2a";
						BattleController.menuTitles[2] = "Vai tr\u00f2 h\u00f2a";

					} else if (count == 2) {
						BattleController.menuTitles[0] = roleNames[0];
						BattleController.menuTitles[1] = roleNames[1];
						BattleController.menuTitles[2] = "Vai tr\u00f2 h\u00f2a";

					} else if (count == 3) {
						BattleController.menuTitles = roleNames;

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

	/**
	 * Stores a quest or an enemy entry. "O" is the key for every per-quest table, so it must come
	 * before "S", "M", "K" and "KM". After the loop, "T" equal to 1 (the default) files the title
	 * "L" under the id; any other type maps the name to the id in enemyIds. The local listType
	 * hides the static field of the same name.
	 */
	private static void handleQuestOrEnemy() {
		String name = null;
		String id = null;
		byte listType = 1;
		int fieldCount = reader.fieldCount();
		String key;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			if (key.equals("L")) {
				name = reader.getField(i);
			} else if (key.equals("O")) {
				id = reader.getField(i);
			} else if (key.equals("T")) {
				listType = Byte.parseByte(reader.getField(i));
			} else if (key.equals("S")) {
				// Categories 1 to 8 get fixed labels; other numbers leave the category unchanged.
				switch (Byte.parseByte(reader.getField(i))) {
				case 1:
					BattleController.questCategories.put(id, "Ch\u00ednh");
					break;
				case 2:
					BattleController.questCategories.put(id, "Chung");
					break;
				case 3:
					BattleController.questCategories.put(id, "H\u1ed7 tr\u1ee3");
					break;
				case 4:
					BattleController.questCategories.put(id, "H\u1ec7 th\u1ed1ng");
					break;
				case 5:
					BattleController.questCategories.put(id, "\u0110\u0103\u0323c bi\u00ea\u0323t");
					break;
				case 6:
					BattleController.questCategories.put(id, "Boss");
					break;
				case 7:
					BattleController.questCategories.put(id, "PvP");
					break;
				case 8:
					BattleController.questCategories.put(id, "Tr\u1ee3 gi\u00fap");
					break;
				default:
					break;
				}
			} else if (key.equals("M")) {

				BattleController.questTexts.put(id, reader.getField(i));
				if (BattleController.screenState == 11
						&& BattleController.subState == 70) {
					BattleController.handleCommand(6, false);
				}

			} else if (key.equals("AP")) {
				// triples of map name, x and y
				String[] points = GraphicsUtil.splitToStrings(reader.getField(i), '|');

				// For each triple, the map named as current sets startX and startY. Other maps
				// with both coordinates non-zero are kept in spawnPoints, which handleGameData
				// uses when that map loads. Without an entry for the current map, the start resets
				// to 0, 0.
				int pointCount = (points.length / 3);
				boolean onThisMap = false;
				int base = 0;

				for (int m2 = 0; m2 < pointCount; m2++) {
					base = (m2 * 3);
					short newX = Short.parseShort(points[base + 1]);
					short newY = Short.parseShort(points[base + 2]);
					if ((points[base].equals(BattleController.mapName))) {
						BattleController.startX = newX;
						BattleController.startY = newY;
						onThisMap = true;

					} else {
						if (newX != 0 && newY != 0)
							BattleController.spawnPoints.put(points[base], new short[] { newX,
									newY });
					}
				}
				if (!onThisMap) {
					BattleController.startX = 0;
					BattleController.startY = 0;
				}
				points = null;
			} else if (key.equals("K")) {
				BattleController.questFlags.put(id, reader.getField(i));
			} else if (key.equals("KM")) {
				if (!reader.getField(i).equals("0")) BattleController.indexTable.put(id, reader.getField(i));
				else BattleController.indexTable.remove(id);

			}
		}

		if (listType != -1) {
			if (listType == 1) {
				BattleController.questTitles.put(id, name);
				if (BattleController.screenState == 11
						&& BattleController.subState == 70) {
					BattleController.handleCommand(6, true);
				}
			} else {
				BattleController.enemyIds.put(name, id);
			}
		}

	}

	/**
	 * Removes a quest or an enemy. "T" equal to "1" selects a quest; otherwise the enemy stored
	 * under name "L" is removed. The matching list is refreshed only while it is on screen:
	 * sub-state 70 for quests and 71 for enemies.
	 */
	private static void removeQuestOrEnemy() {
		String name = null;
		String id = null;
		boolean isQuest = false;
		int fieldCount = reader.fieldCount();
		String key;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			if (key.equals("L")) {
				name = reader.getField(i);
			} else if (key.equals("O")) {
				id = reader.getField(i);
			} else if (key.equals("T")) {
				isQuest = reader.getField(i).equals("1");
			}

		}

		if (isQuest) {
			BattleController.questTexts.remove(id);
			BattleController.questTitles.remove(id);
			BattleController.questCategories.remove(id);
			if (BattleController.screenState == 11
					&& BattleController.subState == 70) {
				BattleController.refreshMenu();
			}

		} else {
			BattleController.enemyIds.remove(name);
			if (BattleController.screenState == 11
					&& BattleController.subState == 71) {
				BattleController.refreshMenu();
			}
		}

	}

	/**
	 * Collects a list over one or more messages. Each key appends its value plus '&' to a shared
	 * buffer until "E", whose handling depends on listType from "T". Shop and attribute lists,
	 * equipment (12), team (10) and general lists (not 16 to 18) are handled separately; 16 to 18
	 * only reset the buffers. The title and price buffers are cleared here at "E", since
	 * clearBuffers leaves them.
	 */
	private static void handleListData() {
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
				int price = Integer.parseInt(value);
			} else if (key.equals("T")) {
				listType = Byte.parseByte(value);

			} else if (key.equals("IT")) {
				itemBuffer.append(value).append('&');

			} else if (key.equals("OL")) {
				// The status text goes before the '&' that ends the last name, so "OL" has to
				// follow its "N": "Ann&" becomes "Ann(Offline)&".
				if (value.equals("0")) nameBuffer.insert(nameBuffer.length() - 1, "(Offline)");
				else nameBuffer.insert(nameBuffer.length() - 1, "(Online)...");
			} else if (key.equals("NT")) {
				titleBuffer.append(value).append('&');
			} else if (key.equals("E")) {
				trimBuffers();

				BattleController.listLabels = null;
				BattleController.listKeys = null;
				BattleController.menuState = listType;

				boolean shop_list = ((listType == 2) || (listType == 4)
						|| (listType == 88) || (listType == 5));
				boolean atr_list = ((listType == 80) || (listType == 81) || (listType == 82));

				if ((listType == 1) || (shop_list) || (atr_list)) {
					MenuPanel.itemCodes = null;
					String[] entries = GraphicsUtil.splitToStrings(nameBuffer
							.toString(), '&');
					int len = entries.length;
					// A buffer of two characters or fewer counts as empty. Each entry is
					// id|code|amount|label. Shop lists pack the amount above the item code, so
					// code 305 with amount 2 becomes 2 << 16 | 305 = 131377. Attribute lists keep
					// the bare code and show the amount as a price in the label. Labels of two
					// characters or fewer stay null.
					if ((len > 0) && (nameBuffer.length() > 2)) {
						BattleController.listLabels = new String[len];
						BattleController.listKeys = new String[len];
						MenuPanel.itemCodes = new int[len];
						MenuPanel.itemTypes = GraphicsUtil.splitToStrings(itemBuffer
								.toString(), '&');
						short itemCode = 0;
						int amount;
						for (int m = 0; m < len; m++) {
							// id|item code|amount|label
							String[] fields = GraphicsUtil.splitToStrings(entries[m], '|');
							BattleController.listKeys[m] = fields[0];
							itemCode = Short.parseShort(fields[1]);
							amount = Integer.parseInt(fields[2]);
							if (atr_list) {
								MenuPanel.itemCodes[m] = itemCode;
								fields[3] = fields[3] + "Gi\u00e1:" + fields[2];
							} else
								MenuPanel.itemCodes[m] = itemCode
										| ((amount) << 16);
							if (fields[3].length() > 2)
								BattleController.listLabels[m] = fields[3];
						}
					}

					// Screen 11 switches to 20, and any other screen switches to 10.
					if (BattleController.screenState == 11) {
						BattleController.screenState = 20;
					} else {
						BattleController.screenState = 10;
					}

				} else if (listType == 12) {
					if (nameBuffer != null && nameBuffer.length() > 0) {

						String[] names = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						String[] titles = GraphicsUtil.splitToStrings(titleBuffer.toString(), '&');
						String[] prices = GraphicsUtil.splitToStrings(priceBuffer.toString(), '&');
						String[] kinds = GraphicsUtil.splitToStrings(itemBuffer.toString(), '&');
						int slot = 0;
						// The four equipment slots are emptied and refilled. Kind "1" goes to slot
						// 2. Other items go by their "P" number: 300 and up to slot 3, 200 to 299
						// to slot 1, and below 200 to slot 0. So 250 lands in slot 1, and that
						// number is kept as the slot's code.
						for (int j = 0; j < 4; j++) {
							MenuPanel.equipNames[j] = null;
							MenuPanel.equipDescriptions[j] = null;
							MenuPanel.equipCodes[j] = 0;

						}
						for (int j = 0; j < names.length; j++) {
							if (names[j] == null) continue;
							if (kinds[j].equals("1")) {
								slot = 2;
							} else {
								slot = Integer.parseInt(prices[j]);
								if (slot >= 300) {
									slot = 3;
								} else if (slot >= 200) {
									slot = 1;
								} else {
									slot = 0;
								}
							}
							MenuPanel.equipNames[slot] = names[j];
							MenuPanel.equipDescriptions[slot] = titles[j];
							MenuPanel.equipCodes[slot] = Integer.parseInt(prices[j]);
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

				} else if (listType == 10) {
					// The follow flag is saved before clearCaches and put back only when team
					// names follow.
					boolean wasFollowing = BattleController.following;
					BattleController.clearCaches();
					if (nameBuffer.length() > 1) {
						BattleController.following = wasFollowing;
						BattleController.memberNames = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						String my_ids = idBuffer.toString();
						BattleController.memberRoles = GraphicsUtil.splitToStrings(my_ids, '&');
						int length = BattleController.memberRoles.length;
						BattleController.memberClasses = new byte[length];
						BattleController.memberRooms = new short[length];
						String levels = (levelBuffer.toString());
						if (levels.length() > 0) {
							// The level buffer is never trimmed, so its trailing '&' is cut here
							// before parsing.
							int[] levelValues = GraphicsUtil.splitToInts(levels.substring(0, levels
									.length() - 1), '&');
							for (int k = 0; k < length; k++) {
								BattleController.memberClasses[k] = (byte) levelValues[k];
							}
						}
						boolean found = false;
						for (int v0 = 0; v0 < length; v0++) {
							if (BattleController.memberNames[v0].indexOf("@+") != -1) {
								found = true;
								break;
							}
						}
						// If no member name contains "@+", the 0x1400 bits are set in the player's
						// flags.
						if (!found) BattleController.player.statusFlags |= 0x1400;

						// read the map number that follows '/' in each member entry
						for (int v3 = 0; v3 < length; v3++) {
							// Digits are read from just after the '/' until a non-digit or the end
							// of the name, so "Ann/12x" gives 12. Members without a '/' keep room
							// 0.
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

						// An actor counts as a team member when its player id occurs anywhere in
						// the joined id text.
						for (int v2 = 0; v2 < BattleController.actorCount; v2++) {
							if (BattleController.actors[v2] != null
									&& my_ids.indexOf(BattleController.actors[v2].playerId) != -1) {
								BattleController.actors[v2].teamFlag = 1;
							}
						}
					}

				} else if ((listType < 16) || (listType > 18)) {
					if (listType == 6) {
						// online entries first, offline ones at the end
						String[] friendNames = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						String[] friendIds = GraphicsUtil.splitToStrings(idBuffer.toString(), '&');
						BattleController.listLabels = null;
						BattleController.listKeys = null;
						BattleController.listLabels = new String[friendNames.length];
						BattleController.listKeys = new String[friendNames.length];
						int onlineCount = 0;
						int offlineCount = 0;
						// The walk starts from the last entry. Online names fill from the front
						// and offline names from the back, so arrivals A(Online), B(Offline),
						// C(Online) give C, A, B.
						for (int idx = friendNames.length - 1; idx >= 0; idx--) {
							if (friendNames[idx].endsWith("(Offline)")) {
								BattleController.listLabels[friendNames.length - 1 - offlineCount] = friendNames[idx];
								BattleController.listKeys[friendNames.length - 1 - offlineCount] = friendIds[idx];
								offlineCount++;
							} else {
								BattleController.listLabels[onlineCount] = friendNames[idx];
								BattleController.listKeys[onlineCount] = friendIds[idx];
								onlineCount++;
							}
						}
					} else {
						BattleController.listLabels = GraphicsUtil.splitToStrings(nameBuffer.toString(), '&');
						BattleController.listKeys = GraphicsUtil.splitToStrings(idBuffer
								.toString(), '&');
					}
					BattleController.menuState = listType;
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

	/**
	 * Reads key/value pairs with byte counters. "T" 5 sends the message to the mailbox with "N" as
	 * title and "CT" as body; every other channel goes to chat.
	 */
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
			receiveMail(sender, content);
		} else {
			appendChatMessage(sender, content, channel);
		}
	}

	/**
	 * Redraws the chat list only while it is open (sub-state 15 with dialog command 8) and the
	 * screen is not 1, 12 or 8. The menu position is saved before the redraw.
	 */
	private static void refreshChatIfActive() {
		if (BattleController.screenState != 1
				&& BattleController.screenState != 12 && BattleController.screenState != 8 && BattleController.subState == 15
				&& BattleController.dialog.commandType == 8) {
			BattleController.saveMenuPosition();
			BattleController.showChatList(true);
		}
	}

	/**
	 * Stores a chat line in the history of channel type and, when the chat list is closed, also
	 * shows it. Positive channels replace the wrapped indicator text and set indicatorState to
	 * type + 1, while channel 0 is added to pendingText as a hint. type indexes the five history
	 * rows, so it must lie between 0 and 4.
	 */
	static void appendChatMessage(String sender, String message, int type) {
		for( int i = 2; i < 10; i++ ) {
			// When the text from its second character onward starts with DialogForm.strings[i],
			// "@" and i - 1 go in front, so a match on strings[3] adds "@2".
			if( message.startsWith( DialogForm.strings[ i ], 1) ) {
				message = "@" + ( i - 1 ) + message;
			}
		}
		// With the chat list open, only the indicator and the hint are skipped; the line is still
		// stored below.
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
		// line is the row length of the channel on screen; every row has 20 cells, so it is the
		// same for all channels.
		for( int i = 0; i < line; i++ ) {
			if( chatMessages[ type ][ i ] == null ) {
				chatMessages[ type ][ i ] = message;
				chatSenders[ type ][ i ] = sender;
				if( type == chatChannel ) refreshChatIfActive();
				return;
			}
		}
		// With the row full, both rows move up one cell, the oldest line falls off, and the new
		// message takes the last cell.
		System.arraycopy( chatMessages[ type ], 1, chatMessages[ type ], 0, line - 1);
		System.arraycopy( chatSenders[ type ], 1, chatSenders[ type ], 0, line - 1);
		chatMessages[ type ][ line - 1 ] = null;
		chatSenders[ type ][ line - 1 ] = null;
		chatMessages[ type ][ line - 1 ] = message;
		chatSenders[ type ][ line - 1 ] = sender;
		if( type == chatChannel ) refreshChatIfActive();
	}

	/**
	 * New mail shows a fixed hint and queues a Mail with the sender as its title.
	 */
	static void receiveMail(String title, String body)
	{
		BattleController.showHint("B\u1ea1n c\u00f3 m\u1ed9t cu\u1ed1n s\u00e1ch m\u1edbi v\u01b0\u1ee3t qua!");
		Mail mail = new Mail();
		mail.setTitle(title);
		mail.setBody(body);
		MenuPanel.mailQueue.add(mail);
	}

	/**
	 * Applies player and account fields, mostly by setting one value each in BattleController,
	 * Fighter or the player, and refreshes the bar layout after the loop. "L" equal to 1 then
	 * clears resources, returns to the game and sets state 3. An "Err" key handles the error and
	 * returns at once, so later fields and the layout update are skipped.
	 */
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
				BattleController.player.nameHalfWidth = (byte) ((GraphicsUtil.smallFont.stringWidth(value) - 11) >> 1);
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
				// Receiving a player id also polls the server and clears the player's effect list.
				BattleController.player.playerId = value;
				NetworkThread.pollServer();
				BattleController.clearVector(BattleController.player.effects);
			} else if (key.equals("PA")) {
				Fighter.attackPower = Integer.parseInt(value);
			} else if (key.equals("AD")) {
				Fighter.hitRange = Short.parseShort(value);
			} else if (key.equals("PD")) {
				Fighter.defense = Integer.parseInt(value);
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
				// Energy is scaled by 20/100, so 75 gives 15.
				BattleController.energyBar = (short) (Integer.parseInt(value) * 20 / 100);
			} else if (key.equals("HP")) {
				BattleController.player.hp = Integer.parseInt(value);
				if (BattleController.player.hp > BattleController.player.maxHp) {
					BattleController.player.maxHp = BattleController.player.hp;
				}
				// On screen 6, an hp update returns to the game. Every passive monster gets
				// moveTimer set to frameTime + 5000, or + 10000 when hp is full.
				if (BattleController.screenState == 6) {
					BattleController.returnToGame(true);
					int respawnTime = MainCanvas.frameTime + 5000;
					if (BattleController.player.hp == BattleController.player.maxHp) {
						respawnTime += 5000;
					}
					for (int m = 0; m < BattleController.creatureCount; m++) {
						if (BattleController.monsters[m].passive) {
							BattleController.monsters[m].moveTimer = respawnTime;
						}
					}
				}
			} else if (key.equals("MHP")) {
				BattleController.player.maxHp = Integer.parseInt(value);
			} else if (key.equals("MP")) {
				Fighter.mp = Integer.parseInt(value);
				if (Fighter.mp > Fighter.maxMp) {
					Fighter.maxMp = Fighter.mp;
				}
			} else if (key.equals("MMP")) {
				Fighter.maxMp = Integer.parseInt(value);
			} else if (key.equals("EX")) {
				int mc[] = GraphicsUtil.splitToInts(value, '|');
				BattleController.expCurrent = mc[0];
				BattleController.expRemain = mc[1];
				BattleController.progressWidth = (mc[0] * MainCanvas.screenWidth)
						/ (mc[0] + mc[1]);
			} else if (key.equals("LV")) {
				// The level-up sound plays only in canvas state 3 and only when the level goes up.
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
				channelFlags = Integer.parseInt(value);
			} else if (key.equals("RS")) {
				BattleController.rankList = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("DW")) {
				// pairs of member id and hp percent
				String[] ss = GraphicsUtil.splitToStrings(value, '|');
				// Pairs are read from the end. Each member found in memberRoles gets percent * 48
				// / 100, so 50 gives 24. The array is allocated once, with as many cells as pieces
				// (twice the pairs), and is indexed by member position.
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
				// Only the exact role-deletion success text takes the first branch, where the
				// selected role leaves roleList and the menu titles shift forward over it. Any
				// other error shows an alert, waits 3000 ms and resets the game state.
				if (value.equals("H\u1ee7y b\u1ecf vai tr\u00f2 c\u1ee7a th\u00e0nh c\u00f4ng")) {
					FenmeRio.showAlert(value, 6000);
					int selected = BattleController.dialog.getCursor(0);
					MenuPanel.roleList.removeElementAt(selected);
					MenuPanel.roleList.trimToSize();
					int filled = 0;
					for (int k = 0; k < 3; k++) {
						// Titles are compared by reference. All placeholders in this code come
						// from the same interned literal, so this counts the real roles.
						if (BattleController.menuTitles[k] != "Vai tr\u00f2 h\u00f2a") {
							filled++;
						}
					}
					// shift the remaining roles forward over the deleted one
					if (filled == 1) {
						// With three roles A, B and C and the first one selected, the titles
						// become B, C and the placeholder. With one role, the selected title
						// becomes the placeholder.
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
					// Blocks this thread for 5000 ms before the menus are rebuilt, the user stores
					// deleted and the stored player name reset to "0".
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
					BattleController.player.motionState = 4;
				} else {
					BattleController.player.motionState = 1;
				}
			} else if (key.equals("HL")) {
				BattleController.player.mountId = (byte) Integer.parseInt(value);
			} else if (key.equals("DS")) {
				// "DS" equal to 1 parks the mount in savedMountId with motion state 5. Other
				// values restore the mount only if one was parked.
				if (value.equals("1")) {
					BattleController.player.motionState = 5;
					BattleController.player.savedMountId = BattleController.player.mountId;
					BattleController.player.mountId = 0;
				} else if (BattleController.player.savedMountId != 0) {
					BattleController.player.motionState = 1;
					BattleController.player.mountId = BattleController.player.savedMountId;
					BattleController.player.savedMountId = 0;
				}
			} else if (key.equals("PKM")) {
				if (value.equals("1")) {
					BattleController.player.statusFlags |= 0x12;
				} else {
					BattleController.player.statusFlags &= 0xffff00;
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

	/**
	 * Reads region data. After "CO" with "ALL", every later pair is an entry whose value has at
	 * least six '|' pieces; pieces 0 and 1 form the table key, and the entry holds the key name
	 * with pieces 4, 5, 2 and 3. "DS" is only recognized before "CO" ALL. It stores '*'-split room
	 * details under roomInfo[2] and shows them with dialog command 22.
	 */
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

	/**
	 * Adds or removes a status effect on the player or another actor; "ID" and "IC" must come
	 * before "TM". A "TM" of 0 removes the effect and sets its level to 0. Other values add the
	 * effect once and set level 3 with "TM" as its timer. Types 1 to 14 each have their own
	 * fields; other types only change the effect list.
	 */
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
				if (BattleController.player.playerId.equals(value)) {
					target = BattleController.player;
				} else {
					// The scan runs to the end, so the last actor with this id wins.
					for (int k = 0; k < BattleController.actorCount; k++) {
						if (BattleController.actors[k] != null && BattleController.actors[k].playerId.equals(value)) {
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
						// Vector lookups use equals, so a new Byte with the same value finds the
						// stored one.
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

	/**
	 * Shows a help or notice message, and "M" must precede its "T". "T" 1 files the message as
	 * help and 0 as notice. Panel 23 or 24 opens only when neither panel is already on screen, so
	 * later messages are just queued.
	 */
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

	/**
	 * Maintains the repair list. Each "O" finds the entry with that item key, remembering the node
	 * before it, or builds a new entry from the bag or the equipment. "D" then sets durability.
	 * "M" sets the price and, for a new entry, appends and caches it and opens repair panel 27.
	 * "E" removes the entry last found.
	 */
	private static void handleRepairList() {
		int fieldCount = reader.fieldCount();

		ItemEntry entry = null;
		Node previous = null;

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
					entry = (ItemEntry) cursor.value;
					if (entry != null && entry.itemKey.equals(value)) {
						found = true;
						break;
					}
					previous = cursor;
				}
				if (!found) {
					entry = new ItemEntry();
					entry.itemKey = value;
					entry.title = (String) BattleController.itemNames.get(value);
					Integer item = (Integer)BattleController.bagTables[0].get(value);
					if (item != null) {
						// The kind is bits 12 to 15 of the bag value, where "IT" stored the mode,
						// with 1 mapped to 3; the icon is the low 12 bits. A bag value of
						// 0x00032123 gives kind 2 and icon 0x123.
						entry.kind = (byte) ( ( (item).intValue() >> 12 ) & 0x0000000f );
						if (entry.kind == 1) {
							entry.kind = 3;
						}
						entry.iconId = (short) ((item).intValue() & 0x00000fff);
					} else {
						// Equipped items are found by slot; slot 2 counts as kind 3 and the others
						// as kind 1.
						for (int i2 = 0; i2 < 4; i2++) {
							if (value.equals(String
									.valueOf(BattleController.equippedIds[i2]))) {
								if (i2 == 2) {
									entry.kind = 3;
								} else
									entry.kind = 1;
								entry.iconId = (short)(BattleController.equipCodes[i2] & 0x00000fff);
								break;
							}
						}
					}
				}
			} else if (key.equals("D")) {
				int[] pos = GraphicsUtil.splitToInts(value, '|');
				entry.durability = (byte)(pos[0]);
				entry.maxDurability = (byte)(pos[1]);
			} else if (key.equals("M")) {
				entry.repairPrice = Integer.parseInt(value);
				if (!found) {
					BattleController.repairList.add(entry);
					BattleController.itemCache.put(entry.itemKey, entry);
				}

				if (BattleController.screenState != 27) {
					BattleController.screenState = 27;
					BattleController.dialog.setupMenu(56, null,null);
				}
			} else if (key.equals("E") && entry != null) {
				// unlink the entry from the list
				BattleController.itemCache.remove(entry.itemKey);
				// With no node before it, the entry is the head and the list's discard is called.
				// Otherwise the node is unlinked by hand, the tail and size are adjusted, and the
				// node is cleared.
				if (previous == null) {
					BattleController.repairList.discard();
				} else {
					previous.next = cursor.next;
					if (cursor.next == null) {
						BattleController.repairList.tail = previous;
					}
					BattleController.repairList.size--;
					cursor.value = null;
					cursor.next = null;
				}
			}
		}
	}

	/**
	 * Creates or updates a mail from key/value pairs, with "ID" first. An existing mail with that
	 * id is reused, so later keys change it in place.
	 */
	private static void handleMailInfo() {
		int fieldCount = reader.fieldCount();
		Mail mail = new Mail();
		boolean found = false;
		for (int i = 2; i < fieldCount; i++) {
			String key = reader.getField(i++);
			String value = reader.getField(i);
			if (key.equals("ID")) {
				mail.id = value;
				Node node = MenuPanel.mailQueue.head;
				Mail existing = null;
				while (node != null) {
					existing = (Mail) node.value;
					if (existing.id.equals(value)) {
						found = true;
						break;
					}
					node = node.next;
				}
				if (found) {
					mail = existing;
				}
			} else if (key.equals("NA")) {
				mail.correspondent = value;
			} else if (key.equals("TI")) {
				mail.title = value;
			} else if (key.equals("MS")) {
				if (!value.equals("null"))
					mail.body = value;
			} else if (key.equals("FJ")) {
				// "0" means no attachment; otherwise six pieces follow. An id of "coin" is stored
				// as attachment 0 with only its count, while item ids register their name and
				// description in the shared item tables.
				if (value.equals("0")) {
					mail.hasAttachment = false;
				} else {
					// item id|name|icon|type|description|amount, or "coin" as id
					String[] pos = GraphicsUtil.splitToStrings(value, '|');
					mail.hasAttachment = true;
					mail.attachmentCount = Integer.parseInt(pos[5]);
					if (pos[0].equals("coin")) {
						mail.attachmentId = 0;
					} else {
						mail.attachmentId = Integer.parseInt(pos[0]);
						BattleController.itemNames.put(pos[0], pos[1]);
						mail.attachmentIcon = Short.parseShort(pos[2]);
						mail.attachmentKind = Byte.parseByte(pos[3]);
						BattleController.descriptionTable.put(pos[0], pos[4]);
					}
				}
			} else if (key.equals("SF")) {
				mail.fee = Integer.parseInt(value);
				if (mail.fee > 0)
					mail.hasFee = true;
			} else if (key.equals("FL")) {
				// "FL" 1 marks the mail unread, 2 marks it read, and 3 marks it visible.
				if (value.equals("1")) {
					mail.opened = false;
				} else if (value.equals("2")) {
					mail.opened = true;
				} else if (value.equals("3")) {
					mail.visible = true;
				}
			} else if (key.equals("TM")) {
				mail.time = value;
			}
		}
		// The letter being read gets its text when the answer to "open" arrives.
		if (mail == MenuPanel.currentMail && BattleController.dialog.commandType == 59) BattleController.dialog.updateDescription(14);
		// A mail counts as new only when it has an id, was not found in the queue, and is not
		// marked read. If the mailbox menu (53) is open, its options are rebuilt.
		if (mail.id != null && !found && !mail.opened) {
			BattleController.showHint("B\u1ea1n c\u00f3 m\u1ed9t cu\u1ed1n s\u00e1ch m\u1edbi v\u01b0\u1ee3t qua!");
			MenuPanel.mailQueue.add(mail);
			if (BattleController.dialog.commandType == 53) {
				if (MenuPanel.mailQueue.size > 0) {
					BattleController.dialog.setupMenu(53, null, new String[]{"New", "\u0110\u1ecdc", "Tr\u1ea3 l\u1eddi...", "X\u00f3a", "L\u00e0m m\u1edbi"});
				} else {
					BattleController.dialog.setupMenu(53, null, new String[]{"New", "L\u00e0m m\u1edbi"});
				}

			}
		}

	}

	/**
	 * Handles session events. "SH" shows a notice wrapped to 100, "LG" shows dialog lines split on
	 * '*' or wrapped to 110, and "UP" posts a chat update. "Err" outside canvas state 3 alerts,
	 * resets and ends the message. Inside state 3 the error goes to chat, unless an earlier "L" 1
	 * came in this message, the value is "C1", or it equals the current hint.
	 */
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
				int code = Integer.parseInt(value);
				// Code 2 returns to screen 1 and refills every monster's hp. Code 3 closes the
				// streams, clears the first two bag tables and sends login 10. Code 5 deletes the
				// record store "VISTOR", empties the password and saves settings.
				if (code == 2) {
					BattleController.screenState = 1;
					for (int m = BattleController.creatureCount - 1; m >= 0; m--) {
						BattleController.monsters[m].hp = BattleController.monsters[m].maxHp;
					}
				} else if (code == 1) {
					isReturnLobby = true;
				} else if (code == 3) {
					NetworkThread.running = true;
					NetworkThread.flushQueue(true);
					NetworkThread.closeStreams();
					if (BattleController.bagTables != null) {
						for (int x = 0; x < 2; x++) {
							BattleController.clearTable(BattleController.bagTables[x]);
						}
					}
					MainCanvas.sendLogin(10);
				} else if (code == 5) {
					MainCanvas.isLoading = false;
					GraphicsUtil.deleteRecordStore("VISTOR");
					MainCanvas.password = "";
					MainCanvas.saveSettings(0);
				}
			}
			value = null;
		}
	}


	/**
	 * Loads map and session data. "F" changes the map, resets the sharing tables and switches to
	 * screen 2. "RD" and "SJ" set travel targets, "G" loads resource records, "NM" and "MM"
	 * rebuild the NPC and monster arrays, and "B" and "PB" gather buff ids. Exceptions are only
	 * printed here, so handleCommand's buffer reset does not run for them.
	 */
	private static void handleGameData() {
		try {
		int fieldCount = reader.fieldCount();
		int mapChanged = 0;
		String key, value;
		// nameBuffer is shared with the list and menu handlers, so clearing it here drops any
		// names still being collected there.
		nameBuffer.setLength(0);
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("PY")) {
				String[] parts = GraphicsUtil.splitToStrings(value, '|');
				if ((!(Integer.parseInt(parts[1]) == 0)) && (!(BattleController.player.roleId == Integer.parseInt(parts[1])))) {
					BattleController.player.roleId = Integer.parseInt(parts[1]);
					BattleController.avatarChanged = true;
				}
			} else if (key.equals("Y")) {
				String[] arrXY = GraphicsUtil.splitToStrings(value, '|');
				BattleController.regionName = arrXY[0];
				BattleController.mapLimit = Short.parseShort(arrXY[1]);
				BattleController.mapBottom = Short.parseShort(arrXY[2]);
			} else if (key.equals("F")) {
				// A new map invalidates the NPC animation sharing table. A spawnPoints entry saved
				// for this map by a quest gives the start position and is removed; without one,
				// the start is 0, 0.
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
				mapChanged = 1;
				// Scene 5 moves to 8 and any other scene to 6. If no files came with the frame,
				// scene 7 is chosen after the loop.
				if (MainCanvas.sceneId != 5) {
					MainCanvas.sceneId = 6;
				} else MainCanvas.sceneId = 8;
				NetworkThread.flushQueue(true);
				BattleController.subState = -100;

				// Entering screen 2 yields and sleeps 400 ms on this thread. While screen 2 lasts,
				// handleCommand skips map placements and player lists.
				if (BattleController.screenState != 2) {
					BattleController.screenState = 2;
					Thread.yield();
					Thread.sleep(400L);
				}
				NetworkThread.running = true;

			} else if (key.equals("RD")) {
				BattleController.mapReady = false;
				String[] targets = GraphicsUtil.splitToStrings(value, ',');

				BattleController.targetNames = new String[targets.length];
				BattleController.targetX = new short[targets.length];
				BattleController.targetY = new short[targets.length];
				BattleController.targetRoomIds = new short[targets.length];
				String[] fields = null;
				for (int k = 0; k < targets.length; k++) {
					fields = GraphicsUtil.splitToStrings(targets[k], '|');
					BattleController.targetNames[k] = fields[0];
					BattleController.targetX[k] = Short.parseShort(fields[1]);

					// The target y is stored 15 less than the value sent.
					BattleController.targetY[k] = (short) (Short
							.parseShort(fields[2]) - 15);

					BattleController.targetRoomIds[k] = Short.parseShort(fields[3]);

				}
				BattleController.mapReady = true;
			} else if (key.equals("SJ")) {
				BattleController.mapReady = false;
				BattleController.targetNames = GraphicsUtil.splitToStrings(value, '|');
			}
			else if (key.equals("B") || key.equals("PB")) {
				// Each buff id is put after a '|', so the buffer starts with one. After the loop,
				// that first character is dropped and the rest parsed: "|3|7" becomes 3 and 7.
				nameBuffer.append('|').append(value);
			} else if (key.equals("G")) {
				// a missing record invalidates the whole local store
				String[] storeNames = GraphicsUtil.splitToStrings(value, '|');
				byte[] data = null;
				// Every named record is read into resourceCache. The first missing record sends
				// "clearrms" to the server, empties the cache and the user stores, and returns at
				// once, skipping the remaining keys and the buff and scene handling.
				for (int i2 = 0; i2 < storeNames.length; i2++) {
					data = GraphicsUtil.readRecord(storeNames[i2]);
					if (data != null) {
						GraphicsUtil.resourceCache.put(storeNames[i2], data);
					} else {
						rmsOk = false;

						BattleController.sendCommand("clearrms", BattleController.player.playerId, "0", null,
								null, null, true);
						GraphicsUtil.resourceCache.clear();
						GraphicsUtil.deleteUserStores();

						return;
					}
				}
			} else if (key.equals("VI")) {
				MenuPanel.playerName = value;
			} else if (key.equals("NM")) {
				// npcCount and creatureCount come from a byte, so they are at most 127.
				// maxEntityCount keeps the largest of these counts and the bag capacity seen so
				// far.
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
				// "0" clears the music key and flags a change. Other values flag a change only
				// when "msc" plus the value differs from the cached key.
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
				String[] names = GraphicsUtil.splitToStrings(value, '|');
				for (int j = 0; j < names.length; j++) {
					GraphicsUtil.resourceCache.remove(names[j]);
				}

			} else if (key.equals("R")) {
				String[] names = GraphicsUtil.splitToStrings(value, '|');
				for (int j = 0; j < names.length; j++) {
					GraphicsUtil.deleteRecordStore(names[j]);
				}
			}
			else if (key.equals("D")) {
				String[] names = GraphicsUtil.splitToStrings(value, '|');
				for (int j = 0; j < names.length; j++) {
					GraphicsUtil.resourceCache.remove(names[j]);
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
					BattleController.returnToGame(true);
				}

			}
		}

		if( nameBuffer.length() > 0 ) {
			nameBuffer.deleteCharAt( 0 );
			BattleController.buffIds = GraphicsUtil.splitToInts( nameBuffer.toString(), '|');
			nameBuffer.setLength( 0 );
		}

		if (!(NetworkThread.frameHasFiles) && mapChanged == 1) {
			MainCanvas.sceneId = 7;
		}
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a dialog from speakers ("N"), lines ("M"), choice labels ("s") and choice commands
	 * ("c"), ending with "E". A batch closed earlier has set needsReset, so the first call after
	 * it clears the old dialog first. On "E", lines are shown in screen 7, sub-state 1, and
	 * choices are stored; with choices but no lines, the screen opens as well. "MT" hides speaker
	 * names.
	 */
	private static void handleMessageBatch() {
		if( speakerBuffer == null ) speakerBuffer = new StringBuffer();
		if (messageBuffer == null) messageBuffer = new StringBuffer();
		if( needsReset ) {
			BattleController.pendingMessageCount = 0;
			BattleController.messagesShowing = false;
			BattleController.hasChoices = false;
			if (BattleController.screenState == 7) BattleController.returnToGame(true);
			speakerBuffer.setLength( 0 );
			messageBuffer.setLength( 0 );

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
				speakerBuffer.append( value ).append( "|" );
			} else if( key.equals( "M" ) ) {
				// Lines of one character or less are skipped and not counted.
				if( value.length() > 1 ) {
					messageBuffer.append( value ).append( "|" );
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
					// Example: "swap 1234 5" gives "1234". The command needs a space after the id.
					int pos2 = value.indexOf( ' ', pos + 1 );
					BattleController.dialog.tradePartnerId = value.substring( pos + 1, pos2 );

					if( BattleController.dialog.tradePartnerId != null && BattleController.dialog.tradePartnerId != "" ) {
						for( int k = 0; k < BattleController.actorCount; k++ ) {
							if( BattleController.actors[ k ] != null && BattleController.actors[ k ].playerId.equals( BattleController.dialog.tradePartnerId ) ) {
								BattleController.dialog.tradePartnerName = BattleController.actors[ k ].name;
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
					// messagesShowing is only set after a line was appended in this batch, so the
					// message buffer ends with '|' here; the speaker buffer may still be empty.
					if( speakerBuffer.length() > 0 ) speakerBuffer = speakerBuffer.deleteCharAt( speakerBuffer.length() - 1 );
					messageBuffer = messageBuffer.deleteCharAt( messageBuffer.length() - 1 );
					BattleController.messageTitles = null;
					BattleController.messageQueue = null;
					if( !isMT && speakerBuffer.length() > 0 ) {
						BattleController.messageTitles = GraphicsUtil.splitToStrings( speakerBuffer.toString(), '|');
					}
					BattleController.messageQueue = GraphicsUtil.splitToStrings( messageBuffer.toString(), '|');
					speakerBuffer = null;
					messageBuffer = null;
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

	/**
	 * Applies trade updates. "SC" changes the trade state: 1 and 3 open item menu 1, 2, 4 and 5
	 * close the trade and forget the partner, and 11 clears map sprites. "LK" and "N" set the own
	 * and partner locks and redraw. The partner's offered items arrive as parallel '|' lists "O",
	 * "M", "IT", "P" and "DS", which must precede "S", the counts that build one entry each.
	 */
	private static void handleTradeUpdate() {
		String[] itemKeys = null;
		String[] itemNames = null;
		String[] descriptions = null;
		int[] kinds = null;
		int[] iconIds = null;
		int state = 0;

		int fieldCount = reader.fieldCount();
		String key, value;
		for (int i = 2; i < fieldCount; i++) {
			key = reader.getField(i++);
			value = reader.getField(i);
			if (key.equals("SC")) {
				state = Integer.parseInt(value.trim());
				switch (state) {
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
					// Any value other than "-1" locks the partner's side and empties the partner's
					// offered items.
					BattleController.dialog.partnerLocked = false;
				} else {
					BattleController.dialog.partnerTradeItems.clear();
					BattleController.dialog.partnerLocked = true;

				}

				BattleController.handleCommand(7, true);

			} else if (key.equals("O")) {
				itemKeys = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("M")) {
				itemNames = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("IT")) {
				kinds = GraphicsUtil.splitToInts(value, '|');
			} else if (key.equals("P")) {
				iconIds = GraphicsUtil.splitToInts(value, '|');
			} else if (key.equals("DS")) {
				descriptions = GraphicsUtil.splitToStrings(value, '|');
			} else if (key.equals("S")) {
					int[] counts = GraphicsUtil.splitToInts(value, '|');
					for (int x = 0; x < counts.length; x++) {
						ItemEntry entry = new ItemEntry();
						entry.itemKey = itemKeys[x];
						entry.title = itemNames[x];
						entry.description = descriptions[x];
						entry.iconId = (short) iconIds[x];
						entry.kind = (byte) kinds[x];
						entry.count = (short) counts[x];
						BattleController.dialog.partnerTradeItems.add(entry);
					}
			}
		}
	}


	/**
	 * Example of the packing: kind 2 at index 5 is stored as 2 | 5 << 3 = 42 and read back as 42 &
	 * 7 = 2 and (42 >> 3) & 127 = 5. Only kind 2, an NPC, returns an animator; other kinds and
	 * unknown keys give null.
	 */
	private static TileAnimation findSharedAnimator(String key) {
		short data = 0;
		if (slotLookup.containsKey(key)) {
			// low 3 bits: slot kind, next 7 bits: index
			data = ((Short)slotLookup.get(key)).shortValue();
			int kind = data & 0x00000007;
			int index = (data >> 3) & 0x0000007f;
			switch (kind) {
			case 0:
			case 1:
				break;
			case 2:
				return BattleController.npcUnits[index].animator;
			}
		}
		return null;
	}

	/**
	 * Packs kind and index the way findSharedAnimator reads them; indices above 127 do not survive
	 * its 7-bit mask.
	 */
	private static void registerSlot(String key, int kind, int index) {
		slotLookup.put(key, new Short((short) (kind | (index << 3))));
	}

	// binary update stream: 'C' status/position/room records, 'T' monster moves, 'U' map grid
	static void parsePacketStream(byte data[]) {
		// Records are read back to back. A tag or sub-type outside the known ones stops the whole
		// stream, and data shorter than 13 bytes is ignored. 'C' records carry a sub-type at
		// offset 2 and their payload from offset 4. Sub-type 53 is a 15-byte player record in 19
		// bytes, 54 a 14-byte monster record in 18, and 55 a 16-byte party record in 20. 'T'
		// records are 13 bytes, with a 12-byte payload after the tag.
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
					parsePlayerStatus(temp);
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
				// 'U' replaces layer 1 with a new 35 by 35 grid read from offset 3, so the record
				// takes 1225 + 3 = 1228 bytes.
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

	/**
	 * Fills layer 1 row by row, and the mask turns each byte into a value from 0 to 255.
	 */
	private static void parseMapGrid(byte[] temp) {
		int index = 0;
		for (int iv = 0; iv < BattleController.mapLayers[1].length; iv++) {
			for (int iv2 = 0; iv2 < BattleController.mapLayers[1][0].length; iv2++) {
				BattleController.mapLayers[1][iv][iv2] = (short) (temp[index++] & 0x0000ff);
			}
		}
	}

	/**
	 * Only the target and hp change, not the current position, so the first monster with that id
	 * walks toward the new point.
	 */
	private static void parseMonsterCoords(byte[] temp) {
		int i;
		int monsterId;
		int newPX;
		int newPY;
		int hp;

		// little-endian: id (4), x (2), y (2), hp (4)
		i = 0;
		monsterId = 0 | (temp[i++] & 0xff);
		monsterId |= (temp[i++] & 0xff) << 8;
		monsterId |= (temp[i++] & 0xff) << 16;
		monsterId |= (temp[i++] & 0xff) << 24;

		// x and y are built in ints from two bytes, so they stay unsigned: bytes 0x10, 0x02 give
		// 0x0210 = 528.
		newPX = 0 | (temp[i++] & 0xff);
		newPX |= (temp[i++] & 0xff) << 8;

		newPY = 0 | (temp[i++] & 0xff);
		newPY |= (temp[i++] & 0xff) << 8;

		hp = 0 | (temp[i++] & 0xff);
		hp |= (temp[i++] & 0xff) << 8;
		hp |= (temp[i++] & 0xff) << 16;
		hp |= (temp[i] & 0xff) << 24;

		for (i = 0; i < BattleController.creatureCount; i++) {
			if (BattleController.monsters[i] == null || monsterId != BattleController.monsters[i].id) continue;
			BattleController.monsters[i].targetX = newPX;
			BattleController.monsters[i].targetY = newPY;
			BattleController.monsters[i].targetChanged = true;
			BattleController.monsters[i].walkState = 1;
			BattleController.monsters[i].hp = hp;
			break;
		}
	}

}
