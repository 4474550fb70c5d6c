/*
 * Android's Filter calls performFiltering on a worker thread and publishResults on the UI thread.
 * The filter searches its own copy of the forms, taken at construction, so later changes to the
 * box's list do not reach it. A form matches when its title, subtitle or address text contains the
 * search text, ignoring case. The result goes to the box view model.
 */
package com.zenrivo.easysquare.usecases.box;

import android.widget.Filter;

import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters the form heads of a box by a search text (in title, subtitle or address, ignoring case)
 * and hands the result to the box view model. A null text shows all forms.
 */
public class FormListFilter extends Filter {

    private final BoxViewModel boxViewModel;
    private final List<FormHead> allForms = new ArrayList<>();

    public FormListFilter(BoxViewModel boxViewModel, List<FormHead> forms) {
        this.boxViewModel = boxViewModel;
        if (forms != null) allForms.addAll(forms);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        ArrayList<FormHead> result = new ArrayList<>();
        // An empty text also returns every form, in stored order.
        if (constraint == null || constraint.length() == 0) {
            result.addAll(allForms);
        } else {
            // The search text and each field are lowercased with the same default locale, so "mü"
            // finds "MÜLLER".
            String search = constraint.toString().toLowerCase(Locale.getDefault());
            for (FormHead formHead : allForms) {
                if (contains(formHead.getTitle(), search) || contains(formHead.getSubtitle(), search)
                        || (formHead.getAddress() != null && contains(formHead.getAddress().toString(), search))) {
                    result.add(formHead);
                }
            }
        }
        FilterResults results = new FilterResults();
        results.values = result;
        results.count = result.size();
        return results;
    }

    private static boolean contains(String text, String search) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(search);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        boxViewModel.publishFilterResult((ArrayList<FormHead>) results.values);
    }
}
