/*
 * Covers the championship: continuing a saved country and stage, qualifying, the repair screen,
 * country totals, retiring the championship on a slow finish, and the final prize. savedAt builds
 * the record, and continueChampionship starts the game and picks "Cont. championship". Each test
 * then races with Handset.finishRace and reads both game fields and the record the game saved.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ChampionshipTest {
	Handset handset = new Handset();

	@After
	public void stop() {
		handset.stop();
	}

	/** A saved championship position: the game offers to continue it from Race > Championship. */
	static int[] savedAt(int country, int stage) {
		// Starts from newRecord, so options and locks hold their defaults and only the position
		// differs.
		int[] record = Handset.newRecord();
		record[Handset.LAST_COUNTRY] = country;
		record[Handset.LAST_STAGE] = stage;
		return record;
	}

	void continueChampionship(int[] record) {
		handset.start(record);
		handset.chooseMode(0);
		// The continue row is expected here because the record carries a saved position.
		assertEquals(Arrays.asList("Cont. championship", "New championship"), handset.rows());
		// The first row, "Cont. championship", is highlighted, so SELECT continues.
		handset.press(Handset.SELECT);
	}

	boolean hasPlayerRow() {
		for (String row : handset.rows())
			if (row.endsWith(". Player:"))
				return true;
		return false;
	}

	@Test
	public void qualifyingGoesOnThroughTheRepairScreenToTheNextStage() {
		int[] record = savedAt(0, 1);
		// Damage slots 0..3 get 12, 20, 0 and 5, for a total of 37.
		System.arraycopy(new int[] { 12, 20, 0, 5 }, 0, record, Handset.DAMAGE, 4);
		continueChampionship(record);
		handset.finishRace();
		assertEquals(3, handset.num("resultState"));
		assertEquals("Best times", handset.rows().get(0));
		assertTrue(hasPlayerRow());
		int[] saved = handset.record();
		assertEquals(2, saved[Handset.LAST_STAGE]);
		assertEquals(0, saved[Handset.open(0, 0, 2)]);
		assertEquals(0, saved[Handset.open(1, 0, 2)]);

		handset.press(Handset.SOFT_RIGHT);
		assertEquals(6, handset.num("screenState"));
		// The repair budget is 30.
		assertEquals("Repair time: 30", handset.rows().get(0));
		// Keys 49, 50 and 52 are digits 1, 2 and 4, each a part. Gearbox 12 fits (30 - 12 = 18
		// left), engine 20 exceeds 18 and stays, suspension 5 fits (13 left). That leaves {0, 20,
		// 0, 0}.
		handset.press(49); // gearbox: 12 of the 30
		handset.press(50); // engine: 20 no longer fits into 18
		handset.press(52); // suspension: 5
		assertArrayEquals(new int[] { 0, 20, 0, 5 - 5 }, (int[]) handset.get("damagePoints"));
		assertEquals("Repair time: 13", handset.rows().get(0));

		handset.press(Handset.SOFT_RIGHT);
		handset.waitFor("the next stage", 20000, () -> handset.num("screenState") == 0);
		assertEquals(2, handset.num("stageIndex"));
		// The next stage starts with damageTotal equal to the 20 left unrepaired.
		assertEquals(20, handset.num("damageTotal"));
	}

	@Test
	public void aSlowFinishDoesNotQualifyAndResetsTheChampionship() {
		continueChampionship(savedAt(1, 1));
		handset.waitFor("the race", 20000, () -> handset.num("screenState") == 0);
		handset.hold(Handset.DOWN);
		// Holding DOWN until 300 race-time units keeps the finish slow.
		handset.waitFor("a slow start", 20000, () -> handset.num("raceTime") >= 300);
		handset.release(Handset.DOWN);
		handset.finishRace();
		assertEquals(4, handset.num("resultState"));
		assertEquals("You did not qualify!", handset.rows().get(0));
		int[] saved = handset.record();
		// Failing to qualify resets the saved country and stage to 0.
		assertEquals(0, saved[Handset.LAST_COUNTRY]);
		assertEquals(0, saved[Handset.LAST_STAGE]);
	}

	@Test
	public void theLastStageOfACountryShowsTheCountryTotals() {
		// Stage 2 is the last of a country's three, as open() spaces countries 3 stages apart.
		continueChampionship(savedAt(0, 2));
		handset.finishRace();
		handset.press(Handset.SOFT_RIGHT);
		assertEquals("Total time", handset.rows().get(0));
		assertTrue(hasPlayerRow());
		// After the totals page, the saved country has already moved to 1.
		assertEquals(1, handset.record()[Handset.LAST_COUNTRY]);
		handset.press(Handset.SOFT_RIGHT);
		handset.waitFor("the next country", 20000, () -> handset.num("screenState") == 0);
		assertEquals(1, handset.num("countryIndex"));
		// The new country starts at stage 0.
		assertEquals(0, handset.num("stageIndex"));
	}

	@Test
	public void winningTheLastCountryUnlocksCar2AndShowsThePrize() {
		int[] record = savedAt(3, 2);
		// Car 1 is unlocked and saved as the last car, so the run uses car 1 and the prize is car
		// 2.
		record[Handset.LOCKED_CARS + 1] = 0;
		record[Handset.LAST_CAR] = 1;
		continueChampionship(record);
		handset.finishRace();
		assertEquals(6, handset.num("resultState"));
		handset.press(Handset.SOFT_RIGHT);
		assertEquals(7, handset.num("screenState"));
		assertEquals(2, handset.num("pendingCarIndex"));
		// Car 2's lock slot is cleared in the saved record.
		assertEquals(0, handset.record()[Handset.LOCKED_CARS + 2]);
		handset.press(Handset.SOFT_RIGHT);
		// After the prize, screenState returns to 4 with prizeShown set.
		assertEquals(4, handset.num("screenState"));
		assertEquals(Boolean.TRUE, handset.get("prizeShown"));
		assertEquals(Arrays.asList("Congratulations"), handset.rows());
	}

	@Test
	public void newChampionshipWipesTheSavedPosition() {
		handset.start(savedAt(2, 1));
		handset.chooseMode(0);
		// DOWN then SELECT picks "New championship".
		handset.press(Handset.DOWN, Handset.SELECT);
		// The saved position is wiped when the car select menu opens, before any race.
		assertSame(handset.get("carSelectMenu"), handset.get("currentMenu"));
		assertEquals(0, handset.record()[Handset.LAST_COUNTRY]);
		assertEquals(0, handset.record()[Handset.LAST_STAGE]);
	}

	@Test
	public void continuingResumesAtTheSavedCountryAndStage() {
		int[] record = savedAt(2, 1);
		record[Handset.LOCKED_CARS + 1] = 0;
		record[Handset.LAST_CAR] = 1;
		continueChampionship(record);
		handset.waitFor("the race", 20000, () -> handset.num("screenState") == 0);
		assertEquals(2, handset.num("countryIndex"));
		assertEquals(1, handset.num("stageIndex"));
		// carType follows the saved LAST_CAR of 1.
		assertEquals(1, handset.num("carType"));
	}
}
