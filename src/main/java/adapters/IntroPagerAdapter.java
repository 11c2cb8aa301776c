/*
 * Builds one PermissionSlideFragment for each entry of the page-type list and passes it both the
 * entry and the list size. getItem and getCount read the same list, so the slides and the page
 * count follow it.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import app.guide.PermissionSlideFragment;

/** One intro slide per page type; the slide reads its type, not its pager index. */
public class IntroPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Integer> pageTypes;

    public IntroPagerAdapter(FragmentManager manager, int behavior, List<Integer> pageTypes) {
        super(manager, behavior);
        this.pageTypes = pageTypes;
    }

    @Override
    public Fragment getItem(int position) {
        // The position runs from 0 to size minus 1 and indexes the list. For example, with three
        // types, page 1 gets the second type and a total of 3.
        return PermissionSlideFragment.newInstance(pageTypes.get(position), pageTypes.size());
    }

    @Override
    public int getCount() {
        return pageTypes.size();
    }
}
