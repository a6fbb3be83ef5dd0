/*
 * Callback that receives the list of ModelFile entries once a load completes.
 */
package com.midenor.apps.ebookreader.utility;

import com.midenor.apps.ebookreader.model.ModelFile;

import java.util.List;

public interface OnDataLoaderListener {
    void onComplete(List<ModelFile> dataList);
}
