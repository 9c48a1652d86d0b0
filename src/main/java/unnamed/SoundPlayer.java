package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * player plays music as MIDI; pendingPlayer plays effects as WAV. Events are received but ignored.
 */
public class SoundPlayer implements PlayerListener {
	  String musicPath = null;
	  String pendingPath = null;
	  String currentPath = null;
	  String mimeType;
	  String pendingMime;
	  static String cachedKey = null;
	  int loopCount;
	  int pendingLoopCount;
	  Player player = null;
	  Player pendingPlayer = null;
	  InputStream stream = null;
	  InputStream pendingStream = null;
	  protected static boolean musicEnabled = true;
	  protected static boolean sfxEnabled = true;

	  public SoundPlayer() {
	    this.loopCount = 0;
	    this.pendingLoopCount = 0;
	  }

	  public void playerUpdate(Player player, String event, Object data) {
	  }
	/**
	 * Selection 0 sets the music loop count, any other the effect loop count.
	 */
	public void setLoopCount(int selection, int pointx) {
		if (selection == 0) {
			this.loopCount = pointx;
		} else {
			this.pendingLoopCount = pointx;
		}
	}

	public void playSfx(String pointx) {
		if (!sfxEnabled) {
			return;
		}
		this.pendingMime = "audio/x-wav";
		// pendingPlayer is only created while pendingPath is non-null, so equals runs only with a
		// path. The same path restarts the existing player.
		boolean is = (this.pendingPlayer != null) && (this.pendingPath.equals(pointx)) && (this.pendingPath != null);
		if (is) {
			try {
				this.pendingPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.pendingPath = pointx;
			this.startSfx();
		}
	}


	public void playMusic(String key) {
		this.mimeType = "audio/midi";
		this.setMusic(key);
	}

	/**
	 * Releases first so the old player and stream close even when music is off. The path is still
	 * stored.
	 */
	protected synchronized void setMusic(String key) {
		this.release();
		this.musicPath = key;
		if (!musicEnabled) {
			return;
		} else {
			this.startMusic();
		}
	}

	protected void release() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
		if (this.stream != null) {
			try {
				this.stream.close();
			} catch (Exception e) {
			}
			this.stream = null;
		}
	}

	public void reset() {
		this.release();
	}

	/**
	 * Requires a player; with none this throws NullPointerException.
	 */
	public void stopPlayer() {
		try {
			this.player.stop();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public int getState() {
		return this.player.getState();
	}

	/**
	 * Without musicPath, plays the bytes in resourceCache under cachedKey, returning silently if
	 * either is missing. Only a loop count of -1 (loop forever) is applied; otherwise it plays
	 * once. Volume 100 is the top of the 0..100 scale.
	 */
	public void startMusic() {
		this.player = null;
		try {
			if (this.musicPath != null) {
				this.stream = this.getClass().getResourceAsStream(this.musicPath);
			} else {
				if (cachedKey == null) {
					return;
				}
				if (!GraphicsUtil.resourceCache.containsKey(cachedKey)) {
					return;
				}
				this.stream = new ByteArrayInputStream(
						(byte[]) GraphicsUtil.resourceCache.get(cachedKey));
			}
			this.player = Manager.createPlayer(this.stream, this.mimeType);
			this.player.addPlayerListener(this);
			this.player.realize();
			VolumeControl volume = (VolumeControl) this.player.getControl("VolumeControl");
			volume.setLevel(100);
			if (this.loopCount == -1) {
				this.player.setLoopCount(this.loopCount);
			}
			this.player.start();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The last effect's player and stream are closed first. pendingPlayer stays null when no path
	 * is set or creation fails.
	 */
	public void startSfx() {
		if (this.pendingPlayer != null) {
			this.pendingPlayer.close();
		}
		this.pendingPlayer = null;
		if (this.pendingStream != null) {
			try {
				this.pendingStream.close();
			} catch (Exception e) {
			}
			this.pendingStream = null;
		}
		if (this.pendingPath != null) {
			try {
				this.pendingStream = this.getClass().getResourceAsStream(this.pendingPath);
				this.pendingPlayer = Manager.createPlayer(this.pendingStream, this.pendingMime);
				this.pendingPlayer.addPlayerListener(this);
				this.pendingPlayer.realize();
				VolumeControl volume = (VolumeControl) this.pendingPlayer.getControl("VolumeControl");
				volume.setLevel(100);
				if (this.pendingLoopCount == -1) {
					this.pendingPlayer.setLoopCount(this.pendingLoopCount);
				}
				this.pendingPlayer.start();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				// MicroEmulator throws here when the machine has no audio device, and hands out no VolumeControl:
				// the effect is not played and the player's action goes on.
			}
		}
	}
}
