/*
 * Model for the mute row. Only muted can change after construction, and MuteRenderer reads it on
 * each bind.
 */
package com.zenvavan.glocomgo.ui.chat.chatinfo;

public class MuteItem implements ChatInfoItem {

    private String title;
    private boolean toggleable;
    private boolean muted;

    /**
     * The argument order is muted then toggleable, unlike the field order.
     */
    public MuteItem(String title, boolean muted, boolean toggleable) {
        this.title = title;
        this.muted = muted;
        this.toggleable = toggleable;
    }

    public String getTitle() {
        return title;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isToggleable() {
        return toggleable;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public int getViewType() {
        return ChatInfoAdapter.ITEM_MUTE;
    }
}
