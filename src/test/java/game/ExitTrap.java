/*
 * Runs an action under a temporary SecurityManager whose checkExit throws, so System.exit in app
 * code raises an Exit carrying the status instead of ending the JVM. status walks the cause chain,
 * since the Exit may reach it wrapped in another exception. The finally removes the manager
 * whatever happens.
 */
package game;

/** Runs app code that ends in System.exit with the exit trapped, so the test's JVM goes on. */
public final class ExitTrap {
    public interface Action {
        void run() throws Exception;
    }

    /**
     * Extending SecurityException keeps Exit unchecked, so it passes through app code that
     * declares no exceptions.
     */
    private static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** The status System.exit was called with, or null when the action did not exit. */
    @SuppressWarnings("removal")
    public static Integer status(Action action) throws Exception {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            action.run();
            return null;
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof Exit) {
                    return ((Exit) t).status;
                }
            }
            // An exception with no Exit anywhere in its chain is rethrown unchanged.
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
    }
}
