/*
 * Shows a DialogFragment whose texts, buttons and listeners come from a Builder that create()
 * attaches to the instance. show() adds the fragment synchronously and sets a flag. dismiss() and
 * onDismiss() clear that flag, and isShowing() combines it with isAdded(), so the answer is right
 * immediately after either call. updateMessage() stores the text and writes it only while a view
 * exists; onCreateView() applies the stored text, so updateMessage() may run before or after the
 * view is built.
 */
package com.fenbetia.earstick.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fenbetia.earstick.R;

/**
 * A message dialog with a title, an optional progress bar and up to three buttons. Each button
 * closes the dialog and then calls its listener. Built with {@link Builder}.
 */
public class NotifyDialog extends DialogFragment {
    private Builder mBuilder;
    private String mMessage;
    private TextView mMessageView;
    private boolean mShowing;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; the layout supplies its own title view.
        setStyle(STYLE_NO_TITLE, 0);
        // Recreated by the system without its builder (listeners cannot be saved): close it.
        if (mBuilder == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notify, container, false);
        TextView title = view.findViewById(R.id.notify_title);
        mMessageView = view.findViewById(R.id.notify_message);
        // Reached only when the instance was recreated without a builder. onCreate() has already
        // asked to dismiss it, so the empty layout is returned.
        if (mBuilder == null) {
            return view;
        }
        title.setText(mBuilder.title);
        title.setVisibility(TextUtils.isEmpty(mBuilder.title) ? View.GONE : View.VISIBLE);
        updateMessage(mMessage);
        view.findViewById(R.id.notify_progress).setVisibility(mBuilder.progressBar ? View.VISIBLE : View.GONE);
        bindButton(view.findViewById(R.id.notify_negative), mBuilder.negativeText, mBuilder.negativeListener);
        bindButton(view.findViewById(R.id.notify_neutral), mBuilder.neutralText, mBuilder.neutralListener);
        bindButton(view.findViewById(R.id.notify_positive), mBuilder.positiveText, mBuilder.positiveListener);
        return view;
    }

    private void bindButton(View view, String text, final View.OnClickListener listener) {
        TextView button = (TextView) view;
        // A button whose setter was never called has null text and is hidden. A button set with a
        // null listener still closes the dialog.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs, so the listener sees the dialog already
                // closing.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void updateMessage(String message) {
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
            mMessageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * True from show() until the dialog is dismissed or its host is gone.
     */
    public boolean isShowing() {
        // isAdded() catches a removal the flag did not see, such as the host being destroyed.
        return mShowing && isAdded();
    }

    /**
     * Adds the dialog at once, also when the host has saved its state (it may be in the
     * background), so isShowing() and dismiss() work right after.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // A second show() on a dialog that is already added, or a show() on a destroyed manager,
        // is ignored.
        if (isAdded() || manager.isDestroyed()) {
            return;
        }
        mShowing = true;
        // commitNow makes isAdded() true on return, and AllowingStateLoss lets it run after
        // onSaveInstanceState.
        manager.beginTransaction().add(this, tag).commitNowAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        // Works even after the host saved its state. When the fragment is not added, only the flag
        // is cleared.
        mShowing = false;
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs when the dialog is canceled, as by the back key, not for the buttons, which dismiss
        // instead.
        if (mBuilder != null && mBuilder.cancelListener != null) {
            mBuilder.cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Also cleared here, so isShowing() turns false when the dialog closes by a cancel or by
        // the system.
        mShowing = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // Dropped along with the view, so later updateMessage() calls only store the text until a
        // new view is created.
        mMessageView = null;
        super.onDestroyView();
    }

    /**
     * The dialog keeps a reference to this builder and reads its fields in onCreateView. Title,
     * buttons and the progress setting changed after create() therefore still reach the dialog,
     * but the message does not, because it is copied.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String negativeText, neutralText, positiveText;
        private View.OnClickListener negativeListener, neutralListener, positiveListener;
        private boolean progressBar;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int resId) {
            title = context.getString(resId);
            return this;
        }

        public Builder setMessage(int resId) {
            message = context.getString(resId);
            return this;
        }

        public Builder setMessage(String text) {
            message = text;
            return this;
        }

        public Builder setNegativeButton(int resId, View.OnClickListener listener) {
            negativeText = context.getString(resId);
            negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(int resId, View.OnClickListener listener) {
            neutralText = context.getString(resId);
            neutralListener = listener;
            return this;
        }

        public Builder setPositiveButton(int resId, View.OnClickListener listener) {
            positiveText = context.getString(resId);
            positiveListener = listener;
            return this;
        }

        public Builder enableProgressBar(boolean enable) {
            progressBar = enable;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public NotifyDialog create() {
            NotifyDialog dialog = new NotifyDialog();
            dialog.mBuilder = this;
            // Copied, so updateMessage() changes the dialog's text without touching the builder.
            dialog.mMessage = message;
            // When false, the back key does not close the dialog.
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
