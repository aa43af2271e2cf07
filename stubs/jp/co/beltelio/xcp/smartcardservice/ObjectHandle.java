/*
 * Stands in for the host framework's handle to an object on a card.
 */
package jp.co.beltelio.xcp.smartcardservice;

public interface ObjectHandle {

    byte[] getBytes() throws SmartCardException;

    String getName() throws SmartCardException;

    String getObjectId() throws SmartCardException;

    int getType() throws SmartCardException;
}
