/*
 * Checks FullCn's key handling in two ways: what reaches the game's handlers when the emulator's
 * display delivers raw codes, and what getGameAction returns for each code. Handset is in the
 * default package and cannot be imported from this package. So it is loaded by name, and its
 * constructor and start(String[]) are called by reflection. Once the game runs, the current
 * MIDlet's display access is kept, so a Recording canvas can be made current and fed keys
 * directly.
 */
package com.telrivia.fullscreen;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class FullCnTest {
	static Object handset;
	static DisplayAccess display;

	/** Records what reaches the game's handlers. */
	static class Recording extends FullCn {
		final List<String> keys = new ArrayList<String>();

		public void KEYPRESSED(int key) {
			keys.add("pressed " + key);
		}

		public void KEYRELEASED(int key) {
			keys.add("released " + key);
		}

		public void KEYREPEATED(int key) {
			keys.add("repeated " + key);
		}

		protected void paint(Graphics g) {
		}
	}

	@BeforeClass
	public static void startTheEmulator() throws Exception {
		// the game starts the emulator's device and display; a recording canvas then replaces its own
		Class<?> type = Class.forName("Handset");
		java.lang.reflect.Constructor<?> create = type.getDeclaredConstructor();
		create.setAccessible(true);
		handset = create.newInstance();
		java.lang.reflect.Method start = type.getDeclaredMethod("start", String[].class);
		start.setAccessible(true);
		start.invoke(handset, (Object) new String[0]);
		display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	@AfterClass
	public static void stop() throws Exception {
		java.lang.reflect.Method stop = handset.getClass().getDeclaredMethod("stop");
		stop.setAccessible(true);
		stop.invoke(handset);
	}

	@Test
	public void motorolaCodesReachTheGameAsItsOwnCodes() throws Exception {
		Recording canvas = new Recording();
		display.getDisplay().setCurrent(canvas);
		// The sleeps give the display time to show the canvas and deliver the queued events before
		// the list is read.
		Thread.sleep(200);
		int[] raw = { -1, -6, -2, -5, -20, -21, -22, 53, -7 };
		// Each raw code in the first seven must arrive as its absolute value, for example -20 as
		// 20. The codes 53 and -7 arrive unchanged.
		int[] game = { 1, 6, 2, 5, 20, 21, 22, 53, -7 };
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < raw.length; i++) {
			display.keyPressed(raw[i]);
			display.keyRepeated(raw[i]);
			display.keyReleased(raw[i]);
			expected.addAll(Arrays.asList("pressed " + game[i], "repeated " + game[i], "released " + game[i]));
		}
		Thread.sleep(300);
		assertEquals(expected, canvas.keys);
	}

	@Test
	public void gameActionsForRawTranslatedAndDigitCodes() {
		Recording canvas = new Recording();
		// Each row lists a raw code, its translated code and a digit key, all of which must give
		// the last value. The codes ±21, ±22, 99 and -100 must give 0.
		int[][] actions = { { -1, 1, Canvas.KEY_NUM2, Canvas.UP }, { -6, 6, Canvas.KEY_NUM8, Canvas.DOWN },
				{ -2, 2, Canvas.KEY_NUM4, Canvas.LEFT }, { -5, 5, Canvas.KEY_NUM6, Canvas.RIGHT },
				{ -20, 20, Canvas.KEY_NUM5, Canvas.FIRE } };
		for (int[] codes : actions)
			for (int i = 0; i < 3; i++)
				assertEquals("code " + codes[i], codes[3], canvas.getGameAction(codes[i]));
		for (int code : new int[] { -21, 21, -22, 22, 99, -100 })
			assertEquals("code " + code, 0, canvas.getGameAction(code));
	}
}
