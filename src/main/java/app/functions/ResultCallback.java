/*
 * Single-method callback through which a chooser hands back its value of type T.
 */
package app.functions;

/**
 * Receives the result of a picker, such as the folder chosen in FilePicker.chooseCache.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
