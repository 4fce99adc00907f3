package za.co.zalrenor.main;

/**
 * Independent flags, all false until set.
 */
public class StateFlags {
	public boolean isEnabled = false;
	public boolean isActive = false;
	public boolean isPending = false;
	public boolean animationsDisabled = false;
	public boolean splashFinished = false;
}
