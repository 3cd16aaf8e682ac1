/*
 * Event pairing a Thunderbolt with one of four type strings, for its start, flash start, flash end
 * and finish.
 */
package yo.lib.gl.stage.model.thunder;

import rs.lib.core.event.Event;

public class ThunderboltEvent extends Event {
	
	public final static String START = "boltStart";
	public final static String FLASH_START = "boltFlashStart";
	public final static String FLASH_END = "boltFlashEnd";
	public final static String FINISH = "boltFinish";
	
	private Thunderbolt myBolt;
	
	public ThunderboltEvent(String type, Thunderbolt bolt) {
		super(type);
		myBolt = bolt;
	}
	
	public Thunderbolt getBolt() {
		return myBolt;
	}

}
