// Stand-in for the support library's NestedScrollingChild: a marker, as android.view.View already
// declares the nested-scrolling child methods.
package android.support.v4.view;

public interface NestedScrollingChild {
}
