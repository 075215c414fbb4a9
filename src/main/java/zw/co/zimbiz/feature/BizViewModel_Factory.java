/*
 * Builds BizViewModel from four dependencies held as providers. create stores the repository,
 * secure settings, preferences and subscriptions providers. Each get then pulls one value from
 * every provider and passes them to newInstance. No view model is cached here, so whether the
 * dependencies are shared depends on how each provider is scoped.
 */
package zw.co.zimbiz.feature;

import dagger.internal.Factory;
import dagger.internal.Provider;

import zw.co.zimbiz.billing.Subscriptions;
import zw.co.zimbiz.core.data.Preferences;
import zw.co.zimbiz.core.data.Repository;
import zw.co.zimbiz.core.security.SecureSettings;

public final class BizViewModel_Factory implements Factory<BizViewModel> {
  private final Provider<Repository> repositoryProvider;

  private final Provider<SecureSettings> secureProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<Subscriptions> subscriptionsProvider;

  private BizViewModel_Factory(Provider<Repository> repositoryProvider,
      Provider<SecureSettings> secureProvider, Provider<Preferences> preferencesProvider,
      Provider<Subscriptions> subscriptionsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.secureProvider = secureProvider;
    this.preferencesProvider = preferencesProvider;
    this.subscriptionsProvider = subscriptionsProvider;
  }

  @Override
  public BizViewModel get() {
    // Providers are read in constructor-parameter order, and each call constructs a new view
    // model.
    return newInstance(repositoryProvider.get(), secureProvider.get(), preferencesProvider.get(), subscriptionsProvider.get());
  }

  public static BizViewModel_Factory create(Provider<Repository> repositoryProvider,
      Provider<SecureSettings> secureProvider, Provider<Preferences> preferencesProvider,
      Provider<Subscriptions> subscriptionsProvider) {
    return new BizViewModel_Factory(repositoryProvider, secureProvider, preferencesProvider, subscriptionsProvider);
  }

  /**
   * Callers that already hold all four dependencies can use this to build a view model without a
   * factory instance.
   */
  public static BizViewModel newInstance(Repository repository, SecureSettings secure,
      Preferences preferences, Subscriptions subscriptions) {
    return new BizViewModel(repository, secure, preferences, subscriptions);
  }
}
