/*
 * Listener contract that reports one boolean status change through OnChanged.
 */
package com.melraren.snapcam;

public interface OnChangedListener {

    public void OnChanged(boolean status);

}
