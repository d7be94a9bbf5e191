import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScene implements Scene {
    /**
     * Six labels indexed by selectedItem; the activation switch in update ties index 0 to 5 to its
     * actions, so reordering this array changes what each entry does.
     */
    public static final String[] menuItems = { "\u65b0\u7684\u65c5\u7a0b", "\u7ee7\u7eed\u5192\u9669", "\u5192\u9669\u8bbe\u7f6e", "\u5192\u9669\u5e2e\u52a9", "\u5173    \u4e8e", "\u7ed3\u675f\u65c5\u7a0b" };
    private Image background;
    /**
     * True while the transition runs; update then reads no input and render stops after the
     * background.
     */
    private boolean introPlaying;
    private AnimatedSprite titleSprite;
    private int state;
    /**
     * Strips shown on each side of the screen centre, 0 to 4; at 4 the whole background is drawn
     * at bgX, bgY.
     */
    private int introStep;
    private int selectedItem;
    private ScrollList menuBox;
    private AnimatedSprite bg00Sprite;
    private AnimatedSprite bg01Sprite;
    private int titleX;
    private int bgX;
    private int bgY;
    /**
     * One eighth of the background width, so four strips per side cover the image at step 4.
     */
    private int stripWidth;
    private int stripHeight;
    private String copyrightText;
    public static String storyText;
    public static boolean soundOn;
    private int textY;
    /**
     * Direction of introStep: true opens towards 4, false closes towards 1.
     */
    private boolean scrollForward;

    public MenuScene() {
        this.background = null;
        this.introPlaying = true;
        this.titleSprite = null;
        this.bg00Sprite = null;
        this.bg01Sprite = null;
        this.menuBox = null;
        this.titleX = 0;
        this.state = 0;
        this.bgX = 0;
        this.bgY = 0;
        this.stripWidth = 0;
        this.stripHeight = 0;
        this.introStep = 0;
        this.textY = 0;
        this.scrollForward = true;
        this.copyrightText = "\u300a\u897f\u57df\u60ca\u60c5\u300b|\u7248\u672c\u53f7\uff1a1.0.0|\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4|\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c|\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000|\u90ae\u7bb1\uff1aservice@studio.example";
        this.selectedItem = 0;
        // The flags stay off while initialize loads, so the canvas neither reads input nor draws a
        // half-built scene.
        GameCanvas.inputEnabled = false;
        GameCanvas.updateEnabled = false;
        GameCanvas.renderEnabled = false;
        GameCanvas.frameCount = 0;
        this.initialize();
        GameCanvas.inputEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.renderEnabled = true;
    }

    public final void update() {
        // The background opens and closes in strips before a state is shown
        if (this.introPlaying) {
            // From the constructor introStep runs 0, 1, 2, 3, 4 and the next call ends the intro.
            // After setState it runs 4, 3, 2, 1, turns forward at 1, then 2, 3, 4, so the
            // background closes and reopens before the new state gets input.
            if (this.introStep == 4 && this.scrollForward) {
                this.introPlaying = false;
                return;
            }
            if (this.scrollForward) {
                ++this.introStep;
            }
            else {
                --this.introStep;
            }
            if (this.introStep == 1) {
                this.scrollForward = true;
            }
        }
        else {
            switch (this.state) {
                case 0: {
                    // Moves the selection down with wrap, so from item 5 it goes to 0; the check
                    // below steps back the same way, from 0 to 5.
                    if (GameCanvas.wasPressed(32832)) {
                        ++this.selectedItem;
                        if (this.selectedItem >= MenuScene.menuItems.length) {
                            this.selectedItem = 0;
                        }
                    }
                    if (GameCanvas.wasPressed(16400)) {
                        --this.selectedItem;
                        if (this.selectedItem < 0) {
                            this.selectedItem = MenuScene.menuItems.length - 1;
                        }
                    }
                    if (GameCanvas.wasPressed(327712)) {
                        switch (this.selectedItem) {
                            // A new journey resets GameScreen.mapIndex to 0; item 1 keeps the map
                            // index that initialize read from GameCanvas byte 2.
                            case 0: {
                                GameScreen.mapIndex = 0;
                                GameCanvas.playMusic(0);
                                GameCanvas.changeScene(6);
                                return;
                            }
                            case 1: {
                                GameCanvas.playMusic(0);
                                GameCanvas.changeScene(6);
                                return;
                            }
                            case 2: {
                                this.setState(3);
                                return;
                            }
                            case 3: {
                                this.setState(4);
                                // setState runs first, so scrollPos is already 0 when the new text
                                // goes in.
                                this.menuBox.setText(MenuScene.storyText);
                                return;
                            }
                            case 4: {
                                this.setState(5);
                                this.menuBox.setText(this.copyrightText);
                                return;
                            }
                            case 5: {
                                GameMIDlet.exiting = true;
                                return;
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    // Toggles soundOn and records it in GameCanvas byte 0, 1 when off and 0 when
                    // on, then calls saveData each time.
                    if (GameCanvas.wasPressed(49152)) {
                        if (MenuScene.soundOn) {
                            MenuScene.soundOn = false;
                            GameCanvas.playMusic(0);
                            GameCanvas.setByte(0, 1);
                            GameCanvas.saveData();
                            break;
                        }
                        MenuScene.soundOn = true;
                        GameCanvas.playMusic(-1);
                        GameCanvas.setByte(0, 0);
                        GameCanvas.saveData();
                        break;
                    }
                    break;
                }
                case 4:
                case 5: {
                    this.menuBox.update();
                    break;
                }
            }
            // Any state but 0 returns to the list this way, and because it goes through setState
            // the return replays the close-and-open transition.
            if (GameCanvas.wasPressed(131072) && this.state != 0) {
                this.setState(0);
            }
        }
    }

    public final void render(final Graphics graphics) {
        GameCanvas.fillScreen(6162);
        if (this.introStep == 4) {
            graphics.drawImage(this.background, this.bgX, this.bgY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // Each half grows outward from the screen centre: with a 160 px background stripWidth
            // is 20, so at step 2 the left piece shows source columns 0 to 39 at centre minus 40
            // and the right piece shows columns 120 to 159 from the centre. At step 0 both widths
            // are 0 and no background appears.
            GraphicsUtil.drawImageClip(graphics, this.background, 0, 0, this.stripWidth * this.introStep, this.stripHeight, (GameCanvas.screenWidth >> 1) - this.stripWidth * this.introStep, this.bgY);
            GraphicsUtil.drawImageClip(graphics, this.background, this.background.getWidth() - this.stripWidth * this.introStep, 0, this.stripWidth * this.introStep, this.stripHeight, GameCanvas.screenWidth >> 1, this.bgY);
        }
        if (this.introPlaying) {
            return;
        }
        switch (this.state) {
            case 0: {
                this.titleSprite.draw(graphics, 0, this.titleX, 23 + this.bgY);
                this.bg00Sprite.draw(graphics, 0, 18, 97 + this.bgY);
                this.bg01Sprite.draw(graphics, 0, 101, 84 + this.bgY);
                break;
            }
            case 3: {
                if (MenuScene.soundOn) {
                    // Mask 87056 is 16 | (170 << 9): the text once at its place and the outline at
                    // the four neighbours above, below, left and right. stringWidth and fontHeight
                    // here use the font left by the last full render, which ends by selecting
                    // index 2.
                    GraphicsUtil.drawOutlinedString(graphics, "\u58f0 \u97f3 \u5f00 \u542f", GameCanvas.screenWidth - GraphicsUtil.stringWidth("\u58f0 \u97f3 \u5f00 \u542f") >> 1, GameCanvas.screenHeight - GraphicsUtil.fontHeight >> 1, 5190152, 9141866, 87056);
                }
                else {
                    GraphicsUtil.drawOutlinedString(graphics, "\u58f0 \u97f3 \u5173 \u95ed", GameCanvas.screenWidth - GraphicsUtil.stringWidth("\u58f0 \u97f3 \u5173 \u95ed") >> 1, GameCanvas.screenHeight - GraphicsUtil.fontHeight >> 1, 5190152, 9141866, 87056);
                }
                graphics.setColor(5190152);
                // Both arrows are placed from the width of the off label whichever label is shown;
                // frameCount % 3 pushes them 0 to 2 px outward, and the left tip lies 7 px, the
                // right tip 6 px, beyond its base.
                graphics.fillTriangle((GameCanvas.screenWidth - GraphicsUtil.stringWidth("\u58f0 \u97f3 \u5173 \u95ed") >> 1) - 12 - GameCanvas.frameCount % 3, (GameCanvas.screenHeight - GraphicsUtil.fontHeight >> 1) + 4, (GameCanvas.screenWidth - GraphicsUtil.stringWidth("\u58f0 \u97f3 \u5173 \u95ed") >> 1) - 12 - GameCanvas.frameCount % 3, (GameCanvas.screenHeight - GraphicsUtil.fontHeight >> 1) + 14, (GameCanvas.screenWidth - GraphicsUtil.stringWidth("\u58f0 \u97f3 \u5173 \u95ed") >> 1) - 19 - GameCanvas.frameCount % 3, (GameCanvas.screenHeight - GraphicsUtil.fontHeight >> 1) + 9);
                graphics.fillTriangle((GameCanvas.screenWidth + GraphicsUtil.stringWidth("\u58f0 \u97f3 \u5173 \u95ed") >> 1) + 12 + GameCanvas.frameCount % 3, (GameCanvas.screenHeight - GraphicsUtil.fontHeight >> 1) + 4, (GameCanvas.screenWidth + GraphicsUtil.stringWidth("\u58f0 \u97f3 \u5173 \u95ed") >> 1) + 12 + GameCanvas.frameCount % 3, (GameCanvas.screenHeight - GraphicsUtil.fontHeight >> 1) + 14, (GameCanvas.screenWidth + GraphicsUtil.stringWidth("\u58f0 \u97f3 \u5173 \u95ed") >> 1) + 18 + GameCanvas.frameCount % 3, (GameCanvas.screenHeight - GraphicsUtil.fontHeight >> 1) + 9);
                break;
            }
            case 4:
            case 5: {
                // Index 0 is the smallest font, since GraphicsUtil orders fontSizes by measured
                // height; index 2 is set again further down.
                GraphicsUtil.setFontSize(0);
                this.menuBox.draw(graphics);
                graphics.setColor(5190152);
                // The up arrow shows when lines are scrolled off the top; the down arrow when
                // scrollPos plus visibleLines is below lines.length, e.g. 3 + 5 < 10 leaves lines
                // below.
                if (this.menuBox.scrollPos > 0) {
                    graphics.fillTriangle(153, this.bgY + 38, 150, this.bgY + 42, 156, this.bgY + 42);
                }
                if (this.menuBox.scrollPos + this.menuBox.visibleLines < this.menuBox.lines.length) {
                    graphics.fillTriangle(153, this.bgY + 134, 150, this.bgY + 130, 156, this.bgY + 130);
                    break;
                }
                break;
            }
        }
        // The largest font for the heading; it also stays set into the next frame.
        GraphicsUtil.setFontSize(2);
        if (this.state == 0) {
            // In the list the selected label sits 74 px below the background top, with arrows
            // sized from item 0's width for every item; in other states it moves up as a heading
            // and a small triangle at the bottom right bobs 1 px with frameCount % 2.
            this.textY = this.bgY + 74;
            graphics.setColor(5190152);
            graphics.fillTriangle((GameCanvas.screenWidth - GraphicsUtil.stringWidth(MenuScene.menuItems[0]) >> 1) - 12 - GameCanvas.frameCount % 3, this.textY + 4, (GameCanvas.screenWidth - GraphicsUtil.stringWidth(MenuScene.menuItems[0]) >> 1) - 12 - GameCanvas.frameCount % 3, this.textY + 14, (GameCanvas.screenWidth - GraphicsUtil.stringWidth(MenuScene.menuItems[0]) >> 1) - 17 - GameCanvas.frameCount % 3, this.textY + 9);
            graphics.fillTriangle((GameCanvas.screenWidth + GraphicsUtil.stringWidth(MenuScene.menuItems[0]) >> 1) + 12 + GameCanvas.frameCount % 3, this.textY + 4, (GameCanvas.screenWidth + GraphicsUtil.stringWidth(MenuScene.menuItems[0]) >> 1) + 12 + GameCanvas.frameCount % 3, this.textY + 14, (GameCanvas.screenWidth + GraphicsUtil.stringWidth(MenuScene.menuItems[0]) >> 1) + 17 + GameCanvas.frameCount % 3, this.textY + 9);
        }
        else {
            graphics.setColor(16777215);
            graphics.fillTriangle(GameCanvas.screenWidth - 17, GameCanvas.screenHeight - 10 + GameCanvas.frameCount % 2, GameCanvas.screenWidth - 9, GameCanvas.screenHeight - 10 + GameCanvas.frameCount % 2, GameCanvas.screenWidth - 13, GameCanvas.screenHeight - 6 + GameCanvas.frameCount % 2);
            this.textY = this.bgY + 10;
        }
        // Mask 131088 is 16 | (256 << 9): the text once and one outline copy shifted 1 px right
        // and 1 px down.
        GraphicsUtil.drawOutlinedString(graphics, MenuScene.menuItems[this.selectedItem], GameCanvas.screenWidth - GraphicsUtil.stringWidth(MenuScene.menuItems[this.selectedItem]) >> 1, this.textY, 5190152, 9141866, 131088);
    }

    /**
     * Setting scrollForward false closes from the current introStep, which is 4 once an intro has
     * finished. scrollPos goes to 0 so the text box starts at its first line. menuBox must already
     * exist, so this holds only after initialize and before release.
     */
    public final void setState(final int state) {
        this.state = state;
        this.introPlaying = true;
        this.scrollForward = false;
        this.menuBox.scrollPos = 0;
    }

    private void initialize() {
        GameMIDlet.frameInterval = 150;
        this.background = GraphicsUtil.loadImage("/menubg.png");
        // Centres the background: a 176 px wide screen and 160 px image give bgX = (176 - 160) >>
        // 1 = 8.
        this.bgX = GameCanvas.screenWidth - this.background.getWidth() >> 1;
        this.bgY = GameCanvas.screenHeight - this.background.getHeight() >> 1;
        this.stripWidth = this.background.getWidth() >> 3;
        this.stripHeight = this.background.getHeight();
        (this.titleSprite = new AnimatedSprite(GraphicsUtil.loadImage("/tatle.png"), 1)).build();
        this.titleX = GameCanvas.screenWidth - this.titleSprite.frameWidth(0) >> 1;
        (this.bg00Sprite = new AnimatedSprite(GraphicsUtil.loadImage("/bg00.png"), 1)).build();
        (this.bg01Sprite = new AnimatedSprite(GraphicsUtil.loadImage("/bg01.png"), 1)).build();
        this.menuBox = new ScrollList(23, this.bgY + 40, 150, 120, 0, -1, 2105376, 0, false);
        GameCanvas.playMusic(-1);
        // A saved map selects "continue" by default
        if ((GameScreen.mapIndex = GameCanvas.getByte(2)) != 0) {
            this.selectedItem = 1;
        }
    }

    /**
     * Sets introStep to 1 rather than 0 and menuBox to null, so setState must not be called on
     * this instance afterwards.
     */
    public final void release() {
        GameCanvas.playMusic(0);
        this.background = null;
        this.introPlaying = true;
        this.titleSprite = null;
        this.state = 0;
        this.introStep = 1;
        this.selectedItem = 0;
        this.menuBox = null;
        this.bg00Sprite = null;
        this.bg01Sprite = null;
    }

    static {
        MenuScene.storyText = "[\u6545\u4e8b\u80cc\u666f]|\u4ece\u524d\u6709\u4e00\u4e2a\u56fd\u738b\uff0c\u4ed6\u6709\u4e00\u4e2a\u7f8e\u4e3d\u7684\u5973\u513f\uff0c\u90bb\u56fd\u6709\u5f88\u591a\u738b\u5b50\u90fd\u60f3\u53d6\u5979\u4e3a\u59bb\uff0c\u4e8e\u662f\u56fd\u738b\u5c31\u53d1\u4e86\u4e00\u4e2a\u5e03\u544a\uff0c\u8ba9\u6240\u6709\u60f3\u5a36\u516c\u4e3b\u7684\u4eba\u56db\u5904\u53bb\u65c5\u884c\uff0c\u534a\u5e74\u4e4b\u540e\u8981\u5e26\u56de\u5b9d\u7269\u6765\u6c42\u5a5a\uff0c\u8c01\u5e26\u56de\u7684\u5b9d\u7269\u6700\u73cd\u8d35\uff0c\u516c\u4e3b\u5c31\u5ac1\u7ed9\u8c01\uff0c\u52c7\u6562\u7684\u9a91\u58eb\u4eec\u8e0f\u4e0a\u4e86\u672a\u535c\u7684\u5f81\u7a0b\u3002|[\u6e38\u620f\u89c4\u5219]|\u6253\u5f00\u6240\u6709\u85cf\u6709\u5b9d\u7269\u7684\u7bb1\u5b50\uff0c\u624d\u80fd\u6253\u5f00\u901a\u5f80\u4e0b\u4e00\u4e2a\u5730\u65b9\u7684\u95e8\u3002\u5229\u7528\u5b9d\u77f3\u3001\u98de\u5200\u7b49\u7a7f\u8d8a\u952f\u9f7f\u602a\u3001\u9b3c\u706b\u7b49\u9b54\u9b3c\u7684\u963b\u788d\uff0c\u624d\u80fd\u987a\u5229\u8fc7\u5173|[\u6e38\u620f\u64cd\u4f5c]|\u5de6\u8f6f\u4ef6\uff1a\u786e\u5b9a|\u53f3\u8f6f\u4ef6\uff1a\u8fd4\u56de|\u6570\u5b57\u952e1\uff1a\u5411\u53f3\u8df3|\u4e0a\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e2\uff1a\u5411\u4e0a\u8df3|\u6570\u5b57\u952e3\uff1a\u5411\u5de6\u8df3|\u5de6\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e4\uff1a\u5411\u5de6\u8d70|\u4e2d\u95f4\u952e\u3001\u6570\u5b57\u952e5\uff1a\u653b\u51fb|\u53f3\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e6\uff1a\u5411\u53f3\u8d70|\u4e0b\u65b9\u5411\u952e\u3001\u6570\u5b57\u952e8\uff1a\u67e5\u770b\u4e0b\u65b9|\u6570\u5b57\u952e0\uff1a\u67e5\u770b\u5730\u56fe";
        // soundOn starts false at class load; nothing in this class reads byte 0 back into it.
        MenuScene.soundOn = false;
    }
}
