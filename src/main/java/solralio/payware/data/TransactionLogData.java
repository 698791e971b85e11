/*
 * Stores a transaction as a log record and converts between that record and the request, response
 * and amount objects. CopyData merges a TransactionResponseData, a TransactionData and an optional
 * AmountDetails into this record. GetAmountDetails, GetTransactionData and
 * GetTransactionResponseData then rebuild those objects from the stored fields. The rebuilt
 * objects carry only the fields kept here, so every other field comes back at its constructor
 * default.
 */
package solralio.payware.data;

import solralio.payware.Utils;

public class TransactionLogData 
{
	public int mId;
	public int CTROUTD;
	public String AUTH_CODE;
	public String RESULT;
	public int RESULT_CODE;
	public String COMMAND;
	public String TRANS_AMOUNT;
	public String ORIGINAL_AMOUNT;
	public String TIP_AMOUNT;
	public String TAX_AMOUNT;
	public String TRANS_DATE;
	public String INVOICE;
	public String ACCOUNT_NUMBER;
	public String EMAIL;
	public double GPS_LONGITUDE;
	public double GPS_LATITUDE;
	public String TRANS_TIME;
	public  int SIGNATURE;

	public String CVV2_CODE;
	public String AVS_CODE;
	public String PAYMENT_MEDIA;

	/**
	 * CVV2_CODE, AVS_CODE and PAYMENT_MEDIA are not set here and stay null until CopyData runs;
	 * mId and CTROUTD start at -1.
	 */
	public TransactionLogData()
	{
		this.mId = -1;
		this.CTROUTD = -1;
		this.AUTH_CODE = "";
		this.RESULT = "";
		this.RESULT_CODE = 0;
		this.COMMAND = "";
		this.TRANS_AMOUNT = "";
		this.ORIGINAL_AMOUNT = "";
		this.TIP_AMOUNT = "";
		this.TAX_AMOUNT = "";
		this.TRANS_DATE = "";
		this.INVOICE = "";
		this.ACCOUNT_NUMBER = "";
		this.EMAIL = "";
		this.GPS_LONGITUDE = 0.0;
		this.GPS_LATITUDE = 0.0;
		this.TRANS_TIME = "";
		this.SIGNATURE = 0;
	}
	
	public void CopyData(TransactionResponseData rd, TransactionData td, AmountDetails ad)
	{
		// A value that does not parse keeps the previous one. For example, "123" gives 123, but ""
		// throws NumberFormatException, which is swallowed, leaving -1 on a fresh record.
		try
		{
			this.CTROUTD = Integer.parseInt(rd.CTROUTD);
		}
		catch (Exception ex)
		{
		}
		
		this.AUTH_CODE = rd.AUTH_CODE;
		this.RESULT = rd.RESULT;
		
		try
		{
			this.RESULT_CODE = Integer.parseInt(rd.RESULT_CODE);
		}
		catch (Exception ex)
		{
		}
		
		this.COMMAND = rd.COMMAND;
		this.TRANS_AMOUNT = rd.TRANS_AMOUNT;
		// Without amount details, the three amounts are stored as "0.00" and SIGNATURE as 0.
		if (ad != null)
		{
			this.ORIGINAL_AMOUNT = ad.mOriginalAmount;
			this.TIP_AMOUNT = ad.mTipAmount;
			this.TAX_AMOUNT = ad.mTaxAmount;
		}
		else
		{
			this.ORIGINAL_AMOUNT = "0.00";
			this.TIP_AMOUNT = "0.00";
			this.TAX_AMOUNT = "0.00";
		}

		this.SIGNATURE = (ad != null) ? ad.mSignature : 0;
		this.TRANS_DATE = rd.TRANS_DATE;
		this.TRANS_TIME = rd.TRANS_TIME;
		this.INVOICE = rd.INVOICE;
		// The account number is stored only after passing through Utils.MaskCreditCardNumber, so
		// GetTransactionData later returns that stored form rather than td.ACCT_NUM itself.
		this.ACCOUNT_NUMBER =  Utils.MaskCreditCardNumber(td.ACCT_NUM);
		this.EMAIL = td.EMAIL_ADDRESS;
		
		// Longitude is assigned before latitude is parsed, so if only GPS_LAT fails to parse, the
		// record keeps the new longitude and the old latitude.
		try
		{
			this.GPS_LONGITUDE = Double.parseDouble(td.GPS_LONG);
			this.GPS_LATITUDE = Double.parseDouble(td.GPS_LAT);
		}
		catch (Exception ex)
		{
		}
		
		this.CVV2_CODE = rd.CVV2_CODE;
		this.AVS_CODE = rd.AVS_CODE;
		this.PAYMENT_MEDIA = rd.PAYMENT_MEDIA;
	}	
	
	public AmountDetails GetAmountDetails()
	{
		AmountDetails ad = new AmountDetails();
		
		ad.mTotalAmount = this.TRANS_AMOUNT;
		ad.mOriginalAmount = this.ORIGINAL_AMOUNT;
		ad.mTipAmount = this.TIP_AMOUNT;
		ad.mTaxAmount = this.TAX_AMOUNT;
		ad.mSignature = this.SIGNATURE;

		return ad;		
	}
	
	public TransactionData GetTransactionData()
	{
		TransactionData td = new TransactionData();
		
		td.ACCT_NUM = this.ACCOUNT_NUMBER;
		td.EMAIL_ADDRESS = this.EMAIL;
		td.GPS_LONG = String.valueOf(this.GPS_LONGITUDE);
		td.GPS_LAT = String.valueOf(this.GPS_LATITUDE);
		td.SIGNATURE = this.SIGNATURE;

		return td;
	}
	
	public TransactionResponseData GetTransactionResponseData()
	{
		TransactionResponseData rd = new TransactionResponseData();
		
		// A CTROUTD that never parsed comes back as "-1", and an unparsed RESULT_CODE as "0".
		rd.CTROUTD = String.valueOf(this.CTROUTD);
		rd.AUTH_CODE = this.AUTH_CODE;
		rd.RESULT = this.RESULT;
		rd.RESULT_CODE = String.valueOf(this.RESULT_CODE);
		rd.COMMAND = this.COMMAND;
		rd.TRANS_AMOUNT = this.TRANS_AMOUNT;
		rd.TRANS_DATE = this.TRANS_DATE;
		rd.TRANS_TIME = this.TRANS_TIME;
		rd.INVOICE = this.INVOICE;
		rd.CVV2_CODE = this.CVV2_CODE;
		rd.AVS_CODE = this.AVS_CODE;
		rd.PAYMENT_MEDIA = this.PAYMENT_MEDIA;
		rd.SIGNATURE = this.SIGNATURE;
		
		return rd;
	}

}
