/*
 * Shows a full-screen dialog, anchored to the bottom of the screen, where the reader writes an
 * idea about a book passage. It can show the quoted summary and prefilled text. The constructor
 * inflates every view, and onCreate then reads the argument Bundle (built with createArguments,
 * createArgumentsWithHint and putBookInfo) into summary, hint, content, onlineBook and
 * onlyForSelf. Tapping the permission row flips onlyForSelf. The editor's submit action runs
 * submitIdea, which either hands the trimmed text to IdeaSubmitListener at once or first goes
 * through a login check. Closing compares the editor text with the starting content and asks
 * before discarding changes.
 */
package app.idea;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;

import java.util.HashMap;

import account.login.LoginLauncher;
import app.util2.StringUtil;

public class IdeaDialog extends Dialog {
    public Activity activity;
    public static final String SUMMARY_KEY = "Summary";
    public static final String CONTENT_KEY = "Content";
    public static final String HINT_KEY = "Hint";

    public static final String ONLY_FOR_SELF_KEY = "OnlyForSelf";

    public static final String ONLINE_BOOK_KEY = "onlineBook";
    public static final String BOOK_ID_KEY = "bookID";
    public static final String BOOK_NAME_KEY = "bookName";

    public static final boolean DEFAULT_ONLINE_BOOK = true;
    /**
     * Read from the read config once, when the class is initialised, so later changes to that
     * config do not affect this default.
     */
    public static final boolean DEFAULT_ONLY_FOR_SELF = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;

    public int gravity;
    public int animationRes;
    /**
     * Overwritten in onCreate from the arguments, and forced to true by updatePermissionView when
     * the book is not online.
     */
    public boolean onlyForSelf = DEFAULT_ONLY_FOR_SELF;
    public boolean onlineBook = true;

    public Bundle arguments;
    public String summary;
    public String content;
    public String hint;
    /**
     * Set to true by submitIdea and reset to false on every touch event dispatched to the dialog.
     */
    public boolean touched;
    public IdeaSubmitListener submitListener;

    public RelativeLayout rootLayout;
    public ImageView closeButton;
    public ImageView permissionIcon;
    public TextView permissionText;
    public TextView summaryText;
    public ScrollView centerScrollView;
    public ZyEditText editText;
    public ZyEditorView editorView;
    public TextView tintView;
    /**
     * Both colours are resolved once in initViews and picked by updatePermissionView for the
     * self-only and public states.
     */
    public int selfTextColor;
    public int allTextColor;
    public ViewGroup headLayout;
    public ViewGroup permissionLayout;
    public ViewGroup summaryLayout;
    public ViewGroup popupLayout;
    public ViewGroup bottomLayout;

    public IdeaDialog(Activity activity, IdeaSubmitListener submitListener, Bundle bundle) {
        // Only the style is set here; the bottom gravity and the window animation stored below are
        // applied in show().
        super(activity, R.style.DialogYesDimEnabled);
        this.activity = activity;
        animationRes = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;
        this.submitListener = submitListener;
        this.arguments = bundle;

        // Runs in the constructor, so every view field is assigned before onCreate, pauseEditor,
        // resumeEditor or setMultiWindowMode can use it.
        initViews(activity);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key, touch and trackball events are all forwarded to the host activity's
        // onUserInteraction, so input inside the dialog counts as user activity there; this needs
        // a non-null activity.
        notifyUserInteraction();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touched = false;
        notifyUserInteraction();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Lets the dialog window lay out over the whole screen while still allowing for the
            // system decorations.
            params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            getWindow().setAttributes(params);
        }
        // Keeps the quoted summary to one line in landscape and two in portrait.
        summaryText.setMaxLines(ZyEditorHelper.isLandscape() ? 1 : 2);
        // Wires the control bar to the edit text and tint view; its submit action comes back
        // through editorListener.submit to submitIdea.
        editorView.initControlBar(4, editText, 500, tintView, editorListener, true);

        // Both values fall back to "" when the Bundle or the key is missing.
        String bookId = getBookId(arguments);
        String bookName = getBookName(arguments);
        editorView.initBEvent(bookId, bookName, 4);
        editorView.setVisibility(View.VISIBLE);

