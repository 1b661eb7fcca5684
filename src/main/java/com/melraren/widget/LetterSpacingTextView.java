/*
 * setText stores the caller's text and, when spacing applies, shows a copy with scaled no-break
 * spaces between the characters. setLetterSpacing reapplies the new spacing to that stored text.
 */
package com.melraren.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with letter spacing that works before API 21: a no-break space goes between each
 * pair of letters, scaled to (spacing + 1) / 10 of its width, so 10 gives 1.1 spaces. The text
 * given to setText is kept and spaced again whenever the text or the spacing changes.
 */
public class LetterSpacingTextView extends TextView {

	/**
	 * 0 means no spacing. Otherwise each space's width is scaled by (spacing + 1) / 10, so 4 gives
	 * half a space.
	 */
	private int spacing;
	private CharSequence originalText;

	public LetterSpacingTextView(Context context) {
		super(context);
	}

	public LetterSpacingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLetterSpacing(int spacing) {
		this.spacing = spacing;
		// Reapplies to the stored text rather than getText(), so spaces are never inserted twice.
		setText(originalText, BufferType.NORMAL);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// TextView's constructor calls this before the fields exist: spacing is still 0 then.
		originalText = text;
		// Text shorter than two characters has no gap to fill.
		if (spacing == 0 || text == null || text.length() < 2) {
			super.setText(text, type);
			return;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			if (i > 0)
				builder.append('\u00A0');
			builder.append(text.charAt(i));
		}
		SpannableString spaced = new SpannableString(builder);
		// The spaces sit at the odd indexes: "abc" becomes a, space, b, space, c, with spaces at 1
		// and 3.
		for (int i = 1; i < builder.length(); i += 2) {
			spaced.setSpan(new ScaleXSpan((spacing + 1) / 10f), i, i + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// SPANNABLE keeps the scale spans attached to the text.
		super.setText(spaced, BufferType.SPANNABLE);
	}
}
