// Stands for the view accessors the removed Kotlin Android Extensions plugin generated for layout activity_splash.
package kotlinx.android.synthetic.main.activity_splash

import android.app.Activity
import android.widget.TextView
import net.brivonor.dial.R

val Activity.tvUpdateSplash: TextView get() = findViewById(R.id.tvUpdateSplash)
val Activity.tvVersionSplash: TextView get() = findViewById(R.id.tvVersionSplash)
