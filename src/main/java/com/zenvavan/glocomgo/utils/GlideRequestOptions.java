package com.zenvavan.glocomgo.utils;

import android.graphics.Bitmap;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

/**
 * The overrides only narrow return types so that call chains keep this type. Each cast throws
 * ClassCastException if the superclass returns another type.
 */
public final class GlideRequestOptions extends com.bumptech.glide.s.f_2 implements Cloneable {

    @NonNull
    @Override
    public GlideRequestOptions j(@NonNull Class<?> decodeClass) {
        return (GlideRequestOptions) super.j(decodeClass);
    }

    @NonNull
    @Override
    public GlideRequestOptions k(@NonNull com.bumptech.glide.load.n.j_2 diskCacheStrategy) {
        return (GlideRequestOptions) super.k(diskCacheStrategy);
    }

    @NonNull
    @Override
    public GlideRequestOptions l(@NonNull com.bumptech.glide.load.p.d.m_2 downsampleStrategy) {
        return (GlideRequestOptions) super.l(downsampleStrategy);
    }

    @NonNull
    @Override
    public GlideRequestOptions U() {
        // The superclass result is dropped and this is returned, so no cast is needed.
        super.U();
        return this;
    }

    @NonNull
    @Override
    public GlideRequestOptions W() {
        return (GlideRequestOptions) super.W();
    }

    @NonNull
    @Override
    public GlideRequestOptions X() {
        return (GlideRequestOptions) super.X();
    }

    @NonNull
    @Override
    public GlideRequestOptions Y() {
        return (GlideRequestOptions) super.Y();
    }

    @NonNull
    @Override
    public GlideRequestOptions b0(int overrideWidth, int overrideHeight) {
        return (GlideRequestOptions) super.b0(overrideWidth, overrideHeight);
    }

    @NonNull
    @Override
    public GlideRequestOptions c0(@DrawableRes int placeholderId) {
        return (GlideRequestOptions) super.c0(placeholderId);
    }

    @NonNull
    @Override
    public GlideRequestOptions d0(@NonNull com.bumptech.glide.h_2 priority) {
        return (GlideRequestOptions) super.d0(priority);
    }

    @NonNull
    @Override
    public <Y> GlideRequestOptions j0(@NonNull com.bumptech.glide.load.h_2<Y> option, @NonNull Y value) {
        return (GlideRequestOptions) super.j0(option, value);
    }

    @NonNull
    @Override
    public GlideRequestOptions k0(@NonNull com.bumptech.glide.load.g_2 signature) {
        return (GlideRequestOptions) super.k0(signature);
    }

    @NonNull
    @Override
    public GlideRequestOptions l0(float sizeMultiplier) {
        return (GlideRequestOptions) super.l0(sizeMultiplier);
    }

    @NonNull
    @Override
    public GlideRequestOptions m0(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.m0(skipMemoryCache);
    }

    @NonNull
    @Override
    public GlideRequestOptions n0(@NonNull com.bumptech.glide.load.m_2<Bitmap> transformation) {
        return (GlideRequestOptions) super.n0(transformation);
    }

    @NonNull
    @Override
    public GlideRequestOptions r0(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.r0(isTransformationRequired);
    }

    @NonNull
    @Override
    public GlideRequestOptions c(@NonNull com.bumptech.glide.s.a<?> o) {
        // The argument may be any options object, not only this subclass.
        return (GlideRequestOptions) super.c(o);
    }

    @NonNull
    @Override
    public GlideRequestOptions d() {
        return (GlideRequestOptions) super.d();
    }

    @NonNull
    @Override
    public GlideRequestOptions h() {
        return (GlideRequestOptions) super.h();
    }

    @NonNull
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

}
