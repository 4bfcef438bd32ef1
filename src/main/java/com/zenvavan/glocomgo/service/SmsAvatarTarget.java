package com.zenvavan.glocomgo.service;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.s.j.a;

/**
 * Both outcomes of the avatar load show the SMS notification, with or without a bitmap.
 */
class SmsAvatarTarget extends a<Bitmap> {

    final SmsAvatarLoader loader;
    final int size;

    SmsAvatarTarget(SmsAvatarLoader loader, int size){
        this.loader = loader;
        this.size = size;
    }

    /**
     * Passes null as the avatar, so a failed load still notifies.
     */
    @Override
    public void e(Drawable errorDrawable) {
        super.e(errorDrawable);
        loader.helper.showSmsNotification(loader.conversation, loader.message, null);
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
        loader.helper.showSmsNotification(loader.conversation, loader.message, resource);
    }
}
