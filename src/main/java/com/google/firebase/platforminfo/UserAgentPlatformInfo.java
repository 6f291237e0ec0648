/*
 * Produces a user-agent string from library versions. The injected set is formatted once at
 * construction. Each getUserAgent call then appends whatever LibraryVersionRegistry currently
 * holds, so versions registered later still show up.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentPlatformInfo implements PlatformInfo {
  private final String userAgent;
  private final LibraryVersionRegistry versionRegistry;

  UserAgentPlatformInfo(Set<LibraryVersion> libraryVersions, LibraryVersionRegistry registry) {
    // Formatted once; the injected set is not read again after construction.
    this.userAgent = formatVersions(libraryVersions);
    this.versionRegistry = registry;
  }

  @Override
  public String getUserAgent() {
    // An empty registry returns the base string unchanged. Otherwise a single space joins the base
    // and the registry's formatted versions.
    if (versionRegistry.getRegisteredVersions().isEmpty()) {
      return userAgent;
    } else {
      return userAgent + ' ' + formatVersions(versionRegistry.getRegisteredVersions());
    }
  }

  public static Component<PlatformInfo> createComponent() {
    // The registry is the shared instance from getInstance, not injected through the container.
    return Component.a(PlatformInfo.class).add(Dependency.j(LibraryVersion.class)).factory(container -> new UserAgentPlatformInfo(container.b(LibraryVersion.class), LibraryVersionRegistry.getInstance())).build();
  }

  private static String formatVersions(Set<LibraryVersion> libraryVersions) {
    StringBuilder sb = new StringBuilder();
    Iterator<LibraryVersion> iterator = libraryVersions.iterator();
    // Each entry becomes b()/c(), with a space only between entries. Two entries give "b1/c1
    // b2/c2", and an empty set gives the empty string.
    while (iterator.hasNext()) {
      LibraryVersion libraryVersion = iterator.next();
      sb.append(libraryVersion.b()).append('/').append(libraryVersion.c());
      if (iterator.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }
}
