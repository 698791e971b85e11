/*
 * One transaction type of a supported function and whether it is enabled; with no constructor, it
 * starts as null and false.
 */
package solralio.payware.data;

public class RegistrationResponseSupportedFunctionsTransactionType {
	public String mTransactionType;
	public boolean mIsEnabled;
}
