/*
 * Checks that a race pauses on the right soft key or when another screen covers the canvas, that
 * the race clock stops while paused, and that the music player loops in a race and stops in menus
 * or with sound off. race() starts a championship race and drives until race time passes 10. The
 * test then reads the game's player field and its state.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class PauseAndMusicTest {
	Handset handset = new Handset();

	@After
	public void stop() {
		handset.stop();
	}

	void race() {
		handset.start();
		handset.chooseMode(0);
		handset.press(Handset.SELECT);
		handset.drive(() -> handset.num("raceTime") > 10);
	}

	int playerState() {
		// Reads the game's own Player object, so its state is the one the game controls.
		return ((Player) handset.get("player")).getState();
	}

	@Test
	public void theRightSoftKeyOrAHiddenCanvasPausesTheRace() {
		race();
		handset.press(Handset.SOFT_RIGHT);
		assertEquals(1, handset.num("screenState"));
		assertEquals(Arrays.asList("Return to game", "Sound: ", "Auto-accel: ", "Quit race", "Quit game"), handset.rows());
		int time = handset.num("raceTime");
		// Race time must not move during 300 ms in the pause menu.
		Handset.sleep(300);
		assertEquals(time, handset.num("raceTime"));
		handset.press(Handset.SELECT);
		assertEquals(0, handset.num("screenState"));

		// the host puts another screen over the game, as for a call
		handset.display().getDisplay().setCurrent(new Form("Call"));
		handset.waitFor("the pause menu", 2000, () -> handset.num("screenState") == 1);
		assertSame(handset.get("pauseMenu"), handset.get("currentMenu"));

		// back from the call, Quit race
		handset.display().getDisplay().setCurrent((Displayable) handset.canvas());
		// Lets the canvas become current again before keys are sent.
		Handset.sleep(100);
		handset.press(Handset.DOWN, Handset.DOWN, Handset.DOWN, Handset.SELECT);
		assertSame(handset.get("mainMenu"), handset.get("currentMenu"));
	}

	@Test
	public void musicLoopsDuringTheRaceAndStopsInMenusAndWhenSoundIsOff() {
		race();
		assertEquals(Player.STARTED, playerState());
		// music.mid lasts 4 s: it ends during the race and the game starts it again
		Player player = (Player) handset.get("player");
		// A one-element array lets the lambda keep the longest media time seen.
		long[] longest = { 0 };
		handset.drive(() -> {
			long time = player.getMediaTime();
			// Media time is in microseconds. Falling more than 1,000,000 below the highest value
			// seen means the track restarted.
			if (time < longest[0] - 1000000)
				return true;
			longest[0] = Math.max(longest[0], time);
			return false;
		});
		assertEquals(Player.STARTED, playerState());

		handset.press(Handset.SOFT_RIGHT);
		// Pausing stops the player back to PREFETCHED; returning starts it again.
		assertEquals(Player.PREFETCHED, playerState());
		handset.press(Handset.SELECT);
		assertEquals(Player.STARTED, playerState());

		handset.press(Handset.SOFT_RIGHT, Handset.DOWN, Handset.SELECT);
		assertEquals(0, handset.num("musicOn"));
		// UP goes from Sound back to "Return to game", so the race resumes with the music still
		// off.
		handset.press(Handset.UP, Handset.SELECT);
		assertEquals(0, handset.num("screenState"));
		assertNotEquals(Player.STARTED, playerState());

		// Sound is toggled back on, then three DOWNs from Sound reach "Quit race"; the main menu
		// still must not play.
		handset.press(Handset.SOFT_RIGHT, Handset.DOWN, Handset.SELECT, Handset.DOWN, Handset.DOWN, Handset.SELECT);
		assertSame(handset.get("mainMenu"), handset.get("currentMenu"));
		assertNotEquals(Player.STARTED, playerState());
	}
}
