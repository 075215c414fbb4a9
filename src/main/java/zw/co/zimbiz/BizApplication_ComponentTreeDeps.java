/*
 * Declares a final class with no fields or methods of its own.
 */
package zw.co.zimbiz;

public final class BizApplication_ComponentTreeDeps {
}
