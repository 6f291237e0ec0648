/*
 * Builds components that publish a LibraryVersion. The version is either fixed when registered or
 * computed from a Context when the container runs the factory.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionRegistrar {

  /** Provides generic mechanism to extract version out of given input. */
  public interface VersionExtractor<T> {
    String extract(T input);
  }

  public static Component<?> create(String libraryName, String libraryVersion) {
    // Name and version are captured now, so the component always carries this one LibraryVersion.
    return Component.g(LibraryVersion.create(libraryName, libraryVersion), LibraryVersion.class);
  }

  public static Component<?> createWithExtractor(
      String libraryName, VersionExtractor<Context> extractor) {
    // The extractor runs inside the factory, so the version is read from the container's Context
    // only when the component is built.
    return Component.h(LibraryVersion.class).add(Dependency.i(Context.class)).factory(container -> LibraryVersion.create(libraryName, extractor.extract(container.a(Context.class)))).build();
  }
}
