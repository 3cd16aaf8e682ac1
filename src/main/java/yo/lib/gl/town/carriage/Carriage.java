/*
 * A carriage actor whose symbol comes from the actors sprite tree, which randomise tints with one
 * of COLORS. Once started, each tick moves it along x by its speed and direction until it is
 * stopped or disposed.
 */
package yo.lib.gl.town.carriage;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.street.StreetLife;

/**
 * A baby carriage pushed along a walkway: it rolls at xSpeed in its direction once started.
 */
public class Carriage extends LandscapeActor {
	public static final int[] COLORS = new int[] {0x3a5a8c, 0x8c2f2f, 0x4f6f4f, 0xd8c8a0, 0x404040};
	private final StreetLife myStreetLife;
	private boolean myIsRolling = false;

	public Carriage(StreetLife streetLife) {
		super(streetLife.getLandscapeView(), buildSymbol(streetLife));
		myStreetLife = streetLife;
		name = "carriage";
		if (streetLife.projector != null) setProjector(streetLife.projector);
	}

	private static DisplayObject buildSymbol(StreetLife streetLife) {
		// Falls back to an empty container when there is no sprite tree or no CarriageSymbol, so
		// the super constructor always receives a display object.
		DisplayObject d = streetLife.getActorsSpriteTree() == null ? null : streetLife.getActorsSpriteTree().buildDisplayObject("CarriageSymbol");
		return d != null ? d : new DisplayObjectContainer();
	}

	public void randomise() {
		getContent().setColorLight(COLORS[(int) (Math.random() * COLORS.length)]);
	}

	public void start() {
		myIsRolling = true;
	}

	public void stop() {
		myIsRolling = false;
	}

	@Override
	public void tick(float deltaMs) {
		super.tick(deltaMs);
		if (!myIsRolling || isDisposed()) return;
		// Moves by xSpeed times deltaMs, signed by getDirectionSign(); e.g. an xSpeed of 0.05 over
		// 20 ms moves it 1 unit.
		setWorldX(getWorldX() + xSpeed * getDirectionSign() * deltaMs);
	}
}
