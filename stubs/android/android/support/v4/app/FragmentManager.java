/*
 * Stand-in for android.support.v4.app.FragmentManager (Android support library v4). The first
 * commit also calls three of its members by their shrunk names: d() = getBackStackEntryCount(),
 * a(int) = getBackStackEntryAt(int), BackStackEntry.h() = BackStackEntry.getName(). Each call goes
 * to the framework's android.app.FragmentManager of the host activity.
 */
package android.support.v4.app;

public class FragmentManager {

    public static final int POP_BACK_STACK_INCLUSIVE = android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;

    /**
     * One entry of the back stack.
     */
    public interface BackStackEntry {
        /**
         * The name given to FragmentTransaction.addToBackStack.
         */
        String getName();
    }

    private final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }

    public int getBackStackEntryCount() {
        return mManager.getBackStackEntryCount();
    }

    /**
     * Index 0 is the bottom of the stack.
     */
    public BackStackEntry getBackStackEntryAt(int index) {
        final android.app.FragmentManager.BackStackEntry entry = mManager.getBackStackEntryAt(index);
        // A new wrapper is made on each call, so two calls for one index give different objects,
        // unlike the support library; compare entries by getName().
        return new BackStackEntry() {
            @Override
            public String getName() {
                return entry.getName();
            }
        };
    }

    /**
     * Pops the top entry; runs asynchronously, so the count changes only after the main thread
     * has run the pending operations.
     */
    public void popBackStack() {
        mManager.popBackStack();
    }

    /**
     * Pops every entry above the one with this name, and that one too with
     * POP_BACK_STACK_INCLUSIVE; asynchronous like popBackStack().
     */
    public void popBackStack(String name, int flags) {
        mManager.popBackStack(name, flags);
    }
}
