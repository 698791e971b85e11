/*
 * Turns blocks of 16-bit audio samples from a card reader into decoded bytes. wavDataParser is the
 * entry point: wavSearchData cuts the loud stretch out of each block, keeping pieces that touch a
 * block edge in _listData until the swipe is complete. wavgetDataFromWaveParser then finds the end
 * of the preamble with wavPreAmbleProcess and hands the remaining samples to wavDataParser2SUpDown
 * or wavDataParser2S, as iParserSwitch selects. Decoded bytes either complete the connection
 * handshake or, once connected, are checked by getValidData and passed to the uniMagReaderMsg
 * callback. setMsgReceiver must be called before any data arrives, and the setters supply the
 * levels and run-length limits that every decoding step reads.
 */
package IDTech.MSR.uniMag;

import com.solralio.audioreader.uniMag.uniMagReaderImpl;
import com.solralio.audioreader.uniMag.uniMagReaderMsg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

final class wavParser {

	/**
	 * _Low and _High form the inclusive range that wavSearchData treats as quiet while looking for
	 * where a swipe starts, and again when trimming the back of the block.
	 */
	short _Low = 0;
	short _High = 0;
	/**
	 * These are exclusive bounds: eight consecutive samples strictly inside them end a swipe in
	 * wavSearchData.
	 */
	short __Low = 0;
	short __High = 0;
	/**
	 * Both decoders use this pair as hysteresis: a transition counts only once a sample passes
	 * above highThreshold or below lowThreshold, so samples lying between the two levels never
	 * change state.
	 */
	short highThreshold = 0;
	short lowThreshold = 0;	
	/**
	 * This is the expected pulse amplitude for the preamble check; samples within 40% of it, of
	 * either sign, count as in-band.
	 */
	double device_Apm_Base = 0;
	
	/**
	 * _LeftFlag means the swipe in the current block begins within its first 10 samples,
	 * _RightFlag means it reaches within 15 samples of the block end, and _LastFlag means
	 * _listData holds fragments waiting for the rest of a swipe.
	 */
	boolean _LeftFlag = false;
	boolean _RightFlag = false;
	boolean _LastFlag = false;
	boolean _FirstFlag = false;
	/**
	 * Holds the fragments of one swipe that is spread over consecutive blocks, in arrival order;
	 * they are joined and cleared once the swipe ends.
	 */
	private List<short[]> _listData = new ArrayList<short[]>();
	
	/**
	 * Run-length limits in samples: a run strictly between minNum and maxNum is short and any
	 * other run is long, in the preamble reader and in both decoders; convertBBWave also compares
	 * its run lengths with them.
	 */
	int minNum = 0;
	int maxNum = 0;
	/**
	 * Only the preamble timing uses these two values; at 48000 and 9600 a bit spans 5 samples and
	 * a 10-bit unit spans 50. A baudRate of 0 makes wavPreAmbleProcess divide by zero.
	 */
	int sampleRate=48000;
	int baudRate=9600;
	/**
	 * Divides the 30 ms preamble span to set how far past the first loud sample the amplitude
	 * check begins: 1440/10 = 144 samples by default. A value of 0 divides by zero.
	 */
	short preAmbleFactor=10;
	
	boolean _GotPreAmble = false;
	
	private boolean _bSaveLog = false;
	/**
	 * A value of 0 selects wavDataParser2SUpDown and the positive-going polarity in the preamble
	 * search. A value of 1 selects wavDataParser2S and the inverted polarity. Any other value
	 * takes the inverted preamble branches but decodes nothing.
	 */
	private int iParserSwitch = 0;
	/**
	 * A counter appended to log file names; it wraps to 0 after passing 1000.
	 */
	private int fileIndex = 0;
	/**
	 * This value is written only into log WAV file names and headers; decoding does not read it.
	 */
	private int frequenceAudio = 32000;
	private uniMagReaderImpl _mr = null;
	private String _strSaveLogFilePath = null;
	private uniMagReaderMsg callback;
	
	/**
	 * Constructor
	 * */
	public wavParser(uniMagReaderMsg _callback){
		// The callback receives accepted card data; setMsgReceiver must still be called before any
		// samples are parsed.
		callback = _callback;
		
	}
	
