/*
 * Parses a recognition response in JSON into a status, an amount, a message, up to five text
 * candidates and an optional semantic result, and copies them into a Bundle for callers. parse
 * adds to the list and Bundle that reset creates, so reset must run between parses of a reused
 * instance.
 */
package com.evrovan.speech.utils;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionResult {
	private ArrayList<String> contents;
	private int status;
	private int amount;
	private String message;
	private Bundle bundle;
	private JSONObject semanticResult;

	public RecognitionResult() {
		this.reset();
	}

	public void reset() {
		// This status is what getStatus returns before any parse.
		this.status = -65;
		this.amount = 0;
		this.contents = new ArrayList<String>();
		this.bundle = new Bundle();
	}

	public RecognitionResult parse(String result) throws JSONException {
		JSONObject root = new JSONObject(result);
		this.amount = root.optInt("amount");
		this.status = root.optInt("status");
		this.message = root.optString("message");
		// Candidates are read only when status is above 1 and amount is positive; otherwise the
		// Bundle holds just status, amount and message.
		if (this.status > 1 && this.amount > 0) {
			JSONArray content = root.optJSONArray("content");
			// The amount is capped, so a response with amount 8 yields 5 candidates and stores 5
			// as the amount.
			if (this.amount > 5) {
				this.amount = 5;
			}

			for (int i = 0; i < this.amount; ++i) {
				// optString returns an empty string for an index past the array's end, so a short
				// content array still adds amount entries.
				String text = content.optString(i);
				this.contents.add(text);
			}
			bundle.putStringArrayList("content", contents);
			// The semantic result is stored as JSON text and only when the field is present and
			// not JSON null.
			if (!root.isNull("semantic_result")) {
				semanticResult = root.optJSONObject("semantic_result");
				bundle.putString("semantic_result", semanticResult.toString());
			}
		}
		// Status, amount and message are always written, after any capping of amount.
		bundle.putInt("status", status);
		bundle.putInt("amount", amount);
		bundle.putString("message", message);
		return this;
	}

	public int getAmount() {
		return this.amount;
	}

	public int getStatus() {
		return this.status;
	}

	public Bundle getBundle() {
		return this.bundle;
	}
}
