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
 * player plays music as MIDI; sfxPlayer plays effects as WAV. Events are received but ignored.
 */
public class SoundPlayer implements PlayerListener {
	  String musicPath = null;
	  String sfxPath = null;
	  String currentPath = null;
	  String mimeType;
	  String sfxMimeType;
	  static String cachedKey = null;
	  int loopCount;
	  int sfxLoopCount;
	  Player player = null;
	  Player sfxPlayer = null;
	  InputStream stream = null;
	  InputStream sfxStream = null;
	  protected static boolean musicEnabled = true;
	  protected static boolean sfxEnabled = true;

	  public SoundPlayer() {
	    this.loopCount = 0;
	    this.sfxLoopCount = 0;
	  }

	  public void playerUpdate(Player player, String event, Object data) {
	  }
	/**
	 * Selection 0 sets the music loop count, any other the effect loop count.
	 */
	public void setLoopCount(int selection, int count) {
		if (selection == 0) {
			this.loopCount = count;
		} else {
			this.sfxLoopCount = count;
		}
	}

	public void playSfx(String path) {
		if (!sfxEnabled) {
			return;
		}
		this.sfxMimeType = "audio/x-wav";
		// sfxPlayer is only created while sfxPath is non-null, so equals runs only with a
		// path. The same path restarts the existing player.
		boolean samePath = (this.sfxPlayer != null) && (this.sfxPath.equals(path)) && (this.sfxPath != null);
		if (samePath) {
			try {
				this.sfxPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.sfxPath = path;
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
	 * The last effect's player and stream are closed first. sfxPlayer stays null when no path
	 * is set or creation fails.
	 */
	public void startSfx() {
		if (this.sfxPlayer != null) {
			this.sfxPlayer.close();
		}
		this.sfxPlayer = null;
		if (this.sfxStream != null) {
			try {
				this.sfxStream.close();
			} catch (Exception e) {
			}
			this.sfxStream = null;
		}
		if (this.sfxPath != null) {
			try {
				this.sfxStream = this.getClass().getResourceAsStream(this.sfxPath);
				this.sfxPlayer = Manager.createPlayer(this.sfxStream, this.sfxMimeType);
				this.sfxPlayer.addPlayerListener(this);
				this.sfxPlayer.realize();
				VolumeControl volume = (VolumeControl) this.sfxPlayer.getControl("VolumeControl");
				volume.setLevel(100);
				if (this.sfxLoopCount == -1) {
					this.sfxPlayer.setLoopCount(this.sfxLoopCount);
				}
				this.sfxPlayer.start();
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