	/** The WavFiles PreBytes Process Method
	 * @param adBytes
	 * @param length
	 * @return the start of the data after the preamble, or -1 if no preamble was found
	 */
	private int wavPreAmbleProcess(short[] adBytes, int length) {

		int preAmblePeriod=30;
		// Gives the preamble span in samples: 30 ms at 48 kHz is 30*48 = 1440.
		int preAmbleLen = preAmblePeriod * (sampleRate/1000);
		double Init_Pulse = 4000.0;
		double neg_Init_Pulse = -1.0*Init_Pulse;
		double Apm_Variation=0.40;
		// With device_Apm_Base at 10000, in-band magnitudes lie strictly between 6000 and 14000.
		double device_Apm_Hg=device_Apm_Base*(1+Apm_Variation);
		double device_Apm_lw=device_Apm_Base*(1-Apm_Variation);
		double neg_device_Apm_Hg=-1.0*device_Apm_Hg;
		double neg_device_Apm_lw=-1.0*device_Apm_lw;
		
		int preAmbleUnitLengthInBit=10;
		int samplePerBit=sampleRate/baudRate;
		// Gives the samples per 10-bit unit: 48000*10/9600 = 50.
		int BitsSamples=sampleRate*preAmbleUnitLengthInBit/baudRate;
		// Unit comparisons count mismatched positions: a count under 1 is an exact preamble match,
		// and a count of at most 1 is accepted as the stop unit.
		double correlationThresh=1;
		
		int counter=0, i, j, k, xorResult;
		// counter2_last keeps the crossing found by the previous alignment pass, so a pass that
		// finds no new crossing can be detected; it is not reset when the onset search restarts.
		int counter2=0, counter2_last=0, counter3 = 0;
		int run, x, y, signBalance;
		int evaluate_num=30;
		
		// oneByteArray_Bw and stopCharArray are the reference preamble and stop units as bit
		// values, while oneByteArray_Fw receives the unit read from the signal.
		short[] oneByteArray_Bw=new short[preAmbleUnitLengthInBit];
		oneByteArray_Bw[0]=1;
		oneByteArray_Bw[1]=1;
		oneByteArray_Bw[4]=1;
		oneByteArray_Bw[5]=1;
		oneByteArray_Bw[8]=1;
	
		short[] oneByteArray_Fw=new short[preAmbleUnitLengthInBit];
		short[] stopCharArray=new short[preAmbleUnitLengthInBit];
		stopCharArray[0]=1;
		stopCharArray[2]=1;
		stopCharArray[3]=1;
		stopCharArray[5]=1;
		stopCharArray[8]=1;

		boolean foundPreAmble = false;
		searchLoop:
		while (true)
		{
			// Skips to the next sample whose magnitude exceeds 4000; if none is left, there is no
			// preamble.
			while( counter < length && !( adBytes[counter] > Init_Pulse || adBytes[counter] < neg_Init_Pulse ) )
			{
				counter++;
			}
			if( counter >= length )
			{
				oneByteArray_Fw = null;
				return -1;
			}
		
			// The amplitude check starts preAmbleLen/preAmbleFactor samples after the onset (144
			// at defaults), and evaluate_num samples must remain from that point.
			counter2 = counter + (preAmbleLen/preAmbleFactor);
			counter3 = counter2;
			if( counter2+evaluate_num >= length )
			{
				oneByteArray_Fw = null;
				return -1;
			}
			
			int positive_num=0;
			int negative_num=0;
			int outlier_num=0;
			for(i=counter2;i<counter2+evaluate_num;i++){
				if(adBytes[i]>device_Apm_lw&&adBytes[i]<device_Apm_Hg){
					positive_num=positive_num+1;
				}
				else if(adBytes[i]>neg_device_Apm_Hg&&adBytes[i]<neg_device_Apm_lw){
					negative_num=negative_num+1;
				}
				else{
					outlier_num=outlier_num+1;
				}
			}
			// Of the 30 samples, at least 6 must be in-band positive, at least 6 in-band negative
			// and at most 6 outside both bands; otherwise the onset search resumes from counter2.
			if(positive_num<0.2*evaluate_num||negative_num<0.2*evaluate_num||outlier_num>0.2*evaluate_num){
				Arrays.fill(oneByteArray_Fw, (short)0); // There is no preAmble in this section, clear the correlation buffer
				counter = counter2;
			}
			else{
				
				do
				{
					signBalance=0;
					int evalPeriod = BitsSamples * 2;
					// Looks back up to 2*BitsSamples samples for a crossing in the direction set
					// by iParserSwitch; signBalance is taken over the preceding 2*samplePerBit
					// samples.
					for(x=counter2-1;x>=counter2-evalPeriod;x--){
						// check for # of 1s is grater than # of 0s at the left of counter2
						if( iParserSwitch == 0 )
						{
							if(adBytes[x]<0&&adBytes[x+1]>0){						
								for(y=x;y>x-samplePerBit*2;y--){
									if(adBytes[y]<0){
										signBalance=signBalance+1;
									}
									else{
										signBalance=signBalance-1;
									}			
								}
								// With iParserSwitch at 0, a negative-to-positive crossing is
								// accepted when, over the 10 samples ending at it, negatives
								// outnumber the others by at most samplePerBit; the sample after
								// the crossing becomes counter2.
								if(signBalance<=samplePerBit)
								{
									counter2 = x+1;
									break;
								}
							}
						}
						else
						{
							// check for # of 1s is grater than # of 0s at the left of counter2
							if(adBytes[x]>0&&adBytes[x+1]<0){						
								for(y=x;y>x-samplePerBit*2;y--){
									if(adBytes[y]>0){
										signBalance=signBalance+1;
									}
									else{
										signBalance=signBalance-1;
									}
								}
								// This branch uses a strict bound, so a balance equal to
								// samplePerBit is rejected here but accepted in the branch above.
								if(signBalance<samplePerBit){
									counter2 = x+1;
									break;
								}
							}	
						}
						signBalance=0;
					}

					// A pass that leaves counter2 where the previous pass left it goes back to the
					// onset search, one sample further on.
					if(counter2==counter2_last)
					{
						counter++;
						continue searchLoop;
					}
					counter2_last = counter2;
					
					k=0;
					i=counter2;
					//left+BitsSamlples or you may exceed length boundary
					
					if(counter2+BitsSamples+samplePerBit>=length){
						oneByteArray_Fw = null;
						return -1;
					}else{
						for(i=counter2;i<counter2+BitsSamples+samplePerBit;i++){
							short Pos_Neg_Indicator;
							// Measures the run of same-sign samples starting at i; a first sample
							// of exactly 0 gives the run a negative sign.
							run=0;
							if(adBytes[i]>0){
								Pos_Neg_Indicator=1;					
							}else{
								Pos_Neg_Indicator=-1;
							}
							
							for(j=i;true;j++){						
								// a run that reaches the end of the buffer leaves the unit unfinished
								if(j>=length){
									oneByteArray_Fw = null;
									return -1;
								}
								if(adBytes[j]==0){
									// zero samples neither extend nor end the run
									continue;
								}
								else if(adBytes[j]*Pos_Neg_Indicator>0){
									run=run+1;
									continue;
								}
								else if (run > minNum && run < maxNum){

									oneByteArray_Fw[k]=Pos_Neg_Indicator;
									k=k+1;
									//here to close the loop.
									break;
								}
								else{
		                            oneByteArray_Fw[k] = Pos_Neg_Indicator;
		                            if (k + 2 < preAmbleUnitLengthInBit)
		                            {
		                                oneByteArray_Fw[k+1] = Pos_Neg_Indicator;
		                                k += 2;
		                            }
		                            else
		                            {
		                                k += 1;
		                            }
									break;
								}
								
							}
							// Resumes at the first opposite-sign sample once the loop's i++ runs;
							// when a unit is complete, i stays on the last sample before that sign
							// change.
							i=j-1;
							// Once 10 bits are collected, polarities are turned into bit values,
							// with the mapping inverted when iParserSwitch is not 0.
							if(k>=preAmbleUnitLengthInBit){

								// map the run polarities to bit values
								for(k=preAmbleUnitLengthInBit-1;k>=0;k--)
									if(oneByteArray_Fw[k]==1)
										oneByteArray_Fw[k] = (short) ( (iParserSwitch == 0) ? 1 : 0 );
		                            else
		                                oneByteArray_Fw[k] = (short) ( (iParserSwitch == 0) ? 0 : 1 );
			
								break;
							}
						}
					
						// Counts the positions where the unit just read differs from the preamble
						// pattern.
						xorResult=0;
						for(k=0;k<preAmbleUnitLengthInBit;k++){
							run=(oneByteArray_Bw[k]^oneByteArray_Fw[k]);
							xorResult=xorResult+run;
						}
						
						// After a match, the next pass aligns again by looking back from just
						// after this unit, and counter3 records where the unit ended.
						if(xorResult<correlationThresh){
							// a preamble unit matched, continue after it
							counter2 = i+1;
							counter3 = counter2;
							Arrays.fill(oneByteArray_Fw, (short)0);
							foundPreAmble = true;
							continue;
						}
						
						xorResult=0;
						for(k=0;k<preAmbleUnitLengthInBit;k++){
							run=(stopCharArray[k]^oneByteArray_Fw[k]);
							xorResult=xorResult+run;
						}
						
						// More than one mismatch from the stop unit means neither pattern was
						// read, so -1 is returned even if earlier units matched.
						if(xorResult>correlationThresh){
							oneByteArray_Fw = null;
							return -1;
						}
						else{
							break;
						}
					}
				}while (true);
				
				// At defaults, a last matched unit ending at sample 2000 gives counter3 = 2001 and
				// a result of 2001+100 = 2101.
				if( foundPreAmble )	
				{
					return counter3 + BitsSamples*2; // start of the valid data
				}
				else
				{
					oneByteArray_Fw = null;
					return -1;
				}
			}
		}
	
	}
	
	/**The Setter Methods Unit
	 * @param _Low
	 */
	public void set_Low(short _Low) {
		this._Low = _Low;
	}
	public void set_High(short _High) {
		this._High = _High;
	}
	public void set__Low(short __Low) {
		this.__Low = __Low;
	}
	
