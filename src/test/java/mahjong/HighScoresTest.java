/*
 * Opens High scores from the main menu on a fresh memory store. It checks that the dialog and
 * record 9 of "mahjongscore" both hold eight "Empty" places, the record as name and zero-time
 * pairs read in the order scoreTable writes them.
 */
package mahjong;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class HighScoresTest {

	@Test
	public void aNewTableShowsEightEmptyPlaces() throws Exception {
		GameRun.start();
		GameRun.mainMenu();
		GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		GameRun.waitFor(211);

		String[] lines = (String[]) GameRun.get("dialogLines");
		assertEquals(9, lines.length);
		assertEquals("High scores", lines[0]);
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(GameRun.record("mahjongscore", 9)));
		for (int i = 1; i < 9; i++) {
			assertEquals("Empty", lines[i]);
			assertEquals("Empty", table.readUTF());
			assertEquals(0, table.readInt());
		}
	}
}
