/*
 * Describes a plugin: its names, version strings, main class, package names, files with their MD5
 * values, and entry classes keyed by function name. toString writes this as org.json text and the
 * String constructor reads it back. The constructor also accepts entry lists written as an object
 * or as key/value arrays under two different keys. Java serialization is customized so that
 * enterList travels as a HashMap written after the default fields. getEnterValue resolves the
 * entry class for a function, falling back to mainClass.
 */
package app.plugin3;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginConfig implements Serializable {
    public static final String NAME             = "name";
    public static final String CFG_NAME         = "cfgName";
    public static final String MIN_VERSION      = "minVersion";
    public static final String MAX_VERSION      = "maxVersion";
    public static final String VERSION          = "version";
    public static final String MAIN_CLASS       = "mainClass";
    public static final String OTHER_INFO       = "otherInfo";
    public static final String FILE_LIST        = "fileList";
    public static final String ENTER_LIST       = "enterlist";
    public static final String PACKAGE_NAMES    = "packageNames";
    public static final String FILE_NAME        = "fileName";
    public static final String FILE_MD5         = "fileMD5";
    public static final String DEPENDENCIES     = "dependencies";

    public String name              = "";
    public String cfgName           = "";
    public String minVersion        = "";
    public String maxVersion        = "";
    public String version           = "";
    public String mainClass         = "";
    public String otherInfo         = "";

    public ArrayList<String>   packageNames      = new ArrayList<String>();
    public ArrayList<PluginFile> fileList          = new ArrayList<PluginFile>();
    public HashMap<String, Double> dependencyVersions = null;
    /**
     * Null unless parsed or deserialized entries exist.
     */
    public ArrayMap<String, String> enterList;

    public PluginConfig() {
    }

    /**
     * 获取入口类
     * function 名唯一对应
     */
    public String getEnterValue(String function) {
        // A function absent from a non-null enterList returns null, not mainClass; mainClass is
        // used only for an empty function or null enterList.
        if (!TextUtils.isEmpty(function) && enterList != null) {
            return enterList.get(function);
        } else {
            return mainClass;
        }
    }

    /**
     * 获取插件的版本
     */
    public Double getVersionNumber() {
        Double version_num = 0.0;

        // "2.5" parses to 2.5; "2.5.1" throws NumberFormatException, which is swallowed, leaving
        // 0.0, as does an empty version.
        if (!TextUtils.isEmpty(version)) {
            try {
                version_num = Double.valueOf(version);
            } catch (Throwable e) {
            }
        }

        return version_num;
    }

    /**
     * 使用org.json来进行序列化，而不是使用gson
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();

        try {
            object.put(NAME, name);
            object.put(CFG_NAME, cfgName);
            object.put(MIN_VERSION, minVersion);
            object.put(MAX_VERSION, maxVersion);
            object.put(VERSION, version);
            object.put(MAIN_CLASS, mainClass);
            object.put(OTHER_INFO, otherInfo);

            // Empty collections are omitted, which parses back to the same empty lists because the
            // constructor uses optJSONArray.
            if (packageNames != null && packageNames.size() > 0) {
                JSONArray packages = new JSONArray();
                for (String name : packageNames) {
                    packages.put(name);
                }
                object.put(PACKAGE_NAMES, packages);
            }
            if(fileList != null && fileList.size()>0){
            	JSONArray fileJsonList = new JSONArray();
                for(PluginFile bFile:fileList){
                    JSONObject fileJsonObj = new JSONObject();
                    fileJsonObj.put(FILE_NAME, bFile.fileName);
                    fileJsonObj.put(FILE_MD5, bFile.fileMd5);
                    fileJsonList.put(fileJsonObj);
                }
                object.put(FILE_LIST, fileJsonList);
            }
            if (enterList != null && enterList.size()>0) {
                JSONObject enterlist = new JSONObject();
                for (String key : enterList.keySet()) {
                    enterlist.put(key, enterList.get(key));
                }
                object.put(ENTER_LIST, enterlist);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public ArrayList<String> getPackageNames() {
        return packageNames;
    }

    /**
     * 使用org.json来解析，而不是使用gson
     */
    public PluginConfig(String rawString) {
        JSONObject object;
        try {
            // A JSONException anywhere in this block returns early, keeping the fields already
            // read, leaving the rest at defaults and skipping all enterList parsing.
            object = new JSONObject(rawString);
            name = object.optString(NAME);
            cfgName = object.optString(CFG_NAME);
            minVersion = object.optString(MIN_VERSION);
            maxVersion = object.optString(MAX_VERSION);
            version = object.optString(VERSION);
            mainClass = object.optString(MAIN_CLASS);
            otherInfo = object.optString(OTHER_INFO);

            JSONArray packages = object.optJSONArray(PACKAGE_NAMES);
            int length = 0;

            if (packages != null) {
                length = packages.length();
                for (int i = 0; i < length; ++i) {
                    String pkg = packages.optString(i);
                    // Empty package entries are dropped.
                    if (!TextUtils.isEmpty(pkg)) {
                        packageNames.add(pkg);
                    }
                }
            }
            JSONArray files = object.optJSONArray(FILE_LIST);
            if(files != null){
                length = files.length();
                for(int i = 0; i < length; ++i){
                	PluginFile pFile = new PluginFile();
                    // getJSONObject throws JSONException for a non-object element, ending parsing
                    // via the catch below.
                    if(files.getJSONObject(i) != null){
                        pFile.fileName = files.getJSONObject(i).optString(FILE_NAME,"");
                        pFile.fileMd5 = files.getJSONObject(i).optString(FILE_MD5,"");
                        fileList.add(pFile);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // 这里使用两次try-catch来做容错
        try {
            // Reads the object form that toString writes; any failure is ignored, keeping whatever
            // entries were put.
            JSONObject enter = object.optJSONObject(ENTER_LIST);
            if (enter != null) {
                enterList = new ArrayMap<String, String>();
                Iterator<String> keys = enter.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = enter.optString(key);
                    enterList.put(key, value);
                }
            }
        } catch (Exception e) {
        }

        // 兼容mEnterList,但是要注意不合法值的情况
        try {
            // Falls back to an array of {key, value} objects under the same key, e.g.
            // [{"key":"read","value":"a.B"}] gives read→a.B; a missing key or value throws,
            // keeping the earlier pairs.
            if (enterList == null || enterList.size() == 0) {
                JSONArray array = object.optJSONArray(ENTER_LIST);
                if (array != null) {
                    int length = array.length();
                    enterList = new ArrayMap<String, String>();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String key = jsonObject.getString("key");
                        String value = jsonObject.getString("value");
                        enterList.put(key, value);
                    }
                }
            }
            // An empty array above still leaves size 0, so this second fallback is tried too.
            if (enterList == null || enterList.size() == 0) {
                JSONArray array = object.optJSONArray("mEnterList");
                if (array != null) {
                    int length = array.length();
                    enterList = new ArrayMap<String, String>();
                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String key = jsonObject.getString("key");
                        String value = jsonObject.getString("value");
                        enterList.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ArrayMap<String, String> entries = enterList;
        // enterList is not transient, so it is nulled for the default pass and restored in finally
        // even if writing fails.
        enterList = null;
        try {
            out.defaultWriteObject();
        } finally {
            enterList = entries;
        }
        // Must come after the default fields, because readObject reads it in that order.
        out.writeObject(entries == null ? null : new HashMap<String, String>(entries));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // If the next item is primitive data instead of an object, the OptionalDataException
            // is ignored and enterList stays null from the default pass.
            HashMap<String, String> entries = (HashMap<String, String>) in.readObject();
            if (entries != null) {
                enterList = new ArrayMap<String, String>();
                enterList.putAll(entries);
            }
        } catch (OptionalDataException e) {
        }
    }

    public static class PluginFile implements Serializable {
        /**
         * Defaults to empty strings, so toString always writes both keys.
         */
        public String fileName ="";
        public String fileMd5 ="";

        public PluginFile(){};
    }
}
