/*
 * Starts the game once for the whole class, waits for any scene and halts the loop. Each test then
 * builds ScrollList and AnimatedSprite objects by reflection and checks them with nothing else
 * running. The checks cover wrapping lines in a text box, cutting sprite frames out of an image,
 * and drawing a number from digit frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu's text box and the sprites rest on, with the game's loop halted. */
public class TextAndSpriteTest {
	@BeforeClass
	public static void halted() throws Exception {
		GameHarness.start();
		GameHarness.waitUntil("a scene", 5000, () -> GameHarness.scene() != null);
		GameHarness.halt();
	}

	@AfterClass
	public static void end() throws Exception {
		GameHarness.stop();
	}

	private static int width(String s) throws Exception { // as GraphicsUtil.stringWidth, without reflection
		return GameHarness.<Font>get("GraphicsUtil", "currentFont").stringWidth(s);
	}

	@Test
	public void scrollListSplitsAtBarsAndWrapsGreedilyToTheWidth() throws Exception {
		// The text has two empty pieces, one between the double bar and one after the final bar;
		// split with limit -1 keeps the trailing one.
		String cjk = "\u6545\u4e8b\u80cc\u666f\u6e38\u620f\u89c4\u5219\u6570\u5b57", text = "One two three four five six||" + cjk + "|x|";
		GameHarness.call(GameHarness.type("GraphicsUtil"), "setFontSize", 0);
		int w = width(cjk.substring(0, 4)); // the first line of cjk fills the box exactly
		Object box = GameHarness.make("ScrollList", 0, 0, w, 100, 0, 2, 0, 0, false);
		GameHarness.call(box, "setText", text);
		String[] lines = GameHarness.field(box, "lines");
		int k = 0;
		// Lines are consumed in order: each piece's lines join back into that piece, and an empty
		// piece yields exactly one empty line.
		for (String piece : text.split("\\|", -1)) { // each piece is one or more whole lines
			String rest = piece;
			do {
				String line = lines[k++];
				assertTrue(line, rest.startsWith(line) && (line.length() > 0 || piece.isEmpty()));
				assertTrue(line, width(line) <= w);
				rest = rest.substring(line.length());
				// The wrap is greedy: whenever text remains, the line plus the next character is
				// wider than w.
				if (!rest.isEmpty()) assertTrue(line + " could take more", width(line + rest.charAt(0)) > w);
			} while (!rest.isEmpty());
		}
		assertEquals(k, lines.length);
		int h = GameHarness.get("GraphicsUtil", "fontHeight");
		// For example, a font height of 12 gives 100 / 14 = 7 visible lines.
		assertEquals(100 / (h + 2), (int) GameHarness.field(box, "visibleLines"));
	}

	@Test
	public void spriteCutsAreasRowByRowAndBuildTakesTheWholeImage() throws Exception {
		Image img = GameHarness.call(GameHarness.type("GraphicsUtil"), "loadImage", "/actor.png");
		assertNull("a name without '/' is not in the empty cache", GameHarness.call(GameHarness.type("GraphicsUtil"), "loadImage", "actor.png"));
		Object s = GameHarness.make("AnimatedSprite", img, 7);
		GameHarness.call(s, "addFrames", 10, 20, 100, 70, 30, 30); // 3 x 2 whole frames; the rest is dropped
		// build fills the seventh slot, which the six cut frames leave free, with the whole image
		// at the origin; the expectations give that image as 750 by 50.
		GameHarness.call(s, "build");
		assertEquals(7, (int) GameHarness.field(s, "frameCount"));
		assertArrayEquals(new int[] {10, 40, 70, 10, 40, 70, 0}, GameHarness.field(s, "frameX"));
		assertArrayEquals(new int[] {20, 20, 20, 50, 50, 50, 0}, GameHarness.field(s, "frameY"));
		assertArrayEquals(new int[] {30, 30, 30, 30, 30, 30, 750}, GameHarness.field(s, "frameW"));
		assertArrayEquals(new int[] {30, 30, 30, 30, 30, 30, 50}, GameHarness.field(s, "frameH"));
	}

	@Test
	public void drawNumberDrawsFrameCMinusFirstInSpacedCells() throws Exception {
		int[] colours = {0xff0000, 0x00ff00, 0x0000ff};
		Image src = Image.createImage(30, 10), dst = Image.createImage(60, 20);
		Graphics g = src.getGraphics();
		for (int i = 0; i < 3; i++) {
			g.setColor(colours[i]);
			g.fillRect(i * 10, 0, 10, 10);
		}
		Object s = GameHarness.make("AnimatedSprite", src, 3);
		// The strip becomes three 10 by 10 frames: red, green and blue as frames 0, 1 and 2.
		GameHarness.call(s, "addFrames", 0, 0, 30, 10, 10, 10);
		g = dst.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, 60, 20);
		// "201" is 3 cells 10 wide, 2 apart: 34 px; right-bottom at (39, 14) puts it at (5, 4)
		GameHarness.call(s, "drawNumber", g, '0', 2, "201", 39, 14, 10, 10, Graphics.RIGHT | Graphics.BOTTOM);
		int[] px = new int[60 * 20];
		dst.getRGB(px, 0, 60, 0, 0, 60, 20);
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 60; x++) {
				// Each x maps to a 12 px cell (10 drawn plus a 2 px gap) starting at x 5. For
				// example, x 17 is cell 1 at offset 0, digit '0', so red; x 15 is offset 10, a
				// gap, so it stays white.
				int cell = (x - 5) / 12, want = 0xffffff;
				if (x >= 5 && cell < 3 && (x - 5) % 12 < 10 && y >= 4 && y < 14) want = colours["201".charAt(cell) - '0'];
				// The alpha byte is masked off so that only the RGB value is compared.
				assertEquals("pixel " + x + "," + y, want, px[y * 60 + x] & 0xffffff);
			}
	}
}
