/*
 * Backs a list in which each row shows a book's name from a JSON array next to a switch for
 * automatic purchase. getView reads the entry at the row's position, sets the switch from
 * AutoBuyConfig and stores the book id on the switch as its tag. One shared listener reads that
 * tag back when the user flips a switch, writes the new state to both AutoBuyConfig and
 * AutoBuyController, and then saves the config.
 */
package settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.pay.AutoBuyConfig;
import reader.pulldown.AutoBuyController;

public class AutoBuyAdapter extends BaseAdapter {

    public Context context;
    public JSONArray books;

    public static class ViewHolder {
        public Switch switchButton;
        public TextView nameText;
    }

    /**
     * One listener serves every row, so it relies on getView having tagged each switch with an
     * Integer book id; an untagged switch would make the cast throw. The save comes last so the
     * stored config already holds the new value.
     */
    public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int bookId = (Integer) buttonView.getTag();
            AutoBuyConfig.setAutoBuy(bookId, isChecked);
            AutoBuyController.getInstance().updateAutoBuy(bookId, isChecked);
            AutoBuyConfig.getInstance().save();
        }
    };

    public AutoBuyAdapter(Context context, JSONArray books) {
        this.context = context;
        this.books = books;
    }

    @Override
    public int getCount() {
        // One row per array entry, so an empty array shows an empty list.
        return books.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout once and caches its two child views in a ViewHolder kept
        // as the view's tag. A recycled row takes that holder back instead of searching for its
        // views again.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.auto_buy_item, null);
            viewHolder.switchButton = convertView.findViewById(R.id.switch_button);
            viewHolder.nameText = convertView.findViewById(R.id.text_id);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        JSONObject book = null;
        try {
            book = books.getJSONObject(position);
            // optString and optInt do not throw on a missing key: no BookName gives an empty label
            // and no BookId gives id 0.
            viewHolder.nameText.setText(book.optString("BookName"));
            int bookId = book.optInt("BookId");
            viewHolder.switchButton.setChecked(AutoBuyConfig.isAutoBuy(bookId));
            viewHolder.switchButton.setTag(bookId);
            viewHolder.switchButton.setOnCheckedChangeListener(checkedListener);
        } catch (JSONException e) {
            // If the entry at this position is not a JSON object, the error is logged and the view
            // is returned with whatever text and switch state it held before.
            LOG.e(e);
        }
        return convertView;
    }

}
