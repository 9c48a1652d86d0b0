// Stand-in for the game's server, which is not here and is not rebuilt. A plain HTTP/1.1 server on
// this machine that speaks the client's own protocol (NetworkThread: a POST per batch of commands,
// one reply frame each, see Wire) and answers each command with the lines the client's
// GameMessageHandler reads, built from the request's values and a small state per player (World).
// The client reaches it through the emulator JVM's proxy setting:
//   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8338 ... org.microemu.app.Main fenmeRio.FenmeRio
// Start: java -cp target/classes standin.GameServer [port]   (default 8338, loopback only)
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import standin.World.Account;
import standin.World.Guild;
import standin.World.Item;
import standin.World.Letter;
import standin.World.Listing;
import standin.World.Mon;
import standin.World.Role;
import standin.World.Session;

/**
 * A loopback HTTP server that answers the game client. main accepts connections, and serve reads
 * one request from each. handle decodes a POST body into "~"-separated commands and passes each to
 * command, which routes it by its first word to the login, combat, quest, item, social, guild or
 * other handlers. Every handler writes lines into one Reply, whose frame goes back as the response
 * body. All players share the static tables below. A line meant for another player is queued in
 * that player's session outbox and delivered on that player's next request.
 */
public final class GameServer {
    /**
     * The one monitor for all shared state. Each connection runs on its own thread, so handle and
     * ask do all their table work inside synchronized (LOCK). Any new code that reads or changes
     * the tables, the market or the counters must also hold it.
     */
    private static final Object LOCK = new Object();
    /**
     * Accounts keyed by user name. The first login with an unknown name creates the account, so an
     * entry here exists only after some login.
     */
    private static final Hashtable<String, Account> accounts = new Hashtable<String, Account>();
    /**
     * Roles keyed by role name, across all accounts. The second player is here as well, so find,
     * rankings and friend lists see her like any other role.
     */
    private static final Hashtable<String, Role> roles = new Hashtable<String, Role>();
    /**
     * One session per client IP address: two clients on the same address would share a session,
     * its role and its outbox.
     */
    private static final Hashtable<String, Session> sessions = new Hashtable<String, Session>();
    private static final Hashtable<String, Guild> guilds = new Hashtable<String, Guild>();
    /**
     * Listings in the order they were put up. marketList pages through them in this order, and a
     * sold-out listing is removed from the middle.
     */
    private static final Vector<Listing> market = new Vector<Listing>();
    /**
     * Fixed seed 7, so a run that sends the same polls in the same order gets the same monster
     * wander targets. The generator is shared by all sessions, so one player's polls shift
     * another's sequence.
     */
    private static final Random rnd = new Random(7);
    /**
     * Static initializers run in text order, so these counters already hold their values when the
     * static block below calls makeBot. Her market listing therefore takes id 1, and the next
     * listing gets 2.
     */
    private static int port = 8338, nextOid = 1001, nextLetter = 1, nextListing = 1;
    /**
     * Rows per market page. Page p skips the first p * 3 listings of other sellers: page 1 starts
     * at the fourth such listing.
     */
    private static final int MARKET_PAGE = 3;
    private static Role bot;

    static {
        // Runs once, when the class loads, so the second player, her stall and her market listing
        // exist before the first request is served.
        makeBot();
    }

    private GameServer() {
    }

