/*
 * Checks that both quit paths save the record and end the MIDlet, and that every field the game
 * keeps is read from the record at launch and written back in the same order. FIELDS lists the
 * game's fields in record order, and flatten turns each one into ints so the result can be
 * compared slot by slot with the record.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

public class QuitAndRecordsTest {
	Handset handset = new Handset();

	@After
	public void stop() {
		handset.stop();
	}

	@Test
	public void quitOnTheMainMenuSavesAndEndsTheMidlet() {
		handset.start();
		// SOFT_RIGHT on the main menu quits, and waitForEnd waits until the game loop has saved
		// and stopped.
		handset.press(Handset.SOFT_RIGHT);
		handset.waitForEnd();
		// Without the test seeding a record, the saved record matches newRecord exactly.
		assertArrayEquals(Handset.newRecord(), handset.record());
	}

	@Test
	public void quitGameInThePauseMenuSavesAndEndsTheMidlet() {
		handset.start();
		// Options, toggle Sound off, then back to the main menu.
		handset.press(Handset.DOWN, Handset.SELECT, Handset.SELECT, Handset.SOFT_RIGHT); // sound off
		handset.chooseMode(0);
		handset.press(Handset.SELECT);
		handset.drive(() -> handset.num("raceTime") > 10);
		// Pause, then four DOWNs to "Quit game".
		handset.press(Handset.SOFT_RIGHT, Handset.DOWN, Handset.DOWN, Handset.DOWN, Handset.DOWN, Handset.SELECT);
		handset.waitForEnd();
		assertEquals(0, handset.record()[Handset.MUSIC]);
		assertEquals(1, handset.record()[Handset.AUTO_ACCEL]);
	}

	/** The saved fields in the order of the record, each flattened to ints. */
	static final String[] FIELDS = { "musicOn", "vibrationOn", "lastCountry", "lastStage", "lastCarIndex", "savedFlag",
			"autoAccel", "cumulativeTimes", "totalTimes", "damagePoints", "bestTimes", "carLocked", "stageLocked",
			"stageResults", "championshipTime", "bestSectorTimes" };

	/**
	 * Walks nested arrays depth-first in index order, so a [country][stage] array adds all of
	 * country 0 first. Array.get boxes int elements as Integer for the cast.
	 */
	static void flatten(Object value, java.util.List<Integer> into) {
		if (value.getClass().isArray())
			for (int i = 0; i < Array.getLength(value); i++)
				flatten(Array.get(value, i), into);
		else
			into.add((Integer) value);
	}

	@Test
	public void everySavedFieldIsReadBackAtStartAndWrittenAgainInTheSameOrder() {
		// Each slot gets a distinct value (1000 + index), so any field read from the wrong offset
		// shows up.
		int[] record = new int[Handset.RECORD_SIZE];
		for (int i = 0; i < record.length; i++)
			record[i] = 1000 + i;
		handset.start(record);
		java.util.List<Integer> read = new java.util.ArrayList<Integer>();
		for (String field : FIELDS)
			flatten(handset.get(field), read);
		// The flattened fields must cover exactly 137 ints, no more and no fewer.
		assertEquals(Handset.RECORD_SIZE, read.size());
		for (int i = 0; i < record.length; i++)
			assertEquals("int " + i + " of the record", record[i], (int) read.get(i));

		handset.press(Handset.SOFT_RIGHT);
		handset.waitForEnd();
		// Quitting writes the same values back unchanged.
		assertArrayEquals(record, handset.record());
	}
}
