/*
 * Tracks the device position for a MofiHandler by registering itself with the Android
 * LocationManager for a fine provider and a coarse one. It calls RefreshS on the handler when the
 * first non-zero fix arrives, or when the position has moved at least a set distance from the last
 * reported point. NotifyClientGPSUseRequestL or setEnabled start and stop updates, and providers
 * are chosen on the first start that finds any. The current coordinates follow each accepted fix,
 * while a separate anchor holds the last reported one. Once the fine provider delivers a fix,
 * coarse fixes are ignored until updates are started again.
 */
package com.belrabex.boopsie.unsw.view;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class BLocation implements LocationListener {

	private static final int	GPS_REFRESH_RATE = 15; // Seconds
	
	private double			_iCurLatitude;
	private double			_iCurLongitude;
	/**
	 * Anchor: the position last reported through RefreshS; 0,0 means none yet.
	 */
	private double			_iLatitude;
	private double			_iLongitude;
	/**
	 * Movement needed before a new report, also passed as the minimum distance to
	 * requestLocationUpdates.
	 */
	private double			_iMeters;
	private long			_iTime;
	/**
	 * Seconds between updates, multiplied by 1000 for the LocationManager.
	 */
	private int				_interval;
	private boolean			mEnabled;
	private String 			_sProviderFine;
	private String 			_sProviderCoarse;
	/**
	 * Set once a fine-provider fix arrives; after that onLocationChanged drops coarse fixes.
	 */
	private boolean	 		_bUseFine;
	
	protected LocationManager myLocationManager;
	
	private MofiHandler _midlet = null;
	
	public BLocation(MofiHandler mid){
		_iCurLatitude = 0.0;
		_iCurLongitude = 0.0;
		_iLatitude = 0;
		_iLongitude = 0;
		_iMeters = 0;
		_iTime = 0;
		_interval = GPS_REFRESH_RATE;
		
		mEnabled = false;
        _sProviderFine = null;
        _sProviderCoarse = null;
        _bUseFine = false;
        myLocationManager = null;
		_midlet = mid;
		
		myLocationManager = (LocationManager)mid.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public String getFormattedLatLon(){
		return _iCurLatitude + ";" + _iCurLongitude;
	}
	
	public String getCommaFormattedLatLon(){
		return _iCurLatitude + "," + _iCurLongitude;
	}
	
	public double getLat(){
		return _iCurLatitude;
	}
	
	public double getLon(){
		return _iCurLongitude;
	}

    public String getLatLon()
    {
        // Six decimals with US symbols, so the separator is always a dot whatever the device
        // locale: 43.6 gives "43.600000".
        NumberFormat formatter = new DecimalFormat("#0.000000", DecimalFormatSymbols.getInstance(Locale.US));
        StringBuffer sb = new StringBuffer();
        sb.append(formatter.format(_iCurLatitude));
        sb.append(',');
        sb.append(formatter.format(_iCurLongitude));
        return sb.toString();
    }

	public long getTime(){
		return _iTime;
	}
	
	
    public boolean getEnabled()
    {
        return mEnabled;
    }


	/**
	 * getBestProvider with true returns only enabled providers and may return null, so either name
	 * may stay null; if both do, the next start tries again.
	 */
	private void setProviders(){
		if (_sProviderCoarse == null && _sProviderFine == null){
			Criteria criteria = new Criteria();
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
		    criteria.setCostAllowed(false);
		    criteria.setPowerRequirement(Criteria.POWER_LOW);
		        
	        // Next two lines deliberately getting fine then coarse !!
	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
		    _sProviderFine = myLocationManager.getBestProvider(criteria, true);
		    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		    _sProviderCoarse = myLocationManager.getBestProvider(criteria, true);
		}
	}
	
	public void NotifyClientGPSUseRequestL( boolean	bUse, double iMiles, int iUpdateSeconds){
        // Miles to meters: 0.5 miles gives 804.672 m.
        _iMeters = iMiles*1609.344;
        
        if (iUpdateSeconds == -1){
            _interval = GPS_REFRESH_RATE;    // Default (seconds)
        }else{
            _interval = iUpdateSeconds;
        }
        
        if (bUse){
        	  // When updates are already running they keep the old interval and distance; the new
        	  // values apply at the next start.
        	  if (!mEnabled){
	        		setProviders();
	
	        		// Initialize last known and information
	                Location loc = null;
	                _bUseFine = false;
	                if (_sProviderCoarse != null){
	                	myLocationManager.requestLocationUpdates(_sProviderCoarse,_interval*1000L,(float)_iMeters, this);
	                	loc = myLocationManager.getLastKnownLocation(_sProviderCoarse);
	                }
	                // The fine provider's last known fix is preferred, with the coarse one as
	                // fallback, and it seeds the position so a report can go out before the first
	                // live update.
	                if (_sProviderFine != null){
	                	myLocationManager.requestLocationUpdates(_sProviderFine,_interval*1000L,(float)_iMeters, this);
	                	loc = myLocationManager.getLastKnownLocation(_sProviderFine);
	                	if (loc == null && _sProviderCoarse != null){
	                		loc = myLocationManager.getLastKnownLocation(_sProviderCoarse);
	                	}
	                }
	                
	                if (loc != null){
	                	updateGPSLocation(loc.getLatitude(), loc.getLongitude());
	                }
        	  }
        }else{
            if (mEnabled){
            	myLocationManager.removeUpdates(this);
            }
        }
        
        mEnabled = bUse;

	}
	
	public void setEnabled(boolean bEnable){
		if (bEnable){
			if (!mEnabled){
				setProviders();

				// Start location updates
				_bUseFine = false;
				if (_sProviderCoarse != null){
					myLocationManager.requestLocationUpdates(_sProviderCoarse,_interval*1000L,(float)_iMeters, this);
				}
				if (_sProviderFine != null){
					myLocationManager.requestLocationUpdates(_sProviderFine,_interval*1000L,(float)_iMeters, this);
				}
			}
		}else{
			if (mEnabled){
				myLocationManager.removeUpdates(this);
			}
		}

		mEnabled = bEnable;
	}


	// Same as onLocationChanged, but callable directly with coordinates
	public void updateGPSLocation(double latitude, double longitude){
		// A 0,0 anchor means no fix yet; the first fix with both coordinates non-zero becomes the
		// anchor and is reported at once.
		if (_iLatitude == 0.0 && _iLongitude == 0.0){
			if (latitude != 0 && longitude != 0){
				_iLatitude = latitude;
				_iLongitude = longitude;
				_iCurLatitude = latitude;
				_iCurLongitude = longitude;
				_midlet.RefreshS();
			}
		}else{
            float[] results = new float[1];
            Location.distanceBetween(_iLatitude, _iLongitude, latitude, longitude, results);
			float distance = results[0];
			_iCurLatitude = latitude;
			_iCurLongitude = longitude;
			// The current position always moves, but the anchor and a report move only when the
			// distance reaches the threshold: with 804.672 m, a 500 m move changes getLat but
			// sends no report. A threshold of 0 reports every update.
			if (distance >= _iMeters){
				_iLatitude = latitude;
				_iLongitude = longitude;
				_midlet.RefreshS();
			}
		}
	}
	
    @Override
    public void onLocationChanged(final Location location) {
		// _sProviderFine may be null; then equals is false and every fix goes through the coarse
		// path.
		if (location.getProvider().equals(_sProviderFine)){
			updateGPSLocation(location.getLatitude(), location.getLongitude());
			_iTime =location.getTime();
            _bUseFine = true;
		}else if (!_bUseFine) {
			updateGPSLocation(location.getLatitude(), location.getLongitude());
			_iTime =location.getTime();
		}	
	}

	@Override
	public void onProviderDisabled(String provider) {		
	}

	@Override
	public void onProviderEnabled(String provider) {		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
}