	public void set__High(short __High) {
		this.__High = __High;
	}
	
	public void sethighThreshold(short highThreshold) {
		this.highThreshold = highThreshold;
	}
	
	public void setlowThreshold(short lowThreshold) {
		this.lowThreshold = lowThreshold;
	}
	
	/**
	 * The ±40% bands in wavPreAmbleProcess are derived from this value, so it must be set before
	 * any preamble can pass the amplitude check.
	 */
	public void setdevice_Apm_Base(double device_Apm_Base){
		this.device_Apm_Base=device_Apm_Base;
	}
	
	/**
	 * These values feed every short/long run decision, in the preamble reader, both decoders and
	 * convertBBWave.
	 */
	public void setMin(short min){
		minNum = min;
	}
	public void setMax(short max){
		maxNum = max;
	}
	
	/**
	 * The sample rate and baud rate feed only the preamble timing in wavPreAmbleProcess, not the
	 * decoders, which measure runs against minNum and maxNum.
	 */
	public void setSampleRate(int sampleRate){
		this.sampleRate=sampleRate;
	}
	
	public void setBaudRate(int baudRate){
		this.baudRate=baudRate;
	}
	
	public void setPreAmbleFactor(short preAmbleFactor){
		this.preAmbleFactor=preAmbleFactor;
	}	
	
	/**The Wav File String Search Method
	 * @param adBytes
	 * @param length
	 * @return The Real Wav Data with the header and dummy data ignored
	 */
	private short[] wavSearchData(short[] adBytes, int length)
	{	
		// Finds the loud stretch in the block and, depending on whether it touches either block
		// edge, returns it, stores it in _listData, or returns stored fragments joined together;
		// the result is null when nothing is ready. The pre-increment means the scan starts at
		// index 1. A block whose first loud sample lies within 10 samples of its end counts as
		// having no swipe. For example, with samples 1 to 99 quiet and sample 100 loud,
		// indexNoneData is 99.
		int indexData=0,indexNoneData=0,swipeLength=0;
		boolean searching=true,noSwipe=true;
		
		while(searching)
		{
			if(searching)
			{
				++indexData;
			}
			
			if (indexData + 10 > length)
			{
				searching=false;
				noSwipe=true;
				continue; // found zero and no string
			}
			      
			if(adBytes[indexData] >= _Low && adBytes[indexData] <= _High)
			{
				continue;
			}

		    // The swipe is taken to begin one sample before the first loud one.
		    indexNoneData = indexData-1;
   		    boolean endFound=false;
		    // End candidates are tested every 8 samples, starting 28 past indexNoneData (20, plus
		    // the step taken before the first test). A candidate that leaves fewer than 10 samples
		    // stretches the swipe to the block end.
		    int end = indexNoneData+20;
		    while (!endFound)
		    {
	            if (!endFound)
	            {
	            	end += 8;
	            }

	            if (end + 10 > length)
	            {

	                endFound = true;
	                noSwipe = false;
	                swipeLength = length - indexNoneData;
	                continue;
	            }

            
	                // Eight consecutive samples strictly inside (__Low, __High), starting at end,
	                // mark the quiet after the swipe. Because only every eighth index is tested,
	                // the end lands 0 to 7 samples into a long enough quiet stretch.
	                if ((adBytes[end] < __High &&
	                    adBytes[end] > __Low &&
	                    (adBytes[end+ 1] < __High) &&
	                    (adBytes[end+ 1] > __Low) &&
	                    (adBytes[end+ 2] < __High) &&
	                    (adBytes[end+ 2] > __Low) &&
	                    (adBytes[end+ 3] < __High) &&
	                    (adBytes[end+ 3] > __Low) &&
	                    (adBytes[end+ 4] < __High) &&
	                    (adBytes[end+ 4] > __Low) &&
	                    (adBytes[end+5] < __High) &&
	                    (adBytes[end+5] > __Low) &&
	                    (adBytes[end+6] < __High) &&
	                    (adBytes[end+6] > __Low) &&
	                    (adBytes[end+7] < __High) &&
	                    (adBytes[end+7] > __Low)))
	                {
	                    swipeLength = end - indexNoneData;
	                    endFound = true;
	                    noSwipe = false;
	                }
	            }
	            searching=false;
        }

        short[] swipeData=null;
        if (!noSwipe)
        {
        	// Trims the back by finding the last loud sample in the block; if it lies beyond the
        	// end found above, the swipe is stretched to reach it, so a short quiet gap inside a
        	// swipe does not cut it off.
        	boolean bFindNonZeroAtEnd = false;
        	int j=length-1;
        	while(j>indexNoneData)
            {
        		if(adBytes[j]>= _Low && adBytes[j] <= _High)
        		{
        			--j;
        		}
        		else
        		{
        			bFindNonZeroAtEnd = true;
        			break;
        		}
            }
                        
        	if( bFindNonZeroAtEnd && j > indexNoneData + swipeLength )
        	{
        		swipeLength = j - indexNoneData;
        	}
            
            // A swipe starting within the first 10 samples is taken as continuing from the
            // previous block. One ending within 15 samples of the block end is clamped to that end
            // and taken as continuing into the next block.
            if (indexNoneData < 10)
            {
                _LeftFlag = true;
            }
            else
            {
                _LeftFlag = false;
            }

            if (swipeLength + indexNoneData > length - 15)
            {
                swipeLength = length - indexNoneData;
                _RightFlag = true;
            }
            else
            {
                _RightFlag = false;
            }
            
            if (_LastFlag)
            {
                // This swipe does not touch the left edge, so the pending fragments form a
                // complete swipe on their own and are decoded first, with bInternal false, before
                // this buffer's swipe is handled.
                if (!_LeftFlag)
                {
                    _LastFlag = false;
                    int totalLen=0;
                    for (int i=0;i< _listData.size() ; i++)
                    {
                        short[] a = _listData.get(i);
                        totalLen = totalLen + a.length;
                    }

                    if (totalLen > 0)
                    {
                    	short[] theData = new short[totalLen];
                        int offset=0;
                        for (int i = 0; i < _listData.size(); i++)
                            {
                                short[] a = _listData.get(i);
                                System.arraycopy(a,0,theData,offset,a.length);

                                offset += a.length;
                            }
                            
                            // These fragments are decoded here because the method returns only the
                            // current block's swipe; the result of this call is not used.
                            wavgetDataFromWaveParser(theData, theData.length, false);
                            // _mr is used for logging without a null check here and in the other
                            // branches, so setMsgReceiver must have been called.
                            _mr.WriteLogIntoFile("A->BB: data return, clear size = " +_listData.size());
                            _listData.clear();
                    }

                    if (_RightFlag)
                    {
                    	short[] wavValidateData = new short[swipeLength];
						System.arraycopy(adBytes, indexNoneData, wavValidateData, 0,
							    swipeLength);
                        _listData.add(wavValidateData);

                        _mr.WriteLogIntoFile("A->BB-AAA: size=+" + _listData.size());

                        _LastFlag = true;
                        return swipeData;
                    }
                    else
                    {
                        swipeData = new short[swipeLength];
                		System.arraycopy(adBytes, indexNoneData, swipeData, 0, swipeLength);

                        _LastFlag = false;
                        _mr.WriteLogIntoFile("## A->BB-BBB: data return, size=" + _listData.size());
                        return swipeData;
                    }
                }
                else
                {
                    
                    // The swipe continues from the previous block: it is appended, and all pieces
                    // are returned joined only once a piece stops short of the block end.
                    if (_RightFlag)
                    {
                    	short[] wavValidateData = new short[swipeLength];
                    	System.arraycopy(adBytes, indexNoneData, wavValidateData, 0,
            				    swipeLength);
                        _listData.add(wavValidateData);
                        _mr.WriteLogIntoFile("A->AA-AAA: size=+" + _listData.size());

                        _LastFlag = true;
                        return swipeData;
                    }
                    else
                    {
                    	short[] wavValidateData = new short[swipeLength];
                    	System.arraycopy(adBytes, indexNoneData, wavValidateData, 0,
            				    swipeLength);
                        _listData.add(wavValidateData);
                        _mr.WriteLogIntoFile("A->AA-BBB: size=+" + _listData.size());

                        int totalLen = 0;

                        for (int i = 0; i < _listData.size(); i++)
                        {
                            short[] a = _listData.get(i);
                            totalLen = totalLen + a.length;
                        }
                        _LastFlag = false;
                        _FirstFlag = false;

                        if (totalLen > 0)
                        {
                        	swipeData = new short[totalLen];
                        	
                        	int offset = 0;

                            for (int i = 0; i < _listData.size(); i++)
                            {
                                short[] a = _listData.get(i);
                                System.arraycopy(a,0,swipeData,offset,a.length);

                                offset += a.length;
                        	}
                            _mr.WriteLogIntoFile("A->AA-BBB: data return, clear size = " + _listData.size());
                            _listData.clear();
                            return swipeData;
                        }
                    
                    }
                }
            }
            else
            {
                    // With no pending fragments, a swipe that reaches the block end starts a new
                    // fragment list and nothing is returned yet.
                    if (_RightFlag)
                    {
                        _LastFlag = true;
                    	short[] wavValidateData = new short[swipeLength];
						System.arraycopy(adBytes, indexNoneData, wavValidateData, 0,
							    swipeLength);
                        _listData.add(wavValidateData);
                         
                        _mr.WriteLogIntoFile("B->BB: size=+" +_listData.size());
                        return swipeData;
                    }
                    else
                    {
                    	swipeData = new short[swipeLength];
                		System.arraycopy(adBytes, indexNoneData, swipeData, 0, swipeLength);

                        _LastFlag = false;
                        _mr.WriteLogIntoFile("B->CC: data return, size=" + _listData.size());
                        return swipeData;
                    }
              
            }
        }
        else
        {
                // No swipe in this block means the pending fragments are complete, because the
                // last one ended at its block's edge and nothing loud followed, so they are joined
                // and returned.
                if (_listData.size() > 0)
                {
                    int totalLen=0;
                    for (int i = 0; i < _listData.size(); i++)
                    {
                        short[] a = _listData.get(i);
                        totalLen = totalLen + a.length;
                    }

                    if (totalLen > 0)
                    {
                        swipeData = new short[totalLen];
                        int offset = 0;

                        for (int i = 0; i < _listData.size(); i++)
                        {
                            short[] a = _listData.get(i);
                            System.arraycopy(a,0,swipeData,offset,a.length);

                            offset += a.length;
                        }

                        _LastFlag = false;
                         _mr.WriteLogIntoFile("No string: old data return= " + _listData.size());
                        _listData.clear();
                        return swipeData;
                    }
                }
       }
       	// Nothing in this block is ready to decode.
       	return null;
	}

