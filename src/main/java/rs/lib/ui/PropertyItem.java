/*
 * A plain mutable holder for one settings row; only id is fixed after construction.
 */
package rs.lib.ui;

/**
 * A row of a settings list: an id, a title and a summary, the value it stands for and whether it
 * is the selected choice.
 */
public class PropertyItem {
	public final String id;
	public String title;
	public String summary;
	public String value;
	public boolean selected;

	public PropertyItem(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Returns the title, so list adapters that display toString() show the title.
	 */
	@Override
	public String toString() {
		return title;
	}
}
