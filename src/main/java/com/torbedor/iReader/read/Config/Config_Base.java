package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Base of the stored configs. Every public instance field of type int, long, float, boolean or
 * String is one preference, keyed by the field name; a field holding a nested config object
 * (such as Config_Read.mRead_Theme) stores its own fields under "field.sub".
 */
public abstract class Config_Base {

    abstract String getPrefsName();

    SharedPreferences getSP() {
        return ConfigMgr.getInstance().getSharedPreferences(getPrefsName());
    }

    private static boolean isStored(Field f) {
        int mod = f.getModifiers();
        return Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isFinal(mod);
    }

    private static boolean isValueType(Class<?> t) {
        return t == int.class || t == long.class || t == float.class || t == boolean.class || t == String.class;
    }

    /** Reads every stored field; a key that was never written keeps the field's current value. */
    public void load() {
        takeRestored();
        load(getSP(), this, "");
    }

    /**
     * A restored settings backup (app.reader.sync.RestoreTask unpacks the zip of saveToZipFile into
     * the preferences folder) leaves this config's entry there as "name.json": its values are
     * stored with their field's type, then the file goes. Keys of no field are skipped.
     */
    private void takeRestored() {
        File file = new File(PATH.getSharePrefsDir() + getPrefsName() + ".json");
        if (!file.isFile()) return;
        SharedPreferences.Editor editor = getSP().edit();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                int dot = key.indexOf('.');
                try {
                    Class<?> t = dot < 0 ? getClass().getField(key).getType() : getClass().getField(key.substring(0, dot))
                            .get(this).getClass().getField(key.substring(dot + 1)).getType();
                    if (t == int.class) editor.putInt(key, json.getInt(key));
                    else if (t == long.class) editor.putLong(key, json.getLong(key));
                    else if (t == float.class) editor.putFloat(key, (float) json.getDouble(key));
                    else if (t == boolean.class) editor.putBoolean(key, json.getBoolean(key));
                    else editor.putString(key, json.getString(key));
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        editor.commit();
        file.delete();
    }

    private static void load(SharedPreferences sp, Object target, String prefix) {
        for (Field f : target.getClass().getFields()) {
            if (!isStored(f)) continue;
            try {
                String key = prefix + f.getName();
                Class<?> t = f.getType();
                if (t == int.class) f.setInt(target, sp.getInt(key, f.getInt(target)));
                else if (t == long.class) f.setLong(target, sp.getLong(key, f.getLong(target)));
                else if (t == float.class) f.setFloat(target, sp.getFloat(key, f.getFloat(target)));
                else if (t == boolean.class) f.setBoolean(target, sp.getBoolean(key, f.getBoolean(target)));
                else if (t == String.class) f.set(target, sp.getString(key, (String) f.get(target)));
                else if (f.get(target) instanceof Config_Item) load(sp, f.get(target), key + ".");
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /** Writes the current value of the named fields (nested ones as "field.sub"). */
    void save(String... names) {
        SharedPreferences.Editor editor = getSP().edit();
        for (String name : names) {
            try {
                Object target = this;
                String fieldName = name;
                int dot = name.indexOf('.');
                if (dot > 0) {
                    target = getClass().getField(name.substring(0, dot)).get(this);
                    fieldName = name.substring(dot + 1);
                }
                put(editor, name, target.getClass().getField(fieldName).get(target));
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        editor.apply();
    }

    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
    }

    /** Drops every stored value and puts the fields back to their defaults. */
    public void reset() {
        getSP().edit().clear().commit();
        try {
            copyFields(getClass().newInstance(), this);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private static void copyFields(Object from, Object to) throws IllegalAccessException {
        for (Field f : to.getClass().getFields()) {
            if (!isStored(f)) continue;
            if (isValueType(f.getType())) {
                f.set(to, f.get(from));
            } else if (f.get(to) instanceof Config_Item) {
                copyFields(f.get(from), f.get(to));
            }
        }
    }

    /** Every stored field as one JSON object, for the settings backup. */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (java.util.Map.Entry<String, ?> e : getSP().getAll().entrySet()) {
                json.put(e.getKey(), e.getValue());
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return json;
    }

    /** Marker for nested objects whose public fields are stored with the owning config. */
    public interface Config_Item {
    }
}
