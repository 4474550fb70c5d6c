/*
 * Shows the shared FormHeadAdapter kept in the box view model and fills it from the box when it is
 * still empty. It follows the box view model's live data for the box, the empty view and the
 * count, all tied to the view's lifecycle. It registers with the service's transaction events
 * while the view exists and unregisters when it is destroyed, redrawing upload icons on each one.
 * Search text goes to the view model, and the sort items change the sort field and direction, then
 * sort the adapter again.
 */
package com.zenrivo.easysquare.usecases.box;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.databinding.FragmentFormListBinding;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;

/**
 * The form list of a box ("flf"): the box's form heads (FormHeadAdapter), a search in the toolbar,
 * sorting by title or subtitle and the count of shown forms; an empty box shows its empty view.
 * The rows' upload icons follow the service's queue, also while no form is open.
 */
public class FormListFragment extends Fragment implements BoxViewModel.BoxViewModelCallBack, EsqService.TransactionPerformedCallback {

    /**
     * Item ids, which also set the order within the menu.
     */
    private static final int MENU_SEARCH = 1;
    private static final int MENU_SORT_TITLE = 2;
    private static final int MENU_SORT_SUBTITLE = 3;

    /**
     * Told when a requested box list has arrived (or failed), before the box is updated.
     */
    public interface BoxListRefreshedCallback {
        void onBoxListRefreshed();
    }

