/*
 * A callback that receives the camera's list of available API names and copies them into a local
 * list.
 */
package com.v1.v1golf2.library;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetAvailableApiListCallback;

import java.util.ArrayList;
import java.util.List;

public class SonyGetAvailableAPICallbacks extends
	AbstractGetAvailableApiListCallback {
	@Override
	public void returnCb(String[] apiList) {
		List<String> returnedApis = new ArrayList<String>();
		for (int i = 0; i < apiList.length; i++) {
			returnedApis.add(apiList[i]);
		}
	}
}
