package com.garrevan.base.core;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

/**
 * The dialog kinds CacheFactory makes.
 */
public class CacheStrategy extends BaseDialog {
    public CacheStrategy(Context context) {
        super(context);
    }

    /** Releases the dialog. */
    public void a() {
        dismiss();
    }

    /** Confirm dialog; with withEdit a one-line edit field whose starting text is the message. */
    public static class EditDialog extends CacheStrategy {
        private EditText editText;

        public EditDialog(Context context) {
            this(context, false);
        }

        public EditDialog(Context context, boolean withEdit) {
            super(context);
            if (withEdit) {
                editText = new EditText(context);
                addContent(editText);
            }
        }

        public EditText getEditText() {
            return editText;
        }

        public void setMaxLength(int length) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        }

        @Override
        public void setMessage(CharSequence message) {
            if (editText == null) {
                super.setMessage(message);
            } else {
                editText.setText(message);
                editText.setSelection(editText.length());
            }
        }
    }

    /** Wait dialog: progress and message, no buttons. */
    public static class MemoryCacheStrategy extends CacheStrategy {
        public MemoryCacheStrategy(Context context) {
            super(context);
            showProgress();
            hideCloseButton();
            hideNegativeButton();
            positiveButton.setVisibility(View.GONE);
            setCanceledOnTouchOutside(false);
        }
    }

    /** List menu: title and items. */
    public static class NoCacheStrategy extends CacheStrategy {
        public NoCacheStrategy(Context context) {
            super(context);
            hideNegativeButton();
            positiveButton.setVisibility(View.GONE);
            getListView();
        }
    }

    /** Info dialog: title, message and one button. */
    public static class DatabaseCacheStrategy extends CacheStrategy {
        public DatabaseCacheStrategy(Context context) {
            super(context);
            hideNegativeButton();
            closeView.setVisibility(View.GONE);
        }
    }

    public static class DiskCacheStrategy extends CacheStrategy {
        public DiskCacheStrategy(Context context) {
            super(context);
        }
    }

    public static class HybridCacheStrategy extends CacheStrategy {
        public HybridCacheStrategy(Context context) {
            super(context);
        }
    }

    public static class LruCacheStrategy extends CacheStrategy {
        public LruCacheStrategy(Context context) {
            super(context);
        }
    }

    public static class ExpiringCacheStrategy extends CacheStrategy {
        public ExpiringCacheStrategy(Context context) {
            super(context);
        }
    }
}
