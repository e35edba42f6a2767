/*
 * Exercises the game's rules one routine at a time through a shared Handset, which is started once
 * before all tests and stopped after them. Each test writes the fields a routine reads, calls the
 * routine by name, then checks its return value or the fields and menu rows it leaves behind. The
 * game instance is shared, so state left by one test is still there in the next. For that reason
 * each test sets what its own routine reads before calling it.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on a game started in the emulator and left on its menus. */
public class RulesTest {
	/**
	 * Static so that the single session opened in start() serves every test in the class.
	 */
	static Handset handset = new Handset();

	@BeforeClass
	public static void start() {
		handset.start();
	}

	@AfterClass
	public static void stop() {
		handset.stop();
	}

	@Test
	public void formatTimeShowsTenthsAsMinutesSecondsAndTenths() {
		// Times are in tenths of a second. 1234 is 123.4 s, which is 2 min 3.4 s. 6009 is 600.9 s,
		// which is 10 min 0.9 s.
		assertEquals("02:03.4", handset.call("formatTime", 1234));
		assertEquals("00:00.0", handset.call("formatTime", 0));
		assertEquals("10:00.9", handset.call("formatTime", 6009));
	}

	@Test
	public void sineAndCosineInEveryQuadrantAndBeyondOneTurn() {
		// Each pair is an angle in degrees and its sine scaled so 4096 is 1.0. The angles -30 and
		// 390 must give the same values as 330 and 30.
		int[][] sines = { { 0, 0 }, { 30, 2047 }, { 90, 4096 }, { 150, 2047 }, { 180, 0 }, { 210, -2047 }, { 270, -4096 },
				{ 330, -2047 }, { -30, -2047 }, { 390, 2047 } };
		for (int[] sine : sines)
			assertEquals("sin " + sine[0], (short) sine[1], handset.call("sineValue", sine[0]));
		assertEquals((short) 4096, handset.call("cosineValue", 0));
		assertEquals((short) -4096, handset.call("cosineValue", 180));
	}

	/** The lines as paintTextBlock cuts them from the wrapped text. */
	List<String> wrap(String text) {
		// Line i runs from starts[i] to starts[i + 1] minus flags[i + 1]. So count + 1 starts and
		// flags are read, and wrapText must leave an end entry after the last line.
		int count = (Byte) handset.call("wrapText", text);
		short[] starts = (short[]) handset.get("textStarts");
		byte[] flags = (byte[]) handset.get("textFlags");
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			lines.add(text.substring(starts[i], starts[i + 1] - flags[i + 1]).trim());
		return lines;
	}

	@Test
	public void wrapTextBreaksAtSpacesAndNewlinesKeepingLongWords() {
		assertEquals(Arrays.asList("The quick brown fox jumps", "over the lazy dog"), wrap("The quick brown fox jumps over the lazy dog"));
		// The double newline gives an empty line between the two lines of text.
		assertEquals(Arrays.asList("Keys:", "", "Dpad up - accelerate"), wrap("Keys:\n\nDpad up - accelerate"));
		// A word too long for a line gets a line of its own and is not split.
		assertEquals(Arrays.asList("A", "Supercalifragilisticexpialidocious", "word"), wrap("A Supercalifragilisticexpialidocious word"));
	}

	/**
	 * Sets everything buildResultText reads here: mode, result state, the player's time and the
	 * opponents' times. It clears prizeShown, then rebuilds the menu rows.
	 */
	void results(int mode, int state, int time, int... targets) {
		handset.set("gameMode", mode);
		handset.set("resultState", state);
		handset.set("prizeShown", false);
		handset.set("raceTime", time);
		handset.set("raceTargets", targets);
		handset.call("buildResultText");
	}

	@Test
	public void thePlayersRowGoesBeforeTheFirstOpponentItBeats() {
		// 1100 lies between 1050 and 1120, so the player is listed second and the opponents keep
		// their order. Row 2 carries formatTime(1100), which is "01:50.0".
		results(0, 3, 1100, 1050, 1120, 1190, 1200, 1230);
		assertEquals(Arrays.asList("Best times", "1. Anton:", "2. Player:", "3. Bruno:", "4. Cedric:", "5. Dmitri:", "6. Emil:"),
				handset.rows());
		assertEquals("01:50.0", ((String[][]) handset.get("menuTexts"))[2][1]);
		// 1000 beats all five, so the player's row comes first.
		results(0, 3, 1000, 1050, 1120, 1190, 1200, 1230);
		assertEquals("1. Player:", handset.rows().get(1));
		// State 4 with a time slower than all five puts the player last under a different heading.
		results(0, 4, 1300, 1050, 1120, 1190, 1200, 1230);
		assertEquals("You did not qualify!", handset.rows().get(0));
		assertEquals("6. Player:", handset.rows().get(6));
		// arcade lists its three AI cars
		results(2, 3, 1200, 1103, 1298, 1495);
		// Three targets give four ranked rows; 1200 falls between 1103 and 1298.
		assertEquals(Arrays.asList("Best times", "1. Anton:", "2. Player:", "3. Bruno:", "4. Cedric:"), handset.rows());
		// State 5 shows one row and no times.
		results(0, 5, 1100, 1050, 1120, 1190, 1200, 1230);
		assertEquals(Arrays.asList("Retired"), handset.rows());
	}

