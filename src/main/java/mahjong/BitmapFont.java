/*
 * Draws bitmap-font text and atlas sprites, and loads numbered text sections from a resource file.
 * setCharset must run first: it fills glyphWidths, parallel to charset, which drawText, wrapText
 * and measureText use with one pixel of spacing after each character. drawText maps each character
 * through charToIndex to a sprite index and draws it via drawTile and drawRegion. drawRegion clips
 * to the screen and, above panelTop on any target but the back buffer, to the canvas's dirty
 * rectangle. loadTextResource decodes a file into the static resources table, which getString
 * reads and can empty; init needs the static game set beforehand.
 */
package mahjong;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	// for drawing
	Image ingameImage;
	/**
	 * Both images are loaded by init; drawTile uses ingameImage for resource 0, and therefore for
	 * all text, and this one for resource 1.
	 */
	Image interfaceImage;
	/**
	 * Canvas that supplies images, the back buffer and the dirty rectangle; it must be set before
	 * init or any drawing.
	 */
	public static MahjongCanvas game = null;
	
	// for resource file reading
	private static Hashtable resources;
	
	// global font variables
	private static String charset;
	/**
	 * Width of each charset character at the same index as in charset; filled by setCharset.
	 */
	private static int[] glyphWidths;
	/**
	 * Stands in for characters that have no width or glyph, and its glyph's height sets the line
	 * height, so charToIndex must map it and the glyph table must hold it.
	 */
	static char fallbackChar;

	/**
	 * Fills glyphWidths so index i holds the width of charset.charAt(i); a character with no atlas
	 * index takes the fallback glyph's width. For example, charset "a?" stores the widths of
	 * glyphs[96] and glyphs[132].
	 */
	public final void setCharset (String nCharset, Glyph[] glyphs) {
		// save font height
		MahjongCanvas.fontHeight = glyphs[charToIndex (fallbackChar)].height;

		charset = nCharset;
		glyphWidths = new int [nCharset.length()];

		for (int i = 0; i < nCharset.length(); i++) {
			char ch = nCharset.charAt(i);

			if (charToIndex (ch) < 0)
				ch = fallbackChar;

			glyphWidths[i] = glyphs[charToIndex (ch)].width;
		}
	}
	
	final void init() {
		loadImages();
	}
	
	private void loadImages() {
		ingameImage = game.getImage ("/ingame.png");
		interfaceImage = game.getImage ("/interface.png");
	}
	
	/**
	 * The upper bound is applied first, so when min exceeds max the result is min: clamp(5, 8, 2)
	 * gives 8, while clamp(15, 0, 10) gives 10.
	 */
	public static int clamp (int x, int min, int max) {
		int y = x;

		if (x > max)
			y = max;

		if (y < min)
			y = min;

		return y;
	}
	
	/**
	 * Resource 0 pairs ingameImage with MahjongCanvas.sprites and resource 1 pairs interfaceImage
	 * with MahjongCanvas.uiSprites; tile indexes the chosen array, and that glyph gives the source
	 * rectangle.
	 */
	final void drawTile (Graphics g, int tile, int resource, int x, int y) {
		Image image = null;
		Glyph glyph = null;

		if (resource == 0) {
			image = ingameImage;
			glyph = MahjongCanvas.sprites[tile];
		} else if (resource == 1) {
			image = interfaceImage;
			glyph = MahjongCanvas.uiSprites[tile];
		}

		drawRegion (g, image, x, y, glyph.srcX, glyph.srcY, glyph.width, glyph.height);
	}
	
	/**
	 * Shows only the width-by-height source rectangle at (src_x, src_y) by clipping, then draws
	 * the whole image offset so that rectangle lands at the original x and y kept in dest_x and
	 * dest_y. Example: x = -5 with width 20 leaves a 15-pixel clip starting at x 0, and the image
	 * is drawn at -5 - src_x, so the region's first five columns fall off screen.
	 */
	private static void drawRegion (Graphics g, Image image, int x, int y, int src_x, int src_y, int width, int height) {
		int dest_y = y;
		int dest_x = x;
		int newHeight = height;
		int newWidth = width;

		// Drawing into the back buffer skips the dirty-rectangle culling and clipping below.
		boolean isBackbuffer = (g == game.backGraphics);
		
		if (x < 0) {
			newWidth = width + x;
			if (newWidth <= 0)
				return;
			x = 0;
		}

		if (y < 0) {
			newHeight = height + y;
			if (newHeight <= 0)
				return;
			y = 0;
		}

		// Shorten the clip so it stops at visibleHeight and screenWidth.
		if (newHeight + y >= MahjongCanvas.visibleHeight)
			newHeight = MahjongCanvas.visibleHeight - y;
		if (newWidth + x >= MahjongCanvas.screenWidth)
			newWidth = MahjongCanvas.screenWidth - x;
		// Above panelTop, a region off screen, or on other targets wholly outside the dirty
		// rectangle, is not drawn at all.
		if (MahjongCanvas.panelTop > y) {
			if (x >= MahjongCanvas.screenWidth || (!isBackbuffer && (x > game.dirtyRight || x + newWidth < game.dirtyLeft)))
				return;

			if (y >= MahjongCanvas.visibleHeight || (!isBackbuffer && (y > game.dirtyBottom || y + newHeight < game.dirtyTop)))
				return;
		}
		
		// Clip to the overlap of the region and the dirty rectangle, so only the area being
		// repainted changes.
		if (MahjongCanvas.panelTop > y && !isBackbuffer) {
			int fixClip_x = Math.max (x, game.dirtyLeft);
			int fixClip_y = Math.max (y, game.dirtyTop);
			g.setClip (fixClip_x, fixClip_y, Math.min (x + newWidth, game.dirtyRight) - fixClip_x, Math.min (y + newHeight, game.dirtyBottom) - fixClip_y);
		} else
			g.setClip (x, y, newWidth, newHeight);
		
		g.drawImage (image, dest_x - src_x, dest_y - src_y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Turns the Integer-keyed table cached under name into an array indexed by key and sized by
	 * the largest key, which takes a first pass to find; keys 2 and 5 give a length-6 array with
	 * null at 0, 1, 3 and 4.
	 */
	public static Glyph[] getGlyphTable (String name) {
		int max = 0;

		Hashtable table = (Hashtable)MahjongCanvas.atlasCache.get (name);
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			int temp = ((Integer)e.nextElement()).intValue();
			if (temp > max)
				max = temp;
		}

		Glyph[] glyphs = new Glyph[max + 1];
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			Integer key = (Integer)e.nextElement();
			glyphs[key.intValue()] = (Glyph)table.get (key); 
		}

		return glyphs;
	}
	
	/* HELPERS FOR TEXT ATLAS RESOURCES */
	
	public static int readLittleEndianInt (DataInputStream resStream) throws IOException {
		int temp = resStream.readInt();

		// swaps the four bytes of readInt; for example, bytes 01 00 00 00 give 1
		temp = ((temp & 0xff) << 24) | (((temp >> 8) & 0xff) << 16) |
			(((temp >> 16) & 0xff) << 8) | (((temp >> 24) & 0xff));

		return temp;
	}

	/**
	 * Reads a little-endian byte count, then that many bytes, and decodes them with the platform's
	 * default encoding.
	 */
	public final String readString (DataInputStream resStream) throws IOException {
		int len = readLittleEndianInt (resStream);

		byte[] data = new byte[len];

		for( int i = 0; i != len; ++i)
			data[i] = resStream.readByte();

		return new String(data);
	}
	
	/* TEXT DRAWING */
	
	final void drawText (Graphics g, int dst_x, int dst_y, Glyph[] glyphs, String text, boolean rightAlign) {
		// Nothing is drawn until setCharset has filled the widths.
		if (null == BitmapFont.glyphWidths)
			return;

		if(text.length() > 0) {
			int startx = dst_x;

			// Each glyph is bottom-aligned to the fallback glyph's height: a glyph 3 pixels
			// shorter is drawn 3 pixels lower.
			int lineHeight = glyphs[charToIndex (fallbackChar)].height;
			
			int i, j;
			char ch;
			Glyph glyph;
			for(j = 0; j != text.length(); ++j) {
				ch = text.charAt(j);
		
				if('\n' != ch) {
					if ((i = charToIndex (ch)) != -1) {
						// The glyphs array only decides whether and how low to draw; drawTile
						// takes the source rectangle from MahjongCanvas.sprites at the same index.
						glyph = glyphs[i];
						
						if(glyph != null) {
							int correctionY = lineHeight - glyph.height;
							int scanLine;
							
							// These three characters are drawn one pixel further down than the
							// others.
							if (ch == 'ç' || ch == 'Ç' || ch == 'ß')
								correctionY++;
							scanLine = dst_y + correctionY - 1;

							drawTile (g, i, 0, dst_x, scanLine);
						} 
					}
					// The pen advances by the charset width plus one pixel even when nothing was
					// drawn; a character outside charset advances by the fallback width.
					if(charset.indexOf(ch) != -1)
						dst_x += glyphWidth (charset.indexOf(ch)) + 1;
					else
						dst_x += glyphWidth (charset.indexOf(fallbackChar)) + 1;
				} else {
					// A newline returns to the starting x and moves down one font height plus one
					// pixel.
					dst_x = startx;
					dst_y += MahjongCanvas.fontHeight + 1;
				}
			}
		}
	}
	
	/**
	 * Greedy wrap: each outer pass builds one line from tokens that are either a run of blanks or
	 * a run of other characters up to a blank or newline, each character costing its width plus
	 * one. pos marks the end of the last accepted token, so a token that overflows is reread at
	 * the start of the next line. Example with width 20 and every character 4 wide: "ab cd" takes
	 * "ab" (10) and the space (15), then "cd" would reach 25, so the lines are "ab" and "cd".
	 */
	final String[] wrapText (String text, int width) {
		int length = text.length();
		if(0 == length) {
			return new String[0];
		}
		
		Vector lines = new Vector();
		
		int textIndex = 0;
		StringBuffer line = new StringBuffer();
		StringBuffer tmpWord = new StringBuffer();
		
		while(textIndex != length) {
			int lineWidth = 0;
			int i = textIndex;
			boolean last_word = false;
			int pos = textIndex;
			// The two buffers are reused, so each pass empties them first.
			line.delete(0, line.toString().length());
			
			while( !last_word && (i != length) ) {
				int wordWidth = 0;
				tmpWord.delete( 0, tmpWord.toString().length() );

				if( text.charAt(i) == ' ' || text.charAt(i) == '\t' ) {
					while( (i != length) && (text.charAt(i) == ' ' || text.charAt(i) == '\t') ) {
						tmpWord.append(' ');
						wordWidth += glyphWidth (charset.indexOf(text.charAt(i))) + 1;
						++i;
					}
				} else {
					while( (i != length) && ( text.charAt(i) != ' ' && text.charAt(i) != '\n' && text.charAt(i) != '\t' ) ) {
						tmpWord.append( text.charAt(i) );
						wordWidth += glyphWidth (charset.indexOf(text.charAt(i))) + 1;
						++i;
					}
				}


				// Blanks at the start of a line fit but are not kept, and pos does not move past
				// them.
				if (lineWidth + wordWidth <= width) {
					// don't put leading spaces
					if(line.length() != 0 ||
					  (tmpWord.length() > 0 && (tmpWord.charAt(0) != ' ' && tmpWord.charAt(0) != '\t')) ) {
						line.append(tmpWord);
						lineWidth += wordWidth;
						pos = i;
					}

					// A newline right after an accepted token ends the line and is consumed, so
					// the next line starts after it.
					if (i != length && text.charAt(i) == '\n') {
						++i;
						last_word = true;
					}
				}
				else {
					if(line.toString().length() == 0 && (wordWidth > width)) {  // a word wider than the line goes on a line of its own
						line.append( tmpWord.toString() );
						last_word = true;
					}
					else {
						last_word = true;
						// Back up to the end of the last accepted token so the overflowing one
						// begins the next line.
						i = pos;
					}
				}
			}
			
			textIndex = i;
			
			// remove whitespace at ends of line; trim also strips the trailing blanks that were
			// counted in lineWidth
			lines.addElement(line.toString().trim());
		}
		
		// flush text
		String[] result = new String[lines.size()];
		for (int j = 0; j < lines.size(); j++) {
			result [j] = (String)lines.elementAt(j);
		}
		return result;
	}

	/**
	 * Sums each width plus one pixel and drops the final gap, matching drawText's advance: widths
	 * 4 and 5 give 5 + 6 - 1 = 10. An empty string gives -1.
	 */
	final int measureText (String text) {
		int i, width = 0;

		int length = text.length();

		for (i = 0; i < length; i++) {
			width += glyphWidth (charset.indexOf(text.charAt(i))) + 1;
		}

		return width - 1;
	}

	/**
	 * Indices outside glyphWidths, such as -1 from indexOf on a character missing from charset,
	 * take the fallback character's width.
	 */
	private int glyphWidth (int idx) {
		if (idx < glyphWidths.length && idx >= 0)
			return glyphWidths[idx];

		return glyphWidths [charset.indexOf(fallbackChar)];
	}
	
	/**
	 * Maps a character to its sprite index, with both cases of a letter sharing one index; any
	 * unlisted character, including space, gives -1, for which drawText draws nothing but still
	 * advances.
	 */
	public static int charToIndex (char ch) {

		switch (ch) {
			case 'a':
			case 'A':
				return 96;
			case 'b':
			case 'B':
				return 97;
			case 'c':
			case 'C':
				return 98;
			case 'd':
			case 'D':
				return 99;
			case 'e':
			case 'E':
				return 100;
			case 'f':
			case 'F':
				return 101;
			case 'g':
			case 'G':
				return 102;
			case 'h':
			case 'H':
				return 103;
			case 'i':
			case 'I':
				return 104;
			case 'j':
			case 'J':
				return 105;
			case 'k':
			case 'K':
				return 106;
			case 'l':
			case 'L':
				return 107;
			case 'm':
			case 'M':
				return 108;
			case 'n':
			case 'N':
				return 109;
			case 'o':
			case 'O':
				return 110;
			case 'p':
			case 'P':
				return 111;
			case 'q':
			case 'Q':
				return 112;
			case 'r':
			case 'R':
				return 113;
			case 's':
			case 'S':
				return 114;
			case 't':
			case 'T':
				return 115;
			case 'u':
			case 'U':
				return 116;
			case 'v':
			case 'V':
				return 117;
			case 'w':
			case 'W':
				return 118;
			case 'x':
			case 'X':
				return 119;
			case 'y':
			case 'Y':
				return 120;
			case 'z':
			case 'Z':
				return 121;
			case 'á':
			case 'Á':
				return 147;
			case 'à':
			case 'À':
				return 145;
			case 'â':
			case 'Â':
				return 146;
			case 'ē':
			case 'Ē':
				return 148;
			case 'é':
			case 'É':
				return 150;
			case 'è':
			case 'È':
				return 151;
			case 'ê':
			case 'Ê':
				return 149;
			case 'ě':
			case 'Ě':
				return 152;
			case 'î':
			case 'Î':
				return 153;
			case 'ï':
			case 'Ï':
				return 154;
			case 'í':
			case 'Í':
				return 155;
			case 'ì':
			case 'Ì':
				return 156;
			case 'ó':
			case 'Ó':
				return 158;
			case 'ò':
			case 'Ò':
				return 159;
			case 'ô':
			case 'Ô':
				return 157;
			case 'ú':
			case 'Ú':
				return 160;
			case 'ù':
			case 'Ù':
				return 161;
			case 'û':
			case 'Û':
				return 163;
			case 'ū':
			case 'Ū':
				return 162;
			case 'ň':
			case 'Ň':
				return 169;
			case 'ñ':
			case 'Ñ':
				return 164;
			case 'č':
			case 'Č':
				return 165;
			case 'ď':
			case 'Ď':
				return 166;
			case 'ť':
			case 'Ť':
				return 172;
			case 'ř':
			case 'Ř':
				return 170;
			case 'š':
			case 'Š':
				return 171;
			case 'ý':
			case 'Ý':
				return 173;
			case 'ž':
			case 'Ž':
				return 174;
			case 'ç':
			case 'Ç':
				return 167;
			case 'œ':
			case 'Œ':
				return 168;
			case 'ä':
			case 'Ä':
				return 141;
			case 'ö':
			case 'Ö':
				return 142;
			case 'ü':
			case 'Ü':
				return 143;
			case 'ß':
				return 144;
			case ':':
				return 137;
			case '.':
				return 136;
			case '/':
				return 135;
			case '-':
				return 134;
			case '?':
				return 132;
			case '!':
				return 138;
			case '%':
				return 133;
			case '*':
				return 140;
			case '#':
				return 139;
			case '1':
				return 122;
			case '2':
				return 123;
			case '3':
				return 124;
			case '4':
				return 125;
			case '5':
				return 126;
			case '6':
				return 127;
			case '7':
				return 128;
			case '8':
				return 129;
			case '9':
				return 130;
			case '0':
				return 131;
			}

		return -1;
	}
	
	/**
	 * Replaces the section table with one parsed from the named resource and returns how many
	 * sections were stored; if the resource cannot be opened or read, the table stays empty and 0
	 * is returned.
	 */
	static int loadTextResource (String name) {
		clearResources();
		resources = new Hashtable();

		int sectionCount = 0;

		InputStream resourceFile = null;
		
		try {
			resourceFile = Class.forName("java.lang.Object").getResourceAsStream(name);
			sectionCount = parseSections (readChars (resourceFile));
			resourceFile.close();
		} catch (Exception e) {
		}
		
		return sectionCount;
	}

	/**
	 * Decodes 16-bit little-endian units, so bytes 41 00 give 'A'.
	 */
	private static char[] readChars (InputStream resStream) throws IOException {
		StringBuffer buffer = new StringBuffer();
		int lowByte;

		// skip the first two bytes
		resStream.read();
		resStream.read();

		// two bytes per char, low byte first
		while ((lowByte = resStream.read()) != -1) {
			buffer.append ((char)(lowByte | (resStream.read() << 8)));
		}

		return buffer.toString().toCharArray();
	}
	
	/**
	 * A "[N]" marker starts section N, whose text runs to the next marker; at each new marker the
	 * previous section is stored under its Integer key with one trailing newline dropped, and
	 * carriage returns are never kept. The last section is stored after the loop; any exception,
	 * such as a non-numeric key, stops parsing and returns the count stored so far.
	 */
	private static int parseSections (char[] fileData) {
		int sectionCount = 0;
		StringBuffer sectionData = new StringBuffer();
		Integer sectionKey = null;

		try {
			for (int i = 0; i < fileData.length; i++) {
				// Start key
				if (fileData[i] == '[' && fileData[i + 1] != '[') {
					// store the previous section
					if (null != sectionKey) {
						if (sectionData.charAt (sectionData.length() - 1) == '\n')
							sectionData.deleteCharAt (sectionData.length() - 1);

						resources.put (sectionKey, (sectionData.toString().toCharArray()));
						sectionKey = null;
						sectionData = new StringBuffer();
						sectionCount++;
					}

					int char_array_index = i + 1;

					while (char_array_index < fileData.length) {
						if (fileData[char_array_index] == ']') {
							sectionKey = Integer.valueOf (new String (fileData, i + 1, char_array_index - (i + 1)));
							// The index skips past the ']' onto the line break after it, which
							// the continue below leaves out of the text.
							i = char_array_index + 1;
							break;
						}
						char_array_index++;
					}
					continue;
				}
				// "[[" stands for a literal '['
				else if (fileData[i] == '[' && fileData[i + 1] == '[') {
					// Step onto the second '[' so that only one is appended.
					i++;
				}

				if (fileData[i] != '\r') {
					sectionData.append (fileData[i]);
				}
			}

			resources.put (sectionKey, (sectionData.toString().toCharArray()));
			sectionCount++;
		} catch (Exception e) {
		}
		
		return sectionCount;
	}
	
	/**
	 * getString needs a fresh loadTextResource after this.
	 */
	static void clearResources() {
		resources = null;
	}
	
	/**
	 * Returns null for an id with no section; with unloadAfter the section is removed, so a second
	 * request for it also returns null.
	 */
	static String getString (int id, boolean unloadAfter) {
		char[] resource;
		if ((resource = takeChars(id, unloadAfter)) == null)
			return null;
		return new String(resource);
	}
	
	private static char[] takeChars (int key, boolean unloadAfter) {
		Integer section = new Integer(key);

		char[] sectionGet = (char[])resources.get (section);

		if (unloadAfter)
			resources.remove (section);

		return sectionGet;
	}
}
