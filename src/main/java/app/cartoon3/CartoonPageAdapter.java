/*
 * Feeds a scrolling list of comic pages from a list of PageEntry objects. Two sentinel entries are
 * kept at the ends of that list: a header whose index is Integer.MIN_VALUE and a footer whose
 * index is Integer.MAX_VALUE. The ChapterListController methods edit the list around these
 * sentinels. cancelLoading resets it to header plus footer, replaceChapters inserts after the
 * header, appendChapters inserts before the footer, and refreshChapters and releaseResources drop
 * the header and footer. getView draws the sentinels as full-screen loading pages, labelled with
 * chapter numbers taken from the owner of the first and last real pages.
 */
package app.cartoon3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import app.cartoon.BookCache;
import app.cartoon.BookCache.PageEntry;
import app.cartoon.PageEventSink;

public class CartoonPageAdapter extends BaseAdapter implements ChapterListController {
	public PageEntry footerItem;
	public PageEntry headerItem;

	public List<PageEntry> pageItems;
	public Context context;

	public CartoonPageView.OnPageClickListener pageClickListener;
	public PageEventSink statReporter;
	public Observable observable;

	public CartoonPageAdapter(Context context, PageEventSink statReporter, CartoonPageView.OnPageClickListener pageClickListener) {
		this.context = context;
		this.statReporter = statReporter;
		this.pageClickListener = pageClickListener;
		this.pageItems = new ArrayList<>();
		// The sentinels have no owner and are reused by cancelLoading, so they are the same
		// objects for the adapter's whole life.
		this.headerItem = new PageEntry(null);
		headerItem.index = Integer.MIN_VALUE;
		this.footerItem = new PageEntry(null);
		footerItem.index = Integer.MAX_VALUE;
	}

	public void setObservable(Observable observable) {
		this.observable = observable;
	}

	@Override
	public void appendChapters(List<PageEntry> chapters) {
		// On an empty list nothing is appended, so cancelLoading or setChapterList must have
		// filled it first.
		if (null != chapters && null != pageItems && pageItems.size() > 0) {
			int last = pageItems.get(pageItems.size() - 1).index;
			if (last == Integer.MAX_VALUE) {
				pageItems.addAll(pageItems.size() - 1, chapters);
			} else {
				pageItems.addAll(chapters);
			}
		}
	}

	@Override
	public void releaseResources() {
		if (null != pageItems && pageItems.size() > 0) {
			int index = pageItems.get(pageItems.size() - 1).index;
			if (index == Integer.MAX_VALUE) {
				pageItems.remove(pageItems.size() - 1);
			}
		}
	}

	@Override
	public void cancelLoading() {
		if (pageItems == null) {
			pageItems = new ArrayList<>();
		}
		pageItems.clear();
		pageItems.add(headerItem);
		pageItems.add(footerItem);
	}

	@Override
	public int getLoadedCount() {
		if (pageItems != null && pageItems.size() > 0) {
			PageEntry first = pageItems.get(0);
			// Skips the header; for [header, page owned by a book with chapterCount 5, footer]
			// this returns 5, and for [header, footer] it reaches the footer and returns -1.
			if (first.index == Integer.MIN_VALUE && pageItems.size() > 1) {
				first = pageItems.get(1);
			}
			int index = first.index;
			if (index != Integer.MIN_VALUE && index != Integer.MAX_VALUE) {
				BookCache book = first.owner;
				if (book != null) {
					return book.chapterCount;
				}
			}
		}
		return -1;
	}

	@Override
	public void refreshChapters() {
		if (null != pageItems && pageItems.size() > 0) {
			int first = pageItems.get(0).index;
			if (first == Integer.MIN_VALUE) {
				pageItems.remove(0);
			}
		}
	}

	@Override
	public List<PageEntry> getChapterList() {
		return this.pageItems;
	}

	@Override
	public int getCount() {
		return null == pageItems ? 0 : pageItems.size();
	}

