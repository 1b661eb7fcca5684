package com.melraren.widget;

/**
 * The base of the camera screens' page adapters: the support library's PagerAdapter, under the
 * name the screens use.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
