package mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void choiceLoadsItsTextsAndIsStored() throws Exception {
		// an earlier run chose Čeština (list order En De Fr Cs Es It) and level 5
		GameRun.start(new byte[] {1, 3, 5});
		assertEquals(3, ((Integer) GameRun.get("listIndex")).intValue());

		// Two ups from Čeština (3) reach Deutsch (1).
		GameRun.press(GameRun.UP);
		GameRun.press(GameRun.UP);
		GameRun.confirm();
		GameRun.waitFor(130);
		assertArrayEquals(new String[] {"Neues Spiel", "Bestenliste", "Ton an", "Hilfe", "Info", "Ende"},
				(String[]) GameRun.get("mainMenu"));
		// Only the language byte changes; sound and level stay as loaded.
		assertArrayEquals(new byte[] {1, 1, 5}, GameRun.record("mahjongmain", 1));
	}
}
