package com.veldevik.redalertwallpaper;

class TemperaturePoller implements Runnable {
    final TemperatureManager owner;

    TemperaturePoller(TemperatureManager manager) {
        owner = manager;
    }

    @Override
    public void run() {
        Integer temp;
        int adjTemp;

        temp = TemperatureManager.readTemperature(owner);
        if (temp == null) {
            //No reading available. Suspend polling and don't reschedule.
            TemperatureManager.setSuspended(owner, true);
        } else {
            //Convert from tenths of a degree and round to the nearest degree.
            adjTemp = Math.round(temp / 10f);
            TemperatureManager.applyTemperature(owner, adjTemp);

            //Keep running.
            TemperatureManager.getHandler(owner).postDelayed(TemperatureManager.getRunnable(owner), 10000L);
        }
    }
}
