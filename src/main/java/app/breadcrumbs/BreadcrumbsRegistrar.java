/*
 * Handler registration here only logs that breadcrumbs handlers could not be registered, and the
 * handler passed in is ignored.
 */
package app.breadcrumbs;

import logging.TextureSource;

public class BreadcrumbsRegistrar implements BreadcrumbsSource {
    @Override
    public void registerHandler(BreadcrumbsHandler handler) {
        TextureSource.getInstance().log( "Could not register handler for breadcrumbs events.");
    }
}
