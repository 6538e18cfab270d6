/*
 * Shows a title and a prefilled, editable ID, and reports the user's choice to a listener.
 * newInstance packs the title, the key name and the ID into the arguments; onCreateView reads them
 * back, fills the views and wires two buttons that each call the listener and then dismiss. A
 * plain dismiss() does not run onCancel, so onDialogDismissed fires only when the user cancels.
 * The listener must be set before the dialog is shown.
 */
package com.torvenor.in.esign2sdk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class VirtualIdDialog extends DialogFragment {

    public interface VirtualIdListener {
        void onVirtualIdReceived(String virtualId);

        void onVirtualIdGenerateRequested();

        void onDialogDismissed();
    }

    VirtualIdListener listener;

    public static VirtualIdDialog newInstance(String id, String title, String idKey){
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("idKey", idKey);
        // The ID is stored under the caller's key name, so onCreateView first reads "idKey" to
        // find it; for example, idKey "vid" puts the ID at "vid".
        args.putString(idKey, id);
        VirtualIdDialog dialog = new VirtualIdDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(VirtualIdListener listener){
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.torvenor_dialog_virtual_id, container, false);
        Bundle args = getArguments();
        EditText input = view.findViewById(R.id.virtual_id_input);
        ((TextView) view.findViewById(R.id.virtual_id_title)).setText(args.getString("title"));
        input.setText(args.getString(args.getString("idKey")));
        // Whatever text is in the field when tapped is sent, so a user edit replaces the prefilled
        // ID.
        view.findViewById(R.id.use_id_button).setOnClickListener(v -> {
            listener.onVirtualIdReceived(input.getText().toString());
            dismiss();
        });
        view.findViewById(R.id.generate_id_button).setOnClickListener(v -> {
            listener.onVirtualIdGenerateRequested();
            dismiss();
        });
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
        listener.onDialogDismissed();
    }
}
