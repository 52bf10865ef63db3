// Stand-in for the Kotlin Android Extensions synthetic view properties of layout activity_login (the
// plugin does not run under kotlin-maven-plugin): each property looks its view up by id.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.seltalia.fairyland.R

val Activity.tvLoginWx: TextView
    get() = findViewById(R.id.tvLoginWx)

val Activity.tvLoginNext: TextView
    get() = findViewById(R.id.tvLoginNext)

val Activity.tvLoginSendcode: TextView
    get() = findViewById(R.id.tvLoginSendcode)

val Activity.etLoginMobile: EditText
    get() = findViewById(R.id.etLoginMobile)

val Activity.etLoginCode: EditText
    get() = findViewById(R.id.etLoginCode)
