package mahjong;

import java.lang.reflect.Field;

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
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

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
		Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/Mahjong.jad",
				"--appclasspath", "target/classes", "mahjong.Mahjong"});
		if (settings != null)
			RecordStore.openRecordStore("mahjongmain", true).addRecord(settings, 0, settings.length);
		for (long end = System.currentTimeMillis() + 15000; canvas == null; Thread.sleep(50)) {
			Object current = display().getCurrent();
			if (current != null && current.getClass().getName().equals("mahjong.MahjongCanvas"))
				canvas = current;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the game did not start");
		}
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

	/** A static field of another game class, as the MIDlet's class loader has it. */
	static Object getStatic(String className, String name) throws Exception {
		return field(canvas.getClass().getClassLoader().loadClass(className), name).get(null);
	}

	static Field field(Class type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static int screen() throws Exception {
		return ((Integer) get("state")).intValue() & 0xff;
	}

	/** Waits until the screen is shown and its fades are over. */
	static void waitFor(int screen) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (screen() != screen || (((Integer) get("state")).intValue() & 0xf00) != 0) {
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
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		// the key reaches the canvas through the host's event thread
		Thread.sleep(50);
		for (int i = 0; i < 100 && ((Byte) get("keyCode")).byteValue() != 0; i++)
			Thread.sleep(10);
	}

	/** Fire on a menu, once the menu takes it (confirmDelay after it opened). */
	static void confirm() throws Exception {
		long wait = ((Long) get("stateStart")).longValue() + 1500 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		press(FIRE);
	}
}
