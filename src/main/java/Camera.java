/**
 * A view of width x height at (viewX, viewY) on the screen, looking at the world at (x, y).
 */
public final class Camera {
    public int x;
    public int y;
    public int width;
    public int height;
    public int viewX;
    public int viewY;
    final int colour;
    final boolean clear;

    /**
     * When clear is true the view is filled with colour before the map is drawn. The tile size is
     * the map's; this camera moves by the pixel and does not use it.
     */
    public Camera(final int viewX, final int viewY, final int width, final int height, final int tileWidth, final int tileHeight, final int colour, final boolean clear) {
        this.viewX = viewX;
        this.viewY = viewY;
        this.width = width;
        this.height = height;
        this.colour = colour;
        this.clear = clear;
    }
}
