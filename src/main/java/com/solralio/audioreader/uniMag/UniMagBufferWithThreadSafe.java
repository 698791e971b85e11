/*
 * Queues sample chunks under a lock. put appends one chunk, and get joins all queued chunks, in
 * order, into a single new array and clears the queue.
 */
package com.solralio.audioreader.uniMag;

import java.util.ArrayList;
import java.util.List;

final class UniMagBufferWithThreadSafe {
    private List<short[]> _listData = new ArrayList<short[]>();
    private Object _lock = new Object();

    public synchronized short[] get() {
        short[] theData = null;
        synchronized (_lock) {
            int i;
            int totalLen = 0;
            for (i = 0; i < _listData.size(); i++)
                totalLen += _listData.get(i).length;
            // With no data, or only empty chunks, get returns null. Chunks of 3 and 5 samples give
            // one 8-sample array.
            if (totalLen > 0) {
                theData = new short[totalLen];
                int offset = 0;
                for (i = 0; i < _listData.size(); i++) {
                    System.arraycopy(_listData.get(i), 0, theData, offset, _listData.get(i).length);
                    offset += _listData.get(i).length;
                }
                _listData.clear();
            }
        }
        return theData;
    }

    public synchronized void put(final short[] value) {
        synchronized (_lock) {
            _listData.add(value);
        }
    }
}
