/*
 * Shows a location's forecast as a horizontal, swipeable row of day tiles, with tile 0 being today
 * and each later tile one day on. doStageAdded registers the listeners and calls update(), which
 * reads today's date and the forecast day count and invalidates the panel. The next doLayout sizes
 * the cells, builds or reuses tiles in updateContent, configures the CellScroller and marks the
 * tile matching the shared Moment as selected. Scroller position events move the scrolled
 * container and show or hide tiles. A timer set just past local midnight re-runs update() so the
 * row moves on a day.
 */
package yo.lib.gl.ui.forecastPanel;

import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.color.HslColor;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.core.BuildFlags;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.control.CellScroller;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.event.DataEvent;
import rs.lib.l.c.host.ViewController;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.AnimatedSprite;
import rs.lib.texture.ColorRect;
import rs.lib.texture.KeyInput;
import rs.lib.timer.RsTimer;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.unit.UnitFormatter;

import yo.lib.gl.GlResources;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;

/**
 Swipe-able horizontal list of DayTiles.
 */
public class ForecastPanel extends Control {
	public static int BUTTON_SELECTED_BACKGROUND = 0xffffff;
	public static float BUTTON_SELECTED_BACKGROUND_ALPHA = 0.8f;
	public static float BUTTON_HOVER_BACKGROUND_ALPHA = 0.4f;
	public static float BUTTON_PRESSED_BACKGROUND_ALPHA = 0.5f;
    public static float STRIPE_VECTOR_HEIGHT = 5;

    public static float SIDE_GAP = 120;
    public static Rectangle sHelperRect = new Rectangle();
    /**
     * Total width of the laid-out tiles, summed in updateContent; layoutMargins uses it to place
     * the right margin.
     */
    private float myTilesWidth;

    /**
     * The minimum width of one tile
     */
    public float minCellWidth=150;
    
    public int background = 0xffffff;

    public float backgroundAlpha = 0.5f;

	public HslColor tempHsl = new HslColor();

    /**
     * When true, a change of selection also scrolls the selected tile into view.
     */
    private boolean myIsAutoSwipeToSelection = false;
    /**
     * Number of days the forecast covers; myDayCount can be raised above it to fill a page.
     */
    private int myForecastDayCount = 0;
    /**
     * Number of tiles actually laid out and handed to the scroller as its cell count.
     */
    private int myDayCount = 0;
    private float myCellWidth;

	/**
	 * Whole cells that fit on one page, derived in doLayout.
	 */
	private int myPageCellCount;
    /**
     * Index of the selected tile, or -1 when the Moment falls outside the laid-out days.
     */
    private int mySelectedDayIndex=-1;
    /**
     * -1 turns the limited-day marking off.
     */
    private int myLimitedDayCount = -1;

    private boolean myIsRoundTop = false;
    private boolean myIsTileFocused = false;
    /**
     * Whether onKey is registered with the stage key dispatcher; updateFocusKeyListener keeps it
     * in step so add and remove happen only once each.
     */
    private boolean myIsFocusKeyListened = false;

    private Location myLocation;
    private Moment myMoment;
    private DisplayObjectContainer myContentContainer;
    /**
     * Its x follows the scroller position, which moves the tiles and margins together.
     */
    private DisplayObjectContainer myScrolledContainer;
    private DisplayObjectContainer myContent;
    private Control myTileContainer;
    private ColorRect myLeftField;
    private ColorRect myRightField;
    private CellScroller mySwipeController;
    private DayTile mySelectedTile;
    private ColorRect mySelectionUnderline;

	/**
	 * Start of today's date for the location, used as the date of tile 0 and as the base for the
	 * selected index.
	 */
	private long myTodayDate;
	public AnimatedSprite smallWeatherIconMc;
    public boolean isFixedWidth = false;
    public int topMargin = 0;
    public int sideMargin = 0;
    private DayOutline myDayOutline;
    public boolean showSideFields = true;
    private Control myTimeBar;
    /**
     * Every tile ever created, indexed by position; dropTiles only detaches tiles, so
     * updateContent re-adds these instead of making new ones.
     */
    private ArrayList<Control> myDayTilesCache;
    private RsTimer myLiveDateChangeTimer;

