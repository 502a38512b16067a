/*
 * Plugs BaasAssetId models into Glide as a source of InputStream data. Glide obtains the loader
 * through the nested factory, which creates a new loader on every build call. The factory's
 * teardown has no state to release.
 */
package com.eldavik.android.plugins.glide;

import android.content.Context;

import com.eldavik.android.BaasAssetId;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

class BaasAssetModelLoader implements ModelLoader<BaasAssetId, InputStream> {


	@Override
	public DataFetcher<InputStream> getResourceFetcher(BaasAssetId model, int width, int height) {

		return null;
	}

	static class Factory implements ModelLoaderFactory<BaasAssetId, InputStream>{

		@Override
		public ModelLoader<BaasAssetId, InputStream> build(Context context, GenericLoaderFactory factories) {
			return new BaasAssetModelLoader();
		}

		@Override
		public void teardown() {

		}
	}
}
