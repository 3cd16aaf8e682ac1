/*
 * Holds a title and subtitle; HouseTitleLabel reads only the title.
 */
package yo.lib.gl.americana.house;

public class TitleInfo {
	public String title;
	public String subtitle;
	
	public TitleInfo (String title, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

}
