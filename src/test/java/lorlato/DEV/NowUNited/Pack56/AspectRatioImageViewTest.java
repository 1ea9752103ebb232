/*
 * Checks how AspectRatioImageView measures itself. measure builds the view from an attribute set
 * and gives it a drawable of 200 x 100, a 2:1 ratio. It places the view in a FrameLayout that
 * carries the reference id, then measures it under AT_MOST limits. The tests compare the measured
 * sizes with what that ratio gives, first on its own and then with a width ratio tied to the
 * reference view.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * match is the value given for matchDimension. A non-null widthRatio also sets referenceView
     * to webView1. referenceWidth becomes the width in the frame's layout params, and width and
     * height are the AT_MOST limits.
     */
    private AspectRatioImageView measure(String match, String widthRatio, int referenceWidth, int width, int height) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.matchDimension, match);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@id/webView1");
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // a drawable of 200 x 100
        view.setImageDrawable(new ColorDrawable(0) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        });
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.webView1);
        // The frame is never measured or laid out, so its width exists only in these layout
        // params.
        reference.setLayoutParams(new FrameLayout.LayoutParams(referenceWidth, 1000));
        reference.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesItselfFromTheDrawablesAspectRatio() {
        // Matching width: 400 wide, so 400 * 100 / 200 = 200 high.
        AspectRatioImageView byWidth = measure("width", null, 0, 400, 1000);
        assertEquals(200, byWidth.getMeasuredHeight());

        // Matching height: 150 high, so 150 * 200 / 100 = 300 wide.
        AspectRatioImageView byHeight = measure("height", null, 0, 1000, 150);
        assertEquals(300, byHeight.getMeasuredWidth());

        // With both dimensions, the 100 height limit is the tighter one. It gives 100 * 200 / 100
        // = 200 wide, which fits within 400.
        AspectRatioImageView both = measure("width|height", null, 0, 400, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void isBoundedByTheReferenceView() {
        // half of a reference view 300 wide bounds the width to 150
        AspectRatioImageView view = measure("width|height", "0.5", 300, 400, 1000);
        // The height follows the bounded width: 150 * 100 / 200 = 75.
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // with no ancestor of that id the walk ends at the window's root and the view is not bounded
        FrameLayout other = (FrameLayout) view.getParent();
        other.setId(View.NO_ID);
        // setContentView attaches the frame, whose id is now cleared, to the activity's window.
        // The view then gets a real chain of ancestors above it.
        activity.setContentView(other);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // With no bound, the width takes the full 400 allowed.
        assertEquals(400, view.getMeasuredWidth());
    }
}
