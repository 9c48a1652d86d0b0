/*
 * Static drawing, text and record-store helpers shared by the game's screens. Images come from
 * compact bundled resources that loadImage rebuilds into complete image bytes, from raw bytes in
 * resourceCache, or from single-record stores, and the digit, icon and face sheets are loaded
 * lazily into static fields on first draw. Text goes through wrapText and drawFormattedString,
 * which both read smallFont and the '@'-prefixed colour and face codes, so smallFont and charUnit
 * must be set before either is called. Each persisted value lives in its own store as record 1,
 * which saveRecord and writeRecord overwrite and readRecord and openDataInput read back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import fenmeRio.FenmeRio;

public class GraphicsUtil {

	/**
	 * Measured by wrapText and selected by drawFormattedString, so it must be assigned before
	 * either is called.
	 */
	public static Font smallFont;
	public static Font largeFont;

	/**
	 * Nominal pixel width of one character; wrapText divides line widths by it, so it must be
	 * nonzero and no larger than any line width passed in.
	 */
	public static byte charUnit;
	public static byte timeLabelWidth;
	public static byte smallFontHeight;
	public static byte largeFontHeight;

	/**
	 * Digit sheets for drawNumber, each holding the digits 0 to 9 left to right in equal cells;
	 * each stays null until its first use loads it.
	 */
	public static Image number0Image = null;
	public static Image number1Image = null;
	public static Image number1YellowImage = null;
	public static Image number2Image = null;
	public static Image number3Image = null;
	public static Image number4Image = null;
	public static Image number5Image = null;
	public static Image saNumImage = null;

	/**
	 * Icon sheets loaded on the first call of drawChatFace, drawWeaponIcon or drawEquipIcon
	 * respectively, then reused.
	 */
	protected static Image chatFaceImage = null;
	protected static Image weaponImage = null;
	protected static Image equipImage = null;

    /**
     * Maps a name to undecoded image bytes that loadImageByMode decodes in mode 1; 48 is only the
     * initial capacity.
     */
    public static Hashtable resourceCache = new Hashtable(48);

	/**
	 * Built once by drawPanel on the first call when alpha is supported, then reused for every
	 * panel.
	 */
	private static Image tileBackgroundImage;

	private GraphicsUtil() {
	}

    /**
     * Replaces every occurrence left to right without rescanning inserted text, so replace("ab",
     * "X", "aabab") gives "aXX"; any null argument returns null.
     */
    public static String replace ( String subStr, String replaceStr, String org) {
		if ((org == null) || (subStr == null) || (replaceStr == null))
			return null;

		StringBuffer sb = new StringBuffer();
		int begin = 0;
		int temp = 0;

		// Each pass keeps the text before the match, appends the replacement, and continues on the
		// remainder after the match.
		while ((begin = org.indexOf(subStr)) != -1) {
			temp = begin;
			sb.append(org.substring(0,begin) + replaceStr);
			org = org.substring(begin + subStr.length());
			begin = -1;
		}

		sb.append(org);
		return sb.toString();
	}

	/**
	 * Rebuilds complete image bytes from a compact resource that stores only a length prefix and
	 * the variable bytes, filling the fixed bytes around them here. Returns null when the resource
	 * is missing or any step throws.
	 */
	public static Image loadImage(String imageName) {
		InputStream inputStream = null;
		try {
			int bufPos = -1;
			inputStream = FenmeRio.app.getClass().getResourceAsStream(imageName);
			if (inputStream == null)
				return null;

			byte dataLength[] = new byte[2];
			inputStream.read(dataLength, 0, 2);
			// The two prefix bytes form a big-endian unsigned length; a negative signed byte is
			// shifted by 256, so prefix bytes 0x01,0x2C give 1*256+44 = 300.
			int IDAT_LENGTH = (dataLength[0] >= 0 ? dataLength[0] : 256 + dataLength[0]) * 256 + (dataLength[1] >= 0 ? dataLength[1] : 256 + dataLength[1]);

			// Fixed bytes plus the stream's payload: for a length of 300 the buffer is 337 bytes,
			// and the stream must supply 300 bytes after the prefix (1 + 3 + 296).
			byte buffer[] = new byte[IDAT_LENGTH + 33 + 4];

			++bufPos; buffer[bufPos] = (byte) 0x89;
			++bufPos; buffer[bufPos] = (byte) 0x50;
			++bufPos; buffer[bufPos] = (byte) 0x4E;
			++bufPos; buffer[bufPos] = (byte) 0x47;
			++bufPos; buffer[bufPos] = (byte) 0x0D;
			++bufPos; buffer[bufPos] = (byte) 0x0A;
			++bufPos; buffer[bufPos] = (byte) 0x1A;
			++bufPos; buffer[bufPos] = (byte) 0x0A;

			//IHDR_START
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x0D;

			++bufPos; buffer[bufPos] = (byte) 0x49;
			++bufPos; buffer[bufPos] = (byte) 0x48;
			++bufPos; buffer[bufPos] = (byte) 0x44;
			++bufPos; buffer[bufPos] = (byte) 0x52;

			// get IMAGE_WIDTH
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;
			// The single width byte from the stream lands at index 19, after three fixed zero
			// bytes.
			inputStream.read(buffer, ++bufPos, 1);

			// get IMAGE_HEIGHT
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;
			// Three stream bytes fill indexes 23 to 25: the height's low byte and the two bytes
			// after it.
			inputStream.read(buffer, ++bufPos, 3);

			// IHDR
			bufPos += 2;
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;

			// IHDR_END
			inputStream.read(buffer, ++bufPos, IDAT_LENGTH - 4);


			// IEND
			bufPos += (IDAT_LENGTH - 5);
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;
			++bufPos; buffer[bufPos] = (byte) 0x00;

			++bufPos; buffer[bufPos] = (byte) 0x00;

			++bufPos; buffer[bufPos] = (byte) 0x49;
			++bufPos; buffer[bufPos] = (byte) 0x45;
			++bufPos; buffer[bufPos] = (byte) 0x4E;
			++bufPos; buffer[bufPos] = (byte) 0x44;

			++bufPos; buffer[bufPos] = (byte) 0xAE;
			++bufPos; buffer[bufPos] = (byte) 0x42;
			++bufPos; buffer[bufPos] = (byte) 0x60;
			++bufPos; buffer[bufPos] = (byte) 0x82;

			return Image.createImage(buffer, 0, buffer.length);
		} catch (Exception ex) {
			DialogForm.ignore("load error:"+imageName);
			return null;
		} finally {            
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Mode 0 loads the compact resource path+name+".png" through loadImage; mode 1 takes bytes
	 * from resourceCache and any other mode reads the store named name. Returns null when nothing
	 * is found or decoding fails.
	 */
	public static Image loadImageByMode(String path, String name, int mode)
	{
		try
		{
			if (mode == 0)
			{
				return loadImage(path+name+".png");
			}
			else
			{
				byte[] data = null;
				if (mode == 1)
				{
					data = (byte[])resourceCache.get(name);
				}
				else
				{
					data = readRecord(name);
				}

				if (data != null)
				{
					// Unlike mode 0, these bytes must already be a complete encoded image, because
					// they go straight to Image.createImage.
					return Image.createImage(data,0,data.length);
				}
			}
		}
		catch (Exception e)
		{
			DialogForm.ignore("error create image:"+name);
		}

		return null;
	}

	/**
	 * Splits a separator-delimited string of integers, so "3,10,7" with ',' gives {3, 10, 7}. An
	 * empty or non-numeric piece, including one made by a leading or trailing separator, makes
	 * parseInt throw NumberFormatException to the caller.
	 */
	protected static int[] splitToInts(String str, char c) {
		int str_len = str.length();
		int count = 0;
		int value = 0;
		// Counts separators from index 1 onward; a separator at index 0 is not counted.
		while (value < str_len && value != -1) {
			value = str.indexOf(c, value+1);
			if (value != -1)
				count++;
		}

		int[] result = new int[count+1];
		int prev = 0;
		for (int i = 0; i < count; ++i) {
			int next = str.indexOf(c, prev);
			result[i] = Integer.parseInt(str.substring(prev, next));
			prev = next + 1;
		}

		// The text after the last separator, or the whole string when there is none, fills the
		// extra final slot.
		result[count] = Integer.parseInt(str.substring(prev));
		return result;
	}

	/**
	 * Same splitting and counting as splitToInts, but parses each piece as a short, so a value
	 * outside the short range also throws NumberFormatException.
	 */
	protected static short[] splitToShorts(String str, char c) {
		int str_len = str.length();
		int count = 0;
		int value = 0;
		while (value < str_len && value != -1) {
			value = str.indexOf(c, value+1);
			if (value != -1)
				count++;
		}

		short[] result = new short[count+1];
		int prev = 0;
		for (int i = 0; i < count; ++i) {
			int next = str.indexOf(c, prev);
			result[i] = Short.parseShort(str.substring(prev, next));
			prev = next + 1;
		}

		result[count] = Short.parseShort(str.substring(prev));
		return result;
	}

	/**
	 * Splits on c and keeps empty inner pieces, so "a,,b" gives {"a", "", "b"}. One leading
	 * separator is dropped, and null input returns null.
	 */
	protected static String[] splitToStrings(String str, char c) {
		   
		if(str==null){
			return null;
		}
		
		int str_len = str.length();
		int count = 0;
 		// An empty string throws StringIndexOutOfBoundsException here.
 		if(str.charAt(0)==c)
 		{
 			str = str.substring(1);
 			
 		}
		int value = 0;

		//总共用分隔符分成多少块
		while (value < str_len && value != -1) {
		
			value = str.indexOf(c, value+1);
		
			if (value != -1)
				count++;
		
		}
		//多加一个空间存放分隔符分成的最后的部分
		String[] result = new String[count+1];
		int prev = 0;
		int next = str.indexOf(c, prev);
		//如果没有找到分隔符则直接返回原字串
		 
		
		for (int i = 0; i < count+1; ++i) {
			if(next==-1)
			{
				break;
			}
			

			result[i] = str.substring(prev, next);
			prev = next + 1;
			next = str.indexOf(c, prev);
		}
		// str_len is the length before any leading separator was removed; with a trailing
		// separator, as in "a,b,", prev reaches that length and the last slot stays null.
		if( prev>=0 &&  prev < str_len)
		result[count] = str.substring(prev);
		return result;
	}

	/**
	 * Breaks s into lines of at least lineWidth/charUnit characters, growing each line one
	 * character at a time while its smallFont width still fits. "@"+digit colour codes widen the
	 * allowance because they are not drawn. Returns null for null input; the array is trimmed when
	 * lines grow longer than the nominal unit.
	 */
	public static String[] wrapText(String s, int lineWidth) {
		if (s == null)
			return null;

		int s_len = s.length();
		int unitNum = lineWidth / charUnit;
		// numLines is the upper bound if every line held exactly unitNum characters: 25 characters
		// with unitNum 10 give 2 + 1 = 3.
		int numLines = s_len / unitNum + ((s_len % unitNum == 0) ? 0: 1);
		int resultStrScale = 0, finalCharWidth = 0, last = -1;
		int iUnitNum = 0;
		String[] result = new String[numLines];
		int maxWidth = unitNum * charUnit;
		
		if(s.indexOf("@") == -1){
			finalCharWidth = -10;
		}
	
		
		// Pixel width a "@"+digit code takes in the measured substring but not on screen.
		int AtWidth = smallFont.stringWidth("@0");
		
		try{

			
		// iUnitNum is the end index of the current line and pos is how far the line has grown past
		// unitNum, so iUnitNum-unitNum-pos stays the line's start while both grow.
		while (resultStrScale < numLines) {
			iUnitNum += unitNum;
			int pos = 0;
			if (iUnitNum >= s_len) {
				result[resultStrScale] = s.substring(iUnitNum - unitNum);
				break;
			}

			// colour codes "@<digit>" are not drawn, so their width is added to the line's allowance
			finalCharWidth = 0;
			// Checks for a colour code in the current line and raises the allowance once for it.
			last = s.indexOf("@", iUnitNum - unitNum - pos);
			if(last <= iUnitNum && last+1 > iUnitNum - unitNum - pos && last+1 < s_len){
				int charAtPos = s.charAt(last+1);
				if(charAtPos>='0'&& charAtPos<='9'){
					finalCharWidth += AtWidth;
				}
			}
			
			boolean fits;
			// Measures the line plus the next character, so the loop stops before the first
			// character that would overflow maxWidth plus the allowance.
			while(iUnitNum < s_len && (fits = smallFont.substringWidth(s,  iUnitNum-unitNum-pos, unitNum + pos+1) <= (maxWidth +finalCharWidth))){
				
				iUnitNum++;
				pos++;
				if(last > -1 ){
					last = s.indexOf("@", last+1);
					int charAtPos;
					if(last <= iUnitNum && last+1 < s_len && last > iUnitNum -unitNum - pos){
						charAtPos = s.charAt(last+1);
						if(charAtPos>='0'&& charAtPos<='9'){
							finalCharWidth += AtWidth;
						}
						// Each further colour code found inside the grown line widens the
						// allowance again before the next measurement.
						continue;
					}
					
					if(!fits&&last > iUnitNum)
					{
						iUnitNum--;
						pos--;
					}
					last = iUnitNum;
				}
			}
			
			// The last line runs to the end of s and ends the loop without advancing
			// resultStrScale.
			if(iUnitNum >= s_len){
				result[resultStrScale] = s.substring(iUnitNum - unitNum - pos);
				break;
			} 
			result[resultStrScale] = s.substring(iUnitNum - unitNum - pos, iUnitNum);

			resultStrScale += 1;
		}
		}catch(Exception e){
		}
		// Turns the index of the last filled line into a count; if the loop ran through every
		// slot, the count exceeds numLines and the array is returned whole.
		resultStrScale++;
		if (resultStrScale < numLines) {
			String[] newResult = new String[resultStrScale];
			System.arraycopy(result, 0, newResult, 0, resultStrScale);
			result = null;

			return newResult;
		} 
		else {
		return result;
		}
	}
	/**
	 * Colour codes 1 to 9 map to fixed RGB values; 0 and any other code give 0, which the callers
	 * treat as "use the caller's base colour".
	 */
	private static int colorForCode(int code) {
		switch(code) {
		case 1:
			return 0xff0000;
		case 2:
			return 0xff00ff;
		case 3:
			return 0xffcc00;
		case 4:
			return 0x800080;
		case 5:
			return 0x1fb4f2;
		case 6:
			return 0xff99cc;
		case 7:
			return 0x00ff00;
		case 8:
			return 0x00ffff;
		case 9:
			return 0x808000;
		default:
			return 0;
		}
	}

	/**
	 * Draws msg left to right with smallFont, interpreting "@" plus one character. Codes 0 to 9
	 * switch the colour for the text after them, higher codes draw a chat face and advance x by
	 * 17, and an unrecognised pair or a final "@" is drawn as ordinary text.
	 */
	protected static void drawFormattedString(Graphics graphics, int color, String msg, int x, int y) {
		graphics.setFont(smallFont);
		int strLength = msg.length();
		int faceStartIndex = msg.indexOf('@');
		int startPos = 0;
		graphics.setColor(color);
		
		
		
		// Text without codes, or whose only "@" is its last character, is drawn in one call.
		if (faceStartIndex == -1 || faceStartIndex == strLength - 1) {
			graphics.drawString(msg, x, y, 0);
			return;
		}
		else{
			int faceStringIndex = faceIndexOf(msg.charAt(faceStartIndex + 1));
			if (faceStringIndex == -1) {
				// An unknown code is skipped over for searching but left in the text, so it is
				// drawn with the next segment.
				faceStartIndex += 2;
			}
			else {
				if (faceStartIndex != 0) {
					graphics.drawSubstring(msg, 0, faceStartIndex, x, y, 0);
					x += smallFont.substringWidth(msg, 0, faceStartIndex);
				}
				// startPos marks where undrawn text resumes, just after the two code characters.
				startPos = faceStartIndex + 2;
				faceStartIndex = startPos;
				if (faceStringIndex < 10) {
					int tempColor = colorForCode(faceStringIndex);
					if(tempColor == 0) {
						graphics.setColor(color);
					} else {
						graphics.setColor(tempColor);
					}
				}
				else {
					drawChatFace(graphics, x, y, faceStringIndex);
					x += 17;
				}
			}

			// Each pass draws the text between the previous code and the next recognised code,
			// then applies that code; searching continues one character after the "@".
			while (startPos < strLength && faceStartIndex <= strLength && faceStartIndex != -1) {
				faceStartIndex = msg.indexOf('@', faceStartIndex);

				// No further usable "@": the rest of the string is drawn and the method returns.
				if((faceStartIndex == -1) || (faceStartIndex < startPos) || (faceStartIndex >= strLength - 1)) {
					faceStartIndex = -1;
					graphics.drawSubstring(msg, startPos, strLength - startPos, x, y, 0);
					return;
				}

				faceStringIndex = faceIndexOf(msg.charAt(faceStartIndex + 1));
				if (faceStringIndex == -1) {
					++faceStartIndex;
					continue;
				}
				else {
					if (startPos < faceStartIndex) {
						graphics.drawSubstring(msg, startPos, faceStartIndex - startPos, x, y, 0);
						x += smallFont.substringWidth(msg, startPos, faceStartIndex - startPos);
					}
				}
				startPos = faceStartIndex + 2;
				++faceStartIndex;

				if (faceStringIndex < 10) {
					int tempColor = colorForCode(faceStringIndex);
					if(tempColor == 0)
						graphics.setColor(color);
					else
						graphics.setColor(tempColor);
				}
				else {
					drawChatFace(graphics, x, y, faceStringIndex);
					x += 17;
				}
			}
		}
	}

	/**
	 * Maps the character after "@" to a code. '0' to '9' give 0 to 9; '!' to '/' except '"' give
	 * c-23, so '#' gives 12; ':' to '~' give c-33, so 'A' gives 32. Space, '"' and characters from
	 * 127 up give -1.
	 */
	private static int faceIndexOf(char chatChar) {
		char temp = chatChar;

		if (temp >= '0' && chatChar <= '9')
			return chatChar - 48;

		if (temp >= '!' && chatChar < '0' && temp != '"')
			return temp - 23;
		else {
			// These four characters are given fixed codes instead of the c-33 value the range
			// below would produce.
			if (temp == '}')
				return 59;
			else if (temp == 'z')
				return 15;
			else if (temp == 'y')
				return 11;
			else if (temp == '{')
				return 75;
			else {

				if (temp >= ':' && chatChar < '\177')
					return temp - 33;
				else
					return -1;
			}
		}	
	}

	/**
	 * The face sheet is a grid of 16-pixel cells, 8 per row, starting at code 10. Code 27 becomes
	 * cell 17: column 1, row 2, so the sheet is drawn at (x-16, y-32) and the clip shows only that
	 * cell.
	 */
	protected static void drawChatFace(Graphics graphics, int x, int y, int index) {
		index -= 10;

		graphics.setClip(x, y, 16, 16);
		if (chatFaceImage == null)
			chatFaceImage = loadImage("/chatFace.png");

		graphics.drawImage(chatFaceImage, x - (index % 8) * 16, y - (index / 8) * 16, 0);
		// Restores a full-screen clip rather than the caller's previous clip.
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * equipId packs a 1-based row in the hundreds and a 1-based column in the last two digits of a
	 * sheet of 14-pixel cells: 203 draws column 2, row 1 by offsetting the sheet by (-28, -14).
	 */
	protected static void drawEquipIcon(Graphics graphics, int x, int y, int equipId) {
		graphics.setClip(x, y, 14, 14);
		int indexX = equipId % 100 - 1;
		int indexY = (equipId / 100) -1;
		if (equipImage == null)
			equipImage = loadImage("/equip.png");
			
		graphics.drawImage(equipImage, x - indexX * 14, y - indexY * 14, 0);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Same id layout and 14-pixel cells as drawEquipIcon, using the weapon sheet.
	 */
	protected static void drawWeaponIcon(Graphics graphics, int x, int y, int id) {
		graphics.setClip(x, y, 14, 14);
		int yIndex = (id / 100) - 1;
		int xIndex = id % 100 - 1;

		if (weaponImage == null) 
			weaponImage = loadImage("/weapon.png");

		graphics.drawImage(weaponImage, x - 14 * xIndex, y - yIndex * 14, 0);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * img is taken as three equal-width frames side by side, and index 0 to 2 picks the frame
	 * shown through the clip.
	 */
	protected static void drawImageStrip(Graphics graphics, int x, int y, int index, Image img) {
		int unit = img.getWidth() / 3;

		graphics.setClip(x, y, unit, img.getHeight());
		graphics.drawImage(img, x - index * unit, y, 0);
		// Restores the clip only down to MainCanvas.statusBarY, not to the full screen height as
		// the other icon helpers do.
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.statusBarY);
	}

	/**
	 * Indexes 2 and 3 draw 8x6 triangles pointing down and up, 4 a bevelled 17x17 box, 5 and 6
	 * triangles pointing right and left, and 19 a five-line star; any other index draws nothing.
	 */
	protected static void drawMarker(Graphics graphics, int index, int x, int y) {
		switch(index) {
		case 2:
			graphics.setColor(0xe79e2c);
			graphics.fillTriangle(x, y, x + 8, y, x + 4, y + 6);
			break;
		case 3:
			graphics.setColor(0xe79e2c);
			graphics.fillTriangle(x, y + 6, x + 8, y + 6, x + 4, y);
			break;
		case 4:
			graphics.setColor(0x6782d6);
			graphics.drawLine(x, y, x + 16, y);
			graphics.drawLine(x, y, x, y + 16);

			graphics.setColor(0x4966bc);
			graphics.drawRect(x + 1, y + 1, 14, 14);

			graphics.setColor(0x3b529a);
			graphics.drawLine(x + 16, y, x + 16, y + 16);
			graphics.drawLine(x, y + 16, x + 16, y + 16);
			return;
		case 5:
			graphics.setColor(0xffff00);
			graphics.fillTriangle(x, y, x, y + 8, x + 6, y + 4);
			break;
		case 6:
			graphics.setColor(0xffff00);
			graphics.fillTriangle(x + 7, y, x + 7, y + 8, x, y + 4);
			break;
		case 19:
			// This case sets no colour, so the star uses whatever colour the graphics context
			// already has.
			graphics.drawLine(x + 23, y, x + 38, y + 22);
			graphics.drawLine(x + 23, y, x + 9, y + 22);
			graphics.drawLine(x + 47, y + 8, x, y + 8);
			graphics.drawLine(x + 47, y + 8, x + 9, y + 22);
			graphics.drawLine(x + 38, y + 22, x, y + 8);
			break;
		}
	}

    /**
     * Fills a panel background and draws a one-pixel border outside it: lighter on the top and
     * left, darker on the bottom and right. The caller's clip is saved first and restored before
     * the last two lines.
     */
    public static void drawPanel(int x, int y, int width, int height, Graphics g) {
		int pcy = g.getClipY();
		int pcx = g.getClipX();
		int pch = g.getClipHeight();
		int pcw = g.getClipWidth();

		// Clipping to the panel plus one pixel keeps the last partial tiles from spilling outside
		// the border.
		g.setClip(x - 1, y - 1, width + 2, height + 2);
		if (FenmeRio.alphaSupported) {
			if (tileBackgroundImage == null) {
				// One semi-transparent ARGB colour fills a 32x16 tile that is then repeated over
				// the panel.
				int[] pixels = new int[32*16];
				int j = 0;
				while (j < (32 * 16)) {
					pixels[j++] = 0xbf290202;
				}
				tileBackgroundImage = Image.createRGBImage(pixels, 32, 16, true);
				pixels = null;
			}

			// Rounds up to whole tiles: width 70 gives 2 + 1 = 3 columns and height 40 gives 2 + 1
			// = 3 rows.
			int columns = (width >> 5) + ((width % 32) > 0 ? 1 : 0);
			int rows = (height >> 4) + ((height % 16) > 0 ? 1 : 0);

			int k = 0;

			while (k < columns) {
				int l = 0;

				while (l < rows) {
					g.drawImage(tileBackgroundImage, x + (k << 5), y + (l << 4), 0);
					++l;
				}
				++k;
			}
		} else {
			// Without alpha support the panel is filled with opaque black instead.
			g.setColor(0x000000);
			g.fillRect(x,y,width + 1,height + 1);
		}

		g.setColor(0x7f7f7e);
		g.drawLine(x - 1, y - 1, x + width + 1, y - 1);
		g.drawLine(x - 1, y - 1, x - 1, y + height + 1);

		g.setColor(0x3a3a3a);
		// The right and bottom lines lie at width+1 and height+1, outside the panel clip, so the
		// caller's clip must be back in place before they are drawn.
		g.setClip(pcx,pcy,pcw,pch);
		g.drawLine(x + width + 1, y - 1, x + width + 1, y + height + 1);
		g.drawLine(x - 1, y + height + 1, x + width + 1, y + height + 1);
	}

	/**
	 * The shadow is drawn one pixel down and right first, so the front text covers it wherever
	 * they overlap.
	 */
	protected static final void drawShadowString(Graphics g, int frontColor, int shadowColor, String msg, int x, int y) {
		if (msg == null) return;

		g.setColor(shadowColor);
		g.drawString(msg, x + 1, y + 1, 0);
		g.setColor(frontColor);
		g.drawString(msg, x, y, 0);
	}

	/**
	 * Four diagonal one-pixel copies in outlineColor form the outline, and the text in frontColor
	 * is drawn last on top of them.
	 */
	public static void drawOutlinedString(Graphics g, String msg, int x , int y, int alignment, int frontColor, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(msg, x - 1, y - 1, alignment);
		g.drawString(msg, x - 1, y + 1, alignment);
		g.drawString(msg, x + 1, y - 1, alignment);
		g.drawString(msg, x + 1, y + 1, alignment);
		g.setColor(frontColor);
		g.drawString(msg, x, y, alignment);
	}

	// A line in the current colour under a selected menu row (MainMenuCanvas).
	protected static void drawSelectionBar(Graphics g, int x, int y, int width) {
		g.drawLine(x, y, x + width - 1, y);
	}

	/**
	 * Draws a non-negative number with digit images. type picks the sheet and cell size: 0, 2 and
	 * 3 use 7x10 cells, 1 and 6 use 12x18, 4 and 5 use 5x10, and 7 uses 17x20. Any other type
	 * draws nothing but still resets the clip.
	 */
	protected static void drawNumber(Graphics graphics, int number, int x, int y, int type) {
		int digitCount = 1, drawStartX = x, drawStartY = y, cellWidth = 7;

		// digitCount is the number of decimal digits
		if (number < 10) {
			digitCount = 1;
		} else if (number < 100) {
			digitCount = 2;
		} else if (number < 1000) {
			digitCount = 3;
		} else if (number < 10000) {
			digitCount = 4;
		} else if (number < 100000) {
			digitCount = 5;
		} else if (number < 1000000) {
			digitCount = 6;
		} else if (number < 10000000) {
			digitCount = 7;
		} else if (number < 100000000) {
			digitCount = 8;
		} else if (number < 1000000000) {
			digitCount = 9;
		} else {
			digitCount = 10;
		}

		// rest holds the digits still to draw, with the lowest digit taken first.
		int rest = 0;
		int cellHeight = 0;

		if (type == 0) {
			cellWidth = 7;
			cellHeight = 10;
			if (digitCount == 1) {
				rest = number;
				graphics.setClip(drawStartX, drawStartY, cellWidth, cellHeight);
				if (number0Image == null) {
					number0Image = loadImage("/number0.png");
 				}
				graphics.drawImage(number0Image, drawStartX - rest * cellWidth, drawStartY, 0);
			} else {
				rest = number;
                int c = digitCount;
				// Digits are drawn from the rightmost cell leftward: 305 with type 0 draws 5 at
				// x+14, 0 at x+7 and 3 at x. Each digit is shown by shifting the sheet left by
				// digit times cellWidth under a one-cell clip.
				int digitX = drawStartX + (digitCount - 1) * cellWidth;
				while (c > 0) {
					int digit = rest % 10;
					graphics.setClip(digitX, drawStartY, cellWidth, cellHeight);
					if (number0Image == null) {
						number0Image = loadImage("/number0.png");
                    }
					graphics.drawImage(number0Image, digitX - (cellWidth * digit), drawStartY, 0);
					--c;
					rest /= 10;
					digitX -= cellWidth;
				}
			}
		} else if (type == 1) {
			cellWidth = 12;
			cellHeight = 18;
			if (digitCount == 1) {
				rest = number;
				graphics.setClip(drawStartX, drawStartY, cellWidth, cellHeight);
				if (number1Image == null) {
					number1Image = loadImage("/number1.png");
                }
				graphics.drawImage(number1Image, drawStartX - rest * cellWidth, drawStartY, 0);
			} else {
				rest = number;
				int c = digitCount;
				int digitX = drawStartX + (digitCount - 1) * cellWidth;
				while (c > 0) {
					int digit = rest % 10;
					graphics.setClip(digitX, drawStartY,  cellWidth, cellHeight);
					if (number1Image == null) {
						number1Image = loadImage("/number1.png");
                    }
					graphics.drawImage(number1Image, digitX - (cellWidth * digit), drawStartY, 0);
					--c;
					rest /= 10;
					digitX -= cellWidth;
				}
			}
		} else if (type == 2) {
			cellWidth = 7;
			cellHeight = 10;
			if (digitCount == 1) {
				rest = number;
				graphics.setClip(drawStartX, drawStartY, cellWidth, cellHeight);
				if (number2Image == null) {
					number2Image = loadImage("/number2.png");
				}
				graphics.drawImage(number2Image, drawStartX - rest * cellWidth, drawStartY, 0);
			} else {
				rest = number;
				int c = digitCount;
				int digitX = drawStartX + (digitCount - 1) * cellWidth;
				while (c > 0) {
					int digit = rest % 10;
					graphics.setClip(digitX, drawStartY, cellWidth, cellHeight);
					if (number2Image == null) {
						number2Image = loadImage("/number2.png");
                    }
					graphics.drawImage(number2Image, digitX - (cellWidth * digit), drawStartY, 0);
					--c;
					rest /= 10;
					digitX -= cellWidth;
				}
			}
		} else if (type == 3) {
			cellWidth = 7;
			cellHeight = 10;
			if (digitCount == 1) {
				rest = number;
				graphics.setClip(drawStartX, drawStartY, cellWidth, cellHeight);
				if (number3Image == null) {
					number3Image = loadImage("/number3.png");
				}
				graphics.drawImage(number3Image, drawStartX - rest * cellWidth, drawStartY, 0);
			} else {
				rest = number;
				int c = digitCount;
				int digitX = drawStartX + (digitCount - 1) * cellWidth;
				while (c > 0) {
					int digit = rest % 10;
					graphics.setClip(digitX, drawStartY, cellWidth, cellHeight);
					if (number3Image == null) {
						number3Image = loadImage("/number3.png");
                    }
					graphics.drawImage(number3Image, digitX - (cellWidth * digit), drawStartY, 0);
					--c;
					rest /= 10;
					digitX -= cellWidth;
				}
			}
		} else if (type == 4) {
			cellWidth = 5;
			cellHeight = 10;
			if (digitCount == 1) {
				rest = number;
				graphics.setClip(drawStartX, drawStartY, cellWidth, cellHeight);
				if (number4Image == null) {
					number4Image = loadImage("/number4_new.png");
				}
				graphics.drawImage(number4Image, drawStartX - rest * cellWidth, drawStartY, 0);
			} else {
				rest = number;
				int c = digitCount;
				int digitX = drawStartX + (digitCount - 1) * cellWidth;
				while (c > 0) {
					int digit = rest % 10;
					graphics.setClip(digitX, drawStartY, cellWidth, cellHeight);
					if (number4Image == null) {
						number4Image = loadImage("/number4_new.png");
                    }
					graphics.drawImage(number4Image, digitX - (cellWidth * digit), drawStartY, 0);
					--c;
					rest /= 10;
					digitX -= cellWidth;

				}
			}
		} else if (type == 5) {
			cellWidth = 5;
			cellHeight = 10;
			if (digitCount == 1) {
				rest = number;
				graphics.setClip(drawStartX, drawStartY, cellWidth, cellHeight);
				if (number5Image == null) {
					number5Image = loadImage("/number5_new.png");
				}
				graphics.drawImage(number5Image, drawStartX - rest * cellWidth, drawStartY, 0);
			} else {
				rest = number;
				int c = digitCount;
				int digitX = drawStartX + (digitCount - 1) * cellWidth;
				while (c > 0) {
					int digit = rest % 10;
					graphics.setClip(digitX, drawStartY, cellWidth, cellHeight);
					if (number5Image == null) {
						number5Image = loadImage("/number5_new.png");
                    }
					graphics.drawImage(number5Image, digitX - (cellWidth * digit), drawStartY, 0);
					--c;
					rest /= 10;
					digitX -= cellWidth;
				}
			}
		} else if (type == 6) {
			cellWidth = 12;
			cellHeight = 18;
			if (digitCount == 1) {
				rest = number;
				graphics.setClip(drawStartX, drawStartY, cellWidth, cellHeight);
				if (number1YellowImage == null) {
					number1YellowImage = loadImage("/number1_yellow.png");
				}
				graphics.drawImage(number1YellowImage, drawStartX - rest * cellWidth, drawStartY, 0);
			} else {
				rest = number;
				int c = digitCount;
				int digitX = drawStartX + (digitCount - 1) * cellWidth;
				while (c > 0) {
					int digit = rest % 10;
					graphics.setClip(digitX, drawStartY,  cellWidth, cellHeight);
					if (number1YellowImage == null) {
						number1YellowImage = loadImage("/number1_yellow.png");
                    }
					graphics.drawImage(number1YellowImage, digitX - (cellWidth * digit), drawStartY, 0);
					--c;
					rest /= 10;
					digitX -= cellWidth;
				}
			}
		} else if (type == 7) {
			cellWidth = 17;
			cellHeight = 20;
			if (digitCount == 1) {
				rest = number;
				graphics.setClip(drawStartX, drawStartY, cellWidth, cellHeight);
				if (saNumImage == null) {
					saNumImage = loadImage("/SANum.png");
				}
				graphics.drawImage(saNumImage, drawStartX - rest * cellWidth, drawStartY, 0);
			} else {
				rest = number;
				int c = digitCount;
				int digitX = drawStartX + (digitCount - 1) * cellWidth;
				// Only this type loads its sheet once before the loop instead of checking it on
				// every digit.
				if (saNumImage == null) {
					saNumImage = loadImage("/SANum.png");
				}
				while (c > 0) {
					int digit = rest % 10;
					graphics.setClip(digitX, drawStartY,  cellWidth, cellHeight);
					graphics.drawImage(saNumImage, digitX - (cellWidth * digit), drawStartY, 0);
					--c;
					rest /= 10;
					digitX -= cellWidth;
				}
			}
		}
		// Leaves a full-screen clip behind whatever the caller had set.
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Returns the opened store, or null after printing the stack trace when it is missing or
	 * cannot be opened; the caller must close a returned store.
	 */
	protected static RecordStore openRecordStore(String name, boolean mayCreate) {

		try {
			RecordStore recordStore = RecordStore.openRecordStore(name, mayCreate);

			if (recordStore == null) {
				return null;
			}

			return recordStore; 
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a stream over record 1 only when the store holds exactly one record. With mayCreate
	 * set, a newly created store has no records and also yields null.
	 */
	protected static DataInputStream openDataInput(String name, boolean mayCreate) {

		try {
			RecordStore recordStore = openRecordStore(name, mayCreate);

			try {
				if (recordStore == null || recordStore.getNumRecords() != 1)
					return null;

				// getRecord returns a copy of the bytes, so the stream remains readable after the
				// finally block closes the store.
				return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			} finally {
				if (recordStore != null)
					recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keeps a single-record store: record 1 is overwritten when it is the only record, otherwise
	 * the data is appended. Null data writes nothing, the store is still closed, and failures are
	 * passed to DialogForm.ignore as text.
	 */
	protected static void saveRecord(String name, byte[] data) {
		try {
			RecordStore recordStore = openRecordStore(name, true);

			try {
				if (recordStore == null || data == null)
					return;

				if (recordStore.getNumRecords() == 1) {
					recordStore.setRecord(1, data, 0, data.length);
				} else {
					recordStore.addRecord(data, 0, data.length);
				}
			} finally {
				if (recordStore != null)
					recordStore.closeRecordStore();
			}
		} 
		catch (RecordStoreException e) {
			DialogForm.ignore("setRmsErr:" + e.toString());
		}
	}

	/**
	 * Deletes every record store except the three names kept below. Errors are swallowed, and one
	 * failed deletion ends the loop, so stores later in the list are kept.
	 */
	public static void deleteUserStores() {
		try {
			String[] names = RecordStore.listRecordStores();

			for(int i = 0; names != null && i < names.length; i++) {
				if (!names[i].equals("USER") && !names[i].equals("SYS") && !names[i].equals("VISTOR")) {
					RecordStore.deleteRecordStore(names[i]);
				}
			}
		} catch(RecordStoreNotFoundException e) {
		} catch(RecordStoreException e) {
		}
	}


	/**
	 * Same record rule as saveRecord, and the store is closed before any exception is reported.
	 */
	protected static void writeRecord(String storeName, byte[] data) {
		RecordStore recordStore = null;
		try {
			try {
				recordStore = RecordStore.openRecordStore(storeName, true);
				// Unlike saveRecord, data is not checked for null before its length is read.
				if (recordStore.getNumRecords() == 1)
					recordStore.setRecord(1, data, 0, data.length);
				else
					recordStore.addRecord(data, 0, data.length);
			} finally {
				if (recordStore != null)
					recordStore.closeRecordStore();
			}
		} catch(RecordStoreFullException e) {
			// The message for a full store includes how many stores currently exist.
			DialogForm.ignore("RSFullEx:"+RecordStore.listRecordStores().length);
			e.printStackTrace();
		} catch(RecordStoreNotOpenException e) {
			DialogForm.ignore("wsEx"+e.toString());
			e.printStackTrace();
		} catch(RecordStoreException e) {
			DialogForm.ignore("wsEx"+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns record 1 when the store holds exactly one record, otherwise null. A missing store is
	 * not created: the open throws, the error is reported, and null is returned.
	 */
	protected static byte[] readRecord(String storeName) {
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(storeName, false);

			if (recordStore != null) {
				try {
					if (recordStore.getNumRecords() == 1)
						return recordStore.getRecord(1);
					else
						return null;
				} finally {
					recordStore.closeRecordStore();
				}
			}
			else
				return null;
		} catch (RecordStoreException e) {
			DialogForm.ignore("rs:" + storeName + " " + e.toString());
			e.printStackTrace();
			return null;
		} 
	}

	/**
	 * Failures, including a store that does not exist, are reported through DialogForm.ignore
	 * rather than thrown.
	 */
	protected static void deleteRecordStore(String recordStoreName) {
		try {
			RecordStore.deleteRecordStore(recordStoreName);
		} catch(RecordStoreNotFoundException e) {
			DialogForm.ignore("delR:"+recordStoreName+e.toString());
			e.printStackTrace();
		} catch(RecordStoreException e) {
			DialogForm.ignore("RSex:"+recordStoreName);
			e.printStackTrace();
		}
	}
}
