/*
 * Holds one permission byte for each of three roles: admin, user and everyone. Each byte combines
 * the flag constants with OR.
 */
package beltelio.fwe.gemnetsmartcardservice;

/**
 * Equivalent of one ACL (Access control list) From Minidriver
 *
 */

public class minidriverACL
{

	public static final byte	NONE		= 0x00;

	public static final byte	EXECUTE		= 0x01;

	public static final byte	WRITE		= 0x02;

	public static final byte	READ		= 0x04;

	/**
	 * 0x07 is EXECUTE | WRITE | READ, which is 1 | 2 | 4.
	 */
	public static final byte	ALL			= 0x07;

	private byte				admin;

	private byte				user;

	private byte				everyone;

	/**
	 * Gives all three roles the same permissions.
	 */
	public minidriverACL(byte acl_permissions) {
		admin = acl_permissions;
		user = acl_permissions;
		everyone = acl_permissions;
	}

	public minidriverACL(byte admin, byte user, byte everyone) {
		this.admin = admin;
		this.user = user;
		this.everyone = everyone;
	}

	public byte[] getACLs() {
		// Builds a new array on each call in the order admin, user, everyone, so changing it
		// leaves this object untouched.
		byte[] ret = new byte[3];
		ret[0] = admin;
		ret[1] = user;
		ret[2] = everyone;
		return ret;
	}
}
