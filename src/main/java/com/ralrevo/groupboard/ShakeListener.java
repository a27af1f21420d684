/*
 * Watches the device's first accelerometer and clears the Groupboard when the device is shaken.
 * The constructor picks the sensor. start registers this listener at game rate, and stop and close
 * unregister it; close also drops the board reference, so any later trigger skips the clear.
 * onSensorChanged takes at most one sample per 100 ms and turns the change in the summed axes into
 * a force. Three strong samples, each no more than 500 ms after the previous one, trigger a clear
 * on the UI thread, but only if more than 1000 ms have passed since the last one.
 */
package com.ralrevo.groupboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class ShakeListener implements SensorEventListener
{
    private Groupboard gb;
    private SensorManager  sensor_manager;
    private List<Sensor> sensors;
    private Sensor sensor;
    
    // force = (abs(cur_x + cur_y + cur_z - last_x - last_y - last_z) / (cur_time - last_time)) * 10000
    
    private static final int FORCE_THRESHOLD = 350;
    private static final int TIME_THRESHOLD = 100;
    private static final int SHAKE_TIMEOUT = 500;
    private static final int SHAKE_DURATION = 1000;
    private static final int SHAKE_COUNT = 3;
    
    private float last_x, last_y, last_z;
    /**
     * A value of -1 means no sample or strong reading has happened yet, so the first gap measured
     * against it is huge.
     */
    private long last_time = -1, last_force = -1;
    
    private float cur_x, cur_y, cur_z, cur_force;
    private long cur_time = -1;
    
    private long last_shake = -1;
    
    private int shake_count = 0;
    /**
     * Indexes into SensorEvent.values for the three axes.
     */
    private final int DATA_X = 0;
    private final int DATA_Y = 1;
    private final int DATA_Z = 2;
    
    public ShakeListener(Groupboard gb)
    {
        this.gb = gb;
        sensor_manager = (SensorManager)gb.getSystemService(Context.SENSOR_SERVICE);
        sensors = sensor_manager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        
        // With no accelerometer, sensor stays null and start never registers anything.
        if(0 < sensors.size())
            sensor = sensors.get(0);
    }
    
    public void start()
    {
        if(null != sensor)
            sensor_manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    public void stop()
    {
        sensor_manager.unregisterListener(this);
    }
    
    public void close()
    {
        stop();
        gb = null;
    }
    
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            float[] values = event.values;
            if(3 <= values.length)
            {
                cur_time = System.currentTimeMillis();
                
                // Resets the count when more than 500 ms have passed since the last strong
                // reading; on the first event last_force is -1, so this always resets.
                if(SHAKE_TIMEOUT < (cur_time - last_force))
                    shake_count = 0;
                
                // Samples only when more than 100 ms have passed; on the first event last_time is
                // -1, so the gap is huge and the computed force is near zero.
                if(TIME_THRESHOLD < (cur_time - last_time))
                {
                    cur_x = event.values[DATA_X];
                    cur_y = event.values[DATA_Y];
                    cur_z = event.values[DATA_Z];
                    
                    // Example: an axis sum rising from 9.8 to 14.8 over 120 ms gives 5 / 120 *
                    // 10000 ≈ 417, which is above 350 and counts.
                    cur_force = ((Math.abs(cur_x + cur_y + cur_z - last_x - last_y - last_z) / (cur_time - last_time)) * 10000);
                    if(FORCE_THRESHOLD < cur_force)
                    {
                        // The increment happens before the time test, so strong readings keep
                        // counting during the 1000 ms quiet period and fire once it ends.
                        if(SHAKE_COUNT <= ++shake_count && SHAKE_DURATION < (cur_time - last_shake))
                        {
                            last_shake = cur_time;
                            shake_count = 0;
                            if(null != gb)
                            {
                                // The clear is posted through runOnUiThread so the board is
                                // changed on the UI thread rather than in the sensor callback.
                                gb.runOnUiThread(new Runnable()
                                                 {
                                                    public void run()
                                                    {
                                                        gb.clear();
                                                    }
                                                 });
                            }
                        }
                        
                        // Updated on every strong reading, including the one that fires, so the
                        // 500 ms window runs from the latest one.
                        last_force = cur_time;
                    }
                    
                    // Saved for every sample taken, strong or weak, so the next force is measured
                    // against this sample.
                    last_x = cur_x;
                    last_y = cur_y;
                    last_z = cur_z;
                    
                    last_time = cur_time;
                }
            }
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // no action
    }
}