	public void setSaveLogEnable(boolean bSaveLog){
		_bSaveLog=bSaveLog;
	}
	/**
	 * The wav Data Parser for SUp Down
	 * @param wavData
	 * @param length
	 * @return the decoded bytes, or null if none were decoded
	 */
	private byte[] wavDataParser2SUpDown(short[] wavData, int length) {
		// Decodes samples into bytes by timing the transitions between the high and low levels.
		// Between transitions, position counts samples. A gap strictly between minNum and maxNum
		// advances bitCounter by 1 and any other gap advances it by 2. The bitCounter value at
		// each transition sets or clears bitStart, bit2, bit8, bit32, bit128 or bitStop. When
		// bitStart and bitStop both hold, the four data flags form a nibble: the first frame gives
		// the high nibble and the next frame the low nibble.
		int pointer;
		// Decoding begins as if the start flag had already been seen, at bitCounter 1, so the
		// first frame needs no separate start mark.
		boolean bitStart=true,bit2=false,bit8=false,bit32=false,bit128=false,bitStop=false;
		short num;
		int bitCounter=1,position=-1;
		int begin =0;
		short[] theBytes=new short[length];
		// The last sample is forced to 0 on a copy, leaving the caller's array as it was; length
		// must be at least 1.
		System.arraycopy(wavData, 0, theBytes, 0, length);
		byte[] bs=null;
		boolean condition=true;
		List<Byte> decrypt = new ArrayList<Byte>();
		theBytes[length-1]=0;
		
		// Skips to the first sample above highThreshold. If there is none, pointer ends at length,
		// the main loop never runs and null is returned.
		for(pointer=0;pointer<length;pointer++){
			if(theBytes[pointer]<=highThreshold){
				continue;
			}
			else{
				break;
			}
		}
		begin=pointer-1;
		
		if(begin>= length){
			return null;
		}
		pointer=begin+1;
		
		int firstHalf=0;
		boolean isFirstHalf=true;
		while(pointer<length){
			position=position+1;
			if(bitCounter>10)
				break;
			num=theBytes[pointer];
			// condition true means the signal is high and the next event is a fall below
			// lowThreshold; false means it is low and waiting for a rise above highThreshold.
			if(condition){
				if(num<lowThreshold){
					condition=false;
					if(position>minNum&&position<maxNum){
						switch(bitCounter){
						case 0:bitStart=false;
								break;						
						case 2:bit2=true;
							break;
						case 4:bit8=true;
							break;
						case 6:bit32=true;
							break;
						case 8:bit128=true;
							// At slot 8, a long low stretch also closes the frame: if at least
							// maxNum of the next maxNum+2 samples are below lowThreshold, pointer
							// skips half of them and bitStop is set.
							int i,count=0;
							for(i=0;i<maxNum+2;i++){
								if (i+pointer<length&&theBytes[i+pointer]<lowThreshold){
									count=count+1;
									}
								}
							if(count>= maxNum){
								pointer=pointer+count/2;
								bitStop=true;
								bitCounter=bitCounter+1;	
							}
							break;
						case 9:bitStop=true;
							break;
						default:
							break;
						
						}
						bitCounter=bitCounter+1;
						position=0;
						}else
						{
							switch(bitCounter){
							case 0:bitStart=true;
								break;						
							case 1:bit2=true;
								break;
							case 3:bit8=true;
								break;
							case 5:bit32=true;
								break;
							case 7:bit128=true;
								// A long gap reaches the same stop check at slot 7.
								int i,count=0;
								for(i=0;i<maxNum+2;i++){
									if (i+pointer<length&&theBytes[i+pointer]<lowThreshold){
										count=count+1;
										}
									}
								if(count>= maxNum){
									pointer=pointer+count/2;
									bitStop=true;
									bitCounter=bitCounter+1;	
								}
								break;
							case 2:bit2=false;
								break;
							case 4:bit8=false;
								break;
							case 6:bit32=false;
								break;
							case 8:bit128=false;
								bitStop=true;								
								break;									
							// A long gap at any slot not listed ends decoding by moving pointer to
							// the end.
							default: pointer=length;
								break;							
							}
							bitCounter=bitCounter+2;
							position=0;
						}
					// Frames complete only on a fall. After each one, the state expects a rise and
					// counts again from slot 0.
					if(bitStart&&bitStop){
						if(isFirstHalf){
							
							firstHalf=0;
							isFirstHalf=false;
							if(bit2)
								firstHalf=firstHalf+16;
							if(bit8)
								firstHalf=firstHalf+32;
							if(bit32)
								firstHalf=firstHalf+64;
							if(bit128)
								firstHalf=firstHalf+128;
							
							bitStart=false;
							bit2=false;
							bit8=false;
							bit32=false;
							bit128=false;
							bitStop=false;
							condition=false;
							bitCounter=0;
							position=0;
							
						}else{
							isFirstHalf=true;
													
							int currentByte=0;
							if(bit2)
								currentByte++;
							if(bit8)
								currentByte=currentByte+2;
							if(bit32)
								currentByte=currentByte+4;
							if(bit128)
								currentByte=currentByte+8;
							
							// For example, a first frame with bit2 and bit32 gives 16+64 = 80 and
							// a second frame with bit8 gives 2, so the byte is 82.
							byte temp=(byte) ((currentByte+firstHalf)&0xFF);
							decrypt.add(temp);
							
							bitStart=false;
							bit2=false;
							bit8=false;
							bit32=false;
							bit128=false;
							bitStop=false;
							condition=false;
							bitCounter=0;
							position=0;
						}
					}
				}
			}
			else {
				// On a rise the same gap rule applies, but slots only clear data flags or set
				// bitStart, and no frame completes here.
				if(num>highThreshold){
					condition=true;
					if(position>minNum&&position<maxNum){
						switch(bitCounter){
						case 2:bit2=false;
								break;						
						case 4:bit8=false;
							break;
						case 6:bit32=false;
							break;
						case 8:bit128=false;
							break;
						case 0:bitStart=true;
								break;
						case 1:
							break;
						case 3:
							break;
						case 5:
							break;
						case 7:
							break;	
						default:pointer=length;
							break;
						}
						bitCounter=bitCounter+1;
						position=0;
					}else{
						switch(bitCounter){
						case 0:bitStart=false;
							// falls through
						case 1:bit2=false;
							break;
						case 2:bit2=true;
							break;
						case 3:bit8=false;
							break;
						case 4:bit8=true;
							break;
						case 5:bit32=false;
							break;
						case 6:bit32=true;
							break;
						case 7:bit128=false;
							break;
						default:pointer=length;
							break;
					
					}
					bitCounter=bitCounter+2;
					position=0;		
					
				}
			}
		}
		pointer=pointer+1;
	}
			theBytes = null;
			 int decryptSize=decrypt.size();	
			 
			   // The result is null rather than an empty array when no byte was decoded.
			   if(decryptSize>0){
				  
					bs=new byte[decryptSize];
					for(int i=0;i<decryptSize;i++){
						bs[i]=decrypt.get(i);
					}
					
					decrypt.clear();
				
			}
			return bs;	
	}
	/**The wav Data Parser for 2S
	 * @param wavData
	 * @param length
	 * @return the decoded bytes, or null if none were decoded
	 */
	private byte[] wavDataParser2S(short[] wavData, int length) {
		// Runs the same state machine as wavDataParser2SUpDown with the polarity swapped. Decoding
		// starts at the first sample below lowThreshold, the frame-completing event is a rise
		// above highThreshold, and the long-stretch stop check at slots 7 and 8 counts samples
		// above highThreshold.
		int pointer;
		boolean bitStart=true,bit2=false,bit8=false,bit32=false,bit128=false,bitStop=false;
		short num;
		int bitCounter=1,position=-1;
		int begin =0;
		short[] theBytes=new short[length];
		System.arraycopy(wavData, 0, theBytes, 0, length);
		byte[] bs=null;
		boolean condition=true;
		List<Byte> decrypt = new ArrayList<Byte>();
		theBytes[length-1]=0;
		
		for(pointer=0;pointer<length;pointer++){
			// Samples at or above lowThreshold are skipped, mirroring the high-side skip in the
			// other decoder.
			if(theBytes[pointer]>=lowThreshold){
				continue;
			}
			else{
				break;
			}
		}
		begin=pointer-1;
		
		if(begin>= length){
			return null;
		}
		pointer=begin+1;
		
		int firstHalf=0;
		boolean isFirstHalf=true;
		
		String.format("___wavDataParser2S , begin = %d, length=%d",
				begin + 1, length);
		while(pointer<length){
			position=position+1;
			if(bitCounter>10)
				break;
			num=theBytes[pointer];	
			if(condition){
				if(num>highThreshold){
					condition=false;
					if(position>minNum&&position<maxNum){
						switch(bitCounter){
						case 0:bitStart=false;
								break;						
						case 2:bit2=true;
							break;
						case 4:bit8=true;
							break;
						case 6:bit32=true;
							break;
						case 8:bit128=true;
							int i,count=0;
							for(i=0;i<maxNum+2;i++){
								if (i+pointer<length&&theBytes[i+pointer]>highThreshold){
									count=count+1;
									}
								}
							if(count>= maxNum){
								pointer=pointer+count/2;
								bitStop=true;
								bitCounter=bitCounter+1;
							}
							break;
						case 9:bitStop=true;
							break;
						default:
							break;
						
						}
						bitCounter=bitCounter+1;
						position=0;
						}else
						{
							switch(bitCounter){
							case 0:bitStart=true;
								break;						
							case 1:bit2=true;
								break;
							case 3:bit8=true;
								break;
							case 5:bit32=true;
								break;
							case 7:bit128=true;
								int i,count=0;
								for(i=0;i<maxNum+2;i++){
									if (i+pointer<length&&theBytes[i+pointer]>highThreshold){
										count=count+1;
										}
									}
								if(count>= maxNum){
									pointer=pointer+count/2;
									bitStop=true;
									bitCounter=bitCounter+1;
									
									}
								break;
							case 2:bit2=false;
								break;
							case 4:bit8=false;
								break;
							case 6:bit32=false;
								break;
							case 8:bit128=false;
								bitStop=true;								
								break;									
							default: pointer=length;
								break;							
							}
							bitCounter=bitCounter+2;
							position=0;
						}
					if(bitStart&&bitStop){
						if(isFirstHalf){
							
							firstHalf=0;
							isFirstHalf=false;
							if(bit2)
								firstHalf=firstHalf+16;
							if(bit8)
								firstHalf=firstHalf+32;
							if(bit32)
								firstHalf=firstHalf+64;
							if(bit128)
								firstHalf=firstHalf+128;
							
							bitStart=false;
							bit2=false;
							bit8=false;
							bit32=false;
							bit128=false;
							bitStop=false;
							condition=false;
							bitCounter=0;
							position=0;
							
						}else{
							isFirstHalf=true;
													
							int currentByte=0;
							if(bit2)
								currentByte++;
							if(bit8)
								currentByte=currentByte+2;
							if(bit32)
								currentByte=currentByte+4;
							if(bit128)
								currentByte=currentByte+8;
							byte temp=(byte) ((currentByte+firstHalf)&0xFF);
							decrypt.add(temp);
							
							bitStart=false;
							bit2=false;
							bit8=false;
							bit32=false;
							bit128=false;
							bitStop=false;
							condition=false;
							bitCounter=0;
							position=0;
						}
					}
				}
			}
			else {
				if(num<lowThreshold){
					condition=true;
					if(position>minNum&&position<maxNum){
						switch(bitCounter){
						case 2:bit2=false;
								break;						
						case 4:bit8=false;
							break;
						case 6:bit32=false;
							break;
						case 8:bit128=false;
							break;
						case 0:bitStart=true;
								break;
						case 1:
							break;
						case 3:
							break;
						case 5:
							break;
						case 7:
							break;	
						default:pointer=length;
							break;
						}
						bitCounter=bitCounter+1;
						position=0;
					}else{
						switch(bitCounter){
						case 0:bitStart=false;
							// falls through
						case 1:bit2=false;
							break;
						case 2:bit2=true;
							break;
						case 3:bit8=false;
							break;
						case 4:bit8=true;
							break;
						case 5:bit32=false;
							break;
						case 6:bit32=true;
							break;
						case 7:bit128=false;
							break;
						default:pointer=length;
							break;
					
					}
					bitCounter=bitCounter+2;
					position=0;		
					
				}
			}
		}
		pointer=pointer+1;
	}
			theBytes = null;
			 int decryptSize=decrypt.size();	
			 
			   if(decryptSize>0){
				  
					bs=new byte[decryptSize];
					for(int i=0;i<decryptSize;i++){
						bs[i]=decrypt.get(i);
					}
					
					decrypt.clear();
				
			}
			return bs;	
	}
	
	
	public void setParserSwitch(int opt)
	{
		// wavPreAmbleProcess also reads this value, so it sets the expected preamble polarity as
		// well as the decoder.
		iParserSwitch = opt;
	}
	
