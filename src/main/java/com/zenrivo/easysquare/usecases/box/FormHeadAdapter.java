/*
 * Shows a box's form heads as rows and keeps an id-to-position map next to the list; setFormList
 * and sortData rebuild that map each time they change the list. The box view model supplies the
 * sort field, the sort direction and the quick mark, and a tap hands the row's id to the activity.
 * selectedItemID is compared with each row's id only while binding, so a new selection shows only
 * after the rows are redrawn.
 */
package com.zenrivo.easysquare.usecases.box;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.databinding.FragmentFormheadBinding;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The form heads of a box (the form list): title, subtitle, address and the upload state of each;
 * the selected form is highlighted. A tap opens the form in the activity.
 */
public class FormHeadAdapter extends RecyclerView.Adapter<FormHeadAdapter.FormHeadViewHolder> {

    /** Position of each shown form by its id. */
    public final Map<String, Integer> formsIndexList = new HashMap<>();
    /**
     * Null selects no row; a row with a null id is never selected.
     */
    public String selectedItemID;

    /**
     * The rows' contents, in display order.
     */
    private final List<FormHead> items = new ArrayList<>();
    private final BoxViewModel boxViewModel;
    private final FormActivity activity;
    private Box box;

    public FormHeadAdapter(FormActivity activity, BoxViewModel boxViewModel) {
        this.activity = activity;
        this.boxViewModel = boxViewModel;
    }

    public List<FormHead> getItems() {
        return items;
    }

    public void setFormList(List<FormHead> formList) {
        items.clear();
        // A null list leaves the adapter empty, so the empty view shows.
        if (formList != null) items.addAll(formList);
        rearrangeLists();
    }

    public void setData(Box box, String serviceID, boolean isQuickMarked) {
        this.box = box;
    }

    /**
     * Sorts the shown forms by the box view model's sort value (title or subtitle), ascending or
     * descending.
     */
    public void sortData() {
        // Null titles or subtitles compare as empty, without regard to case. Ascending, null,
        // "apple" and "Banana" sort in that order; descending reverses it.
        Comparator<FormHead> comparator = Comparator.comparing(
                fh -> "subtitle".equals(boxViewModel.sortValue) ? nullToEmpty(fh.getSubtitle()) : nullToEmpty(fh.getTitle()),
                String.CASE_INSENSITIVE_ORDER);
        // The sort order persists in the view model, so the same direction applies again on the
        // next call.
        Collections.sort(items, boxViewModel.btnAscEnabled ? comparator : comparator.reversed());
        rearrangeLists();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Rebuilds the index of the shown forms after the list changed.
     */
    public void rearrangeLists() {
        // When an id appears twice, the later position overwrites the earlier one in the map.
        formsIndexList.clear();
        for (int i = 0; i < items.size(); i++) {
            formsIndexList.put(items.get(i).getId(), i);
        }
    }

    @NonNull
    @Override
    public FormHeadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FormHeadViewHolder(FragmentFormheadBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FormHeadViewHolder holder, int position) {
        FormHead formHead = items.get(position);
        FragmentFormheadBinding binding = holder.binding;
        binding.txtFormheadRow1title.setText(formHead.getTitle());
        setTextOrHide(binding.txtFormheadRow2subtitle, binding.llFormheadRow2, formHead.getSubtitle());
        // The address shows as its toString text. A null address hides the whole third row.
        setTextOrHide(binding.txtFormheadRow3address, binding.llFormheadRow3, formHead.getAddress() != null ? formHead.getAddress().toString() : null);
        binding.iconFormheadUpload.setVisibility(formHead.isUploading() ? View.VISIBLE : View.GONE);
        // The state icon appears only for the type "readonly".
        binding.iconFormheadRow1state.setVisibility("readonly".equals(formHead.getType()) ? View.VISIBLE : View.GONE);
        // The row background is reset on every bind, so a recycled row does not keep the highlight
        // of another form.
        boolean selected = formHead.getId() != null && formHead.getId().equals(selectedItemID);
        binding.getRoot().setBackgroundColor(ContextCompat.getColor(binding.getRoot().getContext(),
                selected ? R.color.colorFormListSelected : android.R.color.transparent));
        binding.getRoot().setTag(formHead.getId());
        // The quick mark is read at the moment of the tap, not at bind time.
        binding.getRoot().setOnClickListener(v -> activity.onFormHeadClicked(formHead.getId(), boxViewModel.isQuickMarked));
    }

    private static void setTextOrHide(android.widget.TextView textView, View row, String text) {
        // The text is always set, even when the row is hidden, so a recycled row never shows
        // another form's text.
        boolean empty = text == null || text.isEmpty();
        textView.setText(text);
        row.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class FormHeadViewHolder extends RecyclerView.ViewHolder {
        final FragmentFormheadBinding binding;

        FormHeadViewHolder(FragmentFormheadBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
