package com.rallavan.androidtiendaalemana.provider.xmladapter.transformation;

import android.content.Context;
import android.database.Cursor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the text from an expression in which each {column} is replaced by that column's value in
 * the current row, e.g. "{/name} {/surname}". The named columns must be selected or bound.
 */
public class ExpressionTransformation extends CursorTransformation {

	private static final Pattern COLUMN = Pattern.compile("\\{([^}]+)\\}");

	private final String mExpression;

	public ExpressionTransformation(Context context, String expression) {
		super(context);
		mExpression = expression;
	}

	@Override
	public String transform(Cursor cursor, int columnIndex) {
		final Matcher m = COLUMN.matcher(mExpression);
		final StringBuffer text = new StringBuffer();
		while (m.find()) {
			final String value = cursor.getString(cursor.getColumnIndexOrThrow(m.group(1)));
			m.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(text);
		return text.toString();
	}

	@Override
	public int transformToResource(Cursor cursor, int columnIndex) {
		return Integer.parseInt(transform(cursor, columnIndex).trim());
	}
}
