/*
 * Inflates an edit field for a dialog, sets its hint, and can cap its length.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.chaozh.iReaderFree.R;

/**
 * 提示框里的单行输入框
 */
public class EditDialogHelper {

    public static EditText getView(Context context, String hint, int maxLength) {
        EditText editText = (EditText) LayoutInflater.from(context).inflate(R.layout.zy_dialog_edit, null);
        editText.setHint(hint);
        // A zero or negative maxLength keeps the inflated filters. A positive value replaces them
        // all with one length cap.
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        return editText;
    }
}
