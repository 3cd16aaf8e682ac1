package rs.lib.gl.actor;

/**
 * Maps an actor's world position to screen position scaled by the Z scale.
 */
public class LocationTransform {

	public float x;
	public float y;
	
	/**
	 * Not set by the default implementation.
	 */
	public float rotation;

	public void updateFromActor(Actor actor) {
		// Example: world X 100 at Z scale 0.5 gives x 50.
		this.x = actor.getWorldX() * actor.getZScale();
		this.y = actor.getWorldY() * actor.getZScale();
	}
	
}
