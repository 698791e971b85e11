/*
 * Backs a list of transaction search results. Each getView call either inflates a
 * transaction_search_result_list_adapter row and caches its six text views in a ViewHolder tag, or
 * reuses a recycled row's holder. It then writes the command, CTROUTD, authorization code, amount,
 * invoice and processor id of the record at that position. Row count, items and ids all come from
 * the Vector passed in, whose reference is kept rather than copied, and the position serves as the
 * id.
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
import solralio.payware.data.TransactionSearchRecordData;

public class TransactionSearchResultListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Vector<TransactionSearchRecordData> mTransactionSearchRecordDataVector;
	
	private class ViewHolder {
		TextView mTxtType;
		TextView mTxtCTROUTD;
		TextView mTxtAuthorization;
		TextView mTxtAmount;
		TextView mTxtInvoice;
		TextView mTxtProcessorID;
	}

	public TransactionSearchResultListAdapter(Context context, Vector<TransactionSearchRecordData> transactionSearchRecordDataVector) {
		mTransactionSearchRecordDataVector  = transactionSearchRecordDataVector;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return mTransactionSearchRecordDataVector.size();
	}

	public Object getItem(int position) {
		return mTransactionSearchRecordDataVector.elementAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Inflating with a null parent returns the row unattached and leaves the list to add
			// it; the row root's own layout_ attributes then have no parent to apply against.
			convertView = mInflater.inflate(R.layout.transaction_search_result_list_adapter, null);
			holder = new ViewHolder();
			holder.mTxtType = (TextView) convertView.findViewById(R.id.txtType);
			holder.mTxtCTROUTD = (TextView) convertView.findViewById(R.id.txtCTROUTD);
			holder.mTxtAuthorization = (TextView) convertView.findViewById(R.id.txtAuthorization);
			holder.mTxtAmount = (TextView) convertView.findViewById(R.id.txtAmount);
			holder.mTxtInvoice = (TextView) convertView.findViewById(R.id.txtInvoice);
			holder.mTxtProcessorID = (TextView) convertView.findViewById(R.id.txtProcessorID);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every field is rewritten on each call, because a recycled row still shows the values of
		// whatever record it displayed before.
		TransactionSearchRecordData transactionSearchRecordData = mTransactionSearchRecordDataVector.elementAt(position); 

		holder.mTxtType.setText(transactionSearchRecordData.COMMAND);
		holder.mTxtCTROUTD.setText(transactionSearchRecordData.CTROUTD);
		holder.mTxtAuthorization.setText(transactionSearchRecordData.AUTH_CODE);
		holder.mTxtAmount.setText(transactionSearchRecordData.TRANS_AMOUNT);
		holder.mTxtInvoice.setText(transactionSearchRecordData.INVOICE);
		holder.mTxtProcessorID.setText(transactionSearchRecordData.PROCESSOR_ID);
			
		return convertView;
	}
}
