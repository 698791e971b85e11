/*
 * Decodes blocks of signed 16-bit audio samples into byte messages. wavDataParser is the entry
 * point. wavSearchData cuts out the span where the level leaves a quiet window, and holds pieces
 * that run off a block's end in _listData across calls. wavgetDataFromWaveParser then skips the
 * preamble found by wavPreAmbleProcess and decodes the rest with one of two run-length decoders
 * picked by iParserSwitch. The bytes either mark the reader _mr connected or, when framed as card
 * data, go to the callback. The setters must fill the thresholds and bounds first, and
 * setMsgReceiver must come before any data because _mr is used unchecked.
 */
package com.solralio.audioreader.uniMag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;


/**
 * An instance keeps per-stream state between calls (_LastFlag, _listData, fileIndex), so the
 * blocks of one recording have to reach the same instance in order.
 */
final class wavParser {	
	
	/**
	 * Quiet window for wavSearchData. A sample below _Low or above _High counts as signal, both
	 * when finding where a span starts and when scanning back from the block end for its last loud
	 * sample.
	 */
	short _Low   = 0;
	short _High  = 0;
	/**
	 * Narrower quiet band for ending a span. The span ends just before the first probed group of
	 * eight consecutive samples that all lie strictly between __Low and __High.
	 */
	short __Low  = 0;  
	short __High = 0;
	/**
	 * Level thresholds for the decoders. wavDataParser2SAvdUp treats a sample above highThreshold
	 * as high and below lowThreshold as low, and wavDataParser2S swaps these roles. Samples
	 * between the two leave the current level unchanged, which gives the decoders hysteresis.
	 */
	short highThreshold = 0;
	short lowThreshold = 0;
	/**
	 * Expected preamble amplitude. wavPreAmbleProcess accepts samples within 40 percent of it, so
	 * a base of 10000 gives the bands 6000..14000 and -14000..-6000, both exclusive at each end.
	 */
	double device_Apm_Base = 0;
	/**
	 * _LeftFlag means the last span found started within the block's first 10 samples. _RightFlag
	 * means it reached within 15 samples of the block end. _LastFlag means earlier pieces are
	 * waiting in _listData for their continuation.
	 */
	boolean _LeftFlag      = false;
	boolean _RightFlag     = false;
	boolean _LastFlag      = false; 
	boolean _FirstFlag     = false;
	
	/**
	 * Pieces of one span that crossed block boundaries, in arrival order. They are joined and
	 * cleared when the span closes.
	 */
	private List<short[]> _listData = new ArrayList<short[]>();
		
	/**
	 * Exclusive run-length bounds in samples. A run with minNum < length < maxNum counts as short
	 * and anything else as long. Both decoders, the preamble check and convertBBWave read them.
	 */
	int minNum     = 0;
	int maxNum     = 0;
	
	/**
	 * With these defaults wavPreAmbleProcess gets 48000 / 9600 = 5 samples per bit and 50 samples
	 * per 10-bit unit. Integer division drops any remainder.
	 */
	int sampleRate = 48000;
	int baudRate = 9600;	
	/**
	 * Divides the 30 ms preamble length to set how far past the first loud sample the amplitude
	 * check begins: 1440 / 10 = 144 samples at the defaults.
	 */
	short preAmbleFactor = 10;
	
	boolean _GotPreAmble = false;
	private boolean _bSaveLog = false;
	/**
	 * 0 selects wavDataParser2SAvdUp and rising zero crossings in the preamble search, and 1
	 * selects wavDataParser2S and falling ones. With any other value nothing is decoded.
	 */
	private int iParserSwitch = 0;
	
	/**
	 * Suffix that keeps file names apart within one second. It runs 0..1000 and then wraps to 0.
	 */
	private int fileIndex = 0; 
	/**
	 * Rate written into the saved WAV header and file name. It is independent of sampleRate, which
	 * only drives the preamble arithmetic.
	 */
	private int frequenceAudio = 32000; 
	
	/**
	 * Receives log lines and holds the connection and swipe state that decoded bytes are checked
	 * against.
	 */
	private uniMagReaderImpl _mr = null;	
	private String _strSaveLogFilePath = null;
	
	/**
	 * Gets accepted card data together with its leading flag byte.
	 */
	private uniMagReaderMsg callback;
	
	public wavParser(uniMagReaderMsg _callback){
		this.callback = _callback;
	}	
	
