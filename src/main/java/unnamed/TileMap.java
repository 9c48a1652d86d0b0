package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * imageCache and refCounts are static and shared by all maps. Both are keyed by tile id text;
 * counts are stored as decimal strings.
 */
public final class TileMap {
	  public static Hashtable imageCache = new Hashtable(16);
	  public static Hashtable refCounts = new Hashtable(16);
	  private short[]tileIds;
	 private Image[] tileImages;
	  private int layer = 0;

	  private int tile = 0;

	  private short[][] tileFlags;

	  private short[][] collisionShapes;
	  private short[][] objectIds;
	  
	public TileMap() {}

	/**
	 * Mode 0 reads "/map/<name>.bin" from the jar; other modes use the name as given (1 a
	 * resourceCache key, 2 a record name).
	 */
	public TileMap(String jar_mapName, int pointx) {
			if (pointx == 0) {  
				loadData( "/map/" + jar_mapName + ".bin" , pointx);
		    } 
			else {
		    	loadData( jar_mapName , pointx);
		    }
	}

	public void setLayer(int index) {
	    // No object data or an out-of-range index falls back to layer 0; changing layer resets
	    // tile to 0.
	    if ((this.objectIds == null) || (index < 0) || (index >= this.objectIds.length)) {
	        this.layer = 0;
	      } else {
	        if (this.layer != index) {
	          this.setTile( 0);
	        }
	        this.layer = index;
	      }
	}

