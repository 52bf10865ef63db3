/*
 * Turns a multipart upload into a backup result. prepare sets up the upload, then installs a
 * progress listener. That listener sends event 0 to onError and event 5 to onSuccess, both tagged
 * BACKUP, on whatever callback the listener field holds when the event fires.
 */
package app.reader.sync;

import app.download.MultipartUploader;
import app.download.ProgressListener;

public class BackupTask extends MultipartUploader
{

    public BackupCallback listener;


    @Override
    public void prepare(String url, String filePath, String paramName, boolean failRemove)
    {
        super.prepare(url, filePath, paramName, failRemove);

        // This calls the inherited ProgressListener overload, not setListener(BackupCallback)
        // below, and it runs after super.prepare so it is the listener in place afterwards.
        setListener(new ProgressListener()
        {
            @Override
            public void onEvent(int eventType, Object obj)
            {

                switch (eventType)
                {
                case 0:
                    if (listener != null)
                    {
                        listener.onError(BackupType.BACKUP);
                    }
                    break;
                case 5:
                    if (listener != null)
                    {
                        listener.onSuccess(BackupType.BACKUP);
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    public void setListener(BackupCallback mListener)
    {
        this.listener = mListener;
    }
}
