/*
 * ListFragment that records the first visible row and its pixel offset in onPause and restores
 * both when a new adapter is set. A reloaded list therefore reopens at the same scroll position.
 */
package it.daltavex.baseclasses;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;

public class ListFragmentPosSaved extends ListFragment
{
    /**
     * -1 means no position has been saved yet, so setListAdapter leaves the scroll alone.
     */
    private int index=-1;
    private int top = 0 ;

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        if(index != -1){
            getListView().setSelectionFromTop(index, top);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        try{
            index = getListView().getFirstVisiblePosition();
            View v = getListView().getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
        } catch(Exception ex){
            ex.printStackTrace();
        }

    }
}
