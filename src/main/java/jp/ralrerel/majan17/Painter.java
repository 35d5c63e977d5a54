/*
 * Wraps a Canvas over a sprite's bitmap and maps every logical coordinate through one
 * translate-and-scale viewport before drawing rectangles, bitmap regions and text. Colour, flip
 * mode and font size stay set until changed or reset. On the screen painter, present copies the
 * whole buffer to the holder whenever the last frame closes, unlock runs, or requestRedraw or
 * resume finds nothing to wait for.
 */
package jp.ralrerel.majan17;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * DoJa-style graphics on a Sprite. The screen painter draws in logical coordinates into a back
 * buffer and copies the whole buffer to the SurfaceHolder when a frame or draw bracket closes. An
 * off-screen painter draws 1:1 into its target and needs no brackets.
 *
 * Every public method is synchronized on the painter, so the game thread and the UI thread may
 * both use it. It never takes Lock.lock.
 */
final class Painter {
	private final Bitmap target;
	private final Canvas canvas;
	private final SurfaceHolder holder;
	private final Paint paint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect src = new Rect();
	private final RectF dst = new RectF();

	// deviceX = translateX + x * scale, and the same for y
	private float translateX, translateY, scale = 1;
	/**
	 * Kept in logical units, so setViewport can resize the text to a new scale.
	 */
	private int fontSize;
	private int flipMode;
	private int frameDepth;
	private int lockDepth;

	/** Off-screen painter drawing straight into target with the identity transform. */
	Painter(Sprite target) {
		this(target, null);
	}

	/** Screen painter: screen is the back buffer, presented to holder. */
	Painter(Sprite screen, SurfaceHolder holder, Majan17 activity) {
		this(screen, holder);
	}

	private Painter(Sprite sprite, SurfaceHolder holder) {
		target = sprite.bitmap;
		// Canvas(Bitmap) needs a mutable bitmap, such as one made by Sprite.create.
		canvas = new Canvas(target);
		this.holder = holder;
		// Sets the text size from the default scale of 1 before the first setViewport.
		reset();
	}

	public synchronized void setViewport(int originX, int originY, int offsetX, int offsetY, float scale) {
		this.scale = scale;
		// Example: origin (131, 0), offset (0, 2) and scale 0.8667 give translateX 131 and
		// translateY about 1.73, so logical x 40 maps to device x 131 + 34.67 = 165.67.
		translateX = originX + offsetX * scale;
		translateY = originY + offsetY * scale;
		textPaint.setTextSize(fontSize * scale);
	}

	// Brackets. Depths never go below 0, because callers do not always pair them and the touch
	// thread may force unlock().

	public synchronized void beginFrame() {
		frameDepth++;
	}

	/** Closes a frame. Presents when no frame is left open, even inside lock(). */
	public synchronized void endFrame() {
		// Example: two beginFrame calls, then endFrame leaves depth 1 and draws nothing to the
		// surface; the second endFrame reaches 0 and presents, whatever lockDepth is.
		if (frameDepth > 0)
			frameDepth--;
		if (frameDepth == 0)
			present();
	}

	public synchronized void lock() {
		lockDepth++;
	}

	/** Ends a composition: closes the draw bracket and any open frame, then presents. */
	public synchronized void unlock() {
		if (lockDepth > 0)
			lockDepth--;
		// Resets any unpaired frame, so a frame left open cannot hold back later presents.
		frameDepth = 0;
		present();
	}

	public synchronized boolean isLocked() {
		return lockDepth > 0;
	}

	public synchronized boolean isFrameOpen() {
		return frameDepth > 0;
	}

	public synchronized boolean isBusy() {
		return lockDepth > 0 || frameDepth > 0;
	}

	/** Always true: the painter draws into its own back buffer, never onto a locked surface. */
	public synchronized boolean isCanvasHeld() {
		return true;
	}

	/**
	 * The buffer changed behind the painter's back or the surface was covered. Every present
	 * copies the whole buffer, so n does not matter: present now unless a bracket is open, whose
	 * close will present.
	 */
	public synchronized void requestRedraw(int n) {
		if (!isBusy())
			present();
	}

	/** The surface is back: show the buffer again. */
	public synchronized void resume() {
		present();
	}

	/** Restores black, flip mode 0 and font size 12. Brackets are left as they are. */
	public synchronized void reset() {
		setColor(Color.BLACK);
		flipMode = 0;
		setFontSize(12);
	}

