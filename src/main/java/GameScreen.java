/*
 * Runs one playable level of a side-scrolling platform game as a Scene, and draws the scripted
 * conversations shown before it. The constructor calls initSettings, which loads the interface art
 * and picks a script for mapIndex, and then loadLevel, which parses the map pack into tiles,
 * actors, doors and a camera that it hands to a World. Each frame, update either steps a script
 * (sceneState 0) or runs play (sceneState 1): player input, camera follow, actor paths,
 * collisions, the thrown dagger and world.step. render draws the same state in layers, with
 * paintDialog always last. Several static fields (stageIndex, mapIndex, livesLeft, the pending
 * tutorial flags) outlive the instance, and some of them are saved through GameCanvas.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene {

    private int dialogState = 0;     // 信息发送状态（0=准备发送, 1=发送失败, 2=发送成功）
    private boolean dialogOpen = false;    // 对话框打开标志
    /**
     * Static, so it lasts across level instances; updateDialog raises it and saves it to int slot
     * 0. It picks the dialogText row and which case in checkLevelTrigger applies.
     */
    public static int stageIndex = 0;


    /**
     * Rows are indexed by stageIndex; paintDialog draws every entry of the row 20 px apart,
     * starting at y 60, each at the x that centres the row's first string.
     */
    private static final String[][] dialogText = {
            new String[]{"", "", "", ""},
            new String[]{"", "", "", ""},
            new String[]{"\u8fd8\u6709\u66f4\u591a\u5b9d\u7269\u7b49\u4f60", "\u62ff\uff0c\u60f3\u4e00\u76f4\u73a9\u5230\u6700",
                    "\u540e\u901a\u5173\u4e48\uff0c\u70b9\u51fb\u786e", ""},
    };

    /**
     * Set when an enemy touches the player. While it is set, updateActor blinks the player and
     * counts timers[0] up to 30, so hits are ignored for 30 frames.
     */
    private boolean actorHit = false;                   //玩家是否被击中


    // 子地图文件名
    public static String[] mapPaths = GraphicsUtil.readResourceIndex("/MapData.pak");

    // 子地图ID
    public static int mapIndex = 0;

    // 触发陷阱和开启门类型
    public final int[] typeGroupA = {1, 4},
            typeGroupB = {2, 5},
            typeGroupC = {3, 6};


    /**
     * Only used to scatter sparkles over the player's frame.
     */
    public Random random = new Random();

    /**
     * Receives this level's cameras, tile maps and actors at the end of loadLevel; movement,
     * contact tests and drawing all go through it.
     */
    public World world;             // 游戏世界管理器
    public Camera[] cameras;           // 摄像机
    public TileMap[] tileMaps;          // 瓦片地图
    private Sprite[] actors;            // 精灵
    /**
     * Fixed pool of 10 copies of one template; spawnSparkle reuses inactive entries instead of
     * allocating.
     */
    private Sprite[] sparkles = new Sprite[10];
    /**
     * One sprite per door tile found in the map, with at most mapPaths.length - 1 doors; each
     * door's type holds its own index.
     */
    private Sprite[] doors;             // 门
    /**
     * A single dagger slot, so the player can have only one throw in flight.
     */
    private Sprite[] thrownItems;       // 扔出的物品

    // 背景图片
    public Image background = null;

    public int playerIndex;             // 玩家精灵的索引值

    /**
     * Copied from GameCanvas when the object is created, and used to fit camera 0 inside the
     * screen area.
     */
    public final int screenX = GameCanvas.offsetX,
            screenY = GameCanvas.offsetY,
            screenWidth = GameCanvas.viewWidth,
            screenHeight = GameCanvas.viewHeight;

    /**
     * Velocities are in 1/256 px; this is also the gravity added each airborne frame.
     */
    public int speedUnit = 200;        // 主角移动速度单位长度
    public int stepSize = 5;          // 每帧移动的距离
    /**
     * 14 * 200 = 2800, so the first frame of a jump moves 2800 / 256 = 10 px up, and gravity
     * removes 200 each frame after that.
     */
    public int jumpSpeed = 14 * speedUnit; // 跳跃速度的大小
    /**
     * 30 * 200 = 6000, which limits a fall to 6000 / 256 = 23 px per frame.
     */
    public int terminalSpeed = 30 * speedUnit; // 垂直下落速度上限
    /**
     * When true, the player's grounded input is skipped and the camera is moved directly by held
     * keys.
     */
    public boolean cameraFree = false;  // 摄像机是否可控

    /**
     * remainingChests is counted up in initActors and down when a chest is collected; totalChests
     * copies it once after loading, for the HUD.
     */
    private int remainingChests,            // 剩余的宝箱数量
            totalChests,  // 宝箱总数
            menuCursor; // 菜单选项游标

    /**
     * Three frames of the hit flash drawn beside the player by drawEffect.
     */
    private Image[] effectFrames = new Image[3];
    /**
     * Set the first time the player stands at a door before every chest is found, so the hint
     * opens only once per visit.
     */
    private boolean hintShown;             // 门的提示是否已显示
    /**
     * Starts at -1; drawTextBox raises it by one each frame up to 8 while text is shown, and
     * lowers it to 0 afterwards, which grows and shrinks the box.
     */
    private int textLines = -1;                   // 每一条消息要显示的行数
    private final int textBoxWidth = GameCanvas.screenWidth - 6;
    /**
     * While true, update only feeds the log box and waits for a dismiss key, so the player cannot
     * move.
     */
    public boolean textActive = true;
    /**
     * Static one-shot flags: checkActorTalk clears each one the first time a matching actor is
     * near and saves a marker in an int slot.
     */
    public static boolean pendingWispTalk,
                          pendingGemTalk,
                          pendingBoxTalk,
                          pendingTrapTalk;

    // 攻击动画
    private boolean effectActive = false;
    /**
     * Index into effectFrames and effectOffsets; it runs 0..2 and is reset when it reaches 3.
     */
    private int effectFrame = 0;
    /**
     * Static, so a death carries across maps until release puts it back to 5.
     */
    public static int livesLeft = 5;       // 剩余的生命数
    /**
     * Per-frame x/y offsets of the hit flash from the player's position.
     */
    private final int[][] effectOffsets = {{6, 14}, {8, 12}, {10, 10}};

    // 游戏界面
    private AnimatedSprite healthBar = null,
            numberFont = null,
            box = null;

    /**
     * Points at the next speaker code in currentScript; it moves forward two entries per shown
     * passage.
     */
    private int scriptPos;              // 当前剧情脚本的位置
    /**
     * 0 uses narratorBox with the king portrait, 1 uses dialogBox with npcIcon, and 2 uses
     * dialogBox with priceIcon.
     */
    private int speakerType;             // 设置说话的NPC

    // 击中特效
    private boolean hitEffectActive = false;
    private AnimatedSprite hitEffect = null;
    /**
     * Screen-space coordinates, because setHitEffect removes the camera offset at the time of the
     * hit.
     */
    private int hitX, hitY;
    private int hitFrame;

    private Image menuBackground = null;                // 地图菜单背景图
    private AnimatedSprite priceIcon = null,            // 头像
            npcIcon = null,
            kingIcon = null;
    /**
     * Top-left corner that centres menuBackground on the screen; several boxes and triangles are
     * placed relative to menuY.
     */
    private int menuX, menuY;

    /**
     * Shown through the text box once the death fall ends; dismissing it leaves for scene 2.
     */
    private String[] restartText = {"\u5927\u4fa0\u8bf7\u4ece\u65b0\u6765\u8fc7"};

    // 剧情对话
    private String[] wispText = {"\u9b3c\u706b\uff0c\u4e00\u65e6\u63a5\u89e6\u5c31\u4f1a\u9020\u6210\u4f24\u5bb3\uff0c\u4e00\u5b9a\u8981\u5c0f\u5fc3\uff01"},
            trapText = {"\u952f\u9f7f\u602a\uff0c\u4efb\u4f55\u7269\u4f53\u8fdb\u5165\u5b83\u7684\u9886\u57df\u90fd\u4f1a\u88ab\u5b83\u6495\u6210\u788e\u7247\uff01"},
            gemText = {"\u9b54\u6cd5\u77f3\uff0c\u63a7\u5236\u9b54\u6cd5\u77f3\u53ef\u4ee5\u83b7\u5f97\u9a7e\u9a6d\u98de\u6bef\u7684\u80fd\u529b\uff01"},
            boxText = {"\u5b9d\u7bb1\uff0c\u91cc\u9762\u6709\u9b54\u9b3c\u4e5f\u6709\u5b9d\u7269\uff0c\u53ea\u6709\u627e\u5230\u6240\u6709\u7bb1\u5b50\uff0c\u624d\u80fd\u901a\u8fc7\u8003\u9a8c\uff01"},
            hintText = {"\u597d\u50cf\u8fd8\u6ca1\u6709\u627e\u5230\u6240\u6709\u7684\u7bb1\u5b50\uff0c\u518d\u56de\u53bb\u770b\u770b\uff01"},
            kingScript = {"0", "\u4ece\u524d\u6709\u4e00\u4e2a\u56fd\u738b\uff0c\u4ed6\u6709\u4e00\u4e2a\u7f8e\u4e3d\u7684\u5973\u513f\uff0c\u90bb\u56fd\u6709\u5f88\u591a\u738b\u5b50\u90fd\u60f3\u53d6\u5979\u4e3a\u59bb\uff0c\u4e8e\u662f\u56fd\u738b\u5c31\u53d1\u4e86\u4e00\u4e2a\u5e03\u544a\uff0c\u8ba9\u6240\u6709\u60f3\u5a36\u516c\u4e3b\u7684\u4eba\u56db\u5904\u53bb\u65c5\u884c\uff0c\u534a\u5e74\u4e4b\u540e\u8981\u5e26\u56de\u5b9d\u7269\u6765\u6c42\u5a5a\uff0c\u8c01\u5e26\u56de\u7684\u5b9d\u7269\u6700\u73cd\u8d35\uff0c\u516c\u4e3b\u5c31\u5ac1\u7ed9\u8c01\uff0c\u52c7\u6562\u7684\u9a91\u58eb\u4eec\u8e0f\u4e0a\u4e86\u672a\u535c\u7684\u5f81\u7a0b\u2026\u2026",
                    "0", "\u963f\u7279\u58eb\u738b\u5b50\u4e45\u95fb\u56fe\u8299\u4e1d\u516c\u4e3b\u8c8c\u7f8e\u5982\u4ed9\uff0c\u5f88\u60f3\u5a36\u5979\u4e3a\u59bb\uff0c\u4fbf\u5411\u56fd\u738b\u5410\u9732\u4e86\u5fc3\u8ff9\uff01",
                    "2", "\u7236\u738b\uff0c\u6211\u7231\u6155\u90bb\u56fd\u7684\u56fe\u8299\u4e1d\u516c\u4e3b\uff0c\u8bf7\u4f60\u5141\u8bb8\u6211\u4e3a\u5979\u53bb\u5bfb\u6c42\u73cd\u8d35\u7684\u5b9d\u7269\uff0c\u4ee5\u6c42\u5f97\u6211\u7684\u65b0\u5a18\uff1f\uff01",
                    "1", "\u5b89\u62c9\u4fdd\u4f51\uff0c\u4f60\u7684\u6bc5\u529b\u548c\u575a\u5f3a\u4e00\u5b9a\u4f1a\u4f7f\u4f60\u6210\u529f\u7684\uff0c\u53bb\u5427\u6211\u7684\u5b69\u5b50\uff01",
                    "0", "\u56fd\u738b\u7ed9\u738b\u5b50\u5907\u597d\u65e0\u4ee5\u6570\u7684\u91d1\u94f6\u73e0\u5b9d\u3001\u540d\u8d35\u8863\u6599\u3001\u8d27\u7269\u53ca\u65c5\u9014\u7684\u5fc5\u9700\u54c1\uff0c\u9001\u4ed6\u51fa\u53d1\u4e0a\u8def\uff01"},// 电影剧情
    explorerScript = {"1", "\u82f1\u4fca\u7684\u5c0f\u4f19\u5b50\uff0c\u4f60\u6765\u81ea\u4f55\u65b9\uff1f",
            "2", "\u6211\u4ece\u5370\u5ea6\u6765\u3002\u6211\u6709\u5e78\u6765\u5230\u8d35\u56fd\u3002",
            "1", "\u6211\u4eec\u5f88\u8363\u5e78\uff0c\u4f60\u80fd\u5149\u4e34\u655d\u56fd\u3002\u8bf7\u95ee\u4f60\u6709\u4ec0\u4e48\u9700\u8981\u6211\u5e2e\u52a9\u7684\u4e48\uff1f",
            "2", "\u6211\u662f\u4e3a\u56fe\u8299\u4e1d\u516c\u4e3b\u6765\u5bfb\u6c42\u4e16\u754c\u4e0a\u6700\u73cd\u8d35\u7684\u5b9d\u7269\u7684,\u8bf7\u95ee\u4f60\u6709\u4e48\uff1f",
            "1", "\u5475\u5475\uff0c\u6211\u8fd9\u6709\u4e00\u4e2a\u671b\u8fdc\u955c\uff0c\u5b83\u80fd\u591f\u7a7f\u900f\u4e00\u5207\uff0c\u770b\u5230\u4e16\u754c\u4e0a\u7684\u4efb\u4f55\u5730\u65b9\uff01",
            "2", "\u592a\u597d\u4e86,\u6211\u613f\u610f\u7528\u6211\u6240\u6709\u7684\u91d1\u5e01\u6765\u6362\u53d6\u60a8\u7684\u671b\u8fdc\u955c\uff01"},// 电影剧情
    herdScript = {"1", "\u52c7\u6562\u7684\u5e74\u8f7b\u4eba\uff0c\u65e2\u7136\u4f60\u80fd\u6765\u5230\u9b54\u754c\uff0c\u5c31\u8bc1\u660e\u4f60\u8fc7\u4eba\u7684\u80c6\u8bc6\u548c\u975e\u51e1\u7684\u8eab\u624b\uff01",
            "2", "\u6211\u662f\u6765\u4e3a\u6211\u672a\u6765\u7684\u65b0\u5a18\u6765\u53d6\u5f97\u73cd\u8d35\u7684\u9b54\u6bef\uff0c\u8bf7\u60a8\u6210\u5168\uff01\uff01",
            "1", "\u6211\u6b23\u8d4f\u4f60\u7684\u52c7\u6c14\uff0c\u62ff\u53bb\u5427\uff0c\u4ed6\u4f1a\u5e26\u4f60\u98de\u5230\u8d8a\u4e00\u5207\u9ad8\u5c71\u6cb3\u6d41\u3002"},// 电影剧情
    rescueScript = {"1", "\u5343\u767e\u5e74\u6765\u80fd\u5230\u8fbe\u8fd9\u91cc\u7684\u4eba\u5be5\u5be5\u65e0\u51e0\uff0c\u4f60\u8981\u6551\u4eba\uff1f",
            "2", "\u4e0d\uff0c\u6211\u4e3a\u4e86\u6551\u6211\u81ea\u5df1\u3002\u5982\u679c\u5931\u53bb\u516c\u4e3b\u6211\u5c06\u751f\u4e0d\u5982\u6b7b\uff0c\u80af\u8bf7\u4f60\u5c06\u4ed6\u9001\u7ed9\u6211\uff0c\u6211\u613f\u610f\u4ed8\u51fa\u6240\u6709\u7684\u4e00\u5207\uff01",
            "1", "\u6211\u8981\u4f60\u7684\u773c\u775b\u3002",
            "2", "\u597d\u7684\u2026\u2026\u4f60\u6765\u53d6\u2026\u2026",
            "1", "\u54c8\u54c8\u54c8\u54c8\u2026\u2026\u6211\u76f8\u4fe1\u4f60\u7684\u8bda\u610f\uff0c\u6211\u8fd9\u91cc\u6709\u6c14\u6b7b\u56de\u751f\u7684\u767d\u8461\u8404\uff0c\u4e16\u95f4\u73cd\u5947\u2026\u2026\u5b89\u62c9\u795d\u798f\u4f60\u5e78\u798f\u3002",
            "2", "\u8c22\u8c22\u60a8\uff01\u8bf7\u60a8\u6765\u53c2\u52a0\u6211\u548c\u516c\u4e3b\u7684\u5a5a\u793c\u3002"},// 电影剧情
    weddingScript = {"2", "\u7f8e\u4e3d\u7684\u516c\u4e3b,\u8fd9\u4e9b\u662f\u6211\u5386\u7ecf\u5343\u8f9b\u4e07\u82e6\u627e\u6765\u7684\u4e16\u95f4\u73cd\u5b9d\uff0c\u60a8\u8fd8\u6ee1\u610f\u4e48\uff1f",
            "0", "\u5929\u54ea\uff0c\u6211\u2026\u2026\u6211\u6ee1\u610f\u7684\u4e0d\u662f\u8fd9\u4e9b\u73cd\u5b9d\uff0c\u662f\u4f60\u8bda\u610f\u548c\u52c7\u6c14"};// 电影剧情

    /**
     * Cutscene scripts alternate a one-character speaker code ('0', '1' or '2') with the text for
     * that speaker. The one-element hint and tutorial arrays are shown whole in the log box.
     */
    public String[] currentScript = null;               // 故事脚本


    /**
     * 0 plays the cutscene script and 1 runs the level; setState is the only shown writer besides
     * release.
     */
    private int sceneState;
    private ScrollList dialogBox = null;
    private ScrollList narratorBox = null;
    /**
     * Multi-page box for in-play messages; drawTextBox fills it and update scrolls it.
     */
    private ScrollList logBox = null;
    /**
     * Holds MenuScene.storyText for the pause menu's story page.
     */
    private ScrollList menuBox = null;
    private AnimatedSprite submenu = null;

    /**
     * True while the pause menu is showing the story page instead of the four-item menu.
     */
    private boolean menuOpen = false;


    /**
     * Draws only while dialogOpen is set, after a full-screen fill, so it covers whatever render
     * drew earlier in the frame.
     */
    private void paintDialog(Graphics g) {
        int xx;
        if (dialogOpen) {
            GameCanvas.fillScreen(0);
            g.setColor(0x000000);
            g.fillRect(4, 55, screenWidth - 9, 85);
            g.setColor(0x0000FF);

            switch (dialogState) {
                case 0:
                    // Every line uses the x computed from the first line's width, so the rows
                    // share a left edge instead of each being centred.
                    xx = (GameCanvas.screenWidth - GraphicsUtil.stringWidth(dialogText[stageIndex][0])) >> 1;
                    int j = dialogText[stageIndex].length;
                    for (int k = 0; k < j; k++) {
                        g.drawString(dialogText[stageIndex][k], xx, 60 + 20 * k, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawString("", 10, GameCanvas.screenHeight - 3 - GraphicsUtil.fontHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString("", GameCanvas.screenWidth - 10 - GraphicsUtil.stringWidth(""), GameCanvas.screenHeight - 3 - GraphicsUtil.fontHeight, Graphics.TOP | Graphics.LEFT);

                    break;

                case 1:
                    xx = (GameCanvas.screenWidth - GraphicsUtil.stringWidth("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426")) >> 1;
                    g.drawString("\u4fe1\u606f\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426", xx, 65, Graphics.TOP | Graphics.LEFT);
                    g.drawString("\u91cd\u65b0\u53d1\u9001\u4fe1\u606f\uff1f", xx, 90, Graphics.TOP | Graphics.LEFT);
                    g.drawString("", 10, GameCanvas.screenHeight - 3 - GraphicsUtil.fontHeight, Graphics.TOP | Graphics.LEFT);
                    g.drawString("", GameCanvas.screenWidth - 10 - GraphicsUtil.stringWidth(""), GameCanvas.screenHeight - 3 - GraphicsUtil.fontHeight, Graphics.TOP | Graphics.LEFT);

                    break;

                case 2:
                    xx = (GameCanvas.screenWidth - GraphicsUtil.stringWidth("\u4efb\u610f\u952e\u8fdb\u5165\u4e0b\u4e00\u5173!")) >> 1;
                    g.drawString("\u4fe1\u606f\u53d1\u9001\u6210\u529f\uff01\uff01", xx, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawString("\u4efb\u610f\u952e\u8fdb\u5165\u4e0b\u4e00\u5173!", xx, 110, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
    }

    /**
     * Runs instead of all play while the stage dialog is open, because update returns right after
     * calling it.
     */
    private void updateDialog() {
        switch (dialogState) {
            case 2:
                // State 2 waits for any input (mask -1); it advances stageIndex and saves it
                // before closing, so the next level trigger uses the new stage.
                if (GameCanvas.wasPressed(-1)) {
                    // 设置状态和参数
                    stageIndex++;
                    GameCanvas.setInt(0, stageIndex);
                    GameCanvas.saveData();
                    dialogOpen = false;
                    return;
                }
                break;

            default:
                // Mask 65536 runs the Verifier check with its two fixed arguments: false moves the
                // dialog to state 1 and true to state 2. Mask 131072 leaves for scene 2 instead.
                if (GameCanvas.wasPressed(65536)) {
                    if ((Verifier.check("10327", "51153")) == false) {
                        dialogState = 1;
                        return;
                    } else {
                        dialogState = 2;
                    }
                } else if (GameCanvas.wasPressed(131072)) {
                    GameCanvas.changeScene(2);
                }
                break;
        }
    }

    /**
     * Runs every play frame before the scene switch. It opens the stage dialog when the current
     * stage's condition holds: stage 0 needs map 0 and contact between actor index 5 and the
     * player, stage 1 only needs map 2, and stage 2 needs map 3 and contact with actor index 2.
     */
    private void checkLevelTrigger() {
        switch (stageIndex) {
            case 0:
                if (mapIndex == 0 && world.checkContact(5, 2, playerIndex, 3, 3)) {
                    dialogOpen = true;
                    return;
                }
                break;
            case 1:
                if (mapIndex == 2) {
                    dialogOpen = true;
                    return;
                }
                break;
            case 2:
                if (mapIndex == 3 && world.checkContact(2, 2, playerIndex, 3, 3)) {
                    dialogOpen = true;
                }
            default:
                break;
        }
    }


    // -----------------------------------------------------------------------
    // 构造函数
    // -----------------------------------------------------------------------
    public GameScreen() {
        // Input, update and render are switched off while loading so the canvas does not call into
        // this scene before its fields exist.
        GameCanvas.inputEnabled = false;
        GameCanvas.updateEnabled = false;
        GameCanvas.renderEnabled = false;
        GameCanvas.frameCount = 0;
        // Sets the frame interval to 50, which suits the per-frame speeds and timers used
        // throughout.
        GameMIDlet.frameInterval = 50;      //频率
        GraphicsUtil.setFontSize(0);
        GameCanvas.clearScreen(0);

        // initSettings must come first: it chooses currentScript and may call setState, and
        // loadLevel reads currentScript to pick the music.
        initSettings();
        loadLevel();
        // Places camera 0 so its top-left corner is half a view away from the player, which puts
        // the player in the middle of the view from the first frame.
        world.centerOn(0, 0, actors[playerIndex].getX() - (cameras[0].width >> 1), actors[playerIndex].getY() - (cameras[0].height >> 1));

        GameCanvas.inputEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.renderEnabled = true;
    }

    // -----------------------------------------------------------------------
    // 主要游戏循环方法
    // -----------------------------------------------------------------------


    public final void update() {
        // The stage dialog is modal; no level logic runs while it is open.
        if (dialogOpen) {
            updateDialog();
            return;
        }

        // The level trigger is checked in both scene states, before the switch.
        checkLevelTrigger();
        switch (sceneState) {
            case 0:
                if (GameCanvas.wasPressed(327712)) {
                    // The scripts have even length, so after the last pair scriptPos equals
                    // length, which passes this test. For example kingScript has 10 entries and
                    // ends at scriptPos 10 ≥ 9. Map 6 then leaves for scene 2; any other map
                    // starts play with music 1.
                    if (scriptPos >= currentScript.length - 1) {
                        if (mapIndex == 6) {
                            GameCanvas.changeScene(2);
                            return;
                        } else {
                            setState(1);
                            scriptPos = 0;
                            GameCanvas.playMusic(1);
                            return;
                        }
                    }
                    //旁白框滚动完,就显示下一段.
                    if (speakerType == 0 &&
                            narratorBox.scrollPos + narratorBox.visibleLines >= narratorBox.lines.length) {
                        // The narrator box has been paged to its end: read the next speaker code,
                        // load the following text into the matching box, and move scriptPos past
                        // both entries.
                        if (currentScript[scriptPos].charAt(0) == '0') {
                            speakerType = 0;
                        } else if (currentScript[scriptPos].charAt(0) == '1') {
                            speakerType = 1;
                        } else if (currentScript[scriptPos].charAt(0) == '2') {
                            speakerType = 2;
                        }
                        scriptPos++;

                        if (speakerType == 0) {
                            narratorBox.setText(currentScript[scriptPos]);
                        } else if (speakerType == 1 || speakerType == 2) {
                            dialogBox.setText(currentScript[scriptPos]);
                        }
                        scriptPos++;
                        // Resets only the narrator box's scroll, even when the new text went to
                        // dialogBox.
                        narratorBox.scrollPos = 0;
                        return;
                    }
                    //只要当前框没有滚动完,就继续.
                    if (speakerType == 0 &&
                            narratorBox.scrollPos + narratorBox.visibleLines < narratorBox.lines.length) {
                        // Pages the narrator box one screen forward: with 12 lines and 5 visible,
                        // scrollPos goes 0, 5, 10, and the next press loads the next passage.
                        narratorBox.scrollPos += narratorBox.visibleLines;
                        return;
                    }
                    //对话框滚动完,就显示下一段.
                    if ((speakerType == 1 || speakerType == 2) &&
                            dialogBox.scrollPos + dialogBox.visibleLines >= dialogBox.lines.length) {
                        // Same step as for the narrator box, for a passage spoken by an NPC or the
                        // prince.
                        if (currentScript[scriptPos].charAt(0) == '0') {
                            speakerType = 0;
                        } else if (currentScript[scriptPos].charAt(0) == '1') {
                            speakerType = 1;
                        } else if (currentScript[scriptPos].charAt(0) == '2') {
                            speakerType = 2;
                        }

                        scriptPos++;

                        if (speakerType == 0) {
                            narratorBox.setText(currentScript[scriptPos]);
                        } else if (speakerType == 1 || speakerType == 2) {
                            dialogBox.setText(currentScript[scriptPos]);
                        }
                        scriptPos++;
                        dialogBox.scrollPos = 0;
                        return;
                    }
                    //对话框没有滚动完,就展示下一页.
                    if ((speakerType == 1 || speakerType == 2) &&
                            dialogBox.scrollPos + dialogBox.visibleLines < dialogBox.lines.length) {
                        dialogBox.scrollPos += dialogBox.visibleLines;
                        return;
                    }
                }
                break;

            case 1:
                // While paused, only the menu runs, and every path returns before any play logic.
                if (GameCanvas.paused) {
                    if (menuOpen) {
                        menuBox.update();
                        if (GameCanvas.wasPressed(131072)) {
                            menuOpen = false;
                            return;
                        }
                    } else {
                        if (GameCanvas.wasPressed(4110)) {
                            // The post-decrement wraps the cursor over 0..3: at 0 the test 0 < 1
                            // picks 3; at 2 the test 2 < 1 fails and menuCursor keeps its
                            // decremented value, 1.
                            menuCursor = menuCursor-- < 1 ? 3 : menuCursor;
                            return;
                        }
                        if (GameCanvas.wasPressed(8448)) {
                            // Same wrap going the other way: at 3 the test 3 > 2 picks 0; at 1
                            // menuCursor keeps its incremented value, 2.
                            menuCursor = menuCursor++ > 2 ? 0 : menuCursor;
                            return;
                        }
                        if (GameCanvas.wasPressed(327712)) {
                            // Menu rows: 0 resumes, 1 opens the story page, 2 toggles sound, 3
                            // quits to scene 2 after unpausing.
                            switch (menuCursor) {
                                case 0:
                                    GameCanvas.clearScreen(0);
                                    GameCanvas.paused = false;
                                    return;
                                case 1:
                                    menuOpen = true;
                                    return;
                                case 2:
                                    // Sound off stores 1 in byte slot 0 and plays track 0; sound
                                    // on stores 0 and plays track 1. Each change is saved at once.
                                    if (MenuScene.soundOn) {
                                        MenuScene.soundOn = false;
                                        GameCanvas.playMusic(0);
                                        GameCanvas.setByte(0, 1);
                                        GameCanvas.saveData();
                                    } else {
                                        MenuScene.soundOn = true;
                                        GameCanvas.playMusic(1);
                                        GameCanvas.setByte(0, 0);
                                        GameCanvas.saveData();
                                    }
                                    return;
                                case 3:
                                    GameCanvas.paused = false;
                                    GameCanvas.changeScene(2);
                                    return;
                                default:
                                    break;
                            }
                            return;
                        }
                    }
                    return;
                }

                if (GameCanvas.wasPressed(65536)) {
                    GameCanvas.paused = true;
                }

                // An open text box blocks movement. Dismissing it ends the level if the player is
                // in death state 10.
                if (this.textActive) {
                    ///停止,退出.
                    if (GameCanvas.wasPressed(393248)) {
                        this.textActive = false;
                        if (actors[this.playerIndex].states[0] == 10) {
                            GameCanvas.changeScene(2);
                        }
                    }
                    logBox.update();
                    return;
                }

                // The player is updated before the camera so the camera follows this frame's
                // position.
                updateActor(this.playerIndex);
                int xx;
                int yy;
                if (this.cameraFree) {
                    if (GameCanvas.isHeld(4096)) {
                        world.moveCamera(0, 0, 0, -6);
                    }
                    if (GameCanvas.isHeld(8192)) {
                        world.moveCamera(0, 0, 0, 6);
                    }
                    if (GameCanvas.isHeld(16384)) {
                        world.moveCamera(0, 0, -6, 0);
                    }
                    if (GameCanvas.isHeld(32768)) {
                        world.moveCamera(0, 0, 6, 0);
                    }
                } else {
                    if (actors[playerIndex].facing == 0) {
                        // Looks 40 px ahead in the facing direction and 60 px lower while mask
                        // 8448 is held. It closes 1/6 of the x gap and 1/4 of the y gap per frame;
                        // a 60 px x gap moves the camera 10 px.
                        xx = actors[playerIndex].getX() + 40 - (cameras[0].x + (cameras[0].width >> 1));
                    } else {
                        xx = actors[playerIndex].getX() - 40 - (cameras[0].x + (cameras[0].width >> 1));
                    }
                    if (GameCanvas.isHeld(8448)) {
                        yy = actors[playerIndex].getY() + 60 - (cameras[0].y + (cameras[0].height >> 1));
                    } else {
                        yy = actors[playerIndex].getY() - (cameras[0].y + (cameras[0].height >> 1));
                    }
                    world.moveCamera(0, 0, xx / 6, yy / 4);
                }


                // Walks actors from last to first, testing tutorial proximity before collisions.
                // The dagger moves after the actors, and world.step runs last.
                for (int actorIdx = this.actors.length - 1; actorIdx >= 0; actorIdx--) {
                    checkActorTalk(actorIdx, this.playerIndex);
                    checkCollisions(actorIdx, this.playerIndex);
                }
                updateThrownItem();
                world.step();

                break;
        }

    }

    /**
     * Draws in layers: map, doors, sparkles, actors, the player's hit flash, the dagger, the hit
     * effect, the free-camera frame and the HUD. Then either the pause overlay or the text box,
     * and finally the stage dialog over everything.
     */
    public final void render(Graphics g) {
        switch (sceneState) {
            case 0:
                drawMenuImage(g);
                break;

            case 1:

                world.renderMap(g, 0);
                world.renderSprites(g, 0, doors);
                world.renderSprites(g, 0, sparkles);
                world.renderSprites(g, 0, actors);

                drawEffect(g);

                world.renderSprites(g, 0, thrownItems);

                drawHitEffect(g);

                // tick % 8 is above 2 on 5 of every 8 ticks, so the green frame inset 16 px from
                // camera 0's edges blinks while the camera is free.
                if (cameraFree && (world.tick % 8) > 2) {
                    GameCanvas.setClip();
                    g.setColor(0xFF00);
                    g.drawRect(cameras[0].viewX + 16, cameras[0].viewY + 16, cameras[0].width - 32, cameras[0].height -
                            32);
                }

                drawHud(g);


                if (GameCanvas.paused) {
                    GameCanvas.fillScreen(0);
                    if (menuOpen) {
                        g.drawImage(menuBackground, menuX, menuY, Graphics.TOP | Graphics.LEFT);
                        GraphicsUtil.setFontSize(0);
                        menuBox.draw(g);
                        g.setColor(0x4F3208);
                        // The small triangles near the box's top and bottom show that the story
                        // page can scroll up or down.
                        if (menuBox.scrollPos > 0) {
                            g.fillTriangle(153, menuY + 38,
                                    150, menuY + 42,
                                    156, menuY + 42);
                        }
                        if (menuBox.scrollPos + menuBox.visibleLines < menuBox.lines.length) {
                            g.fillTriangle(153, menuY + 134,
                                    150, menuY + 130,
                                    156, menuY + 130);
                        }

                        g.setColor(0xFFFFFF);
                        // (frameCount / 4) % 2 moves the triangle one pixel every 4 frames, which
                        // gives a bob.
                        g.fillTriangle(GameCanvas.screenWidth - 17, GameCanvas.screenHeight - 10 + (((GameCanvas.frameCount / 4) % 2)),
                                GameCanvas.screenWidth - 9, GameCanvas.screenHeight - 10 + (((GameCanvas.frameCount / 4) % 2)),
                                GameCanvas.screenWidth - 13, GameCanvas.screenHeight - 6 + (((GameCanvas.frameCount / 4) % 2)));
                        GraphicsUtil.setFontSize(2);
                        GraphicsUtil.drawOutlinedString(g,
                                MenuScene.menuItems[3],
                                (GameCanvas.screenWidth - GraphicsUtil.stringWidth(MenuScene.menuItems[3])) >> 1,
                                menuY + 10,
                                0x4F3208, 0x8B7E6A, 131088);
                    } else {
                        // Each part is placed from the centred position of frame 0. The cursor's y
                        // adds 33 + 24 * menuCursor, so row 2 sits 81 px below the panel's top.
                        submenu.draw(g, 0, (GameCanvas.screenWidth - submenu.frameWidth(0)) >> 1, (GameCanvas.screenHeight - submenu.frameHeight(0)) >> 1);
                        if (MenuScene.soundOn) {
                            submenu.draw(g, 1, ((GameCanvas.screenWidth - submenu.frameWidth(0)) >> 1) + 90, ((GameCanvas.screenHeight - submenu.frameHeight(0)) >> 1) + 80);
                        } else {
                            submenu.draw(g, 2, ((GameCanvas.screenWidth - submenu.frameWidth(0)) >> 1) + 90, ((GameCanvas.screenHeight - submenu.frameHeight(0)) >> 1) + 80);
                        }
                        submenu.draw(g, 3, ((GameCanvas.screenWidth - submenu.frameWidth(0)) >> 1) + 14,
                                ((GameCanvas.screenHeight - submenu.frameHeight(0)) >> 1) + (menuCursor * 24) + 33);
                    }

                    // Leaving here skips the text box while paused, but paintDialog still runs.
                    break;
                }

                // drawTextBox also clears textActive whenever currentScript is null.
                drawTextBox(g, currentScript);
                g.setColor(0xFFFFFF);
                g.fillTriangle(17, GameCanvas.screenHeight - 10 + (((GameCanvas.frameCount / 4) % 2)),
                        9, GameCanvas.screenHeight - 10 + (((GameCanvas.frameCount / 4) % 2)),
                        13, GameCanvas.screenHeight - 6 + (((GameCanvas.frameCount / 4) % 2)));
                break;
        }

        //发送信息绘图
        paintDialog(g);
    }


    /*
   ** 加载地图，加载物理碰撞
    */
    private void loadLevel() {
        byte[] actorStartTypes;
        byte[][] tileIds;
        short mapWidth, mapHeight, tileWidth, tileHeight, numActors;
        // Maps a tile id to the collision value stored in tileFlags; ids 0 to 45 are covered.
        byte[] tileTypes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 0, 0, 2, 2, 0, 0};
        byte[][] tileFlags;

        // 加载文件
        byte[] bytes = GraphicsUtil.readResourceEntry("/MapData.pak", mapPaths[mapIndex]);
        int pos = 0;

        // 读取瓦片地图
        mapWidth = (short) (bytes[pos++] & 0xff);
        mapHeight = (short) (bytes[pos++] & 0xff);
        tileWidth = (short) (bytes[pos++] & 0xff);
        tileHeight = (short) (bytes[pos++] & 0xff);

        tileIds = new byte[mapHeight][mapWidth];
        tileFlags = new byte[mapHeight][mapWidth];

        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                tileIds[row][col] = bytes[pos++];
                tileFlags[row][col] = tileTypes[tileIds[row][col]];
            }
        }

        // 读结构体数组.总行数
        numActors = (short) (bytes[pos++] & 0xff);
        actorStartTypes = new byte[numActors]; // 精灵类型
        int[] actorStartX = new int[numActors];
        int[] actorStartY = new int[numActors];
        int[] actorStartW = new int[numActors];
        int[] actorStartH = new int[numActors];

        for (int i = 0; i < numActors; i++) {
            actorStartTypes[i] = bytes[pos++];
            // Each 16-bit value is two bytes, high byte first: the bytes 0x01 and 0x2C give 256 +
            // 44 = 300. The masks stop sign extension of the byte values.
            actorStartX[i] = ((bytes[pos++] << 8) & 0xff00) | (bytes[pos++] & 0xff);
            actorStartY[i] = ((bytes[pos++] << 8) & 0xff00) | (bytes[pos++] & 0xff);
            actorStartW[i] = ((bytes[pos++] << 8) & 0xff00) | (bytes[pos++] & 0xff);
            actorStartH[i] = ((bytes[pos++] << 8) & 0xff00) | (bytes[pos++] & 0xff);
        }
        System.gc();

        // 创建精灵数组
        int[] actorTypes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 101, 16, 15};

        // One frame list per template; each entry is a frame index in actorSheet and becomes one
        // animation frame of that type.
        int[][] actorFrames = {{0, 0, 0, 0},
                {1, 1, 1, 1},
                {2, 2, 2, 2},
                {3, 4, 4, 4},
                {5, 6, 6, 6},
                {7, 8, 8, 8},
                {9, 10, 10, 10},
                {11, 12, 11, 11},
                {13, 14, 14, 14},
                {15, 15, 15, 15},
                {16, 16, 16, 16},
                {17, 17, 17, 17},
                {36, 37, 38, 39},
        };

        // 创建精灵,物品()
        AnimatedSprite actorSheet = new AnimatedSprite(GraphicsUtil.loadImage("/sub.png"), 41);
        actorSheet.addFrames(0, 58, 71, 36, 71, 12);
        actorSheet.addFrame(0, 66, 72, 14);
        actorSheet.addFrame(0, 66, 72, 14);
        actorSheet.addFrame(0, 66, 72, 14);
        actorSheet.addFrame(0, 66, 72, 14);
        actorSheet.addFrame(0, 66, 72, 14);
        actorSheet.addFrame(0, 66, 72, 14);
        actorSheet.addFrame(0, 1, 16, 13);
        actorSheet.addFrame(0, 1, 16, 13);
        actorSheet.addFrame(0, 1, 16, 13);
        actorSheet.addFrame(0, 1, 16, 13);
        actorSheet.addFrame(0, 1, 16, 13);
        actorSheet.addFrame(0, 1, 16, 13);
        actorSheet.addFrames(0, 0, 48, 13, 16, 13);
        actorSheet.addFrames(0, 13, 96, 45, 16, 15);
        actorSheet.addFrames(0, 95, 87, 31, 29, 31);
        actorSheet.addFrame(72, 58, 24, 31);
        actorSheet.addFrame(0, 1, 16, 13);
        // Templates are built only for type indices 0..12 (types 1..13); indices 13, 14 and 15
        // become the player, a fireball and an ogre, each with its own sheet.
        final Sprite[] actorTemplates = new Sprite[13];
        for (int i = 0; i < actorTemplates.length; i++) {
            actorTemplates[i] = createAnimatedActor(actorTypes[i],
                    actorSheet, actorFrames[i]);
        }

        // 将创建的精灵加入精灵数组
        actors = new Sprite[numActors];
        for (int i = 0; i < numActors; i++) {
            // The last actor with type index 13 becomes the player; its index is stored in
            // playerIndex and used everywhere else.
            if (actorTypes[actorStartTypes[i]] == 101) {
                // 玩家
                playerIndex = i;
                actors[i] = createPlayer(101, actorStartX[i], actorStartY[i], actorStartW[i], actorStartH[i]);
            } else if (actorTypes[actorStartTypes[i]] == 15) {
                actors[i] = createOgre(15, actorStartX[i], actorStartY[i], actorStartW[i], actorStartH[i]);
            } else if (actorTypes[actorStartTypes[i]] == 16) {
                actors[i] = createFireball(16, actorStartX[i], actorStartY[i], actorStartW[i], actorStartH[i]);
            } else {
                // Copies the template and sets its two path points, so every instance starts at
                // its first point.
                actors[i] = actorTemplates[actorStartTypes[i]].copy();
                initPath(actors[i], actorStartX[i], actorStartY[i], actorStartW[i],
                        actorStartH[i]);
            }
        }

        System.gc();
        // Must run after the actor array is full: it sets each type's starting state and counts
        // chests into remainingChests.
        initActors();
        // The sparkle animations use actorSheet frames 18 onward.
        Sprite coinTemplate = createCoinRow(actorSheet, 18);
        for (int i = 0; i < sparkles.length; i++) {
            sparkles[i] = coinTemplate.copy();
        }
        System.gc();



        // Counts door tiles (id 5), capped at mapPaths.length - 1, so a map cannot hold more doors
        // than there are other maps.
        int numDoors = 0;
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (tileIds[row][col] == 5) {
                    numDoors++;
                }
            }
        }
        if (numDoors > mapPaths.length - 1) {
            numDoors = mapPaths.length - 1;
        }
        doors = new Sprite[numDoors];

        int[] doorPosX = new int[numDoors];
        int[] doorPosY = new int[numDoors];
        int doorIdx = 0;
        // Scans from the bottom-right cell backwards, so door 0 is the last door tile in reading
        // order. Scanning stops filling once the capped count is reached.
        for (int row = mapHeight - 1; row >= 0; row--) {
            for (int col = mapWidth - 1; col >= 0; col--) {
                if (tileIds[row][col] == 5 && doorIdx < numDoors) {
                    doorPosX[doorIdx] = col * tileWidth;
                    doorPosY[doorIdx] = row * tileHeight;
                    doorIdx++;
                }
            }
        }

        AnimatedSprite doorSheet = new AnimatedSprite(GraphicsUtil.loadImage("/door.png"), 1);
        doorSheet.build();

        Sprite doorTemplate = new Sprite(doorSheet, 0, 1, 1);
        doorTemplate.defineFrame(0, 0, 0, 0);
        doorTemplate.active = false;
        for (int i = 0; i < doors.length; i++) {
            doors[i] = doorTemplate.copy();
            // The door's index is kept in type; updateActor uses it to pick the destination when
            // leaving the last map.
            doors[i].type = i;
            doors[i].posX = doorPosX[i];
            doors[i].posY = doorPosY[i];
        }
        AnimatedSprite tileMap = new AnimatedSprite(GraphicsUtil.loadImage("/map00.png"), 46);

        tileMap.addFrame(128, 64, 1, 1);
        tileMap.addFrames(0, 0, tileHeight * 9, tileHeight * 5, 16, 16);

        tileMaps = new TileMap[1];
        tileMaps[0] = new TileMap(tileMap, background, tileIds, tileFlags,
                tileWidth, tileHeight, 0, -4, tileWidth, 1, 0);

        thrownItems = new Sprite[1];
        thrownItems[0] = createDagger();

        System.gc();


        cameras = new Camera[1];

        // When the map is narrower or shorter than the view, the camera shrinks to the map and is
        // centred. For example a 160 px map on a 176 px view gives width 160 and x offset screenX
        // + 8.
        cameras[0] = new Camera(screenWidth < tileMaps[0].width() ? screenX :
                screenX + ((screenWidth - tileMaps[0].width()) >> 1),
                screenHeight < tileMaps[0].height() ? screenY :
                        screenY + ((screenHeight - tileMaps[0].height()) >>
                                1),
                screenWidth < tileMaps[0].width() ? screenWidth : tileMaps[0].width(),
                screenHeight < tileMaps[0].height() ? screenHeight :
                        tileMaps[0].height(),
                tileWidth, tileHeight, 0xFF, true);
        // remainingChests has just been counted by initActors, so totalChests is the number of
        // chests on this map.
        totalChests = remainingChests;
        world = new World();

        world.wrapEnabled = false;
        world.cameras = cameras;
        world.tileMaps = tileMaps;
        world.actors = actors;
        world.init();

        // A pending script starts music -1, and direct play starts track 1; update switches to
        // track 1 when the script ends.
        if (currentScript != null) {
            GameCanvas.playMusic(-1);
        } else {
            GameCanvas.playMusic(1);
        }
    }

    /**
     * The player sprite has 15 frames of 50×50 from actor.png. Its start point and the two extra
     * path values are kept in target, and it gets four-slot state and timer arrays. It starts
     * facing direction 0.
     */
    private static Sprite createPlayer(int type, int x, int y, int w, int h) {

        AnimatedSprite actorSheet = new AnimatedSprite(GraphicsUtil.loadImage("/actor.png"), 15);
        actorSheet.addFrames(0, 0, 750,
                50, 50, 50);
        Sprite actor = new Sprite(actorSheet, type, 15, 4);
        for (int i = 0; i < 15; i++) {
            actor.defineFrame(0, 0, i, 0);
        }

        actor.defineBox(3, 15, 10, 20, 34);
        actor.defineBox(3, 15, 43, 20, 1);
        actor.defineBox(3, 15, 44, 20, 1);
        actor.setFrameData(0, new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});
        actor.addFrameData(new byte[]{});

        //x,y,w,h
        actor.states = new int[4];
        actor.timers = new int[4];
        actor.target = new int[4];
        actor.setPosition(x, y);
        actor.target[0] = x;
        actor.target[1] = y;
        actor.target[2] = w;
        actor.target[3] = h;
        actor.turn(0);
        return actor;
    }

    /*
   ** 更新主角的状态.跳跃碰撞,左右移动,空中移动,结束.
     */
    private void updateActor(int index) {
        // A stone sets states[2] to 1..3; from then on the player emits one sparkle per frame
        // using animation states[2] - 1, at a random point inside its frame.
        if (actors[index].states[2] != 0) {
            spawnSparkle(actors[index].states[2] - 1,
                    actors[index].posX + Math.abs(random.nextInt() % actors[index].frameWidth),
                    actors[index].posY + Math.abs(random.nextInt() % actors[index].frameHeight));
            removeExpiredSparkles();
        }

        boolean nearDoor = false;
        for (int d = doors.length - 1; d >= 0; d--) { //检测碰撞
            // A door is shown only when every chest is collected and the player is within 40 px on
            // both axes.
            if (remainingChests == 0 && Math.abs(actors[index].posX - doors[d].posX) < 40 &&
                    Math.abs(actors[index].posY - doors[d].posY) < 40) {
                doors[d].active = true;
            } else {
                doors[d].active = false;
            }
            // Standing at a door means within 5 px horizontally and within 10 px of the door's y +
            // 10.
            if (Math.abs(actors[index].posX - doors[d].posX) < 5 &&
                    Math.abs(actors[index].posY - (doors[d].posY + 10)) < 10) {
                nearDoor = true;
                if (remainingChests == 0) {
                    if (mapIndex >= mapPaths.length - 1) {
                        // On the last map the door's index wraps into mapPaths and the game leaves
                        // for scene 2.
                        mapIndex = doors[d].type % mapPaths.length;
                        GameCanvas.changeScene(2);
                    } else {
                        if (mapIndex == mapPaths.length - 1)  /*最后一个地图*/ {
                            setState(0);
                            return;
                        }
                        // Moves on to the next map and switches to scene 6.
                        mapIndex++;
                        GameCanvas.changeScene(6);
                    }
                } else if (!hintShown) {
                    this.textActive = true;
                    currentScript = hintText;
                    hintShown = true;
                }
            } else if (d == 0 && !nearDoor) {
                hintShown = false;
            }
        }
        // Death fall: the player drops under gravity with no input. Once the move reports true and
        // the death animation has ended, the restart message opens.
        if (actors[index].states[1] == 5) {
            if (world.moveActor(index, 0, 0, actors[index].velocityY / 256)) {
                actors[index].velocityY = 0;
                if (actors[index].atEnd()) {
                    currentScript = restartText;
                    this.textActive = true;
                }
            } else {
                if (actors[index].velocityY < terminalSpeed) {
                    actors[index].velocityY += this.speedUnit;
                }
            }
            return;
        }

        if (actors[index].states[1] == 1) {

            // While the camera is free, only the toggle mask 1 is read, and it hands control back.
            if (cameraFree) {
                if (GameCanvas.wasPressed(1)) {
                    cameraFree = false;
                }
                return;
            }

            if (GameCanvas.wasPressed(1)) {
                cameraFree = true;
            }

            // If the test that world.isBlocked makes for this player succeeds, the player is
            // forced into the crouch state 6 for the frame and the rest of the input is skipped.
            if (world.isBlocked(index, 1, 0, 1)) {
                actors[index].states[0] = 6;
                actors[index].setAnim(actors[index].states[0], 0);
                return;
            }

            // Starts the throw animation (state 12) only when no dagger is in flight; the dagger
            // is released when that animation ends.
            if (GameCanvas.wasPressed(262176) && !thrownItems[0].active) {
                actors[index].setAnim(12, 0);
                actors[index].states[0] = 12;
            }
            // While mask 8448 is held the player stays in state 6 and only turns around, without
            // walking.
            if (GameCanvas.isHeld(8448)) {
                actors[index].states[0] = 6;
                if (GameCanvas.isHeld(16402) &&
                        actors[index].facing == 0) {
                    actors[index].turn(1);
                }
                if (GameCanvas.isHeld(32840) &&
                        actors[index].facing == 1) {
                    actors[index].turn(1);
                }
            } else {
                // Press starts walk state 1, hold moves stepSize (5) px a frame and turns to face
                // the move, and release plays state 2 before going back to idle.
                if (GameCanvas.wasPressed(16402)) {
                    actors[index].setAnim(1, 0);
                    actors[index].states[0] = 1;
                }
                if (GameCanvas.isHeld(16402)) {
                    world.moveActor(index, 0, -this.stepSize, 0);
                    if (actors[index].facing == 0) {
                        actors[index].turn(1);
                        actors[index].setAnim(1, 0);
                    }
                    actors[index].states[0] = 1;
                }

                if (GameCanvas.wasReleased(16402)) {
                    actors[index].setAnim(2, 0);
                    actors[index].states[0] = 2;
                }

                if (GameCanvas.wasPressed(32840)) {
                    actors[index].setAnim(1, 0);
                    actors[index].states[0] = 1;
                }
                if (GameCanvas.isHeld(32840)) {
                    world.moveActor(index, 0, this.stepSize, 0);
                    if (actors[index].facing == 1) {
                        actors[index].turn(1);
                        actors[index].setAnim(1, 0);
                    }
                    actors[index].states[0] = 1;
                }

                if (GameCanvas.wasReleased(32840)) {
                    actors[index].setAnim(2, 0);
                    actors[index].states[0] = 2;
                }
            }

            // Jumping only checks that mask 4110 is held, and runs only while grounded; the next
            // frame's ground test switches to the airborne branch.
            if (GameCanvas.isHeld(4110)) {
                actors[index].velocityY = -this.jumpSpeed;
                actors[index].setAnim(7, 0);
                actors[index].states[0] = 7;
                actors[index].flags[3] = 0;
                actors[index].flags[2] = 0;
            }

            if (GameCanvas.wasPressed(8448)) {
                actors[index].setAnim(3, 0);
                actors[index].states[0] = 3;
            }
            if (GameCanvas.wasReleased(8448)) {
                actors[index].setAnim(4, 0);
                actors[index].states[0] = 4;
            }

            actors[index].setAction(actors[index].states[0]);

            // One-shot animations (2, 3, 4, 9, 11, 12) wait for atEnd and then return to idle 0,
            // except 3, which goes to crouch 6. Looping states call animate.
            switch (actors[index].states[0]) {

                case 0:
                    actors[index].animate();
                    break;

                case 1:
                    actors[index].animate();
                    break;

                case 2:
                    if (actors[index].atEnd()) {
                        actors[index].states[0] = 0;
                        actors[index].setAnim(actors[index].states[0], 0);
                    }
                    break;

                case 3:
                    if (actors[index].atEnd()) {
                        actors[index].states[0] = 6;
                        actors[index].setAnim(actors[index].states[0], 0);
                    }
                    break;

                case 4:
                    if (actors[index].atEnd()) {
                        actors[index].states[0] = 0;
                        actors[index].setAnim(actors[index].states[0], 0);
                    }
                    break;

                case 6:
                    actors[index].animate();
                    break;

                case 7:
                    actors[index].setAnim(7, 0);
                    break;

                case 9:
                    if (actors[index].atEnd()) {
                        actors[index].states[0] = 0;
                        actors[index].setAnim(actors[index].states[0], 0);
                    }
                    break;

                case 11:
                    // A player in state 11 keeps actorHit set until its animation ends.
                    this.actorHit = true;
                    if (actors[index].atEnd()) {
                        actors[index].states[0] = 0;
                        actors[index].setAnim(actors[index].states[0], 0);
                    }
                    break;

                case 12:
                    if (actors[index].atEnd()) {
                        // The dagger is released at the end of the throw animation, from the
                        // player's current position and facing.
                        throwItem(actors[index].posX, actors[index].posY, actors[index].facing);
                        actors[index].states[0] = 0;
                        actors[index].setAnim(actors[index].states[0], 0);
                    }
                    break;
            }
        } else {
            // Airborne steering: the same walk masks move the player stepSize px but do not change
            // the state.
            if (GameCanvas.isHeld(16402)) {
                world.moveActor(index, 0, -this.stepSize, 0);
                if (actors[index].facing == 0) {
                    actors[index].turn(1);
                }
            }
            if (GameCanvas.isHeld(32840)) {
                world.moveActor(index, 0, this.stepSize, 0);
                if (actors[index].facing == 1) {
                    actors[index].turn(1);
                }
            }
            //允许空中移动
            if (actors[index].velocityY > 0) {
                actors[index].setAction(7);
                actors[index].atEnd();
                actors[index].flags[3] = 3;
                actors[index].flags[2] = 3;
                tileMaps[0].dirty = true;
            } else if (actors[index].velocityY < 0) {
                actors[index].setAnim(7, 0);
                actors[index].flags[3] = 0;
                actors[index].flags[2] = 0;
            } else {
                actors[index].setAnim(7, 0);
                actors[index].flags[3] = 3;
                actors[index].flags[2] = 3;
                tileMaps[0].dirty = true;
            }
        }

        // Vertical motion in whole pixels; a true result from moveActor zeroes the velocity.
        if (world.moveActor(index, 0, 0, actors[index].velocityY / 256)) {
            actors[index].velocityY = 0;
        }

        // The first grounded frame after airborne state 4 picks walk (state 1) if a mask in 49242
        // is held, and landing state 9 otherwise.
        if (world.checkGround(index, 3, 2, 2, 0, -1)) { //着地
            if (actors[index].states[1] == 4) {
                if (GameCanvas.isHeld(49242)) {
                    actors[index].states[0] = 1;
                    actors[index].setAnim(1, 0);
                } else {
                    actors[index].states[0] = 9;
                    actors[index].setAnim(9, 0);
                }
            }
            actors[index].states[1] = 1;
        } else { //空中
            actors[index].states[1] = 4;
            // Gravity adds 200 a frame until velocityY reaches terminalSpeed; from rest it takes
            // 30 frames.
            if (actors[index].velocityY < terminalSpeed) {
                actors[index].velocityY += this.speedUnit;
            }
        }

        if (this.actorHit) {
            // Alternates active every frame for the 30-frame window, which shows as blinking.
            if (GameCanvas.frameCount % 2 == 0) {
                actors[index].active = false;
            } else {
                actors[index].active = true;
            }

            actors[index].timers[0]++;

            if (actors[index].timers[0] == 30) {
                actors[index].timers[0] = 0;
                this.actorHit = false;
                actors[index].active = true;
            }
        }
    }

    /**
     * Builds a template with one animation frame per entry of frames. Its hit box covers the whole
     * frame and a second box is a one-pixel strip along the top edge. Copies of it get their own
     * path from initPath.
     */
    private static Sprite createAnimatedActor(int type, AnimatedSprite sheet,
                                              int[] frames) {
        Sprite sprite = new Sprite(sheet, type, frames.length, 4);
        for (int i = 0; i < frames.length; i++) {
            sprite.defineFrame(0, 0, frames[i], 0);
        }
        sprite.setBox(0, 4, 0, 0, sprite.frameWidth, sprite.frameHeight);
        sprite.setAnchor(0, 0);

        sprite.defineBox(3, 0, 0, sprite.frameWidth, 1);
        sprite.setFrameData(0, new byte[]{});

        sprite.states = new int[4];
        sprite.timers = new int[4];
        sprite.target = new int[4];
        return sprite;
    }

    /**
     * Builds a patrolling fireball from fire.png. It uses the same fixed-point path set-up as
     * initPath, but sets tracking to true and states[3] to 1, so checkCollisions moves it along
     * its path from the first frame.
     */
    private static Sprite createFireball(int type, int x1, int y1,
                                         int x2, int y2) {
        AnimatedSprite fireSheet = new AnimatedSprite(GraphicsUtil.loadImage("/fire.png"), 3);
        fireSheet.addFrames(0, 0, 39, 29, 13, 29);

        int frameCount = fireSheet.frameCount;
        Sprite fireball = new Sprite(fireSheet, type, frameCount, 4);

        for (int i = 0; i < frameCount; i++) {
            fireball.defineFrame(0, 0, i, 0);
        }
        fireball.setBox(0, 4, 2, 2, fireball.frameWidth - 4, fireball.frameHeight - 4);
        fireball.setAnchor(0, 0);
        fireball.defineBox(3, 0, 0, 0, 0);

        fireball.setFrameData(0, new byte[]{});

        fireball.states = new int[4];
        fireball.target = new int[4];

        fireball.states[0] = 1;
        fireball.target[0] = x1;
        fireball.target[1] = y1;
        fireball.target[2] = x2;
        fireball.target[3] = y2;
        // The step per frame is the line from point 1 to point 2 scaled to 1/256 units: velocityX
        // is (x1 - x2) * 256 / dist, where dist comes from GraphicsUtil.isqrt of dx² + dy². A zero
        // distance divides by 1 instead.
        final int dx = Math.abs(fireball.target[0] - fireball.target[2]);
        final int dy = Math.abs(fireball.target[1] - fireball.target[3]);
        final int dist = GraphicsUtil.isqrt(dx * dx + dy * dy);

        fireball.velocityX = ((fireball.target[0] << 8)
                - (fireball.target[2] << 8)) / (dist != 0 ? dist : 1);
        fireball.velocityY = ((fireball.target[1] << 8)
                - (fireball.target[3] << 8)) / (dist != 0 ? dist : 1);
        fireball.fixedX = fireball.target[0] << 8;
        fireball.fixedY = fireball.target[1] << 8;
        fireball.signX = (fireball.target[0] - fireball.target[2]) > 0 ? 1
                : (fireball.target[0] - fireball.target[2]) < 0 ? -1 : 0;
        fireball.signY = (fireball.target[1] - fireball.target[3]) > 0 ? 1
                : (fireball.target[1] - fireball.target[3]) < 0 ? -1 : 0;
        fireball.setPosition(fireball.target[0], fireball.target[1]);
        fireball.tracking = true;
        fireball.setAnim(0, 0);
        fireball.states[0] = 1;
        fireball.states[3] = 1;
        return fireball;
    }

    /**
     * Builds an ogre from ogre.png, with a hit box inset 8 px on each side. states[3] is left at
     * 0, so the path stepping in checkCollisions does nothing for it, and its back-and-forth walk
     * comes from the type-15 case there.
     */
    private static Sprite createOgre(int type, int x1, int y1,
                                     int x2, int y2) {
        AnimatedSprite ogreSheet = new AnimatedSprite(GraphicsUtil.loadImage("/ogre.png"), 6);
        ogreSheet.addFrames(0, 0, 180, 29, 30, 29);

        int frameCount = ogreSheet.frameCount;
        Sprite ogre = new Sprite(ogreSheet, type, frameCount, 4);

        for (int i = 0; i < frameCount; i++) {
            ogre.defineFrame(0, 0, i, 0); /*动画帧*/
        }
        ogre.setBox(0, 4, 8, 8, ogre.frameWidth - 16, ogre.frameHeight - 16);
        ogre.setAnchor(0, 0);
        ogre.defineBox(3, 0, 0, 0, 0);

        ogre.setFrameData(0, new byte[]{});
        ogre.addFrameData(new byte[]{});

        ogre.states = new int[4];
        ogre.target = new int[4];
        ogre.timers = new int[4];

        ogre.states[0] = 1;
        ogre.target[0] = x1;
        ogre.target[1] = y1;
        ogre.target[2] = x2;
        ogre.target[3] = y2;
        final int dx = Math.abs(ogre.target[0] - ogre.target[2]);
        final int dy = Math.abs(ogre.target[1] - ogre.target[3]);
        final int dist = GraphicsUtil.isqrt(dx * dx + dy * dy);

        ogre.velocityX = ((ogre.target[0] << 8)
                - (ogre.target[2] << 8)) / (dist != 0 ? dist : 1);
        ogre.velocityY = ((ogre.target[1] << 8)
                - (ogre.target[3] << 8)) / (dist != 0 ? dist : 1);
        ogre.fixedX = ogre.target[0] << 8;
        ogre.fixedY = ogre.target[1] << 8;
        ogre.signX = (ogre.target[0] - ogre.target[2]) > 0 ? 1
                : (ogre.target[0] - ogre.target[2]) < 0 ? -1 : 0;
        ogre.setPosition(ogre.target[0], ogre.target[1]);
        ogre.tracking = true;
        return ogre;
    }

    /*设置往返移动的路径*/
    private static void initPath(Sprite sprite, int x1, int y1,
                                       int x2, int y2) {
        sprite.states[0] = 1;
        sprite.target[0] = x1;
        sprite.target[1] = y1;
        sprite.target[2] = x2;
        sprite.target[3] = y2;

        final int dx = Math.abs(sprite.target[0] - sprite.target[2]);
        final int dy = Math.abs(sprite.target[1] - sprite.target[3]);
        final int dist = GraphicsUtil.isqrt(dx * dx + dy * dy);
        sprite.velocityX = ((sprite.target[0] << 8) - (sprite.target[2] << 8)) / (dist != 0 ? dist : 1);
        sprite.velocityY = ((sprite.target[1] << 8) - (sprite.target[3] << 8)) / (dist != 0 ? dist : 1);
        // fixedX and fixedY keep the position with 8 fractional bits, so steps under one pixel
        // still add up.
        sprite.fixedX = sprite.target[0] << 8;
        sprite.fixedY = sprite.target[1] << 8;
        sprite.signX = (sprite.target[0] - sprite.target[2]) > 0 ? 1
                : (sprite.target[0] - sprite.target[2]) < 0 ? -1 : 0;
        sprite.signY = (sprite.target[1] - sprite.target[3]) > 0 ? 1
                : (sprite.target[1] - sprite.target[3]) < 0 ? -1 : 0;
        sprite.setPosition(sprite.target[0], sprite.target[1]);
        sprite.tracking = false;
    }

    /**
     * Runs once per actor per frame. It first moves path actors whose states[0] is 1, carrying the
     * player along on contact. It then applies each type's behaviour: switches, stones, chests,
     * ogres and fireballs. Finally it starts the death sequence once lives run out.
     */
    private void checkCollisions(int actorIdx, int playerIdx) {
        if (!actors[actorIdx].updatable) {
            return;
        }

        int dx, dy;

        if (actorIdx == playerIdx) {
            return;
        }

        switch (actors[actorIdx].states[0]) {

            case 1:
                dx = 0;
                dy = 0;
                // Phase 1 heads for point 1 and phase 2 for point 2; within 1 px on both axes the
                // phase flips. An actor placed on point 1 in phase 1 therefore flips to phase 2
                // and heads for point 2 on its first frame.
                switch (actors[actorIdx].states[3]) {
                    case 1:
                        if (Math.abs(actors[actorIdx].posX -
                                actors[actorIdx].target[0]) <= 1 && Math.abs(actors[actorIdx].posY -
                                actors[actorIdx].target[1]) <= 1) {
                            actors[actorIdx].states[3] = 2;
                        } else {
                            if (Math.abs(actors[actorIdx].posX -
                                    actors[actorIdx].target[0]) > 1) {

                                actors[actorIdx].fixedX += actors[actorIdx].velocityX;
                                // dx is the whole-pixel change this step: the fixed position
                                // divided by 256, minus the current position.
                                dx = actors[actorIdx].fixedX / 256 - actors[actorIdx].posX;
                            }
                            if (Math.abs(actors[actorIdx].posY -
                                    actors[actorIdx].target[1]) > 1) {

                                actors[actorIdx].fixedY += actors[actorIdx].velocityY;
                                dy = actors[actorIdx].fixedY / 256 - actors[actorIdx].posY;
                            }
                        }
                        break;

                    case 2:
                        if (Math.abs(actors[actorIdx].posX -
                                actors[actorIdx].target[2]) <= 1 && Math.abs(actors[actorIdx].posY -
                                actors[actorIdx].target[3]) <= 1) {
                            actors[actorIdx].states[3] = 1;
                        } else {
                            if (Math.abs(actors[actorIdx].posX -
                                    actors[actorIdx].target[2]) > 1) {
                                actors[actorIdx].fixedX -= actors[actorIdx].velocityX;
                                dx = actors[actorIdx].fixedX / 256 - actors[actorIdx].posX;
                            }

                            if (Math.abs(actors[actorIdx].posY -
                                    actors[actorIdx].target[3]) > 1) {
                                actors[actorIdx].fixedY -= actors[actorIdx].velocityY;
                                dy = actors[actorIdx].fixedY / 256 - actors[actorIdx].posY;
                            }
                        }
                        break;
                }

                if (dx == 0 && dy == 0) {
                    break;
                }
                //与主角接触时,同时移动主角和构件.
                if (world.checkContact(actorIdx, 2, playerIdx, 3, 3)) {
                    this.tileMaps[0].dirty = false;
                    if (dy < 0) {
                        world.moveActor(playerIdx, 0, dx, dy);
                        world.moveActor(actorIdx, 0, dx, dy);
                    } else {
                        world.moveActor(actorIdx, 0, dx, dy);
                        world.moveActor(playerIdx, 0, dx, dy);
                    }
                } else {
                    world.moveActor(actorIdx, 0, dx, dy);
                }
                break;
        }

        switch (actors[actorIdx].type) {

            case 7:
            case 8:
            case 9:
                if (world.checkContact(actorIdx, 2, playerIdx, 3, 3)) {
                    activateSwitch(actorIdx);
                }
                break;

            case 10:
            case 11:
            case 12:
                actors[actorIdx].posY = actors[actorIdx].target[1] +
                        GraphicsUtil.sin(world.tick * 10) / 64;
                // Touching a stone hides it and runs activateStone, which marks it used so a
                // second touch has no effect.
                if (world.checkContact(actorIdx, 0, playerIdx, 1, -1)) {
                    actors[actorIdx].active = false;
                    activateStone(actorIdx);
                }
                break;

            case 13:
                // Chest state machine in timers[1]: 0 waits, 1 blinks after a dagger hit, 2 plays
                // a snap after biting the player, and 3 waits to be collected. timers[2] counts
                // hits; the second hit opens the chest.
                switch (actors[actorIdx].timers[1]) {
                    case 0:
                        if (this.thrownItems[0].active && actors[actorIdx].active &&
                                Sprite.collides(thrownItems[0], 0, actors[actorIdx], 0)) {

                            GameCanvas.musicPending = true;

                            actors[actorIdx].timers[1] = 1;
                            actors[actorIdx].timers[2]++;
                            thrownItems[0].active = false;
                            thrownItems[0].visible = false;

                        }
                        // Touching an unopened chest costs a life unless the player is still
                        // blinking or already in hit state 11.
                        if (!this.actorHit && world.checkContact(actorIdx, 0, playerIdx, 1, -1) && actors[playerIdx].states[0] != 11) {
                            actors[actorIdx].timers[1] = 2;
                            actors[playerIdx].states[0] = 11;
                            this.effectActive = true;
                            actors[playerIdx].setAnim(11, 0);
                            livesLeft--;
                            actorHit = true;
                        }
                        break;

                    case 1:
                        // The second hit opens the chest: its box 2 is zeroed, its animation
                        // changes and the hit effect is placed on it. Otherwise it blinks for 6
                        // frames and returns to waiting.
                        if (actors[actorIdx].timers[2] == 2) {
                            thrownItems[0].active = false;
                            thrownItems[0].visible = false;
                            actors[actorIdx].timers[1] = 3;
                            actors[actorIdx].timers[3] = 0;
                            actors[actorIdx].setAnim(0, 3);
                            actors[actorIdx].setBox(2, 0, 0, 0, 0, 0);
                            setHitEffect(actors[actorIdx].posX, actors[actorIdx].posY);
                        } else {
                            if (actors[actorIdx].timers[3] == 6) {
                                actors[actorIdx].timers[1] = 0;
                                actors[actorIdx].timers[3] = 0;
                                actors[actorIdx].active = true;
                                break;
                            }
                            actors[actorIdx].active = !actors[actorIdx].active;
                            actors[actorIdx].timers[3]++;
                            break;
                        }
                        break;
                    case 2:
                        actors[actorIdx].animate();
                        // The snap plays until frame 3 and then returns the chest to waiting.
                        if (actors[actorIdx].frameIndex == 3) {
                            actors[actorIdx].timers[1] = 0;
                            actors[actorIdx].setAnim(0, 0);
                        }
                        break;
                    case 3:
                        // Collecting an opened chest removes it and lowers remainingChests, which
                        // doors need to reach 0.
                        if (world.checkContact(actorIdx, 0, playerIdx, 1, -1)) {
                            actors[actorIdx].active = false;
                            actors[actorIdx].visible = false;
                            this.remainingChests--;
                        }
                    default:
                        break;
                }
                break;
            case 15:
                // The ogre pauses while the player is in an inactive blink frame, so it runs on
                // alternate frames during the hit window.
                if (!this.actors[playerIdx].active) {
                    return;
                }
                actors[actorIdx].animate();
                if (actors[actorIdx].timers[1] == 1) {
                    // The ogre also dies on its second dagger hit; after a first hit it blinks for
                    // 6 frames. While it blinks, the rest of its logic is skipped.
                    if (actors[actorIdx].timers[2] == 2) {
                        actors[actorIdx].visible = false;
                        actors[actorIdx].active = false;
                        thrownItems[0].active = false;
                        thrownItems[0].visible = false;
                        actors[actorIdx].timers[1] = 0;
                        actors[actorIdx].timers[3] = 0;
                        setHitEffect(actors[actorIdx].posX, actors[actorIdx].posY);
                    } else if (actors[actorIdx].timers[3] == 6) {
                        actors[actorIdx].timers[1] = 0;
                        actors[actorIdx].timers[3] = 0;
                        actors[actorIdx].active = true;
                    } else {
                        actors[actorIdx].active = !actors[actorIdx].active;
                        actors[actorIdx].timers[3]++;
                    }
                    break;
                }
                if (this.thrownItems[0].active && actors[actorIdx].active &&
                        Sprite.collides(thrownItems[0], 0, actors[actorIdx], 0)) {

                    GameCanvas.musicPending = true;

                    actors[actorIdx].timers[1] = 1;
                    actors[actorIdx].timers[2]++;
                    thrownItems[0].active = false;
                    thrownItems[0].visible = false;
                    actors[actorIdx].setAction(0);
                    break;
                }
                if (!this.actorHit && world.checkContact(actorIdx, 0, playerIdx, 1, -1) && actors[playerIdx].states[0] != 11) {

                    actors[playerIdx].states[0] = 11;
                    this.effectActive = true;
                    actors[playerIdx].setAnim(11, 0);
                    livesLeft--;
                    actorHit = true;
                }
                // Walks 3 px a frame and turns at either x bound. When the player's x is inside
                // the patrol range and the vertical distance is under one frame width, it switches
                // to action 1.
                if (actors[actorIdx].visible && actors[actorIdx].active) {
                    if (actors[actorIdx].signX == -1) {
                        actors[actorIdx].posX -= 3;
                    } else {
                        actors[actorIdx].posX += 3;
                    }
                    if (actors[actorIdx].posX >= actors[actorIdx].target[2]) {
                        actors[actorIdx].signX = -1;
                        actors[actorIdx].turn(1);
                    }
                    if (actors[actorIdx].posX <= actors[actorIdx].target[0]) {
                        actors[actorIdx].signX = 1;
                        actors[actorIdx].turn(1);
                    }

                    if (actors[this.playerIndex].posX < actors[actorIdx].target[2] && actors[this.playerIndex].posX > actors[actorIdx].target[0] &&
                            actors[actorIdx].posY - actors[this.playerIndex].posY < actors[actorIdx].frameWidth &&
                            actors[actorIdx].posY - actors[this.playerIndex].posY > -actors[actorIdx].frameWidth) {
                        actors[actorIdx].setAction(1);
                    } else {
                        actors[actorIdx].setAction(0);
                    }
                }
                break;

            case 16:
                actors[actorIdx].animate();
                if (!this.actorHit && world.checkContact(actorIdx, 0, playerIdx, 1, -1) && actors[playerIdx].states[0] != 11) {

                    actors[playerIdx].states[0] = 11;
                    this.effectActive = true;
                    actors[playerIdx].setAnim(11, 0);
                    livesLeft--;
                    actorHit = true;
                }
                break;
            default:
                break;

        }

        // Runs once when lives reach 0: the player moves to state 10 and falling state 5, is
        // hidden and gets a new box 1, and updateActor then runs the death fall.
        if (livesLeft <= 0 && actors[playerIdx].states[0] != 10) {

            actors[playerIdx].setBox(1, 3, 13, 17, 20, 20);
            actors[playerIdx].states[0] = 10;
            this.effectActive = true;
            actors[playerIdx].states[1] = 5;
            actors[playerIdx].setAnim(10, 0);
            actors[playerIdx].visible = false;
        }
    }

    /**
     * Sets each non-player actor's start state by type. Types 1–3 and 4–6 (4–6 also hidden) end up
     * stopped with a thin box. Types 7–12 stay still (states[0] = 2), with 10–12 also losing box 2
     * before falling through. Chests move along their path in phase 1 and are counted into
     * remainingChests.
     */
    private void initActors() {
        for (int actor = 0; actor < this.actors.length; actor++) {
            if (actor != this.playerIndex) {
                switch (actors[actor].type) {

                    case 1:
                    case 2:
                    case 3:
                        break;

                    case 4:
                    case 5:
                    case 6:
                        actors[actor].visible = false;
                        break;

                    case 10:
                    case 11:
                    case 12:
                        actors[actor].setBox(2, 0, 0, 0, 0, 0);

                    case 7:
                    case 8:
                    case 9:
                        actors[actor].setAnim(0, 0);
                        actors[actor].states[0] = 2;
                        continue;

                    case 13:
                        actors[actor].setAnim(0, 0);
                        actors[actor].states[0] = 1;
                        actors[actor].states[3] = 1;
                        this.remainingChests++;
                        continue;

                    default:
                        continue;
                }
                actors[actor].setBox(2, 2, 15, 0, 56, 1);
                actors[actor].setAnim(0, 1);
                actors[actor].states[3] = 1;
                actors[actor].states[0] = 2;
            }
        }
    }

    /**
     * A switch of type 7, 8 or 9 stops and hides the movable groups and resets every switch. It
     * then starts the actors in its own type pair and in the pair chosen by the last stone (player
     * states[2]). For example, switch 8 after stone 10 starts types 2, 5, 1 and 4.
     */
    private boolean activateSwitch(int actorIndex) {
        int actionA, actionB, phaseA = 0, phaseB = 0;
        switch (actors[actorIndex].type) {
            case 7:
                actionA = typeGroupA[0];
                actionB = typeGroupA[1];
                break;
            case 8:
                actionA = typeGroupB[0];
                actionB = typeGroupB[1];

                break;
            case 9:
                actionA = typeGroupC[0];
                actionB = typeGroupC[1];


                break;
            default:
                return false;
        }

        switch (actors[playerIndex].states[2]) {
            case 1:
                phaseA = typeGroupA[0];
                phaseB = typeGroupA[1];

                break;
            case 2:
                phaseA = typeGroupB[0];
                phaseB = typeGroupB[1];

                break;
            case 3:
                phaseA = typeGroupC[0];
                phaseB = typeGroupC[1];
                break;
        }

        // A switch already marked used (states[2] == 1) does nothing until another switch resets
        // it.
        if (actors[actorIndex].states[2] == 1) {
            return false;
        }

        // 遍历所有对象，根据开关的类型，禁用或启用对象
        for (int ai = 1; ai < actors.length; ai++) {
            switch (actors[ai].type) {

                case 1:
                case 2:
                case 3:
                    actors[ai].setAnim(0, 1);
                    actors[ai].states[0] = 2;
                    break;

                case 7:
                case 8:
                case 9:
                    actors[ai].counters[2] = 0;
                    actors[ai].setAnim(0, 0);
                    actors[ai].states[2] = 2;
                    break;

                case 4:
                case 5:
                case 6:
                    actors[ai].visible = false;
                    actors[ai].setAnim(0, 1);
                    actors[ai].states[0] = 2;
                    break;
            }

            if (actors[ai].type == actionA ||
                    actors[ai].type == actionB ||
                    actors[ai].type == phaseA ||
                    actors[ai].type == phaseB) {

                actors[ai].setAnim(0, 0);
                actors[ai].states[0] = 1;
                actors[ai].visible = true;
            }
        }

        actors[actorIndex].setAnim(0, 1);
        actors[actorIndex].counters[2] = 2;
        actors[actorIndex].states[2] = 1;

        // Records the switch's group in player states[3] so a later stone can combine it with its
        // own.
        switch (actors[actorIndex].type) {
            case 7:
                actors[playerIndex].states[3] = 1;
                break;
            case 8:
                actors[playerIndex].states[3] = 2;
                break;
            case 9:
                actors[playerIndex].states[3] = 3;
                break;
        }
        return true;
    }


    /**
     * Mirror of activateSwitch for stones 10–12. It combines the stone's type pair with the pair
     * from the last switch (player states[3]), resets every stone to unused and active, and
     * records its own group in player states[2], which also starts the sparkle trail.
     */
    private boolean activateStone(int actorIndex) {
        int actionA, actionB, phaseA = 0, phaseB = 0;
        switch (actors[actorIndex].type) {
            case 10:
                actionA = typeGroupA[0];
                actionB = typeGroupA[1];
                break;
            case 11:
                actionA = typeGroupB[0];
                actionB = typeGroupB[1];

                break;
            case 12:
                actionA = typeGroupC[0];
                actionB = typeGroupC[1];

                break;
            default:
                return false;
        }
        switch (actors[playerIndex].states[3]) {
            case 1:
                phaseA = typeGroupA[0];
                phaseB = typeGroupA[1];

                break;
            case 2:
                phaseA = typeGroupB[0];
                phaseB = typeGroupB[1];
                break;
            case 3:
                phaseA = typeGroupC[0];
                phaseB = typeGroupC[1];
                break;
        }

        if (actors[actorIndex].states[2] == 1) { /*防止二次更改*/
            return false;
        }

        for (int i = 1; i < actors.length; i++) {
            switch (actors[i].type) {

                case 1:
                case 2:
                case 3:
                    actors[i].setAnim(0, 1);
                    actors[i].states[0] = 2;
                    break;

                case 10:
                case 11:
                case 12:
                    actors[i].setAnim(0, 0);
                    actors[i].active = true;
                    actors[i].states[2] = 2;
                    break;
                case 4:
                case 5:
                case 6:
                    actors[i].visible = false;
                    actors[i].setAnim(0, 1);
                    actors[i].states[0] = 2;
                    break;
            }

            if (actors[i].type == actionA ||
                    actors[i].type == actionB ||
                    actors[i].type == phaseA ||
                    actors[i].type == phaseB) {

                actors[i].setAnim(0, 0);
                actors[i].states[0] = 1;
                actors[i].visible = true;
            }
        }

        actors[actorIndex].setAnim(0, 1);
        actors[actorIndex].states[2] = 1; /*改变状态*/
        switch (actors[actorIndex].type) {
            case 10:
                actors[playerIndex].states[2] = 1;
                break;
            case 11:
                actors[playerIndex].states[2] = 2;
                break;
            case 12:
                actors[playerIndex].states[2] = 3;
                break;
        }

        return true;
    }

    /**
     * One shared sparkle template over sheet frames start..start+17. Each frame is offset by minus
     * half its size so it is drawn centred: a 13 px wide frame gets (-13) >> 1 = -7. It starts
     * fully disabled until spawnSparkle uses it.
     */
    private static Sprite createCoinRow(AnimatedSprite sheet, int start) {
        Sprite coins = new Sprite(sheet, 0xFF, 18, 1);

        for (int i = 0; i < 18; i++) {
            coins.defineFrame(-sheet.frameWidth(start + i) >> 1,
                    -sheet.frameHeight(start + i) >> 1, start + i, 0);
        }

        coins.setFrameData(0, new byte[]{});
        coins.addFrameData(new byte[]{});
        coins.addFrameData(new byte[]{});

        coins.tracking = false;
        coins.visible = false;
        coins.collidable = false;
        coins.active = false;
        coins.updatable = false;
        return coins;
    }

    /**
     * Takes the first free slot from the end. If all 10 are busy, no sparkle is added.
     */
    private void spawnSparkle(int frame, int x, int y) {
        for (int i = sparkles.length - 1; i >= 0; i--) {
            if (!sparkles[i].active) {
                sparkles[i].setPosition(x, y);
                sparkles[i].setAnim(frame, 0);
                sparkles[i].active = true;
                sparkles[i].visible = true;
                break;
            }
        }
    }

    /**
     * Frees a sparkle once its animation reports its end, so its slot can be reused.
     */
    private void removeExpiredSparkles() {
        for (int i = sparkles.length - 1; i >= 0; i--) {
            if (sparkles[i].active) {
                if (sparkles[i].atEnd()) {
                    sparkles[i].active = false;
                }
            }
        }
    }

    /**
     * The dagger has four 17×17 frames with a 9×9 hit box inset 4 px, and starts hidden and
     * inactive. Its single states entry holds the horizontal speed.
     */
    private static Sprite createDagger() {

        AnimatedSprite sheet = new AnimatedSprite(GraphicsUtil.loadImage("/dagger.png"), 4);
        sheet.addFrames(0,
                0, 68, 17, 17, 17);

        Sprite dagger = new Sprite(sheet, 0, 4, 3);
        for (int i = 0; i < 4; i++) {
            dagger.defineFrame(0, 0, i, 0);
        }
        dagger.setBox(0, 4, 4, 4, 9, 9);
        dagger.defineBox(3, 4, 4, 9, 9);
        dagger.defineBox(3, 4, 4, 9, 9);

        dagger.setFrameData(0, new byte[]{});

        dagger.tracking = false;
        dagger.visible = false;
        dagger.active = false;
        dagger.states = new int[1];
        return dagger;
    }

    /**
     * Moves the dagger by its stored speed each frame. It is removed once its x leaves the range
     * from camera 0's x to that x plus the screen width.
     */
    private void updateThrownItem() {
        if (!thrownItems[0].active) {
            return;
        }

        thrownItems[0].moveBy(thrownItems[0].states[0], 0);
        thrownItems[0].animate();

        if (thrownItems[0].posX < cameras[0].x ||
                thrownItems[0].posX > cameras[0].x + (GameCanvas.screenWidth)) {/*离开摄像头*/
            thrownItems[0].active = false;
            thrownItems[0].tracking = false;
            thrownItems[0].visible = false;

        }
    }

    /**
     * Facing 0 starts the dagger 33 px to the right moving +6 px a frame; any other facing starts
     * at the player's x moving -6. It starts 8 px below the player's y. A dagger already in flight
     * blocks the throw.
     */
    private void throwItem(int x, int y, int facing) {
        int dx = -6;
        if (facing == 0) {
            x += 33;
            dx = 6;
        }
        y = y + 8;
        if (thrownItems[0].active) {
            return;
        }
        thrownItems[0].states[0] = dx;
        thrownItems[0].setPosition(x, y);
        thrownItems[0].active = true;
        thrownItems[0].tracking = true;
        thrownItems[0].visible = true;
    }

    /**
     * The box is centred on y 60 with height textLines * 10. It grows by one line per frame up to
     * 8 and only then draws the text and a blinking next-page triangle. It shrinks one line per
     * frame once text is dismissed. A null array turns text mode off at once.
     */
    private void drawTextBox(Graphics g, String[] strArray) {
        if (strArray == null) {
            textActive = false;
            return;
        }
        if (textActive) {
            g.setColor(0x000000);
            g.fillRect(3, 60 - textLines * 5, textBoxWidth, textLines * 10);
            g.setColor(0xFFFFFF);
            g.drawRect(3, 60 - textLines * 5, textBoxWidth - 1, textLines *
                    10 - 1);
            if (textLines >= 8) {
                logBox.draw(g);
                g.setColor(0x00FF00);  /*下一页提示三角*/
                g.fillTriangle(textBoxWidth - 8,
                        textLines * 5 - 8 + 60 - ((GameCanvas.frameCount / 3) % 2),
                        textBoxWidth,
                        textLines * 5 - 8 + 60 - ((GameCanvas.frameCount / 3) % 2),
                        textBoxWidth - 4,
                        textLines * 5 - 4 + 60 - ((GameCanvas.frameCount / 3) % 2));
            } else {
                // Reloads the text on each growth frame and makes a grounded player idle, so the
                // player is not left mid-walk behind the box.
                logBox.setText(strArray[0]);
                textLines++;
                if (actors[playerIndex].states[1] == 1) {
                    actors[playerIndex].setAnim(0, 0);
                    actors[playerIndex].states[0] = 0;
                }
            }
        } else {
            if (textLines > 0) {
                g.setColor(0x000000);
                g.fillRect(3, 60 - textLines * 5, textBoxWidth, textLines * 10);
                g.setColor(0xFFFFFF);
                g.drawRect(3, 60 - textLines * 5, textBoxWidth - 1, textLines *
                        10 - 1);
                textLines--;
            }
        }
    }

    /**
     * Shows each one-time tutorial when the player comes within 60 px horizontally and 40 px
     * vertically of a stone, chest, ogre or fireball. The matching int slot is set to 1 and saved
     * at once.
     */
    private void checkActorTalk(int actorIndex, int playerIndex) {
        if (!actors[actorIndex].active) return;

        if (actorIndex == playerIndex) {
            return;
        }

        if (Math.abs(actors[playerIndex].getX() - actors[actorIndex].getX()) < 60 &&
                Math.abs(actors[playerIndex].getY() - actors[actorIndex].getY()) < 40) {
            switch (actors[actorIndex].type) {

                /*魔法石*/
                case 10:
                case 11:
                case 12:
                    if (pendingGemTalk) {
                        GameCanvas.setInt(4, 1);
                        GameCanvas.saveData();
                        pendingGemTalk = false;
                        this.textActive = true;
                        currentScript = gemText;
                    }
                    break;

                //chest
                case 13:
                    if (pendingBoxTalk) {
                        GameCanvas.setInt(3, 1);
                        GameCanvas.saveData();
                        pendingBoxTalk = false;
                        this.textActive = true;
                        currentScript = boxText;

                    }
                    break;
                case 15: //saw trap

                    if (pendingTrapTalk) {
                        GameCanvas.setInt(5, 1);
                        GameCanvas.saveData();
                        pendingTrapTalk = false;
                        this.textActive = true;
                        currentScript = trapText;
                    }
                    break;

                case 16: /*鬼火*/
                    if (pendingWispTalk) {
                        GameCanvas.setInt(2, 1);
                        GameCanvas.saveData();
                        pendingWispTalk = false;
                        this.textActive = true;
                        currentScript = wispText;
                    }
                    break;

            }
        }
    }

    /**
     * Plays effectFrames 0, 1 and 2 on consecutive frames beside the player, then stops. The x
     * shifts 22 px for facing 1, and the facing is passed as the draw transform.
     */
    private void drawEffect(Graphics g) {
        if (effectFrame == 3) {
            effectFrame = 0;
            effectActive = false;
        }
        if (effectActive) {
            GraphicsUtil.drawImageRegion(g,
                    effectFrames[effectFrame],
                    0, 0, 16, 19,
                    actors[playerIndex].posX - cameras[0].x + (actors[playerIndex].facing * 22) + effectOffsets[effectFrame][0],
                    actors[playerIndex].posY - cameras[0].y + effectOffsets[effectFrame][1], actors[playerIndex].facing);
            effectFrame++;
        }
    }

    /**
     * For each lost life, bar frame i is drawn at x = 1 + 15 * i, from 5 down to livesLeft + 1;
     * with 3 lives left, frames 5 and 4 are drawn at x 76 and 61. The chest counter shows
     * collected and total chests.
     */
    private void drawHud(Graphics g) {
        healthBar.draw(g, 0, 0, 0);
        for (int i = 5; i > livesLeft; i--) {
            healthBar.draw(g, i, 1 + (i * 15), 7);
        }
        box.draw(g, 0, 124, 2);
        box.draw(g, 1, 150, 5);

        numberFont.drawNumber(g, '0', 1,
                String.valueOf(totalChests - remainingChests),
                141, 5, 10, 10, Graphics.TOP | Graphics.LEFT);

        numberFont.drawNumber(g, '0', 1,
                String.valueOf(totalChests),
                157, 5, 10, 10, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Draws the cutscene panel with the current speaker's portrait and box.
     */
    private void drawMenuImage(Graphics g) {
        g.drawImage(menuBackground, menuX, menuY, Graphics.TOP | Graphics.LEFT);
        switch (speakerType) {
            case 0:
                kingIcon.draw(g, 0, 24, 84);
                narratorBox.draw(g);
                break;
            case 1:
                npcIcon.draw(g, 0, 98, 75);
                dialogBox.draw(g);
                break;
            case 2:
                priceIcon.draw(g, 0, 98, 75);
                dialogBox.draw(g);
                break;
        }
    }

    /**
     * Draws one frame per call and turns itself off after the last frame.
     */
    private void drawHitEffect(Graphics g) {
        if (hitEffectActive) {
            if (hitFrame < hitEffect.frameCount) {
                hitEffect.draw(g, hitFrame, hitX, hitY);
                hitFrame++;
            } else {
                hitFrame = 0;
                hitEffectActive = false;
            }
        }
    }

    /**
     * Keeps screen coordinates from the moment of the hit, so the effect stays put if the camera
     * then moves.
     */
    private void setHitEffect(int x, int y) {
        hitX = x - cameras[0].x;
        hitY = y - cameras[0].y;
        hitEffectActive = true;
    }

    /** ----------------------------------------------------------------------------------
     *
     *                                初始化设置
     ----------------------------------------------------------------------------------*/
    private void initSettings() {

        for (int i = 0; i < 3; i++) {
            effectFrames[i] = GraphicsUtil.loadImage("/effect" + i + ".png");
        }

        background = GraphicsUtil.loadImage("/bg.png");
        healthBar = new AnimatedSprite(GraphicsUtil.loadImage("/bar.png"), 14);
        healthBar.addFrame(6, 6, 118, 17);
        healthBar.addFrames(6, 24, 75, 5, 15, 5);
        healthBar.addFrame(0, 0, 6, 6);
        healthBar.build();
        healthBar.build();
        healthBar.build();
        healthBar.build();
        healthBar.build();
        healthBar.build();
        healthBar.build();
        numberFont = new AnimatedSprite(GraphicsUtil.loadImage("/number1.png"), 10);
        numberFont.addFrames(0, 0, 80, 11, 8, 11);
        box = new AnimatedSprite(GraphicsUtil.loadImage("/box.png"), 2);
        box.addFrame(0, 0, 15, 15);
        box.addFrame(15, 0, 7, 9);

        submenu = new AnimatedSprite(GraphicsUtil.loadImage("/submenu.png"), 4);
        submenu.addFrame(0, 0, 141, 150);
        submenu.addFrame(0, 150, 16, 17);
        submenu.addFrame(16, 151, 17, 17);
        submenu.addFrame(32, 151, 9, 16);


        menuBackground = GraphicsUtil.loadImage("/menubg.png");
        menuX = (GameCanvas.screenWidth - menuBackground.getWidth()) >> 1;
        menuY = (GameCanvas.screenHeight - menuBackground.getHeight()) >> 1;

        priceIcon = new AnimatedSprite(GraphicsUtil.loadImage("/price.png"), 1);
        priceIcon.build();
        npcIcon = new AnimatedSprite(GraphicsUtil.loadImage("/npc.png"), 1);
        npcIcon.build();
        kingIcon = new AnimatedSprite(GraphicsUtil.loadImage("/king.png"), 1);
        kingIcon.build();
        hitEffect = new AnimatedSprite(GraphicsUtil.loadImage("/d.png"), 4);
        hitEffect.addFrame(0, 0, 19, 16);
        hitEffect.addFrame(18, 0, 25, 25);
        hitEffect.addFrame(42, 0, 22, 30);
        hitEffect.addFrame(64, 0, 21, 28);

        dialogBox = new ScrollList(21, menuY + 12, 85, 140, 0, -1,
                0x202020, 0x0, false);
        narratorBox = new ScrollList(21, menuY + 15, GameCanvas.screenWidth - 42, 135, 0, -1,
                0x202020, 0x0, false);


        logBox = new ScrollList(3 + 5, 25, textBoxWidth - 5, 75, -1, -1,
                0x202020, 0x0, false);

        switch (mapIndex) {                       // 看后面消息剧情

            case 0:

                currentScript = herdScript;
                break;
            case 1:

                currentScript = kingScript;
                break;
            case 2:

                currentScript = explorerScript;
                break;
            case 5:

                currentScript = rescueScript;
                break;
            case 6:

                currentScript = weddingScript;
                break;
            default:
                currentScript = null;
                break;
        }
        if (currentScript != null && mapIndex != 6) {

            // Preloads the first speaker/text pair, leaving scriptPos at 2, the same way update
            // advances.
            if (currentScript[scriptPos].charAt(0) == '0') {
                speakerType = 0;
            } else if (currentScript[scriptPos].charAt(0) == '1') {
                speakerType = 1;
            } else if (currentScript[scriptPos].charAt(0) == '2') {
                speakerType = 2;
            }

            scriptPos++;
            if (speakerType == 0) {
                narratorBox.setText(currentScript[scriptPos]);
            } else if (speakerType == 1 || speakerType == 2) {
                dialogBox.setText(currentScript[scriptPos]);
            }
            scriptPos++;
        } else {
            setState(1);
        }
        menuBox = new ScrollList(23, menuY + 40, 130, 120, 0, -1,
                0x202020, 0x0, false);
        menuBox.setText(MenuScene.storyText);
    }


    //-----------------------------------------------------------------------
    // 场景设置方法 (公共接口)
    //-----------------------------------------------------------------------

    public final void setState(int state) {
        GameCanvas.paused = false;
        sceneState = state;
        currentScript = null;
    }

    /**
     * Drops the interface objects, saves mapIndex in byte slot 2 and resets the static life count
     * and scene state for the next level, then plays track 0.
     */
    public final void release() {
        dialogBox = null;
        narratorBox = null;
        logBox = null;
        menuBox = null;
        submenu = null;
        menuBackground = null;
        priceIcon = null;
        npcIcon = null;
        kingIcon = null;
        menuOpen = false;
        GameCanvas.setByte(2, mapIndex);
        GameCanvas.saveData();
        livesLeft = 5;
        sceneState = 0;
        GameCanvas.playMusic(0);
    }
}
