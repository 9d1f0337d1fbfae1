// Stands for the view accessors the removed Kotlin Android Extensions plugin generated for layout activity_video_call_exit.
package kotlinx.android.synthetic.main.activity_video_call_exit

import android.app.Activity
import android.widget.Button
import net.brivonor.dial.R

val Activity.btnOk: Button get() = findViewById(R.id.btnOk)
val Activity.btnRedial: Button get() = findViewById(R.id.btnRedial)
