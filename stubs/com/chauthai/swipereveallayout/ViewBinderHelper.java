// Stand-in for ViewBinderHelper (com.chauthai.swipereveallayout:swipe-reveal-layout), which is
// not served here: keeps which rows of a list are open, by each row's key, so a recycled
// SwipeRevealLayout shows the state of the row it is bound to; the state can be saved in and
// restored from a Bundle. With setOpenOnlyOne(true), opening a row closes the others.
package com.chauthai.swipereveallayout;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper
{
    private static final String BUNDLE_KEY_OPEN_ROWS = "ViewBinderHelper.openRows";

    private final Set<String> openKeys = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layoutsByKey = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne)
    {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(final SwipeRevealLayout layout, final String key)
    {
        // A recycled layout was bound to another key before.
        Iterator<SwipeRevealLayout> layouts = layoutsByKey.values().iterator();
        while (layouts.hasNext())
        {
            if (layouts.next() == layout)
            {
                layouts.remove();
            }
        }
        layoutsByKey.put(key, layout);

        layout.setStateListener(null);
        if (openKeys.contains(key))
        {
            layout.open(false);
        }
        else
        {
            layout.close(false);
        }
        layout.setStateListener(new SwipeRevealLayout.StateListener()
        {
            @Override
            public void onStateChanged(SwipeRevealLayout changed, boolean opened)
            {
                if (!opened)
                {
                    openKeys.remove(key);
                    return;
                }
                if (openOnlyOne)
                {
                    openKeys.clear();
                    for (SwipeRevealLayout other : new ArrayList<>(layoutsByKey.values()))
                    {
                        if (other != changed)
                        {
                            other.close(true);
                        }
                    }
                }
                openKeys.add(key);
            }
        });
    }

    public void saveStates(Bundle outState)
    {
        outState.putStringArrayList(BUNDLE_KEY_OPEN_ROWS, new ArrayList<>(openKeys));
    }

    public void restoreStates(Bundle inState)
    {
        ArrayList<String> keys = inState.getStringArrayList(BUNDLE_KEY_OPEN_ROWS);
        if (keys != null)
        {
            openKeys.clear();
            openKeys.addAll(keys);
        }
    }
}
