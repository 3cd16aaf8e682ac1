/*
 * Holds movie-clip players by name, with at most one selected, and only the selected player's clip
 * is a child of this container. Selecting another name stops the old player, removes its clip and
 * adds the new one. A name can be selected before its track is added, and addTrack attaches the
 * clip once a matching track arrives. removeAll detaches the clip, disposes every player and
 * clears the selection.
 */
package rs.lib.gl.display;

import java.util.HashMap;
import rs.lib.AppLog;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.AnimatedSprite;
import rs.lib.util.ObjectUtils;

public class TrackStack extends DisplayObjectContainer {
    /**
     * Keyed by each player's name; a name maps to one track only.
     */
    private HashMap<String, MovieClipPlayer> nameToTrack;
    private String selectedName;
    /**
     * While true, selectTrackByName does nothing and returns null.
     */
    private boolean locked = false;

    public TrackStack(AnimatedSprite[] mcs)
    {
        this.nameToTrack = new HashMap<String, MovieClipPlayer>();
        if(mcs != null)
        {
           addTracks(mcs);
        }
    }
    
    @Override
    protected void doBeforeChildrenDispose() {
    	// Runs before the children are disposed, so the selected clip is detached and all players
    	// are disposed first.
    	removeAll();
    }
    
    public void addTracks(AnimatedSprite[] mcs)
    {
        for(int i = 0; i < mcs.length; i++)
        {
        	AnimatedSprite mc = mcs[i];
            addTrack(new MovieClipPlayer(mc));
        }
    }

    public void addTrack(MovieClipPlayer track)
    {
        if(track == null)
        {
            AppLog.logSevere("TrackStack.add(), track missing");
            return;
        }
        String name = track.getName();
        if(name == null)
        {
            AppLog.logSevere("TrackStack.add(), name missing, track.mc=" + track.getMovieClip());
            return;
        }
        // A second track with an existing name is rejected, and the first one is kept.
        if(nameToTrack.get(name) != null)
        {
            AppLog.logSevere("TrackStack.add(), track is already added, name=" + name);
            return;
        }
        nameToTrack.put(name, track);
        // The names are compared by value, so a track whose name equals the selected name adds
        // the clip here.
        if(ObjectUtils.equal(selectedName, name))
        {
        	addChild(track.getMovieClip());
        }
    }

    public void removeAll()
    {
        if(nameToTrack == null)
        {
            AppLog.logSevere("TrackStack.removeAll(), myNameToTrack==null");
            return;
        }
        MovieClipPlayer selectedTrack = getSelectedTrack();
        if(selectedTrack != null) {
            removeChild(selectedTrack.getMovieClip());
        }
     
		for (String name: nameToTrack.keySet()) {
			MovieClipPlayer mc = nameToTrack.get(name);
			if (mc != null) {
				// Each player is disposed only when its clip's thread controller is alive;
				// otherwise the exception ends the loop before the map is cleared.
				if (mc.getMovieClip().getThreadController().isAlive()) {
					mc.dispose();
				}
				else {
					throw new IllegalThreadStateException("not an mc thread");
				}
			}
		}

        nameToTrack.clear();
        // The stack is left empty with nothing selected, ready for new tracks.
        selectedName = null;
    }

    public void selectTrack(MovieClipPlayer track) {
        selectTrackByName(track.getName());
    }

    public MovieClipPlayer selectTrackByName(String name) {
        if (locked) {
            return null;
        }
        // Selecting the current name again returns its track without stopping or re-adding it;
        // this can be null if no track has that name yet.
        if (ObjectUtils.equal(selectedName, name)) {
            // track is already selected
            return nameToTrack.get(selectedName);
        }
        if(selectedName != null)
        {
            MovieClipPlayer mcPlayer = nameToTrack.get(selectedName);
            // If the current name has no track, the selection stays unchanged and null is
            // returned.
            if(mcPlayer == null)
            {
                AppLog.logSevere("TrackStack.selectTrackByName(), not found, name=" + selectedName);
                return null;
            }
            // The previously selected track has setRunning(false) called on it and its clip is
            // detached before the new one is attached.
            mcPlayer.setRunning(false);
            removeChild(mcPlayer.getMovieClip());
        }
        // The name is kept even when no track has it, e.g. selecting "walk" before it is added
        // leaves nothing shown until addTrack brings a track named "walk".
        selectedName = name;
        // A null name deselects: the old clip is gone and nothing is added.
        if(name == null)
        {
            return null;
        }
        MovieClipPlayer moviePlayer = nameToTrack.get(selectedName);
        if(moviePlayer == null)
        {
            return null;
        }
        addChild(moviePlayer.getMovieClip());
        return moviePlayer;
    }

    public MovieClipPlayer getSelectedTrack() {
        return selectedName == null ? null : nameToTrack.get(selectedName);
    }

    public MovieClipPlayer getTrackByName(String name)
    {
        return nameToTrack.get(name);
    }
}
