/*
 * Merges one book's cloud notes into the local database and collects them in bookBase. merge is
 * the entry point: it stores the EBK3 flag, layout and delete list, fills bookBase and bookId via
 * parseBookBase, then handles bookmarks, highlights and scale notes in that order. Each of those
 * three steps locks the DBAdapter singleton and opens a transaction. It then deletes local entries
 * whose key is in the delete list and writes the server entries that pass the filters. The public
 * merge methods read bookBase, bookId, isEbk3, layout and deleteList, so merge must set these
 * before they run.
 */
package app.cloud.sync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.idea2.PercentIdeaDao;
import reader.idea.HighlightNote;
import reader.idea.IdeaData;
import sync.model.BookNotes;
import sync.model.BookSnapshot;

/**
 * 批注合并类 解析书籍划线、笔记、书签
 * 
 *
 */
public class BookNoteMerger {

	/**
	 * Result of the last merge: book data plus the bookmarks, highlights and scale notes written;
	 * replaced on each merge call.
	 */
	public BookNotes	bookBase;

	/**
	 * Local row id used for every query and insert; 0 when no snapshot matches.
	 */
	public long		bookId;
	public boolean		isEbk3;
	public LayoutCore 	layout;
	/**
	 * Keys of items removed on the server, taken from delList; may be null.
	 */
	public JSONArray deleteList;

	// 解析书籍基础数据
	private void parseBookBase(LinkedHashMap<String, BookSnapshot> books, JSONObject obj) {
		// obj must be non-null. readPosition takes the bookid field and becomes the map key and
		// key prefix below, while filePath takes readpostion.
		bookBase.bookName = obj.optString("name", "");
		bookBase.bookType = obj.optInt("type", 0);
		bookBase.filePath = obj.optString("readpostion", "");
		// A readpercent that is not a number throws NumberFormatException out of merge.
		bookBase.readPercent = Float.parseFloat(obj.optString("readpercent", "0.0"));
		bookBase.readPosition = obj.optString("bookid", "");
		bookBase.readTime = obj.optLong("updatetime", 0);
		bookBase.uniqueKey = obj.optString("deviceName", "");
		if (isEbk3 && layout != null && layout.getBookInfo() != null && layout.getBookInfo().mIsFromEBK3Book) {
			/*
			 * 把EBK3的阅读位置转换成epub格式的位置
			 */
			bookBase.filePath = layout.convertEBK3PosToSerialEpub(bookBase.filePath);
		}

		// Reset before the lookup, so a missing or unmatched snapshot leaves 0. For example, a
		// books map without the readPosition key gives bookId 0, and the notes attach to row 0.
		bookId = 0;
		if (books != null && books.size() > 0) {
			BookSnapshot bookSnapshot = books.get(bookBase.readPosition);
			if (bookSnapshot != null) {
				bookId = bookSnapshot.bookRowId;
			}
		}
	}

