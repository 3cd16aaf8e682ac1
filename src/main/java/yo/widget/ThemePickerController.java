/*
 * Drives the widget appearance screen: a row of predefined themes (light 0, dark 1, dark with
 * colour icons 3), a row of icon styles ("shape", "color", "colorBright"), and two colour boxes
 * that open a colour picker. setSettings and setColorSettings must be called before bindViews,
 * because bindViews reads settings.theme and later clicks write into colorSettings. Clicking a
 * theme copies its preset colours and icon set into colorSettings and dispatches the theme number
 * on themeListener. Clicking an icon style switches to custom theme 2 and dispatches the style on
 * styleListener. selectedTheme and style together decide which items show as activated.
 */
package yo.widget;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import rs.lib.android.util.DrawableUtils;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.LocaleManager;

import app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.view.ColorBoxTextView;

public class ThemePickerController {

    /**
     * Receives the chosen icon style string after each style click.
     */
    public EventDispatcher<String> styleListener = new EventDispatcher<String>();


    /**
     * Receives the theme number after each theme click, once colorSettings already holds the new
     * values.
     */
    public EventDispatcher<Integer> themeListener = new EventDispatcher<Integer>();
    private String style = "shape";
    // themes: 0 - light, 1 - dark, 2 - custom, 3 - dark with color icons
    private int selectedTheme = 1;
    /**
     * Edited by applyTheme and read by showColorPicker for the dialog's starting colour.
     */
    private WidgetSettings colorSettings;
    private final Activity activity;
    private ColorBoxTextView backgroundColorBox;
    private ColorBoxTextView textColorBox;
    /**
     * Used only to read the initial theme in bindViews.
     */
    private WidgetSettings settings;


    public ThemePickerController(Activity activity) {
        this.activity = activity;
    }

    public void bindViews() {
        backgroundColorBox = (ColorBoxTextView) activity.findViewById(R.id.background_color);
        textColorBox = (ColorBoxTextView) activity.findViewById(R.id.text_color);
        backgroundColorBox.setText(LocaleManager.translate("Background color"));
        textColorBox.setText(LocaleManager.translate("Text color"));

        backgroundColorBox.setOnClickListener(v -> showColorPicker(v.getId()));
        textColorBox.setOnClickListener(v -> showColorPicker(v.getId()));
        selectedTheme = settings.theme;
        updateThemeItems();
        updateColorItems();
    }

    public void notifyThemeChanged() {
        // Only clears styleListener's subscribers; nothing is dispatched.
        styleListener.removeAll();
    }

    private void showColorPicker(int viewId) {
        int color;
        // The clicked view's id decides which colour seeds the dialog, and any id other than the
        // background box counts as text colour. The same id is passed as the dialog id, so the
        // result can be matched to its box.
        if (viewId == R.id.background_color) {
            color = colorSettings.backgroundColor;
        } else {
            color = colorSettings.textColor;
        }

        ColorPickerDialog.newBuilder().setDialogType(0)
                .setShowAlphaSlider(false)
                .setDialogId(viewId)
                .setColor(0xff000000 | color)
                .show(activity);
    }

    public void setStyle(String style) {
        this.style = style;
        updateColorItems();
    }

    public void applyTheme(int theme) {
        // Only themes 0, 1 and 3 overwrite colours and icon set. For custom theme 2 or any other
        // value colorSettings keeps its colours, while the boxes are refreshed and the theme
        // number is still recorded.
        switch(theme) {
            case 1: {
                colorSettings.setBackgroundAlpha(0.4f);
                colorSettings.backgroundColor = 0xff02192e;
                colorSettings.textColor = 0xffffffff;
                colorSettings.setIconSet("shape");
                break;
            }
            case 0: {
                colorSettings.setBackgroundAlpha(0.6f);
                colorSettings.backgroundColor = 0xffffffff;
                colorSettings.textColor = 0xff303030;
                colorSettings.setIconSet("color");
                break;
            }

            // Same colours as the dark theme; only the icon set differs.
            case 3: {
                colorSettings.setBackgroundAlpha(0.4f);
                colorSettings.backgroundColor = 0xff02192e;
                colorSettings.textColor = 0xffffffff;
                colorSettings.setIconSet("colorBright");
                break;
            }
        }
        backgroundColorBox.setBoxColor(colorSettings.backgroundColor);
        textColorBox.setBoxColor(colorSettings.textColor);
        colorSettings.theme = theme;

        selectedTheme = theme;
    }

    public void updateColorItems() {
        // Rebuilds every icon-style item on each call: tint and background, tag, click listener
        // and activated state. Every child must have one of the three known ids, or an Error is
        // thrown.
        ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.icon_colors_items);

