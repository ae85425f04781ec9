/*
 * DialogFragment that shows a Dialog supplied at construction and survives configuration changes
 * by retaining the fragment instance. onCreateDialog hands back the stored dialog, or turns dialog
 * display off when there is none. onDestroyView clears the dialog's dismiss message, so tearing
 * down the view during a rotation is not delivered as a dismissal. A real dismissal can finish the
 * current activity and is forwarded to an optional listener.
 */
package it.daltavex.baseclasses;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class RetainDialog extends DialogFragment {
    private Dialog ToShow;
    private boolean CloseApplication;
    private FragmentActivity Acti;
    private DialogInterface.OnDismissListener Listener;

    /**
     * Outside touches never close the dialog; Cancelable only governs cancelling. With CloseApp
     * set and an activity given, the activity showing the dialog when it is dismissed finishes,
     * the one recreated after a rotation included.
     */
    public RetainDialog(Dialog dialog,boolean CloseApp,FragmentActivity act,boolean Cancelable)
    {
        setRetainInstance(true);
        setCancelable(Cancelable);
        if(dialog!=null)
            dialog.setCanceledOnTouchOutside(false);
        ToShow=dialog;
        CloseApplication=CloseApp;
        Acti=act;
    }
    public RetainDialog(Dialog dialog)
    {
        this(dialog,false,null,true);
    }
    public RetainDialog(Dialog dialog, boolean Cancelable)
    {
        this(dialog,false,null,Cancelable);
    }
    public RetainDialog()
    {
        this(null,false,null,true);
    }
    /**
     * This is the only constructor that sets Listener.
     */
    public RetainDialog(Dialog dialog, DialogInterface.OnDismissListener listener)
    {
        this(dialog,false,null,true);
        Listener=listener;
    }
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        FragmentActivity act = getActivity();
        if(CloseApplication && Acti != null && act != null && !act.isFinishing())
            act.finish();

        // The listener receives getDialog(), not the DialogInterface passed into onDismiss.
        if (Listener != null)
            Listener.onDismiss(getDialog());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // With no dialog supplied, the fragment stops acting as a dialog and null is returned.
        if(ToShow==null)
            super.setShowsDialog(false);
        return ToShow;
    }

    @Override
    public void onDestroyView()
    {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
