/*
 * Nothing is kept from the fragment, and start, dispose and openDialog all return without effect.
 */
package yo.app.view.ads;

import yo.activity.MainFragment;

public class ExitAdController {

    public ExitAdController(MainFragment mainFragment) {
    }

    public void start() {

    }

    public void dispose() {

    }

    public void openDialog() {

    }
}
