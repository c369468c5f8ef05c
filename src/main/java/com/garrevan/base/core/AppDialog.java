/*
 * Preset variants of BaseDialog that differ only in which controls their constructors hide or add.
 * EditDialog optionally inserts an edit field and routes setMessage into it, so the message
 * becomes editable text. WaitDialog, ListDialog and InfoDialog hide buttons or the close control
 * at construction. Callers then set text, listeners and show the dialog through the BaseDialog
 * methods.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

/**
 * The dialog kinds DialogFactory makes.
 */
public class AppDialog extends BaseDialog {
    public AppDialog(Context context) {
        super(context);
    }

    /** Releases the dialog. */
    public void release() {
        // Release is only a dismiss, which also cancels any pending auto-close.
        dismiss();
    }

    /** Confirm dialog; with withEdit a one-line edit field whose starting text is the message. */
    public static class EditDialog extends AppDialog {
        private EditText editText;

        public EditDialog(Context context) {
            // Without the flag no edit field exists and getEditText returns null.
            this(context, false);
        }

        public EditDialog(Context context, boolean withEdit) {
            super(context);
            if (withEdit) {
                editText = new EditText(context);
                // addContent places the field above the button row.
                addContent(editText);
            }
        }

        public EditText getEditText() {
            return editText;
        }

        public void setMaxLength(int length) {
            // Needs a dialog built with withEdit, since editText is null otherwise; replaces any
            // filters already set on the field.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        }

        @Override
        public void setMessage(CharSequence message) {
            if (editText == null) {
                super.setMessage(message);
            } else {
                editText.setText(message);
                // Puts the cursor after the last character so typing appends to the given text.
                editText.setSelection(editText.length());
            }
        }
    }

    /** Wait dialog: progress and message, no buttons. */
    public static class WaitDialog extends AppDialog {
        public WaitDialog(Context context) {
            super(context);
            showProgress();
            // hideCloseButton also sets mandatory, so with no buttons left the dialog can be
            // closed only by its owner or by auto-close.
            hideCloseButton();
            hideNegativeButton();
            // BaseDialog has no hide method for the confirm button, so the view is hidden
            // directly.
            positiveButton.setVisibility(View.GONE);
            setCanceledOnTouchOutside(false);
        }
    }

    /** List menu: title and items. */
    public static class ListDialog extends AppDialog {
        public ListDialog(Context context) {
            super(context);
            hideNegativeButton();
            positiveButton.setVisibility(View.GONE);
            // Called for its side effect: it creates the list and inserts it above the buttons
            // before any items are set.
            getListView();
        }
    }

    /** Info dialog: title, message and one button. */
    public static class InfoDialog extends AppDialog {
        public InfoDialog(Context context) {
            super(context);
            hideNegativeButton();
            // The close control is hidden without setting mandatory, so the remaining confirm
            // button still closes the dialog.
            closeView.setVisibility(View.GONE);
        }
    }

    public static class Type4Dialog extends AppDialog {
        /**
         * Adds nothing: a BaseDialog with its default cancel and confirm buttons.
         */
        public Type4Dialog(Context context) {
            super(context);
        }
    }

    public static class Type5Dialog extends AppDialog {
        public Type5Dialog(Context context) {
            super(context);
        }
    }

    public static class Type7Dialog extends AppDialog {
        public Type7Dialog(Context context) {
            super(context);
        }
    }

    public static class Type8Dialog extends AppDialog {
        public Type8Dialog(Context context) {
            super(context);
        }
    }
}
