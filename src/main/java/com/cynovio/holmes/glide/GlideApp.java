package com.cynovio.holmes.glide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.util.Objects;

import k.e.a.e;
import k.e.a.f_2;
import k.e.a.k_2;
import k.e.a.q.l_2;
import k.e.a.v.j_2;

/**
 * Static entry points to the image loading library, returning {@link GlideRequests}.
 */
public final class GlideApp {

  private GlideApp() { }

  public static e get(Context context) {
    return e.a(context);
  }

  public static File getPhotoCacheDir(Context context) {
    return e.c(context, "image_manager_disk_cache");
  }

  public static File getPhotoCacheDir(Context context, String cacheName) {
    return e.c(context, cacheName);
  }

  /**
   * Replaces any existing instance with one built from the given builder.
   */
  @SuppressLint("VisibleForTests")
  public static void init(Context context, f_2 builder) {
    // Locking on the class keeps teardown and rebuild atomic against other threads doing the same.
    synchronized (e.class) {
      if (e.f != null) {
        // The old instance is torn down before building a new one, so two never coexist.
        e.f();
      }
      e.e(context, builder);
    }
  }

  /**
   * Replaces any existing instance with the given one.
   */
  @Deprecated
  @SuppressLint("VisibleForTests")
  public static void init(e glide) {
    synchronized (e.class) {
      if (e.f != null) {
        e.f();
      }
      // Installs the caller's instance directly, after the old one is torn down.
      e.f = glide;
    }
  }

  @SuppressLint("VisibleForTests")
  public static void tearDown() {
    // Not synchronized, unlike the init methods.
    e.f();
  }

  public static GlideRequests with(Context context) {
    return (GlideRequests) e.h(context);
  }

  public static GlideRequests with(Activity activity) {
    Objects.requireNonNull(activity,
        "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
    return (GlideRequests) e.a(activity).n.e(activity);
  }

  public static GlideRequests with(FragmentActivity activity) {
    Objects.requireNonNull(activity,
        "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
    return (GlideRequests) e.a(activity).n.i(activity);
  }

  public static GlideRequests with(Fragment fragment) {
    // Throws NullPointerException on a null fragment before any lookup.
    return (GlideRequests) e.d(fragment.getActivity()).h(fragment);
  }

  @Deprecated
  public static GlideRequests with(android.app.Fragment fragment) {
    return (GlideRequests) e.d(fragment.getActivity()).f(fragment);
  }

  /**
   * Uses the closest fragment containing the view, falling back to its activity, or to the
   * application context off the main thread or when no activity is found.
   */
  public static GlideRequests with(View view) {
    // Off the main thread the application context is used, so loads are not tied to any activity
    // or fragment lifecycle.
    l_2 retriever = e.d(view.getContext());
    Objects.requireNonNull(retriever);
    k_2 requestManager;
    if (j_2.g()) {
      requestManager = retriever.g(view.getContext().getApplicationContext());
    } else {
      Objects.requireNonNull(view.getContext(), "Unable to obtain a request manager for a view without a Context");
      Activity activity = retriever.a(view.getContext());
      if (activity != null) {
        boolean isFragmentActivity = activity instanceof FragmentActivity;
        Fragment supportFragment = null;
        android.app.Fragment fragment = null;
        if (isFragmentActivity) {
          FragmentActivity fragmentActivity = (FragmentActivity) activity;
          // The shared view-to-fragment map is cleared before filling and after the walk, so
          // entries from an earlier call never leak into this one or hold views afterwards.
          retriever.g.clear();
          l_2.c(fragmentActivity.getSupportFragmentManager().f(), retriever.g);
          View content = fragmentActivity.findViewById(android.R.id.content);
          // Walk up the view tree until a view owned by a fragment is found.
          for (; !view.equals(content); view = (View) view.getParent()) {
            supportFragment = retriever.g.get(view);
            if (supportFragment != null || !(view.getParent() instanceof View)) {
              break;
            }
          }
          retriever.g.clear();
          // With no owning fragment, the activity's request manager is used.
          requestManager = supportFragment != null ? retriever.h(supportFragment) : retriever.e(activity);
        } else {
          // Same walk for the framework fragment map, used when the activity is not a
          // FragmentActivity.
          retriever.h.clear();
          retriever.b(activity.getFragmentManager(), retriever.h);
          View content = activity.findViewById(android.R.id.content);
          for (; !view.equals(content); view = (View) view.getParent()) {
            fragment = retriever.h.get(view);
            if (fragment != null || !(view.getParent() instanceof View)) {
              break;
            }
          }
          retriever.h.clear();
          requestManager = fragment == null ? retriever.e(activity) : retriever.f(fragment);
        }
      } else {
        // A context with no activity behind it falls back to the application context.
        requestManager = retriever.g(view.getContext().getApplicationContext());
      }
    }
    return (GlideRequests) requestManager;
  }
}
