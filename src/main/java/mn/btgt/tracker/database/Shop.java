/*
 * Holds one shop as loaded from the local shops table, together with extra attributes unpacked
 * from a caret-separated key:value string. setLongstr splits that string, keeps every pair in
 * optData and copies known keys such as phone, address and score into fields. get_phoneAddress and
 * get_payment_info then format those values as display text. A separate map of updated field names
 * is filled from a comma-separated list by set_updatedlist_string and turned back into one by
 * get_updatedlist_str.
 */
package mn.btgt.tracker.database;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import mn.btgt.tracker.library.StaticLib;

public class Shop {

    int _id;
    int _order_seq;
    int _old_id;
    int _rating;
    String _name;
    String _code;
    double _distance;
    int _parkdistance;

    /**
     * ManagerDB sets this to 1 on every shop it loads, after setLongstr has had the chance to set
     * it from a state key.
     */
    int _state;
// lat / lng
    double _lat;
    double _lng;

    double _discount;
    int _price_id; // pricelist

    int _status;
    int _score;
    String _company;
    String _contact;
    String _type;

    String _address;
    String _phone;
    String _extra;
    String _profile;
    /**
     * Boxed so that null can mean "not set"; get_payment_info checks for null before formatting
     * these.
     */
    Double _balance;
    Double _borluulalt;
    Double _zahialga;
    int _is_photo;
    String _worktime;
    String _inf_id;

    String _noatus_rd;
    String _long_str;

    /**
     * Every key found in the long string, unknown ones included, with an empty string when an
     * entry has no single value; read through get_opt_key.
     */
    HashMap<String, String> optData = new HashMap<>();

    /**
     * Names of updated fields mapped to true; filled by set_updatedlist_string and read back by
     * get_updatedlist_str.
     */
    HashMap<String, Boolean> _updatedlist = new HashMap<String, Boolean>();

    public Shop() {
    }

