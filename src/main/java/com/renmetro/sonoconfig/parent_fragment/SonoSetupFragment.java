/*
 * Builds a setup screen of nine tabbed child pages (output, display, alarms, totalizer, fluids,
 * units, time, diagnostics, calibration) in a ViewPager and lets other code reach those pages by
 * index. When the view is created, setupViewPager fills the nested Adapter with titles and a
 * count, and TabLayout builds one tab per title. The fragment then asks the adapter for each
 * position so it can keep its own reference to each page. The adapter creates each page on first
 * request and returns the cached one afterwards, so on first creation these references are the
 * same objects the pager receives when it requests pages. getChildRef hands the references out in
 * the same 0–8 order as the tabs.
 */
package com.renmetro.sonoconfig.parent_fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renmetro.sonoconfig.R;
import com.renmetro.sonoconfig.child_fragments.ChildAlarmsFragment;
import com.renmetro.sonoconfig.child_fragments.ChildCalibrationFragment;
import com.renmetro.sonoconfig.child_fragments.ChildDiagnosticsFragment;
import com.renmetro.sonoconfig.child_fragments.ChildDisplayFragment;
import com.renmetro.sonoconfig.child_fragments.ChildFluidFragment;
import com.renmetro.sonoconfig.child_fragments.ChildOutputFragment;
import com.renmetro.sonoconfig.child_fragments.ChildTimeDateFragment;
import com.renmetro.sonoconfig.child_fragments.ChildTotalizerFragment;
import com.renmetro.sonoconfig.child_fragments.ChildUnitsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The child references are filled in only by onCreateView, so until it runs getChildRef returns
 * null for every index.
 */
public class SonoSetupFragment extends Fragment implements View.OnClickListener {

