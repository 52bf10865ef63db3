package cloud.rallazo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.ui.view.DrawableCover;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import adapter.BaseCloudAdapter;
import sync.model.BookEntry;

/**
 * 书籍/专辑行的列表：建行、打标签（条目、位置、ViewHolder），内容交给子类 bindView
 */
public abstract class BaseListAdapter<T extends BookEntry> extends BaseCloudAdapter<T> {

    /** Reused for each bind; holds the row's time. */
    public Date calendar = new Date();
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public DisplayMetrics metrics;

    /**
     * The action button carries the row's item as its tag, like the content view.
     */
    public View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null) {
                callback.onItemClicked(v);
            }
            if (itemClickListener != null) {
                itemClickListener.onAction(v);
            }
        }
    };

    public BaseListAdapter(Context context) {
        super(context);
        metrics = context.getResources().getDisplayMetrics();
    }

    public abstract void bindView(ViewHolder holder, T item);

    /**
     * Sets the action button's text and style for item; rows without download state keep the
     * button as bindView left it.
     */
    public void updateButton(TextView btn, T item) {
        btn.setTag(item);
    }

    /**
     * Called when an item is added to the shelf while the "not on shelf" filter shows: it leaves
     * the list.
     */
    public void onAddedToBookshelf(T item) {
        removeItem(item);
    }

    /**
     * Default delete: the selected rows leave this list only.
     */
    @Override
    public void deleteSelected() {
        if (items == null) {
            return;
        }
        Iterator<T> it = items.iterator();
        while (it.hasNext()) {
            if (it.next().mSelect) {
                it.remove();
            }
        }
        refreshSelectCount();
        notifyDataSetChanged();
        if (callback != null) {
            callback.onEditFinished(items.isEmpty());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.cloud_list_item, null);
            holder = new ViewHolder(convertView);
            Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
            holder.coverImage.setImageDrawable(new DrawableCover(context, null, def, null, -1));
            convertView.setTag(R.id.tag_key, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.tag_key);
        }
        T item = getItem(position);
        holder.position = position;
        convertView.setTag(item);
        holder.contentView.setTag(item);
        holder.actionButton.setTag(item);
        convertView.setTag(R.id.cloud_item_position, position);
        holder.contentView.setTag(R.id.cloud_item_position, position);
        holder.coverImage.setTag(R.id.cloud_item_position, position);
        holder.contentView.setOnLongClickListener(itemLongClickListener);
        convertView.setOnLongClickListener(itemLongClickListener);
        bindView(holder, item);
        return convertView;
    }
}
