package com.zenvavan.glocomgo.service;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenvavan.glocomgo.roomdb.Extension;
import com.bumptech.glide.s.j.a;

class ChatAvatarTarget extends a<Bitmap> {

    final ChatAvatarLoader loader;
    final Extension extension;
    final int size;

    ChatAvatarTarget(ChatAvatarLoader loader, Extension extension, int size){
        this.loader = loader;
        this.extension = extension;
        this.size = size;
    }

    /**
     * Passes null as the avatar, so a failed load still shows the chat notification. The refresh
     * flag passes through unchanged.
     */
    @Override
    public void e(Drawable errorDrawable) {
        super.e(errorDrawable);
        loader.helper.showChatNotification(loader.chat, loader.message, extension, null, loader.isRefresh);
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
        loader.helper.showChatNotification(loader.chat, loader.message, extension, resource, loader.isRefresh);
    }
}
