/*
 * Shows one book's details in a FrameLayout: each constructor inflates the layout and then binds
 * the book whose createTime is passed, reading the record from DBAdapter. Binding fills the cover
 * (a local cover file, a downloaded cover, or the book name drawn as text), the title, author,
 * format and file size, with the shared unknownInfo text for blanks. Books with a positive online
 * id get a ripple background and a click handler on the view and its text fields, which calls the
 * optional ClickListener first, opens the book's online detail page and records a click statistic.
 */
package bookdetail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SelectedView;

import app.bookshelf.CloudSyncManager;
import app.plugin2.PluginLauncher;
import app.util2.BitmapUtil;
import app.util2.StringUtil;

import eventcache.ClickStatHelper;

import java.io.File;

public class BookDetailView extends FrameLayout {
    public BookItem bookItem;
    public SelectedView coverView;
    public TextView nameView, authorView, typeView, sizeView;
    public ImageView rightIcon;
    public ClickListener clickListener;
    /**
     * Localized placeholder loaded in initViews; used for a blank title or author, an unlisted
     * format and a missing file size.
     */
    public String unknownInfo;
    public String parentPath;
    public View placeholder;

    public BookDetailView(Context context, Long bookId) {
        super(context);
        initViews(context);
        bindBook(bookId);
    }

    public BookDetailView(Context context, AttributeSet attrs, Long bookId) {
        super(context, attrs);
        initViews(context);
        bindBook(bookId);
    }

