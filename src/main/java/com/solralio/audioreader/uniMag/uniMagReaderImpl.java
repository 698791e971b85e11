/*
 * Runs a headphone-jack card reader through the phone's audio path. One thread plays a looping
 * 8-bit stereo tone at frequencyOutput, another records 16-bit mono at frequencyInput, and a third
 * drains the recorded samples from a shared buffer into a wavParser. toPowerup, reached from
 * startSwipeCard, powerUpDevice or a headset-plug broadcast, raises media volume, mutes the
 * ringer, starts the three threads and starts a 5-second retry Timer; all three threads loop only
 * while bRecording is true. setConnected and setSwiptedOkCard move the state on and schedule or
 * cancel the swipe Timer, while timeouts reach the uniMagReaderMsg callback. stopRecordAndPowerup
 * is the common stop step, and reloadXMLFile must succeed before swiping.
 */
package com.solralio.audioreader.uniMag;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.solralio.audioreader.XMLManager.StructConfigParameters;

import IDTech.MSR.uniMag.UniMagConfigHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives ACTION_HEADSET_PLUG and ACTION_MEDIA_BUTTON itself once registerListen registers it
 * with commandFilter. Apart from onReceive, its public methods are called directly by the owner,
 * which gets every outcome back through the uniMagReaderMsg passed to the constructor.
 */
public class uniMagReaderImpl extends BroadcastReceiver { 
	//------internal declarator-------------------------------------------
    //initialize the SDK version information
    private int SDKMajorVersion = 1;
    private int SDKMinorVersion = 15;

    /**
     * Static, so every instance writes to the same logger, and each constructor call replaces it
     * in initialize. It stays null until the first instance is built, and methods such as
     * stopRecordAndPowerup call it directly, so they need a constructed instance first.
     */
    private static LogHelper _myLog = null;
    /**
     * Defaults until ReadConfig copies the XML values in. frequencyInput sets the AudioRecord
     * rate, the parser rate and the saved file's header. frequencyOutput picks the tone length in
     * threadPowerIDTDev and the AudioTrack rate.
     */
    private int frequencyInput = 48000, frequencyOutput = 48000; 
    /**
     * Hand-off queue between threads: threadStartRec puts converted short arrays into it through
     * putBuffer, and threadOutputData takes them with get. A null result from get is skipped.
     */
    private UniMagBufferWithThreadSafe myBuffer = new UniMagBufferWithThreadSafe();

	/**
	 * Held by threadStartRec for the whole time the recorder runs. stopRecordAndPowerup locks and
	 * unlocks it only to block until that thread has released the AudioRecord.
	 */
	private Lock mRecordThreadLock = new ReentrantLock();
	/**
	 * Same role for threadPowerIDTDev and its AudioTrack.
	 */
	private Lock mPlaybackThreadLock = new ReentrantLock();
	
    /**
     * Rebuilt on every startRecordAndPowerup from the current day, time and input rate. The
     * recorder's save-to-file branch and threadPlayRecNew read it.
     */
    private String strFileName = "";
    /**
     * Text passed to onReceiveMsgTimeout by both timer tasks and by handlerTimer.
     */
    private String strTimeoutNote = "Timeout error. Please verify headphone Media Volume is set to maximum and reconnect the reader again.";
    private wavParser myWavParser = null;
    private StructConfigParameters _myConfigParams = null;
    private uniMagReaderMsg _cbMagReaderMsg = null;
    /**
     * Zero means threadStartRec sizes the buffers from AudioRecord.getMinBufferSize. Nonzero
     * values come from the XML configuration through ReadConfig and are used as given.
     */
    private int _nAudioRecordBufferSize = 0, _nAudioRecordReadBufferSize = 0;
    private UniMagConfigHelper myConfigHelper = null;
    private String _strModel = "";
    private String _strManufacture = "";
    //setting the wave data direction. 
    private int _iWaveDirection = 0;//0 - positive, 1 - negative, 2 - positive & negative.
    /**
     * Read once in initialize, when the LogHelper is built. Later changes go through the setters,
     * which also update the logger and the parser directly.
     */
    private boolean _bEnableSaveLog = false, _bVerboseLogging = false;
    //PA gain setting parameters. it is for amplifing the wave volume.
    private short _Low = 0, _High = 0, __Low = 0, __High = 0;
	/**
	 * These thresholds, the gain values above and the fields below are only held here. ReadConfig
	 * fills them from the configuration and reloadXMLFile forwards each one to myWavParser, so
	 * changing a field alone has no effect until the next reload.
	 */
	private short highThreshold = 0;
	private short lowThreshold = 0;
	private double device_Apm_Base = 0.0;
	private int baudRate = 9600;
	private short preAmbleFactor = 10;
	private short min = 2;
	private short max = 8;
	
    /**
     * Swipe timeout in seconds. setConnected multiplies it by 1000 for the Timer, so the default
     * waits 20000 ms. setTimeoutOfSwipeCard refuses values under 10.
     */
    private int nTimeoutToSwipeCard = 20;

	/**
	 * Built in initialize with the headset-plug and media-button actions, then used by
	 * registerListen.
	 */
	IntentFilter commandFilter = null;
	
	/* audio record parameters */
	private volatile boolean bRecording = false; 
	/**
	 * Folder for the power-up WAV files and the log files, set in initialize. It is the storage
	 * root when Common reports that storage exists, otherwise the application path.
	 */
	private String _strLocalFilePath = null;
	/**
	 * Set only by a successful reloadXMLFile. Until it is true, startSwipeCard and stopSwipeCard
	 * refuse to run and onReceive skips power-up.
	 */
	private boolean bInitializedOkay = false;
	/**
	 * _isConnected becomes true on the first setConnected of a power-up and gates the once-only
	 * work there. _isSwipeCard marks a swipe session, as opposed to a plain powerUpDevice.
	 * _isDeviceConnected limits onReceiveMsgConnected in a swipe session to calls made while it is
	 * false; powerUpDevice, plug-in and unplug clear it. _bIsInitialize records that the receiver
	 * was registered.
	 */
	private boolean _bIsInitialize = false, _isConnected = false, _isSwipeCard = false, _isSwiptedOkCard = false, _isDeviceConnected = false;
    /**
     * Retry counter shared by toPowerup, which zeroes it, and TimerTaskPowerup, which advances it
     * on the Timer thread. threadPowerIDTDevMP also reads it.
     */
    private int _nTryPowerup = 0;
    /**
     * Handler bound to the looper of the thread that builds this object, taking message 1 for the
     * power-up timeout and message 2 for the swipe timeout. Each case acts only while its Timer
     * field is still set, so a message that arrives after setConnected, stopSwipeCard or an unplug
     * has cleared that field does nothing.
     */
    Handler handlerTimer = new Handler() {
        public void handleMessage(Message msg) {
    		switch (msg.what) {
    			case 1://for powerup timeout.
    				if (_nTryPowerup < 3) {
    					if (mPowerupTimeoutTimer != null) {
	    					if (_isConnected == false) {
		    					stopRecordAndPowerup();
		    					startRecordAndPowerup();
	    					}
	    					_nTryPowerup++;
    					}
    				}
    				if (mPowerupTimeoutTimer != null) {
    					stopRecordAndPowerup();
	    				mPowerupTimeoutTimer.cancel();
	    				mPowerupTimeoutTimer = null;
	    				_nTryPowerup = 0;
	    				_myLog.WriteLog("***1TimerTaskSwipeCard->_isSwiptedOkCard=" + _isSwiptedOkCard);
	    				_cbMagReaderMsg.onReceiveMsgTimeout(strTimeoutNote);
    				}
    				break;
    			// Cancels and clears the swipe timer before stopping audio, so the same timer
    			// cannot be acted on twice, then reports the timeout.
    			case 2://for swipe card timeout
		        	if (mSwipeCardTimeoutTimer != null) {
		        		mSwipeCardTimeoutTimer.cancel();
		        		mSwipeCardTimeoutTimer = null;
		        		stopRecordAndPowerup();
		        		_myLog.WriteLog("***2TimerTaskSwipeCard->_isSwiptedOkCard=" + _isSwiptedOkCard);
		            	_cbMagReaderMsg.onReceiveMsgTimeout(strTimeoutNote);
		        	}
		        	break;
                default:
            	break;
    		}
            super.handleMessage(msg);
        }
    };
    
