/*
 * Drives World and Sprite on map 0 with the game loop halted. Each test places the player (actor
 * 0) beside a fixture of the map, such as the platform actor 5 or the chest actor 1, then moves it
 * or checks it and asserts where it stopped or what it touches. All tests share one world and
 * player, so a test that hides or deactivates an actor puts it back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, on map 0 with the game's loop halted. */
public class EngineTest {
	static Object gs, world, p;

	@BeforeClass
	public static void map0() throws Exception {
		gs = PlayTest.newJourney();
		GameHarness.halt();
		world = GameHarness.field(gs, "world");
		p = PlayTest.player(gs);
	}

	@AfterClass
	public static void end() throws Exception {
		GameHarness.stop();
	}

	/**
	 * Moves actor 0 on map 0 and answers true when a step was stopped.
	 */
	static boolean move(int dx, int dy) throws Exception {
		return GameHarness.call(world, "moveActor", 0, 0, dx, dy);
	}

	/**
	 * True when the player's box 3, of kind 3 and one pixel lower, overlaps box 2 of actor 5,
	 * which means the player stands on the step.
	 */
	static boolean onStep() throws Exception {
		return GameHarness.call(world, "checkContact", 5, 2, 0, 3, 3);
	}

	/**
	 * Kind 0 turns the player's boxes 2 and 3 off, and kind 3 makes them stop when moving.
	 */
	static void feet(int kind) throws Exception {
		int[] flags = GameHarness.field(p, "flags");
		flags[2] = flags[3] = kind;
	}

	@Test
	public void solidTilesStopTheBodyAndTheFeet() throws Exception {
		PlayTest.place(p, 40, 60);
		assertTrue(move(0, 100));
		// The stopping box ends 45 below posY, so posY 147 puts its lowest row at 191, right above
		// the floor whose top is at y 192.
		assertEquals("feet on the floor's top", 192 - 45, PlayTest.i(p, "posY"));
		// Uses box 3 and tile flags 1 to 2, plus box 2 of any actor, with the player's box of any
		// kind.
		assertTrue(GameHarness.call(world, "checkGround", 0, 3, 2, 2, 0, -1));
		assertFalse(move(10, 0));
		assertTrue(move(-100, 0));
		// The body's left edge, 15 right of posX, rests at x 16, where the wall tiles end.
		assertEquals("body against the left wall", 16 - 15, PlayTest.i(p, "posX"));
		assertFalse(GameHarness.call(world, "isBlocked", 0, 1, 0, 1));
		PlayTest.place(p, 0, 147);
		assertTrue(GameHarness.call(world, "isBlocked", 0, 1, 0, 1));
	}

	@Test
	public void aPlatformIsPassedRisingAndStoodOnFalling() throws Exception {
		Object step = PlayTest.actor(gs, 5);
		// This puts the box's lower edge at 160, which is 10 below the platform top at 150.
		PlayTest.place(p, PlayTest.i(step, "posX") + 20, 150 + 10 - 44);
		feet(0);
		// Platforms stop only downward steps, and with the feet off, box 3 cannot touch the step
		// either.
		assertFalse("rising through", move(0, -30));
		assertFalse(onStep());
		feet(3);
		// The fall stops when the lower edge reaches 150, so posY ends at 150 - 45.
		assertTrue("lands", move(0, 40));
		assertEquals(150 - 45, PlayTest.i(p, "posY"));
		assertTrue(onStep());
		assertTrue(GameHarness.call(world, "checkGround", 0, 3, 2, 2, 0, -1));
		GameHarness.put(step, "visible", false);
		assertFalse("a hidden platform holds nobody", onStep());
		assertFalse(move(0, 5));
		GameHarness.put(step, "visible", true);
	}

	@Test
	public void aBodyTouchesTheActorsItOverlaps() throws Exception {
		Object chest = PlayTest.actor(gs, 1);
		PlayTest.place(p, PlayTest.i(chest, "posX") - 20, 147);
		assertTrue(GameHarness.call(world, "checkContact", 1, 0, 0, 1, -1));
		// A box that is on overlaps itself, so this holds while chest box 0 is on.
		assertTrue(GameHarness.call(GameHarness.type("Sprite"), "collides", chest, 0, chest, 0));
		PlayTest.place(p, PlayTest.i(chest, "posX") - 40, 147);
		assertFalse(GameHarness.call(world, "checkContact", 1, 0, 0, 1, -1));
		GameHarness.put(chest, "active", false);
		PlayTest.place(p, PlayTest.i(chest, "posX") - 20, 147);
		assertFalse("a collected chest is gone", GameHarness.call(world, "checkContact", 1, 0, 0, 1, -1));
		GameHarness.put(chest, "active", true);
	}

	@Test
	public void theCameraStaysInsideTheMap() throws Exception {
		Object camera = ((Object[]) GameHarness.field(gs, "cameras"))[0];
		GameHarness.call(world, "centerOn", 0, 0, -50, -50);
		assertEquals(0, PlayTest.i(camera, "x"));
		assertEquals(0, PlayTest.i(camera, "y"));
		GameHarness.call(world, "moveCamera", 0, 0, 10000, 10000);
		// The map is 48 columns by 13 rows of 16 pixels and the view is 176 x 204, so x clamps to
		// 592 and y to 4.
		assertEquals(48 * 16 - 176, PlayTest.i(camera, "x"));
		assertEquals(13 * 16 - 204, PlayTest.i(camera, "y"));
	}

	@Test
	public void animationsWrapAndEnd() throws Exception {
		Object chest = PlayTest.actor(gs, 1);
		// Starting at index 2, two animate calls give 3 and then wrap to 0.
		GameHarness.call(chest, "setAnim", 0, 2);
		GameHarness.call(chest, "animate");
		GameHarness.call(chest, "animate");
		assertEquals("four frames, wrapped", 0, PlayTest.i(chest, "frameIndex"));
		boolean[] ends = new boolean[4];
		// From 0, atEnd steps to 1, 2 and 3, then stays on 3, answering true once it is on the
		// last frame.
		for (int i = 0; i < 4; i++)
			ends[i] = GameHarness.call(chest, "atEnd");
		assertEquals("[false, false, true, true]", java.util.Arrays.toString(ends));
		assertEquals("stays on the last frame", 3, PlayTest.i(chest, "frameIndex"));
		GameHarness.call(p, "setAction", 12);
		GameHarness.call(p, "atEnd");
		// Asking for the running action again keeps the index of 1 that the atEnd call left.
		GameHarness.call(p, "setAction", 12);
		assertEquals("the running action goes on", 1, PlayTest.i(p, "frameIndex"));
	}
}
