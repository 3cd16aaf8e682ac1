/*
 * A NewMan on the "new_man" armatures with a fixed coat, white hair, no umbrella and no big size.
 * launchGifts builds a "Gift" clip from the street life's sprite tree, places it above his origin
 * in his container and hands it to the particle manager.
 */
package yo.lib.gl.town.man.moroz;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.NewMan;

/**
 * Ded Moroz, the New Year's gift giver ("new_man" armatures in his coat): he walks the town and
 * now and then launches gifts into the air.
 */
public class Moroz extends NewMan {
	public int style = 0;
	private int myGiftCount = 0;

	public Moroz(CreatureContext context) {
		super(context, "new_man");
		canBeBig = false;
		canHoldUmbrella = false;
		tapSoundNames = new String[] {"moroz-ho-ho-ho"};
	}

	@Override
	public void randomise() {
		super.randomise();
		// Style 0 picks the first coat colour, and any other style picks the second.
		getManBody().coatColor = style == 0 ? 0xc0392b : 0x2f5f9f;
		getManBody().hairColor = 0xffffff;
	}

	/**
	 * Throws a gift from the bag: a box flies up from his hand and falls behind him.
	 */
	public void launchGifts() {
		// Counted before the checks, so calls that build no gift still add to the count.
		myGiftCount++;
		if (myStreetLife == null || myStreetLife.getActorsSpriteTree() == null) return;
		DisplayObject gift = myStreetLife.getActorsSpriteTree().buildDisplayObject("Gift");
		if (gift == null) return;
		DisplayObjectContainer c = getContainer();
		// Example: vectorScale 2 puts the gift at y -80.
		gift.setY(-40 * vectorScale);
		c.addChild(gift);
		if (myStreetLife.getParticleManager() != null) myStreetLife.getParticleManager().add(gift);
	}

	public int getGiftCount() {
		return myGiftCount;
	}
}
