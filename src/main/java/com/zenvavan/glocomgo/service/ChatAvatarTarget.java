/*
 * Receives the Glide result for a chat avatar and forwards it to showChatNotification with the
 * loader's chat, message and refresh flag. Success and failure both post the notification; a
 * failure only leaves the avatar out.
 */
package com.zenvavan.glocomgo.service;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenvavan.glocomgo.roomdb.Extension;
import com.bumptech.glide.request.target.BaseTarget;

class ChatAvatarTarget extends BaseTarget<Bitmap> {

    final ChatAvatarLoader loader;
    final Extension extension;
    final int size;

    ChatAvatarTarget(ChatAvatarLoader loader, Extension extension, int size){
        this.loader = loader;
        this.extension = extension;
        this.size = size;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        // A null avatar still shows the notification. A one-to-one chat then has no large icon,
        // and a group chat uses its own group icon anyway.
        loader.helper.showChatNotification(loader.chat, loader.message, extension, null, loader.isRefresh);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        super.onLoadCleared(placeholder);
    }

    /**
     * There is nothing to unregister, because getSize answers at once and never keeps the
     * callback.
     */
    @Override
    public void removeCallback(com.bumptech.glide.request.target.SizeReadyCallback target) {
    }

    @Override
    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback target) {
        // The target has no view to measure, so it reports the loader's fixed pixel size straight
        // away and the request can start.
        target.onSizeReady(size, size);
    }

    @Override
    public void onResourceReady(Bitmap resource,
                    com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
        loader.helper.showChatNotification(loader.chat, loader.message, extension, resource, loader.isRefresh);
    }
}
