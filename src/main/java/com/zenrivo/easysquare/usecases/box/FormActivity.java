/*
 * Reads the box, service, map, layout and summary settings from the intent and builds the box view
 * model through a factory, then places the list and map fragments and watches the box and form
 * live data. When a box arrives, the toolbar is updated and any pending form is opened. When a
 * form arrives, a FormFragment is added or the existing one is redrawn. Back first steps out of
 * choices and sub-sheets, then leaves the form for the list, and only then leaves the screen.
 * Permission results go to the asking field, the QR listener or the map fragment.
 */
package com.zenrivo.easysquare.usecases.box;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrivo.easysquare.AuthenticatedBaseActivity;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.common.QRCaptureFragment;
import com.zenrivo.easysquare.data.boxlist.Box;
import com.zenrivo.easysquare.data.boxlist.FormHead;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.editsession.EditScriptManager;
import com.zenrivo.easysquare.editsession.FormEditSession;
import com.zenrivo.easysquare.editsession.FormSummaryFactory;
import com.zenrivo.easysquare.usecases.box.choice.ChoiceViewModel;
import com.zenrivo.easysquare.usecases.box.map.MapFragment;
import com.zenrivo.easysquare.usecases.navigation.DeepLinkURIParser;
import com.zenrivo.easysquare.util.FileUtils;
import com.zenrivo.easysquare.viewmodel.BoxViewModel;
import com.zenrivo.easysquare.viewmodel.FormViewModel;

/**
 * The screen of one box: the form list ("flf") and, when the box shows a map, the map ("mf") in a
 * pager with tabs, and the open form ("ff") beside the list (split view) or over it (full screen).
 * Started by IntentUtils.getFormActivityIntent (extras "s_id", "b_id", "m_show", "b_fs", data = a
 * deep link naming the form to open) or getFormSummaryIntent ("f_id", "s_id", "form_summary_state").
 */
public class FormActivity extends AuthenticatedBaseActivity implements QRCaptureFragment.QRScannerActivity {

    /**
     * Request codes that onRequestPermissionsResult routes: camera results go to the field's
     * permission listener or the QR listener, and location results go to the map fragment.
     */
    public static final int REQUEST_CAMERA = 700;
    public static final int REQUEST_MAP_LOCATION = 9876;

    public FormViewModel formViewModel;
    public BoxViewModel boxViewModel;
    /**
     * While this is set, back steps through the choice navigation before anything else; opening a
     * form clears it.
     */
    @Nullable
    public ChoiceViewModel choiceViewModel;
    public TabLayout tabLayout;
    public View flfContainer;
    public ViewPager fragmentPager;

    private String serviceID;
    private String boxID;
    private FormSummaryFactory.FormSummaryState summaryState;
    /**
     * A form waiting for the box to arrive. It is cleared before it opens and is kept in the saved
     * state across recreation.
     */
    private String formIdToOpen;
    /**
     * Set by setForceReload. The next form click reloads the box first and clears the flag.
     */
    private boolean forceReload;
    private boolean canCloseFormWithBackpress;
    /**
     * Receives the camera grant when no field has registered a permission listener.
     */
    private QRCaptureFragment.QRCodeListener qrCodeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerViewModel.setShowDrawer(false);
        setContentView(R.layout.activity_form);

        serviceID = getIntent().getStringExtra("s_id");
        boxID = getIntent().getStringExtra("b_id");
        boolean showMap = getIntent().getBooleanExtra("m_show", false);
        // Without the extra, a phone defaults to full screen and a tablet to split view.
        boolean isFullScreen = getIntent().getBooleanExtra("b_fs", !EasysquareApplication.getInstance().isTablet());
        // The stored int is matched back to its enum by value. An absent or unknown value leaves
        // NONE.
        summaryState = FormSummaryFactory.FormSummaryState.NONE;
        int summaryValue = getIntent().getIntExtra("form_summary_state", FormSummaryFactory.FormSummaryState.NONE.getValue());
        for (FormSummaryFactory.FormSummaryState state : FormSummaryFactory.FormSummaryState.values()) {
            if (state.getValue() == summaryValue) summaryState = state;
        }
        // An absent box id becomes empty, so the view model and the form calls always get a
        // non-null id.
        if (boxID == null) boxID = "";

