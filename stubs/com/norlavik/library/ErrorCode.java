// Stand-in for the indoor positioning engine (device-bound, not to be had here): its error codes.
package com.norlavik.library;

public enum ErrorCode {
	LOCATING_DEVICE_NOT_CALIBRATED
}
