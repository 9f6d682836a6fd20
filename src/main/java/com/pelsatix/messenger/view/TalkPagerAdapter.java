/*
 * Supplies ViewPager2 with one page fragment per FileInfo, each created through TalkPageFactory,
 * with the page count taken from the list size.
 */
package com.pelsatix.messenger.view;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.pelsatix.messenger.dao.FileInfo;
import com.pelsatix.messenger.view.webview.TalkPageFactory;
import com.pelsatix.messenger.view.webview.WebViewPagerFragment;

import java.util.List;

public class TalkPagerAdapter extends FragmentStateAdapter {
    /**
     * Stored as given, so later changes to the caller's list change what getItemCount and
     * createFragment return.
     */
    private List<FileInfo> items;

    public TalkPagerAdapter(WebViewPagerFragment webViewPagerFragment, List<FileInfo> items) {
        super(webViewPagerFragment);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return TalkPageFactory.newInstance(items.get(position));
    }
}
