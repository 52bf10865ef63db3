/*
 * Flattens a book's highlights and scale notes into one list for a ListView. Notes are sorted by
 * the BookKeyHelper comparator, and a chapter-name String is inserted each time the chapter id
 * changes, so the list mixes String divider rows and NoteIdea rows. getItemViewType, isEnabled and
 * getView tell the two apart with instanceof NoteIdea. Delete and edit buttons report the note to
 * the SyncCallback, and removeItem drops a chapter row once no notes are left under it.
 */
package cloud.rallazo;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;

import java.util.ArrayList;
import java.util.Collections;

import app.cloud.sync.BookKeyHelper;
import reader.idea.NoteIdea;
import sync.model.BookNotes;
import sync.model.SyncCallback;

/**
 * 笔记列表：按章节分组，每组前一行章节名（分隔行），其后是该章的划线与想法
 */
public class NoteListAdapter extends BaseAdapter {
    /**
     * Values returned by getItemViewType; they must stay within 0 to getViewTypeCount() - 1.
     */
    public static final int TYPE_DIVIDER = 0;
    public static final int TYPE_NOTE = 1;
    /** onItemProcessed action ids */
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_EDIT = 2;

    public static class NoteDividerHolder {
        public TextView titleView;
    }

    public static class NoteViewHolder {
        public NoteIdea note;
        public TextView summaryView;
        public TextView remarkView;
        public TextView timeView;
        public View deleteButton;
        public View editButton;
    }

    public Context context;
    /** Chapter names (String) and notes (NoteIdea) in display order. */
    public ArrayList<Object> items = new ArrayList<Object>();
    public SyncCallback itemListener;

    public NoteListAdapter(Context context, BookNotes notes) {
        this.context = context;
        // Builds items at once, so the adapter can be used without a later setData call.
        setData(notes);
    }

    public void setItemListener(SyncCallback listener) {
        itemListener = listener;
    }

    public void setData(BookNotes notes) {
        // Cleared first, so a repeat call replaces the rows instead of appending; with null notes
        // the list stays empty.
        items.clear();
        if (notes == null) {
            return;
        }
        ArrayList<NoteIdea> list = new ArrayList<NoteIdea>();
        if (notes.highlights != null) {
            list.addAll(notes.highlights);
        }
        if (notes.scaleNotes != null) {
            list.addAll(notes.scaleNotes);
        }
        // Null entries from either source are dropped before sorting, so neither the comparator
        // nor getChapterId ever sees them.
        list.removeAll(Collections.singleton(null));
        Collections.sort(list, BookKeyHelper.getComparator());
        // Starting at Integer.MIN_VALUE makes the first note open a divider unless its chapter id
        // is that value; e.g. chapter ids 3, 3, 5 give rows [name3, note, note, name5, note].
        int chapter = Integer.MIN_VALUE;
        for (NoteIdea note : list) {
            if (note.getChapterId() != chapter) {
                chapter = note.getChapterId();
                // A missing chapter name still produces a divider row, shown with an empty title.
                items.add(note.chapterName == null ? "" : note.chapterName);
            }
            items.add(note);
        }
    }

    public int indexOf(NoteIdea note) {
        return items.indexOf(note);
    }

    /**
     * Removes the note, and its chapter row when no note of that chapter is left.
     */
    public void removeItem(NoteIdea note) {
        int index = items.indexOf(note);
        if (index < 0) {
            return;
        }
        items.remove(index);
        // After the removal, index points at the entry that followed the note. The chapter row
        // goes only when the entry before it is a divider and the entry now at index is not a
        // note. E.g. in [A, n1, B, n2], removing n2 leaves [A, n1, B]; index 3 is past the end, so
        // B is removed.
        boolean headBefore = index > 0 && !(items.get(index - 1) instanceof NoteIdea);
        boolean noteAfter = index < items.size() && items.get(index) instanceof NoteIdea;
        if (headBefore && !noteAfter) {
            items.remove(index - 1);
        }
    }

    public void replaceItem(int position, NoteIdea note) {
        // Out-of-range positions are ignored; the slot is overwritten without regrouping, so
        // chapter rows stay as they were.
        if (position >= 0 && position < items.size()) {
            items.set(position, note);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof NoteIdea ? TYPE_NOTE : TYPE_DIVIDER;
    }

    @Override
    public boolean isEnabled(int position) {
        // Divider rows cannot be selected or clicked.
        return getItemViewType(position) == TYPE_NOTE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        // Any entry that is not a NoteIdea is a chapter-name String; a recycled convertView comes
        // from the same view type, so its tag is the matching holder.
        if (!(item instanceof NoteIdea)) {
            NoteDividerHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.cloud_note_divider, null);
                holder = new NoteDividerHolder();
                holder.titleView = convertView.findViewById(R.id.cloud_note_chapter);
                convertView.setTag(holder);
            } else {
                holder = (NoteDividerHolder) convertView.getTag();
            }
            holder.titleView.setText((String) item);
            return convertView;
        }
        NoteViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.cloud_note_item, null);
            holder = new NoteViewHolder();
            holder.summaryView = convertView.findViewById(R.id.cloud_note_summary);
            holder.remarkView = convertView.findViewById(R.id.cloud_note_remark);
            holder.timeView = convertView.findViewById(R.id.cloud_note_time);
            holder.deleteButton = convertView.findViewById(R.id.cloud_note_delete);
            holder.editButton = convertView.findViewById(R.id.cloud_note_edit);
            convertView.setTag(holder);
        } else {
            holder = (NoteViewHolder) convertView.getTag();
        }
        final NoteIdea note = (NoteIdea) item;
        holder.note = note;
        holder.summaryView.setText(note.summary);
        // Prefers the formatted remark; the remark row is hidden when both are empty.
        CharSequence remark = note.remarkFormat != null ? note.remarkFormat : note.remark;
        holder.remarkView.setVisibility(TextUtils.isEmpty(remark) ? View.GONE : View.VISIBLE);
        holder.remarkView.setText(remark);
        // note.style is formatted as a year-month-day date.
        holder.timeView.setText(DateFormat.format("yyyy-MM-dd", note.style));
        // Listeners are set again on every bind, so a recycled row reports the note it now shows
        // and not an earlier one.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemProcessed(note, ACTION_DELETE);
                }
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemProcessed(note, ACTION_EDIT);
                }
            }
        });
        return convertView;
    }
}
