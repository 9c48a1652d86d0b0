/*
 * Loads a tile animation from one binary source (a jar path, a resourceCache entry or a record
 * store), puts its tile images in the shared static cache, and parses the rest into pieces, frames
 * and actions. The two-argument constructor and copyFrom take one cache reference per tile image
 * they get, and releaseImages gives them back. setAction and setFrame pick a position within the
 * loaded actions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * imageCache and refCounts are static and shared by all tile animations. Both are keyed by tile id text;
 * counts are stored as decimal strings.
 */
public final class TileAnimation {
	  /**
	   * Maps a tile key, the id's absolute value as decimal text, to its loaded Image.
	   */
	  public static Hashtable imageCache = new Hashtable(16);
	  public static Hashtable refCounts = new Hashtable(16);
	  private short[]tileIds;
	 private Image[] tileImages;
	  private int action = 0;

	  private int frame = 0;

	  private short[][] pieces;

	  private short[][] frames;
	  private short[][] actions;
	  
	public TileAnimation() {}

	/**
	 * Mode 0 reads "/map/<name>.bin" from the jar; other modes pass name to loadData unchanged, as
	 * a resourceCache key (1) or a record store name (2).
	 */
	public TileAnimation(String name, int mode) {
			if (mode == 0) {  
				loadData( "/map/" + name + ".bin" , mode);
		    } 
			else {
		    	loadData( name , mode);
		    }
	}

	public void setAction(int index) {
	    // No action data or an out-of-range index falls back to action 0; changing action resets
	    // frame to 0.
	    if ((this.actions == null) || (index < 0) || (index >= this.actions.length)) {
	        this.action = 0;
	      } else {
	        if (this.action != index) {
	          this.setFrame( 0);
	        }
	        this.action = index;
	      }
	}

	public int getAction() {
		return action;
	}
	public void setFrame(int index) {
	    // Accepts 0 up to the current action's row length minus 4; anything else becomes 0.
	    // actions must already be loaded.
	    if ((index < 0) || (index >= this.actions[this.action].length - 3)) {
	        this.frame = 0;
	      } else {
	        this.frame = index;
	      }
	}
	/**
	 * Drops one reference per loaded tile image, under the key loadImages gave it; images whose
	 * count hits zero leave the cache.
	 */
	public void releaseImages() {
	if ( tileImages != null) {
	            for (int index = tileIds.length - 1; index >= 0; index--) {
	              // The key is the absolute id, the same text loadImages used for a negative id;
	              // slots with no image, from a skipped or failed id, drop no reference.
	              if (tileImages[index] != null) adjustRef(String.valueOf(Math.abs(tileIds[index])),  false);
	            }
	          }
		         tileImages = null;

	}
	public static void clearCache() {
        Image savedImage = null;  
        // Image "0" is held aside while both tables go to clearTable and is then put back; if
        // refCounts no longer has "0", its count restarts at "1" whatever it was before.
        if (imageCache.containsKey( "0") ) {
          savedImage = (Image)imageCache.get( "0") ;
        }
        BattleController.clearTable(imageCache);
        BattleController.clearTable(refCounts);
        if (savedImage != null) {
          imageCache.put( "0", savedImage);
          adjustRef(  "0", true);
        }
	}
	   
	/**
	 * Counts are decimal strings: "3" with add false stores "2", and "1" with add false removes
	 * the key from both tables. A key with no stored count gets "1" whatever add says.
	 */
	private static synchronized void adjustRef(String key, boolean add) {
		String ref = (String)refCounts.get(key);
	    int refs;
	    if (ref!= null) {
	      refs= Integer.parseInt(ref);
	      if (add) {
	        refs++;
	      } else {
	    	  refs--;
	      }
	      if (refs == 0) {
			  refCounts.remove(key);
			  imageCache.remove(key);
      } else {
	        refCounts.put(key, String.valueOf(refs));
	      }
	    } else {
	    	refCounts.put(key,  "1");
	    }
	  }
	
    /**
     * Shares the source's arrays rather than copying them. ids, if given, replaces the tile
     * ids. Images then load in mode 3.
     */
    protected void copyFrom(TileAnimation src,short[] ids) {
		this.actions = src.actions;
		this.pieces = src.pieces;
		this.frames = src.frames;
		if (ids != null) {
			this.tileIds = null;
			this.tileIds = ids;
		} else {
			this.tileIds = src.tileIds;
		}
		// Mode 3 is neither 1 nor 2, so non-negative ids load from the jar under "/map/" and
		// negative ones from resourceCache.
		loadImages(3);
	}
    
