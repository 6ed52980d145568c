/*
 * Pretty-prints a JSON string in one character scan: a newline follows each opening bracket and
 * comma, each closing bracket starts a new line one level out, and lines are indented with one tab
 * per level.
 */
package com.evrovan.speech.utils;

public class FormatJSONStr {

	public static String format(String json) {
		StringBuffer result_ = new StringBuffer();

		int level = 0;
		for (int index = 0; index < json.length(); index++)
		{
			char c = json.charAt(index);

			// Indentation goes in lazily, before the first character after a newline; the level >
			// 0 test also keeps charAt from reading an empty buffer at index -1.
			if (level > 0
					&& '\n' == result_.charAt(result_.length() - 1)) {
				result_.append(buildIndent(level));
			}

			switch (c) {
			case '{':
			case '[':
				result_.append(c + "\n");
				level++;
				break;
			case ',':
				result_.append(c + "\n");
				break;
			case '}':
			case ']':
				result_.append("\n");
				level--;

				result_.append(buildIndent(level));
				result_.append(c);
				break;
			default:
				result_.append(c);
				break;
			}
		}

		return result_.toString();
	}
	private static String buildIndent(int level) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < level; ++i) {
			result.append("\t");
		}
		return result.toString();
	}

}
