/*
 * One static helper with no state; each fadeOut call starts a fresh one-second fade from full
 * opacity on the given view.
 */
package com.melraren.snapcam.widget;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationEffects {

	/** Shows the view, then fades it out over a second and hides it. */
	public static void fadeOut(final View view) {
		view.setVisibility(View.VISIBLE);
		AlphaAnimation fade = new AlphaAnimation(1f, 0f);
		fade.setDuration(1000);
		fade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// INVISIBLE rather than GONE, so the view keeps its place in the layout.
				view.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(fade);
	}
}
