/*
 * Supplies cover-only cells for a GridView in grid display mode. Building it sets
 * AlbumClickListener.displayMode to 1, which makes AlbumAdapter.createCoverParams size covers at
 * 6/26 of the display width on both sides. Each cell carries its Album as a tag with a new
 * AlbumClickListener, so clicks take the same path as in the list adapter. Unlike the list
 * adapter, it shows no default image when no cover is found.
 */
package app.uploadicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.uploadicon.Album;

import java.util.ArrayList;

import app.util2.BitmapUtil;

/**
 * 头像相册列表封面适配器
 *
 */
public class AlbumGridAdapter extends BaseAdapter {
    public GridView gridView;
    public Context context;
    public ArrayList<Album> albums;
    public LayoutInflater inflater;
    public Bitmap defaultCover;

    public AlbumGridAdapter(Context context, ArrayList<Album> albums, GridView gridView) {
        this.context = context;
        this.albums = albums;
        this.gridView = gridView;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 显示模式为网格模式
        AlbumClickListener.displayMode = 1;
        // 默认图片
        defaultCover = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.upload_icon_default);

    }

    private void bindItem(AlbumGridViewHolder holder, Album album) {
        holder.itemLayout.setTag(album);
        holder.itemLayout
                .setOnClickListener(new AlbumClickListener());
        // 设置相册封面
        loadCover(holder, album);
    }

    private void loadCover(AlbumGridViewHolder holder, Album album) {
        // The image is cleared and the URL set as both the plain tag and the bitmap_str_key tag
        // before the lookup. A recycled cell therefore shows nothing, rather than the previous
        // album's cover, when the lookup fails.
        final String url = album.mCoverUrl;
        holder.coverView.setTag(url);
        holder.coverView.setImageBitmap(null);
        holder.coverView.setTag(R.id.bitmap_str_key, url);
        // Cache lookup at 160x120. An invalid bitmap leaves the cell blank.
        Bitmap bmp = VolleyLoader.getInstance().get(url, 160, 120);
        if (holder.coverView != null) {
            if (!BitmapUtil.isBitmapInvalid(bmp)) { // 加载头像图标
                holder.coverView.setImageBitmap(bmp);
            }
        }

    }


    @Override
    public int getCount() {
        // A null list counts as empty, while getItem and getView assume it is non-null.
        return null != albums ? albums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumGridViewHolder holder;
        if (null == convertView) {
            holder = new AlbumGridViewHolder();
            convertView = inflater.inflate(R.layout.upload_icon_item2, parent, false);
            holder.itemLayout = convertView.findViewById(R.id.upload_icon_item_rl);
            holder.coverView = convertView.findViewById(R.id.upload_icon_item_image);
            // Cover size and CENTER_CROP are set only at inflation and reflect displayMode at that
            // moment. Recycled cells keep them.
            holder.coverView.setLayoutParams(AlbumAdapter.createCoverParams());
            holder.coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            convertView.setTag(holder);
        } else {
            holder = (AlbumGridViewHolder) convertView.getTag();
        }

        Album album = albums.get(position);
        bindItem(holder, album);
        return convertView;
    }

    /**
     * getView fills only itemLayout and coverView. titleView and countView are left unset.
     */
    public static class AlbumGridViewHolder {
        public RelativeLayout itemLayout;
        public ImageView coverView;
        public TextView titleView;
        public TextView countView;
    }

}
