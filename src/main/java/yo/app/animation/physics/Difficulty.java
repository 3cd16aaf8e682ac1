/*
 * Holds the tuning values for one game level. setLevel first restores every field to a base set
 * and then overlays level-specific changes, so each call gives the same result whatever the
 * previous level was. The constructor starts at level 1.
 */
package yo.app.animation.physics;

public class Difficulty {
	private int level = -1;
	public float gravity;
	public float ballSpeed;
	public float kickPower;
	public float paddleWidth;
	public float bounce;
	public float scale;
	public float maxSpeed;
	public float spawnRate = Float.NaN;
	
	public Difficulty() {
		this.setLevel(1);
	}
	
	public void setLevel(int value) {
		this.level = value;
		this.scale = 1;
		this.gravity = 0.25f;
		this.ballSpeed = 1;
		this.kickPower = 1;
		this.paddleWidth = 1;
		this.bounce = 0.2f;
		this.maxSpeed = 1.2f;
		this.spawnRate = 1;
		
		if (value == 1) {
			this.ballSpeed = 0.5f;
			this.kickPower = 0.9f;
			this.bounce = 0.0f;
		} else
			if (value == 2) {
				this.paddleWidth = 1;
				this.bounce = 0.2f;
			}
		if (value >= 3) {
			this.paddleWidth = 2;
			this.bounce = 0.2f;
		}
		// Levels 4 and up raise gravity from 0.25 to 2. Level 6 then restores the base values,
		// keeping bounce at 0.2 and setting spawnRate to 0.5.
		if (value >= 4) {
			this.ballSpeed = 1;
			this.kickPower = 1.2f;
			this.gravity = 2;
		}
		
		if (value == 5) {
			this.spawnRate = 2;
		}
		
		if (value == 6) {
			this.gravity = 0.25f;
			this.ballSpeed = 1;
			this.kickPower = 1;
			this.paddleWidth = 1;
			this.spawnRate = 0.5f;
		}
		
		if (value == 7) {
			this.ballSpeed = 0.5f;
			this.kickPower = 0.75f;
			this.gravity = 2;
			this.spawnRate = 1.0f;
		} else
			if (value == 8) {
				this.ballSpeed = 0.5f;
				this.kickPower = 1.5f;
				this.gravity = 2f;
				this.bounce = 0.4f;
			}
		
	}

	public int getLevel() {
		return this.level;
	}
}
