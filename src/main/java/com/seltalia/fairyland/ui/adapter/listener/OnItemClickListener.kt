/*
 * Callback contract for a click on a whole list item.
 */
package com.seltalia.fairyland.ui.adapter.listener

import android.view.View

interface OnItemClickListener {
    fun onItemClick(view: View, position: Int)
}
