/*
 * Binds one text form field to an editable input and passes its value to a presenter, which calls
 * back through the TextFieldView methods. setModelData must run before createPresenter, because
 * the presenter is built once from modelData and then reused. initView wires the text watcher, the
 * focus listener and the clear icon. Gaining focus can open the camera QR scanner (Scanner type),
 * show the custom number keyboard (phone input type), or do nothing more. Losing focus commits the
 * trimmed text and detaches the custom keyboard. Scan results arrive through onQRAccept, and a
 * granted camera permission reopens the scanner.
 */
package com.zenrivo.easysquare.controller.textfieldcontroller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.controller.EsqFieldViewGroup;
import com.zenrivo.easysquare.controller.NumberFieldKeyboard;
import com.zenrivo.easysquare.controller.common.QRCaptureFragment;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.util.Utils;
import com.zenrivo.easysquare.util.widget.FormElementEditText;
import com.zenrivo.easysquare.util.widget.IconTextView;
import com.zenrivo.easysquare.viewmodel.FormViewModel;

public class TextFieldViewGroup extends EsqFieldViewGroup<TextFieldView, TextFieldPresenter> implements TextFieldView, QRCaptureFragment.QRCodeListener {
    /**
     * Assigned only by setModelData and read when the presenter is first created.
     */
    private TextField modelData;
    private FormElementEditText editText;
    private IconTextView clearIcon;
    /**
     * Set to true only by the Scanner case of initKeyboardType, and nothing here resets it. It
     * makes openKeyboard open the scanner instead of a keyboard.
     */
    private boolean isQRScannerType;

    /**
     * Looked up from the root view rather than from this group, so the keyboard is a view outside
     * this field that gets bound to it only while it is focused.
     */
    private NumberFieldKeyboard keyboard;

    private TextFieldPresenter presenter;

    public TextFieldViewGroup(Context context) {
        super(context);
    }

    public TextFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextFieldViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public TextFieldPresenter createPresenter() {
        // The presenter is created lazily and cached, so it captures whatever modelData holds at
        // first call. If this runs before setModelData, the presenter gets null.
        if (presenter == null)
            presenter = new TextFieldPresenter(modelData, getSessionId());

        return presenter;
    }

    @Override
    public void setModelData(BaseElement modelData) {
        // Throws ClassCastException if the element is not a TextField.
        this.modelData = (TextField)modelData;
    }

