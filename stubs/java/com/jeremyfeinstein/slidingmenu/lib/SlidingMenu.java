// Stand-in for the SlidingMenu library's SlidingMenu: a layout whose first child is the content
// and whose second child is a menu that toggle() shows over one side of the content (the right
// with RIGHT, the left with LEFT, three quarters of the width) or hides again. Locked with
// setSlidingEnabled(false), the menu stays hidden.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private static final float QUOTA_MENU = 0.75f;

    private int lato = LEFT;
    private boolean abilitato = true;
    private boolean menuVisibile;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The menu starts hidden; while shown it takes the touches that fall on it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View menu = getChildAt(1);
        if (menu != null) {
            menu.setClickable(true);
            menu.setVisibility(GONE);
        }
    }

    public void setMode(int mode) {
        lato = mode;
        requestLayout();
    }

    public void setSlidingEnabled(boolean enabled) {
        abilitato = enabled;
        if (!enabled) {
            mostra(false);
        }
    }

    /**
     * Shows the menu when hidden and hides it when shown, at once.
     */
    public void toggle(boolean animate) {
        if (abilitato) {
            mostra(!menuVisibile);
        }
    }

    private void mostra(boolean visibile) {
        menuVisibile = visibile;
        View menu = getChildAt(1);
        if (menu != null) {
            menu.setVisibility(visibile ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        View contenuto = getChildAt(0);
        if (contenuto != null && contenuto.getVisibility() != GONE) {
            contenuto.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        View menu = getChildAt(1);
        if (menu != null && menu.getVisibility() != GONE) {
            menu.measure(MeasureSpec.makeMeasureSpec((int) (w * QUOTA_MENU), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        int h = bottom - top;
        View contenuto = getChildAt(0);
        if (contenuto != null && contenuto.getVisibility() != GONE) {
            contenuto.layout(0, 0, w, h);
        }
        View menu = getChildAt(1);
        if (menu != null && menu.getVisibility() != GONE) {
            int mw = menu.getMeasuredWidth();
            if (lato == RIGHT) {
                menu.layout(w - mw, 0, w, h);
            } else {
                menu.layout(0, 0, mw, h);
            }
        }
    }
}
