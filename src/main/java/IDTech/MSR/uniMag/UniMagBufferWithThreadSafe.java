/*
 * Collects short-array chunks from callers of put and hands them out as one array from get. Both
 * methods guard the shared list with the same lock, and get concatenates every queued chunk in
 * insertion order and then empties the list.
 */
package IDTech.MSR.uniMag;

import java.util.ArrayList;
import java.util.List;

final class UniMagBufferWithThreadSafe
{
	private List<short[]> _listData = new ArrayList<short[]>();
	private Object _lock = new Object();

	public UniMagBufferWithThreadSafe()
	{
	}
	
	public synchronized short[] get()
	{
		short[] theData = null;
		synchronized (_lock) {
			int i;
			int totalLen= 0;
			for (i=0;i<_listData.size();i++)
				totalLen += _listData.get(i).length;
			// When the queued chunks hold no elements in total, get returns null and leaves any
			// zero-length chunks in the list.
			if (totalLen > 0) {
				theData = new short[totalLen];
				int offset= 0;
				for (i=0;i<_listData.size();i++) {
					System.arraycopy(_listData.get(i), 0, theData, offset,  _listData.get(i).length);
					offset += _listData.get(i).length;
				}
				_listData.clear();
			}
		}
		return theData;
	}
	

	public synchronized void put(short[] value)
	{

		synchronized (_lock) {
			_listData.add(value);
		}
	}
	
}
