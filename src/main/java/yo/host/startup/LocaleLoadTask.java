/*
 * Chooses the UI language on a worker thread and loads its translation tables, then applies the
 * locale when the task finishes. The device locale is normalized to a language, and any language
 * missing from `supportedLanguages` falls back to English.
 */
package yo.host.startup;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import rs.lib.AppLog;
import rs.lib.Engine;
import rs.lib.core.BuildFlags;
import rs.lib.task.TaskEvent;
import rs.lib.locale.LocaleManager;
import rs.lib.task2.ThreadTask;

import app.R;

public class LocaleLoadTask extends ThreadTask {
    private String locale;
    private String language;

    public LocaleLoadTask() {
    }

    @Override
    protected void doStart() {
        super.doStart();
    }

    @Override
    protected void doRun() {
        this.locale = LocaleManager.toLocaleTag(Locale.getDefault());

        if (BuildFlags.debugMode) {
        }

        this.language = LocaleManager.normalizeLocale(this.locale);
        List<String> items = new ArrayList<>(Arrays.asList(AppConfig.supportedLanguages));

        // For example, a device tag whose normalized language is not listed resets both `locale`
        // and `language` to "en", so only the English table is loaded.
        if (items.indexOf(this.language) == -1) {
            this.locale = "en";
            this.language = "en";
        }
        Context context = Engine.getInstance().getContext();
        // English is loaded on every run, before any other table.
        LocaleManager.loadTranslations(context.getResources().openRawResource(R.raw.locale_en), "en");
        AppLog.log("locale lang=" + this.language);

        if (this.language != null) {
            // The second raw table is loaded only for non-English languages. It is keyed by the
            // full locale tag, not the normalized language.
            if (!this.language.equals("en")) {
                LocaleManager.loadTranslations(context.getResources().openRawResource(R.raw.locale), this.locale);
            }
        }
    }

    /**
     * Both the system locale and the app locale are set from the tag chosen in `doRun`, for
     * example "en" after a fallback.
     */
    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        LocaleManager.setSystemLocale(this.locale);
        LocaleManager.setLocale(this.locale);
    }
}
