/*
 * Handles a click on an album item. It accepts only a RelativeLayout tagged with an Album, opens a
 * progress dialog on the current activity, records the album's position in BackupTask and
 * dispatches on the album's image type. For type 0 it loads the album's images on the current
 * handler and sends them back as message 10010. For type 1 it sends the Album itself as message
 * 8102 through APP. displayMode is static state written by the adapters and setDisplayMode and
 * read by AlbumAdapter's sizing methods.
 */
package app.uploadicon;

import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.uploadicon.Album;

import java.util.ArrayList;

/**
 * 专辑列表单项的点击事件
 *
 */
public class AlbumClickListener implements View.OnClickListener {
    public static int displayMode;
    public static ProgressDialogHelper progressDialog;

    /**
     *  设置显示模式
     * @param mode 0:封面列表模式;  1: 封面网格模式;
     */
    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public interface AlbumImageBinder {
        public void onBindImage(ImageView imageView, int pagePos, Album album);
    }

    public AlbumImageBinder listener; // 绑定图片监听器

    public void setListener(AlbumImageBinder listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks on other views, or on views without an Album tag, return before any dialog is
        // built.
        if (!(v instanceof RelativeLayout))
            return;

        if (!(v.getTag() instanceof Album))
            return;

        final RelativeLayout item = (RelativeLayout) v;
            // Every click replaces the static dialog reference, and the dialog is shown only when
            // BackupTask.showDealingTip is set.
            progressDialog = new ProgressDialogHelper(APP.getCurrActivity());
            progressDialog.buildDialog("", false, null);
            if (BackupTask.showDealingTip)
                progressDialog.show(APP.getString(R.string.dealing_tip));

            final Album album = (Album) item.getTag();
            BackupTask.selectedAlbumPosition = album.mPosition; // 记录当前点击的相册
            // Image types other than 0 and 1 send nothing, though the dialog has already been
            // built.
            switch (album.mImageType) {
                case 0:
                    // post defers the load to the handler's thread after onClick returns, and the
                    // result arrives as a separate message on the same handler.
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            ArrayList<Album> albums = BackupTask.loadAlbumImages(album.mAlbumId, APP.getCurrActivity());
                            Message msg = APP.getCurrHandler().obtainMessage();
                            msg.what = 10010;
                            msg.obj = albums;
                            APP.getCurrHandler().sendMessage(msg);
                        }

                    });
                    break;
                case 1:
                    Message msg = new Message();
                    msg.what = 8102;
                    msg.obj = album;
                    APP.sendMessage(msg);
                    break;
            }
    }


}