	public int getParserSwitch()
	{
		return iParserSwitch; 
	} 
	
	public void wavDataParser(short[] wavData, int length) {
		short[] wavValidateData;

		// A swipe spread over several blocks is returned only once complete, so most blocks of
		// such a swipe decode nothing here.
		wavValidateData = wavSearchData(wavData, length);

		if ((wavValidateData != null) && (wavValidateData.length > 0)) {
			wavgetDataFromWaveParser(wavValidateData,
					wavValidateData.length, true);

			wavValidateData = null;
		}
	}
	
	/**
	 * Drops the first byte and checks the rest. Bit 0x04 of byte 0 selects the rule: clear means
	 * the payload must end with 0x0D, set means it must start with 0x02 and end with 0x03; either
	 * marks isCardData[0]. Otherwise data is returned only if the whole message starts with
	 * "IDT", with the flag left false. Fewer than 2 bytes gives null.
	 */
	private byte[] getValidData(byte[] __MSRData, boolean[] isCardData){
		
		if(__MSRData.length < 2)
		{
			return null;
		}
						
		// Only bit 0x04 is kept, so flag is either 0x00 or 0x04.
		byte flag = (byte) (__MSRData[0] & 0x04);
		byte[] cardData = new byte[__MSRData.length-1];
		System.arraycopy(__MSRData, 1, cardData, 0, cardData.length);			
		StringBuffer hexString = new StringBuffer();
		// Hex digits are padded to two per byte, so the endsWith and startsWith tests check
		// exactly the last and first bytes of cardData.
		for (int i=0;i<cardData.length;i++) {
	        String fix=Integer.toHexString(0xFF & cardData[i]);
	        if(fix.length()==1)
	        {
	        	fix="0"+fix;
	        }
	        hexString.append(fix);
	    }	
		String strFromBytes=hexString.toString();
		
		if(flag == 0x00 && strFromBytes.endsWith("0d"))
		{
			isCardData[0] = true;// Unencrypted card data
			return cardData;
		}
		else if(flag == 0x04 && strFromBytes.endsWith("03") && strFromBytes.startsWith("02"))
		{
			isCardData[0] = true;// Encrypted card data
			return cardData;
		}
		else if(new String(__MSRData).startsWith("IDT"))
		{
			return cardData;
		}
		else
		{
			return null; 
		}
	}
	