    private void loadImages(int mode) {
	
		int count = tileIds.length;
		tileImages = new Image[count];
		
		for (int index = count - 1; index >= 0; index--) {
			// entries equal to 32767 are skipped
			if (tileIds[index] != 32767) {
		        boolean nonNegative = tileIds[index] >= 0;
		        // A negative id shares its positive's key, e.g. -12 gives "12", but on a cache
		        // miss it loads through mode 1.
		        String key = nonNegative ? String.valueOf(tileIds[index]) : String.valueOf(-tileIds[index]);
			// A cache hit shares the image and adds a reference; only a miss reads from the
			// source.
			if (imageCache.containsKey(key)) {
			          tileImages[index] = (Image)imageCache.get(key);
			          adjustRef(key, true);
			  }else {
		          if ((mode == 1) || (!nonNegative)) {
		              tileImages[index] = GraphicsUtil.loadImageByMode(null, key, 1);
		            } else {
		              if (mode == 2) {
		                  tileImages[index]  = GraphicsUtil.loadImageByMode(null, key, 2);
		                } else {
		                  tileImages[index]  = GraphicsUtil.loadImageByMode("/map/", key, 0);
		                }
		            }
		          // A failed load is neither cached nor counted, which leaves a null slot that
		          // releaseImages skips.
		          if (tileImages[index] != null) {
		              imageCache.put(key, tileImages[index] );
		              adjustRef(key,  true);
		              }
	              key = null;
	            }
			 }
		 }
	  }

	private void loadData(String source, int mode) {
		int count = 0;
		try {
		      DataInputStream in;
		      if (mode == 1) {
		        ByteArrayInputStream buffer = new ByteArrayInputStream( (byte[])GraphicsUtil.resourceCache.get(source));
		        in = new DataInputStream(buffer);
		        buffer = null;
		      } else if (mode == 2) {
		    	  ByteArrayInputStream buffer = new ByteArrayInputStream(GraphicsUtil.readRecord(source));
		          in = new DataInputStream(buffer);
		          buffer = null;
		        } else {
		          in = new DataInputStream(getClass().getResourceAsStream(source));
		        }
		      
		        // Layout: an unsigned byte tile count, that many shorts of ids, then a short
		        // holding the byte length of the word block; images load before the block is read.
		        count = in.readUnsignedByte();
		        this.tileIds = new short[count];
		        for (int p = 0; p < count; p++) {
		            this.tileIds[p] = in.readShort();
		          }
		        this.loadImages(mode);
		        // The length is in bytes, so 10 gives five words, each put together big-endian
		        // from two single-byte reads.
		        short[] words = new short[in.readShort() >> 1];
		        for (int p = 0; p < words.length; p++) {
		            int two = in.read() << 8;
		            int one = in.read();
		            words[p] = (short)(two + one);
		          }
		        in.close();
		        in = null;
		        
		        int p = 0;
		        count = words[(p++)];
		        this.pieces = new short[count][5];
		        for (int one = 0; one < count; one++) {
		            for (int two = 0; two < 5; two++) {
		                // Each piece spans six words and the fifth is skipped, so a record
		                // a,b,c,d,x,e stores a,b,c,d,e.
		                if (two == 4) {
		                    p++;
		                  }
		                this.pieces[one][two] = words[(p++)];
		              }
		          }
		        count = words[(p++)];
		        this.frames = new short[count][];
		        for (int one = 0; one < count; one++) {
		          // A frame's second word n sets its size: the row copies n*4+2 words, header
		          // included, so n=2 takes ten.
		          short other = words[(p + 1)];
		          this.frames[one] = new short[other * 4 + 2];
		         for (int two = 0; two < other * 4 + 2; two++) {
		            this.frames[one][two] = words[p];
		           // From index 3 on, the values at indices 3, 7, 11 and so on lose 300, and those
		           // at 4, 8, 12 and so on lose 320.
		           byte select = (byte)(two & 0x3);
		                  if (two > 2) {
		                    if (select == 3) {
		                         frames[one][two] = (short)(frames[one][two] - 300);
		                      } 
		                    else if (select == 0) {
		                         frames[one][two] = (short)( frames[one][two] - 320);
		                       }
		                   }
		             ++p;
	          }
		        }
		        count = words[(p++)];
		        this.actions = new short[count][];
		        
		        for (int other = 0; other < count; other++) {
		            // An action row copies its second word plus two words, header included, so a
		            // length of 3 takes five.
		            short length = words[(p + 1)];
		            this.actions[other] = new short[length + 2];
		            for (int one = 0; one < length + 2; one++) {
		                this.actions[other][one] = words[(p++)];
		              }
		          }
		        words = null;
		      }
		    
		      catch (Exception e) {
		        // Fields assigned before the failure keep what was read; the rest keep their
		        // earlier values.
		        DialogForm.ignore("read:" + source + " error from " + mode + "--" + e.toString());
		      }
		  }
	
}
