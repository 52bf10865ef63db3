// Stand-in for the Kotlin Android Extensions synthetic view properties of layout fragment_main_pan (the
// plugin does not run under kotlin-maven-plugin): each property looks its view up by id.
package kotlinx.android.synthetic.main.fragment_main_pan

import androidx.fragment.app.Fragment
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.seltalia.fairyland.R

val Fragment.blTurntableWebview: BridgeWebView
    get() = requireView().findViewById(R.id.blTurntableWebview)
