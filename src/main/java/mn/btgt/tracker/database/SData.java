/*
 * Holds a string key, an int id and two further strings, all set by the four-argument constructor
 * and read through getters.
 */
package mn.btgt.tracker.database;

public class SData {

	String _key;
	int _id;
	String _fn;
    String _dt;
	
	public SData(){}
	
	public SData(String key,int id,String fn,String data){
		this._key = key;
        this._id =id;
        this._fn = fn;
        this._dt = data;
	}
	
	public String get_key() {
		return _key;
	}

    public int get_id() {
        return _id;
    }

    public String get_fn() {
        return _fn;
    }

    public String get_data() {
        return _dt;
    }
}
