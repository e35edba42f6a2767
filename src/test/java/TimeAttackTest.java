/*
 * Drives time-attack mode through the emulator, from choosing a country, stage and car to a
 * finished race and its saved record. Locked entries are detected from a red banner in the screen
 * image, and car stats from the lengths of lit meter pixels. Records are read back, or preloaded
 * before start, as an int array. The race time is stored at BEST + 12 and checkpoint times from
 * SECTORS on.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class TimeAttackTest {
	Handset handset = new Handset();

	@After
	public void stop() {
		handset.stop();
	}

	/** A full-width red banner across the screen, as drawn over locked cars and countries. */
	boolean lockedBanner() {
		java.awt.image.BufferedImage screen = handset.screen();
		// Only rows 0 to 185 are scanned. A row counts only if all 176 pixels from x = 0 are
		// exactly 0xdc0000.
		for (int y = 0; y < 186; y++) {
			int x = 0;
			while (x < 176 && (screen.getRGB(x, y) & 0xffffff) == 0xdc0000)
				x++;
			if (x == 176)
				return true;
		}
		return false;
	}

	/** The lit lengths of the speed, handling and accel meters on the car selection screen. */
	int[] meters() {
		java.awt.image.BufferedImage screen = handset.screen();
		int[] lengths = new int[3];
		for (int m = 0; m < 3; m++)
			for (int x = 99; x < 170; x++) {
				// Meter m lies on row 47 + 18m, that is 47, 65 or 83. Any pixel from x 99 to 169
				// that is neither grey 0x828282 nor black counts as lit, so a length is at most
				// 71.
				int rgb = screen.getRGB(x, 47 + 18 * m) & 0xffffff;
				if (rgb != 0x828282 && rgb != 0)
					lengths[m]++;
			}
		return lengths;
	}

	@Test
	public void onlyOpenCountriesStagesAndCarsRaceAndAFirstRunIsARecord() {
		handset.start();
		handset.chooseMode(1);
		assertSame(handset.get("countryMenu"), handset.get("currentMenu"));
		assertFalse(lockedBanner());
		handset.press(Handset.RIGHT);
		assertTrue(lockedBanner());
		// Selecting a locked country leaves the country menu current.
		handset.press(Handset.SELECT);
		assertSame(handset.get("countryMenu"), handset.get("currentMenu"));
		handset.press(Handset.LEFT, Handset.SELECT);
		assertSame(handset.get("stageMenu"), handset.get("currentMenu"));
		handset.press(Handset.DOWN, Handset.SELECT);
		assertSame(handset.get("stageMenu"), handset.get("currentMenu"));
		// back with the locked stage marked: the open country and its first stage still go on
		handset.press(Handset.SOFT_RIGHT, Handset.SELECT);
		assertSame(handset.get("stageMenu"), handset.get("currentMenu"));
		handset.press(Handset.SELECT);

		// car selection: car 1 and 2 are locked
		assertSame(handset.get("carSelectMenu"), handset.get("currentMenu"));
		assertFalse(lockedBanner());
		int[] car0 = meters();
		handset.press(Handset.RIGHT);
		assertEquals(1, handset.num("carType"));
		assertTrue(lockedBanner());
		// Selecting locked car 1 starts nothing, and screenState stays 1.
		handset.press(Handset.SELECT);
		assertEquals(1, handset.num("screenState"));
		handset.press(Handset.RIGHT, Handset.RIGHT);
		assertEquals(2, handset.num("carType"));
		int[] car2 = meters();
		for (int m = 0; m < 3; m++)
			assertTrue("meter " + m + ": " + car0[m] + " " + car2[m], car0[m] > 20 && car2[m] > car0[m]);
		handset.press(Handset.LEFT, Handset.LEFT);
		assertEquals(0, handset.num("carType"));
		handset.press(Handset.SELECT);

		handset.finishRace();
		int time = handset.num("raceTime");
		String yours = handset.call("formatTime", time).toString();
		// With no stored best, the first finished run is a new record. Row 2 shows its time, and
		// the same time is saved at BEST + 12.
		assertEquals(Arrays.asList("Best times", "New record!", "Your time:", "Best time:"), handset.rows());
		assertEquals(yours, ((String[][]) handset.get("menuTexts"))[2][1]);
		assertEquals(time, handset.record()[Handset.BEST + 12]);
	}

	@Test
	public void checkpointsCompareWithTheBestRun() {
		// The preloaded best is 2000 with checkpoints at 300 and 600. Each checkpointDelta must be
		// this run's sector time minus the stored one.
		int[] record = Handset.newRecord();
		record[Handset.BEST + 12] = 2000;
		record[Handset.SECTORS] = 300;
		record[Handset.SECTORS + 1] = 600;
		handset.start(record);
		handset.chooseMode(1);
		// Accepts the first country, stage and car.
		handset.press(Handset.SELECT, Handset.SELECT, Handset.SELECT);
		handset.drive(() -> handset.num("checkpointIndex") == 1);
		int[] sectors = (int[]) handset.get("sectorTimes");
		assertEquals(sectors[0] - 300, handset.num("checkpointDelta"));
		handset.drive(() -> handset.num("checkpointIndex") == 2);
		assertEquals(sectors[1] - 600, handset.num("checkpointDelta"));

		handset.finishRace();
		assertEquals("New record!", handset.rows().get(1));
		int[] saved = handset.record();
		assertEquals(sectors[0], saved[Handset.SECTORS]);
		assertEquals(sectors[1], saved[Handset.SECTORS + 1]);
	}
}