        summary = getSummary(arguments);
        // An empty summary hides the whole summary row instead of showing a blank quote.
        if (StringUtil.isEmpty(summary)) {
            summaryLayout.setVisibility(View.GONE);
        } else {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryText.setText(summary);
        }

        hint = getHint(arguments);
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }

        content = getContent(arguments);
        if (!TextUtils.isEmpty(content)) {
            editText.setTextFormated(content);
            // Scrolls to the end of the prefilled text after a 400 ms delay, giving the view time
            // to lay out the text first.
            centerScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    centerScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 400);
        }

        // onlineBook must be read before updatePermissionView runs, because that method forces
        // onlyForSelf to true for books that are not online.
        onlineBook = isOnlineBook(arguments);
        onlyForSelf = getOnlyForSelf(arguments);
        updatePermissionView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onCloseRequested, so unsaved text triggers the discard prompt;
        // returning true keeps the default back handling from closing the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCloseRequested();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {

        // Size, gravity and animation are applied only when the dialog is not already visible, but
        // both listeners below are replaced on every call.
        if (!isShowing()) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.gravity = gravity;
            getWindow().setAttributes(layoutParams);

            if (animationRes != 0) {
                getWindow().setWindowAnimations(animationRes);
            }
        }
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Whether the dialog is cancelled or dismissed, the navigation bar is hidden again
                // when the host is the text book browser.
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        // Any exception from super.show() is logged and swallowed, so callers never see a failed
        // show.
        try {
            super.show();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    private void initViews(Context context) {
        rootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_idea, null);
        // The entries at indexes 0 and 2 of the padding array are used as left and right padding;
        // top and bottom stay 0.
        rootLayout.setPadding(DiffShapeScreenUtil.getPaddingArray()[0], 0, DiffShapeScreenUtil.getPaddingArray()[2], 0);
        setContentView(rootLayout);
        closeButton = findViewById(R.id.iv_idea_close);
        tintView = findViewById(R.id.tv_content_tint);
        permissionIcon = findViewById(R.id.iv_for_permission);
        editText = findViewById(R.id.share_edit_note);
        editorView = findViewById(R.id.zyeditor_view);
        permissionText = findViewById(R.id.tv_for_permission);
        summaryText = findViewById(R.id.tv_edit_summary);
        summaryLayout = findViewById(R.id.ll_edit_summary);
        headLayout = findViewById(R.id.ll_head);

        permissionLayout = findViewById(R.id.ll_for_permission);
        centerScrollView = findViewById(R.id.center_layout);
        bottomLayout = findViewById(R.id.ll_bottom);
        closeButton.setOnClickListener(clickListener);
        permissionLayout.setOnClickListener(clickListener);

        // With the UGC switch off, the permission row is hidden, but onlyForSelf is still passed
        // to the submit listener.
        if (!PluginRely.getUGCSwitch()) {
            permissionLayout.setVisibility(View.GONE);
        }

        selfTextColor = context.getResources().getColor(R.color.color_A6222222);
        allTextColor = context.getResources().getColor(R.color.color_FF60a6f8);

    }

    private void onCloseRequested() {
        // The close event is logged even when the call only hides the popup.
        BEvent.event("idear_close");
        if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
            popupLayout.setVisibility(View.INVISIBLE);
            return;
        }
        // Compares the starting content with the trimmed editor text. For example, content "abc"
        // with editor text "abc  " counts as unchanged and dismisses without a prompt.
        if (!content.equals(editText.getTextFormated().trim())) {
            // dismiss runs only if the user confirms, because showAlert runs the Runnable only on
            // EVENT_OK.
            showAlert(APP.getString(R.string.abandon_change), APP.getString(R.string.dialog_idea_content_close), R.array.alert_btn_d, new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        } else {
            dismiss();
        }
    }

    /**
     * Any click first hides a visible popup, then handles the close button or the permission
     * toggle.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Close popup if click others place
            if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
                popupLayout.setVisibility(View.INVISIBLE);
            }

            if (view == closeButton) {
                onCloseRequested();
            } else if (view == permissionLayout) {
                // setEnabled(false) in updatePermissionView keeps this row from receiving clicks
                // for offline books. The event records tg "1" for self-only and "0" for public.
                onlyForSelf = !onlyForSelf;
                updatePermissionView();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tg", onlyForSelf ? "1" : "0");
                BEvent.event("privState", map);
            }
        }
    };

    /**
     * Receives the trimmed formatted note, the summary from the arguments and the final
     * onlyForSelf, which submitIdea may have forced to true.
     */
    public static interface IdeaSubmitListener {
        public void onSubmit(String note, String summary, boolean onlyForSelf);
    }

    /**
     * Does nothing unless the activity is an ActivityBase, in which case the Runnable never runs.
     * The footer listener is set before the dialog is shown and runs the Runnable only for
     * EVENT_OK.
     */
    public void showAlert(final String titile, final String msg, final int res, final Runnable runnable) {
        if (activity != null && activity instanceof ActivityBase) {
            ((ActivityBase) activity).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int event, Object producer) {
                    if (runnable != null && event == IDefaultFooterListener.EVENT_OK) {
                        runnable.run();
                    }
                }
            });
            ((ActivityBase) activity).getAlertDialogController().showDialog(activity, msg, titile, res);
        }
    }

    /**
     * The dialog is dismissed before the listener runs, but the editor text is still read from the
     * same view object.
     */
    private void submitContent() {
        dismiss();
        if (submitListener != null) {
            submitListener.onSubmit(editText.getTextFormated().trim(), summary, onlyForSelf);
        }
    }

    /**
     * Offline books are always shown as self-only and the row is disabled; online books show the
     * text, colour and icon for the current onlyForSelf.
     */
    private void updatePermissionView() {
        if (onlineBook) {
            if (onlyForSelf) {
                permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
                permissionText.setTextColor(selfTextColor);
                permissionIcon.setImageResource(R.drawable.icon_for_self);
            } else {
                permissionText.setText(APP.getString(R.string.booklist_detail_for_all));
                permissionText.setTextColor(allTextColor);
                permissionIcon.setImageResource(R.drawable.icon_for_all);
            }
        } else {
            onlyForSelf = true;
            permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
            permissionIcon.setImageResource(R.drawable.icon_for_self);
        }
        permissionLayout.setEnabled(onlineBook);
    }

    /**
     * Without a Bundle this returns ""; Bundle.getString returns null for a missing key, which
     * onCreate covers with TextUtils.isEmpty.
     */
    public String getHint(Bundle arguments) {
        return arguments == null ? "" : arguments.getString(HINT_KEY);
    }

    /**
     * A missing Bundle or key means the book is treated as online.
     */
    public boolean isOnlineBook(Bundle arguments) {
        return arguments != null ? arguments.getBoolean(ONLINE_BOOK_KEY, DEFAULT_ONLINE_BOOK) : DEFAULT_ONLINE_BOOK;
    }

    public boolean getOnlyForSelf(Bundle arguments) {
        return arguments == null ? DEFAULT_ONLY_FOR_SELF : arguments.getBoolean(ONLY_FOR_SELF_KEY, DEFAULT_ONLY_FOR_SELF);
    }

    /**
     * Only submit does work here; it routes the editor's submit action to submitIdea.
     */
    public ZyEditorHelper.IInteractListener editorListener = new ZyEditorHelper.IInteractListener() {
        @Override
        public void insertBook(ZyEditorView editorView, String book_name) {

        }

        @Override
        public void insertImg(ZyEditorView editorView) {
        }

        @Override
        public void submit(ZyEditorView editorView, String str) {
            submitIdea();
        }
    };

    private String getBookId(Bundle arguments) {
        return arguments != null ? arguments.getString(BOOK_ID_KEY, "") : "";
    }

    public void pauseEditor() {
        editorView.onPause();
    }

    public void resumeEditor() {
        editorView.onResume();
    }

    public String getSummary(Bundle arguments) {
        return arguments == null ? "" : arguments.getString(SUMMARY_KEY);
    }

    private String getBookName(Bundle arguments) {
        return arguments != null ? arguments.getString(BOOK_NAME_KEY, "") : "";
    }

    /**
     * Logs a completion event, then either submits directly (self-only) or lets LoginLauncher
     * choose among three Runnables that submit publicly, force self-only, or ask first.
     */
    public void submitIdea() {
        touched = true;
        // 埋点回调
        {
            HashMap<String, String> map = new HashMap<>();
            String content = editText.getTextFormated().trim();
            // tg is "1" when the trimmed text is non-empty and "0" otherwise.
            map.put("tg", content.length() > 0 ? "1" : "0");
            map.put("uname", Account.getInstance().getUserName());
            BEvent.event("idear_complete", map);
        }

        // Self-only ideas skip the login check entirely.
        if (onlyForSelf) {
            submitContent();
        } else {
            Runnable privateRunnable = new Runnable() {
                @Override
                public void run() {
                    submitContent();
                }
            };
            // Submits after forcing onlyForSelf to true, so the idea is saved privately.
            Runnable unloginPrivateRunnable = new Runnable() {

                @Override
                public void run() {
                    onlyForSelf = true;
                    submitContent();
                }
            };
            // Shows a confirmation; only on OK is the idea submitted, and then as self-only.
            Runnable authFailRunnable = new Runnable() {

                @Override
                public void run() {
                    showAlert(APP.getString(R.string.ask_tital), APP.getString(R.string.dialog_idea_content_phone_net), R.array.alert_btn_d, new Runnable() {

                        @Override
                        public void run() {
                            onlyForSelf = true;
                            submitContent();
                        }
                    });
                }
            };

            // Passes the "idea" tag, two prompt strings and the trimmed text along with the three
            // Runnables; LoginLauncher decides which one runs.
            LoginLauncher.authorizeWithCheck("idea", privateRunnable, authFailRunnable, APP.getString(R.string.dialog_idea_content_login), APP.getString(R.string.dialog_idea_content_phone), editText.getTextFormated().trim(), unloginPrivateRunnable);
        }

    }

    /**
     * createArguments always stores a non-null content, so Bundles built by it never yield null
     * here.
     */
    public String getContent(Bundle arguments) {
        return arguments == null ? "" : arguments.getString(CONTENT_KEY);
    }

    /**
     * A null Bundle is ignored, and onCreate then falls back to "" for both values.
     */
    public static void putBookInfo(Bundle arguments, String bookId, String bookName) {
        if (arguments != null) {
            arguments.putString(BOOK_ID_KEY, bookId);
            arguments.putString(BOOK_NAME_KEY, bookName);
        }
    }

    /**
     * A null or empty summary or content is stored as "", so getSummary and getContent return
     * non-null values for Bundles built here.
     */
    public static Bundle createArguments(String summary, String content, boolean onlyForSelf, boolean onlineBook) {
        Bundle arguments = new Bundle();
        arguments.putString(CONTENT_KEY, StringUtil.isEmpty(content) ? "" : content);
        arguments.putString(SUMMARY_KEY, StringUtil.isEmpty(summary) ? "" : summary);
        arguments.putBoolean(ONLY_FOR_SELF_KEY, onlyForSelf);
        arguments.putBoolean(ONLINE_BOOK_KEY, onlineBook);
        return arguments;
    }

    /**
     * Builds the same Bundle as createArguments, then adds the hint, stored as "" when empty.
     */
    public static Bundle createArgumentsWithHint(String summary, String hint, String content, boolean onlyForSelf, boolean onlineBook) {
        Bundle arguments = createArguments(summary, content, onlyForSelf, onlineBook);
        arguments.putString(HINT_KEY, StringUtil.isEmpty(hint) ? "" : hint);
        return arguments;
    }

    public void setMultiWindowMode(boolean isMultiWindowMode) {
        editorView.onMultiWindowModeChanged(isMultiWindowMode);
    }

    public void setSubmitListener(IdeaSubmitListener submitListener) {
        this.submitListener = submitListener;
    }
}
