/*
 * Base RecyclerView adapter backed by the caller's ArrayList, allItems, which each mutator edits
 * in place and then reports with the matching notify call. Subclasses supply the view holders and
 * the binding.
 */
package net.brivonor.dial.adapter

import androidx.recyclerview.widget.RecyclerView

abstract class RecyclerViewAdapterThd<MODEL>(
    val allItems: ArrayList<MODEL>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val TAG: String = RecyclerViewAdapterThd::class.java.getSimpleName()

    override fun getItemCount(): Int {
        return allItems.size
    }

    fun add(item: MODEL) {
        allItems.add(item)
        notifyItemInserted(itemCount-1)
    }

    fun add(position: Int, item: MODEL) {
        allItems.add(position, item)
        notifyItemInserted(position)
    }

    fun add(item: MODEL, position: Int) {
        add(position, item)
    }

    /**
     * Items count as duplicates when their toString() values are equal, checked against allItems
     * as it grows; with allItems ["a"] and newList ["b","a","b"], only the first "b" is appended,
     * at index 1.
     */
    open fun addUniquely(newList: ArrayList<MODEL>) {
        for (model in newList) {
            var isWithinBound = false
            for (aModel in allItems) {
                if (model.toString() == aModel.toString()) {
                    isWithinBound = true
                    break
                }
            }
            if (!isWithinBound) {
                allItems.add(model)
                notifyItemInserted(allItems.size - 1)
            }
        }
    }

    fun addAll(newList: ArrayList<MODEL>) {
        val from = itemCount
        allItems.addAll(newList)
        val addedItemsCount = newList.size

        // Both branches start the range at the count before the append, which is 0 when the list
        // was empty.
        if (from > 0) {
            notifyItemRangeInserted(from, addedItemsCount)
        } else {
            notifyItemRangeInserted(0, addedItemsCount)
        }
    }

    fun clearAndAddAll(newList: ArrayList<MODEL>) {
        allItems.clear()
        allItems.addAll(newList)
        notifyDataSetChanged()
    }

    fun remove(position: Int) {
        // Positions at or past itemCount are ignored.
        if (position >= itemCount) {
            return
        }

        allItems.removeAt(position)
        notifyItemRemoved(position)
    }

    fun remove(item: MODEL) {
        // Removes only the first element equal to item; an absent item is ignored.
        val position = allItems.indexOf(item)
        if (position < 0) {
            return
        }
        allItems.removeAt(position)
        notifyItemRemoved(position)
    }

    fun replace(newList: ArrayList<MODEL>) {
        allItems.clear()
        allItems.addAll(newList)
        notifyDataSetChanged()
    }

    fun hasItem(item: MODEL): Boolean {
        return allItems.indexOf(item) > -1
    }

    fun getItem(position: Int): MODEL {
        var position: Int = position
        // Negative positions are clamped, so getItem(-1) returns the first item.
        if (position < 0) position = 0
        return allItems[position]
    }

    fun clear() {
        // The count is taken before clearing so that the removed range covers every old row.
        val itemCount = itemCount
        allItems.clear()
        notifyItemRangeRemoved(0, itemCount)
    }
}
