/*
 * Holds one source rectangle in an atlas image, which drawTile hands to drawRegion.
 */
package mahjong;

final class Glyph {
	public int srcX;
	public int srcY;
	public int width;
	public int height;
	
	Glyph() {
		srcX = 0;
		srcY = 0;
		width = 0;
		height = 0;
	}

	Glyph(int srcX, int srcY, int width, int height) {
		this.srcX = srcX;
		this.srcY = srcY;
		this.width = width;
		this.height = height;
	}
}
