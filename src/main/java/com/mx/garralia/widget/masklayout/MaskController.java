package com.mx.garralia.widget.masklayout;

/**
 * What {@link WorkHelper} needs from the adapter it serves.
 */
public interface MaskController {
    /**
     * Id of the {@link MaskLayout} inside the row view at this position.
     */
    int getSwipeViewId(int position);
}