   /**
    * Registered only while the panel or one of its tiles has focus; handles both single and
    * repeated D-pad left/right presses and consumes them.
    */
   private Listener<Event> onKey = (event)->{
    			KeyInput ke = (KeyInput)event;
    			int code = ke.getKeyEvent().getKeyCode();
    			int action = ke.getKeyEvent().getAction();
    			if(action==android.view.KeyEvent.ACTION_DOWN  || action == android.view.KeyEvent.ACTION_MULTIPLE)
			{
				if(code==android.view.KeyEvent.KEYCODE_DPAD_LEFT){
					onLeft(ke);
					ke.consumed = true;
				}
				else if(code==android.view.KeyEvent.KEYCODE_DPAD_RIGHT){
					onRight();
					ke.consumed = true;
				}
    		}
    		
    	};
    
    private Listener<Event> onSwipeScrollX = new Listener<Event>() {
    	@Override
    	public void onEvent(Event e){
    		reflectScrollX(mySwipeController.getScrollPosition());
    	}
    };

	private Listener<Event> onSwipeIndexChange = (event)->{
    };
    
    /**
     * Deferred with callSoon; tiles are detached and everything invalidated so the next layout
     * re-adds and refreshes each tile with the new units.
     */
    private Listener<Event> onUnitSystemChange = (event)-> {
			getThreadController().callSoon(()->{
				dropTiles();
				invalidateAll();
				return null;
			});
    	
    };
    
    private Listener<Event> onLocaleChange = (event)-> {
			getThreadController().callSoon(()-> {
				dropTiles();
				invalidateAll();
				return null;
			});
    	
    };
    
    /**
     * Only registered in debug builds; today's date is recomputed because the time source itself
     * changed.
     */
    private Listener<Event> onDebugGmtChange = new Listener<Event>() {
    	@Override
    	public void onEvent(Event event) {
			getThreadController().callSoon(()-> {
				myTodayDate = myLocation.weather.forecast.createTodayDate();
				dropTiles();
				invalidateAll();
				return null;
			});
    	
    }};

	/**
	 * Updates only when the delta covers everything, the location info, or the forecast part of
	 * the weather; other weather changes are ignored.
	 */
	private Listener<Event> onLocationChange = (event)-> {
			DataEvent e = (DataEvent)event;
			LocationDelta ld = (LocationDelta)e.data;
			if(ld.all || ld.info || (ld.weather!=null && (ld.weather.all || ld.weather.forecast))){
				update();
			}
    	
    };
    
    private Listener<Event> onMomentChange = (event)-> {
			updateSelection();
    	
    };

	/**
	 * update() also re-arms the timer for the following midnight.
	 */
	private Listener<Event> onLiveDateChangeTick = (event)-> {
			update();
		
	};

    private Listener<Event> onSchemeChange = (event)-> {
			updateColor();
    };

	/**
	 * Left never moves before today. Moment tomorrow 10:00 gives fromDate today 10:00, which is
	 * not past tomorrow's midnight, so it goes live. Two days ahead it steps to tomorrow. If
	 * already live, a fresh press fires the view controller's dispatcher, while held repeats just
	 * keep it live.
	 */
	private void onLeft(KeyInput ke){
		long today = TimeUtils.floorToDay(TimeUtils.getLocalTimeAt(myMoment.getTimeZone()));

		long date = today + 86400000L;
		long fromDate = myMoment.getLocalTimeMs() - 86400000L;
		if(fromDate<=date){
			if(myMoment.isLive() && ke.getKeyEvent().getRepeatCount() == 0){
				getStage().getViewController().getDispatcher().fire();
			}
			else{
				myMoment.goLive();
			}
			return;
		}
		myMoment.setLocalDay(fromDate);
		myMoment.notifyChanged();
	}
	
	/**
	 * No upper bound here; a day past the row leaves no tile selected.
	 */
	private void onRight(){
		long fromDate = myMoment.getLocalTimeMs() + 86400000L;
		myMoment.setLocalDay(fromDate);
		myMoment.notifyChanged();
	}
	
