import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of the play screen: frames cut from an AnimatedSprite, actions made of those frames,
 * collision boxes, and the counters the game keeps in it. The reading of GameScreen's calls:
 * - Frame i draws sheet frame frameSheet[i] at its offset from the position, mirrored when its
 *   flip differs from facing. frameWidth and frameHeight are the size of frame 0.
 * - An action lists frame numbers; an empty list, as all of GameScreen's are, stands for an even
 *   share of the frames: action a of m holds frames a * n / m up to (a + 1) * n / m - 1.
 *   animate() steps one frame and wraps; atEnd() steps one frame, stays on the last and answers
 *   whether it is there.
 * - Boxes are in sprite coordinates and flags[i] is box i's kind; a box is off when its kind is 0
 *   or it is empty. setAnchor keeps box 1 for the anchor point (kind 0), and defineBox adds
 *   boxes after it, from box 1 when there is no anchor.
 */
public final class Sprite {
    private final AnimatedSprite sheet;
    private final int[] frameOffsetX;
    private final int[] frameOffsetY;
    private final int[] frameSheet;
    private final int[] frameFlip;
    private int framesDefined;
    private Vector actions;
    private int action;
    private int nextBox;
    int[] boxX;
    int[] boxY;
    int[] boxW;
    int[] boxH;
    public int[] flags;
    public int frameIndex;
    public int type;
    public int posX;
    public int posY;
    public int frameWidth;
    public int frameHeight;
    public int velocityX;
    public int velocityY;
    public int fixedX;
    public int fixedY;
    public int signX;
    public int signY;
    public int facing;
    public int[] states;
    public int[] timers;
    public int[] target;
    public int[] counters;
    public boolean active;
    public boolean visible;
    public boolean collidable;
    public boolean updatable;
    public boolean tracking;

    public Sprite(final AnimatedSprite sheet, final int type, final int frameCount, final int boxCount) {
        this.sheet = sheet;
        this.type = type;
        this.frameOffsetX = new int[frameCount];
        this.frameOffsetY = new int[frameCount];
        this.frameSheet = new int[frameCount];
        this.frameFlip = new int[frameCount];
        this.actions = new Vector();
        this.nextBox = 1;
        this.boxX = new int[boxCount];
        this.boxY = new int[boxCount];
        this.boxW = new int[boxCount];
        this.boxH = new int[boxCount];
        this.flags = new int[boxCount];
        this.counters = new int[4];
        this.active = true;
        this.visible = true;
        this.collidable = true;
        this.updatable = true;
    }

    /**
     * A sprite of its own that shares the frames and actions and starts from this one's state.
     */
    public final Sprite copy() {
        final Sprite s = new Sprite(this.sheet, this.type, this.frameSheet.length, this.flags.length);
        System.arraycopy(this.frameOffsetX, 0, s.frameOffsetX, 0, this.framesDefined);
        System.arraycopy(this.frameOffsetY, 0, s.frameOffsetY, 0, this.framesDefined);
        System.arraycopy(this.frameSheet, 0, s.frameSheet, 0, this.framesDefined);
        System.arraycopy(this.frameFlip, 0, s.frameFlip, 0, this.framesDefined);
        s.framesDefined = this.framesDefined;
        s.actions = this.actions;
        s.action = this.action;
        s.frameIndex = this.frameIndex;
        s.nextBox = this.nextBox;
        s.boxX = copyOf(this.boxX);
        s.boxY = copyOf(this.boxY);
        s.boxW = copyOf(this.boxW);
        s.boxH = copyOf(this.boxH);
        s.flags = copyOf(this.flags);
        s.states = copyOf(this.states);
        s.timers = copyOf(this.timers);
        s.target = copyOf(this.target);
        s.counters = copyOf(this.counters);
        s.setPosition(this.posX, this.posY);
        s.frameWidth = this.frameWidth;
        s.frameHeight = this.frameHeight;
        s.facing = this.facing;
        s.active = this.active;
        s.visible = this.visible;
        s.collidable = this.collidable;
        s.updatable = this.updatable;
        s.tracking = this.tracking;
        return s;
    }

