/*
 * Feeds a list widget with one row per day-summary record. The framework asks getCount for the row
 * total and calls getView for each visible row. getView inflates the day_summary_list_adapter
 * layout only when no recycled row is offered, caches its six text views in a ViewHolder stored as
 * the row's tag, and copies six fields of the record at that position into them. The adapter reads
 * straight from the Vector it was given, so row count and contents follow that Vector's current
 * state.
 */
package solralio.payware.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import solralio.payware.R;
import solralio.payware.data.DaySummaryRecordData;

public class DaySummaryListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Vector<DaySummaryRecordData> mDaySummaryRecordDataVector;
	
	/**
	 * Caches a row's text views so a recycled row skips all six findViewById lookups; it is
	 * attached with setTag and read back with getTag.
	 */
	private class ViewHolder {
		TextView mTxtType;
		TextView mTxtItemCount;
		TextView mTxtSaleAmount;
		TextView mTxtTipAmount;
		TextView mTxtCashbackAmount;
		TextView mTxtChargeTotal;
	}

	public DaySummaryListAdapter(Context context, Vector<DaySummaryRecordData> daySummaryRecordDataVector) {
		mDaySummaryRecordDataVector  = daySummaryRecordDataVector;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mDaySummaryRecordDataVector.size();
	}

	public Object getItem(int position) {
		return mDaySummaryRecordDataVector.elementAt(position);
	}

	/**
	 * The row position doubles as the id, so ids do not stay with a record if the Vector is
	 * reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.day_summary_list_adapter, null);
			holder = new ViewHolder();
			holder.mTxtType = (TextView) convertView.findViewById(R.id.txtType);
			holder.mTxtItemCount = (TextView) convertView.findViewById(R.id.txtItemCount);
			holder.mTxtSaleAmount = (TextView) convertView.findViewById(R.id.txtSaleAmount);
			holder.mTxtTipAmount = (TextView) convertView.findViewById(R.id.txtTipAmount);
			holder.mTxtCashbackAmount = (TextView) convertView.findViewById(R.id.txtCashbackAmount);
			holder.mTxtChargeTotal = (TextView) convertView.findViewById(R.id.txtChargeTotal);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		DaySummaryRecordData daySummaryRecordData = mDaySummaryRecordDataVector.elementAt(position); 
			
		holder.mTxtType.setText(daySummaryRecordData.COMMAND);
		holder.mTxtItemCount.setText(daySummaryRecordData.ITEMCOUNT);
		holder.mTxtSaleAmount.setText(daySummaryRecordData.SALE_AMOUNT);
		holder.mTxtTipAmount.setText(daySummaryRecordData.TIP_AMOUNT);
		holder.mTxtCashbackAmount.setText(daySummaryRecordData.CASHBACK_AMNT);
		holder.mTxtChargeTotal.setText(daySummaryRecordData.CHARGE_TOTAL);
		return convertView;
	}
}
