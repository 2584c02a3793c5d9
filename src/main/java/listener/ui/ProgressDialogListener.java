/*
 * Shows a modal progress dialog while a request runs. onStart shows it, and every other
 * RequestCallback method, plus onLittleData and onHalfData, dismisses it. The dialog is built
 * once, in the context constructor. With the no-argument constructor or a null context there is no
 * dialog, and every call does nothing.
 */
package listener.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import app.play.listener.RequestCallback;

import com.tvviewer.eye.R;

public class ProgressDialogListener implements RequestCallback {
    private Context context;
    private Dialog dialog;

    public ProgressDialogListener() {
    }

    public ProgressDialogListener(Context context) {
        this.context = context;
        if (this.context != null) {
            createDialog(null);
        }
    }

    private void createDialog(String message) {
        if (this.dialog == null) {
            // Neither the back key nor a touch outside closes the dialog, so only a callback can
            // dismiss it.
            ProgressDialog proDlg = new ProgressDialog(this.context);
            proDlg.setCanceledOnTouchOutside(false);
            proDlg.setCancelable(false);
            this.dialog = proDlg;
        }
    }

    private void dismissDialog() {
        // Any exception from dismiss is printed and swallowed, so a callback never throws from
        // here.
        try {
            if ((this.dialog != null) && (this.dialog.isShowing())) {
                this.dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDialog() {
        if ((this.dialog != null)
                && (!this.dialog.isShowing())) {
            this.dialog.show();
            // The layout is set after show, so the custom view replaces the ProgressDialog's own
            // content.
            this.dialog.setContentView(R.layout.custom_progress_dlg);
        }
    }

    @Override
    public void onCancel() {
        dismissDialog();
    }

    @Override
    public void onStart() {
        showDialog();
    }

    @Override
    public void onSuccess(Object result) {
        dismissDialog();
    }

    @Override
    public void onError(Object result) {
        dismissDialog();
    }

    @Override
    public void onTimeout(Object result) {
        dismissDialog();
    }

    /**
     * Progress also dismisses the dialog, so it closes at the first progress report.
     */
    @Override
    public void onProgress(Object result) {
        dismissDialog();
    }

    public void onLittleData(Object result) {
        dismissDialog();
    }

    public void onHalfData(Object result) {
        dismissDialog();
    }
}
