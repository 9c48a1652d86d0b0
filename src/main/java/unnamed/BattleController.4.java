package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;

public final class BattleController {
    static String[] texts;
    static int counter;
    static int index;
    static String guildName = "";
    static short[] itemIds = new short[10];
    static byte menuState = -1;
    static String[] memberNames;
    static String[] memberRoles;
    static Hashtable lookupMap = new Hashtable<>(8);
    static Hashtable cacheMap = new Hashtable<>(16);
    static String[] listItems = new String[10];
    static int amount;
    public static byte screenState;
    static byte prevMode;
    static byte subState = 0;
    static boolean actorMenuOpen;
    static String[] guildNames;
    static String[] fileNames;
    static String[] menuLabels;
    static MenuPanel dialog;
    static String selectedName;
    static boolean initialized;

    static void refreshMenu() {
		resetWaiting();
		actorMenuOpen = false;
		// Every value not listed below, and the group just below, returns through startGame
		// without updating screenState or prevMode.
		switch (menuState) {
		case 1:
		case 2:
		case 88:
			showItemMenu();
			break;
		case 3:
		case 4:
		case 9:
		case 11:
		case 15:
		case 24:
		default:
			startGame(true);
			return;
		case 5:
			dialog.setupMenu(11, new String[]{selectedName + "- Booth"}, new String[]{"购买", "说明"});
			if (fileNames != null && fileNames[0] != null) {
				// The width is shifted left by 10, so a width of 240 passes 245760.
				dialog.setTips(GraphicsUtil.wrapText(fileNames[0], MainCanvas.screenWidth << 10));
			}

			loadShopItems(0);
			dialog.setLabels((String[]) null, menuLabels);
			break;
		case 6:
			dialog.setupMenu(18, new String[]{"Bạn bè của tôi"}, new String[]{"私聊", "Xóa", "查看"});
			dialog.setLabels(fileNames, menuLabels);
			break;
		case 7:
			dialog.setupMenu(18, new String[]{"Xung quanh các cầu thủ"}, new String[]{"Shield", "结交", "组队", "私聊"});
			dialog.setLabels(fileNames, menuLabels);
			break;
		case 8:
			subState = 14;
			dialog.setupMenu(13, (String[]) null, new String[]{"Nâng cấp...", "详情"});
			int length = itemIds.length;
			String[] labels = new String[length];

			for (int i = 0; i < length; ++i) {
				labels[i] = String.valueOf(itemIds[i]);
			}

			dialog.setLabels((String[]) null, labels);
			MenuPanel.selection[2] = 0;

			// Fixed at 10 to match the size of itemIds.
			for (int i = 0; i < 10; ++i) {
				buildSkillDescription(i);
			}

			dialog.updateDescription(7);
			dialog.coins = 0;
			showSkillTip();
			break;
		case 10:
			dialog.setupMenu(18, new String[]{"队伍"}, new String[]{"踢出", "Go\u0323i", "离队", "私聊", "结交", "查看"});
			dialog.setLabels(memberNames, memberRoles);
			break;
		case 12:
			// The guild list is loaded and subState set only while initialized is false.
			if (!initialized) {
				loadMenuItems(4);
				dialog.setupMenu(2, guildNames, (String[]) null);
				subState = 11;
			}

			dialog.updateDescription(10);
			break;
		case 13:
			dialog.setupMenu(2, new String[]{guildName}, new String[]{"盟约", "Đối thoại", "Bổ nhiệm", "职位", "Gỡ bỏ...", "驱逐", "贡献", "退帮"});
			dialog.setLabels(fileNames, menuLabels);
			break;
		case 14:
			dialog.setupMenu(18, new String[]{"CIA"}, new String[]{"探寻", "Xóa", "档案", "Mang...", "Khen thưởng", "猎人"});
			// fileNames is emptied even when cacheMap is empty and no labels are set.
			fileNames = new String[0];
			if (!cacheMap.isEmpty()) {
				Enumeration keys = cacheMap.keys();
				Enumeration values = cacheMap.elements();

				int size = cacheMap.size();
				String[] names = new String[size];
				String[] entries = new String[size];
				int pos = 0;

				// Pairs each key with a value by position, which relies on keys() and elements()
				// walking the table in the same order while the map is unchanged.
				while (keys.hasMoreElements()) {
					names[pos] = (String) keys.nextElement();
					entries[pos] = (String) values.nextElement();
					++pos;
				}

				dialog.setLabels(names, entries);
			}

			subState = 71;
			break;
		case 16:
		case 17:
		case 18:
			subState = 12;
			int tab = 0;
			// Always true in these cases, so tab is menuState minus 16: 16 gives tab 0, 18 gives
			// tab 2.
			if (menuState != 0) {
				tab = menuState - 16;
			}

			dialog.setupMenu(5, new String[]{"背包", "Nhiệm vụ...", "行囊"}, (String[]) null);
			loadShopItems(tab);
			break;
		case 29:
			dialog.setupMenu(2, new String[]{"Gang công việc"}, new String[]{"S\u01b0\u0309a \u0111\u00f4\u0309i"});
			dialog.setLabels(fileNames, menuLabels);
			break;
		case 30:
			showChatList(false);
			break;
		case 40:
		case 50:
			dialog.setupMenu(15, new String[]{"Hiện nhiệm vụ", "Nhiệm vụ mà có thể được truy cập"}, (String[]) null);
			showTasks();
			subState = 70;
			break;
		case 60:
			dialog.setupMenu(20, new String[]{"说明", "Giải thưởng"}, (String[]) null);
			break;
		case 80:
		case 81:
		case 82:
			if (menuState == 82) {
				dialog.setupMenu(5, new String[]{"Tôi đang bán trên chuyến"}, new String[]{"Hủy chuyến", "说明", "Trước", "Tiếp theo..."});
			} else {
				String title;
				if (menuState == 80) {
					title = "Thông tin Game";
				} else {
					title = "Cửa hàng ký gửi";
				}

				dialog.setupMenu(5, new String[]{title}, new String[]{"购买", "说明", "Trước", "Tiếp theo..."});
			}

			int codeCount = MenuPanel.itemCodes.length;
			int[] codes = new int[codeCount];

			for (int i = 0; i < codeCount; ++i) {
				// The short cast keeps only the low 16 bits, sign-extended into the int.
				codes[i] = (short) MenuPanel.itemCodes[i];
			}

			dialog.setLabels((String[]) null, menuLabels);
			dialog.setValues(codes);
			dialog.setScroll(2, 0, 0);
			// Here fileNames must hold at least one entry.
			dialog.setTips(GraphicsUtil.wrapText(fileNames[0], MainCanvas.screenWidth << 10));
			break;
		case 90:
			int count = 0;

			// Counts only the leading run of non-null entries, so anything after the first null is
			// left out; a null first entry gives an empty menu.
			for (int i = 0; i < listItems.length && listItems[i] != null; ++i) {
				++count;
			}

			String[] items = new String[count];
			System.arraycopy(listItems, 0, items, 0, count);
			dialog.setupMenu(0, (String[]) null, items);
		}

		// Reached by every case except the default group.
		screenState = 11;
		prevMode = 11;
	}

}
