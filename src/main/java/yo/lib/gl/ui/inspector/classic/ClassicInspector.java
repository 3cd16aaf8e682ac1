/*
 * Spreads the inspector lines over vertically stacked pages inside the base Inspector's scrolled
 * container. A swipe controller moves between the pages, and an optional crumb bar shows the
 * current one. doInit builds the lines and pages once, attaching each line to its page, and the
 * lines are detached before the pages are disposed. While on stage, every moment model change
 * calls update, which refreshes the attached lines and invalidates; doLayout then sizes the pages
 * and swipe cells to the inspector's width.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.ArrayList;

import rs.lib.core.display.font.FontStyle;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.scroll.layout.VerticalLayout;
import rs.lib.texture.text.TextField;

import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;

/**
 * The inspector of the tablet and TV screens: the time, then lines of temperature, wind, pressure,
 * humidity, visibility, UV, sunrise/sunset, update time and provider, in pages of myFlowRowCount
 * lines. Every line is refreshed when the moment model changes.
 */
public class ClassicInspector extends Inspector {
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;

	private final ArrayList<TabletInspectorLine> myLines = new ArrayList<TabletInspectorLine>();
	private TemperatureLine myTemperatureLine;
	private TimeLabel myTimeLabel;

	/**
	 * The listeners are held in fields so that the same instances can be removed later.
	 */
	private Listener<Event> onMomentModelChange = e -> update();

	/**
	 * Keeps the crumb bar on the swipe controller's page and notifies onPageChange listeners.
	 */
	private Listener<Object> onSelectionChanged = e -> {
		if (getCrumbBar() != null) getCrumbBar().setSelectedIndex(getSelectedPageIndex());
		onPageChange.dispatch(null);
	};

	public ClassicInspector(MomentModel momentModel) {
		super(momentModel);
	}

	/**
	 * If myTemperatureLine is left unset, doGetTemperatureTxt returns null.
	 */
	protected void doCreateLines(ArrayList<TabletInspectorLine> out) {
		myTemperatureLine = new TemperatureLine();
		out.add(myTemperatureLine);
		out.add(new WindLine());
		out.add(new PressureLine());
		out.add(new WaterLine());
		out.add(new VisibilityLine());
		out.add(new UvIndexLine());
		out.add(new SunRiseSetLine());
		out.add(new UpdateTimeLine());
		out.add(new ProviderLine());
	}

	@Override
	protected void doInit() {
		super.doInit();
		doCreateLines(myLines);
		myTimeLabel = new TimeLabel(myMomentModel.moment);
		// Raised to at least 1 so the page count and page index divisions below never divide by
		// zero.
		int rowsPerPage = Math.max(1, myFlowRowCount);
		// the time takes the first row of the first page
		int rows = myLines.size() + 1;
		// Ceiling division: 9 lines make 10 rows, which at 4 rows per page give 3 pages.
		int pageCount = (rows + rowsPerPage - 1) / rowsPerPage;
		for (int p = 0; p < pageCount; p++) {
			LayoutControl page = new LayoutControl(new VerticalLayout());
			page.name = "page" + p;
			myScrolledContainer.addChild(page);
			myPages.add(page);
		}
		((LayoutControl) myPages.get(0)).addChild(myTimeLabel);
		for (int i = 0; i < myLines.size(); i++) {
			myLines.get(i).attach(this, (LayoutControl) myPages.get((i + 1) / rowsPerPage));
		}
		mySwipeController.setCellCount(pageCount);
		mySwipeController.onSelectionChanged.add(onSelectionChanged);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// the lines leave their pages before the pages (the children) are disposed
		for (TabletInspectorLine line : myLines) {
			if (line.isAttached()) line.detach();
		}
		myLines.clear();
		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doDispose() {
		// Removing the listener stops the controller from calling into a disposed inspector.
		if (mySwipeController != null) mySwipeController.onSelectionChanged.remove(onSelectionChanged);
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myMomentModel.onChange.add(onMomentModelChange);
		// Updates at once so the lines show changes made while the inspector was off stage.
		update();
	}

	@Override
	protected void doStageRemoved() {
		myMomentModel.onChange.remove(onMomentModelChange);
		super.doStageRemoved();
	}

	@Override
	protected void doSchemeChange() {
		for (TabletInspectorLine line : myLines) line.onSchemeChange();
	}

	@Override
	protected void doLayout() {
		float w = getWidth();
		for (Control page : myPages) {
			// Each page and each swipe cell is as wide as the inspector, so one swipe step moves a
			// whole page. The crumb bar is centered below the scrolled container.
			page.setWidth(w);
			page.validate();
		}
		myScrolledContainer.validate();
		mySwipeController.setCellSize(w);
		mySwipeController.setViewportLength(w);
		if (getCrumbBar() != null) {
			getCrumbBar().setCount(myPages.size());
			getCrumbBar().setSelectedIndex(getSelectedPageIndex());
			getCrumbBar().validate();
			getCrumbBar().setX(w / 2 - getCrumbBar().getWidth() / 2);
			getCrumbBar().setY(myScrolledContainer.getHeight());
		}
	}

	public void update() {
		for (TabletInspectorLine line : myLines) {
			// Lines already detached during dispose are skipped.
			if (line.isAttached()) line.update();
		}
		invalidate();
	}

	@Override
	protected TimeLabel doGetTimeLabel() {
		return myTimeLabel;
	}

	@Override
	protected TextField doGetTemperatureTxt() {
		// Returns null until doInit has created the lines.
		return myTemperatureLine == null ? null : (TextField) myTemperatureLine.getView();
	}
}
