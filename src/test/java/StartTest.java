import org.junit.After;
import org.junit.Test;

/** The emulator creates GameMIDlet, which shows the splash scene and then the menu. */
public class StartTest {
	@After
	public void end() throws Exception {
		GameHarness.stop();
	}

	@Test
	public void splashThenMenu() throws Exception {
		GameHarness.start();
		GameHarness.waitUntil("SplashScene", 5000, () -> "SplashScene".equals(GameHarness.sceneName()));
		GameHarness.waitUntil("MenuScene", 15000, () -> "MenuScene".equals(GameHarness.sceneName()));
	}
}
