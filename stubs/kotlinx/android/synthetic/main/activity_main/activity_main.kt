// Stand-in for the Kotlin Android Extensions synthetic view properties of layout activity_main (the
// plugin does not run under kotlin-maven-plugin): each property looks its view up by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.seltalia.fairyland.R

val Activity.tab_iv_main: ImageView
    get() = findViewById(R.id.tab_iv_main)

val Activity.tab_tv_main: TextView
    get() = findViewById(R.id.tab_tv_main)

val Activity.tab_iv_channel: ImageView
    get() = findViewById(R.id.tab_iv_channel)

val Activity.tab_tv_channel: TextView
    get() = findViewById(R.id.tab_tv_channel)

val Activity.tab_iv_friends: ImageView
    get() = findViewById(R.id.tab_iv_friends)

val Activity.tab_tv_friends: TextView
    get() = findViewById(R.id.tab_tv_friends)

val Activity.tab_iv_my: ImageView
    get() = findViewById(R.id.tab_iv_my)

val Activity.tab_tv_my: TextView
    get() = findViewById(R.id.tab_tv_my)

val Activity.tab_rl_main: View
    get() = findViewById(R.id.tab_rl_main)

val Activity.tab_rl_pan: View
    get() = findViewById(R.id.tab_rl_pan)

val Activity.tab_rl_channel: View
    get() = findViewById(R.id.tab_rl_channel)

val Activity.tab_rl_friends: View
    get() = findViewById(R.id.tab_rl_friends)

val Activity.tab_rl_my: View
    get() = findViewById(R.id.tab_rl_my)
