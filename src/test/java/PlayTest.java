/*
 * Plays the game through the emulator's keys and checks the results in the game's fields. The
 * static helpers start a run, choose a title-menu item by writing selectedItem and tapping SELECT,
 * page the opening story, and read or move sprites by reflection; GateTest and SaveTest build on
 * them. The tests cover walking, jumping, the free camera, chests, doors, hazards, platforms,
 * first-meeting tips and the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A new journey and play on the first maps, driven with the handset's keys. */
public class PlayTest {
	/**
	 * These are handset key codes as the emulator delivers them; the digit keys are sent as their
	 * characters, such as '0' and '5'.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT1 = -21, SOFT2 = -22;

	@After
	public void end() throws Exception {
		GameHarness.stop();
	}

	/** Starts the game, waits for the title menu, and picks item `item` with SELECT. */
	static void menu(int item) throws Exception {
		GameHarness.start();
		pick(item, -1);
	}

	/** Picks an item of the running title menu once its intro has ended; a map >= 0 is the one saved. */
	static void pick(int item, int map) throws Exception {
		GameHarness.waitUntil("the title menu", 15000, () -> "MenuScene".equals(GameHarness.sceneName())
				&& !(Boolean) GameHarness.field(GameHarness.scene(), "introPlaying"));
		// Continue (item 1) plays GameScreen's static mapIndex, so setting it just before SELECT
		// chooses the map; -1 leaves the value as it is.
		if (map >= 0) GameHarness.set("GameScreen", "mapIndex", map);
		GameHarness.put(GameHarness.scene(), "selectedItem", item);
		GameHarness.tap(SELECT);
	}

	/** Waits for the play screen, pages its story with SELECT, and waits until the player stands. */
	static Object play() throws Exception {
		GameHarness.waitUntil("the play screen", 15000, () -> "GameScreen".equals(GameHarness.sceneName()));
		Object gs = GameHarness.scene();
		// sceneState stays 0 while the story is shown. Each SELECT pages the story, and at most 30
		// taps are sent before the test waits for the player.
		for (int i = 0; i < 30 && i(gs, "sceneState") == 0; i++)
			GameHarness.tap(SELECT);
		GameHarness.waitUntil("the player to stand", 5000, () -> state(player(gs))[1] == 1);
		return gs;
	}

	/** A new journey on map 0 with the first-meeting tips already seen. */
	static Object newJourney() throws Exception {
		menu(0);
		Object gs = play();
		// Clearing these static flags keeps the first-meeting tip texts from opening in tests that
		// walk into chests, gems, wisps or traps.
		for (String tip : new String[] {"pendingBoxTalk", "pendingGemTalk", "pendingWispTalk", "pendingTrapTalk"})
			GameHarness.set("GameScreen", tip, false);
		return gs;
	}

	static Object actor(Object gs, int i) throws Exception {
		return ((Object[]) GameHarness.field(gs, "actors"))[i];
	}

	static Object player(Object gs) throws Exception {
		return actor(gs, i(gs, "playerIndex"));
	}

	static int i(Object o, String name) throws Exception {
		return (Integer) GameHarness.field(o, name);
	}

	static boolean is(Object o, String name) throws Exception {
		return (Boolean) GameHarness.field(o, name);
	}

	static int[] state(Object sprite) throws Exception {
		return GameHarness.field(sprite, "states");
	}

	static void place(Object sprite, int x, int y) throws Exception {
		GameHarness.put(sprite, "posX", x);
		GameHarness.put(sprite, "posY", y);
	}

	static int lives() throws Exception {
		return GameHarness.get("GameScreen", "livesLeft");
	}

	@Test
	public void newJourneyPagesTheStoryThenPlaysMapZero() throws Exception {
		menu(0);
		GameHarness.waitUntil("the play screen", 15000, () -> "GameScreen".equals(GameHarness.sceneName()));
		Object gs = GameHarness.scene();
		assertEquals(0, (int) GameHarness.get("GameScreen", "mapIndex"));
		assertEquals("the prince's listener speaks first", 1, i(gs, "speakerType"));
		assertTrue(((String[]) GameHarness.field(GameHarness.field(gs, "dialogBox"), "lines")).length > 0);
		GameHarness.tap(SELECT);
		assertEquals("the prince answers", 2, i(gs, "speakerType"));
		play();
		assertEquals(1, i(gs, "sceneState"));
	}

