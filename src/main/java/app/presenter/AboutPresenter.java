/*
 * Binds an AboutFragment to the shared FragmentPresenter lifecycle; onCreate only delegates to the
 * base class.
 */
package app.presenter;

import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.AboutFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

public class AboutPresenter extends FragmentPresenter<AboutFragment> {

    public AboutPresenter(AboutFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }
}
