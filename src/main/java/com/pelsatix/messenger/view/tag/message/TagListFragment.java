/*
 * Lists the current user's tags and lets the user add, rename and open them. Loading goes through
 * showForceCreatePassword, which refreshes tags on a background task, rebuilds the adapter from
 * getRoomService().getTags(), and stops the swipe spinner once the fragment is resumed. Resume,
 * pull-to-refresh and each successful add or rename trigger that load. Add and rename use a
 * TagNameDialog kept in the inherited loadingView field, whose OK handler checks the trimmed name
 * before starting the async write. Tapping a row opens its messages, and a long press opens the
 * rename dialog.
 */
package com.pelsatix.messenger.view.tag.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Note2;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.activity.MainActivity;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.helper.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class TagListFragment extends BaseFragment2 {

    /**
     * Created once with the fragment and reused; updateAdapter replaces all of its items on every
     * load.
     */
    private TagAdapter adapter = new TagAdapter();

    /**
     * True until the first refresh completes; while it is true, the list is filled from stored
     * tags before the server refresh starts.
     */
    private boolean firstLoad = true;

    private SwipeRefreshLayout swipeRefresh;

    private FloatingActionButton addButton;

    public static TagListFragment getSession() {
        return new TagListFragment();
    }

    /**
     * Reloads the tag list: on first load the stored tags are shown at once, then refreshTags runs
     * off the main thread, the list is rebuilt on success, and the refresh indicator is cleared on
     * completion once the fragment is resumed.
     */
    private void showForceCreatePassword() {
        if (firstLoad) {
            updateAdapter();
        }
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getRoomService().refreshTags(getCurrentUserId());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                updateAdapter();
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                firstLoad = false;
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void updateAdapter() {
        // Rebuilds every row from getTags; each item starts unchecked because toItems never sets
        // checked.
        List<Note2> notes = getRoomService().getTags();
        List<TagItem> items = toItems(notes);
        adapter.setItems(items);
    }

    private void showAddTagDialog() {
        // The dialog is kept in loadingView so the OK handler below can read its input; the null
        // hint argument is followed by showTagNameHint, which sets the input hint.
        loadingView = new TagNameDialog(this, R.string.dialog_title_tag_add, null);
        ((TagNameDialog) loadingView).showTagNameHint();
        ((TagNameDialog) loadingView).setPositiveAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                String name = StringUtils.trimWideSpaces(((TagNameDialog) loadingView).getInputText());
                // An empty or all-space name leaves the dialog open with a toast, since
                // TagNameDialog turns off auto-dismiss; only a valid name closes it.
                if (StringUtils.isEmpty(name)) {
                    ToastUtils.show(getMainActivity(), R.string.message_name_required);
                } else {
                    loadingView.dismiss2();
                    addTag(name);
                }
                return null;
            }
        });
        ((TagNameDialog) loadingView).show();
    }

    /**
     * Creates the tag off the main thread; on success the whole list is reloaded, and on failure
     * FragmentErrorHandler's default handling runs.
     */
    private void addTag(String tagName) {
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getRoomService().createTag(getCurrentUserId(), tagName);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                showForceCreatePassword();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable error) {
                super.handleError(error);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        addButton = (FloatingActionButton) view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                showAddTagDialog();
            }
        });
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.light_blue_500);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showForceCreatePassword();
            }
        });

        return view;
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.title_tags;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled here: it pops the back stack and consumes the
        // event, while any other item goes to the base class.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from a tag's message screen shows the current
        // tags.
        showForceCreatePassword();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(adapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh works only while the first row is the top visible one; for
                // example, at firstVisibleItem 4 it is disabled, so a downward swipe scrolls the
                // list instead.
                if (firstVisibleItem == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });
    }

    private void openTag(Note2 tag) {
        TagMessageFragment fragment = TagMessageFragment.newInstance(tag.getTitle(), tag.getBody());
        ((MainActivity) getActivity()).showFragment(fragment, 1);
    }

    private final class TagAdapter extends ItemListAdapter<TagItem> {

        @Override
        protected View createItemView(int position, TagItem item, View convertView, ViewGroup parent) {
            // Rows are recycled: a row view is inflated only when the adapter has none to reuse,
            // and TagRowHolder caches its child lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_tag, parent, false);
            }

            TagRowHolder holder = TagRowHolder.getHolder(convertView);

            // Listeners are set again on every bind, replacing the ones left from the row's
            // previous item.
            final Note2 tag = item.tag;
            holder.tagName.setText(item.tag.getBody());
            // Items built by toItems are never checked, so rows here always show the tag icon.
            holder.tagImage.setBackgroundResource(item.getIconResource());

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTag(tag);
                }
            });

            holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showEditTagDialog(tag);
                    return true;
                }
            });

            return convertView;
        }
    }

    private List<TagItem> toItems(List<Note2> tags) {
        // Sized to the tag count up front; each tag gets a new unchecked item, in the same order.
        List<TagItem> items = new ArrayList<>(tags.size());
        for (Note2 tag : tags) {
            TagItem item = new TagItem();
            item.tag = tag;
            items.add(item);
        }
        return items;
    }

    private void showEditTagDialog(final Note2 tag) {
        // The row shows getBody, so the current name is the body, while the rename is keyed by
        // getTitle.
        final String currentTagName = tag.getBody();

        // Same dialog class as adding, but titled for editing, with the current name passed to
        // showMessage as the input hint.
        loadingView = new TagNameDialog(this, R.string.dialog_title_tag_name_edit, currentTagName);
        ((TagNameDialog) loadingView).showMessage(currentTagName);
        ((TagNameDialog) loadingView).setPositiveAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                String newTagName = StringUtils.trimWideSpaces(((TagNameDialog) loadingView).getInputText());
                if (StringUtils.isEmpty(newTagName)) {
                    ToastUtils.show(getMainActivity(), R.string.message_name_required);
                } else {
                    loadingView.dismiss2();
                    // renameTag's first parameter receives the tag's title, not its displayed
                    // body; the new name here is already trimmed and non-empty.
                    renameTag(tag.getTitle(), newTagName);
                }
                return null;
            }
        });
        ((TagNameDialog) loadingView).show();
    }

    private void renameTag(String currentTagName, String newTagName) {
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getRoomService().updateTag(getCurrentUserId(), currentTagName, newTagName);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                // A successful rename reloads the whole list, just as after adding.
                showForceCreatePassword();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable error) {
                super.handleError(error);
            }
        });
    }
}
