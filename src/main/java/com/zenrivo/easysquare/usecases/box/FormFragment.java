/*
 * Shows one form of a box inside FormActivity. A sheet is drawn as a 12-column grid of field rows,
 * and a choice field is drawn as a list, either in place or in a ChoiceListFragment popup. The
 * fragment also keeps the toolbar, the options menu and the floating action button in step with
 * the form's or the box's actions. Navigation state lives in the activity's view models:
 * formViewModel's subElementList and choiceNavList decide what is shown, and each refresh runs
 * updateFormData, then updateAdapter, then showSheet or showChoiceField. It listens to the edit
 * session and to the service's transaction events, and after a transaction is queued or finishes
 * it closes the form, reloads it, or follows a returned link. onCreateView registers the
 * transaction listener, and onDestroyView unregisters it, drops the adapter and removes the
 * session listener.
 */
package com.zenrivo.easysquare.usecases.box;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.jobs.TransactionInfo;
import com.zenrivo.easysquare.controller.common.CustomizableDivider;
import com.zenrivo.easysquare.controller.common.FormElementControllerFactory;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.actions.Action;
import com.zenrivo.easysquare.data.actions.CloseFormActionType;
import com.zenrivo.easysquare.data.actions.ServerActionType;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.ButtonField;
import com.zenrivo.easysquare.data.forms.CheckBoxField;
import com.zenrivo.easysquare.data.forms.Choice;
import com.zenrivo.easysquare.data.forms.ChoiceField;
import com.zenrivo.easysquare.data.forms.Field;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.data.forms.PDFField;
import com.zenrivo.easysquare.data.forms.Section;
import com.zenrivo.easysquare.data.forms.Sheet;
import com.zenrivo.easysquare.data.forms.SignatureField;
import com.zenrivo.easysquare.data.service.QuickMenuItem;
import com.zenrivo.easysquare.editsession.ActionExecutor;
import com.zenrivo.easysquare.editsession.EditSessionListener;
import com.zenrivo.easysquare.editsession.FormSummaryFactory;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceListAdapter;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceListFragment;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceViewModel;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.usecases.common.EasysquareFloatingActionButton;
import com.zenrivo.easysquare.usecases.common.FloatingActionButtonListener;
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.usecases.sheet.ChatSheetRecyclerViewAdapter;
import com.zenrivo.easysquare.usecases.sheet.SheetRecyclerViewAdapter;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;
import com.zenrivo.easysquare.util.ESQLinkUtil;
import com.zenrivo.easysquare.util.TabletUtils;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import timber.log.Timber;

/**
 * The three implemented interfaces route floating-button clicks, service transaction events and
 * edit-session changes back into this fragment, which reacts by rebuilding the adapter, running
 * actions or closing the form.
 */
public class FormFragment extends Fragment implements FloatingActionButtonListener, EsqService.TransactionPerformedCallback, EditSessionListener {

    /**
     * loadRemainingData looks this fragment up in the activity's fragment manager under this tag,
     * so the fragment must be added with it for the message-box removal there to find it.
     */
    static final String TAG = "ff";
    private ConstraintLayout layout;
    private FormActivity activity;
    /**
     * Divider added only while a choice list is shown in place; createSections removes it and sets
     * this back to null when a sheet is drawn again.
     */
    private RecyclerView.ItemDecoration choiceListDecor;
    private RecyclerView rvForm;
    private FormElementControllerFactory formElementControllerFactory;
    private EasysquareFloatingActionButton easysquareFloatingActionButton;
    /**
     * Popup used when a choice field is marked as in-popover and the box is not full screen; it is
     * dismissed when the view returns to a sheet or backToLastSheet runs.
     */
    private ChoiceListFragment choiceListFragment;
    private ImageView emptyBoxImage;
    /**
     * Copied from boxViewModel's live data on each updateFormData call; until then it is null, and
     * the menu code that reads its box id depends on it being set.
     */
    private Box box;
    private ProgressBar progressForm;
    /**
     * UUID of the choice field being left in backToLastSheet; showSheet scrolls to that row once
     * and then clears it.
     */
    private String lastChoiceField;
    /**
     * Loaded once per view in onCreateView and shared by every animated updateFormData call, which
     * attaches fresh listeners to them each time.
     */
    private Animation slideOutRight, slideOutLeft, slideInLeft, slideInRight;
    /**
     * Becomes true after the first automatic scroll to the bottom, so non-chat sheets snap to the
     * end only once per view, while chat sheets snap on every showSheet.
     */
    private boolean snappedToEnd;
    /**
     * Set when a finished transaction renamed the open form or when a navigation activity was
     * started; onResume reads it once and clears it.
     */
    private boolean formMustReload;
    /**
     * Copied from the forward flag in updateFormData; showSheet uses it to scroll a sub sheet to
     * the top once and then sets it back to false.
     */
    private boolean scrollTop;
    /**
     * Set by backToLastSheet and cleared when the options menu is rebuilt; while it is true, the
     * select-all and unselect-all items do nothing.
     */
    private boolean leavingSheet = false;
    /**
     * Service of the current account for the box's service id; this fragment registers with it for
     * transaction callbacks and unregisters in onDestroyView.
     */
    private EsqService currentService;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both scroll flags are reset for each new view, so a recreated view may snap to the end
        // again and starts scrolled to the top.
        snappedToEnd = false;
        scrollTop = true;
        setHasOptionsMenu(true);

        // The host must be a FormActivity, because the cast throws otherwise; almost every method
        // below reads state through this reference.
        activity = (FormActivity) getActivity();
        final View view = inflater.inflate(R.layout.fragment_form, container, false);
        layout = view.findViewById(R.id.cl_container);
        rvForm = view.findViewById(R.id.rv_form);
        progressForm = view.findViewById(R.id.progress_form);
        emptyBoxImage = view.findViewById(R.id.formView_emptyBoxImage);

