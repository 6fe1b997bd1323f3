/*
 * Walks the pause menu from play on the fourth level. Opening the menu stops the clock, and its
 * first entry resumes play. Entry 2 marks a free pair with flag value 0x40, and entry 3 toggles
 * the sound label. Pausing the midlet from the host opens the menu by itself, and from there a
 * confirmation leads to the main menu.
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

	private static long playTime() throws Exception {
		return ((Long) GameRun.get("playTime")).longValue();
	}

	@Test
	public void thePauseMenuResumesHintsTogglesSoundAndQuits() throws Exception {
		GameRun.start();
		GameRun.newGame(3);

		GameRun.press(GameRun.SOFT);
		GameRun.waitFor(140);
		long paused = playTime();
		Thread.sleep(1500);
		assertEquals(paused, playTime());
		GameRun.confirm();
		GameRun.waitFor(1);
		// Resuming goes on from the stopped time, so less than a second has been added since.
		assertTrue(playTime() - paused < 1000);

		GameRun.pauseMenuEntry(2);
		GameRun.waitFor(1);
		byte[][] tiles = GameRun.tiles();
		int hinted = 0;
		int[] types = new int[96];
		for (int layer = 0; layer < tiles.length; layer++)
			for (int i = 0; i < tiles[layer].length; i += 4)
				if ((tiles[layer][i + 3] & 0x40) != 0) {
					assertEquals(0, tiles[layer][i + 3] & 1);
					types[hinted++] = tiles[layer][i + 2];
				}
		// The two hinted types must be equal, or both flowers (group 0x40) or both seasons (0x60).
		int group = types[0] & 0xf0;
		assertTrue(types[0] == types[1] || group == (types[1] & 0xf0) && (group == 0x40 || group == 0x60));
		assertEquals(2, hinted);

		// the last pair lies past offset 255 of layer 0, which has 74 tiles on this level
		int[] kept = GameRun.keepOnly(256, new byte[] {0x11, 0x11});
		GameRun.pauseMenuEntry(2);
		GameRun.waitFor(1);
		assertEquals(0x40, tiles[0][kept[0] + 3] & 0x40);
		assertEquals(0x40, tiles[0][kept[1] + 3] & 0x40);

		GameRun.pauseMenuEntry(3);
		assertEquals("Sound off", ((String[]) GameRun.get("pauseMenu"))[3]);
		// From the sound entry, two UPs reach entry 1, which opens confirmation screen 141; DOWN
		// there picks the second choice, and play goes on.
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		GameRun.confirm();
		GameRun.waitFor(141);
		GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		GameRun.waitFor(1);

		// Pausing from the host opens the pause menu; DOWN and fire reach 141 again, and its first
		// choice leads to the main menu.
		MIDletBridge.getMIDletAccess().pauseApp();
		GameRun.waitFor(140);
		GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		GameRun.waitFor(141);
		GameRun.confirm();
		GameRun.waitFor(130);
	}
}