	@Test
	public void walkJumpLookDownAndFreeCamera() throws Exception {
		Object gs = newJourney(), p = player(gs);
		// 147 is the standing posY on map 0's floor; it is reused below for the jump checks and
		// placements.
		assertEquals("feet on the floor", 192 - 45, i(p, "posY"));
		int x = i(p, "posX");
		GameHarness.hold(RIGHT, 300);
		assertTrue(i(p, "posX") > x);
		assertEquals(0, i(p, "facing"));
		GameHarness.tap(LEFT);
		assertEquals(1, i(p, "facing"));
		GameHarness.tap(UP);
		// The top of the jump must be more than 60 px above standing height (posY below 87), and
		// landing must return to exactly 147.
		GameHarness.waitUntil("the jump's top", 3000, () -> i(p, "posY") < 147 - 60);
		GameHarness.waitUntil("landing", 3000, () -> i(p, "posY") == 147 && state(p)[1] == 1);
		GameHarness.press(DOWN);
		GameHarness.frames(3);
		assertEquals("looks down", 6, state(p)[0]);
		GameHarness.release(DOWN);
		// '0' toggles cameraFree; while it is set, the arrows move cameras[0] instead of the
		// player.
		GameHarness.tap('0');
		assertTrue(is(gs, "cameraFree"));
		Object camera = ((Object[]) GameHarness.field(gs, "cameras"))[0];
		int cx = i(camera, "x");
		x = i(p, "posX");
		GameHarness.hold(RIGHT, 300);
		assertTrue("the arrows move the camera", i(camera, "x") > cx);
		assertEquals("and not the player", x, i(p, "posX"));
		GameHarness.tap('0');
		assertFalse(is(gs, "cameraFree"));
	}

	@Test
	public void daggerTwiceOpensAChestAndAHitCallsForTheHurtSound() throws Exception {
		Object gs = newJourney(), chest = actor(gs, 1);
		Object dagger = ((Object[]) GameHarness.field(gs, "thrownItems"))[0];
		int[] timers = GameHarness.field(chest, "timers");
		GameHarness.tap('5');
		// timers[2] becomes 1 on the first hit, and the dagger goes inactive as it strikes.
		GameHarness.waitUntil("the first hit", 3000, () -> timers[2] == 1);
		assertFalse(is(dagger, "active"));
		assertTrue("sound off: the hurt sound waits", GameHarness.<Boolean>get("GameCanvas", "musicPending"));
		// With sound off the request stays pending; turning soundOn on lets the loop play the
		// sound and clear musicPending.
		GameHarness.set("MenuScene", "soundOn", true);
		GameHarness.waitUntil("the hurt sound to play", 3000, () -> !GameHarness.<Boolean>get("GameCanvas", "musicPending"));
		GameHarness.waitUntil("the chest to stop blinking", 3000, () -> timers[1] == 0);
		GameHarness.tap('5');
		// After the blinking ends (timers[1] back to 0), a second hit sets timers[1] to 3, the
		// open state, which is drawn with frame 3.
		GameHarness.waitUntil("the chest to open", 3000, () -> timers[1] == 3);
		assertEquals("the open chest's frame", 3, i(chest, "frameIndex"));
		GameHarness.tap('5');
		GameHarness.waitUntil("the dagger to fly", 3000, () -> is(dagger, "active"));
		GameHarness.waitUntil("the dagger to leave the camera", 3000, () -> !is(dagger, "active"));
	}

	@Test
	public void collectedChestsOpenTheDoorToTheNextMap() throws Exception {
		Object gs = newJourney(), p = player(gs), chest = actor(gs, 1);
		Object door = ((Object[]) GameHarness.field(gs, "doors"))[0];
		((int[]) GameHarness.field(chest, "timers"))[1] = 3;
		assertEquals(1, i(gs, "totalChests"));
		GameHarness.press(RIGHT);
		GameHarness.waitUntil("the chest to be collected", 3000, () -> i(gs, "remainingChests") == 0);
		GameHarness.release(RIGHT);
		assertFalse(is(chest, "visible"));
		// posY 67 puts the player on the door's level, 112 minus the same 45 as on the floor;
		// starting 30 px left of the door lets RIGHT walk into it.
		place(p, i(door, "posX") - 30, 112 - 45);
		GameHarness.waitUntil("the door to open", 3000, () -> is(door, "active"));
		GameHarness.press(RIGHT);
		// A new GameScreen object, and not just the scene name, marks the change of map.
		GameHarness.waitUntil("map 1", 8000, () -> GameHarness.scene() != gs && "GameScreen".equals(GameHarness.sceneName()));
		GameHarness.release(RIGHT);
		assertEquals(1, (int) GameHarness.get("GameScreen", "mapIndex"));
	}

