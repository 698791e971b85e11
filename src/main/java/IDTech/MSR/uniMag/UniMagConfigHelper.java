/*
 * Loads reader settings for this phone from a configuration XML file into one
 * StructConfigParameters object, looked up by the phone's manufacturer and model after they are
 * lowercased and stripped of whitespace. A load first tries the caller's file, then a file named
 * from the SDK major and minor versions on external storage or, without storage, in the
 * application path, and finally a download of the newest file. Each candidate must pass
 * tryToReadXML before a separate manager reads this phone's entry. Set the SDK versions before
 * loading, because they start at 0 and every check compares against them. Failures and questions
 * go to the uniMagReaderMsg callback.
 */
package IDTech.MSR.uniMag;

import com.solralio.api.MPDeviceMag;
import com.solralio.audioreader.XMLManager.StructConfigParameters;
import com.solralio.audioreader.XMLManager.uniMagConfigXMLManager;
import com.solralio.audioreader.XMLManager.uniMagURLHelper;
import com.solralio.audioreader.uniMag.Common;
import com.solralio.audioreader.uniMag.uniMagReaderMsg;

import android.content.Context;

import java.io.File;
import java.util.regex.Pattern;

public final class UniMagConfigHelper {
	/**
	 * Filled in place by each successful load, and getConfigParams hands out this same instance.
	 */
	private StructConfigParameters myConfigParams = null;
	private String _strFileName = null;
	private String _strManufacture = null;
	private String _strMP = null;
	private MPDeviceMag _mpDevMag = null;
	private boolean bSaveLog = false;
	private int SDKMajorVersion = 0;
	private int SDKMinorVersion = 0;
	/**
	 * Build version of the last file that passed tryToReadXML; the download methods compare it
	 * with the server's latest build.
	 */
	private int XMLBuildVersion_FromXML = 0;
	private String XMLRawData = "";
	private String XMLMsgDigestData = "";
	private uniMagConfigXMLManager configXMLManager = null;
	private uniMagReaderMsg _cbMagReaderMsg = null;
	private Context mContext = null;

	/**
	 * The manufacturer and model are normalized once here, so a model reported as "Ab C 1" becomes
	 * "abc1". That string is the lookup key for every ReadXMLCfgByModel call.
	 */
	public UniMagConfigHelper(uniMagReaderMsg _callback, Context ctx) {
		_cbMagReaderMsg = _callback;
		mContext = ctx;

		_mpDevMag = new MPDeviceMag();
		_strManufacture = _mpDevMag.getManufacture();
		_strManufacture = _strManufacture.toLowerCase();
		_strManufacture = replaceBlank(_strManufacture);
		_strMP = _mpDevMag.getModel();
		_strMP = _strMP.toLowerCase();
		_strMP = replaceBlank(_strMP);
		_mpDevMag = null;

		myConfigParams = new StructConfigParameters();
		if (configXMLManager == null) {
			configXMLManager = new uniMagConfigXMLManager();
		}
	}

