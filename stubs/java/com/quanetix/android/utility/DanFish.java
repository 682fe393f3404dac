// Stand-in for the decoder of device-bound resources (res.db ids 20001-29999), which can't be had
// here: it decodes nothing. decit leaves the output zero-filled, so no device-bound resource ever
// reads as valid, and the licence checks that rely on such resources keep failing.
package com.quanetix.android.utility;

import java.util.Arrays;

public class DanFish {

	public void decit(int size, byte[] in, byte[] out, String deviceId, String series) {
		Arrays.fill(out, 0, size, (byte) 0);
	}
}