    public BookDetailView(Context context, AttributeSet attrs, int defStyleAttr, Long bookId) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        bindBook(bookId);
    }

    public interface ClickListener {
        void onClick();
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    /**
     * Blank titles become unknownInfo; for types 26 and 27 the title is wrapped in 《》 unless it
     * already starts with 《, so "Foo" becomes "《Foo》". Reads bookItem, so it may only run after
     * bindBook has loaded a book.
     */
    private String formatTitle(String title) {
        if (StringUtil.isBlank(title)) {
            return unknownInfo;
        }
        int type = bookItem.mType;
        String pre = "《";
        if ((type == 26 || type == 27) && !title.startsWith(pre)) {
            title = pre + title + "》";
        }

        return title;
    }

    private void initViews(Context context) {
        unknownInfo = context.getResources().getString(R.string.book_detail_unknow_info);
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.book_detail_view, this, true);
        nameView = root.findViewById(R.id.bookdetaild_name);
        authorView = root.findViewById(R.id.bookdetaild_author);
        typeView = root.findViewById(R.id.bookdetaild_type);
        sizeView = root.findViewById(R.id.bookdetaild_filelength);
        rightIcon = root.findViewById(R.id.icon_right);
        coverView = root.findViewById(R.id.Cover_detail_image);
    }

    /**
     * Loads the book by its createTime; when no record exists it returns early and leaves the
     * views unchanged.
     */
    public void bindBook(Long createtime) {
        bookItem = DBAdapter.getInstance().queryBook(createtime);
        if (bookItem == null) {
            return;
        }

        Bitmap bmp = null;
        // Only books with a positive mBookID have an online detail page, so only they get the
        // ripple background, the click listener on the view and each text field, and the visible
        // right icon.
        if (bookItem != null && bookItem.mBookID > 0) {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_water_wave_rectangle));
            setOnClickListener(itemClickListener);
            nameView.setOnClickListener(itemClickListener);
            authorView.setOnClickListener(itemClickListener);
            typeView.setOnClickListener(itemClickListener);
            sizeView.setOnClickListener(itemClickListener);
            rightIcon.setVisibility(VISIBLE);
        } else {
            setBackgroundDrawable(null);
            rightIcon.setVisibility(GONE);
        }
        if (bookItem == null) {
            return;
        }
        File file = new File(bookItem.mFile);
        parentPath = file.getParent();
        // Cover lookup order is the cover file derived from the book's path, else the download
        // path derived from the cloud cover URL; the result replaces mCoverPath only when the
        // stored path is empty, and is written into the in-memory bookItem.
        String defaultPath = PATH.getBookCoverPath(bookItem.mFile);
        if (!FILE.isExist(defaultPath)) {
            defaultPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(bookItem.mType, bookItem.mBookID));
        }
        if (StringUtil.isEmpty(bookItem.mCoverPath)) {
            bookItem.mCoverPath = defaultPath;
        }

        String imageFile = bookItem.mCoverPath;
        if (bookItem != null && !TextUtils.isEmpty(imageFile)) {
            bmp = VolleyLoader.getInstance().get(imageFile, BookImageView.innerWidth, BookImageView.innerHeight);
        }
        // Without a usable bitmap the cover falls back to drawing the book name as text.
        if (BitmapUtil.isBitmapInvalid(bmp)) {
            String bookName = bookItem.mName;
            coverView.setFont(bookName, 0);
        }
        int def = Util.dipToPixel(getContext(), 8);
        coverView.setNameTopPadding(def);

        coverView.setSrcBitmap(bmp);
        coverView.setSelectedGravity(Gravity.TOP | Gravity.RIGHT);
        coverView.changeSelectedStatus(true);

        nameView.setText(formatTitle(bookItem.mName));
        String str = APP.getString(R.string.bookshelf__detial_view__author);
        // Author and format use resource templates filled by String.format, and the result is
        // parsed with Html.fromHtml before display.
        String author = defaultIfEmpty(bookItem.mAuthor);
        str = String.format(str, author);
        authorView.setText(Html.fromHtml(str));
        str = APP.getString(R.string.bookshelf__detial_view__format);
        String format = defaultIfEmpty(getFormatName(bookItem.mType));
        str = String.format(str, format);
        typeView.setText(Html.fromHtml(str));
        String path = bookItem.mFile;
        if (path != null && path.startsWith("/data/data/")) path = APP.getString(R.string.phone_memory);
        if (bookItem.mLastPageTitle == null) bookItem.mLastPageTitle = unknownInfo;

        String binding = null;
        int charsetListId = R.array.charset_array;
        int valueId = R.array.charset_value;
        String charset = bookItem.mCharset;
        int index = Util.getResArrayIndex(getContext(), valueId, charset);
        if (index >= 0) {
            binding = Util.getResArrayValue(getContext(), charsetListId, index);
        }
        String filelength = "";
        // Sizes use 1024-based units with two decimals: 512000 bytes gives 500.00KB, while 1572864
        // bytes gives 1536 KB, which is not below 1024, so it is divided again to 1.50MB. A
        // missing file shows the unknown-info text instead.
        if (file.exists()) {
            long size = file.length();
            double k = size / 1024.0;
            if (k < 1024) {
                filelength += String.format("%.2fKB", k);
            } else {
                k /= 1024.0;
                filelength += String.format("%.2fMB", k);
            }
        } else {
            filelength += getContext().getResources().getString(R.string.book_detail_unknow_info);
        }
        str = APP.getString(R.string.bookshelf__detial_view__size);
        filelength = String.format(str, filelength);
        sizeView.setText(Html.fromHtml(filelength));
    }

    /**
     * Only null and the empty string count as empty; a whitespace-only value is shown as is.
     */
    private String defaultIfEmpty(String author) {
        if (author == null || author.equals("")) {
            return unknownInfo;
        }
        return author;
    }

    /**
     * Maps the numeric book type to a label; type 1 uses the file's extension in upper case, or
     * TXT when there is none, and any unlisted type keeps unknownInfo.
     */
    private String getFormatName(int bookType) {
        String name = unknownInfo;
        switch (bookType) {
            case 1:
                if (TextUtils.isEmpty(FILE.getExt(bookItem.mFile))) {
                    name = "TXT";
                } else {
                    name = FILE.getExt(bookItem.mFile).toUpperCase();
                }
                break;
            case 2:
                name = "UMD";
                break;
            case 5:
            case 24:
                name = "EPUB";
                break;
            case 6:
                name = "IMG";
                break;
            case 7:
                name = "PDB";
                break;
            case 8:
                name = "EBK2";
                break;
            case 9:
            case 10:
                name = "EBK3";
                break;
            case 25:
                name = "MOBI";
                break;
            default:
                break;
        }

        return name;
    }

    /**
     * Shared by the view and its text fields; does nothing until a book is bound, and notifies
     * clickListener before navigating.
     */
    public OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bookItem == null) {
                return;
            }
            if (clickListener != null) {
                clickListener.onClick();
            }
            int type = bookItem.mType;
            String url = null;
            // Types 26 and 27 open the bookstore plugin page with the id, URL-encoded name and
            // type as query parameters; other types append the id to the online detail base URL.
            if (type == 26 || type == 27) {
                url = URL.appendURLParam("plugin://pluginwebdiff_bookstore/BookStoreFragment?key=ch_readClub_detail&id=" + bookItem.mBookID + "&name=" + Uri.encode(bookItem.mName) + "&reqType=" + bookItem.mType);
            } else { // 其他类型
                url = URL.URL_BOOK_ONLINE_DETAIL + bookItem.mBookID;
            }
            // Casts the view's context to Activity, so the view must be created with an Activity
            // context or this click throws ClassCastException.
            PluginLauncher.openUrl((Activity) getContext(), url, null);
            ClickStatHelper.reportEvent("bk", bookItem.mBookID + "", bookItem.mName, "window", "详情弹窗", "edit");
        }
    };
}
