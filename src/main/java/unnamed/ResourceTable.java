/*
 * Loads bundled data through open. The key "map" fills BattleController's world map grid and
 * offsets, and any other key reads "/key.res" as a string table. Strings are keyed by the decimal
 * text of each id, so getString(7) looks up "7". entries stays null when a .res file fails the
 * header check, and getString then returns null for every id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ResourceTable {
		private Hashtable entries;
		private ResourceTable(String key) throws IOException {
			if(key.equals("map")){
				this.readWorldMap();
			}else{
				this.readResource(key);
			}
		}

		public String getString(int id) {
			if (entries == null)
				return null;
			return (String) entries.get(String.valueOf(id));
		}

		public static final ResourceTable open(String key) throws IOException {
			return new ResourceTable(key);
		}
		
		private void readResource(String key) throws IOException {
			int i;
			DataInputStream inputStream = null;
			try {
				
				inputStream = new DataInputStream(
	                    getClass().getResourceAsStream("/" + key + ".res"));
				int header = inputStream.readInt();
				if (header != -296924912) {
					return;
				}
				
				 header = inputStream.readInt();
				// The second int is the size of the record table at 8 bytes per record, with one
				// extra end record, so 32 gives 3 strings.
				final int count = (header >> 3) - 1;
				int ids[] =  new int[count]; 
				int offset[] =  new int[count + 1];
				 
				for (i = 0; i < count; i++) {
					ids[i] = inputStream.readInt();
					// Offsets keep only their low 24 bits.
					offset[i] = inputStream.readInt() & 0xFFFFFF;
				}
				// Skips the end record's id; its offset marks where string data stops.
				inputStream.skip(4L);
				offset[count] = inputStream.readInt() & 0xFFFFFF;
				// Offsets count from the start of the file, past the two leading ints and the
				// table. So offset[count] - 8 - header is the data length: header 32 and end
				// offset 60 give 20 bytes, and string i starts at offset[i] - offset[0].
				byte[] data = new byte[offset[count] - 8 - header];
				inputStream.readFully(data);
				this.entries = new Hashtable(count);
				for (i = 0; i < count; i++) {
					this.entries.put(String.valueOf(ids[i]), this.readUtf(data,
							(offset[i] - offset[0]),
							(offset[i + 1] - offset[i])));
				}
				data = null;
				ids = null;
				offset = null;
			} finally {
				if (inputStream != null)
					inputStream.close();
				inputStream = null;
			}
		}
		
		/**
		 * Reads rows, columns and offsets as signed bytes, then rows*columns shorts, row by
		 * row. Errors are printed and the grid may be partly filled.
		 */
		void readWorldMap(){
			 DataInputStream dataInputStream = new DataInputStream( getClass().getResourceAsStream( "/worldMap.data" ));

			 try{
			  BattleController.worldMapRows = dataInputStream.readByte();
			  BattleController.worldMapColumns = dataInputStream.readByte();
			  BattleController.mapOffsetX = dataInputStream.readByte();
			  BattleController.mapOffsetY = dataInputStream.readByte();
			  // Only layer 0 is filled, indexed by row and then column.
			  BattleController. mapLayers[0] = new short[ BattleController.worldMapRows][ BattleController.worldMapColumns];
			    for(int x=0;x< BattleController.worldMapRows;x++){
			    	for(int y=0;y< BattleController.worldMapColumns;y++){
			    		 BattleController. mapLayers[0][x][y] = dataInputStream.readShort();
			    	    }
			    	}
			 }catch(Exception e){
				 e.printStackTrace();
			 }finally{
				 try{dataInputStream.close();}
				 catch(Exception e){e.printStackTrace();}
			 }
	 }
		

		

		/**
		 * readUTF expects a 2-byte big-endian length before modified UTF-8 bytes, so that length
		 * is built in front of the copied bytes. Returns null when the bytes do not decode.
		 */
		private String readUtf(byte[] data, int sourceIndex, int byteCount) {
			int utfLength = byteCount;
			byte[] mutf = new byte[utfLength + 2];
			mutf[0] = (byte) (utfLength >> 8);
			mutf[1] = (byte) utfLength;
			System.arraycopy(data, sourceIndex, mutf, 2, utfLength);
			try {
				ByteArrayInputStream t = new ByteArrayInputStream(mutf);
				DataInputStream inputStream = new DataInputStream(t);
				String result = inputStream.readUTF();
				inputStream = null;
				t = null;
				return result;
			} catch (Exception e) {
				return null;
			}
		}
}
