/*
 * Single-method interface; SingletonC extends it and so gains a Dagger members-injection method
 * for BizApplication.
 */
package zw.co.zimbiz;

public interface BizApplication_GeneratedInjector {
  void injectBizApplication(BizApplication bizApplication);
}
