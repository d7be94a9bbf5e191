import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, font, resource, save-record and integer maths helpers shared by the scenes.
 */
public final class GraphicsUtil
{
    private static int[] fontSizes;
    private static int fontIndex;
    private static Font currentFont;
    public static int fontHeight;
    private static byte[][] resourceData;
    private static String[] resourceNames;
    // Sine of 0..90 degrees, scaled by 256
    private static final int[] sinTable = { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256 };
    
    /**
     * Copies the width x height region at (srcX, srcY) of the image to (x, y). Mode is 0 for plain, 1 for
     * mirrored left-right and 2 for flipped top-bottom; other values draw nothing. The caller's
     * clip is restored in every case.
     */
    public static final void drawImageRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int mode) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        switch (mode) {
            case 0: {
                graphics.setClip(x, y, width, height);
                graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                // One drawImage per column. Screen column x+i shows source column srcX+width-1-i, so
                // with srcX=0 and width=4 the first column shows source column 3.
                for (int i = 0; i < width; ++i) {
                    graphics.setClip(x + i, y, 1, height);
                    graphics.drawImage(image, x + i - srcX - width + i + 1, y - srcY, 0);
                }
                break;
            }
            case 2: {
                // The same per row: screen row y+j shows source row srcY+height-1-j.
                for (int j = 0; j < height; ++j) {
                    graphics.setClip(x, y + j, width, 1);
                    graphics.drawImage(image, x - srcX, y + (j << 1) - srcY - height + 1, 0);
                }
                break;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Unflipped copy of the width x height region at (srcX, srcY) to (x, y) through a temporary clip.
     */
    public static final void drawImageClip(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    // Orders the three font sizes from smallest to largest by their actual height
    private static final int[] createFontSizes() {
        final int[] sizes = { 0, 1, 2 };
        final int[] heights = new int[3];
        heights[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        heights[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        heights[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        for (int i = 0; i < 3; ++i) {
            if (heights[sizes[0]] > heights[i]) {
                sizes[0] = i;
            }
            if (heights[sizes[2]] < heights[i]) {
                sizes[2] = i;
            }
        }
        // The three indices sum to 3, so the middle one is whatever remains, and the clamps keep
        // it within 0..2. Each index then becomes its Font size constant.
        sizes[1] = 3 - sizes[0] - sizes[2];
        if (sizes[1] < 0) {
            sizes[1] = 0;
        }
        if (sizes[1] > 2) {
            sizes[1] = 2;
        }
        for (int j = 0; j < 3; ++j) {
            sizes[j] = new int[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE }[sizes[j]];
        }
        return sizes;
    }
    
    /**
     * The index runs from 0 (smallest) to 2 (largest). -1 clears the font, so stringWidth and
     * fontHeight read 0. Repeating the current index does nothing.
     */
    public static final void setFontSize(final int fontIndex) {
        if (fontIndex == GraphicsUtil.fontIndex) {
            return;
        }
        GraphicsUtil.fontIndex = fontIndex;
        if (GraphicsUtil.fontIndex == -1) {
            GraphicsUtil.currentFont = null;
            GraphicsUtil.fontHeight = 0;
            return;
        }
        GraphicsUtil.currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, GraphicsUtil.fontSizes[GraphicsUtil.fontIndex]);
        GraphicsUtil.fontHeight = GraphicsUtil.currentFont.getHeight();
    }
    
    public static final int stringWidth(final String s) {
        if (GraphicsUtil.fontIndex == -1) {
            return 0;
        }
        return GraphicsUtil.currentFont.stringWidth(s);
    }
    
    // Draws the string at each one-pixel offset of a 3x3 grid whose bit is set in the mask
    private static void drawMasked(final Graphics graphics, final String s, int x, int y, final int colour, int mask) {
        // Only the low 9 bits count: bit 0 is the top-left offset, bit 4 the centre and bit 8 the
        // bottom-right. A zero mask draws nothing.
        if (mask == 0) {
            return;
        }
        int px = x - 1;
        int py = y - 1;
        int bit = 1;
        graphics.setColor(colour);
        do {
            if ((bit & mask) != 0x0) {
                graphics.drawString(s, px, py, Graphics.TOP | Graphics.LEFT);
            }
            ++px;
            if (px > x + 1) {
                px = x - 1;
                ++py;
                if (py > y + 1) {
                    break;
                }
            }
            bit <<= 1;
        } while (true);
    }
    
    /**
     * The low 9 bits of mask place the text in textColour. The bits from 9 up place the outline in
     * outlineColour, drawn first so the text lies on top. For example, 16 | (495 << 9) = 253456 draws the outline
     * at all eight neighbours and the text once.
     */
    public static final void drawOutlinedString(final Graphics graphics, final String s, final int x, final int y, final int textColour, final int outlineColour, final int mask) {
        graphics.setFont(GraphicsUtil.currentFont);
        drawMasked(graphics, s, x, y, outlineColour, mask >> 9);
        drawMasked(graphics, s, x, y, textColour, mask);
    }
    
    /**
     * Places s inside the box (boxX, boxY, boxWidth, boxHeight). In align, LEFT or RIGHT aligns
     * across and TOP or BOTTOM down; otherwise it is centred. A 40 px string in a 100 px box
     * centres at boxX + 30.
     */
    public static final void drawAlignedString(final Graphics graphics, final String s, final int textColour, final int outlineColour, final int boxX, final int boxY, final int boxWidth, final int boxHeight, final int mask, final int align) {
        final int stringWidth = stringWidth(s);
        final int fontHeight = GraphicsUtil.fontHeight;
        int x = 0;
        int y = 0;
        if ((align & Graphics.LEFT) != 0x0) {
            x = boxX;
        }
        else if ((align & Graphics.RIGHT) != 0x0) {
            x = boxX + boxWidth - stringWidth;
        }
        else {
            x = boxX + (boxWidth - stringWidth >> 1);
        }
        if ((align & Graphics.TOP) != 0x0) {
            y = boxY;
        }
        else if ((align & Graphics.BOTTOM) != 0x0) {
            y = boxY + boxHeight - fontHeight;
        }
        else {
            y = boxY + (boxHeight - fontHeight >> 1);
        }
        drawOutlinedString(graphics, s, x, y, textColour, outlineColour, mask);
    }
    
    // Reads the entry table of a packed resource file: name, offset and size per entry
    public static final String[] readResourceIndex(final String file) {
        String[] names = null;
        int[] offsets = null;
        int[] sizes = null;
        try {
            final InputStream resourceAsStream = file.getClass().getResourceAsStream(file);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            // Only the names are returned. The result is null when the stream cannot be read.
            final byte count = dataInputStream.readByte();
            names = new String[count];
            offsets = new int[count];
            sizes = new int[count];
            for (int i = 0; i < count; ++i) {
                final byte[] b = new byte[dataInputStream.readByte() & 0xFFFF];
                dataInputStream.readFully(b);
                names[i] = new String(b);
                offsets[i] = (dataInputStream.readShort() & 0xFFFF);
                sizes[i] = (dataInputStream.readShort() & 0xFFFF);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            new StringBuffer().append("Error Load  '").append(file).append("' -_-!").toString();
            ex.printStackTrace();
        }
        if (names == null) {
            new StringBuffer().append("Can not get FileList at '").append(file).append("' -_-!").toString();
        }
        else {
            int j = 0;
            while (j < names.length) {
                new StringBuffer().append(" FileName:").append(names[j]).append(" Offset:").append(offsets[j]).append(" Size:").append(sizes[j]).append(" ^_^").toString();
                ++j;
            }
        }
        return names;
    }
    
    /**
     * After this, loadImage with a name not starting with '/' gives null, since resourceNames is null.
     */
    public static void clearResourceCache() {
        GraphicsUtil.resourceData = null;
        GraphicsUtil.resourceNames = null;
    }
    
    public static final Image loadImage(final String s) {
        // Names starting with '/' load from the JAR and give null on IOException. Other names come
        // from the cached resource arrays. The name must be non-empty.
        if (s.charAt(0) == '/') {
            Image image = null;
            try {
                image = Image.createImage(s);
            }
            catch (IOException ex) {
                image = null;
            }
            return image;
        }
        for (byte index = 0; GraphicsUtil.resourceNames != null && index < GraphicsUtil.resourceNames.length; ++index) {
            if (GraphicsUtil.resourceNames[index].equals(s)) {
                return createImageFromBytes(GraphicsUtil.resourceData[index]);
            }
        }
        return null;
    }
    
    private static Image createImageFromBytes(final byte[] b) {
        return Image.createImage(b, 0, b.length);
    }
    
    // Reads one named entry of a packed resource file; read counts the bytes read so far
    public static final byte[] readResourceEntry(final String file, final String name) {
        int read = 0;
        int nameLength = 0;
        byte[] b = null;
        String entryName = null;
        try {
            final InputStream resourceAsStream = file.getClass().getResourceAsStream(file);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int count = dataInputStream.readByte();
            ++read;
            for (int i = 0; i < count; ++i) {
                final byte[] nameBytes = new byte[nameLength = dataInputStream.readByte()];
                ++read;
                dataInputStream.readFully(nameBytes);
                read += nameLength;
                entryName = new String(nameBytes);
                if (!entryName.equals(name)) {
                    dataInputStream.skipBytes(4);
                    read += 4;
                }
                else {
                    // The entry offset counts from the start of the file and read counts the bytes
                    // consumed, so skip(offset - read) lands on the data. An offset of 40 after 25
                    // bytes skips 15.
                    final int offset = dataInputStream.readShort() & 0xFFFF;
                    final int size = dataInputStream.readShort() & 0xFFFF;
                    read += 4;
                    dataInputStream.skipBytes(offset - read);
                    b = new byte[size];
                    dataInputStream.readFully(b, 0, size);
                    break;
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
        // Null when the name is absent or reading fails.
        return b;
    }
    
    /**
     * Record 1 is the only slot used. The result is null when it is missing or the store fails.
     */
    public static final byte[] loadSaveData() {
        byte[] data = null;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("LoveArrow5603", true);
            try {
                data = recordStore.getRecord(1);
            }
            catch (Exception ex) {}
            recordStore.closeRecordStore();
        }
        catch (Exception ex2) {}
        return data;
    }
    
    public static final void saveSaveData(final byte[] record) {
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("LoveArrow5603", true);
            // An empty store first gets a record so that setRecord(1) has one to write. Errors are
            // dropped.
            if (openRecordStore.getNumRecords() < 1) {
                openRecordStore.addRecord(record, 0, record.length);
            }
            openRecordStore.setRecord(1, record, 0, record.length);
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    // Integer square root, bit by bit
    public static final int isqrt(final int n) {
        int i = n;
        int j = 0;
        // Starting at 4^10 caps the result at 2047, so it is floor(sqrt(n)) only for n below
        // 4194304. isqrt(10) is 3.
        for (int k = 1048576; k != 0; k >>= 2) {
            final int l = j + k;
            j >>= 1;
            if (l <= i) {
                i -= l;
                j += k;
            }
        }
        return j;
    }
    
    // Sine of an angle in degrees, scaled by 256
    public static final int sin(final int n) {
        // Taking the sign before the modulo makes the function odd: sin(-30) is -127, sin(150) is
        // 127, sin(210) is -127 and sin(90) is 256.
        final int sign = (n >= 0) ? 1 : -1;
        final int abs = Math.abs(n % 360);
        if (abs <= 90) {
            return GraphicsUtil.sinTable[abs] * sign;
        }
        if (abs <= 180) {
            return GraphicsUtil.sinTable[180 - abs] * sign;
        }
        if (abs <= 270) {
            return -GraphicsUtil.sinTable[abs - 180] * sign;
        }
        return -GraphicsUtil.sinTable[360 - abs] * sign;
    }
    
    /**
     * Rectangles are x, y, width, height. Doubling the corners compares centre distances with
     * summed sizes without halving. Touching edges do not count: (0,0,10,10) and (10,0,10,10) give
     * 20 < 20, which is false.
     */
    public static final boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return Math.abs((x1 << 1) + w1 - ((x2 << 1) + w2)) < w1 + w2 && Math.abs((y1 << 1) + h1 - ((y2 << 1) + h2)) < h1 + h2;
    }
    
    static {
        GraphicsUtil.fontSizes = createFontSizes();
        // -1 makes the first setFontSize with a real index load a font. Until then widths and
        // height read 0.
        GraphicsUtil.fontIndex = -1;
        new Random();
        GraphicsUtil.resourceData = null;
        GraphicsUtil.resourceNames = null;
    }
}
