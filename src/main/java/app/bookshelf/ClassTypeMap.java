/*
 * Keeps one process-wide, insertion-ordered record of which shelf class names are shown. Only
 * names put with TYPE_SHOW are stored, and any name not stored reads back as TYPE_HIDE. Every
 * method locks the single instance, and each putClassType call reports the new stored count to
 * ShelfCountNotifier.
 */
package app.bookshelf;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import app.notify.ShelfCountNotifier;

/**
 * 书架文夹排序隐藏类
 *
 */
public final class ClassTypeMap {

    /**
     * 作为Map 的键
     */
    public class ClassTypeKeys {
        public static final String KEY_CLASS_NAME = "className";
        public static final String KEY_CLASS_TYPE = "classType";
    }

    public static final byte TYPE_SHOW = 1;
    public static final byte TYPE_HIDE = 2;
    public static final byte TYPE_OTHER = 3;

    /**
     * Created lazily by getInstance, which takes the class lock on every call, not only the first.
     */
    public static ClassTypeMap instance;
    public LinkedHashMap<String, Integer> classTypes = new LinkedHashMap<>();

    public static ClassTypeMap getInstance() {
        synchronized (ClassTypeMap.class) {
            if (instance == null) {
                instance =  new ClassTypeMap();
            }
        }
        return instance;
    }

    public synchronized void clearAll(){
        if(classTypes==null){
            return;
        }
        classTypes.clear();
    }

    public synchronized void remove(String className){
        if(classTypes.containsKey(className)){
            classTypes.remove(className);
        }
    }

    public synchronized Set<String> getClassNames() {
        if(classTypes.isEmpty()){
            // Returns null rather than an empty set. Otherwise it returns a copy of the keys, in
            // insertion order.
            return null;
        }
        Set<String> keys = null;
        if (classTypes != null) {
            keys = new LinkedHashSet<>(classTypes.keySet());
        }
        return keys;
    }

    public synchronized int size() {
        return classTypes.size();
    }

    /**
     * Removing and then re-adding moves a name shown again to the end of the insertion order,
     * while any type other than TYPE_SHOW just drops the name. classType is unboxed for the
     * comparison, so it must not be null. The count is sent even when nothing changed.
     */
    public synchronized void putClassType(String className, Integer classType) {
        if(classTypes.containsKey(className)){
            classTypes.remove(className);
        }
        if(classType== TYPE_SHOW){
           classTypes.put(className,classType);
        }
        ShelfCountNotifier.getInstance().notifyCount(Integer.valueOf(classTypes.size()));
    }

    public synchronized boolean hasEntries() {
        return classTypes.size() > 0;
    }

    /**
     * Absent names read as TYPE_HIDE, so callers can't tell a hidden name from one never set.
     */
    public synchronized int getClassType(String className) {
        if (!classTypes.containsKey(className)) {
            return TYPE_HIDE; // 默认是不显示的
        }
        return classTypes.get(className);
    }
}
