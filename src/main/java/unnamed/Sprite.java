package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation player: actions, each a run of frames cut from one image.
 *
 * .sprite layout (big-endian, read with DataInputStream): an unsigned byte action count, then for
 * each action an unsigned byte frame count followed by four shorts per frame, x, y, width and
 * height, the frame's region of the image. A frame is drawn with its bottom centre on the point.
 *
 * imageCache and refCounts are static and shared by all sprites; both are keyed by role id text.
 */
public class Sprite {
	public static Hashtable imageCache;
	private static Hashtable refCounts;

	Image image;
	private String name;
	// frames[action] holds x, y, width, height for each frame in turn
	short[][] frames;
	private int action;
	private int frame;
	private boolean mirrored;
	private boolean visible = true;
	private int frameDelay;
	private long lastStep;

	static {
		init();
	}

	public Sprite(String spriteFile, String pngFile) {
		this(spriteFile, GraphicsUtil.loadImage(pngFile));
	}

	public Sprite(String spriteFile, Image img) {
		name = spriteFile;
		image = img;
		loadData(spriteFile, 0);
	}

	/**
	 * Mode 0 reads "/skill<name>.sprite" and "/skill<name>.png" from the jar. Mode 1 reads the data
	 * under name in GraphicsUtil.resourceCache, mode 2 the record store called name; both take the
	 * image under name without its first letter ("s12" gives "12").
	 */
	public Sprite(String name, int mode) {
		this.name = name;
		if (mode == 0) {
			image = GraphicsUtil.loadImageByMode("/skill", name, 0);
			loadData("/skill" + name + ".sprite", 0);
		} else {
			image = GraphicsUtil.loadImageByMode(null, name.substring(1), mode);
			loadData(name, mode);
		}
	}

	/**
	 * Shares the source's frames, image and name; the copy starts at action 0, frame 0.
	 */
	public Sprite(Sprite src) {
		name = src.name;
		image = src.image;
		frames = src.frames;
	}

	public static void init() {
		imageCache = new Hashtable(16);
		refCounts = new Hashtable(16);
	}

	public static void clearAll() {
		imageCache.clear();
		refCounts.clear();
	}

	/**
	 * Adds (add) or drops one reference to the image under key; at zero the count and the image
	 * leave the cache.
	 */
	public static synchronized void adjustRef(String key, boolean add) {
		Integer count = (Integer) refCounts.get(key);
		int refs = (count == null ? 0 : count.intValue()) + (add ? 1 : -1);
		if (refs > 0) {
			refCounts.put(key, new Integer(refs));
		} else {
			refCounts.remove(key);
			imageCache.remove(key);
		}
	}

	/**
	 * Changing the action goes back to its first frame; an index out of range selects action 0.
	 */
	public void setAction(int index) {
		if (index < 0 || index >= actionCount()) {
			index = 0;
		}
		if (action != index) {
			action = index;
			frame = 0;
		}
	}

	public int getAction() {
		return action;
	}

	public int actionCount() {
		return frames == null ? 0 : frames.length;
	}

	public String getName() {
		return name;
	}

	private int frameCount() {
		return actionCount() == 0 ? 0 : frames[action].length >> 2;
	}

	/**
	 * Moves one frame on, from the last back to the first. With a frame delay set, calls that come
	 * sooner than the delay after the last step do nothing.
	 */
	public void nextFrame() {
		if (frameDelay > 0) {
			long now = System.currentTimeMillis();
			if (now - lastStep < frameDelay) {
				return;
			}
			lastStep = now;
		}
		frame = isFinished() ? 0 : frame + 1;
	}

	/**
	 * True on the action's last frame.
	 */
	public boolean isFinished() {
		return frame >= frameCount() - 1;
	}

	/**
	 * A frame out of the action's range becomes 0.
	 */
	public void setFrame(int index) {
		frame = (index < 0 || index >= frameCount()) ? 0 : index;
	}

	public int getFrame() {
		return frame;
	}

	/**
	 * Back to the first frame, facing as drawn.
	 */
	public void resetFrame() {
		frame = 0;
		mirrored = false;
	}

	public void setFrameDelay(int ms) {
		frameDelay = ms;
	}

	/**
	 * 0 draws the frames as they are; any other value mirrors them.
	 */
	public void setDirection(int direction) {
		mirrored = direction != 0;
	}

	public void flip() {
		mirrored = !mirrored;
	}

	/**
	 * false hides the sprite, so draw paints nothing.
	 */
	public void setVisible(boolean show) {
		visible = show;
	}

	public void setImage(Image img) {
		image = img;
	}

	public void draw(Graphics g, int x, int y) {
		if (!visible || image == null || frameCount() == 0) {
			return;
		}
		int p = frame << 2;
		g.drawRegion(image, frames[action][p], frames[action][p + 1], frames[action][p + 2], frames[action][p + 3],
				mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Mode 0 reads the jar path, 1 the resourceCache entry, 2 the record store. Any failure is only
	 * reported and leaves the sprite without frames.
	 */
	private void loadData(String source, int mode) {
		try {
			DataInputStream in;
			if (mode == 1) {
				in = new DataInputStream(new ByteArrayInputStream((byte[]) GraphicsUtil.resourceCache.get(source)));
			} else if (mode == 2) {
				in = new DataInputStream(new ByteArrayInputStream(GraphicsUtil.readRecord(source)));
			} else {
				in = new DataInputStream(getClass().getResourceAsStream(source));
			}
			short[][] data = new short[in.readUnsignedByte()][];
			for (int a = 0; a < data.length; a++) {
				data[a] = new short[in.readUnsignedByte() << 2];
				for (int p = 0; p < data[a].length; p++) {
					data[a][p] = in.readShort();
				}
			}
			in.close();
			frames = data;
		} catch (Exception e) {
			DialogForm.ignore("read:" + source + " error from " + mode + "--" + e.toString());
		}
	}
}
