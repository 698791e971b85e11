/*
 * One row of a day summary: a command, an item count and amount totals kept as strings, all
 * starting empty.
 */
package solralio.payware.data;

public class DaySummaryRecordData {
		
	public String COMMAND;
	public String ITEMCOUNT;
	public String SALE_AMOUNT;
	public String TIP_AMOUNT;
	public String CASHBACK_AMNT;
	public String CHARGE_TOTAL;
	
	public DaySummaryRecordData() {
		super();
		COMMAND = "";
		ITEMCOUNT = "";
		SALE_AMOUNT = "";
		TIP_AMOUNT = "";
		CASHBACK_AMNT = "";
		CHARGE_TOTAL = "";
	}
}
