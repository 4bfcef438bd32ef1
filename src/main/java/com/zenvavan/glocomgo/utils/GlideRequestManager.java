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

public class GlideRequestManager extends com.bumptech.glide.l_2 {
    public GlideRequestManager(@NonNull com.bumptech.glide.c glide, @NonNull com.bumptech.glide.p.l_2 lifecycle, @NonNull com.bumptech.glide.p.q treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void C(@NonNull com.bumptech.glide.s.f_2 toSet) {
        if (toSet instanceof GlideRequestOptions) {
            super.C(toSet);
        } else {
            super.C(new GlideRequestOptions().c(toSet));
        }
    }

    @NonNull
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> c(@NonNull Class<ResourceType> resourceClass) {
        // Builds this package's builder directly, with this manager as its owner.
        return new GlideRequestBuilder<>(e, this, resourceClass, f);
    }

    @NonNull
    @Override
    public GlideRequestBuilder<Bitmap> g() {
        return (GlideRequestBuilder<Bitmap>) super.g();
    }

    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> n() {
        return (GlideRequestBuilder<Drawable>) super.n();
    }

    // Loads

    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> t(@Nullable Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.t(uri);
    }

    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> u(@Nullable File file) {
        return (GlideRequestBuilder<Drawable>) super.u(file);
    }

    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> v(@Nullable @DrawableRes @RawRes Integer resourceId) {
        return (GlideRequestBuilder<Drawable>) super.v(resourceId);
    }

    /**
     * A named wrapper around w, which is not overridden here. It casts that result to this
     * package's builder.
     */
    public GlideRequestBuilder<Drawable> loadObject(@Nullable Object model) {
        return (GlideRequestBuilder<Drawable>) super.w(model);
    }

    /**
     * A named wrapper around x, with the same cast as loadObject.
     */
    public GlideRequestBuilder<Drawable> loadString(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.x(string);
    }
}
