/*
 * Builds a separate location tagged "notification" and a moment model over it for notification
 * use. The model's weather is marked presentation-safe for expiration age. A separate Moment is
 * assigned from the model's moment once, in the constructor. dispose frees the model before the
 * location; after it, getLocation and getMomentModel return null.
 */
package yo.notification;

import rs.lib.time.Moment;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class NotificationMomentHolder {
    private Moment currentMoment = new Moment();
    private Location location;
    private MomentModel momentModel;

    public NotificationMomentHolder() {
        this.location = new Location(Host.getInstance().getModel().getLocationManager(), "notification");
        location.weather.current.presentationSafeExpirationAge = true;
        this.momentModel = new MomentModel(location, "Notification moment model");
        // The model is applied before its moment is assigned to currentMoment.
        momentModel.apply();
        currentMoment.assign(momentModel.moment);
    }

    public void dispose() {
        this.momentModel.dispose();
        this.momentModel = null;
        this.location.dispose();
        this.location = null;
    }

    public Location getLocation() {
        return this.location;
    }

    public MomentModel getMomentModel() {
        return this.momentModel;
    }

    public Moment getMoment() {
        return this.currentMoment;
    }
}
