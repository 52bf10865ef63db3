/*
 * Builds and runs a slide-in chapter-list panel: a title, a tab strip tied to a ViewPager of
 * caller-supplied page views, and a bottom bar used for note export or chapter caching. Callers
 * set colours, book name, tab counts and pagers before build(), which inflates the layout, links
 * tabs and pager both ways, and sizes the panel to a share of the width. Selecting a page updates
 * the static gTabIndex, bottomMode and the tab saved for the book. Download progress comes from
 * PackDownloader or ChapterDownloadManager, depending on book type, and is shown as a percentage
 * in the bottom bar.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.IreaderViewPager;
import com.torbedor.iReader.View.box.ZYTabView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.download2.PackDownloader;
import app.download2.ProgressListener;
import app.download2.DownloadProgress;

import java.util.List;

import app.ebook.ChapterDownloadEvent;
import app.ebook.ChapterDownloadManager;

import app.util2.StringUtil;

import app.book.BaseBook;

import app.notes.ItemSelectListener;

import app.chaplist.ChapListPrefs;

public class WindowUIChapList extends AbsGestureWindow
{
	public BaseBook bookProvider;
	/**
	 * When zero or less, build() falls back to the display's pixel width or height.
	 */
	public int windowWidth;
	public int windowHeight;

	/**
	 * Share of the width the panel takes: the portrait value when width is not greater than
	 * height, otherwise the landscape value.
	 */
	public static final float portraitRatio = 0.8875f;
	public static final float landscapeRatio = 0.618f;

	public WindowUIChapList(Context context, BaseBook bookProvider, int windowWidth, int windowHeight)
	{
		super(context);
		this.bookProvider = bookProvider;
		this.windowWidth = windowWidth;
		this.windowHeight = windowHeight;
	}

	public WindowUIChapList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public WindowUIChapList(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	public ViewGroup listGroup;		//目录容器
	public TextView titleView;
	public IreaderViewPager viewPager;
	public LinearLayout mBottomLayout; //底部控件(笔记导出或目录缓存)
	public int mBGColor;				//背景色
	public int mFontColor;
	public String mBGPath;				//背景图片
	public String bookName;			//书名
	public ZYTabView tabView;			//tab的栅格
	public PagerAdapter pagerAdapter;
	public List<View> pagers;
	/**
	 * Set from the selected pager position in onPageSelected, so a tab's index also picks its
	 * bottom-bar mode.
	 */
	public int bottomMode = 0;			//底部控件模式(0, 1, 2:分别表示隐藏,笔记导出,目录缓存)
	public ItemSelectListener bottomClickListener;
	public InvalidateChapCacheProgress progressListener;
	/**
	 * Handed unchanged to ZYTabView.buildTab during build().
	 */
	public int[] tabCounts;

	public void initShowInfor(int bgColor, int fontColor, String bgPath)
	{
		mBGColor = bgColor;
		mFontColor = fontColor;
		mBGPath = bgPath;
	}

	/**
	 * Must run before build(), which reads tabCounts to build the tab strip.
	 */
	public void intTab(int[] tabCounts)
	{
		this.tabCounts = tabCounts;
	}

	@Override
	public void build(int options)
	{
		super.build(options);
		disableFocus();
		enableAnimation();
		ViewGroup listWindow = (ViewGroup) mInflater.inflate(R.layout.pop_read_chap_list2, null);
		// Only left padding is applied, taken from the first entry of the screen-shape padding
		// array.
		listWindow.setPadding(DiffShapeScreenUtil.getPaddingArray()[0], 0, 0, 0);

		listGroup = listWindow.findViewById(R.id.chap_list_group);
		titleView = listWindow.findViewById(R.id.chap_list_title);
		if (DiffShapeScreenUtil.isNeedTopPadding())
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
			params.topMargin += DiffShapeScreenUtil.mDefaultPadding;
		}

		// bookName is overwritten with its converted form, so setBookName must come before build()
		// and a second build() converts it again.
		if (ConfigMgr.getInstance().getReadConfig().mLanguage)
			bookName = core.convertStrFanJian(bookName, 1);

		titleView.setText(bookName);
		titleView.setTextColor(mFontColor);
		viewPager = listWindow.findViewById(R.id.chapViewPager);
		mBottomLayout = listWindow.findViewById(R.id.exportNotes);
		pagerAdapter = new CPPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Restores the last tab from the static gTabIndex, shared across every instance of this
		// window.
		viewPager.setCurrentItem(gTabIndex);

		tabView = listWindow.findViewById(R.id.aliquot_ex);
		tabView.setTabTextSize(16);
		tabView.setUnSelectedTabColor(mFontColor);
		tabView.buildTab(tabCounts);
		// 分隔线使用字体色, 透明度降为10%
		int dividerColor = (((int) ((mFontColor >>> 24) * 0.10f)) << (24)) | (mFontColor & 0x00FFFFFF);
		tabView.setDivColor(dividerColor);
		View titleDivider = listWindow.findViewById(R.id.chap_list_div);
		titleDivider.setBackgroundColor(dividerColor);

		tabView.setIndexSelected(gTabIndex);

		tabView.setOnTabClickedListener(new ZYTabView.OnHeadTabClickedListener()
			{

				@Override
				public void onTabClicked(int index, View v)
				{
					viewPager.setCurrentItem(index);
				}
			});

		applyBackground();

		// Registered after setCurrentItem, so the restore above does not pass through
		// onPageSelected and bottomMode keeps its current value.
		viewPager.setOnPageChangeListener(pageChangeListener);

		int width = windowWidth;
		int height = windowHeight;
		if (width <= 0)
			width = getResources().getDisplayMetrics().widthPixels;
		if (height <= 0)
			height = getResources().getDisplayMetrics().heightPixels;
		float ratio = portraitRatio;
		if (width > height)// 横屏
			ratio = landscapeRatio;

		// Height -1 is MATCH_PARENT. Example: 1080x1920 uses 0.8875 and gets (int) 958.5 = 958 px;
		// 1920x1080 uses 0.618 and gets 1186 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width * ratio), -1);
		addRoot(listWindow, params);
		invalidateChapDownloadProgress();
		updateBottomLayout();
	}

	/**
	 * Connects the download source to updateChapDownloadProgress: types 9 and 10 go through
	 * PackDownloader with priority as the index, type 24 through ChapterDownloadManager keyed by
	 * the book ID string. Other types and a null bookProvider get no listener.
	 */
	public void invalidateChapDownloadProgress()
	{
		if (bookProvider != null)
		{
			BookItem bookItem = bookProvider.getBookItem();
			if (bookItem.mType == 9 || bookItem.mType == 10)
			{
				BEvent.event("bulk_download");
				PackDownloader.getInstance().setProgressListener(new ProgressListener()
					{
						@Override
						public void onEventProgress(DownloadProgress progressInfo, boolean isEnd)
						{
							updateChapDownloadProgress(isEnd, progressInfo.total, progressInfo.downloaded,
													   progressInfo.priority);
						}
					});
			}
			else if (bookItem.mType == 24)
			{
				ChapterDownloadManager.getInstance().setProgressListener("" + bookItem.mBookID, new ChapterDownloadEvent.DownloadProgressListener()
					{
						@Override
						public void onEventProgress(ChapterDownloadEvent.DownloadProgressInfo progressInfo, boolean isEnd)
						{
							// current is shifted down by one before being passed as the index.
							updateChapDownloadProgress(isEnd, progressInfo.total, progressInfo.downloaded, progressInfo.current - 1);
						}
					});
			}
		}
	}

	public void notifyDataSetChanged()
	{
		if (pagerAdapter != null)
			pagerAdapter.notifyDataSetChanged();
		updateBottomLayout();
	}

	public void setBookName(String bookName)
	{
		this.bookName = bookName;
	}

	public interface InvalidateChapCacheProgress
	{
		void onProgress(int count);
	}

	/**
	 * Dereferences mBottomLayout, so it only works after build().
	 */
	public void setOnBottomClickListener(ItemSelectListener listener, InvalidateChapCacheProgress progressListener)
	{
		bottomClickListener = listener;
		this.progressListener = progressListener;
		mBottomLayout.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (WindowUIChapList.this.bottomClickListener != null)
					{
						// Maps the tag set by updateBottomLayout to the selection index: tag 0
						// (cache mode) gives 1, tag 2 (notes mode) stays 2, and any other value
						// passes through.
						int index = (Integer) v.getTag();
						if (index == 0)
							index = 1;
						else if (index == 2)
							index = 2;
						WindowUIChapList.this.bottomClickListener.onSelect(index);
					}
				}
			});
	}

	/**
	 * Shows the prebuilt views from pagers directly, using each view as its own page key.
	 */
	public class CPPagerAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			// An unset pagers list yields an empty pager.
			return pagers == null ? 0 : pagers.size();
		}

		@Override
		public boolean isViewFromObject(
			View view, Object object)
		{
			return view == object;
		}

		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			final View view = pagers.get(position);
			if (view == null)
			{
				return null;
			}

			// A view can have only one parent, so it is detached from any earlier container before
			// being added again.
			if (view.getParent() != null)
			{
				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Looks up the view by position rather than using object; both are the same view.
			container.removeView(pagers.get(position));
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return "";
		}

	}

	public void setPagers(List<View> pagers)
	{
		this.pagers = pagers;
	}

	public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public void onPageSelected(int position)
		{
			gTabIndex = position;
			tabView.setIndexSelected(position);
			bottomMode = position;
			updateBottomLayout();
			// Saves the tab per book ID when a bookProvider is set.
			if (bookProvider != null)
				ChapListPrefs.saveTabIndex(String.valueOf(bookProvider.getBookItem().mBookID), position);
		}

		@Override
		public void onPageScrolled(
			int position, float positionOffset,
			int positionOffsetPixels)
		{
			// Moves the tab indicator with the swipe fraction, so it follows the finger rather
			// than jumping.
			tabView.updateSelectDive(position, positionOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

	};

	/**
	 * Drops the update when no activity is current. Otherwise it posts to that activity's UI
	 * thread and acts only while bottomMode is 2.
	 */
	public void updateChapDownloadProgress(final boolean isEnd, final int count, final int downloadCount, final int index)
	{
		if (APP.getCurrActivity() == null)
			return;
		APP.getCurrActivity().runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					if (bottomMode == 2)
					{
						if (isEnd)
						{
							// On completion the bar is rebuilt by updateBottomLayout instead of
							// keeping the progress text.
							APP.showToast(R.string.chap_download_success);
							updateBottomLayout();
						}
						else
						{
							mBottomLayout.setVisibility(View.VISIBLE);
							// Child 1 of the bottom bar is the text view; child 0 is its top
							// divider line.
							TextView textView = (TextView) mBottomLayout.getChildAt(1);
							textView.setText(String.format(APP.getString(R.string.chap_download_progress),
														   computePercent(count, downloadCount, index)));
						}
						// The listener receives the index on both progress and completion.
						if (WindowUIChapList.this.progressListener != null)
							WindowUIChapList.this.progressListener.onProgress(index);
					}
				}
			});
	}

	/**
	 * Restyles the bottom bar for bottomMode: 0 hides it but keeps its space, 1 prepares the
	 * export label and icon with the bar left GONE, and 2 offers chapter caching. Each mode writes
	 * a tag that the click handler maps to a selection index.
	 */
	private void updateBottomLayout()
	{
		if (mBottomLayout == null)
			return;
		TextView textView = (TextView) mBottomLayout.getChildAt(1);
		View topLineView = mBottomLayout.getChildAt(0);
		int dividerColor = (((int) ((mFontColor >>> 24) * 0.10f)) << (24)) | (mFontColor & 0x00FFFFFF);
		topLineView.setBackgroundColor(dividerColor);
		textView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
		// Looked up once; it stays null when there is no bookProvider.
		BookItem bookItem = bookProvider == null ? null : bookProvider.getBookItem();

		switch (bottomMode)
		{
			case 0:
				mBottomLayout.setVisibility(View.INVISIBLE);
				break;
			case 1:
				mBottomLayout.setTag(2);
				mBottomLayout.setVisibility(View.GONE);
				textView.setText(R.string.cloud_my_notebook_edit_daochu);
				Drawable drawable = getContext().getResources().getDrawable(R.drawable.export_note);
				int nightFillColor = Util.getNightColor(getResources().getColor(R.color.theme_color_font));
				drawable.setColorFilter(nightFillColor, PorterDuff.Mode.SRC_ATOP);
				textView.setTextColor(nightFillColor);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				// setCompoundDrawables draws with the drawable's own bounds, which is why
				// setBounds is called first.
				textView.setCompoundDrawables(drawable, null, null, null);

				break;
			case 2:
				// In FreeControl mode 1 the cache bar is removed completely.
				if (FreeControl.getInstance().getCurrentMode() == 1)
					mBottomLayout.setVisibility(View.GONE);
				else
				{
					mBottomLayout.setVisibility(View.INVISIBLE);
					mBottomLayout.setTag(0);
					// The bookProvider null check comes first so the bookItem dereference is
					// skipped when it is null; the bar shows only for types 9, 10 or 24 with a
					// non-null chapter list.
					if (bookProvider == null
						|| !(bookItem.mType == 9 || bookItem.mType == 10 || bookItem.mType == 24)
						|| bookProvider.getChapterItems(true) == null)
						break;
					mBottomLayout.setVisibility(View.VISIBLE);
					textView.setText(R.string.chap_download_ordered);
					Drawable orderedIcon = getContext().getResources().getDrawable(R.drawable.chap_download_ordered);
					nightFillColor = Util.getNightColor(getResources().getColor(R.color.theme_color_font));
					orderedIcon.setColorFilter(nightFillColor, PorterDuff.Mode.SRC_ATOP);
					textView.setTextColor(nightFillColor);
					orderedIcon.setBounds(0, 0, orderedIcon.getMinimumWidth(), orderedIcon.getMinimumHeight());
					textView.setCompoundDrawables(orderedIcon, null, null, null);
					// Reattaches the progress listener each time the cache bar is shown.
					invalidateChapDownloadProgress();
				}

				break;
		}
	}

	@Override
	public boolean contains(float x, float y)
	{

		// Reports every point as inside, regardless of the panel's actual width.
		return true;
	}

	private String computePercent(int count, int downloadCount, int index)
	{
		// Passes the remaining count and the index offset past downloadCount to
		// StringUtil.getPercent; for count 100, downloaded 20 and index 50 that is getPercent(80,
		// 30), with "%" appended.
		return StringUtil.getPercent((count - downloadCount), (index - downloadCount)) + "%";

	}

	private void applyBackground()
	{
		try
		{
			// An empty or null path gives a solid colour; otherwise the image is loaded through
			// VolleyLoader, and a null bitmap leaves the background unchanged.
			if (TextUtils.isEmpty(mBGPath))
				listGroup.setBackgroundColor(mBGColor);
			else
			{
				VolleyLoader loader = VolleyLoader.getInstance();
				Bitmap bitmap = loader.get(APP.getAppContext(), mBGPath);
				if (bitmap != null)
				{
					DisplayMetrics dm = getResources().getDisplayMetrics();
					Bitmap newImage = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(newImage);
					BitmapDrawable drawable = new BitmapDrawable(bitmap);
					// Images narrower than 400 px are tiled in both directions instead of
					// stretched; bounds cover the full display size.
					if (bitmap.getWidth() < 400)
						drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					drawable.setBounds(new Rect(0, 0, dm.widthPixels, dm.heightPixels));
					drawable.draw(canvas);
					listGroup.setBackgroundDrawable(drawable);
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure while building the background is logged and the panel keeps its default
			// background.
			LOG.E("log", e.getMessage());
		}

	}
	/**
	 * Default tab index, used to initialise gTabIndex.
	 */
	public static int CHAPTER_INDEX = 2;
	public static int gTabIndex = CHAPTER_INDEX;
	public static int gNotesLastIndex;
	public static int gNotesLastOffset;
	public static int gMarkLastIndex;
	public static int gMarkLastOffset;
}
