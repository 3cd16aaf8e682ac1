/*
 * Maps an image's time data from JSON with Gson: a list of timestamp strings and the index of the
 * current one. It also parses those strings into dates using the web client's shared date format.
 */
package yo.radar.foreca.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import yo.radar.foreca.api.ForecaWebClient;

@Keep
public class TimesData {
    @SerializedName("updated")
    public String updated;

    @SerializedName("current")
    public int current = -1;

    @SerializedName("available")
    public List<String> available;

    /**
     * Get current timestamp
     * @return timestamp
     */
    public String getCurrent() {
        // current is an index into available, and -1 means none is set; for example, with three
        // entries any index outside 0 to 2 gives null.
        if (available == null || available.isEmpty() || current < 0 || current > available.size()-1) {
            return null;
        }

        return available.get(current);
    }

    /**
     * Expects an index that is valid for available.
     */
    public Date getDate(int index) {
        return parseDate(available.get(index));
    }

    /**
     * Returns null instead of throwing when the text does not match ForecaWebClient.DATE_FORMAT.
     */
    public static Date parseDate(String date) {
        Date result;
        try {
            result = ForecaWebClient.DATE_FORMAT.parse(date);
        } catch (ParseException e) {
            result = null;
        }
        return result;
    }
}