	// Drawing. Coordinates are logical. Null sprites and sprites without a bitmap are ignored.

	public synchronized void setColor(int argb) {
		paint.setColor(argb);
		textPaint.setColor(argb);
	}

	public synchronized void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(deviceX(x), deviceY(y), deviceX(x + w), deviceY(y + h), paint);
	}

	/** 1-pixel outline covering x..x+w and y..y+h, as in DoJa. */
	public synchronized void drawRect(int x, int y, int w, int h) {
		// A stroke one logical pixel wide, centred half a pixel inside the covered cells
		float half = scale / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(scale);
		// Example: scale 2, x 0 and w 10 give a rectangle from 1 to 21 with stroke width 2,
		// painting device pixels 0 to 22, that is logical cells 0 to 10, w + 1 cells.
		canvas.drawRect(deviceX(x) + half, deviceY(y) + half, deviceX(x + w) + half, deviceY(y + h) + half, paint);
	}

	public synchronized void drawSprite(Sprite s, int x, int y) {
		if (s == null || s.bitmap == null)
			return;
		drawImage(s, x, y, 0, 0, s.getWidth(), s.getHeight());
	}

	/** Copies the region (sx, sy, w, h) of s to (dx, dy). */
	public synchronized void drawImage(Sprite s, int dx, int dy, int sx, int sy, int w, int h) {
		drawImageScaled(s, dx, dy, sx, sy, w, h, 100);
	}

	/** Like drawImage, but the destination is scaled to percent/100 of w by h. */
	public synchronized void drawImageScaled(Sprite s, int dx, int dy, int sx, int sy, int w, int h, int percent) {
		if (s == null || s.bitmap == null)
			return;
		src.set(sx, sy, sx + w, sy + h);
		float left = deviceX(dx), top = deviceY(dy);
		// w * percent is worked out in int before the multiplication by scale. Example: w 16,
		// percent 50 and scale 2 give a device width of 16.
		dst.set(left, top, left + w * percent * scale / 100, top + h * percent * scale / 100);
		if (flipMode == 3) {
			canvas.save();
			// Rotating about the centre of dst keeps the turned image inside the same destination
			// rectangle; any mode but 3 draws as is.
			canvas.rotate(180, dst.centerX(), dst.centerY());
			canvas.drawBitmap(s.bitmap, src, dst, null);
			canvas.restore();
		} else {
			canvas.drawBitmap(s.bitmap, src, dst, null);
		}
	}

	/** 3 draws images rotated 180 degrees within their destination, 0 draws them normally. */
	public synchronized void setFlipMode(int mode) {
		flipMode = mode;
	}

	// Text. Sizes and metrics are logical pixels. The device text size is size * scale.

	public synchronized void setFontSize(int size) {
		fontSize = size;
		textPaint.setTextSize(size * scale);
	}

	public synchronized int getFontSize() {
		return fontSize;
	}

	public synchronized int getDescent() {
		// Paint metrics are in device pixels, so they are divided by scale; stringWidth rounds up,
		// so 25 device pixels at scale 2 give 13, never too narrow.
		return Math.round(textPaint.descent() / scale);
	}

	public synchronized int stringWidth(String s) {
		return (int) Math.ceil(textPaint.measureText(s) / scale);
	}

	/** Draws s with its baseline at y. */
	public synchronized void drawString(String s, int x, int y) {
		canvas.drawText(s, deviceX(x), deviceY(y), textPaint);
	}

	private float deviceX(int x) {
		return translateX + x * scale;
	}

	private float deviceY(int y) {
		return translateY + y * scale;
	}

	/**
	 * Copies the whole back buffer to the surface. Skipped for off-screen painters, while the
	 * surface is gone (surfaceLost) and when no surface canvas is available.
	 */
	private void present() {
		if (holder == null || MahjongView.surfaceLost)
			return;
		Surface surface = holder.getSurface();
		// Each skip leaves the buffer as drawn, so the next present or resume shows everything
		// drawn in between.
		if (surface == null || !surface.isValid())
			return;
		Canvas c = holder.lockCanvas();
		if (c == null)
			return;
		try {
			c.drawBitmap(target, 0, 0, null);
		} finally {
			// Posted in finally, so the surface is never left locked when drawBitmap throws.
			holder.unlockCanvasAndPost(c);
		}
	}
}