	/**
	 * Returns the sample index just past the preamble, or -1 if none is found before the buffer
	 * ends. It scans for a loud pulse and checks that samples a little later sit in the expected
	 * amplitude bands. It then aligns to a zero crossing and decodes 10-bit units one after
	 * another. Units equal to preAmbleUnitBits_bw are preamble, and the first other unit must
	 * differ from stopcharArray_bw in at most one bit. At least one preamble unit must come before
	 * that stop unit.
	 */
	private int wavPreAmbleProcess(short[] adBytes, int length) {
	
		int PreAmble_period = 30;
		// 30 ms of samples: 30 * (48000 / 1000) = 1440 at the default rate.
		int preAmbleLen = PreAmble_period * ( sampleRate / 1000 );

		double Init_Pulse   = 4000.0; 
		double neg_Init_Pulse = -(Init_Pulse);
		
		double Apm_Variation  = 0.4;
		double device_Apm_Hg  = device_Apm_Base  * ( 1 + Apm_Variation);
		double device_Apm_lw  = device_Apm_Base  * ( 1 - Apm_Variation);
		double neg_device_Apm_Hg  = -(device_Apm_Hg);
		double neg_device_Apm_lw  = -(device_Apm_lw);
		
		int preAmbleUnitLengthInBit      = 10;
		int samplePerBit        = sampleRate / baudRate;
		int BitsSamples = sampleRate * preAmbleUnitLengthInBit / baudRate; 
		
	    
	    double correlationThresh = 1;
			
		int counter         = 0;
		int counter2        = 0;	
		int counter2_last   = 0;
		
		// Preamble unit pattern 1100110010 for indices 0 to 9. A decoded unit must match it in
		// every position.
		short preAmbleUnitBits_bw[] = new short[preAmbleUnitLengthInBit];
		
		preAmbleUnitBits_bw[0] = 1;
		preAmbleUnitBits_bw[1] = 1;
		preAmbleUnitBits_bw[4] = 1;
		preAmbleUnitBits_bw[5] = 1;
		preAmbleUnitBits_bw[8] = 1;
		
		short[] preAmbleUnitBits_fw = new short[preAmbleUnitLengthInBit]; 
		
		int evaluate_num = PreAmble_period;
		
		// Stop unit pattern 1011010010. The unit after the preamble may differ from it in at most
		// one position.
		short stopcharArray_bw[] = new short[preAmbleUnitLengthInBit];
		stopcharArray_bw[0] = 1;
		stopcharArray_bw[2] = 1;
		stopcharArray_bw[3] = 1;
		stopcharArray_bw[5] = 1;
		stopcharArray_bw[8] = 1;
		
		boolean foundPreamble = false;
        
        searchLoop:
        while (true) {
                // A sample beyond +-4000 starts a candidate, and quieter samples just advance
                // counter.
                if ((adBytes[counter] > Init_Pulse) || (adBytes[counter] < neg_Init_Pulse)) {
                	
                    // Skips ahead past the leading edge, 1440 / 10 = 144 samples with the
                    // defaults.
                    counter2 = counter + preAmbleLen / preAmbleFactor;
                    // start of the last matched preamble unit
                    int preAmbleStart = counter2;
                    
                    // The amplitude check reads evaluate_num samples from counter2, so they must
                    // all fit in the buffer.
                    if (counter2 + evaluate_num >= length) {
                    	return -1;
                    }
 
                    int positive_num = 0;
                    int negative_num = 0;
                    int outlier_num  = 0;
                    for (int i = counter2; i < counter2 + evaluate_num; ) {
                    	
                        // The bands are exclusive, so a sample at exactly the base times 0.6 or
                        // 1.4 counts as an outlier.
                        if ((adBytes[i] > device_Apm_lw) && (adBytes[i] < device_Apm_Hg)) {                            
                            positive_num++;
                        } else if ((adBytes[i] > neg_device_Apm_Hg) && (adBytes[i] < neg_device_Apm_lw)) {                        	
                            negative_num++;
                        } else {                        	
                            outlier_num++;
                        }
                        
                        i++;
                                              
                    }
                     
                    // With 30 samples each limit is 6: at least 6 in the positive band, at least 6
                    // in the negative band and at most 6 outliers. Otherwise the pulse search
                    // jumps to counter2.
                    if (positive_num >= evaluate_num * 0.2 && negative_num >= evaluate_num * 0.2 && outlier_num <= evaluate_num * 0.2)                     
                    {
                        // Each pass aligns to an edge, decodes one 10-bit unit and compares it.
                        // Matching units repeat the loop, and the first mismatch leaves it.
                        while (true) {
                            int countofevent = 0; 
                            int evaluation_period = BitsSamples * 2;                             
                            
                            // step back to the edge where the preamble unit begins
                            for(int i = counter2 - 1; i >= counter2 - evaluation_period; i--) {
                            	// Switch 0 looks for a rise from negative to positive and switch 1
                            	// for a fall. The search covers up to 2 * BitsSamples samples
                            	// before counter2 (100 at the defaults), and if no edge qualifies
                            	// counter2 is left as it was.
                            	if (iParserSwitch == 0) {
                                    if (adBytes[i] < 0 && adBytes[i + 1] > 0) {
                                        // countofevent is the samples of the leading sign minus
                                        // the others, over the 2 * samplePerBit samples ending at
                                        // i. At 5 samples per bit, 7 negative out of 10 gives 7 -
                                        // 3 = 4, which is accepted, while 8 negative gives 6,
                                        // which is rejected.
                                        for (int k = i; k > i - samplePerBit * 2; k--) {
                                            if (adBytes[k] < 0) countofevent++;
                                            else countofevent--;
                                        }
                                        if (countofevent <= samplePerBit) {
                                            counter2 = i + 1;
                                            break;
                                        }
                                        
                                    }
                                } else {
                                    if (adBytes[i] > 0   && adBytes[i + 1] < 0) {
                                        for (int k = i; k > i - samplePerBit * 2; k--) {
                                            if (adBytes[k] > 0) countofevent++;
                                            else countofevent--;
                                        }
                                        // The test here is a strict <, but over 10 samples the
                                        // count is always even. So at 5 samples per bit, 7
                                        // positive (4) passes and 8 (6) fails, the same cutoff as
                                        // the branch above.
                                        if (countofevent < samplePerBit) {
                                            counter2 = i + 1;
                                            break;
                                        }
                                        
                                    }
                                    
                                }
                                countofevent = 0;
                            }
                            
                            // Stepping back landed on the same edge as before, so no progress was
                            // made and the outer search restarts one sample further on.
                            if (counter2 == counter2_last) {
                                counter++;
                                continue searchLoop;
                            }

                            counter2_last = counter2;
                        
                            // The unit decode below reads up to BitsSamples + samplePerBit samples
                            // from counter2, 55 at the defaults.
                            if ((counter2 + BitsSamples + samplePerBit) >= length) 
                            	return -1;
                       
                            int bit_num = 0 ;
                            int pos = counter2;
                            // Walks the signal run by run. Each iteration measures one run of
                            // same-sign samples starting at pos and turns it into one or two bits
                            // of that sign (+1 or -1).
                            while (pos < counter2 + BitsSamples + samplePerBit) {
                            	// A zero sample at pos counts as negative.
                            	short Pos_Neg_Indicator = (adBytes[pos] > 0) ? (short)1 : (short)(-1);   
                                int run_num  = 0;
                                
                                // count samples up to the next sign change, zero samples are skipped;
                                // a run that reaches the end of the buffer leaves the unit unfinished
                                int j = pos;
                                while (true) {
                                    if (j >= length)
                                        return -1;
                                    if (adBytes[j] != 0) {
                                        if (adBytes[j] * Pos_Neg_Indicator <= 0) {
                                            break;
                                        }
                                        run_num++;
                                    }
                                    j++;
                                }
                      
                                // A run strictly between minNum and maxNum gives one bit, and any
                                // other length, shorter or longer, gives two bits of the same
                                // sign. For example, with minNum 2 and maxNum 8 a run of 5 gives
                                // one bit and a run of 10 gives two.
                                if (run_num > minNum && run_num < maxNum) {
                                	preAmbleUnitBits_fw[bit_num] = Pos_Neg_Indicator;
                                    bit_num++; 
                                } else {
                                	preAmbleUnitBits_fw[bit_num] = Pos_Neg_Indicator;                          	          
                                    // The second copy is written only while bit_num is 7 or less,
                                    // so a long run landing on slot 8 or 9 fills just that one
                                    // slot.
                                    if (bit_num + 2 < preAmbleUnitLengthInBit) {
                                    	preAmbleUnitBits_fw[++bit_num] = Pos_Neg_Indicator;
                                    }
                                    bit_num++;
                                }
                                
                                // pos becomes the last sample of the run, and the pos++ below
                                // moves it to the first sample of the opposite sign. On the break
                                // pos stays on the last sample, which counter2 = pos + 1 relies
                                // on.
                                pos = j - 1;                              
                                if (bit_num >= preAmbleUnitLengthInBit) {
                                    // Signs become bits only once all ten slots are filled. Under
                                    // switch 0, +1 maps to 1 and -1 to 0, and under switch 1 the
                                    // mapping is reversed.
                                    for (bit_num = preAmbleUnitLengthInBit - 1; bit_num >= 0; bit_num--) {
                                    	if (preAmbleUnitBits_fw[bit_num] == 1) {
                                    		preAmbleUnitBits_fw[bit_num] = (short) ((iParserSwitch == 0) ? 1 : 0);
                                        } else {
                                        	preAmbleUnitBits_fw[bit_num] = (short) ((iParserSwitch == 0) ? 0: 1);
                                        }
                                    }
                                    break;
                                }
                                pos++;
                            }
                        
                            int correlateValue = 0 ;
                            // The XOR counts the positions where the decoded unit differs from the
                            // preamble pattern.
                            for (int i = 0; i < preAmbleUnitLengthInBit; i++) {
                                int tmp = preAmbleUnitBits_bw[i]  ^  preAmbleUnitBits_fw[i];
                                correlateValue += tmp;
                            }
                            // Any difference ends the preamble, and an exact match goes on to the
                            // next unit.
                            if (Float.compare(correlateValue, (float)correlationThresh) >= 0) {
                                break;
                            }

                            // The next unit starts on the sample after this one. preAmbleStart
                            // records that point, and the slots are cleared so the next unit
                            // starts empty.
                            counter2 = pos + 1;
                            preAmbleStart = counter2;
                        	
                            for (int i = 0; i < preAmbleUnitLengthInBit; i++)
                            	preAmbleUnitBits_fw[i] = 0;

                            foundPreamble = true;
                        }
                       
                        // The unit that ended the preamble is compared with the stop pattern, and
                        // more than one differing position rejects the whole candidate.
                        int correlateValue2 = 0;
                        for (int i = 0; i < preAmbleUnitLengthInBit; i++) {
                            int tmp = stopcharArray_bw[i] ^ preAmbleUnitBits_fw[i];                           
                            correlateValue2 += tmp;
                        }
                        if (Float.compare(correlateValue2, (float)correlationThresh) > 0) {
                            return -1;
                        }
                        
                        // A stop unit with no preamble unit before it is rejected.
                        if (!foundPreamble) {
                            return -1;
                        }
                        // Data starts two unit lengths past the start of the stop unit, which is
                        // preAmbleStart + 100 at the defaults.
                        return ( BitsSamples * 2 + preAmbleStart );
                    }
                    
                    // The band check failed, so the pulse search resumes from counter2, 144
                    // samples on at the defaults, with the slots cleared.
                    counter = counter2;
                    for (int i = 0; i < preAmbleUnitLengthInBit; i++)
                    	preAmbleUnitBits_fw[i] = 0;
                    continue;
                }
                
                // Reaching the end of the buffer without a qualifying pulse gives -1.
                counter++;
                if (counter >= length)	{
					return -1;
                }

            }
	}
	