        // the form to open comes either from the summary intent or from a deep link
        formIdToOpen = savedInstanceState == null ? getIntent().getStringExtra("f_id") : savedInstanceState.getString("f_id");
        Uri data = savedInstanceState == null ? getIntent().getData() : null;
        if (formIdToOpen == null && data != null) {
            DeepLinkURIParser parser = DeepLinkURIParser.withUri(data);
            if (parser != null) formIdToOpen = parser.getFormid();
        }

        // These copies let the anonymous factory see the values. The factory runs only when the
        // provider holds no BoxViewModel yet, so after rotation the existing model keeps its first
        // arguments.
        final String sid = serviceID, bid = boxID;
        boxViewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new BoxViewModel(sid, bid, showMap, isFullScreen);
            }
        }).get(BoxViewModel.class);
        // the form list's adapter also serves the edit session (ids of the box's forms), so it
        // exists with or without the list
        if (boxViewModel.adapter == null) {
            boxViewModel.adapter = new FormHeadAdapter(this, boxViewModel);
        }
        formViewModel = new ViewModelProvider(this).get(FormViewModel.class);
        // The form view model outlives the activity, so each new activity hands itself over again.
        formViewModel.setContext(this);

        flfContainer = findViewById(R.id.flf_container);
        fragmentPager = findViewById(R.id.form_pager);
        tabLayout = findViewById(R.id.tab_layout);
        initView(null);
        initPager();

        if (summaryState != FormSummaryFactory.FormSummaryState.NONE) {
            // a summary is a stored form that its box does not list; it is shown alone
            boxViewModel.disableBoxCheck = true;
            flfContainer.setVisibility(View.GONE);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            // The tag checks reuse fragments restored after recreation instead of adding second
            // copies. commitNow places them before the observers below are attached.
            if (fm.findFragmentByTag("flf") == null) {
                fm.beginTransaction().replace(R.id.flf_page, new FormListFragment(), "flf").commitNow();
            }
            if (boxViewModel.showMapFeature && fm.findFragmentByTag("mf") == null) {
                fm.beginTransaction().replace(R.id.mf_page, new MapFragment(), "mf").commitNow();
            }
        }

        // The pending id is copied and cleared before the form opens, so a later box update does
        // not open it again.
        boxViewModel.getLiveData().observe(this, box -> {
            if (box == null) return;
            updateToolBarTextViews(boxViewModel.boxTitle, boxViewModel.boxSubTitle);
            // While a form is shown the tabs stay as they are. updateContainers sets them again
            // when the list returns.
            if (tabLayout != null && !isFormShowing()) {
                tabLayout.setVisibility(boxViewModel.showMapFeature ? View.VISIBLE : View.GONE);
            }
            if (formIdToOpen != null) {
                String formId = formIdToOpen;
                formIdToOpen = null;
                onFormHeadClicked(formId, boxViewModel.isQuickMarked);
            }
        });
        // A null value reaches showForm too, for a failed load or a form left with back.
        formViewModel.getLiveData().observe(this, this::showForm);

        // Popping the form off the back stack shows the list again through this listener.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateContainers);

        // the form to open waits for the box (the summary's box is usually in the cache already)
        if (summaryState == FormSummaryFactory.FormSummaryState.NONE || boxViewModel.getLiveData().getValue() == null) {
            // This is the plain load. onFormHeadClicked calls it with true after setForceReload.
            boxViewModel.startBoxListCall(mainViewModel.hasConnectivity(), false);
        }
        // Sets the containers for a form fragment restored after recreation.
        updateContainers();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a form still waiting for its box is kept. Once a form has opened, the field is
        // null.
        outState.putString("f_id", formIdToOpen);
    }

    /**
     * The pager holds the list page and, for boxes with a map, the map page; both are children of
     * the pager in the layout.
     */
    private void initPager() {
        // Pages and titles are matched by index: 0 is the list, 1 the map.
        final int[] pages = {R.id.flf_page, R.id.mf_page};
        final String[] titles = {getString(R.string.form_tab_list), getString(R.string.form_tab_map)};
        fragmentPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Without a map only the list page exists, so position 1 is never asked for.
                return boxViewModel.showMapFeature ? 2 : 1;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // The pages already sit in the layout, so they are looked up rather than inflated,
                // and destroyItem leaves them in place.
                return container.findViewById(pages[position]);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // The tab texts come from getPageTitle.
        tabLayout.setupWithViewPager(fragmentPager);
        tabLayout.setVisibility(boxViewModel.showMapFeature ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initView(View parentView) {
        super.initView(parentView);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back, so it also steps out of sub-sheets and the form before leaving the
        // screen.
        onBackPressed();
        return true;
    }

    public void updateToolBarTextViews(String title, String subTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // An empty subtitle is passed as null, so the bar shows no empty second line.
            actionBar.setSubtitle(subTitle == null || subTitle.isEmpty() ? null : subTitle);
        }
    }

    /**
     * Opens the form with this id from the box: the selection is marked, the form is loaded through
     * the form view model (from the server or the cache) and shown by FormFragment once it arrives.
     *
     * @param isQuickMarked whether the box marks its forms for quick access (kept with the box)
     */
    public void onFormHeadClicked(String formId, boolean isQuickMarked) {
        onFormHeadClicked(formId, isQuickMarked, false);
    }

    /**
     * @param deleteEditScript drops a stored edit script of this form, so the server's form is
     *                         shown unchanged
     */
    public void onFormHeadClicked(String formId, boolean isQuickMarked, boolean deleteEditScript) {
        if (formId == null) return;
        boxViewModel.isQuickMarked = isQuickMarked;
        // The selection and form state are left untouched here, and the pending id is opened by
        // the box observer.
        if (forceReload) {
            // the box is reloaded first; the form opens when the new box arrives
            forceReload = false;
            formIdToOpen = formId;
            boxViewModel.startBoxListCall(mainViewModel.hasConnectivity(), true);
            return;
        }
        Box box = boxViewModel.getLiveData().getValue();
        // formHead is null when no box is cached or the box does not list the form, as with a
        // summary.
        FormHead formHead = box != null ? box.getFormHead(formId) : null;
        boxViewModel.selectForm(formId);
        // The previous form's choice, sub-sheet and choice stacks and its adapter are dropped, so
        // none of its navigation carries over to the new form.
        choiceViewModel = null;
        formViewModel.resetForm();
        formViewModel.subElementList.clear();
        formViewModel.choiceNavList.clear();
        formViewModel.adapter = null;
        // an edit script left open (the screen ended before the form was left) is replayed onto the loaded form
        boolean resumeEditScript = !deleteEditScript && FileUtils.doesFileExist(EditScriptManager.getEditScriptFileName(mainViewModel.getAccountManager().getCurrentAccount(), formId));
        formViewModel.init(this, serviceID, boxViewModel.boxID, formId, formHead, deleteEditScript, resumeEditScript, summaryState);
        // The result comes back through the form live data into showForm.
        formViewModel.startFormCall(mainViewModel.hasConnectivity());
        formViewModel.informServerAboutOpenForm();
    }

    private void showForm(Form form) {
        // A null form carries an error only when loading failed. The error is cleared after its
        // dialog, so a repeated delivery does not show it again.
        if (form == null) {
            if (formViewModel.errorMessage != null) {
                showBasicDialog((dialog, which) -> dialog.dismiss(), formViewModel.errorMessage);
                formViewModel.errorMessage = null;
            }
            return;
        }
        FormFragment formFragment = getFormFragment();
        // Only the first form adds a FormFragment; later forms reuse it and redraw it.
        if (formFragment == null) {
            FragmentManager fm = getSupportFragmentManager();
            boolean split = !boxViewModel.isFullScreen;
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction()
                    .replace(R.id.fragment_container, new FormFragment(), FormFragment.TAG);
            // in full screen the form lies over the list, so back returns to the list
            if (!split && getSupportFragmentManager().findFragmentByTag("flf") != null) {
                // The back stack entry makes the box's list come back on back.
                ft.addToBackStack(FormFragment.TAG);
            }
            ft.commit();
            // Running the commit now lets updateContainers below find the fragment by its tag and
            // show its container.
            fm.executePendingTransactions();
        } else {
            formFragment.updateFormData(true, true);
        }
        boxViewModel.firstStart = false;
        updateContainers();
    }

    private FormFragment getFormFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FormFragment.TAG);
        return fragment instanceof FormFragment ? (FormFragment) fragment : null;
    }

    private boolean isFormShowing() {
        return getFormFragment() != null;
    }

    /**
     * In full screen the list is hidden while a form is shown; in split view both stay.
     */
    private void updateContainers() {
        boolean formShowing = isFormShowing();
        if (boxViewModel.isFullScreen) {
            // A summary keeps the list hidden as onCreate set it, even with no form shown.
            if (summaryState == FormSummaryFactory.FormSummaryState.NONE) {
                flfContainer.setVisibility(formShowing ? View.GONE : View.VISIBLE);
            }
            findViewById(R.id.fragment_container).setVisibility(formShowing ? View.VISIBLE : View.GONE);
            if (!formShowing) {
                // Back on the list, the toolbar titles and tabs are restored because the box
                // observer left the tabs alone while the form was shown.
                updateToolBarTextViews(boxViewModel.boxTitle, boxViewModel.boxSubTitle);
                tabLayout.setVisibility(boxViewModel.showMapFeature ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Opens a sub-sheet or a choice field of the shown form.
     */
    public void toSubContent(String uuid) {
        // Each sub-content is pushed onto a stack that back pops one entry at a time, redrawing
        // the parent each time.
        formViewModel.subElementList.add(uuid);
        FormFragment formFragment = getFormFragment();
        if (formFragment != null) {
            formFragment.updateFormData(true, true);
        }
    }

    /**
     * Redraws the shown sheet, e.g. after a section was copied or removed.
     */
    public void updateFormFragment() {
        FormFragment formFragment = getFormFragment();
        if (formFragment != null) {
            formFragment.refresh();
        }
    }

    public FormEditSession getEditSession() {
        return formViewModel.getFormEditSession();
    }

    public void setForceReload() {
        // Read and cleared by the next onFormHeadClicked.
        forceReload = true;
    }

    public void setCanCloseFormWithBackpress(boolean canCloseFormWithBackpress) {
        this.canCloseFormWithBackpress = canCloseFormWithBackpress;
    }

    @Override
    public void setQRCodeListener(QRCaptureFragment.QRCodeListener listener) {
        this.qrCodeListener = listener;
    }

    @Override
    public void onBackPressed() {
        FormFragment formFragment = getFormFragment();
        if (formFragment != null && formFragment.getView() != null) {
            // Inside a choice, one choice step is popped per back press. With none left,
            // backToLastSheet leaves the choice.
            if (choiceViewModel != null) {
                if (!formViewModel.choiceNavList.isEmpty()) {
                    formViewModel.choiceNavList.remove(formViewModel.choiceNavList.size() - 1);
                    formFragment.updateFormData(false, true);
                } else {
                    formFragment.backToLastSheet();
                }
                return;
            }
            if (!formViewModel.subElementList.isEmpty()) {
                formViewModel.subElementList.remove(formViewModel.subElementList.size() - 1);
                formFragment.updateFormData(false, true);
                return;
            }
            // This applies only in full screen with the form on the back stack. In split view,
            // back from the form's top sheet leaves the screen.
            if (boxViewModel.isFullScreen && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // leaving the form for the list
                boxViewModel.removeSelection();
                formViewModel.formID = null;
                if (getEditSession() != null) getEditSession().reset();
                // The null form makes showForm return early. The pop then shows the list through
                // the back stack listener.
                formViewModel.setLiveDataForm(null);
                getSupportFragmentManager().popBackStack();
                canCloseFormWithBackpress = false;
                return;
            }
        }
        // With no form shown, or no step left inside it, the screen closes as usual.
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as with a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_CAMERA && granted) {
            if (formViewModel.permissionListener != null) {
                formViewModel.permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else if (qrCodeListener != null) {
                qrCodeListener.onPermissionGranted();
            }
        } else if (requestCode == REQUEST_MAP_LOCATION) {
            Fragment mapFragment = getSupportFragmentManager().findFragmentByTag("mf");
            // Without a map fragment, as in a box without a map, the result is dropped.
            if (mapFragment instanceof MapFragment) {
                ((MapFragment) mapFragment).mOnRequestPermissionResult(requestCode, permissions, grantResults);
            }
        } else {
            // other requests (e.g. storage 777) go to the field that asked
            if (formViewModel.permissionListener != null) {
                formViewModel.permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
