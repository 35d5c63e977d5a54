/*
 * Sets AppContext, reads the saved options and builds the MahjongView and AdService in onCreate,
 * then ties them to the activity's life: onResume clears the idle flag, starts the ad poller and
 * restarts the music, and onPause does the reverse and releases the sound. Static fields carry
 * options and ad state to the view, and volatile instance flags form the rewarded-video handshake
 * with AdService. Window changes asked for by the game thread are posted to the main-looper
 * handler.
 */
package jp.ralrerel.majan17;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The launcher activity. It hosts the MahjongView, owns the flags the game reads, and runs the
 * work the game thread posts to the UI thread. Ads and the rewarded video go to AdService.
 */
public class Majan17 extends Activity {
	// Ad state read by the view. AdService shows no ads, so these keep their values.
	static boolean isAlwaysAd;
	/**
	 * Starts true and nothing here changes it, so the view treats the banner as hidden.
	 */
	static boolean isAdNoVisible = true;
	static int adHeight;
	static int adWidth;
	static volatile boolean adShowing;
	static boolean portraitAds;

	/** True while the activity is in the background; the game loop then idles. */
	static volatile boolean isWaiting;
	/** Set by the game thread, which waits until applyOrientation clears it. */
	static volatile boolean orientationPending;
	static boolean fullScreen;
	/** The option "ﾅﾋﾞｹﾞｰｼｮﾝﾊﾞｰ 表示無し" as it stood at start. */
	static boolean hideSystemBars;
	static boolean hideKeyButton;
	static boolean compactTouch;
	static boolean shiftCallButtons;
	static boolean touchMode = true;
	static boolean isEmulator;
	static boolean forceTouch;
	static boolean longPressEnabled;
	/** Key of the ranking requests; null makes the view use its fixed one. */
	static String userCode;

	// Rewarded-video handshake between the game thread and AdService.
	volatile boolean movieRequested;
	volatile boolean movieReady;
	volatile boolean movieFailed;
	volatile boolean moviePlaying;
	/** While true, every touch on the view goes to onScreenTapped. */
	volatile boolean tapWaiting;

	Handler handler;
	private MahjongView view;
	private AdService ads;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before loadOptions, because ConfigStore finds its files through this context.
		AppContext.appContext = getApplicationContext();
		// Bound to the main looper, so work posted from the game thread runs on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		// The statics outlive an activity; this window is not full screen yet.
		fullScreen = false;
		// Runs before the view exists, so hideSystemBars is known by the showSystemBars call
		// below, and the keep-screen-on flag is set before the content is shown.
		loadOptions();
		view = new MahjongView(this);
		view.setGame(this);
		// Gives the view the current orientation and display size before the first layout.
		setupOrientation(getResources().getConfiguration());
		ads = new AdService(this, view);
		setContentView(view);
		view.requestFocus();
		showSystemBars(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isWaiting = false;
		view.clearState();
		// The poller runs only between onResume and onPause, so no rewarded-video flag is answered
		// while the activity is in the background.
		ads.start();
		resumeMusic();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isWaiting = true;
		view.clearUserState();
		ads.stop();
		view.releaseSound();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupOrientation(newConfig);
	}

	/**
	 * Applies the game's orientation code: 1 or -1 is landscape, anything else portrait. Then
	 * releases the game thread waiting on orientationPending.
	 */
	void applyOrientation(int orientation) {
		try {
			// Example: codes 1 and -1 request landscape; 0, 2 or any other code requests portrait.
			setRequestedOrientation(orientation == 1 || orientation == -1
					? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} finally {
			// In a finally block, so the waiting game thread is released even if the request
			// throws.
			Majan17.orientationPending = false;
		}
	}

	/**
	 * Ends the app; callable from any thread.
	 */
	void quit() {
		handler.post(this::finish);
	}

	@SuppressWarnings("deprecation")
	void setFullScreen(final boolean on) {
		// The field changes at once, so the game reads the new value before the posted window
		// change has run.
		fullScreen = on;
		handler.post(() -> getWindow().setFlags(on ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
				WindowManager.LayoutParams.FLAG_FULLSCREEN));
	}

	/**
	 * Shows or hides the navigation bar when the option to hide it is on; otherwise it stays.
	 * The view keeps its size either way.
	 */
	@SuppressWarnings("deprecation")
	void showSystemBars(boolean show) {
		if (!hideSystemBars) {
			return;
		}
		// LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION are always set, so the layout keeps the same
		// size whether the bar shows or not; only the hiding flags depend on show.
		final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| (show ? 0 : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		handler.post(() -> getWindow().getDecorView().setSystemUiVisibility(flags));
	}

	/**
	 * Nothing reacts to long presses; longPressEnabled is false, so the view does not call this.
	 */
	void setLongPressed(boolean pressed) {
	}

	/**
	 * Switches ad-free mode (the 24 hour reward).
	 */
	void setAdFree(boolean on) {
		ads.setAdFree(on);
	}

	/**
	 * Shows an interstitial; adShowing is true until it closes.
	 */
	void showInterstitial() {
		ads.showInterstitial();
	}

	void setActive(boolean on) {
		ads.setActive(on);
	}

	void onScreenTapped() {
		ads.onScreenTapped();
	}

	/**
	 * Restarts the music stopped by onPause or a touch, once loadImages has started it; before
	 * that the view has no player and playBgm would fail.
	 */
	void resumeMusic() {
		// view.bgm stays null until loadImages, so an early onResume leaves the music off.
		if (view.bgm != null) {
			view.playBgm(true);
		}
	}

	private void setupOrientation(Configuration config) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		view.setupOrientation(config.orientation, metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Reads the options that take effect on restart from the saved "config" record: hidden
	 * navigation bar (flags 0x1000) and no screen sleep (configSpeed bit 0).
	 */
	private void loadOptions() {
		// Reset first, because the static outlives the activity and a failed read must leave the
		// default.
		hideSystemBars = false;
		// The record starts with three ints: an unused one, the flags and configSpeed. A record
		// shorter than 12 bytes ends in EOFException. With only 8 bytes the navigation option
		// still applies, but the screen may sleep.
		try (DataInputStream in = ConfigStore.openInput("config", 0)) {
			in.readInt();
			hideSystemBars = (in.readInt() & 0x1000) != 0;
			if ((in.readInt() & 1) != 0) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (IOException e) {
			// not saved yet: defaults
		}
	}
}
