/*
 * Glide calls these hooks while it starts up. Options go to MpowerCoreGlideModule. Components are
 * registered first by the OkHttp integration module and then by the app module, so the app's
 * registrations run after OkHttp's. Manifest parsing follows the app module's choice, and no
 * module classes are excluded.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.cynovio.holmes.glide.GlideRequests;
import com.cynovio.holmes.glide.MpowerCoreGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's {@code @GlideModule}
 * (MpowerCoreGlideModule); Glide looks this class up by name.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final MpowerCoreGlideModule appGlideModule = new MpowerCoreGlideModule();

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    new OkHttpLibraryGlideModule().registerComponents(context, glide, registry);
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    // Glide's request managers are built through this factory as GlideRequests instances.
    return GlideRequests::new;
  }
}
