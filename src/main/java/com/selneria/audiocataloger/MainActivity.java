/*
 * Installs the catalogue when needed and opens it before anything else runs, then starts the
 * player service and binds to it. playerService holds the bound instance from connection until the
 * connection drops.
 */
package com.selneria.audiocataloger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The launcher: installs the catalogue when it must be, opens it, and starts and binds PlayerService.
 */
public class MainActivity extends Activity {

    DataBaseHelper dataBaseHelper;
    PlayerService playerService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is PlayerService's LocalBinder; any other binder type
            // throws ClassCastException.
            playerService = ((PlayerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataBaseHelper = new DataBaseHelper(this);
        // A true result here means a copy must be made; openDataBase runs on both paths.
        if (dataBaseHelper.checkDataBase())
            dataBaseHelper.createDataBase();
        dataBaseHelper.openDataBase();

        Intent intent = new Intent(this, PlayerService.class);
        // Starting before binding keeps the service running after onDestroy unbinds it.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        dataBaseHelper.close();
        super.onDestroy();
    }
}
