import static org.junit.Assert.*;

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
		handset.start();
		assertEquals(1, handset.num("screenState"));
	}
}
