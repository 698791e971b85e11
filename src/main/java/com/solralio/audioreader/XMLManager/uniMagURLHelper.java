/*
 * Fetches update data from one fixed base location over HTTP(S). getLastXMLVersion reads the
 * latest config version number for an SDK major.minor pair, and DownloadFromUrl fetches the config
 * file for a major.minor.version triple and saves it to a local path. Both read the whole response
 * into memory before using it and report success as a boolean.
 */
package com.solralio.audioreader.XMLManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class uniMagURLHelper {
    
    public static boolean getLastXMLVersion(int sdkMajorVer, int sdkMinorVer, int[] nVerXML){
        
        String strXMLVerName_URL = "https://updates.example/sdk_x_m_l_file/";
        
        // For versions 3 and 12, the requested name ends in 3.12.txt.
        String strXMLVerName = "uniMagAndroidSDKInfoForXML" + Integer.toString(sdkMajorVer) + "." + Integer.toString(sdkMinorVer) +".txt";

        boolean bReadOK = false;
        try {
            URL url = new URL(strXMLVerName_URL + strXMLVerName);
            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            // The bytes are decoded with the platform default charset and trimmed, so a trailing
            // newline is accepted; nVerXML must have at least one slot.
            String strContent = new String(baf.toByteArray());
            nVerXML[0] = Integer.parseInt(strContent.trim());
            bReadOK = true;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        
        // False means nVerXML was left unchanged.
        return bReadOK;
    }
    
    public static boolean DownloadFromUrl(int sdkMajorVer, int sdkMinorVer, int xmlVersion, String fileName) {

        String strXMLFileName_URL = "https://updates.example/sdk_x_m_l_file/";

        // Versions 3, 12 and 5 give a name ending in _3.12.5.xml.
        String strXMLFileName = "IDT_uniMagCfg_" + Integer.toString(sdkMajorVer) + "." + Integer.toString(sdkMinorVer) + "." + Integer.toString(xmlVersion) + ".xml";

        try {
            URL url = new URL(strXMLFileName_URL + strXMLFileName);
            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            // The file is created only after the full body is in memory, so a network failure
            // leaves any existing file at fileName untouched.
            File file = new File(fileName);
            
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            fos.close();
           
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
