/*
 * Turns typed text into database-backed suggestions. Each text change asks the FilteringListener
 * for a fresh CursorAdapter built for that text, installs it, and inspects its cursor. An empty
 * result clears the remembered selection and calls SelectListener.deselected(). A single row calls
 * itemSelected() without storing that row. The selection itself is recorded only when the widget
 * converts a chosen suggestion to text, and it is written back into the field when focus is lost.
 */
package dk.quanelio.rejsekort.views;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;

public class DatabaseAutoCompleteView extends AutoCompleteTextView {

	/**
	 * The chosen suggestion row as handed to convertSelectionToString; it is cleared only when
	 * filtering returns no rows.
	 */
	private Object selectedItem;

	private FilteringListener filteringListener = null;

	public interface FilteringListener {
		public CursorAdapter getNewAdater(CharSequence constraint);
	}

	public interface SelectListener {

		public void itemSelected();

		public void deselected();
	}

	public FilteringListener getFilteringListener() {
		return filteringListener;
	}

	public Object getSelectedItem() {
		return selectedItem;
	}

	public void setFilteringListener(FilteringListener filteringListener) {
		this.filteringListener = filteringListener;
		// Every call adds another watcher and none is removed, so calling the setter twice makes
		// each edit query the listener twice.
		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i("CustomAutoCompleteView",
						"Perform Filtering of text: " + s);
				if (getFilteringListener() != null) {
					CursorAdapter newAdapter = getFilteringListener()
							.getNewAdater(s);
					newAdapter.notifyDataSetChanged();

					setAdapter(newAdapter);
					// An empty cursor reports isAfterLast as true, so this branch means no rows.
					// The next test moves to the first row and checks that it is also the last,
					// which means exactly one row, for example a count of 1.
					if (newAdapter.getCursor().isAfterLast()) {
						Log.i("CustomAutoCompleteView",
								"No items found on filtering");

						DatabaseAutoCompleteView.this.selectedItem = null;

						if (selectListener != null) {
							selectListener.deselected();
						}
					} else if (newAdapter.getCursor().moveToFirst()
							&& newAdapter.getCursor().isLast()) {
						Log.i("CustomAutoCompleteView",
								"Only one item found on filtering");
						if (selectListener != null) {
							selectListener.itemSelected();
						}
					} else {
						Log.i("CustomAutoCompleteView",
								"More items found on filtering");
					}

				} else {
					Log.e("CustomAutoCompleteView",
							"No FilterListener sat. The autocomplete wont do much then!");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private SelectListener selectListener = null;

	public SelectListener getSelectListener() {
		return selectListener;
	}

	public void setSelectListener(SelectListener selectListener) {
		this.selectListener = selectListener;
	}

	public DatabaseAutoCompleteView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// Only the two- and three-argument constructors install this listener. When focus leaves,
		// the field is reset to the stored row's display text, replacing any partial typing.
		this.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					if (selectedItem != null) {
						setText(convertSelectionToString(selectedItem));
					}
				}

			}
		});

	}

	public DatabaseAutoCompleteView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}

	public DatabaseAutoCompleteView(Context context) {
		super(context);
	}

	// The adapter from the FilteringListener is already filtered, so filter with an empty constraint.
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		super.performFiltering("", keyCode);
	}

	// Remembers the chosen row; column 1 holds the text to show.
	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {

		this.selectedItem = selectedItem;

		// The cast holds because suggestions come from a CursorAdapter.
		return ((Cursor) selectedItem).getString(1);
	}

}
