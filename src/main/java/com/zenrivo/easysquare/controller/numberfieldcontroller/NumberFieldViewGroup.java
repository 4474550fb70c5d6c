/*
 * A form row for numeric input that chooses among the system keyboard, an in-app calculator
 * keyboard or a QR scanner, based on the field's keyboard type. initKeyboardType sets the input
 * flags and mode, and it has effect only after initView has found the edit text. Focusing the edit
 * text opens the chosen input, and losing focus passes the raw text to the presenter. While the
 * field is focused, updateTextView shows the unformatted number, and it shows the formatted value
 * otherwise. The camera permission is checked before scanning, and the permission callbacks reopen
 * the scanner once access is granted.
 */
package com.zenrivo.easysquare.controller.numberfieldcontroller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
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
import com.zenrivo.easysquare.data.forms.NumberField;
import com.zenrivo.easysquare.data.forms.TextField;
import com.zenrivo.easysquare.usecases.box.FormActivity;
import com.zenrivo.easysquare.util.widget.FormElementEditText;
import com.zenrivo.easysquare.util.widget.IconTextView;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFieldViewGroup extends EsqFieldViewGroup<NumberFieldView, NumberFieldPresenter>
        implements NumberFieldView, QRCaptureFragment.QRCodeListener {

    private IconTextView clearIcon;
    private FormElementEditText editText;
    private NumberFieldKeyboard keyboard;
    /**
     * Set only by the Calculator keyboard type and never cleared.
     */
    private boolean isCalculator;
    private NumberField modelData;
    private NumberFieldPresenter presenter;
    private boolean isQRScannerTextField;

    public NumberFieldViewGroup(Context context) {
        super(context);
    }

    public NumberFieldViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberFieldViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public NumberFieldPresenter createPresenter() {
        if (presenter == null) {
            presenter = new NumberFieldPresenter(modelData, getSessionId());
        }
        return presenter;
    }

    @Override
    public void setModelData(BaseElement element) {
        modelData = (NumberField) element;
    }

    @Override
    public void initView() {
        super.initView();

        clearIcon = findViewById(R.id.clear_icon);
        editText = findViewById(R.id.edit_txt);
        // The calculator keyboard lives outside this group, so it is looked up from the root view.
        // If it or the edit text is missing, all the wiring below is skipped.
        keyboard = getRootView().findViewById(R.id.custom_keyboard);

        if (editText != null && keyboard != null) {

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    updateClearIconVisibility(String.valueOf(editText.getText()));
                }
            });

            // Returning "" rejects the whole inserted chunk, and null accepts it unchanged; dst is
            // not inspected.
            editText.setFilters(new InputFilter[]{(src, start, end, dst, dstart, dend) -> {
                DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(Locale.getDefault());
                // getSuffix must not be null. A suffix that ends the insertion is not checked, so
                // the formatted value ending in the suffix passes.
                final int endOfString = src.toString().endsWith(modelData.getSuffix()) ? modelData.getSuffix().length() : 0;

                // Example: with suffix " kg", inserting "12 kg" checks only "12 " and passes,
                // while "12a" fails on 'a' and nothing is inserted.
                for (int i = 0; i < src.length() - endOfString; i++)
                    if (!("0123456789+-*/() " + sym.getDecimalSeparator() + sym.getGroupingSeparator())
                            .contains(src.charAt(i) + ""))
                        return "";
                return null;
            }});

            // Gaining focus while the field is enabled resets the custom keyboard and opens the
            // chosen input. While disabled, the field gives focus back and plays the locked
            // animation. Losing focus commits the text to the presenter before hiding the
            // keyboard. This relies on createPresenter having set presenter.
            editText.setOnFocusChangeListener((view, b) -> {
                if (b) {
                    if (isEnabled) {
                        // The keyboard is hidden and detached from any earlier field first,
                        // because showCustomKeyboard only acts while the keyboard is GONE.
                        keyboard.setVisibility(View.GONE);
                        keyboard.setInputConnection(null);
                        keyboard.setEditText(null);
                        openKeyboard();

                        presenter.updateView();
                    } else {
                        editText.clearFocus();
                        showLockedAnimation();
                    }
                } else {
                    presenter.updateNumber(String.valueOf(editText.getText()));
                    keyboard.setVisibility(View.GONE);
                }
            });

            if (clearIcon != null) {
                clearIcon.setOnClickListener(view -> {
                    editText.setText("");
                    editText.clearFocus();
                });
            }
        }
    }

    /**
     * For a scanner field, this view becomes the activity's permission listener, so a later grant
     * can open the scanner, and it opens at once only if the camera is already allowed. Other
     * types besides Calculator do nothing here and rely on the system keyboard.
     */
    private void openKeyboard() {
        if (isQRScannerTextField) {
            if (context instanceof FormActivity) {
                ((FormActivity) context).formViewModel.permissionListener = this;
            }
            if (checkPermissions()) {
                openQRScanner(this);
            }
        } else if (isCalculator) {
            showCustomKeyboard();
        }
    }

    private void showCustomKeyboard() {
        // The system soft keyboard is hidden, and the custom keyboard is attached to the edit
        // text's input connection before it is shown.
        if (keyboard.getVisibility() == View.GONE) {
            keyboard.setEditText(editText);
            InputMethodManager imm = ((InputMethodManager) editText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(editText.getRootView().getWindowToken(), 0);
            keyboard.setInputConnection(editText.onCreateInputConnection(new EditorInfo()));
            keyboard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initKeyboardType(TextField.KeyboardType keyboardType) {
        if (editText != null) {
            DecimalFormatSymbols symbol = DecimalFormatSymbols.getInstance(Locale.getDefault());

            // Default and Calculator use the phone input class, while the number-pad types use
            // plain text without suggestions. Scanner leaves the input type as it is.
            switch (keyboardType) {
                case Default:
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    break;

                case NumbersAndPunctuation:
                case DecimalPad:
                case NumberPad:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    break;

                case URL:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    break;

                case EmailAddress:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;

                case Calculator:
                    isCalculator = true;
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    // The calculator keyboard replaces the system keyboard, so the system keyboard
                    // is kept from appearing on focus.
                    editText.setShowSoftInputOnFocus(false);
                    break;

                case Scanner:
                    if (context instanceof QRCaptureFragment.QRScannerActivity) {
                        ((QRCaptureFragment.QRScannerActivity) context).setQRCodeListener(this);
                    }
                    isQRScannerTextField = true;
                    // A click opens the scanner directly, in addition to the focus path through
                    // openKeyboard.
                    editText.setOnClickListener(v -> openQRScanner(this));
            }
        }
    }

    @Override
    public void updateTextView(String numberInFocus, String formattedValue) {
        if (editText != null) {
            // Shows the raw number while editing and the formatted value otherwise.
            editText.setText(editText.hasFocus() ? numberInFocus : formattedValue);
        }
    }

    @Override
    public void updateClearIconVisibility(String text) {
        if (clearIcon != null && editText != null) {
            // Shown only when there is text to clear and the field is focused.
            clearIcon.setVisibility(!text.isEmpty() && editText.hasFocus() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updatePlaceholderView(String newPlaceholderText) {
        super.updatePlaceholderView(newPlaceholderText);
        if (editText != null) {
            editText.setHint(newPlaceholderText);
        }
    }

    @Override
    public void updateEditableState(boolean isEditable) {
        super.updateEditableState(isEditable);
        if (editText != null) {
            editText.setEditable(isEditable);
            // Turning off focusability keeps a read-only field from gaining focus and opening any
            // input.
            editText.setFocusable(isEditable);
        }
    }

    @Override
    public void updateErrorState(boolean isError) {
    }

    @Override
    public void updateRequiredState(boolean isRequired) {
        super.updateRequiredState(isRequired);
        if (editText != null) {
            editText.setRequired(isRequired);
        }
    }

    @Override
    public void onTouchExecuteMainTask() {
        // no action
    }

    /**
     * Returns true only if the camera is already allowed. Otherwise it starts an asynchronous
     * request and returns false, and the outcome arrives in onRequestPermissionsResult or
     * onPermissionGranted.
     */
    private boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA}, FormActivity.REQUEST_CAMERA);
            return false;
        }
    }

    @Override
    public void onQRCancel() {
        // Falls back to the custom keyboard on the main thread after a 100 ms delay.
        // showCustomKeyboard does nothing if the keyboard is already visible.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::showCustomKeyboard, 100);
    }

    private void openQRScanner(QRCaptureFragment.QRCodeListener listener) {

        // Clears the listener so that a later permission grant does not open a second scanner.
        if (context instanceof FormActivity) {
            ((FormActivity) context).formViewModel.permissionListener = null;
        }
        
        final QRCaptureFragment captureFragment = new QRCaptureFragment();
        captureFragment.setListener(listener);
        // The edit text's context must be an AppCompatActivity for the fragment manager cast.
        captureFragment.show(((AppCompatActivity) editText.getContext()).getSupportFragmentManager(), captureFragment.getTag());
    }

    @Override
    public void onQRAccept(String code) {
        // The scanned code is committed as the number text, and focus is then taken from every
        // view.
        presenter.updateNumber(code);
        removeFocusFromAllViews();
    }

    @Override
    public void onPermissionGranted() {
        // Posting defers the scanner until the current callback has returned. new Handler() binds
        // to the calling thread's looper.
        Handler handler = new Handler();
        handler.post(() -> openQRScanner(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, because the request asks for the camera alone.
        if (requestCode == FormActivity.REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Handler handler = new Handler();
            handler.post(() -> openQRScanner(this));
        }
    }
}
