/*
 * Holds BizViewModel's class name as the string key for KeyModule's key-set entry.
 */
package zw.co.zimbiz.feature;

public final class BizViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "zw.co.zimbiz.feature.BizViewModel";

  static BizViewModel keepFieldType;
}
