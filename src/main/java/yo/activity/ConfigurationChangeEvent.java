/*
 * Event named "configurationChange" that carries the Android Configuration passed to its
 * constructor.
 */
package yo.activity;

import android.content.res.Configuration;

import rs.lib.core.event.Event;

public class ConfigurationChangeEvent extends Event {
    public Configuration configuration;

    public ConfigurationChangeEvent(Configuration configuration) {
        super("configurationChange");
        this.configuration = configuration;
    }
}
