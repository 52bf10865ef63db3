/*
 * Keeps the reader's "my", "more" and activity channel lists in one shared instance, building them
 * from a stored ChannelBean read through ChannelDao, or from a bundled asset when none is stored.
 * getChannelMap fills channelMap lazily through loadRemoteData, loadChannelsFromAsset and
 * applyChannelMaps. selectChannelAsync resets that state, posts an index message to the app
 * handler, then requests the navigation config and merges it with the stored bean in
 * mergeChannelData before applying and saving it. moveChannel reorders or promotes channels and
 * persists the result locally and to the server. The fields loaded, remoteData, localData and
 * dirty and the static hasSelection are shared by these paths.
 */
package app.channel2;

import android.content.res.AssetManager;
import android.os.Message;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.WebFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.channel3.ChannelNavigator;
import app.channel.ChannelDao;
import client.FragmentClient;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;

public class ChannelManager {
    public static final String CHANNEL_MY = "channel_my";
    public static final String CHANNEL_ACTIVITY = "channel_activity";
    public static final String CHANNEL_MORE = "channel_more";
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    public static ChannelManager instance = new ChannelManager();
    /**
     * Keyed only by the three CHANNEL_ constants; null means the lists have not been built, and
     * getChannelMap rebuilds them on the next access.
     */
    public Map<String, ArrayList<Channel>> channelMap;
    public String channelId;
    /**
     * Guards loadRemoteData so ChannelDao is queried once, until clearChannels sets it back to
     * false.
     */
    public boolean loaded;
    /**
     * The bean last read from ChannelDao, or from the asset fallback; applyChannelMaps takes
     * shared channels from it rather than from its own argument.
     */
    public ChannelBean remoteData;
    public ChannelBean localData;
    /**
     * Set when mergeChannelData returns a merged bean, so saveChannelData posts it even when
     * myChannels text is unchanged; cleared when that post is made.
     */
    public boolean dirty;
    /**
     * While true, applyChannelMaps keeps the current channelId instead of the bean's
     * selectedChannelId, and saveChannelData skips the server post; moveChannel clears it.
     */
    public static boolean hasSelection;

    /**
     * Two hours in seconds (7200), compared against saveTime values that are epoch seconds.
     */
    public static final long CACHE_EXPIRE_SECONDS = 60 * 60 * 2;
    /**
     * Maps a channel id to a hide flag; applyChannelMaps drops ids mapped to true from the my and
     * more lists, while ids missing or mapped to false stay.
     */
    public ArrayMap<String, Boolean> hiddenChannels = new ArrayMap();

    public static ChannelManager getInstance() {
        return instance;
    }

    private boolean isRecent(long time) {
        // The absolute difference makes a future timestamp within two hours count too; a saveTime
        // 3600 s old is recent, one 7200 s old is not.
        return Math.abs(time - System.currentTimeMillis() / 1000) < CACHE_EXPIRE_SECONDS;
    }

    /**
     * Empties the hidden map for either argument, so no channel is hidden on the next
     * applyChannelMaps.
     */
    public void clearHiddenChannels(boolean selected) {
        if (selected) {
            hiddenChannels.clear();
        } else {
            hiddenChannels.clear();
        }
    }


    /**
     * 切换渠道前空白必须清理临时数据
     */
    public synchronized void clearChannels() {
        // Resetting loaded makes the next getChannelMap reread ChannelDao rather than reuse the
        // cached bean.
        loaded = false;
        remoteData = null;
        if (channelMap != null) {
            ArrayList<Channel> channelMyChannel = channelMap.get(CHANNEL_MY);
            ArrayList<Channel> channelMoreChannel = channelMap.get(CHANNEL_MORE);
            ArrayList<Channel> channelActivityChannel = channelMap.get(CHANNEL_ACTIVITY);
            // Fragments are torn down before the map is dropped, so lists rebuilt later start
            // without the old fragment clients.
            detachFragments(channelMyChannel);
            detachFragments(channelMoreChannel);
            detachFragments(channelActivityChannel);
        }
        channelMap = null;
    }


