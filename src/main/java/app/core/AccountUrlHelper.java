/*
 * Tracks which account each iReader-host URL was last handed out for, so that a URL reused after
 * an account change gets its login query parameters rebuilt. refreshUrlForAccount is the entry
 * point. It checks the URL against the static accountByUrl map and DnsManager, rewrites it through
 * stripAccountParams when the owner differs or APP flags a user switch, and then records the
 * result under the current account. The map and APP's switch-user flag are process-wide state
 * shared by every caller, and clearCache empties the map.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

import app.util2.StringUtil;
import dns.DnsManager;

public class AccountUrlHelper {
    /**
     * Keyed by the full URL; the value is the user name that was current when the URL was
     * recorded, or "" if no one was logged in.
     */
    public static Map<String, String> accountByUrl = new HashMap<String, String>();

    /**
     * Returns "" for empty input and returns a URL for another host untouched, without recording
     * it; any exception is logged and the URL as rewritten so far is returned.
     */
    public static final String refreshUrlForAccount(String url) {
        try {
            if (StringUtil.isEmpty(url)) {
                return "";
            }

            if (!URL.isIreaderHost(url)) {
                return url;
            }

            // A URL missing from the map but known to DnsManager reads as stored "", so it is
            // rewritten whenever someone is logged in.
            if (containsUrl(url) || DnsManager.getInstance().isMappedUrl(url)) {
                String accountId = nullToEmpty(accountByUrl.get(url));
                if (!accountId.equals(getCurrentAccountId())) {
                    APP.setSwitchUser(false);
                    removeUrl(url);
                    url = stripAccountParams(url);
                }
            } else {
                // A first-seen URL is rewritten only when a switch was flagged; both branches
                // clear the flag so the next URL is not forced as well.
                if (APP.isSwitchUser()) {
                    APP.setSwitchUser(false);
                    removeUrl(url);
                    url = stripAccountParams(url);
                }
            }
            // Records the possibly rewritten URL, so the next call with it matches the current
            // account and passes through unchanged.
            recordUrl(url);
        } catch (Exception e) {
            LOG.e(e);
        }

        return url;
    }

    public static final void clearCache() {
        if (accountByUrl != null)
            accountByUrl.clear();
    }

    /**
     * True only when someone is logged in and their name differs from the stored one; an unknown
     * URL counts as stored "", so after logout (current "") this returns false.
     */
    public static boolean isAccountChanged(String url) {
        if (StringUtil.isEmpty(url))
            return false;
        String storedId = accountByUrl.get(url);
        String currentAccountId = getCurrentAccountId();
        String accountId = StringUtil.isEmpty(storedId) ? "" : storedId;
        return !TextUtils.isEmpty(currentAccountId) && !accountId
                .equals(currentAccountId);
    }

    public static boolean containsUrl(String url) {
        return !TextUtils.isEmpty(url) && accountByUrl.containsKey(url);
    }

    public static void recordUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String accountId = getCurrentAccountId();
        // A user name that is still present while not logged in is stored as "", the same value
        // isAccountChanged treats as anonymous.
        if (StringUtil.isEmpty(accountId) || !Account.getInstance().isLoggedIn()) {
            accountId = "";
        }
        accountByUrl.put(url, accountId);
    }

    public static final void removeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (accountByUrl != null)
            accountByUrl.remove(url);
    }

    public static String getCurrentAccountId() {
        return nullToEmpty(Account.getInstance().getUserName());
    }

    public static String nullToEmpty(String a) {
        return a == null ? "" : a;
    }

    /**
     * Rebuilds the query as "?" plus Account.getUrlParams(), then the original parameters except
     * those starting with usr, rgt, zysid, zyeid or p1=; e.g. "h/p?usr=a&x=1" becomes "h/p?" +
     * params + "&x=1".
     */
    public static String stripAccountParams(String url) {
        StringBuilder sb = new StringBuilder();

        try {
            int paramsStartAt = url.indexOf("?");
            int paramsEndAt = url.length();
            // With no "?" indexOf gives -1, substring throws, and the catch returns the URL
            // unchanged.
            sb.append(url.substring(0, paramsStartAt));
            sb.append("?");
            sb.append(Account.getInstance().getUrlParams());
            // A "?" at index 0 keeps none of the old parameters, only the account ones.
            if (paramsStartAt > 0) {
                String[] strings = url.substring(paramsStartAt + 1,
                        paramsEndAt).split("&");
                for (String s : strings) {
                    if (s.startsWith("usr") || s.startsWith("rgt")
                            || s.startsWith("zysid") || s.startsWith("zyeid")
                            || s.startsWith("p1=")) {
                    } else {
                        sb.append("&");
                        sb.append(s);
                    }
                }
            }
        } catch (Exception e) {
            sb.setLength(0);
            sb.append(url);
        }

        return sb.toString();
    }

}
