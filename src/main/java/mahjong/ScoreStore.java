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
	
	private static byte[] encodeEntry(GameState playerState) {
		byte[] squashedData = new byte[] {0};
		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream dataBuffer = new DataOutputStream(byteBuffer);
			// Each entry is the shared static GameState.name followed by this state's turn; if
			// writing fails the one-byte array {0} is returned instead.
			dataBuffer.writeUTF(GameState.name);
			dataBuffer.writeInt(playerState.turn);
			
			dataBuffer.close();
			squashedData = byteBuffer.toByteArray();
		}
		catch (IOException e) {
			// do nothing
		}
		
		return squashedData;
	}

	private static void openScoreStore() {
		try {
			if(null == store) {
				store = RecordStore.openRecordStore("mahjongscore", true);
			}
			
			// A new store is seeded with twelve records in a fixed order: eight default entries as
			// records 1 to 8, the score table as record 9, then 1, 1 and 0. Later code reads and
			// writes record 9 by number, so this order must not change.
			if(store.getNumRecords() == 0) {
				// eight default entries (records 1 to 8)
				GameState player0State = new GameState();
				byte[] zeroEntry = encodeEntry(player0State);
				
				for(int i = 0; i != 8; ++i) {
					store.addRecord(zeroEntry, 0, zeroEntry.length);
				}
				
				// empty high score table (record 9)
				byte[] deathState = new byte[1];
				deathState[0] = 0;
				String name = null;
				ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				DataOutputStream dataBuffer = new DataOutputStream(byteBuffer);
				// The table holds eight pairs of a UTF name and an int score, all scores starting
				// at 0.
				for(int i = 0; i != 8; ++i) {
					dataBuffer.writeUTF(GameState.name);
					dataBuffer.writeInt(0);
				}
				dataBuffer.close();
				deathState = byteBuffer.toByteArray();
				store.addRecord(deathState, 0, deathState.length);
				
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
	
	static Vector loadScores() {
		openScoreStore();
		
		Vector retVal = new Vector();
		try {
			// Returns a flat Vector of alternating name and Integer score, 16 elements when the
			// read succeeds. A read error stops early and returns only the pairs read so far,
			// possibly none.
			byte[] data = store.getRecord(9);
			DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
			
			for(int i = 0; i != 8; ++i) {
				String name = reader.readUTF();
				int tmp = reader.readInt();
				Integer score = new Integer(tmp);
				retVal.addElement(name);
				retVal.addElement(score);
			}
			
			reader.close();
		} catch (Exception e) {
			// do nothing
		}
		
		// The store is closed after every load or save, so each call opens it again.
		closeStore();
		
		return retVal;
	}

	static void saveScores(Vector highScores) {
		openScoreStore();
		
		byte[] saveData = new byte[] { 0 };
		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream dataBuffer = new DataOutputStream(byteBuffer);
			// highScores must hold at least 16 elements in the name, Integer, name, Integer order;
			// fewer elements or other types throw an unchecked exception that is not caught here.
			for(int i = 0; i != 8; ++i) {
				String name = (String)highScores.elementAt(i * 2);
				int tmp = ((Integer)highScores.elementAt(i * 2 + 1)).intValue();
				dataBuffer.writeUTF(name);
				dataBuffer.writeInt(tmp);
			}
			dataBuffer.close();
			
			saveData = byteBuffer.toByteArray();
		} catch (IOException e) {
			// do nothing
		}
		
		try {
			// If encoding failed, record 9 is overwritten with the single byte {0}, which
			// loadScores then fails to parse.
			store.setRecord(9, saveData, 0, saveData.length);
		} catch(Exception e) {
		}
		
		closeStore();
	}
	
	static void loadState() {
		try {
			// load initial data
			RecordStore store1 = RecordStore.openRecordStore("mahjongmain", true);
			RecordEnumeration recordEnum = store1.enumerateRecords(null, null, false);
			if (recordEnum.numRecords() == 0) {
				// The settings record has three bytes: a sound flag (1 means on), currentLang and
				// chosenLang. The seed value is sound on with both languages 0.
				byte[] saveData = new byte[] {1, 0, 0};
				store1.addRecord(saveData, 0, saveData.length);
				store1.closeRecordStore();

				MahjongCanvas.currentLang = 0;
				MahjongCanvas.chosenLang = 0;
				MahjongCanvas.soundOn = true;
			}
			else {
				byte[] saveData = recordEnum.nextRecord();
				// Only the value 1 turns sound on; any other byte turns it off.
				if (saveData[0] == 1) {
					MahjongCanvas.soundOn = true;
				}
				else {
					MahjongCanvas.soundOn = false;
				}
				MahjongCanvas.currentLang = saveData[1];
				MahjongCanvas.chosenLang = saveData[2];

				store1.closeRecordStore();
			}
		}
		catch (Exception e) {
			// last resort, set to default
			MahjongCanvas.currentLang = 0;
			MahjongCanvas.chosenLang = 0;
			MahjongCanvas.soundOn = true;
		}
	}
	
	static void saveState() {
		RecordStore store1 = null;
		try {
			store1 = RecordStore.openRecordStore("mahjongmain", true);
			RecordEnumeration recordEnum = store1.enumerateRecords(null, null, false);
			
			byte[] saveData = new byte[3];
			// The first enumerated record is the one overwritten. Sound off leaves byte 0 at its
			// default of 0.
			if (MahjongCanvas.soundOn) {
				saveData[0] = 1;
			}
			saveData[1] = MahjongCanvas.currentLang;
			saveData[2] = MahjongCanvas.chosenLang;
			
			if (recordEnum.numRecords() == 0) {
				store1.addRecord(saveData, 0, saveData.length);
			}
			else {
				store1.setRecord(recordEnum.nextRecordId(), saveData, 0, saveData.length);
			}
			
			store1.closeRecordStore();
		}
		catch (Exception e) {
			// fail, only close the store
			try {
				store1.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}
}
