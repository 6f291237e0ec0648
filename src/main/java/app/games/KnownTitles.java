/*
 * Holds two fixed name lists in one eagerly created singleton. The lists come from Arrays.asList,
 * so add and remove throw, and set would change the copy every caller shares.
 */
package app.games;

import java.util.Arrays;
import java.util.List;

/**
 * The cache .txt names the games ship, as the file picker lists them: SA and VC (menu.txt is in
 * both).
 */
public final class KnownTitles {
    /**
     * Created when the class loads, and the private constructor keeps it the only instance.
     */
    public static final KnownTitles INSTANCE = new KnownTitles();

    private final List<String> saTitles = Arrays.asList("cutscene.txt", "gta_int.txt", "gta3.txt", "menu.txt", "mobile.txt", "player.txt", "playerhi.txt", "txd.txt", "samp.txt", "gui.txt");
    private final List<String> vcTitles = Arrays.asList("gamemisc.txt", "gta3hi.txt", "gta3img.txt", "hud.txt", "menu.txt");

    private KnownTitles() {
    }

    public List<String> getSaTitles() {
        return saTitles;
    }

    public List<String> getVcTitles() {
        return vcTitles;
    }
}
