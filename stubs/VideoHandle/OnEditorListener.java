// Stand-in for the EpMedia library's OnEditorListener: outcome of an EpEditor run.
package VideoHandle;

/** Called from EpEditor's worker thread, never the UI thread. */
public interface OnEditorListener {

    void onSuccess();

    void onFailure();

    /** progress is 0..1. */
    void onProgress(float progress);
}
