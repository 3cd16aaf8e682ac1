package yo.lib.gl.town.dog;

/**
 * A dog's coat: the colour its body and legs are tinted with.
 */
public class DogStyle {
	public final int color;

	public DogStyle(int color) {
		this.color = color;
	}
}
