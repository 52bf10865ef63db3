/*
 * A popup menu over selected reader text that offers highlight colors, an underline or eraser
 * button, note, copy, error report and dictionary lookups. The constructors store the anchor and
 * the size limits. build() inflates the menu invisible, wires its views, picks the open animation
 * from showPos and may play a one-time scroll hint. setParams(), called after build(), places the
 * menu on its first layout pass, then shows and animates it. Clicks become
 * OnHighlightClickListener menu ids sent to the listener from setListener(), which must be set
 * before any click. Touches are blocked while the hint animation runs.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.guide.DictHighlightLinearLayout;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

public class WindowReadHighlight extends AbsWindow {
  public static final int MENU_HEIGHT_DP = 60;
  public static final int SHOW_WINDOW_POS_BOTTOM = 1;
  public static final int SHOW_WINDOW_POS_MIDDLE = 2;
  public static final int SHOW_WINDOW_POS_TOP = 0;

  public static final int DICT_BAIKE_FLAG = 3;
  public static final int DICT_ICIBA_FLAG = 4;
  public static final int DICT_STATUS_INSTALLED = 4;
  public static final int DICT_STATUS_INSTALLED_OLD = 3;
  public static final int DICT_STATUS_UNINSTALL = 1;
  public static final int DICT_STATUS_UPDATE = 2;
  public static final int DICT_YD_FLAG = 5;
  public static int mInstallDictStatus;
  public static final int MENU_ANIM_DURATION = 400;
  public static final int RUBBER_ANIM_DURATION = 1000;

  // Highlight paint colors (ARGB)
  private static final int DEFAULT_ORANGE = -36352;
  private static final int DEFAULT_GREEN = -11093194;
  private static final int DEFAULT_BLUE = -12408335;
  private static final int DEFAULT_PURPLE = -6004769;

  public Animation animation;
  /**
   * True only while the first-run scroll hint is sliding the row; read by the touch overrides to
   * block input.
   */
  public boolean animating;
  public TextView baiduView;
  public TextView baikeView;
  public TextView copyView;
  public DictHighlightLinearLayout midLayout;
  public OnHighlightClickListener clickListener;
  public ImageView colorSelector;
  public RelativeLayout colorLayout;
  public TextView errView;
  public HorizontalScrollView iconScrollLayout;
  public TwoPointF anchorPoint;
  public int offsetPx;
  public View scrollShadowLeft;
  public View scrollShadowRight;
  public int anchorX;
  public View.OnClickListener dictListener;
  public ImageView orangeView;
  public ImageView greenView;
  public ImageView blueView;
  public ImageView purpleView;
  public int menuHeight;
  public int leftMargin;
  public boolean lineMode;
  public int topMargin;
  /**
   * One of the DEFAULT_* colors, or 0 until one is set; every switch on it treats an unknown
   * value, 0 included, as orange.
   */
  public int paintColor;
  public ImageView panView;
  public TextView lineClearView;
  public TextView noteView;
  public boolean pendingFlag;
  public View placeholderView;
  public boolean showRubber;
  public int menuWidth;
  public int menuX;
  public boolean showErrorMenu;
  /**
   * Final top margin of the menu, computed in setParams and applied on its first layout.
   */
  public int topY;
  /**
   * One of the SHOW_WINDOW_POS_* values; chooses the arrow mode and the open animation.
   */
  public int showPos;
  public View menuView;

  public WindowReadHighlight(Context context, TwoPointF pointf, int left, int top, int width,
                             int height, int showPos, boolean showRubber,
                             boolean showErrorMenu) {
    // The delegate already stores showRubber as false, so it is overwritten here before build()
    // reads it.
    this(context, pointf, left, top, width, height, showPos, showErrorMenu);
    this.showRubber = showRubber;
  }

  public WindowReadHighlight(Context context, TwoPointF pointf, int left, int top, int width,
                             int height, int showPos) {
    // Error reporting stays enabled, and lineMode makes the line button report MENU_ID_COLOR_LINE
    // instead of a color id.
    this(context, pointf, left, top, width, height, showPos, true);
    lineMode = true;
  }

  public WindowReadHighlight(Context context, TwoPointF pointf, int left, int top, int width,
                             int height, int showPos, boolean showErrorMenu) {
    super(context);
    this.anchorPoint = pointf;
    this.leftMargin = left;
    this.menuWidth = width;
    menuHeight = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DP);
    // Starts the menu half its height below the anchor's first point, e.g. 60 dp at density 2
    // gives 120 px, so y 300 gives 360; setParams later replaces this.
    topMargin = (int) (pointf.mPoint1.y + menuHeight / 2);
    this.showPos = showPos;
    this.showErrorMenu = showErrorMenu;
  }

  @Override
  public void build(int animationType) {
    super.build(animationType);
    // Default open animation; updateShowPosition replaces it for the top and bottom positions, so
    // the middle position keeps this one.
    animation =
        AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
    animation.setDuration(300);
    disableAnimation();
    // Inflated invisible so the menu is not seen at its provisional place; setParams' layout
    // callback makes it visible.
    menuView = RelativeLayout.inflate(getContext(), R.layout.read_highlight_menu, null);
    menuView.setVisibility(View.INVISIBLE);

    // Provisional size and margins from the constructor; the layout callback in setParams resizes
    // it to the measured menu.
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(menuWidth, menuHeight);
    layoutParams.leftMargin = leftMargin;
    layoutParams.topMargin = topMargin;
    menuView.setLayoutParams(layoutParams);

    panView = menuView.findViewById(R.id.tex_read_highlight_pan);
    iconScrollLayout =
        (HorizontalScrollView) menuView.findViewById(R.id.highlight_icon_scroll_layout);
    scrollShadowLeft = menuView.findViewById(R.id.scroll_shadow_left);
    scrollShadowRight = menuView.findViewById(R.id.scroll_shadow_right);
    colorSelector = menuView.findViewById(R.id.highlight_color_selector);
    colorLayout = menuView.findViewById(R.id.color_layout);
    orangeView = menuView.findViewById(R.id.tex_read_highlight_orange);
    greenView = menuView.findViewById(R.id.tex_read_highlight_green);
    blueView = menuView.findViewById(R.id.tex_read_highlight_blue);
    purpleView = menuView.findViewById(R.id.tex_read_highlight_purple);
    lineClearView = menuView.findViewById(R.id.tex_read_highlight_line_clear);
    noteView = menuView.findViewById(R.id.tex_read_highlight_note);
    copyView = menuView.findViewById(R.id.tex_read_highlight_copy);
    errView = menuView.findViewById(R.id.tex_read_highlight_err);

    baikeView = menuView.findViewById(R.id.tex_read_highlight_baike);
    midLayout = menuView.findViewById(R.id.layout_read_hight_mid);

    baiduView = menuView.findViewById(R.id.dict_baidu);
    int drawablePx = Util.dipToPixel(getContext(), 15);
    Drawable drawable = getResources().getDrawable(R.drawable.icon_hignlight_idea);
    drawable.setBounds(0, 0, drawablePx, drawablePx);
    noteView.setCompoundDrawables(drawable, null, null, null);
    midLayout.setHighlightRange(anchorPoint);

    baiduView.setText(R.string.high_line_dict_baidu);
    // The tags let the one shared dictListener tell which dictionary view was pressed, by
    // getTag().
    baiduView.setTag(DICT_YD_FLAG);
    baikeView.setTag(DICT_BAIKE_FLAG);
    // The dictionary listener is attached only here, so setDictListener must be called before
    // build().
    if (dictListener != null) {
      baiduView.setOnClickListener(dictListener);
      baikeView.setOnClickListener(dictListener);
    }

    if (!showRubber) {
      lineClearView.setText(APP.getString(R.string.read_line));
    }
    // In eraser mode the button reads as clear and the pan button is hidden.
    if (showRubber) {
      lineClearView.setText(APP.getString(R.string.read_clear));
      panView.setVisibility(View.GONE);
    } else {
      lineClearView.setText(APP.getString(R.string.read_line));
    }
    baiduView.setVisibility(View.GONE);
    // Run after the rubber check, because hiding the pan view changes the row width the shadow
    // logic measures.
    bindScrollListeners();
    updateColorSelector();
    updateShowPosition();
    panView.setOnClickListener(menuClickListener);
    colorSelector.setOnClickListener(menuClickListener);
    orangeView.setOnClickListener(menuClickListener);
    greenView.setOnClickListener(menuClickListener);
    blueView.setOnClickListener(menuClickListener);
    purpleView.setOnClickListener(menuClickListener);
    lineClearView.setOnClickListener(menuClickListener);
    noteView.setOnClickListener(menuClickListener);
    copyView.setOnClickListener(menuClickListener);
    errView.setOnClickListener(menuClickListener);

    addRoot(menuView);
    // Hidden after addRoot; the error button is still wired above and only its visibility changes.
    if (!showErrorMenu) {
      errView.setVisibility(View.GONE);
    }
    showGuideAnimation();
  }

  /**
   * Maps the pressed view's id to a menu id and passes it to clickListener. Color buttons also
   * change paintColor and redraw the backgrounds first. The color selector opens the palette and
   * returns without notifying anyone.
   */
  public View.OnClickListener menuClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      int i = view.getId();
      int menuId = 0;
      if (i == R.id.tex_read_highlight_pan) {
        menuId = OnHighlightClickListener.MENU_ID_PAN;
      } else if (i == R.id.highlight_color_selector) {
        updateColorBackgrounds();
        playEnterAnimation();
        return;
      } else if (i == R.id.tex_read_highlight_orange) {
        menuId = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
        paintColor = DEFAULT_ORANGE;
        updateColorBackgrounds();
      } else if (i == R.id.tex_read_highlight_green) {
        menuId = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
        paintColor = DEFAULT_GREEN;
        updateColorBackgrounds();
      } else if (i == R.id.tex_read_highlight_blue) {
        menuId = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
        paintColor = DEFAULT_BLUE;
        updateColorBackgrounds();
      } else if (i == R.id.tex_read_highlight_purple) {
        menuId = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
        paintColor = DEFAULT_PURPLE;
        updateColorBackgrounds();
      } else if (i == R.id.tex_read_highlight_line_clear) {
        if (showRubber) {
          menuId = OnHighlightClickListener.MENU_ID_RUBBER;
        } else {
          if (lineMode) {
            menuId = OnHighlightClickListener.MENU_ID_COLOR_LINE;
          } else {
            if (paintColor == DEFAULT_BLUE) {
              menuId = OnHighlightClickListener.MENU_ID_COLOR_BLUE;
            } else if (paintColor == DEFAULT_GREEN) {
              menuId = OnHighlightClickListener.MENU_ID_COLOR_GREEN;
            } else if (paintColor == DEFAULT_PURPLE) {
              menuId = OnHighlightClickListener.MENU_ID_COLOR_PURPLE;
            } else {
              menuId = OnHighlightClickListener.MENU_ID_COLOR_ORGANGE;
            }
          }
        }
      } else if (i == R.id.tex_read_highlight_note) {
        menuId = OnHighlightClickListener.MENU_ID_NOTE;
      } else if (i == R.id.tex_read_highlight_copy) {
        menuId = OnHighlightClickListener.MENU_ID_COPY;
      } else if (i == R.id.tex_read_highlight_err) {
        menuId = OnHighlightClickListener.MENU_ID_ERROR;
      }

      // An id that matches no branch leaves menuId at 0, the same value as MENU_ID_PAN.
      // clickListener is used without a null check.
      clickListener.onClick(menuId);
    }
  };

  @Override
  public boolean contains(float x, float y) {
    // Hit-tests against the menu's bounds in its parent's coordinates; the float touch point is
    // cut to int first.
    Rect menuRect =
        new Rect(menuView.getLeft(), menuView.getTop(), menuView.getRight(),
                 menuView.getBottom());
    return menuRect.contains((int) x, (int) y);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // While the hint slides the row, every touch is taken here so the buttons inside cannot be
    // pressed mid-animation.
    if (animating) {
      return true;
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // During the hint, touches on the menu are consumed; touches outside it still reach the base
    // window.
    if (animating && contains(event.getX(), event.getY())) {
      return true;
    }
    return super.onTouchEvent(event);
  }

  /**
   * Keeps the edge shadows of the scrollable button row in step with its scroll position. It is
   * called again when the palette expands, since the row width changes.
   */
  private void bindScrollListeners() {
    iconScrollLayout.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        // Only drags update the left shadow, which is hidden at the left edge (scrollX below 1).
        // The right shadow is not changed here.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
          if (view.getScrollX() < 1) {
            scrollShadowLeft.setVisibility(View.INVISIBLE);
          } else {
            scrollShadowLeft.setVisibility(View.VISIBLE);
          }
        }
        // Returning false lets the HorizontalScrollView still handle the touch and scroll.
        return false;
      }
    });

    // Posted so it runs after layout, when canScrollHorizontally reflects real widths. If the row
    // overflows to the right, only the right shadow shows; otherwise both are removed.
    lineClearView.post(new Runnable() {
      @Override
      public void run() {
          if(iconScrollLayout.canScrollHorizontally(1)){
              scrollShadowLeft.setVisibility(View.INVISIBLE);
              scrollShadowRight.setVisibility(View.VISIBLE);
          }else{
              scrollShadowLeft.setVisibility(View.GONE);
              scrollShadowRight.setVisibility(View.GONE);
          }
      }
    });
  }

  // Scrolls the menu row once to hint that it can be scrolled; shown only the first time.
  private void showGuideAnimation() {
    // Cleared up front so a menu that plays no hint never blocks touches.
    animating = false;
    // The preference is written only when the hint finishes, so a row that never overflowed keeps
    // trying on later menus.
    if (!SPHelperTemp.getInstance().getBoolean("guideHighlight", false)) {
      lineClearView.post(new Runnable() {
        @Override
        public void run() {
          // Relies on the layout nesting: the line button sits in a LinearLayout that is the
          // direct child of the HorizontalScrollView.
          LinearLayout parentLayout = (LinearLayout) lineClearView.getParent();
          HorizontalScrollView scrollView = (HorizontalScrollView) parentLayout.getParent();
          // How far the row overflows. A 900 px row in a 600 px scroll view gives 300, so the row
          // slides to -300 and back over 1000 ms.
          int distance = parentLayout.getWidth() - scrollView.getWidth();
          if (distance > 0) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(parentLayout, "translationX", 0, -distance, 0);
            anim.setDuration(RUBBER_ANIM_DURATION);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animating = false;
                    SPHelperTemp.getInstance().setBoolean("guideHighlight", true);
                }
            });
            anim.start();
            // Set after start() so touches are blocked from the first frame until onAnimationEnd
            // clears the flag.
            animating = true;
          }
        }
      });
    }
  }

  /**
   * Clears all four buttons to the blank background, then marks the current color white, so
   * exactly one button is marked.
   */
  private void updateColorBackgrounds() {
    orangeView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
    greenView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
    blueView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
    purpleView.setBackgroundResource(R.drawable.img_color_btn_blank_bg_selector);
    switch (paintColor) {
      case DEFAULT_ORANGE:
        orangeView.setBackgroundResource(R.drawable.img_color_white);
        break;
      case DEFAULT_GREEN:
        greenView.setBackgroundResource(R.drawable.img_color_white);
        break;
      case DEFAULT_BLUE:
        blueView.setBackgroundResource(R.drawable.img_color_white);
        break;
      case DEFAULT_PURPLE:
        purpleView.setBackgroundResource(R.drawable.img_color_white);
        break;
      default:
        orangeView.setBackgroundResource(R.drawable.img_color_white);
        break;
    }
  }

  /**
   * The collapsed color swatch exists only in eraser mode and shows the current color; otherwise
   * it is removed from the layout.
   */
  private void updateColorSelector() {
    if (showRubber) {
      colorSelector.setVisibility(View.VISIBLE);
      switch (paintColor) {
        case DEFAULT_ORANGE:
          colorSelector.setImageResource(R.drawable.highlight_color_orange);
          break;
        case DEFAULT_GREEN:
          colorSelector.setImageResource(R.drawable.highlight_color_green);
          break;
        case DEFAULT_BLUE:
          colorSelector.setImageResource(R.drawable.highlight_color_blue);
          break;
        case DEFAULT_PURPLE:
          colorSelector.setImageResource(R.drawable.highlight_color_purple);
          break;
        default:
          colorSelector.setImageResource(R.drawable.highlight_color_orange);
          break;
      }
    } else {
      colorSelector.setVisibility(View.GONE);
    }
  }

  private void updateShowPosition() {
    midLayout.setArrowMode(showPos);
    // A menu shown above the text opens with the bottom-anchored animation and one below uses the
    // top-anchored one. The middle position keeps the animation loaded in build().
    switch (showPos) {
      case SHOW_WINDOW_POS_TOP:
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_bottom);
        animation.setDuration(300);
        break;
      case SHOW_WINDOW_POS_BOTTOM:
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
        animation.setDuration(300);
        break;
      default:
        break;
    }
  }

  @Override
  public void onCloseAnimation() {

  }

  @Override
  public void onEnterAnimation() {
  }

  /**
   * Expands the palette in place of the swatch. The line, copy, error and, if visible, dictionary
   * buttons slide in from the left by four button widths. The color buttons appear one by one as
   * that slide progresses.
   */
  private void playEnterAnimation() {
    colorSelector.setVisibility(View.GONE);
    colorLayout.setVisibility(View.VISIBLE);
    orangeView.setVisibility(View.VISIBLE);
    // Hidden until the update listener below reveals them; INVISIBLE keeps their space, so the row
    // width is final before the shadows are checked.
    greenView.setVisibility(View.INVISIBLE);
    blueView.setVisibility(View.INVISIBLE);
    purpleView.setVisibility(View.INVISIBLE);
    bindScrollListeners();
    DecelerateInterpolator interpolator = new DecelerateInterpolator();
    int diameter = APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_diameter);
    int marginLeft = APP.getResources().getDimensionPixelSize(R.dimen.highlight_color_margin_left);
    // One button step. A 30 px diameter and 10 px margin give 40, so each color slides from -40
    // and the other buttons from -160.
    int displacement = diameter + marginLeft;
    // One flag per color button, so each reveal animator starts only once however many frames pass
    // its threshold.
    final boolean[] animated = {false, false, false, false};
    final ObjectAnimator orangeAnimator = ObjectAnimator.ofFloat(orangeView, "alpha", 0f, 1f);
    orangeAnimator.setInterpolator(interpolator);
    orangeAnimator.setDuration(100);
    final ObjectAnimator greenAnimator = ObjectAnimator.ofFloat(greenView, "translationX", -displacement, 0f);
    greenAnimator.setInterpolator(interpolator);
    greenAnimator.setDuration(100);
    final ObjectAnimator blueAnimator = ObjectAnimator.ofFloat(blueView, "translationX", -displacement, 0f);
    blueAnimator.setInterpolator(interpolator);
    blueAnimator.setDuration(100);
    final ObjectAnimator purpleAnimator = ObjectAnimator.ofFloat(purpleView, "translationX", -displacement, 0f);
    purpleAnimator.setInterpolator(interpolator);
    purpleAnimator.setDuration(100);
    ObjectAnimator lineAnimator = ObjectAnimator.ofFloat(lineClearView, "translationX", -4 * displacement, 0f);
    ObjectAnimator copyAnimator = ObjectAnimator.ofFloat(copyView, "translationX", -4 * displacement, 0f);
    ObjectAnimator errAnimator = ObjectAnimator.ofFloat(errView, "translationX", -4 * displacement, 0f);
    AnimatorSet animatorSet = new AnimatorSet();
    // The set's 400 ms applies to the sliding buttons; the color animators are not in the set and
    // keep their own 100 ms.
    animatorSet.setDuration(MENU_ANIM_DURATION);
    animatorSet.setInterpolator(interpolator);
    AnimatorSet.Builder builder = animatorSet.play(lineAnimator).with(copyAnimator);
    if (baikeView.getVisibility() == View.VISIBLE) {
      ObjectAnimator baikeAnimator = ObjectAnimator.ofFloat(baikeView, "translationX", -4 * displacement, 0f);
      builder.with(baikeAnimator);
    }
    builder.with(errAnimator);
    // Reveal the color buttons one after another while the row slides in
    lineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The first frame reveals orange; green, blue and purple follow past 25%, 50% and 75%. The
        // else-if chain starts at most one per frame, so at 0.6 only green starts and blue waits
        // for the next frame.
        float fraction = valueAnimator.getAnimatedFraction();
        if (!animated[0]) {
          animated[0] = true;
          orangeAnimator.start();
          orangeView.setVisibility(View.VISIBLE);
        } else if (!animated[1] && fraction > 0.25) {
          animated[1] = true;
          greenAnimator.start();
          greenView.setVisibility(View.VISIBLE);
        } else if (!animated[2] && fraction > 0.5) {
          animated[2] = true;
          blueAnimator.start();
          blueView.setVisibility(View.VISIBLE);
        } else if (!animated[3] && fraction > 0.75) {
          animated[3] = true;
          purpleAnimator.start();
          purpleView.setVisibility(View.VISIBLE);
        }
      }
    });
    animatorSet.start();
  }

  public void setDictListener(View.OnClickListener l) {
    this.dictListener = l;
  }

  public void setListener(OnHighlightClickListener listener) {
    this.clickListener = listener;
  }

  public void setPaintColor(int paintColor) {
    this.paintColor = paintColor;
  }

  /**
   * Must follow build(), since it reads menuView and animation. The horizontal placement waits for
   * the first layout pass so the menu's measured width is known.
   */
  public void setParams(final int menuX, int menuY, int anchorX, int anchorY,
                        TwoPointF anchorPoint, int left, int top, int showPos, int menuW,
                        int menuH) {
    this.menuX = menuX;
    this.anchorX = anchorX;
    offsetPx = Util.dipToPixel(APP.getAppContext(), MENU_HEIGHT_DP);
    // If the point half a menu below the anchor lies above the screen or below top, the menu is
    // centred in the space above top. With top 1000 and offsetPx 120, that gives 440.
    float y = anchorPoint.mPoint1.y + menuHeight / 2;
    if (y < 0 || y > top) {
      y = (top - offsetPx) >> 1;
    }
    this.topY = (int) y;
    this.showPos = showPos;
    final ViewTreeObserver viewTreeObserver = menuView.getViewTreeObserver();
    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removed at once so the placement runs only on the first layout and not on every later
        // relayout.
        menuView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int width = menuView.getWidth();
        int marginLeft = menuX;
        // If the menu overflows menuWidth, it is shifted by half the width difference. Width 500
        // at x 400 with limit 720 gives 400 + 110 = 510.
        if (width + menuX > WindowReadHighlight.this.menuWidth) {
          marginLeft =
              menuX - (menuView.getWidth() - WindowReadHighlight.this.menuWidth) / 2;
        }
        // A negative x means no usable horizontal position, so the menu is centred within
        // menuWidth.
        if (menuX < 0) {
          marginLeft = (WindowReadHighlight.this.menuWidth - menuView.getWidth()) / 2;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          viewTreeObserver.removeGlobalOnLayoutListener(this);
        } else {
          viewTreeObserver.removeOnGlobalLayoutListener(this);
        }
        RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(menuView.getWidth(), menuView.getHeight());
        layoutParams.leftMargin = marginLeft;
        layoutParams.topMargin = topY;
        menuView.setLayoutParams(layoutParams);
        // Clamps the right edge to menuWidth; in the example above, 510 + 500 > 720, so the margin
        // becomes 220.
        if (marginLeft + menuView.getWidth() > menuWidth) {
          marginLeft = menuWidth - menuView.getWidth();
        }
        layoutParams.setMargins(marginLeft, topY, 0, 0);
        menuView.setLayoutParams(layoutParams);
        // The menu is inflated invisible; show it once it has been positioned
        menuView.setVisibility(View.VISIBLE);
        menuView.startAnimation(animation);
      }
    });
  }

  /**
   * build() reads this for the labels and the swatch. The click handler reads it at click time, so
   * a change after build() changes the reported id but not the button's label.
   */
  public void setShowRubber(boolean showRubber) {
    this.showRubber = showRubber;
  }

  /**
   * Receives the menu id of each click. 0 (MENU_ID_PAN) is also what a click on an unmatched view
   * reports.
   */
  public interface OnHighlightClickListener {
    int MENU_ID_COLOR_BLUE = 3;
    int MENU_ID_COLOR_GREEN = 2;
    int MENU_ID_COLOR_LINE = 11;
    int MENU_ID_COLOR_ORGANGE = 1;
    int MENU_ID_COLOR_PURPLE = 4;
    int MENU_ID_COPY = 7;
    int MENU_ID_ERROR = 8;
    int MENU_ID_NOTE = 6;
    int MENU_ID_PAN = 0;
    int MENU_ID_RUBBER = 5;
    int MENU_ID_DICT = 10;
    int MENU_ID_SHARE = 9;

    void onClick(int i);
  }
}
