/*
 * Maps one image from JSON with Gson: its numeric id, title, geographic extent and the timestamps
 * it covers.
 */
package yo.radar.foreca.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ImageData {
    @SerializedName("id")
    public int id;

    @SerializedName("title")
    public String title;

    @SerializedName("extent")
    public Extent extent;

    @SerializedName("times")
    public TimesData times;
}
