/*
 * Stands in for the host framework's card service that logs in with a PIN.
 */
package jp.co.beltelio.xcp.smartcardservice;

public interface SecureCardService {

    boolean setActivatePin(Pin pin) throws SmartCardException;
}