	@Override
	public Object getItem(int i) {
		if ((i >= 0) && (i < getCount())) {
			return pageItems.get(i);
		}
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getSize() {
		return (null == pageItems) ? 0 : pageItems.size();
	}

	@Override
	public View getView(int position, View contentView, ViewGroup viewGroup) {
		CartoonPageView view;
		if (contentView == null) {
			view = new CartoonPageView(context);
			view.setOnPageClickListener(pageClickListener);
			view.setZoomEnabled(false);
			// Only newly created views register, so recycled views are not added twice, but views
			// created before setObservable never register.
			if (null != observable) {
				observable.addObserver(view);
			}
		} else {
			view = (CartoonPageView) contentView;
		}

		PageEntry page = pageItems.get(position);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (null == lp) {
			// Full width and wrapped height, the usual starting size for real pages before the
			// width and height are set below.
			lp = new AbsListView.LayoutParams(-1, -2);
			view.setLayoutParams(lp);
		}

		view.setTag(R.id.tag_key, page);

		if (page.index == Integer.MIN_VALUE) {
			// With a first real chapterCount of 5 the header shows 4; with no real pages it gets
			// -1 - 1 = -2, and the footer shows -1 + 1 = 0.
			view.setLoadingChapter(getLoadedCount() - 1);
			lp.width = DeviceInfor.DisplayWidth(context);
			lp.height = DeviceInfor.DisplayHeight(context);
		} else if (page.index == Integer.MAX_VALUE) {
			view.setLoadingChapter(getCurrentIndex() + 1);
			lp.width = DeviceInfor.DisplayWidth(context);
			lp.height = DeviceInfor.DisplayHeight(context);
		} else {
			boolean isNext = false;
			lp.width = page.width;
			lp.height = page.count;

			// A page with index 1 that is not at the top of the list starts a new chapter, so it
			// gets an extra 8 dp of height and is bound as the next one.
			if (page.index == 1 && position != 0) {
				lp.height += Util.dipToPixel2(context, 8);
				isNext = true;
			}

			view.bindPage(page, isNext);
			statReporter.onPageBound(page, 11);
			((ZoomImageView) view.getImageView()).setCallback(page.ensureLoader());
		}

		return view;
	}

	@Override
	public void clearChapters() {
		if (null != pageItems && pageItems.size() > 0) {
			pageItems.clear();
		}
	}

	@Override
	public int getChapterIndexAt(int bookId, int offset) {
		if (null != pageItems && pageItems.size() > 0) {
			int size = this.pageItems.size();
			for (int i = 0; i < size; i++) {
				PageEntry entry = this.pageItems.get(i);
				// Sentinels have a null owner, so they never match; the scan is linear and returns
				// the first match.
				if (entry.index == offset) {
					BookCache book = entry.owner;
					if (book != null && book.chapterCount == bookId) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	@Override
	public void replaceChapters(List<PageEntry> chapters) {
		if (null != chapters && pageItems != null && pageItems.size() > 0) {
			if (pageItems.get(0).index == Integer.MIN_VALUE) {
				// Keeps the header first so getLoadedCount and getView still find it at position
				// 0.
				pageItems.addAll(1, chapters);
			} else {
				pageItems.addAll(0, chapters);
			}
		}
	}

	@Override
	public int getCurrentIndex() {
		int currentIndex = -1;
		if (pageItems == null || pageItems.size() <= 0) {
			return currentIndex;
		}
		PageEntry last = pageItems.get(pageItems.size() - 1);
		// Skips the footer, so [header, page with chapterCount 7, footer] gives 7.
		if (last.index == Integer.MAX_VALUE && pageItems.size() > 1) {
			last = pageItems.get(pageItems.size() - 2);
		}
		int index = last.index;
		if (index != Integer.MIN_VALUE && index != Integer.MAX_VALUE) {
			BookCache book = last.owner;
			if (book != null) {
				return book.chapterCount;
			}
		}
		return currentIndex;
	}

	@Override
	public PageEntry getChapterAt(int position) {
		int size = getSize();
		if ((position >= 0) && (position < size)) {
			return pageItems.get(position);
		}
		return null;
	}

	@Override
	public void setChapterList(List<PageEntry> items) {
		if (items == null) {
			return;
		}
		// Keeps the caller's list object itself, so later edits through either reference are
		// shared; null is ignored.
		this.pageItems = items;
	}
}