	/**
	 * bInternal is true for a swipe taken straight from the current buffer and false for joined
	 * fragments; it only changes the log file name. Returns true when a handshake reply or card
	 * data was accepted.
	 */
	public boolean wavgetDataFromWaveParser(short[] wavData, int length,
			boolean bInternal) {

		boolean isGetStringOkay = false;
		byte[] res = null;
		short[] wavRealData = null;

		String strFileName=null;

		int validatedDataLen = wavData.length;
		// The preamble search and the log both cover the whole array.
		int preAmbleEndPnt = wavPreAmbleProcess(wavData, validatedDataLen);
		
		// The raw samples are logged before the preamble result is checked, so blocks without a
		// preamble are saved too.
		if (_bSaveLog) {
			strFileName = writethedata(wavData, wavData.length,bInternal);
		}
		_mr.WriteLogIntoFile("preAmbleEndPnt is "+String.valueOf(preAmbleEndPnt)+"total length is "+validatedDataLen+"iParserSwithch is "+String.valueOf(iParserSwitch)+"  file is "+strFileName);
		// Only samples after the preamble reach a decoder; because the index is below the length,
		// at least one sample remains.
		if (preAmbleEndPnt == -1 || preAmbleEndPnt >= validatedDataLen){
			return false;
		}else{
			//data only process, ignore pre-nooise, pre-amble
			int realDataLen=validatedDataLen-preAmbleEndPnt;
			if(realDataLen>0){
				wavRealData = new short[realDataLen];
				System.arraycopy(wavData,preAmbleEndPnt,wavRealData,0,realDataLen);
			}
			
			// Values other than 0 or 1 leave res null, so the call returns false.
			switch (iParserSwitch) {
			case 0: {
				res = wavDataParser2SUpDown(wavRealData,
						wavRealData.length);
				break;
			
			}
			case 1: {
				res = wavDataParser2S(wavRealData,
						wavRealData.length);
				break;
			}        			
			default:
				break;
			}
				
			wavRealData = null;
			
			if ((res != null) && (res.length > 0)) {
				// Before the connection is made, only a reply starting with "IDT" counts: it marks
				// the reader connected and no card data is delivered.
				if(!_mr.getConnected()){
					String strRet = new String(
					res);
					if (strRet.startsWith("IDT")) {
						_mr.setConnected(); // Detect the MSR device
						isGetStringOkay = true;
					}
				}else{
					if(_mr.getIsToSwipeCard()){
					
				      // The first decoded byte goes to the callback together with the payload,
				      // which getValidData returns without that byte.
				      byte flagOfCardData = res[0];
				      boolean[] isCardData = new boolean[1];
					  isCardData[0] = false;
					  byte[] validData = getValidData(res, isCardData);
					  if(validData != null){
						  String strCardData =  new String(validData);	
				      
								if(strCardData!=null){
									 
									  int id = strCardData.indexOf("TSPPMSR");
									  // Replies shorter than 15 characters that contain TSPPMSR at
									  // index 0 to 2, or that start with IDT, are command
									  // responses: they are accepted but not delivered as card
									  // data.
									  if((id>=0 && id<=2 || strCardData.startsWith("IDT")) && strCardData.length()<15){
										  
										  isGetStringOkay = true;
									  }else
									  {
										  // Card data is delivered only before the swipe timeout
										  // and only when getValidData flagged it; anything else
										  // is logged and the call returns false.
										  if(!_mr.isSwipeCardTimeout())
										  {
											  if(isCardData[0])
											  {
												  _mr.setSwiptedOkCard();
												  callback.onReceiveMsgCardData(flagOfCardData, validData);
												  isGetStringOkay = true;
											  }
											  
											  if(!isCardData[0]) // filter small data
											  {
												  _mr.WriteLogIntoFile("### Format not supported :" + validData.toString() );
											  }
										  }
									  }
								}
					  	}
						}	
				}
				
			}
		}
		
		return isGetStringOkay;
	}
	
