/*
 * Plain holder filled by the list code; toString returns the title, so an adapter that prints its
 * items with toString shows the title.
 */
package yo.host.ui.weather.providers;

/**
 * One weather provider in a provider list: its id ("" for the default choice), the title shown,
 * and a summary line (e.g. the source behind it).
 */
public class ProviderEntry {
    public String id;
    public String title;
    public CharSequence summary;

    @Override
    public String toString() {
        return title;
    }
}
