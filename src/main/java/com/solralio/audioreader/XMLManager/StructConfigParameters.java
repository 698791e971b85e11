/*
 * Holds one phone model's audio settings as plain fields, each with its own getter and setter.
 * Nothing here checks or links the values: whatever was last set is returned as it stands, and a
 * field never set keeps Java's default of 0.
 */
package com.solralio.audioreader.XMLManager;

/**
 * The audio parameters of one phone model, as read from the configuration XML.
 */
public class StructConfigParameters {
	/**
	 * Integer settings, stored exactly as given with no range check.
	 */
	private int frequenceInput, frequenceOutput, waveDirection, baudRate;
	private int recordBufferSize, recordReadBufferSize;
	/**
	 * Sixteen-bit levels: each setter takes a short, so a caller holding an int must cast it, and
	 * a value outside -32768..32767 wraps in that cast.
	 */
	private short _Low, _High, __Low, __High, highThreshold, lowThreshold, min, max, preAmbleFactor;
	private double device_Apm_Base;

	public int getFrequenceInput() { return frequenceInput; }
	public void setFrequenceInput(int value) { frequenceInput = value; }
	public int getFrequenceOutput() { return frequenceOutput; }
	public void setFrequenceOutput(int value) { frequenceOutput = value; }
	public int getWaveDirection() { return waveDirection; }
	public void setWaveDirection(int value) { waveDirection = value; }
	public int getBaudRate() { return baudRate; }
	public void setBaudRate(int value) { baudRate = value; }
	public int getRecordBufferSize() { return recordBufferSize; }
	public void setRecordBufferSize(int value) { recordBufferSize = value; }
	public int getRecordReadBufferSize() { return recordReadBufferSize; }
	public void setRecordReadBufferSize(int value) { recordReadBufferSize = value; }

	/**
	 * The accessor names copy the field names, underscores and lower-case letters included, so
	 * callers must match them exactly; get__Low and get_Low are different fields.
	 */
	public short get_Low() { return _Low; }
	public void set_Low(short value) { _Low = value; }
	public short get_High() { return _High; }
	public void set_High(short value) { _High = value; }
	public short get__Low() { return __Low; }
	public void set__Low(short value) { __Low = value; }
	public short get__High() { return __High; }
	public void set__High(short value) { __High = value; }
	public short gethighThreshold() { return highThreshold; }
	public void sethighThreshold(short value) { highThreshold = value; }
	public short getlowThreshold() { return lowThreshold; }
	public void setlowThreshold(short value) { lowThreshold = value; }
	public short getMin() { return min; }
	public void setMin(short value) { min = value; }
	public short getMax() { return max; }
	public void setMax(short value) { max = value; }
	public short getPreAmbleFactor() { return preAmbleFactor; }
	public void setPreAmbleFactor(short value) { preAmbleFactor = value; }

	/**
	 * The one double field; it reads 0.0 until set.
	 */
	public double getdevice_Apm_Base() { return device_Apm_Base; }
	public void setdevice_Apm_Base(double value) { device_Apm_Base = value; }
}
