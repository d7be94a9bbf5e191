import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tile ids drawn from a tile sheet (id 0 is empty) over a background image, with a flag
 * per tile for collision: 0 empty, 1 solid, 2 stood on from above only.
 */
public final class TileMap {
    private final AnimatedSprite tiles;
    private final Image background;
    private final byte[][] ids;
    private final byte[][] flags;
    private final int tileWidth;
    private final int tileHeight;
    private final int backgroundX;
    private final int backgroundY;
    private final int scrollDivisor;
    private final int scrollX;
    private final int scrollY;
    public boolean dirty;

    /**
     * The background sits at (backgroundX, backgroundY) in the view and follows the camera by
     * scrollX / scrollDivisor across and scrollY / scrollDivisor down, repeated across the view.
     */
    public TileMap(final AnimatedSprite tiles, final Image background, final byte[][] ids, final byte[][] flags, final int tileWidth, final int tileHeight, final int backgroundX, final int backgroundY, final int scrollDivisor, final int scrollX, final int scrollY) {
        this.tiles = tiles;
        this.background = background;
        this.ids = ids;
        this.flags = flags;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.backgroundX = backgroundX;
        this.backgroundY = backgroundY;
        this.scrollDivisor = scrollDivisor;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.dirty = true;
    }

    public final int width() {
        return this.ids[0].length * this.tileWidth;
    }

    public final int height() {
        return this.ids.length * this.tileHeight;
    }

    /**
     * True when a tile under the rectangle has this flag; outside the map counts as solid (1).
     */
    final boolean hasFlag(final int x, final int y, final int width, final int height, final int flag) {
        final int lastRow = (y + height - 1) / this.tileHeight;
        final int lastCol = (x + width - 1) / this.tileWidth;
        for (int row = (y < 0) ? -1 : y / this.tileHeight; row <= lastRow; ++row) {
            for (int col = (x < 0) ? -1 : x / this.tileWidth; col <= lastCol; ++col) {
                final boolean outside = row < 0 || col < 0 || row >= this.ids.length || col >= this.ids[0].length;
                if ((outside ? 1 : this.flags[row][col]) == flag) {
                    return true;
                }
            }
        }
        return false;
    }

    final int tileHeight() {
        return this.tileHeight;
    }

    final void draw(final Graphics graphics, final Camera camera) {
        if (this.background != null) {
            int x = camera.viewX + this.backgroundX - camera.x * this.scrollX / this.scrollDivisor;
            final int y = camera.viewY + this.backgroundY - camera.y * this.scrollY / this.scrollDivisor;
            while (x > camera.viewX) {
                x -= this.background.getWidth();
            }
            for (; x < camera.viewX + camera.width; x += this.background.getWidth()) {
                graphics.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        final int lastRow = Math.min((camera.y + camera.height - 1) / this.tileHeight, this.ids.length - 1);
        final int lastCol = Math.min((camera.x + camera.width - 1) / this.tileWidth, this.ids[0].length - 1);
        for (int row = camera.y / this.tileHeight; row <= lastRow; ++row) {
            for (int col = camera.x / this.tileWidth; col <= lastCol; ++col) {
                if (this.ids[row][col] != 0) {
                    this.tiles.draw(graphics, this.ids[row][col], camera.viewX + col * this.tileWidth - camera.x, camera.viewY + row * this.tileHeight - camera.y);
                }
            }
        }
    }
}
