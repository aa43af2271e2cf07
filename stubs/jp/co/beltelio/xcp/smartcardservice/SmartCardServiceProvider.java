/*
 * Stands in for the host framework's card service provider: it accepts a card and hands on the service that makes its factory.
 */
package jp.co.beltelio.xcp.smartcardservice;

import jp.co.beltelio.xcp.java.security.Provider;
import jp.co.beltelio.xcp.smartcardio.Card;

public abstract class SmartCardServiceProvider extends Provider {

    private static final long serialVersionUID = 1L;

    protected SmartCardServiceProvider(String name, double version, String info) {
        super(name, version, info);
    }

    public abstract boolean isAccept(Card card);

    public abstract Provider.Service getService(Card card);
}
