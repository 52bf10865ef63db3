/*
 * List adapter that shows a book's bookmarks as a chapter label and a page number, decoding each
 * bookmark's position into chapter and page indexes. When a bookmark has no summary, the chapter
 * name comes from the cached chapter head under bookPath, or from a formatted chapter number if no
 * head is cached. setBookmarks replaces the list and refreshes the view.
 */
package app.cartoon3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.List;

import app.cartoon.BookCache;
import app.cartoon.CartoonUtils;
import app.cartoon2.CartoonHeadManager;

public class BookmarkAdapter extends BaseAdapter{
    public Context context;
    public List<BookMark> bookmarks;//书签列表
    public String bookPath;
    public BookmarkAdapter(Context context,String bookPath) {
        this.context = context;
        this.bookPath = bookPath;
    }

    public void setBookmarks(List<BookMark> data){
        this.bookmarks = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty. getItem and getItemId return null and 0 for positions
        // outside the list.
        return bookmarks==null ? 0 : bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return position>=0 && bookmarks!=null && position < bookmarks.size() ? bookmarks.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position>=0 && bookmarks!=null && position < bookmarks.size() ? bookmarks.get(position).mBookID : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        BookmarkViewHolder holder;
        // Rows are reused. A new row stores its holder as the plain tag, and a recycled row reads
        // it back.
        if (view == null) {
            view = View.inflate(context, R.layout.cartoon_bookmark_item,null);
            holder = new BookmarkViewHolder();
            holder.chapterText = view.findViewById(R.id.cartoon_bookmark_chap);
            holder.pageText = view.findViewById(R.id.cartoon_bookmark_page);
            view.setTag(holder);
        }else {
            holder = (BookmarkViewHolder) view.getTag();
        }
        BookMark bookMark = bookmarks.get(position);
        // index[0] is used as the chapter number and index[1] as the page number in the texts
        // below.
        int[] index = CartoonUtils.parseOpenPosition(bookMark.mPositon);
        // 书签没有摘要时，从章节缓存头中取章节名
        String chapterName = bookMark.mSummary;
        if(chapterName == null || "".equals(chapterName)){
            String headPath = PATH.getCartoonPaintHeadPath(bookPath, String.valueOf(index[0]));
            BookCache tmpCache = CartoonHeadManager.getInstance().getHead(headPath);
            if(tmpCache != null){
                // The head's url field is shown as the chapter name.
                chapterName = tmpCache.url;
            }else{
                chapterName = String.format(APP.getString(R.string.cartoon_read_bookmark_chapter), index[0]);
            }
        }
        holder.chapterText.setText(chapterName);
        holder.pageText.setText(String.format(APP.getString(R.string.cartoon_read_bookmark_page), index[1]));
        // The bookmark is also stored under R.id.tag_key, separate from the holder tag, so a click
        // handler can read it from the row.
        view.setTag(R.id.tag_key, bookMark);
        return view;
    }

    public class BookmarkViewHolder {
        public TextView chapterText;
        public TextView pageText;
    }
}
