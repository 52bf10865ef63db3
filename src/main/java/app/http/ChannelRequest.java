/*
 * Deprecated adapter that forwards every HttpEventListener event to a DownloadEventListener,
 * without the request argument. Its post and upload variants pass the URL through
 * DnsManager.mapHost before handing it to the matching base method.
 */
package app.http;

import java.util.Map;

import dns.DnsManager;

@Deprecated
public abstract class ChannelRequest extends AbstractHttpRequest
{
    public final static String CHANNEL_NAME = "httpschannel";
    public DownloadEventListener resultListener;

    /**
     * The base constructor has already run initState, which sets channelId; it is assigned again
     * here.
     */
    public ChannelRequest(DownloadEventListener resultListener) {
        channelId = getChannelId();
        setResultListener(resultListener);
    }

    /**
     * The wrapper reads the resultListener field when each event arrives, so reassigning the field
     * redirects events that come later.
     */
    public void setResultListener(final DownloadEventListener resultListener) {
        this.resultListener = resultListener;
        setListener(new HttpEventListener() {
			
			@Override
			public void onHttpEvent(AbstractHttpRequest request, int event, Object result) {
				ChannelRequest.this.resultListener.onHttpEvent(event, result);
				
			}
		});
    }

    public void postFormSyncWithHost(String url, Map<String, String> params) {
        url = DnsManager.getInstance().mapHost(url);
        this.postFormSync(url, params);
    }

    public void postFormWithHost(String url, Map<String, String> params) {
        url = DnsManager.getInstance().mapHost(url);
        this.postForm(url, params);
    }

    public void postFormWithHeaders(String url, Map<String, String> headers, Map<String, String> postData) {
        url = DnsManager.getInstance().mapHost(url);
        this.addHeaders(headers);
        this.postForm(url, postData);
    }

    public void uploadFormByHost(String url, String pathName, Map<String, String> params, boolean keep) {
        url = DnsManager.getInstance().mapHost(url);
        this.uploadFormFile(url, params, pathName, keep);
    }
    
    /**
     * Unlike uploadFormByHost, the URL skips mapHost and the file is always kept.
     */
    public void uploadFormByHostSimple(String url, String pathName, Map<String, String> params) {
        this.uploadFormFile(url, params, pathName, true);
    }
}
