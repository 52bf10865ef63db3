/*
 * Connects a book's layout core to the local database and an optional idea callback, covering
 * reading progress, bookmarks, highlights and percent-located notes. Opening copies the core's
 * book properties into the book record, applies the read config, inserts two cover pages, starts
 * recommendations and loads highlights before jumping to the saved position. Highlight creation
 * inserts a database row first, because the core needs its id; when the core merges the new mark
 * with overlapping ones, their rows are removed and their remarks folded into the new one. The
 * callback, when present, receives each saved, deleted or cached idea together with a unique key
 * built from the book key and the positions. Many overrides here only return fixed defaults.
 */
package app.book;

import android.database.Cursor;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;
import java.util.Collections;

import app.util2.StringUtil;

import reader.idea.IdeaData;
import reader.idea.HighlightNote;
import reader.idea.NoteIdea;

import app.idea2.ParagraphIdeaDao;
import app.idea2.PercentIdeaDao;

import app.cloud.sync.BookKeyHelper;
import app.cloud.sync.CloudSyncManager;

import app.resource.LayoutInfo;

public abstract class BaseBookHandler extends BaseBook {
  /**
   * Created on the first initRecommender call that passes the isLoading check, then reused; its
   * listener writes recommended text back into the layout core.
   */
  public p2.Recommender recommender;

  public BaseBookHandler(String filePath) {
    super(filePath);
  }

  /**
   * Returns false without a layout core. Book metadata is copied and persisted only when the core
   * reports properties. The stored bookProperty then feeds isReady, which applyReadConfig reads,
   * so the assignment must come first.
   */
  @Override
  public boolean openAtPosition() {
    if (layoutCore == null) {
      return false;
    }

    bookProperty = layoutCore.getBookProperty();
    if (bookProperty != null) {
      bookItem.mAuthor = bookProperty.getBookAuthor();
      bookItem.mName = bookProperty.getBookName();
      bookItem.mBookID = bookProperty.getBookId();
      bookItem.mType = bookProperty.getBookType();
      DBAdapter.getInstance().updateBook(bookItem);
    }

    applyReadConfig();

    layoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
    layoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");

    initRecommender();
    loadHighLights();

    return layoutCore.openPosition(readPosition, autoFlip);
  }

  /**
   * Writes the result back into the shared read config, so a book that forbids conversion also
   * turns the stored setting off. For example, with mLanguage true and isReady() false, the config
   * is set to false and the core gets 0.
   */
  public void applyReadConfig() {
    Config_Read config = ConfigMgr.getInstance().getReadConfig();

    // language conversion only stays on when the book allows it
    boolean language = isReady() && config.mLanguage;
    config.mLanguage = language;
    layoutCore.setConfigLanguage(language ? 1 : 0);

    // The layout is switched and the turn effect reloaded only when the book's vertical flag
    // differs from the config; applyConfigChange then commits the settings either way.
    if (isVerticalText() != ConfigMgr.getInstance().getReadConfig().mIsVLayout) {
      layoutCore.setConfigIsVerticalLayout(isVerticalText());
      layoutCore.reloadTurnEffect();
    }

    layoutCore.applyConfigChange();
  }

