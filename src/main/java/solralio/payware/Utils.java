/*
 * Static helpers for the payment screens: masking card numbers, expirations and text for display,
 * and mapping gateway codes to descriptions. Others build plain-text email bodies from result
 * vectors, format money to two decimals, run a Luhn card check, set button states and read streams
 * or files into strings. No method keeps state, and each works only on its arguments.
 */
package solralio.payware;

import android.graphics.Color;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import solralio.payware.data.DaySummaryRecordData;
import solralio.payware.data.TransactionSearchRecordData;

public class Utils 
{
	/**
	 * Keeps the first six and last four characters and stars the rest, so a 16-digit number shows
	 * 6 digits, 6 stars and 4 digits; strings of 10 or fewer characters come back unchanged.
	 */
	public static String MaskCreditCardNumber(String ccNumber)
	{
		String res = "";
		for(int i = 0; i < ccNumber.length(); i++)
		{
			if(i >= 6 && i < ccNumber.length() - 4)
				res+="*";
			else
				res+=ccNumber.charAt(i);
		}
		return res;
	}
	
	public static String MaskExpiration(String expiration)
	{
		String res = "";
		for(int i = 0; i < expiration.length(); i++)
		{
			if((i >= 0 && i <= 1) || (i >= 3 && i <= 4))
				res+="*";
			else
				res+=expiration.charAt(i);
		}
		return res;
	}
	
