/*
 * Places the phone inspector's rows, each a PhoneInspectorPart with time as a part of its own, on
 * pages inside the base Inspector's scrolled container. doInit creates the parts in page order,
 * makes computePageCount pages and attaches each part to its page. The swipe controller moves
 * between the pages and keeps an optional crumb bar in step. While on stage, moment model changes
 * refresh every attached part, and doDispose detaches them.
 */
package yo.lib.gl.ui.inspector.phone;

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
 * The inspector of the phone screen: pages of rows (temperature and time first, then wind,
 * pressure, humidity, visibility, UV, sunrise, sunset, update time, provider), swiped sideways.
 * Every row is refreshed when the moment model changes.
 */
public class PhoneInspector extends Inspector {
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;
	public FontStyle windFontStyle;
	/**
	 * fontStyle must be set before createSimpleTextField is called, because the new field takes
	 * it.
	 */
	public int fontColor = 0xffffff;

	private final ArrayList<PhoneInspectorPart> myParts = new ArrayList<PhoneInspectorPart>();
	private TemperaturePart myTemperaturePart;
	private TimePart myTimePart;

	/**
	 * Held in fields so that the same listener instances are removed later.
	 */
	private Listener<Event> onMomentModelChange = e -> update();

	/**
	 * Keeps the crumb bar on the current page and notifies onPageChange listeners.
	 */
	private Listener<Object> onSelectionChanged = e -> {
		if (getCrumbBar() != null) getCrumbBar().setSelectedIndex(getSelectedPageIndex());
		onPageChange.dispatch(null);
	};

	public PhoneInspector(MomentModel momentModel) {
		super(momentModel);
	}

	/**
	 * The rows in page order: the first page has myFlowRowCount rows, the next ones as many.
	 */
	protected void doCreateParts(ArrayList<PhoneInspectorPart> out) {
		// The temperature and time parts are kept in fields so doGetTemperatureTxt and
		// doGetTimeLabel can reach their views.
		myTemperaturePart = new TemperaturePart();
		out.add(myTemperaturePart);
		myTimePart = new TimePart();
		out.add(myTimePart);
		out.add(new WindPart());
		out.add(new PressurePart());
		out.add(new WaterPart());
		out.add(new VisibilityPart());
		out.add(new UvIndexPart());
		out.add(new SunrisePart());
		out.add(new SunsetPart());
		out.add(new UpdateTimePart());
		out.add(new ProviderPart());
	}

	/**
	 * Number of pages the given number of rows fill.
	 */
	public static int computePageCount(int rowCount, int rowsPerPage) {
		// Non-positive input gives no pages; otherwise this is ceiling division, so 11 rows at 4
		// per page give 14 / 4 = 3 pages.
		if (rowCount <= 0 || rowsPerPage <= 0) return 0;
		return (rowCount + rowsPerPage - 1) / rowsPerPage;
	}

	@Override
	protected void doInit() {
		super.doInit();
		doCreateParts(myParts);
		int pageCount = computePageCount(myParts.size(), myFlowRowCount);
		for (int p = 0; p < pageCount; p++) {
			LayoutControl page = new LayoutControl(new VerticalLayout());
			page.name = "page" + p;
			myScrolledContainer.addChild(page);
			myPages.add(page);
		}
		for (int i = 0; i < myParts.size(); i++) {
			// Part i goes on page i / myFlowRowCount. With 11 parts at 4 per page, parts 0 to 3
			// fill page 0, parts 4 to 7 fill page 1, and parts 8 to 10 fill page 2.
			myParts.get(i).attach(this, (LayoutControl) myPages.get(i / myFlowRowCount));
		}
		mySwipeController.setCellCount(pageCount);
		mySwipeController.onSelectionChanged.add(onSelectionChanged);
	}

	@Override
	protected void doDispose() {
		for (PhoneInspectorPart part : myParts) {
			// Parts leave their pages before super.doDispose runs.
			if (part.isAttached()) part.detach();
		}
		myParts.clear();
		if (mySwipeController != null) mySwipeController.onSelectionChanged.remove(onSelectionChanged);
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myMomentModel.onChange.add(onMomentModelChange);
		// Updates at once to cover changes made while off stage.
		update();
	}

	@Override
	protected void doStageRemoved() {
		myMomentModel.onChange.remove(onMomentModelChange);
		super.doStageRemoved();
	}

	@Override
	protected void doSchemeChange() {
		for (PhoneInspectorPart part : myParts) part.onSchemeChange();
	}

	@Override
	protected void doLayout() {
		float w = getWidth();
		for (Control page : myPages) {
			// Pages and swipe cells share the inspector's width, so one swipe moves a whole page,
			// and the crumb bar sits centered below the container.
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
		for (PhoneInspectorPart part : myParts) {
			// Parts that are already detached are skipped.
			if (part.isAttached()) part.update();
		}
		invalidate();
	}

	public TextField createSimpleTextField(String name) {
		// The returned field has a name and the inspector's fontStyle; the caller adds it to the
		// display list.
		TextField tf = new TextField(fontStyle);
		tf.name = name;
		return tf;
	}

	@Override
	protected TimeLabel doGetTimeLabel() {
		// Returns null until doCreateParts has run.
		return myTimePart == null ? null : (TimeLabel) myTimePart.getView();
	}

	@Override
	protected TextField doGetTemperatureTxt() {
		return myTemperaturePart == null ? null : myTemperaturePart.myTxt;
	}
}
