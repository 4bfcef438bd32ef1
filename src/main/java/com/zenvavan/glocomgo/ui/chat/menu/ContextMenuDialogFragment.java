/*
 * Shows a list of menu items in an AlertDialog with a transparent window background. An optional
 * caller-supplied header view can sit above the list, and a bar with up to two action buttons can
 * sit below it. Callers fill the item list through addItem, addSortedItem or setAdapter, and
 * onCreateDialog then builds the layout, wraps the list in a default adapter if none was set, and
 * wires the clicks. Tapping an item runs that item's own listener and then dismisses the dialog.
 * Tapping a button passes the dialog and the whole item list to the matching ActionListener, and
 * the dialog is not dismissed for it.
 */
package com.zenvavan.glocomgo.ui.chat.menu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.ui.chat.options.adapter.ContextMenuAdapter;
import com.zenvavan.glocomgo.ui.chat.options.adapter.OptionListAdapter;
import com.zenvavan.glocomgo.utils.Logger;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContextMenuDialogFragment extends DialogFragment {

	/**
	 * This one list object is shared: it is handed to ContextMenuAdapter in setupListView or to
	 * setItems in setAdapter, and it is passed to the ActionListeners on button clicks.
	 */
	private List<ContextMenuItem> items = new ArrayList<>();
	private ListView listView;
	private OptionListAdapter adapter;
	private View headerView = null;

	/**
	 * Each pair holds a button label and the listener run when that button is tapped; a null pair
	 * leaves its button hidden, and if both are null no bottom bar is inflated at all.
	 */
	private Pair<String, ActionListener> startAction = null;
	private Pair<String, ActionListener> endAction = null;

	public ContextMenuDialogFragment() {}

	public ContextMenuDialogFragment(@Nullable Pair<String, ActionListener> startAction, @Nullable Pair<String, ActionListener> endAction) {
		this.startAction = startAction;
		this.endAction = endAction;
	}

	private void bindButtons(View view) {
		bindStartButton(view);
		bindEndButton(view);
	}

	private void bindEndButton(View view) {
		if (endAction != null) {
			Button button = view.findViewById(R.id.endButton);
			button.setVisibility(View.VISIBLE);
			button.setText(endAction.first);
			button.setOnClickListener(this::onEndClick);
		}
	}

	private void bindStartButton(View view) {
		if (startAction != null) {
			Button button = view.findViewById(R.id.startButton);
			button.setVisibility(View.VISIBLE);
			button.setText(startAction.first);
			button.setOnClickListener(this::onStartClick);
		}
	}

	private void setupListView(View view) {
		// An adapter supplied earlier through setAdapter takes precedence; otherwise a
		// ContextMenuAdapter is built over the current items.
		if (adapter == null) {
			adapter = new ContextMenuAdapter(view.getContext(), items);
		}

		listView.setOnItemClickListener(this::onItemClick);
		listView.setAdapter(adapter);
	}

	private void onEndClick(View v) {
		// Nothing dismisses the dialog here; the listener receives it and must dismiss it itself
		// if that is wanted.
		endAction.second.onAction(getDialog(), items);
	}

	private void onStartClick(View v) {
		startAction.second.onAction(getDialog(), items);
	}

	/**
	 * Only ContextMenuItem entries react; the item's own listener runs before dismiss() is called.
	 */
	private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter != null) {
			Object clickedObject = adapter.getItem(position);
			if (clickedObject instanceof ContextMenuItem) {
				((ContextMenuItem) clickedObject).performClick(view);
				dismiss();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Logger.log("ContextMenuDialogFragme", "onCreateDialog: ");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = requireActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_fragment_context_menu, null);

		// Header, list and bottom bar are appended in that order, so the header sits above the
		// list and the buttons below it; if the inflated root is not a ViewGroup, none of them are
		// added and the list is never set up.
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			if (headerView != null) {
				viewGroup.addView(headerView);
			}
			listView = new ListView(getContext());
			listView.setDivider(null);
			listView.setDividerHeight(0);
			// A weight of 1 lets the list take the space left over by its siblings when the root
			// lays children out as a LinearLayout.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,1);
			listView.setLayoutParams(params);
			viewGroup.addView(listView);
			setupListView(view);

			if (startAction != null || endAction != null) {
				View bottomView = inflater.inflate(R.layout.context_menu_bottom, null);
				viewGroup.addView(bottomView);
				bindButtons(bottomView);
			}
		}
		builder.setView(view);
		final Dialog dialog = builder.create();
		// The transparent window background lets the inflated layout's own background show instead
		// of the default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}
	
	public void addItem(ContextMenuItem item) {
		items.add(item);
	}
	
	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	/**
	 * Re-sorts the whole list on every call, lowest priority first; Collections.sort is stable, so
	 * items with equal priority keep the order they were added in.
	 */
	public void addSortedItem(ContextMenuItem contextMenuItem) {
		items.add(contextMenuItem);
		Collections.sort(items);
	}

	/**
	 * The adapter must not be null, because setItems is called on it at once with the current
	 * list.
	 */
	public void setAdapter(OptionListAdapter adapter) {
		this.adapter = adapter;
		this.adapter.setItems(items);
	}

	@Override
	public void onDestroyView() {
		// A fresh list is assigned rather than clearing the old one, and the adapter is dropped,
		// so the next onCreateDialog builds a new ContextMenuAdapter over whatever items are added
		// afterwards.
		items = new ArrayList<>();
		adapter = null;
		super.onDestroyView();
	}

	public interface ActionListener {

		void onAction(DialogInterface dialog, @NonNull List<ContextMenuItem> items);
	}
}
