/*
 * Callback that the selection overlay uses to report confirm, cancel and select-all.
 */
package com.GarviVex.FastestSms;

public interface SelectionOverlayCallbackInterface {
	public void affirmativeSelectionResult();
	public void cancelSelectionResult();
	public void selectAll(boolean value);
}
