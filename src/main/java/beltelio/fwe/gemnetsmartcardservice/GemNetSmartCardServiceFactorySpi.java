/*
 * Supplies the service framework with GemNetSmartCardService instances for one card, which arrives
 * as an untyped parameter, and disconnects that card on request.
 */
package beltelio.fwe.gemnetsmartcardservice;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi;

public class GemNetSmartCardServiceFactorySpi extends SmartCardServiceFactorySpi {
    private final Card card;
    
    public GemNetSmartCardServiceFactorySpi( Object param ) {
        // The parameter must be a Card; anything else fails here with ClassCastException.
        this.card = (Card)param;
    }
    
    public void disconnect(boolean reset) throws SmartCardException {
        try {
            card.disconnect( reset );
        }
        catch( CardException e ) {
            throw new SmartCardException( e );
        }
    }

    public SmartCardService[] getSmartCardServices() throws SmartCardException {
        // Each call builds a new service, and with it a new driver, over the card's basic channel.
        return new SmartCardService[]{ new GemNetSmartCardService( card.getBasicChannel()) };
    }
}