	public int getLayer() {
		return layer;
	}
	public void setTile(int pointx) {
	    // Accepts 0 up to the current layer's row length minus 4; anything else becomes 0.
	    // objectIds must already be loaded.
	    if ((pointx < 0) || (pointx >= this.objectIds[this.layer].length - 3)) {
	        this.tile = 0;
	      } else {
	        this.tile = pointx;
	      }
	}
	/**
	 * Drops one reference per loaded tile image, under the key loadImages gave it; images whose
	 * count hits zero leave the cache.
	 */
	public void releaseImages() {
	if ( tileImages != null) {
	            for (int index = tileIds.length - 1; index >= 0; index--) {
	              if (tileImages[index] != null) adjustRef(String.valueOf(Math.abs(tileIds[index])),  false);
	            }
	          }
		         tileImages = null;

	}
	/**
	 * Keeps the image under "0" across the clear and gives it a fresh count of 1.
	 */
	public static void clearCache() {
        Image savedImage = null;  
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
	 * An unknown key starts at "1" whether incrementing or not; reaching 0 removes both the count
	 * and the image.
	 */
	private static synchronized void adjustRef(String pointx, boolean buffer) {
		String ref = (String)refCounts.get(pointx);
	    int adjustRef;
	    if (ref!= null) {
	      adjustRef= Integer.parseInt(ref);
	      if (buffer) {
	        adjustRef++;
	      } else {
	    	  adjustRef--;
	      }
	      if (adjustRef == 0) {
			  refCounts.remove(pointx);
			  imageCache.remove(pointx);
      } else {
	        refCounts.put(pointx, String.valueOf(adjustRef));
	      }
	    } else {
	    	refCounts.put(pointx,  "1");
	    }
	  }
	
    /**
     * Shares the source's arrays rather than copying them. pointx, if given, replaces the tile
     * ids. Images then load in mode 3.
     */
    protected void copyFrom(TileMap _this,short[] pointx) {
		this.objectIds = _this.objectIds;
		this.tileFlags = _this.tileFlags;
		this.collisionShapes = _this.collisionShapes;
		if (pointx != null) {
			this.tileIds = null;
			this.tileIds = pointx;
		} else {
			this.tileIds = _this.tileIds;
		}
		loadImages(3);
	}
    
    /**
     * Id 32767 leaves a null slot. A negative id is keyed by its absolute value (-12 becomes "12")
     * and always loads with mode 1. Only images that loaded are cached.
     */
    private void loadImages(int _this) {
	
		int count = tileIds.length;
		tileImages = new Image[count];
		
		for (int pointx = count - 1; pointx >= 0; pointx--) {
			// entries equal to 32767 are skipped
			if (tileIds[pointx] != 32767) {
		        boolean buffer = tileIds[pointx] >= 0;
		        String key = buffer ? String.valueOf(tileIds[pointx]) : String.valueOf(-tileIds[pointx]);
			if (imageCache.containsKey(key)) {
			          tileImages[pointx] = (Image)imageCache.get(key);
			          adjustRef(key, true);
			  }else {
		          if ((_this == 1) || (!buffer)) {
		              tileImages[pointx] = GraphicsUtil.loadImageByMode(null, key, 1);
		            } else {
		              if (_this == 2) {
		                  tileImages[pointx]  = GraphicsUtil.loadImageByMode(null, key, 2);
		                } else {
		                  tileImages[pointx]  = GraphicsUtil.loadImageByMode("/map/", key, 0);
		                }
		            }
		          if (tileImages[pointx] != null) {
		              imageCache.put(key, tileImages[pointx] );
		              adjustRef(key,  true);
		              }
	              key = null;
	            }
			 }
		 }
	  }

	/**
	 * Layout: an unsigned byte count, then that many short tile ids. Next comes a short byte
	 * length, then length/2 big-endian words (10 bytes gives 5 words).
	 */
	private void loadData(String _mapName, int pointx) {
		int count = 0;
		try {
		      DataInputStream start;
		      if (pointx == 1) {
		        ByteArrayInputStream buffer = new ByteArrayInputStream( (byte[])GraphicsUtil.resourceCache.get(_mapName));
		        start = new DataInputStream(buffer);
		        buffer = null;
		      } else if (pointx == 2) {
		    	  ByteArrayInputStream buffer = new ByteArrayInputStream(GraphicsUtil.readRecord(_mapName));
		          start = new DataInputStream(buffer);
		          buffer = null;
		        } else {
		          start = new DataInputStream(getClass().getResourceAsStream(_mapName));
		        }
		      
		        count = start.readUnsignedByte();
		        this.tileIds = new short[count];
		        for (int p = 0; p < count; p++) {
		            this.tileIds[p] = start.readShort();
		          }
		        this.loadImages(pointx);
		        short[] ticket = new short[start.readShort() >> 1];
		        for (int p = 0; p < ticket.length; p++) {
		            int two = start.read() << 8;
		            int one = start.read();
		            ticket[p] = (short)(two + one);
		          }
		        start.close();
		        start = null;
		        
		        int p = 0;
		        count = ticket[(p++)];
		        // Each row takes 6 words and stores 5; the word before the fifth value is skipped.
		        this.tileFlags = new short[count][5];
		        for (int one = 0; one < count; one++) {
		            for (int two = 0; two < 5; two++) {
		                if (two == 4) {
		                    p++;
		                  }
		                this.tileFlags[one][two] = ticket[(p++)];
		              }
		          }
		        count = ticket[(p++)];
		        this.collisionShapes = new short[count][];
		        for (int one = 0; one < count; one++) {
		          // Record size comes from the word after the current one: n gives n*4+2 words,
		          // header included. From index 3 on, indices 3 mod 4 lose 300 and 0 mod 4 lose
		          // 320, e.g. n=1 adjusts indices 3 and 4.
		          short other = ticket[(p + 1)];
		          this.collisionShapes[one] = new short[other * 4 + 2];
		         for (int two = 0; two < other * 4 + 2; two++) {
		            this.collisionShapes[one][two] = ticket[p];
		           byte select = (byte)(two & 0x3);
		                  if (two > 2) {
		                    if (select == 3) {
		                         collisionShapes[one][two] = (short)(collisionShapes[one][two] - 300);
		                      } 
		                    else if (select == 0) {
		                         collisionShapes[one][two] = (short)( collisionShapes[one][two] - 320);
		                       }
		                   }
		             ++p;
	          }
		        }
		        count = ticket[(p++)];
		        this.objectIds = new short[count][];
		        
		        for (int other = 0; other < count; other++) {
		            // Record holds length+2 words, the two header words included.
		            short length = ticket[(p + 1)];
		            this.objectIds[other] = new short[length + 2];
		            for (int one = 0; one < length + 2; one++) {
		                this.objectIds[other][one] = ticket[(p++)];
		              }
		          }
		        ticket = null;
		      }
		    
		      catch (Exception e) {
		        // Any failure is only reported; arrays read before it stay filled.
		        DialogForm.ignore("read:" + _mapName + " error from " + pointx + "--" + e.toString());
		      }
		  }
	
}
