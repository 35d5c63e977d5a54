// Stand-in for the ad service (banner, interstitial and rewarded video), not the real service.
// It shows no ads. Its rewarded video is only a pretend one: ready at once, and ended by a touch.
package jp.ralrerel.majan17;

/**
 * Plain stand-in for the ads of Majan17. Banners and interstitials are never shown. While the
 * activity is resumed, a poller thread answers the rewarded-video flags the game thread raises:
 * a request is ready at once, and a playing video waits for a touch, which earns the reward.
 */
final class AdService {
	/**
	 * Pause between two answers, so a requested video is ready, and a playing one starts taking
	 * touches, within about 30 ms of the game thread raising the flag.
	 */
	private static final long POLL_MS = 30;

	private final Majan17 activity;
	private final MahjongView view;
	/**
	 * Non-null only between start and stop; both lock this object, so repeated start calls still
	 * run a single thread.
	 */
	private Thread poller;

	AdService(Majan17 activity, MahjongView view) {
		this.activity = activity;
		this.view = view;
	}

	synchronized void start() {
		if (poller == null) {
			poller = new Thread(this::poll, "AdService");
			poller.setDaemon(true);
			poller.start();
		}
	}

	synchronized void stop() {
		if (poller != null) {
			poller.interrupt();
			// Cleared at once, so a start right after stop makes a fresh thread even while the old
			// one is still leaving its sleep.
			poller = null;
		}
	}

	/**
	 * Ad-free mode. No banner is ever shown, so there is nothing to hide: isAdNoVisible stays
	 * true.
	 */
	void setAdFree(boolean on) {
	}

	/**
	 * Shows nothing, so adShowing stays false and the game does not wait.
	 */
	void showInterstitial() {
	}

	/**
	 * Allows or forbids the banner; there is none.
	 */
	void setActive(boolean on) {
	}

	/**
	 * A touch while the video plays ends it: the reward is granted before moviePlaying is
	 * cleared, as the game expects, and the music that the touch stopped comes back.
	 */
	synchronized void onScreenTapped() {
		// Only answer raises tapWaiting, and only while a video plays, so a touch that comes
		// before the poller has seen the video just clears the flag.
		if (activity.tapWaiting && activity.moviePlaying) {
			view.startCooldown();
			activity.moviePlaying = false;
			activity.resumeMusic();
		}
		activity.tapWaiting = false;
	}

	private void poll() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				answer();
				Thread.sleep(POLL_MS);
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/**
	 * Shares the lock with onScreenTapped; without it a touch could clear moviePlaying between the
	 * check and the write here, leaving tapWaiting true with no video playing.
	 */
	private synchronized void answer() {
		if (activity.movieRequested) {
			// Cleared before movieReady is set, so one request gives exactly one ready answer.
			activity.movieRequested = false;
			activity.movieReady = true;
		}
		if (activity.moviePlaying) {
			activity.tapWaiting = true;
		}
	}
}
