/*
 * Checks what the save record carries. Leaving play through the pause menu makes Continue the
 * preselected menu item and replays the map left last. A restart, which keeps the record store,
 * reads back the sound setting, the seen tips and the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The save record keeps the map, sound and tips across scenes and restarts. */
public class SaveTest {
	@After
	public void end() throws Exception {
		GameHarness.stop();
	}

	static void waitForMenu() throws Exception {
		GameHarness.waitUntil("the title menu", 15000, () -> "MenuScene".equals(GameHarness.sceneName())
				&& !PlayTest.is(GameHarness.scene(), "introPlaying"));
	}

	@Test
	public void continuePlaysTheMapLeftLast() throws Exception {
		PlayTest.newJourney();
		// mapIndex is forced to 3 before leaving play through the pause menu with SOFT1, UP and
		// SELECT.
		GameHarness.set("GameScreen", "mapIndex", 3);
		GameHarness.tap(PlayTest.SOFT1);
		GameHarness.tap(PlayTest.UP);
		GameHarness.tap(PlayTest.SELECT);
		waitForMenu();
		assertEquals("Continue is preselected", 1, PlayTest.i(GameHarness.scene(), "selectedItem"));
		GameHarness.tap(PlayTest.SELECT);
		PlayTest.play();
		assertEquals(3, (int) GameHarness.get("GameScreen", "mapIndex"));
	}

	@Test
	public void aRestartReadsBackSoundTipsAndTheMap() throws Exception {
		PlayTest.menu(2);
		assertFalse("a first run starts silent", GameHarness.<Boolean>get("MenuScene", "soundOn"));
		GameHarness.waitUntil("the settings", 5000, () -> !PlayTest.is(GameHarness.scene(), "introPlaying"));
		// In the settings (item 2), RIGHT turns sound on and SOFT2 returns to the menu.
		GameHarness.tap(PlayTest.RIGHT);
		GameHarness.tap(PlayTest.SOFT2);
		PlayTest.pick(0, -1);
		Object gs = PlayTest.play();
		GameHarness.press(PlayTest.RIGHT);
		GameHarness.waitUntil("the chest's tip", 3000, () -> PlayTest.is(gs, "textActive"));
		GameHarness.release(PlayTest.RIGHT);
		GameHarness.set("GameScreen", "mapIndex", 2);
		GameHarness.restart();
		waitForMenu();
		assertTrue(GameHarness.<Boolean>get("MenuScene", "soundOn"));
		// The chest's tip was seen and reads back as not pending; the gem's tip was not seen and
		// still reads as pending.
		assertFalse(GameHarness.<Boolean>get("GameScreen", "pendingBoxTalk"));
		assertTrue(GameHarness.<Boolean>get("GameScreen", "pendingGemTalk"));
		assertEquals(2, (int) GameHarness.get("GameScreen", "mapIndex"));
		assertEquals(1, PlayTest.i(GameHarness.scene(), "selectedItem"));
	}
}
