/*
 * Loads a device-tuning XML file from the path given to setPathFileName and exposes its values
 * through getters. initialize parses the Summary section for the SDK and XML version numbers and
 * the stored message digest. ReadXMLCfgByModel fills the audio and decoding settings for one
 * manufacturer and model, and reports whether enough of them were present. CheckIntegrity rebuilds
 * a byte stream from the Version entries and every listed phone's settings, digests it, and
 * compares the result with the stored digest after RSA decryption, so initialize must run first.
 * Each reader reparses the file from scratch, and results pass between calls only through the
 * instance fields.
 */
package com.solralio.audioreader.XMLManager;

import android.util.Log;

import com.solralio.audioreader.ThrdPackage.RSA.BASE64Decoder;
import com.solralio.audioreader.ThrdPackage.RSA.BASE64Encoder;
import com.solralio.pwc.GatewayImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class uniMagConfigXMLManager
{

    /**
     * These are the defaults until ReadXMLCfgByModel finds InputFreq and OutputFreq for a model;
     * 32000 and 48000 stay if those tags are absent.
     */
    private int iInputFreq = 32000;
    private int iOutputFreq = 48000;
    private int iRecordReadBufferSize = 0;
    private int iRecordBufferSize = 0;
    /**
     * Path of the config file; it must be set before any read, since each read opens the file
     * anew.
     */
    private String _strFileName = null;
    private int iWaveDirection = 0;
    private boolean bSaveLog = false;

    /**
     * Each is set by ReadXMLCfgByModel from the model tag of the same name, matched ignoring case;
     * _Low and __Low are separate tags.
     */
    private short _Low,_High;
    private short __Low,__High;

    private short highThreshold,lowThreshold;
    private double device_Apm_Base;
    private short min,max;
    /**
     * baudRate and preAmbleFactor start at 9600 and 10 and are replaced only when the model
     * defines them.
     */
    private int baudRate = 9600;
    private short preAmbleFactor = 10;
    /**
     * Filled from the Version section by ReadXMLSummaryInfo; they stay 0 if initialize was not
     * called or the tags are missing.
     */
    private short SDKMajorVersion = 0, SDKMinorVersion = 0;
    private short XMLBuildVersion = 0;

    /**
     * Base64 text of the MDValue element under MessageDegist; CheckIntegrity decodes and
     * RSA-decrypts it to get the expected digest.
     */
    private String dataMessageDigest = null;

    public void setPathFileName(String strFileName) {
        _strFileName = strFileName;
    }

    /**
     * Must run before CheckIntegrity and the version getters, because only this call fills
     * dataMessageDigest and the version fields.
     */
    public void initialize() {
        ReadXMLSummaryInfo();
    }

    /**
     * Base64-decodes strSource; on a decode IOException the trace is printed and null is returned,
     * so callers get null instead of an exception.
     */
    public byte[] getBytesFromString(String strSource)
    {
        byte[] keyBytes = null;

        try {
            keyBytes = (new BASE64Decoder()).decodeBuffer(strSource);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return keyBytes;
    }

    /**
     * Inverse of getBytesFromString; CheckIntegrity uses it to turn both digests into text of the
     * same form before comparing them.
     */
    public String getStringFromBytes(byte[] dataBytes)
    {
        return (new BASE64Encoder()).encode(dataBytes);
    }

    // Compares the digest of the config data with the RSA-decrypted digest stored in the file
    public boolean CheckIntegrity()
    {
        boolean result;
        // The digest covers only the Version entries and the phone settings and never the
        // MessageDegist section, so the stored digest can live inside the file it protects.
        byte[] dataAll = ReadAllXMLData();
        byte[] _dataMessageDigest = UniMagMsgDigestHelper.getMessageDigest(dataAll);

        // A null digest from the helper counts as a failed check, not an error.
        if(_dataMessageDigest == null)
        {
            result = false;
        }
        else
        {
            byte[] dataMessageDigestBytes = getBytesFromString(dataMessageDigest);
            // The stored value is Base64-decoded first and then decrypted; a null from Decrypt
            // means the expected digest could not be recovered, and the check fails.
            byte[] dataMessageDigestSource = UniMagRSAHelper.Decrypt(dataMessageDigestBytes);
            if(dataMessageDigestSource == null)
            {
                result= false;
            }
            else
            {
                String strDigestXML = getStringFromBytes(_dataMessageDigest);
                String strDigestSource = getStringFromBytes(dataMessageDigestSource);
                // Both sides pass through the same Base64 encoder, so equal text means the
                // computed and stored digests hold the same bytes.
                result = (strDigestSource.compareTo(strDigestXML) == 0);
            }
        }

        return result;
    }

    /**
     * Compares element by element and returns false at the first length or byte mismatch; two
     * empty arrays compare equal.
     */
    boolean compare( byte[] a1, byte[] a2 )
    {
        if( a1.length != a2.length )
            return false;
        for( int i=0; i<a1.length; i++ )
            if( a1[i]!=a2[i] )
                return false;

        return true;
    }

    /**
     * Removes every whitespace character: the \s* branch matches whitespace runs, and the empty
     * matches it also makes leave the text unchanged, so " a b\t" becomes "ab".
     */
    private String replaceBlank(String strSrc)
    {
        Pattern pattern = Pattern.compile("\\s*|\t");
        Matcher matcher = pattern.matcher(strSrc);
        return matcher.replaceAll("");
    }

    /**
     * Returns the same field as getFrequenceInput.
     */
    public int GetInputFreq()
    {
        return iInputFreq;
    }

    /**
     * Returns the same field as getFrequenceOutput.
     */
    public int GetOutputFreq()
    {
        return iOutputFreq;
    }

    public int getWaveDirection()
    {
        return iWaveDirection;
    }

    public boolean getEnableSaveLog()
    {
        return bSaveLog;
    }

    public short get_Low(){return _Low;}
    public short get_High(){return _High;}
    public short get__Low(){return __Low;}
    public short get__High(){return __High;}
    public short gethighThreshold(){return highThreshold;}
    public short getlowThreshold(){return lowThreshold;}
    public double getdevice_Apm_Base(){return device_Apm_Base;}
    public short getMin(){return min;}
    public short getMax(){return max;}
    public int getBaudRate(){return baudRate;}
    public short getPreAmbleFactor(){return preAmbleFactor;}
    public int getFrequenceOutput(){return iOutputFreq;}
    public int getRecordBufferSize(){return iRecordBufferSize;}
    public int getRecordReadBufferSize(){return iRecordReadBufferSize;}
    public int getFrequenceInput(){return iInputFreq;}

    public short getSDKMajorVersion(){return SDKMajorVersion;}
    public short getSDKMinorVersion(){return SDKMinorVersion;}
    public short getXMLBuildVersion(){return XMLBuildVersion;}

    /**
     * Only Summary elements are read: a direct child named Version (in any case) gives the three
     * version numbers, and MessageDegist gives the digest text from its MDValue child.
     */
    private void ReadXMLSummaryInfo() {

        try
        {
            int i;
            int maxCount;

            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            FileInputStream fis = new FileInputStream(_strFileName);
            Document doc = docBuilder.parse(fis);
            fis.close();

            NodeList nodeList;
            nodeList = doc.getElementsByTagName("Summary");

            maxCount = nodeList.getLength();
            String strSDKVersion = "Version";
            String strMesDigest = "MessageDegist";

            for(i=0;i<maxCount;i++)
            {

                Node myNd = doc.getElementsByTagName("Summary").item(i);
                if (myNd!=null)
                {
                    // Only direct children of Summary are inspected; a Version or MessageDegist
                    // element nested deeper is ignored.
                    Node node_i = myNd.getFirstChild();
                    while(node_i!=null)
                    {
                        if(node_i.getNodeType()==Node.ELEMENT_NODE)
                        {
                            if(strSDKVersion.compareToIgnoreCase(node_i.getNodeName())==0)
                            {
                                Node _nd1 = node_i.getFirstChild();
                                while (_nd1!=null ){
                                    if(_nd1.getNodeType()==Node.ELEMENT_NODE)
                                    {
                                        String strNode = _nd1.getNodeName();

                                        if(strNode.compareToIgnoreCase("SDKMajorVersion")==0)
                                        {
                                            // The first child node is taken as the text; an
                                            // element with no children gives null here, and the
                                            // getNodeValue call that follows throws an exception
                                            // that none of the catch clauses handle.
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            // The value is parsed as an int and then narrowed, so
                                            // values above 32767 wrap: 40000 becomes -25536.
                                            SDKMajorVersion = (short) Integer.parseInt(valueNode.getNodeValue());

                                        }

                                        if(strNode.compareToIgnoreCase("SDKMinorVersion")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            SDKMinorVersion = (short) Integer.parseInt(valueNode.getNodeValue());

                                        }

                                        if(strNode.compareToIgnoreCase("XMLVersion")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            XMLBuildVersion = (short) Integer.parseInt(valueNode.getNodeValue());

                                        }
                                    }
                                    _nd1 = _nd1.getNextSibling();
                                }
                            }

                            if(strMesDigest.compareToIgnoreCase(node_i.getNodeName())==0)
                            {
                                Node _nd1 = node_i.getFirstChild();
                                while (_nd1!=null ){
                                    if(_nd1.getNodeType()==Node.ELEMENT_NODE
                                            && _nd1.getNodeName().compareToIgnoreCase("MDValue")==0)
                                    {
                                        Node valueNode = _nd1.getChildNodes().item(0);
                                        // If several MDValue elements exist, the last one in
                                        // document order is kept.
                                        dataMessageDigest = valueNode.getNodeValue();
                                    }
                                    _nd1 = _nd1.getNextSibling();
                                }
                            }
                        }
                        node_i = node_i.getNextSibling();
                    }
                }
            }
        } catch (IOException e) {
        } catch (SAXException e) {
            // Only parse errors are printed. I/O and parser-setup failures are dropped silently,
            // and in all three cases the fields keep whatever they held when the failure occurred.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
        }
    }

    // Returns true only if at least 14 settings were found for the given model
    public boolean ReadXMLCfgByModel(String _strManufacture,String _strMP) {

        // Counts every recognised setting tag found, repeats included, so the threshold applies to
        // matches rather than distinct tags; with 16 recognised tags, a model may omit two and
        // still pass.
        int itemCount=0;

        try
        {
            int i;
            int maxCount;

            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            FileInputStream fis = new FileInputStream(_strFileName);
            Document doc = docBuilder.parse(fis);
            fis.close();

            NodeList nodeList;
            // The manufacturer is matched by exact tag name anywhere in the document, while the
            // model below it is matched ignoring case.
            nodeList = doc.getElementsByTagName(_strManufacture);
            maxCount = nodeList.getLength();

            // DebugMode sits beside the model elements under the manufacturer, so its enableLog
            // value applies whichever model was requested.
            String strSettings = "DebugMode";
            for(i=0;i<maxCount;i++)
            {
                Node myNd = doc.getElementsByTagName(_strManufacture).item(i);
                if (myNd!=null)
                {
                    Node node_i = myNd.getFirstChild();

                    while(node_i!=null)
                    {
                        if(node_i.getNodeType()==Node.ELEMENT_NODE)
                        {
                            // Only a direct child of the manufacturer element whose name equals
                            // _strMP is read for settings.
                            if(_strMP.compareToIgnoreCase(node_i.getNodeName())==0)
                            {
                                Node _nd1 = node_i.getFirstChild();
                                while (_nd1!=null ){
                                    if(_nd1.getNodeType()==Node.ELEMENT_NODE)
                                    {
                                        String strNode = _nd1.getNodeName();

                                        if(strNode.compareToIgnoreCase("InputFreq")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            // Fields are overwritten in place and never reset, so
                                            // a tag missing for this model leaves the default or
                                            // the value from an earlier call.
                                            iInputFreq = Integer.parseInt(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("OutputFreq")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            iOutputFreq = Integer.parseInt(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("ReadRecBuffSize")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            iRecordReadBufferSize = Integer.parseInt(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("RecBuffSize")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            iRecordBufferSize = Integer.parseInt(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("WaveDirct")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            iWaveDirection = Integer.parseInt(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("_Low")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            // Short.parseShort throws NumberFormatException for
                                            // values outside -32768..32767, such as 40000; that
                                            // exception is not caught here, and fields set before
                                            // it stay changed.
                                            _Low = Short.parseShort(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("_High")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            _High= Short.parseShort(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("__Low")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            __Low= Short.parseShort(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("__High")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            __High= Short.parseShort(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("highThreshold")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            highThreshold= Short.parseShort(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("lowThreshold")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            lowThreshold= Short.parseShort(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("device_Apm_Base")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            // This is the only setting parsed as a double; all the
                                            // others are int or short.
                                            device_Apm_Base= Double.parseDouble(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("min")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            min= Short.parseShort(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("max")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            max= Short.parseShort(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("baudRate")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            baudRate= Integer.parseInt(valueNode.getNodeValue());
                                            itemCount ++;
                                        }

                                        if(strNode.compareToIgnoreCase("preAmbleFactor")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            preAmbleFactor = Short.parseShort(valueNode.getNodeValue());
                                            itemCount ++;
                                        }
                                    }
                                    _nd1 = _nd1.getNextSibling();
                                }
                            }

                            if(strSettings.compareToIgnoreCase(node_i.getNodeName())==0)
                            {
                                Node _nd1 = node_i.getFirstChild();
                                while (_nd1!=null ){
                                    if(_nd1.getNodeType()==Node.ELEMENT_NODE)
                                    {
                                        String strNode = _nd1.getNodeName();

                                        if(strNode.compareToIgnoreCase("enableLog")==0)
                                        {
                                            Node valueNode = _nd1.getChildNodes().item(0);
                                            // Any nonzero value, negatives included, turns logging
                                            // on, and 0 turns it off; enableLog does not add to
                                            // itemCount.
                                            int enableLog = Integer.parseInt(valueNode.getNodeValue());
                                            if(enableLog == 0)
                                                bSaveLog = false;
                                            else
                                                bSaveLog = true;
                                        }
                                    }
                                    _nd1 = _nd1.getNextSibling();
                                }
                            }
                        }
                        node_i = node_i.getNextSibling();
                    }
                }
            }
        } catch (IOException e) {
        } catch (SAXException e) {
            // As in ReadXMLSummaryInfo, only parse errors are printed; after any of these failures
            // itemCount keeps the count reached so far.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
        }

        // A missing manufacturer or model, or a failure before any setting is read, leaves
        // itemCount at 0 and gives false; 13 matches give false and 14 give true.
        if(itemCount < 14)
            return false;
        else
            return true;
    }

    // Collects the decoded version entries and the settings of every listed phone for the digest check
    private byte[] ReadAllXMLData() {

        // PhoneList entries name the manufacturer tags whose settings feed the digest.
        List<String> _listPhone = new ArrayList<String>();

        _listPhone.clear();

        int i;
        int maxCount;

        ByteArrayOutputStream baos  = new ByteArrayOutputStream();

        try
        {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            FileInputStream fis = new FileInputStream(_strFileName);
            Document doc = docBuilder.parse(fis);
            fis.close();

            NodeList nodeList;
            nodeList = doc.getElementsByTagName("Summary");

            maxCount = nodeList.getLength();
            String strPhonelist = "PhoneList";
            String strSDKVersion = "Version";

            // Document order sets byte order: Version entries are appended while Summary is
            // scanned, and phone settings follow in PhoneList order, so reordering elements in the
            // XML changes the digest.
            for(i=0;i<maxCount;i++)
            {

                Node myNd = doc.getElementsByTagName("Summary").item(i);
                if (myNd!=null)
                {
                    Node node_i = myNd.getFirstChild();
                    while(node_i!=null)
                    {
                        if(node_i.getNodeType()==Node.ELEMENT_NODE)
                        {
                            if(strPhonelist.compareToIgnoreCase(node_i.getNodeName())==0)
                            {
                                Node _nd1 = node_i.getFirstChild();
                                while (_nd1!=null )
                                {
                                    if(_nd1.getNodeType()==Node.ELEMENT_NODE)
                                    {
                                        // Each PhoneList child's first text node is a manufacturer
                                        // tag name; a name listed twice makes its settings appear
                                        // twice in the stream.
                                        Node valueNode = _nd1.getChildNodes().item(0);
                                        _listPhone.add(valueNode.getNodeValue());
                                    }
                                    _nd1 = _nd1.getNextSibling();
                                }
                            }

                            if(strSDKVersion.compareToIgnoreCase(node_i.getNodeName())==0)
                            {
                                Node _nd1 = node_i.getFirstChild();
                                while (_nd1!=null )
                                {
                                    if(_nd1.getNodeType()==Node.ELEMENT_NODE)
                                    {
                                        String strNode = _nd1.getNodeName();
                                        Node valueNode = _nd1.getChildNodes().item(0);
                                        // Both the element name and its text are Base64-decoded
                                        // before being appended, so the digested bytes are the
                                        // decoded forms, not the raw XML text.
                                        baos.write(getBytesFromString(strNode));
                                        baos.write(getBytesFromString(valueNode.getNodeValue()));
                                    }
                                    _nd1 = _nd1.getNextSibling();
                                }
                            }
                        }
                        node_i = node_i.getNextSibling();
                    }
                }
            }

            for(i=0;i<_listPhone.size();i++)
            {
                NodeList nodeListPhone = doc.getElementsByTagName(_listPhone.get(i));
                if(GatewayImpl.useDDMS) {
                    Log.d("manufacture:",_listPhone.get(i));
                }
                int j=0;
                for(j=0; j < nodeListPhone.getLength(); j++){
                    // Every element child of the manufacturer is walked, DebugMode included, so
                    // the logging flag is covered by the digest along with each model's settings.
                    Node myNdPhone = doc.getElementsByTagName(_listPhone.get(i)).item(j);
                    if (myNdPhone!=null)
                    {
                        Node node_Phone = myNdPhone.getFirstChild();
                        while(node_Phone!=null)
                        {
                            if(node_Phone.getNodeType()==Node.ELEMENT_NODE)
                            {
                                Node _nd1_Phone = node_Phone.getFirstChild();
                                while(_nd1_Phone!=null)
                                {
                                    if(_nd1_Phone.getNodeType()==Node.ELEMENT_NODE)
                                    {
                                        String strNode = _nd1_Phone.getNodeName();
                                        Node valueNode = _nd1_Phone.getChildNodes().item(0);
                                        baos.write(getBytesFromString(strNode));
                                        baos.write(getBytesFromString(valueNode.getNodeValue()));
                                    }
                                    _nd1_Phone = _nd1_Phone.getNextSibling();
                                }
                            }
                            node_Phone = node_Phone.getNextSibling();
                        }
                    }
                }
            }
        } catch (IOException e) {
        } catch (SAXException e) {
            // After any failure, the bytes gathered so far are still returned and digested by
            // CheckIntegrity.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
        }

        return baos.toByteArray();
    }

    public static void xml2File(String strFileName, Document _doc)
    {
    }

    /**
     * Changes the in-memory Document only and writes nothing to a file. It looks at the children
     * of the root's children, compares names case-sensitively, and rewrites the first child of
     * every match, so each matching element must have a child node.
     */
    public static void xmlUpdate(Document document, String nodeName, String newNodeValue) throws ParserConfigurationException {
        Node root = document.getDocumentElement();
        Node child;
        Node subnode;
        if (root.hasChildNodes()) {
            NodeList children = root.getChildNodes();

            for(int i = 0; i < children.getLength(); ++i) {
                child = children.item(i);
                NodeList grandchildren = child.getChildNodes();

                for(int k = 0; k < grandchildren.getLength(); ++k) {
                    subnode = grandchildren.item(k);
                    if (subnode.getNodeType() == Node.ELEMENT_NODE && subnode.getNodeName().equals(nodeName)) {
                        subnode.getFirstChild().setNodeValue(newNodeValue);
                    }
                }
            }

        }
    }
}
