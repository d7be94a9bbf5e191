/*
 * Halts the game at the title menu. For each of the seven maps it sets the static
 * GameScreen.mapIndex and constructs a GameScreen by reflection, then checks that the actors
 * include types 101 and 13 and that there is exactly one door. The union of all maps' types must
 * equal the listed set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;

/** The seven maps of MapData.pak, each built by GameScreen as play builds it. */
public class MapsTest {
	@After
	public void end() throws Exception {
		GameHarness.stop();
	}

	@Test
	public void everyMapHoldsThePlayerAChestAndADoorAndTogetherEveryKind() throws Exception {
		GameHarness.start();
		GameHarness.waitUntil("the title menu", 15000, () -> "MenuScene".equals(GameHarness.sceneName()));
		// With the loop halted, no game thread touches GameScreen's statics while the screens are
		// built.
		GameHarness.halt();
		assertEquals(7, ((String[]) GameHarness.get("GameScreen", "mapPaths")).length);
		TreeSet<Integer> kinds = new TreeSet<>();
		for (int map = 0; map < 7; map++) {
			GameHarness.set("GameScreen", "mapIndex", map);
			Object gs = GameHarness.make("GameScreen");
			TreeSet<Integer> types = new TreeSet<>();
			for (Object actor : (Object[]) GameHarness.field(gs, "actors"))
				types.add(PlayTest.i(actor, "type"));
			assertTrue("map " + map, types.contains(101) && types.contains(13));
			assertEquals("map " + map, 1, ((Object[]) GameHarness.field(gs, "doors")).length);
			kinds.addAll(types);
		}
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 101]", kinds.toString());
	}
}
