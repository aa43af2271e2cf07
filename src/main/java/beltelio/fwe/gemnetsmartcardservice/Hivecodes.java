/*
 * Holds fixed lookup tables for namespaces, argument types, methods and exception codes, together
 * with static helpers that convert between byte arrays, hex strings, character strings and
 * big-endian ints. Callers get the one shared instance from getInstance, whose first call runs the
 * constructor that fills every table. The namespace, type and method tables are arrays indexed by
 * the int constants in the nested Namespace, Type and Method classes; exceptions sit in a map
 * keyed by an integer code. Method entries name their return and argument types by Type index
 * rather than by reference, so the Type constants are what tie the method table to the type table.
 * The static helpers need no instance and share no state.
 */
package beltelio.fwe.gemnetsmartcardservice;

import java.util.HashMap;

/*
 * A central repository for static data, held in a single shared instance.
 */
public class Hivecodes {


	// The namespace data
	public class Namespace {
		/**
		 * Each constant is an array index into namespaces, so it must be unique and lie between 0
		 * and maxNamespaces - 1. These are compile-time constants, so callers read them as
		 * Hivecodes.Namespace.SYSTEM without creating any Namespace object.
		 */
		public static final int SYSTEM = 0; public static final int SYSTEM_IO = 1;
		public static final int SYSTEM_RUNTIME_REMOTING_CHANNELS = 2;
		public static final int SYSTEM_RUNTIME_REMOTING = 3;
		public static final int SYSTEM_SECURITY_CRYPTOGRAPHY = 4;
		public static final int SYSTEM_COLLECTIONS = 5;
		public static final int SYSTEM_RUNTIME_REMOTING_CONTEXTS = 6;
		public static final int SYSTEM_SECURITY = 7;
		public static final int SYSTEM_REFLECTION = 8;
		public static final int SYSTEM_RUNTIME_SERIALIZATION = 9;
		public static final int SYSTEM_RUNTIME_REMOTING_MESSAGING = 10;
		public static final int SYSTEM_DIAGNOSTICS = 11;
		public static final int SYSTEM_RUNTIME_COMPILERSERVICES = 12;
		public static final int SYSTEM_TEXT = 13;
		
		public static final int SMARTCARD = 14;
		public static final int MSCM = 15;
		
		/**
		 * Sizes the namespaces array. Adding a namespace needs a new index above and a larger
		 * count here; otherwise the constructor's store for that index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static final int maxNamespaces = 16;
	}
	/**
	 * Allocated during field initialization, before the constructor body runs, unlike types and
	 * methods, which the constructor allocates itself.
	 */
	private namespaceData[] namespaces = new namespaceData[Namespace.maxNamespaces];
	/**
	 * Record of one namespace; its fields are set once by its constructor and only read through
	 * the getters below.
	 */
	private class namespaceData {
		private String name;
		/**
		 * The constructor sets this to an empty string for every System namespace and to a
		 * non-empty name only for SMARTCARD and MSCM; serviceTypeHivecode follows the same split,
		 * with an empty array for the System entries.
		 */
		private String encodedServiceName;
		private byte[] hivecode;
		private byte[] serviceTypeHivecode;
		
		public namespaceData (String name, String encodedServiceName, byte[] hivecode, byte[] serviceTypeHivecode) {
			this.name = name;
			this.encodedServiceName = encodedServiceName;
			this.hivecode = hivecode;
			this.serviceTypeHivecode = serviceTypeHivecode;
		}
		
		public String getName() { return name; }
		public String getEncodedServiceName() { return encodedServiceName; }
		public byte[] getHivecode() { return hivecode; }
		public byte[] getServiceTypeHivecode() { return serviceTypeHivecode; }
	}
	

	// The type data
	public class Type {
		/**
		 * These are indices into types, and they are also the values stored in a methodData's
		 * return and argument lists. Each array type directly follows its element type; for
		 * example, SYSTEM_INT32 is 1 and SYSTEM_INT32_ARRAY is 2.
		 */
		public static final int SYSTEM_VOID = 0; public static final int SYSTEM_INT32 = 1;
		public static final int SYSTEM_INT32_ARRAY = 2; public static final int SYSTEM_BOOLEAN = 3;
		public static final int SYSTEM_BOOLEAN_ARRAY = 4;
		public static final int SYSTEM_SBYTE = 5; public static final int SYSTEM_SBYTE_ARRAY = 6;
		public static final int SYSTEM_UINT16 = 7; public static final int SYSTEM_UINT16_ARRAY = 8;
		public static final int SYSTEM_UINT32 = 9; public static final int SYSTEM_UINT32_ARRAY = 10;
		public static final int SYSTEM_BYTE = 11; public static final int SYSTEM_BYTE_ARRAY = 12;
		public static final int SYSTEM_CHAR = 13; public static final int SYSTEM_CHAR_ARRAY = 14;
		public static final int SYSTEM_INT16 = 15; public static final int SYSTEM_INT16_ARRAY = 16;
		public static final int SYSTEM_STRING = 17; public static final int SYSTEM_STRING_ARRAY = 18;
		public static final int SYSTEM_INT64 = 19; public static final int SYSTEM_INT64_ARRAY = 20;
		public static final int SYSTEM_UINT64 = 21; public static final int SYSTEM_UINT64_ARRAY = 22;
		public static final int SYSTEM_IO_MEMORYSTREAM = 23;
		
