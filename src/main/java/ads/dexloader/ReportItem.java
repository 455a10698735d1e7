/*
 * Holds one event entry of a report, with its id, its type code and its value as text, and turns
 * it into the JSON object DataReport puts under the "T"-prefixed key.
 */
package ads.dexloader;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportItem implements Serializable {

	/** 添加事件 */
	static final int ITEM_EVENT = 2;
	/** 添加次数 */
	static final int ITEM_COUNT = 1;
	/** 添加事件数组 */
	static final int ITEM_APPEND_VALUE = 3;
	int eventId;
	int type;
	/**
	 * Count items hold a decimal number here; append-value items hold several records joined with
	 * "^".
	 */
	String value;

	ReportItem(int eventId, String value, int type) {
		this.eventId = eventId;
		this.value = value;
		this.type = type;
	}

	public final JSONObject toJson() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("t", type);
            if (type == ITEM_APPEND_VALUE) {
                // Records are split on "^", so a record that itself contains "^" becomes several
                // array entries. Trailing empty strings are dropped, so "a^b^" gives ["a","b"].
                String[] items = value.split("\\^");
                JSONArray arr = new JSONArray();
                for (int i = 0; i < items.length; i++ ) {
                    arr.put(i, items[i]);
                }
				json.put("v", arr);
            } else {
                json.put("v", value);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

    public final void appendItem(String item) {
        // Only the text is joined here; it is split back into records when toJson runs.
        value = value + "^" + item;
    }
}
