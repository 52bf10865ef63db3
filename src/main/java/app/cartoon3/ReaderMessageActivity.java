/*
 * Base activity that routes download-related handler messages to the comic download manager and to
 * subclasses through onReaderMessage, and passes any other message to ActivityBase. For 910003 the
 * item is resumed and for 910004 its status is set before the subclass is told. For 204 only the
 * progress is updated.
 */
package app.cartoon3;

import android.os.Message;

import com.torbedor.iReader.app.ui.ActivityBase;

import app.cartoon2.CacheEvent;
import app.cartoon2.CartoonDownloadManager;

public abstract class ReaderMessageActivity extends ActivityBase {
	@Override
	public boolean handleMessage(Message msg) {
		boolean isDeal = false;
		switch (msg.what) {
            case 204: //下载进度
                CartoonDownloadManager.getInstance().setProgress((String) msg.obj,msg.arg1);
                isDeal = true;
                break;
        case 910005:
		case 910006:
        case 910007: {
            CacheEvent cacheEvent = (CacheEvent) msg.obj;
            onReaderMessage(cacheEvent);
            isDeal = true;
        }
            break;
            case 910003: {
                CacheEvent cacheEvent = (CacheEvent) msg.obj;
                CartoonDownloadManager.getInstance().resumeItem(cacheEvent);
                onReaderMessage(cacheEvent);
                isDeal = true;
                break;
            }
            case 910004: {
                CacheEvent cacheEvent = (CacheEvent) msg.obj;
                CartoonDownloadManager.getInstance().setStatus(cacheEvent);
                onReaderMessage(cacheEvent);
                isDeal = true;
                break;
        }

        }

		// Handled codes return true without reaching the parent handler.
		return isDeal ? isDeal : super.handleMessage(msg);
	}
	public abstract void onReaderMessage(CacheEvent cacheEvent);
}
