/*
 * Grid of the user's own channels built on the base channel cells, adding a selected cell, an edit
 * mode and drag reordering. Every add, remove or move sets mListChanged, which the page reads with
 * isListChanged and clears with markChanged. removeItem keeps mSelectedPosition pointing at the
 * same channel when an earlier one goes. getView restyles the base cell: accent colour for the
 * selected cell, delete badge on editable channels in edit mode, and no "new" tag while editing.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.bookLibrary.model.Channel;

import java.util.ArrayList;

/**
 * “我的频道”格子：当前选中的频道、编辑模式（可删的频道显示删除角标）、拖动换位，并记下列表是否改过
 */
public class ChannelGridAdapter extends BaseDatabase {

    /**
     * Index of the highlighted channel in mChannels.
     */
    private int mSelectedPosition;
    private boolean mEditMode;
    /**
     * Set by any add, remove or move; cleared only by markChanged.
     */
    private boolean mListChanged;

    public ChannelGridAdapter(ArrayList<Channel> channels) {
        super(channels);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    /**
     * Refreshes the grid because the badges and tags depend on this flag.
     */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        notifyDataSetChanged();
    }

    public void markChanged(boolean changed) {
        mListChanged = changed;
    }

    public boolean isListChanged() {
        return mListChanged;
    }

    @Override
    public void addItem(Channel channel) {
        super.addItem(channel);
        mListChanged = true;
    }

    @Override
    public Channel removeItem(int position) {
        Channel removed = super.removeItem(position);
        if (removed != null) {
            mListChanged = true;
            // 选中项之前的频道被移走时，选中位置跟着前移
            if (position < mSelectedPosition) {
                mSelectedPosition--;
            } else if (position == mSelectedPosition) {
                mSelectedPosition = 0;
            }
        }
        return removed;
    }

    public void moveItem(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= mChannels.size() || to >= mChannels.size()) {
            return;
        }
        // Remove-then-insert shifts the channels in between; e.g. [A,B,C,D] moving 1 to 3 becomes
        // [A,C,D,B].
        mChannels.add(to, mChannels.remove(from));
        mListChanged = true;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Channel channel = getItem(position);
        TextView name = view.findViewById(R.id.tv_channel);
        // Only the selected cell is recoloured; the base call already reset the others to the
        // primary colour.
        if (position == mSelectedPosition) {
            name.setTextColor(parent.getResources().getColor(R.color.color_common_text_accent));
        }
        boolean editable = channel != null && channel.isEditable;
        // Non-editable channels never show the delete badge, even in edit mode.
        view.findViewById(R.id.iv_editing).setVisibility(mEditMode && editable ? View.VISIBLE : View.INVISIBLE);
        if (mEditMode) {
            view.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