        for(int i = 0; i < viewGroup.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) viewGroup.getChildAt(i);
            View contentBackground = item.findViewById(R.id.content_container);
            // Mirrors focus into the selected state, so an item reached by focus navigation is
            // drawn as selected.
            item.setOnFocusChangeListener((v, hasFocus) -> item.setSelected(hasFocus));
            ImageView imageView = (ImageView)item.findViewById(R.id.icon);

            String style;
            switch(item.getId()) {
                case R.id.shape_icon_item : {
                    style = "shape";
                    ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
                    contentBackground.setBackgroundResource(R.drawable.widget_theme_background);
                    break;
                }

                case R.id.color_icon_item  : {
                    style = "color";
                    contentBackground.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                    break;

                }

                case R.id.color_bright_icon_item  : {
                    style = "colorBright";
                    contentBackground.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                    imageView.setImageResource(R.drawable.weather_icons_color_bright_large_10);
                    break;

                }
                default:
                    throw new Error("NOT implemented");
            }
            // The tag carries the style, so the click listener reads it back from the item.
            item.setTag(style);

            item.setOnClickListener(v -> {
                ThemePickerController.this.style = (String)item.getTag();
                // Picking a style while a predefined theme is active first switches to custom
                // theme 2. That keeps the current colours, since applyTheme(2) sets none, and
                // refreshes the theme row so that no preset shows as active.
                if (selectedTheme != 2) {
                    applyTheme(2);
                    updateThemeItems();
                }
                updateColorItems();
                styleListener.dispatch(ThemePickerController.this.style);
            });
            // A style item is shown activated only under the custom theme and only when it matches
            // the current style, so under a preset all style items look inactive.
            item.setActivated(selectedTheme == 2 && style.equals(this.style));

        }
    }

    /**
     * Rebuilds the preset theme previews the same way: sample temperature text, per-theme tint and
     * background, tag, listener and activated state.
     */
    private void updateThemeItems() {
        View item;
        ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.predefined_themes);
        for(int i = 0; i < viewGroup.getChildCount(); i++) {
            item = viewGroup.getChildAt(i);
            ViewGroup layoutItem = (ViewGroup) item;
            View contentBackground = layoutItem.findViewById(R.id.content_container);
            contentBackground.setBackgroundResource(R.drawable.widget_theme_background);


            int theme;

            layoutItem.setOnFocusChangeListener((v, hasFocus) -> layoutItem.setSelected(hasFocus));

            TextView tc = (TextView)layoutItem.findViewById(R.id.text);
            // Every preview shows the same sample temperature of 5, in white unless the light
            // theme overrides it below.
            tc.setText(WeatherUtil.formatTemperature(5, false, true));
            tc.setTextColor(0xffffffff);
            ImageView imageView = (ImageView)layoutItem.findViewById(R.id.icon);
            switch(item.getId()) {
                case R.id.light_theme_item : {
                    theme = 0;
                    contentBackground.setBackground(DrawableUtils.getTintedDrawable(activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6")));
                    tc.setTextColor(0xff303030);
                    break;
                }

                case R.id.dark_theme_item  : {
                    theme = 1;
                    ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
                    break;

                }

                case R.id.dark_with_color_theme_item  : {
                    theme = 3;
                    break;

                }
                default:
                    throw new Error("NOT implemented");
            }

            item.setTag(theme);

            final int theme_ = theme;
            item.setActivated(theme_ == selectedTheme);
            item.setOnClickListener(v -> {
                if (theme_ == 2) {
                    if (selectedTheme == 1) {
                        setStyle("shape");

                    } else if (selectedTheme == 0) {
                        setStyle("color");
                    }
                }
                // The order matters: apply first, then refresh both rows so their activated states
                // follow the new selectedTheme, then dispatch so listeners see the updated
                // colorSettings.
                applyTheme(theme_);
                updateThemeItems();
                updateColorItems();
                themeListener.dispatch(theme_);
            });
        }
    }

    public String getStyle() {
        // Each preset decides its own style. For custom or any other theme, the stored style is
        // normalized to one of the three names, and unknown strings become "shape".
        if (selectedTheme == 0) {
            return "color";
        } else if (selectedTheme == 1) {
            return "shape";
        } else if (selectedTheme == 3) {
            return "colorBright";
        }
        return "color".equals(style) ? "color" : "colorBright".equals(style) ? "colorBright" : "shape";
    }

    public void setSettings(WidgetSettings settings) {
        this.settings = settings;
    }

    public void setColorSettings(WidgetSettings settings2) {
        colorSettings = settings2;
    }

    /**
     * Only repaints the swatch; colorSettings is not changed.
     */
    public void setTextColor(int textColor) {
        textColorBox.setBoxColor(textColor);
    }

    /**
     * Only repaints the swatch; colorSettings is not changed.
     */
    public void setBackgroundColor(int backgroundColor) {
        backgroundColorBox.setBoxColor(backgroundColor);
    }

}
