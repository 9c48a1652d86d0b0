// Part of the stand-in game server (see GameServer): the client's wire format seen from the server
// side. Requests are decoded as NetworkThread.encodeMessage writes them; replies are encoded so
// that NetworkThread.decodeMessage/readResponse read them back (frame = length digits + body of
// text runs, file entries A4 A4 and packets A4 A5).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;

import javax.imageio.ImageIO;

final class Wire {
    /** High nibble of a char below 128 -> byte high nibble (the client's own table, both ways). */
    private static final int[] ENC = {0xA0, 0xA0, 0xA0, 0xB0, 0xC0, 0xD0, 0xE0, 0x10};
    private static final int[] DEC = {0, 0x70, 0, 0, 0, 0, 0, 0, 0, 0, 0x20, 0x30, 0x40, 0x50, 0x60, 0};

    private Wire() {
    }

    /**
     * Request body -> command text. Drops a 2-byte prefix (present when the body does not start with
     * C3, the code of 'C') and the trailing "\1". A char >= 128 arrives as two bytes and is ambiguous
     * in places; ASCII decodes exactly.
     */
    static String decodeRequest(byte[] b) {
        int start = 0, end = b.length;
        if (end >= 2 && b[end - 2] == 0x5C && b[end - 1] == 0x31) end -= 2;
        if (end - start > 2 && (b[0] & 255) != 0xC3) start = 2;
        StringBuilder s = new StringBuilder();
        for (int i = start; i < end; i++) {
            int b0 = b[i] & 255, hi = b0 >> 4;
            int b1 = i + 1 < end ? b[i + 1] & 255 : -1;
            boolean single = hi == 1 || (hi >= 10 && hi <= 14);
            boolean viet = b0 == 0x1E && b1 >= 0xA0 && b1 <= 0xF9 && b1 != 0xC3;
            if (single && !viet && (b1 < 0 || b1 > 15)) {
                s.append((char) (DEC[hi] | (b0 & 15)));
                continue;
            }
            if (b1 < 0) break;
            i++;
            if (viet || b1 > 15 || (b0 >= 0x40 && !single && b1 != 0)) s.append((char) (b0 << 8 | b1));
            else if (b1 == 0 && b0 >= 0x80) s.append((char) b0);
            else if (b0 >= 0x40 && !single) s.append((char) (b0 << 8));
            else s.append((char) (b0 << 4 | b1));
        }
        return s.toString();
    }

    /** True when decodeMessage gives c back: ASCII as one byte, else two bytes c>>8, c&255. */
    private static boolean sendable(char c) {
        int h = c >> 12;
        return (c >= 0x20 && c < 0x80) || (c >= 0x80 || c < 0x20) && h != 1 && (h < 10 || h > 14);
    }