		/**
		 * Sizes the types array; the last index, SYSTEM_IO_MEMORYSTREAM, is 23, one below this
		 * count.
		 */
		public static final int maxTypes = 24;
	}
	/**
	 * Allocated and filled in the constructor, indexed by the Type constants.
	 */
	private typeData[] types;
	/**
	 * One type entry: a display name, a two-byte hivecode, a per-element byte size, an array flag,
	 * and the encoder object that getTypeEncoder hands out.
	 */
	private class typeData {
		private String name;
		private byte[] hivecode;
		/**
		 * Holds the size of one element, so an array type stores the same value as its element
		 * type: 4 for both Int32 and Int32[]. System.Void holds 0.
		 */
		private int numOfBytes;
		private boolean array;
		private argEncoders.encoder encoder;
		
		// An 'array' type is an array of any of the 'non-array' types. 
		public typeData (String name, byte[] hivecode, int numOfBytes, boolean array, argEncoders.encoder encoder) {
			this.name = name;
			this.hivecode = hivecode;
			this.array = array;
			this.numOfBytes = numOfBytes;
			this.encoder = encoder;
		}
		
		public String getName() { return name; }
		public byte[] getHivecode() { return hivecode; }
		public int getNumOfBytes() { return numOfBytes; }
		public boolean isArray() { return array; }
		public argEncoders.encoder getEncoder() { return encoder; }
	}
	
	
	// The method data
	public class Method {
		/**
		 * These are indices into methods; GET_PORT, at 37, is the last one, one below maxMethods.
		 */
		public static final int GET_CHALLENGE = 0;
		public static final int EXTERNAL_AUTHENTICATE = 1;
		public static final int EXTERNAL_AUTHENTICATE_AM = 2;
		public static final int CHANGE_REFERENCE_DATA = 3;
		public static final int VERIFY_PIN = 4;
		public static final int GET_TRIES_REMAINING = 5;
		public static final int CREATE_CAPI_CONTAINER = 6;
		public static final int DELETE_CAPI_CONTAINER = 7;
		public static final int GET_CAPI_CONTAINER = 8;
		public static final int PRIVATE_KEY_DECRYPT = 9;
		public static final int QUERY_FREE_SPACE = 10;
		public static final int QUERY_KEY_SIZES = 11;
		public static final int CREATE_FILE = 12;
		public static final int CREATE_DIRECTORY = 13;
		public static final int WRITE_FILE = 14;
		public static final int READ_FILE = 15;
		public static final int DELETE_FILE = 16;
		public static final int DELETE_DIRECTORY = 17;
		public static final int GET_FILES = 18;
		public static final int GET_FILE_PROPERTIES = 19;
		public static final int LOG_OUT = 20;
		public static final int IS_AUTHENTICATED = 21;
		public static final int MAX_PIN_RETRY_COUNTER = 22;
		public static final int ADMIN_PERSONALIZED = 23;
		public static final int USER_PERSONALIZED = 24;
		public static final int SERIALIZE_DATA = 25;
		public static final int DE_SERIALIZE_DATA = 26;
		public static final int GET_VERSION = 27;
		public static final int GET_CHALLENGE_EX = 28;
		public static final int AUTHENTICATE_EX = 29;
		public static final int DEAUTHENTICATE_EX = 30;
		public static final int CHANGE_AUTHENTICATOR_EX = 31;
		public static final int GET_CONTAINER_PROPERTY = 32;
		public static final int SET_CONTAINER_PROPERTY = 33;
		public static final int GET_CARD_PROPERTY = 34;
		public static final int SET_CARD_PROPERTY = 35;
		public static final int IS_DOTNET_CARD = 36;
		public static final int GET_PORT = 37;
		
		public static final int maxMethods = 38;
	}
	/**
	 * Allocated and filled in the constructor, indexed by the Method constants.
	 */
	private methodData[] methods;
	/**
	 * One method entry. Its return type and argument types are Type indices, not typeData
	 * references, so turning a method into encodable types takes a second lookup through the type
	 * accessors.
	 */
	private class methodData {
		private String name;
		private byte[] hivecode;
		/**
		 * Holds a Type index, or -1 where the constructor stores no type, as it does for
		 * Is_DotNet_Card() and Get_Port().
		 */
		private int returnType;
		/**
		 * Type indices in call order. Every method built in the constructor without arguments gets
		 * an empty array, not null, so callers can loop over the result without a null check.
		 */
		private int[] argumentsInOrder;
		
