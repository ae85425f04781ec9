/*
 * Non-cancellable wait dialog with a progress text line, retained across rotations. Show and Hide
 * drive it through the FragmentManager given at construction or passed later to
 * ActivityHolderCreated. Closing separates a deliberate Hide from view teardown during rotation.
 * onDestroyView keeps the dialog alive only when it is not closing.
 */
package it.daltavex.baseclasses;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.daltavex.atmmilano.R;

public class WaitingFragment extends DialogFragment {
    private TextView DescrProgresso;
    private boolean Closing=false;
    private FragmentManager fMan;

    public WaitingFragment()
    {
        super();
    }
    public WaitingFragment(FragmentManager FrMan)
    {
        fMan=FrMan;
    }
    /**
     * Calls made before onCreateView has found the text view are ignored.
     */
    public void updateProgress(String Desc)
    {
        if(DescrProgresso!=null)
            DescrProgresso.setText(Desc);
    }
    public void Show()
    {
        // A shown instance is kept across rotations again, even after an earlier Hide.
        Closing=false;
        show(fMan, "WaitingFragment");
    }
    public void Hide()
    {
        Closing=true;
        // Dismissing while allowing state loss lets Hide work even after the activity has saved
        // its state.
        dismissAllowingStateLoss();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layout, container);
        getDialog().setTitle(R.string.dialog_wait);

        DescrProgresso = (TextView)view.findViewById(R.id.ProgressDialogText);

        setRetainInstance(true);
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroyView()
    {
        // After Hide the dismiss message is left in place, so the dismissal completes normally.
        if (getDialog() != null && getRetainInstance() && !Closing)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * After the activity is recreated, pass its FragmentManager here so a later Show uses the live
     * manager.
     */
    public void ActivityHolderCreated(FragmentManager FrMan)
    {
        fMan=FrMan;
    }
}
