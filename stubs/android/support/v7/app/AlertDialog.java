// Stand-in for the support library's AlertDialog and its Builder, over the framework's
// android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable;

        public Builder(Context context) {
            this.context = context;
        }

        /** Lets the dialog be cancelled with Back. */
        public Builder setCancelable() {
            cancelable = true;
            return this;
        }

        /** Sets the content view. */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Sets the OK button's listener. */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
            // The button label is always the platform OK text, where the library's Builder takes
            // the label as an argument.
            positive = listener;
            return this;
        }

        /** Sets the Cancel button's listener. */
        public Builder setNegativeButton(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Sets the message. */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            // The dialog is cancelable only after setCancelable() or with a cancel listener, while
            // the library's Builder starts cancelable and takes a boolean.
            dialog.setCancelable(cancelable || cancelListener != null);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
