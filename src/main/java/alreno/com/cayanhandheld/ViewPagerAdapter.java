/*
 * Keeps the settings tabs as two parallel lists, one of fragments and one of titles, filled by
 * addFragment in order. Position n gets the nth fragment and the nth title.
 */
package alreno.com.cayanhandheld;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the settings tabs in the order they are added, each with its title.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Both lists grow and clear together, so a position valid for one is valid for the other.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }

    /**
     * The tab's position is the order of this call among all calls since the last clear.
     */
    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    /**
     * Empties both lists at once, so the count drops to zero and no title is left without its
     * fragment.
     */
    public void clear() {
        fragmentList.clear();
        titleList.clear();
    }
}
