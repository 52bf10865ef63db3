/*
 * Flattens the page and clicked-resource fields of an event into a string map, and encodes the
 * shown blocks as one JSON array string. Callers fill the public fields and then call toMap. Null
 * fields are left out of the map.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import androidx.collection.ArrayMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The page fields of a click or show event; toMap() gives the flat map BEvent.clickEvent/showEvent take.
 */
public class EventMapData {
    public String page_type;
    public String page_name;
    public String page_key;
    public String cli_res_type;
    public String cli_res_id;
    public String cli_res_name;
    public String cli_res_pos;
    public String block_type;
    public String block_name;
    public String block_id;
    public String block_pos;
    public String station_uid;
    public String biz_type;
    /**
     * Extra key-value pairs copied into the map as they are.
     */
    public Map<String, String> ext;
    /**
     * Encoded under the single key "blocks". A null list leaves that key out, and an empty list
     * gives "[]".
     */
    public List<ExposeBlock> blocks;

    /** set fields by their names, ext merged in, blocks as a JSON array string */
    public ArrayMap<String, String> toMap() {
        ArrayMap<String, String> map = new ArrayMap<>();
        put(map, "page_type", page_type);
        put(map, "page_name", page_name);
        put(map, "page_key", page_key);
        put(map, "cli_res_type", cli_res_type);
        put(map, "cli_res_id", cli_res_id);
        put(map, "cli_res_name", cli_res_name);
        put(map, "cli_res_pos", cli_res_pos);
        put(map, "block_type", block_type);
        put(map, "block_name", block_name);
        put(map, "block_id", block_id);
        put(map, "block_pos", block_pos);
        put(map, "station_uid", station_uid);
        put(map, "biz_type", biz_type);
        // The ext pairs are added after the named fields, so an ext key with the same name as a
        // field replaces that field's value.
        if (ext != null) {
            map.putAll(ext);
        }
        if (blocks != null) {
            JSONArray array = new JSONArray();
            for (ExposeBlock block : blocks) {
                // Null entries are skipped rather than written as JSON null.
                if (block == null) {
                    continue;
                }
                JSONObject json = new JSONObject();
                try {
                    // org.json drops a key whose value is null, so a block with a null id, name,
                    // type or pos has no such key in its object.
                    json.put("id", block.id);
                    json.put("name", block.name);
                    json.put("type", block.type);
                    json.put("pos", block.pos);
                    // A null res list becomes an empty array, so every block object carries "res".
                    json.put("res", new JSONArray(block.res == null ? new java.util.ArrayList<>() : block.res));
                } catch (Exception e) {
                    // A block that fails to encode is dropped, and the other blocks are still
                    // written.
                    continue;
                }
                array.put(json);
            }
            // Written after ext, so this array replaces any "blocks" value that came from ext.
            map.put("blocks", array.toString());
        }
        return map;
    }

    /**
     * Writes a key only when its value is not null.
     */
    private static void put(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
