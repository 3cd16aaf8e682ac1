/*
 * Hands both feedback actions to a new ReportSender over the host fragment on each call; nothing
 * is kept between calls.
 */
package yo.activity;

/**
 * The user's feedback: a short report mail (open), or a detailed one for an issue (reportIssue),
 * both written by ReportSender.
 */
public class PhotoController {
    private final MainFragment host;

    public PhotoController(MainFragment host) {
        this.host = host;
    }

    public void open() {
        new ReportSender(host).sendReport();
    }

    public void reportIssue() {
        new ReportSender(host).sendDetailedReport();
    }
}
