/*
 * Supplies album rows in list display mode, binding each Album's title, image count and cover into
 * a recycled layout. Building the adapter sets the shared AlbumClickListener.displayMode to 0. The
 * static sizing methods read that flag, so item widths and cover heights follow whichever adapter
 * was built last. Each row carries its Album as a tag along with a new AlbumClickListener, which
 * reads the tag back on click. rootDirName is the last path segment of the external files
 * directory, and the album with that exact name gets a fixed resource title instead of its own
 * name.
 */
package app.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.Album;

import java.util.ArrayList;

import app.util2.BitmapUtil;
import app.util2.StorageUtils;

/**
 * 头像相册列表目录适配器
 *
 */
public class AlbumAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<Album> albums;
    public static String rootDirName;
    public LayoutInflater inflater;
    public Bitmap defaultCover;

    public AlbumAdapter(Context context, ArrayList<Album> albums) {
        this.context = context;
        this.albums = albums;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 默认图片
        defaultCover = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);
        // 显示模式为列表模式
        AlbumClickListener.displayMode = 0;
        // Keeps only the text after the final '/', so a path ending in "/files" gives "files".
        // With no '/', lastIndexOf returns -1 and the whole string is kept.
        String file = StorageUtils.getExternalFilesPath(context);
        rootDirName = file.substring(file.lastIndexOf('/') + 1, file.length());
    }

    private void bindItem(AlbumViewHolder holder, Album album, int position) {
        // Records the list position on the Album so the click listener can store which album was
        // chosen.
        album.mPosition = position;
        holder.itemLayout.setTag(album);
        holder.itemLayout
                .setOnClickListener(new AlbumClickListener());
        // 设置相册标题
        bindTitle(holder, album);
        // 设置相册封面
        loadCover(holder, album);
    }

    private void loadCover(AlbumViewHolder holder, Album album) {
        holder.coverView.setTag(R.id.bitmap_str_key, album.mCoverUrl);
        // Cover lookup at 160x120. An invalid bitmap falls back to defaultCover, so a recycled row
        // never keeps the previous album's cover.
        Bitmap bmp = VolleyLoader.getInstance().get(album.mCoverUrl, 160, 120);
        if (holder.coverView != null) {
            if (!BitmapUtil.isBitmapInvalid(bmp)) { // 加载头像图标
                holder.coverView.setImageBitmap(bmp);
            } else {
                holder.coverView.setImageBitmap(defaultCover);
            }
        }
    }

    private void bindTitle(AlbumViewHolder holder, Album album) {
        String title;
        // mAlbumName must be non-null, since equals is called on it, and only an exact match with
        // rootDirName gets the root-directory title.
        if (album.mAlbumName.equals(rootDirName))
            title = APP.getString(R.string.upload_icon_album_rootdirectory);
        else
            title = album.mAlbumName;
        holder.titleView.setText(title);
        // The count is followed by a unit string, so 12 images show as "12" plus that string.
        holder.countView.setText(album.mNum+APP.getString(R.string.upload_icon_album_sheet));
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView index albums directly and assume it
        // is non-null.
        return null != albums ? albums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder holder;
        // Child views are looked up only for a fresh inflation. Recycled views reuse the holder
        // stored in their tag.
        if (null == convertView) {
            holder = new AlbumViewHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item, parent, false);
            holder.itemLayout = convertView.findViewById(R.id.upload_icon_item_rl);
            holder.coverView = convertView.findViewById(R.id.upload_icon_item_image);
            holder.titleView = convertView.findViewById(R.id.upload_icon_item_text);
            holder.countView = convertView.findViewById(R.id.upload_icon_item_text2);
            // Rows are square, with getItemWidth for both sides, taken from displayMode at
            // inflation time.
            convertView.setLayoutParams(new AbsListView.LayoutParams(getItemWidth(), getItemWidth()));
            convertView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) convertView.getTag();
        }

        Album album = albums.get(position);
        bindItem(holder, album, position);
        return convertView;
    }

    public static class AlbumViewHolder {
        public RelativeLayout itemLayout;
        public ImageView coverView;
        public TextView titleView;
        public TextView countView;
    }

    /**
     * In list mode (0) the height is a quarter of the display width plus 5 px, so 1080 gives 275.
     * Otherwise it is 6/26 of the width with integer division, so 1080*6/26 = 249.
     */
    public static int getCoverHeight() {
        if (AlbumClickListener.displayMode == 0) {
            return (DeviceInfor.DisplayWidth() / 4) + 5;

        }
        return DeviceInfor.DisplayWidth() * 6 / 26;

    }

    /**
     * Sizes a grid cover as item width by cover height, centred horizontally in its RelativeLayout
     * parent.
     */
    public static RelativeLayout.LayoutParams createCoverParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getItemWidth(), getCoverHeight());
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE); // 水平居中显示
        return params;
    }

    /**
     * List mode splits the display width minus 20dp into two columns: 1080 px with 20dp = 40 px
     * gives (1080-40)/2 = 520. Grid mode uses the same 6/26 fraction as getCoverHeight, so grid
     * covers come out square.
     */
    public static int getItemWidth() {
        if (AlbumClickListener.displayMode == 0) {
            return (DeviceInfor.DisplayWidth() - Util.dipToPixel(APP.getAppContext(), 20)) / 2;

        }
        return DeviceInfor.DisplayWidth() * 6 / 26;

    }

}
