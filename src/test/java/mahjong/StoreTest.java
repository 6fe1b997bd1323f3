/*
 * Calls ScoreStore directly, without starting the game. RecordStore is backed by one in-memory
 * store manager shared by both tests. With no record stored, the settings load as defaults, and a
 * save and load keep them in one 3-byte record. A missing score table is created with 12 records
 * and eight empty places, and saved scores load back equal.
 */
package mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class StoreTest {

	@BeforeClass
	public static void recordStores() {
		final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		// The proxy answers only getRecordStoreManager, with the shared manager; every other call
		// gives null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(StoreTest.class.getClassLoader(),
				new Class[] {MicroEmulator.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getRecordStoreManager") ? stores : null;
					}
				}));
	}

	@Test
	public void settingsStartAsSoundOnAndEnglishAndSurviveASave() throws Exception {
		// loadState overwrites these values: with no record stored, it gives sound on, language 0
		// and level 0.
		MahjongCanvas.soundOn = false;
		MahjongCanvas.currentLang = 4;
		ScoreStore.loadState();
		assertEquals(true, MahjongCanvas.soundOn);
		assertEquals(0, MahjongCanvas.currentLang);
		assertEquals(0, MahjongCanvas.chosenLevel);

		MahjongCanvas.soundOn = false;
		MahjongCanvas.currentLang = 3;
		MahjongCanvas.chosenLevel = 17;
		ScoreStore.saveState();
		MahjongCanvas.soundOn = true;
		MahjongCanvas.currentLang = 0;
		MahjongCanvas.chosenLevel = 0;
		ScoreStore.loadState();
		assertEquals(false, MahjongCanvas.soundOn);
		assertEquals(3, MahjongCanvas.currentLang);
		assertEquals(17, MahjongCanvas.chosenLevel);
		RecordStore settings = RecordStore.openRecordStore("mahjongmain", false);
		assertEquals(1, settings.getNumRecords());
		// A save keeps one record holding sound (0 for off), language and level, in that order.
		assertArrayEquals(new byte[] {0, 3, 17}, settings.getRecord(1));
	}

	@Test
	public void aNewScoreTableIsSeededWithTheEmptyNameAndKeepsWhatIsSaved() throws Exception {
		// loadScores fills each empty place with GameState.name, so the name is set first.
		GameState.name = "Empty";
		Vector scores = ScoreStore.loadScores();
		// The vector alternates names and Integer times, so eight places make 16 elements.
		assertEquals(16, scores.size());
		for (int i = 0; i < 16; i += 2) {
			assertEquals("Empty", scores.elementAt(i));
			assertEquals(new Integer(0), scores.elementAt(i + 1));
		}
		RecordStore store = RecordStore.openRecordStore("mahjongscore", false);
		// A new store gets 12 records: the table is record 9, record 10 holds 1 and record 12
		// holds 0.
		assertEquals(12, store.getNumRecords());
		assertArrayEquals(new byte[] {1}, store.getRecord(10));
		assertArrayEquals(new byte[] {0}, store.getRecord(12));

		scores.setElementAt("Ann", 0);
		scores.setElementAt(new Integer(61000), 1);
		ScoreStore.saveScores(scores);
		// After place one is changed to Ann at 61 s, a save and a load give an equal vector.
		assertEquals(scores, ScoreStore.loadScores());
	}
}
