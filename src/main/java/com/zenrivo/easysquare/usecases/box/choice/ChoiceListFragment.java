/*
 * Shows the adapter held by the FormActivity's ChoiceViewModel in a dialog that holds a
 * RecyclerView built in code. updateAdapter can run before the view exists or while the activity
 * has no view model. In that case it does nothing, and onCreateView calls it again once the list
 * exists. Cancelling the dialog hands control back to the FormFragment given at construction.
 */
package com.zenrivo.easysquare.usecases.box.choice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.usecases.box.FormFragment;

/**
 * The choice list of a popover choice field on tablets ("clf"): the list of the activity's
 * ChoiceViewModel in a dialog; closing it leaves the choice field.
 */
public class ChoiceListFragment extends DialogFragment {

    private final FormFragment formFragment;
    private RecyclerView recyclerView;

    public ChoiceListFragment(FormFragment formFragment) {
        this.formFragment = formFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        updateAdapter();
        return recyclerView;
    }

    public void updateAdapter() {
        FormActivity activity = (FormActivity) getActivity();
        // Any of the three can be missing: the list before onCreateView, the activity once the
        // fragment is detached, and the view model while the activity has none set.
        if (recyclerView != null && activity != null && activity.choiceViewModel != null) {
            recyclerView.setAdapter(activity.choiceViewModel.choiceAdapter);
        }
    }

    @Override
    public void onCancel(@NonNull android.content.DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs after super, so the dialog's own cancel handling is done before the form fragment
        // goes back.
        formFragment.backToLastSheet();
    }
}
