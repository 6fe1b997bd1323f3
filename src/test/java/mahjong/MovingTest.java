/*
 * Holds arrow keys for set times and then reads the cursor's cell and layer. The cursor moves
 * right along row 0 and goes down onto the turtle's raised layer 1 at row 2. Held past the edges,
 * it stops at row 0 and column 0.
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest {

	private static int value(String name) throws Exception {
		return ((Number) GameRun.get(name)).intValue();
	}

	@Test
	public void theCursorMovesOverCellsAndLayersAndStaysOnTheBoard() throws Exception {
		GameRun.start();
		GameRun.newGame(0);
		GameRun.hold(GameRun.RIGHT, 300);
		Thread.sleep(500);
		assertTrue(value("cursorCol") >= 1);
		assertEquals(0, value("cursorRow"));

		// the turtle's cell (3, 2) lies on layer 1, the cell above it on layer 0 only
		GameRun.moveTo(3, 1, 0);
		GameRun.hold(GameRun.DOWN, 250);
		Thread.sleep(500);
		assertTrue(value("cursorRow") >= 2);
		assertEquals(1, value("curLayer"));

		GameRun.hold(GameRun.UP, 1500);
		Thread.sleep(500);
		assertEquals(0, value("cursorRow"));
		assertEquals(0, value("curLayer"));
		GameRun.hold(GameRun.LEFT, 1500);
		Thread.sleep(500);
		assertEquals(0, value("cursorCol"));
		// fixedX holds x shifted left by 8, as moveTo sets it, so >> 8 gives the pixel. At column
		// 0 on layer 0, moveTo's formula gives boardOffsetX + 2.
		assertEquals(value("boardOffsetX") + 2, value("fixedX") >> 8);
	}
}
