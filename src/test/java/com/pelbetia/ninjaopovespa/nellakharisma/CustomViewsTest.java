/*
 * Tests the custom views one at a time, building each with a hand-made AttributeSet, driving it
 * directly through measure, draw or touch calls and reading its state back. Tint and aspect-ratio
 * checks read the outcome of layout attributes, the sliding panel's duration is read by
 * reflection, and texture limits are read from static fields after a draw. The web view tests pair
 * it with parents that log or act on nested-scroll calls, one of them with a shadow that records
 * what reaches the page beneath. The last test looks only at the option the Glide module writes
 * into a builder.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    private static PorterDuffColorFilter srcIn(int color) {
        // The asserts compare filters by value, so a tint must come out as SRC_IN of exactly this
        // colour.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void tintFollowsTheDrawableState() {
        TintableImageView view = new TintableImageView(app, attrs(R.attr.tint, "@android:color/primary_text_light"));
        ColorStateList tint = app.getColorStateList(android.R.color.primary_text_light);
        int enabled = tint.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        int disabled = tint.getColorForState(new int[0], 0);
        // Checked first so the later asserts prove the filter really follows the state, not just a
        // fixed colour.
        assertNotEquals(enabled, disabled);
        assertEquals(srcIn(enabled), view.getColorFilter());
        // Disabling changes the drawable state, and the filter follows without any other call.
        view.setEnabled(false);
        assertEquals(srcIn(disabled), view.getColorFilter());

        // An inline colour tints at once; a null list clears the tint.
        TintableImageView inline = new TintableImageView(app, attrs(R.attr.tint, "#ff00ff00"));
        assertEquals(srcIn(0xff00ff00), inline.getColorFilter());
        // Passing null removes the filter rather than tinting with a default colour.
        inline.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(inline.getColorFilter());
    }

    private static int[] measure(View view, int width, int height) {
        // Both dimensions are EXACTLY, so any other measured size comes from the view's own
        // measuring.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private AspectRatioImageView ratioView(AttributeSet attrs) {
        ShapeDrawable image = new ShapeDrawable();
        // A 200 by 100 drawable gives a 2:1 width to height ratio for every case below.
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(image);
        return view;
    }

    @Test
    public void aspectRatioViewMeasuresToItsDrawableRatioWithinItsBounds() {
        AspectRatioImageView both = ratioView(attrs(R.attr.adjust, "width|height"));
        // The largest 2:1 size inside 400 by 300 is 400 by 200, since a height of 300 would need a
        // width of 600.
        assertEquals("[400, 200]", Arrays.toString(measure(both, 400, 300)));
        // One side is kept and the other derived from 2:1: width 300 gives height 150, and height
        // 120 gives width 240.
        assertEquals("[300, 150]", Arrays.toString(measure(ratioView(attrs(R.attr.adjust, "width")), 300, 999)));
        assertEquals("[240, 120]", Arrays.toString(measure(ratioView(attrs(R.attr.adjust, "height")), 999, 120)));

        // Half the height of the ancestor named by parentId bounds the image.
        AspectRatioImageView bounded = ratioView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        FrameLayout frame = new FrameLayout(app);
        frame.setId(android.R.id.content);
        // The frame is never measured; its layout params give it a height of 200, half of that
        // caps the image at 100, and 2:1 makes it 200 wide.
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        frame.addView(bounded);
        assertEquals("[200, 100]", Arrays.toString(measure(bounded, 400, 300)));
    }

    private static int duration(SlidingPanel panel) throws Exception {
        // The panel's duration has no getter, so the private field is read; renaming it breaks
        // this test.
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        assertEquals(450, duration(new SlidingPanel(app, attrs(R.attr.duration, "450"))));
        // Without a duration attribute the panel uses 300.
        assertEquals(300, duration(new SlidingPanel(app, Robolectric.buildAttributeSet().build())));
    }

    @Test
    public void textureLimitsAreStoredOnAHardwareAcceleratedDraw() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The limits are static and shared across tests, so they are zeroed before checking that a
        // software draw leaves them alone.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(app, null);
        software.draw(new Canvas(bitmap));
        assertEquals(0, TextureLimits.maxWidth);
        // A software draw still sets willNotDraw, so the layout stops drawing after its first pass
        // whatever canvas it got.
        assertTrue(software.willNotDraw());

        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        assertFalse(layout.willNotDraw());
        // A bitmap canvas is never hardware accelerated, so this subclass reports acceleration and
        // 4096 by 2048 limits.
        layout.draw(new Canvas(bitmap) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(layout.willNotDraw());
    }

    /** A parent that takes vertical nested scrolls, consumes half of each pre-scroll and logs the calls. */
    private static class ScrollingParent extends FrameLayout {
        final StringBuilder log = new StringBuilder();

        ScrollingParent(Application app) {
            super(app);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            log.append("start ");
            // Accepting only the vertical axis is what lets the web view start nested scrolling on
            // a vertical drag.
            return (axes & SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            log.append("pre ").append(dy).append(' ');
            // Integer division: a pre-scroll of 40 consumes 20 and one of -40 consumes -20,
            // leaving the other half to the child.
            consumed[1] = dy / 2;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            log.append("scroll ").append(dyConsumed).append('/').append(dyUnconsumed).append(' ');
        }

        @Override
        public void onStopNestedScroll(View child) {
            // super is kept so ViewGroup's own end-of-scroll handling still runs before the log
            // entry.
            super.onStopNestedScroll(child);
            log.append("stop");
        }
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Every event shares one down and event time and x is fixed at 10; only the action and y
        // vary.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        // Called on the view itself rather than dispatched, so no parent can intercept the events.
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void webViewHandsVerticalDragsToANestedScrollingParent() {
        ScrollingParent parent = new ScrollingParent(app);
        NestedScrollWebView web = new NestedScrollWebView(app, Robolectric.buildAttributeSet().build());
        parent.addView(web);
        touch(web, MotionEvent.ACTION_DOWN, 100);
        assertTrue(web.hasNestedScrollingParent());
        // Up by 40: the parent takes 20 first, the page scrolls the rest.
        touch(web, MotionEvent.ACTION_MOVE, 60);
        // Down by 40 at the top of the page: the parent takes 20 first, and the 20 the page can't
        // scroll go back to it.
        touch(web, MotionEvent.ACTION_MOVE, 100);
        touch(web, MotionEvent.ACTION_UP, 100);
        // dy is the previous y minus the new one, so the move from 100 to 60 gives a positive 40;
        // the lift ends the nested scroll, logged as stop.
        assertEquals("start pre 40 scroll 20/0 pre -40 scroll 0/-20 stop", parent.log.toString());
        assertFalse(web.hasNestedScrollingParent());
    }

    /** The page under the web view: records the y of each event that reaches it. */
    @Implements(WebView.class)
    public static class PageEvents extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow itself; it outlives each test, so the test
         * that uses it clears it first.
         */
        static final List<Float> ys = new ArrayList<>();

        /**
         * Stands in for WebView.onTouchEvent, so each entry is an event the web view passed on,
         * with the y it had then.
         */
        @Implementation(methodName = "onTouchEvent")
        protected boolean pageTouchEvent(MotionEvent event) {
            ys.add(event.getY());
            return true;
        }
    }

    @Test
    @Config(shadows = PageEvents.class)
    public void aDragThatMovesTheWebViewReachesThePageInOneFrame() {
        // A collapsing parent: it takes each upward drag whole by moving the web view up.
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // Consumes the whole dy and moves the view up by it, so the view's top shifts
                // under the finger.
                consumed[1] = dy;
                target.offsetTopAndBottom(-dy);
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(app, Robolectric.buildAttributeSet().build());
        parent.addView(web);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        // Cleared only after the activity is set up and just before the gesture.
        PageEvents.ys.clear();
        touch(web, MotionEvent.ACTION_DOWN, 100);
        touch(web, MotionEvent.ACTION_MOVE, 90);
        touch(web, MotionEvent.ACTION_MOVE, 80);
        // The lift repeats the last move's y, so it adds no drag and lands with the same shift as
        // that move.
        touch(web, MotionEvent.ACTION_UP, 80);
        // Each event is shifted by all the parent moved the view during the gesture, so the lift
        // lands where the last move was.
        assertEquals(List.of(100f, 80f, 50f, 50f), PageEvents.ys);
    }

    @Test
    public void glideModulePrefersArgb8888() {
        GlideBuilder builder = new GlideBuilder();
        // Only the builder's decodeFormat is read; no Glide instance is built.
        new GlideConfiguration().applyOptions(builder);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
    }
}
