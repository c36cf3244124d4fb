package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.SelectableStringAdapter;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;

import javax.inject.Inject;

/**
 * Selection dialog displaying a list of items to select from.
 */
public class SelectionDialog extends Dialog implements AdapterView.OnItemClickListener {

	/**
	 * Defaults are empty but non-null so onCreate works even if no items are set.
	 */
	protected String title = "";
	protected String[] items = new String[] {};
	protected int[] checkedIndices = new int[] {};
	protected int selectedIndex = -1;
	protected SelectionDialog$OnItemSelectionListener itemSelectionListener = null;
	boolean showButtons = false;
	DialogButtons buttons;
	private final Log log;
	protected BaseAdapter adapter;
	private boolean multiSelect = false;
	private int initialSelection = -1;
	@Inject ApiConfigManager mApiConfigManager;

	/**
	 * Created an selection dialog with a given context and using the selection dialog theme.
	 * 
	 * @param context
	 *            context in which the dialog will be created
	 */
	public SelectionDialog(final Context context, final Log log) {
		
		// Applies the selection dialog theme.
		super(context, R.style.Theme_Numbered_00b7);
		this.log = log;
	}

	public SelectionDialog(Context context, final Log log, BaseAdapter adapter) {
		this(context, log);
		this.adapter = adapter;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((InjectedApplication) getContext().getApplicationContext()).inject(this);
		
		setContentView(R.layout.selection_dialog_00c5);
		
		final ListView list = (ListView) findViewById(R.id.list_0142);

		if (adapter == null) {
			// checkedIndices is non-null only when set through setItemsWithSelection or
			// setItemsFromResourceWithSelection; the other setters pass null.
			if (checkedIndices != null) {
				// checkedIndices maps list rows to caller values; the last flag enables a checked
				// row when a selection exists.
				adapter = new SelectableStringAdapter(getContext(), 
														log, 
														mApiConfigManager,
														items, 
														checkedIndices, 
														selectedIndex != -1);
				((SelectableStringAdapter) adapter).setCheckedPosition(selectedIndex);
			} else {
				adapter = new SelectableStringAdapter(getContext(), 
														log, 
														mApiConfigManager, 
														items, 
														selectedIndex != -1);
			}
		}

		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		if (selectedIndex != -1) {
			// it may be the case that we have instantiated the adapter
			if (adapter != null && checkedIndices != null) {
				// need to make sure we ca find the selection index during mapping
				int index = 0;
				// selectedIndex is a mapped value, not a row, so the row is found by its position
				// in checkedIndices. If the value is missing, no row is checked.
				for (int item : checkedIndices) {
					if (item == selectedIndex) {
						list.setItemChecked(index, true);
						break;
					}
					index++;
				}
			} else {
				list.setItemChecked(selectedIndex, true);
			}
		}

		list.setOnItemClickListener(this);
		// A cancel (back key or the cancel button) tells the listener no item was chosen.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (itemSelectionListener != null) {
					itemSelectionListener.onSelectionCancelled();
				}
			}
		});
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// After dismissal the mapping is replaced by a single -1 entry, so recreating the
				// dialog without setting items again uses that mapping.
				checkedIndices = new int[] { -1 };
			}
		});

		((DialogTitle) findViewById(R.id.title)).setTitle(title);

		buttons = (DialogButtons) findViewById(R.id.buttons_0249);

		if (showButtons) {
			buttons.setVisibility(View.VISIBLE);
		}

		buttons.setSecondButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectionDialog.this.cancel();
			}
		});

		// With a caller-supplied adapter of another type, multiSelect and initialSelection have no
		// effect.
		if (adapter instanceof SelectableStringAdapter) {
			((SelectableStringAdapter) adapter).setShowRadioButtons(multiSelect);

			if (initialSelection != -1) {
				((SelectableStringAdapter) adapter).setCheckedPosition(initialSelection);
			}
		}
	}

	/**
	 * Sets the dialog title. Will be displayed as a title Also used for accessibility purposes
	 * 
	 * @param title
	 *            dialog title
	 */
	public final void setTitleText(final String title) {
		// A null title is ignored so the previous title, default empty, is kept.
		if (title != null) {
			this.title = title;
		}
	}

	@Override
	public void setTitle(int resId) {
		this.title = getContext().getString(resId);
	}

	/**
	 * Sets items to be listed with known selection
	 * 
	 * @param items
	 *            list of items
	 * @param checked
	 *            values mapped to the listed items
	 * @param selection
	 *            currently selected index
	 */
	public final void setItemsWithSelection(String[] items, int[] checked, int selection) {
		this.items = items;
		this.selectedIndex = selection;
		this.checkedIndices = checked;
	}

	/**
	 * Returns an item from current list of items
	 * 
	 * @param index
	 *            index of the item
	 * @return
	 *          item entry
	 */
	public final String getItem(int index) {
		// Throws ArrayIndexOutOfBoundsException for an index outside items.
		return items[index];
	}

	/**
	 * Sets items to be listed
	 * 
	 * @param items
	 *            list of items
	 */
	public final void setItems(final String[] items) {
		setItemsWithSelection(items, null, -1);
	}

	/**
	 * The selection argument is ignored; the dialog always opens with nothing selected.
	 */
	public final void setItemsFromResource(int id, int selection) {
		Resources resources = getContext().getResources();
		setItemsWithSelection(resources.getStringArray(id), null, -1);
	}

	public final void setItemsFromResourceWithSelection(int id, int[] checked, int selection) {
		Resources resources = getContext().getResources();
		setItemsWithSelection(resources.getStringArray(id), checked, selection);
	}

	/**
	 * Register a callback to be invoked when a selection is made
	 * 
	 * @param listener
	 *            listener highlighting item selection
	 */
	public final void setOnItemSelectionListener(SelectionDialog$OnItemSelectionListener listener) {
		this.itemSelectionListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (itemSelectionListener != null) {
			// need to remap the position in case we use an instance of the SelectableStringAdapter
			if (adapter != null && adapter instanceof SelectableStringAdapter) {
				// The listener receives the mapped value, not the row position, when the adapter
				// does mapping.
				itemSelectionListener.onItemSelected(((SelectableStringAdapter) adapter).getMappedPosition(position));
			} else {
				itemSelectionListener.onItemSelected(position);
			}
		}

		if (multiSelect && adapter instanceof SelectableStringAdapter) {
			((SelectableStringAdapter) adapter).setCheckedPosition(position);
		}
		
		// dismiss runs now and again after the view's pending work; the second call finds the
		// dialog already dismissed.
		view.post(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
		dismiss();
	}

	public final void setShowButtons(boolean show) {
		// The argument is ignored; calling this always enables the buttons.
		this.showButtons  = true;
	}

	public final void setMultiSelect(boolean multiselect) {
		// The argument is ignored; calling this always enables multiSelect, which shows radio
		// buttons.
		this.multiSelect = true;
	}

	public final void setInitialSelection(int index) {
		this.initialSelection = index;
	}
}
