/*
 * Stands in for the host framework's factory of the card services for one card.
 */
package jp.co.beltelio.xcp.smartcardservice;

public abstract class SmartCardServiceFactorySpi {

    public abstract void disconnect(boolean reset) throws SmartCardException;

    public abstract SmartCardService[] getSmartCardServices() throws SmartCardException;
}
