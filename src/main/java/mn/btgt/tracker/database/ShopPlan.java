/*
 * Mutable holder for one shop plan: id, name, shop id list and outline, filled through setters
 * after the empty constructor. The strings come back exactly as set, and nothing here parses or
 * checks either format.
 */
package mn.btgt.tracker.database;

/**
 * Shop plan row: the shop ids as "1,2,3" and the outline as "lng,lat;lng,lat;...".
 */
public class ShopPlan {

    int _id;
    String _name;
    String _shops;
    String _points;

    public ShopPlan() {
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

    public String get_shops() {
        return _shops;
    }

    public void set_shops(String _shops) {
        this._shops = _shops;
    }

    public String get_points() {
        return _points;
    }

    public void set_points(String _points) {
        this._points = _points;
    }
}
