/*
 * Identifies a card network from a digit string by its length and leading digits. It returns the
 * matching entry from a fixed table of CreditCardData, or null when no rule matches.
 */
package solralio.payware;

import solralio.payware.data.CreditCardData;

public class CreditCardFactory {
	
	public static final int CC_VISA = 0;
	public static final int CC_AMERICAN_EXPRESS = 1;
	public static final int CC_CHINA_UNION_PAY = 2;
	public static final int CC_DISCOVER = 3;
	public static final int CC_JCB = 4;
	public static final int CC_MASTER_CARD = 5;	
	public static final int CC_DINER = 6;
	public static final int CC_ENROUTE = 7;
	
	/**
	 * Each entry sits at the index equal to its CC_ constant, because GetCreditCardData(int)
	 * indexes the array directly; reordering entries or constants breaks the lookup.
	 */
	private static CreditCardData mCreditCardDataList[] = {
		new CreditCardData(CC_VISA, "Visa", 16, 3, true),
		new CreditCardData(CC_AMERICAN_EXPRESS, "American Express", 15, 4, true),
		new CreditCardData(CC_CHINA_UNION_PAY, "China UnionPay", 19, 3, false),
		new CreditCardData(CC_DISCOVER, "Discover Card", 16, 3, true),
		new CreditCardData(CC_JCB, "JCB", 16, 3, true),		
		new CreditCardData(CC_MASTER_CARD, "MasterCard", 16, 3, true),		
		new CreditCardData(CC_DINER, "Diners Club", 16, 3, true),
		new CreditCardData(CC_ENROUTE, "enRoute", 15, 3, true)
	};
	
	private static CreditCardData GetCreditCardData(int type) {
		return mCreditCardDataList[type];
	}

	public static CreditCardData GetCreditCardData(String cardNumber) {		
		CreditCardData data = null;
		
		// Rules are tried in order and the first match wins. Each rule tests the length before
		// substring or charAt, so input shorter than the prefix, including an empty string,
		// returns null instead of throwing.
		if ((cardNumber.length() == 13 || cardNumber.length() == 16) && cardNumber.charAt(0) == '4') {
			data = GetCreditCardData(CC_VISA);			
		}
		else if (cardNumber.length() == 14 && (cardNumber.substring(0, 2).equals("36") || cardNumber.substring(0, 2).equals("30") || cardNumber.substring(0, 2).equals("38"))) {
			data = GetCreditCardData(CC_DINER);
		}
		else if (cardNumber.length() == 16 && (cardNumber.substring(0, 2).equals("39") || cardNumber.substring(0, 2).equals("30") || cardNumber.substring(0, 2).equals("38"))) {
			data = GetCreditCardData(CC_DINER);
		}
		else if (cardNumber.length() == 15 && (cardNumber.substring(0, 2).equals("34") || cardNumber.substring(0, 2).equals("37"))) {
			data = GetCreditCardData(CC_AMERICAN_EXPRESS);
		}
		else if (cardNumber.length() == 15 && (cardNumber.substring(0, 4).equals("2014") || cardNumber.substring(0, 4).equals("2149"))) {
			data = GetCreditCardData(CC_ENROUTE);
		}
		else if (cardNumber.length() == 5 && (cardNumber.substring(0, 4).equals("2131") || cardNumber.substring(0, 4).equals("1800"))) {			
			data = GetCreditCardData(CC_JCB);
		}
		else if (cardNumber.length() == 16 && (cardNumber.substring(0, 2).equals("65") || cardNumber.substring(0, 2).equals("62") || cardNumber.substring(0, 2).equals("64"))) {
			data = GetCreditCardData(CC_DISCOVER);
		}
		else if(cardNumber.length() == 16 && cardNumber.substring(0, 4).equals("6011")){
			data = GetCreditCardData(CC_DISCOVER);
		}
		else {
			// Remaining 16-digit numbers have their prefix parsed as an integer, so the input must
			// be digits. A 3530 prefix falls in 3528 to 3589 and is JCB; a 54 prefix falls in 51
			// to 55 and is MasterCard.
			if(cardNumber.length() == 16){
				// JCB Range
				int val = Integer.parseInt(cardNumber.substring(0, 4));
				if(val >= 3528 && val <= 3589){
					return GetCreditCardData(CC_JCB);
				}
			}
			if(cardNumber.length() == 16){
				// Master Card Range
				int val = Integer.parseInt(cardNumber.substring(0, 2));
				if(val >= 51 && val <= 55){
					return GetCreditCardData(CC_MASTER_CARD);
				}
			}
			// Fifteen-digit numbers starting 2131 or 1800 are JCB.
			if (cardNumber.length() == 15 && (cardNumber.substring(0, 4).equals("2131") || cardNumber.substring(0, 4).equals("1800"))) {			
				data = GetCreditCardData(CC_JCB);
			}
		}
		
		return data;
	}
	
}
