package app.plugin;

import org.acra.config.CoreConfiguration;
import org.acra.plugins.Plugin;

public abstract class PluginFilter {
    /**
     * Default acceptance check for a plugin; accepts every plugin.
     */
    public static boolean accept(Plugin anyPluginClass, CoreConfiguration config){
        // Both arguments are ignored, so every plugin is accepted for any configuration.
        return true;
    }
}