	/**
	 * Each line gets a trailing newline, including the last; a null stream yields an empty string.
	 * The stream is closed in the finally block even when reading throws.
	 */
	public static String convertStreamToString(InputStream is) throws IOException 
	{
		String res = "";
		if(is != null) 
		{
			StringBuilder sb = new StringBuilder();
			String line;
			try 
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) 
					sb.append(line).append("\n");
			} 
			finally 
			{
				is.close();
			}
			res = sb.toString();
		}
		return res;
	}
	
	/**
	 * Returns one star per character, so only the length shows.
	 */
	public static String MaskText(String text)
	{
		String res = "";
		for(int i = 0; i < text.length(); i++)
			res+="*";
		return res;
	}
	
	/**
	 * Each lookup tests the code in order and returns an empty string for any code not listed; a
	 * null code throws from equals.
	 */
	public static String GetAVSDescription(String code)
	{
		return code.equals("S") ? "Service not supported" : code.equals("E") ? "Not a mail/phone order" : code.equals("R") ? "Issuer system unavailable" : code.equals("U") ? "Address unavailable" : code.equals("N") ? "No address or zip match" : code.equals("Z") ? "5-digit zip match only" : code.equals("W") ? "9-digit zip match only" : code.equals("A") ? "Address match only" : code.equals("Y") ? "Exact match, 5 digit zip" : code.equals("X") ? "Exact match, 9 digit zip" : "";
	}

	public static String GetCVV2Description(String code)
	{
		return code.equals("U") ? "Issuer not certified and/or has not provided encryption keys" : code.equals("S") ? "Merchant indicated that CVV2 was not present on card" : code.equals("P") ? "Not processed" : code.equals("N") ? "CVV2 No Match" : code.equals("M") ? "CVV2 Match" : "";
	}
	
	public static String GetStatusDescription(String code)
	{
		return code.equals("-1") ? "SUCCESS" : code.equals("0") ? "UNKNOWN" : code.equals("1") ? "IN SETTLEMENT" : code.equals("2") ? "SETTLED" : code.equals("3") ? "CLEARED" : code.equals("4") ? "CAPTURED" : code.equals("5") ? "APPROVED" : code.equals("6") ? "DECLINED" : code.equals("7") ? "VOIDED" : code.equals("8") ? "DEFERRED" : code.equals("9") ? "ADMIN OK" : code.equals("10") ? "COMPLETED" : code.equals("11") ? "SYSTEM OK" : code.equals("12") ? "SUSPENDED" : code.equals("13") ? "RESTORED" : code.equals("14") ? "SYSTEM OK" : code.equals("15") ? "ENQUEUED" : code.equals("16") ? "PARTCOMP" : code.equals("17") ? "TIP MODIFIED" : code.equals("18") ? "ADD LEVEL3" : code.equals("19") ? "DELETE LEVEL3" : code.equals("30") ? "VERIFIED" : code.equals("31") ? "AUTHORIZED" : "";
	}

	/**
	 * Covers transaction states and gateway error codes in one chain, so the same code can map
	 * differently here than in GetStatusDescription.
	 */
	public static String GetResultDescription(String code)
	{
		return code.equals("-2") ? "XML Format Incorrect" : code.equals("-1") ? "SUCCESS" : code.equals("0") ? "UNKNOWN" : code.equals("2") ? "SETTLED" : code.equals("4") ? "CAPTURED" : code.equals("5") ? "APPROVED" : code.equals("6") ? "DECLINED" : code.equals("7") ? "VOIDED" : code.equals("10") ? "COMPLETED" : code.equals("16") ? "PARTCOMP" : code.equals("17") ? "TIP MODIFIED" : code.equals("21") ? "Settlement Scheduled" :
			code.equals("93") ? "Invalid Card Number" : code.equals("97") ? "Invalid Expiration Date" : code.equals("1010") ? "Invalid Amount" : code.equals("3100") ? "Incorrect USER_ID or USER_PW" : code.equals("3705") ? " Invalid REF_TROUTD. Either the TROUTD is incorrect or not eligible for performing transaction (possibly over 180days old)." : code.equals("3745") ? "The Only COMMANDS supported by REF_TROUTD are Sale, Pre-Auth, Voice-Auth, and Post-Auth. If any other command is sent, this error will be generated." : code.equals("2029999") ? "Incorrect CLIENT_ID, Invalid Merchant Key or Command not authorized." : code.equals("30000") ? "Backend Payment Engine is not accessible" : "";
	}
	
	/**
	 * A line of plus signs goes between records but not after the last; a null or empty vector
	 * gives an empty string.
	 */
	public static String GetEmailBodyFromSummaryRecord(Vector<DaySummaryRecordData> data)
	{
		String body = "";
		DaySummaryRecordData	curr;
		if(data != null)
		{
			for(int i = 0; i < data.size(); i++)
			{
				curr = data.elementAt(i);
				body+="Type : " + curr.COMMAND + "\n";
				body+="Item Count : " + curr.ITEMCOUNT + "\n";
				body+="Sale Amount : " + curr.SALE_AMOUNT + "\n";
				body+="Tip Amount : " + curr.TIP_AMOUNT + "\n";
				body+="Cashback Amount : " + curr.CASHBACK_AMNT + "\n";
				body+="Charge Total : " + curr.CHARGE_TOTAL;
				if(i != data.size()-1)
					body+="\n\n+++++++++++++++++++++++++++++\n\n";
			}
			return body;
		}
		else
		{
			return "";
		}
	}

	/**
	 * Same layout as the summary body, with one block per search record holding its id,
	 * authorization, type, amount, invoice and processor.
	 */
	public static String GetEmailBodyFromTransactionSearch(Vector<TransactionSearchRecordData> data)
	{
		String body = "";
		TransactionSearchRecordData	curr;
		if(data != null)
		{
			for(int i = 0; i < data.size(); i++)
			{
				curr = data.elementAt(i);
				body+="CTROUTD : " + curr.CTROUTD + "\n";
				body+="Authorization : " + curr.AUTH_CODE + "\n";
				body+="Type : " + curr.COMMAND + "\n";
				body+="Ammount : " + curr.TRANS_AMOUNT + "\n";
				body+="Invoice : " + curr.INVOICE + "\n";
				body+="Processor ID : " + curr.PROCESSOR_ID;
				if(i != data.size()-1)
					body+="\n\n+++++++++++++++++++++++++++++\n\n";
			}
			return body;
		}
		else
		{
			return "";
		}
	}

	
	/**
	 * 99999.99 is returned as a literal. Other values are rounded to two places and the fraction
	 * is padded to two digits: 1.5 becomes "1.5", splits into "1" and "5", and comes out "1.50".
	 */
	public static String FormatFloatToString(float value)
	{
		String s;
		if(value == 99999.99f)
		{
			s="99999.99";
		}
		else
		{
			String[] parts = String.valueOf(Round(value, 2)).split("\\.");
			if(parts.length > 0)
			{
				if(parts[1].length() < 2)
					parts[1]+="0";
				s=parts[0]+"."+parts[1];
			}
			else
			{
				s=parts[0]+".00";
			}
		}
		return s;
	}
	
	/**
	 * Drops every comma, so "1,234.50" becomes "1234.50".
	 */
	public static String RemoveComma(String val)
	{
		String res = "";
		int i;
		for(i = 0; i < val.length(); i++)
		{
			if(val.charAt(i) != ',')
				res+=val.charAt(i);
		}
		return res;
	}
	
	
	/**
	 * Scales by 10 to the power Rpl, rounds to the nearest integer and scales back: 3.456 with 2
	 * places gives 345.6, rounds to 346 and returns 3.46 within float precision.
	 */
	private static float Round(float Rval, int Rpl) 
	{
		float p = (float)Math.pow(10,Rpl);
		float tmp = Math.round(Rval * p);
		return tmp/p;
	}
	
	/**
	 * Grey text marks the disabled state; EnableButton restores black.
	 */
	public static void DisableButton(Button btn)
	{
		btn.setEnabled(false);
		btn.setTextColor(Color.GRAY);		
	}
	
	public static void EnableButton(Button btn)
	{
		btn.setEnabled(true);
		btn.setTextColor(Color.BLACK);		
	}
	
	/**
	 * Luhn check on the first evenCount+oddCount characters (13, 14, 15 or 16). Characters beyond
	 * 16 are not read. The multipliers are chosen so the last checked digit is never doubled.
	 * Doubled results of 10 or more have 9 subtracted, which gives their digit sum. Example:
	 * "4111111111111111" gives 8 + 7*2 + 8*1 = 30, which is valid. A non-digit character throws.
	 */
	public static boolean IsValidCreditCardNumber(String number)
	{
		if(number.length() >= 13)
		{
			int oddMultiplier,evenMultiplier,evenCount,oddCount,i;
			int evenDigits[],oddDigits[];
			evenCount = 8;
			oddCount = 8;
			oddMultiplier = 1;
			evenMultiplier = 2;
			// With 13 digits the last checked index, 12, is even, so even positions stay single
			// and odd ones are doubled; 15 digits does the same with 8 and 7 entries.
			if(number.length() == 13)
			{
				evenCount = 7;
				oddCount = 6;
				oddMultiplier = 2;
				evenMultiplier = 1;
			}
			// With 14 digits the last index, 13, is odd, so the default of doubling even positions
			// is kept, with 7 entries on each side.
			if(number.length() == 14)
			{
				evenCount = 7;
				oddCount = 7;
			}
			if(number.length() == 15)
			{
				oddCount = 7;
				oddMultiplier = 2;
				evenMultiplier = 1;
			}
			evenDigits = new int[evenCount];
			oddDigits = new int[oddCount];
			// Walks the checked positions from last to first; even indexes fill evenDigits[i/2]
			// and odd ones fill oddDigits[(i-1)/2].
			for(i = evenCount + oddCount - 1; i >= 0; i--)
			{
				if((i%2) == 0)
				{
					evenDigits[i/2] = Integer.parseInt(number.substring(i, i+1)) * evenMultiplier;
					if(evenDigits[i/2] >= 10)
					{
						evenDigits[i/2]-=9;
					}
				}
				else
				{
					oddDigits[(i-1)/2] = Integer.parseInt(number.substring(i, i+1)) * oddMultiplier;
					if(oddDigits[(i-1)/2] >= 10)
					{
						oddDigits[(i-1)/2]-=9;
					}
				}
			}
			int sum = 0;
			for(i = 0; i < evenCount; i++)
			{
				sum+=evenDigits[i];
			}
			for(i = 0; i < oddCount; i++)
			{
				sum+=oddDigits[i];
			}
			return sum % 10 == 0;
		}
		else
		{
			return false;
		}
	}
	
	public static int BooleanToInteger(boolean value)
	{
		return value ? 1 : 0;
	}
	
	/**
	 * Only 1 maps to true; 0, 2 or any other value gives false.
	 */
	public static boolean IntegerToBoolean(int value)
	{
		return value == 1;
	}
	
	/**
	 * The buffer is sized from the file length and filled by one read, then decoded with the
	 * platform default charset; the stream is closed in the finally block.
	 */
	public static String ReadFileAsString(String filePath) throws java.io.IOException
	{
	    byte[] buffer = new byte[(int) new File(filePath).length()];
	    BufferedInputStream f = new BufferedInputStream(new FileInputStream(filePath));
	    try
	    {
	        f.read(buffer);
	    }
	    finally
	    {
	        f.close();
	    }
	    return new String(buffer);
	}		
}