	 public void setFrequenceAudio(int freq)
	 {
		 frequenceAudio = freq;
	 }
	 
	 
	/**
	 * Saves the samples as a WAV file in the log folder, named from the current day, hour, minute
	 * and second plus frequenceAudio and fileIndex, with an X_ prefix when bInternal is false. Old
	 * files are pruned first. It returns the name without folder or prefix, even when opening or
	 * writing fails, and the caller uses the result only in a log line.
	 */
	private String writethedata(short[] data,int length,boolean bInternal){
		deleteOldLogFiles();
		
		Calendar c = Calendar.getInstance();
		
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int second =  c.get(Calendar.SECOND);
		
		String strFileN=String.format("OOPCM_%d_%d_%d_%d_%d_%d.wav", mDay,mHour,mMinute,second, frequenceAudio, fileIndex);
		
		_mr.WriteLogIntoFile("FileName="+strFileN);
		
		fileIndex += 1;
		if(fileIndex > 1000)
		{
			fileIndex = 0;
		}
		
		String strFileName;
		if(bInternal){
			strFileName = _strSaveLogFilePath+File.separator+strFileN;
		}else{
			strFileName =_strSaveLogFilePath+File.separator+"X_"+strFileN;
		}
				
		RandomAccessFile fisWriter;
		
		try {
			fisWriter=new RandomAccessFile(strFileName,"rw");
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
			return strFileN;
		}
		
		// This fixed 44-byte header is written first; its fields at offsets 4, 24, 28 and 40 are
		// overwritten below once the data size is known.
		byte[] wav_template = {
			    0x52, 0x49, 0x46, 0x46, 0x30, 0x00, 0x00, 0x00, 0x57, 0x41, 0x56, 0x45, 
			    0x66, 0x6D, 0x74, 0x20, 0x10, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 
			    (byte) 0x80, (byte) 0xBB, 0x00, 0x00, 0x00, (byte) 0x77, 0x01, 0x00, 0x02, 0x00, 0x10, 0x00, 
			    0x64, 0x61, 0x74, 0x61, 0x00, 0x00, 0x00, 0x00 
				  };
					
		try {
			fisWriter.write(wav_template);
		} catch (IOException e1) {
			e1.printStackTrace();
			return strFileN;
		}
		   
	
		
		// Each sample is stored little-endian, low byte first, so the data block takes 2 bytes per
		// sample.
		byte []realBuffer=new byte[length*2];
		for(int i=0;i<length;i++){
			realBuffer[i*2]=(byte) (data[i]&0xFF);
			realBuffer[i*2+1]=(byte) ((data[i]>>8)&0xFF);
		}	
		int dataBlock=length*2;
	    	
		 try {
		        
			 fisWriter.write(realBuffer);
			 
			 realBuffer=null;
			 
		    } catch (IOException e) {
			        e.printStackTrace();
			        return strFileN;
		    }
		
		try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return strFileN;
        }
        
        try {
        	
               fisWriter.seek(4);
               // For example, 1000 samples give a dataBlock of 2000 and a value of 44+2000-8 =
               // 2036 at offset 4.
               long wavelength=wav_template.length+dataBlock-8;			
			   byte[]byteWaveLength = {
		        (byte)( 0xff & wavelength),
		        (byte) ((wavelength >> 8) & 0xff), 
		        (byte) ((wavelength >> 16) & 0xff), 
		        (byte) ((wavelength >> 24) & 0xff),
		        };
			  		
		      fisWriter.write(byteWaveLength);
		      
		         //the 24th byte
		      fisWriter.seek(24);	
		      	// Offset 24 takes frequenceAudio and offset 28 takes twice that value, both
		      	// little-endian, so the header describes the rate set by setFrequenceAudio, not
		      	// sampleRate.
		      	byteWaveLength[0]= (byte) ( frequenceAudio& 0xff);
		      	byteWaveLength[1]=(byte) ((frequenceAudio >> 8) & 0xff); 
		      	byteWaveLength[2]=(byte) ((frequenceAudio >> 16) & 0xff); 
		      	byteWaveLength[3]=(byte) ((frequenceAudio>> 24) & 0xff);	      	
		      fisWriter.write(byteWaveLength);
		      
		      //the 28th byte
		      int byteRate=frequenceAudio*2;
		      fisWriter.seek(28);
		      byteWaveLength[0]= (byte) (( byteRate)& 0xff);
		      byteWaveLength[1]=(byte) ((byteRate >> 8) & 0xff); 
		      byteWaveLength[2]=(byte) ((byteRate >> 16) & 0xff); 
		      byteWaveLength[3]=(byte) (((byteRate)>> 24) & 0xff);
		      fisWriter.write(byteWaveLength);
		      
		                
		    
		      //the 40th byte
		      fisWriter.seek(40);
		      // Offset 40 takes the size of the data block in bytes.
		      byteWaveLength[0]=(byte) ( dataBlock & 0xff);
		      byteWaveLength[1]=(byte) ((dataBlock >> 8) & 0xff); 
		      byteWaveLength[2]=(byte) ((dataBlock >> 16) & 0xff);
		      byteWaveLength[3]=(byte) ((dataBlock >> 24) & 0xff);
		      fisWriter.write(byteWaveLength);
            fisWriter.close();

        } 
        catch (IOException e) {
        	e.printStackTrace();
        }
		
