/*
 * Plays into screen 129, shown when tiles are left but no free pair remains, and checks its two
 * choices. The first deals the same level again, with all 96 tiles and the chosen index kept. The
 * one below leads to the main menu.
 */
package mahjong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoMovesTest {

	/** Leaves a pair and two odd tiles, and takes the pair. */
	private static void lastPair() throws Exception {
		int[] kept = GameRun.keepOnly(0, new byte[] {0x11, 0x11, 0x21, 0x31});
		GameRun.fireAt(0, kept[0]);
		GameRun.fireAt(0, kept[1]);
		// 0x21 and 0x31 make no pair, so freePairs is 0 as soon as the match is made.
		assertEquals(0, ((Short) GameRun.get("freePairs")).shortValue());
		GameRun.waitFor(129);
	}

	@Test
	public void continueDealsTheLevelAgainAndQuitLeaves() throws Exception {
		GameRun.start();
		GameRun.newGame(3);
		lastPair();
		GameRun.confirm();
		GameRun.waitFor(1);
		assertEquals(96, ((Byte) GameRun.get("remainingTiles")).byteValue());
		assertEquals(3, ((Integer) GameRun.get("listIndex")).intValue());

		lastPair();
		GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		GameRun.waitFor(130);
	}
}
