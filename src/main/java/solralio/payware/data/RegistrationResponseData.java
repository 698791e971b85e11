/*
 * Holds a parsed registration response and turns its card list and its CREDIT transaction list
 * into pipe-joined strings, raising the matching global flags in SharedData along the way.
 * setTransaction only sets flags to true. clearFields therefore has to run before the two Get
 * methods when a new response replaces an old one, or flags from the earlier response stay raised.
 */
package solralio.payware.data;

import java.util.Vector;

public class RegistrationResponseData {
	public String RESPONSE_TEXT;
	public String RESULT;
	public String RESULT_CODE;
	public String VSP_TRXID;
	public String VSP_CODE;
	public String VSP_RESULTDESC;
	public String TERMINATION_STATUS;
	public String DEVICEKEY;
	
	public Vector<RegistrationResponseCardTypeData> mRegistrationResponseCardTypeDataVector;
	public Vector<RegistrationResponseSupportedFunctions> mRegistrationResponseSupportedFunctionsVector;
	
	public RegistrationResponseData() {
		super();
		RESPONSE_TEXT = "";
		RESULT = "";
		RESULT_CODE = "";
		VSP_TRXID  = "";
		VSP_CODE  = "";
		VSP_RESULTDESC  = "";
		TERMINATION_STATUS  = "";
		DEVICEKEY  = "";
		// Both vectors start with capacity 1 and grow by one element at a time; they are created
		// here, so the Get methods never see a null list.
		mRegistrationResponseCardTypeDataVector = new Vector<RegistrationResponseCardTypeData>(1, 1);
		mRegistrationResponseSupportedFunctionsVector = new Vector<RegistrationResponseSupportedFunctions>(1, 1);
	}
	
	/**
	 * Lowers every flag that setTransaction can raise, for cards and transactions alike; it
	 * changes no field of this object.
	 */
	public void clearFields() {
		
		SharedData.visa= false;
		SharedData.mc= false;
		SharedData.amex= false;
		SharedData.disc= false;
		SharedData.cbln= false;
		SharedData.jal= false;
		SharedData.jcb= false;
		SharedData.enrt= false;
		SharedData.dccb= false;
		SharedData.swch= false;
		SharedData.add_tip= false;
		SharedData.balance= false;
		SharedData.commercial= false;
		SharedData.completion= false;
		SharedData.credit= false;
		SharedData.post_auto= false;
		SharedData.pre_auth= false;
		SharedData.reset_tip= false;
		SharedData.sale= false;
		SharedData.signature= false;
		SharedData.voice_auth= false;
		SharedData.voidme= false;
	}
	
	public String GetAcceptedCardsCombined() {
		String res = "";
		for (int i = 0; i < mRegistrationResponseCardTypeDataVector.size(); i++) {
			if (mRegistrationResponseCardTypeDataVector.elementAt(i).mIsEnabled){
			    // A separator is added only once res is non-empty, so there is no leading pipe.
			    // For example, VISA enabled, MC disabled and AMEX enabled gives "VISA|AMEX" and
			    // sets SharedData.visa and SharedData.amex; with no enabled cards the result is
			    // "".
			    res = (res.length() > 0) ? (res + "|") : res;
				res += mRegistrationResponseCardTypeDataVector.elementAt(i).mCardName;
				setTransaction(mRegistrationResponseCardTypeDataVector.elementAt(i).mCardName);
			}
		}
		return res;
	}
	
	public String GetVisaAvailableTransaction() {
		String res = "";
		for (int i = 0; i < mRegistrationResponseSupportedFunctionsVector.size(); i++) {
			// Only the first function whose id is "CREDIT" is read, because the break below ends
			// the scan; a null mFunctionId before it would throw.
			if (mRegistrationResponseSupportedFunctionsVector.elementAt(i).mFunctionId.equals("CREDIT")){
				for (int j = 0; j < mRegistrationResponseSupportedFunctionsVector.elementAt(i).mTransactionTypeVector.size(); j++) {
					if (mRegistrationResponseSupportedFunctionsVector.elementAt(i).mTransactionTypeVector.elementAt(j).mIsEnabled){
						res = (res.length() > 0) ? (res + "|") : res;
						res += mRegistrationResponseSupportedFunctionsVector.elementAt(i).mTransactionTypeVector.elementAt(j).mTransactionType;
						setTransaction(mRegistrationResponseSupportedFunctionsVector.elementAt(i).mTransactionTypeVector.elementAt(j).mTransactionType);
						
					}
				}
				break;
			}
		}
		
		return res;
	}
	
	/**
	 * Maps a card name or transaction type to its SharedData flag by case-sensitive comparison;
	 * unknown names are ignored. POST_AUTH sets post_auto and VOID sets voidme.
	 */
	private void setTransaction(String str){
		

		if(str.equals("VISA")){
			SharedData.visa = true;
		}
		if(str.equals("MC")){
			SharedData.mc = true;
		}
		if(str.equals("AMEX")){
			SharedData.amex = true;
		}
		if(str.equals("DISC")){
			SharedData.disc = true;
		}
		if(str.equals("CBLN")){
			SharedData.cbln = true;
		}
		if(str.equals("JAL")){
			SharedData.jal = true;
		}
		if(str.equals("JCB")){
			SharedData.jcb = true;
		}
		if(str.equals("ENRT")){
			SharedData.enrt = true;
		}
		if(str.equals("DCCB")){
			SharedData.dccb = true;
		}
		if(str.equals("SWCH")){
			SharedData.swch = true;
		}
		if(str.equals("ADD_TIP")){
			SharedData.add_tip = true;
		}
		if(str.equals("BALANCE")){
			SharedData.balance = true;
		}
		if(str.equals("COMMERCIAL")){
			SharedData.commercial = true;
		}
		if(str.equals("COMPLETION")){
			SharedData.completion = true;
		}
		if(str.equals("CREDIT")){
			SharedData.credit = true;
		}
		if(str.equals("POST_AUTH")){
			SharedData.post_auto = true;
		}
		if(str.equals("PRE_AUTH")){
			SharedData.pre_auth = true;
		}
		if(str.equals("RESET_TIP")){
			SharedData.reset_tip = true;
		}
		if(str.equals("SALE")){
			SharedData.sale = true;
		}
		if(str.equals("SIGNATURE")){
			SharedData.signature = true;
		}
		if(str.equals("VOICE_AUTH")){
			SharedData.voice_auth = true;
		}
		if(str.equals("VOID")){
			SharedData.voidme = true;
		}
		
	}
}
