/*
 * Holds a RecyclerView adapter's items in one mutable list and tells the adapter of each
 * insertion, so subclasses only create and bind their view holders.
 */
package com.zenrivo.easysquare.usecases.box

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a mutable list of items.
 */
abstract class BaseAdapter<VH : RecyclerView.ViewHolder, T> : RecyclerView.Adapter<VH>() {

    val items: MutableList<T> = mutableListOf()

    override fun getItemCount(): Int = items.size

    fun inflate(parent: ViewGroup, @LayoutRes layout: Int): View {
        return LayoutInflater.from(parent.context).inflate(layout, parent, false)
    }

    fun addToTop(uri: T) {
        items.add(0, uri)
        notifyItemInserted(0)
    }

    fun addAllToBottom(items: List<T>) {
        // The old size is the first new position: with 3 items, adding 2 notifies positions 3 and
        // 4.
        val start = this.items.size
        this.items.addAll(items)
        notifyItemRangeInserted(start, items.size)
    }
}
