/*
 * Exposes KeyModule's boolean key-set entry as a Factory. get and provide both delegate to
 * KeyModule.provide, and create returns one lazily held shared instance.
 */
package zw.co.zimbiz.feature;

import dagger.internal.Factory;

public final class BizViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // The primitive result is autoboxed into a Boolean here.
    return provide();
  }

  public static BizViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return BizViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final BizViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BizViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
