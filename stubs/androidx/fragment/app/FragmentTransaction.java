// Stand-in for androidx.fragment (an AAR, not served as a jar): FragmentTransaction, a list of fragment
// operations run by its FragmentManager, and put on the back stack when asked.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction implements FragmentManager.BackStackEntry {
    public static final int TRANSIT_NONE = 0;
    public static final int TRANSIT_UNSET = -1;
    public static final int TRANSIT_FRAGMENT_OPEN = 4097;
    public static final int TRANSIT_FRAGMENT_CLOSE = 8194;
    public static final int TRANSIT_FRAGMENT_FADE = 4099;

    static final int ADD = 1, REPLACE = 2, REMOVE = 3, HIDE = 4, SHOW = 5, DETACH = 6, ATTACH = 7;

    static final class Op {
        final int cmd;
        final Fragment fragment;
        final List<Fragment> replaced = new ArrayList<>();

        Op(int cmd, Fragment fragment) {
            this.cmd = cmd;
            this.fragment = fragment;
        }
    }

    private final FragmentManager manager;
    final ArrayList<Op> ops = new ArrayList<>();
    private boolean addToBackStack;
    private String name;
    private boolean committed;
    private int transition;
    private int id = -1;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return doAdd(0, fragment, tag, ADD);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return doAdd(containerViewId, fragment, null, ADD);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return doAdd(containerViewId, fragment, tag, ADD);
    }

    /**
     * Unlike androidx, which throws IllegalArgumentException when replace gets a container ID of
     * 0, this stub queues the replace anyway.
     */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return doAdd(containerViewId, fragment, null, REPLACE);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        return doAdd(containerViewId, fragment, tag, REPLACE);
    }

    private FragmentTransaction doAdd(int containerViewId, Fragment fragment, String tag, int cmd) {
        if (fragment == null) throw new NullPointerException("fragment");
        if (tag != null) {
            if (fragment.tag != null && !tag.equals(fragment.tag)) {
                throw new IllegalStateException("Can't change tag of fragment " + fragment);
            }
            fragment.tag = tag;
        }
        if (containerViewId != 0) {
            if (fragment.containerId != 0 && fragment.containerId != containerViewId && fragment.isAdded()) {
                throw new IllegalStateException("Can't change container ID of fragment " + fragment);
            }
            fragment.containerId = containerViewId;
        }
        ops.add(new Op(cmd, fragment));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(REMOVE, fragment));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ops.add(new Op(HIDE, fragment));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        ops.add(new Op(SHOW, fragment));
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        ops.add(new Op(DETACH, fragment));
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        ops.add(new Op(ATTACH, fragment));
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        addToBackStack = true;
        this.name = name;
        return this;
    }

    /**
     * The value is stored, but run and reverse never read it, so no transition plays, unlike
     * androidx.
     */
    public FragmentTransaction setTransition(int transit) {
        transition = transit;
        return this;
    }

    /**
     * Animations are ignored in this stub; androidx records them for the fragments' enter and
     * exit.
     */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        return this;
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        return this;
    }

    /**
     * The flag is ignored here; androidx records it and lets the ops be reordered.
     */
    public FragmentTransaction setReorderingAllowed(boolean reorderingAllowed) {
        return this;
    }

    /**
     * The shared element is dropped here; androidx records the view's transition name against the
     * given name.
     */
    public FragmentTransaction addSharedElement(android.view.View sharedElement, String name) {
        return this;
    }

    public boolean isEmpty() {
        return ops.isEmpty();
    }

    public int commit() {
        return commitInternal(false);
    }

    public int commitAllowingStateLoss() {
        return commitInternal(true);
    }

    /**
     * androidx throws IllegalStateException when commitNow follows addToBackStack; this stub runs
     * the ops and adds the entry to the back stack.
     */
    public void commitNow() {
        checkOnce();
        if (manager.isStateSaved()) throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
        manager.runNow(this);
    }

    public void commitNowAllowingStateLoss() {
        checkOnce();
        manager.runNow(this);
    }

    private int commitInternal(boolean allowStateLoss) {
        checkOnce();
        id = manager.enqueue(this, allowStateLoss);
        return addToBackStack ? id : -1;
    }

    private void checkOnce() {
        if (committed) throw new IllegalStateException("commit already called");
        committed = true;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    void run() {
        for (Op op : ops) {
            Fragment f = op.fragment;
            switch (op.cmd) {
                case ADD:
                    manager.addFragment(f);
                    break;
                case REPLACE:
                    for (Fragment old : manager.fragmentsIn(f.containerId)) {
                        if (old == f) continue;
                        op.replaced.add(old);
                        manager.removeFragment(old);
                    }
                    if (!f.isAdded()) manager.addFragment(f);
                    break;
                case REMOVE:
                    manager.removeFragment(f);
                    break;
                case HIDE:
                    manager.showFragment(f, false);
                    break;
                case SHOW:
                    manager.showFragment(f, true);
                    break;
                case DETACH:
                    manager.detachFragment(f);
                    break;
                case ATTACH:
                    manager.attachFragment(f);
                    break;
            }
        }
        if (addToBackStack) manager.addToBackStack(this);
    }

    void reverse() {
        for (int i = ops.size() - 1; i >= 0; i--) {
            Op op = ops.get(i);
            Fragment f = op.fragment;
            switch (op.cmd) {
                case ADD:
                    manager.removeFragment(f);
                    break;
                case REPLACE:
                    manager.removeFragment(f);
                    for (Fragment old : op.replaced) manager.addFragment(old);
                    break;
                case REMOVE:
                    manager.addFragment(f);
                    break;
                case HIDE:
                    manager.showFragment(f, true);
                    break;
                case SHOW:
                    manager.showFragment(f, false);
                    break;
                case DETACH:
                    manager.attachFragment(f);
                    break;
                case ATTACH:
                    manager.detachFragment(f);
                    break;
            }
        }
    }
}
