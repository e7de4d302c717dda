/*
 * Registers for the default accelerometer on construction and turns consecutive readings into
 * per-axis change, reporting the absolute difference between each sample and the one before it.
 * The first sample is only stored, so the listener hears from the second onward. unregister stops
 * updates and drops the listener.
 */
package com.pellenia.android.appframework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class MovementSensorListener implements SensorEventListener {
	
	interface MovementListener {
		void detectedMovementChange(float x, float y, float z);
	}
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private float lastX, lastY, lastZ;
	private boolean hasLastReading;
	private MovementListener listener;
	
	public MovementSensorListener(Context context, int accuracy) {
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    sensorManager.registerListener(this, accelerometer, accuracy);
	}

	public void unregister() {
		sensorManager.unregisterListener(this, accelerometer);
		listener = null;
	}

	public void setListener(MovementListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
	    }
	    float x = event.values[0];
	    float y = event.values[1];
	    float z = event.values[2];
	    // Example: previous (0, 9.8, 0) and new (0.5, 9.6, 0.1) report (0.5, 0.2, 0.1). The last
	    // reading is updated even with no listener, so each delta compares adjacent samples.
	    if (!hasLastReading) {
	        lastX = x;  
	        lastY = y; 
	        lastZ = z; 
	        hasLastReading = true;
		} else {
		    float deltaX = Math.abs(lastX - x);
		    float deltaY = Math.abs(lastY - y);
		    float deltaZ = Math.abs(lastZ - z);
		    lastX = x;  
	        lastY = y; 
	        lastZ = z;
	        if (listener != null)
	        	listener.detectedMovementChange(deltaX, deltaY, deltaZ);
		}		
	}
}
