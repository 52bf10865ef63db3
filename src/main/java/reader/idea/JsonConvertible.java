/*
 * Lets an object produce its JSON form, which may throw JSONException.
 */
package reader.idea;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {
	JSONObject getJSONObject() throws JSONException;
}
