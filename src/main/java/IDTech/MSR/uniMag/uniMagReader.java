package IDTech.MSR.uniMag;

import android.content.Context;

import com.solralio.audioreader.uniMag.uniMagReaderImpl;
import com.solralio.audioreader.uniMag.uniMagReaderMsg;

/**
 * Public entry point. Each method forwards to the reader implementation and returns false or null
 * when none exists. The constructor always creates one.
 */
public class uniMagReader {

	private String _strSDKVersion = "uniMag SDK Ver1.15.3";
	transient private uniMagReaderImpl myUniMagReaderImpl = null;

	public uniMagReader(uniMagReaderMsg _callback, Context ctx) {
		// The field starts as null, so every reader gets its own new implementation.
		if (myUniMagReaderImpl == null) {
			myUniMagReaderImpl = new uniMagReaderImpl(_callback, ctx);
		}
		if (myUniMagReaderImpl != null) {
			// Verbose logging is forced off from the start.
			myUniMagReaderImpl.setVerboseLoggingEnable(false);
			// Listening starts at construction; unregisterListen is the matching call.
			myUniMagReaderImpl.registerListen();
		}
	}

	// verbose logging is always kept disabled
	public void setVerboseLoggingEnable(boolean verbose) {
		if (myUniMagReaderImpl != null) {
			// The argument is ignored; false is always passed on.
			myUniMagReaderImpl.setVerboseLoggingEnable(false);
		}
	}
	
	public void registerListen(){
		if (myUniMagReaderImpl != null) {
			myUniMagReaderImpl.registerListen();
		}
	}
	
	public void unregisterListen(){
		if (myUniMagReaderImpl != null) {
			myUniMagReaderImpl.unregisterListen();
		}
	}

	/**
	 * start swiping card
	 * 
	 * @return true, start swiping card;
	 *         <p>
	 *         false otherwise.
	 */
	public boolean startSwipeCard() {
		if (myUniMagReaderImpl != null)
			return myUniMagReaderImpl.startSwipeCard();
		return false;
	}

	/**
	 * stop swiping card
	 */
	public void stopSwipeCard() {
		if (myUniMagReaderImpl != null)
			myUniMagReaderImpl.stopSwipeCard();
	}
	
	public String getSDKVersionInfo() {
		return this._strSDKVersion;
	}

	/**
	 * get the manufacture info of mp device
	 * 
	 * @return get the information string of device manufacture
	 */
	public String getInfoManufacture() {
		if (myUniMagReaderImpl != null) {
			return myUniMagReaderImpl.getInfoManufacture();
		}
		return null;
	}

	/**
	 * get the model info of mp device
	 * 
	 * @return get the information string of device model
	 */
	public String getInfoModel() {
		if (myUniMagReaderImpl != null) {
			return myUniMagReaderImpl.getInfoModel();
		}
		return null;
	}

	public void setSaveLogEnable(boolean bSaveLog) {
		if (myUniMagReaderImpl != null) {
			myUniMagReaderImpl.setSaveLogEnable(bSaveLog);
		}
	}
	// 删除日志文件
	public void deleteLogs() {
		if (myUniMagReaderImpl != null) {
			myUniMagReaderImpl.deleteLogs();
		}
	}

	/**
	 * is card swiping running?
	 * 
	 * @return true,card swiping running;
	 *         <p>
	 *         false card swiping not running.
	 */
	public boolean isSwipeCardRunning() {
		if (myUniMagReaderImpl != null) {
			return myUniMagReaderImpl.isSwipeCardRunning();
		}
		return false;
	}
	/**
	 * set card swiping timeout
	 * 
	 * @param timeoutValue
	 *            the timeout of waiting for a card swipe
	 * @return true,successfully set timeout;
	 *         <p>
	 *         false, fail to set timeout.
	 */
	public boolean setTimeoutOfSwipeCard(int timeoutValue) {
		if (myUniMagReaderImpl != null) {
			return myUniMagReaderImpl.setTimeoutOfSwipeCard(timeoutValue);
		}
		return false;
	}

	/**
	 * set the path filename of configuration xml file
	 * 
	 * @param strXMLFilePathName
	 *            the absolute file path and filename of the configuration
	 *            XML file
	 */
	public void setXMLFileNameWithPath(String strXMLFilePathName) {
		if (myUniMagReaderImpl != null) {
			myUniMagReaderImpl.setConfigurationXMLFile(strXMLFilePathName);
		}
	}

	/**
	 * init/reload the configuration xml file
	 * 
	 * @param bUpdateAutomatically
	 *            : true, uniMagReader attempts to download the configuration
	 *            xml file from Internet if needed;
	 *            <p>
	 *            false, uniMagReader will report error message if it cannot
	 *            open the configuration xml file
	 * @return true, the configuration xml file is loaded;
	 *         <p>
	 *         false, failed to load the configuration xml file.
	 */
	public boolean loadingConfigurationXMLFile(boolean bUpdateAutomatically) {

		if (myUniMagReaderImpl != null) {
			// With auto update off, failures are only reported rather than fixed by a download.
			return myUniMagReaderImpl.reloadXMLFile(bUpdateAutomatically);
		}
		return false;
	}
	public boolean downloadXMLFile(String strFileNameWithPath){

		if (myUniMagReaderImpl != null) {
			return myUniMagReaderImpl.downloadXMLFile(strFileNameWithPath);
		}
		return false;
	}
}
