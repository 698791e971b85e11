/*
 * Holds a termination status, result code and response text, each initialised to an empty string.
 */
package solralio.payware.data;

public class SignatureResponseData 
{
	public String TERMINATION_STATUS;
	public String RESULT_CODE;
	public String RESPONSE_TEXT;

	public SignatureResponseData()
	{
		TERMINATION_STATUS = "";
		RESULT_CODE = "";
		RESPONSE_TEXT = "";
	}
}
