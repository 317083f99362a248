// Stand-in for the support library's NestedScrollingChild under its ProGuard name: a marker, as
// android.view.View already declares the nested-scrolling child methods.
package android.support.v4.view;

public interface h {
}
