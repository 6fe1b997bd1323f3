/*
 * Deals the first level, sorts the top tiles into free and blocked by their flags, and retypes
 * three free tiles so that two match (0x21) and one does not (0x52). Firing through GameRun then
 * checks the selection held in selLayer and selIndex. A blocked tile is not selected, and firing a
 * selected tile again clears it. A tile of another type replaces the selection, and a matching
 * tile takes both off the board.
 */
package mahjong;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class MatchingTest {

	private static void assertSelected(int layer, int index) throws Exception {
		assertEquals(layer, ((Integer) GameRun.get("selLayer")).intValue());
		assertEquals(index, ((Integer) GameRun.get("selIndex")).intValue());
	}

	@Test
	public void freeTilesAreSelectedMovedAndMatched() throws Exception {
		GameRun.start();
		GameRun.newGame(0);
		byte[][] tiles = GameRun.tiles();
		Vector free = new Vector();
		int blockedLayer = -1, blocked = -1;
		for (int layer = 0; layer < tiles.length; layer++)
			for (int i = 0; i < tiles[layer].length; i += 4)
				if (GameRun.onTop(layer, i)) {
					// Flag value 1 marks a blocked tile; only the first blocked top tile is kept,
					// as the one that must be refused.
					if ((tiles[layer][i + 3] & 1) == 0)
						free.addElement(new int[] {layer, i});
					else if (blocked < 0) {
						blockedLayer = layer;
						blocked = i;
					}
				}
		int[] a = (int[]) free.elementAt(0), b = (int[]) free.elementAt(1), c = (int[]) free.elementAt(2);
		// Types are rewritten under the canvas's lock, as GameRun does whenever it changes tiles.
		synchronized (GameRun.canvas) {
			tiles[a[0]][a[1] + 2] = 0x21;
			tiles[b[0]][b[1] + 2] = 0x21;
			tiles[c[0]][c[1] + 2] = 0x52;
		}

		GameRun.fireAt(blockedLayer, blocked);
		assertSelected(-1, -1);
		GameRun.fireAt(a[0], a[1]);
		assertSelected(a[0], a[1]);
		GameRun.fireAt(a[0], a[1]);
		assertSelected(-1, -1);
		GameRun.fireAt(c[0], c[1]);
		GameRun.fireAt(a[0], a[1]);
		assertSelected(a[0], a[1]);

		GameRun.fireAt(b[0], b[1]);
		assertSelected(-1, -1);
		// A match sets value 2 on both tiles and lowers remainingTiles from 96 to 94.
		assertEquals(2, tiles[a[0]][a[1] + 3] & 2);
		assertEquals(2, tiles[b[0]][b[1] + 3] & 2);
		assertEquals(94, ((Byte) GameRun.get("remainingTiles")).byteValue());
		// The pair count the game kept after the match must equal what a fresh countFreePairs
		// gives under the lock.
		short pairs = ((Short) GameRun.get("freePairs")).shortValue();
		synchronized (GameRun.canvas) {
			GameRun.call("countFreePairs");
		}
		assertEquals(pairs, ((Short) GameRun.get("freePairs")).shortValue());
	}
}
