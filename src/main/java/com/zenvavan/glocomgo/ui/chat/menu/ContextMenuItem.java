/*
 * Holds the data for one context-menu entry: a title, an optional subtitle, an id, a priority, an
 * icon resource, a selection flag and an optional click listener. Items are ordered by priority
 * through compareTo, which ContextMenuDialogFragment.addSortedItem relies on. performClick
 * forwards the tap to the listener only when one is set.
 */
package com.zenvavan.glocomgo.ui.chat.menu;

import android.view.View;

import androidx.annotation.Nullable;

public class ContextMenuItem implements Comparable {
	
	private String title;
	private String subtitle;
	/**
	 * Lower values sort first; every constructor except the id-and-priority one leaves this at 1.
	 */
	private int priority = 1;
	private int id;
	/**
	 * -1 is the no-icon value, the same marker that ContextMenuTitleFactory.createTitle checks
	 * for.
	 */
	private int iconRes = -1;
	private ClickListener clickListener;
	private boolean selected = false;


	public ContextMenuItem(int id, int priority, String title) {
		this.id = id;
		this.priority = priority;
		this.title = title;
	}
	
	public ContextMenuItem(String title) {
		this.title = title;
	}
	
	public ContextMenuItem(String title, ClickListener clickListener) {
		this.title = title;
		this.clickListener = clickListener;
	}

	public ContextMenuItem(String title, String subtitle, @Nullable ClickListener clickListener) {
		this.title = title;
		this.subtitle = subtitle;
		this.clickListener = clickListener;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getPriority() {
		return priority;
	}

	public int getId() {
		return id;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void performClick(View view) {
		if (clickListener != null) {
			clickListener.onClick(view);
		}
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public ClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int compareTo(Object o) {
		// An argument that is not a ContextMenuItem compares as equal; for two items, priority 1
		// sorts before priority 2.
		if (o instanceof ContextMenuItem) {
			ContextMenuItem other = (ContextMenuItem ) o;
			return Integer.compare( this.getPriority(), other.getPriority() );
		}
		return 0;
	}

	public interface ClickListener {
		void onClick(View view);
	}
}
