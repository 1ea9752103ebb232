/*
 * Measures an image view so its drawable keeps its intrinsic aspect ratio while fitting the space
 * its parent offers. The constructor reads the match flags, the reference id and the two ratios
 * from styled attributes once. onMeasure subtracts padding from the spec sizes and may shrink that
 * space to a scaled size of the first ancestor with the reference id. It then passes exact specs
 * to the ImageView measuring, or the original specs when nothing can be matched.
 */
package lorlato.DEV.NowUNited.Pack56;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that can size its width, its height or both from the aspect ratio of its drawable.
 * The available size can additionally be bounded by the size of an ancestor view (selected by id),
 * scaled by a width and a height ratio.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Holds -1 when no reference view is set; a reference view is used only when at least one of
     * the two ratios differs from 1.0.
     */
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    @SuppressWarnings("unused")
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // matchDimension is a flag set: bit 1 matches the width, bit 2 the height
        matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1;
        // For example, a value of 3 sets both flags and 0 sets neither.
        matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2;
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The typed array is returned for reuse here, so it must not be read after this line.
        typedArray.recycle();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The spec mode is ignored, so the spec size counts as available in every mode, and it
        // turns negative if padding exceeds it.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // check if they want it bound by another view by id
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // the walk ends at the window's root, which is not a view
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams p = parentView.getLayoutParams();
                    if (p != null) {
                        // When the layout width is not a positive pixel size, such as match or
                        // wrap, the ancestor's last measured width is used instead; for example, a
                        // width of 400, a widthRatio of 0.5 and padding of 20 give 180.
                        double referenceWidth = (p.width > 0 ? p.width : parentView.getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double referenceHeight = (p.height > 0 ? p.height * heightRatio - verticalPadding : parentView.getMeasuredHeight() * heightRatio - verticalPadding);
                        // The reference only ever shrinks the space; a non-positive reference
                        // size, as from an ancestor not yet measured, leaves it unchanged.
                        if (referenceWidth > 0 && availableWidth > referenceWidth) {
                            availableWidth = referenceWidth;
                        }
                        if (referenceHeight > 0 && availableHeight > referenceHeight) {
                            availableHeight = referenceHeight;
                        }
                    }
                    // Only the first ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                }
                parent = parentView.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            // we match by width and height, fixing the dimensions to preserve the aspect ratio
            if (matchWidth && matchHeight) {
                double actualWidth = d.getIntrinsicWidth();
                double actualHeight = d.getIntrinsicHeight();
                // fall back to the default measuring when the drawable has no intrinsic size
                if (actualWidth > 0 && actualHeight > 0) {
                    // The smaller scale makes the image fit on both sides: 300 by 300 available
                    // and a 200 by 100 drawable give min(1.5, 3) = 1.5, so 300 by 150 plus
                    // padding.
                    double scale = Math.min(Math.abs(availableWidth / actualWidth), Math.abs(availableHeight / actualHeight));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (actualWidth * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (actualHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double actualWidth = d.getIntrinsicWidth();
                if (actualWidth > 0) {
                    // The width spec passes through unchanged, but the height comes from
                    // availableWidth, which the reference may have reduced; adding 0.5 before the
                    // cast rounds, so 300 wide with a 200 by 100 drawable gives 150 plus vertical
                    // padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (0.5 + availableWidth * d.getIntrinsicHeight() / actualWidth) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double actualHeight = d.getIntrinsicHeight();
                if (actualHeight > 0) {
                    // Mirrors the width case: the height spec stays as given and the width is
                    // derived from availableHeight.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (0.5 + availableHeight * d.getIntrinsicWidth() / actualHeight) + horizontalPadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
