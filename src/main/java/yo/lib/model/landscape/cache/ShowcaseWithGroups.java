/*
 * Holds a showcase together with its groups, and turns server group records into group entities
 * bound to a showcase id. It also parses the showcase version timestamp, a UTC string, into epoch
 * milliseconds, giving 0 when the string is empty or cannot be parsed.
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

/**
 * Showcase from the server with all its groups
 */
public class ShowcaseWithGroups {
	private static final String LOG_TAG = "ShowcaseWithGroups";
    public ShowcaseEntity showcase;
    public List<GroupEntity> groups;

    public long getVersionUpdateTime() {
        return getTimeFromString(showcase.versionTimestamp);
    }

    /**
     * The Z in the pattern is matched as plain text, so it is the UTC zone set below that makes
     * the result epoch milliseconds. A null, empty or malformed string gives 0, so a failed parse
     * looks the same as the epoch. A new formatter is built on each call.
     */
    public static long getTimeFromString(String s) {
        long time = 0;
        if(! TextUtils.isEmpty(s)){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try{
                time = dateFormat.parse(s).getTime();
            }
            catch (ParseException e) {
                // skip the data
            }
        }
        return time;
    }

    /**
     * Keeps input order, with one entity per server record; an empty list gives an empty list.
     */
    public static List<GroupEntity> convertToGroupEntities(List<ServerGroupInfo> groupInfo, long showcaseId){
        List<GroupEntity> groups = new ArrayList<>();
        for (int i = 0; i < groupInfo.size(); i++) {
            groups.add(convertToGroupEntity(groupInfo.get(i), showcaseId));
        }
        return groups;
    }

    /**
     * The server record is stored by reference as serverInfo, while localInfo always starts as a
     * new LocalGroupInfo.
     */
    public static GroupEntity convertToGroupEntity(ServerGroupInfo groupInfo, long showcaseId){
        GroupEntity group = new GroupEntity();
        group.groupId = groupInfo.id;
        group.localInfo = new LocalGroupInfo();
        // set showcase id
        group.showcaseId = showcaseId;

        // set server info
        group.serverInfo = groupInfo;
        return group;
    }
}
