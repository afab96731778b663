/*
 * Receives a call each time the soft keyboard shows and each time it hides.
 */
package com.dalmeria.studio;

/**
 * Told when the soft keyboard appears or goes (DalmeriaActivity.setSoftKeyboardStateListener).
 */
public interface SoftKeyboardStateListener {

	void onShow();

	void onHide();
}