    private FragmentFormListBinding binding;
    private FormActivity activity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // This cast ties the fragment to FormActivity, whose view models and adapter it uses
        // throughout.
        activity = (FormActivity) getActivity();
        binding = FragmentFormListBinding.inflate(inflater, container, false);
        binding.rvFormList.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.rvFormList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // The adapter lives in the view model and is created in the activity's onCreate before
        // this fragment is placed, so it outlives the view.
        binding.rvFormList.setAdapter(activity.boxViewModel.adapter);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model calls back here when filtering or loading finishes.
        activity.boxViewModel.callBack = this;
        activity.boxViewModel.getLiveData().observe(getViewLifecycleOwner(), this::showBox);
        activity.boxViewModel.getEmptyBoxVisibilityLiveData().observe(getViewLifecycleOwner(), v -> binding.llEmptyBox.setVisibility(v));
        activity.boxViewModel.getEmptyBoxTextLiveData().observe(getViewLifecycleOwner(), binding.tvEmptyBox::setText);
        activity.boxViewModel.getEmptyBoxIconLiveData().observe(getViewLifecycleOwner(), binding.iconEmptyBox::setIcon);
        activity.boxViewModel.getFormListCountTextLiveData().observe(getViewLifecycleOwner(), binding.tvFormListCount::setText);
        Box box = activity.boxViewModel.getLiveData().getValue();
        // Draws a box that is already cached right away, rather than waiting for the observer's
        // first delivery.
        if (box != null) showBox(box);
        EsqService service = ESQAccountManager.getInstance().getService(activity.boxViewModel.serviceID);
        // The service is looked up by the same id in onDestroyView, so registering and
        // unregistering are paired. Without a service, neither happens.
        if (service != null) service.registerTransactionListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EsqService service = ESQAccountManager.getInstance().getService(activity.boxViewModel.serviceID);
        if (service != null) service.unregisterTransactionListener(this);
    }

    /**
     * A queued or finished transaction sets the rows' upload state from the queue and redraws them,
     * once the job that tells of it has left the queue.
     */
    private void showUploadStatus() {
        // Posting runs the work on the main thread, which notifyDataSetChanged requires, whichever
        // thread the service calls from.
        binding.getRoot().post(() -> {
            activity.boxViewModel.updateUploadStatus();
            // Every row is redrawn, since any form's upload state may have changed.
            activity.boxViewModel.adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onTransactionQueued(TransactionInfo transactionInfo) {
        showUploadStatus();
    }

    @Override
    public void onTransactionFinished(TransactionInfo transactionInfo, String responseCode, String errorMessage) {
        showUploadStatus();
    }

    @Override
    public void onActionCompleted(String oppcUrl, TransactionInfo transactionInfo) {
    }

    @Override
    public void onError(TransactionInfo transactionInfo, String errorMessage) {
    }

    @Override
    public void onFormSaved(String formId) {
    }

    private void showBox(Box box) {
        if (box == null || activity.boxViewModel.adapter == null) return;
        // The list is filled only when it is empty, the box has forms and no search is active.
        // This keeps an empty search result from being overwritten.
        if (activity.boxViewModel.adapter.getItems().isEmpty() && !box.getForms().isEmpty()
                && (activity.boxViewModel.searchText == null || activity.boxViewModel.searchText.isEmpty())) {
            // the view model had no adapter when the box arrived (an empty list after a search is the search's)
            activity.boxViewModel.adapter.setFormList(box.getForms());
            activity.boxViewModel.adapter.setData(box, activity.boxViewModel.serviceID, activity.boxViewModel.isQuickMarked);
            activity.boxViewModel.adapter.notifyDataSetChanged();
            activity.boxViewModel.updatePins();
            // Each post uses a fresh object, so every fill counts as a new event.
            activity.boxViewModel.updatePinsEvent.postValue(new Object());
        }
        // The count and empty view are set on every box, even when the list was not filled.
        onFilterTaskFinished();
    }

    /**
     * The count and the empty view follow the shown (searched) forms.
     */
    @Override
    public void onFilterTaskFinished() {
        // The adapter holds the shown forms, so after a search this is the number of matches. For
        // example, 0 shows the empty view.
        int count = activity.boxViewModel.adapter.getItemCount();
        activity.boxViewModel.onFormListCountText(activity.getResources().getString(R.string.form_list_count, count));
        activity.boxViewModel.onEmptyBoxVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFormLoadFinished() {
        // the list has nothing to update when a form has loaded
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // the form's own menu replaces the list's while a form is shown over the list
        if (activity.boxViewModel.isFullScreen && activity.getSupportFragmentManager().findFragmentByTag(FormFragment.TAG) != null) {
            return;
        }
        // The third argument orders the items: search first, then the two sort entries.
        MenuItem search = menu.add(Menu.NONE, MENU_SEARCH, 1, R.string.form_list_search);
        search.setIcon(R.drawable.ic_search_white);
        // The search collapses to its icon and expands into the text field when tapped.
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // A new SearchView is made on every rebuild of the menu, so a typed text does not survive
        // the rebuild.
        SearchView searchView = new SearchView(activity);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                activity.boxViewModel.updateSearchResults(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs on every keystroke, not only on submit.
                activity.boxViewModel.updateSearchResults(newText);
                return true;
            }
        });
        search.setActionView(searchView);
        // the activity answers every item itself, so each item calls this fragment directly
        menu.add(Menu.NONE, MENU_SORT_TITLE, 2, R.string.form_list_sort_title).setOnMenuItemClickListener(this::onOptionsItemSelected).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, MENU_SORT_SUBTITLE, 3, R.string.form_list_sort_subtitle).setOnMenuItemClickListener(this::onOptionsItemSelected).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_SORT_TITLE || item.getItemId() == MENU_SORT_SUBTITLE) {
            String value = item.getItemId() == MENU_SORT_TITLE ? "title" : "subtitle";
            // choosing the same order again turns its direction
            activity.boxViewModel.btnAscEnabled = !value.equals(activity.boxViewModel.sortValue) || !activity.boxViewModel.btnAscEnabled;
            // For example, with title ascending, choosing title again gives false, so the order
            // becomes descending; choosing subtitle then gives ascending.
            activity.boxViewModel.sortValue = value;
            activity.boxViewModel.sortTitle = item.getTitle().toString();
            // sortData reorders the items and rebuilds the id map, and the notify call then
            // redraws every row in the new order.
            activity.boxViewModel.adapter.sortData();
            activity.boxViewModel.adapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
