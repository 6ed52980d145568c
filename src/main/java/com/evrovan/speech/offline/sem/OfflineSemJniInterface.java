/*
 * Wraps the native "offlinesem" library, which is set up from a grammar file, fed named slot
 * values and then queried with text for a semantic result string. initOfflineSemEngine checks the
 * grammar path before the native init. addNamesToOfflineSem pairs labels with name arrays and
 * inserts each array joined by "|". obtainSemResultFromText runs the query. Each native call is
 * wrapped so that an UnsatisfiedLinkError is logged and becomes false or null.
 */
package com.evrovan.speech.offline.sem;

import android.text.TextUtils;

import com.evrovan.speech.utils.ArrayLogger;
import com.evrovan.speech.utils.LogUtil;

import java.io.File;
import java.util.List;

public class OfflineSemJniInterface {

    static {
        // A failure here is not caught, so the error escapes class initialisation and no method of
        // this class becomes usable.
        System.loadLibrary("offlinesem");
    }

    static String placeFolder;

    private static native boolean insertValue(String key, String value);

    private static native boolean getInit(String gramNumPath);

    private static native String getStringFormC(String text, String str);


    /**
     * init offline sem engine with gram file
     */
    public static boolean initOfflineSem(String gramFilePath) {
        LogUtil.log("OfflineSemJniInterface,initOfflineSem, gram file path:"+gramFilePath);
        boolean res = false;
        try {
            res = getInit(gramFilePath);
        } catch (UnsatisfiedLinkError err) {
            LogUtil.loge("Failed to initOfflineSem:" + err.getMessage());
        }
        return res;
    }

    /**
     * add named slot to offline sem
     */
    public static boolean addNameValuePaire(String label, String value){
        LogUtil.log("OfflineSemJniInterface#addNameValuePaire, name:"+label+",value:"+value);
        boolean res =false;
        try{
            res = insertValue(label, value);
        } catch ( UnsatisfiedLinkError err){
            LogUtil.loge("failed to addNameValuePaire:"+err.getMessage());
        }
        return res;
    }

    public static String obtainSemResultFromText(String text) {
        LogUtil.log(String.format("OfflineSemJniInterface,obtainSemResultFromText, text:%s", text));
        String res = null;
        try {
            // The query text goes in the second native argument; a link failure returns null,
            // which callers must handle.
            res = getStringFormC("", text);
        } catch (UnsatisfiedLinkError err) {
            LogUtil.loge("Failed to obtainSemResultFromText:" + err.getMessage());
            err.printStackTrace();
        }
        return res;
    }



    /**
     * Returns -1 when the path is not an existing regular file or the native init fails.
     */
    public static int initOfflineSemEngine(String gramFilePath){
        // Null or empty paths throw NullPointerException rather than returning -1.
        if (TextUtils.isEmpty(gramFilePath)){
            throw new NullPointerException("gramFilePath is empty");
        }
        int res = 0;
        LogUtil.log("offline sem gram file path : "+gramFilePath);
        File gramFile= new File(gramFilePath);
        if(!gramFile.exists() || !gramFile.isFile()){
            res = -1;
        }else{
            res = OfflineSemJniInterface.initOfflineSem(gramFilePath) ? 0 : -1;
        }
        return res;
    }

    /**
     * add label ==> name[]
     * @param labels list of label
     * @param nameSets namelist
     */
    public static void addNamesToOfflineSem(List<String> labels, List<String[]> nameSets){
        int labelLen = labels==null? 0: labels.size();
        int nameSetsLen = nameSets==null? 0: nameSets.size();

        // A null labels list counts as length 0. In that case, and on a size mismatch, nothing is
        // inserted and the method only logs and returns.
        if(labelLen == 0){
            LogUtil.loge("label length == 0");
            return;
        }
        if (labelLen != nameSetsLen){
            LogUtil.loge("label length is not equal to name array length");
            return;
        }

        for(int i=0; i< labelLen ; i++){
            String label = labels.get(i);
            // For example, labels ["city"] with nameSets [{"Rome","Oslo"}] inserts the pair
            // ("city", "Rome|Oslo").
            String names= joinNames(nameSets.get(i));
            // The insert runs while this log message is built, so deleting the log call would also
            // drop the insert; a failed pair is only logged and the loop goes on.
            LogUtil.log("OFflineSemJniInterface #  addNamesToOfflineSem i:" + i + ", label:" + label + ", name:" + names
                +",res:"+OfflineSemJniInterface.addNameValuePaire(label, names));

        }
    }



    public static String getOfflineSemPlaceFolder(){
        return placeFolder;
    }

    /**
     * check if config files exists in sdcard
     */
    public static boolean checkConfigFilesExist(String path) {
        boolean res = false;
        File file = new File(path);
        // A null path throws from the File constructor; list() returns null on an I/O error, which
        // counts as false.
        if (file.isDirectory()) {
            String[] config = file.list();
            ArrayLogger.logArray(config, "configs files under sdcard");
            if (config != null && config.length > 0) {
                res = true;
            }
        } else {
            LogUtil.loge("config files not properly exist");
        }
        return res;
    }


    /**
     * Separators go only between elements, so {"a","b","c"} becomes "a|b|c", a single element
     * stays as it is, and a null or empty array becomes "".
     */
    private static String joinNames(String[] names){
        StringBuilder sb= new StringBuilder();
        if( names== null || names.length ==0){
            return sb.toString();
        }
        int len = names.length;
        for(int i=0; i< len;i ++){
            sb.append(names[i]);
            if(i < len-1){
                sb.append("|");
            }
        }
        return sb.toString();
    }

}