	/**
	 * Builds the nesting panel > content container > scrolled container > content > tile
	 * container; tiles are created later in doLayout.
	 */
	public ForecastPanel(Location location) {
		myLocation = location;
		name = "ForecastPanel";
		setInteractive(true);
		setFocusable(true);
		myMoment = new Moment();
		myDayTilesCache = new ArrayList<Control>();

		myContentContainer = new DisplayObjectContainer();
		addChild(myContentContainer);
		
		myScrolledContainer = new DisplayObjectContainer();
		myContentContainer.addChild(myScrolledContainer);

		myContent = new DisplayObjectContainer();
		myContent.name = "content";
		myScrolledContainer.addChild(myContent);
		
		HorizontalLayout hl = new HorizontalLayout();
		hl.rightToLeft = true;
		hl.setStartOffset(0);
		LayoutControl l = new LayoutControl(hl);
		// Tiles hidden by updateTileVisibility keep their slot, so hiding off-screen tiles does
		// not shift the others.
		l.setSkipInvisible(false);
		myTileContainer = l;
		myTileContainer.name = "tileContainer";
		myContent.addChild(myTileContainer);

		smallWeatherIconMc = new AnimatedSprite(GlResources.getInstance().uiAtlas.getRegions("weather_icon"));
	}
	
	@Override
	protected void doInit() {

		mySwipeController = new CellScroller();
		mySwipeController.onPosition.add(onSwipeScrollX);
		mySwipeController.onSelectionChanged.add(onSwipeIndexChange);
		mySwipeController.flingEnabled = true;
		mySwipeController.consumed = true;
		mySwipeController.rightToLeft = true;
		// sideMargin is read once here, so later changes to it do not reach the scroller.
		mySwipeController.setOverscrollDistance(sideMargin);
		mySwipeController.attach(this);
        
		UnitFormatter.getInstance().onChange.add(onUnitSystemChange);
		LocaleManager.listeners.add(onLocaleChange);
		if(BuildFlags.debugMode){
			TimeUtils.onTimeChange.add(onDebugGmtChange);
		}

		// This delay is only a placeholder; updateLiveDateChangeTimer sets the real delay and
		// starts the timer.
		myLiveDateChangeTimer = new RsTimer(1000L);
		myLiveDateChangeTimer.getTickSignal().add(onLiveDateChangeTick);

		float scale = getStage().getViewController().getScale();
		float phoneHeight = (float)(Math.floor(48 * scale));
		// Height is 48 scaled pixels on phones and 70 otherwise, floored to whole pixels.
		setHeight(DisplayConfig.isPhone ? phoneHeight : (float)Math.floor(70*scale));
	}

	@Override
	protected void doDispose() {
		if(mySwipeController != null){
			mySwipeController.onSelectionChanged.remove(onSwipeIndexChange);
			mySwipeController.onPosition.remove(onSwipeScrollX);
			mySwipeController.detach();
			mySwipeController.stop();
			mySwipeController = null;
		}

		UnitFormatter.getInstance().onChange.remove(onUnitSystemChange);
		LocaleManager.listeners.remove(onLocaleChange);
		if(BuildFlags.debugMode){
			TimeUtils.onTimeChange.remove(onDebugGmtChange);
		}
		
		if(myLiveDateChangeTimer != null){
			myLiveDateChangeTimer.getTickSignal().remove(onLiveDateChangeTick);
			myLiveDateChangeTimer.stop();
		}
		
		myLocation = null;
	}

	@Override
	protected void doStageAdded(){
		super.doStageAdded();
		// The day outline is created at most once, and only on special devices without file
		// logging.
		if(DisplayConfig.isSpecialDevice && !AppLog.fileLogging && myDayOutline==null){
			myDayOutline = new DayOutline(this);
			myDayOutline.setVisible(false);
			addChild(myDayOutline);
		}
		
		// These listeners are added on every stage add and removed again in doStageRemoved.
		getStage().getViewController().getChanged().add(onSchemeChange);
		myMoment.onChange.add(onMomentChange);
		myLocation.onChange.add(onLocationChange);
		update();
		// Focus may have changed while the panel was off stage, so the key listener is synced now.
		updateFocusKeyListener();
	}
	
	@Override
	protected void doStageRemoved(){
		getStage().getViewController().getChanged().remove(onSchemeChange);
		myMoment.onChange.remove(onMomentChange);
		myLocation.onChange.remove(onLocationChange);
		if(myIsFocusKeyListened){
			getStage().getKeyDispatcher().remove(onKey);
			myIsFocusKeyListened=false;
		}
		super.doStageRemoved();
	}
	
	/**
	 * Throws if the location has no id, and returns without changes while the info is not loaded
	 * yet. Otherwise it re-arms the midnight timer, recomputes today and the day count, and
	 * invalidates everything so the next layout rebuilds the tiles.
	 */
	private void update ()  {
        if(myLocation.getId() == null){
            throw new RuntimeException("locationId is null");
        }
		if(myLocation.getInfo()==null){
			return;
		}
		updateLiveDateChangeTimer();
		myTodayDate = myLocation.weather.forecast.createTodayDate();
		myForecastDayCount = findForecastDayCount();
		invalidateAll();
	}

