/*
 * Lets the user pick tags for one message and save them. newInstance stores the message id and the
 * categories already on it as arguments. onResume refreshes the user's tags through the async
 * manager, then refreshList rebuilds the adapter rows from the Room service and chooses which rows
 * start checked. selectedItems is the shared selection: row clicks, tag creation and the build
 * helpers add to it, toggleSelection removes from it, and saveTags sends the titles of its items.
 * The firstLoad and tagFilterActive flags decide, in that order, whether checks come from the
 * message's categories, from the selection held before a reload, or from nothing.
 */
package com.pelsatix.messenger.view.tag.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.async.ResultListener;
import com.pelsatix.messenger.dao.Category;
import com.pelsatix.messenger.dao.Note2;
import com.pelsatix.messenger.rest.NotFoundRestException;
import com.pelsatix.messenger.rest.json.Response.Tag;
import com.pelsatix.messenger.util.DisposableManager;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.FragmentErrorHandler;
import com.pelsatix.messenger.view.FragmentResumedCallback;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;
import com.pelsatix.messenger.view.base.BaseFragment2;

import io.reactivex.Single;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class TaggingFragment extends BaseFragment2 {

    private TagAdapter tagAdapter = new TagAdapter();

    /**
     * Checked rows, in the order they were checked. saveTags maps each item to its note title, and
     * reloadTags copies those titles into previousTagIds before clearing it.
     */
    private List<TagItem> selectedItems = new LinkedList<>();
    /**
     * Holds note titles, not record ids. reloadTags fills it from the selection, and
     * buildItemsWithPreviousTags matches it against Note2.getTitle().
     */
    private List<String> previousTagIds = new ArrayList<>();

    /**
     * Categories already on the message, read from the arguments in onResume. On the first load
     * their descriptions are matched to tag titles to pre-check rows.
     */
    private List<Category> taggedCategories;

    /**
     * Stays true until the first load's completion callback runs, so refreshList pre-checks from
     * taggedCategories only before then.
     */
    private boolean firstLoad = true;
    /**
     * Set by reloadTags only when something was selected, and reset in that reload's completion
     * callback. While it is true, refreshList re-checks rows from previousTagIds.
     */
    private boolean tagFilterActive;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Button saveButton;
    private FloatingActionButton addButton;
    /**
     * Read from the arguments only when saving, so it is null until saveTags runs.
     */
    private String taggingMessageId;

    private static final String TAGGING_MESSAGE_ID_ARG = "taggingMessageId";
    private static final String TAGGED_IDS_ARG = "taggedIds";

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.title_tagging;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tagging, container, false);
        saveButton = (Button) root.findViewById(R.id.messageTaggingSaveButton);
        // Starts disabled and gray. enableSaveButton turns it on once the tag list is non-empty or
        // a tag has been created.
        saveButton.setEnabled(false);
        saveButton.setBackgroundColor(getContext().getColor(R.color.gray_300));
        saveButton.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                saveTags();
            }
        });
        addButton = (FloatingActionButton) root.findViewById(R.id.addButton);
        addButton.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                showAddTagDialog();
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.light_blue_500);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes no tag id, so no row is checked automatically after the
                // reload.
                reloadTags(null);
            }
        });
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume. The argument must be non-null, because size() is called on
        // it straight away.
        taggedCategories = (List<Category>) getArguments().getSerializable(TAGGED_IDS_ARG);
        // Both branches run the same refresh. A non-empty list only matters because refreshList
        // checks it on the first load.
        if (taggedCategories.size() != 0) {
            loadWithTags();
        } else {
            loadWithoutTags();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(tagAdapter);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe refresh is enabled only while the first row is the topmost visible one.
                // Pulling down in the middle of the list therefore scrolls instead of refreshing.
                if (firstVisibleItem == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
    }

    private void loadWithTags() {
        // Shows the stored tags at once on the first load, before refreshTags finishes.
        if (firstLoad) {
            refreshList();
        }
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getRoomService().refreshTags(getCurrentUserId());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                // The selection is cleared before rebuilding because refreshList creates new
                // TagItem objects. Old entries would otherwise stay selected without a matching
                // checked row.
                if (selectedItems.size() != 0) {
                    selectedItems.clear();
                }
                refreshList();
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Cleared only after the first refresh completes, so later refreshList calls no
                // longer pre-check from taggedCategories.
                firstLoad = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadWithoutTags() {
        if (firstLoad) {
            refreshList();
        }
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getRoomService().refreshTags(getCurrentUserId());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                selectedItems.clear();
                refreshList();
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                firstLoad = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void refreshList() {
        // Reads the tags the Room service holds, which refreshTags has just updated when this runs
        // from a result listener.
        List<Note2> tags = getRoomService().getTags();
        List<TagItem> tagItemList = new LinkedList<>();

        // The button is enabled here but never disabled, so an empty list leaves it in its
        // previous state.
        if (tags.size() != 0) {
            enableSaveButton();
        }

        // On the first load, tags already assigned to the message are pre-checked
        if (firstLoad && taggedCategories.size() != 0) {
                // For example, a category whose description is "work" checks the row whose note
                // title is "work" and adds that row to selectedItems.
                tagItemList = buildTaggedItems(tags);
                // Tags selected before a reload are checked again
        } else if (tagFilterActive) {
            // Rows whose titles were saved into previousTagIds by reloadTags come back checked and
            // re-enter selectedItems.
            tagItemList = buildItemsWithPreviousTags(tags);
            // Otherwise no tag is checked
        } else {
            tagItemList = buildItems(tags);
        }
        tagAdapter.setItems(tagItemList);
    }

    private void saveTags() {
        taggingMessageId = (String) getArguments().getSerializable(TAGGING_MESSAGE_ID_ARG);
        final List<String> tagIds = new ArrayList<>(selectedItems.size());
        for (TagItem item : selectedItems) {
            // Note titles, not record ids, are sent as the tag identifiers.
            tagIds.add(item.tag.getTitle());
        }
        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getRoomService().assignTagsToMessage(taggingMessageId, getCurrentUserId(), tagIds);
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }).addFailureListener(new FragmentErrorHandler(this, getAppContainer()) {
            @Override
            protected void handleError(Throwable error) {
                super.handleError(error);
                // Either way the screen closes. Only the toast text differs, with
                // NotFoundRestException getting the message-or-tag-removed text.
                if (error instanceof NotFoundRestException) {
                    ToastUtils.showError(getMainActivity(), R.string.toast_error_message_or_tag_removed);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    ToastUtils.showError(getMainActivity(), R.string.toast_error_unknown);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    private void disableSaveButton() {
        saveButton.setEnabled(false);
        ViewHighlighter.highlight(getActivity(), saveButton, R.color.gray_300);
    }

    private void enableSaveButton() {
        saveButton.setEnabled(true);
        ViewHighlighter.highlight(getActivity(), saveButton, R.color.pureblue);
    }

    private void showAddTagDialog() {
        // The dialog is kept in the inherited loadingView field so the positive action below can
        // read its input and dismiss it.
        loadingView = new TagNameDialog(this, R.string.dialog_title_tag_add, null);
        ((TagNameDialog) loadingView).showTagNameHint();
        ((TagNameDialog) loadingView).setPositiveAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                final String title = StringUtils.trim(((TagNameDialog) loadingView).getInputText());
                // A blank or whitespace-only name shows an error, and dismiss2 is called only on
                // the other branch.
                if (StringUtils.isBlank(title)) {
                    ToastUtils.showError(getMainActivity(), R.string.message_name_required);
                } else {
                    loadingView.dismiss2();
                    createTag(title);
                }
                return null;
            }
        });
        ((TagNameDialog) loadingView).show();
    }

    private void createTag(final String name) {
        // The create call runs on the RxJava io scheduler and its result is delivered on the
        // Android main thread. The subscription is registered with DisposableManager.
        DisposableManager.add(
                Single.fromCallable(new Callable<Tag>() {
                    @Override
                    public Tag call() throws Exception {
                        return getRoomService().createTag(getCurrentUserId(), name);
                    }
                })
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<Tag>() {
                            @Override
                            public void onSuccess(Tag tag) {
                                // Passing the new id makes reloadTags check the new row once the
                                // rebuilt list contains it.
                                reloadTags(tag.getTagId());
                                enableSaveButton();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any failure shows only a generic toast; the list and selection
                                // are left unchanged.
                                ToastUtils.showError(getMainActivity(), R.string.toast_error_unknown);
                            }
                        })
        );
    }

    private void reloadTags(final String tagId) {
        if (selectedItems.size() != 0) { // Already user-selected some tags?
            if (previousTagIds.size() != 0 ) {
                previousTagIds.clear(); // Clear list of previous tags, since reassigned as current user-selected tags
            }
            for (TagItem tag: selectedItems) { // Assign them to list of previous tags
                previousTagIds.add(tag.tag.getTitle());
            }
            selectedItems.clear(); // Empty list of selected (checked) tags so they can be re-selected (gets pre-checked again in buildItemsWithPreviousTags(tags))
            // Makes the next refreshList use buildItemsWithPreviousTags. For example, with rows
            // titled a and b checked, previousTagIds becomes [a, b] and both rows come back
            // checked. If nothing is selected, the flag stays false and the rows rebuild
            // unchecked.
            tagFilterActive = true;
        }

        getAsyncManager().submitRunnable(new Runnable() {
            @Override
            public void run() {
                getRoomService().refreshTags(getCurrentUserId());
            }
        }).addResultListener(new ResultListener<Void>() {
            @Override
            public void onResult(Void result) {
                refreshList();
                // findItemByTagId compares tagId with row titles. If a row matches,
                // toggleSelection checks it and adds it to selectedItems.
                if (tagId != null) {
                    final TagItem newTag = tagAdapter.findItemByTagId(tagId);
                    if (newTag != null) {
                        toggleSelection(newTag);
                    }
                }
            }
        }).addCompletionListener(new FragmentResumedCallback(this) {
            @Override
            protected void onResumed() {
                // Reset after the reload completes, so the next plain refresh builds unchecked
                // rows again.
                tagFilterActive = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    final class TagAdapter extends ItemListAdapter<TagItem> {

        private TagAdapter() {
        }

        /**
         * A linear search that compares tagId with each row's note title and returns the first
         * match, or null when none matches.
         */
        public TagItem findItemByTagId(String tagId) {
            if (tagAdapter == null) return null;
            for (TagItem item : tagAdapter.getItems()) {
                if (tagId.equals(item.tag.getTitle())) {
                    return item;
                }
            }
            return null;
        }

        @Override
        protected View createItemView(int position, TagItem item, View convertView, ViewGroup parent) {
            // Recycled row views are reused, and only new ones are inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_tag, parent, false);
            }

            TagRowHolder holder = TagRowHolder.getHolder(convertView);
            holder.tagName.setText(item.tag.getBody());
            holder.tagImage.setBackgroundResource(item.getIconResource());
            // A new listener is attached on each bind so that a recycled view toggles the item it
            // now shows.
            holder.rowView.setOnClickListener(new TagClickListener(item));

            return convertView;
        }

        final class TagClickListener implements View.OnClickListener {

            final TagItem tagItem;

            TagClickListener(TagItem tagItem) {
                this.tagItem = tagItem;
            }

            @Override
            public void onClick(View v) {
                // The toggle is posted 300 ms later on the inherited handler instead of running
                // inside the click.
                handler.postDelayed(new DelayedTagClickRunnable(this), 300L);
            }

            final class DelayedTagClickRunnable implements Runnable {
                final TagClickListener clickListener;

                DelayedTagClickRunnable(TagClickListener clickListener) {
                    this.clickListener = clickListener;
                }

                @Override
                public void run() {
                    toggleSelection(clickListener.tagItem);
                }
            }
        }
    }

     /**
      * For each note, the inner loop checks and selects the note when its title equals a category
      * description. title stays null when nothing matched, so the note is then added once,
      * unchecked.
      */
     private List<TagItem> buildTaggedItems(List<Note2> notes) {
        List<TagItem> tagItems = new ArrayList<>(notes.size());
        for (Note2 note : notes) {
            String title = null;
            for (Category tag: taggedCategories) {
                if (note.getTitle().equals(tag.getDescription())) {
                    final TagItem item = new TagItem();
                    item.tag = note;
                    item.checked = true;
                    selectedItems.add(item);
                    title = tag.getDescription();
                    tagItems.add(item);
                }
            }
            if (title == null) {
                final TagItem item = new TagItem();
                item.tag = note;
                tagItems.add(item);
            }
        }
        return tagItems;
    }

    /**
     * Both values travel as Serializable arguments. The list passed in must be a Serializable
     * implementation, or the cast throws ClassCastException.
     */
    public static TaggingFragment newInstance(String taggingMessageId, List<Category> taggedCategories) {
        final Bundle args = new Bundle();
        args.putSerializable(TAGGING_MESSAGE_ID_ARG, taggingMessageId);
        args.putSerializable(TAGGED_IDS_ARG, (Serializable) taggedCategories);
        final TaggingFragment fragment = new TaggingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Works like buildTaggedItems but matches note titles against previousTagIds. Every matched
     * row is checked and appended to selectedItems, which reloadTags emptied beforehand.
     */
    private List<TagItem> buildItemsWithPreviousTags(List<Note2> notes) {
        List<TagItem> tagItems = new ArrayList<>(notes.size());
        for (Note2 note : notes) {
            String title = null;
            for (String tagName: previousTagIds) {
                if (note.getTitle().equals(tagName)) {
                    final TagItem item = new TagItem();
                    item.tag = note;
                    item.checked = true;
                    selectedItems.add(item);
                    tagItems.add(item);
                    title = tagName;
                }
            }
            if (title == null) {
                final TagItem item = new TagItem();
                item.tag = note;
                tagItems.add(item);
            }
        }
        return tagItems;
    }

    /**
     * Builds one unchecked row per note and leaves selectedItems untouched.
     */
    private List<TagItem> buildItems(List<Note2> notes) {
        List<TagItem> tagItems = new ArrayList<>(notes.size());
        for (Note2 note : notes) {
            final TagItem item = new TagItem();
            item.tag = note;
            tagItems.add(item);
        }
        return tagItems;
    }

    private void toggleSelection(TagItem tagToToggle) {
        // Unchecking removes every selected entry with the same record id, not only this object.
        // Checking appends the item itself.
        if (tagToToggle.checked) {
            for (Iterator<TagItem> iterator = selectedItems.iterator(); iterator.hasNext(); ) {
                if (iterator.next().tag.getRecordId().equals(tagToToggle.tag.getRecordId())) {
                    iterator.remove();
                }
            }
        } else {
            selectedItems.add(tagToToggle);
        }
        tagToToggle.checked = !tagToToggle.checked;
        // Redraws the rows so each row's new checked state is shown.
        tagAdapter.notifyDataSetChanged();
    }
}