	// 合并划线
	public void mergeHighlights(JSONArray array) {

		synchronized (DBAdapter.getInstance()) {
			DBAdapter.getInstance().beginTransaction();
			ArrayList<String> breakList = new ArrayList<String>();
			ArrayList<BookHighLight> highlights = DBAdapter.getInstance().queryHighLightsList(bookId);
			// Any exception in this scan ends it quietly, keeping the keys gathered so far and
			// continuing with the server list.
			try {
				int localHighlightsSize = 0;
				if (highlights != null) {
					localHighlightsSize = highlights.size();
				}

				// With local highlights, only delete keys matching one of them are deleted and
				// added to breakList; with none, every delete key goes into breakList. Example:
				// delList [k1,k2] with one local highlight keyed k1 gives breakList [k1], so a
				// server item keyed k2 is still written.
				if (localHighlightsSize != 0) {
					for (int i = 0; i < localHighlightsSize; i++) {
						BookHighLight highLight = highlights.get(i);
						String keyHighlight = BookKeyHelper.buildKey(bookBase.readPosition, highLight.positionS, highLight.positionE);

						int deleteSize = deleteList == null ? 0 : deleteList.length();
						for (int y = 0; y < deleteSize; y++) {
							String deleteKey = deleteList.getString(y);
							if (keyHighlight.equals(deleteKey)) {
								breakList.add(deleteKey);
								DBAdapter.getInstance().deleteHighLight(highLight.id);
								break;
							}
						}
					}
				} else {
					int deleteSize = deleteList == null ? 0 : deleteList.length();
					for (int y = 0; y < deleteSize; y++) {
						String deleteKey = deleteList.getString(y);
						breakList.add(deleteKey);
					}
				}
			} catch (Exception e) {

			}
			int highlightSize = 0;
			if (array != null) {
				highlightSize = array.length();
			}
			ArrayList<BookHighLight> highlightList = new ArrayList<BookHighLight>();
			for (int i = 0; i < highlightSize; i++) {
				try {
					JSONObject item = array.getJSONObject(i);
					String uniquecheck = item.optString("uniquecheck", "");
					long style = item.optLong("marktime", 0);
					String positionStart = item.optString("positionstart", "");
					String positionEnd = item.optString("positionend", "");
					int chapId = item.optInt("chapterId", 0);
					// For books converted from EBK3, positions and chapter index are mapped to
					// epub form and the key is rebuilt from the mapped positions, so breakList is
					// compared against the converted key. The chapter index is shifted by one
					// after mapping.
					if (isEbk3 && layout != null && layout.getBookInfo() != null && layout.getBookInfo().mIsFromEBK3Book) {
						positionStart = layout.convertEBK3PosToSerialEpub(positionStart);
						positionEnd = layout.convertEBK3PosToSerialEpub(positionEnd);
						uniquecheck = BookKeyHelper.buildKey(bookBase.readPosition, positionStart, positionEnd);
						chapId = layout.convertEBK3ChapIndexToSerialEpub(chapId) + 1;
					}

					// An item is dropped when its key is in breakList or does not contain its own
					// start position text.
					if (breakList.contains(uniquecheck)) {
						continue;
					}
					if (uniquecheck.indexOf(positionStart) < 0) {
						continue;
					}
					int color = item.optInt("color", 0);
					String summary = item.optString("summary", "");
					String remark = item.optString("remark", "");
					long positionEndl = item.optLong("positionendl", 0);
					long positionStartl = item.optLong("positionstartl", 0);
					long marktime = item.optLong("marktime", 0);
					int paragraphId = item.optInt("paragraphId", 0);
					int paragraphOffset = item.optInt("paragraphOffset", 0);
					int notesType = item.optInt("notesType", 0);
					String chapterName = item.optString("chaptername");
					BookHighLight hightlight = new BookHighLight();
					hightlight.bookId = bookId;
					hightlight.color = color;

					hightlight.positionE = positionEnd;
					hightlight.positionS = positionStart;

					hightlight.positionEL = positionEndl;
					hightlight.positionSL = positionStartl;

					hightlight.remark = remark;
					// A summary equal to this fixed literal is stored as empty.
					hightlight.summary = summary.equals("1234@5678&0000") ? "" : summary;

					// style and marktime both come from the marktime field, so this falls back to
					// the current time only when marktime is absent or 0.
					long styledate = style;
					if (styledate == 0)
						styledate = marktime;
					if (styledate == 0)
						styledate = System.currentTimeMillis();
					hightlight.style = styledate;
					hightlight.chapterName = chapterName;
					hightlight.unique = uniquecheck;
					IdeaData idea = new IdeaData();
					idea.chapterId = chapId;
					idea.chapterName = chapterName;
					idea.paragraphId = paragraphId;
					idea.paragraphOffset = paragraphOffset;
					idea.notesType = notesType;
					hightlight.mIdea = idea;
					// Checked again on the stored positions, now also requiring the end position
					// inside the key.
					if (uniquecheck.indexOf(hightlight.positionS) < 0)
						continue;

					if (uniquecheck.indexOf(hightlight.positionE) < 0)
						continue;

					highlightList.add(hightlight);
				} catch (Exception e) {
					LOG.e(e);
				}
			}
			try {
				int highlightList_size = highlightList.size();

				if (highlightList_size > 0) {
					// Sorted with one comparator before writing; bookBase's list is sorted later
					// with another.
					Collections.sort(highlightList, BookKeyHelper.getHighlightComparator());
				}

				for (int c = 0; c < highlightList_size; c++) {
					BookHighLight highLight = highlightList.get(c);

					// Update by position first; when no row changes (result 0 or less), the
					// highlight is inserted as new.
					if (DBAdapter.getInstance().updateHighLightByPostion(highLight, false) <= 0) {
						DBAdapter.getInstance().insertHighLight(highLight);
					}
				}
				for (int c = 0; c < highlightList_size; c++) {
					bookBase.addHighlight(highlightList.get(c));
				}

				int high_size = bookBase.highlights == null ? 0 : bookBase.highlights.size();
				if (high_size > 1) {
					Collections.sort(bookBase.highlights, BookKeyHelper.getHighlightListComparator());
				}
				// Reached only if every write succeeded; otherwise endTransaction in finally ends
				// it without marking success.
				DBAdapter.getInstance().setTransactionSuccessful();
			} catch (Exception e) {
				LOG.e(e);
			} finally {
				DBAdapter.getInstance().endTransaction();
			}
		}
	}

