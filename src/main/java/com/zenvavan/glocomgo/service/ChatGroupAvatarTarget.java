package com.zenvavan.glocomgo.service;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenvavan.glocomgo.roomdb.Extension;
import com.bumptech.glide.s.j.a;

/**
 * Both outcomes of the avatar load show the failed-send notification under the extension's name,
 * with or without a bitmap.
 */
class ChatGroupAvatarTarget extends a<Bitmap> {

    final ChatGroupNotifier groupNotifier;
    final Extension extension;
    final int size;

    ChatGroupAvatarTarget(ChatGroupNotifier groupNotifier, Extension extension, int size){
        this.groupNotifier = groupNotifier;
        this.extension = extension;
        this.size = size;
    }

    /**
     * Passes null as the avatar, so a failed load still produces the notification.
     */
    @Override
    public void e(Drawable errorDrawable) {
        super.e(errorDrawable);
        groupNotifier.notifier.helper.showChatFailedNotification(
                groupNotifier.notifier.message, extension.getName(), null);
    }

    @Override
    public void h(Drawable placeholder) {
        super.h(placeholder);
    }

    @Override
    public void b(com.bumptech.glide.s.j.h_2 target) {
    }

    @Override
    public void k(com.bumptech.glide.s.j.h_2 target) {
        target.g(size, size);
    }

    @Override
    public void d(Bitmap resource,
                    com.bumptech.glide.s.k.d_2<? super Bitmap> glideAnimation) {
        groupNotifier.notifier.helper.showChatFailedNotification(
                groupNotifier.notifier.message, extension.getName(), resource);
    }
}
