/*
 * Sets a sliding layer view's alpha from its progress, scaled by a fixed multiplier.
 */
package com.ralvevia.gearpack.slidinglayer.transformer;

import android.view.View;

import com.ralvevia.gearpack.slidinglayer.LayerTransformer;

/**
 * {@code LayerTransformer} that changes alpha of layer view according to progress of layer.
 *
 * @see LayerTransformer
 */
public final class AlphaTransformer extends LayerTransformer {
    private static final int DEFAULT_MULTIPLIER = 1;

    private final float mMultiplier;

    public AlphaTransformer() {
        this(DEFAULT_MULTIPLIER);
    }

    public AlphaTransformer(float multiplier) {
        mMultiplier = multiplier;
    }

    @Override
    public void transform(View layerView, float previewProgress, float layerProgress) {
        float progressRatioToAnimate = Math.max(previewProgress, layerProgress);
        // The larger of the two progress values is scaled, then clamped to 0..1: with multiplier
        // 2, progress 0.3 gives alpha 0.6, while progress 0.7 caps at 1.
        float alpha = Math.max(0f, Math.min(1f, mMultiplier * progressRatioToAnimate));

        layerView.setAlpha(alpha);
    }
}