    @Override
    public void initView() {
        super.initView();

        clearIcon = findViewById(R.id.clear_icon);
        editText = findViewById(R.id.edit_txt);
        keyboard = getRootView().findViewById(R.id.custom_keyboard);
        // Every listener below needs both views. If the layout lacks either one, the clear icon
        // and the focus handling stay unwired.
        if (editText != null && keyboard != null) {

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reads the edit text, not the Editable. The visibility also depends on focus,
                    // so it is recomputed on every edit.
                    updateClearIconVisibility(String.valueOf(editText.getText()));
                }
            });

            editText.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    // A disabled field gives focus straight back and plays the locked animation
                    // instead of opening any input.
                    if (isEnabled) {
                        openKeyboard();
                        presenter.updateView();
                    } else {
                        editText.clearFocus();
                        showLockedAnimation();
                    }
                } else {
                    // On focus loss the soft keyboard is hidden and the text is committed trimmed,
                    // for example "  abc " becomes "abc". The custom keyboard is then unbound so
                    // it stops writing into this field.
                    Utils.hideKeyboard(editText.getContext(), editText);
                    presenter.updateText(String.valueOf(editText.getText()).trim());
                    keyboard.setVisibility(View.GONE);
                    keyboard.setInputConnection(null);
                    keyboard.setEditText(null);
                }
            });

            if (clearIcon != null)
                clearIcon.setOnClickListener(view -> {
                    // Clearing and then dropping focus runs the focus-loss branch above, so the
                    // presenter receives "" as the new value.
                    editText.setText("");
                    editText.clearFocus();
                });

        }
    }

    private void openKeyboard() {
        if (isQRScannerType) {
            if (context instanceof FormActivity) {
                FormViewModel formViewModel = ((FormActivity) context).formViewModel;
                // Registers this view so that onPermissionGranted can open the scanner after the
                // permission dialog. openQRScanner sets the listener back to null.
                formViewModel.permissionListener = this;
            }
            // When the camera permission is missing, checkPermissions requests it and returns
            // false. The scanner then opens later from a permission callback.
            if (checkPermissions()) {
                openQRScanner(this);
            }
        } else if (editText.getInputType() == InputType.TYPE_CLASS_PHONE && keyboard.getVisibility() == View.GONE) {
            keyboard.setEditText(editText);
            keyboard.setInputConnection(editText.onCreateInputConnection(new EditorInfo()));
            keyboard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initLineCount(int lineCount) {
        if (editText != null) {
            if (lineCount != 1) {
                editText.setSingleLine(false);
                editText.setLines(lineCount == Integer.MAX_VALUE ? 1 : lineCount); //for textviews wrap_content is 1 but for lineCount Int.max lines is 1 then
                // Lifts the line cap so a multi-line field can keep growing past its initial line
                // count.
                editText.setMaxLines(Integer.MAX_VALUE);
                // Puts multi-line text at the top of the box instead of vertically centred.
                editText.setGravity(Gravity.TOP);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
    }

    @Override
    public void initKeyboardType(TextField.KeyboardType keyboardType) {
        if (editText != null) {
            // Every text type gets NO_SUGGESTIONS, and MULTI_LINE is added when max lines is not
            // 1. This reads the state left by initLineCount: after initLineCount(5), max lines is
            // Integer.MAX_VALUE, so the multi-line flag is added.
            int multilineChecks = editText.getMaxLines() != 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            switch (keyboardType) {
                case Default:
                    editText.setInputType(multilineChecks | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
                    break;
                case EmailAddress:
                    editText.setInputType(multilineChecks | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case NumberPad:
                    editText.setInputType(multilineChecks | InputType.TYPE_CLASS_NUMBER);
                    break;
                case NumbersAndPunctuation:
                    editText.setInputType(multilineChecks | InputType.TYPE_CLASS_TEXT);
                    break;
                case DecimalPad:
                    editText.setInputType(multilineChecks | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    break;
                case URL:
                    editText.setInputType(multilineChecks | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    break;
                case Calculator:
                    // The phone class is what openKeyboard checks for before it shows the custom
                    // keyboard. Turning off show-on-focus keeps the system keyboard from appearing
                    // as well.
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    editText.setShowSoftInputOnFocus(false);
                    break;
                case Scanner:
                    if (context instanceof QRCaptureFragment.QRScannerActivity) {
                        ((QRCaptureFragment.QRScannerActivity)context).setQRCodeListener(this);
                    }
                    // The input type is left unchanged here. The scanner is reached both through
                    // this click listener and through the focus path in openKeyboard.
                    isQRScannerType = true;
                    editText.setOnClickListener((view) -> openQRScanner(this));
                    break;
            }
        }
    }

    @Override
    public void updateTextView(String text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    @Override
    public void updateClearIconVisibility(String text) {
        if (clearIcon != null && editText != null) {
            // Shown only when the field has text and currently has focus. An empty or unfocused
            // field hides it.
            clearIcon.setVisibility(!text.isEmpty() && editText.hasFocus() ? VISIBLE : GONE);
        }
    }

    @Override
    public void updateErrorState(boolean hasError) {

    }

    @Override
    public void updatePlaceholderView(String placeholderText) {
        super.updatePlaceholderView(placeholderText);
        if (editText != null) {
            editText.setHint(placeholderText);
        }
    }

    @Override
    public void updateEditableState(boolean isEditable){
        super.updateEditableState(isEditable);
        if(editText != null){
            editText.setEditable(isEditable);
            // A non-editable field also becomes non-focusable, so it cannot reach the focus
            // listener's keyboard or scanner paths.
            editText.setFocusable(isEditable);
        }

    }

    @Override
    public void updateRequiredState(boolean isRequired){
        super.updateRequiredState(isRequired);
        if (editText != null) {
            editText.setRequired(isRequired);
        }
    }

    @Override
    public void onTouchExecuteMainTask() {
        Handler handler = new Handler(Looper.getMainLooper());
        // Focus is requested on the main thread 150 ms later, and only if the field is not already
        // focused. This runs the focus-gained branch of the listener.
        handler.postDelayed(() -> {
            if (!editText.hasFocus()) {
                editText.requestFocus();
            }

        }, 150);

    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it starts the
     * request and returns false. It casts the context to Activity, so this view must be hosted in
     * an activity.
     */
    private boolean checkPermissions() {
        if ((ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)) {

            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{Manifest.permission.CAMERA},
                    FormActivity.REQUEST_CAMERA);
            return false;
        }
        return true;
    }

    @Override
    public void onQRCancel() {
        Handler handler = new Handler(Looper.getMainLooper());
        // After a cancelled scan, the system keyboard is forced open again 100 ms later. Nothing
        // happens if there is no input method service.
        handler.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null)
                return;

            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

        }, 100);
    }

    /**
     * Returns without a scanner if there is no input method service. Otherwise it clears the
     * permission listener, hides the soft keyboard and shows a new capture fragment through the
     * activity's support fragment manager.
     */
    private void openQRScanner(QRCaptureFragment.QRCodeListener listener) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        if (context instanceof FormActivity) {
            FormViewModel formViewModel = ((FormActivity) context).formViewModel;
            // Cleared so that a later permission result through the view model does not open a
            // second scanner.
            formViewModel.permissionListener = null;
        }
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        QRCaptureFragment fragment = new QRCaptureFragment();
        fragment.setListener(listener);
        fragment.show(((AppCompatActivity) editText.getContext()).getSupportFragmentManager(), fragment.getTag());
    }

    @Override
    public void onQRAccept(String code) {
        // The scanned code is committed to the presenter as is, without trimming, and then focus
        // leaves every view.
        presenter.updateText(code);
        removeFocusFromAllViews();
    }

    @Override
    public void onPermissionGranted() {
        // Posting defers opening the scanner until the current callback has returned.
        new Handler().post(() -> openQRScanner(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which matches the single camera permission requested
        // in checkPermissions.
        if (requestCode == FormActivity.REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            new Handler().post(() -> openQRScanner(this));
    }
}