		public methodData (String name, byte[] hivecode, int returnType, int[] argumentsInOrder) {
			this.name = name;
			this.hivecode = hivecode;
			this.returnType = returnType;
			this.argumentsInOrder = argumentsInOrder;
		}
		
		public String getName() { return name; }
		public byte[] getHivecode() { return hivecode; }
		public int getReturnType() { return returnType; } // Return type should be -1 if returnType is an object.
		public int[] getArgumentsInOrder() { return argumentsInOrder; }
	}
	
	
	/*
	 * .NET Exceptions
	 */
	// The exception data
	private HashMap exceptions;
	/**
	 * Named success value. As a two-byte word it is 0x90 followed by 0x00, which is what
	 * intToTwoBytes(SW_SUCCESS) returns.
	 */
	public final static int SW_SUCCESS = 0x9000;
	
	
	/*
	 * 'Global' methods
	 */
	// Return single instance of Hivecodes class
	private static Hivecodes instance = null;
	/**
	 * Creates the instance on the first call, when the field is still null, and returns the stored
	 * object on later calls, so the tables are built once and shared by everyone who calls this.
	 */
	public static Hivecodes getInstance() {
		if (instance == null) {
			instance = new Hivecodes();
		}
		return instance;
	}
	
	
	// Constructor
	private Hivecodes () {
		/*
		 * Build the Namespace data
		 */
		namespaces[Namespace.SYSTEM] = new namespaceData("System", "", 
				new byte[] {(byte)0x00,(byte)0xd2,(byte)0x5d,(byte)0x1c}, new byte[] {});
		namespaces[Namespace.SYSTEM_IO] = new namespaceData("System.IO", "", 
				new byte[] {(byte)0x00,(byte)0xd5,(byte)0xe6,(byte)0xdb}, new byte[] {});
		namespaces[Namespace.SYSTEM_RUNTIME_REMOTING_CHANNELS] = new namespaceData("System.Runtime.Remoting.Channels", "", 
				new byte[] {(byte)0x00,(byte)0x00,(byte)0x88,(byte)0x6e}, new byte[] {});
		namespaces[Namespace.SYSTEM_RUNTIME_REMOTING] = new namespaceData("System.Runtime.Remoting", "", 
				new byte[] {(byte)0x00,(byte)0xeb,(byte)0x3d,(byte)0xd9}, new byte[] {});
		namespaces[Namespace.SYSTEM_SECURITY_CRYPTOGRAPHY] = new namespaceData("System.Security.Cryptography", "", 
				new byte[] {(byte)0x00,(byte)0xac,(byte)0xf5,(byte)0x3b}, new byte[] {});
		namespaces[Namespace.SYSTEM_COLLECTIONS] = new namespaceData("System.Collections", "", 
				new byte[] {(byte)0x00,(byte)0xc5,(byte)0xa0,(byte)0x10}, new byte[] {});
		namespaces[Namespace.SYSTEM_RUNTIME_REMOTING_CONTEXTS] = new namespaceData("System.Runtime.Remoting.Contexts", "", 
				new byte[] {(byte)0x00,(byte)0x1f,(byte)0x49,(byte)0x94}, new byte[] {});
		namespaces[Namespace.SYSTEM_SECURITY] = new namespaceData("System.Security", "", 
				new byte[] {(byte)0x00,(byte)0x96,(byte)0x41,(byte)0x45}, new byte[] {});
		namespaces[Namespace.SYSTEM_REFLECTION] = new namespaceData("System.Reflection", "", 
				new byte[] {(byte)0x00,(byte)0x08,(byte)0x75,(byte)0x0f}, new byte[] {});
		namespaces[Namespace.SYSTEM_RUNTIME_SERIALIZATION] = new namespaceData("System.Runtime.Serialization", "", 
				new byte[] {(byte)0x00,(byte)0x8d,(byte)0x3b,(byte)0x3d}, new byte[] {});
		namespaces[Namespace.SYSTEM_RUNTIME_REMOTING_MESSAGING] = new namespaceData("System.Runtime.remoting.Messaging", "", 
				new byte[] {(byte)0x00,(byte)0xde,(byte)0xb9,(byte)0x40}, new byte[] {});
		namespaces[Namespace.SYSTEM_DIAGNOSTICS] = new namespaceData("System.Diagnostics", "", 
				new byte[] {(byte)0x00,(byte)0x97,(byte)0x99,(byte)0x5f}, new byte[] {});
		namespaces[Namespace.SYSTEM_RUNTIME_COMPILERSERVICES] = new namespaceData("System.Runtime.CompilerServices", "", 
				new byte[] {(byte)0x00,(byte)0xf6,(byte)0x3e,(byte)0x11}, new byte[] {});
		namespaces[Namespace.SYSTEM_TEXT] = new namespaceData("System.Text", "", 
				new byte[] {(byte)0x00,(byte)0x70,(byte)0x27,(byte)0x56}, new byte[] {});
		
		// The hivecode here is four bytes, like every namespace entry's, while the service type
		// hivecode is two bytes. Both arrays are stored by reference, not copied.
		namespaces[Namespace.SMARTCARD] = new namespaceData("SmartCard", "ContentManager", // The crypto service - NOT the computerName
				new byte[] {(byte)0x00,(byte)0xf5,(byte)0xef,(byte)0xbf},new byte[] {(byte)0xb1,(byte)0x8c});
		// MSCM uses the same string for its name and its encoded service name.
		namespaces[Namespace.MSCM] = new namespaceData("MSCM", "MSCM", 
				new byte[] {(byte)0x00,(byte)0xc0,(byte)0x4b,(byte)0x4e},new byte[] {(byte)0x7f,(byte)0xbd});		
		
		
		/* 
		 * Build the Type data
		 */
		types = new typeData[Type.maxTypes];
		// Every Type constant gets an entry here. A constant with no entry would leave a null
		// slot, and the type accessors would throw NullPointerException for that index.
		types[Type.SYSTEM_VOID] = new typeData("System.Void", 
				new byte[] {(byte)0xce,(byte)0x81},0,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_INT32] = new typeData("System.Int32", 
				new byte[] {(byte)0x61,(byte)0xc0},4,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_INT32_ARRAY] = new typeData("System.Int32[]", 
				new byte[] {(byte)0x61,(byte)0xc1},4,true, new argEncoders.byteEncoder());
		types[Type.SYSTEM_BOOLEAN] = new typeData("System.Boolean", 
				new byte[] {(byte)0x22,(byte)0x27},1,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_BOOLEAN_ARRAY] = new typeData("System.Boolean[]", 
				new byte[] {(byte)0x22,(byte)0x28},1,true, new argEncoders.byteEncoder());
		types[Type.SYSTEM_SBYTE] = new typeData("System.SByte", 
				new byte[] {(byte)0x76,(byte)0x7e},1,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_SBYTE_ARRAY] = new typeData("System.SByte[]", 
				new byte[] {(byte)0x76,(byte)0x7f},1,true, new argEncoders.byteEncoder());
		types[Type.SYSTEM_UINT16] = new typeData("System.UInt16", 
				new byte[] {(byte)0xd9,(byte)0x8b},2,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_UINT16_ARRAY] = new typeData("System.UInt16[]", 
				new byte[] {(byte)0xd9,(byte)0x8c},2,true, new argEncoders.byteEncoder());
		types[Type.SYSTEM_UINT32] = new typeData("System.UInt32", 
				new byte[] {(byte)0x95,(byte)0xe7},4,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_UINT32_ARRAY] = new typeData("System.UInt32[]", 
				new byte[] {(byte)0x95,(byte)0xe8},4,true, new argEncoders.byteEncoder());
		types[Type.SYSTEM_BYTE] = new typeData("System.Byte", 
				new byte[] {(byte)0x45,(byte)0xa2},1,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_BYTE_ARRAY] = new typeData("System.Byte[]", 
				new byte[] {(byte)0x45,(byte)0xa3},1,true, new argEncoders.byteEncoder());
		types[Type.SYSTEM_CHAR] = new typeData("System.Char", 
				new byte[] {(byte)0x95,(byte)0x8e},1,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_CHAR_ARRAY] = new typeData("System.Char[]", 
				new byte[] {(byte)0x95,(byte)0x8f},1,true, new argEncoders.byteEncoder());
		types[Type.SYSTEM_INT16] = new typeData("System.Int16", 
				new byte[] {(byte)0xbc,(byte)0x39},2,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_INT16_ARRAY] = new typeData("System.Int16[]", 
				new byte[] {(byte)0xbc,(byte)0x3a},2,true, new argEncoders.byteEncoder());
		// The two string types are the only ones built with stringEncoder; every other type,
		// including MemoryStream and the numeric arrays, uses byteEncoder.
		types[Type.SYSTEM_STRING] = new typeData("System.String", 
				new byte[] {(byte)0x11,(byte)0x27},1,false, new argEncoders.stringEncoder());
		types[Type.SYSTEM_STRING_ARRAY] = new typeData("System.String[]", 
				new byte[] {(byte)0x11,(byte)0x28},1,true, new argEncoders.stringEncoder());
		types[Type.SYSTEM_INT64] = new typeData("System.Int64", 
				new byte[] {(byte)0xde,(byte)0xfb},8,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_INT64_ARRAY] = new typeData("System.Int64[]", 
				new byte[] {(byte)0xde,(byte)0xfc},8,true, new argEncoders.byteEncoder());
		types[Type.SYSTEM_UINT64] = new typeData("System.UInt64", 
				new byte[] {(byte)0x71,(byte)0xaf},8,false, new argEncoders.byteEncoder());
		types[Type.SYSTEM_UINT64_ARRAY] = new typeData("System.UInt64[]", 
				new byte[] {(byte)0x71,(byte)0xb0},8,true, new argEncoders.byteEncoder());		
		types[Type.SYSTEM_IO_MEMORYSTREAM] = new typeData("System.IO.MemoryStream", 
				new byte[] {(byte)0xfe,(byte)0xd7},1,false, new argEncoders.byteEncoder());
		
		
		/*
		 * Build the Method data
		 */
		methods = new methodData[Method.maxMethods];
		// Each entry pairs a name and a two-byte hivecode with a return Type index and a list of
		// argument Type indices. GetChallenge() takes no arguments and returns Byte[].
		methods[Method.GET_CHALLENGE] = new methodData("GetChallenge()",
				new byte[] {(byte)0xfa,(byte)0x3b},Type.SYSTEM_BYTE_ARRAY,new int[]{});
		methods[Method.EXTERNAL_AUTHENTICATE] = new methodData("ExternalAuthenticate()",
				new byte[] {(byte)0x24,(byte)0xfe},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_BYTE_ARRAY});
		methods[Method.EXTERNAL_AUTHENTICATE_AM] = new methodData("ExternalAuthenticateAM()",
				new byte[] {(byte)0x7e,(byte)0x25},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_BYTE_ARRAY});
		// Argument order matters: getMethodArgumentsInOrder returns exactly this sequence, which
		// for ChangeReferenceData() is Byte, Byte, Byte[], Byte[], Int32.
		methods[Method.CHANGE_REFERENCE_DATA] = new methodData("ChangeReferenceData()",
				new byte[] {(byte)0xe0,(byte)0x8a},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BYTE, Type.SYSTEM_BYTE_ARRAY, Type.SYSTEM_BYTE_ARRAY, Type.SYSTEM_INT32});
		methods[Method.VERIFY_PIN] = new methodData("VerifyPin()",
				new byte[] {(byte)0x50,(byte)0x6b},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BYTE_ARRAY});
		methods[Method.GET_TRIES_REMAINING] = new methodData("GetTriesRemaining()",
				new byte[] {(byte)0x6d,(byte)0x08},Type.SYSTEM_INT32,new int[]{Type.SYSTEM_BYTE});
		methods[Method.CREATE_CAPI_CONTAINER] = new methodData("CreateCAPIContainer()",
				new byte[] {(byte)0x02,(byte)0x34},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BOOLEAN, Type.SYSTEM_BYTE, Type.SYSTEM_INT32, Type.SYSTEM_BYTE_ARRAY});
		methods[Method.DELETE_CAPI_CONTAINER] = new methodData("DeleteCAPIContainer()",
				new byte[] {(byte)0xf1,(byte)0x52},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_BYTE});
		methods[Method.GET_CAPI_CONTAINER] = new methodData("GetCAPIContainer()",
				new byte[] {(byte)0x9b,(byte)0x2e},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_BYTE});
		methods[Method.PRIVATE_KEY_DECRYPT] = new methodData("PrivateKeyDecrypt()",
				new byte[] {(byte)0x61,(byte)0x44},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BYTE, Type.SYSTEM_BYTE_ARRAY});
		methods[Method.QUERY_FREE_SPACE] = new methodData("QueryFreeSpace()",
				new byte[] {(byte)0x00,(byte)0xe5},Type.SYSTEM_INT32_ARRAY,new int[]{});
		methods[Method.QUERY_KEY_SIZES] = new methodData("QueryKeySizes()",
				new byte[] {(byte)0x5e,(byte)0xe4},Type.SYSTEM_INT32_ARRAY,new int[]{});
		methods[Method.CREATE_FILE] = new methodData("CreateFile()",
				new byte[] {(byte)0xbe,(byte)0xf1},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_STRING, Type.SYSTEM_BYTE_ARRAY, Type.SYSTEM_INT32});
		methods[Method.CREATE_DIRECTORY] = new methodData("CreateDirectory()",
				new byte[] {(byte)0xac,(byte)0xe9},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_STRING, Type.SYSTEM_BYTE_ARRAY});
		methods[Method.WRITE_FILE] = new methodData("WriteFile()",
				new byte[] {(byte)0xf2,(byte)0x0e},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_STRING, Type.SYSTEM_BYTE_ARRAY});
		methods[Method.READ_FILE] = new methodData("ReadFile()",
				new byte[] {(byte)0x74,(byte)0x4c},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_STRING, Type.SYSTEM_INT32});
		methods[Method.DELETE_FILE] = new methodData("DeleteFile()",
				new byte[] {(byte)0x6e,(byte)0x2b},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_STRING});
		methods[Method.DELETE_DIRECTORY] = new methodData("DeleteDirectory()",
				new byte[] {(byte)0x91,(byte)0x35},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_STRING});
		methods[Method.GET_FILES] = new methodData("GetFiles()",
				new byte[] {(byte)0xe7,(byte)0x2b},Type.SYSTEM_STRING_ARRAY,new int[]{Type.SYSTEM_STRING}); 
		methods[Method.GET_FILE_PROPERTIES] = new methodData("GetFileProperties()",
				new byte[] {(byte)0xa0,(byte)0x1b},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_STRING});
		methods[Method.LOG_OUT] = new methodData("LogOut()",
				new byte[] {(byte)0xc4,(byte)0xe4},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_BYTE});
		methods[Method.IS_AUTHENTICATED] = new methodData("IsAuthenticated()",
				new byte[] {(byte)0x9b,(byte)0x0b},Type.SYSTEM_BOOLEAN,new int[]{Type.SYSTEM_BYTE});
		methods[Method.MAX_PIN_RETRY_COUNTER] = new methodData("MaxPinRetryCounter()",
				new byte[] {(byte)0xfe,(byte)0xab},Type.SYSTEM_BYTE,new int[]{});
		methods[Method.ADMIN_PERSONALIZED] = new methodData("AdminPersonalized()",
				new byte[] {(byte)0xcf,(byte)0xbe},Type.SYSTEM_BOOLEAN,new int[]{});
		methods[Method.USER_PERSONALIZED] = new methodData("UserPersonalized()",
				new byte[] {(byte)0xe7,(byte)0x10},Type.SYSTEM_BOOLEAN,new int[]{});
		methods[Method.SERIALIZE_DATA] = new methodData("SerializeData()",
				new byte[] {(byte)0x9a,(byte)0xea},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_STRING});
		methods[Method.DE_SERIALIZE_DATA] = new methodData("DeSerializeData()",
				new byte[] {(byte)0xa3,(byte)0x73},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_STRING});
		methods[Method.GET_VERSION] = new methodData("get_Version()",
				new byte[] {(byte)0xde,(byte)0xec},Type.SYSTEM_STRING,new int[]{});
		methods[Method.GET_CHALLENGE_EX] = new methodData("GetChallengeEx()",
				new byte[] {(byte)0x8f,(byte)0x0b},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_BYTE});
		methods[Method.AUTHENTICATE_EX] = new methodData("AuthenticateEx()",
				new byte[] {(byte)0x51,(byte)0x77},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BYTE, Type.SYSTEM_BYTE_ARRAY});
		methods[Method.DEAUTHENTICATE_EX] = new methodData("DeauthenticateEx()",
				new byte[] {(byte)0xbd,(byte)0x7b},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_BYTE});
		methods[Method.CHANGE_AUTHENTICATOR_EX] = new methodData("ChangeAuthenticatorEx()",
				new byte[] {(byte)0x99,(byte)0x67},Type.SYSTEM_VOID,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BYTE, Type.SYSTEM_BYTE_ARRAY, Type.SYSTEM_BYTE, Type.SYSTEM_BYTE_ARRAY, Type.SYSTEM_INT32});
		methods[Method.GET_CONTAINER_PROPERTY] = new methodData("GetContainerProperty()",
				new byte[] {(byte)0x27,(byte)0x9c},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BYTE, Type.SYSTEM_BYTE});
		methods[Method.SET_CONTAINER_PROPERTY] = new methodData("SetContainerProperty()",
				new byte[] {(byte)0x98,(byte)0xd1},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BYTE, Type.SYSTEM_BYTE_ARRAY, Type.SYSTEM_BYTE});
		methods[Method.GET_CARD_PROPERTY] = new methodData("GetCardProperty()",
				new byte[] {(byte)0x81,(byte)0x87},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BYTE});
		methods[Method.SET_CARD_PROPERTY] = new methodData("SetCardProperty()",
				new byte[] {(byte)0xb0,(byte)0xe4},Type.SYSTEM_BYTE_ARRAY,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_BYTE_ARRAY, Type.SYSTEM_BYTE});
		// These last two entries store -1 as their return type instead of a Type index. Passing
		// that value to a type accessor throws ArrayIndexOutOfBoundsException, so -1 must be
		// handled before any type lookup.
		methods[Method.IS_DOTNET_CARD] = new methodData("Is_DotNet_Card()",
				new byte[] {(byte)0xdd,(byte)0xc2},-1,new int[]{});
		methods[Method.GET_PORT] = new methodData("Get_Port()",
				new byte[] {(byte)0x76,(byte)0x16},-1,new int[]{Type.SYSTEM_BYTE, Type.SYSTEM_STRING});

		
		// Build the exception hashmap
		exceptions = new HashMap();
		// Keys are Integer codes and values are exception names. Lookups rely on Integer value
		// equality, so any Integer holding the same int finds the entry.
		exceptions.put(new Integer(0xd4b0), "System.Exception");
		exceptions.put(new Integer(0x28ac), "System.SystemException");
		exceptions.put(new Integer(0xe14e), "System.OutOfMemoryException");
		exceptions.put(new Integer(0xab8c), "System.ArgumentException");
		exceptions.put(new Integer(0x2138), "System.ArgumentNullException");
		exceptions.put(new Integer(0xc5b8), "System.NullReferenceException");
		exceptions.put(new Integer(0x6b11), "System.ArgumentOutOfRangeException");
		exceptions.put(new Integer(0xaa74), "System.NotSupportedException");
		exceptions.put(new Integer(0xd24f), "System.InvalidCastException");
		exceptions.put(new Integer(0xfab4), "System.InvalidOperationException");
		exceptions.put(new Integer(0x3ce5), "System.NotImplementedException");
		// 0xfac is the same key as 0x0fac. Every key in this map fits in 16 bits, so a code read
		// as an unsigned two-byte value can match, while a sign-extended negative int cannot.
		exceptions.put(new Integer(0xfac), "System.ObjectDisposedException");
		exceptions.put(new Integer(0x4697), "System.UnauthorizedAccessException");
		exceptions.put(new Integer(0xbf1d), "System.IndexOutOfRangeException");
		exceptions.put(new Integer(0xf3bf), "System.FormatException");
		exceptions.put(new Integer(0x6683), "System.ArithmeticException");
		exceptions.put(new Integer(0x20a0), "System.OverflowException");
		exceptions.put(new Integer(0x530a), "System.BadImageFormatException");
		exceptions.put(new Integer(0xb1ea), "System.ApplicationException");
		exceptions.put(new Integer(0x3f88), "System.ArrayTypeMismatchException");
		exceptions.put(new Integer(0xdfcf), "System.DivideByZeroException");
		exceptions.put(new Integer(0xf5f3), "System.MemberAccessException");
		exceptions.put(new Integer(0x20bb), "System.MissingMemberException");
		exceptions.put(new Integer(0x7366), "System.MissingFieldException");
		exceptions.put(new Integer(0x905b), "System.MissingMethodException");
		exceptions.put(new Integer(0xb2ae), "System.RankException");
		exceptions.put(new Integer(0x0844), "System.StackOverflowException");
		exceptions.put(new Integer(0x048e), "System.TypeLoadException");
		exceptions.put(new Integer(0x3bbe), "System.IO.IOException");
		exceptions.put(new Integer(0x975a), "System.IO.DirectoryNotFoundException");
		exceptions.put(new Integer(0x07eb), "System.IO.FileNotFoundException");
		exceptions.put(new Integer(0xd52a), "System.Runtime.Remoting.RemotingException");
		exceptions.put(new Integer(0x8feb), "System.Security.Cryptography.CryptographicException");		
	}
	
	
	
	// Access methods 
	public String getNamespaceName(int index) { return namespaces[index].getName(); }
	public String getNamespaceEncodedServiceName(int index) { return namespaces[index].getEncodedServiceName(); }
	/**
	 * Each accessor indexes its array directly, so an index outside the table throws
	 * ArrayIndexOutOfBoundsException. The arrays returned are the stored ones, so changing their
	 * contents changes the table for every caller.
	 */
	public byte[] getNamespaceHivecode(int index) { return namespaces[index].getHivecode(); }
	public byte[] getNamespaceServiceTypeHivecode(int index) { return namespaces[index].getServiceTypeHivecode(); }

	/**
	 * Takes a Type index. Passing a method's -1 return type here throws rather than returning a
	 * name.
	 */
	public String getTypeName(int index) { return types[index].getName(); }
	public byte[] getTypeHivecode(int index) { return types[index].getHivecode(); }
	public int getTypeNumOfBytes(int index) { return types[index].getNumOfBytes(); }
	public boolean isTypeArray(int index) { return types[index].isArray(); }
	/**
	 * Returns the encoder object stored for that type, not a new one, so every caller asking for
	 * the same index gets the same instance.
	 */
	public argEncoders.encoder getTypeEncoder(int index) { return types[index].getEncoder(); }
	
	public String getMethodName(int index) { return methods[index].getName(); }
	public byte[] getMethodHivecode(int index) { return methods[index].getHivecode(); }
	/**
	 * Returns a Type index, or -1 for Is_DotNet_Card() and Get_Port().
	 */
	public int getMethodReturnType(int index) { return methods[index].getReturnType(); }
	/**
	 * For READ_FILE this returns {SYSTEM_STRING, SYSTEM_INT32}, which is {17, 1}; for methods
	 * without arguments it returns an empty array.
	 */
	public int[] getMethodArgumentsInOrder(int index) { return methods[index].getArgumentsInOrder(); }

	/**
	 * True only when the code is a key in the exception map; it matches by int value, not by
	 * Integer identity.
	 */
	public boolean isException(Integer code) { return exceptions.containsKey(code); }
	/**
	 * Returns null for a code that is not in the map, as HashMap.get does, so check isException
	 * first wherever a null would cause trouble.
	 */
	public String getExceptionString(Integer code) { return (String)exceptions.get(code); }
	

	/*
	 * Builds a string representation of a byte array
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		// Writes two lowercase hex digits per byte, in array order. {0x0a, 0xff} gives "0aff", and
		// an empty array gives an empty string.
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns the signed byte into a value from 0 to 255 first; without
			// it, byte 0xff would widen to -1 and print as ffffffff.
			String byteInHex = Integer.toHexString(0xFF & bytes[i]);
			//Transform the int to hex one byte at a time so that the most significant 0 aren't truncated
			if (byteInHex.length() == 1) sb.append('0');
			sb.append(byteInHex);
		}
		return sb.toString();
	}
	
	/*
	 * Takes a string representation of a byte array and turns it back into a byte array.
	 * The string should have an even length.
	 */
	public static byte[] hexStringToByteArray(String hexString) {
		// The output length is half the input length, rounded down. An odd-length string drops its
		// last character, and an empty string yields an empty array.
		byte [] bytes = new byte[hexString.length()/2];
		String tmp;
		
		for (int i=0; i<bytes.length; i++) {
			// The 0x prefix makes Integer.decode parse the two characters as hex. Any character
			// outside 0-9, a-f and A-F makes decode throw NumberFormatException.
			tmp = "0x" + hexString.charAt(2*i) + hexString.charAt((2*i) + 1);
			// decode returns a value from 0 to 255, and the cast keeps its low 8 bits, so "ff"
			// becomes byte -1. "0aff" therefore comes back as {0x0a, (byte)0xff}, the inverse of
			// byteArrayToHexString.
			bytes[i] = (byte)(Integer.decode(tmp).intValue());
		}
		return bytes;
	}

	/*
	 * Creates a string representation of a byte array; each byte is taken to be the value of a character,
	 * so that 'A' becomes the char 65, etc.
	 */
	public static String byteArrayToCharString(byte[] b) {
		// Builds one char per byte, in order; an empty array gives an empty string.
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < b.length; i++) {
			// The byte widens with its sign, so 0x41 becomes 'A', but bytes 0x80 to 0xff become
			// chars 0xff80 to 0xffff. charStringToByteArray still restores the original bytes,
			// because it keeps only the low 8 bits.
			sb.append((char)b[i]);
		}
		return sb.toString();
	}
	
	
	/* 
	 * Creates a byte array out of a character string; each character is mapped by value to a byte,
	 * so that char 65 ('A') becomes the byte 65.
	 */
	public static byte[] charStringToByteArray(String s) {
		// One byte per char, so the array length equals s.length().
		byte [] b = new byte[s.length()];
		
		for (int i = 0; i < b.length; i++) {
			// The cast keeps only the low 8 bits of each char. 'A' (65) gives 65, but char 0x20ac
			// would give 0xac, so only chars 0 to 255 and those produced by byteArrayToCharString
			// come back unchanged.
			b[i] = (byte)s.charAt(i);
		}
		return b;
	}

	/**
	 * Reads b[0] to b[3] as a big-endian int. Bytes past index 3 are ignored, and an array shorter
	 * than four throws ArrayIndexOutOfBoundsException.
	 */
	public static int fourBytesToInt(byte[] b) {
		// Each byte is masked before shifting so its sign bit does not spread into higher bits.
		// {0x00, 0x00, 0x90, 0x00} gives 0x9000, which equals SW_SUCCESS.
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}	
	
	/**
	 * The inverse of fourBytesToInt: it writes the most significant byte first, so
	 * intToFourBytes(0x9000) is {0x00, 0x00, 0x90, 0x00}.
	 */
	public static byte[] intToFourBytes(int i) {
		byte[] result = new byte[4];

		// For a negative i the right shift is arithmetic and fills with ones, but the byte cast
		// keeps only the low 8 bits, so -1 still yields four 0xff bytes.
		result[0] = (byte) ((i & 0xFF000000) >> 24);
		result[1] = (byte) ((i & 0x00FF0000) >> 16);
		result[2] = (byte) ((i & 0x0000FF00) >> 8);
		result[3] = (byte) (i & 0x000000FF);
	    
		return result;
	}

	/**
	 * Keeps only the low 16 bits, most significant first. 0x12345 gives {0x23, 0x45}, so the
	 * result matches the input only for values that fit in 16 bits.
	 */
	public static byte[] intToTwoBytes(int i) {
		byte[] result = new byte[2];
		result[0] = (byte) ((i & 0x0000FF00) >> 8);
		result[1] = (byte) (i & 0x000000FF);
	    
		return result;
	}

}
