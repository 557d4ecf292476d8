/*
 * Keeps the tracker's local SQLite store of shops, shop plans and key/value settings. It creates
 * the tables on first open and drops and recreates them when the schema version rises. Server data
 * comes in through addShopMulti and addPlanMulti, which write each batch inside one transaction.
 * It is read back as Shop and ShopPlan objects or as plain strings. addShopMulti first reads the
 * stored shops through getAllShops to decide, row by row, between an update and an insert, so
 * shops already stored keep their status and updated_flds columns.
 */
package mn.btgt.tracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManagerDB extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade on the next open, which empties every
     * table, settings included.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String DATABASE_NAME = "managerdb.db";
    /**
     * Of these table names, onCreate creates shops, shopplans, settings and keywords, and
     * onUpgrade also drops activities.
     */
    public static final String TABLE_SHOP = "shops";
    public static final String TABLE_SHOP_PLAN = "shopplans";
    public static final String TABLE_ACTIVITY = "activities";
    public static final String TABLE_PRODUCT_CAT = "productcat";
    public static final String TABLE_PRODUCT_AMOUNT = "productamounts";
    public static final String TABLE_SETTINGS = "settings";
    public static final String TABLE_KEYWORDS = "keywords";

    /**
     * Column names shared across tables: _id is the key of shops, shopplans, settings and
     * keywords, and settings keeps its key text in _id.
     */
    public static final String _ID = "_id";
    public static final String SHOP_ID = "shop_id";
    public static final String NAME = "name";
    public static final String CODE = "code";
    public static final String BARCODE = "barcode";
    public static final String TOTAL_PRICE = "total_price";
    public static final String QUANTITY = "quantity";
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String DATE = "moddate";
    public static final String COMMENT = "comment";
    public static final String STATUS = "status";
    public static final String DESC = "desc";
    public static final String VALUE = "value";
    public static final String KEY = "key";
    public static final String TYPE = "type";
    public static final String ACTION = "action";

    /**
     * The database file is opened, created or upgraded on the first getReadableDatabase or
     * getWritableDatabase call, not in this constructor.
     */
    public ManagerDB(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // updated_flds holds a comma-separated list of field names, order_seq drives list order,
        // and longstr is the caret-separated key:value text that Shop.setLongstr parses.
        String CREATE_SHOPS = "CREATE TABLE IF NOT EXISTS shops (_id INTEGER PRIMARY KEY, name TEXT,code TEXT,lat DOUBLE,lng DOUBLE,status INTEGER,"+
            "price_id INTEGER,discount DOUBLE,"+
            "updated_flds TEXT,order_seq INTEGER,balance DOUBLE,zahialga DOUBLE,borluulalt DOUBLE,longstr TEXT"+")";
        String CREATE_SHOP_PLAN = "CREATE TABLE IF NOT EXISTS shopplans (_id INTEGER PRIMARY KEY,name TEXT,shops TEXT, points TEXT );";
        String CREATE_SETTINGS = "CREATE TABLE IF NOT EXISTS settings (_id TEXT PRIMARY KEY,value TEXT);";
        String CREATE_KEYWORDS = "CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY,keyname TEXT,order_seq INTEGER,value TEXT);";
        db.execSQL(CREATE_SHOPS);
        db.execSQL(CREATE_SETTINGS);
        db.execSQL(CREATE_KEYWORDS);
        db.execSQL(CREATE_SHOP_PLAN);
        Log.d("DBBB","created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All data is discarded on upgrade: every table is dropped and then rebuilt by onCreate.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_SHOP);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_SHOP_PLAN);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_ACTIVITY);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_SETTINGS);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_KEYWORDS);
        db.setVersion(newVersion);
        Log.d("DBB",""+newVersion);
        onCreate(db);
    }

    public ArrayList<Shop> getAllShops(String shopsfilter){
        ArrayList<Shop> pointList = new ArrayList<Shop>();
        String selectQuery = "SELECT _id,name,code,lat,lng,status,price_id,longstr,balance,updated_flds FROM "+TABLE_SHOP+" ";
        String[] filterArgs = null;
        // shopsfilter must not be null; an empty string returns every shop. "3, 5,9" gives "?,?,?"
        // with args 3, 5 and 9 once trimmed.
        if(shopsfilter.length()>0){
            String[] ids = shopsfilter.split(",");
            filterArgs = new String[ids.length];
            StringBuilder placeholders = new StringBuilder();
            // Each id is bound as an argument, so there is exactly one ? per comma-separated
            // entry; "3,,5" binds an empty string in the middle, while a trailing comma adds
            // nothing because split drops trailing empty parts.
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) {
                    placeholders.append(',');
                }
                placeholders.append('?');
                filterArgs[i] = ids[i].trim();
            }
            selectQuery +="WHERE _id IN("+placeholders+") ";  // filter
        }else {
            // WHERE 1 matches every row and keeps the query shape the same in both branches, so
            // ORDER BY can be appended after either.
            selectQuery +="WHERE 1 ";
        }
        // NOCASE folds only ASCII letters, so for equal order_seq "apple" sorts before "Banana".
        selectQuery +=" ORDER BY order_seq ASC, "+NAME+" COLLATE NOCASE";
        Log.d("getAllShops",selectQuery);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, filterArgs);
        if (c.moveToFirst()) {
            do {
                Shop st = new Shop();
                st.set_id(c.getInt(0));
                st.set_name(c.getString(1));
                st.set_code(c.getString(2));
                st.set_lat(c.getDouble(3));
                st.set_lng(c.getDouble(4));
                st.set_status(c.getInt(5));
                st.set_price_id(c.getInt(6));
                st.setLongstr(c.getString(7));
                st.set_updatedlist_string(c.getString(9));
                // This runs after setLongstr, so a state key inside longstr does not survive
                // loading and every shop returned here has state 1.
                st.set_state(1);
                pointList.add(st);
            } while (c.moveToNext());
        }
        c.close();
        return pointList;
    }

    public String getPlanShopIDS(int ID){
        String shopIDS ="";
        // The id is quoted as text, but _id has integer affinity, so SQLite turns '5' into 5
        // before comparing and the row is still found. The result is an empty string when no plan
        // has this id.
        String sq = "SELECT shops FROM "+TABLE_SHOP_PLAN+" WHERE _id='"+ID+"'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sq, null);
        if (c.moveToFirst()) {
            do {
                shopIDS = c.getString(0);
            } while (c.moveToNext());
        }
        c.close();
        return shopIDS;
    }

    public String getPlanNamebyID(int plan_id){
        String p ="";
        // Same lookup as getPlanShopIDS, returning the plan name, or an empty string when the id
        // is absent.
        String sq = "SELECT name FROM "+TABLE_SHOP_PLAN+" WHERE _id='"+plan_id+"'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sq, null);
        if (c.moveToFirst()) {
            do {
                p=c.getString(0);
            } while (c.moveToNext());
        }
        c.close();
        return p;
    }

    /**
     * return plan Names
     * @return
     */
    public String[] getPlanNames(){
        String s = "SELECT name FROM "+TABLE_SHOP_PLAN;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(s, null);
        // The array has one slot more than the row count because index 0 holds a fixed label; with
        // two plans its length is 3 and the names sit at 1 and 2.
        String[] pcat = new String[c.getCount() + 1];
        pcat[0]="-Бүгд-";
        int i=1;
        if (c.moveToFirst()) {
            do {
                pcat[i]=c.getString(0);
                i++;
            } while (c.moveToNext());
        }
        c.close();
        return pcat;
    }

    /**
     * deletes shops whose updated_flds is null or empty, and all shop plans
     */
    public void removeShopsExceptOthers(){
        // The _id > 0 test also keeps rows whose id is zero or negative, whatever their
        // updated_flds.
        String sqlwhere =_ID+" > 0 and  ("+"updated_flds"+" IS NULL or updated_flds = '' )";
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("ganaa delete",sqlwhere);
        db.delete(TABLE_SHOP, sqlwhere, null);
        db.delete(TABLE_SHOP_PLAN,"",null);
    }

    /**
     * Сервераас ирсэн дэлгүүрүүдийг update|insert loop хийж хадгална
     * @param shopArray
     */
    public void addShopMulti(List<Shop> shopArray){
        // The empty filter loads every stored shop only to collect their ids, which mark the
        // incoming shops that already have a row.
        List<Shop> shops = getAllShops("");
        HashMap<Integer, Boolean> h = new HashMap<Integer, Boolean>();
        for (Shop sh : shops) {
            Log.e("uldsen delguur", sh.get_name());
            h.put(sh.get_id(),true);
        }

        ContentValues values;
        SQLiteDatabase db = this.getWritableDatabase();
        // Issuing BEGIN and END as SQL groups the whole batch into one commit instead of one
        // commit per row.
        db.execSQL("BEGIN TRANSACTION");
        for(Shop point:shopArray) {
            values = new ContentValues();
            values.put(NAME, point.get_name());
            values.put(CODE, point.get_code());
            values.put(LAT,point.get_lat());
            values.put(LNG,point.get_lng());
            values.put("price_id",point.get_price_id());
            values.put("discount",point.get_discount());
            values.put("longstr",point.get_long_str());
            values.put("balance", point.get_balance());
            values.put("borluulalt", point.get_borluulalt());
            values.put("zahialga", point.get_zahialga());
            // status and updated_flds are not in these values, so an update leaves them as stored
            // and a new row gets them as NULL.
            values.put("order_seq", point.get_order_seq());

            if (h.containsKey(point.get_id())) {
                db.update(TABLE_SHOP, values, _ID + "=" + point.get_id(), null);
            } else {
                values.put(_ID, point.get_id());
                // replace acts as an insert here, but it overwrites the whole row when the same id
                // comes twice in one batch, because the id map is not updated inside this loop.
                db.replace(TABLE_SHOP, null, values);
            }
        }
        db.execSQL("END TRANSACTION");
    }

    public void addPlanMulti(List<ShopPlan> pArray){
        Log.d("db act"," count addPlanMulti "+pArray.size());
        ContentValues values;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("BEGIN TRANSACTION");
        for(ShopPlan pr:pArray) {
            values = new ContentValues();
            // replace keys on _id, so a plan sent again overwrites the stored one entirely, while
            // plans missing from the batch stay as they are.
            values.put(_ID, pr.get_id());
            values.put(NAME, pr.get_name());
            values.put("shops", pr.get_shops());
            values.put("points", pr.get_points());
            db.replace(TABLE_SHOP_PLAN, null, values);
        }
        db.execSQL("END TRANSACTION");
    }

    /**
     * Return Shop Object by Given ID
     * @param shop_id Дэлгүүрийн ID  _ID талбар
     * @return Shop
     */
    public Shop getShopById(int shop_id){
        Shop st =null;
        // Returns null when no shop has this id; _id is the primary key, so at most one row
        // matches.
        String remwhere =" WHERE "+_ID+"="+shop_id+" ORDER BY " +NAME+" COLLATE NOCASE";
        String selectQuery = "SELECT _id , name,code,lat,lng,status,price_id,discount"+
                ",longstr,balance,borluulalt,zahialga,updated_flds FROM shops "+remwhere;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                st=new Shop();
                st.set_id(c.getInt(0));
                st.set_name(c.getString(1));
                st.set_code(c.getString(2));
                st.set_lat(c.getDouble(3));
                st.set_lng(c.getDouble(4));
                st.set_status(c.getInt(5));
                st.set_price_id(c.getInt(6));
                st.set_discount(c.getDouble(7));
                st.setLongstr(c.getString(8));
                st.set_balance(c.getDouble(9));
                st.set_borluulalt(c.getDouble(10));
                st.set_zahialga(c.getDouble(11));
                st.set_updatedlist_string(c.getString(12));
                st.set_state(1);
                Log.d("ganaa log list shop", st.toString());
            } while (c.moveToNext());
        }
        c.close();
        return st;
    }

    /**
     * ShopPlanID Авах Нэрээр
     * @param plname
     * @return
     */
    public int getPlanIdByName(String plname){
        // 0 means not found. If several plans share the name, the id from the last row the cursor
        // returns is kept, and without ORDER BY that order is not fixed.
        int pid =0;
        String sq = "SELECT _id FROM "+TABLE_SHOP_PLAN+" WHERE name=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sq, new String[]{plname});
        if (c.moveToFirst()) {
            do {
                pid=c.getInt(0);
            } while (c.moveToNext());
        }
        c.close();
        return pid;
    }

    /**
     * Return Value Of Given key By Table setting
     * @param key
     * @return value
     */
    public String getSetting(String key){
        // Returns an empty string when the key is absent; a stored NULL value comes back as null.
        String p = "";
        String sq = "SELECT value FROM settings WHERE _id=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sq, new String[]{key});
        if( c.moveToFirst() ) {
            do{
                p =c.getString(0);
            }while (c.moveToNext());
        }
        c.close();
        return p;
    }

    /**
     * ТӨЛӨВЛӨГӨӨНИЙ ЖАГСААЛТЫГ БУЦААНА
     * @return List<ShopPlan>
     */
    public List<ShopPlan> getPlanList(){
        List<ShopPlan> plan = new ArrayList<ShopPlan>();
        String sq = "SELECT _id,name,shops,points FROM "+TABLE_SHOP_PLAN;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sq, null);
        if (c.moveToFirst()) {
            do {
                ShopPlan p = new ShopPlan();
                p.set_id(c.getInt(0));
                p.set_name(c.getString(1));
                p.set_shops(c.getString(2));
                p.set_points(c.getString(3));
                plan.add(p);
            } while (c.moveToNext());
        }
        c.close();
        return plan;
    }

}
