/*
 * Shows a bitmap inside a padded frame with edge shadow bitmaps, a centered placeholder until the
 * image appears, and an optional fade-in. setImage stores the bitmap and, when asked to, starts a
 * ProgressAnimator whose onProgress writes progress and posts a redraw. onDraw uses that value to
 * blend the placeholder out and the image in. onMeasure derives the height from the width and
 * aspectRatio, and onSizeChanged lays out the placeholder and image rectangles from the new size
 * and padding. Touch events drive a pressed overlay, and an optional radial gradient is drawn over
 * everything last.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import anim.BaseDatabase;

public class AnimImageView extends View {

	/**
	 * Padding values used by setHasPadding. They are computed once, when the class loads, from the
	 * application context, so APP.getAppContext has to return a context before this class is first
	 * used.
	 */
	public static final int SIDE_PADDING = Util.dipToPixel2(
			APP.getAppContext(), 4);
	public static final int TOP_PADDING = Util.dipToPixel2(
			APP.getAppContext(), 4);
	public static final int BOTTOM_PADDING = Util.dipToPixel2(
			APP.getAppContext(), 5);

	public Bitmap bitmap;
	public Rect imageBounds;
	public Rect defaultImageBounds;

	public Paint imagePaint;

	public ProgressAnimator animator;

	public Bitmap shaderLeft;
	public Bitmap shaderRight;
	public Bitmap shaderTop;
	public Bitmap shaderBottom;

	public Rect edgeLeftRect;
	public Rect edgeRightRect;
	public Rect edgeTopRect;
	public Rect edgeBottomRect;

	/**
	 * Fade position from 0 (placeholder only) to 1 (image only); written by the animator, by
	 * cancelAnimation and by onDraw.
	 */
	public float progress;
	public Paint overlayPaint;
	public Paint pressedPaint;
	public Bitmap placeholderBitmap;

	/**
	 * Content height as a fraction of content width; onMeasure uses it.
	 */
	public float aspectRatio = 0.5f;

	public float gradientCenterX;
	public float gradientCenterY;
	public float gradientRadius;

	public int gradientStartColor;
	public int gradientEndColor;
	public RadialGradient gradient;

	public Paint gradientPaint;

	public boolean gradientEnabled = false;

	public boolean hasPadding = false;
	public boolean pressed = false;

	public AnimImageView(Context context) {
		super(context);
		initViews();
	}

	public AnimImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		imageBounds = new Rect();
		defaultImageBounds = new Rect();

		imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
				| Paint.DITHER_FLAG);
		imagePaint.setStyle(Paint.Style.FILL);

		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		overlayPaint.setColor(0x19222222);
		overlayPaint.setStyle(Paint.Style.FILL);

		pressedPaint = new Paint();
		pressedPaint.setColor(0x28000000);

		placeholderBitmap = VolleyLoader.getInstance().get(getContext(),
				R.drawable.digest_list_default);

		gradientPaint = new Paint();
		gradientStartColor = 0x00000000;
		gradientEndColor = 0x1E000000;

		shaderLeft = VolleyLoader.getInstance().get(getContext(),
				R.drawable.bookshelf_shader_left);
		shaderRight = VolleyLoader.getInstance().get(getContext(),
				R.drawable.bookshelf_shader_right);
		shaderTop = VolleyLoader.getInstance().get(getContext(),
				R.drawable.bookshelf_shader_top);
		shaderBottom = VolleyLoader.getInstance().get(getContext(),
				R.drawable.bookshelf_shader_bottom);
	}

	public void setGradientEnabled(boolean enabled) {
		this.gradientEnabled = enabled;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The animator advances first, so the progress read below is current.
		if (animator != null)
			animator.update(this);

		// image present and no running animation: show it fully
		if (!isImageEmpty() && (animator == null || animator.isFinished())) {
			progress = 1;
		}

		// The edge rectangles cover the padding strips. They are built on the first draw from the
		// size and padding at that moment and reused on later draws.
		if (edgeLeftRect == null) {
			edgeLeftRect = new Rect(0, getPaddingTop(), getPaddingLeft(),
					getHeight() - getPaddingBottom());
		}
		if (edgeRightRect == null) {
			edgeRightRect = new Rect(getWidth() - getPaddingRight(), getPaddingTop(), getWidth(),
					getHeight() - getPaddingBottom());
		}
		if (edgeTopRect == null) {
			edgeTopRect = new Rect(0, 0, getWidth(), getPaddingTop());
		}
		if (edgeBottomRect == null) {
			edgeBottomRect = new Rect(0, getHeight() - getPaddingBottom(),
					getWidth(), getHeight());
		}
		canvas.drawBitmap(shaderLeft, null, edgeLeftRect, null);
		canvas.drawBitmap(shaderRight, null, edgeRightRect, null);
		canvas.drawBitmap(shaderTop, null, edgeTopRect, null);
		canvas.drawBitmap(shaderBottom, null, edgeBottomRect, null);

		if (progress < 1) {
			// The overlay fades along with the placeholder: at progress 0 its alpha is (int)25.5 =
			// 25, at 0.5 it is 12, and at progress 1 it is not drawn at all.
			overlayPaint.setAlpha((int) (25.5f * (1f - progress)));
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom(),
					overlayPaint);
			canvas.drawBitmap(placeholderBitmap, null, defaultImageBounds, null);
		}
		if (progress > 0 && !isImageEmpty()) {
			// Image alpha follows progress; for example, 0.5 gives (int)127.5 = 127.
			imagePaint.setAlpha((int) (255 * progress));
			canvas.drawBitmap(bitmap, null, imageBounds, imagePaint);
		}

		// The pressed tint shows only on clickable views, and it is drawn after the image so that
		// it darkens it.
		if (isClickable()) {
			if (pressed) {
				canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth()
						- getPaddingRight(), getHeight() - getPaddingBottom(),
						pressedPaint);
			}
		}

		// The gradient is drawn last so it shades everything beneath it.
		if (gradientEnabled) {
			drawGradient(canvas);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height ignores heightMeasureSpec. A width of 200 with side padding 4, top 4, bottom 5
		// and ratio 0.5 gives (192*0.5)+4+5 = 105.
		int height = (int) ((width - getPaddingLeft() - getPaddingRight()) * aspectRatio)
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, height);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Centers the placeholder at its own size inside the content area. A negative margin,
		// meaning the placeholder is larger than the area, is clamped to 0, so the bounds shrink
		// to fill the area. For a 200x105 view with a 192x96 content area and a 64x64 placeholder,
		// left=64 and top=16 give bounds (68, 20, 132, 84).
		int left = (width - placeholderBitmap.getWidth()) / 2;
		int top = (height - placeholderBitmap.getHeight()) / 2;
		int right = left;
		int bottom = top;
		left = getPaddingLeft() + (left > 0 ? left : 0);
		top = getPaddingTop() + (top > 0 ? top : 0);
		right = getPaddingRight() + (right > 0 ? right : 0);
		bottom = getPaddingBottom() + (bottom > 0 ? bottom : 0);
		defaultImageBounds.set(left, top, getWidth() - right, getHeight()
				- bottom);
		// The image is stretched over the whole content area whatever the bitmap's own aspect.
		imageBounds.set(getPaddingLeft(), getPaddingTop(), getWidth()
				- getPaddingRight(), getHeight() - getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// DOWN turns the pressed overlay on and UP or CANCEL turns it off; super still runs
			// afterwards, so click handling goes on as usual.
			setPressed(true);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			setPressed(false);
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// onDraw reads this field, and invalidate repaints the overlay.
		this.pressed = pressed;
		invalidate();
	}

	public void setAspectRatio(float ratio) {
		this.aspectRatio = ratio;
	}

	public void cancelAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		// After this reset the next draw shows the placeholder, unless onDraw finds an image and
		// no running animator and sets progress to 1.
		progress = 0;
	}

	public void setHasPadding(boolean padding) {
		this.hasPadding = padding;
		if (hasPadding) {
			// The padding feeds onMeasure, onSizeChanged and the edge rectangles in onDraw.
			setPadding(SIDE_PADDING, TOP_PADDING, SIDE_PADDING, BOTTOM_PADDING);
		} else {
			setPadding(0, 0, 0, 0);
		}
	}

	public void setPlaceholderResId(int imageId) {
		placeholderBitmap = VolleyLoader.getInstance().get(getContext(),
				imageId);
	}

	public void setImage(Bitmap bm, boolean animate) {
		bitmap = bm;
		// Cancelling first drops any earlier fade and sets progress to 0. Without animate, the
		// next onDraw sees a nonempty bitmap and no animator, so it sets progress to 1 at once.
		cancelAnimation();
		if (animate) {
			animator = new ProgressAnimator();
			// The fade runs for a duration of 300 with ease-in-out timing.
			animator.setDuration(300);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.start();
		}
		invalidate();
	}

	public boolean isImageEmpty() {
		// A recycled bitmap counts as empty, so onDraw never draws it.
		return bitmap == null || bitmap.isRecycled();
	}

	/** Fades the image in by driving {@link #progress}. */
	public class ProgressAnimator extends BaseDatabase {

		@Override
		public void onProgress(float f) {
			super.onProgress(f);
			// Stores the fraction for onDraw and requests the redraw through postInvalidate, which
			// may be called from off the UI thread.
			progress = f;
			postInvalidate();
		}

		@Override
		public void onEnd() {
			super.onEnd();
		}

		@Override
		public void cancel() {
			super.cancel();
			// A cancelled fade falls back to showing the placeholder.
			progress = 0f;
		}
	}

	private void drawGradient(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Both center coordinates scale with the width, and the radius reaches the bottom-right
		// corner. Width 200 and height 105 give a center of (60, 55) and a radius of sqrt(140*140
		// + 50*50), about 148.7.
		gradientCenterX = width * 0.3f;
		gradientCenterY = width * 0.275f;

		float xDist = width - gradientCenterX;
		float yDist = height - gradientCenterY;
		gradientRadius = (float) Math.sqrt(xDist * xDist + yDist * yDist);
		// RadialGradient rejects a radius of 0, which arises only when both width and height are
		// 0.
		if (gradientRadius > 0) {
			// The shader is built on the first draw with a nonzero size and reused afterwards,
			// keeping that draw's center and radius.
			if (gradient == null) {
				gradient = new RadialGradient(gradientCenterX, gradientCenterY,
						gradientRadius, gradientStartColor, gradientEndColor,
						Shader.TileMode.CLAMP);
				gradientPaint.setShader(gradient);
			}

			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom(),
					gradientPaint);
		}
	}
}