    private static int[] copyOf(final int[] values) {
        if (values == null) {
            return null;
        }
        final int[] copy = new int[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }

    public final void defineFrame(final int offsetX, final int offsetY, final int sheetFrame, final int flip) {
        if (this.framesDefined == 0) {
            this.frameWidth = this.sheet.frameWidth(sheetFrame);
            this.frameHeight = this.sheet.frameHeight(sheetFrame);
        }
        this.frameOffsetX[this.framesDefined] = offsetX;
        this.frameOffsetY[this.framesDefined] = offsetY;
        this.frameSheet[this.framesDefined] = sheetFrame;
        this.frameFlip[this.framesDefined] = flip;
        ++this.framesDefined;
    }

    public final void setFrameData(final int action, final byte[] sequence) {
        if (this.actions.size() <= action) {
            this.actions.setSize(action + 1);
        }
        this.actions.setElementAt(sequence, action);
    }

    public final void addFrameData(final byte[] sequence) {
        this.actions.addElement(sequence);
    }

    private byte[] sequence() {
        final Object sequence = (this.action < this.actions.size()) ? this.actions.elementAt(this.action) : null;
        return (sequence == null) ? new byte[0] : (byte[]) sequence;
    }

    private int shareStart(final int action) {
        return action * this.framesDefined / Math.max(1, this.actions.size());
    }

    private int actionLength() {
        final int length = this.sequence().length;
        return (length > 0) ? length : this.shareStart(this.action + 1) - this.shareStart(this.action);
    }

    private int currentFrame() {
        final byte[] sequence = this.sequence();
        return (sequence.length > 0) ? sequence[this.frameIndex] : this.shareStart(this.action) + this.frameIndex;
    }

    public final void setAnim(final int action, final int frame) {
        this.action = action;
        this.frameIndex = frame;
    }

    /**
     * A new action starts at its first frame; the running one goes on.
     */
    public final void setAction(final int action) {
        if (action != this.action) {
            this.setAnim(action, 0);
        }
    }

    public final void animate() {
        this.frameIndex = (this.frameIndex + 1) % this.actionLength();
    }

    public final boolean atEnd() {
        if (this.frameIndex < this.actionLength() - 1) {
            ++this.frameIndex;
        }
        return this.frameIndex >= this.actionLength() - 1;
    }

    /**
     * Turn 1 faces the other way; turn 0 keeps the facing.
     */
    public final void turn(final int turn) {
        this.facing ^= turn;
    }

    public final void setPosition(final int x, final int y) {
        this.posX = x;
        this.posY = y;
    }

    public final void moveBy(final int dx, final int dy) {
        this.posX += dx;
        this.posY += dy;
    }

    /**
     * The centre of frame 0 in the world.
     */
    public final int getX() {
        return this.posX + (this.frameWidth >> 1);
    }

    public final int getY() {
        return this.posY + (this.frameHeight >> 1);
    }

    public final void setBox(final int box, final int kind, final int x, final int y, final int width, final int height) {
        this.boxX[box] = x;
        this.boxY[box] = y;
        this.boxW[box] = width;
        this.boxH[box] = height;
        this.flags[box] = kind;
    }

    public final void defineBox(final int kind, final int x, final int y, final int width, final int height) {
        this.setBox(this.nextBox++, kind, x, y, width, height);
    }

    public final void setAnchor(final int x, final int y) {
        this.setBox(1, 0, x, y, 0, 0);
        this.nextBox = 2;
    }

    final boolean boxOn(final int box) {
        return this.flags[box] != 0 && this.boxW[box] > 0 && this.boxH[box] > 0;
    }

    /**
     * Both boxes are on and overlap in the world.
     */
    public static boolean collides(final Sprite a, final int boxA, final Sprite b, final int boxB) {
        return a.boxOn(boxA) && b.boxOn(boxB) && GraphicsUtil.rectsOverlap(a.posX + a.boxX[boxA], a.posY + a.boxY[boxA], a.boxW[boxA], a.boxH[boxA], b.posX + b.boxX[boxB], b.posY + b.boxY[boxB], b.boxW[boxB], b.boxH[boxB]);
    }

    /**
     * Draws the current frame with the world origin at (originX, originY) on the screen.
     */
    final void draw(final Graphics graphics, final int originX, final int originY) {
        final int frame = this.currentFrame();
        this.sheet.draw(graphics, this.frameSheet[frame], originX + this.posX + this.frameOffsetX[frame], originY + this.posY + this.frameOffsetY[frame], this.frameFlip[frame] ^ this.facing);
    }
}