	@Override
	public void setVisible (boolean b)  {
        if(isVisible() != b){
			super.setVisible(b);
            if(parent != null){
                if(b == true){
					update();
                }
            }
        }
	}

	/**
	 * The side fields may not exist yet; updateContent calls this again once it creates them.
	 */
	private void updateColor(){
		if(getStage() == null){
			return;
		}
		ViewController evc = getStage().getViewController();
		if(myLeftField != null){
			myLeftField.setColor(evc.getIntValue("darkBackgroundColor"));
			myLeftField.setAlpha(evc.getFloatValue("darkBackgroundAlpha"));
		}
		if(myRightField != null){
			myRightField.setColor(evc.getIntValue("darkBackgroundColor"));
			myRightField.setAlpha(evc.getFloatValue("darkBackgroundAlpha"));
		}

		if(myDayOutline != null){
			myDayOutline.setColor(evc.getIntValue("focusColor"));
		}
	}

	/**
	 * The costly rebuild runs only when all or the size is invalid; selection, margins and hit
	 * rect are refreshed on every pass.
	 */
	@Override
	protected void doLayout (){
		if(!isVisible()){
			return;
		}
		if(getStage() == null){
			return;
		}
		float scale = getStage().getViewController().getScale();

        if(myIsAllInvalid || myIsSizeInvalid){
			// Minimum cell is 74 scaled pixels on phones; otherwise it is 94 in portrait and 114
			// in landscape.
			minCellWidth = (float)Math.floor(74 * scale);
			if(!DisplayConfig.isPhone){
				if(getStage().isPortrait()){
					minCellWidth = (float)(Math.floor(94 * scale));
				}
				else{
					minCellWidth = (float) Math.floor(114 * scale);
				}
			}

			// Leaves room for a peeking half cell. Width 800 with min 150 gives floor(725/150)=4
			// cells, cellWidth 800/4.5≈177.8 and endPadding ≈88.9.
			int pageCellCount	= (int) Math.floor((getWidth() - minCellWidth / 2) / minCellWidth);
			myDayCount			= myForecastDayCount;
			myCellWidth			= getWidth() / (pageCellCount + 0.5f);
			float endPadding		= myCellWidth / 2;

			// With a fixed width, or when the forecast fits, exactly one page of equal cells fills
			// the width. Three forecast days on a 4-cell page of 800 give 4 tiles of 200.
			if(isFixedWidth	|| myDayCount <= pageCellCount){
				myDayCount = pageCellCount;
				myCellWidth = getWidth() / pageCellCount;
				endPadding = 0;
			}
			if(myPageCellCount						!= pageCellCount){
				myPageCellCount						= pageCellCount;
			}
			
			myTileContainer.setHeight(getHeight());

			updateContent();
			
			// Validation lays out the tiles before their positions are used below.
			myTileContainer.validate();

			// In mirrored layout the container starts at the right edge; updateTileVisibility and
			// layoutMargins use the same offset.
			float containerDXFix = LocaleManager.mirrorLayout ? getWidth() : 0;
			myTileContainer.setX(containerDXFix);

			mySwipeController.setCellCount(myDayCount);
			mySwipeController.setCellSize(myCellWidth);
			mySwipeController.setVisibleCount(myPageCellCount);
			mySwipeController.setEndPadding(endPadding);
			mySwipeController.setViewportLength(getWidth());

			// Selection is resolved only after the tiles exist, then scrolled into view.
			updateSelection();
			revealSelectionFar();
		}
		layoutSelection();
		boolean verboseAnalytics = AppLog.verboseAnalytics;
		if(verboseAnalytics){
		}
		// The hit area always covers the whole panel; it is created once and then resized.
		if(getHitRect() == null){
			setHitRect(new Rectangle(0,0, getWidth(), getHeight()));
		}
		else{
			getHitRect().setWidth(getWidth());
			getHitRect().setHeight(getHeight());
		}
	}

