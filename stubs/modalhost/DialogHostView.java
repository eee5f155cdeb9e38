// Stand-in for React Native's modal host view: while it is in a window it shows a Dialog for the
// modal; getDialog() returns that Dialog, or null when none is shown.
package modalhost;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

public class DialogHostView extends ViewGroup {
    private Dialog dialog;

    public DialogHostView(Context context) {
        super(context);
    }

    public Dialog getDialog() {
        return dialog;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        dialog = new Dialog(getContext());
        dialog.show();
    }

    @Override
    protected void onDetachedFromWindow() {
        dialog.dismiss();
        dialog = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
