/*
 * Backs the notes tab of the chapter panel. It copies the book's note entries into notes and
 * builds a ListView adapter whose rows are those notes plus, depending on the idea switch, a
 * switch card and other readers' idea cards for the current chapter. The constructor reads the
 * chapter's per-paragraph idea counts from the panel's IdeaManager and requests ideas one
 * paragraph at a time. Each callback appends cards, rebuilds the rows and starts the next request.
 * Clicks and long clicks go to the panel's chapterListener, and the scroll state is stored on the
 * panel.
 */
package app.notes;

import android.app.Activity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.NoteCircle;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.read.ui.chap.holder.BaseHolder;
import com.torbedor.iReader.read.ui.chap.holder.WonderfulNoteHolder;
import com.torbedor.iReader.read.ui.chap.holder.WonderfulNoteSwitchHolder;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.book.BaseBook;
import app.idea.IdeaManager;
import ideas.IdeaItem;
import ideas.NoteSwitchItem;
import reader.idea.IdeaBase;
import reader.idea.NoteEntry;
import reader.idea.NoteIdea;

/**
 * 目录窗口里"想法"一页: 本书的划线和想法列表(新的在前), 点一条跳到它在书里的位置, 长按给出操作.
 * 颜色跟随阅读主题(字色为强调色, 底色为蒙层基色). "精彩想法"开关即阅读器的想法开关(SPHelper.isIdeaSwitchOn).
 * 笔记之后是本章段落上别人的公开想法("精彩想法"卡片, 可点赞), 由开着的书的 IdeaManager 按想法数逐段向服务器要.
 */
public class NoteManager {
    public Activity activity;
    public BaseBook book;
    public ChapterNotePanel panel;
    /**
     * Own notes, refilled from book.getPages() by loadNotes; removeNote edits the list in place
     * without reloading.
     */
    public final List<NoteEntry> notes = new ArrayList<NoteEntry>();
    public ViewGroup tabPager;
    public ListView listView;
    public NoteAdapter adapter;
    /**
     * Other readers' idea cards for chapterId; this class only appends to the list and never
     * clears it.
     */
    public final List<IdeaItem> wonderfulNotes = new ArrayList<IdeaItem>();
    public int chapterId;

    public NoteManager(Activity activity, BaseBook book, ChapterNotePanel panel) {
        this.activity = activity;
        this.book = book;
        this.panel = panel;
        loadNotes();
        // The chapter number is 1-based, e.g. current index 4 gives 5; without a book it is 0. It
        // is the key into the idea count map and the chapter id sent with requests.
        chapterId = book == null ? 0 : book.getCurChapIndex() + 1;
        IdeaManager ideas = panel == null ? null : panel.ideaManager;
        // The count map is keyed by chapter and then by paragraph; its keys become the paragraph
        // list that loadWonderfulNotes walks. No request is made without an IdeaManager, a loader,
        // or counts for this chapter.
        Map<Double, Integer> counts = ideas == null || ideas.paragraphLoader == null ? null
                : ideas.paragraphLoader.getIdeaStore().getCountMap().get(chapterId);
        if (counts != null) {
            loadWonderfulNotes(new ArrayList<Double>(counts.keySet()).iterator());
        }
    }

    /** 逐段取本章别人的想法(一次只能有一个分页请求) */
    private void loadWonderfulNotes(final Iterator<Double> groups) {
        IdeaManager ideas = panel.ideaManager;
        if (!groups.hasNext() || ideas.paragraphLoader == null) {
            return;
        }
        // Requests page 1 with 20 entries for one paragraph. The next paragraph is requested only
        // from inside the callback, so this chain never has more than one request outstanding.
        ideas.loadParagraphIdeas(chapterId, groups.next(), null, 1, 20, "", new IdeaManager.LoadCallback() {
            @Override
            public void onLoaded(boolean success, ArrayList<IdeaBase> list, int page, int sum, boolean finish) {
                // Only reader.idea.IdeaItem entries become cards. A null list or a failed load
                // adds nothing but still moves on to the next paragraph.
                for (int i = 0; list != null && i < list.size(); i++) {
                    if (list.get(i) instanceof reader.idea.IdeaItem) {
                        wonderfulNotes.add(toNote((reader.idea.IdeaItem) list.get(i)));
                    }
                }
                reload();
                loadWonderfulNotes(groups);
            }
        });
    }

    /** 服务器的一条想法做成想法圈子的笔记卡片: 作者、内容、赞数, 点赞按圈子和话题 */
    private static Note toNote(reader.idea.IdeaItem idea) {
        Note note = new Note();
        // topic_id is parsed as an int, so a non-numeric value throws NumberFormatException inside
        // the callback.
        note.setId(Integer.parseInt(idea.topic_id));
        note.setContent(idea.content);
        note.setTs(DateFormat.format("yyyy-MM-dd", idea.time).toString());
        note.setLiked(idea.liked);
        note.setLikeNum(idea.likeNum);
        note.setUser(new User());
        note.getUser().setName(idea.userName);
        note.getUser().setNick(idea.getNickName());
        note.getUser().setAvatar(idea.avatar);
        note.setCircle(new NoteCircle());
        note.getCircle().setCircleCode(idea.circle_id);
        return note;
    }

