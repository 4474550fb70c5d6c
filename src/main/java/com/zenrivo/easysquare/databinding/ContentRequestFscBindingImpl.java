/*
 * Binds a request form layout of 33 views that declares no binding variables. The static table
 * gives each view id a slot, the public constructor has the data binding library fill a 33-slot
 * array from the inflated tree, and the private constructor casts those slots into the
 * superclass's typed fields. A single dirty-flag word, guarded by synchronizing on this, is set by
 * invalidateAll and cleared by executeBindings, which writes nothing to the views.
 */
package com.zenrivo.easysquare.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrivo.easysquare.R;

public class ContentRequestFscBindingImpl extends ContentRequestFscBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No included layouts are mapped, so mapBindings receives null for them.
        sIncludes = null;
        // Maps each view id to its index in the bindings array; the indices run from 1 to 32,
        // leaving index 0 for the root ConstraintLayout read in the constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.textview_remark, 1);
        sViewsWithIds.put(R.id.textview_request_titleprofile, 2);
        sViewsWithIds.put(R.id.dropdown_menu_profile_salutation, 3);
        sViewsWithIds.put(R.id.autocompletetext_request_title, 4);
        sViewsWithIds.put(R.id.textinputlayout_request_first, 5);
        sViewsWithIds.put(R.id.textinputedittext_request_first, 6);
        sViewsWithIds.put(R.id.textinputlayout_request_last, 7);
        sViewsWithIds.put(R.id.textinputedittext_request_last, 8);
        sViewsWithIds.put(R.id.textinputlayout_request_birth, 9);
        sViewsWithIds.put(R.id.textinputedittext_request_birth, 10);
        sViewsWithIds.put(R.id.textinputlayout_request_street, 11);
        sViewsWithIds.put(R.id.textinputedittext_request_street, 12);
        sViewsWithIds.put(R.id.textinputlayout_request_number, 13);
        sViewsWithIds.put(R.id.textinputedittext_request_number, 14);
        sViewsWithIds.put(R.id.textinputlayout_request_plz, 15);
        sViewsWithIds.put(R.id.textinputedittext_request_plz, 16);
        sViewsWithIds.put(R.id.textinputlayout_request_place, 17);
        sViewsWithIds.put(R.id.textinputedittext_request_place, 18);
        sViewsWithIds.put(R.id.ll_mail_address, 19);
        sViewsWithIds.put(R.id.tv_mailaddr_title, 20);
        sViewsWithIds.put(R.id.textinputlayout_mail_address, 21);
        sViewsWithIds.put(R.id.et_mail_address, 22);
        sViewsWithIds.put(R.id.tv_invalid_mail, 23);
        sViewsWithIds.put(R.id.tv_mail_note, 24);
        sViewsWithIds.put(R.id.cl_mobile_number, 25);
        sViewsWithIds.put(R.id.tv_telnumber_title, 26);
        sViewsWithIds.put(R.id.cl_phone_number, 27);
        sViewsWithIds.put(R.id.ccp, 28);
        sViewsWithIds.put(R.id.et_mobile_number, 29);
        sViewsWithIds.put(R.id.tv_invalid_mobile, 30);
        sViewsWithIds.put(R.id.tv_telnumber_hint, 31);
        sViewsWithIds.put(R.id.btn_request_primary, 32);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ContentRequestFscBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the tree under root and returns an array whose slot i holds the view
        // given index i, so the size 33 must stay one above the largest index in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 33, sIncludes, sViewsWithIds));
    }
    private ContentRequestFscBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast reads a slot by its index from the static table, e.g. bindings[4] is the view
        // with id autocompletetext_request_title; the argument order must match the superclass
        // constructor's parameters, and a view of another class in a slot throws
        // ClassCastException here.
        super(bindingComponent, root, 0
            , (android.widget.AutoCompleteTextView) bindings[4]
            , (com.google.android.material.button.MaterialButton) bindings[32]
            , (com.hbb20.CountryCodePicker) bindings[28]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[25]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[27]
            , (com.google.android.material.textfield.TextInputLayout) bindings[3]
            , (com.google.android.material.textfield.TextInputEditText) bindings[22]
            , (android.widget.EditText) bindings[29]
            , (android.widget.LinearLayout) bindings[19]
            , (com.google.android.material.textfield.TextInputEditText) bindings[10]
            , (com.google.android.material.textfield.TextInputEditText) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[8]
            , (com.google.android.material.textfield.TextInputEditText) bindings[14]
            , (com.google.android.material.textfield.TextInputEditText) bindings[18]
            , (com.google.android.material.textfield.TextInputEditText) bindings[16]
            , (com.google.android.material.textfield.TextInputEditText) bindings[12]
            , (com.google.android.material.textfield.TextInputLayout) bindings[21]
            , (com.google.android.material.textfield.TextInputLayout) bindings[9]
            , (com.google.android.material.textfield.TextInputLayout) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[13]
            , (com.google.android.material.textfield.TextInputLayout) bindings[17]
            , (com.google.android.material.textfield.TextInputLayout) bindings[15]
            , (com.google.android.material.textfield.TextInputLayout) bindings[11]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[26]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Records this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        // Marks the binding dirty and schedules a rebind, so one executeBindings pass follows
        // construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs the flags, since bit 0 is the only flag this binding
                // uses.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the flags under the same lock that invalidateAll and executeBindings use, so any
        // nonzero value, including the initial all-ones one, reports pending work.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change is ever handled.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout declares no variables; any variableId is reported as set and the value is not
        // stored.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // With no variables or expressions, clearing the flags is the whole pass; afterwards
            // hasPendingBindings returns false until invalidateAll runs again.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
