/*
 * Shows a timed splash. The constructor holds input and drawing off while it loads two images.
 * render centres the first on a filled screen while fewer than 10 updates have passed and the
 * second after that, and update hands over to scene 2 once 30 updates have passed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScene implements Scene {
    private Image introImage;
    private Image logoImage;
    private int frameCounter;

    public SplashScene() {
        this.frameCounter = 0;
        GameCanvas.inputEnabled = false;
        GameCanvas.updateEnabled = false;
        GameCanvas.renderEnabled = false;
        GameCanvas.frameCount = 0;
        this.loadImages();
        GameCanvas.inputEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.renderEnabled = true;
    }

    private void loadImages() {
        this.introImage = GraphicsUtil.loadImage("/0.png");
        this.logoImage = GraphicsUtil.loadImage("/logo.png");
    }

    @Override
    public final void update() {
        // The counter stops at 30, so changeScene(2) is called on every update from then until the
        // scene is replaced.
        if (this.frameCounter == 30) {
            GameCanvas.changeScene(2);
            return;
        }
        ++this.frameCounter;
    }

    @Override
    public final void render(final Graphics graphics) {
        GameCanvas.fillScreen(16777215);
        if (this.frameCounter < 10) {
            graphics.drawImage(this.introImage, GameCanvas.screenWidth - this.introImage.getWidth() >> 1, GameCanvas.screenHeight - this.introImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
        else {
            graphics.drawImage(this.logoImage, GameCanvas.screenWidth - this.logoImage.getWidth() >> 1, GameCanvas.screenHeight - this.logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    @Override
    public final void setState(final int n) {
    }

    @Override
    public final void release() {
        this.introImage = null;
        this.logoImage = null;
    }
}
