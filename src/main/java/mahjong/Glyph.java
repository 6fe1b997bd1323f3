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
	/**
	 * The parameters are stored in order as srcX, srcY, width and height, whatever their names
	 * say.
	 */
	Glyph(int threadID, int setWidth, int setHeight, int left) {
		srcX = threadID;
		srcY = setWidth;
		width = setHeight;
		height = left;
	}
}
