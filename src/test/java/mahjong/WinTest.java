/*
 * Wins the first level with two different flowers. Since the table has room, this reaches name
 * entry (138), and a name is confirmed from there back to the main menu. Every place is then
 * filled with a 1 ms time, so the next win, with two seasons, goes from the win screen straight to
 * the main menu. The new game must also have a different coverImage object.
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WinTest {

	@Test
	public void aWinOpensNameEntryForAPlaceElseTheMainMenu() throws Exception {
		GameRun.start();
		GameRun.newGame(0);
		// two flowers match
		GameRun.win((byte) 0x41, (byte) 0x44);
		assertEquals(0, ((Byte) GameRun.get("remainingTiles")).byteValue());
		GameRun.confirm();
		GameRun.waitFor(138);
		// Three DOWNs and a RIGHT reach the keyboard's confirm key, as in the name entry test.
		for (int i = 0; i < 3; i++)
			GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.RIGHT);
		GameRun.confirm();
		GameRun.waitFor(130);

		// every place now holds a better time
		String[] names = {"A", "B", "C", "D", "E", "F", "G", "H"};
		// No time can beat 1 ms, so the next win finds no place in the table.
		byte[] best = GameRun.scoreTable(names, new int[] {1, 1, 1, 1, 1, 1, 1, 1});
		RecordStore.openRecordStore("mahjongscore", false).setRecord(9, best, 0, best.length);
		GameRun.confirm();
		GameRun.waitFor(132);
		GameRun.confirm();
		GameRun.waitFor(1);
		Object board = GameRun.get("coverImage");
		GameRun.win((byte) 0x62, (byte) 0x63);
		GameRun.confirm();
		GameRun.waitFor(130);
		assertNotSame(board, GameRun.get("coverImage"));
	}
}
