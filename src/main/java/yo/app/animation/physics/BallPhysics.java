/*
 * Simulates a kicked ball for a game screen. Each update adds gravity and speed-dependent drag,
 * moves the ball in stage-scaled units, bounces it off the side walls, checks for a kick by the
 * tracked touch point, and copies the result onto the sprite. The screen supplies scale, bounds,
 * difficulty and the touch tracker, and receives the goal, lost-ball and sound callbacks.
 */
package yo.app.animation.physics;

import rs.lib.display.Point2;
import rs.lib.gl.display.Box;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.FloatFormatter;

public class BallPhysics {
	private float size = 0;
	private float targetSize = -1;
	private float sizeRate = -1;
	private float baseSize = 0;
	private float posX = 0;
	private float posY = 0;
	private float velocityX = 0;
	private float velocityY = 0;
	private float forceX = 0;
	private float accelY = 0;
	private float spin = 0;
	private float mass = 1;
	private Point2 offset = new Point2();
	
	private TextureSprite2 view;
	private FootballScreen stage;
	
	public BallPhysics (FootballScreen stage, TextureSprite2 view) {
		this.view = view;
		this.stage = stage;
	}
	
	public void reset () {
		
	}

	/**
	 * deltaTime is in milliseconds. Velocities are in units per second, and each unit is 200 *
	 * stage.scale pixels.
	 */
	public void update (long deltaTime) {
        float dt = deltaTime / 1000.0f;
		float gravity = 9.8f * mass;
		// Drag grows with the square of vertical speed and works against downward motion. At
		// velocityY 5 the factor is -0.5, so the net acceleration is half of gravity.
		float vel2 = 0.02f *velocityY*velocityY;
		if (this.velocityY > 0) vel2 = -vel2;
		float frictionYForce = vel2 * gravity;
		float accelYTotal = gravity + frictionYForce;
		this.accelY = accelYTotal / mass;
		this.velocityX += this.forceX * dt;
		this.velocityY += this.accelY * dt;
		float scale = this.stage.scale;
		this.posX += this.velocityX * dt * 200 *  scale;
		this.posY += this.velocityY * dt * 200 * scale;
		Box bounds = this.stage;
		float maxY = bounds.getY() + bounds.getHeight();
		// A lost ball is reported, but the update carries on, so the wall and kick checks still
		// run this frame.
		if(this.posY - this.size > maxY){
			this.stage.onBallLost(this);
		}
		Difficulty difficulty = this.stage.difficulty;
		// After a wall hit, the ball leaves the wall at a horizontal speed of at least
		// difficulty.scale. With scale 2, a speed of 1 becomes 2 on the left wall and -2 on the
		// right.
		if (this.posX - this.size < bounds.getX()) {
			this.posX = bounds.getX() + this.size;
			this.velocityX = -this.velocityX;
			if (this.velocityX < difficulty.scale) this.velocityX = difficulty.scale;
		}
		else if (this.posX + this.size > bounds.getX() + bounds.getWidth()) {
			this.posX = bounds.getX() + bounds.getWidth() - this.size;
			if(this.velocityX < difficulty.scale) this.velocityX = difficulty.scale;
			this.velocityX = -this.velocityX;
		}
		
		this.handleBounce();
		
		view.setX(this.posX);
		view.setY(this.posY);

		view.setRotation(this.view.getRotation() + this.spin);
		
		// A targetSize of -1 means no resize is in progress. sizeRate is in units per millisecond,
		// so 0.02 over 16 ms changes the size by 0.32 until the target is passed and snapped to.
		if(this.targetSize != -1){
			float deltaSize = this.sizeRate * deltaTime;
			if(this.targetSize > this.size){
				this.setSize(this.size + deltaSize);
				if(this.size >= this.targetSize){
					this.setSize(this.targetSize);
					this.targetSize = -1;
				}
			} else {
				this.setSize(this.size - deltaSize);
				if(this.size <= this.targetSize){
					this.setSize(this.targetSize);
					this.targetSize = -1;
				} 
			}
			
		}
	}
	
