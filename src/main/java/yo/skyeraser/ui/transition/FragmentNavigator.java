/*
 * Static helpers that put one screen at a time into the single container
 * R.id.sky_eraser_fragment_container. Each public show method builds a new fragment and packs its
 * exit flags, and sometimes a preview mode, into a Bundle. All of them end in commitFragment,
 * which replaces the container's content (or, for photos, adds on top of it) in one transaction
 * and can push it onto the back stack. An entry pushed with firstInStack is tagged, so
 * showFirstFragment can later pop back through it.
 */
package yo.skyeraser.ui.transition;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.R;
import yo.skyeraser.ui.actions.EraseChoiceFragment;
import yo.skyeraser.ui.actions.HorizonLevelFragment;
import yo.skyeraser.ui.actions.LevelFragment;
import yo.skyeraser.ui.actions.OptionsFragment;
import yo.skyeraser.ui.actions.PhotoFragment;
import yo.skyeraser.ui.actions.PreviewFragment;
import yo.skyeraser.ui.actions.PreviewFragment2;
import yo.skyeraser.ui.actions.SelectActionFragment;
import yo.skyeraser.ui.actions.SettingsFragment;

public class FragmentNavigator {
    /**
     * Back stack name shared by commitFragment, which writes it, and showFirstFragment, which pops
     * to it. Entries pushed without firstInStack get a null name and can't be found by it.
     */
    private static final String firstFragmentTag = "first_fragment";

    /**
     * Both boolean keys are always written, so a receiving fragment finds each key present whether
     * the flag is on or off.
     */
    private static Bundle createArgs(boolean saveOnExit, boolean finishOnExit)
    {
        Bundle args = new Bundle();
        args.putBoolean("arg_save_on_exit", saveOnExit);
        args.putBoolean("arg_finish_on_exit", finishOnExit);
        return args;
    }

    /**
     * Same as createArgs with finishOnExit fixed to false.
     */
    private static Bundle createSaveArgs(boolean saveOnExit)
    {
        return createArgs(saveOnExit, false);
    }

    /**
     * The editor screen is a SelectActionFragment that never saves on exit and always finishes on
     * exit. Note the parameter order here is firstInStack then addToBackStack, the reverse of
     * showLevel.
     */
    public static void showEditor(FragmentManager manager, boolean firstInStack, boolean addToBackStack)
    {
        FragmentNavigator.addFragmentWithArgs(manager, new SelectActionFragment(), createArgs(false, true), addToBackStack, firstInStack);
    }

    public static void showOptionsDefault(FragmentManager manager, boolean firstInStack, boolean addToBackStack, boolean saveOnExit)
    {
        showOptions(manager, firstInStack, addToBackStack, saveOnExit, false);
    }

    public static void showPreview(FragmentManager manager, boolean firstInStack, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit)
    {
        PreviewFragment preview = new PreviewFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        // preview_mode is stored next to the exit flags in the same Bundle; the preview fragment
        // receives mode 3 here.
        args.putInt("preview_mode", 3);
        FragmentNavigator.addFragmentWithArgs(manager, preview, args, addToBackStack, firstInStack);
    }

    public static void showOptions(FragmentManager manager, boolean firstInStack, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit)
    {
        OptionsFragment fragment = new OptionsFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        addFragmentWithArgs(manager, fragment, args, addToBackStack, firstInStack);
    }

    /**
     * Shows a HorizonLevelFragment with preview mode 2 and finishOnExit false. It is always pushed
     * onto the back stack and never tagged as the first entry.
     */
    public static void showPreviewNoSave(FragmentManager manager, boolean saveOnExit)
    {
        HorizonLevelFragment fragment = new HorizonLevelFragment();
        Bundle args = createSaveArgs(saveOnExit);
        args.putInt("preview_mode", 2);
        addFragmentWithArgs(manager, fragment, args, true, false);
    }

    /**
     * Parameter order is addToBackStack then firstInStack. The order is forwarded unchanged to
     * showLevelFragment, with finishOnExit false.
     */
    public static void showLevel(FragmentManager manager,
                                 boolean addToBackStack,
                                 boolean firstInStack)
    {
        FragmentNavigator.showLevelFragment(manager, addToBackStack, firstInStack, false);
    }

