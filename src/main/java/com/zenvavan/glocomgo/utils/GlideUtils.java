/*
 * Static entry points that fetch Glide's request manager for a context, view, fragment or activity
 * and cast it to GlideRequestManager. Each cast succeeds only if Glide was set up to build that
 * subclass; otherwise it throws ClassCastException.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public final class GlideUtils {

	public static GlideRequestManager with(@NonNull Context context) {
		return (GlideRequestManager) com.bumptech.glide.Glide.with(context);
	}

	public static GlideRequestManager with(@NonNull View view) {
		return (GlideRequestManager) com.bumptech.glide.Glide.with(view);
	}

	public static GlideRequestManager with(@NonNull Fragment fragment) {
		return (GlideRequestManager) com.bumptech.glide.Glide.with(fragment);
	}

	public static GlideRequestManager with(@NonNull androidx.fragment.app.FragmentActivity activity) {
		return (GlideRequestManager) com.bumptech.glide.Glide.with(activity);
	}

}
