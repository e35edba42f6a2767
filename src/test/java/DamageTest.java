/*
 * Checks that a car carrying saved damage retires when it leaves the road, and that retiring
 * resets the championship and its damage.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class DamageTest {
	Handset handset = new Handset();

	@After
	public void stop() {
		handset.stop();
	}

	@Test
	public void crashingIntoTheRoadsideRetiresTheCarAndResetsTheChampionship() {
		// a saved championship in Sweden, its car already badly damaged
		int[] record = Handset.newRecord();
		record[Handset.LAST_COUNTRY] = 1;
		record[Handset.LAST_STAGE] = 1;
		System.arraycopy(new int[] { 20, 20, 20, 20 }, 0, record, Handset.DAMAGE, 4);
		handset.start(record);
		handset.chooseMode(0);
		handset.press(Handset.SELECT);
		handset.drive(() -> handset.num("raceTime") > 40);
		assertEquals(80, handset.num("damageTotal"));

		// LEFT stays held with no steering correction, so the car runs off the road.
		handset.hold(Handset.LEFT);
		boolean spun = false;
		// Polls without sleeping, so a short-lived bumpSpin value is not missed; the loop ends
		// when the race screen closes.
		while (handset.num("screenState") == 0)
			spun |= handset.num("bumpSpin") > 0;
		handset.release(Handset.LEFT);
		assertTrue(spun);
		assertEquals(4, handset.num("screenState"));
		assertEquals(5, handset.num("resultState"));
		assertEquals("Retired", handset.rows().get(0));
		// Retiring clears the last country, the last stage and every damage part.
		assertEquals(0, handset.num("lastCountry"));
		assertEquals(0, handset.num("lastStage"));
		assertArrayEquals(new int[4], (int[]) handset.get("damagePoints"));
	}
}