    /**
     * Reset to false whenever setConnected schedules a swipe timer and set to true by
     * TimerTaskSwipeCard. Read through isSwipeCardTimeout.
     */
    private boolean bIsSwipeCardTimeout = false;
    /**
     * Non-null while a power-up attempt is pending. toPowerup creates it; setConnected,
     * stopSwipeCard, unplug and the give-up branch of TimerTaskPowerup cancel and null it.
     * startSwipeCard uses null as its idle test.
     */
    Timer mPowerupTimeoutTimer = null;
    /**
     * Created by setConnected in a swipe session. Cleared by setSwiptedOkCard, stopSwipeCard,
     * unplug or TimerTaskSwipeCard itself.
     */
    Timer mSwipeCardTimeoutTimer = null;
    /**
     * Drain loop that polls myBuffer every 20 ms and feeds each sample block to myWavParser along
     * with its length. It exits on the first check after bRecording turns false, so blocks still
     * queued at that moment stay in myBuffer.
     */
    private Runnable threadOutputData = new Runnable() {
        public void run() {
        	while (bRecording == true) {
        		try {
        			short[] recData = myBuffer.get();
        			if (recData != null) {
        				myWavParser.wavDataParser(recData, recData.length);
        			}
        			recData = null;
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        	}//while
        }
	};
    /**
     * Recorder thread: opens a mono 16-bit AudioRecord on the microphone at frequencyInput, reads
     * until bRecording is false, and converts every read into samples through putBuffer. It holds
     * mRecordThreadLock from its first line to its last, so stopRecordAndPowerup can wait for the
     * device to be released.
     */
    private Runnable threadStartRec = new Runnable() {
		public void run() {
			mRecordThreadLock.lock();
			int iAudioSource = MediaRecorder.AudioSource.MIC;
			AudioRecord audioRecord = null;
			boolean bSaveToFile = false;
			// 44-byte RIFF/WAVE header for the save-to-file branch. The size fields at offsets 4
			// and 40 cannot be known until recording ends, so they are patched after the loop.
			byte[] headerInfo = new byte[44];//a wav header size is 44 bytes. 
			headerInfo[0] = 'R';headerInfo[1] = 'I';headerInfo[2] = 'F';headerInfo[3] = 'F';
			headerInfo[4] = 48;headerInfo[5] = 0;headerInfo[6] = 0;headerInfo[7] = 0;
			headerInfo[8] = 'W';headerInfo[9] = 'A';headerInfo[10] = 'V';headerInfo[11] = 'E';
			headerInfo[12] = 'f';headerInfo[13] = 'm';headerInfo[14] = 't';headerInfo[15] = ' ';
			headerInfo[16] = 0x10;headerInfo[17] = 0;headerInfo[18] = 0;headerInfo[19] = 0;
			headerInfo[20] = 1;headerInfo[21] = 0;headerInfo[22] = 1;headerInfo[23] = 0;
			headerInfo[24] = (byte) 0x80;headerInfo[25] = (byte) 0xBB;headerInfo[26] = 0;headerInfo[27] = 0;
			headerInfo[28] = 0;headerInfo[29] = 0x77;headerInfo[30] = 0x01;headerInfo[31] = 0;
			headerInfo[32] = 2;headerInfo[33] = 0;headerInfo[34] = 0x10;headerInfo[35] = 0;
			headerInfo[36] = 'd';headerInfo[37] = 'a';headerInfo[38] = 't';headerInfo[39] = 'a';
			
			int minBuffSize = 0;
			try {
				// Worked sizing with no configured size: if getMinBufferSize returned 3840 bytes,
				// minBuffSize becomes 15360 and the AudioRecord gets 15360*4 = 61440 bytes. Each
				// read then asks for 15360 bytes, which is 7680 samples, or 160 ms at 48000 Hz.
				if (_nAudioRecordBufferSize == 0) {
	        		minBuffSize = AudioRecord.getMinBufferSize(frequencyInput, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	        		_myLog.debug("IDT >>>>>>> getMinBufferSize ", "MOTO=" + minBuffSize);
	        		minBuffSize *= 4;
	        	} else {
	        		minBuffSize = _nAudioRecordBufferSize;
	        	}

				if (bSaveToFile == false) {
					// A configured read-buffer size replaces only the AudioRecord's internal size;
					// the size of each read stays minBuffSize.
					if (_nAudioRecordReadBufferSize == 0) {
						audioRecord = new AudioRecord(iAudioSource, frequencyInput, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffSize*4);
					} else {
						audioRecord = new AudioRecord(iAudioSource, frequencyInput, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, _nAudioRecordReadBufferSize);
					}
				}
				_myLog.debug("IDT", "start recording...");
				audioRecord.startRecording();
				_myLog.debug("IDT", "start recording okay");
			} catch (Exception ex) {
				_myLog.debug("IDT", "start recording failed");
				ex.printStackTrace();
				// Releasing the lock before returning keeps stopRecordAndPowerup from blocking
				// forever on a recorder that never started.
				mRecordThreadLock.unlock();
				return;
			}

			// The read buffer matches the per-read size chosen above.
			byte mBuffer[] = new byte[minBuffSize];
			RandomAccessFile fisWriter = null;
			if (bSaveToFile == true) {
				try {
					fisWriter = new RandomAccessFile(strFileName, "rw");
				} catch (FileNotFoundException e) {e.printStackTrace();}
				try {fisWriter.write(headerInfo);} catch (IOException e) {e.printStackTrace();}
			}
			long dataSize = 0;
			byte[] realBuffer = null;
			
			while(bRecording) {
				int readSize = 0;
				try {
					System.gc();
					// read may return fewer bytes than requested, and copying exactly readSize
					// bytes keeps putBuffer from converting stale data. A negative error code
					// makes the array allocation throw; the catch absorbs that and the loop makes
					// its next pass.
					readSize = audioRecord.read(mBuffer, 0, mBuffer.length);
					realBuffer = new byte[readSize];
					System.arraycopy(mBuffer, 0, realBuffer, 0, readSize);
					putBuffer(realBuffer, readSize);

				} catch (Exception e) {e.printStackTrace();}
				if (bSaveToFile == true) {
					try {
						fisWriter.write(realBuffer);
						dataSize += readSize;
					} catch (IOException e) {e.printStackTrace();}
				}
				realBuffer = null;
			}//while
			try {
				// Stop and release run after the loop ends, while the lock is still held. By the
				// time stopRecordAndPowerup gets the lock, the microphone is free for the next
				// start.
				audioRecord.stop();
				audioRecord.release();
				
				if (bSaveToFile == true) {
					// The RIFF size is the whole file minus the 8-byte 'RIFF' plus size prefix,
					// written as 4 little-endian bytes by shifting. For example, 96000 data bytes
					// give 44 + 96000 - 8 = 96036.
					fisWriter.seek(4);//write file size
					long fSize = headerInfo.length + dataSize - 8;
					byte[] bData = new byte[4];
					bData[0] = (byte) (fSize & 0xff);
					bData[1] = (byte) (fSize >> 8 & 0xff);
					bData[2] = (byte) (fSize >> 16 & 0xff);
					bData[3] = (byte) (fSize >> 24 & 0xff);
					fisWriter.write(bData);
				
					fisWriter.seek(24);//write sampling rate
					bData = new byte[4];
					bData[0] = (byte) (frequencyInput & 0xff);
					bData[1] = (byte) (frequencyInput >> 8 & 0xff);
					bData[2] = (byte) (frequencyInput >> 16 & 0xff);
					bData[3] = (byte) (frequencyInput >> 24 & 0xff);
					fisWriter.write(bData);
				
					// The byte rate for 16-bit mono is two bytes per sample, so 48000 Hz gives
					// 96000.
					fSize = frequencyInput * 2; 
					fisWriter.seek(28);//write byte rate
					bData = new byte[4];
					bData[0] = (byte) (fSize & 0xff);
					bData[1] = (byte) (fSize >> 8 & 0xff);
					bData[2] = (byte) (fSize >> 16 & 0xff);
					bData[3] = (byte) (fSize >> 24 & 0xff);
					fisWriter.write(bData);
					
					// The data length at offset 40 is the raw byte count written in the loop.
					fisWriter.seek(40);//write data length
					bData = new byte[4];
					bData[0] = (byte) (dataSize & 0xff);
					bData[1] = (byte) (dataSize >> 8 & 0xff);
					bData[2] = (byte) (dataSize >> 16 & 0xff);
					bData[3] = (byte) (dataSize >> 24 & 0xff);
					
					fisWriter.write(bData);
					fisWriter.close();
				}
				
			} catch (IOException e) {e.printStackTrace();} 
			catch (Exception e) {e.printStackTrace();}
			mRecordThreadLock.unlock();		
		}
	};
    /**
     * Power tone thread: builds a short 8-bit stereo pattern sized to frequencyOutput and plays it
     * without end on a static AudioTrack at full track volume. It stops the track once bRecording
     * turns false and holds mPlaybackThreadLock throughout.
     */
    private Runnable threadPowerIDTDev = new Runnable() {
    	private int channel_num = AudioFormat.CHANNEL_OUT_STEREO; 
		public void run() {
			mPlaybackThreadLock.lock();
			
			// Each 2-byte array is one stereo frame of unsigned 8-bit samples, left then right.
			// buffer_NegativeB holds the bytes of buffer_PositiveB in swapped order.
			byte[] buffer_Start = new byte[2];
			buffer_Start[0] = (byte) 0x80;
			buffer_Start[1] = (byte) 0x80;
			byte[] buffer_PositiveB = new byte[2];
			buffer_PositiveB[0] = (byte) 0xFF;
			buffer_PositiveB[1] = (byte) 0x01;
			byte[] buffer_NegativeB = new byte[2];
			buffer_NegativeB[0] = 0x01;
			buffer_NegativeB[1] = (byte) 0xFF;

			int nLen = 0;
			// nLen is the number of positive frames, and then of negative frames, that follow each
			// start frame. A rate not listed leaves nLen at 0, so only the two start frames are
			// played.
			switch (frequencyOutput) {
			case 48000:
				nLen = 9;
				break;
			case 44100:
				nLen = 8;
				break;
            case 41000:
                nLen = 8;
                break;
			case 32000:
				nLen = 7;
				break;
			case 24000:
				nLen = 4;
				break;
			case 22050:
				nLen = 4;
				break;
			case 16000:
				nLen = 3;
				break;
            case 12000:
                nLen = 3;
                break;
			case 11025:
				nLen = 2;
				break;
			case 8000:
				nLen = 1;
				break;
			}
			
			// The length is 2 start frames plus nLen frames of each polarity, 2 bytes apiece. At
			// 48000 Hz, nLen 9 gives 4 + 18 + 18 = 40 bytes, or 20 frames, so the cycle repeats
			// 2400 times a second.
			byte[] playBufferNew = new byte[buffer_Start.length * 2 + buffer_PositiveB.length * nLen + buffer_NegativeB.length * nLen];
			
			System.arraycopy(buffer_Start, 0, playBufferNew, 0, buffer_Start.length);
			int offset = buffer_Start.length;
			// Layout: start frame, nLen positive frames, start frame, nLen negative frames. offset
			// always points at the next free byte.
			for (int i = 0; i < nLen; i++) {
				System.arraycopy(buffer_PositiveB, 0, playBufferNew, offset, buffer_PositiveB.length);
				offset += buffer_PositiveB.length;
			}
			System.arraycopy(buffer_Start, 0, playBufferNew, offset, buffer_Start.length);
			offset += buffer_Start.length;
			for (int i = 0; i < nLen; i++) {
				System.arraycopy(buffer_NegativeB, 0, playBufferNew, offset, buffer_NegativeB.length);
				offset += buffer_NegativeB.length;
			}
			
			int tempBufferSize = playBufferNew.length;
			AudioTrack audioTrack = null;
			try {
				// MODE_STATIC with a buffer exactly the size of the pattern lets the whole pattern
				// be written once before play and then looped.
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequencyOutput, channel_num, AudioFormat.ENCODING_PCM_8BIT, tempBufferSize, AudioTrack.MODE_STATIC);
				// Loop points are given in frames. With 2 bytes per 8-bit stereo frame, length/2
				// covers the whole buffer, and a loop count of -1 repeats without end.
				audioTrack.setLoopPoints(0, playBufferNew.length / 2, -1);
				audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
				audioTrack.write(playBufferNew, 0, playBufferNew.length);
				audioTrack.play();
			} catch (Exception ex) {
				ex.printStackTrace();
				// Unlock before returning on a failed start, as the record thread does. Otherwise
				// the waiting lock() in stopRecordAndPowerup would never return.
				mPlaybackThreadLock.unlock();
				return;
			}
			
			// The track loops on its own, so this thread only polls bRecording every 10 ms to know
			// when to stop it.
			while (bRecording == true) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			}
			// The lock is released only after stop, so stopRecordAndPowerup returns only after the
			// tone has stopped.
			audioTrack.stop();
			mPlaybackThreadLock.unlock();
		}
	};
    /**
     * Created here, and created again by threadPowerIDTDevMP after stopRecordAndPowerup releases
     * and nulls it. Every access in those two places is guarded by the MediaPlayer.class lock.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * File-based alternative to threadPowerIDTDev: loops the WAV for frequencyOutput through
	 * MediaPlayer, and does nothing when a player is already playing.
	 */
	private Runnable threadPowerIDTDevMP = new Runnable() {
		public void run() {
			synchronized (MediaPlayer.class) {
				FileInputStream fis = null;
				try {
					if(mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();
					}
					if (mediaPlayer.isPlaying() == true) {
						return;
					}
					mediaPlayer.reset();
					String strHz = String.format("%d", frequencyOutput); 
					// Uses the folder and name scheme that CreatePowerupWavFileByHz writes; for
					// example, 48000 Hz reads idt_offset48000.wav under _strLocalFilePath.
					String strFileNameWav = _strLocalFilePath + File.separator + "idt_offset" + strHz + ".wav";
					fis = new FileInputStream(strFileNameWav);
					mediaPlayer.setDataSource(fis.getFD());
					mediaPlayer.setVolume(1.0f, 1.0f);
					mediaPlayer.prepare();
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					// On these errors the player is dropped, so the next run builds a new one.
					mediaPlayer = null;
				} catch (IllegalStateException e2) {
					e2.printStackTrace();
					mediaPlayer = null;
				} catch (IOException e) {
					e.printStackTrace();
					mediaPlayer = null;
					// The storage warning is sent only when the retry count equals 3, not on
					// earlier attempts.
					if (_nTryPowerup == 3) {
						_cbMagReaderMsg.onReceiveMsgSDCardDFailed("Failed to Read SDCard, please insert SDCard");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The stream is closed whether or not the player started.
					if (fis != null) {
						try {fis.close();
						} catch (IOException e) {}
					} 
				}
			}//synchronized 
		}
	};
	Handler handler = new Handler();
	/**
	 * Shows a short re-plug prompt. As a Runnable it can be posted to handler, which runs it on
	 * the looper of the thread that built this object.
	 */
	private Runnable doUpdateToast = new Runnable() {
		public void run() {
			String msg = "Please re-plug-in the device";
			int duration = Toast.LENGTH_SHORT;
			Toast t = Toast.makeText(mContext, msg, duration);	
			t.show();
		}
	};

    /**
     * Plays the file at strFileName back through a streaming mono 16-bit AudioTrack at
     * frequencyInput, in chunks of twice the minimum track buffer.
     */
    private Runnable threadPlayRecNew = new Runnable() {
		public void run() {
			File recFile = new File(strFileName);
			try {
				int iMinBufSize = AudioTrack.getMinBufferSize(frequencyInput, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, frequencyInput, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufSize, AudioTrack.MODE_STREAM);
				FileInputStream dis = new FileInputStream(recFile);
				int nRead = 0;
				byte[] readBuffer = new byte[iMinBufSize*2];
				boolean bStarted = false;
				int iTotalPlayed = 0, reads = 0;
				do {
					try {
						nRead = dis.read(readBuffer);
					} catch (IOException e) {
						_myLog.error("IDT ========", "IOException during audio playback", e);
						break;
					}
					// read returns -1 at end of file, which skips the write and ends the do-while
					// loop. A 0-byte read also ends it.
					if (nRead >= 0) {
						int iPlayed = track.write(readBuffer, 0, nRead);
						iTotalPlayed += iPlayed; 
						// play starts only after the first chunk is written, so the track begins
						// with data already queued.
						if (bStarted == false) {
							track.play();
							bStarted = true;
							reads++;
						} 
						else {
							reads++;
						}
					}
				} while (nRead > 0);
				// flush discards any queued audio not yet played before stop and release.
				track.flush();
				track.stop();
				track.release();
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} 
			catch (FileNotFoundException e) {e.printStackTrace();} 
			catch (IOException e1) {e1.printStackTrace();}
		}
	};

    private boolean _isBroadcastHeadset = false, _isHeadsetPlugIn = false;	
    private int _iOldVolume = 0, _iOldRingerLvl = 0;
    
	private Context mContext;    

	/**
	 * Order matters: the parser and the config helper must exist before initialize, which sets the
	 * parser's log path and reads mContext. The configuration itself is not loaded here, so
	 * reloadXMLFile is still needed before swiping.
	 */
	public uniMagReaderImpl(uniMagReaderMsg	_callback, Context ctx) {
		_cbMagReaderMsg = _callback;
		myWavParser = new wavParser(_callback);
	
		myWavParser.setSaveLogEnable(false);
		myWavParser.setMsgReceiver(this);
		
		mContext = ctx;

		if (myConfigHelper == null)
			myConfigHelper = new UniMagConfigHelper(_callback, ctx);
		myConfigHelper.setSDKMajorVersionInfo(SDKMajorVersion);
		myConfigHelper.setSDKMinorVersionInfo(SDKMinorVersion);

		initialize(); //last step for initialization
	}
	
	/**
	 * Writes only after initialize has created the shared logger; earlier calls are dropped.
	 */
	public void WriteLogIntoFile(String strLogInfo) {
		if (_myLog != null)
			_myLog.WriteLog(strLogInfo);
	}
	
	/**
	 * Reads the device details and loads the XML through the helper, passing bAuto through, then
	 * copies every parameter into fields. If the load returns false, the fields keep their
	 * previous values and false is returned.
	 */
	private boolean ReadConfig(boolean bAuto) {
		boolean bResult = false;
		try {
			// Manufacturer and model are read before loading, so getInfoManufacture and
			// getInfoModel are filled even if the XML fails.
			_strManufacture = myConfigHelper.getManufacture(); 
			_strModel = myConfigHelper.getModel();
			
			bResult = myConfigHelper.loadingXMLFile(bAuto);
			if (bResult == true) {
				_myConfigParams = myConfigHelper.getConfigParams();

				frequencyInput = _myConfigParams.getFrequenceInput();
				frequencyOutput = _myConfigParams.getFrequenceOutput();
				_iWaveDirection = _myConfigParams.getWaveDirection();
				
				_Low = _myConfigParams.get_Low();
				_High = _myConfigParams.get_High();
				__Low = _myConfigParams.get__Low();
				__High = _myConfigParams.get__High();

				highThreshold=_myConfigParams.gethighThreshold();
				lowThreshold=_myConfigParams.getlowThreshold();
				device_Apm_Base=_myConfigParams.getdevice_Apm_Base();
				baudRate=_myConfigParams.getBaudRate();
				min=_myConfigParams.getMin();
				max=_myConfigParams.getMax();
				preAmbleFactor=_myConfigParams.getPreAmbleFactor();
				
				_nAudioRecordBufferSize = _myConfigParams.getRecordBufferSize();
				_nAudioRecordReadBufferSize = _myConfigParams.getRecordReadBufferSize();
				
				bResult = true;
			}
		} catch (Exception ex){
			ex.printStackTrace();
			// Failure code 6 tells the callback that the configuration could not be set up.
			_cbMagReaderMsg.onReceiveMsgFailureInfo(6, "Cannot initialize the configuration file. Please report it to ID TECH.");
		}
		return bResult;
	}

	/**
	 * Cached once by reflection for all instances. A null entry means the AudioManager method was
	 * not found, and registerRemoteControl and unregisterRemoteControl then do nothing.
	 */
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;
	private AudioManager audioManager;
	private ComponentName mRemoteControlResponder;
	
	/**
	 * Looks up each method by name, with one ComponentName parameter. A NoSuchMethodException is
	 * swallowed, which leaves that field null.
	 */
	private static void initializeRemoteControlRegistrationMethods() {
	        try {
	            if (mRegisterMediaButtonEventReceiver == null) {
	                mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod(
	                        "registerMediaButtonEventReceiver", new Class[] {
	                                ComponentName.class });
	            }
	            if (mUnregisterMediaButtonEventReceiver == null) {
	                mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod(
	                   "unregisterMediaButtonEventReceiver", new Class[] {
	                            ComponentName.class });
	            }

	        } catch (NoSuchMethodException e) {
	        }
	}
	 
	/**
	 * Registers mRemoteControlResponder for media-button events through the cached method on
	 * audioManager.
	 */
	private void registerRemoteControl()
	{
		try{
			if (mRegisterMediaButtonEventReceiver != null){
				_myLog.WriteLog("registerRemoteControl");
				mRegisterMediaButtonEventReceiver.invoke(audioManager, mRemoteControlResponder);
			}
		}
		catch (InvocationTargetException ite) {
		    _myLog.WriteLog(" failed to registerRemoteControl:" + ite);
		    /* unpack original exception when possible */
		    Throwable cause = ite.getCause();
		    // Exceptions thrown by the framework call are rethrown unwrapped: runtime exceptions
		    // and Errors as themselves, checked ones wrapped in RuntimeException. The catch in
		    // registerListen then absorbs them.
		    if (cause instanceof RuntimeException) {
		        throw (RuntimeException) cause;
		    } else if (cause instanceof Error) {
		        throw (Error) cause;
		    } else {
		        /* unexpected checked exception; wrap and re-throw */
		        throw new RuntimeException(ite);
		    }
		} catch (IllegalAccessException ie) {
		    _myLog.WriteLog(" failed to registerRemoteControlunexpected " + ie);
		    _myLog.debug("IDTech", "unexpected " + ie);
		}
	}
	 
	/**
	 * Mirror of registerRemoteControl without logging. Exceptions that escape here reach the catch
	 * in unregisterListen.
	 */
	private void unregisterRemoteControl()
	{
		try{
			if (mUnregisterMediaButtonEventReceiver != null){
				mUnregisterMediaButtonEventReceiver.invoke(audioManager, mRemoteControlResponder);
			}
		}
		catch (InvocationTargetException ite) {
		    /* unpack original exception when possible */
		    Throwable cause = ite.getCause();
		    if (cause instanceof RuntimeException) {
		        throw (RuntimeException) cause;
		    } else if (cause instanceof Error) {
		        throw (Error) cause;
		    } else {
		        /* unexpected checked exception; wrap and re-throw */
		        throw new RuntimeException(ite);
		    }
		} catch (IllegalAccessException ie) {
		    System.err.println("unexpected " + ie);
		}
	}
    public int getSDKMajorVersionInfo() {
    	return SDKMajorVersion;
    }

    public int getSDKMinorVersionInfo() {
    	return SDKMinorVersion;
    }

    /**
     * Parses Build.VERSION.SDK as an integer and returns 0 if it is not numeric.
     */
    public static int getSDKVersionNumber(){
		int sdkVersion=0;
		try {
			sdkVersion=Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return sdkVersion;
	}
	
	/*
	 * strXMLFilePathName is full path with XML file name. 
	 */
	public void setConfigurationXMLFile(String strXMLFilePathName) {
		if (myConfigHelper != null)
			myConfigHelper.setPathFileName(strXMLFilePathName);
	}
	
	/*
	 * Downloads the XML configuration file from strFileNameWithPath.
	 */
	public boolean downloadXMLFile(String strFileNameWithPath) {
		// Returns false only when no helper exists; otherwise it returns the helper's result.
		if (myConfigHelper != null)
			return myConfigHelper.downloadXMLFile(strFileNameWithPath);
		return false;
	}
	/*
	 * Re-loads the XML configuration file and applies its settings to the parser.
	 */
	public boolean reloadXMLFile(boolean bAutomaticallyUpdate) {
		// Applies the configuration in two stages: ReadConfig fills the fields, then each one is
		// pushed to myWavParser. frequencyInput goes to both setFrequenceAudio and setSampleRate.
		boolean bResult = false;
		if (ReadConfig(bAutomaticallyUpdate) == true) {
			myWavParser.setFrequenceAudio(frequencyInput);
			myWavParser.setParserSwitch(_iWaveDirection);
			
			myWavParser.set__High(__High);
			myWavParser.set__Low(__Low);
			myWavParser.set_High(_High);
			myWavParser.set_Low(_Low);
			myWavParser.sethighThreshold(highThreshold);
			myWavParser.setlowThreshold(lowThreshold);
			myWavParser.setdevice_Apm_Base(device_Apm_Base);
			
			myWavParser.setMin(min);
			myWavParser.setMax(max);
			myWavParser.setSampleRate(frequencyInput);
			myWavParser.setBaudRate(baudRate);
			myWavParser.setPreAmbleFactor(preAmbleFactor);
			
			// The only place bInitializedOkay becomes true, and it never goes back to false. A
			// later failed reload leaves the object marked initialized with the earlier settings.
			bInitializedOkay = true;
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Picks the working folder, caches the remote-control methods and the AudioManager, snapshots
	 * the volumes, prepares the intent filter and creates the shared logger.
	 */
	private void initialize() {
		if(Common.isStorageExist())
			_strLocalFilePath = Common.getSDRootFilePath();
		else
			_strLocalFilePath = Common.getApplicationPath(mContext); 

		// For audio change information.
		initializeRemoteControlRegistrationMethods();
		audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// The volumes are captured once, at construction, so stopSwipeCard always restores these
		// values, whatever the user changes later.
		toBackupCurrentMediaSound();
		toBackupCurrentRingerLevel();
		
		// A component named by the fixed package string and uniMagReader's class name. The
		// media-button registration points at it.
		mRemoteControlResponder = new ComponentName("com.solralio.audioreader.uniMag", uniMagReader.class.getName());
		if (commandFilter == null) 
			commandFilter = new IntentFilter();
		commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		commandFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
	
		myWavParser.setSaveLogFilePath(_strLocalFilePath);
		// Uses the flag values as they stand at construction; the setters pass later changes
		// straight to this logger.
		_myLog = new LogHelper(_bVerboseLogging, _bEnableSaveLog, mContext);
		myWavParser.setSaveLogEnable(_bEnableSaveLog);
	}
	
	/**
	 * Registers this receiver and the media-button responder. _bIsInitialize is set even when
	 * registration threw, since the catch only prints.
	 */
	public void registerListen() {
		try {
			mContext.registerReceiver(this, commandFilter);
			registerRemoteControl();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		_bIsInitialize = true;
	}
	
	public void unregisterListen() {
		try {
			// The flag guards unregisterReceiver, which throws for a receiver that was never
			// registered. The remote-control unregister runs either way.
			if(_bIsInitialize == true)
				mContext.unregisterReceiver(this);
			unregisterRemoteControl();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		_bIsInitialize = false;
	}
	//when received IAmPowerup command from extra thread, then call this function.
	public void setConnected() {
		// In a swipe session, onReceiveMsgConnected fires only while _isDeviceConnected is false
		// and then sets it. Outside a swipe session it fires on every call.
		if (_isSwipeCard) {
			if (_isDeviceConnected == false) {
				_isDeviceConnected = true;
				_cbMagReaderMsg.onReceiveMsgConnected();
			}
		} else {
			_isDeviceConnected = true;
			_cbMagReaderMsg.onReceiveMsgConnected();
		}
		
		// Runs once per power-up attempt. Later calls find _isConnected true and skip this block
		// until startSwipeCard, powerUpDevice, plug-in or unplug clears the flag.
		if (_isConnected == false) {
			try {
				_isConnected = true;
				// Cancelling the power-up timer ends TimerTaskPowerup's retries now that the
				// reader has answered.
				if (mPowerupTimeoutTimer != null) {
					mPowerupTimeoutTimer.cancel();
					mPowerupTimeoutTimer = null;
				}
	
				if (_isSwipeCard) {
					_cbMagReaderMsg.onReceiveMsgToSwipeCard();
					if (mSwipeCardTimeoutTimer != null) {
						mSwipeCardTimeoutTimer.cancel();
						mSwipeCardTimeoutTimer = null;
					}
					// Any previous swipe timer is cancelled first, so only one is live. The period
					// equals the delay, but TimerTaskSwipeCard cancels the timer on its first run,
					// so it fires once, after 20 s by default.
					mSwipeCardTimeoutTimer = new Timer();
					bIsSwipeCardTimeout = false;
					mSwipeCardTimeoutTimer.schedule( new TimerTaskSwipeCard(),
							nTimeoutToSwipeCard*1000, nTimeoutToSwipeCard*1000);
				} else {
					// Outside a swipe session the connection is all that was needed, so audio
					// stops right away.
					stopRecordAndPowerup();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public boolean getIsToSwipeCard() {
		return _isSwipeCard;
	}
	
	public boolean getConnected() {
		return _isConnected;
	}

	/**
	 * Ends the swipe session after a good read. It clears _isSwipeCard, records the success so a
	 * late TimerTaskSwipeCard does not report a timeout, cancels the swipe timer and stops audio.
	 */
	public void setSwiptedOkCard() {
		_isSwipeCard = false;
		_isSwiptedOkCard = true;
		try {	
			if (mSwipeCardTimeoutTimer != null) {
	   			// Locks the same timer object that TimerTaskSwipeCard locks, so the
	   			// cancel-and-null steps here and in the task do not interleave.
	   			synchronized (mSwipeCardTimeoutTimer) {
	   				mSwipeCardTimeoutTimer.cancel();
	   				mSwipeCardTimeoutTimer = null;   			
	   			}
			}
			stopRecordAndPowerup();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public String getInfoManufacture() {
		return _strManufacture;
	}
	
	public String getInfoModel() {
		return _strModel;
	}
	
	/**
	 * Accepts 10 seconds or more. A value of 5 returns false and keeps the old value; 30 sets a
	 * 30-second wait for the next swipe timer. A timer already running keeps its old delay.
	 */
	public boolean setTimeoutOfSwipeCard(int timeoutValue) {
		//a limit time is 10 seconds.
		boolean bResult = false;
		if (timeoutValue < 10) {
			return bResult;
		} else {
			nTimeoutToSwipeCard = timeoutValue;
			return true;
		}
	}
	
	public void setVerboseLoggingEnable(boolean bVerboseLogging) {
		if (_myLog != null)
			_myLog.setVerboseLogging(bVerboseLogging);
		_bVerboseLogging = bVerboseLogging;
	}
	
	/**
	 * When logging is turned on, the log starts with the SDK version and the device details. The
	 * parser gets the same flag.
	 */
	public void setSaveLogEnable(boolean bSaveLog) {
		if (myWavParser != null) {
			myWavParser.setSaveLogEnable(bSaveLog);
		}
		
		if (_myLog != null) {
			_myLog.setEnableSaveLog(bSaveLog);
			if (bSaveLog == true) {
				_myLog.WriteLog("=====Here is the log for uniMagSDK." + SDKMajorVersion + "." + SDKMinorVersion);
				_myLog.WriteLog("==Manufacture=" + getInfoManufacture());
				_myLog.WriteLog("==Model=" + getInfoModel());
			}
		}
		_bEnableSaveLog = bSaveLog;
	}
	
	/**
	 * bRecording doubles as the running state: it is true from startRecordAndPowerup until
	 * stopRecordAndPowerup.
	 */
	public boolean isSwipeCardRunning() {
		return bRecording;
	}
	
	public boolean isSwipeCardTimeout() {
		return bIsSwipeCardTimeout;
	}
	
	/**
	 * One power-up attempt: volume to maximum, ringer to zero, audio restarted cleanly and the
	 * retry count reset, then a Timer that fires TimerTaskPowerup every 5 s. An existing timer is
	 * kept, so repeated calls do not stack timers.
	 */
	private void toPowerup() {
		try {
			toGetMaximumMediaSoundX();
			toSetZeroRinger();

			// Stopping first ensures no earlier threads still own the microphone or the track
			// before new ones start.
			stopRecordAndPowerup();
			startRecordAndPowerup();
			_nTryPowerup = 0;
			if (mPowerupTimeoutTimer == null) {
				_myLog.WriteLog("###to power up, then Timer begin to check it. ");
		   		mPowerupTimeoutTimer = new Timer();
				mPowerupTimeoutTimer.schedule(new TimerTaskPowerup(), 5000, 5000);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets bRecording before starting the threads, since each loop would end at once if it were
	 * still false. The recorder gets maximum priority, and the tone starts 500 ms after the
	 * recorder and drain threads.
	 */
	private void startRecordAndPowerup() {
		try {
			Calendar c = Calendar.getInstance();
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);
			int second = c.get(Calendar.SECOND);
			// Example: day 5 at 14:03:09 and 48000 Hz gives PCM_5_14_3_9_48000.wav. That name is
			// placed twice, around a separator, to form strFileName.
			String strFileN = String.format("PCM_%d_%d_%d_%d_%d.wav", mDay, mHour, mMinute, second, frequencyInput);
			strFileName = _strLocalFilePath + strFileN + File.separator + strFileN;

			bRecording = true;
			Thread myRec = new Thread(threadStartRec);
			myRec.setPriority(Thread.MAX_PRIORITY);
			myRec.start();
			
			Thread outputTask = new Thread(threadOutputData);
			outputTask.start();
			// This sleep blocks the caller for 500 ms on every start, including the Timer thread
			// when TimerTaskPowerup retries.
			Thread.sleep(500);
			
			Thread myPlay = new Thread(threadPowerIDTDev);
			myPlay.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Acts only on mediaPlayer, the player used by threadPowerIDTDevMP; the recorder and
	 * AudioTrack tone threads keep running.
	 */
	private void pauseRecordAndPowerup() {		
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Restarts mediaPlayer if one exists; exceptions are only printed.
	 */
	private void resumeRecordAndPowerup() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shared stop step: clears bRecording, releases mediaPlayer, then blocks until the recorder
	 * and tone threads have left their loops and let go of their locks. When nothing is running it
	 * returns quickly, since both locks are free.
	 */
	private void stopRecordAndPowerup() {
		try {			
			// The 300 ms pause gives the loops time to see the cleared flag; the lock waits below
			// are what confirm that the threads finished.
			if (bRecording == true) {
				bRecording = false;
				Thread.sleep(300);//will wait the threadRecord to finish.
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			// Uses the same lock as threadPowerIDTDevMP, so the player is not released while that
			// thread is setting it up.
			synchronized (MediaPlayer.class) {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		_myLog.info("IDT", "...waiting ThreadLock...");
		// Lock then unlock is only a wait: it returns once threadStartRec has released the
		// AudioRecord and its lock. The drain thread has no lock and may still be handling its
		// last block.
		mRecordThreadLock.lock();
		mRecordThreadLock.unlock();
		_myLog.info("IDT", "...get mRecordThreadLock...");
		
		// Same wait for the tone thread. Together the two waits mean a new start cannot open the
		// audio devices while old threads still hold them.
		mPlaybackThreadLock.lock();
		mPlaybackThreadLock.unlock();
		_myLog.info("IDT", "...get mPlaybackThreadLock...");
		System.gc();
	}
	
	/**
	 * Begins a swipe session. It returns false with failure code 5 if the configuration never
	 * loaded, false without any callback if a power-up is already pending, and otherwise true
	 * after starting the power-up.
	 */
	public boolean startSwipeCard() {
		boolean bResult = false;
		if (bInitializedOkay == false) {
			_cbMagReaderMsg.onReceiveMsgFailureInfo(5,  "Cannot initialize the configuration file. Please make sure the network is accessible.");
		} else if (mPowerupTimeoutTimer == null) {//confirm it is under idle status
			try {
				_isSwipeCard = true;
				_isSwiptedOkCard = false;
				// onReceiveMsgToConnect is sent before power-up starts. _isConnected is cleared so
				// that setConnected treats the next reply as the first.
				_cbMagReaderMsg.onReceiveMsgToConnect();
				_isConnected = false;
				toPowerup();
			} catch (Exception ex){
				ex.printStackTrace();
			}
			bResult = true;
		} 
		return bResult;
	}	
	
	/**
	 * Restores the volumes saved at construction, cancels both timers and stops audio. It returns
	 * false only when the configuration never loaded, and otherwise true even if a step threw.
	 */
	public boolean stopSwipeCard() {
		try {
			if (bInitializedOkay == false)
				return false;
			
			toRestoreMediaSoundX();
			toRestoreRingerLevel();

			if (mPowerupTimeoutTimer != null) {
				mPowerupTimeoutTimer.cancel();
				mPowerupTimeoutTimer = null;
			}
			if (mSwipeCardTimeoutTimer != mPowerupTimeoutTimer &&  mSwipeCardTimeoutTimer != null) {
				mSwipeCardTimeoutTimer.cancel();
				mSwipeCardTimeoutTimer = null;
			}
			stopRecordAndPowerup();
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Converts little-endian byte pairs into 16-bit samples and queues them; an odd last byte is
	 * dropped. For example, the bytes 0x34 and 0x12 become 0x1234.
	 */
	private void putBuffer(byte[] srcArr, int size) {
        try {
            short[] temp = new short[size / 2];
            for (int i = 0; i < size / 2; i++) {
                // Masking the low byte with 0x00ff undoes sign extension: the byte 0x80 widens to
                // -128, and the mask turns it back into 0x0080 before the high byte is shifted in.
                short low = srcArr[i * 2];
                short high = srcArr[i * 2 + 1];
                temp[i] = (short) (((low) & 0x00ff) | ((high << 8) & 0xff00));
            } 
            myBuffer.put(temp);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
	}

	/**
	 * Writes the looping power-up pattern for the given rate as an 8-bit stereo WAV named
	 * idt_offset<rate>.wav in _strLocalFilePath, the file threadPowerIDTDevMP plays. An existing
	 * file is left untouched, and a rate with no case leaves only the 44-byte header written.
	 */
	private void CreatePowerupWavFileByHz(String strHz) {
    	String strFileNameWav = _strLocalFilePath + File.separator + "idt_offset" + strHz + ".wav";
    	// strHz must be a decimal number; a non-numeric string makes parseInt throw before any
    	// file is touched.
    	int iHz = Integer.parseInt(strHz);
 	   	File myFile = new File(strFileNameWav);
 	   	boolean bExist = false;
 	   	try {
 	   		bExist = myFile.exists();
 	   	} catch (Exception e) {
 	   		 e.printStackTrace();
 	   	}
 	   	
 	   	// An existing file of that name is reused as is, so changing a pattern below has no effect
 	   	// until the old file is deleted.
 	   	if (bExist)
 	   		return;
    	
 	   	RandomAccessFile fisWriter = null;
		try {
			fisWriter = new RandomAccessFile(strFileNameWav, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
 	   	
    	byte[] totalData;
    	// Each case fills totalData with 2400 * seconds copies of its pattern and writes it
    	// repeatCount times.
    	int seconds = 60, repeatCount = 1;
    	byte[] buffer;
    	int oneSecondBuffer;
    	// The header fields at offsets 4, 24, 28 and 40 are rewritten after the data, so their
    	// starting bytes matter only if that step fails.
    	byte[] headerInfo = new byte[44];//a wav header size is 44 bytes. 
    	//start to create file
    	if (true) {
    		headerInfo[0] = 'R';headerInfo[1] = 'I';headerInfo[2] = 'F';headerInfo[3] = 'F';
    		headerInfo[4] = 48;headerInfo[5] = 0;headerInfo[6] = 0;headerInfo[7] = 0;
    		headerInfo[8] = 'W';headerInfo[9] = 'A';headerInfo[10] = 'V';headerInfo[11] = 'E';
    		headerInfo[12] = 'f';headerInfo[13] = 'm';headerInfo[14] = 't';headerInfo[15] = ' ';
    		headerInfo[16] = 0x10;headerInfo[17] = 0;headerInfo[18] = 0;headerInfo[19] = 0;
    		headerInfo[20] = 1;headerInfo[21] = 0;headerInfo[22] = 2;headerInfo[23] = 0;//2:2 channels, 1:1 channels.
    		headerInfo[24] = (byte) 0x80;headerInfo[25] = (byte) 0xBB;headerInfo[26] = 0;headerInfo[27] = 0;
    		headerInfo[28] = 0;headerInfo[29] = 0x77;headerInfo[30] = 0x01;headerInfo[31] = 0;
    		headerInfo[32] = 1;headerInfo[33] = 0;headerInfo[34] = 8;headerInfo[35] = 0;//block align 1, 8 bits per sample.
    		headerInfo[36] = 'd';headerInfo[37] = 'a';headerInfo[38] = 't';headerInfo[39] = 'a';
    		try {fisWriter.write(headerInfo);} catch (IOException e) {e.printStackTrace();
    			try {
					fisWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
    			{return;}
    		}
   	   	}//if (true)
    	long dataSize = 0;
    	
    	switch (iHz) {
    	case 8000:
    		// The patterns follow the layout threadPowerIDTDev builds: start frame, N positive
    		// frames, start frame, N negative frames, two bytes each. Here N is 1, which gives 8
    		// bytes.
    		buffer = new byte[8];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0x80;
    		buffer[5] = (byte) 0x80;
    		buffer[6] = (byte) 0x01;
    		buffer[7] = (byte) 0xFF;
    		oneSecondBuffer = 8 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		// dataSize = 19200 * 1 * 60 = 1,152,000 bytes for this 8-byte pattern.
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		// Same little-endian patching as the recorder uses. Here the RIFF size is 44 +
        		// dataSize - 8, and the byte rate iHz * 2 matches one byte per sample on two
        		// channels.
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	// Uses the same 8-byte pattern and copy count as 8000 Hz; only the rate written into the
    	// header differs.
    	case 11025:
    		buffer = new byte[8];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0x80;
    		buffer[5] = (byte) 0x80;
    		buffer[6] = (byte) 0x01;
    		buffer[7] = (byte) 0xFF;
    		oneSecondBuffer = 8 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	// N is 2, so the pattern is 12 bytes, and 2400 * 60 copies give 1,728,000 data bytes.
    	case 12000:
    		buffer = new byte[12];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0xFF;
    		buffer[5] = (byte) 0x01;
    		buffer[6] = (byte) 0x80;
    		buffer[7] = (byte) 0x80;
    		buffer[8] = (byte) 0x01;
    		buffer[9] = (byte) 0xFF;
    		buffer[10] = (byte) 0x01;
    		buffer[11] = (byte) 0xFF;
    		oneSecondBuffer = 12 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	// N is 3, so the pattern is 16 bytes.
    	case 16000:
    		buffer = new byte[16];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0xFF;
    		buffer[5] = (byte) 0x01;
    		buffer[6] = (byte) 0xFF;
    		buffer[7] = (byte) 0x01;
    		buffer[8] = (byte) 0x80;
    		buffer[9] = (byte) 0x80;
    		buffer[10] = (byte) 0x01;
    		buffer[11] = (byte) 0xFF;
    		buffer[12] = (byte) 0x01;
    		buffer[13] = (byte) 0xFF;
    		buffer[14] = (byte) 0x01;
    		buffer[15] = (byte) 0xFF;
    		oneSecondBuffer = 16 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	// N is 4, so the pattern is 20 bytes; 24000 below uses the identical pattern.
    	case 22050:
    		buffer = new byte[20];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0xFF;
    		buffer[5] = (byte) 0x01;
    		buffer[6] = (byte) 0xFF;
    		buffer[7] = (byte) 0x01;
    		buffer[8] = (byte) 0xFF;
    		buffer[9] = (byte) 0x01;

    		buffer[10] = (byte) 0x80;
    		buffer[11] = (byte) 0x80;
    		buffer[12] = (byte) 0x01;
    		buffer[13] = (byte) 0xFF;
    		buffer[14] = (byte) 0x01;
    		buffer[15] = (byte) 0xFF;
    		buffer[16] = (byte) 0x01;
    		buffer[17] = (byte) 0xFF;
    		buffer[18] = (byte) 0x01;
    		buffer[19] = (byte) 0xFF;
    		oneSecondBuffer = 20 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	case 24000:
    		buffer = new byte[20];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0xFF;
    		buffer[5] = (byte) 0x01;
    		buffer[6] = (byte) 0xFF;
    		buffer[7] = (byte) 0x01;
    		buffer[8] = (byte) 0xFF;
    		buffer[9] = (byte) 0x01;

    		buffer[10] = (byte) 0x80;
    		buffer[11] = (byte) 0x80;
    		buffer[12] = (byte) 0x01;
    		buffer[13] = (byte) 0xFF;
    		buffer[14] = (byte) 0x01;
    		buffer[15] = (byte) 0xFF;
    		buffer[16] = (byte) 0x01;
    		buffer[17] = (byte) 0xFF;
    		buffer[18] = (byte) 0x01;
    		buffer[19] = (byte) 0xFF;
    		oneSecondBuffer = 20 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	// N is 7, so the pattern is 32 bytes.
    	case 32000:
    		buffer = new byte[32];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0xFF;
    		buffer[5] = (byte) 0x01;
    		buffer[6] = (byte) 0xFF;
    		buffer[7] = (byte) 0x01;
    		buffer[8] = (byte) 0xFF;
    		buffer[9] = (byte) 0x01;
    		buffer[10] = (byte) 0xFF;
    		buffer[11] = (byte) 0x01;
    		buffer[12] = (byte) 0xFF;
    		buffer[13] = (byte) 0x01;
    		buffer[14] = (byte) 0xFF;
    		buffer[15] = (byte) 0x01;

    		buffer[16] = (byte) 0x80;
    		buffer[17] = (byte) 0x80;
    		buffer[18] = (byte) 0x01;
    		buffer[19] = (byte) 0xFF;
    		buffer[20] = (byte) 0x01;
    		buffer[21] = (byte) 0xFF;
    		buffer[22] = (byte) 0x01;
    		buffer[23] = (byte) 0xFF;
    		buffer[24] = (byte) 0x01;
    		buffer[25] = (byte) 0xFF;
    		buffer[26] = (byte) 0x01;
    		buffer[27] = (byte) 0xFF;
    		buffer[28] = (byte) 0x01;
    		buffer[29] = (byte) 0xFF;
    		buffer[30] = (byte) 0x01;
    		buffer[31] = (byte) 0xFF;
    		oneSecondBuffer = 32 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	// N is 8, so the pattern is 36 bytes, the same one 44100 uses.
    	case 41000:
    		buffer = new byte[36];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0xFF;
    		buffer[5] = (byte) 0x01;
    		buffer[6] = (byte) 0xFF;
    		buffer[7] = (byte) 0x01;
    		buffer[8] = (byte) 0xFF;
    		buffer[9] = (byte) 0x01;
    		buffer[10] = (byte) 0xFF;
    		buffer[11] = (byte) 0x01;
    		buffer[12] = (byte) 0xFF;
    		buffer[13] = (byte) 0x01;
    		buffer[14] = (byte) 0xFF;
    		buffer[15] = (byte) 0x01;
    		buffer[16] = (byte) 0xFF;
    		buffer[17] = (byte) 0x01;

    		buffer[18] = (byte) 0x80;
    		buffer[19] = (byte) 0x80;
    		buffer[20] = (byte) 0x01;
    		buffer[21] = (byte) 0xFF;
    		buffer[22] = (byte) 0x01;
    		buffer[23] = (byte) 0xFF;
    		buffer[24] = (byte) 0x01;
    		buffer[25] = (byte) 0xFF;
    		buffer[26] = (byte) 0x01;
    		buffer[27] = (byte) 0xFF;
    		buffer[28] = (byte) 0x01;
    		buffer[29] = (byte) 0xFF;
    		buffer[30] = (byte) 0x01;
    		buffer[31] = (byte) 0xFF;
    		buffer[32] = (byte) 0x01;
    		buffer[33] = (byte) 0xFF;
    		buffer[34] = (byte) 0x01;
    		buffer[35] = (byte) 0xFF;
    		oneSecondBuffer = 36 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	case 44100:
    		buffer = new byte[36];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0xFF;
    		buffer[5] = (byte) 0x01;
    		buffer[6] = (byte) 0xFF;
    		buffer[7] = (byte) 0x01;
    		buffer[8] = (byte) 0xFF;
    		buffer[9] = (byte) 0x01;
    		buffer[10] = (byte) 0xFF;
    		buffer[11] = (byte) 0x01;
    		buffer[12] = (byte) 0xFF;
    		buffer[13] = (byte) 0x01;
    		buffer[14] = (byte) 0xFF;
    		buffer[15] = (byte) 0x01;
    		buffer[16] = (byte) 0xFF;
    		buffer[17] = (byte) 0x01;

    		buffer[18] = (byte) 0x80;
    		buffer[19] = (byte) 0x80;
    		buffer[20] = (byte) 0x01;
    		buffer[21] = (byte) 0xFF;
    		buffer[22] = (byte) 0x01;
    		buffer[23] = (byte) 0xFF;
    		buffer[24] = (byte) 0x01;
    		buffer[25] = (byte) 0xFF;
    		buffer[26] = (byte) 0x01;
    		buffer[27] = (byte) 0xFF;
    		buffer[28] = (byte) 0x01;
    		buffer[29] = (byte) 0xFF;
    		buffer[30] = (byte) 0x01;
    		buffer[31] = (byte) 0xFF;
    		buffer[32] = (byte) 0x01;
    		buffer[33] = (byte) 0xFF;
    		buffer[34] = (byte) 0x01;
    		buffer[35] = (byte) 0xFF;
    		oneSecondBuffer = 36 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	// N is 9, the same 40-byte pattern threadPowerIDTDev plays at 48000 Hz. 2400 copies make
    	// 48000 frames, or one second, so the data is 96000 * 60 = 5,760,000 bytes and the RIFF
    	// size is 5,760,036.
    	case 48000:
    		buffer = new byte[40];
    		buffer[0] = (byte) 0x80;
    		buffer[1] = (byte) 0x80;
    		buffer[2] = (byte) 0xFF;
    		buffer[3] = (byte) 0x01;
    		buffer[4] = (byte) 0xFF;
    		buffer[5] = (byte) 0x01;
    		buffer[6] = (byte) 0xFF;
    		buffer[7] = (byte) 0x01;
    		buffer[8] = (byte) 0xFF;
    		buffer[9] = (byte) 0x01;
    		buffer[10] = (byte) 0xFF;
    		buffer[11] = (byte) 0x01;
    		buffer[12] = (byte) 0xFF;
    		buffer[13] = (byte) 0x01;
    		buffer[14] = (byte) 0xFF;
    		buffer[15] = (byte) 0x01;
    		buffer[16] = (byte) 0xFF;
    		buffer[17] = (byte) 0x01;
    		buffer[18] = (byte) 0xFF;
    		buffer[19] = (byte) 0x01;

    		buffer[20] = (byte) 0x80;
    		buffer[21] = (byte) 0x80;
    		buffer[22] = (byte) 0x01;
    		buffer[23] = (byte) 0xFF;
    		buffer[24] = (byte) 0x01;
    		buffer[25] = (byte) 0xFF;
    		buffer[26] = (byte) 0x01;
    		buffer[27] = (byte) 0xFF;
    		buffer[28] = (byte) 0x01;
    		buffer[29] = (byte) 0xFF;
    		buffer[30] = (byte) 0x01;
    		buffer[31] = (byte) 0xFF;
    		buffer[32] = (byte) 0x01;
    		buffer[33] = (byte) 0xFF;
    		buffer[34] = (byte) 0x01;
    		buffer[35] = (byte) 0xFF;
    		buffer[36] = (byte) 0x01;
    		buffer[37] = (byte) 0xFF;
    		buffer[38] = (byte) 0x01;
    		buffer[39] = (byte) 0xFF;
    		oneSecondBuffer = 40 * 2400;
    		totalData = new byte[oneSecondBuffer * seconds];
    		for (int i = 0; i < 2400 * seconds; i++) {
    			System.arraycopy(buffer, 0, totalData, i * buffer.length, buffer.length);
    		}
    		for (int i = 0; i < repeatCount; i++) {
    			try {
					fisWriter.write(totalData);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
    		}
    		dataSize = oneSecondBuffer * repeatCount * seconds; 
    		try {
        		fisWriter.seek(4);//write file size
        		long fSize = headerInfo.length + dataSize - 8;
        		byte[] bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
 
        		fisWriter.seek(24);//write sampling rate
        		bData = new byte[4];
        		bData[0] = (byte) (iHz & 0xff);
        		bData[1] = (byte) (iHz >> 8 & 0xff);
        		bData[2] = (byte) (iHz >> 16 & 0xff);
        		bData[3] = (byte) (iHz >> 24 & 0xff);
        		fisWriter.write(bData);
      	
        		fSize = iHz * 2; 
        		fisWriter.seek(28);//write byte rate
        		bData = new byte[4];
        		bData[0] = (byte) (fSize & 0xff);
        		bData[1] = (byte) (fSize >> 8 & 0xff);
        		bData[2] = (byte) (fSize >> 16 & 0xff);
        		bData[3] = (byte) (fSize >> 24 & 0xff);
        		fisWriter.write(bData);
        		
        		fisWriter.seek(40);//write data length
        		bData = new byte[4];
        		bData[0] = (byte) (dataSize & 0xff);
        		bData[1] = (byte) (dataSize >> 8 & 0xff);
        		bData[2] = (byte) (dataSize >> 16 & 0xff);
        		bData[3] = (byte) (dataSize >> 24 & 0xff);
        		fisWriter.write(bData);

        		fisWriter.close();
    		} catch (IOException e) { e.printStackTrace();}
    		break;
    	default:
    		break;
    	}//switch(iHz)
	}
	 
	/**
	 * Powers the reader outside a swipe session, only while _isDeviceConnected is false. It clears
	 * the state flags, sends onReceiveMsgToConnect at most once per plug-in and starts power-up.
	 * setConnected then stops audio as soon as the reader answers.
	 */
	public void powerUpDevice() {
		if (_isDeviceConnected == false) {
			try {
		    	myWavParser.setParserSwitch(_iWaveDirection);
				_isConnected = false;
				_isSwipeCard = false;
				_isDeviceConnected = false;
				
				// _isConnected was just cleared, so only _isBroadcastHeadset decides here; it is
				// reset when the headset is unplugged.
				if (_isConnected == false && _isBroadcastHeadset == false) {
					_isBroadcastHeadset = true;
					_cbMagReaderMsg.onReceiveMsgToConnect();
				} 
				toPowerup();
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Runs on the main thread for each registered intent. Headset-plug events are deduplicated
	 * with _isHeadsetPlugIn, so only a change from out to in, or from in to out, has an effect.
	 */
	public void onReceive(Context context, Intent intent) {
		_myLog.WriteLog("__onReceive:" + intent.getAction() + ">>" + intent.getStringExtra("name"));
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {//for Media key is pressed. 
			abortBroadcast();//abort it, then the Music process will not handle this message.
		}
		
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
			// A missing state extra yields 99, which the test below treats as plugged in.
			int iPlugState = intent.getIntExtra("state", 99);
			// Power-up on plug-in needs both a loaded configuration and a true answer from
			// getUserGrant, which is called synchronously here.
			if (iPlugState >= 1 && _isHeadsetPlugIn == false) {//for plug in, if not power up, then power up it.
				if(bInitializedOkay)
				{
					boolean getUserGranted = _cbMagReaderMsg.getUserGrant(0, "Device detected in headphone. Check for UniMag? If you sure please press YES to proceed.") ;
					Log.d("***", "get the granted = " + getUserGranted);
					
					if(getUserGranted){
					
						try {
							myWavParser.setParserSwitch(_iWaveDirection);
							_isConnected = false;
							_isSwipeCard = false;
							_isDeviceConnected = false;
							
							if (_isConnected == false && _isBroadcastHeadset == false) {
								_isBroadcastHeadset = true;
								_cbMagReaderMsg.onReceiveMsgToConnect();
							}
							toPowerup();
						} catch (Exception ex){
							ex.printStackTrace();
						}
					}
				}
				
				// Marked as plugged in even when the configuration was missing or the user
				// declined, so another prompt needs an unplug first.
				_isHeadsetPlugIn = true;
			}
			
			// Unplug tears everything down in order: audio first, then both timers, then the
			// flags, and finally onReceiveMsgDisconnected.
			if (iPlugState == 0 && _isHeadsetPlugIn == true) {
				try {
					_isHeadsetPlugIn = false;
					_isBroadcastHeadset = false;
					stopRecordAndPowerup();
				
					if (mSwipeCardTimeoutTimer != null) {
						mSwipeCardTimeoutTimer.cancel();
						mSwipeCardTimeoutTimer = null;
					}
					if (mPowerupTimeoutTimer != null) {
						mPowerupTimeoutTimer.cancel();
						mPowerupTimeoutTimer = null;
					}
					_isConnected = false;
					_isDeviceConnected = false;
					_cbMagReaderMsg.onReceiveMsgDisconnected();
				} catch (Exception ex){
					ex.printStackTrace();
				} 
			}
		}
	}

	/**
	 * Flag 0 changes the volume without showing any UI. toRestoreMediaSoundX later puts back the
	 * value that toBackupCurrentMediaSound captured.
	 */
	private void toGetMaximumMediaSoundX() {
		try {
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (current < max) {
				audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, max, 0);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
   
	private void toBackupCurrentMediaSound() {
		try {
			_iOldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
   
	private void toRestoreMediaSoundX() {
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _iOldVolume, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
   
	/**
	 * Silences the ringer stream during power-up; toRestoreRingerLevel, called from stopSwipeCard,
	 * puts back the level captured in initialize.
	 */
	private void toSetZeroRinger() {
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
   
	private void toBackupCurrentRingerLevel() {
		try {
			_iOldRingerLvl = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void toRestoreRingerLevel() {
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_RING, _iOldRingerLvl, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
   
	/**
	 * Delegates log-file deletion to myWavParser.
	 */
	public void deleteLogs() {
		myWavParser.deleteLogFiles();
	}
	
	/*
	 * Timer task for power up it.
	 */
	private class TimerTaskPowerup extends TimerTask {
		/**
		 * Runs on the Timer's own thread about every 5 s after toPowerup. Trace: the runs at about
		 * 5, 10, 15 and 20 s see counts 0 to 3 and restart audio if the reader is still
		 * unconnected. The run at about 25 s sees 4, stops audio, clears the timer and reports the
		 * timeout. setConnected cancelling the timer ends this early.
		 */
		@Override
		public void run() {
			_myLog.info("IDT", "Parser switch: " + myWavParser.getParserSwitch());
			if (_nTryPowerup < 4) {
				if (mPowerupTimeoutTimer != null) {
					// The count advances even when the reader is already connected, though
					// setConnected normally cancels the timer first.
					if (_isConnected == false) {
						_myLog.info("IDT", "Trying powerup again (" + _nTryPowerup + ")...");
						stopRecordAndPowerup();
						_myLog.info("IDT", "stopRecordAndPowerup...");
						startRecordAndPowerup();
						_myLog.info("IDT", "startRecordAndPowerup");
					}
					_myLog.WriteLog("###to power up, count = " + _nTryPowerup);
					_nTryPowerup++;
				}
			} else if (_nTryPowerup >= 4) {
				_myLog.WriteLog("###to power up failed.count = " + _nTryPowerup);
				if (mPowerupTimeoutTimer != null) {
					_myLog.info("IDT", "Giving up.");
					stopRecordAndPowerup();
					mPowerupTimeoutTimer.cancel();
					mPowerupTimeoutTimer = null;
					_nTryPowerup = 0;
					_myLog.WriteLog("***3TimerTaskSwipeCard->_isSwiptedOkCard=" + _isSwiptedOkCard);
					_cbMagReaderMsg.onReceiveMsgTimeout(strTimeoutNote);
				}
			}
		}
	}
	
	/*
	 * Timer task for swipe card.
	 */
	private class TimerTaskSwipeCard extends TimerTask {
		/**
		 * Fires once after the swipe timeout, on the Timer thread. It clears the timer under that
		 * timer's lock, stops audio, marks the timeout and reports it unless setSwiptedOkCard has
		 * already recorded a good swipe.
		 */
		@Override
		public void run() {
			if (mSwipeCardTimeoutTimer != null) {
				synchronized (mSwipeCardTimeoutTimer) {
	   				mSwipeCardTimeoutTimer.cancel();
	   				mSwipeCardTimeoutTimer = null;
   					stopRecordAndPowerup();
					bIsSwipeCardTimeout = true;
					
					// _isSwiptedOkCard covers a swipe that succeeded while this run was already
					// waiting for the lock.
					if (_isSwiptedOkCard == false) {
	            		_cbMagReaderMsg.onReceiveMsgTimeout(strTimeoutNote);
					}
   				}//synchronized ()	
			}
		}
	}
}
