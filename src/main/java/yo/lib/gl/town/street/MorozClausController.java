/*
 * Makes Moroz figures for a street life; each uses the host's creature context and a size taken
 * from the host's vector scale.
 */
package yo.lib.gl.town.street;

import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.moroz.Moroz;

/**
 * Brings Ded Moroz (the New Year's gift giver) to the town.
 */
public class MorozClausController {
	private final StreetLife myHost;

	public MorozClausController(StreetLife host) {
		myHost = host;
	}

	/**
	 * Releases nothing, since the only field is the host.
	 */
	public void dispose() {
	}

	/**
	 * A new Moroz of the given look (0: the classic one), sized for the street.
	 */
	public Moroz createMan(int style) {
		CreatureContext context = myHost.getCreatureContext();
		Moroz moroz = new Moroz(context);
		moroz.style = style;
		// Always 0.35 times the host's vector scale, whatever the style.
		moroz.vectorScale = myHost.getVectorScale() * 0.35f;
		moroz.randomise();
		return moroz;
	}
}
