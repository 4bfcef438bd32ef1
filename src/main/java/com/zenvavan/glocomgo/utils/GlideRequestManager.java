/*
 * Glide request manager that hands out GlideRequestBuilder instances and keeps its default options
 * as GlideRequestOptions. The superclass's asBitmap, asDrawable and load methods build their
 * requests through as, which this class overrides. That is why their results can be cast to the
 * narrower builder type.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.File;

public class GlideRequestManager extends com.bumptech.glide.RequestManager {
    public GlideRequestManager(@NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.manager.Lifecycle lifecycle, @NonNull com.bumptech.glide.manager.RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions toSet) {
        // A plain RequestOptions is applied onto a fresh GlideRequestOptions, so the stored
        // defaults always have this package's options type. An instance already of that type is
        // stored as it is.
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(toSet));
        }
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // This is the construction point for builders, and it can call the builder constructor
        // because that constructor is package-private. It passes this manager's glide and context
        // fields.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // The cast holds because the superclass builds this request through as above; the same
        // holds for asDrawable and the load overloads.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    // Loads

    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> load(@Nullable File file) {
        return (GlideRequestBuilder<Drawable>) super.load(file);
    }

    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> load(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.load(resourceId);
    }

    /**
     * A named wrapper around load(Object), which is not overridden here. It casts that result to this
     * package's builder.
     */
    public GlideRequestBuilder<Drawable> loadObject(@Nullable Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    /**
     * A named wrapper around load(String), with the same cast as loadObject.
     */
    public GlideRequestBuilder<Drawable> loadString(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }
}