	@Test
	public void theLastMapsDoorReturnsToTheMenu() throws Exception {
		GameHarness.start();
		// Map 6 is the last map; its door leads to the title menu and resets mapIndex to 0.
		pick(1, 6);
		Object gs = play(), p = player(gs);
		Object door = ((Object[]) GameHarness.field(gs, "doors"))[0];
		GameHarness.put(gs, "remainingChests", 0);
		place(p, i(door, "posX") - 30, 112 - 45);
		GameHarness.press(RIGHT);
		GameHarness.waitUntil("the title menu", 8000, () -> "MenuScene".equals(GameHarness.sceneName()));
		GameHarness.release(RIGHT);
		assertEquals(0, (int) GameHarness.get("GameScreen", "mapIndex"));
	}

	@Test
	public void hazardsCostLivesUntilThePlayerDies() throws Exception {
		Object gs = newJourney(), p = player(gs);
		GameHarness.press(RIGHT);
		// Walking right from the start meets the closed chest, whose bite brings livesLeft to 4.
		GameHarness.waitUntil("the closed chest's bite", 3000, () -> lives() == 4);
		GameHarness.release(RIGHT);
		// At x 24 the player is hit and blinks, which shows as active turning false. actorHit
		// stays set through the grace time, and waiting for it to clear lets the next hazard
		// count.
		place(p, 24, 147);
		GameHarness.waitUntil("the player to blink", 3000, () -> !is(p, "active"));
		GameHarness.waitUntil("the grace time to end", 5000, () -> !is(gs, "actorHit"));
		place(p, 340, 147);
		GameHarness.waitUntil("the saw monster", 5000, () -> lives() == 3);
		GameHarness.waitUntil("the grace time to end", 5000, () -> !is(gs, "actorHit"));
		// With one life left, the wisp's hit brings lives to 0 and death: states[0] becomes 10 and
		// the restart text shows.
		GameHarness.set("GameScreen", "livesLeft", 1);
		place(p, 480, 147);
		GameHarness.waitUntil("the will-o'-wisp", 5000, () -> lives() == 0);
		GameHarness.waitUntil("death and the text", 5000, () -> state(p)[0] == 10 && is(gs, "textActive")
				&& GameHarness.field(gs, "currentScript") == GameHarness.field(gs, "restartText"));
		assertFalse(is(p, "visible"));
		GameHarness.tap(SELECT);
		GameHarness.waitUntil("the title menu", 8000, () -> "MenuScene".equals(GameHarness.sceneName()));
	}

	@Test
	public void aStoneStartsItsPlatformsWhichCarryThePlayer() throws Exception {
		// On map 0, actor 2 is the stone and actor 6 is a platform that stays hidden until the
		// stone starts it.
		Object gs = newJourney(), p = player(gs), stone = actor(gs, 2), platform = actor(gs, 6);
		assertFalse(is(platform, "visible"));
		place(p, 180, 147);
		GameHarness.waitUntil("the stone to be taken", 3000, () -> !is(stone, "active"));
		// Taking the stone sets the player's states[2] to 1 and makes the platform visible with
		// states[0] at 1.
		assertEquals(1, state(p)[2]);
		assertTrue(is(platform, "visible") && state(platform)[0] == 1);
		Object[] sparkles = GameHarness.field(gs, "sparkles");
		GameHarness.waitUntil("sparkles", 3000, () -> is(sparkles[0], "active") || is(sparkles[9], "active"));
		place(p, i(platform, "posX") + 10, 60);
		GameHarness.waitUntil("the player on the platform", 5000,
				() -> (Boolean) GameHarness.call(GameHarness.field(gs, "world"), "checkContact", 6, 2, 0, 3, 3));
		// The offset is taken once contact holds; ten frames later the platform has moved while
		// the offset stays the same.
		int offset = i(p, "posX") - i(platform, "posX"), x = i(platform, "posX");
		GameHarness.frames(10);
		assertTrue("the platform moves", i(platform, "posX") != x);
		assertEquals("and carries the player", offset, i(p, "posX") - i(platform, "posX"));
	}

