package yo.activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ScratchPkgTest {
    @Test public void t() throws Exception {
        yo.host.ui.HostScreensTestSupport.loadHost();
        System.out.println("SCRATCH upd=" + yo.host.Host.getInstance().getPreferences().isUpdateRequired() + " prof=" + rs.lib.core.BuildFlags.profilingEnabled + " ed=" + yo.host.startup.AppConfig.edition + " rel=" + yo.host.startup.BuildInfo.release + " store=" + yo.host.startup.BuildInfo.store);
    }
}