	public void set_Low(short _low){	
		this._Low = _low;
	}
		
	public void set_High(short _high){
		this._High = _high;
	}
	
	public void set__Low(short _low){		
		this.__Low = _low;
	}
		
	public void set__High(short _high){
		this.__High = _high;
	}
	
	public void sethighThreshold(short _value){		
		this.highThreshold = _value;
	}
	
	public void setlowThreshold(short _value){		
		this.lowThreshold = _value;
	}
	
		
	public void setdevice_Apm_Base(double _base){		
		this.device_Apm_Base = _base;
	}
	
	/**
	 * The bounds are compared strictly, so setMin(2) with setMax(8) makes runs of 3 to 7 samples
	 * short.
	 */
	public void setMin(short _min){		
		this.minNum = _min;
	}
	
	public void setMax(short _max){		
		this.maxNum = _max;
	}
	
	/**
	 * Changes apply from the next preamble search, since every derived length there is recomputed
	 * on each call.
	 */
	public void setSampleRate(int _sr){		
		this.sampleRate = _sr;
	}
	
	public void setBaudRate(int _br){		
		this.baudRate = _br;
	}
	
	public void setPreAmbleFactor(short _pf){		
		this.preAmbleFactor = _pf;
	}
	
	/**
	 * Finds the loud span in one block. Using _LastFlag and _listData, it decides whether to
	 * return the span now, hold it for the next block, or first flush the held pieces. Returns the
	 * samples to decode, or null when nothing is complete yet.
	 */
	private short[] wavSearchData(short[] adBytes,int length){
		
		boolean _preMatch = false;
		boolean _isMatch = true;
		boolean _isStop = false;
		
		int i = 0;
		int _preCount = 0;
		int _nextCount = 0;
		int len = 0;
		
		do
		{
			// _preMatch stays false until a start is found, so i is bumped before the first test
			// and index 0 is never examined.
			if (!_preMatch)
				i++;

			// Fewer than 10 samples are left, so there is no span in this block. Blocks of 10
			// samples or fewer always end up here.
			if (i + 10 > length)
			{
				_preMatch = true;
				_isMatch = true;
				continue;
			}

			// The span begins one sample before the first loud one, at _preCount = i - 1. The end
			// search then skips ahead and probes every 8 samples, first at _preCount + 28.
			if (adBytes[i] < _Low || adBytes[i] > _High)
			{
				_preCount = i-1;
				_preMatch = true;
				i = _preCount + 10*2;
				
				do
				{
					if (!_isStop)
						i += 8;

					// No quiet group turned up before the last 10 samples, so the span runs to the
					// end of the block.
					if (i + 10 > length)
					{
						_isStop = true;
						_isMatch = false;
						_nextCount = length-1;
						len = _nextCount - _preCount + 1;
						continue;
					}

					// All eight samples i..i+7 must lie strictly inside the quiet band, and the
					// span then ends at i - 1. Example: a loud sample at 101 gives _preCount 100
					// and probes at 128, 136 and so on. If 136..143 are quiet, len = 135 - 100 + 1
					// = 36.
					if (adBytes[i] < __High && adBytes[i] > __Low
					 && adBytes[i + 1] < __High && adBytes[i + 1] > __Low
					 && adBytes[i + 2] < __High && adBytes[i + 2] > __Low
					 && adBytes[i + 3] < __High && adBytes[i + 3] > __Low
					 && adBytes[i + 4] < __High && adBytes[i + 4] > __Low
					 && adBytes[i + 5] < __High && adBytes[i + 5] > __Low
					 && adBytes[i + 6] < __High && adBytes[i + 6] > __Low
					 && adBytes[i + 7] < __High && adBytes[i + 7] > __Low)
					{
						_nextCount = i-1;
						len = _nextCount - _preCount + 1;
	                    _isStop = true;
	                    _isMatch = false;
					}

				} while (!_isStop);

				_preMatch = true;
			}

		} while (!_preMatch);
		
		// _isMatch stays true when no signal was found in this buffer
		if(_isMatch)
		{
			// There is no new span but pieces are held, so the held span ends here. The pieces are
			// joined in order and returned for decoding.
			if (_listData.size() > 0)
			{
				short[] allData = null;
				int totalLen = 0;
	            
				int j = 0;
	            for (j = 0; j < _listData.size(); j++) {
	                totalLen += _listData.get(j).length;                
	            }
	            
	            if (totalLen > 0) {
	                allData = new short[totalLen];
	                
	                int nIndex = 0;
	                for (j = 0; j < _listData.size(); j++) {
	                	short[] data = _listData.get(j);
	                	int lendata = data.length;
	                    System.arraycopy(data, 0, allData, nIndex, lendata);
	                    nIndex += lendata;
	                }
	                
	                _LastFlag = false;  
					_mr.WriteLogIntoFile("No string: old data return= " + _listData.size());	 
					_listData.clear();
	                return allData;

	            }

	            
			}
			
		}
		else
		{
			
			// Scans back from the block end for the last loud sample. A loud sample later than the
			// found end stretches len over any quiet gap in between.
			int allIndex = length-1;
			boolean bFindEnd = false;
			while(allIndex > _preCount)
			{
				if(adBytes[allIndex] < _Low || adBytes[allIndex] > _High)
				{
					bFindEnd = true;
					break;
				}
				else
				{
					allIndex--;
				}
			}

            
            if(bFindEnd && allIndex > _preCount + len)
            {
            	len =allIndex - _preCount;
            }
            
            
            // A span starting in the first 10 samples may continue a span held from the previous
            // block.
            if(_preCount < 10)
            {
            	_LeftFlag = true;
            }
            else
            {
            	_LeftFlag  = false;
            }
            
            // A span ending within 15 samples of the block end is extended to that end and may
            // continue in the next block. Example: with length 4096, _preCount 4000 and len 90,
            // 4090 > 4081, so len becomes 96.
            if(len + _preCount > length - 15)
            {
            	len = length-_preCount;
            	_RightFlag = true;
            }
            else
            {
            	_RightFlag = false;
            }
            
            
            // With nothing held, a span touching the block end is held and any other span is
            // returned at once. The else branch covers the case where pieces are already held.
            if (!_LastFlag)
            {
                if (_RightFlag)
                {
                	short[] wavValidateData = new short[len];
                	System.arraycopy(adBytes, _preCount, wavValidateData, 0, len);
                	_listData.add(wavValidateData);
                	_mr.WriteLogIntoFile("B->BB: size=+" + _listData.size());	    
                    _LastFlag = true;
                    
                    return null;
                }
                else
                {
                	short[] wavValidateData = new short[len];
                    System.arraycopy(adBytes, _preCount, wavValidateData, 0, len);
                    _LastFlag = false;  
                    _mr.WriteLogIntoFile("B->CC: data return, size=" + _listData.size());	     
                    return wavValidateData;
                }
                
            }
            else
            {
                // The held pieces are not continued by this span, so they are decoded at once with
                // bCombined false. The current span is then handled as if nothing had been held.
                if (!_LeftFlag)
                {
                    
                	 _LastFlag = false;             	 	 
                	 short[] allData = null;
                	 int totalLen = 0;
 	            
 	                 int j = 0;
 	                 for (j = 0; j < _listData.size(); j++) {
 	                     totalLen += _listData.get(j).length;                
 	                 }
 	            
 	                 if (totalLen > 0) {
 	                     allData = new short[totalLen];
 	                
 	                     int nIndex = 0;
 	                     for (j = 0; j < _listData.size(); j++) {
 	                    	short[] data = _listData.get(j);
 	                 	    int lendata = data.length;
 	                         System.arraycopy(data, 0, allData, nIndex, lendata);
 	                         nIndex += lendata;
 	                     }
 	                 	 
 	                     wavgetDataFromWaveParser(allData, allData.length, false);
 	                     _mr.WriteLogIntoFile("A->BB: data return, clear size = " + _listData.size());	
 	                     _listData.clear();
 	                    
 	                 }            
                	
                    if (_RightFlag)
                    {
                    	short[] wavValidateData = new short[len];
                    	System.arraycopy(adBytes, _preCount, wavValidateData, 0, len);                    	
                    	_listData.add(wavValidateData);
                    	_mr.WriteLogIntoFile("A->BB-AAA: size=+" + _listData.size());	    
                   		_LastFlag = true;
                        
                        return null;
                    }
                    else
                    {
                    	short[] wavValidateData = new short[len];
                        System.arraycopy(adBytes, _preCount, wavValidateData, 0,len);
                        _LastFlag = false;  
                    	_mr.WriteLogIntoFile("## A->BB-BBB: data return, size=" + _listData.size());	   
                        return wavValidateData; 
                    }
                }
                else
                {
                    // The span continues the held pieces and still reaches the block end, so it is
                    // appended and the wait goes on.
                    if (_RightFlag)
                    {
                    	short[] wavValidateData = new short[len];
                    	System.arraycopy(adBytes, _preCount, wavValidateData, 0,len);                    	
                    	_listData.add(wavValidateData);
                    	_mr.WriteLogIntoFile("A->AA-AAA: size=+" + _listData.size());
                    	_LastFlag = true;
                       
                        return null;
                    }
                    else
                    {
                    	// The span continues the held pieces and ends in this block, so it is
                    	// appended and everything is joined in order and returned as one span.
                    	short[] wavValidateData = new short[len];
                        System.arraycopy(adBytes, _preCount, wavValidateData, 0, len);                       
                        _listData.add(wavValidateData);
                        _mr.WriteLogIntoFile("A->AA-BBB: size=+" + _listData.size());                      
                        int totalLen = 0;
                        
                        int j = 0;
                        for (j = 0; j < _listData.size(); j++) {
                            totalLen += _listData.get(j).length;
                        }

                        _LastFlag = false;
                        _FirstFlag = false;
                        
                        if (totalLen > 0) {
                            short[] allData = null;
                            allData = new short[totalLen];
                           
                            int nIndex = 0;
                            for (j = 0; j < _listData.size(); j++) {
                            	short[] data = _listData.get(j);
                        	    int lendata = data.length;
                                System.arraycopy(data, 0, allData, nIndex, lendata);
                                nIndex += lendata;                                
                            }  
                            
                            _mr.WriteLogIntoFile("A->AA-BBB: data return, clear size = " + _listData.size());
                            _listData.clear();
                            
                            return allData;
                        }                           
                    }                   
                }
            }
            
		}
		
		// Reached when no span was found and no pieces are held.
		return null;		
	}
	
