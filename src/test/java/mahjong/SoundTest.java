/*
 * Toggles the third main menu entry twice. After each fire it checks the label and the first byte
 * of record 1 in "mahjongmain", while the menu stays open on screen 130.
 */
package mahjong;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {

	@Test
	public void theMenuEntryTogglesAndStoresTheFlag() throws Exception {
		GameRun.start();
		GameRun.mainMenu();
		GameRun.press(GameRun.DOWN);
		GameRun.press(GameRun.DOWN);
		GameRun.confirm();
		assertEquals("Sound off", ((String[]) GameRun.get("mainMenu"))[2]);
		assertEquals(0, GameRun.record("mahjongmain", 1)[0]);

		GameRun.confirm();
		assertEquals("Sound on", ((String[]) GameRun.get("mainMenu"))[2]);
		assertEquals(1, GameRun.record("mahjongmain", 1)[0]);
		assertEquals(130, GameRun.screen());
	}
}
