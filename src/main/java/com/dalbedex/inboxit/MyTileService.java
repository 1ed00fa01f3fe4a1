package com.dalbedex.inboxit;

import android.content.Intent;
import android.service.quicksettings.TileService;

/**
 * Quick Settings tile that opens a new reminder and collapses the panel.
 */
public class MyTileService extends TileService {

    @Override
    public void onClick() {
        super.onClick();

        Intent intent = new Intent(this, NewReminderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //call this from a service, so we need the FLAG_ACTIVITY_NEW_TASK set.
        startActivityAndCollapse(intent);
    }
}
