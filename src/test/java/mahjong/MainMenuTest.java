/*
 * Checks that the main menu selection stops at its ends: seven DOWN presses from 0 stop at 5, the
 * last of six entries, and four UP presses then give 1.
 */
package mahjong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void upAndDownMoveOverTheSixEntries() throws Exception {
		GameRun.start();
		GameRun.mainMenu();
		for (int i = 0; i < 7; i++)
			GameRun.press(GameRun.DOWN);
		assertEquals(5, ((Integer) GameRun.get("mainSel")).intValue());
		for (int i = 0; i < 4; i++)
			GameRun.press(GameRun.UP);
		assertEquals(1, ((Integer) GameRun.get("mainSel")).intValue());
	}
}
