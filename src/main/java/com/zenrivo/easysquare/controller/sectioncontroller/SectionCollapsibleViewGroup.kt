/*
 * Shows one form section as a card whose header holds a title, subtitle, collapse toggle and
 * add/remove icons, and whose body lists the section's sub-fields in a 12-column grid
 * RecyclerView. The presenter drives the view through the SectionCollapsibleView methods, such as
 * expand, collapse, icon setup and required/editable state, while header clicks and icon clicks go
 * back to the presenter. setModelData must run before createPresenter and initView, and
 * initViewFactory before initView, because these read the lateinit modelData and viewFactory.
 * initView builds the visible-field, span and separator lists, and the adapter and grid lookup
 * read those same list objects.
 */
package com.zenrivo.easysquare.controller.sectioncontroller

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenrivo.easysquare.EasysquareApplication
import com.zenrivo.easysquare.R
import com.zenrivo.easysquare.controller.EsqFieldViewGroup
import com.zenrivo.easysquare.controller.ExpandableLayout
import com.zenrivo.easysquare.controller.common.CustomizableDivider
import com.zenrivo.easysquare.controller.common.FormElementControllerFactory
import com.zenrivo.easysquare.data.BaseElement
import com.zenrivo.easysquare.data.forms.CheckBoxField
import com.zenrivo.easysquare.data.forms.Field
import com.zenrivo.easysquare.data.forms.Section
import com.zenrivo.easysquare.data.forms.SignatureField
import com.zenrivo.easysquare.util.extension.visible
import com.zenrivo.easysquare.util.widget.IconTextView

