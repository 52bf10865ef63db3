/*
 * Downloads a backup archive and restores it. init records the target path. onComplete extracts
 * that archive into the folder from PATH.getSharePrefsDir, deletes it, reports success and sends
 * app message 621. A failed extraction or a download error reports onError tagged RESTORE.
 */
package app.reader.sync;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import app.download.DownloadTask;
import app.util2.ArchiveExtractor;

public class RestoreTask extends DownloadTask
{
    public BackupCallback listener;
    public String archivePath;

    @Override
    public void onError()
    {
        super.onError();

        if (listener != null)
        {
            listener.onError(BackupType.RESTORE);
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();
        ArchiveExtractor archive = new ArchiveExtractor();
        boolean ret = archive.extract(archivePath, PATH.getSharePrefsDir(), true);

        // On a failed extract the archive is kept and message 621 is not sent.
        if (!ret)
        {
            if (listener != null)
            {
                listener.onError(BackupType.RESTORE);
            }

            return;
        }
        FILE.delete(archivePath);

        if (listener != null)
        {
            listener.onSuccess(BackupType.RESTORE);
        }

        APP.sendEmptyMessage(621);
    }

    @Override
    public void init(String url, String target, int pieces, boolean bAppend)
    {
        String requestUrl = "" + URL.appendURLParam(url);
        // This is saved before super.init so onComplete knows which file to extract.
        archivePath = target;
        super.init(requestUrl, target, pieces, bAppend);
    }


    public void setListener(BackupCallback mListener)
    {
        this.listener = mListener;
    }
}
