import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into up to capacity frame rectangles, added in the order the callers number them.
 */
public final class AnimatedSprite {
    private final Image image;
    private final int[] frameX;
    private final int[] frameY;
    private final int[] frameW;
    private final int[] frameH;
    public int frameCount;

    public AnimatedSprite(final Image image, final int capacity) {
        this.image = image;
        this.frameX = new int[capacity];
        this.frameY = new int[capacity];
        this.frameW = new int[capacity];
        this.frameH = new int[capacity];
        this.frameCount = 0;
    }

    public final void addFrame(final int x, final int y, final int width, final int height) {
        this.frameX[this.frameCount] = x;
        this.frameY[this.frameCount] = y;
        this.frameW[this.frameCount] = width;
        this.frameH[this.frameCount] = height;
        ++this.frameCount;
    }

    /**
     * Cuts the areaWidth x areaHeight area at (x, y) into frameWidth x frameHeight frames, row by
     * row.
     */
    public final void addFrames(final int x, final int y, final int areaWidth, final int areaHeight, final int frameWidth, final int frameHeight) {
        for (int j = 0; j + frameHeight <= areaHeight; j += frameHeight) {
            for (int i = 0; i + frameWidth <= areaWidth; i += frameWidth) {
                this.addFrame(x + i, y + j, frameWidth, frameHeight);
            }
        }
    }

    /**
     * Adds the whole image as one frame.
     */
    public final void build() {
        this.addFrame(0, 0, this.image.getWidth(), this.image.getHeight());
    }

    public final int frameWidth(final int frame) {
        return this.frameW[frame];
    }

    public final int frameHeight(final int frame) {
        return this.frameH[frame];
    }

    /**
     * Draws the frame with its top-left corner at (x, y).
     */
    public final void draw(final Graphics graphics, final int frame, final int x, final int y) {
        this.draw(graphics, frame, x, y, 0);
    }

    /**
     * Mode 1 mirrors the frame left-right, as GraphicsUtil.drawImageRegion does.
     */
    final void draw(final Graphics graphics, final int frame, final int x, final int y, final int mode) {
        GraphicsUtil.drawImageRegion(graphics, this.image, this.frameX[frame], this.frameY[frame], this.frameW[frame], this.frameH[frame], x, y, mode);
    }

    /**
     * Draws each character c of text as frame c - first, left to right in cells cellWidth wide
     * and spacing apart. The anchor places the whole row, cellHeight tall, as drawString would.
     */
    public final void drawNumber(final Graphics graphics, final char first, final int spacing, final String text, int x, int y, final int cellWidth, final int cellHeight, final int anchor) {
        final int width = text.length() * (cellWidth + spacing) - spacing;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellHeight >> 1;
        }
        for (int i = 0; i < text.length(); ++i) {
            this.draw(graphics, text.charAt(i) - first, x + i * (cellWidth + spacing), y);
        }
    }
}
