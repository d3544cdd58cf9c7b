package com.dalmeria.studio;

import android.text.Spannable;
import android.text.SpannableString;

import java.util.ArrayList;

/**
 * Utility class for creating a Spannable String without having to track String-index intervals manually.
 *
 */
public class SpannableBuilder {
    private final StringBuilder mStringBuilder = new StringBuilder();
    private final ArrayList<Span> mSpans = new ArrayList<Span>();


    /**
     * Create a new empty SpannableBuilder.
     */
    public SpannableBuilder() {
        // Starts with one empty span so the builder always holds at least one entry.
        this.append("");
    }

    /**
     * Create a new SpannableBuilder, appending the initial span.
     *
     * @param string
     *         The initial string to append.
     *
     * @param spans
     *         The spans to apply to the string.
     */
    public SpannableBuilder(final CharSequence string, final Object... spans) {
        this.append(string, spans);
    }

    /**
     * Append the string to the builder with the given span(s).
     *
     * @param string
     *         The string to append.
     *
     * @param spans
     *         The spans to apply to the string.
     *
     * @return This builder,
     *         for chaining.
     */
    public SpannableBuilder append(final CharSequence string, final Object... spans) {
        // The span start is recorded before appending, so it equals the old length; appending "ab"
        // to "xyz" gives start 3, end 5.
        this.mSpans.add(new Span(this.mStringBuilder.length(), string, spans));
        this.mStringBuilder.append(string);
        return this;
    }

    /**
     * Create a spannable string based on the contents of this builder.
     *
     * @return A fully built spannable string.
     */
    public Spannable toSpannable() {
        final Spannable spannable = new SpannableString(this.toString());

        for (final Span span : this.mSpans) {
            for (final Object sp : span.getRules())
                spannable.setSpan(sp, span.getStart(), span.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Get the length of the current working string.
     *
     * @return Length of the string.
     *
     * @see String#length()
     */
    public int length() {
        return this.mStringBuilder.length();
    }

    /**
     * Get the current working string.
     */
    @Override
    public String toString() {
        return this.mStringBuilder.toString();
    }

    private final class Span {
        private final CharSequence mString;
        private final Object[] mRules;
        private final int mStart, mEnd;

        public Span(int start, final CharSequence string, final Object... rules) {
            this.mString = string;
            this.mRules = rules;
            this.mStart = start;
            // End is exclusive: start 3 with a two-character string gives end 5.
            this.mEnd = start + string.length();
        }

        public int getEnd() {
            return this.mEnd;
        }

        public int getStart() {
            return this.mStart;
        }

        public Object[] getRules() {
            return this.mRules;
        }

        @Override
        public String toString() {
            return this.mString.toString();
        }
    }
}
