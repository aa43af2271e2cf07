/*
 * Stands in for the host framework's handle to a key on a card.
 */
package jp.co.beltelio.xcp.smartcardservice;

import java.security.Key;

public interface KeyHandle extends ObjectHandle {

    Key getKey() throws SmartCardException;
}