	public void setSaveLogEnable(boolean _bsavelog){
		this._bSaveLog = _bsavelog;
	}
	
	/**
	 * Decodes samples into bytes by measuring how long the level stays high or low. Each completed
	 * character gives one nibble: the first of a pair is the high nibble and the second the low
	 * nibble, and each pair yields one byte. Decoding starts at the first sample above
	 * highThreshold. Returns null when no byte was completed.
	 */
	private byte[] wavDataParser2SAvdUp(short[] wavData,int length){

		// Works on a copy, so forcing the last sample to 0 leaves the caller's array unchanged.
		short[] theBytes = new short[length];
		System.arraycopy(wavData, 0, theBytes, 0, length);

		List<Byte> decrypt = new ArrayList<Byte>();
		byte result = 0;
		
		int i = 0;
		int num = 0;
		int numchar = 0;

		boolean bit2  = false;
		boolean bit8  = false;
		boolean bit32  = false;
		boolean bit128  = false;

		theBytes[length-1] = 0;
		for (i = 0; i < length; i++)
		{
		    if (theBytes[i] > highThreshold)
		        break;
		}
		// Backs up one so the loop below begins on the first high sample. If no sample is above
		// highThreshold and highThreshold is not negative, i ends at length - 1 and the loop does
		// not run.
		i--;

		if (i < length)
		{
		    // numchar is the position within the current nibble: the first nibble starts at 1 and
		    // later ones at 0. num is the length of the current run, and starting it at -1 makes
		    // the first sample count as 0.
		    numchar = 1;
		    num = -1;
		    boolean binum = true;
		    boolean binum_sample = false;
		    boolean binum_startB = true;
		    
		    int sample_num = 0;
		    
		    boolean bfirst = true;
		    
		    byte last_1 = 0;
		    int y = 0;

		    for (y = i+1; y<length ; y++)
		    {

		        num++;
		        
		        // A position past 10 stops all decoding, including any byte not yet finished.
		        if (numchar > 10)
		            break;

		        // binum true means the level is high and the loop is waiting for a sample below
		        // lowThreshold.
		        if (binum)
		        {
		            if (theBytes[y] < lowThreshold)
		            {
		                binum = false;
		                // A short run moves the position on by 1, and the even positions 2, 4 and
		                // 6 set bit2, bit8 and bit32.
		                if (num > minNum && num < maxNum)
		                {
		                    switch (numchar)
		                    {
		                        case 0: binum_startB = false; break;
		                        case 2: bit2 = true; break;
		                        case 4: bit8 = true; break;
		                        case 6: bit32 = true; break;
		                        case 8:
		                            bit128 = true;
		                            sample_num = 0;
		                            
		                            // Looks at the next maxNum + 2 samples. If at least maxNum of
		                            // them are low, a long low tail follows, so y skips half of
		                            // them and the character is marked complete. Example with
		                            // maxNum 8: 9 low out of 10 moves y on by 4.
		                            for (int z = 0; z < maxNum + 2; z++)
		                            {
		                                if (z + y < length)
		                                    if (theBytes[z + y] < lowThreshold)
		                                        sample_num++;
		                            }
		                            
		                            if (sample_num >= maxNum)
		                            {
		                                y = y + sample_num / 2;
		                                binum_sample = true;
		                                numchar++;
		                            }
		                            
		                            break;
		                        case 9: binum_sample = true; break;
		                            
		                    }
		                    
		                    numchar++;
		                    num = 0;
		                    
		                }
		                else
		                {
		                    // A long run moves the position on by 2, and the position decides
		                    // whether the bit is set or cleared.
		                    switch (numchar)
		                    {
		                        case 0: binum_startB = true; break;
		                        case 1: bit2 = true; break;
		                        case 2: bit2 = false; break;
		                        case 3: bit8 = true; break;
		                        case 4: bit8 = false; break;
		                        case 5: bit32 = true; break;
		                        case 6: bit32 = false; break;
		                        case 7:
		                            bit128 = true;
		                            sample_num = 0;
		                            
		                            for (int z = 0; z < maxNum + 2; z++)
		                            {
		                                if (z + y < length)
		                                    if (theBytes[z + y] < lowThreshold)
		                                        sample_num++;
		                            }
		                            
		                            if (sample_num >= maxNum)
		                            {
		                                y = y + sample_num / 2;
		                                binum_sample = true;
		                                numchar++;
		                            }
		                            
		                            break;
		                        case 8: bit128 = false; binum_sample = true; break;
		                        // A position not listed ends the loop by pushing y to length.
		                        default: y = length;
		                            break;	                                         
		                    }

		                    numchar = numchar + 2;
		                    num = 0;
		                }

		                // The character is complete, so the four bit flags are folded into a
		                // nibble and everything is reset for the next one.
		                if (binum_startB && binum_sample)
		                {
		                	// The first character of a pair is the high nibble: bit2 and bit32 set
		                	// give 0x10 + 0x40 = 0x50.
		                	if (bfirst){
		                		last_1 = 0;
		                		bfirst = false;
		                		if (bit2)
		                			last_1 += 0x10;
		                		if (bit8)
		                			last_1 += 0x20;
		                		if (bit32)
		                			last_1 += 0x40;
		                		if (bit128)
		                			last_1 += 0x80;
		                		
		                		binum_startB = false;
			                    binum_sample = false;                        
			                    bit2 = false;
			                    bit8 = false;
			                    bit32 = false;
			                    bit128 = false;
			                    binum = false;
			                    num = 0;
			                    numchar = 0; 
		                		
		                	}
		                	else
		                	{
		                		// The second character adds the low nibble and emits the byte:
		                		// 0x50 with bit8 set gives 0x52.
		                		bfirst = true;
		                		if (bit2)
		                			last_1 += 0x1;
		                		if (bit8)
		                			last_1 += 0x2;
		                		if (bit32)
		                			last_1 += 0x4;
		                		if (bit128)
		                			last_1 += 0x8;
		                		
		                		result = last_1; 
		                		
		                		decrypt.add(Byte.valueOf(result));

			                    binum_startB = false;
			                    binum_sample = false;                        
			                    bit2 = false;
			                    bit8 = false;
			                    bit32 = false;
			                    bit128 = false;
			                    binum = false;
			                    num = 0;
			                    numchar = 0;  
			                                  			
		                	}
		                    
		                }
		                
		            }
		        }
		        else
		        {
		            // binum false means the level is low and the loop is waiting for a sample
		            // above highThreshold. The position rules mirror the high branch.
		            if (theBytes[y] >  highThreshold)
		            {
		                binum = true;
		                if (num > minNum && num < maxNum)
		                {
		                    switch (numchar)
		                    {
		                        case 0: binum_startB = true; break;
		                        case 1:
		                        case 3:
		                        case 5:
		                        case 7: break;
		                        case 2: bit2 = false; break;
		                        case 4: bit8 = false; break;
		                        case 6: bit32 = false; break;
		                        case 8: bit128 = false; break;
		                        default:
		                            y = length;
		                            break;
		                    }
		                    numchar++;
		                    num = 0;
		                }
		                else
		                {
		                    switch (numchar)
		                    {
		                        // case 0 falls through to case 1
		                        case 0: binum_startB =  false;
		                        case 1: bit2 = false; break;
		                        case 2: bit2 = true; break;
		                        
		                        case 3: bit8 = false; break;
		                        case 4: bit8 = true; break;
		                        
		                        case 5: bit32 = false; break;
		                        case 6: bit32 = true; break;
		                        
		                        case 7: bit128 = false; break;
		                        default:
		                            y = length;
		                            break;
		                    }                                
		                    numchar = numchar + 2;
		                    num = 0;
		                }
		            }
		        }

		    }
		    
		    theBytes = null; 
		}
		
		// Copies the collected bytes into an array in decode order.
		int iLength = decrypt.size();
		if(iLength > 0)
		{
			byte[] asciiBytes = new byte[iLength];
			
			for (int z = 0; z < iLength; z++) {
				asciiBytes[z] = decrypt.get(z).byteValue();			}
			
			decrypt.clear();
			
			return asciiBytes;
		}
		
		
		return null; 
		
	}
	
