/*
 * Starts with level 8 stored and checks that the list of 20 maps opens on it. It picks the next
 * level and checks that it is stored and dealt with 96 tiles, and that remainingTiles, freePairs
 * and the clock agree. It then hides the map files of levels 6 to 20 and goes back to the list
 * through the pause menu, to see the list shrink to five and the stored index follow.
 */
package mahjong;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void theChosenLevelIsDealtAndStored() throws Exception {
		// the level played last was number 8
		GameRun.start(new byte[] {1, 0, 7});
		GameRun.mainMenu();
		GameRun.confirm();
		GameRun.waitFor(132);
		String[] names = (String[]) GameRun.get("listItems");
		assertEquals(20, names.length);
		assertEquals("Turtle", names[0]);
		assertEquals("Star", names[19]);
		assertEquals(7, ((Integer) GameRun.get("listIndex")).intValue());

		GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		long end = System.currentTimeMillis() + 10000;
		// Screen 6 comes on the way to play and may pass quickly, so it is polled here without
		// waitFor's wait for fades to end.
		while (GameRun.screen() != 6 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(6, GameRun.screen());
		GameRun.waitFor(1);
		// DOWN from index 7 chose index 8, the ninth level, and that index is stored.
		assertEquals(8, GameRun.record("mahjongmain", 1)[2]);

		// four of each type, but one of each flower (0x41..0x44) and season (0x61..0x64)
		int[] count = new int[128];
		byte[][] tiles = GameRun.tiles();
		for (int layer = 0; layer < tiles.length; layer++)
			for (int i = 0; i < tiles[layer].length; i += 4)
				count[tiles[layer][i + 2] & 0x7f]++;
		int dealt = 0;
		for (int type = 0; type < 128; type++) {
			int group = type >> 4, kind = type & 0xf;
			// The high nibble of a type is its group and the low nibble its kind. 0x35 is expected
			// four times and 0x43 once, as a flower; 0x08 never. That gives 15×4 + 4×4 + 3×4 + 4 +
			// 4 = 96.
			int expected = group >= 1 && group <= 3 && kind >= 1 && kind <= 5 || group == 5 && kind >= 1 && kind <= 4
					|| group == 7 && kind >= 1 && kind <= 3 ? 4 : (group == 4 || group == 6) && kind >= 1 && kind <= 4 ? 1 : 0;
			assertEquals("type " + Integer.toHexString(type), expected, count[type]);
			dealt += count[type];
		}
		assertEquals(96, dealt);
		assertEquals(96, ((Byte) GameRun.get("remainingTiles")).byteValue());
		short free = ((Short) GameRun.get("freePairs")).shortValue();
		synchronized (GameRun.canvas) {
			GameRun.call("countFreePairs");
		}
		assertEquals(free, ((Short) GameRun.get("freePairs")).shortValue());
		// After 1.2 s of play the clock must have passed 1 s.
		Thread.sleep(1200);
		assertEquals(true, ((Long) GameRun.get("playTime")).longValue() >= 1000);

		// with the maps of levels 6 to 20 gone, the list holds five levels and the last is dealt
		for (int i = 5; i < 20; i++)
			new File("target/classes/" + i + ".mjn").renameTo(new File("target/classes/" + i + ".mjn.gone"));
		try {
			// Pause entry 1 opens confirmation screen 141, whose first choice leads to the main
			// menu.
			GameRun.pauseMenuEntry(1);
			GameRun.waitFor(141);
			GameRun.confirm();
			GameRun.waitFor(130);
			GameRun.confirm();
			GameRun.waitFor(132);
			// Only levels 1 to 5 are left. With the stored index 8 beyond them, confirming without
			// a move deals and stores index 4, the last.
			assertEquals(5, ((String[]) GameRun.get("listItems")).length);
			GameRun.confirm();
			GameRun.waitFor(1);
			assertEquals(4, GameRun.record("mahjongmain", 1)[2]);
			assertEquals(96, ((Byte) GameRun.get("remainingTiles")).byteValue());
		} finally {
			for (int i = 5; i < 20; i++)
				new File("target/classes/" + i + ".mjn.gone").renameTo(new File("target/classes/" + i + ".mjn"));
		}
	}
}