    /** 列表的行: 自己的笔记; 开关关着或有别人的想法时再加开关卡片, 开着时加想法卡片 */
    public List<Object> getItems() {
        List<Object> items = new ArrayList<Object>(notes);
        // With the switch off, the switch card appears even when there are no ideas, so the user
        // can turn it on. With the switch on, the card and the idea cards appear only after at
        // least one idea has arrived. For example, on with 3 ideas gives the notes, the switch
        // card and 3 cards; on with none gives the notes only.
        if (!wonderfulNotes.isEmpty() || !isSwitchOn()) {
            items.add(new NoteSwitchItem(String.valueOf(chapterId)));
            if (isSwitchOn()) {
                items.addAll(wonderfulNotes);
            }
        }
        return items;
    }

    /** 开关卡片: 想法卡片随之显示或收起; 打开时向服务器要本章附近别人的想法数, 下次打开目录时有卡片 */
    public BaseHolder.OnItemClickListener switchListener = new BaseHolder.OnItemClickListener() {
        @Override
        public void onClick(int position) {
            // The switch is a shared preference. Turning it on also calls syncIdeas for this
            // chapter, and the rows are then rebuilt to show or hide the cards.
            SPHelper.getInstance().setIdeaSwitch(!isSwitchOn());
            if (isSwitchOn() && panel.ideaManager != null) {
                panel.ideaManager.syncIdeas(chapterId, null);
            }
            reload();
        }
    };

    public BaseBook getBook() {
        return book;
    }

    public int getStyleColor() {
        // Returns 0 when no render config is available; the adapter treats 0 as no theme color and
        // keeps the default text color.
        return panel == null || panel.getRenderConfig() == null ? 0 : panel.getRenderConfig().getFontColor();
    }

    public int getMaskBaseColor() {
        return panel == null || panel.getRenderConfig() == null ? 0 : panel.getRenderConfig().getBgColor();
    }

    public boolean isSwitchOn() {
        return SPHelper.getInstance().isIdeaSwitchOn();
    }

    public List<NoteEntry> getNotes() {
        return notes;
    }

    private void loadNotes() {
        notes.clear();
        ArrayList<NoteIdea> list = book == null ? null : book.getPages();
        int count = list == null ? 0 : list.size();
        for (int i = 0; i < count; i++) {
            notes.add(list.get(i));
        }
    }

    public ViewGroup createTabPager() {
        tabPager = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.pop_read_chap_list_pager, null);
        listView = tabPager.findViewById(R.id.list_id);
        adapter = new NoteAdapter(getItems(), getStyleColor());
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (panel.chapterListener != null) {
                        panel.chapterListener.onItemDragged(adapter.getItem(position), adapter, position);
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (panel.chapterListener != null) {
                        panel.chapterListener.onItemMoved(adapter.getItem(position), adapter, position);
                    }
                    return true;
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    panel.scrollState = scrollState;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
        return tabPager;
    }

    /** 笔记改过(加了想法、改了颜色): 重新读一遍 */
    public void reload() {
        loadNotes();
        if (adapter != null) {
            adapter.setItems(getItems());
            adapter.notifyDataSetChanged();
        }
    }

    /** 全部删掉后: 重新读(此时为空) */
    public void refresh() {
        reload();
    }

    public void removeNote(Object note, int position) {
        // Removes by equality first. Only when the note is not found is position used as an index,
        // and only when it is in range.
        if (!notes.remove(note) && position >= 0 && position < notes.size()) {
            notes.remove(position);
        }
        if (adapter != null) {
            adapter.removeItem(note);
            adapter.notifyDataSetChanged();
        }
    }

    public void release() {
        notes.clear();
        if (listView != null) {
            listView.setAdapter(null);
        }
        adapter = null;
    }

    /** 一条笔记: 原文摘要, 下面是想法(表情只显示文字) */
    public class NoteAdapter extends BaseListAdapter {

        public NoteAdapter(List items, int themeColor) {
            super(items, themeColor);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            int padding = Util.dipToPixel2(16);
            view.setPadding(padding, padding / 2, padding, padding / 2);
            if (themeColor != 0) {
                view.setTextColor(themeColor);
            }
            Object item = getItem(position);
            if (item instanceof IdeaItem) {
                // UI type 6 selects the switch card holder and any other IdeaItem the idea card
                // holder. Both get switchListener, and a new holder is built on every call without
                // using convertView.
                BaseHolder holder = ((IdeaItem) item).getUIType() == 6 ? new WonderfulNoteSwitchHolder(activity, NoteManager.this)
                        : new WonderfulNoteHolder(activity, NoteManager.this);
                holder.setOnItemClickListener(switchListener);
                holder.bind(item, position);
                return holder.itemView;
            }
            if (item instanceof NoteIdea) {
                NoteIdea idea = (NoteIdea) item;
                String text = idea.summary == null ? "" : idea.summary;
                if (!TextUtils.isEmpty(idea.remark)) {
                    // Only emoticon markup in the remark is converted, and the remark is shown on
                    // a new line below the summary.
                    text = text + "\n" + ZyEditorHelper.fromHtmlOnlyHandleEmot(idea.remark);
                }
                view.setText(text);
            }
            return view;
        }
    }
}
