/*
 * Wraps a public Bitmap field; the sizes read through it and fall back to 0 when it is null, and
 * recycle frees the pixels but leaves the field set.
 */
package jp.ralrerel.majan17;

import android.graphics.Bitmap;

/**
 * A drawable image backed by a bitmap. Its logical size is the bitmap's pixel size. A sprite
 * without a bitmap has size 0 and draws nothing.
 */
class Sprite {
	public Bitmap bitmap;

	Sprite(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** A new mutable ARGB_8888 sprite of w by h pixels. */
	public static Sprite create(int w, int h) {
		// A bitmap made by createBitmap with a width, height and config is mutable, so a Painter
		// can draw into it.
		return new Sprite(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	public void recycle() {
		if (bitmap != null)
			bitmap.recycle();
	}
}
