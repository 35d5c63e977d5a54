/*
 * Hosts the game under Robolectric, for the tests and for a scripted run. start builds the Majan17
 * activity, finds its MahjongView and feeds it the surface callbacks a device would, and run turns
 * one text command into key, touch or dialog events, each followed by waits. waitFor is the clock:
 * it idles the main looper, applies a requested rotation and sleeps, while the game's own thread
 * keeps running in real time. field, set and call reach the view's private members by reflection,
 * and screen reads the bitmap the game draws into.
 */
package jp.ralrerel.majan17;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Robolectric is the host. Launches Majan17, does the host's part (surface callbacks,
 * main looper) and plays the commands of the file named by -Dplay, one per line:
 * {@code wait MS}, {@code key NAME} (a KeyEvent.KEYCODE_ name, e.g. DPAD_DOWN), {@code tap X Y}
 * (view pixels), {@code restart} (launches the app again), {@code dialog OK TEXT} or
 * {@code dialog Cancel} (types into the open dialog and presses the button). The screen is written to target/play/NN.png after each step. With -Dserver=on
 * the news and ranking requests go to the stand-in InfoServer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	/**
	 * controller, activity and view are replaced on every start, so start must come before any
	 * other method.
	 */
	ActivityController<Majan17> controller;
	Majan17 activity;
	MahjongView view;
	/** The host whose game runs now. */
	static Play running;

	@Test
	public void play() throws Exception {
		if ("on".equals(System.getProperty("server"))) {
			new InfoServer(0).useAsProxy();
		}
		start();
		File dir = new File("target/play");
		dir.mkdirs();
		int step = 0;
		// Blank lines and lines starting with # are skipped and use up no picture number, so
		// pictures run 00, 01, ... over the commands actually run.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			run(line);
			String png = String.format("target/play/%02d.png", step++);
			try (FileOutputStream out = new FileOutputStream(png)) {
				screen().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(line + " -> state " + field("screenState") + ", " + png);
		}
	}

	/** Launches the activity and brings the surface up, as a device would. */
	void start() throws Exception {
		// The game thread of an earlier start would go on drawing into the shared painter.
		if (running != null) {
			running.set("mainLoopThread", null);
		}
		// setup takes the activity through creation, resume and the first layout, so the view has
		// its size before the surface calls.
		controller = Robolectric.buildActivity(Majan17.class).setup();
		activity = controller.get();
		// find walks the view tree depth first and returns the first MahjongView, or null when
		// there is none.
		view = find(activity.getWindow().getDecorView());
		running = this;
		SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// surfaceCreated comes before surfaceChanged with the view's own size, the order a device
		// follows; the 3 s wait lets the game thread reach its first screen.
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		waitFor(3000);
	}

	void run(String command) throws Exception {
		// Commands split on whitespace, so key names and coordinates must be single words; only
		// dialog text keeps its spaces, by a second split into three parts.
		String[] w = command.split("\\s+");
		if (w[0].equals("wait")) {
			waitFor(Integer.parseInt(w[1]));
		} else if (w[0].equals("key")) {
			// The name is looked up as a KeyEvent field, so an unknown name throws
			// NoSuchFieldException.
			int code = KeyEvent.class.getField("KEYCODE_" + w[1]).getInt(null);
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
			KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
			// BUTTON_ keys come from a gamepad, whose releases the game sees too.
			if (w[1].startsWith("BUTTON_")) {
				down.setSource(InputDevice.SOURCE_GAMEPAD);
				up.setSource(InputDevice.SOURCE_GAMEPAD);
			}
			activity.dispatchKeyEvent(down);
			// Down and up are 100 ms apart with 400 ms after, so a key command lasts at least 500
			// ms. HelpTest's one-page-per-key check relies on a 100 ms press staying shorter than
			// the key repeat.
			waitFor(100);
			activity.dispatchKeyEvent(up);
			waitFor(400);
		} else if (w[0].equals("dialog")) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (w.length > 2) {
				((EditText) shadowOf(dialog).getView()).setText(command.split("\\s+", 3)[2]);
			}
			// Any word other than OK presses the negative button.
			dialog.getButton(w[1].equals("OK") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor(500);
		} else if (w[0].equals("restart")) {
			start();
		} else if (w[0].equals("tap")) {
			float x = Float.parseFloat(w[1]), y = Float.parseFloat(w[2]);
			long t = SystemClock.uptimeMillis();
			// Both events share the down time t, and the up is stamped t+100 to match the 100 ms
			// wait between them.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			waitFor(100);
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
			waitFor(400);
		} else {
			// An unknown command stops a play file at that line.
			throw new IllegalArgumentException("unknown command: " + command);
		}
	}

	/** Lets the game thread run for ms while the main looper works off what it posts. */
	void waitFor(long ms) throws InterruptedException {
		// Uses wall-clock time because the game thread runs in real time; one pass runs even when
		// ms is 0, and each pass sleeps 10 ms.
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// rotate runs on every pass, so an orientation the game asks for is carried out within
			// one pass of any wait.
			rotate();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Waits until the game reaches state, 30 s at most, and returns the state it is in. */
	int awaitState(int state) throws Exception {
		// 600 passes of waitFor(50) bound the wait at about 30 s. The state is read again
		// afterwards, so a timeout returns the state actually reached and assertEquals shows it.
		for (int i = 0; i < 600 && (int) field("screenState") != state; i++) {
			waitFor(50);
		}
		return (int) field("screenState");
	}

	/** The host's part of a rotation the activity asked for: new configuration, then the surface. */
	void rotate() {
		int requested = activity.getRequestedOrientation();
		boolean land = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Only a mismatch between the asked orientation and the current configuration changes
		// anything, so passes with nothing pending do nothing.
		if (requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !land
				|| requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && land) {
			RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
			activity.onConfigurationChanged(activity.getResources().getConfiguration());
			View root = activity.getWindow().getDecorView();
			// The root is measured with its old height as the width and its old width as the
			// height, swapping the sides, and laid out so the view has its new size before
			// surfaceChanged passes it on.
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
			view.surfaceChanged(shadowOf(view).getFakeSurfaceHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	/** Runs the stand-in news and ranking server around a test, so the start reaches the title. */
	static class Server extends ExternalResource {
		InfoServer server;

		@Override
		protected void before() throws Exception {
			// Port 0 lets the system choose a free port, and useAsProxy then routes the game's
			// requests to it; after stops it once the test ends, even when the test failed.
			server = new InfoServer(0);
			server.useAsProxy();
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	Object field(String name) throws Exception {
		// Field names are checked only at run time, so a renamed field throws
		// NoSuchFieldException; primitive values come back boxed, hence the casts in the tests.
		Field f = MahjongView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(view);
	}

	/** Calls the view's method of that name that takes as many arguments. */
	Object call(String name, Object... args) throws Exception {
		// Methods are matched by name and argument count only, and the first match
		// getDeclaredMethods lists is taken, so overloads with the same count are not told apart.
		for (Method m : MahjongView.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(view, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	void set(String name, Object value) throws Exception {
		Field f = MahjongView.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(view, value);
	}

	Bitmap screen() throws Exception {
		// The screenImage field is read on each call, so a Sprite replaced after a layout change
		// is picked up.
		return ((Sprite) field("screenImage")).bitmap;
	}

	static MahjongView find(View v) {
		if (v instanceof MahjongView) {
			return (MahjongView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MahjongView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
