/*
 * Sets up the cinema front. On attach it picks a poster entry from the current date, writes its
 * title through the marquee label helper, builds the poster symbol into the poster frame, and only
 * then lets the base class finish attaching. doUpdateLight later tints both the marquee label and
 * the poster, so it expects doAttach to have built the poster first.
 */
package yo.lib.gl.americana.house;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.TimeUtils;

import yo.lib.gl.town.house.SimpleHousePart;

public class CinemaHouse extends SimpleHousePart {

	/**
	 * Renders the chosen title into the marquee container; it is initialised in doAttach and
	 * recoloured in doUpdateLight.
	 */
	private HouseTitleLabel posterSelector = new HouseTitleLabel(this);
	private DisplayObject poster;

	public CinemaHouse(String name, float distance) {
		super(name, distance);
	}

	/**
	 * Each entry pairs a display title with the symbol key passed to buildDobForKey; one title can
	 * appear twice with different symbols.
	 */
	private static final TitleInfo[] POSTERS = {
			new TitleInfo("American Sniper", "PosterAmericanSniper"),
			new TitleInfo("Avatar", "PosterAvatar"),
			new TitleInfo("Star Wars", "PosterStarWars"),
			new TitleInfo("85 Minutes", "Poster85Minutes"),
			new TitleInfo("Anchorman", "PosterAnchorman"),
			new TitleInfo("Pulp Fiction", "PosterPulpFiction"),
			new TitleInfo("Legend", "PosterLegend"),
			new TitleInfo("Casablanca", "PosterCasablanca"),
			new TitleInfo("Pulp Fiction", "PosterPulpFiction2"),
			new TitleInfo("Terminator", "PosterTerminator"),
			new TitleInfo("Some Like It Hot", "PosterSomeLikeItHot"),
			new TitleInfo("Rocky", "PosterRocky"),
			new TitleInfo("Forrest Gump", "PosterForrestGump"),
			new TitleInfo("Jaws", "PosterJaws") };

	private static int FALLBACK_INDEX = 7;

	@Override
	protected void doAttach() {
		long day = TimeUtils.toDays(stageModel.getDay().getDate());
		// The index moves on once every 7 days and wraps over the 14 entries; for example, day 700
		// gives 700 / 7 = 100, and 100 % 14 = 2.
		int index = (int) ((day / 7) % POSTERS.length);
		// With file logging or profiling on, the poster is pinned to FALLBACK_INDEX whatever the
		// date.
		if (AppLog.fileLogging || AppLog.profiling) {
			index = FALLBACK_INDEX;
		}
		TitleInfo posterInfo = POSTERS[index];
		DisplayObjectContainer marquee = (DisplayObjectContainer) this
				.getContentContainer().getChildByName("marquee");
		this.posterSelector.init(marquee, posterInfo);
		DisplayObjectContainer posterFrame = (DisplayObjectContainer) this
				.getContentContainer().getChildByName("posterFrame_container");
		poster = this.buildDobForKey(posterInfo.subtitle);
		// If the symbol can't be built, the error is logged and the base attach is skipped.
		if(poster == null) {
			AppLog.logSevere("myPoster is null, symbol=" + posterInfo.subtitle);
		} else {
			posterFrame.addChild(poster);

			super.doAttach();
		}
	}

	@Override
	protected void doUpdateLight(float[] day, float[] night, boolean hard) {
		this.posterSelector.updateColors(day, night, hard);

		// apply color on the poster too
		float[] c = hard ? night : day;
		this.poster.setColorTransform(c);
	}
}
