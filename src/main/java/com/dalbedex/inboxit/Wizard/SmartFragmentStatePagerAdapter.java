/*
 * Pager adapter base that keeps a position-indexed map of the fragments currently alive, so the
 * wizard can reach a page's fragment instance and call its methods. Entries are added when a page
 * is instantiated and removed when it is destroyed.
 */
package com.dalbedex.inboxit.Wizard;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) { super(fragmentManager); }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment restored from saved state rather than a new one, so the map
        // is updated on every call.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before super tears the page down, so the lookup never returns a destroyed
        // fragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        // Returns null for positions not yet created or already destroyed.
        return registeredFragments.get(position);
    }
}
