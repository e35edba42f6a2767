/*
 * Walks the menu pages reachable without racing: the scrolling help and about pages, options that
 * toggle and persist across a restart, the record table per mode and country, and carrier items
 * added from JAD properties. Each test presses keys through Handset and compares currentMenu,
 * rows() or saved record slots with what the page should show.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The screens reached from the main menu without racing. */
public class MenuPagesTest {
	Handset handset = new Handset();

	@After
	public void stop() {
		handset.stop();
	}

	@Test
	public void instructionsAndAboutScrollFiveLinesAndGoBack() {
		handset.start();
		// Main menu rows are Race, Options, Instructions, Record table, so two DOWNs land on
		// Instructions.
		handset.press(Handset.DOWN, Handset.DOWN, Handset.SELECT);
		assertSame(handset.get("helpTextMenu"), handset.get("currentMenu"));
		// Waits until the page text has been split into lines.
		handset.waitFor("the page", 2000, () -> handset.num("textLineCount") > 0);
		int lines = handset.num("textLineCount");
		handset.press(Handset.DOWN);
		assertEquals(5, handset.num("scrollTop"));
		// lines / 5 + 1 extra presses go past the end. For 23 lines that is 5 more presses, and
		// scrollTop is clamped at 23 - 5 = 18.
		for (int i = 0; i < lines / 5 + 1; i++)
			handset.press(Handset.DOWN);
		assertEquals(lines - 5, handset.num("scrollTop"));
		handset.press(Handset.UP);
		// One UP scrolls back a full 5 lines.
		assertEquals(lines - 10, handset.num("scrollTop"));
		handset.press(Handset.SOFT_RIGHT);
		assertSame(handset.get("mainMenu"), handset.get("currentMenu"));

		// The press sequence goes to Options and then to About, its third row. It relies on the
		// main menu cursor being back on Race.
		handset.press(Handset.DOWN, Handset.SELECT, Handset.DOWN, Handset.DOWN, Handset.SELECT);
		assertSame(handset.get("aboutMenu"), handset.get("currentMenu"));
		// A newly opened page starts at scroll 0.
		assertEquals(0, handset.num("scrollTop"));
		handset.press(Handset.DOWN);
		assertEquals(5, handset.num("scrollTop"));
		handset.press(Handset.SOFT_RIGHT);
		// Back from About returns to Options, not the main menu.
		assertSame(handset.get("optionsMenu"), handset.get("currentMenu"));
	}

	@Test
	public void optionsToggleAndAreSaved() {
		handset.start();
		handset.press(Handset.DOWN, Handset.SELECT);
		assertEquals(Arrays.asList("Sound: ", "Auto-accel: ", "About"), handset.rows());
		// Sound is toggled off and written to the record at once, before any quit.
		handset.press(Handset.SELECT);
		assertEquals(0, handset.num("musicOn"));
		assertEquals(0, handset.record()[Handset.MUSIC]);
		handset.press(Handset.DOWN, Handset.SELECT);
		assertEquals(0, handset.num("autoAccel"));
		assertEquals(0, handset.record()[Handset.AUTO_ACCEL]);
		handset.press(Handset.SELECT);
		assertEquals(1, handset.num("autoAccel"));
		// The third SELECT turns auto-accel back off, so both options are 0 before the restart.
		handset.press(Handset.SELECT);

		// The same MemoryRecordStoreManager serves the restarted game, so it reads back the saved
		// options.
		handset.stop();
		handset.start();
		assertEquals(0, handset.num("musicOn"));
		assertEquals(0, handset.num("autoAccel"));
	}

	@Test
	public void recordTableShowsBestTimesPerModeAndCountry() {
		int[] record = Handset.newRecord();
		// Times are shown in tenths of a second: 1234 becomes 02:03.4 and 600 becomes 01:00.0.
		// BEST + 12 is mode 1, country 0, stage 0, and + 3 + 1 moves to country 1, stage 1.
		record[Handset.BEST + 12] = 1234; // time attack, Cyprus, track 1
		record[Handset.BEST + 12 + 3 + 1] = 600; // time attack, Sweden, track 2
		// Mode 0, country 0, stage 0 shows as the championship total; 3000 becomes 05:00.0.
		record[Handset.BEST] = 3000; // championship total, Cyprus
		handset.start(record);
		handset.press(Handset.DOWN, Handset.DOWN, Handset.DOWN, Handset.SELECT);
		assertEquals(Arrays.asList("Championship", "Time attack", "Arcade mode"), handset.rows());

		handset.press(Handset.DOWN, Handset.SELECT);
		assertEquals(Arrays.asList("Best times", "Time attack", "Track 1 02:03.4", "Track 2 00:00.0", "Track 3 00:00.0",
				"Cyprus >>"), handset.rows());
		// RIGHT steps to the next country; both arrows show when there are countries on both
		// sides.
		handset.press(Handset.RIGHT);
		assertEquals(Arrays.asList("Best times", "Time attack", "Track 1 00:00.0", "Track 2 01:00.0", "Track 3 00:00.0",
				"<< Sweden >>"), handset.rows());

		handset.press(Handset.SOFT_RIGHT, Handset.UP, Handset.SELECT);
		assertEquals(Arrays.asList("Best times", "Championship", "Total time 05:00.0", "Cyprus >>"), handset.rows());
		// The first back leaves the table and the second leaves the mode list.
		handset.press(Handset.SOFT_RIGHT, Handset.SOFT_RIGHT);
		assertSame(handset.get("mainMenu"), handset.get("currentMenu"));
	}

	@Test
	public void carrierItemsFollowTheMainMenu() throws Exception {
		java.io.File jad = java.io.File.createTempFile("carrier", ".jad");
		jad.deleteOnExit();
		java.io.FileWriter out = new java.io.FileWriter(jad);
		// Turns the jump-menu hook on with three item texts, which the test expects after the four
		// main menu rows.
		out.write("JumpMenuHook: Enable\nJumpMenuItemText: More games\nJumpMenuItemText2: Ringtones\nJumpMenuItemText3: News\n");
		out.close();
		handset.start("--propertiesjad", jad.getPath());
		assertEquals(Arrays.asList("Race", "Options", "Instructions", "Record table", "More games", "Ringtones", "News"),
				handset.rows());
	}
}
