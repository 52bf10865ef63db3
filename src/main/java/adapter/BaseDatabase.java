/*
 * Grid adapter for channel cells that works directly on the list handed to it, so adds and removes
 * change the caller's list too. getView inflates or reuses a cell, shows the channel name in the
 * primary text colour, hides the edit badge and shows the "new" tag only for channels flagged
 * showNewIcon. Subclasses build on this view and restyle it.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.bookLibrary.model.Channel;

import java.util.ArrayList;

/**
 * 频道格子的适配器（频道管理页“更多频道”），直接操作传入的频道列表
 */
public class BaseDatabase extends BaseAdapter {

    public final ArrayList<Channel> mChannels;

    public BaseDatabase(ArrayList<Channel> channels) {
        // The passed list is kept, not copied; a null list is replaced with an empty one so the
        // size checks never see null.
        mChannels = channels == null ? new ArrayList<Channel>() : channels;
    }

    @Override
    public int getCount() {
        return mChannels.size();
    }

    @Override
    public Channel getItem(int position) {
        // Out-of-range positions give null; getView then shows an empty name.
        return position >= 0 && position < mChannels.size() ? mChannels.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addItem(Channel channel) {
        mChannels.add(channel);
    }

    public Channel removeItem(int position) {
        // Returns the removed channel, or null when the position is invalid, so callers can tell
        // whether anything changed.
        return position >= 0 && position < mChannels.size() ? mChannels.remove(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_grid_item, parent, false);
        }
        Channel channel = getItem(position);
        TextView name = convertView.findViewById(R.id.tv_channel);
        name.setText(channel == null ? "" : channel.name);
        // Reset on every bind because recycled cells may still carry another state's colour.
        name.setTextColor(parent.getResources().getColor(R.color.color_common_text_primary));
        // Always hidden here; a subclass turns it on in edit mode.
        convertView.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);
        convertView.findViewById(R.id.iv_tag).setVisibility(channel != null && channel.showNewIcon ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
