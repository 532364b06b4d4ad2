// Stand-in for the Filepicker library (not served by the registries here). The app registers no
// upload callbacks, so there is nothing to release.
package io.filepicker;

public class Filepicker {
    public static void unregistedLocalFileUploadCallbacks() {
    }
}
