/*
 * Builds the header views shown above context menus. Each view is inflated from a layout with a
 * null parent and filled from one source: a chat, a group-chat summary, an SMS conversation, plain
 * text with an optional icon, or a call option. The factory is a stateless singleton reached
 * through INSTANCE, so its methods can be called in any order and each call returns a new view.
 */
package com.zenvavan.glocomgo.ui.chat.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.roomdb.ChatWithRelations;
import com.zenvavan.glocomgo.roomdb.GroupChatSummary;
import com.zenvavan.glocomgo.roomdb.SmsConversationWithLastMessage;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.GroupChatIconUtils;
import com.zenvavan.glocomgo.utils.TimeFormatter;
import com.telcoswitch.callswitchcommunicator6.R;

public final class ContextMenuTitleFactory {
	public static final ContextMenuTitleFactory INSTANCE = new ContextMenuTitleFactory();

	private ContextMenuTitleFactory() {
	}

	public final View createChatTitle(Context context, ChatWithRelations cr) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.chat_long_click_dialog_title,null);

		TextView nameTextView = view.findViewById(R.id.context_menu_name_text_view);
		TextView subTitleTextView = view.findViewById(R.id.context_menu_subtitle_text_view);
		ContactIconView iconView = view.findViewById(R.id.context_menu_contact_icon);

		// The name starts empty, so a type other than group_chat or chat gets a blank title and no
		// avatar change.
		String name = "";
		// When this is set, the icon letter comes from the extension name even if the displayed
		// name has a prefix in front of it.
		String letter = null;
		if ("group_chat".equals(cr.type)) {
			name = cr.groupName;
			if (name == null) {
				name = App.getInstance().getString(R.string.group);
			}
			iconView.setGroupImage(GroupChatIconUtils.INSTANCE.getIconUri(context, cr.sessionId));
		} else if ("chat".equals(cr.type)) {
			if (cr.remoteExtensionName != null) {
				// For a pinned chat with a known extension name, the R.string.extension_deleted
				// text and a space are put in front of that name.
				if (cr.isPinned) {
					name = App.getInstance().getString(R.string.extension_deleted) + " " + cr.remoteExtensionName;
				} else {
					name = cr.remoteExtensionName;
				}
				letter = cr.remoteExtensionName;
			} else if (cr.remoteExtensionNumber != null){
				name = cr.remoteExtensionNumber;
			} else {
				name = App.getInstance().getString(R.string.unknown);
			}
			// resetAvatar clears any earlier image when no avatar is known; group chats skip this
			// branch and use the group icon URI instead.
			if (cr.remoteExtensionAvatar != null) {
				iconView.setAvatarUrl(cr.remoteExtensionAvatar);
			} else {
				iconView.resetAvatar();
			}
		}

		nameTextView.setText(name);
		subTitleTextView.setText(cr.getPreviewText(context));
		iconView.setLetter(letter != null ? letter : name);

		return view;
	}

	public final View createRecentTitle(Context context, GroupChatSummary recent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.context_menu_custom_title, null);

		TextView nameTextView = view.findViewById(R.id.context_menu_name_text_view);
		TextView timeTextView = view.findViewById(R.id.context_menu_time_text_view);
		ImageView directionImageView = view.findViewById(R.id.context_menu_direciton_image_view);
		ContactIconView iconView = view.findViewById(R.id.context_menu_contact_icon);

		nameTextView.setText(recent.getTitle());
		timeTextView.setText(TimeFormatter.formatTime(recent.getTimestamp()));
		directionImageView.setImageResource(recent.getIconRes());
		iconView.setLetter(recent.getTitle());
		// Type 0 loads the avatar URL that pwClient gives for the number. Other types use the
		// stored avatar URI if there is one, or the default avatar drawable when the name is
		// empty; otherwise they keep only the letter set above.
		if (recent.getType() == 0) {
			iconView.setAvatarUrl(App.getInstance().pwClient.getAvatarUrl(recent.getNumber()));
		} else {
			if (recent.getAvatar() != null) {
				iconView.setUri(recent.getAvatar());
			} else if (recent.getName().length() == 0) {
				iconView.setImageResource(R.drawable.ic_avatar);
			}
		}
		return view;
	}

	public final View createTitle(Context context, String text, int iconRes) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.context_menu_chat_title, null);
		ImageView iconImageView = view.findViewById(R.id.imageview_context_menu_chat_title);
		TextView textTextView = view.findViewById(R.id.textview_context_menu_chat_title);
		// -1 is the no-icon marker; GONE removes the image from the layout, so the text takes up
		// its space.
		if (iconRes == -1) {
			iconImageView.setVisibility(View.GONE);
		} else {
			iconImageView.setImageResource(iconRes);
		}
		textTextView.setText(text);
		return view;
	}

	public final View createSmsTitle(Context context, SmsConversationWithLastMessage sms) {
		View view = LayoutInflater.from(context).inflate(R.layout.chat_long_click_dialog_title, null);

		TextView nameTextView = view.findViewById(R.id.context_menu_name_text_view);
		TextView subtitleTextView = view.findViewById(R.id.context_menu_subtitle_text_view);
		ContactIconView avatarImageView = view.findViewById(R.id.context_menu_contact_icon);

		nameTextView.setText(sms.getDisplayName());
		String subtitle;
		// Both a null status and any status other than -1 get the "you" prefix.
		Integer dir = sms.getLastMessageStatus();
		// A received last message (status -1) shows without the "you" prefix
		if (dir != null && dir == -1) {
			subtitle = sms.getLastMessageMessage();
		} else {
			subtitle = context.getString(R.string.you) + ": " + sms.getLastMessageMessage();
		}
		subtitleTextView.setText(subtitle);
		// Avatar priority is an extension user's avatar URL first, then a stored URI, then a
		// letter from the display name when a name is set, and finally the default drawable; the
		// letter is set only in the third case.
		if (sms.getExtensionUserId() != null) {
			avatarImageView.setAvatarUrl(sms.getRemoteExtensionAvatar());
		} else if (sms.getAvatar() != null) {
			avatarImageView.setUri(sms.getAvatar());
		} else if (!TextUtils.isEmpty(sms.getName())) {
			avatarImageView.setLetter(sms.getDisplayName());
		} else {
			avatarImageView.setImageResource(R.drawable.ic_avatar);

		}

		return view;
	}

	public final View createCallOptionView(Context context, String text, String description) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.list_item_call_option, null);

		TextView titleTextView = view.findViewById(R.id.titleTextView);
		// Bold is applied in code regardless of the text style set in the layout.
		titleTextView.setTypeface(null, Typeface.BOLD);

		TextView descriptionTextView = view.findViewById(R.id.descriptionTextView);

		titleTextView.setText(text);
		descriptionTextView.setText(description);

		return view;
	}
}
