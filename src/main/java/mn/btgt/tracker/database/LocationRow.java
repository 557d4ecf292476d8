/*
 * Holds one location fix as a plain mutable value, the row shape that LocationDB writes in
 * addLocation and rebuilds from its cursors. The id stays 0 until it is set from a stored row.
 */
package mn.btgt.tracker.database;

public class LocationRow {

	int _id;
	double _latitude;
	double _longitude;
	long _time;
	int _speed;
	float _accuracy;
	double _altitude;
	int _battery;
	/**
	 * Mirrors the sms column, but LocationDB neither sets nor stores it.
	 */
	int _sms;
	String _provider;
	String _extra;
	/**
	 * sent mirrors the table's sent column but is never written or read by LocationDB. net is
	 * stored by addLocation and read back by getAllLocations.
	 */
	boolean sent,net;

	public LocationRow() {
	}

	public LocationRow(double latitude, double longitude, long time, int speed,
			float accuracy, double altitude, int _battery, String provider,
			String extra) {
		this._latitude = latitude;
		this._longitude = longitude;
		this._time = time;
		this._speed = speed;
		this._accuracy = accuracy;
		this._altitude = altitude;
		this._battery = _battery;
		this._provider = provider;
		this._extra = extra;
		this.sent = false;
		this.net = false;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public double get_latitude() {
		return _latitude;
	}
	
	/**
	 * Returns the same value as get_latitude.
	 */
	public double get_latitude2() {
		return _latitude;
	}

	public void set_latitude(double _latitude) {
		this._latitude = _latitude;
	}

	public double get_longitude() {
		return _longitude;
	}
	
	/**
	 * Returns the same value as get_longitude.
	 */
	public double get_longitude2() {
		return _longitude;
	}

	public void set_longitude(double _longitude) {
		this._longitude = _longitude;
	}

	public long get_time() {
		return _time;
	}

	public void set_time(long _time) {
		this._time = _time;
	}

	/**
	 * Speed is kept as an int, so the returned float is always a whole number.
	 */
	public float get_speed() {
		return _speed;
	}

	public void set_speed(int _speed) {
		this._speed = _speed;
	}

	public float get_accuracy() {
		return _accuracy;
	}

	public void set_accuracy(float _accuracy) {
		this._accuracy = _accuracy;
	}

	public double get_altitude() {
		return _altitude;
	}

	public void set_altitude(double _altitude) {
		this._altitude = _altitude;
	}

	public int get_battery() {
		return _battery;
	}

	public void set_battery(int _battery) {
		this._battery = _battery;
	}

	public String get_extra() {
		return _extra;
	}

	public void set_extra(String _extra) {
		this._extra = _extra;
	}

	public int get_sms() {
		return _sms;
	}

	public void set_sms(int _sms) {
		this._sms = _sms;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public String get_provider() {
		return _provider;
	}

	public void set_provider(String _provider) {
		this._provider = _provider;
	}

	public boolean isNet() {
		return net;
	}

	public void setNet(boolean net) {
		this.net = net;
	}
}
