/*
 * Binds the channel manager fragment to the base presenter, which handles the page lifecycle.
 */
package presenter;

import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/**
 * 频道管理页的 presenter：页面自己读写频道数据，这里只接页面生命周期
 */
public class RequestListener extends FragmentPresenter<ChannelManagerFragment> {

    public RequestListener(ChannelManagerFragment fragment) {
        super(fragment);
    }
}
