/*
 * Launches the game from scratch and checks the start sequence and the main menu. Each test gets a
 * fresh Handset, which is stopped afterwards.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	Handset handset = new Handset();

	@After
	public void stop() {
		handset.stop();
	}

	@Test
	public void showsThreeLogosThenTheMainMenu() {
		handset.launch();
		// logo0 leaves this point white, logo1 covers it in blue, logo2 in yellow
		List<Integer> seen = new ArrayList<Integer>();
		handset.waitFor("the main menu", 15000, () -> {
			int colour = handset.screen().getRGB(120, 40) & 0xffffff;
			// A colour is recorded only while screenState is -1 and only when it differs from the
			// last one. So each logo counts once however many frames it lasts.
			if (handset.num("screenState") == -1 && (seen.isEmpty() || seen.get(seen.size() - 1) != colour))
				seen.add(colour);
			return handset.num("screenState") == 1;
		});
		assertEquals(Arrays.asList(0xffffff, 0x1e3ca0, 0xe6c828), seen);
		assertSame(handset.get("mainMenu"), handset.get("currentMenu"));
		assertEquals(Arrays.asList("Race", "Options", "Instructions", "Record table"), handset.rows());

		handset.press(Handset.DOWN, Handset.DOWN);
		assertEquals(2, handset.num("selectedItem"));
		// Three UP presses from item 2 end on item 0, so the selection stops at the top and does
		// not wrap.
		handset.press(Handset.UP, Handset.UP, Handset.UP);
		assertEquals(0, handset.num("selectedItem"));
	}
}
