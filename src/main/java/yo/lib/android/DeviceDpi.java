/*
 * Picks a density figure for the current device through a lazily created singleton that computes
 * the value once, when it is constructed. A table keyed on Build.MODEL, sometimes together with
 * the manufacturer, is checked entry by entry. If nothing matches, the value falls back to half of
 * the system densityDpi, and tablets get their diagonal in inches added. Some entries also mark
 * the device as known.
 */
package yo.lib.android;

import android.content.Context;
import android.os.Build;

import rs.lib.android.util.DeviceInfo;
import rs.lib.Engine;

public class DeviceDpi {
	private static DeviceDpi instance;
	/**
	 * Stays at -1 only until the constructor runs computeDpi.
	 */
	private int dpi = -1;
	private int lastDpi = -1;
	// set for some of the listed models and for the emulator
	private boolean knownDevice = false;

	private DeviceDpi() {
		computeDpi();
	}
	
	public int getDpi() {
		return this.dpi;
	}
	
	/**
	 * The checks are separate ifs, not an else chain, so when a model matches more than one entry
	 * the last match wins. A dpi of -1 means no entry matched.
	 */
	private int computeDpi() {
		int dpi = -1;
		boolean knownDevice = false;
		
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
		
		if ("HTC Incredible S".equals(model)) {
			dpi = 78;
			knownDevice = true;
		}
		if ("HTC One X".equals(model)) {
			dpi = 110;
			knownDevice = true;
		}
		if ("HTC One_M8".equals(model)) {
			dpi = 310;
			knownDevice = true;
		}
		if ("ME173X".equals(model)) {
			dpi = 130;
		}
		if ("SPH-M820-BST".equals(model)) {
			dpi = 80;
			knownDevice = true;
		}
		if ("SPH-L720".equals(model)) {
			dpi = 170;
			knownDevice = true;
		}
		if ("SM-A510".equals(model)) {
			dpi = 270;
		}
		if ("SM-G930F".equals(model)) {
			dpi = 460;
		}
		if ("SM-P601".equals(model)) {
			dpi = 60;
		}
		if ("SM-N900".equals(model) || "SM-N900A".equals(model)) {
			dpi = 400;
		}
		if ("SM-N910F".equals(model)) {
			dpi = 520;
		}
		if ("SM-N9005".equals(model)) {
			dpi = 320;
		}
		if ("SM-S890L".equals(model)) {
			dpi = 130;
		}
	 	if ("SM-T705".equals(model)) {
	 		dpi = 175;
	 	}
		if ("C5170".equals(model) || "C5155".equals(model)) {
			dpi = 66;
		}
		if ("\u04216603".equals(model)) {
			dpi = 340;
		}
		if ("GT-I9190".equalsIgnoreCase(model)) {
			dpi = 150;
		}
		// A substring match: any model name containing this text, such as GT-I9300 or GT-I9305,
		// gets this value.
		if (model.indexOf("GT-I930") != -1) {
			dpi = 210;
		}
		if ("GT-I9505".equalsIgnoreCase(model)) {
			dpi = 290;
		}
		if ("GT-N7000".equalsIgnoreCase(model)) {
			dpi = 200;
		}
		if ("GT-N7100".equalsIgnoreCase(model)) {
			dpi = 170;
		}
		if ("IQ238".equals(model)) {
			dpi = 90;
			knownDevice = true;
		}
		// These entries also require a matching manufacturer, because the model string alone is
		// not enough to identify the device.
		if ("M1".equals(model) && "HT".equals(manufacturer)) {
			dpi = 90;
		}
		if ("ALCATEL ONE TOUCH 7047D".equals(model) && "TCT".equals(manufacturer)) {
			dpi = 100;
		}
		if ("Philips W3500".equals(model) && "Philips".equals(manufacturer)) {
			dpi = 100;
		}
		if ("K01A".equals(model) && "asus".equals(manufacturer)) {
			dpi = 120;
		}
		if ("MT13".equals(model)) {
			dpi = 190;
		}
		if ("Lenovo K900_ROW".equalsIgnoreCase(model)) {
			dpi = 260;
		}
		if ("Lenovo A7000-a".equalsIgnoreCase(model)) {
			dpi = 200;
		}
		if ("A1-840FHD".equals(model)) {
			dpi = 285;
		}
		if ("D6653".equals(model)) {
			dpi = 105;
		}
		if ("D6503".equals(model)) {
			dpi = 420;
		}
		if ("ZTE V807".equals(model)) {
			dpi = 70;
		}
		if ("LG-D802".equals(model)) {
			dpi = 400;
		}
		
		if ("7043K".equals(model)) {
			dpi = 100;
		}
		
		if ("M353".equals(model)) {
			dpi = 200;
		}

		// Exact equality, so "Pixel XL" does not also fall into the "Pixel" branch.
		if (model.equals("Pixel XL")) {
			dpi = 470;
			knownDevice = true;
		} else if (model.equals("Pixel")) {
			dpi = 400;
			knownDevice = true;
		}
		
		// Android SDK
		if ("Android SDK built for x86".equals(model)) {
			dpi = 400;
			knownDevice = true;
		}
		
		if("Nexus 5".equals(model)) {
			dpi = 460;
		}

		// Example: a densityDpi of 480 gives 240. On a tablet with a 10.1-inch diagonal this
		// becomes (int)(240 + 10.1) = 250.
		if (dpi == -1) { // dpi not fetched from list
			Context context = Engine.getInstance().getContext();
			dpi = (int) (context.getResources().getDisplayMetrics().densityDpi * 0.5f);
			if (DeviceInfo.isTablet(context)) {
				dpi = (int) (dpi + DeviceInfo.getDiagonalInches(context));
			}
		}
	
		 
		this.dpi = dpi;
		this.lastDpi = dpi;
		this.knownDevice = knownDevice;
		
		return dpi;
	}
	
	/**
	 * True only for the table entries that set the flag; the fallback path always leaves it false.
	 */
	public boolean isKnownDevice() {
		return this.knownDevice;
	}
	
	/**
	 * Synchronized, so callers racing on the first call share a single instance. The dpi is never
	 * recomputed after that.
	 */
	public synchronized static DeviceDpi getInstance() {
		if(instance == null) {
			instance = new DeviceDpi();
		}
		return instance;
	}
}
