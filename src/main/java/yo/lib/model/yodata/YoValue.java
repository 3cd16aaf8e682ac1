/*
 * Generic value stored under a key name given at construction. Reading takes the key's text and
 * casts it to T. Writing omits the key for a null value, handles only String and Integer, and
 * throws IllegalArgumentException for any other type.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoValue<T> extends YoDataEntity {
	private final String keyName;
	public T value;
	
	public YoValue(T value, String jsonKey) {
		this.value = value;
		this.keyName = jsonKey;
	}

	@Override
	public void reflectJson(JSONObject jsonObject) {
		super.reflectJson(jsonObject);
		this.value = (T)JsonUtil.getStringOrNull(jsonObject, keyName);
	}

	@Override
	public JSONObject toJson() {
		JSONObject my = super.toJson();
		if (value != null) {
		   if (value instanceof String) JsonUtil.putString(my, keyName, (String)value);
		   else if (value instanceof Integer) JsonUtil.putInt(my, keyName, (Integer)value);
		   else throw new IllegalArgumentException("NOT implemented: " + value.getClass());
		}
		return my;
	}
}
