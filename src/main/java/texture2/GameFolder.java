/*
 * Maps each game constant to a relative storage folder path, which getFolder returns unchanged.
 */
package texture2;

public enum GameFolder {
    
    GTA_SA("Android_unprotected/data/com.rockstargames.gtasa/files/texdb"),
    GTA_VC("Android/data/com.rockstargames.gtavc");

    private final String folder;
    
    private GameFolder(final String folder) {
        this.folder = folder;
    }

    public final String getFolder() {
        return this.folder;
    }
}