	/**
	 * Refuses with code 3 only when no filename is set and auto update is off. With auto update
	 * on, a null filename skips to the versioned-file search and then the download.
	 */
	public boolean loadingXMLFile(boolean bAuto) {

		if ((_strFileName == null) && !bAuto) {
			_cbMagReaderMsg
					.onReceiveMsgFailureInfo(
							3,
							"The configuration filename cannot be null, please set the filename or enable the auto update.");
			return false;
		}

		return loadingXMLFile(_strFileName, bAuto);
	}
	/**
	 * Opens the file with a throwaway manager and passes only if its SDK major and minor versions
	 * equal this helper's (otherwise code 0) and the integrity check succeeds (otherwise code 1).
	 * On success it also stores the file's build version in XMLBuildVersion_FromXML, which the
	 * download methods read right after calling it.
	 */
	private boolean tryToReadXML(String strXMLFileName) {
		boolean result = true;
		int sdkMajorVer = getSDKMajorVersionInfo();
		int sdkMinorVer = getSDKMinorVersionInfo();
		uniMagConfigXMLManager myXMLMng = new uniMagConfigXMLManager();
		myXMLMng.setPathFileName(strXMLFileName);
		myXMLMng.initialize();

		if ((sdkMajorVer != myXMLMng.getSDKMajorVersion())
				|| (sdkMinorVer != myXMLMng.getSDKMinorVersion())) {
			_cbMagReaderMsg
					.onReceiveMsgFailureInfo(
							0,
							"The XML file is not compatible with SDK.<"
									+ strXMLFileName + ">");
			result = false;
		} else {
			if (!myXMLMng.CheckIntegrity()) {
				_cbMagReaderMsg
						.onReceiveMsgFailureInfo(
								1,
								"The XML file is not integral, maybe it is not released from ID TECH.<"
										+ strXMLFileName + ">");
				result = false;
			} else {
				XMLBuildVersion_FromXML = myXMLMng.getXMLBuildVersion();
			}
		}
		return result;
	}
	/**
	 * Returns true once settings for this phone are copied in, either from a local file or after a
	 * successful download; false covers a refused grant, a failed download and a missing file
	 * without auto update.
	 */
	private boolean loadingXMLFile(String strXMLFileNameWithPath, boolean bAuto) {
		boolean result = true,bReadyToReadXML = false;

		if (isFileExist(strXMLFileNameWithPath)) {
			bReadyToReadXML = tryToReadXML(strXMLFileNameWithPath);
			if (bReadyToReadXML) {
				uniMagConfigXMLManager myXMLMng = new uniMagConfigXMLManager();
				myXMLMng.setPathFileName(strXMLFileNameWithPath);
				// A second manager reads this phone's entry, and every parameter is copied before
				// returning true.
				if (myXMLMng.ReadXMLCfgByModel(_strManufacture, _strMP)) {
					myConfigParams.setFrequenceInput(myXMLMng
							.getFrequenceInput());
					myConfigParams.setFrequenceOutput(myXMLMng
							.getFrequenceOutput());
					myConfigParams.setWaveDirection(myXMLMng
							.getWaveDirection());

					myConfigParams.set_Low(myXMLMng.get_Low());
					myConfigParams.set_High(myXMLMng.get_High());

					myConfigParams.set__Low(myXMLMng.get__Low());
					myConfigParams.set__High(myXMLMng.get__High());

					myConfigParams.sethighThreshold(myXMLMng
							.gethighThreshold());
					myConfigParams.setlowThreshold(myXMLMng.getlowThreshold());
					myConfigParams.setdevice_Apm_Base(myXMLMng
							.getdevice_Apm_Base());
					myConfigParams.setBaudRate(myXMLMng.getBaudRate());
					myConfigParams.setMin(myXMLMng.getMin());
					myConfigParams.setMax(myXMLMng.getMax());
					myConfigParams.setPreAmbleFactor(myXMLMng
							.getPreAmbleFactor());

					myConfigParams.setRecordBufferSize(myXMLMng
							.getRecordBufferSize());
					myConfigParams.setRecordReadBufferSize(myXMLMng
							.getRecordReadBufferSize());
					return result; // 读取配置文件成功
				} else {
					// In both branches a file without this phone's entry falls through to the
					// versioned-file search below.
					if (!bAuto) {
						bReadyToReadXML = false; // 解析XML文件失败
					} else {
						bReadyToReadXML = false; // 解析XML文件失败

					}
				}
			}
		} else {// if (!isFileExist(strFileNameWithPath))
			// Without auto update, a missing named file ends here with code 4 and no fallback
			// search.
			if (!bAuto) {
				_cbMagReaderMsg
						.onReceiveMsgFailureInfo(
								4,
								"The XML file does not exsit and the auto update disabled.");

				return false;
			} else {
				//尝试打开sdcard中的版本文件
				bReadyToReadXML = false;
			}
		}
		
		// The fallback name depends only on the SDK versions: major 1 and minor 15 give
		// IDT_uniMagCfg1.15.xml, under the storage root when storage exists and under the
		// application path otherwise.
		if (bReadyToReadXML == false) {
			if (Common.isStorageExist())
			{
					String strTmpFileName = Common.getSDRootFilePath()
					+ File.separator
					+ "IDT_uniMagCfg"
						+ getSDKMajorVersionInfo()
					+ "."
					+ getSDKMinorVersionInfo() + ".xml";
					if (isFileExist(strTmpFileName)) {
						bReadyToReadXML = tryToReadXML(strTmpFileName);
						// Only a file that passes the checks replaces the path used for the model
						// lookup below.
						if (bReadyToReadXML == true)
							strXMLFileNameWithPath = strTmpFileName;
					}
			}
			else
			{
				String strTmpFileName = Common.getApplicationPath(mContext)
				+ File.separator
				+ "IDT_uniMagCfg"
					+ getSDKMajorVersionInfo()
				+ "."
				+ getSDKMinorVersionInfo() + ".xml";
			    if (isFileExist(strTmpFileName)) {
				   bReadyToReadXML = tryToReadXML(strTmpFileName);
				   if (bReadyToReadXML == true)
					strXMLFileNameWithPath = strTmpFileName;
			    }
			}
		}
		if (bReadyToReadXML) {
			uniMagConfigXMLManager myXMLMng = new uniMagConfigXMLManager();
			myXMLMng.setPathFileName(strXMLFileNameWithPath);
			if (myXMLMng.ReadXMLCfgByModel(_strManufacture, _strMP)) {
				myConfigParams.setFrequenceInput(myXMLMng.getFrequenceInput());
				myConfigParams.setFrequenceOutput(myXMLMng
						.getFrequenceOutput());
				myConfigParams.setWaveDirection(myXMLMng.getWaveDirection());
				myConfigParams.set_Low(myXMLMng.get_Low());
				myConfigParams.set_High(myXMLMng.get_High());
				myConfigParams.set__Low(myXMLMng.get__Low());
				myConfigParams.set__High(myXMLMng.get__High());
				myConfigParams.sethighThreshold(myXMLMng.gethighThreshold());
				myConfigParams.setlowThreshold(myXMLMng.getlowThreshold());
				myConfigParams
						.setdevice_Apm_Base(myXMLMng.getdevice_Apm_Base());
				myConfigParams.setBaudRate(myXMLMng.getBaudRate());
				myConfigParams.setMin(myXMLMng.getMin());
				myConfigParams.setMax(myXMLMng.getMax());
				myConfigParams.setPreAmbleFactor(myXMLMng.getPreAmbleFactor());
				myConfigParams.setRecordBufferSize(myXMLMng
						.getRecordBufferSize());
				myConfigParams.setRecordReadBufferSize(myXMLMng
						.getRecordReadBufferSize());

			} else {// 不支持当前手机型号

				// The file passed its checks but has no entry for this phone, so a download runs
				// only if the user grants request 1.
				boolean bAutoUpdate;
				bAutoUpdate = _cbMagReaderMsg
						.getUserGrant(
								1,
								"Your phone model is not supported yet. Please click YES to update automatically,or ask for ID Tech support.");
				if (bAutoUpdate) {
					result = downloadXMLFile();
				} else {
					result = false;
				}
			}
		} else {
			// No usable file was found: without auto update the user is asked first, while with
			// auto update the download starts directly.
			if (!bAuto) {
				boolean bAutoUpdate;
				bAutoUpdate = _cbMagReaderMsg
						.getUserGrant(
								1,
								"Failed to open your configuration file, do you want to update automatically?");
				if (bAutoUpdate) {
					result = downloadXMLFile();
				} else {
					result = false;
				}
			} else {
				result = downloadXMLFile();
			}

		}

		return result;
	}

