/*
 * Lists the stored exception words and lets the user add, edit and bulk-delete them, up to twenty
 * entries. Every change goes through the sync service, and refreshList then rebuilds the list from
 * the stored words, so the adapter never keeps its own edits. Checking a row records its word in
 * selectedWords. A non-empty selection switches the toolbar style and shows the delete menu item,
 * which asks for confirmation before removing the selected words. Dialogs are kept in the
 * inherited loadingView field, and each confirm callback reads that field when it runs.
 */
package com.pelsatix.messenger.view.fragment.setting.form;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelsatix.messenger.R;
import com.pelsatix.messenger.util.StringUtils;
import com.pelsatix.messenger.view.ClickGuardListener;
import com.pelsatix.messenger.view.ConfirmDialog;
import com.pelsatix.messenger.view.ItemListAdapter;
import com.pelsatix.messenger.view.base.BaseFragment2;
import com.pelsatix.messenger.view.helper.ClickGuard;
import com.pelsatix.messenger.view.helper.KeyboardUtils;
import com.pelsatix.messenger.view.helper.ToastUtils;
import com.pelsatix.messenger.view.helper.ViewHighlighter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ExceptionWordsFragment extends BaseFragment2 {

    /**
     * Checked by isAtLimit only when the add button is tapped.
     */
    private static final int MAX_WORDS = 20;

    private ExceptionWordAdapter adapter = new ExceptionWordAdapter();

    /**
     * Keyed by word text, so checking and unchecking a row works by value rather than by row
     * position.
     */
    LinkedHashSet<String> selectedWords = new LinkedHashSet<>();

    private MenuItem deleteMenuItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever the superclass added, so only the filtering menu remains.
        menu.clear();
        inflater.inflate(R.menu.filtering, menu);

        // Kept so updateDeleteVisibility can show or hide it; the field stays null until this
        // method has run.
        deleteMenuItem = menu.findItem(R.id.filteringDelete);

        updateDeleteVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStated) {
        // Fills the adapter before the view exists; the adapter is attached to the list later, in
        // onViewCreated.
        refreshList();

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        setupAddButton(view);

        // Makes onCreateOptionsMenu run again, which looks up deleteMenuItem and syncs its
        // visibility.
        getActivity().invalidateOptionsMenu();

        View swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);

        // Turns off pull-to-refresh in the shared list layout; the list is rebuilt only after
        // edits made here.
        swipeRefreshLayout.setEnabled(false);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps rejected by the guard, and the delete item, fall through to the superclass result.
        if (ClickGuard.allowClick()) {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            } else if (id == R.id.filteringDelete) {
                showDeleteConfirm();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getToolbarDefaultTitleResId() {
        return R.string.title_inline_media_exception_words;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(adapter);
    }

    private void setupAddButton(View view) {
        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.addButton);
        addButton.setOnClickListener(new ClickGuardListener() {
            @Override
            protected void onGuardedClick(View v) {
                // Example: with 20 stored words, 20 >= 20, so a toast appears instead of the
                // dialog; with 19 the dialog opens.
                if (isAtLimit()) {
                    ToastUtils.show(getActivity(), R.string.toast_error_exception_word_number_upper_limit);
                } else {
                    showAddDialog();
                }
            }
        });
    }

    final class ExceptionWordAdapter extends ItemListAdapter<FilteringItem> {

        final ExceptionWordsFragment fragment = ExceptionWordsFragment.this;

        private ExceptionWordAdapter() {}

        @Override
        protected View createItemView(int position, FilteringItem item, View row, ViewGroup parent) {
            if (row == null) {
                row = ExceptionWordsFragment.this.getLayoutInflater().inflate(R.layout.row_filtering_item, parent, false);
            }

            FilteringItemViewHolder holder = FilteringItemViewHolder.from(row);

            holder.textView.setText(item.text);

            // The old listener is removed first, so setting the recycled checkbox to this item's
            // state does not call setItemChecked for the item the row showed before.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.checked);
            ViewHighlighter.applyBackgroundColor(ExceptionWordsFragment.this.getActivity(), row,
                    item.checked ? R.color.itemcheckdcolor : R.color.background);

            // Final copy of the row for the anonymous listener below.
            View rowView = row;

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setItemChecked(rowView, item, isChecked);
                }
            });

            // A plain row tap is handled after a delay by DelayedToggleRunnable, through
            // ItemClickListener.
            holder.rowView.setOnClickListener(new ItemClickListener(this, row, item, holder));

            return row;
        }
    }

    /**
     * Updates the item, the selection set and the row background together, then refreshes the
     * toolbar style and delete item so both follow the selection size.
     */
    final void setItemChecked(View row, FilteringItem item, boolean isChecked) {
        item.checked = isChecked;
        if (isChecked) {
            selectedWords.add(item.text);

            ViewHighlighter.applyBackgroundColor(getActivity(), row, R.color.itemcheckdcolor);
        } else {
            selectedWords.remove(item.text);

            ViewHighlighter.applyBackgroundColor(getActivity(), row, R.color.background);
        }

        updateActionMode();
        updateDeleteVisibility();
    }

    final void showChangeDialog(String text) {
        // The callback below reads loadingView when OK is pressed instead of capturing this dialog
        // directly.
        loadingView = new ExceptionWordDialog(getActivity(), R.string.dialog_title_exception_word_change);

        ((ExceptionWordDialog) loadingView).setInitialText(text);

        ((ExceptionWordDialog) loadingView).setConfirmAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                String newText = StringUtils.trim(((ExceptionWordDialog) loadingView).getInputText());
                // text is the word being edited, so entering it again is rejected as unchanged.
                String error = validateWord(newText, text);

                if (error != null) {
                    ToastUtils.show(getMainActivity(), error);
                } else {
                    replaceWord(text, newText);

                    loadingView.dismiss2();

                    refreshList();
                }

                // Returning without dismissing keeps the dialog open after a validation toast, so
                // the user can correct the input.
                return null;
            }
        });

        ((ExceptionWordDialog) loadingView).show();

        KeyboardUtils.showKeyboard(getActivity());
    }

    private void updateActionMode() {
        if (selectedWords.size() > 0) {
            applyToolbarStyle();
        } else {
            applyPrimaryToolbarStyle();
        }
    }

    private void updateDeleteVisibility() {
        int size = selectedWords.size();

        deleteMenuItem.setVisible(size > 0);
    }

    private void removeSelectedWords() {
        // Removes every selected word from storage, then empties the selection; the caller
        // rebuilds the rows.
        getSyncService().removeItems(selectedWords);

        selectedWords.clear();
    }

    private void showAddDialog() {
        loadingView = new ExceptionWordDialog(getActivity(), R.string.dialog_title_exception_word_add);

        ((ExceptionWordDialog) loadingView).showKeyboard();

        ((ExceptionWordDialog) loadingView).setConfirmAction(new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                String text = StringUtils.trim(((ExceptionWordDialog) loadingView).getInputText());

                String error = validateNewWord(text);

                if (error != null) {
                    ToastUtils.show(getMainActivity(), error);
                } else {
                    addWord(text);

                    refreshList();
                    loadingView.dismiss2();
                }

                return null;
            }
        });

        ((ExceptionWordDialog) loadingView).show();

        KeyboardUtils.showKeyboard(getActivity());
    }

    private void showDeleteConfirm() {
        loadingView = new ConfirmDialog(getActivity(), R.string.dialog_message_confirm_remove_exception_words);

        ((ConfirmDialog) loadingView).setNegativeListener(new Function1<MaterialDialog, Unit>() {
            // Removal runs from the dialog's negative listener; afterwards the toolbar and delete
            // item are refreshed because the selection is now empty.
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                removeSelectedWords();

                loadingView.dismiss2();

                refreshList();

                updateActionMode();

                updateDeleteVisibility();

                return null;
            }
        });

        ((ConfirmDialog) loadingView).show2();
    }

    private LinkedHashSet<String> getSession() {
        return getSyncService().loadSettings().getExceptionWords();
    }

    /**
     * Turns the stored word set into new unchecked FilteringItems in the set's iteration order, so
     * earlier checked flags are not carried over.
     */
    private List<FilteringItem> showForceCreatePassword() {
        List<FilteringItem> list = new ArrayList<FilteringItem>();
        LinkedHashSet<String> source = getSession();

        for (String word : source) {
            list.add(new FilteringItem(word));
        }

        return list;
    }

    private void refreshList() {
        adapter.setItems(showForceCreatePassword());
    }

    private boolean isAtLimit() {
        return getSession().size() >= MAX_WORDS;
    }

    /**
     * Checks in order for empty after trimming, identical to source, and already stored, and
     * returns the first matching message or null when the word is valid. Example: editing "foo" to
     * " foo " trims to "foo", which equals source and fails as not changed.
     */
    private String validateWord(String text, String source) {
        if (StringUtils.isEmpty(text)) {
            return getResources().getString(R.string.toast_error_exception_word_empty);
        }

        if (text.equals(source)) {
            return getResources().getString(R.string.toast_error_exception_word_not_changed);
        }

        if (containsWord(text)) {
            return getResources().getString(R.string.toast_error_same_exception_word_exists);
        }

        return null;
    }

    private boolean containsWord(String text) {
        return getSession().contains(text);
    }

    /**
     * With "" as source, the unchanged check never fires for a non-empty word, because empty input
     * is rejected first.
     */
    private String validateNewWord(String text) {
        return validateWord(text, "");
    }

    private void replaceWord(String oldValue, String newValue) {
        getSyncService().replaceItem(oldValue, newValue);
    }

    private void addWord(String text) {
        getSyncService().addItem(text);
    }
}