    public static void main(String[] args) throws IOException {
        // Set before the socket opens, so any AWT use while building replies runs without a
        // display.
        System.setProperty("java.awt.headless", "true");
        if (args.length > 0) port = Integer.parseInt(args[0]);
        // Binds to the loopback address only, so only clients on this machine can connect. The
        // port comes from the first argument, default 8338; the printed port is the one actually
        // bound.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in game server on 127.0.0.1:" + server.getLocalPort());
        // One new thread per accepted connection, with no limit. serve closes its socket when
        // done, so a thread ends with its request.
        while (true) {
            final Socket socket = server.accept();
            new Thread(new Runnable() {
                public void run() {
                    serve(socket);
                }
            }).start();
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private static String readLine(InputStream in) throws IOException {
        // Reads bytes up to '\n', turning each byte into a char and dropping every '\r'. "Host:
        // x\r\n" gives "Host: x". At end of stream it returns the partial line, or null when
        // nothing was read, which callers treat as no more input.
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1;) {
            if (c == '\n') return b.toString();
            if (c != '\r') b.append((char) c);
        }
        return b.length() > 0 ? b.toString() : null;
    }

    /**
     * Fills exactly n bytes, looping over short reads. A stream that ends early throws "short
     * body", which serve catches. n = 0 returns an empty array without reading.
     */
    private static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0, r; off < n; off += r) if ((r = in.read(b, off, n - off)) < 0) throw new IOException("short body");
        return b;
    }

    /** One request per connection (the client sends "Connection: close"); proxy requests carry an absolute URI. */
    private static void serve(Socket socket) {
        try {
            // A client that stops sending for 30 seconds makes a read throw. The catch below then
            // closes the connection without a response.
            socket.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String request = readLine(in);
            // A connection closed before any request line gets no answer.
            if (request == null) return;
            String host = null;
            int length = 0;
            boolean chunked = false;
            // Reads headers until the blank line or end of stream. Names are trimmed and
            // lower-cased, so "Content-Length" and "content-length" match. A line without ':' is
            // skipped, and only host, content-length and transfer-encoding are kept.
            for (String h; (h = readLine(in)) != null && h.length() > 0;) {
                int c = h.indexOf(':');
                if (c < 0) continue;
                String k = h.substring(0, c).trim().toLowerCase(), v = h.substring(c + 1).trim();
                if (k.equals("host")) host = v;
                else if (k.equals("content-length")) length = Integer.parseInt(v);
                else if (k.equals("transfer-encoding")) chunked = v.toLowerCase().indexOf("chunked") >= 0;
            }
            // Method, target and version. A proxied request's target is an absolute URI rather
            // than a path.
            String[] rl = request.split(" ");
            if (host == null && rl.length > 1 && rl[1].startsWith("http://")) {
                String a = rl[1].substring(7);
                host = a.indexOf('/') >= 0 ? a.substring(0, a.indexOf('/')) : a;
            }
            // The host is echoed into replies: server-list addresses, update and recharge URLs. It
            // falls back to the loopback address and port so those lines are never empty.
            if (host == null || host.length() == 0) host = "127.0.0.1:" + port;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Chunked body: each size line is hex, and anything after ';' is dropped, so "1a;x"
            // gives 26 bytes. The loop's update reads the CRLF after each chunk. A size of 0 ends
            // the loop, and trailer lines are left unread, since the connection closes anyway.
            if (chunked) {
                for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) body.write(readBytes(in, n));
            } else {
                // Without chunking, Content-Length bytes are read. No such header means length 0
                // and an empty body.
                body.write(readBytes(in, length));
            }
            // Only a POST with a non-empty body goes to handle. Every other request, including a
            // GET or an empty POST, goes to ask with its target, or "/" when the line had none.
            byte[] reply = rl[0].equals("POST") && body.size() > 0 ? handle(socket.getInetAddress().getHostAddress(), host, body.toByteArray())
                : ask(rl.length > 1 ? rl[1] : "/").getBytes("UTF-8");
            // handle returns null for a dropped request (a session's drop count). The socket is
            // then closed without any response.
            if (reply == null) return;
            OutputStream out = socket.getOutputStream();
            // Content-Length counts bytes of the already encoded reply. The headers are ISO-8859-1
            // text, and "Connection: close" matches serving one request per connection.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            // Any failure, whether a bad header number, a short body or a timeout, is logged and
            // the socket closed, with no HTTP error sent.
            System.out.println("stand-in: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** A GET (a test's question): "/role/<name>" gives that role's "object-id room x y hp", anything else one fixed line. */
    static String ask(String path) {
        // Reads the role tables under the same lock as handle, so a role's position is never read
        // halfway through a poll that updates it.
        synchronized (LOCK) {
            // Everything after "/role/" is taken as the role name. A name the table lacks, or any
            // other path, gives null here.
            Role ro = path.startsWith("/role/") ? roles.get(path.substring(6)) : null;
            // With a role at x 296, y 200 in room 1, the answer is its object id, then "1 296 200"
            // and its hp, space-separated and ending with a newline.
            if (ro != null) return ro.oid + " " + ro.room + " " + ro.x + " " + ro.y + " " + ro.hp + "\n";
            // "/admin/<role>/<what>" is split on '/', so admin expects exactly two parts.
            if (path.startsWith("/admin/")) return admin(path.substring(7).split("/"));
        }
        // Built outside the lock, because it reads no shared state.
        return path.startsWith("/role/") ? "no such role\n" : "Stand-in game server: the game client POSTs its requests here.\n";
    }

    // ---- requests --------------------------------------------------------------------------

    /** What one request's reply collects: the frame, and the comm_wait acknowledgements that end it. */
    private static final class Reply {
        /**
         * The session the request came from. Handlers reach the requesting role through s.role.
         */
        final Session s;
        /**
         * The request's host, used wherever a reply names this server's own address.
         */
        final String host;
        final Wire.Frame f = new Wire.Frame();
        /**
         * Lines held back until every command has run, then appended at the end of the frame:
         * comm_wait acknowledgements and queued re-login orders.
         */
        final Vector<String> acks = new Vector<String>();

        Reply(Session s, String host) {
            this.s = s;
            this.host = host;
        }

        /**
         * Returns this, so handlers can chain several lines with a final sh message.
         */
        Reply line(String l) {
            f.line(l);
            return this;
        }

        /**
         * A case 30 SH message line. The text passes through v, so a player name containing '='
         * cannot split the line.
         */
        Reply sh(String text) {
            return line("C=30=SH=" + v(text));
        }
    }

    static byte[] handle(String ip, String host, byte[] body) {
        // The body is turned into text by Wire. Polls are not logged, since they arrive
        // continuously.
        String text = Wire.decodeRequest(body);
        if (!text.startsWith("Cpoll ")) System.out.println("<- " + ip + " " + text);
        synchronized (LOCK) {
            Session s = sessions.get(ip);
            // A positive drop count makes the request go unanswered and counts down by one. admin
            // "drop" sets 2, so two requests in a row get nothing.
            if (s != null && s.drop > 0) {
                s.drop--;
                return null;
            }
            // The first request from a new address creates its session. The session stays in the
            // table after quit or a kick; only its role is cleared.
            if (s == null) {
                s = new Session();
                s.ip = ip;
                sessions.put(ip, s);
            }
            // The time of the last request. inView shows this session's role to others only within
            // 30 seconds of it.
            s.lastSeen = System.currentTimeMillis();
            Reply r = new Reply(s, host);
            // Queued lines are delivered only to a logged-in session, and never in a login's
            // reply, so lines queued for the old role are not mixed into a new login's frame.
            if (s.role != null && text.indexOf("Clogin ") < 0) {
                boolean kicked = false;
                // the re-login order (30 L=3) closes the client's connection, so it ends the frame
                for (int i = 0; i < s.outbox.size(); i++) {
                    if (s.outbox.elementAt(i).startsWith("C=30=L=")) r.acks.addElement(s.outbox.elementAt(i));
                    else r.line(s.outbox.elementAt(i));
                    // Delivering a queued kick (18 Err) ends the session in this frame.
                    kicked |= s.outbox.elementAt(i).startsWith("C=18=Err=");
                }
                // The outbox is emptied once delivered, so each queued line reaches the client
                // once.
                s.outbox.removeAllElements();
                // a kick (18 Err) ends the session with this frame
                if (kicked) {
                    // The role is cleared and the frame returned before this request's own
                    // commands run, so none of them is answered or carried out.
                    s.role = null;
                    return r.f.build();
                }
            }
            // Commands are split on '~'. Only pieces starting with "C" count; the 'C' is stripped
            // before command sees them.
            String[] cmds = text.split("~");
            for (int i = 0; i < cmds.length; i++) {
                if (!cmds[i].startsWith("C")) continue;
                try {
                    // A RuntimeException in one command, such as a bad number or a missing table
                    // row, becomes one "could not do that" message. The batch's other commands
                    // still run.
                    command(r, cmds[i].substring(1));
                } catch (RuntimeException e) {
                    System.out.println("stand-in: " + cmds[i] + ": " + e);
                    r.sh("The server could not do that.");
                }
            }
            // The held-back lines go last, after every command's own lines.
            for (int i = 0; i < r.acks.size(); i++) r.line(r.acks.elementAt(i));
            return r.f.build();
        }
    }

    /** A value for a text line: no '=', '&' or '|' (they split lines, fields and sub-lists), never empty. */
    static String v(String s) {
        // '~' is replaced as well, since it separates commands. Null becomes "" and the result is
        // trimmed, so "a=b&c|d" gives "a-b+c/d".
        s = s == null ? "" : s.replace('=', '-').replace('&', '+').replace('|', '/').replace('~', '-').trim();
        // An empty or all-space value becomes "-", so a field is never empty.
        return s.length() == 0 ? "-" : s;
    }

    /**
     * Any unparsable text gives the default: num("x", 4) is 4 and num(" 12", 0) is 12. Null also
     * gives the default, because its trim throws a NullPointerException, which is a
     * RuntimeException.
     */
    static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The text after the first n space-separated tokens (free text such as a chat line). */
    static String rest(String cmd, int n) {
        // Skips n tokens, and any run of spaces after each. rest("chat 1 0 bob 2 hello  there", 5)
        // gives "hello  there", keeping inner spaces. Text with fewer than n spaces gives "".
        int p = 0;
        for (int i = 0; i < n; i++) {
            p = cmd.indexOf(' ', p);
            if (p < 0) return "";
            while (p < cmd.length() && cmd.charAt(p) == ' ') p++;
        }
        return cmd.substring(p);
    }

    private static String tok(String[] t, int i) {
        // A missing token is "", which num turns into its default.
        return i < t.length ? t[i] : "";
    }

    private static void command(Reply r, String cmd) {
        // "repair " (with its trailing space) asks for the repair list: "repair  <pid> 0 <repairCost>"
        String name = cmd.startsWith("repair  ") ? "repairlist" : cmd.split(" ")[0];
        // Runs of spaces count as one separator, so t[0] is the command name and t[1] usually the
        // player id. The double space in "repair  12" gives ["repair", "12"].
        String[] t = cmd.trim().split(" +");
        Session s = r.s;
        // Handled before the login check, so it is acknowledged even without a role. W is t[3] (0
        // when not a number), and F is 1 only when t[4] is exactly "1".
        if (name.equals("comm_wait")) {
            r.acks.addElement("C=65=W=" + num(tok(t, 3), 0) + "=F=" + (tok(t, 4).equals("1") ? 1 : 0));
            return;
        }
        if (name.equals("login")) {
            login(r, t);
            return;
        }
        // Every command after login needs a role. Without one, each such command in the batch gets
        // this error line.
        if (s.role == null) {
            r.line("C=30=Err=" + v("You are not logged in."));
            return;
        }
        Role ro = s.role;
        // Both store the reported position, keeping the old value when a number is bad. Only poll
        // also runs tick. The "/role/" GET reads this stored position.
        if (name.equals("poll") || name.equals("mv")) {
            ro.x = num(tok(t, 2), ro.x);
            ro.y = num(tok(t, 3), ro.y);
            if (name.equals("poll")) tick(r);
        } else if (name.equals("attack")) {
            attack(r, num(tok(t, 2), -1), 0);
        } else if (name.equals("cast")) {
            cast(r, tok(t, 2), num(tok(t, 3), 0));
        } else if (name.equals("dead") || name.equals("relive")) {
            revive(r, name.equals("dead"));
        } else if (name.equals("setpoint")) {
            setpoint(r, num(tok(t, 3), -1), num(tok(t, 4), -1), num(tok(t, 5), -1));
        } else if (name.equals("switch_pk")) {
            ro.pk = tok(t, 2).equals("1") ? 1 : 0;
            // The reply states the new mode as set, not toggled: "switch_pk pid 1" turns it on and
            // anything else turns it off.
            r.line("C=18=PKM=" + ro.pk).sh(ro.pk == 1 ? "PK mode is on." : "PK mode is off.");
        } else if (name.equals("ugr_sk") || name.equals("downloadskill")) {
            // The skill id sits at t[2] for an upgrade and at t[3] for a skill-line request.
            skill(r, num(tok(t, name.equals("ugr_sk") ? 2 : 3), 0), name.equals("ugr_sk"));
        } else if (name.equals("talk")) {
            talk(r, cmd, t);
        } else if (name.equals("changeroom")) {
            int room = num(tok(t, 3), 0);
            // Index 0 of the map tables is not a room, so valid rooms run from 1 to
            // MAP_FILE.length - 1. A non-number gives 0 and is refused.
            if (room < 1 || room >= World.MAP_FILE.length) {
                r.sh("There is no way there.");
            } else {
                ro.room = room;
                // Arrival puts the role at the room's own x and the shared arrival y before the
                // map frame is built.
                ro.x = World.MAP_ARRIVE_X[room];
                ro.y = World.ARRIVE_Y;
                mapFrame(r, ro.room);
            }
        } else if (name.equals("clearrms")) {
            r.sh("Sending the map files again.");
            // Resends the map frame in full, files included, for the current room.
            mapFrame(r, ro.room);
        } else if (name.equals("quit")) {
            // Leaves any team first, while s.role still names the role that leaveTeam tells the
            // others about.
            leaveTeam(s);
            s.role = null;
            r.line("C=100=X=0");
        } else if (!items(r, name, cmd, t) && !social(r, name, cmd, t)) {
            other(r, name, cmd, t);
        }
    }

    // ---- account jobs ------------------------------------------------------------------------

    /** login user pass role avatar level skill scene net NOKIA serial server line spreader version actors client */
    private static void login(Reply r, String[] t) {
        // The scene sits at t[7], so a login needs at least eight tokens.
        if (t.length < 8) {
            r.line("C=18=Err=" + v("Bad login request."));
            return;
        }
        String user = t[1], pass = t[2], name = t[3];
        // A scene that is not a number is taken as 4, which enters the world.
        int scene = num(t[7], 4);
        Account a = accounts.get(user);
        // An unknown user is registered with the password given, so the first login for a name
        // creates its account.
        if (a == null) {
            a = new Account();
            a.user = user;
            a.pass = pass;
            accounts.put(user, a);
        } else if (!a.pass.equals(pass) && scene != 0) {
            r.line("C=18=Err=" + v("Wrong password."));
            return;
        }
        r.s.account = a;
        // Scene 1 with a version token (t[14]) below CLIENT_VERSION, or missing (0), gets the
        // update order with this host's URL. A current client gets a one-entry server list
        // pointing back at this host.
        if (scene == 1 && num(tok(t, 14), 0) < World.CLIENT_VERSION) {
            r.line("C=77=T=1=U=http://" + v(r.host) + "/update");
        } else if (scene == 1) {
            r.line("C=63=T=1=I=1=N=Stand-in server=A=" + v(r.host) + "=E=0");
        } else if (scene == 2) {
            // Names "0" and "*" are refused, as is anything over 12 characters, a name any account
            // already has, or a fourth role on one account.
            String err = name.equals("0") || name.equals("*") || name.length() > 12 ? "That name can't be used."
                : roles.containsKey(name) ? "That name is taken." : a.roles.size() >= 3 ? "An account has three roles at most." : null;
            if (err != null) {
                r.line("C=18=Err=" + v(err));
                return;
            }
            create(a, name, num(t[4], 0), num(t[6], 0));
            roleList(r, a);
        } else if (scene == 3) {
            Role ro = ownRole(a, name);
            if (ro == null) {
                r.line("C=18=Err=" + v("No such role."));
                return;
            }
            a.roles.removeElement(ro);
            roles.remove(ro.name);
            // The deletion is reported on an Err line, carrying a confirmation text.
            r.line("C=18=Err=" + v("The role " + ro.name + " was deleted."));
        } else if (name.equals("0") || name.equals("*") || scene != 4 && scene != 10 && scene != 11) {
            // scenes 4, 10 and 11 enter the world; another (the client's own login after it lost the connection and
            // dropped its player) is answered with the roles, to pick one again
            roleList(r, a);
        } else {
            Role ro = ownRole(a, name);
            if (ro == null) {
                r.line("C=18=Err=" + v("No such role."));
                return;
            }
            enter(r, ro);
        }
    }

    /**
     * Searches only this account's roles, so another account's role name gives null and cannot be
     * entered or deleted.
     */
    private static Role ownRole(Account a, String name) {
        for (int i = 0; i < a.roles.size(); i++) if (a.roles.elementAt(i).name.equals(name)) return a.roles.elementAt(i);
        return null;
    }

    /**
     * The create request names no school or gender, only the numbers the client derives from them:
     * the skill code (1, 2, 3, 11, 12, 13 for the six schools) and the avatar id (a female id has its
     * hundreds digit odd, as the role ids 101, 301, ... have). Other values give the first school, male.
     */
    private static Role create(Account a, String name, int avatar, int skillCode) {
        // The role is registered in both tables only at the end, after its starting gear is in
        // place.
        Role ro = new Role();
        ro.name = name;
        ro.account = a;
        ro.oid = nextOid++;
        // Codes 1..3 map to indices 0..2, and codes 11..13 map to 3..5: code 12 gives index 4.
        // Anything else gives 0.
        int si = skillCode >= 1 && skillCode <= 3 ? skillCode - 1 : skillCode >= 11 && skillCode <= 13 ? skillCode - 8 : 0;
        ro.school = World.SCHOOLS[si];
        // Avatar 301 gives 301 % 200 = 101, which is at least 100, so female. Avatar 201 gives 1,
        // so male.
        ro.gender = avatar % 200 >= 100 ? World.FEMALE : World.MALE;
        ro.hp = ro.maxHp();
        ro.mp = ro.maxMp();
        // Every skill number from 1 up starts at level 1, with id (school index + 1) * 100 + n.
        // School index 4 gets 501, 502 and so on, and skillLine later splits n back off as id %
        // 100.
        for (int n = 1; n < World.SK_NAME.length; n++) ro.skills.put((si + 1) * 100 + n, 1);
        // Three of item 1 go into the bag, and one item 3 whose durability is set to 30.
        ro.add(1, 3);
        ro.add(3, 1).dur = 30;
        // A single herb (item 7) goes into storage, not the bag, under the role's next item key.
        Item herb = new Item(ro.nextKey++, 7, 1);
        ro.store.put(herb.key, herb);
        a.roles.addElement(ro);
        roles.put(name, ro);
        return ro;
    }

    /** Case 63, T=2: the lines (ids below 10, so the client stays on HTTP) and the account's roles. */
    private static void roleList(Reply r, Account a) {
        StringBuilder b = new StringBuilder("C=63=T=2");
        // Two lines with ids 1 and 2, both at this request's host.
        for (int i = 1; i <= 2; i++) b.append("=I=").append(i).append("=N=Line ").append(i).append("=A=").append(v(r.host));
        // RN and the role entries appear only when the account has roles. A new account's list
        // carries the lines alone.
        if (a.roles.size() > 0) {
            b.append("=RN=").append(a.roles.size());
            for (int i = 0; i < a.roles.size(); i++) {
                Role ro = a.roles.elementAt(i);
                // Each entry is name|level|school|gender|"Lv<level> <map title>". The name passes
                // through v, so '|' in it cannot add fields.
                b.append("=PI=").append(v(ro.name)).append('|').append(ro.level).append('|').append(ro.school).append('|').append(ro.gender)
                    .append("|Lv").append(ro.level).append(' ').append(World.MAP_TITLE[ro.room]);
            }
        }
        r.line(b.append("=E=0").toString());
    }

    /** The enter-world frame: 18 (L=1 last), then the map (37, files, NPCs, monsters), skills, bag, quests, mail. */
    private static void enter(Reply r, Role ro) {
        // A role lives in one session at a time. Entering it here takes it from any other session,
        // whose later commands then get "not logged in".
        for (Enumeration<Session> e = sessions.elements(); e.hasMoreElements();) {
            Session o = e.nextElement();
            if (o != r.s && o.role == ro) o.role = null;
        }
        r.s.role = ro;
        // Queued lines for the earlier stay, and any team, partner or trade state, are discarded
        // on entry.
        r.s.outbox.removeAllElements();
        r.s.team.removeAllElements();
        r.s.partner = null;
        // A role that was dead on entry comes back at full hp.
        if (ro.hp <= 0) ro.hp = ro.maxHp();
        StringBuilder b = new StringBuilder("C=18=OB=").append(ro.oid).append("=ID=").append(v(ro.name)).append('=').append(stats(ro))
            .append("=RMB=").append(ro.cash).append("=PKM=").append(ro.pk).append("=CS=").append(ro.channels);
        if (ro.guild.length() > 0) b.append("=BPN=").append(v(ro.guild));
        r.line(b.append("=L=1").toString());
        // The region catalogue goes before the map frame, and the map before skills, bag, quests
        // and mail, so each later line finds what it refers to already sent.
        r.line(regions());
        mapFrame(r, ro.room);
        for (Enumeration<Integer> e = ro.skills.keys(); e.hasMoreElements();) r.line(skillLine(ro, e.nextElement()));
        // the keys bound with savekey ("0 slot|type|value|..."), after the skills they name
        if (ro.settings.containsKey("savekey")) r.line("C=18=CUT=" + rest(ro.settings.get("savekey"), 1));
        for (Enumeration<Item> e = ro.bag.elements(); e.hasMoreElements();) r.line(bagLine(e.nextElement(), 1));
        for (int i = 0; i < 4; i++) {
            Item it = ro.worn[i];
            // Worn items go as case 14 T=12 E=5 lines, one per filled slot of the four.
            if (it != null) r.line("C=14=O=" + it.key + "=N=" + World.I_SLOT[it.code] + "=P=" + it.icon() + "=IT=1=M=" + World.I_NAME[it.code] + "=T=12=E=5");
        }
        for (Enumeration<Integer> e = ro.quests.keys(); e.hasMoreElements();) {
            int q = e.nextElement();
            // Only quests not yet handed in (state below 3) are listed.
            if (ro.quests.get(q)[0] < 3) r.line(questLine(ro, q));
        }
        for (int i = 0; i < ro.mail.size(); i++) r.line(letterLine(ro.mail.elementAt(i), false));
        for (int i = 0; i < ro.enemies.size(); i++) r.line(enemyLine(roles.get(ro.enemies.elementAt(i))));
    }

    /** Case 43 with T=0: an entry of the enemy list, the name (L) and the id (O). */
    private static String enemyLine(Role e) {
        // The name passes through v; the object id goes after it.
        return "C=43=L=" + v(e.name) + "=O=" + e.oid + "=T=0";
    }

    /** The world map's catalog (85 CO=ALL): <id sent back by roominfo>=<col>|<row>|<min level>|<max level>|<region name>|<room>. */
    private static String regions() {
        StringBuilder b = new StringBuilder("C=85=CO=ALL");
        // Rooms run from 1, and the room index appears twice: as the id roominfo sends back and as
        // the last field.
        for (int i = 1; i < World.MAP_FILE.length; i++)
            b.append('=').append(i).append('=').append(World.MAP_CELL[i]).append('|').append(World.MAP_MIN[i]).append('|').append(World.MAP_MAX[i])
                .append('|').append(World.MAP_TITLE[i]).append('|').append(i);
        return b.toString();
    }

    private static String stats(Role ro) {
        // The order matters to nothing here beyond one line. EX comes from ex, JB is the coins
        // carried, and SK the unspent skill points.
        return "MHP=" + ro.maxHp() + "=HP=" + ro.hp + "=MMP=" + ro.maxMp() + "=MP=" + ro.mp + "=LV=" + ro.level + "=EX=" + ex(ro) + "=JB=" + ro.coins
            + "=SK=" + ro.skillPts + "=S=" + ro.str + "=D=" + ro.dex + "=I=" + ro.intel + "=P=" + ro.points;
    }

    private static String ex(Role ro) {
        // The experience held, then what is left to the next level. If need(level) were 100 and
        // exp 30, this gives "30|70".
        return ro.exp + "|" + (World.need(ro.level) - ro.exp);
    }

    /**
     * Case 37 (F starts the load and drops the portals, so RD after it), the level file and the backdrop, then 41 per NPC and 17 per monster.
     * Y is the title, then the map's width and its lowest walking line in pixels (the client's mapLimit, mapBottom).
     */
    private static void mapFrame(Reply r, int room) {
        // Rows whose column 1 is this room: NPC and monster rows carry their room there.
        Vector<String[]> npcs = of(World.NPCS, room);
        Vector<String[]> mons = of(World.MONS, room);
        // Every map is announced as 480 by 300 in Y, whatever its file holds. tick's wander bounds
        // (x 20..460, y up to 280) stay inside that.
        r.line("C=37=O=" + room + "=NM=" + npcs.size() + "=MM=" + mons.size() + "=BM=20=Y=" + World.MAP_TITLE[room] + "|480|300=F="
            + World.MAP_FILE[room] + "=RD=" + World.MAP_RD[room]);
        mapFiles(r, room);
        for (int i = 0; i < npcs.size(); i++) r.line(npcLine(r.s.role, npcs.elementAt(i)));
        // Each map load builds fresh monsters from the table at full hp, so leaving and coming
        // back undoes kills and respawn timers.
        r.s.mons.clear();
        for (int i = 0; i < mons.size(); i++) {
            Mon m = new Mon(mons.elementAt(i));
            // A new monster waits three seconds before tick first moves it.
            m.nextMove = System.currentTimeMillis() + 3000;
            r.s.mons.put(m.id, m);
            r.line(monLine(m));
        }
        // Makes the next tick resend the full list of players in view, even when it has not
        // changed, so the new map shows them.
        r.s.resend = true;
    }

    /**
     * Case 41 for an NPC (ID "id|0": shown, the id kept): its own lines, then a line per quest it gives that the role
     * has not finished, flagged 0 offered, 1 taken, 2 goal reached ("-" clears the lines).
     */
    private static String npcLine(Role ro, String[] n) {
        // Starts from the NPC's own lines in column 6. A quest entry is added for each quest whose
        // giver (column 3) is this NPC, unless the role has handed it in (state 3).
        StringBuilder s = new StringBuilder(n[6]);
        for (int q = 1; q < World.QUESTS.length; q++) {
            int[] st = ro.quests.get(q);
            if (!World.QUESTS[q][3].equals(n[0]) || st != null && st[0] == 3) continue;
            // A quest line is "<quest name>|q<N>|<state>", with state 0 when the role has not
            // taken it. Talk's "q<N>" branch reads the middle part back.
            s.append(s.length() > 0 ? "|" : "").append(World.QUESTS[q][2]).append("|q").append(q).append('|').append(st == null ? 0 : st[0]);
        }
        return "C=41=ID=" + n[0] + "|0=N=" + n[2] + "=XY=" + n[3] + "|" + n[4] + "=NP=s0=M=" + n[5] + "=s=" + (s.length() > 0 ? s.toString() : "-") + "=H=1";
    }

    /** The quest giver's new lines, when the role is on its map. */
    private static void giverLine(Reply r, Role ro, int q) {
        // Resends the lines of the giver only when that NPC stands in the role's current room; a
        // giver on another map gets nothing.
        for (int i = 0; i < World.NPCS.length; i++)
            if (World.NPCS[i][0].equals(World.QUESTS[q][3]) && num(World.NPCS[i][1], 0) == ro.room) r.line(npcLine(ro, World.NPCS[i]));
    }

    /**
     * The map's level file, backdrop, sky and map objects' image, to be kept in the record store as well (flag 1): case 37
     * G loads them from there.
     */
    private static void mapFiles(Reply r, int room) {
        // The level file and the three images are sent with flag 1. Monster sprite files below are
        // sent without that flag.
        r.f.file(World.MAP_FILE[room], Wire.level(30, 20, World.MAP_IMAGE[room], World.MAP_TOP, World.OBJECT_IMAGE, World.SKY_IMAGE,
            World.MAP_OBJECTS[room]), 1);
        r.f.file(String.valueOf(World.MAP_IMAGE[room]), Wire.png(80, 80, World.MAP_RGB[room]), 1);
        r.f.file(String.valueOf(World.SKY_IMAGE), Wire.png(80, World.BACKDROP_Y, World.SKY_RGB), 1);
        r.f.file(String.valueOf(World.OBJECT_IMAGE), Wire.png(16, 24, World.OBJECT_RGB), 1);
        // the monsters' sprites: eight actions (Creature: 0/3 stand, 1/4 walk, 2/5 attack, 6/7 idle) of two 32 px frames
        Vector<String[]> mons = of(World.MONS, room);
        // Two files per monster row, not per kind, so a room with two rows of the same kind sends
        // its files twice.
        for (int i = 0; i < mons.size(); i++) {
            String name = mons.elementAt(i)[7];
            r.f.file("s" + name, Wire.sprite(8, 2, 32, 32));
            r.f.file(name, Wire.png(64, 32, 0x6b4a2b));
        }
    }

    private static Vector<String[]> of(String[][] table, int room) {
        Vector<String[]> v = new Vector<String[]>();
        // Column 1 must hold a number. A table row with anything else throws
        // NumberFormatException, which handle turns into a message.
        for (int i = 0; i < table.length; i++) if (Integer.parseInt(table[i][1]) == room) v.addElement(table[i]);
        return v;
    }

    /**
     * Case 17; FN last, since a failing sprite load loses the rest of the line. J is the walking step (px a frame).
     * The sprite is a downloaded one (mode 1): its data under "s" + name, its image under the name (mapFiles sends both).
     */
    private static String monLine(Mon m) {
        // XY is the monster's current spot, so a respawn or a resend after wandering shows it
        // where the server has it.
        return "C=17=ID=" + m.id + "=N=" + m.def[2] + "=V=" + m.level + "=XY=" + m.x + "|" + m.y + "=HP=" + m.hp + "=J=4=FN=s" + m.def[7] + "|1";
    }

    /**
     * Case 16. P is the skill's cell in the skill panel: its grid index + 1 (the panel's cursor, n - 1 = the client's
     * slot) and its place code (1..9 the first row: passive skills; 11..19 the second: active ones, which a key can
     * take); KX=1 shows it learned.
     */
    private static String skillLine(Role ro, int id) {
        // n is the skill number inside its school: id 503 gives n = 3, sent as cell "3|13". Skill
        // 1, the passive one, gets "1|1".
        int n = id % 100, lv = ro.skills.get(id);
        // Damage percent grows by 20 per level above 1, and heal by 10 per level. If SK_POWER[n]
        // were 150, level 2 would read 170 percent. attack uses the same sum.
        return "C=16=ID=" + id + "=LV=" + lv + "=P=" + n + "|" + (n == 1 ? n : 10 + n) + "=KX=1=M=" + World.SK_NAME[n] + "=DS="
            + (n == 1 ? "Passive, toughens the body" : World.SK_TARGET[n] == 1 ? "Hits a target for "
            + (World.SK_POWER[n] + (lv - 1) * 20) + " percent damage" : "Heals " + (World.SK_POWER[n] + lv * 10) + " HP") + "=MP=" + World.SK_MP[n]
            + "=A=" + World.SK_TARGET[n] + "=T1=" + World.SK_CD[n] + "=T2=" + World.SK_CHANT[n] + "=AR=" + World.SK_RANGE[n]
            + "=ST=" + (n == 1 ? 1 : World.SK_TARGET[n] == 0 ? 2 : 0) + "=AP=0";
    }

    /** Case 14 for the bag (T=16): E=1 adds or replaces the entry ("M" = short name, a space, the text), E=2 removes, E=3 describes. */
    static String bagLine(Item it, int e) {
        // A removal carries only the key, since the entry is dropped.
        if (e == 2) return "C=14=O=" + it.key + "=T=16=E=2";
        // Equipment also shows its durability, as in "Durability 20/30.".
        String d = World.I_DESC[it.code] + (it.equipment() ? " Durability " + it.dur + "/" + it.maxDur + "." : "");
        return "C=14=O=" + it.key + "=N=" + it.qty + "=P=" + it.icon() + "=IT=" + World.I_TYPE[it.code] + "=M=" + World.I_NAME[it.code] + " " + d
            + "=T=16=E=" + e;
    }

    /** Case 14 for the pack (T=17), as bagLine. */
    static String packLine(Item it, int e) {
        // Replaces the T=16 field with T=17, so the same entry goes to the pack.
        return bagLine(it, e).replace("=T=16=", "=T=17=");
    }

    /** Sends the item's new state: gone (E=2) when its count reached 0, else E=1. */
    private static void bagUpdate(Reply r, Role ro, Item it) {
        // The emptied stack leaves the bag before its line is built. The E=2 line still uses the
        // removed Item, which keeps its key.
        if (it.qty <= 0) ro.bag.remove(it.key);
        r.line(bagLine(it, it.qty <= 0 ? 2 : 1));
    }

    // ---- world ticks (answers to poll) ------------------------------------------------------------

    /** Other players in view (62: one BT, CR, I, LV entry per player; packets mode 5), monster respawns (17) and walks (mode 6), buff expiry (86), team hp (18 DW), the leader's spot to a follower (34). */
    private static void tick(Reply r) {
        Session s = r.s;
        Role ro = s.role;
        long now = System.currentTimeMillis();
        // Players shown are the second player when she shares the map, plus other sessions on this
        // map seen within 30 seconds.
        Vector<Role> view = inView(s);
        StringBuilder ids = new StringBuilder(), names = new StringBuilder(), bt = new StringBuilder(), cr = new StringBuilder(),
            rid = new StringBuilder(), lv = new StringBuilder();
        // Six parallel lists in view order, separated by '|' except the role-id list, which uses
        // ','. Entry i of each belongs to the same player.
        for (int i = 0; i < view.size(); i++) {
            Role o = view.elementAt(i);
            String sep = i == 0 ? "" : "|";
            ids.append(sep).append(o.oid);
            names.append(sep).append(v(o.name));
            bt.append(sep).append('0');
            cr.append(sep).append("ffffff");
            rid.append(i == 0 ? "" : ",").append(World.roleId(o.school, o.gender));
            lv.append(sep).append(o.level);
        }
        // The id list and the name list joined by ';' are what this session last showed. A change
        // in either triggers a resend.
        String seen = ids + ";" + names;
        if (!seen.equals(s.seen) || s.resend) {
            s.resend = false;
            // Players in the old signature but not in the new id list are sent as gone. The ids
            // are wrapped in '|' before searching, so old id 1001 does not match inside 11001.
            String[] old = s.seen.split(";");
            StringBuilder gone = new StringBuilder(), goneNames = new StringBuilder();
            if (old.length == 2) {
                String[] oi = old[0].split("\\|"), on = old[1].split("\\|");
                for (int i = 0; i < oi.length && i < on.length; i++) {
                    if (("|" + ids + "|").indexOf("|" + oi[i] + "|") >= 0) continue;
                    gone.append(gone.length() > 0 ? "|" : "").append(oi[i]);
                    goneNames.append(goneNames.length() > 0 ? "|" : "").append(on[i]);
                }
            }
            // H=1 hides the gone players. This runs before the new list, so a player who stayed is
            // not hidden after being shown.
            if (gone.length() > 0) r.line("C=62=O=" + gone + "=N=" + goneNames + "=H=1");
            if (view.size() > 0) r.line("C=62=O=" + ids + "=N=" + names + "=BT=" + bt + "=CR=" + cr + "=I=" + rid + "=LV=" + lv);
            s.seen = seen;
        }
        for (int i = 0; i < view.size(); i++) {
            Role o = view.elementAt(i);
            // Every poll carries each visible player's spot and hp as a percent: 45 of 90 gives
            // 50.
            r.f.packet(5, Wire.status(o.oid, o.x, o.y, o.hp * 100 / o.maxHp(), 100, o.pk));
        }
        leaderAt(r, s);
        for (Enumeration<Mon> e = s.mons.elements(); e.hasMoreElements();) {
            Mon m = e.nextElement();
            // A dead monster waits until deadUntil, then returns at its table spot (columns 5 and
            // 6) with full hp. Its 17 line shows it again.
            if (m.hp <= 0) {
                if (now < m.deadUntil) continue;
                m.hp = m.max;
                m.x = Integer.parseInt(m.def[5]);
                m.y = Integer.parseInt(m.def[6]);
                r.line(monLine(m));
            } else if (now >= m.nextMove) {
                // A wander target within 40 px of home in x (nextInt(81) - 40 gives -40..40), kept
                // within 20..460. y moves within 20 px of home, kept between MAP_TOP + 20 and 280.
                int tx = Math.max(20, Math.min(460, Integer.parseInt(m.def[5]) + rnd.nextInt(81) - 40));
                int ty = Math.max(World.MAP_TOP + 20, Math.min(280, Integer.parseInt(m.def[6]) + rnd.nextInt(41) - 20));
                r.f.packet(6, Wire.move(m.id, m.x, m.y, tx, ty, m.hp));
                m.x = tx;
                m.y = ty;
                // The next step comes 4 to just under 7 seconds later, so monsters do not move on
                // every poll.
                m.nextMove = now + 4000 + rnd.nextInt(3000);
            }
        }
        // Fires once per buff: buffUntil goes back to 0, so later polls send no second expiry.
        if (ro.buffUntil > 0 && now >= ro.buffUntil) {
            ro.buffUntil = 0;
            r.line("C=86=ID=" + ro.oid + "=IC=3=TM=0");
        }
        if (s.team.size() > 0) {
            StringBuilder dw = new StringBuilder();
            for (int i = 0; i < s.team.size(); i++) {
                Role m = roles.get(s.team.elementAt(i));
                // Only other members are listed, each as oid|hp percent. A name no longer in the
                // role table is skipped.
                if (m != null && m != ro) dw.append(dw.length() > 0 ? "|" : "").append(m.oid).append('|').append(m.hp * 100 / m.maxHp());
            }
            if (dw.length() > 0) r.line("C=18=DW=" + dw);
        }
    }

    /** The second player and the other live sessions on the same map. */
    private static Vector<Role> inView(Session s) {
        Vector<Role> v = new Vector<Role>();
        // The second player is shown whenever she shares the map, with no 30-second check, since
        // she sends no requests.
        if (s.role.room == bot.room) v.addElement(bot);
        for (Enumeration<Session> e = sessions.elements(); e.hasMoreElements();) {
            Session o = e.nextElement();
            if (o != s && o.role != null && o.role.room == s.role.room && System.currentTimeMillis() - o.lastSeen < 30000) v.addElement(o.role);
        }
        return v;
    }

    private static Session sessionOf(Role ro) {
        for (Enumeration<Session> e = sessions.elements(); e.hasMoreElements();) {
            Session o = e.nextElement();
            // The first match. enter keeps a role in one session, so there is at most one.
            if (o.role == ro) return o;
        }
        return null;
    }

    /** A role by name or object id; the second player included. */
    private static Role find(String who) {
        // A name is tried before an object id, so a role literally named "1001" wins over the role
        // whose id is 1001.
        Role ro = roles.get(who);
        if (ro != null) return ro;
        for (Enumeration<Role> e = roles.elements(); e.hasMoreElements();) {
            Role o = e.nextElement();
            if (String.valueOf(o.oid).equals(who)) return o;
        }
        return null;
    }

    // ---- combat ------------------------------------------------------------------------------

    /**
     * The player hits a monster (packet mode 7); it dies (81, exp, drop, quest) or strikes back (mode 7 on the player).
     * Case 34 ID (id|0 = a monster) first makes it the client's target, which case 81 then drops.
     */
    private static void attack(Reply r, int target, int skill) {
        Role ro = r.s.role;
        // Target ids are this session's monster keys, so each player fights a private copy of the
        // map's monsters.
        Mon m = r.s.mons.get(target);
        if (m == null || m.hp <= 0) {
            r.sh("There is nothing to attack there.");
            return;
        }
        // The 34 ID line comes first, before the hit and any 81, so the client has the target
        // selected when the death line drops it.
        r.line("C=34=ID=" + m.id + "|0");
        // Base damage is attack minus twice the monster's level, at least 1: attack 20 on a level
        // 3 monster gives 14. A skill scales that by its percent, in integer math: at 170 percent,
        // 14 * 170 / 100 = 23.
        int dmg = Math.max(1, ro.attack() - m.level * 2);
        if (skill > 0) dmg = dmg * (World.SK_POWER[skill % 100] + (ro.skills.get(skill) - 1) * 20) / 100;
        // Each hit wears the slot-0 item by one point until its durability reaches 0.
        if (ro.worn[0] != null && ro.worn[0].dur > 0) ro.worn[0].dur--;
        m.hp = Math.max(0, m.hp - dmg);
        r.f.packet(7, Wire.hit(ro.oid, true, skill, m.id, false, dmg, m.hp, 3));
        // A kill gives no counter-attack.
        if (m.hp == 0) {
            kill(r, m);
            return;
        }
        // The counter is six times the monster's level minus defence, at least 1. Player hp stops
        // at 0 and nothing here revives; that takes a "dead" or "relive" command.
        int back = Math.max(1, m.level * 6 - ro.defence());
        ro.hp = Math.max(0, ro.hp - back);
        if (ro.worn[1] != null && ro.worn[1].dur > 0) ro.worn[1].dur--;
        r.f.packet(7, Wire.hit(m.id, false, 0, ro.oid, true, back, ro.hp, 3));
    }

    private static void kill(Reply r, Mon m) {
        Role ro = r.s.role;
        // The monster stays dead for 15 seconds of polls before tick respawns it.
        m.deadUntil = System.currentTimeMillis() + 15000;
        r.line("C=81=O=" + m.id);
        int gain = m.level * 25;
        r.line("C=30=UP=" + v("You defeated the " + m.def[2] + " and gained " + gain + " experience."));
        gainExp(r, ro, gain);
        // Only a wolf kill drops an item: one of item 8, added to the bag.
        if (m.def[2].equals("Wolf")) {
            Item it = ro.add(8, 1);
            r.line(bagLine(it, 1));
        }
        // Every taken quest is rechecked on each kill, not only kill quests, so an item quest also
        // notices item-8 drops.
        for (Enumeration<Integer> e = ro.quests.keys(); e.hasMoreElements();) {
            int q = e.nextElement();
            int[] st = ro.quests.get(q);
            String[] d = World.QUESTS[q];
            if (st[0] != 1) continue;
            if (d[5].equals("kill") && d[6].equals(m.def[2])) st[1]++;
            progress(r, ro, q);
        }
    }

    /** Re-counts a taken quest's goal; reaching it marks the quest done (43 K=1). */
    private static void progress(Reply r, Role ro, int q) {
        int[] st = ro.quests.get(q);
        String[] d = World.QUESTS[q];
        // An item quest's count is what the bag holds, capped at the goal: 7 held against a goal
        // of 5 shows 5.
        if (d[5].equals("item")) st[1] = Math.min(ro.count(Integer.parseInt(d[6])), Integer.parseInt(d[7]));
        // Only state 1 moves to 2, and only once. The giver's lines are resent so the NPC offers
        // the hand-in.
        if (st[0] == 1 && st[1] >= Integer.parseInt(d[7])) {
            st[0] = 2;
            r.line("C=30=UP=" + v("Quest goal reached: " + d[2] + ". Return to the " + npcName(d[3]) + "."));
            giverLine(r, ro, q);
        }
        r.line(questLine(ro, q));
    }

    private static void gainExp(Reply r, Role ro, int gain) {
        int before = ro.level;
        ro.exp += gain;
        // A loop, so one large gain can pass several levels. Each level subtracts its own need and
        // grants 5 attribute points and 1 skill point. If need(1) were 100, exp 90 plus 25 gives
        // level 2 with 15 left.
        while (ro.exp >= World.need(ro.level)) {
            ro.exp -= World.need(ro.level);
            ro.level++;
            ro.points += 5;
            ro.skillPts++;
        }
        // A level-up refills hp and mp and sends the full stats line. Otherwise only the
        // experience field is updated.
        if (ro.level > before) {
            ro.hp = ro.maxHp();
            ro.mp = ro.maxMp();
            r.line("C=18=" + stats(ro));
            r.line("C=30=UP=" + v("Level up! You are now level " + ro.level + "."));
        } else {
            r.line("C=18=EX=" + ex(ro));
        }
    }

    private static void cast(Reply r, String target, int id) {
        Role ro = r.s.role;
        // Skill ids are full ids such as 503. A level lookup miss means the role lacks the skill.
        Integer lv = ro.skills.get(id);
        if (lv == null) {
            r.sh("You don't know that skill.");
            return;
        }
        int n = id % 100;
        if (ro.mp < World.SK_MP[n]) {
            r.sh("Not enough MP.");
            return;
        }
        ro.mp -= World.SK_MP[n];
        // Target type 0 heals the caster by power plus 10 per level, up to max hp, and starts a
        // four-second buff that tick expires.
        if (World.SK_TARGET[n] == 0) {
            ro.hp = Math.min(ro.maxHp(), ro.hp + World.SK_POWER[n] + lv * 10);
            ro.buffUntil = System.currentTimeMillis() + 4000;
            r.line("C=18=HP=" + ro.hp + "=MP=" + ro.mp).line("C=86=ID=" + ro.oid + "=IC=3=TM=4000");
        } else {
            // A targeted skill goes through attack with the skill id, which scales damage by its
            // percent. The new MP follows the hit lines.
            attack(r, num(target, -1), id);
            r.line("C=18=MP=" + ro.mp);
        }
    }

    /** "dead": back at the village's arrival point with full hp; "relive 2": revive on the spot with half. */
    private static void revive(Reply r, boolean town) {
        Role ro = r.s.role;
        // A return to town refills hp and mp. Reviving on the spot gives half max hp, at least 1,
        // and leaves mp as it was.
        ro.hp = town ? ro.maxHp() : Math.max(1, ro.maxHp() / 2);
        if (town) ro.mp = ro.maxMp();
        r.line("C=18=HP=" + ro.hp + "=MP=" + ro.mp);
        if (town) {
            // A return to town always goes to room 1, at its arrival point, and sends that map.
            ro.room = 1;
            ro.x = World.MAP_ARRIVE_X[1];
            ro.y = World.ARRIVE_Y;
            mapFrame(r, 1);
        }
    }

    private static void setpoint(Reply r, int s, int d, int i) {
        Role ro = r.s.role;
        // All three amounts must be non-negative and together within the free points. With 5
        // points, 2/2/1 is taken and 3/3/0 refused.
        if (s < 0 || d < 0 || i < 0 || s + d + i > ro.points) {
            r.sh("You don't have that many points.");
            return;
        }
        ro.str += s;
        ro.dex += d;
        ro.intel += i;
        ro.points -= s + d + i;
        r.line("C=18=S=" + ro.str + "=D=" + ro.dex + "=I=" + ro.intel + "=P=" + ro.points + "=MHP=" + ro.maxHp() + "=MMP=" + ro.maxMp());
    }

    private static void skill(Reply r, int id, boolean upgrade) {
        Role ro = r.s.role;
        Integer lv = ro.skills.get(id);
        if (lv == null) {
            r.sh("You don't know that skill.");
            return;
        }
        // An upgrade costs one skill point and raises the level by one. The plain request only
        // resends the skill's line.
        if (upgrade) {
            if (ro.skillPts <= 0) {
                r.sh("You have no skill points.");
                return;
            }
            ro.skillPts--;
            ro.skills.put(id, lv + 1);
            r.line(skillLine(ro, id)).line("C=18=SK=" + ro.skillPts).sh(World.SK_NAME[id % 100] + " is now level " + (lv + 1) + ".");
        } else {
            r.line(skillLine(ro, id));
        }
    }

    // ---- NPCs and quests ---------------------------------------------------------------------

    /** The NPC a talk names; when the id is not one of this map's NPCs, the nearest one. */
    private static String[] npcFor(Role ro, String id) {
        Vector<String[]> npcs = of(World.NPCS, ro.room);
        String[] best = null;
        int bd = Integer.MAX_VALUE;
        for (int i = 0; i < npcs.size(); i++) {
            String[] n = npcs.elementAt(i);
            // '|' characters are removed from the sent id before comparing with column 0. With no
            // match, the NPC nearest the stored position wins, by |dx| + |dy|. A map without NPCs
            // gives null.
            if (n[0].equals(id.replace("|", ""))) return n;
            int d = Math.abs(Integer.parseInt(n[3]) - ro.x) + Math.abs(Integer.parseInt(n[4]) - ro.y);
            if (d < bd) {
                bd = d;
                best = n;
            }
        }
        return best;
    }

    private static String npcName(String id) {
        for (int i = 0; i < World.NPCS.length; i++) if (World.NPCS[i][0].equals(id)) return World.NPCS[i][2];
        // "?" for an id no NPC row has.
        return "?";
    }

    /** talk pid npc what [args]: the NPC's dialog, its line menu commands and the quest steps. */
    private static void talk(Reply r, String cmd, String[] t) {
        Role ro = r.s.role;
        String[] npc = npcFor(ro, tok(t, 2));
        String what = tok(t, 3);
        // "nc_shop" is treated as "shop", so both forms reach the same branch.
        if (what.startsWith("nc_")) what = what.substring(3);
        String who = npc == null ? "Nobody" : npc[2];
        if (what.equals("") || what.equals("ask")) {
            dialog(r, ro, npc);
        } else if (what.equals("none") || what.equals("no_show")) {
            return;
        } else if (what.matches("q[0-9]+")) {
            // a quest line of the NPC's menu: the quest and its rewards (82, the client's panel 60) to take or hand in
            int q = num(what.substring(1), 0);
            // The quest must exist and be given by the NPC spoken to; asking the wrong NPC for a
            // quest number gets "no such quest".
            String[] d = q > 0 && q < World.QUESTS.length && npc != null && World.QUESTS[q][3].equals(npc[0]) ? World.QUESTS[q] : null;
            int[] st = d == null ? null : ro.quests.get(q);
            if (d == null) {
                r.sh(who + " has no such quest.");
            } else if (st == null) {
                // offered: the two reward items to pick from (the panel's picker), sent back with the taking
                int c1 = num(d[10], 1), c2 = num(d[12], 1);
                r.line("C=82=M=" + d[2] + "=J=" + d[8] + "=G=" + d[9] + "=NM=2=N=" + World.I_NAME[c1] + " x" + d[11] + "|" + World.I_NAME[c2] + " x" + d[13]
                    + "=I=" + pack(c1, d[11]) + "|" + pack(c2, d[13]) + "=S=" + v(World.I_DESC[c1]) + "|" + v(World.I_DESC[c2]) + "=T=60=E=0");
            } else if (st[0] == 2) {
                // handed in: the reward picked when taking it, nothing left to pick
                r.line("C=82=M=" + d[2] + "=J=" + d[8] + "=G=" + d[9] + "=NM=0=T=60=E=0");
            } else {
                // State 1 shows progress, such as "Wolves: 2/5."; state 3 only thanks.
                r.line("C=28=N=" + who + "=M=" + v(st[0] == 1 ? d[2] + ": " + st[1] + "/" + d[7] + ". Come back when it is done." : "Thank you again for your help.")
                    + "=E=0");
            }
        } else if (what.equals("rumours")) {
            // Counts live wolves in this session's own copy of the map's monsters.
            int wolves = 0;
            for (Enumeration<Mon> e = r.s.mons.elements(); e.hasMoreElements();) {
                Mon m = e.nextElement();
                if (m.hp > 0 && m.def[2].equals("Wolf")) wolves++;
            }
            int open = 0;
            // Quests the role has never taken, in any state.
            for (int q = 1; q < World.QUESTS.length; q++) if (!ro.quests.containsKey(q)) open++;
            r.line("C=28=N=" + who + "=M=" + v(wolves + " wolf(s) roam " + World.MAP_TITLE[ro.room] + " now; keep away from the east.") + "=M="
                + v(open + " quest(s) still wait for you. The Elder has work for travellers.") + "=E=0");
        } else if (what.equals("deposit") || what.equals("withdraw")) {
            // a line that asks for an amount: "talk pid npc deposit|withdraw <amount>"
            int n = num(tok(t, 4), -1);
            boolean in = what.equals("deposit");
            // The amount (t[4]) must be positive and at most the coins carried for a deposit, or
            // at most the bank for a withdrawal.
            if (n <= 0 || n > (in ? ro.coins : ro.bank)) {
                r.sh(in ? "You don't have that many coins." : "Your deposit is smaller than that.");
            } else {
                ro.coins += in ? -n : n;
                ro.bank += in ? n : -n;
                r.line("C=18=JB=" + ro.coins).sh("Your deposit is " + ro.bank + " coins.");
            }
        } else if (what.equals("complete")) {
            complete(r, ro, tok(t, 4), num(tok(t, 5), 1), npc);
        } else if (what.equals("shop")) {
            // Clears the market flag, so a later downloadobject reads a row's number as an item
            // code rather than a listing id.
            r.s.market = false;
            StringBuilder b = new StringBuilder("C=40=T=1");
            for (int i = 0; i < World.SHOP.length; i++) {
                int c = World.SHOP[i];
                // Each row is code|code with its type shifted 12 bits up|price|label, and IT
                // repeats the type. For code 7 of type 2: 7 | 2 << 12 = 8199.
                b.append("=N=").append(c).append('|').append(c | World.I_TYPE[c] << 12).append('|').append(World.I_PRICE[c]).append('|')
                    .append(label(c, "", World.I_PRICE[c])).append("=IT=").append(World.I_TYPE[c]);
            }
            r.line(b.append("=E=0").toString());
        } else if (what.equals("buy")) {
            // The text after four tokens. Its last word is the count when the text has a space:
            // "Herb 3" buys 3 of "Herb", and "Herb" alone buys 1.
            String label = rest(cmd, 4).trim();
            int sp = label.lastIndexOf(' ');
            buy(r, ro, sp > 0 ? label.substring(0, sp) : label, sp > 0 ? num(label.substring(sp + 1), 0) : 1);
        } else if (what.equals("sell")) {
            // The sell list shows half prices (sellPrice true).
            itemList(r, 88, ro.bag, true, "Your bag is empty.");
        } else if (what.equals("store") || what.equals("takeout")) {
            itemList(r, 2, ro.store, false, "Your storage is empty.");
        } else if (what.equals("take_item")) {
            Item it = ro.store.remove(num(tok(t, 4), -1));
            if (it == null) {
                r.sh("That is not in your storage.");
            } else {
                // A storage key that clashes with a bag key gets a fresh one, so the bag entry it
                // lands on is not overwritten.
                if (ro.bag.containsKey(it.key)) it.key = ro.nextKey++;
                ro.bag.put(it.key, it);
                r.line(bagLine(it, 1)).sh("You took " + World.I_NAME[it.code] + " out of storage.");
            }
        } else if (what.equals("repair")) {
            repairList(r, ro);
        } else if (what.equals("market") || what.equals("mysales")) {
            // Opening the market or my-sales always starts at the first page.
            r.s.marketPage = 0;
            marketList(r, ro, what.equals("mysales"));
        } else if (what.equals("guild")) {
            guildList(r, ro);
        } else if (what.equals("news")) {
            r.line("C=87=M=" + v("Welcome to " + World.MAP_TITLE[ro.room] + ". " + accounts.size() + " account(s), " + roles.size()
                + " role(s) in this world.") + "=T=0");
        } else if (what.equals("event")) {
            // text|0: a timed event with no key options (the client shows it, then RSK closes it)
            r.line("C=41=ID=" + (npc == null ? "0" : npc[0]) + "=call=" + v("Wolf week: each wolf gives 25 experience.") + "|0");
        } else if (what.equals("regions")) {
            r.line(regions());
        } else if (what.equals("sms")) {
            r.line("C=69=O=" + ro.oid + "=D=00000=S=" + v("PAY " + ro.oid));
        } else if (what.equals("wap")) {
            r.line("C=77=U=http://" + v(r.host) + "/recharge").sh("The recharge page is http://" + v(r.host) + "/recharge");
        } else if (what.equals("swap")) {
            // "ok" carries t[6] as "coins|key|key...": the first part is the coins offered, and
            // every later part an item key.
            if (tok(t, 5).equals("ok")) {
                r.s.partner = bot.name;
                Vector<Integer> keys = new Vector<Integer>();
                String[] parts = tok(t, 6).split("\\|");
                for (int i = 1; i < parts.length; i++) keys.addElement(num(parts[i], -1));
                trade(r, ro, keys, num(parts[0], 0));
            } else {
                r.line("C=59=SC=2").sh("The trade was cancelled.");
            }
        } else {
            r.sh(who + " has nothing to say about " + what + ".");
        }
    }

    private static int pack(int code, String count) {
        // Packs code and type into the high 16 bits, 1 at bit 8 and the count in the low byte.
        // Code 7, type 2, count 2 gives 8199 << 16 | 256 | 2 = 537329922.
        return (code | World.I_TYPE[code] << 12) << 16 | 1 << 8 | num(count, 1);
    }

    /** Case 28 to "ask": the villager greets and offers options; the others say their tips. */
    private static void dialog(Reply r, Role ro, String[] npc) {
        if (npc == null) {
            r.sh("There is nobody to talk to here.");
            return;
        }
        String head = "C=28=N=" + npc[2] + "=M=";
        // NPC "14" greets by name and offers Rumours and Goodbye, whose commands come back as talk
        // "rumours" and "none". Every other NPC says its column-5 tip.
        if (npc[0].equals("14")) {
            r.line(head + v("Good day, " + ro.name + ". You look new to " + World.MAP_TITLE[ro.room] + ".") + "=s=Rumours=c=rumours=s=Goodbye=c=none=E=0");
        } else {
            r.line(head + v(npc[5]) + "=E=0");
        }
    }

    /**
     * talk ... complete q<N> <choice> (the panel's confirm): a quest not taken yet is taken with the reward item picked
     * (43, the giver's lines); a finished one is handed in: the goal's items go, that reward comes, the quest leaves
     * the list (66).
     */
    private static void complete(Reply r, Role ro, String what, int choice, String[] npc) {
        // Without "q<N>", the loop picks the lowest-numbered quest in state 2 from this NPC (any
        // NPC when none was found), so a bare "complete" hands in a finished quest.
        int q = what.matches("q[0-9]+") ? num(what.substring(1), 0) : 0;
        for (int i = 1; q == 0 && i < World.QUESTS.length; i++) {
            int[] st = ro.quests.get(i);
            if (st != null && st[0] == 2 && (npc == null || World.QUESTS[i][3].equals(npc[0]))) q = i;
        }
        int[] st = q > 0 && q < World.QUESTS.length ? ro.quests.get(q) : null;
        if (q > 0 && q < World.QUESTS.length && st == null) {
            // The new state is {1 taken, count 0, reward choice}, where choice 2 picks the second
            // reward and anything else the first. progress runs at once, so an item quest counts
            // items already held.
            ro.quests.put(q, new int[] {1, 0, choice == 2 ? 2 : 1});
            progress(r, ro, q);
            giverLine(r, ro, q);
            r.sh("Quest taken: " + World.QUESTS[q][2] + ".");
            return;
        }
        // Handing in needs state 2. A quest still in progress, already handed in or unknown is
        // refused.
        if (st == null || st[0] != 2) {
            r.sh("There is no finished quest to hand in.");
            return;
        }
        String[] d = World.QUESTS[q];
        // An item quest's goal items are taken from as many bag stacks as needed. Goal 5 against
        // stacks of 3 and 4 empties the first and leaves 2 in the second.
        if (d[5].equals("item")) {
            int code = num(d[6], 0), left = num(d[7], 0);
            Item[] its = ro.bag.values().toArray(new Item[0]);
            for (int i = 0; i < its.length && left > 0; i++) {
                if (its[i].code != code) continue;
                int k = Math.min(left, its[i].qty);
                its[i].qty -= k;
                left -= k;
                bagUpdate(r, ro, its[i]);
            }
        }
        st[0] = 3;
        // The reward is the one chosen when taking the quest: columns 12 and 13 for choice 2, 10
        // and 11 otherwise. It is added one at a time, and the bag line shows the last one added.
        int c = num(d[st[2] == 2 ? 12 : 10], 1);
        Item it = null;
        for (int i = 0; i < num(d[st[2] == 2 ? 13 : 11], 1); i++) it = ro.add(c, 1);
        r.line("C=66=O=" + q + "=T=1").line(bagLine(it, 1));
        // Coins come from column 9 and experience from column 8, after the items.
        ro.coins += num(d[9], 0);
        r.line("C=18=JB=" + ro.coins);
        gainExp(r, ro, num(d[8], 0));
        giverLine(r, ro, q);
        r.line("C=30=UP=" + v("Quest complete: " + d[2] + "."));
    }

    /** taskrec pid 0|2 id: view or abandon a quest; taskHelp pid 1 [id]: the quests not taken yet (40 T=50), or where to get one. */
    private static void quests(Reply r, Role ro, String name, String[] t) {
        int q = num(tok(t, 3), 0);
        boolean known = q > 0 && q < World.QUESTS.length;
        // Only three tokens or fewer means a list request. A fourth token is the quest asked
        // about.
        if (name.equals("taskHelp") && t.length <= 3) {
            StringBuilder b = new StringBuilder("C=40=T=50");
            for (int i = 1; i < World.QUESTS.length; i++)
                if (!ro.quests.containsKey(i)) b.append("=N=").append(World.QUESTS[i][2]).append("=O=").append(i);
            // "C=40=T=50" is 9 characters, so a longer builder means at least one quest is listed.
            if (b.length() > 9) r.line(b.append("=E=0").toString());
            else r.sh("You have taken every quest there is.");
        } else if (!known) {
            r.sh("There is no such quest.");
        } else if (name.equals("taskHelp")) {
            r.sh(World.QUESTS[q][2] + ": ask the " + npcName(World.QUESTS[q][3]) + ". " + World.QUESTS[q][4] + ".");
        } else if (!ro.quests.containsKey(q)) {
            r.sh("You have not taken that quest.");
        } else if (tok(t, 2).equals("2")) {
            if (ro.quests.get(q)[0] == 3) {
                r.sh("That quest is already complete.");
            } else {
                ro.quests.remove(q);
                r.line("C=66=O=" + q + "=T=1").sh("You abandoned " + World.QUESTS[q][2] + ".");
                giverLine(r, ro, q);
            }
        } else {
            r.line(questLine(ro, q));
        }
    }

    /**
     * Case 43: name, id (before the rest), category, text with progress, the quest's place (AP "map|x|y": where its
     * monsters live, or its giver stands; the client starts the player there when it loads that map), done flag.
     */
    private static String questLine(Role ro, int q) {
        String[] d = World.QUESTS[q];
        int[] st = ro.quests.get(q);
        String[] at = null;
        // A kill quest's place is the first monster row of its target kind. Other quests, or a
        // kind no row has, fall back to the giver's row.
        for (int i = 0; i < World.MONS.length && d[5].equals("kill"); i++)
            if (World.MONS[i][2].equals(d[6]) && at == null) at = new String[] {World.MONS[i][1], World.MONS[i][5], World.MONS[i][6]};
        for (int i = 0; i < World.NPCS.length && at == null; i++)
            if (World.NPCS[i][0].equals(d[3])) at = new String[] {World.NPCS[i][1], World.NPCS[i][3], World.NPCS[i][4]};
        // The map file comes from the row's room, and the y is moved 16 px down from the row's. K
        // and KM turn on from state 2.
        return "C=43=L=" + d[2] + "=O=" + q + "=S=" + d[1] + "=M=" + v(d[4] + " (" + st[1] + "/" + d[7] + ")") + "=AP=" + World.MAP_FILE[num(at[0], 1)] + "|"
            + at[1] + "|" + (num(at[2], 0) + 16) + "=K=" + (st[0] >= 2 ? 1 : 0) + "=KM=" + (st[0] >= 2 ? v("Return to the " + npcName(d[3])) : "0");
    }

    // ---- items, shops, storage, market, trade --------------------------------------------------

    /** Case 40 item list (T 1/2/5/88: "id|icon|amount|label" and the item's type in IT); never empty. */
    private static void itemList(Reply r, int type, Hashtable<Integer, Item> items, boolean sellPrice, String empty) {
        // An empty table gets only the message, never a list line.
        if (items.isEmpty()) {
            r.sh(empty);
            return;
        }
        StringBuilder b = new StringBuilder("C=40=T=").append(type);
        for (Enumeration<Item> e = items.elements(); e.hasMoreElements();) {
            Item it = e.nextElement();
            // The amount column is half the price (integer) for a sell list, so 15 gives 7, and
            // the count otherwise. A storage label shows " x<count>" only for counts above 1.
            b.append("=N=").append(it.key).append('|').append(it.icon()).append('|').append(sellPrice ? World.I_PRICE[it.code] / 2 : it.qty).append('|')
                .append(label(it.code, sellPrice || it.qty == 1 ? "" : " x" + it.qty, sellPrice ? World.I_PRICE[it.code] / 2 : 0))
                .append("=IT=").append(World.I_TYPE[it.code]);
        }
        r.line(b.append("=E=0").toString());
    }

    /**
     * A row's label in the form the shop, sell and storage lists' painter reads (MenuPanel.paintTradePanel): the name
     * up to the first space, then "价格" and the price up to the next space (when there is a price), then the text, here
     * the item's kind. A bought item's text in the bag is that kind, "。" and its description (case 14 E=1).
     */
    private static String label(int code, String count, int price) {
        // The price part appears only for a positive price, so storage labels, built with price 0,
        // carry just name, count and kind.
        return World.I_NAME[code] + count + (price > 0 ? " 价格" + price : "") + " " + World.I_KIND[World.I_TYPE[code]];
    }

    private static void buy(Reply r, Role ro, String label, int qty) {
        int code = 0;
        for (int i = 0; i < World.SHOP.length; i++) {
            int c = World.SHOP[i];
            // The label matches either the item code as text or a prefix starting with the item's
            // name. No break, so the last matching shop item wins.
            if (label.equals(String.valueOf(c)) || label.startsWith(World.I_NAME[c])) code = c;
        }
        // One purchase is 1 to 99 pieces of a shop item; anything else is refused before any coins
        // move.
        if (code == 0 || qty < 1 || qty > 99) {
            r.sh("The merchant doesn't sell that.");
            return;
        }
        int cost = World.I_PRICE[code] * qty;
        if (ro.coins < cost) {
            r.sh("You need " + cost + " coins.");
            return;
        }
        ro.coins -= cost;
        Item it = null;
        // Each piece is added on its own. Equipment gets a bag line per piece, while other items
        // get one line at the end for the entry the last add returned.
        for (int i = 0; i < qty; i++) {
            it = ro.add(code, 1);
            if (it.equipment()) r.line(bagLine(it, 1));
        }
        if (!it.equipment()) r.line(bagLine(it, 1));
        r.line("C=18=JB=" + ro.coins).sh("You bought " + qty + " " + World.I_NAME[code] + " for " + cost + " coins.");
    }

    private static void repairList(Reply r, Role ro) {
        StringBuilder b = new StringBuilder();
        Vector<Item> eq = equipment(ro);
        for (int i = 0; i < eq.size(); i++) {
            Item it = eq.elementAt(i);
            // Both worn and bagged equipment are listed, when below full durability. The cost is 2
            // coins per missing point: 20/30 costs 20.
            if (it.dur < it.maxDur) b.append("=O=").append(it.key).append("=D=").append(it.dur).append('|').append(it.maxDur).append("=M=").append((it.maxDur - it.dur) * 2);
        }
        if (b.length() == 0) r.sh("Nothing needs repair.");
        else r.line("C=88=TM=0" + b);
    }

    private static Vector<Item> equipment(Role ro) {
        Vector<Item> v = new Vector<Item>();
        for (int i = 0; i < 4; i++) if (ro.worn[i] != null) v.addElement(ro.worn[i]);
        for (Enumeration<Item> e = ro.bag.elements(); e.hasMoreElements();) {
            Item it = e.nextElement();
            if (it.equipment()) v.addElement(it);
        }
        return v;
    }

    private static void repair(Reply r, Role ro, int key) {
        // A key not in the bag is looked up among worn items, and that choice also sets T=12 or
        // T=16 on the reply line.
        boolean worn = ro.bag.get(key) == null;
        Item it = worn ? ro.worn(key) : ro.bag.get(key);
        if (it == null || !it.equipment() || it.dur >= it.maxDur) {
            r.sh("That needs no repair.");
            return;
        }
        // The same 2 coins per missing point that repairList shows.
        int cost = (it.maxDur - it.dur) * 2;
        if (ro.coins < cost) {
            r.sh("The repair costs " + cost + " coins.");
            return;
        }
        ro.coins -= cost;
        it.dur = it.maxDur;
        // the item's text with its new durability, worn (T=12) or in the bag, as 说明 gets it
        r.line("C=88=O=" + key + "=E=0").line(bagLine(it, 3).replace("=T=16=", worn ? "=T=12=" : "=T=16="))
            .line("C=18=JB=" + ro.coins).sh(World.I_NAME[it.code] + " is repaired.");
    }

    /**
     * The market (40 T=80, whose buy the client sends as "shop") a page of MARKET_PAGE at a time, or my sales (T=82).
     * Its painter (MenuPanel.paintItemGrid) names the row under the cursor from itemNames by the row's id: case 14 E=5
     * (T=17, which sets the name alone) gives each row its name first.
     */
    private static void marketList(Reply r, Role ro, boolean mine) {
        r.s.market = true;
        StringBuilder b = new StringBuilder("C=40=T=").append(mine ? 82 : 80);
        // Other sellers' listings are paged by skipping marketPage * 3 of them. My sales start
        // from the first and are capped at 3.
        int n = 0, skip = mine ? 0 : r.s.marketPage * MARKET_PAGE;
        for (int i = 0; i < market.size() && n < MARKET_PAGE; i++) {
            Listing l = market.elementAt(i);
            // The skip counter drops only on listings of the chosen kind, so the other kind never
            // uses up the skip.
            if (l.seller.equals(ro.name) != mine || skip-- > 0) continue;
            n++;
            // Each row's name line goes out before the list line.
            r.line("C=14=O=" + l.id + "=M=" + World.I_NAME[l.item.code] + "=T=17=E=5");
            b.append("=N=").append(l.id).append('|').append(l.item.icon()).append('|').append(l.price).append('|').append(World.I_NAME[l.item.code])
                .append(" x").append(l.item.qty).append(' ').append(v(l.seller)).append("=IT=").append(World.I_TYPE[l.item.code]);
        }
        if (n == 0) r.sh(mine ? "You have nothing on the market." : "The market is empty.");
        else r.line(b.append("=E=0").toString());
    }

    /** Takes qty of a bag item (whole stack when qty covers it); the taken part keeps a new key. */
    private static Item take(Reply r, Role ro, int key, int qty) {
        Item it = ro.bag.get(key);
        // The amount must be 1 to the stack's count; otherwise nothing is taken and null returned.
        if (it == null || qty < 1 || qty > it.qty) return null;
        // Taking a whole stack removes it and returns the same object with its key. A part leaves
        // the rest with a new count and returns a new Item with key 0, which each caller re-keys
        // or keeps.
        if (qty == it.qty) {
            ro.bag.remove(key);
            r.line(bagLine(it, 2));
            return it;
        }
        it.qty -= qty;
        r.line(bagLine(it, 1));
        return new Item(0, it.code, qty);
    }

    /** Puts an item into a role's bag (new key, merged with a stack); a live session is told. */
    private static void give(Role to, Item it) {
        Item got;
        // Equipment keeps its own object under the receiver's next key. Other items go through
        // add, and the line shows the entry add returns.
        if (it.equipment()) {
            it.key = to.nextKey++;
            to.bag.put(it.key, it);
            got = it;
        } else {
            got = to.add(it.code, it.qty);
        }
        Session o = sessionOf(to);
        // The line is queued, so a player online gets it on the next request that is not a login.
        // An offline one gets nothing until entry sends the bag.
        if (o != null) o.outbox.addElement(bagLine(got, 1));
    }

    private static void pay(Role to, int coins, String why) {
        // Coins are added at once. Only the notice waits in the outbox.
        to.coins += coins;
        Session o = sessionOf(to);
        if (o != null) {
            o.outbox.addElement("C=18=JB=" + to.coins);
            o.outbox.addElement("C=30=SH=" + v(why));
        }
    }

    /** The trade with the second player: what was offered goes to her, her offer (two herbs) comes back. */
    private static void trade(Reply r, Role ro, Vector<Integer> keys, int coins) {
        if (coins > ro.coins) {
            r.sh("You don't have that many coins.");
            return;
        }
        for (int i = 0; i < keys.size(); i++) {
            // Each offered key gives its whole bag stack. A key no longer in the bag asks for 1 of
            // nothing, so take returns null and it is skipped.
            Item it = take(r, ro, keys.elementAt(i), ro.bag.get(keys.elementAt(i)) == null ? 1 : ro.bag.get(keys.elementAt(i)).qty);
            if (it != null) give(bot, it);
        }
        ro.coins -= coins;
        bot.coins += coins;
        Item herb = null;
        for (Enumeration<Item> e = bot.bag.elements(); e.hasMoreElements();) {
            Item it = e.nextElement();
            // The last stack of at least two herbs that the enumeration meets. Without one she
            // gives nothing back.
            if (it.code == 7 && it.qty >= 2) herb = it;
        }
        if (herb != null) {
            herb.qty -= 2;
            Item got = ro.add(7, 2);
            r.line(bagLine(got, 1));
        }
        // Clears the partner, offer and lock, so another trade starts from "ask".
        r.s.partner = null;
        r.s.offer.removeAllElements();
        r.s.locked = false;
        r.line("C=18=JB=" + ro.coins).line("C=59=SC=2").sh("The trade with " + bot.name + " is done.");
    }

    private static boolean items(Reply r, String name, String cmd, String[] t) {
        Session s = r.s;
        Role ro = s.role;
        if (name.equals("use")) {
            Item it = ro.bag.get(num(tok(t, 2), -1));
            if (it == null) {
                r.sh("That item is not in your bag.");
            } else if (it.equipment()) {
                // Equipping swaps: the old item in that slot goes back to the bag under its own
                // key, and both moves are sent as E=4 lines between T=16 and T=12.
                int slot = World.slotIndex(World.I_SLOT[it.code]);
                Item old = ro.worn[slot];
                ro.bag.remove(it.key);
                ro.worn[slot] = it;
                r.line("C=14=O=" + it.key + "=N=" + World.I_SLOT[it.code] + "=T=12=T0=16=E=4");
                if (old != null) {
                    ro.bag.put(old.key, old);
                    r.line("C=14=O=" + old.key + "=N=" + World.I_SLOT[old.code] + "=T=16=T0=12=E=4");
                }
                r.sh("You put on the " + World.I_NAME[it.code] + ".");
            } else if (it.code == 1 || it.code == 2 || it.code == 7) {
                if (it.code == 2) ro.mp = Math.min(ro.maxMp(), ro.mp + 30);
                else ro.hp = Math.min(ro.maxHp(), ro.hp + (it.code == 1 ? 50 : 20));
                it.qty--;
                bagUpdate(r, ro, it);
                r.line("C=18=HP=" + ro.hp + "=MP=" + ro.mp);
            } else {
                r.sh("The " + World.I_NAME[it.code] + " can't be used.");
            }
        } else if (name.equals("unwield")) {
            Item it = ro.worn(num(tok(t, 2), -1));
            if (it == null) {
                r.sh("You are not wearing that.");
            } else {
                // Clears the slot from the item's own slot kind, and returns the item to the bag
                // under its key.
                ro.worn[World.slotIndex(World.I_SLOT[it.code])] = null;
                ro.bag.put(it.key, it);
                r.line("C=14=O=" + it.key + "=N=" + World.I_SLOT[it.code] + "=T=16=T0=12=E=4").sh("You took off the " + World.I_NAME[it.code] + ".");
            }
        } else if (name.equals("downloadobject")) {
            int key = num(tok(t, 2), -1);
            // Lookup order: bag, worn, storage, the booth partner's stall, a market listing (only
            // while the market view is open), then the number as an item code. Key 7 found nowhere
            // describes item 7 itself.
            Item it = ro.bag.get(key) != null ? ro.bag.get(key) : ro.worn(key);
            boolean worn = it != null && ro.bag.get(key) == null;
            if (it == null) it = ro.store.get(key);
            // a row of the booth on the screen (listgoods): its seller's item
            Role seller = s.partner == null ? null : roles.get(s.partner);
            if (it == null && seller != null && seller.stall.containsKey(key)) it = seller.bag.get(key);
            // the market's rows are listing ids (the shop's are item codes): the listed item, under its row's id
            for (int i = 0; it == null && r.s.market && i < market.size(); i++) {
                Item listed = market.elementAt(i).item;
                if (market.elementAt(i).id != key) continue;
                it = new Item(key, listed.code, listed.qty);
                // A copy under the listing id keeps the listed durability, so the description
                // shows it.
                it.dur = listed.dur;
            }
            if (it == null && key > 0 && key < World.I_NAME.length) it = new Item(key, key, 1);
            if (it == null) r.sh("There is nothing to tell about that.");
            else r.line(bagLine(it, 3).replace("=T=16=", worn ? "=T=12=" : "=T=16="));
        } else if (name.equals("del") || name.equals("drop")) {
            // "del" names the key at t[3] and "drop" at t[2]. Either removes the whole stack.
            int key = num(tok(t, name.equals("del") ? 3 : 2), -1);
            Item it = ro.bag.remove(key);
            if (it == null) r.sh("That item is not in your bag.");
            else r.line(bagLine(it, 2)).sh("You " + (name.equals("del") ? "destroyed" : "dropped") + " the " + World.I_NAME[it.code] + ".");
        } else if (name.equals("decompose")) {
            int key = num(tok(t, 2), -1), n = num(tok(t, 3), 1);
            Item it = take(r, ro, key, n);
            if (it == null) {
                r.sh("You can't decompose that.");
            } else {
                // Each piece taken gives one Scrap (item 9): decomposing 3 gives 3.
                Item scrap = ro.add(9, n);
                r.line(bagLine(scrap, 1)).sh("You got " + n + " Scrap.");
            }
        } else if (name.equals("downitemlist")) {
            if (ro.pack.isEmpty()) r.sh("Your pack is empty.");
            // An empty pack gets only the message, since the loop sends nothing.
            for (Enumeration<Item> e = ro.pack.elements(); e.hasMoreElements();) r.line(packLine(e.nextElement(), 1));
        } else if (name.equals("exchange")) {
            int key = num(tok(t, 2), -1);
            Item it = ro.bag.remove(key);
            // An item moves between bag and pack under the same key, bag first. A key in neither
            // is refused.
            if (it != null) {
                ro.pack.put(key, it);
                r.line(bagLine(it, 2)).line(packLine(it, 1)).sh("The " + World.I_NAME[it.code] + " went into your pack.");
            } else if ((it = ro.pack.remove(key)) != null) {
                ro.bag.put(key, it);
                r.line(packLine(it, 2)).line(bagLine(it, 1)).sh("The " + World.I_NAME[it.code] + " is back in your bag.");
            } else {
                r.sh("That item is not in your bag.");
            }
        } else if (name.equals("ugr_attr")) {
            r.sh("You have no gem to inlay.");
        } else if (name.equals("repairlist")) {
            repairList(r, ro);
        } else if (name.equals("repair") || name.equals("repair_item")) {
            repair(r, ro, num(tok(t, 2), -1));
        } else if (name.equals("sell")) {
            // The key sits at t[2]. Mode 2 moves the whole stack to storage, and mode 3 lists part
            // of it on the market at t[5] coins with t[6] pieces.
            int key = num(tok(t, 2), -1), mode = num(tok(t, 3), 0);
            Item it = ro.bag.get(key);
            if (it == null) {
                r.sh("That item is not in your bag.");
            } else if (mode == 2) {
                ro.bag.remove(key);
                ro.store.put(key, it);
                r.line(bagLine(it, 2)).sh("The " + World.I_NAME[it.code] + " is in your storage.");
            } else if (mode == 3) {
                int price = num(tok(t, 5), 0), qty = num(tok(t, 6), 1);
                // A price of 0 or less is refused before anything is taken from the bag.
                Item part = price > 0 ? take(r, ro, key, qty) : null;
                if (part == null) {
                    r.sh("Give a price and a count you have.");
                } else {
                    Listing l = new Listing();
                    l.id = nextListing++;
                    l.seller = ro.name;
                    l.item = part;
                    l.price = price;
                    market.addElement(l);
                    r.sh("Your " + World.I_NAME[it.code] + " is on the market for " + price + " coins.");
                }
            } else {
                // Any other mode sells to the shop at half price per piece, in integer math: 3
                // pieces priced 15 give 7 * 3 = 21.
                int qty = num(tok(t, 5), 1);
                Item part = take(r, ro, key, qty);
                if (part == null) {
                    r.sh("You don't have that many.");
                } else {
                    ro.coins += World.I_PRICE[part.code] / 2 * qty;
                    r.line("C=18=JB=" + ro.coins).sh("You sold " + qty + " " + World.I_NAME[part.code] + ".");
                }
            }
        } else if (name.equals("shop")) {
            // The listing id sits at t[4] and the count at t[5], at least 1. Own listings, unknown
            // ids and counts above the listing's are refused.
            int id = num(tok(t, 4), -1), qty = Math.max(1, num(tok(t, 5), 1));
            Listing l = null;
            for (int i = 0; i < market.size(); i++) if (market.elementAt(i).id == id) l = market.elementAt(i);
            if (l == null || l.seller.equals(ro.name) || qty > l.item.qty) {
                r.sh("That offer is gone.");
            } else if (ro.coins < l.price * qty) {
                r.sh("You need " + l.price * qty + " coins.");
            } else {
                ro.coins -= l.price * qty;
                l.item.qty -= qty;
                // A listing sold down to 0 leaves the market.
                if (l.item.qty == 0) market.removeElement(l);
                Item got = ro.add(l.item.code, qty);
                // The seller is paid the full total through pay, which queues the coin update when
                // the seller is online.
                pay(roles.get(l.seller), l.price * qty, ro.name + " bought your " + World.I_NAME[got.code] + ".");
                r.line(bagLine(got, 1)).line("C=18=JB=" + ro.coins).sh("You bought " + qty + " " + World.I_NAME[got.code] + ".");
            }
        } else if (name.equals("value")) {
            int key = num(tok(t, 2), -1), price = num(tok(t, 3), 0);
            if (ro.bag.get(key) == null) r.sh("That item is not in your bag.");
            else if (price <= 0) r.sh(ro.stall.remove(key) != null ? "Taken off your stall." : "Not on your stall.");
            else {
                ro.stall.put(key, price);
                r.sh("On your stall for " + price + " coins.");
            }
        } else if (name.equals("listgoods")) {
            Role seller = find(tok(t, 2));
            Hashtable<Integer, Item> goods = new Hashtable<Integer, Item>();
            if (seller != null) for (Enumeration<Integer> e = seller.stall.keys(); e.hasMoreElements();) {
                int key = e.nextElement();
                // Only stall keys whose item is still in the seller's bag are shown, so a sold or
                // moved item drops out of the booth.
                if (seller.bag.get(key) != null) goods.put(key, seller.bag.get(key));
            }
            if (seller == null || goods.isEmpty()) {
                r.sh((seller == null ? "That player" : seller.name) + " has nothing for sale.");
            } else {
                // Opening a booth makes its seller the session's partner. buy and downloadobject
                // then read that seller's stall.
                s.partner = seller.name;
                StringBuilder b = new StringBuilder("C=40=T=5");
                for (Enumeration<Item> e = goods.elements(); e.hasMoreElements();) {
                    Item it = e.nextElement();
                    // the booth's painter (MenuPanel.paintInventory): the name up to the first space, the text up to
                    // "@", and from "售价" to the end the price; a bought item's text in the bag (GameMessageHandler case
                    // 14 E=1) is the row after its first two words: the price
                    b.append("=N=").append(it.key).append('|').append(it.icon()).append('|').append(seller.stall.get(it.key)).append('|')
                        .append(World.I_NAME[it.code]).append(' ').append(World.I_KIND[World.I_TYPE[it.code]]).append("@ 售价：")
                        .append(seller.stall.get(it.key)).append("=IT=").append(World.I_TYPE[it.code]);
                }
                r.line(b.append("=E=0").toString());
            }
        } else if (name.equals("buy")) {
            Role seller = s.partner == null ? null : roles.get(s.partner);
            int key = num(tok(t, 2), -1);
            Integer price = seller == null ? null : seller.stall.get(key);
            Item it = seller == null ? null : seller.bag.get(key);
            if (price == null || it == null) {
                r.sh("That is not for sale.");
            } else if (ro.coins < price) {
                r.sh("You need " + price + " coins.");
            } else {
                ro.coins -= price;
                // One piece per request. Selling the last piece removes both the bag entry and the
                // stall price.
                if (--it.qty <= 0) {
                    seller.bag.remove(key);
                    seller.stall.remove(key);
                }
                Item got = ro.add(it.code, 1);
                pay(seller, price, ro.name + " bought your " + World.I_NAME[it.code] + ".");
                r.line(bagLine(got, 1)).line("C=18=JB=" + ro.coins).sh("You bought a " + World.I_NAME[it.code] + ".");
            }
        } else if (name.equals("give")) {
            Role to = find(tok(t, 3));
            int key = num(tok(t, 2), -1), qty = num(tok(t, 4), 1);
            // The receiver comes from t[3], key t[2] and count t[4]. Giving to oneself or an
            // unknown role takes nothing.
            Item part = to == null || to == ro ? null : take(r, ro, key, qty);
            if (part == null) {
                r.sh("You can't give that.");
            } else {
                give(to, part);
                Session o = sessionOf(to);
                if (o != null) o.outbox.addElement("C=30=SH=" + v(ro.name + " gave you " + qty + " " + World.I_NAME[part.code] + "."));
                r.sh("You gave " + qty + " " + World.I_NAME[part.code] + " to " + to.name + ".");
            }
        } else if (name.equals("givemoney")) {
            Role to = find(tok(t, 3));
            int n = num(tok(t, 4), 0);
            if (to == null || to == ro || n <= 0 || n > ro.coins) {
                r.sh("You can't give that.");
            } else {
                ro.coins -= n;
                pay(to, n, ro.name + " gave you " + n + " coins.");
                r.line("C=18=JB=" + ro.coins).sh("You gave " + n + " coins to " + to.name + ".");
            }
        } else if (name.equals("swap")) {
            String what = tok(t, 3);
            Role partner = find(tok(t, 2));
            if (what.equals("ask")) {
                // Only the second player accepts a trade. A request to anyone else is told they do
                // not answer.
                if (partner != bot) {
                    r.sh((partner == null ? "That player" : partner.name) + " does not answer.");
                } else {
                    s.partner = bot.name;
                    s.offer.removeAllElements();
                    s.locked = false;
                    r.line("C=59=SC=1").sh(bot.name + " opens the trade.");
                }
            } else if (s.partner == null || !s.partner.equals(bot.name)) {
                r.line("C=59=SC=2");
            } else if (what.equals("lock")) {
                s.locked = tok(t, 4).equals("on");
                s.offer.removeAllElements();
                if (s.locked) {
                    String[] keys = tok(t, 5).split("\\|");
                    // The offer keeps only keys still in the bag. Her answer on locking is a herb
                    // stack, shown with count 2.
                    for (int i = 0; i < keys.length; i++) if (ro.bag.get(num(keys[i], -1)) != null) s.offer.addElement(num(keys[i], -1));
                    Item herb = null;
                    for (Enumeration<Item> e = bot.bag.elements(); e.hasMoreElements();) {
                        Item it = e.nextElement();
                        if (it.code == 7) herb = it;
                    }
                    r.line("C=59=LK=1").line("C=59=N=0=O=" + herb.key + "=M=" + World.I_NAME[herb.code] + "=IT=" + World.I_TYPE[herb.code] + "=P="
                        + herb.icon() + "=DS=" + v(World.I_DESC[herb.code]) + "=S=2");
                } else {
                    r.line("C=59=LK=0");
                }
            } else if (what.equals("trade")) {
                if (!s.locked) r.sh("Lock your offer first.");
                else trade(r, ro, new Vector<Integer>(s.offer), 0);
            } else {
                s.partner = null;
                r.line("C=59=SC=2").sh("The trade was cancelled.");
            }
        } else {
            return false;
        }
        return true;
    }

    // ---- social --------------------------------------------------------------------------------

    private static boolean social(Reply r, String name, String cmd, String[] t) {
        Session s = r.s;
        Role ro = s.role;
        if (name.equals("chat")) {
            // The receiver is t[3] and the channel code t[4] (2 when missing); the text is
            // everything after five tokens.
            chat(r, ro, tok(t, 3), num(tok(t, 4), 2), rest(cmd, 5));
        } else if (name.equals("channel")) {
            int bit = num(tok(t, 3), 0);
            // t[3] is the bit number: "channel pid 0 2 1" sets bit 2 (adds 4), and any value other
            // than "1" clears it.
            if (tok(t, 4).equals("1")) ro.channels |= 1 << bit;
            else ro.channels &= ~(1 << bit);
            r.line("C=18=CS=" + ro.channels);
        } else if (name.equals("who")) {
            // "2" lists friends; anything else lists the players in view, using the same rule as
            // tick.
            if (tok(t, 3).equals("2")) friendList(r, ro);
            else {
                Vector<Role> view = inView(s);
                StringBuilder b = new StringBuilder("C=40=T=7");
                for (int i = 0; i < view.size(); i++)
                    b.append("=N=").append(v(view.elementAt(i).name)).append("=O=").append(view.elementAt(i).oid).append("=ZY=").append(view.elementAt(i).level);
                if (view.isEmpty()) r.sh("Nobody is near you.");
                else r.line(b.append("=E=0").toString());
            }
        } else if (name.equals("addfriend")) {
            // The friend's name is the last token, whatever comes before it.
            Role f = find(t[t.length - 1]);
            if (f == null || f == ro) r.sh("No such player.");
            else if (ro.friends.contains(f.name)) r.sh(f.name + " is already your friend.");
            else {
                ro.friends.addElement(f.name);
                r.sh(f.name + " is now your friend.");
            }
        } else if (name.equals("remfriend")) {
            Role f = find(tok(t, 2));
            if (f == null || !ro.friends.removeElement(f.name)) r.sh("That is not your friend.");
            else {
                r.sh(f.name + " is no longer your friend.");
                // the list on the screen is sent again; emptied, it is one row that says so (case 40 takes no empty list)
                if (!ro.friends.isEmpty()) friendList(r, ro);
                else r.line("C=40=T=6=N=" + v("You have no friends.") + "=O=0=E=0");
            }
        } else if (name.equals("look") || name.equals("equipinfo")) {
            Role o = find(tok(t, 2));
            if (o == null) {
                r.sh("No such player.");
            } else {
                if (name.equals("look")) {
                    // in the profile panel's order: level, name, role id (the sect), the title in the guild, the guild
                    Guild og = guilds.get(o.guild);
                    // Inside a guild the title comes from the guild's table, so a member without
                    // an entry shows "Member". Outside one it is the role's own title.
                    String title = og == null ? o.title : og.titles.get(o.name);
                    r.line("C=80=LS=" + o.level + "|" + v(o.name) + "|" + World.roleId(o.school, o.gender) + "|"
                        + v(title == null ? "Member" : title) + "|" + v(o.guild));
                }
                StringBuilder b = new StringBuilder("C=40=T=12");
                // The icon for slot i is base[i] plus the item code, so code 5 in slot 1 shows as
                // 205. Slot 2 alone is sent with IT 1.
                int[] base = {100, 200, 0, 300};
                for (int i = 0; i < 4; i++) {
                    Item it = o.worn[i];
                    if (it != null) b.append("=N=").append(World.I_NAME[it.code]).append("=NT=").append(v(World.I_DESC[it.code])).append("=P=")
                        .append(base[i] + it.code).append("=IT=").append(i == 2 ? 1 : 0);
                }
                r.line(b.append("=E=0").toString());
            }
        } else if (name.equals("team")) {
            team(r, s, tok(t, 2), tok(t, 3));
        } else if (name.equals("duel")) {
            Role o = find(tok(t, 2));
            // Only a live session can receive a challenge. For the second player, who has none,
            // the next branch decides.
            Session os = o == null ? null : sessionOf(o);
            if (os != null && o != ro) {
                os.outbox.addElement("C=30=SH=" + v(ro.name + " challenges you to a duel."));
                r.sh("Your challenge was sent to " + o.name + ".");
            } else if (o == bot) {
                // the second player takes it up and wins when her level is higher; the winner goes on the loser's enemy list
                Role loser = bot.level > ro.level ? ro : bot;
                r.sh(bot.name + " takes up the duel. " + (loser == ro ? bot.name : ro.name) + " wins.");
                if (loser == ro && !ro.enemies.contains(bot.name)) {
                    ro.enemies.addElement(bot.name);
                    r.line(enemyLine(bot));
                }
            } else {
                r.sh((o == null ? "Nobody" : o.name) + " declines the duel.");
            }
        } else if (name.equals("rescue") || name.equals("rob") || name.equals("flog")) {
            Role o = find(tok(t, 2));
            r.sh((o == null ? "That player" : o.name) + " is not down.");
        } else if (name.equals("delenemy") || name.equals("mouse") || name.equals("offer") || name.equals("hunter")) {
            Role o = find(tok(t, 2));
            if (o == null || !ro.enemies.contains(o.name)) {
                r.sh("That player is not on your enemy list.");
            } else if (name.equals("delenemy")) {
                ro.enemies.removeElement(o.name);
                r.line("C=66=L=" + v(o.name) + "=T=0").sh(o.name + " is off your enemy list.");
            } else if (name.equals("mouse")) {
                r.sh(o.name + " is in " + World.MAP_TITLE[o.room] + " at " + o.x + "," + o.y + ".");
            } else {
                r.sh(name.equals("offer") ? "There is no bounty board here." : "No hunter takes the job.");
            }
        } else if (name.equals("mail")) {
            mail(r, ro, cmd, t);
        } else if (name.equals("taskrec") || name.equals("taskHelp")) {
            quests(r, ro, name, t);
        } else if (name.equals("ranklist") || name.equals("rangelist")) {
            Vector<Role> all = new Vector<Role>(roles.values());
            // Level first, then experience, both highest first. The second player is ranked with
            // everyone.
            java.util.Collections.sort(all, new java.util.Comparator<Role>() {
                public int compare(Role a, Role b) {
                    return a.level != b.level ? b.level - a.level : b.exp - a.exp;
                }
            });
            // the list, and its lines ("*" splits them) in the server's text dialog (case 28), as NPC talk has it
            StringBuilder rs = new StringBuilder(), lines = new StringBuilder();
            // The top ten at most, each as "name Lv<level>", once '|'-joined for RS and once
            // numbered and '*'-joined for the dialog.
            for (int i = 0; i < all.size() && i < 10; i++) {
                rs.append(i == 0 ? "" : "|").append(v(all.elementAt(i).name)).append(" Lv").append(all.elementAt(i).level);
                lines.append(i == 0 ? "" : "*").append(i + 1).append(". ").append(v(all.elementAt(i).name)).append(" Lv").append(all.elementAt(i).level);
            }
            r.line("C=18=RS=" + rs).line("C=28=N=Ranking=M=" + lines + "=E=0");
        } else if (!guild(r, ro, name, cmd, t)) {
            return false;
        }
        return true;
    }

    private static void friendList(Reply r, Role ro) {
        if (ro.friends.isEmpty()) {
            r.sh("You have no friends yet.");
            return;
        }
        StringBuilder b = new StringBuilder("C=40=T=6");
        for (int i = 0; i < ro.friends.size(); i++) {
            Role f = roles.get(ro.friends.elementAt(i));
            // A friend whose role has been deleted is skipped.
            if (f == null) continue;
            // OL is 1 for the second player and for any role held by a session, however long ago
            // that session was seen.
            b.append("=N=").append(v(f.name)).append("=OL=").append(f == bot || sessionOf(f) != null ? 1 : 0).append("=O=").append(f.oid)
                .append("=ZY=").append(f.level);
        }
        r.line(b.append("=E=0").toString());
    }

    /** chat pid 0 to code text: back to the sender as case 20, and to whoever else hears that channel. */
    private static void chat(Reply r, Role ro, String to, int code, String text) {
        // Blank text sends nothing at all.
        if (text.trim().length() == 0) return;
        // Codes 6 and 7 are private (2), 3 is team, 5 is type 4, and everything else is type 1:
        // code 2 gives 1.
        int type = code == 6 || code == 7 ? 2 : code == 3 ? 3 : code == 5 ? 4 : 1;
        String line = "C=20=N=" + v(ro.name) + "=CT=" + v(ro.name + ": " + text) + "=T=" + type;
        // Team chat needs a team. The check comes before any echo, so a refused line is not
        // echoed.
        if (type == 3 && r.s.team.isEmpty()) {
            r.sh("You are not in a team.");
            return;
        }
        // the client logs the line itself on the channels it sends with codes other than 5 and 7 (DialogForm)
        if (code == 5 || code == 7) r.line(line);
        if (type == 2) {
            Role o = find(to);
            if (o == null) {
                r.sh("No such player: " + to + ".");
            } else if (o == bot) {
                r.line("C=20=N=" + bot.name + "=CT=" + v(bot.name + ": You said \"" + text + "\".") + "=T=2");
            } else if (sessionOf(o) != null) {
                // A private line to a live player is queued. To an offline role it vanishes
                // silently.
                sessionOf(o).outbox.addElement(line);
            }
            return;
        }
        for (Enumeration<Session> e = sessions.elements(); e.hasMoreElements();) {
            Session o = e.nextElement();
            if (o == r.s || o.role == null) continue;
            // Type 1 reaches only the same room and type 3 only team members. Type 4 has no
            // filter, so it reaches every logged-in session.
            if (type == 1 && o.role.room != ro.room || type == 3 && !r.s.team.contains(o.role.name)) continue;
            o.outbox.addElement(line);
        }
    }

    private static String teamList(Session s) {
        StringBuilder b = new StringBuilder("C=40=T=10");
        for (int i = 0; i < s.team.size(); i++) {
            Role m = roles.get(s.team.elementAt(i));
            // Each entry shows the member's name followed by "/" and the room number, so members
            // on other maps can be seen.
            if (m != null) b.append("=N=").append(v(m.name)).append('/').append(m.room).append("=O=").append(m.oid).append("=ZY=").append(m.level);
        }
        return b.append("=E=0").toString();
    }

    private static void leaveTeam(Session s) {
        for (int i = 0; i < s.team.size(); i++) {
            Role m = roles.get(s.team.elementAt(i));
            Session o = m == null ? null : sessionOf(m);
            if (o == null || o == s) continue;
            // Each other online member drops this role, and a team left with fewer than two is
            // emptied, so nobody stays in a team alone.
            o.team.removeElement(s.role.name);
            if (o.team.size() < 2) o.team.removeAllElements();
            o.outbox.addElement(teamList(o));
            o.outbox.addElement("C=30=SH=" + v(s.role.name + " left the team."));
        }
        s.team.removeAllElements();
        // Leaving also stops following.
        s.follow = null;
    }

    /** Case 34 naming the follower: the spot it steers to, where the leader stands, while the two share a map. */
    private static void leaderAt(Reply r, Session s) {
        // Sent only while both are on the same map. It carries the follower's own object id with
        // the leader's stored spot.
        if (s.follow != null && s.follow.room == s.role.room) r.line("C=34=O=" + s.role.oid + "=X=" + s.follow.x + "=Y=" + s.follow.y);
    }

    /** team pid name with|follow|demise|out, team pid 0 dismiss|unfollow */
    private static void team(Reply r, Session s, String who, String what) {
        // The name may be a role name or an object id. dismiss and unfollow ignore it, which is
        // why they come before the unknown-player check.
        Role ro = s.role, o = find(who);
        if (what.equals("dismiss")) {
            leaveTeam(s);
            r.line(teamList(s)).sh("The team is dismissed.");
        } else if (what.equals("unfollow")) {
            s.follow = null;
            r.sh("You stop following.");
        } else if (o == null || o == ro) {
            r.sh("No such player.");
        } else if (what.equals("with")) {
            Session os = sessionOf(o);
            // The second player can join without a session. Other roles must be held by one.
            if (o != bot && os == null) {
                r.sh(o.name + " is not online.");
                return;
            }
            // A new team starts with the asker. The partner, when online, gets a copy of the list,
            // so later changes on one side are not seen by the other.
            if (s.team.isEmpty()) s.team.addElement(ro.name);
            if (!s.team.contains(o.name)) s.team.addElement(o.name);
            if (os != null) {
                os.team = new Vector<String>(s.team);
                os.outbox.addElement(teamList(os));
                os.outbox.addElement("C=30=SH=" + v(ro.name + " teamed up with you."));
            }
            r.line(teamList(s)).sh(o.name + " joined your team.");
        } else if (what.equals("follow")) {
            s.follow = o;
            leaderAt(r, s);
            r.sh("You follow " + o.name + ".");
        } else if (what.equals("demise")) {
            if (!s.team.contains(o.name)) {
                r.sh(o.name + " is not in your team.");
                return;
            }
            s.team.removeElement(o.name);
            // Moving a member to the front makes that member leader, as the list is in leading
            // order.
            s.team.insertElementAt(o.name, 0);
            r.line(teamList(s)).sh(o.name + " leads the team now.");
        } else if (what.equals("out")) {
            if (!s.team.removeElement(o.name)) {
                r.sh(o.name + " is not in your team.");
                return;
            }
            Session os = sessionOf(o);
            if (os != null) {
                os.team.removeAllElements();
                os.outbox.addElement(teamList(os));
                os.outbox.addElement("C=30=SH=" + v("You left the team."));
            }
            // A team down to one member is dissolved.
            if (s.team.size() < 2) s.team.removeAllElements();
            r.line(teamList(s)).sh(o.name + " left the team.");
        } else {
            r.sh("Team: " + what + "?");
        }
    }

    /** mail pid 0 send to kind amount fee title body / open id / get id name count fee / del id */
    private static void mail(Reply r, Role ro, String cmd, String[] t) {
        String what = tok(t, 3);
        Letter l = null;
        // For open, get and del, t[4] is a letter id looked up in the role's mailbox.
        for (int i = 0; i < ro.mail.size(); i++) if (String.valueOf(ro.mail.elementAt(i).id).equals(tok(t, 4))) l = ro.mail.elementAt(i);
        if (what.equals("send")) {
            Role to = find(tok(t, 4));
            String kind = tok(t, 5);
            // For send, t[4] names the receiver, t[5] is "coin" or an item key, t[6] the amount,
            // t[7] the postage due and t[8] the title. The body is the text after nine tokens.
            int amount = num(tok(t, 6), 0), fee = num(tok(t, 7), 0);
            if (to == null) {
                r.sh("No such player: " + tok(t, 4) + ".");
                return;
            }
            l = new Letter();
            l.id = nextLetter++;
            l.from = ro.name;
            l.to = to.name;
            l.title = tok(t, 8);
            l.body = rest(cmd, 9);
            // Negative postage counts as 0.
            l.fee = Math.max(0, fee);
            l.time = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
            if (kind.equals("coin")) {
                if (amount <= 0 || amount > ro.coins) {
                    r.sh("You don't have that many coins.");
                    return;
                }
                ro.coins -= amount;
                l.coins = amount;
                r.line("C=18=JB=" + ro.coins);
            } else if (num(kind, 0) > 0) {
                // An item attachment takes at least one piece. The part gets the receiver's next
                // key, so it cannot clash with the receiver's own items.
                Item part = take(r, ro, num(kind, 0), Math.max(1, amount));
                if (part == null) {
                    r.sh("You don't have that item.");
                    return;
                }
                part.key = to.nextKey++;
                l.item = part;
            }
            to.mail.addElement(l);
            Session o = sessionOf(to);
            // A letter to oneself is shown in this reply. A letter to another online player is
            // queued.
            if (o == r.s) r.line(letterLine(l, false));
            else if (o != null) o.outbox.addElement(letterLine(l, false));
            r.sh("Your letter to " + to.name + " is on its way.");
            if (to == bot) {
                // the second player answers at once and sends back what came with the letter
                to.mail.removeElement(l);
                Letter a = new Letter();
                a.id = nextLetter++;
                a.from = bot.name;
                a.to = ro.name;
                a.title = "Re:" + l.title;
                a.body = "Thank you, " + ro.name + (l.coins > 0 || l.item != null ? ". I send back what you sent." : ".");
                a.time = l.time;
                a.coins = l.coins;
                a.item = l.item;
                if (a.item != null) a.item.key = ro.nextKey++;
                ro.mail.addElement(a);
                r.line(letterLine(a, false));
            }
        } else if (l == null) {
            r.sh("There is no such letter.");
        } else if (what.equals("open")) {
            // Opening marks flag 1 as 2. Other flags stay.
            if (l.flag == 1) l.flag = 2;
            r.line(letterLine(l, true));
        } else if (what.equals("get")) {
            if (l.item == null && l.coins == 0) {
                r.sh("The letter has nothing attached.");
            } else if (l.fee > ro.coins) {
                r.sh("The postage due is " + l.fee + " coins.");
            } else {
                // Taking the attachment credits the letter's coins minus the postage, and passes
                // the postage to the sender when that role still exists.
                ro.coins += l.coins - l.fee;
                if (l.fee > 0 && roles.get(l.from) != null) pay(roles.get(l.from), l.fee, ro.name + " paid for your letter.");
                if (l.item != null) {
                    // An equipment attachment goes into the bag as it is, under the key given when
                    // sent. Other items merge through add.
                    Item it = l.item.equipment() ? l.item : ro.add(l.item.code, l.item.qty);
                    if (l.item.equipment()) ro.bag.put(it.key, it);
                    r.line(bagLine(it, 1));
                }
                // The letter is emptied of coins, item and postage, so a second "get" finds
                // nothing attached.
                l.item = null;
                l.coins = 0;
                l.fee = 0;
                r.line("C=18=JB=" + ro.coins).line("C=89=ID=" + l.id + "=FJ=0=SF=0").sh("You took the attachment.");
            }
        } else if (what.equals("del")) {
            ro.mail.removeElement(l);
            r.sh("The letter is deleted.");
        } else {
            r.sh("Mail: " + what + "?");
        }
    }

    /** Case 89: FJ is 0, "key|name|icon|type|text|count" or "coin|...|amount". */
    private static String letterLine(Letter l, boolean body) {
        // FJ is the item's fields, or a coin entry "coin|coins|0|0|coins|<amount>", or "0" when
        // nothing is attached.
        String fj = l.item != null ? l.item.key + "|" + World.I_NAME[l.item.code] + "|" + l.item.icon() + "|" + World.I_TYPE[l.item.code] + "|"
            + v(World.I_DESC[l.item.code]) + "|" + l.item.qty : l.coins > 0 ? "coin|coins|0|0|coins|" + l.coins : "0";
        // In the list form the body is the text "null"; only opening sends it.
        return "C=89=ID=" + l.id + "=NA=" + v(l.from) + "=TI=" + v(l.title) + "=MS=" + (body ? v(l.body) : "null") + "=FJ=" + fj + "=SF=" + l.fee
            + "=FL=" + l.flag + "=TM=" + v(l.time);
    }

    private static boolean guild(Reply r, Role ro, String name, String cmd, String[] t) {
        Guild g = guilds.get(ro.guild);
        if (name.equals("bp")) {
            // The guild name (t[3]) passes through v, and that cleaned name is both the table key
            // and what members carry.
            String gn = v(tok(t, 3));
            if (g != null) r.sh("You are already in a guild.");
            else if (guilds.containsKey(gn)) r.sh("That guild name is taken.");
            else if (ro.coins < 50) r.sh("Founding a guild costs 50 coins.");
            else {
                g = new Guild();
                g.name = gn;
                g.leader = ro.name;
                g.members.addElement(ro.name);
                g.titles.put(ro.name, "Leader");
                guilds.put(gn, g);
                ro.guild = gn;
                ro.coins -= 50;
                r.line("C=18=BPN=" + gn + "=JB=" + ro.coins).sh("You founded the guild " + gn + ".");
            }
            return true;
        }
        // Names outside this list return false, so other gets them. For a listed name, the
        // caller's reply is always handled here.
        if (!(name.equals("league") || name.equals("partyrank") || name.equals("appoint") || name.equals("setrank") || name.equals("rescind")
            || name.equals("contribute") || name.equals("secede") || name.equals("expel") || name.equals("recruit"))) return false;
        if (g == null) {
            r.sh("You are not in a guild.");
            return true;
        }
        boolean leader = g.leader.equals(ro.name);
        // setrank names its target at t[3], and the rest at t[2]. The lookup runs even for
        // commands that use no target.
        Role o = find(name.equals("setrank") ? tok(t, 3) : tok(t, 2));
        if (name.equals("league")) {
            // More than three tokens saves the text after three as the alliance text. Fewer shows
            // it.
            if (t.length > 3) {
                g.text = v(rest(cmd, 3));
                r.sh("The alliance text is saved.");
            } else {
                // the client draws each '*' line whole (about 38 characters fit the screen): lines of at most 30
                StringBuilder b = new StringBuilder("C=30=LG=").append(g.name);
                String rest = g.text;
                // Cuts at the last space within the first 30 characters, or at 30 when there is
                // none, trimming each remainder. "a 40-char text" with a space at 27 gives a
                // 27-character line and the rest.
                for (int cut; rest.length() > 30; rest = rest.substring(cut).trim()) {
                    cut = rest.lastIndexOf(' ', 30) > 0 ? rest.lastIndexOf(' ', 30) : 30;
                    b.append('*').append(rest.substring(0, cut));
                }
                r.line(b.append('*').append(rest).toString());
            }
        } else if (name.equals("partyrank")) {
            // the guild's jobs: each member with the title (T=29 shows the names only, so the title goes with the name)
            StringBuilder b = new StringBuilder("C=40=T=29");
            for (int i = 0; i < g.members.size(); i++) {
                Role m = roles.get(g.members.elementAt(i));
                String title = m == null ? null : g.titles.get(m.name);
                if (m != null) b.append("=N=").append(v(m.name + " - " + (title == null ? "Member" : title))).append("=O=").append(m.oid);
            }
            r.line(b.append("=E=0").toString());
        } else if (name.equals("contribute")) {
            int n = num(tok(t, 3), 0);
            if (n <= 0 || n > ro.coins) r.sh("You don't have that many coins.");
            else {
                ro.coins -= n;
                g.funds += n;
                r.line("C=18=JB=" + ro.coins).sh("The guild funds are " + g.funds + " coins.");
            }
        } else if (name.equals("secede")) {
            g.members.removeElement(ro.name);
            ro.guild = "";
            if (g.members.isEmpty()) guilds.remove(g.name);
            else if (leader) g.leader = g.members.elementAt(0);
            r.line("C=18=BPN= ").sh("You left " + g.name + ".");
        } else if (!leader) {
            r.sh("Only the leader can do that.");
        } else if (o == null) {
            r.sh("No such player.");
        } else if (name.equals("recruit")) {
            // A role already in any guild cannot be recruited. It gets no title entry, so lists
            // show it as "Member".
            if (o.guild.length() > 0) r.sh(o.name + " is already in a guild.");
            else {
                o.guild = g.name;
                g.members.addElement(o.name);
                Session os = sessionOf(o);
                if (os != null) os.outbox.addElement("C=18=BPN=" + g.name);
                r.sh(o.name + " joined " + g.name + ".");
            }
        } else if (!g.members.contains(o.name)) {
            r.sh(o.name + " is not in the guild.");
        } else if (name.equals("expel") && o == ro) {
            r.sh("You can't expel yourself; leave the guild instead.");
        } else if (name.equals("expel")) {
            g.members.removeElement(o.name);
            g.titles.remove(o.name);
            o.guild = "";
            Session os = sessionOf(o);
            if (os != null) os.outbox.addElement("C=18=BPN= ");
            r.sh(o.name + " was expelled.");
        } else {
            // appoint gives "Elder", setrank the cleaned text at t[4], and rescind (the last
            // listed name) "Member".
            String title = name.equals("appoint") ? "Elder" : name.equals("setrank") ? v(tok(t, 4)) : "Member";
            g.titles.put(o.name, title);
            r.sh(o.name + " is now " + title + ".");
        }
        return true;
    }

    /** The guild's members (case 40 T=13): name, id, level and title. */
    private static void guildList(Reply r, Role ro) {
        Guild g = guilds.get(ro.guild);
        if (g == null) {
            r.sh("You are not in a guild. Found one: Jian Gang.");
            return;
        }
        StringBuilder b = new StringBuilder("C=40=T=13");
        for (int i = 0; i < g.members.size(); i++) {
            Role m = roles.get(g.members.elementAt(i));
            if (m == null) continue;
            String title = g.titles.get(m.name);
            // A member with no title entry is listed as "Member".
            b.append("=N=").append(v(m.name)).append("=O=").append(m.oid).append("=ZY=").append(m.level).append("=NT=").append(title == null ? "Member" : v(title));
        }
        r.line(b.append("=E=0").toString());
    }

    // ---- system and the rest -------------------------------------------------------------------

    private static void other(Reply r, String name, String cmd, String[] t) {
        Role ro = r.s.role;
        if (name.equals("switchHelp") || name.equals("ai") || name.equals("switchTeam") || name.equals("savekey")) {
            // The text after two tokens is kept per role. enter resends savekey, and admin "tip"
            // checks switchHelp, where "1" means help is off.
            ro.settings.put(name, rest(cmd, 2));
            if (name.equals("switchHelp")) r.sh(tok(t, 2).equals("1") ? "Help is off." : "Help is on.");
            else if (name.equals("ai")) r.sh("Auto-fight level " + tok(t, 2) + ".");
            else if (name.equals("switchTeam")) r.sh("Team mode " + tok(t, 2) + ".");
        } else if (name.equals("locked")) {
            return;
        } else if (name.equals("roominfo")) {
            // The room comes from t[3], the current room when missing. Rooms outside the map
            // tables are refused.
            int room = num(tok(t, 3), ro.room);
            if (room < 1 || room >= World.MAP_FILE.length) {
                r.sh("Nothing is known about that place.");
                return;
            }
            // Unlike inView, this lists every session holding a role in the room, however long ago
            // it was last seen, along with the second player.
            StringBuilder who = new StringBuilder(room == bot.room ? bot.name : "");
            for (Enumeration<Session> e = sessions.elements(); e.hasMoreElements();) {
                Session o = e.nextElement();
                if (o.role != null && o.role.room == room) who.append(who.length() > 0 ? ", " : "").append(o.role.name);
            }
            StringBuilder mons = new StringBuilder();
            Vector<String[]> ms = of(World.MONS, room);
            // Monsters are listed per table row, as "<name> Lv<level>".
            for (int i = 0; i < ms.size(); i++) mons.append(i > 0 ? ", " : "").append(ms.elementAt(i)[2]).append(" Lv").append(ms.elementAt(i)[3]);
            // case 85 DS: the region's lines, '*' between them
            r.line("C=85=DS=" + v(World.MAP_TITLE[room] + " (level " + World.MAP_MIN[room] + "-" + World.MAP_MAX[room] + ")") + "*"
                + v("Players: " + (who.length() > 0 ? who.toString() : "none")) + "*" + v("Monsters: " + (mons.length() > 0 ? mons.toString() : "none")));
        } else if (name.equals("cash")) {
            r.sh("The code " + v(tok(t, 3)) + " is not valid.");
        } else if (name.equals("push")) {
            r.sh("Your recommendation to " + tok(t, 3) + " was sent.");
        } else if (name.equals("regedit")) {
            r.sh("Registration is closed.");
        } else if (name.equals("agent")) {
            r.sh("There is no agent here.");
        } else if (name.equals("lookValue")) {
            int n = 0, sum = 0;
            for (int i = 0; i < market.size(); i++) {
                n++;
                sum += market.elementAt(i).price;
            }
            // The integer average of all listing prices, own listings included: 15 and 20 give 17.
            r.sh(n == 0 ? "The market is empty." : "Average market price: " + sum / n + " coins.");
        } else if (name.equals("page_up") || name.equals("page_down")) {
            int others = 0;
            // Pages count only other sellers' listings, as marketList does.
            for (int i = 0; i < market.size(); i++) if (!market.elementAt(i).seller.equals(r.s.role.name)) others++;
            int page = r.s.marketPage + (name.equals("page_up") ? -1 : 1);
            // A page must start before the last such listing. With 7 listings, pages 0 to 2 exist,
            // and page 3 (9 >= 7) is refused.
            if (page < 0 || page * MARKET_PAGE >= others) {
                r.sh("There are no more pages.");
            } else {
                r.s.marketPage = page;
                marketList(r, r.s.role, false);
            }
        } else {
            r.sh(name + " is not available here.");
        }
    }

    /**
     * What the server does to a player by itself, asked as "/admin/<role>/<what>" (a test's GET): kick (18 Err), error
     * (30 Err), tip (87 T=1: a help box, while the role has help on), relog (30 L=3: log in again), drop (the next
     * request gets no answer: a lost connection), keep (37 G: load the map's files from the record store), evict (37 N,
     * D: drop them from the cache), forget (37 R: delete their stores), letters (89: twenty letters from the second player,
     * more than the mail box shows at once). "settings" answers the role's kept settings.
     */
    private static String admin(String[] q) {
        // Only "<role>/<what>" with exactly two parts is accepted, and only for a role some
        // session holds. Anything else is "no such player".
        Role ro = q.length == 2 ? roles.get(q[0]) : null;
        Session s = null;
        for (Enumeration<Session> e = sessions.elements(); e.hasMoreElements();) {
            Session o = e.nextElement();
            if (ro != null && o.role == ro) s = o;
        }
        if (s == null) return "no such player in the world\n";
        String map = World.MAP_FILE[ro.room], image = String.valueOf(World.MAP_IMAGE[ro.room]);
        // Answers the settings table's text directly, without queuing anything.
        if (q[1].equals("settings")) return ro.settings + "\n";
        // Each action below is queued in the outbox, so it reaches the client in its next answered
        // request that is not a login.
        if (q[1].equals("kick")) {
            s.outbox.addElement("C=18=Err=" + v("The server has disconnected " + ro.name + "."));
        } else if (q[1].equals("error")) {
            s.outbox.addElement("C=30=Err=" + v("The server could not save " + ro.name + "'s bag."));
        } else if (q[1].equals("tip")) {
            // With help switched off (switchHelp "1"), the tip is not queued, and the answer says
            // so.
            if ("1".equals(ro.settings.get("switchHelp"))) return "help is off for " + ro.name + "\n";
            s.outbox.addElement("C=87=M=" + v("Tip for " + ro.name + ": the Herald has news and services.") + "=T=1");
        } else if (q[1].equals("relog")) {
            s.outbox.addElement("C=30=L=3");
        } else if (q[1].equals("drop")) {
            // the JVM's HTTP client sends a POST once more when the server closes without an answer
            s.drop = 2;
        } else if (q[1].equals("keep")) {
            s.outbox.addElement("C=37=G=" + map + "|" + image);
        } else if (q[1].equals("evict")) {
            s.outbox.addElement("C=37=N=" + map + "=D=" + image);
        } else if (q[1].equals("forget")) {
            s.outbox.addElement("C=37=R=" + map);
        } else if (q[1].equals("letters")) {
            // Twenty notes are added to the mailbox, and each is also queued as its own line.
            for (int i = 1; i <= 20; i++) {
                Letter l = new Letter();
                l.id = nextLetter++;
                l.from = bot.name;
                l.to = ro.name;
                l.title = "Note " + i;
                l.body = "Note " + i + " from " + bot.name + ".";
                l.time = new SimpleDateFormat("MM-dd HH:mm").format(new Date());
                ro.mail.addElement(l);
                s.outbox.addElement(letterLine(l, false));
            }
        } else {
            return "no such action\n";
        }
        return q[1] + " " + ro.name + "\n";
    }

    /** The second player: on the village map, a few herbs on her stall and on the market. */
    private static void makeBot() {
        // Her account is never put in the accounts table, so no login reaches her role.
        Account a = new Account();
        a.user = "";
        a.pass = "";
        bot = new Role();
        bot.name = World.BOT;
        bot.account = a;
        bot.oid = World.BOT_OID;
        bot.school = World.SCHOOLS[0];
        bot.gender = World.FEMALE;
        // Her level decides duels. Her room and spot fix where inView and roominfo show her.
        bot.level = World.BOT_LEVEL;
        bot.room = World.BOT_ROOM;
        bot.x = World.BOT_X;
        bot.y = World.BOT_Y;
        bot.hp = bot.maxHp();
        bot.mp = bot.maxMp();
        // her item keys apart from the players' (from 501), as a server's are, so a booth row's key is no asker's item
        bot.nextKey = 9001;
        // Six herbs go on her stall at 12 coins. Her worn weapon (item 3) takes the next key after
        // the herbs.
        Item herbs = bot.add(7, 6);
        bot.stall.put(herbs.key, 12);
        bot.worn[0] = new Item(bot.nextKey++, 3, 1);
        Listing l = new Listing();
        l.id = nextListing++;
        l.seller = bot.name;
        // A separate five-herb listing at 15 coins each, with key 0, made here so the market is
        // never empty at start.
        l.item = new Item(0, 7, 5);
        l.price = 15;
        market.addElement(l);
        // She is registered by name, so find, ranks and friend lists reach her.
        roles.put(bot.name, bot);
    }
}