      	return strFileN;
	}
	
	public void setMsgReceiver(uniMagReaderImpl mr){
		_mr=mr;	
	}
	
	public void setSaveLogFilePath(String strSLFP){		
		_strSaveLogFilePath=strSLFP;
	}
	
	/**
	 * Removes files named OOP*.wav, X_OOP*.wav or Log_*.txt from the log folder. It does nothing
	 * when no path is set or the path is not a directory, and errors are printed and swallowed.
	 */
	public void deleteLogFiles(){
		if(_strSaveLogFilePath!=null){
			try
			{
				File logDir = new File(_strSaveLogFilePath);
				if(logDir.isDirectory())
				{
					File[] loglists = logDir.listFiles(new FilenameFilter() {
						
						public boolean accept(File dir, String name) {
							
							return  (name.endsWith(".wav") && name.startsWith("OOP")) || 
									(name.endsWith(".wav") && name.startsWith("X_OOP")) || 
									(name.endsWith(".txt") && name.startsWith("Log_"));
						}
					});
					
					for(int i=0;i<loglists.length;i++) {
						 loglists[i].delete();								
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Deletes OOP and X_OOP files whose names sort before a prefix built from the current day,
	 * hour and minute, compared as case-insensitive strings. For example, on day 5 at 14:30 the
	 * prefix is OOPCM_5_14_30: OOPCM_5_14_29_... sorts before it and is deleted, while names from
	 * the current minute start with the prefix, sort after it and are kept.
	 */
	public void deleteOldLogFiles(){
		if(_strSaveLogFilePath!=null){
			try
			{
				  File logDir = new File(_strSaveLogFilePath);
					if(logDir.isDirectory())
					{
						File[] loglists = logDir.listFiles(new FilenameFilter() {
							
							public boolean accept(File dir, String name) {
						
							// The current time is read again for each name tested.
							Calendar c = Calendar.getInstance();
									
							int mDay = c.get(Calendar.DAY_OF_MONTH);
							int mHour = c.get(Calendar.HOUR_OF_DAY);
							int mMinute = c.get(Calendar.MINUTE);
							c.get(Calendar.SECOND);
							
							String OOPCMFileN=String.format("OOPCM_%d_%d_%d", mDay,mHour,mMinute);
							String XOOPCMFileN=String.format("X_OOPCM_%d_%d_%d", mDay,mHour,mMinute);
							
								return (name.startsWith("OOP") &&( name.compareToIgnoreCase(OOPCMFileN)<0 )) ||
										(name.startsWith("X_OOP") && ( name.compareToIgnoreCase(XOOPCMFileN)<0));
							}
						});
						
						for(int i=0;i<loglists.length;i++) {
							  loglists[i].delete();								
						}
					}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds the block as a square wave of ±30000. It follows the slope sign sample by sample
	 * and treats each reversal as a peak or trough. Each segment is widened to a further extreme
	 * and a nearby plateau, and then written at one level for its length in samples. Rising
	 * segments become -30000 and falling ones +30000. It returns early, leaving the rest zero,
	 * when a look-ahead would pass the end.
	 */
	public short[] convertBBWave(short[] wavData, int length) {
		
		short[] convertWavData = null;
		try{
		
		int startPnt = 0;
		int startPnt_value = 0;
		int evalStartingPnts = 4;
		
		int i=0, ii;
		int ii_maxmin_value, ii_maxmin_index, i_toleratedNum;
		float i_tolerance;
		int j=0;
		int evalPeakPnts;
		 short tempApmBase;

		// Starts at the lowest of the first 4 samples if that sample is below 0, and otherwise at
		// 0.
		for(ii=0;ii<evalStartingPnts;ii++){
			if(wavData[ii]<startPnt_value){
				startPnt = ii;
				startPnt_value = wavData[ii];
			}
		}
	
		int[] delta = new int[length];
		for(i=startPnt; i<(length-startPnt-1);i++){
			delta[i] = wavData[i+1] - wavData[i];
			// A flat step takes the sign of the previous slope so it does not break a run; a flat
			// first step counts as falling.
			if(delta[i]==0){
				delta[i] = (i>0 && delta[i-1]>0)? 1:-1;
			}
		}
		
		convertWavData = new short[length];
		int bitCounter = 1, previous_bitCounter = 0;
		i=startPnt;
		int i_debit=0;
		while(i<(length-startPnt-1)){
			// Consecutive slopes of the same sign lengthen the current segment.
			if(delta[i]*delta[i+1]>0){
				bitCounter++;
			}else{
				ii_maxmin_index = 0;
				ii_maxmin_value = 0;
				// The look-ahead shrinks as the segment grows: with maxNum at 6 and bitCounter at
				// 3 it covers 10-3 = 7 samples, and one fewer after a debit.
				evalPeakPnts = 2*(maxNum-1)-bitCounter-i_debit;
				i_debit =0;
				
				if(i+2+evalPeakPnts>=length){
					return convertWavData;
				}
				
				// Picks the highest sample in the window above the peak at i+1 (or the lowest
				// below a trough), counting only values at or past 0, with ties going to the later
				// sample; its offset extends the segment.
				for(ii=1;ii<=evalPeakPnts;ii++){
					if(delta[i]>0){
						if(wavData[i+1]<wavData[i+1+ii] &&  ii_maxmin_value <= wavData[i+1+ii]){
							ii_maxmin_value = wavData[i+1+ii];
							ii_maxmin_index = ii;
						}
					}else{
						if(wavData[i+1]>wavData[i+1+ii] && ii_maxmin_value >= wavData[i+1+ii]){
							ii_maxmin_value = wavData[i+1+ii];
							ii_maxmin_index = ii;
						}
					}
				}
				bitCounter = bitCounter+ii_maxmin_index;
				// Samples after that extreme within 20% of the turning value count as a plateau,
				// and three or more of them are added to the segment. A turning value of 20000
				// gives a tolerance of 4000.
				i_tolerance = Math.abs(wavData[i+1]*20/100);
				i_toleratedNum = 0;
				for(ii=ii_maxmin_index+1;ii<=evalPeakPnts;ii++){
				    if(((i+1+ii)<length)&&(Math.abs(wavData[i+1+ii]-wavData[i+1]))<i_tolerance){				   
				    	i_toleratedNum++;				   
				    }
				}
				
				if(i_toleratedNum>=3){
					bitCounter= bitCounter+i_toleratedNum;
					ii_maxmin_index = ii_maxmin_index+i_toleratedNum;
				}
				tempApmBase = (short) ((delta[i]>0)? -30000:30000);

				for(ii=0;ii<bitCounter;ii++){
					convertWavData[j+ii]=tempApmBase;
				}

				// A long run right after a run of minNum+1 gives its first sample to the earlier
				// run; otherwise the next look-ahead is shortened by one. A run of minNum+1 after
				// one of maxNum takes the last sample of the earlier run.
				if(bitCounter==maxNum || bitCounter>=(maxNum-1)*2 ){
					if(previous_bitCounter==minNum+1){
						convertWavData[j]=(short) (tempApmBase*-1);
					}else{
						i_debit = 1;
					}
				}else if(bitCounter==minNum+1){
					if(previous_bitCounter==maxNum){
						convertWavData[j-1]=tempApmBase;
					}					
				}
				
				previous_bitCounter = bitCounter;
				j = j+bitCounter;
				bitCounter = 1;
				// Skips past the samples taken up by the extreme and the plateau before the loop's
				// i++ runs.
				i = i+ii_maxmin_index;
			}
			i++;
		}
	
		return convertWavData;
		}finally{
			// This logging sits in finally, so it also runs on the early return.
			if(_bSaveLog){
				_mr.WriteLogIntoFile("Exiting Conversion. Converted Data Length is " + String.valueOf(convertWavData.length));
			}
		}
	}
}