	@Test
	public void countryTotalsPlaceThePlayerAmongTheSummedOpponents() {
		handset.set("gameMode", 0);
		// 3500 falls between 3400 and 3600, so the player is third. The later 3900 is slower than
		// all five, so the player goes last.
		handset.set("championshipTime", 3500);
		handset.set("totalTimes", new int[] { 3300, 3400, 3600, 3700, 3800 });
		Handset.invoke(handset.canvas(), "buildTotalsMenu");
		assertEquals(Arrays.asList("Total time", "1. Anton:", "2. Bruno:", "3. Player:", "4. Cedric:", "5. Dmitri:", "6. Emil:"),
				handset.rows());
		handset.set("championshipTime", 3900);
		Handset.invoke(handset.canvas(), "buildTotalsMenu");
		assertEquals("6. Player:", handset.rows().get(6));
	}

	@Test
	public void repairFixesOnlyAWholePartThatFitsTheTimeLeft() {
		// With 30 to spend, part 0 costs 12 and is repaired, leaving 18. Part 1 needs 20 and part
		// 3 needs 31, which are more than 18, so they stay. Part 2 has no damage.
		handset.set("damagePoints", new int[] { 12, 20, 0, 31 });
		handset.set("repairLeft", 30);
		for (int part = 0; part < 4; part++)
			Handset.invoke(handset.canvas(), "spendPoints", part);
		assertArrayEquals(new int[] { 0, 20, 0, 31 }, (int[]) handset.get("damagePoints"));
		assertEquals(18, handset.num("repairLeft"));
	}

	@Test
	public void damageGrowsWithSpeedAndRetiresTheCarAt100() {
		handset.set("finishSegment", 118);
		handset.set("carPosition", 10);
		handset.set("carType", 0);
		handset.set("gameMode", 1);
		handset.set("damagePoints", new int[4]);
		handset.set("damageTotal", 90);
		handset.set("speed", 0);
		// At speed 0 a bump of 3 adds 1 to the total and leaves bumpSpin at 3.
		handset.call("applyDamage", 3);
		assertEquals(91, handset.num("damageTotal"));
		assertEquals(3, handset.num("bumpSpin"));
		handset.set("speed", 120);
		// At speed 120 the bump adds 5, making 96. The parts then hold 6 points in all, matching
		// the 1 + 5 added.
		handset.call("applyDamage", -7);
		assertEquals(96, handset.num("damageTotal"));
		assertEquals(6, Arrays.stream((int[]) handset.get("damagePoints")).sum());
		// Another 5 takes the total from 96 to 101, past 100. That sets resultState to 5, the
		// state that shows only "Retired", and screenState to 4.
		handset.set("resultState", 1);
		handset.call("applyDamage", 3);
		assertEquals(101, handset.num("damageTotal"));
		assertEquals(5, handset.num("resultState"));
		assertEquals(4, handset.num("screenState"));
	}

	@Test
	public void texturesDecodeAndEncodeBackToTheSamePixels() {
		assertEquals(true, handset.call("loadTexture", "/arrow.png"));
		assertEquals(24, handset.num("pngWidth"));
		assertEquals(48, handset.num("pngHeight"));
		// -1 is also what is passed to encodePngImage below to rebuild this same file.
		assertEquals(-1, handset.num("transparentIndex"));
		byte[] pixels = (byte[]) handset.get("pngData");
		assertEquals(1, pixels[0]);
		// Index 24 * 24 is the first pixel of row 24, the top of the lower half of the 24 by 48
		// texture.
		assertEquals(2, pixels[24 * 24]);
		Image encoded = (Image) handset.call("encodePngImage", pixels, handset.get("pngPalette"), 24, 48, -1);
		byte[] file = (byte[]) handset.call("loadResourceBytes", "/arrow.png");
		// The re-encoded image must match, pixel for pixel, the file as decoded by the platform's
		// own Image.createImage.
		assertArrayEquals(rgb(Image.createImage(file, 0, file.length)), rgb(encoded));

		// index 0 transparent, the others opaque in their palette colours
		byte[] palette = new byte[768];
		// The palette holds 256 RGB triples. Byte 3 is the red of index 1 and byte 7 the green of
		// index 2.
		palette[3] = (byte) 255;
		palette[7] = (byte) 255;
		Image small = (Image) handset.call("encodePngImage", new byte[] { 0, 1, 2, 1, 0, 2 }, palette, 3, 2, 0);
		assertArrayEquals(new int[] { 0, 0xffff0000, 0xff00ff00, 0xffff0000, 0, 0xff00ff00 }, rgb(small));
	}

	/**
	 * Reads every pixel as ARGB and zeroes any with alpha 0. Fully transparent pixels then compare
	 * equal whatever colour bits they carry.
	 */
	static int[] rgb(Image image) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++)
			if (pixels[i] >>> 24 == 0)
				pixels[i] = 0;
		return pixels;
	}

	@Test
	public void levelsFillTwoSegmentsAnEntryForwardOrReversed() {
		handset.set("countryIndex", 0);
		handset.set("stageIndex", 0);
		handset.call("loadLevel", 0);
		byte[] bends = (byte[]) handset.get("segmentCurves");
		// In country 0, stage 0, the bend of value 2 covers segments 16 and 17.
		assertEquals(2, bends[16]);
		assertEquals(2, bends[17]);
		// walls are spaced every third slice, the finish banner stands on segment 117
		assertEquals(3, ((byte[]) handset.get("leftSideFlags"))[60]);
		assertEquals(2, ((byte[]) handset.get("sideSpriteRight"))[117]);
		// finishSegment is one past the banner's segment 117.
		assertEquals(118, handset.num("finishSegment"));

		handset.set("stageIndex", 1);
		handset.call("loadLevel", 1);
		bends = (byte[]) handset.get("segmentCurves");
		// In stage 1 the pair of 2s sits at 104 and 105, and segment 16 is straight.
		assertEquals(2, bends[104]);
		assertEquals(2, bends[105]);
		assertEquals(0, bends[16]);
	}
}