    /**
     * A null list counts as empty. For a web fragment the WebView's scroll-container listener is
     * removed first; then the fragment's callbacks run from onDetach to onDestroy, and the client
     * is released only when it held a fragment.
     */
    private void detachFragments(ArrayList<Channel> channels) {
        int size = channels != null ? channels.size() : 0;
        for (int i = 0; i < size; i++) {
            Channel channel = channels.get(i);
            FragmentClient client = channel.mFragmentClient;
            if (client != null) {
                if (client.getFragment() != null && client.getFragment() instanceof WebFragment) {
                    if (((WebFragment)client.getFragment()).getWebView() != null) {
                        ((WebFragment)client.getFragment()).getWebView().clearScrollContainersListener();
                    }
                }

                if (client.getFragment() != null) {
                    client.getFragment().onDetach();
                    client.getFragment().onPause();
                    client.getFragment().onStop();
                    client.getFragment().onDestroyView();
                    client.getFragment().onDestroy();
                    channel.mFragmentClient = null;
                }
            }
        }
    }


    public void selectChannel(String catId) {
        selectChannelAsync(catId, null, null);
    }

    /**
     * A null or empty catId clears hasSelection and skips the local reset, yet the navigation
     * request still runs. A catId that maps to "" also leaves the current lists untouched.
     */
    public void selectChannelAsync(String catId, Runnable success, Runnable failure) {
        hasSelection = !TextUtils.isEmpty(catId);
        if (hasSelection) {
            channelId = mapCategoryToChannelId(catId);
            if (!TextUtils.isEmpty(channelId)) {
                clearChannels();
                getChannelMap();
                // The message and the stored day of month are sent only when Device.getNetType()
                // is not -1.
                if (Device.getNetType() != -1) {
                    Message msg = APP.getCurrHandler().obtainMessage();
                    msg.what = 910041;
                    // Computed after getChannelMap has rebuilt the lists, so arg1 is the channel's
                    // position in the fresh my list; for "&categories=4" the id is "ch_cartoon"
                    // and arg2 is 3.
                    msg.arg1 = indexOfChannel(channelId);
                    msg.arg2 = getDefaultChannelIndex(channelId);
                    APP.sendMessage(msg);
                    SPHelper.getInstance().setInt("key_to_store_day_of_month", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                }
            }
        }
        // Issued on every call, with the raw catId passed to the request.
        ChannelNavigator.getInstance().requestChannelNav(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int eventType, Object param) {
                // Event 0 runs the failure callback; event 5 carries the config text in param; any
                // other event type does nothing.
                switch (eventType) {
                    case 0:
                        if (failure != null) failure.run();
                        break;
                    case 5:
                        ChannelBean nav = ChannelNavigator.getInstance().parseNavConfig((String)param);
                        if (nav != null) {
                            // The server's selected id replaces channelId and is kept per user
                            // under "PresenerceKey_" plus the user name, which restoreChannelIndex
                            // reads back.
                            channelId = nav.selectedChannelId;
                            SPHelper.getInstance().setString("PresenerceKey_" + Account.getInstance().getUserName(), channelId);
                        }
                        // Usually returns the cached bean, because getChannelMap in the earlier
                        // reset already set loaded.
                        remoteData = loadRemoteData();
                        // The merged bean becomes localData and then drives both the in-memory
                        // lists and storage.
                        localData = mergeChannelData(nav, remoteData);
                        applyChannelMaps(localData);
                        saveChannelData(localData);
                        if (success != null) success.run();
                        break;
                }
            }
        }, catId);
    }

    private void touchChannelId(String catId) {
        "ch_readClub".equals(catId);
    }

    /**
     * Returns true once the channel sits at position se in the my list. An empty id, an unknown id
     * or a channel already at se returns false. se must be a valid insert position for the list,
     * or add throws. On success hasSelection is cleared and the lists are persisted.
     */
    public synchronized boolean moveChannel(String id, int se) {
        // getChannelMap can still return null when neither ChannelDao nor the asset yields a bean.
        if (getChannelMap() == null || TextUtils.isEmpty(id)) {
            return false;
        }

        ArrayList<Channel> myChannel = getChannelMap().get(CHANNEL_MY);
        int size = myChannel.size();
        for (int i = 0; i < size; i++) {
            Channel ch = myChannel.get(i);
            if (id.equals(ch.id)) {
                if (i == se) {
                    return false;
                }
                // se applies to the list after removal: moving a in [a,b,c] to 2 gives [b,c] and
                // then [b,c,a].
                myChannel.remove(ch);
                myChannel.add(se, ch);
                if (hasSelection) {
                    hasSelection = false;
                }
                persistCurrentChannels();
                return true;
            }
        }
        ArrayList<Channel> moreChannel = getChannelMap().get(CHANNEL_MORE);
        {
            for (int i = 0; i < moreChannel.size(); i++) {
                Channel ch = moreChannel.get(i);
                if (id.equals(ch.id)) {
                    // A channel from the more list is inserted into my before being removed from
                    // more.
                    myChannel.add(se, ch);
                    moreChannel.remove(ch);
                    if (hasSelection) {
                        hasSelection = false;
                    }
                    persistCurrentChannels();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses the three JSON lists with type codes 0, 1 and 2 and keeps my ahead of the other lists
     * in the map. Shared channels come from remoteData, not from data. A null data empties an
     * existing map but leaves it non-null; a null map stays null.
     */
    private synchronized void applyChannelMaps(ChannelBean data) {
        if (data != null) {
            ArrayList<Channel> new_my_list = ChannelNavigator.parseChannels(data.myChannels, 0);
            ArrayList<Channel> new_more_list = ChannelNavigator.parseChannels(data.moreChannels, 1);
            ArrayList<Channel> new_a_list = ChannelNavigator.parseChannels(data.activityChannels, 2);
            ArrayList<Channel> share_a_list = new ArrayList<>();
            if (remoteData != null) {
                share_a_list = ChannelNavigator.parseChannels(remoteData.sharedChannels, 2);
            }
            ArrayList<String> ids = ChannelNavigator.parseChannelIds(data.channelIds);

            // Example: my empty and more [A,B] gives my [A] and more [B].
            if (new_my_list.size() == 0) {//我的为空时，将more的第一个移入我的
                if (new_more_list.size() > 0 && new_more_list.get(0) != null) {
                    new_my_list.add(0, new_more_list.get(0));
                    new_more_list.remove(0);
                }
            }
            // Activity channels already in the shared or my list are skipped; the rest are placed
            // in my at their position in the channelIds order.
            for (int i = 0; i < new_a_list.size(); i++) {
                Channel a_ch = new_a_list.get(i);
                if (share_a_list.contains(a_ch)||new_my_list.contains(a_ch))
                    continue;
                if (ids.contains(a_ch.id)) {
                    a_ch.sortIndex = ids.indexOf(a_ch.id);
                }
                // A sortIndex equal to the list size inserts at the end; a larger or negative one
                // appends. Example: my holds 1 item and the id is third in ids, so sortIndex 2 > 1
                // and the channel is appended.
                if (new_my_list.size() < a_ch.sortIndex || a_ch.sortIndex < 0) {//顺序不正确
                    new_my_list.add(a_ch);
                } else {
                    new_my_list.add(a_ch.sortIndex, a_ch);
                }
            }

            if (share_a_list != null) {
                // Shared channels are added to the end of more unless already present.
                for (int i = 0; i < share_a_list.size(); i++) {//共享频道补入more
                    Channel shared = share_a_list.get(i);
                    if (!new_more_list.contains(shared)) {
                        new_more_list.add(shared);
                    }
                }
            }

            //-----处理隐藏逻辑--------
            for (int i = new_my_list.size()-1; i >= 0; i--) {
                Channel ch = new_my_list.get(i);
                // Checking for null first avoids unboxing a missing Boolean.
                if (hiddenChannels.get(ch.id) != null) {
                    boolean isHide = hiddenChannels.get(ch.id);
                    if (isHide) {
                        new_my_list.remove(i);
                    }
                }
            }
            for (int i = new_more_list.size()-1; i >= 0; i--) {
                Channel ch = new_more_list.get(i);
                if (hiddenChannels.get(ch.id) != null) {
                    boolean isHide = hiddenChannels.get(ch.id);
                    if (isHide) {
                        new_more_list.remove(i);
                    }
                }
            }

            if (channelMap == null) {
                // Created once and reused; later rebuilds overwrite the three keys.
                channelMap = new ConcurrentHashMap();
            }
            channelMap.put(CHANNEL_MY, new_my_list);
            channelMap.put(CHANNEL_MORE, new_more_list);
            channelMap.put(CHANNEL_ACTIVITY, new_a_list);

            if (!hasSelection) {
                channelId = data.selectedChannelId;
            }
        } else {
            if (channelMap != null) {
                channelMap.clear();
            }
        }
    }

    /**
     * Falls back to the asset chosen by the current channelId when ChannelDao has no bean; the
     * result is also kept as remoteData.
     */
    public synchronized Map<String, ArrayList<Channel>> getChannelMap() {
        if (channelMap == null) {
            remoteData = loadRemoteData();
            if (remoteData == null) {
                remoteData = loadChannelsFromAsset(channelId);
            }
            applyChannelMaps(remoteData);
        }
        return channelMap;
    }

    /**
     * Same fallback as getChannelMap but stored in localData; as a side effect it also rebuilds
     * channelMap, and it returns the bean's channelIds text.
     */
    public synchronized String getLocalChannelId() {
        if (localData == null) {
            localData = loadRemoteData();
            if (localData == null) {
                localData = loadChannelsFromAsset(channelId);
            }
            applyChannelMaps(localData);
        }
        return localData.channelIds;
    }

    /**
     * Fixed start indices: "ch_cartoon" gives 3, "ch_earclub" gives 2, every other id gives 0.
     */
    public synchronized int getDefaultChannelIndex(String catId) {
        touchChannelId(catId);
        int index = 0;
        if ("ch_cartoon".equals(catId)) {
            index = 3;
        } else if ("ch_earclub".equals(catId)) {
            index = 2;
        }
        return index;
    }


    /**
     * Returns the id's position in the my list, or 0 when the id is empty, the lists are not built
     * or the id is absent, so "not found" looks like the first position.
     */
    public synchronized int indexOfChannel(String id) {
        touchChannelId(id);

        int index = 0;
        if (TextUtils.isEmpty(id)) return index;
        if (channelMap == null) {
            return index;
        }
        ArrayList<Channel> myChannels = channelMap.get(CHANNEL_MY);
        if (myChannels == null) {
            return index;
        }
        int size = myChannels.size();
        for (int i = 0; i < size; i++) {
            Channel channel = myChannels.get(i);
            if (id.equals(channel.id)) {
                return i;
            }
        }
        return index;
    }

    /**
     * A catId containing a comma maps to "ch_feature". Otherwise only the exact fragments
     * "&categories=1" to "&categories=5" match, and anything else maps to "". A null catId would
     * throw, so callers check it first.
     */
    private String mapCategoryToChannelId(String catId) {
        String id;
        if (catId.contains(",")) {
            id = "ch_feature";
        } else {
            switch (catId) {
                case "&categories=1":
                    id = "ch_male";
                    break;
                case "&categories=2":
                    id = "ch_female";
                    break;
                case "&categories=3":
                    id = "ch_publish";
                    break;
                case "&categories=4":
                    id = "ch_cartoon";
                    break;
                case "&categories=5":
                    id = "ch_earclub";
                    break;
                default:
                    id = "";
            }
        }
        return id;
    }

    public int getChannelIndex() {
        return indexOfChannel(channelId);
    }

    /**
     * When channelId is unset it is restored from the per-user preference. A default index of 0 is
     * returned as 1, so "ch_earclub" gives 2 and "ch_male" gives 1.
     */
    public synchronized int restoreChannelIndex() {
        if (TextUtils.isEmpty(channelId)) {
            channelId = SPHelper.getInstance().getString("PresenerceKey_" + Account.getInstance().getUserName(), "");
        }
        int index = getDefaultChannelIndex(channelId);
        if (index == 0) {
            index = 1;
        }
        return index;
    }

    /**
     * Snapshots the current lists into a new bean: my ids as channelIds, shared channels as
     * activity channels also present in more, and saveTime in epoch seconds. It posts the bean and
     * then stores it through ChannelDao.
     */
    private synchronized void persistCurrentChannels() {
        ArrayList<Channel> my = getInstance().getChannelMap().get(CHANNEL_MY);
        ArrayList<Channel> activity = getInstance().getChannelMap().get(CHANNEL_ACTIVITY);
        ArrayList<Channel> more = getInstance().getChannelMap().get(CHANNEL_MORE);
        ChannelBean data = new ChannelBean();
        ArrayList<Channel> actChannels = new ArrayList<>(activity);
        // Both lists are copies, so retainAll at the shared step leaves the map's activity list
        // intact.
        ArrayList<Channel> sharedChannels = new ArrayList<>(activity);
        data.myChannels = ChannelNavigator.channelsToJson(new ArrayList<>(my), 0);//JSONArray
        ArrayList<String> onlyId = new ArrayList<String>();
        for (int i = 0; i < my.size(); i++) {
            onlyId.add(my.get(i).id);
        }
        data.channelIds = ChannelNavigator.navListToString(onlyId);
        sharedChannels.retainAll(more);
        data.activityChannels = ChannelNavigator.channelsToJson(actChannels, 2);//JSONArray
        data.sharedChannels = ChannelNavigator.channelsToJson(sharedChannels, 2);//JSONArray
        data.moreChannels = ChannelNavigator.channelsToJson(more, 1);//JSONArray
        // syncChannelsToServer stamps requestTime right after this, so both times are equal unless
        // the second changes in between; saveChannelData and mergeChannelData compare them.
        data.saveTime = System.currentTimeMillis() / 1000;
        syncChannelsToServer(data);
        ChannelDao.getInstance().insertIfNew(data);
    }

    /**
     * Stamps requestTime in epoch seconds and posts the bean; the listener ignores every response.
     */
    private void syncChannelsToServer(ChannelBean data) {
        data.requestTime = System.currentTimeMillis() / 1000;
        ChannelNavigator.getInstance().postChannelList(data, new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest request, int eventType, Object param) {
            }
        });
    }

    /**
     * The asset follows the channel id, with "channel.txt" for an empty or unmatched id. Lines are
     * joined without separators and trimmed. On an IOException the buffer is emptied before
     * parsing.
     */
    private ChannelBean loadChannelsFromAsset(String catId) {
        String assetName = "channel.txt";
        if (!TextUtils.isEmpty(catId)) {
            switch (catId) {
                case "ch_earclub":
                    assetName = "channel_voice.txt";
                    break;
                case "ch_cartoon":
                    assetName = "channel_cartoon.txt";
                    break;
                case "ch_male":
                    assetName = "channel_male.txt";
                    break;
                case "ch_female":
                    assetName = "channel_female.txt";
                    break;
                case "ch_publish":
                    assetName = "channel_publish.txt";
                    break;
            }
        }
        StringBuilder sb = new StringBuilder();
        AssetManager manager = APP.getAppContext().getAssets();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(manager.open(assetName)))) {
            String con = "";
            while ((con = br.readLine()) != null) {
                sb.append(con);
            }
        } catch (IOException e) {
            LOG.e(e);
            sb.delete(0, sb.length());
        }
        return ChannelNavigator.getInstance().parseNavConfig(sb.toString().trim());
    }

    /**
     * After the first call it returns the cached remoteData, even when ChannelDao returned null,
     * until clearChannels resets loaded.
     */
    private ChannelBean loadRemoteData() {
        if (!loaded) {
            loaded = true;
            remoteData = ChannelDao.getInstance().queryCurrent();
        }
        return remoteData;
    }

    /**
     * In selectChannelAsync, local is the bean parsed from the navigation response and server is
     * remoteData. A null local falls back to the asset. A null server returns local unchanged.
     * Otherwise local takes server's shared list and is returned as is when its saveTime is older
     * than two hours, or when it was never posted and nothing is stored.
     */
    private ChannelBean mergeChannelData(final ChannelBean local, final ChannelBean server) {
        if (local == null) {
            return loadChannelsFromAsset(channelId);
        }
        if (server == null) {
            return local;
        }
        local.sharedChannels = server.sharedChannels;
        if (!isRecent(local.saveTime)) {
            return local;
        }

        if (local.requestTime == local.saveTime && remoteData == null) {
            return local;
        }

        // A merged bean is built only when the stored bean is newer by requestTime, or when its
        // shared list holds any entry beyond "[]".
        if (remoteData != null && (local.requestTime < server.requestTime
                || (!TextUtils.isEmpty(remoteData.sharedChannels) && !remoteData.sharedChannels.equals("[]")))) {
            // Shared channels are cut to those in local's activity list, and server's activity
            // list is replaced by local's.
            ArrayList<Channel> sd = ChannelNavigator.parseChannels(server.sharedChannels, 2);
            ArrayList<Channel> act = ChannelNavigator.parseChannels(local.activityChannels, 2);
            sd.retainAll(act);
            server.activityChannels = ChannelNavigator.channelsToJson(act, 2);
            server.sharedChannels = ChannelNavigator.channelsToJson(sd, 2);

            ArrayList<Channel> serverChannels = new ArrayList<>();
            ArrayList<Channel> localChannels = new ArrayList<>();
            ArrayList<Channel> newServerMyChannels = ChannelNavigator.parseChannels(server.myChannels, 0);
            ArrayList<Channel> newServerMoreChannels = ChannelNavigator.parseChannels(server.moreChannels, 1);
            ArrayList<Channel> localMyChannels = ChannelNavigator.parseChannels(local.myChannels, 0);
            ArrayList<Channel> localMoreChannels = ChannelNavigator.parseChannels(local.moreChannels, 1);
            serverChannels.addAll(newServerMyChannels);
            serverChannels.addAll(newServerMoreChannels);
            localChannels.addAll(localMyChannels);
            localChannels.addAll(localMoreChannels);
            // Server channels absent locally are dropped, and local-only channels join server's
            // retained more channels. Example: server my [A,B] more [C], local my [A] more [C,D]
            // gives my [A] and more [D,C].
            newServerMyChannels.retainAll(localChannels);
            newServerMoreChannels.retainAll(localChannels);
            localChannels.removeAll(serverChannels);
            localChannels.addAll(newServerMoreChannels);
            // Shared channels not already in the new more list are added after the others.
            sd.removeAll(localChannels);
            localChannels.addAll(sd);

            // Non-shared activity channels listed in local's channelIds are placed in my by that
            // order, using the same out-of-range rule as applyChannelMaps.
            ArrayList<String> ids = ChannelNavigator.parseChannelIds(local.channelIds);
            for (int i = 0; i < act.size(); i++) {
                Channel a_ch = act.get(i);
                if (ids.contains(a_ch.id) && !sd.contains(a_ch)) {
                    a_ch.sortIndex = ids.indexOf(a_ch.id);
                    if (newServerMyChannels.size() < a_ch.sortIndex || a_ch.sortIndex < 0) {//顺序不正确
                        newServerMyChannels.add(a_ch);
                    } else {
                        newServerMyChannels.add(a_ch.sortIndex, a_ch);
                    }
                }
            }
            //同id频道沿用本地的isNative和url
            for (int i = 0; i < newServerMyChannels.size(); i++) {
                Channel channel = newServerMyChannels.get(i);
                if (channel != null) {
                    for (int j = 0; j < localMyChannels.size(); j++) {
                        if (!TextUtils.isEmpty(localMyChannels.get(j).id) && localMyChannels.get(j).id.equals(channel.id)) {
                            channel.isNative = localMyChannels.get(j).isNative;
                            channel.url = localMyChannels.get(j).url;
                        }
                    }
                }
            }
            server.myChannels = ChannelNavigator.channelsToJson(newServerMyChannels, 0);
            server.moreChannels = ChannelNavigator.channelsToJson(localChannels, 1);
            // Id order and selection come from local; dirty makes saveChannelData post the merged
            // bean.
            server.channelIds = local.channelIds;
            server.selectedChannelId = local.selectedChannelId;
            dirty = true;
            return server;
        }
        return local;
    }

    /**
     * Always stores a non-null bean through insertIfNew. It also posts the bean when nothing is
     * stored, when myChannels differs from the stored copy or when dirty is set, but only with no
     * selection active.
     */
    public void saveChannelData(ChannelBean data) {
        if (data == null) {
            ChannelDao.getInstance().deleteItem(data);
        } else {
            if (remoteData == null || (!data.myChannels.equals(remoteData.myChannels)) || dirty) {
                // A bean whose requestTime equals its saveTime, as persistCurrentChannels usually
                // writes it, is not posted again.
                if (!hasSelection && data.requestTime != data.saveTime) {
                    dirty = false;
                    syncChannelsToServer(data);
                }
            }
            {
                ChannelDao.getInstance().insertIfNew(data);
            }
        }
    }
}