	/**
	 * 合并比例笔记
	 * 
	 * @param bookScale  比例笔记集合
	 */
	public void mergeScaleNotes(JSONArray bookScale) {
		synchronized (DBAdapter.getInstance()) {
			DBAdapter.getInstance().beginTransaction();
			ArrayList<String> breakList = new ArrayList<String>();
			// Local notes are read and deleted through PercentIdeaDao and matched on their stored
			// unique key, not on a rebuilt one.
			ArrayList<HighlightNote> oldNotes = PercentIdeaDao.getInstance().findByBookId(bookId);
			int localScaleSize = 0;

			if (oldNotes != null)
				localScaleSize = oldNotes.size();
			try {
				// Same delete rule as for highlights: matching local notes are removed and only
				// their keys are blocked, unless there are no local notes, in which case every
				// delete key is blocked.
				if (localScaleSize != 0) {
					for (int i = 0; i < localScaleSize; i++) {
						HighlightNote highlightNote = oldNotes.get(i);
						String keyHighlight = highlightNote.unique;

						int deleteSize = deleteList == null ? 0 : deleteList.length();
						for (int y = 0; y < deleteSize; y++) {
							String deleteKey = deleteList.getString(y);
							if (keyHighlight.equals(deleteKey)) {
								breakList.add(deleteKey);
								PercentIdeaDao.getInstance().deleteById(highlightNote.id);
								break;
							}
						}
					}
				} else {
					int deleteSize = deleteList == null ? 0 : deleteList.length();
					for (int y = 0; y < deleteSize; y++) {
						String deleteKey = deleteList.getString(y);
						breakList.add(deleteKey);
					}
				}
			} catch (Exception e) {

			}

			int serverScaleSize = 0;

			if (bookScale != null)
				serverScaleSize = bookScale.length();

			ArrayList<HighlightNote> scaleList = new ArrayList<HighlightNote>();

			for (int i = 0; i < serverScaleSize; i++) {
				try {
					HighlightNote scaleNote = HighlightNote.fromJson(bookScale.getJSONObject(i));
					// Unlike highlights, the key is checked as received. The EBK3 conversion below
					// moves the positions and chapter but leaves unique unchanged.
					if (breakList.contains(scaleNote.unique)) {
						continue;
					}
					if (isEbk3 && layout != null && layout.getBookInfo() != null && layout.getBookInfo().mIsFromEBK3Book) {
						scaleNote.positionS=(layout.convertEBK3PosToSerialEpub(scaleNote.positionS));
						scaleNote.positionE=(layout.convertEBK3PosToSerialEpub(scaleNote.positionE));
						scaleNote.chapterId=(layout.convertEBK3ChapIndexToSerialEpub(scaleNote.chapterId) + 1);
					}
					
					// Every surviving note is reassigned to the resolved local book id.
					scaleNote.bookId=(bookId);
					scaleList.add(scaleNote);
				} catch (Exception e) {
					LOG.e(e);
				}
			}

			try {
				int scale_size = scaleList.size();

				if (scale_size > 0) {
					Collections.sort(scaleList, BookKeyHelper.getScaleNoteComparator());
				}

				for (int i = 0; i < scale_size; i++) {
					HighlightNote server_note = scaleList.get(i);
					// Stores the note only if it is new. It is added to bookBase below either way.
					PercentIdeaDao.getInstance().insertIfNew(server_note);
				}
				for (int i = 0; i < scale_size; i++) {
					bookBase.addScaleNote(scaleList.get(i));
				}

				int localScale_size = bookBase.scaleNotes != null ? bookBase.scaleNotes.size() : 0;
				if (localScale_size > 1) {
					Collections.sort(bookBase.scaleNotes, BookKeyHelper.getScaleNoteComparator());
				}
				DBAdapter.getInstance().setTransactionSuccessful();
			} catch (Exception e) {
				LOG.e(e);
			} finally {
				DBAdapter.getInstance().endTransaction();
			}
		}
	}

