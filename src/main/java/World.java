import javax.microedition.lcdui.Graphics;

/**
 * The play screen's world: cameras looking at tile maps, and the actors on them. The reading of
 * GameScreen's calls (boxes and their kinds are Sprite's; tile flags are TileMap's):
 * - moveActor steps one pixel at a time, across and then down. The actor's boxes of kind 3 stop
 *   at solid tiles; moving down, they also stop on top of tiles with flag 2 and of box 2 of the
 *   other active, visible actors (platforms, switches). It answers true when a step was stopped.
 * - checkContact(a, boxA, b, boxB, kind): a is active and visible, both boxes are on, b's box has
 *   that kind (-1: any), and b's box, one pixel lower, overlaps a's: touching or standing on it.
 * - checkGround(actor, box, tileFlag, surfaceBox, map, kind): the box, one pixel lower, meets a
 *   tile with a flag from 1 to tileFlag, or it is in contact with box surfaceBox of an actor.
 * - isBlocked(actor, box, map, tileFlag): the box overlaps a tile with a flag from 1 to tileFlag.
 * - Cameras are kept inside the map. wrapEnabled is kept as set; these maps never wrap.
 */
public final class World {
    public boolean wrapEnabled;
    public Camera[] cameras;
    public TileMap[] tileMaps;
    public Sprite[] actors;
    public int tick;

    public final void init() {
        this.tick = 0;
    }

    public final void step() {
        ++this.tick;
    }

    /**
     * Puts the camera's top-left corner at (x, y), kept inside the map.
     */
    public final void centerOn(final int camera, final int map, final int x, final int y) {
        final Camera c = this.cameras[camera];
        c.x = Math.max(0, Math.min(x, this.tileMaps[map].width() - c.width));
        c.y = Math.max(0, Math.min(y, this.tileMaps[map].height() - c.height));
    }

    public final void moveCamera(final int camera, final int map, final int dx, final int dy) {
        this.centerOn(camera, map, this.cameras[camera].x + dx, this.cameras[camera].y + dy);
    }

    public final boolean moveActor(final int actor, final int map, final int dx, final int dy) {
        final Sprite s = this.actors[actor];
        boolean stopped = false;
        for (int i = Math.abs(dx), step = (dx < 0) ? -1 : 1; i > 0; --i) {
            if (this.stops(s, this.tileMaps[map], step, 0)) {
                stopped = true;
                break;
            }
            s.posX += step;
        }
        for (int i = Math.abs(dy), step = (dy < 0) ? -1 : 1; i > 0; --i) {
            if (this.stops(s, this.tileMaps[map], 0, step)) {
                stopped = true;
                break;
            }
            s.posY += step;
        }
        return stopped;
    }

    /**
     * Whether one step by (dx, dy) takes a box of kind 3 into something that stops it.
     */
    private boolean stops(final Sprite s, final TileMap map, final int dx, final int dy) {
        for (int i = 0; i < s.flags.length; ++i) {
            if (s.flags[i] != 3 || !s.boxOn(i)) {
                continue;
            }
            final int x = s.posX + s.boxX[i] + dx;
            final int y = s.posY + s.boxY[i] + dy;
            final int bottom = y + s.boxH[i] - 1;
            if (map.hasFlag(x, y, s.boxW[i], s.boxH[i], 1)) {
                return true;
            }
            if (dy <= 0) {
                continue;
            }
            if (bottom % map.tileHeight() == 0 && map.hasFlag(x, bottom, s.boxW[i], 1, 2)) {
                return true;
            }
            for (int j = 0; j < this.actors.length; ++j) {
                final Sprite o = this.actors[j];
                if (o != s && o.active && o.visible && o.boxOn(2) && bottom == o.posY + o.boxY[2] && x < o.posX + o.boxX[2] + o.boxW[2] && o.posX + o.boxX[2] < x + s.boxW[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean checkContact(final int a, final int boxA, final int b, final int boxB, final int kind) {
        return this.contact(this.actors[a], boxA, this.actors[b], boxB, kind);
    }

    private boolean contact(final Sprite a, final int boxA, final Sprite b, final int boxB, final int kind) {
        return a != b && a.active && a.visible && a.boxOn(boxA) && b.boxOn(boxB) && (kind == -1 || b.flags[boxB] == kind) && GraphicsUtil.rectsOverlap(a.posX + a.boxX[boxA], a.posY + a.boxY[boxA], a.boxW[boxA], a.boxH[boxA], b.posX + b.boxX[boxB], b.posY + b.boxY[boxB] + 1, b.boxW[boxB], b.boxH[boxB]);
    }

    public final boolean checkGround(final int actor, final int box, final int tileFlag, final int surfaceBox, final int map, final int kind) {
        final Sprite s = this.actors[actor];
        if (this.isBlockedAt(s, box, map, tileFlag, 1)) {
            return true;
        }
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.contact(this.actors[i], surfaceBox, s, box, kind)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isBlocked(final int actor, final int box, final int map, final int tileFlag) {
        return this.isBlockedAt(this.actors[actor], box, map, tileFlag, 0);
    }

    private boolean isBlockedAt(final Sprite s, final int box, final int map, final int tileFlag, final int dy) {
        for (int flag = 1; flag <= tileFlag && s.boxOn(box); ++flag) {
            if (this.tileMaps[map].hasFlag(s.posX + s.boxX[box], s.posY + s.boxY[box] + dy, s.boxW[box], s.boxH[box], flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the camera's view when it asks for it, then draws each map as the camera sees it.
     */
    public final void renderMap(final Graphics graphics, final int camera) {
        final Camera c = this.cameras[camera];
        graphics.setClip(c.viewX, c.viewY, c.width, c.height);
        if (c.clear) {
            graphics.setColor(c.colour);
            graphics.fillRect(c.viewX, c.viewY, c.width, c.height);
        }
        for (int i = 0; i < this.tileMaps.length; ++i) {
            this.tileMaps[i].draw(graphics, c);
        }
        GameCanvas.setClip();
    }

    /**
     * Draws the active, visible sprites at their place in the camera's view.
     */
    public final void renderSprites(final Graphics graphics, final int camera, final Sprite[] sprites) {
        final Camera c = this.cameras[camera];
        graphics.setClip(c.viewX, c.viewY, c.width, c.height);
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i].active && sprites[i].visible) {
                sprites[i].draw(graphics, c.viewX - c.x, c.viewY - c.y);
            }
        }
        GameCanvas.setClip();
    }
}
