/*
 * Feeds a fixed list of search results to a drop-down. Each row shows a result's type and title,
 * and the filter hands back the whole list unchanged. The list is given at construction and never
 * altered here, so a new search needs a new adapter instance.
 */
package com.zenrivo.easysquare.usecases.servicelevelsearch

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable

import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.databinding.ItemSlsSearchResultBinding

import timber.log.Timber

class SearchResultAdapter(val context: Context,
                          val data: List<SearchResult>)
    : BaseAdapter(), Filterable
{
    // Holds the binding of the row bound most recently; every getView call overwrites it.
    private var binding: ItemSlsSearchResultBinding? = null

    override fun getCount(): Int = data.size

    override fun getItem(position: Int): Any = data[position]

    // Row ids are simply the positions, since the list never changes order.
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // a recycled row is bound again too
        run {
            try {
                // A fresh row is inflated by casting the context to Activity for its layout
                // inflater, so the adapter must be built with an Activity context.
                val view = convertView ?: (context as Activity)
                    .layoutInflater
                    .inflate(R.layout.item_sls_search_result, parent, false)

                // set data in views
                val bindView = ItemSlsSearchResultBinding.bind(view)
                binding = bindView
                bindView.txtSearchType.text = data[position].cType
                // ServiceLevelSearch builds titles with a leading " - ", so each title reads as a
                // continuation of the type.
                bindView.txtSearchTitle.text = data[position].cTitle

                return view
            } catch (e: Exception) {
                Timber.e("Got no view for search result item on position %s", position)
            }
        }
        return convertView!!
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            // override publish results
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
                // Only a redraw is needed, because filtering never changes the data list.
                notifyDataSetChanged()
            }

            // override search method to return already created list
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                // The typed text is ignored: the rows already come from a server search, so any
                // query returns the full list.
                val filterResults = FilterResults()
                filterResults.values = this@SearchResultAdapter.data
                return filterResults
            }
        }
    }
}
