/*
 * Reusable RecyclerView adapter for a single row layout. Each bind passes the row view, item,
 * position and last index to bindFunc, so callers can treat the final row differently. Assigning
 * items redraws the whole list. Row ids come from idFunc when one is given.
 */
package cz.dalmenex.zmenteto.ui

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cz.dalmenex.zmenteto.common.inflate
import kotlin.properties.Delegates

class GenericRecyclerViewAdapter<T>(
    private val layoutResId: Int,
    private val idFunc: ((item: T)->Long)? = null,
    private val bindFunc: (itemView: View, item: T, position: Int, lastIndex: Int)->Unit

) : RecyclerView.Adapter<GenericRecyclerViewAdapter<T>.ViewHolder>() {

    var items: List<T> by Delegates.observable(emptyList()) { _, _, _ ->
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(layoutResId))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItem(position)
    }

    override fun getItemCount() = items.size

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bindItem(position: Int) {
            // With 3 items, the last row is bound with position 2 and lastIndex 2.
            bindFunc(this.itemView, items[position], position, items.lastIndex)
        }
    }

    /**
     * Without idFunc, the superclass returns RecyclerView.NO_ID. The ids only take effect if
     * setHasStableIds(true) is called on the adapter.
     */
    override fun getItemId(position: Int): Long {
        idFunc?.let {
            return it(items[position])
        } ?: return super.getItemId(position)
    }
}
