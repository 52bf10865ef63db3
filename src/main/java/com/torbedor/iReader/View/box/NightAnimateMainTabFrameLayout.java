/*
 * Lays out a screen of content views above a bottom tab bar. Children added before the first tab
 * view are content and get the full width and the height above the tab bar. The views added
 * through addTabView share the tab row equally, and any children after them are placed by their
 * FrameLayout gravity. dispatchDraw paints the tab bar background and a divider under the
 * children, a shadow band just above the tabs, and a status bar strip over everything. Tabs are
 * remeasured and laid out again only when the width changes or after resetTabs raises the force
 * flags, which the next passes clear.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import invalidate.InvalidateBlocker;
import translucent.NightModeHelper;

public class NightAnimateMainTabFrameLayout extends FrameLayout implements InvalidateBlocker{

	public int tabBarHeight;
	public Drawable tabBarBackground;
	public Drawable bottomLayerDrawable;
	public ArrayList<View> tabViews;
	/**
	 * Raised by resetTabs and cleared at the end of the next onMeasure, which then remeasures
	 * every tab even if the width is unchanged.
	 */
	public boolean forceMeasure;// 某些逻辑需要强制更新child的宽度
	/**
	 * Raised by resetTabs and cleared at the end of onLayout, so tabs are laid out again even when
	 * the layout bounds did not change.
	 */
	public boolean forceLayout;
	public Paint statusBarPaint;
	public Paint dividerPaint;
	public Paint dimPaint;
	public int shadowHeight;
	/**
	 * Height of the strip painted with statusBarPaint at the top; stays 0 unless the context is an
	 * ActivityBase that allows a transparent status bar.
	 */
	public int statusBarHeight;
	/**
	 * While true, invalidateChildInParent stops child repaint requests from climbing past this
	 * view.
	 */
	public boolean invalidateBlocked = false;

	public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources();
	}

	public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	public NightAnimateMainTabFrameLayout(Context context) {
		super(context);
		initResources();
	}

	private void initResources() {
		dividerPaint = new Paint();
		dividerPaint.setStrokeWidth(1);
		dividerPaint.setColor(0x20000000);
		dimPaint = new Paint();
		// The alpha is round(255 * 0.6) = 153, a 60% black.
		dimPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));

		tabBarHeight = APP.getResources().getDimensionPixelSize(R.dimen.bookshelf_bottom_tab_height);
		tabBarBackground = APP.getResources().getDrawable(R.drawable.bottombar_bg);
		bottomLayerDrawable = APP.getResources().getDrawable(R.drawable.local_book_bottom_layer);
		shadowHeight = APP.getResources().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
		// The same 10dp that offsets the tabs in onLayout; onInterceptTouchEvent also uses it as
		// the width of the side margins it intercepts.
		sidePadding = Util.dipToPixel(getResources(), 10);
		statusBarPaint = new Paint();
		statusBarPaint.setColor(NightModeHelper.getStatusBarColor());
		if (getContext() instanceof ActivityBase) {
			statusBarHeight = 0;
			if (((ActivityBase) getContext()).isTransparentStatusBarAble()) {
				statusBarHeight = Util.getStatusBarHeight();
			}
		}

	}

	/**
	 * Called once, after the next full dispatchDraw, and then dropped; set it again to be told
	 * about a later draw.
	 */
	public OnDrawFinishedListener drawListener;
	public int sidePadding;

	public interface OnDrawFinishedListener {
		void onDrawFinished();
	}

	public void setDrawListener(OnDrawFinishedListener drawListener) {
		this.drawListener = drawListener;
	}

	@Override
	public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
		super.attachViewToParent(child, index, params);
	}

	public int getTabCount() {
		return tabViews == null ? 0 : tabViews.size();
	}
	public ArrayList<View> getTabViews(){
		return tabViews;
	}

	@Override
	public void detachViewFromParent(View child) {
		super.detachViewFromParent(child);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// The tab bar background and the divider at the top edge of the tab bar are drawn before
		// the children, so the tabs paint over them.
		if (tabBarBackground != null) {
			tabBarBackground.draw(canvas);
		}
		canvas.drawLine(0, getHeight() - tabBarHeight, getWidth(), getHeight() - tabBarHeight, dividerPaint);
		super.dispatchDraw(canvas);
		// Drawn after the children, so the status bar strip covers any content drawn under it.
		canvas.drawRect(0, 0, getRight(), statusBarHeight, statusBarPaint);
		if (drawListener != null) {
			drawListener.onDrawFinished();
			// Cleared right after the call, so each listener set here fires only for the first
			// completed draw.
			drawListener = null;
		}
	}

	@Override
	public boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (bottomLayerDrawable != null) {
			// The shadow band is drawn in child order right after the last tab, so it covers
			// content beneath it but is itself covered by any children added after the tabs.
			if (tabViews!=null && !tabViews.isEmpty() && child == tabViews.get(tabViews.size() - 1)) {
				bottomLayerDrawable.draw(canvas);
			}
		}
		return more;
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		// Returning null ends the invalidation walk here, so child repaints are deferred until
		// setInvalidateBlocked(false).
		if (invalidateBlocked) {
			return null;
		}
		return super.invalidateChildInParent(location, dirty);
	}

	/**
	 * 拦截底部tab栏两端区域的触摸事件。
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		// Example: height 1920, tabBarHeight 150 and sidePadding 30 on a 1080 wide view; a touch
		// at y > 1770 with x < 30 or x > 1050 lands in the margins beside the tab row and goes to
		// this view, not to a child.
		if (y > getHeight() - tabBarHeight) {
			if (x < sidePadding || x > getWidth() - sidePadding) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		tabBarBackground.setBounds(0, getMeasuredHeight() - tabBarHeight, getMeasuredWidth(), getMeasuredHeight());
		// The shadow band spans shadowHeight pixels directly above the tab bar's top edge.
		bottomLayerDrawable.setBounds(0,
				getMeasuredHeight() - tabBarHeight - shadowHeight,
				getMeasuredWidth(),
				getMeasuredHeight() - tabBarHeight); // shadow

		final int count = getChildCount();

		int tabCount = tabViews == null ? 0 : tabViews.size();
		// indexOfChild(null) is -1 when no tab exists, so no child counts as content or as a tab,
		// and every child takes the gravity branch below.
		int firstId = indexOfChild(getTabView(0));

		int leftPadding = getPaddingLeft();
		int rightPadding = getPaddingRight();
		int topPadding = getPaddingTop();
		int bottomPadding = getPaddingBottom();
		int parentLeft = leftPadding;
		int parentRight = r - l - rightPadding;
		final int parentTop = topPadding;
		final int parentBottom = b - t - bottomPadding;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// Content is placed at the origin with its measured size and ignores this view's
				// padding.
				if (i < firstId) {
					// 内容
					child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
				} else {
					if (i >= firstId && i < firstId + tabCount) {
						// When neither flag is set, the tabs keep the positions they had after the
						// last pass.
						if (changed || forceLayout) {
							//tab
							int childIndex = tabViews.indexOf(child);
							// Example: tabs 340 wide and 10dp = 30px; the tab at list index 1
							// spans x 370 to 710, aligned to the bottom edge.
							child.layout(childIndex * child.getMeasuredWidth()
									+ Util.dipToPixel(getContext(), 10),
									getMeasuredHeight() - child.getMeasuredHeight(),
									(childIndex + 1) * child.getMeasuredWidth()
											+ Util.dipToPixel(getContext(), 10),
									getMeasuredHeight());
						}
					} else {
						final LayoutParams lp = (LayoutParams) child.getLayoutParams();

						final int width = child.getMeasuredWidth();
						final int height = child.getMeasuredHeight();
						int childLeft;
						int childTop;
						int gravity = lp.gravity;
						// -1 means the layout params carry no gravity, and the child then goes to
						// the top-start corner as in FrameLayout.
						if (gravity == -1) {
							gravity = Gravity.TOP | Gravity.START;
						}

						// START and END are resolved against the layout direction on API 17 and
						// above; older APIs always use LEFT | TOP here.
						final int absoluteGravity = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
								: Gravity.LEFT | Gravity.TOP;
						switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
							case Gravity.TOP:
								childTop = parentTop + lp.topMargin;
								break;
							case Gravity.CENTER_VERTICAL:
								childTop = parentTop + (parentBottom - parentTop - height) / 2 + lp.topMargin - lp.bottomMargin;
								break;
							case Gravity.BOTTOM:
								childTop = parentBottom - height - lp.bottomMargin;
								break;
							default:
								childTop = parentTop + lp.topMargin;
						}

						switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
							case Gravity.CENTER_HORIZONTAL:
								// Example: the padded area is 1080 wide and the child is 200 wide
								// with no margins, so childLeft = 0 + (1080 - 200) / 2 = 440.
								childLeft = parentLeft + (parentRight - parentLeft - width) / 2 + lp.leftMargin - lp.rightMargin;
								break;
							case Gravity.RIGHT:
								childLeft = parentRight - width - lp.rightMargin;
								break;
							case Gravity.LEFT:
							default:
								childLeft = parentLeft + lp.leftMargin;
						}

						child.layout(childLeft, childTop, childLeft + width, childTop + height);
					}
				}
			}
		}
		forceLayout = false;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int count = getChildCount();

		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

		int tabCount = tabViews == null ? 0 : tabViews.size();
		int firstId = indexOfChild(getTabView(0));
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				if (i < firstId) {//content
					// Content height leaves out the tab bar, for example 1920 - 150 = 1770.
					child.measure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(measureHeight - tabBarHeight, MeasureSpec.EXACTLY));
				} else if (i >= firstId && i < firstId + tabCount) {//tab
					// getMeasuredWidth still holds the previous pass's width, so the tabs are only
					// remeasured on a width change or when forced.
					if (getMeasuredWidth() != measureWidth || forceMeasure) {
						// Example: a width of 1080 minus 20dp (60px) leaves 1020, so 3 tabs are
						// 340 each; the 10dp margins on each side match the offset used in
						// onLayout.
						child.measure(MeasureSpec.makeMeasureSpec((measureWidth - Util.dipToPixel(getContext(), 20)) / tabCount, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(tabBarHeight, MeasureSpec.EXACTLY));
					}
				} else {
					// Children after the tabs are measured against the full specs with this view's
					// padding taken off.
					measureChild(child, widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
		forceMeasure = false;
		// Takes the size of both specs whatever their mode, so the parent's size is used even for
		// wrap_content.
		setMeasuredDimension(measureWidth, measureHeight);
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	@Override
	public void setInvalidateBlocked(boolean blocked) {
		invalidateBlocked = blocked;
		if (!blocked) {
			// The first child and this view are invalidated so that repaints skipped while blocked
			// now happen.
			if (getChildCount() > 0) {
				ViewCompat.postInvalidateOnAnimation(getChildAt(0));
			}
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/**
	 * Tabs must be added one after another after all content children, because measure and layout
	 * treat the child index range from the first tab for tabCount children as the tab row.
	 */
	public void addTabView(View tabView) {
		if (tabViews == null) {
			tabViews = new ArrayList<View>();
		}
		tabViews.add(tabView);
		addView(tabView);
	}

	/**
	 * Only empties the list and raises both force flags; the tab views stay children of this
	 * layout.
	 */
	public void resetTabs() {
		if (tabViews != null) {
			tabViews.clear();
		}
		forceMeasure = true;
		forceLayout = true;
	}
	

	public View getTabView(int index) {
		// Returns null when no tab was added or the index is at or past the end; a negative index
		// is not checked.
		if (tabViews != null && index < tabViews.size()) {
			return tabViews.get(index);
		}
		return null;
	}

}
