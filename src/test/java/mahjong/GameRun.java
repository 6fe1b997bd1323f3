package mahjong;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless host inside the test's JVM, presses keys as the
 * phone does and reads the canvas's fields. The game's classes come from MicroEmulator's MIDlet
 * class loader, so they are reached through reflection.
 */
final class GameRun {
	/**
	 * Key codes handed to the display for the directions, fire and the soft key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

	/**
	 * Set by start() to the current MahjongCanvas. It is typed Object because that class comes
	 * from the MIDlet class loader.
	 */
	static Object canvas;

	/** Starts the game and waits until the splash has passed and the language list is open. */
	static void start() throws Exception {
		start(null);
	}

	/**
	 * Starts the game with the "mahjongmain" record already holding these settings, as an
	 * earlier run left them; the game reads them once the splash has passed.
	 */
	static void start(byte[] settings) throws Exception {
		// With "--rms memory" the record stores live only in memory, so a run starts with no
		// stored settings or scores.
		Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/Mahjong.jad",
				"--appclasspath", "target/classes", "mahjong.Mahjong"});
		// Added to an empty store, this becomes record 1, which the game reads after the splash.
		if (settings != null)
			RecordStore.openRecordStore("mahjongmain", true).addRecord(settings, 0, settings.length);
		// The canvas is matched by class name, because a class literal from the test's own loader
		// would not be equal to it. The game gets 15 s to show it.
		for (long end = System.currentTimeMillis() + 15000; canvas == null; Thread.sleep(50)) {
			Object current = display().getCurrent();
			if (current != null && current.getClass().getName().equals("mahjong.MahjongCanvas"))
				canvas = current;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the game did not start");
		}
		// 133 is the language list.
		waitFor(133);
	}

	static byte[] record(String store, int id) throws Exception {
		return RecordStore.openRecordStore(store, false).getRecord(id);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Object get(String name) throws Exception {
		return field(canvas.getClass(), name).get(canvas);
	}

	static void set(String name, Object value) throws Exception {
		field(canvas.getClass(), name).set(canvas, value);
	}

	static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static int screen() throws Exception {
		// The low byte of state is the screen number.
		return ((Integer) get("state")).intValue() & 0xff;
	}

	/** Waits until the screen is shown and its fades are over. */
	static void waitFor(int screen) throws Exception {
		// Bits 0xf00 of state stay nonzero while a fade runs.
		long end = System.currentTimeMillis() + 20000;
		// play is on once the board is dealt and the clock runs
		while (screen() != screen || (((Integer) get("state")).intValue() & 0xf00) != 0
				|| screen == 1 && ((Boolean) get("suspended")).booleanValue()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("screen " + screen + " did not open, still on " + screen());
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key and waits until the game has taken it. */
	static void press(int key) throws Exception {
		hold(key, 0);
	}

	static void hold(int key, long millis) throws Exception {
		set("keyReleased", Boolean.FALSE);
		// keyReleased is cleared first, so the wait below sees this release and not an earlier
		// one.
		display().keyPressed(key);
		// A hold of 0 ms is a tap.
		Thread.sleep(millis);
		display().keyReleased(key);
		// the key reaches the canvas through the host's event thread, the release after the press
		for (int i = 0; i < 200 && (!((Boolean) get("keyReleased")).booleanValue() || ((Byte) get("keyCode")).byteValue() != 0); i++)
			Thread.sleep(10);
	}

	/** From the language list: English, and the main menu. */
	static void mainMenu() throws Exception {
		// English is the first entry of the language list.
		confirm();
		waitFor(130);
	}

	/** From the language list: English, New game, the level that many rows down, and play. */
	static void newGame(int down) throws Exception {
		mainMenu();
		confirm();
		waitFor(132);
		for (int i = 0; i < down; i++)
			press(DOWN);
		confirm();
		waitFor(1);
	}

	static Object call(String name) throws Exception {
		Method method = canvas.getClass().getDeclaredMethod(name, new Class[0]);
		method.setAccessible(true);
		return method.invoke(canvas, new Object[0]);
	}

	static byte[][] tiles() throws Exception {
		return (byte[][]) get("tiles");
	}

	/**
	 * Leaves only tiles on layer 0 from this offset on, one a row, of these types; all others are
	 * taken off the board as a match takes them (removed and blocked), and the free flags and pairs
	 * are counted again as after a match. Returns the kept tiles' offsets in layer 0.
	 */
	static int[] keepOnly(int from, byte[] types) throws Exception {
		// kept[n] is the layer-0 offset of the tile given types[n].
		int[] kept = new int[types.length];
		// The board is changed under the canvas's lock, as every test here does.
		synchronized (canvas) {
			byte[][] tiles = tiles();
			// One kept tile per row means no two kept tiles are side neighbours. With every higher
			// layer removed, each kept tile ends up free. Rows must be below 64.
			boolean[] rowUsed = new boolean[64];
			int n = 0;
			for (int layer = 0; layer < tiles.length; layer++) {
				for (int i = 0; i < tiles[layer].length; i += 4) {
					// Takes live tiles in offset order from 'from'. If fewer rows are left than
					// types, fewer tiles are kept.
					if (layer == 0 && i >= from && n < types.length && !rowUsed[tiles[0][i + 1]] && (tiles[0][i + 3] & 2) == 0) {
						rowUsed[tiles[0][i + 1]] = true;
						tiles[0][i + 2] = types[n];
						kept[n++] = i;
					} else {
						// Bits 1 and 2 mark a tile blocked and removed, as a match leaves it.
						tiles[layer][i + 3] |= 3;
					}
				}
			}
			set("remainingTiles", new Byte((byte) n));
			// Free flags are recounted only after every removal, so each one sees the final board.
			for (int layer = 0; layer < tiles.length; layer++)
				for (int i = 0; i < tiles[layer].length; i += 4)
					updateFree(layer, i);
			// freePairs is recounted from the new flags.
			call("countFreePairs");
		}
		return kept;
	}

	/** The game's own update of a tile's free flag, for the tile at this offset of a layer. */
	static void updateFree(int layer, int index) throws Exception {
		byte[] tiles = tiles()[layer];
		Method updateFree = canvas.getClass().getDeclaredMethod("updateFree", new Class[] {int.class, int.class, int.class});
		updateFree.setAccessible(true);
		// The game's updateFree takes column, row and layer, not an offset.
		updateFree.invoke(canvas, new Object[] {new Integer(tiles[index]), new Integer(tiles[index + 1]), new Integer(layer)});
	}

	/** Puts the cursor at rest on the top of a cell, as a move there would leave it. */
	static void moveTo(int col, int row, int layer) throws Exception {
		synchronized (canvas) {
			// Cells overlap by 3 px, and each layer shifts 3 px right and 3 px up. With tileWidth
			// 20, col 2 and layer 1: x = boardOffsetX + 2*17 + 3 + 2 = boardOffsetX + 39.
			// fixedX/fixedY hold the same point with 8 fraction bits. prevLayer and targetLayer
			// equal curLayer, so no layer change is under way.
			int x = ((Byte) get("boardOffsetX")).byteValue() + col * (((Byte) get("tileWidth")).byteValue() - 3) + layer * 3 + 2;
			int y = ((Byte) get("boardOffsetY")).byteValue() + row * (((Byte) get("tileHeight")).byteValue() - 3) - layer * 3;
			set("cursorCol", new Byte((byte) col));
			set("cursorRow", new Byte((byte) row));
			set("cellX", new Integer(x));
			set("cellY", new Integer(y));
			set("fixedX", new Integer(x << 8));
			set("fixedY", new Integer(y << 8));
			set("curLayer", new Byte((byte) layer));
			set("prevLayer", new Byte((byte) layer));
			set("targetLayer", new Byte((byte) layer));
		}
	}

	/** Fire on the tile at this offset of a layer, once the last selection's animation is over. */
	static void fireAt(int layer, int index) throws Exception {
		byte[] tiles = tiles()[layer];
		moveTo(tiles[index], tiles[index + 1], layer);
		// Waits up to 3 s for the previous fire to be taken.
		for (int i = 0; i < 300 && ((Boolean) get("selectPressed")).booleanValue(); i++)
			Thread.sleep(10);
		press(FIRE);
	}

	/** Whether no live tile lies on the same cell of a higher layer. */
	static boolean onTop(int layer, int index) throws Exception {
		byte[][] tiles = tiles();
		for (int above = layer + 1; above < tiles.length; above++)
			for (int i = 0; i < tiles[above].length; i += 4)
				if (tiles[above][i] == tiles[layer][index] && tiles[above][i + 1] == tiles[layer][index + 1]
						&& (tiles[above][i + 3] & 2) == 0)
					return false;
		return true;
	}

	/** Takes the last pair on the board, of these types, and waits for the win screen. */
	static void win(byte first, byte second) throws Exception {
		int[] kept = keepOnly(0, new byte[] {first, second});
		fireAt(0, kept[0]);
		fireAt(0, kept[1]);
		waitFor(142);
	}

	/** Record 9 of "mahjongscore": eight names with their times in ms. */
	static byte[] scoreTable(String[] names, int[] times) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each place is a writeUTF name followed by a writeInt time, eight times.
		for (int i = 0; i < 8; i++) {
			out.writeUTF(names[i]);
			out.writeInt(times[i]);
		}
		return bytes.toByteArray();
	}

	/** From play: the pause menu, and the entry that many rows down. */
	static void pauseMenuEntry(int down) throws Exception {
		press(SOFT);
		waitFor(140);
		for (int i = 0; i < down; i++)
			press(DOWN);
		confirm();
	}

	/** Fire on a menu, once the menu takes it (confirmDelay after it opened). */
	static void confirm() throws Exception {
		// 1500 ms is the confirm delay; only the rest of it since stateStart is slept.
		long wait = ((Long) get("stateStart")).longValue() + 1500 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		press(FIRE);
	}
}