	/**
	 * Runs after a download. The new file must pass the same checks and contain this phone,
	 * otherwise code 2 is reported and false returned.
	 */
	private boolean loadingXMLFileAfterDownload(String strXMLFileNameWithPath)
	{
			boolean bReadyToReadXML = false;
			if (isFileExist(strXMLFileNameWithPath))
			{
				bReadyToReadXML = tryToReadXML(strXMLFileNameWithPath);
			}
			if (bReadyToReadXML)
			{
				uniMagConfigXMLManager myXMLMng = new uniMagConfigXMLManager();
				myXMLMng.setPathFileName(strXMLFileNameWithPath);
				if (myXMLMng.ReadXMLCfgByModel(_strManufacture, _strMP)) {
					myConfigParams.setFrequenceInput(myXMLMng.getFrequenceInput());
					myConfigParams.setFrequenceOutput(myXMLMng
							.getFrequenceOutput());
					myConfigParams.setWaveDirection(myXMLMng.getWaveDirection());
					myConfigParams.set_Low(myXMLMng.get_Low());
					myConfigParams.set_High(myXMLMng.get_High());
					myConfigParams.set__Low(myXMLMng.get__Low());
					myConfigParams.set__High(myXMLMng.get__High());
					myConfigParams.sethighThreshold(myXMLMng.gethighThreshold());
					myConfigParams.setlowThreshold(myXMLMng.getlowThreshold());
					myConfigParams
							.setdevice_Apm_Base(myXMLMng.getdevice_Apm_Base());
					myConfigParams.setBaudRate(myXMLMng.getBaudRate());
					myConfigParams.setMin(myXMLMng.getMin());
					myConfigParams.setMax(myXMLMng.getMax());
					myConfigParams.setPreAmbleFactor(myXMLMng
							.getPreAmbleFactor());
					myConfigParams.setRecordBufferSize(myXMLMng
							.getRecordBufferSize());
					myConfigParams.setRecordReadBufferSize(myXMLMng
							.getRecordReadBufferSize());

					return true;// 下载、加载完成
				} else {// 解析XML文件失败

					_cbMagReaderMsg
					.onReceiveMsgFailureInfo(
							2,
							"This phone model is not supported by the current SDK. Please contact ID TECH for assistance.");

					// The return value of request 3 is discarded here.
					_cbMagReaderMsg
							.getUserGrant(
							3,
							"This phone model is not supported by the current SDK. Please contact ID TECH for assistance.");
					return false;

				}
			}
			else {
				_cbMagReaderMsg.onReceiveMsgFailureInfo(
						2,
						"This phone model is not supported by the current SDK. Please contact ID TECH for assistance.");
				return false;
			}
	}
	
	
	/**
	 * Downloads into the caller's path without loading the file. The server's latest build arrives
	 * through the one-element array. If a readable local file has the same build, the user must
	 * grant request 2, and a newer local build skips the download. For example, local 6 against
	 * server 5 returns false, and local 4 against server 5 downloads without asking. Returns true
	 * only when a download ran and succeeded.
	 */
	public boolean downloadXMLFile(String strFileNameWithPath) {
		boolean result = true;
		int verXML[] = new int[1];
		if (uniMagURLHelper.getLastXMLVersion(this.SDKMajorVersion,
				this.SDKMinorVersion, verXML)) {
			int nVerXML = verXML[0];
			boolean getUserGrant = true;
			if (isFileExist(strFileNameWithPath)) {
				if (tryToReadXML(strFileNameWithPath) == true)// 打开XML文件成功
				{
					if (XMLBuildVersion_FromXML == nVerXML) {
						getUserGrant = _cbMagReaderMsg
								.getUserGrant(
										2,
										"The XML file exists already and it is the updated one, do you want overwrite it?");
					}
					if (XMLBuildVersion_FromXML > nVerXML) {
						// 用户下载的文件版本小于当前版本,无须更新
						getUserGrant = false;
					}
				}
			}

			if (getUserGrant) {
				if (!uniMagURLHelper.DownloadFromUrl(SDKMajorVersion,
						SDKMinorVersion, nVerXML, strFileNameWithPath)) {

					result = false;
				}
			} else {
				result = false;
			}
		} else {

			result = false;
		}

		return result;
	}

