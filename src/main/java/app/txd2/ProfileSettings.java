/*
 * Parses a category line once, in the constructor, into a name and an id. The raw text is kept, so
 * an unchanged line is written back exactly as read. updateLine rebuilds source from the current
 * name and id.
 */
package app.txd2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One category line of a cache's txt, a line that starts with "cat", such as cat "Trees" id=2.
 * A line read from the txt is kept as its source and written back as it was; updateLine builds
 * the line of a new category. A part the line lacks leaves the name empty or the id 0.
 */
public class ProfileSettings {
    private static final Pattern ID = Pattern.compile("\\bid=(\\d+)");

    private String source;
    private String name = "";
    private int id;

    public ProfileSettings(String line) {
        source = line;
        int start = line.indexOf('"');
        // For cat "Trees" id=2, start is 4 and end is 10, giving Trees. With no quote at all,
        // start and end are both -1, and the check below rejects them.
        int end = line.indexOf('"', start + 1);
        if (start >= 0 && end > start) {
            name = line.substring(start + 1, end);
        }
        Matcher matcher = ID.matcher(line);
        if (matcher.find()) {
            // An id too large for an int makes parseInt throw NumberFormatException out of the
            // constructor.
            id = Integer.parseInt(matcher.group(1));
        }
    }

    /**
     * A new category of the cache of the given game; both games write the same line.
     */
    public ProfileSettings(int id, String name, String game) {
        // game is not stored, and source stays null until updateLine is called.
        this.id = id;
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void updateLine() {
        source = "cat \"" + name + "\" id=" + id;
    }
}
