package com.dalralia.ireadersdk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;

public class DataApi {

    public static final int COVER_TYPE_ALBUM = 1; // 专辑
    public static final int COVER_TYPE_VOICE = 2; // 听书
    public static final int BOOKTYPE_VOICE = 26; // 听书
    public static final int BOOKTYPE_ALBUM = 27; // 专辑
    public static final int BOOKTYPE_CARTOON = 28; // 漫画
    public static final int BOOKTYPE_MOBI = 25;
    public static final int BOOKTYPE_SERIALIZED_EPUB = 24;                 // 连载epub
    public static final String BOOKTYPE_NET = "13"; // 网络书
    public static final String KEY_BOOK_COVER_PATH = "coverpath"; //册封面路径
    public static final String KEY_BOOK_NAME = "name"; //册名称
    public static final String KEY_BOOK_ID = "bookid"; //册ID
    public static final String KEY_BOOK_TYPE = "type"; //册类型
    public static final String KEY_EXT_TXT2 = "ext_txt2"; // 预设的封面地址
    public static final String URL_COVER_DOWNLOAD = "https://cover.reader.example/zyapi/bookshelf/getCoverPic?bookId="; // 书城网络书封面
    public static final String URL_VOICE_COVER = "https://cover.reader.example/zybook3/app/app.php?ca=ReadingGroup_Audio.imageApi&id="; // 听书封面

    public interface DataChangeListener{

        void onDataChanged(boolean isDataChange);

    }

    /**
     * Each call runs an unfiltered, unsorted query over all columns. Rows whose type column equals
     * "13" are dropped after being read, so the returned list can be empty even when the provider
     * has rows.
     */
    public static ArrayList<Book> getAllBooks(Context context){
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://"+context.getPackageName()+".IreaderProvider");
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        // A null cursor, as when no provider answers the URI, gives the built-in default list
        // rather than an empty one.
        if (cursor == null) {
            return getDefaultBookList();
        }
        ArrayList<Book> bookList = new ArrayList<>();
        try {
        while (cursor.moveToNext()) {
            Book book = new Book();
            book.bookId = cursor.getString(cursor.getColumnIndex(KEY_BOOK_ID));
            book.bookName = cursor.getString(cursor.getColumnIndex(KEY_BOOK_NAME));
            book.bookCoverPath = cursor.getString(cursor.getColumnIndex(KEY_BOOK_COVER_PATH));
            book.bookType = cursor.getString(cursor.getColumnIndex(KEY_BOOK_TYPE));
            book.bookPic = cursor.getString(cursor.getColumnIndex(KEY_EXT_TXT2));
            // A URL is derived only when ext_txt2 is null or empty. This parses type and id as
            // integers, so for such rows both columns must hold decimal numbers.
            if (TextUtils.isEmpty(book.bookPic)) {
                book.bookPic = getBookImageUrl(Integer.valueOf(book.bookType), Integer.valueOf(book.bookId));
            }
            if (!BOOKTYPE_NET.equals(book.bookType)) { // 过滤网络书
                bookList.add(book);
            }
        }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }
        return bookList;
    }

    /**
     * Picks the cover endpoint by type: 26 and 27 use the voice endpoint with a type parameter of
     * 2 and 1, and every other type uses the download endpoint. For example, type 26 with id 5
     * gives URL_VOICE_COVER + "5&type=2", while type 24 with id 42 gives URL_COVER_DOWNLOAD +
     * "42".
     */
    public static String getBookImageUrl(int bookType, int bookId) {
        String bookImageUrl = "";
        switch (bookType) {
            case BOOKTYPE_VOICE:
                bookImageUrl = URL_VOICE_COVER + bookId + "&type=" + COVER_TYPE_VOICE;
                break;
            case BOOKTYPE_ALBUM:
                bookImageUrl = URL_VOICE_COVER + bookId + "&type=" + COVER_TYPE_ALBUM;
                break;
            default:
                // Outside the two voice types, an id of 0 gives an empty string instead of a URL.
                bookImageUrl = bookId == 0 ? "" : URL_COVER_DOWNLOAD + bookId;
                break;
        }
        return TextUtils.isEmpty(bookImageUrl) ? "" : bookImageUrl;
    }

    /**
     * Builds seven fixed entries. Their type codes, 24 and 28, both fall to the default branch of
     * getBookImageUrl, so each cover is the download endpoint plus the id. bookType is not
     * assigned here.
     */
    public static ArrayList<Book> getDefaultBookList() {
        ArrayList<Book> bookList = new ArrayList<>();

        Book book1 = new Book();
        book1.bookId = "11761134";
        book1.bookName = "只为遇见你-未再[精品]";
        book1.bookPic = getBookImageUrl(BOOKTYPE_SERIALIZED_EPUB, Integer.valueOf("11761134"));

        Book book2 = new Book();
        book2.bookId = "11164815";
        book2.bookName = "豪门天价前妻[漫画]";
        book2.bookPic = getBookImageUrl(BOOKTYPE_CARTOON, Integer.valueOf("11164815"));

        Book book3 = new Book();
        book3.bookId = "10943971";
        book3.bookName = "斗罗大陆2：绝世唐门[漫画]";
        book3.bookPic = getBookImageUrl(BOOKTYPE_CARTOON, Integer.valueOf("10943971"));

        Book book4 = new Book();
        book4.bookId = "11611005";
        book4.bookName = "重生之都市仙尊-洛书";
        book4.bookPic = getBookImageUrl(BOOKTYPE_SERIALIZED_EPUB, Integer.valueOf("11611005"));

        Book book5 = new Book();
        book5.bookId = "11752317";
        book5.bookName = "最佳女婿";
        book5.bookPic = getBookImageUrl(BOOKTYPE_SERIALIZED_EPUB, Integer.valueOf("11752317"));

        Book book6 = new Book();
        book6.bookId = "11307633";
        book6.bookName = "恶魔少爷别吻我-锦夏末";
        book6.bookPic = getBookImageUrl(BOOKTYPE_SERIALIZED_EPUB, Integer.valueOf("11307633"));

        Book book7 = new Book();
        book7.bookId = "11662505";
        book7.bookName = "萌师在上：逆徒别乱来";
        book7.bookPic = getBookImageUrl(BOOKTYPE_SERIALIZED_EPUB, Integer.valueOf("11662505"));

        // Entries are added in the reverse of their declaration order, so book7 comes first in the
        // list.
        bookList.add(book7);
        bookList.add(book6);
        bookList.add(book5);
        bookList.add(book4);
        bookList.add(book3);
        bookList.add(book2);
        bookList.add(book1);
        return bookList;
    }

    /**
     * Returns the registered observer; pass it to ContentResolver.unregisterContentObserver when
     * the listener is no longer needed.
     */
    public static ContentObserver registerBookDataChangedListener(Context context, final DataChangeListener listener) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".IreaderProvider");
        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, and onChange is delivered on that thread.
        ContentObserver contentObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if(listener != null){
                    // The listener always receives true, whatever selfChange is.
                    listener.onDataChanged(true);
                }
            }
        };
        // notifyForDescendants is false, so only changes notified for this exact URI trigger the
        // callback.
        contentResolver.registerContentObserver(uri, false, contentObserver);
        return contentObserver;
    }

}
