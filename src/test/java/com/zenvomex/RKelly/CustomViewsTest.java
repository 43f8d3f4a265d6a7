/*
 * Checks the app's custom views by rendering them in Robolectric's native graphics mode and
 * reading pixels, child positions and private fields. The draw helper measures with exact sizes,
 * lays the view out at the origin and draws into a fresh bitmap or a given canvas; box supplies a
 * blue child at least 10 px tall. Other cases feed touches to a nested-scroll web view under a
 * logging parent. Some hand views a canvas that claims hardware acceleration with chosen bitmap
 * limits. One uses a stub interstitial to log when its action runs.
 */
package com.zenvomex.RKelly;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    private final Context c = RuntimeEnvironment.getApplication();

    private static Bitmap draw(View v, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(v, w, h, new Canvas(b));
        return b;
    }

    private static void draw(View v, int w, int h, Canvas canvas) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        v.draw(canvas);
    }

    private static View box(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Color.BLUE);
        v.setMinimumHeight(10);
        return v;
    }

    @Test
    public void scrimLayoutsCoverTheInsetBandsAboveTheirChildren() {
        android.util.AttributeSet a = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // Insets of 1 left, 2 top, 3 right and 4 bottom on a 10×10 view leave blue inside x 1–6
        // and y 2–5, with red bands outside it. The four sampled points fall one in each band.
        Rect r = new Rect(1, 2, 3, 4);
        ScrimInsetsFrameLayout f = new ScrimInsetsFrameLayout(c, a);
        ScrimInsetsLinearLayout l = new ScrimInsetsLinearLayout(c, a);
        ScrimInsetsRelativeLayout rl = new ScrimInsetsRelativeLayout(c, a);
        assertTrue(f.fitSystemWindows(r) && l.fitSystemWindows(r) && rl.fitSystemWindows(r));
        for (ViewGroup v : new ViewGroup[]{f, l, rl}) {
            v.addView(box(c), -1, -1);
            assertFalse(v.willNotDraw());
            Bitmap b = draw(v, 10, 10);
            assertEquals(Color.BLUE, b.getPixel(4, 4));
            for (int[] p : new int[][]{{5, 1}, {5, 6}, {0, 4}, {7, 4}}) {
                assertEquals(Color.RED, b.getPixel(p[0], p[1]));
            }
        }
    }

    /**
     * A holder that takes part in the decoration but declines the divider at adapter position 3.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerViewHolder {
        Row(View v) {
            super(v);
        }

        public boolean shouldDivide() {
            return getAdapterPosition() != 3;
        }
    }

    @Test
    public void dividerDecorationSpacesAndDrawsTheRowsThatAskForIt() {
        RecyclerView rv = new RecyclerView(c);
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            int made;

            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
                // The third holder created is a plain ViewHolder rather than a DividerViewHolder,
                // to check how the decoration treats a row that cannot answer.
                return made++ == 2 ? new RecyclerView.ViewHolder(box(c)) { } : new Row(box(c));
            }

            public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {
            }

            public int getItemCount() {
                return 5;
            }
        });
        SelectiveDividerItemDecoration d = new SelectiveDividerItemDecoration(c, null, LinearLayout.VERTICAL);
        rv.addItemDecoration(d);
        // padding 16 px, divider 1 px, rows 10 px: 0 header, 1 and 4 ask, 2 plain holder, 3 declines
        Bitmap b = draw(rv, 10, 120);
        String tops = "";
        for (int i = 0; i < 5; i++) {
            tops += rv.getChildAt(i).getTop() + " ";
        }
        // With 10 px rows, the gaps before rows 1 to 4 are 33, 0, 0 and 17 px. The plain holder at
        // 2 and the declining row at 3 sit flush. Row 4 is pushed down by 17 px, which is one
        // divider plus 16 px padding.
        assertEquals("0 43 53 63 90 ", tops);
        Rect last = new Rect();
        d.getItemOffsets(last, rv.getChildAt(4), rv, null);
        assertEquals(new Rect(0, 17, 0, 16), last);
        // The pixel at y 41 is empty and the one at y 42 is drawn: the 1 px divider sits just
        // above row 1 at 43, and another sits just above row 4 at 90.
        assertEquals(0, b.getPixel(5, 41));
        assertNotEquals(0, b.getPixel(5, 42));
        assertNotEquals(0, b.getPixel(5, 89));
        // An orientation of 2, which is neither HORIZONTAL nor VERTICAL, is rejected.
        assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(c, null, 2));
    }

    @Test
    public void webViewOffersTheDragToItsParentFirstThenWhatItLeft() {
        final StringBuilder log = new StringBuilder();
        FrameLayout parent = new FrameLayout(c) {
            // This parent accepts every nested scroll, takes half of each pre-scroll and logs both
            // steps.
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                log.append("pre ").append(dy).append(';');
                consumed[1] = dy / 2;
                target.offsetTopAndBottom(-consumed[1]); // the parent moves the view by what it took
            }

            public void onNestedScroll(View target, int dxc, int dyc, int dxu, int dyu) {
                log.append("scroll ").append(dyc).append(',').append(dyu).append(';');
            }
        };
        NestedScrollWebView w = new NestedScrollWebView(c, Robolectric.buildAttributeSet().build());
        parent.addView(w);
        // The parent becomes an activity's content view, so both views are attached before the
        // touches arrive.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        long t = SystemClock.uptimeMillis();
        // Down at y 50, then a drag to 70, which gives dy -20: the parent takes -10 and moves the
        // view 10 px down, and the web view, at its top, takes none of the rest. Then a drag up to
        // 40, which the log counts as dy 20: the parent takes 10 and the web view scrolls the
        // other 10.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 70}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 40}};
        for (int[] m : moves) {
            MotionEvent ev = MotionEvent.obtain(t, t, m[0], 5, m[1], 0);
            w.onTouchEvent(ev);
            assertEquals(m[1], ev.getY(), 0); // the caller's event is left as it came
        }
        // At the top the web view takes nothing of a downward drag; upwards it takes the rest,
        // measured from where the moved view was last touched.
        assertEquals("pre -20;scroll 0,-10;pre 20;scroll 10,0;", log.toString());
        // After the up event, no nested scroll is left running.
        assertFalse(w.hasNestedScrollingParent());
    }

    @Test
    public void slidingPanelReadsItsDurationAndLoadsTheFade() {
        SlidingPanel p = new SlidingPanel(c, Robolectric.buildAttributeSet().addAttribute(R.attr.slidingPanelDuration, "500").build());
        // The duration attribute is read into animationDuration and applied to the fade animation.
        assertEquals(500, (int) ReflectionHelpers.getField(p, "animationDuration"));
        android.view.animation.Animation fade = ReflectionHelpers.getField(p, "fadeAnimation");
        assertEquals(500, fade.getDuration());
        // Ending the hide animation leaves the panel GONE.
        p.hideListener.onAnimationEnd(fade);
        assertEquals(View.GONE, p.getVisibility());
    }

    private TintableImageView tinted(String tint) {
        TintableImageView v = new TintableImageView(c, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, tint).build());
        v.setImageDrawable(new ColorDrawable(Color.BLUE));
        return v;
    }

    @Test
    public void tintableImageViewTintsWithAColourOrAStatefulList() {
        // A plain colour tint paints the blue drawable green.
        assertEquals(Color.GREEN, draw(tinted("#ff00ff00"), 4, 4).getPixel(2, 2));
        // tab_indicator_text: white when selected, grey otherwise
        TintableImageView v = tinted("@android:color/tab_indicator_text");
        assertEquals(0xff808080, draw(v, 4, 4).getPixel(2, 2));
        v.setSelected(true);
        assertEquals(Color.WHITE, draw(v, 4, 4).getPixel(2, 2));
    }

    /**
     * Claims hardware acceleration, with a width limit of max and a height limit one higher so the
     * two values can be told apart.
     */
    private static Canvas hardware(final int max) {
        return new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            public boolean isHardwareAccelerated() {
                return true;
            }

            public int getMaximumBitmapWidth() {
                return max;
            }

            public int getMaximumBitmapHeight() {
                return max + 1;
            }
        };
    }

    @Test
    public void scrollingTextKeepsItsMarqueeAndTextureLayoutRecordsHardwareLimitsOnce() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView t = new ScrollingTextView(c);
        t.setSingleLine();
        t.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        t.setText("a text far too long for a view fifty pixels wide");
        a.setContentView(t, new ViewGroup.LayoutParams(50, -2));
        ShadowLooper.idleMainLooper();
        // Losing both window focus and view focus still leaves the view focused, with its marquee
        // running.
        t.onWindowFocusChanged(false);
        t.onFocusChanged(false, View.FOCUS_DOWN, null);
        assertTrue(t.isFocused());
        assertTrue(ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(t, "mMarquee"), "isRunning"));

        // The limits are static fields that outlive a single test, so they are zeroed first.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        // A plain software canvas records nothing.
        draw(new MaxTextureSizeLinearLayout(c, null), 1, 1);
        assertEquals(0, TextureLimits.maxWidth);
        FrameLayout root = new FrameLayout(c);
        root.addView(new MaxTextureSizeLinearLayout(c, null));
        draw(root, 4, 4, hardware(100));
        draw(root, 4, 4, hardware(300));
        // The first hardware draw recorded 100 by 101, and the later draw reporting 300 did not
        // replace them.
        assertEquals(100, TextureLimits.maxWidth);
        assertEquals(101, TextureLimits.maxHeight);
    }

    /**
     * Stub that is always ready and allowed to show, reports a fixed state and logs S when shown.
     */
    static class Interstitial extends InterstitialHelperBase {
        final int state;
        final StringBuilder log;

        Interstitial(int state, StringBuilder log) {
            this.state = state;
            this.log = log;
        }

        protected boolean isReady() {
            return true;
        }

        protected boolean canShow(Activity activity) {
            return true;
        }

        protected int getState() {
            return state;
        }

        protected boolean tryShow(Activity activity) {
            log.append('S');
            return true;
        }
    }

    @Test
    public void interstitialRunsTheActionOnceAtItsStateAndKeepsThePausedItem() {
        String runs = "";
        // For each state, A marks the action, S the show, and D and C the points just before the
        // dismiss and close callbacks.
        for (int s = InterstitialState.BEFORE_SHOW; s <= InterstitialState.ON_CLOSED_OR_DISMISSED; s++) {
            final StringBuilder log = new StringBuilder();
            Interstitial i = new Interstitial(s, log);
            assertTrue(i.show(null, () -> log.append('A')));
            log.append('D');
            i.onAdDismissed();
            log.append('C');
            i.onAdClosed();
            runs += log + " ";
        }
        // Per state, the action runs before the show, right after it, during the close callback,
        // or during the dismiss callback, and close never runs it a second time.
        assertEquals("ASDC SADC SDCA SDAC ", runs);

        AudioItem.Builder b = new AudioItem.Builder();
        b.title = "first";
        AudioItem first = b.build();
        b.title = "second";
        InterstitialHelperBase.registerStateReceiver(c);
        InterstitialHelperBase.resumeRequested = true;
        // Two Paused broadcasts arrive while a resume is requested; only the first item is kept
        // and the request is cleared.
        for (AudioItem item : new AudioItem[]{first, b.build()}) {
            c.sendBroadcast(new Intent("com.zenvomex.RKelly.broadcast.STATE_CHANGED")
                    .putExtra("com.zenvomex.RKelly.extra.STATE", "Paused").putExtra("com.zenvomex.RKelly.extra.CURRENT_ITEM", item));
            ShadowLooper.idleMainLooper();
        }
        InterstitialHelperBase.unregisterStateReceiver(c);
        assertEquals(first, InterstitialHelperBase.savedItem);
        assertFalse(InterstitialHelperBase.resumeRequested);
    }

    @Test
    public void glideLoadsTheModuleFromTheManifestAndPrefersArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds the instance from the module declared in the manifest, and its decode
        // format is read back through reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
