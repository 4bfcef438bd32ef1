/*
 * Request options whose fluent setters return GlideRequestOptions instead of the base type, so
 * chained option calls keep this class. Every override defers to Glide's RequestOptions and casts,
 * relying on those setters returning this object or a clone of it. GlideRequestManager stores its
 * defaults in this type by applying any other options object onto a new instance.
 */
package com.zenvavan.glocomgo.utils;

import android.graphics.Bitmap;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

/**
 * The class is final, and Cloneable backs the clone override at the end.
 */
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    @NonNull
    @Override
    public GlideRequestOptions decode(@NonNull Class<?> decodeClass) {
        return (GlideRequestOptions) super.decode(decodeClass);
    }

    @NonNull
    @Override
    public GlideRequestOptions diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @NonNull
    @Override
    public GlideRequestOptions downsample(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.downsample(downsampleStrategy);
    }

    @NonNull
    @Override
    public GlideRequestOptions lock() {
        super.lock();
        // Returns this instead of casting. Once the object is locked, further setter calls throw
        // unless autoClone was enabled first.
        return this;
    }

    @NonNull
    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @NonNull
    @Override
    public GlideRequestOptions optionalCircleCrop() {
        return (GlideRequestOptions) super.optionalCircleCrop();
    }

    @NonNull
    @Override
    public GlideRequestOptions override(int overrideWidth, int overrideHeight) {
        return (GlideRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @NonNull
    @Override
    public GlideRequestOptions placeholder(@DrawableRes int placeholderId) {
        return (GlideRequestOptions) super.placeholder(placeholderId);
    }

    @NonNull
    @Override
    public GlideRequestOptions priority(@NonNull com.bumptech.glide.Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @NonNull
    @Override
    public <Y> GlideRequestOptions set(@NonNull com.bumptech.glide.load.Option<Y> option, @NonNull Y value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @NonNull
    @Override
    public GlideRequestOptions signature(@NonNull com.bumptech.glide.load.Key signature) {
        return (GlideRequestOptions) super.signature(signature);
    }

    @NonNull
    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @Override
    public GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @Override
    public GlideRequestOptions transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @NonNull
    @Override
    public GlideRequestOptions useAnimationPool(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.useAnimationPool(isTransformationRequired);
    }

    @NonNull
    @Override
    public GlideRequestOptions apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> o) {
        // Copies the values set on the other options over this one;
        // GlideRequestManager.setRequestOptions uses it to convert a plain RequestOptions.
        return (GlideRequestOptions) super.apply(o);
    }

    @NonNull
    @Override
    public GlideRequestOptions autoClone() {
        // After this call, each setter first clones the object and changes the copy. That lets
        // shared defaults be locked and still serve as a starting point.
        return (GlideRequestOptions) super.autoClone();
    }

    @NonNull
    @Override
    public GlideRequestOptions disallowHardwareConfig() {
        // Keeps decoded bitmaps off Android's hardware bitmap config, for code that must read or
        // draw their pixels in software.
        return (GlideRequestOptions) super.disallowHardwareConfig();
    }

    @NonNull
    @Override
    public GlideRequestOptions clone() {
        // The copy is made through Object.clone, so its runtime class stays GlideRequestOptions
        // and the cast holds; the copy is unlocked.
        return (GlideRequestOptions) super.clone();
    }

}
