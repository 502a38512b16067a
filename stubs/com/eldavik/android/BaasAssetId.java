// Stand-in for the backend SDK's asset id (com.eldavik.android, served by no registry): only the
// type is used, as the model of the Glide loader.
package com.eldavik.android;

public class BaasAssetId {
}
