/*
 * Glide target for the avatar of a chat's remote user, created by ChatGroupNotifier. Whether the
 * load succeeds or fails, it calls showChatFailedNotification with the original message and the
 * extension's name. The failed-send notice therefore always appears, with the bitmap as large icon
 * only on success.
 */
package com.zenvavan.glocomgo.service;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenvavan.glocomgo.roomdb.Extension;
import com.bumptech.glide.request.target.BaseTarget;

class ChatGroupAvatarTarget extends BaseTarget<Bitmap> {

    final ChatGroupNotifier groupNotifier;
    final Extension extension;
    final int size;

    ChatGroupAvatarTarget(ChatGroupNotifier groupNotifier, Extension extension, int size){
        this.groupNotifier = groupNotifier;
        this.extension = extension;
        this.size = size;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        // The name is non-null here because ChatGroupNotifier returns before loading when it is
        // null.
        groupNotifier.notifier.helper.showChatFailedNotification(
                groupNotifier.notifier.message, extension.getName(), null);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
    }

    /**
     * This is a no-op because getSize calls back synchronously and stores nothing.
     */
    @Override
    public void removeCallback(com.bumptech.glide.request.target.SizeReadyCallback target) {
    }

    @Override
    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback target) {
        // There is no view for Glide to measure, so the loader's size is reported immediately.
        target.onSizeReady(size, size);
    }

    @Override
    public void onResourceReady(Bitmap resource,
                    com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
        // On success the bitmap becomes the large icon of the failed-send notice.
        groupNotifier.notifier.helper.showChatFailedNotification(
                groupNotifier.notifier.message, extension.getName(), resource);
    }
}
