/*
 * An actor whose display content is a TrackStack of named sprite animations; the scripts select
 * tracks by name and keep the shared posture fields headDown and firstLeg up to date. The static
 * createHorseSource builds those sprites from an atlas, once for each entry of the horse or cow
 * TrackInfo table. It reads frames named after the track and scales and pivots them for the role.
 * The constructor wraps the given sprites in a stack with HEAD_DOWN already selected. stop hands
 * control to a HorseStopScript through runScriptSmooth.
 */
package yo.lib.gl.animals.horse;

import java.util.ArrayList;

import rs.lib.core.DisplayDensity;
import rs.lib.gl.actor.Actor;
import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.MovieClipVectorSource;
import rs.lib.gl.display.TrackScript;
import rs.lib.gl.display.TrackStack;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.AnimatedSprite;
import rs.lib.texture.TextureRegion;
import rs.lib.util.HexFormatter;

import yo.lib.gl.animals.horse.script.HorseStopScript;

public class Horse extends Actor {
	public final static String WALK = "walk";
	public final static String HEAD_DOWN = "head_down";
	public final static String WALK_HEAD_DOWN = "walk_head_down";
	public final static String TURN = "turn";
	public final static String START_WALK_LEFT = "start_walk_left";
	public final static String START_WALK_RIGHT = "start_walk_right";
	public final static String STOP_WALK_LEFT = "stop_walk_left";
	public final static String STOP_WALK_RIGHT = "stop_walk_right";
	public final static String STOP_WALK_HEAD_DOWN_LEFT = "stop_walk_head_down_left";
	public final static String STOP_WALK_HEAD_DOWN_RIGHT = "stop_walk_head_down_right";
	public final static String START_WALK_HEAD_DOWN_LEFT = "start_walk_head_down_left";
	public final static String START_WALK_HEAD_DOWN_RIGHT = "start_walk_head_down_right";
	public final static String GRAZE_LEFT = "graze_left";
	public final static String GRAZE_RIGHT = "graze_right";
	public final static int ROLE_HORSE = 0;
	public final static int ROLE_COW = 1;
	public  static int ROLE_COUNT = 2;
	public static final float BODY_WIDTH = 50;
	public static final float BODY_TURN_WIDTH = 50;
	/**
	 * All 14 track names, the same set that both TrackInfo tables cover.
	 */
	public final static String[] TRACK_NAMES = new String[] {WALK, WALK_HEAD_DOWN, TURN, START_WALK_LEFT, START_WALK_RIGHT, START_WALK_HEAD_DOWN_LEFT, START_WALK_HEAD_DOWN_RIGHT, STOP_WALK_LEFT, STOP_WALK_RIGHT, STOP_WALK_HEAD_DOWN_LEFT, STOP_WALK_HEAD_DOWN_RIGHT,  GRAZE_LEFT, GRAZE_RIGHT, HEAD_DOWN };
	public static final int WALK_FRAME_COUNT = 33;
	public static final int WALK_HEAD_DOWN_FRAME_COUNT = 81;
	public static final float PIXELS_PER_METER = 20;
	/**
	 * Frame count for each horse track; createHorseSource asks the atlas for exactly nframes
	 * regions per track, so each count must match the frames the atlas holds.
	 */
	public static final TrackInfo[] HORSE_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo(GRAZE_LEFT, 81),
		new TrackInfo(GRAZE_RIGHT, 81),
		new TrackInfo(HEAD_DOWN, 21),
		new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 25),
		new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 24),
		new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 25),
		new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 25),
		new TrackInfo(START_WALK_LEFT, 16),
		new TrackInfo(START_WALK_RIGHT, 16),
		new TrackInfo(STOP_WALK_LEFT, 16),
		new TrackInfo(STOP_WALK_RIGHT, 15),
		new TrackInfo(TURN, 161) ,
		new TrackInfo(WALK, WALK_FRAME_COUNT),
		new TrackInfo(WALK_HEAD_DOWN, WALK_HEAD_DOWN_FRAME_COUNT)
		};
	/**
	 * Same track names as the horse table, with the cow's own frame counts.
	 */
	public static final TrackInfo[] COW_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo(GRAZE_LEFT, 51),
		new TrackInfo(GRAZE_RIGHT, 51),
		new TrackInfo(HEAD_DOWN, 21),
		new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 31),
		new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 31),
		new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 31),
		new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 31),
		new TrackInfo(START_WALK_LEFT, 15),
		new TrackInfo(START_WALK_RIGHT, 15),
		new TrackInfo(STOP_WALK_LEFT, 29),
		new TrackInfo(STOP_WALK_RIGHT, 29),
		new TrackInfo(TURN, 283) ,
		new TrackInfo(WALK, 49),
		new TrackInfo(WALK_HEAD_DOWN, 101)
		};
	private int myRole = ROLE_HORSE;
	
	public Horse(int role, AnimatedSprite[] sprites) {
		super(createTrackStack(sprites));
		
		myRole = role;
	}
	
	/**
	 * Selecting HEAD_DOWN here gives the stack an active track before any script has chosen one.
	 */
	private static TrackStack createTrackStack(AnimatedSprite[] sprites) {
		TrackStack trackStack = new TrackStack(sprites);
		trackStack.name = "horse_track_stack";
		trackStack.selectTrackByName(HEAD_DOWN);
		return trackStack;
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		// Disposes the stack before the children; HorseGrazeScript throws if it later finds the
		// stack disposed.
		getTrackStack().dispose();
	}
	
	/**
	 * headDown is set only when a HorseHeadScript finishes without being cancelled. firstLeg is 0
	 * while standing and is set by HorseStartScript when a stride begins; a value of 1 selects the
	 * LEFT track variants and any other nonzero value selects the RIGHT ones.
	 */
	public boolean headDown = false;
	public int firstLeg = 0;
	/**
	 * Multiplies the horizontal shift that HorseStartScript applies while the start-walk track
	 * plays.
	 */
	public float vectorScale = 1;
	

	
	public TextureRegion debugTexture;
	
	public void stop() {
		runScriptSmooth(new HorseStopScript(this));
	}

	public TrackStack getTrackStack() {
		return (TrackStack)myContent;
	}

	public TrackScript createStopTrackScript() {
		// For example, headDown true with firstLeg 1 picks STOP_WALK_HEAD_DOWN_LEFT, while
		// firstLeg 0 or 2 with the head up picks STOP_WALK_RIGHT.
		String trackName = headDown ? (firstLeg == 1 ? STOP_WALK_HEAD_DOWN_LEFT : STOP_WALK_HEAD_DOWN_RIGHT) : (firstLeg == 1 ? STOP_WALK_LEFT : STOP_WALK_RIGHT);
		MovieClipPlayer movieClipPlayer = getTrackStack().selectTrackByName(trackName);
		return new TrackScript(movieClipPlayer);
	}
	
	public int getRole() {
		return myRole;
	}
	
	public static String getRoleName(int role) {
		// Any role other than ROLE_HORSE is named "cow".
		return role == ROLE_HORSE ? "horse" : "cow"; 
	}
	
	public static MovieClipVectorSource createHorseSource(int role, SpriteAtlas atlas) {
		MovieClipVectorSource result = null;
		// A null atlas yields a null source.
		if (atlas != null) {

			ArrayList<AnimatedSprite> sprites = new ArrayList<AnimatedSprite>();
			TrackInfo[] info = null;
			if (role == ROLE_HORSE) {
				info = HORSE_TRACKS_INFO;
			}
			else if (role == ROLE_COW) {
				info = COW_TRACKS_INFO;
			}
				
			for (int index = 0, count = info.length; index < count; index++) {
				TrackInfo ti = info[index];
				int nframes = ti.nframes;
				TextureRegion[] frames = new TextureRegion[nframes];
				for (int i = 0; i < nframes; i++) {
					// Frame i of a track is looked up as the track name, an underscore and the
					// two-digit form of i given by HexFormatter.
					String frameName = ti.name + "_" + HexFormatter.INSTANCE.toTwoDigits(i);
					frames[i] = atlas.getRegion(frameName);
				} 
				AnimatedSprite as = new AnimatedSprite(frames);
				as.name = ti.name;
				float scale = 1;
				// Scale is the texture's density scale relative to density id 1, and stays 1 when
				// the texture reports -1; reading frames[0] needs every track to have at least one
				// frame.
				int dpiId = frames[0].getBaseTexture().getDpiId();
				if (dpiId != -1) {
					scale = DisplayDensity.instance.getScale(dpiId)/DisplayDensity.instance.getScale(1);
				}
				if (role == ROLE_HORSE) {
					// Horse art is halved, and the pivot is (57, 112) times 0.5 times scale; at a
					// density scale of 1 this gives 0.5, a pivot of (14.25, 28), and 19.75 on x
					// for the turn track after its extra 22 * 0.25.
					scale *= 0.5f;
					as.setPivotX(57 * 0.5f * scale);
					as.setPivotY(112 * 0.5f * scale);
					// The reference comparison matches because each TrackInfo stores the TURN
					// constant itself.
					if (ti.name == TURN) {
						as.setPivotX(as.getPivotX() + 22 * 0.5f * scale);
					}
				}
				else if (role == ROLE_COW) {
					// Cow art is quartered: at a density scale of 1 the pivot is (14.75, 20), and
					// the turn track moves it by +8 on x and -0.5 on y to (22.75, 19.5).
					scale *= 0.25f;
					as.setPivotX(118 * 0.5f * scale);
					as.setPivotY(160 * 0.5f * scale);
					if (ti.name == TURN) {
						as.setPivotX(as.getPivotX() + 64 * 0.5f * scale);
						as.setPivotY(as.getPivotY() - 4 * 0.5f * scale);
					}
				}
				sprites.add(as);
			}
			// Sprites keep the order of the TrackInfo table.
			result = new MovieClipVectorSource(sprites.toArray(new AnimatedSprite[sprites.size()]));
		}
		
		return result;
	}
	
	public static class TrackInfo {
		public String name;
		public int nframes;
		public TrackInfo(String name, int nframes) {
			this.name = name;
			this.nframes = nframes;
		}
	}
}
