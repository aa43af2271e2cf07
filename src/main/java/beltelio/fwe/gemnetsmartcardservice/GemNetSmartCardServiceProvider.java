/*
 * Registers the GemNet factory class under the SmartCardServiceFactory.SDK key and offers a
 * matching service only for cards that the driver recognizes as Gemalto .NET cards.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.util.logging.Logger;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceProvider;

public class GemNetSmartCardServiceProvider extends SmartCardServiceProvider {
	   private static final Logger logger;
	    private static final long serialVersionUID = -2760950423066494338L;

	    public static final String TYPE = "SDK";
	    /**
	     * KEY and the service type requested in getService are both built from TYPE, so the
	     * registered entry and the requested type always agree.
	     */
	    public static final String KEY = "SmartCardServiceFactory." + TYPE;
	    public static final String NAME = "SdkSmartCardService";
	    public static final double VERSION = 1.0;
	    public static final String INFO = "Sdk provider for smartcardservice";

	    public GemNetSmartCardServiceProvider() {
	        super( NAME, VERSION, INFO );
	        put( KEY, GemNetSmartCardServiceFactorySpi.class.getName() );
	    }

	    public boolean isAccept( Card card ) {
	        // The card is probed through GemNetDriver over its basic channel.
	        return GemNetDriver.isGemDotNetCard(card.getBasicChannel());
	    }

	    public jp.co.beltelio.xcp.java.security.Provider.Service getService( Card card ) {
	        if( isAccept( card ) ) {
	            return jp.co.beltelio.xcp.java.security.Provider.Service.newInstance( this, "SmartCardServiceFactory", TYPE );
	        }
	        else {
	            // A null result tells the caller that this provider does not handle the card.
	            return null;
	        }
	    }
	    
	    // Set up logging
	    static { logger = Logger.getLogger(GemNetSmartCardServiceProvider.class.getName()); }	   
}
