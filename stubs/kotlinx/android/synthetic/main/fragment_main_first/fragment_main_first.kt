// Stand-in for the Kotlin Android Extensions synthetic view properties of layout fragment_main_first (the
// plugin does not run under kotlin-maven-plugin): each property looks its view up by id.
package kotlinx.android.synthetic.main.fragment_main_first

import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.seltalia.fairyland.ui.widgets.NoScrollViewPager
import com.seltalia.fairyland.R

val Fragment.srl_main: SmartRefreshLayout
    get() = requireView().findViewById(R.id.srl_main)

val Fragment.view_pager_main: NoScrollViewPager
    get() = requireView().findViewById(R.id.view_pager_main)

val Fragment.tab_main_title: TabLayout
    get() = requireView().findViewById(R.id.tab_main_title)