	/**
	 * 批量插入数据
	 * 
	 * @param books
	 * @param bookbase
	 * @param isEbk3
	 * @param core
	 */
	public void merge(LinkedHashMap<String, BookSnapshot> books, JSONObject bookbase, boolean isEbk3,LayoutCore core) {

		// A fresh BookNotes per call, so results of an earlier merge are not carried over.
		bookBase = new BookNotes();
		this.isEbk3 = isEbk3;
		this.layout=core;

		// Keys read from the server object are bookbase, bookmarks, booknotes, bookScaleNotes and
		// delList. A missing array becomes null, and each merge method treats null as empty.
		JSONObject bookInfo = bookbase.optJSONObject("bookbase");

		JSONArray bookmarks = bookbase.optJSONArray("bookmarks");

		JSONArray booknotes = bookbase.optJSONArray("booknotes");
		
		JSONArray bookScale = bookbase.optJSONArray("bookScaleNotes");
		this.deleteList = bookbase.optJSONArray("delList");

		// Must run first because it sets the bookId and readPosition that every key and row below
		// depends on.
		parseBookBase(books, bookInfo);

		mergeBookMarks(bookmarks);

		mergeHighlights(booknotes);

		mergeScaleNotes(bookScale);
	}

	// 合并书签
	public void mergeBookMarks(JSONArray array) {

		synchronized (DBAdapter.getInstance()) {
			DBAdapter.getInstance().beginTransaction();
			ArrayList<String> breakList = new ArrayList<String>();
			ArrayList<BookMark> bookmarks = DBAdapter.getInstance().queryBookMarksA(bookId);
			try {
				int localBookmarksSize = 0;
				if (bookmarks != null) {
					localBookmarksSize = bookmarks.size();
				}

				// Builds breakList with the same rule as for highlights, keyed by readPosition and
				// the bookmark position.
				if (localBookmarksSize == 0) {
					int deleteSize = deleteList == null ? 0 : deleteList.length();
					for (int k = 0; k < deleteSize; k++) {
						String deleteKey = deleteList.getString(k);
						breakList.add(deleteKey);
					}
				} else {
					for (int i = 0; i < localBookmarksSize; i++) {
						BookMark bookMark = bookmarks.get(i);
						String keyBookMark = BookKeyHelper.buildKey(bookBase.readPosition, bookMark.mPositon);

						int deleteSize = deleteList == null ? 0 : deleteList.length();
						for (int y = 0; y < deleteSize; y++) {
							String deleteKey = deleteList.getString(y);
							if (keyBookMark.equals(deleteKey)) {
								breakList.add(deleteKey);
								DBAdapter.getInstance().deleteBookMark(bookMark.mID);
								break;
							}
						}
					}
				}
			} catch (Exception e) {

			}
			int bookmarkSize = 0;
			if (array != null) {
				bookmarkSize = array.length();
			}

			for (int i = 0; i < bookmarkSize; i++) {
				try {
					JSONObject item = array.getJSONObject(i);
					String uniqueCheck = item.optString("uniquecheck", "");
					String positon = item.optString("markpostion", "");
					String summary = item.optString("marksummary", "");
					String matcpercernt = item.optString("markpercent", "0.0");
					int style = item.optInt("markstyle", 0);
					long markTime = item.optLong("marktime", 0);

					if (isEbk3 && layout != null && layout.getBookInfo() != null && layout.getBookInfo().mIsFromEBK3Book) {
						/*
						 * 把EBK3的书签位置转换成epub格式的位置，并据此重新生成唯一键
						 */
						positon = layout.convertEBK3PosToSerialEpub(positon);
						uniqueCheck = BookKeyHelper.buildKey(bookBase.readPosition, positon);
					}
					// Skipped when deleted elsewhere or when the key does not contain the position
					// text.
					if (breakList.contains(uniqueCheck)) {
						continue;
					}
					if (uniqueCheck.indexOf(positon) < 0) {
						continue;
					}
					BookMark bookMark = new BookMark();
					bookMark.mBookID = bookId;
					bookMark.mDate = markTime;
					// A markpercent that is not a number throws; the catch below logs it and moves
					// on to the next bookmark.
					bookMark.mPercent = Float.parseFloat(matcpercernt);
					bookMark.mPositon = positon;
					bookMark.mStyle = style;
					bookMark.mSummary = summary;

					// Bookmarks are always inserted, with no update attempt as there is for
					// highlights.
					DBAdapter.getInstance().insertBookMark(bookMark);
					bookBase.addBookmark(bookMark);
				} catch (Exception e) {
					LOG.e(e);
				}
			}

			// Committed after the loop; per-item failures are caught above and do not block the
			// commit.
			DBAdapter.getInstance().setTransactionSuccessful();
			DBAdapter.getInstance().endTransaction();
		}
	}
}
