// Stand-in for the indoor positioning engine (device-bound, not to be had here): the builder keeps
// what the engine is made with, and the engine hands out a building's zones.
package com.norlavik.library;

import android.content.Context;

import com.norlavik.library.callbacks.ZoneCallback;
import com.norlavik.library.model.Building;

import java.util.ArrayList;

public class IndoorsFactory {
	private static IndoorsFactory instance;
	public final Context context;
	public final IndoorsLocationListener listener;
	public final String apiKey;
	public final long buildingId;

	private IndoorsFactory(Builder builder) {
		context = builder.context;
		listener = builder.listener;
		apiKey = builder.apiKey;
		buildingId = builder.buildingId;
	}

	public static IndoorsFactory getInstance() {
		return instance;
	}

	public void getZones(Building building, ZoneCallback callback) {
		callback.setZones(new ArrayList<>(building.zones));
	}

	public static class Builder {
		private Context context;
		private IndoorsLocationListener listener;
		private String apiKey;
		private long buildingId;

		public void setContext(Context context) {
			this.context = context;
		}

		public void setUserInteractionListener(IndoorsLocationListener listener) {
			this.listener = listener;
		}

		public void setApiKey(String apiKey) {
			this.apiKey = apiKey;
		}

		public void setBuildingId(long buildingId) {
			this.buildingId = buildingId;
		}

		public IndoorsFactory build() {
			instance = new IndoorsFactory(this);
			return instance;
		}
	}
}
