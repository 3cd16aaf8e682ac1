/*
 * Task that completes as soon as it starts; its Context argument is ignored.
 */
package yo.activity;

import android.content.Context;

import rs.lib.task.Task2;

public class ReadyTask extends Task2 {

    public ReadyTask(Context context) {

    }

    @Override
    protected void doStart() {
        done();
    }
}
