/*
 * ListView that, on each draw, sets its own layout height to fit all items, estimating it from the
 * rows currently laid out.
 */
package it.daltavex.baseclasses;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandedListView extends ListView {

	 public ExpandedListView(Context context, AttributeSet attrs) {
            super(context,attrs);
    }

	 private ViewGroup.LayoutParams params;
     @Override
     protected void onDraw(Canvas canvas) 
     {
		params = getLayoutParams();
     	    int i;
     	    int TotHeight=0;
     	    // Sum the heights of the visible children, then scale to the whole item count
     	    for ( i=0; getChildAt(i) != null; i++)
     	    {
     	    	TotHeight+=getChildAt(i).getHeight();
     	    }     	    
     	    // The average visible row height is scaled to the item count. For example, rows of 40,
     	    // 60 and 50 px with 10 items give 150/3 = 50, times 10 = 500; integer division runs
     	    // before the multiply.
     	    if(i>0&&i<=getCount())
     	    	TotHeight=TotHeight/i*getCount();
     	    // Under 10 px, for example when rows are not measured yet, the height falls back to
     	    // the item count times the first row's height.
     	    if(TotHeight<10&&getChildAt(0)!=null)
     	    	TotHeight=getCount()*getChildAt(0).getHeight();
        	params.height= TotHeight;
			setLayoutParams(params);
     	    super.onDraw(canvas);
     }
}
