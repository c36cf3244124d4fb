/*
 * Builds its views in code: a frame holding the arrow and the progress wheel in the same spot,
 * beside a column with the main label and a sub label. Styling is read from the TypedArray during
 * construction, since the caller recycles it right after. PullToRefreshBase then drives it through
 * reset, pullToRefresh, releaseToRefresh and show as its state changes. mode decides which way the
 * arrow faces in each of these.
 */
package com.bridato.syncdrive.android.ui.pulltoRefresh.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.pulltoRefresh.PullToRefreshBase.Mode;

/**
 * The header (pull down) or footer (pull up) of a pull-to-refresh view: an arrow icon, a progress
 * wheel and a label that follow the pull state. Colours and the icon come from the PullToRefresh
 * attributes: ptrHeaderBackground, ptrHeaderTextColor, ptrHeaderSubTextColor and ptrDrawable.
 */
public class LoadingLayout extends FrameLayout {

    /**
     * Which edge this layout serves. For the footer, every arrow angle is turned half a turn from
     * the header's.
     */
    private final Mode mode;
    private final ImageView headerImage;
    private final ProgressBar headerProgress;
    private final TextView headerText;
    private final TextView subHeaderText;

    public LoadingLayout(Context context, Mode mode, TypedArray attrs) {
        super(context);
        this.mode = mode;
        // 10 dp in pixels, for example 20 px on a screen of density 2.
        final int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics()));

        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER);
        inner.setPadding(padding, padding, padding, padding);

        // Arrow and wheel are stacked and centred in one frame, so the wheel appears where the
        // arrow was.
        FrameLayout iconFrame = new FrameLayout(context);
        headerImage = new ImageView(context);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconFrame.addView(headerImage, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        headerProgress.setIndeterminate(true);
        headerProgress.setVisibility(View.GONE);
        iconFrame.addView(headerProgress, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        inner.addView(iconFrame);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        // Left padding only, to space the text from the icon.
        texts.setPadding(padding, 0, 0, 0);
        headerText = new TextView(context);
        headerText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        texts.addView(headerText);
        subHeaderText = new TextView(context);
        subHeaderText.setTextAppearance(context, android.R.style.TextAppearance_Small);
        subHeaderText.setVisibility(View.GONE);
        texts.addView(subHeaderText);
        inner.addView(texts);

        addView(inner, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // A null TypedArray keeps every default look.
        if (attrs != null) {
            if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
                Drawable background = attrs.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground);
                if (background != null) {
                    setBackgroundDrawable(background);
                }
            }
            if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextColor)) {
                ColorStateList colors = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor);
                if (colors != null) {
                    headerText.setTextColor(colors);
                }
            }
            if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderSubTextColor)) {
                ColorStateList colors = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderSubTextColor);
                if (colors != null) {
                    subHeaderText.setTextColor(colors);
                }
            }
            if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawable)) {
                // getDrawable can still give null here. The check below then falls back.
                headerImage.setImageDrawable(attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawable));
            }
        }
        // Without a usable ptrDrawable, the platform arrow is used.
        if (headerImage.getDrawable() == null) {
            headerImage.setImageResource(android.R.drawable.arrow_down_float);
        }
        // Starts in the idle look, with the arrow turned for this mode.
        reset();
    }

    /** Idle: the arrow points the way to pull. */
    public final void reset() {
        headerText.setText(R.string.pull_to_refresh_pull_label);
        // Undoes show: the arrow comes back and the wheel goes away.
        headerImage.setVisibility(View.VISIBLE);
        // Set at once, without animation: 0° for the header, 180° for the footer.
        headerImage.setRotation(mode == Mode.PULL_UP_TO_REFRESH ? 180f : 0f);
        headerProgress.setVisibility(View.GONE);
    }

    /** Pulled less than the layout's height: letting go springs back. */
    public final void pullToRefresh() {
        headerText.setText(R.string.pull_to_refresh_pull_label);
        // Animates back to the idle angle, for when the pull drops below the layout's height
        // again.
        headerImage.animate().rotation(mode == Mode.PULL_UP_TO_REFRESH ? 180f : 0f).start();
    }

    /** Pulled past the layout's height: letting go refreshes. */
    public final void releaseToRefresh() {
        headerText.setText(R.string.pull_to_refresh_release_label);
        // Each arrow turns half a turn from its idle angle: the header from 0° to 180°, the footer
        // from 180° to 0°.
        headerImage.animate().rotation(mode == Mode.PULL_UP_TO_REFRESH ? 0f : 180f).start();
    }

    /** Refreshing: the progress wheel takes the arrow's place. */
    public final void show() {
        headerText.setText(R.string.pull_to_refresh_refreshing_label);
        // INVISIBLE rather than GONE, so the arrow keeps its space in the icon frame.
        headerImage.setVisibility(View.INVISIBLE);
        headerProgress.setVisibility(View.VISIBLE);
    }
}
