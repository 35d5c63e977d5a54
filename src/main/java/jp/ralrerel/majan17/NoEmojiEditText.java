/*
 * A single-line EditText with one InputFilter that rebuilds each inserted span code point by code
 * point, leaving out every code point isEmoji matches.
 */
package jp.ralrerel.majan17;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * Single-line text field for the ranking comment that drops emoji from typed or pasted text,
 * since the ranking server cannot take them. Japanese text passes.
 */
class NoEmojiEditText extends EditText {
	private static final InputFilter NO_EMOJI = (source, start, end, dest, dstart, dend) -> {
		StringBuilder kept = new StringBuilder(end - start);
		for (int i = start; i < end;) {
			// codePointAt joins a surrogate pair into one code point, so the whole pair is
			// dropped. Example: U+1F600 takes 2 chars, i moves on by 2, and the code point is
			// above 0xFFFF.
			int c = Character.codePointAt(source, i);
			i += Character.charCount(c);
			if (!isEmoji(c)) {
				kept.appendCodePoint(c);
			}
		}
		// null keeps the source as it is
		return kept.length() == end - start ? null : kept;
	};

	NoEmojiEditText(Context context) {
		super(context);
		setSingleLine();
		setFilters(new InputFilter[] { NO_EMOJI });
	}

	/**
	 * Code points outside the BMP (and lone surrogates), the symbols and dingbats U+2600-U+27BF,
	 * variation selectors, the zero width joiner, the keycap mark and the private use area
	 * (carrier emoji).
	 */
	private static boolean isEmoji(int c) {
		// Example: U+2605 falls in 0x2600-0x27BF and is dropped; U+3042 matches no range and is
		// kept.
		return c > 0xFFFF || c >= Character.MIN_SURROGATE && c <= Character.MAX_SURROGATE
				|| c >= 0x2600 && c <= 0x27BF
				|| c >= 0xFE00 && c <= 0xFE0F
				|| c == 0x200D || c == 0x20E3
				|| c >= 0xE000 && c <= 0xF8FF;
	}
}
