/*
 * Each test starts the game, waits for the title menu to settle in state 0, then drives it with
 * handset keys while reading MenuScene's fields by reflection. key sends a press and a release
 * together and then polls for the effect, because keys are handled on the emulator's event thread.
 * open steps the selection with RIGHT and enters an item with SELECT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.microemu.MIDletBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The title menu's list, sound setting, help and about texts, and exit. */
public class MenuTest {
	private Object menu;

	@Before
	public void menu() throws Exception {
		GameHarness.start();
		GameHarness.waitUntil("MenuScene", 15000, () -> "MenuScene".equals(GameHarness.sceneName()));
		menu = GameHarness.scene();
		settle(0);
	}

	@After
	public void end() throws Exception {
		GameHarness.stop();
	}

	private <T> T f(String name) throws Exception {
		return GameHarness.field(menu, name);
	}

	/** Waits until the menu shows state s with its strip transition done. */
	private void settle(int s) throws Exception {
		GameHarness.waitUntil("state " + s, 5000, () -> (int) f("state") == s && !(boolean) f("introPlaying"));
	}

	/** Presses and releases a key, then waits until it took effect. */
	private void key(int code, String what, Callable<Boolean> done) throws Exception {
		GameHarness.press(code);
		GameHarness.release(code);
		GameHarness.waitUntil(what, 5000, done);
	}

	private void item(int code, int i) throws Exception {
		key(code, "item " + i, () -> (int) f("selectedItem") == i);
	}

	private void open(int i, int state) throws Exception {
		while ((int) f("selectedItem") != i) item(-5, ((int) f("selectedItem") + 1) % 6);
		key(-20, "state " + state, () -> (int) f("state") == state);
		settle(state);
	}

	private static int pos(Object box) throws Exception {
		return GameHarness.field(box, "scrollPos");
	}

	@Test
	public void leftAndRightStepThroughSixItemsWrapping() throws Exception {
		assertEquals(0, (int) f("selectedItem"));
		// LEFT (-2) wraps 0 to 5 and RIGHT wraps 5 to 0; the digit keys '6' (54) and '4' (52) act
		// as right and left.
		item(-2, 5);
		item(-5, 0);
		item(54, 1);
		item(52, 0);
	}

	@Test
	public void settingsTogglesSoundAndSavesIt() throws Exception {
		Class<?> canvas = GameHarness.type("GameCanvas"), util = GameHarness.type("GraphicsUtil");
		assertFalse(GameHarness.get("MenuScene", "soundOn"));
		open(2, 3);
		int[][] steps = {{-5, 1}, {-5, 0}, {-2, 1}}; // key, sound on after it
		for (int[] s : steps) {
			key(s[0], "sound " + s[1], () -> (boolean) GameHarness.get("MenuScene", "soundOn") == (s[1] == 1));
			GameHarness.frames(2); // the frame that toggled has ended
			// Byte 0 of the canvas's store and of the saved data both hold 1 minus soundOn, and
			// musicId is minus soundOn: turning sound on gives byte 0 and musicId -1.
			assertEquals(1 - s[1], (byte) GameHarness.call(canvas, "getByte", 0));
			assertEquals(1 - s[1], ((byte[]) GameHarness.call(util, "loadSaveData"))[0]); // saved at once
			assertEquals(-s[1], (int) GameHarness.get("GameCanvas", "musicId"));
		}
	}

	@Test
	public void helpAndAboutShowTheirTextScrollAndReturn() throws Exception {
		String[] texts = {GameHarness.get("MenuScene", "storyText"), f("copyrightText")};
		for (int t = 0; t < 2; t++) {
			open(3 + t, 4 + t);
			Object box = f("menuBox");
			String[] lines = GameHarness.field(box, "lines");
			assertEquals(texts[t].replace("|", ""), String.join("", lines));
			// Having more lines than bar-separated pieces proves that the help text is also
			// wrapped to the box width.
			if (t == 0) assertTrue(lines.length > texts[t].split("\\|", -1).length);
			int end = lines.length - (int) GameHarness.field(box, "visibleLines");
			assertTrue(t == 1 || end > 0);
			for (int k = 0; k < 2; k++) { // down to the end, then up to the top; each stops there
				int code = k == 0 ? -6 : -1, to = k == 0 ? Math.max(end, 0) : 0;
				while (pos(box) != to) {
					// DOWN (-6) raises scrollPos by one per key and UP (-1) lowers it by one, so p
					// is pos + 1 when k is 0 and pos - 1 when k is 1.
					int p = pos(box) + 1 - 2 * k;
					key(code, "line " + p, () -> pos(box) == p);
				}
				GameHarness.tap(code);
				assertEquals(to, pos(box));
			}
			// SOFT2 (-22) leaves the text and returns to the menu's state 0.
			GameHarness.tap(-22);
			settle(0);
		}
	}

	@Test
	public void exitEndsTheGame() throws Exception {
		item(-2, 5);
		GameHarness.press(-20);
		GameHarness.release(-20);
		GameHarness.threadsEnd(5000);
		assertEquals(null, f("menuBox")); // destroyApp released the scene
	}

	@Test
	public void theSystemDestroyingTheGameEndsItsLoop() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		GameHarness.threadsEnd(5000);
	}
}
