/*
 * Builds the content view for a sort popup with three or four text items, themed for day or night
 * mode. Item clicks are forwarded to a SortMenuListener by view id. setItems and setSelected only
 * store values, and getContentView reads them when it inflates, so they must be called before it.
 * The listener is called without a null check, so it must be set before any item can be clicked.
 */
package app.ui.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class SortMenu {
    public Context context;
    public int selectedIndex;
    public SortMenuListener listener;
    public ViewGroup root;
    public TextView item1, item2, item3, item4;
    public String[] labels;

    public interface SortMenuListener {
        void onFourthItemClick();

        void onSecondItemClick();

        void onFirstItemClick();

        void onThirdItemClick();
    }

    /**
     * Dispatch goes by view id, so each id maps to one listener method whatever label it shows.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.cloud_ralrario_menu_1) {
                listener.onFirstItemClick();
            } else if (id == R.id.cloud_ralrario_menu_2) {
                listener.onSecondItemClick();
            } else if (id == R.id.cloud_ralrario_menu_3) {
                listener.onThirdItemClick();
            } else if (id == R.id.cloud_ralrario_menu_4) {
                listener.onFourthItemClick();
            }
        }
    };

    /**
     * @param selectedIndex 当前选中文字位置
     */
    public SortMenu(Context context, int selectedIndex) {
        this.context = context;
        this.selectedIndex = selectedIndex;
    }

    public void setOnSortMenuListener(SortMenuListener listener) {
        this.listener = listener;
    }

    public void setSelected(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public ViewGroup getContentView() {
        // Every call inflates a fresh layout and replaces root and the item fields.
        root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.alrebex_sort_menu, null);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            root.setBackgroundResource(R.drawable.pop_list_shadow_neight);
        }else {
            root.setBackgroundResource(R.drawable.pop_list_shadow);
        }
        item1 = root.findViewById(R.id.cloud_ralrario_menu_1);
        item2 = root.findViewById(R.id.cloud_ralrario_menu_2);
        item3 = root.findViewById(R.id.cloud_ralrario_menu_3);
        item1.setOnClickListener(clickListener);
        item2.setOnClickListener(clickListener);
        item3.setOnClickListener(clickListener);
        // With fewer than three labels, the layout's own texts stay. The fourth item is looked up,
        // shown and wired only when four or more labels are given.
        if (labels != null && labels.length >= 3) {
            item1.setText(labels[0]);
            item2.setText(labels[1]);
            item3.setText(labels[2]);
        }

        if (labels != null && labels.length >= 4) {
            item4 = root.findViewById(R.id.cloud_ralrario_menu_4);
            item4.setVisibility(View.VISIBLE);
            item4.setOnClickListener(clickListener);
            item4.setText(labels[3]);
        }

        TextView selectedItem;
        // Indexes outside 0 to 3 fall back to the first item. Index 3 picks item4, which is only
        // looked up when four labels were set.
        switch (selectedIndex) {
            case 0:
                selectedItem = item1;
                break;
            case 1:
                selectedItem = item2;
                break;
            case 2:
                selectedItem = item3;
                break;
            case 3:
                selectedItem = item4;
                break;
            default:
                selectedItem = item1;
        }

        // Only the selected item gets the theme font colour, using the night variant when night
        // mode is on.
        boolean b = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        selectedItem.setTextColor(APP.getResources().getColor(
                b ? R.color.theme_red_font_night_color : R.color.theme_red_font_color));
        return root;
    }

    public void setItems(String[] labels) {
        this.labels = labels;
    }
}
