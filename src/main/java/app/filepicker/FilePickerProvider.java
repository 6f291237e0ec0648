/*
 * Static entry point that returns a new version-appropriate FilePicker on each call through
 * FilePicker.holder.
 */
package app.filepicker;

public abstract class FilePickerProvider {
    static {
        FilePicker.PickerHolder holder = FilePicker.holder;
    }

    public static FilePicker getPicker() {
        return FilePicker.holder.getImplementation();
    }
}