	@Test
	public void aSwitchChangesWhichPlatformsMove() throws Exception {
		GameHarness.start();
		pick(1, 1);
		// On map 1, actor 3 is the switch, and actors 2 and 4 are platforms of different groups:
		// actor 4 is hidden until the switch is pressed, and actor 2 stays at states[0] 2
		// throughout.
		Object gs = play(), p = player(gs), type1 = actor(gs, 2), theSwitch = actor(gs, 3), type5 = actor(gs, 4);
		assertTrue(state(type1)[0] == 2 && !is(type5, "visible"));
		place(p, i(theSwitch, "posX") - 17, 100);
		// Stepping on the switch sets its states[2] to 1 and the player's states[3] to 2.
		GameHarness.waitUntil("the switch to be stepped on", 5000, () -> state(theSwitch)[2] == 1);
		assertEquals(2, state(p)[3]);
		assertTrue("its group moves", is(type5, "visible") && state(type5)[0] == 1);
		assertEquals("the others stay", 2, state(type1)[0]);
	}

	@Test
	public void aFirstMeetingShowsItsTipOnceAndSavesIt() throws Exception {
		menu(0);
		Object gs = play(), p = player(gs);
		GameHarness.press(RIGHT);
		GameHarness.waitUntil("the chest's tip", 3000, () -> is(gs, "textActive"));
		GameHarness.release(RIGHT);
		assertSame(GameHarness.field(gs, "boxText"), GameHarness.field(gs, "currentScript"));
		// The saved int at index 3 reads 1 once the chest's tip has shown, even before the tip is
		// closed.
		assertEquals(1, (int) GameHarness.call(GameHarness.type("GameCanvas"), "getInt", 3));
		GameHarness.tap(SOFT2);
		assertFalse(is(gs, "textActive"));
		GameHarness.hold(LEFT, 200);
		GameHarness.hold(RIGHT, 200);
		assertFalse("shown once", is(gs, "textActive"));
		Object door = ((Object[]) GameHarness.field(gs, "doors"))[0];
		// At the door with the chest still closed, the hint text opens instead of a tip.
		place(p, i(door, "posX"), 112 - 45);
		GameHarness.waitUntil("the hint", 3000, () -> is(gs, "textActive"));
		assertSame(GameHarness.field(gs, "hintText"), GameHarness.field(gs, "currentScript"));
	}

	@Test
	public void thePauseMenuOpensOnTheSoftKeyAndWhenTheCanvasIsHidden() throws Exception {
		Object gs = newJourney();
		GameHarness.tap(SOFT1);
		assertTrue(GameHarness.<Boolean>get("GameCanvas", "paused"));
		// From the pause menu's first item, DOWN then SELECT opens help and SOFT2 closes it. DOWN
		// again reaches the sound item, whose SELECT turns sound on and stores byte 0.
		GameHarness.tap(DOWN);
		GameHarness.tap(SELECT);
		assertTrue("help text", is(gs, "menuOpen"));
		GameHarness.tap(SOFT2);
		GameHarness.tap(DOWN);
		GameHarness.tap(SELECT);
		assertTrue("sound toggled", GameHarness.<Boolean>get("MenuScene", "soundOn"));
		assertEquals(0, (byte) GameHarness.<Byte>call(GameHarness.type("GameCanvas"), "getByte", 0));
		GameHarness.tap(UP);
		GameHarness.tap(UP);
		GameHarness.tap(SELECT);
		assertFalse("resumed", GameHarness.<Boolean>get("GameCanvas", "paused"));
		// hideNotify is called the way the emulator would call it when the canvas is hidden; the
		// following frames show the game paused.
		GameHarness.call(GameHarness.current(), "hideNotify");
		GameHarness.frames(2);
		assertTrue(GameHarness.<Boolean>get("GameCanvas", "paused"));
		GameHarness.tap(UP);
		GameHarness.tap(SELECT);
		GameHarness.waitUntil("the title menu", 8000, () -> "MenuScene".equals(GameHarness.sceneName()));
	}
}
