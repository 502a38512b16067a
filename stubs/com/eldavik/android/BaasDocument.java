// Stand-in for the backend SDK's document (com.eldavik.android, served by no registry): a set of
// fields in a collection; save keeps it on the in-process server (see EldaVik).
package com.eldavik.android;

import com.eldavik.android.json.JsonObject;

public class BaasDocument {
	final String collection;
	final JsonObject fields = new JsonObject();

	public BaasDocument(String collection) {
		this.collection = collection;
	}

	public BaasDocument putLong(String key, long value) {
		fields.put(key, value);
		return this;
	}

	public BaasDocument putDouble(String key, double value) {
		fields.put(key, value);
		return this;
	}

	public BaasDocument putString(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public void save(BaasHandler<BaasDocument> handler) {
		EldaVik box = EldaVik.getDefault();
		if (box.user == null) {
			box.answer(handler, BaasResult.<BaasDocument>failure("not logged in"));
			return;
		}
		box.keep(collection, fields);
		box.answer(handler, BaasResult.success(this));
	}

	@Override
	public String toString() {
		return collection + fields;
	}
}
