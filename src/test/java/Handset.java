import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Holds the handset for a test: starts GameMidlet in MicroEmulator, in-process and headless, with
 * the Motorola profile, presses keys through the emulator and reads the game's own fields.
 */
class Handset {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	/** The record store survives a restart of the game, as it does on the handset. */
	final RecordStoreManager records;
	MIDlet game;

	Handset() {
		this(new MemoryRecordStoreManager());
	}

	Handset(RecordStoreManager records) {
		this.records = records;
	}

	/** Starts the game, waits for its three logos and returns once the main menu shows. */
	Handset start(String... args) {
		new Headless();
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		emulator.setRecordStoreManager(records);
		List<String> params = new ArrayList<String>(Arrays.asList("--device", "motorola/device.xml"));
		params.addAll(Arrays.asList(args));
		params.add("GameMidlet");
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		game = MIDletBridge.getCurrentMIDlet();
		waitFor("main menu", 15000, () -> num("screenState") == 1 && get("currentMenu") == get("mainMenu"));
		return this;
	}

	/** Ends the game the way the host does, and waits for its loop to save and stop. */
	void stop() {
		if (game == null)
			return;
		try {
			MIDletBridge.getMIDletAccess(game).destroyApp(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		sleep(300);
		game = null;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	/** Presses and releases a key, then waits until the game loop has handled it. */
	void press(int... codes) {
		for (int code : codes) {
			hold(code);
			release(code);
		}
	}

	void hold(int code) {
		display().keyPressed(code);
		settle();
	}

	void release(int code) {
		display().keyReleased(code);
		settle();
	}

	private void settle() {
		sleep(40);
		waitFor("key handled", 5000, () -> !(Boolean) get("keyPending"));
		sleep(20);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds();
	}

	void waitFor(String what, long ms, Condition condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(5);
		}
	}

	Object get(String name) {
		return get(game, name);
	}

	int num(String name) {
		return ((Number) get(name)).intValue();
	}

	/** The row texts of the menu on screen. */
	List<String> rows() {
		String[][] texts = (String[][]) get("menuTexts");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < num("menuCount"); i++)
			rows.add(texts[i][0]);
		return rows;
	}

	String text(int index) {
		return ((String[]) get("texts"))[index];
	}

	Object canvas() {
		return get("canvas");
	}

	Object call(Object target, String name, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
		throw new IllegalArgumentException(name);
	}

	static Object get(Object target, String name) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
