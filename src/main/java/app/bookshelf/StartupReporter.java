/*
 * Sends startup and device reports over HTTP and reacts to the results. `scheduleLaunchReport`
 * waits two seconds and then posts a launch datapoint; that request's listener turns certain
 * certificate failures into a device time warning on the shelf. `sendDeviceInfo` sends at most one
 * device report per day, gated by a date kept in `SPHelperTemp` that is written only when the
 * listener receives event 5. When a phone number is available, it is added to the report URL after
 * public-key encryption.
 */
package app.bookshelf;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.util2.RsaCrypto;
import app.util2.TelephonyUtils;
import dns.DnsManager;
import download.model.DownloadState;
import bookshelf.BookshelfState;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 启动/设备统计与上报
 */
public class StartupReporter {
    /**
     * Passed as the public key to `RsaCrypto.encryptWithPublicKey` when adding the phone number to
     * the device report.
     */
    public static final String DECRYPT_KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyfydO3AeznV8gJlS14todEm+tOoXwCK/Nc9zTLHWWgIzfp2L3etUCoBw6CGn4asgR1Das1WpG6Z9rVvYlQ4IyKcTsa+eDXmRdEj0tYuIeH7X1uDQ9O7i15QaJEGovP6hfHOGvNnUj2EdTVu8hWLPBkFmZchZdfQfZZWaF4XkOsQIDAQAB";
    /**
     * Preference key holding the date from `Util.getCurrDate` of the last device report that got
     * event 5.
     */
    public static final String INIT_DATE_KEY = "SYS_INIT_DATE";
    public static final String PROTOCOL_DATE_KEY = "zy_protocol_date";

    public static void reportLaunch(String url) {
        sendLaunchStatistics(url);
    }

    /**
     * Posts a form with a single `datapoint` field holding {"action_type":"launch"}. If building
     * the JSON fails, an empty form is posted instead.
     */
    public static void sendLaunchStatistics(String url) {
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest httpRequest, int eventType, Object result) {
                if (eventType != 0) {
                    // Event 5 clears the "never show time tip" preference, so a later certificate
                    // failure can show the tip again.
                    if (eventType == 5) {
                        SPHelperTemp.getInstance().setBoolean(
                                "phone_time_tip_never", false);
                    }
                } else {
                    try {
                        // For event 0 the result is treated as an error string; if the cast fails,
                        // the `Throwable` handler logs the result text instead.
                        String error = (String) result;
                        if (!TextUtils.isEmpty(error)
                                && error.contains("SSLHandshakeException")) {
                            boolean isSysFault = false;
                            DownloadState dnsConfig = DnsManager.getInstance().getConfig();
                            if (dnsConfig != null && dnsConfig.status != null) {
                                // Any SSL handshake failure disables the DNS config status, even
                                // when the certificate checks below do not match.
                                dnsConfig.status.enabled = false;
                            }
                            // Only certificate path errors, or a request error message about a
                            // certificate that is not yet valid or has expired, count as a device
                            // clock fault and trigger the time tip.
                            if (error.contains("ExtCertPathValidatorException")
                                    || (httpRequest != null
                                        && httpRequest.requestState != null
                                        && !TextUtils.isEmpty(httpRequest.requestState.errorMessage)
                                        && (httpRequest.requestState.errorMessage.contains("CertificateNotYetValidException")
                                            || httpRequest.requestState.errorMessage.contains("CertificateExpiredException")))) {
                                isSysFault = true;
                            }
                            if (isSysFault) {
                                BookshelfState.needTimeTip = true;
                                BookshelfState.showTimeTip((BaseFragment) null);
                            }
                        }
                    } catch (Throwable e) {
                        LOG.W("StatisticsAppStart",
                                result == null ? "" : result.toString());
                    }
                }
            }
        });
        String reportUrl = URL.appendURLParam(url);
        HashMap<String, String> postData = new HashMap<>();
        String jsonStr = "";
        try {
            JSONObject json = new JSONObject();
            json.put("action_type", "launch");
            jsonStr = json.toString();
        } catch (Exception e) {
        }
        if (!TextUtils.isEmpty(jsonStr)) {
            postData.put("datapoint", jsonStr);
        }
        request.postForm(reportUrl, postData);
    }

    /**
     * Does nothing if a report already succeeded today or there is no network. Because the date is
     * saved only on event 5, a failed request leaves the gate open and the next call tries again.
     */
    public static void sendDeviceInfo(String url) {
        boolean hasReportedToday = Util.isToday(
                SPHelperTemp.getInstance().getInt(INIT_DATE_KEY, 0));
        if (hasReportedToday) {
            return;
        }
        boolean hasNetwork = Device.getNetType() != -1;
        if (!hasNetwork) {
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest httpRequest, int eventType, Object result) {
                if (eventType == 5) {
                    SPHelperTemp.getInstance().setInt(INIT_DATE_KEY, Util.getCurrDate());
                }
            }
        });
        String reportUrl = URL.appendURLParam(url);
        String pkgId = Device.getPackageId();
        reportUrl = reportUrl + "&package=" + pkgId;
        String phone = TelephonyUtils.getPhoneNumber(
                IreaderApplication.getInstance());
        if (!TextUtils.isEmpty(phone)) {
            String encrypted = RsaCrypto.encryptWithPublicKey(phone, DECRYPT_KEY);
            if (!TextUtils.isEmpty(encrypted)) {
                reportUrl = reportUrl + "&mobile_phone=" + encrypted;
            }
        }
        request.doGet(reportUrl);
    }

    public static void scheduleLaunchReport(String url) {
        // `getNetType` returning -1 is treated as offline, and the report is dropped rather than
        // queued.
        boolean hasNetwork = Device.getNetType() != -1;
        if (!hasNetwork) {
            return;
        }
        // Runs `reportLaunch` on the application handler 2000 ms later; the network is not checked
        // again when the delay ends.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportLaunch(url);
            }
        }, 2000);
    }
}