	/**
	 * Same decoder as wavDataParser2SAvdUp with the signal inverted. It starts at the first sample
	 * below lowThreshold, and every high and low test is swapped, so the same bit and nibble rules
	 * apply to the opposite polarity.
	 */
	private byte[] wavDataParser2S(short[] wavData,int length){
		
		short[] theBytes = new short[length];
		System.arraycopy(wavData, 0, theBytes, 0, length);
		
		List<Byte> decrypt = new ArrayList<Byte>();
		byte result = 0;
		
		int i = 0;
		int num = 0;
		int numchar = 0;

		boolean bit2  = false;
		boolean bit8  = false;
		boolean bit32  = false;
		boolean bit128  = false;

		theBytes[length-1] = 0;
		for (i = 0; i < length; i++)
		{
		    if (theBytes[i] < lowThreshold)
		        break;
		}
		// Backs up to the first low sample. If no sample is below lowThreshold and lowThreshold is
		// not positive, the loop does not run.
		i--;

		if (i < length)
		{
		    numchar = 1;
		    num = -1;
		    boolean binum = true;
		    boolean binum_sample = false;
		    boolean binum_startB = true;
		    
		    int sample_num = 0;
		    
		    boolean bfirst = true;
		    
		    byte last_1 = 0;
		    int y = 0;

		    for (y = i+1; y<length ; y++)
		    {

		        num++;
		        
		        if (numchar > 10)
		            break;

		        if (binum)
		        {
		            // Leaving the active level here means rising above highThreshold, the opposite
		            // of wavDataParser2SAvdUp.
		            if (theBytes[y] > highThreshold)
		            {
		                binum = false;
		                if (num > minNum && num < maxNum)
		                {
		                    switch (numchar)
		                    {
		                        case 0: binum_startB = false; break;
		                        case 2: bit2 = true; break;
		                        case 4: bit8 = true; break;
		                        case 6: bit32 = true; break;
		                        case 8:
		                            bit128 = true;
		                            sample_num = 0;
		                            
		                            // This look-ahead counts high samples instead of low ones.
		                            for (int z = 0; z < maxNum + 2; z++)
		                            {
		                                if (z + y < length)
		                                    if (theBytes[z + y] > highThreshold)
		                                        sample_num++;
		                            }
		                            
		                            if (sample_num >= maxNum)
		                            {
		                                y = y + sample_num / 2;
		                                binum_sample = true;
		                                numchar++;
		                            }
		                            
		                            break;
		                        case 9: binum_sample = true; break;
		                            
		                    }
		                    
		                    numchar++;
		                    num = 0;
		                    
		                }
		                else
		                {
		                    switch (numchar)
		                    {
		                        case 0: binum_startB = true; break;
		                        case 1: bit2 = true; break;
		                        case 2: bit2 = false; break;
		                        case 3: bit8 = true; break;
		                        case 4: bit8 = false; break;
		                        case 5: bit32 = true; break;
		                        case 6: bit32 = false; break;
		                        case 7:
		                            bit128 = true;
		                            sample_num = 0;
		                            
		                            for (int z = 0; z < maxNum + 2; z++)
		                            {
		                                if (z + y < length)
		                                    if (theBytes[z + y] > highThreshold)
		                                        sample_num++;
		                            }
		                            
		                            if (sample_num >= maxNum)
		                            {
		                                y = y + sample_num / 2;
		                                binum_sample = true;
		                                numchar++;
		                            }
		                            
		                            break;
		                        case 8: bit128 = false; binum_sample = true; break;
		                        default: y = length;
		                            break;	                                         
		                    }

		                    numchar = numchar + 2;
		                    num = 0;
		                }

		                if (binum_startB && binum_sample)
		                {
		                	if (bfirst){
		                		last_1 = 0;
		                		bfirst = false;
		                		if (bit2)
		                			last_1 += 0x10;
		                		if (bit8)
		                			last_1 += 0x20;
		                		if (bit32)
		                			last_1 += 0x40;
		                		if (bit128)
		                			last_1 += 0x80;
		                		
		                		binum_startB = false;
			                    binum_sample = false;                        
			                    bit2 = false;
			                    bit8 = false;
			                    bit32 = false;
			                    bit128 = false;
			                    binum = false;
			                    num = 0;
			                    numchar = 0; 
		                		
		                	}
		                	else
		                	{
		                		bfirst = true;
		                		if (bit2)
		                			last_1 += 0x1;
		                		if (bit8)
		                			last_1 += 0x2;
		                		if (bit32)
		                			last_1 += 0x4;
		                		if (bit128)
		                			last_1 += 0x8;
		                		
		                		result = last_1; 
		                		
		                		decrypt.add(Byte.valueOf(result));

			                    binum_startB = false;
			                    binum_sample = false;                        
			                    bit2 = false;
			                    bit8 = false;
			                    bit32 = false;
			                    bit128 = false;
			                    binum = false;
			                    num = 0;
			                    numchar = 0;  
			                                  			
		                	}
		                    
		                }
		                
		            }
		        }
		        else
		        {
		            if (theBytes[y] <  lowThreshold)
		            {
		                binum = true;
		                if (num > minNum && num < maxNum)
		                {
		                    switch (numchar)
		                    {
		                        case 0: binum_startB = true; break;
		                        case 1:
		                        case 3:
		                        case 5:
		                        case 7: break;
		                        case 2: bit2 = false; break;
		                        case 4: bit8 = false; break;
		                        case 6: bit32 = false; break;
		                        case 8: bit128 = false; break;
		                        default:
		                            y = length;
		                            break;
		                    }
		                    numchar++;
		                    num = 0;
		                }
		                else
		                {
		                    switch (numchar)
		                    {
		                        // case 0 falls through to case 1
		                        case 0: binum_startB =  false;
		                        case 1: bit2 = false; break;
		                        case 2: bit2 = true; break;
		                        
		                        case 3: bit8 = false; break;
		                        case 4: bit8 = true; break;
		                        
		                        case 5: bit32 = false; break;
		                        case 6: bit32 = true; break;
		                        
		                        case 7: bit128 = false; break;
		                        default:
		                            y = length;
		                            break;
		                    }                                
		                    numchar = numchar + 2;
		                    num = 0;
		                }
		            }
		        }

		    }
		    
		    theBytes = null; 
		}
		
		int iLength = decrypt.size();
		if(iLength > 0)
		{
			byte[] asciiBytes = new byte[iLength];
			
			for (int z = 0; z < iLength; z++) 
				asciiBytes[z] = decrypt.get(z).byteValue();				
			
			decrypt.clear();
			
			return asciiBytes;
		}
		
		return null; 
		
	}
	
