/*
 * Persists scores and settings in two RMS record stores. "mahjongscore" is seeded on first open
 * with eight entries, a high-score table at record 9 and three one-byte records; loadScores and
 * saveScores each open it, read or overwrite record 9, then close it again. "mahjongmain" holds
 * one three-byte settings record that loadState copies into MahjongCanvas fields and saveState
 * writes back. Store errors are swallowed, and loadState falls back to defaults.
 */
package mahjong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ScoreStore {
	private static RecordStore store = null;
	
	/**
	 * Serializes the static GameState.name and this state's turn; if writing fails the result is
	 * the single byte 0.
	 */
	private static byte[] encodeEntry(GameState playerState) {
		byte[] entry = new byte[] {0};
		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream dataBuffer = new DataOutputStream(byteBuffer);
			dataBuffer.writeUTF(GameState.name);
			dataBuffer.writeInt(playerState.turn);
			
			dataBuffer.close();
			entry = byteBuffer.toByteArray();
		}
		catch (IOException e) {
			// do nothing
		}
		
		return entry;
	}

	private static void openScoreStore() {
		try {
			if(null == store) {
				store = RecordStore.openRecordStore("mahjongscore", true);
			}
			
			// A new store numbers records from 1, so the order of these adds fixes the IDs:
			// entries 1 to 8, the table at 9, then 10 to 12.
			if(store.getNumRecords() == 0) {
				// eight default entries (records 1 to 8)
				byte[] defaultEntry = encodeEntry(new GameState());
				
				for(int i = 0; i != 8; ++i) {
					store.addRecord(defaultEntry, 0, defaultEntry.length);
				}
				
				// empty high score table (record 9)
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				DataOutputStream dataBuffer = new DataOutputStream(byteBuffer);
				for(int i = 0; i != 8; ++i) {
					dataBuffer.writeUTF(GameState.name);
					dataBuffer.writeInt(0);
				}
				dataBuffer.close();
				byte[] table = byteBuffer.toByteArray();
				store.addRecord(table, 0, table.length);
				
				// two further records initialised to 1
				byte[] filler = new byte[] { 1 };
				store.addRecord(filler, 0, filler.length);
				store.addRecord(filler, 0, filler.length);
				
				// one further record initialised to 0
				byte[] saveData = new byte[] { 0 };
				store.addRecord(saveData, 0, saveData.length);
			}
		} catch(Exception e) {
		}
	}
	
	private static void closeStore() {
		try {
			if (null != store) {
				store.closeRecordStore();
				store = null;
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Returns 16 elements alternating a name String and an Integer score; a read error leaves only
	 * the pairs read before it.
	 */
	static Vector loadScores() {
		openScoreStore();
		
		Vector scores = new Vector();
		try {
			byte[] data = store.getRecord(9);
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
			
			for(int i = 0; i != 8; ++i) {
				String name = reader.readUTF();
				Integer score = new Integer(reader.readInt());
				scores.addElement(name);
				scores.addElement(score);
			}
			
			reader.close();
		} catch (Exception e) {
			// do nothing
		}
		
		closeStore();
		
		return scores;
	}

	/**
	 * highScores must use the layout loadScores returns, with at least 16 elements; if writing the
	 * buffer fails, record 9 is overwritten with a single 0 byte.
	 */
	static void saveScores(Vector highScores) {
		openScoreStore();
		
		byte[] saveData = new byte[] { 0 };
		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream dataBuffer = new DataOutputStream(byteBuffer);
			for(int i = 0; i != 8; ++i) {
				dataBuffer.writeUTF((String)highScores.elementAt(i * 2));
				dataBuffer.writeInt(((Integer)highScores.elementAt(i * 2 + 1)).intValue());
			}
			dataBuffer.close();
			
			saveData = byteBuffer.toByteArray();
		} catch (IOException e) {
			// do nothing
		}
		
		try {
			store.setRecord(9, saveData, 0, saveData.length);
		} catch(Exception e) {
		}
		
		closeStore();
	}
	
	static void loadState() {
		try {
			// load initial data
			RecordStore settingsStore = RecordStore.openRecordStore("mahjongmain", true);
			RecordEnumeration recordEnum = settingsStore.enumerateRecords(null, null, false);
			if (recordEnum.numRecords() == 0) {
				// The settings record has three bytes: a sound flag (1 means on), currentLang and
				// chosenLevel. The seed value is sound on with language and level 0.
				byte[] saveData = new byte[] {1, 0, 0};
				settingsStore.addRecord(saveData, 0, saveData.length);
				settingsStore.closeRecordStore();

				MahjongCanvas.currentLang = 0;
				MahjongCanvas.chosenLevel = 0;
				MahjongCanvas.soundOn = true;
			}
			else {
				// Only the first enumerated record is read.
				byte[] saveData = recordEnum.nextRecord();
				// Any value other than 1 means sound off.
				if (saveData[0] == 1) {
					MahjongCanvas.soundOn = true;
				}
				else {
					MahjongCanvas.soundOn = false;
				}
				MahjongCanvas.currentLang = saveData[1];
				MahjongCanvas.chosenLevel = saveData[2];

				settingsStore.closeRecordStore();
			}
		}
		catch (Exception e) {
			// last resort, set to default
			MahjongCanvas.currentLang = 0;
			MahjongCanvas.chosenLevel = 0;
			MahjongCanvas.soundOn = true;
		}
	}
	
	static void saveState() {
		RecordStore settingsStore = null;
		try {
			settingsStore = RecordStore.openRecordStore("mahjongmain", true);
			RecordEnumeration recordEnum = settingsStore.enumerateRecords(null, null, false);
			
			byte[] saveData = new byte[3];
			// The first enumerated record is the one overwritten. Sound off leaves byte 0 at its
			// default of 0.
			if (MahjongCanvas.soundOn) {
				saveData[0] = 1;
			}
			saveData[1] = MahjongCanvas.currentLang;
			saveData[2] = MahjongCanvas.chosenLevel;
			
			if (recordEnum.numRecords() == 0) {
				settingsStore.addRecord(saveData, 0, saveData.length);
			}
			else {
				settingsStore.setRecord(recordEnum.nextRecordId(), saveData, 0, saveData.length);
			}
			
			settingsStore.closeRecordStore();
		}
		catch (Exception e) {
			// fail, only close the store
			try {
				// If opening failed, settingsStore is still null and this inner catch absorbs the
				// resulting exception.
				settingsStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}
}
