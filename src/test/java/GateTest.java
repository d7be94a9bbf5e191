/*
 * Drives a new journey onto the stage-0 purchase dialog and checks both answers of the
 * paid-message service. Unpaid, each send ends in the failure state and SOFT2 leads back to the
 * title menu with stageIndex still 0. Paid through Verifier.setPaid, a send reaches the success
 * state and '7' closes the dialog; the raised stageIndex then survives a restart, which keeps the
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The purchase gate asks the paid-message service; unpaid it does not open. */
public class GateTest {
	@After
	public void end() throws Exception {
		GameHarness.stop();
	}

	/** Steps on map 0's actor 5, the stage-0 trigger, and waits for the dialog. */
	static Object atTheGate() throws Exception {
		Object gs = PlayTest.newJourney(), p = PlayTest.player(gs);
		// The player is moved by writing its fields rather than by keys; the dialog opens on the
		// game's loop, so the test polls for it.
		PlayTest.place(p, PlayTest.i(PlayTest.actor(gs, 5), "posX") + 20, 60);
		GameHarness.waitUntil("the purchase dialog", 5000, () -> PlayTest.is(gs, "dialogOpen"));
		return gs;
	}

	@Test
	public void unpaidShowsTheFailureAndTheRightSoftKeyLeaves() throws Exception {
		Object gs = atTheGate(), p = PlayTest.player(gs);
		int y = PlayTest.i(p, "posY");
		GameHarness.hold(PlayTest.RIGHT, 200);
		assertEquals("play stops", y, PlayTest.i(p, "posY"));
		// While unpaid, resending from the failure state fails again, so both taps leave
		// dialogState at 1.
		for (int i = 0; i < 2; i++) {
			GameHarness.tap(PlayTest.SOFT1);
			assertEquals("send failed, resend?", 1, PlayTest.i(gs, "dialogState"));
		}
		GameHarness.tap(PlayTest.SOFT2);
		GameHarness.waitUntil("the title menu", 8000, () -> "MenuScene".equals(GameHarness.sceneName()));
		assertEquals(0, (int) GameHarness.get("GameScreen", "stageIndex"));
	}

	@Test
	public void paidAdvancesTheStageWhichIsSavedAndTheNextGateIsOnMapTwo() throws Exception {
		Object gs = atTheGate();
		GameHarness.call(GameHarness.type("Verifier"), "setPaid", true);
		GameHarness.tap(PlayTest.SOFT1);
		assertEquals("success", 2, PlayTest.i(gs, "dialogState"));
		GameHarness.tap('7');
		assertFalse(PlayTest.is(gs, "dialogOpen"));
		assertEquals(1, (int) GameHarness.get("GameScreen", "stageIndex"));
		// The restart keeps the record store, so the stage read back after it comes from the save.
		GameHarness.restart();
		GameHarness.waitUntil("the title menu", 15000, () -> "MenuScene".equals(GameHarness.sceneName()));
		assertEquals("read back", 1, (int) GameHarness.get("GameScreen", "stageIndex"));
		PlayTest.pick(1, 2);
		GameHarness.waitUntil("map 2's gate", 15000, () -> "GameScreen".equals(GameHarness.sceneName())
				&& PlayTest.is(GameHarness.scene(), "dialogOpen"));
	}
}
