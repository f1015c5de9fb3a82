package app.cdn;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectWrapper {
    private JSONObject json;
    public JsonObjectWrapper(JSONObject json){
        this.json = json;
    }

    /**
     * Returns an empty string when the key is absent or getString throws a JSONException.
     */
    public String optString(String key){
        if(json.has(key)) {
            try {
                return json.getString(key);
            } catch (JSONException ignored) {
            }
        }
        return "";
    }

    public boolean hasKey(String key) {
        return json.has(key);
    }
}
