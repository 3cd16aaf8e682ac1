/*
 * onCreateView wires the bottom-bar buttons and the DrawingView callbacks, and onPhotoDataLoaded
 * waits for the view to be laid out before handing it the photo and a copy of the mask. Button
 * state is never tracked here: updateButtons reads it back from the view after each tool change,
 * undo or colour-removal event. Edits set the changed flag, which drives requiresBackup and
 * hasChanges. goNext builds the new mask through createMask, replaces the PhotoData's mask, sets
 * wantSky and asks the listener for the next step.
 */
package yo.skyeraser.ui.actions;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.locale.LocaleManager;

import app.R;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.ui.view.BottomBarButton;

/**
 * The sky eraser: the photo in a DrawingView with the eraser brush (blue pen), the colour remover
 * (tap a sky pixel, paint over the area with the red pen, apply) and undo. Next keeps the erased
 * area as the photo's sky mask and moves on to the horizon step.
 */
public class LevelFragment extends BaseEditFragment {
    /**
     * Set in onCreateView and cleared in onDestroyView; updateButtons, onPhotoDataLoaded,
     * showPhoto, goNext and recycle check it for null, but the button actions do not.
     */
    private DrawingView drawingView;
    private ViewGroup guideSection;
    private BottomBarButton eraserButton;
    private BottomBarButton colorRemoverButton;
    private BottomBarButton redPenButton;
    private BottomBarButton applyButton;
    private BottomBarButton undoButton;
    private Button nextButton;
    /**
     * Set by any edit, colour-removal path or applied removal, and never reset in this class.
     */
    private boolean changed;

