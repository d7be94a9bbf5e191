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
     * Copies the n3 x n4 region at (n, n2) of the image to (n5, n6). Mode n7 is 0 for plain, 1 for
     * mirrored left-right and 2 for flipped top-bottom; other values draw nothing. The caller's
     * clip is restored in every case.
     */
    public static final void drawImageRegion(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        switch (n7) {
            case 0: {
                graphics.setClip(n5, n6, n3, n4);
                graphics.drawImage(image, n5 - n, n6 - n2, 20);
                break;
            }
            case 1: {
                // One drawImage per column. Screen column n5+i shows source column n+n3-1-i, so
                // with n=0 and n3=4 the first column shows source column 3.
                for (int i = 0; i < n3; ++i) {
                    graphics.setClip(n5 + i, n6, 1, n4);
                    graphics.drawImage(image, n5 + i - n - n3 + i + 1, n6 - n2, 0);
                }
                break;
            }
            case 2: {
                // The same per row: screen row n6+j shows source row n2+n4-1-j.
                for (int j = 0; j < n4; ++j) {
                    graphics.setClip(n5, n6 + j, n3, 1);
                    graphics.drawImage(image, n5 - n, n6 + (j << 1) - n2 - n4 + 1, 0);
                }
                break;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Unflipped copy of the n3 x n4 region at (n, n2) to (n5, n6) through a temporary clip.
     */
    public static final void drawImageClip(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(n5, n6, n3, n4);
        graphics.drawImage(image, n5 - n, n6 - n2, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    // Orders the three font sizes from smallest to largest by their actual height
    private static final int[] createFontSizes() {
        final int[] array = { 0, 1, 2 };
        final int[] array2 = new int[3];
        array2[0] = Font.getFont(0, 0, 8).getHeight();
        array2[1] = Font.getFont(0, 0, 0).getHeight();
        array2[2] = Font.getFont(0, 0, 16).getHeight();
        for (int i = 0; i < 3; ++i) {
            if (array2[array[0]] > array2[i]) {
                array[0] = i;
            }
            if (array2[array[2]] < array2[i]) {
                array[2] = i;
            }
        }
        // The three indices sum to 3, so the middle one is whatever remains, and the clamps keep
        // it within 0..2. Each index then becomes its Font size constant.
        array[1] = 3 - array[0] - array[2];
        if (array[1] < 0) {
            array[1] = 0;
        }
        if (array[1] > 2) {
            array[1] = 2;
        }
        for (int j = 0; j < 3; ++j) {
            array[j] = new int[] { 8, 0, 16 }[array[j]];
        }
        return array;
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
        GraphicsUtil.currentFont = Font.getFont(0, 0, GraphicsUtil.fontSizes[GraphicsUtil.fontIndex]);
        GraphicsUtil.fontHeight = GraphicsUtil.currentFont.getHeight();
    }
    
    public static final int stringWidth(final String s) {
        if (GraphicsUtil.fontIndex == -1) {
            return 0;
        }
        return GraphicsUtil.currentFont.stringWidth(s);
    }
    
    // Draws the string at each one-pixel offset of a 3x3 grid whose bit is set in the mask
    private static void drawMasked(final Graphics graphics, final String s, int n, int n2, final int n3, int n4) {
        // Only the low 9 bits count: bit 0 is the top-left offset, bit 4 the centre and bit 8 the
        // bottom-right. A zero mask draws nothing.
        if (n4 == 0) {
            return;
        }
        int n5 = n - 1;
        int n6 = n2 - 1;
        int n7 = 1;
        graphics.setColor(n3);
        do {
            if ((n7 & n4) != 0x0) {
                graphics.drawString(s, n5, n6, 20);
            }
            ++n5;
            if (n5 > n + 1) {
                n5 = n - 1;
                ++n6;
                if (n6 > n2 + 1) {
                    break;
                }
            }
            n7 <<= 1;
        } while (!false);
    }
    
    /**
     * The low 9 bits of n5 mask the text in colour n3. The bits from 9 up mask the outline in n4,
     * drawn first so the text lies on top. For example, 16 | (495 << 9) = 253456 draws the outline
     * at all eight neighbours and the text once.
     */
    public static final void drawOutlinedString(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        graphics.setFont(GraphicsUtil.currentFont);
        drawMasked(graphics, s, n, n2, n4, n5 >> 9);
        drawMasked(graphics, s, n, n2, n3, n5);
    }
    
    /**
     * Places s inside the box (n3, n4, n5, n6). In n8, bit 4 aligns left, 8 right, otherwise
     * centred; bit 16 aligns top, 32 bottom, otherwise centred. n and n2 are the text and outline
     * colours, n7 the mask. A 40 px string in a 100 px box centres at n3 + 30.
     */
    public static final void drawAlignedString(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final int stringWidth = stringWidth(s);
        final int fontHeight = GraphicsUtil.fontHeight;
        int n9 = 0;
        int n10 = 0;
        if ((n8 & 0x4) != 0x0) {
            n9 = n3;
        }
        else if ((n8 & 0x8) != 0x0) {
            n9 = n3 + n5 - stringWidth;
        }
        else {
            n9 = n3 + (n5 - stringWidth >> 1);
        }
        if ((n8 & 0x10) != 0x0) {
            n10 = n4;
        }
        else if ((n8 & 0x20) != 0x0) {
            n10 = n4 + n6 - fontHeight;
        }
        else {
            n10 = n4 + (n6 - fontHeight >> 1);
        }
        drawOutlinedString(graphics, s, n9, n10, n, n2, n7);
    }
    
    // Reads the entry table of a packed resource file: name, offset and size per entry
    public static final String[] readResourceIndex(final String obj) {
        String[] names = null;
        int[] offsets = null;
        int[] sizes = null;
        try {
            final InputStream resourceAsStream = obj.getClass().getResourceAsStream(obj);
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
            new StringBuffer().append("Error Load  '").append(obj).append("' -_-!").toString();
            ex.printStackTrace();
        }
        if (names == null) {
            new StringBuffer().append("Can not get FileList at '").append(obj).append("' -_-!").toString();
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
                final Image image2 = Image.createImage(s);
                image = image2;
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
        Image image = null;
        image = Image.createImage(b, 0, b.length);
        return image;
    }
    
    // Reads one named entry of a packed resource file; n counts the bytes read so far
    public static final byte[] readResourceEntry(final String obj, final String s) {
        int n = 0;
        int n2 = 0;
        byte[] b = null;
        String s2 = null;
        try {
            final InputStream resourceAsStream = obj.getClass().getResourceAsStream(obj);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final int byte1 = dataInputStream.readByte();
            ++n;
            for (int i = 0; i < byte1; ++i) {
                final byte[] b2 = new byte[n2 = dataInputStream.readByte()];
                ++n;
                dataInputStream.readFully(b2);
                n += n2;
                s2 = new String(b2);
                if (!s2.equals(s)) {
                    dataInputStream.skipBytes(4);
                    n += 4;
                }
                else {
                    // The entry offset counts from the start of the file and n counts the bytes
                    // consumed, so skip(n3 - n) lands on the data. An offset of 40 after 25 bytes
                    // skips 15.
                    final int n3 = dataInputStream.readShort() & 0xFFFF;
                    final int n4 = dataInputStream.readShort() & 0xFFFF;
                    n += 4;
                    dataInputStream.skipBytes(n3 - n);
                    b = new byte[n4];
                    dataInputStream.readFully(b, 0, n4);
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
        final int n2 = (n >= 0) ? 1 : -1;
        final int abs = Math.abs(n % 360);
        if (abs <= 90) {
            return GraphicsUtil.sinTable[abs] * n2;
        }
        if (abs <= 180) {
            return GraphicsUtil.sinTable[180 - abs] * n2;
        }
        if (abs <= 270) {
            return -GraphicsUtil.sinTable[abs - 180] * n2;
        }
        return -GraphicsUtil.sinTable[360 - abs] * n2;
    }
    
    /**
     * Rectangles are x, y, width, height. Doubling the corners compares centre distances with
     * summed sizes without halving. Touching edges do not count: (0,0,10,10) and (10,0,10,10) give
     * 20 < 20, which is false.
     */
    public static final boolean rectsOverlap(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return Math.abs((n << 1) + n3 - ((n5 << 1) + n7)) < n3 + n7 && Math.abs((n2 << 1) + n4 - ((n6 << 1) + n8)) < n4 + n8;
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
