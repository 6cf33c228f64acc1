package ir.drax.constraintaccordionlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for ir.drax's AccordionList, which no registry here serves: a vertical list of
 * views with the members the app calls (HomeFragment hides it and clears it).
 */
public class AccordionList extends LinearLayout {

    public AccordionList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void clear() {
        removeAllViews();
    }
}
