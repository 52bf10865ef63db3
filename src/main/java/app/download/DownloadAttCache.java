/*
 * Keeps a small map of string keys to boolean flags, persisted with Java serialization. The map is
 * read from disk once, when the singleton is first built. It is written back only when save() is
 * called, so putFlag changes live in memory until then. putFlag keeps the map small by evicting
 * the oldest inserted key, and getFlag treats unknown keys as true.
 */
package app.download;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

public class DownloadAttCache {
	
	public static volatile DownloadAttCache instance;
	public LinkedHashMap<String, Boolean> flags;
	
	public DownloadAttCache() {
		flags = new LinkedHashMap<String, Boolean>();
		flags.putAll(load());
	}

	/**
	 * Double-checked locking on the volatile field makes concurrent first calls build the
	 * instance, and read the file, only once.
	 */
	public static DownloadAttCache getInstance() {
		if (instance == null) {  
            synchronized (DownloadAttCache.class) {
                if (instance == null) {
                	instance = new DownloadAttCache();
                }
            }  
        }  
		return instance;
	}

	/**
	 * Any failure to open, read or cast the file is logged and yields an empty map, so a missing
	 * file on first run just starts with no flags.
	 */
	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, Boolean> load(){
		ObjectInputStream in = null;  
        LinkedHashMap<String, Boolean> ret = null;  
        try{  
            FileInputStream fis = new FileInputStream(PATH.getDownloadAtt());
            try {
                in = new ObjectInputStream(fis);
            } catch (Exception e) {
                // If the object stream header cannot be read, `in` stays null and the finally
                // block cannot close it, so the raw file stream is closed here.
                fis.close();
                throw e;
            }
            ret = (LinkedHashMap<String, Boolean>) in.readObject();
        }catch(Exception ex){  
            LOG.e(ex);  
        }finally{  
        	try {
				in.close();
			} catch (Exception e) {
			}
        }  
        if (ret == null) ret = new LinkedHashMap<String, Boolean>();
        return ret;
	}
	
	public void save(){
		ObjectOutputStream out = null;  
        try{  
            out = new ObjectOutputStream(new FileOutputStream(PATH.getDownloadAtt()));
            out.writeObject(flags);  
        }catch(Exception ex){  
            LOG.e(ex);
        }finally{  
        	try {
				out.close();
			} catch (Exception e) {
			}
        }
	}
	
	/**
	 * Eviction happens before the put whenever more than 10 entries exist, so the map holds at
	 * most 11. For example, at 11 entries a new key removes the first inserted one and the size
	 * stays 11.
	 */
	public void putFlag(String key, boolean flag) {
		if (flags.size() > 10) {
			// drop the oldest entry
			flags.remove(flags.keySet().iterator().next());
		}
		flags.put(key, flag);
	}
	
	public boolean getFlag(String key) {
		if (flags.containsKey(key))
			return flags.get(key);
		// Keys never stored, or evicted, read as true.
		return true;
	}
}
