/*
 * No-op progress callbacks; subclasses override only what they need.
 */
package air.Novinarnica.download;

public class UpdateListener {
	public void fileLenght (long fileLenght) { }
	public void current (int current) { }
}
