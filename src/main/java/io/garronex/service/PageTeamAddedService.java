/*
 * Defines an IntentService whose onHandleIntent returns at once without reading the intent, so
 * starting it does no work.
 */
package io.garronex.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

public class PageTeamAddedService extends IntentService {


    public PageTeamAddedService() {
        super("PageTeamAddedService");
    }

    public PageTeamAddedService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
    }
}
