/*
 * Callback contract for a click on a child view inside a list item.
 */
package com.seltalia.fairyland.ui.adapter.listener

import android.view.View

interface OnItemChildClickListener {
    fun onItemChildClick(view: View?, position: Int)
}
