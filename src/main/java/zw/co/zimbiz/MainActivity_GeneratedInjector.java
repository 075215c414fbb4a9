/*
 * Single-method interface; ActivityC extends it, so Dagger fills MainActivity's injected members
 * from the activity component.
 */
package zw.co.zimbiz;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
