/*
 * Stands in for the host framework's attributes of a card service.
 */
package jp.co.beltelio.xcp.smartcardservice;

public class CardServiceAttributes {
}
