/*
 * Drives the game's single canvas: each frame it applies queued music, snapshots key state,
 * updates and draws the current Scene, then overlays a grid-of-squares transition. Scene swaps
 * requested through changeScene are deferred to updateScene, which waits until any running
 * transition has finished before releasing the old scene and constructing the new one. Key events
 * build up in bit masks, and paint copies them into per-frame snapshots that wasPressed,
 * wasReleased and isHeld read. All state is static, and a 52-byte block plus ten strings is kept
 * as save data, which is loaded or created at construction.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Scene {
	/**
	 * Each digit, pound and star key owns one bit, so several keys can be tested with one mask;
	 * the device-specific codes in keyToMask use higher bits from 4096 to 262144.
	 */
	private static final int K_0 = 1;
	private static final int K_1 = 2;
	private static final int K_2 = 4;
	private static final int K_3 = 8;
	private static final int K_4 = 16;
	private static final int K_5 = 32;
	private static final int K_6 = 64;
	private static final int K_7 = 128;
	private static final int K_8 = 256;
	private static final int K_9 = 512;
	private static final int K_POUND = 1024;
	private static final int K_STAR = 2048;
	
	/**
	 * Live masks changed by the key callbacks between frames; saveKeyState clears the pressed and
	 * released bits each frame, while held bits stay until the key is released.
	 */
	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	
	/**
	 * Per-frame snapshots that the query methods read, so a scene sees one stable key state for a
	 * whole update.
	 */
	private static int prevHeld = 0;
	private static int prevPressed = 0;
	private static int prevReleased = 0;
	
	public static int frameCount = 0;

	public static boolean paused = false;
	
	/**
	 * Set to a fixed 176 by 204 in initSettings; the view size used for clipping and fills starts
	 * equal to it.
	 */
	public static int screenWidth, screenHeight, offsetX, offsetY, viewWidth, viewHeight;
	public static Graphics graphics = null;
	
	public static boolean inputEnabled = true;
	public static boolean updateEnabled = true;
	public static boolean renderEnabled = true;
	
	public static Scene scene = null;
	/**
	 * A requested scene id waits here until updateScene builds it.
	 */
	private static boolean sceneChangePending = false;
	public static int nextScene = 0;
	
	private static boolean eventPending = false;
	private static int eventArg = 0;
	
	/**
	 * transitionStep counts frames from 0, or from 1 for type 3; odd types uncover the screen and
	 * even types cover it.
	 */
	private static boolean transitionActive = false;
	private static int transitionType = 0;
	private static String transitionText = null;
	private static int transitionStep;
	
	/**
	 * saveBytes holds 52 bytes: single bytes at offsets 0 to 3, then twelve big-endian ints at 4 +
	 * index*4, so int 0x0b ends at byte 51.
	 */
	private static byte[] saveBytes = null;
	private static StringBuffer[] saveStrings = null;
	
	private static MusicPlayer music = null;
	
	/**
	 * playMusic only records a request; paint applies it at the next frame.
	 */
	private static boolean musicChanged = false;
	/**
	 * When set, the next frame starts the current player if sound is on; the flag stays set while
	 * sound is off or there is no player.
	 */
	public static boolean musicPending = false;
	
	private static int musicId = 0;
	
	public GameCanvas() {
		initSettings();
	}
	
	private static void applyMusic() {
		if (!musicChanged) return;
		musicChanged = false;
		
		if (music != null) { music.stop(); }
		
		// Id -1 builds the MIDI player and starts it at once when sound is on; id 1 builds the wav
		// player but leaves it for playPendingMusic; any other id leaves no player.
		if (musicId == -1) {
			music = new MusicPlayer("/11.mid", "audio/midi", -1);
		}
		else if (musicId == 1) {
			music = new MusicPlayer("/hurt.wav", "audio/x-wav", 1);
		}
		else {
			music = null;
		}
		
		if (MenuScene.soundOn && musicId == -1) { music.play(); }
	}
	
	public static void playMusic(int id) {
		musicChanged = true;
		musicId = id;
	}
	
	private static void playPendingMusic() {
		if (musicPending && MenuScene.soundOn && music != null) {
			music.play();
			musicPending = false;
		}
	}
	
	private void initSettings() {
		setFullScreenMode(true);
		
		screenWidth = 176;
		screenHeight = 204;
		
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		
		// Save data must be in memory before the reads below; on a first run defaults are also
		// written to storage.
		loadOrInit();
		
		// Byte 0 holds 1 while sound is off; the first run's default is 1, so sound starts off.
		MenuScene.soundOn = getByte(0) != 1;
		GameScreen.stageIndex = getInt(0);
		
		// Each talk flag stays pending unless its saved int is exactly 1.
		GameScreen.pendingWispTalk = getInt(2) != 1;
		GameScreen.pendingBoxTalk = getInt(3) != 1;
		GameScreen.pendingGemTalk = getInt(4) != 1;
		GameScreen.pendingTrapTalk = getInt(5) != 1;
		
		System.gc();
		
		// scene is still null here, so this request gets no covering transition and the splash
		// scene is built on the first refresh.
		changeScene(1);
	}
	
	/**
	 * Called once per frame by the loop thread; serviceRepaints waits until paint has run, so
	 * update and drawing happen inside the frame.
	 */
	public final void refresh() {		
		updateScene();
		
		repaint();
		serviceRepaints();
	}
	
	private static void updateScene() {
		// scene changes and events wait until the transition has finished
		if (transitionActive) return;
		
		// The old scene is released and collected before the new one is constructed, so its
		// resources can be reclaimed before the new scene allocates.
		if (sceneChangePending) {
			inputEnabled = false;
			clearKeys();
			
			sceneChangePending = false;
			
			if (scene != null) {
				scene.release();
				scene = null;
			}
			System.gc();
			
			// beginTransition(1) picks a random odd type, 5, 7 or 9, that uncovers the new scene.
			beginTransition(1);
			
			// Ids other than 1, 2 and 6 leave scene null, and paint then draws nothing.
			switch (nextScene) {
			case 1:
				scene = new SplashScene();
				break;
			case 2:
				scene = new MenuScene();
				break;
			case 6:
				scene = new GameScreen();
				break;
			}
			
			System.gc();
			
			return;
		}
		
		if (eventPending) {
			eventPending = false;
			scene.setState(eventArg);
		}
	}
	
	public final void paint(Graphics g) {
		applyMusic();
		playPendingMusic();
		
		try {
			
			graphics = g;
			
			// Keys are snapshotted before update so each press is reported for one frame; with
			// input disabled all masks are zeroed instead.
			if (scene != null) {
				if (inputEnabled) {
					saveKeyState();
				}
				else {
					clearKeys();
				}
				
				if (updateEnabled) {
					scene.update();
				}
				
				if (renderEnabled) {
					scene.render(g);
				}
				
				frameCount++;
				
				//////////////////////////////////////////////////////////////////////////////
				// drawTransition
				if (transitionActive) {
					boolean done = false;
					
					setClip();
					graphics.setColor(0);
					
					switch (transitionType) {
					// odd types: black squares shrinking away
					case 1:
					case 3:
					case 5:
					case 7:
					case 9:
						// Each 16-pixel cell gets a black square inset by transitionStep on every
						// side: fully black at step 0 and zero width at step 8, so the effect
						// lasts nine frames. The loops include screenHeight/16 and screenWidth/16
						// to cover the partial last row (204/16 = 12).
						for (int i=screenHeight/16; i>=0; i--) {
							for (int j=screenWidth/16; j>=0; j--) {
								graphics.fillRect((j*16)+transitionStep, (i*16)+transitionStep, 16-(transitionStep<<1), 16-(transitionStep<<1));
							}
						}
						if ((transitionStep<<1) >= 16) {
							transitionActive = false;
						}
						break;
						
					// even types: black squares growing from the cell centres
					case 2:
					case 4:
					case 6:
					case 8:
					case 10:
						for (int i=screenHeight/16; i>=0; i--) {
							for (int j=screenWidth/16; j>=0; j--) {
								// A square of side 2*step centred in each cell; it fills the cell
								// at step 8 and the transition ends at step 9, since 18 > 16.
								graphics.fillRect(( (j*16) + 8 - transitionStep), ((i*16) + 8 - transitionStep), (transitionStep<<1), (transitionStep<<1));
							}
						}
						if ((transitionStep<<1) > 16) {
							done = true;
							transitionActive = false;
						}
						// On the closing frame the text, if any, is drawn centred in white with a
						// black outline over a cleared black screen.
						if (done && (transitionText != null)) {
							clearScreen(0);
							GraphicsUtil.setFontSize(1);
							GraphicsUtil.drawOutlinedString(graphics, transitionText, (screenWidth - GraphicsUtil.stringWidth(transitionText))>>1, (screenHeight - GraphicsUtil.fontHeight)>>1, 0xffffff, 0, 16);
						}
						break;
					}
					
					transitionStep++;
				}
				// end drawTransition
				//////////////////////////////////////////////////////////////////////////////
				
			}
			
		}
		catch (RuntimeException e) {
			// A failing frame is printed and dropped rather than thrown out of paint.
			e.printStackTrace();
		}
	}
	
	public final void release() {
		// Frees the current scene and GraphicsUtil's cached resources; GameMIDlet.destroyApp calls
		// this on shutdown.
		scene.release();
		GraphicsUtil.clearResourceCache();
		System.gc();
	}
	
	/**
	 * Returns 0 for unmapped codes, so they change no mask.
	 */
	private static final int keyToMask(int keyCode) {
		int mask = 0;
		
		switch (keyCode) {
		// device-specific key codes
		case -22:
			mask = 131072;
			break;
			
		case -21:
			mask = 65536;
			break;
			
		case -20:
			mask = 262144;
			break;
			
		case -6:
			mask = 8192;
			break;
			
		case -5:
			mask = 32768;
			break;
			
		case -2:
			mask = 16384;
			break;
			
		case -1:
			mask = 4096;
			break;
			
		case Canvas.KEY_POUND:
			mask = K_POUND;
			break;
			
		case Canvas.KEY_STAR:
			mask = K_STAR;
			break;
			
		case Canvas.KEY_NUM0:
			mask = K_0;
			break;
			
		case Canvas.KEY_NUM1:
			mask = K_1;
			break;
		
		case Canvas.KEY_NUM2:
			mask = K_2;
			break;
			
		case Canvas.KEY_NUM3:
			mask = K_3;
			break;
			
		case Canvas.KEY_NUM4:
			mask = K_4;
			break;
			
		case Canvas.KEY_NUM5:
			mask = K_5;
			break;
			
		case Canvas.KEY_NUM6:
			mask = K_6;
			break;
			
		case Canvas.KEY_NUM7:
			mask = K_7;
			break;
			
		case Canvas.KEY_NUM8:
			mask = K_8;
			break;
			
		case Canvas.KEY_NUM9:
			mask = K_9;
			break;
			
		default:
			mask = 0;
			break;
		}
		
		return mask;
	}
	
	public final void keyPressed(int keyCode) {
		// While input is off, key events wipe all masks instead of being recorded.
		if (!inputEnabled) { clearKeys(); return; }
		
		int key = keyToMask(keyCode);
		// A press sets both the one-frame pressed bit and the held bit.
		pressedKeys |= key;
		heldKeys |= key;
	}
	
	public final void keyReleased(int keyCode) {
		if (!inputEnabled) { clearKeys(); return; }
		
		int key = keyToMask(keyCode);
		releasedKeys |= key;
		// A release clears the held bit but sets the released bit for one frame.
		heldKeys &= ~key;
	}
	
	private static final void clearKeys() {
		heldKeys = pressedKeys = releasedKeys = prevPressed = prevHeld = prevReleased = 0;
	}
	
	private static final void saveKeyState() {
		prevPressed = pressedKeys;
		prevHeld = heldKeys;
		prevReleased = releasedKeys;
		// Pressed and released are edge events, so they are consumed once copied; held carries
		// over to later frames.
		pressedKeys = releasedKeys = 0;
	}
	
	public static final boolean wasPressed(int keyMask) {
		if ((prevPressed & keyMask) != 0) return true;
		return false;
	}
	
	public static final boolean wasReleased(int keyMask) {
		if ((prevReleased & keyMask) != 0) return true;
		return false;
	}
	
	public static final boolean isHeld(int keyMask) {
		if ((prevHeld & keyMask) != 0) return true;
		return false;
	}
	
	public final void update() { }
	
	public final void render(Graphics g) { }
	
	/**
	 * Maps the requested type to the one drawn: 2 becomes 4, values up to 1 gain 4, 6 or 8, and
	 * larger values are kept. For example, a random remainder of 1 adds (1 + 2) << 1 = 6, turning
	 * 1 into 7. Even types 4 to 10 switch off input, update and render, so only the covering
	 * squares change.
	 */
	private static void beginTransition(int anim) {
		transitionActive = true;
		transitionType = anim;
		transitionStep = 0;
		
		if (transitionType == 2) {
			transitionType = 4;
		}
		else if (transitionType <= 2) {
			transitionType += (((Math.abs(new Random().nextInt()) % 3) + 2)<<1);
		}
		
		if (transitionType == 3) {
			transitionStep = 1;
		}
		else if (transitionType == 4 || transitionType == 6 || transitionType == 8 || transitionType == 10) {
			inputEnabled = false;
			updateEnabled = false;
			renderEnabled = false;
		}
	}
	
	private static final void showTransition(int anim, String s) {
		beginTransition(anim);
		
		transitionText = s;
	}
	
	/**
	 * Disables input at once and queues the id; if a scene is showing, it starts a covering type-4
	 * transition with the given text, and updateScene waits for that to end before swapping.
	 */
	public static final void changeScene(int newScene) {
		inputEnabled = false;
		clearKeys();
		
		sceneChangePending = true;
		nextScene = newScene;
		
		if (scene != null) {
			showTransition(2, "读取数据中!请稍侯...");
		}
	}
	
	public static final void setClip() {
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}
	
	public static final void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
	}
	
	/**
	 * Unlike fillScreen, resets the clip to the view first.
	 */
	public static final void clearScreen(int color) {
		setClip();
		
		graphics.setColor(color);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
	}
	
	/**
	 * Only records that the canvas was hidden; showNotify does not clear it.
	 */
	public final void hideNotify() {
		paused = true;
	}

	public final void showNotify() {
		
	}
	
	/**
	 * Byte 0 set to 1 means sound starts off on a first run; each of the ten strings defaults to
	 * its own index digit.
	 */
	private static void initDefaultData() {
		saveBytes = new byte[(0x0a*4) + 12];
		saveStrings = new StringBuffer[10];
		
		for (int i=0; i<saveStrings.length; i++) {
			saveStrings[i] = new StringBuffer();
		}
		
		setByte(0x00, 1);
		setByte(0x02, 0);
		setByte(0x03, 0);
		
		setInt(0x00, 0);
		setInt(0x01, 0);
		setInt(0x02, 0);
		setInt(0x03, 0);
		setInt(0x04, 0);
		setInt(0x05, 0);
		setInt(0x06, 0);
		setInt(0x07, 0);
		setInt(0x08, 0);
		setInt(0x09, 0);
		setInt(0x0a, 0);
		setInt(0x0b, 0);
		
		setString(0x00, "0");
		setString(0x01, "1");
		setString(0x02, "2");
		setString(0x03, "3");
		setString(0x04, "4");
		setString(0x05, "5");
		setString(0x06, "6");
		setString(0x07, "7");
		setString(0x08, "8");
		setString(0x09, "9");
	}
	
	/**
	 * Reads 52 raw bytes, then for each of the ten strings a big-endian 16-bit length followed by
	 * that many big-endian 16-bit chars; returns false when GraphicsUtil.loadSaveData finds no
	 * record.
	 */
	private static boolean loadData() {
		byte[] data;
		if ((data = GraphicsUtil.loadSaveData()) == null) return false;
		
		saveBytes = new byte[(0x0a*4) + 12];
		saveStrings = new StringBuffer[10];
		
		System.arraycopy(data, 0, saveBytes, 0, (0x0a*4) + 12);
		
		int i = (0x0a*4) + 12;
		for (int str=0; str<saveStrings.length; str++) {
			short length = (short)(((data[i]<<8)&0xff00) | ((data[i+1])&0xff));
			i+=2;
			saveStrings[str] = new StringBuffer();
			for (int j=0; j<length; j++) {
				saveStrings[str].append((char)(((data[i]<<8)&0xff00) | ((data[i+1])&0xff)));
				i+=2;
			}
		}
		
		return true;
	}
	
	public static void saveData() {
		int size = (0x0a*4) + 12;
		// Each string adds 2 bytes for its length plus 2 per char; the defaults give 52 +
		// 10*(1+1)*2 = 92 bytes.
		for (int i=0; i<saveStrings.length; i++) size += ((saveStrings[i].length() + 1)<<1);
		
		byte[] data = new byte[size];
		System.arraycopy(saveBytes, 0, data, 0, (0x0a*4) + 12);
		
		int i = (0x0a*4) + 12;
		for (int str=0; str<saveStrings.length; str++) {
			short length = (short)saveStrings[str].length();
			data[i] =   (byte)((length>>8)&0xff);
			data[i+1] = (byte)(length&0xff);
			i+=2;
			for (int j=0; j<saveStrings[str].length(); j++) {
				data[i] = (byte)((saveStrings[str].charAt(j)>>8)&0xff);
				data[i+1] = (byte)(saveStrings[str].charAt(j)&0xff);
				i+=2;
			}
		}
		
		GraphicsUtil.saveSaveData(data);
	}
	
	private static void loadOrInit() {
		// With no stored record, defaults are built and written right away so the next launch
		// finds one.
		if (!loadData()) {
			initDefaultData();
			saveData();
		}
	}
	
	public static byte getByte(int i) {
		return saveBytes[i];
	}
	
	public static void setByte(int i, int v) {
		saveBytes[i] = (byte)v;
	}
	
	private static int getInt(int i) {
		// Rebuilds the int from four big-endian bytes, masking each shifted byte to drop the sign
		// extension of Java's signed byte; bytes 0, 0, 1, 0x2C give 300.
		return (((saveBytes[4+(i*4)]<<24)&0xff000000) | ((saveBytes[5+(i*4)]<<16)&0x00ff0000) | ((saveBytes[6+(i*4)]<<8)&0x0000ff00) | ((saveBytes[7+(i*4)])&0x000000ff));
	}
	
	public static void setInt(int i, int v) {
		// Stores v big-endian in bytes 4+4i to 7+4i, so valid indices are 0 to 11.
		saveBytes[4+(i*4)] = (byte)((v>>24)&0xff);
		saveBytes[5+(i*4)] = (byte)((v>>16)&0xff);
		saveBytes[6+(i*4)] = (byte)((v>>8)&0xff);
		saveBytes[7+(i*4)] = (byte)(v&0xff);
	}
	
	private static void setString(int i, String s) {
		saveStrings[i] = new StringBuffer(s);
	}

	public final void setState(int i) { }
}
