/*
 * Runs the help dialogs shown over the main fragment, as a small tree of pages: a root list page
 * with rows for wrong current weather, a wrong forecast and, when geolocation is enabled, a wrong
 * location. show2 must run first, since it creates the provider settings controller that every
 * provider flow reads and saves through, rebuilds the page tree, locks orientation and opens the
 * root. Only one help dialog is held at a time, and each openPage replaces the previous one
 * without signalling. The Change buttons leave help for a provider picker, and the picked id then
 * runs through choose, confirm and set steps that write through providerManager. closeSignal tells
 * the owner that help has ended.
 */
package yo.host.ui.help;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.locale.LocaleManager;
import rs.lib.time.TimeUtils;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import app.ActivityResultController;
import app.R;
import yo.host.Host;
import yo.host.ui.weather.ForecastProviderDialog;
import yo.host.ui.weather.WeatherProviderDialog;
import yo.host.ui.weather.WeatherSettingsController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

public class HelpController {
    private final static String TAG = "HelpController";
    /**
     * Type and style codes for pages. openPage chooses a builder by type first and looks at style
     * only when the type is none of the three special ones.
     */
    private static final int TYPE_HELP_ROOT=5;
    private static final int STYLE_LIST=1;
    /**
     * Dispatched with a null payload from dismissListener, when the shown help dialog is dismissed
     * through its own listener, and from close().
     */
    public rs.lib.event.EventDispatcher closeSignal = new rs.lib.event.EventDispatcher<>();
    /**
     * Set when the user accepts the offer to take the forecast from the same source as well.
     * setCurrentProvider with replace true uses it to also clear the forecast entry, then resets
     * it.
     */
    private boolean forecastSwitched;
    /**
     * Called only from the dismiss listener that openPage installs, so dismissals made through
     * dismissDialog, which removes that listener first, never reach it.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            closeSignal.dispatch((Object)null);
        }
    };
    /**
     * Page whose dialog was shown last. goBack navigates from it, and the dismiss listener
     * compares against it to decide whether to unlock orientation. goBack sets it to null on the
     * root.
     */
    private HelpPage currentPage;
    /**
     * The help dialog currently shown, or null after dismissDialog.
     */
    private androidx.appcompat.app.AlertDialog dialog;
    /**
     * The owning MainFragment. It is null after release, so any later call that reaches activity
     * cannot work.
     */
    private MainFragment activity;
    /**
     * Created in show2 and used by every provider flow to read the location's own provider ids and
     * to save selections.
     */
    private WeatherSettingsController providerManager;
    /**
     * Leaves help without firing closeSignal, because dismissDialog drops the listener, and opens
     * the current-weather provider picker.
     */
    private View.OnClickListener currentChangeListener = new View.OnClickListener () {
        public void onClick(View v) {
            Engine.getInstance().firebaseAnalytics.logEvent("help_current_change", null);
            dismissDialog();
            Location location = getCurrentLocation();
            LocationInfo info = getCurrentLocation().getInfo();
            final WeatherProviderDialog providerDialog = new WeatherProviderDialog(activity.getMainActivity(), false, info, WeatherManager.geti().resolveDefaultProviderId("current"));
            providerDialog.dismissSignal.add(new rs.lib.core.event.Listener() {
                @Override
                public void onEvent (Object event) {
                    // Removes itself first so the handling below runs once per picker. close()
                    // then fires closeSignal, and its dismissDialog does nothing because the help
                    // dialog is already gone.
                    providerDialog.dismissSignal.remove(this);
                    onCurrentProviderChosen(providerDialog.getSelectedProviderId());
                    providerDialog.cancelLoading();
                    close();
                }
            });
            // The picker receives whether it is night at the location at the present moment.
            providerDialog.setDayTime(location.isNightAtGmt(TimeUtils.getNow()));
            // id stays null when the location already has its own current provider. Otherwise the
            // global provider id is passed, with an empty string in place of null, and
            // onCurrentProviderChosen turns an empty string back into null.
            String id = null;
            if (providerManager.getLocationInfo().getProviderId("current") == null) {
                id = WeatherManager.geti().getProviderId("current");
                if (id == null) {
                    id = "";
                }
            }
            providerDialog.showDialog(id);
        }
    };
    /**
     * Same pattern as currentChangeListener, but for forecast providers. Here the picker is
     * released after its selection has been read.
     */
    private View.OnClickListener forecastChangeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Engine.getInstance().firebaseAnalytics.logEvent("help_forecast_change", null);
            dismissDialog();
            LocationInfo info = getCurrentLocation().getInfo();
            final ForecastProviderDialog forecastDialog = new ForecastProviderDialog(activity.getMainActivity(), false, info, WeatherManager.geti().resolveDefaultProviderId("forecast"));
            forecastDialog.dismissSignal.add(new rs.lib.core.event.Listener() {
                
                @Override
                public void onEvent (Object event) {
					forecastDialog.dismissSignal.remove(this);
                    onForecastProviderChosen(forecastDialog.getSelectedProviderId());
                    forecastDialog.release();
                    close();
                    
                }
            });
            // Same preselection rule as for current weather: null when the location has its own
            // forecast provider, otherwise the global id, or an empty string for null.
            String id = null;
            if (providerManager.getLocationInfo().getProviderId("forecast") == null) {
                id = WeatherManager.geti().getProviderId("forecast");
                if (id == null)  {
                    id = "";
                }
            }
            forecastDialog.show(id);
            
        }
    };
    /**
     * Closes help, which fires closeSignal, then starts the location search screen for a result.
     * No busy state is entered and nothing is launched when no intent is built.
     */
    private View.OnClickListener wrongLocationListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Engine.getInstance().firebaseAnalytics.logEvent("help_wrong_location_search_home", null);
            close();
            Intent intent = MainFragment.createLocationSearchIntent(activity.getActivity(), null, false);
            if (intent != null) {
                intent.putExtra("initialHomeSearch", false);
                activity.beginBusy();
                ActivityResultController launcher = activity.getIntentLauncher();
                // The one-shot result handler is added before startForResult, so it is already
                // registered when the result arrives. Busy state ends only when the first extra is
                // true.
                launcher.onResult.addOnce((e)->{
                    activity.handleHomeSearch(e.data);
                    if ((Boolean)e.extras[0]) {
                        activity.endBusy();
                    }
                        
                });
                launcher.startForResult(activity, intent);
            }
        }
    
    };
    private HelpPage rootPage;

    /**
     * Node of the help tree. message becomes the dialog title, title is the text of the list row,
     * and iconRes 0 means no row icon. subPages stays null on leaf pages.
     */
    private static class HelpPage {
        
        public int type;
        public int style;
        public String message;
        public int iconRes;
        public HelpPage parent;
        public String title;
        private List<HelpPage> subPages;
        /**
         * Creates the child list on first use and links the child back through parent, which
         * goBack follows.
         */
        public void addSubPage (HelpPage page) {
            if (subPages == null) {
                subPages = new ArrayList<HelpPage>();
            }
            subPages.add(page);
            page.parent = this;
        }
        
        @Override
        public String toString() {
            return super.toString()+String.format(": type=%d, title=%s", style, message);
        }
        
        
    }

    /**
     * Only stores the fragment; no pages or dialogs exist until show2.
     */
    public HelpController(MainFragment activity) {
        this.activity = activity;
    }

    public void release() {
        activity = null;
    }

    /**
     * Order matters: providerManager must exist before any Change flow runs, the pages are rebuilt
     * so the geolocation check reflects current settings, and orientation is locked before the
     * first dialog, whose dismissal unlocks it.
     */
    public void show2() {
        Engine.getInstance().firebaseAnalytics.logEvent("help_open", null);
        providerManager = new WeatherSettingsController();
        providerManager.reloadSelected();
        createPages();
        lockOrientation();
        openPage(rootPage);
    }
    
    /**
     * Ends help from inside a flow. The dialog is dismissed silently, then closeSignal is fired
     * explicitly.
     */
    private void close() {
        dismissDialog();
        closeSignal.dispatch((Object)null);
    }

    /**
     * Builds a fresh root with two or three children. For example, with geolocation disabled the
     * root list shows just the current-weather and forecast rows.
     */
    private void createPages() {
        rootPage = new HelpPage();
        rootPage.type = TYPE_HELP_ROOT;
        rootPage.style = STYLE_LIST;
        rootPage.message = LocaleManager.translate("What happened?");
            
        String title = LocaleManager.translate("Weather on screen doesn't match weather outside");
            HelpPage page = new HelpPage();
            page.type = TYPE_WRONG_CURRENT_WEATHER;
            page.style = STYLE_BUTTONS;
            page.message = title;
            page.title = title;
            page.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
            rootPage.addSubPage(page);
            
            title = LocaleManager.translate("Forecast doesn't come true");
            page = new HelpPage();
            page.type = TYPE_WRONG_FORECAST;
            page.style = STYLE_BUTTONS;
            page.message = title;
            page.title = title;
            page.iconRes = R.drawable.ic_cloud_queue_grey_24dp;
            rootPage.addSubPage(page);
            
            if (Host.getInstance().getModel().getLocationManager().isGeoLocationEnabled()) {
                title = LocaleManager.translate("Location is wrong");
                page = new HelpPage();
                page.type = TYPE_WRONG_LOCATION;
                page.style = STYLE_BUTTONS;
                page.message = title;
                page.title = title;
                page.iconRes = R.drawable.ic_my_location_grey_24dp;
                rootPage.addSubPage(page);
            }

    }
    
    /**
     * Replaces any shown help dialog with one for page. The special types get their custom views;
     * any other page is built as a list only when its style is STYLE_LIST.
     */
    private void openPage(HelpPage page) {
        AppLog.logFormatted(TAG, "openPage: %s", page); 
        dismissDialog();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity.getMainActivity());
        if (!TextUtils.isEmpty(page.message))  {
            builder.setTitle(page.message);
        }    
        if (page.type == TYPE_WRONG_CURRENT_WEATHER) {
            Engine.getInstance().firebaseAnalytics.logEvent("help_current", null);
            buildCurrentWeatherPage(builder);
        }
        else if (page.type == TYPE_WRONG_FORECAST) {
            Engine.getInstance().firebaseAnalytics.logEvent("help_forecast", null);
            buildForecastPage(builder);
        }
        else if (page.type == TYPE_WRONG_LOCATION) {
            Engine.getInstance().firebaseAnalytics.logEvent("help_wrong_location", null);
            buildWrongLocationPage(builder);
        }
        else {
            switch (page.style) {
                case STYLE_LIST:
                    buildListPage(builder, page);
                    break;
            }
        }

        // A back key release calls goBack. Returning false leaves the key to default handling, so
        // on the root goBack clears currentPage and the default cancel then dismisses the dialog.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey (DialogInterface dialogInterface, int i, KeyEvent e) {
                if (e.getAction() == KeyEvent.ACTION_UP && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    goBack();
                }
                return false;
            }
        });
        dialog = builder
        .create();
        
        // When the dismissed page is still current, or no page is current, orientation is
        // unlocked. The dismissal is then forwarded to dismissListener, which fires closeSignal.
        dialog.setOnDismissListener((dia)->{
            AppLog.logFormatted(TAG, "onDismiss: %s", page);
            if (currentPage == page || currentPage == null) {
                unlockOrientation();
            }
            dismissListener.onDismiss(dia);
        });
        // currentPage is set before show so that the back handler and dismiss listener of this
        // dialog see the new page.
        currentPage = page;
        dialog.show();
    }

    
    /**
     * Fills the shared provider layout for current weather. The header shows the location title
     * and the provider name in bold, and the separate provider view is hidden.
     */
    private void buildCurrentWeatherPage(androidx.appcompat.app.AlertDialog.Builder builder) {
        Location location = getCurrentLocation();
        LayoutInflater layoutInflater = LayoutInflater.from(activity.getMainActivity());
        View view = layoutInflater.inflate(R.layout.help_page_weather_provider, null);
        TextView text = (TextView)view.findViewById(R.id.text);
        String locationTitle = getLocationTitle();
        String message = LocaleManager.translate("Usually, the weather doesn't match when:");
        String bullet = "\u2022 ";
        message += "\n" + bullet + LocaleManager.translate("The closest weather station is far away.");
        message += "\n" + bullet + LocaleManager.translate("The weather often changes during the day.");
        StationInfo si = location.getInfo().getStationInfo();
        // When a station is reported and it is a private one, the two-bullet explanation is
        // replaced entirely by a warning text, and the station name is shown instead of the
        // provider name.
        boolean station = si != null && si.isPws();
        if (station) {
            message = LocaleManager.translate("The weather is reported from a Private Weather Station.") + " ";
            message += LocaleManager.translate("This station may not be reliable.") + "\n\n";
            message += LocaleManager.translate("We strongly advise you to change the weather source.");
        }
        text.setText(message);
        // The provider id is resolved through the location's manager using the location id, then
        // turned into a display name.
        String id = location.getManager().resolveProviderId(location.getId(), "current");
        String provider = WeatherManager.geti().getProviderName("current", id);
        if (station) {
            provider = si.getName();
        }
        TextView titleView = (TextView)view.findViewById(R.id.location);
        titleView.setText(Html.fromHtml(locationTitle + ". " + LocaleManager.translate("Current weather") + ": <b>" + provider + "</b>"));
        TextView providerView = (TextView)view.findViewById(R.id.provider);
        providerView.setVisibility(View.GONE);
        
        Button button = (Button)view.findViewById(R.id.button);
        button.setText(LocaleManager.translate("Change"));
        button.setOnClickListener(currentChangeListener);
        builder.setView(view);
    }
    
    /**
     * null means nothing was chosen, so nothing happens, and an empty string becomes null before
     * it goes on. If one of the two listed ids was picked while the global forecast is not the
     * first of them, the user is first offered that source for the forecast too.
     */
    private void onCurrentProviderChosen(String id) {
        if (id == null) return;
        if ("".equals(id))  {
            id = null;
        }
        Engine.getInstance().firebaseAnalytics.logEvent("help_current_change_ok", null);
        String oldForecastId = WeatherManager.geti().getProviderId("forecast");
        if (("foreca".equals(id) || "foreca-nowcasting".equals(id)) && !"foreca".equals(oldForecastId)) {
            offerForecastSource(id);
        }
        else {
            applyCurrentProvider(id);
        }

    }
    /**
     * Either answer continues to applyCurrentProvider. Yes first makes the offered source the
     * global forecast provider and sets forecastSwitched, and dismissing without an answer applies
     * nothing.
     */
    private void offerForecastSource(final String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
        String question = LocaleManager.format("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName("foreca"));
        builder.setMessage(question);
        builder.setPositiveButton(LocaleManager.translate("Yes"), (dialogInterface,i)->{
            providerManager.onGlobalProviderSelected("foreca", "forecast");
            forecastSwitched = true;
            applyCurrentProvider(id);

        });
        builder.setNegativeButton(LocaleManager.translate("No"), (dialogInterface,i)->{
            applyCurrentProvider(id);

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A location without its own current provider gets the selection with no question. Otherwise
     * the user is asked whether to replace the location's own choice.
     */
    private void applyCurrentProvider(String id) {
        String oldId = providerManager.getLocationInfo().getProviderId("current");
        if (oldId == null) {
            setCurrentProvider(id, false);
        }
        else {
            confirmCurrentProvider(id);
        }

    }

    /**
     * A null id is shown under the name of the default current provider. Yes passes replace true
     * and No passes false, and both still record the id as the global selection.
     */
    private void confirmCurrentProvider(String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
        String providerId = id;
        if (providerId == null) {
            providerId = WeatherManager.geti().resolveDefaultProviderId("current");
        }
        String providerName = WeatherManager.getProviderName(providerId);
        String question = LocaleManager.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, providerManager.getLocationInfo().getName());
        builder.setMessage(question);
        builder.setPositiveButton(LocaleManager.translate("Yes"), (dialogInterface,i)->{
                setCurrentProvider(id, true);

        });
        builder.setNegativeButton(LocaleManager.translate("No"), (dialogInterface,i)->{
            setCurrentProvider(id, false);

        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * With replace, the stored current entry is cleared, and the forecast entry too if
     * forecastSwitched was set. The id is then recorded as the global current provider, and the
     * changes are saved in one call.
     */
    private void setCurrentProvider(String id, boolean replace) {
        if (replace) {
            providerManager.clearProvider("current");
            if (forecastSwitched) {
                providerManager.clearProvider("forecast");
                forecastSwitched = false;
            }
            
        }
        providerManager.onGlobalProviderSelected(id, "current");
        providerManager.saveChanges();
    }

    /**
     * Like the current-weather page but without the private-station branch, resolving the forecast
     * provider directly from the location.
     */
    private void buildForecastPage(androidx.appcompat.app.AlertDialog.Builder builder) {
        Location location = getCurrentLocation();
        LayoutInflater layoutInflater = LayoutInflater.from(activity.getMainActivity());
        View view = layoutInflater.inflate(R.layout.help_page_weather_provider, null);
        TextView text = (TextView)view.findViewById(R.id.text);
        String message = LocaleManager.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.");
        message += "\n\n";
        message += LocaleManager.translate("If the weather forecast is constantly wrong, try to change the weather service.");
        text.setText(message);
        String id = location.resolveProviderId("forecast");
        
        String provider = WeatherManager.geti().getProviderName("forecast", id);
        String locationTitle = getLocationTitle();
        TextView titleView = (TextView)view.findViewById(R.id.location);
        titleView.setText(Html.fromHtml(locationTitle + ". " + LocaleManager.translate("Weather forecast") + ": <b>" + provider + "</b>"));
        TextView providerView = (TextView)view.findViewById(R.id.provider);
        providerView.setVisibility(View.GONE);
        
        Button button = (Button)view.findViewById(R.id.button);
        button.setText(LocaleManager.translate("Change"));
        button.setOnClickListener(forecastChangeListener);
        builder.setView(view);
    }

    /**
     * Same rules as onCurrentProviderChosen, but without the forecast offer: null ends the flow,
     * an empty string becomes null, and a question is asked only when the location has its own
     * forecast provider.
     */
    private void onForecastProviderChosen(String id) {
        if (id == null) return;
        if ("".equals(id))  {
            id = null;
        }
        Engine.getInstance().firebaseAnalytics.logEvent("help_forecast_change_ok", null);
        String oldId = providerManager.getLocationInfo().getProviderId("forecast");
        if (oldId == null) {
            setForecastProvider(id, false);
        }
        else {
            confirmForecastProvider(id);
        }

    }
    
    /**
     * A null id is shown under the name of the default forecast provider. The answer only decides
     * whether the stored forecast entry is cleared before the global selection is saved.
     */
    private void confirmForecastProvider(String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
        String providerId = id;
        if (providerId == null) {
            providerId = WeatherManager.geti().resolveDefaultProviderId("forecast");
        }
        String providerName = WeatherManager.getProviderName(providerId);
        String question = LocaleManager.format("Do you want to use \"{0}\" for \"{1}\"?", providerName, providerManager.getLocationInfo().getName());
        builder.setMessage(question);
        builder.setPositiveButton(LocaleManager.translate("Yes"), (dialogInterface,i)->{
            setForecastProvider(id, true);

        });
        builder.setNegativeButton(LocaleManager.translate("No"), (dialogInterface,i)->{
            setForecastProvider(id, false);

        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * With replace, the forecast entry is cleared, then the global forecast selection is recorded
     * and saved.
     */
    private void setForecastProvider(String id, boolean replace) {
        if (replace) {
            providerManager.clearProvider("forecast");
        }
        providerManager.onGlobalProviderSelected(id, "forecast");
        providerManager.saveChanges();
    }

    /**
     * Text page whose button starts the manual location search through wrongLocationListener.
     */
    private void buildWrongLocationPage(androidx.appcompat.app.AlertDialog.Builder builder) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity.getMainActivity());
        View view = layoutInflater.inflate(R.layout.help_page_text_with_action, null);
        TextView text = (TextView)view.findViewById(R.id.text);
        String message = LocaleManager.translate("Unfortunately, automatic location search may be incorrect.");
        message += "\n\n";
        message += LocaleManager.translate("Try to find your place manually.");
        text.setText(message);
        Button button = (Button)view.findViewById(R.id.button);
        button.setText(LocaleManager.translate("Find your location"));
        button.setOnClickListener(wrongLocationListener);
        builder.setView(view);
    }

    /**
     * Returns the activity to an unspecified orientation. This is called from the dismiss
     * listener, not from goBack.
     */
    private void unlockOrientation() {
        AppLog.logTagged(TAG, "unlockOrientationIfPossible:");
        MainActivity ma = activity.getMainActivity();
        ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    
    /**
     * The adapter reads page.subPages directly, so the page must have children, as the root always
     * has at least two. Tapping a row opens that child, and openPage removes this dialog silently.
     */
    private void buildListPage(androidx.appcompat.app.AlertDialog.Builder builder,  final HelpPage page) {
        List<CharSequence> items = new ArrayList<CharSequence>();
        for (HelpPage subPage : page.subPages) {
            items.add(subPage.message);
        }
        items.toArray(new CharSequence[items.size()]);
        LayoutInflater layoutInflater = LayoutInflater.from(activity.getMainActivity());
        View view = layoutInflater.inflate(R.layout.help_page_list, null);
        BaseAdapter adapter = new BaseAdapter() {

            private HelpPage pageAt(int i) {
                return page.subPages.get(i);
            }

            @Override
            public Object getItem(int position) {
                return pageAt(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return page.subPages.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity.getMainActivity()).inflate(R.layout.help_page_list_item, parent, false);
                }
                HelpPage subPage = pageAt(position);
                TextView text = (TextView)convertView.findViewById(R.id.title);
                text.setText(subPage.title);
                ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
                // The icon is hidden when iconRes is 0 and set only when iconRes is positive.
                icon.setVisibility(subPage.iconRes != 0 ? View.VISIBLE : View.GONE);
                if (subPage.iconRes > 0) {
                    icon.setImageResource(subPage.iconRes);
                }
                return convertView;
            }
            
        };
        ListView listView = (ListView)view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, itemView, position, id) -> openPage(page.subPages.get(position)) );
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        builder.setView(view);
        // Only the root shows the report row. Tapping it closes help, firing closeSignal, and then
        // asks the photo controller to report an issue.
        if (page.type == TYPE_HELP_ROOT) {
            View actionSection = view.findViewById(R.id.action_section);
            actionSection.setVisibility(View.VISIBLE);
            actionSection.setOnClickListener((v)->{
                Engine.getInstance().firebaseAnalytics.logEvent("report_issue", null);
                close();
                activity.getPhotoController().reportIssue();
            });
           ImageView icon = (ImageView)view.findViewById(R.id.icon);
           icon.setImageResource(R.drawable.ic_send_grey600_24dp);
            TextView text = (TextView)view.findViewById(R.id.title);
            text.setText(LocaleManager.translate("Report issue"));
        }
    }

    /**
     * The listener is removed before dismiss, so moving between pages neither unlocks orientation
     * nor fires closeSignal. Clearing the field makes repeated calls do nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Locks orientation only on phones. Below Android API 18, plain portrait is used; from API 18,
     * user portrait is used, which lets the sensor choose between the two portrait directions.
     */
    private void lockOrientation() {
        if (!DisplayConfig.isPhone) return;
        AppLog.logTagged(TAG, "lockOrientation:");
        MainActivity ma = activity.getMainActivity();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            ma.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }

    /**
     * Opens the parent page when there is one. On the root it only clears currentPage, so the
     * dismissal that follows unlocks orientation and ends help.
     */
    private void goBack() {
        if (currentPage == null)  return;
        if (currentPage.parent != null) {
            openPage(currentPage.parent);
        }
        else {
            currentPage = null;
            
        }
        
    }

    /**
     * Reads the location from the fragment's location model, so it needs activity to be set.
     */
    private Location getCurrentLocation() {
        return activity.getLocationModel().getLocation();
    }
    
    /**
     * Same source as getCurrentLocation, formatted as a title for the page headers.
     */
    private String getLocationTitle() {
        return activity.getLocationModel().getLocation().getInfo().formatTitle();
    }

    /**
     * Type codes matched in openPage, together with TYPE_HELP_ROOT. STYLE_BUTTONS is given to the
     * three leaf pages, but openPage never reaches the style switch for them.
     */
    private static final int TYPE_WRONG_CURRENT_WEATHER = 2;
    private static final int TYPE_WRONG_FORECAST = 3;
    private static final int TYPE_WRONG_LOCATION = 4;
    private static final int STYLE_BUTTONS = 2;
}
