/*
 * Supplies DirectSubscriptions to Dagger: get and newInstance each build a new object, while
 * create returns one shared factory.
 */
package zw.co.zimbiz.billing;

import dagger.internal.Factory;

public final class DirectSubscriptions_Factory implements Factory<DirectSubscriptions> {
  @Override
  public DirectSubscriptions get() {
    return newInstance();
  }

  public static DirectSubscriptions_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DirectSubscriptions newInstance() {
    return new DirectSubscriptions();
  }

  /**
   * The nested holder delays building the shared factory until create first reads INSTANCE.
   */
  private static final class InstanceHolder {
    static final DirectSubscriptions_Factory INSTANCE = new DirectSubscriptions_Factory();
  }
}
