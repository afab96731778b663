/*
 * Callbacks for download progress, cancellation, error and success.
 */
package air.Novinarnica.download;

public interface DownloadListener {
    public abstract void onProgressUpdate(int percent, boolean complete);

    public abstract void onCancelled();

    public abstract void onError();

    public abstract void onSuccess();
}
