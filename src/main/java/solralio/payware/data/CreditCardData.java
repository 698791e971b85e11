/*
 * Describes one card type: its id, name, maximum number length, CCV length and whether it can be
 * validated, all set by the constructor.
 */
package solralio.payware.data;

public class CreditCardData {
	public int mType;
	public String mName;
	public int mMaxLength;
	public int mCCVLength;
	public boolean mIsCanBeValidated;
	
	public CreditCardData(int theType, String theName, int theMaxLength, int theCCVLength, boolean theIsCanBeValidated) {
		mType = theType;
		mName = theName;
		mMaxLength = theMaxLength;
		mCCVLength = theCCVLength;
		mIsCanBeValidated = theIsCanBeValidated;
	}
}