        // A single factory per view builds the row controllers and is handed to every sheet
        // adapter that showSheet or setChatSheetRecyclerViewAdapter creates.
        formElementControllerFactory = new FormElementControllerFactory(activity);

        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right_translate);
        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left_translate);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right_translate);
        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left_translate);

        lastChoiceField = null;

        // The form is drawn straight away with a forward, animated update only if the activity
        // already has a form view model; otherwise the first update comes from elsewhere.
        if (activity.formViewModel != null) {
            updateFormData(true, true);
        }

        // Posting defers the width calculation until after the first layout pass, so
        // layout.getWidth() returns the real width rather than zero.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (activity.boxViewModel != null) {
                    // A fragment that has already detached has no context, and getResources below
                    // would fail, so the work is skipped.
                    if (getContext() == null) return;
                    int margin = (int) getResources().getDimension(R.dimen.form_primary_margin);
                    float formWidth;
                    float currentScreenWidth;
                    if (EasysquareApplication.getInstance().isTablet()) {
                        // On tablets the usable width is capped at 1096 px for LIMITED forms and
                        // 2048 px otherwise, each converted to dp. A layout narrower than the cap
                        // keeps its own width. Twice the margin is then subtracted, the result is
                        // converted back to pixels and applied to the container.
                        formWidth = Utils.pxToDp(activity.boxViewModel.formWidthType == Box.FormWidthType.LIMITED ? 1096 : 2048, activity);
                        currentScreenWidth = Utils.pxToDp(layout.getWidth(), activity);
                        if (currentScreenWidth > formWidth) {
                            currentScreenWidth = (int) formWidth;
                        }
                        formWidth = Utils.dpToPx((int) (currentScreenWidth  - (margin * 2)), activity);
                        TabletUtils.adjustContentWidth(layout, (int) formWidth);
                    } else {
                        // Phones have no cap: the full layout width minus both margins becomes the
                        // content width.
                        currentScreenWidth = Utils.pxToDp(layout.getWidth(), activity);
                        formWidth = Utils.dpToPx((int) (currentScreenWidth  - (margin * 2)), activity);
                        TabletUtils.adjustContentWidth(layout, (int) formWidth);
                    }
                }
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this::run);
            }
        });

        // The service lookup dereferences boxViewModel only when an account exists. With no
        // account or no matching service the activity falls back to onboarding, and no transaction
        // listener is registered.
        ESQAccount account = ESQAccountManager.getInstance().getCurrentAccount();
        currentService = account != null ? account.getService(activity.boxViewModel.serviceID) : null;
        if (currentService == null && activity != null) {
            activity.fallBackToOnBoardingOnIllegalState();
        } else if(currentService != null){
            currentService.registerTransactionListener(this);
            // A full-screen box hides the tab layout here; onDestroyView restores it according to
            // showMapFeature.
            if (activity.boxViewModel.isFullScreen) {
                activity.tabLayout.setVisibility(View.GONE);
            }
        }
        // Any reload request left from an earlier view is dropped, so only transactions that
        // finish while this view exists trigger the reload in onResume.
        formMustReload = false;
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Logs the box entry once for each view that is created, not on each resume.
        EsqLog.logBoxEntered(activity.boxViewModel);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity's idling counter is raised here and lowered in showSheet's finally block,
        // so the two stay paired when a resume leads to a sheet being drawn.
        activity.incrementFormActivityIdlingResource();

        // The empty-box image is shown only while the box live data has no value; a later
        // updateAdapter call with a form hides it again.
        emptyBoxImage.setVisibility(View.GONE);
        if (activity.boxViewModel != null && activity.boxViewModel.boxLiveData.getValue() == null) {
            emptyBoxImage.setVisibility(View.VISIBLE);
        }

        // After the first start, a resume rebuilds the adapter from the current form value; on the
        // very first start this step is skipped.
        if (activity.boxViewModel != null && activity.formViewModel != null && !activity.boxViewModel.firstStart) {
            updateAdapter(activity.formViewModel.getLiveData().getValue());
        }

        // A finished transaction may have renamed the open form. If the new id is not yet in this
        // box but the cached box list places it in the same box, the box is force-reloaded and the
        // form reopened under its new id.
        if (formMustReload) {
            formMustReload = false;
            //Check if form is not contained in box and try to reload the box
            if (!activity.boxViewModel.containsForm(activity.formViewModel.formID) && activity.formViewModel.getLiveData() != null && activity.formViewModel.getLiveData().getValue() != null) {
                //Check if new form id is contained in any box
                ESQAccount account = activity.mainViewModel.getAccountManager().getCurrentAccount();
                // Looks through the service's cached box list; the result is null when the
                // account, the service or the list is missing, or when no box contains the id.
                boolean isFormContainedInAnyBox = getBoxContainingFormWithId(activity.formViewModel.formID) != null;
                if (isFormContainedInAnyBox && account != null && account.getService(activity.boxViewModel.serviceID) != null) {
                    //Check in the cached boxlist whether the new form id is in the current box
                    Boxlist list = account.getService(activity.boxViewModel.serviceID).getCachedBoxlist();
                    Box box = list.getBoxContainingFormWithId(activity.formViewModel.formID);
                    // Compares against the box stored by updateFormData, so a form that moved to
                    // another box is not reopened here.
                    if (box != null && box.getBoxid().equals(this.box.getBoxid())) {
                        //Reload box
                        activity.setForceReload();
                        activity.onFormHeadClicked(activity.formViewModel.formID, false);
                    }
                }
            }
        }
        // Any progress shown during a reload ends once the resume work is done.
        progressForm.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // All cleanup runs only if the activity and both view models still exist; otherwise the
        // listeners and the adapter are left untouched.
        super.onDestroyView();

        if (activity != null && activity.formViewModel != null && activity.boxViewModel != null) {
            // Removes every LiveData observer that used this fragment as its lifecycle owner.
            activity.formViewModel.getLiveData().removeObservers(FormFragment.this);

            // Without unregistering, the service would keep delivering transaction callbacks to a
            // fragment whose view is gone.
            if(currentService != null){
                currentService.unregisterTransactionListener(this);
            }

            // Undoes the tab hiding from onCreateView for full-screen boxes, showing the tabs
            // again only when the map feature is on.
            if(activity.boxViewModel.isFullScreen) {
                activity.tabLayout.setVisibility(activity.boxViewModel.showMapFeature ? View.VISIBLE : View.GONE);
            }

            // the adapters contain currently shown formfields; to prevent them from keeping old data as reference, we destroy the old adapter
            activity.formViewModel.adapter = null;

            // Drops the listener that updateFormData added, so later element changes no longer
            // call updateAdapter on this destroyed view.
            if (activity.formViewModel.getFormEditSession() != null) {
                activity.formViewModel.getFormEditSession().removeSessionListener(this);
            }
        }
    }

    /**
     * Finds the box in the cached box list that contains the form; the result is null when the
     * account, the service, the list or a matching box is missing.
     */
    private Box getBoxContainingFormWithId(String formId) {
        ESQAccount account = activity.mainViewModel.getAccountManager().getCurrentAccount();
        if(account != null && account.getService(activity.boxViewModel.serviceID) != null) {
            Boxlist boxList = account.getService(activity.boxViewModel.serviceID).getCachedBoxlist();
            if(boxList != null) {
                Box containingBox = boxList.getBoxContainingFormWithId(formId);
                if(containingBox != null) {
                    return containingBox;
                }
            }
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt on every invalidateOptionsMenu, which updateAdapter calls after each
        // refresh, so the leaving flag lasts only until the next rebuild.
        leavingSheet = false;
        // The floating button is hidden while a choice field is shown; the normal form branch
        // below shows it again when there are quick items.
        if (activity.choiceViewModel != null && easysquareFloatingActionButton != null) {
            easysquareFloatingActionButton.setVisibility(View.GONE);
        }

        // A menu is built only while a form is open and either the top-level sheet or a choice
        // field is shown; a sub sheet without a choice field gets an empty menu and no floating
        // button.
        if (activity.formViewModel.formID != null && (
                !isSubSheetShowing() || activity.choiceViewModel != null)) {
            // Without a form value or an adapter the existing menu is left as it is instead of
            // being cleared.
            if (activity.formViewModel != null && activity.formViewModel.getLiveData().getValue() != null && activity.formViewModel.adapter != null) {
                menu.clear();

                // There are three cases: the normal form view gets action items, a choice field
                // gets choice items, and a summary view gets a single toggle item.
                if (activity.formViewModel.summaryState == FormSummaryFactory.FormSummaryState.NONE) {
                    if (activity.choiceViewModel == null) {
                        Form form = activity.formViewModel.getLiveData().getValue();
                        // The containing box is looked up by the form's original id, which stays
                        // the same after the form is renamed.
                        Box result = getBoxContainingFormWithId(form.getOriginalId());
                        List<QuickMenuItem> quickMenuItems = new ArrayList<>();

                        // Form actions win: box actions are offered only when the form has no
                        // actions of its own and a box containing the form was found.
                        if (!form.getActions().isEmpty() ){
                            quickMenuItems = onCreateFormActionsMenu(menu, form);
                        } else if (result != null) {
                            quickMenuItems = onCreateBoxActionsMenu(menu, result);
                        }

                        // Any quick item makes the floating button appear. It is created once,
                        // added to the fragment's root view and reused afterwards with new items;
                        // setHasFloatingButton tells the adapter that the button is present.
                        if (!quickMenuItems.isEmpty()) {
                            activity.formViewModel.adapter.setHasFloatingButton(true);
                            if (easysquareFloatingActionButton == null) {
                                easysquareFloatingActionButton = new EasysquareFloatingActionButton(activity);
                                easysquareFloatingActionButton.setVisibility(View.VISIBLE);
                                easysquareFloatingActionButton.setQuickMenuItems(quickMenuItems);
                                easysquareFloatingActionButton.setFloatingActionButtonClickedListener(this);
                                // The root view is the inflated fragment layout; if the view is
                                // gone, the button is created but not attached.
                                ViewGroup container = (ViewGroup) getView();
                                if (container != null) {
                                    container.addView(easysquareFloatingActionButton);
                                }
                            } else {
                                easysquareFloatingActionButton.setQuickMenuItems(quickMenuItems);
                                easysquareFloatingActionButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            activity.formViewModel.adapter.setHasFloatingButton(false);
                            if (easysquareFloatingActionButton != null) {
                                easysquareFloatingActionButton.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // The current choice list already reflects any search filter that is
                        // applied.
                        List<Choice> choices = activity.choiceViewModel.getCurrentChoiceList();

                        //Only if the choice field is not inside a popup, or the form view is full screen, or the device is no tablet, we should show the Edit and Delete buttons.
                        if ((!activity.choiceViewModel.getChoiceField().isInPopover() ||
                                (activity.choiceViewModel.getChoiceField().isInPopover() && activity.boxViewModel.isFullScreen) ||
                                (activity.choiceViewModel.getChoiceField().isInPopover() && !EasysquareApplication.getInstance().isTablet())) &&
                                (activity.choiceViewModel.isMultipleChoiceField() || choices.size() > 0)) {
                            // For a multiple-choice field, allChecked becomes false once any leaf
                            // choice (one without subchoices) exists, and checkedemptyselect
                            // becomes true if any leaf is selected. With leaves A and B and A
                            // selected, the unselect-all item (-112) appears. With nothing
                            // selected, select-all (-111) appears. With only non-leaf choices, no
                            // select item is added.
                            List<Choice> selectedChoices = activity.choiceViewModel.getChoiceField().getSelectedChoices();
                            boolean allChecked = true;
                            boolean checkedemptyselect = false;

                            Drawable drawable;
                            // The primary color tints every icon added below, through the MULTIPLY
                            // filter.
                            int color = getResources().getColor(R.color.colorPrimary);
                            if (activity.choiceViewModel.isMultipleChoiceField()) {
                                for (Choice choice : choices) {
                                    if (choice.getSubchoices().size() == 0) {
                                        if (selectedChoices.contains(choice)) {
                                            allChecked = false;
                                            checkedemptyselect = true;
                                        } else {
                                            allChecked = false;
                                        }
                                    }
                                }
                                if (!allChecked) {
                                    // -111: select all, -112: unselect all
                                    MenuItem menuItem = menu.add(box.getBoxid().hashCode(), !checkedemptyselect ? -111 : -112, 2, "");
                                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                    menuItem.setOnMenuItemClickListener(menuItem1 -> onOptionsItemSelected(menuItem));
                                    drawable = getResources().getDrawable(!checkedemptyselect ? R.drawable.sharp_check_circle_white_24 : R.drawable.sharp_highlight_off_white_24);
                                    // mutate gives this drawable its own state, so the color
                                    // filter does not tint other users of the same resource.
                                    drawable.mutate();
                                    drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                                    menuItem.setIcon(drawable);
                                }
                            }
                            // -104: save multiple choice, -103: remove choice
                            MenuItem menuItem = menu.add(box.getBoxid().hashCode(), activity.choiceViewModel.isMultipleChoiceField() ? -104 : -103, allChecked ? 2 : 3, activity.choiceViewModel.isMultipleChoiceField() ? "" : getText(R.string.choice_menutitledelete));
                            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            menuItem.setOnMenuItemClickListener(menuItem1 -> onOptionsItemSelected(menuItem));

                            if (activity.choiceViewModel.isMultipleChoiceField()) {
                                drawable = getResources().getDrawable(R.drawable.sharp_save_white_24);
                                drawable.mutate();
                                drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                                menuItem.setIcon(drawable);
                            } else {
                                // Single-choice delete is shown as its text title, so any icon is
                                // removed.
                                menuItem.setIcon(null);
                            }
                        }

                        //Only if the choice field is not inside a popup, or the form view is full screen, or the device is no tablet, we should show the search icon.
                        if ((!activity.choiceViewModel.getChoiceField().isInPopover() ||
                                (activity.choiceViewModel.getChoiceField().isInPopover() && activity.boxViewModel.isFullScreen) ||
                                (activity.choiceViewModel.getChoiceField().isInPopover() && !EasysquareApplication.getInstance().isTablet())) &&
                                activity.choiceViewModel.showSearchIcon()) {
                            // A new SearchView is built on each menu rebuild, so any query typed
                            // before is not carried over.
                            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                            SearchView searchView = new SearchView(activity);
                            // Searchable info is attached only when the system search service is
                            // available; filtering below works either way.
                            if (searchManager != null) {
                                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
                            }
                            // Submitting and typing both filter through the choice view model and
                            // push the filtered list into the adapter; returning false leaves the
                            // SearchView's default handling in place.
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    if (activity.choiceViewModel != null) {
                                        activity.choiceViewModel.searchChoices(query);
                                        activity.choiceViewModel.choiceAdapter.setChoiceList(activity.choiceViewModel.getCurrentChoiceList());
                                        activity.choiceViewModel.choiceAdapter.notifyDataSetChanged();
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    if (activity.choiceViewModel != null) {
                                        activity.choiceViewModel.searchChoices(newText);
                                        activity.choiceViewModel.choiceAdapter.setChoiceList(activity.choiceViewModel.getCurrentChoiceList());
                                        activity.choiceViewModel.choiceAdapter.notifyDataSetChanged();
                                    }
                                    return false;
                                }
                            });
                            // The internal search plate and text views are looked up by their
                            // platform identifier names; either can be missing, hence the null
                            // checks before recoloring the text and hint.
                            View searchplate = searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null));
                            int color = getResources().getColor(R.color.colorPrimary);
                            if (searchplate != null) {
                                TextView searchText = searchplate.findViewById(searchplate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
                                if (searchText != null) {
                                    searchText.setTextColor(color);
                                    searchText.setHintTextColor(color);
                                }
                            }
                            // -105: search
                            MenuItem menuItem = menu.add(box.getBoxid().hashCode(), -105, 1, "");
                            menuItem.setActionView(searchView);
                            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_search_white);
                            drawable.mutate();
                            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                            menuItem.setIcon(drawable);

                            // Keeps the SearchView's iconified state matched with the item being
                            // expanded or collapsed in the action bar.
                            menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                                @Override
                                public boolean onMenuItemActionExpand(MenuItem item) {
                                    searchView.setIconified(false); // required to ensure the search icon stays "open"
                                    return true; // Return true to expand action view
                                }

                                @Override
                                public boolean onMenuItemActionCollapse(MenuItem item) {
                                    searchView.setIconified(true);
                                    return true; // Return true to collapse action view
                                }
                            });
                            // A click on the action view goes through onOptionsItemSelected with
                            // id -105, which expands the SearchView.
                            menuItem.getActionView().setOnClickListener(view -> onOptionsItemSelected(menuItem));
                        }
                    }
                } else {
                    // In summary mode the only item switches to the other summary length: id -106
                    // when the other state is LONG, -107 otherwise, titled by that state.
                    FormSummaryFactory.FormSummaryState newState = activity.formViewModel.summaryState.getOppositeState();
                    // -106: change to long summary, -107: change to short summary
                    MenuItem menuItem = menu.add(box.getBoxid().hashCode(), newState == FormSummaryFactory.FormSummaryState.LONG ? -106 : -107, 1, newState.getActionTitle());
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setOnMenuItemClickListener(item -> onOptionsItemSelected(menuItem));
                }
            }
        } else {
            menu.clear();
            if (easysquareFloatingActionButton != null) {
                easysquareFloatingActionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the current form without animation; nothing happens while there is no form value.
     */
    public void refresh() {
        if (activity.formViewModel != null && activity.formViewModel.getLiveData() != null) {
            Form form = activity.formViewModel.getLiveData().getValue();
            if (form != null) {
                updateAdapter(form);
            }
        }
    }

    /**
     * Each box action with an id becomes an overflow item, a quick item, or both, keyed by the
     * hash of the action id. The full action list is then handed to the session's action executor,
     * which onActionButtonClick queries by that same hash.
     */
    private List<QuickMenuItem> onCreateBoxActionsMenu(Menu menu, Box box) {
        final List<QuickMenuItem> quickMenuItems = new ArrayList<>();
        List<Action> actions;
        actions = box.getActions();
        for (final Action action : actions) {
            if (action.isIncludeInMenu() && action.getId() != null) {
                // The hash of the box id is the group; the order is the action's index plus one,
                // and indexOf returns the first equal action when there are duplicates.
                final MenuItem menuItem = menu.add(box.getBoxid().hashCode(), action.getId().hashCode(), box.getActions().indexOf(action) + 1, action.getTitle());
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(menu1 -> onOptionsItemSelected(menuItem));
            }
            if (action.getIncludeInQuick() && action.getId() != null) {
                QuickMenuItem quickMenuItem = new QuickMenuItem();
                quickMenuItem.setQuickMenuItemIcon(action.getIcon());
                quickMenuItem.setQuickMenuItemTitle(action.getTitle());
                quickMenuItem.setItemID(action.getId().hashCode());
                quickMenuItems.add(quickMenuItem);
            }
        }
        // The actions are registered only when an edit session exists; without one,
        // onActionButtonClick returns early anyway.
        if (activity.formViewModel.getFormEditSession() != null) {
            activity.formViewModel.getFormEditSession().actionExecutor().addActions(box.getActions());
        }
        return quickMenuItems;
    }

    /**
     * Works like the box variant but uses the hash of the form id as the menu group. Overflow
     * items here depend on the form id being non-null, and quick items do not check any id before
     * hashing the action id.
     */
    private List<QuickMenuItem> onCreateFormActionsMenu(Menu menu, Form form) {
        final List<QuickMenuItem> quickMenuItems = new ArrayList<>();
        List<Action> actions;
        actions = form.getActions();
        for (final Action action : actions) {
            if (action.isIncludeInMenu() && form.getId() != null) {
                final MenuItem menuItem = menu.add(form.getId().hashCode(), action.getId().hashCode(), form.getActions().indexOf(action) + 1, action.getTitle());
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(menu1 -> onOptionsItemSelected(menuItem));
            }
            if (action.getIncludeInQuick()) {
                QuickMenuItem quickMenuItem = new QuickMenuItem();
                quickMenuItem.setQuickMenuItemIcon(action.getIcon());
                quickMenuItem.setQuickMenuItemTitle(action.getTitle());
                quickMenuItem.setItemID(action.getId().hashCode());
                quickMenuItems.add(quickMenuItem);
            }
        }
        if (activity.formViewModel.getFormEditSession() != null) {
            activity.formViewModel.getFormEditSession().actionExecutor().addActions(form.getActions());
        }
        return quickMenuItems;
    }

    /**
     * Negative ids belong to the items built in onCreateOptionsMenu; any other id is taken as the
     * hash of an action id and handed to the action flow.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case -112: // unselect all
                // While backToLastSheet is leaving the choice field, select-all and unselect-all
                // are ignored so the selection is not changed during the way back.
                if (!leavingSheet) {
                    activity.choiceViewModel.changeCurrentChoiceSelection(false);
                }
                return true;
            case -111: // select all
                if (!leavingSheet) {
                    activity.choiceViewModel.changeCurrentChoiceSelection(true);
                }
                return true;
            case -103: // remove choice
                // Removing a single choice clears the selection before returning, so the field
                // ends up empty.
                activity.choiceViewModel.deselectAllChoices();
                backToLastSheet();
                return true;
            case -104: // save multiple choice
                // Choices of a multiple-choice field are already stored as they are tapped, so
                // saving only navigates back.
                backToLastSheet();
                return true;
            case -105: // search
                ((SearchView) item.getActionView()).onActionViewExpanded();
                return true;
            case -106: // change to long summary
                // Changing the state and rebuilding the adapter also rebuilds the menu, because
                // updateAdapter calls invalidateOptionsMenu, so the toggle item flips.
                activity.formViewModel.summaryState = FormSummaryFactory.FormSummaryState.LONG;
                updateAdapter(activity.formViewModel.getLiveData().getValue());
                return true;
            case -107: // change to short summary
                activity.formViewModel.summaryState = FormSummaryFactory.FormSummaryState.SHORT;
                updateAdapter(activity.formViewModel.getLiveData().getValue());
                return true;
            default:
                // The item still goes to the superclass after the action has run, so its return
                // value decides whether the selection counts as handled.
                if (activity.formViewModel.getFormEditSession() != null) {
                    onActionButtonClick(item.getItemId());
                }
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Updates the form screen with the relevant form data.
     *
     * @param forward flag to indicate, whether sliding animations should be forward (normal mode) or backward (reverse mode)
     * @param animate flag to indicate, whether the update should be animated
     */
    void updateFormData(boolean forward, boolean animate) {
        // The order here matters: the box is refreshed and scrollTop set before any drawing, and
        // the load-finished callback runs last.
        if (progressForm != null) {
            progressForm.setVisibility(View.GONE);
        }
        Form form = activity.formViewModel.getLiveData().getValue();
        // Refreshing the box field here keeps the menu group ids and the form-head checks in
        // updateAdapter on the current box.
        box = activity.boxViewModel.getLiveData().getValue();

        scrollTop = forward;

        // Drawing needs the view, the form, the box and an edit session; if any is missing, only
        // the load-finished callback runs.
        if (rvForm != null && form != null && box != null && activity.formViewModel.getFormEditSession() != null) {
            activity.formViewModel.getFormEditSession().addSessionListener(FormFragment.this);

            // The form counts as in the box when its id is listed there or when it equals the
            // box's filter form id.
            activity.formViewModel.isFormInBox = activity.formViewModel.formID != null &&
                    (box.contains(activity.formViewModel.formID) || activity.formViewModel.formID.equals(box.getFilterFormId()));

            // On the first start, a form the box does not contain leads to an error dialog that
            // closes the form. The early return means onFormLoadFinished is not called for that
            // load.
            if (activity.boxViewModel.firstStart && !activity.formViewModel.doesBoxContainForm() && !activity.boxViewModel.disableBoxCheck) {
                activity.boxViewModel.removeSelection();
                activity.showBasicDialog((dialog, which) -> {
                    dialog.dismiss();
                    closeForm(true);
                }, R.string.form_errorform);
                return;
            }

            // Updates skip animation when told to, and when a full-screen box opens its top-level
            // sheet going forward.
            if (!animate || (activity.boxViewModel.isFullScreen && forward && activity.formViewModel.subElementList.isEmpty())) {
                updateAdapter(form);
            } else {
                //Forward navigation into a sub element slides out left and in right,
                //all other navigation slides out right and in left.

                Animation slideOutAnimation = (forward && !activity.formViewModel.subElementList.isEmpty()) ? slideOutLeft : slideOutRight;
                // Forward into a sub element uses left-out and right-in; going back, or forward at
                // the top level, uses right-out and left-in.
                Animation slideInAnimation = (forward && !activity.formViewModel.subElementList.isEmpty()) ? slideInRight : slideInLeft;

                //Start the slide in animation once the slide out animation has finished
                Animation.AnimationListener midAnimationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Chaining on the end of the slide-out keeps the two animations in
                        // sequence on the same list view.
                        rvForm.startAnimation(slideInAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                };

                //Trigger reloading of form data in between animations
                Animation.AnimationListener startAnimationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        //Reload form list data as the slide in starts
                        updateAdapter(form);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };

                //Set listeners to animations
                slideOutAnimation.setAnimationListener(midAnimationListener);
                slideInAnimation.setAnimationListener(startAnimationListener);

                // In a split layout the activity's flfContainer slides back in when the view
                // returns to the top level (no sub elements) and slides out on entering the first
                // level (one sub element); deeper levels leave it as it is.
                if(!activity.boxViewModel.isFullScreen && activity.flfContainer != null) {
                    int elementCount = activity.formViewModel.subElementList.size();
                    if(elementCount == 0) {
                        if(activity.flfContainer.getVisibility() != View.VISIBLE) {
                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left_translate);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // Made visible when the slide starts, so the container is on
                                    // screen during the animation.
                                    activity.flfContainer.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            activity.flfContainer.startAnimation(animation);
                        }
                    } else if (elementCount == 1) {
                        if(activity.flfContainer.getVisibility() == View.VISIBLE) {
                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_left_translate);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Hidden only after the slide-out ends, so the animation is
                                    // visible.
                                    activity.flfContainer.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            activity.flfContainer.startAnimation(animation);
                        }
                    }
                }

                //Set animation to start
                rvForm.startAnimation(slideOutAnimation);
            }
        }

        // The box's callback hears about every completed update except the early return for a form
        // the box does not contain.
        if (activity.boxViewModel.callBack != null) {
            activity.boxViewModel.callBack.onFormLoadFinished();
        }
    }

    /**
     * Updates the form view with the corresponding updated adapter with fresh form view data.
     *
     * @param form updated form livedata object
     */
    private void updateAdapter(final Form form) {
        // Any form value hides the empty-box image before the other checks run.
        if (form != null) {
            emptyBoxImage.setVisibility(View.GONE);
        }

        // Rendering needs a form, an edit session and a form id; with any of them missing the
        // toolbar, menu and list stay as they were.
        if (form != null && activity.formViewModel.getFormEditSession() != null && activity.formViewModel.formID != null) {
            EsqService service = ESQAccountManager.getInstance().getCurrentAccount().getService(activity.boxViewModel.serviceID);

            // lock form while a pending transaction for it locks the form
            if (service != null &&
                    form != null && service.getPendingTransactionsJournal() != null &&
                    service.getPendingTransactionsJournal().isFormPending(form.getOriginalId()) &&
                    service.getPendingTransactionsJournal().isLocksForm() &&
                    !activity.formViewModel.getFormEditSession().isSaveAbortable()) {
                // The sheet is locked while the service's journal has a transaction pending for
                // this form that locks forms, unless the session's save can still be aborted.
                form.getSheet().setIsLockedByField(true);
            }

            if (box != null) {
                // A form whose head in the box has type "readonly" is locked the same way, again
                // unless the save is abortable.
                FormHead formHead = box.getFormHead(activity.formViewModel.formID);
                if (activity.formViewModel.doesBoxContainForm() && formHead != null && formHead.getType().equals("readonly")) {
                    if (!activity.formViewModel.getFormEditSession().isSaveAbortable()) {
                        form.getSheet().setIsLockedByField(true);
                    }
                }
            }

            // The sheet is the default parent; the navigation lists below may replace it with a
            // deeper element.
            activity.formViewModel.currentParent = form.getSheet();

            String title = activity.formViewModel.currentParent.getTitle();
            String subTitle = null;

            // A split layout shows the box title and subtitle; full screen shows the sheet title
            // with an empty subtitle.
            if (!activity.boxViewModel.isFullScreen) {
                title = activity.boxViewModel.boxTitle;
                subTitle = activity.boxViewModel.boxSubTitle;
            } else {
                subTitle = "";
            }

            Choice currentChoice = null;
            // The last entry of each list is the current level. With subElementList [S, C] and
            // choiceNavList [ch], the parent becomes field C, the title is C's title and the
            // subtitle is ch's title.
            if (!activity.formViewModel.choiceNavList.isEmpty()) {
                activity.formViewModel.currentParent = activity.formViewModel.getFormEditSession().getFormElementWithUUID(activity.formViewModel.subElementList.get(activity.formViewModel.subElementList.size() - 1));
                currentChoice = activity.formViewModel.getFormEditSession().getChoiceWithUUID(activity.formViewModel.choiceNavList.get(activity.formViewModel.choiceNavList.size() - 1));
                title = activity.formViewModel.currentParent.getTitle();
                subTitle = currentChoice.getTitle();
            } else if (!activity.formViewModel.subElementList.isEmpty()) {
                activity.formViewModel.currentParent = activity.formViewModel.getFormEditSession().getFormElementWithUUID(activity.formViewModel.subElementList.get(activity.formViewModel.subElementList.size() - 1));
                subTitle = activity.formViewModel.currentParent.getTitle();
            }

            // The toolbar text is updated everywhere except in the "headlines" view type on
            // tablets.
            if (activity.boxViewModel.viewType == null
                    || (activity.boxViewModel.viewType != null
                    && !(activity.boxViewModel.viewType.equals("headlines")
                    && EasysquareApplication.getInstance().isTablet()))) {
                activity.updateToolBarTextViews(title, subTitle);
            }

            // Going back to a sheet ends choice mode: the choice view model is cleared and any
            // popup is dismissed before the sheet is drawn.
            if (activity.formViewModel.currentParent instanceof Sheet) {
                activity.choiceViewModel = null;

                if (choiceListFragment != null && choiceListFragment.isAdded()) {
                    choiceListFragment.dismiss();
                }

                showSheet((Sheet) activity.formViewModel.currentParent);
            } else if (activity.formViewModel.currentParent instanceof ChoiceField) {
                showChoiceField((ChoiceField) activity.formViewModel.currentParent, currentChoice);
            }

            // Rebuilds the menu and the activity view after each render, so the menu items follow
            // the new parent.
            activity.invalidateOptionsMenu();
            activity.initView(null);

            // Forms whose id starts with "dummy_", made in onTransactionFinished after a "200"
            // result, close at once on phones; on tablets they stay on screen.
            if (form.getId() != null && form.getId().startsWith("dummy_")
            && !EasysquareApplication.getInstance().isTablet()) {
                closeForm(true);
            }
        }
    }

    /**
     * Shows the updated choice field.
     * If the choice field is declared to be shown in a popup and the view is not rendered in fullscreen, a {@link ChoiceListFragment} popup will be opened.
     * In other cases, the choices will be shown in the form view.
     * @param choiceField the choice field, the UI items relate to
     * @param currentChoice the child within the choice field, the UI items relate to
     */
    private void showChoiceField(ChoiceField choiceField, Choice currentChoice) {

        // Tabs are hidden whenever a choice field is shown.
        if(activity.tabLayout != null) {
            activity.tabLayout.setVisibility(View.GONE);
        }

        if (rvForm != null) {
            // A sheet view carries the two CustomizableDividers, so the choice divider is added
            // only while at most two decorations exist; createSections takes it away again.
            if (rvForm.getItemDecorationCount() <= 2) {
                choiceListDecor = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                rvForm.addItemDecoration(choiceListDecor);
            }
        }

        // A fresh choice view model and adapter are built on each call; row clicks go to
        // choiceListener.
        activity.choiceViewModel = new ChoiceViewModel(choiceField, currentChoice, activity.formViewModel.getFormEditSession());
        activity.choiceViewModel.choiceAdapter = new ChoiceListAdapter(activity.choiceViewModel.getCurrentChoiceList(), activity.choiceViewModel, true, choiceListener);

        FragmentTransaction transaction = null;
        // Popover fields in a split layout use the popup tagged "clf". If one is already shown,
        // its adapter is updated; otherwise a new popup is shown with this fragment passed in.
        if (choiceField.isInPopover() && !activity.boxViewModel.isFullScreen) {
            if (getFragmentManager() != null) {
                transaction = getFragmentManager().beginTransaction();
            }
            Fragment prev = null;
            if (getFragmentManager() != null) {
                prev = getFragmentManager().findFragmentByTag("clf");
            }
            if (transaction != null && prev instanceof ChoiceListFragment) {
                ((ChoiceListFragment) prev).updateAdapter();
            } else if (transaction != null) {
                choiceListFragment = new ChoiceListFragment(this);
                choiceListFragment.show(transaction, "clf");
            }
        } else {
            try {
                int scrollTopPixeldistance = 0;
                int childIndex = 0;
                boolean multiSelect = activity.choiceViewModel.isMultipleChoiceField();
                // For multiple choice the scroll position survives the adapter swap. The row under
                // y = 30 px gives a top offset and an index in the list. If that row is the fifth
                // choice with top -20, the list scrolls to index 4 and then by 20 px.
                if (rvForm != null && multiSelect) {
                    View topChild = rvForm.findChildViewUnder(0, 30);
                    if (topChild != null) {
                        scrollTopPixeldistance = topChild.getTop();
                        Object tag = topChild.getTag();
                        if (tag instanceof Choice) {
                            Choice topChoice = (Choice) tag;
                            for (Choice choice : activity.choiceViewModel.getCurrentChoiceList()) {
                                // Matching is by identity; if the row's choice is not in the list,
                                // the index ends up equal to the list size.
                                if (choice == topChoice) {
                                    break;
                                }
                                childIndex++;
                            }
                        }
                    }
                }

                // The linear manager replaces the sheet grid; showSheet puts a grid manager back
                // when it finds a different manager.
                rvForm.setLayoutManager(new LinearLayoutManager(activity));
                rvForm.setAdapter(activity.choiceViewModel.choiceAdapter);

                if (multiSelect) {
                    if (childIndex != 0) {
                        rvForm.scrollToPosition(childIndex);
                        rvForm.scrollBy(0, -scrollTopPixeldistance);
                    }
                }
            } catch (Exception x) {
                Timber.e(x);
            }
        }
    }

    /**
     * Shows the updated sheet and all relevant field elements.
     * @param sheet the parent of the elements, the UI items relate to
     */
    private void showSheet(Sheet sheet) {
        try {
            // Any dialog still on screen is dismissed before the sheet is redrawn.
            DialogManager.dismissShowDialog();

            // Summary views lock the whole sheet, so no field can be edited there.
            if (activity.formViewModel.summaryState != FormSummaryFactory.FormSummaryState.NONE) {
                sheet.setIsLockedByField(true);
            }

            // Also refills spanList and the separator lists that the adapter and the dividers read
            // below.
            ArrayList<Field> fieldList = createSections(sheet);

            boolean sheetContainsPDFField = false;
            boolean invalidElementsFound = false;
            // Once a visible field other than a section is invalid, every later field marked
            // isProofForValidity is locked. For fields [A valid, B invalid, C proof], C is locked
            // and B stays as it is.
            for (Field field : fieldList) {
                if (!sheetContainsPDFField && field instanceof PDFField) {
                    sheetContainsPDFField = true;
                }
                // lock fields which need the preceding fields to be valid
                if (invalidElementsFound) {
                    if (field.isProofForValidity()) {
                        field.setIsLockedByField(true);
                    }
                }
                if (field.isVisible() && !(field instanceof Section) && !field.isValid()) {
                    invalidElementsFound = true;
                }
            }

            Fragment fragment = null;

            // The fragment in fragment_container is recolored together with this layout, so both
            // share the PDF or white background.
            if (getFragmentManager() != null) {
                fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            }

            if (sheetContainsPDFField) {
                if (fragment != null && fragment.getView() != null) {
                    fragment.getView().setBackgroundColor(getResources().getColor(R.color.colorFormElementPdfFieldBackground, null));
                }
                layout.setBackgroundColor(getResources().getColor(R.color.colorFormElementPdfFieldBackground, null));
            } else {
                if (fragment != null && fragment.getView() != null) {
                    fragment.getView().setBackgroundColor((getResources().getColor(R.color.white, null)));
                }
                layout.setBackgroundColor(getResources().getColor(R.color.white, null));
            }

            // Sub sheets and phones always hide the tabs; a tablet top-level sheet in a split
            // layout shows them only with the map feature. A full-screen tablet sheet leaves them
            // as they are.
            if (isSubSheetShowing()) {
                activity.tabLayout.setVisibility(View.GONE);

            } else if (EasysquareApplication.getInstance().isTablet()) {
                if(!activity.boxViewModel.isFullScreen) {
                    if(activity.boxViewModel.showMapFeature) {
                        activity.tabLayout.setVisibility(View.VISIBLE);
                    } else {
                        activity.tabLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                activity.tabLayout.setVisibility(View.GONE);
            }

            // The 12-column grid manager is installed once and kept; it replaces the linear
            // manager left by a choice list.
            if (!(rvForm.getLayoutManager() instanceof GridLayoutManager)) {
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 12);
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (activity.formViewModel.adapter == null) {
                            return 12;
                        }
                        int span = activity.formViewModel.adapter.getSpan(position);
                        // Spans come from the adapter: 6 gives half a row, while 0, negative
                        // values or values of 12 or more give a full row, as does a missing
                        // adapter.
                        return span > 0 && span < 12 ? span : 12;
                    }
                });

                rvForm.setLayoutManager(gridLayoutManager);
            }
            // The adapter is discarded when its exact class does not match the sheet: the chat
            // adapter for a non-chat sheet, or the plain adapter for a chat sheet.
            if (activity.formViewModel.adapter != null &&
                    ((activity.formViewModel.adapter.getClass().equals(ChatSheetRecyclerViewAdapter.class) && !sheet.isChat()) ||
                    (activity.formViewModel.adapter.getClass().equals(SheetRecyclerViewAdapter.class) && sheet.isChat()))) {
                activity.formViewModel.adapter = null;
            }

            // With an adapter and its two dividers at positions 0 and 1, everything is updated in
            // place: separator lists, session id, spans and fields. Chat sheets get a new chat
            // adapter first.
            if (activity.formViewModel.adapter != null && rvForm.getItemDecorationCount() >= 2) {
                RecyclerView.ItemDecoration topDecoration = rvForm.getItemDecorationAt(0);
                RecyclerView.ItemDecoration leftDecoration = rvForm.getItemDecorationAt(1);
                if (topDecoration instanceof CustomizableDivider && leftDecoration instanceof CustomizableDivider) {
                    ((CustomizableDivider) topDecoration).setSeparatorList(activity.formViewModel.topSeparatorList);
                    ((CustomizableDivider) leftDecoration).setSeparatorList(activity.formViewModel.leftSeparatorList);
                }
                activity.formViewModel.adapter.setSessionId(activity.formViewModel.getSessionID());
                activity.formViewModel.adapter.updateSpanList(activity.formViewModel.spanList);

                if(sheet.isChat()) {
                    setChatSheetRecyclerViewAdapter(fieldList);
                }

                activity.formViewModel.adapter.updateFieldList(fieldList);
                // The adapter is attached only when the list has none or holds something other
                // than a SheetRecyclerViewAdapter.
                if (rvForm.getAdapter() == null || !(rvForm.getAdapter() instanceof SheetRecyclerViewAdapter)) {
                    rvForm.setAdapter(activity.formViewModel.adapter);
                }
            } else {
                // Without a reusable setup the adapter is created if missing, a new top and left
                // divider pair is added, and the adapter is attached.
                if (activity.formViewModel.adapter == null) {
                    if(sheet.isChat()) {
                        setChatSheetRecyclerViewAdapter(fieldList);
                    } else {
                        activity.formViewModel.adapter = new SheetRecyclerViewAdapter(fieldList, activity.formViewModel.spanList, formElementControllerFactory, activity.formViewModel.getSessionID());
                    }
                } else {
                    if(sheet.isChat()) {
                        setChatSheetRecyclerViewAdapter(fieldList);
                    }
                }
                CustomizableDivider topCustomizableDivider = new CustomizableDivider(rvForm.getContext(), activity.formViewModel.topSeparatorList, DividerItemDecoration.HORIZONTAL);
                CustomizableDivider leftCustomizableDivider = new CustomizableDivider(rvForm.getContext(), activity.formViewModel.leftSeparatorList, DividerItemDecoration.VERTICAL);
                rvForm.addItemDecoration(topCustomizableDivider);
                rvForm.addItemDecoration(leftCustomizableDivider);
                rvForm.setAdapter(activity.formViewModel.adapter);
            }

            // Scrolling has a fixed priority: an explicit target UUID (placed 200 px from the top,
            // or the first row if not found), then the bottom for chat or first-time sheets, then
            // the choice field just left, then the top of a sub sheet.
            if (activity.formViewModel.scrollToUUID != null) {
                int position = activity.formViewModel.adapter.getPosition(activity.formViewModel.scrollToUUID);
                if (rvForm.getLayoutManager() instanceof GridLayoutManager) {
                    ((GridLayoutManager) rvForm.getLayoutManager()).scrollToPositionWithOffset(position != -1 ? position : 0, 200);
                    activity.formViewModel.formIdToCheckForScroll = activity.formViewModel.formID;
                }
                activity.formViewModel.scrollToUUID = null;
            } else if ((sheet.isChat() || !snappedToEnd) && sheet.shouldScrollToBottom()) {
                snappedToEnd = true;
                // The bottom is the last adapter position.
                rvForm.smoothScrollToPosition(activity.formViewModel.adapter.getItemCount() - 1);
            } else if (lastChoiceField != null) {
                int position = activity.formViewModel.adapter.getPosition(lastChoiceField);
                if (position != -1) {
                    rvForm.scrollToPosition(position);
                }
                lastChoiceField = null;
            } else if (!activity.formViewModel.subElementList.isEmpty()) {
                // A sub sheet scrolls to the top on a forward update, when no form has been
                // recorded yet, or when a different form is now shown; otherwise it keeps its
                // position.
                if ((activity.formViewModel.formIdToCheckForScroll == null) || scrollTop) {
                    rvForm.scrollToPosition(0);
                    activity.formViewModel.formIdToCheckForScroll = activity.formViewModel.formID;
                    scrollTop = false;
                } else if (!activity.formViewModel.formIdToCheckForScroll.equals(activity.formViewModel.formID)) {
                    rvForm.scrollToPosition(0);
                    activity.formViewModel.formIdToCheckForScroll = activity.formViewModel.formID;
                }
            }
        } catch (Exception x) {
            Timber.e(x);
        } finally {
            // Runs even when drawing fails, so the idling counter raised in onResume and
            // backToLastSheet is always lowered here.
            activity.decrementFormActivityIdlingResource();
        }
    }

    private void setChatSheetRecyclerViewAdapter(final ArrayList<Field> fieldList) {
        // Chat sheets draw no separators, so both separator lists are emptied before the chat
        // adapter is built.
        activity.formViewModel.topSeparatorList.clear();
        activity.formViewModel.leftSeparatorList.clear();

        activity.formViewModel.adapter = new ChatSheetRecyclerViewAdapter(fieldList, activity.formViewModel.spanList, formElementControllerFactory, activity.formViewModel.getSessionID());
    }

    /**
     * Empties the list and hides the tabs while the form pane stays in place; nothing happens
     * before the view exists.
     */
    void closeFormForSplitScreen() {
        if (rvForm != null) {
            rvForm.setAdapter(null);
            rvForm.requestLayout();
            activity.tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the selection, the form id, the list and the edit session. For full-screen boxes
     * closed by back press, it pops the back stack if possible, otherwise presses back for a real
     * form, and finishes the activity when there is no form or it is a dummy form.
     */
    private void closeForm(boolean closeWithbackpress) {
        activity.boxViewModel.removeSelection();
        activity.formViewModel.formID = null;
        closeFormForSplitScreen();
        activity.getEditSession().reset();
        if (activity.boxViewModel.isFullScreen && closeWithbackpress) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else if (activity.formViewModel.getLiveData() != null
                    && activity.formViewModel.getLiveData().getValue() != null
                    && activity.formViewModel.getLiveData().getValue().getId() != null
                    && !activity.formViewModel.getLiveData().getValue().getId().startsWith("dummy_")){
                activity.onBackPressed();
            } else {
                activity.finish();
            }
        }
    }

    /**
     * Removes the given fragment, pops the back stack and resets the edit session; with null
     * nothing is removed or committed.
     */
    private void removeFragmentFromStack(Fragment toRemove) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (toRemove != null) {
            ft.remove(toRemove);
            ft.commit();
            activity.getSupportFragmentManager().popBackStack();
            activity.getEditSession().reset();
        }
    }

    /**
     * Leaves the current choice field. It records the field for scrolling back, pops the back
     * stack when more than one entry exists, empties the choice navigation, removes the field from
     * the sub-element path and ends choice mode.
     */
    public void backToLastSheet() {
        if (activity.choiceViewModel != null) {
            leavingSheet = true;
            lastChoiceField = activity.choiceViewModel.getChoiceField().getUuid();
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
            }
            activity.formViewModel.choiceNavList.clear();
            activity.formViewModel.subElementList.remove(activity.choiceViewModel.getChoiceField().getUuid());
            activity.choiceViewModel = null;
            // Paired with the decrement in showSheet, which the following updateFormData reaches
            // when the sheet is drawn.
            activity.incrementFormActivityIdlingResource();
            // Leaving a popup redraws without animation, because the list behind it never changed;
            // an in-place list slides back.
            if (choiceListFragment != null && choiceListFragment.isAdded()) {
                choiceListFragment.dismiss();
                choiceListFragment = null;
                updateFormData(false, false);
            } else {
                updateFormData(false, true);
            }
        }
    }

    /**
     * Rearranges the form field array and generates all the element with the previous sections' specifications.
     * @param sheet the parent for the elements to relate
     * @return a linear form element structure for displaying all the form field elements in the FormFragment
     */
    private ArrayList<Field> createSections(Sheet sheet) {
        // Top separators and spans are rebuilt from scratch. spanList stays index-aligned with the
        // returned list: one span for each added entry.
        activity.formViewModel.topSeparatorList.clear();
        activity.formViewModel.spanList.clear();
        ArrayList<Field> list = new ArrayList<>();

        // The divider used by the choice list is removed, so it does not remain on the sheet.
        if (rvForm != null && choiceListDecor != null) {
            rvForm.removeItemDecoration(choiceListDecor);
            choiceListDecor = null;
        }

        // This flag is static, so the summary state applies to every form element at once.
        FormElement.isSummary = activity.formViewModel.summaryState != FormSummaryFactory.FormSummaryState.NONE;

        // Each visible section adds a header entry with span 12, then its listed sub-elements,
        // then a closing copy of the section with span 12.
        for (int i = 0; i < sheet.getSections().size(); i++) {
            Section topSection = sheet.getSections().get(i);
            if (!topSection.isVisible()) {
                continue;
            }

            //Cancel processing of section if within a chat sheet content is empty
            if (sheet.isChat() && topSection.getSubElements().isEmpty()) {
                continue;
            }

            if (activity.formViewModel.summaryState == FormSummaryFactory.FormSummaryState.SHORT) {
                //Skip all sections which are neither filled out nor visible in print
                if (!topSection.isFilledOut() && topSection.getVisibility() != FormElement.Visibility.PRINT) {
                    continue;
                }
            }

            // Locks are reset on every build, because the lock passes below only ever set them.
            topSection.setSectionHeader(true);
            topSection.setIsLockedByField(false);

            list.add(topSection);
            activity.formViewModel.spanList.add(12);

            if (!topSection.getSubElements().isEmpty()) {
                for (int j = 0; j < topSection.getSubElements().size(); j++) {
                    Field subsection = topSection.getSubElements().get(j);

                    subsection.setIsLockedByField(false);
                    subsection.setShowInvalidIcon(activity.formViewModel.getFormEditSession().isShowInValidIcon());

                    //Filter out invisible fields unless they are auto locking checkbox or signature fields
                    if (!subsection.isVisible() && !(subsection.isVisible() || subsection.isAutoLock() && (subsection instanceof CheckBoxField || subsection instanceof SignatureField))) {
                        continue;
                    }

                    // Separators are recorded only for non-collapsible sections whose style is not
                    // "border"; the first sub-element also takes the section's top separator.
                    if (!topSection.getCollapsible() && !topSection.getStyle().equals("border")) {
                        if (subsection.hasTopSeparator() || (j == 0 && topSection.hasTopSeparator())) {
                            activity.formViewModel.topSeparatorList.add(subsection.getUuid());
                        }

                        if (subsection.hasLeftSeparator()) {
                            activity.formViewModel.leftSeparatorList.add(subsection.getUuid());
                        }
                    }

                    // A read-only sheet, or a filled auto-lock checkbox or signature, locks every
                    // entry already listed, except invalid sections of an editable sheet. Buttons
                    // with a supported action stay unlocked, so filling such a field locks
                    // everything above it.
                    if(!sheet.isEditable() || ((subsection.isAutoLock() && (subsection instanceof CheckBoxField || subsection instanceof SignatureField)) && subsection.isFilledOut())) {
                        for (Field field: list) {
                            if(field instanceof Section && sheet.isEditable() && !field.isValid()) {
                                continue;
                            }
                            field.setIsLockedByField(!(field instanceof ButtonField && isButtonActionSupported((ButtonField) field, sheet)));
                        }
                        if(!sheet.isEditable()) {
                            // The current field itself is locked only on read-only sheets; a
                            // filled auto-lock field on an editable sheet stays as it is.
                            subsection.setIsLockedByField(!(subsection instanceof ButtonField && isButtonActionSupported((ButtonField) subsection, sheet)));
                        }
                    }

                    // lock Buttons whose action are not supported by the service.
                    if (subsection instanceof ButtonField && !subsection.isAutoLock()) {
                        // A button without auto-lock is locked exactly when its action is not
                        // supported.
                        subsection.setIsLockedByField(!isButtonActionSupported((ButtonField) subsection, sheet));
                    }

                    // Only non-collapsible, non-"border" sections add their sub-elements as rows;
                    // an invisible checkbox kept by the filter above is left out here.
                    if(!topSection.getCollapsible() && !topSection.getStyle().equals("border") && (subsection.isVisible() || !(subsection instanceof CheckBoxField))) {
                        activity.formViewModel.spanList.add(subsection.getSpan(EasysquareApplication.getInstance().isTablet()));

                        list.add(subsection);
                    }
                }
            }
            // The closing copy of the section carries the section's bottom separator, and only
            // when the section has a visible child and sub-elements.
            Section emptySection = new Section(topSection);
            emptySection.setSectionHeader(false);
            emptySection.setSectionHeaderUuid(topSection.getUuid());
            if(topSection.hasBottomSeparator() && topSection.hasVisibleChild() && !topSection.getCollapsible() && !topSection.getStyle().equals("border")) {
                if(!topSection.getSubElements().isEmpty()) {
                    activity.formViewModel.topSeparatorList.add(emptySection.getUuid());
                }
            }
            activity.formViewModel.spanList.add(12);
            list.add(emptySection);
        }

        // an element takes the rest of its row when the next element does not fit into it anymore
        int currentTotalSpan = 0;
        // The last entry of each row is stretched to fill the row. Spans [12,6,6,6,12] become
        // [12,6,6,12,12]: the third 6 would not fit beside the next one. The final entry always
        // takes whatever remains.
        for (int i = 0; i < activity.formViewModel.spanList.size(); i++) {
            int span = activity.formViewModel.spanList.get(i) > 0 && activity.formViewModel.spanList.get(i) < 12 ? activity.formViewModel.spanList.get(i) : 12;
            int span2 = i + 1 < activity.formViewModel.spanList.size() ? activity.formViewModel.spanList.get(i + 1) : 0;
            int remainingSpan = 12 - currentTotalSpan;
            if (span + span2 <= remainingSpan && span2 != 0) {
                currentTotalSpan += span;
            } else {
                currentTotalSpan = 0;
                span = remainingSpan;
            }
            activity.formViewModel.spanList.set(i, span);
        }

        return list;
    }

    /**
     * Looks up the action by the hash of its id. Actions that need an unlocked form are stopped
     * while the form still syncs. The default load dialog is shown only when processAction reports
     * that no other dialog took over.
     */
    @Override
    public void onActionButtonClick(int actionId) {
        if (activity.formViewModel.getFormEditSession() != null) {
            ActionExecutor executor = activity.formViewModel.getFormEditSession().actionExecutor();
            final Action action = executor.getActionWithIdHash(actionId);
            //Actions requiring an unlocked form are not executed while the form is still being synchronized
            if (action != null) {
                if (action.isRequiresUnlockedForm()) {
                    if (isFormStillLockedForSynchronizing()) {
                        return;
                    }
                }

                boolean shouldDefaultDialogShow = processAction(executor, action, false);

                if (shouldDefaultDialogShow) {
                    DialogManager.showLoadFormAndExecuteActionsDialog(getContext(), false, action);
                }
            } else {
                // An unknown id shows an error dialog; dismissing it redraws the current parent as
                // a sheet.
                activity.showBasicDialog((dialog, which) -> {
                    dialog.dismiss();
                    showSheet((Sheet) activity.formViewModel.currentParent);
                }, R.string.form_errorvalid2);
            }
        }
    }

    /**
     * First clears finished queue state for this form, then treats it as locked only if the
     * journal still has a transaction pending for its original id, showing an info dialog in that
     * case.
     */
    private boolean isFormStillLockedForSynchronizing() {
        Form form = activity.formViewModel.getLiveData().getValue();
        if(form != null && currentService != null) {
            currentService.getQueueController().resetFastlaneIfEmpty();
            currentService.getQueueController().removeTransactionIfFinished(form.getOriginalId());
            if (currentService.getPendingTransactionsJournal() != null &&
                    currentService.getPendingTransactionsJournal().isFormPending(form.getOriginalId())) {
                currentService.getQueueController().resetFastlaneIfEmpty();
                DialogManager.showDialog(activity,
                        getString(R.string.form_syncdialog_title),
                        getString(R.string.form_syncdialog_text),
                        getString(R.string.form_syncdialog_button),
                        null,
                        null,
                        null);

                return true;
            }
        }
        return false;
    }

    /**
     * Maps the executor's response to a dialog. A confirmation request re-runs the action as
     * confirmed, a wait-for-server request shows a dialog that can abort the transaction, and a
     * processed server action shows the load dialog. The result is true only if none of these
     * applies and the action could be processed.
     */
    private boolean processAction(ActionExecutor executor, Action selectedAction, boolean userHadConfirmed) {
        boolean returnValue = false;
        boolean isWaitForResponseDialogScheduled;

        ServerActionType type = selectedAction.getType() instanceof ServerActionType ? (ServerActionType) selectedAction.getType() : null;
        //Process the received action by the ActionExecutor
        ActionExecutor.ActionResponse actionResponse = executor.processAction(selectedAction, userHadConfirmed, type != null && type.isWaitForResponse());

        isWaitForResponseDialogScheduled = actionResponse.equals(ActionExecutor.ActionResponse.CONFIRMATION_DIALOG_REQUESTED);
        if (isWaitForResponseDialogScheduled) {
            // Confirming calls processAction again with userHadConfirmed set; the result of that
            // second call is not used.
            DialogManager.showConfirmationDialog(activity, selectedAction.getConfirmation(), (dialog, which) -> processAction(executor, selectedAction, true), (dialog, which) -> dialog.dismiss());
        }

        if (actionResponse.equals(ActionExecutor.ActionResponse.WAIT_FOR_SERVER_DIALOG_REQUESTED)) {
            isWaitForResponseDialogScheduled = true;

            DialogManager dialogManager = new DialogManager(activity);
            dialogManager.showWaitingForServerDialog((dialogInterface, i) -> {
                dialogInterface.dismiss();

                // The transaction to abort is found through the service id of the edit session,
                // not through this fragment's service.
                String serviceID = activity.formViewModel.getFormEditSession().getServiceId();
                if (ESQAccountManager.getInstance().getService(serviceID) != null &&
                        ESQAccountManager.getInstance().getService(serviceID).getQueueController() != null) {
                    EsqService service = ESQAccountManager.getInstance().getService(serviceID).getQueueController().getParentEsqService();
                    if (service != null) {
                        service.abortTransaction(activity);
                    }
                }
            });
        }

        if (actionResponse.equals(ActionExecutor.ActionResponse.SERVER_ACTION_PROCESSED)) {
            DialogManager.showLoadFormAndExecuteActionsDialog(getContext(), false, selectedAction);
            isWaitForResponseDialogScheduled = true;
        }

        returnValue = !isWaitForResponseDialogScheduled && !actionResponse.equals(ActionExecutor.ActionResponse.ACTION_COULD_NOT_BE_PROCESSED);

        return returnValue;
    }

    @Override
    public void onFormSaved(final String newFormId) {
        // Resets the edit session only when the journal entry for the new form id was made by this
        // session.
        if (currentService != null && activity.formViewModel != null) {
            TransactionInfo info = currentService.getPendingTransactionsJournal().getTransactionInfoForFormId(newFormId);
            if (info != null && activity.formViewModel.getFormEditSession() != null && info.sessionId.equals(activity.formViewModel.getFormEditSession().getSessionId())) {
                activity.formViewModel.getFormEditSession().reset();
            }
        }
    }

    @Override
    public void onActionCompleted(String url, TransactionInfo info) {
        // After a successful template-based action, reported as "200", the earlier local copy is
        // deleted and the form id cleared.
        if (info.isFromTemplate() && url.equals("200")) {
            activity.formViewModel.deleteFormFromDB(info.previousId);
            activity.formViewModel.formID = null;
        }
    }

    @Override
    public void onError(TransactionInfo info, String errorMessage) {
        if (activity != null) {
            // Errors of non-waiting server actions, close-form actions aside, go through the
            // close-or-keep decision; all other errors are shown in a dialog.
            if (info.serverActionType != null && !info.serverActionType.isWaitForResponse()) {
                if (activity.formViewModel != null && !(info.serverActionType instanceof CloseFormActionType)) {
                    checkCloseOrLetOpenForm(info);
                }
            } else {
                activity.showBasicDialog((dialog, which) -> dialog.dismiss(), errorMessage);
            }
        }
    }

    /*
    * Waits until the box has finished loading and then navigates to the form with the given id.
    */
    public void loadRemainingData(final String formID, final boolean isFormInOriginalBoxlist) {
        Thread loadDataThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (activity.boxViewModel.isLoading && !isFormInOriginalBoxlist) {
                        Thread.sleep(100);
                    }
                    DialogManager.dismissShowDialog();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The "CN_NOTICE" box opens the form head directly instead of going
                            // through a deep link.
                            if (activity.boxViewModel.boxID.equals("CN_NOTICE")) {
                                activity.onFormHeadClicked(formID, activity.boxViewModel.isQuickMarked, true);
                            } else {
                                Uri uri = DeepLinkURIParser.createURI(activity.boxViewModel.serviceID, activity.boxViewModel.boxID, null, formID, "deeplink");
                                if (activity.formViewModel.getBoxID() != null) {
                                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
                                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                                    // The "ESQ_MESSAGES" and "TN_MSGGRP" boxes remove this
                                    // fragment and reset the session, and they finish the activity
                                    // when no "flf" fragment is left.
                                    if (activity.formViewModel.getBoxID().equals("ESQ_MESSAGES") || activity.formViewModel.getBoxID().equals("TN_MSGGRP")) {
                                        if (fragment != null) {
                                            ft.remove(fragment);
                                            ft.commit();
                                            activity.getSupportFragmentManager().popBackStack();
                                            if (activity.getEditSession() != null) {
                                                activity.getEditSession().reset();
                                            }
                                            if (activity.getSupportFragmentManager().findFragmentByTag("flf") == null) {
                                                activity.finish();
                                            }
                                        }
                                    } else {
                                        if (activity != null && activity.getEditSession() != null) {
                                            activity.getEditSession().resetEdited();
                                        }
                                    }
                                }
                                // On tablets, a form that newly appeared in the box restarts the
                                // activity with a backward animation and disables the box check.
                                // Otherwise a new form activity starts forward, and formMustReload
                                // makes onResume reload.
                                if(EasysquareApplication.getInstance().isTablet()) {
                                    if ((activity.boxViewModel.containsForm(formID)) &&
                                            !isFormInOriginalBoxlist) {
                                        activity.boxViewModel.disableBoxCheck = true;
                                        Intent i = IntentUtils.getFormActivityIntent(activity.boxViewModel.serviceID, activity.boxViewModel.boxID, true, false, uri);
                                        activity.startActivityBackAnimation(i);
                                        activity.finish();
                                    } else {
                                        Intent i = IntentUtils.getFormActivityIntent(activity.boxViewModel.serviceID, activity.boxViewModel.boxID, false, true, uri);
                                        if (activity.getSupportFragmentManager().findFragmentByTag(TAG) != null && !activity.formViewModel.doesBoxContainForm()) {
                                            if(activity != null && activity.getEditSession() != null) {
                                                activity.getEditSession().resetEdited();
                                            }
                                        }
                                        formMustReload = true;
                                        activity.startActivityForwardAnimation(i);
                                    }
                                } else {
                                    // On phones a newly contained form is reopened in place
                                    // through back press and onFormHeadClicked, while a chat
                                    // adapter restarts the activity as on tablets.
                                    if ((activity.boxViewModel.containsForm(formID)) && !isFormInOriginalBoxlist) {
                                        if (!(activity.formViewModel.adapter instanceof ChatSheetRecyclerViewAdapter)) {
                                            activity.onBackPressed();
                                            activity.onFormHeadClicked(formID, false);
                                        } else {
                                            activity.boxViewModel.disableBoxCheck = true;
                                            final Intent intent = IntentUtils.getFormActivityIntent(activity.boxViewModel.serviceID, activity.boxViewModel.boxID, true, false, uri);
                                            activity.startActivityBackAnimation(intent);
                                            activity.finish();
                                        }
                                    } else {
                                        final Intent intent = IntentUtils.getFormActivityIntent(activity.boxViewModel.serviceID, activity.boxViewModel.boxID, false, true, uri);
                                        formMustReload = true;
                                        activity.startActivityForwardAnimation(intent);
                                    }
                                }
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    Timber.e("Error: %s", e.getMessage());
                }
            }
        };
        loadDataThread.start();
    }

    @Override
    public void onTransactionFinished(TransactionInfo info, String url, String contentType) {
        try {
            // Without a form view model or edit session there is nothing to update, so the event
            // is ignored.
            if (activity.formViewModel == null || activity.formViewModel.getFormEditSession() == null) {
                return;
            }

            // A transaction that renamed the open form moves this fragment to the new id and marks
            // it for the reload check in onResume.
            if (activity.formViewModel.formID != null && activity.formViewModel.formID.equals(info.previousId)) {
                activity.formViewModel.formID = info.newId;
                formMustReload = true;
            }

            // Transactions from another session only lead to a close check when they concern this
            // form, by id or original id, and are not close-form actions; the template cleanup
            // then runs.
            if (!Objects.equals(info.sessionId, activity.formViewModel.getFormEditSession().getSessionId())) {
                if (activity.formViewModel.formID != null && !(info.serverActionType instanceof CloseFormActionType) && (activity.formViewModel.formID.equals(info.previousId) || activity.formViewModel.getLiveData().getValue().getOriginalId().equals(info.originalId))) {
                    checkCloseOrLetOpenForm(info, url, false);
                }
                onActionCompleted(url, info);
                return;
            }
            // Only the last action for an original id goes on to link handling and the upload
            // status refresh.
            if (!info.isLastActionForOriginalId()) {
                return;
            }

            Intent navigationIntent = null;
            Uri uri = null;
            ESQAccount account = activity.mainViewModel.getAccountManager().getCurrentAccount();
            EsqService service = account != null ? account.getService(activity.boxViewModel.serviceID) : null;
            if (url != null) {
                // The returned url is turned into an intent and a uri using the service's XU class
                // when a service exists.
                navigationIntent = ESQLinkUtil.getNavigationIntent(url, service != null ? service.getXuClass() : null);
            }

            if (url != null) {
                uri = ESQLinkUtil.getUri(url, service != null ? service.getXuClass() : null);
            }

            if (uri != null && ESQLinkUtil.getLinkNavigationType(uri) != ESQLinkUtil.LinkNavigationType.unknown) {
                // Known link types other than deeplink and openform close the form before
                // navigating.
                if (isAdded() && ESQLinkUtil.getLinkNavigationType(uri) != ESQLinkUtil.LinkNavigationType.deeplink && ESQLinkUtil.getLinkNavigationType(uri) != ESQLinkUtil.LinkNavigationType.openform) {
                    DialogManager.dismissShowDialog();
                    closeForm(false);
                }
                // An openform link refreshes the box, noting whether the form was in it before the
                // refresh, and then hands off to loadRemainingData.
                if (ESQLinkUtil.getLinkNavigationType(uri) == ESQLinkUtil.LinkNavigationType.openform) {
                    DialogManager.showWaitingForServerDialog(getActivity());
                    final String formID = uri.getQueryParameter("id");
                    if (formID != null) {
                        boolean containsForm = true;
                        if (!activity.boxViewModel.containsForm(formID)) {
                            activity.boxViewModel.onTransactionFinished(activity.mainViewModel.hasConnectivity(), true);
                            containsForm = false;
                        } else {
                            activity.boxViewModel.onTransactionFinished(activity.mainViewModel.hasConnectivity(), true);
                        }
                        loadRemainingData(formID, containsForm);
                    }
                } else if (navigationIntent != null) {
                    DialogManager.dismissShowDialog();
                    startActivity(navigationIntent);
                }
            } else if (isAdded() && (url == null || !url.startsWith("http"))) {
                // A null url or one that is not http closes any dialog; a "200" result refreshes
                // the box and, in a split layout, shows a dummy form in place of the old one.
                DialogManager.dismissShowDialog();
                if (url != null && url.equals("200")) {
                    activity.boxViewModel.onTransactionFinished(activity.mainViewModel.hasConnectivity(), true);
                    if (!activity.boxViewModel.isFullScreen) {
                        Form dummyForm = new Form();
                        dummyForm.setXmlId("dummy_" + UUID.randomUUID().toString());
                        updateAdapter(dummyForm);
                    }
                }
                // Server actions other than close-form then decide whether the form stays open.
                if (info.serverActionType != null && !(info.serverActionType instanceof CloseFormActionType)) {
                    if (activity.formViewModel != null) {
                        checkCloseOrLetOpenForm(info, url);
                    } else {
                        closeForm(true);
                    }
                }
            } else {
                DialogManager.dismissShowDialog();
                // A single activity is started. A query parameter name containing "apptarget"
                // opens the in-app browser. A missing uri opens nothing.
                boolean inAppTarget = false;
                for (String key : uri != null ? uri.getQueryParameterNames() : Collections.<String>emptySet()) {
                    if (key.contains("apptarget")) {
                        inAppTarget = true;
                    }
                }
                if (uri != null) {
                    startActivity(inAppTarget ? IntentUtils.getInAppBrowserIntent(uri) : IntentUtils.getActionViewIntent(uri, false));
                }
            }

            // Every result that passes the last-action check also refreshes the box's upload
            // status and its list.
            if (activity.boxViewModel != null) {
                activity.boxViewModel.updateUploadStatus();
                if (activity.boxViewModel.adapter != null) {
                    activity.boxViewModel.adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            // Any failure in this handling is only logged, so the callback never throws back into
            // the service.
            Timber.e(ex);
        }
    }

    /**
     * Handles the form's actions once the transaction has been put within the queue.
     * @param transactionInfo containing all the data related to the transaction
     */
    @Override
    public void onTransactionQueued(TransactionInfo transactionInfo) {
        // Redraws the form and stores it locally as soon as the transaction is queued.
        if (activity.formViewModel.getLiveData() != null && activity.formViewModel.getLiveData().getValue() != null) {
            updateAdapter(activity.formViewModel.getLiveData().getValue());

            activity.formViewModel.storeCurrentFormToDb();
        }

        if (activity.formViewModel.getFormEditSession() != null && transactionInfo.sessionId != null && !transactionInfo.sessionId.isEmpty()) {
            // A non-waiting action from a real session clears the session's edited state, because
            // its result does not have to be awaited.
            if (transactionInfo.serverActionType != null && !transactionInfo.serverActionType.isWaitForResponse()) {
                activity.formViewModel.getFormEditSession().resetEdited();
            }
        }

        if (transactionInfo.serverActionType != null && !(transactionInfo.serverActionType instanceof CloseFormActionType) && !transactionInfo.serverActionType.isWaitForResponse()) {
            if (activity.formViewModel != null) {
                checkCloseOrLetOpenForm(transactionInfo);
            } else {
                closeForm(true);
            }
        }

    }

    /**
     * Defaults to no url and closing by back press.
     */
    private void checkCloseOrLetOpenForm(TransactionInfo info) {
        checkCloseOrLetOpenForm(info, null);
    }

    /**
     * Defaults to closing by back press.
     */
    private void checkCloseOrLetOpenForm(TransactionInfo info, String url) {
        checkCloseOrLetOpenForm(info, url, true);
    }

    /*
    * Closes the form after a waiting transaction succeeded, or after a non waiting transaction which locks the form
    * or stems from a template; otherwise the form may be closed with back press.
    */
    private void checkCloseOrLetOpenForm(TransactionInfo info, String url, Boolean closeWithBackPress) {
        // A waiting action closes the form only on a "200" result. A non-waiting action closes it
        // when it locks forms or comes from a template; otherwise back press is allowed to close
        // the form.
        if (info.serverActionType.isWaitForResponse() && url != null && url.equals("200")) {
            closeForm(closeWithBackPress);
        } else if (!info.serverActionType.isWaitForResponse()) {
            if (info.serverActionType.isLocksForm()) {
                closeForm(closeWithBackPress);
            } else if (info.isFromTemplate()) {
                closeForm(closeWithBackPress);
            } else if (!info.serverActionType.isWaitForResponse()) {
                activity.setCanCloseFormWithBackpress(true);
            } else {
                activity.formViewModel.loadCurrentForm();
            }
        }
    }

    @Override
    public void onBaseElementChanged(BaseElement changedElement) {
        // Any change to an element redraws the whole current form.
        updateAdapter(activity.formViewModel.getLiveData().getValue());
    }

    private boolean isSubSheetShowing() {
        // A sub sheet is shown whenever the navigation path holds at least one element.
        return activity.formViewModel.subElementList.size() > 0;
    }

    private boolean isFullscreen() {
        return activity.boxViewModel.isFullScreen;
    }

   private boolean isButtonActionSupported(final ButtonField bf, final Sheet sh) {
        String url = bf.getUrl();
        boolean result = true;
        if (url.startsWith("oppc://action")) {
            boolean existent = false;
            boolean hasActions = sh.getParentForm().getActions().size() > 0;
            for (Action action : sh.getParentForm().getActions()) {
                if (url.contains(action.getId())) {
                    existent = true;
                    break;
                }
            }
            // box actions are only checked when the form has no actions of its own
            if (!existent && hasActions == false && activity.boxViewModel != null && activity.boxViewModel.actions != null) {
                for (Action action : activity.boxViewModel.actions) {
                    if (url.contains(action.getId())) {
                        return result;
                    }
                }
            }
            return existent;
        }
        return result;
    }

    @Override
    public void onSaveFormAction() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On tablets the content width is recomputed on configuration changes, with a third of the
        // screen kept for the left pane.
        if (EasysquareApplication.getInstance().isTablet()) {
            calculateWidthForFormView();
        }
    }

    private void calculateWidthForFormView() {
        float formWidth;
        float currentScreenWidth;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int margin = (int) getResources().getDimension(R.dimen.form_primary_margin);
        currentScreenWidth = Utils.pxToDp(metrics.widthPixels, activity);
        // With a 1000 dp screen, 330 dp is kept for the left pane, twice the margin is taken from
        // the rest, and the result is converted to pixels.
        float totalLeftRepresentation = currentScreenWidth / 100 * 33;
        formWidth = Utils.dpToPx((int) (currentScreenWidth - totalLeftRepresentation - (margin * 2)), activity);
        TabletUtils.adjustContentWidth(layout, (int) formWidth);
    }

    /**
     * A tap on a leaf choice selects it, and for single choice returns to the sheet at once. A tap
     * on a parent choice opens its level, animated unless it is a popover in a split layout.
     */
    private View.OnClickListener choiceListener = view -> {
        Choice choice = (Choice) view.getTag();

        if (choice.isLeafNode()) {
            if (activity.choiceViewModel != null) {
                activity.choiceViewModel.selectChoiceInModel(choice);

                if (activity.choiceViewModel != null && !activity.choiceViewModel.isMultipleChoiceField()) {
                    backToLastSheet();
                }
            }
        } else {
            activity.formViewModel.choiceNavList.add(choice.getUuid());
            updateFormData(true, !activity.choiceViewModel.getChoiceField().isInPopover() || activity.boxViewModel.isFullScreen);
        }
    };
}
