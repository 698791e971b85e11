/*
 * Supplies rows for a transaction-log list. For each position getView reuses or inflates a
 * transaction_log_list_adapter row, keeps its five text views in a ViewHolder attached as the tag,
 * and fills them from the TransactionLogData at that position in the Vector handed to the
 * constructor. getCount and getItem read that same Vector live, so a position past its end makes
 * elementAt throw.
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
import solralio.payware.data.TransactionLogData;

public class TransactionLogListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Vector<TransactionLogData> mTransactionLogDataVector;
	
	private class ViewHolder {
		TextView mTxtType;
		TextView mTxtResult;
		TextView mTxtCTROUTD;
		TextView mTxtAccountNumber;
		TextView mTxtAmount;
	}

	public TransactionLogListAdapter(Context context, Vector<TransactionLogData> transactionLogDataVector) {
		mTransactionLogDataVector  = transactionLogDataVector;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mTransactionLogDataVector.size();
	}

	public Object getItem(int position) {
		return mTransactionLogDataVector.elementAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.transaction_log_list_adapter, null);
			holder = new ViewHolder();
			holder.mTxtType = (TextView) convertView.findViewById(R.id.txtType);
			holder.mTxtResult = (TextView) convertView.findViewById(R.id.txtResult);
			holder.mTxtCTROUTD = (TextView) convertView.findViewById(R.id.txtCTROUTD);
			holder.mTxtAccountNumber = (TextView) convertView.findViewById(R.id.txtAccountNumber);
			holder.mTxtAmount = (TextView) convertView.findViewById(R.id.txtAmount);
			convertView.setTag(holder);
		}
		else {
			// A recycled row already carries the ViewHolder set when it was first inflated, so its
			// views are reused as they are.
			holder = (ViewHolder) convertView.getTag();
		}
		
		TransactionLogData transactionLogData = mTransactionLogDataVector.elementAt(position); 

		holder.mTxtType.setText(transactionLogData.COMMAND);
		holder.mTxtResult.setText(transactionLogData.RESULT);
		// String.valueOf turns CTROUTD into text; a bare int passed to setText would instead be
		// looked up as a string resource id.
		holder.mTxtCTROUTD.setText(String.valueOf(transactionLogData.CTROUTD));
		holder.mTxtAccountNumber.setText(transactionLogData.ACCOUNT_NUMBER);
		holder.mTxtAmount.setText(transactionLogData.TRANS_AMOUNT);
			
		return convertView;
	}
}
