/*
 * Shows each string from the base adapter's list as the MAC text of one mac_item row.
 */
package com.fenlara.app.adapters

import android.widget.TextView
import com.fenlara.app.R
import gurtek.mrgurtekbase.adapter.BaseAdapter

class MacAdapter: BaseAdapter<String>(R.layout.mac_item) {
    override fun onBindViewHolder(holder: IViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.mac).text = list[position]
    }
}
