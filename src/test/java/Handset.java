import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Holds the handset for a test: starts GameMidlet in MicroEmulator, in-process and headless, with
 * the Motorola profile, presses keys through the emulator and reads the game's own fields.
 */
class Handset {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	/**
	 * Index of each field in the game's saved record of 137 ints, in the order the game writes
	 * them. BEST and OPEN are indexed [mode][country][stage], SECTORS [country][stage][sector].
	 */
	static final int MUSIC = 0, VIBRATION = 1, LAST_COUNTRY = 2, LAST_STAGE = 3, LAST_CAR = 4, SAVED = 5, AUTO_ACCEL = 6,
			CUMULATIVE = 7, TOTALS = 12, DAMAGE = 17, BEST = 21, LOCKED_CARS = 57, OPEN = 60, STAGE_RESULTS = 96,
			CHAMPIONSHIP_TIME = 100, SECTORS = 101, RECORD_SIZE = 137;

	/** The record store outlives the game, as on the handset, so a restart reads it back. */
	final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
	MIDlet game;
	private volatile BufferedImage frame;
	private volatile int framesPainted;
	private DisplayAccess display;

	/** A saved record as a new handset holds it: sound and auto-accel on, car 0 and one stage open. */
	static int[] newRecord() {
		int[] record = new int[RECORD_SIZE];
		record[MUSIC] = record[VIBRATION] = record[AUTO_ACCEL] = 1;
		record[LOCKED_CARS + 1] = record[LOCKED_CARS + 2] = 1;
		for (int i = 0; i < 36; i++)
			record[OPEN + i] = i % 12 == 0 ? 0 : 1;
		return record;
	}

	static int open(int mode, int country, int stage) {
		return OPEN + mode * 12 + country * 3 + stage;
	}

	/** Starts the game, waits for its three logos and returns once the main menu shows. */
	Handset start(String... args) {
		launch(args);
		waitFor("main menu", 15000, () -> num("screenState") == 1 && get("currentMenu") == get("mainMenu"));
		return this;
	}

	/** Starts the game with this record already in the record store. */
	Handset start(int[] record, String... args) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int value : record)
				out.writeInt(value);
			RecordStore store = records.openRecordStore(storeName(), true);
			if (store.getNumRecords() == 0)
				store.addRecord(bytes.toByteArray(), 0, bytes.size());
			else
				store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
			store.closeRecordStore();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return start(args);
	}

	void launch(String... args) {
		new Headless();
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		emulator.setRecordStoreManager(records);
		// the game paints straight into the display image, so each finished frame is copied for reading
		((EmulatorContext) get(emulator, "emulatorContext")).getDisplayComponent().addDisplayRepaintListener(image -> {
			BufferedImage painted = (BufferedImage) ((J2SEMutableImage) image).getImage();
			frame = new BufferedImage(painted.getColorModel(), painted.copyData(null), false, null);
			framesPainted++;
		});
		List<String> params = new ArrayList<String>(Arrays.asList("--device", "motorola/device.xml"));
		params.addAll(Arrays.asList(args));
		params.add("GameMidlet");
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		game = MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	String storeName() {
		try {
			Field name = Class.forName("GameMidlet").getDeclaredField("recordStoreName");
			name.setAccessible(true);
			return (String) name.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The game's saved record, as ints. */
	int[] record() {
		try {
			RecordStore store = records.openRecordStore(storeName(), false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			int[] record = new int[RECORD_SIZE];
			for (int i = 0; i < RECORD_SIZE; i++)
				record[i] = in.readInt();
			if (in.available() != 0)
				throw new AssertionError("record longer than " + RECORD_SIZE + " ints");
			return record;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ends the game through its own destroyApp, as its quit items do, and waits for its loop to save
	 * and stop. (When MicroEmulator destroys a MIDlet it also stops the display's event thread, and
	 * the game loop's last serviceRepaints then never returns.)
	 */
	void stop() {
		if (game == null)
			return;
		call("destroyApp", true);
		waitForEnd();
	}

	/** Waits until the game loop has saved and ended, so that no late save reaches the next test's store. */
	void waitForEnd() {
		waitFor("the game loop to end", 5000, () -> {
			for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
				for (StackTraceElement call : trace)
					if (call.getClassName().equals("GameMidlet$GameCanvas") && call.getMethodName().equals("run"))
						return false;
			return true;
		});
		game = null;
	}

	DisplayAccess display() {
		return display;
	}

	/** The first frame the game finishes painting from now on. */
	BufferedImage screen() {
		int painted = framesPainted;
		waitFor("a frame", 5000, () -> framesPainted != painted);
		return frame;
	}

	/** Presses and releases each key, waiting each time until the game loop has handled it. */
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
		waitFor("key taken", 5000, () -> !(Boolean) get("keyPending"));
		// the game loop counts a frame once it has handled the key it took
		int frame = num("animCounter");
		waitFor("key handled", 5000, () -> num("animCounter") != frame || (Boolean) get("exitRequested"));
		sleep(20);
	}

	/** From the main menu: Race, the mode, then for time attack and arcade the first country. */
	void chooseMode(int mode) {
		press(SELECT);
		for (int i = 0; i < mode; i++)
			press(DOWN);
		press(SELECT);
	}

	/** Waits for the race to start, then steers to keep the car on the road until the condition holds. */
	void drive(Condition until) {
		drive(() -> 0, until);
	}

	/** The same, steering towards a lateral position on the road (0 is the middle, 85 the edges). */
	void drive(java.util.function.IntSupplier lane, Condition until) {
		waitFor("the race", 20000, () -> num("screenState") == 0);
		int held = 0;
		long end = System.currentTimeMillis() + 60000;
		while (!until.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out driving");
			// aim the heading back towards the lane
			int target = -30 * (num("lateralPosition") - lane.getAsInt()), heading = num("headingAngle");
			int want = heading > target + 300 ? LEFT : heading < target - 300 ? RIGHT : 0;
			if (want != held) {
				if (held != 0)
					display().keyReleased(held);
				if (want != 0)
					display().keyPressed(want);
				held = want;
			}
			sleep(3);
		}
		if (held != 0)
			display().keyReleased(held);
	}

	/** Drives to the finish and waits for the result screen. */
	void finishRace() {
		drive(() -> num("screenState") != 0);
		waitFor("the result", 5000, () -> num("screenState") == 4);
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

	Object canvas() {
		return get("canvas");
	}

	Object call(String name, Object... args) {
		return invoke(game, name, args);
	}

	static Object invoke(Object target, String name, Object... args) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
		throw new IllegalArgumentException(name);
	}

	void set(String name, Object value) {
		try {
			field(game.getClass(), name).set(game, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}
}
