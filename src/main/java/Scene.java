/*
 * Common shape of a scene: per-frame update, render, setState and release.
 */
import javax.microedition.lcdui.Graphics;

public abstract interface Scene {
    void update();

    void render(final Graphics graphics);

    void setState(final int state);

    void release();
}
