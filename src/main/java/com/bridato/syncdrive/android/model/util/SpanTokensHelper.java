package com.bridato.syncdrive.android.model.util;

import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.CharacterStyle;
import android.widget.TextView;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpanTokensHelper {

    @Inject
    public SpanTokensHelper() {
    }

    /**
     * Enable link movement after text view initialization. It will set the link movement method for text view if it is not it
     *
     * @param tvTokens
     *            text view of enable to work.
     */
    public static void enableLinkMovement(TextView tvTokens) {
        if (tvTokens != null) {
            MovementMethod movementMethod = tvTokens.getMovementMethod();
            if (movementMethod == null || !(movementMethod instanceof LinkMovementMethod)) {
                tvTokens.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Removes the first pair of delimiters, keeping the substring placed between them.
     *
     * @param text
     *            text where
     * @param delimiter
     * @return CharSequence of the text without the first pair of delimiters
     */
    public static CharSequence removeTokens(CharSequence text, String delimiter) {
        // indexOf returns -1 on a miss, so nFrom becomes delimiterLength-1, which is never
        // negative; a missing first delimiter still passes the nFrom check, and the nTo check does
        // the real filtering.
        final int delimiterLength = delimiter.length();
        final int nFrom = text.toString().indexOf(delimiter) + delimiterLength;
        final int nTo = text.toString().indexOf(delimiter, nFrom);

        if (nFrom >= 0 && nTo >= 0) {
            SpannableStringBuilder buffer = new SpannableStringBuilder(text);
            // The closing delimiter is deleted first so that the opening one's offsets stay
            // correct: in "a*b*c" with "*", removing index 3 and then index 1 gives "abc".
            buffer.delete(nTo, nTo + delimiterLength);
            buffer.delete(nFrom - delimiterLength, nFrom);
            text = buffer;
        }
        return text;
    }

    public static CharSequence applySpanBetweenTokens(CharSequence text, String delimiter, CharacterStyle... spans) {
        final int delimiterLength = delimiter.length();
        final int nFrom = text.toString().indexOf(delimiter) + delimiterLength;
        final int nTo = text.toString().indexOf(delimiter, nFrom);
        if (nFrom >= 0 && nTo >= 0) {
            SpannableStringBuilder buffer = new SpannableStringBuilder(text);
            for (CharacterStyle span : spans) {
                // Spans are set before the delimiters are deleted; the builder shifts them so they
                // still cover exactly the inner text.
                buffer.setSpan(span, nFrom, nTo, 0);
            }
            buffer.delete(nTo, nTo + delimiterLength);
            buffer.delete(nFrom - delimiterLength, nFrom);
            text = buffer;
        }
        return text;
    }

    /**
     * Substring text between delimiters. Each one must have a match. First match of the delimeter is taken into account.
     *
     * @param text
     *            text where
     * @param delimiter
     * @return CharSequence between the first pair of delimiters, or null if there is none
     */
    public static CharSequence getTextBetweenTokens(CharSequence text, String delimiter) {
        // Despite its name, this holds the start of the inner text, that is, the first delimiter's
        // index plus its length.
        final int labelLength = delimiter.length() + text.toString().indexOf(delimiter);
        final int labelLast = text.toString().indexOf(delimiter, labelLength);
        if (labelLength >= 0 && labelLast >= 0) {
            return text.subSequence(labelLength, labelLast);
        }
        return null;
    }
}
