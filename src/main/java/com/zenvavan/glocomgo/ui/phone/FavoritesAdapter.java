/*
 * Shows a mixed list of favourite phone contacts, directory extensions and prebuilt header views
 * in a RecyclerView. Each ListEntry carries a type code that becomes the view type, so one adapter
 * can create either a favourite row or a plain container for a header. Row clicks, call-button
 * clicks and long presses are handed to the Listener, which owns what happens next. In selection
 * mode, rows show a check indicator instead of a call button. The indicator reads the selected and
 * excluded lists that the owner pushes in through setters.
 */
package com.zenvavan.glocomgo.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.roomdb.Extension;
import com.zenvavan.glocomgo.ui.contacts.Contact;
import com.zenvavan.glocomgo.ui.phone.call.CallbackDialogs;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.AppUtils;
import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * Exposed through getItems and filled directly by the owner, which must call a notify method
	 * itself afterwards.
	 */
	private List<ListEntry> items = new ArrayList<>();
	private Listener listener;
	private boolean selectionMode;
	/**
	 * Replaced wholesale by the setters; binding and click handling only call contains on these
	 * lists, so an empty list means nothing is checked.
	 */
	private List<Contact> selectedContacts;
	private List<Extension> selectedExtensions;
	/**
	 * Hold extension numbers and contact numbers, matched against Extension.getExtension() and
	 * Contact.getNumber() to mark rows that cannot be picked.
	 */
	private ArrayList<String> excludedExtensions;
	private ArrayList<String> excludedContacts;

	/**
	 * One holder type serves both extension and contact rows; onBindViewHolder decides which data
	 * to show from the entry's type.
	 */
	public class FavoriteViewHolder extends RecyclerView.ViewHolder {
		TextView nameView;
		TextView numberView;
		ContactIconView avatarView;
		View callButton;
		View checkedIndicator;

		public FavoriteViewHolder(View itemView) {
			super(itemView);

			nameView = itemView.findViewById(R.id.list_item_favorite_name);
			numberView = itemView.findViewById(R.id.list_item_favorite_number);
			avatarView = itemView.findViewById(R.id.list_item_favorite_avatar);
			callButton = itemView.findViewById(R.id.list_item_favorite_call);
			checkedIndicator = itemView.findViewById(R.id.list_item_favorite_checked_indicator);
		}
	}
	
	/**
	 * Wraps the FrameLayout created in onCreateViewHolder, into which a header entry's own View is
	 * placed on bind.
	 */
	public class ContainerViewHolder extends RecyclerView.ViewHolder {
		ViewGroup container;
		
		public ContainerViewHolder(View itemView) {
			super(itemView);
			container = (ViewGroup) itemView;
		}
	}

	/**
	 * The two selection callbacks receive whether the item was selected before the click, so the
	 * implementer is expected to flip that state.
	 */
	public interface Listener {
		void onContactCallRequested(Contact contact);
		void onContactMenuRequested(Contact contact, View anchor);
		void onExtensionCallRequested(Extension extension);
		void onContactSelectionChanged(Contact contact, boolean selected);
		void onExtensionInfoRequested(Extension extension);
		void onExtensionSelected(Extension extension, boolean selected);
	}
	
	/**
	 * Type codes: 1 is an extension, 2 a contact and 3 a ready-made View such as a section title.
	 * Only the field that matches the type is set; the others stay null.
	 */
	public static class ListEntry {
		private int type;
		private Contact contact;
		private Extension extension;
		private View view;
		
		public ListEntry(Contact contact) {
			this.contact = contact;
			this.type = 2;
		}
		
		public ListEntry(Extension extension) {
			this.extension = extension;
			this.type = 1;
		}
		
		public ListEntry(View view) {
			this.view = view;
			this.type = 3;
		}

		public Contact getContact() {
			return contact;
		}

		public Extension getExtension() {
			return extension;
		}

		public int getType() {
			return type;
		}

		public View getView() {
			return view;
		}
	}

	/**
	 * Starts with empty selection and exclusion lists so that binding can call contains before any
	 * setter has run.
	 */
	public FavoritesAdapter(Activity activity, Listener listener) {
		this.listener = listener;
		selectedContacts = new ArrayList<>();
		selectedExtensions = new ArrayList<>();
		excludedExtensions = new ArrayList<>();
		excludedContacts = new ArrayList<>();
	}
	
	public List<ListEntry> getItems() {
		return items;
	}
	
	public void setExcludedContacts(ArrayList<String> excludedContacts) {
		this.excludedContacts = excludedContacts;
	}
	
	public void setExcludedExtensions(ArrayList<String> excludedExtensions) {
		this.excludedExtensions = excludedExtensions;
	}
	
	/**
	 * Does not notify, because onCreateViewHolder reads this flag to choose the row layout; it has
	 * to be set before any holders exist.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}

	public void setSelectedContacts(List<Contact> selectedContacts) {
		this.selectedContacts = selectedContacts;
		notifyDataSetChanged();
	}

	public void setSelectedExtensions(List<Extension> selectedExtensions) {
		this.selectedExtensions = selectedExtensions;
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getType();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof FavoriteViewHolder) {
			final FavoriteViewHolder favoriteHolder = (FavoriteViewHolder) holder;

			if (selectionMode) {
				favoriteHolder.checkedIndicator.setVisibility(View.VISIBLE);
			} else {
				favoriteHolder.checkedIndicator.setVisibility(View.GONE);
			}
			
			// Visibility is reset on every bind because holders are reused between selection
			// states and excluded rows.
			favoriteHolder.callButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
			
			// Type 1 binds an extension; every other entry that reaches a FavoriteViewHolder is
			// treated as a contact.
			if (items.get(position).type == 1) {
				final Extension extension = items.get(favoriteHolder.getAdapterPosition()).extension;
				
				favoriteHolder.nameView.setText(items.get(position).getExtension().getName());
				favoriteHolder.numberView.setText(items.get(position).getExtension().getExtension());
				favoriteHolder.avatarView.setLetter(items.get(position).getExtension().getName());
				favoriteHolder.avatarView.setAvatarUrl(items.get(position).getExtension().getAvatar());
				favoriteHolder.checkedIndicator.setSelected(selectedExtensions.contains(extension));
				
				// An extension already in the call keeps its layout space but hides the indicator
				// (INVISIBLE, not GONE) and gets a red suffix on the number line. setText above
				// runs first, so a rebound row never keeps an old suffix.
				if (excludedExtensions.contains(extension.getExtension())) {
					favoriteHolder.checkedIndicator.setVisibility(View.INVISIBLE);
					favoriteHolder.numberView.append(AppUtils.colorize(
							holder.itemView.getContext().getResources().getString(R.string.already_in_call),
							Color.RED));
				}
				
				favoriteHolder.callButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onExtensionCallRequested(extension);
					}
				});
				// A long press on the call button opens the callback dialog instead of dialling
				// directly.
				favoriteHolder.callButton.setOnLongClickListener(view -> {
					Context context = view.getContext();
					CallbackDialogs.instance.buildCallDialog(context, extension.getExtension(),
							extension.getName()).create().show();

					return true;
				});
				
				favoriteHolder.itemView.setOnClickListener(view -> toggleExtension(extension, favoriteHolder, view));
			} else {
				final Contact contact = items.get(favoriteHolder.getAdapterPosition()).contact;
				
				favoriteHolder.nameView.setText(items.get(position).getContact().getName());
				// Shown as the number followed by the label in brackets, for example a mobile
				// number becomes "<number> (Mobile)".
				favoriteHolder.numberView.setText(items.get(position).getContact().getNumber() + " (" + items.get(position).getContact().getNumberLabel() + ")");
				favoriteHolder.avatarView.setLetter(items.get(position).getContact().getName());
				favoriteHolder.avatarView.setUri(items.get(position).getContact().getPhotoUri());
				favoriteHolder.checkedIndicator.setSelected(selectedContacts.contains(contact));
				
				if (excludedContacts.contains(contact.getNumber())) {
					favoriteHolder.checkedIndicator.setVisibility(View.INVISIBLE);
					favoriteHolder.numberView.append(AppUtils.colorize(
							favoriteHolder.itemView.getContext().getResources().getString(R.string.already_in_call),
							Color.RED));
				}
				
				favoriteHolder.callButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onContactCallRequested(contact);
					}
				});
				favoriteHolder.callButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						Context context = view.getContext();
						CallbackDialogs.instance.buildCallDialog(context, contact.getNumber(),
								contact.getName()).create().show();

						return true;
					}
				});

				// In selection mode a tap toggles the pick; otherwise it opens the contact's popup
				// menu anchored on the row.
				favoriteHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (selectionMode) {
							// Contacts already in the call can't be picked
							if (excludedContacts.contains(contact.getNumber())) {
								return;
							}
							
							// The state before the toggle is passed along. The indicator is then
							// re-read from selectedContacts, which the owner refreshes through
							// setSelectedContacts.
							boolean selected = selectedContacts.contains(contact);
							listener.onContactSelectionChanged(contact, selected);
							favoriteHolder.checkedIndicator.setSelected(selectedContacts.contains(contact));
						} else {
							listener.onContactMenuRequested(contact, favoriteHolder.itemView);
						}
					}
				});
			}
		}
		
		if (holder instanceof ContainerViewHolder) {
			ContainerViewHolder containerHolder = (ContainerViewHolder) holder;
			// Clears whatever header a reused container held before.
			containerHolder.container.removeAllViews();
			
			// A View can have only one parent, and the header may still sit in another container
			// from an earlier bind, so it is detached before addView.
			if (items.get(position).getView().getParent() != null) {
				((ViewGroup)items.get(position).getView().getParent())
					.removeView(items.get(position).getView());
			}
			
			containerHolder.container.addView(items.get(position).getView());
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater li = LayoutInflater.from(parent.getContext());
		
		// Types 1 and 2 share one row layout, and its compact or full variant follows
		// selectionMode at creation time. Any other type gets an empty FrameLayout.
		if (viewType == 1 || viewType == 2) {
			return new FavoriteViewHolder(li.inflate(selectionMode ?
					R.layout.list_item_favorite_compact : R.layout.list_item_favorite, parent, false));
		} else {
			return new ContainerViewHolder(new FrameLayout(parent.getContext()));
		}
	}
	
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		super.onViewRecycled(holder);
		if (holder instanceof FavoriteViewHolder) {
			FavoriteViewHolder favoriteHolder = ((FavoriteViewHolder)holder);
			
			if (favoriteHolder.avatarView != null) {
				// Resets the avatar before the holder is reused for another entry.
				favoriteHolder.avatarView.resetAvatar();
			}
		}
	}
	
	/**
	 * In selection mode a tap is ignored for excluded extensions and otherwise reports the prior
	 * selected state. Outside selection mode it asks for the extension's info screen.
	 */
	private void toggleExtension(Extension extension, FavoriteViewHolder favoriteHolder, View v) {
		if (selectionMode) {
			// Extensions already in the call can't be picked
			if (excludedExtensions.contains(extension.getExtension())) {
				return;
			}
			
			boolean selected = selectedExtensions.contains(extension);
			listener.onExtensionSelected(extension, selected);
			favoriteHolder.checkedIndicator.setSelected(selectedExtensions.contains(extension));
		} else {
			listener.onExtensionInfoRequested(extension);
		}
	}
}
