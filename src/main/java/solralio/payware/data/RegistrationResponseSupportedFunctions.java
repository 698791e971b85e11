/*
 * Groups the transaction types that a registration response lists for one function, such as
 * CREDIT, together with a processor name. The type vector is created empty so it can be iterated
 * at once.
 */
package solralio.payware.data;

import java.util.Vector;

public class RegistrationResponseSupportedFunctions {
	public String mFunctionId;
	public String mProcessorName;
	public Vector<RegistrationResponseSupportedFunctionsTransactionType> mTransactionTypeVector;
	
	public RegistrationResponseSupportedFunctions(){
		super();
		mTransactionTypeVector = new Vector<RegistrationResponseSupportedFunctionsTransactionType>(1, 1);
		
	}
}
