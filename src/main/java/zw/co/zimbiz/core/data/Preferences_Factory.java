/*
 * Builds Preferences for Dagger. create wraps a Context provider, and each get asks that provider
 * for a Context and passes it to newInstance, so every call yields a new Preferences.
 */
package zw.co.zimbiz.core.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class Preferences_Factory implements Factory<Preferences> {
  private final Provider<Context> contextProvider;

  private Preferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Preferences get() {
    return newInstance(contextProvider.get());
  }

  public static Preferences_Factory create(Provider<Context> contextProvider) {
    return new Preferences_Factory(contextProvider);
  }

  public static Preferences newInstance(Context context) {
    return new Preferences(context);
  }
}