	public void setParserSwitch(int parserSwitch){		
		this.iParserSwitch = parserSwitch;
	}
	
	public int getParserSwitch(){		
		return this.iParserSwitch;
	}
	
	/**
	 * Public entry for each block. It extracts a complete span, if there is one, and decodes it
	 * with bCombined true, so a saved file gets no X_ prefix.
	 */
	public void wavDataParser(short[] wavData,int length){
		
		short[] wavValidateData = wavSearchData(wavData, length);
				
		if(wavValidateData != null && wavValidateData.length>0)
		{
			wavgetDataFromWaveParser(wavValidateData, wavValidateData.length, true);
			wavValidateData = null;
		}
					
	}
	
	/**
	 * Drops the first byte (a flag) and checks the framing of the rest. With flag bit 0x04 clear,
	 * the data must end with 0x0D; with it set, it must start with 0x02 and end with 0x03.
	 * isCardData[0] is set true only on a framing match. Other data gives null unless the raw
	 * bytes start with "IDT"; fewer than 2 bytes gives null.
	 */
	private byte[] getValidData(byte[] __MSRData, boolean[] isCardData)
	{
		if(__MSRData.length >= 2)
		{
			// Only bit 0x04 of the leading byte is kept, and it picks which framing rule applies.
			byte flag = (byte) (__MSRData[0] & 0x04);
			byte[] cardData = new byte[__MSRData.length - 1];
			System.arraycopy(__MSRData, 1, cardData, 0, (__MSRData.length - 1));

			StringBuffer iSB = new StringBuffer();

			for (int n = 0; n < cardData.length; n++) {
				// Each byte becomes two lowercase hex digits, so endsWith and startsWith test
				// whole bytes. For example, 0x0D becomes d, which is padded to 0d.
				String stmp = Integer.toHexString(cardData[n] & 0xFF);
				iSB.append((stmp.length() == 1) ? "0" + stmp : stmp);
			}
			String strStop = iSB.toString();
			if (flag == 0x00 && strStop.endsWith("0d")) {
				isCardData[0] = true;
			} else if (flag == 0x04 && strStop.endsWith("03") && strStop.startsWith("02")) {
				isCardData[0] = true;
			} else if (!(new String(__MSRData).startsWith("IDT"))) {  
				cardData = null;
			}

			return cardData;
		}
			return null;
	}	
	/**
	 * Decodes one span: it strips the preamble, runs the decoder chosen by iParserSwitch and acts
	 * on the bytes. Returns true when they were a connect reply, a short TSPPMSR or IDT message,
	 * or card data handed to the callback, and false in any other case.
	 */
	public boolean wavgetDataFromWaveParser(short[] wavData,int length, boolean bCombined){
		
		boolean isGetStringOkay = false;
		
		short[] wavParserDataTmp    = null; 
		short[] wavValidateData     = wavData;
		String strFileName = null;
		
		int wavValidateDataLength = wavValidateData.length;
		// The preamble search runs on the whole span, before the optional save.
		int wavParserRemovePreamble = wavPreAmbleProcess(wavValidateData, wavValidateDataLength);
		
		// The save happens whether or not a preamble is found.
		if(_bSaveLog)
			strFileName = writethedata(wavData,wavData.length,bCombined);
	
		_mr.WriteLogIntoFile ("preAmbleEndPnt is " + String.valueOf(wavParserRemovePreamble)
								     + "total length is " + wavValidateDataLength
								     + "iParserSwithch is " + String.valueOf(iParserSwitch)
								     + "  file is " + strFileName);  
		
					
		// No preamble, or no samples left after it, means nothing is decoded.
		if (wavParserRemovePreamble == -1 || wavParserRemovePreamble >= wavValidateData.length) {
			isGetStringOkay = false;
			return isGetStringOkay;
		} else {
			
			// Copies the samples after the preamble, and the check above guarantees there is at
			// least one.
			wavValidateDataLength = wavValidateData.length - wavParserRemovePreamble;	
			if(wavValidateDataLength>0){
				wavParserDataTmp = new short[wavValidateDataLength];
				
				System.arraycopy(wavValidateData, wavParserRemovePreamble, wavParserDataTmp, 0, wavValidateDataLength);
			}
			
			byte[] __MSRData = null;   
			
			// Values other than 0 and 1 leave __MSRData null, so the call returns false.
			switch(iParserSwitch){
			case 0:
				__MSRData = wavDataParser2SAvdUp(wavParserDataTmp, wavParserDataTmp.length);
				break;
			case 1:
				__MSRData = wavDataParser2S(wavParserDataTmp, wavParserDataTmp.length);
				break;
			}
			
			wavParserDataTmp = null;
			
			if(__MSRData != null && __MSRData.length>0)
			{		
						
				// Before connection only a reply starting with IDT counts. It marks _mr connected,
				// and nothing else is done with it.
				if (_mr.getConnected() == false) {
					String strRet = new String(__MSRData);
					if (strRet.startsWith("IDT")) {
						_mr.setConnected();
						isGetStringOkay = true;
					}
				} else
				{
					// Once connected, data is used only while _mr expects a swipe.
					if (_mr.getIsToSwipeCard()) {
						// The callback gets the whole first byte, while getValidData looks only at
						// its 0x04 bit.
						byte flagOfCardData = __MSRData[0];
						boolean[] isCardData = { false }; 
						byte[] validData = getValidData(__MSRData, isCardData);
						if (validData != null) {
							String strCardData = new String(validData);

							if (strCardData != null) {
								int id = strCardData.indexOf("TSPPMSR");
								// Short status text is accepted without calling the callback. It
								// needs TSPPMSR at offset 0 to 2 or an IDT prefix, and fewer than
								// 15 characters. For example, a 9-character text with TSPPMSR at
								// offset 1 qualifies, but a 15-character one does not.
								if((((id>=0 && id<=2)) || strCardData.startsWith("IDT")) && strCardData.length() < 15)
								{
									isGetStringOkay = true;
								}
								else if (_mr.isSwipeCardTimeout() == false) {

									if (isCardData[0]) {
										_mr.setSwiptedOkCard();
										callback.onReceiveMsgCardData(flagOfCardData, validData);
										isGetStringOkay = true;
									}
		
									if (isCardData[0] == false) {
										_mr.WriteLogIntoFile("### Format not supported :" + validData.toString());
									}
								}
							}
						} else {
							isGetStringOkay = false;
						}
					} else {
						isGetStringOkay = false;
					}
				}
			}					
		}

		return isGetStringOkay;	
	}
	
