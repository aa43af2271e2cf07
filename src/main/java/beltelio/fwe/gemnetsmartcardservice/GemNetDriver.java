package beltelio.fwe.gemnetsmartcardservice;

import java.util.Arrays;
import java.util.logging.Logger;

import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

/**
 * Talks to a GemSafe .NET card through one CardChannel. Each command goes to the port cached for
 * its service, and these ports change whenever the channel does.
 */
public class GemNetDriver {

    /**
     * Logger shared with GemNetSmartCardService.
     */
    private static final Logger logger = Logger.getLogger(GemNetSmartCardService.class.getName());

    /**
     * Card ATRs for different supported smartcards. Presently this class supports
     * V1 and V2 Gemsafe cards.
     */
    public static final byte[] v1ATR = new byte[]  {0x3b, 0x16, (byte) 0x94, 0x41, 0x73, 0x74, 0x72, 0x69, 0x64};
    /**
     * The V1 and V2 ATRs differ only in the third byte. Both are matched with Arrays.equals, so an
     * ATR with any extra byte matches neither.
     */
    public static final byte[] v2ATR = new byte[]  {0x3b, 0x16, (byte) 0x96, 0x41, 0x73, 0x74, 0x72, 0x69, 0x64};
    private static final byte[] apduHeader = new byte[] {(byte) 0x80, (byte) 0xC2, 0x00, 0x00};
    /**
     * That is 250 bytes: a single APDU of at most 255 bytes keeps 4 for the header and 1 for the
     * length byte.
     */
    private static final int MAX_PAYLOAD = 255 - apduHeader.length - 1;
    /**
     * Split commands carry 244 data bytes plus 16 bytes of header, length and chunk fields. This
     * gives a 260-byte APDU whose length byte is 260 - 5 = 255, the most one byte holds.
     */
    private static final int MAX_SUBSECTION_PAYLOAD = 244;

    private CardChannel cc = null;

    /**
     * Create an instance of the card driver.
     */
    public GemNetDriver(CardChannel channelIn)
    {
        // Instance field initialisers run before this, so changeChannel starts from the default
        // ports.
        changeChannel(channelIn);
    }

    /**
     * Reset the channel, this is done to communicate via a different channel.
     * For V2 cards the service ports are looked up again.
     *
     * @param channelIn The new channel to operate on.
     */

    public void changeChannel(CardChannel channelIn)
    {
        this.cc = channelIn;
        // Both ports go back to the defaults; only V2 cards then get a port lookup.
        this.smartcardPort = SMARTCARDPORT_DEFAULT;
        this.mscmPort = MSCMPORT_DEFAULT;
        if(isV2Card(this.cc))
            checkPorts();
    }

    /**
     * This function attempts to verify the pin entered with the GemSafe DotNet
     * card
     *
     * @param pin The pin code to verify.
     * @return <code>true</code> if operation succeeded, <code>false</code> otherwise.
     *
     */

    public boolean verifyPin(String pin) throws SmartCardException {

        try {
            apduArgument[] a = new apduArgument[2];
            a[0] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE, "01");
            a[1] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE_ARRAY, pin);

            // Any failure, including a transmission error, is printed and reported as false, so a
            // rejected PIN and a failed transfer look alike.
            MSCMAnswer ans = callMSCMCommand(Hivecodes.Method.VERIFY_PIN, a);
            return ans.succeeded();
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Check whether the user is authenticated
     *
     * @return <code>true</code> if the user is authenticated, <code>false</code> otherwise.
     *
     */
    public boolean isUserAuthenticated() {

        try {
            apduArgument[] a = new apduArgument[1];
            a[0] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE, "01");

            MSCMAnswer ans = callMSCMCommand(Hivecodes.Method.IS_AUTHENTICATED, a);
            if(!ans.succeeded()) {
                return false;
            }
            // Authenticated only when the first returned byte is exactly 1. Empty data throws and
            // ends up as false below.
            if(ans.getData(Hivecodes.Type.SYSTEM_BOOLEAN)[0] == 1) {
                return true;
            }
            return false;
        } catch(Exception e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Get number of pin attempts remaining.
     * @throws SmartCardException An exception occurred when trying to retrieve this information.
     *
     * @return Returns number of pin tries remaining for smartcard.
     *
     */
    public int getTriesRemaining() throws SmartCardException {

        apduArgument[] a = new apduArgument[1];
        a[0] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE, "01");
        // Unlike verifyPin and logoutUser, a failure here throws instead of returning a default.
        MSCMAnswer ans = callMSCMCommand(Hivecodes.Method.GET_TRIES_REMAINING, a);
        if(!ans.succeeded())
        {
            throw new SmartCardException("Call to GetTriesRemaining() failed!");
        }
        return Hivecodes.fourBytesToInt(ans.getData(Hivecodes.Type.SYSTEM_INT32));
    }

