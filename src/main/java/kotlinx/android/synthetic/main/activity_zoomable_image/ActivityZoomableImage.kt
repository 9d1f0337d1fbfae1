// Stands for the view accessors the removed Kotlin Android Extensions plugin generated for layout activity_zoomable_image.
package kotlinx.android.synthetic.main.activity_zoomable_image

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import net.brivonor.dial.R

val Activity.btnCloseImage: Button get() = findViewById(R.id.btnCloseImage)
val Activity.llOuter: LinearLayout get() = findViewById(R.id.llOuter)
