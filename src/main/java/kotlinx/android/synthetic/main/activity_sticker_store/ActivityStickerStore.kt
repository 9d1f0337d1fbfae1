// Stands for the view accessors the removed Kotlin Android Extensions plugin generated for layout activity_sticker_store.
package kotlinx.android.synthetic.main.activity_sticker_store

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.brivonor.dial.R

val Activity.pbStickerStore: ProgressBar get() = findViewById(R.id.pbStickerStore)
val Activity.rvStickerStore: RecyclerView get() = findViewById(R.id.rvStickerStore)
val Activity.tvNoStickerStore: TextView get() = findViewById(R.id.tvNoStickerStore)
