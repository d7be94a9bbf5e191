import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text in a box: split at '|', wrapped to the box width, and shown one window of lines at a time
 * from scrollPos.
 */
public final class ScrollList {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int fontSize;
    private final int lineSpacing;
    private final int textColour;
    private final int outlineColour;
    private final boolean centred;
    public String[] lines;
    public int scrollPos;
    public int visibleLines;

    /**
     * fontSize -1 keeps GraphicsUtil's current font; lineSpacing is added to the font height.
     */
    public ScrollList(final int x, final int y, final int width, final int height, final int fontSize, final int lineSpacing, final int textColour, final int outlineColour, final boolean centred) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.lineSpacing = lineSpacing;
        this.textColour = textColour;
        this.outlineColour = outlineColour;
        this.centred = centred;
        this.lines = new String[0];
        this.scrollPos = 0;
        this.visibleLines = 0;
    }

    private void selectFont() {
        if (this.fontSize != -1) {
            GraphicsUtil.setFontSize(this.fontSize);
        }
    }

    /**
     * Replaces the text and returns to its first line.
     */
    public final void setText(final String text) {
        this.selectFont();
        final Vector wrapped = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            // Each line takes characters while they fit; a line holds at least one.
            int lineStart = start;
            do {
                int lineEnd = lineStart + 1;
                while (lineEnd < end && GraphicsUtil.stringWidth(text.substring(lineStart, lineEnd + 1)) <= this.width) {
                    ++lineEnd;
                }
                wrapped.addElement(text.substring(lineStart, Math.min(lineEnd, end)));
                lineStart = lineEnd;
            } while (lineStart < end);
            start = end + 1;
        }
        this.lines = new String[wrapped.size()];
        wrapped.copyInto(this.lines);
        this.visibleLines = this.height / (GraphicsUtil.fontHeight + this.lineSpacing);
        this.scrollPos = 0;
    }

    public final void draw(final Graphics graphics) {
        this.selectFont();
        final int lineHeight = GraphicsUtil.fontHeight + this.lineSpacing;
        for (int i = 0; i < this.visibleLines && this.scrollPos + i < this.lines.length; ++i) {
            final String line = this.lines[this.scrollPos + i];
            final int left = this.centred ? this.x + (this.width - GraphicsUtil.stringWidth(line) >> 1) : this.x;
            GraphicsUtil.drawOutlinedString(graphics, line, left, this.y + i * lineHeight, this.textColour, this.outlineColour, 131088);
        }
    }

    /**
     * Up or 2 scrolls back a line, down or 8 forward; the window stops at both ends.
     */
    public final void update() {
        if (GameCanvas.wasPressed(4100) && this.scrollPos > 0) {
            --this.scrollPos;
        }
        if (GameCanvas.wasPressed(8448) && this.scrollPos + this.visibleLines < this.lines.length) {
            ++this.scrollPos;
        }
    }
}
