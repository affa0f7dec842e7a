/*
 * Lets a multi-stage page react to reappearing from the back stack and handle back presses.
 */
package com.mx.garralia.core.Interface;

public interface IMultistatgePage {

    void onBackStackVisible();

    boolean handleBackPressed();

}