class SectionCollapsibleViewGroup : EsqFieldViewGroup<SectionCollapsibleView, SectionCollapsiblePresenter>,
    SectionCollapsibleView {

    private lateinit var titleTv: TextView
    private lateinit var toggleView: IconTextView
    private lateinit var clickableView: LinearLayout
    private lateinit var subTitleTv: TextView
    private lateinit var inflatedView: RecyclerView
    private lateinit var collapsibleView: ExpandableLayout
    private lateinit var modelData: Section
    private lateinit var adapter: SectionRecyclerViewAdapter
    private lateinit var viewFactory: FormElementControllerFactory
    private lateinit var addView: IconTextView
    private lateinit var removeView: IconTextView
    private lateinit var cardView: CardView
    private lateinit var headerDevider: View
    /**
     * Column span for each entry of fieldList, at the same index; 0 means the field has no span,
     * and the lookup then gives it the full 12 columns.
     */
    private val spanList: MutableList<Int> = mutableListOf<Int>()
    /**
     * UUIDs of fields that get a top divider; CustomizableDivider receives this list with mode 0,
     * and leftSeparatorList with mode 1.
     */
    private val topSeparatorList = ArrayList<String>()
    private val leftSeparatorList = ArrayList<String>()
    private val fieldList = ArrayList<Field>()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Built once and reused; modelData must already be set, or reading the lateinit property
     * throws UninitializedPropertyAccessException.
     */
    override fun createPresenter(): SectionCollapsiblePresenter {
        if (presenter == null) {
            presenter = SectionCollapsiblePresenter(modelData, sessionId)
        }
        return presenter
    }

    override fun setModelData(modelData: BaseElement) {
        // Any element that is not a Section fails here with ClassCastException.
        this.modelData = modelData as Section
    }

    override fun collapse() {
        collapsibleView.collapse(true)
    }

    override fun expand() {
        collapsibleView.expand(true)
    }

    override fun initViewFactory() {
        viewFactory = FormElementControllerFactory(context)
    }

    /**
     * An empty subtitle changes nothing, so a subtitle shown earlier stays visible.
     */
    override fun updateSubtitleView(subTitle: String) {
        if (subTitle.isNotEmpty()) {
            subTitleTv.visible()
            subTitleTv.text = subTitle
        }
    }

    /**
     * Sets the "less" icon directly and passes false to expand, unlike expand(), which passes
     * true.
     */
    override fun showCollapsibleLayout() {
        toggleView.setIcon(resources.getString(R.string.services_iconless))
        collapsibleView.expand(false)
    }

    /**
     * Only the positive button removes the section; the negative button just closes the dialog.
     * Outside touches are disabled after show, but setCancelable is not called, so the back key
     * can still dismiss it.
     */
    override fun showDeleteConfirmationDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(resources.getString(R.string.section_deletetitle))
        builder.setMessage(resources.getString(R.string.section_deletetext))
        builder.setPositiveButton(
            resources.getString(R.string.choice_menutitledelete),
            DialogInterface.OnClickListener { dialog, which ->
                presenter.removeSection()
            }
        )

        builder.setNegativeButton(resources.getString(R.string.signature_cancel)) { dialog, which ->
            // Do nothing
        }
        val dialog = builder.create()
        dialog.show()
        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * When not copyable, the icon keeps its layout visibility and gets no listener; clicks on a
     * disabled view are ignored, and focus is cleared before the presenter is told.
     */
    override fun initAddIcon(isCopyable: Boolean) {
        if (isCopyable) {
            addView.visible()
            addView.setOnClickListener {
                if (this.isEnabled) {
                    removeFocusFromAllViews()
                    presenter.addCopyableSectionButtonPressed()
                }
            }
        }
    }

    override fun initRemoveIcon(isCopy: Boolean) {
        if (isCopy) {
            removeView.visible()
            removeView.setOnClickListener {
                if (this.isEnabled) {
                    removeFocusFromAllViews()
                    presenter.removeCopyableSectionButtonPressed()
                }
            }
        }
    }

    override fun updateEditableState(isEditable: Boolean) {
        super.updateEditableState(isEditable)
        if (!isEditable) {
            addView.setTextColor(ContextCompat.getColor(context, R.color.colorFormElementLockedFont))
        }
    }

    /**
     * Required sections get a dark red title and accent, others a black title and the primary
     * color. The add and remove icons are recolored only when modelData is editable, so a locked
     * section keeps the locked color set in updateEditableState.
     */
    override fun updateRequiredState(isRequired: Boolean) {
        super.updateRequiredState(isRequired)
        titleTv.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        val activeColor: Int
        if (isRequired) {
            titleTv.setTextColor(ContextCompat.getColor(context, R.color.colorRedDarkBackground))
            activeColor = ContextCompat.getColor(context, R.color.colorRedDarkBackground)
        } else {
            titleTv.setTextColor(ContextCompat.getColor(context, R.color.black))
            activeColor = ContextCompat.getColor(context, R.color.colorPrimary)
        }

        if (modelData.isEditable) {
            addView.setTextColor(activeColor)
            removeView.setTextColor(activeColor)
        }
        toggleView.setTextColor(activeColor)
    }

    override fun hideBorder() {
        cardView.cardElevation = 0f
        // Assumes holder_ll sits in a FrameLayout; any other parent makes this cast throw.
        val params = clickableView.layoutParams as FrameLayout.LayoutParams
        params.marginStart = 0
        params.marginEnd = 0
        clickableView.layoutParams = params

        headerDevider.visibility = View.GONE
    }

    override fun hideToggleIcon() {
        toggleView.visibility = View.GONE
    }


    override fun initView() {
        super.initView()

        titleTv = findViewById(R.id.title_text)
        toggleView = findViewById(R.id.icon_toggle)
        clickableView = findViewById(R.id.holder_ll)
        subTitleTv = findViewById(R.id.subtitle_text)
        inflatedView = findViewById(R.id.inflated_rv)
        addView = findViewById(R.id.copyable_icon_add)
        removeView = findViewById(R.id.copyable_icon_remove)
        collapsibleView = findViewById(R.id.collapsible_layout)
        cardView = findViewById(R.id.collapsible_cv)
        headerDevider = findViewById(R.id.header_devider)

        // Only states 1 and 2 change the icon; any other state value leaves it as it is.
        collapsibleView.setOnExpansionUpdateListener { expansionFraction, state ->
            when (state) {
                1 -> {
                    toggleView.setIcon(resources.getString(R.string.services_iconmore))
                }

                2 -> {
                    toggleView.setIcon(resources.getString(R.string.services_iconless))
                }
            }
        }

        // Cleared so that a repeated initView does not append the same fields twice.
        leftSeparatorList.clear()
        topSeparatorList.clear()
        fieldList.clear()
        spanList.clear()

        // Set to false after the first sub-element even when that element is filtered out, so the
        // section's own top separator reaches a field only if the very first sub-element is shown.
        var isFirst = true

        for (field in modelData.subElements) {
            // Because && binds tighter than ||, this means visible, or hidden but auto-locked and
            // a CheckBoxField or SignatureField; any other hidden field gets no row.
            if (field.isVisible || !field.isVisible && field.isAutoLock && (field is CheckBoxField || field is SignatureField)) {
                if (field.hasTopSeparator()) {
                    topSeparatorList.add(field.uuid)
                } else if (isFirst && modelData.hasTopSeparator()) {
                    topSeparatorList.add(field.uuid)
                }

                if (field.hasLeftSeparator()) {
                    leftSeparatorList.add(field.uuid)
                }

                // getSpan takes the tablet flag, so the same field can span different widths on
                // phone and tablet.
                spanList.add(
                    if (field.span == null) 0 else field.getSpan(EasysquareApplication.getInstance().isTablet)
                )

                fieldList.add(field)
            }

            isFirst = false
        }

        val topSeparatorItemDecoration =
            CustomizableDivider(inflatedView.context, topSeparatorList, 0)
        val leftSeparatorItemDecoration =
            CustomizableDivider(inflatedView.context, leftSeparatorList, 1)
        inflatedView.addItemDecoration(topSeparatorItemDecoration)
        inflatedView.addItemDecoration(leftSeparatorItemDecoration)

        // The grid manager is created only when none is set, so the span lookup is attached once.
        if (inflatedView.layoutManager !is GridLayoutManager) {
            val layoutManager = GridLayoutManager(context, 12)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Example: spanList [6, 6, 0] puts the first two fields side by side at 6 columns
                // each, and the third gets 12 because 0 is out of range; a span of 15 or a
                // position past the list end also gives 12.
                override fun getSpanSize(position: Int): Int {
                    var span = 12
                    if (position < spanList.size) {
                        span = spanList[position]
                    }
                    return if (span > 12 || span <= 0) 12 else span
                }
            }
            inflatedView.layoutManager = layoutManager
        }

        // The adapter gets the same list objects that the span lookup reads, so both use the same
        // index for the same field.
        adapter = SectionRecyclerViewAdapter(fieldList, spanList, viewFactory, sessionId)

        inflatedView.adapter = adapter

        // Clicks on the header go to the presenter, which then calls collapse, expand or
        // showCollapsibleLayout on this view.
        clickableView.setOnClickListener { presenter.toggle() }
    }

    /**
     * Collapsing is handled by the header click listener set in initView, not through this hook.
     */
    override fun onTouchExecuteMainTask() {
        // do nothing
    }

    /**
     * Errors in sub-fields are not mirrored on the section header.
     */
    override fun updateErrorState(hasError: Boolean) {
        // do nothing
    }
}