    public boolean logoutUser()
    {
        try {
            apduArgument[] a = new apduArgument[1];
            a[0] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE, "01");
            MSCMAnswer ans = callMSCMCommand(Hivecodes.Method.LOG_OUT, a);
            return ans.succeeded();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Looks up the ports of the SmartCard and MSCM services on the card,
     * falling back to the default ports when a lookup fails.
     *
     * This is run when resetting the card channel.
     *
     */

    public void checkPorts()
    {
        try {
            // The SmartCard port must be looked up first. getPort sends through smartcardPort, so
            // the MSCM lookup below already uses the port found here. Each lookup falls back to
            // its own default independently.
            this.smartcardPort = getPort(Hivecodes.Namespace.SMARTCARD, Hivecodes.getInstance().getNamespaceServiceTypeHivecode(Hivecodes.Namespace.SMARTCARD));
        } catch(SmartCardException e) {
            System.out.println("Attempting to get smartcard port: " + e.getMessage());
            this.smartcardPort = SMARTCARDPORT_DEFAULT;
        }
        try {
            this.mscmPort = getPort(Hivecodes.Namespace.MSCM, Hivecodes.getInstance().getNamespaceServiceTypeHivecode(Hivecodes.Namespace.MSCM));
        } catch(SmartCardException e) {
            System.out.println("Attempting to get MSCM port: " + e.getMessage());
            this.mscmPort = MSCMPORT_DEFAULT;
        }
    }

    public byte[] getKeyExchangeCert(int containerindexValue) throws SmartCardException {
        byte[] ci = Hivecodes.intToTwoBytes(containerindexValue);
        // Each of the two bytes is written as signed decimal with no padding. Bytes 0 and 3 give
        // "kxc03", a byte of 10 gives "10", and a byte above 127 gives a negative number.
        String fileName = "mscp\\kxc" + Integer.toString(ci[0]) + Integer.toString(ci[1]);
        return Hivecodes.hexStringToByteArray(readFile(fileName));
    }

    public byte[] privateKeyDecrypt(byte containerIndex, byte[] encryptedBlock) throws SmartCardException {
        // Container index is actually a single byte
        String containerIndexString = Integer.toHexString(containerIndex);
        // Only indexes 0 to 127 give at most two digits. Integer.toHexString sign-extends a
        // negative byte to eight hex digits.
        if(containerIndexString.length() == 1) {
            containerIndexString = "0" + containerIndexString;
        }

        apduArgument[] a = new apduArgument[3];
        a[0] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE, containerIndexString);
        a[1] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE, "01");
        a[2] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE_ARRAY, Hivecodes.byteArrayToHexString(encryptedBlock));

        MSCMAnswer ans = callMSCMCommand(Hivecodes.Method.PRIVATE_KEY_DECRYPT, a);

        return ans.getData(Hivecodes.Type.SYSTEM_BYTE_ARRAY);
    }

    public int getDefaultContainerIndex() throws SmartCardException {

        ContainerMapRecord[] records = parseContainerMap();

        for (int i = 0; i < records.length; i++) {
            // The first record flagged as default wins.
            if(records[i].defaultContainer()) {
                return records[i].getIndex();
            }
        }
        throw new SmartCardException("No default container present!");
    }

    /**
     * Returns the key exchange key size of the given container.
     */
    
    public int getContainerKeyLength(int containerIndex) throws SmartCardException {

        ContainerMapRecord[] records = parseContainerMap();

        /**
         * Assumes that containerIndex (parameter passed to this method) is equal
         * to the record containers ordinal position in the records array.
         */

        return records[containerIndex].getKeyExchangeKeySize();
    }

    /**
     * Parses the container map file (MSCP\CMAPFILE) and returns a ContainerMapRecord[]. Each instance represents
     * a specific container and its information (if populated).
     * @return ContainerMap[] Array of the container map records.
     * @throws SmartCardException
     */
    public ContainerMapRecord[] parseContainerMap() throws SmartCardException{

        byte[] cMapFile = Hivecodes.hexStringToByteArray(readFile("mscp\\cmapfile"));
        // Trailing bytes short of a full 86-byte record are dropped, and an empty file gives an
        // empty array.
        ContainerMapRecord[] ret = new ContainerMapRecord[cMapFile.length / ContainerMapRecord.LENGTH]; // each record is fixed size

        // Parse into individual records
        int index = 0;
        for (int i=0; i < ret.length; i++) {
            byte[] record = new byte[ContainerMapRecord.LENGTH];
            System.arraycopy(cMapFile, index, record, 0, record.length);
            // The array position becomes the record's index, and getContainerKeyLength relies on
            // this.
            ret[i] = new ContainerMapRecord(i, record);
            index += record.length;
        }
        
        return ret;
    }

    public boolean createFile(String filename, minidriverACL acl, int filesize) throws SmartCardException {

        apduArgument[] a = new apduArgument[3];
        a[0] = new apduArgument(Hivecodes.Type.SYSTEM_STRING, filename);
        a[1] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE_ARRAY, Hivecodes.byteArrayToHexString(acl.getACLs()));
        a[2] = new apduArgument(Hivecodes.Type.SYSTEM_INT32, Hivecodes.byteArrayToHexString(Hivecodes.intToFourBytes(filesize)));

        MSCMAnswer ans = callMSCMCommand(Hivecodes.Method.CREATE_FILE, a);
        return ans.succeeded();
    }

    public boolean writeFile(String filename, String data) throws SmartCardException {

        apduArgument[] a = new apduArgument[2];
        a[0] = new apduArgument(Hivecodes.Type.SYSTEM_STRING, filename);
        a[1] = new apduArgument(Hivecodes.Type.SYSTEM_BYTE_ARRAY, Hivecodes.byteArrayToHexString(Hivecodes.charStringToByteArray(data)));

        MSCMAnswer ans = callMSCMCommand(Hivecodes.Method.WRITE_FILE, a);
        return ans.succeeded();
    }

    public String readFile(String filename) throws SmartCardException {

        apduArgument[] a = new apduArgument[2];

        a[0] = new apduArgument(Hivecodes.Type.SYSTEM_STRING, filename);
        a[1] = new apduArgument(Hivecodes.Type.SYSTEM_INT32, "00000000");

        MSCMAnswer ans = callMSCMCommand(Hivecodes.Method.READ_FILE, a);
        return Hivecodes.byteArrayToHexString(ans.getData(Hivecodes.Type.SYSTEM_BYTE_ARRAY));
    }

    /**
     * Asks the SmartCard service for the port of the given namespace's service.
     *
     * @param namespaceIndex Namespace index
     * @param serviceTypeHiveCode Service type hivecode of the namespace
     * @return The port of the service.
     * @throws SmartCardException
     */

    public int getPort(int namespaceIndex, byte[] serviceTypeHiveCode) throws SmartCardException {
        
        Hivecodes hc = Hivecodes.getInstance();

        String p1 = Hivecodes.byteArrayToHexString(hc.getNamespaceHivecode(namespaceIndex));
        String p2 = Hivecodes.byteArrayToHexString(serviceTypeHiveCode);
        // The namespace and service type hivecodes travel as one concatenated hex string in a
        // single argument.
        String getPortArg = p1 + p2;

        // The request goes to the SmartCard service on the port cached so far, and it must fit in
        // one APDU.
        CommandAPDU[] commands = buildApduCommands(this.smartcardPort, hc.getNamespaceHivecode(Hivecodes.Namespace.SMARTCARD),
                hc.getNamespaceServiceTypeHivecode(Hivecodes.Namespace.SMARTCARD), Hivecodes.Method.GET_PORT,
                hc.getNamespaceEncodedServiceName(Hivecodes.Namespace.SMARTCARD), new apduArgument[]
        {new apduArgument(Hivecodes.Type.SYSTEM_BYTE, getPortArg), new apduArgument(Hivecodes.Type.SYSTEM_STRING, hc.getNamespaceEncodedServiceName(namespaceIndex))});

        if(commands.length != 1)
            throw new SmartCardException("getPort(): Error building APDU commands.");

        ResponseAPDU response = null;

        try {
            response = cc.transmit(commands[0]);
        } catch (CardException e) {
            e.printStackTrace();
            throw new SmartCardException("getPort(): Transmission failed: " + e.getMessage());
        }
        // Status 0x9000 only means the APDU was accepted. The answer is then checked separately
        // for an exception raised on the card.
        if(response.getSW() != Hivecodes.SW_SUCCESS)
            throw new SmartCardException("getPort(): Unexpected APDU return value");

        GenericAnswer ans = new GenericAnswer(response.getData(), response.getSW());
        if(!ans.succeeded())
            throw new SmartCardException("getPort(): Card exception occurred: " + ans.getExceptionMessage());

        return Hivecodes.fourBytesToInt(ans.getData());

    }

    /**
     * @param cc
     * @return boolean Determines whether this card is a recognized minidriver card.
     */
    public static boolean isGemDotNetCard(CardChannel cc) {

        // Check for V1 or V2 ATR
        if(isV1Card(cc) || isV2Card(cc))
            return true;
        return false;
    }

    /**
     * @param cc
     * @return boolean Determines whether inserted card is a V1 card.
     */
    public static boolean isV1Card(CardChannel cc) {
        return Arrays.equals(v1ATR, cc.getCard().getATR().getBytes());
    }

    /**
     * @param cc
     * @return boolean Determines whether inserted card is V2 card.
     */
    public static boolean isV2Card(CardChannel cc) {
        if(Arrays.equals(v2ATR, cc.getCard().getATR().getBytes())) {
            try {
                // An ATR match alone is not enough. An exception from the query is printed and
                // counts as not V2.
                return isDotNetV2SecondaryQuery(cc);
            } catch(SmartCardException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Secondary check that the card is a V2 card, made by calling the
     * ContentManager service and checking the response.
     *
     * @param cc The channel to the card.
     * @return true/false
     * @throws SmartCardException An exception occurred during the process of determining whether it is a v2 card.
     */

    public static boolean isDotNetV2SecondaryQuery(CardChannel cc) throws SmartCardException {

        Hivecodes hc = Hivecodes.getInstance();
        // Being static, this cannot use looked-up ports, so it always asks on the default
        // SmartCard port.
        CommandAPDU[] commands = buildApduCommands(SMARTCARDPORT_DEFAULT, hc.getNamespaceHivecode(Hivecodes.Namespace.SMARTCARD),
                    hc.getNamespaceServiceTypeHivecode(Hivecodes.Namespace.SMARTCARD), Hivecodes.Method.IS_DOTNET_CARD,
                    hc.getNamespaceEncodedServiceName(Hivecodes.Namespace.SMARTCARD), new apduArgument[] {});

        if(commands.length != 1)
            throw new SmartCardException("isGemDotNetCard(): Error building APDU commands.");

        ResponseAPDU response = null;

        try {
            response = cc.transmit(commands[0]);
        } catch (CardException e) {
            e.printStackTrace();
            throw new SmartCardException("isGemDotNetCard(): Transmission failed: " + e.getMessage());
        }
        // A V2 card must both accept the call and return more than 10 data bytes.
        return response.getSW() == Hivecodes.SW_SUCCESS && response.getData().length > 10;
    }

    /**
     * @return unique ID of card
     * @throws SmartCardException An exception occurred when trying to retrieve the ID of the card.
     */
    public String getUniqueId() throws SmartCardException {
        	
	apduArgument[] a = new apduArgument[2];
	a[0] = new apduArgument(Hivecodes.Type.SYSTEM_STRING, "cardid");
	a[1] = new apduArgument(Hivecodes.Type.SYSTEM_INT32, "00000000");

	MSCMAnswer ans = callMSCMCommand(Hivecodes.Method.READ_FILE, a);
        return Hivecodes.byteArrayToHexString(ans.getData(Hivecodes.Type.SYSTEM_BYTE_ARRAY));
    }

    /**
     * Method CallMSCMCommand builds the command to send in APDUs and sends it. Response is then decoded
     * and returned in object 'MSCMAnswer'.
     *
     * @param methodCode Essentially the method call
     * @param arguments Arguments required by the command
     * @return An object representation of the response.
     * @throws SmartCardException If an exception occurred during command execution.
     */

    public MSCMAnswer callMSCMCommand(int methodCode, apduArgument[] arguments) throws SmartCardException {

	Hivecodes hc = Hivecodes.getInstance();
        String commandName = hc.getMethodName(methodCode);
	ResponseAPDU response = null;
	CommandAPDU[] commands = buildApduCommands(this.mscmPort, hc.getNamespaceHivecode(Hivecodes.Namespace.MSCM),
            hc.getNamespaceServiceTypeHivecode(Hivecodes.Namespace.MSCM), methodCode,
            hc.getNamespaceEncodedServiceName(Hivecodes.Namespace.MSCM), arguments);
	
	// Every chunk must be accepted with 0x9000, and only the last response carries the answer.
	for(int i = 0; i < commands.length; i++)
	{
	try
	{
            response = cc.transmit(commands[i]);
	} catch (CardException e) {
            e.printStackTrace();
            throw new SmartCardException("GemNetDriver(" + commandName + "): Transmission failed: " + e.getMessage());
	}
	if(response.getSW() != Hivecodes.SW_SUCCESS)
            throw new SmartCardException("GemNetDriver(" + commandName + "): " + "Unexpected APDU return value");
	}
	
	// buildApduCommands always returns at least one command, so response is set here.
	MSCMAnswer ans = new MSCMAnswer(response.getData(), response.getSW());

	if(!ans.succeeded()) {
            throw new SmartCardException("GemNetDriver(" + commandName + "): Card exception occurred: " + ans.getExceptionMessage());
	} else {
            // The first return value must have the type listed for this method code.
            if(!ans.verifyReturnType(Hivecodes.Namespace.SYSTEM, hc.getMethodReturnType(methodCode)))
                throw new SmartCardException("GemNetDriver(" + commandName + "): Incorrect return types");
            return ans;
	}
    }
    

    /**
     * Purpose of this method is build the byte stream of the apdu commands
     * @param port
     * @param hcNamespace
     * @param hcServiceType
     * @param methodCode
     * @param namespaceRecord
     * @param arguments
     * @return the data stream containing the apdu command to send to the card.
     * @throws SmartCardException
     */

    public static CommandAPDU[] buildApduCommands(int port, byte[] hcNamespace, byte[] hcServiceType, int methodCode, String namespaceRecord, apduArgument[] arguments) throws SmartCardException {
        Hivecodes hc = Hivecodes.getInstance();

        if(hcNamespace.length != 4)
            throw new SmartCardException("Namespace Hivecode must have a length of 4!");
        if(hcServiceType.length != 2)
            throw new SmartCardException("Service Type Hivecode must have a length of 2!");

        // Prologue: D8 | port (2) | 6F | namespace hivecode (4) | service type hivecode (2) |
        //           method hivecode | service name length (2) | service name
        byte[] payloadPrologue = new byte[6 + 2 + 2 + 4 + namespaceRecord.length()];
        // insertWholeArrayAt returns the copied length, not the new position, so the first call
        // assigns and the rest add.
        int curr = insertWholeArrayAt(new byte[] {(byte) 0xD8}, payloadPrologue, 0);
        curr += insertWholeArrayAt(Hivecodes.intToTwoBytes(port), payloadPrologue, curr);
        curr += insertWholeArrayAt(new byte[] {(byte) 0x6F}, payloadPrologue, curr);
        curr += insertWholeArrayAt(hcNamespace, payloadPrologue, curr);
        curr += insertWholeArrayAt(hcServiceType, payloadPrologue, curr);
        curr += insertWholeArrayAt(hc.getMethodHivecode(methodCode), payloadPrologue, curr);
        curr += insertWholeArrayAt(Hivecodes.intToTwoBytes(namespaceRecord.length()), payloadPrologue, curr);
        curr += insertWholeArrayAt(Hivecodes.charStringToByteArray(namespaceRecord), payloadPrologue, curr);

        int totalLengthOfArguments = 0;

        int expectedArgumentTypes[] = hc.getMethodArgumentsInOrder(methodCode);
        // The argument count and each argument's type must match the method's expected types, in
        // order.
        if(expectedArgumentTypes.length != arguments.length)
        {
            throw new SmartCardException("Attempt to call \"" + hc.getMethodName(methodCode) + "\" with the incorrect number of arguments: " + arguments.length + ", should be " + expectedArgumentTypes.length);
        }
        byte[][] data = new byte[arguments.length][];
        for(int i = 0; i < arguments.length; i++)
        {
            if(expectedArgumentTypes[i] != arguments[i].getType()) {
                throw new SmartCardException("Attempt to call \"" + hc.getMethodName(methodCode) + "\" with incorrect an argument type");
            }
            data[i] = arguments[i].apduEncoded();
            totalLengthOfArguments += data[i].length;
  	}

        byte[] rawCommand = new byte[payloadPrologue.length + totalLengthOfArguments];
	curr = insertWholeArrayAt(payloadPrologue, rawCommand, 0);

        // Command data
        for(int i = 0; i < data.length; i++)
        {
            curr += insertWholeArrayAt(data[i], rawCommand, curr);
        }
        int numOfCommands;
        // Up to 250 bytes go as one APDU, and longer commands are split into chunks of 244.
        if(rawCommand.length <= MAX_PAYLOAD)
        {
            numOfCommands = 1;
        } else {
            // For example, a 300-byte command gives (300 + 243) / 244 = 2 chunks, carrying 244 and
            // 56 bytes.
            numOfCommands = (rawCommand.length + MAX_SUBSECTION_PAYLOAD - 1) / MAX_SUBSECTION_PAYLOAD;
        }
        CommandAPDU[] commands = new CommandAPDU[numOfCommands];
        if(numOfCommands != 1)
        {
            int offset = 0;
            int payloadSent = 0;
            for(int i = 0; i < numOfCommands; i++)
            {
                int subSectionLength = rawCommand.length - payloadSent > MAX_SUBSECTION_PAYLOAD ? MAX_SUBSECTION_PAYLOAD : rawCommand.length - payloadSent;
                byte apduData[] = new byte[16 + subSectionLength];
                curr = insertWholeArrayAt(apduHeader, apduData, 0); // Header is 4 bytes

                // Length of the command data
                apduData[curr] = (byte) (apduData.length - 5);
                curr++;
                curr += insertWholeArrayAt(new byte[] {(byte) 0xD8, (byte) 0xFF, (byte) 0xFF}, apduData, curr);
                
                // The first block carries the total argument length, later blocks their offset into the arguments
                curr += insertWholeArrayAt(Hivecodes.intToFourBytes(payloadSent == 0 ? (rawCommand.length - payloadPrologue.length) : offset), apduData, curr);
                // In the first chunk the count excludes the prologue. With a 30-byte prologue and
                // 270 argument bytes, chunk 1 sends 270 and 214, and chunk 2 sends 214 and 56. The
                // prologue must fit in the first chunk.
                curr += insertWholeArrayAt(Hivecodes.intToFourBytes(payloadSent == 0 ? (subSectionLength - payloadPrologue.length) : subSectionLength), apduData, curr);

                System.arraycopy(rawCommand, payloadSent, apduData, curr, subSectionLength);
                // offset counts argument bytes only, so it never includes the prologue.
                offset += (payloadSent == 0 ? (subSectionLength - payloadPrologue.length) : subSectionLength);
                payloadSent += subSectionLength;
                commands[i] = new CommandAPDU(apduData);
                
            }
        } else {
            byte apduData[] = new byte[5+rawCommand.length];
            // Header data
            curr = insertWholeArrayAt(apduHeader, apduData, 0); // Header is 4 bytes
            // At most 250, so the length fits in one byte.
            apduData[curr] = (byte) rawCommand.length;
            curr++;
            curr += insertWholeArrayAt(rawCommand, apduData, curr);
            commands[0] = new CommandAPDU(apduData);
        }
        return commands;
    }
    
    // Takes the source array and inserts it into dest at the given position
    public static int insertWholeArrayAt(byte src[], byte dest[], int at) {
        // Throws IndexOutOfBoundsException if src does not fit in dest at that position.
        System.arraycopy(src, 0, dest, at, src.length);
        return src.length;
    }

    public String toString() {
        return "GemNetDriver";
    }
    /**
     * These are used until checkPorts replaces them. On V1 cards every MSCM command uses the
     * default port.
     */
    private int smartcardPort = SMARTCARDPORT_DEFAULT;
    private int mscmPort = MSCMPORT_DEFAULT;

    public static final int SMARTCARDPORT_DEFAULT = 1;
    public static final int MSCMPORT_DEFAULT = 5;

}
