/*
 * Mutable holder of the button's flags and two colour ints; every field stays false or 0 until the
 * producer sets it.
 */
package yo.host.ui.landscape.event.model.events;

/**
 * The organizer's floating button: shown, its menu expanded, which menu items it offers and their
 * colours.
 */
public class FabState {
    public boolean visible;
    public boolean expanded;
    public boolean openEnabled;
    public boolean openCameraEnabled;
    public boolean galleryAvailable;
    public int galleryColor;
    public int cameraColor;
}
