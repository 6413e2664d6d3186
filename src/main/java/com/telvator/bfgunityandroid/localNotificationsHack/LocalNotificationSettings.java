/*
 * Keeps a key/value table in one static instance and saves it as JSON in the file
 * "local_notif_settings" under the app-private directory. initialize creates the instance and
 * loads the file once. After that, set and the typed getters work only on the in-memory table, and
 * nothing reaches disk until write serializes the whole table. Values can nest: a Hashtable maps
 * to a JSON object and a Vector to a JSON array whose element kind is chosen from its first
 * element, both on write and on read. Before initialize, set, get, the typed getters, write and
 * loadDefaultFile do nothing or return their defaults.
 */
package com.telvator.bfgunityandroid.localNotificationsHack;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotificationSettings {
    /**
     * Null until initialize runs; the static accessors check it so they can be called early
     * without throwing.
     */
    private static LocalNotificationSettings sharedInstance;
    /**
     * After a load it holds org.json scalars (String, Integer, Long, Double, Boolean), nested
     * Hashtables and Vectors.
     */
    private Hashtable<String, Object> settings;
    private Context mContext;
    
    public LocalNotificationSettings(Context context){
        mContext = context;
    }
    
    /**
     * Only the first call reads the file. Later calls do not reload; they only supply a context if
     * the stored one is null.
     */
    public static void initialize(Context context) {
        if (sharedInstance==null) {
            sharedInstance = new LocalNotificationSettings(context);
            if (sharedInstance!=null) {
                sharedInstance.settings = new Hashtable<String, Object>();
                sharedInstance.mContext = context;
                // The fresh empty table is passed as the target, so a missing or unreadable file
                // leaves settings empty rather than null.
                sharedInstance.loadFromPrefs();
            }
        }
        else {
            if (sharedInstance.mContext==null) {
                sharedInstance.mContext = context;
            }
        }
    }
    
    private static LocalNotificationSettings getSharedInstance() {
        return sharedInstance;
    }
    
    public static void loadDefaultFile(String filename) {
        LocalNotificationSettings s = getSharedInstance();
        if(s != null) {
            s.loadDefaults(filename);
        }
    }
    
    public static void write() {
        LocalNotificationSettings s = getSharedInstance();
        if(s != null) {
            s.saveToPrefs();
        }
    }
    
    /**
     * A null value removes the key, so later reads fall back to their defaults. The change is only
     * in memory until write is called.
     */
    public static void set(String key, Object value) {
        LocalNotificationSettings s = getSharedInstance();
        if(s != null) {
            if(value != null) {
                // Hashtable keeps the reference, so a stored Vector that the caller mutates later
                // is still what write serializes.
                s.settings.put(key, value);
            }
            else {
                s.settings.remove(key);
            }
        }
    }
    
    public static Object get(String key) {
        Object result = null;
        LocalNotificationSettings s = getSharedInstance();
        if(s != null) {
            result = s.settings.get(key);
        }
        return result;
    }
    
    /**
     * Returns withDefault both when the key is absent and when initialize has not run.
     */
    public static Object get(String key, Object withDefault) {
        Object result = null;
        LocalNotificationSettings s = getSharedInstance();
        if(s != null) {
            result = s.settings.get(key);
        }
        return (result != null) ? result : withDefault;
    }
    
    /**
     * A String is parsed, so a non-numeric string throws NumberFormatException. A Number is
     * truncated: 3.9 gives 3. Any other type, such as Boolean, gives withDefault.
     */
    public static int getInteger(String key, int withDefault) {
        int iResult = withDefault;
        Object pResult = LocalNotificationSettings.get(key);
        if (pResult instanceof String) {
            iResult = Integer.valueOf((String)pResult);
        }
        else if (pResult instanceof Number) {
            iResult = ((Number)pResult).intValue();
        }
        
        return iResult;
    }

    /**
     * The Number branch matters after a reload, because org.json may hand back a small value such
     * as -3 as an Integer; longValue turns it into -3L.
     */
    public static long getLong(String key, long withDefault) {
        long lResult = withDefault;
        Object pResult = LocalNotificationSettings.get(key);
        if (pResult instanceof String) {
            lResult = Long.valueOf((String)pResult);
        }
        else if (pResult instanceof Number) {
            lResult = ((Number)pResult).longValue();
        }
        
        return lResult;
    }
    
    public static String getString(String key, String withDefault) {
        String strResult = withDefault;
        
        Object pResult = LocalNotificationSettings.get(key);
        if (pResult != null) {
            strResult = pResult.toString();
        }
        
        return strResult;
    }
    
    public static boolean getBoolean(String key, boolean withDefault) {
        return(sharedInstance != null) ?
        bfgUtils.readBooleanFromDictionary(sharedInstance.settings, key, withDefault) : withDefault;
    }
    
    public static double getDouble(String key, double withDefault) {
        double dResult = withDefault;
        Object pResult = LocalNotificationSettings.get(key);
        if (pResult instanceof String) {
            dResult = Double.valueOf((String)pResult);
        }
        else if (pResult instanceof Number) {
            dResult = ((Number)pResult).doubleValue();
        }
        
        return dResult;
    }

    /**
     * Only the container type is checked; the elements are returned unchecked.
     */
    public static Vector<String> getStringVector(String key, Vector<String> withDefault) {
        Vector result = withDefault;
        Object pResult = LocalNotificationSettings.get(key);
        if (pResult instanceof Vector) {
            result = (Vector) pResult;
        }
        return result;
    }

    /**
     * An empty Vector gives withDefault. For example, a notification set saved with no entries
     * reloads as an empty Vector, and this returns the caller's null default.
     */
    public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> withDefault) {
        Vector result = withDefault;
        Object pResult = LocalNotificationSettings.get(key);
        if (pResult instanceof Vector) {
            Vector vctObjects = (Vector) pResult;
            if (vctObjects.size()>0) {
                if (vctObjects.elementAt(0) instanceof Hashtable) {
                    result = (Vector) pResult;
                }
            }
        }
        return result;
    }

    /**
     * When settings is null, the defaults table itself becomes settings.
     */
    public void loadDefaults(String file_resource) {
        Hashtable<String, Object> defaults = bfgUtils.getJSONObjectFromRes(file_resource);
        if(defaults != null) {
            if(settings == null) {
                settings = defaults;
            }
            else {
                // Only keys missing from the loaded settings are taken from the defaults.
                Set<String> setKeys = defaults.keySet();
                Iterator<String> iterator = setKeys.iterator();
                String strKey;
                Object objValue;
                while (iterator.hasNext()) {
                    strKey = iterator.next();
                    objValue = defaults.get(strKey);
                    if (settings.get(strKey) == null) {
                    	settings.put(strKey, objValue);
                    }
                }
            }
        }
    }
    
    /**
     * Fills defaultValue in place through readFromJSON and returns it. With a null context, or if
     * no text is read, defaultValue is returned unchanged.
     */
    public static Hashtable<String, Object> readFromPrefs(Context context, String prefsName, Hashtable<String, Object> defaultValue) {
        String strJson = null;
        Hashtable<String, Object> result = defaultValue;
        if( context != null) {
            try {
                // getDir gives the app-private directory. Any read error, including a missing
                // file, is swallowed and the default table is returned.
                File directory = context.getDir("", Context.MODE_PRIVATE);
                File inFile = new File(directory, prefsName);
                FileInputStream is = new FileInputStream(inFile);
                byte[] inBytes = bfgUtils.dataFromInputStream(is);
                if(inBytes != null) {
                    strJson = new String(inBytes, "UTF-8");
                }
            } catch(FileNotFoundException e) {
            } catch(Exception e) {
            }
        }
        // strJson is still null when the context is null, the read threw, or no bytes came back.
        if(strJson != null) {
            result = readFromJSON(strJson, defaultValue);
        }
        return result;
    }
    
    /**
     * Returns whether the file was written. If serialization produced no JSON, the write fails
     * inside the try and false is returned.
     */
    public static boolean writeToPrefs(Context context, String prefsName, Hashtable<String, Object> dictionary) {
        String strJson = null;
        if (context != null) {
            if(dictionary != null) {
                strJson = writeToJSON(dictionary);
            }
            try {
                File directory = context.getDir("", Context.MODE_PRIVATE);
                File outFile = new File(directory, prefsName);
                // Opening the stream truncates the existing file, so each save replaces the whole
                // content.
                FileOutputStream os = new FileOutputStream(outFile);
                byte[] outBytes = strJson.getBytes("UTF-8");
                os.write(outBytes);
                os.flush();
                os.close();
                return true;
            } catch(Exception e) {
            }
        }
        return false;
    }
    
    private void loadFromPrefs() {
        // Parsed keys are merged into the current table; keys not in the file keep their in-memory
        // values.
        settings = readFromPrefs(mContext, "local_notif_settings", settings);
    }
    
    public void saveToPrefs() {
        writeToPrefs(mContext, "local_notif_settings", settings);
    }
    
    /**
     * Adds entries to inTable, or to a new table when inTable is null. An exception stops parsing
     * and the partly filled table is returned.
     */
    private static Hashtable<String, Object> parseJSONObject(
            JSONObject jsonRoot, Hashtable<String, Object> inTable)
    {
        Hashtable<String, Object> retVal = inTable;
        if(retVal == null) {
            retVal = new Hashtable<String, Object>();
        }
        try {
            Iterator<String> iterator = jsonRoot.keys();
            while(iterator.hasNext()) {
                Object objValue = iterator.next();
                if(objValue instanceof String) {
                    String strKey = (String)objValue;
                    objValue = jsonRoot.get(strKey);
                    if(objValue instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray)objValue;
                        int iCount = jsonArray.length();
                        Vector arrayObjects = new Vector();
                        // The first element decides the kind: strings give a Vector of String,
                        // objects give a Vector of Hashtable, and anything else, such as [1,2],
                        // leaves the Vector empty.
                        if(iCount > 0) {
                            Object objUnknown = jsonArray.get(0);
                            if(objUnknown instanceof String) {
                                for(int i=0 ; i<iCount ; i++) {
                                    arrayObjects.add(jsonArray.get(i).toString());
                                }
                            }
                            else if(objUnknown instanceof JSONObject) {
                                for(int i=0 ; i<iCount ; i++) {
                                    objValue = jsonArray.get(i);
                                    Hashtable<String, Object> nestedTable =
                                    parseJSONObject(
                                        (JSONObject)objValue,
                                        null);
                                    arrayObjects.add(nestedTable);
                                }
                            }
                        }
                        // An empty or unsupported array is still stored as an empty Vector, so the
                        // key exists after loading.
                        retVal.put(strKey, arrayObjects);
                    }
                    else if(objValue instanceof JSONObject) {
                        Hashtable<String, Object> nestedTable =
                        parseJSONObject(
                                (JSONObject)objValue,
                                null);
                        if(nestedTable != null && nestedTable instanceof Hashtable) {
                            retVal.put(strKey, nestedTable);
                        }
                    }
                    else {
                        // Scalars are stored as org.json returns them; JSON null arrives as
                        // JSONObject.NULL.
                        retVal.put(strKey, objValue);
                    }
                }
            }
        } catch(Exception e) {
        }
        return retVal;
    }
    
    /**
     * The text is first tried as an object. If that fails, it is tried as a top-level array stored
     * under "unnamed-array". For example, ["a","b"] becomes {"unnamed-array": Vector["a","b"]}.
     */
    public static Hashtable<String, Object> readFromJSON(
            String strJson, Hashtable<String, Object> inTable)
    {
        Hashtable<String, Object> retVal = inTable;
        JSONObject jsonRoot = null;
        if(strJson != null) {
            try {
                jsonRoot = new JSONObject(strJson);
                retVal = parseJSONObject(jsonRoot, retVal);
            } catch(Exception e) {
            }
            // jsonRoot stays null only when the object constructor threw; parseJSONObject catches
            // its own exceptions.
            if(jsonRoot == null) {
                try {
                    JSONArray jsonArray = new JSONArray(strJson);
                    jsonRoot = new JSONObject();
                    jsonRoot.put("unnamed-array", jsonArray);
                    retVal = parseJSONObject(jsonRoot, retVal);
                } catch(Exception e) {
                }
            }
        }
        return retVal;
    }
    
    /**
     * Mirrors parseJSONObject. A Vector whose first element is neither String nor Hashtable is
     * left out of the output. Scalars such as the Long ids and Boolean flags of the notification
     * set are written as they are. An exception stops the walk and the partly built object is
     * returned.
     */
    private static JSONObject writeJSONObject(Hashtable<String, Object> table) {
        JSONObject jsonRoot = new JSONObject();
        String strKey;
        Object objValue;
        try {
            Set<String> keySet = table.keySet();
            Iterator<String> iterator = keySet.iterator();
            while(iterator.hasNext()) {
                strKey = iterator.next();
                objValue = table.get(strKey);
                if(objValue instanceof Hashtable) {
                    JSONObject nestedJson = writeJSONObject((Hashtable) objValue);
                    jsonRoot.put(strKey, nestedJson);
                }
                else if(objValue instanceof Vector) {
                    Vector arrayUnknown = (Vector)objValue;
                    // An empty Vector is written as [] so the key survives a save and reload.
                    if(arrayUnknown.size() <= 0) {
                        // Push an empty array
                        JSONArray jsonArray = new JSONArray();
                        jsonRoot.put(strKey, jsonArray);
                    }
                    else {
                        Object objUnknown = arrayUnknown.elementAt(0);
                        if(objUnknown instanceof String) {
                            Vector arrayStrings = (Vector)objValue;
                            JSONArray jsonArray = new JSONArray();
                            for(int i=0 ; i<arrayStrings.size() ; i++) {
                                objValue = arrayStrings.elementAt(i);
                                jsonArray.put(objValue);
                            }
                            jsonRoot.put(strKey, jsonArray);
                        }
                        else if(objUnknown instanceof Hashtable) {
                            Vector arrayTables = (Vector)objValue;
                            JSONArray jsonArray = new JSONArray();
                            for(int i=0 ; i<arrayTables.size() ; i++) {
                                objValue = arrayTables.elementAt(i);
                                JSONObject nestedJson = writeJSONObject((Hashtable) objValue);
                                jsonArray.put(nestedJson);
                            }
                            jsonRoot.put(strKey, jsonArray);
                        }
                    }
                }
                else {
                    jsonRoot.put(strKey, objValue);
                }
            }
        } catch(Exception e) {
        }
        
        return jsonRoot;
    }
    
    /**
     * Produces compact JSON text for the whole table, including nested tables and vectors.
     */
    public static String writeToJSON(Hashtable<String, Object> table) {
        JSONObject jsonRoot = writeJSONObject(table);
        return jsonRoot.toString();
    }
}
