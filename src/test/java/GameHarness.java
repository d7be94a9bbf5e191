import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GameMIDlet headless in MicroEmulator on the stubs/handset.xml device. Each start loads the
 * game through a new MIDlet class loader (fresh static state). The one emulator of this JVM keeps
 * the record store in memory: start() begins with an empty one, restart() keeps it.
 */
public final class GameHarness {
	private static Common emulator;
	private static volatile int frames; // paints of the display so far
	private static ClassLoader game;    // the running game's MIDlet class loader

	/** Starts GameMIDlet on an empty record store and waits until its canvas is shown. */
	public static void start() throws Exception {
		launch(true);
	}

	/** Ends the game and starts it again on the record store it left. */
	public static void restart() throws Exception {
		launch(false);
	}

	private static void launch(boolean emptyStore) throws Exception {
		stop();
		if (emulator == null) { // Headless.main adds --rms memory, starts the MIDlet and returns
			Logger.setLocationEnabled(false);
			Headless.main(new String[] {"--device", "stubs/handset.xml", "GameMIDlet"});
			emulator = (Common) MIDletBridge.getMicroEmulator();
			DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(i -> frames++);
		} else {
			if (emptyStore) emulator.setRecordStoreManager(new MemoryRecordStoreManager());
			emulator.initMIDlet(true);
		}
		waitUntil("the game's canvas", 10000,
				() -> current() != null && current().getClass().getName().equals("GameCanvas"));
		game = current().getClass().getClassLoader();
	}

	/** Ends the game (GameMIDlet.exiting = true) and waits until its threads have ended. */
	public static void stop() throws Exception {
		if (game == null) return;
		halt();
		MIDletAccess a = MIDletBridge.getMIDletAccess(); // the game's loop died
		if (a != null && a.midlet.getClass().getClassLoader() == game) a.destroyApp(true);
		game = null;
	}

	/** Ends the game's loop but keeps its classes, for tests of their rules with nothing else running. */
	public static void halt() throws Exception {
		set("GameMIDlet", "exiting", true);
		threadsEnd(10000);
	}

	/** Waits until the game's threads (its loop among them) have ended. */
	public static void threadsEnd(long timeoutMs) throws Exception {
		waitUntil("the game's threads (MIDletThread-*) to end", timeoutMs, () -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("MIDletThread-") && t.isAlive()) return false;
			return true;
		});
	}

	public static Displayable current() {
		MIDletAccess a = MIDletBridge.getMIDletAccess();
		return a == null || a.getDisplayAccess() == null ? null : a.getDisplayAccess().getCurrent();
	}

	/** Queues a key event; the canvas gets it on the emulator's "event-thread". */
	public static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** Press, wait until a frame was painted after the key was handled, release, wait likewise. */
	public static void tap(int keyCode) throws Exception {
		hold(keyCode, 0);
	}

	public static void hold(int keyCode, int ms) throws Exception {
		press(keyCode);
		Thread.sleep(ms);
		frames(2); // the first paint may have been queued before the key
		release(keyCode);
		frames(2);
	}

	/** Waits until n more frames have been painted. */
	public static void frames(int n) throws Exception {
		int f = frames;
		waitUntil(n + " more frames", 5000, () -> frames >= f + n);
	}

	public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		waitUntil("a condition", timeoutMs, condition);
	}

	public static void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("waited " + timeoutMs + " ms in vain for " + what);
			Thread.sleep(10);
		}
	}

	/** A class of the running game, from its MIDlet class loader. */
	public static Class<?> type(String className) throws Exception {
		return Class.forName(className, true, game);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(String className, String name) throws Exception {
		return (T) declared(type(className), name).get(null);
	}

	public static void set(String className, String name, Object value) throws Exception {
		declared(type(className), name).set(null, value);
	}

	/** An instance field of obj, declared in its class or above. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object obj, String name) throws Exception {
		return (T) declared(obj.getClass(), name).get(obj);
	}

	public static void put(Object obj, String name, Object value) throws Exception {
		declared(obj.getClass(), name).set(obj, value);
	}

	public static Object scene() throws Exception {
		return get("GameCanvas", "scene");
	}

	/** The simple class name of GameCanvas.scene, or null. */
	public static String sceneName() throws Exception {
		Object s = scene();
		return s == null ? null : s.getClass().getSimpleName();
	}

	/** A new object of a game class, by the constructor with as many parameters as args. */
	public static Object make(String className, Object... args) throws Exception {
		for (Constructor<?> c : type(className).getDeclaredConstructors())
			if (c.getParameterCount() == args.length) {
				c.setAccessible(true);
				return c.newInstance(args);
			}
		throw new NoSuchMethodException(className + " with " + args.length + " parameters");
	}

	/** Calls the method of that name and parameter count; a Class as target calls a static one. */
	@SuppressWarnings("unchecked")
	public static <T> T call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Method m : k.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return (T) m.invoke(target instanceof Class ? null : target, args);
				}
		throw new NoSuchMethodException(c.getName() + "." + name);
	}

	private static Field declared(Class<?> c, String name) throws Exception {
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Field f : k.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(c.getName() + "." + name);
	}
}
