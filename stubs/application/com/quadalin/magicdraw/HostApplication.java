package com.quadalin.magicdraw;

import java.util.Arrays;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Stand-in for the host application that the launchers start with <code>-application</code>. It prints the
 * arguments it was handed and the configuration areas and bundles it runs with.
 */
public class HostApplication implements IApplication {

    @Override
    public Object start(IApplicationContext context) {
        Object args = context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        System.out.println("Host application arguments: "
                + (args instanceof String[] ? Arrays.toString((String[]) args) : args));
        System.out.println("Configuration area: " + System.getProperty("osgi.configuration.area"));
        System.out.println("Shared configuration area: " + System.getProperty("osgi.sharedConfiguration.area"));
        System.out.println("Bundles: " + System.getProperty("osgi.bundles"));
        return IApplication.EXIT_OK;
    }

    @Override
    public void stop() {
        // nothing to stop
    }
}
