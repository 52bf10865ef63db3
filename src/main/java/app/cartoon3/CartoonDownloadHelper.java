/*
 * Tracks which chapter offsets are selected for each book in one static map, and decides whether a
 * download may start given the current network. Every selection method locks on that map, so they
 * can be called from different threads as long as other code also holds that lock when it touches
 * the map. checkNetAndRun reports its outcome only through NetAlertCallback. It either reports no
 * network, shows a confirmation dialog first, or allows the download straight away.
 */
package app.cartoon3;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * method: 点击下载后是否需要弹窗关闭等
 */
public class CartoonDownloadHelper {

    public static final String DOWNLOAD_EDIT_KEY = "Cartoon_Download_Edit";
    public static final String CHAPTER_EDIT_KEY = "Cartoon_Chapter_Edit";

    /**
     * Book id to selected offsets, iterated in the order books were first added; public, so direct
     * access elsewhere must lock on this same object.
     */
    public static final LinkedHashMap<String, ArrayList<Integer>> selectedIndexes =
            new LinkedHashMap<String, ArrayList<Integer>>();

    public interface NetAlertCallback {
        void onConfirm();

        void onNoNetwork();

        void onDownloadAllowed();

        void onCancel();

        void onNetAlertShown();
    }


    /**
     * 标记选定
     *
     * @param bookId 书籍
     * @param offset 章节索引
     */
    public static final void addSelected(String bookId, int offset) {
        // Creates the book's list on first use; offsets are appended with no duplicate check, so
        // adding 5 twice stores [5, 5].
        synchronized (selectedIndexes) {
            boolean isBook = selectedIndexes.containsKey(bookId);
            if (isBook) {
                selectedIndexes.get(bookId).add(offset);
            } else {
                ArrayList<Integer> list = new ArrayList<>();
                list.add(offset);
                selectedIndexes.put(bookId, list);
            }
        }
    }

    public static final boolean hasSelected(String bookId, int offset) {
        synchronized (selectedIndexes) {
            boolean isBook = selectedIndexes.containsKey(bookId);
            if (isBook) {
                return selectedIndexes.get(bookId).contains(offset);
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the stored list itself (null for an unknown book), so changes a caller makes to it
     * alter the shared selection outside the lock.
     */
    public static final ArrayList<Integer> getSelected(String bookId) {
        synchronized (selectedIndexes) {
            return selectedIndexes.get(bookId);
        }
    }

    public static final void setSelected(String bookId, ArrayList<Integer> list) {
        synchronized (selectedIndexes) {
            ArrayList<Integer> indexes;
            if (selectedIndexes.containsKey(bookId)) {
                indexes = selectedIndexes.get(bookId);
            } else {
                indexes = new ArrayList<Integer>();
            }
            // When the caller passes the list already stored, the clear is skipped; clearing the
            // same object first would leave addAll nothing to copy.
            if (indexes != list) {
                indexes.clear();
                indexes.addAll(list);
            }
            // The map always ends up holding the caller's list object, so later add or remove
            // calls for this book change that list.
            selectedIndexes.put(bookId, list);
        }
    }

    public static final void removeSelected(String batchId, Integer index) {
        synchronized (selectedIndexes) {
            if (selectedIndexes.containsKey(batchId)) {
                // An Integer argument selects ArrayList.remove(Object), removing the first equal
                // value rather than a position; with [5, 5] one 5 remains.
                selectedIndexes.get(batchId).remove(index);
            }
        }
    }

    public static final void clearSelected(String batchId) {
        synchronized (selectedIndexes) {
            selectedIndexes.remove(batchId);
        }
    }

    /**
     * Type -1 calls onNoNetwork; a type other than 3 with the alert setting on calls
     * onNetAlertShown and may show a dialog; otherwise onDownloadAllowed runs at once.
     */
    public static final void checkNetAndRun(final Activity activity, final int action, final NetAlertCallback callback) {
        int netType = DeviceInfor.getNetType(APP.getAppContext());
        if (netType == -1) {
            callback.onNoNetwork();
            return;
        }

        if (netType != 3 && CartoonHelper.isNetAlertEnabled()) { // 不是wifi
            callback.onNetAlertShown();
            // For a non-ActivityBase activity no dialog appears, so after onNetAlertShown neither
            // onConfirm nor onCancel ever follows.
            if (activity != null && activity instanceof ActivityBase) {
                ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.cartoon_window_net_alert, null);
                Util.applyAlertDialogCenterMargin(view);
                TextView tv_text = view.findViewById(R.id.delete_source_show);
                tv_text.setText(R.string.chapter_net_not_remind);
                CheckBox checkBox = view.findViewById(R.id.delete_source_checkbox);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean selected = !v.isSelected();
                        v.setSelected(selected);
                        CartoonHelper.setNetAlertEnabled(!selected);
                    }
                });
                ActivityBase act = (ActivityBase) activity;
                act.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object obj) {
                        if (callback == null) {
                            return;
                        }

                        // Result 1 produces no callback, 11 calls onConfirm, any other value calls
                        // onCancel.
                        if (which != 1) {
                            if (which == 11) {
                                callback.onConfirm();
                            } else {
                                callback.onCancel();
                            }
                        }
                    }
                });
                act.getAlertDialogController().showDialog(activity, view, "", action, false, false);
            }
            return;
        }
        callback.onDownloadAllowed();
    }

}
