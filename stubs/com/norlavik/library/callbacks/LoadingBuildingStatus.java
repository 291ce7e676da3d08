// Stand-in for the indoor positioning engine (device-bound, not to be had here): how far a building has loaded.
package com.norlavik.library.callbacks;

public class LoadingBuildingStatus {
}
