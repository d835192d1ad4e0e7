/*
 * Ordered pairs of an original text and the text spoken in its place. Pairs stay in the order they
 * were added. getReplaceStrings returns the list itself, so callers that change it change this
 * object, and hasReplacements lets callers skip work when no pair exists.
 */
package com.ixrino.email.reader.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Ordered couples of an original text and the text spoken in its place.
 */
public class ReplaceStrings implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<StringCouple> replaceStrings = new ArrayList<StringCouple>();

	public void addCouple(String original, String replacement) {
		// Duplicate or empty originals are not rejected here; each call appends one more pair.
		replaceStrings.add(new StringCouple(original, replacement));
	}

	public ArrayList<StringCouple> getReplaceStrings() {
		return replaceStrings;
	}

	public boolean hasReplacements() {
		return !replaceStrings.isEmpty();
	}

	public static class StringCouple implements Serializable {

		private static final long serialVersionUID = 1L;

		private String original;
		private String replacement;

		public StringCouple(String original, String replacement) {
			this.original = original;
			this.replacement = replacement;
		}

		public String getOriginal() {
			return original;
		}

		public String getReplacement() {
			return replacement;
		}
	}
}
