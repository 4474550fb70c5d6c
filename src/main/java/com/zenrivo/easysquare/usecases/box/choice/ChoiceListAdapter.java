/*
 * Binds a copied list of Choice objects to rows inflated from itemview_choice. Selection state is
 * not kept here: each bind asks the ChoiceViewModel's ChoiceField whether a leaf choice is
 * selected. A notifyDataSetChanged after a selection change, as ChoiceViewModel.commit does, is
 * therefore enough to refresh the check marks. All rows share one click listener, which finds the
 * row's Choice through the view tag.
 */
package com.zenrivo.easysquare.usecases.box.choice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a choice list: title, subtitle, a check mark for a selected choice and an arrow for a
 * choice with sub-choices. Each row is tagged with its Choice for the click listener.
 */
public class ChoiceListAdapter extends RecyclerView.Adapter<ChoiceListAdapter.ChoiceViewHolder> {

    /**
     * A copy of the caller's list, so later changes to that list don't reach the adapter until
     * setChoiceList is called.
     */
    private final List<Choice> choiceList = new ArrayList<>();
    private final ChoiceViewModel viewModel;
    private final boolean clickable;
    private final View.OnClickListener listener;

    public ChoiceListAdapter(List<Choice> choiceList, ChoiceViewModel viewModel, boolean clickable, View.OnClickListener listener) {
        this.choiceList.addAll(choiceList);
        this.viewModel = viewModel;
        this.clickable = clickable;
        this.listener = listener;
    }

    /**
     * Replaces the contents of the copy; the rows on screen change only after a notify call on
     * this adapter.
     */
    public void setChoiceList(List<Choice> choices) {
        choiceList.clear();
        choiceList.addAll(choices);
    }

    @NonNull
    @Override
    public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChoiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.itemview_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceViewHolder holder, int position) {
        Choice choice = choiceList.get(position);
        // The listener reads the Choice from this tag; it is set on every bind because a holder is
        // reused for other positions.
        holder.itemView.setTag(choice);
        holder.title.setText(choice.getTitle());
        String subtitle = choice.getSubtitle();
        holder.subtitle.setText(subtitle);
        holder.subtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        // Only a leaf's selection is looked up, so a parent row never shows a check mark.
        boolean selected = choice.isLeafNode() && viewModel.getChoiceField().isChoiceSelected(choice);
        // INVISIBLE rather than GONE keeps the icon's space, so checked and unchecked rows keep
        // the same layout.
        holder.checkIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        holder.arrowIcon.setVisibility(choice.isLeafNode() ? View.GONE : View.VISIBLE);
        // Set on every bind so that a reused holder never keeps an old listener; with clickable
        // false the row gets none.
        holder.itemView.setOnClickListener(clickable ? listener : null);
    }

    @Override
    public int getItemCount() {
        return choiceList.size();
    }

    static class ChoiceViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final IconTextView checkIcon;
        final IconTextView arrowIcon;

        ChoiceViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.choice_title);
            subtitle = itemView.findViewById(R.id.choice_subtitle);
            checkIcon = itemView.findViewById(R.id.choice_check);
            arrowIcon = itemView.findViewById(R.id.choice_arrow);
        }
    }
}
