/*
 * Gives seasonal parts a current season id and a hook that runs on day changes. Subclasses compare
 * resolveSeasonId with mySeasonId inside doPossibleSeasonChange and reload when they differ. The
 * base hook does nothing.
 */
package yo.lib.gl.stage.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A part whose content is one of several seasonal versions (spring, summer, autumn, winter...).
 * The season shown is the season of the stage's day at its place; when the day changes the book
 * is asked to check whether the season changed.
 */
public abstract class SeasonBook extends LandscapePart {
	/**
	 * The season whose content is shown now; null until one is loaded.
	 */
	protected String mySeasonId;
	/**
	 * Folder (under the assets) the seasons' art is read from; null: the landscape's own folder.
	 */
	public String assetsDir;

	public SeasonBook(String path) {
		super(path);
	}

	public SeasonBook(String path, String anchor) {
		super(path, anchor);
	}

	public String getSeasonId() {
		return mySeasonId;
	}

	/**
	 * The season to show for the stage's place and date (the moment day's season).
	 */
	protected String resolveSeasonId() {
		// Overridable, so a subclass can map the day's season to another one.
		return stageModel.getDay().getSeasonId();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Only day changes can move the season, so other deltas are ignored.
		if (delta.all || delta.day) doPossibleSeasonChange();
	}

	/**
	 * Called when the day may have moved into another season.
	 */
	protected void doPossibleSeasonChange() {
	}
}
