/*
 * Builds a whole dialog in code: a vertical layout holding, in order, a head row (title and close
 * cross), a progress bar, a message, any content added later, and a button row. Title, progress
 * and message start hidden and appear when given a value. Button clicks go through setButton,
 * which dismisses and then runs the listener. Whether confirm dismisses depends on the mandatory
 * flag set by hideCloseButton. show schedules an optional timed close on the main looper, and
 * dismiss cancels it, so the timer never fires on a dialog closed by other means.
 */
package com.garrevan.base.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;

/**
 * A dialog built in code: title with a close button, progress bar, message, optional content
 * (edit field, list) and cancel / confirm buttons. Both buttons close the dialog before calling
 * their listener, except that confirm leaves a dialog whose close button was hidden open (such a
 * dialog is closed by its owner).
 */
public class BaseDialog {
    public interface ConfirmListener {
        void onConfirm();
    }

    protected final Context context;
    protected final Dialog dialog;
    protected final LinearLayout contentView;
    protected final TextView titleView, closeView, messageView;
    protected final ProgressBar progressBar;
    protected final Button negativeButton, positiveButton;
    private ListView listView;
    /**
     * Set only by hideCloseButton; it keeps confirm from dismissing and keeps setCancelable from
     * showing the cross again.
     */
    private boolean mandatory;
    /**
     * Seconds; 0 or less disables the timed close.
     */
    private int autoCloseTime;
    private boolean exitApp;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and checks isShowing, so a dialog already closed does nothing and
     * does not end the app.
     */
    private final Runnable autoClose = () -> {
        if (isShowing()) {
            dismiss();
            if (exitApp) {
                AppManager.getInstance().finishAll();
            }
        }
    };

    public BaseDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = ToastUtil.dpToPx(context, 16);
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(pad, pad, pad, pad);
        // Both values are converted from dp, so the size stays the same across screen densities.
        contentView.setMinimumWidth(ToastUtil.dpToPx(context, 280));

        LinearLayout head = new LinearLayout(context);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setVisibility(View.GONE);
        // Width 0 with weight 1 lets the title take the free space and pushes the close cross to
        // the right edge.
        head.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        closeView = new TextView(context);
        closeView.setText("\u00d7");
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        closeView.setOnClickListener(v -> dismiss());
        head.addView(closeView);
        contentView.addView(head);

        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        contentView.addView(progressBar);
        messageView = new TextView(context);
        // Half the outer padding, e.g. 8dp above and below the message.
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        messageView.setVisibility(View.GONE);
        contentView.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        negativeButton = new Button(context);
        positiveButton = new Button(context);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        contentView.addView(buttons);
        dialog.setContentView(contentView);
        // Gives both buttons default labels and makes them visible with no listener, so a new
        // dialog shows cancel and confirm, each of which just dismisses.
        setNegativeButton(R.string.cancel, null);
        setPositiveButton(R.string.confirm, null);
    }

    /** Adds a view (edit field, list) above the buttons. */
    protected void addContent(View view) {
        // Inserts before the last child, the button row; with head, progress, message and buttons
        // present the view goes to index 3, and a later view is inserted after it but still above
        // the buttons.
        contentView.addView(view, contentView.getChildCount() - 1);
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
        if (autoCloseTime > 0) {
            // Removing first keeps a repeated show from scheduling a second close; the timer
            // restarts from this call.
            handler.removeCallbacks(autoClose);
            // Seconds to milliseconds as a long, e.g. 5 becomes 5000.
            handler.postDelayed(autoClose, autoCloseTime * 1000L);
        }
    }

    public void dismiss() {
        // Cancelling before dismissing stops a pending timed close, and with it the app exit, from
        // firing later.
        handler.removeCallbacks(autoClose);
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setTitle(int resId) {
        setTitle(context.getString(resId));
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // An empty or null title hides the view, so the head shows only the cross.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public TextView getMessageView() {
        // Forces the message visible even when it is empty, since the caller means to fill it.
        messageView.setVisibility(View.VISIBLE);
        return messageView;
    }

    /** A null text keeps the current label. */
    public void setPositiveButton(String text, final ConfirmListener listener) {
        setButton(positiveButton, text, listener);
    }

    public void setPositiveButton(int resId, ConfirmListener listener) {
        setPositiveButton(context.getString(resId), listener);
    }

    public void setNegativeButton(String text, ConfirmListener listener) {
        setButton(negativeButton, text, listener);
    }

    public void setNegativeButton(int resId, ConfirmListener listener) {
        setNegativeButton(context.getString(resId), listener);
    }

    private void setButton(final Button button, String text, final ConfirmListener listener) {
        if (text != null) {
            button.setText(text);
        }
        // Makes the button visible again, so setting a button after hideNegativeButton shows it
        // once more.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            // Cancel always closes; confirm closes only when the dialog is not mandatory. The
            // dismiss comes before the listener, so the listener sees a closed dialog.
            if (button == negativeButton || !mandatory) {
                dismiss();
            }
            if (listener != null) {
                listener.onConfirm();
            }
        });
    }

    /** The confirm button with the given label (null: unchanged). */
    public void setConfirmListener(Object text, ConfirmListener listener) {
        // Any object's toString becomes the label.
        setPositiveButton(text == null ? null : text.toString(), listener);
    }

    public void setPositiveEnabled(boolean enabled) {
        positiveButton.setEnabled(enabled);
    }

    public void hideNegativeButton() {
        negativeButton.setVisibility(View.GONE);
    }

    public void setSingleButton() {
        hideNegativeButton();
    }

    /** The user can then leave only through the buttons; confirm no longer closes the dialog. */
    public void hideCloseButton() {
        mandatory = true;
        closeView.setVisibility(View.GONE);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        // The cross follows cancelable, but a mandatory dialog keeps it hidden.
        closeView.setVisibility(cancelable && !mandatory ? View.VISIBLE : View.GONE);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setItems(String[] items) {
        // Each item is shown with the platform's one-line list row.
        getListView().setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
    }

    public ListView getListView() {
        // Created on first use and inserted above the buttons, so repeated calls return the same
        // list.
        if (listView == null) {
            listView = new ListView(context);
            addContent(listView);
        }
        return listView;
    }

    /** Closes the dialog this many seconds after show(). */
    public void setAutoCloseTime(int seconds) {
        autoCloseTime = seconds;
    }

    /** With an auto-close time: closing then also ends the app. */
    public void setExitApp(boolean exitApp) {
        this.exitApp = exitApp;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }
}
