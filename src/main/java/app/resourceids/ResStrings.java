/*
 * Holds four integer string resource identifiers, assigned once in a static initializer and read
 * as constants.
 */
package app.resourceids;

public final class ResStrings
{
	public static final int stringIdA;
	public static final int stringIdB;
	public static final int stringIdC;
	public static final int stringIdD;
	
	static
	{
		stringIdA = 2131886084;
		stringIdB = 2131886255;
		stringIdC = 2131886472;
		stringIdD = 2131886484;
	}
}