    // parses "key:value^key:value..." into optData and known fields
    public void setLongstr(String str) {
        // These five fields are reset before parsing, so values set earlier through set_code,
        // set_phone or set_address are lost unless the string carries the matching key. optData is
        // not cleared, so keys from an earlier call remain.
        _long_str = str;
        _noatus_rd = "";
        _address = "";
        _phone = "";
        _code = "";
        _inf_id = "";
        if (str != null) {
            // The caret is a regex metacharacter and has to be escaped; "phone:99^type:A" yields
            // the entries "phone:99" and "type:A".
            String[] keys = str.split("\\^");
            for (int i = 0; i < keys.length; i++) {
                String fields = keys[i];
                String val = "";
                String[] fa = fields.split(":");
                // Only an entry with exactly one colon gets a value: "flag" and "phone:" split
                // into one part and "a:b:c" into three, and each of these stores an empty string.
                if (fa.length == 2) {
                    val = fa[1];
                }
                optData.put(fa[0], val);
                String fieldName = fa[0];
                // Keys not listed here fall through to default and live only in optData.
                switch (fieldName) {
                    case "anketno":
                        _code = val;
                        break;
                    case "phone":
                        _phone = val;
                        break;
                    case "address":
                        _address = val;
                        break;
                    case "photo":
                        _profile = val;
                        break;
                    case "type":
                        _type = val;
                        break;
                    case "noat_rd":
                        _noatus_rd = val;
                        break;
                    case "state":
                        // An empty or non-numeric value counts as 0, as for parkdistance and score.
                        _state = StaticLib.isNumeric(val) ? Integer.parseInt(val) : 0;
                        break;
                    case "inf_id":
                        _inf_id = val;
                        break;
                    case "company":
                        _company = val;
                        break;
                    case "contact_name":
                        _contact = val;
                        break;
                    case "parkdistance":
                        _parkdistance = StaticLib.isNumeric(val) ? Integer.parseInt(val) : 0;
                        break;
                    case "score":
                        int score = 0;
                        if (StaticLib.isNumeric(val)) {
                            score = Integer.valueOf(val);
                        }
                        _score = score;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The _noatus_rd part always appears, with a fixed placeholder when it is null or empty, while
     * the phone and address parts are left out when empty.
     */
    public String get_phoneAddress(){
        String info = "";
        if(_noatus_rd!= null && _noatus_rd.length()>0){
            info +="РД: "+_noatus_rd+", ";
        }else {
            info +="РД: --хоосон--, ";
        }
        if(_phone!=null && _phone.length()>0){
            info +="Утас : "+_phone+", ";
        }
        if(_address!=null && _address.length()>0){
            info +=" Хаяг : "+_address;
        }
        return info;
    }

    /**
     * Adds one labelled part for each optData key that is present and non-empty, and for each
     * amount above zero, so a null or zero _balance adds nothing. aldangi needs at least two
     * characters, so a one-character value such as "0" is skipped.
     */
    public String get_payment_info(){
        String info="";
        if(get_opt_key("start_bal")!=null && get_opt_key("start_bal").length()>0){
            info +=" \nЭхний : "+get_opt_key("start_bal");
        }
        if(get_opt_key("start_cre")!=null && get_opt_key("start_cre").length()>0){
            info +=" Төлсөн : "+get_opt_key("start_cre");
        }
        if(get_opt_key("start_dep")!=null && get_opt_key("start_dep").length()>0){
            info +=" \nБичилт : "+get_opt_key("start_dep");
        }
        if(get_opt_key("bann_s")!=null && get_opt_key("bann_s").length()>0){
            info +=" \nБанн : "+get_opt_key("bann_s")+" / "+get_opt_key("bann_f");
        }
        if(get_opt_key("gal_s")!=null && get_opt_key("gal_s").length()>0){
            info +=" Гал: "+get_opt_key("gal_s")+" / "+get_opt_key("gal_f");
        }
        if(_balance!=null && _balance>0){
            info +=" \nҮлдэгдэл  : "+ StaticLib.formatNumber(_balance);
        }
        if(_borluulalt!=null && _borluulalt>0){
            info +=" \nБорлуулалт  : "+ StaticLib.formatNumber(_borluulalt);
        }
        if(_zahialga!=null && _zahialga>0){
            info +=" \nЗахиалга  : "+ StaticLib.formatNumber(_zahialga);
        }
        if(get_opt_key("aldangi") != null && get_opt_key("aldangi").length()>1){
            info +=" \nАлданги  : "+ get_opt_key("aldangi");
        }

        return info;
    }

    @Override
    public String toString() {
        String data = "";
        data += "name : " + _name + " _ID : " + _id  + " type : " + _type + " address : " + _address + " phone : " + _phone +
                " priceID : " + _price_id +  " updated list : " + _updatedlist.toString() +
                " _is_photo : " + _is_photo + " score : " + _score + " BALANCE : " + _balance + " ";
        return data;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public String get_code() {
        return _code;
    }

    public void set_code(String _code) {
        this._code = _code;
    }

    public double get_lat() {
        return _lat;
    }

    public void set_lat(double _lat) {
        this._lat = _lat;
    }

    public double get_lng() {
        return _lng;
    }

    public void set_lng(double _lng) {
        this._lng = _lng;
    }

    /**
     * A null phone comes back as an empty string, and get_address, get_company, get_contact and
     * get_worktime do the same.
     */
    public String get_phone() {
        return _phone==null ? "" : _phone;
    }

    public void set_phone(String _phone) {
        this._phone = _phone;
    }

    public String get_address() {
        return _address==null ? "": _address;
    }

    public void set_address(String _address) {
        this._address = _address;
    }

    public int get_status() {
        return _status;
    }

    public void set_status(int _status) {
        this._status = _status;
    }

    public String get_extra() {
        return _extra;
    }

    public void set_extra(String _extra) {
        this._extra = _extra;
    }

    public int get_is_photo() {
        return _is_photo;
    }

    public int get_state() {
        return _state;
    }

    public void set_state(int _state) {
        this._state = _state;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public String get_company() {
        return _company == null ? "" : _company;
    }

    public void set_company(String _company) {
        this._company = _company;
    }

    public String get_contact() {return _contact == null ? "" : _contact;}

    public void set_contact(String _contact) {
        this._contact = _contact;
    }

    public int get_parkdistance() {
        return _parkdistance;
    }

    public void set_parkdistance(int _parkdistance) {
        this._parkdistance = _parkdistance;
    }

    public int get_rating() {
        return _rating;
    }

    public void set_rating(int _rating) {
        this._rating = _rating;
    }

    public String get_worktime() {
        return _worktime ==null ? "" : _worktime;
    }

    public void set_worktime(String _worktime) {
        this._worktime = _worktime;
    }

    public String get_long_str() {
        return _long_str;
    }

    public void set_long_str(String _long_str) {
        this._long_str = _long_str;
    }

    public int get_old_id() {
        return _old_id;
    }

    public void set_old_id(int _old_id) {
        this._old_id = _old_id;
    }

    public int get_price_id() {
        return _price_id;
    }

    public void set_price_id(int _price_id) {
        this._price_id = _price_id;
    }

    public int get_order_seq() {
        return _order_seq;
    }

    public void set_order_seq(int _order_seq) {
        this._order_seq = _order_seq;
    }

    public String get_profile() {
        return _profile;
    }

    public void set_profile(String _profile) {
        this._profile = _profile;
    }

    public Double get_balance() {
        return _balance;
    }

    public void set_balance(Double _balance) {
        this._balance = _balance;
    }

    public String get_noatus_rd() {
        return _noatus_rd;
    }

    /**
     * Returns the map itself, so changes the caller makes alter this shop's updated list.
     */
    public HashMap<String, Boolean> get_updatedlist() {
        return _updatedlist;
    }

    /**
     * Returns null when the key never appeared in the long string, and an empty string when it
     * appeared without a value.
     */
    public String get_opt_key(String _key) {
        return optData.get(_key);
    }

    public String show_optDatas(){
        return optData.toString();
    }

    /**
     * Joins the keys mapped to true with commas, so {price=true, name=false} gives "price"; the
     * order follows HashMap iteration and is not fixed.
     */
    public String get_updatedlist_str(){
        String c = "";
        String f ="";
        for (Map.Entry<String, Boolean> entry : _updatedlist.entrySet()) {
            String key = entry.getKey();
            Boolean val = entry.getValue();
            if (val) {
                f += c + key;
                c = ",";
            }
        }
        return f;
    }

    /**
     * Stores the caller's own map instance, not a copy.
     */
    public void set_updatedlist(HashMap<String, Boolean> _updatedlist) {
        this._updatedlist = _updatedlist;
    }

    public void set_updatedlist_string(String flds) {
        // A null list returns at once and leaves the map unchanged.
        if(flds==null || flds=="")return;
        Log.d("set String updated_flds", flds);
        // Names of three characters or fewer are skipped and existing keys are kept, so a name
        // already mapped to false stays false; "ab,price,price" adds price once. The map is not
        // cleared first.
        for(String i : flds.split(",")){
            if(i!=null && i.length()>3 && !_updatedlist.containsKey(i)){
                _updatedlist.put(i,true);
            }
        }
        Log.d("set updated_flds", _updatedlist.toString());
    }

    public int get_score() {
        return _score;
    }

    public String get_inf_id() {
        return _inf_id;
    }

    public double get_discount() {
        return _discount;
    }

    public void set_discount(double _discount) {
        this._discount = _discount;
    }

    public double get_distance() {
        return _distance;
    }

    public void set_distance(double _distance) {
        this._distance = _distance;
    }

    public Double get_zahialga() {
        return _zahialga;
    }

    public void set_zahialga(Double _zahialga) {
        this._zahialga = _zahialga;
    }

    public Double get_borluulalt() {
        return _borluulalt;
    }

    public void set_borluulalt(Double _borluulalt) {
        this._borluulalt = _borluulalt;
    }
}
