/*
 * Third cloud bookshelf page, listing presale and physical books. bindView fills each row, wiring
 * clicks either to selection in edit mode or to opening the book or purchase page otherwise, and
 * loads the cover. open starts the page and asks the presenter to recheck whether the book is on
 * sale. deleteSelected sends the selected ids to ReserveDeleteTask, then on success updates the
 * presenter and drops the rows by position on the application handler. Adding to the bookshelf is
 * refused.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.DrawableCover;

import java.util.ArrayList;

import app.cloud.sync.ReserveDeleteTask;
import app.presenter.CloudPresenter;
import app.util2.BitmapUtil;
import cloud.rallazo.BaseListAdapter;
import cloud.rallazo.ViewHolder;
import sync.model.FilterOption;

/**
 * 云书架第三页：预售/实体书。行点开书籍页并刷新上架状态，选中项可从云端移除
 */
public class CloudReserveAdapter extends BaseListAdapter<FilterOption.FilterListener> {

    /**
     * Kept so the progress dialog's cancel can stop the delete in flight.
     */
    public ReserveDeleteTask deleteTask;

    public CloudReserveAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(final ViewHolder holder, final FilterOption.FilterListener item) {
        holder.setTitle(item.name, CloudPresenter.keyword);
        holder.setSubtitle(item.author, CloudPresenter.keyword);
        holder.infoView.setVisibility(View.VISIBLE);
        // Shows the presale tip when there is one, otherwise the creation time.
        holder.timeView.setText(TextUtils.isEmpty(item.reserveTip) ? item.createTime : item.reserveTip);
        holder.bookshelfMark.setVisibility(View.INVISIBLE);
        if (isEditMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.mSelect);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(item);
                }
            });
            holder.actionButton.setVisibility(View.GONE);
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap outside the checkbox also toggles, then syncs the checkbox by hand
                    // since it wasn't what was clicked.
                    toggleSelect(item);
                    holder.checkBox.setChecked(item.mSelect);
                }
            });
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
            // Cleared so a recycled row doesn't show a stale check outside edit mode.
            holder.checkBox.setChecked(false);
            // 已上架的书给出购买入口
            boolean canBuy = item.isShelf && !TextUtils.isEmpty(item.buyUrl);
            holder.actionButton.setVisibility(canBuy ? View.VISIBLE : View.GONE);
            // Uses the server's button label when given, otherwise the default buy text.
            holder.actionButton.setText(TextUtils.isEmpty(item.bottom) ? APP.getString(R.string.cloud_reserve_buy) : item.bottom);
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(item.buyUrl, item);
                }
            });
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onItemClicked(v);
                    }
                    open(item.bookUrl, item);
                }
            });
        }
        loadCover(holder, item);
    }

    private void loadCover(final ViewHolder holder, FilterOption.FilterListener item) {
        // Covers load only into a DrawableCover; any other drawable leaves the image as it is.
        if (!(holder.coverImage.getDrawable() instanceof DrawableCover)) {
            return;
        }
        final DrawableCover cover = (DrawableCover) holder.coverImage.getDrawable();
        // Tagged with the URL so a response for a row since recycled to another book is ignored
        // below.
        holder.coverKey = item.picUrl;
        if (TextUtils.isEmpty(item.picUrl)) {
            cover.resetAnim(holder.coverImage);
            return;
        }
        Bitmap cached = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey);
        // A valid cached bitmap is shown at once, with no fade-in and no request.
        if (!BitmapUtil.isBitmapInvalid(cached)) {
            cover.setCover(cached);
            return;
        }
        cover.resetAnim(holder.coverImage);
        VolleyLoader.getInstance().get(item.picUrl, holder.coverKey, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Applied only if the row still shows the book it asked for.
                if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(holder.coverKey)) {
                    cover.setCoverAnim(response.mBitmap, holder.coverImage);
                }
            }
        });
    }

    /**
     * Opens url, then asks the server whether the book is on sale now (message 920016 clears the
     * reserve tip).
     */
    public void open(String url, FilterOption.FilterListener item) {
        // Needs an Activity to start from; otherwise nothing opens and no check is made.
        if (TextUtils.isEmpty(url) || !(context instanceof Activity)) {
            return;
        }
        PluginRely.startActivityOrFragment((Activity) context, url, null);
        if (presenter != null) {
            presenter.checkBookExists(item);
        }
    }

    /**
     * 预售书不能加入书架
     */
    @Override
    public void addToBookshelf(CloudFragment.SelectActionListener listener) {
        APP.showToast(R.string.cloud_reserve_cannot_add);
        if (listener != null) {
            // Reported to the listener even though nothing was added.
            listener.onActionSelected(1);
        }
    }

    @Override
    public void deleteSelected() {
        StringBuilder ids = new StringBuilder();
        StringBuilder isbns = new StringBuilder();
        StringBuilder positions = new StringBuilder();
        final ArrayList<FilterOption.FilterListener> removed = new ArrayList<FilterOption.FilterListener>();
        for (int i = 0; i < getCount(); i++) {
            FilterOption.FilterListener item = items.get(i);
            if (item.mSelect) {
                // Builds parallel comma lists; e.g. selected rows 0 and 3 give ids "a,b", matching
                // isbns and positions "0,3".
                String sep = ids.length() > 0 ? "," : "";
                ids.append(sep).append(item.id);
                isbns.append(sep).append(item.isbn);
                positions.append(sep).append(i);
                removed.add(item);
            }
        }
        // Nothing selected means no request and no dialog.
        if (ids.length() == 0) {
            return;
        }
        APP.showProgressDialog(APP.getString(R.string.cloud_ralrario_delete), new APP.ProgressCallback() {
            @Override
            public void onCancel(Object o) {
                if (deleteTask != null) {
                    deleteTask.cancel();
                }
            }
        }, null);
        // The positions string travels with the task and comes back as tag in onResult.
        deleteTask = new ReserveDeleteTask(ids.toString(), isbns.toString(), positions.toString());
        deleteTask.execute(new ReserveDeleteTask.ReserveDeleteCallback() {
            @Override
            public void onResult(int result, String bookIds, final String tag) {
                APP.hideProgressDialog();
                // Any result other than 5 is shown as a network error and leaves the list
                // untouched.
                if (result != 5) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }
                APP.showToast(R.string.cloud_ralrario_delete_success);
                // Posted to the application handler so the list changes on the thread that owns
                // the views.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter != null) {
                            for (int i = 0; i < removed.size(); i++) {
                                presenter.setFilterListener(removed.get(i));
                            }
                        }
                        // Removes the rows and ends edit mode through the inherited removal by
                        // positions.
                        removeByPositions(tag);
                    }
                });
            }
        });
    }
}