    private Fragment outputChildFragment;
    private Fragment displayChildFragment;
    private Fragment alarmsChildFragment;
    private Fragment totalizerChildFragment;
    private Fragment fluidsChildFragment;
    private Fragment unitsChildFragment;
    private Fragment timeChildFragment;
    private Fragment diagnosticChildFragment;
    private Fragment calibrationChildFragment;
    private static SonoSetupFragment instance;
    public Adapter adapterSetup;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sono_setup, container, false);
        instance = this;
        // setupViewPager must run before setupWithViewPager, because TabLayout builds its tabs
        // from the page titles of the adapter already set on the pager.
        ViewPager viewPagerSetup = view.findViewById(R.id.viewpager);
        setupViewPager(viewPagerSetup);
        TabLayout tabLayoutSetup = view.findViewById(R.id.tabs_setup);
        tabLayoutSetup.setupWithViewPager(viewPagerSetup);

        // Asking the adapter directly creates and caches each page now, and later pager calls to
        // getItem for the same position return these instances. The index order here must match
        // the addFragment calls and the cases in getChildRef.
        outputChildFragment = adapterSetup.getItem(0);
        displayChildFragment = adapterSetup.getItem(1);
        alarmsChildFragment = adapterSetup.getItem(2);
        totalizerChildFragment = adapterSetup.getItem(3);
        fluidsChildFragment = adapterSetup.getItem(4);
        unitsChildFragment = adapterSetup.getItem(5);
        timeChildFragment = adapterSetup.getItem(6);
        diagnosticChildFragment = adapterSetup.getItem(7);
        calibrationChildFragment = adapterSetup.getItem(8);


        viewPagerSetup.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        return view;
    }

    /**
     * Maps an index to the page reference captured in onCreateView, in tab order: 0 is Output and
     * 8 is Calibration. Any other index, negatives included, gives null, so callers must check the
     * result.
     */
    public Fragment getChildRef(int refIndex) {
        Fragment childFragment;

        switch (refIndex) {
            case 0:
                childFragment = outputChildFragment;
                break;
            case 1:
                childFragment = displayChildFragment;
                break;
            case 2:
                childFragment = alarmsChildFragment;
                break;
            case 3:
                childFragment = totalizerChildFragment;
                break;
            case 4:
                childFragment = fluidsChildFragment;
                break;
            case 5:
                childFragment = unitsChildFragment;
                break;
            case 6:
                childFragment = timeChildFragment;
                break;
            case 7:
                childFragment = diagnosticChildFragment;
                break;
            case 8:
                childFragment = calibrationChildFragment;
                break;
            default:
                childFragment = null;
                break;
        }

        return childFragment;
    }

    /**
     * Each call adds one title and raises getCount by one. The pages shown come from getItem and
     * not from the objects passed here, so adding a tab also needs a new case there.
     */
    public void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pages are nested inside this fragment.
        adapterSetup = new Adapter(getChildFragmentManager());
        adapterSetup.addFragment(new ChildOutputFragment(), "Output");
        adapterSetup.addFragment(new ChildDisplayFragment(), "Display");
        adapterSetup.addFragment(new ChildAlarmsFragment(), "Alarms");
        adapterSetup.addFragment(new ChildTotalizerFragment(), "Totalizer");
        adapterSetup.addFragment(new ChildFluidFragment(), "Fluids");
        adapterSetup.addFragment(new ChildUnitsFragment(), "Units");
        adapterSetup.addFragment(new ChildTimeDateFragment(), "Time");
        adapterSetup.addFragment(new ChildDiagnosticsFragment(), "Diagnostic");
        adapterSetup.addFragment(new ChildCalibrationFragment(), "Calibration");
        viewPager.setAdapter(adapterSetup);
        // The limit equals the page count, 9, so every page stays created once built instead of
        // being destroyed when the user swipes away from it.
        viewPager.setOffscreenPageLimit(adapterSetup.getCount());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Two parallel lists supply the count and the titles by position, and nine fields are filled
     * lazily with the page instances.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        Fragment outputFragment;
        Fragment displayFragment;
        Fragment alarmsFragment;
        Fragment totalizerFragment;
        Fragment fluidFragment;
        Fragment unitsFragment;
        Fragment timeDateFragment;
        Fragment diagnosticsFragment;
        Fragment calibrationFragment;

        public Adapter(final FragmentManager fm) {
            // With this behaviour only the visible page reaches RESUMED and the others stop at
            // STARTED, so a child's onResume marks it becoming the current tab.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (outputFragment == null) {
                        outputFragment = new ChildOutputFragment();
                    }
                    fragment = outputFragment;
                    break;
                case 1:
                    if (displayFragment == null) {
                        displayFragment = new ChildDisplayFragment();
                    }
                    fragment = displayFragment;
                    break;
                case 2:
                    if (alarmsFragment == null) {
                        alarmsFragment = new ChildAlarmsFragment();
                    }
                    fragment = alarmsFragment;
                    break;
                case 3:
                    if (totalizerFragment == null) {
                        totalizerFragment = new ChildTotalizerFragment();
                    }
                    fragment = totalizerFragment;
                    break;
                case 4:
                    if (fluidFragment == null) {
                        fluidFragment = new ChildFluidFragment();
                    }
                    fragment = fluidFragment;
                    break;
                case 5:
                    if (unitsFragment == null) {
                        unitsFragment = new ChildUnitsFragment();
                    }
                    fragment = unitsFragment;
                    break;
                case 6:
                    if (timeDateFragment == null) {
                        timeDateFragment = new ChildTimeDateFragment();
                    }
                    fragment = timeDateFragment;
                    break;
                case 7:
                    if (diagnosticsFragment == null) {
                        diagnosticsFragment = new ChildDiagnosticsFragment();
                    }
                    fragment = diagnosticsFragment;
                    break;
                case 8:
                    if (calibrationFragment == null) {
                        calibrationFragment = new ChildCalibrationFragment();
                    }
                    fragment = calibrationFragment;
                    break;
                // An out-of-range position returns the output field as it stands, which is null if
                // position 0 has never been requested.
                default:
                    fragment = outputFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The count comes from the addFragment calls, not from the nine switch cases, so the
            // two must stay in step.
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside the titles list throws IndexOutOfBoundsException.
            return mFragmentTitleList.get(position);
        }
    }
}
