/*
 * Holds the money figures of one transaction as decimal strings, each starting at "0.00", along
 * with an int signature flag starting at 0.
 */
package solralio.payware.data;

public class AmountDetails {
	public String mTotalAmount;
	public String mOriginalAmount;
	public String mTipAmount;
	public String mTaxAmount;
	public String mCashbackFee;
	public String mCashbackAmount;
	
	public String mdebitFee;
	public int mSignature;
	
	public AmountDetails() {
		super();
		this.mTotalAmount = "0.00";
		this.mOriginalAmount = "0.00";
		this.mTipAmount = "0.00";
		this.mTaxAmount = "0.00";
		this.mCashbackFee = "0.00";
		this.mCashbackAmount = "0.00";
		this.mdebitFee="0.00";
		this.mSignature=0;
	}
	
	
}
