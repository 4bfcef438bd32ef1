/*
 * Gives each view id from the app's generated resource class a field of the same name, so that
 * screens look ids up through this one class. The class holds only these copies and has no
 * methods.
 */
package com.zenvavan.glocomgo;

import com.telcoswitch.callswitchcommunicator6.R;

/**
 * View ids under the names that the screens look them up by.
 */
public final class ViewIds {
    /**
     * Each value equals the matching R.id field, which is the id the layout inflater gives the
     * view declaring it. A lookup with it finds the view only in a layout that declares that id,
     * and renaming or removing the id in a layout breaks compilation here.
     */
    public static final int addNumberFab = R.id.addNumberFab;
    public static final int attachmentImageButton = R.id.attachmentImageButton;
    public static final int callbackNumbersRecyclerView = R.id.callbackNumbersRecyclerView;
    public static final int contactIconView = R.id.contactIconView;
    public static final int deleteImageView = R.id.deleteImageView;
    /**
     * dragHandleImageView and dragImageView are two separate resource names, so they hold two
     * different ids. A layout that declares only one of them yields null when looked up by the
     * other.
     */
    public static final int dragHandleImageView = R.id.dragHandleImageView;
    public static final int dragImageView = R.id.dragImageView;
    public static final int editImageView = R.id.editImageView;
    public static final int emptySmsListTextView = R.id.emptySmsListTextView;
    public static final int iconImageView = R.id.iconImageView;
    public static final int labelTextView = R.id.labelTextView;
    public static final int lastMessageTextView = R.id.lastMessageTextView;
    public static final int nameTextView = R.id.nameTextView;
    public static final int numberTextView = R.id.numberTextView;
    public static final int removeImageButton = R.id.removeImageButton;
    public static final int reorderRecyclerView = R.id.reorderRecyclerView;
    /**
     * rvSmsChat and smsScreenRecyclerView are also distinct names with distinct ids, so swapping
     * them looks up a different view or none.
     */
    public static final int rvSmsChat = R.id.rvSmsChat;
    public static final int smsActivityConstraintLayout = R.id.smsActivityConstraintLayout;
    public static final int smsActivityGuideline = R.id.smsActivityGuideline;
    public static final int smsActivityShareView = R.id.smsActivityShareView;
    public static final int smsActivitySmsBoxMMSItemsRecyclerView = R.id.smsActivitySmsBoxMMSItemsRecyclerView;
    public static final int smsListFloatingActionButton = R.id.smsListFloatingActionButton;
    public static final int smsListRecyclerView = R.id.smsListRecyclerView;
    public static final int smsScreenCharCounterTextView = R.id.smsScreenCharCounterTextView;
    public static final int smsScreenEditText = R.id.smsScreenEditText;
    public static final int smsScreenFabScroll = R.id.smsScreenFabScroll;
    public static final int smsScreenRecyclerView = R.id.smsScreenRecyclerView;
    public static final int smsScreenSendButton = R.id.smsScreenSendButton;
    public static final int smsScreenSmsBox = R.id.smsScreenSmsBox;
    public static final int smsScreenUnreadCount = R.id.smsScreenUnreadCount;
    public static final int toolbar = R.id.toolbar;
    public static final int videoImageButton = R.id.videoImageButton;
    public static final int videoLengthTextView = R.id.videoLengthTextView;
}
