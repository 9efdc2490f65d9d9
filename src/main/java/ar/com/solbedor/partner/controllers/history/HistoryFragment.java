/*
 * Hosts two order lists in a swipeable pager, one for pending orders and one for paid ones, and
 * drives both from one trip-history load. onCreateView builds or recovers the two OrdersFragment
 * pages and registers them with a pager adapter. onResume asks PartnerManager for the history, and
 * successListener and errorListener forward that single result to each page's own callbacks. The
 * pages do not start this load on their own resume, so they refresh only through this fan-out or a
 * swipe.
 */
package ar.com.solbedor.partner.controllers.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {
    /**
     * Pages the load callbacks forward to; restored children replace them when the child manager
     * already holds pages.
     */
    OrdersFragment pendingFragment;
    OrdersFragment paidFragment;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        viewPager = view.findViewById(R.id.viewpager);

        // Fresh pages are built first and the loop below overrides them only with restored ones,
        // so on a first creation the loop finds nothing and these stay.
        pendingFragment = OrdersFragment.newInstance(true);
        paidFragment = OrdersFragment.newInstance(false);
        // After a restore the pager shows the pages the child manager kept, not new ones, so
        // those take the load callbacks.
        for (Fragment page : getChildFragmentManager().getFragments()) {
            // Every child of this manager must be an OrdersFragment, or the cast throws; each one
            // is sorted by its pending flag.
            if (((OrdersFragment) page).pending) pendingFragment = (OrdersFragment) page;
            else paidFragment = (OrdersFragment) page;
        }

        TabsAdapter adapter = new TabsAdapter(getChildFragmentManager());
        adapter.addFragment(pendingFragment, "Pendientes");
        adapter.addFragment(paidFragment, "Cobrados");
        viewPager.setAdapter(adapter);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The tab strip is wired to the pager for its titles but hidden, so pages are switched
        // only by swiping.
        tabLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from another screen; both pages get the outcome
        // through the callbacks below.
        PartnerManager.getInstance(getActivity()).loadTripHistory(successListener, errorListener);
    }

    /**
     * One load result is fanned out to both child lists. The children are set in onCreateView,
     * which runs before onResume.
     */
    PartnerManager.ActionCallback successListener = new PartnerManager.ActionCallback() {
        @Override
        public void onAction() {
            pendingFragment.successListener.onAction();
            paidFragment.successListener.onAction();
        }
    };

    /**
     * A failure reaches both pages with the same message.
     */
    PartnerManager.ErrorCallback errorListener = new PartnerManager.ErrorCallback() {
        @Override
        public void onError(String error) {
            pendingFragment.errorListener.onError(error);
            paidFragment.errorListener.onError(error);
        }
    };

    /**
     * Pager adapter over a fixed list filled before setAdapter; titles and fragments are parallel
     * lists, so index i of one matches index i of the other.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        private final List<String> titles = new ArrayList<>();

        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances onCreateView holds, not new ones.
            return fragments.get(position);
        }

        /**
         * Must be called before the adapter is attached, because no change notification is sent to
         * the pager.
         */
        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
