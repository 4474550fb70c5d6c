/*
 * Provides a search field that sends the typed text to the account search API on the keyboard's
 * search action and lists the hits in a drop-down; picking a hit opens its link. Control flows
 * from the editor-action listener to searchForResults, whose callback fills results and targets
 * and then calls setResultList. The flags operationRunning and operationCanceled tie these steps
 * together: a second search is ignored while one runs, and losing focus mid-search suppresses the
 * drop-down once the answer arrives. results and targets share indices, so a row's position
 * selects its link.
 */
package com.zenrivo.easysquare.usecases.servicelevelsearch

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.getDrawableOrThrow

import com.zenrivo.easysquare.ESQCallback
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.data.SearchListResponse
import com.zenrivo.easysquare.databinding.ViewServiceLevelSearchBinding
import com.zenrivo.easysquare.user.ESQAccountManager
import com.zenrivo.easysquare.util.ESQLinkUtil
import com.zenrivo.easysquare.util.Utils

class ServiceLevelSearch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private var binding: ViewServiceLevelSearchBinding
    private var results: MutableList<SearchResult> = mutableListOf()
    private var targets: MutableList<String> = mutableListOf()
    private var lastInput = ""
    /**
     * True from the search action until setResultList runs; it blocks further searches in between.
     */
    private var operationRunning: Boolean = false
    /**
     * Set when focus is lost during a running search; setResultList reads and clears it.
     */
    private var operationCanceled: Boolean = false

    init {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        binding = ViewServiceLevelSearchBinding.bind(inflater.inflate(
            R.layout.view_service_level_search,
            this,
            true)
        )
        operationRunning = false
        operationCanceled = false
        // The whole view stays hidden when the hasServiceLevelSearch resource is false.
        if (!context.resources.getBoolean(R.bool.hasServiceLevelSearch)) {
            binding.serviceLevelSearchLayout.visibility = View.GONE
        }
        val search = this
        // Set actions to execute on search-key-event
        binding.resultDropDown.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !operationRunning) {
                lastInput = binding.resultDropDown.text.toString()
                //hide keyboard
                Utils.closeKeyboard(context as Activity)
                // Any focus change this triggers happens while operationRunning is still false, so
                // the focus listener below does not cancel the search that is just starting.
                clearFocus()
                //start search progress
                operationRunning = true
                // The start icon doubles as a progress indicator until setResultList restores the
                // search icon.
                binding.tilServiceLevelSearch.startIconDrawable = search.getProgressBarDrawable(context)
                //search for results
                search.searchForResults()
                return@setOnEditorActionListener true
            }
            false
        }
        // Save currently input string
        binding.resultDropDown.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Not needed
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Not needed
            }

            override fun afterTextChanged(s: Editable?) {
                // Save current user input
                lastInput = s.toString()
            }
        })
        // Set actions to execute on click event
        binding.resultDropDown.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                jumpToItem(position)
                // Clearing the text fires afterTextChanged, so lastInput becomes empty as well.
                binding.resultDropDown.text.clear()
            }
        // Set actions to execute on focus-switch event
        binding.tilServiceLevelSearch.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (operationRunning && !hasFocus) {
                operationCanceled = true
                // Only the icon is restored here; the request keeps running, and setResultList
                // drops its answer.
                binding.tilServiceLevelSearch.startIconDrawable = search.getSearchIcon()
            }
        }
    }

    fun hideView(hidden: Boolean) {
        // Both the caller and the resource must allow the view, so hideView(false) still hides it
        // when hasServiceLevelSearch is false.
        val showView = !hidden && context.resources.getBoolean(R.bool.hasServiceLevelSearch)
        binding.serviceLevelSearchLayout.visibility = if (showView) VISIBLE else GONE
    }

    private fun searchForResults() {
        // Both lists are reset together so their indices stay aligned.
        results = mutableListOf()
        targets.clear()
        val callback: ESQCallback<SearchListResponse> = object: ESQCallback<SearchListResponse>() {
            override fun onResponse(response: SearchListResponse?) {
                if (response != null) {
                    // For two hits, results and targets each get two entries, and tapping row 1
                    // opens targets[1].
                    for (hit in response.hits.hits) {
                        results.add(
                            SearchResult(hit.source.cType, " - ${hit.source.cTitle}")
                        )
                        targets.add(hit.source.mLink)
                    }
                }
                // This placeholder row gets no matching target, so targets stays empty.
                if (results.size == 0) {
                    results.add(SearchResult(
                        context.resources.getString(R.string.search_no_result_text),
                        "")
                    )
                }
                setResultList()
            }

            override fun onFailure(errorMessage: String?) {
                // The timeout row is added only when a message is present; with no message, the
                // drop-down receives an empty list.
                if (errorMessage != null) {
                    results.add(SearchResult(
                        context.resources.getString(R.string.search_timeout_text),
                        "")
                    )
                }
                setResultList()
            }
        }
        // Search string against API
        val currentAccount = ESQAccountManager.getInstance().currentAccount
        // The request is sent only when an account is current.
        if (currentAccount != null) {
            ESQAccountManager.getInstance().requestSearch(currentAccount, lastInput, callback)
        }
    }

    private fun getProgressBarDrawable(context: Context): Drawable {
        // Obtain AttributeSet of the progressBarStyle of the current theme
        val typedValue = TypedValue()
        // With resolveRefs false, typedValue.data holds the style resource id, which is then read
        // for its indeterminateDrawable; getDrawableOrThrow throws if that style defines none.
        context.theme.resolveAttribute(
            android.R.attr.progressBarStyleSmall,
            typedValue,
            false
        )
        // Get indeterminateDrawable from TypedArray
        val progressBarSmall = context.obtainStyledAttributes(
            typedValue.data,
            intArrayOf(android.R.attr.indeterminateDrawable)
        )
        // Create indeterminate progress drawable
        val indeterminate = progressBarSmall.getDrawableOrThrow(0)
        // The TypedArray is recycled as soon as the drawable has been taken from it.
        progressBarSmall.recycle()
        // Start animation
        if (indeterminate is Animatable) {
            // Outside a ProgressBar nothing starts the animation, so it is started here, or the
            // icon would stay still.
            indeterminate.start()
        }
        return indeterminate
    }

    private fun getSearchIcon(): Drawable? {
        val searchIcon = ContextCompat.getDrawable(context, R.drawable.ic_search_white)
        searchIcon?.setTint(context.getColor(R.color.color_primary))
        return searchIcon
    }

    private fun jumpToItem(position: Int) {
        // Returns early when targets is empty, which is the case when only a placeholder row is
        // shown.
        if (targets.size == 0) return
        val navIntent = ESQLinkUtil.getNavigationIntent(targets[position], null)
        // A link for which no navigation intent is returned is ignored.
        if (navIntent != null) {
            context.startActivity(navIntent)
        }
    }

    /**
     * Runs from both callback paths. It always restores the search icon and clears both flags, but
     * replaces the adapter and opens the drop-down only when the search was not canceled.
     */
    fun setResultList() {
        binding.tilServiceLevelSearch.startIconDrawable =  getSearchIcon()
        if (!operationCanceled) {
            binding.resultDropDown.setAdapter(SearchResultAdapter(context, results))
            binding.resultDropDown.showDropDown()
        }
        operationRunning = false
        operationCanceled = false
    }
}
