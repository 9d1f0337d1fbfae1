/*
 * Supplies rows for a pop-up option list, each a single TextView showing the option's name with
 * its icon drawn to the left.
 */
package net.brivonor.dial.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.jalrilin.ducommcore.model.message.MsgPopUpOption

import net.brivonor.dial.R

class PopUpListAdapter(private val tContext: Context, options: List<MsgPopUpOption?>) :
    ArrayAdapter<MsgPopUpOption?>(tContext, R.layout.pop_up_item, options) {
    override fun getView(position: Int, pView: View?, parent: ViewGroup): View {
        var view = pView
        val option = getItem(position)
        val tvTitle: TextView

        // The row's TextView is kept in the tag to avoid calling findViewById() on reused rows.
        if (view == null) {
            val inflater = LayoutInflater.from(tContext)
            view = inflater.inflate(R.layout.pop_up_item, parent, false)
            tvTitle = view!!.findViewById<TextView>(R.id.tvPopUpItem)

            view.tag = tvTitle

        } else {
            tvTitle = view.tag as TextView
        }

        // Items must be non-null; a null name shows as the text "null" through string
        // concatenation.
        tvTitle.text = "" + option!!.name

        // The icon goes in the left slot; 0 leaves the other three sides empty.
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(option.imgResId, 0, 0, 0)

        return view
    }

}
