/*
 * Holds BizViewModel's class name as the string key for BindsModule's binding.
 */
package zw.co.zimbiz.feature;

public final class BizViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "zw.co.zimbiz.feature.BizViewModel";

  static BizViewModel keepFieldType;
}
