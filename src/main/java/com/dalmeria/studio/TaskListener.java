/*
 * Callback for a load, with one method for the result and one for an int error code.
 */
package com.dalmeria.studio;

/**
 * Receives the outcome of a background load: the result, or an error code.
 */
public interface TaskListener<T> {

	void onSuccess(T result);

	void onError(int code);
}
