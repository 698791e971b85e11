/*
 * Builds a TransactionSearchResponseData from a transaction search XML response, driven by element
 * and text callbacks inherited from XMLResponseParserAbstract. StartElement remembers the current
 * element name and creates the response object at RESPONSE and a fresh record at each RECORD.
 * Characters then stores the element's text either on the response or on the open record.
 * EndElement clears the element name and, at the end of a RECORD, appends that record to the
 * response's vector. A RESPONSE element must start before any response-level text arrives, and
 * callers read the result through GetTransactionSearchResponseData once parsing finishes.
 */
package xml;

import java.util.Vector;

import org.xml.sax.Attributes;

import solralio.payware.data.TransactionSearchRecordData;
import solralio.payware.data.TransactionSearchResponseData;

public class XMLTransactionSearchResponseDataParser extends XMLResponseParserAbstract
{
    private final String TAG = "XMLTransactionSearchResponseDataParser";

    /**
     * Result object, null until a RESPONSE element starts; each RESPONSE start replaces it along
     * with any records collected so far.
     */
    private TransactionSearchResponseData mTransactionSearchResponseData;
    /**
     * Record being filled; non-null only from a RECORD start tag to its end tag. Whether it is
     * null decides where COMMAND text goes and whether record-only fields are stored at all.
     */
    private TransactionSearchRecordData mCurrTransactionSearchRecordData;

    /**
     * Name of the element whose text is expected. It is emptied at every end tag, so text arriving
     * after a closing tag matches no branch and is dropped.
     */
    private String mCurrElement = "";

    public XMLTransactionSearchResponseDataParser()
    {
    }

    /**
     * Response-level names are tested before the record check, so they always go to the response,
     * even inside a RECORD; for example, CLIENT_ID nested in a RECORD still sets the response's
     * CLIENT_ID. Each match assigns rather than appends, so the last text delivered for an element
     * is what remains.
     */
    @Override
    public void Characters(String aString)
    {       
        if (mCurrElement.equals("RETURN_FLD_HDRS"))                                                                                                                  
        {                                                   
            mTransactionSearchResponseData.RETURN_FLD_HDRS = aString; 
        }
        else if (mCurrElement.equals("CLIENT_ID"))                                                                                                                  
        {                                                   
            mTransactionSearchResponseData.CLIENT_ID = aString; 
        }
        else if (mCurrElement.equals("FORMAT"))                                                                                                                  
        {                                                   
            mTransactionSearchResponseData.FORMAT = aString;
        }
        else if (mCurrElement.equals("MERCHANTKEY"))                                                                                                                  
        {                                                   
            mTransactionSearchResponseData.MERCHANTKEY = aString;
        }
        else if (mCurrElement.equals("COMMAND"))                                                                                                                  
        {                                                   
            // COMMAND belongs to the current record when inside one, otherwise to the response
            if (mCurrTransactionSearchRecordData != null)
            {
                mCurrTransactionSearchRecordData.COMMAND = aString;
            }
            else
            {
                mTransactionSearchResponseData.COMMAND = aString;
            }
        }
        else if (mCurrElement.equals("FUNCTION_TYPE"))                                                                                                                  
        {                                                   
            mTransactionSearchResponseData.FUNCTION_TYPE = aString; 
        }
        else if (mCurrElement.equals("MAX_NUM_RECORDS_RETURNED"))                                                                                                                  
        {                                                   
            mTransactionSearchResponseData.MAX_NUM_RECORDS_RETURNED = aString; 
        }
        else if (mCurrElement.equals("NUM_RECORDS_FOUND"))                                                                                                                  
        {                                                   
            mTransactionSearchResponseData.NUM_RECORDS_FOUND = aString;
        }
        else if (mCurrTransactionSearchRecordData != null)
        {
            if (mCurrElement.equals("CTROUTD"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.CTROUTD = aString;
            }
            else if (mCurrElement.equals("PROCESSOR_ID"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.PROCESSOR_ID = aString;
            }
            else if (mCurrElement.equals("INVOICE"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.INVOICE = aString;
            }
            else if (mCurrElement.equals("ACCT_NUM"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.ACCT_NUM = aString;
            }
            else if (mCurrElement.equals("TRANS_AMOUNT"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.TRANS_AMOUNT = aString;
            }
            else if (mCurrElement.equals("TRANS_DATE"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.TRANS_DATE = aString;
            }
            else if (mCurrElement.equals("TRANS_TIME"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.TRANS_TIME = aString;
            }
            else if (mCurrElement.equals("STATUS_CODE"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.STATUS_CODE = aString;
            }
            else if (mCurrElement.equals("PAYMENT_TYPE"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.PAYMENT_TYPE = aString;
            }
            else if (mCurrElement.equals("PAYMENT_MEDIA"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.PAYMENT_MEDIA = aString;
            }
            else if (mCurrElement.equals("RESULT_CODE"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.RESULT_CODE = aString;
            }
            else if (mCurrElement.equals("AUTH_CODE") ||
                     mCurrElement.equals("R_AUTH_CODE"))                                                                                                                  
            {                                                   
                mCurrTransactionSearchRecordData.AUTH_CODE = aString;
            }
        }
    }

    /**
     * Success is flagged only when the end of the document is reached; mSuccessResponse comes from
     * the base class.
     */
    @Override
    public void EndDocument()
    {
        mSuccessResponse = true;
    }

    @Override
    public void EndElement(String aName)
    {
        // Cleared before the RECORD check so that whitespace or text after any closing tag is
        // never attributed to the element just closed.
        mCurrElement = "";

        if (aName.equals("RECORD"))
        {
            // Both objects are needed here: the record is appended to the response's vector only
            // if a RESPONSE is open. Otherwise the record object stays current.
            if ((mCurrTransactionSearchRecordData != null) &&
                (mTransactionSearchResponseData != null))
            {
                mTransactionSearchResponseData.mTransactionSearchRecordDataVector.add(mCurrTransactionSearchRecordData);
                // Resetting to null closes the record, so a following COMMAND goes to the response
                // and record-only text is ignored until the next RECORD.
                mCurrTransactionSearchRecordData = null;
            }
        }
    }

    /**
     * No setup is needed, because all state is created when the RESPONSE and RECORD start tags
     * arrive.
     */
    @Override
    public void StartDocument()
    {
    }

    @Override
    public void StartElement(String aName,
                             Attributes anAttributes)
    {
        if (aName.equals("RESPONSE"))
        {
            mTransactionSearchResponseData = new TransactionSearchResponseData();
            // The record list starts with a capacity of one and grows by one slot at a time as
            // records are appended.
            mTransactionSearchResponseData.mTransactionSearchRecordDataVector = new Vector<TransactionSearchRecordData>(1, 1);
        }
        else if (aName.equals("RECORD"))
        {
            // A new RECORD start replaces any record still open; a record without a matching end
            // tag is never added to the vector.
            mCurrTransactionSearchRecordData = new TransactionSearchRecordData();
        }

        // Set for every element, including RESPONSE and RECORD, whose own text matches no branch
        // in Characters.
        mCurrElement = aName;
    }
    
    /**
     * Returns null if no RESPONSE element was seen. Otherwise it returns the same object the
     * parser filled, not a copy.
     */
    public TransactionSearchResponseData GetTransactionSearchResponseData()
    {
        return(mTransactionSearchResponseData);
    }    
}
