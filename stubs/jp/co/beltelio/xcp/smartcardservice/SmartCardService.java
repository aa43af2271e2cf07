/*
 * Stands in for the host framework's base card service: what every card service offers.
 */
package jp.co.beltelio.xcp.smartcardservice;

public interface SmartCardService {

    CardServiceAttributes getAttributes() throws SmartCardException;

    String getName();

    String getUniqueId() throws SmartCardException;
}
