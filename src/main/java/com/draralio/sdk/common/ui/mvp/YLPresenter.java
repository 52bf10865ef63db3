/*
 * Presenters are created and wired by reflection. create reads the presenter class from the UI
 * class's generic superclass. attach then reads the model class from the presenter's own second
 * type argument, builds the model, and links both ways. The UI is held only weakly, so UI tasks
 * become no-ops once it is collected. Lifecycle hooks are empty, for subclasses to override. The
 * base classes call them in this order: initIntentData, initData, then onResume/onPause, then
 * onDestroy.
 */
package com.draralio.sdk.common.ui.mvp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.draralio.sdk.common.util.BaseApp;
import com.draralio.sdk.common.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * MVP 的逻辑层。U 为界面(YLBaseFragment / YLBaseActivity), M 为数据层;
 * 二者由界面类和本类声明的类型参数反射创建。
 */
public abstract class YLPresenter<U, M extends YLModel> {
    /**
     * One Handler on the main looper, shared by all presenters, for posting UI tasks from other
     * threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected WeakReference<U> ui;
    protected M model;

    /**
     * 按 ui 类在 base 上声明的第一个类型参数创建 presenter, 并绑定 ui 和 model
     */
    @SuppressWarnings("unchecked")
    static <P extends YLPresenter> P create(Object ui, Class<?> base) {
        // For example, HomeFragment extends YLBaseFragment<HomePresenter> yields HomePresenter. If
        // the argument is a type variable, the result is null and no presenter is made.
        Class<?> cls = typeArgument(ui.getClass(), base, 0);
        if (cls == null) return null;
        try {
            // The presenter class needs an accessible no-arg constructor. Any reflection failure
            // is turned into an unchecked exception, so screen creation fails loudly instead of
            // running without a presenter.
            P presenter = (P) cls.getDeclaredConstructor().newInstance();
            presenter.attach(ui);
            return presenter;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create presenter " + cls, e);
        }
    }

    @SuppressWarnings("unchecked")
    void attach(Object view) {
        ui = new WeakReference<>((U) view);
        // Index 1 is M in YLPresenter<U, M>. A presenter that does not give a concrete M leaves
        // model null.
        Class<?> modelClass = typeArgument(getClass(), YLPresenter.class, 1);
        if (modelClass != null) {
            try {
                model = (M) modelClass.getDeclaredConstructor().newInstance();
                // The back-reference is set right after construction, so a model constructor
                // cannot yet see its presenter.
                model.presenter = this;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create model " + modelClass, e);
            }
        }
    }

    static Class<?> typeArgument(Class<?> cls, Class<?> base, int index) {
        // The loop walks up from cls. At each level it checks only that class's direct generic
        // superclass, and it stops at the first one whose raw type is base.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == base) {
                Type arg = ((ParameterizedType) t).getActualTypeArguments()[index];
                // A parameterized argument such as Foo<Bar> is reduced to Foo. A type variable or
                // wildcard gives null.
                if (arg instanceof ParameterizedType) arg = ((ParameterizedType) arg).getRawType();
                return arg instanceof Class ? (Class<?>) arg : null;
            }
        }
        return null;
    }

    protected void initIntentData() {
    }

    protected void initData() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }

    /**
     * 在主线程执行; 已在主线程时立即执行。界面已销毁时丢弃。
     */
    protected void doUITask(final Runnable task) {
        // This returns early when the UI was never attached or has been garbage-collected, so the
        // task is silently dropped.
        if (ui == null || ui.get() == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    // The UI is checked again at run time, because it may be gone between posting
                    // and running.
                    if (ui.get() != null) task.run();
                }
            });
        }
    }

    public void showToast(final String msg) {
        doUITask(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(getContext(), msg);
            }
        });
    }

    protected Context getContext() {
        U view = ui == null ? null : ui.get();
        // A Fragment's context is preferred only while it is attached. Otherwise the code falls
        // through, and for a Fragment it ends at the application context from BaseApp.
        if (view instanceof Fragment && ((Fragment) view).getContext() != null) {
            return ((Fragment) view).getContext();
        }
        if (view instanceof Context) return (Context) view;
        return BaseApp.get();
    }
}
