package com.mx.garralia.homepage;

/**
 * Told which news channel page is shown.
 */
public interface NewsPageChangeListener {
    void onNewsPageChanged(int position);
}
