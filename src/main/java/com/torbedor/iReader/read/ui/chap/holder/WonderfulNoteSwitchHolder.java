/*
 * Header card with a switch for the note cards: bind reads the on state from the NoteManager, and
 * a tap flips the local state, swaps the icon, passes this row's position to the listener and logs
 * the change. The style color, when non-zero, colors the title and a 10%-alpha top shadow.
 */
package com.torbedor.iReader.read.ui.chap.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import app.book.BaseBook;
import app.notes.NoteManager;

import ideas.IdeaItem;
import ideas.NoteSwitchItem;

/**
 * 精彩想法，卡片开关
 */
public class WonderfulNoteSwitchHolder extends BaseHolder<IdeaItem> implements View.OnClickListener {
    public ImageView                     switchButton;
    public TextView                      titleView;
    public View topShadow;
    public NoteSwitchItem                switchItem;
    /**
     * Local copy of the setting; it starts false and is read again from config on each bind.
     */
    public       boolean   switchOn = false;
    public NoteManager config;
    public BaseBook bookPage;
    public int accentColor;

    public WonderfulNoteSwitchHolder(Context context,NoteManager data) {
        this(context, View.inflate(context, R.layout.wonderful_note_switch_layout, null));
        config=data;
        if (config!=null){
            bookPage=config.getBook();
            accentColor = config.getStyleColor();
        }
    }

    public WonderfulNoteSwitchHolder(Context context, View v) {
        super(context, v);
    }

    @Override
    public void initViews(View view) {
        switchButton = view.findViewById(R.id.switch_button);
        switchButton.setOnClickListener(this);
        titleView = view.findViewById(R.id.title);
        topShadow = view.findViewById(R.id.top_shadow);
    }

    @Override
    public void bind(IdeaItem data, int listPos) {
        super.bind(data, listPos);
        if (data != null) {
            // The cast expects every non-null item bound here to be a NoteSwitchItem.
            switchItem = (NoteSwitchItem) data;
            if (config!=null){
                switchOn=config.isSwitchOn();
            }
            updateSwitchImage();
            applyTheme();
        }
    }

    private void updateSwitchImage() {
        // When on, the close icon is shown, and when off, the open icon.
        if (switchOn) {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_close);
        } else {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_open);
        }
    }

    @Override
    public void applyTheme() {
        if(accentColor!=0){
            titleView.setTextColor(accentColor);
            int alpha=accentColor>>>24;
            // The compound assignment truncates back to int: alpha 255 becomes 25, so accent
            // 0xFF112233 gives a shadow of 0x19112233.
            alpha*=0.1f;
            int color = alpha <<24;
            color+=accentColor&0xFFFFFF;
            topShadow.setBackgroundColor(color);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener the tap is ignored entirely, including the state change.
        if (v==switchButton&&listener!=null) {
            switchOn=!switchOn;
            updateSwitchImage();
            listener.onClick(position);
            trackSwitch(switchOn);
        }
    }

    private void trackSwitch(boolean switchOn){
        if (bookPage == null) {
            return;
        }
        ArrayMap<String, String> params = new ArrayMap();
        params.put("page_type","read_note");
        params.put("page_name","阅读页目录想法");
        params.put("page_key",String.valueOf(bookPage.getBookItem().mBookID));
        // switchOn is already the new state, so turning it on logs "close" and turning it off logs
        // "open", matching the icon now shown.
        params.put("cli_res_type",switchOn?"close":"open");
        params.put("cli_res_name","");
        params.put("cli_res_id","");
        params.put("cli_res_pos","");
        params.put("block_type","note");
        params.put("block_name","精彩想法");
        params.put("block_id",switchItem.getId());
        params.put("block_pos",String.valueOf(position));
        BEvent.clickEvent(params, true, null);
    }
}
