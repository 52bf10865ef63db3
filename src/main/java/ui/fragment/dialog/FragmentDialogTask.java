/*
 * Base for popup items tied to a fragment held through a weak reference. getFragment returns null
 * once the fragment is collected or after release, and DialogQueue then drops the task. close goes
 * through the shared DialogQueue, so pending and current are updated along with the dismiss.
 */
package ui.fragment.dialog;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import reader.callback.PopupItem;

import java.lang.ref.WeakReference;

public abstract class FragmentDialogTask<T extends BaseFragment> implements PopupItem {

    public WeakReference<BaseFragment> fragmentRef;

    public FragmentDialogTask(T fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public T getFragment() {
        // Unchecked cast back to T. Null after release or once the fragment is gone.
        return fragmentRef == null ? null : (T) fragmentRef.get();
    }

    @Override
    public abstract void hide();

    @Override
    public abstract void dismiss();

    @Override
    public abstract boolean isShowing();

    @Override
    public abstract boolean isDismissible();

    @Override
    public abstract int getPriority();

    public void close() {
        DialogQueue.getInstance().dismissTask(this);
    }


    @Override
    public void release() {
        // Drops the fragment reference so this task no longer refers to it.
        if (fragmentRef != null) {
            fragmentRef.clear();
            fragmentRef = null;
        }
    }
}
