// Part of the stand-in game server (see GameServer): its small world (two maps, NPCs, monsters,
// items, skills, quests, a second player it plays itself) and the state it keeps per account,
// role and session. All of it lives in memory while the stand-in runs.
package standin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class World {
    private World() {
    }

    // ---- items: code -> name, type (IT: 0 material, 1 equipment, 3 consumable), icon, price,
    // equipment slot code (the client's 3 weapon, 4 armour, 1 ring, 6 boots), attack, defence
    static final String[] I_NAME = {null, "Potion", "Elixir", "Sword", "Armor", "Ring", "Boots", "Herb", "WolfFur", "Scrap"};
    static final int[] I_TYPE = {0, 3, 3, 1, 1, 1, 1, 0, 0, 0};
    static final int[] I_PRICE = {0, 20, 30, 100, 120, 150, 80, 10, 8, 2};
    static final int[] I_SLOT = {0, 0, 0, 3, 4, 1, 6, 0, 0, 0};
    static final int[] I_ATK = {0, 0, 0, 6, 0, 2, 0, 0, 0, 0};
    static final int[] I_DEF = {0, 0, 0, 0, 4, 1, 2, 0, 0, 0};
    static final String[] I_DESC = {null, "Restores 50 HP.", "Restores 30 MP.", "A plain sword from the village smithy, its blade worn by many a road and its grip bound in old leather; it serves a new hero well until a better one is found. Attack +6.", "Leather armour, defence +4.",
        "A copper ring, attack +2, defence +1.", "Travel boots, defence +2.", "A healing herb, restores 20 HP.", "Fur of a wolf.", "Scrap metal."};
    /** An item's kind by its type: the text a list row gives after the name and price (case 40 N). */
    static final String[] I_KIND = {"Material", "Equipment", "", "Consumable"};
    /** The merchant's goods. */
    static final int[] SHOP = {1, 2, 3, 4, 5, 6};

    /** Equipment slot code -> the client's slot index (GameMessageHandler case 14 E=4/5). */
    static int slotIndex(int code) {
        return code == 3 ? 0 : code == 4 ? 1 : code == 1 ? 2 : code == 6 ? 3 : -1;
    }

    // ---- maps: room id -> level file name, title, backdrop image id and colour, portals (RD) and
    // the place where a portal drops the player
    static final String[] MAP_FILE = {null, "map1", "map2"};
    static final String[] MAP_TITLE = {null, "Village", "Field"};
    static final int[] MAP_IMAGE = {0, 100, 101};
    static final int[] MAP_RGB = {0, 0x5c8a3c, 0x8a7a4a};
    static final String[] MAP_RD = {null, "Gate|460|250|2", "Gate|20|250|1"};
    static final int[] MAP_ARRIVE_X = {0, 420, 60};
    static final int MAP_TOP = 120, ARRIVE_Y = 240;
    /**
     * The world view shows the map's backdrop from y 96 (BattleController.drawForegroundSprites), tiled from the top of
     * the walk band down over the map's 20 rows of 16 px (drawSprites), and above it the level's sky image.
     */
    static final int BACKDROP_Y = 96, SKY_IMAGE = 99, SKY_RGB = 0x9cc0dc;
    /** The map objects (level section 3): their image, 16 x 24 px, and their cells per map (column, row pairs). */
    static final int OBJECT_IMAGE = 98, OBJECT_RGB = 0x3c3c3c;
    static final int[][] MAP_OBJECTS = {null, {5, 2, 26, 3}, {12, 4}};
    /** The maps' cells on the client's world map ("x|y") and their level ranges (case 85). */
    static final String[] MAP_CELL = {null, "1|1", "2|1"};
    static final int[] MAP_MIN = {0, 1, 6}, MAP_MAX = {0, 5, 10};
    // the client version the server expects (login token 14); an older client is sent the update page (case 77)
    static final int CLIENT_VERSION = 1;

    // ---- NPCs: id, room, name ("name-function" titles the shop), x, y, tips, own line menu ("label|command|flag"
    // triples, flag 3 = no quest state; empty = the client asks the server with "talk ... ask"; a quest giver's
    // quests are added as lines)
    static final String[][] NPCS = {
        {"11", "1", "Elder", "120", "210", "The village elder.", ""},
        {"12", "1", "Merchant-Goods", "230", "210", "Goods, storage and repairs.",
            "Buy|shop|3|Sell|sell|3|Storage|store|3|Repair|repair|3|Market|market|3|My sales|mysales|3"},
        {"13", "1", "Herald", "340", "210", "News and services.",
            "0 News|news|3|1 Event|event|3|2 Regions|regions|3|3 SMS recharge|sms|3|4 WAP recharge|wap|3|Duijiang|cash|3|6 Guild|guild|3"
                + "|Jian Gang|bp|3"},
        {"21", "2", "Guard", "80", "210", "Guards the road.", ""},
        {"14", "1", "Villager", "40", "280", "A villager who knows the rumours.", ""}};

    // ---- monsters: id, room, name, level, hp, x, y, sprite name. The boar is worth a level (4 * 25 exp) at level 1;
    // the bear strikes back harder than a new role can stand.
    static final String[][] MONS = {
        {"201", "1", "Wolf", "1", "60", "420", "240", "wolf"},
        {"204", "1", "Boar", "4", "36", "300", "260", "boar"},
        {"205", "1", "Bear", "8", "300", "180", "270", "bear"},
        {"202", "2", "Wolf", "2", "90", "250", "230", "wolf"},
        {"203", "2", "Bear", "3", "150", "380", "240", "bear"}};

    // ---- skills per school: id = (school index + 1) * 100 + n, so the client's slot is n - 1. n = 1 is a
    // passive skill (the client binds no key to it, and slot 0 counts as an empty key there).
    // name, mp, cooldown ms, chant ms, range, needs a target, power (damage % or heal)
    static final String[] SK_NAME = {null, "Toughness", "Strike", "Whirl", "Heal"};
    static final int[] SK_MP = {0, 0, 5, 10, 8};
    static final int[] SK_CD = {0, 0, 2000, 5000, 8000};
    static final int[] SK_CHANT = {0, 0, 0, 500, 300};
    static final int[] SK_RANGE = {0, 0, 60, 80, 0};
    static final int[] SK_TARGET = {0, 0, 1, 1, 0};
    static final int[] SK_POWER = {0, 0, 150, 200, 30};

    /** Schools and genders as the client's role entries name them (MenuPanel.getAvatarId). */
    static final String[] SCHOOLS = {"少林", "武当", "全真", "明教", "白莲", "逍遥"};
    static final String MALE = "男性", FEMALE = "女性";

    static int schoolIndex(String school) {
        for (int i = 0; i < SCHOOLS.length; i++) if (SCHOOLS[i].equals(school)) return i;
        return 0;
    }

    /** The role id the client's MenuPanel.getAvatarId gives: 1, 201, 401, 1001, 1201, 1401 (+100 female). */
    static int roleId(String school, String gender) {
        int[] base = {1, 201, 401, 1001, 1201, 1401};
        return base[schoolIndex(school)] + (FEMALE.equals(gender) ? 100 : 0);
    }

    // ---- quests: id, category (43 S), name, giver NPC, text, goal ("kill" monster name or "item"
    // code), count, reward exp, coins, the two reward choices (item code, count)
    static final String[][] QUESTS = {
        null,
        {"1", "1", "Wolf Hunt", "11", "The Elder asks you to hunt wolves", "kill", "Wolf", "2", "60", "50", "1", "3", "2", "3"},
        {"2", "2", "Fur Trade", "21", "The Guard wants wolf furs", "item", "8", "2", "40", "80", "5", "1", "6", "1"},
        {"3", "8", "Herb Errand", "11", "The Elder needs a potion for a sick child", "item", "1", "1", "30", "20", "7", "2", "2", "1"}};

    static int need(int level) {
        return level * 100;
    }

    // ---- the second player the stand-in plays (nearby list, trade, team, booth, mail, chat)
    static final String BOT = "Lan";
    static final int BOT_OID = 901, BOT_ROOM = 1, BOT_X = 300, BOT_Y = 230, BOT_LEVEL = 5;

    // ---- state -------------------------------------------------------------------------------

    static final class Item {
        int key, code, qty, dur = 50, maxDur = 50;

        Item(int key, int code, int qty) {
            this.key = key;
            this.code = code;
            this.qty = qty;
        }

        boolean equipment() {
            return I_TYPE[code] == 1;
        }

        /** The client's icon code: icon in the low 12 bits, type above (case 14 P + IT). */
        int icon() {
            return code | I_TYPE[code] << 12;
        }
    }

    static final class Letter {
        int id, coins, fee, flag = 1;
        String from, to, title, body, time;
        Item item;
    }

    static final class Account {
        String user, pass;
        Vector<Role> roles = new Vector<Role>();
    }

    static final class Role {
        String name, school, gender, guild = "", title = "";
        Account account;
        int oid, level = 1, exp, str = 5, dex = 5, intel = 5, points = 5, skillPts = 1;
        int hp, mp, coins = 100, cash, bank, room = 1, x = 60, y = ARRIVE_Y, pk, channels = 0x6C;
        int nextKey = 501;
        long buffUntil;
        Hashtable<Integer, Item> bag = new Hashtable<Integer, Item>(), store = new Hashtable<Integer, Item>(),
            pack = new Hashtable<Integer, Item>();
        Item[] worn = new Item[4];
        Hashtable<Integer, Integer> skills = new Hashtable<Integer, Integer>(), stall = new Hashtable<Integer, Integer>();
        /** quest id -> {state 1 taken / 2 goal reached / 3 rewarded, progress, reward picked (1 or 2)} */
        Hashtable<Integer, int[]> quests = new Hashtable<Integer, int[]>();
        Vector<String> friends = new Vector<String>(), enemies = new Vector<String>();
        Vector<Letter> mail = new Vector<Letter>();
        Hashtable<String, String> settings = new Hashtable<String, String>();

        int maxHp() {
            return 90 + level * 10 + str * 2;
        }

        int maxMp() {
            return 40 + level * 5 + intel * 2;
        }

        int attack() {
            int a = 5 + str * 2 + level * 2;
            for (int i = 0; i < 4; i++) if (worn[i] != null && worn[i].dur > 0) a += I_ATK[worn[i].code];
            return a;
        }

        int defence() {
            int d = dex / 2;
            for (int i = 0; i < 4; i++) if (worn[i] != null && worn[i].dur > 0) d += I_DEF[worn[i].code];
            return d;
        }

        int schoolIndex() {
            return World.schoolIndex(school);
        }

        Item add(int code, int qty) {
            if (I_TYPE[code] != 1) {
                for (Enumeration<Item> e = bag.elements(); e.hasMoreElements();) {
                    Item it = e.nextElement();
                    if (it.code == code) {
                        it.qty += qty;
                        return it;
                    }
                }
            }
            Item it = new Item(nextKey++, code, qty);
            bag.put(it.key, it);
            return it;
        }

        int count(int code) {
            int n = 0;
            for (Enumeration<Item> e = bag.elements(); e.hasMoreElements();) {
                Item it = e.nextElement();
                if (it.code == code) n += it.qty;
            }
            return n;
        }

        Item worn(int key) {
            for (int i = 0; i < 4; i++) if (worn[i] != null && worn[i].key == key) return worn[i];
            return null;
        }
    }

    /** A live monster of one session's map. */
    static final class Mon {
        String[] def;
        int id, hp, max, x, y, level;
        long deadUntil, nextMove;

        Mon(String[] d) {
            def = d;
            id = Integer.parseInt(d[0]);
            level = Integer.parseInt(d[3]);
            max = hp = Integer.parseInt(d[4]);
            x = Integer.parseInt(d[5]);
            y = Integer.parseInt(d[6]);
        }
    }

    static final class Guild {
        String name, leader, text = "No alliance yet.";
        int funds;
        Vector<String> members = new Vector<String>();
        Hashtable<String, String> titles = new Hashtable<String, String>();
    }

    static final class Listing {
        int id, price;
        String seller;
        Item item;
    }

    /** One emulator, keyed by its address: who is logged in and what it sees now. */
    static final class Session {
        String ip;
        Account account;
        Role role;
        long lastSeen;
        Vector<String> outbox = new Vector<String>();
        Hashtable<Integer, Mon> mons = new Hashtable<Integer, Mon>();
        String seen = "";
        boolean resend;
        Vector<String> team = new Vector<String>();
        String partner;
        Role follow;
        Vector<Integer> offer = new Vector<Integer>();
        boolean locked;
        int marketPage;
        /** The list on the screen is the market's: its rows are listing ids, not item codes. */
        boolean market;
        int drop;
    }
}
