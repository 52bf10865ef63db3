/*
 * Callback that receives a view and a state code, STATE_NORMAL (0) or STATE_SELECTED (1).
 */
package app.bookshelf2;

import android.view.View;

/**
 *         实现view状态切换功能，如：选中，未选中
 */
public interface ViewActionListener {

	int STATE_NORMAL = 0;
	int STATE_SELECTED = 1;

	public void onViewAction(View v, int status);

}
