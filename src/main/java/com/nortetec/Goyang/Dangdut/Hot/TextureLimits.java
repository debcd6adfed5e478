package com.nortetec.Goyang.Dangdut.Hot;

/**
 * The largest bitmap sizes that a hardware canvas of this device takes as a texture, as read by
 * MaxTextureSizeLinearLayout; 0 until a hardware-accelerated draw has been seen.
 */
public class TextureLimits {
	/**
	 * Shared by the whole process; a reader sees 0 until the first write.
	 */
	public static int maxWidth;
	public static int maxHeight;
}
