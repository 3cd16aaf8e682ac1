/*
 * Holds the access token and expires_in value parsed from a token response, plus a refresh token
 * and fetch time that callers store alongside them.
 */
package yo.radar.foreca.model;

import com.google.gson.annotations.SerializedName;

public class TokenData {
    @SerializedName("access_token")
    private String accessToken;

    private String refreshToken;

    @SerializedName("expires_in")
    public int expiresIn;

    public long fetchedAt;

    public String getAccessToken() {
        return accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