    /**
     * Text -> bytes for decodeMessage. A char it can't carry (U+1000-1FFF, U+A000-EFFF, e.g. every
     * precomposed Vietnamese letter) is sent decomposed (NFD), else as '?'. A byte A4 is never left
     * before A4/A5 (a '$' or '%' there becomes a space) or at the end (a space follows), since
     * readResponse would take it for the start of a file entry or packet.
     */
    static byte[] encodeText(String text) {
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (sendable(c)) {
                t.append(c);
                continue;
            }
            String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            for (int k = 0; k < d.length(); k++) t.append(sendable(d.charAt(k)) ? d.charAt(k) : '?');
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int last = -1;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            int first = c >= 0x20 && c < 0x80 ? ENC[c >> 4] | (c & 15) : c >> 8;
            if (last == 0xA4 && (first == 0xA4 || first == 0xA5)) {
                c = ' ';
                first = 0xA0;
            }
            if (c >= 0x20 && c < 0x80) {
                o.write(first);
                last = first;
            } else {
                o.write(c >> 8);
                o.write(c & 255);
                last = c & 255;
            }
        }
        if (last == 0xA4) o.write(0xA0); // a space, which the client's getField trims
        return o.toByteArray();
    }

    /**
     * One reply frame: text lines (joined by '&'), file entries and packets, in order. Every text
     * run that is flushed (before the first file, before a packet, at the end) is either empty or
     * long enough; the run before the first file is never empty; no trailing '&'.
     */
    static final class Frame {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final StringBuilder run = new StringBuilder();
        private boolean fileSeen;

        Frame line(String l) {
            if (run.length() > 0 || body.size() > 0) run.append('&');
            run.append(l);
            return this;
        }

        boolean isEmpty() {
            return run.length() == 0 && body.size() == 0;
        }

        private void flush() {
            if (run.length() == 0) return;
            if (run.length() < 9 && !run.toString().equals("C=0=noop")) line("C=0=noop");
            byte[] b = encodeText(run.toString());
            body.write(b, 0, b.length);
            run.setLength(0);
        }

        /** Flag 0: the client keeps it in its cache only. Text after the first file is not flushed by files. */
        Frame file(String name, byte[] data) {
            return file(name, data, 0);
        }

        /** Flag 1: the client also keeps it in the record store named after it. */
        Frame file(String name, byte[] data, int flag) {
            if (!fileSeen) {
                if (run.length() == 0) line("C=0=noop");
                flush();
                fileSeen = true;
            }
            byte[] info = (flag + "=" + name + "=" + data.length + "#").getBytes();
            body.write(0xA4);
            body.write(0xA4);
            body.write(info, 0, info.length);
            body.write(data, 0, data.length);
            return this;
        }

        Frame packet(int mode, byte[] data) {
            flush();
            body.write(0xA4);
            body.write(0xA5);
            body.write(mode);
            body.write(data.length);
            body.write(data, 0, data.length);
            return this;
        }

        byte[] build() {
            if (isEmpty()) line("C=0=noop");
            flush();
            byte[] digits = String.valueOf(body.size()).getBytes();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(digits, 0, digits.length);
            byte[] b = body.toByteArray();
            o.write(b, 0, b.length);
            return o.toByteArray();
        }
    }

    private static void put(byte[] b, int at, int v, int n) {
        for (int i = n - 1; i >= 0; i--, v >>= 8) b[at + i] = (byte) v;
    }

    /** Packet mode 7 (16 bytes): a hit of src on tgt, the damage and the target's new hp. */
    static byte[] hit(int src, boolean srcPlayer, int skill, int tgt, boolean tgtPlayer, int dmg, int hp, int flags) {
        byte[] b = new byte[16];
        put(b, 0, src, 2);
        b[2] = (byte) (srcPlayer ? 1 : 0);
        put(b, 3, skill, 2);
        put(b, 5, tgt, 2);
        b[7] = (byte) (tgtPlayer ? 1 : 0);
        put(b, 9, dmg, 2);
        put(b, 11, hp, 4);
        b[15] = (byte) flags;
        return b;
    }

    /** Packet mode 6 (14 bytes): a monster at x,y walks to tx,ty. */
    static byte[] move(int id, int x, int y, int tx, int ty, int hp) {
        byte[] b = new byte[14];
        put(b, 0, id, 2);
        put(b, 2, x, 2);
        put(b, 4, y, 2);
        put(b, 6, tx, 2);
        put(b, 8, ty, 2);
        put(b, 10, hp, 4);
        return b;
    }

    /** Packet mode 5 (15 bytes): another player's position, hp and PK flag. */
    static byte[] status(int id, int x, int y, int hp, int maxHp, int pk) {
        byte[] b = new byte[15];
        put(b, 0, id, 2);
        put(b, 2, x, 2);
        put(b, 4, y, 2);
        put(b, 6, hp, 4);
        put(b, 10, maxHp, 4);
        b[14] = (byte) pk;
        return b;
    }

    /**
     * A level file ("HCQ " format read by BattleController.loadLevel): size in tiles of 16 px, the
     * backdrop image id, the top of the walk band, two plain images (kind 1): the map objects' image
     * (index 1) and the sky (index 2); section 3 places a map object (kind 1) at each cell given as
     * column, row pairs; one foreground entry draws the sky from (0, 0) across the map (an entry repeats
     * its image up to 16 times; the image is 80 px wide); sections 2 and 5 empty.
     */
    static byte[] level(int cols, int rows, int imageId, int top, int object, int sky, int[] cells) {
        int n = cells.length / 2, at = 26 + n * 4;
        byte[] b = new byte[at + 8];
        byte[] head = {'H', 'C', 'Q', ' ', (byte) cols, (byte) rows, 16, 16, 0, 0, 0, (byte) top, 1, 2, 1, 0, 0, 1, 2, 0, 0, 1, 2, 0,
            3, (byte) n};
        System.arraycopy(head, 0, b, 0, head.length);
        put(b, 9, imageId, 2);
        put(b, 15, object, 2);
        put(b, 19, sky, 2);
        for (int i = 0; i < n; i++) put(b, 26 + i * 4, cells[i * 2] | cells[i * 2 + 1] << 6 | 1 << 10, 4);
        b[at] = 4;
        b[at + 1] = 1;
        put(b, at + 2, (cols * 16 / 80 - 1) << 8 | 2, 4);
        b[at + 6] = 5;
        return b;
    }

    /**
     * Sprite data (unnamed.Sprite's format): a byte action count, then per action a byte frame count and
     * x, y, width, height (shorts) per frame. Each action's frames lie side by side in one row of the image.
     */
    static byte[] sprite(int actions, int frames, int w, int h) {
        byte[] b = new byte[1 + actions * (1 + frames * 8)];
        b[0] = (byte) actions;
        for (int a = 0, at = 1; a < actions; a++) {
            b[at++] = (byte) frames;
            for (int f = 0; f < frames; f++, at += 8) {
                put(b, at, f * w, 2);
                put(b, at + 4, w, 2);
                put(b, at + 6, h, 2);
            }
        }
        return b;
    }

    /** A blank backdrop: a plain PNG of one colour. */
    static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return o.toByteArray();
    }
}
