/*
 * Keeps a lazily created singleton holding one resource id and at most one MediaPlayer. setData
 * drops the current player and stores the id, setActive(true) builds a new looping player for it,
 * and play, stop and setVolume act only on that player. Every call locks the instance, so no
 * thread uses a player while another releases it.
 */
package jp.ralrerel.majan17;

import android.media.MediaPlayer;

/**
 * The background music: one looping MediaPlayer for the raw resource given to setData. Called
 * from the game thread and the UI thread. When the player cannot be prepared, every method
 * does nothing.
 */
final class Scene {
	private static Scene instance;

	private int resourceId;
	private MediaPlayer player;

	private Scene() {
	}

	static synchronized Scene getInstance() {
		if (instance == null) {
			instance = new Scene();
		}
		return instance;
	}

	/**
	 * Selects the resource to play, dropping the player of the previous one.
	 */
	synchronized void setData(ImageId id) {
		// After a switch, nothing plays until setActive(true) builds a player for the new
		// resource.
		release();
		resourceId = id.getId();
	}

	/**
	 * Prepares a looping player for the selected resource (true) or releases it (false).
	 */
	synchronized void setActive(boolean on) {
		release();
		if (on) {
			// null when the data cannot be prepared
			player = MediaPlayer.create(AppContext.appContext, resourceId);
			if (player != null) {
				player.setLooping(true);
			}
		}
	}

	synchronized void setVolume(int percent) {
		if (player != null) {
			// Clamped to 0-100 first: 150 gives 1.0, -5 gives 0 and 40 gives 0.4.
			float volume = Math.max(0, Math.min(100, percent)) / 100f;
			player.setVolume(volume, volume);
		}
	}

	synchronized void play() {
		if (player != null && !player.isPlaying()) {
			player.start();
		}
	}

	synchronized void stop() {
		if (player != null && player.isPlaying()) {
			// pause keeps the position, so play carries on from there.
			player.pause();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
