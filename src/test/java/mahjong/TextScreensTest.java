/*
 * Opens Help, the fourth main menu entry, on screen 192, and checks that DOWN and UP move
 * scrollRow by one and stop at 0. It then opens About, the entry below, on the same screen and
 * checks its title, name, version and description lines.
 */
package mahjong;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TextScreensTest {

	private static short scrollRow() throws Exception {
		return ((Short) GameRun.get("scrollRow")).shortValue();
	}

	@Test
	public void helpScrollsAndAboutShowsNameAndVersion() throws Exception {
		GameRun.start();
		GameRun.mainMenu();
		for (int i = 0; i < 3; i++)
			GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		GameRun.waitFor(192);
		assertEquals("Help", ((String[]) GameRun.get("dialogLines"))[0]);
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		assertEquals(2, scrollRow());
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		// Three UPs from row 2 stop at 0.
		assertEquals(0, scrollRow());
		GameRun.confirm();
		GameRun.waitFor(130);

		// The menu keeps Help selected, so one DOWN reaches About.
		GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		GameRun.waitFor(192);
		List lines = Arrays.asList((String[]) GameRun.get("dialogLines"));
		assertEquals("About", lines.get(0));
		assertEquals("Mahjong", lines.get(1));
		assertEquals("Version 1.0.0", lines.get(2));
		assertEquals("Mahjong solitaire", lines.get(3));
	}
}
