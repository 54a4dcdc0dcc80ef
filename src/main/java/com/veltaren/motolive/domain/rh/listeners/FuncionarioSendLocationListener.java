/*
 * Receives the outcome of sendLocationToServer: a success flag plus the response text or error
 * message.
 */
package com.veltaren.motolive.domain.rh.listeners;

public interface FuncionarioSendLocationListener {
	void callbackUpdateLocation(boolean bSuccess, String msg);
}