	public void setFrequenceAudio(int fa){
		this.frequenceAudio = fa;
	} 	
	
	/**
	 * Saves the samples as a 16-bit WAV file in the log directory after first removing older
	 * capture files. Returns the bare file name, even when opening or writing fails.
	 */
	private String writethedata(short[] data,int length,boolean bInternal) {
		RandomAccessFile fisWriter = null;


		deleteOldLogFiles();

		Calendar c = Calendar.getInstance();

		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		// Example: day 5 at 14:03:07 with frequenceAudio 32000 and fileIndex 2 gives
		// OOPCM_5_14_3_7_32000_2.wav. The fields are not zero-padded.
		String strFileN = String.format("OOPCM_%d_%d_%d_%d_%d_%d.wav", mDay, mHour, mMinute, second, frequenceAudio, fileIndex);
		_mr.WriteLogIntoFile ("FileName=" + strFileN);
		fileIndex++;
		if(fileIndex>1000)
			fileIndex = 0;
		
		String strFileName;
		// Spans decoded from held pieces (bInternal false) get an X_ prefix.
		if (bInternal)
			strFileName = _strSaveLogFilePath + File.separator + strFileN;
		else
			strFileName = _strSaveLogFilePath + File.separator + "X_" + strFileN;

		try {
			// The file is opened read-write so the size fields can be patched after the samples
			// are written.
			fisWriter = new RandomAccessFile(strFileName, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return strFileN;
		}
		
		// A 44-byte RIFF/WAVE header is written first. Its size and rate fields at offsets 4, 24,
		// 28 and 40 are overwritten below.
		byte[] wav_template = new byte[]{ 
				'R', 'I', 'F', 'F',
				'0', 0, 0, 0,
				'W', 'A', 'V', 'E',
				'f', 'm', 't', ' ', 
				0x10, 0, 0, 0, 
				1, 0,
				1, 0, 
				(byte) 0x80, (byte) 0xBB, 0, 0, 
				0, (byte) 0x77, (byte) 0x01, 0, 
				2, 0, 
				16, 0,
				'd', 'a', 't', 'a', 
				0, 0, 0, 0, 
				};

		try {
			fisWriter.write(wav_template);
		} catch (IOException e1) {
			e1.printStackTrace();
			if(fisWriter != null)
				try {
					fisWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			return strFileN;
		}
		
		// Samples are written little-endian, low byte first, so -2 (0xFFFE) becomes FE FF.
		byte[] iBuffer =  new byte[length*2];
			
		for (int i = 0; i < length; i++) {
			iBuffer[i * 2] = (byte) (data[i] & 0xff);
			iBuffer[i * 2 + 1] = (byte) ((data[i] >> 8) & 0xff);
		}

		int n = length * 2;

		try {
			fisWriter.write(iBuffer);
			iBuffer = null;
		} catch (IOException e) {
			e.printStackTrace();
			if(fisWriter != null)
				try {
					fisWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}	
			return strFileN;
		}
		
		try {
			// A 10 ms pause comes before the header patch. An interrupt closes the file and
			// returns without patching.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();			
			if(fisWriter != null)
				try {
					fisWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}	
			
			return strFileN;
		}	
				
  
		try {
			fisWriter.seek(4);
			// The RIFF chunk size is the file length minus 8, that is 44 + n - 8. For 1000 samples
			// n is 2000 and the field is 2036.
			long wavelength = wav_template.length + n - 8;
			byte[] b = new byte[] { 
					(byte) (wavelength & 0xff),
					(byte) ((wavelength >> 8) & 0xff),
					(byte) ((wavelength >> 16) & 0xff),
					(byte) ((wavelength >> 24) & 0xff) 	
			};		
			fisWriter.write(b);

			// The sample rate field takes frequenceAudio, written little-endian.
			fisWriter.seek(24);
			b[0] = (byte) (frequenceAudio & 0xff);
			b[1] = (byte) ((frequenceAudio >> 8) & 0xff);
			b[2] = (byte) ((frequenceAudio >> 16) & 0xff);
			b[3] = (byte) ((frequenceAudio >> 24) & 0xff);
			fisWriter.write(b);
			
					
			// The byte rate is two bytes per sample, so 32000 gives 64000.
			int byteRate = frequenceAudio * 2;
			fisWriter.seek(28);
			b[0] = (byte) (byteRate & 0xff);
			b[1] = (byte) ((byteRate >> 8) & 0xff);
			b[2] = (byte) ((byteRate >> 16) & 0xff);
			b[3] = (byte) ((byteRate >> 24) & 0xff);

			fisWriter.write(b);

			// The data chunk size is n, the number of sample bytes.
			fisWriter.seek(40);
			b[0] = (byte) (n & 0xff);
			b[1] = (byte) ((n >> 8) & 0xff);
			b[2] = (byte) ((n >> 16) & 0xff);
			b[3] = (byte) ((n >> 24) & 0xff);

			fisWriter.write(b);
			fisWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
			
		return strFileN;	

	}
	
	/**
	 * Must be called before any data is parsed, because wavgetDataFromWaveParser logs through this
	 * object on every call.
	 */
	public void setMsgReceiver(uniMagReaderImpl mr)
	{
		_mr = mr;
	}
	
	/**
	 * Directory for saved WAV files and the one both delete methods clean. The delete methods do
	 * nothing while it is null.
	 */
	public void setSaveLogFilePath(String strSLFP)	{
		_strSaveLogFilePath = strSLFP;
	}
	
	/**
	 * Removes every OOP*.wav, X_OOP*.wav and Log_*.txt file in the log directory. Failures are
	 * printed rather than thrown.
	 */
	public void deleteLogFiles(){
		if(_strSaveLogFilePath != null)
		{
			try
			{
				File logDir = new File(_strSaveLogFilePath);
				if (logDir.isDirectory()) {
					File[] loglists = logDir.listFiles(new FilenameFilter() {					
						          
						@Override
						public boolean accept(File dir, String name) {
							if((name.endsWith(".wav") && name.startsWith("OOP")) || (name.endsWith(".wav") && name.startsWith("X_OOP"))
						    || (name.endsWith(".txt") && name.startsWith("Log_")))		   
								return true;							
							else
								return false;
						}
					});
					
					for (int i = 0; i < loglists.length; i++) {
						loglists[i].delete();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes capture files from before the current minute and keeps those from this minute.
	 */
	public void deleteOldLogFiles(){
		if(_strSaveLogFilePath != null)
		{
			try
			{
				File logDir = new File(_strSaveLogFilePath);
				if (logDir.isDirectory()) {
					File[] loglists = logDir.listFiles(new FilenameFilter() {					
						          
						@Override
						public boolean accept(File dir, String name) {
							Calendar c = Calendar.getInstance();

							int mDay = c.get(Calendar.DAY_OF_MONTH);
							int mHour = c.get(Calendar.HOUR_OF_DAY);
							int mMinute = c.get(Calendar.MINUTE);				
							String OOPCMFileN = String.format("OOPCM_%d_%d_%d", mDay, mHour, mMinute);
							String XOOPCMFileN = String.format("X_OOPCM_%d_%d_%d", mDay, mHour, mMinute);
							
							// Names are compared as text, ignoring case, against the prefix for
							// the current day, hour and minute, and a name that sorts before it is
							// deleted. A name from the same minute extends the prefix and sorts
							// after it. The clock is read again for each file.
							if((name.startsWith("OOP") && name.compareToIgnoreCase(OOPCMFileN)<0) ||(name.startsWith("X_OOP") && name.compareToIgnoreCase(XOOPCMFileN)<0))		   
								return true;							
							else
								return false;
						}
					});
					
					for (int i = 0; i < loglists.length; i++) {
						loglists[i].delete();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds a wave as a square signal of +-30000 levels. It finds turning points from the
	 * sample slopes, measures how many samples each half-wave spans, and writes that many samples
	 * at one level. Rising segments become -30000 and falling ones +30000. Returns an array of
	 * length samples, and positions past the last written segment stay 0.
	 */
	public short[] convertBBWave(short[] wavData,int length) {

		short[] convertWavData = null;
		
		try {
		
			int ii = 0, i_debit = 0;
			int i = 0, j = 0;
			
			int int_MinimumCheck_dotNum = 4;
			int startPnt=0;
			int startPnt_value=0;
	        // Starts at the lowest of the first four samples, but only if it is negative;
	        // otherwise startPnt stays 0.
	        for(ii=0; ii<int_MinimumCheck_dotNum; ii++)
	        {
	            if(wavData[ii]<startPnt_value)
	            {
	                startPnt_value = wavData[ii];
	                startPnt =ii;
	            }
	        }
			
			int delta[] = new int[length];
			
			// Slope between neighbouring samples. Only indices startPnt..length-startPnt-2 are
			// computed, and the others stay 0.
			for (i = startPnt; i < length-startPnt-1; i++) {
				delta[i] = wavData[i + 1] - wavData[i];
				// A flat step takes the direction of the previous step, so a plateau is not read
				// as a turning point. A flat first step counts as falling.
				if(delta[i]==0){
					delta[i] = i>0 && delta[i-1]>0? 1:-1;
				}
			}
			
			convertWavData = new short[length];
			int int_BasicOneBitPeriod = 1;   
			int bitCounter = int_BasicOneBitPeriod;
			int previous_bitCounter = 0;
			
			for (i = startPnt; i < length-startPnt-1; i++) {

				// A sign change or a zero product marks a turning point at i + 1. Between turning
				// points bitCounter just counts samples.
				if (delta[i] * delta[i + 1] <= 0)
				{			
					int ii_maxmin_index = 0;
					int ii_maxmin_value=0;
					// The look-ahead range shrinks by what this segment already spans. With maxNum
					// 8, bitCounter 3 and no debit, UdRange = 14 - 3 = 11.
					int UdRange = (maxNum-1)*2-bitCounter-i_debit;
					i_debit =0;

					// Not enough samples remain for the look-ahead, so what has been built so far
					// is returned.
					if (i+2+UdRange>=length){
						return convertWavData;
					}
					
					// Finds the farthest extreme beyond the turning point within UdRange. After a
					// rise it takes the largest later sample that exceeds wavData[i+1] and is at
					// least 0. After a fall it takes the smallest that is below wavData[i+1] and
					// at most 0. Its offset is added to the current segment.
					for ( ii = 1; ii <= UdRange; ii++) {
											
						if(delta[i]>0){   
							if(wavData[i+1]<wavData[i+1+ii]&&ii_maxmin_value<=wavData[i+1+ii]){
								ii_maxmin_value = wavData[i+1+ii];
								ii_maxmin_index = ii;
							}
						}else{
							if(wavData[i+1]>wavData[i+1+ii]&&ii_maxmin_value>=wavData[i+1+ii]){
								ii_maxmin_value = wavData[i+1+ii];
								ii_maxmin_index = ii;
							}
						}
					}
									
					bitCounter += ii_maxmin_index;
					
					// Counts the later samples within 20 percent of the turning value, and three
					// or more of them extend the segment. For example, a value of 10000 gives a
					// tolerance of 2000.
					float i_tolerance = Math.abs(wavData[i+1]*20/100);
					int i_toleratedNum = 0;
					for ( ii = ii_maxmin_index+1; ii <= UdRange; ii++) {
						if (i + 1 + ii < length) {
							if (Math.abs(wavData[i + 1 + ii] - wavData[i + 1]) < i_tolerance) {
								i_toleratedNum++;
							}
						}
					}
					
					if(i_toleratedNum>=3){
						bitCounter += i_toleratedNum;	
						ii_maxmin_index += i_toleratedNum;
					}
					
					// Level for the segment: -30000 after a rise and +30000 after a fall.
					short tempApmBase = (short)(delta[i]>0? -30000:30000);
					for ( ii = 0; ii < bitCounter; ii++) {
						convertWavData[j + ii] = tempApmBase;
					}
					
					// Adjusts the boundary between short and long segments. A long segment right
					// after one of minNum + 1 samples gets its first sample flipped; otherwise the
					// next look-ahead is shortened by 1. A segment of minNum + 1 after one of
					// maxNum samples pulls the previous segment's last sample to its own level.
					if (bitCounter==maxNum||bitCounter>=(maxNum-1)*2 ) {
						if(previous_bitCounter==minNum+1){
							convertWavData[j] = (short)(tempApmBase*-1);
						}
						else
							i_debit = int_BasicOneBitPeriod;
					} else if (bitCounter==minNum+1||bitCounter>=(maxNum-1)*2) {
						if(previous_bitCounter==maxNum){
							convertWavData[j-1] = tempApmBase;
						}
					}
					
					previous_bitCounter = bitCounter;
					// j is the write position, and i skips the samples absorbed into this segment.
					j += bitCounter;
					
					bitCounter = int_BasicOneBitPeriod;
					i+=ii_maxmin_index;
					
				} 
				else bitCounter++;			       
			}
			
		} finally {
		
			// With logging on, the converted length is logged even on an early return.
			if (this._bSaveLog)
				_mr.WriteLogIntoFile("Exiting Conversion. Converted Data Length is " + String.valueOf(convertWavData.length));

		}
		
		return convertWavData;

	}
}
