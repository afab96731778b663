/*
 * Takes one snapshot of total and free space on the app's storage volume and the summed size of
 * the given files or folders. It reports them as bytes, readable strings and whole percentages of
 * the total.
 */
package air.Novinarnica.download;

import android.content.Context;

import java.io.File;

public class StorageStats {
	private final long total;
	private final long free;
	private final long used;
	
	public StorageStats (Context context, File[] usedFiles) {
		total = ReadFile.getTotalSpace(context);
		free = ReadFile.getFreeSpace(context);
		
		long used = 0;
		for (File file: usedFiles) 
			used += ReadFile.getUsedSpace(context, file);
		
		this.used = used;
	}
	
	public long getTotal () {
		return total;
	}
	
	public long getFree () {
		return free;
	}
	
	public long getOccupied () {
		return total - free;
	}
	
	public long getUsed () {
		return used;
	}
	
	public String getTotalString () {
		return ReadFile.toHumanFriendlySize(getTotal());
	}
	
	public String getFreeString () {
		return ReadFile.toHumanFriendlySize(getFree());
	}
	
	public String getOccupiedString () {
		return ReadFile.toHumanFriendlySize(getOccupied());
	}
	
	public String getUsedString () {
		return ReadFile.toHumanFriendlySize(getUsed());
	}
	
	public int getFreePercent () {
		// Truncates toward zero, so 333 free of 1000 gives 33, and getOccupiedPercent gives 67.
		return (int) (getFree() * 1.f / getTotal() * 100);
	}
	
	public int getOccupiedPercent () {
		return 100 - getFreePercent();
	}
	
	/**
	 * Counts only usedFiles, so it can be far below getOccupiedPercent.
	 */
	public int getUsedPercent () {
		return (int) (getUsed() * 1.f / getTotal() * 100);
	}
}
