package com.dorvodex.carkit;

import java.security.Permission;

/** Catches System.exit on any thread, so a test sees the app end its process instead of suffering it. */
public final class ExitTrap extends SecurityManager {
    public static final class Exit extends SecurityException {
        Exit() {
            super("System.exit");
        }
    }

    private volatile boolean exited;

    /** Installs a trap; every System.exit from now on throws Exit and is counted. */
    public static ExitTrap install() {
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        return trap;
    }

    public boolean exited() {
        return exited;
    }

    public void uninstall() {
        System.setSecurityManager(null);
    }

    @Override
    public void checkExit(int status) {
        exited = true;
        throw new Exit();
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
