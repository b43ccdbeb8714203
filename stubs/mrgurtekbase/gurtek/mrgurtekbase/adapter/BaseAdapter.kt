/*
 * Stand-in for the mrgurtekbase library's list adapter (not served by any registry): a RecyclerView
 * adapter that inflates one row layout; subclasses bind the rows.
 */
package gurtek.mrgurtekbase.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T>(private val layoutId: Int) : RecyclerView.Adapter<BaseAdapter.IViewHolder>() {

    var list = ArrayList<T>()

    class IViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IViewHolder =
        IViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))

    override fun getItemCount(): Int = list.size
}
