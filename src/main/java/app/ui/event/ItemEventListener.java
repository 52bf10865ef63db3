/*
 * Receives click and long-click callbacks for a list item by its position.
 */
package app.ui.event;

public interface ItemEventListener {
        void onClick(int position);
        void onLongClick(int position);
    }
