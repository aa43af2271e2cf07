package beltelio.fwe.gemnetsmartcardservice;

public class apduArgument {
	private int type;//hivecode type
	private String argument;//hex string, not in 1 => FF format

	public apduArgument(int type, String argument) {
		this.type = type;
		this.argument = argument;
	}
	public int getType() {
		return type;
	}
	/** This method is used to format an argument hexstring in 1 => FF format into the format employed by the
	 * GemNet API
	 * @return Argument data in a byte array, ready to put into the command data array
	 */
	public byte[] apduEncoded() {
		byte[] ret = null;
		Hivecodes hc = Hivecodes.getInstance();
		if (hc.isTypeArray(type)) {
			/*
    	    Array types get a 4 byte header indicating the length of the array that follows.
			 */
			
			//get the byte size of the array elements
			int elementByteSize = hc.getTypeNumOfBytes(type);
			
			//calculate the number of elements in the array
			int numOfElements = argument.length() / (elementByteSize * 2); //multiply numOfBytes by two to take into account that two hex characters make up 1 byte
			// Example: an element size of 2 and argument "00010002" give 2 elements, arrayLength
			// 4, and an 8-byte result made of the 4-byte length and then the elements. Integer
			// division drops trailing hex characters that do not form a whole element.
			int arrayLength = 0;
			byte[][] elements = new byte[numOfElements][];
		    for (int i = 0; i < numOfElements; i++) {
		    	//convert the element to a byte array
		        elements[i] = hc.getTypeEncoder(type).encode(
		        		//get the next element value
		        		argument.substring(
		        				i * (2 * elementByteSize),  //multiply by 2 * elementByteSize to account for 2 chars in each byte
		        				((i * (2 * elementByteSize)) + (elementByteSize * 2)))); //multiply by 2 * elementByteSize to account for 2 chars in each byte
		        // arrayLength counts bytes, not elements. It assumes each encoded element is
		        // exactly elementByteSize bytes, while the copy loop below uses the actual encoded
		        // lengths.
		        arrayLength = arrayLength + elementByteSize;
		    }
		    //put the 4-byte length, as well as the array, into the ret array
		    ret = new byte[4 + arrayLength];
		    System.arraycopy(Hivecodes.intToFourBytes(arrayLength), 0, ret, 0, 4);//copy the length field into ret
		    int elementIndex = 4;//to account for length field
		    for (int elementNumber = 0; elementNumber < elements.length; elementNumber++) {//for each element in elements[][]
		    	System.arraycopy(elements[elementNumber], 0, ret, elementIndex, elements[elementNumber].length);//copy the element
		    	elementIndex = elementIndex + elements[elementNumber].length;
		    }
		    return ret;
		} else { //non-array parameters have no length field
			// Non-array values go out exactly as the type's encoder produces them, with no prefix.
			ret = hc.getTypeEncoder(type).encode(argument);
		}
		return ret;
	}
}
