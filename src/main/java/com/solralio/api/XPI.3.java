package com.solralio.api;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class XPI extends Activity
{
 	public String currentCommand = "";				///< This is the command currently executing
 	public int responseCode = 0;					///< This is the response code returned from the last command

    public VFICardData vfiCardData = new VFICardData();

	boolean waitingForResponse = false;

	private int myLockCode;

	public int C25(int iScriptID, boolean bClear, int iNumScripts, String sData)
	{
		int response = 101;
		// Local command string; the currentCommand field is left unchanged by this command
		String currentCommand = "";
		waitingForResponse = true;
		
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();

		if ((iScriptID >= 0 && iScriptID <= 99) && (iNumScripts >= 0 && iNumScripts <= 99) && (sData != null))
		{
			try
			{
				pu8Data.write(currentCommand.getBytes());

				pu8Data.write(String.format("",iScriptID).getBytes());

				pu8Data.write((bClear) ? 0x30:0x31);
				pu8Data.write(String.format("",iNumScripts).getBytes());
				pu8Data.write(String.format("", (sData.length() / 2)).getBytes());
				pu8Data.write(sData.getBytes());
			}
			catch (IOException e)
			{
				responseCode = -5;
				return (response);
			}

			sendDataLRC(pu8Data,2);

			myLockCode=3000;
			response = returnResponseCode(false);
		}
		else
		{
			responseCode = -5;
		}

		return (response);
	}

	/**
	 * Top level command to prompt cardholder for transaction data.
	 * @see #C30(int,int,double,double) C30
	 *
	 * @param iTimeout Time (in seconds) for all prompts to complete.  Must not be 0.
	 * @param iLangCode Language code for cardholder prompting.
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other/Cashback amount (in units of currency used by the host).  Must not be negative.
	 * @return Error code or 0 if success
	 */
	public int getCardData(int iTimeout, int iLangCode, double dAmount, double dOtherAmount)
	{
		return (C30(iTimeout, iLangCode, dAmount, dOtherAmount));
	}

	public int C30(int iTimeout, int iLangCode, double dAmount, double dOtherAmount)
	{
		currentCommand = "";
		waitingForResponse = true;
		int response = 0;
		
		responseCode = -5;

		if (iTimeout == 0)
			return (-3);

		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		ByteArrayOutputStream pu8Params = new ByteArrayOutputStream();

		if (!((dAmount >= 0) && (dOtherAmount >= 0))) return ( responseCode );

		try
		{
			pu8Params.write(new byte[] {
					
				});

			pu8Params.write(new byte[] {
					
				});

			pu8Params.write(new byte[] {
					(byte) 0xC1,
					3,
					
					IntToBCD(1),
					IntToBCD(2),
					IntToBCD(7)
				});

			pu8Params.write(new byte[] {
					(byte) 0xC1,
					3,
					
					IntToBCD(10),
					IntToBCD(12),
					IntToBCD(13)
				});

			pu8Params.write(new byte[] {
					(byte) 0xC1,
					1,
					
					0
				});

			pu8Params.write(new byte[] {
					});

				
			pu8Params.write(new byte[] {
					(byte) 0xC1,
					0
					
				});

			if (dAmount > 0) {
				pu8Params.write(new byte[] {
				});

				String strAmt = (convertToCurrency(dAmount).replace(".", ""));
				int amt = (Integer.valueOf(strAmt));
				byte val = (byte) (amt >> 24 & 0xFF);
				pu8Params.write(val);
				
				val = (byte) (amt >> 16 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 8 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt & 0xFF);
				pu8Params.write(val);

				

				pu8Params.write(new byte[] {
					});

				amt = (Integer.valueOf((convertToCurrency(dAmount)).replace(".", "")));
				val = (byte) (amt >> 24 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 16 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 8 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt & 0xFF);
				pu8Params.write(val);

			}


			pu8Data.write(currentCommand.getBytes());		// Add on the command part of the packet

			pu8Data.write(new byte[] {(byte) (pu8Params.size() >> 8), (byte) pu8Params.size()});
			pu8Data.write(pu8Params.toByteArray());
		}
		catch (IOException | NumberFormatException e)
		{
			return (responseCode);
		}

		sendDataLRC(pu8Data,2);
		myLockCode=31000;

		response = ((iTimeout > 0) ? iTimeout * 1000 : 31000);
		myLockCode = response;
			
		response = returnResponseCode(false);
		if (vfiCardData.track2 == null)
		{
			response = -3;
			S00();
		}

		return (response);
	}

	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #returnResponseCode(boolean)
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, false, false, false, false, false, false, false, false));
	}

	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #C32
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, true, false, false, false, false, false, false));
	}

	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #C32
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @param bPINTryExceedStatus PIN try exceeded status setting
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, bPINTryExceedStatus));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, true, bPINTryExceedStatus, true, false, false, false, false));
	}

	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #C32
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @param bPINTryExceedStatus PIN try exceeded status setting
	 * @param bDisplayAmount Whether to display the transaction amount on the PIN pad
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, bPINTryExceedStatus, bDisplayAmount));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, true, bPINTryExceedStatus, true, bDisplayAmount, true, false, false));
	}


	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #C32
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @param bPINTryExceedStatus PIN try exceeded status setting
	 * @param bDisplayAmount Whether to display the transaction amount on the PIN pad
	 * @param bDisplayAppExpired Application expired setting
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount, boolean bDisplayAppExpired)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, bPINTryExceedStatus, bDisplayAmount, bDisplayAppExpired));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount, boolean bDisplayAppExpired)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, true, bPINTryExceedStatus, true, bDisplayAmount, true, bDisplayAppExpired, true));
	}

	private int _C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bUseDisplayResult, boolean bPINTryExceedStatus, boolean bUsePINTryExceedStatus, boolean bDisplayAmount, boolean bUseDisplayAmount, boolean bDisplayAppExpired, boolean bUseDisplayAppExpired)
	{
		currentCommand = "";
		
		boolean getResponse = false;

		if ((dAmount >= 0) && (dOtherAmount >= 0) && (psTags != null) && (psTags.length > 0))
		{
			getResponse = true;

			try
			{
				ByteArrayOutputStream pu8Tags = RetrieveTags(psTags);

				ByteArrayOutputStream pu8Params = new ByteArrayOutputStream();

				pu8Params.write(new byte[] {
					});

				String strAmt = (convertToCurrency(dAmount).
									replace(".", ""));
				long amt = Long.valueOf(strAmt);
				byte val = (byte) (amt >> 24 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 16 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 8 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt & 0xFF);
				pu8Params.write(val);

				pu8Params.write(new byte[] {
					});

				amt = (Long.valueOf(convertToCurrency(dAmount).replace(".", "")));
				val = (byte) (amt >> 24 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 16 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 8 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt & 0xFF);
				pu8Params.write(val);

				pu8Params.write(new byte[] {
					(byte) 0xC1,
					1,
					
					0
					});

				pu8Params.write(new byte[] {
					(byte) 0xC1,
					1,
					
					0
					});

				pu8Params.write(new byte[] {
					(byte) 0xC1,
					1,
					
					(byte) iMerchantDecision
					});

				if (bUseDisplayResult) {
					pu8Params.write(new byte[] {
					});
				}

				if (bUsePINTryExceedStatus) {
					pu8Params.write(new byte[] {
					});
				}

				if (bUseDisplayAmount) {
					pu8Params.write(new byte[] {
					});
				}

				if (bUseDisplayAppExpired) {
					pu8Params.write(new byte[] {
					});
				}

				pu8Params.write(0xE1);
				
				pu8Params.write((byte) pu8Tags.size());
				
				pu8Params.write(pu8Tags.toByteArray());

				ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();

				pu8Data.write(currentCommand.getBytes());
				
				pu8Data.write(new byte[] {(byte) (pu8Params.size() >> 8), (byte) pu8Params.size()});
				pu8Data.write(pu8Params.toByteArray());

				sendDataLRC(pu8Data,2);		// Issue the command
			}
			catch (IOException e)
			{
				getResponse = false;
				responseCode = -5;
			}
		}
		else
		{
			responseCode = -5;
		}

		myLockCode=31000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Completes a host online transaction.
	 *
	 * @param iHostDecision Host decision
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @param tags Hash Map of EMV tag values to send to the terminal.
	 * @return Error code or 0 if success
	 */
	public int completeOnlineEMV(int iHostDecision, boolean bDisplayResult, HashMap<String, byte[]> tags)
	{
		return (C34(iHostDecision, bDisplayResult, tags));
	}

	public int C34(int iHostDecision, boolean bDisplayResult, HashMap<String, byte[]> tags)
	{
		currentCommand = "";
		waitingForResponse = true;
		
		boolean getResponse = false;

		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		if (tags != null)
		{
			try
			{
				pu8Data.write(currentCommand.getBytes());

				ByteArrayOutputStream pu8Params = EncodeTagsC34(tags);

				data.write(new byte[] {
					(byte) 0xC1,
					1,
					(byte) iHostDecision
					});

				data.write(new byte[] {
					(byte) 0xC1,
					1,
					
					(byte) ((bDisplayResult) ? 1 : 0),
					(byte) 0xe1
					});

				data.write((byte) pu8Params.size());
				data.write(pu8Params.toByteArray());

				pu8Data.write(new byte[] {(byte) (data.size() >> 8), (byte) data.size()});
				pu8Data.write(data.toByteArray());
			}
			catch (IOException e)
			{
				responseCode = -5;
				return (returnResponseCode(true));
			}

			sendDataLRC(pu8Data,2);
			getResponse = true;
		}
		else
		{
			responseCode = -5;
		}

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Requests the values of the given EMV tags from the terminal.
	 *
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 *
	 * @return Error code or 0 if success
	 */
	public int getEMVTags(String[] psTags)
	{
		return (C36(psTags));
	}

	public int C36(String[] psTags)
	{
		currentCommand = "";
		waitingForResponse = true;
		
		boolean getResponse = false;

		ByteArrayOutputStream pu8Tags, pu8Param;

		if ((psTags != null) && (psTags.length > 0))
		{
			try
			{
				pu8Tags = RetrieveTags(psTags);

				pu8Param = new ByteArrayOutputStream();

				pu8Param.write(new byte[] {(byte) 0xE1, (byte)pu8Tags.size() });
				pu8Param.write(pu8Tags.toByteArray());

				ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();

				pu8Data.write(currentCommand.getBytes());

				pu8Data.write(new byte[]{(byte) (pu8Param.size() >> 8), (byte) pu8Param.size()});
				pu8Data.write(pu8Param.toByteArray());

				sendDataLRC(pu8Data,2);
				getResponse = true;
			}
			catch (IOException e)
			{
				responseCode = -5;
			}
		}
		else
		{
			responseCode = -5;
		}

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Creates a Certification Authority Public Key (CAPK) record in the terminal.
	 *
	 * @param sRID Registered ID for the public key.
	 * @param iPKIndex Index key for the public key.
	 * @param pu8Modulus Modulus of the public key.
	 * @param pu8Exponent Exponent of the public key.
	 * @param pu8Checksum Checksum of the key.  Must be 20 bytes long.
	 * @param expiryDate Date when key expires.
	 * @return Error code or 0 if success
	 */
	public int createCAPK(String sRID, int iPKIndex, byte[] pu8Modulus, byte[] pu8Exponent, byte[] pu8Checksum, Date expiryDate)
	{
		return (D11(sRID, iPKIndex, pu8Modulus, pu8Exponent, pu8Checksum, expiryDate));
	}

	public int D11(String sRID, int iPKIndex, byte[] pu8Modulus, byte[] pu8Exponent, byte[] pu8Checksum, Date expiryDate)
	{
		currentCommand = "";
		waitingForResponse = true;
		
		boolean getResponse = false;

		ByteArrayOutputStream pu8Data;
		ByteArrayOutputStream data;

		if ((sRID != null) && (pu8Modulus != null) && (pu8Exponent != null) && (pu8Checksum != null)
			&& (pu8Checksum.length == 20) && (expiryDate != null))
		{
			try
			{
				String sPKIndex = String.valueOf(iPKIndex);

				pu8Data = new ByteArrayOutputStream();

				pu8Data.write(currentCommand.getBytes());

				data = new ByteArrayOutputStream();
				data.write(String.format("", sRID.length()).getBytes());
				data.write(sRID.getBytes());
				data.write(String.format("", sPKIndex.length()).getBytes());
				data.write(sPKIndex.getBytes());
				data.write(String.format("", pu8Modulus.length).getBytes());
				data.write(pu8Modulus);
				data.write(String.format("", pu8Exponent.length).getBytes());
				data.write(pu8Exponent);
				data.write(pu8Checksum);

				data.write((byte)0x1C);				// Field separator, followed by the expiry day, month and year (last two digits)

				data.write(String.format("", expiryDate.getDate()).getBytes());
				data.write(String.format("", expiryDate.getMonth() + 1).getBytes());
				data.write(String.format("", expiryDate.getYear() % 100).getBytes());

				pu8Data.write((byte)(data.size() >> 8));
				pu8Data.write((byte)(data.size()));
				pu8Data.write(data.toByteArray());

				sendDataLRC(pu8Data,2);
				getResponse = true;
			}
			catch (IOException e)
			{
				responseCode = -5;
			}
		}
		else
		{
			responseCode = -5;
		}

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Clears out all the Certification Authority Public Keys (CAPK) in the terminal.
         *
         * @return Error code or 0 if success
         */
	public int clearCAPK()
	{
		return (D12());
	}

	public int D12()
	{
		currentCommand = "00";
		waitingForResponse = true;
		
		boolean getResponse = true;

			String pu8Data = new String();

			pu8Data = "";

			sendDataLRC(pu8Data,2);

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Updates the particular AID record in the terminal, allowing the calling application to modify AID properties.
	 *
	 * @param iRecNo AID record number
	 * @param iAIDNo AID number
	 * @param bPartialNameMatch Whether or not partial selection is supported.
	 * @param pu8SupportedAID Supported AID, at most 32 bytes.
	 * @param pu8TermAVN Terminal application version number, at most 6 bytes.
	 * @param pu8Term2ndAVN Second terminal application version number, at most 6 bytes.
	 * @param sRecommendedAIDName Recommended AID name, at most 16 characters.
	 * @return Error code or 0 if success
	 */
	public int updateAIDRecord(int iRecNo, int iAIDNo, boolean bPartialNameMatch, byte pu8SupportedAID[], byte pu8TermAVN[], byte pu8Term2ndAVN[], String sRecommendedAIDName)
	{
		return (D13(iRecNo, iAIDNo, bPartialNameMatch, pu8SupportedAID, pu8TermAVN, pu8Term2ndAVN, sRecommendedAIDName));
	}

	public int D13(int iRecNo, int iAIDNo, boolean bPartialNameMatch, byte pu8SupportedAID[], byte pu8TermAVN[], byte pu8Term2ndAVN[], String sRecommendedAIDName)
	{
		currentCommand = "00";
		waitingForResponse = true;
		
		boolean getResponse = false;

		ByteArrayOutputStream pu8Data;
		byte flags[] = new byte[4];

		if ((pu8SupportedAID != null) && (pu8SupportedAID.length <= 32)
			&& (pu8TermAVN != null) && (pu8TermAVN.length <= 6)
			&& (pu8Term2ndAVN != null) && (pu8Term2ndAVN.length <= 6)
			&& (sRecommendedAIDName != null) && (sRecommendedAIDName.length() <= 16))
		{
			try
			{
				pu8Data = new ByteArrayOutputStream();

				pu8Data.write("".getBytes());
				pu8Data.write(String.format("", iRecNo).getBytes());
				pu8Data.write(String.format("", iAIDNo).getBytes());
				pu8Data.write(pu8SupportedAID);
				for (int i = pu8SupportedAID.length; i < 32; i++) pu8Data.write(0x00);

				flags[0] = (byte)((bPartialNameMatch) ? 1 : 2);
				pu8Data.write(flags);

				pu8Data.write(pu8TermAVN);
				for (int i = pu8TermAVN.length; i < 6; i++) pu8Data.write(0x00);

				pu8Data.write(pu8Term2ndAVN);
				for (int i = pu8Term2ndAVN.length; i < 6; i++) pu8Data.write(0x00);

				pu8Data.write(sRecommendedAIDName.getBytes());
				for (int i = sRecommendedAIDName.length(); i < 16; i++) pu8Data.write(0x00);

				sendDataLRC(pu8Data,2);
				getResponse = true;
			}
			catch (IOException e)
			{
				responseCode = -5;
			}
		}
		else
		{
			responseCode = -5;
		}

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Updates an EMV configuration record in the terminal.
	 *
	 * @param iRecNo EMV configuration record number
	 * @param config EMV configuration data to write
	 *
	 * @return Error code or 0 if success
	 */
	public int updateEMVConfigRecord(int iRecNo, VFIEMVConfiguration config)
	{
		return (D14(iRecNo, config));
	}
 

}
