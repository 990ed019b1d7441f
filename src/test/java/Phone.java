import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, each start in a class loader of its own as
 * a phone would load it, sends keys as the emulator's window sends them, and reads the game's
 * state.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
			CLEAR = -8;

	/** Every GameCanvas state entered since the last start, in order */
	static final List<Integer> states = new ArrayList<>();

	private static Thread watcher;

	/** Starts the game; the records of the run before stay, as on a phone. */
	static void start() {
		RecordStoreManager kept = MIDletBridge.getMicroEmulator() == null ? null
				: MIDletBridge.getRecordStoreManager();
		if (watcher != null) {
			watcher.interrupt();
			try {
				watcher.join();
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}
		synchronized (states) {
			states.clear();
		}
		Headless.main(new String[] { "--appclasspath", "target/classes", "Main" });
		if (kept != null) {
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(kept);
		}
		watcher = new Thread(() -> {
			int last = Integer.MIN_VALUE;
			while (!Thread.currentThread().isInterrupted()) {
				try {
					int now = state();
					// -1 is no state: the canvas before its first frame
					if (now != last && now != Integer.MIN_VALUE && now != -1) {
						synchronized (states) {
							states.add(now);
						}
						last = now;
					}
					Thread.sleep(5);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Starts the game and goes through the start screens to the main menu with sound off. */
	static void toMainMenu(int languageRow) {
		start();
		awaitState(38);
		pause(100);
		for (int i = 0; i < languageRow; i++) {
			press(DOWN);
		}
		press(FIRE);
		awaitState(-3);
		await("intro loaded", () -> (Boolean) get("introLoaded"), 10000);
		press(SOFT_LEFT);
		awaitState(9);
		press(RIGHT);
		press(FIRE);
		awaitState(8);
		press(FIRE);
		awaitState(-4);
		pause(200);
	}

	/** Leaves the game by the main menu's exit, the last of its rows. */
	static void exit() {
		Object canvas = canvas();
		press(UP);
		press(FIRE);
		awaitState(-7);
		press(FIRE);
		Object midlet = get(canvas, "midlet");
		await("the game ends", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		pause(500);
	}

	/** Leaves the game, starts it again and opens the rankings (main menu row 3 without a career save). */
	static void restartToRankings() {
		exit();
		toMainMenu(0);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		awaitState(19);
		await("rankings", () -> !(Boolean) get("transitionBusy"), 2000);
	}

	/** What the phone shows, null while a MIDlet starts or ends */
	static Object canvas() {
		try {
			return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		} catch (RuntimeException ex) {
			return null;
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	static void press(int key) {
		down(key);
		up(key);
	}

	static void down(int key) {
		display().keyPressed(key);
		pause(90);
	}

	static void up(int key) {
		display().keyReleased(key);
		pause(90);
	}

	/** Presses digit keys, one after the other. */
	static void type(int... digits) {
		for (int d : digits) {
			press(digit(d));
		}
	}

	/** A record of the game's store, null where it is empty */
	static byte[] record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("dparty2", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}

	/** The key code of a digit key */
	static int digit(int d) {
		return '0' + d;
	}

	/** The GameCanvas state, MIN_VALUE while the game's canvas is not shown */
	static int state() {
		Object canvas = canvas();
		return canvas == null || !canvas.getClass().getName().equals("GameCanvas") ? Integer.MIN_VALUE
				: (Integer) get(canvas, "currentState");
	}

	static void awaitState(int state) {
		await("state " + state, () -> state() == state, 20000);
	}

	static void await(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in state " + state());
			}
			pause(10);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** A field of the canvas, or a static one of its class */
	static Object get(String name) {
		return get(canvas(), name);
	}

	static Object scene() {
		return get("gameSession");
	}

	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A static field of one of the game's classes, as the running game loaded it */
	static Object get(String className, String name) {
		try {
			Field field = gameClass(className).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
	}

	static Class<?> gameClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, canvas().getClass().getClassLoader());
	}

	/** The phone hides the game for most of a second and shows it again, as when a call comes in. */
	static void hideAndShow() {
		Object canvas = canvas();
		try {
			canvas.getClass().getMethod("hideNotify").invoke(canvas);
			pause(700);
			canvas.getClass().getMethod("showNotify").invoke(canvas);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** The texts of the game's current screen, painted once more onto a recorder */
	static List<String> texts() {
		List<String> texts = new ArrayList<>();
		Graphics recorder = new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void setColor(int color) {
			}

			public void setColor(int r, int g, int b) {
			}

			public void setFont(Font font) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void drawRect(int x, int y, int w, int h) {
			}

			public void drawImage(Image image, int x, int y, int anchor) {
			}
		};
		try {
			canvas().getClass().getMethod("paint", Graphics.class).invoke(canvas(), recorder);
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException(ex);
		}
		return texts;
	}

	/** All texts of the screen joined by one space, for searching */
	static String screen() {
		return String.join(" ", texts());
	}
}