    /**
     * Trims surplus tiles and then fills each slot from the current children, then the cache, then
     * new tiles. Each tile gets its width, flags and a Moment locked to its local day, starting at
     * today and advancing one day per tile.
     */
    private void updateContent() {
		float timeZoneFix = myLocation.getInfo().getTimeZone();
		long date = myTodayDate;
		int dayCount = myDayCount;
		Control container = myTileContainer;
		
		// Surplus tiles are only trimmed when the count is positive.
		if(dayCount != -1 && dayCount != 0){
			while(container.getChildren().size() > dayCount){
				container.removeChild(container.getChildAt(container.getChildren().size()-1));
			}
		}

		// The margins are created only once, and only if showSideFields is set at the first build.
		if(myLeftField == null && showSideFields){
			myLeftField = (ColorRect) createMargin();
			myLeftField.name = "leftMargin";
			myLeftField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myLeftField);

			myRightField = (ColorRect)createMargin();
			myRightField.name = "rightMargin";
			myRightField.setHeight(myTileContainer.getHeight());
			myContent.addChild(myRightField);
			updateColor();
		}

		float offset = 0;

		for (int i = 0; i < dayCount; i++) {
			DayTile day = null;
			if(i < container.getChildren().size()){
				day = (DayTile)container.getChildAt(i);
			}
			else{
				if(i < myDayTilesCache.size()){
					day = (DayTile) myDayTilesCache.get(i);
				}
				else{
					day = new DayTile(this);
					// isToday is set only at creation; because the cache is indexed by position,
					// the tile at 0 is always the one marked.
					day.isToday = (i == 0);
					day.setVisible(false);
					myDayTilesCache.add(day);
				}

				container.addChild(day);
			}
			
			if(day == null){
				AppLog.logSevere("ForecastPanel.updateContent(), tile is null, i="+i+", this.update skipped, date="+date);
				return;
			}
			
			// Tile widths are rounded per edge so the tiles cover the row without gaps
			float nextOffset = offset + myCellWidth;
			// With cellWidth 177.8 the edges fall at 0, 177, 355, 533, giving widths 177, 178,
			// 178.
			int w = (int) (Math.floor(nextOffset) - Math.floor(offset));
			offset = nextOffset;
			
			day.firstTile = (i == 0);
			day.lastTile = (i == dayCount - 1);
			day.setWidth(w);
			day.setHeight(myTileContainer.getHeight());
			// With limit 3 and 10 forecast days, tiles 3 to 9 are marked; padding tiles past the
			// forecast never are.
			day.limitedDay = myLimitedDayCount != -1 && i>=myLimitedDayCount && i<myForecastDayCount;

			Moment moment =  day.getMoment();
			moment.setTimeZone(timeZoneFix);
			moment.setLocalDay(date);
			// The lock keeps the tile's moment pinned to its day.
			moment.setLocalLock(true);
			moment.notifyChanged();
			
			day.invalidateContent();
			day.validate();
			
			date += 86400000L;
        }
		

		// Ends as dayCount × cellWidth.
		myTilesWidth = offset;
		
		layoutMargins();
		
		myTileContainer.invalidate();
		myTileContainer.validate();

