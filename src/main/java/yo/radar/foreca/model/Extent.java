/*
 * Maps one image's zoom range and latitude/longitude bounding box from JSON with Gson. A field
 * whose key is missing keeps its Java default of zero.
 */
package yo.radar.foreca.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Extent {

    @SerializedName("maxZoom")
    public int maxZoom;

    @SerializedName("minZoom")
    public int minZoom;

    @SerializedName("maxLat")
    public double maxLat;

    @SerializedName("minLat")
    public double minLat;

    @SerializedName("maxLon")
    public double maxLon;

    @SerializedName("minLon")
    public double minLon;
}
