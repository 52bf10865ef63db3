/*
 * Callback that receives a selection state, given as STATE_NORMAL or STATE_SELECTED.
 */
package app.notes;

public interface ItemSelectListener {

    public static final int STATE_NORMAL = 1;
    public static final int STATE_SELECTED = 2;

    public void onSelect(int state);
}
