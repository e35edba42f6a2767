/*
 * Runs championship races and checks them through game fields and frame pixels: the countdown, the
 * keypad throttle and steering, curve arrows, checkpoints, the gauges, the result, and weather by
 * country. drive keeps the car on the road while each condition lambda records what it sees. shows
 * looks for an exact RGB in a screen rectangle.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
	Handset handset = new Handset();

	@After
	public void stop() {
		handset.stop();
	}

	/**
	 * Scans the half-open rectangle [x0, x1) by [y0, y1) and stops at the first pixel whose RGB
	 * matches.
	 */
	static boolean shows(BufferedImage screen, int rgb, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((screen.getRGB(x, y) & 0xffffff) == rgb)
					return true;
		return false;
	}

	@Test
	public void aChampionshipStageFromCountdownToResult() {
		handset.start();
		handset.chooseMode(0);
		handset.press(Handset.SELECT);
		handset.waitFor("the race", 20000, () -> handset.num("screenState") == 0);
		// The race screen opens with the countdown still running and raceTime at 0.
		assertTrue(handset.num("startCountdown") > 0);
		assertEquals(0, handset.num("raceTime"));

		// keys 1-9: throttle (1 on, -1 brake; 0 leaves it to auto-accel) and steering (-1 left, 1 right)
		int[][] keys = { { 49, 1, -1 }, { 50, 1, 0 }, { 51, 1, 1 }, { 52, 0, -1 }, { 53, -1, 0 }, { 54, 0, 1 }, { 55, -1, -1 },
				{ 56, -1, 0 }, { 57, -1, 1 } };
		// Each row is key code, expected throttle and expected steering. hold waits until the game
		// has handled the key before the fields are read.
		for (int[] key : keys) {
			handset.hold(key[0]);
			// Rows with throttle 0 leave throttle to auto-accel, so it is not checked.
			if (key[1] != 0)
				assertEquals("throttle of key " + key[0], key[1], handset.num("throttleState"));
			assertEquals("steering of key " + key[0], key[2], handset.num("turnInput"));
			handset.release(key[0]);
		}

		Set<Integer> arrows = new HashSet<Integer>();
		// A one-element array lets the lambda set the flag; |= keeps it true once a checkpoint is
		// passed.
		boolean[] checkpoint = { false };
		handset.drive(() -> {
			arrows.add(handset.num("curveArrow"));
			checkpoint[0] |= handset.num("checkpointIndex") > 0;
			// Driving stops once speed reaches 100 past segment 5.
			return handset.num("speed") >= 100 && handset.num("carPosition") > 5;
		});
		// the gauges: six lit gear lamps, rev meter frames, road and horizon
		BufferedImage screen = handset.screen();
		assertTrue(shows(screen, 0x00dc00, 64, 0, 72, 8));
		assertTrue(shows(screen, 0x282828, 0, 0, 10, 10));
		assertTrue(shows(screen, 0x6e6e6e, 0, 120, 176, 186));
		assertTrue(shows(screen, 0x967846, 0, 87, 176, 111));

		handset.drive(() -> {
			arrows.add(handset.num("curveArrow"));
			checkpoint[0] |= handset.num("checkpointIndex") > 0;
			// Stops one segment before finishSegment.
			return handset.num("carPosition") + 1 >= handset.num("finishSegment");
		});
		screen = handset.screen();
		// Either colour in the centre area passes the check.
		assertTrue(shows(screen, 0xc8c8c8, 40, 60, 136, 90) || shows(screen, 0xe1e1e1, 40, 60, 136, 90));
		handset.finishRace();
		// Over the whole race, curveArrow must take every value from 0 to 4.
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 2, 3, 4)), arrows);
		assertTrue(checkpoint[0]);
		assertEquals(3, handset.num("resultState"));
	}

	void raceIn(int country) {
		int[] record = Handset.newRecord();
		// Setting LAST_COUNTRY before start makes the championship continue in that country.
		record[Handset.LAST_COUNTRY] = country;
		handset.start(record);
		handset.chooseMode(0);
		handset.press(Handset.SELECT);
		handset.drive(() -> handset.num("raceTime") > 30);
	}

	@Test
	public void snowAndTracksInSwedenRainInTheUK() {
		raceIn(1);
		assertEquals(2, handset.num("weatherType"));
		assertTrue(shows(handset.screen(), 0x8c8cc8, 0, 179, 176, 186));
		// The first game must end before raceIn starts another; start then overwrites record 1 in
		// the same store.
		handset.stop();
		raceIn(3);
		assertEquals(1, handset.num("weatherType"));
		assertTrue(shows(handset.screen(), 0xb3c6cd, 0, 0, 176, 186));
	}
}
