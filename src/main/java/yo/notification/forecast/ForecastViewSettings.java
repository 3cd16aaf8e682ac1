/*
 * Holds the layout ids, sizes, colours and flags that ForecastNotificationViews reads when
 * building a notification. equals compares them field by field.
 */
package yo.notification.forecast;

public class ForecastViewSettings{
	/**
	 * In dp; fillDayCell converts it to pixels before comparing.
	 */
	public int timeThreshold = 75;
	public int temperatureTextSize = 12;
	public int todayNameSize = 10;
	public int maxDays = 5;
	public int padding; 
	public int spacing;
	public int cellHeight;
	public boolean showTimeBar = true;
	public String iconPackage;
	public int mainLayout;
	public int extraLayout;
	public int dayLayout;
	public int todayLayout;
	public float alpha;
	public boolean roundedCorners;
	public int todayColor;
	public boolean showTodayDate;
	public boolean demoMode;
	public boolean useImageBackground;
	public Integer textColor;
	public boolean showLocationName = true;
	public boolean showShadows;
	/**
	 * Null means no plain cell colour is applied.
	 */
	public Integer cellBackgroundColor = 0;
	public int weekendColor;
	
	@Override
	public boolean equals(Object other) {
		ForecastViewSettings s = this;
		ForecastViewSettings x;
		boolean result = true;
		// The identical object returns true without comparing fields.
		if (!super.equals(other)) {
			x = (ForecastViewSettings)other;
			// starts from true, and every field is compared
			boolean fieldsEqual = true & s.timeThreshold == x.timeThreshold & s.temperatureTextSize == x.temperatureTextSize & s.todayNameSize == x.todayNameSize & s.maxDays == x.maxDays & s.padding == x.padding & s.spacing == x.spacing & s.showTimeBar == x.showTimeBar
					& s.demoMode == x.demoMode & s.alpha == x.alpha & s.roundedCorners == x.roundedCorners & s.todayColor == x.todayColor & s.showTodayDate == x.showTodayDate & s.cellHeight == x.cellHeight
					&
					(s.iconPackage != null && x.iconPackage != null && s.iconPackage.equals(x.iconPackage))
					&
					s.extraLayout == x.extraLayout & s.dayLayout == x.dayLayout & s.todayLayout == x.todayLayout
					&
					s.mainLayout == x.mainLayout
					&
					(s.cellBackgroundColor != null && x.cellBackgroundColor != null && s.cellBackgroundColor.intValue() == x.cellBackgroundColor.intValue())
					&
					s.showShadows == x.showShadows
					&
					s.showLocationName == x.showLocationName
					&
					(s.textColor != null && x.textColor != null && s.textColor.intValue() == x.textColor.intValue());
			// useImageBackground is checked separately: a mismatch clears result, and the
			// remaining comparisons are then ANDed in.
			boolean combined = s.weekendColor == x.weekendColor & fieldsEqual;
			if (s.useImageBackground != x.useImageBackground) result = false;
			result &= combined;
		}
		return result;
	}
}
