/*
 * Puts a full table of eight times into "mahjongscore" before the game reads it, wins the first
 * level at about 45 s, and types a name on the on-screen keyboard. The name is checked after each
 * key. The table must then hold the name in fifth place, sorted by time, with the slowest entry
 * dropped, and the High scores dialog must show it.
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NameEntryTest {

	private static String name() throws Exception {
		return (String) GameRun.get("enteredName");
	}

	@Test
	public void theKeyboardWritesANameThatIsStoredInItsSortedPlace() throws Exception {
		GameRun.start();
		// a full table from an earlier run: 10 s, 20 s ... 80 s
		RecordStore store = RecordStore.openRecordStore("mahjongscore", true);
		byte[] filler = {1};
		// Twelve one-byte records are added first, so that record 9 exists for setRecord; record
		// IDs start at 1.
		for (int i = 1; i <= 12; i++)
			store.addRecord(filler, 0, 1);
		String[] names = {"A", "B", "C", "D", "E", "F", "G", "H"};
		byte[] table = GameRun.scoreTable(names, new int[] {10000, 20000, 30000, 40000, 50000, 60000, 70000, 80000});
		store.setRecord(9, table, 0, table.length);

		GameRun.newGame(0);
		// playTime is set just before the win, so the stored time is 45 s plus the moments the win
		// takes, below E's 50 s.
		GameRun.set("playTime", new Long(45000));
		GameRun.win((byte) 0x11, (byte) 0x11);
		GameRun.confirm();
		GameRun.waitFor(138);

		GameRun.confirm();
		GameRun.press(GameRun.RIGHT);
		GameRun.press(GameRun.FIRE);
		assertEquals("AB", name());
		// down to the delete and confirm keys
		for (int i = 0; i < 3; i++)
			GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.FIRE);
		assertEquals("A", name());
		GameRun.press(GameRun.FIRE);
		GameRun.press(GameRun.FIRE);
		assertEquals("", name());
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.FIRE);
		assertEquals("3", name());
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.RIGHT);
		GameRun.press(GameRun.FIRE);
		GameRun.waitFor(130);

		DataInputStream stored = new DataInputStream(new ByteArrayInputStream(GameRun.record("mahjongscore", 9)));
		String[] order = {"A", "B", "C", "D", "3", "E", "F", "G"};
		for (int i = 0; i < 8; i++) {
			assertEquals(order[i], stored.readUTF());
			int time = stored.readInt();
			// Place 4 holds the new time. Places 0 to 3 keep 10 s to 40 s and later places shift
			// down one, so place i holds i × 10 s; place 5 is E at 50000.
			assertTrue(i == 4 ? time >= 45000 && time < 50000 : time == (i < 4 ? i + 1 : i) * 10000);
		}
		// The record ends after eight entries, so H at 80 s is gone.
		assertEquals(-1, stored.read());

		GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		GameRun.waitFor(211);
		assertEquals("3", ((String[]) GameRun.get("dialogLines"))[5]);
	}
}
