package it.daltavex.baseclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import it.daltavex.atmmilano.R;

//ImageView that does not take the pressed state from its pressed parent
public class DaltavexImageView extends ImageView
{
    /**
     * True while the collapse icon is shown, false while the expand icon is shown.
     */
    public boolean Expanded=false;

    public DaltavexImageView(Context context) {
        this(context, null);
    }
    public DaltavexImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public void setPressed(boolean pressed) {

        // If the parent is pressed, do not set to pressed.
        if (pressed && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
    /**
     * true shows the expand icon and marks the view collapsed. false shows the collapse icon.
     */
    public void SetCollapsed(boolean value)
    {
        if(value)
        {
            setImageResource(R.drawable.navigation_expand_black);
            Expanded=false;
        } else {
            setImageResource(R.drawable.navigation_collapse);
            Expanded=true;
        }
    }
}
