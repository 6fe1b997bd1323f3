package mahjong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void theChosenLevelIsDealtAndStored() throws Exception {
		// the level played last was number 8
		GameRun.start(new byte[] {1, 0, 7});
		GameRun.confirm();
		GameRun.waitFor(130);
		GameRun.confirm();
		GameRun.waitFor(132);
		String[] names = (String[]) GameRun.get("languageNames");
		assertEquals(20, names.length);
		assertEquals("Turtle", names[0]);
		assertEquals("Star", names[19]);
		assertEquals(7, ((Integer) GameRun.get("langIndex")).intValue());

		GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		long end = System.currentTimeMillis() + 10000;
		while (GameRun.screen() != 6 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(6, GameRun.screen());
		GameRun.waitFor(1);
		assertEquals(8, GameRun.record("mahjongmain", 1)[2]);

		int dealt = 0;
		byte[][] tiles = GameRun.tiles();
		for (int layer = 0; layer < tiles.length; layer++)
			for (int i = 0; i < tiles[layer].length; i += 4)
				if (tiles[layer][i + 2] != -1)
					dealt++;
		assertEquals(96, dealt);
		assertEquals(96, ((Byte) GameRun.get("remainingTiles")).byteValue());
		short free = ((Short) GameRun.get("freeTiles")).shortValue();
		synchronized (GameRun.canvas) {
			GameRun.call("countFreePairs");
		}
		assertEquals(free, ((Short) GameRun.get("freeTiles")).shortValue());
		Thread.sleep(1200);
		assertEquals(true, ((Long) GameRun.get("playTime")).longValue() >= 1000);
	}
}
