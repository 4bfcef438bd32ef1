/*
 * Narrows the return type of Glide's fluent request builder so that chained calls keep this
 * package's builder type. Each override calls the superclass method and casts the result. The cast
 * holds because those methods return this builder or a clone of it, and a clone keeps its runtime
 * class. Instances come from GlideRequestManager.as, so requests started through that manager come
 * back as this type.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.File;

/**
 * Cloneable is restated for the clone override below. The type parameter is what the finished
 * request produces, such as Bitmap or Drawable.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {
	/**
	 * Package-private, so only code in this package can create builders, for example
	 * GlideRequestManager.as.
	 */
	GlideRequestBuilder(@NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequestBuilder<TranscodeType> addListener(@Nullable com.bumptech.glide.request.RequestListener<TranscodeType> targetListener) {
		// Appends a listener to those already set, whereas listener below replaces any earlier
		// ones with the single given listener.
		return (GlideRequestBuilder<TranscodeType>) super.addListener(targetListener);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> o) {
		// Merges the given options into this request; any BaseRequestOptions subclass is accepted
		// here, not only GlideRequestOptions.
		return (GlideRequestBuilder<TranscodeType>) super.apply(o);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> centerCrop() {
		return (GlideRequestBuilder<TranscodeType>) super.centerCrop();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> circleCrop() {
		return (GlideRequestBuilder<TranscodeType>) super.circleCrop();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> clone() {
		// The copy is made through Object.clone, so it is still a GlideRequestBuilder and the cast
		// holds. Use it to branch one configured request into several.
		return (GlideRequestBuilder<TranscodeType>) super.clone();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> decode(@NonNull Class<?> decodeClass) {
		return (GlideRequestBuilder<TranscodeType>) super.decode(decodeClass);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
		return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> downsample(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
		return (GlideRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> thumbnail(@Nullable com.bumptech.glide.RequestBuilder<TranscodeType> thumbnailRequest) {
		// The thumbnail request must produce the same TranscodeType as this one, so a Drawable
		// request takes only a Drawable thumbnail.
		return (GlideRequestBuilder<TranscodeType>) super.thumbnail(thumbnailRequest);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> listener(@Nullable com.bumptech.glide.request.RequestListener<TranscodeType> targetListener) {
		return (GlideRequestBuilder<TranscodeType>) super.listener(targetListener);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> load(@Nullable Uri resourceUri) {
		return (GlideRequestBuilder<TranscodeType>) super.load(resourceUri);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> load(@Nullable File file) {
		return (GlideRequestBuilder<TranscodeType>) super.load(file);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> load(@Nullable @DrawableRes @RawRes Integer value) {
		return (GlideRequestBuilder<TranscodeType>) super.load(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> load(@Nullable Object value) {
		// Catch-all overload for any model type that Glide has a loader registered for.
		return (GlideRequestBuilder<TranscodeType>) super.load(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> load(@Nullable String value) {
		return (GlideRequestBuilder<TranscodeType>) super.load(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> lock() {
		super.lock();
		// Returns this rather than casting the result of super.lock(), because locking marks this
		// same builder. After that, option calls on it throw unless auto-clone is on.
		return this;
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalCenterCrop();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalCenterInside();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> optionalCircleCrop() {
		return (GlideRequestBuilder<TranscodeType>) super.optionalCircleCrop();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
		// Width and height are target sizes in pixels that replace the size Glide would otherwise
		// take from the target view.
		return (GlideRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> placeholder(@DrawableRes int placeholderId) {
		return (GlideRequestBuilder<TranscodeType>) super.placeholder(placeholderId);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> priority(@NonNull com.bumptech.glide.Priority priority) {
		return (GlideRequestBuilder<TranscodeType>) super.priority(priority);
	}

	@NonNull
	@Override
	public <Y> GlideRequestBuilder<TranscodeType> set(@NonNull com.bumptech.glide.load.Option<Y> option, @NonNull Y value) {
		return (GlideRequestBuilder<TranscodeType>) super.set(option, value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> signature(@NonNull com.bumptech.glide.load.Key signature) {
		return (GlideRequestBuilder<TranscodeType>) super.signature(signature);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
		// Scales the loaded size by the given factor, which Glide accepts only between 0 and 1.
		return (GlideRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
		// Passing true makes the request bypass Glide's memory cache; the disk cache is governed
		// separately, by diskCacheStrategy.
		return (GlideRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
		return (GlideRequestBuilder<TranscodeType>) super.transform(transformation);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> transition(@NonNull com.bumptech.glide.TransitionOptions<?, ? super TranscodeType> transitionOptions) {
		return (GlideRequestBuilder<TranscodeType>) super.transition(transitionOptions);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean isTransformationRequired) {
		return (GlideRequestBuilder<TranscodeType>) super.useAnimationPool(isTransformationRequired);
	}
}
