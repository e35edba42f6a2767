/*
 * Drives arcade mode on the emulated handset. Each test seeds a saved record and starts the game,
 * then picks mode 2 and a country and races with car 2. It then checks game fields, the record
 * written back and pixels of a painted frame. The @After stop ends the game loop before the next
 * test, so a late save cannot reach the next test's record store.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ArcadeTest {
	/**
	 * JUnit makes a new test instance for each test method, so every test gets its own Handset and
	 * record store.
	 */
	Handset handset = new Handset();

	@After
	public void stop() {
		// stop does nothing if no game was launched; otherwise it calls destroyApp and waits until
		// the game loop thread has gone.
		handset.stop();
	}

	/** A handset where the championship has already unlocked car 2, which outruns the AI cars. */
	void startArcadeWithCar2(int[] record, int country) {
		// newRecord leaves this slot at 1 (locked), so 0 unlocks car 2. It must be set before
		// start, which writes the array into the store the game reads at launch.
		record[Handset.LOCKED_CARS + 2] = 0;
		handset.start(record);
		// chooseMode(2) presses SELECT, DOWN, DOWN, SELECT: Race, then the third mode.
		handset.chooseMode(2);
		for (int i = 0; i < country; i++)
			handset.press(Handset.RIGHT);
		handset.press(Handset.SELECT, Handset.RIGHT, Handset.RIGHT, Handset.SELECT);
	}

	/** The position digit drawn before "/4": the placeholder digit cells each have their own colour. */
	int positionOnScreen() {
		// screen() waits for a frame painted after this call, so the pixels are never older than
		// the fields just set.
		java.awt.image.BufferedImage screen = handset.screen();
		// Samples the middle row of the digit sprites, 2 pixels below the meter.
		int y = handset.num("meterHeight") + 2 + handset.num("digitSpriteHeight") / 2;
		for (int x = 40; x < 136; x++) {
			// Drops the alpha byte so only RGB is compared.
			int rgb = screen.getRGB(x, y) & 0xffffff;
			// Digit d is drawn as red 20d, green 255-20d, blue 128. For example, 4 gives red 80,
			// green 175, which is 0x50AF80. Since * binds tighter than << and | binds loosest,
			// each term lands in its own byte.
			for (int digit = 1; digit <= 4; digit++)
				if (rgb == (20 * digit << 16 | 255 - 20 * digit << 8 | 128))
					return digit;
		}
		// -1 when no position colour appears in the scanned span x 40..135.
		return -1;
	}

	@Test
	public void beatingTheFirstCarOpensTheNextCountry() {
		startArcadeWithCar2(Handset.newRecord(), 0);
		handset.waitFor("the countdown", 20000, () -> handset.num("screenState") == 0 && handset.num("startCountdown") == 0);
		// At the start, behind all three AI cars.
		assertEquals(4, positionOnScreen());
		// The array is fetched again on each poll, so the condition tracks car 0 as it moves.
		// Driving stops 300 units past it.
		handset.drive(() -> handset.num("roadOffset") > ((int[]) handset.get("aiPositions"))[0] + 300);
		assertEquals(1, positionOnScreen());
		handset.finishRace();
		assertEquals(3, handset.num("resultState"));
		assertEquals(0, handset.record()[Handset.open(2, 1, 0)]);
		assertEquals(1, handset.record()[Handset.open(0, 1, 0)]);
		handset.press(Handset.SOFT_RIGHT);
		handset.waitFor("the next country", 20000, () -> handset.num("screenState") == 0);
		assertEquals(1, handset.num("countryIndex"));
	}

	@Test
	public void bumpingAnAiCarPushesThePlayersCar() {
		startArcadeWithCar2(Handset.newRecord(), 0);
		handset.waitFor("the race", 20000, () -> handset.num("screenState") == 0);
		// SOFT_RIGHT pauses the race, so the game loop stops moving things while the test sets
		// fields.
		handset.press(Handset.SOFT_RIGHT);
		// paused, the AI cars stand still while the countdown runs; cars 1 and 2 are far ahead
		handset.set("startCountdown", 1);
		int[] ai = (int[]) handset.get("aiPositions");
		ai[0] = 2000;
		ai[1] = ai[2] = 9000;
		// Puts every AI car in lane 0, where the player's car will be placed.
		Arrays.fill((int[]) handset.get("aiLane"), 0);

		// met from behind in its lane: pushed back out of its 40 units, down to its speed
		handset.set("roadOffset", 1980);
		handset.set("lateralPosition", 0);
		handset.set("speed", 150);
		// updateCamera is called by reflection on the test thread, so its result can be read
		// straight after.
		handset.call("updateCamera");
		// 1980 lies within 40 units behind car 0 at 2000, so the car is set back to 2000 - 40 =
		// 1960, and speed drops from 150 to 110.
		assertEquals(1960, handset.num("roadOffset"));
		assertEquals(110, handset.num("speed"));

		// alongside it: pushed sideways out of its 80 units
		handset.set("roadOffset", 2000);
		handset.set("lateralPosition", 30);
		handset.call("updateCamera");
		assertEquals(80, handset.num("lateralPosition"));
		handset.set("lateralPosition", -30);
		handset.call("updateCamera");
		assertEquals(-80, handset.num("lateralPosition"));
	}

	@Test
	public void losingKeepsTheSavedChampionship() {
		int[] record = ChampionshipTest.savedAt(2, 1);
		// The chained assignment puts 2500 into both stage result 2 and the championship time, so
		// a save that overwrote them would show.
		record[Handset.STAGE_RESULTS + 2] = record[Handset.CHAMPIONSHIP_TIME] = 2500;
		handset.start(record);
		handset.chooseMode(2);
		handset.press(Handset.SELECT, Handset.SELECT);
		handset.waitFor("the race", 20000, () -> handset.num("screenState") == 0);
		// DOWN is held until raceTime passes raceTargets[0], so the run cannot meet the target.
		handset.hold(Handset.DOWN);
		handset.waitFor("a slow start", 30000, () -> handset.num("raceTime") > ((int[]) handset.get("raceTargets"))[0]);
		handset.release(Handset.DOWN);
		handset.finishRace();
		// resultState 4 is the not-qualified result also seen in ChampionshipTest.
		assertEquals(4, handset.num("resultState"));
		int[] saved = handset.record();
		// The saved country 2, stage 1 and both times must come back unchanged after losing in
		// arcade.
		assertEquals(2, saved[Handset.LAST_COUNTRY]);
		assertEquals(1, saved[Handset.LAST_STAGE]);
		assertEquals(2500, saved[Handset.STAGE_RESULTS + 2]);
		assertEquals(2500, saved[Handset.CHAMPIONSHIP_TIME]);
	}

	@Test
	public void winningTheLastCountryUnlocksCar1AndShowsThePrize() {
		int[] record = Handset.newRecord();
		// Opens arcade country 3, stage 0, so three RIGHT presses can reach it.
		record[Handset.open(2, 3, 0)] = 0;
		startArcadeWithCar2(record, 3);
		handset.finishRace();
		// resultState 6 follows a win in the last country.
		assertEquals(6, handset.num("resultState"));
		assertEquals(0, handset.record()[Handset.LOCKED_CARS + 1]);
		handset.press(Handset.SOFT_RIGHT);
		// The prize screen, state 7, names car 1 in pendingCarIndex; the next SOFT_RIGHT leaves
		// only the "Congratulations" row.
		assertEquals(7, handset.num("screenState"));
		assertEquals(1, handset.num("pendingCarIndex"));
		handset.press(Handset.SOFT_RIGHT);
		assertEquals(Arrays.asList("Congratulations"), handset.rows());
	}
}
