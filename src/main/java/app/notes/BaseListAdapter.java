/*
 * Base adapter that keeps its own copy of the rows it shows. Subclasses supply getView and reuse
 * its inflater and theme color, and each row's position doubles as its id.
 */
package app.notes;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {

    public List items;
    public LayoutInflater inflater;
    public int themeColor;

    public BaseListAdapter(List items, int themeColor) {
        // The rows are copied into a new list, so a later clear or add never changes the caller's
        // list. A null argument leaves the list empty.
        this.items = new ArrayList();

        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }

        inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.themeColor = themeColor;
    }

    /**
     * A null argument is ignored and the current rows stay.
     */
    public void setItems(List items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    public List getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return (items == null ? 0 : items.size());
    }

    @Override
    public Object getItem(int i) {
        return (items == null ? null : items.get(i));
    }

    public boolean removeItem(Object item) {
        return items.remove(item);
    }

    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }
}
