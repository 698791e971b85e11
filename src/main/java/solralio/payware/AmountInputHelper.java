/*
 * Builds a money amount from keypad digits. It keeps the typed digits as a whole number of cents
 * and shows that number divided by 100 in an EditText, and also in a label when the two-argument
 * constructor supplied one. Add appends a digit, Subtract drops the last one, Reset goes back to
 * 0.00, and setAmount replaces the digits with a given string. Each of them moves the cursor to
 * the end of the text.
 */
package solralio.payware;

import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Keypad input helper
 */
public class AmountInputHelper {
	
	/**
	 * The digits typed so far, read as cents: "125" shows as 1.25, and an empty string means 0.
	 */
	private String mAmountEntered = "";
	
	private EditText mEtAmount;
	private TextView mEtAmountLab;
	private boolean useLabel = false;
	
	public AmountInputHelper(EditText etAmount)
	{		
		mEtAmount = etAmount;
		useLabel = false;
	}
	
	public AmountInputHelper(EditText etAmount, TextView etAmountLab)
	{
		mEtAmount = etAmount;
		mEtAmountLab = etAmountLab;
		useLabel = true;
	}
	
	public void setAmount(String amt){
		mAmountEntered = amt;
		
		// The string must hold whole cents, so "1999" shows as 19.99.
		int amountInteger = Integer.parseInt(mAmountEntered);
		
		float amount = (float)amountInteger/100.0f;
		
		mEtAmount.setText(Utils.FormatFloatToString(amount));
		if (useLabel)
		{
			mEtAmountLab.setText(Utils.FormatFloatToString(amount));
		}
		
		Editable etext = mEtAmount.getText();
		int position = etext.length();
		mEtAmount.setSelection(position);
	}
	
	public void Reset()
	{
		mAmountEntered = "";		
		
		mEtAmount.setText("0.00");
		if (useLabel)
		{
			mEtAmountLab.setText("0.00");
		}
		
		Editable etext = mEtAmount.getText();
		int position = etext.length();
		mEtAmount.setSelection(position);
	}
	
	public void Add(int value)
	{
		// A leading zero is ignored, so the digit string never starts with 0.
		if(mAmountEntered.length() == 0 && value == 0){
			return;
		}
		
		// Seven digits is the cap, so the largest amount is 9999999 cents, or 99999.99.
		if(mAmountEntered.length() == 7){
			return;
		}
		
		mAmountEntered = mAmountEntered + String.valueOf(value);
		
		float amount = (float)Integer.parseInt(mAmountEntered)/100.0f;
		
		
		// At the cap the text is written literally instead of being formatted from the float.
		if(amount == 99999.99f)
		{
			mEtAmount.setText("99999.99");
			if (useLabel)
			{
				mEtAmountLab.setText("99999.99");
			}
			
			Editable etext = mEtAmount.getText();
			int position = etext.length();
			mEtAmount.setSelection(position);
		}
		else
		{
			mEtAmount.setText(Utils.FormatFloatToString(amount));
			if (useLabel)
			{
				mEtAmountLab.setText(Utils.FormatFloatToString(amount));
			}
			
			Editable etext = mEtAmount.getText();
			int position = etext.length();
			mEtAmount.setSelection(position);
		}
	}
	
	public void Subtract()
	{
		if(mAmountEntered.length() > 0){
			mAmountEntered = mAmountEntered.substring(0, mAmountEntered.length()-1);			
			int amountInteger = 0;
			// Removing the only digit leaves an empty string, which shows as 0.00.
			if(mAmountEntered.length()>0){
				amountInteger = Integer.parseInt(mAmountEntered);
			}
			
			float amount = (float)amountInteger/100.0f;
			
			mEtAmount.setText(Utils.FormatFloatToString(amount));
			if (useLabel)
			{
				mEtAmountLab.setText(Utils.FormatFloatToString(amount));
			}
			
			Editable etext = mEtAmount.getText();
			int position = etext.length();
			mEtAmount.setSelection(position);
		}
	}
}
