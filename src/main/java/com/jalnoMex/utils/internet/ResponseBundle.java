/*
 * Wraps an Android Bundle as a string-keyed response record holding a result, an error code and
 * text, a message and free-form named content. Readers fall back when keys are absent: the result
 * becomes "Error" and the message becomes the error text. toBundle returns the wrapped Bundle
 * itself, so changes made through it show here.
 */
package com.jalnoMex.utils.internet;

import android.os.Bundle;

public class ResponseBundle {
	Bundle responseBundle;
	
	public ResponseBundle() {
		responseBundle = new Bundle();
	}
	public ResponseBundle(Bundle response) {
		// The Bundle copy constructor copies the mappings, so later puts here leave the caller's
		// bundle unchanged.
		responseBundle = new Bundle(response);
	}
	
	public void putErrorCode(String errCode) {
		responseBundle.putString("error_code", errCode);
	}
	public void putErrorText(String errStr) {
		responseBundle.putString("error_text", errStr);
	}
	public void setError(String result, String errCode, String errStr) {
		responseBundle.putString("result", result);
		responseBundle.putString("error_code", errCode);
		responseBundle.putString("error_text", errStr);
	}
	public void putResult(String result) {
		responseBundle.putString("result", result);
	}
	public void setSuccessResult() {
		responseBundle.putString("result", "success");
	}

	public void putMessage(String message) {
		responseBundle.putString("message", message);
	}
	public void putContent(String name, String value) {
		// Shares the key space with the fixed fields, so the name "result" or "message" overwrites
		// them.
		responseBundle.putString(name, value);
	}

	public String getErrorCode() {
		return responseBundle.getString("error_code");
	}
	public String getErrorText() {
		return responseBundle.getString("error_text");
	}
	public String getResult() {
		return responseBundle.containsKey("result") ? responseBundle
				.getString("result") : "Error";
	}
	public String getMessage() {
		return responseBundle.containsKey("message") ? responseBundle
				.getString("message") : getErrorText();
	}
	public String getContent(String name) { return responseBundle.getString(name); }
	
	public Bundle toBundle() {
		return responseBundle;
	}

}
