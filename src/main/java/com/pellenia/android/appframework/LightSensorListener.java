/*
 * Registers itself for the device's default light sensor as soon as it is constructed and forwards
 * each reading's first value, the ambient light in lux, to an optional listener. The accuracy
 * argument is passed to registerListener as the sampling rate. unregister stops the updates and
 * drops the listener, and readings that arrive while no listener is set are discarded.
 */
package com.pellenia.android.appframework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class LightSensorListener implements SensorEventListener {
	
	interface LightConditionListener {
		void detectedLightConditionChange(float arg);
	}
	private SensorManager sensorManager;
	private Sensor lightSensor;
	private LightConditionListener listener;
	
	public LightSensorListener(Context context, int accuracy) {
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		sensorManager.registerListener(this, lightSensor, accuracy);		
	}

	public void unregister() {
		sensorManager.unregisterListener(this, lightSensor);
		listener = null;
	}

	public void setListener(LightConditionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() != Sensor.TYPE_LIGHT) {
			return;
	    }
		float arg = event.values[0];
		if (listener != null)
			listener.detectedLightConditionChange(arg);
	}
}
