/*
 * Maps command codes to names: GetCommandName indexes msCommandList by code, so COMMAND_SALE (0)
 * gives "SALE" and COMMAND_REFUND (3) gives "REFUND".
 */
package solralio.payware;

public class CommandFactory 
{
	public static final int COMMAND_SALE = 0;
	public static final int COMMAND_PREAUTH = 1;
	public static final int COMMAND_VOICEAUTH = 2;
	public static final int COMMAND_REFUND = 3;
	public static final int COMMAND_DEVICE_SALE = 4;
	
	
	private static final CharSequence [] msCommandList = 
	{
		"SALE",
		"PRE_AUTH",
		"VOICE_AUTH",
		"REFUND"
	};
	
	public static final CharSequence [] GetCommandList()
	{
		return(msCommandList);
	}
	
	public static CharSequence GetCommandName(int command)
	{
		return(msCommandList[command]);
	}
}
