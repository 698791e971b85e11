/*
 * One card name from a registration response and whether it is enabled; it starts empty and
 * disabled.
 */
package solralio.payware.data;

public class RegistrationResponseCardTypeData {
	public String mCardName;
	public boolean mIsEnabled;
	
	public RegistrationResponseCardTypeData() {
		super();
		mCardName = "";
		mIsEnabled = false;
	}
}