	/**
	 * Used by loadingXMLFile with the same version rules as the public overload, but the target is
	 * the versioned file. A successful download is loaded at once, so true means this phone's
	 * settings are now in myConfigParams.
	 */
	private boolean downloadXMLFile() {
		boolean result = false;
		int verXML[] = new int[1];
		verXML[0] = -1;
		if (uniMagURLHelper.getLastXMLVersion(this.SDKMajorVersion,
				this.SDKMinorVersion, verXML)) {
			int nVerXML = verXML[0];
			if (Common.isStorageExist())
			{
			String strTmpFileName = Common.getSDRootFilePath()
					+ File.separator
					+ "IDT_uniMagCfg"
						+ getSDKMajorVersionInfo()
					+ "."
					+ getSDKMinorVersionInfo() + ".xml";
			boolean getUserGrant = true;
			if (isFileExist(strTmpFileName)) {
				if (tryToReadXML(strTmpFileName) == true)// 打开XML文件成功
				{
					if (XMLBuildVersion_FromXML == nVerXML) {
						getUserGrant = _cbMagReaderMsg
								.getUserGrant(
										2,
										"You have the same version of XML file, do you want overwrite it?");
					}
					if (XMLBuildVersion_FromXML > nVerXML) {
						// 用户下载的文件版本小于当前版本,无须更新
						getUserGrant = false;
					}
				}
			}

			if (getUserGrant) {
				if (uniMagURLHelper.DownloadFromUrl(SDKMajorVersion,
						SDKMinorVersion, nVerXML, strTmpFileName)) {
					result = loadingXMLFileAfterDownload(strTmpFileName);//加载XML文件

					// After loading from storage, the file is also copied to the application path;
					// a copy failure is only printed and does not change the result.
					String strTmpAppFileName = Common
					.getApplicationPath(mContext)
					+ File.separator + "IDT_uniMagCfg"
					+ getSDKMajorVersionInfo() + "."
					+ getSDKMinorVersionInfo() + ".xml";
					try{
						Common.copyFile(strTmpFileName, strTmpAppFileName);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
						

				} else {

					result = false;
				}
			} else {

				result = false;
			}
		}//手机没有SD卡的时候
			else 
             {
			// Without storage the application path is both the download target and the file that
			// is loaded. The result stays false if the grant is refused or the download fails.
			String strTmpAppFileName = Common
			.getApplicationPath(mContext)
			+ File.separator
			+ "IDT_uniMagCfg"
			+ getSDKMajorVersionInfo()
			+ "."
			+ getSDKMinorVersionInfo() + ".xml";
			boolean getUserGrant = true;
			if (isFileExist(strTmpAppFileName)) {
			   if (tryToReadXML(strTmpAppFileName) == true)// 打开XML文件成功
			   {
				if (XMLBuildVersion_FromXML == nVerXML) {
					getUserGrant = _cbMagReaderMsg
							.getUserGrant(
									2,
									"You have the same version of XML file, do you want overwrite it?");
				}
				if (XMLBuildVersion_FromXML > nVerXML) {
				// 用户下载的文件版本小于当前版本,无须更新
				getUserGrant = false;
				}
		   }
       }

					if (getUserGrant) {
						if (uniMagURLHelper.DownloadFromUrl(SDKMajorVersion, SDKMinorVersion, nVerXML, strTmpAppFileName)) {
							result = loadingXMLFileAfterDownload(strTmpAppFileName);// 加载XML文件
						} 
					}
		}
		} else {

		// Reached when the latest version cannot be fetched, and reported as code 7.
		_cbMagReaderMsg
		.onReceiveMsgFailureInfo(
				7,
				"Cannot download the configuration file. Please make sure the network is accessible.");

		result = false;
		}
		return result;
	}

	/**
	 * A null path counts as missing, so a null filename never reaches the XML managers through
	 * this check.
	 */
	private boolean isFileExist(String path) {
		boolean result = false;

		if (path != null) {

			File file = new File(path);

			if (file.exists()) {
				result = true;
			}
		}

		return result;
	}

	public void setPathFileName(String strFileName) {
		_strFileName = strFileName;
	}

	/**
	 * Removes all whitespace. The pattern also matches empty runs, which are replaced with
	 * nothing, so "a b\tc" becomes "abc".
	 */
	private String replaceBlank(String strSrc) {

		Pattern p = Pattern.compile("\\s*|\t");
		java.util.regex.Matcher m = p.matcher(strSrc);
		return m.replaceAll("");
	}

	public String getManufacture() {
		return this._strManufacture;
	}

	public String getModel() {
		return this._strMP;
	}

	public boolean getEnableSaveLog() {
		return this.bSaveLog;
	}

	/**
	 * Returns the same instance that loads update, so a caller holding it sees later loads.
	 */
	public StructConfigParameters getConfigParams() {
		return this.myConfigParams;
	}

	/**
	 * Set both versions before loading or downloading. They default to 0 and are used to build the
	 * versioned filename, to query the server and to check compatibility.
	 */
	public void setSDKMajorVersionInfo(int value) {
		this.SDKMajorVersion = value;
	}

	public void setSDKMinorVersionInfo(int value) {
		this.SDKMinorVersion = value;
	}

	private int getSDKMajorVersionInfo() {
		return this.SDKMajorVersion;
	}

	private int getSDKMinorVersionInfo() {
		return this.SDKMinorVersion;
	}

}
