// Stands for the view accessors the removed Kotlin Android Extensions plugin generated for layout simple_list.
package kotlinx.android.synthetic.main.simple_list

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import net.brivonor.dial.R

val Fragment.rvSimple: RecyclerView get() = view!!.findViewById(R.id.rvSimple)
