/*
 * Checks that after the splash the language list offers six languages with English first, and that
 * choosing English opens the main menu with its six English entries.
 */
package mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashPassesAndEnglishOpensTheMainMenu() throws Exception {
		GameRun.start();
		assertEquals(6, ((String[]) GameRun.get("listItems")).length);
		assertEquals("English", ((String[]) GameRun.get("listItems"))[0]);

		GameRun.confirm();
		GameRun.waitFor(130);
		assertArrayEquals(new String[] {"New game", "High scores", "Sound on", "Help", "About", "Exit"},
				(String[]) GameRun.get("mainMenu"));
	}
}
