/*
 * Deals the first level once for the whole class, then checks the game's free flags against a rule
 * the test works out itself, and checks its matching rule through the canvas's private findMatch.
 * Tiles are read as layers of four-byte records: column, row, type and a flags byte, where flag
 * value 2 marks a taken tile and value 1 a blocked one. The methods run in name order, so the
 * free-flag test sees the untouched deal before the matching test rewrites layer 0 with keepOnly.
 */
package mahjong;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardRulesTest {

	@BeforeClass
	public static void play() throws Exception {
		GameRun.start();
		GameRun.newGame(0);
	}

	/**
	 * True when a tile that has not been taken sits at this cell of the layer; a layer past the
	 * top counts as empty, so a top-layer tile has nothing above it.
	 */
	private static boolean live(int layer, int col, int row) throws Exception {
		byte[][] tiles = GameRun.tiles();
		if (layer >= tiles.length)
			return false;
		for (int i = 0; i < tiles[layer].length; i += 4)
			if (tiles[layer][i] == col && tiles[layer][i + 1] == row && (tiles[layer][i + 3] & 2) == 0)
				return true;
		return false;
	}

	private static void assertFlags() throws Exception {
		byte[][] tiles = GameRun.tiles();
		for (int layer = 0; layer < tiles.length; layer++)
			for (int i = 0; i < tiles[layer].length; i += 4) {
				int col = tiles[layer][i], row = tiles[layer][i + 1];
				if ((tiles[layer][i + 3] & 2) != 0)
					continue;
				// A tile is free when at least one side neighbour is gone and no live tile shares
				// its cell on the next layer; with live tiles at both col-1 and col+1 it is
				// blocked, whatever lies above.
				boolean free = (!live(layer, col - 1, row) || !live(layer, col + 1, row)) && !live(layer + 1, col, row);
				assertEquals("layer " + layer + " cell " + col + "," + row, free, (tiles[layer][i + 3] & 1) == 0);
			}
	}

	@Test
	public void freeTilesHaveAnOpenSideAndNothingAbove() throws Exception {
		assertFlags();
		// take the left neighbour of a tile that is blocked on both sides, as a match would
		byte[][] tiles = GameRun.tiles();
		// The tiles are changed and the flag is updated under the canvas's lock, as keepOnly does.
		synchronized (GameRun.canvas) {
			// Only the first layer-0 tile with live tiles on both sides and none above is tried.
			// Once its left neighbour is marked taken and blocked (value 3), updateFree must clear
			// its blocked bit.
			for (int i = 0; i < tiles[0].length; i += 4)
				if (live(0, tiles[0][i] - 1, tiles[0][i + 1]) && live(0, tiles[0][i] + 1, tiles[0][i + 1])
						&& !live(1, tiles[0][i], tiles[0][i + 1])) {
					for (int j = 0; j < tiles[0].length; j += 4)
						if (tiles[0][j] == tiles[0][i] - 1 && tiles[0][j + 1] == tiles[0][i + 1])
							tiles[0][j + 3] |= 3;
					GameRun.updateFree(0, i);
					assertEquals(0, tiles[0][i + 3] & 1);
					break;
				}
		}
	}

	@Test
	public void matchesAreTheSameTypeOrTwoFlowersOrTwoSeasons() throws Exception {
		// Nine layer-0 tiles are kept, one to a row: two flowers, two seasons, 0x51 and 0x52, a
		// 0x22 pair and a last tile 0x46.
		int[] kept = GameRun.keepOnly(0, new byte[] {0x41, 0x43, 0x61, 0x64, 0x51, 0x52, 0x22, 0x22, 0x46});
		Method findMatch = GameRun.canvas.getClass().getDeclaredMethod("findMatch", new Class[] {int.class, int.class});
		findMatch.setAccessible(true);
		// The index of the expected partner for each kept tile, or -1 for none. 0x51 and 0x52
		// differ and are in neither group 0x40 nor 0x60. 0x46 shares group 0x40 with the flowers
		// and is expected to match kept[0].
		int[] partner = {1, 0, 3, 2, -1, -1, 7, 6, 0};
		for (int i = 0; i < kept.length; i++) {
			// findMatch takes a layer and an offset and gives a short: the partner's offset, or
			// -1.
			short match = ((Short) findMatch.invoke(GameRun.canvas, new Object[] {new Integer(0), new Integer(kept[i])})).shortValue();
			assertEquals("tile " + i, partner[i] < 0 ? -1 : kept[partner[i]], match);
		}
	}
}