    public static void showLevelFragment(FragmentManager manager, boolean addToBackStack, boolean firstInStack, boolean finishOnExit)
    {
        LevelFragment fragment = new LevelFragment();
        FragmentNavigator.addFragmentWithArgs(manager, fragment, createArgs(false, finishOnExit), addToBackStack, firstInStack);
    }

    /**
     * Settings are always pushed onto the back stack and never tagged, so back returns to the
     * screen underneath.
     */
    public static void showSettings(FragmentManager manager, boolean saveOnExit, boolean finishOnExit)
    {
        SettingsFragment settings = new SettingsFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        addFragmentWithArgs(manager, settings, args, true, false);
    }

    public static void showSettingsDefault(FragmentManager manager, boolean saveOnExit)
    {
        showSettings(manager, saveOnExit, false);
    }

    public static void showPreviewDefault(FragmentManager manager, boolean firstInStack, boolean addToBackStack, boolean saveOnExit)
    {
        showPreview(manager, firstInStack, addToBackStack, saveOnExit, false);
    }

    /**
     * Passing null args means commitFragment skips setArguments, so the fragment keeps whatever
     * arguments it already has (none for a new instance).
     */
    private static void addFragment(FragmentManager manager, Fragment fragment,
                                    boolean addToBackStack, boolean firstInStack)
    {
        addFragmentWithArgs(manager, fragment, null, addToBackStack, firstInStack);
    }

    /**
     * Always replaces the container's current fragment. Only commitFragment's direct callers can
     * choose add instead.
     */
    private static void addFragmentWithArgs(FragmentManager manager,
                                            Fragment fragment,
                                            Bundle args, boolean addToBackStack,
                                            boolean firstInStack)
    {
        FragmentNavigator.commitFragment(manager, fragment, args, addToBackStack, firstInStack, true);
    }

    private static void commitFragment(FragmentManager manager,
                                       Fragment fragment,
                                       Bundle args,
                                       boolean addToBackStack, boolean firstInStack, boolean shouldReplace)
    {
        // A null Bundle leaves the fragment's arguments untouched rather than clearing them.
        if (args != null) {
            fragment.setArguments(args);
        }

        FragmentTransaction transaction = manager.beginTransaction();
        setTransaction(transaction);

        // replace removes every fragment currently in the container before inserting this one. add
        // keeps them, so the new fragment is drawn above the earlier one, which stays attached.
        if (shouldReplace) {
            transaction.replace(R.id.sky_eraser_fragment_container, fragment);
        } else {
            transaction.add(R.id.sky_eraser_fragment_container, fragment);
        }

        // The first fragment's back stack entry is tagged so it can be popped back to later
        if (addToBackStack) {
            transaction.addToBackStack(firstInStack ? firstFragmentTag : null);
        }

        // Commit the transaction
        transaction.commit();
    }

    private static void setTransaction(FragmentTransaction transaction) {
        // No custom transaction animations are set
    }


    /**
     * The intro is an EraseChoiceFragment with no arguments, never tagged as first.
     */
    public static void showIntro(FragmentManager manager, boolean addToBackStack)
    {
        addFragment(manager, new EraseChoiceFragment(),
                addToBackStack, false);
    }

    public static void showFirstFragment(FragmentManager manager) {
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the tagged entry itself is popped
        // too. The stack returns to its state before the first tagged fragment was pushed. The pop
        // is asynchronous, and nothing is popped if no entry carries the tag.
        manager.popBackStack(firstFragmentTag, 1);
    }

    public static void showHorizonPhoto(FragmentManager manager, int mode, int horizonLevel, Bitmap bitmap) {
        // The bitmap goes to the fragment through a setter, not the Bundle, so it is not part of
        // the saved arguments.
        PhotoFragment f = new PhotoFragment();
        f.setBitmap(bitmap);
        Bundle args = new Bundle();
        args.putInt("preview_mode", mode);
        // -1 means "no horizon": the horizonLevel key is left out entirely, so the fragment sees a
        // missing key instead of -1.
        if (horizonLevel != -1 ) {
            args.putInt("horizonLevel", horizonLevel);
        }
        // Uses add rather than replace (last argument false) and always pushes onto the back
        // stack, so back removes the photo and reveals the fragment below.
        FragmentNavigator.commitFragment(manager, f, args, true, false, false);
    }

    public static void showPhoto(FragmentManager manager, int mode, Bitmap bitmap) {
        // Passes -1 so no horizon level goes into the arguments.
        showHorizonPhoto(manager, mode, -1, bitmap);
    }
}
