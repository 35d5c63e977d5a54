/*
 * Holds a bitmap given by setBitmap and wraps it lazily in one shared Sprite on the first load or
 * getImage; createSprite wraps the same bitmap in a new Sprite on every call.
 */
package jp.ralrerel.majan17;

import android.graphics.Bitmap;

/**
 * A decoded image as returned by ImageLoader. getImage() gives the one shared Sprite for it,
 * createSprite() a new one for the caller to recycle.
 */
class ImageResource {
	/** Load flags set by ImageLoader. */
	static final class State {
		/** True when an -i2x variant of the name exists. Not used for drawing. */
		boolean alpha;
	}

	final State state = new State();
	private Bitmap bitmap;
	private Sprite image;

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Builds the shared sprite. Calling it again does nothing. */
	public void load() {
		// Once built, the shared sprite keeps the bitmap it was made with, so a later setBitmap
		// changes only createSprite.
		if (image == null)
			image = new Sprite(bitmap);
	}

	public Sprite getImage() {
		load();
		return image;
	}

	public Sprite createSprite() {
		return new Sprite(bitmap);
	}
}