  /**
   * Exceptions from creating or loading the recommender are printed and swallowed, so opening
   * continues without recommendations.
   */
  public void initRecommender() {
    if (!isLoading()) {
      return;
    }

    try {
      if (recommender == null) {
        recommender = new p2.Recommender();

        recommender.setListener(new p2.Recommender.RecommendCallback() {
          @Override
          public void onRecommend(String text, int pos, int offset) {
            // The core can be gone by the time the callback fires, so text is inserted only while
            // it exists.
            if (layoutCore != null)
              layoutCore.insertRecomend(text, pos, offset);
          }
        });
      }
      // getPageIndex supplies the catalog count here, and the tags are null unless a subclass
      // returns some.
      recommender.load(bookItem, getRecommendTags(), getPageIndex());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public ArrayList<String> getRecommendTags() {
    return null;
  }

  /**
   * Saves reading progress rather than sizing anything; the arguments are unused. If the book is
   * open but the core has no position, nothing is saved. An mID of -1 means the book has no row
   * yet, so it is inserted; otherwise it is updated.
   */
  @Override
  public void setPageSize(float x, float y) {
    String positon;
    if (layoutCore != null) {
      if (layoutCore.isBookOpened()) {
        positon = layoutCore.getPosition();
        if (positon == null) {
          return;
        }
        bookItem.mReadPosition = positon;
        bookItem.mReadPercent = layoutCore.getPositionPercent();
      }
    }
    bookItem.mReadTime = System.currentTimeMillis();

    if (bookItem.mID == -1) {
      DBAdapter.getInstance().insertBook(bookItem);
    } else {
      DBAdapter.getInstance().updateBook(bookItem);
      //如果开启了最近排序，放置第一，否则不作处理
      if (BookSHUtil.isTimeSort()) {
        DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
      }
    }
  }

  /**
   * The arguments are ignored. Reports whether a bookmark exists at the core's current position,
   * and returns true when that position is null.
   */
  @Override
  public boolean hitTestPoint(String pos, float x, float y) {
    if (layoutCore == null)
      return false;
    String position = layoutCore.getPosition();
    if (position == null) {
      return true;
    }

    BookMark bookMark = new BookMark();
    bookMark.mPositon = position;
    bookMark.mBookID = bookItem.mID;

    return DBAdapter.getInstance()
        .queryByUniQuecheckBookMarkExsit(bookMark.mBookID, bookMark.mPositon);
  }

  @Override
  public boolean isReady() {
    // Before properties are loaded, both this and isFirstPage default to true; afterwards they
    // follow the book's conversion and speech flags.
    return bookProperty == null ? true : bookProperty.canFanjianConversion();
  }

  //是否可以进行朗读
  @Override
  public boolean isFirstPage() {
    return bookProperty == null ? true : bookProperty.canTextToSpeach();
  }

  /**
   * Clears highlight items only in the core; database rows are kept.
   */
  @Override
  public void release() {
    if (layoutCore == null) {
      return;
    }
    layoutCore.clearHighlightItems();
  }

  /**
   * Runs two overlap passes in the core. Pass 0 deletes rows only when a user key exists, and
   * queues their unique keys to cloud sync with type 2. Pass 1 always deletes the rows and hands
   * each idea the callback still knows about to deleteIdea and cacheHighlight.
   */
  @Override
  public void close() {
    long[] deleteItems = layoutCore.deleteHighlightOverlap(0);
    if (deleteItems != null && deleteItems.length > 0) {
      String userKey = BookKeyHelper.getBookKey(getBookItem());
      if (!StringUtil.isEmpty(userKey)) {
        ArrayList<String> list = new ArrayList<String>();

        Cursor c = DBAdapter.getInstance().queryHighLightByKeyIds(deleteItems);
        // The keys come from the stored start and end positions, so they must be read before the
        // rows are deleted below.
        while (c.moveToNext()) {
          list.add(BookKeyHelper.getUniqueKey(userKey, c.getString(c.getColumnIndex("positionstart")),
              c.getString(c.getColumnIndex("positionend"))));
        }
        c.close();

        for (int i = 0; i < deleteItems.length; i++) {
          DBAdapter.getInstance().deleteHighLight(deleteItems[i]);
        }

        CloudSyncManager.getInstance().queueIdList(2, userKey, list);
      }
    }

    deleteItems = layoutCore.deleteHighlightOverlap(1);
    if (deleteItems != null && deleteItems.length > 0) {
      for (int i = 0; i < deleteItems.length; i++) {
        DBAdapter.getInstance().deleteHighLight(deleteItems[i]);
        if (callback != null && callback.get() != null) {
          BookHighLight ht = callback.get().findIdea(deleteItems[i]);
          if (ht != null) {
            ht.unique = BookKeyHelper.getUniqueKey(BookKeyHelper.getBookKey(getBookItem()), ht.positionS,
                ht.positionE);
            callback.get().deleteIdea(ht, TextUtils.isEmpty(ht.remark), null);
            callback.get().cacheHighlight(ht);
          }
        }
      }
    }
  }

  @Override
  public int getPageCount() {
    return 0;
  }

  @Override
  public boolean isLayoutReady() {
    return false;
  }

  @Override
  public void drawPage(Object handler, float xOffset, float yOffset) {
    return;
  }

  @Override
  public ArrayList<BookHighLight> getHighLights() {
    return DBAdapter.getInstance().queryHighLightsList(bookItem.mID);
  }

  @Override
  public ArrayList<BookMark> getBookMarks() {
    return DBAdapter.getInstance().queryBookMarksA(bookItem.mID);
  }

  @Override
  public int getPageIndex() {
    // Returns the number of catalog entries, or 0 when there is no core.
    if (layoutCore == null) {
      return 0;
    }
    return layoutCore.getCatalogCount();
  }

  @Override
  public ArrayList<NoteIdea> getPages() {
    // Collects highlights and percent notes into one list sorted by the book-key comparator. It
    // fills each note's simplified remark and returns an empty list when there are none.
    ArrayList<NoteIdea> pages = new ArrayList<NoteIdea>();

    ArrayList<BookHighLight> highlightList =
        DBAdapter.getInstance().queryHighLightsList(bookItem.mID);
    if (highlightList != null) {
      pages.addAll(highlightList);
    }

    ArrayList<HighlightNote> Idealist = PercentIdeaDao.getInstance().findByBookId(bookItem.mID);
    if (Idealist != null) {
      pages.addAll(Idealist);
    }

    Collections.sort(pages, BookKeyHelper.getComparator());

    if (pages.size() > 0) {
      for (NoteIdea note : pages) {
        note.remarkSimpleFormat = ZyEditorHelper.fromHtmlOnlyHandleEmot(note.remark);
      }
    }

    return pages;
  }

  @Override
  public Positon getPositionOf(String nodeIDRangeStart) {
    return null;
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public boolean isLoading() {
    return true;
  }

  @Override
  public boolean addBookMark(String pageid, float x, float y) {
    // The arguments are unused; the mark is placed at the core's current position. Its summary is
    // the position content passed through getMaxLenStr with 50. Returns false when there is no
    // core or position, or when the insert returns -1.
    if (layoutCore == null)
      return false;
    String position = layoutCore.getPosition();
    if (position == null)
      return false;

    BookMark bookMark = new BookMark();
    bookMark.mPositon = position;
    bookMark.mPercent = layoutCore.getPositionPercent();
    bookMark.mBookID = bookItem.mID;
    bookMark.mSummary = Util.getMaxLenStr(layoutCore.getPositionContent(), 50);
    bookMark.mDate = System.currentTimeMillis();

    long ret = DBAdapter.getInstance().insertBookMark(bookMark);
    return ret != -1 ? true : false;
  }

  @Override
  public boolean deleteBookMark(BookMark bookMark) {
    return DBAdapter.getInstance().deleteBookMark(bookMark.mID);
  }

  @Override
  public boolean deleteBookMarks(ArrayList<BookMark> bookMarks) {
    return DBAdapter.getInstance().deleteBookMarks(bookMarks);
  }

  @Override
  public ArrayList<ChapterItem> getChapterItems(boolean isDrm) {
    // Built once and cached. If there was no core on the first call, the cached list stays empty
    // on later calls. isDrm is ignored.
    if (chapterItems == null) {
      chapterItems = new ArrayList<ChapterItem>();
      if (layoutCore != null) {
        for (int i = 0, count = layoutCore.getCatalogCount(); i < count; ++i) {
          chapterItems.add((ChapterItem) layoutCore.getCatalogItemByPositon(i));
        }
      }
    }
    return (ArrayList<ChapterItem>) chapterItems;
  }

  @Override
  public String getChapterNameOf(String nodeIDRangeStart) {
    return null;
  }

  @Override
  public void deleteHighlight(NoteIdea idea) {
    if (idea == null || layoutCore == null)
      return;

    boolean mIsHighlight = idea instanceof BookHighLight;

    // Highlights are removed from both the database and the core. Any other idea is treated as a
    // HighlightNote and removed through PercentIdeaDao.
    if (mIsHighlight) {
      DBAdapter.getInstance().deleteHighLight(idea.id);
      layoutCore.deleteHighlightItem(idea.id, ((BookHighLight) idea).getType());
    } else {
      PercentIdeaDao.getInstance().deleteItem((HighlightNote) idea);
    }
    // Callback notifications, including the infobar refresh for notes, happen only when a callback
    // target exists.
    if (callback != null && callback.get() != null) {
      if (mIsHighlight) {
        BookHighLight ht = (BookHighLight) idea;
        ht.unique = BookKeyHelper.getUniqueKey(BookKeyHelper.getBookKey(getBookItem()), ht.positionS,
            ht.positionE);
        callback.get().cacheHighlight(ht);
      } else if (idea instanceof HighlightNote) {
        callback.get().deletePercentIdea((HighlightNote) idea);
      }

      if (!idea.isPrivate()) {
        callback.get().deleteIdea(idea, false, null);
      }

      if (idea instanceof HighlightNote) {
        layoutCore.onRefreshInfobar();
      }
    }
  }

  //add highlights
  @Override
  public long getChapterOffset(String nodeIDRangeStart, int offset) {
    // Passes the string and int straight through as remark and colour, with merging of remarks on.
    // Returns the new id, or -1 when there is no core.
    NoteIdea ht = createHighlight(nodeIDRangeStart, offset, true);
    return ht == null ? -1 : ht.id;
  }

  public BookHighLight createHighlight(String newRemark, int newColor, boolean mix) {
    if (layoutCore == null) {
      return null;
    }

    BookHighLight newHighlight = new BookHighLight();
    newHighlight.bookId = bookItem.mID;
    newHighlight.positionS = layoutCore.getHighlightPosition(true);
    newHighlight.positionE = layoutCore.getHighlightPosition(false);
    newHighlight.summary = layoutCore.getHighlightContent(-1, 0);

    newHighlight.remark = newRemark;
    newHighlight.color = newColor;
    // The row is inserted before any core call, because the core registers the highlight under
    // this id.
    newHighlight.id = DBAdapter.getInstance().insertHighLight(newHighlight);
    newHighlight.unique = BookKeyHelper.getUniqueKey(BookKeyHelper.getBookKey(bookItem),
        newHighlight.positionS, newHighlight.positionE);
    newHighlight.mIdea = new IdeaData();
    // The core's chapter index is zero-based, so one is added.
    newHighlight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
    newHighlight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
    newHighlight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
    newHighlight.mIdea.noteId = newHighlight.id;
    newHighlight.mIdea.chapterName =
        TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(
            APP.getString(R.string.idea_from_chapter), getCurChapIndex() + 1)
            : layoutCore.getChapterNameCur();

    // Starts as 2; after a merge it becomes 1 if any removed idea was private, otherwise 2.
    newHighlight.mIdea.privacyFlag = 2;
    if (callback != null && callback.get() != null && newHighlight.id != -1) {
      callback.get().saveHighlightLocal(newHighlight);
    }
    int[] regions = {
        0, 1
    };

    // The do/while(false) lets each break skip the merge handling while still reaching the
    // paragraph insert after the loop.
    do {
      // A non-positive id, such as -1 from a failed insert, skips the core entirely.
      if (newHighlight.id <= 0)
        break;

      MarkResult markResult = new MarkResult();

      layoutCore.createHighlight(newHighlight.id, newHighlight.getType(),
          1, regions, markResult);

      // Without a merge, the highlight keeps the row and positions it was inserted with.
      if (!markResult.isMerged())
        break;

      // merged with overlapping highlights: collect their remarks and remove them
      long[] indexs = markResult.getDelItems();
      boolean removeRemark = false;
      StringBuilder combine = new StringBuilder();
      Cursor cursor = DBAdapter.getInstance().queryHighLightByKeyIds(indexs);

      // A row counts as remarked when its remark's type is 1. With mix, the remarked texts are
      // joined with newlines: remarks "a" and "b" give "a\nb\n", the trailing newline is dropped,
      // and a new remark "c" then makes "a\nbc".
      while (cursor.moveToNext()) {
        String txt = cursor.getString(cursor.getColumnIndex("remark"));
        boolean rowRemark = BookHighLight.getType(txt) == 1;
        removeRemark |= rowRemark;
        if (rowRemark) {
          newHighlight.hasRemark = true;
          if (mix) {
            combine.append(txt)
                .append("\n");
          }
        }
      }
      cursor.close();

      if (combine.length() > 0) {
        combine.deleteCharAt(combine.length() - 1);
      }
      // A type of -1 means no paragraph mark was hit. Otherwise the paragraph's stored idea, if it
      // has one, replaces the new idea data.
      if (markResult.getParagraphMarkType() != -1) {
        //段首取段首标签的章节信息
        IdeaData paragraphIdea =
            ParagraphIdeaDao.getInstance().findByNoteId(markResult.getParagraphMarkID());
        //有可能段首没有标记，标记了其它的东西
        if (paragraphIdea != null) {
          paragraphIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
          newHighlight.mIdea = paragraphIdea;
        }
      }

      newHighlight.mIdea.privacyFlag = 1;

      boolean ms = false;
      // Every merged row is deleted. Ideas the callback still holds are given their unique key,
      // then deleted remotely and cached.
      for (int i = 0; i < indexs.length; i++) {
        DBAdapter.getInstance().deleteHighLight(indexs[i]);

        if (callback != null && callback.get() != null) {
          BookHighLight delHt = callback.get().findIdea(indexs[i]);
          if (delHt != null) {
            delHt.unique = BookKeyHelper.getUniqueKey(BookKeyHelper.getBookKey(getBookItem()),
                delHt.positionS, delHt.positionE);
            if (delHt.isPrivate()) {
              ms = true;
            }
            callback.get().deleteIdea(delHt, TextUtils.isEmpty(delHt.remark), null);
            callback.get().cacheHighlight(delHt);
          }
        }
      }
      newHighlight.mIdea.privacyFlag = ms ? 1 : 2;

      /**
       * annotation处理
       */
      if (newRemark != null) {
        combine.append(newRemark);
      }
      // When any merged row had a remark and nothing was combined, the remark becomes the empty
      // string instead of null.
      String newRemark2 = removeRemark ? "" : null;
      // The merged range from the core replaces the original selection range.
      newHighlight.positionS = markResult.getMarkPosS();
      newHighlight.positionE = markResult.getMarkPosE();
      newHighlight.summary =
          layoutCore.getHighlightContent((int) newHighlight.id, removeRemark ? 1 : 0);
      newHighlight.remark = combine.length() > 0 ? combine.toString() : newRemark2;
      newHighlight.style = System.currentTimeMillis();
      //save annotate
      DBAdapter.getInstance().updateHighLight(newHighlight);
      // Only non-private highlights are saved through the callback, under a key rebuilt from the
      // merged positions.
      if (callback != null && callback.get() != null && !newHighlight.isPrivate()) {
        newHighlight.unique = BookKeyHelper.getUniqueKey(BookKeyHelper.getBookKey(getBookItem()),
            newHighlight.positionS, newHighlight.positionE);
        callback.get().saveIdea(newHighlight, TextUtils.isEmpty(newHighlight.remark), null);
      }

    } while (false);

    // Runs on every path, including a failed insert or a highlight that was not merged.
    ParagraphIdeaDao.getInstance().insertIfNew(newHighlight.mIdea);

    return newHighlight;
  }

  //edit annotate
  @Override
  public void updateRemark(NoteIdea idea, String newRemark) {
    if (idea == null) {
      return;
    }

    boolean mIsHighlight = idea instanceof BookHighLight;

    // The old type is read before the remark changes so the core can be told both old and new
    // types. Any other idea, or a highlight when there is no core, is cast to HighlightNote,
    // timestamped and saved through PercentIdeaDao.
    if (mIsHighlight && layoutCore != null) {
      BookHighLight ht = (BookHighLight) idea;
      int oldType = ht.getType();
      idea.remark = newRemark;
      idea.remarkSimpleFormat =
          StringUtil.isBlank(newRemark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(idea.remark);
      DBAdapter.getInstance().updateHighLight(ht);
      layoutCore.editHighlightItem(idea.id, oldType, ht.getType());
    } else {
      idea.style = System.currentTimeMillis();
      idea.remark = newRemark;
      idea.remarkSimpleFormat =
          StringUtil.isBlank(newRemark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(idea.remark);
      PercentIdeaDao.getInstance().update((HighlightNote) idea);
    }
  }

  @Override
  public void addHighlight(BookHighLight ht, int color) {
    // Only the database row's colour changes; the core is not told.
    ht.color = color;
    DBAdapter.getInstance().updateHighLight(ht);
  }

  @Override
  public String getChapterPosition() {
    return null;
  }

  @Override
  public LayoutInfo getLayoutInfo() {
    return null;
  }

  @Override
  public boolean isBusy() {
    return false;
  }

  @Override
  public boolean isSwitching() {
    return false;
  }

  @Override
  public boolean isLastPage() {
    return false;
  }

  @Override
  public boolean hasNextPage() {
    // Either another page in this chapter or another chapter counts. Without a core, this and
    // hasPrevPage return false.
    return layoutCore != null && (layoutCore.hasNextPageThisChap() || layoutCore.hasNextChap());
  }

  @Override
  public boolean hasPrevPage() {
    return layoutCore != null && (layoutCore.hasPrevPageThisChap() || layoutCore.hasPrevChap());
  }
}
