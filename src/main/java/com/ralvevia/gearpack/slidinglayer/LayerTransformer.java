package com.ralvevia.gearpack.slidinglayer;

import android.view.View;

/**
 * Changes the look of a sliding layer's view as it moves.
 */
public abstract class LayerTransformer {

    /**
     * @param layerView     the layer's view
     * @param previewProgress how far the preview part is shown, from 0 (hidden) to 1 (shown)
     * @param layerProgress   how far the whole layer is open, from 0 (closed) to 1 (open)
     */
    public abstract void transform(View layerView, float previewProgress, float layerProgress);
}
