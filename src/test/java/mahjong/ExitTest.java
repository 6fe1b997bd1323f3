/*
 * Drives the main menu to its sixth entry, Exit. It checks that the credits screen (state 8)
 * appears and stays for about two seconds before the game stops running, and that the exit writes
 * the settings record. Sound is switched off in memory only, so the record's first byte turning
 * from 1 to 0 shows that the exit saved it.
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

	@Test
	public void creditsShowThenSettingsAreSavedAndTheMidletEnds() throws Exception {
		GameRun.start();
		GameRun.mainMenu();
		for (int i = 0; i < 5; i++)
			GameRun.press(GameRun.DOWN);
		// sound off without storing it: only the exit's save can store it
		GameRun.field(GameRun.canvas.getClass(), "soundOn").set(null, Boolean.FALSE);
		GameRun.confirm();

		long end = System.currentTimeMillis() + 10000;
		while (GameRun.screen() != 8 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		long shown = System.currentTimeMillis();
		assertEquals(8, GameRun.screen());
		assertEquals(1, GameRun.record("mahjongmain", 1)[0]);
		while (((Boolean) GameRun.get("running")).booleanValue() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The credits must stay for at least 1.9 s after they appear before running turns false.
		assertTrue(System.currentTimeMillis() - shown >= 1900);
		assertFalse(((Boolean) GameRun.get("running")).booleanValue());
		// Gives the host time to take the canvas off the display before that is checked.
		Thread.sleep(500);
		assertFalse(GameRun.display().getCurrent() == GameRun.canvas);
		assertEquals(0, GameRun.record("mahjongmain", 1)[0]);
	}
}