	public void handleBounce () {
		Difficulty difficulty = this.stage.difficulty;
		TouchTracker shoe = this.stage.shoe;
		float footSize = shoe.speed;
		float minDist = this.size + footSize;
		float dx = this.posX - shoe.getLastX();
		float dy = this.posY - shoe.getLastY();
		float dist = (float)Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
		float distDiff = dist - minDist;
		
		if (distDiff < 0 && this.velocityY > 0) {
			
			this.stage.onGoal();
			// Pushes the ball out along the line between the centres to exactly minDist. With dist
			// 30 and minDist 40, distDiff is -10 and the ball moves 10 units away from the foot.
			this.posX -= dx * distDiff / dist;
			this.posY -= dy * distDiff / dist;
			dx = this.posX - shoe.getLastX();
			dy = this.posY - shoe.getLastY();
			dist = (float)Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
			
			// - Push angle: the ball is never pushed downwards
			
			if (dy > 0) dy = 0;
			float cosFootImpactAngle = dx / dist;
			if(-dy / dist < 0) throw new Error("cosFootImpactAngle < 0");
			float bounceFactor = 1 * difficulty.kickPower;
			float realMoveDist = (float)Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2)) - minDist;
			// - Collision kick up
			boolean isTouchInMiddleOfBall = (shoe.getVelocity().getY() > -0.5) ? true : false;
            float scale = this.stage.scale;

			float bounceMinY = 4.0f;
			// A slow ball is raised to at least 4. While it is under 5 it is boosted by 1.2,
			// sometimes by maxSpeed, and then by kickPower, so 4 with kickPower 1 and no random
			// boost becomes 4.8.
			if(this.velocityY < bounceMinY) this.velocityY = bounceMinY;
			if(Math.abs(this.velocityY) < 5){
				this.velocityY *= 1.2;
            	if(isTouchInMiddleOfBall){
	            	if(Math.random() < difficulty.bounce) {
	            		this.velocityY *= difficulty.maxSpeed * 1;
	                }
            	}
				this.velocityY *= bounceFactor;
			}

			// - Ball below the foot gets a fixed kick
			if (this.posY > shoe.getLastY()) this.velocityY = 8;
			// The speed is turned upward and the finger's vertical velocity is added, so a fast
			// upward swipe, which is negative, makes the kick stronger.
			this.velocityY = -this.velocityY;
			this.velocityY = this.velocityY + shoe.getVelocity().getY();
			this.kick(this.velocityY);
			
			float deltaX = Math.abs(cosFootImpactAngle) * difficulty.paddleWidth;
			// 1 - exp(-deltaX) rises toward 1. A hit straight from the side with paddleWidth 2
			// gives about 0.86, and random jitter of up to half of difficulty.gravity either way
			// is then added.
			float bounceX = (float)(1 - Math.exp(-deltaX));
			this.velocityX = (float)(((cosFootImpactAngle < 0) ? -bounceX : bounceX) * difficulty.ballSpeed + difficulty.gravity * (Math.random() - 0.5f));
			
			this.updateSpin();
		}
	}
	
	private void updateSpin () {
		// Treats 40 * velocityX as degrees per update, so a velocityX of 1 spins the ball about
		// 0.70 radians each frame.
		this.spin = (float)(this.velocityX * 40 * Math.PI / 180);
	}
	
	private void kick (float vy) {
		float absVy = Math.abs(vy);
		float scale = FloatFormatter.mapRange(absVy, 4, 7, 0.1f, 0.7f);
		float volume = scale * 20.0f;
		this.stage.playSound("soccer_kick", volume, this.posX);
	}
	
	//// --- Getter/Setter ---
	
	public void setPosX (float value) {
		this.posX = value;
		this.view.setX(value);
	}
	
	public void setPosY (float value) {
		this.posY = value;
		this.view.setY(value);
	}

	public void setSize (float value) {
		if (this.size == value) return;
		this.size = value;
		// The scale is relative to baseSize, so setBaseSize has to be called before the first size
		// change.
		float sprScale = this.size / this.baseSize;
		
		view.setScaleX(sprScale);
		view.setScaleY(sprScale);
	}
	
	public void setBaseSize (float value) {
		this.baseSize = value;
	}
	
	public float getBaseSize () {
		return this.baseSize;
	}
	
	/**
	 * Target size is relative to the base size, so 1 means the base size.
	 */
	public void setTargetSize (float value) {
		// NaN falls back to the base size. With baseSize 40, a value of 1.5 targets 60, which is
		// reached at the fixed rate of 0.02 per millisecond.
		this.targetSize = !Float.isNaN(value) ? this.baseSize * value : this.baseSize;
		this.sizeRate = 0.02f;
	}
    
    public TextureSprite2 getView () {
    	return this.view;
    }
}
