// Stand-in for the support library's AlertDialog and its Builder under the shortened names c and c.a: a framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    c(Context context) {
        super(context);
    }

    /** What the builder's public field a holds: the context (a) and the title (f). */
    public static class AlertParams {
        public final Context a;
        public CharSequence f;

        AlertParams(Context context) {
            a = context;
        }
    }

    /** Builder; the button setters take only a listener and label the buttons OK and Cancel. */
    public static class a {
        public final AlertParams a;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.a = new AlertParams(context);
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public c a() {
            Context context = this.a.a;
            c dialog = new c(context);
            dialog.setTitle(this.a.f);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
