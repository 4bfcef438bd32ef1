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
 * The overrides only narrow return types to this builder so that chains stay typed. A cast fails
 * if the superclass returns another builder type.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.k_2<TranscodeType> implements Cloneable {
	/**
	 * Package-private, so only code in this package can create builders, for example
	 * GlideRequestManager.c.
	 */
	GlideRequestBuilder(@NonNull com.bumptech.glide.c glide, @NonNull com.bumptech.glide.l_2 requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@NonNull
	@CheckResult
	@Override
	public GlideRequestBuilder<TranscodeType> s0(@Nullable com.bumptech.glide.s.e_2<TranscodeType> targetListener) {
		return (GlideRequestBuilder<TranscodeType>) super.s0(targetListener);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> c(@NonNull com.bumptech.glide.s.a<?> o) {
		return (GlideRequestBuilder<TranscodeType>) super.c(o);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> e() {
		return (GlideRequestBuilder<TranscodeType>) super.e();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> g() {
		return (GlideRequestBuilder<TranscodeType>) super.g();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> clone() {
		return (GlideRequestBuilder<TranscodeType>) super.clone();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> j(@NonNull Class<?> decodeClass) {
		return (GlideRequestBuilder<TranscodeType>) super.j(decodeClass);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> k(@NonNull com.bumptech.glide.load.n.j_2 diskCacheStrategy) {
		return (GlideRequestBuilder<TranscodeType>) super.k(diskCacheStrategy);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> l(@NonNull com.bumptech.glide.load.p.d.m_2 downsampleStrategy) {
		return (GlideRequestBuilder<TranscodeType>) super.l(downsampleStrategy);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> y0(@Nullable com.bumptech.glide.k_2<TranscodeType> thumbnailRequest) {
		return (GlideRequestBuilder<TranscodeType>) super.y0(thumbnailRequest);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> G0(@Nullable com.bumptech.glide.s.e_2<TranscodeType> targetListener) {
		return (GlideRequestBuilder<TranscodeType>) super.G0(targetListener);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> H0(@Nullable Uri resourceUri) {
		return (GlideRequestBuilder<TranscodeType>) super.H0(resourceUri);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> I0(@Nullable File file) {
		return (GlideRequestBuilder<TranscodeType>) super.I0(file);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> J0(@Nullable @DrawableRes @RawRes Integer value) {
		return (GlideRequestBuilder<TranscodeType>) super.J0(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> K0(@Nullable Object value) {
		return (GlideRequestBuilder<TranscodeType>) super.K0(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> L0(@Nullable String value) {
		return (GlideRequestBuilder<TranscodeType>) super.L0(value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> U() {
		// The superclass result is dropped and this is returned, avoiding a cast.
		super.U();
		return this;
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> W() {
		return (GlideRequestBuilder<TranscodeType>) super.W();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> X() {
		return (GlideRequestBuilder<TranscodeType>) super.X();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> Y() {
		return (GlideRequestBuilder<TranscodeType>) super.Y();
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> b0(int overrideWidth, int overrideHeight) {
		return (GlideRequestBuilder<TranscodeType>) super.b0(overrideWidth, overrideHeight);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> c0(@DrawableRes int placeholderId) {
		return (GlideRequestBuilder<TranscodeType>) super.c0(placeholderId);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> d0(@NonNull com.bumptech.glide.h_2 priority) {
		return (GlideRequestBuilder<TranscodeType>) super.d0(priority);
	}

	@NonNull
	@Override
	public <Y> GlideRequestBuilder<TranscodeType> j0(@NonNull com.bumptech.glide.load.h_2<Y> option, @NonNull Y value) {
		return (GlideRequestBuilder<TranscodeType>) super.j0(option, value);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> k0(@NonNull com.bumptech.glide.load.g_2 signature) {
		return (GlideRequestBuilder<TranscodeType>) super.k0(signature);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> l0(float sizeMultiplier) {
		return (GlideRequestBuilder<TranscodeType>) super.l0(sizeMultiplier);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> m0(boolean skipMemoryCache) {
		return (GlideRequestBuilder<TranscodeType>) super.m0(skipMemoryCache);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> n0(@NonNull com.bumptech.glide.load.m_2<Bitmap> transformation) {
		return (GlideRequestBuilder<TranscodeType>) super.n0(transformation);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> O0(@NonNull com.bumptech.glide.m_2<?, ? super TranscodeType> transitionOptions) {
		return (GlideRequestBuilder<TranscodeType>) super.O0(transitionOptions);
	}

	@NonNull
	@Override
	public GlideRequestBuilder<TranscodeType> r0(boolean isTransformationRequired) {
		return (GlideRequestBuilder<TranscodeType>) super.r0(isTransformationRequired);
	}
}
