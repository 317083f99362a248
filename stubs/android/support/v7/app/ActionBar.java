// Stand-in for the support library's ActionBar, handing on to the framework's
// android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void show() {
        bar.show();
    }

    /** Sets the title. */
    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    /** Shows the Up arrow on the home button. */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows the title. */
    public void showTitle() {
        // The library's ActionBar has no showTitle(); this one calls
        // setDisplayShowTitleEnabled(true).
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Lets the home button be pressed. */
    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows the logo in place of the icon. */
    public void setDisplayUseLogoEnabled(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }
}