        updateTilesVisibility();
    }

	/**
	 * Height 40 is temporary; the caller sets the real height.
	 */
	private ColorRect createMargin(){
        float scale = getStage().getViewController().getScale();

		ColorRect m = new ColorRect();
        m.setSize(sideMargin, 40);
        return m;
    }

    private void reflectScrollX(float x) {
		// Floored to whole pixels before moving the content.
		x  = (float)Math.floor(x);
        myScrolledContainer.setX(x);
        updateTilesVisibility();
    }

    /**
     * Tiles stay in myDayTilesCache, so the next updateContent re-adds and reconfigures them.
     */
    private void dropTiles() {
		Control container = myTileContainer;
		while(container.getChildren().size() != 0){
			container.removeChild(container.getChildAt(container.getChildren().size()-1));
        }
    }

    private void updateTilesVisibility(){
    	Control container = myTileContainer;
    	for(int i=0; i < myDayCount; i++){
        	DayTile tile = (DayTile)container.getChildAt(i);
			if(tile == null){
				AppLog.logSevere("ForecastPanel, tile missing, i="+i);
				continue;
			}
			// A pressed tile is left as it is so it is not hidden mid-press.
			if(tile.isPressed()){
				continue;
			}
            updateTileVisibility(tile);
        }
    }

    /**
     * Converts the tile to panel coordinates and shows it if any part overlaps 0 to width. Scroll
     * -300 with a tile at x 400, width 200 gives 100 to 300, so it is visible.
     */
    public void updateTileVisibility(DayTile t){
        float x1;
		if(LocaleManager.mirrorLayout){
			x1 = myScrolledContainer.getX() + getWidth() + t.getX();
		}
		else{
        	x1 =  myScrolledContainer.getX() + myTileContainer.getX() + t.getX();
		}
        float x2 = x1 + t.getWidth();
        boolean outVisible = false;
        float gapX = 0;
        float gapRight = 0;
        if(
    		x2 < 0 + gapX ||
    		x1 > getWidth() - gapRight
        ){
            //not visible
        }
        else{
        	outVisible = true;
        }
        
        boolean visible = outVisible;
        if(t.isVisible()!=visible){
            t.setVisible(visible);
            // A newly shown tile is validated, since it may have been skipped while hidden.
            if(visible) t.validate();
        }
    }

    /**
     * Places the left field just left of the tiles and the right one just after myTilesWidth;
     * mirrored layout measures both from the container's x instead.
     */
    private void layoutMargins(){
        boolean isFullLocaleMode = LocaleManager.mirrorLayout;
        if(myLeftField != null){
			float leftX = (float)Math.floor(-myLeftField.getWidth());
			if (isFullLocaleMode){
				leftX = (float) (myTileContainer.getX() - myTileContainer.getWidth() - Math.floor(myLeftField.getWidth()));
			}
			myLeftField.setX(leftX);

			float containerDX = (float)Math.floor(myTilesWidth);
			float rightX = containerDX;
			if (isFullLocaleMode){
				rightX = myTileContainer.getX();
			}
			myRightField.setX(rightX);

        }

    }

    /**
     * Returns early while the valid index is unchanged. If no tile exists at the index, the
     * selection becomes -1.
     */
    private void updateSelection(){
    	int currentIndex = findSelectedDayIndex();
    	if(mySelectedDayIndex!=-1 && mySelectedDayIndex==currentIndex){
    		return;
    	}

        int index = currentIndex;
        if(index != -1){
        	index = currentIndex;
        }

		DayTile selectedTile = null;
		if(index != -1  && myTileContainer.getChildren().size()!=0){
			selectedTile = (DayTile)myTileContainer.getChildAt(index);
		}
		if(mySelectedTile!=selectedTile){
			if(mySelectedTile!=null)
			{
				mySelectedTile.setSelected(false);
			}
			if(selectedTile!=null)
			{
				selectedTile.setSelected(true);
			}
			else{
				currentIndex = -1;
			}
			mySelectedTile = selectedTile;
			mySelectedDayIndex	= currentIndex;
			if(mySelectedTile!=null && myIsAutoSwipeToSelection){
				revealSelectionFar();
			}
			layoutSelection();
		}
	}

    /**
     * While the panel or a tile has focus, focus is moved onto the selected tile; if a tile had
     * focus but nothing is selected, the panel takes it.
     */
    private void layoutSelection(){
    	DayTile selectedTile = mySelectedTile;
        float scale = getStage().getViewController().getScale();
        int underlineHeight = (int)(2*scale);
		if(mySelectionUnderline != null){
			mySelectionUnderline.setVisible(selectedTile!=null);
			if(selectedTile!=null){
				int backHeight = underlineHeight;
				mySelectionUnderline.setX(selectedTile.getX() - selectedTile.paddingLeft);
				mySelectionUnderline.setY(this.getHeight() - backHeight);
				mySelectionUnderline.setSize(selectedTile.paddingRight + selectedTile.getWidth() + selectedTile.paddingLeft, backHeight);
			}
		}

		layoutMargins();
		if(myIsFocused || myIsTileFocused){
			if(mySelectedTile != null){
				mySelectedTile.setFocused(true);
			}
			else if(myIsTileFocused){
				setFocused(true);
			}
			
			if(myDayOutline != null){
				myDayOutline.update();
			}
		}
	}

    public void resetPage(){
		if(mySwipeController == null){
			AppLog.logSevere("ForecastPanel.resetPage(), mySwipeController missing, skipped");
			return;
		}
    	mySwipeController.scrollToPage(0);
    }
    
    /**
     * Returns the day offset between the Moment and today only when it falls inside the laid-out
     * tiles, else -1.
     */
    private int findSelectedDayIndex(){
		long timeSignal = myMoment.getCurrentLocalTime();
		long days = TimeUtils.diffDays(timeSignal, myTodayDate);
		if(days >= 0 && days <= myDayCount - 1){
			return (int)days;
		}
		return -1;
	}
	
    private int findForecastDayCount() {
		return myLocation.weather.forecast.findForecastDayCount();
	}

    public void setAutoSwipeToSelection (boolean b)  {
    	if(myIsAutoSwipeToSelection!=b){
    		myIsAutoSwipeToSelection = b;
    		if(b){
    			revealSelectionFar();
    		}
    	}
    }

    public void onTileTap(DayTile tile){
    	revealSelectionFar();
    }
    
    /**
     * A non-zero visibility moves the target cell up to a page minus one away from the selection,
     * in the direction of its sign. The result is clamped to the valid cell range before
     * scrolling.
     */
    private void revealSelectionFar(){
    	if(mySwipeController == null || mySelectedDayIndex==-1){
    		return;
    	}
    	int index = mySelectedDayIndex;
    	float visibility = mySwipeController.getCellVisibility(index);
    	
    	if(index == -1){
			mySwipeController.scrollToSelected();
    	}
    	else if(visibility!=0){
    		int newIndex = (int)(index + visibility*(myPageCellCount-1));
    		if(newIndex<0){
    			newIndex = 0;
    		}
    		if(newIndex>myDayCount-1){
    			newIndex = myDayCount-1;
    		}
    		mySwipeController.scrollToCell(newIndex);
    	}
    }

	private void updateLiveDateChangeTimer(){
		// Stopped first so that repeated calls to update() never leave two pending ticks.
		myLiveDateChangeTimer.stop();
		long localTime = TimeUtils.getLocalTimeAt(myMoment.getTimeZone());
		long delay = findNextDateDelayMs(localTime);
		myLiveDateChangeTimer.setDelay(delay);
		myLiveDateChangeTimer.start();
	}
	
	// Delay until one second after the next local midnight
	private long findNextDateDelayMs(long localTime){
		// At local 23:59:30 the target is 00:00:01 next day, giving a 31 s delay.
		long nextDate = TimeUtils.floorToDay(localTime) + 86400000L + 1000L;
		return nextDate - localTime;
	}
	
	/**
	 * -1 turns the marking off; tiles are detached so the next layout reconfigures them.
	 */
	public void setLimitedDayCount(int count){
		if(myLimitedDayCount != count){
			myLimitedDayCount = count;
			invalidateAll();
			dropTiles();
		}
	}
	
	public void setRoundTop(boolean roundTop){
		if(myIsRoundTop != roundTop){
			myIsRoundTop = roundTop;
			invalidateAll();
			dropTiles();
		}
	}
	
	public boolean isRoundTop(){
		return myIsRoundTop;
	}
	
	public Location getLocation(){
		return myLocation;
	}
	
	public Moment getMoment(){
		return myMoment;
	}


	public Control getTileContainer(){
		return myTileContainer;
	}
	
	/**
	 * Focus goes to the selected tile when there is one; the panel itself takes focus only when
	 * nothing is selected.
	 */
	@Override
	public void setFocused(boolean b){
		if(myIsFocused != b){
			if(b==false){
				super.setFocused(false);
			}
			else{
				if(mySelectedTile == null){
					super.setFocused(true);
				}
				else{
					mySelectedTile.setFocused(true);
				}
			}
			updateFocusKeyListener();
			invalidate();
		}
	}
	
	/**
	 * Records tile focus so onKey stays registered while a tile, rather than the panel, holds
	 * focus.
	 */
	public void afterTileFocused(boolean b){
		myIsTileFocused = b;
		
		updateFocusKeyListener();
	}
	
	private void updateFocusKeyListener(){
		if(getStage() == null){
			return;
		}

		boolean b = myIsFocused || myIsTileFocused;
		
		if(myIsFocusKeyListened != b){
			myIsFocusKeyListened = b;
			
			if(myDayOutline != null){
				myDayOutline.setVisible(b);
			}
			
			if(b){
				getStage().getKeyDispatcher().add(onKey);
			}
			else{
				getStage().getKeyDispatcher().remove(onKey);
			}
		}
	}
	
	public void setTimeBar(Control control){
		myTimeBar = control;
	}
	
	/**
	 * setTimeBar must have been called first.
	 */
	public int getTimeBarHeight(){
		return (int)myTimeBar.getHeight();
	}

	public DayTile getSelectedTile(){
		return mySelectedTile;
	}

}
