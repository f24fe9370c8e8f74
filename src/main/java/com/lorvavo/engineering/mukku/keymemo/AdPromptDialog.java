/*
 * Shows a two-button alert asking the user about ads and passes the answer to the hosting
 * activity. The host is cast to AdConsentListener when the fragment attaches, and the reference is
 * dropped when it detaches. Each button reads the listener when it is clicked and calls the
 * matching callback with this fragment. A host that does not implement the interface gets a dialog
 * whose buttons only close it.
 */
package com.lorvavo.engineering.mukku.keymemo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public final class AdPromptDialog extends DialogFragment {
    public interface AdConsentListener {
        void onNegativeClick(DialogFragment dialog);
        void onPositiveClick(DialogFragment dialog);
    }

    /**
     * Null before attach, after detach, or when the host does not implement the interface.
     */
    private AdConsentListener listener;

    public final AdConsentListener getListener() {
        return listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // the host may not implement the listener; the dialog then works without callbacks
        try {
            listener = (AdConsentListener) context;
        } catch (Exception unused) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding on to a detached activity.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_admob_title).setMessage(R.string.dialog_admob_msg).setPositiveButton(R.string.dialog_admob_posi, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The listener is read at click time, so a click that finds no listener is ignored
                // and the dialog simply closes.
                AdPromptDialog.AdConsentListener listener = AdPromptDialog.this.getListener();
                if (listener != null) {
                    listener.onPositiveClick(AdPromptDialog.this);
                }
            }
        }).setNegativeButton(R.string.dialog_admob_nega, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                AdPromptDialog.AdConsentListener listener = AdPromptDialog.this.getListener();
                if (listener != null) {
                    listener.onNegativeClick(AdPromptDialog.this);
                }
            }
        });
        return builder.create();
    }
}
