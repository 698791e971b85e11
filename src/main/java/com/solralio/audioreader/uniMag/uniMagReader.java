package com.solralio.audioreader.uniMag;

import android.content.Context;

public class uniMagReader {
	private String   _strSDKVersion = "uniMag SDK Ver1.15.3";
	
	private transient uniMagReaderImpl   myUniMagReaderImpl   = null;	
	public  uniMagReader(uniMagReaderMsg _callback, Context ctx)
	{
		if(myUniMagReaderImpl == null){
			myUniMagReaderImpl = new uniMagReaderImpl(_callback,ctx); 	
		}
		
		if (myUniMagReaderImpl != null){
			myUniMagReaderImpl.setVerboseLoggingEnable(false);
			myUniMagReaderImpl.registerListen();
		}
	}
	
	/**
	 *	Verbose logging always stays disabled; the argument is ignored.
	 *	@function	: setVerboseLoggingEnable
	 *	@input		: bEnableVerboseLogging - ignored
	 */
	public void setVerboseLoggingEnable(boolean bEnableVerboseLogging){
		if (myUniMagReaderImpl != null){
			myUniMagReaderImpl.setVerboseLoggingEnable(false);
		}
	}
	
	/**
	 *	This function is used to register all broadcast listener events.
	 *	This function has no input and return values
	 *	@function	: registerListen
	 */
	public void registerListen(){
		if (myUniMagReaderImpl != null){
			myUniMagReaderImpl.registerListen();
		}
	}
	
	/**
	 *	This function is used to power up device.
	 *	@function	: powerUpDevice
	 *	@input		: To power on reader
	 *	@returns	: void
	 */
	public void powerUpDevice(){
		if (myUniMagReaderImpl != null){
			myUniMagReaderImpl.powerUpDevice();
		}
	}

	/**
	 *	This function is used to unregister all broadcast listener events.
	 *	This function has no input and return values
	 *	@function	: unregisterListen
	 *	@input		: To unregister event.
	 *	@returns	: void
	 */
	public void unregisterListen(){
		if (myUniMagReaderImpl != null){
			myUniMagReaderImpl.unregisterListen();
		}
	}
	
	/**
	 *	This function is used to start running reader to receive swipe card data.
	 *	@function	: startSwipeCard
	 *	@input		: Start get swipe card result
	 *	@returns	: boolean - false if there is no reader implementation
	 */
	public boolean startSwipeCard(){
		if (myUniMagReaderImpl != null){
			return myUniMagReaderImpl.startSwipeCard();
		}
		return false;
	}
	
	/**
	 *	This function is called to stop receiving swipe card result from reader.
	 *	@function	: stopSwipeCard
	 *	@input		: Stop receiving card result.
	 *	@returns	: void
	 */
	public void stopSwipeCard(){
		if (myUniMagReaderImpl != null){
			myUniMagReaderImpl.stopSwipeCard();
		}
	}
	
	public String getSDKVersionInfo(){
		return _strSDKVersion;
	}
	
	/**
	 *	This function is used to get manufacture information.
	 *	@function	: getInfoManufacture
	 *	@input		: To get manufacture information
	 *	@returns	: String - manufacture information, or null
	 */
	public String getInfoManufacture(){
		String strManufacture = null;
		if (myUniMagReaderImpl != null){
			strManufacture = myUniMagReaderImpl.getInfoManufacture();
		}
		return strManufacture;
	}
	
	/**
	 *	This function is used to get model information.
	 *	@function	: getInfoModel
	 *	@input		: To get model information
	 *	@returns	: String - model information, or null
	 */
	public String getInfoModel(){
		String strModel = null;
		if (myUniMagReaderImpl != null){
			strModel = myUniMagReaderImpl.getInfoModel();
		}
		return strModel;
	}
	
	
	/**
	 *	This function is used to enable or disable saving logs.
	 *	@param		 : setSaveLogEnable
	 *	@input		 : bSaveLog - boolean  false: don't save logs; true: save logs.
	 */
	
	public void setSaveLogEnable(boolean bSaveLog){
		if (myUniMagReaderImpl != null){
			myUniMagReaderImpl.setSaveLogEnable(bSaveLog);
		}
	}
	
	/**
	 *	This function is used to delete saved logs.
	 *	@function	: deleteLogs
	 *	@returns	: void
	 */
	public void deleteLogs(){
		if (myUniMagReaderImpl != null){
			myUniMagReaderImpl.deleteLogs();
		}
	}
	
	
	public boolean  isSwipeCardRunning(){
		boolean isSwipeCardRunning = false;
		if (myUniMagReaderImpl != null){
			isSwipeCardRunning = myUniMagReaderImpl.isSwipeCardRunning();
		}
		return isSwipeCardRunning;
	}
	
	public boolean  setTimeoutOfSwipeCard(int  timeOutValue){
		boolean bSetSuccess = false;
		if (myUniMagReaderImpl != null){
			bSetSuccess = myUniMagReaderImpl.setTimeoutOfSwipeCard(timeOutValue);
		}
		return bSetSuccess;
	}
	
	public void  setXMLFileNameWithPath(String strXMLFilePathName){
		if (myUniMagReaderImpl != null){
			myUniMagReaderImpl.setConfigurationXMLFile(strXMLFilePathName);
		}		
	}
	
	public  boolean loadingConfigurationXMLFile(boolean bUpdateAutomatically){
		boolean bLoadSuccess = false;
		if (myUniMagReaderImpl != null){
			bLoadSuccess = myUniMagReaderImpl.reloadXMLFile(bUpdateAutomatically);
		}
		return bLoadSuccess;
	}
	
	public  boolean downloadXMLFile(String strFileName){
		boolean bDownLoadSuccess = false;
		if (myUniMagReaderImpl != null){
			bDownLoadSuccess = myUniMagReaderImpl.downloadXMLFile(strFileName);
		}
		return bDownLoadSuccess;
	}
}
