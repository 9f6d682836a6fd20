/*
 * Shows a set of pages as tabs over a ViewPager2, built from the transport service's status list
 * and the device settings list. Each page is matched to a Setting by file name; pages are ordered
 * by that setting's limit and then kept only when its isEnabled flag is false. A TabLayoutMediator
 * labels each tab with the page path and starts an asynchronous icon load; the fetched bytes are
 * decoded and placed in an inflated custom tab view, with a bundled drawable when loading fails.
 * The auto-login flag is copied into actionBarHidden and then switched off in the device service.
 */
package com.pelsatix.messenger.view.webview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.dao.FileInfo;
import com.pelsatix.messenger.dao.Setting;
import com.pelsatix.messenger.util.BitmapUtils;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.TaggedLogger;
import com.pelsatix.messenger.view.TalkPagerAdapter;
import com.pelsatix.messenger.view.base.BaseFragment;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class WebViewPagerFragment extends BaseFragment {

    private final static TaggedLogger LOG = TaggedLogger.forClass(WebViewPagerFragment.class);


    private View rootView;

    private ViewPager2 viewPager;

    private TabLayout tabLayout;

    private TabLayoutMediator tabLayoutMediator;

    /**
     * Sorted and filtered pages; an index here is both the adapter position and the tab position,
     * so the mediator callback can look a tab up with pages.get(position).
     */
    private List<FileInfo> pages;

    /**
     * Settings keyed by Setting name, looked up with FileInfo file names by both the sort and the
     * filter.
     */
    private Map<String, Setting> pageInfoMap;

    private boolean editable = false;

    private boolean actionBarHidden = false;

    /**
     * Arguments are an empty Bundle; all data is read from the services in onViewCreated.
     */
    public static WebViewPagerFragment newInstance() {

        Bundle args = new Bundle();

        WebViewPagerFragment fragment = new WebViewPagerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public boolean showForcePasswordCreate() {
        return editable;
    }


    public boolean isActionBarHidden() {
        return actionBarHidden;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setActionBarHidden(boolean actionBarHidden) {
        this.actionBarHidden = actionBarHidden;
    }

    @Override
    protected int getSubtitleResId() {
        return R.string.title_webview;
    }

    @Override
    protected boolean isMenuLocked() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after super leaves this fragment with no options menu items.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the pager is bound here; the tab layout and mediator are wired in onViewCreated
        // once the view exists.
        rootView = inflater.inflate(R.layout.fragment_webview_viewpager, container, false);
        viewPager = (ViewPager2) rootView.findViewById(R.id.viewpager);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching stops the mediator syncing tabs with the pager; onViewCreated builds a fresh
        // one when the view is recreated.
        tabLayoutMediator.detach();
        tabLayoutMediator = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pages = getTransportService().getStatusList();
        List<Setting> settings = getTransportService().getDeviceList();

        // The auto-login state is read once and then cleared, so a later view creation sees it off
        // unless the device service sets it again.
        actionBarHidden = getDeviceService().isAutoLoginEnabled();

        if (actionBarHidden) {
            getDeviceService().setAutoLogin(false);
        }

        // The map must be filled before sorting and filtering, because both resolve each page
        // through it.
        pageInfoMap = new HashMap<>();
        for (Setting setting : settings) {
            pageInfoMap.put(setting.getName(), setting);
        }

        // Sorting works in place on the list returned by getStatusList; filtering then returns a
        // new list that keeps that order.
        sortPagesByOrder(pages);
        pages = filterVisiblePages(pages);

        TalkPagerAdapter talkPagerAdapter = new TalkPagerAdapter(this, pages);
        viewPager.setAdapter(talkPagerAdapter);
        // Swiping is disabled, so the page only changes when a tab is selected through the
        // mediator.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setUserInputEnabled(false);

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);



        // Runs for each tab whenever the mediator rebuilds its tabs, and each run starts a new
        // icon load for that position.
        tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            FileInfo info = pages.get(position);
            tab.setText(info.getPath());

            loadTabIcon(position, info.getChecksum());
        });

        tabLayoutMediator.attach();

    }

    /**
     * Collections.sort is stable, so pages with equal limits keep their list order: limits 3, 1, 3
     * become 1, 3, 3, with the two 3s in their earlier order.
     */
    private void sortPagesByOrder(List<FileInfo> pages) {
        Collections.sort(pages, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo p1, FileInfo p2) {
                String name1 = p1.getFileName();
                String name2 = p2.getFileName();
                Setting s1 = pageInfoMap.get(name1);
                Setting s2 = pageInfoMap.get(name2);

                final int limit1 = s1.getLimit();
                final int limit2 = s2.getLimit();

                // Compares the ints directly instead of subtracting them, so large limits with
                // opposite signs cannot overflow.
                if (limit1 == limit2) {
                    return 0;
                } else {
                    return limit1 < limit2 ? -1 : 1;
                }

            }
        });
    }

    /**
     * Fetches the icon bytes on the io scheduler and handles the result on the main thread, where
     * tab views can be touched; the subscription is registered with DisposableManager.
     */
    private void loadTabIcon(final int position, final String iconUrl) {
        DisposableManager.add(Single.fromCallable(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return getSecurityService().loadResource(iconUrl);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<byte[]>() {
                    @Override
                    public void onSuccess(byte[] iconData) {
                        Bitmap b = BitmapUtils.decodeSampledBytes(iconData, 24);
                        setTabIcon(position, b);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed fetch still sets a tab view, with the default drawable.
                        setTabIcon(position, null);
                    }
                }));
    }

    /**
     * Inflates a new tab view on each call and replaces any custom view the tab already had.
     */
    private void setTabIcon(int position, Bitmap b) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        View tabView = getLayoutInflater().inflate(R.layout.pager_webview_tab, null);
        ImageView imageView = tabView.findViewById(R.id.icon);
        if (b != null) {
            imageView.setImageBitmap(b);
        } else {
            imageView.setImageDrawable(getContext().getDrawable(R.drawable.ic_drawer_item_web_view));
        }

        tab.setCustomView(tabView);

    }

    // Keeps only the pages whose setting flag is not set
    private List<FileInfo> filterVisiblePages(List<FileInfo> pages) {
        // Returns a new list and leaves the input unchanged; an empty input gives an empty list.
        List<FileInfo> filtered = new ArrayList<>();
        for (FileInfo page : pages) {
            Setting s = pageInfoMap.get(page.getFileName());
            if (!s.isEnabled()) {
                filtered.add(page);
            }
        }

        return filtered;
    }
}
