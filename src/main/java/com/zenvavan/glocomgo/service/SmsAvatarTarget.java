/*
 * Glide target that turns an SMS avatar load into the SMS notification. On success the bitmap
 * becomes the large icon; on failure showSmsNotification runs with null and no large icon is set.
 */
package com.zenvavan.glocomgo.service;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.BaseTarget;

class SmsAvatarTarget extends BaseTarget<Bitmap> {

    final SmsAvatarLoader loader;
    final int size;

    SmsAvatarTarget(SmsAvatarLoader loader, int size){
        this.loader = loader;
        this.size = size;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        // A failed load still posts the notification, because showSmsNotification sets the icon
        // only for a non-null avatar.
        loader.helper.showSmsNotification(loader.conversation, loader.message, null);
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
        // There is no view to measure, so the loader's fixed size is returned right away.
        target.onSizeReady(size, size);
    }

    @Override
    public void onResourceReady(Bitmap resource,
                    com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
        loader.helper.showSmsNotification(loader.conversation, loader.message, resource);
    }
}
