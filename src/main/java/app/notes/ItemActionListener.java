package app.notes;

/**
 * Drag-and-drop callbacks. Items are passed as plain Objects, so receivers cast them to the
 * adapter's item type.
 */
public interface ItemActionListener {

    /**
     * notify item is dragged
     *
     * @param fromItem item drag from
     * @param toItem   item drop to
     * @param action   drag action
     */
    public void onItemDragged(Object fromItem, Object toItem, int action);

    /**
     * notify the data item has been moved
     *
     * @param fromItem item moved from
     * @param toItem   item moved to
     * @param position target position
     */
    public void onItemMoved(Object fromItem, Object toItem, int position);
}