    public LevelFragment() {
        super("LevelFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the forward item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        drawingView = (DrawingView) view.findViewById(R.id.drawing_view);
        drawingView.setContext(getActivity());
        guideSection = (ViewGroup) view.findViewById(R.id.guide_section);

        eraserButton = setupButton(view, R.id.eraser_button, R.drawable.ic_brush_blue, "Eraser", v -> startEraser());
        colorRemoverButton = setupButton(view, R.id.color_remover_button, R.drawable.ic_color_remover, "Color", v -> startColorRemover());
        redPenButton = setupButton(view, R.id.red_pen_button, R.drawable.ic_brush_red, "Brush", v -> drawingView.finishSkyPixelSelection());
        applyButton = setupButton(view, R.id.apply_button, R.drawable.ic_apply, "Apply", v -> applyColorRemoval());
        undoButton = setupButton(view, R.id.undo_button, R.drawable.ic_undo, "Undo", v -> drawingView.undo());
        // Brush, Apply and Undo start disabled, since no sky colour is picked and there is nothing
        // to undo yet.
        redPenButton.setEnabled(false);
        applyButton.setEnabled(false);
        undoButton.setEnabled(false);

        nextButton = (Button) view.findViewById(R.id.button);
        nextButton.setText(LocaleManager.translate("Next"));
        nextButton.setOnClickListener(v -> goNext());

        // Every edit reported by the view marks the fragment as changed.
        drawingView.setOnEditEventListener(() -> changed = true);
        drawingView.setColorKillerUiCallback(new DrawingView.ColorKillerUiCallback() {
            @Override
            public void onSkyColorSelected() {
                // The removed colour is shown; the red pen now marks where it is removed.
                drawingView.finishSkyPixelSelection();
                redPenButton.setEnabled(true);
                applyButton.setEnabled(true);
                showHint(guideSection, LocaleManager.translate("Paint over the area where the color should be removed"), 3000);
            }

            @Override
            public void onColorKillPathAdded() {
                changed = true;
                updateButtons();
            }

            @Override
            public void onRedPathRejected() {
                showHint(guideSection, LocaleManager.translate("Tap the sky first"), 3000);
            }

            @Override
            public void onColorKillStarted() {
                showProgress2();
            }

            @Override
            public void onColorKillFinished() {
                hideProgress2();
                changed = true;
                updateButtons();
            }

            @Override
            public void onUndoStackEmpty() {
                updateButtons();
            }

            @Override
            public void onUndoStarted() {
                // Undo is disabled while an undo runs, so another tap cannot start a second one;
                // onUndoFinished enables it again from canUndo.
                undoButton.setEnabled(false);
            }

            @Override
            public void onUndoFinished() {
                updateButtons();
            }
        });
        return view;
    }

    /**
     * Finds a bottom-bar button in root, gives it its icon, translated caption and click listener,
     * and returns it for storing in a field.
     */
    private BottomBarButton setupButton(View root, int id, int icon, String caption, View.OnClickListener listener) {
        BottomBarButton button = (BottomBarButton) root.findViewById(id);
        button.setButtonDrawable(icon);
        button.setCaption(LocaleManager.translate(caption));
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Brush and Apply are enabled only while a colour-kill mask is pending, and Undo follows
     * canUndo.
     */
    private void updateButtons() {
        if (drawingView == null) return;
        undoButton.setEnabled(drawingView.canUndo());
        boolean colorMode = drawingView.hasColorKillMask();
        redPenButton.setEnabled(colorMode);
        applyButton.setEnabled(colorMode);
    }

    public void startEraser() {
        if (!drawingView.isPhotoLoaded()) return;
        // A pending colour removal is committed before the eraser takes over, so switching tools
        // does not drop it.
        if (drawingView.hasColorKillMask()) {
            drawingView.commitColorKill();
        }
        drawingView.startBluePen();
        updateButtons();
    }

    public void startColorRemover() {
        if (!drawingView.isPhotoLoaded()) return;
        // Only arms sky-pixel picking; Brush and Apply stay as they are until onSkyColorSelected
        // enables them.
        drawingView.startColorKillPixel();
        showHint(guideSection, LocaleManager.translate("Tap the sky"), 3000);
    }

    public void applyColorRemoval() {
        // Does nothing without a loaded photo or a pending colour-kill mask.
        if (!drawingView.isPhotoLoaded() || !drawingView.hasColorKillMask()) return;
        drawingView.commitColorKill();
        changed = true;
        updateButtons();
    }

    public DrawingView getDrawingView() {
        return drawingView;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        super.onPhotoDataLoaded(data);
        if (data == null || data.photo == null || drawingView == null) return;
        // The view must have its size before the photo is fitted into it.
        if (drawingView.getWidth() == 0) {
            drawingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (right - left == 0) return;
                    v.removeOnLayoutChangeListener(this);
                    showPhoto(data);
                }
            });
        } else {
            showPhoto(data);
        }
    }

    private void showPhoto(PhotoData data) {
        // Prevents showing the photo twice, e.g. when both the layout listener and a later load
        // reach here. A recycled source bitmap is skipped.
        if (drawingView == null || drawingView.isPhotoLoaded() || data.photo == null || data.photo.isRecycled()) return;
        drawingView.setPhotoRotation(0);
        // The view recycles the mask it is given, so it gets a copy.
        Bitmap mask = data.mask != null && !data.mask.isRecycled() ? data.mask.copy(Bitmap.Config.ARGB_8888, true) : null;
        drawingView.setPhoto(data.photo, mask);
        // The eraser is the tool that is active when the photo appears.
        drawingView.startBluePen();
        updateButtons();
        showHint(guideSection, LocaleManager.translate("Erase the sky"), 3000);
    }

    /**
     * The erased area as a mask of the photo's size: opaque red where the sky is erased,
     * transparent elsewhere.
     */
    public Bitmap createMask() {
        // A pending colour removal is committed first, so it becomes part of the returned mask.
        if (drawingView.hasColorKillMask()) {
            drawingView.commitColorKill();
        }
        Bitmap reds = drawingView.getResultMask();
        if (reds == null) return null;
        int w = reds.getWidth();
        int h = reds.getHeight();
        int[] pixels = new int[w * h];
        reds.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean any = false;
        // Any pixel with non-zero alpha becomes opaque red and every other pixel becomes fully
        // transparent. This turns partial brush alpha into a plain on/off mask.
        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(pixels[i]) != 0) {
                pixels[i] = 0xffff0000;
                any = true;
            } else {
                pixels[i] = 0;
            }
        }
        // When nothing was erased, the result is null rather than an empty bitmap; goNext then
        // turns wantSky off.
        if (!any) return null;
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mask.setPixels(pixels, 0, w, 0, 0, w, h);
        return mask;
    }

    private void goNext() {
        PhotoData data = getPhotoData();
        if (data == null || drawingView == null || !drawingView.isPhotoLoaded()) return;
        Bitmap mask = createMask();
        // The old mask is recycled only when it is a different, live bitmap; showPhoto gave the
        // view a copy, so the view's own mask is not affected.
        if (data.mask != null && data.mask != mask && !data.mask.isRecycled()) {
            data.mask.recycle();
        }
        data.mask = mask;
        // The landscape wants the weather sky exactly when some sky was erased.
        data.landscapeInfo.getManifest().getDefaultView().setWantSky(mask != null);
        getListener().goToStep(3);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first, so only this step's forward item is shown.
        menu.clear();
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward) {
            goNext();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void recycle() {
        super.recycle();
        // drawingView is null after onDestroyView, so recycle does not fail when it runs after
        // that.
        if (drawingView != null) {
            drawingView.recycle();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        drawingView = null;
    }

    @Override
    public boolean requiresBackup() {
        return changed;
    }

    @Override
    public boolean hasChanges() {
        return changed;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Erase the sky");
    }
}
