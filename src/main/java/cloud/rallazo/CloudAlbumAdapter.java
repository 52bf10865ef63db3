/*
 * Binds purchased audio albums into the same two-mode cloud list, deciding the shelf state from an
 * id-and-type database lookup and styling the action button directly in bindView. The cover URL is
 * built from the album type and id and is cached under a hash of that URL. In normal mode the
 * action button either asks the presenter to open the player or marks the album as shelved on the
 * spot, and both paths log a click event. setPresenter has to be called before any action click,
 * because the handler dereferences presenter. addToBookshelf runs an AlbumAddTask over all items
 * and keeps it for cancellation.
 */
package cloud.rallazo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.ui.view.DrawableCover;

import app.bookshelf.CloudSyncManager;
import app.cloud.sync.AlbumAddTask;
import app.presenter.CloudPresenter;
import app.util2.BitmapUtil;

import app.event.EventLogger;

import java.util.HashMap;

public class CloudAlbumAdapter extends BaseListAdapter<Album> {
    /**
     * It must be set through setPresenter before the action button can be tapped, and the fragment
     * sort check reads its view.
     */
    public CloudPresenter presenter;

    public void setPresenter(CloudPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void bindView(final ViewHolder holder, final Album album) {
        // The button is styled in both shelf states here, and each branch sets the same three
        // properties, so a recycled row never keeps the previous album's style.
        if (!album.mIsInBookShelf) {
            if (DBAdapter.getInstance().queryBookID(album.id, album.type) != null) {
                album.mIsInBookShelf = true;
                holder.actionButton.setText(APP.getString(R.string.plugin_open));
                holder.actionButton.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                holder.actionButton.setTextColor(APP.getResources().getColor(R.color.colorOther4));
            } else {
                album.mIsInBookShelf = false;
                holder.actionButton.setText(APP.getString(R.string.add_to_bookshelf));
                holder.actionButton.setBackgroundResource(R.drawable.shape_cloud_button_red_selector);
                holder.actionButton.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            }
        } else {
            holder.actionButton.setText(APP.getString(R.string.plugin_open));
            holder.actionButton.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
            holder.actionButton.setTextColor(APP.getResources().getColor(R.color.colorOther4));
        }

        holder.setSubtitle(album.author, CloudPresenter.keyword);
        holder.setTitle(PATH.getBookNameNoQuotation(album.name), CloudPresenter.keyword);
        holder.infoView.setVisibility(View.VISIBLE);

        // The key is a hash of the same URL that is fetched below, so the cache lookup and the
        // stored entry line up.
        holder.coverKey = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(album.type, album.id));

        Bitmap cacheBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey);
        Drawable drawable = holder.coverImage.getDrawable();
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover cover = (DrawableCover) drawable;
            if (BitmapUtil.isBitmapInvalid(cacheBitmap)) {
                cover.resetAnim(holder.coverImage);
                VolleyLoader.getInstance().get(CloudSyncManager.buildCoverUrl(album.type, album.id), holder.coverKey, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        // A stale error for a holder that has since been rebound to another album
                        // fails this key match and is ignored.
                        if (error != null && error.mCacheKey.equals(holder.coverKey)) {
                            Bitmap bitmap = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                            cover.resetDefaultBitmap(bitmap);
                            cover.invalidateSelf();
                        }
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // An empty bitmap, or a reply for a different key, leaves the cover as
                        // resetAnim left it.
                        if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(holder.coverKey)) {
                            cover.setCoverAnim(response.mBitmap, holder.coverImage);
                            cover.invalidateSelf();
                        }
                    }
                });
            } else {
                cover.setCover(cacheBitmap);
                cover.invalidateSelf();
            }
        }

        long time = album.assetsTime;

        // assetsTime is scaled by 1000, so it is held in seconds. For example, 1500 becomes
        // 1,500,000 ms before formatting.
        calendar.setTime(time * 1000);
        String timeTxt = dateFormat.format(calendar);

        if (isEditMode) {
            holder.timeView.setText(timeTxt);
            if (album.mIsInBookShelf) {
                holder.bookshelfMark.setVisibility(View.VISIBLE);
            } else {
                holder.bookshelfMark.setVisibility(View.INVISIBLE);
            }
            holder.checkBox.setChecked(album.mSelect);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(album);
                }
            });
            holder.actionButton.setVisibility(View.GONE);
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(album);
                    holder.checkBox.setChecked(album.mSelect);
                }
            });
        } else {
            // As in the book adapter, screens narrower than 720 px drop this prefix.
            String atTxt = "购买时间：" + timeTxt;
            if (metrics.widthPixels < 720) {
                atTxt = timeTxt;
            }
            holder.timeView.setText(atTxt);
            holder.bookshelfMark.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.checkBox.setChecked(false);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setTag(album);
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The outer listener is notified first, before the adapter's own open or add
                    // action.
                    if (itemClickListener != null) {
                        itemClickListener.onAction(v);
                    }
                    if (album.mIsInBookShelf) {
                        presenter.openAlbumPlayer(album.type, album.id);

                        // The position comes from a tag on contentView. If no tag is set,
                        // String.valueOf produces the text "null".
                        ArrayMap<String, String> logArrayMap = new ArrayMap<>();
                        logArrayMap.put("page_type","my_book");
                        logArrayMap.put("page_name","我的书籍");
                        logArrayMap.put("page_key","");
                        logArrayMap.put("cli_res_type", "read");
                        logArrayMap.put("cli_res_name",album.getBookName());//书名
                        logArrayMap.put("cli_res_id",album.getBookId()); //书籍id
                        logArrayMap.put("cli_res_pos",String.valueOf(holder.contentView.getTag(R.id.cloud_item_position)));
                        logArrayMap.put("block_type","tab");
                        logArrayMap.put("block_name","有声");
                        logArrayMap.put("block_id","");
                        logArrayMap.put("block_pos","2");
                        BEvent.clickEvent(logArrayMap,true,null);

                    } else {
                        // getView() is typed CloudFragment, so this presenter must be attached to
                        // one.
                        if (presenter.getView().sortType == CloudFragment.SORT_NOT_ON_SHELF) {
                            // The album is passed to onAddedToBookshelf only when the fragment
                            // shows the not-on-shelf sort.
                            onAddedToBookshelf(album);
                        }
                        HashMap<String, String> map = new HashMap<>();
                        map.put("albumId", album.id + "");
                        map.put("albumName", album.name);
                        map.put("player", album.author);
                        EventLogger.onAlbumAdded(album.type, map);
                        // The flag and button are switched at once inside this handler, so the
                        // next tap on this row takes the open branch.
                        album.mIsInBookShelf = true;
                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                        holder.actionButton.setText(APP.getString(R.string.plugin_open));
                        holder.actionButton.setBackgroundResource(R.drawable.shape_cloud_button_blue_selector);
                        holder.actionButton.setTextColor(APP.getResources().getColor(R.color.colorOther4));

                        ArrayMap<String, String> logArrayMap = new ArrayMap<>();
                        logArrayMap.put("page_type","my_book");
                        logArrayMap.put("page_name","我的书籍");
                        logArrayMap.put("page_key","");
                        logArrayMap.put("cli_res_type", "join_bookshelf");
                        logArrayMap.put("cli_res_name",album.getBookName());//书名
                        logArrayMap.put("cli_res_id",album.getBookId()); //书籍id
                        logArrayMap.put("cli_res_pos",String.valueOf(holder.contentView.getTag(R.id.cloud_item_position)));
                        logArrayMap.put("block_type","tab");
                        logArrayMap.put("block_name","有声");
                        logArrayMap.put("block_id","");
                        logArrayMap.put("block_pos","2");
                        BEvent.clickEvent(logArrayMap,true,null);
                    }
                }
            });
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onAction(v);
                    }
                }
            });
        }


    }

    @Override
    public void addToBookshelf(CloudFragment.SelectActionListener selectActionListener) {
        // As with the book adapter, every item is handed to the task, and the dialog cancel stops
        // the task stored in addTask.
        APP.showProgressDialog(APP.getString(R.string.cloud_ralrario_add_bookshelf), new APP.ProgressCallback() {
            @Override
            public void onCancel(Object o) {
                if (addTask != null) {
                    addTask.cancel();
                }
            }
        }, null);
        addTask = new AlbumAddTask(selectActionListener, items);
        addTask.start();
    }

    public CloudAlbumAdapter(Context context) {
        super(context);
    }

    public AlbumAddTask addTask;
}
