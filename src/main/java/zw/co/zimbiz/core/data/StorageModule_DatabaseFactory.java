/*
 * Supplies BizDatabase. Each get reads a Context from the stored provider and hands it to the
 * database method of the StorageModule singleton.
 */
package zw.co.zimbiz.core.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class StorageModule_DatabaseFactory implements Factory<BizDatabase> {
  private final Provider<Context> contextProvider;

  private StorageModule_DatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BizDatabase get() {
    return database(contextProvider.get());
  }

  public static StorageModule_DatabaseFactory create(Provider<Context> contextProvider) {
    return new StorageModule_DatabaseFactory(contextProvider);
  }

  public static BizDatabase database(Context context) {
    // Preconditions rejects a null return from the module method by throwing, so null never enters
    // the graph.
    return Preconditions.checkNotNullFromProvides(StorageModule.INSTANCE.database(context));
  }
}
