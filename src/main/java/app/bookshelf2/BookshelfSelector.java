package app.bookshelf2;

/**
 * Items are addressed by index i within the count given by getItemCount.
 */
public interface BookshelfSelector {
	/**
	 * 返回所有item的数量
	 */
	public int getItemCount();

	/**
	 * 返回第i个元素是否可以被选择
	 * 
	 * @param i
	 */
	public boolean canSelectItem(int i);

	/**
	 * 设置元素的选中状态
	 * @param i
	 * @param selected
	 */
	public void setItemSelected(int i, boolean selected);

	/**
	 * 返回元素是否被选中
	 * @param i
	 */
	public boolean isItemSelected(int i);

}
