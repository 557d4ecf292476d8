package mn.btgt.tracker.database;

/**
 * One row of the settings table: a name and its value, set by the constructor.
 */
public class Setting {

	String _name;
	String _value;

	public Setting(String name,String value){
		this._name = name;
		this._value = value;
	}

	public String get_name() {
		return _name;
	}

	public String get_value() {
		return _value;
	}
}
