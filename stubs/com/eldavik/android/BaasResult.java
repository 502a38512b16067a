// Stand-in for the backend SDK's request result (com.eldavik.android, served by no registry):
// either a value or the reason the request failed.
package com.eldavik.android;

public class BaasResult<T> {
	private final T value;
	private final String error;

	private BaasResult(T value, String error) {
		this.value = value;
		this.error = error;
	}

	static <T> BaasResult<T> success(T value) {
		return new BaasResult<T>(value, null);
	}

	static <T> BaasResult<T> failure(String error) {
		return new BaasResult<T>(null, error);
	}

	public boolean isSuccess() {
		return error == null;
	}

	public T value() {
		return value;
	}

	@Override
	public String toString() {
		return isSuccess() ? "success: " + value : "failure: " + error;
	}
}
