/*
 * Holds one static helper that styles the text between a pair of markers, using a
 * SpannableStringBuilder.
 */
package com.torvenia.iloaderlite;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class StringUtils {

	/**
	 * Applies the styles to the text between the first two occurrences of token and drops both
	 * tokens. For example "a ##b## c" becomes "a b c" with "b" styled. Text with fewer than two
	 * tokens is returned unchanged.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
		int first = text.toString().indexOf(token);
		if (first < 0) return text;
		int start = first + token.length();
		int end = text.toString().indexOf(token, start);
		if (end < 0) return text;

		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		for (CharacterStyle c : cs)
			ssb.setSpan(c, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The closing token is deleted before the opening one so its indices are still valid.
		// Deleting the opening token first would shift end left by token.length.
		ssb.delete(end, end + token.length());
		ssb.delete(first, start);
		return ssb;
	}
}
